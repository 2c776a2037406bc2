package com.example.mymod.glaive.client;

import com.example.mymod.client.ClientPrefs;
import com.example.mymod.client.Comfort;
import com.example.mymod.glaive.GlaiveRules;
import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.Camera;
import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Borrows the third-person-back camera while a glaive session runs, easing a
 * shoulder offset, a follow distance and a FOV kick in and out.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
public final class GlaiveCamera {

    /**
     * Follow distance with no borrow eased in; distance() blends out from here.
     */
    private static final float NEAR = 2.0f;
    /** Follow distance while the borrow is fully eased in. */
    private static final float WIDE = 4.6f;
    /** Follow distance at the depth of a falling dive. */
    private static final float DIVE = 6.2f;
    /** Entry/exit ease durations, in presentation-clock units. */
    private static final float EASE_IN = 7.0f;
    private static final float EASE_OUT = 8.0f;
    /** The sideways shoulder offset at full ease. */
    private static final double SHOULDER = 1.25;

    /** The perspective to restore when the borrow ends. */
    private static CameraType previous;
    /** Instants the entry and exit eases began. */
    private static double since = Double.NaN;
    private static double until = Double.NaN;
    /** Start time and strength of the current camera kick. */
    private static double punchAt = Double.NaN;
    private static float punchPower;
    /** The newest session seen; begin() ignores older or repeated ones. */
    private static long session = -1L;

    private GlaiveCamera() {}

    // The presentation clock.
    private static double now(float partialTick) { return GlaivePresentation.now(partialTick); }

    /** Takes the camera for a new session, if the player has the glaive camera enabled. */
    static void begin(long token) {
        // Tokens only move forward, so a stale or repeated begin is ignored.
        if (token <= session) return;
        Minecraft minecraft = Minecraft.m_91087_();
        // Recorded before the checks below, so a session refused here is not taken up by a later
        // call with the same token.
        session = token;
        if (minecraft.f_91074_ == null || minecraft.m_91288_() != minecraft.f_91074_
                || !ClientPrefs.glaiveCamera()) return;
        double now = now(minecraft.m_91296_());
        // If the camera is already third-person-back (borrowed again mid-exit), the earlier saved
        // perspective is kept rather than overwritten with our own.
        previous = previous == null || minecraft.f_91066_.m_92176_() != CameraType.THIRD_PERSON_BACK
                ? minecraft.f_91066_.m_92176_() : previous;
        // An exit still easing makes entry start part-way along its ramp instead of from zero;
        // e.g. closing 0.25 sets since 1.75 units back.
        since = Double.isNaN(until) ? now : now - EASE_IN * closing(now);
        until = Double.NaN;
        minecraft.f_91066_.m_92157_(CameraType.THIRD_PERSON_BACK);
    }

    static void end(long token, boolean force) {
        if (token != session || !active()) return;
        // A forced end restores at once; otherwise the exit ease starts once, and repeat ends
        // don't restart it.
        if (force) restore();
        else if (Double.isNaN(until)) until = now(Minecraft.m_91087_().m_91296_());
    }

    /**
     * Resetting the session to -1 lets the next token, whatever its value, begin again.
     */
    static void clear() { restore(); session = -1L; }

    private static void restore() {
        Minecraft minecraft = Minecraft.m_91087_();
        // The saved perspective is put back only while the camera is still ours; a player's own
        // pick is left alone.
        if (previous != null && minecraft.f_91066_.m_92176_() == CameraType.THIRD_PERSON_BACK) {
            minecraft.f_91066_.m_92157_(previous);
        }
        abandon();
    }

    /** Drop the flag WITHOUT touching the player's camera — the escape hatch
     *  when they picked their own perspective back while it was ours. */
    private static void abandon() { previous = null; punchAt = until = since = Double.NaN; punchPower = 0; }

    /** Kick the camera; a weaker kick never cuts a stronger one still fading. */
    static void punch(float strength) {
        if (!active()) return;
        double now = now(Minecraft.m_91087_().m_91296_());
        // The current faded strength is kept if stronger. The timer restarts, so the power climbs
        // again from zero over the 0.8 attack.
        punchPower = Math.max(strength, punch(now));
        punchAt = now;
    }

    private static float punch(double now) {
        if (Double.isNaN(punchAt)) return 0.0f;
        double age = now - punchAt;
        // Linear rise over 0.8, then decay with time constant 2.6: age 0.4 gives 0.5, 3.4 about
        // 0.37, 12 about 0.013. A negative age reads as no kick.
        if (age < 0.0 || age > 12.0) return 0.0f;
        double envelope = age < 0.8
                ? age / 0.8
                : Math.exp(-(age - 0.8) / 2.6);
        return punchPower * (float) envelope;
    }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        GlaiveClient.checkWorld(); // before any early return
        if (!active()) return;
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91066_.m_92176_() != CameraType.THIRD_PERSON_BACK) {
            // The player chose for themselves: our flag dies, their camera stays.
            abandon();
        } else if (!ClientPrefs.glaiveCamera() || minecraft.m_91288_() != minecraft.f_91074_
                || !minecraft.f_91074_.m_6084_()
                || (!Double.isNaN(until) && now(0) - until >= EASE_OUT)) {
            // Restores when the preference is off, the camera follows another entity, the player
            // is dead, or the exit ease has fully run, checked at partial tick 0.
            restore();
        }
    }

    /** A perspective keypress while borrowed is our flag lifting, not theirs. */
    @SubscribeEvent
    public static void perspectiveKey(InputEvent.Key event) {
        Minecraft minecraft = Minecraft.m_91087_();
        // PRESS only, so releases and held-key repeats don't abandon the borrow.
        if (active() && minecraft.f_91080_ == null && event.getAction() == InputConstants.PRESS
                && minecraft.f_91066_.f_92103_.m_90832_(event.getKey(), event.getScanCode())) {
            abandon();
        }
    }

    /**
     * Only restore() and abandon() clear since, so they alone end activity.
     */
    public static boolean active() { return !Double.isNaN(since); }

    /** How much borrowed camera remains: 1 held, easing to 0 over the exit. */
    private static double closing(double now) {
        // Held at 1 until an exit starts, then falling over EASE_OUT units.
        return Double.isNaN(until) ? 1.0
                : 1.0 - GlaiveChoreo.smooth((now - until) / EASE_OUT);
    }

    /** Fraction (0..1) of the shoulder offset that fits before blocks, probed from the corners of a small box. */
    private static double shoulderRoom(Camera camera, double lift, double side) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ == null || minecraft.f_91074_ == null) return 0.0;
        Vec3 from = camera.m_90583_();
        Vec3 offset = new Vec3(camera.m_253028_()).m_82490_(lift)
                .m_82549_(new Vec3(camera.m_252775_()).m_82490_(side));
        double length = offset.m_82553_();
        // A near-zero offset would divide by zero below; no offset needs no room.
        if (length < 1.0e-6) return 0.0;
        double room = 1.0;
        // The corner bits pick the sign on each axis of a 0.16-wide cube. Each hit's distance less
        // a 0.02 margin is divided by the offset length; e.g. a hit 0.52 away on a 1.25 offset
        // leaves 0.4. The smallest over all corners wins.
        for (int corner = 0; corner < 8; corner++) {
            Vec3 start = from.m_82520_((corner & 1) == 0 ? -0.08 : 0.08, (corner & 2) == 0 ? -0.08 : 0.08,
                    (corner & 4) == 0 ? -0.08 : 0.08);
            BlockHitResult hit = minecraft.f_91073_.m_45547_(new ClipContext(start, start.m_82549_(offset),
                    ClipContext.Block.VISUAL, ClipContext.Fluid.NONE, minecraft.f_91074_));
            if (hit.m_6662_() != HitResult.Type.MISS) {
                room = Math.min(room, Math.max(0.0, (start.m_82554_(hit.m_82450_()) - 0.02) / length));
            }
            if (room == 0.0) break;
        }
        return room;
    }

    public static double[] shoulder(Camera camera, float partialTick) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (!active() || minecraft.f_91074_ == null || minecraft.m_91288_() != minecraft.f_91074_
                || minecraft.f_91066_.m_92176_() != CameraType.THIRD_PERSON_BACK) return null;
        double now = now(partialTick);
        double amount = GlaiveChoreo.smooth((now - since) / EASE_IN) * closing(now);
        if (amount <= 0.0) return null;
        double lift = 0.3 * amount;
        double side = -SHOULDER * amount;
        // Both components scale by the same room, so the offset shortens along its own direction.
        double room = shoulderRoom(camera, lift, side);
        return new double[]{lift * room, side * room};
    }

    /** Follow distance: eases out from NEAR, widens through a falling dive, and pulls in on a kick. */
    public static double distance(double base, float partialTick) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (!active() || minecraft.f_91074_ == null || minecraft.m_91288_() != minecraft.f_91074_
                || minecraft.f_91066_.m_92176_() != CameraType.THIRD_PERSON_BACK) return base;
        double now = now(partialTick);
        // Only the entry ramp here; the exit weight applies at the final blend.
        double amount = GlaiveChoreo.smooth((now - since) / EASE_IN);
        double far = WIDE;
        GlaivePresentation.Performance performance = GlaivePresentation.performance(minecraft.f_91074_.m_19879_());
        if (performance != null && performance.move == GlaiveRules.Move.FALL) {
            double age = performance.age(now);
            double contact = GlaiveChoreo.fallContact(performance.dive);
            // The dive ramp runs from age 1 over at least 2 units, so with contact at 2 it is only
            // half done at contact. The settle takes 6 units after contact and brings the weight
            // back to zero.
            double dive = Mth.m_14008_((age - 1.0) / Math.max(2.0, contact - 1.0), 0.0, 1.0);
            double settle = Mth.m_14008_((age - contact) / 6.0, 0.0, 1.0);
            far = Mth.m_14139_(GlaiveChoreo.smooth(dive) * (1.0 - GlaiveChoreo.smooth(settle)), WIDE, DIVE);
        }
        double kicked = far - 1.1 * Comfort.shake(punch(now));
        // At zero weight this yields NEAR, not base.
        return Mth.m_14139_(amount * closing(now), NEAR, kicked);
    }

    @SubscribeEvent
    public static void fov(ViewportEvent.ComputeFov event) {
        if (!active() || !event.usedConfiguredFov()) return;
        // A live kick narrows the configured FOV slightly.
        float age = punch(now((float) event.getPartialTick()));
        // A full-strength kick asks for a 4% narrower FOV before Comfort adjusts it.
        if (age > 0.0f) event.setFOV(event.getFOV() * Comfort.fov(1.0 - 0.04 * age));
    }
}
