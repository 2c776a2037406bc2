/*
 * Watches client input for the ritual item and tells the server when a ritual starts or stops. An
 * attack on the top face of a block, with the item in the main hand and no screen open, sets
 * attackLatched and sends START for the block above the one hit. The end-of-tick check sends
 * CANCEL through cancel once the key, the item or the open-screen condition no longer holds. A
 * change of level also cancels. The three static fields hold this state between events.
 */
package com.example.mymod.doria.client;

import com.example.mymod.MyMod;
import com.example.mymod.networking.DoriaRitualInputPacket;
import com.example.mymod.networking.ModMessages;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class DoriaRitualInputHandler {
    private static boolean attackLatched;
    /**
     * Holds the position sent with START, so the matching CANCEL names the same block.
     */
    private static BlockPos target = BlockPos.f_121853_;
    /**
     * The level seen on the previous tick, used to spot a level change.
     */
    private static ClientLevel lastLevel;

    private DoriaRitualInputHandler() {
    }

    // Attacking the top face of a block with the item starts the ritual; it is cancelled once the key is released.
    @SubscribeEvent
    public static void onAttack(InputEvent.InteractionKeyMappingTriggered event) {
        if (!event.isAttack()) {
            return;
        }
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91074_ == null || minecraft.f_91080_ != null
                || !minecraft.f_91074_.m_21205_().m_150930_(MyMod.DORIAS_CONSECRATION.get())
                || !(minecraft.f_91077_ instanceof BlockHitResult hit)
                || hit.m_82434_() != Direction.UP) {
            return;
        }
        // The vanilla attack and hand swing are suppressed for every qualifying event, including
        // repeats while latched.
        event.setCanceled(true);
        event.setSwingHand(false);
        // The latch ensures repeated attack events during one hold send START only once.
        if (!attackLatched) {
            attackLatched = true;
            // Stores the block above the clicked one, since the hit face is always UP here.
            target = hit.m_82425_().m_7949_();
            ModMessages.sendToServer(new DoriaRitualInputPacket(DoriaRitualInputPacket.Action.START, target));
        }
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        Minecraft minecraft = Minecraft.m_91087_();
        // Any level change, including to or from no level, ends a latched ritual before the new
        // level is recorded.
        if (minecraft.f_91073_ != lastLevel) {
            cancel();
            lastLevel = minecraft.f_91073_;
        }
        boolean holding = minecraft.f_91074_ != null
                && minecraft.f_91080_ == null
                && minecraft.f_91074_.m_21205_().m_150930_(MyMod.DORIAS_CONSECRATION.get())
                && minecraft.f_91066_.f_92096_.m_90857_();
        // Holding needs all four conditions, so switching items or opening a screen cancels just
        // as releasing the key does.
        if (attackLatched && !holding) {
            cancel();
        }
    }

    private static void cancel() {
        // When nothing is latched, no CANCEL is sent, so calling this every level change is
        // harmless.
        if (!attackLatched) {
            return;
        }
        attackLatched = false;
        ModMessages.sendToServer(new DoriaRitualInputPacket(DoriaRitualInputPacket.Action.CANCEL, target));
        target = BlockPos.f_121853_;
    }
}
