/*
 * Builds and draws a decorative stadium around the arena tile, on the client only. layout() visits
 * every column of a square around CENTER. It sorts each column by its distance and atan2 angle
 * into the bowl wall, seat tiers, box or back ring, and fills a position-to-state map. bench,
 * pylons, champions and tank then add to or overwrite entries in that map. build() renders the map
 * through the block renderer into one static vertex buffer per render type, with positions
 * relative to CENTER. onRender rebuilds when the level, theme or hall counter differs from what
 * was recorded at build, then draws the buffers shifted by CENTER minus the camera, while the
 * braziers are drawn and emit particles only during an active series.
 */
package com.example.mymod.kingarmor.boss.client.arena;

import com.example.mymod.kingarmor.boss.EmberArenaKinds;
import com.example.mymod.kingarmor.boss.NewKingArena;
import com.example.mymod.networking.EmberArenaFansPacket;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.logging.LogUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.ItemBlockRenderTypes;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.ColorResolver;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CampfireBlock;
import net.minecraft.world.level.block.LanternBlock;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.TallSeagrassBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.SlabType;
import net.minecraft.world.level.lighting.LevelLightEngine;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.model.data.ModelData;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

/**
 * Client-only arena venue: tiered seat rings around the bowl, aisles cutting through them, the gate
 * arc left clear, colored seat sections, the raised box with its tank, the side benches and their
 * campfire braziers.
 *
 * The layout is baked into one vertex buffer per render type through the normal block-model
 * pipeline, rebuilt when the level, theme or hall changes, then drawn each frame translated to the
 * arena center. Nothing here changes the world.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
public final class ArenaVenue {
    /** Marks the venue for a rebuild on the next frame. */
    static void hallChanged() { hallVersion++; }

    /** The tile the venue is built on. */
    public static final BlockPos CENTER = NewKingArena.centerForSlot(-2);

    /** Footprint (horizontal distance, blocks from the tile center). */
    static final int INNER = 62;   // sand boundary; seats start past here
    /**
     * Number of seat rows; layout() maps distance to a ring index from 0 to TIERS - 1.
     */
    static final int TIERS = 7;
    /**
     * With INNER 62 and TIERS 7 this is 77. Seat rows fill distances 63 to 77, two blocks deep
     * each, and the back ring runs from here to BACK + 2 = 79.
     */
    static final int BACK = INNER + 2 * TIERS + 1; // back ring inner radius
    /**
     * brazier(side, i) spaces these 1.6 blocks apart along z, from offset -13 for i = 0 to -5 for
     * i = 5.
     */
    static final int BRAZIERS = 6;  // braziers per side
    /**
     * bench() covers x offsets BENCH to BENCH + 4, mirrored to negative x for LEFT.
     */
    static final int BENCH = 56;   // bench's distance from the center along x

    /**
     * Level the current buffers were baked for, compared by reference in onRender; free() resets
     * it to null, which forces a rebuild.
     */
    private static ClientLevel builtFor;
    /**
     * Theme used at the last build, compared by reference with ArenaTheme.now() each frame.
     */
    private static ArenaTheme builtTheme;
    private static boolean wasSeries;
    /**
     * Counter bumped by hallChanged(); builtHall records its value at build, and a mismatch
     * triggers a rebuild.
     */
    private static int hallVersion;
    private static int builtHall = -1;

    /**
     * One buffer per render type that received any vertices; the buffers are owned here and closed
     * only in free().
     */
    private static final Map<RenderType, VertexBuffer> BUFFERS = new HashMap<>();
    /** State map of the most recent build. */
    private static Map<BlockPos, BlockState> blocks;

    /**
     * Static-only holder; no instances.
     */
    private ArenaVenue() {}

    /**
     * True only when a client level is loaded, EmberArenaClient reports the arena, and that
     * level's dimension equals NewKingArena.DIMENSION; the null check comes first so the dimension
     * call never sees a missing level.
     */
    static boolean shown() {
        Minecraft m = Minecraft.m_91087_();
        return m.f_91073_ != null
                && EmberArenaClient.inArena()
                && m.f_91073_.m_46472_().equals(NewKingArena.DIMENSION);
    }

    /**
     * Base point for every spot helper below, all of which are fixed offsets from it.
     */
    static Vec3 middle() {
        return Vec3.m_82539_(CENTER);
    }

    /**
     * LEFT maps to -1 and any other side to +1, mirroring x offsets across the center.
     */
    private static int sign(EmberArenaKinds.Side side) {
        return side == EmberArenaKinds.Side.LEFT ? -1 : 1;
    }

    /** Standing spot beside a side's bench. */
    static Vec3 coach(EmberArenaKinds.Side side) {
        // Offset x is -57 for LEFT and 57 otherwise, which falls inside the bench's x span of 56
        // to 60 and its z span of -12 to -4.
        return middle().m_82520_(sign(side) * 57.0, 0.5, -8.0);
    }

    static Vec3 urn(EmberArenaKinds.Side side) {
        // bench() places its urn block at the block position of this point.
        return middle().m_82520_(sign(side) * 55.0, 0.0, -5.0);
    }

    static Vec3 brazier(EmberArenaKinds.Side side, int i) {
        // Example: i = 3 on LEFT gives offsets (-54, 0, -8.2); x 54 sits just inside the bench's
        // inner edge at 56.
        return middle().m_82520_(sign(side) * 54.0, 0.0, -13.0 + i * 1.6);
    }

    static Vec3 seat(int row, double degrees) {
        // Radius 63.5 + 2 * row puts the point in the middle of that row's two-block-deep ring,
        // since ring r covers distances 63 + 2r to 65 + 2r.
        double radius = INNER + 1.5 + row * 2.0;
        double rad = Math.toRadians(degrees);
        // Height row + 2 matches layout(), where ring r fills heights 0 to r + 1, so the point
        // rests on the seat top. Row 0 at 0 degrees gives (63.5, 2, 0); x follows cos and z
        // follows sin, as in layout().
        return middle().m_82520_(Math.cos(rad) * radius, row + 2.0, Math.sin(rad) * radius);
    }

    /** Viewing spot in the raised box. */
    static Vec3 box() {
        // Offset z -71 lies on the -90 degree axis at distance 71, which is ring 4 of the box, and
        // height 10 is the box floor.
        return middle().m_82520_(0.0, 10.0, -71.0);
    }

    /** Center of the tank inside the box. */
    static Vec3 tank() {
        // The tank's blocks span x -10 to -5 and z -75 to -70 relative to CENTER, so -7.5 and
        // -72.5 are their midpoints.
        return middle().m_82520_(-7.5, 11.0, -72.5);
    }

    /** The tank's water volume (just inside the walls, just under the rim). */
    static net.minecraft.world.phys.AABB tankWater() {
        Vec3 t = middle();
        // The horizontal faces are pulled in by 0.02 so the box stays strictly inside the walls;
        // the top at 13.85 stops below the rim slab at height 14.
        return new net.minecraft.world.phys.AABB(
                t.f_82479_ - 9.5 + 0.02, t.f_82480_ + 11, t.f_82481_ - 74.5 + 0.02,
                t.f_82479_ - 5.5 - 0.02, t.f_82480_ + 13.85, t.f_82481_ - 70.5 - 0.02);
    }

    /** The gate arc, in degrees from atan2(dz, dx). */
    static boolean gate(double angle) {
        // Both bounds are open, so exactly 80 or 100 degrees counts as seating; 90 degrees points
        // along +z.
        return angle > 80.0 && angle < 100.0;
    }

    /** The arc the raised box occupies. */
    static boolean boxArc(double angle) {
        // Centered on -90 degrees, the -z direction where box() and tank() sit; its bounds are
        // exclusive.
        return angle > -101.0 && angle < -79.0;
    }

    /** Which section an angle falls in: 0 = left, 1 = right, -1 = general. */
    static int section(double angle) {
        double a = Mth.m_14175_(angle);
        // Within 38 degrees of 0, the +x side, counts as right; for example, 20 gives 1.
        if (Math.abs(a) < 38.0) {
            return 1;
        }

        // Measuring the distance to 180 after the shift lets angles near both +180 and -180 count
        // as left; for example, 170 gives -10, so 0. An angle of 90 matches neither test and
        // returns -1.
        if (Math.abs(Mth.m_14175_(a - 180.0)) < 38.0) {
            return 0;
        }

        return -1;
    }

    private static BlockState slab(BlockState base) {
        // Only states that carry the slab-type property are forced to the bottom half; other
        // blocks a theme supplies pass through unchanged.
        return base.m_61138_(SlabBlock.f_56353_)
                ? base.m_61124_(SlabBlock.f_56353_, SlabType.BOTTOM) : base;
    }

    private static Map<BlockPos, BlockState> layout() {
        // Later puts overwrite earlier ones at the same position, so the order of steps below
        // decides which block wins where parts overlap.
        Map<BlockPos, BlockState> out = new HashMap<>();
        int cx = CENTER.m_123341_(), cy = CENTER.m_123342_(), cz = CENTER.m_123343_();
        ArenaTheme theme = ArenaTheme.now();
        // Each theme entry is resolved to a state once per build and reused for every column.
        BlockState riser = theme.state(theme.riser);
        BlockState wall = theme.state(theme.wall);
        BlockState trim = theme.state(theme.trim);
        BlockState aisle = theme.state(theme.aisle);
        BlockState lantern = theme.state(theme.lantern);
        BlockState enclosure = slab(theme.state(theme.slab));

        // The square has half-width BACK + 2 = 79, and the distance test below trims it to the
        // ring INNER <= dist < 79.
        for (int dx = -(BACK + 2); dx <= BACK + 2; dx++) {
            for (int dz = -(BACK + 2); dz <= BACK + 2; dz++) {
                double dist = Math.sqrt((double) dx * dx + dz * dz);
                if (dist < INNER || dist >= BACK + 2) {
                    continue;
                }

                // Degrees run from -180 to 180, with 0 along +x and 90 along +z; the same
                // convention is used by gate, boxArc, section and seat().
                double angle = Math.toDegrees(Math.atan2(dz, dx));
                if (gate(angle)) {
                    continue; // the gate stays open down to the sand
                }

                // Worked out once per column and reused for both seat colors and back-ring band
                // colors.
                int section = section(angle);

                // The bowl wall along the sand boundary.
                if (dist < INNER + 1) {
                    // Four alcoves in the wall get their own blocks and stand one step higher.
                    BlockState back = wall;
                    // Height of the wall in blocks: 2 by default and 3 in the alcove arcs, so the
                    // slab cap and lantern rise with it.
                    int stepTop = 2;
                    if (angle > -132 && angle < -112) {
                        back = Blocks.f_50074_.m_49966_();
                        stepTop = 3;
                    } else if (angle > -110 && angle < -94) {
                        back = Blocks.f_152544_.m_49966_();
                        stepTop = 3;
                    } else if (angle > -86 && angle < -70) {
                        back = Blocks.f_152490_.m_49966_();
                        stepTop = 3;
                    } else if (angle > -68 && angle < -48) {
                        back = Blocks.f_50714_.m_49966_();
                        stepTop = 3;
                    }
                    for (int h = 0; h < stepTop; h++) {
                        out.put(new BlockPos(cx + dx, cy + h, cz + dz), back);
                    }
                    // Slab cap along the wall's top.
                    out.put(new BlockPos(cx + dx, cy + stepTop, cz + dz), enclosure);
                    // Lanterns spaced along the wall's top.
                    if (Math.abs(Mth.m_14175_(angle) % 7.5) < 0.5) {
                        out.put(new BlockPos(cx + dx, cy + stepTop + 1, cz + dz), lantern);
                    }
                    continue;
                }

                // Each ring is two blocks deep starting at distance 63. For example, dist 63 gives
                // ring 0, dist 67.4 gives (67.4 - 63) / 2 = 2.2, so ring 2, and dist 76.9 gives
                // ring 6.
                int ring = Math.min(TIERS - 1, (int) ((dist - INNER - 1) / 2));
                // Aisles fall where angle + 11.25 is within 0.9 of a multiple of 22.5, that is at
                // ±11.25, ±33.75 and so on, sixteen in all. Their width grows with radius, about
                // 2.2 blocks at distance 70.
                boolean aisleColumn = Math.abs(Mth.m_14175_(angle + 11.25) % 22.5) < 0.9;

                // The box replaces the upper rows along its arc.
                boolean box = boxArc(angle) && ring >= 3;

                // Columns from 77 up to 79 form the back ring.
                if (dist >= BACK) {
                    // The back ring: a tall wall topped by a colored band and trim.
                    BlockState crown = theme.state(section == 0 ? theme.bandLeft
                            : section == 1 ? theme.bandRight : theme.bandGeneral);
                    // Heights 0 to 9 are riser, 10 and 11 the section band, and 12 the trim, so
                    // the lantern at 13 sits on the trim.
                    for (int h = 0; h < 13; h++) {
                        out.put(new BlockPos(cx + dx, cy + h, cz + dz),
                                h >= 10 && h <= 11 ? crown : (h == 12 ? trim : riser));
                    }
                    if (Math.abs(Mth.m_14175_(angle) % 6.0) < 0.45) {
                        out.put(new BlockPos(cx + dx, cy + 13, cz + dz), lantern);
                    }
                    continue;
                }

                // An aisle column overrides the section color, and the box seat below overrides
                // both.
                BlockState step = aisleColumn ? aisle
                        : theme.state(section == 0 ? theme.seatLeft
                        : section == 1 ? theme.seatRight : theme.seatGeneral);
                if (box) {
                    step = theme.state(theme.boxSeat);
                }
                // Each ring outward rises one block: ring 0 is two blocks tall and ring 6 is
                // eight. Box columns instead all reach 10, no matter the ring.
                int top = ring + 2;
                if (box) {
                    top = 10; // the box floor sits at height 10
                }
                // Only the topmost block of a column uses the seat state; everything under it is
                // riser.
                for (int h = 0; h < top; h++) {
                    out.put(new BlockPos(cx + dx, cy + h, cz + dz),
                            h == top - 1 ? step : riser);
                }
                // A slab rail along the box's front row.
                if (box && ring == 3) {
                    // Ring 3 is the first ring the box claims, so this rail at height 10 runs
                    // along its front edge.
                    out.put(new BlockPos(cx + dx, cy + top, cz + dz), enclosure);
                }
                if (box) {
                    // The roof goes at height 15 as the upper slab half, leaving four clear blocks
                    // over the box floor.
                    out.put(new BlockPos(cx + dx, cy + top + 5, cz + dz),
                            theme.state(theme.boxRoof).m_61124_(SlabBlock.f_56353_, SlabType.TOP));
                    // Columns at the box's corners, from floor to roof.
                    boolean column = angle < -99.5 || angle > -80.5;
                    if (column && (ring == 3 || ring == 6)) {
                        // Heights 10 to 14 are filled, so on ring 3 the post overwrites the front
                        // rail at height 10.
                        for (int h = top; h < top + 5; h++) {
                            out.put(new BlockPos(cx + dx, cy + h, cz + dz), riser);
                        }
                    }
                    // Lanterns hang under the roof along row 4.
                    if (ring == 4 && Math.abs(Mth.m_14175_(angle + 90) % 6.0) < 0.6) {
                        out.put(new BlockPos(cx + dx, cy + top + 4, cz + dz), hanging(lantern));
                    }
                }
            }
        }

        // Each side's bench.
        for (EmberArenaKinds.Side side : EmberArenaKinds.Side.values()) {
            // Both sides get a bench, each mirrored through sign().
            bench(out, side);
        }

        // Pylons around the back ring, then the plinths for past editions.
        pylons(out, theme);
        champions(out, theme);

        // The tank inside the box.
        tank(out);
        return out;
    }

    /**
     * Plinths on the back ring, one per edition up to the number of listed angles: a trim base,
     * two blocks in the champion's block and a top that marks comebacks.
     */
    private static void champions(Map<BlockPos, BlockState> out, ArenaTheme theme) {
        // Before any fan state has arrived, or with no editions, no plinths are placed.
        EmberArenaFansPacket s = ArenaFans.state();
        if (s == null || s.editions().isEmpty()) {
            return;
        }
        // Twelve slots, six on each side of the box arc (-140 to -107 and -73 to -39).
        double[] anglesCW = {-140, -134, -129, -118, -113, -107, -73, -67, -61, -51, -45, -39};
        // Editions beyond twelve get no plinth.
        int placed = Math.min(anglesCW.length, s.editions().size());
        int cx = CENTER.m_123341_(), cy = CENTER.m_123342_(), cz = CENTER.m_123343_();
        for (int i = 0; i < placed; i++) {
            // Slot 0 takes the last of the used editions. For example, with 3 editions slot 0
            // shows index 2 and slot 2 shows index 0; with more than twelve, only the first twelve
            // in the list are used, in reverse.
            EmberArenaFansPacket.Edition e = s.editions().get(placed - 1 - i);
            double rad = Math.toRadians(anglesCW[i]);
            // Radius 77.5 lands inside the back ring (77 to 79), and rounding snaps it to the
            // nearest block column.
            int px = (int) Math.round(Math.cos(rad) * (BACK + 0.5));
            int pz = (int) Math.round(Math.sin(rad) * (BACK + 0.5));
            // A champion value of 1 picks one block; any other value picks the other.
            BlockState block = e.champion() == 1
                    ? Blocks.f_50105_.m_49966_()
                    : Blocks.f_50108_.m_49966_();
            // The plinth stacks on the back wall, whose trim ends at height 12.
            out.put(new BlockPos(cx + px, cy + 13, cz + pz), theme.state(theme.trim));
            out.put(new BlockPos(cx + px, cy + 14, cz + pz), block);
            out.put(new BlockPos(cx + px, cy + 15, cz + pz), block);
            out.put(new BlockPos(cx + px, cy + 16, cz + pz), e.comeback()
                    ? Blocks.f_50074_.m_49966_()
                    : theme.state(theme.trim));
        }
    }

    /**
     * Sets the lantern's hanging property only when the state has it, so a theme's non-lantern
     * light stays as it is.
     */
    private static BlockState hanging(BlockState lantern) {
        return lantern.m_61138_(LanternBlock.f_153459_)
                ? lantern.m_61124_(LanternBlock.f_153459_, Boolean.TRUE) : lantern;
    }

    private static void pylons(Map<BlockPos, BlockState> out, ArenaTheme theme) {
        int cx = CENTER.m_123341_(), cy = CENTER.m_123342_(), cz = CENTER.m_123343_();
        BlockState pillar = theme.state(theme.trim);
        BlockState pillarAlt = theme.state(theme.cap);
        // Steps of 22.5 from -168.75 give sixteen angles up to 168.75, the same angles layout()
        // uses for aisles, so each pylon stands behind an aisle.
        for (double deg = -168.75; deg < 180.0; deg += 22.5) {
            if (gate(deg) || boxArc(deg)) {
                continue; // keep the gate and the box clear
            }

            double rad = Math.toRadians(deg);
            // Radius 77.5 places the pylon in the back ring, matching the plinth radius in
            // champions().
            int px = (int) Math.round(Math.cos(rad) * (BACK + 0.5));
            int pz = (int) Math.round(Math.sin(rad) * (BACK + 0.5));
            // Heights 13 to 18 sit above the back wall's trim at 12, with the cap at 19.
            for (int h = 13; h <= 18; h++) {
                out.put(new BlockPos(cx + px, cy + h, cz + pz), pillar);
            }
            out.put(new BlockPos(cx + px, cy + 19, cz + pz), pillarAlt); // cap

            // A banner face one block inward in the section's color, two wide above its trim row.
            int section = section(deg);
            BlockState face = theme.state(section == 0 ? theme.bandLeft
                    : section == 1 ? theme.bandRight : theme.bandGeneral);
            // The banner column sits at radius 76.5, one block further in; if rounding maps it
            // onto the pylon's own column, no banner is placed.
            int sx = (int) Math.round(Math.cos(rad) * (BACK - 0.5));
            int sz = (int) Math.round(Math.sin(rad) * (BACK - 0.5));
            if (sx == px && sz == pz) {
                continue;
            }

            // A unit step along the ring's tangent, rounded to the grid. For example, at -11.25
            // degrees, -sin rounds 0.195 to 0 and cos rounds 0.98 to 1, so the second banner
            // column is one block toward +z.
            int tx = (int) Math.round(-Math.sin(rad));
            int tz = (int) Math.round(Math.cos(rad));
            for (int h = 14; h <= 18; h++) {
                BlockState row = h == 14 ? theme.state(theme.trim) : face;
                out.put(new BlockPos(cx + sx, cy + h, cz + sz), row);
                // The trim row at 14 is one block wide; the colored rows from 15 to 18 are two
                // wide.
                if (h >= 15) {
                    out.put(new BlockPos(cx + sx + tx, cy + h, cz + sz + tz), row);
                }
            }
        }
    }

    /**
     * The tank inside the box: a floor at height 10, walls three high with corner posts and a
     * slab rim on top; the inside is cleared, with a few plants on the floor.
     */
    private static void tank(Map<BlockPos, BlockState> out) {
        int cx = CENTER.m_123341_(), cy = CENTER.m_123342_();
        // Shifting z by -12 makes dz -63 to -58 land on z -75 to -70, inside the box arc at
        // distances of about 71 to 76.
        int cz = CENTER.m_123343_() - 12;
        for (int dx = -10; dx <= -5; dx++) {
            for (int dz = -63; dz <= -58; dz++) {
                boolean wall = dx == -10 || dx == -5 || dz == -63 || dz == -58;
                boolean corner = (dx == -10 || dx == -5) && (dz == -63 || dz == -58);
                // The second floor block goes at the four outer corners and at the four interior
                // cells (x -9 or -6 with z -62 or -59); every other floor cell gets the first
                // block.
                out.put(new BlockPos(cx + dx, cy + 10, cz + dz), (!corner && (wall
                        || !(dx == -9 || dx == -6) || !(dz == -62 || dz == -59)))
                        ? Blocks.f_50379_.m_49966_() : Blocks.f_50386_.m_49966_());
                // At heights 11 to 13, corners get posts, the rest of the rim gets wall blocks,
                // and interior cells are removed so earlier box blocks do not fill the tank.
                for (int h = 11; h <= 13; h++) {
                    BlockPos pos = new BlockPos(cx + dx, cy + h, cz + dz);
                    if (corner) {
                        out.put(pos, Blocks.f_50378_.m_49966_());
                    } else if (wall) {
                        out.put(pos, Blocks.f_50058_.m_49966_());
                    } else {
                        out.remove(pos);
                    }
                }
                // A bottom slab forms the rim over the wall ring at height 14; interior positions
                // are removed just after, leaving the tank open on top.
                out.put(new BlockPos(cx + dx, cy + 14, cz + dz), wall
                        ? slab(Blocks.f_50384_.m_49966_()) : Blocks.f_50016_.m_49966_());
                if (!wall) {
                    out.remove(new BlockPos(cx + dx, cy + 14, cz + dz));
                }
            }
        }
        // Plants stand on the floor at height 10 in interior cells that the loop above cleared.
        out.put(new BlockPos(cx - 9, cy + 11, cz - 62), Blocks.f_50037_.m_49966_());
        out.put(new BlockPos(cx - 6, cy + 11, cz - 59), Blocks.f_50037_.m_49966_());
        // A two-block tall plant: lower and upper half.
        out.put(new BlockPos(cx - 9, cy + 11, cz - 59), Blocks.f_50038_.m_49966_()
                .m_61124_(TallSeagrassBlock.f_154740_, net.minecraft.world.level.block.state.properties.DoubleBlockHalf.LOWER));
        out.put(new BlockPos(cx - 9, cy + 12, cz - 59), Blocks.f_50038_.m_49966_()
                .m_61124_(TallSeagrassBlock.f_154740_, net.minecraft.world.level.block.state.properties.DoubleBlockHalf.UPPER));
    }

    /**
     * A side's bench: slab floor and roof, a back wall with the side's accent block in the middle,
     * short end walls on the outer half, and the urn.
     */
    private static void bench(Map<BlockPos, BlockState> out, EmberArenaKinds.Side side) {
        // Every x offset below is multiplied by s, so LEFT builds at negative x and the other side
        // at positive x.
        int s = sign(side);
        int cx = CENTER.m_123341_(), cy = CENTER.m_123342_(), cz = CENTER.m_123343_();
        // The frame and accent blocks swap between the two sides.
        BlockState frame = side == EmberArenaKinds.Side.LEFT
                ? Blocks.f_50452_.m_49966_() : Blocks.f_50379_.m_49966_();
        BlockState accent = side == EmberArenaKinds.Side.LEFT
                ? Blocks.f_50108_.m_49966_() : Blocks.f_50105_.m_49966_();
        // The footprint is 9 blocks along z (-12 to -4) and 5 along x (BENCH to BENCH + 4).
        for (int dz = -12; dz <= -4; dz++) {
            for (int dx = BENCH; dx <= BENCH + 4; dx++) {
                int x = cx + s * dx;
                int z = cz + dz;
                // Slab floor at ground level.
                out.put(new BlockPos(x, cy, z), slab(Blocks.f_50708_.m_49966_()));
                // Back wall with the accent block in its middle row.
                if (dx == BENCH + 4) {
                    for (int h = 1; h <= 3; h++) {
                        out.put(new BlockPos(x, cy + h, z), h == 2 ? accent : frame);
                    }
                }

                // End walls cover only the three outer columns (BENCH + 2 to BENCH + 4) at both z
                // ends, leaving the inner side open.
                if (dx >= BENCH + 2 && (dz == -12 || dz == -4)) {
                    for (int h = 1; h <= 3; h++) {
                        out.put(new BlockPos(x, cy + h, z), frame);
                    }
                }

                // The roof slab sits at height 4, just above the three-high walls.
                out.put(new BlockPos(x, cy + 4, z), Blocks.f_50708_.m_49966_().m_61124_(SlabBlock.f_56353_, SlabType.BOTTOM));
            }
        }
        out.put(BlockPos.m_274446_(urn(side)), Blocks.f_50256_.m_49966_());
    }

    private static void build(ClientLevel level) {
        // Old GPU buffers are closed first; the keys below are recorded before layout() runs, so
        // onRender sees the new build as current.
        free();
        builtFor = level;
        builtTheme = ArenaTheme.now();
        builtHall = hallVersion;
        blocks = layout();
        BlockRenderDispatcher dispatcher = Minecraft.m_91087_().m_91289_();
        // The renderer reads neighbors through this view, so with culling on, faces between two
        // placed blocks are dropped.
        BlockAndTintGetter stand = new Stand(blocks, level);

        // Builders are created only for render types that at least one state actually uses.
        Map<RenderType, BufferBuilder> building = new HashMap<>();
        RandomSource random = RandomSource.m_216327_();
        PoseStack pose = new PoseStack();
        for (Map.Entry<BlockPos, BlockState> entry : blocks.entrySet()) {
            BlockState state = entry.getValue();
            RenderType type = ItemBlockRenderTypes.m_109282_(state);
            BufferBuilder builder = building.computeIfAbsent(type, t -> {
                // Initial capacity is 1048576 bytes; each builder begins quads in the block vertex
                // format.
                BufferBuilder b = new BufferBuilder(1048576);
                b.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85811_);
                return b;
            });

            BlockPos pos = entry.getKey();
            pose.m_85836_();
            // Translating by pos - CENTER bakes vertices relative to CENTER, which is why onRender
            // adds CENTER minus the camera at draw time.
            pose.m_252880_(pos.m_123341_() - CENTER.m_123341_(),
                    pos.m_123342_() - CENTER.m_123342_(),
                    pos.m_123343_() - CENTER.m_123343_());
            // Seeding from the position's packed long gives each block the same random model
            // choice on every rebuild.
            random.m_188584_(pos.m_121878_());
            dispatcher.renderBatched(state, pos, stand, pose, builder,
                    true, random, ModelData.EMPTY, type);
            pose.m_85849_();
        }

        for (Map.Entry<RenderType, BufferBuilder> entry : building.entrySet()) {
            // Builders that ended up empty are released and get no buffer, so BUFFERS holds only
            // render types with geometry.
            BufferBuilder.RenderedBuffer rendered = entry.getValue().m_231175_();
            if (rendered.m_231199_()) {
                rendered.m_231200_();
                continue;
            }

            // The buffer is bound, filled from the finished data, then unbound before moving to
            // the next type.
            VertexBuffer vbo = new VertexBuffer(VertexBuffer.Usage.STATIC);
            vbo.m_85921_();
            vbo.m_231221_(rendered);
            VertexBuffer.m_85931_();
            BUFFERS.put(entry.getKey(), vbo);
        }
        LogUtils.getLogger()
                .info("Ember arena venue built: {} blocks in {} layers",
                        blocks.size(), BUFFERS.size());
    }

    private static void free() {
        // Closing frees the GPU memory; the blocks map from the last build is left as is.
        for (VertexBuffer vb : BUFFERS.values()) {
            vb.close();
        }
        BUFFERS.clear();
        builtFor = null;
    }

    @SubscribeEvent
    public static void onRender(RenderLevelStageEvent event) {
        // Everything is drawn at this one stage only, so it appears once per frame.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_SOLID_BLOCKS) {
            return;
        }

        Minecraft minecraft = Minecraft.m_91087_();
        if (!shown()) {
            // Outside the arena, buffers are freed only once the client's level differs from the
            // one they were built for; leaving the arena within the same level keeps them.
            if (builtFor != null && builtFor != minecraft.f_91073_) {
                free();
            }
            return;
        }

        // A rebuild runs on the first shown frame (builtFor is null), on a level switch, on a
        // theme change, or after hallChanged().
        if (builtFor != minecraft.f_91073_ || builtTheme != ArenaTheme.now()
                || builtHall != hallVersion) {
            build(minecraft.f_91073_);
        }

        Vec3 cam = event.getCamera().m_90583_();
        // Copying the event's matrix before translating leaves the pose stack untouched. For
        // example, CENTER x 1000 with camera x 990.5 shifts the geometry by 9.5.
        Matrix4f matrix = new Matrix4f(event.getPoseStack().m_85850_().m_252922_())
                .translate((float) (CENTER.m_123341_() - cam.f_82479_),
                        (float) (CENTER.m_123342_() - cam.f_82480_),
                        (float) (CENTER.m_123343_() - cam.f_82481_));

        // Draw order is fixed: these three types, in this order.
        for (RenderType type : List.of(RenderType.m_110451_(), RenderType.m_110457_(), RenderType.m_110463_())) {
            VertexBuffer vb = BUFFERS.get(type);
            if (vb == null) {
                continue;
            }

            // Each type's render state is set before its buffer is drawn and cleared after it.
            type.m_110185_();
            ShaderInstance shader = RenderSystem.getShader();
            if (shader != null) {
                if (shader.f_173320_ != null) {
                    shader.f_173320_.m_5889_(0.0f, 0.0f, 0.0f);
                }

                vb.m_85921_();
                vb.m_253207_(matrix, event.getProjectionMatrix(), shader);
                VertexBuffer.m_85931_();
            }

            type.m_110188_();
        }

        // Campfire braziers by each bench, lit up to the side's burning count while a series runs.
        braziers(event, cam);
    }

    private static void braziers(RenderLevelStageEvent event, Vec3 cam) {
        // Outside an active series nothing is drawn, not even unlit braziers.
        if (!ArenaSeries.active()) {
            return;
        }

        Minecraft minecraft = Minecraft.m_91087_();
        com.mojang.blaze3d.vertex.PoseStack pose = event.getPoseStack();
        net.minecraft.client.renderer.MultiBufferSource.BufferSource buffer = com.example.mymod.client.FxBuffers.get();
        for (EmberArenaKinds.Side side : EmberArenaKinds.Side.values()) {
            // Braziers with index below lit burn. For example, lit 4 lights 0 to 3 and leaves 4
            // and 5 out; any lit of 6 or more lights them all.
            int lit = ArenaEchoes.burning(side);
            for (int i = 0; i < BRAZIERS; i++) {
                Vec3 anchor = brazier(side, i);
                BlockState cap = Blocks.f_50683_.m_49966_()
                        .m_61124_(CampfireBlock.f_51227_, i < lit);
                pose.m_85836_();
                // Half-block offsets in x and z center the one-block model on the anchor, with its
                // base at the anchor's height.
                pose.m_85837_(anchor.f_82479_ - 0.5 - cam.f_82479_,
                        anchor.f_82480_ - cam.f_82480_,
                        anchor.f_82481_ - 0.5 - cam.f_82481_);
                // 0xF000F0 is packed light at full block and sky level, so the braziers stay
                // bright regardless of the world's lighting.
                minecraft.m_91289_().renderSingleBlock(cap, pose, buffer, 0xF000F0,
                        OverlayTexture.f_118083_, ModelData.EMPTY, RenderType.m_110463_());
                pose.m_85849_();
            }
        }

        // Flushing this render type here makes the braziers draw within the same frame and stage.
        buffer.m_109912_(RenderType.m_110463_());
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Runs once per tick, in the END phase.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }

        boolean active = ArenaSeries.active();
        wasSeries = active;

        // Particles rising from the lit braziers.
        if (!shown() || !active) {
            return;
        }

        Minecraft minecraft = Minecraft.m_91087_();
        // No particles while the game is paused or no level is loaded.
        if (minecraft.m_91104_() || minecraft.f_91073_ == null) {
            return;
        }

        RandomSource random = minecraft.f_91073_.f_46441_;
        for (EmberArenaKinds.Side side : EmberArenaKinds.Side.values()) {
            int lit = ArenaEchoes.burning(side);
            // Clamping lit to BRAZIERS keeps a large burning count from indexing past the last
            // brazier.
            for (int i = 0; i < Math.min(lit, BRAZIERS); i++) {
                // Each lit brazier emits with a 1-in-12 chance per tick. A third of those add a
                // second particle, so about 1 in 36 ticks per brazier.
                if (random.m_188503_(12) != 0) {
                    continue;
                }

                Vec3 anchor = brazier(side, i);
                minecraft.f_91073_.m_7106_(ParticleTypes.f_123777_,
                        anchor.f_82479_, anchor.f_82480_ + 0.5, anchor.f_82481_, 0.0, 0.03, 0.0);
                if (random.m_188503_(3) == 0) {
                    minecraft.f_91073_.m_7106_(ParticleTypes.f_123756_,
                            anchor.f_82479_, anchor.f_82480_ + 0.4, anchor.f_82481_, 0.0, 0.0, 0.0);
                }
            }
        }
    }

    /**
     * Block view over the baked map for model rendering: fixed bright light, while shading and
     * tints come from the real level.
     */
    private record Stand(Map<BlockPos, BlockState> blocks, ClientLevel level) implements BlockAndTintGetter {
        @Override
        public float m_7717_(Direction direction, boolean shaded) {
            return this.level.m_7717_(direction, shaded);
        }

        @Override
        public LevelLightEngine m_5518_() {
            return this.level.m_5518_();
        }

        @Override
        public int m_45517_(LightLayer layer, BlockPos pos) {
            // Light levels are fixed, 15 for sky and 13 for block, at every position, so baked
            // brightness never depends on the real world.
            return layer == LightLayer.SKY ? 15 : 13;
        }

        @Override
        public int m_45524_(BlockPos pos, int ambient) {
            // Raw brightness is always 15 here.
            return 15;
        }

        @Override
        public int m_6171_(BlockPos pos, ColorResolver resolver) {
            return this.level.m_6171_(pos, resolver);
        }

        @Override
        public BlockEntity m_7702_(BlockPos pos) {
            // The baked map holds no block entities.
            return null;
        }

        @Override
        public BlockState m_8055_(BlockPos pos) {
            BlockState state = this.blocks.get(pos);
            // Positions outside the map read as the fallback state, so faces toward them are kept.
            return state != null ? state : Blocks.f_50016_.m_49966_();
        }

        @Override
        public FluidState m_6425_(BlockPos pos) {
            // Every position reports the same fixed fluid default state, whatever block the map
            // holds there.
            return Fluids.f_76191_.m_76145_();
        }

        @Override
        public int m_141928_() {
            // Height bounds come from the real level, so the renderer sees the same build limits
            // as in the world.
            return this.level.m_141928_();
        }

        @Override
        public int m_141937_() {
            return this.level.m_141937_();
        }
    }
}
