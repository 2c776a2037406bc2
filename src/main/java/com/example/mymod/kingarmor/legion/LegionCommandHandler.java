/*
 * Lets a player change the order given to a legion leader skeleton by interacting with it on the
 * server. The event is filtered down to a main-hand ServerPlayer who passes m_6144_. The target
 * must be a skeleton flagged IsGuardLeader whose data passes the legion id and OwnerUUID checks. A
 * non-owner gets a red status message, while the owner's click advances the stored LegionCommand
 * through LegionManager and reports the new order. Both outcomes cancel the event, so the
 * interaction goes no further.
 */
package com.example.mymod.kingarmor.legion;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.monster.Skeleton;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fantasyweapons", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class LegionCommandHandler {
    private LegionCommandHandler() {
    }

    @SubscribeEvent
    public static void onLeaderInteraction(PlayerInteractEvent.EntityInteract interact) {
        // Forge fires this event once per hand, so ignoring the off hand keeps one click from
        // advancing the command twice.
        if (interact.getHand() != InteractionHand.MAIN_HAND
                || !(interact.getEntity() instanceof ServerPlayer player)
                || !player.m_6144_()
                || !(interact.getTarget() instanceof Skeleton skeleton)
                || !skeleton.getPersistentData().m_128471_("IsGuardLeader")
                || !skeleton.getPersistentData().m_128403_("fantasyweapons:legion_id")
                || !skeleton.getPersistentData().m_128403_("OwnerUUID")) {
            return;
        }

        // Ownership means the UUID stored on the leader equals the clicking player's m_20148_; a
        // mismatch ends with FAIL.
        if (!skeleton.getPersistentData().m_128342_("OwnerUUID").equals(player.m_20148_())) {
            player.m_5661_(Component.m_237115_("message.fantasyweapons.legion.not_owner").m_130940_(ChatFormatting.RED), true);
            interact.setCancellationResult(InteractionResult.FAIL);
            interact.setCanceled(true);
            return;
        }

        // The new command comes from the one currently stored on the leader, so each owner click
        // steps once through LegionCommand.next().
        LegionCommand command = LegionCommand.read(skeleton.getPersistentData()).next();
        LegionManager.setCommand(skeleton, command);
        player.m_5661_(Component.m_237110_(
                        "message.fantasyweapons.legion.command_changed",
                        commanderTitle(skeleton),
                        command.displayName())
                .m_130940_(ChatFormatting.GOLD), true);
        interact.setCancellationResult(InteractionResult.SUCCESS);
        interact.setCanceled(true);
    }

    /**
     * The key is built from the leader's stored LegionType text: a stored value X gives
     * entity.fantasyweapons.legion_commander.X.
     */
    private static Component commanderTitle(Skeleton skeleton) {
        return Component.m_237115_(
                "entity.fantasyweapons.legion_commander." + skeleton.getPersistentData().m_128461_("LegionType"));
    }
}
