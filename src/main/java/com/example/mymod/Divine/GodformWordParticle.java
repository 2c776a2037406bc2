/*
 * Holds one rising word particle. The constructor places it on a random ring 0.5 to 1.5 blocks
 * around a position, 0.1 higher, and gives it one of three word textures, a lifetime of 40 to 89
 * ticks and a rise of 0.005 to 0.025 per tick. Its owner calls tick once per tick and discards it
 * once isDead returns true.
 */
package com.example.mymod.Divine;

import java.util.Random;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

public class GodformWordParticle {
    /**
     * One generator shared by every particle.
     */
    private static final Random random = new Random();
    private static final ResourceLocation[] WORD_TEXTURES = {
            new ResourceLocation("fantasyweapons", "textures/fx/word01.png"),
            new ResourceLocation("fantasyweapons", "textures/fx/word02.png"),
            new ResourceLocation("fantasyweapons", "textures/fx/word03.png")
    };

    public Vec3 position;
    public final ResourceLocation texture;
    public float age;
    public final float maxAge;
    public final float speed;
    public float alpha;

    public GodformWordParticle(Vec3 playerPos) {
        // 在玩家周围随机位置生成
        double angle = random.nextDouble() * 2 * Math.PI;
        double radius = 0.5 + random.nextDouble();
        this.position = playerPos.m_82520_(Math.cos(angle) * radius, 0.1, Math.sin(angle) * radius);

        // 随机选择一个贴图
        this.texture = WORD_TEXTURES[random.nextInt(WORD_TEXTURES.length)];

        // 随机生命周期和速度
        this.age = 0;
        this.maxAge = 40 + random.nextInt(50); // 2-4.5秒
        this.speed = 0.005f + random.nextFloat() * 0.02f;
        this.alpha = 0;
    }

    public void tick() {
        age++;
        this.position = this.position.m_82520_(0, speed, 0); // 缓慢升起

        // 生命周期管理透明度
        float lifeCycle = age / maxAge;
        if (lifeCycle < 0.25f) { // 淡入
            alpha = lifeCycle / 0.25f;
        } else if (lifeCycle > 0.5f) { // 淡出
            alpha = 1.0f - (lifeCycle - 0.5f) / 0.5f;
        } else { // 保持
            alpha = 1.0f;
        }
        // Clamping keeps alpha within 0 to 1 if tick is called past maxAge.
        alpha = Mth.m_14036_(alpha, 0, 1);
    }

    public boolean isDead() {
        return age >= maxAge;
    }
}
