/*
 * Shapes the camera each frame from partial-tick time. The FOV narrows with the local player's
 * charge tension and pinches briefly after a contact. In first person, pitch and roll add a
 * leaning jitter from tension, a decaying nod after contact, and ground tremble. contact() stores
 * the contact time and its strengths, and both handlers read them. Every result passes through
 * Comfort before it is applied.
 */
package com.example.mymod.siegebreaker.client;

import com.example.mymod.client.ClientPrefs;
import com.example.mymod.client.Comfort;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * 战锤的手感：蓄力时视野收窄、接触瞬间视野眯一下并点头，余震时镜头抖动。
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
public final class SiegebreakerFeel {

    private SiegebreakerFeel() {
    }

    /**
     * Starts at negative infinity, so since is infinite and neither the pinch nor the nod runs
     * before the first contact.
     */
    private static double at = Double.NEGATIVE_INFINITY;
    private static float strength;   // 视野眯几分
    private static float dip;        // 点头幅度，单位=度

    /** 接触瞬间记下时刻，并按招式定眯眼强度与点头幅度。 */
    static void contact(SiegebreakerChoreo.Move move, float pct) {
        // Taken with the frame's partial tick so it lines up with the partial-tick now the
        // handlers use.
        at = SiegebreakerPresentation.now(Minecraft.m_91087_().m_91296_());
        strength = switch (move) {
            case L1, L2 -> 0.012f;
            case L3 -> 0.030f;
            // For a full slam (pct=1) the strength is 0.032 and the dip 1.1 degrees. Moves not
            // listed get 0, which turns off both effects.
            case SLAM -> 0.020f + 0.012f * pct;
            case QUAKE -> 0.060f;
            default -> 0f;
        };
        dip = switch (move) {
            case L1, L2 -> 0.25f;
            case L3 -> 0.80f;
            case SLAM -> 0.5f + 0.6f * pct;
            case QUAKE -> 3.0f;
            default -> 0f;
        };
    }

    private static boolean firstPerson() {
        Minecraft mc = Minecraft.m_91087_();
        return mc.f_91074_ != null && mc.f_91066_.m_92176_().m_90612_()
                && mc.m_91288_() == mc.f_91074_;
    }

    /** 蓄力张力收窄视野，接触后 8 tick 内再眯一下。 */
    @SubscribeEvent
    public static void fov(ViewportEvent.ComputeFov event) {
        double now = SiegebreakerPresentation.now((float) event.getPartialTick());
        double f = event.getFOV();
        LocalPlayer p = Minecraft.m_91087_().f_91074_;
        if (p != null) {
            // Full tension (t=1) scales the FOV by 0.945.
            f *= 1.0
                    - 0.055 * SiegebreakerPresentation.tension(p.m_19879_(), now);
        }
        double since = now - at;
        if (strength > 0f && since >= 0 && since <= 8) {
            // The envelope ramps from 0 to 1 over the first tick, then falls linearly to 0 at tick
            // 8. At since=4.5 it is 0.5, so an L3 contact (0.03) scales the FOV by 0.985.
            double env = since < 1 ? since : Math.max(0, 1 - (since - 1) / 7);
            f *= 1.0 - strength * env;
        }
        // Comfort.fov receives the ratio to the original FOV rather than an absolute value, and
        // the result is reapplied to that original.
        if (f != event.getFOV()) event.setFOV(event.getFOV() * Comfort.fov(f / event.getFOV()));
    }

    @SubscribeEvent
    public static void angles(ViewportEvent.ComputeCameraAngles event) {
        if (!firstPerson()) return;
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        double now = SiegebreakerPresentation.now((float) event.getPartialTick());
        double pitch = 0, roll = 0;

        // 蓄力：镜头压低、歪斜，张力越高抖得越明显
        float t = SiegebreakerPresentation.tension(player.m_19879_(), now);
        if (t > 0f) {
            pitch -= 1.5 * t;
            roll -= 2.0 * t;
            // Cubing keeps the jitter small at low tension: t=0.5 gives 0.125.
            double j = t * t * t;
            pitch += j * 0.07 * (Math.sin(now * 2.7) + Math.sin(now * 4.3));
            roll += j * 0.06 * (Math.sin(now * 3.3 + 1.0) + Math.sin(now * 5.1));
        }

        // 接触后点头：快速压下、再衰减着回弹
        double since = now - at;
        if (dip > 0f && since >= 0 && since < 14) {
            // The nod rises over 0.8 ticks and decays with a 3.2-tick time constant. The cosine
            // turns negative after about 2.86 ticks, so the camera swings back past level before
            // settling. It is cut off at 14 ticks.
            double beat = Math.min(1, since / 0.8) * Math.exp(-since / 3.2);
            pitch += dip * beat * Math.cos(since * 0.55);
        }

        // 余震：开了震屏且未选减弱时，站在地上才抖
        boolean shake = ClientPrefs.quakeShake() && !Comfort.reduced();
        double tremble = shake ? SiegebreakerFx.tremble(event.getCamera().m_90583_()) : 0.0;
        // Tremble is measured at the camera but applied only while the player is on the ground.
        if (tremble > 0.0 && player.m_20096_()) {
            pitch += tremble * (0.6 * Math.sin(now * 5.3) + 0.4 * Math.sin(now * 8.9));
            roll += tremble * 0.7 * (0.6 * Math.sin(now * 6.1 + 2.0) + 0.4 * Math.sin(now * 9.7));
        }
        // Comfort.shake gets the summed offset, so all three effects are scaled together.
        if (pitch != 0) event.setPitch(event.getPitch() + (float) Comfort.shake(pitch));
        if (roll != 0) event.setRoll(event.getRoll() + (float) Comfort.shake(roll));
    }

}
