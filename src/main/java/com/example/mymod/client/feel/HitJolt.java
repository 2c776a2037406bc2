package com.example.mymod.client.feel;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * World-space stagger for struck mobs: a short shift along the blow direction
 * and a tilt about the axis across it, timed in world ticks plus the partial
 * tick. One jolt per mob; a new jolt replaces the old one.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
public final class HitJolt {

    // in-world time span (ticks) — how long a jolt lasts
    private static final double LIFE = 12;

    /**
     * born is in the same ticks as now().
     */
    private record Jolt(Vector3f dir, double born, float power) {}

    // entity id -> its current jolt
    private static final Map<Integer, Jolt> JOLTS = new HashMap<>();

    // level the jolts belong to; a change clears them
    private static ClientLevel seen;

    private HitJolt() {}

    /** World time in ticks, interpolated by the partial tick. 0 off-world. */
    public static double now(float partialTick) {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        return level == null ? 0 : (double) level.m_46467_() + partialTick;
    }

    /**
     * Replace this mob's jolt. dir = the blow direction, power = how strongly
     * the jolt reads. Zero-length directions and non-positive powers are ignored.
     */
    public static void jolt(int targetId, Vector3f dir, float power, double born) {
        // Copied, so later changes to the caller's vector leave the jolt alone.
        Vector3f copy = new Vector3f(dir);
        if (copy.lengthSquared() < 1e-6f || power <= 0) return;
        copy.normalize();
        // One jolt per id; a new one replaces the old.
        JOLTS.put(targetId, new Jolt(copy, born, power));
    }

    /**
     * Signed intensity right now: rises linearly over 0.6 ticks, then decays
     * as a damped oscillation. A jolt older than LIFE is dropped here.
     */
    public static float amount(LivingEntity entity, float partialTick) {
        Jolt jolt = JOLTS.get(entity.m_19879_());
        if (jolt == null) return 0;
        double life = now(partialTick) - jolt.born;
        // Render time drops a jolt exactly at LIFE; tick only prunes on whole ticks.
        if (life > LIFE) {
            JOLTS.remove(entity.m_19879_());
            return 0;
        }
        if (life <= 0) return 0; // a future-born jolt: nothing yet
        double settle = life - 0.6;
        // Peaks at power after 0.6 ticks, then swings back. Example: 1.7 ticks later it reads
        // about -0.14 of power, and first crosses zero about 1.37 ticks after the peak.
        return (float) (life < 0.6 ? life / 0.6 : Math.exp(-settle / 1.7) * Math.cos(settle * 1.15)) * jolt.power;
    }

    /**
     * Apply a jolt of the given amount (see amount()) to the pose stack:
     *   1. a shift along the blow direction,
     *   2. unless the blow is near vertical, a tilt about the axis across the
     *      blow, pivoting at half the entity's height.
     */
    public static void apply(LivingEntity entity, PoseStack stack, float amount) {
        Jolt jolt = JOLTS.get(entity.m_19879_());
        if (jolt == null || amount == 0) return;
        Vector3f d = jolt.dir;

        // 1. shift along the blow path
        stack.m_252880_(d.x * amount, d.y * amount, d.z * amount);

        // 2. tilt around mid-height
        if (Math.abs(d.y) < 0.85f) {
            // Translate, rotate, translate back pivots the tilt at mid-height.
            float c = entity.m_20206_() * 0.5f;
            Vector3f roll = new Vector3f(0f, 1f, 0f).cross(d).normalize();
            stack.m_252880_(0f, c, 0f);
            // 0.55 radians per unit of amount; a 0.70 peak tilts about 22°.
            stack.m_252781_(new Quaternionf().rotateAxis(0.55f * amount, roll));
            stack.m_252880_(0f, -c, 0f);
        }
    }

    /** Drop all jolts. */
    public static void clear() { JOLTS.clear(); }

    /**
     * At the end of each client tick: clear all jolts when the level changes
     * and drop the ones older than LIFE.
     */
    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (level != seen) { seen = level; JOLTS.clear(); }
        if (level == null) return;
        // Whole ticks only, so a jolt can outlive LIFE here by less than a tick.
        double now = level.m_46467_();
        // Removing through the values view also removes the map entry.
        JOLTS.values().removeIf(jolt -> now - jolt.born > LIFE);
    }
}
