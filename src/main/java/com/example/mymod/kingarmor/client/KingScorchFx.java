package com.example.mymod.kingarmor.client;

import com.example.mymod.MyMod;
import com.example.mymod.client.Bloom;
import com.example.mymod.client.LevelStageMatrix;
import com.example.mymod.client.ShaderCompat;
import com.example.mymod.playerdata.FirstEditionLook;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

/**
 * Players wearing the full King's set (without the first edition look) leave scorched footprints
 * where they walk. Walking is measured from the position delta between ticks; every mark is
 * (point, yaw, birth) in a bounded list and is drawn each frame as a pure function of its age.
 * A wearer standing still gathers a soot and ember ring around them; when they move off, the
 * gathered ring is left behind and fades.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
public final class KingScorchFx {
    private KingScorchFx() {
    }

    /** True when all four King's armor pieces are worn. */
    public static boolean fullSet(Player player) {
        var s = player.m_150109_().f_35975_;
        return s.get(3).m_41720_() == MyMod.KINGS_CROWN.get()
                && s.get(2).m_41720_() == MyMod.KINGS_CHESTPLATE.get()
                && s.get(1).m_41720_() == MyMod.KINGS_LEGGINGS.get()
                && s.get(0).m_41720_() == MyMod.KINGS_BOOTS.get();
    }

    /** Sideways offset of each footprint from the body centre, alternating feet. */
    private static final double HEEL_OFFSET = 0.16;
    private static final double STEP = 0.92;

    /** Footprint lifetime (ticks). */
    private static final float LIFE = 140f;

    /** Standing ticks before the ring starts gathering. */
    private static final float GATHER_AT = 16f;

    /** Standing ticks over which the gathered ring grows to full strength. */
    private static final float GATHER_TIME = 30f;
    /** Lifetime of a left-behind ring (ticks). */
    private static final float RING_LIFE = 120f;

    /** Upper bound on stored marks; the oldest is dropped first. */
    private static final int MAX_MARKS = 600;

    /** Soot is drawn translucent; cinders are additive and routed into the bloom target. */
    private static final RenderType CHAR = Types.charred();
    private static final RenderType EMBER = Types.ember();
    /**
     * This is a dedicated buffer source with its own builder per render type, so soot and cinders
     * can be filled together and flushed here.
     */
    private static final MultiBufferSource.BufferSource BUFFERS = MultiBufferSource.m_109900_(Map.of(
            CHAR, new BufferBuilder(65536),
            EMBER, new BufferBuilder(65536)),
            new BufferBuilder(256));

    private static final float[] SOOT = {0.060f, 0.040f, 0.030f};

    private record Mark(double x, double y, double z, float yaw, float bornAt, int seed,
            boolean ring, float strength) {
    }

    private static final class Walker {
        double lx, lz, walked;
        boolean right;
        /** Game time since which the wearer has stood still, or -1 while walking. */
        float stillSince = -1f;
        boolean seen;
    }

    private static final List<Mark> MARKS = new ArrayList<>();
    private static final Map<Integer, Walker> WALKERS = new HashMap<>();

    /** Game time plus partial tick. */
    private static float now(ClientLevel level, float partialTick) {
        return level.m_46467_() + partialTick;
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        ClientLevel level = mc.f_91073_;
        // With no level loaded, all marks and walkers are cleared so nothing carries into the next
        // world.
        if (level == null) {
            MARKS.clear();
            WALKERS.clear();
            return;
        }
        // While paused, nothing is stamped, gathered or expired.
        if (mc.m_91104_()) return;
        float now = now(level, 0f);
        Vec3 camPos = mc.f_91063_.m_109153_().m_90583_();

        Iterator<Walker> wit = WALKERS.values().iterator();
        while (wit.hasNext()) wit.next().seen = false;

        for (Player player : level.m_6907_()) {
            // Only players within 64 blocks of the camera are tracked; the distance is compared
            // squared against 4096.
            if (!player.m_6084_() || player.m_5833_() || player.m_20238_(camPos) > 64 * 64) continue;
            if (!fullSet(player)) continue;
            if (FirstEditionLook.KINGS.chosenBy(player)) continue;

            // A new walker starts at the current position, so its first delta is zero and no
            // footprint is planted on arrival.
            Walker walker = WALKERS.computeIfAbsent(player.m_19879_(), k -> {
                Walker w = new Walker();
                w.lx = player.m_20185_();
                w.lz = player.m_20189_();
                return w;
            });
            walker.seen = true;

            // Horizontal distance moved since the last tick; every STEP of it plants a footprint.
            double ddx = player.m_20185_() - walker.lx;
            double ddz = player.m_20189_() - walker.lz;
            double dd = Math.sqrt(ddx * ddx + ddz * ddz);
            // The last position is updated even in the air, so distance covered while airborne
            // never counts toward a footprint.
            walker.lx = player.m_20185_();
            walker.lz = player.m_20189_();

            // Only on solid ground: not in water or lava, and not while riding.
            boolean onGround = player.m_20096_() && !player.m_20069_() && !player.m_20077_()
                    && !player.m_20159_();
            // Jumps of a block or more per tick (teleports) are not counted as walking.
            if (onGround && dd < 1.0) {
                walker.walked += dd;
                if (walker.walked >= STEP) {
                    // Subtracting keeps the remainder, so spacing stays even across ticks. Since
                    // dd < 1.0, walked stays under 1.92 and at most one footprint is planted per
                    // tick. Any excess waits for the next tick.
                    walker.walked -= STEP;
                    step(player, walker, now);
                }
            }
            // Near stillness, not an exact zero, counts as standing.
            boolean still = onGround && dd < 0.02;
            if (still) {
                if (walker.stillSince < 0) walker.stillSince = now;
            } else {
                if (walker.stillSince >= 0) {
                    // Moving off leaves the gathered ring behind as a fading mark.
                    float settled = gathered(walker, now);
                    // Before GATHER_AT ticks of standing, gathered is 0, so short pauses leave
                    // nothing behind.
                    if (settled > 0.05f) {
                        add(new Mark(player.m_20185_(), player.m_20186_(), player.m_20189_(), 0f, now,
                                player.m_19879_() * 7919 + (int) now, true, settled));
                    }
                    walker.stillSince = -1f;
                }
            }
        }
        // Walkers not seen this tick are forgotten, for example after leaving range, taking off a
        // piece or choosing the first edition look. Any ring they were gathering is dropped rather
        // than left behind.
        Iterator<Walker> drop = WALKERS.values().iterator();
        while (drop.hasNext()) if (!drop.next().seen) drop.remove();

        Iterator<Mark> it = MARKS.iterator();
        while (it.hasNext()) {
            Mark mark = it.next();
            // Each fade curve reaches zero exactly at its lifetime: ring fade ends at 20 + 100 =
            // RING_LIFE, and footprint fadeOut ends at 50 + 90 = LIFE. Removal therefore never
            // cuts off a visible mark, so the pairs must be changed together.
            if (now - mark.bornAt > (mark.ring ? RING_LIFE : LIFE)) it.remove();
        }
    }

    /** Smoothstepped gather strength in [0,1] over standing time. */
    private static float gathered(Walker walker, float now) {
        if (walker.stillSince < 0) return 0f;
        // For example, after 31 standing ticks t = (31 - 16) / 30 = 0.5 and the smoothstep gives
        // 0.5. Full strength comes at 46 ticks.
        float t = Mth.m_14036_((now - walker.stillSince - GATHER_AT) / GATHER_TIME, 0f, 1f);
        return t * t * (3f - 2f * t);
    }

    private static void step(Player player, Walker walker, float now) {
        double yawRad = Math.toRadians(player.f_20883_);
        double side = walker.right ? -HEEL_OFFSET : HEEL_OFFSET;
        walker.right = !walker.right;
        // Offset sideways from the body, alternating feet.
        double x = player.m_20185_() - Math.cos(yawRad) * side;
        double z = player.m_20189_() - Math.sin(yawRad) * side;
        add(new Mark(x, player.m_20186_(), z, player.f_20883_, now,
                player.m_19879_() * 31 + (int) (now * 3f), false, 1f));
    }

    /** Stamps a fading scorch ring of the given strength at a point. */
    public static void ash(double x, double y, double z, float strength) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) return;
        float now = now(mc.f_91073_, 0f);
        // Ash rings take their seed from position and time, so stamps at different spots look
        // different.
        add(new Mark(x, y, z, 0f, now, (int) (x * 73856093) ^ (int) (z * 19349663) ^ (int) now, true,
                strength));
    }

    private static void add(Mark mark) {
        // Marks are appended in time order, so index 0 is always the oldest.
        if (MARKS.size() >= MAX_MARKS) MARKS.remove(0);
        MARKS.add(mark);
    }

    /** Drawn after weather, unless shader compatibility defers world effects to LateWorld. */
    @SubscribeEvent
    public static void onStage(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_WEATHER) return;
        // Drawing is skipped here when deferring; the marks are then drawn from onLateWorld
        // instead.
        if (ShaderCompat.deferWorldFx()) return;
        render(event.getPoseStack(), event.getCamera(), event.getPartialTick());
    }

    @SubscribeEvent
    public static void onLateWorld(ShaderCompat.LateWorld event) {
        render(event.levelPose(), event.camera(), event.partialTick());
    }

    private static void render(PoseStack stack, Camera camera, float partialTick) {
        if (MARKS.isEmpty() && WALKERS.isEmpty()) return;
        Minecraft mc = Minecraft.m_91087_();
        ClientLevel level = mc.f_91073_;
        if (level == null) return;
        Vec3 camPos = camera.m_90583_();
        float now = now(level, partialTick);

        stack.m_85836_();
        // Shifting by the camera lets marks be passed in world coordinates. The push is always
        // matched by the pop in finally.
        stack.m_85837_(-camPos.f_82479_, -camPos.f_82480_, -camPos.f_82481_);
        boolean drew = false;
        try {
            Matrix4f matrix = LevelStageMatrix.forStage(stack);
            VertexConsumer char_ = BUFFERS.m_6299_(CHAR);
            VertexConsumer ember = BUFFERS.m_6299_(EMBER);

            for (Mark mark : MARKS) {
                // Marks more than 48 blocks away horizontally are skipped for drawing but kept
                // until they expire.
                if ((mark.x - camPos.f_82479_) * (mark.x - camPos.f_82479_)
                        + (mark.z - camPos.f_82481_) * (mark.z - camPos.f_82481_) > 48 * 48) continue;
                float age = now - mark.bornAt;
                if (mark.ring) {
                    // The ring holds full strength for 20 ticks, then eases to zero over 100. The
                    // added 400 only shifts the cinder cycle phase.
                    float fade = mark.strength * (1f - ease((age - 20f) / 100f));
                    ring(matrix, char_, ember, mark.x, mark.y, mark.z, fade, age + 400f, mark.seed,
                            false, now);
                } else {
                    patch(matrix, char_, ember, mark, age);
                }
                drew = true;
            }
            for (var entry : WALKERS.entrySet()) {
                Walker walker = entry.getValue();
                float g = gathered(walker, now);
                if (g <= 0f) continue;
                // The entity may already be gone from the level this frame.
                if (!(level.m_6815_(entry.getKey()) instanceof Player player)) continue;
                // The rising flames are hidden for your own body in first person.
                boolean firstPerson = player == mc.m_91288_()
                        && mc.f_91066_.m_92176_().m_90612_();
                // The interpolated position keeps the live ring attached to the player between
                // ticks.
                Vec3 center = player.m_20318_(partialTick);
                ring(matrix, char_, ember, center.f_82479_, center.f_82480_, center.f_82481_, g,
                        now - walker.stillSince, player.m_19879_(), !firstPerson, now);
                drew = true;
            }
        } finally {
            stack.m_85849_();
            // The two buffers are flushed only when at least one mark or ring queued vertices.
            if (drew) {
                BUFFERS.m_109912_(CHAR);
                BUFFERS.m_109912_(EMBER);
            }
        }
    }

    private static float ease(float t) {
        t = Mth.m_14036_(t, 0f, 1f);
        return t * t * (3f - 2f * t);
    }

    /** Stable per-mark hash noise in [0,1] — a mark's shape never changes frame to frame. */
    private static float noise(int seed, int i) {
        // Integer overflow wraps in Java, which this hash relies on. The same seed and index
        // always give the same value.
        int h = seed * 374761393 + i * 668265263;
        h = (h ^ (h >>> 13)) * 1274126177;
        return ((h ^ (h >>> 16)) & 0xFFFF) / 65535f;
    }

    private static void vertex(VertexConsumer buf, Matrix4f matrix, double x, double y, double z,
            float r, float g, float b, float a) {
        // Channels are clamped because callers scale colours and alphas freely.
        buf.m_252986_(matrix, (float) x, (float) y, (float) z)
                .m_85950_(Mth.m_14036_(r, 0f, 1f), Mth.m_14036_(g, 0f, 1f), Mth.m_14036_(b, 0f, 1f),
                        Mth.m_14036_(a, 0f, 1f))
                .m_5752_();
    }

    // ---- walked marks ------------------------------------------------------------------------

    /** One footprint: a fan of soot triangles around the stamp point, fading out to a jittered
     *  rim, plus a few cinders that burn out over the mark's first seconds. */
    private static void patch(Matrix4f matrix, VertexConsumer char_, VertexConsumer ember, Mark mark,
            float age) {
        float fadeIn = Mth.m_14036_(age / 3f, 0f, 1f);
        float fadeOut = 1f - ease((age - 50f) / 90f);
        float alpha = 0.5f * fadeIn * fadeOut;
        double yaw = Math.toRadians(mark.yaw);
        double ax = -Math.sin(yaw), az = Math.cos(yaw); // mark-forward in world
        double px = -Math.cos(yaw), pz = -Math.sin(yaw); // mark's side
        // The mark is lifted just off the block top so it does not share depth with the ground.
        // Footprints sit at 0.012, above rings at 0.011.
        double y = mark.y + 0.012;
        int segs = 11;

        // The semi-axes are 0.26 to 0.32 along the facing and 0.15 to 0.19 sideways.
        double a = 0.26 + noise(mark.seed, 99) * 0.06;
        double b = 0.15 + noise(mark.seed, 98) * 0.04;
        for (int k = 0; k < segs; k++) {
            double t0 = Math.PI * 2 * k / segs;
            double t1 = Math.PI * 2 * (k + 1) / segs;
            // Rim jitter runs 0.75 to 1.15. The (k + 1) % segs wrap makes the last segment reuse
            // the first vertex's jitter, so the outline closes.
            double j0 = 0.75 + 0.4 * noise(mark.seed, k);
            double j1 = 0.75 + 0.4 * noise(mark.seed, (k + 1) % segs);
            double x0 = mark.x + (ax * Math.cos(t0) * a + px * Math.sin(t0) * b) * j0;
            double z0 = mark.z + (az * Math.cos(t0) * a + pz * Math.sin(t0) * b) * j0;
            double x1 = mark.x + (ax * Math.cos(t1) * a + px * Math.sin(t1) * b) * j1;
            double z1 = mark.z + (az * Math.cos(t1) * a + pz * Math.sin(t1) * b) * j1;
            // The render types use QUADS, so each fan triangle is sent as four vertices. The last
            // corner is repeated to make a degenerate quad.
            vertex(char_, matrix, mark.x, y, mark.z, SOOT[0], SOOT[1], SOOT[2], alpha);
            vertex(char_, matrix, x0, y, z0, SOOT[0], SOOT[1], SOOT[2], 0f);
            vertex(char_, matrix, x1, y, z1, SOOT[0], SOOT[1], SOOT[2], 0f);
            vertex(char_, matrix, x1, y, z1, SOOT[0], SOOT[1], SOOT[2], 0f); // degenerate pad
        }
        // smolder: glowing grains, as if the boot wasn't all the way out.
        for (int i = 0; i < 5; i++) {
            // Each grain burns for 26 to 76 ticks, then is skipped.
            float t = 26f + noise(mark.seed, 20 + i) * 50f;
            if (age > t)
                continue;
            double ang = noise(mark.seed, 40 + i) * Math.PI * 2;
            // The square root spreads grains evenly over the area instead of bunching them at the
            // centre.
            double r = Math.sqrt(noise(mark.seed, 60 + i)) * 0.7;
            emberAt(matrix, ember, mark.x + (ax * Math.cos(ang) * a + px * Math.sin(ang) * b) * r,
                    y + 0.004,
                    mark.z + (az * Math.cos(ang) * a + pz * Math.sin(ang) * b) * r,
                    age, t, mark.seed + i, 0.035 + noise(mark.seed, 80 + i) * 0.03);
        }
    }

    /** A cinder grain: an additive twinkling gem that opens bright, cools to a duller coal, and
     *  dies. */
    private static void emberAt(Matrix4f matrix, VertexConsumer consumer, double x, double y, double z,
            float age, float t, int seed, double size) {
        float life = Mth.m_14036_(age / t, 0f, 1f);
        float twinkle = 0.75f + 0.25f * Mth.m_14031_(age * (0.9f + noise(seed, 3) * 0.8f) + seed);
        // Alpha eases in over the first 2 ticks. Twinkle swings between 0.5 and 1.
        float a = (1f - life) * twinkle * Mth.m_14036_(age / 2f, 0f, 1f);
        if (a <= 0.01f) return;
        float r = 1f;
        float g = Mth.m_14179_(life, 0.58f, 0.12f);
        float b = Mth.m_14179_(life, 0.22f, 0.03f);
        double s = size * (0.7 + 0.3 * (1f - life)); // cools and shrinks
        double ring = noise(seed, 5) * Math.PI;
        double dx = Math.cos(ring) * s, dz = Math.sin(ring) * s; // gem edge direction
        // A gem, not a coin: a bright rotated diamond, with a faint wider glint just below it.
        vertex(consumer, matrix, x + dx, y, z + dz, r, g, b, a);
        vertex(consumer, matrix, x - dz * 0.6, y, z + dx * 0.6, r, g, b, a);
        vertex(consumer, matrix, x - dx, y, z - dz, r, g, b, a);
        vertex(consumer, matrix, x + dz * 0.6, y, z - dx * 0.6, r, g, b, a);
        double c = s * 2.6; // the glint streak UNDER the gem
        // The outer corners have zero alpha, so the glint fades out along each axis.
        vertex(consumer, matrix, x + c, y - 0.001, z, r, g * 0.7f, b, 0f);
        vertex(consumer, matrix, x, y - 0.001, z + c, r, g * 0.7f, b, a * 0.12f);
        vertex(consumer, matrix, x - c, y - 0.001, z, r, g * 0.7f, b, 0f);
        vertex(consumer, matrix, x, y - 0.001, z - c, r, g * 0.7f, b, a * 0.12f);
    }

    // ---- standing gather + ring edge ---------------------------------------------------------

    /** A soot ring with a crisp inner edge and a noisy fading outer edge, cinders cycling on its
     *  band, and, with halo set, small flames rising from it. */
    private static void ring(Matrix4f matrix, VertexConsumer char_, VertexConsumer ember,
            double cx, double cy, double cz, float size, float age, int seed, boolean halo, float now) {
        if (size <= 0.01f) return;
        double y = cy + 0.011;
        int segs = 40;
        // The inner edge is at 0.42, the solid band at 0.74 and the outer reach at 1.08. The band
        // and reach are scaled by per-segment jitter of 0.85 to 1.15.
        double r = 0.42;
        double band = 0.74;
        double reach = 1.08;
        float ringAlpha = 0.36f * size;
        for (int k = 0; k < segs; k++) {
            double t0 = Math.PI * 2 * k / segs;
            double t1 = Math.PI * 2 * (k + 1) / segs;
            double d0 = 0.85 + 0.3 * noise(seed, k);
            double d1 = 0.85 + 0.3 * noise(seed, (k + 1) % segs);
            double cos0 = Math.cos(t0), sin0 = Math.sin(t0);
            double cos1 = Math.cos(t1), sin1 = Math.sin(t1);
            // crisp inner edge -> solid band -> dragged-out reach that fades to dust
            vertex(char_, matrix, cx + cos0 * r, y, cz + sin0 * r, SOOT[0], SOOT[1], SOOT[2], 0f);
            vertex(char_, matrix, cx + cos0 * band * d0, y, cz + sin0 * band * d0,
                    SOOT[0], SOOT[1], SOOT[2], ringAlpha);
            vertex(char_, matrix, cx + cos1 * band * d1, y, cz + sin1 * band * d1,
                    SOOT[0], SOOT[1], SOOT[2], ringAlpha);
            vertex(char_, matrix, cx + cos1 * r, y, cz + sin1 * r, SOOT[0], SOOT[1], SOOT[2], 0f);
            vertex(char_, matrix, cx + cos0 * band * d0, y, cz + sin0 * band * d0,
                    SOOT[0], SOOT[1], SOOT[2], ringAlpha);
            vertex(char_, matrix, cx + cos0 * reach * d0, y, cz + sin0 * reach * d0,
                    SOOT[0], SOOT[1], SOOT[2], 0f);
            vertex(char_, matrix, cx + cos1 * reach * d1, y, cz + sin1 * reach * d1,
                    SOOT[0], SOOT[1], SOOT[2], 0f);
            vertex(char_, matrix, cx + cos1 * band * d1, y, cz + sin1 * band * d1,
                    SOOT[0], SOOT[1], SOOT[2], ringAlpha);
        }
        // Cinders on the band, each cycling on its own period: opening bright and cooling to dark.
        for (int i = 0; i < 14; i++) {
            float period = 40f + noise(seed, 200 + i) * 50f;
            // A per-cinder phase offset keeps the 14 cinders from flaring in step.
            float age2 = (age + noise(seed, 220 + i) * period) % period;
            double ang = Math.PI * 2 * (i + noise(seed, 240 + i) * 0.6) / 14;
            double r2 = band * (0.82 + 0.36 * noise(seed, 260 + i));
            float life = age2 / period;
            // Passing period * 0.8 as the lifetime makes emberAt's life reach 1, fully dark, at
            // the same point this check stops drawing the cinder. The rest of the cycle stays
            // blank.
            if (life < 0.8f) { // cools and fades to dark
                double s = 0.03 + noise(seed, 280 + i) * 0.03;
                emberAtStrength(matrix, ember, cx + Math.cos(ang) * r2, y + 0.003,
                        cz + Math.sin(ang) * r2, age2, period * 0.8f, seed + i, s, size);
            }
        }
        if (!halo) return;
        // A few small flames rising from the band, so the buildup is visible on the wearer.
        for (int i = 0; i < 4; i++) {
            float period = 34f + noise(seed, 300 + i) * 30f;
            // A flame shows only during the first 55% of its period. Its life is then rescaled to
            // run 0 to 1.
            float life = (now + noise(seed, 320 + i) * period) % period / period;
            if (life > 0.55f) continue;
            life /= 0.55f;
            double ang = Math.PI * 2 * noise(seed, 340 + i
                    + (int) ((now + noise(seed, 320 + i) * period) / period) * 7);
            double r2 = band * (0.9 + 0.2 * noise(seed, 360 + i));
            double fx = cx + Math.cos(ang) * r2 + Math.sin(life * 5f + i) * 0.04;
            double fz = cz + Math.sin(ang) * r2;
            double fy = y + life * 0.85;
            // Flame alpha rises and falls back to zero at both ends of its life.
            float a = Mth.m_14031_(life * (float) Math.PI) * size * 0.9f;
            // a tiny bright diamond gem rising and cooling out
            double s2 = 0.018 * (1 - life * 0.5);
            float g = Mth.m_14179_(life, 0.62f, 0.25f);
            // Two crossed upright quads keep each flame visible from any side.
            vertex(ember, matrix, fx - s2, fy, fz, 1f, g, 0.2f, a);
            vertex(ember, matrix, fx, fy + s2 * 2.2, fz, 1f, g, 0.2f, a);
            vertex(ember, matrix, fx + s2, fy, fz, 1f, g, 0.2f, a);
            vertex(ember, matrix, fx, fy - s2 * 1.2, fz, 1f, g, 0.2f, a);
            vertex(ember, matrix, fx, fy, fz - s2, 1f, g, 0.2f, a);
            vertex(ember, matrix, fx, fy + s2 * 2.2, fz, 1f, g, 0.2f, a);
            vertex(ember, matrix, fx, fy, fz + s2, 1f, g, 0.2f, a);
            vertex(ember, matrix, fx, fy - s2 * 1.2, fz, 1f, g, 0.2f, a);
        }
    }

    /** Same ember, scaled by the overall ring strength (a faded ring glows weaker). */
    private static void emberAtStrength(Matrix4f matrix, VertexConsumer consumer, double x, double y,
            double z, float age, float t, int seed, double size, float strength) {
        if (strength >= 0.99f) {
            emberAt(matrix, consumer, x, y, z, age, t, seed, size);
            return;
        }
        // Fold strength into age so dimmer rings cool sooner — reuses the gem math.
        emberAt(matrix, consumer, x, y, z, age + (1f - strength) * t, t, seed, size * (0.5 + 0.5 * strength));
    }

    /** Render types for the soot and cinder layers. */
    private static final class Types extends RenderType {
        /**
         * RenderType is subclassed so its protected render state shards can be referenced below.
         */
        private Types(String name, VertexFormat format, VertexFormat.Mode mode, int buf,
                boolean affectsCrumbling, boolean sortOnUpload, Runnable setup, Runnable clear) {
            super(name, format, mode, buf, affectsCrumbling, sortOnUpload, setup, clear);
        }

        static RenderType charred() {
            return RenderType.m_173215_("kings_scorch_char",
                    DefaultVertexFormat.f_85815_, VertexFormat.Mode.QUADS, 65536, false, true,
                    CompositeState.m_110628_()
                            .m_173292_(f_173104_)
                            .m_110685_(f_110139_)
                            .m_110661_(f_110110_)
                            .m_110663_(f_110113_)
                            .m_110687_(f_110115_)
                            .m_110691_(false));
        }

        static RenderType ember() {
            return RenderType.m_173215_("kings_scorch_ember",
                    DefaultVertexFormat.f_85815_, VertexFormat.Mode.QUADS, 65536, false, true,
                    CompositeState.m_110628_()
                            .m_173292_(f_173104_)
                            .m_110685_(f_110136_) // additive
                            .m_110661_(f_110110_)
                            // Cinders are drawn into the bloom target.
                            .m_110675_(Bloom.output())
                            .m_110663_(f_110113_)
                            .m_110687_(f_110115_)
                            .m_110691_(false));
        }
    }
}
