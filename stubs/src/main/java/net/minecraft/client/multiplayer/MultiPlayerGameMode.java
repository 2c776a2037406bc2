// Stand-in for Minecraft 1.20.1's net.minecraft.client.multiplayer.MultiPlayerGameMode (plain replacement; the real game can't be had here).
package net.minecraft.client.multiplayer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.protocol.game.ServerboundInteractPacket;
import net.minecraft.network.protocol.game.ServerboundPlayerActionPacket;
import net.minecraft.network.protocol.game.ServerboundUseItemOnPacket;
import net.minecraft.network.protocol.game.ServerboundUseItemPacket;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.animal.horse.AbstractHorse;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;

/**
 * The local player's game mode and the client half of its actions: each action goes to the server as the game's packet,
 * which the server's player carries out. The client level shows the server's own entities, so the client's copy of an
 * attack or an entity use (which changes nothing in the game) is not acted out on them.
 */
public class MultiPlayerGameMode {
    private final Minecraft minecraft;
    private final ClientPacketListener connection;
    private GameType localPlayerMode = GameType.SURVIVAL;

    public MultiPlayerGameMode(Minecraft minecraft, ClientPacketListener connection) {
        this.minecraft = minecraft;
        this.connection = connection;
    }

    public boolean m_105288_() {
        return localPlayerMode == GameType.SURVIVAL || localPlayerMode == GameType.ADVENTURE;
    }

    public GameType m_105295_() {
        return localPlayerMode;
    }

    public void m_105279_(GameType gameMode) {
        this.localPlayerMode = gameMode;
    }

    /** Riding a horse, the inventory key opens the horse's inventory, which the server controls. */
    public boolean m_105292_() {
        // Only horses count here. The game accepts any vehicle with its own inventory screen, such
        // as a chest boat.
        return minecraft.f_91074_.m_20159_() && minecraft.f_91074_.m_20202_() instanceof AbstractHorse;
    }

    /** attack: the server's player attacks the target; the client resets its attack strength. */
    public void m_105223_(Player player, Entity target) {
        // Before each action the game first sends the selected hotbar slot when it has changed.
        // This stub sends the action alone.
        connection.m_104955_(new ServerboundInteractPacket(target.m_19879_(), ServerboundInteractPacket.Action.ATTACK,
                InteractionHand.MAIN_HAND, null, player.m_6144_()));
        if (localPlayerMode != GameType.SPECTATOR) {
            player.m_36334_();
        }
    }

    /** interact: the server's player uses the entity with the hand. */
    public InteractionResult m_105226_(Player player, Entity target, InteractionHand hand) {
        connection.m_104955_(new ServerboundInteractPacket(target.m_19879_(), ServerboundInteractPacket.Action.INTERACT, hand, null, player.m_6144_()));
        // This always returns PASS. The game returns the result of the client player's own
        // interaction with the entity, and PASS only for a spectator.
        return InteractionResult.PASS;
    }

    /** interactAt: the server's player uses the entity at the point the crosshair hits it. */
    public InteractionResult m_105230_(Player player, Entity target, EntityHitResult hit, InteractionHand hand) {
        connection.m_104955_(new ServerboundInteractPacket(target.m_19879_(), ServerboundInteractPacket.Action.INTERACT_AT, hand,
                hit.m_82450_().m_82546_(target.m_20182_()), player.m_6144_()));
        return InteractionResult.PASS;
    }

    /** startDestroyBlock: the server's player starts breaking the block. */
    public boolean m_105269_(BlockPos pos, Direction face) {
        connection.m_104955_(new ServerboundPlayerActionPacket(ServerboundPlayerActionPacket.Action.START_DESTROY_BLOCK, pos, face));
        return true;
    }

    /**
     * useItemOn: the client's own use of the block (unless sneaking with something in hand), else of the item on it, then
     * the server's player does the same.
     */
    public InteractionResult m_233732_(LocalPlayer player, InteractionHand hand, BlockHitResult hit) {
        InteractionResult result = InteractionResult.PASS;
        // A spectator gets PASS here where the game answers SUCCESS. No world-border check or
        // block prediction sequence comes first.
        if (localPlayerMode != GameType.SPECTATOR) {
            ItemStack stack = player.m_21120_(hand);
            if (!player.m_6144_() || player.m_21205_().m_41619_() && player.m_21206_().m_41619_()) {
                result = player.m_9236_().m_8055_(hit.m_82425_()).m_60664_(player.m_9236_(), player, hand, hit);
            }
            if (!result.m_19077_() && !stack.m_41619_() && !player.m_36335_().m_41519_(stack.m_41720_())) {
                result = stack.m_41661_(new UseOnContext(player, hand, hit));
            }
        }
        connection.m_104955_(new ServerboundUseItemOnPacket(hand, hit));
        return result;
    }

    /** useItem: the client's own use of the item in the hand, then the server's player uses it. */
    public InteractionResult m_233721_(Player player, InteractionHand hand) {
        if (localPlayerMode == GameType.SPECTATOR) {
            return InteractionResult.PASS;
        }
        // The stack the use returns is dropped. The game first sends the player's position and
        // rotation, and puts the returned stack in the hand when it differs.
        InteractionResult result = player.m_21120_(hand).m_41682_(player.m_9236_(), player, hand).m_19089_();
        connection.m_104955_(new ServerboundUseItemPacket(hand));
        return result;
    }

    /** releaseUsingItem: the server's player lets go of the item he uses, and so does the client's. */
    public void m_105277_(Player player) {
        connection.m_104955_(new ServerboundPlayerActionPacket(ServerboundPlayerActionPacket.Action.RELEASE_USE_ITEM, BlockPos.f_121853_, Direction.DOWN));
        player.m_21253_();
    }
}
