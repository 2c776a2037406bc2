// Stand-in for Minecraft 1.20.1's net.minecraft.server.level.ServerPlayerGameMode (plain replacement; the real game can't be had here).
package net.minecraft.server.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Abilities;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.MinecraftForge;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraft.world.level.GameType;

public class ServerPlayerGameMode {
    protected final ServerPlayer f_9245_;
    private GameType gameModeForPlayer = GameType.SURVIVAL;
    private GameType previousGameModeForPlayer;

    public ServerPlayerGameMode(ServerPlayer player) {
        this.f_9245_ = player;
    }

    /** A right click with the stack: Forge's RightClickItem first, then the item's use, its result back in the hand. */
    public InteractionResult m_6261_(ServerPlayer player, Level level, ItemStack stack, InteractionHand hand) {
        if (gameModeForPlayer == GameType.SPECTATOR || player.m_36335_().m_41519_(stack.m_41720_())) {
            return InteractionResult.PASS;
        }
        PlayerInteractEvent.RightClickItem event = new PlayerInteractEvent.RightClickItem(player, hand);
        if (MinecraftForge.EVENT_BUS.post(event)) {
            return event.getCancellationResult();
        }
        // For a creative player the game puts back the count and damage this use took, which this
        // stub does not.
        InteractionResultHolder<ItemStack> result = stack.m_41682_(level, player, hand);
        if (result.m_19095_() != stack) {
            player.m_21008_(hand, result.m_19095_());
        }
        return result.m_19089_();
    }

    /**
     * useItemOn, a right click on a block: Forge's RightClickBlock first, then the block's use (a spectator only looks
     * into menus; sneaking with something in hand skips the block), then the item's use on the block.
     */
    public InteractionResult m_7179_(ServerPlayer player, Level level, ItemStack stack, InteractionHand hand, BlockHitResult hit) {
        BlockPos pos = hit.m_82425_();
        if (gameModeForPlayer == GameType.SPECTATOR) {
            if (level.m_7702_(pos) instanceof MenuProvider provider) {
                player.m_5893_(provider);
                return InteractionResult.SUCCESS;
            }
            return InteractionResult.PASS;
        }
        PlayerInteractEvent.RightClickBlock event = new PlayerInteractEvent.RightClickBlock(player, hand, pos, hit);
        if (MinecraftForge.EVENT_BUS.post(event)) {
            return event.getCancellationResult();
        }
        boolean sneakUse = player.m_6144_() && !(player.m_21205_().m_41619_() && player.m_21206_().m_41619_());
        if (event.getUseBlock() == Event.Result.ALLOW || event.getUseBlock() != Event.Result.DENY && !sneakUse) {
            InteractionResult result = level.m_8055_(pos).m_60664_(level, player, hand, hit);
            if (result.m_19077_()) {
                return result;
            }
        }
        if (event.getUseItem() == Event.Result.ALLOW || !stack.m_41619_() && event.getUseItem() != Event.Result.DENY) {
            return player.m_36335_().m_41519_(stack.m_41720_()) ? InteractionResult.PASS : stack.m_41661_(new UseOnContext(player, hand, hit));
        }
        return InteractionResult.PASS;
    }

    public GameType m_9290_() {
        return gameModeForPlayer;
    }

    /** Switches the mode and the abilities that go with it; false when it was already the mode. */
    public boolean m_143473_(GameType mode) {
        if (mode == gameModeForPlayer) {
            return false;
        }
        previousGameModeForPlayer = gameModeForPlayer;
        gameModeForPlayer = mode;
        Abilities abilities = f_9245_.m_150110_();
        boolean creative = mode == GameType.CREATIVE;
        boolean spectator = mode == GameType.SPECTATOR;
        abilities.f_35936_ = creative || spectator;
        abilities.f_35937_ = creative;
        abilities.f_35934_ = creative || spectator;
        abilities.f_35935_ = spectator || creative && abilities.f_35935_;
        abilities.f_35938_ = mode == GameType.SURVIVAL || creative;
        // The game also sends every player the changed list entry and tells his client the new
        // mode by a game event, but here only the abilities are sent.
        f_9245_.m_6885_();
        return true;
    }
}
