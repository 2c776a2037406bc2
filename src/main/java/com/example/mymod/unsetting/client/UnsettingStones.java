/*
 * Keeps a client-side list of stone lumps launched by UnsettingStonePacket and draws each one
 * along a path from its from point to its to point, lifted by a sine bump. accept adds entries,
 * and tick drops expired or other-level entries and emits trail particles. render draws each live
 * lump after entities as three scaled block models, and out empties the list on logout. Progress
 * through a flight is the level's time value minus start, divided by flight, so all methods share
 * the same clock.
 */
package com.example.mymod.unsetting.client;

import com.example.mymod.client.FxBuffers;
import com.example.mymod.networking.UnsettingStonePacket;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.model.data.ModelData;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Client effects for stone lumps flying in a high arc between two points. */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
public final class UnsettingStones {

    private UnsettingStones() {
    }

    /**
     * One launched lump: start is the time value when flight begins and flight is its length in
     * the same units. side 3 marks a larger lump with more particles, spin is a random start angle
     * in degrees, and size is a scale factor.
     */
    private record Flying(ClientLevel level, Vec3 from, Vec3 to, long start, int flight, int side, float spin,
                          float size) {
    }

    /**
     * Shared by the packet handler and all event handlers; ticking prunes it, and logout or a
     * missing level empties it.
     */
    private static final List<Flying> FLYING = new ArrayList<>();
    private static final Random RANDOM = new Random();

    public static void accept(UnsettingStonePacket packet) {
        Minecraft minecraft = Minecraft.m_91087_();
        // Packets arriving with no level loaded are dropped, because each entry must record the
        // level it belongs to.
        if (minecraft.f_91073_ == null) {
            return;
        }
        // Side 3 lumps get a size from 1.45 to 1.75, all others from 0.9 to 1.25.
        float size = packet.side() == 3 ? 1.45F + RANDOM.nextFloat() * 0.3F : 0.9F + RANDOM.nextFloat() * 0.35F;
        FLYING.add(new Flying(minecraft.f_91073_, packet.from(), packet.to(), packet.start(), packet.flight(), packet.side(),
                RANDOM.nextFloat() * 360.0F, size));
    }

    /**
     * Position at progress t: the vertical offset sin(πt)·18 − 0.5 is −0.5 at t = 0 and t = 1 and
     * 17.5 at t = 0.5, which sets the arc height.
     */
    private static Vec3 at(Flying f, double t) {
        return f.from().m_165921_(f.to(), t).m_82520_(0.0D, Math.sin(Math.PI * t) * 18.0D - 0.5D, 0.0D);
    }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        Minecraft minecraft = Minecraft.m_91087_();
        // Runs once per tick, in the END phase, and not while m_91104_ reports true.
        if (event.phase != TickEvent.Phase.END || minecraft.m_91104_()) {
            return;
        }
        // With no level the session is gone, so stale lumps are discarded.
        if (minecraft.f_91073_ == null) {
            FLYING.clear();
            return;
        }
        long now = minecraft.f_91073_.m_46467_();
        // Entries from another level or with elapsed time beyond flight are dropped; entries whose
        // start lies in the future stay and are skipped below until t reaches 0.
        FLYING.removeIf(f -> f.level() != minecraft.f_91073_ || now - f.start() > f.flight());
        for (Flying f : FLYING) {
            double t = (now - f.start()) / (double) f.flight();
            if (t < 0.0D) {
                continue;
            }
            Vec3 pos = at(f, t);
            // A second sample 0.03 behind t gives an approximate heading; at t = 0 both samples
            // coincide and the direction is zero.
            Vec3 prev = at(f, Math.max(0.0D, t - 0.03D));
            Vec3 flightDirection = pos.m_82546_(prev);
            boolean last = f.side() == 3;
            // Side 3 lumps shed four jittered particles per tick and others two, each drifting
            // against the flight direction with a small upward bias.
            for (int p = 0; p < (last ? 4 : 2); p++) {
                minecraft.f_91073_.m_6493_(ParticleTypes.f_123744_, true,
                        pos.f_82479_ + RANDOM.nextGaussian() * 0.3D, pos.f_82480_ + RANDOM.nextGaussian() * 0.3D,
                        pos.f_82481_ + RANDOM.nextGaussian() * 0.3D,
                        -flightDirection.f_82479_ * 0.05D, -flightDirection.f_82480_ * 0.05D + 0.02D, -flightDirection.f_82481_ * 0.05D);
            }
            minecraft.f_91073_.m_6493_(ParticleTypes.f_123755_, true, pos.f_82479_, pos.f_82480_, pos.f_82481_, -flightDirection.f_82479_ * 0.03D, 0.03D, -flightDirection.f_82481_ * 0.03D);
            if (last) {
                minecraft.f_91073_.m_6493_(ParticleTypes.f_123756_, true, pos.f_82479_, pos.f_82480_, pos.f_82481_, 0.0D, 0.0D, 0.0D);
            }
            // This particle appears only on even time values, which halves its rate.
            if ((now & 1L) == 0L) {
                minecraft.f_91073_.m_6493_(ParticleTypes.f_123777_, true, prev.f_82479_, prev.f_82480_, prev.f_82481_, 0.0D, 0.015D, 0.0D);
            }
        }
    }

    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        // Nothing is drawn outside the AFTER_ENTITIES stage or when the list is empty.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES || FLYING.isEmpty()) {
            return;
        }
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ == null) {
            return;
        }
        // Adding the partial tick moves lumps smoothly between ticks.
        double time = minecraft.f_91073_.m_46467_() + event.getPartialTick();
        Vec3 camera = event.getCamera().m_90583_();
        PoseStack poseStack = event.getPoseStack();
        MultiBufferSource.BufferSource source = FxBuffers.get();
        BlockState crust = Blocks.f_50652_.m_49966_();
        BlockState magma = Blocks.f_50450_.m_49966_();
        for (Flying f : FLYING) {
            if (f.level() != minecraft.f_91073_) {
                continue;
            }
            double t = (time - f.start()) / f.flight();
            // Unlike tick, render also hides lumps past t = 1 that tick has not yet removed.
            if (t < 0.0D || t > 1.0D) {
                continue;
            }
            Vec3 pos = at(f, t);
            // Spin advances 14 degrees per unit of elapsed time on top of the random start angle.
            float rot = f.spin() + (float) (time - f.start()) * 14.0F;
            int light = LevelRenderer.m_109541_(minecraft.f_91073_, BlockPos.m_274446_(pos));
            poseStack.m_85836_();
            // The pose stack is positioned relative to the camera, so the world position is offset
            // by the camera position.
            poseStack.m_85837_(pos.f_82479_ - camera.f_82479_, pos.f_82480_ - camera.f_82480_, pos.f_82481_ - camera.f_82481_);
            poseStack.m_252781_(Axis.f_252436_.m_252977_(f.spin()));
            poseStack.m_252781_(Axis.f_252529_.m_252977_(rot));
            // Three overlapping lumps at different scales, angles and offsets build one irregular
            // rock; the third uses a fixed light value instead of the sampled one.
            lump(minecraft, poseStack, source, crust, light, f.size() * 1.25F, 0.0F, 0.0F, 0.0F);
            lump(minecraft, poseStack, source, crust, light, f.size() * 1.05F, 37F, 22F, 0.15F);
            lump(minecraft, poseStack, source, magma, 15728880, f.size() * 1.12F, 19F, 61F, -0.1F);
            poseStack.m_85849_();
        }
        // Flushes the batched geometry once per frame, after all lumps are queued, with the same
        // render type the lumps used.
        source.m_109912_(RenderType.m_110451_());
    }

    /**
     * Each lump pushes and pops its own transform so lumps do not affect each other; the final
     * −0.5 shift centres the unit block model on the origin, so rotation and scale act around its
     * middle.
     */
    private static void lump(Minecraft minecraft, PoseStack poseStack, MultiBufferSource source, BlockState state, int light, float scale, float yaw, float pitch, float yOffset) {
        poseStack.m_85836_();
        poseStack.m_252781_(Axis.f_252436_.m_252977_(yaw));
        poseStack.m_252781_(Axis.f_252403_.m_252977_(pitch));
        poseStack.m_252880_(0.0F, yOffset, 0.0F);
        poseStack.m_85841_(scale, scale, scale);
        poseStack.m_85837_(-0.5D, -0.5D, -0.5D);
        minecraft.m_91289_().renderSingleBlock(state, poseStack, source, light, OverlayTexture.f_118083_,
                ModelData.EMPTY, RenderType.m_110451_());
        poseStack.m_85849_();
    }

    @SubscribeEvent
    public static void out(ClientPlayerNetworkEvent.LoggingOut event) {
        // Entries hold a level reference, so the list is emptied on logout.
        FLYING.clear();
    }
}
