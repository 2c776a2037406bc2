/*
 * Draws an entity's main-hand item posed by a KingChoreo.Solve. The pose is pushed, then moved by
 * the negated hand position in sixteenths and turned by KingChoreo.weaponBasis. It is then scaled
 * and shifted so the weapon's item point at the solve's slide lands on the origin, the item is
 * rendered, and the pose is popped, leaving the caller's stack as it was.
 */
package com.example.mymod.kingarmor.boss.client;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;

/** Renders the entity's main-hand item along a solved weapon pose. */
public final class SolvedWeaponRenderer
{
    private SolvedWeaponRenderer()
    {
    }

    public static void render(LivingEntity entity, KingChoreo.Solve solve, PoseStack pose,
        MultiBufferSource buffer, int light)
    {
        // Same as the scaled overload with a visual scale of 1.
        render(entity, solve, pose, buffer, light, 1.0F);
    }

    public static void render(LivingEntity entity, KingChoreo.Solve solve,
        PoseStack pose, MultiBufferSource buffer, int light, float visualScale)
    {
        KingChoreo.Weapon weapon = solve.weapon();
        pose.m_85836_();
        pose.m_252880_(-solve.hand().x / 16.0F, -solve.hand().y / 16.0F,
            -solve.hand().z / 16.0F);
        Matrix3f rotation = KingChoreo.weaponBasis(solve);
        // The same basis multiplies both matrices of the current entry, the 4x4 one and the 3x3
        // one.
        pose.m_85850_().m_252922_().mul(new Matrix4f(rotation));
        pose.m_85850_().m_252943_().mul(rotation);
        pose.m_85841_(weapon.scale * visualScale, weapon.scale * visualScale,
            weapon.scale * visualScale);
        Vector3f itemPoint = weapon.itemPoint(solve.slide());
        // Applied after scaling, so itemPoint is measured in the weapon's own unscaled units.
        pose.m_252880_(-itemPoint.x, -itemPoint.y, -itemPoint.z);
        Minecraft.m_91087_().m_91291_().m_269491_(entity, entity.m_21205_(),
            ItemDisplayContext.NONE, false, pose, buffer, entity.m_9236_(), light,
            OverlayTexture.f_118083_, entity.m_19879_());
        pose.m_85849_();
    }
}
