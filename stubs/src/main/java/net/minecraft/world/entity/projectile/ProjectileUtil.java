// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.projectile.ProjectileUtil (plain replacement; the real game can't be had here).
package net.minecraft.world.entity.projectile;

import java.util.Optional;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

public final class ProjectileUtil {
    private ProjectileUtil() {
    }

    /** The entity whose box (grown by its pick radius) the segment from..to meets first, within maxDistanceSq of from. */
    @Nullable
    public static EntityHitResult m_37287_(Entity shooter, Vec3 from, Vec3 to, AABB box, Predicate<Entity> filter, double maxDistanceSq) {
        double best = maxDistanceSq;
        Entity found = null;
        Vec3 foundAt = null;
        // Unlike the real method, entities sharing the shooter's root vehicle get no special
        // handling.
        for (Entity candidate : shooter.m_9236_().m_6249_(shooter, box, filter)) {
            AABB bounds = candidate.m_20191_().m_82400_(candidate.m_6143_());
            Optional<Vec3> clip = bounds.m_82371_(from, to);
            if (bounds.m_82390_(from)) {
                if (best >= 0.0D) {
                    found = candidate;
                    foundAt = clip.orElse(from);
                    best = 0.0D;
                }
            } else if (clip.isPresent()) {
                double distance = from.m_82557_(clip.get());
                if (distance < best || best == 0.0D) {
                    found = candidate;
                    foundAt = clip.get();
                    best = distance;
                }
            }
        }
        return found == null ? null : new EntityHitResult(found, foundAt);
    }

    public static AbstractArrow m_37300_(net.minecraft.world.entity.LivingEntity shooter, net.minecraft.world.item.ItemStack arrowStack, float power) {
        // The stack is ignored and an Arrow is always built; the real method chooses the arrow
        // from the stack and adds enchantment and difficulty effects to damage.
        AbstractArrow arrow = new Arrow(shooter.m_9236_(), shooter);
        arrow.m_36781_(power * 2.0F + shooter.m_217043_().m_216328_(0.0D, 0.25D));
        return arrow;
    }

    @Nullable
    public static EntityHitResult m_37304_(Level level, Entity projectile, Vec3 from, Vec3 to, AABB box, Predicate<Entity> filter) {
        return m_150175_(level, projectile, from, to, box, filter, 0.3F);
    }

    @Nullable
    public static EntityHitResult m_150175_(Level level, Entity projectile, Vec3 from, Vec3 to, AABB box, Predicate<Entity> filter, float inflate) {
        double best = Double.MAX_VALUE;
        Entity found = null;
        for (Entity candidate : level.m_6249_(projectile, box, filter)) {
            AABB bounds = candidate.m_20191_().m_82400_(inflate);
            Optional<Vec3> clip = bounds.m_82371_(from, to);
            if (clip.isPresent()) {
                double distance = from.m_82557_(clip.get());
                if (distance < best) {
                    found = candidate;
                    best = distance;
                }
            }
        }
        return found == null ? null : new EntityHitResult(found);
    }
}
