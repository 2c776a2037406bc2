/*
 * Client-only court behaviour: registers the court sky effects on the mod bus, and on each client
 * tick keeps a looping night track playing while the player is in the court. Music owns one Track
 * in a static field. It replaces the track when it is missing, stopped or no longer playing, sets
 * its target volume from the finale's scale, and stops vanilla music. Outside the court it only
 * zeroes the target and marks the track as leaving. The Track's own per-tick fade then stops it
 * once it is near silent.
 */
package com.example.mymod.kingarmor.boss.court.client;

import com.example.mymod.kingarmor.boss.court.CourtSounds;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterDimensionSpecialEffectsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

public final class CourtClient {

    private CourtClient() {
    }

    /** MOD bus – registers the court's sky effects. */
    @Mod.EventBusSubscriber(modid = "fantasyweapons", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
    public static final class Setup {
        private Setup() {
        }

        @SubscribeEvent
        public static void registerSky(RegisterDimensionSpecialEffectsEvent event) {
            event.register(EmberCourtSky.ID, new EmberCourtSky());
        }
    }

    /**
     * The court's night track: plays while inside the court (vanilla music is
     * stopped meanwhile) and fades out and stops after leaving.
     */
    @Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
    public static final class Music {

        /**
         * Null until the first court visit. It is never cleared, so a stopped track stays here
         * until the next in-court tick replaces it.
         */
        private static Track night;

        private Music() {
        }

        @SubscribeEvent
        public static void tick(TickEvent.ClientTickEvent event) {
            if (event.phase != TickEvent.Phase.END) return;
            Minecraft mc = Minecraft.m_91087_();
            if (EmberCourtSky.inCourt()) {
                // A stopped or dropped track is replaced, not resumed, so coming back after a fade
                // starts again from near silence.
                if (night == null || night.m_7801_()
                        || !mc.m_91106_().m_120403_(night)) {
                    night = new Track();
                    mc.m_91106_().m_120367_(night);
                }
                // The full level is 0.8. A finale factor of 0.5 gives a target of 0.4.
                night.target = 0.8F * CourtFinale.courtMusicScale(); // the finale can scale the music down
                night.leaving = false;
                // Repeated on every in-court tick, so any vanilla music that starts is cut again
                // at once.
                mc.m_91397_().m_120186_();
            } else if (night != null) {
                night.target = 0f;
                night.leaving = true;
            }
        }

        /**
         * Looping night track. Volume eases toward {@code target}; when
         * {@code leaving}, it fades faster and stops once silent.
         */
        private static final class Track extends AbstractTickableSoundInstance {
            float target = 0.8F;
            boolean leaving;

            Track() {
                super(CourtSounds.NIGHT.get(), SoundSource.RECORDS,
                        RandomSource.m_216327_());
                this.f_119578_ = true;
                this.f_119579_ = 0;
                // Starts just above zero. tick() never lets the value fall below 0.001 either.
                this.f_119573_ = 0.001F;
                this.f_119582_ = true;
                // No distance attenuation, so the track has the same level wherever the listener
                // stands.
                this.f_119580_ = SoundInstance.Attenuation.NONE;
            }

            @Override
            public void m_7788_() {
                // Entering, it goes from 0.001 to 0.8 at 0.008 per tick in about 100 ticks.
                // Leaving, it goes from 0.8 to 0 at 0.02 per tick in 40 ticks.
                float step = leaving ? 0.02F : 0.008F;
                if (f_119573_ < target) {
                    f_119573_ = Math.min(target, f_119573_ + step);
                } else if (f_119573_ > target) {
                    f_119573_ = Math.max(target, f_119573_ - step);
                }
                // Checked before the clamp: with a target of 0 the last step lands on 0, which
                // triggers the stop. The clamp then keeps the value positive.
                if (leaving && f_119573_ <= 0.001F) m_119609_(); // faded out: stop
                f_119573_ = Math.max(0.001F, f_119573_);
            }

            @Override
            public boolean m_7784_() {
                return true; // starts at near-silent volume
            }
        }
    }
}
