package com.example.mymod.kingarmor.boss.court;

import net.minecraft.nbt.CompoundTag;

/**
 * A court actor's pose and gesture state, stored as a small NBT tag.
 *
 * <p>{@code poseSince} and {@code gestureSince} are game-time ticks at which the
 * pose or gesture began.
 */
public record CourtState(CourtPose pose, long poseSince,
                         CourtGesture gesture, long gestureSince,
                         boolean attending) {

    public static final CourtState NONE =
            new CourtState(CourtPose.STAND, 0, CourtGesture.NONE, 0, false);

    public CompoundTag write() {
        CompoundTag tag = new CompoundTag();
        // Pose and gesture are saved by ordinal, so reordering or inserting constants changes what
        // existing tags read back as.
        tag.m_128344_("p", (byte) pose.ordinal());
        tag.m_128356_("ps", poseSince);
        tag.m_128344_("g", (byte) gesture.ordinal());
        tag.m_128356_("gs", gestureSince);
        tag.m_128379_("a", attending);
        return tag;
    }

    public static CourtState read(CompoundTag tag) {
        // A null or empty tag gives NONE, and keys missing from a non-empty tag read as 0 or
        // false.
        if (tag == null || tag.m_128456_()) return NONE;
        return new CourtState(CourtPose.byOrdinal(tag.m_128445_("p")),
                tag.m_128454_("ps"),
                CourtGesture.byOrdinal(tag.m_128445_("g")),
                tag.m_128454_("gs"),
                tag.m_128471_("a"));
    }

    /**
     * Re-applying the current pose returns this and keeps the old poseSince, so its timer does not
     * restart.
     */
    public CourtState withPose(CourtPose pose, long poseSince) {
        return pose == this.pose ? this
                : new CourtState(pose, poseSince, gesture, gestureSince, attending);
    }

    /**
     * Unlike withPose, this always replaces, so setting the same gesture again restarts it.
     */
    public CourtState withGesture(CourtGesture gesture, long gestureSince) {
        return new CourtState(pose, poseSince, gesture, gestureSince, attending);
    }

    public CourtState withAttending(boolean attending) {
        return attending == this.attending ? this
                : new CourtState(pose, poseSince, gesture, gestureSince, attending);
    }

    /**
     * A gesture's age in ticks (gameTime + partialTick), or -1 when there is no
     * gesture, it has ended, or its start lies in the future.
     */
    public float gestureAge(long gameTime, float partialTick) {
        if (gesture == CourtGesture.NONE) return -1f;
        // Example: gameTime 105, gestureSince 100, partialTick 0.5 gives 5.5. An age equal to
        // duration still counts as live.
        float age = (gameTime - gestureSince) + partialTick;
        return (age < 0 || age > gesture.duration) ? -1f : age;
    }
}
