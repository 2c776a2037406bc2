// Stand-in for Forge 47's net.minecraftforge.event.VanillaGameEvent (plain replacement; the real Forge can't be had here).
package net.minecraftforge.event;

import javax.annotation.Nullable;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.eventbus.api.Cancelable;
import net.minecraftforge.eventbus.api.Event;

@Cancelable
public class VanillaGameEvent extends Event {
    private final Level level;
    private final GameEvent.Context context;

    /**
     * vanillaEvent and eventPosition are dropped here; Forge's event returns them from
     * getVanillaEvent and getEventPosition.
     */
    public VanillaGameEvent(Level level, GameEvent vanillaEvent, Vec3 eventPosition, GameEvent.Context context) {
        this.level = level;
        this.context = context;
    }

    public Level getLevel() {
        return level;
    }

    @Nullable
    public Entity getCause() {
        return context.f_223711_();
    }
}
