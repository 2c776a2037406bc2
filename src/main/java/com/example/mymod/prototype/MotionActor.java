package com.example.mymod.prototype;

import net.minecraft.world.entity.LivingEntity;

/**
 * An entity that performs an authored art while filmed, driven by a motion timeline.
 */
public interface MotionActor {

    MotionTimeline motion();

    /** In-art frames at this cast progress. */
    double artTime(float progress);

    /** The performing entity. */
    LivingEntity motionEntity();

    /**
     * Game time at which the art started: the level's current game time minus the art time
     * at zero partial progress.
     */
    default long castStart() {
        // The long cast truncates toward zero, so an art time of 12.7 moves the start back 12.
        return motionEntity().m_9236_().m_46467_() - (long) artTime(0f);
    }

    /** Weapon layer tint, or null. */
    default float[] tint() {
        return null;
    }

    /** Whether the weapon layer renders lit. */
    default boolean lit() {
        return true;
    }

    /** Whether the actor emits its own strokes. */
    default boolean ownStrokes() {
        return false;
    }
}
