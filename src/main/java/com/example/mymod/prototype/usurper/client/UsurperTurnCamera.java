/*
 * Runs a scripted camera shot while any living usurper within 96 blocks of the local player is
 * performing the TURN art. camera() places and aims the camera from the usurper's rendered frame
 * and its art time. A GUI overlay draws letterbox bars, and Forge-bus handlers hide the other
 * overlays, freeze movement input and cancel interaction keys. The class stores no state: every
 * part calls turning() on its own, so all of them switch on and off together.
 */
package com.example.mymod.prototype.usurper.client;

import com.example.mymod.kingarmor.boss.client.arena.ArenaDirector;
import com.example.mymod.prototype.client.MotionClock;
import com.example.mymod.prototype.usurper.UsurperArt;
import com.example.mymod.prototype.usurper.UsurperEntity;
import com.example.mymod.prototype.usurper.UsurperFrame;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.Input;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.event.MovementInputUpdateEvent;
import net.minecraftforge.client.event.RegisterGuiOverlaysEvent;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** 篡位者 TURN 招式期间的镜头、黑边与输入锁定。 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
public final class UsurperTurnCamera {

    private UsurperTurnCamera() {}

    /** smoothstep，输入先钳到 [0, 1]。 */
    private static float smooth(double value) {
        // Applies smoothstep 3x² − 2x³ to the clamped input, so it eases from 0 to 1 with zero
        // slope at both ends; for example, 0.25 gives 0.15625 and 0.5 gives 0.5.
        float x = (float) Mth.m_14008_(value, 0.0, 1.0);
        return x * x * (3 - 2 * x);
    }

    /**
     * Returns the first living usurper whose art is TURN inside the player's block box grown by 96
     * on each side. If several qualify, search order decides which one wins. Returns null if none
     * qualifies or if no level or player is loaded.
     */
    private static UsurperEntity turning() {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || mc.f_91074_ == null) return null;

        for (UsurperEntity usurper : mc.f_91073_.m_45976_(
                UsurperEntity.class, new AABB(mc.f_91074_.m_20183_()).m_82400_(96))) {
            if (usurper.m_6084_() && usurper.art() == UsurperArt.TURN) return usurper;
        }
        return null;
    }

    public static boolean filming() {
        return turning() != null;
    }

    public static ArenaDirector.Frame camera(float partialTick) {
        Minecraft mc = Minecraft.m_91087_();
        UsurperEntity usurper = turning();
        if (usurper == null || mc.f_91074_ == null) return null;

        double t = MotionClock.artTime(usurper, partialTick);
        UsurperFrame frame = UsurperRenderer.frame(usurper, partialTick);
        Vec3 root = frame.root();
        float s = frame.scale();
        double yaw = Math.toRadians(frame.yaw());
        // front is the horizontal unit vector that the body yaw faces, with yaw 0 giving +Z. right
        // is front crossed with up, so front (0,0,1) gives right (−1,0,0).
        Vec3 front = new Vec3(-Math.sin(yaw), 0, Math.cos(yaw));
        Vec3 right = front.m_82537_(new Vec3(0, 1, 0)).m_82541_();
        Vec3 chest = root.m_82520_(0, 1.55 * s, 0);
        Vec3 eyes = root.m_82520_(0, 1.95 * s, 0);

        Vec3 pos;
        Vec3 look;
        if (t < 16) {
            // 前 16 刻：自正前方缓缓拉远，看向胸口。
            double p = t / 16.0;
            pos = root.m_82549_(front.m_82490_(4.2 + p * 1.2)).m_82549_(right.m_82490_(1.2)).m_82520_(0, 1.0, 0);
            look = chest;
        } else if (t < 56) {
            // 16 至 56 刻：绕到侧面并逐渐靠近，看向眼睛略下方。
            double p = smooth((t - 14.0 - 2.0) / 40.0);
            pos = root.m_82549_(right.m_82490_(6.5 - p * 1.2)).m_82549_(front.m_82490_(2.5 - p * 1.5)).m_82520_(0, 0.9 + p * 0.3, 0);
            look = eyes.m_82520_(0, -0.8, 0);
        } else {
            // 56 刻之后：退到另一侧前方并上升，视线随之抬高。
            double p = smooth((t - 60.0 + 4.0) / 34.0);
            pos = root.m_82549_(front.m_82490_(7.0 + p * 5.0)).m_82549_(right.m_82490_(-3.5 - p * 2.0)).m_82520_(0, 1.0 + p * 1.6, 0);
            look = eyes.m_82520_(0, p * 1.2, 0);
        }

        Vec3 d = look.m_82546_(pos);
        // Yaw uses the same convention as front, atan2(−dx, dz). Pitch is negated, so a target
        // above the camera gives a negative pitch; for example, d = (0,1,1) yields yaw 0 and pitch
        // −45.
        float yawCam = (float) Math.toDegrees(Math.atan2(-d.f_82479_, d.f_82481_));
        float pitchCam = (float) -Math.toDegrees(Math.atan2(d.f_82480_, Math.sqrt(d.f_82479_ * d.f_82479_ + d.f_82481_ * d.f_82481_)));
        return new ArenaDirector.Frame(pos, yawCam, pitchCam);
    }

    /** 电影黑边：上下各占屏高一成，前 6 刻渐入。 */
    @Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT,
            bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class TurnScreen {
        private TurnScreen() {}

        /**
         * Lives in a nested class subscribed to the mod bus because overlay registration is fired
         * there, while the outer class listens on the Forge bus.
         */
        @SubscribeEvent
        public static void register(RegisterGuiOverlaysEvent event) {
            event.registerAboveAll("usurper_turn_cinema", (gui, g, pt, w, h) -> {
                UsurperEntity usurper = turning();
                if (usurper == null) return;
                double t = MotionClock.artTime(usurper, pt);
                // Bar height eases in over the first 6 ticks. On a 480-pixel-high screen at t = 3,
                // smooth(0.5) = 0.5, so each bar is 480 × 0.10 × 0.5 = 24 pixels.
                int bar = Math.round(h * 0.10F * smooth(t / 6.0)
                        * (1.0F - smooth((t - 104.0 + 2.0) / 6.0) * 0.0F));
                g.m_280509_(0, 0, w, bar, 0xFF000000);
                g.m_280509_(0, h - bar, w, h, 0xFF000000);
            });
        }
    }

    /** 拍摄期间只保留黑边与 unsetting_words 两个覆盖层。 */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void hud(RenderGuiOverlayEvent.Pre event) {
        // Runs at highest priority so overlays are cancelled before lower-priority listeners see
        // them. Only the path part of the overlay id is compared.
        if (!filming()) return;
        String id = event.getOverlay().id().m_135815_();
        if (!id.equals("usurper_turn_cinema") && !id.equals("unsetting_words")) {
            event.setCanceled(true);
        }
    }

    /** 冻结移动、跳跃与潜行输入。 */
    @SubscribeEvent
    public static void still(MovementInputUpdateEvent event) {
        if (!filming()) return;
        Input m = event.getInput();
        // Zeroes both impulse values and clears all six boolean key flags, every time input is
        // rebuilt while filming.
        m.f_108566_ = m.f_108567_ = 0;
        m.f_108568_ = m.f_108569_ = m.f_108570_ = m.f_108571_ =
                m.f_108572_ = m.f_108573_ = false;
    }

    /** 拍摄期间屏蔽交互按键，也不挥手。 */
    @SubscribeEvent
    public static void hands(InputEvent.InteractionKeyMappingTriggered event) {
        if (!filming()) return;
        event.setCanceled(true);
        event.setSwingHand(false);
    }
}
