package com.example.mymod.Divine.WhiteAsh;

import com.example.mymod.Divine.GodformHandler;
import com.example.mymod.combat.CombatOwner;
import com.example.mymod.networking.ModMessages;
import com.example.mymod.trident.ThunderTridentEntity;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * White Ash wearer effects.
 *
 * <ul>
 *   <li>Every tick: fire resistance, full air, and (if the wearer's switch
 *       allows) fire, soul fire and lava within 3 blocks are quenched and
 *       reported to watching clients.</li>
 *   <li>Nearby projectiles not thrown by the wearer may be pushed away.</li>
 *   <li>Non-godified wearers can't interact with animals, villagers or
 *       camels, llamas and horses.</li>
 *   <li>Suffocation and freezing damage are cancelled.</li>
 * </ul>
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons")
public class WhiteAshHandler {

    /**
     * Half-width of the quench cube. 7×7×7 = 343 positions are scanned every tick around the
     * player's block.
     */
    private static final int RANGE = 3;

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // END phase only, so the effects run once per tick rather than twice.
        if (event.phase != TickEvent.Phase.END) return;
        // Server only, because block changes and packets are made from here.
        if (!(event.player instanceof ServerPlayer player)) return;

        if (!(player.m_6844_(EquipmentSlot.LEGS).m_41720_() instanceof WhiteAsh)) return;

        ServerLevel level = player.m_284548_();
        applyPurity(player, level);
        repelProjectiles(player, level);
    }

    /**
     * Grants fire resistance and full air, then quenches fire and lava
     * around the wearer if {@link Untainted#quenches} allows it.
     */
    private static void applyPurity(ServerPlayer player, Level level) {
        // The duration of 210 is re-applied every tick, so the effect never runs out while the
        // leggings are worn. The two false flags make it non-ambient and hide its particles.
        player.m_7292_(new MobEffectInstance(MobEffects.f_19607_, 210, 0, false, false));
        player.m_20301_(player.m_6062_());

        // Fire resistance and air above are granted even when quenching is off.
        if (!Untainted.quenches(player)) return;

        // Created lazily, so a tick with nothing to quench sends no packet.
        List<UntaintedPacket.Quenched> quenched = null;
        BlockPos center = player.m_20183_();
        for (BlockPos pos : BlockPos.m_121940_(
                center.m_7918_(-RANGE, -RANGE, -RANGE),
                center.m_7918_(RANGE, RANGE, RANGE))) {
            BlockState state = level.m_8055_(pos);
            UntaintedPacket.Kind kind = Untainted.kindOf(state);
            if (kind == null) continue;

            // Lava height is read before the block is replaced. Fire reports 0.
            float height = kind == UntaintedPacket.Kind.LAVA
                    ? state.m_60819_().m_76155_(level, pos) : 0f;
            // Every match is cleared, even past MAX. Only the report is capped.
            level.m_46597_(pos, Blocks.f_50016_.m_49966_());

            if (quenched == null) quenched = new ArrayList<>();
            if (quenched.size() < UntaintedPacket.MAX) {
                quenched.add(new UntaintedPacket.Quenched(pos.m_7949_(), kind, height));
            }
        }

        if (quenched != null) {
            // One packet per tick, sent to trackers and to the wearer.
            ModMessages.sendToTrackingAndSelf(
                    new UntaintedPacket(quenched), player);
        }
    }

    /**
     * Projectiles within 3 blocks, other than thunder tridents and the
     * wearer's own, have a 50% chance per tick to be pushed away from the
     * wearer, who then becomes their combat owner.
     */
    private static void repelProjectiles(Player player, Level level) {
        for (Projectile projectile : level.m_45976_(Projectile.class, player.m_20191_().m_82400_(3.0))) {
            // Thunder tridents and the wearer's own projectiles are never pushed.
            if (projectile instanceof ThunderTridentEntity
                    || projectile.m_19749_() == player) continue;
            // Rolled per projectile per tick. One that stays in range escapes three ticks in a row
            // with chance 1/8.
            if (level.m_213780_().m_188501_() < 0.5f) {
                // Projectile position minus wearer position, so the push points away from the
                // wearer.
                Vec3 repel = projectile.m_20182_().m_82546_(player.m_20182_())
                        .m_82541_().m_82490_(0.7);
                if (player instanceof ServerPlayer owner) {
                    // Ownership is reassigned only for a ServerPlayer, which is always the case
                    // when called from the tick handler.
                    CombatOwner.assign(projectile, owner);
                }
                projectile.m_20256_(repel);
                projectile.f_19864_ = true;
            }
        }
    }

    @SubscribeEvent
    public static void onEntityInteract(PlayerInteractEvent.EntityInteract interact) {
        // Both interaction events go through the same check, so cancelling covers either path.
        denyInteractionIfWhiteAsh(interact.getEntity(), interact.getTarget(), interact);
    }

    @SubscribeEvent
    public static void onEntityInteractSpecific(PlayerInteractEvent.EntityInteractSpecific specific) {
        denyInteractionIfWhiteAsh(specific.getEntity(), specific.getTarget(), specific);
    }

    private static void denyInteractionIfWhiteAsh(Entity source, Entity target,
                                                  PlayerInteractEvent eventToCancel) {
        if (!(source instanceof Player player)) return;
        if (!(player.m_6844_(EquipmentSlot.LEGS).m_41720_() instanceof WhiteAsh)) return;
        // Godified wearers interact normally.
        if (GodformHandler.isGodified(player)) return;
        // Others can't interact with animals, villagers, camels, llamas or horses.
        if (!(target instanceof Animal)
                && !(target instanceof Villager)
                && !target.m_6095_().toString().contains("camel")
                && !target.m_6095_().toString().contains("llama")
                && !target.m_6095_().toString().contains("horse")) return;
        eventToCancel.setCanceled(true);
    }

    @SubscribeEvent
    public static void onLivingDamage(LivingDamageEvent event) {
        if (!(event.getEntity() instanceof Player player)) return;
        if (!(player.m_6844_(EquipmentSlot.LEGS).m_41720_() instanceof WhiteAsh)) return;

        String damageType = event.getSource().m_19385_();
        // Wearers take no suffocation or freezing damage.
        if (damageType.equals("inWall") || damageType.equals("freeze")) {
            // Only these two source ids are cancelled. All other damage goes through.
            event.setCanceled(true);
        }
    }
}
