package com.example.mymod.kingarmor.boss.client;

import com.example.mymod.client.ShaderCompat;
import com.example.mymod.kingarmor.boss.ChampionArtTimeline;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Draws the legion's ram: the gold route along the lane, the dust at the
 * start point, hoof dust and sparks while charging, and the dust (plus the
 * scorch wall when it hit one) where the ram stopped.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
public final class RamFx {
    private RamFx() {}

    @SubscribeEvent
    public static void onStage(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_WEATHER) {
            return;
        }
        // Skipped while world effects are deferred; onLate is the other entry into draw, so each
        // path must stay off when the other runs.
        if (ShaderCompat.deferWorldFx()) {
            return;
        }
        draw(event.getPoseStack(), event.getCamera().m_90583_(), event.getPartialTick());
    }

    @SubscribeEvent
    public static void onLate(ShaderCompat.LateWorld world) {
        draw(world.levelPose(), world.camera().m_90583_(), world.partialTick());
    }

    private static void draw(PoseStack stack, Vec3 camera, float partialTick) {
        ClientLevel level = LegionArts.ensure();
        // Nothing is drawn during a shadow pass.
        if (level == null || LegionArts.RAMS.isEmpty() || ShaderCompat.shadowPass()) {
            return;
        }
        // Adding the partial tick lets every age below move smoothly between ticks.
        double now = level.m_46467_() + partialTick;
        KingFxPainter painter = KingFxPainter.begin(stack, camera);
        // finish sits in finally so the painter is closed even if one ram's drawing throws.
        try {
        for (LegionArts.Ram ram : LegionArts.RAMS) {
            Entity body = level.m_6815_(ram.actor);
            // Rams whose actor is missing or dead are skipped but stay in the list.
            if (!(body instanceof LivingEntity living) || !living.m_6084_()) {
                continue;
            }
            double age = ram.age(now);
            Vec3 dir = ram.direction;
            // Horizontal perpendicular to dir with the same horizontal length; any vertical part
            // of dir is dropped.
            Vec3 side = new Vec3(-dir.f_82481_, 0, dir.f_82479_); // 90 degrees from dir

            // 1. The route: gold edges along the 16-block lane, fading in
            //    over the first ticks and out at the end.
            if (age < 16) {
                // Fades in as age goes 0 to 4 and out as age goes 14 to 16.
                float routeWake = (float) ChampionArtTimeline.smooth(age / 4.0)
                        * (float) (1.0 - ChampionArtTimeline.smooth((age - 14.0) / 2.0));
                Vec3 end = ram.from.m_82549_(dir.m_82490_(16));
                for (int edge : new int[]{-1, 1}) {
                    // Edges sit at half the 1.6 lane width, 0.8 either side; the small lifts of
                    // 0.03 to 0.04 keep the strips just above the ground and apart from each
                    // other.
                    Vec3 offset = side.m_82490_(edge * 1.6 / 2.0).m_82520_(0, 0.035, 0);
                    painter.strip(painter.glow, ram.from.m_82549_(offset), end.m_82549_(offset),
                            0.07, 0.04, KingFxPainter.ROYAL_GOLD, 0.7f * routeWake, 0.2f * routeWake);
                }
                // a faint ember band down the lane's center
                Vec3 flowFrom = ram.from.m_82520_(0, 0.03, 0);
                Vec3 flowTo = end.m_82520_(0, 0.03, 0);
                painter.strip(painter.glow, flowFrom, flowTo, 1.6, 1.6 * 0.8, KingFxPainter.EMBER, 0.12f * routeWake, 0);
                // chevrons moving along the lane
                for (double pace = (age * 0.9) % 2.0; pace < 16; pace += 2.0) {
                    // Brightness falls linearly to 0 at the lane's far end.
                    float lick = routeWake * (float) (1.0 - pace / 16) * 0.8f;
                    Vec3 hoof = ram.from.m_82549_(dir.m_82490_(pace)).m_82520_(0, 0.04, 0);
                    // Both strips run from 0.55 either side to a point 0.5 ahead, forming a
                    // chevron pointing along dir.
                    Vec3 back = hoof.m_82549_(dir.m_82490_(0.5));
                    for (int edge : new int[]{-1, 1}) {
                        painter.strip(painter.glow, hoof.m_82549_(side.m_82490_(edge * 0.55)), back,
                                0.12, 0.12, KingFxPainter.WHITE_GOLD, lick, lick);
                    }
                }
            }

            // 2. A spreading dust ring at the start point.
            if (age >= 9 && age < 20) {
                double settle = age - 9.0;
                float fall = (float) (1.0 - ChampionArtTimeline.smooth(settle / 11.0));
                // Over the 11 ticks the radius grows from 0.5 to 2.92.
                double radius = 0.5 + settle * 0.22;
                painter.ring(painter.soot, ram.from.m_82520_(0, 0.03, 0), radius, 0.5,
                        KingFxPainter.DUST, fall * 0.6f, 28);
                // an ash stamp at the start for the first 3 ticks
                if (settle < 3) {
                    painter.disc(painter.soot, ram.from.m_82520_(0, 0.03, 0),
                            0.9, KingFxPainter.ASH,
                            0.5f * (float) (1 - settle / 3), 0, 16);
                }
            }

            // 3. Hoof dust and sparks while charging, ending when the ram stops.
            if (age >= 14 && age < Math.min(Double.isNaN(ram.stopAge)
                    ? Double.POSITIVE_INFINITY : ram.stopAge, 34)) {
                Vec3 at = living.m_20318_(partialTick);
                for (int i = 0; i < 8; i++) {
                    double beat = i * 0.55;
                    // Each puff's phase cycles 0 to 1 every 4 ticks, staggered by an eighth per
                    // puff; puffs rise 0.6, grow and fade over one cycle.
                    double tick = ((age * 2 + i) % 8) / 8.0;
                    Vec3 spark = at.m_82546_(dir.m_82490_(beat + 0.4))
                            .m_82549_(side.m_82490_(Math.sin(i * 2.3 + age) * 0.5))
                            .m_82520_(0, 0.15 + tick * 0.6, 0);
                    painter.disc(painter.soot, spark, 0.35 + tick * 0.5, KingFxPainter.DUST,
                            (float) (0.35 * (1.0 - tick)), 0, 12);
                }
                // three gold streaks fanning out in front of the body
                Vec3 hoof = at.m_82549_(dir.m_82490_(living.m_20205_() / 2.0F + 0.35)).m_82520_(0, 1.1, 0);
                for (int i = 0; i < 3; i++) {
                    // off is -0.6, 0 and 0.6 radians, fanning the streaks left, up and right.
                    double off = i * 0.6 - 0.6;
                    Vec3 tip = hoof.m_82549_(side.m_82490_(Math.sin(off) * 0.8))
                            .m_82520_(0, Math.cos(off) * 0.7 - 0.35, 0);
                    painter.streak(painter.glow, hoof.m_82520_(0, -0.35, 0), tip, 0.06,
                            KingFxPainter.ROYAL_GOLD, 0.5f, 0);
                }
            }

            // 4. The stop: a dust ring and puffs, and the wall if it hit one.
            if (!Double.isNaN(ram.stopAge) && age - ram.stopAge < 16) {
                double shock = age - ram.stopAge;
                // Same offset ahead of the body as the charge streaks: half its width plus 0.35.
                Vec3 spot = ram.stop.m_82549_(dir.m_82490_(living.m_20205_() / 2.0F + 0.35));
                float fade = (float) (1.0 - ChampionArtTimeline.smooth(shock / 16.0));

                if (ram.wall) {
                    wall(painter, spot, dir, side, shock, fade);
                }

                painter.ring(painter.soot, spot.m_82520_(0, 0.04, 0), 0.6 + shock * 0.2, 0.5,
                        KingFxPainter.DUST, fade * 0.65f, 28);
                for (int i = 0; i < 6; i++) {
                    // Six puffs on a half arc from -90 to +90 degrees, sideways by sine and upward
                    // by cosine.
                    double off = i * Math.PI / 5 - Math.PI / 2;
                    Vec3 puff = spot.m_82546_(dir.m_82490_(0.3 + shock * 0.08))
                            .m_82549_(side.m_82490_(Math.sin(off) * (0.6 + shock * 0.12)))
                            .m_82520_(0, 0.3 + shock * 0.05 + Math.cos(off) * 0.4, 0);
                    painter.disc(painter.soot, puff, 0.5 + shock * 0.07, KingFxPainter.DUST,
                            fade * 0.4f, 0, 12);
                }
            }
        }
        } finally {
            painter.finish();
        }
    }

    /** The impact wall: 9 scorch spokes with glowing cores around a crown
     *  above the stop, growing to full length over 2.5 ticks, plus bright
     *  streaks bursting out of the crown for the first 4 ticks. */
    private static void wall(KingFxPainter painter, Vec3 stop, Vec3 dir, Vec3 side, double shock, float fade) {
        Vec3 crown = stop.m_82549_(dir.m_82490_(0.15)).m_82520_(0, 1.0, 0);
        // Spokes reach full length at shock 2.5; the core glow decays to about 0.37 by shock 6.
        double surge = Math.min(1.0, shock / 2.5);
        float glow = (float) Math.exp(-shock / 6.0);
        for (int i = 0; i < 9; i++) {
            // Jitter comes from the index alone, so the pattern stays the same from frame to
            // frame.
            double around = i * Math.PI * 2 / 9 + Math.sin(i * 3.1) * 0.3;
            // i*7%5 gives 0,2,4,1,3,0,2,4,1, so spoke lengths vary from 0.9 to 1.9.
            double reach = (0.9 + (i * 7 % 5) * 0.25) * surge;
            // Spokes lie in the plane of side and up, a wall facing across dir.
            Vec3 spoke = side.m_82490_(Math.cos(around)).m_82520_(0, Math.sin(around), 0);
            Vec3 cinder = crown.m_82549_(spoke.m_82490_(reach * 0.5))
                    .m_82549_(side.m_82490_(Math.sin(i * 1.7) * 0.12))
                    .m_82520_(0, Math.cos(i * 2.3) * 0.1, 0);
            Vec3 tip = crown.m_82549_(spoke.m_82490_(reach));
            painter.streak(painter.soot, crown, cinder, 0.14, KingFxPainter.SCORCH, fade * 0.8f, fade * 0.7f);
            painter.streak(painter.soot, cinder, tip, 0.1, KingFxPainter.SCORCH, fade * 0.7f, 0);
            // the glowing core of the spoke
            painter.streak(painter.glow, crown, cinder, 0.05, KingFxPainter.WHITE_GOLD, fade * glow, fade * glow * 0.8f);
            painter.streak(painter.glow, cinder, tip, 0.035, KingFxPainter.EMBER, fade * glow * 0.8f, 0);
        }
        // bright streaks bursting out of the crown, tilted back against dir
        if (shock < 4) {
            float breath = (float) (1.0 - shock / 4);
            for (int i = 0; i < 10; i++) {
                double ang = i * Math.PI * 2 / 10;
                // Normalized after the backward tilt so each streak's length is exactly 0.6 +
                // shock*0.5.
                Vec3 along = side.m_82490_(Math.cos(ang)).m_82520_(0, Math.sin(ang), 0)
                        .m_82546_(dir.m_82490_(0.6)).m_82541_();
                painter.streak(painter.glow, crown, crown.m_82549_(along.m_82490_(0.6 + shock * 0.5)),
                        0.05, KingFxPainter.WHITE_GOLD, breath, 0);
            }
        }
    }
}
