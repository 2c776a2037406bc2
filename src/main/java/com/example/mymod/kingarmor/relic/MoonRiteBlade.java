/*
 * Item side of the Moon Rite. Holding use charges in 10-tick steps, with a rising cue at each
 * step, and letting go passes the tier reached to MoonRiteHandler.release, which performs that
 * many slashes. On the server, a use is refused while the handler reports the player busy.
 * Starting a use also consumes a stored follow-up, which releases a full three-slash rite at once.
 */
package com.example.mymod.kingarmor.relic;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.Tiers;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.UseAnim;
import net.minecraft.world.level.Level;

/** Moon Rite Blade. Holding use charges up to three slash tiers; a stored follow-up
 * releases a full-tier rite immediately. */
public class MoonRiteBlade extends SwordItem {
    public static final int TICKS_PER_TIER = 10;
    public static final int MAX_TIER = 3;

    public MoonRiteBlade(Item.Properties props) {
        super(Tiers.IRON, 3, -2.4F, props); // attack speed 1.6
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player,
                                                  InteractionHand hand) {
        // The busy check runs only on the server; the client side goes straight on to start using
        // the item.
        if (!level.f_46443_ && MoonRiteHandler.isBusy(player)) {
            return InteractionResultHolder.m_19100_(player.m_21120_(hand));
        }
        player.m_6672_(hand);
        if (player instanceof ServerPlayer sp) {
            // consumeFollowUp clears the flag as it returns true, so one stored follow-up gives
            // exactly one instant release.
            if (MoonRiteHandler.consumeFollowUp(player)) {
                MoonRiteHandler.release(sp, MAX_TIER, player.m_21120_(hand));
                player.m_5810_();
            }
        }
        return InteractionResultHolder.m_19096_(player.m_21120_(hand));
    }

    @Override
    public int m_8105_(ItemStack stack) {
        // A very long use duration means the charge ends when the player lets go, not when a timer
        // runs out; held ticks are this value minus the remaining ticks.
        return 72000;
    }

    @Override
    public UseAnim m_6164_(ItemStack stack) {
        return UseAnim.BOW; // plays the bow pull-back while charging
    }

    @Override
    public void m_5929_(Level level, LivingEntity living, ItemStack stack, int remaining) {
        if (level.f_46443_ || !(living instanceof ServerPlayer player)) return;
        int held = m_8105_(stack) - remaining;
        // The cue fires once each at exactly 10, 20 and 30 held ticks, for tiers 1, 2 and 3;
        // holding longer plays nothing more.
        if (held == TICKS_PER_TIER || held == TICKS_PER_TIER * 2 || held == TICKS_PER_TIER * 3) {
            int tier = held / TICKS_PER_TIER;
            MoonRiteHandler.playChargeCue(player.m_284548_(), player, tier, SoundSource.PLAYERS, 0.48F);
        }
    }

    @Override
    public void m_5551_(ItemStack stack, Level level, LivingEntity living, int remaining) {
        if (level.f_46443_ || !(living instanceof ServerPlayer player)) return;
        int held = m_8105_(stack) - remaining;
        // Example: letting go after 25 ticks gives 25/10 = 2 slashes, after 45 ticks it caps at 3,
        // and under 10 ticks gives 0, so nothing is released.
        int tier = Math.min(MAX_TIER, held / TICKS_PER_TIER);
        if (tier <= 0) return;
        MoonRiteHandler.release(player, tier, stack);
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level,
                                List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.m_237115_("tooltip.fantasyweapons.moon_rite")
                .m_130940_(ChatFormatting.LIGHT_PURPLE));
    }
}
