/*
 * Static checks that let other combat code ask whether an entity is a boss, elite, flying or
 * aquatic target. Each answer comes from the dummy's TrainingGroundManager profile, and all four
 * return false for any entity that is not a dummy.
 */
package com.example.mymod.kingarmor.boss.training;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

public final class TrainingTargetRules {
    private TrainingTargetRules() { }

    public static boolean isBoss(Entity entity) {
        return entity instanceof TrainingDummyEntity dummy
                && TrainingGroundManager.profile(dummy).targetType() == TrainingConfig.TargetType.BOSS;
    }

    /**
     * Any target type other than NORMAL counts, so a BOSS dummy is also elite.
     */
    public static boolean isElite(Entity entity) {
        return entity instanceof TrainingDummyEntity dummy
                && TrainingGroundManager.profile(dummy).targetType() != TrainingConfig.TargetType.NORMAL;
    }
    public static boolean isFlying(LivingEntity entity) {
        return entity instanceof TrainingDummyEntity dummy && TrainingGroundManager.profile(dummy).flying();
    }
    public static boolean isAquatic(LivingEntity entity) {
        return entity instanceof TrainingDummyEntity dummy && TrainingGroundManager.profile(dummy).aquatic();
    }

    /** Reference maximum health for mechanics that scale from their target's max health. */
    public static float maxHealth(LivingEntity entity) {
        // Unlike the four predicates, this passes every entity, dummy or not, straight to the
        // manager.
        return TrainingGroundManager.referenceMaxHealth(entity);
    }
}
