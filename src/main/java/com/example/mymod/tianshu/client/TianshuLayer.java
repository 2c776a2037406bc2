/*
 * Draws the held sword on every third-person player model. Setup adds one layer to each player
 * skin renderer on the mod bus. Each render asks TianshuPresentation for the solved hand, blade
 * and flat, flips them into model space and places the rig at scale 0.85. Frame zeroes two vanilla
 * animation fields for holders before rendering.
 */
package com.example.mymod.tianshu.client;

import com.example.mymod.tianshu.TianshuEdictSwordItem;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.RenderPlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Vector3f;

/**
 * Third-person layer that draws the Tianshu sword from the solved hand pose.
 */
public final class TianshuLayer extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {

    public TianshuLayer(RenderLayerParent<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> parent) {
        super(parent);
    }

    /** Whether this is a player holding the sword in the main hand. */
    static boolean holds(LivingEntity entity) {
        return entity instanceof Player && entity.m_21205_().m_41720_() instanceof TianshuEdictSwordItem;
    }

    /** Whether this stack is the held sword that this layer draws. */
    public static boolean drawsSword(LivingEntity entity, ItemStack stack) {
        // This compares references, so only the exact main-hand stack instance matches, not an
        // equal copy.
        return holds(entity) && stack == entity.m_21205_();
    }

    @Override
    public void m_6494_(PoseStack pose, MultiBufferSource buffers, int light, AbstractClientPlayer player,
                       float swing, float speed, float partial, float age, float head, float pitch) {
        // Invisible holders get no sword.
        if (!holds(player) || player.m_20145_()) return;

        TianshuPresentation.TpFrame frame = TianshuPresentation.tpFrame(
                player, TianshuPresentation.now(partial));

        Vector3f hand = model(frame.solve().hand());
        Vector3f blade = model(frame.solve().blade());
        Vector3f flat = model(frame.flat());

        pose.m_85836_();
        TianshuSwordRig.place(pose, hand, blade, flat, 0.85f);
        TianshuSwordRig.draw(pose, buffers, light, player.m_19879_());
        pose.m_85849_();
    }

    private static Vector3f model(Vector3f v) {
        // All three axes are negated, which mirrors solve space through the origin into model
        // space.
        return new Vector3f(-v.x, -v.y, -v.z);
    }

    @Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
    public static final class Frame {
        private Frame() {}

        /** Zeroes these vanilla animation fields for sword holders before the player renders. */
        @SubscribeEvent
        public static void pre(RenderPlayerEvent.Pre event) {
            if (!holds(event.getEntity())) return;
            event.getEntity().f_20921_ = 0f;
            event.getEntity().f_20920_ = 0f;
        }
    }

    @Mod.EventBusSubscriber(modid = "fantasyweapons",
            bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
    public static final class Setup {
        private Setup() {}

        @SubscribeEvent
        public static void addLayers(EntityRenderersEvent.AddLayers event) {
            // Each skin type gets its own PlayerRenderer, so each gets a separate layer instance.
            for (String type : event.getSkins()) {
                if (event.getSkin(type) instanceof PlayerRenderer renderer) {
                    renderer.m_115326_(new TianshuLayer(renderer));
                }
            }
        }
    }
}
