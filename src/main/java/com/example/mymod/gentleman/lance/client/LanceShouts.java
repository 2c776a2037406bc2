/*
 * Keeps at most one floating shout per entity id on the client and draws it above that player each
 * frame. Packet cues arrive through cue, which either stores a translated shout with its start
 * time or passes a parry to LanceFx. render runs after each player is drawn, ages the shout
 * against the same LancePresentation clock, animates its rise, bounce and fade, and drops it once
 * it expires. The map is cleared whenever the client's connection object changes, so shouts never
 * carry over between sessions.
 */
package com.example.mymod.gentleman.lance.client;

import com.example.mymod.gentleman.lance.LancePackets;
import com.example.mymod.gentleman.lance.LanceShout;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderPlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Client-side floating shout text drawn above players, cued by lance packets.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
public final class LanceShouts {
    private LanceShouts() {}

    /**
     * Lifetime in LancePresentation clock units: 7 × 8 = 56.
     */
    private static final double LIFE = 7.0 * 8.0;
    private static final int GOLD = 0xFFE9B2;
    private static final int CRIMSON = 0x4A0712;
    private record Shout(Component text, double start) {}
    private static final Map<Integer, Shout> SHOUTS = new HashMap<>();
    /**
     * Last seen connection, compared by identity to detect a new session.
     */
    private static Object connection = null;

    public static void cue(LancePackets.Cue cue) {
        ClientPacketListener current = Minecraft.m_91087_().m_91403_();
        if (current != connection) { connection = current; SHOUTS.clear(); }
        final double now = LancePresentation.now(0f);
        switch (cue.kind()) {
            case 0 -> {
                String key = LanceShout.keyOf(cue.arg());
                // A later shout for the same entity replaces the earlier one, and an arg whose key
                // comes back empty is ignored.
                if (!key.isEmpty()) SHOUTS.put(cue.entityId(), new Shout(Component.m_237115_(key), now));
            }
            case 1 -> LanceFx.parry(cue.entityId());
            default -> {}
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void render(RenderPlayerEvent.Post event) {
        if (SHOUTS.isEmpty()) return;
        Player player = event.getEntity();
        Shout shout = SHOUTS.get(player.m_19879_());
        if (shout == null) return;
        double age = LancePresentation.now(event.getPartialTick()) - shout.start;
        // Entries expire only here, when their player is rendered, or when the connection changes.
        if (age > LIFE || age < -2.0) { SHOUTS.remove(player.m_19879_()); return; }
        if (player.m_20145_()) return; // no letters rain out of vanished names
        Minecraft client = Minecraft.m_91087_();
        Font font = client.f_91062_;
        float rise = (float) Mth.m_14008_(age / 4.0, 0.0, 1.0);
        // Fade stays at 1 until age 44 and reaches 0 at 56. Rise reaches 1 at age 4, so alpha is
        // already full from age 2.5, since 2.5/4 × 1.6 = 1.
        float fade = (float) Mth.m_14008_((LIFE - age) / 12.0, 0.0, 1.0);
        float alpha = Math.min(rise * 1.6f, 1.0f) * fade;
        if (alpha < 0.05f) return;
        // Damped cosine bounce that is 1.45 at age 0 and settles toward 1 as exp(-age/2) shrinks.
        float punch = 1.0f + 0.45f * (float) Math.exp(-age / 2.0) * (float) Math.cos(age * 0.9);
        PoseStack pose = event.getPoseStack();
        pose.m_85836_();
        // above the head, drifting slowly upward with age
        pose.m_85837_(0.0, player.m_20206_() + 1.25 + age * 0.004, 0.0);
        pose.m_252781_(client.m_91290_().m_253208_());
        float scale = 0.045f * punch;
        // Negative x and y flip the camera-facing pose so the text reads upright. At age 0 the
        // scale is 0.045 × 1.45 ≈ 0.065.
        pose.m_85841_(-scale, -scale, scale);
        FormattedCharSequence text = shout.text.m_7532_();
        float x = -font.m_92724_(text) / 2f;
        int a = Math.max(8, (int) (alpha * 255)) << 24;
        font.m_168645_(text, x, 0f, a | GOLD, a | CRIMSON, pose.m_85850_().m_252922_(),
                event.getMultiBufferSource(), 15728880);
        pose.m_85849_();
    }
}
