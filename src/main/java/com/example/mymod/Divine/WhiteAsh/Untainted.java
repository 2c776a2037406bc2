package com.example.mymod.Divine.WhiteAsh;

import com.example.mymod.Divine.GodformHandler;
import com.example.mymod.playerdata.PlayerData;
import com.example.mymod.playerdata.PlayerDataAccess;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/**
 * White Ash's "untainted" rules: which blocks the field quenches, and the
 * wearer's quench switch.
 */
public final class Untainted {

    private Untainted() {}

    /** The quenchable kind of {@code state}, if any. */
    @Nullable
    public static UntaintedPacket.Kind kindOf(BlockState state) {
        // Each block is matched exactly. Any other state gives null, which callers treat as not
        // quenchable.
        if (state.m_60713_(Blocks.f_50083_)) return UntaintedPacket.Kind.FIRE;
        if (state.m_60713_(Blocks.f_50084_)) return UntaintedPacket.Kind.SOUL_FIRE;
        if (state.m_60713_(Blocks.f_49991_)) return UntaintedPacket.Kind.LAVA;
        return null;
    }

    /** Whether fire/lava around the wearer is quenched (true) or left
     *  burning (false), per the player's "untainted_quench" switch.
     *  Non-godified wearers always quench. */
    public static boolean quenches(Player player) {
        // For non-godified players the stored switch is ignored.
        if (!GodformHandler.isGodified(player)) return true;
        // If no player data is present, quenching stays on.
        return PlayerDataAccess.get(player).resolve()
                .map(PlayerData::isUntaintedQuench).orElse(true);
    }

    /** Only godified wearers may toggle the switch. */
    public static boolean switchable(Player player) {
        // Same condition as quenches(): the switch only has an effect for godified players, so
        // only they may flip it.
        return GodformHandler.isGodified(player);
    }
}
