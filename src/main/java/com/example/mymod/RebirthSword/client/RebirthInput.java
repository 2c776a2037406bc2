package com.example.mymod.RebirthSword.client;

import com.example.mymod.MyMod;
import com.example.mymod.RebirthSword.RebirthPackets;
import com.example.mymod.RebirthSword.RebirthRules;
import com.example.mymod.RebirthSword.RebirthSword;
import com.example.mymod.networking.ModMessages;

import net.minecraft.client.Minecraft;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Left click while {@link RebirthSword} is held. The vanilla attack is consumed;
 * each press predicts the strike locally and sends it to the server, and holding
 * the button long enough with grief to spend sends a cast instead.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
public final class RebirthInput {
    private RebirthInput() {}

    private static boolean holding() {
        var player = Minecraft.m_91087_().f_91074_;
        return player != null && player.m_21205_().m_150930_(MyMod.REBIRTH_SWORD.get());
    }

    private static boolean attackDown;
    private static boolean castSent;

    private static long gameTime() {
        var level = Minecraft.m_91087_().f_91073_;
        return level == null ? 0 : level.m_46467_();
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void interaction(InputEvent.InteractionKeyMappingTriggered event) {
        var mc = Minecraft.m_91087_();
        if (!event.isAttack() || mc.f_91074_ == null || mc.f_91080_ != null || !holding()) return;

        // Always consume the click; the strike goes to the server as a packet instead.
        event.setCanceled(true);
        event.setSwingHand(false);
        // Later triggers during the same hold stop here, so only the first trigger of a hold
        // starts a press; the tick handler clears attackDown once the button is released.
        if (attackDown) return;
        attackDown = true;
        castSent = false;
        pressedAt = gameTime();
        press(mc);
    }

    /** Runs a press without the button, for the idle preview. */
    @SuppressWarnings("resource") // the minecraft instance
    public static void previewPress() {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null) return;
        press(mc);
    }

    /** Sends a cast request, for the idle preview. */
    @SuppressWarnings("resource")
    public static void previewCast() {
        ModMessages.sendToServer(new RebirthPackets.Input(1));
    }

    /**
     * Everything a click owes immediately, shared with the idle preview: the local
     * prediction of the strike (or a buffered one if the cooldown is nearly over)
     * and the strike packet.
     */
    private static void press(Minecraft mc) {
        double now = RebirthClient.now(0f);
        // A cast in progress swallows the press.
        if (RebirthClient.cast(mc.f_91074_.m_19879_(), now) != null) return;

        long now2 = gameTime();
        // Strike now if the combo is ready. Otherwise, if RebirthRules.buffers allows it, remember
        // the ready tick so the tick handler predicts the strike then. An already pending time is
        // never moved by a second early press.
        if (now2 >= RebirthRules.readyAt(lastStep, lastAt)) predict(mc, now2);
        else if (RebirthRules.buffers(now2, RebirthRules.readyAt(lastStep, lastAt)) && pendingAt == Long.MIN_VALUE)
            pendingAt = RebirthRules.readyAt(lastStep, lastAt);
        // The packet is sent whether or not a local strike was predicted.
        ModMessages.sendToServer(new RebirthPackets.Input(0));
    }

    /** The last locally predicted combo step and the tick it was predicted on. */
    private static int lastStep = -1;
    private static long lastAt;
    /** When a buffered strike becomes predictable. */
    private static long pendingAt = Long.MIN_VALUE;

    // Advances the local combo and plays the strike on this client.
    private static void predict(Minecraft mc, long now) {
        // nextStep must read the previous step and its tick, so both are overwritten only after it
        // returns.
        int step = RebirthRules.nextStep(lastStep, lastAt, now);
        lastStep = step;
        lastAt = now;
        RebirthPresentation.strike(mc.f_91074_.m_19879_(), step, true);
        RebirthFeel.strike(step);
    }

    /** 0..1 of hold-to-pull-back, or -1 when no cast is charging. */
    public static float holdProgress(float partial) {
        var player = Minecraft.m_91087_().f_91074_;
        if (!attackDown || castSent || player == null || !holding()) return -1;
        // Nine grief is the same minimum the tick handler requires before sending a cast.
        if (RebirthSword.getGrief(player.m_21205_()) < 9) return -1;
        // Ramps from 0 at the press to 1 after eight ticks, the same threshold the cast uses; for
        // example, 4 ticks plus a partial of 0.5 gives 4.5 / 8 = 0.5625.
        return Math.min(1f, (gameTime() + partial - pressedAt) / 8f);
    }

    private static long pressedAt;
    private static Object level;

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        var mc = Minecraft.m_91087_();

        // Discard state that would outlive its world. Without this an open left
        // button carries into the next level.
        if (mc.f_91073_ != level) {
            level = mc.f_91073_;
            attackDown = false; castSent = false;
            lastStep = -1; pendingAt = Long.MIN_VALUE;
        }
        if (mc.f_91074_ == null) return;

        long now = gameTime();
        // A buffered strike fires once, on the first tick at or after its ready time. It is
        // dropped, not deferred, if holding() fails or m_6117_ is true at that moment.
        if (pendingAt != Long.MIN_VALUE && now >= pendingAt) {
            pendingAt = Long.MIN_VALUE;
            if (holding() && !mc.f_91074_.m_6117_()) predict(mc, now);
        }

        if (!attackDown) return;
        var player = mc.f_91074_;
        // Releasing the button or switching away ends the hold, so the next trigger starts a new
        // press.
        if (!mc.f_91066_.f_92096_.m_90857_() || !holding()) { attackDown = false; return; }

        // Held for eight ticks with enough grief: send the cast. Releasing earlier
        // just ends the hold.
        if (!castSent && now - pressedAt >= 8
                && RebirthSword.getGrief(player.m_21205_()) >= 9
                && !player.m_6117_()) {
            // castSent limits the cast to one per hold. Clearing the combo and any buffered strike
            // makes the first press after a cast start a fresh combo.
            castSent = true;
            lastStep = -1; pendingAt = Long.MIN_VALUE;
            ModMessages.sendToServer(new RebirthPackets.Input(1));
        }
    }
}
