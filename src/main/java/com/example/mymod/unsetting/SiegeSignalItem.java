/*
 * Gives a player a siege signal token tagged with the UUID of one encounter attempt. On use, it
 * casts a ray up to REACH blocks from the eye along the look direction and passes the struck point
 * and that UUID to NewKingEncounterManager.unsettingSignal. A token is live only while its tag
 * holds the UUID and the manager still finds an encounter for it. Use, inventory ticks and ground
 * ticks all check this, and they empty or remove a token that is not live. A null reply from
 * unsettingSignal means accepted. Any other reply is shown to the player as a translation key.
 */
package com.example.mymod.unsetting;

import com.example.mymod.MyMod;
import com.example.mymod.kingarmor.boss.NewKingEncounterManager;

import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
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
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Signal token of the siege. Look at a block, use it, and the encounter
 * is asked to send its signal to that exact point.
 *
 * Bound to one live encounter at award time. A worn-out or orphaned
 * token scrubs itself instead of lying in the hotbar forever.
 */
public class SiegeSignalItem extends Item {

    /**
     * NBT key under which give stores the attempt UUID; live and the use path read it back from
     * the same key.
     */
    private static final String ATTEMPT = "fantasyweapons:siege_signal_attempt";
    /**
     * Ray length in blocks for the use trace; a ray that reaches its end without touching a block
     * gets the far message.
     */
    public static final double REACH = 120.0;

    public SiegeSignalItem() {
        super(new Properties().m_41487_(16).m_41497_(Rarity.UNCOMMON));
    }

    /**
     * Creates one token bound to attempt; if the inventory cannot take it, it is dropped at the
     * player instead, and the gold message and low-pitched sound confirm the award either way.
     */
    public static void give(ServerPlayer player, UUID attempt) {
        ItemStack stack = new ItemStack(MyMod.SIEGE_SIGNAL.get());
        stack.m_41784_().m_128362_(ATTEMPT, attempt);
        if (!player.m_150109_().m_36054_(stack)) {
            player.m_36176_(stack, false);
        }
        player.m_5661_(Component.m_237115_(
                "item.fantasyweapons.siege_signal.given")
                .m_130940_(ChatFormatting.GOLD), true);
        player.m_9236_().m_5594_(null, player.m_20183_(), SoundEvents.f_11678_,
                SoundSource.PLAYERS, 0.8F, 0.8F);
    }

    /**
     * True only when the tag exists, holds a UUID under ATTEMPT and the manager still returns an
     * encounter for it; a stack with no tag is never live.
     */
    private static boolean live(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        return tag != null && tag.m_128403_(ATTEMPT)
                && NewKingEncounterManager.encounter(tag.m_128342_(ATTEMPT)).isPresent();
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        // The client just reports success; every check, message and consumption happens on the
        // server side.
        if (level.f_46443_) return InteractionResultHolder.m_19090_(stack);
        if (!(player instanceof ServerPlayer sp)) return InteractionResultHolder.m_19100_(stack);
        if (!live(stack)) {
            // A dead token is emptied on the spot rather than merely refused.
            stack.m_41764_(0);
            sp.m_5661_(Component.m_237115_(
                    "item.fantasyweapons.siege_signal.gone")
                    .m_130940_(ChatFormatting.GRAY), true);
            return InteractionResultHolder.m_19100_(stack);
        }
        // End point is the eye plus the look vector scaled to REACH: looking straight down from
        // eye height 70 traces to y -50.
        Vec3 start = sp.m_146892_();
        Vec3 end = start.m_82549_(sp.m_20154_().m_82490_(REACH));
        BlockHitResult hit = level.m_45547_(new ClipContext(start, end,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, sp));
        if (hit.m_6662_() != HitResult.Type.BLOCK) {
            sp.m_5661_(Component.m_237115_(
                    "item.fantasyweapons.siege_signal.far")
                    .m_130940_(ChatFormatting.GRAY), true);
            return InteractionResultHolder.m_19100_(stack);
        }
        // live has already confirmed the tag and its UUID, so reading them again here cannot meet
        // a missing tag.
        String refusal = NewKingEncounterManager.unsettingSignal(sp,
                stack.m_41783_().m_128342_(ATTEMPT), hit.m_82450_());
        if (refusal != null) {
            sp.m_5661_(Component.m_237115_(refusal)
                    .m_130940_(ChatFormatting.GRAY), true);
            return InteractionResultHolder.m_19100_(stack);
        }
        // Swing, cooldown, sound and consumption follow only after the manager accepted the
        // signal.
        sp.m_21011_(hand, true);
        // 50 ticks is two and a half seconds before any siege signal can be used again.
        sp.m_36335_().m_41524_(this, 50);
        level.m_5594_(null, sp.m_20183_(), SoundEvents.f_12355_.m_203334_(),
                SoundSource.PLAYERS, 0.5F, 1.6F);
        // Creative players keep the token; others spend one from the stack.
        if (!sp.m_150110_().f_35937_) stack.m_41774_(1);
        return InteractionResultHolder.m_19090_(stack);
    }

    @Override
    public void m_6883_(ItemStack stack, Level level, Entity holder, int slot, boolean selected) {
        if (level.f_46443_) return;
        // Checks once every 20 ticks of the holder's age, roughly once a second, rather than on
        // every tick.
        if (holder.f_19797_ % 20 == 0 && !live(stack)) {
            stack.m_41764_(0);
        }
    }

    @Override
    public boolean onEntityItemUpdate(ItemStack stack, ItemEntity entity) {
        // Same once-a-second check for a token lying on the ground, which is discarded from the
        // world once it is no longer live.
        if (!entity.m_9236_().f_46443_ && entity.f_19797_ % 20 == 0 && !live(stack)) {
            entity.m_146870_();
        }
        // Returning false leaves the normal item-entity update to run.
        return false;
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tips, TooltipFlag flag) {
        tips.add(Component.m_237115_("item.fantasyweapons.siege_signal.lore")
                .m_130940_(ChatFormatting.GOLD));
        tips.add(Component.m_237115_("item.fantasyweapons.siege_signal.use")
                .m_130940_(ChatFormatting.GRAY));
        tips.add(Component.m_237115_("item.fantasyweapons.meteor_spear.bound")
                .m_130940_(ChatFormatting.DARK_GRAY));
    }
}
