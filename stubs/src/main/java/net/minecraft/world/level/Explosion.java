// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.Explosion (plain replacement; the real game can't be had here).
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.level.ExplosionEvent;

/** An explosion: the blocks its rays break (by their blast resistance) and the entities it hurts and pushes. */
public class Explosion {
    private final Level level;
    @Nullable
    private final Entity source;
    private final DamageSource damageSource;
    private final double x;
    private final double y;
    private final double z;
    private final float f_46017_;
    private final boolean fire;
    private final BlockInteraction blockInteraction;
    private final List<BlockPos> toBlow = new ArrayList<>();

    public Explosion(Level level, @Nullable Entity source, @Nullable DamageSource damageSource, double x, double y, double z,
            float radius, boolean fire, BlockInteraction blockInteraction) {
        this.level = level;
        this.source = source;
        this.damageSource = damageSource != null ? damageSource : level.m_269111_().m_269564_(this);
        this.x = x;
        this.y = y;
        this.z = z;
        this.f_46017_ = radius;
        this.fire = fire;
        this.blockInteraction = blockInteraction;
    }

    /** explode: finds the blocks to break and hurts the entities in reach. */
    public void m_46061_() {
        Set<BlockPos> found = new HashSet<>();
        if (blockInteraction != BlockInteraction.KEEP) {
            for (int i = 0; i < 16; i++) {
                for (int j = 0; j < 16; j++) {
                    for (int k = 0; k < 16; k++) {
                        if (i != 0 && i != 15 && j != 0 && j != 15 && k != 0 && k != 15) {
                            continue;
                        }
                        double dx = i / 15.0F * 2.0F - 1.0F;
                        double dy = j / 15.0F * 2.0F - 1.0F;
                        double dz = k / 15.0F * 2.0F - 1.0F;
                        double length = Math.sqrt(dx * dx + dy * dy + dz * dz);
                        dx /= length;
                        dy /= length;
                        dz /= length;
                        float power = this.f_46017_ * (0.7F + level.f_46441_.m_188501_() * 0.6F);
                        double px = x;
                        double py = y;
                        double pz = z;
                        for (; power > 0.0F; power -= 0.22500001F) {
                            BlockPos pos = BlockPos.m_274561_(px, py, pz);
                            if (level.m_151570_(pos)) {
                                break;
                            }
                            BlockState state = level.m_8055_(pos);
                            if (!state.m_60795_() || !state.m_60819_().m_76178_()) {
                                // Only the block's own resistance is subtracted; the game uses the
                                // larger of the block's and the fluid's, so waterlogged blocks
                                // resist more there.
                                float resistance = Math.max(state.m_60734_().m_7325_(), 0.0F);
                                power -= (resistance + 0.3F) * 0.3F;
                            }
                            if (power > 0.0F && !state.m_60795_()
                                    && (source == null || state.m_60734_().canEntityDestroy(state, level, pos, source))) {
                                found.add(pos);
                            }
                            px += dx * 0.3F;
                            py += dy * 0.3F;
                            pz += dz * 0.3F;
                        }
                    }
                }
            }
        }
        toBlow.addAll(found);
        float reach = this.f_46017_ * 2.0F;
        AABB box = new AABB(Mth.m_14107_(x - reach - 1.0D), Mth.m_14107_(y - reach - 1.0D), Mth.m_14107_(z - reach - 1.0D),
                Mth.m_14107_(x + reach + 1.0D), Mth.m_14107_(y + reach + 1.0D), Mth.m_14107_(z + reach + 1.0D));
        // Spectators are included here; the game's lookup leaves them out.
        List<Entity> entities = level.m_6249_(source, box, e -> true);
        MinecraftForge.EVENT_BUS.post(new ExplosionEvent.Detonate(level, this, entities));
        Vec3 center = new Vec3(x, y, z);
        for (Entity entity : entities) {
            double distance = Math.sqrt(entity.m_20238_(center)) / reach;
            if (distance > 1.0D) {
                continue;
            }
            double ex = entity.m_20185_() - x;
            double ey = entity.m_20188_() - y;
            double ez = entity.m_20189_() - z;
            double length = Math.sqrt(ex * ex + ey * ey + ez * ez);
            if (length == 0.0D) {
                continue;
            }
            double impact = 1.0D - distance;
            // The game also scales impact by how much of the entity can be seen from the centre
            // and truncates the damage. With radius 4 (reach 8) and distance 0.25, impact is 0.75,
            // so this deals 37.75 where the game deals at most 37.
            entity.m_6469_(damageSource, (float) ((impact * impact + impact) / 2.0D * 7.0D * reach + 1.0D));
            entity.m_20256_(entity.m_20184_().m_82520_(ex / length * impact, ey / length * impact, ez / length * impact));
        }
    }

    /** finalizeExplosion: breaks the blocks found. */
    public void m_46075_(boolean spawnParticles) {
        if (blockInteraction == BlockInteraction.KEEP) {
            return;
        }
        // Blocks are only swapped for air here, with no drops, sound or particles, and
        // DESTROY_WITH_DECAY acts as DESTROY, unlike the game.
        for (BlockPos pos : toBlow) {
            if (!level.m_8055_(pos).m_60795_()) {
                level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 3);
            }
        }
        if (fire) {
            for (BlockPos pos : toBlow) {
                if (level.f_46441_.m_188503_(3) == 0 && level.m_8055_(pos).m_60795_()
                        && level.m_8055_(pos.m_7495_()).m_60838_(level, pos.m_7495_())) {
                    level.m_7731_(pos, Blocks.f_50083_.m_49966_(), 3);
                }
            }
        }
    }

    /** getToBlow */
    public List<BlockPos> m_46081_() {
        return toBlow;
    }

    /** getDamageSource */
    public DamageSource m_46077_() {
        return damageSource;
    }

    /** getDirectSourceEntity */
    @Nullable
    public Entity m_253049_() {
        return source;
    }

    /** getIndirectSourceEntity: who set it off */
    @Nullable
    public LivingEntity m_252906_() {
        // The game also returns the owner of primed TNT, where this gives null.
        if (source instanceof LivingEntity living) {
            return living;
        }
        if (source instanceof Projectile projectile && projectile.m_19749_() instanceof LivingEntity owner) {
            return owner;
        }
        return null;
    }

    /** Forge: the explosion's centre. */
    public Vec3 getPosition() {
        return new Vec3(x, y, z);
    }

    public enum BlockInteraction {
        KEEP, DESTROY, DESTROY_WITH_DECAY
    }
}
