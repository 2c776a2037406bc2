package com.example.mymod.siegebreaker.client;

import com.example.mymod.client.EntityRenderScope;
import com.example.mymod.mount.MountEntity;
import com.example.mymod.siegebreaker.SiegebreakerItem;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderPlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Vector3f;

/**
 * Poses a holder's body, legs and arms from the {@link SiegebreakerChoreo}
 * solve, and lowers the body by the stance's drop while rendering.
 */
public final class SiegebreakerPoses
{
    private SiegebreakerPoses() {}

    static boolean holds(LivingEntity entity)
    {
        // Only the main hand counts; a Siegebreaker in the off hand is ignored.
        return entity instanceof Player player && player.m_21205_().m_41720_() instanceof SiegebreakerItem;
    }

    /** Moves a part's pivot to the negated offset. */
    private static void pivot(ModelPart part, Vector3f offset)
    {
        // The offset is negated to match the flip SiegebreakerLayer applies to solve points.
        part.f_104200_ = -offset.x;
        part.f_104201_ = -offset.y;
        part.f_104202_ = -offset.z;
    }

    /** Applies the Siegebreaker stance to a humanoid model whose entity holds one. */
    public static void pose(HumanoidModel<?> model, LivingEntity holder)
    {
        // && binds tighter than ||. A passenger is left alone only when its vehicle is not a
        // MountEntity and no performance is playing. On a MountEntity, or while performing, the
        // stance still applies.
        if (!holds(holder) || holder.m_20159_() && !(holder.m_20202_() instanceof MountEntity) && SiegebreakerPresentation.performance(holder.m_19879_()) == null)
        {
            return; // other passengers keep the vanilla pose unless performing
        }
        float partial = Minecraft.m_91087_().m_91296_();
        double now = SiegebreakerPresentation.now(partial);
        SiegebreakerChoreo.Pose pose = SiegebreakerPresentation.tpPose(holder, now);
        // Handedness decides which arm is main and which leg is front.
        boolean left = SiegebreakerPresentation.leftHanded(holder);
        SiegebreakerChoreo.Solve solve = SiegebreakerChoreo.solve(pose, left);
        float w = SiegebreakerPresentation.activity(holder.m_19879_(), now);

        // A crouch with no move playing keeps the body; the rig only steers the arms.
        boolean free = model.f_102817_ && w < 0.01F;
        if (!free)
        {
            model.f_102810_.f_104203_ = solve.lean();
            model.f_102810_.f_104204_ = -solve.twist();
            pivot(model.f_102810_, solve.neck());
            // Both parts follow the neck pivot, so they stay attached to the leaned body.
            model.f_102808_.f_104200_ = model.f_102809_.f_104200_ = -solve.neck().x;
            model.f_102808_.f_104201_ = model.f_102809_.f_104201_ = -solve.neck().y;
            model.f_102808_.f_104202_ = model.f_102809_.f_104202_ = -solve.neck().z;

            // While a move plays on foot the legs take the stance, eased
            // back by how much the holder is walking.
            if (w > 0.01F && !holder.m_20159_())
            {
                ModelPart front = left ? model.f_102813_ : model.f_102814_;
                ModelPart back = left ? model.f_102814_ : model.f_102813_;
                float d = planted(holder, partial);
                // Leg swing is scaled by activity and footing. With w = 1 and a full walk (d =
                // 0.15), only 15% of the stance is applied.
                front.f_104203_ -= w * solve.frontLeg() * d;
                back.f_104203_ += w * solve.backLeg() * d;
                // Roll eases toward 0 by the same w * d weight.
                front.f_104205_ = Mth.m_14179_(w * d, front.f_104205_, 0F);
                back.f_104205_ = Mth.m_14179_(w * d, back.f_104205_, 0F);
                back.f_104202_ = front.f_104202_ = 0.1F;
                back.f_104201_ = front.f_104201_ = 12F;
            }
        }

        ModelPart main = left ? model.f_102812_ : model.f_102811_;
        ModelPart off = left ? model.f_102811_ : model.f_102812_;
        if (!free)
        {
            pivot(main, solve.mainShoulder());
            pivot(off, solve.offShoulder());
        }
        // The main arm takes the solve in full, even during a free crouch.
        main.f_104203_ = solve.rx();
        main.f_104204_ = solve.ry();
        main.f_104205_ = solve.rz();
        // The off arm follows the solve by its weight; without one it is
        // tucked in while a move plays.
        float offAuthority = solve.offWeight();
        if (offAuthority > 0.001F)
        {
            off.f_104203_ = Mth.m_14179_(offAuthority, off.f_104203_, solve.lx());
            off.f_104204_ = Mth.m_14179_(offAuthority, off.f_104204_, solve.ly());
            off.f_104205_ = Mth.m_14179_(offAuthority, off.f_104205_, solve.lz());
        }
        else if (w > 0.01F)
        {
            // fold mirrors the tuck roll for left-handed holders.
            float fold = left ? -1F : 1F;
            off.f_104203_ = Mth.m_14179_(w, off.f_104203_, -0.35F);
            off.f_104205_ = Mth.m_14179_(w, off.f_104205_, -fold * 0.45F);
        }
    }

    /**
     * How firmly the stance is planted: 1 when standing still, down to
     * 0.15 once the walk animation is fast enough.
     */
    static float planted(LivingEntity holder, float partialTick)
    {
        // Walk speed is scaled by 2.2 and clamped. A speed of 0.2 gives 1 - 0.85 * 0.44 ≈ 0.63,
        // and anything from about 0.45 up gives 0.15.
        return 1F - 0.85F * Mth.m_14036_(holder.f_267362_.m_267711_(partialTick) * 2.2F, 0F, 1F);
    }

    /**
     * How far the body sinks for the current stance, in model pixels;
     * zero when not holding, riding, or with no move playing.
     */
    static float drop(LivingEntity holder, float partialTick)
    {
        if (!holds(holder) || holder.m_20159_())
        {
            return 0F;
        }
        double now = SiegebreakerPresentation.now(partialTick);
        if (SiegebreakerPresentation.activity(holder.m_19879_(), now) <= 0.001F)
        {
            return 0F;
        }
        SiegebreakerChoreo.Pose pose = SiegebreakerPresentation.tpPose(holder, now);
        // The drop is always taken from the right-handed solve, whatever the holder's handedness.
        return SiegebreakerChoreo.solve(pose, false).drop() * planted(holder, partialTick);
    }

    @Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
    public static final class Frame
    {
        private Frame() {}

        /**
         * Marks whether the rig draws this player, restoring the flag
         * afterwards, and lowers the pose stack by the stance's drop.
         */
        @SubscribeEvent
        public static void pre(RenderPlayerEvent.Pre event)
        {
            if (!(event.getEntity() instanceof AbstractClientPlayer player))
            {
                return;
            }
            boolean armed = SiegebreakerPoses.holds(player);
            // The previous value is captured so the restore callback can put it back after this
            // player renders. The flag is changed only when it differs and the restore was
            // registered.
            boolean was = SiegebreakerLayer.drawing;
            PoseStack pose = event.getPoseStack();
            if (armed != was && EntityRenderScope.onRestore(pose, () -> SiegebreakerLayer.drawing = was))
            {
                SiegebreakerLayer.drawing = armed;
            }
            if (!armed)
            {
                return;
            }
            float dropped = drop(player, event.getPartialTick());
            // The body is lowered only when savePose reports true. Dividing by 16 turns model
            // pixels into blocks, so 4 px becomes 0.25.
            if (dropped > 0.01F && EntityRenderScope.savePose(pose))
            {
                pose.m_252880_(0F, -dropped / 16F, 0F);
            }
        }
    }
}
