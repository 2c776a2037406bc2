/*
 * Drives the arena crowd sound from client ticks. Five looping beds (calm murmur, fight murmur,
 * drums, war drums, chant) get a target volume and pitch each tick from the arena and series
 * state, and glide toward those targets on their own. Event methods such as fall, blow, gasp and
 * roar queue one-shot sounds in LATER with delays and per-sound cooldowns, and the tick handler
 * plays each one once its time arrives. stop() fades every bed toward zero and drops pending
 * sounds. keep() replaces a bed that has stopped with a new one when it is wanted again.
 */
package com.example.mymod.kingarmor.boss.client.arena;

import com.example.mymod.kingarmor.boss.ArenaSounds;
import com.example.mymod.kingarmor.boss.EmberArenaKinds;
import com.example.mymod.networking.EmberArenaStatePacket;
import com.example.mymod.networking.EmberTournamentPacket;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * 観客の音。
 *
 * <p>試合とシリーズの状態に合わせて常時ループ（ざわめき・太鼓・合唱）の
 * 音量を寄せ、出来事ごとの歓声やどよめきは少し遅らせて鳴らす。
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
public final class ArenaCrowdAudio {

    private ArenaCrowdAudio() {
    }

    /** 試合外のざわめきの音量。 */
    private static final float CALM = 0.55f;
    /** カウントダウン・試合中のざわめきの音量。 */
    private static final float FIGHT = 0.5f;

    /**
     * Null until first wanted; keep() resets them to null once they have stopped.
     */
    private static Bed calm;
    private static Bed fight;

    /** 試合中の太鼓。 */
    private static Bed drums;
    /** 緊迫した試合の太鼓。 */
    private static Bed war;

    /** シリーズの幕間の合唱。 */
    private static Bed chant;

    /**
     * Times of the last cheer, blow reaction and gasp, used for cooldowns; gaspAt is shared by
     * fall() and gasp().
     */
    private static long cheerAt;
    private static long ohAt;
    private static long gaspAt;

    /** 指定時刻に鳴らす音。 */
    private record Later(long at, SoundEvent sound, float volume, float pitch) {
    }

    /**
     * Each entry is checked against its own time, so list order does not matter.
     */
    private static final List<Later> LATER = new ArrayList<>();

    /** 音量と音程を目標へ少しずつ寄せる常時ループ。音量が尽きれば止まる。 */
    private static final class Bed extends AbstractTickableSoundInstance {
        float want;
        float pitchWant = 1f;

        Bed(SoundEvent ev) {
            super(ev, SoundSource.MASTER, RandomSource.m_216327_());
            this.f_119578_ = true;
            this.f_119579_ = 0;
            this.f_119582_ = true;
            this.f_119580_ = SoundInstance.Attenuation.NONE;
            // Starts near silence so the bed fades in through the tick ramp.
            this.f_119573_ = 0.001f;
        }

        @Override
        public void m_7788_() {
            // 上げはゆっくり、下げは少し速く。
            this.f_119573_ += Mth.m_14036_(this.want - this.f_119573_, -0.025f, 0.015f);
            this.f_119574_ += Mth.m_14036_(this.pitchWant - this.f_119574_, -0.03f, 0.03f);
            // Stops only when the target is zero and the level has nearly reached it, so fades are
            // never cut short.
            if (this.want <= 0f && this.f_119573_ <= 0.002f) {
                m_119609_();
            }
        }

        /** 音量を 0 へ絞り、消えたところで止める。 */
        void end() {
            this.want = 0f;
        }

        boolean over() {
            // keep() takes true to mean this instance is finished and drops its reference.
            return m_7801_();
        }
    }

    private static boolean on() {
        return ArenaBroadcast.shown() && Minecraft.m_91087_().f_91073_ != null;
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent e) {
        if (e.phase != TickEvent.Phase.END) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        // With no state, every bed's target becomes zero and the beds fade out.
        EmberArenaStatePacket st = EmberArenaClient.state;
        boolean fighting = st != null
                && (st.state() == EmberArenaKinds.State.COUNTDOWN
                || st.state() == EmberArenaKinds.State.FIGHT);
        // 編集中はシリーズ進行中でなければ鳴らさない。
        boolean live = on()
                && st != null && (ArenaSeries.active() || st.state() != EmberArenaKinds.State.EDIT);
        // リプレイ中は弱め、時間の深さに応じて音程を下げる。
        float duck = ArenaReplay.playing() ? 0.55f : 1f;
        float pitch = 1f - 0.25f * ArenaTimeClient.depth();
        boolean fightNow = live && st.state() == EmberArenaKinds.State.FIGHT;
        boolean tense = fightNow && tense();
        // AFTER 段階に入ってからの経過 tick。
        var packet = ArenaSeries.state();
        // Milliseconds divided by 50 give ticks.
        double sinceStage = packet == null ? 0 : (Util.m_137550_() - ArenaSeries.stageAt()) / 50.0;
        boolean summing = live && ArenaSeries.active() && packet != null
                && packet.stage() == EmberArenaKinds.Stage.AFTER;
        // 1150 − 675 = 475 ticks, about 23.75 s after AFTER begins.
        boolean summingLate = summing && sinceStage >= 1150 - 675;
        calm = keep(calm, ArenaSounds.CROWD_CALM.get(),
                live && !fighting ? CALM * duck : 0, pitch, mc);
        fight = keep(fight, ArenaSounds.CROWD_FIGHT.get(),
                live && fighting ? FIGHT * duck : 0, pitch, mc);
        // 緊迫時は太鼓を戦の太鼓に替える。
        drums = keep(drums, ArenaSounds.CROWD_DRUMS.get(),
                fightNow && !tense ? 0.32f * duck : summingLate ? 0.24f : 0,
                pitch, mc);
        if (summing) {
            // Called every tick while summing; afterBeats keeps each beat from repeating.
            afterBeats(packet, sinceStage);
        }
        war = keep(war, ArenaSounds.CROWD_DRUMS_WAR.get(),
                tense ? 0.50f * duck : 0, pitch, mc);
        // シリーズの段階ごとの合唱の音量。
        var sp = ArenaSeries.state();
        // The chant is neither ducked nor pitched by time depth.
        float chantWant = live && ArenaSeries.active() && sp != null ? switch (sp.stage()) {
            case OPENING, INTERMISSION -> 0.50f;
            case DRAW -> 0.22f;
            case AFTER -> summingLate ? 0.48f : 0.30f;
            default -> 0f;
        } : 0f;
        chant = keep(chant, ArenaSounds.CROWD_CHANT.get(), chantWant, 1f, mc);
        // 時刻の来た予約音を鳴らす。
        long now = Util.m_137550_();
        // Due sounds are removed even if they cannot play, so they never pile up while the
        // broadcast is hidden.
        Iterator<Later> it = LATER.iterator();
        while (it.hasNext()) {
            Later later = it.next();
            if (now < later.at) {
                continue;
            }
            it.remove();
            if (on()) {
                ArenaBroadcast.play(later.sound, later.pitch, later.volume);
            }
            if (ArenaSeriesCheck.running()) {
                LogUtils.getLogger().info("ARENA SERIES crowd {} {}",
                        later.sound.m_11660_().m_135815_(), String.format("%.2f", later.volume));
            }
        }
    }

    /** 段階の開始時刻が変わったら進み具合を戻す。 */
    private static long afterFor = Long.MIN_VALUE;
    private static int afterDone;

    /** AFTER 段階で歓声と反応を一度ずつ鳴らす。 */
    private static void afterBeats(EmberTournamentPacket packet, double sinceStage) {
        // A new stage start time resets progress, so each AFTER stage plays its beats again. The
        // local cheerAt below hides the field of that name.
        if (afterFor != ArenaSeries.stageAt()) {
            afterFor = ArenaSeries.stageAt();
            afterDone = 0;
        }
        int cheerAt = 495;
        int kneesAt = 605;
        // At 495 ticks (about 24.75 s) a cheer follows 200 ms later, then at 605 ticks a reaction.
        // afterDone moves 0 → 1 → 2, so each plays once per stage, in that order.
        if (afterDone == 0 && sinceStage >= cheerAt) {
            afterDone = 1;
            later(200, ArenaSounds.CROWD_CHEER.get(), 0.50f, vary());
            ArenaCrowd.roar(0.45f);
        }
        if (afterDone == 1 && sinceStage >= kneesAt) {
            afterDone = 2;
            later(150, ArenaSounds.CROWD_REACT.get(), 0.32f, 0.92f);
        }
    }

    private static Bed keep(Bed bed, SoundEvent ev, float want, float pitch, Minecraft mc) {
        // A bed with target zero is kept, not dropped, so it can fade out; a new one is started
        // only when wanted and none is alive.
        if (bed != null && bed.over()) {
            bed = null;
        }
        if (want > 0 && bed == null) {
            bed = new Bed(ev);
            mc.m_91106_().m_120367_(bed);
        }
        if (bed != null) {
            bed.want = want;
            bed.pitchWant = pitch;
        }
        return bed;
    }

    /** 延長中、残り時間が短い、どちらかがあと 1 勝 — いずれかなら緊迫。 */
    private static boolean tense() {
        // Example: with 4 wins needed, a side on 3 makes the fight tense. The clock limit of 1200
        // is compared in whatever units plateClock returns.
        var packet = ArenaSeries.state();
        if (!ArenaSeries.active() || packet == null) {
            return false;
        }
        if (ArenaSeries.overtime()) {
            return true;
        }
        Double clock = ArenaSeries.plateClock(ArenaBroadcast.clock(0f));
        if (clock != null && clock < 1200.0) {
            return true;
        }
        return packet.winsLeft() == packet.winsNeeded() - 1
                || packet.winsRight() == packet.winsNeeded() - 1;
    }

    /**
     * Only sets targets to zero; if the arena is still live, the next tick's keep() raises them
     * again.
     */
    static void stop() {
        if (calm != null) {
            calm.end();
        }
        if (fight != null) {
            fight.end();
        }
        if (drums != null) {
            drums.end();
        }
        if (war != null) {
            war.end();
        }
        if (chant != null) {
            chant.end();
        }
        LATER.clear();
    }

    /** {@code after} ミリ秒後に鳴らす。 */
    private static void later(long after, SoundEvent ev, float volume, float pitch) {
        // Stored as an absolute time, checked by the tick handler.
        LATER.add(new Later(Util.m_137550_() + after, ev, volume, pitch));
    }

    /** 音程を少し揺らす。 */
    private static float vary() {
        // 0.94 plus 0.12 times a random value.
        return 0.94f + RandomSource.m_216327_().m_188501_() * 0.12f;
    }

    /** 倒れたとき。よろめきなら息をのむ声を添え、歓声を遅らせる。 */
    static void fall(boolean stagger) {
        if (!on()) {
            return;
        }
        long now = Util.m_137550_();
        // A stagger gasps at most once per 2.5 s, sharing its cooldown with gasp(); cheers have a
        // separate 1.4 s cooldown.
        if (stagger && now - gaspAt > 2500) {
            gaspAt = now;
            later(60, ArenaSounds.CROWD_GASP.get(), 0.70f, 1.00f);
        }
        if (now - cheerAt < 1400) {
            return;
        }
        cheerAt = now;
        // After a stagger the cheer waits 650 ms, so it comes after the 60 ms gasp.
        later(stagger ? 650 : 220, ArenaSounds.CROWD_CHEER.get(), stagger ? 0.62f : 0.50f, vary());
    }

    /** 一撃への声。5 秒に一度まで。 */
    static void blow() {
        if (!on()) {
            return;
        }
        long now = Util.m_137550_();
        if (now - ohAt < 5000) {
            return;
        }
        ohAt = now;
        // Picks between the react and oh sounds at random.
        boolean slick = RandomSource.m_216327_().m_188499_();
        later(120, slick ? ArenaSounds.CROWD_REACT.get() : ArenaSounds.CROWD_OH.get(),
                slick ? 0.42f : 0.48f, vary());
    }

    static void ooh(float strength) {
        if (!on()) {
            return;
        }
        long now = Util.m_137550_();
        // Its own 1.8 s cooldown; strength becomes the volume.
        if (now - oohAt < 1800) {
            return;
        }
        oohAt = now;
        later(0, ArenaSounds.CROWD_OOH.get(), strength, vary());
    }

    private static long oohAt;

    /** ゴング。 */
    static void gong() {
        if (!on()) {
            return;
        }
        // Even with no delay the sound waits for the next tick's queue check.
        later(0, ArenaSounds.GONG.get(), 0.85f, 1f);
    }

    /** 角笛。{@code far} なら遠くの音を少し遅れて鳴らす。 */
    static void horn(boolean far) {
        if (!on()) {
            return;
        }
        // The far horn comes 200 ms later and louder.
        later(far ? 200 : 0,
                far ? ArenaSounds.HORN_FAR.get() : ArenaSounds.HORN.get(),
                far ? 0.8f : 0.7f, 1f);
    }

    /** 観客の高まり。 */
    static void surge() {
        if (!on()) {
            return;
        }
        later(900, ArenaSounds.CROWD_SURGE.get(), 0.75f, 1f);
    }

    /** 選手紹介の歓声。 */
    static void lineups() {
        // The visual roar happens even when sound is off.
        ArenaCrowd.roar(0.50f);
        if (!on()) {
            return;
        }
        later(350, ArenaSounds.CROWD_CHEER.get(), 0.42f, vary());
    }

    /** 大歓声。 */
    static void roar(float strength) {
        // Visual strength is raised by 0.30 and capped at 1; the sound uses the unraised strength.
        ArenaCrowd.roar(Math.min(1f, strength + 0.30f));
        if (!on()) {
            return;
        }
        later(150, ArenaSounds.CROWD_ROAR.get(), strength, 1f);
    }

    /** 息をのむ声。 */
    static void gasp() {
        // The roar and ooh come before the on() check, and ooh applies its own cooldown; the gasp
        // itself has a 1.5 s cooldown shared with fall().
        ArenaCrowd.roar(0.60f);
        ooh(0.60f);
        if (!on()) {
            return;
        }
        long now = Util.m_137550_();
        if (now - gaspAt < 1500) {
            return;
        }
        gaspAt = now;
        later(0, ArenaSounds.CROWD_GASP.get(), 0.60f, 1.05f);
    }

}
