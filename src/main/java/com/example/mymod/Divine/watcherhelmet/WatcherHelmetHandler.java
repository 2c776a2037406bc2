/*
 * Server-side handlers for players wearing the watcher helmet in the head slot. On night ticks
 * they keep an effect topped up for wearers who have it enabled. On damage they roll for stacked
 * charges kept in the player's persistent data, spend one to cancel the hit, and may kill a weak
 * mob attacker and replace the block under it. They refuse sleep to wearers who are not godified.
 * At day time 23000 in the overworld they may rewind the clock and count rewinds toward an
 * advancement.
 */
package com.example.mymod.Divine.watcherhelmet;

import com.example.mymod.Divine.GodformHandler;
import com.example.mymod.MyMod;
import com.example.mymod.combat.CombatTargetingService;
import com.example.mymod.doria.DoriaSanctuaryRules;
import com.example.mymod.kingarmor.boss.NewKingCombatRules;
import com.example.mymod.playerdata.PlayerData;
import com.example.mymod.playerdata.PlayerDataAccess;
import com.example.mymod.server.DelayedTaskScheduler;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.advancements.Advancement;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerSleepInBedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fantasyweapons")
public class WatcherHelmetHandler {

    /**
     * Persistent-data key for the charge count; onPlayerHurt reads and writes it on every hit a
     * wearer takes.
     */
    private static final String KEY_CRUMBLING = "CrumblingFutureLayers";
    /**
     * Charges are only rolled for while below this cap, so the roll can raise the count to 2 at
     * most.
     */
    private static final int MAX_CRUMBLING = 2;

    // 增强夜视逻辑
    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // The tick event fires in two phases, so this keeps the work to once per tick.
        if (event.phase != TickEvent.Phase.END) return;
        // The code below assumes the server copy, because it casts to ServerPlayer and
        // ServerLevel.
        if (event.player.m_20193_().m_5776_()) return;

        ServerPlayer player = (ServerPlayer) event.player;

        // 检查是否佩戴观众头盔
        if (!isWearingWatcherHelmet(player)) return;

        long dayTime = ((ServerLevel) player.m_20193_()).m_46468_();
        // Day time keeps growing across days, so the modulo gives the tick within the current
        // 24000-tick day: 50000 becomes 2000.
        long time = dayTime % 24000L;

        // 仅在开启观众夜视时才应用效果（服务器端生效）
        boolean wantsNightVision = PlayerDataAccess.get(player).map(PlayerData::isWatcherNightVision).orElse(true);
        if (!wantsNightVision) return;

        // 逻辑：夜间（13000 到 23000 tick）之间
        if (time >= 13000 && time <= 23000) {
            MobEffectInstance existing = player.m_21124_(MobEffects.f_19611_);
            // The effect is renewed only when it is missing or has fewer than 300 ticks left, and
            // each grant lasts 400. That keeps it going through the whole night window without
            // reapplying it every tick. A grant near 23000 can still run up to 400 ticks past the
            // window.
            if (existing == null || existing.m_19557_() < 300) {
                // 显式禁用图标显示，防止轰炸状态栏
                player.m_7292_(new MobEffectInstance(
                        MobEffects.f_19611_,
                        400,
                        0,
                        false,
                        false
                ));
            }
        }
    }

    /**
     * 监听玩家受伤事件
     * 按概率叠加崩塌未来层数，有层数时抵挡本次伤害并消耗一层
     */
    @SubscribeEvent
    public static void onPlayerHurt(LivingHurtEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        if (player.m_20193_().m_5776_()) return;
        if (!isWearingWatcherHelmet(player)) return;

        // 1. 获取当前illusion状态
        int currentGazes = player.getPersistentData().m_128451_(KEY_CRUMBLING);
        if (currentGazes < MAX_CRUMBLING) {
            // 25%/33%机会获得一层新的 Illusion
            float blockChance = GodformHandler.isGodified(player) ? 0.33f : 0.25f;
            if (player.m_217043_().m_188501_() < blockChance) {
                currentGazes++;
                // A charge gained here is spent at once below, so with 0 charges a winning roll
                // goes 0 to 1 and blocks this hit, leaving 0.
                player.getPersistentData().m_128405_(KEY_CRUMBLING, currentGazes);
            }
        }

        // 2. 检查是否处于Illusion状态
        if (currentGazes > 0) {
            // 拦截伤害
            event.setCanceled(true);
            // Reports the blocked amount to the advancement handler before the charge is consumed.
            WatchAdvancementHandler.onCrumblingFutureBlocked(player, event.getAmount());
            // 消耗一层Illusion
            currentGazes--;

            player.getPersistentData().m_128405_(KEY_CRUMBLING, currentGazes);

            RandomSource random = player.m_217043_();
            // Separate 20% roll for one gaze, on top of the gaze a kill adds below.
            if (random.m_188501_() < 0.2f) {
                WatcherGaze.add(player, 1);
            }

            // 4. 处死攻击者逻辑
            Entity attacker = event.getSource().m_7639_();
            // If the first source lookup gives no entity, the second one is tried, so the kill
            // check still has a candidate.
            if (attacker == null) attacker = event.getSource().m_7640_();

            // Only Mob attackers can be killed. Players and other entities just lose the hit. The
            // health limit works out to 21.0, and a mob must also pass the targeting,
            // execution-immunity and sanctuary checks.
            if (attacker instanceof Mob mob) {
                // 仅限血量不超过 21 的生物
                // 排除处决免疫的生物 (NewKingCombatRules)
                if (CombatTargetingService.canHarmIncludingNeutral(player, mob)
                        && mob.m_21223_() <= 20.5f + 0.5f
                        && !NewKingCombatRules.isExecutionImmune(mob)
                        && DoriaSanctuaryRules.checkEntities(player, player, mob).allowed()) {

                    // 播放特定音效
                    int soundChoice = player.m_217043_().m_188503_(5);
                    // soundChoice is 0 to 4, and each value picks one of five sounds at the mob's
                    // position; 4 takes the last branch.
                    if (soundChoice == 0) {
                        mob.m_9236_().m_5594_(null, mob.m_20183_(), SoundEvents.f_12554_, SoundSource.HOSTILE, 1.0f, 1.0f);
                    } else if (soundChoice == 1) {
                        mob.m_9236_().m_5594_(null, mob.m_20183_(), SoundEvents.f_11689_.get(), SoundSource.AMBIENT, 1.5f, 1.0f);
                    } else if (soundChoice == 2) {
                        mob.m_9236_().m_5594_(null, mob.m_20183_(), SoundEvents.f_12649_, SoundSource.AMBIENT, 2.0f, 1.0f);
                    } else if (soundChoice == 3) {
                        mob.m_9236_().m_5594_(null, mob.m_20183_(), SoundEvents.f_12650_, SoundSource.AMBIENT, 2.0f, 1.0f);
                    } else {
                        mob.m_9236_().m_5594_(null, mob.m_20183_(), SoundEvents.f_215750_, SoundSource.AMBIENT, 1.0f, 1.0f);
                    }
                    mob.m_6074_();
                    // A kill always adds one gaze, so one blocked hit can add two if the earlier
                    // 20% roll also won.
                    WatcherGaze.add(player, 1);
                    // The ground change happens only for wearers who are not godified.
                    if (!GodformHandler.isGodified(player)) {
                        // Position of the block under the mob, tested against isNaturalBlock.
                        BlockPos pos = mob.m_20183_().m_7495_();
                        // 简单的地表替换逻辑
                        if (isNaturalBlock(mob.m_20193_().m_8055_(pos).m_60734_())) {
                            // The cast needs a ServerLevel, and the sanctuary rules must allow a
                            // harmful block change at that position.
                            if (mob.m_9236_() instanceof ServerLevel && DoriaSanctuaryRules.checkHarmfulBlock(player, player, (ServerLevel) mob.m_9236_(), pos).allowed()) {
                                // Even chance between the two replacement blocks. Flag 3 updates
                                // neighbours and clients.
                                if (player.m_217043_().m_188499_()) {
                                    mob.m_20193_().m_7731_(pos, Blocks.f_220855_.m_49966_(), 3);
                                } else {
                                    mob.m_20193_().m_7731_(pos, Blocks.f_220857_.m_49966_(), 3);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Identity test against a fixed set of nine blocks; any other block leaves the ground
     * unchanged.
     */
    private static boolean isNaturalBlock(net.minecraft.world.level.block.Block block) {
        return block == Blocks.f_50440_ ||
                block == Blocks.f_50493_ ||
                block == Blocks.f_50069_ ||
                block == Blocks.f_50334_ ||
                block == Blocks.f_50228_ ||
                block == Blocks.f_49992_ ||
                block == Blocks.f_50062_ ||
                block == Blocks.f_49994_ ||
                block == Blocks.f_50122_;
    }

    @SubscribeEvent
    public static void onPlayerSleep(PlayerSleepInBedEvent event) {
        if (event.getEntity().m_20193_().m_5776_()) return;
        if (isWearingWatcherHelmet(event.getEntity())) {
            // Godified wearers may sleep; other wearers get OTHER_PROBLEM and stay awake.
            if (!GodformHandler.isGodified(event.getEntity())) {
                event.setResult(Player.BedSleepingProblem.OTHER_PROBLEM);
            }
        }
    }

    // --- Logic for endless_nightfall Advancement ---

    // 用于追踪 Gaze 状态的内部类 (不存入NBT)
    private static final Map<UUID, GazeData> gazeMap = new HashMap<>();

    private static class GazeData {
        public UUID targetUUID;
        public int ticksGazed;

        public GazeData(UUID targetUUID, int ticksGazed) {
            this.targetUUID = targetUUID;
            this.ticksGazed = ticksGazed;
        }
    }

    /**
     * Looks up fantasyweapons:legendary/<id>, for example legendary/endless_nightfall, and grants
     * its "impossible" criterion. If the advancement is not found, nothing happens.
     */
    private static void award(ServerPlayer player, String id) {
        Advancement adv = player.m_20194_().m_129889_().m_136041_(new ResourceLocation("fantasyweapons", "legendary/" + id));
        if (adv != null) {
            player.m_8960_().m_135988_(adv, "impossible");
        }
    }

    @SubscribeEvent
    public static void onServerTickDawn(TickEvent.ServerTickEvent event) {
        // Runs once per server tick.
        if (event.phase != TickEvent.Phase.END) return;

        for (ServerLevel level : event.getServer().m_129785_()) {
            // 仅处理主世界
            if (!level.m_46472_().m_135782_().equals(new ResourceLocation("minecraft", "overworld"))) continue;

            long dayTime = level.m_46468_();
            long time = dayTime % 24000L;

            // 检查是否正好在 23000 tick（黎明前）
            if (time == 23000) {

                // 1. 优先检查：是否有任何玩家佩戴观众头盔？(如果没有任何人佩戴，直接跳过)
                boolean hasWearer = false;
                for (ServerPlayer sp : level.m_6907_()) {
                    if (isWearingWatcherHelmet(sp)) {
                        hasWearer = true;
                        break;
                    }
                }
                // A dimension with no wearer gets no roll, and no counters change.
                if (!hasWearer) continue;

                // 2. 检查：所有佩戴者是否都是 Godified (全神)？
                // 如果所有人都成神了，不再检测时间跳转
                boolean allGodified = true;
                for (ServerPlayer sp : level.m_6907_()) {
                    if (!isWearingWatcherHelmet(sp)) continue;
                    if (!GodformHandler.isGodified(sp)) {
                        allGodified = false;
                        break;
                    }
                }
                // When every wearer is godified the clock is left alone, and counters are neither
                // raised nor cleared.
                if (allGodified) continue;

                // 3. 掷骰子逻辑：50% 概率发生时间跳变
                if (level.m_213780_().m_188501_() < 0.5f) {
                    long offset = 18000L;
                    // dayTime - time is the start of the current day, so the clock goes back to
                    // tick 18000 of that day. For example, 47000 becomes 42000, a rewind of 5000
                    // ticks. The clock then reaches 23000 again that same day, so another roll can
                    // follow.
                    level.m_8615_(dayTime - time + offset);

                    // 跳变后发送提示音给所有佩戴者
                    for (ServerPlayer sp : level.m_6907_()) {
                        if (!isWearingWatcherHelmet(sp)) continue;

                        // 播放环境提示音
                        level.m_5594_(null, sp.m_20183_(), SoundEvents.f_11689_.get(), SoundSource.AMBIENT, 1.0f, 1.0f);
                       // Queues a second, quieter sound with a delay of 40, played wherever that
                       // player is when it runs.
                       DelayedTaskScheduler.scheduleActivePlayerTask(sp, 40L, targetPlayer -> {
                           level.m_5594_(null, targetPlayer.m_20183_(), MyMod.ASCENDWITH_SOUND.get(), SoundSource.AMBIENT, 0.2f, 1.0f);
                       });

                        // Achievement counter logic
                        int count = sp.getPersistentData().m_128451_("MidnightAdjustmentCount");
                        count++;
                        sp.getPersistentData().m_128405_("MidnightAdjustmentCount", count);

                        // After three rewinds in a row the advancement is granted. The flag blocks
                        // repeat grants, and the counter is removed.
                        if (count >= 3 && !sp.getPersistentData().m_128471_("EndlessNightfallAchieved")) {
                            award(sp, "endless_nightfall");
                            sp.getPersistentData().m_128379_("EndlessNightfallAchieved", true);
                            sp.getPersistentData().m_128473_("MidnightAdjustmentCount");
                        }
                    }
                } else {
                    // 如果没发生跳变 (50%概率)，清除计数器
                     for (ServerPlayer sp : level.m_6907_()) {
                        if (!isWearingWatcherHelmet(sp)) continue;
                        // Only current wearers are cleared; other players keep their count.
                        sp.getPersistentData().m_128473_("MidnightAdjustmentCount");
                     }
                }
            }
        }
    }

    private static boolean isWearingWatcherHelmet(Player player) {
        // Compares the head-slot item with the registered helmet by identity.
        return player.m_6844_(net.minecraft.world.entity.EquipmentSlot.HEAD).m_41720_() == MyMod.WATCHER_HELMET.get();
    }
}
