/*
 * Turns the local player's attack and use presses into numbered input packets while the Guanlan
 * item is held. It also keeps the newest server state packet together with the game time it
 * arrived. cooldown and locked work forward from that snapshot by the ticks elapsed since then.
 * While locked, the handlers cancel interactions, scrolling and container screens, and the client
 * tick pins the selected hotbar slot. The tick also clears all state when the connection object
 * changes.
 */
package com.example.mymod.guanlan.client;

import com.example.mymod.guanlan.GuanlanItem;
import com.example.mymod.networking.GuanlanInputPacket;
import com.example.mymod.networking.GuanlanStatePacket;
import com.example.mymod.networking.ModMessages;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.lwjgl.glfw.GLFW;

/** Client-side input capture and the latest server state snapshot for the Guanlan blade. */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
public final class GuanlanClient
{
    /**
     * Set on a fresh press and cleared on release, or when the mapping is no longer held, so a
     * held button sends one packet.
     */
    private static boolean attackPressed;
    private static boolean usePressed;
    /**
     * Incremented before each send, so the first packet carries 1; a new connection does not reset
     * it.
     */
    private static long sequence;
    private static GuanlanStatePacket snapshot;
    /**
     * Level game time at receipt, or 0 when no level was loaded.
     */
    private static long receivedAt;
    /**
     * Kept only for the identity comparison in tick.
     */
    private static Object connection;

    private GuanlanClient() { }

    public static void accept(GuanlanStatePacket packet)
    {
        connection = Minecraft.m_91087_().m_91403_();
        snapshot = packet;
        receivedAt = Minecraft.m_91087_().f_91073_ == null ? 0 : Minecraft.m_91087_().f_91073_.m_46467_();
    }

    public static GuanlanStatePacket snapshot() { return snapshot; }

    /**
     * Server cooldown minus the ticks elapsed since receipt, partial tick included, floored at 0.
     * A cooldown of 40 received at time 1000 and read at 1010 with partial 0.5 gives 29.5.
     */
    public static double cooldown(float partialTick)
    {
        Minecraft minecraft = Minecraft.m_91087_();
        return snapshot == null || minecraft.f_91073_ == null ? 0 : Math.max(0,
                snapshot.cooldown() - ((double) minecraft.f_91073_.m_46467_() + partialTick - receivedAt));
    }

    /**
     * Phase 2 and above counts as locked for the snapshot's remaining ticks plus 10 more:
     * remaining 20 keeps the lock for ticks 0 through 29 after receipt.
     */
    public static boolean locked()
    {
        Minecraft minecraft = Minecraft.m_91087_();
        return snapshot != null && snapshot.phase() >= 2 && minecraft.f_91073_ != null &&
                minecraft.f_91073_.m_46467_() - receivedAt < snapshot.remaining() + 10;
    }

    private static boolean holding()
    {
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        return player != null && player.m_21205_().m_41720_() instanceof GuanlanItem;
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void interaction(InputEvent.InteractionKeyMappingTriggered event)
    {
        // Consume the intent even while locked.
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91074_ == null || minecraft.f_91080_ != null || !holding() && !locked()) return; // not the blade; leave it alone

        // Attack and use are swallowed whenever the blade is involved, and every other interaction
        // is too while locked; the hand swing is suppressed along with them.
        if (event.isAttack() || event.isUseItem() || locked())
        {
            event.setCanceled(true);
            event.setSwingHand(false);
        }
        // Only the first trigger of a press sends a packet. Use is checked first, and the packet's
        // flag is true for use and false for attack.
        if (event.isUseItem() && !usePressed)
        {
            usePressed = true;
            ModMessages.sendToServer(new GuanlanInputPacket(true, ++sequence));
        }
        else if (event.isAttack() && !attackPressed)
        {
            attackPressed = true;
            ModMessages.sendToServer(new GuanlanInputPacket(false, ++sequence));
        }
    }

    @SubscribeEvent
    public static void mouse(InputEvent.MouseButton event)
    {
        // Flags clear only on release, and matching goes through the key mappings, so rebound
        // buttons are honoured.
        if (event.getAction() != GLFW.GLFW_RELEASE) return;
        Options options = Minecraft.m_91087_().f_91066_;
        if (options.f_92096_.m_90830_(event.getButton())) attackPressed = false;
        if (options.f_92095_.m_90830_(event.getButton())) usePressed = false;
    }

    @SubscribeEvent
    public static void key(InputEvent.Key event)
    {
        if (event.getAction() != GLFW.GLFW_RELEASE) return;
        Options options = Minecraft.m_91087_().f_91066_;
        if (options.f_92096_.m_90832_(event.getKey(), event.getScanCode())) attackPressed = false;
        if (options.f_92095_.m_90832_(event.getKey(), event.getScanCode())) usePressed = false;
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void scroll(InputEvent.MouseScrollingEvent event)
    {
        // Stops hotbar scrolling for the length of a lock.
        if (locked()) event.setCanceled(true);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void screen(ScreenEvent.Opening event)
    {
        // Container screens must not open during a locked phase.
        if (locked() && event.getNewScreen() instanceof AbstractContainerScreen<?>) event.setCanceled(true);
    }

    /** Releases press state once the key mappings are no longer held. */
    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event)
    {
        // Runs once per client tick, at the END phase.
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft minecraft = Minecraft.m_91087_();
        if (connection != minecraft.m_91403_())
        {
            // The static snapshot must not survive into a new connection.
            connection = minecraft.m_91403_();
            snapshot = null;
            usePressed = false;
            attackPressed = false;
        }
        // Clears a flag whenever its mapping is not held, even if no release event arrived.
        if (!minecraft.f_91066_.f_92096_.m_90857_()) attackPressed = false;
        if (!minecraft.f_91066_.f_92095_.m_90857_()) usePressed = false;

        // Keep the source hand from scrolling underneath an active phase.
        if (locked() && minecraft.f_91074_ != null && snapshot.lockedSlot() >= 0 &&
                snapshot.lockedSlot() < 9)
            minecraft.f_91074_.m_150109_().f_35977_ = snapshot.lockedSlot();
    }
}
