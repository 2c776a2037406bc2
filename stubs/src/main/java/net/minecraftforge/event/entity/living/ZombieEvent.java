// Stand-in for Forge 47's net.minecraftforge.event.entity.living.ZombieEvent (plain replacement; the real Forge can't be had here).
package net.minecraftforge.event.entity.living;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.entity.EntityEvent;
import net.minecraftforge.eventbus.api.Event;

public class ZombieEvent extends EntityEvent {
    public ZombieEvent(Zombie zombie) {
        super(zombie);
    }

    @Override
    public Zombie getEntity() {
        return (Zombie) super.getEntity();
    }

    @Event.HasResult
    public static class SummonAidEvent extends ZombieEvent {
        private final Level level;
        private final int x;
        private final int y;
        private final int z;
        /**
         * The attacker and summonChance fields are stored but have no getters in this stub, unlike
         * Forge's getAttacker and getSummonChance.
         */
        private final LivingEntity attacker;
        private final double summonChance;

        public Level getLevel() {
            return level;
        }

        public int getX() {
            return x;
        }

        public int getY() {
            return y;
        }

        public int getZ() {
            return z;
        }

        public SummonAidEvent(Zombie zombie, Level level, int x, int y, int z, LivingEntity attacker, double summonChance) {
            super(zombie);
            this.level = level;
            this.x = x;
            this.y = y;
            this.z = z;
            this.attacker = attacker;
            this.summonChance = summonChance;
        }
    }
}
