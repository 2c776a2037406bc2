// Stand-in for Forge 47's net.minecraftforge.event.entity.living.LivingEvent (plain replacement; the real Forge can't be had here).
package net.minecraftforge.event.entity.living;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.event.entity.EntityEvent;
import net.minecraftforge.eventbus.api.Cancelable;

public class LivingEvent extends EntityEvent {
    public LivingEvent(LivingEntity entity) {
        super(entity);
    }

    @Override
    public LivingEntity getEntity() {
        return (LivingEntity) super.getEntity();
    }

    @Cancelable
    public static class LivingTickEvent extends LivingEvent {
        public LivingTickEvent(LivingEntity e) {
            super(e);
        }
    }

    public static class LivingJumpEvent extends LivingEvent {
        public LivingJumpEvent(LivingEntity e) {
            super(e);
        }
    }

    public static class LivingVisibilityEvent extends LivingEvent {
        private double visibilityModifier;

        /**
         * The stub ignores lookingEntity and gives visibilityModifier no getter, unlike Forge,
         * which exposes both through getLookingEntity and getVisibilityModifier.
         */
        public LivingVisibilityEvent(LivingEntity livingEntity, Entity lookingEntity, double visibilityModifier) {
            super(livingEntity);
            this.visibilityModifier = visibilityModifier;
        }

        public void modifyVisibility(double mod) {
            visibilityModifier *= mod;
        }
    }
}
