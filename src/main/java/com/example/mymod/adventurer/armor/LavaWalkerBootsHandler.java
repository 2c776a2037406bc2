/*
 * While a player wears the lava walker boots, each server tick refreshes a MobEffects.f_19607_
 * effect on them. It also swaps the lava block below them for Blocks.f_50080_ and records the swap
 * in ACTIVE_CONVERSIONS. A delayed task restores the original state unless a newer record has
 * replaced its own. While a record exists, breaking the block is cancelled. On server stop, every
 * recorded block is restored and the map is cleared, so tasks still pending find no record.
 */
package com.example.mymod.adventurer.armor;

import com.example.mymod.MyMod;
import com.example.mymod.server.DelayedTaskScheduler;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fantasyweapons", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class LavaWalkerBootsHandler {
    /**
     * Each conversion gets its own task; if the same spot is converted again before the task runs,
     * the earlier task finds a different record and does nothing.
     */
    private static final int REVERT_DELAY_TICKS = 100;
    private static final int FIRE_RESISTANCE_DURATION_TICKS = 25;
    /**
     * Holds the latest conversion per spot; restore compares against it by reference.
     */
    private static final Map<ConversionKey, LavaConversion> ACTIVE_CONVERSIONS = new HashMap<>();

    private LavaWalkerBootsHandler() {
    }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // Only the END phase on a ServerLevel is handled, so each player tick converts at most
        // once, on the server.
        if (event.phase != TickEvent.Phase.END
                || !(event.player.m_9236_() instanceof ServerLevel level)) {
            return;
        }

        ItemStack boots = event.player.m_6844_(EquipmentSlot.FEET);
        if (!boots.m_150930_(MyMod.LAVA_WALKER_BOOTS.get())) {
            return;
        }

        refreshFireResistance(event.player);
        transformLavaBelow(event.player, level);
    }

    private static void refreshFireResistance(Player player) {
        MobEffectInstance current = player.m_21124_(MobEffects.f_19607_);
        // Adds a fresh 25-tick instance when none exists, or when the current one has m_19564_ 0
        // and m_19557_ of 5 or less; any other current instance is left as it is.
        if (current == null
                || (current.m_19564_() == 0 && current.m_19557_() <= 5)) {
            player.m_7292_(new MobEffectInstance(
                    MobEffects.f_19607_,
                    FIRE_RESISTANCE_DURATION_TICKS,
                    0,
                    true,
                    false,
                    true));
        }
    }

    // Temporarily replaces the lava under the player with obsidian and schedules its restoration
    private static void transformLavaBelow(Player player, ServerLevel level) {
        BlockPos lavaPos = BlockPos.m_274561_(
                player.m_20185_(),
                player.m_20191_().f_82289_ - 0.05D,
                player.m_20189_());
        BlockState original = level.m_8055_(lavaPos);
        // The fluid state is tested, so any block whose fluid matches FluidTags.f_13132_
        // qualifies; its full BlockState is kept for restoring.
        if (!original.m_60819_().m_205070_(FluidTags.f_13132_)) {
            return;
        }

        ConversionKey key = new ConversionKey(level.m_46472_(), lavaPos.m_121878_());
        LavaConversion conversion = new LavaConversion(level, lavaPos.m_7949_(), original);
        // If m_7731_ reports false, nothing is recorded or scheduled, so no restore can touch a
        // spot that was never changed.
        if (!level.m_7731_(lavaPos, Blocks.f_50080_.m_49966_(), 3)) {
            return;
        }
        // put replaces any earlier record for this key, and that record's pending restore then
        // becomes a no-op.
        ACTIVE_CONVERSIONS.put(key, conversion);
        DelayedTaskScheduler.scheduleDetached(
                REVERT_DELAY_TICKS,
                () -> restore(key, conversion));
    }

    private static void restore(ConversionKey key, LavaConversion conversion) {
        // Also returns when onServerStopping has cleared the map, since get then yields null.
        if (ACTIVE_CONVERSIONS.get(key) != conversion) {
            return;
        }
        ACTIVE_CONVERSIONS.remove(key);
        restoreBlock(conversion);
    }

    private static void restoreBlock(LavaConversion conversion) {
        // Restores only while the spot still holds Blocks.f_50080_, so a block that replaced it in
        // the meantime stays.
        if (conversion.level().m_8055_(conversion.pos()).m_60713_(Blocks.f_50080_)) {
            conversion.level().m_7731_(conversion.pos(), conversion.originalState(), 3);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onBlockBreak(BlockEvent.BreakEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level)) {
            return;
        }
        // ConversionKey is a record, so a key built here equals the one stored by
        // transformLavaBelow for the same dimension and m_121878_ value.
        ConversionKey key = new ConversionKey(level.m_46472_(), event.getPos().m_121878_());
        // HIGHEST priority lets the cancel happen before listeners of lower priority see the
        // break.
        if (ACTIVE_CONVERSIONS.containsKey(key)
                && level.m_8055_(event.getPos()).m_60713_(Blocks.f_50080_)) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        // Restores from a snapshot of the values and then empties the map, so later tasks fail the
        // check in restore.
        List<LavaConversion> conversions = List.copyOf(ACTIVE_CONVERSIONS.values());
        for (LavaConversion conversion : conversions) {
            restoreBlock(conversion);
        }
        ACTIVE_CONVERSIONS.clear();
    }

    private record ConversionKey(ResourceKey<Level> dimension, long position) {
    }

    /**
     * restore compares these by reference, so two conversions with equal fields still count as
     * different.
     */
    private record LavaConversion(ServerLevel level, BlockPos pos, BlockState originalState) {
    }
}
