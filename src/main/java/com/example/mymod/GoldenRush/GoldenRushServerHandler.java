/*
 * Keeps a shared set of hymning players and, on each server end-of-tick, advances a per-player
 * timer stored in player data, running a sweep whenever the timer reaches the current cooldown.
 * setHymning adds or removes players, resets the timer and broadcasts start (type 0) or stop (type
 * 1) visuals. onPlayerTick stops any listed player whose main hand no longer holds the Golden Rush
 * item. Each sweep deals true damage to living targets in front of the player and broadcasts a
 * type 2 visual carrying up to 12 hit ids. When at least one target is hit, the sweep also adds
 * one radiance per hit and plays a sound whose pitch rises with the radiance fill.
 */
package com.example.mymod.GoldenRush;

import com.example.mymod.MyMod;
import com.example.mymod.combat.TrueDamageService;
import com.example.mymod.doria.DoriaSanctuaryRules;
import com.example.mymod.kingarmor.boss.training.TrainingDamageContext;
import com.example.mymod.kingarmor.boss.training.TrainingGroundManager;
import com.example.mymod.playerdata.PlayerDataAccess;

import it.unimi.dsi.fastutil.ints.IntArrayList;

import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fantasyweapons")
public final class GoldenRushServerHandler {
    public static final String HYMN_TIMER_KEY = "golden_rush_hymn";
    /**
     * Membership gates the tick logic below; clearRuntimeData removes an entry without touching
     * the stored timer or sending any visual.
     */
    private static final Set<UUID> ACTIVE_PLAYERS = ConcurrentHashMap.newKeySet();

    private GoldenRushServerHandler() {
    }

    public static void setHymning(ServerPlayer player, boolean hymning) {
        // A start request only takes effect while the main hand holds the item; otherwise it falls
        // through to the stop path.
        if (hymning && player.m_21205_().m_150930_(MyMod.GOLDEN_RUSH.get())) {
            // add returns false for a player already in the set, so a repeated start neither
            // resets the timer nor resends the start visual.
            if (ACTIVE_PLAYERS.add(player.m_20148_())) {
                PlayerDataAccess.update(player, data -> data.clearSkillTimer(HYMN_TIMER_KEY), false);
                GoldenRushVisualBroadcaster.send(player.m_284548_(), player, (byte) 0, player.m_146892_(),
                        player.m_20154_(), 0.0F, 0);
            }
            return;
        }
        boolean wasHymning = ACTIVE_PLAYERS.remove(player.m_20148_());
        // The timer is cleared even when the player was not hymning, but the stop visual is sent
        // only for a player who was.
        PlayerDataAccess.update(player, data -> data.clearSkillTimer(HYMN_TIMER_KEY), false);
        if (wasHymning && player.m_6084_()) {
            GoldenRushVisualBroadcaster.send(player.m_284548_(), player, (byte) 1, player.m_146892_(),
                    player.m_20154_(), 0.0F, 0);
        }
    }

    public static void clearRuntimeData(UUID playerId) {
        ACTIVE_PLAYERS.remove(playerId);
    }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // Skips the client-side level, so the cast to ServerPlayer below only ever sees server
        // players.
        if (event.phase != TickEvent.Phase.END || event.player.m_9236_().f_46443_) {
            return;
        }
        ServerPlayer player = (ServerPlayer) event.player;
        ItemStack heldStack = player.m_21205_();
        if (!heldStack.m_150930_(MyMod.GOLDEN_RUSH.get())) {
            if (ACTIVE_PLAYERS.contains(player.m_20148_())) {
                setHymning(player, false);
            }
            return;
        }
        if (!ACTIVE_PLAYERS.contains(player.m_20148_())) {
            return;
        }

        int cooldown = getHymnCooldown(player, RadianceHelper.getRadiance(heldStack));
        // Missing player data counts as 0. Example: cooldown 6 and stored 5 gives 6, which fires a
        // sweep and stores 0, so sweeps run every cooldown ticks.
        long timer = PlayerDataAccess.get(player).map(data -> data.getSkillTimer(HYMN_TIMER_KEY)).orElse(0L) + 1L;
        if (timer >= cooldown) {
            timer = 0L;
            executeHymnSweep(player, heldStack, cooldown);
        }
        final long currentTimer = timer;
        // Written back on every tick, not only on ticks that fire, so the count carries over.
        PlayerDataAccess.update(player, data -> data.setSkillTimer(HYMN_TIMER_KEY, currentTimer), false);
    }

    /**
     * Peak hymn forces 3 ticks regardless of radiance; otherwise attunement 2 caps the balance
     * value, e.g. 10 becomes 6.
     */
    private static int getHymnCooldown(ServerPlayer player, int radiance) {
        if (GoldenRushDashHandler.hasPeakHymn(player)) {
            return 3;
        }
        int cooldown = GoldenRushBalance.hymnCooldown(radiance);
        if (GoldenRushItem.hasAttunement(player, 2)) {
            cooldown = Math.min(cooldown, 6);
        }
        return cooldown;
    }

    private static void executeHymnSweep(ServerPlayer player, ItemStack heldStack, int cooldown) {
        TrainingGroundManager.recordCast(player, "golden_rush.hymn");
        ServerLevel level = player.m_284548_();
        Vec3 eye = player.m_146892_();
        Vec3 look = player.m_20154_();
        // The box is only a coarse filter; exact reach and facing are checked per target below.
        AABB sector = player.m_20191_().m_82377_(GoldenRushBalance.HYMN_REACH, GoldenRushBalance.HYMN_VERTICAL_REACH, GoldenRushBalance.HYMN_REACH);
        List<LivingEntity> targets = level.m_6443_(LivingEntity.class, sector,
                target -> GoldenRushCombat.isValidTarget(player, target));

        int hits = 0;
        IntArrayList hitIds = new IntArrayList();
        for (LivingEntity target : targets) {
            Vec3 toTarget = target.m_146892_().m_82546_(eye);
            // Tests the squared eye-to-eye distance.
            if (!GoldenRushBalance.withinHymnReach(toTarget.m_82556_())) {
                continue;
            }
            // A dot product of zero or less means the target is level with or behind the player's
            // facing, so only the front half-space is swept.
            if (look.m_82526_(toTarget.m_82541_()) <= 0.0D || !DoriaSanctuaryRules.checkEntities(player, player, target).allowed()) {
                continue;
            }
            int invulnerableTime = target.f_19802_;
            // Zeroing the invulnerability window lets the damage land on a target that was just
            // hit; it is restored below if the damage is not applied.
            target.f_19802_ = 0;
            boolean applied;
            // try-with-resources closes the training scope even if deal throws.
            try (TrainingDamageContext.Scope ignored = TrainingDamageContext.push(player, "golden_rush.hymn")) {
                applied = TrueDamageService.deal(target, GoldenRushCombat.hymnTrueDamage(player), 1.0F);
            }
            if (!applied) {
                target.f_19802_ = invulnerableTime;
                continue;
            }
            target.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 20, 1, false, false));
            GoldenRushCombat.alertTarget(player, target);
            hits++;
            // Only the first 12 ids go into the packet, while hits keeps the full count used for
            // radiance.
            if (hitIds.size() < 12) {
                hitIds.add(target.m_19879_());
            }
        }
        // Computed before radiance is added, so the visual shows the fill from before this sweep;
        // max(1, …) avoids a division by zero.
        float radianceRatio = Mth.m_14036_((float) RadianceHelper.getRadiance(heldStack)
                / Math.max(1, RadianceHelper.getMaxRadiance(heldStack)), 0.0F, 1.0F);
        // The cooldown is passed in the packet's hit-count slot.
        GoldenRushVisualBroadcaster.send(level, player, (byte) 2, eye, look, radianceRatio, cooldown,
                hitIds.toIntArray());

        if (hits <= 0) {
            return;
        }
        RadianceHelper.addRadiance(heldStack, player, hits);
        // Read after addRadiance, so the pitch ranges from 0.8 to 2.0; e.g. 50 of 100 gives 0.8 +
        // 0.5 × 1.2 = 1.4.
        float pitch = 0.8F + ((float) RadianceHelper.getRadiance(heldStack)
                / Math.max(1, RadianceHelper.getMaxRadiance(heldStack))) * 1.2F;
        level.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(), SoundEvents.f_12317_,
                SoundSource.PLAYERS, 0.7F, pitch);
    }
}
