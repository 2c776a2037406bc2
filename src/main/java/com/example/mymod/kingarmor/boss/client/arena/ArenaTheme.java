/*
 * Holds one fixed set of fifteen blocks per venue, passed in constructor order and read through
 * the package-private fields. now() reports the venue of a running series by wrapping its venue
 * index into the constants, and otherwise returns the last value it stored, which starts as
 * THRONE. state gives a block's default state, and key gives the lowercase constant name.
 */
package com.example.mymod.kingarmor.boss.client.arena;

import com.example.mymod.networking.EmberTournamentPacket;

import java.util.Locale;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Block palettes for the arena builder, one per venue. Only vanilla blocks are used.
 */
public enum ArenaTheme {
    /**
     * Argument order matches the constructor: riser, wall, trim, aisle, three seats, three bands,
     * lantern, box seat, box roof, cap and slab.
     */
    THRONE(
            Blocks.f_50735_,
            Blocks.f_152559_,
            Blocks.f_50734_,
            Blocks.f_50387_,
            Blocks.f_50301_, Blocks.f_50298_, Blocks.f_152555_,
            Blocks.f_50108_, Blocks.f_50105_, Blocks.f_50291_,
            Blocks.f_50681_,
            Blocks.f_50745_,
            Blocks.f_50385_,
            Blocks.f_50683_,
            Blocks.f_50708_
    ),
    KINGDOM(
            Blocks.f_50222_,
            Blocks.f_50470_,
            Blocks.f_50225_,
            Blocks.f_50471_,
            Blocks.f_50504_, Blocks.f_50501_, Blocks.f_50741_,
            Blocks.f_50108_, Blocks.f_50105_, Blocks.f_50098_,
            Blocks.f_50681_,
            Blocks.f_50742_,
            Blocks.f_50399_,
            Blocks.f_50681_,
            Blocks.f_50411_
    ),
    NETHER(
            Blocks.f_50197_,
            Blocks.f_50452_,
            Blocks.f_50712_,
            Blocks.f_50138_,
            Blocks.f_50655_, Blocks.f_50656_, Blocks.f_50730_,
            Blocks.f_50451_, Blocks.f_50692_, Blocks.f_50706_,
            Blocks.f_50682_,
            Blocks.f_50655_,
            Blocks.f_50412_,
            Blocks.f_50684_,
            Blocks.f_50412_
    ),
    END(
            Blocks.f_50443_,
            Blocks.f_50492_,
            Blocks.f_50441_,
            Blocks.f_50492_,
            Blocks.f_50301_, Blocks.f_50298_, Blocks.f_50443_,
            Blocks.f_50096_, Blocks.f_50097_, Blocks.f_50104_,
            Blocks.f_50489_,
            Blocks.f_50492_,
            Blocks.f_50469_,
            Blocks.f_50489_,
            Blocks.f_50648_
    ),
    OCEAN(
            Blocks.f_50378_,
            Blocks.f_50379_,
            Blocks.f_50377_,
            Blocks.f_50377_,
            Blocks.f_50587_, Blocks.f_50584_, Blocks.f_50378_,
            Blocks.f_50108_, Blocks.f_50105_, Blocks.f_50103_,
            Blocks.f_50386_,
            Blocks.f_50379_,
            Blocks.f_50385_,
            Blocks.f_50386_,
            Blocks.f_50384_
    );

    /**
     * Final and package-private, so code in the same package reads them directly and they never
     * change.
     */
    final Block riser;
    final Block wall;
    final Block trim;
    final Block aisle;
    final Block seatLeft;
    final Block seatRight;
    final Block seatGeneral;
    final Block bandLeft;
    final Block bandRight;
    final Block bandGeneral;
    final Block lantern;
    final Block boxSeat;
    final Block boxRoof;
    final Block cap;
    final Block slab;

    ArenaTheme(
            Block riser, Block wall, Block trim, Block aisle,
            Block seatLeft, Block seatRight, Block seatGeneral,
            Block bandLeft, Block bandRight, Block bandGeneral,
            Block lantern, Block boxSeat, Block boxRoof, Block cap, Block slab
    ) {
        this.riser = riser;
        this.wall = wall;
        this.trim = trim;
        this.aisle = aisle;
        this.seatLeft = seatLeft;
        this.seatRight = seatRight;
        this.seatGeneral = seatGeneral;
        this.bandLeft = bandLeft;
        this.bandRight = bandRight;
        this.bandGeneral = bandGeneral;
        this.lantern = lantern;
        this.boxSeat = boxSeat;
        this.boxRoof = boxRoof;
        this.cap = cap;
        this.slab = slab;
    }

    /**
     * Returns the block's default state; the theme's own fields play no part.
     */
    BlockState state(Block block) {
        return block.m_49966_();
    }

    /**
     * For example, NETHER gives "nether"; Locale.ROOT keeps the lowercasing the same in every
     * locale.
     */
    String key() {
        return name().toLowerCase(Locale.ROOT);
    }

    /**
     * Cached venue, updated only inside now() while a series is active, so it keeps the last
     * series venue after that series ends.
     */
    private static ArenaTheme now = THRONE;

    /** The series venue while a series is running, otherwise the last theme picked. */
    static ArenaTheme now() {
        EmberTournamentPacket series = ArenaSeries.state();
        if (ArenaSeries.active() && series != null) {
            // floorMod wraps the venue index: 7 with five themes gives 2 (NETHER), and -1 gives 4
            // (OCEAN).
            now = values()[Math.floorMod(series.venue(), values().length)];
        }
        return now;
    }
}
