/*
 * Server-side gaze tracking, run at the end phase of each player tick, with each wearer's progress
 * held in gazeMap under the player's UUID. onPlayerTick checks the held target again on every tick
 * through resolveTarget. It runs the larger findTarget scan only once the stored nextSearchTick is
 * reached, and settles the gaze when the counter hits 20, then drops the entry. The logout,
 * dimension-change and server-stopped handlers discard entries, so no progress survives those
 * events.
 */
package com.example.mymod.Divine.watcherhelmet;

import com.example.mymod.MyMod;
import com.example.mymod.doria.DoriaSanctuaryRules;
import com.example.mymod.kingarmor.boss.EmberThroneTeamRules;
import com.example.mymod.kingarmor.boss.NewKingCombatRules;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * 望視死亡凝視共通核心。
 *
 * 只讓穿盔玩家本人追蹤目標。每 3 ticks 搜尋最近且準星接近的怪物，
 * 並累積凝視；20 ticks 後，通過防護判定且血量不高的目標以原版死亡
 * 路徑清除，其餘目標施加減益效果。
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons")
public class GazeKillHandler {

    /**
     * Game ticks between area scans; between scans the held target is only checked again.
     */
    private static final int TARGET_SEARCH_INTERVAL = 3;
    private static final double MAX_DISTANCE = 60.0;
    /**
     * 60 squared, 3600, compared against squared distances so no square root is taken.
     */
    private static final double MAX_DISTANCE_SQR = MAX_DISTANCE * MAX_DISTANCE;
    /**
     * cos 5° ≈ 0.9962; a dot product of the unit look vector and the unit direction at or above
     * this puts the target within 5° of the view line.
     */
    private static final double ANGLE_THRESHOLD = Math.cos(Math.toRadians(5.0));

    /**
     * One entry per helmet wearer, created on the first worn tick and removed after each verdict
     * or when the helmet comes off.
     */
    private static final Map<UUID, GazeData> gazeMap = new HashMap<>();

    /**
     * targetUUID is null when nothing is held, ticksGazed counts consecutive ticks on that target,
     * and nextSearchTick is the game time when the next scan may run; a new instance holds 0
     * there, so the first tick always scans.
     */
    private static class GazeData {
        private UUID targetUUID;
        private int ticksGazed;
        private long nextSearchTick;
    }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        Player p = event.player;
        if (p.m_20193_().m_5776_()) {
            return;
        }
        // The cast relies on the early return above.
        ServerPlayer player = (ServerPlayer) p;

        if (!isWearingWatcherHelmet(player)) {
            // Taking the helmet off discards all progress, so putting it back on starts from zero.
            gazeMap.remove(player.m_20148_());
            return;
        }

        long gameTick = player.m_284548_().m_46467_();
        GazeData data = gazeMap.computeIfAbsent(player.m_20148_(), unused -> new GazeData());

        // A held target that died, left range or left the 5° cone is dropped at once rather than
        // at the next scan.
        LivingEntity current = resolveTarget(player, data.targetUUID);
        if (current == null) {
            data.targetUUID = null;
            data.ticksGazed = 0;
            // With no target and no scan due the tick ends here, so the counter cannot advance on
            // empty ticks.
            if (gameTick < data.nextSearchTick) {
                return;
            }
        }

        if (gameTick >= data.nextSearchTick) {
            LivingEntity found = findTarget(player);
            data.nextSearchTick = gameTick + TARGET_SEARCH_INTERVAL;
            if (found == null) {
                data.targetUUID = null;
                data.ticksGazed = 0;
                return;
            }
            // The counter resets only when the scan returns a different monster; if a closer valid
            // monster enters the cone, findTarget prefers it and progress restarts.
            if (data.targetUUID == null || !data.targetUUID.equals(found.m_20148_())) {
                data.targetUUID = found.m_20148_();
                data.ticksGazed = 0;
            }
            current = found;
        }

        // Example: a scan at tick T finds a monster and the counter becomes 1; scans at T+3 and
        // T+6 keep it; at T+19 the counter reaches 20 and the verdict runs.
        data.ticksGazed++;
        if (data.ticksGazed >= 20) {
            if (!DoriaSanctuaryRules.checkEntities(player, player, current).allowed()) {
                // A blocked target is left unharmed; dropping the entry makes the next tick scan
                // again, and another 20 ticks pass before it is checked again.
                gazeMap.remove(player.m_20148_());
                return;
            }
            // 處決免疫目標不被即時清除；其餘低血量目標走原版死亡路徑。
            if (current.m_21223_() <= 21.0F && !NewKingCombatRules.isExecutionImmune(current)) {
                current.m_6074_();
                playExecutionSound(player, current);
            } else {
                // Survivors get three 100-tick effects; because the entry is then removed, the
                // same monster can be gazed at again and receive them again 20 ticks later.
                current.m_7292_(new MobEffectInstance(MobEffects.f_19613_, 100, 1));
                current.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 100, 1));
                current.m_7292_(new MobEffectInstance(MobEffects.f_216964_, 100, 0));
            }
            gazeMap.remove(player.m_20148_());
        }
    }

    /**
     * Picks the valid monster with the smallest squared distance; on a tie the first one returned
     * is kept.
     */
    private static LivingEntity findTarget(ServerPlayer player) {
        LivingEntity best = null;
        double bestDistSqr = Double.MAX_VALUE;
        // The query box is a cube grown by 60, so its corners reach past 60 blocks; isValidTarget
        // cuts results down to the 60-block sphere.
        for (LivingEntity entity : player.m_284548_().m_45976_(
                LivingEntity.class,
                player.m_20191_().m_82400_(MAX_DISTANCE))) {
            if (!isValidTarget(player, entity)) {
                continue;
            }
            double distSqr = entity.m_20280_(player);
            if (distSqr < bestDistSqr) {
                bestDistSqr = distSqr;
                best = entity;
            }
        }
        return best;
    }

    private static LivingEntity resolveTarget(ServerPlayer player, UUID targetUUID) {
        if (targetUUID == null) {
            return null;
        }
        Entity entity = player.m_284548_().m_8791_(targetUUID);
        if (entity instanceof LivingEntity living && isValidTarget(player, living)) {
            return living;
        }
        return null;
    }

    private static boolean isValidTarget(ServerPlayer player, LivingEntity entity) {
        // Only living Monster instances other than the player count.
        if (entity == player || !entity.m_6084_() || !(entity instanceof Monster)) {
            return false;
        }
        if (entity.m_20280_(player) > MAX_DISTANCE_SQR) {
            return false;
        }
        // 燼王盟約的同盟不列為目標。
        if (EmberThroneTeamRules.areAllied(player, entity)) {
            return false;
        }
        Vec3 toEntity = entity.m_20299_(1.0F)
                .m_82546_(player.m_20299_(1.0F));
        // When the two positions almost coincide, the direction cannot be normalised, so the
        // target is accepted without the angle test.
        if (toEntity.m_82556_() < 1.0E-6) {
            return true;
        }
        return player.m_20154_().m_82526_(toEntity.m_82541_()) >= ANGLE_THRESHOLD;
    }

    private static void playExecutionSound(ServerPlayer player, LivingEntity target) {
        // One of five sounds, picked by the value from m_188503_(5); the last branch takes any
        // value the first four do not match.
        int choice = player.m_217043_().m_188503_(5);
        if (choice == 0) {
            player.m_284548_().m_5594_(null, target.m_20183_(),
                    SoundEvents.f_12554_, SoundSource.HOSTILE, 1.0F, 1.0F);
        } else if (choice == 1) {
            player.m_284548_().m_5594_(null, target.m_20183_(),
                    SoundEvents.f_11689_.get(), SoundSource.AMBIENT, 1.5F, 1.0F);
        } else if (choice == 2) {
            player.m_284548_().m_5594_(null, target.m_20183_(),
                    SoundEvents.f_12649_, SoundSource.AMBIENT, 2.0F, 1.0F);
        } else if (choice == 3) {
            player.m_284548_().m_5594_(null, target.m_20183_(),
                    SoundEvents.f_12650_, SoundSource.AMBIENT, 2.0F, 1.0F);
        } else {
            player.m_284548_().m_5594_(null, target.m_20183_(),
                    SoundEvents.f_215750_, SoundSource.AMBIENT, 1.0F, 1.0F);
        }
    }

    private static boolean isWearingWatcherHelmet(Player player) {
        return player.m_6844_(EquipmentSlot.HEAD).m_41720_() == MyMod.WATCHER_HELMET.get();
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Removing the entry here and in the two handlers below means a returning player starts
        // with no target and a zero counter.
        gazeMap.remove(event.getEntity().m_20148_());
    }

    @SubscribeEvent
    public static void onDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        gazeMap.remove(event.getEntity().m_20148_());
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        gazeMap.clear();
    }
}
