/*
 * Runs a tribulation trial in place of a player's death. A server player's death that is not from
 * tribulation lightning is cancelled if the player holds YingJie, lacks the ascension advancement
 * and has no trial running. The player is then restored, and an elapsed-tick counter and a strike
 * count of nine go into persistent data. Each server tick advances the counter, drops a harmless
 * bolt and deals a tribulation hit whenever TribulationTiming says a strike is due, and grants the
 * advancement once it reports completion. Damage is cancelled for the first 100 elapsed ticks, and
 * deadline-keyed data is converted to the counter on the next tick.
 */
package com.example.mymod.YingJie;

import com.example.mymod.ModDamageSources;
import com.example.mymod.MyMod;
import com.example.mymod.networking.ModMessages;
import com.example.mymod.networking.SyncAscendedStatePacket;

import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fantasyweapons")
public class FeishengJieHandler {

    /**
     * Deadline key that the tick handler converts into ELAPSED_TICKS and then deletes.
     */
    private static final String LEGACY_DEADLINE = "mymod:tribulation_active_until";
    /**
     * Ticks since the trial began; its presence alone marks a trial as running.
     */
    private static final String ELAPSED_TICKS = "mymod:tribulation_elapsed";
    /**
     * Strikes still to come: set to 9 at the start and lowered by one per strike.
     */
    private static final String TRIBULATION_COUNT_KEY = "mymod:tribulation_count";
    private static final String IMMORTAL_ACHIEVEMENT_ID = "ascension_to_immortality";
    /**
     * Only removed, together with LEGACY_DEADLINE, during conversion.
     */
    private static final String LEGACY_INITIAL_IMMUNITY = "mymod:tribulation_initial_immunity_until";

    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onPlayerDeath(LivingDeathEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        // 天雷造成的死亡不拦截
        if (event.getSource().m_276093_(ModDamageSources.TRIBULATION_LIGHTNING)) {
            return;
        }

        CompoundTag persistentData = player.getPersistentData();
        // A player already in a trial dies normally, so a death during the trial cannot restart
        // it.
        if (persistentData.m_128441_(ELAPSED_TICKS) || persistentData.m_128441_(LEGACY_DEADLINE)) {
            return;
        }

        // 检查是否持有应节 (主物品栏、盔甲栏、副手)
        if (!hasYingJieInInventory(player)) {
            return;
        }

        // 检查是否已获得进化成果, 如果已有, 则不允许再进化
        if (AdvancementHelper.hasAdvancement(player, IMMORTAL_ACHIEVEMENT_ID)) {
            return;
        }

        // Cancelling the death keeps the player alive; the lines below only set the trial's
        // starting state.
        event.setCanceled(true);

        player.m_21153_(player.m_21233_()); // 恢复血量
        player.m_36324_().m_38705_(20); // 恢复饱食度
        player.m_21219_(); // 清除所有药水效果

        // Starting at 0 puts the player inside the 100-tick window checked by
        // onPlayerHurtDuringInitialImmunity.
        persistentData.m_128405_(ELAPSED_TICKS, 0);
        persistentData.m_128405_(TRIBULATION_COUNT_KEY, 9);

        player.m_9236_().m_5594_(null, player.m_20183_(), SoundEvents.f_12556_, SoundSource.PLAYERS, 2.0F, 0.5F);
        player.m_213846_(Component.m_237115_("chat.fantasyweapons.tribulation_start"));
    }

    @SubscribeEvent
    public static void onPlayerTickDuringTribulation(TickEvent.PlayerTickEvent event) {
        // The second test has to exclude client-side players, because the cast below assumes a
        // ServerPlayer.
        if (event.phase != TickEvent.Phase.END || event.player.m_9236_().m_5776_()) {
            return;
        }

        ServerPlayer player = (ServerPlayer) event.player;
        CompoundTag persistentData = player.getPersistentData();

        if (persistentData.m_128441_(LEGACY_DEADLINE)) {
            // A stored count is clamped into 0..9, or 9 is assumed when none is stored, so a
            // stored 12 becomes 9 and -3 becomes 0. TribulationTiming.resumeLegacy turns that
            // count into an elapsed value, so the schedule resumes at the matching point.
            int remaining = persistentData.m_128441_(TRIBULATION_COUNT_KEY)
                    ? Math.max(0, Math.min(9, persistentData.m_128451_(TRIBULATION_COUNT_KEY)))
                    : 9;
            persistentData.m_128405_(TRIBULATION_COUNT_KEY, remaining);
            persistentData.m_128405_(ELAPSED_TICKS, TribulationTiming.resumeLegacy(remaining));
            persistentData.m_128473_(LEGACY_DEADLINE);
            persistentData.m_128473_(LEGACY_INITIAL_IMMUNITY);
        }

        if (!persistentData.m_128441_(ELAPSED_TICKS)) {
            return;
        }
        // When m_6084_ is false the trial state is dropped without granting the advancement.
        if (!player.m_6084_()) {
            persistentData.m_128473_(ELAPSED_TICKS);
            persistentData.m_128473_(TRIBULATION_COUNT_KEY);
            return;
        }

        // The counter rises before any check, so the first tick of a trial sees elapsed 1.
        int elapsed = persistentData.m_128451_(ELAPSED_TICKS) + 1;
        persistentData.m_128405_(ELAPSED_TICKS, elapsed);
        int remainingStrikes = persistentData.m_128451_(TRIBULATION_COUNT_KEY);

        // Completion is checked before striking, so the tick that finishes the trial deals no
        // further hit.
        if (TribulationTiming.complete(elapsed, remainingStrikes)) {
            persistentData.m_128473_(ELAPSED_TICKS);
            persistentData.m_128473_(TRIBULATION_COUNT_KEY);
            AdvancementHelper.awardAdvancement(player, IMMORTAL_ACHIEVEMENT_ID);
            ModMessages.sendToPlayer(new SyncAscendedStatePacket(true), player);

            // 成功渡劫，播放一个庄严的音效
            player.m_9236_().m_5594_(null, player.m_20183_(), SoundEvents.f_12496_, SoundSource.PLAYERS, 1.0F, 1.0F);
            player.m_9236_().m_5594_(null, player.m_20183_(), SoundEvents.f_11891_, SoundSource.PLAYERS, 1.0F, 1.2F);

            player.m_21153_(player.m_21233_()); // 恢复血量
            player.m_36324_().m_38705_(20); // 恢复饱食度
            return;
        }

        // No strike happens when none remain or the counter is still below the tick that
        // TribulationTiming.nextStrike gives for the current count. Each strike lowers the count,
        // which moves the next due tick.
        if (remainingStrikes <= 0 || elapsed < TribulationTiming.nextStrike(remainingStrikes)) {
            return;
        }

        // 在玩家位置召唤一道天雷作为视觉效果
        LightningBolt lightningbolt = EntityType.f_20465_.m_20615_(player.m_284548_());
        if (lightningbolt != null) {
            lightningbolt.m_20874_(true); // 设置为无害闪电，避免不必要的火焰伤害
            lightningbolt.m_146884_(player.m_20182_());
            player.m_284548_().m_7967_(lightningbolt);
        }

        // The hit uses the tribulation source, so onPlayerDeath lets a death from it go through.
        // The count is lowered only after the hit.
        player.m_6469_(createTribulationDamage(player), 2.1474836E9F);
        persistentData.m_128405_(TRIBULATION_COUNT_KEY, remainingStrikes - 1);
    }

    /**
     * 在渡劫最开始的5秒内，提供高优先级的伤害免疫。
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onPlayerHurtDuringInitialImmunity(LivingDamageEvent event) {
        // At HIGHEST priority this runs before GefaHandler's HIGH handler for the same event, so a
        // hit cancelled here never reaches the parry logic.
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }

        CompoundTag persistentData = player.getPersistentData();
        // The window is inclusive: elapsed values 0 through 100 cancel damage and 101 upward do
        // not.
        if (!persistentData.m_128441_(ELAPSED_TICKS) || persistentData.m_128451_(ELAPSED_TICKS) > 100) {
            return;
        }

        // 免疫期内, 取消所有伤害并播放音效
        event.setCanceled(true);
        player.m_9236_().m_5594_(null, player.m_20183_(), SoundEvents.f_12216_.get(), SoundSource.PLAYERS, 0.5F, 2.0F);
    }

    // --- 辅助方法 ---

    private static DamageSource createTribulationDamage(Player player) {
        // Builds the source from the level's registry entry for
        // ModDamageSources.TRIBULATION_LIGHTNING, the same key that onPlayerDeath tests.
        return new DamageSource(player.m_9236_().m_9598_().m_175515_(Registries.f_268580_).m_246971_(ModDamageSources.TRIBULATION_LIGHTNING));
    }

    /**
     * Scans the three inventory lists (the inline comments call them items, armor and offhand) and
     * returns at the first stack matching MyMod.YING_JIE.
     */
    private static boolean hasYingJieInInventory(Player player) {
        for (ItemStack stack : player.m_150109_().f_35974_) { // items
            if (stack.m_150930_(MyMod.YING_JIE.get())) return true;
        }
        for (ItemStack stack : player.m_150109_().f_35975_) { // armor
            if (stack.m_150930_(MyMod.YING_JIE.get())) return true;
        }
        for (ItemStack stack : player.m_150109_().f_35976_) { // offhand
            if (stack.m_150930_(MyMod.YING_JIE.get())) return true;
        }
        return false;
    }
}
