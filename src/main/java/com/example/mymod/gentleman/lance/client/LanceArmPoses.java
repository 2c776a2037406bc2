package com.example.mymod.gentleman.lance.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

/**
 * A custom arm pose that applies the {@link LanceChoreo} keyframes to humanoid models.
 * Registered during client setup on the mod bus.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class LanceArmPoses {
    /**
     * Null until the client-setup work has run, so pose() can return null before that.
     */
    private static HumanoidModel.ArmPose pose;

    /** Set while the first-person arm is drawn; the pose is skipped then. */
    static boolean firstPersonArm;

    private LanceArmPoses() {}

    @SubscribeEvent
    public static void clientSetup(FMLClientSetupEvent event) {
        // Registration touches the ArmPose's static list — main-thread only.
        event.enqueueWork(() -> {
            // Created once; a repeated setup would otherwise add a second pose under the same
            // name.
            if (pose == null) {
                pose = HumanoidModel.ArmPose.create("FANTASYWEAPONS_LANCE", true, LanceArmPoses::apply);
            }
        });
    }

    static HumanoidModel.ArmPose pose() {
        return pose;
    }

    private static void apply(HumanoidModel<?> model, LivingEntity living, HumanoidArm side) {
        if (firstPersonArm) return;
        boolean left = LancePresentation.leftHanded(living);
        // This runs for each arm; only the holding arm's call continues, and it also sets the
        // other arm.
        if ((side == HumanoidArm.LEFT) != left) return;
        LanceChoreo.Solve solve = LanceChoreo.solve(
                LancePresentation.tpPose(living, LancePresentation.now(Minecraft.m_91087_().m_91296_())),
                left);
        ModelPart armPart = left ? model.f_102812_ : model.f_102811_;
        ModelPart otherArm = left ? model.f_102811_ : model.f_102812_;
        // Turn the whole body with the strike and move both shoulders along with it.
        float body = -solve.twist();
        // A negligible twist leaves the body and shoulders as the model set them. Otherwise both
        // shoulders move on a 5-unit circle: at twist 0 the right sits at x -5, the left at x 5.
        if (Math.abs(body) > 0.0001F) {
            model.f_102810_.f_104204_ = body;
            model.f_102811_.f_104202_ = Mth.m_14031_(body) * 5.0F;
            model.f_102811_.f_104200_ = -Mth.m_14089_(body) * 5.0F;
            model.f_102812_.f_104202_ = -Mth.m_14031_(body) * 5.0F;
            model.f_102812_.f_104200_ = Mth.m_14089_(body) * 5.0F;
        }
        armPart.f_104203_ = solve.rx();
        armPart.f_104204_ = solve.ry();
        armPart.f_104205_ = solve.rz();
        // Blend the off arm toward its keyframe by the solve's weight.
        float counter = solve.offWeight();
        // A weight of 0.001 or less leaves the off arm as the model posed it.
        if (counter > 0.001F) {
            otherArm.f_104203_ = Mth.m_14179_(counter, otherArm.f_104203_, solve.lx());
            otherArm.f_104204_ = Mth.m_14179_(counter, otherArm.f_104204_, solve.ly());
            otherArm.f_104205_ = Mth.m_14179_(counter, otherArm.f_104205_, solve.lz());
        }
    }
}
