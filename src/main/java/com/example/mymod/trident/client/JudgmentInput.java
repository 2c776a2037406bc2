package com.example.mymod.trident.client;

import com.example.mymod.MyMod;
import com.example.mymod.networking.ModMessages;
import com.example.mymod.trident.JudgmentPackets;
import com.example.mymod.trident.JudgmentRules;

import net.minecraft.client.Minecraft;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Predicts the struck combo step on press, then charges once the attack key is held for 7 ticks.
 *
 * <p>Left click never reaches the server as an attack.</p>
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
public final class JudgmentInput {
    private JudgmentInput() {}

    private static boolean held() {
        var p = Minecraft.m_91087_().f_91074_;
        return p != null && p.m_21205_().m_150930_(MyMod.THUNDER_TRIDENT.get());
    }

    /** level game time, not wall clock */
    private static long gameTime() {
        var l = Minecraft.m_91087_().f_91073_;
        return l == null ? 0 : l.m_46467_();
    }

    private static boolean attackDown;
    private static boolean chargeSent;
    private static long pressedAt;
    private static long chargedAt;
    private static int lastStep = -1;
    private static long lastAt;
    /** ready tick of a buffered early press; Long.MIN_VALUE = none */
    private static long pendingAt = Long.MIN_VALUE;
    /** last seen level; state resets when it changes */
    private static Object level;

    /**
     * Runs at highest priority so the attack is cancelled before other listeners act on it.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void interaction(InputEvent.InteractionKeyMappingTriggered e) {
        var mc = Minecraft.m_91087_();
        if (!e.isAttack() || mc.f_91074_ == null || mc.f_91080_ != null) return;
        if (!held()) return;
        // Cancelling keeps vanilla from attacking or swinging; the combo is driven only by the
        // packets below.
        e.setCanceled(true);
        e.setSwingHand(false);
        // ignore repeats while the key is held or while the item is in use
        if (attackDown || mc.f_91074_.m_6117_()) return;
        attackDown = true;
        chargeSent = false;
        // Start tick of the hold; tick() begins the charge once the key has been down for 7 ticks
        // from here.
        pressedAt = gameTime();
        press(mc);
    }

    // preview drivers for the same paths as real input
    public static void previewPress() {
        var mc = Minecraft.m_91087_();
        if (mc.f_91074_ != null) press(mc);
    }

    public static void previewCharge() {
        var mc = Minecraft.m_91087_();
        if (mc.f_91074_ != null) beginCharge(mc, gameTime());
    }

    public static void previewRelease() {
        var mc = Minecraft.m_91087_();
        if (mc.f_91074_ != null && chargeSent) release(mc, gameTime());
    }

    private static void press(Minecraft mc) {
        // Presses are ignored while a charge is out.
        if (chargeSent) return;
        long press = gameTime();
        long ready = JudgmentRules.readyAt(lastStep, lastAt);
        // An early press inside the buffer window is remembered once; later early presses never
        // move the first ready tick.
        if (press >= ready) predict(mc, press);
        else if (JudgmentRules.buffers(press, ready) && pendingAt == Long.MIN_VALUE) pendingAt = ready;
        // every press goes to the server, early ones included
        ModMessages.sendToServer(new JudgmentPackets.Input(0));
    }

    /** advances the combo locally and plays its effects */
    private static void predict(Minecraft mc, long press) {
        // The next step depends on the previous step and its tick, so lastStep and lastAt must be
        // updated together.
        int step = JudgmentRules.nextStep(lastStep, lastAt, press);
        lastStep = step;
        lastAt = press;
        double now = JudgmentClient.now(mc.m_91296_());
        JudgmentPresentation.strike(mc.f_91074_.m_19879_(), step, true);
        JudgmentClient.strikeFx(mc.f_91074_, step, now);
        JudgmentFeel.strike(step);
        JudgmentHud.strike(step, now);
    }

    private static void beginCharge(Minecraft mc, long time) {
        // This is set before the cooldown check, so a refused charge still blocks presses until
        // release or reset.
        chargeSent = true;
        chargedAt = time;
        // drop a buffered early strike so it can't fire during the charge
        pendingAt = Long.MIN_VALUE;
        // Charging restarts the combo from -1.
        lastStep = -1;
        // still on cooldown: flag the refusal and skip the charge
        double now = JudgmentClient.now(mc.m_91296_());
        if (now < JudgmentClient.readyAt) {
            JudgmentClient.refusedAt = now;
            return;
        }
        JudgmentPresentation.charge(mc.f_91074_.m_19879_(), JudgmentPresentation.godform(mc.f_91074_));
        ModMessages.sendToServer(new JudgmentPackets.Input(1));
    }

    /** measures the charge from our own tick count */
    private static void release(Minecraft mc, long time) {
        // Cleared first so the early return below still ends the charge.
        chargeSent = false;
        // NaN age means no charge animation is playing locally, so nothing is sent.
        if (Double.isNaN(JudgmentPresentation.chargeAge(mc.f_91074_.m_19879_(), JudgmentClient.now(0f)))) return;
        // Held ticks since the charge began; a negative power cancels with 3, otherwise the spear
        // is planted with 2.
        if (JudgmentRules.power((int) (time - chargedAt), JudgmentPresentation.godform(mc.f_91074_)) < 0f) {
            JudgmentPresentation.uncharge(mc.f_91074_.m_19879_());
            ModMessages.sendToServer(new JudgmentPackets.Input(3));
        } else {
            JudgmentPresentation.plant(mc.f_91074_.m_19879_());
            ModMessages.sendToServer(new JudgmentPackets.Input(2));
        }
    }

    /** server refused the charge: drop its animation */
    static void refused() {
        var mc = Minecraft.m_91087_();
        if (mc.f_91074_ != null) JudgmentPresentation.uncharge(mc.f_91074_.m_19879_());
    }

    /** -1 without a player */
    static float chargeProgress(float pt) {
        var p = Minecraft.m_91087_().f_91074_;
        return p == null ? -1f
                : JudgmentPresentation.chargeProgress(p.m_19879_(), JudgmentClient.now(pt));
    }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent e) {
        // Runs once per tick, after the tick's updates.
        if (e.phase != TickEvent.Phase.END) return;
        var mc = Minecraft.m_91087_();
        // Game time belongs to a level, so stale ticks and holds from the previous level, or none,
        // are dropped.
        if (mc.f_91073_ != level) {
            level = mc.f_91073_;
            chargeSent = false;
            attackDown = false;
            lastStep = -1;
            pendingAt = Long.MIN_VALUE;
        }
        if (mc.f_91074_ == null) return;
        long time = gameTime();
        // buffered early press: strike once ready, unless using the item or charging
        if (pendingAt != Long.MIN_VALUE && time >= pendingAt) {
            // Cleared before the check so a buffered press fires at most once, even if it is
            // discarded.
            pendingAt = Long.MIN_VALUE;
            if (held() && !mc.f_91074_.m_6117_() && !chargeSent) predict(mc, time);
        }
        if (!attackDown) return;
        // Swapping items, using an item or dying ends the hold, and any charge is cancelled on the
        // server with 3.
        if (!held() || mc.f_91074_.m_6117_() || !mc.f_91074_.m_6084_()) {
            attackDown = false;
            if (chargeSent) {
                chargeSent = false;
                JudgmentPresentation.uncharge(mc.f_91074_.m_19879_());
                ModMessages.sendToServer(new JudgmentPackets.Input(3));
            }
            return;
        }
        // key released: end the hold and release any charge
        if (!mc.f_91066_.f_92096_.m_90857_()) {
            attackDown = false;
            if (chargeSent) release(mc, time);
            return;
        }
        // At 20 ticks per second this is 0.35 s; a press at tick 100 starts charging at tick 107.
        if (!chargeSent && time - pressedAt >= 7L) beginCharge(mc, time);
    }
}
