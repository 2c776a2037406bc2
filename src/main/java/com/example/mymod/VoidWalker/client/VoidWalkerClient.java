/*
 * Tracks the void-walk state on the client, draws the vision post pass over the rendered level,
 * and plays a looping hum. The end-phase tick reads the player's state from VoidWalkerStateHandler
 * and ramps the shared statics. Each of those statics keeps a previous-tick copy, so the getters
 * can blend by partial tick for the HUD and the pass. The render-stage handler then feeds these
 * values to a post pass that ensure builds lazily. Any failure while loading or running the pass
 * sets failed and frees the pass and target, leaving the vision off.
 */
package com.example.mymod.VoidWalker.client;

import com.example.mymod.VoidWalker.VoidWalkerStateHandler;
import com.example.mymod.client.ClientPrefs;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.logging.LogUtils;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.EffectInstance;
import net.minecraft.client.renderer.PostPass;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;
import org.slf4j.Logger;

/**
 * Client-side state for 空元行者: the post-process vision drawn while the
 * void walk is active, the values the HUD reads, and a hum that quiets
 * while pulled home.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
public final class VoidWalkerClient {

    private static final Logger LOGGER = LogUtils.getLogger();
    private VoidWalkerClient() {}

    /**
     * Level seen on the last tick; a change of world resets the state and stops the hum.
     */
    private static ClientLevel level;
    private static boolean active;
    private static float amount;
    /**
     * Value of amount at the start of the current tick, used with amount to blend by partial tick.
     */
    private static float amountO;
    /** Ticks since entering void — drives the reveal sweep. */
    private static float since = 999.0F;
    /**
     * Whole ticks left, clamped to at least 0; an unbounded walk is flagged in unbounded instead.
     */
    private static int remaining;
    private static int remainingAtTick;
    private static boolean unbounded;
    /** 0 = open air, 1 = buried in geometry. */
    private static float buried;
    private static float buriedO;
    /**
     * Last free-air position while active, and null once the vision has fully faded out.
     */
    private static Vec3 home;
    /**
     * Counts every end-phase tick and feeds the shader's Clock uniform.
     */
    private static float clock;
    private static Hum hum;

    private static PostPass pass;
    private static TextureTarget out;
    /**
     * Once set, this stays set, so the pass is never rebuilt after a failure.
     */
    private static boolean failed;

    /**
     * pull ramps from 0 to 1 over this many final ticks.
     */
    static final int PULL_TICKS = 30;

    public static float amount(float pt) {
        return Mth.m_14179_(pt, amountO, amount);
    }

    public static boolean active() {
        return active;
    }

    /** Ticks until the thread runs out; negative when unbounded. */
    public static float remaining(float pt) {
        // Subtracts the partial tick so the count runs down smoothly; remaining 25 at pt 0.5 gives
        // 24.5.
        return unbounded ? -1F : Math.max(0, remaining - pt);
    }

    /** 0 when the thread is long, 1 at the moment of the pull home. */
    public static float pull(float pt) {
        if (!active || unbounded) return 0F;
        // With 15 ticks left, 1 - 15/30 = 0.5; with 30 or more left it clamps to 0.
        return Mth.m_14036_(1F - remaining(pt) / PULL_TICKS, 0F, 1F);
    }

    /** 0 = open air, 1 = buried in solid. */
    public static float buried(float pt) {
        return Mth.m_14179_(pt, buriedO, buried);
    }

    public static Vec3 home() {
        return home;
    }

    public static float sinceEntry(float pt) {
        return since + pt;
    }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        // Handling only the END phase makes the state advance once per tick.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ != level) {
            level = mc.f_91073_;
            active = false;
            amountO = amount = 0F;
            home = null;
            stopHum();
        }
        LocalPlayer player = mc.f_91074_;
        // Copy the values before changing them, so the getters blend from the old value to the new
        // one.
        amountO = amount;
        buriedO = buried;
        clock++;
        boolean nowActive = player != null && VoidWalkerStateHandler.isActive(player);
        // On entry, the sweep restarts and home is seeded from the position the walk started at.
        if (nowActive && !active) {
            since = 0F;
            home = player.m_20182_();
        }
        active = nowActive;
        if (active) {
            since++;
            int r = VoidWalkerStateHandler.remainingActiveTicks(player);
            unbounded = r < 0;
            remaining = Math.max(0, r);
            // buried moves 0.2 per tick, so it goes from open air to fully buried in five ticks.
            if (VoidWalkerStateHandler.free(player, player.m_20182_())) {
                home = player.m_20182_(); // home follows the last free air
                buried = Math.max(0F, buried - 0.2F);
            } else {
                buried = Math.min(1F, buried + 0.2F);
            }
            // The vision fades in over ten ticks (0.1 per tick) and fades out in six (0.17 per
            // tick).
            amount = Math.min(1F, amount + 0.1F);
            // Chimes at 30, 20 and 10 ticks left, with pitch 0.5, 0.6 and 0.7, rising as the pull
            // nears.
            if (!unbounded && (remaining == 30 || remaining == 20 || remaining == 10)) {
                player.m_5496_(SoundEvents.f_144243_,
                        0.45F, 0.5F + (30 - remaining) * 0.01F);
            }
            // Starts a new hum when there is none, or when the last one has finished fading out.
            if (hum == null || hum.m_7801_()) {
                hum = new Hum(player);
                mc.m_91106_().m_120367_(hum);
            }
        } else {
            amount = Math.max(0F, amount - 0.17F);
            buried = Math.max(0F, buried - 0.25F);
            // home is kept until the fade-out ends, so the HUD pointer fades along with the
            // vision.
            if (amount <= 0F) {
                home = null;
            }
        }
    }

    /** Runs the vision pass once the level has been drawn. */
    @SubscribeEvent
    public static void stage(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL) {
            return;
        }
        float pt = event.getPartialTick();
        float amt = amount(pt);
        if (amt <= 0.001F) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        // The vision is skipped when the camera is on another entity rather than the local player.
        if (mc.m_91288_() != mc.f_91074_) {
            return;
        }
        if (!ClientPrefs.voidSight()) {
            return;
        }
        RenderTarget main = mc.m_91385_();
        if (!ensure(mc, main)) {
            return;
        }
        try {
            EffectInstance fx = pass.m_110074_();
            float since = sinceEntry(pt);
            // Math.max keeps a zero-height target from dividing by zero.
            float aspect = (float) main.f_83915_ / Math.max(1, main.f_83916_);
            // The reveal front eases out over 12 ticks to aspect*0.8. At since 6 that is (1 -
            // 0.5^3) = 0.875 of the way. After that, or while inactive, it sits at 9.
            float front = active
                    ? since < 12F ? (1F - (float) Math.pow(1F - since / 12F, 3)) * aspect * 0.8F : 9F
                    : 9F;
            // Smoothstep of amt: 0.5 stays 0.5, while 0.25 becomes 0.156, so both ends of the fade
            // are softened.
            fx.m_108960_("Amount").m_5985_(amt * amt * (3F - 2F * amt));
            fx.m_108960_("Clock").m_5985_(clock + pt);
            // Near plane 0.05 and far plane at least 64, taken from the renderer's far distance.
            fx.m_108960_("Planes").m_7971_(0.05F, Math.max(64F, mc.f_91063_.m_172790_()));
            fx.m_108960_("Front").m_7971_(front, active ? Math.max(0F, 1F - since / 14F) : 0F);
            fx.m_108960_("Horizon").m_5985_(horizon(mc, event.getCamera().m_90589_()));
            fx.m_108960_("Pull").m_5985_(pull(pt));
            fx.m_108960_("Buried").m_5985_(buried(pt));
            // The pass renders from main into out, which is then drawn back over main.
            pass.m_110065_(pt);
            main.m_83947_(true);
            out.m_83957_(main.f_83915_, main.f_83916_, true);
        } catch (RuntimeException e) {
            LOGGER.error("空元行者's vision failed; turning it off", e);
            failed = true;
            close();
        } finally {
            // Restore the GL state the rest of the frame expects.
            main.m_83947_(true);
            RenderSystem.enableDepthTest();
            RenderSystem.depthMask(true);
            RenderSystem.enableBlend();
            RenderSystem.defaultBlendFunc();
        }
    }

    /** Screen-y fraction of the level horizon at the given camera pitch. */
    private static float horizon(Minecraft mc, float camPitch) {
        // Maps pitch to a screen-height fraction through the tangent of half the field of view.
        // Pitch 0 gives 0.5, and a pitch equal to half the FOV gives 1.0. The clamp to ±89 degrees
        // keeps the tangent finite.
        double fov = Math.toRadians(mc.f_91066_.m_231837_().m_231551_());
        return (float) (0.5 + 0.5 * Math.tan(Math.toRadians(Mth.m_14036_(camPitch, -89F, 89F)))
                / Math.tan(fov / 2));
    }

    private static boolean ensure(Minecraft mc, RenderTarget main) {
        if (failed) {
            return false;
        }
        try {
            // A resize replaces out, and the pass is dropped with it because it was built against
            // the old out.
            if (out == null || out.f_83915_ != main.f_83915_ || out.f_83916_ != main.f_83916_) {
                if (out != null) {
                    out.m_83930_();
                }
                out = new TextureTarget(main.f_83915_, main.f_83916_, false, Minecraft.f_91002_);
                out.m_83931_(0F, 0F, 0F, 0F);
                if (pass != null) {
                    pass.close();
                }
                pass = null;
            }
            if (pass == null) {
                // Projects an orthographic view over the full target size, with main's depth
                // buffer bound as DepthSampler.
                pass = new PostPass(mc.m_91098_(),
                        "fantasyweapons:void_walk", main, out);
                pass.m_253214_(new Matrix4f().setOrtho(
                        0F, main.f_83915_, 0F, main.f_83916_, 0.1F, 1000F));
                pass.m_110069_("DepthSampler", main::m_83980_,
                        main.f_83915_, main.f_83916_);
            }
            return true;
        } catch (Exception e) {
            LOGGER.error("空元行者's vision could not load", e);
            failed = true;
            close();
            return false;
        }
    }

    /**
     * Frees both the pass and out; it is safe to call when either is already null.
     */
    private static void close() {
        if (pass != null) {
            pass.close();
        }
        pass = null;
        if (out != null) {
            out.m_83930_();
        }
        out = null;
    }

    private static void stopHum() {
        if (hum != null) {
            Minecraft.m_91087_().m_91106_().m_120399_(hum);
        }
        hum = null;
    }

    /** The thread's hum: a looping bed that quiets and rises in pitch as the
     * pull nears, and fades out once the walk ends. */
    private static final class Hum extends AbstractTickableSoundInstance {
        private final LocalPlayer player;
        private float fade;

        /**
         * The hum loops with no delay, plays relative to the listener with no attenuation, and
         * starts near silent at pitch 0.5.
         */
        Hum(LocalPlayer player) {
            super(SoundEvents.f_11737_, SoundSource.PLAYERS, SoundInstance.m_235150_());
            this.player = player;
            this.f_119578_ = true;
            this.f_119579_ = 0;
            this.f_119573_ = 0.01F;
            this.f_119574_ = 0.5F;
            this.f_119582_ = true;
            this.f_119580_ = Attenuation.NONE;
        }

        @Override
        public void m_7788_() {
            boolean keep = player.m_6084_() && VoidWalkerClient.active;
            // Fades in over about nine ticks (0.12 per tick) and out over five (0.2 per tick). At
            // full fade and pull 1, the volume is 0.30 and the pitch 0.62. The 0.001 floor keeps
            // the volume from reaching zero.
            fade = keep ? Math.min(1F, fade + 0.12F) : Math.max(0F, fade - 0.2F);
            float pull = VoidWalkerClient.pull(0F);
            f_119573_ = Math.max(0.001F, fade * (0.55F - 0.25F * pull));
            f_119574_ = 0.5F + 0.12F * pull;
            // Stops itself only once the walk has ended and the fade has reached 0; tick then
            // starts a fresh hum on the next entry.
            if (!keep && fade <= 0F) {
                m_119609_();
            }
        }
    }
}
