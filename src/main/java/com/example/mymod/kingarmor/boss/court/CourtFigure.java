/*
 * Implementers only store and return a tag; the default methods turn that tag into a CourtState
 * and back through CourtState.read and write.
 */
package com.example.mymod.kingarmor.boss.court;

import net.minecraft.nbt.CompoundTag;

/**
 * A body that can take part in the court scenes. Its court state is kept as a synced tag, so the
 * server's director and the client's poses read the same state.
 */
public interface CourtFigure {
    CompoundTag courtTag();

    void setCourtTag(CompoundTag tag);

    default CourtState courtState() {
        return CourtState.read(courtTag());
    }

    default void setCourtState(CourtState state) {
        setCourtTag(state.write());
    }
}
