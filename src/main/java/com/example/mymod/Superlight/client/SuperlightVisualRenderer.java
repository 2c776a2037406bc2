/*
 * Feeds server packets into the marks, traces, passages and motes systems, advances them once per
 * client tick, and draws them after the weather render stage. All effect state is tied to one
 * ClientLevel. When a packet or tick finds a different level, or a tick finds none, or the player
 * logs out, every system is cleared. Each frame builds one SuperlightBrush, passes it to each
 * system in turn, and then finishes it.
 */
package com.example.mymod.Superlight.client;

import com.example.mymod.client.ShaderCompat;
import com.example.mymod.networking.SuperlightVisualPacket;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class SuperlightVisualRenderer {

    /**
     * The level that the stored effects belong to. It is null after clear, so the next packet or
     * tick adopts the current level.
     */
    private static ClientLevel lastLevel;

    static {
        // onRender is also handed to ShaderCompat.replayInLatePass, besides its event
        // subscription.
        ShaderCompat.replayInLatePass(SuperlightVisualRenderer::onRender);
    }

    private SuperlightVisualRenderer() {
    }

    public static void accept(SuperlightVisualPacket packet) {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (level == null) {
            return;
        }
        // Reset runs before dispatch so that a packet arriving in a new level starts from empty
        // state instead of mixing with the old level's effects.
        resetForLevel(level);
        long now = level.m_46467_();
        // Each type maps to one action stamped with the level's game time, and unknown types are
        // ignored. Type 5 both draws a shot and records a strike on the marks.
        switch (packet.type()) {
            case 0 -> SuperlightMarks.sync(packet.ownerId(), packet.targetId(),
                    packet.profile(), packet.seed(), packet.extra(), now);
            case 1 -> SuperlightMarks.clear(packet.ownerId(), packet.extra(), now);
            case 2 -> SuperlightTraces.chain(level, packet, now);
            case 3 -> SuperlightPassages.teleport(level, packet, now);
            case 4 -> SuperlightTraces.impact(level, packet, now);
            case 5 -> {
                SuperlightTraces.shot(level, packet, now);
                SuperlightMarks.strike(packet.ownerId(), packet.targetId(), now);
            }
            case 6 -> SuperlightPassages.anchor(packet, now);
            case 7 -> SuperlightPassages.clearAnchor(packet.extra(), now);
            default -> {
            }
        }
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Only END-phase ticks pass, so each system advances once per client tick.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        Minecraft minecraft = Minecraft.m_91087_();
        ClientLevel level = minecraft.f_91073_;
        if (level == null) {
            clear();
            return;
        }
        resetForLevel(level);
        // While m_91104_ returns true the systems are not ticked, so effects hold instead of
        // expiring.
        if (minecraft.m_91104_()) {
            return;
        }
        long gameTime = level.m_46467_();
        SuperlightMarks.tick(minecraft, level, gameTime);
        SuperlightTraces.tick(level, gameTime);
        SuperlightPassages.tick(minecraft, level, gameTime);
        SuperlightMotes.tick();
    }

    @SubscribeEvent
    public static void onRender(RenderLevelStageEvent event) {
        if (ShaderCompat.skipStage()) {
            return;
        }
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_WEATHER) {
            return;
        }
        Minecraft minecraft = Minecraft.m_91087_();
        ClientLevel level = minecraft.f_91073_;
        // Drawing waits while the level differs from lastLevel, until a tick or packet clears the
        // old effects.
        if (level == null || level != lastLevel || minecraft.f_91063_.m_109153_() == null) {
            return;
        }
        // When all four systems are empty, no brush is begun.
        if (SuperlightMarks.idle() && SuperlightTraces.idle() && SuperlightPassages.idle()
                && SuperlightMotes.idle()) {
            return;
        }
        float partialTick = event.getPartialTick();
        // Game time plus the partial tick gives a continuous animation clock between ticks.
        double time = level.m_46467_() + partialTick;
        SuperlightBrush brush = SuperlightBrush.begin(event.getPoseStack(),
                minecraft.f_91063_.m_109153_().m_90583_());
        SuperlightMarks.render(brush, level, time, partialTick);
        SuperlightPassages.render(brush, minecraft, level, time, partialTick);
        SuperlightTraces.render(brush, minecraft, level, time, partialTick);
        SuperlightMotes.render(brush, partialTick);
        // finish runs once, after all four systems have drawn into the shared brush.
        brush.finish();
    }

    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        clear();
    }

    private static void resetForLevel(ClientLevel level) {
        if (lastLevel == level) {
            return;
        }
        clear();
        lastLevel = level;
    }

    private static void clear() {
        SuperlightMarks.clearAll();
        SuperlightTraces.clearAll();
        SuperlightPassages.clearAll();
        SuperlightMotes.clear();
        lastLevel = null;
    }
}
