// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.ClipContext (plain replacement; the real game can't be had here).
package net.minecraft.world.level;

import java.util.Optional;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/** A ray from one point to another, and which shapes (collision, outline, fluids) it meets. */
public class ClipContext {
    private final Vec3 from;
    private final Vec3 to;
    private final Block block;
    private final Fluid fluid;
    private final CollisionContext collisionContext;

    public ClipContext(Vec3 from, Vec3 to, Block block, Fluid fluid, @Nullable Entity entity) {
        this.from = from;
        this.to = to;
        this.block = block;
        this.fluid = fluid;
        this.collisionContext = entity == null ? null : CollisionContext.m_82750_(entity);
    }

    public Vec3 m_45693_() {
        return this.to;
    }

    public Vec3 m_45702_() {
        return this.from;
    }

    public VoxelShape m_45694_(BlockState state, BlockGetter level, BlockPos pos) {
        return this.block.get(state, level, pos, this.collisionContext);
    }

    public VoxelShape m_45698_(FluidState state, BlockGetter level, BlockPos pos) {
        // Any pickable fluid counts as a full cube here. The game uses the fluid's own shape, so
        // there a ray meets a low flowing fluid at its surface, while here it meets the top of the
        // cell.
        return this.fluid.canPick(state) ? Shapes.m_83144_() : Shapes.m_83040_();
    }

    /** The nearest hit of the segment with the shapes at pos, or null. */
    @Nullable
    static BlockHitResult clipBlock(BlockGetter level, ClipContext context, BlockPos pos, Vec3 from, Vec3 to) {
        BlockState state = level.m_8055_(pos);
        FluidState fluid = level.m_6425_(pos);
        BlockHitResult best = nearest(context.m_45694_(state, level, pos), pos, from, to);
        BlockHitResult fluidHit = nearest(context.m_45698_(fluid, level, pos), pos, from, to);
        if (fluidHit != null && (best == null || from.m_82557_(fluidHit.m_82450_()) < from.m_82557_(best.m_82450_()))) {
            best = fluidHit;
        }
        return best;
    }

    @Nullable
    private static BlockHitResult nearest(VoxelShape shape, BlockPos pos, Vec3 from, Vec3 to) {
        BlockHitResult best = null;
        double bestDistance = Double.MAX_VALUE;
        for (AABB local : shape.m_83299_()) {
            AABB box = local.m_82338_(pos);
            if (box.m_82390_(from)) {
                return new BlockHitResult(from, Direction.m_122366_(from.f_82479_ - to.f_82479_, from.f_82480_ - to.f_82480_,
                        from.f_82481_ - to.f_82481_), pos, true);
            }
            Optional<Vec3> hit = box.m_82371_(from, to);
            if (hit.isPresent()) {
                double d = from.m_82557_(hit.get());
                if (d < bestDistance) {
                    bestDistance = d;
                    best = new BlockHitResult(hit.get(), face(box, hit.get()), pos, false);
                }
            }
        }
        return best;
    }

    /**
     * The game takes the face from the plane the ray crossed. Here it is guessed from the point's
     * position, so an edge or corner hit reports the first match in west, east, down, up, north
     * order, and anything else reports SOUTH.
     */
    private static Direction face(AABB box, Vec3 p) {
        double eps = 1.0E-7D;
        if (Math.abs(p.f_82479_ - box.f_82288_) < eps) {
            return Direction.WEST;
        }
        if (Math.abs(p.f_82479_ - box.f_82291_) < eps) {
            return Direction.EAST;
        }
        if (Math.abs(p.f_82480_ - box.f_82289_) < eps) {
            return Direction.DOWN;
        }
        if (Math.abs(p.f_82480_ - box.f_82292_) < eps) {
            return Direction.UP;
        }
        if (Math.abs(p.f_82481_ - box.f_82290_) < eps) {
            return Direction.NORTH;
        }
        return Direction.SOUTH;
    }

    public enum Block {
        COLLIDER,
        OUTLINE,
        VISUAL,
        FALLDAMAGE_RESETTING;

        VoxelShape get(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
            return switch (this) {
                // FALLDAMAGE_RESETTING uses the collision shape here; the game gives a full cube
                // only for blocks tagged as resetting fall damage, and no shape for all others.
                case COLLIDER, FALLDAMAGE_RESETTING -> state.m_60742_(level, pos, context);
                case OUTLINE -> state.m_60651_(level, pos, context);
                case VISUAL -> state.m_60771_(level, pos, context);
            };
        }
    }

    public enum Fluid {
        NONE,
        SOURCE_ONLY,
        ANY,
        WATER;

        public boolean canPick(FluidState state) {
            return switch (this) {
                case NONE -> false;
                case SOURCE_ONLY -> state.m_76170_();
                case ANY -> !state.m_76178_();
                case WATER -> state.m_205070_(FluidTags.f_13131_);
            };
        }
    }
}
