/*
 * Drives a client-only cutscene around the nearest NewKingBossEntity. In the timed prelude the
 * crown tips off, falls, bounces and rolls to rest while a star page rises from the party and
 * flares, and then control passes to UsurperRewind. A separate home sequence covers a look, three
 * subtitle lines and a bow. start() and home() lock the king, the pose points and the facing
 * through find(), then record a game-time start tick in static fields that every method reads. The
 * client tick replays each elapsed prelude tick once through step() for sound cues, while both
 * render events call draw(), which rebuilds crown and page poses from the current age. Other code
 * reads the same clocks through yieldAge, look and uncrowned, and the nested Words overlay draws
 * subtitles from them.
 */
package com.example.mymod.prototype.usurper.client;

import com.example.mymod.client.FxBuffers;
import com.example.mymod.client.LevelStageMatrix;
import com.example.mymod.client.ShaderCompat;
import com.example.mymod.kingarmor.boss.NewKingBossEntity;
import com.example.mymod.unsetting.client.UnsettingSubtitles;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterGuiOverlaysEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

/**
 * Client-side crowning prelude: the crown slips off the kneeling king, falls, bounces and rolls
 * away, then a star page rises from the party to the king and flares into the rewind. Also
 * plays the later home sequence (look, three spoken lines, bow).
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
public final class UsurperPrelude {

    /** Tick the crown starts to slip off the king's head. */
    public static final int SLIP = 9;

    /**
     * Tick at which the rolling crown comes to rest: crown() scales the roll so that w reaches 1
     * exactly here, and step() plays its last roll click just before it.
     */
    public static final int REST = 64;

    /** Tick the star page starts rising from the party. */
    public static final int RISE = 40;

    /**
     * Tick the page reaches the king's face; page() finishes its rise here, and the page unfolds
     * over the 14 ticks before it.
     */
    public static final int OPEN = 84;

    /**
     * Tick from which look() eases the king's look weight in, over 16 ticks.
     */
    public static final int LOOK = 92;

    /**
     * Tick the prelude subtitle starts fading in.
     */
    public static final int WORDS = 104;

    /**
     * Tick the prelude ends: step() hands its start tick to UsurperRewind, and draw() and Words
     * continue the clock as FLARE plus the rewind age.
     */
    public static final int FLARE = 168;

    /**
     * Scale factor applied to the crown ring, band, spikes and flames.
     */
    private static final double SIZE = 1.55;

    /** Crown ring radius. */
    private static final double RADIUS = 0.33 * SIZE;

    /**
     * Half the band height, measured along the crown axis from the ring centre.
     */
    private static final double HALF = 0.05 * SIZE;

    private static final double FALL_G = 0.075;

    private static final double HOP = 0.20;

    /**
     * Count of gems, glints, spikes and flames around the ring.
     */
    private static final int FLAMES = 7;

    /**
     * Last prelude tick that step() has run for; -1 makes tick 0 the first one replayed.
     */
    private static int handled = -1;

    /**
     * Game time at which the prelude began; Long.MIN_VALUE means no prelude is running.
     */
    private static long start = Long.MIN_VALUE;

    /**
     * Game time at which the home sequence began; Long.MIN_VALUE means none.
     */
    private static long home = Long.MIN_VALUE;

    /**
     * Level the home sequence began in, compared by identity in homeAge so a level change ends the
     * sequence.
     */
    private static Object homeWorld;

    /**
     * Search point kept so tick() can run find() again if the king entity goes away during the
     * home sequence.
     */
    private static Vec3 homeAt = Vec3.f_82478_;

    /**
     * Party position kept for the same find() rerun.
     */
    private static Vec3 homeParty = Vec3.f_82478_;

    /**
     * Home ticks at which the look starts easing in.
     */
    public static final int HOME_LOOK = 66;

    /**
     * Home tick of the first spoken line; Words shows line n from HOME_LINE + n * HOME_LINE_GAP.
     */
    public static final int HOME_LINE = 84;

    public static final int HOME_LINE_GAP = 72;

    /**
     * Home tick from which look() eases the look weight back out, over 34 ticks.
     */
    public static final int HOME_BOW = 246;

    /**
     * Home ticks after which homeAge reports -1 and the sequence counts as over.
     */
    public static final int HOME_LENGTH = 1200;

    /**
     * Entity id of the locked king, or -1 when find() saw none nearby.
     */
    private static int king = -1;

    /**
     * King's feet position, or the search point when no king was found; the ground height for the
     * crown and the anchor for the page.
     */
    private static Vec3 kneel = Vec3.f_82478_;

    /**
     * Party position the page rises from.
     */
    private static Vec3 party = Vec3.f_82478_;

    /**
     * Unit horizontal direction from the king toward the party.
     */
    private static Vec3 forward = new Vec3(0.0, 0.0, 1.0);

    /**
     * Horizontal unit vector perpendicular to forward, set as (-z, 0, x); for forward (0,0,1) it
     * is (-1,0,0).
     */
    private static Vec3 side = new Vec3(1.0, 0.0, 0.0);

    /**
     * King bounding-box height, 3.0 when there is no king; sets where the crown rests and how high
     * the page stops.
     */
    private static double headHeight = 3.0;

    private UsurperPrelude() {
    }

    /** Starts the prelude, locking onto the nearest king and the party position. */
    public static void start(Vec3 near, Vec3 partyPos) {
        // Nothing is recorded when the client has no level; find() still succeeds with no king in
        // range, using the search point.
        if (!find(near, partyPos)) {
            return;
        }
        // The clock is level game time, so age() and the tick replay count from this value.
        start = Minecraft.m_91087_().f_91073_.m_46467_();
        // Resetting handled makes tick() replay the new prelude from tick 0.
        handled = -1;
    }

    /** Starts the home sequence; any running prelude is cancelled. */
    public static void home(Vec3 at, Vec3 party_) {
        // Needs a client level, like start().
        if (!find(at, party_)) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        // Clearing start stops any prelude and its tick replay before the home clock starts.
        start = Long.MIN_VALUE;
        home = mc.f_91073_.m_46467_();
        homeWorld = mc.f_91073_;
        homeAt = at;
        homeParty = party_;
    }

    /**
     * Home clock in ticks including the partial tick, or -1 when no home sequence is set, there is
     * no level, the level has changed, or more than HOME_LENGTH ticks have passed.
     */
    public static double homeAge(float partial) {
        Minecraft mc = Minecraft.m_91087_();
        return home == Long.MIN_VALUE || mc.f_91073_ == null || mc.f_91073_ != homeWorld
                ? -1.0
                : (double) mc.f_91073_.m_46467_() + partial - home > HOME_LENGTH ? -1.0 : (double) mc.f_91073_.m_46467_() + partial - home;
    }

    /** Clock for the king's yield pose; -1 when the entity is not the king or nothing is playing. */
    public static float yieldAge(LivingEntity e, float partial) {
        // Only the entity locked by find() gets a pose clock.
        if (e.m_19879_() != king) {
            return -1.0f;
        }
        double ha = homeAge(partial);
        // The home sequence takes priority; adding 768 keeps home values apart from prelude
        // values, which stay well below that.
        if (ha >= 0.0) {
            return (float) (768.0 + ha);
        }
        // After FLARE the prelude has stopped, but the clock keeps running from the same start
        // tick while the rewind plays.
        if (!running() && !UsurperRewind.running()) {
            return -1.0f;
        }
        Minecraft mc = Minecraft.m_91087_();
        // Example: 20 ticks after start with partial 0.5, the result is 20.5.
        return mc.f_91073_ == null ? -1.0f : (mc.f_91073_.m_46467_() - startOf()) + partial;
    }

    /** Prelude start tick, or the one handed to the rewind once it has taken over. */
    private static long startOf() {
        // step() clears start at FLARE after passing it to UsurperRewind.start, so the rewind's
        // preludeStart then carries the same tick.
        return running() ? start : UsurperRewind.preludeStart();
    }

    /** Look weight: eases in from LOOK, or between HOME_LOOK and HOME_BOW in the home sequence. */
    public static float look(float partial) {
        // Home weight rises to 0.75 over ticks 66 to 84 and falls back to zero over ticks 246 to
        // 280.
        double ha = homeAge(partial);
        if (ha >= 0.0) {
            return 0.75F * smooth((ha - (double) HOME_LOOK) / 18.0)
                   * (1.0F - smooth((ha - (double) HOME_BOW) / 34.0));
        }

        double a = age(partial);
        // Outside any prelude, including during the rewind where age() is -1, the weight is 1;
        // during the prelude it is 0 until LOOK and 1 after LOOK + 16.
        return a < 0.0 ? 1.0F : smooth((a - (double) LOOK) / 16.0);
    }

    /** True while the given king's crown is off his head. */
    public static boolean uncrowned(LivingEntity e) {
        // The partial tick is 0 here, so the crown counts as off from the first tick whose game
        // time reaches SLIP.
        return e.m_19879_() == king
               && (running() && age(0.0F) >= SLIP
                   || UsurperRewind.running() || homeAge(0.0F) >= 0.0);
    }

    /**
     * Locks the pose state for both sequences: picks the NewKingBossEntity nearest to near among
     * the level's render entities, then sets king, kneel, headHeight, party, forward and side.
     * Returns false only when there is no client level.
     */
    private static boolean find(Vec3 near, Vec3 partyPos) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) {
            return false;
        }
        NewKingBossEntity b = null;
        for (Entity e : mc.f_91073_.m_104735_()) {
            // 576 is 24 squared, so only kings within 24 blocks of the search point qualify; ties
            // keep the first one found.
            if (e instanceof NewKingBossEntity k && k.m_20238_(near) < 576.0
                    && (b == null || k.m_20238_(near) < b.m_20238_(near))) {
                b = k;
            }
        }

        // With no king in range the scene still plays, anchored at the search point with a head
        // height of 3.
        king = b == null ? -1 : b.m_19879_();
        kneel = b == null ? near : b.m_20182_();
        headHeight = b == null ? 3.0 : b.m_20206_();
        party = partyPos;
        // The party offset is flattened to the horizontal plane, so forward has no vertical part.
        Vec3 toward = partyPos.m_82546_(kneel).m_82542_(1.0, 0.0, 1.0);
        // When party and king share a column the offset is near zero, and +Z is used instead of
        // normalizing a zero vector.
        forward = toward.m_82556_() < 1.0E-6 ? new Vec3(0.0, 0.0, 1.0) : toward.m_82541_();
        side = new Vec3(-forward.f_82481_, 0.0, forward.f_82479_);
        return true;
    }

    public static boolean running() {
        return start != Long.MIN_VALUE;
    }

    /** Ticks since the prelude started, including the partial tick; -1 when not running. */
    public static double age(float partial) {
        Minecraft mc = Minecraft.m_91087_();
        return running() && mc.f_91073_ != null
               ? (double) mc.f_91073_.m_46467_() + partial - (double) start
               : -1.0;
    }

    /**
     * Smoothstep of t clamped to 0..1; for example t = 0.25 gives 0.0625 * 2.5 = 0.156, and t =
     * 0.5 gives 0.5.
     */
    private static float smooth(double t) {
        float x = (float) Mth.m_14008_(t, 0.0, 1.0);
        return x * x * (3.0F - 2.0F * x);
    }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        Minecraft mc = Minecraft.m_91087_();
        // homeAge is -1 whenever there is no level, so the level access below only runs when one
        // exists.
        double ha = homeAge(0.0F);
        if (event.phase == net.minecraftforge.event.TickEvent.Phase.END
                && ha >= 0.0F
                && !(mc.f_91073_.m_6815_(king) instanceof NewKingBossEntity)) {
            // If the locked id no longer resolves to a king, the stored home positions are
            // searched again so the king can be picked up under a new id.
            find(homeAt, homeParty);
        }

        if (event.phase == net.minecraftforge.event.TickEvent.Phase.END
            && running() && mc.f_91073_ != null && !mc.m_91104_()) {
            // Whole ticks elapsed since start; partial ticks are ignored for sound cues.
            int now = (int) (mc.f_91073_.m_46467_() - start);

            // Starting at handled + 1 and running to now gives each tick its cue exactly once even
            // if several ticks elapsed since the last call. The running() check ends the loop
            // right after step() stops the prelude at FLARE.
            for (int t = Math.max(0, handled + 1); t <= now && running(); t++) {
                handled = t;
                step(mc, t);
            }
        }
    }

    /**
     * Plays the one-shot sound cues for prelude tick t at the crown or page position for that
     * tick, and at FLARE hands off to the rewind.
     */
    private static void step(Minecraft mc, int t) {
        UsurperPrelude.Crown crown = crown((double) t);
        if (t == 1) {
            sound(kneel, SoundEvents.f_11668_, 0.5F, 0.55F);
        }

        if (t == SLIP) {
            sound(crown.centre, SoundEvents.f_11676_, 1.2F, 0.7F);
        }

        // land() depends on headHeight; with a head height of 3 it is 21, so these play at tick 21
        // and the next cue at 28.
        if (t == land()) {
            sound(crown.centre, SoundEvents.f_11743_, 1.4F, 0.8F);
            sound(crown.centre, SoundEvents.f_11937_, 0.5F, 1.3F);
        }

        if (t == land() + 7) {
            sound(crown.centre, SoundEvents.f_11746_, 1.0F, 1.0F);
        }

        // Roll clicks between ticks 51 and 63 get closer together as REST nears. At t = 52 the
        // spacing is 12 / 4 = 3, so it plays; from t = 60 the spacing is 1 and every tick plays.
        // Volume falls and pitch rises on the way.
        if (t > 50 && t < REST && (REST - t) % Math.max(1, (REST - t) / 4) == 0) {
            sound(
                    crown.centre,
                    SoundEvents.f_11744_,
                    0.3F + 0.4F * (float) (REST - t) / 14.0F,
                    1.2F + 0.6F * (float) (t - 50) / 14.0F
            );
        }

        // Cue at the page's starting height above the party.
        if (t == RISE) {
            sound(party.m_82520_(0.0, 1.3, 0.0), SoundEvents.f_144243_, 0.8F, 1.3F);
        }

        if (t == OPEN) {
            sound(page((double) t).centre, SoundEvents.f_11713_, 1.2F, 0.8F);
        }

        if (t == 158) {
            sound(page((double) t).centre, SoundEvents.f_11736_, 1.0F, 1.6F);
        }

        // Order matters: UsurperRewind.start needs the start tick before it is cleared, and
        // clearing it ends the prelude and the replay loop in tick().
        if (t == FLARE) {
            sound(page((double) t).centre, SoundEvents.f_11887_, 1.4F, 0.6F);
            UsurperRewind.start(start);
            start = Long.MIN_VALUE;
        }
    }

    private static void sound(Vec3 at, SoundEvent cue, float volume, float pitch) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ != null) {
            // Played locally on the client in the HOSTILE category, with no distance delay.
            mc.f_91073_.m_7785_(at.f_82479_, at.f_82480_, at.f_82481_, cue, SoundSource.HOSTILE, volume, pitch, false);
        }
    }

    /**
     * One crown pose: ring centre, unit ring axis, roll angle in radians around that axis, and
     * fire strength from 1 down toward 0.
     */
    private record Crown(Vec3 centre, Vec3 axis, double spin, float fire) {
    }

    /** Height of the resting crown above the king's feet. */
    private static double h0() {
        // The crown rests 0.31 above the top of the king's bounding box.
        return headHeight + 0.31000000000000005;
    }

    /** Tick at which the falling crown reaches the ground. */
    private static int land() {
        // Tick the fall ends: SLIP + 3 tipping ticks + the time to fall h0 - RADIUS at 0.075 per
        // tick squared, rounded up. For a head height of 3: h0 = 3.31, the drop is 2.80, sqrt(2 *
        // 2.80 / 0.075) = 8.64, so the result is 12 + 9 = 21.
        return 12 + (int) Math.ceil(Math.sqrt(2.0 * (h0() - RADIUS) / 0.075));
    }

    /** Crown pose for a given age: centre position, axis, roll, and fire strength. */
    private static UsurperPrelude.Crown crown(double t) {
        Vec3 up = new Vec3(0.0, 1.0, 0.0);
        // Fire is 1 until SLIP and then decays exponentially; 13 ticks after SLIP it is e^-1,
        // about 0.37.
        float fire = (float) Math.exp(-Math.max(0.0, t - (double) SLIP) / 13.0);
        Vec3 kneeLocal = kneel.m_82520_(0.0, h0(), 0.0);
        // Drift direction, mostly toward the party and partly sideways; the crown slides, falls
        // and rolls along it.
        Vec3 sideBias = forward.m_82490_(0.9).m_82549_(side.m_82490_(0.45)).m_82541_();
        // Horizontal axis perpendicular to the drift, used to tip the ring toward the drift
        // direction.
        Vec3 hoverChord = up.m_82537_(sideBias).m_82541_();
        // Fall time in ticks, the same value as in land() but not rounded.
        double hop = Math.sqrt(2.0 * (h0() - RADIUS) / 0.075);
        // Before SLIP, ta is negative and smooth() clamps to 0, giving the untouched resting pose.
        double ta = t - (double) SLIP;
        // Tipping off the head.
        if (ta < 3.0) {
            // Over 3 ticks the crown slides 0.12 along the drift, sinks 0.05 and tilts 25 degrees.
            double hand = smooth(ta / 3.0);
            return new UsurperPrelude.Crown(
                    kneeLocal.m_82549_(sideBias.m_82490_(0.12 * hand)).m_82520_(0.0, -0.05 * hand, 0.0),
                    rotate(up, hoverChord, Math.toRadians(25.0 * hand)),
                    0.0,
                    fire
            );
        }

        // Falling and tumbling to the ground.
        double fall = ta - 3.0;
        // End pose of the tipping stage, so the fall continues from it without a jump.
        Vec3 tipped = kneeLocal.m_82549_(sideBias.m_82490_(0.12)).m_82520_(0.0, -0.05, 0.0);
        if (fall < hop) {
            double hop1 = fall / hop;
            // Free fall: 0.0375 * fall^2 is half of 0.075 * fall^2, with a horizontal drift of
            // 0.07 per tick, while the tilt goes from 25 to 270 degrees.
            Vec3 drop = tipped.m_82549_(sideBias.m_82490_(0.07 * fall))
                    .m_82520_(0.0, -0.0375 * fall * fall, 0.0);
            return new UsurperPrelude.Crown(
                    drop,
                    rotate(up, hoverChord, Math.toRadians(25.0 + 245.0 * hop1)),
                    0.0,
                    fire
            );
        }

        // One bounce on its edge.
        Vec3 landFrom = new Vec3(tipped.f_82479_, kneel.f_82480_ + RADIUS, tipped.f_82481_)
                .m_82549_(sideBias.m_82490_(0.07 * hop));
        // The fall ends at 270 degrees, so the bounce keeps that axis and the ring stays upright
        // on its edge.
        Vec3 sidebandFront = rotate(up, hoverChord, Math.toRadians(270.0));
        double bounce = fall - hop;
        // The bounce lasts 6 ticks.
        double hoverPhase = 6.0;
        if (bounce < hoverPhase) {
            double hv = bounce / hoverPhase;
            // Moves 0.32 along the drift in an arc 0.8 * hv * (1 - hv) high, which peaks at 0.2 at
            // hv = 0.5, starting from the ground plus RADIUS so the ring stands on its rim.
            Vec3 position = landFrom.m_82549_(sideBias.m_82490_(0.32 * hv))
                    .m_82520_(0.0, 0.8 * hv * (1.0 - hv), 0.0);
            // Spin is distance over radius, so the ring turns as if rolling without slipping.
            return new UsurperPrelude.Crown(
                    position,
                    sidebandFront,
                    0.32 * hv / RADIUS,
                    fire
            );
        }

        // Rolling away along a curve, then wobbling down flat.
        double settle = bounce - hoverPhase;
        Vec3 hoverPos = landFrom.m_82549_(sideBias.m_82490_(0.32));
        // Roll progress 0..1. The span REST - (12 + hop + 6) makes w reach 1 exactly at t = REST;
        // with hop 8.64 that is 37.36 ticks.
        double w = Mth.m_14008_(settle / ((double) REST - (12.0 + hop + hoverPhase)), 0.0, 1.0);
        Vec3 pos = hoverPos;
        Vec3 heading = sideBias;
        double swung = 0.0;

        // Integrates the curved path in 24 steps up to progress w, with heading and stride for
        // each step.
        for (int i = 0; i < 24; i++) {
            double a = w * (double) i / 24.0;
            double b = w * (double) (i + 1) / 24.0;
            // Stride is the gain of the ease-out distance 1.7 * (1 - (1 - x)^2) between a and b,
            // so the full roll covers 1.7 blocks and slows toward the end.
            double stride = 1.7 * (1.0 - (1.0 - b) * (1.0 - b) - (1.0 - (1.0 - a) * (1.0 - a)));
            // The heading turns about the vertical by 2.1 radians times progress, curving the path
            // by about 120 degrees over the whole roll.
            heading = rotate(sideBias, up, 2.1 * (a + b) / 2.0);
            pos = pos.m_82549_(heading.m_82490_(stride));
            swung += stride;
        }

        // The final 40 percent of the roll eases the ring from upright (sweep 90 degrees) to flat
        // (sweep 0).
        double transit = smooth((w - 0.6) / 0.4);
        double sweep = Math.toRadians(90.0 * (1.0 - transit));
        // Horizontal tilt direction, spun about the vertical at a rate that grows with w, so the
        // ring wobbles as it goes down.
        Vec3 capsizeA = rotate(up.m_82537_(heading).m_82541_(), up, transit * 16.0 * Math.PI * w * w);
        Vec3 captureAx = up.m_82490_(Math.cos(sweep)).m_82549_(capsizeA.m_82490_(Math.sin(sweep))).m_82541_();
        // Centre height above the ground: RADIUS while upright, HALF when flat, blended by the
        // sweep.
        double capChord = RADIUS * Math.sin(sweep) + HALF * Math.cos(sweep);
        // Spin keeps adding rolled distance over radius on top of the 0.32 from the bounce, so the
        // roll carries on without a jump.
        return new UsurperPrelude.Crown(
                new Vec3(pos.f_82479_, kneel.f_82480_ + capChord, pos.f_82481_),
                captureAx,
                (0.32 + swung) / RADIUS,
                fire
        );
    }

    /**
     * Rotates v about the axis by angle a using Rodrigues' formula; the axis has to be unit length
     * for the result to keep v's length.
     */
    private static Vec3 rotate(Vec3 v, Vec3 axis, double a) {
        double c = Math.cos(a);
        double s = Math.sin(a);
        return v.m_82490_(c).m_82549_(axis.m_82537_(v).m_82490_(s)).m_82549_(axis.m_82490_(axis.m_82526_(v) * (1.0 - c)));
    }

    /** The star page: rises from the party to before the king's face, opens, then flares. */
    private record Page(Vec3 centre, Vec3 normal, float open, float light) {
    }

    /**
     * Page pose at tick t: centre, facing normal, unfold amount and brightness, all derived from
     * RISE, OPEN and fixed later ticks.
     */
    private static UsurperPrelude.Page page(double t) {
        // Start point 1.3 above the party and 0.6 further from the king.
        Vec3 palm = party.m_82520_(0.0, 1.3, 0.0).m_82549_(forward.m_82490_(-0.6));
        // End point 1.7 in front of the king at 62 percent of head height, never lower than 1.4.
        Vec3 faceSpot = kneel.m_82549_(forward.m_82490_(1.7)).m_82520_(0.0, Math.max(1.4, headHeight * 0.62), 0.0);
        // Eased travel fraction over the 44 ticks from RISE to OPEN; clamped, so before RISE it is
        // 0 and after OPEN it is 1.
        double k = smooth((t - (double) RISE) / (double) (OPEN - RISE));
        // Lifts the path into an arc 1.1 high at the midpoint.
        double loft = Math.sin(Math.PI * k) * 1.1;
        Vec3 centre = palm.m_165921_(faceSpot, k).m_82520_(0.0, loft, 0.0);
        double flutter = Math.sin(t * 0.12) * 0.04;
        // The page starts turned 2.4 radians about the vertical and ends facing along -forward,
        // from the party side toward the king.
        Vec3 normal = rotate(
                forward.m_82490_(-1.0), new Vec3(0.0, 1.0, 0.0), (1.0 - k) * 2.4
        )
                .m_82541_();
        // Unfolds over ticks 70 to 84.
        float open = smooth((t - (double) (OPEN - 14)) / 14.0);
        // Brightness is 0.55, rises to 1.0 over 12 ticks from RISE, then climbs by 2.2 over ticks
        // 142 to 168, reaching 3.2 at FLARE; sheet() treats the part above 1 as flare.
        float light = 0.55F + 0.45F * smooth((t - (double) RISE) / 12.0)
                      + 2.2F * smooth((t - 142.0) / 26.0);
        return new UsurperPrelude.Page(centre.m_82520_(0.0, flutter, 0.0), normal, open, light);
    }

    /**
     * Star positions on the page as fractions of half width and half height.
     */
    private static final double[][] STARS = new double[][] {
            {-0.5, 0.55},
            {0.05, 0.75},
            {0.6, 0.35},
            {0.2, -0.05},
            {-0.35, -0.25},
            {0.4, -0.6}
    };
    /**
     * Pairs of STARS indices joined by constellation lines.
     */
    private static final int[][] LINKS = new int[][] {{0, 1}, {1, 2}, {1, 3}, {3, 4}, {3, 5}};

    /** Radial thickness of the crown band. */
    private static final double THICK = 0.05 * SIZE;

    /**
     * Draws in the AFTER_WEATHER stage unless ShaderCompat defers world effects, in which case the
     * late event below does the drawing.
     */
    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_WEATHER) {
            if (ShaderCompat.deferWorldFx()) {
                return;
            }

            draw(event.getPoseStack(), event.getCamera(), event.getPartialTick());
        }
    }

    /**
     * Deferred draw path using the pose, camera and partial tick from ShaderCompat.
     */
    @SubscribeEvent
    public static void late(ShaderCompat.LateWorld event) {
        draw(event.levelPose(), event.camera(), event.partialTick());
    }

    /**
     * Builds one scene for the current clock: the solid crown band, then additive glow, flames and
     * embers, and the page while it is visible.
     */
    private static void draw(PoseStack poseStack, Camera camera, float partial) {
        double age = age(partial);
        boolean playback = UsurperRewind.running();
        double homeage = homeAge(partial);
        // Nothing is drawn before SLIP unless the rewind or the home sequence is active.
        if (age < (double) SLIP && !playback && homeage < 0.0) {
            return;
        }

        // Skipped during a shadow pass.
        if (ShaderCompat.shadowPass()) {
            return;
        }

        // During the rewind the scene clock continues past FLARE.
        if (playback) {
            age = (double) FLARE + UsurperRewind.age(partial);
        }

        // Home overrides both; at 768 or more crown() is far past REST, so the crown lies flat
        // with fire near zero, and the page is not drawn.
        if (homeage >= 0.0) {
            age = 768.0 + homeage;
        }

        Vec3 eye = camera.m_90583_();
        // Takes the level stage matrix and translates by minus the camera position, so world
        // coordinates can be passed directly.
        Matrix4f pose = new Matrix4f(LevelStageMatrix.forStage(poseStack))
                .translate((float) (-eye.f_82479_), (float) (-eye.f_82480_), (float) (-eye.f_82481_));
        MultiBufferSource.BufferSource draw = FxBuffers.get();
        Vec3 up = new Vec3(camera.m_252775_());
        Vec3 right = new Vec3(camera.m_253028_());
        // Clamping to SLIP keeps the crown in its resting head pose for earlier ages.
        UsurperPrelude.Crown crown = crown(Math.max(9.0, age));
        band(draw.m_6299_(UsurperRenderTypes.BODY), pose, crown, false, partial);
        // The solid band batch is finished before the additive batch is started.
        draw.m_109912_(UsurperRenderTypes.BODY);
        VertexConsumer add = draw.m_6299_(UsurperRenderTypes.GLOW);
        band(add, pose, crown, true, partial);
        fires(add, pose, crown, eye, up, right, age);
        if (age >= (double) RISE) {
            if (age < 198.0) {
                // The page is shown from RISE until 198, with its pose held at FLARE so it stays
                // at the flare while the rewind plays. sheet() still uses the unclamped age for
                // sway and twinkle.
                sheet(add, pose, page(Math.min(age, (double) FLARE)), eye, up, right, age);
            }
        }

        draw.m_109912_(UsurperRenderTypes.GLOW);
    }

    /**
     * Draws the crown ring. glow=false: the solid band with its spikes and gems.
     * glow=true: the additive rim strip and gem glints, brighter while the crown burns.
     */
    private static void band(
            VertexConsumer buf,
            Matrix4f pose,
            UsurperPrelude.Crown crown,
            boolean glow,
            float partial
    ) {
        Vec3 axis = crown.axis;
        // Builds two unit vectors perpendicular to the axis; X replaces Y as the seed when the
        // axis is nearly vertical, so the cross product does not collapse.
        Vec3 major = Math.abs(axis.f_82480_) > 0.9
                     ? new Vec3(1.0, 0.0, 0.0).m_82537_(axis).m_82541_()
                     : new Vec3(0.0, 1.0, 0.0).m_82537_(axis).m_82541_();
        Vec3 minor = axis.m_82537_(major).m_82541_();
        // The band spans RADIUS plus or minus half its thickness radially and plus or minus HALF
        // along the axis.
        double outer = RADIUS + THICK * 0.5;
        double inner = RADIUS - THICK * 0.5;
        // 42 segments around the ring.
        int seg = 42;
        if (glow) {
            float f = crown.fire;
            // Glow strength goes from 0.92 at full fire down to 0.12 cold.
            float emit = 0.12F + 0.8F * f;

            for (int i = 0; i < seg; i++) {
                double a0 = crown.spin + 6.283185307179586 * (double) i / (double) seg;
                double a1 = crown.spin + 6.283185307179586 * (double) (i + 1) / (double) seg;
                Vec3 v0 = ring(crown, major, minor, axis, a0, outer + 0.004, HALF);
                Vec3 v1 = ring(crown, major, minor, axis, a1, outer + 0.004, HALF);
                Vec3 v2 = ring(crown, major, minor, axis, a1, outer + 0.004, HALF * 0.55);
                Vec3 v3 = ring(crown, major, minor, axis, a0, outer + 0.004, HALF * 0.55);
                // Thin rim strip just outside the band, from its top edge down to 55 percent of
                // HALF, fading from emit to a fifth of emit.
                quad(buf, pose, v0, v1, v2, v3, 1.0F, 0.5F + 0.3F * f, 0.16F + 0.2F * f, emit, emit * 0.2F);
            }

            // One glint at each gem angle, a diamond lying in the tangent and axis directions,
            // fading with the square root of fire.
            for (int i = 0; i < FLAMES; i++) {
                double a = crown.spin + 6.283185307179586 * (double) i / (double) FLAMES;
                Vec3 dir = major.m_82490_(Math.cos(a)).m_82549_(minor.m_82490_(Math.sin(a)));
                Vec3 ray = crown.centre.m_82549_(dir.m_82490_(outer + 0.012));
                double w = 0.0465;
                Vec3 t = axis.m_82537_(dir).m_82541_();
                float fl = 0.15F + 0.7F * (float) Math.sqrt((double) crown.fire);
                quad(
                        buf,
                        pose,
                        ray.m_82549_(t.m_82490_(w)),
                        ray.m_82549_(axis.m_82490_(w)),
                        ray.m_82546_(t.m_82490_(w)),
                        ray.m_82546_(axis.m_82490_(w)),
                        1.0F,
                        0.35F,
                        0.25F,
                        fl,
                        fl
                );
            }

            return;
        } else {
            // Band colour blends from warm gold at full fire (0.92, 0.7, 0.3) to a darker (0.40,
            // 0.28, 0.12) when cold.
            float dim = 1.0F - crown.fire;
            float r = 0.92F - 0.52F * dim;
            float g = 0.7F - 0.42F * dim;
            float b = 0.3F - 0.18F * dim;

            // Each segment gets outer, inner, top and bottom faces; the inner face is 20 percent
            // darker.
            for (int i = 0; i < seg; i++) {
                double a0 = crown.spin + 6.283185307179586 * (double) i / (double) seg;
                double a1 = crown.spin + 6.283185307179586 * (double) (i + 1) / (double) seg;
                double mid = (a0 + a1) * 0.5;
                Vec3 rad = major.m_82490_(Math.cos(mid)).m_82549_(minor.m_82490_(Math.sin(mid)));
                face(
                        buf,
                        pose,
                        ring(crown, major, minor, axis, a0, outer, -HALF),
                        ring(crown, major, minor, axis, a1, outer, -HALF),
                        ring(crown, major, minor, axis, a1, outer, HALF),
                        ring(crown, major, minor, axis, a0, outer, HALF),
                        rad,
                        r,
                        g,
                        b
                );
                face(
                        buf,
                        pose,
                        ring(crown, major, minor, axis, a0, inner, -HALF),
                        ring(crown, major, minor, axis, a1, inner, -HALF),
                        ring(crown, major, minor, axis, a1, inner, HALF),
                        ring(crown, major, minor, axis, a0, inner, HALF),
                        rad.m_82490_(-1.0),
                        r * 0.8F,
                        g * 0.8F,
                        b * 0.8F
                );
                face(
                        buf,
                        pose,
                        ring(crown, major, minor, axis, a0, inner, HALF),
                        ring(crown, major, minor, axis, a1, inner, HALF),
                        ring(crown, major, minor, axis, a1, outer, HALF),
                        ring(crown, major, minor, axis, a0, outer, HALF),
                        axis,
                        r,
                        g,
                        b
                );
                face(
                        buf,
                        pose,
                        ring(crown, major, minor, axis, a0, inner, -HALF),
                        ring(crown, major, minor, axis, a1, inner, -HALF),
                        ring(crown, major, minor, axis, a1, outer, -HALF),
                        ring(crown, major, minor, axis, a0, outer, -HALF),
                        axis.m_82490_(-1.0),
                        r,
                        g,
                        b
                );
            }

            // Spikes sit halfway between gems, at (k + 0.5) / FLAMES of a turn.
            for (int k = 0; k < FLAMES; k++) {
                double a = crown.spin + 6.283185307179586 * ((double) k + 0.5) / (double) FLAMES;
                // Spike height ranges from 0.1 to 0.19 times SIZE, varying around the ring with a
                // cosine of the spike's angle.
                double spike = (0.1 + 0.09 * (0.5 + 0.5 * Math.cos(6.283185307179586 * ((double) k + 0.5) / (double) FLAMES - 0.4487989505128276)))
                             * SIZE;
                double hw = 0.11;
                double hh = HALF * 0.6;
                // Base corners 0.11 radians either side of the spike angle at 60 percent of HALF,
                // with the tip HALF + spike along the axis.
                Vec3 sVL = ring(crown, major, minor, axis, a - hw, RADIUS, hh);
                Vec3 sVR = ring(crown, major, minor, axis, a + hw, RADIUS, hh);
                Vec3 sT = ring(crown, major, minor, axis, a, RADIUS, HALF + spike);
                Vec3 rad = major.m_82490_(Math.cos(a)).m_82549_(minor.m_82490_(Math.sin(a)));
                // Thickness offset along the radius: the base is pushed HALF * 0.45 out and in,
                // and the tip only 40 percent of that, so the spike narrows upward.
                double shK = HALF * 0.45;
                Vec3 sh = rad.m_82490_(shK);
                // Front and back are given the tip corner twice, forming triangles; the two
                // slanted faces after them close the sides of the wedge.
                face(
                        buf,
                        pose,
                        sVL.m_82549_(sh),
                        sVR.m_82549_(sh),
                        sT.m_82549_(sh.m_82490_(0.4)),
                        sT.m_82549_(sh.m_82490_(0.4)),
                        rad,
                        r,
                        g,
                        b
                );
                face(
                        buf,
                        pose,
                        sVL.m_82546_(sh),
                        sVR.m_82546_(sh),
                        sT.m_82546_(sh.m_82490_(0.4)),
                        sT.m_82546_(sh.m_82490_(0.4)),
                        rad.m_82490_(-1.0),
                        r * 0.8F,
                        g * 0.8F,
                        b * 0.8F
                );
                Vec3 slope = sVR.m_82546_(sVL).m_82541_();
                face(
                        buf,
                        pose,
                        sVL.m_82549_(sh),
                        sVL.m_82546_(sh),
                        sT.m_82546_(sh.m_82490_(0.4)),
                        sT.m_82549_(sh.m_82490_(0.4)),
                        axis.m_82546_(slope).m_82541_(),
                        r,
                        g,
                        b
                );
                face(
                        buf,
                        pose,
                        sVR.m_82549_(sh),
                        sVR.m_82546_(sh),
                        sT.m_82546_(sh.m_82490_(0.4)),
                        sT.m_82549_(sh.m_82490_(0.4)),
                        axis.m_82549_(slope).m_82541_(),
                        r,
                        g,
                        b
                );
            }

            // Gems at whole-step angles, as dark red diamonds just outside the band that get
            // darker as fire fades.
            for (int i = 0; i < FLAMES; i++) {
                double a = crown.spin + 6.283185307179586 * (double) i / (double) FLAMES;
                Vec3 dir = major.m_82490_(Math.cos(a)).m_82549_(minor.m_82490_(Math.sin(a)));
                Vec3 base = crown.centre.m_82549_(dir.m_82490_(outer + 0.008));
                double w = 0.052700000000000004;
                Vec3 t = axis.m_82537_(dir).m_82541_();
                face(
                        buf,
                        pose,
                        base.m_82549_(t.m_82490_(w)),
                        base.m_82549_(axis.m_82490_(w)),
                        base.m_82546_(t.m_82490_(w)),
                        base.m_82546_(axis.m_82490_(w)),
                        dir,
                        0.5F - 0.25F * dim,
                        0.05F,
                        0.05F
                );
            }
        }
    }

    /**
     * Point on the ring at angle a, radius ringR, offset off along the axis from the crown centre.
     */
    private static Vec3 ring(
            UsurperPrelude.Crown crown, Vec3 major, Vec3 minor, Vec3 axis, double a, double ringR, double off
    ) {
        return crown.centre
                .m_82549_(major.m_82490_(Math.cos(a) * ringR))
                .m_82549_(minor.m_82490_(Math.sin(a) * ringR))
                .m_82549_(axis.m_82490_(off));
    }

    /** A solid quad shaded by its normal against a fixed light direction. */
    private static void face(
            VertexConsumer buf,
            Matrix4f pose,
            Vec3 a,
            Vec3 b,
            Vec3 c,
            Vec3 d,
            Vec3 normal,
            float r,
            float g,
            float blue
    ) {
        Vec3 n = normal.m_82541_();
        // Fixed light direction, pointing mostly upward.
        Vec3 light = new Vec3(0.35, 0.9, 0.25).m_82541_();
        double lit = n.m_82526_(light);
        // Faces toward the light brighten up to 1.0, faces away from it get 0.32 plus a little
        // back light. A face pointing straight up gets about 0.32 + 0.68 * 0.90 = 0.93.
        float shade = (float) (0.32 + 0.68 * Math.max(0.0, lit) + 0.12 * Math.max(0.0, -lit));
        UsurperFx.v(buf, pose, a, r * shade, g * shade, blue * shade, 1.0F);
        UsurperFx.v(buf, pose, b, r * shade, g * shade, blue * shade, 1.0F);
        UsurperFx.v(buf, pose, c, r * shade, g * shade, blue * shade, 1.0F);
        UsurperFx.v(buf, pose, d, r * shade, g * shade, blue * shade, 1.0F);
    }

    /** A quad with one alpha on its first edge (a, b) and another on the opposite edge (c, d). */
    private static void quad(
            VertexConsumer buf,
            Matrix4f pose,
            Vec3 a,
            Vec3 b,
            Vec3 c,
            Vec3 d,
            float r,
            float g,
            float blue,
            float alphaA,
            float alphaB
    ) {
        UsurperFx.v(buf, pose, a, r, g, blue, alphaA);
        UsurperFx.v(buf, pose, b, r, g, blue, alphaA);
        UsurperFx.v(buf, pose, c, r, g, blue, alphaB);
        UsurperFx.v(buf, pose, d, r, g, blue, alphaB);
    }

    /**
     * Draws a flame from each spike position on the top of the band, plus two rising embers per
     * flame, all scaled by fire.
     */
    private static void fires(
            VertexConsumer buf,
            Matrix4f pose,
            UsurperPrelude.Crown crown,
            Vec3 eye,
            Vec3 up,
            Vec3 right,
            double age
    ) {
        Vec3 axis = crown.axis;
        Vec3 major = Math.abs(axis.f_82480_) > 0.9
                     ? new Vec3(1.0, 0.0, 0.0).m_82537_(axis).m_82541_()
                     : new Vec3(0.0, 1.0, 0.0).m_82537_(axis).m_82541_();
        Vec3 minor = axis.m_82537_(major).m_82541_();

        // Seven flames, at the same half-step angles as the spikes.
        for (int i = 0; i < 7; i++) {
            double a = crown.spin + 6.283185307179586 * ((double) i + 0.5) / 7.0;
            Vec3 base = crown.centre
                    .m_82549_(major.m_82490_(Math.cos(a) * RADIUS))
                    .m_82549_(minor.m_82490_(Math.sin(a) * RADIUS))
                    .m_82549_(axis.m_82490_(HALF));
            // Two sine waves with different rates and per-flame phases make the length waver by
            // about 30 percent.
            double wv = 1.0 + 0.2 * Math.sin(age * 0.53 + (double) i * 4.9)
                        + 0.1 * Math.sin(age * 1.37 + (double) i * 11.3);
            // Base length is 0.17 plus 0.12 times one of 0, 1, 2/3 or 1/3 chosen by (i * 3 % 4) /
            // 3; for i = 1 that is 0.29, all times SIZE, waver and fire.
            double len = (0.17 + 0.12 * (double) (i * 3 % 4) / 3.0) * SIZE * wv * (double) crown.fire;
            // Flames shorter than 0.01 are skipped.
            if (len > 0.01) {
                flame(buf, pose, base, eye, len, 0.09 * SIZE * Math.sqrt((double) crown.fire), crown.fire);
            }

            for (int p = 0; p < 2; p++) {
                // Each ember's phase repeats about every 28.6 ticks, with its two embers half a
                // cycle apart.
                double pt = (age * 0.035 + (double) i * 0.37 + (double) p * 0.5) % 1.0;
                // Ember alpha fades as it rises, and falls with fire once fire drops below a
                // third.
                float pa = (float) ((1.0 - pt) * 0.8 * Math.min(1.0F, crown.fire * 3.0F));
                if (!(pa <= 0.02)) {
                    Vec3 puff = base.m_82520_(0.0, 0.1 + pt * 0.7 * SIZE, 0.0)
                            .m_82549_(up.m_82490_(Math.sin((double) i + pt * 5.0) * 0.06));
                    // The ember quad faces the camera, built from the camera's up and right, and
                    // shrinks to 40 percent as it rises.
                    double s = 0.02 * SIZE * (1.0 - pt * 0.6);
                    UsurperFx.v(buf, pose, puff.m_82549_(up.m_82490_(s)), 1.0F, 0.6F, 0.2F, pa);
                    UsurperFx.v(buf, pose, puff.m_82549_(right.m_82490_(s)), 1.0F, 0.6F, 0.2F, pa);
                    UsurperFx.v(buf, pose, puff.m_82546_(up.m_82490_(s)), 1.0F, 0.6F, 0.2F, pa);
                    UsurperFx.v(buf, pose, puff.m_82546_(right.m_82490_(s)), 1.0F, 0.6F, 0.2F, pa);
                }
            }
        }
    }

    /**
     * A flame outline standing upright at base and turned about the vertical to face the eye,
     * drawn as pieces meeting at a bright inner core.
     */
    private static void flame(VertexConsumer buf, Matrix4f pose, Vec3 base, Vec3 eye, double len, double w, float fire) {
        Vec3 toEye = eye.m_82546_(base);
        // Horizontal perpendicular to the view direction, used for the flame's width; it falls
        // back to X when the eye is straight above or below.
        Vec3 sideDir = new Vec3(toEye.f_82481_, 0.0, -toEye.f_82479_);
        Vec3 rollAx = sideDir.m_82556_() < 1.0E-6 ? new Vec3(1.0, 0.0, 0.0) : sideDir.m_82541_();
        int segs = 7;
        // Core point at 28 percent of the height; each piece gets the core with its alpha and edge
        // points with zero alpha.
        Vec3 core = base.m_82520_(0.0, len * 0.28, 0.0);
        Vec3 prevLe = null;

        // Walks up one side of the flame outline and back down the other, fanning from the core.
        for (int s = 0; s <= 2 * segs; s++) {
            boolean ri = s > segs;
            // Steps 0 to 7 go up one edge and steps 8 to 14 come back down the other, with t the
            // height fraction.
            double t = ri ? (double) (2 * segs - s) / (double) segs : (double) s / (double) segs;
            // Width swells along a sine over the bottom 22 percent and then tapers linearly to
            // zero at the tip; for example at t = 0.61 the taper factor is 0.5 before the 0.85
            // power.
            double ww = w * 0.5 * Math.pow(t < 0.22 ? Math.sin(1.5707963267948966 * t / 0.22) : (1.0 - t) / 0.78, 0.85);
            Vec3 p = base.m_82520_(0.0, len * t, 0.0).m_82549_(rollAx.m_82490_(ri ? -ww : ww));
            // The first point only seeds prevLe; each later step joins it and the new point to the
            // core, repeating the core as the fourth corner.
            if (prevLe != null) {
                UsurperFx.v(buf, pose, core, 1.0F, 0.55F, 0.15F, 0.85F * fire);
                UsurperFx.v(buf, pose, prevLe, 1.0F, 0.3F, 0.06F, 0.0F);
                UsurperFx.v(buf, pose, p, 1.0F, 0.3F, 0.06F, 0.0F);
                UsurperFx.v(buf, pose, core, 1.0F, 0.55F, 0.15F, 0.85F * fire);
            }

            prevLe = p;
        }
    }

    /** Draws the star page: glowing sheet, border, constellation and stars, and the final flare. */
    private static void sheet(
            VertexConsumer buf, Matrix4f pose, UsurperPrelude.Page page, Vec3 eye, Vec3 camUp, Vec3 camRight, double age
    ) {
        Vec3 n = page.normal;
        // Page basis: right is horizontal across the page and up lies in the page plane.
        Vec3 right = new Vec3(0.0, 1.0, 0.0).m_82537_(n).m_82541_();
        Vec3 up = n.m_82537_(right).m_82541_();
        // Sways the page by up to 0.12 radians.
        Vec3 right_ = rotate(right, up, Math.sin(age * 0.21) * 0.12);
        // Half width grows from 8 percent to 100 percent of 0.32 as the page unfolds; the half
        // height stays 0.44.
        double w = 0.32 * (0.08 + 0.92 * (double) page.open);
        double h = 0.44;
        // Brightness above 1 becomes flare (up to 2.2 at FLARE), which boosts the sheet and drives
        // the burst below.
        float shine = Math.min(1.0F, page.light);
        float blister = Math.max(0.0F, page.light - 1.0F);
        Vec3 c = page.centre;
        // Sheet with a bright centre and dimmer corners.
        quadGradient(
                buf,
                pose,
                c,
                right_.m_82490_(w),
                up.m_82490_(h),
                1.0F,
                0.93F,
                0.78F,
                0.55F * shine + 0.3F * blister,
                0.25F * shine
        );
        Vec3[] corner = new Vec3[] {
                c.m_82549_(right_.m_82490_(-w)).m_82549_(up.m_82490_(-h)),
                c.m_82549_(right_.m_82490_(w)).m_82549_(up.m_82490_(-h)),
                c.m_82549_(right_.m_82490_(w)).m_82549_(up.m_82490_(h)),
                c.m_82549_(right_.m_82490_(-w)).m_82549_(up.m_82490_(h))
        };

        // Border of four lines, lying flat in the page plane.
        for (int i = 0; i < 4; i++) {
            line(buf, pose, corner[i], corner[(i + 1) % 4], n, 0.012, 1.0F, 0.78F, 0.35F, 0.9F * shine);
        }

        // Constellation lines fade in as the page unfolds.
        for (int[] e : LINKS) {
            Vec3 pa = c.m_82549_(right_.m_82490_(STARS[e[0]][0] * w * 0.85))
                              .m_82549_(up.m_82490_(STARS[e[0]][1] * h * 0.85));
            Vec3 pb = c.m_82549_(right_.m_82490_(STARS[e[1]][0] * w * 0.85))
                              .m_82549_(up.m_82490_(STARS[e[1]][1] * h * 0.85));
            line(buf, pose, pa, pb, n, 0.006, 1.0F, 0.85F, 0.5F, 0.6F * shine * page.open);
        }

        // Each star twinkles at its own phase between 0.7 and 1.0 of its brightness.
        for (int q = 0; q < STARS.length; q++) {
            double px = STARS[q][0] * w * 0.85;
            double py = STARS[q][1] * h * 0.85;
            Vec3 pc = c.m_82549_(right_.m_82490_(px)).m_82549_(up.m_82490_(py));
            float f = 0.7F + 0.3F * (float) Math.sin(age * 0.3 + (double) q * 2.1);
            glow(buf, pose, pc, camUp, camRight, 0.035 + 0.02 * blister, 1.0F, 0.92F, 0.7F, f * shine * page.open);
        }

        // Halo strength is 0 within 1.5 blocks of the camera and full beyond 4.5.
        float dawn = smooth((c.m_82554_(eye) - 1.5) / 3.0);
        glow(
                buf,
                pose,
                c,
                camUp,
                camRight,
                (0.9 + 0.8 * (double) blister) * (0.4 + 0.6 * dawn),
                1.0F,
                0.85F,
                0.55F,
                0.35F * shine * dawn
        );
        // Flare burst: a growing glow and 10 slowly turning rays; at FLARE, with flare 2.2, the
        // glow radius is 1.5 + 6 * 2.2 = 14.7.
        if (blister > 0.0F) {
            glow(buf, pose, c, camUp, camRight, 1.5 + 6.0F * blister, 1.0F, 0.97F, 0.9F, 0.45F * Math.min(1.0F, blister));

            for (int i = 0; i < 10; i++) {
                double a = (double) i * Math.PI * 2.0 / 10.0 + age * 0.01;
                Vec3 dir = camUp.m_82490_(Math.cos(a)).m_82549_(camRight.m_82490_(Math.sin(a)));
                Vec3 tip = c.m_82549_(dir.m_82490_(1.5 + 5.0F * blister));
                // camUp x camRight is normal to the view plane, so rays widen sideways in the view
                // plane.
                Vec3 tan = dir.m_82537_(camUp.m_82537_(camRight));
                line(buf, pose, c, tip, tan, 0.05 * blister, 1.0F, 0.95F, 0.85F, 0.3F * Math.min(1.0F, blister));
            }
        }
    }

    /**
     * Rectangle centre +/- right +/- up, drawn as four pieces from the centre with centre alpha to
     * the edges with edge alpha.
     */
    private static void quadGradient(
            VertexConsumer buf,
            Matrix4f pose,
            Vec3 centre,
            Vec3 right,
            Vec3 up,
            float r,
            float g,
            float blue,
            float centreAlpha,
            float edgeAlpha
    ) {
        Vec3[] rim = new Vec3[] {
                right.m_82490_(-1.0).m_82549_(up.m_82490_(-1.0)),
                right.m_82549_(up.m_82490_(-1.0)),
                right.m_82549_(up),
                right.m_82490_(-1.0).m_82549_(up)
        };

        for (int i = 0; i < 4; i++) {
            Vec3 p = centre.m_82549_(rim[i]);
            Vec3 q = centre.m_82549_(rim[(i + 1) % 4]);
            UsurperFx.v(buf, pose, centre, r, g, blue, centreAlpha);
            UsurperFx.v(buf, pose, p, r, g, blue, edgeAlpha);
            UsurperFx.v(buf, pose, q, r, g, blue, edgeAlpha);
            UsurperFx.v(buf, pose, centre, r, g, blue, centreAlpha);
        }
    }

    /** A thin quad from a to b, widened perpendicular to both the segment and planeN. */
    private static void line(
            VertexConsumer buf,
            Matrix4f pose,
            Vec3 a,
            Vec3 b,
            Vec3 planeN,
            double worldWidth,
            float r,
            float g,
            float blue,
            float alpha
    ) {
        // The width direction is perpendicular to both the segment and planeN.
        Vec3 along = b.m_82546_(a).m_82537_(planeN);
        // Segments of zero length, or lying along planeN, are skipped.
        if (!(along.m_82556_() < 1.0E-10)) {
            Vec3 perp = along.m_82541_().m_82490_(worldWidth);
            UsurperFx.v(buf, pose, a.m_82549_(perp), r, g, blue, alpha);
            UsurperFx.v(buf, pose, b.m_82549_(perp), r, g, blue, alpha);
            UsurperFx.v(buf, pose, b.m_82546_(perp), r, g, blue, alpha);
            UsurperFx.v(buf, pose, a.m_82546_(perp), r, g, blue, alpha);
        }
    }

    /**
     * Round glow facing the camera: 12 pieces from a centre with alpha capped at 1 out to a rim
     * with zero alpha.
     */
    private static void glow(
            VertexConsumer buf,
            Matrix4f pose,
            Vec3 centre,
            Vec3 camUp,
            Vec3 camRight,
            double radius,
            float r,
            float g,
            float blue,
            float alpha
    ) {
        // Near-transparent glows are skipped.
        if (!(alpha <= 0.003F)) {
            int segs = 12;

            for (int s = 0; s < segs; s++) {
                double a0 = (double) s * Math.PI * 2.0 / (double) segs;
                double a1 = (double) (s + 1) * Math.PI * 2.0 / (double) segs;
                UsurperFx.v(buf, pose, centre, r, g, blue, Math.min(1.0F, alpha));
                UsurperFx.v(
                        buf,
                        pose,
                        centre.m_82549_(camUp.m_82490_(Math.cos(a0) * radius)).m_82549_(camRight.m_82490_(Math.sin(a0) * radius)),
                        r,
                        g,
                        blue,
                        0.0F
                );
                UsurperFx.v(
                        buf,
                        pose,
                        centre.m_82549_(camUp.m_82490_(Math.cos(a1) * radius)).m_82549_(camRight.m_82490_(Math.sin(a1) * radius)),
                        r,
                        g,
                        blue,
                        0.0F
                );
                UsurperFx.v(buf, pose, centre, r, g, blue, Math.min(1.0F, alpha));
            }
        }
    }

    /** Subtitle lines spoken by the lone king during the prelude and the home sequence. */
    @Mod.EventBusSubscriber(
            modid = "fantasyweapons", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD
    )
    public static final class Words {
        private Words() {
        }

        /**
         * Registers the subtitle overlay on the mod bus, above all other overlays.
         */
        @SubscribeEvent
        public static void register(RegisterGuiOverlaysEvent event) {
            event.registerAboveAll(
                    "usurper_prelude_words",
                    (gui, graphics, partial, screenWidth, screenHeight) -> draw(graphics, partial, screenWidth, screenHeight)
            );
        }

        /**
         * Draws at most one subtitle: a home line while homeAge runs, or else the prelude line.
         */
        private static void draw(GuiGraphics graphics, float partial, int screenWidth, int screenHeight) {
            double homeage = homeAge(partial);
            if (homeage >= 0.0) {
                int line = (int) Math.floor((homeage - (double) HOME_LINE) / (double) HOME_LINE_GAP);
                if (line < 0 || line > 2) {
                    return;
                }

                double local = homeage - (double) HOME_LINE - (double) (line * HOME_LINE_GAP);
                // Each home line fades in over 10 ticks and fades out between 58 and 68 ticks of
                // its 72-tick slot.
                float alpha = smooth(local / 10.0) * (1.0F - smooth((local - 58.0) / 10.0));
                line(graphics, Component.m_237115_("unsetting.fantasyweapons.home." + line), alpha, screenWidth, screenHeight);
                return;
            }

            double age = age(partial);
            // After FLARE the prelude clock is -1, so the rewind clock continues it.
            if (age < 0.0 && UsurperRewind.running()) {
                age = (double) FLARE + UsurperRewind.age(partial);
            }

            if (age < (double) WORDS) {
                return;
            }

            float in = smooth((age - (double) WORDS) / 12.0);
            // Fades in over ticks 104 to 116 and out over ticks 174 to 188, which is already
            // during the rewind.
            float out = 1.0F - smooth((age - 174.0) / 14.0);
            line(graphics, Component.m_237115_("usurper.fantasyweapons.prelude.go"), in * out, screenWidth, screenHeight);
        }

        /**
         * Shows the given line with the lone king speaker name through UnsettingSubtitles in a
         * fixed gold colour.
         */
        private static void line(GuiGraphics graphics, Component which, float alpha, int screenWidth, int screenHeight) {
            Component speaker = Component.m_237115_("unsetting.fantasyweapons.speaker.lone_king");
            UnsettingSubtitles.line(
                    graphics, speaker, which, alpha, screenWidth, screenHeight, 0xE3C27A
            );
        }
    }
}
