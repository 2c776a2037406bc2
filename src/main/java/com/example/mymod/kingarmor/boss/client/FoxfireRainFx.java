package com.example.mymod.kingarmor.boss.client;

import com.example.mymod.client.ShaderCompat;
import com.example.mymod.kingarmor.boss.ChampionArtTimeline;
import com.example.mymod.kingarmor.boss.FoxfireRainMotion;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Visuals of the Foxfire Rain.
 *
 * <p>Each marked point lights up as a ring that sharpens as the cast completes. Once a foxfire is loosed it flies from
 * its launch point to the marked point along {@code FoxfireRainMotion}'s path, and each impact throws a radial burst.
 * A bolt that fizzled instead leaves a smaller burst without embers where it fizzled.
 *
 * <p>Painter only; state lives in {@code LegionArts}.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
public final class FoxfireRainFx {
    private FoxfireRainFx() { }

    @SubscribeEvent
    public static void onStage(RenderLevelStageEvent event) {
        // When ShaderCompat defers world effects this stage draws nothing, and onLate is the path
        // that paints the rain.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_WEATHER || ShaderCompat.deferWorldFx()) return;
        draw(event.getPoseStack(), event.getCamera().m_90583_(), event.getPartialTick());
    }

    @SubscribeEvent
    public static void onLate(ShaderCompat.LateWorld late) {
        draw(late.levelPose(), late.camera().m_90583_(), late.partialTick());
    }

    private static final float[] FOX = { 0.3f, 0.85f, 1.0f };
    private static final float[] CORE = { 0.85f, 1.0f, 1.0f };
    private static final float[] DEEP = { 0.1f, 0.35f, 0.95f };

    private static void draw(PoseStack hostilePose, Vec3 cam, float pt) {
        ClientLevel level = LegionArts.ensure();
        // Nothing is painted during ShaderCompat's shadow pass, or when no rain is active.
        if (level == null || LegionArts.RAINS.isEmpty() || ShaderCompat.shadowPass()) return;
        // Game time in ticks plus the partial tick, so every age below moves smoothly between
        // ticks.
        double now = level.m_46467_() + pt;
        KingFxPainter ringer = KingFxPainter.begin(hostilePose, cam);
        try {
            for (LegionArts.Rain rain : LegionArts.RAINS) {
                // A rain whose actor is missing from this level or no longer alive is not drawn at
                // all.
                if (!(level.m_6815_(rain.actor) instanceof LivingEntity le) || !le.m_6084_()) continue;
                double age = rain.age(now);
                for (int i = 0; i < rain.points.size(); i++) {
                    // Shapes sit 0.035 above the marked point rather than exactly on it.
                    Vec3 marked = rain.points.get(i).m_82520_(0.0, 0.035, 0.0);
                    double impact = FoxfireRainMotion.impact(i);
                    double loose = FoxfireRainMotion.loose(i);
                    // Each point's telegraph starts a little later than the previous one.
                    double tStart = 12.0 + i * 0.6;
                    // The telegraph: ignite the marked point, reticle sharpening until impact.
                    if (age >= tStart && age < impact + 1.0 && rain.fizzles[i] == null) {
                        // The telegraph stays one tick past impact. The cast fraction reaches 1 at
                        // impact, and mark clamps it to 0..1.
                        mark(ringer, marked, age - tStart,
                                (age - tStart) / (impact - tStart), age);
                    }
                    if (rain.launches[i] != null && age >= loose && age < impact && rain.fizzles[i] == null) {
                        // Flight advances 0.1 per tick after loose. For example, five ticks after
                        // loose gives 0.5.
                        bolt(ringer, rain.launches[i], rain.points.get(i), (age - loose) / 10.0, i);
                    }
                    // A fizzled bolt's burst is timed from its fizzle age and placed where it
                    // fizzled. Any other burst is timed from impact at the marked point. Each
                    // burst lasts 14 ticks.
                    double since = age - (rain.fizzles[i] != null ? rain.fizzleAge[i] : impact);
                    if (since >= 0.0 && since < 14.0) {
                        burst(ringer, rain.fizzles[i] != null ? rain.fizzles[i] : marked, since,
                                rain.fizzles[i] != null, i);
                    }
                }
            }
        } finally {
            // In finally, so the painter is finished even if a draw throws.
            ringer.finish();
        }
    }

    /** One marked point during the cast: a reticle ring with spinning arcs, sharpening as the cast completes. */
    private static void mark(KingFxPainter glow, Vec3 at, double elapsed, double cast, double now) {
        float ignite = (float) ChampionArtTimeline.smooth(elapsed / 3.0);
        float ready = (float) Mth.m_14008_(cast, 0.0, 1.0);
        // Brightness runs from 0.35·ignite while casting to 0.85·ignite when ready.
        float body = ignite * (0.35f + 0.5f * ready * ready);
        // The ring starts at 1.7·1.25 = 2.125 and closes to 1.7 as the ignite curve goes from 0 to
        // 1.
        double radius = 1.7 * (1.25 - 0.25 * ChampionArtTimeline.smooth(elapsed / 3.0));
        glow.ring(glow.glow, at, radius, 0.09, FOX, body, 40);
        glow.disc(glow.glow, at, radius, DEEP, body * 0.18f, 0.0f, 24);
        double spin = now * 0.12;
        for (int k = 0; k < 3; k++) {
            // Three arc pairs spaced 2π/3 apart, turning 0.12 rad per tick.
            double ang = spin + k * 6.2831855F / 3.0f;
            glow.arc(glow.glow, at, radius * 0.62, 0.08, ang, ang + 1.3, FOX, body * 0.8f, 10);
            glow.arc(glow.glow, at, radius * 0.38, 0.06, ang + 0.6, ang + 1.5, CORE, body * 0.6f, 6);
        }
        glow.disc(glow.glow, at, 0.18 + 0.12 * ready, CORE, body, 0.0f, 12);
    }

    /** One foxfire bolt mid-flight: a hot streak head trailing an afterimage arc through FoxfireRainMotion. */
    private static void bolt(KingFxPainter glow, Vec3 skyPoint, Vec3 target, double flight, int idx) {
        Vec3 head = FoxfireRainMotion.bolt(skyPoint, target, flight);
        Vec3 prev = head;
        for (int k = 1; k <= 8; k++) {
            // Trail samples sit 0.03 of flight apart and are clamped at 0, so the afterimage never
            // reaches behind the launch point.
            double back = Math.max(0.0, flight - k * 0.03);
            Vec3 tail = FoxfireRainMotion.bolt(skyPoint, target, back);
            // Tiny sinusoidal wobble on the afterimage.
            double w = Math.sin(flight * 30.0 + k * 0.9 + idx) * 0.08 * k / 8.0;
            tail = tail.m_82520_(w, w * 0.5, -w);
            // Fade runs from 8/9 at k=1 down to 1/9 at k=8, so it never reaches zero.
            float fade = 1.0f - k / 9.0f;
            glow.streak(glow.glow, prev, tail, 0.22 * fade + 0.03, FOX, 0.75f * fade, 0.75f * (fade - 0.1f));
            glow.streak(glow.glow, prev, tail, 0.07 * fade + 0.01, CORE, fade, fade * 0.8f);
            prev = tail;
        }
        glow.disc(glow.glow, head, 0.28, FOX, 0.6f, 0.0f, 12);
        glow.disc(glow.glow, head, 0.12, CORE, 1.0f, 0.0f, 10);
        // A shed spark trail: brief deterministic motes left behind the head.
        for (int k = 0; k < 4; k++) {
            // Motes trail 0.08 to 0.23 of flight behind the head. Their offsets depend only on k
            // and idx, so they hold still from frame to frame.
            Vec3 mote = FoxfireRainMotion.bolt(skyPoint, target, Math.max(0.0, flight - 0.08 - k * 0.05))
                    .m_82520_(Math.sin(k * 2.7 + idx) * 0.2, -0.1 * k, Math.cos(k * 1.9 + idx) * 0.2);
            glow.streak(glow.glow, mote, mote.m_82520_(0.0, -0.12, 0.0), 0.04, CORE, 0.7f - k * 0.15f, 0.0f);
        }
    }

    /** One strike: an expanding ground ring, a brief bright core, a column and radial embers; the fizzle variant is
     *  smaller and has no embers. */
    private static void burst(KingFxPainter glow, Vec3 at, double since, boolean fizzle, int idx) {
        float fade = (float) (1.0 - ChampionArtTimeline.smooth(since / 14.0));
        double scale = fizzle ? 0.45 : 1.0;
        // A ground ring expanding from the strike, plus a bright core that shrinks and fades over three ticks.
        glow.ring(glow.glow, at, (0.3 + since * 0.22) * scale, 0.18, FOX, fade * 0.8f, 32);
        if (since < 3.0) {
            glow.disc(glow.glow, at, (1.2 - 0.2 * since) * scale, CORE, (float) (1.0 - since / 3.0) * 0.8f,
                    0.0f, 16);
        }
        // A column that rises over the first two ticks, then shortens.
        double len = (since < 2.0 ? since / 2.0 : 1.0) * (2.4 - since * 0.12) * scale;
        // The length is zero only at since=0.
        if (len > 0.0) {
            glow.wall(glow.glow, at, 0.55 * scale, len, FOX, fade * 0.55f, 0.0f, 16);
            glow.wall(glow.glow, at, 0.25 * scale, len * 1.2, CORE, fade * 0.7f, 0.0f, 12);
        }
        if (!fizzle) {
            // Radial embers flung off the impact — deterministic points on an expanding ring.
            for (int k = 0; k < 6; k++) {
                // Adding idx turns each point's ember pattern differently.
                double ang = k * 6.2831855F / 6.0f + idx;
                Vec3 ember = at.m_82520_(Math.cos(ang) * (0.3 + since * 0.05), 0.2 + since * (0.12 + 0.03 * k),
                        Math.sin(ang) * (0.3 + since * 0.05));
                glow.streak(glow.glow, ember, ember.m_82520_(Math.sin(since * 0.5 + k) * 0.08, 0.3, 0.0), 0.07,
                        CORE, fade, 0.0f);
            }
        }
    }
}
