package com.example.mymod.kingarmor.boss.client.arena;

import com.example.mymod.client.ShaderCompat;
import com.example.mymod.kingarmor.boss.ArenaKnightEntity;
import com.example.mymod.kingarmor.boss.ArenaTimeStop;
import com.example.mymod.kingarmor.boss.NewKingArena;
import com.example.mymod.networking.EmberArenaStatePacket;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.gui.overlay.ForgeGui;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

/**
 * Client side of the arena time stop.
 *
 * Affected entities are rendered and ticked as if held at the game time
 * the stop began. While the knight stops time the screen is tinted, and
 * an expanding wave of rings is drawn both when time stops and when it
 * goes on again.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
public final class ArenaTimeStopClient {

    static {
        // Also draw the waves in the late pass used with shader packs.
        ShaderCompat.replayInLatePass(ArenaTimeStopClient::onRender);
    }

    private static final net.minecraft.client.renderer.RenderType GLOW =
            Glow.create();
    /**
     * A buffer source of its own, with 32768 bytes set aside for GLOW, keeps the wave apart from
     * the level's shared buffers.
     */
    private static final net.minecraft.client.renderer.MultiBufferSource.BufferSource
            BUFFERS = net.minecraft.client.renderer.MultiBufferSource.m_109900_(
            java.util.Map.of(GLOW, new com.mojang.blaze3d.vertex.BufferBuilder(32768)),
            new com.mojang.blaze3d.vertex.BufferBuilder(256));

    /** Wave colour when time stops. */
    private static final float[] STILL = {0.72f, 0.84f, 1.00f};
    /** Wave colour when time goes on again. */
    private static final float[] GOLD = {1.00f, 0.84f, 0.50f};
    /** How long the stop wave runs. */
    private static final long WAVE_MS = 1500L;
    /** How long the resume wave runs. */
    private static final long BACK_MS = 900L;

    private static final float TOUCH = 4.5f;

    private record Hold(int side, long untilMs, long frozenTime) {}

    /** Timed holds on one side's units; side -1 holds every side. */
    private static final List<Hold> HOLDS = new ArrayList<>();

    /** The stopping knight, or -1. */
    private static int knightId = -1;
    private static Vec3 knightAt = Vec3.f_82478_;
    /** The gameTime frozen entities are held at. */
    private static long frozenTime;
    /** When time stopped, -1 if it has not stopped. */
    private static long stoppedMs = -1;
    private static long wentOnMs = -1;
    private static Vec3 wentOnAt = Vec3.f_82478_;

    private ArenaTimeStopClient() {}

    /**
     * True only while the knight stops time, not for timed holds.
     */
    public static boolean active() {
        return knightId >= 0;
    }

    /** True while the knight stops time or a running hold covers every side. */
    public static boolean fullStop() {
        if (knightId >= 0) return true;
        long now = Util.m_137550_();
        for (Hold h : HOLDS) if (h.side == -1 && now < h.untilMs) return true;
        return false;
    }

    /** Holds the units of {@code side} (-1: all sides) at the current game
     *  time for {@code durationMs}. */
    static void hold(int side, long durationMs) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) return;
        // Each hold keeps an absolute end time in ms and the game tick its units are held at.
        HOLDS.add(new Hold(side, Util.m_137550_() + durationMs, mc.f_91073_.m_46467_()));
    }

    /** The arena side an entity fights on: its own unit entry first, then
     *  that of a passenger, then that of a projectile's owner. -2 if none. */
    private static int sideOf(Entity e) {
        EmberArenaStatePacket arena = EmberArenaClient.state();
        if (arena == null) return -2;
        for (EmberArenaStatePacket.UnitView u : arena.units()) {
            if (u.entityId() == e.m_19879_()) return u.side();
        }
        for (Entity p : e.m_20197_()) {
            // Passengers with no side are skipped, and the first passenger that has one decides.
            int s = sideOf(p);
            if (s >= 0) return s;
        }
        // The owner check stops a projectile that owns itself from recursing forever.
        if (e instanceof Projectile p && p.m_19749_() != null && p.m_19749_() != e) {
            return sideOf(p.m_19749_());
        }
        return -2;
    }

    /** The tick a client entity is held at, or Long.MIN_VALUE. Players are
     *  never held; only living entities and projectiles are. */
    private static long heldAt(Entity e) {
        if (e instanceof Player) return Long.MIN_VALUE;
        // Early exit before any level lookup when nothing is stopped.
        if (knightId < 0 && HOLDS.isEmpty()) return Long.MIN_VALUE;
        if (!(e instanceof net.minecraft.world.entity.LivingEntity)
                && !(e instanceof Projectile)) return Long.MIN_VALUE;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) return Long.MIN_VALUE;
        // Entities of another level are not held.
        if (e.m_9236_() != mc.f_91073_) return Long.MIN_VALUE;
        // Only the entity the level itself tracks under this id.
        if (mc.f_91073_.m_6815_(e.m_19879_()) != e) return Long.MIN_VALUE;
        // The squared distance is compared with 110 * 110 = 12100, so the radius is 110 blocks.
        // The stopping knight itself is never held.
        if (knightId >= 0 && !(e instanceof ArenaKnightEntity)
                && e.m_20238_(knightAt) < 110.0 * 110.0) {
            return frozenTime;
        }
        // Holds only reach 110 blocks out from the arena's middle.
        if (!HOLDS.isEmpty() && !(e.m_20182_().m_82557_(ArenaVenue.middle()) > 110.0 * 110.0)) {
            long now = Util.m_137550_();
            // Integer.MIN_VALUE marks the side as not yet looked up. sideOf only runs once a
            // running hold that names a single side is met, and at most once per call.
            int side = Integer.MIN_VALUE;
            for (Hold h : HOLDS) {
                if (now >= h.untilMs) continue;
                // Holds are checked in the order they were added, so the first running hold that
                // matches decides the frozen time.
                if (h.side == -1) return h.frozenTime;
                if (side == Integer.MIN_VALUE) {
                    side = sideOf(e);
                }
                if (side == h.side) return h.frozenTime;
            }
        }
        return Long.MIN_VALUE;
    }

    /** The moment an entity's motion renders at: one tick past its frozen
     *  tick while held, level time plus partial tick otherwise. */
    public static double motionTime(Entity e, float partialTick) {
        long h = heldAt(e);
        // A held entity always reports one moment. For example, frozen at tick 1000 it gives
        // 1001.0 on every frame, with no drift from the partial tick.
        return h == Long.MIN_VALUE ? e.m_9236_().m_46467_() + partialTick : h + 1.0;
    }

    public static boolean frozen(Entity e) {
        return heldAt(e) != Long.MIN_VALUE;
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.START) return;
        Minecraft mc = Minecraft.m_91087_();

        long now = Util.m_137550_();
        // Expired holds are pruned here. Between ticks, heldAt and fullStop skip them by their own
        // time check.
        HOLDS.removeIf(h -> now >= h.untilMs);

        // Leaving the arena dimension, or having no level, drops every hold, even those not yet
        // run out.
        if (mc.f_91073_ == null
                || !mc.f_91073_.m_46472_().equals(NewKingArena.DIMENSION)) {
            HOLDS.clear();
        }

        ArenaKnightEntity stopping = null;
        if (mc.f_91073_ != null && mc.f_91073_.m_46472_().equals(NewKingArena.DIMENSION)) {
            for (Entity e : mc.f_91073_.m_104735_()) {
                if (ArenaTimeStop.stopping(e)) {
                    stopping = (ArenaKnightEntity) e;
                    break;
                }
            }
        }

        if (stopping != null) {
            knightAt = stopping.m_20182_();
            // frozenTime and stoppedMs are taken only on the first tick of a stop. Later ticks
            // only follow the knight's position and id.
            if (knightId < 0) {
                // Time stops now: hold everything at the current game time.
                frozenTime = mc.f_91073_.m_46467_();
                stoppedMs = Util.m_137550_();
                // Ends any resume wave still running, so it is not drawn during the new stop.
                wentOnMs = -1;
                ArenaBroadcast.play(SoundEvents.f_11700_, 0.5F, 0.9F);
                ArenaBroadcast.play(SoundEvents.f_11699_, 0.5F, 0.7F);
            }
            knightId = stopping.m_19879_();
        } else if (knightId >= 0) {
            knightId = -1;
            wentOnMs = Util.m_137550_();
            // The resume wave starts from the last position seen while the knight was stopping
            // time.
            wentOnAt = knightAt;
            ArenaBroadcast.play(SoundEvents.f_11699_, 0.85F, 0.6F);
        }
    }

    /** Skips the client-side tick of frozen living entities. */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onLivingTick(LivingEvent.LivingTickEvent event) {
        LivingEntity e = event.getEntity();
        if (!e.m_9236_().m_5776_() || !frozen(e)) return;
        // Undo the age and hurt-time advance of this tick.
        e.f_19797_--;
        // Only counted down while above zero, so it never goes negative.
        if (e.f_20916_ > 0) e.f_20916_--;
        // Runs at the highest priority, so cancelling here skips the entity's own tick.
        event.setCanceled(true);
    }

    /** Draws a held entity with the level's clock set to its held time,
     *  then puts the real clock back. Returns false if the default
     *  rendering should be used. */
    public static boolean redraw(EntityRenderDispatcher dispatcher, Entity entity,
            double x, double y, double z, float yaw, float partialTick,
            PoseStack poseStack, MultiBufferSource buffers, int packedLight) {
        if (drawing) return false; // the nested render call below
        long held = heldAt(entity);
        if (held == Long.MIN_VALUE) return false;

        ClientLevel level = Minecraft.m_91087_().f_91073_;
        long real = level.m_46467_();

        // Set before the nested call so that, when the dispatcher comes back through this method
        // for the same entity, it draws normally instead of recursing without end.
        drawing = true;
        try {
            level.m_104637_(held);
            // The partial tick is fixed at 1.0, so a held entity draws the same pose every frame.
            // This matches the held time plus 1.0 that motionTime returns.
            dispatcher.m_114384_(entity, x, y, z, yaw, 1.0F, poseStack, buffers, packedLight);
        } finally {
            // Restored in finally so that an exception while drawing cannot leave the level clock
            // stuck at the held tick.
            level.m_104637_(real);
            drawing = false;
        }
        return true;
    }

    private static boolean drawing;
    private static Vec3 camera = Vec3.f_82478_;

    // ───────────────────────────── the veil ─────────────────────────────

    /**
     * While the knight stops time: a tint over the whole screen, and bands
     * darkening towards the top and bottom edges.
     */
    public static void renderTint(ForgeGui gui, GuiGraphics graphics,
            float partialTick, int width, int height) {
        float s = tint(partialTick);
        if (s <= 0.01F) return;

        // At full tint the alpha is 0.30 * 255, which truncates to 76.
        graphics.m_280509_(0, 0, width, height, argb(0x1A2030, 0.30F * s));

        // The bands are at least 8 px tall. At a height of 480 they are 80 px, drawn as 40 strips
        // of 2 px at each edge.
        int band = Math.max(8, height / 6);
        for (int i = 0; i < band; i += 2) {
            float t = 1.0F - (float) i / band;      // 1 at the rim, 0 inside
            int c = argb(0x0A0C14, 0.22F * s * t * t);
            graphics.m_280509_(0, i, width, i + 2, c);
            graphics.m_280509_(0, height - i - 2, width, height - i, c);
        }
    }

    /**
     * 0 = no tint, 1 = full tint. Fades in over 450 ms after time stops
     * and back out as the knight's move runs past 4.35 seconds.
     */
    private static float tint(float partialTick) {
        if (knightId >= 0 && stoppedMs >= 0) {
            // The tint fades in linearly: for example, 225 ms after the stop it is at 0.5.
            float fadeIn = Mth.m_14036_((Util.m_137550_() - stoppedMs) / 450.0F, 0.0F, 1.0F);
            Minecraft mc = Minecraft.m_91087_();
            float fadeOut = 1.0F;
            if (mc.f_91073_ != null && mc.f_91073_.m_6815_(knightId) instanceof ArenaKnightEntity knight) {
                // At a moveSeconds of 4.55 the fade-out gives 1 - 0.2 / 0.4 = 0.5. It reaches 0 at
                // 4.75 s.
                fadeOut = 1.0F - Mth.m_14036_((knight.moveSeconds(partialTick) - 4.35F) / 0.4F, 0.0F, 1.0F);
            }
            return fadeIn * fadeOut;
        }
        return 0.0F;
    }

    private static int argb(int rgb, float a) {
        // Alpha is clamped to 0..255 before the shift. The colour is masked to 24 bits so that
        // stray high bits cannot reach the alpha byte.
        int alpha = Mth.m_14045_((int) (a * 255.0F), 0, 255);
        return (alpha << 24) | (rgb & 0xFFFFFF);
    }

    // ───────────────────────────── the wave ─────────────────────────────

    /** Draws the stop and resume waves on their own buffer after weather. */
    @SubscribeEvent
    public static void onRender(RenderLevelStageEvent event) {
        if (com.example.mymod.client.ShaderCompat.skipStage()) return;
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_WEATHER) return;

        long now = Util.m_137550_();
        // The stop wave is cut short if time goes on again before its 1.5 s have run.
        boolean go = stoppedMs >= 0 && now - stoppedMs < WAVE_MS && knightId >= 0;
        boolean back = wentOnMs >= 0 && now - wentOnMs < BACK_MS;
        if (!go && !back) return;

        camera = Minecraft.m_91087_().f_91063_.m_109153_().m_90583_();
        PoseStack pose = event.getPoseStack();
        pose.m_85836_();
        // Moving by minus the camera position lets the ring vertices be given in world
        // coordinates.
        pose.m_85837_(-camera.f_82479_, -camera.f_82480_, -camera.f_82481_);
        try {
            Matrix4f m = com.example.mymod.client.LevelStageMatrix.forStage(pose);
            VertexConsumer vc = BUFFERS.m_6299_(GLOW);

            if (go) {
                wave(vc, m, knightAt, (now - stoppedMs) / (float) WAVE_MS, STILL);
            }

            if (back) {
                float p = (now - wentOnMs) / (float) BACK_MS;
                wave(vc, m, wentOnAt, p, GOLD);
            }
        } finally {
            pose.m_85849_();
        }
        // Flushed straight away on this class's own buffer source, so the wave is drawn in this
        // stage.
        BUFFERS.m_109912_(GLOW);
    }

    /**
     * One expanding wave: two flat rings just above the origin, plus six
     * fainter rings stacked into a dome. All of it fades as progress
     * reaches 1.
     */
    private static void wave(VertexConsumer vc, Matrix4f m, Vec3 origin,
            float progress, float[] color) {
        // Ease out: the wave jumps fast and slows towards its full radius.
        double r = 2.0 + 77.0 * (1.0F - (1.0F - progress) * (1.0F - progress));
        // The fade is quadratic: at progress 0.5 the alpha is down to 0.25.
        float life = (1.0F - progress) * (1.0F - progress);
        double y = origin.f_82480_ + 0.10;

        ring(vc, m, origin.f_82479_, y, origin.f_82481_,
                r - 1.2, r, color, 0.60F * life);
        ring(vc, m, origin.f_82479_, y, origin.f_82481_,
                r * 0.8 - 0.3, r * 0.8, color, 0.35F * life);

        // The dome: rings shrinking with height, fainter towards the top.
        for (int i = 1; i <= 6; i++) {
            double phi = (i / 6.0);     // 0 rim .. 1 crown
            // Each ring's radius follows a circle and its height is half of r * phi, so the dome
            // is half as tall as it is wide. At i = 6 the radius is 0 and the alpha is 0.
            double rr = r * Math.sqrt(1.0 - phi * phi);
            ring(vc, m, origin.f_82479_, origin.f_82480_ + r * phi * 0.5,
                    origin.f_82481_, rr - 0.25, rr, color,
                    0.25F * life * (float) (1.0 - phi));
        }
    }

    /** A flat ring band between two radii, transparent at the inner edge
     *  and at {@code alpha} at the outer one. */
    private static void ring(VertexConsumer vc, Matrix4f m,
            double cx, double y, double cz, double rIn, double rOut,
            float[] color, float alpha) {
        // 64 quads per ring give 256 vertices per ring, and 8 rings give 2048 vertices per wave.
        final int seg = 64;
        float a = Mth.m_14036_(alpha, 0.0F, 1.0F);
        for (int i = 0; i < seg; i++) {
            double a0 = Math.PI * 2.0 * i / seg;
            double a1 = Math.PI * 2.0 * (i + 1) / seg;

            // The vertex order is inner, outer, outer, inner around each segment, and the inner
            // edge has alpha 0 so the band fades inwards.
            vc.m_252986_(m, (float) (cx + Math.cos(a0) * rIn), (float) y, (float) (cz + Math.sin(a0) * rIn))
                    .m_85950_(color[0], color[1], color[2], 0.0F).m_5752_();
            vc.m_252986_(m, (float) (cx + Math.cos(a0) * rOut), (float) y, (float) (cz + Math.sin(a0) * rOut))
                    .m_85950_(color[0], color[1], color[2], a).m_5752_();
            vc.m_252986_(m, (float) (cx + Math.cos(a1) * rOut), (float) y, (float) (cz + Math.sin(a1) * rOut))
                    .m_85950_(color[0], color[1], color[2], a).m_5752_();
            vc.m_252986_(m, (float) (cx + Math.cos(a1) * rIn), (float) y, (float) (cz + Math.sin(a1) * rIn))
                    .m_85950_(color[0], color[1], color[2], 0.0F).m_5752_();
        }
    }

    // ───────────────────────────── the glow ─────────────────────────────

    /** Render type for the wave: position-colour quads without depth
     *  writing. */
    private static final class Glow extends net.minecraft.client.renderer.RenderType {
        private Glow(String name, VertexFormat format,
                VertexFormat.Mode mode, int bufferSize,
                boolean affectsCrumbling, boolean sortOnUpload,
                Runnable setupState, Runnable clearState) {
            super(name, format, mode, bufferSize, affectsCrumbling, sortOnUpload,
                    setupState, clearState);
        }

        static net.minecraft.client.renderer.RenderType create() {
            return net.minecraft.client.renderer.RenderType.m_173215_(
                    "arena_time_stop",
                    DefaultVertexFormat.f_85815_,
                    com.mojang.blaze3d.vertex.VertexFormat.Mode.QUADS, 32 * 1024,
                    false, true,
                    net.minecraft.client.renderer.RenderType.CompositeState.m_110628_()
                            .m_173292_(f_173104_)
                            .m_110685_(f_110136_)
                            .m_110661_(f_110110_)
                            .m_110663_(f_110113_)
                            .m_110687_(f_110115_)
                            .m_110691_(false));
        }
    }

}
