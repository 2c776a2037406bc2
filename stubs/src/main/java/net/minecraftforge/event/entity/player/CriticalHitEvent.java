// Stand-in for Forge 47's net.minecraftforge.event.entity.player.CriticalHitEvent (plain replacement; the real Forge can't be had here).
package net.minecraftforge.event.entity.player;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.eventbus.api.Event;

@Event.HasResult
public class CriticalHitEvent extends PlayerEvent {
    private final Entity target;
    /**
     * Here damageModifier is final, unlike Forge, where setDamageModifier changes the critical
     * multiplier and getOldDamageModifier keeps the starting value.
     */
    private final float damageModifier;
    private final boolean vanillaCritical;

    public Entity getTarget() {
        return target;
    }

    public float getDamageModifier() {
        return damageModifier;
    }

    public boolean isVanillaCritical() {
        return vanillaCritical;
    }

    public CriticalHitEvent(Player player, Entity target, float damageModifier, boolean vanillaCritical) {
        super(player);
        this.target = target;
        this.damageModifier = damageModifier;
        this.vanillaCritical = vanillaCritical;
    }
}
