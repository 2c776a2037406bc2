// Stand-in for Forge 47's net.minecraftforge.event.entity.living.BabyEntitySpawnEvent (plain replacement; the real Forge can't be had here).
package net.minecraftforge.event.entity.living;

import javax.annotation.Nullable;

import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.eventbus.api.Cancelable;
import net.minecraftforge.eventbus.api.Event;

@Cancelable
public class BabyEntitySpawnEvent extends Event {
    private final Mob parentA;
    private final Mob parentB;
    private final Player causedByPlayer;
    /**
     * This field is final with no setter here; Forge's event lets handlers replace the child with
     * setChild.
     */
    private final AgeableMob child;

    public Player getCausedByPlayer() {
        return causedByPlayer;
    }

    public AgeableMob getChild() {
        return child;
    }

    public BabyEntitySpawnEvent(Mob parentA, Mob parentB, @Nullable AgeableMob proposedChild) {
        this.parentA = parentA;
        this.parentB = parentB;
        Player cause = null;
        if (parentA instanceof net.minecraft.world.entity.animal.Animal a) {
            cause = a.m_27592_();
        }
        if (cause == null && parentB instanceof net.minecraft.world.entity.animal.Animal b) {
            cause = b.m_27592_();
        }
        this.causedByPlayer = cause;
        this.child = proposedChild;
    }
}
