/*
 * Draws a client-side golden seal over an entity and, once it is cut, splits the seal into two
 * drifting halves. start() registers a Seal in a static map keyed by entity id, and cut() records
 * when it broke. The client tick keeps each seal on its target, cuts it when the target dies or 68
 * ticks pass, and drops it 50 ticks after the cut. A nearby client lightning bolt cuts it early.
 * Each render event walks the map and draws through AuthorityPen, using Halves to split strokes.
 * Every entry point calls currentLevel() first so the map never outlives its level, and a non-NaN
 * pinned value freezes the effect clock.
 */
package com.example.mymod.Divine.Azure.client;

import com.example.mymod.Divine.authority.client.AuthorityPen;
import com.example.mymod.client.ShaderCompat;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
public final class PurgeSealFx {

    static final double STRIKE = 60.0;

    private static final double LATE = 8.0;

    /**
     * Ticks a cut seal stays in SEALS before onClientTick removes it. This covers the 30-tick
     * afterglow and the break-away strokes, which are fully faded 35 ticks after the cut.
     */
    private static final double AFTER = 50.0;
    /**
     * RGB triples in 0..1, passed as the colour argument to the pen.
     */
    private static final float[] GOLD = {1.0F, 0.80F, 0.42F}, WHITE = {1.0F, 0.97F, 0.90F},
            AZURE = {0.52F, 0.80F, 1.00F}, INK = {0.28F, 0.17F, 0.04F};
    /**
     * Daylight factor in 0..1, recomputed at the start of each render() and read by ink() for
     * every stroke of that frame.
     */
    private static float day;

    /**
     * Keyed by target entity id, so calling start() again for the same id replaces the running
     * seal with a fresh one.
     */
    private static final Map<Integer, Seal> SEALS = new HashMap<>();
    /**
     * The level whose seals SEALS holds; currentLevel() compares against it to notice a level
     * switch.
     */
    private static ClientLevel sealLevel;

    private PurgeSealFx() {}

    /**
     * Per-target state: facing and start are fixed at start(). last is the held world point
     * (centre plus lift); it stays null if the target was never found. size is the ring radius,
     * which defaults to 1.6 when the entity is missing.
     */
    private static final class Seal {
        final int target;
        final Vec3 facing;        // fixed sealing direction
        final double start;       // tick the seal began
        double cut = Double.NaN;  // tick the seal was cut, NaN until then
        Vec3 last;
        double size = 1.6;
        double lift;
        Seal(int target, Vec3 facing, double start) {
            this.target = target; this.facing = facing; this.start = start;
        }
    }

    /**
     * Clears seals and profiling counters whenever the client level differs from the one the seals
     * were made in, including a switch to null. pinned is left alone here; only clear() resets it.
     */
    private static ClientLevel currentLevel() {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (level != sealLevel) {
            SEALS.clear();
            FRAMES = 0;
            COST = 0;
            sealLevel = level;
        }
        return level;
    }

    /**
     * Full reset, also unpinning the clock, used on unload of the seals' level and on logout.
     */
    private static void clear() {
        SEALS.clear();
        sealLevel = null;
        pinned = Double.NaN;
        FRAMES = 0;
        COST = 0;
    }

    @SubscribeEvent
    public static void onLevelUnload(LevelEvent.Unload event) {
        // seals belong to the level they were started in
        if (event.getLevel().m_5776_() && event.getLevel() == sealLevel) {
            clear();
        }
    }

    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        clear();
    }

    /**
     * origin is treated as a direction, not a position. Its horizontal part, normalised, becomes
     * the seal's facing, so facing always has y = 0. If that part is almost zero (squared length
     * under 1e-6), +Z is used instead. Non-finite components or no level mean nothing is
     * registered.
     */
    public static void start(int target, Vec3 origin) {
        ClientLevel level = currentLevel();
        if (level == null || !Double.isFinite(origin.f_82479_) || !Double.isFinite(origin.f_82480_)
                || !Double.isFinite(origin.f_82481_)) return;
        Vec3 flat = new Vec3(origin.f_82479_, 0.0, origin.f_82481_);
        Vec3 facing = flat.m_82556_() < 1.0e-6 ? new Vec3(0.0, 0.0, 1.0) : flat.m_82541_();
        // Start time comes from now() at partial tick 0, so under a pinned clock it equals the
        // pinned value.
        Seal seal = new Seal(target, facing, now(level, 0.0F));
        Entity entity = level.m_6815_(target);
        if (entity != null) {
            seal.last = centre(entity, 1.0F);
            // Example for a 1.8-tall, 0.6-wide entity: max(1.8, 0.84) = 1.8, and 0.7 * 1.8 + 0.4 =
            // 1.66, which lies inside the 1.3..6 clamp.
            seal.size = Mth.m_14008_(0.7 * Math.max(entity.m_20206_(),
                    entity.m_20205_() * 1.4) + 0.4, 1.3, 6.0);
            // raise the seal so its lower rim clears the target's centre
            seal.lift = Math.max(0.0, seal.size * 0.95 - entity.m_20206_() * 0.5);
            // Continuing the example, lift = 1.66 * 0.95 - 0.9 ≈ 0.68, so the seal centre sits
            // about 0.68 above the body centre.
            seal.last = seal.last.m_82520_(0.0, seal.lift, 0.0);
            level.m_7785_(entity.m_20185_(), entity.m_20186_(), entity.m_20189_(),
                    SoundEvents.f_11739_,
                    SoundSource.PLAYERS, 0.7F, 1.5F, false);
        }
        // With no entity found, last stays null. The next tick then cuts the seal and removes it
        // unless the target has appeared alive by then.
        SEALS.put(target, seal);
    }

    /**
     * Only the first cut counts; later calls on an already cut or unknown seal do nothing. The cut
     * time comes from the caller, and the sound plays only if a held point exists.
     */
    static void cut(int target, double cut) {
        ClientLevel level = currentLevel();
        Seal seal = SEALS.get(target);
        if (seal == null || !Double.isNaN(seal.cut)) return;
        seal.cut = cut;
        Vec3 last = seal.last;
        if (last != null && level != null)
            level.m_7785_(last.f_82479_, last.f_82480_, last.f_82481_,
                    SoundEvents.f_11983_,
                    SoundSource.PLAYERS, 0.9F, 0.55F, false);
    }

    /**
     * Game time plus the frame's partial tick, or the pinned value unchanged while the clock is
     * frozen.
     */
    private static double now(ClientLevel level, float partialTick) {
        return Double.isNaN(pinned) ? level.m_46467_() + partialTick : pinned;
    }

    /**
     * Interpolated entity position raised by half its height.
     */
    private static Vec3 centre(Entity entity, float partialTick) {
        return entity.m_20318_(partialTick).m_82520_(0.0, entity.m_20206_() * 0.5, 0.0);
    }

    // a client-side lightning bolt landing near an open seal cuts it
    @SubscribeEvent
    public static void onJoin(EntityJoinLevelEvent event) {
        // Only entity joins that fail the level's check and are lightning bolts go further; other
        // entities return at once.
        if (!event.getLevel().m_5776_()
                || !(event.getEntity() instanceof LightningBolt bolt)) return;
        ClientLevel level = currentLevel();
        // Bolts joining any level other than the seals' own are ignored.
        if (level != event.getLevel() || SEALS.isEmpty()) return;
        double now = now(level, 0.0F);
        // The distance test is horizontal only: squared distance under 16 means within 4 blocks.
        // For example, dx = 3 and dz = 2 gives 13, which cuts. Height is not compared.
        for (Seal seal : SEALS.values())
            // bolts in the first 40 ticks of a seal are ignored
            if (Double.isNaN(seal.cut) && !(now - seal.start < 40.0) && seal.last != null
                    && (bolt.m_20185_() - seal.last.f_82479_) * (bolt.m_20185_() - seal.last.f_82479_)
                            + (bolt.m_20189_() - seal.last.f_82481_) * (bolt.m_20189_() - seal.last.f_82481_) < 16.0)
                cut(seal.target, now);
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Runs once per tick, in the END phase only.
        if (event.phase != TickEvent.Phase.END) return;
        ClientLevel level = currentLevel();
        if (level == null) return;
        // seals do not age or follow entities while the clock is pinned
        if (!Double.isNaN(pinned) || SEALS.isEmpty()) return;
        // Order per seal matters: refresh last, then the auto-cut (which needs last for its
        // sound), then removal. A target that is missing or dead on this tick is cut now, and last
        // keeps its previous value.
        double now = now(level, 0.0F);
        var sealIterator = SEALS.values().iterator();
        while (sealIterator.hasNext()) {
            Seal seal = sealIterator.next();
            Entity entity = level.m_6815_(seal.target);
            if (entity != null && entity.m_6084_() && Double.isNaN(seal.cut))
                seal.last = centre(entity, 1.0F).m_82520_(0.0, seal.lift, 0.0);
            // death cuts the seal too: otherwise it keeps pinning its last point forever
            if (Double.isNaN(seal.cut) && (entity == null || !entity.m_6084_()
                    || now - seal.start > 68.0)) // 68 ticks without a bolt: cut the seal
                cut(seal.target, now);
            // Removal happens either AFTER ticks after the cut, or when last is still null because
            // no live target was ever seen.
            if ((!Double.isNaN(seal.cut) && now - seal.cut > AFTER) || seal.last == null)
                sealIterator.remove();
        }
    }

    @SubscribeEvent
    public static void onStage(RenderLevelStageEvent event) {
        // Draws only at the AFTER_WEATHER stage. When ShaderCompat.deferWorldFx() is true this
        // stage is skipped, and drawing comes from the LateWorld event below.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_WEATHER
                || ShaderCompat.deferWorldFx()) return;
        render(event.getPoseStack(), event.getCamera(), event.getPartialTick());
    }

    @SubscribeEvent
    public static void onLateWorld(ShaderCompat.LateWorld world) {
        render(world.levelPose(), world.camera(), world.partialTick());
    }

    // when set, the effect clock is frozen at this value
    static double pinned = Double.NaN;
    private static long COST, FRAMES;

    /**
     * Builds one pen per frame, draws every seal into it, then finishes it once.
     */
    private static void render(PoseStack stack, Camera camera, float partialTick) {
        ClientLevel level = currentLevel();
        if (level == null || SEALS.isEmpty()) return;
        final long START = System.nanoTime();
        double time = now(level, partialTick);
        // Maps the level's partial-tick value from 0.2..1 onto 0..1. For example, 0.6 gives (0.6 -
        // 0.2) / 0.8 = 0.5, and anything at or below 0.2 gives 0, which turns ink halos off.
        day = Mth.m_14036_((level.m_104805_(partialTick) - 0.2F) / 0.8F, 0.0F, 1.0F);
        AuthorityPen pen = new AuthorityPen(stack, camera);
        for (Seal seal : SEALS.values()) {
            Entity entity = level.m_6815_(seal.target);
            // A live target is tracked at the frame's partial tick. A dead or missing one falls
            // back to the last point stored by the tick.
            Vec3 pos = (entity == null || !entity.m_6084_()) ? seal.last
                    : centre(entity, partialTick).m_82520_(0.0, seal.lift, 0.0);
            // a cut seal stays at its last held point instead of following the target
            Vec3 anchor = Double.isNaN(seal.cut) ? pos : seal.last;
            // Skips seals whose target has never been seen.
            if (anchor == null || pos == null) continue;
            draw(pen, seal, anchor, pos, time);
        }
        pen.finish();
        // Render time is accumulated only while the clock is pinned. Every 120 such frames the
        // average is printed in milliseconds and the sum is reset.
        if (!Double.isNaN(pinned)) {
            COST += System.nanoTime() - START;
            if (++FRAMES % 120 == 0) {
                System.out.printf("PURGE COST %.3f ms per frame for %d seals%n",
                        COST / 1e6 / 120, SEALS.size());
                COST = 0;
            }
        }
    }

    // draws strokes of the seal; once cut, every stroke is split into two halves that drift apart
    private static final class Halves {
        /**
         * centre is the seal anchor. across is the horizontal direction perpendicular to facing,
         * and the cut plane passes through centre with across as its normal.
         */
        final AuthorityPen pen;
        final Vec3 centre, across, facing;
        boolean cut;
        /**
         * All zero until draw() fills them after a cut. since is ticks since the cut.
         */
        double gap, shear, tilt, since, size;
        Vec3 wind = Vec3.f_82478_;
        Halves(AuthorityPen pen, Vec3 centre, Vec3 across, Vec3 facing) {
            this.pen = pen; this.centre = centre; this.across = across; this.facing = facing;
        }
        // break delay: 11 .. 19 ticks, later the further a point is from the cut plane
        double delay(Vec3 point) {
            // Example: with size 1.6, a point 0.8 off the plane gives offside 0.5, so delay = 11 +
            // 4 = 15 ticks. Points on the plane break at 11 ticks; points at least one size away
            // break at 19.
            double offside = Math.min(1.0, Math.abs(point.m_82546_(centre).m_82526_(across))
                    / size);
            return 11.0 + 8.0 * offside;
        }

        // fades a point out over 16 ticks once its break delay has passed
        float fadeAt(Vec3 point) {
            double age = since - delay(point);
            // Before the delay, age is negative and smooth() clamps it to 0, so alpha stays 1.
            // Sixteen ticks after the delay it reaches 0, so every stroke is gone by since = 35.
            return (float) (1.0 - smooth(age / 16.0));
        }

        // moves a point with the half it belongs to
        Vec3 place(Vec3 point, double side) {
            // Uncut seals draw points where they are.
            if (!cut) return point;
            Vec3 relative = point.m_82546_(centre);
            // rotate each half about the facing axis, the two halves in opposite directions
            double theta = -side * tilt;
            double cosT = Math.cos(theta), sinT = Math.sin(theta);
            Vec3 axis = facing;
            // Rodrigues rotation of the offset about the unit facing axis by theta. side = +1 and
            // -1 turn opposite ways.
            relative = relative.m_82490_(cosT)
                    .m_82549_(axis.m_82537_(relative).m_82490_(sinT))
                    .m_82549_(axis.m_82490_(axis.m_82526_(relative) * (1.0 - cosT)));
            // Local time since this point broke plus 2, never negative, so wobble grows
            // quadratically from about the break.
            double delay = Math.max(0.0, since - delay(point) + 2.0);
            double wobble = 0.0009 * delay * delay
                    * (0.7 + 0.6 * Math.abs(Math.sin(point.f_82480_ * 3.1 + point.f_82479_ * 1.7)));
            // slow two-axis sway
            double breathe = 0.018 * size * Math.min(1.0, delay / 10.0);
            Vec3 sway = facing.m_82490_(Math.sin(delay * 0.21 + point.f_82480_ * 2.3) * breathe)
                    .m_82520_(0.0, Math.cos(delay * 0.17 + point.f_82479_ * 2.9) * breathe, 0.0);
            // part the halves along the plane, shear them vertically and let them drift with the wind
            return centre.m_82549_(relative).m_82549_(across.m_82490_(side * gap))
                    .m_82520_(0.0, side * shear, 0.0)
                    .m_82549_(wind.m_82490_(wobble * size)).m_82549_(sway);
        }

        // a stroke crossing the cut plane is split exactly at that plane
        void line(Vec3 from, Vec3 to, double width, float[] colour,
                  float alphaFrom, float alphaTo) {
            // Alphas above 1 are capped here, because callers may pass values scaled above 1.
            float nearAlpha = Math.min(1.0F, alphaFrom);
            float farAlpha = Math.min(1.0F, alphaTo);
            if (!cut) {
                ink(pen, from, to, width, nearAlpha, farAlpha);
                pen.line(from, to, width, colour, nearAlpha, farAlpha);
                return;
            }
            double nearOffset = from.m_82546_(centre).m_82526_(across);
            double farOffset = to.m_82546_(centre).m_82526_(across);
            float left = nearAlpha * fadeAt(from);
            float right = farAlpha * fadeAt(to);
            // Strokes whose both ends have faded below 0.004 are skipped entirely.
            if (left <= 0.004F && right <= 0.004F) return;
            // A product of zero or more means both ends lie on one side, or one touches the plane.
            // The side is then taken from the sign of the sum, and a sum of exactly 0 goes to the
            // +1 half.
            if (nearOffset * farOffset >= 0.0) {
                // both ends on one side: the whole stroke moves with that half
                double plate = nearOffset + farOffset >= 0.0 ? 1.0 : -1.0;
                stroke(place(from, plate), place(to, plate), width, colour, left, right);
                return;
            }
            // Fraction along the stroke where it meets the plane. For example, offsets 0.3 and
            // -0.1 give t = 0.3 / 0.4 = 0.75, and the alpha at the joint is interpolated by the
            // same t.
            double t = nearOffset / (nearOffset - farOffset);
            Vec3 joint = from.m_82549_(to.m_82546_(from).m_82490_(t));
            float jointAlpha = left + (right - left) * (float) t;
            // The two pieces share the joint but are placed with opposite sides, so they separate
            // as gap, shear and tilt grow.
            stroke(place(from, Math.signum(nearOffset)), place(joint, Math.signum(nearOffset)),
                    width, colour, left, jointAlpha);
            stroke(place(joint, Math.signum(farOffset)), place(to, Math.signum(farOffset)),
                    width, colour, jointAlpha, right);
        }

        /**
         * Draws an already placed segment, with its ink halo first and the coloured line after.
         */
        private void stroke(Vec3 from, Vec3 to, double width, float[] colour,
                            float alphaFrom, float alphaTo) {
            ink(pen, from, to, width, alphaFrom, alphaTo);
            pen.line(from, to, width, colour, alphaFrom, alphaTo);
        }

        // an arc is drawn as a sequence of straight strokes so it splits like any other line
        void arc(Vec3 centre, Vec3 axisU, Vec3 axisV, double radius, double fromAngle,
                 double span, double width, float[] colour, float alpha) {
            if (alpha <= 0.0F || span <= 0.0 || radius <= 0.0) return;
            // Segment count is the fraction of a full turn times radius * 18, clamped to 24..96,
            // and never fewer than 3. For example, radius 1.6 gives 28.8, so a full circle takes
            // 29 segments and a half circle takes 15.
            int segments = Math.max(3, (int) Math.ceil(span / (2.0 * Math.PI)
                    * Math.max(24, Math.min(96, radius * 18.0))));
            Vec3 previous = null;
            for (int index = 0; index <= segments; index++) {
                double angle = fromAngle + span * index / segments;
                Vec3 current = centre
                        .m_82549_(axisU.m_82490_(Math.cos(angle) * radius))
                        .m_82549_(axisV.m_82490_(Math.sin(angle) * radius));
                // Each chord goes through line(), so arcs fade and split at the cut plane.
                if (previous != null) line(previous, current, width, colour, alpha, alpha);
                previous = current;
            }
        }
    }

    private static void draw(AuthorityPen pen, Seal seal, Vec3 anchor, Vec3 pos, double time) {
        // Ticks since start; a seal whose start lies in the future is not drawn.
        double born = time - seal.start;
        if (born < 0) return;
        // -1 marks an uncut seal, so every since-based branch below stays off.
        double since = Double.isNaN(seal.cut) ? -1 : time - seal.cut;
        double size = seal.size;
        Vec3 facing = seal.facing;                          // the fixed sealing direction
        Vec3 up = new Vec3(0, 1, 0);
        // Facing is horizontal by construction in start(), so the cross product with up is never
        // zero and across is horizontal.
        Vec3 across = facing.m_82537_(up).m_82541_();
        Halves half = new Halves(pen, anchor, across, facing);

        // S1: the seal draws in over 14 ticks
        double rise = smooth(born / 14.0);
        // S2: from tick 46 the seal tightens
        double seal2 = smooth((born - 46.0) / 14.0);
        // drift direction of the cut pieces, mirrored by target parity
        Vec3 twist = across.m_82490_(seal.target % 2 == 0 ? 1.0 : -1.0)
                .m_82549_(facing.m_82490_(0.35)).m_82520_(0.0, 0.45, 0.0).m_82541_();
        if (since >= 0) {
            // A cut seal is drawn fully tightened, whatever its age.
            seal2 = 1.0;
            half.cut = true; half.since = since; half.size = size; half.wind = twist;
            // Shear, gap and tilt all reach full size 12 ticks after the cut, easing out.
            half.shear = size * 0.42 * easeOut(Math.min(1.0, since / 12.0));
            // the halves part along the plane
            half.gap = size * 0.07 * easeOut(Math.min(1.0, since / 12.0));
            // asymmetric: each plate tears off on its own rotated axis; magnitude ramps with the rest.
            half.tilt = 0.04 * easeOut(Math.min(1.0, since / 12.0));
        }
        // The radius shrinks by at most 6%, reached when seal2 hits 1.
        double radius = size * (1.0 - seal2 * 0.06);

        // Example: with rise 1 and seal2 0, alpha is 0.8; with seal2 1 it is 1.28, capped to 1.
        float alpha = (float) Math.min(1.0, (0.55 + rise * 0.25) * (1.0 + seal2 * 0.6));
        // rotation of the pattern, slowed once S2 begins
        double spin = (born - seal2 * 0.5 * Math.max(0, born - 46.0)) * 0.012;

        // Ring detail is dropped 40 ticks after the cut; by then fadeAt has already brought every
        // stroke to zero.
        if (!half.cut || since < 40.0) {
        // S1: outer and inner rim
        half.arc(anchor, across, up, radius, Math.PI / 2, Math.PI * 2 * rise,
                0.05 * size, GOLD, alpha);
        half.arc(anchor, across, up, radius * 0.93, -Math.PI / 2, Math.PI * 2 * rise,
                0.03 * size, GOLD, alpha * 0.8F);
        // tick marks: a band of short radial marks around the eye, evenly spaced.
        int ticks = 36;
        for (int index = 0; index < ticks; index++) {
            // Marks appear in order as rise sweeps from 0 to 1; once one is beyond rise, so are
            // all later ones.
            if ((double) index / ticks > rise) break;
            double angle = spin + index * Math.PI * 2 / ticks;
            Vec3 radial = across.m_82490_(Math.cos(angle)).m_82549_(up.m_82490_(Math.sin(angle)));
            Vec3 outer = anchor.m_82549_(radial.m_82490_(radius * (index % 3 == 0 ? 0.80 : 0.86)));
            Vec3 inner = anchor.m_82549_(radial.m_82490_(radius * 0.91));
            // every third tick is longer and white
            half.line(outer, inner, 0.022 * size, (index % 3 == 0) ? WHITE : GOLD,
                    alpha * 0.9F, alpha * 0.9F);
        }
        // iris ring
        half.arc(anchor, across, up, radius * 0.62, -Math.PI / 2, Math.PI * 2 * rise,
                0.03 * size, GOLD, alpha * 0.85F);
        // two interleaved white squares inscribed in the iris ring, drawn chord by chord
        for (int mark = 0; mark < 2; mark++) {
            for (int side = 0; side < 4; side++) {
                // Chords are staggered: mark 0, side 0 starts growing at born 4, and mark 1, side
                // 3 at born 11.5. Each takes 6 ticks.
                double at = born - 4.0 - mark * 3.0 - side * 1.5;
                double markGrowth = smooth(at / 6.0);
                if (markGrowth <= 0) continue;
                double angle1 = mark * Math.PI / 4 + side * Math.PI / 2 - spin * 0.6;
                double angle2 = angle1 + Math.PI / 2;
                Vec3 tip1 = anchor.m_82549_(across.m_82490_(Math.cos(angle1) * radius * 0.62))
                        .m_82549_(up.m_82490_(Math.sin(angle1) * radius * 0.62));
                Vec3 tip2 = anchor.m_82549_(across.m_82490_(Math.cos(angle2) * radius * 0.62))
                        .m_82549_(up.m_82490_(Math.sin(angle2) * radius * 0.62));
                half.line(tip1, tip1.m_82549_(tip2.m_82546_(tip1).m_82490_(markGrowth)), 0.03 * size, WHITE,
                        alpha * 0.9F, alpha * 0.9F);
            }
        }
        // four inward-pointing gold arrowheads at the quarters
        for (int side = 0; side < 4; side++) {
            double at = born - 8.0 - side;
            double markGrowth = smooth(at / 6.0);
            // Arrowheads start at born 8, 9, 10 and 11.
            if (markGrowth <= 0) continue;
            double angle = side * Math.PI / 2 + Math.PI / 2;
            Vec3 radial = across.m_82490_(Math.cos(angle)).m_82549_(up.m_82490_(Math.sin(angle)));
            Vec3 tangent = across.m_82490_(-Math.sin(angle)).m_82549_(up.m_82490_(Math.cos(angle)));
            Vec3 outer = anchor.m_82549_(radial.m_82490_(radius * 0.78));
            Vec3 inner = anchor.m_82549_(radial.m_82490_(radius * (0.78 - 0.14 * markGrowth)));
            half.line(outer, inner, 0.030 * size, GOLD, alpha, alpha);
            Vec3 tip = anchor.m_82549_(radial.m_82490_(radius * 0.70));
            half.line(inner, tip.m_82549_(tangent.m_82490_(0.05 * radius)), 0.025 * size, GOLD,
                    alpha * (float) markGrowth, alpha * (float) markGrowth);
            half.line(inner, tip.m_82549_(tangent.m_82490_(-0.05 * radius)), 0.025 * size, GOLD,
                    alpha * (float) markGrowth, alpha * (float) markGrowth);
        }
        // four small knots on the diagonals just outside the rim
        for (int side = 0; side < 4; side++) {
            double at = born - 10.0 - side * 1.5;
            double markGrowth = easeOut(smooth(at / 5.0));
            if (markGrowth <= 0) continue;
            double angle = Math.PI / 4 + side * Math.PI / 2;
            Vec3 knot = anchor.m_82549_(across.m_82490_(Math.cos(angle) * radius * 1.1))
                    .m_82549_(up.m_82490_(Math.sin(angle) * radius * 1.1));
            half.arc(knot, across, up, radius * 0.15 * markGrowth, 0, Math.PI * 2,
                    0.02 * size, GOLD, alpha * 0.85F);
            half.arc(knot, across, up, radius * 0.08 * markGrowth, 0, Math.PI * 2,
                    0.015 * size, WHITE, alpha * 0.7F);
            // Glows go straight to the pen and cannot be split, so knot glows are drawn only while
            // the seal is whole.
            if (!half.cut) pen.glow(knot, 0.12 * radius * markGrowth, WHITE, alpha * 0.6F);
        }
        // azure crossing meridians, slow spin.
        double drawn = smooth((born - 6.0) / 10.0);
        if (drawn > 0) {
            // The meridian plane turns at 0.05 rad per tick. This slows to 20% of that as seal2
            // reaches 1, while still depending on total age.
            double tilt = born * 0.05 * (1.0 - seal2 * 0.8);
            Vec3 meridian = facing.m_82490_(Math.cos(tilt)).m_82549_(across.m_82490_(Math.sin(tilt)));
            half.arc(anchor, meridian, up, radius * 1.0, 0, Math.PI * 2 * drawn,
                    0.025 * size, AZURE, alpha * 0.55F);
            half.arc(anchor, across, facing, radius * 1.03, tilt * 0.5, Math.PI * 2 * drawn,
                    0.025 * size, AZURE, alpha * 0.5F);
        }
        }

        // Everything in this block belongs to the whole seal, and the method ends here for uncut
        // seals.
        if (!half.cut) {
            // motes spiralling inward from the rim, offset by 4.3 ticks each
            for (int index = 0; index < 10; index++) {
                double period = 18.0;
                // Each mote cycles inward from the rim every 18 ticks. For example, at born 10,
                // index 2 has phase (10 + 8.6) % 18 / 18 ≈ 0.033, which puts it near the rim.
                double phase = ((born + index * 4.3) % period) / period;
                double angle = index * 2.4 + phase * 2.0;
                double reach = radius * (1.0 - phase) * 0.95;
                pen.glow(anchor.m_82549_(across.m_82490_(Math.cos(angle) * reach))
                                .m_82549_(up.m_82490_(Math.sin(angle) * reach)),
                        0.06 * size, (index % 3 == 0) ? WHITE : GOLD,
                        (float) (Math.sin(Math.PI * phase) * rise) * 0.7F);
            }
            // The core glow grows and brightens as seal2 rises, and scales with rise.
            pen.glow(anchor, radius * (0.18 + 0.22 * seal2), WHITE,
                    (float) (0.35 + 0.65 * seal2) * (float) rise);
            // pulsing vertical line, begins with S2.
            if (seal2 > 0) {
                float flash = (float) (seal2 * (0.45 + 0.55 * Math.abs(
                        Math.sin(time * 1.9))));
                half.line(anchor.m_82549_(up.m_82490_(radius * 1.08)),
                        anchor.m_82549_(up.m_82490_(-radius * 1.08)),
                        0.02 * size, WHITE, flash * 0.8F, flash * 0.8F);
            }
            return;
        }

        // the cut: a vertical flash and a bolt from the sky
        if (since < 5) {
            // Fades linearly over 5 ticks after the cut.
            float alpha2 = (float) (1.0 - since / 5.0);
            pen.line(anchor.m_82549_(up.m_82490_(size * 1.3)),
                    anchor.m_82549_(up.m_82490_(-size * 1.3)), 0.12 * size, WHITE, alpha2, alpha2);
            // The bolt is a fixed 0.35 wide and starts 28 blocks above the anchor, independent of
            // seal size.
            pen.line(anchor.m_82520_(0.0, 28.0, 0.0),
                    anchor.m_82549_(up.m_82490_(-size)), 0.35, GOLD, alpha2 * 0.8F, alpha2);
        }
        if (since < 9) {
            // Quadratic fade over 9 ticks while the glow widens from 0.8 to 1.8 times size.
            float flare = (float) Math.pow(1.0 - since / 9.0, 2.0);
            pen.glow(anchor, size * (0.8 + 1.0 * since / 9.0), WHITE, flare * 0.85F);
        }
        // expanding shock ring
        if (since < 14) {
            double tt = since / 14.0;
            pen.ring(anchor, across, facing, size * (1.0 + 2.6 * easeOut(tt)),
                    0.12 * size, GOLD, (float) (1.0 - tt) * 0.9F);
        }
        // embers released from each half as it breaks
        for (int index = 0; index < 70; index++) {
            double sweep = hash(index, 1) * Math.PI * 2;
            double sag = radius * (0.35 + 0.7 * hash(index, 2));
            Vec3 start = anchor.m_82549_(across.m_82490_(Math.cos(sweep) * sag))
                    .m_82549_(up.m_82490_(Math.sin(sweep) * sag));
            double age = since - (half.delay(start) + 6.0 * hash(index, 3));
            double life = 16.0 + 10.0 * hash(index, 4);
            if (age < 0 || age > life) continue;
            // The ember's half is fixed from its start point, so it rides that half's gap, shear
            // and tilt.
            double homeSide = start.m_82546_(anchor).m_82526_(across) >= 0 ? 1 : -1;
            double launch = 0.015 + 0.02 * hash(index, 5);
            double acceleration = 0.0005;
            Vec3 position = half.place(start, homeSide)
                    .m_82549_(twist.m_82490_((launch * age + acceleration * age * age) * size))
                    .m_82520_(0.0, (0.004 * (age)) * size, 0.0)
                    .m_82549_(facing.m_82490_(Math.sin(age * 0.25 + index) * 0.04 * size))
                    .m_82549_(up.m_82490_(Math.cos(age * 0.2 + index * 1.3) * 0.03 * size));
            float glow = (float) (Math.sin(Math.PI * age / life)
                    * (0.6 + 0.4 * Math.sin(age * 0.9 + index)));
            pen.glow(position, 0.05 * size * (1.0 + 0.6 * hash(index, 6)),
                    (index % 3 == 0) ? WHITE : GOLD, Math.max(0.0F, glow) * 0.85F);
        }
        // afterglow for 30 ticks: flame strands rising from a ring below the target
        if (since < 30) {
            // Emission ramps from 0 to 1 over the first 3 ticks, holds, then eases to 0 between
            // ticks 10 and 30.
            float emission = (float) ((since < 3 ? since / 3.0 : 1.0)
                    * (1.0 - smooth((since - 10.0) / 20.0)));
            // Strands follow pos, which keeps tracking a live target after the cut, unlike the
            // ring, which stays at anchor.
            double floor = pos.f_82480_ - size * 0.55;
            for (int root = 0; root < 12; root++) {
                double sweep = root * Math.PI * 2 / 12 + hash(root, 9);
                double radialReach = size * (0.35 + 0.15 * hash(root, 10));
                double phase = time * (0.35 + 0.1 * hash(root, 11)) + root;
                double height = size * (0.8 + 0.5 * hash(root, 12))
                        * (0.8 + 0.2 * Math.sin(phase * 1.7));
                Vec3 base = new Vec3(pos.f_82479_ + Math.cos(sweep) * radialReach, floor,
                        pos.f_82481_ + Math.sin(sweep) * radialReach);
                Vec3 prev = base;
                for (int step = 1; step <= 4; step++) {
                    double fraction = step / 4.0;
                    // Each strand leans inward by up to 15% of its root reach and waves sideways
                    // with its own phase.
                    Vec3 next = base.m_82520_(Math.cos(sweep) * -0.15 * fraction * radialReach
                                    + Math.sin(phase + fraction * 3.0) * 0.08 * size * fraction,
                            height * fraction,
                            Math.sin(sweep) * -0.15 * fraction * radialReach
                                    + Math.cos(phase + fraction * 2.5) * 0.08 * size * fraction);
                    float segmentAlpha = emission * (float) (1.0 - fraction * 0.8);
                    pen.line(prev, next, 0.11 * size * (1.0 - 0.6 * fraction),
                            step < 3 ? WHITE : GOLD, segmentAlpha, segmentAlpha * 0.8F);
                    prev = next;
                }
            }
            pen.glow(pos, size * 0.9, GOLD, emission * 0.35F);
        }
    }

    // dark ink halo behind a stroke, only drawn in daylight
    private static void ink(AuthorityPen pen, Vec3 a, Vec3 b, double w,
                            float aA, float aB) {
        // Halos are drawn only when the daylight factor is above 0.02.
        if (day <= 0.02F) return;
        Vec3 chord = b.m_82546_(a);
        // perpendicular to both the stroke and the view ray
        Vec3 seam = chord.m_82537_(a.m_82549_(b).m_82490_(0.5).m_82546_(pen.eye));
        double seamLen = seam.m_82553_();
        // A zero-length stroke, or one pointing straight at the eye, has no usable sideways
        // direction and gets no halo.
        if (seamLen < 1.0e-9) return;
        // The halo reaches 2.2 stroke widths to each side.
        Vec3 slab = seam.m_82490_(w * 2.2 / seamLen);
        // opaque along the stroke, fading to zero at the halo's edges
        float tipA = 0.42F * day * aA, tipB = 0.42F * day * aB;
        // Two four-vertex bands, one on each side of the stroke. Each has full ink alpha on the
        // stroke and zero alpha at its outer edge.
        pen.sv(a.f_82479_ - slab.f_82479_, a.f_82480_ - slab.f_82480_, a.f_82481_ - slab.f_82481_, INK, 0.0F);
        pen.sv(a.f_82479_, a.f_82480_, a.f_82481_, INK, tipA);
        pen.sv(b.f_82479_, b.f_82480_, b.f_82481_, INK, tipB);
        pen.sv(b.f_82479_ - slab.f_82479_, b.f_82480_ - slab.f_82480_, b.f_82481_ - slab.f_82481_, INK, 0.0F);
        pen.sv(a.f_82479_, a.f_82480_, a.f_82481_, INK, tipA);
        pen.sv(a.f_82479_ + slab.f_82479_, a.f_82480_ + slab.f_82480_, a.f_82481_ + slab.f_82481_, INK, 0.0F);
        pen.sv(b.f_82479_ + slab.f_82479_, b.f_82480_ + slab.f_82480_, b.f_82481_ + slab.f_82481_, INK, 0.0F);
        pen.sv(b.f_82479_, b.f_82480_, b.f_82481_, INK, tipB);
    }

    // clamped smoothstep
    private static double smooth(double value) {
        // Cubic smoothstep 3x² - 2x³ on the clamped input. For example, 0.25 gives 0.15625 and 0.5
        // gives 0.5.
        double clamped = Mth.m_14008_(value, 0.0, 1.0);
        return clamped * clamped * (3.0 - 2.0 * clamped);
    }

    private static double easeOut(double value) {
        // Cubic ease-out; for example, 0.5 gives 1 - 0.125 = 0.875. Inputs outside 0..1 give 0 or
        // 1.
        double clamped = Mth.m_14008_(value, 0.0, 1.0);
        return 1.0 - (1.0 - clamped) * (1.0 - clamped) * (1.0 - clamped);
    }

    // deterministic hash of (index, salt) in [0, 1)
    private static double hash(int index, int salt) {
        // Integer products wrap on overflow, which the mixing relies on. The same (index, salt)
        // pair always yields the same value, frame after frame.
        int h = (index * 0x27d4eb2d) ^ (salt * 0x165667b1) ^ 0x61c88647;
        h = (h ^ (h >>> 15)) * 0x2c1b3c6d;
        // The low 24 bits are divided by 2^24, so the result lies in [0, 1).
        return ((h ^ (h >>> 12)) & 0xFFFFFF) / (double) (1 << 24);
    }
}
