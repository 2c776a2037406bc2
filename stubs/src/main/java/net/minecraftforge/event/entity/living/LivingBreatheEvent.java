// Stand-in for Forge 47's net.minecraftforge.event.entity.living.LivingBreatheEvent (plain replacement; the real Forge can't be had here).
package net.minecraftforge.event.entity.living;

import net.minecraft.world.entity.LivingEntity;

public class LivingBreatheEvent extends LivingEvent {
    /**
     * Only consumeAirAmount has a setter here; Forge also lets handlers set canBreathe,
     * refillAirAmount and canRefillAir.
     */
    private final boolean canBreathe;
    private int consumeAirAmount;
    private final int refillAirAmount;
    private final boolean canRefillAir;

    public LivingBreatheEvent(LivingEntity entity, boolean canBreathe, int consumeAirAmount, int refillAirAmount, boolean canRefillAir) {
        super(entity);
        this.canBreathe = canBreathe;
        this.consumeAirAmount = consumeAirAmount;
        this.refillAirAmount = refillAirAmount;
        this.canRefillAir = canRefillAir;
    }

    public boolean canBreathe() {
        return canBreathe;
    }

    public int getConsumeAirAmount() {
        return consumeAirAmount;
    }

    public void setConsumeAirAmount(int consumeAirAmount) {
        this.consumeAirAmount = consumeAirAmount;
    }

    public int getRefillAirAmount() {
        return refillAirAmount;
    }

    public boolean canRefillAir() {
        return canRefillAir;
    }
}
