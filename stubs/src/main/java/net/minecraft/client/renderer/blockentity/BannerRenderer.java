// Stand-in for Minecraft 1.20.1's net.minecraft.client.renderer.blockentity.BannerRenderer (plain replacement; the real game can't be had here).
package net.minecraft.client.renderer.blockentity;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.datafixers.util.Pair;
import java.util.List;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.resources.model.Material;
import net.minecraft.core.Holder;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.block.entity.BannerPattern;

public class BannerRenderer {
    public static void m_112065_(PoseStack poseStack, MultiBufferSource buffer, int packedLight, int packedOverlay, ModelPart flagPart,
                                 Material flagMaterial, boolean banner, List<Pair<Holder<BannerPattern>, DyeColor>> patterns) {
        // Only the base flag is drawn here; the game then layers each pattern in its dye color.
        flagPart.m_104301_(poseStack, flagMaterial.m_119194_(buffer, net.minecraft.client.renderer.RenderType::m_110446_), packedLight,
                packedOverlay);
    }
}
