/*
 * Draws nothing for YingJieProjectile, and during client setup registers renderers for it and
 * several related projectiles.
 */
package com.example.mymod.YingJie;

import com.example.mymod.ModEntityTypes;
import com.example.mymod.Superlight.client.LightArrowRenderer;
import com.example.mymod.YingJie.ascension.client.XuanDuSpearRenderer;
import com.example.mymod.celestial.client.CelestialArrowRenderer;

import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.EntityRenderers;
import net.minecraft.client.renderer.entity.TippableArrowRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

public final class YingJieProjectileRenderer extends EntityRenderer<YingJieProjectile> {

    public YingJieProjectileRenderer(EntityRendererProvider.Context context) {
        super(context);
        // A zero shadow radius keeps a shadow from appearing under a bolt that is never drawn.
        this.f_114477_ = 0.0F;
    }

    @Override
    public boolean m_5523_(YingJieProjectile projectile, Frustum frustum, double camX, double camY, double camZ) {
        // Returning false makes the renderer skip this entity on every frame, whatever the frustum
        // or camera position.
        return false;
    }

    @Override
    public ResourceLocation m_5478_(YingJieProjectile projectile) {
        // A texture must still be returned; the block atlas serves because nothing is drawn with
        // it.
        return InventoryMenu.f_39692_;
    }

    @Mod.EventBusSubscriber(modid = "fantasyweapons", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
    public static final class ModClientSetup {
        private ModClientSetup() {}

        @SubscribeEvent
        public static void onClientSetup(FMLClientSetupEvent event) {
            // Registration is queued with enqueueWork so that it runs on the main thread rather
            // than the thread that fired the setup event.
            event.enqueueWork(() -> {
                EntityRenderers.m_174036_(ModEntityTypes.YING_JIE_PROJECTILE.get(), YingJieProjectileRenderer::new);
                EntityRenderers.m_174036_(ModEntityTypes.LIGHT_ARROW.get(),
                        LightArrowRenderer::new);
                EntityRenderers.m_174036_(ModEntityTypes.CELESTIAL_ARROW.get(),
                        CelestialArrowRenderer::new);
                EntityRenderers.m_174036_((EntityType) ModEntityTypes.CELESTIAL_BLACK_ARROW.get(),
                        TippableArrowRenderer::new);
                EntityRenderers.m_174036_(ModEntityTypes.XUAN_DU_SPEAR.get(),
                        XuanDuSpearRenderer::new);
            });
        }
    }
}
