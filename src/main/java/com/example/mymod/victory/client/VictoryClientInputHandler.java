/*
 * Intercepts client input for the item MyMod.VICTORY and for the two local states that
 * VictoryVisualRenderer reports. While either state is active, HIGHEST-priority handlers cancel
 * attack and pick-block triggers, zero the movement input, swallow scrolling and refuse container
 * screens. Attacks reach the server by two routes, a key trigger in onAttack and a per-tick check
 * in onClientTick. Both routes go through requestAttack, which shares nextAttackTick as a
 * cooldown, and onClientTick clears that cooldown whenever f_91073_ changes.
 */
package com.example.mymod.victory.client;

import com.example.mymod.MyMod;
import com.example.mymod.networking.ModMessages;
import com.example.mymod.networking.VictoryAttackPacket;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.InteractionHand;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.event.MovementInputUpdateEvent;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(
        modid = "fantasyweapons",
        value = Dist.CLIENT,
        bus = Mod.EventBusSubscriber.Bus.FORGE
)
public final class VictoryClientInputHandler {
    /**
     * Earliest value of m_46467_ at which requestAttack may send again; 0 imposes no wait.
     */
    private static long nextAttackTick;

    /**
     * Last f_91073_ seen by onClientTick, compared by reference to detect a change.
     */
    private static ClientLevel lastLevel;

    private VictoryClientInputHandler() {
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onLockedInteraction(InputEvent.InteractionKeyMappingTriggered event) {
        boolean ultimate = VictoryVisualRenderer.isLocalUltimateActive();
        boolean selfCharge = VictoryVisualRenderer.isLocalSelfChargeActive();

        if (!ultimate && !selfCharge) {
            return;
        }

        // Attack and pick-block are blocked in either state, but use-item only in the ultimate
        // state, so use-item still works during self-charge.
        if (!event.isAttack()
                && !event.isPickBlock()
                && !(ultimate && event.isUseItem())) {
            return;
        }

        event.setCanceled(true);

        if (event.isAttack()) {
            // Clearing the swing hand stops the cancelled attack from still playing a swing.
            event.setSwingHand(false);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onMovementInput(MovementInputUpdateEvent event) {
        if (!VictoryVisualRenderer.isLocalUltimateActive()
                && !VictoryVisualRenderer.isLocalSelfChargeActive()) {
            return;
        }

        // Clear movement impulses and all movement key flags
        event.getInput().f_108566_ = 0.0F;
        event.getInput().f_108567_ = 0.0F;
        event.getInput().f_108568_ = false;
        event.getInput().f_108569_ = false;
        event.getInput().f_108570_ = false;
        event.getInput().f_108571_ = false;
        event.getInput().f_108572_ = false;
        event.getInput().f_108573_ = false;
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onMouseScroll(InputEvent.MouseScrollingEvent event) {
        if (VictoryVisualRenderer.isLocalUltimateActive()
                || VictoryVisualRenderer.isLocalSelfChargeActive()) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onScreenOpening(ScreenEvent.Opening event) {
        // Only container screens are refused; any other screen still opens in these states.
        if ((VictoryVisualRenderer.isLocalUltimateActive()
                || VictoryVisualRenderer.isLocalSelfChargeActive())
                && event.getNewScreen() instanceof AbstractContainerScreen<?>) {

            event.setCanceled(true);
        }
    }

    /**
     * Default priority with no receiveCanceled, so Forge does not deliver triggers already
     * cancelled by onLockedInteraction here.
     */
    @SubscribeEvent
    public static void onAttack(InputEvent.InteractionKeyMappingTriggered event) {
        if (!event.isAttack()) {
            return;
        }

        Minecraft minecraft = Minecraft.m_91087_();

        if (!isHoldingVictory(minecraft)) {
            return;
        }

        // The vanilla attack is cancelled whenever the item is held, even during self-charge, when
        // nothing is sent at all.
        event.setCanceled(true);
        event.setSwingHand(false);

        if (VictoryVisualRenderer.isLocalSelfChargeActive()) {
            return;
        }

        requestAttack(minecraft);
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Limiting to the END phase makes this run once per tick.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }

        Minecraft minecraft = Minecraft.m_91087_();

        if (minecraft.f_91073_ != lastLevel) {
            lastLevel = minecraft.f_91073_;
            // Without this reset, a large nextAttackTick carried over from an earlier f_91073_
            // could block attacks after the change.
            nextAttackTick = 0L;
        }

        if (VictoryVisualRenderer.isLocalUltimateActive()
                || VictoryVisualRenderer.isLocalSelfChargeActive()) {
            return;
        }

        if (!isHoldingVictory(minecraft)) {
            return;
        }

        // A non-null f_91080_ pauses the repeat path.
        if (minecraft.f_91080_ != null) {
            return;
        }

        // Runs every tick while this check passes, so the cooldown in requestAttack sets the
        // repeat rate.
        if (!minecraft.f_91066_.f_92096_.m_90857_()) {
            return;
        }

        requestAttack(minecraft);
    }

    private static void requestAttack(Minecraft minecraft) {
        if (minecraft.f_91074_ == null) {
            return;
        }

        // Rechecked here because onAttack tests only self-charge before calling.
        if (VictoryVisualRenderer.isLocalUltimateActive()
                || VictoryVisualRenderer.isLocalSelfChargeActive()) {
            return;
        }

        long currentTime = minecraft.f_91074_.m_9236_().m_46467_();

        if (currentTime < nextAttackTick) {
            return;
        }

        // 10-tick cooldown between attack requests
        nextAttackTick = currentTime + 10L;

        minecraft.f_91074_.m_6674_(InteractionHand.MAIN_HAND);

        ModMessages.sendToServer(new VictoryAttackPacket());
    }

    private static boolean isHoldingVictory(Minecraft minecraft) {
        // The null check runs first, so m_21205_ is never called on a null f_91074_.
        return minecraft.f_91074_ != null
                && minecraft.f_91074_.m_21205_().m_150930_(MyMod.VICTORY.get());
    }
}
