// Stand-in for Forge 47's net.minecraftforge.event.level.NoteBlockEvent (plain replacement; the real Forge can't be had here).
package net.minecraftforge.event.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.NoteBlockInstrument;
import net.minecraftforge.eventbus.api.Cancelable;

public class NoteBlockEvent extends BlockEvent {
    /**
     * note is dropped, unlike Forge, which keeps it for getNote.
     */
    public NoteBlockEvent(Level level, BlockPos pos, BlockState state, int note) {
        super(level, pos, state);
    }

    @Cancelable
    public static class Play extends NoteBlockEvent {
        public Play(Level level, BlockPos pos, BlockState state, int note, NoteBlockInstrument instrument) {
            super(level, pos, state, note);
        }
    }
}
