/*
 * Runs grow on crop, farmland and sugar cane blocks in a 21-block cube around a player wearing
 * DivineBoots, spread over each 100-tick cycle. Every 400 ticks it also calls m_146762_(0) on
 * nearby animals that pass AgeableMob::m_6162_. ACTIVE maps each player UUID to the Sweep fixed at
 * cycle start. Entries are dropped when m_6084_ is false or the boots are off, and on logout,
 * dimension change, respawn and server stop.
 */
package com.example.mymod.Divine.DivineBoots;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.FarmBlock;
import net.minecraft.world.level.block.SugarCaneBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fantasyweapons")
public class DivineBootsGrowthHandler {
    private static final Map<UUID, Sweep> ACTIVE = new HashMap<>();

    @SubscribeEvent
    public static void onPlayerTickGrowth(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        if (!(event.player instanceof ServerPlayer player)) return;

        UUID playerId = player.m_20148_();
        if (!player.m_6084_()) {
            ACTIVE.remove(playerId);
            return;
        }
        ItemStack boots = player.m_6844_(EquipmentSlot.FEET);
        if (!(boots.m_41720_() instanceof DivineBoots)) {
            ACTIVE.remove(playerId);
            return;
        }

        ServerLevel level = player.m_284548_();
        // 每个周期从当前位置开始一次扫描，每刻处理立方体区域中的一段
        int tick = player.f_19797_ % GrowthSweep.INTERVAL;
        // Sweeps start only at counter 0, so after the boots go on nothing grows until the next
        // multiple of 100; the frozen center means moving mid-cycle does not shift the cube.
        if (tick == 0) ACTIVE.put(playerId, new Sweep(level, player.m_20183_()));
        Sweep sweep = ACTIVE.get(playerId);
        // A sweep recorded in another level is skipped.
        if (sweep != null && sweep.level == level) {
            BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
            // Tick 0 covers indices 0..91 and tick 99 covers 9168..9260, so all 9261 cells are
            // visited once per cycle.
            for (int i = GrowthSweep.start(tick); i < GrowthSweep.start(tick + 1); i++) {
                // Index i is read in base 21 through offset: i, i / 21 and i / 441 give x, y and z
                // from -10 to 10, so i = 9260 gives (10, 10, 10).
                pos.m_122154_(sweep.center,
                    GrowthSweep.offset(i), GrowthSweep.offset(i / GrowthSweep.SIDE),
                    GrowthSweep.offset(i / (GrowthSweep.SIDE * GrowthSweep.SIDE)));
                if (level.m_46805_(pos)) grow(level, pos);
            }
        }
        if (player.f_19797_ % 400 == 0) {
            for (Animal animal : level.m_6443_(Animal.class, player.m_20191_().m_82400_(10), AgeableMob::m_6162_)) {
                animal.m_146762_(0);
            }
        }
    }

    private static void grow(ServerLevel level, BlockPos pos) {
        BlockState state = level.m_8055_(pos);
        Block block = state.m_60734_();
        // The branches are exclusive: a crop failing m_52307_ and any sugar cane get m_213898_
        // with level.m_213780_(), and farmland below 7 is set to 7 with flag 3.
        if (block instanceof CropBlock crop && !crop.m_52307_(state)) {
            crop.m_213898_(state, level, pos, level.m_213780_());
        } else if (block instanceof FarmBlock && state.m_61143_(FarmBlock.f_53243_) < 7) {
            level.m_7731_(pos, state.m_61124_(FarmBlock.f_53243_, 7), 3);
        } else if (block instanceof SugarCaneBlock cane) {
            cane.m_213898_(state, level, pos, level.m_213780_());
        }
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        ACTIVE.remove(event.getEntity().m_20148_());
    }

    @SubscribeEvent
    public static void dimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        ACTIVE.remove(event.getEntity().m_20148_());
    }

    @SubscribeEvent
    public static void respawn(PlayerEvent.PlayerRespawnEvent event) {
        ACTIVE.remove(event.getEntity().m_20148_());
    }

    @SubscribeEvent
    public static void stopped(ServerStoppedEvent event) {
        ACTIVE.clear();
    }

    private record Sweep(ServerLevel level, BlockPos center) { }
}
