package com.example.mymod.trident.client;

import com.example.mymod.client.FxBuffers;
import com.example.mymod.client.ShaderCompat;
import com.example.mymod.trident.JudgmentSpear;
import com.example.mymod.trident.appearance.JudgmentLook;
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
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Third-person spear drawn at the posed hand, plus the arm pose that drives it.
 */
public final class JudgmentLayer extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {
    public JudgmentLayer(RenderLayerParent<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> parent) {
        super(parent);
    }

    /**
     * Whether this layer draws the spear for the given stack.
     */
    public static boolean drawsSpear(LivingEntity holder, ItemStack stack) {
        // Identity check: only the exact main-hand stack instance counts, not an equal copy.
        return JudgmentPresentation.holds(holder)
                && stack == holder.m_21205_();
    }

    /**
     * Null until client setup creates it, so armPose returns null before then.
     */
    private static HumanoidModel.ArmPose pose;

    /** draws the spear at the solved hand pose */
    @Override
    public void m_6494_(PoseStack poses, MultiBufferSource src, int light, AbstractClientPlayer p,
            float limb, float limbAmt, float pt, float age, float yaw, float pitch) {
        if (!JudgmentPresentation.holds(p) || p.m_20145_()) return;
        var f = JudgmentPresentation.tpFrame(p, JudgmentPresentation.now(pt));
        var s = f.solve();
        // Either 0 or 1, so the crouch offset below is all or nothing.
        float sneak = p.m_6047_() ? 1f : 0f;
        // pommel offset, shifted for the crouch pose
        var base = new Vector3f(s.pommel()).add(0f, -3.2f * sneak, 2.4f * sneak);
        // model pixels to blocks, negated
        var cancel = new Vec3(-base.x / 16d, -base.y / 16d, -base.z / 16d);
        // The shaft and flat directions are negated to match the negated pommel.
        var drop = new Vec3(-s.shaft().x, -s.shaft().y, -s.shaft().z);
        var roll = new Vec3(-s.flat().x, -s.flat().y, -s.flat().z);
        float length = 2f;
        float flash = f.glow();
        int ember = JudgmentLook.spear(p.m_21205_());
        // a shader pipeline draws world effects later; hand the draw to it
        if (ShaderCompat.deferWorldFx()) {
            // Every value is captured now, so the deferred draw uses this frame's pose data.
            ShaderCompat.defer(poses, (q, flush) ->
                    draw(q, flush, cancel, drop, roll, length, flash, ember));
            return;
        }
        // draw into the effect buffer and flush it right away
        var buf = FxBuffers.get();
        draw(poses, buf, cancel, drop, roll, length, flash, ember);
        buf.m_109911_();
    }

    private static void draw(PoseStack poses, MultiBufferSource flush, Vec3 cancel,
            Vec3 drop, Vec3 roll, float length, float flash, int ember) {
        var pose = poses.m_85850_().m_252922_();
        // Maps the origin of the pose's output space back into local coordinates, giving the
        // viewpoint relative to the spear.
        var inv = new Matrix4f(pose).invert().transformPosition(new Vector3f());
        JudgmentSpear.draw(flush, pose, cancel, drop, roll, length, 1f, flash,
                1f, new Vec3(inv.x, inv.y, inv.z), ember);
    }

    /** custom pose for a player's main hand */
    public static HumanoidModel.ArmPose armPose(LivingEntity holder, InteractionHand hand) {
        // Non-players and the offhand get null.
        return hand == InteractionHand.MAIN_HAND && holder instanceof Player ? pose : null;
    }

    /** registers the arm pose and adds the layer to player renderers */
    @Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class Setup {
        private Setup() {}

        @SubscribeEvent
        public static void clientSetup(FMLClientSetupEvent e) {
            // extending the enum runs on the main thread
            e.enqueueWork(() -> {
                // The guard keeps a second enum constant with the same name from being created.
                if (pose == null) pose = HumanoidModel.ArmPose.create(
                        "FANTASYWEAPONS_JUDGMENT", true, JudgmentLayer::apply);
            });
        }

        // every player skin gets the layer
        @SubscribeEvent
        public static void addLayers(EntityRenderersEvent.AddLayers e) {
            for (var skin : e.getSkins()) {
                if (e.getSkin(skin) instanceof PlayerRenderer renderer) {
                    renderer.m_115326_(new JudgmentLayer(renderer));
                }
            }
        }
    }

    private static void apply(HumanoidModel<?> m, LivingEntity holder, HumanoidArm arm) {
        if (!JudgmentPresentation.holds(holder)) return;
        // only pose from the spear hand's callback
        boolean left = JudgmentPresentation.leftHanded(holder);
        // This reads as (arm == LEFT) != left, so it returns when the callback's arm is not the
        // spear's side.
        if (arm == HumanoidArm.LEFT != left) return;
        var f = JudgmentPresentation.tpFrame(holder, JudgmentPresentation.now(Minecraft.m_91087_().m_91296_()));
        var s = f.solve();
        // twist the body and move the shoulders with it
        ModelPart hand = left ? m.f_102812_ : m.f_102811_;
        ModelPart off = left ? m.f_102811_ : m.f_102812_;
        // Scaled by activity, so an idle frame gives no twist.
        float twist = -s.twist() * f.activity();
        // Tiny twists and crouching keep the default body and shoulder placement.
        if (Math.abs(twist) > 1e-4f && !holder.m_6047_()) {
            m.f_102810_.f_104204_ = twist;
            // The shoulders sit on a radius-5 circle around the body pivot; twist 0 gives right x
            // = -5 and left x = 5.
            m.f_102811_.f_104202_ = Mth.m_14031_(twist) * 5f;
            m.f_102811_.f_104200_ = -Mth.m_14089_(twist) * 5f;
            m.f_102812_.f_104202_ = -Mth.m_14031_(twist) * 5f;
            m.f_102812_.f_104200_ = Mth.m_14089_(twist) * 5f;
        }
        hand.f_104203_ = s.rx();
        hand.f_104204_ = s.ry();
        hand.f_104205_ = s.rz();
        float ow = s.offWeight();
        // Only an empty offhand is blended; ow = 1 takes the solved pose fully, 0.5 goes halfway.
        if (ow > 1e-3f && holder.m_21206_().m_41619_()) {
            // offhand is always right while the spear is left or vice versa
            off.f_104203_ = Mth.m_14179_(ow, off.f_104203_, s.lx());
            off.f_104204_ = Mth.m_14179_(ow, off.f_104204_, s.ly());
            off.f_104205_ = Mth.m_14179_(ow, off.f_104205_, s.lz());
        }
    }
}
