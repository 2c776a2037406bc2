/*
 * Draws glowing discs and rings during the AFTER_WEATHER stage while the client is in an ember
 * arena. Each living unit in the arena snapshot gets them in its side's color, the unit under the
 * cursor gets a pulsing highlight, and the targeted block gets a placement marker while placing in
 * EDIT. onRender is reached through the Forge event bus and also through ShaderCompat's late-pass
 * replay, and ShaderCompat.skipStage can turn a pass away. All shapes go through one
 * KingFxPainter, which is finished in a finally block.
 */
package com.example.mymod.kingarmor.boss.client;

import com.example.mymod.client.ShaderCompat;
import com.example.mymod.kingarmor.boss.EmberArenaKinds;
import com.example.mymod.kingarmor.boss.client.arena.EmberArenaClient;
import com.example.mymod.networking.EmberArenaStatePacket;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Draws the arena's unit rings, the highlighted unit under the cursor and the placement
 * cursor while the player is in an ember arena.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
public final class EmberArenaFieldFx {
    /**
     * The color used for the aimed unit, as 0 to 1 RGB.
     */
    private static final float[] REMOVE = {1.0f, 0.25f, 0.20f};

    static {
        // Also hooks onRender into ShaderCompat's late pass when the class loads.
        ShaderCompat.replayInLatePass(EmberArenaFieldFx::onRender);
    }


    private EmberArenaFieldFx() {}

    private static float[] rgb(int packed) {
        // Unpacks 0xRRGGBB into 0 to 1 floats, ignoring higher bits. For example, 0xFF8000 becomes
        // {1.0, 0.502, 0.0}.
        return new float[]{((packed >> 16) & 0xff) / 255f, ((packed >> 8) & 0xff) / 255f, (packed & 0xff) / 255f};
    }

    @SubscribeEvent
    public static void onRender(RenderLevelStageEvent event) {
        if (ShaderCompat.skipStage()) return;
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_WEATHER || !EmberArenaClient.inArena()) return;
        EmberArenaStatePacket snap = EmberArenaClient.state();
        Minecraft mc = Minecraft.m_91087_();
        if (snap == null || mc.f_91073_ == null || mc.f_91074_ == null) return;
        boolean planning = snap.state() == EmberArenaKinds.State.EDIT
                || snap.state() == EmberArenaKinds.State.COUNTDOWN;
        // Unit rings always show while planning (EDIT or COUNTDOWN), and otherwise only while
        // marks are on.
        boolean unitRings = planning || EmberArenaClient.marks();
        // The placement cursor needs both placing mode and the EDIT state.
        boolean ghost = EmberArenaClient.placing() && snap.state() == EmberArenaKinds.State.EDIT;
        if (!unitRings && !ghost) return;
        float pt = event.getPartialTick();
        // Ticks plus the partial tick drive the pulse waves below.
        double now = mc.f_91073_.m_46467_() + pt;
        Camera camera = mc.f_91063_.m_109153_();
        // The painter is positioned from the camera, and the finally block finishes it even if
        // drawing throws.
        KingFxPainter kp = KingFxPainter.begin(event.getPoseStack(), camera.m_90583_());
        try {
        Entity aimed = ghost ? EmberArenaClient.aimed() : null;
        for (var u : snap.units()) {
            // Skips ids the client level does not resolve to a living entity, and entities failing
            // m_6084_.
            if (!(mc.f_91073_.m_6815_(u.entityId()) instanceof LivingEntity le) || !le.m_6084_()) continue;
            Vec3 at = le.m_20318_(pt).m_82520_(0, 0.04, 0);
            // The radius is half the width value plus 0.5, so a width of 0.6 gives 0.8.
            double w = le.m_20205_() * 0.5 + 0.5;
            if (le == aimed) {
                // The unit under the cursor, pulsing in the removal color.
                float wave = 0.65f + 0.35f * Mth.m_14031_((float) now * 0.5f);
                kp.disc(kp.glow, at, w + 0.2, REMOVE, 0.28f * wave, 0.0f, 32);
                kp.ring(kp.glow, at, w + 0.2, 0.160, REMOVE, 0.9f * wave, 40);
                continue;
            }
            if (!unitRings) continue;
            // The side index is held to 0 or 1, so an out-of-range value still picks a color.
            float[] c = rgb(EmberArenaKinds.Side.values()[Mth.m_14045_(u.side(), 0, 1)].color);
            // Rings are dimmed to 60% outside planning.
            float part = planning ? 1.0f : 0.6f;
            kp.disc(kp.glow, at, w, c, 0.16f * part, 0.0f, 28);
            kp.ring(kp.glow, at, w, 0.120, c, 0.70f * part, 36);
        }
        // The placement cursor on the block you face, in the placing side's color.
        if (ghost && aimed == null) {
            HitResult hit = mc.f_91074_.m_19907_(64.0, pt, false);
            if (hit instanceof BlockHitResult bh && hit.m_6662_() == HitResult.Type.BLOCK) {
                Vec3 face = bh.m_82450_();
                // On a top face the hit height is kept. On any other face the marker sits at the
                // top of the hit block, its y + 1.
                double y = bh.m_82434_() == Direction.UP ? face.f_82480_ : bh.m_82425_().m_123342_() + 1;
                Vec3 at = new Vec3(face.f_82479_, y + 0.05, face.f_82481_);
                float[] c = rgb(EmberArenaClient.placingSide().color);
                // bloom swings between 0.5 and 1.0, at half the highlight's rate.
                float bloom = 0.75f + 0.25f * Mth.m_14031_((float) now * 0.25f);
                // Unique units get a wider marker, 0.95 against 0.70.
                double w = EmberArenaClient.placingUnit().unique ? 0.95 : 0.70;
                kp.disc(kp.glow, at, w, c, 0.22f * bloom, 0.0f, 32);
                kp.ring(kp.glow, at, w, 0.140, c, 0.85f * bloom, 40);
                // An inner ring at 55% of the radius, and then an 8-sided wall 2.2 tall.
                kp.ring(kp.glow, at, w * 0.55, 0.060, c, 0.50f * bloom, 28);
                kp.wall(kp.glow, at, 0.080, 2.2, c, 0.45f * bloom, 0.0f, 8);
            }
        }
        } finally { kp.finish(); }
    }

}
