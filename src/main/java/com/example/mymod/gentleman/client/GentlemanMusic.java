/*
 * Picks and fades the boss-fight music each client tick from the arena state reported by the HUD.
 * Three tracks are each kept in a static field: the field named prayer holds the defense-phase
 * battle music, answer is a one-shot cue for each response phase, and duel loops through the duel
 * and is ducked after victory. The tick method only sets each track's target volume, ramp speed
 * and leaving flag. Every track then eases its own volume toward its target on its sound tick and
 * stops itself once it has faded out while leaving. While any track is playing, other music is
 * stopped every tick.
 */
package com.example.mymod.gentleman.client;

import com.example.mymod.gentleman.GentlemanArena;
import com.example.mymod.gentleman.GentlemanRun;
import com.example.mymod.gentleman.GentlemanSounds;
import com.example.mymod.gentleman.GentlemanStatePacket;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * 君子騎士団戦の専用BGM。アリーナのフェーズに合わせて各曲を鳴らし分け、フェードさせる。
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
public final class GentlemanMusic {

    /** 決着直後にデュエル曲を落とす音量。 */
    private static final float VICTORY_DUCK = 0.35f;
    /** 落とした音量から無音までのフェードにかけるtick数。 */
    private static final float VICTORY_FADE_TICKS = 160f;

    /** 防衛フェーズで戦闘曲が始まる経過tick。 */
    private static final float BATTLE_FROM = 1600f;

    /** 儀式|答えの小曲|決戦曲。それぞれ独立にフェードする。 */
    private static Track prayer;
    private static Track answer;
    private static Track duel;
    /**
     * Phase start of the last response cue that was played. The Long.MIN_VALUE start lets the
     * first response phase trigger it.
     */
    private static long answeredAt = Long.MIN_VALUE;

    private GentlemanMusic() {}

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        // Outside the arena dimension, or with an inactive state, phase is null and every branch
        // below only fades.
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        GentlemanStatePacket state = GentlemanHud.state();
        boolean inArena = mc.f_91073_ != null && mc.f_91073_.m_46472_().equals(GentlemanArena.DIMENSION) && state.active();
        GentlemanRun.Phase phase = inArena ? state.phaseValue() : null;
        float sincePhase = inArena ? mc.f_91073_.m_46467_() - state.phaseStart() : 0f;

        if (phase == GentlemanRun.Phase.DEFENSE) {
            // ring drives the fade-out of the battle music from a window starting 3470 ticks into
            // the defense phase, scaled over 60 ticks. The music itself starts at 1600 ticks at
            // volume 0 and climbs 0.012 per tick, taking about 84 ticks to reach full volume.
            float ring = GentlemanSkyTimeline.smooth((sincePhase - 3470f) / 60f);
            boolean battle = sincePhase >= BATTLE_FROM;
            // 戦闘曲はBATTLE_FROMから鳴らし、ringが進むにつれてフェードアウトさせる。
            if (battle && !playing(prayer) && ring < 1f) {
                prayer = play(mc, GentlemanSounds.MUSIC_BATTLE.get(), true, 0f);
            }
            if (prayer != null) {
                prayer.target = battle ? 1f - ring : 0f;
                prayer.speed = ring > 0f ? 0.020f : 0.012f;
                // Once ring reaches 1 the track is marked leaving and stops itself when its volume
                // hits the floor. Because a new track is started only while ring < 1, it is not
                // restarted.
                prayer.leaving = ring >= 1f;
            }
        } else {
            fade(prayer, 0.020f);
        }

        // Compares the phase start so the non-looping cue plays once per response phase instead of
        // every tick. It is left untouched during the duel, so it can finish over the duel music.
        if (phase == GentlemanRun.Phase.RESPONSE && state.phaseStart() != answeredAt) {
            answeredAt = state.phaseStart();
            answer = play(mc, GentlemanSounds.MUSIC_ANSWER.get(), false, 1f);
        } else if (phase != GentlemanRun.Phase.RESPONSE && phase != GentlemanRun.Phase.DUEL) {
            fade(answer, 0.040f);
        }

        if (phase == GentlemanRun.Phase.DUEL) {
            // A new duel track starts at volume 0 and rises 0.05 per tick, reaching full volume in
            // 20 ticks.
            if (!playing(duel)) duel = play(mc, GentlemanSounds.MUSIC_DUEL.get(), true, 0f);
            duel.target = 1f;
            duel.leaving = false;
            duel.speed = 0.05f;
        } else if (phase == GentlemanRun.Phase.VICTORY && duel != null) {
            if (sincePhase < 230f) { // 決着直後はしばらく音量を落として鳴らし続ける
                duel.target = VICTORY_DUCK;
                duel.speed = 0.012f;
                duel.leaving = false;
            } else fade(duel, VICTORY_DUCK / VICTORY_FADE_TICKS); // ゆっくり無音へ戻す
        } else if (duel == null || !duel.leaving || duel.speed >= 0.03f)
            fade(duel, 0.03f);

        // 専用BGMの再生中はバニラの音楽を止める。
        if (playing(prayer) || playing(answer) || playing(duel))
            mc.m_91397_().m_120186_();
    }

    public static boolean duelPlaying() {
        // False while the duel track is fading out, even though it can still be heard.
        return playing(duel) && !duel.leaving;
    }

    public static boolean active() {
        return playing(prayer) || playing(answer) || playing(duel);
    }

    private static boolean playing(Track track) {
        // A track counts only if it has not stopped itself and the sound manager still reports it
        // as playing.
        return track != null && !track.m_7801_()
                && Minecraft.m_91087_().m_91106_().m_120403_(track);
    }

    private static void fade(Track track, float speed) {
        if (track == null) return;
        track.target = 0f;
        track.speed = speed;
        track.leaving = true;
    }

    private static Track play(Minecraft mc, SoundEvent sound, boolean loop, float volume) {
        Track track = new Track(sound, loop, volume);
        mc.m_91106_().m_120367_(track);
        return track;
    }

    private static final class Track extends AbstractTickableSoundInstance {
        float target;
        float speed = 0.03f;
        boolean leaving;

        Track(SoundEvent sound, boolean loop, float initial) {
            super(sound, SoundSource.RECORDS, RandomSource.m_216327_());
            this.f_119578_ = loop;
            this.f_119579_ = 0;
            // The volume is floored at 0.001 even for a silent start, matching the floor kept on
            // each sound tick.
            this.f_119573_ = Math.max(0.001f, initial);
            this.target = initial;
            this.f_119582_ = true;
            this.f_119580_ = SoundInstance.Attenuation.NONE;
        }

        @Override
        public void m_7788_() {
            // Moves the volume toward target by at most speed per tick without overshooting. For
            // example, 1.0 toward 0.35 at 0.012 takes about 55 ticks.
            if (f_119573_ < target) f_119573_ = Math.min(target, f_119573_ + speed);
            else if (f_119573_ > target) f_119573_ = Math.max(target, f_119573_ - speed);
            if (leaving && target <= 0f && f_119573_ <= 0.001f) m_119609_();
            // 音量が0にならないよう下限を残す。
            f_119573_ = Math.max(0.001f, f_119573_);
        }

        @Override
        public boolean m_7784_() {
            return true;
        }
    }
}
