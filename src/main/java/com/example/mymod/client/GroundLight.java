/*
 * Draws a soft coloured glow lying on the blocks around a point. draw asks the cache for a mesh
 * keyed by origin and radius. A missing mesh is built by sampling each block column's top surface
 * near the origin's height, laying a slightly raised quad over each column with corner weights
 * that fade with distance, and hanging fading vertical strips down edges where the neighbouring
 * column is lower. The cache keeps at most thirty-two meshes, each for twelve ticks, and drops
 * them on a world change, a matching chunk event, or a block change inside their footprint. The
 * feature is on unless FW_GROUND_LIGHT is "0".
 */
package com.example.mymod.client;

import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.SectionPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.level.ChunkEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
public final class GroundLight {
    public static final double MAX_RADIUS = 8;
    public static final int MAX_POOLS = 32;
    public static final int CACHE_TICKS = 12;
    public static final boolean ENABLED = !"0".equals(System.getenv("FW_GROUND_LIGHT"));

    private static final Cache CACHE = new Cache();

    private GroundLight() {
    }

    /**
     * Emits the mesh points in order, four per quad. Each vertex's alpha is the given alpha times
     * the point weight, capped at 1, and color needs at least three entries. A non-finite or
     * non-positive alpha draws nothing and builds no mesh.
     */
    public static void draw(Level level, Vec3 origin, double radius, float[] color, float alpha,
                            VertexConsumer buffer, Matrix4f pose) {
        if (!ENABLED || !Float.isFinite(alpha) || alpha <= 0) {
            return;
        }
        // The cache throws on a non-finite origin or a radius of 0 or less, and it caps the radius
        // at MAX_RADIUS. A hit needs exactly the same coordinates, so each call with a changed
        // origin builds a new mesh.
        Mesh mesh = CACHE.get(level, origin.f_82479_, origin.f_82480_, origin.f_82481_, radius,
                level.m_46467_(), (x, z) -> height(level, x, z, origin.f_82480_));
        for (Point point : mesh.points) {
            float vertexAlpha = Math.min(1, alpha * point.weight);
            buffer.m_252986_(pose, (float) point.x, (float) point.y, (float) point.z)
                    .m_85950_(color[0], color[1], color[2], vertexAlpha).m_5752_();
        }
    }

    /**
     * An exponential fade rescaled to run from 1 at distance 0 to exactly 0 at the radius. For
     * example, half the radius gives (e^-2.5 - e^-5) / (1 - e^-5), about 0.076. A negative
     * distance, a non-positive radius, or a distance at or beyond the radius gives 0.
     */
    public static float decay(double distance, double radius) {
        if (distance < 0 || radius <= 0 || distance >= radius) {
            return 0;
        }
        double minimum = Math.exp(-5);
        return (float) ((Math.exp(-5 * distance / radius) - minimum) / (1 - minimum));
    }

    static float falloff(double distance, double radius) {
        // One minus smoothstep of the clamped ratio: 1 at the centre, 0.5 at half the radius, and
        // 0 at or beyond the radius.
        double value = Math.max(0, Math.min(1, distance / radius));
        return (float) (1 - value * value * (3 - 2 * value));
    }

    @FunctionalInterface
    interface Heights {
        double at(int x, int z);
    }

    /** Top surface height of the column near originY, or NaN if unloaded or empty. */
    private static double height(Level level, int x, int z, double originY) {
        BlockPos.MutableBlockPos position = new BlockPos.MutableBlockPos(x, 0, z);
        if (!level.m_7232_(SectionPos.m_123171_(position.m_123341_()),
                SectionPos.m_123171_(position.m_123343_()))) {
            return Double.NaN;
        }
        // Scans from two blocks above the origin's block down to six below, clamped to the level's
        // height limits. For example, originY 64.3 checks y 66 down to 58 and returns the first
        // non-empty shape's y plus that shape's m_83297_ value on the Y axis.
        int top = Math.min(level.m_151558_() - 1, (int) Math.floor(originY) + 2);
        int bottom = Math.max(level.m_141937_(), (int) Math.floor(originY) - 6);
        for (int y = top; y >= bottom; y--) {
            position.m_142448_(y);
            VoxelShape shape = level.m_8055_(position).m_60812_(level, position);
            if (!shape.m_83281_()) {
                return y + shape.m_83297_(Direction.Axis.Y);
            }
        }
        return Double.NaN;
    }

    public static void blockChanged(Object world, BlockPos position) {
        // Only the x and z column matter: every cached mesh whose sampled area includes that
        // column is dropped.
        CACHE.invalidate(world, position.m_123341_(), position.m_123343_());
    }

    @SubscribeEvent
    public static void chunkChanged(ChunkEvent event) {
        // Clears every mesh on any chunk event whose level passes the m_5776_ check, since chunk
        // changes alter which columns give NaN heights.
        if (event.getLevel() != null && event.getLevel().m_5776_()) {
            CACHE.clear();
        }
    }

    public static void clear() {
        CACHE.clear();
    }

    static final class Cache {
        private Object world;
        /**
         * Access-ordered, so the first key is always the least recently used one and is the one
         * evicted when the cache is full.
         */
        final LinkedHashMap<Key, Mesh> meshes = new LinkedHashMap<>(16, .75f, true);

        Mesh get(Object world, double x, double y, double z, double radius, long tick,
                 Heights heights) {
            if (!Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(z)
                    || !Double.isFinite(radius) || radius <= 0) {
                throw new IllegalArgumentException("Invalid ground light");
            }
            // The world is compared by identity, so meshes from a different world are never
            // reused.
            if (world != this.world) {
                clear();
                this.world = world;
            }
            // A mesh lives for CACHE_TICKS ticks: one built at tick 100 serves ticks 100 to 111
            // and is dropped at 112. A tick earlier than its build tick also drops it.
            meshes.values().removeIf(mesh -> tick < mesh.born
                    || tick - mesh.born >= CACHE_TICKS);
            Key key = new Key(x, y, z, Math.min(MAX_RADIUS, radius));
            Mesh mesh = meshes.get(key);
            if (mesh == null) {
                // Evicts the least recently used mesh, so at most MAX_POOLS meshes remain after
                // the insert.
                if (meshes.size() >= MAX_POOLS) {
                    meshes.remove(meshes.keySet().iterator().next());
                }
                mesh = new Mesh(key, tick, heights);
                meshes.put(key, mesh);
            }
            return mesh;
        }

        void invalidate(Object changedWorld, int x, int z) {
            if (changedWorld == world) {
                // contains also covers the one-column border sampled for seams, so a change just
                // outside the lit cells still rebuilds the mesh.
                meshes.values().removeIf(mesh -> mesh.contains(x, z));
            }
        }

        void clear() {
            meshes.clear();
            world = null;
        }
    }

    record Key(double x, double y, double z, double radius) {
    }

    static final class Mesh {
        final int x0;
        final int z0;
        final int cells;
        final int columns;
        final int corners;
        final long born;
        final List<Point> points = new ArrayList<>();

        Mesh(Key key, long tick, Heights heights) {
            born = tick;
            // For example, x 10.5 with radius 3 gives x0 7 and cells 7: blocks 7 to 13 are
            // covered, with corners at 7 to 14 and height samples at 6 to 14.
            x0 = (int) Math.floor(key.x - key.radius);
            z0 = (int) Math.floor(key.z - key.radius);
            cells = (int) Math.ceil(2 * key.radius) + 1;
            columns = cells + 2;
            corners = cells + 1;
            // The height grid has one extra column on each side, indexed with an offset of one, so
            // every cell has all four neighbours for the seam test.
            double[] height = new double[columns * columns];
            for (int x = 0; x < columns; x++) {
                for (int z = 0; z < columns; z++) {
                    height[x * columns + z] = heights.at(x0 + x - 1, z0 + z - 1);
                }
            }
            // Weights are computed at the cells' integer corners, so neighbouring quads share
            // their edge weights and the glow blends across them.
            float[] corner = new float[corners * corners];
            for (int x = 0; x < corners; x++) {
                for (int z = 0; z < corners; z++) {
                    corner[x * corners + z] =
                            falloff(Math.hypot(x0 + x - key.x, z0 + z - key.z), key.radius);
                }
            }
            int[][] neighbors = {{-1, 0}, {1, 0}, {0, -1}, {0, 1}};
            for (int cx = 0; cx < cells; cx++) {
                for (int cz = 0; cz < cells; cz++) {
                    double y = height[(cx + 1) * columns + cz + 1];
                    if (!Double.isFinite(y)) {
                        continue;
                    }
                    float a = corner[cx * corners + cz];
                    float b = corner[(cx + 1) * corners + cz];
                    float c = corner[(cx + 1) * corners + cz + 1];
                    float d = corner[cx * corners + cz + 1];
                    // Cells whose four corner weights are all zero, meaning fully outside the
                    // radius, emit no quad.
                    if (a + b + c + d <= 0) {
                        continue;
                    }
                    // The top quad sits 0.012 above the surface, with its vertices ordered around
                    // the cell and each carrying its matching corner weight.
                    add(x0 + cx, y + .012, z0 + cz, a);
                    add(x0 + cx, y + .012, z0 + cz + 1, d);
                    add(x0 + cx + 1, y + .012, z0 + cz + 1, c);
                    add(x0 + cx + 1, y + .012, z0 + cz, b);
                    for (int[] neighbor : neighbors) {
                        double otherY = height[(cx + 1 + neighbor[0]) * columns + cz + 1 + neighbor[1]];
                        // Only a neighbour lower by more than 0.01 gets a strip. Neighbours that
                        // are equal, higher, or NaN are skipped.
                        if (!Double.isFinite(otherY) || otherY >= y - .01) {
                            continue;
                        }
                        // Strips reach at most six blocks down: a surface at 70 next to a column
                        // at 60 stops at 64.
                        double lowerY = Math.max(otherY, y - 6);
                        int ax = cx, az = cz, bx = cx, bz = cz;
                        // Picks the shared edge. For an x neighbour, the edge lies at x = cx or
                        // cx+1 and spans z from cz to cz+1; for a z neighbour it is the other way
                        // round.
                        if (neighbor[0] != 0) {
                            ax = bx = cx + (neighbor[0] > 0 ? 1 : 0);
                            bz++;
                        } else {
                            az = bz = cz + (neighbor[1] > 0 ? 1 : 0);
                            bx++;
                        }
                        float seamA = corner[ax * corners + az] * .5f;
                        float seamB = corner[bx * corners + bz] * .5f;
                        // Edge points are pushed 0.012 out toward the lower neighbour. The strip's
                        // top weight is half the corner weight, and its bottom keeps 30 percent of
                        // that.
                        double ax2 = x0 + ax + neighbor[0] * .012;
                        double az2 = z0 + az + neighbor[1] * .012;
                        double bx2 = x0 + bx + neighbor[0] * .012;
                        double bz2 = z0 + bz + neighbor[1] * .012;
                        add(ax2, y, az2, seamA);
                        add(bx2, y, bz2, seamB);
                        add(bx2, lowerY, bz2, seamB * .3f);
                        add(ax2, lowerY, az2, seamA * .3f);
                    }
                }
            }
        }

        private void add(double x, double y, double z, float alpha) {
            points.add(new Point(x, y, z, alpha));
        }

        boolean contains(int x, int z) {
            return x >= x0 - 1 && x <= x0 + cells && z >= z0 - 1 && z <= z0 + cells;
        }
    }

    record Point(double x, double y, double z, float weight) {
    }
}
