package com.example.mymod.Divine.colossus.client;

import com.example.mymod.Divine.colossus.ColossusSeatEntity;
import com.example.mymod.client.EntityRenderScope;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderPlayerEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * While you ride a colossus the camera switches from first person to
 * third-person back and eases out to a long distance and up above the
 * monster, so it stays in view.  On dismount the perspective you had before
 * is restored.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
public final class ColossusCamera {

    /** The furthest the lens will go. */
    private static final double FAR = 30.0;
    /** Minimum camera distance while zoomed out. */
    private static final double NEAR = 4.0;
    /** Extra height gained with the pull-back. */
    private static final double ABOVE = 9.0;

    /** Per-tick ease on the zoom while mounted. */
    private static final float EASE_IN = 1 / 50f;
    /** Per-tick ease on the zoom after dismounting; faster than mounting. */
    private static final float EASE_OUT = 3 / 50f;

    private ColossusCamera() {}

    /** Last tick's zoom, so the renderer can interpolate between them. */
    private static float outPrev;
    private static float out;

    private static boolean riding;
    /** The perspective to hand back when you get off. */
    private static CameraType previous;

    // -----------------------------------------------------------------------
    //  Drive the switch.
    // -----------------------------------------------------------------------

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        // Only the END phase counts, so the zoom advances once per tick instead of twice.
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.m_91104_()) return;

        // Saved before any change so the renderer interpolates across exactly one tick.
        outPrev = out;

        // No player (e.g. at the title screen): reset everything.
        if (mc.f_91074_ == null) {
            riding = false;
            previous = null;
            // Both are zeroed so a later session does not start mid-ease or interpolate from a
            // stale value.
            out = outPrev = 0f;
            return;
        }

        int caster = ColossusClient.ridden();
        // A negative result from ridden() means not mounted.
        boolean mounted = caster >= 0;

        // Acts only on the edge of mounting or dismounting, so the saved perspective is taken once
        // per ride.
        if (mounted && !riding) {
            // Remember exactly what was there, so the same perspective comes back.
            previous = mc.f_91066_.m_92176_();
            // The saved perspective is replaced with third-person back only when it passes
            // m_90612_; otherwise it is kept as it is.
            if (previous.m_90612_()) mc.f_91066_.m_92157_(CameraType.THIRD_PERSON_BACK);
        } else if (!mounted && riding && previous != null) {
            mc.f_91066_.m_92157_(previous);
            previous = null;
        }
        riding = mounted;

        // Clamped to 0..1: full zoom takes 50 ticks; easing back at 3/50 takes about 17 ticks.
        out = mounted ? Math.min(1f, out + EASE_IN) : Math.max(0f, out - EASE_OUT);
    }

    // -----------------------------------------------------------------------
    //  The zoom.
    // -----------------------------------------------------------------------

    /**
     * Replaces the third-person camera distance while the local player rides
     * and is the camera entity; otherwise returns {@code desired} unchanged.
     */
    public static double distance(double desired, float pt) {
        Minecraft mc = Minecraft.m_91087_();
        float o = Mth.m_14179_(pt, outPrev, out);
        // At zero zoom, or for any other camera entity, the normal distance is kept.
        if (o <= 0f || mc.f_91074_ == null || mc.m_91288_() != mc.f_91074_) return desired;

        // Smoothstep the zoom, then scale from the player's own distance (at least
        // NEAR) toward FAR.
        float t = o * o * (3 - 2 * o);
        // Smoothstep example: o = 0.25 gives t = 0.15625; o = 0.5 gives t = 0.5.
        return Mth.m_14139_(t, Math.max(desired, NEAR), FAR);
    }

    /** Additional height gained while zooming out.  See {@link #ABOVE}. */
    public static double above(float pt) {
        float t = Mth.m_14179_(pt, outPrev, out);
        // Same smoothstep as the distance, so height and distance move together; o = 0.5 gives 4.5
        // blocks.
        return ABOVE * (t * t * (3 - 2 * t));
    }

    // -----------------------------------------------------------------------
    //  Where the eye actually is.
    // -----------------------------------------------------------------------

    /**
     * Where the rider sits on the colossus, or {@code null} if they are not on
     * a colossus seat or the seat position is unknown.
     */
    public static Vec3 riderPosition(Entity rider, float pt) {
        if (!(rider.m_20202_() instanceof ColossusSeatEntity seat)) return null;
        Vec3 pos = ColossusClient.seat(seat.casterId(), seat.slot(), pt);
        if (pos == null) return null;
        return pos.m_82520_(0, rider.m_6049_(), 0);
    }

    /**
     * Camera eye position for the local player when riding a colossus and
     * acting as the camera entity, or {@code null} otherwise.
     */
    public static Vec3 eye(Entity entity, float pt) {
        Minecraft mc = Minecraft.m_91087_();
        // Only the local player, and only while it is also the camera entity.
        if (entity != mc.f_91074_ || mc.m_91288_() != entity) return null;
        Vec3 pos = riderPosition(entity, pt);
        if (pos == null) return null;
        return pos.m_82520_(0, entity.m_20192_(), 0);
    }

    // -----------------------------------------------------------------------
    //  Move the rendered player onto the seat.
    // -----------------------------------------------------------------------

    /**
     * Translates the player's render pose from their interpolated position onto
     * the seat position, before the player renderer runs.
     */
    @SubscribeEvent
    public static void beforePlayer(RenderPlayerEvent.Pre event) {
        Player player = event.getEntity();
        float pt = event.getPartialTick();
        Vec3 seat = riderPosition(player, pt);
        if (seat == null) return;

        // Seat minus the interpolated position, so translating by it puts the model on the seat.
        Vec3 offset = seat.m_82546_(new Vec3(
                Mth.m_14139_(pt, player.f_19790_, player.m_20185_()),
                Mth.m_14139_(pt, player.f_19791_, player.m_20186_()),
                Mth.m_14139_(pt, player.f_19792_, player.m_20189_())));
        PoseStack poseStack = event.getPoseStack();
        // The translation is applied only when savePose returns true.
        if (EntityRenderScope.savePose(poseStack)) {
            poseStack.m_85837_(offset.f_82479_, offset.f_82480_, offset.f_82481_);
        }
    }

}
