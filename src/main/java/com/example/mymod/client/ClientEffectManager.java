/*
 * Client-only particle and sound effects, each drawn into the current client level and skipped
 * when that level is null. Teleport impact, chain lightning and sonic boom spawn their particles
 * directly, while the judgmentfall impact is handed to ThunderTridentImpactRenderer.
 */
package com.example.mymod.client;

import com.example.mymod.trident.ThunderTridentImpactRenderer;

import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class ClientEffectManager {

    /**
     * Shared generator for chain lightning and sonic boom; the teleport burst draws from the
     * level's own RandomSource instead.
     */
    private static final Random random = new Random();

    public static void playTeleportImpact(Vec3 center) {
        Level level = Minecraft.m_91087_().f_91073_;
        if (level == null) return;

        RandomSource rand = level.f_46441_;

        int particleCount = 30;
        float radius = 0.8f;

        for (int i = 0; i < particleCount; i++) {
            double theta = rand.m_188500_() * 2 * Math.PI;
            // Halving asin(2u-1) keeps the elevation within plus or minus pi/4, which flattens the
            // burst. Each component is then scaled by the 0.8 radius and by a random factor from
            // 0.5 to 1.
            double phi = Math.asin(2 * rand.m_188500_() - 1) * 0.5;

            double x = Math.cos(theta) * Math.cos(phi) * radius * (0.5 + rand.m_188500_() * 0.5);
            double y = Math.sin(phi) * radius * (0.5 + rand.m_188500_() * 0.5);
            double z = Math.sin(theta) * Math.cos(phi) * radius * (0.5 + rand.m_188500_() * 0.5);

            level.m_7106_(ParticleTypes.f_123810_, center.f_82479_, center.f_82480_ + 0.2, center.f_82481_, x, y, z);
        }

        int ringPoints = 360;
        double ringRadius = 2.5;
        // Stepping by 5 degrees gives 72 particles whose last three arguments trace a horizontal
        // circle of radius 2.5 with a 0.1 vertical part.
        for (int i = 0; i < ringPoints; i += 5) {
            double angle = Math.toRadians(i);
            double ringX = Math.cos(angle) * ringRadius;
            double ringZ = Math.sin(angle) * ringRadius;

            level.m_7106_(ParticleTypes.f_123797_, center.f_82479_, center.f_82480_ + 0.2, center.f_82481_, ringX, 0.1, ringZ);
        }

        level.m_6263_(null, center.f_82479_, center.f_82480_, center.f_82481_, SoundEvents.f_11913_, SoundSource.PLAYERS, 0.8f, 1.5f);
    }

    public static void playChainLightning(Vec3 startPos, Vec3 endPos) {
        Level level = Minecraft.m_91087_().f_91073_;
        if (level == null) return;

        Vec3 direction = endPos.m_82546_(startPos);
        double distance = direction.m_82553_();

        // Endpoints closer than 0.1 produce neither particles nor sounds.
        if (distance < 0.1) return;

        Vec3 step = direction.m_82541_();

        // Five particles per unit of distance: a 2.0 gap gives 10 particles at 0, 0.2 and so on up
        // to 1.8 along the line, never at endPos itself. Gaps from 0.1 up to 0.2 give no particles
        // but still play both sounds.
        int particleCount = (int) (distance * 5);
        for (int i = 0; i < particleCount; i++) {
            Vec3 pos = startPos.m_82549_(step.m_82490_(i / (double) particleCount * distance));

            double offsetX = (random.nextDouble() - 0.5) * 0.2;
            double offsetY = (random.nextDouble() - 0.5) * 0.2;
            double offsetZ = (random.nextDouble() - 0.5) * 0.2;

            level.m_7106_(ParticleTypes.f_175830_, pos.f_82479_ + offsetX, pos.f_82480_ + offsetY, pos.f_82481_ + offsetZ, 0, 0, 0);
        }

        level.m_6263_(null, startPos.f_82479_, startPos.f_82480_, startPos.f_82481_, SoundEvents.f_12521_,
                SoundSource.PLAYERS, 0.5f, 2.0f);
        level.m_6263_(null, endPos.f_82479_, endPos.f_82480_, endPos.f_82481_, SoundEvents.f_11915_,
                SoundSource.PLAYERS, 0.7f, 1.8f);
    }

    public static void createSonicBoom(Vec3 startPos, Vec3 direction, float range) {
        Level level = Minecraft.m_91087_().f_91073_;
        if (level == null) return;

        Vec3 up = new Vec3(0, 1, 0);
        // Falls back to the x axis when m_82556_() of the first result is below 1.0E-4. Up is then
        // rebuilt from direction and the normalized right.
        Vec3 right = direction.m_82537_(up);
        if (right.m_82556_() < 1.0E-4) {
            right = direction.m_82537_(new Vec3(1, 0, 0));
        }
        right = right.m_82541_();
        up = direction.m_82537_(right).m_82541_();

        // A range of 2.0 gives 70 particles. The product is truncated, so ranges below 1/35 give
        // none.
        int particleCount = (int)(35 * range); // 粒子数量随范围缩放
        float currentRange = range;

        for (int i = 0; i < particleCount; i++) {
            double theta = random.nextDouble() * Math.PI * 2;

            // r lies between 1 and range; when range is below 1, it lies between range and 1
            // instead.
            double r = 1.0 + random.nextDouble() * (currentRange - 1.0);

            Vec3 radialOffset = right.m_82490_(Math.cos(theta) * r).m_82549_(up.m_82490_(Math.sin(theta) * r));

            // Every particle starts at startPos and moves outward along its radial offset at speed
            // 0.3 + 0.1 * range, which is 0.5 for a range of 2.
            Vec3 particleVelocity = radialOffset.m_82541_().m_82490_(0.3 + range * 0.1);

            level.m_6493_(ParticleTypes.f_123796_, true,
                    startPos.f_82479_, startPos.f_82480_, startPos.f_82481_,
                    particleVelocity.f_82479_, particleVelocity.f_82480_, particleVelocity.f_82481_);
        }
    }

    public static void createJudgmentfallImpact(Vec3 startPos, Vec3 direction, int family) {
        ThunderTridentImpactRenderer.start(startPos, direction, family);
    }
}
