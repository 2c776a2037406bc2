package com.example.mymod.sword.client;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.RenderPlayerEvent;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

import org.joml.Vector3f;

/**
 * Draws the Celestial Rift sword on players who hold it, and poses their arms.
 *
 * <p>Registered on every player skin renderer. The sword is placed between the
 * hand and blade points that {@link CelestialRiftChoreo} solves, and
 * {@link #apply} turns the body and swings the model arms toward the same
 * targets.
 */
public final class CelestialRiftLayer
    extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {

    /**
     * The arm pose. Null until client setup creates it.
     */
    private static HumanoidModel.ArmPose pose;

    /**
     * Set while the first-person arm is drawn, so {@link #apply} leaves the
     * model alone there.
     */
    static boolean firstPersonArm;

    public CelestialRiftLayer(RenderLayerParent<AbstractClientPlayer,
        PlayerModel<AbstractClientPlayer>> renderer) {
        super(renderer);
    }

    /**
     * True for any player, local or remote, that {@link CelestialRiftPresentation}
     * reports as holding the sword.
     */
    static boolean holds(LivingEntity entity) {
        // Only players qualify, whatever CelestialRiftPresentation says about other entities.
        return entity instanceof Player && CelestialRiftPresentation.holds(entity);
    }

    /**
     * Whether this layer draws the given stack, i.e. it is the main-hand item of
     * a holding player.
     */
    public static boolean drawsSword(LivingEntity entity, ItemStack stack) {
        // Compared by identity, so only the exact main-hand instance matches, not an equal copy.
        return holds(entity) && stack == entity.m_21205_();
    }

    /**
     * Draws the held sword along the solved hand-to-blade line for a visible
     * player who holds it.
     */
    @Override
    public void m_6494_(PoseStack pose, MultiBufferSource buffer, int light,
                       AbstractClientPlayer entity, float limb, float swing,
                       float partialTicks, float ageInTicks,
                       float netHeadYaw, float headPitch) {

        if (!holds(entity) || entity.m_20145_()) {
            return;
        }

        // apply solves the same frame for the arms, so the sword and the arms follow one set of
        // targets.
        CelestialRiftPresentation.TpFrame frame = CelestialRiftPresentation.tpFrame(
            entity, CelestialRiftPresentation.now(partialTicks));

        // All three points go through model() before placement, so they share one frame.
        Vector3f targetHand = model(frame.solve().hand());
        Vector3f targetBlade = model(frame.solve().blade());
        Vector3f targetFlat = model(frame.flat());

        // These two calls bracket the placement and must stay paired, so its transform does not
        // reach other layers.
        pose.m_85836_();
        CelestialRiftSwordRig.place(pose, targetHand, targetBlade, targetFlat, 0.85F);
        CelestialRiftSwordRig.draw(pose, buffer, light, entity.m_21205_(), entity);
        pose.m_85849_();
    }

    /**
     * Negates all three axes to bring a point into the model frame.
     */
    private static Vector3f model(Vector3f v) {
        // Returns a new vector and leaves the input unchanged.
        return new Vector3f(-v.x, -v.y, -v.z);
    }

    /**
     * Gives players the custom arm pose for the main hand.
     */
    public static final IClientItemExtensions EXTENSIONS = new IClientItemExtensions() {
        @Override
        public HumanoidModel.ArmPose getArmPose(LivingEntity entity, InteractionHand hand,
                                                ItemStack stack) {
            // Null for the off hand or for non-players. pose itself is null until client setup has
            // run.
            return hand == InteractionHand.MAIN_HAND && entity instanceof Player
                ? pose : null;
        }
    };

    private static void apply(HumanoidModel<?> model, LivingEntity entity, HumanoidArm which) {
        // Also skipped while the first-person arm is drawn, so that view keeps its own arm.
        if (firstPersonArm || !holds(entity)) {
            return;
        }
        boolean left = CelestialRiftPresentation.leftHanded(entity);
        // Read as (which == LEFT) != left. It continues only for the arm that is the main arm
        // under the current handedness.
        if (which == HumanoidArm.LEFT != left) {
            return;
        }

        double now = CelestialRiftPresentation.now(Minecraft.m_91087_().m_91296_());
        CelestialRiftPresentation.TpFrame frame = CelestialRiftPresentation.tpFrame(entity, now);
        CelestialRiftChoreo.Solve targets = frame.solve();

        ModelPart main = left ? model.f_102812_ : model.f_102811_;
        ModelPart off = left ? model.f_102811_ : model.f_102812_;

        // Twist the body and move both shoulders around with it.
        float twist = -targets.twist();
        // A near-zero twist is skipped, which leaves the shoulders where the model put them. At
        // twist 0 the formulas would give z 0 and x of -5 and 5.
        if (Math.abs(twist) > 1.0e-4F) {
            model.f_102810_.f_104204_ = twist;
            model.f_102811_.f_104202_ = 5 * Mth.m_14031_(twist);
            model.f_102811_.f_104200_ = -5 * Mth.m_14089_(twist);
            model.f_102812_.f_104202_ = -5 * Mth.m_14031_(twist);
            model.f_102812_.f_104200_ = 5 * Mth.m_14089_(twist);
        }

        main.f_104203_ = targets.rx();
        main.f_104204_ = targets.ry();
        main.f_104205_ = targets.rz();

        // Ease the off arm toward the pose's off-hand angles by the current activity.
        CelestialRiftPresentation.State state = CelestialRiftPresentation.peek(entity.m_19879_());
        // With no state the activity is 0, so the off arm is left as posed.
        float a = state == null ? 0 : CelestialRiftPresentation.activity(state, now);
        if (a > 0.001F) {
            float side = left ? -1 : 1;
            // The pose angles are in degrees and are converted to radians; the spread is mirrored
            // for left-handed players.
            float rx = -frame.pose().offPitch() * ((float) Math.PI / 180F);
            float rz = -side * frame.pose().offSpread() * ((float) Math.PI / 180F);
            // Interpolates from the current angle by a, so at a = 1 the off arm takes the pose
            // angles exactly.
            off.f_104203_ = Mth.m_14179_(a, off.f_104203_, rx);
            off.f_104204_ = Mth.m_14179_(a, off.f_104204_, 0);
            off.f_104205_ = Mth.m_14179_(a, off.f_104205_, rz);
        }

        // Then blend toward the solved off-hand angles by their own weight.
        float w = targets.offWeight();
        if (w > 0.001F) {
            // Applied after the activity blend, so it starts from the already eased angles.
            off.f_104203_ = Mth.m_14179_(w, off.f_104203_, targets.lx());
            off.f_104204_ = Mth.m_14179_(w, off.f_104204_, targets.ly());
            off.f_104205_ = Mth.m_14179_(w, off.f_104205_, targets.lz());
        }
    }

    @Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
    public static final class Frame {
        private Frame() {
        }

        /**
         * Clears the vanilla swing animation values of a holding player before
         * it is rendered.
         */
        @SubscribeEvent
        public static void pre(RenderPlayerEvent.Pre event) {
            if (!holds(event.getEntity())) {
                return;
            }
            // Cleared before every render of a holder, so the layer's pose is not mixed with the
            // vanilla values.
            event.getEntity().f_20921_ = 0;
            event.getEntity().f_20920_ = 0;
        }
    }

    @Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT,
        bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class Setup {
        private Setup() {
        }

        @SubscribeEvent
        public static void clientSetup(FMLClientSetupEvent event) {
            event.enqueueWork(() -> {
                // Created only once, even if setup runs again.
                if (pose == null) {
                    pose = HumanoidModel.ArmPose.create(
                        "FANTASYWEAPONS_CELESTIAL_RIFT",
                        /*two-arm*/ false,
                        CelestialRiftLayer::apply);
                }
            });
        }

        @SuppressWarnings({"rawtypes", "unchecked"})
        @SubscribeEvent
        public static void addLayers(EntityRenderersEvent.AddLayers event) {
            // Add the layer to every player skin renderer.
            for (String skin : event.getSkins()) {
                LivingEntityRenderer<?, ?> r = event.getSkin(skin);
                if (r instanceof PlayerRenderer pr) {
                    // A raw cast is used because the skin renderer's generic type is not known
                    // here.
                    pr.m_115326_(new CelestialRiftLayer((RenderLayerParent) pr));
                }
            }
        }
    }
}
