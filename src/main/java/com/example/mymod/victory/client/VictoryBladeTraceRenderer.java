/*
 * Keeps short-lived lists of blade swings and forward-travelling waves, gives each a visual Style
 * chosen by family id, draws their shapes each frame through render and spawns their particles
 * through tick. onSwing and onWave append to static lists shared by render and tick. onSwing also
 * updates a per-actor combo slot in COMBOS, and that slot changes each swing's tilt, sweep
 * direction and sweep length. Both lists are capped, dropping the oldest entry when full, and tick
 * prunes entries whose time window has passed. render places swings at the actor's interpolated
 * position when the entity is present, while tick and waves use the positions recorded at
 * creation.
 */
package com.example.mymod.victory.client;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

final class VictoryBladeTraceRenderer {
    private static final Vec3 UP = VictoryBrush.UP;
    /**
     * Caps on the number of stored swings and waves; since add appends, the entry removed at index
     * 0 on overflow is always the oldest.
     */
    private static final int MAX_SWINGS = 24;
    private static final int MAX_WAVES = 16;
    /**
     * Shared random used only for particle jitter in tick; shapes drawn in render take their
     * variation from VictoryBrush.hash keyed by a swing seed instead.
     */
    private static final RandomSource RANDOM = RandomSource.m_216327_();
    private static final List<Swing> SWINGS = new ArrayList<>();
    private static final List<Wave> WAVES = new ArrayList<>();
    /**
     * Maps actor id to a two-element array holding the start time of that actor's latest swing and
     * its combo slot, stored as a double and cast back to int when read.
     */
    private static final Map<Integer, double[]> COMBOS = new HashMap<>();

    private VictoryBladeTraceRenderer() {
    }

    /**
     * Records a swing and works out its combo slot. Example: the previous swing started at 100
     * with slot 1 and this one starts at 130; 30 < 40, so the slot becomes 2. From slot 3 the slot
     * wraps to 0, and a gap of 40 or more also resets it to 0. aftershocks is stored as the
     * Swing's hits value.
     */
    static void onSwing(ClientLevel level, int actorId, Vec3 feet, Vec3 forward,
            double start, String familyId, int aftershocks, long seed) {
        double[] combo = COMBOS.get(actorId);
        int slot = 0;
        // swings within 40 ticks of the previous one continue the four-step combo
        if (combo != null && start - combo[0] < 40.0) {
            slot = ((int) combo[1] + 1) % 4;
        }
        // Overwritten on every swing, so the 40-tick window is measured from the latest swing, not
        // from the first one of the combo.
        COMBOS.put(actorId, new double[]{start, slot});
        SWINGS.add(new Swing(actorId, feet, forward, start, style(familyId), slot, aftershocks, seed));
        if (SWINGS.size() > MAX_SWINGS) SWINGS.remove(0);
    }

    /**
     * Floors distance at 1.5 and duration at 1.0, so a requested distance of 0.4 becomes 1.5. The
     * duration floor keeps the age / duration divisions in tick and renderWave away from zero.
     */
    static void onWave(Vec3 origin, Vec3 forward, double distance, double duration, double start, String familyId,
            long seed) {
        WAVES.add(new Wave(origin, forward, Math.max(1.5, distance), Math.max(1.0, duration), start,
                style(familyId), seed));
        if (WAVES.size() > MAX_WAVES) WAVES.remove(0);
    }

    /**
     * Also drops combo history, so every actor's next swing starts again at slot 0.
     */
    static void clear() {
        SWINGS.clear();
        WAVES.clear();
        COMBOS.clear();
    }

    /**
     * COMBOS is not checked; leftover combo records alone do not count as content.
     */
    static boolean isEmpty() {
        return SWINGS.isEmpty() && WAVES.isEmpty();
    }

    /**
     * Returns a new Style on each call. Any unknown id falls to judgment_arc, so the returned id
     * can differ from the argument, and because render and tick switch on Style.id, unknown
     * families get the judgment_arc extras. A null id throws NullPointerException, as a Java
     * string switch does. Argument order: edge, body and inner colours, body and edge alpha,
     * radius, thickness, half-angle in radians, sweep ticks, life, matterBody.
     */
    static Style style(String id) {
        return switch (id) {
            case "heavy_edge" -> new Style(id, 0xFFB060, 0x3A3029, 0x1C1713, .55f, .85f, 3.3, 1.7, 1.2, 3.6, 11, true);
            case "level_sever" -> new Style(id, 0xFFFFFF, 0xFFE6AA, 0xFFC45A, 0, 1, 3.6, .2, 1.3, 1.2, 12, false);
            case "sun_splitter" -> new Style(id, 0xFFF0B0, 0xFF7A1C, 0xB0240A, .5f, .95f, 3.5, 1.35, 1.3, 2.6, 11, false);
            case "falling_petals" -> new Style(id, 0xFFF3F5, 0xFFB0C4, 0xFF7FA6, .3f, .8f, 3.5, 1.2, 1.3, 2.8, 10, false);
            case "thunder_strike" -> new Style(id, 0xEEF4FF, 0x6E8CFF, 0x5A48D8, .26f, .95f, 3.5, .9, 1.32, 2.0, 9, false);
            case "heaven_sunder" -> new Style(id, 0xF4ECFF, 0x05030C, 0x05030C, .9f, .95f, 3.6, .75, 1.35, 2.6, 14, true);
            case "legion" -> new Style(id, 0xE8F2FF, 0x8FB8F0, 0x3E6CC8, .18f, .6f, 3.6, 1.1, 1.3, 2.6, 13, false);
            case "frost" -> new Style(id, 0xF6FCFF, 0x9ED8FF, 0x4E9AD8, .32f, .95f, 3.5, 1.25, 1.3, 2.6, 18, false);
            default -> new Style("judgment_arc", 0xFFF6DC, 0xFFC45A, 0xE0862A, .42f, .9f, 3.4, 1.2, 1.28, 2.6, 9, false);
        };
    }

    /**
     * Called per frame with time in the same units as each entry's start. Swings outside 0..life
     * are skipped, and every wave is handed to renderWave, which applies its own window.
     */
    static void render(VictoryBrush brush, ClientLevel level, double time,
            float partialTick) {
        for (Swing swing : SWINGS) {
            double age = time - swing.start;
            // tick keeps a swing for one unit past life, so for that last unit it is stored but
            // not drawn.
            if (age < 0 || age > swing.style.life) continue;
            // Follows the actor if the entity is still loaded, so the arc moves with the player;
            // otherwise it uses the feet recorded at swing time.
            Vec3 feet = livePosition(level, swing.actorId, swing.feet, partialTick);
            switch (swing.style.id) {
                case "level_sever" -> renderLevelSever(brush, swing, feet, age);
                case "heaven_sunder" -> renderRift(brush, swing, feet, age, time);
                case "legion" -> renderLegion(brush, swing, feet, age, time);
                // heavy_edge, sun_splitter, falling_petals, thunder_strike, frost and judgment_arc
                // all land here and first get the full-strength crescent, then any style-specific
                // extra.
                default -> {
                    renderCrescent(brush, swing, feet, age, 0, 1f);
                    switch (swing.style.id) {
                        // judgment_arc adds an echo crescent one tick behind, 0.28 further out and
                        // at 35% strength; renderCrescent returns early while the shifted age is
                        // negative.
                        case "judgment_arc" -> renderCrescent(brush, swing, feet, age - 1.0, .28, .35f);
                        case "sun_splitter" -> renderFlameTongues(brush, swing, feet, age, time);
                        case "thunder_strike" -> renderLightning(brush, swing, feet, age, time);
                        case "frost" -> renderIce(brush, swing, feet, age);
                        default -> {
                        }
                    }
                }
            }
        }
        for (Wave wave : WAVES) renderWave(brush, wave, time - wave.start, time);
    }

    /**
     * Runs the fixed-step work: prunes expired entries first so the loops below see only live
     * ones, then spawns particles for each swing and each active wave. Swings are kept until life
     * + 1, waves until duration + 5 and combo records for 80 units after their last swing.
     */
    static void tick(double time) {
        SWINGS.removeIf(swing -> time - swing.start > swing.style.life + 1.0);
        WAVES.removeIf(wave -> time - wave.start > wave.duration + 5.0);
        COMBOS.values().removeIf(combo -> time - combo[0] > 80);
        for (Swing swing : SWINGS) {
            double age = time - swing.start;
            Style style = swing.style;
            // Unlike render, particles use the recorded feet, so they stay where the swing began
            // even if the actor moves.
            Vec3 center = center(swing, swing.feet);
            double sweep = swing.sweepTicks();
            // tail is the eased fraction of the sweep drawn by now and head is the same value one
            // tick earlier; only falling_petals reads head, to fill the segment swept during the
            // last tick.
            double head = VictoryBrush.easeOut((float) (( age - 1.0) / sweep));
            double tail = VictoryBrush.easeOut((float) (age / sweep));
            switch (style.id) {
                case "thunder_strike" -> {
                    // A break inside a switch-rule block exits the switch, so it only skips this
                    // swing's particles.
                    if (age < 0 || age > sweep + 1) break;
                    // Sparks come off the current leading tip of the arc, at fraction tail of the
                    // sweep.
                    Vec3 tip = center.m_82549_(arcDir(swing, tail, style.halfAngle).m_82490_(style.radius));
                    for (int i = 0; i < 2; i++) {
                        VictoryMotes.spawn(1, tip, new Vec3(RANDOM.m_188583_(),
                                RANDOM.m_188583_(), RANDOM.m_188583_()).m_82490_(.12), .03f, .01f, 0xFFFFFF, .9f,
                                6 + RANDOM.m_188503_(4), true).fadeTo(0x7C8CFF).physics(.85f, 0).streak(1);
                    }
                }
                case "sun_splitter" -> {
                    if (age < 0 || age > sweep + 3) break;
                    for (int i = 0; i < 2; i++) {
                        // Embers land at random points along the part of the arc drawn so far,
                        // between 0 and tail.
                        Vec3 dir = arcDir(swing, RANDOM.m_188500_() * tail, style.halfAngle);
                        VictoryMotes.light(center.m_82549_(dir.m_82490_(style.radius)), dir.m_82490_(.03)
                                        .m_82520_(0, .04, 0), .07f, .02f, 0xFFC060, .9f,
                                18 + RANDOM.m_188503_(12)).fadeTo(0xB02808).flicker(.35f)
                                .physics(.95f, .001f);
                    }
                }
                case "heavy_edge" -> {
                    // Sparks stream from the arc tip for as long as the sweep lasts.
                    if (age >= 0 && age <= sweep) {
                        for (int i = 0; i < 3; i++) {
                            Vec3 dir = arcDir(swing, tail, style.halfAngle);
                            VictoryMotes.spawn(1, center.m_82549_(dir.m_82490_(style.radius)),
                                    dir.m_82490_(.12).m_82520_((RANDOM.m_188500_() - .5) * .12,
                                            .05 + RANDOM.m_188500_() * .1, (RANDOM.m_188500_() - .5) * .12), .035f,
                                    .015f, 0xFFD08A, .95f, 8 + RANDOM.m_188503_(6), true)
                                    .fadeTo(0xD0400A).physics(.88f, -.035f).streak(1.2f);
                        }
                    }
                    // The dust burst needs at least one aftershock and an age within 0.5 of
                    // mid-sweep. Example: sweep 3.6 gives ages between 1.3 and 2.3; in combo slot
                    // 3 the sweep is 4.32, so the window moves to 1.66..2.66.
                    if (swing.hits > 0 && Math.abs(age - sweep * .5) < .5) {
                        // The impact spot is fixed 2.6 ahead of the recorded feet and 0.1 up, not
                        // taken from the arc.
                        Vec3 impact = swing.feet.m_82549_(swing.forward.m_82490_(2.6)).m_82520_(0, .1, 0);
                        for (int i = 0; i < 8; i++) {
                            VictoryMotes.spawn(0, impact, new Vec3((RANDOM.m_188500_() - .5) * .12,
                                    .02 + RANDOM.m_188500_() * .05, (RANDOM.m_188500_() - .5) * .12), .25f, .7f,
                                    0x5A5046, .35f, 24 + RANDOM.m_188503_(10), false).physics(.9f, 0);
                        }
                    }
                }
                case "judgment_arc" -> {
                    if (age < 0 || age > sweep) break;
                    VictoryMotes.spawn(3, center.m_82549_(arcDir(swing, tail, style.halfAngle)
                            .m_82490_(style.radius)), Vec3.f_82478_, .22f, .05f, 0xFFF6DC,
                            .8f, 8, true);
                }
                case "falling_petals" -> {
                    if (age < 0 || age > sweep + .5) break;
                    for (int i = 0; i < 4; i++) {
                        // Picks a random fraction between head and tail, the stretch of arc the
                        // blade crossed in the last tick.
                        double t = Mth.m_14139_(RANDOM.m_188500_(), head, tail);
                        Vec3 dir = arcDir(swing, t, style.halfAngle);
                        // Pulls the spawn point up to 0.9 inward from the rim, so petals fill the
                        // band rather than only its edge.
                        Vec3 start = center.m_82549_(dir.m_82490_(style.radius - RANDOM.m_188500_() * .9));
                        // Velocity is the arc tangent (the direction from this point toward the
                        // point 0.05 further along, normalised) scaled to 0.08, plus a small
                        // outward push along dir and a random upward lift.
                        Vec3 velocity = arcDir(swing, Math.min(1, t + .05), style.halfAngle).m_82546_(dir).m_82541_()
                                .m_82490_(.08).m_82549_(dir.m_82490_(.05))
                                .m_82520_(0, .03 + RANDOM.m_188500_() * .04, 0);
                        // Five equally likely outcomes with two of them on default, so the darker
                        // pink comes up about twice as often as each other colour.
                        int color = switch (RANDOM.m_188503_(5)) {
                            case 0 -> 0xFFE7A3;
                            case 1 -> 0xFFFFFF;
                            case 2 -> 0xFFD1DC;
                            default -> 0xFF8FB1;
                        };
                        VictoryMotes.spawn(2, start, velocity, .11f, .1f, color, .95f,
                                        40 + RANDOM.m_188503_(25), false).physics(.93f, -.0035f)
                                .sway(.018f, .16f).spin(.18f + RANDOM.m_188501_() * .2f).envelope(.05f, .7f);
                    }
                }
                case "heaven_sunder" -> {
                    // Motes appear only from sweep + 3 to sweep + 7. Their arc fraction (age -
                    // sweep - 1) / 4 runs from 0.5 at the window start to 1 at sweep + 5, then
                    // stays clamped at the arc's end. This is the same fraction at which
                    // renderRift's crack starts collapsing, so the motes follow the closing point
                    // of the crack along its seam radius.
                    double riseStart = sweep + 3;
                    if (age < riseStart || age > riseStart + 4) break;
                    Vec3 birth = center.m_82549_(arcDir(swing, Mth.m_14008_((age - sweep - 1) / 4, 0, 1),
                            style.halfAngle).m_82490_(style.radius - style.thickness * .5));
                    VictoryMotes.spawn(3, birth, new Vec3(0, .01, 0), .25f, .05f,
                            0xE8E4FF, .9f, 12, true).spin(.1f);
                }
                case "frost" -> {
                    // Frost shatters 5 units before its life ends; with life 18 that is age 13.
                    // renderIce stops drawing the crystals after this age, and this one-unit burst
                    // takes their place.
                    double shatter = style.life - 5;
                    if (age >= shatter && age < shatter + 1) {
                        for (int i = 0; i < 9; i++) {
                            // These nine fractions, 0.08 to 0.92 in steps of 0.105, are the same
                            // ones renderIce uses for its crystal clusters, so each burst comes
                            // from where a cluster stood.
                            Vec3 dir = arcDir(swing, .08 + i * .105, style.halfAngle);
                            Vec3 base = center.m_82549_(dir.m_82490_(style.radius - .1));
                            for (int j = 0; j < 5; j++) {
                                Vec3 out = dir.m_82490_(.04 + RANDOM.m_188500_() * .05)
                                        .m_82520_((RANDOM.m_188500_() - .5) * .1, .05 + RANDOM.m_188500_() * .06,
                                                (RANDOM.m_188500_() - .5) * .1);
                                VictoryMotes.spawn(4, base.m_82549_(dir.m_82490_(
                                        RANDOM.m_188500_() * .5)), out, .12f, .08f, 0xCFEFFF, .85f,
                                        18 + RANDOM.m_188503_(12), true).physics(.94f, -.012f)
                                        .spin(.35f + RANDOM.m_188501_() * .3f);
                            }
                            VictoryMotes.spawn(3, base, new Vec3(0, -.01, 0), .3f, .05f, 0xFFFFFF,
                                    .9f, 10, true);
                        }
                    } else if (age > 0 && age < shatter && RANDOM.m_188501_() < .35f) {
                        VictoryMotes.spawn(3, center.m_82549_(arcDir(swing, RANDOM.m_188500_() * tail,
                                style.halfAngle).m_82490_(style.radius - RANDOM.m_188500_() * .8)), Vec3.f_82478_,
                                .12f, .04f, 0xF6FCFF, .8f, 10, true).spin(.2f);
                    }
                }
                case "legion" -> {
                    // About 30% of ticks are skipped at random, thinning the trail of lights.
                    if (age < 0 || age > sweep + 2.5 || RANDOM.m_188501_() >= .7f) break;
                    Vec3 dir = arcDir(swing, RANDOM.m_188500_() * tail, style.halfAngle);
                    VictoryMotes.light(center.m_82549_(dir.m_82490_(style.radius *
                                            (.6 + RANDOM.m_188500_() * .4))), new Vec3(0, .02, 0), .1f, .04f,
                            0xCFE3FF, .6f, 20).physics(.95f, 0);
                }
                default -> {
                }
            }
        }
        for (Wave wave : WAVES) {
            double age = time - wave.start;
            // Wave particles stop at duration, while renderWave keeps drawing the fading wall for
            // 4 more units.
            if (age < 0 || age > wave.duration) continue;
            float t = VictoryBrush.clamp01((float) (age / wave.duration));
            // Must stay in step with renderWave's centre formula. The front moves from 0.8 to
            // distance: with distance 6, t = 0 gives 0.8, t = 0.5 gives 3.4 and t = 1 gives 6.
            Vec3 front = wave.origin.m_82549_(wave.forward.m_82490_(.8 + (wave.distance - .8) * t));
            Vec3 side = VictoryBrush.right(wave.forward);
            Style style = wave.style;
            for (int i = 0; i < 3; i++) {
                // Each particle is spread up to 1.5 to either side and set 0.3 behind the front.
                Vec3 pos = front.m_82549_(side.m_82490_((RANDOM.m_188500_() - .5) * 3.0))
                        .m_82546_(wave.forward.m_82490_(.3));
                switch (style.id) {
                    case "falling_petals" -> VictoryMotes.spawn(2, pos,
                                    wave.forward.m_82490_(.05).m_82520_(0, .02, 0), .1f, .1f,
                                    i == 0 ? 0xFFE7A3 : 0xFF9EB8, .9f, 30, false).physics(.92f, -.004f)
                            .sway(.015f, .2f).spin(.25f);
                    case "frost" -> VictoryMotes.spawn(4, pos, new Vec3(0, .02, 0), .08f, .05f, 0xCFEFFF, .8f, 16,
                            true).physics(.94f, -.01f).spin(.4f);
                    case "heavy_edge" -> VictoryMotes.spawn(1, pos, wave.forward.m_82490_(.1).m_82520_(0, .1, 0),
                            .03f, .01f, 0xFFD08A, .9f, 8, true).fadeTo(0xD0400A).physics(.88f, -.03f);
                    // Styles without a case here use the wave's own edge colour, fading to its
                    // inner colour.
                    default -> VictoryMotes.light(pos, wave.forward.m_82490_(.02).m_82520_(0, .015, 0), .08f,
                            .02f, style.edge, .8f, 14).fadeTo(style.inner).physics(.93f, 0);
                }
            }
        }
    }

    /**
     * Draws the main crescent as 30 samples from the arc start up to the eased head. Results go to
     * a body band, a thin rim ribbon and, for matterBody styles, a wide faint halo. radiusBias
     * shifts the whole arc outward and power scales every alpha; both are used by the judgment_arc
     * echo and by renderLegion.
     */
    private static void renderCrescent(VictoryBrush brush, Swing swing, Vec3 feet, double age,
            double radiusBias, float power) {
        // A negative age comes from the delayed echo before it begins.
        if (age < 0) return;
        Style style = swing.style;
        double sweep = swing.sweepTicks();
        float head = VictoryBrush.easeOut((float) (age / sweep));
        // Fading starts once the sweep ends and spreads over the rest of the life: judgment_arc
        // with sweep 2.6 and life 9 fades from 2.6 to 9. The max(1, ...) keeps the divisor at
        // least 1 even when life is not longer than the sweep.
        float fade = 1f - VictoryBrush.smooth((float) ((age - sweep) / Math.max(1, style.life - sweep)));
        if (fade <= .003f) return;
        Vec3 center = center(swing, feet);
        int points = 30;
        Vec3[] inner = new Vec3[points];
        Vec3[] outer = new Vec3[points];
        int[] colors = new int[points];
        int[] bodyColors = new int[points];
        float[] innerAlpha = new float[points];
        float[] bodyAlpha = new float[points];
        float[] widths = new float[points];
        int count = 0;
        double radius = style.radius + radiusBias;
        for (int i = 0; i < points; i++) {
            // along spans 0..head, so only the part swept so far is sampled, with the last sample
            // at the moving head.
            double along = head * i / (points - 1.0);
            // Brightness peaks at the head and decays behind it: with head 1, the start sample
            // gets exp(-2.6), about 0.074.
            float headGlow = (float) Math.exp(-(head - along) * 2.6);
            // sin raised to 0.7 tapers the band toward both ends; the clamp keeps the ends from
            // reaching zero, since sin(pi × 0.02) ^ 0.7 is about 0.14.
            double span = Math.pow(Math.sin(Math.PI * Mth.m_14008_(along, .02, .98)), .7);
            // As fade drops to 0 the band thins to 45% of its shape, and 0.06 keeps a minimum
            // width.
            double thickness = style.thickness * span *
                    (1 - .55 * (1 - fade)) + .06;
            Vec3 dir = arcDir(swing, along, style.halfAngle);
            outer[i] = center.m_82549_(dir.m_82490_(radius));
            // The band grows inward from the rim toward the arc centre.
            inner[i] = center.m_82549_(dir.m_82490_(radius - thickness));
            bodyColors[i] = VictoryBrush.blend(style.body, style.edge, headGlow * .6f);
            colors[i] = style.inner;
            bodyAlpha[i] = style.bodyAlpha * headGlow * fade * power;
            innerAlpha[i] = 0;
            widths[i] = (float) (.035 + .06 * span * headGlow);
            count++;
        }
        if (count < 2) return;
        brush.band(style.matterBody ? brush.matter : brush.glow, inner, outer, count, colors, innerAlpha,
                bodyColors, bodyAlpha);
        float[] edgeAlpha = new float[count];
        int[] edgeColors = new int[count];
        for (int i = 0; i < count; i++) {
            // The rim uses a steeper falloff than the body (3.4 against 2.6), so its glow stays
            // closer to the head.
            float headGlow = (float) Math.exp(-(head - head * i / (points - 1.0)) * 3.4);
            edgeAlpha[i] = style.edgeAlpha * headGlow * fade * power;
            edgeColors[i] = style.edge;
        }
        brush.ribbon(brush.glow, outer, count, widths, edgeAlpha, edgeColors);
        // Of the styles that reach this method, only heavy_edge sets matterBody; it gets an extra
        // halo four times as wide at 22% of the rim alpha.
        if (style.matterBody) {
            brush.ribbon(brush.glow, outer, count, VictoryUltimateRenderer.scaledArray(widths, 4f),
                    VictoryUltimateRenderer.scaledArray(edgeAlpha, .22f), edgeColors);
        }
    }

    /**
     * Draws a straight horizontal cut instead of an arc, 1.35 up and 3.1 ahead of the feet and
     * running sideways along the actor's right. It shows a faint guide for the first 2 units of
     * age, then splits into upper and lower halves that drift apart, with a flash at the moment of
     * the cut.
     */
    private static void renderLevelSever(VictoryBrush brush, Swing swing, Vec3 feet, double age) {
        Vec3 right = VictoryBrush.right(swing.forward);
        Vec3 mid = feet.m_82520_(0, 1.35, 0).m_82549_(swing.forward.m_82490_(3.1));
        if (age < 2) {
            // faint guide line drawn across before the cut lands
            float alpha = VictoryBrush.envelope(age, 2.0, .3, 1.2) * .3f;
            double drawn = VictoryBrush.easeOut((float) (age / 1.2));
            // sign() flips the side the guide starts from, so alternate combo slots draw it in
            // opposite directions; it grows to a full length of 8.
            Vec3 from = mid.m_82546_(right.m_82490_(4.0 * swing.sign()));
            Vec3 to = from.m_82549_(right.m_82490_(8.0 * drawn * swing.sign()));
            brush.line(brush.glow, from, to, .02, .06, 0xFFE6AA, 0, 0xFFFFFF, alpha);
            return;
        }
        double t = age - 2.0;
        float flash = 1f - VictoryBrush.span(t, 0.0, 2.0);
        float fade = 1f - VictoryBrush.smooth(VictoryBrush.span(t, 2.0, 7.0));
        // Each half moves up to 0.32 off the centre line, so the halves end up to 0.64 apart.
        double gap = VictoryBrush.easeOut(VictoryBrush.span(t, .8, 4.0)) * .32;
        // The cut keeps lengthening by 0.15 per unit after it lands.
        double halfLength = 4.4 + t * .15;
        // s = -1 and s = 1 give the lower and upper halves, offset along UP by gap.
        for (int s = -1; s <= 1; s += 2) {
            Vec3 offset = UP.m_82490_(s * gap);
            Vec3 from = mid.m_82546_(right.m_82490_(halfLength)).m_82549_(offset);
            Vec3 to = mid.m_82549_(right.m_82490_(halfLength)).m_82549_(offset);
            // Each half is drawn as two lines meeting at mid, zero width and alpha at the outer
            // ends and full at the centre, so it tapers both ways; a wider faint line underneath
            // gives the glow.
            brush.line(brush.glow, from, mid.m_82549_(offset), 0.0, .028, 0xFFE6AA, 0, 0xFFFFFF, fade);
            brush.line(brush.glow, mid.m_82549_(offset), to, .028, 0.0, 0xFFFFFF, fade, 0xFFE6AA, 0);
            brush.line(brush.glow, from, to, .12, .12, 0xFFC45A, .14f * fade, 0xFFC45A, .14f * fade);
        }
        // Once the halves have parted, a soft fill sized to the gap is drawn between them.
        if (gap > .01) {
            Vec3 from = mid.m_82546_(right.m_82490_(halfLength * .8));
            Vec3 to = mid.m_82549_(right.m_82490_(halfLength * .8));
            brush.line(brush.glow, from, to, gap * .9, gap * .9, 0xFFF3D2, .22f * fade, 0xFFF3D2, .22f * fade);
        }
        if (flash > 0) {
            brush.glint(brush.glow, mid, 1.4 * flash + .3, 4, 0.0, 0xFFFFFF, flash);
            brush.sprite(brush.glow, mid, 1.2, 0xFFE6AA, .35f * flash);
        }
    }

    /**
     * Adds 11 flame tongues rooted on the crescent rim, only where the head has already passed,
     * with the newest tongues strongest. A glow at the arc's starting point breathes in and out.
     */
    private static void renderFlameTongues(VictoryBrush brush, Swing swing, Vec3 feet, double age, double time) {
        Style style = swing.style;
        double sweep = swing.sweepTicks();
        float head = VictoryBrush.easeOut((float) (age / sweep));
        float fade = 1f - VictoryBrush.smooth((float) ((age - sweep * .6) / 5.0));
        if (fade <= .01f) return;
        Vec3 center = center(swing, feet);
        int tongues = 11;
        for (int i = 0; i < tongues; i++) {
            double u = (i + .5) / tongues;
            // Tongue centres rise with i, so the first one past the head ends the loop.
            if (u > head) break;
            // Strength drops with distance behind the head: with head 1, a tongue at u 0.045 gets
            // 1 - 0.955 × 3 × 0.45, which is negative, clamps to 0 and is skipped; only tongues
            // within about 0.74 of the head show.
            float lick = Mth.m_14036_(1f - (float) ((head - u) * 3.0) * .45f, 0, 1) * fade;
            if (lick <= .02f) continue;
            Vec3 dir = arcDir(swing, u, style.halfAngle);
            Vec3 base = center.m_82549_(dir.m_82490_(style.radius));
            Vec3 along = arcDir(swing, Math.min(1, u + .02), style.halfAngle).m_82546_(dir).m_82541_();
            int segments = 6;
            Vec3[] path = new Vec3[segments];
            float[] widths = new float[segments];
            float[] alpha = new float[segments];
            int[] colors = new int[segments];
            // Length and lean come from hash values keyed by the seed and the tongue index (offset
            // by 40 for lean), so each tongue keeps the same shape from frame to frame.
            double reach = (.5 + VictoryBrush.hash(swing.seed, i) * .7) * (.6 + .4 * lick);
            double lean = (VictoryBrush.hash(swing.seed, i + 40) - .3) * 1.2;
            for (int j = 0; j < segments; j++) {
                double t = j / (segments - 1.0);
                // Flicker grows along the tongue and is zero at t = 0, so the root stays fixed on
                // the rim.
                double flicker = Math.sin(time * .9 + i * 2.1 + t * 3) * .12 * t;
                // Each point goes outward along dir, bends along the arc tangent by lean in
                // proportion to t², and rises by up to 0.35 at the tip.
                path[j] = base.m_82549_(dir.m_82490_(reach * t))
                        .m_82549_(along.m_82490_(-lean * t * t * reach + flicker))
                        .m_82549_(UP.m_82490_(t * t * .35));
                widths[j] = (float) (.16 * (1 - t) + .02);
                alpha[j] = lick * .8f * (1 - .7f * (float) t);
                colors[j] = VictoryBrush.ramp((float) t, 0xFFF0B0, 0xFF9A2A, 0xD02E0A);
            }
            brush.ribbon(brush.glow, path, segments, widths, alpha, colors);
        }
        float breath = VictoryBrush.envelope(age, 7.0, .5, 5.0);
        // Fraction 0 is the arc's starting end, where the sweep began.
        Vec3 tip = center.m_82549_(arcDir(swing, 0, style.halfAngle).m_82490_(style.radius));
        brush.sprite(brush.glow, tip, .9, 0xFF9A2A, .45f * breath);
        brush.glint(brush.glow, tip, 1.1, 8, time * .05, 0xFFF0B0, .6f * breath);
    }

    /**
     * Draws three jagged lightning strands following the arc behind the head, three short forks
     * branching outward, and a flash at the start of the arc during the first units of age.
     */
    private static void renderLightning(VictoryBrush brush, Swing swing, Vec3 feet, double age, double time) {
        Style style = swing.style;
        double sweep = swing.sweepTicks();
        float head = VictoryBrush.easeOut((float) (age / sweep));
        float fade = 1f - VictoryBrush.smooth((float) ((age - sweep) / 5.0));
        if (fade <= .01f) return;
        Vec3 center = center(swing, feet);
        // The jitter key only changes when floor(time × 1.5) does: times 10.0 and 10.6 both give
        // 15 and 10.7 gives 16, so the bolt shape holds, then jumps to a new one.
        long flash = swing.seed * 31 + (long) Math.floor(time * 1.5);
        int strands = 3;
        for (int s = 0; s < strands; s++) {
            int points = 18;
            Vec3[] path = new Vec3[points];
            float[] widths = new float[points];
            float[] alpha = new float[points];
            int[] colors = new int[points];
            // The strands sit 0.15, 0.43 and 0.71 inside the radius; strand 0 is wider, brighter
            // and white.
            double baseR = style.radius - .15 - s * .28;
            for (int i = 0; i < points; i++) {
                double u = head * i / (points - 1.0);
                Vec3 dir = arcDir(swing, u, style.halfAngle);
                double jag = (VictoryBrush.hash(flash + s * 97L, i) - .5) * .45;
                double shift = (VictoryBrush.hash(flash + s * 131L, i) - .5) * .35;
                // jag moves each point in and out along the radius and shift moves it up and down,
                // each keyed by its own strand multiplier.
                path[i] = center.m_82549_(dir.m_82490_(baseR + jag)).m_82549_(UP.m_82490_(shift));
                widths[i] = s == 0 ? .07f : .04f;
                alpha[i] = fade * (float) Math.exp(-(head - u) * 2.2) * (s == 0 ? .95f : .55f);
                colors[i] = s == 0 ? 0xFFFFFF : 0xA8BCFF;
            }
            brush.ribbon(brush.glow, path, points, widths, alpha, colors);
            // A second pass at five times the width and 16% alpha in a fixed blue gives each
            // strand a halo.
            brush.ribbon(brush.glow, path, points, VictoryUltimateRenderer.scaledArray(widths, 5f),
                    VictoryUltimateRenderer.scaledArray(alpha, .16f), fill(points, 0x6E7CFF));
        }
        for (int i = 0; i < 3; i++) {
            // Forks start at 0.25, 0.52 and 0.79 of the arc and appear only once the head has
            // passed them.
            double from = .25 + i * .27;
            if (from > head) break;
            Vec3 dir = arcDir(swing, from, style.halfAngle);
            Vec3 a = center.m_82549_(dir.m_82490_(style.radius));
            Vec3 previous = a;
            for (int k = 1; k <= 4; k++) {
                // Each fork takes four steps of 0.32 outward with hashed jitter; the vertical term
                // subtracts 0.4 rather than 0.5, placing it 0.05 higher than the sideways terms
                // for the same hash value.
                Vec3 next = a.m_82549_(dir.m_82490_(k * .32)).m_82520_(
                        (VictoryBrush.hash(flash + i, k * 3) - .5) * .5,
                        (VictoryBrush.hash(flash + i, k * 3 + 1) - .4) * .5,
                        (VictoryBrush.hash(flash + i, k * 3 + 2) - .5) * .5);
                brush.line(brush.glow, previous, next, .035, .02, 0xFFFFFF, .8f * fade, 0xA8BCFF, .5f * fade);
                previous = next;
            }
        }
        float chargeFlash = 1f - VictoryBrush.span(age, 0, 2);
        if (chargeFlash > 0) {
            brush.sprite(brush.glow, center.m_82549_(arcDir(swing, 0, style.halfAngle).m_82490_(style.radius)),
                    1.4, 0xB8C8FF, .5f * chargeFlash);
        }
    }

    /**
     * Draws a dark tear along the arc at mid-thickness (the seam), with bright lips at top and
     * bottom, a faint violet glow along the seam and hashed star glints inside. Each part opens as
     * the head passes it and closes again from the arc's start toward its end.
     */
    private static void renderRift(VictoryBrush brush, Swing swing, Vec3 feet, double age, double time) {
        Style style = swing.style;
        double sweep = swing.sweepTicks();
        float head = VictoryBrush.easeOut((float) (age / sweep));
        Vec3 center = center(swing, feet);
        int points = 30;
        Vec3[] top = new Vec3[points];
        Vec3[] bottom = new Vec3[points];
        Vec3[] seam = new Vec3[points];
        float[] opening = new float[points];
        for (int i = 0; i < points; i++) {
            double u = head * i / (points - 1.0);
            // A sample at fraction u starts collapsing at age sweep + 1 + 4u and finishes 3 units
            // later. With sweep 2.6, the start closes from 3.6 and the end from 7.6.
            float collapse = VictoryBrush.smooth((float) ((age - sweep - 1 - u * 4) / 3));
            // Opening width tapers toward the ends by sin ^ 0.8 and grows quickly once the head
            // has passed u; the 0.25 gives a sliver right at the head.
            double open = Math.pow(Math.sin(Math.PI * Mth.m_14008_(u, .03, .97)), .8) *
                    style.thickness * VictoryBrush.easeOut((float) ((head - u) * 4.0 + .25)) *
                    (1 - collapse);
            Vec3 dir = arcDir(swing, u, style.halfAngle);
            seam[i] = center.m_82549_(dir.m_82490_(style.radius - style.thickness * .5));
            top[i] = seam[i].m_82549_(dir.m_82490_(open * .5));
            bottom[i] = seam[i].m_82546_(dir.m_82490_(open * .5));
            // Opening as a fraction of the full thickness, used below to scale alphas and to gate
            // glints.
            opening[i] = (float) (open / style.thickness);
        }
        // The whole rift fades over the last 3 units of life; with life 14 that is from 11 to 14.
        float rift = 1f - VictoryBrush.smooth((float) ((age - style.life + 3) / 3.0));
        int[] dark = fill(points, 0x05030C);
        float[] crackBack = new float[points];
        float[] crackEdge = new float[points];
        for (int i = 0; i < points; i++) {
            // Back alpha saturates once the opening reaches one third, and edge alpha at about
            // 0.17; edge alpha has a 0.15 base, so the lips show before the crack opens.
            crackBack[i] = .92f * Math.min(1, opening[i] * 3) * rift;
            crackEdge[i] = .95f * Math.min(1, opening[i] * 5 + .15f) * rift;
        }
        // Two bands meet at the seam. Each passes full alpha with the seam and 35% with the lip,
        // making the crack darkest along its middle.
        brush.band(brush.matter, bottom, seam, points, dark, VictoryUltimateRenderer.scaledArray(crackBack, .35f),
                dark, crackBack);
        brush.band(brush.matter, seam, top, points, dark, crackBack, dark,
                VictoryUltimateRenderer.scaledArray(crackBack, .35f));
        float[] edgeWidth = fill(points, .04f);
        brush.ribbon(brush.glow, top, points, edgeWidth, crackEdge, fill(points, 0xF4ECFF));
        brush.ribbon(brush.glow, bottom, points, edgeWidth, VictoryUltimateRenderer.scaledArray(crackEdge, .8f),
                fill(points, 0xC9B3FF));
        brush.ribbon(brush.glow, seam, points, fill(points, .45f),
                VictoryUltimateRenderer.scaledArray(crackEdge, .12f), fill(points, 0x8A6CFF));
        for (int n = 0; n < 16; n++) {
            // Glint positions are fixed per swing by hashing the seed.
            double u = VictoryBrush.hash(swing.seed, n);
            // Maps u into the sample array that spans 0..head. With head 0.5 and u 0.25, the index
            // is round(14.5) = 15. max(head, .001) keeps the division finite when head is 0.
            int index = (int) Math.round(u / Math.max(head, .001) * (points - 1));
            if (u > head || index < 0 || index >= points || opening[index] < .25f) continue;
            double side = (VictoryBrush.hash(swing.seed, n + 30) - .5) * .7 * opening[index];
            Vec3 dir = arcDir(swing, u, style.halfAngle);
            Vec3 out = seam[index].m_82549_(dir.m_82490_(side * style.thickness));
            float twinkle = .55f + .45f * Mth.m_14031_((float) (time * .8 + n * 2.3));
            brush.glint(brush.glow, out, .12 + VictoryBrush.hash(swing.seed, n + 60) * .12, 4, n,
                    n % 3 == 0 ? 0xFFE6B0 : 0xE8E4FF, twinkle * rift * Math.min(1, opening[index]));
        }
    }

    /**
     * Draws a dimmer crescent, then five spectral greatswords fanned by roll about the forward
     * axis. They start 0.55 units apart and each sweeps the arc slightly wider than the style's
     * half-angle.
     */
    private static void renderLegion(VictoryBrush brush, Swing swing, Vec3 feet, double age, double time) {
        renderCrescent(brush, swing, feet, age, 0, .8f);
        Style style = swing.style;
        Vec3 center = center(swing, feet);
        // Each sword sweeps in 90% of the swing's sweep time and stays visible for 4 units after
        // arriving.
        double launch = swing.sweepTicks() * .9;
        for (int i = 0; i < 5; i++) {
            double t = age - i * .55;
            if (t < 0 || t > launch + 4) continue;
            double u = VictoryBrush.easeInOut((float) (t / launch));
            float alpha = VictoryBrush.envelope(t, launch + 4, .6, 3.5) * (.55f - i * .06f);
            // Offsets run -0.26, -0.13, 0, 0.13, 0.26, giving the roll angle and a matching
            // vertical spread of 0.8 times that.
            double offset = (i - 2) * .13;
            Vec3 dir = rotateRoll(arcDir(swing, u, style.halfAngle + .05), swing.forward, offset);
            Vec3 origin = center.m_82549_(UP.m_82490_(offset * .8)).m_82549_(dir.m_82490_(1 + i * .12));
            // When dir is nearly vertical its cross product with UP is close to zero, so the side
            // vector falls back to the actor's right.
            Vec3 side = dir.m_82537_(UP).m_82556_() < 1.0e-4 ?
                    VictoryBrush.right(swing.forward) : dir.m_82537_(UP).m_82537_(dir).m_82541_();
            VictoryGreatsword.draw(brush, origin, dir, side, style.radius - .2 + i * .15, .32, 1, .4f,
                    alpha, time, VictoryGreatsword.SPECTRAL);
        }
    }

    private static Vec3 rotateRoll(Vec3 vector, Vec3 axis, double angle) {
        return VictoryBrush.rotate(vector, axis, angle).m_82541_();
    }

    /**
     * Draws a pale glass ribbon 0.35 inside the rim, plus up to nine crystal clusters that grow in
     * one by one after the head passes them. Nothing is drawn after the shatter age, when tick's
     * burst takes over.
     */
    private static void renderIce(VictoryBrush brush, Swing swing, Vec3 feet, double age) {
        Style style = swing.style;
        Vec3 center = center(swing, feet);
        double shatter = style.life - 5;
        if (age > shatter) return;
        int glassPoints = 20;
        Vec3[] glass = new Vec3[glassPoints];
        float[] alpha = new float[glassPoints];
        float[] edgeAlpha = new float[glassPoints];
        float head = VictoryBrush.easeOut((float) (age / swing.sweepTicks()));
        for (int i = 0; i < glassPoints; i++) {
            double u = head * i / (glassPoints - 1.0);
            Vec3 dir = arcDir(swing, u, style.halfAngle);
            glass[i] = center.m_82549_(dir.m_82490_(style.radius - .35));
            alpha[i] = .55f;
            // The ribbon opacity is 0.12 until the span starting 4 units before the shatter
            // reduces it.
            edgeAlpha[i] = .12f * (1 - VictoryBrush.span(age, shatter - 4, 4));
        }
        brush.ribbon(brush.matter, glass, glassPoints, alpha, edgeAlpha, fill(glassPoints, 0xEAF6FF));
        for (int i = 0; i < 9; i++) {
            double u = .08 + i * .105;
            if (u > head) break;
            // A cluster starts growing 0.3 units after the head reaches it, with birth scaling
            // both its length and width.
            float birth = VictoryBrush.easeOut(VictoryBrush.span(age, u * swing.sweepTicks() + .3, 2));
            if (birth <= 0) continue;
            // In the last unit before the shatter, clusters dim to as little as half.
            float fade = 1f - VictoryBrush.span(age, shatter - 1, 1) * .5f;
            Vec3 dir = arcDir(swing, u, style.halfAngle);
            Vec3 base = center.m_82549_(dir.m_82490_(style.radius - .1));
            // Facet count is 3 plus the truncated product of a seeded hash and 3.
            int facets = 3 + (int) (VictoryBrush.hash(swing.seed, i) * 3);
            for (int f = 0; f < facets; f++) {
                double bend = (VictoryBrush.hash(swing.seed, i * 10 + f) - .5) * 1.6;
                double lift = (VictoryBrush.hash(swing.seed, i * 10 + f + 5) - .35) * 1.4;
                // Each facet points along dir turned about UP by a hashed bend, lifted by a hashed
                // amount and normalised, then scaled to a hashed length times birth.
                Vec3 point = base.m_82549_(VictoryBrush.rotate(dir, UP, bend).m_82549_(UP.m_82490_(lift)).m_82541_()
                        .m_82490_((.35 + VictoryBrush.hash(swing.seed, i * 10 + f + 7) * .55) * birth));
                crystal(brush, base, point, .07 * birth + .02, fade);
            }
        }
    }

    /**
     * Builds a four-sided spike: four quads, each running from the base through two neighbouring
     * corners of a square ring placed 72% of the way to the tip. A thin line runs down the middle.
     */
    private static void crystal(VictoryBrush brush, Vec3 base, Vec3 tip, double width, float fade) {
        Vec3 axis = tip.m_82546_(base);
        // A zero-length axis cannot be normalised or given a frame, so the spike is skipped.
        if (axis.m_82556_() < 1.0e-6) return;
        Vec3 unit = axis.m_82541_();
        Vec3 side = unit.m_82537_(UP);
        // A vertical axis makes the cross with UP vanish, so the world x axis is used instead.
        if (side.m_82556_() < 1.0e-4) side = unit.m_82537_(new Vec3(1, 0, 0));
        Vec3 right = side.m_82541_(), lift = unit.m_82537_(right).m_82541_();
        Vec3 waist = base.m_82549_(axis.m_82490_(.72));
        for (int f = 0; f < 4; f++) {
            double a = f * Math.PI * .5;
            Vec3 offset = right.m_82490_(Math.cos(a)).m_82549_(lift.m_82490_(Math.sin(a))).m_82490_(width);
            Vec3 next = right.m_82490_(Math.cos(a + Math.PI * .5)).m_82549_(lift.m_82490_(Math.sin(a + Math.PI * .5)))
                    .m_82490_(width);
            int color = (f & 1) == 0 ? 0xCFEFFF : 0x7FC4F0;
            brush.quad(brush.glow, base, 0x5AA8E0, .25f * fade, waist.m_82549_(offset), color, .45f * fade,
                    tip, 0xFFFFFF, .8f * fade, waist.m_82549_(next), color, .45f * fade);
        }
        brush.line(brush.glow, base, tip, .012, .004, 0xFFFFFF, .6f * fade, 0xFFFFFF, .9f * fade);
    }

    /**
     * Draws a wave as a curved wall moving forward: its middle leads, its ends trail behind, and
     * it widens as it travels. strength fades in over the first 0.8 units and out over 4 units
     * after duration.
     */
    private static void renderWave(VictoryBrush brush, Wave wave, double age, double time) {
        double life = wave.duration + 4;
        if (age < 0 || age > life) return;
        Style style = wave.style;
        float t = VictoryBrush.clamp01((float) (age / wave.duration));
        float strength = (1f - VictoryBrush.smooth((float) ((age - wave.duration) / 4.0)))
                * VictoryBrush.smooth((float) (age / .8));
        Vec3 side = VictoryBrush.right(wave.forward);
        Vec3 center = wave.origin.m_82549_(wave.forward.m_82490_(.8 + (wave.distance - .8) * t));
        // Half-width grows from 1.5 to 2.4 over the wave's travel.
        double width = 1.5 + .9 * t;
        double reach = .9;
        int points = 22;
        Vec3[] vertical = new Vec3[points];
        Vec3[] depth = new Vec3[points];
        float[] frontAlpha = new float[points];
        float[] bodyAlpha = new float[points];
        float[] widths = new float[points];
        int[] frontColor = fill(points, style.edge);
        int[] bodyColor = fill(points, style.inner);
        for (int i = 0; i < points; i++) {
            double x = i / (points - 1.0) * 2 - 1;
            // x runs -1..1 across the wall. lip - reach puts the middle at the centre point and
            // the ends 0.9 behind it; depth behind the front is 1.45 at the middle and 0.15 at the
            // ends.
            double lip = (1 - x * x) * reach;
            double thickness = (1 - x * x) * 1.3 + .15;
            vertical[i] = center.m_82549_(side.m_82490_(x * width)).m_82549_(wave.forward.m_82490_(lip - reach));
            depth[i] = vertical[i].m_82546_(wave.forward.m_82490_(thickness));
            float edge = (float) Math.pow(1 - x * x, .6);
            frontAlpha[i] = style.edgeAlpha * edge * strength;
            bodyAlpha[i] = 0;
            widths[i] = (float) (.05 + .08 * edge);
        }
        // At least 0.35 emission, so level_sever, whose body alpha is 0, still shows a body.
        float emit = Math.max(.35f, style.bodyAlpha);
        brush.band(style.matterBody ? brush.matter : brush.glow, depth, vertical, points, bodyColor, bodyAlpha,
                fill(points, style.body), VictoryUltimateRenderer.scaledArray(frontAlpha, emit));
        brush.ribbon(brush.glow, vertical, points, widths, frontAlpha, frontColor);
        brush.ribbon(brush.glow, vertical, points, VictoryUltimateRenderer.scaledArray(widths, 5f),
                VictoryUltimateRenderer.scaledArray(frontAlpha, .18f),
                fill(points, style.body == 0x05030C ? 0x8A6CFF : style.body));
        // A ground strip runs from 0.8 ahead of the origin to below the current centre, 0.94 below
        // the origin's height.
        Vec3 ground = new Vec3(center.f_82479_, wave.origin.f_82480_ - .94, center.f_82481_);
        brush.groundStrip(brush.glow, new Vec3(wave.origin.f_82479_, ground.f_82480_,
                wave.origin.f_82481_).m_82549_(wave.forward.m_82490_(.8)), ground, .1, .5,
                style.inner, 0, style.edge, .2f * strength);
    }

    /**
     * The arc is centred 1.3 above the feet and 0.2 ahead; tick and the render methods all use
     * this.
     */
    private static Vec3 center(Swing swing, Vec3 feet) {
        return feet.m_82520_(0, 1.3, 0).m_82549_(swing.forward.m_82490_(.2));
    }

    /**
     * Maps a fraction u of the sweep to a direction: angle = sign × lerp(u, -halfAngle,
     * halfAngle), mixed between forward and a tilt axis. u = 0.5 gives forward, and sign = -1 runs
     * the sweep the other way. The tilt is the actor's right turned toward UP by roll; its
     * vertical part sin(roll) × sign is about +0.35 for slot 0, +0.31 for slot 1, +0.14 for slot 2
     * and 0 for slot 3.
     */
    private static Vec3 arcDir(Swing swing, double u, double halfAngle) {
        Vec3 right = VictoryBrush.right(swing.forward);
        double roll = swing.roll();
        Vec3 tilt = right.m_82490_(Math.cos(roll)).m_82549_(UP.m_82490_(Math.sin(roll) * swing.sign()));
        double angle = swing.sign() * Mth.m_14139_(u, -halfAngle, halfAngle);
        return swing.forward.m_82490_(Math.cos(angle)).m_82549_(tilt.m_82490_(Math.sin(angle)));
    }

    private static Vec3 livePosition(ClientLevel level, int actorId,
            Vec3 fallback, float partialTick) {
        // Returns the recorded fallback when the actor id is not found in the client level.
        Entity caster = level.m_6815_(actorId);
        return caster == null ? fallback : caster.m_20318_(partialTick);
    }

    private static int[] fill(int length, int value) {
        int[] array = new int[length];
        Arrays.fill(array, value);
        return array;
    }

    private static float[] fill(int length, float value) {
        float[] array = new float[length];
        Arrays.fill(array, value);
        return array;
    }

    /**
     * One recorded swing. combo is the slot 0..3 from onSwing, hits is the aftershock count, and
     * seed feeds the hashed shape variation.
     */
    record Swing(int actorId, Vec3 feet, Vec3 forward, double start, Style style, int combo, int hits, long seed) {
        double roll() {
            return switch (combo) {
                case 1 -> -.32;
                case 2 -> .14;
                case 3 -> 0;
                default -> .36;
            };
        }

        /**
         * Even slots sweep one way and odd slots the other, so consecutive combo swings alternate.
         */
        double sign() {
            return (combo & 1) == 0 ? 1 : -1;
        }

        /**
         * Slot 3 sweeps 20% slower: heavy_edge's 3.6 becomes 4.32.
         */
        double sweepTicks() {
            double base = style.sweepTicks;
            return base * (combo == 3 ? 1.2 : 1);
        }
    }

    /**
     * Per-family look and timing: colours as packed RGB ints, radius and thickness in blocks,
     * halfAngle in radians, sweepTicks and life in the same time units as swing start.
     */
    record Style(String id, int edge, int body, int inner, float bodyAlpha, float edgeAlpha,
            double radius, double thickness, double halfAngle, double sweepTicks,
            double life, boolean matterBody) {
    }

    /**
     * One travelling wave: distance is how far its front travels and duration how long that takes,
     * both already floored by onWave.
     */
    record Wave(Vec3 origin, Vec3 forward, double distance, double duration, double start, Style style,
            long seed) {
    }
}
