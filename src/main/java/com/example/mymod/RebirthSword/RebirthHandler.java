/*
 * Runs the Rebirth Sword's server-side combat and pact logic from Forge events. onLivingHurt
 * scales hit damage. Two LivingDamageEvent passes raise qualifying hits to execution damage.
 * onKill defers healing and pact progress through DeathConfirmation, and recordPactKill stores
 * kill counts in PlayerData until a pact completes. onTarget then stops pacted undead-type mobs
 * from targeting the player. migrateLegacyPacts runs before pact data is read or written, and
 * tooltip and NBT bonus syncing reads the same PlayerData counts.
 */
package com.example.mymod.RebirthSword;

import com.example.mymod.MyMod;
import com.example.mymod.combat.BossTargetRules;
import com.example.mymod.combat.DeathConfirmation;
import com.example.mymod.combat.ExecutionDamageTraits;
import com.example.mymod.combat.TrueDamageService;
import com.example.mymod.dungeon.DungeonDimensions;
import com.example.mymod.gentleman.entity.GentlemanKnightEntity;
import com.example.mymod.kingarmor.boss.BossFactionEntity;
import com.example.mymod.kingarmor.boss.NewKingBossEntity;
import com.example.mymod.kingarmor.boss.NewKingCombatRules;
import com.example.mymod.kingarmor.boss.training.TrainingTargetRules;
import com.example.mymod.playerdata.PlayerData;
import com.example.mymod.playerdata.PlayerDataAccess;

import java.util.Map;

import net.minecraft.advancements.Advancement;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.event.entity.living.LivingChangeTargetEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingEntityUseItemEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

@Mod.EventBusSubscriber(modid = "fantasyweapons")
public final class RebirthHandler {
    /**
     * Ordinary targets can be executed below this share of max health; a 100-health target must be
     * under 20.
     */
    public static final float EXECUTION_HEALTH_FRACTION = 0.20F;
    /**
     * Targets that BossTargetRules counts as bosses use 5%, so a 400-health boss must drop below
     * 20.
     */
    public static final float BOSS_EXECUTION_HEALTH_FRACTION = 0.05F;

    private RebirthHandler() {}

    /**
     * Stored count that marks a pact as complete. Progress never goes past it, and reaching the
     * effective threshold snaps the count to this value.
     */
    private static final int BASE_KILL_THRESHOLD = 108;
    /**
     * Effective threshold with attunement 4; the stored count still jumps to 108 once this is
     * reached.
     */
    private static final int REDUCED_KILL_THRESHOLD = 72;
    /**
     * Persistent-data flag that limits copying of legacy "rebirth:" counters to once per player.
     */
    private static final String LEGACY_MIGRATED_KEY = "mymod.rebirth_pacts_migrated";

    @SubscribeEvent
    public static void onPlayerLogin(PlayerEvent.PlayerLoggedInEvent event) {
        // Prunes or copies pact data before anything else reads it in this session.
        migrateLegacyPacts(event.getEntity());
    }

    /**
     * LOWEST priority means the swing is reported after other listeners have run. Canceled attacks
     * are not delivered, because receiveCanceled is off.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onPlainSwing(AttackEntityEvent event) {
        if (event.getEntity().m_21205_().m_150930_(MyMod.REBIRTH_SWORD.get()))
            RebirthCombat.swung(event.getEntity());
    }

    @SubscribeEvent
    public static void onLivingHurt(LivingHurtEvent event) {
        // Only hits that pass isDirectPlayerAttack's damage type, tag and entity checks are
        // rescaled.
        if (!(event.getSource().m_7639_() instanceof Player player) || !isDirectPlayerAttack(event, player)) return;
        LivingEntity target = event.getEntity();
        ItemStack stack = player.m_21205_();
        boolean undead = isTreatedAsUndead(player, target);
        float damage = event.getAmount();

        // For the owner, undead-treated hits are multiplied by 2.25, or by 3.25 with attunement 1;
        // a base of 8 becomes 18 or 26. Other hits are cut to 20% (8 → 1.6) unless
        // TrueDamageService marks them as true damage.
        if (stack.m_150930_(MyMod.REBIRTH_SWORD.get()) && RebirthCombat.own(player)) {
            if (undead) {
                damage *= RebirthSword.hasAttunement(player, 1) ? 3.25F : 2.25F;
            } else if (!TrueDamageService.isTrueDamage(event.getSource())) {
                damage *= 0.20F;
            }
        } else if (!stack.m_150930_(MyMod.REBIRTH_SWORD.get()) && isMirrorActive(player)) {
            int smite = EnchantmentHelper.m_44831_(stack).getOrDefault(Enchantments.f_44978_, 0);
            if (smite > 0) damage += 2.5F * smite;
        }

        event.setAmount(damage);
    }

    /**
     * The first pass raises and marks the damage before other listeners run. receiveCanceled lets
     * it see canceled events, which applyExecutionDamage then ignores.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST, receiveCanceled = true)
    public static void exposeExecutionToDeathPrevention(LivingDamageEvent event) {
        applyExecutionDamage(event);
    }

    // Re-applies the execution damage last; encounter bosses only get the HIGHEST pass.
    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
    public static void preserveExecutionDamage(LivingDamageEvent event) {
        // For encounter bosses, any lowering by listeners between the two passes stands, because
        // the amount is not raised again.
        if (encounterBoss(event.getEntity())) return;
        applyExecutionDamage(event);
    }

    private static boolean encounterBoss(LivingEntity target) {
        return target instanceof NewKingBossEntity || target instanceof GentlemanKnightEntity;
    }

    /**
     * An execution-immunity flag from NewKingCombatRules does not protect encounter bosses; for
     * them the health-fraction test still decides.
     */
    private static boolean immuneToRelease(LivingEntity target) {
        return NewKingCombatRules.isExecutionImmune(target) && !encounterBoss(target);
    }

    @SubscribeEvent
    public static void onEyeNoLife(LivingDeathEvent event) {
        // Unlike onKill, this award needs no direct-attack or ownership check, only the sword in
        // m_21205_ and the mirror shield in m_21206_.
        if (!(event.getSource().m_7639_() instanceof ServerPlayer player)
            || !player.m_21205_().m_150930_(MyMod.REBIRTH_SWORD.get())
            || !player.m_21206_().m_150930_(MyMod.MIRROR_SHIELD.get())) return;
        award(player, "legendary/eye_no_life");
    }

    @SubscribeEvent
    public static void onKill(LivingDeathEvent event) {
        if (!(event.getSource().m_7639_() instanceof ServerPlayer player)
            || !isDirectPlayerAttack(event, player)
            || !player.m_21205_().m_150930_(MyMod.REBIRTH_SWORD.get())
            || !RebirthCombat.own(player)) return;
        LivingEntity target = event.getEntity();
        // Boss-faction kills give neither healing nor pact progress.
        if (target instanceof BossFactionEntity) return;

        // These values are captured now because the deferred callback runs after the event, when
        // held items and attunement may have changed.
        boolean vanilla = target.m_6336_() == MobType.f_21641_;
        boolean mirror = !vanilla && isMirrorActive(player);
        // Healing needs attunement 3, plus either an undead-type target or, for other targets, an
        // active mirror.
        boolean heal = RebirthSword.hasAttunement(player, 3) && (vanilla || mirror);
        // With attunement 4, a kill made while RebirthCombat.finishing() holds counts double.
        int pactProgress = RebirthSword.hasAttunement(player, 4)
            && RebirthCombat.finishing() ? 2 : 1;
        int threshold = killThreshold(player);
        String entityId = entityTypeId(target);
        EntityType<?> type = target.m_6095_();

        // The player is re-checked inside the callback, since they may have died or been removed
        // before the death was confirmed.
        DeathConfirmation.after(event, () -> {
            if (!player.m_6084_() || player.m_213877_()) return;
            if (heal) { player.m_5634_(2.0F); if (mirror) addFood(player, 1); }
            // Only undead-type kills advance pacts; an active mirror alone adds healing and food
            // but no progress.
            if (vanilla && RebirthRules.canFormPact(entityId))
                recordPactKill(player, entityId, type, pactProgress, threshold);
        });
    }

    /**
     * Adds progress toward a pact for one entity id and finishes the pact when the threshold is
     * reached.
     */
    private static void recordPactKill(
        ServerPlayer player,
        String entityId,
        EntityType<?> type,
        int progress,
        int threshold
    ) {
        migrateLegacyPacts(player);
        int kills = pactKills(player, entityId);
        // A completed pact ignores further kills.
        if (kills >= BASE_KILL_THRESHOLD) return;
        // Example: threshold 108, kills 107, progress 2 gives min(108, 109) = 108, which completes
        // the pact. With threshold 72, kills 71 and progress 2, the result 73 reaches 72 and is
        // snapped to 108.
        int after = Math.min(BASE_KILL_THRESHOLD, kills + progress);
        if (after >= threshold) after = BASE_KILL_THRESHOLD;
        setPactKills(player, entityId, after);
        if (kills < BASE_KILL_THRESHOLD && after >= BASE_KILL_THRESHOLD) completePact(player, type);
        // Only the stack currently held in m_21205_ has its tooltip refreshed here.
        if (player.m_21205_().m_150930_(MyMod.REBIRTH_SWORD.get()))
            updateProgressTooltip(player.m_21205_(), player);
    }

    @SubscribeEvent
    public static void onTarget(LivingChangeTargetEvent event) {
        // Only undead-type mobs choosing a player are considered.
        if (!(event.getNewTarget() instanceof Player player)
            || event.getEntity().m_6336_() != MobType.f_21641_) return;
        // Pacts do not apply inside dungeons.
        if (DungeonDimensions.isDungeon(event.getEntity().m_9236_())) return;
        migrateLegacyPacts(player);
        // Clearing the new target keeps a pacted mob from aggroing on this player.
        if (hasPact(player, entityTypeId(event.getEntity()))) event.setNewTarget(null);
    }

    @SubscribeEvent
    public static void onEat(LivingEntityUseItemEvent.Finish event) {
        // Carrying the sword anywhere in either inventory list counts, not just holding it.
        if (!(event.getEntity() instanceof Player player)
            || !event.getItem().m_150930_(Items.f_42583_) || !hasRebirthSword(player)) return;
        player.m_21195_(MobEffects.f_19612_);
        // Attunement 2 also restores 2 health and 2 food, with food capped at 20 by addFood.
        if (RebirthSword.hasAttunement(player, 2)) { player.m_5634_(2.0F); addFood(player, 2); }
    }

    /**
     * The flat bonus equals the number of completed pacts, so 3 pacts give +3.0. It is 0 unless
     * this stack is the sword and attunement 2 is present.
     */
    public static float getPactBaseDamageBonus(Player player, ItemStack stack) {
        if (!stack.m_150930_(MyMod.REBIRTH_SWORD.get()) || !RebirthSword.hasAttunement(player, 2)) return 0.0F;
        migrateLegacyPacts(player);
        int completedPactCount = PlayerDataAccess.get(player).resolve()
            .map(PlayerData::getCompletedRebirthPactCount)
            .orElse(0);
        return completedPactCount;
    }

    public static void syncPactBonus(ItemStack stack, Player player) {
        migrateLegacyPacts(player);
        updateProgressTooltip(stack, player);
        // -1 stands for "no tag" on both sides, so an untagged stack without attunement 2 matches
        // and is left alone.
        int expected = RebirthSword.hasAttunement(player, 2) ? (int) getPactBaseDamageBonus(player, stack) : -1;
        CompoundTag tag = stack.m_41783_();
        int actual = tag != null && tag.m_128441_("RebirthPactBonus") ? tag.m_128451_("RebirthPactBonus") : -1;
        // The stack NBT is written only when the stored value differs.
        if (actual == expected) return;
        if (expected < 0) stack.m_41784_().m_128473_("RebirthPactBonus");
        else stack.m_41784_().m_128405_("RebirthPactBonus", expected);
    }

    /**
     * With attunement 4, counts already between 72 and 107 complete at once, so a stored 80
     * becomes 108. After that, every sword in the two inventory lists gets a fresh tooltip.
     */
    public static void refreshAttunement(ServerPlayer player) {
        migrateLegacyPacts(player);
        if (RebirthSword.hasAttunement(player, 4)) {
            PlayerDataAccess.get(player).resolve()
                .map(PlayerData::getRebirthPactProgress)
                .orElse(Map.of())
                .forEach((entityId, kills) -> {
                    if (!RebirthRules.canFormPact(entityId)
                        || kills < REDUCED_KILL_THRESHOLD
                        || kills >= BASE_KILL_THRESHOLD) return;
                    setPactKills(player, entityId, BASE_KILL_THRESHOLD);
                    ResourceLocation id = ResourceLocation.m_135820_(entityId);
                    // If the stored id does not parse, the type is null and completePact skips
                    // releasing mobs.
                    completePact(
                        player,
                        id == null ? null : ForgeRegistries.ENTITY_TYPES.getValue(id)
                    );
                });
        }
        player.m_150109_().f_35974_.stream()
            .filter(candidate -> candidate.m_150930_(MyMod.REBIRTH_SWORD.get()))
            .forEach(candidate -> updateProgressTooltip(candidate, player));
        player.m_150109_().f_35976_.stream()
            .filter(candidate -> candidate.m_150930_(MyMod.REBIRTH_SWORD.get()))
            .forEach(candidate -> updateProgressTooltip(candidate, player));
    }

    /**
     * An active mirror makes every target count as undead, whatever its mob type.
     */
    public static boolean isTreatedAsUndead(Player player, LivingEntity target) {
        return target.m_6336_() == MobType.f_21641_ || isMirrorActive(player);
    }

    /**
     * The mirror counts as active only with the shield in m_21206_ and without the watcher helmet
     * on the head.
     */
    public static boolean isMirrorActive(Player player) {
        return !player.m_6844_(EquipmentSlot.HEAD).m_150930_(MyMod.WATCHER_HELMET.get())
            && player.m_21206_().m_150930_(MyMod.MIRROR_SHIELD.get());
    }

    /**
     * The three overloads run the same checks on each event type's source.
     */
    private static boolean isDirectPlayerAttack(LivingHurtEvent event, Player player) {
        DamageSource source = event.getSource();
        return source.m_276093_(DamageTypes.f_268464_)
            && !source.m_269533_(DamageTypeTags.f_268524_)
            && source.m_7639_() == player;
    }

    private static boolean isDirectPlayerAttack(LivingDeathEvent event, Player player) {
        DamageSource source = event.getSource();
        return source.m_276093_(DamageTypes.f_268464_)
            && !source.m_269533_(DamageTypeTags.f_268524_)
            && source.m_7639_() == player;
    }

    private static boolean isDirectPlayerAttack(LivingDamageEvent event, Player player) {
        DamageSource source = event.getSource();
        return source.m_276093_(DamageTypes.f_268464_)
            && !source.m_269533_(DamageTypeTags.f_268524_)
            && source.m_7639_() == player;
    }

    private static void applyExecutionDamage(LivingDamageEvent event) {
        // Both passes receive canceled events, so this early return keeps canceled, zero and
        // negative hits unchanged.
        if (event.isCanceled() || event.getAmount() <= 0.0F
            || !qualifiesExecution(event.getSource(), event.getEntity())) return;
        LivingEntity target = event.getEntity();
        // Damage is set to at least current health plus m_6103_ plus 1. With health 15 and 4 from
        // m_6103_, that is 20, and a larger existing amount is kept.
        float committedAmount = target.m_21223_() + target.m_6103_() + 1.0F;
        // The event is marked before the amount is raised, so later listeners can recognise it as
        // an execution.
        ExecutionDamageTraits.markExecution(event);
        event.setAmount(Math.max(event.getAmount(), committedAmount));
    }

    /**
     * A direct Rebirth Sword hit by an attuned owner that lands on a living,
     * undead-treated target below its execution health fraction.
     */
    public static boolean qualifiesExecution(DamageSource source, LivingEntity target) {
        if (!(source.m_7639_() instanceof Player player)
            || !source.m_276093_(DamageTypes.f_268464_)
            || source.m_269533_(DamageTypeTags.f_268524_)
            || !player.m_21205_().m_150930_(MyMod.REBIRTH_SWORD.get())
            || !RebirthCombat.own(player)
            || !RebirthSword.hasAttunement(player, 6)) return false;
        float maxHealth = TrainingTargetRules.maxHealth(target);
        return target.m_6084_()
            && maxHealth > 0.0F
            && target.m_21223_() < maxHealth * executionFraction(target)
            && !immuneToRelease(target)
            && isTreatedAsUndead(player, target);
    }

    public static float executionFraction(LivingEntity target) {
        return BossTargetRules.isBoss(target)
            ? BOSS_EXECUTION_HEALTH_FRACTION
            : EXECUTION_HEALTH_FRACTION;
    }

    /**
     * Both inventory lists are scanned, so a sword stored anywhere in them counts.
     */
    private static boolean hasRebirthSword(Player player) {
        return player.m_150109_().f_35974_.stream().anyMatch(s -> s.m_150930_(MyMod.REBIRTH_SWORD.get()))
            || player.m_150109_().f_35976_.stream().anyMatch(s -> s.m_150930_(MyMod.REBIRTH_SWORD.get()));
    }

    private static int killThreshold(Player player) {
        return RebirthSword.hasAttunement(player, 4)
            ? REDUCED_KILL_THRESHOLD
            : BASE_KILL_THRESHOLD;
    }

    /**
     * An entity type with no registry key yields "", and RebirthRules.canFormPact then decides
     * whether that id is eligible.
     */
    private static String entityTypeId(LivingEntity entity) {
        ResourceLocation id = ForgeRegistries.ENTITY_TYPES.getKey(entity.m_6095_());
        return id == null ? "" : id.toString();
    }

    private static int pactKills(Player player, String entityId) {
        return PlayerDataAccess.get(player).resolve()
            .map(data -> data.getRebirthPactKills(entityId))
            .orElse(0);
    }

    private static boolean hasPact(Player player, String entityId) {
        return PlayerDataAccess.get(player).resolve()
            .map(data -> data.hasRebirthPact(entityId))
            .orElse(false);
    }

    private static void setPactKills(Player player, String entityId, int kills) {
        // Ids that cannot form pacts are never written, so they never reach stored progress.
        if (!RebirthRules.canFormPact(entityId)) return;
        PlayerDataAccess.update(
            player,
            data -> data.setRebirthPactKills(entityId, kills),
            false
        );
    }

    /**
     * A pact completion awards the advancement and sends the pact_complete message to the player.
     * Mobs of that type within 64 blocks of the player's box that target the player then drop
     * their target.
     */
    private static void completePact(ServerPlayer player, EntityType<?> type) {
        award(player, "legendary/no_one_left");
        player.m_213846_(
            Component.m_237115_("message.fantasyweapons.rebirth.pact_complete")
        );
        if (type == null) return;
        AABB area = player.m_20191_().m_82400_(64.0);
        player.m_9236_().m_6443_(Mob.class, area,
                mob -> mob.m_6095_() == type && mob.m_5448_() == player)
            .forEach(mob -> mob.m_6710_(null));
    }

    /**
     * The tooltip shows the unfinished pact with the highest count, as "name:count/threshold".
     * With counts of 40 and 55 and attunement 4, it shows the 55 entry as "…:55/72".
     */
    private static void updateProgressTooltip(ItemStack stack, Player player) {
        var candidate = PlayerDataAccess.get(player).resolve()
            .map(PlayerData::getRebirthPactProgress)
            .orElse(Map.of())
            .entrySet().stream()
            .filter(entry -> RebirthRules.canFormPact(entry.getKey()))
            .filter(entry -> entry.getValue() < BASE_KILL_THRESHOLD)
            .max(Map.Entry.comparingByValue())
            .orElse(null);
        // With no unfinished pact, or a best count of 0, the "progress" tag is removed.
        if (candidate == null || candidate.getValue() <= 0) {
            stack.m_41784_().m_128473_("progress");
            return;
        }
        ResourceLocation id = ResourceLocation.m_135820_(candidate.getKey());
        // If the key does not parse, the raw key is shown instead.
        String name = id == null ? candidate.getKey() : id.m_135815_();
        stack.m_41784_().m_128359_(
            "progress",
            name + ":" + candidate.getValue() + "/" + killThreshold(player)
        );
    }

    private static void addFood(Player player, int amount) {
        // Negative amounts add nothing, and the total is capped at 20, so 19 + 2 gives 20.
        player.m_36324_().m_38705_(Math.min(20, player.m_36324_().m_38702_() + Math.max(0, amount)));
    }

    /**
     * Completes the "impossible" criterion of fantasyweapons:<path>, and skips advancements that
     * are not loaded.
     */
    private static void award(ServerPlayer player, String path) {
        Advancement advancement = player.m_20194_().m_129889_()
            .m_136041_(new ResourceLocation("fantasyweapons", path));
        if (advancement != null) player.m_8960_().m_135988_(advancement, "impossible");
    }

    /**
     * Each call first prunes ineligible pacts through PlayerData. Only the first call per player
     * then copies the legacy counters.
     */
    private static void migrateLegacyPacts(Player player) {
        PlayerDataAccess.update(
            player,
            PlayerData::removeIneligibleRebirthPacts,
            false
        );
        CompoundTag persistent = player.getPersistentData();
        if (persistent.m_128471_(LEGACY_MIGRATED_KEY)) return;
        for (String key : persistent.m_128431_()) {
            // Only int tags (NBT type 3) named "rebirth:<id>" are migrated.
            if (!key.startsWith("rebirth:") || !persistent.m_128425_(key, 3)) continue;
            String entityId = key.substring("rebirth:".length());
            if (!RebirthRules.canFormPact(entityId)) continue;
            int kills = persistent.m_128451_(key);
            // A true "<key>:neutral" flag means the pact was already complete, so the full count
            // of 108 is used.
            if (persistent.m_128471_(key + ":neutral")) kills = 108;
            // This effectively final copy is what the update lambda captures.
            int finalKills = kills;
            PlayerDataAccess.update(
                player,
                data -> data.setRebirthPactKills(
                    entityId,
                    Math.max(data.getRebirthPactKills(entityId), finalKills)
                ),
                false
            );
        }
        // The flag is set after the loop, so later calls skip straight past the copy.
        persistent.m_128379_(LEGACY_MIGRATED_KEY, true);
    }
}
