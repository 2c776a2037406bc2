// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.ai.navigation.PathNavigation (plain replacement; the real game can't be had here).
package net.minecraft.world.entity.ai.navigation;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.pathfinder.Node;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.Vec3;

/** Plain navigation: a path is the straight line to its target, walked through the mob's move control. */
public abstract class PathNavigation {
    protected final Mob f_26494_;
    protected final Level f_26495_;
    @Nullable
    protected Path f_26496_;
    @Nullable
    private BlockPos target;
    @Nullable
    private Entity targetEntity;
    protected double f_26497_;
    private float maxVisitedNodesMultiplier = 1.0F;
    private int stuckTicks;
    private Vec3 lastPosition = Vec3.f_82478_;

    public PathNavigation(Mob mob, Level level) {
        this.f_26494_ = mob;
        this.f_26495_ = level;
    }

    public void m_26529_(float multiplier) {
        // Stored but never read; Minecraft scales the pathfinder's node budget by it.
        this.maxVisitedNodesMultiplier = multiplier;
    }

    public void m_26517_(double speed) {
        this.f_26497_ = speed;
    }

    /** canUpdatePath: whether the mob may set out on a path now. */
    protected abstract boolean m_7632_();

    /** createPath: none while the mob can't set out (a ground mob that has not yet stood on anything). */
    @Nullable
    public Path m_7864_(BlockPos pos, int accuracy) {
        if (!this.m_7632_()) {
            return null;
        }
        return new Path(List.of(new Node(pos.m_123341_(), pos.m_123342_(), pos.m_123343_())), pos, true);
    }

    @Nullable
    public Path m_6570_(Entity entity, int accuracy) {
        return this.m_7864_(entity.m_20183_(), accuracy);
    }

    public boolean m_26519_(double x, double y, double z, double speed) {
        return this.m_26536_(this.m_7864_(BlockPos.m_274561_(x, y, z), 1), speed);
    }

    public boolean m_5624_(Entity entity, double speed) {
        Path path = this.m_6570_(entity, 1);
        boolean started = this.m_26536_(path, speed);
        this.targetEntity = started ? entity : null;
        return started;
    }

    public boolean m_26536_(@Nullable Path path, double speed) {
        if (path == null) {
            this.f_26496_ = null;
            this.target = null;
            return false;
        }
        this.f_26496_ = path;
        this.target = path.m_77406_();
        this.targetEntity = null;
        this.f_26497_ = speed;
        this.stuckTicks = 0;
        this.lastPosition = this.f_26494_.m_20182_();
        return true;
    }

    public void m_7638_() {
        if (this.m_26571_()) {
            return;
        }
        // This stub steers straight at a live target entity's current position or the target
        // block's centre; Minecraft steers toward the next node of its computed path.
        Vec3 goal = this.targetEntity != null && this.targetEntity.m_6084_() ? this.targetEntity.m_20182_()
                : new Vec3(this.target.m_123341_() + 0.5D, this.target.m_123342_(), this.target.m_123343_() + 0.5D);
        Vec3 at = this.f_26494_.m_20182_();
        double dx = goal.f_82479_ - at.f_82479_;
        double dz = goal.f_82481_ - at.f_82481_;
        double reach = Math.max(0.5D, this.f_26494_.m_20205_() * 0.75D);
        if (dx * dx + dz * dz < reach * reach && Math.abs(goal.f_82480_ - at.f_82480_) < 1.5D) {
            this.m_26573_();
            return;
        }
        if (at.m_82557_(this.lastPosition) < 1.0E-4D) {
            // Giving up after 100 still ticks is this stub's own rule; Minecraft checks progress
            // against a speed-scaled distance and node timeouts.
            if (++this.stuckTicks > 100) {
                this.m_26573_();
                return;
            }
        } else {
            this.stuckTicks = 0;
        }
        this.lastPosition = at;
        this.f_26494_.m_21566_().m_6849_(goal.f_82479_, goal.f_82480_, goal.f_82481_, this.f_26497_);
    }

    public boolean m_26571_() {
        return this.f_26496_ == null;
    }

    public boolean m_26572_() {
        return !this.m_26571_();
    }

    public void m_26573_() {
        this.f_26496_ = null;
        this.target = null;
        this.targetEntity = null;
    }

}
