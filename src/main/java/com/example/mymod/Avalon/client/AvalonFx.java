/*
 * Turns network events into short-lived visual effects that follow entities on the client.
 * receive() stamps each AvalonPacket with the current time and stores it as an Unfold, Drop, Guard
 * or Paradise record in static collections. onClientTick prunes expired records and updates each
 * lake's tracked ground height, and clears everything when there is no level. render() runs from
 * either the AFTER_WEATHER stage or the deferred ShaderCompat.LateWorld event. It draws every
 * record from its age, its entity's position and seeded noise(), first into the translucent SOFT
 * batch and then into the GLOW batch.
 */
package com.example.mymod.Avalon.client;

import com.example.mymod.client.Bloom;
import com.example.mymod.client.LevelStageMatrix;
import com.example.mymod.client.ShaderCompat;
import com.example.mymod.networking.AvalonPacket;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Client-side Avalon effects: procedural world-space sprites and rings (depth test off),
 * driven by the {@code AvalonPacket} stream.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
public final class AvalonFx {
    /**
     * RGB triples in 0..1; v() passes each channel through m_14036_(x, 0, 1) before writing it.
     */
    private static final float[] PALE = {0.890f, 0.970f, 0.960f};
    private static final float[] AQUA = {0.560f, 0.890f, 0.880f};
    private static final float[] DEEP = {0.240f, 0.470f, 0.520f};
    private static final float[] WARM = {0.950f, 0.850f, 0.710f};
    private static final float[] BLOSSOM = {1.000f, 0.880f, 0.910f};

    private AvalonFx() {}

    private static final float UNFOLD_STEP = 1.4f; // ticks between consecutive rings
    private static final float DROP_LIFE = 28f;
    private static final float GUARD_LIFE = 14f;
    private static final float SETTLE_LIFE = 40f;
    private static final float LAKE = 2.3f;        // the lake's horizontal radius

    /**
     * One ring climb (settle false) or settle, timed from born. For a climb of 10 rings, life() is
     * 10 * 1.4 + 26 = 40 ticks; a settle always lives SETTLE_LIFE, also 40. rings comes from
     * m_14045_(count, 1, 24) for a climb or m_14045_(count, 1, 6) for a settle.
     */
    private record Unfold(int entity, float born, int rings, boolean settle) {
        float life() {
            // A settle lasts a fixed time; a climb grows with its ring count.
            return settle ? SETTLE_LIFE : rings * UNFOLD_STEP + 26f;
        }
    }
    /**
     * One relic bloom: r, g and b are unpacked from the packet colour into 0..1, seed feeds every
     * noise() call for it, and last widens its ground rings.
     */
    private record Drop(int entity, float born, float r, float g, float b, int seed, boolean last) {}
    /**
     * yaw is in radians, already converted from the packet's 256-step direction.
     */
    private record Guard(int entity, float born, float yaw) {}

    /** One lake, one carrier, for the whole ward window. */
    private static final class Paradise {
        final int entity;
        final float born;
        final float until;   // intended end
        /**
         * Any non-negative value means ended early; lakeEnvelope and pruning both test endAt >= 0.
         */
        float endAt = -1f;   // set on early wear-off: dissolve from here instead
        /**
         * NaN until the first tick that finds the carrier; lakeSoft and lakeGlow draw nothing
         * while it is NaN.
         */
        double groundY = Double.NaN; // tracked from the carrier each tick; the water rides it

        Paradise(int entity, float born, float until) {
            this.entity = entity;
            this.born = born;
            this.until = until;
        }
    }

    /**
     * Shared by receive(), onClientTick and render(); the lists allow many records per entity at
     * once.
     */
    private static final List<Unfold> UNFOLDS = new ArrayList<>();
    private static final List<Drop> DROPS = new ArrayList<>();
    private static final List<Guard> GUARDS = new ArrayList<>();
    /**
     * Keyed by entity id, so a new lake on the same carrier replaces the old record outright.
     */
    private static final Map<Integer, Paradise> PARADISE = new HashMap<>();
    /**
     * Bumped once per drop so two drops on the same entity still get different seeds.
     */
    private static int seeds;

    /**
     * Camera position and axes copied once per render; sprites use left and up as their disc plane
     * so they always face the camera.
     */
    private record View(Vec3 pos, Vec3 left, Vec3 up, Vec3 look) {}

    /**
     * Ticks plus the fractional partialTick. Records store now(level, 0) on arrival, and render
     * passes the frame's partialTick, so ages advance smoothly between ticks.
     */
    private static float now(ClientLevel level, float partialTick) {
        return level.m_46467_() + partialTick;
    }

    /**
     * Converts one packet into a timed record. Events other than 1 to 5 are ignored, and nothing
     * is stored without a client level.
     */
    public static void receive(AvalonPacket packet) {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (level == null) return;
        float now = now(level, 0f);
        switch (packet.event()) {
            case 1 -> {
                // A repeat climb on the same entity restarts it instead of stacking a second one.
                UNFOLDS.removeIf(u -> u.entity == packet.entity());
                UNFOLDS.add(new Unfold(packet.entity(), now, Mth.m_14045_(packet.count(), 1, 24), false));
            }
            case 2 -> {
                int colour = packet.colour();
                // Colour is unpacked as 0xRRGGBB: 0xFF8000 gives r 1.0, g 128/255 ≈ 0.502 and b 0.
                // A count of 0 marks the drop as last.
                DROPS.add(new Drop(packet.entity(), now,
                        ((colour >> 16) & 0xFF) / 255f, ((colour >> 8) & 0xFF) / 255f, (colour & 0xFF) / 255f,
                        seeds++ * 7919 + packet.entity(), packet.count() == 0));
            }
            // dir counts 256ths of a full turn: dir 64 gives 64 / 256 * 6.2831855 ≈ 1.571 rad.
            case 5 -> GUARDS.add(
                    new Guard(packet.entity(), now, packet.dir() / 256f * 6.2831855f));
            // until is count ticks after arrival, so a count of 200 lets the lake run 200 ticks
            // before its natural fade.
            case 3 ->
                    PARADISE.put(packet.entity(), new Paradise(packet.entity(), now, now + packet.count()));
            case 4 -> {
                Paradise p = PARADISE.get(packet.entity());
                // Only the first early end counts, so a repeated event cannot restart the
                // dissolve. The settle is added alongside any running climb without removing it.
                if (p != null && p.endAt < 0f) p.endAt = now;
                UNFOLDS.add(new Unfold(packet.entity(), now, Mth.m_14045_(packet.count(), 1, 6), true));
            }
            default -> {}
        }
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Runs once per tick, in the END phase only.
        if (event.phase != TickEvent.Phase.END) return;
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        // With no level all effect state is dropped, so nothing carries over to the next level
        // that loads.
        if (level == null) {
            UNFOLDS.clear();
            DROPS.clear();
            GUARDS.clear();
            PARADISE.clear();
            return;
        }
        float now = now(level, 0f);
        // Pruning uses whole-tick time, so render, which adds partialTick, can still draw a record
        // up to one tick past its life.
        UNFOLDS.removeIf(u -> now - u.born > u.life());
        DROPS.removeIf(d -> now - d.born > DROP_LIFE);
        GUARDS.removeIf(g -> now - g.born > GUARD_LIFE);
        // && binds tighter than ||. A lake goes 18 ticks after an early end (its dissolve takes
        // 16), or 60 ticks after until in any case (the normal fade is over by until + 36).
        PARADISE.values().removeIf(p -> p.endAt >= 0f && now - p.endAt > 18f || now > p.until + 60f);
        // The lake rides the ground: re-fixed while the carrier is grounded, or whenever it
        // drops below the stored height; held while airborne above it.
        for (Paradise p : PARADISE.values()) {
            Entity carrier = level.m_6815_(p.entity);
            // A carrier missing from the level leaves groundY unchanged. Falling below the stored
            // height pulls it down on every tick the carrier is lower, e.g. from 70 to 66.
            if (carrier != null && (carrier.m_20096_() || Double.isNaN(p.groundY) || carrier.m_20186_() < p.groundY)) {
                p.groundY = carrier.m_20186_();
            }
        }
    }

    @SubscribeEvent
    public static void onStage(RenderLevelStageEvent event) {
        // Every other stage returns here, so this path draws at most once per frame.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_WEATHER) return;
        // When ShaderCompat.deferWorldFx() is true, this stage skips drawing and onLateWorld is
        // the path that runs render().
        if (ShaderCompat.deferWorldFx()) return; // drawn from LateWorld instead
        render(event.getPoseStack(), event.getCamera(), event.getPartialTick());
    }

    /** Deferred world pass, used when world FX are deferred. */
    @SubscribeEvent
    public static void onLateWorld(ShaderCompat.LateWorld event) {
        // Same entry point as onStage, fed from the deferred event's pose, camera and partial
        // tick.
        render(event.levelPose(), event.camera(), event.partialTick());
    }

    private static void render(PoseStack pose, Camera camera, float partialTick) {
        // Skips all matrix and buffer work when there is nothing to draw.
        if (UNFOLDS.isEmpty() && DROPS.isEmpty() && GUARDS.isEmpty() && PARADISE.isEmpty()) return;
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (level == null) return;
        Vec3 cam = camera.m_90583_();
        Vector3f l = camera.m_252775_();
        Vector3f u = camera.m_253028_();
        Vector3f look = camera.m_253058_();
        var view = new View(cam, new Vec3(l.x(), l.y(), l.z()), new Vec3(u.x(), u.y(), u.z()),
                new Vec3(look.x(), look.y(), look.z()));
        float now = now(level, partialTick);

        pose.m_85836_();
        // Translating by minus the camera position lets every vertex below be given in world
        // coordinates; the finally block pops this push.
        pose.m_85837_(-cam.f_82479_, -cam.f_82480_, -cam.f_82481_);
        try {
            var mat = LevelStageMatrix.forStage(pose);
            // SOFT is filled and ended with m_109912_ before GLOW is requested, so the translucent
            // surfaces go down before the glow that lies on them.
            VertexConsumer soft = BUFFERS.m_6299_(SOFT);
            for (Paradise p : PARADISE.values()) lakeSoft(soft, mat, view, level, p, now, partialTick);
            for (Drop d : DROPS) dropSoft(soft, mat, view, level, d, now, partialTick);
            // The guard body flag splits one effect across both batches: true draws only the disc
            // into SOFT, false only the rings into GLOW.
            for (Guard g : GUARDS) guard(soft, mat, level, g, now, partialTick, true);
            BUFFERS.m_109912_(SOFT);

            VertexConsumer glow = BUFFERS.m_6299_(GLOW);
            for (Paradise p : PARADISE.values()) lakeGlow(glow, mat, view, level, p, now, partialTick);
            for (Unfold unfold : UNFOLDS) unfold(glow, mat, view, level, unfold, now, partialTick);
            for (Drop d : DROPS) dropGlow(glow, mat, view, level, d, now, partialTick);
            for (Guard g : GUARDS) guard(glow, mat, level, g, now, partialTick, false);
        } finally {
            pose.m_85849_();
            BUFFERS.m_109912_(SOFT);
            BUFFERS.m_109912_(GLOW);
        }
    }

    private static boolean firstPersonSelf(Entity entity) {
        Minecraft mc = Minecraft.m_91087_();
        // True only for the entity returned by mc.m_91288_() while the m_92176_() setting's
        // m_90612_() holds; effects use it to keep geometry off the camera.
        return entity == mc.m_91288_() && mc.f_91066_.m_92176_().m_90612_();
    }

    private static boolean near(View view, Vec3 pos) {
        // The limit is 64 squared, 4096, so the value from m_82557_ is compared as a squared
        // distance.
        return view.pos.m_82557_(pos) < 64 * 64;
    }

    // ---------------------------------------------------------------- ascension climb

    /**
     * Rings unfolding one by one above the entity, with a ground wavefront under a climb.
     * A settle lowers the rings back towards the ground while they fade.
     */
    private static void unfold(VertexConsumer c, Matrix4f mat, View view, ClientLevel level, Unfold unfold,
                               float now, float partialTick) {
        Entity entity = level.m_6815_(unfold.entity);
        // When the id resolves to null nothing is drawn, but the record stays until pruned.
        if (entity == null) return;
        Vec3 origin = entity.m_20318_(partialTick);
        if (!near(view, origin)) return;
        float age = now - unfold.born;
        boolean self = firstPersonSelf(entity);
        // Ring height above the feet.
        float apex = entity.m_20206_() * 0.56f;

        if (!unfold.settle) {
            // Wavefront under the climb.
            for (int k = 0; k < 2; k++) {
                // Two waves start 8 ticks apart and each lasts 22 ticks. At age 19, wave 1 has
                // waveAge (19 - 8) / 22 = 0.5, radius 0.25 + 0.5 * 1.9 = 1.2 and alpha 0.42 * 0.25
                // = 0.105.
                float waveAge = (age - k * 8f) / 22f;
                if (waveAge < 0 || waveAge > 1) continue;
                flatRing(c, mat, origin.f_82479_, origin.f_82480_ + 0.03, origin.f_82481_, 0.25f + waveAge * 1.9f,
                        0.07f, AQUA, 0.42f * (1 - waveAge) * (1 - waveAge));
            }
        }
        // In first person the own rings would surround the camera: only the wavefront shows.
        if (self) return;
        int rings = unfold.rings;
        // For a 10-ring climb, hold is 10 * 1.4 + 8 = 22 ticks.
        float hold = unfold.settle ? 18f : rings * UNFOLD_STEP + 8f; // rings hold before draining
        for (int i = 0; i < rings; i++) {
            // Ring i starts growing i * 1.4 ticks after birth on a climb, or i * 2 ticks on a
            // settle; ring 0 starts at once.
            float grow = age - (unfold.settle ? i * 2f : i * UNFOLD_STEP);
            if (grow < 0) continue;
            // Growth takes 6 ticks, shaped by ease(): at grow = 3 the fraction is 0.5 and
            // ease(0.5) = 0.5.
            float grown = ease(Mth.m_14036_(grow / 6f, 0f, 1f));
            // Draining starts at hold and lasts 14 ticks on a climb; a settle adds the same 2-tick
            // stagger per ring and drains over 18 ticks.
            float drain = Mth.m_14036_((age - hold - (unfold.settle ? i * 2f : 0f))
                    / (unfold.settle ? 18f : 14f), 0f, 1f);
            float radius;
            double y;
            float alpha;
            if (unfold.settle) {
                // While settling, rings widen by up to 25% as they drain, and y moves from apex
                // towards 0.04 through m_14179_ of ease(drain).
                radius = (0.72f + i * 0.12f) * grown * (1f + 0.25f * drain);
                y = origin.f_82480_ + Mth.m_14179_(ease(drain), apex, 0.04f);
                alpha = 0.60f * grown * (1 - drain * drain);
            } else {
                // Radius spreads from 0.58 for ring 0 to 1.0 for the last: with 5 rings, ring 2
                // gets 0.58 + 0.42 * 2 / 4 = 0.79. The Math.max keeps a single ring from dividing
                // by zero.
                radius = (0.58f + 0.42f * i / Math.max(1, rings - 1)) * grown
                        * Mth.m_14179_(ease(drain), 1f, 0.06f);
                y = origin.f_82480_ + apex;
                alpha = 0.50f * grown * (1 - drain * drain);
            }
            // Near-invisible rings are dropped before any basis is built.
            if (alpha < 0.01f) continue;
            // Each ring tilts and turns by the golden angle; a settle flattens them as they fold.
            float tilt = unfold.settle ? Mth.m_14179_(ease(drain), 0.25f, 0f) : 0.30f + 0.55f * frac(i * 0.618f);
            float azimuth = i * 2.39996f;
            // normal leans tilt radians away from vertical towards azimuth; basis() then spans the
            // plane the ring lies in.
            Vec3 normal = new Vec3(Mth.m_14031_(tilt) * Mth.m_14089_(azimuth), Mth.m_14089_(tilt),
                    Mth.m_14031_(tilt) * Mth.m_14031_(azimuth));
            Vec3[] basis = basis(normal);
            Vec3 centre = new Vec3(origin.f_82479_, y, origin.f_82481_);
            // Every fourth ring (i = 3, 7, 11 and so on) is warm.
            float[] plate = (i % 4 == 3) ? WARM : PALE;
            // The line starts at 0.034 wide and thins to 0.022 once fully grown.
            ring(c, mat, centre, basis[0], basis[1], radius, 0.022f + 0.012f * (1 - grown),
                    plate, alpha, 40);
            // A wider, faint aqua halo at 22% of the ring's alpha.
            ring(c, mat, centre, basis[0], basis[1], radius, 0.09f, AQUA, alpha * 0.22f, 40);
            // Tracer: one spark travels around each ring, alternating direction.
            float dir = (i % 2 == 0) ? 1f : -1f;
            // Each spark turns at 0.11 to 0.16 rad per tick, in the opposite direction to its
            // neighbour, with start angle i * 1.7.
            float phase = dir * (0.11f + 0.05f * frac(i * 0.37f)) * age + i * 1.7f;
            Vec3 spark = centre.m_82549_(basis[0].m_82490_(Mth.m_14089_(phase) * radius))
                    .m_82549_(basis[1].m_82490_(Mth.m_14031_(phase) * radius));
            sprite(c, mat, view, spark, 0.06f, PALE, Math.min(1f, alpha * 1.8f));
        }
        // Flare at the top once the rings have drained (climb only).
        if (!unfold.settle) {
            // The flare starts 8 ticks after hold, lasts 10 ticks and peaks at payoff 0.5. With 10
            // rings it runs from age 30 to 40, which is exactly life().
            float payoff = (age - hold - 8f) / 10f;
            if (payoff > 0 && payoff < 1) {
                sprite(c, mat, view, new Vec3(origin.f_82479_, origin.f_82480_ + apex, origin.f_82481_), 0.30f, PALE,
                        0.7f * Mth.m_14031_(payoff * 3.1415927f));
            }
        }
    }

    // ------------------------------------------------------------------ relic blossoms

    /**
     * The blossom's resting spot, drift direction and the entity's position: in front of the
     * lens for the first-person camera entity, scattered around anyone else.
     */
    private static Vec3[] dropSpot(View view, Entity entity, Drop drop, float partialTick) {
        Vec3 centre = entity.m_20318_(partialTick);
        if (firstPersonSelf(entity)) {
            // In front of the lens, kept off-centre to one side.
            Vec3 horizon = new Vec3(view.look.f_82479_, 0, view.look.f_82481_);
            Vec3 towards = horizon.m_82556_() < 1e-4 ? new Vec3(1, 0, 0) : horizon.m_82541_();
            // side is towards rotated a quarter turn about the vertical, still horizontal.
            Vec3 side = new Vec3(-towards.f_82481_, 0, towards.f_82479_);
            float lateral = noise(drop.seed, 1) - 0.5f;
            // lateral lies in -0.5..0.5, and the signum term pushes the blossom at least 0.25 off
            // the centre line: lateral 0.1 gives 0.06 + 0.25 = 0.31. It also sits 0.95 ahead and
            // 0.44 to 0.62 below the eye.
            Vec3 rest = view.pos.m_82549_(towards.m_82490_(0.95))
                    .m_82549_(side.m_82490_(lateral * 0.60 + Math.signum(lateral) * 0.25))
                    .m_82520_(0, -0.62 + noise(drop.seed, 2) * 0.18, 0);
            // The drift direction is plus or minus side, picked by noise.
            return new Vec3[]{rest, side.m_82490_(noise(drop.seed, 3) < 0.5 ? -1 : 1), centre};
        }
        // A scatter around the carrier.
        float angle = noise(drop.seed, 1) * 6.2831855f;
        double height = (0.30 + noise(drop.seed, 2) * 0.55) * entity.m_20206_();
        Vec3 dir = new Vec3(Mth.m_14089_(angle), 0, Mth.m_14031_(angle));
        // Other entities get a spot at a random angle, 0.36 out from the centre and 30% to 85% of
        // m_20206_() up.
        return new Vec3[]{centre.m_82549_(dir.m_82490_(0.36)).m_82520_(0, height, 0), dir, centre};
    }

    /**
     * Relic bloom, SOFT half: a small dark sphere with tinted puffs gathering around it,
     * fading out after about 8 ticks.
     */
    private static void dropSoft(VertexConsumer c, Matrix4f mat, View view, ClientLevel level, Drop drop,
                                 float now, float partialTick) {
        Entity entity = level.m_6815_(drop.entity);
        if (entity == null) return;
        float age = now - drop.born;
        Vec3[] spot = dropSpot(view, entity, drop, partialTick);
        if (!near(view, spot[0])) return;
        // Over the first 2 ticks veil rises by age / 2 and from age 8 the fade term falls by (age
        // - 8) / 4: at age 10 that is 1 * (1 - 0.5) = 0.5.
        float veil = Mth.m_14036_(age / 2f, 0f, 1f)      // fade in
                * (1f - Mth.m_14036_((age - 8f) / 4f, 0f, 1f)); // fade out
        if (veil <= 0f) return;
        // gather spans 11 ticks and drives a drift of 0.26 along spot[1] and 0.12 upward; dropGlow
        // repeats the same sum, so both halves follow one point.
        float gather = ease(Mth.m_14036_(age / 11f, 0f, 1f));
        // The drop colour, dimmed so the puffs don't wash out.
        float g = 0.32f;
        // Tinting to about a third keeps puffs dim: r 1, g 0.5, b 0 becomes 0.34, 0.18, 0.03.
        float tr = drop.r * g + 0.02f;
        float tg = drop.g * g + 0.02f;
        float tb = drop.b * g + 0.03f;
        // The dark casing, shrinking as it drifts.
        sprite(c, mat, view, spot[0].m_82549_(spot[1].m_82490_(gather * 0.26)).m_82520_(0, gather * 0.12, 0),
                0.13f * (1f - 0.5f * gather), new float[]{0.02f, 0.03f, 0.04f}, 0.60f * veil);
        // Tinted puffs around the casing.
        for (int k = 0; k < 5; k++) {
            double falling = gather * 0.26;
            // swirl runs from -0.048 for k = 0 to 0.048 for k = 4, spreading the puffs evenly
            // along the drift line around the casing.
            double swirl = (0.05 + 0.04 * k - 0.13) * 0.60;
            Vec3 petal = spot[0].m_82549_(spot[1].m_82490_(falling + swirl))
                    .m_82520_(0, gather * 0.12 + Mth.m_14031_(age * 0.6f + k) * 0.02
                            + (noise(drop.seed, 10 + k) - 0.5) * 0.12, 0);
            // Puffs shrink by up to 60% over the same age 8 to 12 window in which veil fades.
            float size = (0.13f + 0.06f * noise(drop.seed, 20 + k)) * (0.7f + 0.5f * gather)
                    * (1f - 0.6f * Mth.m_14036_((age - 8f) / 4f, 0f, 1f));
            sprite(c, mat, view, petal, size, new float[]{tr, tg, tb}, 0.85f * veil);
        }
    }

    /** Relic bloom, ADDITIVE half: the tightening ring, the flare, rising wisps and ground rings. */
    private static void dropGlow(VertexConsumer c, Matrix4f mat, View view, ClientLevel level, Drop drop,
                                 float now, float partialTick) {
        Entity entity = level.m_6815_(drop.entity);
        if (entity == null) return;
        float age = now - drop.born;
        Vec3[] spot = dropSpot(view, entity, drop, partialTick);
        Vec3 centre = spot[2];
        if (!near(view, spot[0])) return;
        float gather = ease(Mth.m_14036_(age / 11f, 0f, 1f));
        // Same point as the dark casing in dropSoft.
        Vec3 blade = spot[0].m_82549_(spot[1].m_82490_(gather * 0.26)).m_82520_(0, gather * 0.12, 0);
        // The ring tightening around the hovering blossom.
        float ringAge = (age - 3f) / 8f;
        if (ringAge > 0 && ringAge < 1) {
            float radius = Mth.m_14179_(ease(ringAge), 0.34f, 0.03f);
            ring(c, mat, blade, view.left, view.up, radius, 0.028f, PALE,
                    0.75f * Mth.m_14031_(Math.min(1f, ringAge * 1.6f) * 1.5707964f), 28);
            ring(c, mat, blade, view.left, view.up, radius, 0.1f, AQUA, 0.18f, 28);
        }
        // The flare once the ring has closed.
        float burst = (age - 10.5f) / 4f;
        if (burst > 0 && burst < 1) {
            sprite(c, mat, view, blade, 0.16f, PALE, 0.85f * (1 - burst));
        }
        // Wisps rising from the blossom, each on its own delay and duration.
        for (int k = 0; k < 7; k++) {
            // Wisp k is born at age 10 to 14 and flies for 12 to 18 ticks.
            float born = 10f + noise(drop.seed, 30 + k) * 4f;
            float flight = (age - born) / (12f + noise(drop.seed, 40 + k) * 6f);
            if (flight < 0 || flight > 1) continue;
            double ang = noise(drop.seed, 50 + k) * Math.PI * 2;
            // Each wisp rises 0.55 to 0.95 over its flight, its spread from the blossom doubles
            // from 0.12 to 0.24, and it sways along view.left.
            Vec3 wisp = blade.m_82520_(Math.cos(ang) * 0.12 * (1 + flight), flight * (0.55 + noise(drop.seed, 60 + k) * 0.4),
                            Math.sin(ang) * 0.12 * (1 + flight))
                    .m_82549_(view.left.m_82490_(Mth.m_14031_(flight * 5 + k) * 0.04));
            sprite(c, mat, view, wisp, 0.035f, k % 3 == 0 ? WARM : PALE,
                    0.8f * Mth.m_14031_(flight * 3.1415927f));
        }
        // Ground rings under the carrier; the last drop gets a wider set with a third, deep ring.
        for (int i = 0; i < (drop.last ? 3 : 2); i++) {
            // Ground ring i starts at age 2 + 5i and lasts 16 ticks; the last drop's third ring
            // runs from 12 to 28, which is DROP_LIFE.
            float shock = (age - 2f - i * 5) / 16f;
            if (shock < 0 || shock > 1) continue;
            float spread = drop.last ? 2.2f : 1.1f;
            // Centred on the entity (spot[2]), not on the blossom.
            flatRing(c, mat, centre.f_82479_, centre.f_82480_ + 0.03, centre.f_82481_, 0.2f + shock * spread,
                    drop.last ? 0.07f : 0.05f, drop.last && i == 2 ? DEEP : AQUA,
                    (drop.last ? 0.55f : 0.42f) * (1 - shock) * (1 - shock));
        }
    }

    // ----------------------------------------------------------------- lake

    /**
     * The lake's strength: grows in over 12 ticks, then fades over 16 ticks either from
     * {@code endAt} or from 20 ticks after {@code until}.
     */
    private static float lakeEnvelope(Paradise p, float now) {
        // With born 100 and until 300: at now 106, grow is ease(0.5) = 0.5. wear stays 1 until 320
        // and falls to 0 by 336. After an early end at 200 it is 0.5 at 208.
        float grow = ease(Mth.m_14036_((now - p.born) / 12f, 0f, 1f));
        float wear = p.endAt >= 0f
                ? 1f - Mth.m_14036_((now - p.endAt) / 16f, 0f, 1f)      // ended early
                : 1f - Mth.m_14036_((now - p.until - 20f) / 16f, 0f, 1f); // ran its course
        return grow * wear;
    }

    /** The lake's FACES (soft pass): the water body, the bank and falling petals. */
    private static void lakeSoft(VertexConsumer c, Matrix4f mat, View view, ClientLevel level,
                                 Paradise lake, float now, float partialTick) {
        Entity carrier = level.m_6815_(lake.entity);
        if (carrier == null || Double.isNaN(lake.groundY)) return;
        Vec3 pos = carrier.m_20318_(partialTick);
        if (!near(view, pos)) return;
        float wear = lakeEnvelope(lake, now);
        float age = now - lake.born;
        if (wear <= 0.001f) return;
        // The lake shrinks as it fades: 2.3 at full strength, 0.805 at wear 0.
        float radius = LAKE * (0.35f + 0.65f * wear);
        double y = lake.groundY + 0.02; // tracked ground height, not the carrier's feet
        // Water: concentric bands tinted from deep teal at the centre to aqua at the rim,
        // thinning outward.
        int bands = 7, slices = 48;
        for (int b = 0; b < bands; b++) {
            float inner = radius * b / bands;
            float outer = radius * (b + 1) / bands;
            // Alpha and tint are set at band edges and blend across each quad: at t = 0.85,
            // waterAlpha gives 0.27 * (1 - 0.5) = 0.135, and at the rim t = 1 it gives 0.
            float innerAlpha = waterAlpha((float) b / bands) * wear;
            float outerAlpha = waterAlpha((float) (b + 1) / bands) * wear;
            float[] innerTint = mix(DEEP, AQUA, (float) b / bands);
            float[] outerTint = mix(DEEP, AQUA, (float) (b + 1) / bands);
            for (int s = 0; s < slices; s++) {
                float a0 = s * 6.2831855f / slices;
                float a1 = (s + 1) * 6.2831855f / slices;
                float c0 = Mth.m_14089_(a0), s0 = Mth.m_14031_(a0);
                float c1 = Mth.m_14089_(a1), s1 = Mth.m_14031_(a1);
                v(c, mat, pos.f_82479_ + c0 * inner, y, pos.f_82481_ + s0 * inner, innerTint, innerAlpha);
                v(c, mat, pos.f_82479_ + c1 * inner, y, pos.f_82481_ + s1 * inner, innerTint, innerAlpha);
                v(c, mat, pos.f_82479_ + c1 * outer, y, pos.f_82481_ + s1 * outer, outerTint, outerAlpha);
                v(c, mat, pos.f_82479_ + c0 * outer, y, pos.f_82481_ + s0 * outer, outerTint, outerAlpha);
            }
        }
        // The bank: a pale band whose crest rolls slowly around the rim.
        float bank = radius * 0.90f;
        // roll scales crest height between 0.5 and 0.7.
        float roll = 0.6f + 0.1f * Mth.m_14031_(age * 0.07f);
        for (int s = 0; s < slices; s++) {
            float a0 = s * 6.2831855f / slices;
            float a1 = (s + 1) * 6.2831855f / slices;
            // a * 3 puts three crests around the rim, drifting with age; crest stays within
            // 0.2..1.0.
            float crest0 = 0.6f + 0.4f * Mth.m_14031_(a0 * 3 + age * 0.05f);
            float crest1 = 0.6f + 0.4f * Mth.m_14031_(a1 * 3 + age * 0.05f);
            float a0a = 0.30f * wear * crest0, a1a = 0.30f * wear * crest1;
            // Ribbon from the waterline up and out to the crest, fading to zero.
            v(c, mat, pos.f_82479_ + Mth.m_14089_(a0) * bank, y, pos.f_82481_ + Mth.m_14031_(a0) * bank, PALE, a0a);
            v(c, mat, pos.f_82479_ + Mth.m_14089_(a1) * bank, y, pos.f_82481_ + Mth.m_14031_(a1) * bank, PALE, a1a);
            v(c, mat, pos.f_82479_ + Mth.m_14089_(a1) * (bank + 0.10), y + crest1 * roll,
                    pos.f_82481_ + Mth.m_14031_(a1) * (bank + 0.10), PALE, 0f);
            v(c, mat, pos.f_82479_ + Mth.m_14089_(a0) * (bank + 0.10), y + crest0 * roll,
                    pos.f_82481_ + Mth.m_14031_(a0) * (bank + 0.10), PALE, 0f);
        }
        // Petals falling onto the water, each on its own slow clock at a fixed spot on the lake.
        int seed = lake.entity * 131;
        Vec3 gaze = view.pos;
        for (int k = 0; k < 18; k++) {
            // Each petal repeats every 70 to 110 ticks, and its noise phase offset keeps the
            // petals from falling together.
            float birth = 70f + noise(seed, k) * 40f;                 // ticks between births
            float phase = frac((age + noise(seed, 20 + k) * birth) / birth);
            float rise = 2.7f * (1f - phase);                         // height above the water
            double ang = noise(seed, 40 + k) * Math.PI * 2;
            // Spots lie 0.4 to radius - 0.1 from the centre, plus a wobble of up to 0.25 on each
            // axis.
            double rr = 0.4 + noise(seed, 60 + k) * (radius - 0.5);
            double px = pos.f_82479_ + Math.cos(ang) * rr + Mth.m_14031_(age * 0.05f + k) * 0.25;
            double pz = pos.f_82481_ + Math.sin(ang) * rr + Mth.m_14089_(age * 0.043f + k * 1.3f) * 0.25;
            Vec3 mote = new Vec3(px, y + rise, pz);
            // Petals within 0.5 of the eye (0.25 squared) are skipped.
            if (mote.m_82557_(gaze) < 0.25) continue;
            // Fade in at the top, fade out just before reaching the water.
            float breach = Mth.m_14036_(phase * 6f, 0f, 1f) * Mth.m_14036_((1f - phase) * 8f, 0f, 1f);
            float bloomAlpha = 0.85f * wear * breach;
            petal(c, mat, mote, age * (0.08f + 0.05f * noise(seed, 80 + k)) + k, 0.065f,
                    k % 4 == 0 ? PALE : BLOSSOM, bloomAlpha);
        }
    }

    /** Water opacity by normalised radius, heavy at the heart, gone at the rim. */
    private static float waterAlpha(float t) {
        return t < 0.7f ? Mth.m_14179_(t / 0.7f, 0.36f, 0.27f) : 0.27f * (1f - (t - 0.7f) / 0.3f);
    }

    /**
     * The lake's LIGHT (additive pass): spreading rings, the sheen and rim, raindrop ripples,
     * twinkling motes and rising sparks. Each ripple and spark runs on its own period, so
     * they never pulse in step.
     */
    private static void lakeGlow(VertexConsumer c, Matrix4f mat, View view, ClientLevel level, Paradise lake,
                                 float now, float partialTick) {
        Entity carrier = level.m_6815_(lake.entity);
        if (carrier == null || Double.isNaN(lake.groundY)) return;
        Vec3 pos = carrier.m_20318_(partialTick);
        if (!near(view, pos)) return;
        float wear = lakeEnvelope(lake, now);
        float age = now - lake.born;
        if (wear <= 0.001f) return;
        float radius = LAKE * (0.35f + 0.65f * wear);
        double y = lake.groundY + 0.035; // just above the water
        // Two phase-lagged tracks of rings spreading outward.
        for (int track = 0; track < 2; track++) {
            // Track 1 runs 24 ticks, half a 48-tick cycle, ahead of track 0.
            float lag = age + track * 24f;
            float phase = frac(lag / 48f);
            // Each ring grows from 0.20 to radius - 0.05 while its alpha rises and falls on a
            // sine, peaking at 0.20 * wear mid-cycle.
            flatRing(c, mat, pos.f_82479_, y, pos.f_82481_, 0.20f + phase * (radius - 0.25f), 0.04f, PALE,
                    0.20f * Mth.m_14031_(phase * 3.1415927f) * wear);
        }
        // The sheen and rim.
        disc(c, mat, new Vec3(pos.f_82479_, y - 0.005, pos.f_82481_), new Vec3(1, 0, 0), new Vec3(0, 0, 1),
                radius * 0.95f, AQUA, 0.10f * wear);
        flatRing(c, mat, pos.f_82479_, y, pos.f_82481_, radius * 0.97f, 0.04f, AQUA, 0.16f * wear);
        // Raindrop ripples: each track picks a new spot on every cycle.
        int water = lake.entity * 29;
        for (int r = 0; r < 9; r++) {
            float period = 22f + noise(water, r) * 16f;
            // life counts cycles. Its integer part, epoch, changes the noise salt so each cycle
            // lands somewhere new, and the fraction, bubble, is the ripple's progress.
            float life = (age + noise(water, 20 + r) * period) / period; // de-synced per ring
            int epoch = Mth.m_14143_(life);
            float bubble = life - epoch;
            double ang = noise(water, 40 + r + epoch * 13) * Math.PI * 2;
            // The square root spreads spots evenly over the disc's area instead of bunching them
            // at the centre.
            double rr = Math.sqrt(noise(water, 60 + r + epoch * 13)) * radius * 0.85;
            double rx = pos.f_82479_ + Math.cos(ang) * rr, rz = pos.f_82481_ + Math.sin(ang) * rr;
            float widen = 0.04f + bubble * 0.32f;
            flatRing(c, mat, rx, y + 0.003, rz, widen, 0.03f, PALE, 0.42f * (1 - bubble) * (1 - bubble) * wear);
            // A second, inner ring appears once a quarter of the cycle has passed.
            if (bubble > 0.25f) {
                flatRing(c, mat, rx, y + 0.003, rz, 0.02f + (bubble - 0.25f) * 0.22f,
                        0.025f, PALE, 0.30f * (1 - bubble) * wear);
            }
        }
        int sparkle = lake.entity * 17;
        // Motes twinkling over the surface.
        for (int m = 0; m < 12; m++) {
            double ang = noise(sparkle, m) * Math.PI * 2;
            double rr = noise(sparkle, 20 + m) * radius * 0.9;
            float twinkle = Mth.m_14031_(age * (0.15f + noise(sparkle, 40 + m) * 0.2f) + m * 2.1f);
            // Only the part of the sine above 0.4 shows, so peak alpha is 0.6 * 1.2 = 0.72 times
            // wear.
            if (twinkle <= 0.4f) continue;
            sprite(c, mat, view, new Vec3(pos.f_82479_ + Math.cos(ang) * rr, y + 0.02, pos.f_82481_ + Math.sin(ang) * rr),
                    0.05f, PALE, (twinkle - 0.4f) * 1.2f * wear);
        }
        // Sparks rising from the surface, one by one.
        for (int b = 0; b < 10; b++) {
            // Each spark cycles every 50 to 80 ticks, rising 2.2 above the water with a sine
            // alpha.
            float period = 50f + noise(sparkle, 60 + b) * 30f;
            float rise = frac((age + noise(sparkle, 80 + b) * period) / period);
            double ang = noise(sparkle, 100 + b) * Math.PI * 2;
            double rr = 0.3 + noise(sparkle, 120 + b) * (radius - 0.4);
            Vec3 petal = new Vec3(pos.f_82479_ + Math.cos(ang) * rr, y + rise * 2.2, pos.f_82481_ + Math.sin(ang) * rr);
            // Sparks within 0.40 of the eye are skipped.
            if (petal.m_82557_(view.pos) < 0.40 * 0.40) continue;
            sprite(c, mat, view, petal, 0.03f, b % 3 == 0 ? WARM : PALE, 0.7f * Mth.m_14031_(rise * 3.1415927f) * wear);
        }
    }

    // ----------------------------------------------------------------- guard

    /** Guard: a soft disc in front of the entity facing the guard direction, and expanding rings. */
    private static void guard(VertexConsumer c, Matrix4f mat, ClientLevel level, Guard g,
                              float now, float partialTick, boolean body) {
        Entity entity = level.m_6815_(g.entity);
        if (entity == null) return;
        float age = now - g.born;
        // Horizontal unit vector for yaw, measured in the x-z plane from +x towards +z.
        Vec3 forward = new Vec3(Mth.m_14089_(g.yaw), 0, Mth.m_14031_(g.yaw));
        // Ahead and at chest height; further out in first person so it isn't around the camera.
        Vec3 centre = entity.m_20318_(partialTick).m_82520_(0, entity.m_20206_() * 0.55, 0)
                .m_82549_(forward.m_82490_(firstPersonSelf(entity) ? 0.95 : 0.72));
        Vec3 side = new Vec3(-forward.f_82481_, 0, forward.f_82479_);
        Vec3 up = new Vec3(0, 1, 0);
        // Falls linearly from 1 to 0 across GUARD_LIFE's 14 ticks.
        float fade = 1f - age / GUARD_LIFE;
        if (body) {
            // The disc opens to 0.5 over 3 ticks.
            disc(c, mat, centre, side, up, 0.5f * ease(Mth.m_14036_(age / 3f, 0f, 1f)), AQUA,
                    0.14f * fade);
            return;
        }
        for (int i = 0; i < 3; i++) {
            // Three rings start at ages 0, 2 and 4 and last 10 ticks each, widening from 0.08 to
            // 0.63; the last ends at 14, which is GUARD_LIFE.
            float flash = (age - i * 2f) / 10f;
            if (flash < 0 || flash > 1) continue;
            ring(c, mat, centre, side, up, 0.08f + flash * 0.55f, 0.035f, i == 0 ? PALE : AQUA,
                    0.6f * (1 - flash), 32);
        }
    }

    // ----------------------------------------------------------------- primitives

    private static void v(VertexConsumer c, Matrix4f mat, double x, double y, double z, float[] rgb, float a) {
        // Writes one vertex: the position goes through mat, and colour and alpha each pass
        // m_14036_(x, 0, 1), so out-of-range values are bounded.
        c.m_252986_(mat, (float) x, (float) y, (float) z)
                .m_85950_(Mth.m_14036_(rgb[0], 0f, 1f), Mth.m_14036_(rgb[1], 0f, 1f),
                        Mth.m_14036_(rgb[2], 0f, 1f), Mth.m_14036_(a, 0f, 1f)).m_5752_();
    }
    private static void v(VertexConsumer c, Matrix4f mat, Vec3 p, float[] rgb, float a) {
        v(c, mat, p.f_82479_, p.f_82480_, p.f_82481_, rgb, a);
    }
    /** A ring in the (uu, vv) plane: alpha peaks at the radius and fades to zero at both edges. */
    private static void ring(VertexConsumer c, Matrix4f mat, Vec3 centre, Vec3 uu, Vec3 vv,
                             float radius, float width, float[] rgb, float alpha, int segments) {
        // Invisible or zero-radius rings emit nothing.
        if (alpha <= 0.004f || radius <= 0f) return;
        // inner is held at 0 for rings narrower than their width: radius 0.02 with width 0.05
        // gives inner 0.
        float inner = Math.max(0f, radius - width / 2f);
        float outer = radius + width / 2f;
        for (int s = 0; s < segments; s++) {
            float a0 = s * 6.2831855f / segments;
            float a1 = (s + 1) * 6.2831855f / segments;
            Vec3 d0 = uu.m_82490_(Mth.m_14089_(a0)).m_82549_(vv.m_82490_(Mth.m_14031_(a0)));
            Vec3 d1 = uu.m_82490_(Mth.m_14089_(a1)).m_82549_(vv.m_82490_(Mth.m_14031_(a1)));
            Vec3 in0 = centre.m_82549_(d0.m_82490_(inner));
            Vec3 in1 = centre.m_82549_(d1.m_82490_(inner));
            Vec3 mid0 = centre.m_82549_(d0.m_82490_(radius));
            Vec3 mid1 = centre.m_82549_(d1.m_82490_(radius));
            Vec3 out0 = centre.m_82549_(d0.m_82490_(outer));
            Vec3 out1 = centre.m_82549_(d1.m_82490_(outer));
            // Two quads per segment: inner edge at alpha 0 up to the mid line at full alpha, then
            // mid line down to the outer edge at 0.
            v(c, mat, in0, rgb, 0f);
            v(c, mat, in1, rgb, 0f);
            v(c, mat, mid1, rgb, alpha);
            v(c, mat, mid0, rgb, alpha);
            v(c, mat, mid0, rgb, alpha);
            v(c, mat, mid1, rgb, alpha);
            v(c, mat, out1, rgb, 0f);
            v(c, mat, out0, rgb, 0f);
        }
    }
    private static void flatRing(VertexConsumer c, Matrix4f mat, double x, double y, double z,
                                 float radius, float width, float[] rgb, float alpha) {
        // A horizontal ring in the x-z plane with 48 segments.
        ring(c, mat, new Vec3(x, y, z), new Vec3(1, 0, 0), new Vec3(0, 0, 1), radius, width, rgb, alpha, 48);
    }
    /** A disc in the (uu, vv) plane, full alpha at the centre fading to zero at the edge. */
    private static void disc(VertexConsumer c, Matrix4f mat, Vec3 centre, Vec3 uu, Vec3 vv,
                             float radius, float[] rgb, float alpha) {
        if (alpha <= 0.004f || radius <= 0f) return;
        // 24 quads, each repeating the centre, so the quad mode draws a fan of wedges.
        int segments = 24;
        for (int s = 0; s < segments; s++) {
            float a0 = s * 6.2831855f / segments;
            float a1 = (s + 1) * 6.2831855f / segments;
            Vec3 p0 = centre.m_82549_(uu.m_82490_(Mth.m_14089_(a0) * radius))
                    .m_82549_(vv.m_82490_(Mth.m_14031_(a0) * radius));
            Vec3 p1 = centre.m_82549_(uu.m_82490_(Mth.m_14089_(a1) * radius))
                    .m_82549_(vv.m_82490_(Mth.m_14031_(a1) * radius));
            v(c, mat, centre, rgb, alpha);
            v(c, mat, p0, rgb, 0f);
            v(c, mat, p1, rgb, 0f);
            v(c, mat, centre, rgb, alpha);
        }
    }
    /** A camera-facing disc. */
    private static void sprite(VertexConsumer c, Matrix4f mat, View view, Vec3 centre,
                               float radius, float[] rgb, float alpha) {
        // Uses the camera's left and up axes as the disc plane.
        disc(c, mat, centre, view.left, view.up, radius, rgb, alpha);
    }
    /** A tumbling diamond-shaped petal. */
    private static void petal(VertexConsumer c, Matrix4f mat, Vec3 centre, float spin,
                              float size, float[] rgb, float alpha) {
        if (alpha <= 0.004f) return;
        // along and across come from the spin angle; across is the m_82537_ of along with a
        // wobbling near-vertical vector, so the petal tumbles.
        Vec3 along = new Vec3(Mth.m_14089_(spin), Mth.m_14031_(spin * 0.7f) * 0.6, Mth.m_14031_(spin)).m_82541_();
        Vec3 across = along.m_82537_(new Vec3(Mth.m_14031_(spin * 1.3f), 1.0, Mth.m_14089_(spin * 0.9f))).m_82541_();
        // A kite: tip at size, base at 0.8 size opposite, sides at 0.45 size, with base and tip
        // slightly dimmer.
        Vec3 tip = centre.m_82549_(along.m_82490_(size));
        Vec3 base = centre.m_82546_(along.m_82490_(size * 0.8));
        Vec3 left = centre.m_82549_(across.m_82490_(size * 0.45));
        Vec3 right = centre.m_82546_(across.m_82490_(size * 0.45));
        v(c, mat, base, rgb, alpha * 0.8f);
        v(c, mat, left, rgb, alpha);
        v(c, mat, tip, rgb, alpha * 0.9f);
        v(c, mat, right, rgb, alpha);
    }
    /** Perpendicular (u, v) for a surface normal. */
    private static Vec3[] basis(Vec3 normal) {
        // The helper axis switches to +x when the normal is near vertical (|y| >= 0.9), so the two
        // vectors passed to m_82537_ are never close to parallel.
        Vec3 u = normal.m_82537_(Math.abs(normal.f_82480_) < 0.9 ? new Vec3(0, 1, 0) : new Vec3(1, 0, 0)).m_82541_();
        return new Vec3[]{u, normal.m_82537_(u).m_82541_()};
    }
    /**
     * Smooth ease for t in 0..1: 0 stays 0, 0.5 stays 0.5, 1 stays 1, with flat ends.
     */
    private static float ease(float t) { return t * t * (3f - 2f * t); }
    private static float frac(float v) { return v - Mth.m_14143_(v); }
    private static float[] mix(float[] a, float[] b, float t) {
        return new float[]{Mth.m_14179_(t, a[0], b[0]), Mth.m_14179_(t, a[1], b[1]), Mth.m_14179_(t, a[2], b[2])};
    }

    /** Stable integer hash in [0,1]. */
    private static float noise(int seed, int salt) {
        // The same seed and salt always give the same value, so effects repeat identically every
        // frame. Keeping the low 16 bits and dividing by 65535 puts the result in 0..1, with both
        // ends reachable.
        int v = seed * 374761393 + salt * 668265263;
        v = (v ^ (v >>> 13)) * 1274126177;
        v ^= v >>> 16;
        return (v & 0xFFFF) / 65535f;
    }

    // ============================================================ transient-batch boilerplate

    private static final RenderType GLOW = Types.glow();
    private static final RenderType SOFT = Types.soft();
    private static final MultiBufferSource.BufferSource BUFFERS = MultiBufferSource.m_109900_(
            Map.of(GLOW, new BufferBuilder(1 << 17), SOFT, new BufferBuilder(1 << 16)),
            new BufferBuilder(256));

    /**
     * Extends RenderType only to reach its protected state constants and m_173215_; it is never
     * instantiated, and the constructor just satisfies the superclass.
     */
    private static final class Types extends RenderType {
        private Types(String n, VertexFormat f, VertexFormat.Mode m, int b, boolean ct, boolean sr, Runnable s, Runnable e) {
            super(n, f, m, b, ct, sr, s, e);
        }
        /**
         * Both types share format, QUADS mode and the other state; they differ in transparency
         * state (f_110136_ here, f_110139_ in soft), and only this one sets an output target,
         * Bloom.output().
         */
        static RenderType glow() { // additive, routed to the bloom output
            return RenderType.m_173215_("avalon_glow", DefaultVertexFormat.f_85815_, VertexFormat.Mode.QUADS,
                    1 << 17, false, true, RenderType.CompositeState.m_110628_()
                            .m_173292_(f_173104_).m_110685_(f_110136_)
                            .m_110675_(Bloom.output())
                            .m_110687_(f_110115_).m_110661_(f_110110_).m_110663_(f_110113_).m_110691_(false));
        }
        /** Plain translucency for the non-additive surfaces. */
        static RenderType soft() {
            // Half the buffer size of GLOW, with no output target set.
            return RenderType.m_173215_("avalon_soft", DefaultVertexFormat.f_85815_, VertexFormat.Mode.QUADS,
                    1 << 16, false, true, RenderType.CompositeState.m_110628_()
                            .m_173292_(f_173104_).m_110685_(f_110139_)
                            .m_110687_(f_110115_).m_110661_(f_110110_)     // no face culling
.m_110663_(f_110113_).m_110691_(false));
        }
    }
}
