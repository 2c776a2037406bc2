/*
 * Runs the Paladin sacrifice as a stage machine stored in PlayerData: inactive, then waiting once
 * activated, then shield when a lethal hit lands while waiting. The shield cancels incoming hits
 * one layer at a time. It ends either by breaking, which applies the traitor debuffs, or by
 * expiring, which heals, may re-arm a crusade and starts the cooldown. Forge event handlers and
 * the item's use path share that stored state. Every change is also sent to clients as an oath
 * packet, numbered 1 activate, 2 raise, 3 absorb, 4 break, 5 complete, 6 crusade re-arm and 7
 * death. The item cooldown is held twice, as an absolute game-time timer in PlayerData and on the
 * vanilla cooldown tracker, and each tick brings the tracker back in line with the timer.
 */
package com.example.mymod.Paladin;

import com.example.mymod.Avalon.AvalonEffectHandler;
import com.example.mymod.ModDamageSources;
import com.example.mymod.MyMod;
import com.example.mymod.baoshi.BaoshiLifeBridge;
import com.example.mymod.charm.GuardianCharmHandler;
import com.example.mymod.combat.CombatOwner;
import com.example.mymod.combat.CombatTargetingService;
import com.example.mymod.doria.DoriaSanctuaryRules;
import com.example.mymod.networking.ModMessages;
import com.example.mymod.networking.PaladinOathPacket;
import com.example.mymod.playerdata.PlayerData;
import com.example.mymod.playerdata.PlayerDataAccess;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ProjectileWeaponItem;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fantasyweapons")
public final class PaladinHandler {
    private static final int STAGE_INACTIVE = 0;
    private static final int STAGE_WAITING = 1;
    private static final int STAGE_SHIELD = 2;

    private static final int BASE_SHIELD_LAYERS = 12;
    private static final int SHIELD_DURATION_TICKS = 600;
    private static final int BASE_COOLDOWN_TICKS = 16_000;
    private static final int COOLDOWN_REDUCTION_TICKS = 2_000;
    private static final int CRUSADE_COOLDOWN_TICKS = 12_000;
    private static final String ITEM_COOLDOWN_TIMER = "paladin_item_cooldown_until";
    private static final String CRUSADE_COOLDOWN_TIMER = "paladin_crusade_cooldown_until";
    private static final double SHOCKWAVE_RADIUS = 4.5;

    /**
     * Wall-clock milliseconds of each player's last shield break. PaladinAdvancementHandler reads
     * and removes these entries; logout and server stop clear them.
     */
    public static final Map<UUID, Long> traitorTriggeredTime = new ConcurrentHashMap<>();

    private PaladinHandler() {
    }

    /**
     * Highest priority so the hit is cancelled before lower-priority handlers see its amount.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onPlayerHurt(LivingHurtEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || stage(player) != STAGE_SHIELD) return;
        // Tribulation lightning is not absorbed and uses no layer.
        if (event.getSource().m_276093_(ModDamageSources.TRIBULATION_LIGHTNING)) return;

        int layers = getShieldLayer(player);
        if (layers <= 0) return;

        event.setAmount(0.0F);
        int remaining = layers - 1;
        boolean enhanced = Paladin.hasAttunement(player, 4);
        int direction = blowDirection(player, event.getSource());
        if (enhanced) {
            emitShieldShockwave(player);
        }

        // Breaks on the hit that would leave one layer. From 12 layers the hits at 12 down to 3
        // store 11 down to 2, and the hit at 2 breaks, so 11 hits in all.
        if (remaining <= 1) {
            oath(player, 4, direction, 0, enhanced);
            applyTraitorEffects(player);
            clearCombatState(player);
            triggerCooldown(player);
        } else {
            oath(player, 3, direction, remaining, enhanced);
            player.m_9236_().m_5594_(null, player.m_20183_(), SoundEvents.f_12346_, SoundSource.PLAYERS, 0.9F, 0.9F + player.m_217043_().m_188501_() * 0.2F);
            PlayerDataAccess.update(player, data -> data.setPaladinShieldLayers(remaining), true);
        }
    }

    /**
     * Uses the source's own position, or else its entity's position. Returns -1 when neither
     * exists or when the hit comes from under 0.01 blocks horizontally, since the angle there is
     * meaningless. Otherwise it packs the horizontal angle atan2(dz, dx) through
     * PaladinRing.toByte.
     */
    private static int blowDirection(ServerPlayer player, net.minecraft.world.damagesource.DamageSource source) {
        net.minecraft.world.phys.Vec3 from = source.m_7270_();
        if (from == null && source.m_7639_() != null) from = source.m_7639_().m_20182_();
        if (from == null) return -1;
        double dx = from.f_82479_ - player.m_20185_();
        double dz = from.f_82481_ - player.m_20189_();
        if (dx * dx + dz * dz < 0.0001) return -1;
        return PaladinRing.toByte(Math.atan2(dz, dx));
    }

    private static void oath(ServerPlayer player, int event, int direction, int layers, boolean enhanced) {
        ModMessages.sendToTrackingAndSelf(new PaladinOathPacket(player.m_19879_(), event, direction, layers, enhanced), player);
    }

    public static void activateSacrifice(ServerPlayer player) {
        // Moves the stored stage to waiting. Nothing changes in combat until onDamage sees a
        // lethal hit.
        PlayerDataAccess.update(player, PlayerData::setPaladinWaiting, true);
        oath(player, 1, -1, 0, false);
        player.m_9236_().m_5594_(null, player.m_20183_(), SoundEvents.f_11699_, SoundSource.PLAYERS, 0.55F, 0.7F);
        player.m_9236_().m_5594_(null, player.m_20183_(), SoundEvents.f_11679_, SoundSource.PLAYERS, 0.9F, 0.85F);
    }

    public static boolean isSacrificeActive(Player player) {
        return stage(player) != STAGE_INACTIVE;
    }

    public static int getShieldLayer(Player player) {
        return PlayerDataAccess.get(player)
                .resolve()
                .map(PlayerData::getPaladinShieldLayers)
                .orElse(0);
    }

    /**
     * Runs at low priority on the player's outgoing damage while the shield stands, so it scales
     * the amount after most handlers. The multiplier is 2.5 when the damage type is outside the
     * checked tag and the main-hand item is a SwordItem, else 2.0: 6 damage becomes 15 or 12.
     */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onPlayerAttack(LivingHurtEvent event) {
        if (!(event.getSource().m_7639_() instanceof Player player) || stage(player) != STAGE_SHIELD) return;
        boolean tri = !event.getSource()
                .m_269533_(net.minecraft.tags.DamageTypeTags.f_268524_)
                && (Object) player.m_21205_().m_41720_() instanceof SwordItem;
        event.setAmount(event.getAmount() * (tri ? 2.5F : 2.0F));
    }

    /**
     * Adds 2 base damage in either active stage with attunement node 2. A weapon is a projectile
     * weapon, a trident, or an item whose main-hand modifiers include the checked attribute; an
     * empty stack never counts.
     */
    public static float getWeaponBaseDamageBonus(Player player, ItemStack stack) {
        return isSacrificeActive(player) && Paladin.hasAttunement(player, 2) && isWeapon(stack) ? 2.0F : 0.0F;
    }

    private static boolean isWeapon(ItemStack stack) {
        if (stack.m_41619_()) return false;
        return stack.m_41720_() instanceof ProjectileWeaponItem
                || stack.m_41720_() instanceof net.minecraft.world.item.TridentItem
                || stack.m_41638_(EquipmentSlot.MAINHAND).containsKey(Attributes.f_22281_);
    }

    /**
     * This handler has no subscriber annotation, so it runs only where it is called.
     */
    public static void onDamage(LivingDamageEvent event) {
        if (BaoshiLifeBridge.active(event.getEntity())) {
            return;
        }
        if (!(event.getEntity() instanceof ServerPlayer player)) return;

        // 护符可复活时交由护符处理；否则等待阶段受到致命伤害时保留 1 点生命并展开圣盾。
        boolean haloResurge = GuardianCharmHandler.canResurge(player);
        if (haloResurge) return;
        if (stage(player) != STAGE_WAITING) return;
        // Only a hit that would bring health to 0 or below raises the shield. With 4 health, a 3
        // damage hit passes through, while a 4 damage hit is caught.
        if (player.m_21223_() - event.getAmount() > 0.0F) return;

        event.setAmount(0.0F);
        player.m_21153_(1.0F);
        // 12 layers, or 24 with attunement node 4. The expiry is stored as absolute game time 600
        // ticks ahead.
        int layers = BASE_SHIELD_LAYERS + (Paladin.hasAttunement(player, 4) ? BASE_SHIELD_LAYERS : 0);
        long expiresAt = gameTime(player) + SHIELD_DURATION_TICKS;
        PlayerDataAccess.update(player, data -> data.setPaladinShield(layers, expiresAt), true);
        player.m_20095_();
        clearHarmfulEffects(player);
        // Effect held for the whole shield. onPlayerTick re-applies it if it goes missing, and
        // clearCombatState and applyTraitorEffects remove it.
        player.m_7292_(new MobEffectInstance(MobEffects.f_19607_, SHIELD_DURATION_TICKS, 0, false, false, true));
        oath(player, 2, blowDirection(player, event.getSource()), layers, false);
        player.m_9236_().m_5594_(null, player.m_20183_(), SoundEvents.f_215702_.get(5).m_203334_(), SoundSource.PLAYERS, 1.1F, 1.0F);
        player.m_9236_().m_5594_(null, player.m_20183_(), SoundEvents.f_12513_, SoundSource.PLAYERS, 0.45F, 0.8F);
        player.m_9236_().m_5594_(null, player.m_20183_(), SoundEvents.f_11668_, SoundSource.PLAYERS, 0.35F, 0.7F);
    }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // Only the END phase on the server. The cooldown is resynced every tick, whatever the
        // stage.
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player)) return;
        restoreItemCooldown(player);
        if (stage(player) != STAGE_SHIELD) return;
        if (!player.m_21023_(MobEffects.f_19607_)) {
            player.m_7292_(new MobEffectInstance(MobEffects.f_19607_, 40, 0, false, false, true));
        }
        long expiresAt = PlayerDataAccess.get(player)
                .resolve()
                .map(PlayerData::getPaladinShieldExpiresAt)
                .orElse(0L);
        // A stored expiry of 0 means none was set, so the sacrifice is never completed from it.
        if (expiresAt > 0 && gameTime(player) >= expiresAt) {
            completeSacrifice(player);
        }
    }

    /**
     * Any active stage, waiting or shield, is ended on death and puts the item on full cooldown.
     */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onPlayerDeath(LivingDeathEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || !isSacrificeActive(player)) return;
        oath(player, 7, -1, 0, false);
        clearCombatState(player);
        triggerCooldown(player);
    }

    private static void completeSacrifice(ServerPlayer player) {
        int layers = getShieldLayer(player);
        // Heals 10% of max health per layer left with attunement node 1: at 20 max health, 5
        // layers heal 10.
        if (layers > 0 && Paladin.hasAttunement(player, 1)) {
            player.m_5634_(player.m_21233_() * 0.1F * layers);
        }

        player.getPersistentData().m_128379_("PaladinSacrificeCompleted", true);
        long now = gameTime(player);
        long crusadeCooldownUntil = getTimer(player, CRUSADE_COOLDOWN_TIMER);
        // With attunement node 6 and the crusade timer expired, the player goes straight back to
        // waiting. The crusade timer starts for 12 000 ticks, and the return skips the item
        // cooldown and the clearing of combat state.
        if (Paladin.hasAttunement(player, 6) && now >= crusadeCooldownUntil) {
            PlayerDataAccess.update(player, data -> {
                data.setPaladinWaiting();
                data.setSkillTimer(CRUSADE_COOLDOWN_TIMER, now + CRUSADE_COOLDOWN_TICKS);
            }, true);
            player.m_5661_(Component.m_237115_("message.fantasyweapons.paladin.crusade_rearmed"), true);
            oath(player, 6, -1, layers, false);
            player.m_9236_().m_5594_(null, player.m_20183_(), SoundEvents.f_215702_.get(1).m_203334_(), SoundSource.PLAYERS, 1.0F, 1.0F);
            return;
        }

        oath(player, 5, -1, layers, false);
        player.m_9236_().m_5594_(null, player.m_20183_(), SoundEvents.f_11700_, SoundSource.PLAYERS, 0.5F, 1.0F);
        player.m_9236_().m_5594_(null, player.m_20183_(), SoundEvents.f_144243_, SoundSource.PLAYERS, 1.0F, 0.8F);
        clearCombatState(player);
        triggerCooldown(player);
    }

    private static void emitShieldShockwave(ServerPlayer player) {
        // Targets entities inside the player's box grown by 4.5 blocks on every side. Each target
        // must pass both the combat-targeting check and the sanctuary check.
        AABB area = player.m_20191_().m_82400_(SHOCKWAVE_RADIUS);
        for (LivingEntity target : player.m_9236_().m_6443_(LivingEntity.class, area,
                candidate -> CombatTargetingService.canHarm(player, candidate))) {
            if (!DoriaSanctuaryRules.checkEntities(player, player, target).allowed()) continue;
            var push = target.m_20182_().m_82546_(player.m_20182_());
            // An entity at the player's exact horizontal spot gets a tiny x offset, so normalising
            // never divides by a zero length.
            if (push.m_165925_() < 0.001) push = new net.minecraft.world.phys.Vec3(0.01, 0.0, 0.0);
            push = push.m_82541_().m_82490_(1.05);
            // Knockback of 1.05 horizontally away from the player, plus a fixed 0.32 upward.
            target.m_5997_(push.f_82479_, 0.32, push.f_82481_);
            target.f_19864_ = true;
        }

        for (Projectile projectile : player.m_9236_().m_6443_(Projectile.class, area,
                candidate -> candidate.m_6084_() && CombatTargetingService.canDeflect(player, candidate))) {
            if (!DoriaSanctuaryRules.checkEntities(player, player, projectile).allowed()) continue;
            // Projectiles are sent away from the player's eye position. At that exact point they
            // fly opposite to the look direction instead. Ownership passes to the player before
            // the velocity is set to 1.35 outward plus 0.18 up.
            var owned = projectile.m_20182_().m_82546_(player.m_146892_());
            if (owned.m_82556_() < 0.001) owned = player.m_20154_().m_82548_();
            CombatOwner.assign(projectile, player);
            projectile.m_20256_(owned.m_82541_().m_82490_(1.35).m_82520_(0.0, 0.18, 0.0));
            projectile.f_19864_ = true;
        }

        player.m_9236_().m_5594_(null, player.m_20183_(), SoundEvents.f_12314_, SoundSource.PLAYERS, 1.0F, 0.8F);
    }

    private static void clearHarmfulEffects(Player player) {
        // Collects the harmful effects into a list before removing them, so no removal happens
        // while the active-effect collection is being iterated.
        player.m_21220_()
                .stream()
                .map(MobEffectInstance::m_19544_)
                .filter(effect -> effect.m_19483_() == MobEffectCategory.HARMFUL)
                .toList()
                .forEach(player::m_21195_);
    }

    private static void clearCombatState(ServerPlayer player) {
        PlayerDataAccess.update(player, PlayerData::clearPaladinCombatState, true);
        player.m_21195_(MobEffects.f_19607_);
    }

    /**
     * 16 000 ticks, minus 2 000 each for attunement nodes 3 and 5, so 16 000, 14 000 or 12 000,
     * with a floor of 20. The cooldown goes both to the persisted timer and to the vanilla
     * tracker.
     */
    private static void triggerCooldown(ServerPlayer player) {
        int cd = BASE_COOLDOWN_TICKS;
        if (Paladin.hasAttunement(player, 3)) cd -= COOLDOWN_REDUCTION_TICKS;
        if (Paladin.hasAttunement(player, 5)) cd -= COOLDOWN_REDUCTION_TICKS;
        cd = Math.max(20, cd);
        final int finalCd = cd;
        long end = gameTime(player) + finalCd;
        PlayerDataAccess.update(player, data -> data.setSkillTimer(ITEM_COOLDOWN_TIMER, end), true);
        player.m_36335_().m_41524_(MyMod.PALADIN.get(), finalCd);
    }

    /**
     * True if either record still shows a cooldown, so a tracker that is out of step cannot let
     * the item through early.
     */
    public static boolean isItemOnCooldown(Player player) {
        return player.m_36335_().m_41519_(MyMod.PALADIN.get())
                || getTimer(player, ITEM_COOLDOWN_TIMER) > gameTime(player);
    }

    public static int remainingItemCooldownTicks(Player player) {
        // Ticks left on the persisted timer, clamped to between 0 and Integer.MAX_VALUE. An unset
        // timer of 0 yields 0.
        return (int) Math.min(Integer.MAX_VALUE, Math.max(0L, getTimer(player, ITEM_COOLDOWN_TIMER) - gameTime(player)));
    }

    /**
     * Puts the remaining time back on the tracker when the timer is still running but the tracker
     * is not. Once the timer has passed, it resets the stored value to none, so this branch then
     * stops running.
     */
    private static void restoreItemCooldown(ServerPlayer player) {
        int persistedRemaining = remainingItemCooldownTicks(player);
        if (persistedRemaining > 0 && !player.m_36335_().m_41519_(MyMod.PALADIN.get())) {
            player.m_36335_().m_41524_(MyMod.PALADIN.get(), persistedRemaining);
        } else if (persistedRemaining <= 0 && getTimer(player, ITEM_COOLDOWN_TIMER) != 0L) {
            PlayerDataAccess.update(player, data -> data.clearSkillTimer(ITEM_COOLDOWN_TIMER), false);
        }
    }

    public static void refreshAttunement(ServerPlayer player) {
        restoreItemCooldown(player);
    }

    /**
     * Players without PlayerData count as inactive, and their timers read as 0.
     */
    private static int stage(Player player) {
        return PlayerDataAccess.get(player)
                .resolve()
                .map(PlayerData::getPaladinStage)
                .orElse(STAGE_INACTIVE);
    }

    private static long getTimer(Player player, String timer) {
        return PlayerDataAccess.get(player)
                .resolve()
                .map(data -> data.getSkillTimer(timer))
                .orElse(0L);
    }

    /**
     * All stage and cooldown timers use this level game-time clock. traitorTriggeredTime uses
     * wall-clock milliseconds instead.
     */
    private static long gameTime(Player player) {
        return player.m_9236_().m_46467_();
    }

    @SubscribeEvent
    public static void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        traitorTriggeredTime.remove(event.getEntity().m_20148_());
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        traitorTriggeredTime.clear();
    }

    private static void applyTraitorEffects(Player player) {
        Level level = player.m_9236_();
        BlockPos pos = player.m_20183_();
        level.m_5594_(null, pos, SoundEvents.f_215750_, SoundSource.AMBIENT, 1.0F, 1.0F);
        level.m_5594_(null, pos, SoundEvents.f_12347_, SoundSource.PLAYERS, 1.0F, 0.75F);
        player.m_21195_(MobEffects.f_19607_);
        // Each effect lasts 200 ticks, at amplifier 3 except Mark of Ganelon, which is applied at
        // 0.
        List<MobEffect> effects = List.of(
                MobEffects.f_19597_,
                MobEffects.f_19613_,
                MobEffects.f_216964_,
                MobEffects.f_19610_,
                MyMod.MARK_OF_GANELON.get()
        );
        for (MobEffect effect : effects) {
            int amplifier = effect == MyMod.MARK_OF_GANELON.get() ? 0 : 3;
            player.m_7292_(new MobEffectInstance(effect, 200, amplifier));
        }

        // The advancement is granted only when Avalon reports immunity to every effect in this
        // list.
        if (player instanceof ServerPlayer serverPlayer && AvalonEffectHandler.isImmuneToAll(player, effects)) {
            PaladinAdvancementHandler.awardAnEpicRewritten(serverPlayer);
        }
        // Starts the 60 second window that PaladinAdvancementHandler checks on death.
        traitorTriggeredTime.put(player.m_20148_(), System.currentTimeMillis());
    }
}
