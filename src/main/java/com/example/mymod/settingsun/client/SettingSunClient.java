/*
 * Supplies client item extensions whose armor model hook ignores its arguments and the original
 * model. It always returns one cached model. That model is built on the first request from seven
 * named parts, each with an empty cube list, at a 64 by 32 texture size, and is reused after that.
 */
package com.example.mymod.settingsun.client;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;

/** Replaces the helmet's armor model with an empty humanoid model. */
public final class SettingSunClient {

    /**
     * Null until the first call to empty(), then holds the single shared model.
     */
    private static HumanoidModel<LivingEntity> empty;

    public static final IClientItemExtensions EXTENSIONS = new IClientItemExtensions() {
        @Override
        public HumanoidModel<?> getHumanoidArmorModel(LivingEntity living, ItemStack stack, EquipmentSlot slot,
                HumanoidModel<?> original) {
            return empty();
        }
    };

    private SettingSunClient() {
    }

    private static HumanoidModel<LivingEntity> empty() {
        if (empty == null) {
            MeshDefinition mesh = new MeshDefinition();
            PartDefinition root = mesh.m_171576_();
            // HumanoidModel's constructor looks up each of these parts by name, so all seven must
            // exist, even though each is empty.
            for (String part : new String[]{"head", "hat", "body", "right_arm", "left_arm", "right_leg",
                    "left_leg"}) {
                root.m_171599_(part, CubeListBuilder.m_171558_(), PartPose.f_171404_);
            }
            empty = new HumanoidModel<>(LayerDefinition.m_171565_(mesh, 64, 32).m_171564_());
        }
        return empty;
    }
}
