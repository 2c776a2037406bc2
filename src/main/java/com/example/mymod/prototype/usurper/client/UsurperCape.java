package com.example.mymod.prototype.usurper.client;

import com.example.mymod.prototype.usurper.UsurperEntity;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * A three-link cape chain simulated with Verlet integration, one per entity, read back as
 * per-link pitch and side angles against caller-supplied drive directions.
 */
final class UsurperCape {

    /** Number of links in the chain. */
    static final int LINKS = 3;
    private static final double STEP = 0.25;     // fixed physics tick (variable-rate rendering stays stable)
    private static final double GRAVITY = 0.11;  // gravity
    private static final double DRAG = 0.85;     // Verlet damping
    /**
     * Weak keys, so a chain disappears with its entity.
     */
    private static final Map<UsurperEntity, UsurperCape> ALL = new WeakHashMap<>();

    private final Vec3[] now = new Vec3[LINKS + 1]; // current positions (the pin at index 0)
    private final Vec3[] before = new Vec3[LINKS + 1];
    private final Vec3[] drawnFrom = new Vec3[LINKS + 1]; // last step START, for render interpolation
    private Vec3 pin;
    /**
     * NaN forces the first call to seed.
     */
    private double time = Double.NaN;
    private double stepped;
    private Vec3 down, back;

    /** One frame's answer — per-link pitch and side angles, each relative to the previous link. */
    record Hang(float[] pitch, float[] side) {}

    /** The chain's store for an entity — one per body, created on first draw. */
    static UsurperCape of(UsurperEntity entity) {
        return ALL.computeIfAbsent(entity, e -> new UsurperCape());
    }

    /**
     * Advances the chain to {@code time} in fixed steps and reads it back as per-link angles. The
     * chain re-seeds along the design pose on first use, after a gap of more than ten ticks, or
     * when the pin moves more than eight blocks.
     */
    Hang hang(double time, Vec3 pin, Vec3 driveDown, Vec3 driveBack, Vec3 driveSide, double[] lengths) {
        boolean seed = Double.isNaN(this.time) || Math.abs(time - this.time) > 10.0
                || this.pin == null || pin.m_82557_(this.pin) > 64.0;
        if (seed) {
            Vec3 a = pin; // first frame: rest the chain along the design pose so there is no snap
            for (int i = 0; i <= LINKS; i++) {
                drawnFrom[i] = now[i] = before[i] = a;
                // Each link hangs straight down its length, nudged 5% of that length along
                // driveBack.
                if (i < LINKS) a = a.m_82520_(0, -lengths[i], 0)
                        .m_82549_(driveBack.m_82490_(0.05 * lengths[i]));
            }
            stepped = time;
        } else if (time > this.time) {
            Vec3 prevPin = this.pin, prevDown = down, prevBack = back;
            // Pin and drive directions are interpolated across the sub-steps, so a long frame does
            // not yank the chain in one step.
            double span = this.time;
            int safety = 0;
            // 64 steps cover 16 ticks, beyond the ten-tick gap that already forces a reseed.
            while (stepped + STEP <= time && safety++ < 64) {
                stepped += STEP;
                double f = Mth.m_14008_((stepped - span) / (time - span), 0, 1);
                for (int i = 0; i <= LINKS; i++) drawnFrom[i] = now[i];
                step(prevPin.m_165921_(pin, f), prevDown.m_165921_(driveDown, f).m_82541_(),
                        prevBack.m_165921_(driveBack, f).m_82541_(), lengths);
            }
        }
        this.time = time;
        this.pin = pin;
        this.down = driveDown;
        this.back = driveBack;

        double alpha = Mth.m_14008_((time - stepped) / STEP + 1.0, 0, 1);
        // Interpolated chain points, shifted so the first sits exactly on the pin.
        Vec3[] ideal = new Vec3[LINKS + 1];
        ideal[0] = pin;
        for (int i = 1; i <= LINKS; i++) {
            // The offset by the pin's own drift keeps the drawn chain anchored on the current pin.
            Vec3 rel = drawnFrom[i].m_165921_(now[i], alpha).m_82549_(pin.m_82546_(drawnFrom[0].m_165921_(now[0], alpha)));
            ideal[i] = rel;
        }

        // Decompose each link into a pitch in the down/back plane and a side angle toward driveSide.
        float[] pitch = new float[LINKS];
        float[] side = new float[LINKS];
        float prevP = 0f, prevS = 0f;
        for (int i = 0; i < LINKS; i++) {
            Vec3 down = ideal[i + 1].m_82546_(ideal[i]);
            double dd = down.m_82526_(this.down), dk = down.m_82526_(this.back),
                    ds = down.m_82526_(driveSide);
            // Pitch is held between -0.10 and a limit that widens per link, up to 1.50 for the
            // last link; side stays within ±0.70 radians.
            float p = (float) Mth.m_14008_(Math.atan2(dk, dd), -0.10, 1.20 + 0.15 * i);
            float s = (float) Mth.m_14008_(Math.atan2(ds, Math.hypot(dd, dk)), -0.70, 0.70);
            // Stored relative to the previous link, since the angles accumulate down the chain.
            pitch[i] = p - prevP;
            side[i] = s - prevS;
            prevP = p;
            prevS = s;
        }
        return new Hang(pitch, side);
    }

    /** One Verlet step: damped motion and gravity, then four rounds of length constraints and a keep-out plane behind the pin. */
    private void step(Vec3 pin, Vec3 down, Vec3 back, double[] lengths) {
        // 0.11 × 0.25² = 0.006875 per step.
        double sag = GRAVITY * STEP * STEP; // gravity per step
        for (int i = 1; i <= LINKS; i++) {
            // The damping factor is raised to STEP to give a per-step value: about 0.960 for the
            // first link and 0.943 for the third, so lower links settle faster.
            Vec3 v = now[i].m_82546_(before[i]).m_82490_(Math.pow(DRAG - 0.03 * (i - 1), STEP));
            double len = v.m_82553_();
            if (len > 0.55) v = v.m_82490_(0.55 / len); // speed cap
            before[i] = now[i];
            now[i] = now[i].m_82549_(v).m_82520_(0, -sag, 0);
        }
        // The pin is placed, not simulated.
        before[0] = now[0];
        now[0] = pin;
        for (int iter = 0; iter < 4; iter++) {
            for (int i = 0; i < LINKS; i++) { // distance
                Vec3 seg = now[i + 1].m_82546_(now[i]);
                double len = seg.m_82553_();
                // A collapsed segment falls back to the down direction, so the link is re-laid
                // straight down at its length.
                if (len < 1e-6) { seg = down; len = 1; }
                // Solving from the pin outward leaves every link at exactly its length after each
                // pass.
                now[i + 1] = now[i].m_82549_(seg.m_82490_(lengths[i] / len));
            }
            for (int i = 1; i <= LINKS; i++) { // keep-out: links may bend out, never press into the back
                double fwd = now[i].m_82546_(pin).m_82526_(back);
                // Clearance grows down the chain: 0.08, 0.13 and 0.18.
                double keep = 0.03 + 0.05 * i;
                if (fwd < keep) {
                    Vec3 push = back.m_82490_(keep - fwd);
                    now[i] = now[i].m_82549_(push);
                    // Shifting the previous position too means only 15% of the push turns into
                    // velocity.
                    before[i] = before[i].m_82549_(push.m_82490_(DRAG));
                }
            }
        }
    }
}
