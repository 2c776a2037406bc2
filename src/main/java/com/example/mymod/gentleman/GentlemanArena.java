package com.example.mymod.gentleman;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Clearable;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.phys.Vec3;

/**
 * The duel arena. One arena per slot, placed 4096 blocks apart on the X axis
 * inside a dedicated dimension.
 */
public final class GentlemanArena {

    public static final ResourceKey<Level> DIMENSION = ResourceKey.m_135785_(Registries.f_256858_,
            new ResourceLocation("fantasyweapons", "gentleman_arena"));

    public static final int FLOOR_TOP = 4;

    public static final double FIELD_RADIUS = 48;
    public static final double BARRIER_INNER = 50;
    public static final double BARRIER_OUTER = 51.5;
    public static final int BARRIER_HEIGHT = 48;
    public static final int SCENERY_RADIUS = 80;

    private GentlemanArena() {}

    /** The centre of a slot's arena, at floor height. */
    public static Vec3 center(int slot) {
        // The slot is widened to long before multiplying so the product cannot overflow int. Slot
        // 2 gives centre x 8192.5 and z 0.5, the middle of a block.
        return new Vec3(((long) slot) * 4096 + 0.5, FLOOR_TOP, 0.5);
    }

    /** A spawn point for a player, in a row offset along Z from the centre. */
    public static Vec3 spawn(int slot, int side) {
        // Sides 0 to 5 give x offsets from -6.25 to +6.25 in 2.5 steps, all 43 blocks along Z from
        // the centre.
        return center(slot).m_82520_((side - 2.5) * 2.5, 0, 43);
    }

    public static double horizontalDistance(int slot, Vec3 position) {
        Vec3 centre = center(slot);
        return Math.sqrt((position.f_82479_ - centre.f_82479_) * (position.f_82479_ - centre.f_82479_)
                + (position.f_82481_ - centre.f_82481_) * (position.f_82481_ - centre.f_82481_));
    }

    /** Whether a position lies within a slot's barrier. */
    public static boolean inside(int slot, Vec3 position) {
        // This allows one block below the floor top and reaches the barrier radius of 50, not the
        // field radius of 48. The top bound, y 52, is exclusive.
        return horizontalDistance(slot, position) <= BARRIER_INNER
                && position.f_82480_ >= FLOOR_TOP - 1 && position.f_82480_ < FLOOR_TOP + BARRIER_HEIGHT;
    }

    /** Whether a block lies within a slot's field, from the floor up to the barrier height. */
    public static boolean buildable(int slot, BlockPos position) {
        // Blocks from y 4 up to 51 count, measured at the block's centre against the 48-block
        // field radius.
        return position.m_123342_() >= FLOOR_TOP && position.m_123342_() < FLOOR_TOP + BARRIER_HEIGHT
                && horizontalDistance(slot, Vec3.m_82539_(position)) <= FIELD_RADIUS;
    }

    /**
     * Clean the field for a fresh fight: every block within the field radius is removed,
     * except two protected block types and the hall's fixtures. Returns the number of
     * blocks removed.
     */
    public static int razeField(ServerLevel level, int slot) {
        Vec3 centre = center(slot);
        int field = (int) Math.ceil(FIELD_RADIUS);
        int x0 = (int) Math.floor(centre.f_82479_), z0 = (int) Math.floor(centre.f_82481_);
        int cleared = 0;
        BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos();

        // Walks every chunk touching the field's bounding square. cx << 4 turns the chunk index
        // back into its first block x.
        for (int cx = SectionPos.m_123171_(x0 - field);
             cx <= SectionPos.m_123171_(x0 + field); cx++) {
            for (int cz = SectionPos.m_123171_(z0 - field);
                 cz <= SectionPos.m_123171_(z0 + field); cz++) {
                LevelChunk chunk = level.m_6325_(cx, cz);
                LevelChunkSection[] sections = chunk.m_7103_();
                for (int slice = 0; slice < sections.length; slice++) {
                    if (sections[slice].m_188008_()) continue;
                    int y0 = SectionPos.m_123223_(chunk.m_151568_(slice));
                    // Sections lying wholly below the floor or wholly at or above y 52 are
                    // skipped.
                    if (y0 + 15 < FLOOR_TOP || y0 >= FLOOR_TOP + BARRIER_HEIGHT) continue;
                    // Scanning stops at the section's top, not at the barrier top. A section
                    // straddling y 52 is therefore scanned to its end. x and z are clamped to both
                    // the square and this chunk.
                    for (int y = Math.max(y0, FLOOR_TOP); y < y0 + 16; y++)
                        for (int x = Math.max(x0 - field, cx << 4); x <= Math.min(x0 + field, (cx << 4) + 15); x++)
                            for (int z = Math.max(z0 - field, cz << 4); z <= Math.min(z0 + field, (cz << 4) + 15); z++) {
                                // The distance is measured from the block's centre, so it matches
                                // buildable.
                                double dx = x + 0.5 - centre.f_82479_, dz = z + 0.5 - centre.f_82481_;
                                if (Math.sqrt(dx * dx + dz * dz) > FIELD_RADIUS) continue;
                                at.m_122178_(x, y, z);
                                BlockState state = chunk.m_8055_(at);
                                if (state.m_60795_() || state.m_60713_(Blocks.f_152480_) || state.m_60713_(Blocks.f_50375_)
                                        || GentlemanHall.fixture(centre, at)) continue;
                                // The block entity is emptied before the block is replaced, so its
                                // contents are not dropped. Flag 18 sends the change to clients
                                // without neighbour shape updates.
                                Clearable.m_18908_(level.m_7702_(at));
                                level.m_7731_(at, Blocks.f_50016_.m_49966_(), 18);
                                cleared++;
                            }
                }
            }
        }
        return cleared;
    }

    /** Clear a slot's arena and build it fresh. */
    public static void reset(ServerLevel level, int slot) {
        // The area is cleared first so blocks from an earlier build do not survive under the new
        // one.
        clear(level, slot);
        GentlemanArenaBuilder.build(level, center(slot));
    }

    /**
     * Remove every block from floor height up within the scenery radius of a slot's arena.
     * Returns the number of blocks removed.
     */
    public static int clear(ServerLevel level, int slot) {
        Vec3 centre = center(slot);
        // The scan reaches two blocks past the scenery radius, 82 in all. For slot 0, x runs from
        // -82 to 82.
        int reach = SCENERY_RADIUS + 2;
        int x0 = (int) Math.floor(centre.f_82479_) - reach, x1 = (int) Math.floor(centre.f_82479_) + reach;
        int z0 = (int) Math.floor(centre.f_82481_) - reach, z1 = (int) Math.floor(centre.f_82481_) + reach;
        int removed = 0;
        BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos();

        for (int cx = SectionPos.m_123171_(x0); cx <= SectionPos.m_123171_(x1); cx++) {
            for (int cz = SectionPos.m_123171_(z0); cz <= SectionPos.m_123171_(z1); cz++) {
                LevelChunk chunk = level.m_6325_(cx, cz);
                LevelChunkSection[] sections = chunk.m_7103_();
                for (int slice = 0; slice < sections.length; slice++) {
                    if (sections[slice].m_188008_()) continue;
                    int y0 = SectionPos.m_123223_(chunk.m_151568_(slice));
                    if (y0 + 15 < FLOOR_TOP) continue; // the underground is left alone
                    for (int y = Math.max(y0, FLOOR_TOP); y < y0 + 16; y++)
                        for (int x = Math.max(x0, cx << 4); x <= Math.min(x1, (cx << 4) + 15); x++)
                            for (int z = Math.max(z0, cz << 4); z <= Math.min(z1, (cz << 4) + 15); z++) {
                                at.m_122178_(x, y, z);
                                if (chunk.m_8055_(at).m_60795_()) continue;
                                Clearable.m_18908_(level.m_7702_(at));
                                level.m_7731_(at, Blocks.f_50016_.m_49966_(), 18);
                                removed++;
                            }
                }
            }
        }
        return removed;
    }
}
