/*
 * Tracks client-side social animation and floating-text cues per entity id. handle stamps each
 * incoming cue with the shared clientTick, and animation and text return a sample only while the
 * cue's age is within its duration. onClientTick advances clientTick once at each client tick end
 * and prunes expired cues. Whenever f_91073_ changes, it clears both maps and restarts the count
 * at zero, so stamps taken under the old value never mix with new ones.
 */
package com.example.mymod.kingarmor.legion.social.client;

import com.example.mymod.kingarmor.legion.social.LegionSocialAnimation;
import com.example.mymod.networking.LegionSocialVisualPacket;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class ClientLegionSocialState {
    private static final Map<Integer, AnimationState> ANIMATIONS = new HashMap<>();
    private static final Map<Integer, TextState> TEXTS = new HashMap<>();
    private static int clientTick;
    private static Object currentLevel;

    private ClientLegionSocialState() {}

    public static void handle(LegionSocialVisualPacket packet) {
        // A NONE animation or a non-positive duration is ignored, leaving any earlier animation
        // for that entity running.
        if (packet.animation() != LegionSocialAnimation.NONE && packet.animationTicks() > 0) {
            ANIMATIONS.put(packet.entityId(), new AnimationState(
                    packet.animation(),
                    clientTick,
                    packet.animationTicks()));
        }
        if (!packet.text().getString().isEmpty() && packet.textTicks() > 0) {
            TEXTS.put(packet.entityId(), new TextState(
                    packet.text(),
                    clientTick,
                    packet.textTicks()));
        }
    }

    public static AnimationSample animation(int entityId, float partialTick) {
        AnimationState state = ANIMATIONS.get(entityId);
        if (state == null) {
            return AnimationSample.NONE;
        }
        // partialTick makes the age fractional: a cue started at 100, read at 105 with partial
        // 0.5, has age 5.5, and with duration 20 its progress is 0.275.
        float age = clientTick - state.startedAt() + partialTick;
        if (age < 0.0f || age >= state.duration()) {
            return AnimationSample.NONE;
        }
        return new AnimationSample(state.animation(), age / state.duration(), age);
    }

    public static TextSample text(int entityId) {
        TextState state = TEXTS.get(entityId);
        if (state == null) {
            return null;
        }
        int age = clientTick - state.startedAt();
        if (age < 0 || age >= state.duration()) {
            return null;
        }
        int remaining = state.duration() - age;
        // Text fades over its last ten ticks: with 4 ticks remaining alpha is 0.4, and before that
        // it stays 1.
        float alpha = remaining >= 10 ? 1.0f : remaining / 10.0f;
        return new TextSample(state.text(), alpha);
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        Minecraft minecraft = Minecraft.m_91087_();
        // The reset runs before the null check, so a change to a null f_91073_ also drops all
        // cues.
        if (minecraft.f_91073_ != currentLevel) {
            currentLevel = minecraft.f_91073_;
            ANIMATIONS.clear();
            TEXTS.clear();
            clientTick = 0;
        }
        // While f_91073_ is null or m_91104_ returns true, clientTick stays frozen, so cue ages
        // stop growing.
        if (minecraft.f_91073_ == null || minecraft.m_91104_()) {
            return;
        }
        clientTick++;
        ANIMATIONS.values().removeIf(state -> clientTick - state.startedAt() >= state.duration());
        TEXTS.values().removeIf(state -> clientTick - state.startedAt() >= state.duration());
    }

    public record AnimationSample(LegionSocialAnimation animation, float progress, float elapsed) {
        /**
         * Shared inactive sample returned for a missing or expired animation; its active() is
         * false.
         */
        private static final AnimationSample NONE = new AnimationSample(LegionSocialAnimation.NONE, 0.0f, 0.0f);

        public boolean active() {
            return animation != LegionSocialAnimation.NONE;
        }
    }

    public record TextSample(Component text, float alpha) {}

    private record AnimationState(
            LegionSocialAnimation animation,
            int startedAt,
            int duration) {
    }

    private record TextState(Component text, int startedAt, int duration) {}
}
