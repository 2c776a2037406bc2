// Stand-in for Minecraft 1.20.1's net.minecraft.world.item.context.UseOnContext (plain replacement; the real game can't be had here).
package net.minecraft.world.item.context;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/** Using an item on a block: who, with which hand and stack, and where the click hit. */
public class UseOnContext {
    @Nullable
    private final Player player;
    private final InteractionHand hand;
    private final BlockHitResult hitResult;
    private final Level level;
    private final ItemStack itemStack;

    public UseOnContext(Player player, InteractionHand hand, BlockHitResult hitResult) {
        this(player.m_9236_(), player, hand, player.m_21120_(hand), hitResult);
    }

    public UseOnContext(Level level, @Nullable Player player, InteractionHand hand, ItemStack stack, BlockHitResult hitResult) {
        this.player = player;
        this.hand = hand;
        this.hitResult = hitResult;
        this.itemStack = stack;
        this.level = level;
    }

    protected final BlockHitResult m_43718_() {
        return this.hitResult;
    }

    public BlockPos m_8083_() {
        return this.hitResult.m_82425_();
    }

    public Direction m_43719_() {
        return this.hitResult.m_82434_();
    }

    public Vec3 m_43720_() {
        return this.hitResult.m_82450_();
    }


    public ItemStack m_43722_() {
        return this.itemStack;
    }

    @Nullable
    public Player m_43723_() {
        return this.player;
    }

    public InteractionHand m_43724_() {
        return this.hand;
    }

    public Level m_43725_() {
        return this.level;
    }


}
