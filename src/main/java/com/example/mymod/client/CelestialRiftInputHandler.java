/*
 * Replaces the vanilla attack with a client-predicted four-step combo whenever
 * f_91074_.m_21205_().m_41720_() is a CustomSword. onAttack or previewAttack calls startSequence,
 * which plays step 0 and sends one CelestialRiftAttackPacket. onClientTick then plays steps 1 to 3
 * as the level time reaches each offset, and ends the sequence after 17 ticks. All state is static
 * and shared by these handlers, and it is reset whenever the client level object changes.
 */
package com.example.mymod.client;

import com.example.mymod.networking.CelestialRiftAttackPacket;
import com.example.mymod.networking.ModMessages;
import com.example.mymod.sword.CustomSword;
import com.example.mymod.sword.client.CelestialRiftPresentation;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class CelestialRiftInputHandler {
    /**
     * Offsets from sequenceStartTick for steps 0 to 3. Index 0 is played directly by
     * startSequence, and the others by the loop in onClientTick.
     */
    private static final int[] ATTACK_OFFSETS = {0, 3, 6, 10};
    private static final int SEQUENCE_DURATION_TICKS = 17;

    private static long sequenceStartTick = Long.MIN_VALUE;
    /**
     * A sequence started at time 100 blocks new attack presses until 117, even if the sequence was
     * cancelled early.
     */
    private static long nextInputTick = 0L;
    private static int nextPredictedStep = 0;
    private static ClientLevel lastLevel = null;

    private CelestialRiftInputHandler() {}

    @SubscribeEvent
    public static void onAttack(InputEvent.InteractionKeyMappingTriggered event) {
        if (!event.isAttack()) {
            return;
        }

        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || !(mc.f_91074_.m_21205_().m_41720_() instanceof CustomSword)) {
            return;
        }

        // The event is cancelled before the busy and cooldown checks, so while the sword is held
        // no vanilla attack or swing gets through.
        event.setCanceled(true);
        event.setSwingHand(false);

        if (busy(mc)) {
            return;
        }

        long time = mc.f_91074_.m_9236_().m_46467_();
        if (time < nextInputTick) {
            return;
        }

        startSequence(mc, time);
    }

    /**
     * Skips the busy and cooldown checks of onAttack but still sends the server packet.
     */
    public static void previewAttack(Minecraft mc) {
        if (mc.f_91074_ != null) {
            startSequence(mc, mc.f_91074_.m_9236_().m_46467_());
        }
    }

    private static void startSequence(Minecraft mc, long time) {
        sequenceStartTick = time;
        nextInputTick = time + SEQUENCE_DURATION_TICKS;
        // Restarting mid-sequence discards any unplayed steps of the previous sequence.
        nextPredictedStep = 1;
        CelestialRiftPresentation.comboStep(mc.f_91074_.m_19879_(), 0);
        ModMessages.sendToServer(new CelestialRiftAttackPacket());
    }

    private static boolean busy(Minecraft mc) {
        return mc.f_91074_.m_6117_() || CelestialRiftPresentation.drawing(mc.f_91074_.m_19879_());
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }

        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (level != lastLevel) {
            sequenceStartTick = Long.MIN_VALUE;
            nextInputTick = 0L;
            nextPredictedStep = 0;
            lastLevel = level;
        }

        Minecraft mc = Minecraft.m_91087_();
        // Switching item or becoming busy drops the remaining steps but keeps nextInputTick, so
        // the cooldown still applies.
        if (mc.f_91074_ == null || !(mc.f_91074_.m_21205_().m_41720_() instanceof CustomSword) || busy(mc)) {
            sequenceStartTick = Long.MIN_VALUE;
            nextPredictedStep = 0;
            return;
        }

        long time = mc.f_91074_.m_9236_().m_46467_();
        // The nextPredictedStep > 0 test keeps the Long.MIN_VALUE sentinel out of the subtraction.
        // With a start at 100, a tick at 107 plays steps 1 and 2 in one pass, and step 3 waits
        // until 110.
        while (nextPredictedStep > 0
                && nextPredictedStep < ATTACK_OFFSETS.length
                && time - sequenceStartTick >= ATTACK_OFFSETS[nextPredictedStep]) {
            int step = nextPredictedStep++;
            CelestialRiftPresentation.comboStep(mc.f_91074_.m_19879_(), step);
        }

        if (sequenceStartTick != Long.MIN_VALUE && time - sequenceStartTick >= SEQUENCE_DURATION_TICKS) {
            sequenceStartTick = Long.MIN_VALUE;
            nextPredictedStep = 0;
        }
    }
}
