/*
 * Registers a custom humanoid arm pose and uses it to set a player's arms from TianshuChoreo
 * solutions. Client setup creates the pose once with apply as its callback, and EXTENSIONS returns
 * that pose for a player's main hand. apply reads a third-person frame from TianshuPresentation
 * for the current partial tick, then twists the body and shoulders and sets the weapon arm's
 * rotations from the solve. It then blends the other arm toward a resting pose and finally toward
 * the solved off-arm rotations.
 */
package com.example.mymod.tianshu.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class TianshuArmPoses {
    private static HumanoidModel.ArmPose POSE;
    /**
     * When true, apply returns at once and leaves the model untouched; it is set from elsewhere in
     * the package.
     */
    static boolean firstPersonArm;

    private TianshuArmPoses() {}

    @SubscribeEvent
    public static void clientSetup(FMLClientSetupEvent event) {
        event.enqueueWork(() -> {
            // The null check stops the pose from being created a second time if setup runs again.
            if (POSE == null) POSE = HumanoidModel.ArmPose.create("FANTASYWEAPONS_TIANSHU", false, TianshuArmPoses::apply);
        });
    }

    private static void apply(HumanoidModel<?> model, LivingEntity entity, HumanoidArm arm) {
        if (firstPersonArm) return;
        boolean left = TianshuPresentation.leftHanded(entity);
        // Proceeds only for the arm that matches leftHanded; that single call then poses both
        // arms.
        if ((arm == HumanoidArm.LEFT) != left) return;

        double nowTick = TianshuPresentation.now(Minecraft.m_91087_().m_91296_());
        TianshuPresentation.TpFrame tp = TianshuPresentation.tpFrame(entity, nowTick);
        TianshuChoreo.Solve solve = tp.solve();
        ModelPart weapon = left ? model.f_102812_ : model.f_102811_;
        ModelPart off = left ? model.f_102811_ : model.f_102812_;

        // Twist the torso and move both shoulders along with it.
        float bodyYaw = -solve.twist();
        // A near-zero twist leaves the body and shoulder defaults alone. The right and left
        // shoulder offsets use the same terms with opposite signs, so the shoulders stay mirrored
        // about the body.
        if (Math.abs(bodyYaw) > 1.0e-4F) {
            model.f_102810_.f_104204_ = bodyYaw;
            model.f_102811_.f_104202_ = Mth.m_14031_(bodyYaw) * 5.0F;
            model.f_102811_.f_104200_ = -Mth.m_14089_(bodyYaw) * 5.0F;
            model.f_102812_.f_104202_ = -Mth.m_14031_(bodyYaw) * 5.0F;
            model.f_102812_.f_104200_ = Mth.m_14089_(bodyYaw) * 5.0F;
        }

        weapon.f_104203_ = solve.rx();
        weapon.f_104204_ = solve.ry();
        weapon.f_104205_ = solve.rz();

        float appear = TianshuPresentation.activity(entity.m_19879_(), nowTick);
        if (appear > 0.001F) {
            float side = left ? -1.0F : 1.0F;
            // 0.017453292 converts degrees to radians, and side flips the sign of the spread for
            // left-handed players.
            float restX = -tp.pose().offPitch() * 0.017453292F;
            float restZ = -side * tp.pose().offSpread() * 0.017453292F;
            // Weighted by appear between the current rotation and the rest value, with a rest yaw
            // of 0.
            off.f_104203_ = Mth.m_14179_(appear, off.f_104203_, restX);
            off.f_104204_ = Mth.m_14179_(appear, off.f_104204_, 0.0F);
            off.f_104205_ = Mth.m_14179_(appear, off.f_104205_, restZ);
        }

        float swordHand = solve.offWeight();
        // Runs after the rest blend, so the solved off-arm rotation takes over from the rest pose
        // as offWeight rises.
        if (swordHand > 0.001F) {
            off.f_104203_ = Mth.m_14179_(swordHand, off.f_104203_, solve.lx());
            off.f_104204_ = Mth.m_14179_(swordHand, off.f_104204_, solve.ly());
            off.f_104205_ = Mth.m_14179_(swordHand, off.f_104205_, solve.lz());
        }

    }

    public static final IClientItemExtensions EXTENSIONS = new IClientItemExtensions() {
        @Override
        public HumanoidModel.ArmPose getArmPose(LivingEntity entity, InteractionHand hand, ItemStack stack) {
            // Other hands and non-players get null, which means the default pose.
            return hand == InteractionHand.MAIN_HAND && entity instanceof Player ? POSE : null;
        }
    };
}
