/*
 * Holds the client side of the mount system. Each tick onClientTick drains presses of KEY and
 * sends each one to the server as MountKeyPacket.press(); choose instead sends a named mount.
 * Packets from the server pass through receive, which stores the snapshot and its arrival time.
 * restLeft uses that time to count rests down locally until the next packet. Setup registers the
 * key and both mount renderers on the mod event bus.
 */
package com.example.mymod.mount.client;

import com.example.mymod.ModEntityTypes;
import com.example.mymod.mount.MountKeyPacket;
import com.example.mymod.mount.MountStatePacket;
import com.example.mymod.networking.ModMessages;
import com.mojang.blaze3d.platform.InputConstants;

import java.util.List;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.EntityType;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The client half of the mount system: the one key, the last state the server
 * sent, and where the renderers are wired. The key only reports that it was
 * pressed; the server decides what that does.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
public final class MountClient {

    /**
     * 72 is only the default KEYSYM code; the key is registered through Setup.keys and can be
     * rebound.
     */
    public static final KeyMapping KEY = new KeyMapping(
            "key.fantasyweapons.mount",
            InputConstants.Type.KEYSYM, 72,
            "key.categories.fantasyweapons");

    /**
     * An empty name and an empty list, so state() never returns null before the first packet
     * arrives.
     */
    private static MountStatePacket state = new MountStatePacket("", List.of());
    /** Wall-clock time the state arrived, for ticking rests down between pushes. */
    private static long receivedAt;

    private MountClient() {
    }

    /**
     * The snapshot and its timestamp are replaced together. Otherwise restLeft would count down
     * new rest values from an old arrival time.
     */
    public static void receive(MountStatePacket packet) {
        state = packet;
        receivedAt = System.currentTimeMillis();
    }

    /** Seconds left on a rest, counted down locally. */
    public static int restLeft(MountStatePacket.Entry entry) {
        // Zero or negative means no rest is running; the clock is not read.
        if (entry.restSeconds() <= 0) {
            return 0;
        }
        // Example: with restSeconds 30 and 12.9 s since arrival, integer division gives an elapsed
        // time of 12, so the result is 18. After 31 s, max clamps it to 0.
        long elapsed = (System.currentTimeMillis() - receivedAt) / 1000L;
        return (int) Math.max(0L, entry.restSeconds() - elapsed);
    }

    public static MountStatePacket state() {
        return state;
    }

    public static void choose(String mount) {
        ModMessages.sendToServer(new MountKeyPacket(mount));
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Only the END phase is handled, so key presses are polled once per tick.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        Minecraft minecraft = Minecraft.m_91087_();
        // The loop drains every queued click, so two presses within one tick send two packets.
        while (KEY.m_90859_()) {
            // A press made while minecraft.f_91074_ is null or f_91080_ is set is still consumed
            // by the loop, but it is never sent.
            if (minecraft.f_91074_ != null && minecraft.f_91080_ == null) {
                ModMessages.sendToServer(MountKeyPacket.press());
            }
        }
    }

    /**
     * Registration events fire on the mod bus, so this nested class subscribes there, while the
     * outer class listens on the default bus.
     */
    @Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class Setup {

        private Setup() {
        }

        @SubscribeEvent
        public static void keys(RegisterKeyMappingsEvent event) {
            event.register(KEY);
        }

        @SubscribeEvent
        public static void renderers(EntityRenderersEvent.RegisterRenderers event) {
            // The raw EntityType cast lets each mount type be paired with its own renderer
            // constructor.
            event.registerEntityRenderer((EntityType) ModEntityTypes.MOUNT_LITTLE_DAISY.get(), DaisyRenderer::new);
            event.registerEntityRenderer((EntityType) ModEntityTypes.MOUNT_RAREST_STEED.get(), RarestSteedRenderer::new);
        }
    }
}
