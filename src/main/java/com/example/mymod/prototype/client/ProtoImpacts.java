package com.example.mymod.prototype.client;

import com.example.mymod.prototype.MotionActor;
import com.example.mymod.prototype.MotionTimeline;
import com.example.mymod.prototype.ProtoChoreo;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

/**
 * Client-side hit reactions for motion actors: when a living entity within reach of a MotionActor
 * starts a new hurt animation, an impact is recorded at the closest point of the actor's visible
 * weapons. The actor's timeline is briefly held back and eased forward again, and each impact is
 * drawn as a flash, ring, streaks and sparks. Visual only.
 *
 * Detection: rising edges of entity hurt-time near a MotionActor, so no per-attack code is needed.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
public final class ProtoImpacts {
    private ProtoImpacts() {}

    private static ClientLevel owner;

    /**
     * Impacts and HURT hold entity ids, which only mean something within one level, so both are
     * dropped whenever the client level changes.
     */
    private static void bind() {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (level != owner) {
            owner = level;
            IMPACTS.clear();
            HURT.clear();
        }
    }

    record Impact(int boss, double at, Vec3 point, Vec3 along, float weight, int victim,
                  float[] tint, boolean lit) {}

    private static final List<Impact> IMPACTS = new ArrayList<>();
    private static final Map<Integer, Integer> HURT = new HashMap<>();

    private static final double HOLD = 1.6;    // ticks the actor's timeline is held back after an impact
    private static final double CATCH = 3.0;   // ticks the recoil eases back over

    // === Detection =================================================================================

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        bind();
        if (mc.f_91073_ == null) { IMPACTS.clear(); HURT.clear(); return; }
        // While paused, nothing is detected and HURT keeps its last values.
        if (mc.m_91104_()) return;
        double now = mc.f_91073_.m_46467_();

        // Impacts are dropped after 60 ticks, well past the longest window that reads them (12
        // ticks).
        IMPACTS.removeIf(i -> now - i.at > 60);

        Map<Integer, Integer> next = new HashMap<>();
        for (Entity entity : mc.f_91073_.m_104735_()) {
            if (!(entity instanceof MotionActor actor)) continue;
            LivingEntity boss = actor.motionEntity();
            MotionTimeline tl = actor.motion();
            double artTime = actor.artTime(0);
            // Actors with an empty timeline, or an art time outside it, produce no impacts.
            if (tl.length() == 0 || artTime < 0 || artTime >= tl.length()) continue;

            ProtoChoreo.Frame frame = null;   // built lazily, once per actor, on the first hit
            for (LivingEntity victim : mc.f_91073_.m_6443_(
                    LivingEntity.class, boss.m_20191_().m_82400_(18), e -> !(e instanceof MotionActor))) {
                int ht = victim.f_20916_;
                next.put(victim.m_19879_(), ht);
                // A hit counts only when this value rises above the one stored last tick (0 if
                // unseen) and is at most one below f_20917_, so a value left over from an earlier
                // hit never triggers again.
                if (ht <= HURT.getOrDefault(victim.m_19879_(), 0) || ht < victim.f_20917_ - 1) continue;

                if (frame == null) frame = tl.frame(artTime, now);
                Vec3 chestish = victim.m_20191_().m_82399_();
                Vec3 point = chestish, along = new Vec3(0, 1, 0);
                double best = Double.MAX_VALUE;
                for (int w = 0; w < 3; w++) {
                    if (!tl.weaponVisible(w)) continue;
                    Vec3[] edge = ProtoChoreo.edge(w, frame.weapons()[w]);
                    for (int i = 0; i < edge.length; i++) {
                        double d = edge[i].m_82557_(chestish);
                        if (d < best) {
                            best = d;
                            point = edge[i];
                            // Neighbours are clamped at the ends, giving a one-sided difference
                            // there. A zero-length segment keeps the previous direction, which
                            // starts as straight up.
                            Vec3 prev = edge[Math.max(0, i - 1)], post = edge[Math.min(edge.length - 1, i + 1)];
                            along = post.m_82546_(prev).m_82556_() < 1e-6 ? along : post.m_82546_(prev).m_82541_();
                        }
                    }
                }
                // 9.0 is compared against the value best was built from on line 97. Above it, the
                // impact also gets weight 1.5 instead of 1.0.
                if (best > 9.0) point = chestish;               // no weapon near: the hit shows at the victim's centre
                else point = point.m_165921_(chestish, 0.45);   // blend the weapon contact toward the victim's centre
                float scale = best > 9.0 ? 1.5F : 1.0F;

                IMPACTS.add(new Impact(boss.m_19879_(), now, point, along, scale, victim.m_19879_(),
                        actor.tint() != null ? actor.tint() : new float[]{0.62F, 0.38F, 1.0F}, actor.lit()));

                mc.f_91073_.m_7785_(point.f_82479_, point.f_82480_, point.f_82481_,
                        SoundEvents.f_12316_, SoundSource.HOSTILE, 1.3F,
                        0.55F + 0.1F * new Random(victim.m_19879_() * 31L + (long) now).nextFloat(), false);
                mc.f_91073_.m_7785_(point.f_82479_, point.f_82480_, point.f_82481_,
                        SoundEvents.f_12514_, SoundSource.HOSTILE, 0.9F, 0.6F, false);
            }
        }
        // HURT is replaced wholesale, so victims that left the 18-block box are forgotten rather
        // than kept with stale values.
        HURT.clear();
        HURT.putAll(next);
    }

    // === Recoil + reaction ===========================================================================

    /**
     * The actor's visual art time: its timeline's visual time, held back after the actor's recent
     * impacts and then eased forward again.
     */
    public static double visual(MotionActor actor, double base, double now) {
        bind();
        MotionTimeline tl = actor.motion();
        double raw = tl.visual(base);
        double offset = 0;
        double ghost = Double.NEGATIVE_INFINITY;   // pose the actor had when the hit landed
        for (Impact hit : IMPACTS) {
            if (hit.boss != actor.motionEntity().m_19879_()) continue;
            double dt = now - hit.at;
            if (dt < 0) continue;
            // Ghost is taken only within HOLD + 3 ticks of a hit. Outside that window it stays at
            // negative infinity, so the lower bound has no effect.
            if (dt < HOLD + 3.0) ghost = Math.max(ghost, tl.visual(base - dt));
            // Hold back at 0.85 per tick, then ease the offset out over three ticks; the spring
            // starts at the held value so the handoff is continuous.
            double spring = 1.36;
            if (dt < HOLD) offset = Math.max(offset, dt * 0.85);
            else if (dt < HOLD + 3.0)
                offset = Math.max(offset, spring * (1.0 - ProtoChoreo.smooth((dt - HOLD) / 3.0)));
        }
        // Never fall back behind the pose at impact, and never run ahead of the current pose.
        return Math.max(raw - Math.min(offset, HOLD), Math.min(ghost, raw));
    }

    /** Shake strength for the local player: strongest when they are hit, weaker for nearby impacts. */
    static float felt(float partial) {
        bind();
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || mc.f_91074_ == null) return 0;
        double now = mc.f_91073_.m_46467_() + partial;
        float shake = 0;
        for (Impact hit : IMPACTS) {
            double dt = now - hit.at;
            if (dt < 0 || dt > 7) continue;
            // The quadratic fade runs from 1 at dt 0 to 0 at dt 7, for example 0.25 at dt 3.5.
            float envelope = (float) Math.pow(1.0 - dt / 7.0, 2.0);
            // Hits on the local player are capped at 1, so the larger weight of a hit with no
            // weapon near does not shake harder.
            if (hit.victim == mc.f_91074_.m_19879_()) shake = Math.max(shake, envelope * Math.min(1.0F, hit.weight));
            else {
                double distance = mc.f_91074_.m_20182_().m_82554_(hit.point);
                // Nearby hits are scaled by 0.35 and fade linearly to zero at 10 blocks. For
                // example, a weight 1 hit at dt 0 and 5 blocks away gives 0.175.
                shake = Math.max(shake, envelope * hit.weight * 0.35F * (float) Math.max(0, 1.0 - distance / 10.0));
            }
        }
        return shake;
    }

    // === Impact VFX =================================================================================

    static void draw(VertexConsumer out, Matrix4f pose, Vec3 eye, double now) {
        bind();
        for (Impact hit : IMPACTS) {
            double dt = now - hit.at;
            if (dt < 0 || dt > 12) continue;
            Vec3 center = hit.point;
            float scale = hit.weight;

            // Flash orb: white-hot pop that swells then fades fast, rim-glowed in the art color.
            if (dt < 4 && hit.lit) {
                double t = dt / 4.0;
                float fade = (float) (1 - t);
                ProtoFx.flare(out, pose, eye, center, (2.4 + dt * 0.5) * scale, 0.06,
                        1f, 0.97f, 1f, fade);
                ProtoFx.glow(out, pose, eye, center, (1.1 + dt * 0.3) * scale, 1f, 0.95f, 1f, 0.7F * fade * fade);
                ProtoFx.glow(out, pose, eye, center, (2.2 + dt * 0.6) * scale, hit.tint[0], hit.tint[1], hit.tint[2], 0.35F * fade);
            }

            // Shock ring: a thin disc facing the camera, expanding and thinning.
            if (dt < 6) {
                double t = dt / 6.0;
                float fade = (float) (1 - t);
                Vec3 toEye = eye.m_82546_(center).m_82541_();
                Vec3 right = ProtoMesh.perpendicular(toEye), up = toEye.m_82537_(right).m_82541_();
                if (hit.lit) ProtoFx.ring(out, pose, center, right, up,
                        (0.4 + ProtoFx.easeOut3(dt / 5) * 2.2) * scale, 0.14 * fade + 0.02,
                        1f, 0.95f, 1f, 0.9F * fade, 40);

                // Streaks along the swing direction, fading toward both ends.
                Vec3 aft = center.m_82546_(hit.along.m_82490_(1.8 * scale)), fore = center.m_82549_(hit.along.m_82490_(1.8 * scale));
                ProtoFx.streak(out, pose, eye, aft, center, 0.10 * fade, 1f, 1f, 1f, 0.0F, fade);
                ProtoFx.streak(out, pose, eye, center, fore, 0.10 * fade, 1f, 1f, 1f, fade, 0.0F);
            }

            // Spark burst: seeded per impact, flying out, drooping under gravity, then dying.
            Random rnd = new Random((long) (hit.at * 977) + hit.victim * 13L);
            for (int i = 0; i < 16; i++) {
                Vec3 dir = new Vec3(rnd.nextDouble() - 0.5, rnd.nextDouble() - 0.3, rnd.nextDouble() - 0.5).m_82541_();
                double speed = 0.35 + rnd.nextDouble() * 0.5, life = 7 + rnd.nextDouble() * 5;
                // Each spark lives 7 to 12 ticks, which fits within the 12-tick cutoff above.
                if (dt > life) continue;
                // Travel approaches speed / 0.35, so a spark with speed 0.7 settles about 2 blocks
                // out before scaling.
                double travel = speed * ((1 - Math.exp(-dt * 0.35)) / 0.35);   // fast out, settling
                Vec3 pos = center.m_82549_(dir.m_82490_(travel * scale)).m_82520_(0, -0.012 * dt * dt, 0);
                Vec3 tail = pos.m_82546_(dir.m_82490_(speed * Math.exp(-dt * 0.35) * 1.4 + 0.10));
                float k = (float) (1 - dt / life);
                float r, g, b;
                if (!hit.lit) { r = 1f; g = 0.86f - 0.2f * (i % 3) / 2; b = 0.55f; }
                else if (i % 3 == 0) { r = hit.tint[0]; g = hit.tint[1]; b = hit.tint[2]; }
                else { r = 1f; g = 0.92f; b = 1f; }
                ProtoFx.streak(out, pose, eye, tail, pos, 0.045 * k + 0.010, r, g, b, 0.0F, k);
            }
        }
    }
}
