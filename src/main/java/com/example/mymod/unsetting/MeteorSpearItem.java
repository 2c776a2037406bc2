/*
 * Each spear stores the UUID of an encounter attempt in its tag under LOST, and every behaviour
 * checks that attempt against NewKingEncounterManager. leave spawns a bound spear as a dropped
 * item and reports the drop; use on the server starts a meteor fall through
 * PlayerMeteorFallHandler, reports the throw and takes one spear. The inventory tick and the
 * dropped-item update each check once every 20 ticks and destroy the spear when its attempt no
 * longer exists.
 */
package com.example.mymod.unsetting;

import com.example.mymod.MyMod;
import com.example.mymod.kingarmor.boss.NewKingEncounterManager;
import com.example.mymod.kingarmor.relic.PlayerMeteorFallHandler;

import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * The meteor spear, bound to one encounter attempt. Using it while that encounter still
 * exists starts a meteor fall; once the encounter is gone the spear crumbles.
 */
public class MeteorSpearItem extends Item {
    /**
     * Tag key for the attempt UUID; a stack without it counts as not live, so it crumbles on use
     * or at its next 20-tick check.
     */
    private static final String LOST = "fantasyweapons:meteor_spear_attempt";

    public MeteorSpearItem() {
        super(new Item.Properties().m_41487_(4).m_41497_(Rarity.RARE).m_41486_());
    }

    /**
     * Drops a spear bound to the given attempt at {@code at}, with particles, and reports
     * it to the encounter if the drop spawned.
     */
    public static void leave(ServerLevel level, Vec3 at, UUID owner) {
        // The UUID is written before the stack goes into the entity, so the dropped spear is bound
        // from its first tick.
        ItemStack stack = new ItemStack(MyMod.METEOR_SPEAR.get());
        stack.m_41784_().m_128362_(LOST, owner);
        ItemEntity drop = new ItemEntity(level, at.f_82479_, at.f_82480_ + 0.6, at.f_82481_,
                stack, 0.0, 0.18, 0.0);
        drop.m_32010_(10);
        // The encounter is told only when the level accepts the entity; on a rejected spawn
        // nothing is reported, yet the particles below still play.
        if (level.m_7967_(drop)) {
            NewKingEncounterManager.unsettingSpear(owner, false);
        }
        level.m_8767_(ParticleTypes.f_123744_, at.f_82479_, at.f_82480_ + 0.6, at.f_82481_, 12, 0.2, 0.4, 0.2, 0.02);
        level.m_8767_(ParticleTypes.f_123810_, at.f_82479_, at.f_82480_ + 1.0, at.f_82481_, 6, 0.15, 0.5, 0.15, 0.02);
    }

    /** Whether the attempt this spear carries still exists. */
    private static boolean live(ItemStack stack) {
        // A missing tag, a missing key or an attempt the manager no longer has all return false.
        var tag = stack.m_41783_();
        return tag != null && tag.m_128403_(LOST)
                && NewKingEncounterManager.encounter(tag.m_128342_(LOST)).isPresent();
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        // The fall is decided on the server.
        if (level.f_46443_) return InteractionResultHolder.m_19090_(stack);
        // A player on the server that is not a ServerPlayer gets the fail result with no check at
        // all.
        if (!(player instanceof ServerPlayer sp)) return InteractionResultHolder.m_19100_(stack);

        // The attempt is gone: the spear crumbles.
        if (!live(stack)) {
            // ash empties the stack first, so the fail result carries the emptied stack.
            ash(sp, stack);
            return InteractionResultHolder.m_19100_(stack);
        }

        // If the fall handler refuses, nothing is reported and the spear is kept.
        if (!PlayerMeteorFallHandler.tryStart(sp, stack)) {
            return InteractionResultHolder.m_19100_(stack);
        }
        // live has already shown that LOST is present, so this read finds the UUID; true marks a
        // use, where leave passes false for a drop.
        NewKingEncounterManager.unsettingSpear(stack.m_41783_().m_128342_(LOST), true);

        // One spear comes off a stack of up to four unless the abilities flag checked here is set.
        if (!sp.m_150110_().f_35937_) {
            stack.m_41774_(1);
        }
        return InteractionResultHolder.m_19090_(stack);
    }

    /** Destroys the stack and tells the holder, with a sound. */
    private static void ash(ServerPlayer owner, ItemStack stack) {
        // A count of zero removes the whole stack, however many spears it held.
        stack.m_41764_(0);
        owner.m_5661_(Component.m_237115_("item.fantasyweapons.meteor_spear.gone")
                .m_130940_(ChatFormatting.GRAY), true);
        owner.m_9236_().m_5594_(null, owner.m_20183_(), SoundEvents.f_11937_,
                SoundSource.PLAYERS, 0.6f, 1.2f);
    }

    @Override
    public void m_6883_(ItemStack stack, Level level, Entity entity, int slot, boolean selected) {
        if (level.f_46443_) return;
        // The check runs on the holder's own tick counter, so with 40 it runs and with 41 it does
        // not; a live spear is left alone.
        if (entity.f_19797_ % 20 != 0 || live(stack)) return;
        if (entity instanceof ServerPlayer sp) {
            ash(sp, stack);
        } else {
            // Holders that are not players lose the stack with no message or sound.
            stack.m_41764_(0);
        }
    }

    /** A dropped spear vanishes once its attempt is gone. */
    public boolean onEntityItemUpdate(ItemStack stack, ItemEntity entity) {
        // Only the server checks, on the item entity's own counter; discarding the entity removes
        // the dropped spear.
        if (!entity.m_9236_().f_46443_ && entity.f_19797_ % 20 == 0 && !live(stack)) {
            entity.m_146870_();
        }
        return false;
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
        // The same three lines are shown whether or not the attempt is still live.
        tooltip.add(Component.m_237115_("item.fantasyweapons.meteor_spear.lore")
                .m_130940_(ChatFormatting.GOLD));
        tooltip.add(Component.m_237115_("item.fantasyweapons.meteor_spear.use")
                .m_130940_(ChatFormatting.GRAY));
        tooltip.add(Component.m_237115_("item.fantasyweapons.meteor_spear.bound")
                .m_130940_(ChatFormatting.DARK_GRAY));
    }
}
