/*
 * Keeps a list of active Haotian impacts, each with its own age counter, and draws them every
 * frame into the JudgmentSpear.GLOW buffer. start hands other look families to LandingFx and adds
 * Haotian ones here. The client tick ages each impact by one and drops it after LIFE ticks, and
 * logging out clears the list. Drawing runs either at the AFTER_WEATHER stage or from
 * ShaderCompat's late world pass, through one shared render routine.
 */
package com.example.mymod.trident;

import com.example.mymod.client.FxBuffers;
import com.example.mymod.client.LevelStageMatrix;
import com.example.mymod.client.ShaderCompat;
import com.example.mymod.trident.appearance.JudgmentLook;
import com.example.mymod.trident.client.look.LandingFx;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Camera;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import org.joml.Matrix4f;

/**
 * The landing of a Judgmentfall in the default (Haotian) look: a white-blue flash, a ring of
 * thunder running out over the ground, and bolts forking down onto the spot. The other look
 * families land through LandingFx, which holds their own detonations.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
public final class ThunderTridentImpactRenderer {
    private static final List<Impact> IMPACTS = new ArrayList<>();
    /** Ticks an impact is drawn. */
    private static final int LIFE = 40;
    private static final int BOLTS = 5;
    private static final int ICE = 0xDFFBFF;
    private static final int CYAN = 0x6FE8FF;
    private static final int BLUE = 0x2A7CFF;
    /**
     * World axes that lay the thunder ring flat on the ground.
     */
    private static final Vec3 X = new Vec3(1.0, 0.0, 0.0);
    private static final Vec3 Z = new Vec3(0.0, 0.0, 1.0);

    private ThunderTridentImpactRenderer() {
    }

    /** The age is an int[1] so the tick can advance it in place. */
    private record Impact(Vec3 at, Vec3 dir, long seed, int[] age) {
    }

    /** The default landing. */
    public static void start(Vec3 at, Vec3 dir) {
        start(at, dir, JudgmentLook.HAOTIAN);
    }

    /** The landing of a shot in the given look family (JudgmentLook.HAOTIAN .. FIRMAMENT). */
    public static void start(Vec3 at, Vec3 dir, int family) {
        // The family is clamped first. Any result other than HAOTIAN goes to LandingFx and is not
        // tracked here.
        int look = JudgmentLook.clamp(family);
        if (look != JudgmentLook.HAOTIAN) {
            LandingFx.start(at, dir, look);
            return;
        }
        // A direction with a squared length under 1e-8 is replaced by straight down.
        Vec3 d = dir.m_82556_() < 1.0e-8 ? new Vec3(0.0, -1.0, 0.0) : dir.m_82541_();
        // The seed is built from the impact position, so the same spot always gives the same bolt
        // pattern.
        IMPACTS.add(new Impact(at, d,
                Double.doubleToLongBits(at.f_82479_ * 31.0 + at.f_82481_ * 17.0 + at.f_82480_), new int[1]));
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        // age counts whole client ticks. It passes LIFE on the 41st tick, and the impact is
        // removed then.
        for (Impact impact : IMPACTS) {
            impact.age[0]++;
        }
        IMPACTS.removeIf(impact -> impact.age[0] > LIFE);
    }

    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        IMPACTS.clear();
    }

    @SubscribeEvent
    public static void onRender(RenderLevelStageEvent event) {
        // While ShaderCompat.deferWorldFx() is true, this stage pass stands down and drawing is
        // left to onLateWorld.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_WEATHER || ShaderCompat.deferWorldFx()) {
            return;
        }
        render(event.getPoseStack(), event.getCamera(), event.getPartialTick());
    }

    @SubscribeEvent
    public static void onLateWorld(ShaderCompat.LateWorld event) {
        render(event.levelPose(), event.camera(), event.partialTick());
    }

    private static void render(PoseStack pose, Camera camera, float partialTick) {
        if (IMPACTS.isEmpty()) {
            return;
        }
        Vec3 eye = camera.m_90583_();
        // toEye subtracts the eye position, so vertices can be given in world coordinates further
        // down.
        Matrix4f toEye = LevelStageMatrix.forStage(pose)
                .translate((float) -eye.f_82479_, (float) -eye.f_82480_, (float) -eye.f_82481_);
        Vec3 right = new Vec3(camera.m_252775_());
        Vec3 up = new Vec3(camera.m_253028_());
        VertexConsumer glow = FxBuffers.get().m_6299_(JudgmentSpear.GLOW);
        for (Impact impact : IMPACTS) {
            // The partial tick is added so motion is smooth between ticks: age 3 with a partial
            // tick of 0.5 draws at 3.5.
            draw(glow, toEye, eye, right, up, impact, impact.age[0] + partialTick);
        }
        FxBuffers.get().m_109912_(JudgmentSpear.GLOW);
    }

    private static void draw(VertexConsumer glow, Matrix4f toEye, Vec3 eye, Vec3 right, Vec3 up, Impact impact,
                             float age) {
        Vec3 at = impact.at.m_82520_(0.0, 0.3, 0.0);
        // flash falls by a factor of e every 2 ticks: it is 1 at age 0, about 0.37 at age 2 and
        // about 0.14 at age 4.
        float flash = (float) Math.exp(-age / 2.0);
        // fade falls linearly from 1 at age 0 to 0 at LIFE, so it is 0.5 at age 20.
        float fade = 1.0f - Math.min(1.0f, age / LIFE);
        JudgmentSpear.soft(glow, toEye, at, right, up, 22.0f, BLUE, 0.6f * flash);
        JudgmentSpear.soft(glow, toEye, at, right, up, 7.0f, ICE, 0.95f * flash);
        // The thunder ring runs out over the ground and thins as it goes.
        float reach = 3.0f + 17.0f * (float) (1.0 - Math.exp(-age / 6.0));
        JudgmentSpear.ring(glow, toEye, impact.at.m_82520_(0.0, 0.1, 0.0), X, Z, reach, 0.6f + 1.4f * fade,
                CYAN, 0.8f * fade);
        // Bolts fork down from the sky for the first ten ticks, each re-forking every two ticks.
        if (age < 10.0f) {
            float strike = 1.0f - age / 10.0f;
            for (int bolt = 0; bolt < BOLTS; bolt++) {
                // (long)(age / 2) changes every two ticks, so each bolt gets a new path at ages 2,
                // 4, 6 and 8, and bolt * 977 keeps the bolts apart.
                long seed = impact.seed + bolt * 977L + (long) (age / 2.0f) * 31L;
                // Each bolt starts 40 to 60 blocks above the spot and up to 4 blocks off in x and
                // z.
                Vec3 from = at.m_82520_((hash(seed) - 0.5) * 8.0, 40.0 + hash(seed + 1) * 20.0, (hash(seed + 2) - 0.5) * 8.0);
                Vec3 previous = from;
                for (int step = 1; step <= 6; step++) {
                    double t = step / 6.0;
                    // The jitter shrinks with (1 - t), so a bolt wanders most near the top and
                    // ends exactly on the spot at step 6.
                    Vec3 point = step == 6 ? at : from.m_165921_(at, t).m_82520_(
                            (hash(seed + step * 13L) - 0.5) * 3.0 * (1.0 - t), 0.0,
                            (hash(seed + step * 17L) - 0.5) * 3.0 * (1.0 - t));
                    JudgmentSpear.taper(glow, toEye, previous, point, 0.35f, 0.3f, ICE, strike, strike, eye);
                    previous = point;
                }
            }
        }
    }

    /**
     * Mixes the bits of x, keeps the top 53 and scales them by 2^-53, which gives a double in [0,
     * 1).
     */
    private static double hash(long x) {
        x ^= x >>> 33;
        x *= 0xff51afd7ed558ccdL;
        x ^= x >>> 33;
        x *= 0xc4ceb9fe1a85ec53L;
        x ^= x >>> 33;
        return (x >>> 11) * 0x1.0p-53;
    }
}
