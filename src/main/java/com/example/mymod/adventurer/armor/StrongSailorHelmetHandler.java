/*
 * Gives a player with MyMod.STRONG_SAILOR_HELMET in the head slot a reserve of up to 100 units,
 * stored under one key in the player's persistent data. On each LivingBreatheEvent the reserve
 * refills when canBreathe and canRefillAir both hold. When canBreathe is false, one unit is spent
 * and the event's air consumption is set to 0. Separately, each END-phase tick where m_20072_ is
 * true keeps MobEffects.f_19600_ at amplifier 1 topped up.
 */
package com.example.mymod.adventurer.armor;

import com.example.mymod.MyMod;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.entity.living.LivingBreatheEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fantasyweapons", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class StrongSailorHelmetHandler {
    /**
     * The key carries the mod id prefix to keep it apart from other entries in the same persistent
     * tag.
     */
    private static final String EXTRA_AIR_KEY = "fantasyweapons:strong_sailor_extra_air";
    private static final int EXTRA_AIR_TICKS = 100;
    private static final int STRENGTH_DURATION_TICKS = 10;

    private StrongSailorHelmetHandler() {}

    @SubscribeEvent
    public static void onLivingBreathe(LivingBreatheEvent event) {
        if (!(event.getEntity() instanceof Player player) || !isWearingHelmet(player)) {
            return;
        }

        CompoundTag data = player.getPersistentData();
        if (event.canBreathe() && event.canRefillAir()) {
            // Writing only when the value differs leaves the tag untouched while the reserve is
            // already full.
            if (data.m_128451_(EXTRA_AIR_KEY) != EXTRA_AIR_TICKS) {
                data.m_128405_(EXTRA_AIR_KEY, EXTRA_AIR_TICKS);
            }
            return;
        }

        // When canBreathe is true but canRefillAir is false, neither branch runs and the reserve
        // keeps its value.
        if (!event.canBreathe()) {
            // Tag type 3 is an int tag; a missing value counts as a full reserve
            int stored = data.m_128425_(EXTRA_AIR_KEY, 3)
                ? Math.max(0, Math.min(EXTRA_AIR_TICKS, data.m_128451_(EXTRA_AIR_KEY)))
                : EXTRA_AIR_TICKS;
            // The clamp keeps an out-of-range stored value inside 0..100, e.g. -5 reads as 0 and
            // 250 as 100. At 0 nothing is written, so the event's own consume amount stands.
            if (stored > 0) {
                event.setConsumeAirAmount(0);
                // One unit is spent per breathe event, so a full reserve covers 100 events.
                data.m_128405_(EXTRA_AIR_KEY, stored - 1);
            }
        }
    }

    @SubscribeEvent
    public static void onPlayerTick(net.minecraftforge.event.TickEvent.PlayerTickEvent event) {
        if (event.phase != net.minecraftforge.event.TickEvent.Phase.END || event.player.m_9236_().f_46443_) {
            return;
        }
        if (!isWearingHelmet(event.player) || !event.player.m_20072_()) {
            return;
        }

        MobEffectInstance current = event.player.m_21124_(MobEffects.f_19600_);
        // Reapplies when there is no effect, when m_19564_ is below 1, or when it is exactly 1 and
        // m_19557_ is 5 or less. A higher amplifier is left alone, so a 10-tick effect is renewed
        // about every five ticks rather than every tick.
        if (current == null || current.m_19564_() < 1 || (current.m_19564_() == 1 && current.m_19557_() <= 5)) {
            // The three flags are ambient true, particles hidden and icon shown.
            event.player.m_7292_(new MobEffectInstance(
                MobEffects.f_19600_,
                STRENGTH_DURATION_TICKS,
                1,
                true,
                false,
                true
            ));
        }
    }

    private static boolean isWearingHelmet(Player player) {
        return player.m_6844_(EquipmentSlot.HEAD).m_150930_(MyMod.STRONG_SAILOR_HELMET.get());
    }
}
