/*
 * After a 60-tick delay, this helper looks the target up again by UUID in the wearer's level and
 * strikes it with TargetedLightning. Only if the strike reports success does it apply a 200-tick
 * LIGHT_BLESSING_CURSE and, for a godified caster, start AzureGodformEffectHandler's cleansing
 * chain.
 */
package com.example.mymod.Divine.Azure;

import com.example.mymod.Divine.GodformHandler;
import com.example.mymod.MyMod;
import com.example.mymod.combat.TargetedLightning;
import com.example.mymod.server.DelayedTaskScheduler;

import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/**
 * 浄化効果のヘルパークラス
 */
public class CleansingEffectHandlerHelper {

    /**
     * Nothing is scheduled unless the wearer is a ServerPlayer and the target is in the same level
     * as the wearer.
     */
    public static void scheduleCleansingEffect(LivingEntity target, Player wearer) {
        if (!(wearer instanceof ServerPlayer serverWearer)) return;
        if (target.m_9236_() != serverWearer.m_284548_()) return;
        ServerLevel level = serverWearer.m_284548_();
        // Only the UUID is captured, so a target that has been removed by the time the task runs
        // is not found and the task does nothing.
        UUID targetId = target.m_20148_();

        DelayedTaskScheduler.scheduleActivePlayerTask(serverWearer, 60L, caster -> {
            if (!(level.m_8791_(targetId) instanceof LivingEntity living)) {
                return;
            }
            // The caster is passed as both of the first two arguments. A failed strike also skips
            // the curse and the chain.
            if (!TargetedLightning.strike(caster, caster, living, "azure.cleansing")) {
                return;
            }
            living.m_7292_(new MobEffectInstance(MyMod.LIGHT_BLESSING_CURSE.get(), 200, 0, false, false));
            if (GodformHandler.isGodified(caster)) {
                AzureGodformEffectHandler.applyCleansingChain(living, caster);
            }
        });
    }
}
