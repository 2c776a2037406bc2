package com.example.mymod.siegebreaker.client;

import com.example.mymod.siegebreaker.SiegebreakerCombat;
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
 * Draws the Siegebreaker rig on a player holding one, placed along the
 * pose the presentation solves for them.
 */
public final class SiegebreakerLayer extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>>
{
    /** Set while a holder is being rendered, so the item renderer skips
     * its own third-person model. */
    static boolean drawing;

    public SiegebreakerLayer(RenderLayerParent<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> parent)
    {
        super(parent);
    }

    @Override
    public void m_6494_(PoseStack poseStack, MultiBufferSource buffers, int light, AbstractClientPlayer player, float limbSwing, float limbSwingAmount, float partialTick, float ageInTicks, float netHeadYaw, float headPitch)
    {
        if (!SiegebreakerPoses.holds(player) || player.m_20145_())
        {
            return;
        }
        // This uses the same presentation clock as the arm pose, so the rig and the arms agree
        // within a frame.
        double now = SiegebreakerPresentation.now(partialTick);
        SiegebreakerPresentation.TpFrame frame = SiegebreakerPresentation.tpFrame(player, now);
        // Solve points are flipped into model space before the rig is placed on them.
        Vector3f pommel = model(frame.solve().pommel());
        Vector3f haft = model(frame.solve().haft());
        Vector3f aim = model(frame.face());
        // The push/pop pair keeps the rig's placement out of the layers drawn after it.
        poseStack.m_85836_();
        SiegebreakerRig.place(poseStack, pommel, haft, aim, SiegebreakerChoreo.TP_SCALE);
        SiegebreakerRig.draw(poseStack, buffers, light, cloth(player, frame, now), glow(player, now));
        poseStack.m_85849_();
    }

    /** Rig space to model space: all three axes are flipped. */
    private static Vector3f model(Vector3f point)
    {
        // Returns a new vector and leaves the input unchanged.
        return new Vector3f(-point.x, -point.y, -point.z);
    }

    /** Cloth sway: driven by how fast the head turns, plus a slow idle
     * ripple offset per player. */
    static float cloth(AbstractClientPlayer player, SiegebreakerPresentation.TpFrame frame, double now)
    {
        // The head-speed term is clamped to 0..55 and the idle ripple adds ±6, so the result
        // ranges from -6 to 61. The entity id offsets the phase so nearby holders do not sway in
        // step.
        return Mth.m_14036_(frame.headSpeed() * 3.5F, 0F, 55F)
                + Mth.m_14031_((float) now * 0.21F + player.m_19879_()) * 6F;
    }

    /** The brighter of the 县阵 charge and the current presentation tension. */
    static float glow(AbstractClientPlayer player, double now)
    {
        // Charge in 0..100 maps to 0..1, so 45 gives 0.45.
        return Math.max(SiegebreakerCombat.xianzhen(player.m_21205_()) / 100F,
                SiegebreakerPresentation.tension(player.m_19879_(), now));
    }

    @Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class Setup
    {
        private Setup() {}

        @SubscribeEvent
        public static void addLayers(EntityRenderersEvent.AddLayers event)
        {
            // The layer is attached to every player skin renderer. Other renderers in the map are
            // skipped.
            for (String skin : event.getSkins())
            {
                if (event.getSkin(skin) instanceof PlayerRenderer renderer)
                {
                    renderer.m_115326_(new SiegebreakerLayer(renderer));
                }
            }
        }
    }
}
