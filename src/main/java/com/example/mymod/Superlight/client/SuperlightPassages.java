/*
 * Holds and draws the client-side visuals for up to two anchors, one per slot, and a short list of
 * passages, all kept in static state shared by every method here. Packet handlers feed it through
 * anchor, clearAnchor and teleport; teleport also consumes the viewer's own live anchor, spawns
 * motes and plays a sound once. tick ends anchors whose life has run out, drops them after a short
 * fade and prunes old passages. render then draws everything within 160 blocks of the camera,
 * choosing shapes by the style SuperlightAppearanceResolver.passageStyle derives from each
 * profile. Ages in render subtract the born stamps taken from now, so time must run on the same
 * tick clock as now.
 */
package com.example.mymod.Superlight.client;

import com.example.mymod.Superlight.appearance.SuperlightAppearanceResolver;
import com.example.mymod.networking.SuperlightVisualPacket;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * Client-side visuals for the two teleport primitives.
 *
 * <p><b>Anchor.</b> A seal left at a spot. It stands until it is crossed or its
 * life runs out; crossing to it consumes it and the seal collapses.
 *
 * <p><b>Passage.</b> The crossing itself, drawn from start to end, with a pad
 * effect at the landing spot.
 */
final class SuperlightPassages {
    /**
     * Private so the class is used only through its static members.
     */
    private SuperlightPassages() {
    }

    /** One anchor per slot (0 or 1). */
    private static final Anchor[] ANCHORS = new Anchor[2];
    /**
     * Passages in arrival order, newest last. teleport caps the list at 24, tick prunes it by age,
     * and render walks it in order.
     */
    private static final List<Passage> PASSAGES = new ArrayList<>();

    /** Ticks an ended anchor takes to fade out. */
    private static final double ANCHOR_OUT_TICKS = 6.0;
    /**
     * Ticks a regular passage (kind 0) stays alive before tick drops it. It also sets where
     * padFade starts: halfway, at age 13.
     */
    private static final double PASSAGE_LIFE = 26.0;
    /**
     * Lifetime of a return passage (kind 1, slot 1), used the same way as PASSAGE_LIFE.
     */
    private static final double RETURN_LIFE = 16.0;

    /** Radius of the landing pad effects of a regular passage. */
    private static final double IMPACT_RADIUS = 4.0;
    /** Radius of the landing pad effects of a return passage. */
    private static final double RETURN_RADIUS = 1.3;
    /** Squared render cutoff: 160 blocks. */
    private static final double MAX_DISTANCE_SQR = 160.0 * 160.0;

    /**
     * Replaces whatever anchor sits in the slot at once, with no fade-out for the old one. The
     * slot becomes the anchor's kind, so a slot 1 anchor is drawn as the return marker. The packet
     * seed is reused as the life in ticks, bounded to 10..200: a seed of 5 gives 10, 60 stays 60,
     * and 500 gives 200.
     */
    static void anchor(final SuperlightVisualPacket packet, final long now) {
        final int slot = Mth.m_14045_(packet.extra(), 0, 1);
        ANCHORS[slot] = new Anchor(slot, packet.start(), packet.profile(), now,
            Math.max(10L, Math.min(200L, packet.seed())));
    }

    /**
     * Starts the fade of a live anchor without marking it used, so it swells slightly as it fades
     * instead of collapsing. An anchor that has already ended keeps its first endedAt, so repeated
     * calls never restart the fade.
     */
    static void clearAnchor(final int slot, final long now) {
        final Anchor anchor = ANCHORS[Mth.m_14045_(slot, 0, 1)];
        if (anchor != null && anchor.endedAt < 0.0) {
            anchor.endedAt = now;
        }
    }

    /**
     * Records a crossing and fires its one-shot effects. Slot 1 is chosen only when extra is
     * exactly 1; any other value, including 2 or a negative number, selects slot 0.
     */
    static void teleport(final ClientLevel level, final SuperlightVisualPacket packet,
                         final long now) {
        final int slot = packet.extra() == 1 ? 1 : 0;
        // Crossing one's own anchor consumes it.
        final Minecraft minecraft = Minecraft.m_91087_();
        // When the client's player field is null the passage is never treated as the viewer's own,
        // and no anchor is consumed.
        final boolean own = minecraft.f_91074_ != null
            && minecraft.f_91074_.m_20148_().equals(packet.ownerId());
        if (own) {
            final Anchor anchor = ANCHORS[slot];
            // Only a live anchor is consumed. Setting used switches renderAnchor to the shrinking
            // collapse with its flash, rather than the plain fade.
            if (anchor != null && anchor.endedAt < 0.0) {
                anchor.endedAt = now;
                anchor.used = true;
            }
        }
        // The slot becomes the passage kind, which decides the return lifetime and radius and the
        // lighter variants drawn in renderPassage.
        final Passage passage = new Passage(packet.ownerId(), packet.start(), packet.end(),
            packet.profile(), packet.seed(), slot, now);
        PASSAGES.add(passage);
        // New passages are appended, so removing index 0 drops the oldest once a 25th arrives.
        if (PASSAGES.size() > 24) {
            PASSAGES.remove(0);
        }
        // The style is resolved once per packet. Motes and sound fire only here, not per tick;
        // slot 1 plays at half the gain of slot 0 (0.4 against 0.8).
        final int style = SuperlightAppearanceResolver.passageStyle(packet.profile());
        spawnPassageMotes(style, passage);
        playFamily(level, packet.end(), style, slot == 1 ? 0.4F : 0.8F);
    }

    /** True when there is nothing left to tick or render. */
    static boolean idle() {
        // Lets the caller skip tick and render while no anchor or passage is stored.
        return ANCHORS[0] == null && ANCHORS[1] == null && PASSAGES.isEmpty();
    }

    /** Forgets all anchors and passages. */
    static void clearAll() {
        ANCHORS[0] = null;
        ANCHORS[1] = null;
        PASSAGES.clear();
    }

    // ---- effects ---------------------------------------------------------

    static void tick(final Minecraft minecraft, final ClientLevel level, final long now) {
        // Per slot, the anchor state moves live, then ended (endedAt set), then removed. The ended
        // check runs before the removal check, so an anchor that ends on this tick is still drawn
        // while it fades.
        for (int slot = 0; slot < 2; slot++) {
            final Anchor anchor = ANCHORS[slot];
            if (anchor == null) {
                continue;
            }
            // Natural expiry. With born 100 and life 60, the anchor ends at now 160.
            if (anchor.endedAt < 0.0 && now - anchor.born >= anchor.life) {
                anchor.endedAt = now;
            }
            // The comparison is strict. An anchor ended at 160 survives until 166 and is cleared
            // at 167, giving seven ticks of fade rendering.
            if (anchor.endedAt >= 0.0 && now - anchor.endedAt > ANCHOR_OUT_TICKS) {
                ANCHORS[slot] = null;
                continue;
            }
            // Only live style 2 seals emit motes, on every fourth tick counted from birth. A tick
            // stamp that skips a multiple of 4 emits nothing that round.
            if (anchor.endedAt < 0.0
                && SuperlightAppearanceResolver.passageStyle(anchor.profile) == 2
                && (now - anchor.born) % 4L == 0L) {
                // Style 2 seals give off a slow stream of rising motes.
                final SuperlightStyle.Palette palette = SuperlightStyle.palette(2);
                // Mixing born with now varies the emission angle from tick to tick, and the 2π
                // factor turns the hash into an angle around the seal.
                final double angle = SuperlightBrush.hash(anchor.born, (int) now) * 6.2831855F;
                SuperlightMotes.spawn(0,
                    SuperlightBrush.ground(anchor.pos.m_82520_(0.0, 0.05, 0.0), 0.3, angle),
                    new Vec3(0.0, 0.04, 0.0), 0.05F, 0.012F, palette.body(), 0.75F, 18)
                    .fadeTo(palette.alt()).physics(0.97F, 0.001F).flicker(0.4F);
            }
        }
        // Return passages go after age 16 and regular ones after 26. The comparison is strict, so
        // a regular passage is still kept at exactly age 26.
        PASSAGES.removeIf(passage -> now - passage.born
            > (passage.kind == 1 ? RETURN_LIFE : PASSAGE_LIFE));
    }

    // ---- render ----------------------------------------------------------

    static void render(final SuperlightBrush brush, final Minecraft minecraft, final ClientLevel level,
                       final double time, final float partial) {
        // Anchors are culled by squared distance from the camera against the 160-block cutoff.
        for (final Anchor anchor : ANCHORS) {
            if (anchor != null && anchor.pos.m_82557_(brush.camera()) < MAX_DISTANCE_SQR) {
                renderAnchor(brush, anchor, time);
            }
        }
        final boolean firstPerson = minecraft.f_91066_.m_92176_().m_90612_();
        // Null when there is no client player, which makes every own check below false.
        final UUID me = minecraft.f_91074_ == null ? null : minecraft.f_91074_.m_20148_();
        // A passage is skipped only when both its ends are past the cutoff, so a long crossing
        // with one end nearby is still drawn.
        for (final Passage passage : PASSAGES) {
            if (passage.start.m_82557_(brush.camera()) > MAX_DISTANCE_SQR
                && passage.end.m_82557_(brush.camera()) > MAX_DISTANCE_SQR) {
                continue;
            }
            // In first person the viewer's own passage is drawn around the camera.
            final boolean own = firstPerson && passage.owner.equals(me);
            // Age is measured against the fractional render time, so it can fall between ticks.
            renderPassage(brush, passage, time - passage.born, own);
        }
    }

    /**
     * Fade factors come from age. materialize ramps in over the first 4 ticks. out runs 0 to 1
     * over the 6-tick fade once ended. remaining is the share of life left and freezes at the
     * moment the anchor ended; with life 100 and age 25, remaining is 0.75. alive multiplies these
     * together, and near-invisible anchors return early before any drawing.
     */
    static void renderAnchor(final SuperlightBrush brush, final Anchor anchor, final double time) {
        final double age = time - anchor.born;
        final float materialize = SuperlightBrush.smooth((float) (age / 4.0));
        final float out = anchor.endedAt < 0.0 ? 0.0F
            : SuperlightBrush.clamp01((float) ((time - anchor.endedAt) / ANCHOR_OUT_TICKS));
        final float remaining = SuperlightBrush.clamp01((float)
            (1.0 - (anchor.endedAt < 0.0 ? age : anchor.endedAt - anchor.born) / anchor.life));
        final boolean marker = anchor.kind == 1;
        // The return marker is drawn fainter.
        final float alive = materialize * (1.0F - SuperlightBrush.smooth(out))
            * (marker ? 0.72F : 1.0F);
        if (alive <= 0.003F) {
            return;
        }
        // Base radius 1.2. A consumed seal shrinks to 15% as out reaches 1 (1.2 × 0.15 = 0.18). A
        // merely ended or expired one grows up to 15% (1.38).
        final double radius = 1.2 * (anchor.used
            ? 1.0 - 0.85 * SuperlightBrush.easeIn(out)
            : 1.0 + 0.15 * out);
        // The collapse flash shows only during the first 60% of the fade, with its size and alpha
        // falling as out rises.
        if (anchor.used && out < 0.6F) {
            // Seal collapse: a flash above the consumed anchor.
            final SuperlightStyle.Palette palette = SuperlightStyle.palette(
                SuperlightAppearanceResolver.passageStyle(anchor.profile));
            brush.sprite(brush.glow, anchor.pos.m_82520_(0.0, 0.6, 0.0), 0.9 * (1.0F - out),
                palette.core(), 0.6F * (1.0F - out));
        }
        // Return markers sit 0.04 above the anchor position and other seals 0.06 below it, so the
        // marker's extra ground rings stay above the ground.
        final Vec3 origin = anchor.pos.m_82520_(0.0, marker ? 0.04 : -0.06, 0.0);
        // Oscillates between 0 and 1 with time and gently pulses the marker circle's radius.
        final double breathe = 0.5 + 0.5 * Math.sin(time * 0.3);
        final int profile = SuperlightAppearanceResolver.passageStyle(anchor.profile);
        final SuperlightStyle.Palette palette = SuperlightStyle.palette(profile);
        if (marker) {
            brush.line(brush.glow, origin, origin.m_82520_(0.0, 1.9, 0.0),
                0.28 * radius, palette.deep(), 0.08F * alive);
            brush.groundCircle(brush.glow, origin, (0.75 + 0.1 * breathe) * radius, 0.025,
                palette.alt(), 0.35F * alive);
        }
        // Profiles other than 1 to 4 fall through to the dial drawn by the default branch.
        switch (profile) {
            case 1 -> { // String column topped by a star, with charge pips around the base.
                final Vec3 crown = origin.m_82520_(0.0, 2.1 * radius, 0.0);
                SuperlightShapes.string(brush, origin.m_82520_(0.0, 0.05, 0.0), crown,
                    0.03, time * 1.2, 2, 0.011, palette.light(), palette.body(),
                    alive * 0.85F, 0.0F, 0.25F + 0.75F * remaining);
                brush.star(crown, 0.08 * radius, palette.core(), palette.alt(),
                    alive * remaining + alive * 0.2F, time * 0.04);
                brush.star(origin.m_82520_(0.0, 0.06, 0.0), 0.06 * radius,
                    palette.core(), palette.light(), alive, time * 0.04 + 1.0);
                // Six pips stand for the charge: ceil(remaining × 6) are bright and the rest are
                // dim. At remaining 0.5, three pips are lit; at 0.01, one is still lit; at 0, none
                // are.
                for (int pip = 0; pip < 6; pip++) {
                    brush.sprite(brush.glow, SuperlightBrush.ground(
                            origin.m_82520_(0.0, 0.04, 0.0), 0.42 * radius,
                            6.2831855F * pip / 6.0 + time * 0.01),
                        0.05, palette.light(), alive * (pip < Math.ceil(remaining * 6.0) ? 0.9F : 0.2F));
                }
            }
            case 2 -> { // Shrinking disc ringed by flickering upright strokes.
                // The disc radius follows the square root of remaining, with a floor of 0.15. Full
                // charge gives 0.45 × 1.2 = 0.54, a quarter gives 0.27, and anything below 0.15
                // stays at about 0.21.
                final double trap = 0.45 * Math.sqrt(Math.max(0.15F, remaining)) * radius;
                brush.groundDisc(brush.glow, origin.m_82520_(0.0, 0.04, 0.0), trap,
                    palette.body(), 0.45F * alive, 0.0F);
                brush.groundCircle(brush.glow, origin.m_82520_(0.0, 0.05, 0.0), trap, 0.04,
                    palette.light(), 0.6F * alive);
                for (int mote = 0; mote < 9; mote++) {
                    final double a = 6.2831855F * mote / 9.0 + time * 0.02;
                    // Each of the nine strokes gets its own phase offset (mote × 2.3), so they
                    // pulse out of step.
                    final float glow = 0.6F + 0.4F * Mth.m_14031_(
                        (float) (time * 0.5 + mote * 2.3));
                    final Vec3 point = SuperlightBrush.ground(
                        origin.m_82520_(0.0, 0.05, 0.0), trap, a);
                    brush.line(brush.glow, point, point.m_82520_(0.0, 0.25 * glow * radius, 0.0),
                        0.06, 0.0, palette.light(), 0.6F * alive * glow, palette.deep(), 0.0F);
                }
                brush.sprite(brush.glow, origin.m_82520_(0.0, 0.9, 0.0), 0.18 * radius,
                    palette.core(), 0.7F * alive);
                brush.line(brush.glow, origin.m_82520_(0.0, 0.1, 0.0),
                    origin.m_82520_(0.0, 1.6 * radius, 0.0), 0.035, 0.0,
                    palette.body(), 0.35F * alive, palette.body(), 0.0F);
            }
            case 3 -> { // Staff with a star head over two counter-turning arcs.
                final Vec3 head = origin.m_82520_(0.0, 1.5 * radius, 0.0);
                brush.star(head, 0.08 * radius, palette.core(), palette.light(), alive, time * 0.02);
                brush.line(brush.glow, origin.m_82520_(0.0, 0.05, 0.0), head,
                    0.008, palette.body(), 0.3F * alive);
                final double[] sizes = {0.32, 0.52};
                for (int ring = 0; ring < 2; ring++) {
                    // The two arcs turn in opposite directions at different speeds and start 2
                    // radians apart. Their span shrinks with the charge, from 1.75π when full to
                    // 0.25π when empty.
                    final double spin = time * (ring == 0 ? 0.08 : -0.06) + ring * 2.0;
                    brush.trail(brush.glow, origin.m_82520_(0.0, 0.05, 0.0),
                        SuperlightBrush.X, ring == 0 ? SuperlightBrush.Z : SuperlightBrush.Z.m_82490_(-1.0),
                        sizes[ring] * radius, 0.02, spin,
                        (0.25 + 1.5 * remaining) * Math.PI, palette.light(), palette.deep(), 0.8F * alive);
                }
            }
            case 4 -> { // Dipper whose stars dim one by one as the charge runs out.
                final Vec3 bowl = origin.m_82520_(0.0, 1.75 * radius, 0.0);
                final float[] weight = new float[7];
                // Stars dim from index 6 down to 0, one per seventh of the life. At remaining 6/7,
                // star 6 sits at the 0.18 floor while star 5 is still full. No star drops below
                // 18% of alive.
                for (int star = 0; star < 7; star++) {
                    weight[star] = alive * (0.18F + 0.82F * (1.0F - SuperlightBrush.clamp01(
                        (1.0F - remaining) * 7.0F - (6 - star))));
                }
                final float[] tail = new float[8];
                System.arraycopy(weight, 0, tail, 0, 7);
                // The dipper takes eight weights, here and in renderPassage; the eighth follows
                // star 5 at 80%.
                tail[7] = weight[5] * 0.8F;
                SuperlightShapes.dipper(brush, bowl, 0.22 * radius, -1.09,
                    tail, 1.0F, palette, 0.045, time * 0.03);
                final Vec3 floor = origin.m_82520_(0.0, 0.05, 0.0);
                brush.groundCircle(brush.glow, floor, 0.45 * radius, 0.02, palette.alt(), 0.55F * alive);
                for (int point = 0; point < 2; point++) {
                    SuperlightShapes.diamond(brush, SuperlightBrush.ground(floor, 0.45 * radius,
                            time * 0.12 + Math.PI * point).m_82520_(0.0, 0.04, 0.0), 0.05,
                        palette.core(), palette.light(), alive);
                }
            }
            default -> { // Ticked ground dial whose hand sweeps with the remaining life.
                final Vec3 floor = origin.m_82520_(0.0, 0.05, 0.0);
                final double sigil = 0.50 * radius;
                brush.groundCircle(brush.glow, floor, sigil, 0.025, palette.light(), 0.7F * alive);
                SuperlightShapes.groundTicks(brush, floor, sigil, 12, 3, 0.12, 0.06, 0.0,
                    12.0, 0.022, palette.light(), palette.body(), 0.8F * alive);
                // The hand starts at -π/2 and sweeps one full turn as remaining falls from 1 to 0;
                // at remaining 0.75 it points at angle 0. The ring drawn from -π/2 to phase shades
                // the elapsed part.
                final double phase = 6.2831855F * (1.0F - remaining) - 1.5707964F;
                brush.ring(brush.matter, floor, SuperlightBrush.X, SuperlightBrush.Z, 0.05,
                    sigil * 0.85, -1.5707964F, phase, palette.shade(), 0.28F * alive,
                    palette.shade(), 0.1F * alive);
                brush.groundStrip(brush.glow, floor, SuperlightBrush.ground(floor, sigil * 0.85, phase),
                    0.018, 0.004, palette.core(), 0.7F * alive, palette.light(), 0.4F * alive);
                brush.line(brush.glow, floor, floor.m_82520_(0.0, 1.3 * radius, 0.0),
                    0.02, 0.004, palette.light(), 0.65F * alive, palette.body(), 0.15F * alive);
                brush.glint(brush.glow, floor.m_82520_(0.0, 1.3 * radius, 0.0), 0.14, 4, 0.0,
                    palette.core(), 0.6F * alive);
            }
        }
    }

    /**
     * The segment between the fractions thread (tail) and front (head) of the lane is what gets
     * drawn. thread's input rises from 0 at age 2 to 1 at age 8, and life01's input runs 0 to 1
     * over ages 5 to 9. For the viewer's own passage nearCap stops the head 2 blocks short: a
     * length of 10 gives 0.8, and any length up to 2 gives 0. Other passages and very short lanes
     * are not capped.
     */
    static void renderPassage(final SuperlightBrush brush, final Passage passage,
                              final double age, final boolean own) {
        final int profile = SuperlightAppearanceResolver.passageStyle(passage.profile);
        final SuperlightStyle.Palette palette = SuperlightStyle.palette(profile);
        final boolean marker = passage.kind == 1;
        final double life = marker ? RETURN_LIFE : PASSAGE_LIFE;
        final Vec3 startTop = passage.start.m_82520_(0.0, 1.0, 0.0);
        final Vec3 endTop = passage.end.m_82520_(0.0, 1.0, 0.0);
        final Vec3 lane = endTop.m_82546_(startTop);
        final double length = lane.m_82553_();
        // A zero-length lane falls back to Z so that later direction maths never divides by zero.
        final Vec3 path = length < 1.0e-4 ? SuperlightBrush.Z : lane.m_82490_(1.0 / length);
        final float launch = SuperlightBrush.easeOut((float) (age / 1.2));
        final float thread = SuperlightBrush.smooth((float) ((age - 2.0) / 6.0));
        final float life01 = 1.0F - SuperlightBrush.smooth((float) ((age - 5.0) / 4.0));
        // For the viewer's own passage, stop the front short of the camera.
        final float nearCap = own && length > 0.5
            ? (float) Math.max(0.0, 1.0 - 2.0 / length) : 1.0F;
        final float front = Math.min(launch, nearCap);
        final float endArrival = 1.0F - SuperlightBrush.smooth((float) (age / 12.0));
        final double radius = marker ? RETURN_RADIUS : IMPACT_RADIUS;
        // The pad radius grows with arrival, whose input reaches 1 at age 4.
        final float arrival = SuperlightBrush.easeOut((float) (age / 4.0));
        // The landing pad fades over the second half of the passage's life.
        final float padFade = 1.0F - SuperlightBrush.smooth((float) ((age - life * 0.5) / (life * 0.5)));

        // Pad and launch marks sit just above ground level at the two ends.
        final Vec3 mark = passage.end.m_82520_(0.0, 0.06, 0.0);
        final Vec3 launchFoot = passage.start.m_82520_(0.0, 0.06, 0.0);
        // A ground-plane basis derived from the travel direction.
        final Vec3[] plane = SuperlightShapes.groundBasis(path);

        switch (profile) {
            case 1 -> { // String across the gap, a rising string at the start, strung octagon at the end.
                // The wobble amplitude is min(0.9, 0.04 × length), decaying over time. A 30-block
                // lane starts at 0.9 and is about 0.33 by age 5.
                final double tether = Math.min(0.9, length * 0.04) * Math.exp(-age * 0.2);
                SuperlightShapes.string(brush, startTop, endTop, tether, age * 2.4, 3, 0.016,
                    palette.light(), palette.body(), life01, thread, front);
                // Launch: a star and a short rising string.
                brush.star(launchFoot.m_82520_(0.0, 1.0, 0.0), 0.10, palette.core(),
                    palette.light(), endArrival, age * 0.1);
                SuperlightShapes.string(brush, launchFoot, launchFoot.m_82520_(0.0, 2.0, 0.0),
                    0.10 * endArrival, age * 3.0, 2, 0.012, palette.light(), palette.body(),
                    endArrival * 0.8F, 0.0F, 1.0F);
                // Pad: an octagon of strings and stars spreads around the mark.
                final int sides = 8;
                final Vec3[] corners = new Vec3[sides];
                for (int index = 0; index < sides; index++) {
                    // The first corner lines up with the travel direction (atan2 of z over x), and
                    // the octagon widens with arrival.
                    corners[index] = SuperlightBrush.ground(mark, radius * arrival,
                        Math.atan2(path.f_82481_, path.f_82479_) + 6.2831855F * index / 8.0);
                }
                for (int index = 0; index < sides; index++) {
                    // The edges light in turn, each starting 0.45 ticks after the last and taking
                    // 1.2 ticks; the eighth begins at age 3.15.
                    final float edge = SuperlightBrush.smooth((float) ((age - index * 0.45) / 1.2));
                    SuperlightShapes.string(brush, corners[index], corners[(index + 1) % sides],
                        0.12 * Math.exp(-age * 0.25), age * 2.8 + index, 1, 0.012,
                        palette.light(), palette.body(), padFade * edge * 0.85F, 0.0F, 1.0F);
                    brush.star(corners[index].m_82520_(0.0, 0.05, 0.0), 0.08, palette.core(),
                        index % 2 == 0 ? palette.alt() : palette.light(), padFade * edge, age * 0.1 + index);
                }
                // The centre star is left out of the viewer's own passage.
                if (!own) {
                    brush.star(mark.m_82520_(0.0, 0.1, 0.0), 0.12, palette.core(),
                        palette.light(), padFade, age * 0.1);
                }
            }
            case 2 -> { // Layered streak, cracked ground disc at the mark, feathered fans on arrival.
                // Both strokes span the same tail-to-head segment; the wide dim one and the thin
                // bright one layer into a single streak.
                brush.line(brush.glow, startTop.m_82549_(lane.m_82490_(thread)),
                    startTop.m_82549_(lane.m_82490_(front)), 0.12, 0.36, palette.deep(), 0.18F * life01,
                    palette.body(), 0.4F * life01);
                brush.line(brush.glow, startTop.m_82549_(lane.m_82490_(thread)),
                    startTop.m_82549_(lane.m_82490_(front)), 0.03, 0.08, palette.light(), 0.6F * life01,
                    palette.core(), 0.9F * life01);
                brush.sprite(brush.glow, launchFoot.m_82520_(0.0, 1.0, 0.0),
                    0.90 * endArrival, palette.body(), 0.4F * endArrival);
                brush.groundDisc(brush.glow, mark, radius * 0.4 * arrival, palette.light(), 0.35F * padFade, 0.0F);
                brush.groundDisc(brush.glow, mark.m_82520_(0.0, 0.01, 0.0), 0.6 * arrival, palette.core(), 0.7F * padFade, 0.0F);
                brush.groundCircle(brush.glow, mark, radius * arrival, 0.08, palette.body(), 0.55F * padFade);
                // Return pads get 8 cracks and regular ones 16. Cracks alternate between full and
                // 70% reach, each starting 0.35 from the mark.
                final int cracks = marker ? 8 : 16;
                for (int crack = 0; crack < cracks; crack++) {
                    final double a = Math.atan2(path.f_82481_, path.f_82479_) + 6.2831855F * crack / cracks;
                    final float flicker = 0.75F + 0.25F * Mth.m_14031_((float) (age * 0.9 + crack * 1.9));
                    final double reach = radius * arrival * (crack % 2 == 0 ? 1.0 : 0.7);
                    brush.groundStrip(brush.glow, SuperlightBrush.ground(mark, 0.35, a),
                        SuperlightBrush.ground(mark, reach, a), 0.2 * (marker ? 0.5 : 1.0),
                        0.0, palette.light(), 0.6F * padFade * flicker, palette.deep(), 0.0F);
                }
                // The feathered fans appear only for other players' regular passages.
                if (!own && !marker) {
                    final float exit = SuperlightBrush.envelope(age, 16.0, 2.0, 8.0);
                    final Vec3 nose = passage.end.m_82520_(0.0, 1.2, 0.0).m_82546_(path.m_82490_(0.3));
                    for (int side = -1; side <= 1; side += 2) {
                        for (int fan = 0; fan < 5; fan++) {
                            // Five feathers per side tilt from 0.15 up to 1.27 radians toward
                            // vertical, and shorten from 2.6 to 1.6.
                            final double ahead = 0.15 + fan * 0.28;
                            final Vec3 plume = plane[1].m_82490_(side * Math.cos(ahead))
                                .m_82549_(SuperlightBrush.UP.m_82490_(Math.sin(ahead)))
                                .m_82546_(path.m_82490_(0.35)).m_82541_();
                            final Vec3 width = plume.m_82537_(path).m_82541_();
                            final Vec3 tipOf = plume.m_82490_(2.6 - fan * 0.25);
                            SuperlightShapes.feather(brush, brush.matter, nose, tipOf,
                                width, 0.30, palette.deep(), palette.alt(), 0.35F * exit);
                            SuperlightShapes.feather(brush, brush.glow, nose, tipOf, width,
                                0.24, palette.light(), palette.body(), 0.6F * exit);
                        }
                    }
                }
            }
            case 3 -> { // Beam dotted with stars, arcs at the start, rippling arcs at the mark.
                brush.beam(startTop.m_82549_(lane.m_82490_(thread)),
                    startTop.m_82549_(lane.m_82490_(front)), 0.04, palette.light(),
                    palette.body(), life01);
                // Stars sit at sixths of the lane and appear only while their fraction lies
                // between the tail and the head.
                for (int index = 1; index <= 5; index++) {
                    final double fraction = index / 6.0;
                    if (fraction < thread || fraction > front) {
                        continue;
                    }
                    brush.star(startTop.m_82549_(lane.m_82490_(fraction)), 0.07,
                        palette.core(), palette.light(), life01, age * 0.1 + index);
                }
                // Launch: camera-facing arcs over the start.
                final Vec3[] pad = brush.billboard(launchFoot.m_82520_(0.0, 1.0, 0.0));
                for (int ring = 0; ring < 3; ring++) {
                    brush.trail(brush.glow, launchFoot.m_82520_(0.0, 1.0, 0.0), pad[0], pad[1],
                        (0.9 - ring * 0.2) * endArrival, 0.02, age * 0.5 + ring * 2.0, 3.7699111843077517,
                        palette.light(), palette.deep(), 0.7F * endArrival);
                }
                // One ripple for return passages and four for regular ones, evenly spaced out to
                // the pad radius; with radius 4 at full arrival they reach 1, 2, 3 and 4. Odd
                // ripples turn the other way and their drift approaches ±5 radians.
                final int ripples = marker ? 1 : 4;
                for (int ripple = 0; ripple < ripples; ripple++) {
                    final double reach = radius * (ripple + 1.0) / ripples * arrival;
                    final double drift = (ripple % 2 == 0 ? 1.0 : -1.0) * 5.0
                        * (1.0 - Math.exp(-age / 6.0));
                    brush.trail(brush.glow, mark, SuperlightBrush.X,
                        ripple % 2 == 0 ? SuperlightBrush.Z : SuperlightBrush.Z.m_82490_(-1.0),
                        reach, 0.035, passage.seed * 0.1 + ripple * 1.7 + drift,
                        4.39822971502571, palette.light(), palette.deep(), 0.7F * padFade);
                }
                // Two arcs, each 1.4 radians wide, are centred 90° to either side of the travel
                // direction. Four stars are spread evenly along each arc.
                if (!marker) {
                    final double facing = Math.atan2(path.f_82481_, path.f_82479_);
                    for (int side = -1; side <= 1; side += 2) {
                        final double wing = facing + side * 1.5707964F;
                        // Arc segments on both sides of the travel direction, studded with stars.
                        brush.circle(brush.glow, mark, SuperlightBrush.X, SuperlightBrush.Z,
                            radius * 1.06 * arrival, 0.03, wing - 0.7, wing + 0.7,
                            palette.body(), 0.6F * padFade);
                        for (int rib = 0; rib < 4; rib++) {
                            brush.star(SuperlightBrush.ground(mark, radius * 1.06 * arrival,
                                    wing - 0.7 + 1.4 * rib / 3.0).m_82520_(0.0, 0.05, 0.0),
                                0.07, palette.core(), palette.light(), padFade, age * 0.1 + rib);
                        }
                    }
                    // For the viewer's own passage the top star is drawn higher and at 60%
                    // strength.
                    brush.star(passage.end.m_82520_(0.0, own ? 2.8 : 2.4, 0.0), 0.12,
                        palette.core(), palette.light(), padFade * (own ? 0.6F : 1.0F),
                        age * 0.02);
                }
            }
            case 4 -> { // A row of dipper stars along the lane, a wheel riding it, pad diamonds.
                final double ride = front;
                brush.beam(startTop.m_82549_(lane.m_82490_(thread)),
                    startTop.m_82549_(lane.m_82490_(front)), 0.035, palette.core(),
                    palette.light(), life01);
                // Seven stars along an arc over the lane, up to the front.
                for (int star = 0; star < 7; star++) {
                    // The seven stars sit at eighths of the lane, each unfolding fraction × 1.2
                    // ticks after launch; a star is skipped once it lies more than 0.02 past the
                    // head.
                    final double fraction = (star + 1) / 8.0;
                    final float unfold = SuperlightBrush.smooth(
                        (float) ((age - fraction * 1.2) / 0.6));
                    if (fraction > ride + 0.02) {
                        continue;
                    }
                    // The stars are lifted by 0.25 × sin(fraction × π), which forms an arch
                    // peaking mid-lane.
                    final Vec3 trayStar = startTop.m_82549_(lane.m_82490_(fraction))
                        .m_82520_(0.0, 0.25 * Math.sin(fraction * Math.PI), 0.0);
                    // Stars dim as the tail advances, down to 20% when thread reaches 1.
                    brush.star(trayStar, 0.07 * SuperlightStyle.DIPPER_MAGNITUDE[star],
                        palette.core(), palette.light(), life01 * unfold * (1.0F - thread * 0.8F),
                        age * 0.1 + star);
                }
                // A wheel spins along the lane.
                final float wheel = SuperlightBrush.easeOut((float) (age / 3.0));
                // The wheel is hidden once it passes the head limit. For the viewer's own passage
                // that is where nearCap stops it, and for others it is the end of the lane.
                if (wheel < Math.min(1.0F, nearCap + 0.02F)) {
                    SuperlightShapes.wheel(brush, startTop.m_82549_(lane.m_82490_(wheel)),
                        path, 0.5, age * 0.9, palette.alt(), palette.light(), life01 * 0.9F);
                }
                // Launch: a column of rings fading from the bottom up.
                for (int drop = 0; drop < 10; drop++) {
                    final float falling = 1.0F - SuperlightBrush.smooth(
                        (float) ((age - drop * 0.5) / 5.0));
                    brush.groundCircle(brush.glow, launchFoot.m_82520_(0.0, 0.2 * drop, 0.0),
                        0.45, 0.02, palette.alt(), falling * 0.5F * (1.0F - drop / 12.0F));
                }
                // Pad: rings with diamonds turning around the mark.
                brush.groundCircle(brush.glow, mark, radius * arrival, 0.05, palette.body(), 0.6F * padFade);
                if (!marker) {
                    brush.groundCircle(brush.glow, mark, radius * 0.7 * arrival, 0.03,
                        palette.alt(), 0.5F * padFade);
                }
                // The seed gives each passage its own starting angle, to which up to 6 radians of
                // easing turn is added.
                final double rotate = passage.seed * 0.2 + 6.0 * (1.0 - Math.exp(-age / 5.0));
                for (int star = 0; star < 2; star++) {
                    SuperlightShapes.diamond(brush, SuperlightBrush.ground(mark,
                            radius * arrival, rotate + Math.PI * star).m_82520_(0.0, 0.08, 0.0),
                        marker ? 0.08 : 0.14, palette.core(), palette.light(), padFade);
                }
                if (!marker) {
                    // Four fixed diamonds, then a full dipper appears above the mark.
                    final double facing = Math.atan2(path.f_82481_, path.f_82479_);
                    // The four fixed diamonds sit at 45° plus multiples of 90° from the travel
                    // direction.
                    for (int star = 0; star < 4; star++) {
                        SuperlightShapes.diamond(brush, SuperlightBrush.ground(mark,
                                radius * arrival, facing + 0.7853981633974483 + 1.5707964F * star)
                                .m_82520_(0.0, 0.08, 0.0), 0.10, palette.light(),
                            palette.body(), 0.7F * padFade);
                    }
                    // The dipper's eight stars fade in 0.6 ticks apart. For the viewer it hangs 3
                    // blocks beyond the end along the path and 2.4 up; for others it sits 3.2
                    // directly above the end.
                    final float bear = SuperlightBrush.envelope(age, 20.0, 2.0, 10.0);
                    final float[] whole = new float[8];
                    for (int star = 0; star < 8; star++) {
                        whole[star] = bear * SuperlightBrush.smooth((float) ((age - star * 0.6) / 1.2));
                    }
                    SuperlightShapes.dipper(brush, own ? passage.end.m_82549_(path.m_82490_(3.0)).m_82520_(0.0, 2.4, 0.0)
                        : passage.end.m_82520_(0.0, 3.2, 0.0), 1.0, 0.0, whole, 1.0F, palette, 0.1, age * 0.03);
                    if (!own) {
                        brush.line(brush.glow, mark, mark.m_82520_(0.0, 3.0, 0.0), 0.35 * bear, palette.light(), 0.14F * bear);
                    }
                }
            }
            default -> { // Beam with distance ticks, a ticked dial with a sweeping hand at the mark.
                brush.beam(startTop.m_82549_(lane.m_82490_(thread)),
                    startTop.m_82549_(lane.m_82490_(front)), 0.025, palette.core(),
                    palette.body(), life01);
                // One tick mark per whole block along the lane, placed by fraction step/length; a
                // 12-block lane gets steps 1 through 11, each shown only between the tail and the
                // head.
                for (double step = 1.0; step < length; step += 1.0) {
                    final double fraction = step / length;
                    if (fraction < thread || fraction > front) {
                        continue;
                    }
                    final Vec3 marker2 = startTop.m_82549_(lane.m_82490_(fraction));
                    final Vec3 toEye = lane.m_82537_(brush.camera().m_82546_(marker2));
                    // A near-zero vector is skipped so the next step always has a direction to
                    // scale.
                    if (toEye.m_82556_() < 1.0e-8) {
                        continue;
                    }
                    // Every fifth block gets a longer tick.
                    final Vec3 half = toEye.m_82541_().m_82490_((int) step % 5 == 0 ? 0.24 : 0.13);
                    brush.line(brush.glow, marker2.m_82549_(half), marker2.m_82546_(half),
                        0.014, palette.light(), 0.7F * life01);
                }
                // Launch: a vertical line and ring at the start.
                brush.line(brush.glow, launchFoot, launchFoot.m_82520_(0.0, 2.2, 0.0),
                    0.03, 0.004, palette.light(), 0.8F * endArrival, palette.body(), 0.1F * endArrival);
                brush.groundCircle(brush.glow, launchFoot, 0.6, 0.02, palette.light(), 0.6F * endArrival);
                // Pad: dial at the mark with a hand sweeping one turn.
                final double basis = Math.atan2(path.f_82481_, path.f_82479_);
                final double turn = 6.2831855F * SuperlightBrush.easeOut((float) (age / 12.0));
                final double sigilR = radius * arrival;
                brush.groundCircle(brush.glow, mark, sigilR, 0.05, palette.light(), 0.7F * padFade);
                brush.groundCircle(brush.glow, mark, sigilR * 0.8, 0.025, palette.body(), 0.4F * padFade);
                // Return pads use 12 ticks with a major every 3rd; regular pads use 60 with a
                // major every 5th.
                SuperlightShapes.groundTicks(brush, mark, sigilR * 0.98, marker ? 12 : 60, marker ? 3 : 5,
                    sigilR * 0.16, sigilR * 0.06, basis, turn / 6.2831855F * (marker ? 12.0 : 60.0) + 1.0,
                    0.035, palette.light(), palette.body(), 0.85F * padFade);
                // The hand tip sits at 80% of the dial radius and sweeps one turn from the travel
                // direction.
                final Vec3 depth = SuperlightBrush.ground(mark, sigilR * 0.8, basis + turn);
                brush.groundStrip(brush.matter, mark, depth, sigilR * 0.08, 0.0, palette.shade(),
                    0.5F * padFade, palette.shade(), 0.3F * padFade);
                brush.groundStrip(brush.glow, mark, depth, 0.03, 0.006, palette.core(),
                    0.8F * padFade, palette.light(), 0.4F * padFade);
                if (!own) {
                    brush.line(brush.glow, mark, mark.m_82520_(0.0, 2.4, 0.0),
                        0.03, 0.004, palette.light(), 0.8F * padFade, palette.body(), 0.1F * padFade);
                }
            }
        }
    }

    /**
     * Spawns the one-shot motes for a passage. Only styles 2 and 3 emit any; other styles spawn
     * nothing.
     */
    private static void spawnPassageMotes(final int style, final Passage passage) {
        final SuperlightStyle.Palette palette = SuperlightStyle.palette(style);
        final boolean marker = passage.kind == 1;
        if (style == 2) { // A burst at the start and rising motes around the landing spot.
            final Vec3 origin = passage.start.m_82520_(0.0, 1.0, 0.0);
            for (int burst = 0; burst < (marker ? 6 : 12); burst++) {
                // Different hash inputs per mote (burst, +3, +30, +60, +90) keep the angle, speed
                // and radius draws from sharing one input.
                final double a = 6.2831855F * burst / 12.0 + SuperlightBrush.hash(passage.seed, burst);
                SuperlightMotes.spawn(3, origin,
                        new Vec3(Math.cos(a) * 0.10, 0.06 + 0.06 * SuperlightBrush.hash(passage.seed, burst + 3), Math.sin(a) * 0.10),
                        0.24F, 0.08F, palette.light(), 0.85F, 18 + burst)
                    .fadeTo(palette.alt()).physics(0.90F, -0.004F).spin(0.2F);
            }
            if (!marker) {
                final Vec3 landing = passage.end.m_82520_(0.0, 0.1, 0.0);
                for (int burst = 0; burst < 20; burst++) {
                    final double a = 6.2831855F * SuperlightBrush.hash(passage.seed, burst + 30);
                    SuperlightMotes.spawn(0,
                            SuperlightBrush.ground(landing, 4.0 * (0.30 + 0.70 * SuperlightBrush.hash(passage.seed, burst + 60)), a),
                            new Vec3(0.0, 0.04 + 0.04 * SuperlightBrush.hash(passage.seed, burst + 90), 0.0),
                            0.07F, 0.015F, palette.body(), 0.8F, 16 + (int) (12.0F * SuperlightBrush.hash(passage.seed, burst)))
                        .fadeTo(palette.alt()).physics(0.96F, 0.001F).flicker(0.35F);
                }
            }
            // The return keeps style 2 from reaching the style 3 branch below.
            return;
        }
        // Ten motes sit on a fixed radius-4 circle around the landing spot, only for regular style
        // 3 passages.
        if (style == 3 && !marker) {
            final Vec3 spot = passage.end.m_82520_(0.0, 0.3, 0.0);
            for (int dot = 0; dot < 10; dot++) {
                SuperlightMotes.spawn(2,
                        SuperlightBrush.ground(spot, 4.0, 6.2831855F * dot / 10.0),
                        new Vec3(0.0, 0.03, 0.0), 0.12F, 0.03F, palette.light(), 0.8F, 20)
                    .spin(0.08F);
            }
        }
    }

    /**
     * Plays one sound at the landing spot in the PLAYERS category. The style picks both the event
     * and a fixed pitch, and style 2 is further cut to 35% of the given gain.
     */
    private static void playFamily(final ClientLevel level, final Vec3 at, final int style,
                                   final float gain) {
        final SoundEvent event = switch (style) {
            case 1 -> SoundEvents.f_12214_.m_203334_();
            case 2 -> SoundEvents.f_11705_;
            case 3 -> SoundEvents.f_144243_;
            case 4 -> SoundEvents.f_12210_.m_203334_();
            default -> SoundEvents.f_12215_.m_203334_();
        };
        // Each style has its own fixed pitch.
        final float pitch = switch (style) {
            case 1 -> 0.84F;
            case 2 -> 1.5F;
            case 3 -> 0.8F;
            case 4 -> 0.89F;
            default -> 1.3F;
        };
        level.m_7785_(at.f_82479_, at.f_82480_, at.f_82481_, event, SoundSource.PLAYERS,
            gain * (style == 2 ? 0.35F : 1.0F), pitch, false);
    }

    /**
     * State of one seal. kind equals its slot. endedAt stays -1 while live and otherwise holds the
     * tick it ended; it is a double so it can be compared with fractional render time. used is set
     * only by teleport and selects the collapse look.
     */
    static final class Anchor {
        private final int kind;
        private final Vec3 pos;
        private final int profile;
        private final long born;
        private final long life;
        private double endedAt = -1.0;
        private boolean used;

        Anchor(final int kind, final Vec3 pos, final int profile, final long born, final long life) {
            this.kind = kind;
            this.pos = pos;
            this.profile = profile;
            this.born = born;
            this.life = life;
        }
    }

    /**
     * One crossing. kind equals the slot (1 means return). seed drives the hashed mote placement
     * and the pad rotation offsets, and born anchors every age computation.
     */
    record Passage(UUID owner, Vec3 start, Vec3 end, int profile, long seed,
                   int kind, long born) {
    }
}
