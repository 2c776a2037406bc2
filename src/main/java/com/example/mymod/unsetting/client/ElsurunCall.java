/*
 * Drives a client-side cinematic for the Elsurun call scene. While filming() holds, camera()
 * supplies a scripted eye position with yaw and pitch, and lens() overrides the field of view. The
 * event handlers hide name tags, the hand, block outlines and other HUD overlays, and freeze
 * movement and interaction input. shot() picks the camera for each time band of the scene, and
 * settle() corrects each band's camera once per call through clear(), caching the offset in
 * SETTLED. The nested CallScreen overlay draws a night tint and letterbox bars that fade with the
 * same 12-tick intro and 26-tick outro as the camera blend.
 */
package com.example.mymod.unsetting.client;

import com.example.mymod.kingarmor.boss.client.arena.ArenaDirector;
import com.example.mymod.networking.ElsurunPacket;
import com.example.mymod.unsetting.ElsurunShow;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.Input;
import net.minecraft.util.Mth;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.event.MovementInputUpdateEvent;
import net.minecraftforge.client.event.RegisterGuiOverlaysEvent;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.client.event.RenderHandEvent;
import net.minecraftforge.client.event.RenderHighlightEvent;
import net.minecraftforge.client.event.RenderNameTagEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
public final class ElsurunCall {

    private ElsurunCall() {}

    /**
     * True only while a call is active and not fallen and its age is in [0, 546); 546 is the
     * 520-tick scripted scene plus the 26-tick blend back to the player's view.
     */
    public static boolean filming() {
        return ElsurunClient.active() && ElsurunClient.call() != null && !ElsurunClient.fallen() && ElsurunClient.age(0f) >= 0 && ElsurunClient.age(0f) < 546;
    }

    /**
     * Returns null when not filming or when there is no local player. Otherwise the shot is
     * sampled at no more than 519.99, so the last scripted shot is held while the end blend runs.
     */
    public static ArenaDirector.Frame camera(float pt) {
        Minecraft mc = Minecraft.m_91087_();
        if (!filming() || mc.f_91074_ == null) return null;
        double time = ElsurunClient.age(pt);
        Vec3 eye; Vec3 see;
        double caught = Math.min(time, 520 - .01);
        Vec3[] hop = shot(caught);
        eye = hop[0]; see = hop[1];
        // Blend from the scripted shot back to the player's own view at the end, and into it at the start
        if (time > 520) {
            // b rises from 0 at age 520 to 1 at 546, moving the camera from the held shot to the
            // player's eye and to a target 10 blocks along the player's look direction.
            float b = ElsurunFx.smooth((time - 520) / 26.0);
            Vec3 handed = mc.f_91074_.m_20299_(pt);
            eye = eye.m_165921_(handed, b);
            see = see.m_165921_(handed.m_82549_(mc.f_91074_.m_20252_(pt).m_82490_(10)), b);
        } else if (time < 12) {
            // Mirror of the end blend: at age 0 the frame is the player's own view, and by age 12
            // it is fully the scripted shot.
            float b = ElsurunFx.smooth(time / 12.0);
            Vec3 handed = mc.f_91074_.m_20299_(pt);
            eye = handed.m_165921_(eye, b);
            see = handed.m_82549_(mc.f_91074_.m_20252_(pt).m_82490_(10)).m_165921_(see, b);
        }
        Vec3 then = see.m_82546_(eye);
        // Yaw and pitch come from the eye-to-target vector: (0, 0, 1) gives yaw 0, (1, 0, 0) gives
        // yaw -90, and (0, -1, 1) gives pitch 45, so positive pitch looks down.
        float yaw = (float) Math.toDegrees(Math.atan2(-then.f_82479_, then.f_82481_));
        float pitch = (float) -Math.toDegrees(Math.atan2(then.f_82480_, Math.sqrt(then.f_82479_ * then.f_82479_ + then.f_82481_ * then.f_82481_)));
        return new ArenaDirector.Frame(eye, yaw, pitch);
    }

    // Finds a camera spot around watc with a clear line of sight, rotating the offset and raising it if needed;
    // otherwise pulls the camera in front of the blocking surface.
    private static Vec3 clear(Vec3 watc, Vec3 want) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || mc.f_91074_ == null) return want;
        Vec3 push = want.m_82546_(watc);
        Vec3 not = want;
        // Sixteen candidates are tried in order: the wanted offset rotated about the vertical axis
        // by each angle, then the same angles 4 blocks higher. The first one whose ray from watc
        // reaches it without hitting a block wins.
        for (double extra : new double[] {0, 4}) {
            for (double degrees : new double[] {0, 40, -40, 80, -80, 140, -140, 180}) {
                double look = Math.toRadians(degrees);
                double px = push.f_82479_ * Math.cos(look) - push.f_82481_ * Math.sin(look);
                double pz = push.f_82479_ * Math.sin(look) + push.f_82481_ * Math.cos(look);
                Vec3 offer = watc.m_82520_(px, push.f_82480_ + extra, pz);
                BlockHitResult result = mc.f_91073_.m_45547_(new ClipContext(
                        watc, offer, ClipContext.Block.VISUAL, ClipContext.Fluid.NONE, mc.f_91074_));
                if (result.m_6662_() != HitResult.Type.BLOCK) return offer;
            }
        }
        // When every candidate is blocked, cast toward the original spot and stop short of the
        // first hit.
        BlockHitResult cover = mc.f_91073_.m_45547_(new ClipContext(
                watc, not, ClipContext.Block.VISUAL, ClipContext.Fluid.NONE, mc.f_91074_));
        Vec3 to = not.m_82546_(watc);
        double len = to.m_82553_();
        if (len < 1.0E-3) return not;
        // The camera sits 0.7 before the hit but never closer than 0.6 to watc. For example, with
        // want 10 away and a hit at 5 the camera lands 4.3 along the line, and a hit at 1 gives
        // 0.6.
        double close = Math.max(.6, cover.m_82450_().m_82554_(watc) - .7);
        return watc.m_82549_(to.m_82490_(close / len));
    }

    // Cached per-shot camera offsets, reset whenever a new call starts
    private static final Map<Integer, Vec3> SETTLED = new HashMap<>();
    /**
     * calledAt of the call that the SETTLED entries belong to; it starts at Long.MIN_VALUE, so the
     * first settle() resets the map.
     */
    private static long settledFor = Long.MIN_VALUE;

    /**
     * Stores only the correction clear() made (its result minus want), so a shot's camera keeps
     * following an animated want while the ray casts run once per shot index per call. Later
     * frames of the same shot reuse the first frame's correction.
     */
    private static Vec3 settle(int shot, Vec3 watc, Vec3 want) {
        long who = ElsurunClient.call().calledAt();
        if (settledFor != who) { SETTLED.clear(); settledFor = who; }
        return want.m_82549_(SETTLED.computeIfAbsent(shot, ignored -> clear(watc, want).m_82546_(want)));
    }

    /**
     * True until the scripted shot ends at age 520, so it is false only during the blend back.
     */
    public static boolean self(float pt) {
        return ElsurunClient.age(pt) < 520;
    }

    /**
     * Hides every name tag while filming.
     */
    @SubscribeEvent
    public static void names(RenderNameTagEvent event) {
        if (filming()) event.setResult(Event.Result.DENY);
    }

    /**
     * Field of view for each time band, or NaN where the configured FOV is kept. The 416 test
     * comes before the 402 test, so [402, 416) gets 42 and ages from 416 get 30. Ages below 160
     * and in [330, 402) give NaN.
     */
    static double fov(double time) {
        if (time >= 160 && time < 250) return 44;
        if (time >= 250 && time < 330) return 40;
        if (time >= 416) return 30;
        if (time >= 402) return 42;
        return Double.NaN;
    }

    @SubscribeEvent
    public static void lens(ViewportEvent.ComputeFov event) {
        // Acts only when the FOV is the configured one, and leaves it alone where fov() returns
        // NaN.
        if (!filming() || !event.usedConfiguredFov()) return;
        double age = ElsurunClient.age((float) event.getPartialTick());
        double wide = fov(Math.min(age, 520 - .01));
        if (Double.isNaN(wide)) return;
        // After 520 the scripted value blends toward the event's FOV over 26 ticks; at age 533 the
        // weight is smooth(0.5).
        if (age > 520) wide = Mth.m_14139_(ElsurunFx.smooth((age - 520) / 26.0),
                wide, event.getFOV());
        event.setFOV(wide);
    }

    // Camera position and look target for each moment of the scene
    private static Vec3[] shot(double time) {
        ElsurunPacket call = ElsurunClient.call();
        Vec3 tear = call.tear();
        Vec3 keep = call.keptTear();
        Vec3 lifting = new Vec3(0, 1, 0);
        // front is the horizontal direction from keptTear to tear, falling back to +Z when the two
        // are nearly stacked vertically. side is perpendicular to it in the horizontal plane.
        Vec3 flat = tear.m_82546_(keep).m_82542_(1, 0, 1);
        Vec3 front = flat.m_82556_() < 1.0E-4 ? new Vec3(0, 0, 1) : flat.m_82541_();
        Vec3 side = front.m_82537_(lifting).m_82541_();
        Vec3 where = ElsurunFx.meeting();
        Vec3 half = tear.m_82549_(keep).m_82490_(.5);
        // land is the meeting point set to the height ElsurunClient.at gives for the origin.
        Vec3 land = new Vec3(where.f_82479_, ElsurunClient.at(0, 0, 0).f_82480_, where.f_82481_);
        double[] home = ElsurunShow.risePlace();
        // Bands before 402 go through settle() with indices 0 to 5 as cache keys; the two bands
        // from 402 on return unchecked positions.
        if (time < 40) {
            // Shot 0: the side distance shrinks from 4.6 to 4.1 over the first 40 ticks.
            Vec3 eye = keep.m_82549_(side.m_82490_(4.6 - .5 * (time / 40.0))).m_82549_(front.m_82490_(2.4)).m_82520_(0, .5, 0);
            return new Vec3[] { settle(0, keep.m_82520_(0, .3, 0), eye), keep.m_82520_(0, -.1, 0).m_165921_(tear, .12) };
        }
        if (time < 100) {
            // Shot 1 tracks along z from 250 to 240 over 60 ticks, looking at a point 46 further
            // along z and 1 above the ground there.
            double t = (time - 40) / 60.0;
            Vec3 eye = ElsurunClient.at(-118, 34 - 2.0 * t, 250 - 10.0 * t);
            Vec3 targ = ElsurunClient.at(-146, 0, 250 - 10.0 * t - 46);
            Vec3 deed = new Vec3(targ.f_82479_, ElsurunClient.ground(-146, 250 - 10.0 * t - 46) + 1.0, targ.f_82481_);
            return new Vec3[] { settle(1, ElsurunClient.at(-60, 30, 250 - 10.0 * t), eye), deed };
        }
        if (time < 150) {
            double t = (time - 100) / 50.0;
            Vec3 eye = half.m_82549_(side.m_82490_(15)).m_82549_(front.m_82490_(-3)).m_82520_(0, 4.5, 0);
            // The look target starts a quarter of the way from the midpoint toward the meeting
            // point, and its weight grows by 0.75 times ease(t).
            return new Vec3[] { settle(2, half.m_82520_(0, 3, 0), eye), half.m_82520_(0, 1.5, 0).m_165921_(where, .25 + .75 * ElsurunFx.ease(t)) };
        }
        // him is the apparition's feet raised 3.52; shots 3 and 5 use it as their line-of-sight
        // anchor.
        Vec3 him = SaintApparition.feet(time).m_82520_(0, 3.5200000762939454, 0);
        if (time < 250) {
            double t = (time - 150) / 100.0;
            Vec3 tilt = tear.m_82546_(land).m_82542_(1, 0, 1);
            // runs points horizontally from land toward tear, defaulting to front when they
            // coincide; the eye closes in from 7 to 5 blocks along it.
            Vec3 runs = tilt.m_82556_() < 1.0E-4 ? front : tilt.m_82541_();
            Vec3 eye = tear.m_82549_(runs.m_82490_(7 - 2 * t)).m_82549_(runs.m_82537_(lifting).m_82541_().m_82490_(2)).m_82520_(0, 1.4, 0);
            return new Vec3[] { settle(3, him, eye), him.m_165921_(where, .45).m_82520_(0, -1.5, 0) };
        }
        if (time < 330) {
            double t = ElsurunFx.ease((time - 250) / 60.0);
            // Shot 4 views from 15 blocks along the horizontal reverse of MOON from land. Its look
            // target turns from the apparition toward a point 140 along MOON from the meeting
            // point.
            Vec3 sun = ElsurunFx.MOON.m_82542_(-1, 0, -1).m_82541_();
            Vec3 apart = land.m_82549_(sun.m_82490_(15)).m_82549_(sun.m_82537_(lifting).m_82541_().m_82490_(3)).m_82520_(0, 3, 0);
            Vec3 revi = SaintApparition.feet(time).m_82520_(0, 2.860000061988831, 0);
            return new Vec3[] { settle(4, revi, apart),
                    revi.m_165921_(where.m_82549_(ElsurunFx.MOON.m_82490_(140)), .1 + .55 * t) };
        }
        if (time < 402) {
            double t = (time - 330) / 72.0;
            Vec3 body = SaintApparition.feet(time);
            // Shot 5 sits 2.6 in x and 7.5 to 9 in z from the apparition. It looks at a point 30
            // up above risePlace, pulled 0.12 of the way toward the body.
            Vec3 eye = body.m_82520_(0, 3.660000061988831, 0).m_82520_(0, 0, 7.5 + 1.5 * t).m_82520_(2.6, 0, 0);
            Vec3 sky = ElsurunClient.at(home[0], 30, home[1]);
            return new Vec3[] { settle(5, him, eye), sky.m_165921_(body.m_82520_(0, 2.200000047683716, 0), .12) };
        }
        // t is shared by the two final bands and starts at ease(32/140) at age 402; it lifts the
        // look target above risePlace.
        double t = ElsurunFx.ease((time - 370) / 140.0);
        if (time >= 416) {
            double d = ElsurunFx.ease((time - 416) / 104.0);
            Vec3 eye = ElsurunClient.at(-16 + 3 * d, 27 + 5 * d, 168 - 8 * d);
            Vec3 sky = ElsurunClient.at(home[0], 30 + 30 * t, home[1]);
            return new Vec3[] { eye, sky };
        }
        // Band from 402 to 416: e eases over those 14 ticks, raising the eye by 2 and moving it 6
        // toward -z.
        double e = ElsurunFx.ease((time - 330 - 72) / 14.0);
        Vec3 eye = ElsurunClient.at(-1.5, 6.5 + 2 * e, 150 - 6 * e);
        Vec3 sky = ElsurunClient.at(home[0], 22 + 40 * t, home[1]);
        return new Vec3[] { eye, sky };
    }

    @Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class CallScreen {
        private CallScreen() {}

        @SubscribeEvent
        public static void register(RegisterGuiOverlaysEvent event) {
            event.registerAboveAll("elsurun_call_cinema", (gui, g, partial, w, h) -> {
                if (!filming()) return;
                double age = ElsurunClient.age(partial);
                // bar ramps up over the first 12 ticks and down over the last 26, matching
                // camera()'s blends.
                float bar = ElsurunFx.smooth(age / 12.0) * (1 - ElsurunFx.smooth((age - 520) / 26.0));
                float night = ElsurunFx.night(age);
                // The tint's alpha is night times 0.34 of full, shifted into the top byte over a
                // fixed RGB colour.
                if (night > .01f) g.m_280509_(0, 0, w, h, ((int) (night * .34f * 255) << 24) | 0x081230);
                // Letterbox bars
                int band = Math.round(h * .1f * bar);
                // At full strength each bar is 10% of the screen height; for h = 480 that is 48
                // pixels at top and bottom.
                g.m_280509_(0, 0, w, band, 0xFF000000);
                g.m_280509_(0, h - band, w, h, 0xFF000000);
            });
        }
    }

    /**
     * Runs first and, while filming, cancels every overlay except the cinema overlay and the two
     * word overlays.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void hud(RenderGuiOverlayEvent.Pre event) {
        if (!filming()) return;
        String id = event.getOverlay().id().m_135815_();
        if (!id.equals("elsurun_call_cinema") && !id.equals("elsurun_words") && !id.equals("unsetting_words"))
            event.setCanceled(true);
    }

    @SubscribeEvent
    public static void still(MovementInputUpdateEvent event) {
        if (!filming()) return;
        Input input = event.getInput();
        // Zeroes both movement impulses and clears all six key flags, so the player stays still
        // whatever keys are held.
        input.f_108567_ = 0;
        input.f_108566_ = 0;
        input.f_108573_ = input.f_108572_ = false;
        input.f_108571_ = input.f_108570_ = false;
        input.f_108569_ = input.f_108568_ = false;
    }

    @SubscribeEvent
    public static void hands(InputEvent.InteractionKeyMappingTriggered event) {
        if (!filming()) return;
        // Interaction keys do nothing and do not swing the hand.
        event.setCanceled(true);
        event.setSwingHand(false);
    }

    @SubscribeEvent
    public static void hand(RenderHandEvent event) {
        // Also hidden while ElsurunJudgment is filming.
        if (filming() || ElsurunJudgment.filming()) event.setCanceled(true);
    }

    /**
     * The block outline is hidden under the same two conditions as the hand.
     */
    @SubscribeEvent
    public static void outline(RenderHighlightEvent.Block event) {
        if (filming() || ElsurunJudgment.filming()) event.setCanceled(true);
    }
}
