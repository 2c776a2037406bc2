/*
 * Plays client-side cues for the Rebirth Sword. At the end of each client tick it compares the
 * held sword's Grief and overflow with the values seen on the previous tick and plays a cue when
 * either rises. It also plays a tide cue once for each live cast, using a bit mask per cast in
 * PLAYED. castStarted starts a looping Rain sound for a nearby cast. Each tick, Rain sets its own
 * volume from the cast and stops itself once the cast is no longer shown.
 */
package com.example.mymod.RebirthSword.client;

import com.example.mymod.MyMod;
import com.example.mymod.RebirthSword.RebirthRules;
import com.example.mymod.RebirthSword.RebirthSounds;
import com.example.mymod.RebirthSword.RebirthSword;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Client-side sound for the Rebirth Sword: the cast's rain loop, the tide
 * cue early in a cast, and cues when Grief or overflow rise.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
public final class RebirthAudio {
    private RebirthAudio() {}

    /**
     * A value of -1 means no baseline yet, so the first reading only records a value and plays no
     * cue.
     */
    private static int lastOverflow = -1;

    /**
     * Kept only to be compared by reference with the current world; null counts as a world too.
     */
    private static Object level;
    private static int lastGrief = -1;

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;

        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ != level) {
            level = mc.f_91073_;
            lastGrief = -1;
            // Only the Grief baseline resets on a world change.
        }
        if (mc.f_91074_ == null || mc.f_91073_ == null) return;

        if (!RebirthClient.CASTS.isEmpty()) {
            crossing(mc);
        }

        ItemStack held = mc.f_91074_.m_21205_();
        // Holding anything else clears both baselines, so the first ticks after re-equipping do
        // not play cues for meters that were already stored.
        if (!held.m_150930_(MyMod.REBIRTH_SWORD.get())) {
            lastGrief = -1;
            lastOverflow = -1;
            return;
        }
        int grief = RebirthSword.getGrief(held);
        int overflow = RebirthSword.getOverflow(held);

        // Overflow rising plays the full cue, pitched up with the amount.
        if (lastOverflow >= 0 && overflow > lastOverflow) {
            // Pitch rises with the new amount: overflow 3 gives 1.25 + 0.24 = 1.49.
            mc.f_91074_.m_5496_(RebirthSounds.FULL.get(), 0.25F, 1.25F + overflow * 0.08F);
        }
        lastOverflow = overflow;

        if (lastGrief >= 0 && grief > lastGrief) {
            // Reaching GRIEF_MAX plays FULL instead of GAIN, even on a jump such as 7 to 9.
            // Otherwise GAIN plays at 0.9 + grief × 0.04, so grief 4 gives 1.06.
            if (grief >= RebirthRules.GRIEF_MAX) {
                mc.f_91074_.m_5496_(RebirthSounds.FULL.get(), 0.45F, 1.0F);
            } else {
                mc.f_91074_.m_5496_(RebirthSounds.GAIN.get(), 0.3F, 0.9F + grief * 0.04F);
            }
        }
        // A drop updates the baseline without a sound, so later rises are measured from the lower
        // value.
        lastGrief = grief;
    }

    /** Cues already played per cast, as a bit mask. */
    private static final Map<RebirthClient.Cast, Integer> PLAYED =
            new WeakHashMap<>();

    private static void crossing(Minecraft mc) {
        double now = RebirthClient.now(0.0F);
        for (RebirthClient.Cast cast : RebirthClient.CASTS.values()) {
            // Aborted casts are skipped here; abortedAt stays NaN while a cast runs normally.
            if (!cast.showing(now) || !Double.isNaN(cast.abortedAt)) continue;
            double age = cast.age(now);
            int seen = PLAYED.getOrDefault(cast, 0);
            int mask = seen;
            // Bit 0 marks the tide cue. It fires on the first tick whose age falls in [2, 12),
            // once per cast. If no tick lands in that window, the cue does not play.
            if ((seen & 1) == 0 && age >= 2 && age < 12) { mask |= 1; at(mc, cast, RebirthSounds.TIDE.get(), 0.8F); }
            // The map is written only when a new bit was set.
            if (mask != seen) PLAYED.put(cast, mask);
        }
    }

    private static void at(Minecraft mc, RebirthClient.Cast cast,
            SoundEvent sound, float volume) {
        // Plays one block above the cast origin at pitch 1, without a distance delay.
        mc.f_91073_.m_7785_(cast.origin.f_82479_, cast.origin.f_82480_ + 1.0,
                cast.origin.f_82481_, sound, SoundSource.PLAYERS, volume, 1.0F, false);
    }

    static void castStarted(RebirthClient.Cast cast) {
        Minecraft mc = Minecraft.m_91087_();
        // Casts farther than 32 blocks from the player get no rain loop.
        if (mc.f_91074_ == null || cast.origin.m_82554_(mc.f_91074_.m_20182_()) > 32.0) return;
        mc.m_91106_().m_120367_(new Rain(cast));
    }

    /**
     * The looping rain of one cast; it stops itself once the cast is no
     * longer shown.
     */
    private static final class Rain extends AbstractTickableSoundInstance {
        private final RebirthClient.Cast cast;

        Rain(RebirthClient.Cast cast) {
            super(SoundEvents.f_12541_, SoundSource.WEATHER, SoundInstance.m_235150_());
            this.cast = cast;
            this.f_119578_ = true;        // loops
            this.f_119579_ = 0;
            // Starts near silent; m_7788_ sets the real volume on each tick.
            this.f_119573_ = 0.01F;
            this.f_119582_ = true;        // relative to the listener
            this.f_119580_ = SoundInstance.Attenuation.NONE;
        }

        @Override
        public void m_7788_() {
            Minecraft mc = Minecraft.m_91087_();
            double now = RebirthClient.now(0.0F);
            if (mc.f_91074_ == null || !cast.showing(now)) {
                m_119609_();              // the cast is over; so is its sound
                return;
            }
            // Heard fully inside the domain, not at all outside it.
            float heard = mc.f_91074_.m_20182_().m_82554_(cast.origin)
                    <= RebirthRules.DOMAIN ? 1.0F : 0.0F;
            double age = cast.age(now);
            float release = 1.0F - RebirthShow.stillness(age);
            // Silent from the return onward.
            if (age >= RebirthRules.RETURN) release = 0.0F;
            // With the player inside the domain, a full void amount and no stillness, the volume
            // is 0.55. Outside the domain it falls to the floor of 0.001, not to zero.
            this.f_119573_ = Math.max(0.001F, 0.55F * cast.voidAmount(now) * heard * release);
            this.f_119574_ = 0.82F;
        }
    }
}
