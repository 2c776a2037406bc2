/*
 * Draws the sky side of a cast: a sun flare, six rotating cloud tiers that roll in and open on a
 * timed schedule, rays, the spear with a six-blade crown, charge effects, the dive trail and, once
 * the spear is planted, dust, cracks and sparks on the face it hit. `render` times and guards
 * `paint`, which builds a `Frame` from the origin and throw direction and then draws each group
 * into the private `BUFFERS`, flushing that group's render type before the next group starts.
 * Every vertex passes through a `Far` wrapper picked by the static `drawing` stage. Sky wrappers
 * pull far vertices in toward the eye, and planted wrappers can slide vertices that sit behind the
 * landing face back onto it. The public helpers (`shownDirection`, `turned`, `sunOf`,
 * `shownSpear`, `lag`, `findLanding`) let callers place the sun and spear the same way the drawing
 * does. `drawing`, `eclipse` and `lastNanos` are static state shared by every call.
 */
package com.example.mymod.trident;

import com.example.mymod.client.LevelStageMatrix;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/** Sky-side visuals of a Judgmentfall cast: the staged cloud tiers opening around the sun,
 *  the spear with its crown of blades, the dive, and the planted aftermath. */
public final class JudgmentfallSky {
    /**
     * Number of cloud rings; `paint` draws tiers 0 to 5, and `waveAt` and `turnRate` count down
     * from tier 5.
     */
    static final int TIERS = 6;
    /**
     * Global scale factor that multiplies most lengths, radii and widths below.
     */
    public static final float S = 1.7F;
    /**
     * Spear length in blocks; also the reach of the ray in `findLanding` and the base for blade
     * lengths and crumble positions.
     */
    private static final float SPEAR = 408.0F;
    /**
     * Lag of the spear behind its head at rest; also the offset from the nock to the predrive
     * point.
     */
    public static final float BACK = 130.0F;
    /**
     * Extra pull-back at full charge, so the lag just before release is BACK + PULL = 232.
     */
    public static final float PULL = 102.0F;
    public static final float LEAD = 8f;
    /**
     * Ticks after the apex at which `lag` reaches zero.
     */
    private static final float MERGE = 6f;
    private static final RenderType CLOUD = Types.cloud();
    /**
     * Private buffer source with a dedicated builder for each of the three render types and a
     * small fallback builder; each group ends its own type's batch right after it is drawn.
     */
    private static final MultiBufferSource.BufferSource BUFFERS = MultiBufferSource.m_109900_(Map.of(
            CLOUD, new BufferBuilder(2097152),
            JudgmentSpear.SOLID, new BufferBuilder(131072),
            JudgmentSpear.GLOW, new BufferBuilder(1048576)),
            new BufferBuilder(256));
    /**
     * One wrapper per stage and type; sky wrappers clamp distance, planted and ground wrappers are
     * armed with an infinite limit, and only the planted pair ever gets a face cut.
     */
    private static final Far FAR_CLOUD = new Far(), FAR_SOLID = new Far(), FAR_GLOW = new Far(),
            PLANTED_SOLID = new Far(), PLANTED_GLOW = new Far(), GROUND_CLOUD = new Far(),
            GROUND_GLOW = new Far();
    /**
     * Stage codes read by `cloud()`, `solid()` and `glow()` to pick a wrapper.
     */
    private static final int SKY = 0, PLANTED = 1, GROUND = 2;
    /**
     * Current stage; `paint` switches it to PLANTED and then GROUND, and `render` puts it back to
     * SKY.
     */
    private static int drawing = SKY;
    /** Cloud shading ramp: dark core → mid → lit → hot. */
    private static final int DARK = 0x3A2210, MID = 0x8E5A2C, LIT = 0xF2BE74, HOT = 0xFFF0C8;
    /**
     * Clearance in blocks that `shownDirection` bends the throw to clear.
     */
    private static final double CLEAR = 36.0;
    /** Eclipse coverage 0..1; dims the sun flare and rays. */
    public static float eclipse;
    /**
     * Wall time of the last `render` call in nanoseconds, written even when drawing throws.
     */
    static long lastNanos;
    /**
     * Planted age in ticks at which the spear starts to crumble; `vent` then falls from 1 to 0
     * over CRUMBLE ticks (frozen 64 gives (64 - 50) / 28 = 0.5, smoothed to 0.5).
     */
    static final float CRUMBLE_FROM = 50.0F;
    private static final float CRUMBLE = 28.0F;
    /**
     * Segments around each billow; the COS and SIN tables hold SIDES + 1 entries, so the last
     * entry repeats the first and closes the loop.
     */
    private static final int SIDES = 16;

    private JudgmentfallSky() {}

    /** Time at which a tier starts to open. */
    static float tierStart(int i, float throwSpan) {
        // Lower tiers open first; with a throw span of 80, tier 0 starts at 5.6 and tier 5 at 80 ×
        // 0.445 = 35.6. `paint` passes the apex as the throw span.
        return throwSpan * (0.07f + 0.075f * i);
    }

    /** Distance taken off the target distance before the shown direction is bent;
     *  grows as the throw steepens, capped at 96. */
    public static double approach(Vec3 direction) {
        // Horizontal length of the direction; 64 / horizontal passes the 96 cap once horizontal
        // falls below about 0.667, so a level unit throw gives 64 and a vertical one gives 96.
        double horizontal = Math.sqrt(direction.f_82479_ * direction.f_82479_
                + direction.f_82481_ * direction.f_82481_);
        return horizontal > 1e-6 ? Math.min(96.0, 64.0 / horizontal) : 96.0;
    }

    /** Bends the direction toward straight down by the angle that clears CLEAR blocks at the given distance. */
    public static Vec3 shownDirection(Vec3 direction, double targetDistance) {
        // Bends within the plane that holds the direction and straight down, so the horizontal
        // heading is kept.
        Vec3 down = new Vec3(0, -1, 0);
        // Tangent is the part of `down` perpendicular to the direction: down minus its projection
        // onto the direction.
        Vec3 tangent = down.m_82546_(direction.m_82490_(down.m_82526_(direction)));
        // When the throw is already vertical, the x axis minus its projection onto the direction
        // stands in as the tangent; this is exact only for a unit direction.
        if (tangent.m_82556_() < 1e-4) tangent = new Vec3(1, 0, 0).m_82546_(direction.m_82490_(direction.f_82479_));
        tangent = tangent.m_82541_();
        // Angle whose tangent is CLEAR / distance, with the distance floored at CLEAR: 45° at 36
        // blocks or less, about 5.7° at 360.
        double swing = Math.atan2(CLEAR, Math.max(targetDistance, CLEAR));
        // cos·direction + sin·tangent turns the direction by `swing` toward down when the
        // direction is a unit vector, and the result is renormalised.
        return direction.m_82490_(Math.cos(swing)).m_82549_(tangent.m_82490_(Math.sin(swing))).m_82541_();
    }

    /** Rotates head about origin by the rotation that takes fired onto shown. */
    public static Vec3 turned(Vec3 head, Vec3 origin, Vec3 fired, Vec3 shown) {
        // Rodrigues rotation: the cross product gives the axis, its length is the sine and the dot
        // product the cosine of the angle between unit vectors.
        Vec3 axis = fired.m_82537_(shown);
        double magnitude = axis.m_82553_();
        double dot = fired.m_82526_(shown);
        // Parallel or opposite vectors give no axis, so the point is returned unrotated.
        if (magnitude < 1e-9) return head;
        Vec3 k = axis.m_82490_(1 / magnitude);
        Vec3 local = head.m_82546_(origin);
        // v·cos + (k × v)·sin + k(k·v)(1 − cos), applied to the offset from the pivot and added
        // back to it.
        return origin.m_82549_(local.m_82490_(dot)
                .m_82549_(k.m_82537_(local).m_82490_(magnitude))
                .m_82549_(k.m_82490_(k.m_82526_(local) * (1 - dot))));
    }

    /** Sun position (the centre of the sky opening) for a cast. */
    public static Vec3 sunOf(GrandJudgmentClientState.VisualCast cast) {
        return sunOf(cast.origin(), cast.direction(), cast.target());
    }

    /** Sun position for a throw from origin along fired toward target. */
    public static Vec3 sunOf(Vec3 origin, Vec3 fired, Vec3 target) {
        // Uses the same bent direction as `shownSpear`, so the sun sits on the line the spear is
        // shown along.
        Vec3 shown = shownDirection(fired, target.m_82554_(origin) - approach(fired));
        Vec3 direction = shown.m_82556_() < 1e-8 ? new Vec3(0, -1, 0) : shown.m_82541_();
        // Rotates the origin about the target, then steps back along the shown direction by BACK,
        // S·72 and depth(0) + S·70: the offsets `paint` uses from nock to centre to seat.
        return turned(origin, target, fired, shown).m_82546_(direction.m_82490_(BACK))
                .m_82546_(direction.m_82490_(S * 72.0)).m_82546_(direction.m_82490_(depth(0) + S * 70.0));
    }

    /** Tip, direction and length (x of the third vector) of the spear as shown for a cast. */
    public static Vec3[] shownSpear(GrandJudgmentClientState.VisualCast cast, float time) {
        // Returns a three-vector array; the length rides in the x of the third vector so callers
        // get tip, direction and length together.
        Vec3 fired = cast.direction();
        Vec3 target = cast.target();
        Vec3 shown = shownDirection(fired, target.m_82554_(cast.origin()) - approach(fired));
        Vec3 head = turned(cast.visualPosition(time), target, fired, shown);
        Vec3 direction = shown.m_82556_() < 1e-8 ? new Vec3(0, -1, 0) : shown.m_82541_();
        float age = cast.phase(time);
        // A fixed span of 80 is used as the apex here, so this matches `paint` only for casts
        // drawn with that apex.
        float throwSpan = 80f;
        // The tip trails the shown head by the lag; `charge` feeds the pull-back during the
        // wind-up.
        Vec3 tip = head.m_82546_(direction.m_82490_(lag(age, throwSpan, charge(age, throwSpan))));
        return new Vec3[]{tip, direction, new Vec3(SPEAR, 0, 0)};
    }

    /** The moment the spear is let go, eight ticks before the apex. */
    public static float release(float apex) { return apex - 8f; }

    /** Wind-up progress over the 16 ticks starting 20 ticks before release. */
    public static float charge(float time, float apex) {
        // Gather begins 20 ticks before release and fills over 16 ticks; for apex 80 it runs from
        // 52 to 68, so it is full 4 ticks before release.
        float gather = time - (release(apex) - 20f);
        return Mth.m_14036_(gather / 16f, 0, 1);
    }

    /** The held breath just before release; zero from release on. */
    public static float breath(float time, float apex) {
        float hold = release(apex);
        if (time >= hold) return 0;
        // Ramps over the 7 ticks from 12 to 5 ticks before release and holds at 1 until release,
        // when it drops to zero; release 72 ramps from 60 to 67.
        return smooth(Mth.m_14036_((time - (hold - 12f)) / 7f, 0f, 1f));
    }

    /** Start of the pressure wave that pushes a tier outward; higher tiers go first. */
    private static float waveAt(int wave, float apex) { return release(apex) + 3f + 4f * (5 - wave); }

    /**
     * Pressure push from 0 to 1 over 34 ticks from that tier's wave start, eased with zero slope
     * and curvature at both ends.
     */
    private static float pushed(int wave, float time, float apex) {
        float a = waveAt(wave, apex);
        return smootherstep(Mth.m_14036_((time - a) / 34f, 0, 1));
    }

    /**
     * Sky-only overload: frozen −1 marks the spear as not planted and there is no landing.
     */
    static void render(PoseStack raw, Camera camera, Vec3 origin, Vec3 direction, Vec3 head,
                       float time, float fade, float apex) {
        render(raw, camera, origin, direction, head, time, fade, apex, -1f, 0f, null);
    }

    static void render(PoseStack raw, Camera camera, Vec3 origin, Vec3 direction, Vec3 head,
                       float time, float fade, float apex, float frozen, float age, Landing impact) {
        // Start time for `lastNanos`, taken before any drawing.
        long started = System.nanoTime();
        try {
            paint(raw, camera, origin, direction, head, time, fade, apex, frozen, age, impact);
            drawing = SKY;
        } finally {
            // A drawer can throw; the routing must never leak into the next caster's frame.
            drawing = SKY;
            // Measured in `finally`, so a throwing frame still reports its time.
            lastNanos = System.nanoTime() - started;
        }
    }

    private static void paint(PoseStack raw, Camera camera, Vec3 origin, Vec3 direction, Vec3 head,
                              float time, float fade, float apex, float frozen, float age, Landing impact) {
        Vec3 eye = camera.m_90583_();
        // The stage matrix is shifted by −eye, so geometry is given in world coordinates; the
        // `Far` wrappers apply this matrix themselves after clamping.
        Matrix4f draw = LevelStageMatrix.forStage(raw).translate((float) -eye.f_82479_, (float) -eye.f_82480_, (float) -eye.f_82481_);
        // Sky geometry is pulled in to just inside the render distance.
        Minecraft game = Minecraft.m_91087_();
        // Sky distance: at most 0.88 of the value read from the game renderer, and otherwise 0.85
        // of the options distance times 16 (chunks to blocks), never under 96; a distance of 12
        // chunks gives 163.2.
        double sky = Math.min(game.f_91063_.m_172790_() * 0.88,
                Math.max(96, game.f_91066_.m_193772_() * 16 * 0.85));
        // Each wrapper is re-armed every frame, which also clears any face cut left from the last
        // frame.
        FAR_CLOUD.at(eye, sky); FAR_SOLID.at(eye, sky); FAR_GLOW.at(eye, sky);
        PLANTED_SOLID.at(eye, Double.POSITIVE_INFINITY); PLANTED_GLOW.at(eye, Double.POSITIVE_INFINITY);
        GROUND_CLOUD.at(eye, Double.POSITIVE_INFINITY); GROUND_GLOW.at(eye, Double.POSITIVE_INFINITY);
        // The cut is set after `at`, because `at` turns it off.
        if (impact != null) {  // planted spear: nothing may poke out behind the face it hit
            // A zero direction falls back to straight down so the cut still has a slide direction.
            Vec3 d = direction.m_82556_() < 1e-8 ? new Vec3(0, -1, 0) : direction.m_82541_();
            PLANTED_SOLID.cut(impact.at(), impact.normal(), d);
            PLANTED_GLOW.cut(impact.at(), impact.normal(), d);
        }
        // Camera left and up vectors span the billboard plane used for sprites and puffs.
        Vec3 left = new Vec3(camera.m_252775_()), up = new Vec3(camera.m_253028_());
        Vec3 axis = direction.m_82556_() < 1e-8 ? new Vec3(0, -1, 0) : direction.m_82541_();
        // Right is perpendicular to the throw axis and world up; when the axis is vertical, the x
        // axis is used instead to keep the cross product non-zero.
        Vec3 right = axis.m_82537_(new Vec3(0, 1, 0)); if (right.m_82556_() < 1e-7) right = axis.m_82537_(new Vec3(1, 0, 0));
        right = right.m_82541_();
        // Axis, right and ortho form an orthonormal frame around the throw.
        Vec3 ortho = axis.m_82537_(right).m_82541_();
        // Nock is 72 blocks ahead of the origin less BACK, so it sits 58 blocks behind the origin
        // along the axis.
        Vec3 nock = origin.m_82549_(axis.m_82490_(72.0)).m_82546_(axis.m_82490_(BACK));
        // The opening centre is S·72 = 122.4 blocks behind the nock.
        Vec3 centre = nock.m_82546_(axis.m_82490_(S * 72.0));
        Frame f = new Frame(centre, axis, right, ortho, eye, left, up);
        // The drag tail is PULL behind the nock; shock rings and the dive all start here.
        Vec3 dragTail = nock.m_82546_(axis.m_82490_(PULL));

        float hold = release(apex);
        float gather = charge(time, apex);
        float breath = breath(time, apex);
        // Ramps over 3 ticks starting 4 ticks before release and snaps to zero at release; with
        // release 72 it is 0 at 68, 1 at 71 and 0 at 72.
        float kindle = time < hold ? Mth.m_14036_((time - (hold - 4f)) / 3f, 0f, 1f) : 0f;
        // Rises from 0 one tick before release to 1 two ticks after.
        float unleash = Mth.m_14036_((time - hold + 1f) / 3f, 0f, 1f);
        // Gaussian pulse peaking at 1 at release; at ±4 ticks it is e⁻¹ ≈ 0.37.
        float launch = (float) Math.exp(-Math.pow((time - hold) / 4.0, 2));  // muzzle blast
        // Zero before release, then eases to 1 over 24 ticks.
        float veil = time < hold ? 0f : smooth(Mth.m_14036_((time - hold) / 24f, 0f, 1f));

        // The opening grows with tier 0's start over 0.30 of the apex.
        float ground = smooth(Mth.m_14036_((time - tierStart(0, apex)) / (0.30f * apex), 0, 1));
        // `pupil` heats the crown, blades and spear from 0.30 to 0.80 of the apex.
        float pupil = smooth(Mth.m_14036_((time - 0.30f * apex) / (0.50f * apex), 0f, 1f));
        // Sun seat: S·70 deeper than tier 0's depth, 297.5 + 119 = 416.5 blocks behind the centre.
        Vec3 seat = centre.m_82546_(axis.m_82490_(depth(0) + S * 70.0));
        // The sun flare at the heart of the opening.
        VertexConsumer sprite = glow();
        // Full eclipse takes `seal` to 0 and blanks all four flare sprites.
        float seal = 1f - Mth.m_14036_(eclipse, 0f, 1f);
        // Breath shrinks the flare by up to 45% and the veil after release widens it by up to 35%.
        float aperture = ground * (1f - 0.45f * breath) * (1f + 0.35f * veil) * seal;
        float bodyHot = 0.28f * fade * (1f + 0.40f * veil) * seal;
        JudgmentSpear.soft(sprite, draw, seat, left, up, 260f * S * (0.40f + 0.60f * ground + 0.25f * veil), 0xFF9A3A, bodyHot);
        JudgmentSpear.soft(sprite, draw, seat, left, up, 120f * S * (0.30f + 0.70f * ground), 0xFFC870, 0.6f * fade * aperture);
        JudgmentSpear.soft(sprite, draw, seat, left, up, 48f * S, 0xFFF4D8, 0.95f * fade * aperture);
        JudgmentSpear.star(sprite, draw, seat, left, up, 60f * S * ground, 0.45f * fade * aperture);
        BUFFERS.m_109912_(JudgmentSpear.GLOW);

        // Tiers back to front so nearer cloud blends over farther cloud.
        List<Integer> order = new ArrayList<>();
        for (int t = 0; t < TIERS; t++) order.add(t);
        // Sorting by negative squared eye distance puts the farthest tier first.
        order.sort(Comparator.comparingDouble((Integer t) -> -tierCentre(f, t, time, apex).m_82557_(eye)));
        for (int t : order) tier(f, draw, t, time, apex, fade, ground, seat);

        // Sun rays fanning out from the opening.
        VertexConsumer star = glow();
        float irisClear = 1f - Mth.m_14036_(eclipse, 0f, 1f);
        // Rays appear from 0.22 of the apex, almost vanish while the breath is held, and swell
        // with the launch pulse and veil.
        float iris = smooth(Mth.m_14036_((time - 0.22f * apex) / (0.30f * apex), 0f, 1f))
                * (1f - 0.75f * breath) * (1f + 0.6f * launch + 0.9f * veil) * irisClear;
        for (int i = 0; i < 18; i++) {
            // 18 evenly spaced bearings, turning slowly with time, each nudged by a hashed offset.
            Vec3 bearing = radial(f, i * Math.PI * 2 / 18 + time * 0.003 + hash(i * 5) * 0.3);
            // Flicker runs between 0.10 and 1.0 on a per-ray phase.
            float flick = 0.55f + 0.45f * Mth.m_14031_(time * 0.09f + i * 1.7f);
            // Each ray runs from 25·S off the seat to a point ahead of the centre along the axis
            // and pushed outward, so it fans out through the opening.
            JudgmentSpear.taper(star, draw, seat.m_82549_(bearing.m_82490_(25.0 * S)),
                    centre.m_82549_(axis.m_82490_((260.0 + 80.0 * hash(i * 11)) * S))
                            .m_82549_(bearing.m_82490_((140.0 + 140.0 * hash(i)) * S)),
                    6f * S, (46f + 30f * hash(i * 3)) * S, i % 3 == 0 ? 0xFFE6B0 : 0xFFC870,
                    0.10f * fade * iris * flick, 0f, eye);
        }
        BUFFERS.m_109912_(JudgmentSpear.GLOW);

        // The spear.
        boolean planted = frozen >= 0f;
        // PLANTED routes solid and glow geometry through the wrappers that hold the face cut.
        if (planted) drawing = PLANTED;
        // A planted spear ignores the cast fade and stays at full brightness.
        float bright = planted ? 1f : fade;
        // Stays 1 until CRUMBLE_FROM, then eases to 0 over CRUMBLE ticks.
        float vent = planted ? 1f - smooth(Mth.m_14036_((frozen - CRUMBLE_FROM) / CRUMBLE, 0f, 1f)) : 1f;
        // The predrive point is nock + BACK·axis, that is origin + 72·axis; `driven` measures the
        // landing distance from it.
        Vec3 predrive = nock.m_82549_(axis.m_82490_(BACK));
        // Planted tips move forward by the driven offset; in flight the tip trails the head by the
        // lag.
        Vec3 tip = planted
                ? head.m_82549_(axis.m_82490_(driven(frozen, age, apex, head, axis, predrive, impact)))
                : head.m_82546_(axis.m_82490_(lag(time, apex, gather)));
        // Charge tremor: grows with the gather, stilled as the release kindles.
        if (!planted && time < hold)
        {
            // Tremor amplitude grows with gather squared and dies as the kindle rises; at full
            // gather and no kindle it is 1.6·S = 2.72 blocks.
            float build = gather * gather * 1.6f * S * (1f - kindle);
            // Different frequencies on right and ortho make the tip wander instead of swinging on
            // a line.
            tip = tip.m_82549_(right.m_82490_(build * Mth.m_14031_(time * 2.9f))).m_82549_(ortho.m_82490_(build * Mth.m_14089_(time * 3.7f)));
        }
        // The tail is a full spear length behind the tip; the body, shards and crumble all hang
        // off it.
        Vec3 tail = tip.m_82546_(axis.m_82490_(SPEAR));
        // Computed once and shared by `blades` and `bladeEdges`, so solid bodies and glowing edges
        // line up.
        List<Vec3[]> crown = crown(f, tip, time, apex);
        // Blades fade out while `vent` drops below 0.35.
        float wield = planted ? Mth.m_14036_(vent / 0.35f, 0f, 1f) : 1f;
        blades(f, draw, crown, bright * wield, pupil);
        // The blades are flushed before the spear body is drawn.
        BUFFERS.m_109912_(JudgmentSpear.SOLID);
        // A planted spear flashes at 2.4 and decays to 0.8 (1.39 at frozen 6); in flight, glow
        // rises with the launch pulse and gather.
        float hullGlow = planted ? 0.8f + 1.6f * (float) Math.exp(-frozen / 6f) : 1f + launch * 1.5f + gather * 0.6f;
        JudgmentSpear.draw(solid(), glow(), draw, tail, axis, right, SPEAR, bright * (0.40f + 0.60f * pupil),
                bright * hullGlow, planted ? vent : pupil, eye);
        BUFFERS.m_109912_(JudgmentSpear.SOLID);
        VertexConsumer glow = glow();
        bladeEdges(f, glow, draw, crown, bright * wield * (0.55f + 0.45f * pupil));
        shards(f, glow, draw, tail, time, apex, fade);
        // Charge effects run while gathering, until one tick after release.
        if (gather > 0f && time < hold + 1f)
        {
            // contracting rings around the tip
            for (int i = 0; i < 3; i++) {
                // Each ring's phase moves with gather and is offset by thirds, so the three rings
                // shrink in turn: radius (150·(1 − r)^1.5 + 6)·S, with alpha growing as r rises.
                float ripple = (gather * 1.6f + i / 3f) % 1f;
                JudgmentSpear.ring(glow, draw, tip, left, up, (150f * (float) Math.pow(1f - ripple, 1.5) + 6f) * S,
                        (2f + 4f * (1f - ripple)) * S, 0xFFE6B0, 0.55f * ripple * gather * fade);
            }
            // motes streaking in toward the tip
            for (int i = 0; i < 20; i++) {
                // Each mote starts at a hashed phase and moves in from 230·S toward the tip as its
                // phase rises, wrapping at 1.
                float rise = (gather * 1.7f + hash(i * 13)) % 1f;
                double bearing = i * Math.PI * 2 / 20 + hash(i) * 0.4;
                Vec3 dir = left.m_82490_(Math.cos(bearing)).m_82549_(up.m_82490_(Math.sin(bearing)));
                float height = 230f * S * (1f - rise);
                JudgmentSpear.taper(glow, draw, tip.m_82549_(dir.m_82490_(height + 40f * S)), tip.m_82549_(dir.m_82490_(height)),
                        0.5f * S, 2f * S, HOT, 0f, 0.6f * gather * fade * (1f - rise * 0.3f), eye);
            }
        }
        // Flare at the tip, shrinking with distance.
        float stellar = (float) Mth.m_14008_(eye.m_82554_(tip) / (260.0 * S), 0.08, 1.0);
        // A planted flare decays with a 3-tick time constant.
        float sunGain = fade * (0.50f + 0.50f * pupil) * (1f + launch * 1.6f + gather * 0.5f + breath * 0.7f) * (0.40f + 0.60f * stellar) * (planted ? (float) Math.exp(-frozen / 3f) : 1f);
        JudgmentSpear.star(glow, draw, tip, left, up, 46f * S * stellar * (0.6f + 0.4f * pupil + launch * 0.8f), sunGain);
        JudgmentSpear.halo(glow, draw, tip, left, up, 110f * S * stellar, sunGain);
        JudgmentSpear.soft(glow, draw, tip, left, up, 280f * S * stellar, 0xFFF0D0, 0.5f * launch * fade * stellar);
        // Two shock rings spreading from the drag tail after release.
        if (time >= hold) {
            for (int k = 0; k < 2; k++) {
                // The second ring starts 5 ticks after the first; each lasts 46 ticks.
                float t = (time - hold - k * 5f) / 46f;
                if (t < 0f || t > 1f) continue;
                // Ring alpha fades in over the first 1/12 of its life and out as (1 − t)^1.8.
                JudgmentSpear.ring(glow, draw, dragTail, right, ortho,
                        (24f + 380f * easeOutQuart(t)) * S, (14f + 40f * t) * S,
                        k == 0 ? 0xFFE6B0 : 0xFFB850, 0.42f * (float) Math.pow(1f - t, 1.8) * Mth.m_14036_(t * 12f, 0f, 1f) * fade);
            }
        }
        // The dive fades out over the first ten ticks after planting.
        float vigor = planted ? 1f - smooth(Mth.m_14036_(frozen / 10f, 0f, 1f)) : 1f;
        // The dive is skipped until one tick before release and after the planted fade ends.
        if (unleash > 0f && vigor > 0f) dive(f, glow, draw, dragTail, tip, time, apex, unleash, bright * vigor);
        BUFFERS.m_109912_(JudgmentSpear.GLOW);
        // GROUND sends cloud and glow through the unclamped ground wrappers, which carry no face
        // cut.
        if (planted) {
            drawing = GROUND;
            planted(f, draw, impact, axis, tail, tip, frozen, vent, seat);
        }
    }

    /** Point and outward face normal where the spear meets a block. */
    public record Landing(Vec3 at, Vec3 normal) {}

    /** The block face along the throw within the spear's reach, or null when nothing is hit
     *  or there is no local player. */
    public static Landing findLanding(Level level, Vec3 origin, Vec3 fired) {
        // The throw direction, normalised.
        Vec3 down = fired.m_82541_();
        Minecraft raytrace = Minecraft.m_91087_();
        // Without a local player there is no entity for the clip context, so no landing is looked
        // up.
        if (raytrace.f_91074_ == null) return null;
        // Ray from 3 blocks behind the origin to SPEAR blocks ahead, against collision shapes and
        // ignoring fluids.
        BlockHitResult hit = level.m_45547_(new ClipContext(
                origin.m_82546_(down.m_82490_(3.0)), origin.m_82549_(down.m_82490_(SPEAR)),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE,
                raytrace.f_91074_));
        if (hit.m_6662_() == HitResult.Type.MISS) return null;
        Direction face = hit.m_82434_();
        // The hit face's step values give a unit axis-aligned normal.
        return new Landing(hit.m_82450_(),
                new Vec3(face.m_122429_(), face.m_122430_(), face.m_122431_()));
    }

    /** Offset of the planted tip along the axis: eases from the lag at the freeze toward
     *  the depth where the spear settles into the landing face. */
    private static double driven(float frozen, float age, float apex, Vec3 tip, Vec3 axis,
                                  Vec3 predrive, Landing impact) {
        // Starts at minus the full-charge lag, so the planted tip begins where it was drawn when
        // it froze.
        double drive = -lag(age, apex, 1f);
        double cap;
        // With no landing, the spear sinks a fixed 0.35·SPEAR = 142.8.
        if (impact == null) cap = 0.35 * SPEAR;
        else cap = Math.max(0, impact.at().m_82546_(tip).m_82526_(axis)) + SPEAR
                - Mth.m_14008_(impact.at().m_82554_(predrive) - BACK, 0.1 * SPEAR, 0.45 * SPEAR);
        double span = Math.max(0, cap - drive);
        // A cap at or behind the start leaves the tip where it froze.
        if (span <= 0) return drive;
        // Larger spans get a longer time constant, never under 3 ticks.
        double tau = Math.max(3.0, span / 18.0 * 0.92);
        double denom = 1.0 - Math.exp(-40.0 / tau);
        // Exponential approach normalised so the offset reaches the cap at frozen 40 and stays
        // there; a span of 180 gives tau 9.2, and at frozen 10 it covers 0.663 / 0.987 ≈ 0.672 of
        // the span, about 121 blocks.
        return drive + span * ((1.0 - Math.exp(-Math.min(frozen, 40.0) / tau)) / denom);
    }

    /** The impact aftermath: dust, flash, shock rings, glowing cracks, the entry trail and sparks. */
    private static void planted(Frame f, Matrix4f pose, Landing impact, Vec3 axis, Vec3 tail, Vec3 tip,
                                float frozen, float vent, Vec3 seat) {
        // Without a landing there is no face to draw on, so only the crumble motes remain.
        if (impact == null) {
            crumbleMotes(f, pose, axis, tail, frozen, vent);
            BUFFERS.m_109912_(JudgmentSpear.GLOW);
            return;
        }
        Vec3 normal = impact.normal();
        // Face basis: u from normal × z, falling back to normal × x when the normal lies along z.
        Vec3 u = normal.m_82537_(new Vec3(0, 0, 1));
        if (u.m_82556_() < 1e-6) u = normal.m_82537_(new Vec3(1, 0, 0));
        u = u.m_82541_();
        Vec3 v = normal.m_82537_(u).m_82541_();
        // Lifted 0.3 off the face so the effects do not sink into the block.
        Vec3 at = impact.at().m_82549_(normal.m_82490_(0.3));
        // A normal mostly up marks a top face; only there do cracks follow the terrain.
        boolean floor = normal.f_82480_ > 0.5;
        // Dust fades in over 3 ticks and is gone at 78; at frozen 39 it is 1 × 0.5^1.2 ≈ 0.435.
        float dust = Mth.m_14036_(frozen / 3f, 0f, 1f) * (float) Math.pow(1f - Mth.m_14036_(frozen / 78f, 0f, 1f), 1.2);
        if (dust > 0.01f) {
            // The dust ring spreads from 10 to 160 blocks over 60 ticks.
            float ring = 10f + 150f * easeOutCubic(Mth.m_14036_(frozen / 60f, 0f, 1f));
            float grow = easeOutCubic(Mth.m_14036_(frozen / 40f, 0f, 1f));
            List<Billow> puffs = new ArrayList<>();
            // dust rolling out across the face
            for (int i = 0; i < 36; i++) {
                double a = i * Math.PI * 2 / 36 + hash(i * 31) * 0.15;
                Vec3 out = u.m_82490_(Math.cos(a)).m_82549_(v.m_82490_(Math.sin(a)));
                float size = (9f + 24f * grow) * (0.7f + 0.6f * hash(i * 11));
                // Puffs rise off the face with their size and slowly with age.
                float rise = size * 0.45f + frozen * 0.22f * hash(i * 5);
                puffs.add(new Billow(at.m_82549_(out.m_82490_(ring * (0.8f + 0.35f * hash(i * 7))))
                        .m_82549_(normal.m_82490_(rise)), size, 0.4f + 0.3f * hash(i), false));
            }
            // column rising from the entry point
            for (int i = 0; i < 10; i++) {
                double a = i * Math.PI * 2 / 10 + hash(i * 41);
                Vec3 out = u.m_82490_(Math.cos(a)).m_82549_(v.m_82490_(Math.sin(a)));
                float size = (8f + 14f * grow) * (0.7f + 0.6f * hash(i * 13));
                puffs.add(new Billow(at.m_82549_(out.m_82490_(6f + 10f * grow))
                        .m_82549_(normal.m_82490_(size * 0.4f + 30f * grow * hash(i * 3))), size, 0.5f, false));
            }
            // Farthest first so nearer puffs blend over farther ones.
            puffs.sort(Comparator.comparingDouble((Billow b) -> -b.at.m_82557_(f.eye)));
            VertexConsumer cloud = cloud();
            // Shaded against the sky seat as their light source.
            for (Billow puff : puffs) billow(cloud, pose, f, puff, seat, dust * 0.85f);
            BUFFERS.m_109912_(CLOUD);
        }
        VertexConsumer glow = glow();
        // The flash and star at the entry decay with 4- and 6-tick time constants.
        JudgmentSpear.soft(glow, pose, at, f.left, f.up, 110f, 0xFFF0D0, 0.9f * (float) Math.exp(-frozen / 4f));
        JudgmentSpear.star(glow, pose, at, f.left, f.up, 70f * (float) Math.exp(-frozen / 6f),
                0.8f * (float) Math.exp(-frozen / 6f));
        for (int k = 0; k < 2; k++) {
            // Two rings 6 ticks apart, each spreading across the face plane over 60 ticks.
            float t = (frozen - k * 6f) / 60f;
            if (t < 0f || t > 1f) continue;
            JudgmentSpear.ring(glow, pose, at, u, v, 8f + 230f * easeOutQuart(t), 3f + 18f * t,
                    k == 0 ? 0xFFE6B0 : 0xFFB850, 0.6f * (float) Math.pow(1f - t, 1.6) * Mth.m_14036_(t * 10f, 0f, 1f));
        }
        // Glowing cracks running out across the face.
        float reach = easeOutCubic(Mth.m_14036_(frozen / 8f, 0f, 1f));
        // Crack glow decays with a 42-tick time constant; drawing stops below 0.02, after about
        // 164 ticks.
        float embers = (float) Math.exp(-frozen / 42f);
        if (embers > 0.02f) {
            // The client level can be null; the floor snap is then skipped.
            Level level = Minecraft.m_91087_().f_91073_;
            for (int i = 0; i < 14; i++) {
                double a = i * Math.PI * 2 / 14 + hash(i * 3) * 0.4;
                float length = (45f + 75f * hash(i * 9)) * reach;
                float flick = 0.8f + 0.2f * Mth.m_14031_(frozen * 0.5f + i * 2.3f);
                Vec3 prev = at;
                int steps = 7;
                for (int s = 1; s <= steps; s++) {
                    float frac = (float) s / steps;
                    // Each segment's bearing wiggles by up to ±0.225 rad around the crack's
                    // heading.
                    double bend = a + (hash(i * 17 + s) - 0.5) * 0.45;
                    Vec3 next = at.m_82549_(u.m_82490_(Math.cos(bend) * (4.0 + length * frac)))
                            .m_82549_(v.m_82490_(Math.sin(bend) * (4.0 + length * frac)));
                    if (floor && level != null) {  // on floors the cracks follow the terrain
                        // Snap the crack point to the motion-blocking height there, 0.15 above it.
                        int top = level.m_6924_(Heightmap.Types.MOTION_BLOCKING, Mth.m_14107_(next.f_82479_),
                                Mth.m_14107_(next.f_82481_));
                        next = new Vec3(next.f_82479_, top + 0.15, next.f_82481_);
                    }
                    // Width tapers from 1.6 at the root to 1.6 × 0.2 = 0.32 at the end; w0 uses
                    // the previous step's fraction so segments join.
                    float w0 = 1.6f * (1f - (frac - 1f / steps) * 0.8f);
                    float w1 = 1.6f * (1f - frac * 0.8f);
                    float shine = embers * flick;
                    // A wide orange underlay, then a narrow bright core over the same segment.
                    JudgmentSpear.taper(glow, pose, prev, next, w0 * 2.4f, w1 * 2.4f, 0xFF9A3A, 0.35f * shine,
                            0.25f * shine, f.eye);
                    JudgmentSpear.taper(glow, pose, prev, next, w0, w1, 0xFFE6B0, 0.9f * shine, 0.7f * shine,
                            f.eye);
                    prev = next;
                }
            }
        }
        // Trail drawn from the entry point back up the shaft, with sparks rising off it.
        Vec3 shaft = at.m_82546_(tail);
        // Skipped when the tail is within a block of the entry point.
        if (shaft.m_82553_() > 1.0) {
            // The trail is drawn in over 20 ticks from frozen 2 and fades out from 24 to 44.
            float drawn = smooth(Mth.m_14036_((frozen - 2f) / 20f, 0f, 1f));
            float fadeOut = 1f - smooth(Mth.m_14036_((frozen - 24f) / 20f, 0f, 1f));
            // At drawn = 1 the end reaches the tail.
            Vec3 end = at.m_82546_(shaft.m_82490_(drawn));
            if (drawn > 0f && fadeOut > 0f) {
                JudgmentSpear.taper(glow, pose, at, end, 6f, 2f, 0xFFC860, 0f, 0.5f * fadeOut, f.eye);
                JudgmentSpear.soft(glow, pose, end, f.left, f.up, 22f, 0xFFF0D0, 0.8f * fadeOut);
            }
            Vec3 upward = new Vec3(0, 1, 0);
            for (int i = 0; i < 40; i++) {
                // Each of 40 sparks is born at a hashed age between 4 and 44 and lives 30 ticks.
                float sparkAge = frozen - (4f + hash(i * 19) * 40f);
                if (sparkAge < 0f || sparkAge > 30f) continue;
                // Sparks start only on the drawn part of the shaft, and their range shrinks as the
                // spear crumbles.
                float along = hash(i * 23) * Math.min(1f, drawn) * vent;
                double a = hash(i * 29) * Math.PI * 2;
                Vec3 spark = at.m_82546_(shaft.m_82490_(along)).m_82549_(u.m_82490_(Math.cos(a) * 3.0))
                        .m_82549_(v.m_82490_(Math.sin(a) * 3.0)).m_82549_(upward.m_82490_(sparkAge * 0.9))
                        .m_82549_(radialOf(u, v, a).m_82490_(sparkAge * 0.25));
                JudgmentSpear.taper(glow, pose, spark.m_82546_(upward.m_82490_(3.0)), spark, 0.15f, 0.6f,
                        0xFFE6B0, 0f, 0.8f * (1f - sparkAge / 30f), f.eye);
            }
        }
        // Shared with the no-landing path; it flushes nothing itself, so the glow flush follows.
        crumbleMotes(f, pose, axis, tail, frozen, vent);
        BUFFERS.m_109912_(JudgmentSpear.GLOW);
    }

    /**
     * Same as `radial`, but in the face basis instead of the throw frame.
     */
    private static Vec3 radialOf(Vec3 u, Vec3 v, double a) {
        return u.m_82490_(Math.cos(a)).m_82549_(v.m_82490_(Math.sin(a)));
    }

    /** Glowing motes shed by the planted spear as it crumbles away from the tail. */
    private static void crumbleMotes(Frame f, Matrix4f pose, Vec3 axis, Vec3 tail, float frozen, float vent) {
        // Nothing crumbles before CRUMBLE_FROM.
        if (frozen < CRUMBLE_FROM) return;
        // Always routed through the planted glow wrapper, whatever the stage, so motes share the
        // spear's face cut.
        VertexConsumer glow = PLANTED_GLOW.into(BUFFERS.m_6299_(JudgmentSpear.GLOW));
        // The crumble front moves from tail to tip as `vent` falls; the 1.05 factor lets it reach
        // the tip just before vent hits 0, and vent 0.5 puts it at 0.475·SPEAR ≈ 194 blocks.
        Vec3 front = tail.m_82549_(axis.m_82490_(SPEAR * Mth.m_14036_(1f - vent * 1.05f, 0f, 1f)));
        if (vent > 0.02f) {
            JudgmentSpear.soft(glow, pose, front, f.left, f.up, 14f * S, 0xFFE6B0, 0.7f * vent);
        }
        Vec3 upward = new Vec3(0, 1, 0);
        for (int i = 0; i < 90; i++) {
            // Each of 90 motes starts at a hashed time inside the crumble window and lives 18
            // ticks.
            float start = CRUMBLE_FROM + hash(i * 37) * CRUMBLE;
            float moteAge = frozen - start;
            if (moteAge < 0f || moteAge > 18f) continue;
            // Where the front was when this mote started, by the same formula as `front` with vent
            // taken at that start time.
            float gone = Mth.m_14036_(1f
                    - (1f - smooth(Mth.m_14036_((start - CRUMBLE_FROM) / CRUMBLE, 0f, 1f))) * 1.05f, 0f, 1f);
            // Motes spiral out and rise from that point as they age.
            Vec3 mote = tail.m_82549_(axis.m_82490_(SPEAR * gone))
                    .m_82549_(radial(f, hash(i * 43) * Math.PI * 2)
                            .m_82490_((2.0 + moteAge * (0.8 + 1.4 * hash(i * 47))) * S))
                    .m_82549_(upward.m_82490_(moteAge * 1.6 * S));
            JudgmentSpear.soft(glow, pose, mote, f.left, f.up, (1.2f + 1.4f * hash(i)) * S,
                    i % 3 == 0 ? 0xFFF4D6 : 0xFFC860, 0.9f * (1f - moteAge / 18f));
        }
    }

    /**
     * Higher tiers sit nearer the centre: tier 0 at 297.5 blocks, tier 5 at 17.
     */
    public static float depth(int tier) {
        return (175f - 33f * tier) * S;
    }

    /**
     * Full hole radius grows outward by tier: 93.5 blocks for tier 0, 365.5 for tier 5.
     */
    private static float holeFull(int tier) { return (55f + 32f * tier) * S; }
    private static float spread(int tier) { return (230f + 30f * tier) * S; }

    /**
     * Opens over 0.24 of the apex from the tier's start, eased at both ends.
     */
    private static float opened(int tier, float time, float apex) {
        return smootherstep(Mth.m_14036_((time - tierStart(tier, apex)) / (0.24f * apex), 0f, 1f));
    }

    private static float turnRate(int tier, float time, float apex) {
        // Lower tiers turn faster: base 0.0085 for tier 0 and 0.0025 for tier 5, per tick.
        float base = 0.0025f + 0.0012f * (5 - tier);
        float hold = release(apex);
        // Before release the charge speeds turning up to 2.2× and the breath slows it by up to
        // 92%.
        if (time < hold) return base * (1f + 1.2f * charge(time, apex)) * (1f - 0.92f * breath(time, apex));
        // After release the rate drops to 0.12·base and recovers toward 0.62·base with a 30-tick
        // time constant.
        return base * (0.12f + 0.5f * (1f - (float) Math.exp(-(time - hold) / 30f)));
    }

    private static float turn(int tier, float time, float apex) {
        // Integrated over whole ticks, so the angle follows the changing rate.
        float seconds = Math.max(time, 0f);
        float phase = tier * 0.7f;
        int exact = (int) Math.floor(seconds);
        // Midpoint rule over each whole tick; this loop runs once per elapsed tick on every call.
        for (int i = 0; i < exact; i++) phase += turnRate(tier, i + 0.5f, apex);
        // The partial last tick adds the rate at its midpoint times the fraction elapsed.
        return phase + turnRate(tier, exact + 0.5f, apex) * (seconds - exact);
    }

    private static float roll(int tier, float time, float apex) {
        // Each tier rolls in 0.8 ticks after the one below it and finishes over 0.12 of the apex.
        return smooth(Mth.m_14036_((time + 2f - tier * 0.8f) / (0.12f * apex), 0f, 1f));
    }

    private static Vec3 tierCentre(Frame f, int tier, float time, float apex) {
        // Until the roll completes, the tier sits up to 40·S = 68 blocks further back, so it
        // slides into place.
        float face = (1f - roll(tier, time, apex)) * 40f * S;
        // Small fixed offsets by sin and cos of the tier index keep the rings from stacking on one
        // line.
        return f.centre.m_82546_(f.axis.m_82490_(depth(tier) + face))
                .m_82549_(f.right.m_82490_(9.0 * S * Math.sin(tier * 1.7)))
                .m_82549_(f.ortho.m_82490_(9.0 * S * Math.cos(tier * 2.3)));
    }

    /** One cloud ring around the opening: a shaded wall, billows along it, their sunlit
     *  linings, the opening burst and the passing pressure wave. */
    private static void tier(Frame f, Matrix4f pose, int tier, float time, float apex, float fade, float pupil, Vec3 sunAt) {
        // Tiers that have not rolled in are skipped.
        float rim = fade * roll(tier, time, apex);
        if (rim <= 0.01f) return;
        Vec3 centre = tierCentre(f, tier, time, apex);
        // The hole starts at 10% of full, opens to 100%, the wave pushes 30% more, and a 1.5%
        // wobble makes it breathe.
        float hole = holeFull(tier) * (0.1f + 0.9f * opened(tier, time, apex) + 0.3f * pushed(tier, time, apex)) * (1f + 0.015f * Mth.m_14031_(time * 0.2f + tier));
        float wall = spread(tier);
        float twist = turn(tier, time, apex);
        // Higher tiers heat slightly less, 8% less per tier.
        float hot = pupil * (1f - 0.08f * tier);
        // Time since this tier's pressure wave arrived, and the swell it leaves behind.
        float lit = time - waveAt(tier, apex);
        // Swell rises over 3 ticks and decays as (1 − t)^1.3 over 44.
        float water = lit < 0 ? 0
                : (float) Math.pow(1f - Mth.m_14036_(lit / 44f, 0, 1), 1.3) * Mth.m_14036_(lit / 3f, 0, 1);
        // Radius of the wave's crest as it runs out across the wall.
        float crest = hole + wall * 1.1f * easeOutCubic(Mth.m_14036_(lit / 44f, 0f, 1f));

        VertexConsumer meniscus = cloud();
        int around = 96;
        // Wall profile from the hole outward, fading to nothing at both edges.
        float[] rings = {hole, hole + 0.15f * wall, hole + 0.6f * wall, hole + wall};
        for (int s = 0; s < around; s++) {
            double a0 = s * Math.PI * 2 / around + twist, a1 = (s + 1) * Math.PI * 2 / around + twist;
            Vec3 r0 = radial(f, a0), r1 = radial(f, a1);
            // Alpha lift varies 0.6..1.0 with three lobes around the ring, phase-shifted per tier.
            float lift0 = 0.8f + 0.2f * Mth.m_14031_((float) (a0 * 3 + tier)), lift1 = 0.8f + 0.2f * Mth.m_14031_((float) (a1 * 3 + tier));
            // The inner edge is warmest, the outer edge darkest.
            int[] shade = {
                JudgmentSpear.mix(MID, LIT, 0.40f * hot),
                JudgmentSpear.mix(MID, LIT, 0.25f * hot),
                JudgmentSpear.mix(DARK, MID, 0.5f),
                DARK
            };
            float[] open = {0f, 0.88f, 0.80f, 0f};
            // Three quads per segment, one between each pair of radii.
            for (int i = 0; i < 3; i++) {
                vertex(meniscus, pose, centre.m_82549_(r0.m_82490_(rings[i])), shade[i], open[i] * lift0 * rim);
                vertex(meniscus, pose, centre.m_82549_(r1.m_82490_(rings[i])), shade[i], open[i] * lift1 * rim);
                vertex(meniscus, pose, centre.m_82549_(r1.m_82490_(rings[i + 1])), shade[i + 1], open[i + 1] * lift1 * rim);
                vertex(meniscus, pose, centre.m_82549_(r0.m_82490_(rings[i + 1])), shade[i + 1], open[i + 1] * lift0 * rim);
            }
        }

        // Billows in three rows from the hole edge outward; the inner row also gets a smaller core puff.
        List<Billow> lobes = new ArrayList<>();
        // Billows per row, inner to outer; `weight` sets how much light each row catches.
        int[] rows = {24, 19, 15};
        float[] weight = {1.0f, 0.6f, 0.32f};
        for (int row = 0; row < 3; row++) {
            for (int i = 0; i < rows[row]; i++) {
                // A distinct hash seed per tier, row and billow, so the layout is fixed between
                // frames.
                int id = tier * 131 + row * 37 + i;
                // Outer rows twist 15% faster per row, so rows slip past each other.
                double a = (i + hash(id) * 0.6) * Math.PI * 2 / rows[row] + twist * (1.0 + row * 0.15);
                // Inner puffs scale with the hole and outer puffs are larger, each jittered by
                // 0.65..1.45 and a slow pulse.
                float sphere = (row == 0 ? Math.max(16f * S, hole * 0.17f)
                        : row == 1 ? 44.2f + hole * 0.10f : 68f + hole * 0.06f)
                        * ((0.65f + 0.8f * hash(id * 7))
                        * (1f + 0.05f * Mth.m_14031_(time * 0.12f + id)));
                float radius = hole + (row == 0 ? sphere * 0.35f : row == 1 ? 0.1f * wall + sphere : 0.24f * wall + sphere)
                        + (hash(id * 3) - 0.5f) * sphere * 0.5f;
                // Puffs are spread slightly along the axis so the ring has depth.
                Vec3 at = centre.m_82549_(radial(f, a).m_82490_(radius))
                        .m_82549_(f.axis.m_82490_((hash(id * 5) - 0.3) * sphere * 0.6));
                // brightening where the wave crest passes
                float align = water <= 0 ? 0
                        : water * (float) Math.exp(-Math.pow((radius - crest) / (0.09f * wall + sphere), 2));
                // Only the two inner rows get a sunlit lining.
                lobes.add(new Billow(at, sphere, weight[row] * (0.3f + 0.7f * hot) + 0.75f * align, row < 2));
                if (row == 0) {
                    // Core puff sits a little inside and ahead of the inner puff.
                    Vec3 core = centre.m_82549_(radial(f, a + 0.08).m_82490_(radius - sphere * 0.45f))
                            .m_82549_(f.axis.m_82490_(sphere * 0.25f));
                    lobes.add(new Billow(core, sphere * 0.55f, Math.min(1f, 1.15f * (0.3f + 0.7f * hot)) + 0.75f * align,
                            true));
                }
            }
        }

        // Farthest first, then the puffs are flushed before their glowing linings are drawn.
        lobes.sort(Comparator.comparingDouble((Billow b) -> -b.at.m_82557_(f.eye)));
        for (Billow body : lobes) billow(meniscus, pose, f, body, sunAt, rim);
        BUFFERS.m_109912_(CLOUD);
        VertexConsumer sheet = glow();
        for (Billow body : lobes) {
            if (body.rim) lining(sheet, pose, f, body, sunAt, rim * (0.25f + 0.75f * hot));
        }
        // Burst ring as the tier opens.
        float life = time - tierStart(tier, apex);
        if (life >= 0 && life < 20f) {
            float t = life / 20f;
            JudgmentSpear.ring(sheet, pose, centre, f.right, f.ortho,
                    holeFull(tier) * (0.15f + 1.15f * easeOutCubic(t)), (4f + 10f * t) * S,
                    0xFFD890, 0.6f * (1f - t) * (1f - t) * fade);
        }
        // A faint ring rides the wave crest while the swell lasts.
        if (water > 0.01f) {
            JudgmentSpear.ring(sheet, pose, centre, f.right, f.ortho, crest, 0.08f * wall, 0xFFD890,
                    0.32f * water * rim);
        }
        BUFFERS.m_109912_(JudgmentSpear.GLOW);
    }

    /** A cloud puff: position, radius, how much sunlight it catches, and whether it gets a lit rim. */
    private record Billow(Vec3 at, float size, float exposure, boolean rim) {}


    /**
     * Unit-circle tables shared by every `billow` segment loop.
     */
    private static final double[] COS = new double[SIDES + 1], SIN = new double[SIDES + 1];
    static {
        for (int i = 0; i <= SIDES; i++) {
            COS[i] = Math.cos(i * Math.PI * 2 / SIDES);
            SIN[i] = Math.sin(i * Math.PI * 2 / SIDES);
        }
    }

    /** Camera-facing puff: a centre fan and two rings fading to the edge, each segment
     *  shaded by how much it faces the sun. */
    private static void billow(VertexConsumer c, Matrix4f pose, Frame f, Billow m, Vec3 sunAt, float rim) {
        // Unit vectors from the puff to the sun and to the eye.
        Vec3 sun = sunAt.m_82546_(m.at).m_82541_(), view = f.eye.m_82546_(m.at).m_82541_();
        double[] bearing = towardSun(f, m, sunAt);
        float facet = (float) sun.m_82526_(view);
        // Centre shade: brighter for exposed puffs, and more when sun and eye are on the same
        // side.
        int shade = shade(0.2f + m.exposure * (0.32f + 0.2f * Math.max(facet, 0f)));
        float alpha = 0.93f * rim;
        // Alpha falls from the centre (0.93 × rim) through 0.9 and 0.55 of it to zero at the outer
        // edge.
        int crestA = alphaByte(alpha), sinkA = alphaByte(alpha * 0.9f), skirtA = alphaByte(alpha * 0.55f);
        // Plain numbers rather than vectors for the per-segment math.
        double ox = m.at.f_82479_ , oy = m.at.f_82480_ , oz = m.at.f_82481_ ;
        double rx = f.left.f_82479_, ry = f.left.f_82480_ , rz = f.left.f_82481_;
        double ux = f.up.f_82479_ , uy = f.up.f_82480_ ,uz = f.up.f_82481_ ;
        // Three radii: inner crest, middle sink and outer base.
        double crestR = m.size * 0.55, sinkR = m.size*0.8, baseR = m.size;
        double px = 0, py = 0, pz = 0;
        int prevShade = 0, prevEdge = 0;
        // The first pass only seeds the previous edge; each later pass emits a fan piece and two
        // ring quads between the previous and current bearings.
        for (int i = 0; i <= SIDES; i++) {
            double ca = COS[i], sa = SIN[i];
            double bx = rx * ca + ux * sa, by = ry * ca + uy * sa, bz = rz * ca + uz * sa;
            // 1 where a segment faces the sun within the billboard plane, 0 where it faces away,
            // 0.5 when no bearing exists.
            float face = (float) (0.5 + 0.5 * (ca * bearing[0] + sa * bearing[1]));
            // face·√face sharpens the sunlit side.
            float lit = 0.18f + m.exposure * (0.2f + 0.8f * face * (float) Math.sqrt(face));
            int shadeHere = shade(lit), edgeHere = shade(lit*0.94f);
            if (i > 0) {
                // Repeating the centre makes this quad a triangle of the centre fan.
                put(c, pose, ox, oy, oz, shade, crestA);
                put(c, pose, ox + px * crestR, oy + py * crestR, oz + pz * crestR, prevShade, sinkA);
                put(c, pose, ox + bx * crestR, oy + by * crestR, oz + bz * crestR, shadeHere, sinkA);
                put(c, pose, ox, oy, oz, shade, crestA);
                put(c, pose, ox + px * crestR, oy + py * crestR, oz + pz * crestR, prevShade, sinkA);
                put(c, pose, ox + px * sinkR, oy + py * sinkR, oz + pz * sinkR, prevEdge, skirtA);
                put(c, pose, ox + bx * sinkR, oy + by * sinkR, oz + bz * sinkR, edgeHere, skirtA);
                put(c, pose, ox + bx * crestR, oy + by * crestR, oz + bz * crestR, shadeHere, sinkA);
                put(c, pose, ox + px * sinkR, oy + py * sinkR, oz + pz * sinkR, prevEdge, skirtA);
                put(c, pose, ox + px * baseR, oy + py * baseR, oz + pz * baseR, prevEdge, 0);
                put(c, pose, ox + bx * baseR, oy + by * baseR, oz + bz * baseR, edgeHere, 0);
                put(c, pose, ox + bx * sinkR, oy + by * sinkR, oz + bz * sinkR, edgeHere, skirtA);
            }
            px = bx;
            py = by;
            pz = bz;
            prevShade = shadeHere;
            prevEdge = edgeHere;
        }
    }

    /** Alpha 0..1 to a clamped 0..255 byte. */
    private static int alphaByte(float alpha) {
        // Alpha 0.93 gives round(237.15) = 237.
        return Mth.m_14045_(Math.round(alpha * 255f), 0, 255);
    }

    private static void put(VertexConsumer c, Matrix4f pose, double x, double y, double z, int rgb, int alpha) {
        // Position through the pose, then colour from packed RGB, then the vertex ends.
        c.m_252986_(pose, (float)
                (x ), (float)
                (y ), (float)
                (z)).m_6122_((rgb >> 16) & 0xFF, (rgb >> 8) & 0xFF, rgb & 0xFF, alpha).m_5752_();
    }

    /** Direction to the sun in the billboard plane (left, up), or zero when the sun is straight behind or ahead. */
    private static double[] towardSun(Frame f, Billow m, Vec3 sun) {
        // The sun offset is projected onto the billboard's left and up axes.
        Vec3 d = sun.m_82546_(m.at);
        double l = d.m_82526_(f.left), u = d.m_82526_(f.up), mag = Math.sqrt(l * l + u * u);
        // A sun almost straight along the view has no in-plane bearing.
        if (mag < 1e-3) return new double[]{0, 0};
        return new double[]{l / mag, u / mag};
    }

    /** A bright band along the sun side of a puff's outline, strongest when the puff is backlit. */
    private static void lining(VertexConsumer c, Matrix4f pose, Frame f, Billow m, Vec3 sun, float rim) {
        Vec3 sunDir = sun.m_82546_(m.at).m_82541_(), view = f.eye.m_82546_(m.at).m_82541_();
        double[] bearing = towardSun(f, m, sun);
        if (bearing[0] == 0 && bearing[1] == 0) return;
        // How far the sun sits behind the puff as seen from the eye; zero when it is in front.
        float facet = (float) Math.max(-sunDir.m_82526_(view), 0);
        float bevel = rim * Math.min(m.exposure, 1f) * (0.45f + 0.8f * facet);
        // Linings too faint to show are skipped.
        if (bevel <= 0.01f) return;
        int around = 12;
        for (int i = 0; i < around; i++) {
            double a0 = i * Math.PI * 2 / around, a1 = (i + 1) * Math.PI * 2 / around;
            // Only the sun-facing half of the outline gets weight, sharpened by the 1.6 power.
            float w0 = (float) Math.pow(Math.max(0, Math.cos(a0) * bearing[0] + Math.sin(a0) * bearing[1]), 1.6);
            float w1 = (float) Math.pow(Math.max(0, Math.cos(a1) * bearing[0] + Math.sin(a1) * bearing[1]), 1.6);
            if (w0 + w1 <= 0.01f) continue;
            Vec3 b0 = f.left.m_82490_(Math.cos(a0)).m_82549_(f.up.m_82490_(Math.sin(a0))), b1 = f.left.m_82490_(Math.cos(a1)).m_82549_(f.up.m_82490_(Math.sin(a1)));
            // Transparent at both edges, brightest just inside the outline.
            float[] near = {0.62f, 0.88f, 1.06f};
            float[] s = {0f, 0.85f, 0f};
            for (int i0 = 0; i0 < 2; i0++) {
                vertex(c, pose, m.at.m_82549_(b0.m_82490_(m.size * near[i0])), HOT, s[i0] * w0 * bevel);
                vertex(c, pose, m.at.m_82549_(b1.m_82490_(m.size * near[i0])), HOT, s[i0] * w1 * bevel);
                vertex(c, pose, m.at.m_82549_(b1.m_82490_(m.size * near[i0 + 1])), HOT, s[i0 + 1] * w1 * bevel);
                vertex(c, pose, m.at.m_82549_(b0.m_82490_(m.size * near[i0 + 1])), HOT, s[i0 + 1] * w0 * bevel);
            }
        }
    }

    /** Cloud colour for a brightness 0..1 along the DARK → MID → LIT → HOT ramp. */
    private static int shade(float light) {
        // Piecewise mix across the ramp; light 0.65 gives MID-to-LIT at (0.65 − 0.45) / 0.4 = 0.5.
        float x = Mth.m_14036_(light, 0f, 1f);
        if (x < 0.45f) return JudgmentSpear.mix(DARK, MID, x / 0.45f);
        if (x < 0.85f) return JudgmentSpear.mix(MID, LIT, (x - 0.45f) / 0.4f);
        return JudgmentSpear.mix(LIT, HOT, (x - 0.85f) / 0.15f);
    }

    /** Six blades around the shaft: root, two side points, tip, and the blade normal. */
    private static List<Vec3[]> crown(Frame frame, Vec3 tip, float time, float apex) {
        List<Vec3[]> out = new ArrayList<>();
        // Blades grow from 0.55 to 0.85 of the apex; before that the list is empty.
        float rise = smooth(Mth.m_14036_((time - 0.55f * apex) / (0.30f * apex), 0f, 1f));
        if (rise <= 0f) return out;
        // Blades splay out while charging and sweep back along the shaft after release.
        float fold = time < release(apex) ? 0f : smooth(Mth.m_14036_((time - release(apex)) / 7f, 0f, 1f));
        // Blades hinge 0.36·SPEAR ≈ 147 blocks behind the tip.
        Vec3 hinge = tip.m_82546_(frame.axis.m_82490_(SPEAR * 0.36f));
        int blades = 6;
        for (int i = 0; i < blades; i++) {
            // Six bearings 60° apart, offset 30°, spinning slowly with time.
            double bearing = i * Math.PI * 2 / blades + Math.PI / 6 + time * 0.002;
            // Blades near the right axis are longest: 0.20..0.30 of the spear.
            float width = (float) Math.abs(Math.cos(bearing));
            // Squashing the ortho part by 0.8 makes the crown slightly oval.
            Vec3 radial = frame.right.m_82490_(Math.cos(bearing)).m_82549_(frame.ortho.m_82490_(Math.sin(bearing) * 0.8)).m_82541_();
            // Splayed blades point half outward and back; swept ones lie almost along the shaft.
            Vec3 spread = radial.m_82490_(0.5).m_82549_(frame.axis.m_82490_(-1)).m_82541_();
            Vec3 swept = radial.m_82490_(0.12).m_82549_(frame.axis.m_82490_(-1)).m_82541_();
            Vec3 plane = spread.m_82490_(1 - fold).m_82549_(swept.m_82490_(fold)).m_82541_();
            float length = SPEAR * (0.20f + 0.10f * width) * rise;
            // Roots sit 6.528 blocks (3.84·S) out from the shaft.
            Vec3 root = hinge.m_82549_(radial.m_82490_(6.528f));
            Vec3 tip2 = root.m_82549_(plane.m_82490_(length));
            // Width direction inside the blade, perpendicular to its length in the plane of radial
            // and axis; falls back to `right` if degenerate.
            Vec3 facing = plane.m_82537_(frame.axis.m_82537_(radial));
            if (facing.m_82556_() < 1e-8) facing = frame.right;
            facing = facing.m_82541_();
            Vec3 lift = facing.m_82490_(2.856f);
            // Side points sit 22% of the way from root to tip, pushed ±2.856 across.
            Vec3 nearRoot = root.m_165921_(tip2, 0.22), nearTip = tip2;
            // Layout read by index: root, side, tip, other side, blade normal.
            out.add(new Vec3[]{root, nearRoot.m_82549_(lift), nearTip, nearRoot.m_82546_(lift), plane.m_82537_(facing).m_82541_()});
        }
        return out;
    }

    /** Solid bodies of the crown blades. */
    private static void blades(Frame f, Matrix4f pose, List<Vec3[]> crowns, float fade, float hot) {
        VertexConsumer solid = solid();
        float heat = fade * (0.55f + 0.45f * hot);
        for (int i = 0; i < crowns.size(); i++) {
            Vec3[] rim = crowns.get(i);
            // Slab thickness 1.224; alternate blades shade 0.7 and 1.0 so neighbours read apart.
            JudgmentSpear.slab(solid, pose, new Vec3[]{rim[0], rim[1], rim[2], rim[3]},
                    rim[4], 1.224f, heat, 0.7f + 0.3f * (i % 2), f.eye);
        }
    }

    /** Glowing edges of the crown blades. */
    private static void bladeEdges(Frame f, VertexConsumer glow, Matrix4f pose, List<Vec3[]> crowns, float heat) {
        for (Vec3[] rim : crowns) {
            // The two long edges are offset ±1.3056 along the blade normal, front and back.
            Vec3 grow = rim[4].m_82490_(1.3056f);
            JudgmentSpear.taper(glow, pose, rim[0].m_82549_(grow), rim[2], 0.85f, 0.15f * S, 0xFFF0C0, 0.5f * heat, 0.8f * heat, f.eye);
            JudgmentSpear.taper(glow, pose, rim[0].m_82546_(grow), rim[2], 0.85f, 0.15f * S, 0xFFF0C0, 0.5f * heat, 0.8f * heat, f.eye);
            // q = 1 and 3 trace root→side→tip on both sides of the outline.
            for (int q = 1; q <= 3 ; q+=2) {
                JudgmentSpear.ribbon(glow, pose, rim[0], rim[q], 0.35f * S, 0xFFC860, 0.35f * heat, f.eye);
                JudgmentSpear.ribbon(glow, pose, rim[q], rim[2], 0.35f * S, 0xFFE6B0, 0.45f * heat, f.eye);
            }
        }
    }

    /** Sparks drawn out of the cloud tiers along curved paths into the spear, flaring as they land. */
    private static void shards(Frame f, VertexConsumer glow, Matrix4f pose, Vec3 tail, float time, float apex, float fade) {
        // Each of 44 sparks arrives at a hashed time between 0.32 and 0.78 of the apex after a
        // 9-tick flight, then flares and cools for 4.5 ticks.
        float flight = 9f;
        for (int i = 0; i < 44; i++) {
            float arrive = apex * (0.32f + 0.46f * hash(i * 3 + 1));
            float life = (time - (arrive - flight)) / flight;
            if (life < 0f || life > 1.5f) continue;
            // Early arrivals land near the tip and later ones toward the tail: arrival at 0.32
            // apex gives about 0.995, at 0.78 it clamps to 0.
            float reach = Mth.m_14036_(1f
                    - smooth(Mth.m_14036_((arrive - 0.3f * apex) / (0.5f * apex), 0f, 1f)) * 1.05f, 0f, 1f);
            Vec3 landing = tail.m_82549_(f.axis.m_82490_(SPEAR * reach));
            if (life > 1f) {
                float cool = 1f - (life - 1f) / 0.5f;
                JudgmentSpear.soft(glow, pose, landing, f.left, f.up, 16f * S * cool, HOT, 0.7f * cool * fade);
            } else {
                // Sparks come from tiers 2 to 5, from 90% of each hole's radius.
                int ring = 2 + i % 4;
                double bearing = hash(i * 7) * Math.PI * 2;
                Vec3 from = f.centre.m_82546_(f.axis.m_82490_(depth(ring)))
                        .m_82549_(radial(f, bearing).m_82490_(holeFull(ring) * 0.9));
                // The control point sits 55% of the way and is pushed 70·S sideways, so the path
                // curves.
                Vec3 bend = from.m_165921_(landing, 0.55).m_82549_(radial(f, bearing + 1.2).m_82490_(70.0 * S));
                // The head eases in with life^1.6, and the tail lags 0.2 behind in life.
                float head = (float) Math.pow(life, 1.6);
                JudgmentSpear.taper(glow, pose,
                        bezier(from, bend, landing, (float) Math.pow(Math.max(life - 0.2f, 0f), 1.6)),
                        bezier(from, bend, landing, head), 0.6f * S, 2.6f * S, i % 3 == 0 ? 0xFFF4D6 : 0xFFC860, 0f,
                        0.85f * fade, f.eye);
                JudgmentSpear.soft(glow, pose, bezier(from, bend, landing, head), f.left, f.up, 5f * S,
                        0xFFE6B0, 0.6f * fade);
            }
        }
    }

    /** How far the spear trails behind its head: pulled back while charging, then eased
     *  forward after release until it merges MERGE ticks after the apex. */
    public static float lag(float time, float apex, float gather) {
        float hold = release(apex);
        // Before release the lag grows with gather^2.2; at full gather it is 232, and gather is
        // always full by release.
        if (time <= hold) return BACK + PULL * (float) Math.pow(gather, 2.2);
        float merge = apex + MERGE;
        if (time >= merge) return 0f;
        // 18 is the per-tick rate also used by `along`.
        float rate = 18f;
        float span = merge - hold;
        float u = (time - hold) / span;
        // Cubic Hermite from 232 at release to 0 at apex + MERGE with zero slope at both ends; for
        // apex 80 at tick 79 (u = 0.5) it gives 232 − (170 − 31.5) = 93.5.
        return BACK + PULL + rate * Math.max(0f, time - apex)
                - ((BACK + PULL + rate * MERGE) * (3f * u * u - 2f * u * u * u) + span * rate * (u * u * u - u * u));
    }

    /** Distance the spear has travelled down the dive path from the drag tail. */
    private static double along(float time, float apex) {
        if (time <= release(apex)) return 0;
        // Distance covered since release; at tick 79 with apex 80 it is 232 − 93.5 = 138.5.
        return BACK + PULL + 18.0 * Math.max(0f, time - apex) - lag(time, apex, 1f);
    }

    /** The dive: rings around the tip, rings shed along the path, the streak itself, trailing
     *  lines and debris sparks. */
    private static void dive(Frame f, VertexConsumer glow, Matrix4f pose, Vec3 dragTail, Vec3 tip, float time, float apex, float unleash, float fade) {
        // Used to cap path positions so nothing is placed past the tip.
        double reach = tip.m_82554_(dragTail);
        float hold = release(apex);
        // Pulse that decays from release with a 4-tick time constant and widens the tip rings and
        // trailing lines early on.
        float sprout = (float) Math.exp(-(time - hold) / 4.0);
        for (int i = 0; i < 7; i++) {
            // Seven rings step back from the tip, growing and fading with distance.
            Vec3 at = tip.m_82546_(f.axis.m_82490_((8.0 + 14.0 * i) * S));
            float gyre = ((6f + 6f * i) * (1f + 0.6f * sprout) + 1.5f * Mth.m_14031_(time * 1.3f + i)) * S;
            JudgmentSpear.ring(glow, pose, at, f.right, f.ortho, gyre, (1.4f + 0.6f * i) * S, 0xFFF4DE, 0.55f * (1f - i / 7f) * unleash * fade);
        }
        // One ring shed per tick along the path, widening as it fades.
        for (int i = 0; i < 40; i++) {
            // One ring per tick since release; a ring not yet born means none after it are.
            float born = hold + i, age = time - born;
            if (age < 0f) break;
            if (age > 16f) continue;
            // Placed where the spear was at that ring's birth, capped at the tip.
            double dist = Math.min(along(born, apex), reach);
            Vec3 core = dragTail.m_82549_(f.axis.m_82490_(dist));
            float t = age / 16f;
            float tow = (12f + 70f * easeOutCubic(t)) * S;
            // The first three rings are 40% brighter.
            JudgmentSpear.ring(glow, pose, core, f.right, f.ortho, tow, (2f + 9f * t) * S, i % 2 == 0 ? 0xFFF0D8 : 0xFFD27A, 0.5f * (1f - t) * (1f - t) * fade * (i < 3 ? 1.4f : 1f));
        }
        // A thin bright core and a wide dim halo along the whole streak.
        JudgmentSpear.taper(glow, pose, dragTail, tip, S, 4.5f * S, 0xFFE6B0, 0.04f * fade, 0.7f * unleash * fade, f.eye);
        JudgmentSpear.taper(glow, pose, dragTail, tip, 8f * S, 28f * S, 0xFFB850, 0f, 0.2f * unleash * fade, f.eye);
        for (int i = 0; i < 18; i++) {
            double a = i * Math.PI * 2 / 18 + time * 0.05;
            float rx = (16f + i % 3 * 10f) * S;
            Vec3 at = tip.m_82546_(f.axis.m_82490_((24.0 + i % 4 * 14.0) * S))
                    .m_82549_(radial(f, a).m_82490_(rx));
            // Trailing lines reach back 160 to 320·S, stretched up to 2.2× by the early pulse.
            JudgmentSpear.taper(glow, pose, at.m_82546_(f.axis.m_82490_((160.0 + i % 5 * 40.0) * S * (1.0 + 1.2 * sprout))), at,
                    0.4f * S, 1.8f * S, i % 2 == 0 ? 0xFFD27A : HOT, 0f, 0.6f * unleash * fade, f.eye);
        }
        // Debris sparks: one born every `step` ticks after release, each living `lifespan` ticks.
        float step = 0.3f, lifespan = 14f;
        // Index window limited to sparks born within the last `lifespan` ticks, so dead ones are
        // not visited.
        int oldest = Math.max(0, Mth.m_14167_((time - hold - lifespan) / step));
        int newest = Mth.m_14143_((time - hold) / step);
        for (int i = oldest; i <= newest; i++) {
            float born = hold + i * step, age = time - born;
            if (age < 0f || age > lifespan) continue;
            double dist = Math.min(along(born, apex), reach);
            Vec3 bearing = radial(f, hash(i * 17) * Math.PI * 2);
            // Debris starts 0.30..0.42·SPEAR behind the spear's position at birth and flies
            // outward from 16.32 blocks.
            Vec3 debris = dragTail.m_82549_(f.axis.m_82490_(dist - SPEAR * (0.3 + 0.12 * hash(i * 5))))
                    .m_82549_(bearing.m_82490_(16.32 + age * S * (1.8 + 2.0 * hash(i * 23))));
            float life = 1f - age / lifespan;
            JudgmentSpear.taper(glow, pose, debris.m_82546_(f.axis.m_82490_((5.0 + 4.0 * life) * S)), debris,
                    0.2f * S, 0.9f * S, i % 4 == 0 ? 0xFFF8E6 : 0xFFC860, 0f, 0.9f * life * unleash * fade, f.eye);
        }
    }

    /** Cast frame: opening centre, throw axis and two perpendiculars, plus the camera eye and billboard axes. */
    private record Frame(Vec3 centre, Vec3 axis, Vec3 right, Vec3 ortho, Vec3 eye, Vec3 left, Vec3 up) {}

    private static Vec3 radial(Frame f, double a) {
        // Point on the unit circle around the throw axis at angle a.
        return f.right.m_82490_(Math.cos(a)).m_82549_(f.ortho.m_82490_(Math.sin(a)));
    }

    private static Vec3 bezier(Vec3 a, Vec3 b, Vec3 c, float t) {
        // Quadratic Bézier by repeated linear interpolation.
        return a.m_165921_(b, t).m_165921_(b.m_165921_(c, t), t);
    }

    private static float hash(int n) { // deterministic jitter without an RNG instance
        // Integer mixing over the wrapping int range; the same input always gives the same output.
        n = n * 0x2C1B3C6D + 0x297A2D39;
        n ^= n >>> 13;
        n = n * 0x5BD1E995;
        n ^= n >>> 15;
        // The low 24 bits scaled by 2⁻²⁴ give a value in [0, 1).
        return (n & 0xFFFFFF) / 16_777_216f;
    }

    // Buffers routed through the clamp/cut wrapper for the current drawing stage.

    private static VertexConsumer cloud() {
        // Sky uses the clamped cloud wrapper; any other stage uses the ground one.
        return (drawing == SKY ? FAR_CLOUD : GROUND_CLOUD).into(BUFFERS.m_6299_(CLOUD));
    }
    private static VertexConsumer solid() {
        // Both non-sky stages use the planted solid wrapper, which can hold the face cut.
        return (drawing == SKY ? FAR_SOLID : PLANTED_SOLID).into(BUFFERS.m_6299_(JudgmentSpear.SOLID));
    }
    private static VertexConsumer glow() {
        return (drawing == SKY ? FAR_GLOW : drawing == PLANTED ? PLANTED_GLOW : GROUND_GLOW).into(BUFFERS.m_6299_(JudgmentSpear.GLOW));
    }

    private static void vertex(VertexConsumer c, Matrix4f pose, Vec3 p, int rgb, float alpha) {
        // Same packing as `put`, taking a `Vec3` instead of loose coordinates.
        int a = Mth.m_14045_(Math.round(alpha * 255f), 0, 255);
        c.m_252986_(pose, (float) p.f_82479_, (float) p.f_82480_, (float) p.f_82481_)
                .m_6122_((rgb >> 16) & 0xFF, (rgb >> 8) & 0xFF, rgb & 0xFF, a).m_5752_();
    }

    private static float smooth(float t) {
        // Smoothstep, zero slope at 0 and 1.
        return t * t * (3f - 2f * t);
    }

    private static float easeOutCubic(float t) {
        // Fast start, easing into 1.
        float r = 1f - t;
        return 1f - r * r * r;
    }

    private static float easeOutQuart(float t) {
        float r = 1f - t;
        return 1f - r * r * r * r;
    }

    private static float smootherstep(float t) {
        // Smootherstep, zero slope and curvature at 0 and 1.
        return t * t * t * (t * (t * 6f - 15f) + 10f);
    }

    /** Vertex wrapper that applies the pose itself, pulls vertices in to a maximum distance
     *  from the eye, and optionally slides vertices behind a landing face back onto it along
     *  the spear direction. */
    private static final class Far implements VertexConsumer {
        /**
         * Target consumer, set by `into` for each group; a wrapper writes wherever it last
         * pointed.
         */
        private VertexConsumer to;
        private double ex, ey, ez, limit;
        private boolean cut;
        /**
         * Cut plane point and normal, slide direction, and the slide direction's dot with the
         * normal.
         */
        private double px, py, pz, nx, ny, nz, ax, ay, az, an;

        /**
         * Called every frame for every wrapper; it also turns the face cut off.
         */
        void at(Vec3 eye, double limit) {
            this.ex = eye.f_82479_;
            this.ey = eye.f_82480_;
            this.ez = eye.f_82481_;
            this.limit = limit;
            this.cut = false;
        }

        /** Enables the face cut, only when d points into the face. */
        void cut(Vec3 at, Vec3 normal, Vec3 d) {
            // Negative when the spear heads into the face.
            this.an = d.m_82526_(normal);
            // Grazing or outward directions leave the cut off, which also keeps the division in
            // the vertex call away from zero.
            if (an > -0.05) return;
            this.cut = true;
            // The plane sits 0.12 behind the face.
            double inset = 0.12;   // behind the block, never in the air
            this.px = at.f_82479_ - normal.f_82479_ * inset;
            this.py = at.f_82480_ - normal.f_82480_ * inset;
            this.pz = at.f_82481_ - normal.f_82481_ * inset;
            this.nx = normal.f_82479_; this.ny = normal.f_82480_; this.nz = normal.f_82481_;
            this.ax = d.f_82479_; this.ay = d.f_82480_; this.az = d.f_82481_;
        }

        VertexConsumer into(VertexConsumer to) {
            this.to = to;
            return this;
        }

        @Override
        public VertexConsumer m_252986_(Matrix4f pose, float x, float y, float z) {
            if (cut) {
                // Signed distance to the cut plane; negative means behind it.
                double s = (x - px) * nx + (y - py) * ny + (z - pz) * nz;
                if (s < 0) {
                    // With s and an both negative, t is negative, so the vertex slides back along
                    // the spear direction onto the plane.
                    double t = -s / an;
                    x = (float) (x + ax * t);
                    y = (float) (y + ay * t);
                    z = (float) (z + az * t);
                }
            }
            // Vertices beyond the limit are scaled toward the eye onto the limit sphere, keeping
            // their direction; limit 160 and a point 400 away scale by 0.4.
            double dx = x - ex, dy = y - ey, dz = z - ez, d = Math.sqrt(dx * dx + dy * dy + dz * dz);
            if (d > limit) {
                double k = limit / d;
                x = (float) (ex + dx * k);
                y = (float) (ey + dy * k);
                z = (float) (ez + dz * k);
            }
            // The pose is applied here as an affine transform and only the plain position is
            // forwarded, so the pose is not applied twice.
            to.m_5483_(pose.m00() * x + pose.m10() * y + pose.m20() * z + pose.m30(),
                    pose.m01() * x + pose.m11() * y + pose.m21() * z + pose.m31(),
                    pose.m02() * x + pose.m12() * y + pose.m22() * z + pose.m32());
            return this;
        }
        /**
         * The remaining calls forward unchanged, so only positions are altered.
         */
        @Override public VertexConsumer m_5483_(double x, double y, double z) { to.m_5483_(x, y, z); return this; }
        @Override public VertexConsumer m_6122_(int r, int g, int b, int a) { to.m_6122_(r, g, b, a); return this; }
        @Override public VertexConsumer m_7421_(float u, float v) { to.m_7421_(u, v); return this; }
        @Override public VertexConsumer m_7122_(int u, int v) { to.m_7122_(u, v); return this; }
        @Override public VertexConsumer m_7120_(int u, int v) { to.m_7120_(u, v); return this; }
        @Override public VertexConsumer m_5601_(float x, float y, float z) { to.m_5601_(x, y, z); return this; }
        @Override public void m_5752_() { to.m_5752_(); }
        @Override public void m_7404_(int velocity, int segment, int offset, int output) { to.m_7404_(velocity, segment, offset, output); }
        @Override public void m_141991_() { to.m_141991_(); }
    }

    /** The translucent position-colour quad type the cloud is drawn with. */
    private static final class Types extends RenderType {
        /**
         * Subclassing gives access to the protected state pieces of `RenderType` used by
         * `cloud()`.
         */
        private Types(String n, VertexFormat f, VertexFormat.Mode m, int b, boolean c, boolean s, Runnable a, Runnable d) {
            super(n, f, m, b, c, s, a, d);
        }

        static RenderType cloud() {
            // A position-colour quad type with a 262144-byte buffer; the state pieces are taken
            // from the render type's shared set.
            return RenderType.m_173215_("judgmentfall_cloud", DefaultVertexFormat.f_85815_,
                    VertexFormat.Mode.QUADS, 262144, false, false,
                    RenderType.CompositeState.m_110628_()
                    .m_173292_(f_173104_)
                    .m_110685_(f_110139_)
                    .m_110661_(f_110110_)
                    .m_110663_(f_110113_)
                    .m_110687_(f_110115_)
                    .m_110691_(false));
        }
    }

}
