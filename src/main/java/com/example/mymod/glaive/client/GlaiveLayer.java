package com.example.mymod.glaive.client;

import com.example.mymod.glaive.appearance.GlaiveLook;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Vector3f;

/**
 * The third-person glaive: the same {@link GlaiveRig} the other views use, placed along the pose solved
 * for the player.
 */
public final class GlaiveLayer extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {

    /**
     * Whether the player being rendered holds a glaive, so this layer draws it. {@link GlaiveItemRenderer}
     * reads it and skips its third-person hand render while it is set.
     */
    static boolean drawing;

    public GlaiveLayer(
            RenderLayerParent<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> parent) {
        super(parent);
    }

    @Override
    public void m_6494_(
            PoseStack poseStack,
            MultiBufferSource buffers,
            int packedLight,
            AbstractClientPlayer player,
            float limbSwing,
            float limbSwingAmount,
            float partialTick,
            float ageInTicks,
            float netHeadYaw,
            float headPitch) {
        // Draws nothing unless a glaive is in the main hand. Also draws nothing while
        // player.m_20145_() is true.
        if (!GlaivePoses.holds(player) || player.m_20145_()) {
            return;
        }

        // One time value feeds the frame, the cord and the rig, so all three agree within this
        // render.
        double time = GlaivePresentation.now(partialTick);
        GlaivePresentation.TpFrame frame = GlaivePresentation.tpFrame(player, time);

        // The solved points are negated by model before placement.
        Vector3f butt = model(frame.solve().butt());
        Vector3f haft = model(frame.solve().haft());
        Vector3f edge = model(frame.edge());

        poseStack.m_85836_();
        GlaiveRig.place(poseStack, butt, haft, edge, 0.7F);
        // 0 is the fallback passed to unpack.
        int look = GlaiveLook.unpack(GlaiveLook.of(player), 0);
        // Blade speed is passed to the rig divided by 40, e.g. 20 gives 0.5.
        GlaiveRig.draw(poseStack, buffers, packedLight, cord(player, frame.bladeSpeed(), time),
                look, frame.bladeSpeed() / 40.0F, time);
        poseStack.m_85849_();
    }

    /** Negate into model space. */
    private static Vector3f model(Vector3f aim) {
        return new Vector3f(-aim.x, -aim.y, -aim.z);
    }

    /**
     * The cord value for the rig: grows with blade speed up to a clamp, plus a slow per-player wobble.
     */
    static float cord(AbstractClientPlayer player, float speed, double time) {
        // Speed times 2.4 is clamped to 0..70, so speeds above about 29.2 add nothing more. The
        // sine adds ±7, so the result spans -7..77.
        float gait = Mth.m_14036_(speed * 2.4F, 0.0F, 70.0F);
        // The entity id shifts the phase so players do not wobble in step. The wobble repeats
        // every 2π/0.23, about 27.3 time units.
        return gait + Mth.m_14031_((float) time * 0.23F + player.m_19879_()) * 7.0F;
    }

    @Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class Setup {
        private Setup() {
        }

        @SubscribeEvent
        public static void addLayers(EntityRenderersEvent.AddLayers event) {
            // Adds the layer to every skin whose renderer is a PlayerRenderer. Other renderers are
            // skipped.
            for (String skin : event.getSkins()) {
                if (event.getSkin(skin) instanceof PlayerRenderer renderer) {
                    renderer.m_115326_(new GlaiveLayer(renderer));
                }
            }
        }
    }
}
