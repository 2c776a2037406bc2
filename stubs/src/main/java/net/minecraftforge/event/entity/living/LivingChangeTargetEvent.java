// Stand-in for Forge 47's net.minecraftforge.event.entity.living.LivingChangeTargetEvent (plain replacement; the real Forge can't be had here).
package net.minecraftforge.event.entity.living;

import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.eventbus.api.Cancelable;

@Cancelable
public class LivingChangeTargetEvent extends LivingEvent {
    private final LivingEntity originalTarget;

    /**
     * targetType is dropped here, while Forge's event keeps it for getTargetType.
     */
    public LivingChangeTargetEvent(LivingEntity livingEntity, LivingEntity originalTarget, ILivingTargetType targetType) {
        super(livingEntity);
        this.originalTarget = originalTarget;
    }

    private LivingEntity newTarget;
    private boolean newTargetSet;

    public LivingEntity getNewTarget() {
        return newTargetSet ? newTarget : originalTarget;
    }

    public void setNewTarget(LivingEntity newTarget) {
        this.newTarget = newTarget;
        this.newTargetSet = true;
    }

    public interface ILivingTargetType {
    }

    public enum LivingTargetType implements ILivingTargetType {
        MOB_TARGET,
        BEHAVIOR_TARGET
    }
}
