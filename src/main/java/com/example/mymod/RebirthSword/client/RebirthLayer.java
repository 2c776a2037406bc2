package com.example.mymod.RebirthSword.client;

import com.example.mymod.MyMod;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.renderer.item.ItemProperties;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.RenderPlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

import org.joml.Vector3f;

/**
 * Third-person layer: the sheath on the hip, the sword in the hand, and the arm
 * pose that holds it. Both read the same {@link RebirthChoreo.Solve}.
 */
public final class RebirthLayer extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {
    public RebirthLayer(RenderLayerParent<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> parent) {
        super(parent);
    }

    // ===== the pose ===================================================================

    /** Whether this entity is a player showing the Rebirth sword. */
    static boolean holds(LivingEntity entity) {
        return entity instanceof Player && RebirthPresentation.holds(entity);
    }

    /** True for the main-hand stack of an entity whose sword this layer draws. */
    public static boolean drawsSword(LivingEntity entity, ItemStack stack) {
        // This is an identity comparison, so only the exact main-hand stack instance qualifies,
        // not an equal copy.
        return holds(entity) && stack == entity.m_21205_();
    }

    /** The custom arm pose for a player's main hand; null otherwise. */
    public static HumanoidModel.ArmPose armPose(LivingEntity entity, InteractionHand hand) {
        // pose stays null until client setup has run, so before then this returns null even for a
        // player's main hand.
        return hand == InteractionHand.MAIN_HAND && entity instanceof Player ? pose : null;
    }

    private static HumanoidModel.ArmPose pose;
    /** While set, {@link #apply} leaves the arms alone. */
    static boolean firstPersonArm;

    private static void apply(HumanoidModel<?> model, LivingEntity entity, HumanoidArm side) {
        if (firstPersonArm || !holds(entity)) return;

        // Called once per arm; only the call for the sword's side poses, and it sets both arms.
        boolean left = RebirthPresentation.leftHanded(entity);
        // For example, a right-handed player (left false) is posed on the RIGHT call and returns
        // early on the LEFT call.
        if ((side == HumanoidArm.LEFT) != left) return;

        double tick = RebirthPresentation.now(Minecraft.m_91087_().m_91296_());
        RebirthPresentation.TpFrame frame = RebirthPresentation.tpFrame(entity, tick);
        RebirthChoreo.Solve s = frame.solve();
        RebirthPresentation.State st = RebirthPresentation.peek(entity.m_19879_());
        // Without render state the blend weight is 0, so the twist and the free-arm pose have no
        // effect.
        float arm = st == null ? 0f : RebirthPresentation.activity(st, tick);

        ModelPart hand = left ? model.f_102812_ : model.f_102811_;
        ModelPart free = left ? model.f_102811_ : model.f_102812_;

        // Turn the body by the solved twist and carry both shoulders around with it.
        float twist = -s.twist() * arm;
        // Negligible twists are skipped so an idle sword leaves the body untouched; a crouching
        // body is never twisted.
        if (Math.abs(twist) > 1e-4f && !entity.m_6047_()) {
            model.f_102810_.f_104204_ = twist;
            // Shoulders ride a circle of radius 5. At twist 0 this gives x -5 for f_102811_ and +5
            // for f_102812_, with z 0 for both; the two stay opposite at any twist.
            model.f_102811_.f_104202_ = Mth.m_14031_(twist) * 5f;
            model.f_102811_.f_104200_ = -Mth.m_14089_(twist) * 5f;
            model.f_102812_.f_104202_ = -Mth.m_14031_(twist) * 5f;
            model.f_102812_.f_104200_ = Mth.m_14089_(twist) * 5f;
        }

        float w = s.handWeight();
        if (w > 0.001f) {
            // Blends from the pose the model already has toward the solved rotation; a weight of 1
            // replaces it outright.
            hand.f_104203_ = Mth.m_14179_(w, hand.f_104203_, s.rx());
            hand.f_104204_ = Mth.m_14179_(w, hand.f_104204_, s.ry());
            hand.f_104205_ = Mth.m_14179_(w, hand.f_104205_, s.rz());
        }

        // 0.017453292 converts degrees to radians. mir flips the spread so it points outward on
        // whichever side the free arm is.
        if (arm > 0.001f && entity.m_21206_().m_41619_()) {
            float mir = left ? -1 : 1;
            free.f_104203_ = Mth.m_14179_(arm, free.f_104203_, -frame.pose().offPitch() * 0.017453292F);
            free.f_104204_ = Mth.m_14179_(arm, free.f_104204_, 0f);
            free.f_104205_ = Mth.m_14179_(arm, free.f_104205_, -mir * frame.pose().offSpread() * 0.017453292F);
        }
    }

    // ===== the blade ==================================================================

    @Override
    @SuppressWarnings("resource")
    public void m_6494_(PoseStack pose, MultiBufferSource buffers, int packed, AbstractClientPlayer entity,
                        float limbSwing, float limbSwingAmount, float partial, float age, float headYaw, float headPitch) {
        if (!holds(entity) || entity.m_20145_()) return;

        double tick = RebirthPresentation.now(partial);
        RebirthPresentation.TpFrame frame = RebirthPresentation.tpFrame(entity, tick);
        RebirthChoreo.Solve s = frame.solve();

        // Crouching shifts the solved points down and forward.
        float crouch = entity.m_6047_() ? 1f : 0f;

        // The sheath, placed at the mouth point.
        pose.m_85836_();
        RebirthRig.place(pose, model(crouched(s.mouth(), crouch)),
            model(s.axis()), model(RebirthChoreo.restingFlat(s.axis(), 180f)), 0.62F);
        RebirthRig.drawSheath(pose, buffers, packed);
        pose.m_85849_();

        // The sword at the grip; the crouch offset fades out as the hand takes over.
        float hand = 1f - s.handWeight();
        // With handWeight 0.5 while crouching, the grip moves 1.6 down and 1.2 forward before the
        // flip. At weight 1 it is not moved.
        Vector3f grip = model(crouched(s.grip(), crouch * hand));
        pose.m_85836_();
        RebirthRig.place(pose, grip, model(s.blade()), model(frame.flat()), 0.62F);
        RebirthRig.drawSword(pose, buffers, packed, frame.glow());
        pose.m_85849_();
    }

    private static Vector3f crouched(Vector3f p, float crouch) {
        // A zero crouch returns the same vector rather than a copy.
        return crouch <= 0f ? p : new Vector3f(p.x, p.y - 3.2f * crouch, p.z + 2.4f * crouch);
    }

    /** Flips a solved point through the origin into the model's frame. */
    private static Vector3f model(Vector3f p) { return new Vector3f(-p.x, -p.y, -p.z); }

    @Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
    public static final class Frame {
        private Frame() {}

        /** Clears the vanilla swing animation while the sword is shown. */
        @SubscribeEvent
        public static void pre(RenderPlayerEvent.Pre event) {
            if (!RebirthLayer.holds(event.getEntity())) return;
            // Both values are zeroed every frame before rendering, so the vanilla swing never
            // shows while the sword is held.
            event.getEntity().f_20921_ = 0;
            event.getEntity().f_20920_ = 0;
        }
    }

    @Mod.EventBusSubscriber(modid = "fantasyweapons", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
    public static final class Setup {
        private Setup() {}

        @SubscribeEvent
        public static void clientSetup(FMLClientSetupEvent event) {
            event.enqueueWork(() -> {
                // Creating the arm pose adds an enum entry, so the null check keeps it to one
                // creation. enqueueWork runs this on the main thread.
                if (pose == null) pose = HumanoidModel.ArmPose.create("FANTASYWEAPONS_REBIRTH", false, RebirthLayer::apply);
                ItemProperties.register(MyMod.MIRROR_SHIELD.get(), new ResourceLocation("blocking"),
                    (stack, level, entity, seed) -> entity != null && entity.m_6117_() && entity.m_21211_() == stack ? 1f : 0f);
            });
        }

        @SubscribeEvent
        public static void addLayers(EntityRenderersEvent.AddLayers event) {
            for (String skin : event.getSkins()) {
                // Only skins whose renderer is a PlayerRenderer get the layer.
                if ((Object) event.getSkin(skin) instanceof PlayerRenderer renderer) {
                    renderer.m_115326_(new RebirthLayer(renderer));
                }
            }
        }
    }
}
