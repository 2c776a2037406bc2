/*
 * Every 20 ticks on the server, this checks whether the player carries a LOST_RUNE_TABLET. It
 * drives a per-player countdown that is stored as an absolute level time in the player's skill
 * timers. A timer value of 0 means no countdown is active. Carrying the tablet starts the
 * countdown, and each time it expires a random effect from EFFECTS is applied and the countdown
 * restarts. Dropping the tablet clears the countdown.
 */
package com.example.mymod.adventurer.item;

import com.example.mymod.MyMod;
import com.example.mymod.playerdata.PlayerDataAccess;

import java.util.List;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fantasyweapons", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class LostRuneTabletHandler {
    private static final String NEXT_EFFECT_TIMER = "lost_rune_tablet_next_effect";
    /**
     * This interval equals the effect duration, so with the tablet held continuously one effect
     * roughly expires as the next is applied.
     */
    private static final int EFFECT_INTERVAL_TICKS = 1200;
    private static final int EFFECT_DURATION_TICKS = 1200;
    private static final List<MobEffect> EFFECTS = List.of(
            MobEffects.f_19596_, MobEffects.f_19605_, MobEffects.f_19597_,
            MobEffects.f_19608_, MobEffects.f_19606_);

    private LostRuneTabletHandler() {
    }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        Player player = event.player;
        // Work happens only once per 20 player ticks, so an effect can land up to about 20 ticks
        // after its scheduled time.
        if (event.phase != TickEvent.Phase.END || player.m_9236_().f_46443_ || player.f_19797_ % 20 != 0) {
            return;
        }
        boolean carrying = hasTablet(player);
        long now = player.m_9236_().m_46467_();
        // If the player has no data, nothing happens and no countdown is kept.
        PlayerDataAccess.get(player).ifPresent(data -> {
            long nextEffectTick = data.getSkillTimer(NEXT_EFFECT_TIMER);
            if (!carrying) {
                // Clearing the timer means that picking the tablet up again starts a full new
                // interval, not a leftover one.
                if (nextEffectTick != 0L) {
                    data.clearSkillTimer(NEXT_EFFECT_TIMER);
                }
                return;
            }
            // On the first check with the tablet held, the next effect is scheduled. For example,
            // at level time 5000 it is set for 6200.
            if (nextEffectTick == 0L) {
                data.setSkillTimer(NEXT_EFFECT_TIMER, now + EFFECT_INTERVAL_TICKS);
                return;
            }
            if (now >= nextEffectTick) {
                // One of the five entries is chosen by index from m_188503_ with the list size, so
                // repeats are possible.
                MobEffect effect = EFFECTS.get(player.m_217043_().m_188503_(EFFECTS.size()));
                player.m_7292_(new MobEffectInstance(effect, EFFECT_DURATION_TICKS, 0, false, true, true));
                // The next effect is scheduled from the current time, not from the missed
                // deadline, so late checks do not shorten the following interval.
                data.setSkillTimer(NEXT_EFFECT_TIMER, now + EFFECT_INTERVAL_TICKS);
            }
        });
    }

    private static boolean hasTablet(Player player) {
        // The two inventory lists f_35974_ and f_35976_ are scanned in turn. Stacks in any other
        // slot are not counted.
        for (ItemStack stack : player.m_150109_().f_35974_) {
            if (stack.m_150930_(MyMod.LOST_RUNE_TABLET.get())) {
                return true;
            }
        }
        for (ItemStack stack : player.m_150109_().f_35976_) {
            if (stack.m_150930_(MyMod.LOST_RUNE_TABLET.get())) {
                return true;
            }
        }
        return false;
    }
}
