/*
 * Manages the guardian charm on the server: it binds one charm instance to a player, keeps that
 * binding valid, and applies the charm's passive and combat effects through Forge events.
 * Activation stores the charm's instance id in PlayerData and mirrors it with a legacy
 * persistent-data flag. Most checks look the bound stack up again through findBoundCharm, so once
 * the charm can no longer be found the effects stop. Shield, suppression count, starveil expiry
 * and sixth-attunement expiry live in PlayerData and are clamped or cleared on every tick and
 * whenever a setting changes. STARVEIL_CREATED_AT is the only mutable static field of the class.
 */
package com.example.mymod.charm;

import com.example.mymod.ModDamageSources;
import com.example.mymod.baoshi.BaoshiLifeBridge;
import com.example.mymod.combat.CombatTargetingService;
import com.example.mymod.combat.DamageMitigation;
import com.example.mymod.combat.ExecutionDamageTraits;
import com.example.mymod.combat.RawDamageAbsorption;
import com.example.mymod.combat.UnifiedDamageService;
import com.example.mymod.doria.DoriaSanctuaryRules;
import com.example.mymod.networking.GuardianCharmCatalysisOpenPacket;
import com.example.mymod.networking.GuardianCharmResurgenceVisualPacket;
import com.example.mymod.networking.GuardianCharmSuppressionVisualPacket;
import com.example.mymod.networking.ModMessages;
import com.example.mymod.playerdata.PlayerData;
import com.example.mymod.playerdata.PlayerDataAccess;

import java.util.ArrayList;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.item.ItemTossEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.living.MobEffectEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fantasyweapons", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class GuardianCharmHandler {
    /**
     * Persistent-data flag kept in step with the PlayerData binding. activate and validateBinding
     * set it, deactivate removes it, and migrateLegacyStatus turns it into a real binding when
     * PlayerData has none.
     */
    private static final String LEGACY_ACTIVE_KEY = "GuardianStatus";
    /**
     * Fixed ids let updateModifier find and replace its own attribute modifiers across calls and
     * logins instead of adding new copies.
     */
    private static final UUID MOVEMENT_SPEED_ID = UUID.fromString("1ab0e38d-36b4-4e79-a3ac-638ca2682038");
    private static final UUID ATTACK_SPEED_ID = UUID.fromString("79032db5-28ed-4921-bd75-f7cc0b04554b");
    private static final UUID ARMOR_ID = UUID.fromString("f576d6eb-a9b7-4940-ace4-d3e7a2a04347");
    /**
     * Game tick at which each player's starveil was last armed, keyed by player UUID. armStarveil
     * writes it, onTimedDefenseDamage reads it, and entries are removed only through
     * clearRuntimeData.
     */
    private static final Map<UUID, Long> STARVEIL_CREATED_AT = new ConcurrentHashMap<>();

    private GuardianCharmHandler() {
    }

    /**
     * Returns false with no side effects for any item that is not a GuardianCharm. No cooldown is
     * checked here: openCatalysisScreen calls this only once the remaining cooldown is zero, and
     * confirmCatalysis calls it only after clearing the cooldown.
     */
    public static boolean activate(ServerPlayer player, ItemStack stack) {
        if (!(stack.m_41720_() instanceof GuardianCharm)) {
            return false;
        }
        GuardianCharmIdentity.migrateLegacyCooldown(stack);
        UUID instanceId = GuardianCharmIdentity.ensureInstanceId(stack);
        GuardianCharmCursorState.observe(player, stack);
        PlayerDataAccess.update(player, data -> data.activateGuardianCharm(instanceId), true);
        player.getPersistentData().m_128379_(LEGACY_ACTIVE_KEY, true);
        updateModifiers(player, true);
        return true;
    }

    /**
     * Active means PlayerData holds the flag and the bound charm can still be located. A binding
     * whose charm has left the player therefore already reads as inactive before validateBinding
     * clears it. Missing PlayerData counts as inactive.
     */
    public static boolean isActive(Player player) {
        PlayerData data = PlayerDataAccess.get(player).resolve().orElse(null);
        return data != null
                && data.isGuardianCharmActive()
                && !findBoundCharm(player, data.getGuardianCharmBoundItemId()).m_41619_();
    }

    /**
     * Tests the given stack against the bound id instead of searching the player, so onCharmToss
     * can check the stack inside a dropped item entity.
     */
    public static boolean isActiveBoundCharm(Player player, ItemStack stack) {
        PlayerData data = PlayerDataAccess.get(player).resolve().orElse(null);
        return data != null && data.isGuardianCharmActive()
                && isBoundCharm(stack, data.getGuardianCharmBoundItemId());
    }

    /**
     * Returns ItemStack.f_41583_ when there is no data or no active binding. Otherwise it returns
     * whatever findBoundCharm resolves, which on the server may be the cursor tracker's transient
     * stack.
     */
    public static ItemStack getActiveBoundCharm(Player player) {
        PlayerData data = PlayerDataAccess.get(player).resolve().orElse(null);
        return data == null || !data.isGuardianCharmActive()
                ? ItemStack.f_41583_
                : findBoundCharm(player, data.getGuardianCharmBoundItemId());
    }

    /**
     * Falls back to 0 when PlayerData cannot be resolved.
     */
    public static int getSuppressionCount(Player player) {
        return PlayerDataAccess.get(player)
                .resolve()
                .map(PlayerData::getGuardianCharmSuppressionCount)
                .orElse(0);
    }

    /**
     * The threshold depends only on whether attunement 2 is held; GuardianCharmRules chooses the
     * number.
     */
    public static int getSuppressionThreshold(Player player) {
        return GuardianCharmRules.suppressionThreshold(
                GuardianCharm.hasAttunement(player, 2));
    }

    public static float getStarwardShield(Player player) {
        return PlayerDataAccess.get(player).resolve().map(PlayerData::getGuardianCharmShield).orElse(0.0F);
    }

    public static long getStarveilUntil(Player player) {
        return PlayerDataAccess.get(player).resolve().map(PlayerData::getGuardianCharmStarveilUntil).orElse(0L);
    }

    public static long getSixthAttunementUntil(Player player) {
        return PlayerDataAccess.get(player).resolve().map(PlayerData::getGuardianCharmSixthUntil).orElse(0L);
    }

    /**
     * Effective switch: it needs an active binding and the stored core setting, which defaults to
     * true without data. guardianEffectSetting returns the stored setting alone, whether or not a
     * charm is active.
     */
    public static boolean isGuardianEffectEnabled(Player player) {
        return isActive(player)
                && PlayerDataAccess.get(player).resolve().map(PlayerData::isGuardianCharmCoreEnabled).orElse(true);
    }

    public static boolean guardianEffectSetting(Player player) {
        return PlayerDataAccess.get(player).resolve().map(PlayerData::isGuardianCharmCoreEnabled).orElse(true);
    }

    /**
     * Same pattern as the core effect: the effective value needs an active binding, while
     * suppressionSetting reports only the stored choice.
     */
    public static boolean isSuppressionEnabled(Player player) {
        return isActive(player)
                && PlayerDataAccess.get(player).resolve()
                .map(PlayerData::isGuardianCharmSuppressionEnabled).orElse(true);
    }

    public static boolean suppressionSetting(Player player) {
        return PlayerDataAccess.get(player).resolve()
                .map(PlayerData::isGuardianCharmSuppressionEnabled).orElse(true);
    }

    /**
     * Re-runs refreshAttunement right away so the shield, suppression count, starveil and
     * modifiers match the new setting. For example, disabling the core drops the shield cap to 0
     * unless the sixth-attunement window is running.
     */
    public static void setGuardianEffectSetting(ServerPlayer player, boolean enabled) {
        PlayerDataAccess.update(player, data -> data.setGuardianCharmCoreEnabled(enabled), true);
        refreshAttunement(player);
    }

    public static void setSuppressionSetting(ServerPlayer player, boolean enabled) {
        PlayerDataAccess.update(player, data -> data.setGuardianCharmSuppressionEnabled(enabled), true);
        refreshAttunement(player);
    }

    /**
     * suppression enabled already implies isActive. A stored expiry equal to the current tick
     * counts as expired.
     */
    public static boolean isStarveilActive(Player player) {
        return isSuppressionEnabled(player)
                && GuardianCharm.hasAttunement(player, 4)
                && getStarveilUntil(player) > gameTime(player);
    }

    public static boolean isSixthAttunementActive(Player player) {
        return isActive(player)
                && GuardianCharm.hasAttunement(player, 6)
                && getSixthAttunementUntil(player) > gameTime(player);
    }

    /**
     * Cooldown is read from the charm stack itself, not from PlayerData, so it travels with the
     * item. A remaining cooldown of zero or less allows resurgence.
     */
    public static boolean canResurge(Player player) {
        if (!isActive(player)) {
            return false;
        }
        PlayerData data = PlayerDataAccess.get(player).resolve().orElse(null);
        if (data == null) {
            return false;
        }
        ItemStack stack = findBoundCharm(player, data.getGuardianCharmBoundItemId());
        return !stack.m_41619_()
                && GuardianCharmRules.remainingCooldown(
                gameTime(player),
                GuardianCharmIdentity.getCooldownUntil(stack)
        ) <= 0L;
    }

    /**
     * Lowers stored values to caps computed from the current state and never raises anything. The
     * shield cap is 20 during an active sixth window, 10 with the effect enabled and attunement 1,
     * and 0 otherwise. Starveil and sixth expiries are zeroed once their attunement or setting is
     * gone. It ends by syncing the attribute modifiers.
     */
    public static void refreshAttunement(ServerPlayer player) {
        PlayerData preview = PlayerDataAccess.get(player).resolve().orElse(null);
        if (preview == null) {
            return;
        }
        long now = universalGameTime(player);
        boolean sixthActive = isActive(player)
                && GuardianCharm.hasAttunement(player, 6)
                && preview.getGuardianCharmSixthUntil() > now;
        float maxShield = sixthActive
                ? 20.0F
                : isGuardianEffectEnabled(player)
                && GuardianCharm.hasAttunement(player, 1)
                ? 10.0F
                : 0.0F;
        // The stored count is kept one below the threshold; with a threshold of 5 at most 4
        // remains. Math.max keeps a threshold of 0 from producing -1.
        int maxSuppression = Math.max(0, getSuppressionThreshold(player) - 1);
        PlayerDataAccess.update(player, data -> {
            data.setGuardianCharmShield(Math.min(data.getGuardianCharmShield(), maxShield));
            data.setGuardianCharmSuppressionCount(
                    Math.min(data.getGuardianCharmSuppressionCount(), maxSuppression)
            );
            if (!isSuppressionEnabled(player)
                    || !GuardianCharm.hasAttunement(player, 4)) {
                data.setGuardianCharmStarveilUntil(0L);
            }
            if (!GuardianCharm.hasAttunement(player, 6)) {
                data.setGuardianCharmSixthUntil(0L);
            }
        }, true);
        updateModifiers(player, isActive(player));
    }

    /**
     * Every stored until-tick (cooldowns, starveil, sixth window) and the passive interval use
     * this clock. It is read from the server's m_129783_ level rather than the player's current
     * level, so values stay comparable when the player changes level.
     */
    public static long universalGameTime(ServerPlayer player) {
        return player.f_8924_.m_129783_().m_46467_();
    }

    /**
     * Server players share universalGameTime; any other player falls back to its own level's time.
     */
    private static long gameTime(Player player) {
        return player instanceof ServerPlayer serverPlayer
                ? universalGameTime(serverPlayer)
                : player.m_9236_().m_46467_();
    }

    /**
     * With the cooldown over, the charm is activated directly and the activated message is shown,
     * but only if nothing is active. A player already active, even with another charm, gets no
     * response. Otherwise the client receives the instance id and the remaining ticks in a
     * GuardianCharmCatalysisOpenPacket.
     */
    public static void openCatalysisScreen(ServerPlayer player, ItemStack stack) {
        if (!(stack.m_41720_() instanceof GuardianCharm)) {
            return;
        }
        GuardianCharmIdentity.migrateLegacyCooldown(stack);
        UUID instanceId = GuardianCharmIdentity.ensureInstanceId(stack);
        long remaining = GuardianCharmRules.remainingCooldown(
                universalGameTime(player),
                GuardianCharmIdentity.getCooldownUntil(stack)
        );
        if (remaining <= 0L) {
            if (!isActive(player)) {
                activate(player, stack);
                player.m_5661_(
                        Component.m_237115_("message.fantasyweapons.guardian_charm.activated"),
                        true
                );
            }
            return;
        }
        ModMessages.sendToPlayer(new GuardianCharmCatalysisOpenPacket(instanceId, remaining), player);
    }

    /**
     * While a charm is active only its own instance id is accepted; any other id gets
     * already_active. The charm must be found by id, and the player must have at least the
     * experience GuardianCharmRules.requiredExperience derives from the remaining cooldown. That
     * amount is then charged, the cooldown zeroed, and the charm activated unless it already was.
     */
    public static void confirmCatalysis(ServerPlayer player, UUID instanceId) {
        if (instanceId == null) {
            return;
        }
        boolean active = isActive(player);
        if (active) {
            PlayerData activeData = PlayerDataAccess.get(player).resolve().orElse(null);
            if (activeData == null || !instanceId.equals(activeData.getGuardianCharmBoundItemId())) {
                player.m_5661_(
                        Component.m_237115_("message.fantasyweapons.guardian_charm.already_active"),
                        true
                );
                return;
            }
        }
        // Looks up the requested id, not the stored binding, so an inactive player can catalyse
        // any charm they carry.
        ItemStack stack = findBoundCharm(player, instanceId);
        if (stack.m_41619_()) {
            player.m_5661_(
                    Component.m_237115_("message.fantasyweapons.guardian_charm.missing"),
                    true
            );
            return;
        }
        GuardianCharmIdentity.migrateLegacyCooldown(stack);
        int requiredExperience = GuardianCharmRules.requiredExperience(
                universalGameTime(player),
                GuardianCharmIdentity.getCooldownUntil(stack)
        );
        // Requirement compared with player.f_36079_. When it falls short, only the message with
        // the required amount is sent and nothing changes.
        if (requiredExperience > player.f_36079_) {
            player.m_5661_(
                    Component.m_237110_(
                            "message.fantasyweapons.guardian_charm.insufficient_xp",
                            requiredExperience
                    ),
                    true
            );
            return;
        }
        // A zero requirement (cooldown already over) charges nothing.
        if (requiredExperience > 0) {
            player.m_6756_(-requiredExperience);
        }
        // The cursor tracker is reset and then fed the stack again after its cooldown has been
        // written.
        GuardianCharmCursorState.clear(player.m_20148_());
        GuardianCharmIdentity.setCooldownUntil(stack, 0L);
        GuardianCharmCursorState.observe(player, stack);
        player.m_150109_().m_6596_();
        // When already active, the short-circuit skips activate. The message names the experience
        // cost when one was paid and is the plain activation text otherwise.
        if (active || activate(player, stack)) {
            player.m_5661_(
                    requiredExperience > 0
                            ? Component.m_237110_(
                            "message.fantasyweapons.guardian_charm.catalysed",
                            requiredExperience
                    )
                            : Component.m_237115_("message.fantasyweapons.guardian_charm.activated"),
                    true
            );
        }
    }

    /**
     * prepareInventory runs first so every charm has an instance id before the legacy migration
     * and the binding check look charms up. Modifiers are then applied or stripped from the
     * resulting state.
     */
    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            prepareInventory(player);
            migrateLegacyStatus(player);
            validateBinding(player);
            updateModifiers(player, isActive(player));
        }
    }

    /**
     * Same sequence as onLogin, applied to the respawned player.
     */
    @SubscribeEvent
    public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            prepareInventory(player);
            migrateLegacyStatus(player);
            validateBinding(player);
            updateModifiers(player, isActive(player));
        }
    }

    /**
     * Server players only, END phase only. The binding is checked every 10 ticks of the player's
     * own tick counter, while timed states are normalised on every tick. Recovery runs only when
     * the shared universal time is a multiple of PASSIVE_RECOVERY_INTERVAL_TICKS, so all players
     * recover on the same ticks.
     */
    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END
                || !(event.player instanceof ServerPlayer player)) {
            return;
        }
        if (player.f_19797_ % 10 == 0) {
            validateBinding(player);
        }
        normalizeTimedStates(player);
        if (!isGuardianEffectEnabled(player)) {
            return;
        }
        if (universalGameTime(player) % GuardianCharmRules.PASSIVE_RECOVERY_INTERVAL_TICKS != 0L) {
            return;
        }
        // Heal while hurt; at full health the first attunement charges the shield instead.
        if (player.m_21223_() < player.m_21233_()) {
            player.m_5634_(1.0F);
        } else if (GuardianCharm.hasAttunement(player, 1)) {
            addStarwardShield(player);
        }
        // Raised by 1 and capped at 20.
        if (player.m_36324_().m_38702_() < 20) {
            player.m_36324_().m_38705_(player.m_36324_().m_38702_() + 1);
        }
        // The value read back already includes the +1 above. The second value also rises by 1 but
        // never above it; for example, 15 and 14.6 give 15.0.
        float saturation = Math.min(
                player.m_36324_().m_38702_(),
                player.m_36324_().m_38722_() + 1.0F
        );
        player.m_36324_().m_38717_(saturation);
    }

    /**
     * HIGH priority. Players with the effect enabled are denied MobEffects.f_19597_, the same
     * effect onLivingHurt puts on attacking monsters.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onEffectApplicable(MobEffectEvent.Applicable event) {
        if (event.getEntity() instanceof Player player
                && isGuardianEffectEnabled(player)
                && event.getEffectInstance().m_19544_() == MobEffects.f_19597_) {
            event.setResult(Event.Result.DENY);
        }
    }

    /**
     * HIGHEST priority, so the shield takes the incoming amount before the default-priority
     * suppression handler can halve it. It works with the core effect and attunement 1, or during
     * the sixth window even with the core disabled. GuardianCharmRules splits the hit into
     * absorbed damage, remaining damage and remaining shield. When nothing is absorbed, for
     * example because the shield is empty, nothing changes. The sound pitch drops to 0.72 when the
     * shield is used up and is 1.18 otherwise.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onStarwardShieldHurt(LivingHurtEvent event) {
        if (event.isCanceled()
                || event.getAmount() <= 0.0F
                || !(event.getEntity() instanceof ServerPlayer player)
                || !isActive(player)) {
            return;
        }
        boolean starwardActive = isGuardianEffectEnabled(player)
                && GuardianCharm.hasAttunement(player, 1);
        if (!starwardActive && !isSixthAttunementActive(player)) {
            return;
        }
        GuardianCharmRules.ShieldAbsorption absorption = GuardianCharmRules.absorbStarwardShield(
                getStarwardShield(player),
                event.getAmount()
        );
        if (absorption.absorbedDamage() <= 0.0F) {
            return;
        }
        RawDamageAbsorption.applyShield(
                event,
                absorption.remainingDamage(),
                absorption.absorbedDamage()
        );
        PlayerDataAccess.update(
                player,
                data -> data.setGuardianCharmShield(absorption.remainingShield()),
                true
        );
        player.m_9236_().m_5594_(
                null,
                player.m_20183_(),
                SoundEvents.f_144245_,
                SoundSource.PLAYERS,
                0.42F,
                absorption.remainingShield() <= 0.0F ? 0.72F : 1.18F
        );
    }

    /**
     * Reacts only when the damage source's m_7639_ entity is a Monster the player may harm and
     * sanctuary rules allow it. Each such hit gives the monster two 200-tick effects and raises
     * the suppression count. With a threshold of 3, hits store 1 and 2, and the third triggers and
     * stores 0. A trigger damages the monster, hits the area around it (fifth-attunement values
     * when held), halves the player's hit unless it is CELESTIAL_JUDGMENT, and arms starveil with
     * attunement 4.
     */
    @SubscribeEvent
    public static void onLivingHurt(LivingHurtEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || !isSuppressionEnabled(player)) {
            return;
        }
        if (!(event.getSource().m_7639_() instanceof Monster monster)
                || !CombatTargetingService.canHarm(player, monster)
                || !DoriaSanctuaryRules.checkEntities(player, player, monster).allowed()) {
            return;
        }
        monster.m_7292_(new MobEffectInstance(MobEffects.f_19613_, 200, 0));
        monster.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 200, 1));

        int nextCount = getSuppressionCount(player) + 1;
        boolean fifth = GuardianCharm.hasAttunement(player, 5);
        boolean triggered = nextCount >= getSuppressionThreshold(player);
        if (triggered) {
            monster.m_6469_(
                    UnifiedDamageService.ownedMagic(player),
                    fifth ? GuardianCharmRules.FIFTH_ATTUNEMENT_PRIMARY_DAMAGE : GuardianCharmRules.SPECIAL_SUPPRESSION_PRIMARY_DAMAGE
            );
            applyAreaEffect(
                    player,
                    monster,
                    fifth ? GuardianCharmRules.FIFTH_ATTUNEMENT_RADIUS : GuardianCharmRules.SPECIAL_SUPPRESSION_RADIUS,
                    fifth ? GuardianCharmRules.FIFTH_ATTUNEMENT_AREA_DAMAGE : GuardianCharmRules.SPECIAL_SUPPRESSION_AREA_DAMAGE,
                    fifth ? GuardianCharmRules.FIFTH_ATTUNEMENT_AREA_EFFECT_TICKS : GuardianCharmRules.SPECIAL_SUPPRESSION_AREA_EFFECT_TICKS
            );
            player.m_36324_().m_38707_(4, 1.0F);
            if (!event.getSource().m_276093_(ModDamageSources.CELESTIAL_JUDGMENT)) {
                DamageMitigation.scale(event, 0.5F);
            }
            if (GuardianCharm.hasAttunement(player, 4)) {
                // Armed during the hurt phase. The damage phase of this same hit sees an arming
                // tick equal to now and leaves the hit unreduced.
                armStarveil(player);
            }
            nextCount = 0;
        }
        setSuppressionCount(player, nextCount);
        // Sent on every counted hit; the visual is SPECIAL only when this hit triggered.
        sendSuppressionVisual(player, monster, triggered);
    }

    /**
     * HIGH-priority damage handler. An armed starveil scales the next hit that has an attacking
     * entity and that DamageMitigation.canScale accepts, then consumes itself by zeroing its
     * expiry. Hits without a source entity leave the veil armed.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onTimedDefenseDamage(LivingDamageEvent event) {
        if (event.isCanceled()
                || event.getAmount() <= 0.0F
                || !(event.getEntity() instanceof ServerPlayer player)
                || !isActive(player)) {
            return;
        }
        long now = universalGameTime(player);
        // The veil armed on this tick does not consume the hit that armed it.
        if (isStarveilActive(player)
                && event.getSource().m_7639_() != null
                && DamageMitigation.canScale(event)
                && STARVEIL_CREATED_AT.getOrDefault(player.m_20148_(), Long.MIN_VALUE) < now) {
            DamageMitigation.scale(event, GuardianCharmRules.STARVEIL_DAMAGE_MULTIPLIER);
            PlayerDataAccess.update(player, data -> data.setGuardianCharmStarveilUntil(0L), true);
            player.m_9236_().m_5594_(
                    null,
                    player.m_20183_(),
                    SoundEvents.f_144050_,
                    SoundSource.PLAYERS,
                    0.55F,
                    1.38F
            );
        }
    }

    /**
     * During the sixth window, a lethal hit is cancelled and health is set to 1 instead. This is
     * skipped while BaoshiLifeBridge is active or the hit bypasses persistent immortality. Lethal
     * means an amount at least m_21223_ plus m_6103_: at 6 and 2, a hit of 8 is stopped while 7.9
     * passes through. Nothing is consumed, so every lethal hit inside the window is stopped.
     */
    public static void preventSixthAttunementDeath(LivingDamageEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)
                || BaoshiLifeBridge.active(player)
                || !isSixthAttunementActive(player)
                || ExecutionDamageTraits.bypassesPersistentImmortality(event)) {
            return;
        }
        float totalHealth = player.m_21223_() + player.m_6103_();
        if (event.getAmount() < totalHealth || player.m_21224_()) {
            return;
        }
        event.setCanceled(true);
        player.m_21153_(1.0F);
        player.m_9236_().m_5594_(
                null,
                player.m_20183_(),
                SoundEvents.f_11739_,
                SoundSource.PLAYERS,
                0.65F,
                1.65F
        );
    }

    /**
     * Resurgence on a lethal hit while the charm is off cooldown. The event is cancelled and the
     * stack gets now plus RESURGENCE_COOLDOWN_TICKS. With attunement 6, the shield is refilled to
     * the sixth maximum and the sixth window opens, letting preventSixthAttunementDeath hold later
     * lethal hits. Without it, the charm is unbound. Both paths then apply effects and relocate
     * the player.
     */
    public static void onLivingDamage(LivingDamageEvent event) {
        // Checked before everything else, including the cancelled state, so an active life bridge
        // always takes precedence.
        if (BaoshiLifeBridge.active(event.getEntity())) {
            return;
        }
        if (event.isCanceled() || !(event.getEntity() instanceof ServerPlayer player) || !canResurge(player)) {
            return;
        }
        float totalHealth = player.m_21223_() + player.m_6103_();
        if (event.getAmount() < totalHealth || player.m_21224_()) {
            return;
        }
        PlayerData data = PlayerDataAccess.get(player).resolve().orElse(null);
        if (data == null) {
            return;
        }
        ItemStack stack = findBoundCharm(player, data.getGuardianCharmBoundItemId());
        // With no charm to carry the cooldown, the binding is dropped and the damage is left to
        // proceed.
        if (stack.m_41619_()) {
            deactivate(player);
            return;
        }
        event.setCanceled(true);
        long now = universalGameTime(player);
        GuardianCharmIdentity.setCooldownUntil(
                stack,
                now + GuardianCharmRules.RESURGENCE_COOLDOWN_TICKS
        );
        player.m_150109_().m_6596_();
        if (GuardianCharm.hasAttunement(player, 6)) {
            PlayerDataAccess.update(player, stored -> {
                stored.setGuardianCharmShield(GuardianCharmRules.SIXTH_ATTUNEMENT_SHIELD_MAX);
                stored.setGuardianCharmSixthUntil(
                        now + GuardianCharmRules.SIXTH_ATTUNEMENT_DURATION_TICKS
                );
            }, true);
        } else {
            deactivate(player);
        }
        applyResurrectionEffects(player);
        performResurgenceEscape(player);
    }

    /**
     * Removal point for a player's entry in STARVEIL_CREATED_AT.
     */
    public static void clearRuntimeData(UUID playerId) {
        STARVEIL_CREATED_AT.remove(playerId);
    }

    /**
     * Acts only when PlayerData exists, holds no binding, and the legacy flag is set. It binds the
     * first charm found regardless of its id, or removes the stale flag when there is none.
     * Modifiers are left to the callers.
     */
    private static void migrateLegacyStatus(ServerPlayer player) {
        PlayerData data = PlayerDataAccess.get(player).resolve().orElse(null);
        if (data == null || data.isGuardianCharmActive()
                || !player.getPersistentData().m_128471_(LEGACY_ACTIVE_KEY)) {
            return;
        }
        ItemStack stack = findFirstGuardianCharm(player);
        if (stack.m_41619_()) {
            player.getPersistentData().m_128473_(LEGACY_ACTIVE_KEY);
            return;
        }
        UUID instanceId = GuardianCharmIdentity.ensureInstanceId(stack);
        PlayerDataAccess.update(player, current -> current.activateGuardianCharm(instanceId), true);
    }

    /**
     * Covers the f_35974_ and f_35976_ lists of the player's inventory, the same lists
     * findBoundCharm searches.
     */
    private static void prepareInventory(ServerPlayer player) {
        for (ItemStack stack : player.m_150109_().f_35974_) {
            prepareCharm(stack);
        }
        for (ItemStack stack : player.m_150109_().f_35976_) {
            prepareCharm(stack);
        }
    }

    /**
     * Non-charm stacks are left untouched. Charms get the "Unique" tag, an instance id if they
     * lack one, and cooldown migration.
     */
    private static void prepareCharm(ItemStack stack) {
        if (!(stack.m_41720_() instanceof GuardianCharm)) {
            return;
        }
        stack.m_41784_().m_128359_("Unique", "guardian_charm");
        GuardianCharmIdentity.ensureInstanceId(stack);
        GuardianCharmIdentity.migrateLegacyCooldown(stack);
    }

    /**
     * Inactive: a legacy flag is turned into a binding, and without one the modifiers are
     * stripped. After such a migration the modifiers appear on the next check, up to 10 ticks
     * later. Active with no locatable charm: the charm is deactivated. Otherwise the flag and
     * modifiers are refreshed.
     */
    private static void validateBinding(ServerPlayer player) {
        PlayerData data = PlayerDataAccess.get(player).resolve().orElse(null);
        if (data == null) {
            return;
        }
        if (!data.isGuardianCharmActive()) {
            if (player.getPersistentData().m_128471_(LEGACY_ACTIVE_KEY)) {
                migrateLegacyStatus(player);
            } else {
                updateModifiers(player, false);
            }
            return;
        }
        if (findBoundCharm(player, data.getGuardianCharmBoundItemId()).m_41619_()) {
            deactivate(player);
            return;
        }
        player.getPersistentData().m_128379_(LEGACY_ACTIVE_KEY, true);
        updateModifiers(player, true);
    }

    /**
     * Per-tick subset of refreshAttunement covering expiries and the shield cap, not the
     * suppression count. It writes to PlayerData only when at least one value actually changes.
     */
    private static void normalizeTimedStates(ServerPlayer player) {
        PlayerData data = PlayerDataAccess.get(player).resolve().orElse(null);
        if (data == null || !data.isGuardianCharmActive()) {
            return;
        }
        long now = universalGameTime(player);
        // A zero expiry already means cleared. A positive one is cleared once reached, or when
        // suppression is off or attunement 4 is gone.
        boolean clearStarveil = data.getGuardianCharmStarveilUntil() > 0L
                && (data.getGuardianCharmStarveilUntil() <= now
                || !isSuppressionEnabled(player)
                || !GuardianCharm.hasAttunement(player, 4));
        boolean clearSixth = data.getGuardianCharmSixthUntil() > 0L
                && (data.getGuardianCharmSixthUntil() <= now
                || !GuardianCharm.hasAttunement(player, 6));
        // Uses the sixth expiry as it will stand after clearing, so a window that has just expired
        // already lowers the cap. For example, a stored shield of 14 is clamped to 10.
        boolean sixthActive = !clearSixth
                && data.getGuardianCharmSixthUntil() > now;
        float maxShield = sixthActive
                ? 20.0F
                : isGuardianEffectEnabled(player)
                && GuardianCharm.hasAttunement(player, 1)
                ? 10.0F
                : 0.0F;
        boolean clampShield = data.getGuardianCharmShield() > maxShield;
        if (!clearStarveil && !clearSixth && !clampShield) {
            return;
        }
        PlayerDataAccess.update(player, stored -> {
            if (clearStarveil) {
                stored.setGuardianCharmStarveilUntil(0L);
            }
            if (clearSixth) {
                stored.setGuardianCharmSixthUntil(0L);
            }
            if (clampShield) {
                stored.setGuardianCharmShield(maxShield);
            }
        }, true);
    }

    /**
     * GuardianCharmRules computes the raised value under the cap: the sixth maximum during the
     * window, the starward maximum otherwise. No write and no sound happen when the value did not
     * rise, for example when the shield is full. Pitch grows with fill: a half-full shield gives
     * 1.45 + 0.5 × 0.18 = 1.54.
     */
    private static void addStarwardShield(ServerPlayer player) {
        float before = getStarwardShield(player);
        float maximum = isSixthAttunementActive(player)
                ? GuardianCharmRules.SIXTH_ATTUNEMENT_SHIELD_MAX
                : GuardianCharmRules.STARWARD_SHIELD_MAX;
        float after = GuardianCharmRules.addStarwardShield(before, maximum);
        if (after <= before) {
            return;
        }
        PlayerDataAccess.update(player, data -> data.setGuardianCharmShield(after), true);
        player.m_9236_().m_5594_(
                null,
                player.m_20183_(),
                SoundEvents.f_144243_,
                SoundSource.PLAYERS,
                0.22F,
                1.45F + after / maximum * 0.18F
        );
    }

    /**
     * Re-arming while a veil is active restarts its duration from now.
     */
    private static void armStarveil(ServerPlayer player) {
        long now = universalGameTime(player);
        STARVEIL_CREATED_AT.put(player.m_20148_(), now);
        PlayerDataAccess.update(
                player,
                data -> data.setGuardianCharmStarveilUntil(
                        now + GuardianCharmRules.STARVEIL_DURATION_TICKS
                ),
                true
        );
    }

    /**
     * Full unbinding: removing the legacy flag keeps migrateLegacyStatus from binding a charm
     * again. STARVEIL_CREATED_AT is left as it is.
     */
    private static void deactivate(ServerPlayer player) {
        GuardianCharmCursorState.clear(player.m_20148_());
        PlayerDataAccess.update(player, PlayerData::clearGuardianCharm, true);
        player.getPersistentData().m_128473_(LEGACY_ACTIVE_KEY);
        updateModifiers(player, false);
    }

    private static void setSuppressionCount(ServerPlayer player, int count) {
        PlayerDataAccess.update(
                player,
                data -> data.setGuardianCharmSuppressionCount(count),
                true
        );
    }

    /**
     * Both endpoints are raised by 0.58 of each entity's m_20206_. The packet carries a random
     * long from the player's m_217043_ and goes to clients within 72 of the player in the player's
     * level.
     */
    private static void sendSuppressionVisual(ServerPlayer player, Monster monster, boolean special) {
        double playerY = player.m_20186_() + player.m_20206_() * 0.58D;
        double monsterY = monster.m_20186_() + monster.m_20206_() * 0.58D;
        ModMessages.sendToAllAround(
                new GuardianCharmSuppressionVisualPacket(
                        special
                                ? GuardianCharmSuppressionVisualPacket.Visual.SPECIAL
                                : GuardianCharmSuppressionVisualPacket.Visual.NORMAL,
                        player.m_20185_(),
                        playerY,
                        player.m_20189_(),
                        monster.m_20185_(),
                        monsterY,
                        monster.m_20189_(),
                        monster.m_20186_() + 0.035D,
                        player.m_217043_().m_188505_()
                ),
                player.m_9236_().m_46472_(),
                player.m_20185_(),
                playerY,
                player.m_20189_(),
                72.0D
        );
    }

    /**
     * Hits every other Monster in the area around center that passes the same harm check, with
     * sanctuary rules judged from center. The effects are added only when the damage call returns
     * true.
     */
    private static void applyAreaEffect(
            ServerPlayer player,
            LivingEntity center,
            int radius,
            float damage,
            int duration
    ) {
        for (LivingEntity entity : center.m_9236_().m_45976_(
                LivingEntity.class,
                center.m_20191_().m_82400_(radius)
        )) {
            if (entity != center && entity instanceof Monster
                    && CombatTargetingService.canHarm(player, entity)
                    && DoriaSanctuaryRules.checkEntities(player, center, entity).allowed()
                    && entity.m_6469_(UnifiedDamageService.ownedMagic(player), damage)) {
                entity.m_7292_(new MobEffectInstance(MobEffects.f_19613_, duration, 0));
                entity.m_7292_(new MobEffectInstance(
                        MobEffects.f_19597_,
                        duration,
                        1
                ));
            }
        }
    }

    /**
     * Returns the first charm in f_35974_, then in f_35976_, whatever its instance id, or
     * ItemStack.f_41583_ when there is none.
     */
    private static ItemStack findFirstGuardianCharm(Player player) {
        for (ItemStack stack : player.m_150109_().f_35974_) {
            if (stack.m_41720_() instanceof GuardianCharm) {
                return stack;
            }
        }
        for (ItemStack stack : player.m_150109_().f_35976_) {
            if (stack.m_41720_() instanceof GuardianCharm) {
                return stack;
            }
        }
        return ItemStack.f_41583_;
    }

    /**
     * Searches both inventory lists and the stack carried on the open container, f_36096_. On the
     * server a found stack is reported to the cursor tracker, and a miss falls back to the
     * tracker's transient stack for that id. On the client a miss falls back to clientCarried when
     * its id matches.
     */
    private static ItemStack findBoundCharm(Player player, UUID instanceId) {
        ItemStack cursor = player.f_36096_ == null
                ? ItemStack.f_41583_
                : player.f_36096_.m_142621_();
        ItemStack stack = GuardianCharmCustody.findBound(
                instanceId,
                GuardianCharm.class,
                player.m_150109_().f_35974_,
                player.m_150109_().f_35976_,
                cursor
        );
        if (player instanceof ServerPlayer serverPlayer) {
            if (!stack.m_41619_()) {
                GuardianCharmCursorState.observe(serverPlayer, stack);
            } else {
                stack = GuardianCharmCursorState.transientStack(serverPlayer, instanceId);
            }
        } else if (stack.m_41619_() && isBoundCharm(GuardianCharmCursorState.clientCarried, instanceId)) {
            stack = GuardianCharmCursorState.clientCarried;
        }
        return stack;
    }

    /**
     * Dropping the bound charm unbinds at once instead of waiting for the next 10-tick check.
     */
    @SubscribeEvent
    public static void onCharmToss(ItemTossEvent event) {
        if (event.getPlayer() instanceof ServerPlayer player
                && isActiveBoundCharm(player, event.getEntity().m_32055_())) {
            deactivate(player);
        }
    }

    /**
     * Only cursor tracking is cleared; the PlayerData binding is kept for the next login.
     */
    @SubscribeEvent
    public static void onCharmLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        GuardianCharmCursorState.clear(event.getEntity().m_20148_());
    }

    @SubscribeEvent
    public static void onCharmServerStop(ServerStoppedEvent event) {
        GuardianCharmCursorState.clearAll();
    }

    /**
     * A null id never matches. The stack must be a GuardianCharm whose stored id equals the given
     * one.
     */
    private static boolean isBoundCharm(ItemStack stack, UUID instanceId) {
        return instanceId != null
                && stack.m_41720_() instanceof GuardianCharm
                && GuardianCharmIdentity.readInstanceId(stack)
                .filter(instanceId::equals)
                .isPresent();
    }

    /**
     * Four effects built by resurgenceEffect: durations of 100, 800, 100 and 400 ticks with
     * amplifiers 3, 4, 4 and 0.
     */
    private static void applyResurrectionEffects(Player player) {
        player.m_7292_(resurgenceEffect(MobEffects.f_19606_, 100, 3));
        player.m_7292_(resurgenceEffect(MobEffects.f_19617_, 800, 4));
        player.m_7292_(resurgenceEffect(MobEffects.f_19605_, 100, 4));
        player.m_7292_(resurgenceEffect(MobEffects.f_19607_, 400, 0));
    }

    /**
     * The boolean arguments make the effect non-ambient, hide its particles, and keep its icon
     * shown.
     */
    static MobEffectInstance resurgenceEffect(
            MobEffect effect,
            int durationTicks,
            int amplifier
    ) {
        return new MobEffectInstance(effect, durationTicks, amplifier, false, false, true);
    }

    /**
     * The departure visual plays at the current spot before the search. The player is moved only
     * when GuardianCharmSafePositionFinder returns a position, otherwise the arrival plays at the
     * origin. Fall distance and motion are reset either way, and f_19864_ is set.
     */
    private static void performResurgenceEscape(ServerPlayer player) {
        Vec3 origin = player.m_20182_();
        float rotation = player.m_146908_();
        long seed = player.m_217043_().m_188505_();
        sendResurgenceVisual(player, GuardianCharmResurgenceVisualPacket.Visual.DEPARTURE,
                origin, rotation, seed);
        Optional<Vec3> destination = GuardianCharmSafePositionFinder.find(player);
        Vec3 target = destination.orElse(origin);
        if (destination.isPresent()) {
            player.m_6021_(target.f_82479_, target.f_82480_, target.f_82481_);
        }
        player.m_20095_();
        player.f_19789_ = 0.0F;
        player.m_20256_(Vec3.f_82478_);
        player.f_19864_ = true;
        sendResurgenceVisual(player, GuardianCharmResurgenceVisualPacket.Visual.ARRIVAL,
                target, rotation, seed ^ 0x71a3c59dL);
        player.m_5661_(
                Component.m_237115_("message.fantasyweapons.guardian_charm.fulfilled"),
                true
        );
    }

    /**
     * Sent to clients within 96 of the visual's own position, which for the arrival can differ
     * from where the player started.
     */
    private static void sendResurgenceVisual(
            ServerPlayer player,
            GuardianCharmResurgenceVisualPacket.Visual visual,
            Vec3 position,
            float rotation,
            long seed
    ) {
        ModMessages.sendToAllAround(
                new GuardianCharmResurgenceVisualPacket(
                        visual,
                        player.m_19879_(),
                        position.f_82479_,
                        position.f_82480_,
                        position.f_82481_,
                        rotation,
                        seed
                ),
                player.m_9236_().m_46472_(),
                position.f_82479_,
                position.f_82480_,
                position.f_82481_,
                96.0D
        );
    }

    /**
     * Bonuses need both the caller's active flag and the enabled core effect. Attunement 3
     * switches every bonus to its enhanced amount. The 0.1, 0.1 and 2.0 arguments are the amounts
     * used to recognise modifiers left from earlier versions.
     */
    private static void updateModifiers(Player player, boolean active) {
        active = active && isGuardianEffectEnabled(player);
        boolean enhanced = GuardianCharm.hasAttunement(player, 3);
        updateModifier(
                player.m_21051_(Attributes.f_22279_),
                MOVEMENT_SPEED_ID,
                "Guardian movement speed",
                enhanced
                        ? GuardianCharmRules.THIRD_ATTUNEMENT_MOVEMENT_SPEED_BONUS
                        : GuardianCharmRules.MOVEMENT_SPEED_BONUS,
                0.1,
                active,
                AttributeModifier.Operation.MULTIPLY_TOTAL
        );
        updateModifier(
                player.m_21051_(Attributes.f_22283_),
                ATTACK_SPEED_ID,
                "Guardian attack speed",
                enhanced
                        ? GuardianCharmRules.THIRD_ATTUNEMENT_ATTACK_SPEED_BONUS
                        : GuardianCharmRules.ATTACK_SPEED_BONUS,
                0.1,
                active,
                AttributeModifier.Operation.MULTIPLY_TOTAL
        );
        updateModifier(
                player.m_21051_(Attributes.f_22284_),
                ARMOR_ID,
                "Guardian armor",
                enhanced
                        ? GuardianCharmRules.THIRD_ATTUNEMENT_ARMOR_BONUS
                        : GuardianCharmRules.ARMOR_BONUS,
                2.0,
                active,
                AttributeModifier.Operation.ADDITION
        );
    }

    /**
     * A null attribute instance is ignored. A matching existing modifier is left in place, while a
     * change in name, amount or operation (for example gaining attunement 3) replaces it. Inactive
     * means it is removed.
     */
    private static void updateModifier(
            AttributeInstance instance,
            UUID id,
            String name,
            double amount,
            double legacyAmount,
            boolean active,
            AttributeModifier.Operation operation
    ) {
        if (instance == null) {
            return;
        }
        // Remove stray copies of this bonus stored under another id.
        for (AttributeModifier modifier : new ArrayList<>(instance.m_22122_())) {
            // A modifier counts as legacy only if its name equals instance.m_22099_().m_22087_()
            // and both its amount and its operation match. Iterating over a copied list lets
            // entries be removed during the loop.
            boolean legacy = modifier.m_22214_().equals(instance.m_22099_().m_22087_())
                    && Double.compare(modifier.m_22218_(), legacyAmount) == 0
                    && modifier.m_22217_() == operation;
            if (!modifier.m_22209_().equals(id)
                    && (modifier.m_22214_().equals(name) || legacy)) {
                instance.m_22130_(modifier);
            }
        }
        AttributeModifier current = instance.m_22111_(id);
        if (!active) {
            if (current != null) {
                instance.m_22120_(id);
            }
            return;
        }
        // The modifier is rebuilt only when something differs, so repeated calls with the same
        // state do no work.
        if (current == null
                || !current.m_22214_().equals(name)
                || Double.compare(current.m_22218_(), amount) != 0
                || current.m_22217_() != operation) {
            if (current != null) {
                instance.m_22120_(id);
            }
            instance.m_22118_(new AttributeModifier(id, name, amount, operation));
        }
    }
}
