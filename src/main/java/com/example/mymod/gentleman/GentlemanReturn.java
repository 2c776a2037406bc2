/*
 * Saves where a player was before entering the arena and later sends them back. remember writes
 * dimension, position, rotation and game-mode id into a compound inside the player's persistent
 * data, refusing to overwrite an existing anchor or to record from inside the arena. restore reads
 * that compound, switches to the m_129783_ level when the saved dimension is unusable or the
 * coordinates are not finite, and restores the mode and deletes the anchor only once
 * DungeonReturnArrival commits the arrival. transfer is also used by the preview hooks to enter
 * the arena.
 */
package com.example.mymod.gentleman;

import com.example.mymod.dungeon.DungeonReturnArrival;
import com.mojang.logging.LogUtils;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.Vec3;

/** Return anchor for a player's Gentleman run. */
final class GentlemanReturn {
    /**
     * Key within the PlayerPersisted compound; its presence as a compound is what present() tests.
     */
    private static final String KEY = "fantasyweapons:gentleman_return";

    private GentlemanReturn() {}

    private static CompoundTag root(ServerPlayer player) {
        CompoundTag data = player.getPersistentData();
        // Creates the PlayerPersisted compound when it is missing so later writes land in it; 10
        // is the NBT compound tag type.
        if (!data.m_128425_("PlayerPersisted", 10)) data.m_128365_("PlayerPersisted", new CompoundTag());
        return data.m_128469_("PlayerPersisted");
    }

    static boolean present(ServerPlayer player) {
        return root(player).m_128425_(KEY, 10);
    }

    static void remember(ServerPlayer player) {
        // Refusing a second anchor keeps an unrestored earlier position from being overwritten.
        if (present(player)) throw new IllegalStateException("Unrestored dungeon return anchor");
        // An anchor taken here would point into the arena, which restore treats as a fallback
        // case.
        if (player.m_9236_().m_46472_().equals(GentlemanArena.DIMENSION)) throw new IllegalStateException("Already in arena");
        CompoundTag tag = new CompoundTag();
        tag.m_128359_("dimension", player.m_9236_().m_46472_().m_135782_().toString());
        tag.m_128347_("x", player.m_20185_());
        tag.m_128347_("y", player.m_20186_());
        tag.m_128347_("z", player.m_20189_());
        tag.m_128350_("yaw", player.m_146908_());
        tag.m_128350_("pitch", player.m_146909_());
        // Stored as the numeric mode id and turned back into a GameType by mode().
        tag.m_128405_("mode", player.f_8941_.m_9290_().m_46392_());
        root(player).m_128365_(KEY, tag);
    }

    /**
     * Without an anchor the mode defaults to SURVIVAL.
     */
    static GameType mode(ServerPlayer player) {
        return present(player) ? GameType.m_46393_(root(player).m_128469_(KEY).m_128451_("mode"))
                : GameType.SURVIVAL;
    }

    /** Transfer back; the anchor is cleared only once arrival commits, and kept on failure. */
    static boolean restore(ServerPlayer player) {
        try {
            // Any runtime exception while reading or transferring is logged and reported as false,
            // leaving the anchor in place.
            return restoreAnchor(player).complete();
        } catch (RuntimeException exception) {
            LogUtils.getLogger().error("Gentleman return failed; recovery anchor retained for {}", player.m_20148_(), exception);
            return false;
        }
    }

    private static DungeonReturnArrival.Result restoreAnchor(ServerPlayer player) {
        // Only a player with neither an anchor nor an arena location gets NO_ANCHOR; one still in
        // the arena without an anchor goes through the lookup below with an empty tag.
        if (!present(player) && !player.m_9236_().m_46472_().equals(GentlemanArena.DIMENSION))
            return DungeonReturnArrival.Result.NO_ANCHOR;
        CompoundTag tag = root(player).m_128469_(KEY);
        ResourceLocation levelName = ResourceLocation.m_135820_(tag.m_128461_("dimension"));
        ServerLevel level = levelName == null ? null : player.f_8924_.m_129880_(
                ResourceKey.m_135785_(Registries.f_256858_, levelName));
        // An unparsable or unknown dimension, or one naming the arena itself, selects the fallback
        // level and ignores the saved coordinates.
        boolean fallback = level == null || level.m_46472_().equals(GentlemanArena.DIMENSION);
        if (fallback) level = player.f_8924_.m_129783_();
        BlockPos spawn = level.m_220360_();
        // The fallback destination is derived from the level's m_220360_ position rather than the
        // saved x, y, z.
        Vec3 destination = fallback ? Vec3.m_82539_(spawn.m_7494_())
                : new Vec3(tag.m_128459_("x"), tag.m_128459_("y"), tag.m_128459_("z"));
        // Non-finite coordinates, such as NaN read back from the tag, send the player to the
        // m_129783_ level's fallback position even when the saved dimension was valid.
        if (!Double.isFinite(destination.f_82479_) || !Double.isFinite(destination.f_82480_) || !Double.isFinite(destination.f_82481_)) {
            level = player.f_8924_.m_129783_();
            destination = Vec3.m_82539_(level.m_220360_().m_7494_());
        }
        // Captured up front, so the value is fixed before the commit callback deletes the anchor
        // that mode() reads.
        GameType mode = mode(player);
        // Restore the saved mode and drop the anchor only once the arrival has been committed.
        return DungeonReturnArrival.commitIfArrived(
                transfer(player, level, destination, tag.m_128457_("yaw"), tag.m_128457_("pitch")),
                () -> {
            player.m_143403_(mode);
            root(player).m_128473_(KEY);
        });
    }
    /**
     * Non-finite yaw or pitch become 0, and f_19789_ and motion are reset before
     * DungeonReturnArrival.transfer moves the player under GentlemanManager.AUTHORIZED; the
     * boolean comes straight from that call.
     */
    static boolean transfer(ServerPlayer player, ServerLevel level, Vec3 destination, float yaw, float pitch) {
        if (!Float.isFinite(yaw)) yaw = 0.0F;
        if (!Float.isFinite(pitch)) pitch = 0.0F;
        player.m_8127_();
        player.f_19789_ = 0.0F;
        player.m_20256_(Vec3.f_82478_);
        // Load the destination chunk before transferring.
        level.m_46865_(BlockPos.m_274446_(destination));
        return DungeonReturnArrival.transfer(player, level, destination, yaw, pitch,
                GentlemanManager.AUTHORIZED);
    }
}
