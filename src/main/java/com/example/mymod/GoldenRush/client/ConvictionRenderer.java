/*
 * Draws an ability's gold light effects on the client: a thrown spear, a seal hovering over a
 * marked entity, jagged bolts between two points and short-lived flashes. Seal and Bolt hold the
 * timing state. The static render methods take a RadianceBrush and the current time, turn elapsed
 * time into fade, size and placement values, and then issue brush calls. renderFlash sends each
 * RadianceFlash by kind to one private renderer. Renderers that need the target look it up by id
 * in the ClientLevel and use the flash's own center when the lookup gives null.
 */
package com.example.mymod.GoldenRush.client;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

final class ConvictionRenderer {
    /**
     * Full lifetime of a seal: expire starts at start + 200, and expireBy can only pull it
     * earlier.
     */
    static final double SEAL_TICKS = 200.0D;
    /**
     * Length of the collapse after consume: collapse's input reaches 1 at 4 past the consume time,
     * and finished turns true just after that.
     */
    static final double SEAL_COLLAPSE = 4.0D;
    /**
     * A bolt draws only while its age is within 0 to 12; finished and renderBolt both use this
     * bound.
     */
    static final double BOLT_TICKS = 12.0D;
    /**
     * Window before expire in which the seal pulses faster and, while unconsumed, shows the extra
     * warning ring.
     */
    static final double SEAL_WARNING = 60.0D;

    private ConvictionRenderer() {
    }

    /**
     * Timing of one seal tied to an entity id; every time argument below is on the same clock as
     * the constructor's time.
     */
    static final class Seal {
        final int ownerId;
        final double start;
        double expire;
        /**
         * -1 marks an unconsumed seal; any value of 0 or more is the time of the first consume.
         */
        double consumed = -1.0D;

        Seal(int ownerId, double time) {
            this.ownerId = ownerId;
            start = time;
            expire = time + SEAL_TICKS;
        }

        void consume(double time) {
            // Only the first call records a time, so repeated consumes do not restart the
            // collapse.
            if (consumed < 0.0D) {
                consumed = time;
            }
        }

        void expireBy(double countdownFrom) {
            // Can only shorten the seal: with expire 300, countdownFrom 250 gives 255, while
            // countdownFrom 320 leaves 300.
            expire = Math.min(expire, countdownFrom + 5.0D);
        }

        float collapse(double time) {
            // Returns -1 as the intact flag, which callers test with < 0; otherwise the raw
            // progress is (time - consumed) / 4, e.g. 2 after consume gives 0.5 before clamp01.
            return consumed < 0.0D
                    ? -1.0F
                    : RadianceBrush.clamp01((float) ((time - consumed) / SEAL_COLLAPSE));
        }

        float alpha(double time) {
            // Fade-in is measured from start + 2 over a span of 5, and fade-out from 5 before
            // expire; the two multiply so either one can hide the seal.
            float in = RadianceBrush.span(time, start + 2.0D, 5.0D);
            float out = 1.0F - RadianceBrush.span(time, expire - 5.0D, 5.0D);
            float drain = collapse(time);
            // Once consumed, the seal also dims with the collapse, but only past 0.55 of it,
            // because (drain - 0.55) / 0.45 is negative before that point.
            if (drain >= 0.0F) {
                out = Math.min(out, 1.0F - RadianceBrush.smooth((drain - 0.55F) / 0.45F));
            }
            return in * out;
        }

        float pulse(double time) {
            // Inside the warning window the phase advances at 0.55 instead of 0.16 per unit of
            // time; the result stays in 0 to 1 because sin stays in -1 to 1.
            double speed = expire - time < SEAL_WARNING ? 0.55D : 0.16D;
            return 0.5F + 0.5F * (float) Math.sin((time - start) * speed);
        }

        boolean finished(double time) {
            // Ends at expire, or 4 after consume, whichever comes first.
            return time > expire || consumed >= 0.0D && time > consumed + SEAL_COLLAPSE;
        }
    }

    /**
     * The seed fixes the bolt's random pattern, so redrawing the same bolt at the same age gives
     * the same shape.
     */
    record Bolt(Vec3 from, Vec3 to, double start, long seed) {
        boolean finished(double time) {
            return time > start + BOLT_TICKS;
        }
    }

    record SpearFrame(Vec3 center, Vec3 dir, double age, double speed) {
    }

    static void renderSpear(RadianceBrush brush, SpearFrame frame, double time) {
        Vec3 dir = frame.dir();
        // A negative age or speed yields no flight, so a spear with a negative product draws like
        // one that was just thrown.
        double flight = Math.max(0.0D, frame.age() * frame.speed());
        Vec3 origin = frame.center().m_82549_(dir.m_82490_(1.3D));
        // Body length grows with flight and caps at 2.9: flight 1 gives 1.8, and flight 2.1 or
        // more gives 2.9.
        double length = Math.min(2.9D, 0.8D + flight);
        double head = 1.5D;
        // Shaft is what remains after the head's 0.62 share (0.93); it is clamped at zero so a
        // short body never yields a negative shaft.
        double shaftLength = Math.max(0.0D, length - head * 0.62D);
        brush.sprite(brush.glow, origin.m_82546_(dir.m_82490_(0.35D)), 0.75D, 16761415, 0.32F);
        brush.lance(origin, dir, head, shaftLength, 1.0F, true);
        brush.glint(brush.glow, origin, 0.55D, 4, time * 0.25D, 16776174, 0.8F);
        Vec3 collarCenter = origin.m_82546_(dir.m_82490_(head * 0.62D + 0.12D));
        Vec3 lateral = RadianceBrush.perpendicular(dir);
        Vec3 vertical = dir.m_82537_(lateral).m_82541_();
        brush.circle(brush.glow, collarCenter, lateral, vertical, 0.2D, 0.025D, 16761415, 0.7F);
        double rotation = time * 0.42D;
        // Four wings 90 degrees apart, all turned by the same time-driven rotation, so the collar
        // spins as one piece.
        for (int wing = 0; wing < 4; wing++) {
            Vec3 axis = RadianceBrush.rotate(lateral, dir, rotation + wing * Math.PI * 0.5D);
            Vec3 root = collarCenter.m_82549_(axis.m_82490_(0.14D));
            Vec3 tip = collarCenter.m_82549_(axis.m_82490_(0.34D)).m_82549_(dir.m_82490_(0.2D));
            brush.kite(brush.glow, root, tip, 0.35D, 0.04D, 16771238, 0.9F, 16761415, 0.3F);
        }
        Vec3 stern = origin.m_82546_(dir.m_82490_(length));
        // The trailing stream appears only after 1.2 of flight and caps at 4.2; the 0.05 test
        // skips a tail too short to see, e.g. flight 1.22 gives 0.02 and draws nothing.
        double streamLength = Math.min(4.2D, Math.max(0.0D, flight - 1.2D));
        if (streamLength > 0.05D) {
            Vec3 wake = stern.m_82546_(dir.m_82490_(streamLength));
            brush.line(brush.glow, wake, stern, 0.0D, 0.2D, 15763998, 0.0F, 16761415, 0.38F);
            brush.line(brush.glow, wake, stern, 0.0D, 0.035D, 16771238, 0.0F, 16776174, 0.7F);
        }
    }

    static void renderSeal(RadianceBrush brush, Entity entity, Seal seal, double time, float tickDelta) {
        float alpha = seal.alpha(time);
        // Skips all work when the seal is effectively invisible, which covers the first 2 units of
        // its life as well as its end.
        if (alpha <= 0.003F) {
            return;
        }
        Vec3 center = entity.m_20318_(tickDelta);
        double height = entity.m_20206_();
        // Ring radius clears the entity's half-width by 0.45.
        double radius = entity.m_20205_() * 0.5D + 0.45D;
        float pulse = seal.pulse(time);
        float collapse = seal.collapse(time);
        // While unconsumed, collapse is -1, so drain is 0 and the ring keeps its full radius.
        float drain = collapse < 0.0F ? 0.0F : RadianceBrush.smooth(collapse);
        Vec3 belt = center.m_82520_(0.0D, height * 0.45D, 0.0D);
        Vec3 east = new Vec3(1.0D, 0.0D, 0.0D);
        Vec3 south = new Vec3(0.0D, 0.0D, 1.0D);
        // The ring shrinks to nothing as drain goes to 1; once it is at or under 0.02, the ring
        // and its wings are no longer drawn.
        double ringRadius = radius * (1.0D - drain);
        float ringAlpha = alpha * (0.45F + 0.25F * pulse);
        if (ringRadius > 0.02D) {
            brush.circle(brush.glow, belt, east, south, ringRadius, 0.04D, 16761415, ringAlpha);
            double rotation = (time - seal.start) * 0.035D;
            for (int wing = 0; wing < 4; wing++) {
                double angle = rotation + wing * Math.PI * 0.5D;
                Vec3 outward = new Vec3(Math.cos(angle), 0.0D, Math.sin(angle));
                // Each kite runs from 0.2 outside the ring to 0.12 inside it, keeping its spacing
                // to the ring as the ring shrinks.
                brush.kite(brush.glow, belt.m_82549_(outward.m_82490_(ringRadius + 0.2D)), belt.m_82549_(outward.m_82490_(ringRadius - 0.12D)), 0.3D, 0.07D, 16771238, ringAlpha, 16761415, ringAlpha * 0.3F);
            }
        }
        // Small vertical bob of up to 0.06, phased from the seal's start.
        double bob = 0.06D * Math.sin((time - seal.start) * 0.12D);
        Vec3 heart = center.m_82520_(0.0D, Mth.m_14139_(drain, height + 0.55D + bob, height * 0.5D), 0.0D);
        Vec3 down = new Vec3(0.0D, -1.0D, 0.0D);
        float coreAlpha = alpha * (0.75F + 0.25F * pulse);
        brush.sprite(brush.glow, heart.m_82520_(0.0D, 0.28D, 0.0D), 0.55D, 16761415, coreAlpha * 0.35F);
        brush.lance(heart, down, 0.8D, 0.18D, coreAlpha, true);
        // Warning ring only for an intact seal near expiry; its radius runs from 0.12 at full
        // pulse to 0.47 at zero pulse, and it is brightest when smallest.
        if (collapse < 0.0F && seal.expire - time < SEAL_WARNING) {
            brush.circle(brush.glow, heart.m_82520_(0.0D, -0.08D, 0.0D), east, south, 0.12D + 0.35D * (1.0F - pulse), 0.025D, 16771238, coreAlpha * pulse);
        }
    }

    static void renderBolt(RadianceBrush brush, Bolt bolt, double time) {
        double age = time - bolt.start();
        // Outside the 0 to 12 age window nothing is drawn, which also covers bolts scheduled for
        // the future.
        if (age < 0.0D || age > BOLT_TICKS) {
            return;
        }
        // Full strength for the first 2 units, then fades across the remaining 10.
        float alpha = 1.0F - RadianceBrush.smooth((float) ((age - 2.0D) / 10.0D));
        Vec3 axis = bolt.to().m_82546_(bolt.from());
        double length = axis.m_82553_();
        // Too-short bolts are skipped; this also keeps the 1 / length scale away from near-zero
        // lengths.
        if (length < 0.5D) {
            return;
        }
        Vec3 line = axis.m_82490_(1.0D / length);
        Vec3 across = RadianceBrush.perpendicular(line);
        Vec3 side = line.m_82537_(across).m_82541_();
        // Roughly one node per 0.8 of length plus one, e.g. 13 for a 10-long bolt, passed through
        // m_14045_ with 3 and 200. Because length is at least 0.5, the raw count is already at
        // least 2, so links - 1 is never zero.
        int links = Mth.m_14045_((int) Math.ceil(length / 0.8D) + 1, 3, 200);
        // Jitter changes only every 2 units of age, giving a stepped flicker rather than a change
        // every frame.
        long frame = (long) Math.floor(age / 2.0D);
        Vec3[] nodes = new Vec3[links];
        float[] weights = new float[links];
        for (int index = 0; index < links; index++) {
            double fraction = index / (double) (links - 1);
            // sin(pi * fraction) is zero at both ends (up to rounding), so the end nodes get no
            // sideways shift and the largest shift, 0.35, is at the middle.
            double envelope = Math.sin(Math.PI * fraction);
            long jitterSeed = bolt.seed() ^ frame * 6364136223846793005L;
            double shiftA = RadianceBrush.signedHash(jitterSeed, index * 2) * 0.35D * envelope;
            double shiftB = RadianceBrush.signedHash(jitterSeed, index * 2 + 1) * 0.35D * envelope;
            nodes[index] = bolt.from().m_82549_(axis.m_82490_(fraction)).m_82549_(across.m_82490_(shiftA)).m_82549_(side.m_82490_(shiftB));
            // Neighbouring node pairs share one test through index / 2. At alpha 1 the threshold
            // is 0, so, assuming hash is non-negative, no link drops out; as alpha falls toward 0,
            // more pairs lose their weight.
            boolean broken = RadianceBrush.hash(bolt.seed() ^ frame, index / 2) < (1.0F - alpha) * 1.10F;
            // Weight also tapers from 0.55 at the from end to 1.0 at the to end.
            weights[index] = alpha * (broken ? 0.0F : 1.0F) * (0.55F + 0.45F * (float) fraction);
        }
        brush.line(brush.glow, bolt.from(), bolt.to(), 0.3D * alpha, 15763998, alpha * 0.14F);
        brush.filament(nodes, links, weights, 0.22D, 0.05D, true);
    }

    static void renderFlash(RadianceBrush brush, ClientLevel level, RadianceFlash flash, double time, boolean firstPerson) {
        double age = flash.age(time);
        // Flashes before their start or past their life draw nothing.
        if (age < 0.0D || age > flash.life()) {
            return;
        }
        // Seal, shatter and judgment flashes are skipped in first person, release and departure
        // always draw, and any other kind draws nothing.
        switch (flash.kind()) {
            case SPEAR_RELEASE -> renderRelease(brush, flash, age, firstPerson);
            case SPEAR_SEAL -> {
                if (!firstPerson) {
                    renderSealing(brush, level, flash, age);
                }
            }
            case SPEAR_SHATTER -> {
                if (!firstPerson) {
                    renderShatter(brush, flash, age);
                }
            }
            case PURSUIT_DEPART -> renderDeparture(brush, flash, age);
            case JUDGMENT -> {
                if (!firstPerson) {
                    renderJudgment(brush, level, flash, age);
                }
            }
            default -> {
            }
        }
    }

    private static void renderRelease(RadianceBrush brush, RadianceFlash flash, double age, boolean firstPerson) {
        Vec3 dir = flash.dir();
        // In first person the bright mote moves 1.2 along the direction and uses a smaller sprite
        // size (0.30 instead of 0.70).
        Vec3 hearth = firstPerson ? flash.center().m_82549_(dir.m_82490_(1.2D)) : flash.center();
        float mote = RadianceBrush.envelope(age, 4.0D, 0.25D, 3.5D);
        brush.sprite(brush.glow, hearth, firstPerson ? 0.30D : 0.70D, 16771238, mote * 0.80F);
        // Lies in 0 to 1 because renderFlash already rejects ages outside the life.
        float travel = (float) (age / flash.life());
        Vec3 across = RadianceBrush.perpendicular(dir);
        Vec3 side = dir.m_82537_(across).m_82541_();
        brush.circle(brush.glow, flash.center().m_82549_(dir.m_82490_(1.3D)), across, side, Mth.m_14139_(RadianceBrush.easeOut(travel), 0.2D, 1.4D), Mth.m_14139_(travel, 0.08D, 0.02D), 16761415, 0.7F * (1.0F - travel));
        float steady = 1.0F - RadianceBrush.smooth((float) (age / 4.0D));
        Vec3 alongNear = flash.center().m_82549_(dir.m_82490_(0.9D));
        // The streak grows over the first 1.5 units of age while steady fades it out over the
        // first 4.
        Vec3 alongFar = flash.center().m_82549_(dir.m_82490_(0.9D + 5.5D * RadianceBrush.easeOut((float) (age / 1.5D))));
        brush.line(brush.glow, alongNear, alongFar, 0.01D, 0.05D, 16771238, 0.0F, 16776174, steady * 0.80F);
    }

    private static void renderSealing(RadianceBrush brush, ClientLevel level, RadianceFlash flash, double age) {
        Entity entity = level.m_6815_(flash.entityId());
        // When the entity id no longer resolves, the flash's center stands in for both origin and
        // contact point, and width defaults to 0.6 further down.
        Vec3 origin = entity == null ? flash.center() : GoldenRushVisualEffects.center(entity, 1.0F);
        Vec3 contact = entity == null ? origin : HymnRenderer.surfacePoint(brush, entity, origin, 1.0F);
        float flare = RadianceBrush.envelope(age, 6.0D, 0.3D, 5.0D);
        brush.glint(brush.glow, contact, 1.2D, 8, RadianceBrush.hash(flash.seed(), 0) * Math.PI, 16771238, flare);
        brush.sprite(brush.glow, contact, 0.8D, 16761415, flare * 0.45F);
        double width = entity == null ? 0.6D : entity.m_20205_();
        float gather = RadianceBrush.clamp01((float) (age / 3.0D));
        float linger = 1.0F - RadianceBrush.smooth((float) ((age - 3.0D) / 4.0D));
        double spin = RadianceBrush.hash(flash.seed(), 1) * Math.PI;
        for (int wing = 0; wing < 4; wing++) {
            double angle = spin + Math.PI * 0.25D + wing * Math.PI * 0.5D;
            Vec3 outward = new Vec3(Math.cos(angle) * 0.77D, 0.64D, Math.sin(angle) * 0.77D);
            // Cubing gather keeps the four lances far out at first; gather reaches 1 at age 3, at
            // which point they close in near the entity's edge.
            Vec3 root = origin.m_82549_(outward.m_82490_(Mth.m_14139_(gather * gather * gather, 2.60D, width * 0.5D + 0.15D)));
            // Each lance is aimed back along its own outward vector, so it points at the origin;
            // the outward vectors are close to unit length (0.77 across, 0.64 up).
            brush.lance(root, outward.m_82490_(-1.0D), 0.9D, 0.6D, linger * (0.30F + 0.70F * gather), true);
        }
        double march = RadianceBrush.easeOut((float) (age / 5.0D));
        // The ground ring closes in from 2.3 toward just outside the entity over about 5 units,
        // while grip fades between ages 4 and 8.
        double reach = Mth.m_14139_(march, 2.3D, width * 0.5D + 0.45D);
        float grip = 0.8F * (1.0F - RadianceBrush.smooth((float) ((age - 4.0D) / 4.0D)));
        brush.circle(brush.glow, origin, new Vec3(1.0D, 0.0D, 0.0D), new Vec3(0.0D, 0.0D, 1.0D), reach, 0.07D, 16771238, grip);
    }

    private static void renderShatter(RadianceBrush brush, RadianceFlash flash, double age) {
        float progress = (float) (age / flash.life());
        // Brightness falls off linearly over the flash's life and is scaled by its strength.
        float sting = (1.0F - progress) * flash.strength();
        brush.glint(brush.glow, flash.center(), 0.7D, 6, RadianceBrush.hash(flash.seed(), 0) * Math.PI, 16771238, sting);
        Vec3 wake = flash.dir().m_82490_(-1.0D);
        Vec3 across = RadianceBrush.perpendicular(wake);
        for (int shard = 0; shard < 7; shard++) {
            // Seven shards spaced evenly around the reversed direction, each shifted by its own
            // hash so the spread differs from flash to flash.
            Vec3 axis = RadianceBrush.rotate(across, wake, shard * 6.2831855F / 7.0D + RadianceBrush.hash(flash.seed(), shard));
            Vec3 outward = wake.m_82490_(0.6D).m_82549_(axis.m_82490_(0.8D)).m_82541_();
            double launch = 0.1D + 1.1D * RadianceBrush.easeOut(progress);
            Vec3 shardTip = flash.center().m_82549_(outward.m_82490_(launch));
            // Tail length goes from 0.35 down to zero at the end of life, so the shards shrink as
            // they fly out.
            Vec3 shardTail = flash.center().m_82549_(outward.m_82490_(launch + 0.35D * (1.0F - progress)));
            brush.line(brush.glow, shardTip, shardTail, 0.004D, 0.025D, 16761415, 0.0F, 16776174, sting);
        }
    }

    private static void renderDeparture(RadianceBrush brush, RadianceFlash flash, double age) {
        float progress = (float) (age / flash.life());
        float drain = 1.0F - RadianceBrush.smooth(progress);
        Vec3 heart = flash.center();
        // Wide faint line and narrow bright line both thin out with progress; the inner one keeps
        // a 0.01 floor.
        brush.line(brush.glow, heart.m_82520_(0.0D, -1.1D, 0.0D), heart.m_82520_(0.0D, 1.2D, 0.0D), 0.45D * (1.0F - progress), 16761415, drain * 0.55F);
        brush.line(brush.glow, heart.m_82520_(0.0D, -1.0D, 0.0D), heart.m_82520_(0.0D, 1.1D, 0.0D), 0.06D * (1.0F - progress) + 0.01D, 16776174, drain);
        // Sprite size eases from 1.0 down to 0.5 across the life.
        double flarePulse = 1.0D * (1.0F - progress * 0.5F);
        brush.sprite(brush.glow, heart, flarePulse, 16771238, drain * 0.4F);
    }

    private static void renderJudgment(RadianceBrush brush, ClientLevel level, RadianceFlash flash, double age) {
        Entity entity = level.m_6815_(flash.entityId());
        Vec3 origin = entity == null ? flash.center() : GoldenRushVisualEffects.center(entity, 1.0F);
        // Foot is half the entity's height below origin, using 1.8 as the height when there is no
        // entity.
        Vec3 foot = origin.m_82492_(0.0D, (entity == null ? 1.8D : entity.m_20206_()) * 0.5D, 0.0D);
        float power = flash.strength();
        float life = (float) (age / flash.life());
        float column = RadianceBrush.easeOut((float) (age / 1.5D));
        float sentence = (1.0F - RadianceBrush.smooth((float) ((age - 1.5D) / 7.5D))) * power;
        Vec3 crown = foot.m_82520_(0.0D, 14.0D, 0.0D);
        // The column starts 14 above the foot, and its lower end descends to the foot over the
        // first 1.5 units of age.
        Vec3 earth = crown.m_82520_(0.0D, -14.0D * column, 0.0D);
        if (sentence > 0.003F) {
            // Beam width shrinks from 0.75 to 0.225 (0.75 * 0.3) as age runs from 1.5 to 9, the
            // same window in which sentence fades.
            double base = 0.75D * (1.0D - 0.7D * RadianceBrush.clamp01((float) ((age - 1.5D) / 7.5D)));
            brush.line(brush.shade, crown, earth, base * 0.5D, 3807746, sentence * 0.18F);
            brush.line(brush.glow, crown, earth, base, base * 1.2D, 15763998, sentence * 0.10F, 16761415, sentence * 0.50F);
            brush.line(brush.glow, crown, earth, 0.05D, 0.10D, 16771238, sentence * 0.35F, 16776174, sentence);
            double embersScale = 1.2D;
            brush.sprite(brush.glow, earth.m_82520_(0.0D, 0.2D, 0.0D), embersScale, 16771238, sentence * 0.6F);
        }
        Vec3 east = new Vec3(1.0D, 0.0D, 0.0D);
        Vec3 south = new Vec3(0.0D, 0.0D, 1.0D);
        Vec3 zero = foot.m_82520_(0.0D, 0.06D, 0.0D);
        for (int ring = 0; ring < 2; ring++) {
            // Ring 0 spreads over ages 1 to 9 and ring 1 over ages 4 to 12; each is skipped before
            // it starts and once it is fully spread.
            float spread = RadianceBrush.clamp01((float) ((age - 1.0D - ring * 3.0D) / 8.0D));
            if (spread <= 0.0F || spread >= 1.0F) {
                continue;
            }
            double radius = Mth.m_14139_(RadianceBrush.easeOut(spread), 0.4D, 3.8D - ring);
            double width = Mth.m_14139_(spread, 0.14D, 0.03D);
            brush.circle(brush.glow, zero, east, south, radius, width, ring == 0 ? 16771238 : 16761415, 0.8F * (1.0F - spread) * power);
        }
        float script = RadianceBrush.envelope(age - 1.0D, 7.0D, 0.4D, 5.5D) * power;
        double runeSpin = RadianceBrush.hash(flash.seed(), 0) * Math.PI;
        for (int letter = 0; letter < 8; letter++) {
            double angle = runeSpin + letter * Math.PI * 0.25D;
            Vec3 outward = new Vec3(Math.cos(angle), 0.0D, Math.sin(angle));
            // Even-numbered runes are long (2.6) and odd-numbered runes short (1.6); all grow from
            // a factor of 0.6 as age passes 1.
            double length = (letter % 2 == 0 ? 2.6D : 1.6D) * (0.6D + 0.4D * RadianceBrush.easeOut((float) ((age - 1.0D) / 3.0D)));
            Vec3 tip = zero.m_82549_(outward.m_82490_(0.35D)).m_82520_(0.0D, 0.05D, 0.0D);
            brush.kite(brush.glow, tip, tip.m_82549_(outward.m_82490_(length)), 0.2D, 0.09D, 16771238, script, 16761415, script * 0.2F);
        }
        // Contact glint only for the first 40% of life, fading linearly: at a life fraction of 0.2
        // it is at half of power.
        if (entity != null && life < 0.4F) {
            Vec3 mark = HymnRenderer.surfacePoint(brush, entity, origin, 1.0F);
            float contact = (1.0F - life / 0.4F) * power;
            brush.glint(brush.glow, mark, 1.6D, 8, runeSpin, 16776174, contact);
        }
    }
}
