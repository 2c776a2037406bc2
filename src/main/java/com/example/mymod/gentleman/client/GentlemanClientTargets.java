package com.example.mymod.gentleman.client;

import com.example.mymod.gentleman.entity.GentlemanKnightEntity;
import com.example.mymod.gentleman.entity.GentlemanStatueEntity;

import net.minecraft.world.entity.Entity;

/**
 * Which Gentleman mobs the client treats as hostile.
 */
public final class GentlemanClientTargets {
    private GentlemanClientTargets() {}

    /**
     * Whether {@code entity} counts as a foe on the client.
     *
     * <p>The statue always counts. A knight counts only when it is Blessed and
     * standing. Everything else does not.
     */
    public static boolean hostile(Entity entity) {
        // The statue is checked first and counts whatever its state.
        if (entity instanceof GentlemanStatueEntity) return true;
        // A knight in any other look, or in any stance but STAND, is not hostile. Null fails both
        // instanceof checks, so it is not hostile either.
        return entity instanceof GentlemanKnightEntity knight
                && knight.look() == GentlemanKnightEntity.Look.BLESSED
                && knight.stance() == GentlemanKnightEntity.Stance.STAND;
    }

}
