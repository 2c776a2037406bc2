/*
 * Plays a looping client-side theme whose loudness follows the local player's lance state and
 * other players' nearby court performances. On each end-of-tick event, tick decides whether the
 * theme is wanted and how loud it should be, then reuses or replaces the single static Track and
 * sets its target. On its own tick, the Track eases its volume toward that target, or fades out
 * and stops once it is marked leaving. A new Track starts partway through the piece because it
 * throws away the decoded audio before its offset on a background executor.
 */
package com.example.mymod.gentleman.lance.client;

import com.example.mymod.client.ClientPrefs;
import com.example.mymod.gentleman.GentlemanSounds;
import com.example.mymod.gentleman.client.GentlemanMusic;
import com.example.mymod.gentleman.lance.LanceAction;
import com.example.mymod.gentleman.lance.LancePackets;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.CompletableFuture;

import javax.sound.sampled.AudioFormat;

import net.minecraft.ChatFormatting;
import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.Sound;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.AudioStream;
import net.minecraft.client.sounds.SoundBufferLibrary;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The court theme - full volume during the player's own charge, fading in by distance
 * near other players' court performances.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
public final class LanceMusic {
    private LanceMusic() {
    }

    // the theme plays 96.4 s; random start offsets stay before the last 8 s
    private static final double THEME_SECONDS = 96.4;
    /**
     * Start offsets are drawn from [0, 96.4 − 8) = [0, 88.4) seconds.
     */
    private static final double TAIL_SECONDS = 8.0;

    /**
     * The one theme instance given to the sound manager, or null; it is dropped once it has
     * stopped or the local player is gone.
     */
    private static Track track;
    private static boolean hinted;

    /** True when the theme is current and not fading out. */
    public static boolean playing() {
        return track != null && !track.m_7801_() && !track.leaving
                && Minecraft.m_91087_().m_91106_().m_120403_(track);
    }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        // Only the END phase does any work, so it runs once per client tick.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        // With no local player, the theme is ended and forgotten, so the next session builds a
        // fresh track.
        if (mc.f_91074_ == null) {
            if (track != null) {
                track.end();
            }
            track = null;
            return;
        }
        LancePackets.State self = LanceClient.snapshot();
        // your own charge plays at full volume; other players' court performances
        // fade in by distance, if enabled in the client preferences
        boolean ownCharge = self.skill() == 3 && self.stage() < 3;
        // An own charge means skill() is 3 and stage() is below 3; othersCourt is then skipped and
        // the target is 1.0.
        float swell = ownCharge ? 0 : othersCourt(mc);
        // Duel music takes precedence: while it plays, the theme is unwanted and fades out.
        boolean wanted = (ownCharge || swell > 0.01F) && !GentlemanMusic.duelPlaying();
        if (wanted) {
            // A stopped or fading track is never revived; it is ended and replaced by a new one at
            // a fresh random offset.
            if (track == null || track.m_7801_() || track.leaving) {
                if (track != null) {
                    track.end();
                }
                // start at a random point in the piece
                double offset = mc.f_91073_.f_46441_.m_188500_() * (THEME_SECONDS - TAIL_SECONDS);
                track = new Track(offset);
                mc.m_91106_().m_120367_(track);
            }
            // Other players' performances reach at most 0.85; for example, a swell of 0.5 gives a
            // target of 0.425.
            track.target = ownCharge ? 1.0F : 0.85F * swell;
            // stop the vanilla background music while the theme dominates
            if (ownCharge || swell > 0.3F) {
                // This runs every tick while the theme dominates; for other players' shows, that
                // means a falloff above 0.3, which is a distance below 52.
                mc.m_91397_().m_120186_();
            }
            if (!ownCharge && !hinted) {
                hinted = true; // shown once per session
                mc.f_91074_.m_5661_(Component
                        .m_237115_("hud.fantasyweapons.lance.court_music.hint")
                        .m_130940_(ChatFormatting.GRAY), false);
            }
        } else if (track != null) {
            track.leaving = true; // fade out
        }
        // Clearing a stopped reference lets the next wanted tick build a new track.
        if (track != null && track.m_7801_()) {
            track = null;
        }
    }

    /** How loud nearby court performances play: 0 far away/off, 1 close by. */
    private static float othersCourt(Minecraft mc) {
        if (!ClientPrefs.hearOthersCourtMusic()) {
            return 0;
        }
        double now = LancePresentation.now(0);
        float loudest = 0;
        for (Player other : mc.f_91073_.m_6907_()) {
            if (other == mc.f_91074_) {
                continue;
            }
            LancePresentation.Performance show = LancePresentation.performance(other.m_19879_());
            if (show == null || show.finished(now)) {
                continue;
            }
            LanceAction act = show.action;
            if (act == LanceAction.COURT_CALL || act == LanceAction.COURT_LEAP
                    || act == LanceAction.COURT_STAND || act == LanceAction.COURT_WAVE
                    || act == LanceAction.COURT_FINALE) {
                // The falloff is 1 up to distance 24 and 0 from 64; for example, 44 gives 1 −
                // 20/40 = 0.5.
                float falloff = (float) Mth.m_14008_(
                        1.0 - (other.m_20270_(mc.f_91074_) - 24.0) / 40.0, 0, 1);
                // The loudest performer wins and the values are not summed, so several nearby
                // shows never exceed 1.
                loudest = Math.max(loudest, falloff);
            }
        }
        return loudest;
    }

    /**
     * The volume field starts at 0.001, and LanceMusic.tick writes leaving and target, which this
     * tick then reads.
     */
    private static final class Track extends AbstractTickableSoundInstance {
        private final double seconds;
        boolean leaving;
        float target = 1.0F;

        Track(double seconds) {
            super(GentlemanSounds.MUSIC_DUEL.get(), SoundSource.RECORDS,
                    RandomSource.m_216327_());
            this.seconds = seconds;
            f_119578_ = true;
            f_119579_ = 0;
            f_119573_ = 0.001F;
            f_119582_ = true;
            f_119580_ = SoundInstance.Attenuation.NONE;
        }

        @Override
        public void m_7788_() {
            if (leaving) {
                // The fade-out drops 0.09 per tick, so from 1.0 the track stops after about 11
                // ticks.
                f_119573_ -= 0.09F;
                if (f_119573_ <= 0.001F) {
                    m_119609_();
                }
            } else {
                // Volume rises by at most 0.12 and falls by at most 0.06 per tick: going from
                // 0.001 to 1.0 takes 9 ticks, and dropping from 1.0 to 0.425 takes 10.
                f_119573_ = f_119573_ + Mth.m_14036_(target - f_119573_, -0.06F, 0.12F);
            }
            f_119573_ = Math.max(0.001F, f_119573_); // keep a minimal, non-zero volume
        }

        void end() {
            m_119609_();
        }

        @Override
        public boolean m_7784_() {
            return true;
        }

        // skip the stream's first `seconds` seconds
        @Override
        public CompletableFuture<AudioStream> getStream(
                SoundBufferLibrary library,
                Sound sound, boolean preload) {
            return library.m_120204_(sound.m_119790_(), preload)
                    .thenApplyAsync(stream -> {
                        try {
                            AudioFormat format = stream.m_6206_();
                            // The frame count is truncated before it is multiplied, so the skip
                            // stays frame-aligned; for example, 10 s at 44100 Hz with 4-byte
                            // frames skips 1,764,000 bytes.
                            long toSkip = (long) (seconds * format.getSampleRate()) * format.getFrameSize();
                            while (toSkip > 0) {
                                // Each read asks for at most 65536 bytes, and a null or empty
                                // chunk ends the loop instead of letting it spin.
                                ByteBuffer chunk = stream.m_7118_((int) Math.min(toSkip, 65536));
                                if (chunk == null || !chunk.hasRemaining()) {
                                    break;
                                }
                                toSkip -= chunk.remaining();
                            }
                        } catch (IOException ignored) {
                        }
                        // A read failure is swallowed, and the stream is returned positioned after
                        // whatever was skipped before the failure.
                        return stream;
                    }, Util.m_183991_());
        }
    }
}
