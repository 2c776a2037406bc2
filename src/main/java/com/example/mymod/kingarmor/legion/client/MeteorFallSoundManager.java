/*
 * Plays a meteor-fall sound for each summon id on the client, moving it with the meteor entity
 * while that entity exists. update replaces any sound already held for the same id, so repeated
 * calls restart the sound rather than stack copies. The tick handler drops finished sounds from
 * the map, and logging out stops and forgets all of them.
 */
package com.example.mymod.kingarmor.legion.client;

import com.example.mymod.MyMod;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class MeteorFallSoundManager {
    /**
     * Upper limit on a sound's life: 245 ticks, about 12.25 seconds at 20 ticks per second.
     */
    private static final int MAX_SOUND_TICKS = 245;
    private static final Map<UUID, MeteorFallSoundInstance> ACTIVE_SOUNDS = new HashMap<>();

    /**
     * Stops any sound for this id first; with active false the call does nothing more, so it also
     * serves as a stop.
     */
    public static void update(UUID summonId, int entityId, boolean active, double x, double y,
            double z) {
        stop(summonId);
        if (!active) return;

        MeteorFallSoundInstance sound = new MeteorFallSoundInstance(entityId, x, y, z);
        ACTIVE_SOUNDS.put(summonId, sound);
        Minecraft.m_91087_().m_91106_().m_120367_(sound);
    }

    private static void stop(UUID summonId) {
        MeteorFallSoundInstance sound = ACTIVE_SOUNDS.remove(summonId);
        if (sound == null) return;
        sound.stopImmediately();
        Minecraft.m_91087_().m_91106_().m_120399_(sound);
    }

    private static void stopAll() {
        for (MeteorFallSoundInstance sound : ACTIVE_SOUNDS.values()) {
            sound.stopImmediately();
            Minecraft.m_91087_().m_91106_().m_120399_(sound);
        }
        ACTIVE_SOUNDS.clear();
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase == TickEvent.Phase.END) {
            // Removes entries whose sound reports itself finished, whether it ended by age, by
            // entity death or by an explicit stop.
            ACTIVE_SOUNDS.entrySet().removeIf(entry -> entry.getValue().m_7801_());
        }
    }

    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        stopAll();
    }

    private MeteorFallSoundManager() { }

    private static final class MeteorFallSoundInstance extends AbstractTickableSoundInstance {
        private final int entityId;
        private int age;

        /**
         * The sound starts at the given coordinates with fixed values of 2.2 and 1.0, no looping,
         * zero delay and linear attenuation.
         */
        private MeteorFallSoundInstance(int entityId, double x, double y, double z) {
            super(MyMod.METEOR_FALL_SOUND.get(), SoundSource.HOSTILE, RandomSource.m_216327_());
            this.entityId = entityId;
            this.f_119575_ = x;
            this.f_119576_ = y;
            this.f_119577_ = z;
            this.f_119573_ = 2.2F;
            this.f_119574_ = 1.0F;
            this.f_119578_ = false;
            this.f_119579_ = 0;
            this.f_119580_ = SoundInstance.Attenuation.LINEAR;
            this.f_119582_ = false;
        }

        @Override
        public void m_7788_() {
            Minecraft minecraft = Minecraft.m_91087_();
            if (minecraft.f_91073_ == null) {
                m_119609_();
                return;
            }

            Entity meteor = minecraft.f_91073_.m_6815_(this.entityId);
            if (meteor != null) {
                if (!meteor.m_6084_() || meteor.m_213877_()) {
                    m_119609_();
                    return;
                }
                this.f_119575_ = meteor.m_20185_();
                this.f_119576_ = meteor.m_20186_();
                this.f_119577_ = meteor.m_20189_();
            }

            if (++this.age >= MAX_SOUND_TICKS) m_119609_();
        }

        /**
         * Exposes the protected stop so the manager can end a sound before handing it to the sound
         * engine's stop call.
         */
        private void stopImmediately() {
            m_119609_();
        }
    }
}
