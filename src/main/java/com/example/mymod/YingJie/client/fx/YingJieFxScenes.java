/*
 * Builds the dev-preview scene catalogue for every style family: all() walks the six tags and, for
 * each, family() appends the same fixed staging set into one shared list. Most scenes are world
 * scenes, each with a camera, focus point, sky, coloured bodies and a lambda that draws one frame
 * record through a YingJieFamily method onto a YingJieBrush. The last four are HUD scenes that
 * draw onto a graphics context. The lambdas only capture their inputs, so nothing is drawn until
 * the preview runs a scene, and every scene name is the family tag plus a suffix.
 */
package com.example.mymod.YingJie.client.fx;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.world.phys.Vec3;

/**
 * The <b>per-family</b> dev-preview scene set of 影界: every
 * {@link YingJieFamily} style draws each of its methods plus its HUD, and the
 * scene names carry the family tag.
 */
final class YingJieFxScenes {
    /** Family-preview order matches the YingJieFamilies indexes. */
    private static final String[] FAMILY_TAGS =
            {"heritage", "cultivator", "arcanist", "stargazer", "jade", "shangqing"};

    /**
     * Static-only holder; the private constructor blocks instances.
     */
    private YingJieFxScenes() {}

    /**
     * Builds a fresh list on every call: 45 scenes per family, 270 for the six tags, grouped by
     * family in tag order.
     */
    static List<YingJieFxPreview.Scene> all() {
        List<YingJieFxPreview.Scene> scenes = new ArrayList<>();
        for (int i = 0; i < FAMILY_TAGS.length; i++) {
            // The loop index i is both the position of the tag and the argument to
            // YingJieFamilies.of, so the tag array and the family lookup must keep the same order.
            family(scenes, FAMILY_TAGS[i], YingJieFamilies.of(i));
        }
        return scenes;
    }

    // ===== shared staging helpers =====

    private static final int PLAYER = 0x6F7C8A;
    /**
     * Body colours: the first body passed to bodies() uses PLAYER and every later one uses MOB.
     */
    private static final int MOB = 0x5E7F52;

    /**
     * Every body is 1.80 tall at the given feet position; bodies() with no arguments gives an
     * empty list, for scenes with no figures.
     */
    private static List<YingJieFxPreview.Body> bodies(Vec3... feet) {
        List<YingJieFxPreview.Body> bodies = new ArrayList<>();
        for (int i = 0; i < feet.length; i++) {
            bodies.add(new YingJieFxPreview.Body(feet[i], 1.80, i == 0 ? PLAYER : MOB));
        }
        return bodies;
    }

    /**
     * Shorthand for adding a world scene, so every staging block below passes the same seven
     * arguments in one order.
     */
    private static void add(List<YingJieFxPreview.Scene> scenes, String name, Vec3 camera, Vec3 focus,
            YingJieFxPreview.Sky sky, List<YingJieFxPreview.Body> bodies, Consumer<YingJieBrush> build) {
        scenes.add(YingJieFxPreview.Scene.world(name, camera, focus, sky, bodies, build));
    }

    private static void family(List<YingJieFxPreview.Scene> scenes, String tag, YingJieFamily family) {
        // One normalised heading, used as the flight direction for 落 and the impact direction for
        // 落境式.
        Vec3 horizon = new Vec3(1.0, 0.02, 0.18).m_82541_();

        // 1. 落 · two flights: a close-in launch and a resting flight at range,
        //    each threading its own trail of marks.
        for (int phase = 0; phase < 2; phase++) {
            // The head sits headDistance × 1.1 along the heading from (-1, 1.5, 7): 2.75 blocks
            // for the launch and 7.7 for the resting flight.
            float headDistance = phase == 0 ? 2.5f : 7.0f;
            Vec3 head = new Vec3(-1.0, 1.5, 7.0).m_82549_(horizon.m_82490_(headDistance * 1.1));
            List<Vec3> trail = new ArrayList<>();
            // Counting i down from 11 puts the oldest point first: eleven marks 1.1 blocks apart
            // behind the head, then the head itself, twelve points in all.
            for (int i = 11; i >= 1; i--) {
                trail.add(head.m_82546_(horizon.m_82490_(i * 1.1)));
            }
            trail.add(head);
            boolean rested = phase == 1;
            // Each loop pass declares its own head, trail and rested, so each lambda captures its
            // own values rather than the last pass's.
            add(scenes, tag + "_luo_" + (phase == 0 ? "launch" : "flight"),
                    new Vec3(1.0, 2.4, 1.0), head, YingJieFxPreview.Sky.DUSK,
                    bodies(new Vec3(-2.6, 0.0, 6.6)),
                    brush -> family.luo(brush,
                            new YingJieFrames.Luo(head, horizon, headDistance, rested, trail, 7L, 0.0f)));
        }

        // 2. 落境式 · the same mark aged 2 / 6 / 11 ticks.
        Vec3 hit = new Vec3(0.0, 1.0, 8.0);
        // The enhanced-for variable is effectively final, so the lambda can capture it; the cast
        // gives the names _impact_2, _impact_6 and _impact_11.
        for (float age : new float[] {2f, 6f, 11f}) {
            add(scenes, tag + "_impact_" + (int) age, new Vec3(0.0, 2.6, 2.5), hit,
                    YingJieFxPreview.Sky.NIGHT, bodies(new Vec3(0.6, 0.0, 8.6)),
                    brush -> family.luoImpact(brush,
                            new YingJieFrames.LuoImpact(hit, horizon, age, 11L)));
        }

        // 3. 冰界天地: five phases of one formation, plus an INSIDE view.
        Vec3 formCenter = new Vec3(0.0, 0.0, 12.0);
        // Each row is {age, life}; all share a 240-tick life, and the "close" row's age of 250 is
        // already past it.
        float[][] phasePlan = {{8f, 240f}, {60f, 240f}, {130f, 240f}, {215f, 240f}, {250f, 240f}};
        String[] phaseNames = {"open", "early", "mid", "surge", "close"};
        for (int i = 0; i < phasePlan.length; i++) {
            float age = phasePlan[i][0];
            float life = phasePlan[i][1];
            // Only index 2, the "mid" phase, gets a night sky; the other four phases use dusk.
            add(scenes, tag + "_bingjie_" + phaseNames[i], new Vec3(0.0, 9.0, -4.0),
                    formCenter.m_82520_(0.0, 1.0, 0.0),
                    i == 2 ? YingJieFxPreview.Sky.NIGHT : YingJieFxPreview.Sky.DUSK,
                    bodies(formCenter, formCenter.m_82520_(5.0, 0.0, 3.0)),
                    brush -> family.bingJie(brush,
                            new YingJieFrames.BingJie(formCenter, 4, age, life, 99L, 16.0)));
        }
        // The inside view puts the camera a few blocks from formCenter and passes an age of 100
        // against a life of 300, with different count and size arguments from the phase scenes.
        add(scenes, tag + "_bingjie_inside", formCenter.m_82520_(-3.0, 1.62, -2.0),
                formCenter.m_82520_(4.0, 2.0, 6.0),
                YingJieFxPreview.Sky.DAY, bodies(formCenter.m_82520_(2.0, 0.0, 3.0)),
                brush -> family.bingJie(brush,
                        new YingJieFrames.BingJie(formCenter, 5, 100.0f, 300.0f, 99L, 3.0)));

        // 4A. Combo strokes: each of the four combo steps at two progress points.
        Vec3 comboTarget = new Vec3(0.0, 0.0, 6.0);
        Vec3 comboAxis = new Vec3(0.0, 0.0, 1.0);
        int[] comboHits = {8, 9, 11, 15};
        float[] comboSpeeds = {4.2f, 5.0f, 5.8f, 7.0f};
        // The loop variable start changes each pass and cannot be captured, so it is copied into
        // the effectively final bow for the lambda.
        for (int start = 0; start < 4; start++) {
            int bow = start;
            for (float progress : new float[] {0.28f, 0.6f}) {
                // Age is a share of that step's hit count: step 1 at 0.28 gives 0.28 × 8 = 2.24
                // ticks, step 4 at 0.6 gives 0.6 × 15 = 9.0.
                float age = progress * comboHits[start];
                // Names run from _combo1_28 to _combo4_60; bow indexes both comboSpeeds and
                // comboHits, so the two arrays must stay four long and in step.
                add(scenes, tag + "_combo" + (start + 1) + "_" + (int) (progress * 100),
                        comboTarget.m_82520_(-2.2, 2.6, -3.4), comboTarget.m_82520_(0.0, 1.3, 3.0),
                        YingJieFxPreview.Sky.DUSK,
                        bodies(comboTarget, comboTarget.m_82520_(0.4, 0.0, 4.0)),
                        brush -> family.combo(brush, new YingJieFrames.Combo(
                                bow, comboTarget, comboAxis, comboSpeeds[bow],
                                age, comboHits[bow], 5L)));
            }
        }

        //     割法 zones at two radii.
        for (float radius : new float[] {2.0f, 6.0f}) {
            // Reuses the combo target and axis; only the radius changes, giving _gefa_2 and
            // _gefa_6.
            add(scenes, tag + "_gefa_" + (int) radius, comboTarget.m_82520_(1.6, 1.8, 3.2),
                    comboTarget.m_82520_(0.0, 1.1, 0.4), YingJieFxPreview.Sky.DUSK,
                    bodies(comboTarget),
                    brush -> family.gefa(brush, new YingJieFrames.Gefa(
                            comboTarget, comboAxis, radius, 3L)));
        }

        // 4. Flower crown: a full ring of seven and a partial ring of three.
        Vec3 crownCenter = new Vec3(0.0, 0.0, 5.0);
        // Seven flowers with the boolean set to true; the partial scene below passes three with it
        // false.
        add(scenes, tag + "_flowers", new Vec3(0.0, 3.4, 1.6), crownCenter.m_82520_(0.0, 2.6, 0.0),
                YingJieFxPreview.Sky.DUSK, bodies(crownCenter),
                brush -> family.flowers(brush,
                        new YingJieFrames.Flowers(crownCenter, 7, true, 40.0f)));
        add(scenes, tag + "_flowers_partial", new Vec3(0.0, 3.0, 2.0), crownCenter.m_82520_(0.0, 2.2, 0.0),
                YingJieFxPreview.Sky.DUSK, bodies(crownCenter),
                brush -> family.flowers(brush,
                        new YingJieFrames.Flowers(crownCenter, 3, false, 40.0f)));

        // 5. One spear in flight.
        Vec3 spearFrom = new Vec3(0.0, 2.0, 8.0);
        // A spear not yet planted, with -1 as its inscription index and no bodies in the scene.
        add(scenes, tag + "_spear_flight", new Vec3(-3.5, 2.6, 4.0), spearFrom,
                YingJieFxPreview.Sky.DUSK, bodies(),
                brush -> family.spear(brush, new YingJieFrames.Spear(spearFrom,
                        new Vec3(1.0, 0.0, 0.25).m_82541_(), 6.0f, false, -1, 1L)));
        // 6. A planted spear.
        Vec3 plantedTip = new Vec3(0.0, 0.8, 7.0);
        // Normalised, so the planted spear points mostly straight down with a slight tilt in x and
        // z.
        Vec3 plantedLook = new Vec3(0.2, -1.0, 0.35).m_82541_();
        add(scenes, tag + "_spear_planted", new Vec3(-2.5, 2.2, 3.0),
                plantedTip.m_82520_(0.0, 0.4, 0.0), YingJieFxPreview.Sky.DUSK, bodies(new Vec3(2.0, 0.0, 7.5)),
                brush -> family.spear(brush,
                        new YingJieFrames.Spear(plantedTip, plantedLook, 80.0f, true, 1, 1L)));

        // 7. The five-spear domain: four spears on a ring plus one near the
        //    center, each with its inscription index.
        Vec3 domainCenter = new Vec3(0.0, 0.0, 14.0);
        // The two lists are built in parallel, so index slot in each refers to the same spear.
        List<Vec3> domainFronts = new ArrayList<>();
        List<Integer> domainScripts = new ArrayList<>();
        // Maps slot to inscription index: slots 0 and 1 keep their numbers, slots 2, 3 and 4 get
        // 3, 4 and 2.
        int[] captureOrder = {0, 1, 3, 4, 2};
        for (int slot = 0; slot < 5; slot++) {
            if (slot == 4) {
                domainFronts.add(domainCenter.m_82520_(0.6, 0.8, -0.4));
            } else {
                // Slots 0–3 sit on a radius-8 ring a quarter turn apart, offset by 0.3 rad; slot 1
                // at about 1.87 rad lands near (-2.36, 0.8, 21.64).
                double angle = Math.PI * 0.5 * slot + 0.3;
                domainFronts.add(domainCenter.m_82520_(Math.cos(angle) * 8.0, 0.8, Math.sin(angle) * 8.0));
            }
            domainScripts.add(captureOrder[slot]);
        }
        add(scenes, tag + "_domain", new Vec3(0.0, 11.0, 1.0), domainCenter,
                YingJieFxPreview.Sky.DUSK, bodies(domainCenter.m_82520_(-2.0, 0.0, -3.0)),
                brush -> {
                    // The domain is drawn first, then the five planted spears on top of it in the
                    // same brush pass.
                    family.qiDomain(brush, new YingJieFrames.QiDomain(
                            domainFronts, domainScripts, domainCenter, 8.0, domainCenter.m_82520_(-2.0, 0.0, -3.0),
                            120.0f, 4L));
                    // Every spear shares the same downward heading and age 200, with its slot
                    // number as the seed.
                    for (int slot = 0; slot < 5; slot++) {
                        family.spear(brush, new YingJieFrames.Spear(domainFronts.get(slot),
                                new Vec3(0.05, -1.0, 0.1).m_82541_(), 200.0f, true, domainScripts.get(slot), slot));
                    }
                });
        // The formation-complete strike.
        add(scenes, tag + "_domain_formed", new Vec3(0.0, 11.0, 1.0), domainCenter,
                YingJieFxPreview.Sky.NIGHT, bodies(),
                brush -> family.qiStrike(brush, new YingJieFrames.Strike(
                        YingJieFrames.StrikeType.DOMAIN_FORMED, domainCenter.m_82520_(0.0, 0.1, 0.0),
                        domainCenter.m_82520_(0.0, 5.0, 0.0), 0xFFF0A0, 3L, 7.0f, 24.0f)));

        // 7b. Spear impact strike on the planted tip.
        add(scenes, tag + "_spear_impact", new Vec3(-3.0, 2.4, 3.0), plantedTip,
                YingJieFxPreview.Sky.NIGHT, bodies(),
                brush -> family.qiStrike(brush, new YingJieFrames.Strike(
                        YingJieFrames.StrikeType.SPEAR_IMPACT, plantedTip.m_82520_(0.0, 3.5, 0.0),
                        plantedTip.m_82520_(0.0, -0.8, 0.0), 0xE8FFF4, 3L, 4.0f, 14.0f)));

        // 8. 登青云 from the front and from behind.
        Vec3 personLocus = new Vec3(0.0, 0.0, 6.0);
        // The front and back scenes differ only in camera, sky and the second argument, 0 versus
        // 180.
        add(scenes, tag + "_qingyun", new Vec3(2.6, 2.4, 2.2), personLocus.m_82520_(0.0, 1.1, 0.0),
                YingJieFxPreview.Sky.DAY, bodies(personLocus),
                brush -> family.qingyun(brush, new YingJieFrames.Qingyun(personLocus, 0.0f, 30.0f, 2L)));
        add(scenes, tag + "_qingyun_back", new Vec3(0.3, 2.2, 1.8), personLocus.m_82520_(0.0, 1.2, 0.0),
                YingJieFxPreview.Sky.DUSK, bodies(personLocus),
                brush -> family.qingyun(brush, new YingJieFrames.Qingyun(personLocus, 180.0f, 30.0f, 2L)));

        // 9. Traversal along a twenty-point trail ending at the head.
        Vec3 traverseHead = new Vec3(0.0, 1.5, 9.0);
        // The traverse heading is normalised before it scales the trail spacing.
        Vec3 traverseAxis = new Vec3(1.0, 0.0, 0.2).m_82541_();
        List<Vec3> traverseTrail = new ArrayList<>();
        // Twenty points 0.6 blocks apart, oldest first; i = 0 puts the head itself last, so the
        // trail spans 11.4 blocks.
        for (int i = 19; i >= 0; i--) {
            traverseTrail.add(traverseHead.m_82546_(traverseAxis.m_82490_(i * 0.6)));
        }
        add(scenes, tag + "_traverse", new Vec3(0.0, 3.0, 3.0), traverseHead,
                YingJieFxPreview.Sky.NIGHT, bodies(),
                brush -> family.traverse(brush, new YingJieFrames.Traverse(
                        traverseHead, traverseAxis, traverseTrail, 22, 50.0f, 12.0f)));

        // 10. Daluo: three life profiles plus a view from the caster's eyes.
        Vec3 daluoCenter = new Vec3(0.0, 0.0, 6.0);
        // The four daluo scenes share one centre and seed; they differ in the two float values,
        // the count, the boolean and the final fraction.
        add(scenes, tag + "_daluo", new Vec3(0.0, 3.2, 0.5), daluoCenter.m_82520_(0.0, 1.5, 0.0),
                YingJieFxPreview.Sky.DUSK, bodies(),
                brush -> family.daluo(brush, new YingJieFrames.Daluo(
                        daluoCenter, 80.0f, 60.0f, 2, 2L, false, 0.3f)));
        add(scenes, tag + "_daluo_night", new Vec3(4.0, 2.0, 1.0), daluoCenter.m_82520_(0.0, 1.8, 0.0),
                YingJieFxPreview.Sky.NIGHT, bodies(),
                brush -> family.daluo(brush, new YingJieFrames.Daluo(
                        daluoCenter, 140.0f, 120.0f, 2, 2L, false, 0.6f)));
        add(scenes, tag + "_daluo_return", new Vec3(0.0, 3.2, 0.5), daluoCenter.m_82520_(0.0, 1.5, 0.0),
                YingJieFxPreview.Sky.DUSK, bodies(),
                brush -> family.daluo(brush, new YingJieFrames.Daluo(
                        daluoCenter, 300.0f, 7.0f, 3, 2L, false, 1.0f)));
        // The camera sits 1.62 above the centre looking along +z, and this is the only daluo scene
        // passing true.
        add(scenes, tag + "_daluo_self", daluoCenter.m_82520_(0.0, 1.62, 0.0),
                daluoCenter.m_82520_(0.0, 1.2, 6.0), YingJieFxPreview.Sky.DUSK, bodies(),
                brush -> family.daluo(brush, new YingJieFrames.Daluo(
                        daluoCenter, 80.0f, 60.0f, 2, 2L, true, 0.3f)));

        // 11. Daluo strike types.
        Vec3 strikeTarget = new Vec3(2.0, 1.0, 12.0);
        // The shared origin is (1.8, 2.0, 6.6); each body below stands at (2, 0, 12), one block
        // beneath the strike target.
        Vec3 strikeOrigin = daluoCenter.m_82520_(1.8, 2.0, 0.6);
        strike(scenes, tag, "direct", family, YingJieFrames.StrikeType.DIRECT,
                strikeOrigin, strikeTarget, 0xE8FFF4, 3.5f, 7.0f,
                new Vec3(-4.0, 3.0, 6.0), strikeTarget, bodies(strikeTarget.m_82492_(0.0, 1.0, 0.0)));
        strike(scenes, tag, "rain", family, YingJieFrames.StrikeType.CLOUD_RAIN,
                strikeOrigin.m_82520_(0.0, 1.8, 0.0), strikeTarget, 0x59F0A5, 5.0f, 12.0f,
                new Vec3(-4.0, 3.0, 6.0), strikeTarget, bodies(strikeTarget.m_82492_(0.0, 1.0, 0.0)));
        // Tribulation starts 18 blocks straight above the target, and the return strike starts 12
        // above it.
        strike(scenes, tag, "tribulation", family, YingJieFrames.StrikeType.TRIBULATION,
                strikeTarget.m_82520_(0.0, 18.0, 0.0), strikeTarget, 0xFFF4B0, 4.0f, 18.0f,
                new Vec3(-5.0, 3.5, 4.0), strikeTarget.m_82520_(0.0, 2.0, 0.0), bodies(strikeTarget.m_82492_(0.0, 1.0, 0.0)));
        strike(scenes, tag, "return", family, YingJieFrames.StrikeType.RETURN_TO_TRUTH,
                strikeTarget.m_82520_(0.0, 12.0, 0.0), strikeTarget, 0xDDFEF1, 13.0f, 20.0f,
                new Vec3(-5.0, 3.0, 4.0), strikeTarget.m_82520_(0.0, 2.0, 0.0), bodies(strikeTarget.m_82492_(0.0, 1.0, 0.0)));
        // The dash runs 12 blocks along x at constant height and has no bodies.
        strike(scenes, tag, "dash", family, YingJieFrames.StrikeType.TRAVERSE_DASH,
                new Vec3(-6.0, 1.5, 12.0), new Vec3(6.0, 1.5, 12.0), 0xFF5C58, 5.0f, 10.0f,
                new Vec3(0.0, 3.0, 4.0), new Vec3(0.0, 1.5, 12.0), bodies());
        // The uproot strike rises 5.5 blocks straight up at z = 10.
        strike(scenes, tag, "uproot", family, YingJieFrames.StrikeType.SPEAR_UPROOT,
                new Vec3(0.0, 0.35, 10.0), new Vec3(0.0, 5.85, 10.0), 0x59F0A5, 5.0f, 13.0f,
                new Vec3(-3.5, 2.4, 5.0), new Vec3(0.0, 2.0, 10.0), bodies());

        // 12. Family HUD states.
        scenes.add(YingJieFxPreview.Scene.hud(tag + "_hud_qi", YingJieFxPreview.Sky.DAY, graphics ->
                family.qiHud(graphics, new YingJieFrames.QiHud(
                        graphics.m_280182_() / 2.0f, graphics.m_280206_() / 2.0f + 46.0f,
                        5, false, false, 11, 20.0f))));
        // HUD scenes anchor at the screen centre, shifted 46 pixels down, so the frame follows the
        // preview's screen size.
        scenes.add(YingJieFxPreview.Scene.hud(tag + "_hud_qi_full", YingJieFxPreview.Sky.NIGHT, graphics ->
                family.qiHud(graphics, new YingJieFrames.QiHud(
                        graphics.m_280182_() / 2.0f, graphics.m_280206_() / 2.0f + 46.0f,
                        7, true, true, 31, 20.0f))));
        // An all-zero variant of the qi HUD, next to the partial and full ones above it.
        scenes.add(YingJieFxPreview.Scene.hud(tag + "_hud_empty", YingJieFxPreview.Sky.DAY, graphics ->
                family.qiHud(graphics, new YingJieFrames.QiHud(
                        graphics.m_280182_() / 2.0f, graphics.m_280206_() / 2.0f + 46.0f,
                        0, false, false, 0, 20.0f))));
        scenes.add(YingJieFxPreview.Scene.hud(tag + "_hud_daluo", YingJieFxPreview.Sky.DUSK, graphics ->
                family.daluoHud(graphics, new YingJieFrames.DaluoHud(
                        graphics.m_280182_() / 2.0f, graphics.m_280206_() / 2.0f + 46.0f,
                        2, 40.0f, 30.0f))));
    }

    /** Adds one daluo strike scene under a dusk sky. */
    private static void strike(List<YingJieFxPreview.Scene> scenes, String tag, String label, YingJieFamily family,
                               YingJieFrames.StrikeType type, Vec3 from, Vec3 to, int color, float radius,
                               float branches, Vec3 camera, Vec3 focus, List<YingJieFxPreview.Body> bodies) {
        // The name takes the form tag_strike_label, and every strike scene uses seed 9.
        add(scenes, tag + "_strike_" + label, camera, focus, YingJieFxPreview.Sky.DUSK, bodies,
                brush -> family.daluoStrike(brush, new YingJieFrames.Strike(
                        type, from, to, color, 9L, radius, branches)));
    }

    /** Family index for a scene tag (fallback: heritage). */
    static int styleOf(String tag) {
        // Linear scan of the tags: "jade" returns 4, while an unknown or null tag never matches
        // and falls through to index 0.
        for (int i = 0; i < FAMILY_TAGS.length; i++) {
            if (FAMILY_TAGS[i].equals(tag)) {
                return i;
            }
        }
        return 0;
    }
}
