/*
 * Runs a scripted photo session of the colossus on the client. When the title screen first opens
 * and FW_COLOSSUS_PREVIEW names a directory, a fixed-seed scratch world is created. A stage
 * counter then advances on client ticks: stage 0 sets up the player on the server, stage 1 builds
 * a client colossus and an invisible armor-stand camera, stage 2 steps through the schedule, and
 * stage 3 leaves and deletes the world. The schedule comes from one of several builders chosen by
 * FW_COLOSSUS_PREVIEW_ONLY. Each step pins the colossus to a time, poses the camera from a Shot
 * and saves a PNG, either after its tick delay or within one render frame when the delay is zero.
 */
package com.example.mymod.Divine.colossus.client;

import com.example.mymod.Divine.colossus.ColossusFrame;
import com.example.mymod.Divine.colossus.ColossusGait;
import com.example.mymod.Divine.colossus.ColossusRoute;
import com.example.mymod.Divine.colossus.ColossusRules;
import com.example.mymod.Divine.colossus.ColossusWalkClock;
import com.mojang.blaze3d.platform.NativeImage;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.screens.GenericDirtMessageScreen;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Difficulty;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.LevelSettings;
import net.minecraft.world.level.WorldDataConfiguration;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.WorldOptions;
import net.minecraft.world.level.levelgen.presets.WorldPresets;
import net.minecraft.world.level.storage.LevelStorageSource;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.lwjgl.glfw.GLFW;

/**
 * Scripted screenshots of the colossus. Set FW_COLOSSUS_PREVIEW to an output directory: on the title
 * screen a scratch world is created, the camera is posed for each step of the chosen schedule, each
 * frame is saved and the game quits.
 * <p>
 * Does nothing without the variable.
 * </p>
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
public final class ColossusPreview {

    /**
     * Everything here is static event handlers and shared state, so the class has no instances.
     */
    private ColossusPreview() {}

    /**
     * Unset or blank leaves every handler idle, because onScreenInit then never assigns out.
     */
    private static final String ENV = "FW_COLOSSUS_PREVIEW";
    /**
     * The scratch world is deleted before it is created and again at the end, so a world left over
     * from an earlier run does not carry into the next one.
     */
    private static final String WORLD = "zz_fw_colossus_preview";
    /**
     * The camera stand is added only to the client level under this id, so the server never sees
     * it.
     */
    private static final int CAMERA_ID = -585858;
    private static final double T0 = 900.0;
    /** The film keeps strolling longer before its halt than the other schedules. */
    private static final boolean FILM_RUN = "film".equals(System.getenv("FW_COLOSSUS_PREVIEW_ONLY"));

    /** Maps preview ticks to gait distance. */
    private static final ColossusWalkClock WALK_CLOCK = previewClock();

    /**
     * Stays null until a run starts, and both tick handlers return early while it is null.
     */
    private static Path out;
    /**
     * Set on the first qualifying title screen, so returning to the title screen at the end does
     * not start a second run.
     */
    private static boolean started;
    /**
     * Built once in onScreenInit and read by index in stage 2 and in the render handler.
     */
    private static List<Step> steps;

    /** Strolls, halts between ticks 1220 and 1480 (later for the film), then strolls again. */
    private static ColossusWalkClock previewClock() {
        // Simulates 3600 ticks. Each tick, ColossusRules.pace eases the speed v toward a target of
        // 1 or 0, and v is added to the gait distance. The clock gets (0, 0) plus a sample on
        // every even tick, which makes 1801 samples in all.
        var clock = new ColossusWalkClock();
        double v = 0, gait = 0;
        clock.add(0, 0);
        for (int t = 1; t <= 3600; t++) {
            // The target is 0 only from tick 1220 up to 1479, or up to 3279 when FILM_RUN is set,
            // and 1 on every other tick. In the film run the stroll therefore resumes at 3280.
            var targetV = (t < 1220 || t >= 1480 + (FILM_RUN ? 1800 : 0)) ? 1 : 0;
            v = ColossusRules.pace(v, targetV);
            gait += v;
            if (t % 2 == 0) clock.add(t, gait);
        }
        return clock;
    }

    /**
     * A frame is a two-element array. Element 0 is the eye position and element 1 is the point to
     * look at, and frame() turns the pair into yaw and pitch.
     */
    private interface Shot {
        /** Camera position and look target for the given pose. */
        Vec3[] frame(ColossusGait gait, ColossusGait.Pose pose);
    }

    /**
     * A null name means nothing is saved for the step, and a null shot leaves the camera where it
     * was. The server action runs when the step becomes current. Time becomes the colossus's
     * pinned time, haze goes to ColossusRenderer.hazeOverride, and delay is the number of client
     * ticks before capture. A delay of 0 hands the step to the render-tick path.
     */
    private record Step(
            @Nullable String name,
            double time, @Nullable Shot shot,
            @Nullable Consumer<ServerPlayer> server,
            float haze,
            int delay) {}

    /**
     * Starts at -1 so that the first call to next() selects step 0.
     */
    private static int index = -1;
    /**
     * A single countdown in client ticks, reused for the world-load wait in stage 1, the per-step
     * delay in stage 2 and the exit wait in stage 3.
     */
    private static int wait;
    /**
     * Takes the values 0 to 3 while running and 4 when finished, and the client tick handler
     * ignores everything above 3.
     */
    private static int stage;
    /**
     * Counts client ticks through stages 0 to 2 and forces leave() once the limit in onClientTick
     * is passed.
     */
    private static int timeout;
    private static ArmorStand camera;
    private static ColossusRenderer.ClientColossus colossus;
    /**
     * The player's position when stage 1 begins; both routes are laid out around it.
     */
    private static Vec3 origin;

    /** Terrain height at the given column. */
    private static double ground(double x, double z) {
        // Every camera height that is measured from terrain goes through this shared
        // ColossusTerrain sample.
        return ColossusTerrain.INSTANCE.ground(x, z);
    }

    /** Whether nothing around the spot stands more than 1.5 blocks above the terrain. */
    private static boolean clear(double x, double z) {
        // Samples a 3 by 3 grid of columns at offsets of -3, 0 and +3. The spot fails if any
        // column's MOTION_BLOCKING height exceeds the terrain height there by more than 1.5. With
        // no level loaded every spot counts as clear.
        var level = Minecraft.m_91087_().f_91073_;
        if (level == null) return true;
        for (int dx = -3; dx <= 3; dx += 3)
            for (int dz = -3; dz <= 3; dz += 3)
                if (level.m_6924_(Heightmap.Types.MOTION_BLOCKING,
                        (int) Math.floor(x + dx), (int) Math.floor(z + dz)) - ground(x + dx, z + dz) > 1.5) return false;
        return true;
    }

    /** A camera on a bearing relative to the beast's heading, at a radius and height above the ground,
     *  looking at the beast's centre raised by lookY. */
    private static Shot around(double az, double radius, double height, double lookY) {
        // Normalises the horizontal forward vector and builds a perpendicular (fz, -fx). A bearing
        // is measured from forward and swings toward that perpendicular as it grows.
        return (gait, pose) -> {
            var fx = pose.forward.f_82479_;
            var fz = pose.forward.f_82481_;
            var d = Math.sqrt(fx * fx + fz * fz);
            fx /= d; fz /= d;
            var rx = fz; var rz = -fx;
            // Try bearings alternately either side of az in 6 degree steps until the spot is clear.
            double camx = 0, camz = 0;
            for (int i = 0; i < 31; i++) {
                // The sequence for i is offsets 0, -6, +6, -12, +12 and so on, up to ±90 at i = 29
                // and 30. With az = 35 the bearings tried are 35, 29, 41, 23 and so on. If no spot
                // is clear, the last bearing tried, az + 90, is used.
                var ang = Math.toRadians(az + (i % 2 == 0 ? 1 : -1) * ((i + 1) / 2) * 6.0);
                camx = pose.centre.f_82479_ + (fx * Math.cos(ang) + rx * Math.sin(ang)) * radius;
                camz = pose.centre.f_82481_ + (fz * Math.cos(ang) + rz * Math.sin(ang)) * radius;
                if (clear(camx, camz)) break;
            }
            // The height is added to the terrain under the camera rather than to the beast's
            // ground. The look target is the body centre raised by lookY.
            return new Vec3[] {
                    new Vec3(camx, ground(camx, camz) + height, camz),
                    pose.centre.m_82520_(0, lookY, 0) };
        };
    }

    /** Frames the wrapped shot from the pose at a fixed time instead of the step's own pose. */
    private static Shot fixed(double time, Shot live) {
        // Ignores the pose it is handed and frames against colossus.pose(time) instead, while the
        // step's own time still drives the animation through frame(). The camera therefore stays
        // fixed as the beast moves. The shot needs colossus, which stage 1 sets.
        return (gait, pose) -> live.frame(gait, colossus.pose(time));
    }

    private static final boolean ARRIVAL = "arrival".equals(System.getenv("FW_COLOSSUS_PREVIEW_ONLY"));
    /** Time at which the preview colossus starts sinking back underground. */
    private static final double GO_AT = 400;

    /** Frames of the arrival walk-up seen from fixed poses, then of the return underground. */
    private static List<Step> arrivalSteps() {
        // The orbit frames are arrive_000 to arrive_192 in steps of 6 ticks, all seen from the
        // pose at 140. The first frame waits 60 ticks and the rest wait 4.
        var seq = new ArrayList<Step>();
        Shot orbit = fixed(140, around(35, 110, 28, 22));
        for (int i = 0; i <= 32; i++)
            seq.add(new Step(String.format("arrive_%03d", (int) (i * 6.0)),
                    i * 6.0, orbit, null, 1.0f, i == 0 ? 60 : 4));
        // Five low frames at ground level plus 1.7, from 60 blocks away, at times 40 to 120.
        Shot tight = fixed(140, around(60, 60, 1.7, 26));
        for (double t : new double[] { 40, 60, 80, 100, 120 })
            seq.add(new Step(String.format("arrive_near_%03d", (int) t),
                    t, tight, null, 1.0f, 4));
        // Thirty-three frames from GO_AT to GO_AT + 192, framed from the pose at GO_AT, the time
        // sinkAt is set to in stage 1.
        Shot going = fixed(GO_AT, around(35, 110, 28, 22));
        for (int i = 0; i <= 32; i++)
            seq.add(new Step(String.format("go_%03d", (int) (i * 6.0)),
                    GO_AT + i * 6.0, going, null, 1.0f, i == 0 ? 20 : 4));
        // Close on the ground where the colossus went down.
        Shot drop = fixed(GO_AT, (gait, pose) -> {
            // Takes the colossus's placement one tick after GO_AT and the terrain height beneath
            // it. The camera sits 6 blocks along each of x and z and 3 up, looking at a point 0.8
            // above that ground.
            var w = colossus.place(GO_AT + 1); var g = ground(w.f_82479_, w.f_82481_);
            return new Vec3[] { new Vec3(w.f_82479_ + 6, g + 3, w.f_82481_ + 6), new Vec3(w.f_82479_, g + 0.8, w.f_82481_) };
        });
        // These run at 500, 515 and 530, which is 100 to 130 ticks after the sink starts, and they
        // are named by the offset.
        for (double t : new double[] { 100, 115, 130 })
            seq.add(new Step(String.format("go_sprout_%03d", (int) t),
                    GO_AT + t, drop, null, 1.0f, 4));
        return seq;
    }

    private static final boolean NIGHT = "night".equals(System.getenv("FW_COLOSSUS_PREVIEW_ONLY"));

    /** Night shots from many angles, including wounded and struck states. */
    private static List<Step> nightSteps() {
        var seq = new ArrayList<Step>();
        // On WALK_CLOCK, tick 1400 lies inside the span where previewClock's target pace is 0, and
        // tick 1000 lies before it, so `walking` gives a moving counterpart.
        double t = 1400;
        double walking = 1000;
        // The first frame waits 80 ticks before capture and the later ones wait 10.
        seq.add(new Step("n01_ground_60", t, around(35, 60, 1.7, 30), null, 1f, 80));
        seq.add(new Step("n02_ground_front_45", t, around(5, 45, 1.7, 38), null, 1f, 10));
        // The two pool shots set haze to 0. The camera is 1.7 above the terrain at one pose.at
        // point and looks at the terrain plus 1.0 at a second point.
        seq.add(new Step("n27_pool_low", t, (gait, pose) -> {
            var reach = pose.at(38, 6, 0);
            var flank = pose.at(4, -2, 0);
            return new Vec3[] { new Vec3(reach.f_82479_, ground(reach.f_82479_, reach.f_82481_) + 1.7, reach.f_82481_),
                    new Vec3(flank.f_82479_, ground(flank.f_82479_, flank.f_82481_) + 1.0, flank.f_82481_) };
        }, null, 0f, 10));
        seq.add(new Step("n28_pool_mid", t, (gait, pose) -> {
            var reach = pose.at(30, 14, 0);
            var flank = pose.at(-4, -6, 0);
            return new Vec3[] { new Vec3(reach.f_82479_, ground(reach.f_82479_, reach.f_82481_) + 8.0, reach.f_82481_),
                    new Vec3(flank.f_82479_, ground(flank.f_82479_, flank.f_82481_), flank.f_82481_) };
        }, null, 0f, 10));
        seq.add(new Step("n03_under_head", t, around(0, 22, 1.7, 55), null, 1f, 10));
        seq.add(new Step("n04_side_40", t, around(90, 40, 1.7, 34), null, 1f, 10));
        seq.add(new Step("n05_behind_50", t, around(160, 50, 1.7, 32), null, 1f, 10));
        seq.add(new Step("n06_far_150", t, around(40, 150, 1.7, 26), null, 1f, 10));
        seq.add(new Step("n07_far_300", t, around(40, 300, 1.7, 20), null, 1f, 10));
        seq.add(new Step("n08_beneath", t, (gait, pose) -> new Vec3[] {
                new Vec3(pose.centre.f_82479_ + 2, ground(pose.centre.f_82479_, pose.centre.f_82481_) + 1.7,
                        pose.centre.f_82481_ + 1),
                pose.centre.m_82520_(0, 30, 0) }, null, 1f, 10));
        // The camera sits 14 blocks behind and 15 above the cradle floor and looks at a point 20
        // blocks ahead of it along pose.forward.
        seq.add(new Step("n09_rider", t, (gait, pose) -> new Vec3[] {
                ColossusMesh.cradleFloor(pose).m_82549_(pose.forward.m_82490_(-14)).m_82520_(0, 15, 0),
                ColossusMesh.cradleFloor(pose).m_82549_(pose.forward.m_82490_(20)) }, null, 1f, 10));

        seq.add(new Step("n10_walking_60", walking, around(35, 60, 1.7, 30), null, 1f, 10));
        seq.add(new Step("n11_no_mist", t, around(35, 60, 1.7, 30), null, 0f, 10));
        // Eight frames at 1400, 1404 and so on up to 1428, each waiting 4 ticks.
        for (int i = 0; i < 8; i++)
            seq.add(new Step("n14_beat_" + i, t + i * 4.0, around(35, 60, 1.7, 30), null, 1f, 4));
        seq.add(new Step("n12_trail_high", t, (gait, pose) -> {
            var hip = pose.at(-70, 30, 0);
            var foot = pose.at(-30, 0, 0);
            return new Vec3[] { new Vec3(hip.f_82479_, ground(hip.f_82479_, hip.f_82481_) + 45, hip.f_82481_),
                    new Vec3(foot.f_82479_, ground(foot.f_82479_, foot.f_82481_), foot.f_82481_) };
        }, null, 1f, 10));
        seq.add(new Step("p01_portrait", t, (gait, pose) -> {
            // Unlike around(), this works in world angles: it takes atan2 of forward, adds 70
            // degrees and places the camera 112 blocks out, with no clear-spot search. For forward
            // = (1, 0) the bearing is 70 degrees, giving an offset of about (38.3, 105.2).
            var az = Math.toRadians(70 + Math.toDegrees(Math.atan2(pose.forward.f_82481_, pose.forward.f_82479_)));
            double gy = ground(pose.centre.f_82479_, pose.centre.f_82481_);
            return new Vec3[] { new Vec3(pose.centre.f_82479_ + Math.cos(az) * 112, gy + 40,
                    pose.centre.f_82481_ + Math.sin(az) * 112), new Vec3(pose.centre.f_82479_, gy + 46, pose.centre.f_82481_) };
        }, null, 1f, 10));
        seq.add(new Step("p02_portrait_low", t, (gait, pose) -> {
            var az = Math.toRadians(25 + Math.toDegrees(Math.atan2(pose.forward.f_82481_, pose.forward.f_82479_)));
            double gy = ground(pose.centre.f_82479_, pose.centre.f_82481_);
            return new Vec3[] { new Vec3(pose.centre.f_82479_ + Math.cos(az) * 104, gy + 40,
                    pose.centre.f_82481_ + Math.sin(az) * 104), new Vec3(pose.centre.f_82479_, gy + 46, pose.centre.f_82481_) };
        }, null, 1f, 10));
        seq.add(new Step("n25_head_halo", t, (gait, pose) -> {
            var head = ColossusFrame.headCentre(pose, 0.30);
            return new Vec3[] {
                    head.m_82549_(pose.headLeft.m_82490_(26)).m_82549_(pose.headDir.m_82490_(22)).m_82520_(0, -4, 0),
                    head.m_82520_(0, 9, 0) };
        }, null, 1f, 10));
        seq.add(new Step("n26_flames", t, (gait, pose) -> {
            var bed = ColossusFrame.headCentre(pose, 0.15).m_82549_(pose.headLeft.m_82490_(7)).m_82520_(0, 20, 0);
            return new Vec3[] { bed.m_82549_(pose.headDir.m_82490_(11)).m_82549_(pose.headLeft.m_82490_(5)).m_82520_(0, -2, 0),
                    bed };
        }, null, 1f, 10));
        // The five wounded frames reuse the side and front shots. Healths are 0.70 and 0.20 with
        // no hits (leftAt -1), and 0.50 with hits made 5 and 30 ticks before the pose.
        seq.add(new Step("n15_wound_30", t, wounded(0.70, -1, around(90, 40, 1.7, 34)), null, 1f, 10));
        seq.add(new Step("n16_wound_80", t, wounded(0.20, -1, around(90, 40, 1.7, 34)), null, 1f, 10));
        seq.add(new Step("n17_strike", t, wounded(0.50, 5, around(90, 40, 1.7, 34)), null, 1f, 10));
        seq.add(new Step("n18_strike_petals", t, wounded(0.50, 30, around(90, 40, 1.7, 34)), null, 1f, 10));
        seq.add(new Step("n19_wound_80_front", t, wounded(0.20, -1, around(5, 45, 1.7, 38)), null, 1f, 10));
        // This comes after the wounded steps and does not reset the colossus, so it keeps the
        // health and hits that the last wounded step left.
        seq.add(new Step("n13_trail_low", t, (gait, pose) -> {
            var hip = pose.at(-60, 12, 0);
            var foot = pose.at(-15, 0, 0);
            return new Vec3[] { new Vec3(hip.f_82479_, ground(hip.f_82479_, hip.f_82481_) + 3, hip.f_82481_),
                    new Vec3(foot.f_82479_, ground(foot.f_82479_, foot.f_82481_) + 14, foot.f_82481_) };
        }, null, 1f, 10));
        return seq;
    }

    private static final boolean DETAIL = "detail".equals(System.getenv("FW_COLOSSUS_PREVIEW_ONLY"));
    private static final boolean HOOF = "hoof".equals(System.getenv("FW_COLOSSUS_PREVIEW_ONLY"));

    /** Close views of one front and one hind hoof from five angles each. */
    private static List<Step> hoofSteps() {
        var seq = new ArrayList<Step>();
        double t = 1400;
        for (int outer = 0; outer < 2; outer++) {
            // Whichever of feet 0 and 2 is fore according to ColossusGait.fore(0) becomes "front",
            // and the other becomes "hind". Both foot and name are declared inside the loop, so
            // each lambda keeps its own value.
            int foot = outer == 0 ? (ColossusGait.fore(0) ? 0 : 2) : (ColossusGait.fore(0) ? 2 : 0);
            String name = outer == 0 ? "front" : "hind";
            seq.add(new Step("h_" + name + "_quarter", t, (gait, pose) -> {
                var h = pose.hooves[foot];
                // Multiplying by ColossusGait.side(foot) flips the sideways offset with that
                // foot's side value, so both passes frame from matching positions.
                return new Vec3[] { h.m_82549_(pose.forward.m_82490_(5)).m_82549_(pose.left.m_82490_(ColossusGait.side(foot) * 4.0)).m_82520_(0, 1.6, 0),
                        h.m_82520_(0, 1.2, 0) };
            }, null, 1f, 10));
            seq.add(new Step("h_" + name + "_side", t, (gait, pose) -> {
                var h = pose.hooves[foot];
                return new Vec3[] { h.m_82549_(pose.left.m_82490_(ColossusGait.side(foot) * 6.0)).m_82520_(0, 1.0, 0),
                        h.m_82520_(0, 1.5, 0) };
            }, null, 1f, 10));
            seq.add(new Step("h_" + name + "_back", t, (gait, pose) -> {
                var h = pose.hooves[foot];
                return new Vec3[] { h.m_82549_(pose.forward.m_82490_(-5)).m_82549_(pose.left.m_82490_(ColossusGait.side(foot) * 3.0)).m_82520_(0, 2.2, 0),
                        h.m_82520_(0, 1.5, 0) };
            }, null, 1f, 10));
            seq.add(new Step("h_" + name + "_above", t, (gait, pose) -> {
                var h = pose.hooves[foot];
                return new Vec3[] { h.m_82549_(pose.forward.m_82490_(4)).m_82549_(pose.left.m_82490_(ColossusGait.side(foot) * 2.0)).m_82520_(0, 7, 0),
                        h.m_82520_(0, 0.8, 0) };
            }, null, 1f, 10));
            seq.add(new Step("h_" + name + "_whole", t, (gait, pose) -> {
                var h = pose.hooves[foot];
                return new Vec3[] { h.m_82549_(pose.left.m_82490_(ColossusGait.side(foot) * 16.0)).m_82549_(pose.forward.m_82490_(8)).m_82520_(0, 2, 0),
                        h.m_82520_(0, 6, 0) };
            }, null, 1f, 10));
        }
        return seq;
    }

    /**
     * Read only when the world preset is chosen in onScreenInit, and it has no effect on which
     * schedule runs.
     */
    private static final boolean FLAT = "1".equals(System.getenv("FW_COLOSSUS_PREVIEW_FLAT"));


    /** Close frames of head, body, legs and hooves. */
    private static List<Step> detailSteps() {
        var s = new ArrayList<Step>();
        double t = 1400;
        s.add(new Step("d01_head_side", t, (gait, pose) -> {
            // The second argument to headCentre differs between shots, so the head shots are not
            // all centred on the same point.
            var h = ColossusFrame.headCentre(pose, 0.45);
            return new Vec3[] { h.m_82549_(pose.headLeft.m_82490_(-11)).m_82549_(pose.headDir.m_82490_(3)).m_82520_(0, -1.5, 0),
                    h.m_82520_(0, 1.0, 0) };
        }, null, 1f, 80));
        s.add(new Step("d02_head_front", t, (gait, pose) -> {
            var h = ColossusFrame.headCentre(pose, 0.45);
            return new Vec3[] { h.m_82549_(pose.headDir.m_82490_(12)).m_82549_(pose.headLeft.m_82490_(6)).m_82520_(0, -2.0, 0),
                    h.m_82520_(0, 1.5, 0) };
        }, null, 1f, 10));
        s.add(new Step("d03_head_above", t, (gait, pose) -> {
            var h = ColossusFrame.headCentre(pose, 0.30);
            return new Vec3[] { h.m_82549_(pose.headDir.m_82490_(-9)).m_82549_(pose.headLeft.m_82490_(4)).m_82520_(0, 7, 0),
                    h.m_82549_(pose.headDir.m_82490_(4)) };
        }, null, 1f, 10));
        s.add(new Step("d04_flank_rear_low", t, (gait, pose) -> new Vec3[] {
                pose.body(-22, 14, -14), pose.body(-2, 0, 2) }, null, 1f, 10));
        s.add(new Step("d05_rear_below", t, (gait, pose) -> new Vec3[] {
                pose.body(-30, 0, -16), pose.body(-6, 0, 1) }, null, 1f, 10));
        s.add(new Step("d06_shoulder", t, (gait, pose) -> new Vec3[] {
                pose.body(16, 16, -6), pose.body(10, 0, 0) }, null, 1f, 10));
        s.add(new Step("d07_antlers", t, (gait, pose) -> {
            var b = ColossusFrame.headCentre(pose, 0.20);
            return new Vec3[] { b.m_82549_(pose.headDir.m_82490_(10)).m_82549_(pose.headLeft.m_82490_(-10)).m_82520_(0, 6, 0),
                    b.m_82520_(0, 10, 0) };
        }, null, 1f, 10));
        s.add(new Step("d08_vines", t, (gait, pose) -> new Vec3[] {
                pose.body(-4, 12, -12), pose.body(-2, 4, -8) }, null, 1f, 10));
        s.add(new Step("d09_side_60", t, around(90, 60, 1.7, 30), null, 1f, 10));
        s.add(new Step("d10_front_45", t, around(30, 50, 1.7, 34), null, 1f, 10));
        s.add(new Step("d11_behind_45", t, around(150, 50, 1.7, 30), null, 1f, 10));
        // Under a hind haunch, looking up at its joint.
        s.add(new Step("d13_haunch_low", t, (gait, pose) -> {
            // Picks whichever of feet 0 and 2 is not fore, the same choice the hoof schedule calls
            // "hind".
            int h = ColossusGait.fore(0) ? 2 : 0;
            var joint = pose.joins[h];
            return new Vec3[] { joint.m_82549_(pose.left.m_82490_(ColossusGait.side(h) * 12.0))
                    .m_82549_(pose.axis.m_82490_(-6)).m_82520_(0, -12, 0), joint };
        }, null, 1f, 10));
        s.add(new Step("d14_chest_chains", t, (gait, pose) -> new Vec3[] {
                pose.body(24, 16, -12), pose.body(12, 0, -8) }, null, 1f, 10));
        s.add(new Step("d15_cuff", t, (gait, pose) -> {
            // Picks the fore foot of the pair 0 and 2, and the camera sits 9 blocks to its side, 4
            // behind and 3 up.
            int h = ColossusGait.fore(0) ? 0 : 2;
            var hoof = pose.hooves[h];
            return new Vec3[] { hoof.m_82549_(pose.left.m_82490_(ColossusGait.side(h) * 9.0))
                    .m_82549_(pose.forward.m_82490_(-4)).m_82520_(0, 3, 0), hoof.m_82520_(0, 1.5, 0) };
        }, null, 1f, 10));
        s.add(new Step("d12_back_top", t, (gait, pose) -> new Vec3[] {
                pose.body(-16, 10, 14), pose.body(4, 0, 2) }, null, 1f, 10));
        return s;
    }

    /** Wraps a shot, first setting the beast's health and, when leftAt is not negative, two hits made
     *  leftAt ticks before the pose. */
    private static Shot wounded(double health, double leftAt, Shot body) {
        // Runs every time the shot is framed. It overwrites health and empties hits and strikes,
        // so nothing from an earlier step carries in. Setting chargeStart to NaN matches what
        // blowFilm writes when a charge ends.
        return (gait, pose) -> {
            colossus.health = health;
            colossus.hits.clear();
            colossus.strikes.clear();
            colossus.chargeStart = Double.NaN;
            if (leftAt >= 0) {
                // The two hits mirror each other across the body at sideways offsets of ±6.2. They
                // are dated pose.t - leftAt, so with leftAt 5 and pose time 1400 they are stamped
                // at 1395.
                colossus.hits.add(new ColossusRenderer.Hit(pose.body(2, 6.2, 2), pose.t - leftAt));
                colossus.hits.add(new ColossusRenderer.Hit(pose.body(-4, -6.2, 2), pose.t - leftAt));
            }
            return body.frame(gait, pose);
        };
    }

    private static final boolean WALK = "walk".equals(System.getenv("FW_COLOSSUS_PREVIEW_ONLY"));
    private static final boolean FILM = "film".equals(System.getenv("FW_COLOSSUS_PREVIEW_ONLY"));

    /** Camera on a bearing relative to the heading, at a distance from the route position, looking at it. */
    private static Shot whole(double azimuth, double distance, double height, double aim) {
        // Uses the route position at colossus.walkTime(pose.t) rather than pose.centre. The
        // heading (dir[0], dir[1]) is rotated by azimuth toward (dir[1], -dir[0]). At azimuth 0
        // the camera stands straight ahead, at 90 it stands to that side and at 180 it stands
        // behind. Heights are measured from pose.ground.
        return (gait, pose) -> {
            double s = colossus.walkTime(pose.t);
            double x = gait.route().x(s);
            double z = gait.route().z(s);
            var dir = gait.heading(s);
            double a = Math.toRadians(azimuth);
            double ox = dir[0] * Math.cos(a) + dir[1] * Math.sin(a);
            double oz = dir[1] * Math.cos(a) - dir[0] * Math.sin(a);
            return new Vec3[] {
                    new Vec3(x + ox * distance, pose.ground + height, z + oz * distance),
                    new Vec3(x, pose.ground + aim, z) };
        };
    }

    /** The face from the side and front, slightly below the brow. */
    private static Shot faceShot() {
        return (gait, pose) -> {
            // The camera is 26 blocks along headLeft, 24 along headDir and 2 down from the brow
            // point, and it aims 7 above that point.
            var brow = ColossusFrame.headCentre(pose, 0.45);
            return new Vec3[] {
                    brow.m_82549_(pose.headLeft.m_82490_(26)).m_82549_(pose.headDir.m_82490_(24)).m_82520_(0, -2, 0),
                    brow.m_82520_(0, 7, 0) };
        };
    }

    private static Shot jewelShot() {
        // Both the camera and its target are body-relative points from pose.body, so the view
        // follows the body rather than the route.
        return (gait, pose) -> new Vec3[] {
                pose.body(34, 12, -16), pose.body(13, 0, -5) };
    }

    /** Tight on the head. */
    private static Shot faceNear() {
        return (gait, pose) -> {
            var brow = ColossusFrame.headCentre(pose, 0.40);
            return new Vec3[] {
                    brow.m_82549_(pose.headLeft.m_82490_(9)).m_82549_(pose.headDir.m_82490_(8)).m_82520_(0, -1, 0),
                    brow };
        };
    }

    /** The film schedule, optionally filtered by the FW_COLOSSUS_FILM_KEEP name pattern. */
    private static List<Step> filmSteps() {
        // String.matches requires the whole name to match. Unnamed steps, such as lead-ins and
        // time changes, are always kept. For example, a pattern of p_night_.* keeps the night
        // plates and every unnamed step.
        var seq = allFilmSteps();
        String keep = System.getenv("FW_COLOSSUS_FILM_KEEP");
        if (keep == null || keep.isBlank()) return seq;
        seq.removeIf(s -> s.name != null && !s.name.matches(keep));
        return seq;
    }

    private static List<Step> allFilmSteps() {
        var seq = new ArrayList<Step>();
        // While FILM_RUN is set, previewClock's target pace stays 0 from 1220 to 3279, so 1400 and
        // most of the later film times fall inside the halt.
        double t = 1400;
        // Bearing, distance, height and aim of each whole-body plate.
        double[][] g = { { 90, 165, 50, 62 }, { 35, 165, 40, 62 }, { 0, 165, 40, 62 },
                { 145, 165, 40, 62 }, { 180, 165, 40, 62 }, { 25, 70, 1.7, 62 } };
        // Each name pairs with the row of g at the same index.
        String[] gn = { "side", "front34", "front", "back34", "back", "mortal" };
        // The first plate waits 80 ticks and the rest wait 6. Haze is 0 throughout the film
        // schedule except in the day strike frames.
        for (int i = 0; i < g.length; i++)
            seq.add(new Step("p_day_" + gn[i], t, whole(g[i][0], g[i][1], g[i][2], g[i][3]),
                    null, 0f, i == 0 ? 80 : 6));
        seq.add(new Step("p_day_head", t, (gait, pose) -> {
            var h = ColossusFrame.headCentre(pose, 0.45);
            return new Vec3[] { h.m_82549_(pose.headLeft.m_82490_(-13)).m_82549_(pose.headDir.m_82490_(6)).m_82520_(0, -4, 0),
                    h.m_82520_(0, 0.5, 0) };
        }, null, 0f, 6));
        seq.add(new Step("p_day_chest", t, (gait, pose) -> new Vec3[] {
                pose.body(22, 22, -10), pose.body(10, 0, -1) }, null, 0f, 6));
        seq.add(new Step("p_day_face", t, faceShot(), null, 0f, 6));
        seq.add(new Step("p_day_jewels", t, jewelShot(), null, 0f, 6));
        seq.add(new Step("p_day_neck", t, (gait, pose) -> new Vec3[] {
                pose.body(20, 26, 8), pose.body(24, 0, 12) }, null, 0f, 6));
        seq.add(new Step("p_day_face_near", t, faceNear(), null, 0f, 6));
        seq.add(new Step("p_day_veil", t, (gait, pose) -> new Vec3[] {
                pose.body(-14, 20, -6), pose.body(-9, 0, -3) }, null, 0f, 6));
        seq.add(new Step("p_day_veil_back", t, (gait, pose) -> new Vec3[] {
                pose.body(-34, 12, -6), pose.body(-16, 0, -6) }, null, 0f, 6));
        // This step has no name and no shot: it only queues a server action with the value 18000,
        // the same value the far-moon step uses for night, and waits 30 ticks before the night
        // plates.
        seq.add(new Step(null, t, null, p -> p.m_284548_().m_8615_(18000L), 0f, 30));
        for (int i = 0; i < g.length; i++)
            seq.add(new Step("p_night_" + gn[i], t, whole(g[i][0], g[i][1], g[i][2], g[i][3]),
                    null, 0f, i == 0 ? 30 : 6));
        seq.add(new Step("p_night_face", t, faceShot(), null, 0f, 6));
        seq.add(new Step("p_night_jewels", t, jewelShot(), null, 0f, 6));
        seq.add(new Step("p_night_face_near", t, faceNear(), null, 0f, 6));
        seq.add(new Step("p_night_veil", t, (gait, pose) -> new Vec3[] {
                pose.body(-14, 20, -6), pose.body(-9, 0, -3) }, null, 0f, 6));
        // Sends the value 6000 and waits 30 ticks before the timed sequences.
        seq.add(new Step(null, t, null, p -> p.m_284548_().m_8615_(6000L), 0f, 30));

        // An unnamed lead-in with a 20-tick delay, so the zero-delay frames that follow start from
        // the pose at 900.
        seq.add(new Step(null, 900, whole(90, 150, 40, 58), null, 0f, 20));
        // The frames are a third of a tick apart: f_side covers 900 to about 1059.7, f_mortal
        // covers 1060 to about 1179.7 and f_stop covers 1210 to about 1429.7.
        for (int i = 0; i < 480; i++)
            seq.add(new Step(String.format("f_side_%04d", i), 900 + i / 3.0,
                    whole(90, 150, 40, 58), null, 0f, 0));
        for (int i = 0; i < 360; i++)
            seq.add(new Step(String.format("f_mortal_%04d", i), 1060 + i / 3.0,
                    whole(30, 62, 1.7, 56), null, 0f, 0));
        for (int i = 0; i < 660; i++)
            seq.add(new Step(String.format("f_stop_%04d", i), 1210 + i / 3.0,
                    whole(60, 110, 12, 60), null, 0f, 0));

        // Rite: the posture is started directly, and the time of day advances with the frames.
        double rite = 1540;
        // The posture starts inside the shot, so it begins when the lead-in is first framed. The
        // lead-in sits one tick before rite and also queues the value 12700 through its server
        // action.
        seq.add(new Step(null, rite - 1, (gait, pose) -> {
            colossus.posture.begin(1, rite);
            return whole(55, 120, 8, 44).frame(gait, pose);
        }, p -> p.m_284548_().m_8615_(12700L), 0f, 20));
        for (int i = 0; i < 540; i++) {
            // Integer division gives dt = 12700 + floor(i * 2 / 3), so frame 15 sends 12710 and
            // frame 525 sends 13050. The action is attached only to every fifteenth frame. The
            // frames run at rite + i / 1.5, up to about 1899.3.
            long dt = 12700 + (i * 2L / 3);
            seq.add(new Step(String.format("f_rite_%04d", i), rite + i / 1.5,
                    whole(55, 120, 8, 44), i % 15 == 0 ? p -> p.m_284548_().m_8615_(dt) : null, 0f, 0));
        }

        // Dawn: the same, for the second posture.
        double dawn = rite + 700;
        seq.add(new Step(null, dawn - 1, (gait, pose) -> {
            // The same lead-in pattern as the rite, but with posture 2 and the value 22700.
            colossus.posture.begin(2, dawn);
            return whole(55, 120, 8, 44).frame(gait, pose);
        }, p -> p.m_284548_().m_8615_(22700L), 0f, 20));
        for (int i = 0; i < 540; i++) {
            long dt = 22700 + (i * 2L / 3);
            seq.add(new Step(String.format("f_dawn_%04d", i), dawn + i / 1.5,
                    whole(55, 120, 8, 44), i % 15 == 0 ? p -> p.m_284548_().m_8615_(dt) : null, 0f, 0));
        }

        // The far moon: set night and place a far moon relative to the player.
        double moon = dawn + 1000;
        seq.add(new Step(null, moon, (gait, pose) -> whole(90, 165, 50, 62).frame(gait, pose),
                p -> {
                    p.m_284548_().m_8615_(18000L);
                    // The moon is placed at an offset of (-80, +130, +900) from the server player.
                    var at = p.m_20182_().m_82520_(-80, 130, 900);
                    var mc = Minecraft.m_91087_();
                    // onServer runs this action on the server thread, so the renderer call is
                    // posted back to the client instead of being made directly.
                    mc.execute(() -> ColossusRenderer.farMoon(-7, at.f_82479_, at.f_82480_, at.f_82481_, 1f));
                }, 0f, 5));
        seq.add(new Step("p_far_moon", moon, (gait, pose) -> {
            // The camera is at an offset of (-80, +8, 0) from the client player and looks 900
            // blocks along +z and 90 up, which is 32 blocks below the moon point placed by the
            // previous step.
            var sample = Minecraft.m_91087_().f_91074_.m_20182_().m_82520_(-80, 8, 0);
            return new Vec3[] { sample, sample.m_82520_(0, 90, 900) };
        }, null, 0f, 45));
        // The camera is 250 blocks along -x and 860 along -z from the body centre, 8 above its
        // ground, looking at a point 40 above the centre.
        seq.add(new Step("p_far_own", moon, (gait, pose) -> new Vec3[] {
                new Vec3(pose.centre.f_82479_ - 250, pose.ground + 8, pose.centre.f_82481_ - 860),
                pose.centre.m_82520_(0, 40, 0) }, null, 0f, 30));
        // This puts detonate at 2660, so the four strikes start at 2660, 2860, 3260 and 3460. Form
        // 0 pairs with haze 1 and form 1 pairs with haze 0.
        double detonate = rite + 1120;
        blowFilm(seq, "f_day_tap", detonate, false, 0, 110);
        blowFilm(seq, "f_day_great", detonate + 200, true, 0, 280);
        blowFilm(seq, "f_night_tap", detonate + 600, false, 1, 110);
        blowFilm(seq, "f_night_great", detonate + 800, true, 1, 300);
        return seq;
    }

    /**
     * Frames of a strike at a ground point ahead of the beast. A grand strike first charges for 75 ticks;
     * the charge and the strike are started once, when the frames reach their times.
     */
    private static void blowFilm(List<Step> seq, String name, double baseStart, boolean grand, int form, int frames) {
        // A tap strikes at baseStart and counts as fired 9 ticks later. A grand strike charges for
        // 75 ticks and counts as fired 16 ticks after that. For a grand strike starting at 2860,
        // the charge begins at 2860, the strike lands at 2935 and it is fired at 2951.
        double baseEnd = baseStart + (grand ? 75 : 0);
        double fired = baseEnd + (grand ? 16 : 9);
        float haze = form == 1 ? 0f : 1f;
        // The target is the terrain point under pose.at(68, 22, 0). The camera sits 46 blocks
        // along pose.left, 26 back and 26 up from it, and aims 16 back and 7 up.
        Shot shot = (gait, pose) -> {
            var fl = pose.at(68, 22, 0);
            var rest = new Vec3(fl.f_82479_, ground(fl.f_82479_, fl.f_82481_), fl.f_82481_);
            var toward = pose.left.m_82490_(46);
            return new Vec3[] { rest.m_82549_(toward).m_82546_(pose.forward.m_82490_(26)).m_82520_(0, 26, 0),
                    rest.m_82546_(pose.forward.m_82490_(16)).m_82520_(0, 7, 0) };
        };
        // One pair of flags is shared by every frame of this call, so the charge and the strike
        // are each started at most once, however often frames are posed. Each frame's own clock is
        // captured as an effectively final local.
        boolean[] witnessed = new boolean[2];
        for (int i = 0; i < frames; i++) {
            double clock = baseStart + i / 1.5;
            // The frames run at 1.5 per tick, so 280 frames cover about 186 ticks of colossus
            // time.
            seq.add(new Step(String.format("%s_%04d", name, i), clock, (gait, pose) -> {
                var fl = pose.at(68, 22, 0);
                var rest = new Vec3(fl.f_82479_, ground(fl.f_82479_, fl.f_82481_), fl.f_82481_);
                // clock >= baseStart already holds for frame 0, so a grand charge starts on the
                // first frame that is posed.
                if (grand && !witnessed[0] && clock >= baseStart) {
                    witnessed[0] = true;
                    colossus.chargeForm = form;
                    colossus.chargeStart = baseStart;
                    colossus.aimTo = colossus.aim = rest;
                }
                // For a tap, baseEnd equals baseStart, so the strike is added on frame 0 as well.
                if (!witnessed[1] && clock >= baseEnd) {
                    witnessed[1] = true;
                    // The charge is cleared and chargeEnd is stamped before the strike is added,
                    // so the charge and the strike do not overlap in the colossus state.
                    colossus.chargeStart = Double.NaN;
                    colossus.chargeEnd = baseEnd;
                    colossus.strikes.add(new ColossusRenderer.Strike(form, grand, rest,
                            grand ? 1.0 : 0.0, -1, baseEnd, fired));
                }
                return shot.frame(gait, pose);
            }, null, haze, 0));
        }
    }

    private static final boolean MOTION = "motion".equals(System.getenv("FW_COLOSSUS_PREVIEW_ONLY"));
    /**
     * These are ticks of the simulated walk: start, turn toward heading 0, halt, capped stroll,
     * and the end of the simulation.
     */
    private static final int GO = 100, TURN = 560, HALT = 800, STROLL = 1040, DRIVEN = 1600;
    /**
     * motionRoute fills this and motionClock reads it, so the route must be built first, as stage
     * 1 does.
     */
    private static double[] motionGait;
    /**
     * Set at the start of a render frame that posed a zero-delay step, so that only the end of
     * that same frame saves the image.
     */
    private static boolean filmPosed;

    /**
     * A simulated walk: starts at GO, turns at TURN, halts at HALT and strolls at reduced pace from
     * STROLL, recorded per tick as gait distance, position and heading.
     */
    private static ColossusRoute motionRoute(double ox, double oz) {
        // Integrates one sample per tick. Position moves 0.3 * v along the heading, using -sin for
        // x and cos for z, so at heading -90 each tick adds 0.3 * v to x and at heading 0 it adds
        // 0.3 * v to z. The route points are keyed by gait distance.
        var route = new ColossusRoute();
        double[] g = new double[DRIVEN + 1], x = new double[DRIVEN + 1], z = new double[DRIVEN + 1],
                a = new double[DRIVEN + 1];
        double v = 0, bx = 0, bz = 0, heading = -90, cap = 0.42;
        for (int t = 1; t <= DRIVEN; t++) {
            // The walk is driven from GO up to but not including HALT, and again from STROLL to
            // the end.
            boolean driven = t >= GO && t < HALT || t >= STROLL;
            double want = t >= TURN ? 0 : -90;
            // The pace limit is the smaller of the turning allowance and either 1 or, from STROLL
            // on, the 0.42 cap.
            v = ColossusRules.pace(v, driven ? 1 : 0, Math.min(t >= STROLL ? cap : 1,
                    ColossusRules.paceTurning(heading, want)));
            // ColossusRules.turnScale(v) scales the turn by the current speed.
            heading = ColossusRules.turn(heading, want, ColossusRules.turnScale(v));
            // a tiny increment keeps the gait distance strictly increasing while halted
            g[t] = g[t - 1] + v + 1e-9;
            bx -= Math.sin(Math.toRadians(heading)) * 0.3 * v;
            bz += Math.cos(Math.toRadians(heading)) * 0.3 * v;
            x[t] = bx;
            z[t] = bz;
            a[t] = heading;
        }
        // Centre the walk on the origin: halfway to the halt position lands there.
        double cx = x[HALT] * 0.5, cz = z[HALT] * 0.5;
        // The arrays start zeroed, so the tick-0 heading is set to -90 to match the simulation's
        // starting heading.
        a[0] = -90;
        for (int t = 0; t <= DRIVEN; t++)
            route.add(g[t], ox + x[t] - cx, oz + z[t] - cz, a[t]);
        motionGait = g;
        return route;
    }

    private static double motionClock(double tick) {
        // Outside 0 to DRIVEN the value clamps to the end samples. Between them it interpolates
        // linearly, so tick 150.25 gives g[150] + 0.25 * (g[151] - g[150]).
        if (tick <= 0) return motionGait[0];
        if (tick >= DRIVEN) return motionGait[DRIVEN];
        int i = (int) Math.floor(tick);
        return motionGait[i] + (motionGait[i + 1] - motionGait[i]) * (tick - i);
    }

    private static Shot feetShot() {
        return (gait, pose) -> {
            double s = colossus.walkTime(pose.t);
            // The camera is 58 blocks along (dir[1], -dir[0]) and 5 up, looking at a point 10
            // above the ground at the route position.
            double cx = gait.route().x(s), cz = gait.route().z(s);
            var dir = gait.heading(s);
            return new Vec3[] { new Vec3(cx + dir[1] * 58, pose.ground + 5, cz - dir[0] * 58),
                    new Vec3(cx, pose.ground + 10, cz) };
        };
    }

    /** Low view of a fore or hind hoof, from beside the point on the ground level with it. */
    private static Shot hoofShot(boolean foreA) {
        return (gait, pose) -> {
            int ins = 0;
            // Keeps the last foot index that matches the requested fore value and has a positive
            // side value. If none matches, index 0 is used.
            for (int h = 0; h < 4; h++) if (ColossusGait.fore(h) == foreA && ColossusGait.side(h) > 0) ins = h;
            var hoof = pose.fetlocks[ins];
            var f = new Vec3(pose.forward.f_82479_, 0, pose.forward.f_82481_).m_82541_();
            // Projects the fetlock's offset from the centre onto flat forward, so plant is the
            // ground point level with the hoof on the body's centre line.
            double ahead = hoof.m_82546_(pose.centre).m_82526_(f);
            var plant = new Vec3(pose.centre.f_82479_, pose.ground, pose.centre.f_82481_).m_82549_(f.m_82490_(ahead));
            // The camera is 11 blocks to that foot's side, 2 ahead and 2.6 up, and it aims at a
            // point 3 to the side and 1.8 up.
            return new Vec3[] { plant.m_82549_(pose.left.m_82490_(ColossusGait.side(ins) * 11.0)).m_82549_(f.m_82490_(2))
                    .m_82520_(0, 2.6, 0), plant.m_82549_(pose.left.m_82490_(ColossusGait.side(ins) * 3.0)).m_82520_(0, 1.8, 0) };
        };
    }

    /** Adds frames at half-tick intervals across a span, after an unnamed lead-in step. */
    private static void take(List<Step> s, String name, int from, int to, Shot shot) {
        // The unnamed lead-in waits 12 ticks at the span start. The frames then run in half-tick
        // steps and include both ends, so 330 to 560 gives 461 frames, numbered 0000 to 0460.
        s.add(new Step(null, from, shot, null, 0f, 12));
        for (int q = 0; q <= (to - from) * 2; q++)
            s.add(new Step(String.format("f_%s_%04d", name, q), from + q * 0.5,
                    shot, null, 0f, 0));
    }

    /** Filmed spans of the simulated walk, optionally filtered by the FW_COLOSSUS_FILM_KEEP pattern. */
    private static List<Step> motionSteps() {
        var s = new ArrayList<Step>();
        var side = whole(90, 118, 30, 40);
        var quarter = whole(38, 96, 5, 42);
        var front = whole(0, 120, 16, 44);
        String only = System.getenv("FW_COLOSSUS_FILM_KEEP");
        // Unlike filmSteps, this filter tests the span names, such as walk_side, before any frames
        // are built, and the lead-ins of skipped spans are dropped with them.
        Predicate<String> want = n -> only == null || only.isBlank() || n.matches(only);

        // The walking spans begin at tick 330, 230 ticks after GO.
        if (want.test("walk_side")) take(s, "walk_side", GO + 230, TURN, side);
        if (want.test("walk_quarter")) take(s, "walk_quarter", GO + 230, TURN, quarter);
        if (want.test("walk_feet")) take(s, "walk_feet", GO + 230, TURN, feetShot());
        if (want.test("walk_hoof_fore")) take(s, "walk_hoof_fore", GO + 230, TURN - 140, hoofShot(true));
        if (want.test("walk_hoof_hind")) take(s, "walk_hoof_hind", GO + 230, TURN - 140, hoofShot(false));
        if (want.test("walk_front")) take(s, "walk_front", GO + 230, TURN, front);
        if (want.test("walk_rider")) take(s, "walk_rider", GO + 230, TURN, (g, p) ->
                new Vec3[] { ColossusMesh.cradleFloor(p).m_82520_(0, 1.7, 0), ColossusMesh.cradleFloor(p)
                        .m_82549_(p.forward.m_82490_(40)).m_82520_(0, -9, 0) });
        if (want.test("start_side")) take(s, "start_side", GO - 20, GO + 230, side);
        if (want.test("start_feet")) take(s, "start_feet", GO - 20, GO + 230, feetShot());
        // This span runs from 540 to 780 and is framed from the fixed pose at 660, so the camera
        // holds still while the beast turns.
        if (want.test("turn_high")) take(s, "turn_high", TURN - 20, HALT - 20,
                fixed(660, whole(215, 150, 95, 30)));
        if (want.test("turn_quarter")) take(s, "turn_quarter", TURN - 20, HALT - 20, quarter);
        // The stop spans run from 780 to 1000 and the stroll spans from 1200 to 1500.
        if (want.test("stop_side")) take(s, "stop_side", HALT - 20, STROLL - 40, side);
        if (want.test("stop_feet")) take(s, "stop_feet", HALT - 20, STROLL - 40, feetShot());
        if (want.test("stroll_side")) take(s, "stroll_side", STROLL + 160, DRIVEN - 100, side);
        if (want.test("stroll_quarter")) take(s, "stroll_quarter", STROLL + 160, DRIVEN - 100, quarter);
        return s;
    }

    /** Side and front frames across the walk, then still frames after the halt. */
    private static List<Step> walkSteps() {
        var s = new ArrayList<Step>();
        // The camera is 92 blocks along (dir[1], -dir[0]) and 34 up, aiming 38 above the ground at
        // the route position.
        Shot side = (g, p) -> {
            double walk = colossus.walkTime(p.t);
            double cx = g.route().x(walk), cz = g.route().z(walk);
            var dir = g.heading(walk);
            return new Vec3[] {
                    new Vec3(cx + dir[1] * 92, p.ground + 34, cz - dir[0] * 92),
                    new Vec3(cx, p.ground + 38, cz) };
        };
        // The camera is 74 blocks ahead along the heading and 30 to the side.
        Shot front = (g, p) -> {
            double walk = colossus.walkTime(p.t);
            double cx = g.route().x(walk), cz = g.route().z(walk);
            var dir = g.heading(walk);
            return new Vec3[] {
                    new Vec3(cx + dir[0] * 74 + dir[1] * 30, p.ground + 22, cz + dir[1] * 74
                            - dir[0] * 30),
                    new Vec3(cx, p.ground + 40, cz) };
        };
        // Twelve frames spread over 44 ticks.
        double span = 44;
        // The interval is 44 / 12, about 3.67 ticks, so the frames run at 900, 903.67 and so on up
        // to about 940.3.
        for (int i = 0; i < 12; i++)
            s.add(new Step(String.format("w_side_%02d", i), 900 + i * (span / 12),
                    side, null, 0f, i == 0 ? 80 : 4));
        for (int i = 0; i < 12; i++)
            s.add(new Step(String.format("w_front_%02d", i), 900 + i * (span / 12),
                    front, null, 0f, 4));
        // Six stills at 1400 to 1600 in 40-tick steps.
        for (int i = 0; i < 6; i++)
            s.add(new Step(String.format("w_still_%02d", i), 1400 + i * 40,
                    side, null, 0f, 4));
        return s;
    }

    /**
     * All seven flags compare the same variable with different words, so at most one holds. Any
     * other value, or none, selects the default schedule below.
     */
    private static List<Step> steps() {
        if (ARRIVAL) return arrivalSteps();
        if (WALK) return walkSteps();
        if (FILM) return filmSteps();
        if (MOTION) return motionSteps();
        if (NIGHT) return nightSteps();
        if (HOOF) return hoofSteps();
        if (DETAIL) return detailSteps();
        var s = new ArrayList<Step>();
        float haze = 1f;
        // Every step in the first block is pinned to tick 900, and the first waits 60 ticks.
        s.add(new Step("01_far_ground", 900, around(40, 150, 1.7, 22), null, haze, 60));
        s.add(new Step("02_far_side", 900, around(90, 120, 1.7, 22), null, haze, 10));
        s.add(new Step("03_mid_low", 900, around(35, 65, 1.7, 16), null, haze, 10));
        s.add(new Step("04_heart", 900, (gait, pose) -> {
            // The camera stands 2 above the terrain at one pose.at point and aims at a body point.
            var heart = pose.body(11, 0, -4);
            var eye = pose.at(26, 4, 0);
            return new Vec3[] {
                    new Vec3(eye.f_82479_, ground(eye.f_82479_, eye.f_82481_) + 2, eye.f_82481_), heart };
        }, null, haze, 10));
        s.add(new Step("05_profile", 900, (gait, pose) -> {
            var a = around(90, 100, 0, 0).frame(gait, pose); // side position, raised to the body's centre height
            return new Vec3[] { new Vec3(a[0].f_82479_, pose.centre.f_82480_, a[0].f_82481_), pose.centre.m_82520_(0, 8, 0) };
        }, null, haze, 10));
        // The camera is 1.7 above the cradle floor, looking 40 blocks along the head direction and
        // 6 down.
        s.add(new Step("06_rider_forward", 900, (gait, pose) -> new Vec3[] {
                ColossusMesh.cradleFloor(pose).m_82520_(0, 1.7, 0),
                ColossusMesh.cradleFloor(pose).m_82549_(pose.headDir.m_82490_(40)).m_82520_(0, -6, 0) }, null, haze, 10));
        s.add(new Step("07a_face", 900, (gait, pose) -> {
            var mouth = ColossusFrame.headCentre(pose, 0.28).m_82549_(pose.headDir.m_82490_(11))
                    .m_82549_(pose.headUp.m_82490_(4.5)).m_82549_(pose.headLeft.m_82490_(3));
            return new Vec3[] { mouth, ColossusFrame.headCentre(pose, 0.28) };
        }, null, haze, 10));
        s.add(new Step("07_rider_down", 900, (gait, pose) -> new Vec3[] {
                ColossusMesh.cradleFloor(pose).m_82520_(0, 1.7, 0),
                pose.at(8, 28, -40) }, null, haze, 10));
        s.add(new Step("07a_rider_behind", 900, (gait, pose) -> new Vec3[] {
                ColossusMesh.cradleFloor(pose).m_82549_(pose.forward.m_82490_(-14)).m_82520_(0, 15, 0),
                pose.neck[pose.neck.length - 1] }, null, haze, 10));
        // Takes the last neck point, which needs a non-empty neck array, and moves 3 along
        // headDir.
        s.add(new Step("07b_head", 900, (gait, pose) -> {
            var muzzle = pose.neck[pose.neck.length - 1].m_82549_(pose.headDir.m_82490_(3));
            return new Vec3[] { muzzle.m_82549_(pose.headLeft.m_82490_(13)).m_82549_(pose.headDir.m_82490_(6)).m_82520_(0, 1, 0),
                    muzzle.m_82520_(0, 4, 0) };
        }, null, haze, 10));
        s.add(new Step("07d_flank", 900, (gait, pose) -> new Vec3[] {
                pose.body(2, 20, 3), pose.body(2, 0, 1) }, null, haze, 10));
        s.add(new Step("07e_shoulder", 900, (gait, pose) -> new Vec3[] {
                pose.body(14, 15, 6), pose.body(12, 0, 2) }, null, haze, 10));
        s.add(new Step("07c_legs", 900, (gait, pose) -> {
            // Aims 6 below knees[1], from 2 above the terrain at a point beside the body.
            var drag = pose.at(14, 22, 0);
            return new Vec3[] {
                    new Vec3(drag.f_82479_, ground(drag.f_82479_, drag.f_82481_) + 2, drag.f_82481_),
                    pose.knees[1].m_82520_(0, -6, 0) };
        }, null, haze, 10));

        // Four frames across 120 ticks of walking, all seen from the pose at 900.
        Shot gaitShot = fixed(900, around(80, 85, 10, 12));
        // The frames fall at 900, 930, 960 and 990.
        for (int i = 0; i < 4; i++)
            s.add(new Step("08_gait_" + (char) ('a' + i), 900 + i * 120.0 / 4.0, gaitShot, null, haze, 6));

        // The next landing of foot 1 after tick 900, and the same spot later on.
        long cy = ColossusGait.cycle(1, WALK_CLOCK.at(900)) + 1L;
        double impact = ColossusGait.landing(1, cy);
        // The gait gap is treated as ticks at one unit per tick, which is previewClock's target
        // pace before 1220.
        double fall = 900 + (impact - WALK_CLOCK.at(900)) / 1.0;
        Shot footfall = (g, p) -> {
            // Uses the planted foot position for cycle cy and the axes of the pose at impact. The
            // camera is 18 along left and 7 forward, at least 3 above terrain and 4 above the
            // plant.
            var plant = g.plant(1, cy, 0);
            var q = g.pose(impact, 0);
            var beat = plant.m_82549_(q.left.m_82490_(18)).m_82549_(q.forward.m_82490_(7));
            return new Vec3[] { new Vec3(beat.f_82479_, Math.max(ground(beat.f_82479_, beat.f_82481_) + 3, plant.f_82480_ + 4), beat.f_82481_),
                    plant.m_82520_(0, 3, 0) };
        };
        // The second frame reuses the same camera 90 ticks after the landing.
        s.add(new Step("09_footfall", fall + 6, footfall, null, haze, 6));
        s.add(new Step("10_bloom", fall + 90, footfall, null, haze, 6));

        s.add(new Step("11_trail", 1100, (gait, pose) -> {
            var rump = pose.at(-60, 22, 0);
            var foot = pose.at(-28, 0, 0);
            return new Vec3[] {
                    new Vec3(rump.f_82479_, ground(rump.f_82479_, rump.f_82481_) + 55, rump.f_82481_),
                    new Vec3(foot.f_82479_, ground(foot.f_82479_, foot.f_82481_), foot.f_82481_) };
        }, null, haze, 6));

        // Dusk and night, then back to day.
        s.add(new Step(null, 900, null, p -> p.m_284548_().m_8615_(12600L), haze, 30));
        // Each timed frame follows an unnamed step that sends a value and waits 30 ticks: 12600
        // for dusk, 18000 for night, then 7000.
        s.add(new Step("12_dusk", 900, around(40, 150, 1.7, 22), null, haze, 6));
        s.add(new Step(null, 900, null, p -> p.m_284548_().m_8615_(18000L), haze, 30));
        s.add(new Step("13_night", 900, around(40, 150, 1.7, 22), null, haze, 6));
        s.add(new Step("13b_night_mid", 900, around(35, 65, 1.7, 16), null, haze, 6));
        s.add(new Step(null, 900, null, p -> p.m_284548_().m_8615_(7000L), haze, 30));

        // The haze of 0 is the only change from the mid shot.
        s.add(new Step("14_no_mist", 900, around(35, 65, 1.7, 16), null, 0f, 6));
        // The haze is NaN, the same value leave() writes back, and the frame waits 140 ticks.
        s.add(new Step("15_far_230", 900, around(20, 230, 1.7, 30), null, Float.NaN, 140));
        // Side view following the walk, raised above the beast's ground where the terrain is low.
        Shot far = (g, p) -> {
            double walk = colossus.walkTime(p.t);
            double cx = g.route().x(walk), cz = g.route().z(walk);
            var dir = g.heading(walk);
            // Stands 75 blocks along (dir[1], -dir[0]) and 8 behind along the heading.
            var stand = new Vec3(cx + dir[1] * 75 - dir[0] * 8, 0, cz - dir[0] * 75 - dir[1] * 8);
            // The camera is at least 16 above the beast's ground, even where the terrain under the
            // camera is lower.
            double gy = Math.max(ground(stand.f_82479_, stand.f_82481_) + 2, p.ground + 16);
            return new Vec3[] {
                    new Vec3(stand.f_82479_, gy, stand.f_82481_),
                    new Vec3(cx, p.ground + 34, cz) };
        };
        // walk_ covers 900 to 1198 in 2-tick steps. stop_restart_ covers 1200 to 1678, across the
        // zero-target span from 1220 to 1479 and past it.
        for (int i = 0; i < 150; i++)
            s.add(new Step(String.format("walk_%03d", i), 900 + i * 2,
                    far, null, haze, i == 0 ? 30 : 2));
        for (int i = 0; i < 240; i++)
            s.add(new Step(String.format("stop_restart_%03d", i), 1200 + i * 2,
                    far, null, haze, i == 0 ? 30 : 2));
        return s;
    }

    @SubscribeEvent
    public static void onScreenInit(ScreenEvent.Init.Post event) {
        // Post-init fires each time a screen is set up, and this returns unless the screen is the
        // title screen and no run has started.
        if (started || !(event.getScreen() instanceof TitleScreen)) return;
        String env = System.getenv(ENV);
        if (env == null || env.isBlank()) return;
        started = true;
        out = Path.of(env);
        steps = steps();
        Minecraft mc = Minecraft.m_91087_();
        // The film and motion schedules render at 1280 by 720, and the others at 1600 by 900.
        if (!FILM && !MOTION)
            GLFW.glfwSetWindowSize(mc.m_91268_().m_85439_(), 1600, 900);
        else
            GLFW.glfwSetWindowSize(mc.m_91268_().m_85439_(), 1280, 720);
        // The world setup runs as a queued task on the client rather than inside the screen event.
        mc.m_6937_(() -> {
            try {
                Files.createDirectories(out);
                // Any leftover world with this name is removed first, so the new world is built
                // fresh from the fixed seed.
                deleteWorld(mc);
                mc.f_91066_.m_231984_().m_231514_(16);
                LevelSettings settings = new LevelSettings(WORLD, GameType.CREATIVE, false, Difficulty.PEACEFUL,
                        true, new GameRules(), WorldDataConfiguration.f_244649_);
                WorldOptions options = new WorldOptions(20261026L, false, false);
                mc.m_231466_().m_233157_(WORLD, settings, options,
                        access -> access.m_175515_(Registries.f_256729_)
                                .m_246971_(NIGHT || DETAIL || FLAT || WALK || FILM || MOTION || HOOF
                                        ? WorldPresets.f_226438_ : WorldPresets.f_226437_).m_203334_()
                                .m_247748_());
            } catch (Exception e) {
                // On any setup failure the run ends through the same call stage 3 makes at its
                // close.
                mc.m_91395_();
            }
        });
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Works only in the END phase, after a run has started and before stage 4.
        if (event.phase != TickEvent.Phase.END || out == null || stage > 3) return;
        Minecraft mc = Minecraft.m_91087_();
        mc.f_91066_.f_92126_ = false;
        // A pause screen is closed every tick, since stage 0 waits until no screen is open.
        if (mc.f_91080_ instanceof PauseScreen) mc.m_91152_(null);
        // The limit is 6000 client ticks, or 36000 for film and motion; at 20 ticks a second that
        // is 5 or 30 minutes. Stage 3 is exempt, so the exit wait is never cut short.
        if (stage < 3 && ++timeout > 1200 * (FILM || MOTION ? 30 : 5)) { // whole-run guard
            leave(mc);
            return;
        }
        switch (stage) {
            case 0 -> {
                // Waits until the player and the integrated server exist and no screen is open.
                if (mc.f_91074_ == null || mc.m_91092_() == null || mc.f_91080_ != null) return;
                onServer(mc, p -> {
                    var level = p.m_284548_();
                    // Night starts at 18000 and every other schedule at 7000. The three game rules
                    // named below are all set false.
                    level.m_8615_(NIGHT ? 18000L : 7000L);
                    level.m_46469_().m_46170_(GameRules.f_46140_).m_46246_(false, level.m_7654_());
                    level.m_46469_().m_46170_(GameRules.f_46150_).m_46246_(false, level.m_7654_());
                    level.m_46469_().m_46170_(GameRules.f_46134_).m_46246_(false, level.m_7654_());
                    // The effect lasts 18000 ticks at amplifier 0, with the ambient and visible
                    // flags off.
                    p.m_7292_(new MobEffectInstance(MobEffects.f_19609_, 18000, 0, false, false));
                    p.m_150110_().f_35935_ = true;
                    p.m_6885_();
                });
                stage = 1;
                wait = 240; // let the world load around the player
            }
            case 1 -> {
                // Setup waits out the 240 ticks set in stage 0.
                if (--wait > 0) return;
                var g = mc.f_91074_;
                origin = g.m_20182_();
                double ox = origin.f_82479_, oz = origin.f_82481_;
                // On the default route, x advances 0.3 per gait unit, measured so that the gait
                // value at tick 900 lands on the origin's x. z sways by up to 6 blocks as sin(s /
                // 500).
                colossus = new ColossusRenderer.ClientColossus(MOTION ? motionRoute(ox, oz) : new ColossusGait.Route() {
                    @Override public double x(double s) { return ox + (s - WALK_CLOCK.at(900)) * 0.3; }
                    @Override public double z(double s) { return oz - Math.sin(s / 500.0) * 6; }
                }, 0L);
                // The clock must match the route: the motion route is keyed to motionGait, and the
                // default route to WALK_CLOCK.
                colossus.clock = MOTION ? ColossusPreview::motionClock : WALK_CLOCK::at;
                colossus.pinnedTime = 900;
                if (ARRIVAL) colossus.walkFrom = 140;
                // Arrival starts its walk-up at 140, sinks at GO_AT and unpins the time from 900
                // to 0.
                if (ARRIVAL) { colossus.sinkAt = GO_AT; colossus.pinnedTime = 0; }
                ColossusRenderer.ACTIVE.add(colossus);
                // The stand is made invisible and weightless before it is added under CAMERA_ID.
                camera = new ArmorStand(EntityType.f_20529_, mc.f_91073_);
                camera.m_6842_(true);
                camera.m_20242_(true);
                mc.f_91073_.m_104627_(CAMERA_ID, camera);
                stage = 2;
                next(mc);
            }
            case 2 -> {
                // Zero-delay steps are left entirely to onRenderTick.
                if (index < steps.size() && steps.get(index).delay == 0) return; // handled per render frame
                // Posing on every tick keeps the time and camera fixed during the wait. A step
                // with delay 10 is posed ten times and saved on the tenth tick.
                if (index < steps.size()) frame(mc, steps.get(index));
                if (--wait > 0) return;
                // index is still in range here, because next() calls leave(), which moves the
                // stage to 3, once the list runs out.
                Step current = steps.get(index);
                if (current.name != null) capture(mc, current.name);
                next(mc);
            }
            case 3 -> {
                // Exits 40 ticks after leave(), deletes the scratch world and moves to stage 4 so
                // the handler stops.
                if (--wait > 0) return;
                stage = 4;
                deleteWorld(mc);
                mc.m_91395_();
            }
            default -> {}
        }
    }

    /** Zero-delay steps are posed at the start of a render frame and captured at its end. */
    @SubscribeEvent
    public static void onRenderTick(TickEvent.RenderTickEvent event) {
        if (stage != 2 || out == null || index < 0 || index >= steps.size()) return;
        if (steps.get(index).delay != 0) return;
        Minecraft mc = Minecraft.m_91087_();
        Step current = steps.get(index);
        // If the client tick switched steps partway through a frame, filmPosed is still false at
        // END, so nothing is saved until a full frame has been posed.
        if (event.phase == TickEvent.Phase.START) {
            frame(mc, current);
            filmPosed = true;
        } else if (filmPosed) {
            filmPosed = false;
            capture(mc, current.name);
            // Each zero-delay step takes exactly one render frame, so a 480-frame span yields 480
            // images whatever the frame rate.
            next(mc);
        }
    }

    private static void next(Minecraft mc) {
        // Running past the last step ends the run through leave().
        if (++index >= steps.size()) {
            leave(mc);
            return;
        }
        Step next = steps.get(index);
        // The server action is queued as soon as the step becomes current, ahead of its first
        // posing.
        if (next.server != null) onServer(mc, next.server);
        // Delays below 1 are stored as 1, but the zero-delay path never reads this value.
        wait = Math.max(1, next.delay);
    }

    private static void frame(Minecraft mc, Step step) {
        if (mc.f_91074_ == null) return;
        // The time and haze are set even when shot is null, so a step with no shot still changes
        // the pinned time.
        colossus.pinnedTime = step.time;
        ColossusRenderer.hazeOverride = step.haze;
        mc.f_91066_.f_92062_ = true;
        mc.f_91066_.m_92157_(CameraType.FIRST_PERSON);
        if (step.shot == null) return;
        Vec3[] frame = step.shot.frame(colossus.gait, colossus.pose(step.time));
        Vec3 eye = frame[0], aim = frame[1].m_82546_(frame[0]);
        // Yaw follows the platform convention, where 0 faces +z and 90 faces -x. Pitch is the
        // negative elevation, so a target 1 below and 1 along z gives yaw 0 and pitch 45, looking
        // down.
        float yaw = (float) Math.toDegrees(Math.atan2(-aim.f_82479_, aim.f_82481_));
        float pitch = (float) -Math.toDegrees(Math.atan2(aim.f_82480_, Math.sqrt(aim.f_82479_ * aim.f_82479_ + aim.f_82481_ * aim.f_82481_)));
        // Subtracts the stand's eye height, so the eye lands exactly on frame[0].
        camera.m_7678_(eye.f_82479_, eye.f_82480_ - camera.m_20192_(), eye.f_82481_, yaw, pitch);
        // Reset the previous position and rotation so the frame is not interpolated from the last one.
        camera.f_19854_ = camera.m_20185_();
        camera.f_19855_ = camera.m_20186_();
        camera.f_19856_ = camera.m_20189_();
        camera.f_19790_ = camera.m_20185_();
        camera.f_19791_ = camera.m_20186_();
        camera.f_19792_ = camera.m_20189_();
        camera.f_19859_ = yaw;
        camera.f_19860_ = pitch;
        camera.m_5616_(yaw);
        // The view entity is switched only when it is not already the camera.
        if (mc.m_91288_() != camera) mc.m_91118_(camera);
    }

    private static void capture(Minecraft mc, String name) {
        // Saves the main render target as name.png in out. Any failure is dropped and the run goes
        // on.
        try (NativeImage image = Screenshot.m_92279_(mc.m_91385_())) {
            image.m_85066_(out.resolve(name + ".png"));
        } catch (Exception ignored) {}
    }

    private static void onServer(Minecraft mc, Consumer<ServerPlayer> action) {
        // Does nothing when the server or client player is missing. Otherwise it looks the player
        // up by UUID on the server thread, so the action runs later and is skipped if the player
        // cannot be found.
        IntegratedServer server = mc.m_91092_();
        if (server == null || mc.f_91074_ == null) return;
        UUID id = mc.f_91074_.m_20148_();
        server.execute(() -> {
            ServerPlayer player = server.m_6846_().m_11259_(id);
            if (player != null) action.accept(player);
        });
    }

    /** Restores the camera and leaves the world through the saving screen. */
    private static void leave(Minecraft mc) {
        // Stage 3 then waits 40 ticks.
        stage = 3;
        wait = 40;
        // Clears every entry in ColossusRenderer.ACTIVE, not only the preview colossus.
        ColossusRenderer.ACTIVE.clear();
        ColossusRenderer.hazeOverride = Float.NaN;
        // Gives the view back to the client player and resets the option that frame() set.
        mc.m_91118_(mc.f_91074_);
        mc.f_91066_.f_92062_ = false;
        if (mc.f_91073_ != null) {
            mc.f_91073_.m_7462_();
            mc.m_91320_(new GenericDirtMessageScreen(Component.m_237115_("menu.savingLevel")));
        }
    }

    /** Deletes the preview's own scratch world, if it exists. */
    private static void deleteWorld(Minecraft mc) {
        // Returns early when no world of that name exists. A deletion failure is ignored, so a
        // partial world may remain until the next run's own deleteWorld call.
        LevelStorageSource storage = mc.m_91392_();
        if (!storage.m_78255_(WORLD)) return;
        try (LevelStorageSource.LevelStorageAccess access = storage.m_78260_(WORLD)) {
            access.m_78311_();
        } catch (Exception ignored) {}
    }

}
