// Stand-in for Minecraft 1.20.1's net.minecraft.core.BlockPos (plain replacement; the real game can't be had here).
package net.minecraft.core;

import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import net.minecraft.util.Mth;

public class BlockPos extends Vec3i {
    public static final BlockPos f_121853_ = new BlockPos(0, 0, 0);

    private static final int PACKED_X_LENGTH = 26;
    private static final int PACKED_Z_LENGTH = PACKED_X_LENGTH;
    private static final int PACKED_Y_LENGTH = 64 - PACKED_X_LENGTH - PACKED_Z_LENGTH;
    private static final long PACKED_X_MASK = (1L << PACKED_X_LENGTH) - 1L;
    private static final long PACKED_Y_MASK = (1L << PACKED_Y_LENGTH) - 1L;
    private static final long PACKED_Z_MASK = (1L << PACKED_Z_LENGTH) - 1L;
    private static final int Z_OFFSET = PACKED_Y_LENGTH;
    private static final int X_OFFSET = PACKED_Y_LENGTH + PACKED_Z_LENGTH;

    public BlockPos(int x, int y, int z) {
        super(x, y, z);
    }

    public BlockPos(Vec3i pos) {
        this(pos.m_123341_(), pos.m_123342_(), pos.m_123343_());
    }

    /** containing(x, y, z) */
    public static BlockPos m_274561_(double x, double y, double z) {
        return new BlockPos(Mth.m_14107_(x), Mth.m_14107_(y), Mth.m_14107_(z));
    }

    /** containing(position) */
    public static BlockPos m_274446_(Position position) {
        return m_274561_(position.m_7096_(), position.m_7098_(), position.m_7094_());
    }

    /** of(packed) */
    public static BlockPos m_122022_(long packed) {
        int x = (int) (packed << (64 - X_OFFSET - PACKED_X_LENGTH) >> (64 - PACKED_X_LENGTH));
        int y = (int) (packed << (64 - PACKED_Y_LENGTH) >> (64 - PACKED_Y_LENGTH));
        int z = (int) (packed << (64 - Z_OFFSET - PACKED_Z_LENGTH) >> (64 - PACKED_Z_LENGTH));
        return new BlockPos(x, y, z);
    }

    /** asLong(x, y, z) */
    public static long m_121882_(int x, int y, int z) {
        long packed = 0L;
        packed |= ((long) x & PACKED_X_MASK) << X_OFFSET;
        packed |= ((long) y & PACKED_Y_MASK);
        return packed | ((long) z & PACKED_Z_MASK) << Z_OFFSET;
    }

    /** asLong */
    public long m_121878_() {
        return m_121882_(m_123341_(), m_123342_(), m_123343_());
    }

    /** offset */
    public BlockPos m_7918_(int dx, int dy, int dz) {
        return dx == 0 && dy == 0 && dz == 0 ? this
                : new BlockPos(m_123341_() + dx, m_123342_() + dy, m_123343_() + dz);
    }

    public BlockPos m_121955_(Vec3i offset) {
        return m_7918_(offset.m_123341_(), offset.m_123342_(), offset.m_123343_());
    }

    /** above */
    public BlockPos m_7494_() {
        return m_6630_(1);
    }

    public BlockPos m_6630_(int distance) {
        return m_5484_(Direction.UP, distance);
    }

    /** below */
    public BlockPos m_7495_() {
        return m_6625_(1);
    }

    public BlockPos m_6625_(int distance) {
        return m_5484_(Direction.DOWN, distance);
    }

    /** west / east */
    public BlockPos m_122024_() {
        return m_5484_(Direction.WEST, 1);
    }

    public BlockPos m_122025_(int distance) {
        return m_5484_(Direction.WEST, distance);
    }

    public BlockPos m_122029_() {
        return m_5484_(Direction.EAST, 1);
    }

    public BlockPos m_122030_(int distance) {
        return m_5484_(Direction.EAST, distance);
    }

    /** relative */
    public BlockPos m_121945_(Direction direction) {
        return m_5484_(direction, 1);
    }

    public BlockPos m_5484_(Direction direction, int distance) {
        return distance == 0 ? this : new BlockPos(m_123341_() + direction.m_122429_() * distance,
                m_123342_() + direction.m_122430_() * distance, m_123343_() + direction.m_122431_() * distance);
    }

    /** immutable */
    public BlockPos m_7949_() {
        return this;
    }

    /** mutable */
    public MutableBlockPos m_122032_() {
        return new MutableBlockPos(m_123341_(), m_123342_(), m_123343_());
    }

    /** betweenClosed: every position of the box, inclusive (each a fresh BlockPos). */
    public static Iterable<BlockPos> m_121976_(int x1, int y1, int z1, int x2, int y2, int z2) {
        // Corners are sorted here, so either order works; the game's int form of this method
        // expects the minimum corner first.
        int minX = Math.min(x1, x2);
        int minY = Math.min(y1, y2);
        int minZ = Math.min(z1, z2);
        int maxX = Math.max(x1, x2);
        int maxY = Math.max(y1, y2);
        int maxZ = Math.max(z1, z2);
        return () -> new Iterator<>() {
            private int x = minX;
            private int y = minY;
            private int z = minZ;

            @Override
            public boolean hasNext() {
                return y <= maxY;
            }

            @Override
            public BlockPos next() {
                if (!hasNext()) throw new NoSuchElementException();
                BlockPos pos = new BlockPos(x, y, z);
                // Steps x fastest, then z, then y; the game steps x, then y, then z, so callers
                // see positions in another order.
                if (++x > maxX) {
                    x = minX;
                    if (++z > maxZ) {
                        z = minZ;
                        y++;
                    }
                }
                return pos;
            }
        };
    }

    public static Iterable<BlockPos> m_121940_(BlockPos from, BlockPos to) {
        return m_121976_(from.m_123341_(), from.m_123342_(), from.m_123343_(),
                to.m_123341_(), to.m_123342_(), to.m_123343_());
    }

    /** betweenClosedStream */
    public static Stream<BlockPos> m_121990_(BlockPos from, BlockPos to) {
        return StreamSupport.stream(m_121940_(from, to).spliterator(), false);
    }

    public static class MutableBlockPos extends BlockPos {
        public MutableBlockPos() {
            this(0, 0, 0);
        }

        public MutableBlockPos(int x, int y, int z) {
            super(x, y, z);
        }

        public MutableBlockPos(double x, double y, double z) {
            this(Mth.m_14107_(x), Mth.m_14107_(y), Mth.m_14107_(z));
        }

        /** set */
        public MutableBlockPos m_122178_(int x, int y, int z) {
            m_142451_(x);
            m_142448_(y);
            m_142443_(z);
            return this;
        }

        public MutableBlockPos m_122169_(double x, double y, double z) {
            return m_122178_(Mth.m_14107_(x), Mth.m_14107_(y), Mth.m_14107_(z));
        }

        /** setWithOffset */
        public MutableBlockPos m_122154_(Vec3i pos, int dx, int dy, int dz) {
            return m_122178_(pos.m_123341_() + dx, pos.m_123342_() + dy, pos.m_123343_() + dz);
        }

        /** setY */
        @Override
        public MutableBlockPos m_142448_(int y) {
            super.m_142448_(y);
            return this;
        }

        /** move */
        public MutableBlockPos m_122184_(int dx, int dy, int dz) {
            return m_122178_(m_123341_() + dx, m_123342_() + dy, m_123343_() + dz);
        }

        @Override
        public BlockPos m_7918_(int dx, int dy, int dz) {
            return super.m_7918_(dx, dy, dz).m_7949_();
        }

        @Override
        public BlockPos m_5484_(Direction direction, int distance) {
            return super.m_5484_(direction, distance).m_7949_();
        }

        @Override
        public BlockPos m_7949_() {
            return new BlockPos(this);
        }
    }
}
