/*
 * Client-side effect for a king boss entering its lone-king transition. The client tick compares
 * each living king's phase with the one seen on the previous tick. On a change into
 * LONE_KING_TRANSITION outside the ember arena it records a beat 84 ticks ahead in BEATS, keyed by
 * entity id. The GUI overlay darkens the screen for the nearest king within RANGE with a beat, and
 * the level-stage renderer draws a burst of fading wedges for every beat. Both read ages from
 * LoneKingStingTimeline. Environment variables set to "0" turn off the whole effect or either
 * part; an unset variable leaves that part on.
 */
package com.example.mymod.kingarmor.boss.client;

import com.example.mymod.client.Bloom;
import com.example.mymod.client.LevelStageMatrix;
import com.example.mymod.client.ShaderCompat;
import com.example.mymod.kingarmor.boss.NewKingBossEntity;
import com.example.mymod.kingarmor.boss.NewKingEncounterPhase;
import com.example.mymod.kingarmor.boss.client.arena.EmberArenaClient;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterGuiOverlaysEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

/** Client-only lone-king transition effect: screen darkening plus a burst of glowing wedges. */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
public final class LoneKingSting {
    static {
        // Registers the level renderer for replay in a later pass as well as through the event
        // bus.
        ShaderCompat.replayInLatePass(LoneKingSting::render);
    }

    private static final boolean ON =
            !"0".equals(System.getenv("FW_KING_STING"));
    private static final boolean DARK =
            ON && !"0".equals(System.getenv("FW_KING_STING_DARK"));
    private static final boolean WEDGES =
            ON && !"0".equals(System.getenv("FW_KING_STING_WEDGES"));
    private static final int COUNT = 20;
    private static final double REACH = 11.5;
    private static final double RANGE = 96.0;

    /**
     * A QUADS render type with colour-only vertices whose output goes to the bloom target. The
     * builder's last argument is false.
     */
    private static final RenderType GLOW = Glow.create();
    /**
     * A private buffer source with its own builder for GLOW, so the burst can be flushed on its
     * own inside render().
     */
    private static final MultiBufferSource.BufferSource BUFFERS =
            MultiBufferSource.m_109900_(java.util.Map.of(GLOW, new BufferBuilder(16384)),
                    new BufferBuilder(256));
    /**
     * Built once from a fixed seed, so every burst has the same layout in every session.
     */
    private static final Wedge[] SHAPE = shape();
    /**
     * Phase from the previous tick, per entity id; used only to detect a change.
     */
    private static final Map<Integer, NewKingEncounterPhase> SEEN = new HashMap<>();
    /**
     * Tick at which each king's sting starts. A beat is stored 84 ticks ahead, so ages stay
     * negative until then.
     */
    private static final Map<Integer, Long> BEATS = new HashMap<>();

    private static final class Glow extends RenderType {
        private Glow(String name, VertexFormat format, VertexFormat.Mode mode, int buffer,
                     boolean crumbling, boolean sortOnUpload, Runnable setup, Runnable clear) {
            super(name, format, mode, buffer, crumbling, sortOnUpload, setup, clear);
        }

        static RenderType create() {
            return RenderType.m_173215_("lone_king_sting", DefaultVertexFormat.f_85815_,
                    VertexFormat.Mode.QUADS, 16384, false, true,
                    RenderType.CompositeState.m_110628_()
                            .m_173292_(RenderType.f_173104_)
                            .m_110685_(RenderType.f_110136_)
                            .m_110661_(RenderType.f_110110_)
                            .m_110675_(Bloom.output())
                            .m_110663_(RenderType.f_110113_)
                            .m_110687_(RenderType.f_110115_)
                            .m_110691_(false));
        }
    }

    private record Wedge(Vec3 dir, double length, double width) {}

    private LoneKingSting() {}

    // Seeded rays spread by the golden angle; every fourth ray is a longer, wider spear.
    private static Wedge[] shape() {
        RandomSource random = RandomSource.m_216335_(279_888_094L);
        Wedge[] result = new Wedge[COUNT];
        // The golden angle, about 137.5 degrees. Successive rays spread evenly around the vertical
        // axis, with a jitter of up to 0.125 rad either way.
        double golden = Math.PI * (3.0 - Math.sqrt(5.0));
        for (int index = 0; index < COUNT; index++) {
            double azimuth = index * golden + (random.m_188500_() - 0.5) * 0.25;
            // Elevation runs from -6 to 52 degrees. The exponent 1.4 skews rays toward the low
            // end.
            double elevation = Math.toRadians(-6.0 + 58.0 * Math.pow(random.m_188500_(), 1.4));
            Vec3 dir = new Vec3(Math.cos(elevation) * Math.cos(azimuth), Math.sin(elevation),
                    Math.cos(elevation) * Math.sin(azimuth));
            // Indices 0, 4, 8, 12 and 16 make 5 spears, with length 0.90 to 1.0 and width 0.42.
            // The other rays have length 0.45 to 0.80 and width 0.20 to 0.32.
            boolean spear = index % 4 == 0;
            double length = spear ? 0.90 + 0.10 * random.m_188500_() : 0.45 + 0.35 * random.m_188500_();
            double width = spear ? 0.42 : 0.20 + 0.12 * random.m_188500_();
            result[index] = new Wedge(dir, length, width);
        }
        return result;
    }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        Minecraft minecraft = Minecraft.m_91087_();
        // No world, or the effect switched off, drops all state, so a later world starts fresh.
        if (minecraft.f_91073_ == null || !ON) {
            SEEN.clear();
            BEATS.clear();
            return;
        }

        long time = minecraft.f_91073_.m_46467_();
        Map<Integer, NewKingEncounterPhase> next = new HashMap<>();
        for (Entity entity : minecraft.f_91073_.m_104735_()) {
            if (entity instanceof NewKingBossEntity king && king.m_6084_()) {
                NewKingEncounterPhase phase = king.getEncounterPhase();
                NewKingEncounterPhase old = SEEN.get(king.m_19879_());
                // old must be non-null, so a king first seen already in the transition triggers
                // nothing. Arena fights are left out.
                if (old != null && old != phase
                        && phase == NewKingEncounterPhase.LONE_KING_TRANSITION
                        && !EmberArenaClient.inArena()) {
                    // The sting starts 84 ticks after the transition begins.
                    BEATS.put(king.m_19879_(), time + 84L);
                }
                next.put(king.m_19879_(), phase);
            }
        }
        // SEEN is replaced with only the kings present this tick, so a king that leaves and comes
        // back has no old phase.
        SEEN.clear();
        SEEN.putAll(next);
        // A beat is dropped once its king is no longer tracked, or more than END+2 (18) ticks
        // after it starts.
        BEATS.entrySet().removeIf(entry -> !next.containsKey(entry.getKey())
                || time - entry.getValue() > LoneKingStingTimeline.END + 2.0);
    }

    /**
     * Returns {age, entityId} for the closest king with a beat within RANGE blocks of the camera,
     * or null. The strict comparison keeps the first one found when two are equally close. The age
     * is negative before the beat.
     */
    private static double[] nearest(Minecraft mc, float partialTick) {
        if (BEATS.isEmpty() || mc.f_91073_ == null) {
            return null;
        }
        Vec3 camera = mc.f_91063_.m_109153_().m_90583_();
        double now = mc.f_91073_.m_46467_() + partialTick;
        double bestDistance = Double.MAX_VALUE;
        double[] best = null;
        for (Map.Entry<Integer, Long> entry : BEATS.entrySet()) {
            Entity entity = mc.f_91073_.m_6815_(entry.getKey());
            if (entity == null) {
                continue;
            }
            double distanceSq = entity.m_20238_(camera);
            if (distanceSq > RANGE * RANGE || distanceSq >= bestDistance) {
                continue;
            }
            bestDistance = distanceSq;
            best = new double[]{now - entry.getValue(), entry.getKey()};
        }
        return best;
    }

    @Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT,
            bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class Veil {
        private Veil() {}

        @SubscribeEvent
        public static void register(RegisterGuiOverlaysEvent event) {
            event.registerBelowAll("lone_king_veil", (gui, graphics, partialTick, width, height) -> {
                if (!DARK) {
                    return;
                }
                double[] hit = nearest(Minecraft.m_91087_(), partialTick);
                if (hit == null) {
                    return;
                }
                float darkness = LoneKingStingTimeline.darkness(hit[0]);
                if (darkness <= 0.002f) {
                    return;
                }
                // At full darkness the alpha is round(255*0.17) = 43 and the center is
                // round(43*1.6) = 69. The two gradients add 69-43 = 26 alpha of black at the top
                // and bottom edges, fading to nothing a quarter of the screen height inward.
                int alpha = Math.round(255f * LoneKingStingTimeline.DARK_DEPTH * darkness);
                int center = Math.min(255, Math.round(alpha * 1.6f));
                graphics.m_280509_(0, 0, width, height, (alpha << 24) | 0x050302);
                int edge = height / 4;
                graphics.m_280024_(0, 0, width, edge, ((center - alpha) << 24), 0);
                graphics.m_280024_(0, height - edge, width, height, 0,
                        ((center - alpha) << 24));
            });
        }
    }

    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        // Draws only in the AFTER_WEATHER stage, and not when ShaderCompat asks to skip the stage.
        if (ShaderCompat.skipStage() || event.getStage() != RenderLevelStageEvent.Stage.AFTER_WEATHER
                || !WEDGES) {
            return;
        }
        Minecraft minecraft = Minecraft.m_91087_();
        float partialTick = event.getPartialTick();
        if (BEATS.isEmpty() || minecraft.f_91073_ == null) {
            return;
        }

        Vec3 camera = minecraft.f_91063_.m_109153_().m_90583_();
        PoseStack pose = event.getPoseStack();
        pose.m_85836_();
        // Offsets the pose by the camera position so vertices can be given in world coordinates.
        pose.m_85837_(-camera.f_82479_, -camera.f_82480_, -camera.f_82481_);
        boolean drew = false;
        try {
            Matrix4f matrix = LevelStageMatrix.forStage(pose);
            VertexConsumer sink = BUFFERS.m_6299_(GLOW);
            double now = minecraft.f_91073_.m_46467_() + partialTick;
            for (Map.Entry<Integer, Long> entry : BEATS.entrySet()) {
                Entity entity = minecraft.f_91073_.m_6815_(entry.getKey());
                if (entity == null) {
                    continue;
                }
                double age = now - entry.getValue();
                float[] state = LoneKingStingTimeline.wedges(age);
                if (state[1] <= 0.003f) {
                    continue;
                }
                // The burst starts at 0.64 of the entity's height, at its interpolated position.
                Vec3 torso = entity.m_20318_(partialTick).m_82520_(0.0, entity.m_20206_() * 0.64, 0.0);
                // The burst turns toward 7 degrees with a 6-tick time constant. At age 6 it has
                // turned 7*(1-e^-1), about 4.4 degrees.
                double turn = Math.toRadians(7.0)
                        * (1.0 - Math.exp(-Math.max(0.0, age) / 6.0));
                drew |= burst(sink, matrix, torso, camera, turn, state[0], state[1]);
            }
        } finally {
            // The pose is popped even if the loop throws.
            pose.m_85849_();
            // Flush the glow buffer only when at least one wedge was emitted.
            if (drew) {
                BUFFERS.m_109912_(GLOW);
            }
        }
    }

    /**
     * Turns every ray about the vertical axis by turn and draws two layers. The outer layer is
     * warm and wide. The core is brighter, 62% as long and 38% as wide, with alpha intensity
     * squared, so it fades first: at intensity 0.5 the core alpha is 0.25. Returns whether any
     * vertices were written.
     */
    private static boolean burst(VertexConsumer sink, Matrix4f matrix, Vec3 origin, Vec3 camera,
                                 double turn, float growth, float intensity) {
        double cos = Math.cos(turn);
        double sin = Math.sin(turn);
        float boosted = intensity * intensity;
        boolean drew = false;
        for (Wedge wedge : SHAPE) {
            Vec3 dir = new Vec3(wedge.dir.f_82479_ * cos - wedge.dir.f_82481_ * sin,
                    wedge.dir.f_82480_,
                    wedge.dir.f_82479_ * sin + wedge.dir.f_82481_ * cos);
            // Rays shorter than 0.05 blocks are skipped, which also covers growth zero.
            double length = REACH * wedge.length * growth;
            if (length < 0.05) {
                continue;
            }
            drew |= wedge(sink, matrix, origin, dir, camera, 0.55, length, wedge.width,
                    0.98f, 0.36f, 0.12f, 0.85f * intensity, 0.75f, 0.12f, 0.04f);
            drew |= wedge(sink, matrix, origin, dir, camera, 0.45, length * 0.62,
                    wedge.width * 0.38, 1.0f, 0.90f, 0.68f, boosted, 1.0f, 0.55f, 0.20f);
        }
        return drew;
    }

    /**
     * Emits a triangle as a quad by repeating the tip vertex. The base is near blocks out along
     * dir and width wide. Colour goes from (r1,g1,b1,a1) at the base to (r2,g2,b2) at the tip,
     * where alpha is 0.
     */
    private static boolean wedge(VertexConsumer sink, Matrix4f matrix, Vec3 origin, Vec3 dir,
                                 Vec3 camera, double near, double length, double width,
                                 float r1, float g1, float b1, float a1,
                                 float r2, float g2, float b2) {
        if (a1 <= 0.003f) {
            return false;
        }
        Vec3 start = origin.m_82549_(dir.m_82490_(near));
        Vec3 end = origin.m_82549_(dir.m_82490_(near + length));
        // Crossing the ray with the direction to the camera from the wedge midpoint gives a side
        // vector, so the flat wedge always faces the viewer.
        Vec3 side = dir.m_82537_(camera.m_82546_(start.m_82549_(end).m_82490_(0.5)));
        // When the camera looks straight along the ray the cross product vanishes, and the wedge
        // is skipped instead of normalising a zero vector.
        if (side.m_82556_() < 1.0e-8) {
            return false;
        }
        side = side.m_82541_().m_82490_(width * 0.5);
        Vec3 leftStart = start.m_82546_(side);
        Vec3 rightStart = start.m_82549_(side);
        put(sink, matrix, leftStart, r1, g1, b1, a1);
        put(sink, matrix, rightStart, r1, g1, b1, a1);
        put(sink, matrix, end, r2, g2, b2, 0.0f);
        put(sink, matrix, end, r2, g2, b2, 0.0f);
        return true;
    }

    private static void put(VertexConsumer sink, Matrix4f matrix, Vec3 point,
                            float r, float g, float b, float a) {
        sink.m_252986_(matrix, (float) point.f_82479_, (float) point.f_82480_,
                        (float) point.f_82481_)
                .m_85950_(r, g, b, Mth.m_14036_(a, 0f, 1f)).m_5752_();
    }
}
