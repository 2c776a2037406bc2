/*
 * Tilts an entity's rendering by a two-angle lean that MeteorVfxRenderer samples for it, pivoting
 * 1.25 above its mount's position, or its own if it rides nothing. The before handler runs last on
 * the pre-render event and damps the first angle for the local player's mount under one view
 * setting. Leans that are too small are skipped. Otherwise it saves the pose through
 * EntityRenderScope and applies both rotations about the pivot.
 */
package com.example.mymod.kingarmor.relic.client;

import com.example.mymod.client.EntityRenderScope;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLivingEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Vector3f;

/**
 * Tilts a rider around a pivot above its mount by the sampled meteor lean.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
public final class MeteorMountPose {
    /**
     * Read once at class load. Only the exact value "0" disables the effect; an unset variable
     * leaves it on.
     */
    private static final boolean ON = !"0".equals(System.getenv("FW_METEOR_POSE"));
    private static final float PIVOT = 1.25F;

    private MeteorMountPose() {}

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void before(RenderLivingEvent.Pre<?, ?> event) {
        // Lowest priority plus the cancel check means the pose is changed only for renders that
        // every other handler let through.
        if (!ON || event.isCanceled()) return;
        LivingEntity rider = event.getEntity();
        float pt = event.getPartialTick();
        float[] sampled = MeteorVfxRenderer.lean(rider, pt);
        if (sampled == null) return;
        // An unmounted entity uses itself, which gives zero horizontal offset and a pivot PIVOT
        // straight above its own position.
        Entity mount = rider.m_20202_() != null ? rider.m_20202_() : rider;

        // Damp the lean in first person when the local player rides the same mount.
        Minecraft client = Minecraft.m_91087_();
        if (client.f_91074_ != null && client.f_91074_.m_20202_() == mount
                && client.f_91066_.m_92176_().m_90612_()) sampled[0] *= sampled[0] > 0.0F ? 0.22F : 0.5F;
        // When both angles are under 0.4, nothing is saved or rotated.
        if (Math.abs(sampled[0]) < 0.4F && Math.abs(sampled[1]) < 0.4F) return;

        // Mount yaw in radians, interpolated from f_20884_ to f_20883_ for living mounts,
        // otherwise taken from m_5675_.
        float yawRad = (mount instanceof LivingEntity liveMount
                ? Mth.m_14189_(pt, liveMount.f_20884_, liveMount.f_20883_)
                : mount.m_5675_(pt)) * 0.017453292F;
        Vector3f forward = new Vector3f(Mth.m_14089_(yawRad), 0.0F, Mth.m_14031_(yawRad));
        Vector3f strafe = new Vector3f(-Mth.m_14031_(yawRad), 0.0F, Mth.m_14089_(yawRad));
        // Offset from rider to mount, with the same partial-tick interpolation on both, because
        // the stack sits at the rider's origin.
        double dx = Mth.m_14139_(pt, mount.f_19854_, mount.m_20185_()) -
                Mth.m_14139_(pt, rider.f_19854_, rider.m_20185_());
        double dy = Mth.m_14139_(pt, mount.f_19855_, mount.m_20186_()) -
                Mth.m_14139_(pt, rider.f_19855_, rider.m_20186_()) + PIVOT;
        double dz = Mth.m_14139_(pt, mount.f_19856_, mount.m_20189_()) -
                Mth.m_14139_(pt, rider.f_19856_, rider.m_20189_());

        var stack = event.getPoseStack();
        // The stack is changed only after EntityRenderScope.savePose accepts it; if it refuses,
        // the stack is left untouched.
        if (!EntityRenderScope.savePose(stack)) return;
        // Moves to the pivot, tilts by the negated first angle about forward and by the second
        // about strafe, then moves back.
        stack.m_85837_(dx, dy, dz);
        stack.m_252781_(Axis.m_253057_(forward).m_252977_(-sampled[0]));
        stack.m_252781_(Axis.m_253057_(strafe).m_252977_(sampled[1]));
        stack.m_85837_(-dx, -dy, -dz);
    }
}
