/*
 * Plays the hammer's client-side sounds. At the end of each client tick it walks every performance
 * in the shared presentation. A raise plays a stepped heave sound on each new beat and keeps one
 * looping strain sound for that entity, and a slam plays one release sound. A low rumble that
 * follows the camera starts whenever the rumble level at the camera is above zero. The heaves and
 * released fields on each performance make every cue fire once. The two tickable sound classes
 * read tension or rumble level themselves each tick, and stop once the signal and their volume
 * have both died away.
 */
package com.example.mymod.siegebreaker.client;

import com.example.mymod.siegebreaker.SiegebreakerRules;
import com.example.mymod.siegebreaker.SiegebreakerSounds;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * 战锤的声响：蓄力的渐劲、挥出的风声，以及落锤附近镜头处的低鸣。
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
public final class SiegebreakerAudio {

    private SiegebreakerAudio() {
    }

    /** 在给定位置本地播放（位置取施放者）。 */
    static void play(ClientLevel level, Vec3 pos, SoundEvent sound, float volume, float pitch) {
        level.m_7785_(pos.f_82479_, pos.f_82480_, pos.f_82481_, sound, SoundSource.PLAYERS, volume, pitch, false);
    }

    // 冲击声的门：间隔内只放更响的那一声。
    private static final double SHOCK_GAP = 6.0;
    /**
     * Starts at negative infinity, so the first shock gives an infinite gap and always passes.
     */
    private static double lastShock = Double.NEGATIVE_INFINITY;
    private static float lastShockVolume;

    /**
     * 这道冲击声现在能不能放：距上一声不到 6 个 tick 且不比它响就挡下，否则放行并记下这一声。
     */
    static boolean shockHeard(double now, float volume) {
        double gap = now - lastShock;
        // Trace: a shock at tick 10 with volume 0.8, then one at tick 13 with volume 0.6, gives a
        // gap of 3, so the second is blocked. A volume of 0.9 at tick 13 would pass and replace
        // the first. A now earlier than the stored time gives a negative gap and is let through.
        if (gap >= 0.0 && gap < SHOCK_GAP && volume <= lastShockVolume) return false;
        // Only shocks that are heard update the record, so a blocked call does not push the window
        // further out.
        lastShock = now;
        lastShockVolume = volume;
        return true;
    }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        // Acting only in the END phase makes this run once per tick.
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        ClientLevel level = mc.f_91073_;
        if (level == null || mc.m_91104_()) return;
        // Partial tick 0 gives the same instant that Strain reads when it asks for tension.
        double now = SiegebreakerPresentation.now(0f);

        // 每个在演的招式都从共享动画读：谁在挥、挥了哪一步、蓄了多久。
        SiegebreakerPresentation.forEachPlaying((id, p) -> {
            Entity e = level.m_6815_(id);
            // An id with no entity on this client is skipped for this tick. Its performance stays
            // in the presentation.
            if (e == null) return;
            double age = p.age(now);
            switch (p.move) {
                case RAISE -> {
                    // 蓄力的渐劲：每过一拍音量和音高升一格，满四拍时放蓄满音与特效。
                    int h = SiegebreakerChoreo.heaves(age);
                    // p.heaves holds the highest beat already voiced, so each beat sounds once
                    // even though this runs every tick. At h=1 the volume is 0.70 and the pitch
                    // 0.93. At h=4 they are 1.15 and 1.32. If h jumps from 2 to 4 in one tick,
                    // only the beat-4 heave plays.
                    if (h > p.heaves) {
                        p.heaves = h;
                        play(level, e.m_20182_(), SiegebreakerSounds.HEAVE.get(),
                                0.55f + 0.15f * h, 0.80f + 0.13f * h);
                        if (h == 4) {
                            play(level, e.m_20182_(), SiegebreakerSounds.CHARGED.get(), 1.0f, 1.0f);
                            SiegebreakerFx.charged(level, e);
                        }
                    }
                    // 鸣动声跟着蓄力渐起——每个蓄力的实体一只。
                    Strain s = STRAINS.get(id);
                    // This case runs on every tick of the raise, so without this check a new loop
                    // would start every tick. A replacement is made only when no strain exists for
                    // this id or the old one has stopped.
                    if (s == null || s.m_7801_()) {
                        s = new Strain(id, e);
                        STRAINS.put(id, s);
                        mc.m_91106_().m_120367_(s);
                    }
                }
                case SLAM -> {
                    // 挥出去的那一声，蓄得越满越响越沉。
                    if (!p.released) {
                        // The flag is set before playing, so the release sound fires once per
                        // performance. With charge c=0 it plays at volume 0.45 and pitch 1.15.
                        // With c=1 it plays at 1.0 and 0.85.
                        p.released = true;
                        float c = (float) SiegebreakerRules.charge(p.held);
                        play(level, e.m_20182_(), SiegebreakerSounds.RELEASE.get(),
                                0.45f + 0.55f * c, 1.15f - 0.3f * c);
                    }
                }
                default -> { }
            }
        });

        // 清掉已停的鸣动声。
        STRAINS.values().removeIf(s -> s.m_7801_());

        // 镜头处有落锤低鸣时起一只 Rumble。
        float fr = SiegebreakerFx.fourRumble(mc.f_91063_.m_109153_().m_90583_());
        // Only one rumble exists at a time. A new one is queued only after the previous one has
        // stopped.
        if (fr > 0f && (rumble == null || rumble.m_7801_())) {
            rumble = new Rumble();
            mc.m_91106_().m_120367_(rumble);
        }
    }

    /**
     * Strain sounds keyed by entity id. The map is read and written only from the client tick.
     */
    private static final Map<Integer, Strain> STRAINS = new HashMap<>();
    private static Rumble rumble;

    /** 锤上的鸣动声——跟着蓄力者的位置走。 */
    private static final class Strain extends AbstractTickableSoundInstance {
        private final int id;
        private final Entity entity;

        Strain(int id, Entity entity) {
            super(SiegebreakerSounds.STRAIN.get(), SoundSource.PLAYERS, SoundInstance.m_235150_());
            this.id = id;
            this.entity = entity;
            this.f_119578_ = true;
            this.f_119579_ = 0;
            // Starts at 0.001 rather than silence, so the sound fades in through its per-tick
            // update instead of starting loud.
            this.f_119573_ = 0.001f;
            this.f_119574_ = 0.75f;
            this.f_119575_ = entity.m_20185_();
            this.f_119576_ = entity.m_20186_();
            this.f_119577_ = entity.m_20189_();
        }

        @Override
        public void m_7788_() {
            // 实体还活着才读蓄力张力；张力归零且音量降到底时停掉。
            float t = entity.m_6084_() ? SiegebreakerPresentation.tension(id, SiegebreakerPresentation.now(0f)) : 0f;
            if (t <= 0.0f && f_119573_ <= 0.02f) {
                m_119609_();
                return;
            }
            f_119575_ = entity.m_20185_();
            f_119576_ = entity.m_20186_();
            f_119577_ = entity.m_20189_();
            // 缓升急收：每 tick 最多升 0.07、降 0.25。
            float target = t <= 0.0f ? 0.0f : 0.18f + 0.72f * t;
            // The target is 0.18+0.72t, so t=1 gives 0.90. From 0.001 that takes about 13 ticks at
            // +0.07 per tick. The drop to 0 takes about 4 ticks at 0.25. The 0.001 floor keeps the
            // volume above zero, which is why the stop check uses 0.02.
            f_119573_ = Math.max(0.001f, f_119573_ + Mth.m_14036_(target - f_119573_, -0.25f, 0.07f));
            // Pitch rises with tension, from 0.75 at t=0 to 1.15 at t=1.
            f_119574_ = 0.75f + 0.4f * t;
        }
    }

    /** 落锤低鸣：跟着镜头位置，音量缓缓追着 fourRumble 走。 */
    private static final class Rumble extends AbstractTickableSoundInstance {
        Rumble() {
            super(SiegebreakerSounds.STRAIN.get(), SoundSource.PLAYERS, SoundInstance.m_235150_());
            this.f_119578_ = true;
            this.f_119579_ = 0;
            this.f_119573_ = 0.001f;
            this.f_119574_ = 0.7f;
            this.f_119582_ = false;
            Vec3 eye = Minecraft.m_91087_().f_91063_.m_109153_().m_90583_();
            // The position is reset to the camera here and again on every update, so the sound
            // stays centred on the listener.
            this.f_119575_ = eye.f_82479_;
            this.f_119576_ = eye.f_82480_;
            this.f_119577_ = eye.f_82481_;
        }

        @Override
        public void m_7788_() {
            Vec3 eye = Minecraft.m_91087_().f_91063_.m_109153_().m_90583_();
            this.f_119575_ = eye.f_82479_;
            this.f_119576_ = eye.f_82480_;
            this.f_119577_ = eye.f_82481_;
            float fr = SiegebreakerFx.fourRumble(eye);
            // The volume moves at most 0.05 per tick toward fr, so reaching 0.6 from 0.001 takes
            // 12 ticks. It stops only when fr has fallen to 0 and the volume has slid to 0.02 or
            // below.
            f_119573_ = Math.max(0.001f, f_119573_ + Mth.m_14036_(fr - f_119573_, -0.05f, 0.05f));
            if (fr <= 0.0f && f_119573_ <= 0.02f) {
                m_119609_();
            }
        }
    }
}
