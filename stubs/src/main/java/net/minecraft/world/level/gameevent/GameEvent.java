// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.gameevent.GameEvent (plain replacement; the real game can't be had here).
package net.minecraft.world.level.gameevent;

import javax.annotation.Nullable;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;

/** Something that happened in the world that listeners (vibrations) may notice. */
public class GameEvent {
    /** Who caused the event and the block state it concerned. */
    public record Context(@Nullable Entity f_223711_, @Nullable BlockState f_223712_) {
    }
}
