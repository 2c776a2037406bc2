/*
 * Supplies the renderer for XuanDuSpearEntity, with each hook returning a constant and reading no
 * entity state.
 */
package com.example.mymod.YingJie.ascension.client;

import com.example.mymod.YingJie.ascension.XuanDuSpearEntity;

import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.InventoryMenu;

/**
 * Invisible renderer: the spear entity is never drawn and casts no shadow.
 */
public final class XuanDuSpearRenderer extends EntityRenderer<XuanDuSpearEntity>
{
    public XuanDuSpearRenderer(EntityRendererProvider.Context context)
    {
        super(context);
        this.f_114477_ = 0.0F;
    }

    @Override
    public boolean m_5523_(XuanDuSpearEntity livingEntity, Frustum camera, double camX, double camY, double camZ)
    {
        return false;
    }

    @Override
    public ResourceLocation m_5478_(XuanDuSpearEntity entity)
    {
        // The abstract method still needs a texture location, so a fixed one from InventoryMenu is
        // returned.
        return InventoryMenu.f_39692_;
    }
}
