/*
 * Plays a looping wind sound that follows an entity and fades with its stride. Each tick it reads
 * the entity's pose sample and eases volume and pitch toward targets derived from step speed. It
 * stops itself when the entity is removed, or once it has been idle for a while and has faded out.
 * It starts almost silent at 0.001 and is placed at the entity 0.90 above its feet.
 */
package com.example.mymod.yukong.client;

import com.example.mymod.MyMod;
import com.example.mymod.yukong.YukongMotionProfile;
import com.example.mymod.yukong.YukongPoseProfile;

import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;

final class YukongWindSound extends AbstractTickableSoundInstance {

    private static final int RELEASE_TICKS = 24;

    private final Entity entity;
    private int idleTicks;

    YukongWindSound(Entity entity) {
        super(MyMod.YUKONG_WIND_SOUND.get(), SoundSource.PLAYERS, SoundInstance.m_235150_());
        this.entity = entity;
        this.f_119578_ = true;
        this.f_119579_ = 0;
        this.f_119573_ = 0.001F;
        this.f_119574_ = 0.90F;
        follow();
    }

    @Override
    public boolean m_7784_() {
        return true;
    }

    @Override
    public void m_7788_() {
        if (entity.m_213877_()) {
            m_119609_();
            return;
        }
        ClientYukongState.PoseSample sample = ClientYukongState.pose(entity.m_19879_(), 0.0F);
        boolean stepping = sample != null && sample.phase() == YukongPoseProfile.Phase.STEP;
        float speed = stepping ? (float) YukongMotionProfile.speedFactor(sample.progress()) : 0.0F;
        // 音量随步伐速度渐升，渐起快、渐落慢。
        float target = stepping ? 0.30F * (0.72F + 0.90F * (speed - 0.84F)) : 0.0F;
        // Volume closes 50% of the gap per tick when rising and 12% when falling. At speed 1.0 the
        // target is 0.30 × (0.72 + 0.90 × 0.16) ≈ 0.259.
        f_119573_ += (target - f_119573_) * (target > f_119573_ ? 0.50F : 0.12F);
        // Pitch closes 25% of the gap per tick toward 0.92 + 0.30 × (speed − 0.84), which is 0.968
        // at speed 1.0, or toward 0.82 when not stepping.
        f_119574_ += ((stepping ? 0.92F + 0.30F * (speed - 0.84F) : 0.82F) - f_119574_) * 0.25F;
        idleTicks = stepping ? 0 : idleTicks + 1;
        // Both conditions must hold: more than 24 ticks without a step, and volume already faded
        // below 0.004.
        if (idleTicks > RELEASE_TICKS && f_119573_ < 0.004F) {
            m_119609_();
            return;
        }
        follow();
    }

    boolean isFor(Entity other) {
        // Stopped instances report false, so the controller's ensureWind replaces them.
        return other == entity && !m_7801_();
    }

    private void follow() {
        f_119575_ = entity.m_20185_();
        f_119576_ = entity.m_20186_() + 0.90D;
        f_119577_ = entity.m_20189_();
    }
}
