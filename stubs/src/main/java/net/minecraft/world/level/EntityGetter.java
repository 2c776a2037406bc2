// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.EntityGetter (plain replacement; the real game can't be had here).
package net.minecraft.world.level;

import java.util.List;
import java.util.UUID;
import java.util.function.Predicate;
import javax.annotation.Nullable;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.phys.AABB;

public interface EntityGetter {
    List<Entity> m_6249_(@Nullable Entity except, AABB box, Predicate<? super Entity> predicate);

    <T extends Entity> List<T> m_142425_(EntityTypeTest<Entity, T> test, AABB box, Predicate<? super T> predicate);

    List<? extends Player> m_6907_();

    default <T extends Entity> List<T> m_6443_(Class<T> type, AABB box, Predicate<? super T> predicate) {
        return this.m_142425_(EntityTypeTest.m_156916_(type), box, predicate);
    }

    default <T extends Entity> List<T> m_45976_(Class<T> type, AABB box) {
        return this.m_6443_(type, box, e -> !e.m_5833_());
    }

    default List<Entity> m_45933_(@Nullable Entity except, AABB box) {
        return this.m_6249_(except, box, e -> !e.m_5833_());
    }

    @Nullable
    default Player m_5788_(double x, double y, double z, double distance, @Nullable Predicate<Entity> predicate) {
        double best = -1.0D;
        Player found = null;
        for (Player player : this.m_6907_()) {
            if (predicate == null || predicate.test(player)) {
                double d = player.m_20275_(x, y, z);
                if ((distance < 0.0D || d < distance * distance) && (best == -1.0D || d < best)) {
                    best = d;
                    found = player;
                }
            }
        }
        return found;
    }

    @Nullable
    default Player m_45930_(Entity entity, double distance) {
        // This passes no filter, so spectators can be found. The game routes this through the
        // boolean overload with false, which skips spectators.
        return this.m_5788_(entity.m_20185_(), entity.m_20186_(), entity.m_20189_(), distance, null);
    }

    @Nullable
    default Player m_45924_(double x, double y, double z, double distance, boolean creativeToo) {
        // The game reads this flag the other way: true there leaves out creative players as well
        // as spectators, and false leaves out only spectators.
        Predicate<Entity> predicate = creativeToo ? e -> !e.m_5833_() : e -> !e.m_5833_() && !(e instanceof Player p && p.m_7500_());
        return this.m_5788_(x, y, z, distance, predicate);
    }

    @Nullable
    default Player m_46003_(UUID id) {
        for (Player player : this.m_6907_()) {
            if (id.equals(player.m_20148_())) {
                return player;
            }
        }
        return null;
    }

    /** getNearestEntity: the nearest of the entities in the box that the conditions accept for the looker */
    @Nullable
    default <T extends net.minecraft.world.entity.LivingEntity> T m_45963_(Class<? extends T> type,
            net.minecraft.world.entity.ai.targeting.TargetingConditions conditions,
            @Nullable net.minecraft.world.entity.LivingEntity looker, double x, double y, double z, net.minecraft.world.phys.AABB box) {
        T found = null;
        double best = -1.0D;
        for (T candidate : this.m_6443_(type, box, e -> true)) {
            if (conditions.m_26885_(looker, candidate)) {
                double d = candidate.m_20275_(x, y, z);
                if (best == -1.0D || d < best) {
                    best = d;
                    found = candidate;
                }
            }
        }
        return found;
    }
}
