/*
 * Plays King's Guard voice sounds on the server. playGuardVoice plays a given sound at a block
 * position with a slightly varied pitch. tryPlayRandomAttackVoice throttles the attack line per
 * entity by storing the next allowed game tick in that entity's persistent data, so each guard
 * keeps its own cooldown.
 */
package com.example.mymod.kingarmor;

import com.example.mymod.MyMod;

import java.util.Random;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.registries.RegistryObject;

/**
 * Handles special voice lines for King's Guards.
 */
public class GuardVoiceHandler {
    
    /**
     * Key in the entity's persistent data that holds the earliest game tick at which the next
     * attack voice may play.
     */
    private static final String NEXT_ATTACK_VOICE_TICK = "fantasyweapons:guard_attack_voice_next";
    private static final long ATTACK_VOICE_COOLDOWN_MIN = 60L;  // 3 seconds at 20 ticks/sec
    /**
     * Passed as the bound to m_188503_; the roll is added on top of ATTACK_VOICE_COOLDOWN_MIN.
     */
    private static final long ATTACK_VOICE_COOLDOWN_RANGE = 81L;
    private static final Random random = new Random();
    
    /**
     * Play a guard voice sound at a position
     */
    public static void playGuardVoice(ServerLevel level, BlockPos pos, RegistryObject<SoundEvent> sound, float volume) {
        // Pitch is 0.9 plus Random.nextFloat() times 0.2, so it falls in [0.9, 1.1).
        level.m_5594_(null, pos, sound.get(), SoundSource.AMBIENT, volume, 0.9F + random.nextFloat() * 0.2F);
    }
    
    /**
     * Play a random attack voice for a guard.
     */
    public static void playRandomAttackVoice(LivingEntity entity) {
        // Runs the same cooldown check as tryPlayRandomAttackVoice but drops the result, for
        // callers that do not care whether the sound played.
        tryPlayRandomAttackVoice(entity);
    }

    /**
     * Attempt to play an attack voice, respecting a per-entity cooldown. Returns whether it played.
     */
    public static boolean tryPlayRandomAttackVoice(LivingEntity entity) {
        if (!(entity.m_9236_() instanceof ServerLevel level) || !entity.m_6084_()) {
            return false;
        }

        long now = level.m_46467_();
        long nextAllowedTick = entity.getPersistentData().m_128454_(NEXT_ATTACK_VOICE_TICK);
        // Equality is allowed: when now equals nextAllowedTick, the voice plays.
        if (now < nextAllowedTick) {
            return false;
        }

        // The next tick is stored before the sound plays. With now 1000 and a roll of 20, it
        // becomes 1000 + 60 + 20 = 1080, and any call before tick 1080 returns false.
        entity.getPersistentData().m_128356_(
                NEXT_ATTACK_VOICE_TICK,
                now + ATTACK_VOICE_COOLDOWN_MIN + entity.m_217043_().m_188503_((int) ATTACK_VOICE_COOLDOWN_RANGE)
        );
        level.m_5594_(
                null,
                entity.m_20183_(),
                MyMod.GUARD_ATTACK.get(),
                SoundSource.HOSTILE,
                4.0F,
                0.88F + entity.m_217043_().m_188501_() * 0.24F
        );
        return true;
    }
}
