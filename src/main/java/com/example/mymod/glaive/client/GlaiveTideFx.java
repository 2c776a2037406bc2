package com.example.mymod.glaive.client;

import com.example.mymod.client.Bloom;
import com.example.mymod.client.LevelStageMatrix;
import com.example.mymod.client.ShaderCompat;
import com.example.mymod.glaive.GlaiveRules;
import com.example.mymod.glaive.appearance.GlaiveLook;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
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
 * Client-side seawater effects for the glaive: spray drops, water columns, a spreading
 * wave with the wet stain it leaves, and water balls over hanging blades and falling
 * performances.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
public final class GlaiveTideFx {
/**
 * ShaderCompat: registers {@link #render} for the late replay pass — see
 * {@link ShaderCompat}.
 */
static {
    ShaderCompat.replayInLatePass(GlaiveTideFx::render);
}

    private static final RenderType WATER = Types.water();
    private static final RenderType FOAM = Types.foam();
    // Private buffers for the two passes, each flushed once its pass is drawn.
    private static final net.minecraft.client.renderer.MultiBufferSource.BufferSource BUFFERS =
            net.minecraft.client.renderer.MultiBufferSource.m_109900_(
                    java.util.Map.of(WATER, new com.mojang.blaze3d.vertex.BufferBuilder(32768), FOAM,
                            new com.mojang.blaze3d.vertex.BufferBuilder(32768)),
                    new com.mojang.blaze3d.vertex.BufferBuilder(256));

    /** rgb triads fed to the vertex colors: deep core, sea body, sky-lit shallow. */
    private static final float[] DEEP = {0.030f, 0.20f, 0.38f};
    private static final float[] SEA = {0.10f, 0.50f, 0.68f};
    private static final float[] SHALLOW = {0.30f, 0.78f, 0.88f};
    private static final float[] FOAM_RGB = {0.90f, 0.98f, 1.0f};

    /**
     * Keyed by tracker id; the value is {spawn tick, launch tick}.
     */
    private static final Map<Integer, double[]> BALLS = new HashMap<>();
    private static final List<Drop> DROPS = new ArrayList<>();
    private static final List<Column> COLUMNS = new ArrayList<>();
    private static final List<Wave> WAVES = new ArrayList<>();

    /** Cap on live drops; the oldest are dropped first. */
    private static final int MAX_DROPS = 900;

    private GlaiveTideFx() {
    }

    /** Drops all effect state. */
    static void clear() {
        BALLS.clear();
        DROPS.clear();
        COLUMNS.clear();
        WAVES.clear();
    }

    // ---- triggers -----------------------------------------------------------

    /** Spray seeds at a strike's inner contact points, fired outward from the center. */
    static void spray(Vec3[] contact, Vec3 center, float power, double now) {
        // Seeded from time and the first contact's x, so the same strike at the same tick sprays
        // identically. contact must hold at least one point.
        Random rng = new Random((long) (now * 13.0) ^ (long) (contact[0].f_82479_ * 97.0));
        // Skips the first and last contact points; fewer than three points yields no spray.
        for (int i = 1; i + 1 < contact.length; i++) {
            // stronger strikes spray from more of the points
            if (rng.nextFloat() > 0.55f + 0.35f * power) continue;
            Vec3 out = contact[i].m_82546_(center).m_82541_();
            for (int s = 0; s < 2; s++) {
                Vec3 vel = out.m_82490_(0.14 + rng.nextDouble() * 0.18)
                        .m_82520_(rng.nextGaussian() * 0.04, 0.06 + rng.nextDouble() * 0.10, rng.nextGaussian() * 0.04);
                // Births are spread over the next 0.6 ticks, so drops sit queued until then.
                add(new Drop(contact[i], vel, now + rng.nextDouble() * 0.6,
                        0.035f + rng.nextFloat() * 0.05f, 14f + rng.nextFloat() * 8f));
            }
        }
    }

    /** A crown of seawater thrown up along the axis at the summit. */
    static void crown(Vec3 summit, org.joml.Vector3f axis, float shear, double time) {
        Random rng = new Random((long) (time * 17) ^ (long) (summit.f_82479_ * 31.0));
        Vec3 up = new Vec3(axis.x, axis.y, axis.z).m_82541_();
        // Truncates: shear 0.5 gives 13 drops, and shear below 1/26 gives none.
        int n = (int) (26 * shear);
        for (int i = 0; i < n; i++) {
            double ang = rng.nextDouble() * Math.PI * 2.0;
            // Crossing with world up vanishes for a vertical axis. normalize() then yields zero,
            // which the next check catches and replaces with the x axis.
            Vec3 perp = up.m_82537_(new Vec3(0.0, 1.0, 0.0)).m_82541_();
            if (perp.m_82556_() < 1.0E-4) perp = new Vec3(1.0, 0.0, 0.0);
            Vec3 perp2 = perp.m_82537_(up).m_82541_();
            Vec3 dir = perp.m_82490_(Math.cos(ang)).m_82549_(perp2.m_82490_(Math.sin(ang)));
            Vec3 vel = up.m_82490_(0.22 + rng.nextDouble() * 0.20).m_82549_(dir.m_82490_(0.10 + rng.nextDouble() * 0.10))
                    .m_82520_(0.0, 0.08, 0.0);
            add(new Drop(summit, vel, time, 0.04f + rng.nextFloat() * 0.06f, 16f + rng.nextFloat() * 10f));
        }
        sound(summit, SoundEvents.f_12278_, 0.7f, 1.1f);
    }

    /** A pillar of seawater rising from the base, with its first burst of drops. */
    static void column(Vec3 base, float height, float radius, double time) {
        COLUMNS.add(new Column(base, radius, height, time, 24f));
        // Seeded by time only, so columns raised in the same tick share the same layout around
        // their bases.
        Random rng = new Random((long) (time * 19));
        for (int i = 0; i < 40; i++) {
            double ang = rng.nextDouble() * Math.PI * 2.0;
            double dist = radius * (0.6 + rng.nextDouble() * 0.6);
            Vec3 at = base.m_82520_(Math.cos(ang) * dist, rng.nextDouble() * height * 0.5, Math.sin(ang) * dist);
            Vec3 vel = new Vec3(Math.cos(ang) * 0.06, 0.25 + rng.nextDouble() * 0.30, Math.sin(ang) * 0.06);
            // Births spread over 4 ticks keep the column shedding after it appears.
            add(new Drop(at, vel, time + rng.nextDouble() * 4.0, 0.04f + rng.nextFloat() * 0.05f,
                    18f + rng.nextFloat() * 8f));
        }
        sound(base, SoundEvents.f_11775_, 1.0f, 0.9f);
        sound(base, SoundEvents.f_11917_, 0.9f, 0.8f);
    }

    /** Ball radius, growing from its spawn time toward its launch time. */
    private static float ballRadius(double[] ball, double now) {
        // ball[0] is the spawn tick and ball[1] the launch tick. Progress is scaled by 1.25, so
        // the input saturates at 80% of the way. Spawn 100, launch 120, now 116 gives min(1,
        // 16/20·1.25) = 1.0. The max(1, …) keeps a zero or negative span from dividing by zero.
        return (float) (0.25 + 1.45 * GlaiveChoreo.smooth(Math.min(1.0, (now - ball[0]) / Math.max(1.0, ball[1] - ball[0]) * 1.25)));
    }

    /** Position of a tracked ball above its entity's head, or null if the entity is gone. */
    private static Vec3 ballAt(int trackerId, float partialTick) {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        Entity e = level == null ? null : level.m_6815_(trackerId);
        return e == null ? null : e.m_20318_(partialTick).m_82520_(0.0, e.m_20206_() + 1.4, 0.0);
    }

    /** A ring wave spreading out from the origin, with an initial upward burst. */
    static void wave(Vec3 origin, float radius, double time) {
        WAVES.add(new Wave(origin, radius, time, 24f));
        Random rng = new Random((long) (time * 23));
        for (int i = 0; i < 90; i++) {
            double ang = rng.nextDouble() * Math.PI * 2.0;
            double dist = 0.5 + rng.nextDouble() * 1.2;
            Vec3 at = origin.m_82520_(Math.cos(ang) * dist, 0.2, Math.sin(ang) * dist);
            Vec3 vel = new Vec3(Math.cos(ang) * (0.18 + rng.nextDouble() * 0.20), 0.30 + rng.nextDouble() * 0.35,
                    Math.sin(ang) * (0.18 + rng.nextDouble() * 0.20));
            add(new Drop(at, vel, time + rng.nextDouble() * 1.5, 0.05f + rng.nextFloat() * 0.08f,
                    22f + rng.nextFloat() * 10f));
        }
        sound(origin, SoundEvents.f_11917_, 1.0f, 0.7f);
        sound(origin, SoundEvents.f_12278_, 1.0f, 0.8f);
        sound(origin, SoundEvents.f_12519_, 0.8f, 0.7f);
    }

    /** A seeded torrent of drops falling from above the brim. */
    static void cascade(Vec3 brim, double time) {
        Random rng = new Random((long) (time * 29) ^ (long) (brim.f_82479_ * 53.0));
        for (int i = 0; i < 28; i++) {
            Vec3 at = brim.m_82520_(rng.nextGaussian() * 0.4, 1.5 + rng.nextDouble() * 2.5, rng.nextGaussian() * 0.4);
            add(new Drop(at, new Vec3(rng.nextGaussian() * 0.02, -0.5 - rng.nextDouble() * 0.4, rng.nextGaussian() * 0.02),
                    time + rng.nextDouble() * 2.0, 0.05f + rng.nextFloat() * 0.06f, 14f));
        }
    }

    /**
     * Adds in order and evicts from index 0, so the earliest-added drops go first when over
     * MAX_DROPS.
     */
    private static void add(Drop drop) {
        DROPS.add(drop);
        while (DROPS.size() > MAX_DROPS) DROPS.remove(0);
    }

    private static void sound(Vec3 at, net.minecraft.sounds.SoundEvent event, float vol, float pitch) {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (level != null) {
            // Pitch is floored at 0.6.
            level.m_7785_(at.f_82479_, at.f_82480_, at.f_82481_, event, SoundSource.PLAYERS, vol, Math.max(0.6f, pitch), false);
        }
    }

    // ---- simulation ---------------------------------------------------------

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        // Only the END phase runs, so the simulation steps once per client tick.
        if (event.phase != TickEvent.Phase.END) return;
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        // Nothing steps while there is no level or the game is paused, so effects freeze in place.
        if (level == null || Minecraft.m_91087_().m_91104_()) return;
        // Game time in ticks; every born and life value is in these units.
        double now = level.m_46467_();

        // Column rain: halfway through its life each column sheds one burst of drops
        // spread up and down its shaft.
        COLUMNS.removeIf(c -> now - c.born > c.life);
        for (Column c : COLUMNS) {
            // The rained flag makes the burst fire once, on the first tick past half its life.
            if (c.rained || now - c.born < c.life * 0.5) continue;
            c.rained = true;
            Random rng = new Random((long) (now * 37) ^ (long) (c.base.f_82481_ * 11.0));
            for (int i = 0; i < 70; i++) {
                double ang = rng.nextDouble() * Math.PI * 2.0;
                double dist = c.radius * (0.3 + rng.nextDouble() * 1.4);
                Vec3 at = c.base.m_82520_(Math.cos(ang) * dist,
                        c.height * (0.15 + 0.85 * rng.nextDouble()), Math.sin(ang) * dist);
                add(new Drop(at, new Vec3(Math.cos(ang) * 0.07, -0.05 + rng.nextDouble() * 0.15, Math.sin(ang) * 0.07),
                        now + rng.nextDouble() * 3.0, 0.04f + rng.nextFloat() * 0.06f, 26f));
            }
            sound(c.base, SoundEvents.f_12541_, 0.6f, 1.3f);
        }

        // Balls: track each falling water performance until its launch; every tick drops
        // are drawn in from around the ball.
        GlaivePresentation.forEachPlaying((trackerId, pp) -> {
            // Only FALL performances whose look field 4 is 1 grow a ball.
            if (pp.move != GlaiveRules.Move.FALL || GlaiveLook.unpack(pp.look(), 4) != 1) return;
            double pAge = pp.age(now);
            // The first strike age is taken as the launch.
            double launchAt = pp.strikes[0];
            if (pAge < 0.0 || pAge >= launchAt) return;
            // computeIfAbsent fixes the ball's times at first sighting: {performance start, start
            // + launch age}. Example: now 500, pAge 8, launchAt 20 gives {492, 512}. Later ticks
            // never move them.
            BALLS.computeIfAbsent(trackerId, k -> new double[]{now - pAge, now - pAge + launchAt});
        });
        // A ball lingers 1 tick past its launch before removal.
        BALLS.entrySet().removeIf(e -> now > e.getValue()[1] + 1.0);
        for (Map.Entry<Integer, double[]> entry : BALLS.entrySet()) {
            Vec3 center = ballAt(entry.getKey(), 0.0f);
            if (center == null) continue;
            // Seeded per tick and per tracker id, so balls in the same tick differ.
            Random rng = new Random((long) (now * 43) + entry.getKey());
            float radius = ballRadius(entry.getValue(), now);
            for (int i = 0; i < 8; i++) {
                Vec3 dir = new Vec3(rng.nextGaussian(), rng.nextGaussian() * 0.6, rng.nextGaussian()).m_82541_()
                        .m_82490_(3.0 + rng.nextDouble() * 2.0);
                Vec3 at = center.m_82549_(dir);
                // pulled inward (with lift against gravity); life ends about when it reaches the ball's surface
                Vec3 vel = dir.m_82490_(-1.0).m_82541_().m_82490_(0.45).m_82520_(0.0, 0.27, 0.0);
                add(new Drop(at, vel, now, 0.05f + rng.nextFloat() * 0.05f,
                        (float) Math.max(3.0, (dir.m_82553_() - radius) / 0.45)));
            }
        }

        // Wave: during the first 80% of its life the spreading front throws spray off
        // its foamy crest.
        WAVES.removeIf(w -> now - w.born > w.life + 60.0f); // kept past its life for the wet stain's fade
        for (Wave w : WAVES) {
            double age = now - w.born;
            if (age < 0 || age > w.life * 0.8) continue;
            double travel = age / w.life;
            // Fraction of the full radius the front has reached, an ease-out on travel that hits
            // the full radius at travel 1/1.3 ≈ 0.77. At travel 0.5: 1 − 0.35^2.2 ≈ 0.90. Line 574
            // uses the same formula; if one changes without the other, the spray leaves from
            // somewhere other than the drawn crest.
            double front = w.radius * (1.0 - Math.pow(1.0 - Math.min(1.0, travel * 1.3), 2.2));
            Random rng = new Random((long) (now * 41) ^ (long) (w.at.f_82479_ * 13.0));
            for (int i = 0; i < 10; i++) {
                double ang = rng.nextDouble() * Math.PI * 2.0;
                // only foamy stretches of the crest throw spray
                if (foam(ang, age) < 0.50) continue;
                double r = front;
                // The spray lifts with the swell at its angle, on a sine over travel·1.15 like the
                // drawn crest.
                double up = 1.2 * swell(ang, age) * Math.sin(Math.PI * Math.min(1.0, travel * 1.15));
                Vec3 at = w.at.m_82520_(Math.cos(ang) * r, up, Math.sin(ang) * r);
                add(new Drop(at, new Vec3(Math.cos(ang) * 0.12, 0.18 + rng.nextDouble() * 0.15, Math.sin(ang) * 0.12),
                        now, 0.04f + rng.nextFloat() * 0.05f, 12f));
            }
        }

        // drops: ballistic integration with gravity and light drag, retire on landing
        Iterator<Drop> it = DROPS.iterator();
        while (it.hasNext()) {
            Drop d = it.next();
            // Expiry is checked before the queued test. Life counts from born, so a queued drop
            // cannot expire before it starts.
            if (now - d.born > d.life) {
                it.remove();
                continue;
            }
            if (now < d.born) continue; // queued spawn, not yet in flight
            // The pre-step position is kept so drop() can interpolate between the last two ticks
            // with the partial tick.
            d.px = d.x;
            d.py = d.y;
            d.pz = d.z;
            // Gravity is 0.045 per tick²; only horizontal speed loses 4% per tick, so falls are
            // not damped.
            d.vy -= 0.045;
            d.vx *= 0.96;
            d.vz *= 0.96;
            d.x += d.vx;
            d.y += d.vy;
            d.z += d.vz;
            // Landing is only tested while falling. A drop spawned inside a block with a collision
            // shape survives until its vertical speed turns negative there.
            if (d.vy < 0.0 && !level.m_8055_(net.minecraft.core.BlockPos.m_274561_(d.x, d.y, d.z))
                            .m_60812_(level, net.minecraft.core.BlockPos.m_274561_(d.x, d.y, d.z)).m_83281_()) {
                it.remove(); // landed
            }
        }
    }

    private static final class Drop {
        double x, y, z, px, py, pz, vx, vy, vz; // position, previous position (for interpolation) and velocity
        final double born;
        final float size, life;

        Drop(Vec3 at, Vec3 vel, double born, float size, float life) {
            x = px = at.f_82479_;
            y = py = at.f_82480_;
            z = pz = at.f_82481_;
            vx = vel.f_82479_;
            vy = vel.f_82480_;
            vz = vel.f_82481_;
            this.born = born;
            this.size = size;
            this.life = life;
        }
    }

    private static final class Column {
        final Vec3 base;
        final float radius, height, life;
        final double born;
        boolean rained;

        Column(Vec3 base, float radius, float height, double born, float life) {
            this.base = base;
            this.radius = radius;
            this.height = height;
            this.born = born;
            this.life = life;
        }
    }

    private record Wave(Vec3 at, float radius, double born, float life) {
    }

    // ---- rendering ----------------------------------------------------------

    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        if (ShaderCompat.skipStage()) return;
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_WEATHER) return;
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (level == null) return;

        // Hanging blades whose look selects water get a water sphere each frame.
        java.util.List<Vec3> hanging = new java.util.ArrayList<>();
        // Rebuilt every frame at the partial-tick time; only blades whose look field 3 is 1
        // qualify.
        GlaiveBlade.forEachHanging(level.m_46467_() + event.getPartialTick(), (pos, span) -> {
            if (GlaiveLook.unpack(span, 3) == 1) hanging.add(pos);
        });

        // Returns before touching the buffers when there is nothing to draw.
        if (DROPS.isEmpty() && COLUMNS.isEmpty() && WAVES.isEmpty() && hanging.isEmpty() && BALLS.isEmpty()) return;
        float pt = event.getPartialTick();
        double now = level.m_46467_() + pt;
        // All geometry is built relative to the camera position.
        Vec3 cam = event.getCamera().m_90583_();
        org.joml.Matrix4f matrix = LevelStageMatrix.forStage(event.getPoseStack());

        // The water pass is fully built and flushed before the foam pass starts, so foam is always
        // drawn over water.
        com.mojang.blaze3d.vertex.VertexConsumer water = BUFFERS.m_6299_(WATER);
        // pass 1: water — stains, wave bodies, columns, drops, spheres
        for (Wave wave : WAVES) wet(water, matrix, wave, cam, now);
        for (Wave wave : WAVES) wave(water, matrix, wave, cam, now, false);
        for (Column c : COLUMNS) column(water, matrix, c, cam, now, false);
        for (Drop d : DROPS) drop(water, matrix, d, cam, now, pt, false);
        for (Vec3 center : hanging) sphere(water, matrix, center, cam, now, false);
        for (Map.Entry<Integer, double[]> en : BALLS.entrySet()) {
            Vec3 c = ballAt(en.getKey(), pt);
            // A ball whose entity is missing is skipped this frame but kept until its expiry.
            if (c != null) sphere(water, matrix, c, cam, now, false, ballRadius(en.getValue(), now));
        }
        BUFFERS.m_109912_(WATER);
        // pass 2: foam — crests, column threads and ripples, spray tips, sphere rims
        com.mojang.blaze3d.vertex.VertexConsumer foam = BUFFERS.m_6299_(FOAM);
        for (Wave wave : WAVES) wave(foam, matrix, wave, cam, now, true);
        for (Column c : COLUMNS) column(foam, matrix, c, cam, now, true);
        for (Drop d : DROPS) drop(foam, matrix, d, cam, now, pt, true);
        for (Vec3 center : hanging) sphere(foam, matrix, center, cam, now, true);
        for (Map.Entry<Integer, double[]> en : BALLS.entrySet()) {
            Vec3 c = ballAt(en.getKey(), pt);
            if (c != null) sphere(foam, matrix, c, cam, now, true, ballRadius(en.getValue(), now));
        }
        BUFFERS.m_109912_(FOAM);
    }

    /** A velocity-stretched spindle, full at the nose and fading to the tail. */
    private static void drop(com.mojang.blaze3d.vertex.VertexConsumer buf, Matrix4f matrix, Drop d, Vec3 cam, double now,
            float partialTicks, boolean foamLayer) {
        double age = now - d.born;
        if (age < 0 || age > d.life) return;
        // Full until 70% of life, then linear to zero. With life 20, it fades between ticks 14 and
        // 20.
        float fade = 1.0f - (float) Mth.m_14008_((age - d.life * 0.7) / (d.life * 0.3), 0, 1);
        Vector3f nose = new Vector3f((float) (Mth.m_14139_(partialTicks, d.px, d.x) - cam.f_82479_),
                (float) (Mth.m_14139_(partialTicks, d.py, d.y) - cam.f_82480_),
                (float) (Mth.m_14139_(partialTicks, d.pz, d.z) - cam.f_82481_));
        Vector3f vel = new Vector3f((float) d.vx, (float) d.vy, (float) d.vz);
        float speed = vel.length();
        // The trail points against the velocity, with length size + 0.9·speed. A drop at rest gets
        // an upward stub of its size. normalize() mutates vel after speed has been read.
        Vector3f trail = speed < 1.0E-4f ? new Vector3f(0, d.size, 0)
                : vel.normalize().mul(-(d.size + speed * 0.9f));
        // A separate copy, because mul() below changes it in place. The foam spindle is 60% as
        // long as the water one.
        Vector3f tail = new Vector3f(trail);
        Vector3f facing = new Vector3f(nose).negate().normalize();
        if (foamLayer) {
            spindle(buf, matrix, nose, new Vector3f(nose).add(tail.mul(0.6f)), facing,
                    d.size * 0.35f, FOAM_RGB, 0.70f * fade);
        } else {
            spindle(buf, matrix, nose, new Vector3f(nose).add(trail), facing,
                    d.size, SHALLOW, 0.80f * fade);
        }
    }

    /**
     * A water column: a braid of ribbon strands orbiting the axis and arcing over the
     * crown, a core shaft (water pass) or rising foam threads (foam pass), splash bands
     * at the base early on, and foam ripples spreading on the ground.
     */
    private static void column(com.mojang.blaze3d.vertex.VertexConsumer buf, Matrix4f matrix, Column c, Vec3 cam, double now, boolean foamLayer) {
        double age = now - c.born;
        if (age < 0 || age > c.life) return;
        float ageF = (float) age;
        float grow = ageF / c.life;
        // rise over the first 4 ticks; after about half its life the column sheds: the top
        // sinks and the base draws up as it thins out.
        float rise = (float) GlaiveChoreo.smooth(Math.min(1.0, age / 4.0));
        // Shedding starts at 48% of life and runs 0 to 1 over the rest. With a life of 24 it
        // starts at tick 11.52.
        float shed = (float) GlaiveChoreo.smooth(Math.max(0, (grow - 0.48f) / 0.52f));
        // By the end the top has sunk to half height and the base has risen to 35% of the height.
        float topY = c.height * rise * (1.0f - 0.5f * shed);
        float botY = c.height * 0.35f * shed * shed; // base draws up after the supply stops
        float density = 1.0f - shed; // the body thins as it scatters
        float radius = c.radius;
        Vector3f base = new Vector3f(
                (float) (c.base.f_82479_ - cam.f_82479_),
                (float) (c.base.f_82480_ - cam.f_82480_),
                (float) (c.base.f_82481_ - cam.f_82481_));

        int strands = 11;
        int segments = 18;
        int tailSegs = 9; // the part that arcs over the crown and falls away
        for (int s = 0; s < strands; s++) {
            float baseAngle = (float) (Math.PI * 2.0 * s / strands) + 0.4f * Mth.m_14031_(s * 1.7f);
            float gait = 0.07f + 0.025f * (s % 3);
            float spread = radius * (0.70f + 0.35f * (0.5f + 0.5f * Mth.m_14031_(s * 12.9898f)));
            float coreRadius = radius * (0.20f + 0.07f * (s % 3));
            // 19 shaft points (u = 0..1) plus 9 tail points. Index `segments` ends the shaft at u
            // = 1; the tail starts at u = 1/9.
            int total = segments + tailSegs + 1;
            Vector3f[] pts = new Vector3f[total];
            float[] widths = new float[total];
            float[] alphas = new float[total];
            for (int i = 0; i < total; i++) {
                float y, orbit, phase, w, alpha;
                if (i <= segments) {
                    float u = (float) i / segments;
                    y = Mth.m_14179_(u, botY, topY);
                    // the orbit narrows toward the crown, with a travelling wobble
                    orbit = spread * (1.0f - 0.48f * u) * (1.0f + 0.12f * Mth.m_14031_(u * 9.0f - ageF * 0.5f + s));
                    phase = baseAngle + u * 2.4f + ageF * gait;
                    w = coreRadius * (1.0f - 0.35f * u); // filaments taper upward
                    alpha = 0.45f + 0.55f * Mth.m_14036_(u * 5.0f, 0, 1); // fades in over the lowest fifth
                } else {
                    // the flow arcs over the crown and falls around the shaft, dropping
                    // faster once the column sheds
                    float u = (float) (i - segments) / tailSegs;
                    y = topY + radius * 0.85f * Mth.m_14031_(u * 2.2f) * (1.0f - 0.3f * shed) - u * u * radius * (1.1f + 2.6f * shed);
                    orbit = spread * 0.52f + radius * 1.6f * u * rise;
                    phase = baseAngle + 2.4f + ageF * gait + u * 0.35f;
                    w = coreRadius * 0.7f * (1.0f - 0.45f * u);
                    alpha = 1.0f - u;
                }
                widths[i] = w;
                pts[i] = new Vector3f(base).add(Mth.m_14089_(phase) * orbit, y, Mth.m_14031_(phase) * orbit);
                // bright pulses travelling up the strand
                float branch = 0.5f + 0.5f * Mth.m_14031_(y * 2.1f - ageF * 1.15f + s * 1.3f);
                // The foam pass cubes the pulse so only its peaks show; water keeps a 0.27 floor.
                alphas[i] = density * alpha * (foamLayer ? 0.48f * branch * branch * branch : 0.27f + 0.33f * branch);
            }
            strand(buf, matrix, pts, widths, alphas, foamLayer ? FOAM_RGB : (s % 3 == 0 ? DEEP : s % 3 == 1 ? SEA : SHALLOW), foamLayer ? 0.30f : 1.0f);
        }

        // ---- core: a central shaft in the water pass, rising foam threads in the foam pass ----
        int lipSegs = 12;
        // These arrays are overwritten for each foam thread. strand() consumes them immediately,
        // so every index must be rewritten before each call.
        Vector3f[] lipPts = new Vector3f[lipSegs + 1];
        float[] lipW = new float[lipSegs + 1];
        float[] lipA = new float[lipSegs + 1];
        if (!foamLayer) {
            for (int i = 0; i <= lipSegs; i++) {
                float u = (float) i / lipSegs;
                lipPts[i] = new Vector3f(base).add(0, Mth.m_14179_(u, botY, topY + radius * 0.4f), 0);
                lipW[i] = radius * (0.55f - 0.25f * u);
                lipA[i] = density * 0.4f * (1.0f - 0.6f * u * u);
            }
            strand(buf, matrix, lipPts, lipW, lipA, DEEP, 1.0f);
        } else {
            for (int strand = 0; strand < 7; strand++) {
                float phase = strand * 0.9f + ageF * 0.2f;
                for (int i = 0; i <= lipSegs; i++) {
                    float u = (float) i / lipSegs;
                    float y = Mth.m_14179_(u, botY, topY + radius * 0.3f);
                    lipPts[i] = new Vector3f(base).add(Mth.m_14089_(phase) * radius * 0.22f, y, Mth.m_14031_(phase) * radius * 0.22f);
                    lipW[i] = radius * 0.07f;
                    // sharp rising pulses of foam
                    float boil = 0.5f + 0.5f * Mth.m_14031_(y * 3.2f - ageF * 2.2f + strand * 2.1f);
                    lipA[i] = density * 0.42f * boil * boil * boil * boil * (1.0f - 0.4f * u);
                }
                strand(buf, matrix, lipPts, lipW, lipA, FOAM_RGB, 1.0f);
            }
        }

        // ---- splash bands: short arcs thrown outward from the base during the first 12 ticks ----
        if (age < 12.0) {
            float held = (float) GlaiveChoreo.smooth(Math.min(1.0, age / 3.0));
            // Ramps in over 3 ticks, then falls linearly to zero at tick 12.
            float layFade = held * (1.0f - ageF / 12.0f);
            for (int ringIndex = 0; ringIndex < 14; ringIndex++) {
                float baseAngle = (float) (Math.PI * 2.0 * ringIndex / 14.0) + 0.2f * Mth.m_14031_(ringIndex * 5.3f);
                float ringRadius = radius * (0.80f + 0.50f * (0.5f + 0.5f * Mth.m_14031_(ringIndex * 3.1f)));
                int r = 6;
                Vector3f[] band = new Vector3f[r + 1];
                float[] bandW = new float[r + 1];
                float[] bandA = new float[r + 1];
                for (int seg = 0; seg <= r; seg++) {
                    float u = (float) seg / r;
                    float outward = radius * (0.75f + 1.50f * u * layFade);
                    band[seg] = new Vector3f(base).add(
                            Mth.m_14089_(baseAngle) * outward,
                            ringRadius * Mth.m_14031_(u * (float) Math.PI) * layFade + 0.05f,
                            Mth.m_14031_(baseAngle) * outward);
                    bandW[seg] = radius * 0.32f * (1.0f - 0.6f * u);
                    bandA[seg] = layFade * (1.0f - 0.75f * u) * (foamLayer ? 0.55f : 0.40f);
                }
                strand(buf, matrix, band, bandW, bandA, foamLayer ? FOAM_RGB : SEA, foamLayer ? 0.45f : 1.0f);
            }
        }
        if (foamLayer) {
            for (int i = 0; i < 3; i++) {
                // Three ripples staggered 3.5 ticks apart, each shown for 16 ticks.
                float t = ageF - i * 3.5f;
                if (t < 0 || t > 16.0f) continue;
                // Radius grows by 0.24·radius per tick from 1.1·radius. For radius 2 at t = 8:
                // 6.04 wide, half-width 0.24, alpha 0.25.
                ripple(buf, matrix, base, radius * (1.10f + t * 0.24f), 0.16f + t * 0.01f, 0.5f * (1.0f - t / 16.0f));
            }
        }
    }

    /**
     * Tapered ribbon through consecutive points, turned toward the camera: brightest along
     * the centre line and fading to both edges.
     */
    private static void strand(com.mojang.blaze3d.vertex.VertexConsumer buf, Matrix4f matrix, Vector3f[] pts,
            float[] widths, float[] alphas, float[] rgb, float gain) {
        int n = pts.length;
        Vector3f[] side = new Vector3f[n];
        for (int i = 0; i < n; i++) {
            // Central difference; the ends fall back to one-sided differences.
            Vector3f tangent = new Vector3f(pts[Math.min(n - 1, i + 1)]).sub(pts[Math.max(0, i - 1)]);
            // The camera is at the origin in these camera-relative points, so crossing with −p
            // makes the ribbon's width face the viewer.
            Vector3f viewPerp = tangent.cross(new Vector3f(pts[i]).negate(), new Vector3f());
            // falls back to the x axis when the tangent lies along the view ray
            side[i] = viewPerp.lengthSquared() < 1.0E-10f ? new Vector3f(1.0f, 0.0f, 0.0f) : viewPerp.normalize();
        }
        for (int i = 0; i + 1 < n; i++) {
            // Skips segments too faint to see at both ends.
            if (alphas[i] <= 0.004f && alphas[i + 1] <= 0.004f) continue;
            Vector3f l0 = new Vector3f(side[i]).mul(widths[i] * gain);
            Vector3f l1 = new Vector3f(side[i + 1]).mul(widths[i + 1] * gain);
            // one half of the ribbon
            quad(buf, matrix, new Vector3f(pts[i]).sub(l0), pts[i], pts[i + 1], new Vector3f(pts[i + 1]).sub(l1), rgb, 0.0f, alphas[i], alphas[i + 1], 0.0f);
            // other half
            quad(buf, matrix, pts[i], new Vector3f(pts[i]).add(l0), new Vector3f(pts[i + 1]).add(l1), pts[i + 1], rgb, alphas[i], 0.0f, 0.0f, alphas[i + 1]);
        }
    }

    /** A flat foam ring just above the ground, brightest along its centre circle. */
    private static void ripple(com.mojang.blaze3d.vertex.VertexConsumer buf, Matrix4f matrix, Vector3f ground, float r, float half, float alpha) {
        if (alpha <= 0.01f) return;
        int seg = 40;
        for (int i = 0; i < seg; i++) {
            double a0 = Math.PI * 2.0 * i / seg;
            double a1 = Math.PI * 2.0 * (i + 1) / seg;
            // the ring wobbles along its circumference
            float wob0 = 1.0f + 0.08f * Mth.m_14031_((float) a0 * 5.0f);
            float wob1 = 1.0f + 0.08f * Mth.m_14031_((float) a1 * 5.0f);
            Vector3f d0 = new Vector3f((float) Math.cos(a0), 0, (float) Math.sin(a0));
            Vector3f d1 = new Vector3f((float) Math.cos(a1), 0, (float) Math.sin(a1));
            // Inner, centre and outer circles, lifted 0.03 off the ground.
            Vector3f in0 = new Vector3f(ground).add(new Vector3f(d0).mul(r * wob0 - half)).add(0, 0.03f, 0);
            Vector3f in1 = new Vector3f(ground).add(new Vector3f(d1).mul(r * wob1 - half)).add(0, 0.03f, 0);
            Vector3f mid0 = new Vector3f(ground).add(new Vector3f(d0).mul(r * wob0)).add(0, 0.03f, 0);
            Vector3f mid1 = new Vector3f(ground).add(new Vector3f(d1).mul(r * wob1)).add(0, 0.03f, 0);
            Vector3f out0 = new Vector3f(ground).add(new Vector3f(d0).mul(r * wob0 + half)).add(0, 0.03f, 0);
            Vector3f out1 = new Vector3f(ground).add(new Vector3f(d1).mul(r * wob1 + half)).add(0, 0.03f, 0);
            quad(buf, matrix, in0, in1, mid1, mid0, FOAM_RGB, 0, 0, alpha, alpha);
            quad(buf, matrix, mid0, mid1, out1, out0, FOAM_RGB, alpha, alpha, 0, 0);
        }
    }

    /** A spreading ring wave: a back slope rising to the crest, a face down to the lip, and a
     * short trailing band; the foam pass draws the crest-to-lip band only. */
    private static void wave(com.mojang.blaze3d.vertex.VertexConsumer buf, Matrix4f matrix, Wave wave, Vec3 cam, double now, boolean foamLayer) {
        double age = now - wave.born;
        if (age < 0 || age > wave.life) return;
        float travel = (float) (age / wave.life);
        // Same front formula as the spray in tick(); keep the two identical.
        float radius = wave.radius * (float) (1.0 - Math.pow(1.0 - Math.min(1.0, travel * 1.3), 2.2));
        // The crest rises and falls with sin(π·travel·1.15): it peaks near travel 0.43 at about
        // 1.32 and is flat again by travel ≈ 0.87. The early return below then hides the body,
        // although the wave record lives on for the wet stain.
        float crestY = 1.6f * (float) Math.sin(Math.PI * Math.min(1.0, travel * 1.15)) * (1.0f - 0.4f * travel);
        float thick = 0.9f + 1.2f * travel; // the body broadens as it travels
        if (crestY < 0.03f) return;
        Vector3f ground = new Vector3f((float) (wave.at.f_82479_ - cam.f_82479_), (float) (wave.at.f_82480_ - cam.f_82480_) + 0.02f, (float) (wave.at.f_82481_ - cam.f_82481_));
        int seg = 40;
        float fade = 1.0f - travel * travel; // fades out over the wave's life
        for (int i = 0; i < seg; i++) {
            double a0 = Math.PI * 2.0 * i / seg;
            double a1 = Math.PI * 2.0 * (i + 1) / seg;
            // surface field shared with the spray so crest and spray stay consistent
            float h0 = crestY * swell(a0, age);
            float h1 = crestY * swell(a1, age);
            Vector3f d0 = new Vector3f((float) Math.cos(a0), 0, (float) Math.sin(a0));
            Vector3f d1 = new Vector3f((float) Math.cos(a1), 0, (float) Math.sin(a1));
            // Clamped at the centre so a young wave smaller than its thickness does not fold
            // through the origin.
            Vector3f inBack0 = new Vector3f(ground).add(new Vector3f(d0).mul(Math.max(0.0f, radius - thick)));
            Vector3f inBack1 = new Vector3f(ground).add(new Vector3f(d1).mul(Math.max(0.0f, radius - thick)));
            Vector3f front0 = new Vector3f(ground).add(new Vector3f(d0).mul(radius - thick * 0.25f)).add(0, h0, 0);
            Vector3f front1 = new Vector3f(ground).add(new Vector3f(d1).mul(radius - thick * 0.25f)).add(0, h1, 0);
            Vector3f lip0 = new Vector3f(ground).add(new Vector3f(d0).mul(radius)).add(0, h0 * 0.35f, 0);
            Vector3f lip1 = new Vector3f(ground).add(new Vector3f(d1).mul(radius)).add(0, h1 * 0.35f, 0);
            Vector3f tail0 = new Vector3f(ground).add(new Vector3f(d0).mul(radius + 0.15f));
            Vector3f tail1 = new Vector3f(ground).add(new Vector3f(d1).mul(radius + 0.15f));
            if (foamLayer) {
                // foam covers the same crest-to-lip band as the water pass
                float f0 = foam(a0, age), f1 = foam(a1, age);
                quad(buf, matrix, front0, front1, lip1, lip0, FOAM_RGB, 0.8f * fade * f0, 0.8f * fade * f1, 0.15f * fade * f0, 0.15f * fade * f1);
            } else {
                quad(buf, matrix, inBack0, inBack1, front1, front0, DEEP, 0.3f * fade, 0.3f * fade, 0.55f * fade, 0.55f * fade);
                quad(buf, matrix, front0, front1, lip1, lip0, SEA, 0.5f * fade, 0.5f * fade, 0.38f * fade, 0.38f * fade);
                quad(buf, matrix, lip0, lip1, tail1, tail0, DEEP, 0.4f * fade, 0.4f * fade, 0.05f * fade, 0.05f * fade);
            }
        }
    }

    /** The wave's height field around the ring, shared by the body and its spray. */
    private static float swell(double ang, double age) {
        // Ranges over about 1 ± 0.44, that is 0.56 to 1.44.
        return (float) (1.0
                + 0.22 * Math.sin(ang * 3.0 + age * 0.21)
                + 0.14 * Math.sin(ang * 7.0 - age * 0.33)
                + 0.08 * Math.sin(ang * 13.0 + 1.7));
    }

    /** Where the surface shears into foam: turbulence-gated crest breakdown. */
    private static float foam(double ang, double age) {
        // field lies in 0..1. The mapping clears 0.5, the spray threshold, only for field ≥ 0.5.
        // The 0.08 floor leaves calm stretches faintly foamed.
        double field = 0.5 + 0.5 * Math.sin(ang * 9.0 + age * 0.4) * Math.sin(ang * 4.0 - age * 0.15 + 2.0);
        return (float) Mth.m_14008_(field * 1.4 - 0.2, 0.08, 1.0); // long calm stretches, white-water bursts
    }

    /** The wave's after-image: a dark wet stain on the ground, fading over 60 ticks after the wave ends. */
    private static void wet(com.mojang.blaze3d.vertex.VertexConsumer buf, Matrix4f matrix, Wave wave, Vec3 cam, double now) {
        double age = now - wave.born;
        if (age < 0) return;
        // The fade only starts once the wave's life is over and completes 60 ticks later. tick()
        // removes the wave at that same point, life + 60.
        float fade = (float) Mth.m_14008_((age - wave.life) / 60.0, 0, 1);
        // The stain reaches full radius at 75% of the wave's life, then shrinks by up to 35% as it
        // fades.
        float stain = wave.radius * (float) Math.min(1.0, age / (wave.life * 0.75)) * (1.0f - 0.35f * fade);
        float opacity = 0.32f * (1.0f - fade);
        if (opacity <= 0.01f || stain < 0.1f) return;
        Vector3f c = new Vector3f((float) (wave.at.f_82479_ - cam.f_82479_), (float) (wave.at.f_82480_ - cam.f_82480_) + 0.015f, (float) (wave.at.f_82481_ - cam.f_82481_));
        int seg = 36;
        float[] water = {0.02f, 0.06f, 0.10f}; // dark, cool tint with no highlight
        for (int i = 0; i < seg; i++) {
            double a0 = Math.PI * 2.0 * i / seg;
            double a1 = Math.PI * 2.0 * (i + 1) / seg;
            // the stain edge is wavy, not a perfect circle
            float r0 = stain * (0.9f + 0.1f * Mth.m_14031_((float) a0 * 7.0f));
            float r1 = stain * (0.9f + 0.1f * Mth.m_14031_((float) a1 * 7.0f));
            Vector3f e0 = new Vector3f(c).add((float) Math.cos(a0) * r0, 0, (float) Math.sin(a0) * r0);
            // full at the centre, fading toward the edge
            quad(buf, matrix, c, c, new Vector3f(c).add((float) Math.cos(a1) * r1, 0, (float) Math.sin(a1) * r1), e0,
                    water, opacity, opacity, opacity * 0.4f, opacity * 0.4f);
        }
    }

    /** A lumpy water sphere of the default size, with a fresnel-like bright rim. */
    private static void sphere(com.mojang.blaze3d.vertex.VertexConsumer buf, Matrix4f matrix, Vec3 center, Vec3 cam, double now, boolean foamPass) {
        sphere(buf, matrix, center, cam, now, foamPass, 1.85f);
    }

    /** Sized variant, used by the growing balls. */
    private static void sphere(com.mojang.blaze3d.vertex.VertexConsumer buf, Matrix4f matrix, Vec3 center, Vec3 cam, double now, boolean foamPass, float radius) {
        Vector3f c = new Vector3f((float) (center.f_82479_ - cam.f_82479_), (float) (center.f_82480_ - cam.f_82480_), (float) (center.f_82481_ - cam.f_82481_));
        int stacks = 12, slices = 20;
        for (int a = 0; a < stacks; a++) {
            double pa0 = Math.PI * a / stacks, pa1 = Math.PI * (a + 1) / stacks;
            for (int b = 0; b < slices; b++) {
                double ta0 = Math.PI * 2 * b / slices, ta1 = Math.PI * 2 * (b + 1) / slices;
                Vector3f[] quadPts = {
                        point(pa0, ta0, now),
                        point(pa0, ta1, now),
                        point(pa1, ta1, now),
                        point(pa1, ta0, now),
                };
                float[] aa = new float[4];
                for (int i = 0; i < 4; i++) {
                    Vector3f world = new Vector3f(quadPts[i]).mul(radius).add(c);
                    // Fresnel-like term: (1 − |normal · toCamera|)^2.5. The unwobbled unit
                    // direction serves as the normal, and the camera sits at the origin. Edge-on
                    // faces give 1; dot 0.5 gives about 0.18.
                    float f = (float) Math.pow(1.0f - Math.abs(new Vector3f(quadPts[i]).normalize().dot(new Vector3f(world).negate().normalize())), 2.5);
                    // The water pass keeps a 0.08 floor so the sphere face toward the camera is
                    // not fully clear.
                    aa[i] = foamPass ? 0.45f * f : 0.08f + 0.42f * f;
                    quadPts[i] = world;
                }
                quad(buf, matrix, quadPts[0], quadPts[1], quadPts[2], quadPts[3], foamPass ? FOAM_RGB : SEA, aa[0], aa[1], aa[2], aa[3]);
            }
        }
    }

    private static Vector3f point(double phi, double theta, double now) {
        // The surface wobbles by up to ±5.5% and drifts with time.
        float wobble = 1.0f + 0.035f * (float) Math.sin(phi * 4.0 + theta * 3.0 + now * 0.12) + 0.020f * (float) Math.sin(theta * 5.0 - now * 0.2);
        return new Vector3f(
                (float) (Math.sin(phi) * Math.cos(theta)),
                (float) Math.cos(phi),
                (float) (Math.sin(phi) * Math.sin(theta))).mul(wobble);
    }

    /** One spindle: nose (full), bulged mid (lateral width), tapered tail (zero). */
    private static void spindle(com.mojang.blaze3d.vertex.VertexConsumer buf, Matrix4f matrix,
            Vector3f nose, Vector3f tail, Vector3f cameraDir, float width, float[] rgb, float alpha) {
        if (alpha <= 0.01f) return;
        // The width runs perpendicular to both the spindle and the view. If the spindle points
        // along the view, fall back to view × up. If that also vanishes (a vertical view), nothing
        // is drawn.
        Vector3f side = new Vector3f(tail).sub(nose).cross(cameraDir);
        if (side.lengthSquared() < 1.0E-10f) side = new Vector3f(cameraDir).cross(new Vector3f(0, 1, 0));
        if (side.lengthSquared() < 1.0E-10f) return;
        side.normalize().mul(width);
        // The widest point sits 30% of the way from the nose.
        Vector3f bulge = new Vector3f(nose).lerp(tail, 0.3f);
        vertex(buf, matrix, nose, rgb, alpha);
        vertex(buf, matrix, new Vector3f(bulge).add(side), rgb, alpha);
        // The tail vertex has alpha 0, so the spindle fades along its length.
        vertex(buf, matrix, tail, rgb, 0.0f);
        vertex(buf, matrix, new Vector3f(bulge).sub(side), rgb, alpha);
    }

    private static void quad(com.mojang.blaze3d.vertex.VertexConsumer buf, Matrix4f matrix,
            Vector3f a, Vector3f b, Vector3f c, Vector3f d, float[] rgb, float a0, float a1, float a2, float a3) {
        vertex(buf, matrix, a, rgb, a0);
        vertex(buf, matrix, b, rgb, a1);
        vertex(buf, matrix, c, rgb, a2);
        vertex(buf, matrix, d, rgb, a3);
    }

    private static void vertex(com.mojang.blaze3d.vertex.VertexConsumer buf, Matrix4f matrix, Vector3f p, float[] rgb, float alpha) {
        // The clamp keeps products of gains and fades that stray outside 0..1 valid.
        buf.m_252986_(matrix, p.x, p.y, p.z)
            .m_85950_(rgb[0], rgb[1], rgb[2], Mth.m_14036_(alpha, 0.0f, 1.0f))
            .m_5752_();
    }

    /** Render types for the water and foam passes. */
    private static final class Types extends RenderType {
        /**
         * Extends RenderType only to reach its protected state fields; nothing here constructs a
         * Types.
         */
        private Types(String name, VertexFormat format, VertexFormat.Mode mode, int buffer,
                boolean hot, boolean late, Runnable onStart, Runnable onEnd) {
            super(name, format, mode, buffer, hot, late, onStart, onEnd);
        }

        static RenderType water() {
            // vertex() writes position and colour only, and this vertex format must match that
            // layout.
            return RenderType.m_173215_("fantasyweapons_glaive_tide_water", DefaultVertexFormat.f_85815_,
                    VertexFormat.Mode.QUADS, 32768, false, true,
                    RenderType.CompositeState.m_110628_()
                            .m_173292_(f_173104_)
                            .m_110685_(f_110139_)
                            .m_110661_(f_110110_)
                            .m_110663_(f_110113_)
                            .m_110687_(f_110115_)
                            .m_110691_(false));
        }

        /** The foam pass, drawn through Bloom's dimmed output. */
        static RenderType foam() {
            return RenderType.m_173215_("fantasyweapons_glaive_tide_foam", DefaultVertexFormat.f_85815_,
                    VertexFormat.Mode.QUADS, 32768, false, true,
                    RenderType.CompositeState.m_110628_()
                            .m_173292_(f_173104_)
                            .m_110685_(f_110136_)
                            .m_110661_(f_110110_)
                            .m_110675_(Bloom.dimOutput())
                            .m_110663_(f_110113_)
                            .m_110687_(f_110115_)
                            .m_110691_(false));
        }
    }
}
