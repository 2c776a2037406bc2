/*
 * Poses a riding humanoid's arms and head while MeteorVfxRenderer reports glaive data for the
 * entity. pose sets the f_102811_ arm from a MeteorGlaive sample tilted by rearing, then places
 * the f_102812_ arm in an aim, wind-up or follow-through pose, and finally adds pitch to the head
 * and copies it onto f_102809_.
 */
package com.example.mymod.kingarmor.relic.client;

import com.example.mymod.kingarmor.boss.NewKingBossEntity;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.horse.AbstractHorse;

/** 骑乘时手持「陨」的手臂与头部姿态。 */
public final class MeteorRiders {
    private MeteorRiders() {}

    /**
     * Returns 0 when the entity's m_20202_ is not an AbstractHorse; otherwise returns the horse's
     * m_30667_ value for the tick fraction, clamped to 0..1.
     */
    public static float rearing(LivingEntity entity, float partialTick) {
        if (entity.m_20202_() instanceof AbstractHorse horse) {
            return Mth.m_14036_(horse.m_30667_(partialTick), 0f, 1f);
        }
        return 0f;
    }

    public static void pose(HumanoidModel<?> model,
                            LivingEntity entity, float partialTick) {
        if (partialTick == 0f || entity instanceof NewKingBossEntity
                || entity.m_20202_() == null) {
            return;
        }
        float age = Mth.m_14036_(partialTick - entity.f_19797_, 0f, 1f);
        float[] glaive = MeteorVfxRenderer.glaive(entity, age);
        if (glaive == null) {
            return;
        }
        // 正在使用物品时保留原有姿态。
        if (entity.m_6117_()) {
            return;
        }
        boolean holding = MeteorVfxRenderer.isHolding(entity);
        float release = MeteorVfxRenderer.releaseAge(entity, age);
        MeteorGlaive.Pose pose = MeteorGlaive.sample(glaive, partialTick,
                rearing(entity, age));
        model.f_102811_.f_104203_ = pose.armX();
        model.f_102811_.f_104204_ = pose.armY();
        model.f_102811_.f_104205_ = pose.armZ();
        // Extra head pitch applies only for a non-negative glaive[4]: a value of 1.5 gives 0.4 *
        // 0.5 = 0.2, and 3 or more caps it at 0.4.
        float headX = glaive[4] >= 0f ? 0.4f * Mth.m_14036_(glaive[4] / 3f, 0f, 1f) : 0f;
        if (holding || release >= 0f) {
            float aimX = -1.15f + Mth.m_14031_(partialTick * 0.11f) * 0.035f;
            float aimZ = -0.22f;
            float aimY = 0.12f;
            float prepare = MeteorVfxRenderer.preThrowAge(entity, age);
            // The wind-up lasts 7 units of prepare; at 3.5 the eased factor is 0.5, halfway from
            // the aim pose to the raised -3.22 pitch.
            if (holding && prepare >= 0f) {
                float t = ease(prepare / 7f);
                aimX = Mth.m_14179_(t, aimX, -3.22f);
                aimZ = Mth.m_14179_(t, aimZ, -0.34f);
                aimY = Mth.m_14179_(t, aimY, -0.10f);
                headX = Math.max(headX, 0.18f * t);
            }
            if (release >= 0f) {
                // out completes once release reaches 1.9, and settle runs from 4 to 10. It ends on
                // -0.62, -0.18, 0, the same values as the idle branch, so the hand-off is
                // seamless.
                float out = ease((release + 0.3f) / 2.2f);
                float settle = ease((release - 4f) / 6f);
                aimX = Mth.m_14179_(settle, Mth.m_14179_(out, -3.22f, -0.42f), -0.62f);
                aimZ = Mth.m_14179_(settle, Mth.m_14179_(out, -0.34f, 0.10f), 0f);
                aimY = Mth.m_14179_(settle, Mth.m_14179_(out, -0.10f, 0.30f), -0.18f);
                headX = Math.max(headX, Mth.m_14179_(settle, 0.18f + 0.34f * out, 0f));
            }
            model.f_102812_.f_104203_ = aimX;
            model.f_102812_.f_104204_ = aimY;
            model.f_102812_.f_104205_ = aimZ;
        } else {
            model.f_102812_.f_104203_ = -0.62f;
            model.f_102812_.f_104204_ = -0.18f;
            model.f_102812_.f_104205_ = 0f;
        }
        model.f_102808_.f_104203_ += headX;
        model.f_102809_.f_104203_ = model.f_102808_.f_104203_;
    }

    /**
     * Clamped smoothstep: 0 maps to 0, 0.5 to 0.5 and 1 to 1, with a flat slope at both ends.
     */
    private static float ease(float t) {
        float c = Mth.m_14036_(t, 0f, 1f);
        return c * c * (3f - 2f * c);
    }
}
