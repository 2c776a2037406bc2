package com.example.mymod.trident.client;

import com.example.mymod.trident.JudgmentPackets;
import com.example.mymod.trident.JudgmentRules;
import com.example.mymod.trident.appearance.JudgmentLook;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Client-only state for the judgment visuals: recent strikes, hits and
 * standing storms, plus the local player's seal cooldown. Filled from the
 * server's visual packets and aged out on the client tick.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
public final class JudgmentClient {
    private JudgmentClient() {}

    /** Client game time in ticks, including the partial tick for smooth draws. */
    public static double now(float partialTick) {
        // Without a level the clock reads 0, so anything stamped before a level loads is cleared
        // by check() once one appears.
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        return level == null ? 0.0 : level.m_46467_() + partialTick;
    }

    /** A strike of the combo, captured where the wielder stood and faced when it started. */
    public record Strike(int wielder, int step, double at, Vec3 origin,
                         float yaw, float pitch, long seed, int family) {}

    /** Where a strike landed and which entities it struck. */
    public record Hit(int wielder, int step, double at, Vec3 point, int[] ids, int family) {}

    /** One wave of lightning: the feet and heights of the entities it struck. */
    public record Bolt(int wave, double at, Vec3[] feet, float[] heights) {}

    /**
     * A storm planted by a seal. Its centre follows the caster each tick
     * until it closes or is aborted.
     */
    public static final class Storm {
        public final int caster;
        public final double start;
        public final long seed;
        public final float power;
        public final int duration;
        public final double radius;

        /** Where it stands now, and where it stood a tick ago. */
        public Vec3 center;
        public Vec3 previous;

        public final List<Bolt> bolts = new ArrayList<>();
        public double closeAt = Double.NaN;

        /** Broken rather than closed. */
        public double abortedAt = Double.NaN;

        public Vec3[] closed = new Vec3[0];

        /** Visual family of the caster's held item. */
        public int family;

        Storm(int caster, double start, long seed, float power, int duration, Vec3 point) {
            this.caster = caster;
            this.start = start;
            this.seed = seed;
            this.power = power;
            this.duration = duration;
            this.radius = JudgmentRules.radius(power);
            this.center = point;
            this.previous = point;
        }

        /** Age in ticks, with the partial tick carried so the motion stays smooth. */
        public double age(double now) { return now - start; }

        /** The centre for this frame, between the last tick and now. */
        public Vec3 center(float partialTick) {
            return previous.m_165921_(center, partialTick);
        }

        /**
         * On the ground, 0..1: rises over 8 ticks, then fades over 8 ticks
         * after an abort or 5 ticks after a close.
         */
        public float standing(double now) {
            // A negative age counts as not yet risen. Example: 4 ticks in gives 0.5 on the ground.
            float up = (float) Math.min(1.0, Math.max(0.0, age(now)) / 8.0);
            // An abort wins over a close when both are set. Example: fully risen and 4 ticks after
            // an abort gives 0.5.
            if (!Double.isNaN(abortedAt)) return up * (float) Math.max(0.0, 1.0 - (now - abortedAt) / 8.0);
            if (!Double.isNaN(closeAt))
                return up * (float) Math.max(0.0, 1.0 - (now - closeAt) / 5.0);
            return up;
        }

        /**
         * Each removal delay outlasts its fade in standing(), 10 against 8 and 30 against 5. A
         * storm whose close never arrives is dropped duration + 40 ticks after it started.
         */
        boolean gone(double now) {
            if (!Double.isNaN(abortedAt)) return now - abortedAt > 10.0;
            if (!Double.isNaN(closeAt)) return now - closeAt > 30.0;
            return age(now) > duration + 40;
        }
    }

    /**
     * Keyed by caster, so each caster holds at most one storm here.
     */
    static final List<Strike> STRIKES = new ArrayList<>();
    static final List<Hit> HITS = new ArrayList<>();
    static final Map<Integer, Storm> STORMS = new HashMap<>();
    /**
     * Negative infinity means the seal is ready, and readiness() returns before it divides by the
     * cooldown.
     */
    static double readyAt = Double.NEGATIVE_INFINITY;
    /**
     * Kept at 1 or more, since readiness() divides by it.
     */
    static double cooldown = 1.0;

    /** When the server last refused the local player's seal. */
    static double refusedAt = Double.NEGATIVE_INFINITY;

    /** Cleared on level change so one world's storms cannot stand in another. */
    private static Object level;

    /**
     * Compared by identity and run before every change, so data from a previous level is dropped
     * before anything new is added. The cooldown and the refusal time are not reset here.
     */
    private static void check() {
        var current = Minecraft.m_91087_().f_91073_;
        if (current != level) {
            level = current;
            STRIKES.clear();
            HITS.clear();
            STORMS.clear();
            readyAt = Double.NEGATIVE_INFINITY;
        }
    }

    static boolean self(int entity) {
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        return player != null && player.m_19879_() == entity;
    }

    static void strikeFx(Entity wielder, int step, double now) {
        check();
        // Example seed: at now = 100.5 the product 795859.5 truncates to 795859, which is then
        // XORed with the entity id.
        STRIKES.add(new Strike(wielder.m_19879_(), step, now,
                wielder.m_20182_(), wielder.m_146908_(), wielder.m_146909_(),
                (long) (now * 7919) ^ wielder.m_19879_(), family(wielder)));
    }

    /** Applies a visual event sent by the server. */
    public static void accept(JudgmentPackets.Visual visual) {
        check();
        var minecraft = Minecraft.m_91087_();
        double now = now(minecraft.m_91296_());
        // Null when there is no level or the entity is not loaded here. family(null) gives 0.
        var entity = minecraft.f_91073_ == null
                ? null : minecraft.f_91073_.m_6815_(visual.entity());

        switch (visual.kind()) {
            // A strike started.
            case 0 -> {
                // The strike is recorded only when the presentation accepts it and the wielder is
                // loaded.
                if (JudgmentPresentation.strike(visual.entity(), visual.step(), false) && entity != null)
                    strikeFx(entity, visual.step(), now);
            }
            // A strike landed.
            case 1 -> {
                HITS.add(new Hit(visual.entity(), visual.step(), now,
                        new Vec3(visual.x(), visual.y(), visual.z()), visual.ids(),
                        family(entity)));
                // A hit with no struck ids is still recorded, but it causes no hit-stop and no FOV
                // punch.
                if (visual.ids().length > 0) {
                    JudgmentPresentation.hitStop(visual.entity(), visual.step());
                    // Only the local player's steps 0 to 3 give a landed punch.
                    if (self(visual.entity()) && visual.step() < 4)
                        JudgmentFeel.landed(visual.step());
                }
            }
            // Charging started; only other players' charges are applied here.
            case 2 -> {
                if (!self(visual.entity()) && entity instanceof Player player)
                    JudgmentPresentation.charge(visual.entity(), JudgmentPresentation.godform(player));
            }
            // Charging stopped.
            case 3 -> JudgmentPresentation.uncharge(visual.entity());
            // The seal planted a storm.
            case 4 -> {
                JudgmentPresentation.plant(visual.entity());
                var storm = new Storm(visual.entity(), now, visual.seed(),
                        visual.power(), visual.count(), new Vec3(visual.x(), visual.y(), visual.z()));
                storm.family = family(entity);
                // Replaces any earlier storm from the same caster.
                STORMS.put(visual.entity(), storm);
                if (self(visual.entity())) {
                    // For this kind, step holds the seal's cooldown in ticks and count holds the
                    // storm's duration. Example: step 200 gives readyAt = now + 200.
                    readyAt = now + visual.step();
                    cooldown = Math.max(1, visual.step());
                    JudgmentFeel.storm();
                }
            }
            // A wave of lightning inside the storm.
            case 5 -> {
                var storm = STORMS.get(visual.entity());
                // This returns from accept, not only from the case. Waves for an unknown storm, or
                // with no level, are dropped.
                if (storm == null || minecraft.f_91073_ == null) return;
                var hit = new ArrayList<Vec3>();
                var heights = new ArrayList<Float>();
                // Ids that are not loaded are skipped, so feet and heights stay paired by index.
                for (int id : visual.ids()) {
                    var e = minecraft.f_91073_.m_6815_(id);
                    if (e != null) {
                        hit.add(e.m_20182_());
                        heights.add(e.m_20206_());
                    }
                }
                var h = new float[heights.size()];
                for (int i = 0; i < h.length; i++) h[i] = heights.get(i);
                storm.bolts.add(new Bolt(visual.step(), now,
                        hit.toArray(new Vec3[0]), h));
            }
            // The storm closed.
            case 6 -> {
                var storm = STORMS.get(visual.entity());
                if (storm == null) return;
                storm.closeAt = now;
                var points = new ArrayList<Vec3>();
                if (minecraft.f_91073_ != null) {
                    for (int id : visual.ids()) {
                        var e = minecraft.f_91073_.m_6815_(id);
                        if (e != null) points.add(e.m_20182_());
                    }
                }
                storm.closed = points.toArray(new Vec3[0]);
                // Only the caster or someone near the storm feels the close.
                if (self(visual.entity()) || (minecraft.f_91074_ != null
                        && minecraft.f_91074_.m_20182_().m_82554_(storm.center) < storm.radius + 6.0)) {
                    JudgmentFeel.close();
                }
            }
            // The storm was aborted.
            case 7 -> {
                var storm = STORMS.get(visual.entity());
                if (storm != null) storm.abortedAt = now;
            }
            // The server refused the local player's seal.
            case 8 -> {
                if (!self(visual.entity())) return;
                // For this kind, count holds the remaining wait. The cooldown is left alone, so
                // readiness is measured against the last plant. Example: count 40 with cooldown
                // 200 gives 0.8.
                readyAt = now + visual.count();
                refusedAt = now;
                JudgmentPresentation.uncharge(visual.entity());
                JudgmentInput.refused();
            }
            default -> {
            }
        }
    }

    static int family(Entity entity) {
        return entity instanceof LivingEntity living
                ? JudgmentLook.verdict(
                        living.m_21205_()) : 0;
    }

    public static Storm storm(int wielder, double now) {
        var storm = STORMS.get(wielder);
        // A storm past its end is hidden here even before the tick removes it.
        return storm != null && !storm.gone(now) ? storm : null;
    }

    /** 0 to 1; how far the seal's cooldown has recovered. */
    static float readiness(double now) {
        if (now >= readyAt) return 1.0f;
        // Example: 50 ticks left of a 200 tick cooldown gives 0.75.
        return (float) Math.max(0.0, 1.0 - (readyAt - now) / cooldown);
    }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        // Only the END phase is handled, so aging runs once per tick.
        if (event.phase != TickEvent.Phase.END) return;
        check();
        var minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ == null) return;
        // A partial tick of 0 keeps tick-side times whole.
        double now = now(0.0f);
        STRIKES.removeIf(s -> now - s.at > 40);
        HITS.removeIf(s -> now - s.at > 30);
        // The iterator allows removal while walking the map.
        Iterator<Storm> storms = STORMS.values().iterator();
        while (storms.hasNext()) {
            var storm = storms.next();
            if (storm.gone(now)) {
                storms.remove();
                continue;
            }
            // Must come before the centre moves, so center(partialTick) blends from the last tick
            // to this one.
            storm.previous = storm.center;
            var caster = minecraft.f_91073_.m_6815_(storm.caster);
            // The centre eases 0.35 of the way toward the caster each tick. It stops once closed
            // or aborted, or while the caster is not loaded. Example: a caster 10 blocks away
            // pulls it 3.5 blocks.
            if (caster != null && Double.isNaN(storm.closeAt) && Double.isNaN(storm.abortedAt))
                storm.center = storm.center.m_165921_(caster.m_20182_(), 0.35);
        }
    }
}
