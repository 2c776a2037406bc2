/*
 * Forge event handlers that gate combat, deaths, drops, entity spawning, block and item use, and
 * dimension travel around the New King arena dimension and its encounters. They also drive five
 * managers from the server tick. Combat runs in stages: onLivingAttack can cancel a hit outright,
 * onLivingHurt scales the amount, and onLivingDamage makes the final adjustments at lowest
 * priority. The one piece of shared state is an armor snapshot map. onLivingHurt fills it and
 * onLivingDamage consumes it, and dimension change, logout and server stop clear it. A static
 * level field lets onJoin suppress item entities in that level.
 */
package com.example.mymod.kingarmor.boss;

import com.example.mymod.ModDamageSources;
import com.example.mymod.MyMod;
import com.example.mymod.combat.DamageMitigation;
import com.example.mymod.combat.TrueDamageService;
import com.example.mymod.dungeon.DungeonReturnArrival;
import com.example.mymod.gentleman.entity.GentlemanKnightEntity;
import com.example.mymod.kingarmor.boss.training.TrainingGroundManager;
import com.example.mymod.prototype.usurper.UsurperEntity;
import com.mojang.logging.LogUtils;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.BucketItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.EntityTravelToDimensionEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingDropsEvent;
import net.minecraftforge.event.entity.living.LivingExperienceDropEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.living.LivingKnockBackEvent;
import net.minecraftforge.event.entity.living.MobEffectEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.event.level.ExplosionEvent;
import net.minecraftforge.event.level.PistonEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Registered on the Forge bus under the fantasyweapons id, so every handler below is static and
 * the class is never instantiated.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class NewKingArenaEvents {
    /**
     * One entry per player UUID, holding that player's four armor stacks as they were before the
     * current hit. Each hurt event overwrites the entry, and onLivingDamage removes it. An entry
     * whose damage event never fires stays until the next hit, a dimension change, logout or
     * server stop.
     */
    private static final Map<UUID, EnumMap<EquipmentSlot, ItemStack>> ARMOR_DURABILITY_SNAPSHOTS = new HashMap<>();
    /**
     * Outgoing multiplier for a side-1 champion legion hitting a player or owned entity in
     * onLivingHurt; 10 damage becomes 14.
     */
    static final float UNSETTING_CHAMPION_DAMAGE = 1.4F;
    /**
     * Outgoing multiplier for a UsurperEntity hitting a player or owned entity; 10 damage becomes
     * 13.5.
     */
    static final float UNSETTING_KING_DAMAGE = 1.35F;
    /**
     * While this refers to a level, onJoin cancels every ItemEntity joining that exact level
     * instance; null disables the check.
     */
    static Level quietBreak = null;

    private NewKingArenaEvents() {
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Only the END phase runs, so the five managers tick once per server tick, in this fixed
        // order, after the rest of the tick's work.
        if (event.phase == TickEvent.Phase.END) {
            NewKingEncounterManager.tick(event.getServer());
            EmberArena.tick(event.getServer());
            EmberThroneEpilogueManager.tick(event.getServer());
            EmberThroneRoomManager.tick(event.getServer());
            TrainingGroundManager.tick(event.getServer());
        }
    }

    /**
     * HIGHEST priority lets these cancellations happen before other listeners react. The checks
     * run in order and the first match cancels and returns.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onLivingAttack(LivingAttackEvent event) {
        LivingEntity target = event.getEntity();
        // A player in an encounter whose hit is redirected to the colossus takes nothing directly;
        // an absent encounter maps to false and falls through.
        if (target instanceof ServerPlayer player && NewKingEncounterManager.encounter(player)
                .map(encounter -> encounter.redirectToColossus(player, event.getAmount()))
                .orElse(false)) {
            event.setCanceled(true);
            return;
        }
        Entity attacker = event.getSource().m_7639_();
        if (UnsettingWarDamage.sameSide(attacker, target)) {
            event.setCanceled(true);
            return;
        }
        // A side-1 champion legion may only harm targets that NewKingCombatRules.canBossHarm
        // allows.
        if (attacker instanceof OldKingdomLegionEntity attackerLegion
                && attackerLegion.siegeSide() == 1 && attackerLegion.isChampion()
                && !NewKingCombatRules.canBossHarm(attackerLegion, target)) {
            event.setCanceled(true);
            return;
        }
        // Court allies and NPCs owned by the epilogue are shielded in both directions unless the
        // two are sparring opponents. A player striking an owned NPC additionally triggers
        // onFriendlyTap.
        if (!EmberThroneEpilogueManager.areSparringOpponents(attacker, target) && (
                EmberThroneEpilogueManager.areCourtAllies(attacker, target)
                        || EmberThroneEpilogueManager.ownsNpc(target) || EmberThroneEpilogueManager.ownsNpc(attacker))) {
            if (attacker instanceof ServerPlayer playerAttacker && EmberThroneEpilogueManager.ownsNpc(target)) {
                EmberThroneEpilogueManager.onFriendlyTap(playerAttacker, target);
            }
            event.setCanceled(true);
            return;
        }
        // Targets in an encounter whose current phase protects combatants take no attacks at all.
        Optional<NewKingEncounter> defenseEncounter = NewKingEncounterManager.encounter(target);
        if (defenseEncounter.isPresent() && defenseEncounter.get().phase().protectsCombatants()) {
            event.setCanceled(true);
            return;
        }
        if (attacker instanceof BossFactionEntity && target instanceof BossFactionEntity
                && NewKingCombatRules.areBossAllies(attacker, target)) {
            event.setCanceled(true);
        }
    }

    /**
     * The pipeline order matters: arena amplification, then the moon ward (which may end
     * processing), then the court-ally cancel, the armor snapshot, incoming mitigation for bosses
     * and legions, and finally the outgoing multipliers. A hit consumed by moonWardFirst therefore
     * takes no armor snapshot.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onLivingHurt(LivingHurtEvent event) {
        EmberArena.amplify(event);
        if (ChampionArts.moonWardFirst(event)) {
            return;
        }
        LivingEntity target = event.getEntity();
        if (!EmberThroneEpilogueManager.areSparringOpponents(event.getSource().m_7639_(), target)
                && EmberThroneEpilogueManager.areCourtAllies(event.getSource().m_7639_(), target)) {
            event.setCanceled(true);
            return;
        }
        // Armor is snapshotted here and restored in onLivingDamage so arena hits don't wear it down.
        if (target instanceof ServerPlayer player && (
                NewKingEncounterManager.encounter(player).isPresent()
                        || EmberThroneEpilogueManager.isSparringCombatant(player))) {
            // The snapshot holds m_41777_ of each armor slot and is keyed by UUID so
            // onLivingDamage can find it for the same player.
            EnumMap<EquipmentSlot, ItemStack> snapshot = new EnumMap<>(EquipmentSlot.class);
            for (EquipmentSlot slot : new EquipmentSlot[]{
                    EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET}) {
                snapshot.put(slot, player.m_6844_(slot).m_41777_());
            }
            ARMOR_DURABILITY_SNAPSHOTS.put(player.m_20148_(), snapshot);
        }
        LivingEntity attacker = event.getSource().m_7639_() instanceof LivingEntity livingAttacker
                ? livingAttacker : null;
        if (target instanceof NewKingBossEntity boss) {
            NewKingEncounterManager.encounter(boss).ifPresent(encounter -> {
                if (attacker != null) {
                    encounter.recordContributionFrom(attacker);
                }
                // While the war stomp applies its deferred damage, the contribution is still
                // recorded, but all scaling, the reinforcement roll and re-deferral are skipped.
                if (NewKingWarStompAbility.isApplyingDeferredDamage(boss)) {
                    return;
                }
                boolean truePierce = TrueDamageService.isTrueDamage(event.getSource());
                if (!truePierce) {
                    // Mitigation is 10% plus 1% per conquest layer, capped at 40% from 30 layers
                    // on. Each living champion multiplies by a further 0.8. With 5 layers and 2
                    // champions, 100 damage becomes 100 × 0.85 × 0.64 = 54.4. Meteor protection
                    // then cuts that to 16.32 unless the source is OCHOKOCHI_TOLL.
                    float mitigation = Math.min(0.40F, 0.10F + boss.getConquestLayers() * 0.01F);
                    int standingChampions = encounter.livingChampionCount();
                    float incoming = event.getAmount() * (1.0F - mitigation)
                            * (float) Math.pow(0.8, standingChampions);
                    if (NewKingAbilityRuntime.hasMeteorProtection(boss)
                            && !event.getSource().m_276093_(ModDamageSources.OCHOKOCHI_TOLL)) {
                        incoming *= 0.30F;
                    }
                    // Clamps negatives to zero before victoryIncoming sees the amount.
                    event.setAmount(Math.max(0.0F, incoming));
                }
                // Runs for true damage as well; victoryIncoming receives truePierce and decides
                // how to treat it.
                event.setAmount(RoyalDamage.victoryIncoming(
                        event.getAmount(), LoneKingAbilityDirector.isVictoryActive(boss), truePierce));
                // Each hit from a living attacker during active combat has a 10% chance to
                // schedule reinforcements.
                if (attacker != null && encounter.phase().isCombatActive()
                        && boss.m_217043_().m_188501_() < 0.10F) {
                    encounter.scheduleReinforcement();
                }
                // Deferral comes last so it sees the fully scaled amount. The return only leaves
                // the lambda, so the outgoing multipliers below still run.
                if (NewKingWarStompAbility.deferDamage(boss, event)) {
                    return;
                }
            });
        } else if (target instanceof OldKingdomLegionEntity legion) {
            NewKingEncounterManager.encounter(legion).ifPresent(encounter -> {
                if (attacker != null) {
                    encounter.recordContributionFrom(attacker);
                }
                NewKingBossEntity siegeBoss = encounter.boss();
                // Outside practice, a legion whose m_20280_ to the boss is at most 1600 takes 75%
                // damage.
                if (!encounter.isPractice() && siegeBoss != null
                        && siegeBoss.m_20280_(legion) <= 1_600.0D) {
                    DamageMitigation.scale(event, 0.75F);
                }
                // For legions, OCHOKOCHI_TOLL also counts as piercing and skips all the scaling
                // below. For the boss it only bypasses the meteor cut.
                boolean truePierce = TrueDamageService.isTrueDamage(event.getSource())
                        || event.getSource().m_276093_(ModDamageSources.OCHOKOCHI_TOLL);
                if (!truePierce) {
                    // At most one scale applies, in this priority: meteor protection at 0.35, else
                    // a champion-art vulnerability when it is not NaN, else super armor at 0.70
                    // unless iron cavalry is active. A NaN vulnerability means no art scale.
                    float vulnerability = ChampionArts.incomingScale(legion);
                    if (NewKingAbilityRuntime.hasMeteorProtection(legion)) {
                        DamageMitigation.scale(event, 0.35F);
                    } else if (!Float.isNaN(vulnerability)) {
                        event.setAmount(event.getAmount() * vulnerability);
                    } else if (NewKingAbilityRuntime.hasSuperArmor(legion)
                            && !IronCavalryHandler.isActive(legion)) {
                        DamageMitigation.scale(event, 0.70F);
                    }
                }
                // Because && binds tighter than ||, the side, siege-combat and champion-foe checks
                // form one alternative. An escape is attempted only when damage remains and the
                // attacker is a participant or summon, a sandbox foe, or a champion foe of a
                // side-1 legion.
                if (attacker != null && event.getAmount() > 0.0F
                        && (NewKingCombatRules.isParticipantOrSummon(
                        attacker, encounter.participantIds())
                        || encounter.isSandboxFoe(attacker)
                        || legion.siegeSide() == 1
                        && encounter.siegeCombat() != null
                        && encounter.siegeCombat().championFoe(attacker))) {
                    NewKingChampionAbilityRuntime.tryHuguanEscape(legion, attacker);
                }
            });
        }
        // These multipliers only apply when the victim is a player or has an owner id;
        // legion-on-legion hits are untouched.
        if (attacker != null && (target instanceof Player
                || NewKingCombatRules.ownerId(target).isPresent())) {
            if (attacker instanceof OldKingdomLegionEntity legion
                    && legion.isChampion() && legion.siegeSide() == 1) {
                event.setAmount(event.getAmount() * UNSETTING_CHAMPION_DAMAGE);
            } else if (attacker instanceof UsurperEntity) {
                event.setAmount(event.getAmount() * UNSETTING_KING_DAMAGE);
            }
        }
        // Boss outgoing damage gains 0.20 per living champion, plus 0.20 while Jinjun soldiers are
        // on the field. Without an encounter it falls back to the boss's champion-mask bit count
        // and army mask. Three champions plus Jinjun give 1.8×, so 10 becomes 18.
        if (attacker instanceof NewKingBossEntity boss) {
            NewKingEncounter ownerEncounter = NewKingEncounterManager.encounter(boss).orElse(null);
            float damageMultiplier = 1.0F + 0.20F * (ownerEncounter == null
                    ? Integer.bitCount(boss.getChampionMask()) : ownerEncounter.livingChampionCount());
            boolean jinjunOnField = ownerEncounter == null
                    ? (boss.getArmyMask() & OldKingdomLegionKind.JINJUN.bit()) != 0
                    : ownerEncounter.livingSoldierCount(OldKingdomLegionKind.JINJUN) > 0;
            if (jinjunOnField) {
                damageMultiplier += 0.20F;
            }
            event.setAmount(event.getAmount() * damageMultiplier);
        }
    }

    /**
     * LOWEST priority means the amount here is final after every other listener, which is why the
     * stand-down, knockout and threat logic live here.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onLivingDamage(LivingDamageEvent event) {
        LivingEntity target = event.getEntity();
        // Diagnostic logging of side-1 champion art hits, active only when the FW_TRIAL_CHECK
        // environment variable is set.
        if (System.getenv("FW_TRIAL_CHECK") != null
                && event.getAmount() > 0.0F
                && event.getSource().m_7639_() instanceof OldKingdomLegionEntity source
                && source.isChampion() && source.siegeSide() == 1
                && NewKingChampionAbilityRuntime.activeCast(source) != null) {
            LogUtils.getLogger().info(
                    "SIEGE ART HIT {} art={} target={}:{} position={} damage={}",
                    source.getLegionKind(),
                    NewKingChampionAbilityRuntime.activeCast(source).getClass().getName(),
                    target.getClass().getSimpleName(), target.m_19879_(), target.m_20182_(),
                    event.getAmount());
        }
        // A side-1 YUESHEN champion never dies from a single hit. A blow that would reach its
        // m_21223_ makes it stand down and lands as zero.
        if (target instanceof OldKingdomLegionEntity lethalChampion
                && lethalChampion.siegeSide() == 1 && lethalChampion.isChampion()
                && lethalChampion.getLegionKind() == OldKingdomLegionKind.YUESHEN
                && event.getAmount() >= lethalChampion.m_21223_()) {
            lethalChampion.standDownInSiege();
            event.setAmount(0.0F);
        }
        // A sparring knockout zeroes the damage so the bout ends without harm.
        if (EmberThroneEpilogueManager.markSparringKnockout(target, event.getAmount())) {
            event.setAmount(0.0F);
        }
        // Threat is recorded only in the LONE_KING phase and only for positive damage from a
        // living source, using the post-adjustment amount.
        if (target instanceof NewKingBossEntity wounded && event.getAmount() > 0.0F
                && event.getSource().m_7639_() instanceof LivingEntity hitter) {
            NewKingEncounterManager.encounter(wounded).ifPresent(encounter -> {
                if (encounter.phase() == NewKingEncounterPhase.LONE_KING) {
                    LoneKingAbilityDirector.recordThreat(wounded, hitter, event.getAmount(),
                            encounter.creditedParticipantId(hitter).orElse(null));
                }
            });
        }
        if (!(target instanceof ServerPlayer player)) {
            return;
        }
        // Removing the entry means each snapshot is restored at most once. Writing back every slot
        // undoes any armor wear this hit caused. f_36095_.m_38946_ follows the slot writes.
        EnumMap<EquipmentSlot, ItemStack> snapshot = ARMOR_DURABILITY_SNAPSHOTS.remove(player.m_20148_());
        if (snapshot == null) {
            return;
        }
        snapshot.forEach((slot, stack) -> player.m_8061_(slot, stack));
        player.f_36095_.m_38946_();
    }

    /**
     * Only boss-faction entities are affected, and ordinary legion soldiers are excluded. A
     * staggered target keeps 60% of the knockback, super armor keeps 10%, and anything else keeps
     * 35%; strength 0.4 becomes 0.14 in the default case.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onKnockback(LivingKnockBackEvent event) {
        if (!(event.getEntity() instanceof BossFactionEntity)) {
            return;
        }
        if (event.getEntity() instanceof OldKingdomLegionEntity legion && !legion.isChampion()) {
            return;
        }
        if (DuelReads.staggered(event.getEntity())) {
            event.setStrength(event.getStrength() * 0.60F);
        } else if (NewKingAbilityRuntime.hasSuperArmor(event.getEntity())) {
            event.setStrength(event.getStrength() * 0.10F);
        } else {
            event.setStrength(event.getStrength() * 0.35F);
        }
    }

    @SubscribeEvent
    public static void onEffectApplicable(MobEffectEvent.Applicable event) {
        // Boss-faction entities are denied the f_19620_ effect; every other effect, and every
        // other entity, is left alone.
        if (!(event.getEntity() instanceof BossFactionEntity) || event.getEffectInstance() == null) {
            return;
        }
        if (event.getEffectInstance().m_19544_() == MobEffects.f_19620_) {
            event.setResult(Event.Result.DENY);
        }
    }

    /**
     * LOWEST priority lets other listeners act first. The checks run in order, and most of them
     * cancel the death and return.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onDeath(LivingDeathEvent event) {
        LivingEntity dead = event.getEntity();
        // A side-1 YUESHEN champion is kept alive at 1.0 via m_21153_ and stands down, matching
        // the lethal-hit rule in onLivingDamage.
        if (dead instanceof OldKingdomLegionEntity siegeChampion
                && siegeChampion.siegeSide() == 1 && siegeChampion.isChampion()
                && siegeChampion.getLegionKind() == OldKingdomLegionKind.YUESHEN) {
            siegeChampion.m_21153_(1.0F);
            siegeChampion.standDownInSiege();
            event.setCanceled(true);
            return;
        }
        if (EmberThroneEpilogueManager.markSparringDeath(dead)) {
            event.setCanceled(true);
            return;
        }
        // A player killed by the boss in the arena is recorded before the arena-death check below,
        // so it counts even if that death is then cancelled.
        if (dead instanceof ServerPlayer player
                && player.m_9236_().m_46472_().equals(NewKingArena.DIMENSION)
                && event.getSource().m_7639_() instanceof NewKingBossEntity) {
            EmberThroneEpilogueManager.recordOchokochiDeath(player);
        }
        // The epilogue gets the first chance to handle the arena death. NewKingEncounterManager is
        // asked only when the epilogue declines, and either one accepting cancels the death.
        if (dead instanceof ServerPlayer player && player.m_9236_().m_46472_().equals(NewKingArena.DIMENSION)
                && (EmberThroneEpilogueManager.handleArenaDeath(player)
                || NewKingEncounterManager.handleArenaDeath(player))) {
            event.setCanceled(true);
            return;
        }
        if (event.getSource().m_7639_() instanceof NewKingBossEntity killerBoss) {
            NewKingWarStompAbility.onKill(killerBoss);
        }
        // In a trial, the boss does not die: it returns to 1.0 via m_21153_ and yields instead.
        if (dead instanceof NewKingBossEntity trialBoss
                && NewKingEncounterManager.encounter(trialBoss).filter(NewKingEncounter::isTrial).isPresent()) {
            event.setCanceled(true);
            trialBoss.m_21153_(1.0F);
            NewKingEncounterManager.encounter(trialBoss).ifPresent(encounter -> encounter.onTrialYield(trialBoss));
            return;
        }
        if (dead instanceof NewKingBossEntity boss) {
            NewKingEncounterManager.encounter(boss).ifPresent(encounter -> encounter.onBossKilled(boss,
                    event.getSource().m_7639_() instanceof LivingEntity killer
                            ? encounter.creditedParticipantId(killer).orElse(null)
                            : null));
            return;
        }
        if (dead instanceof OldKingdomLegionEntity legion) {
            NewKingEncounterManager.encounter(legion).ifPresent(encounter -> {
                // Kill credit goes to the participant the encounter credits for the killer, or
                // null when the killer is not a living entity or is not credited.
                UUID participant = event.getSource().m_7639_() instanceof LivingEntity killer
                        ? encounter.creditedParticipantId(killer).orElse(null) : null;
                // A rift clear is recorded only for a credited player killer when either m_21205_
                // or m_21206_ matches CUSTOM_SWORD.
                if (participant != null && event.getSource().m_7639_() instanceof ServerPlayer playerKiller
                        && (playerKiller.m_21205_().m_150930_(MyMod.CUSTOM_SWORD.get())
                        || playerKiller.m_21206_().m_150930_(MyMod.CUSTOM_SWORD.get()))) {
                    EmberThroneEpilogueManager.recordCelestialRiftClear(playerKiller);
                }
                if (legion.isChampion()) {
                    encounter.onChampionDeath(legion, participant);
                } else {
                    encounter.onSoldierDeath(legion);
                }
                if (isPlayerFactionKill(encounter, event.getSource())) {
                    encounter.recordPlayerFactionKill();
                }
            });
        }
    }

    /**
     * && binds tighter than ||, so drops are wiped for any boss-faction entity anywhere and for
     * every non-player dying in the arena dimension.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onDrops(LivingDropsEvent event) {
        if (event.getEntity() instanceof BossFactionEntity
                || event.getEntity().m_9236_().m_46472_().equals(NewKingArena.DIMENSION)
                && !(event.getEntity() instanceof Player)) {
            event.getDrops().clear();
            event.setCanceled(true);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onExperienceDrop(LivingExperienceDropEvent event) {
        // Non-players dying in the arena drop no experience; players keep their normal experience
        // drop.
        if (event.getEntity().m_9236_().m_46472_().equals(NewKingArena.DIMENSION)
                && !(event.getEntity() instanceof Player)) {
            event.setDroppedExperience(0);
        }
    }

    @SubscribeEvent
    public static void onJoin(EntityJoinLevelEvent event) {
        // The handler returns at once when m_5776_ is true; everything below runs only on the
        // other side.
        if (event.getLevel().m_5776_()) {
            return;
        }
        if (quietBreak != null && event.getLevel() == quietBreak && event.getEntity() instanceof ItemEntity) {
            event.setCanceled(true);
            return;
        }
        // The owning encounter id comes from the first matching source: boss faction, expedition
        // legion, siege knight, then the unsetting_owner persistent tag. Entities with none of
        // these are never touched.
        UUID owner;
        if (event.getEntity() instanceof BossFactionEntity bossEntity) {
            owner = bossEntity.getEncounterId();
        } else if (event.getEntity() instanceof ExpeditionLegionEntity legionEntity) {
            owner = legionEntity.getEncounterId();
        } else if (event.getEntity() instanceof GentlemanKnightEntity knightEntity && knightEntity.siegeKnight()) {
            owner = knightEntity.siegeEncounter();
        } else if (event.getEntity().getPersistentData().m_128403_(
                "fantasyweapons:unsetting_owner")) {
            owner = event.getEntity().getPersistentData().m_128342_(
                    "fantasyweapons:unsetting_owner");
        } else {
            return;
        }
        // Dev-preview entities are exempt when a preview variable is set. Because of &&
        // precedence, FW_UNSETTING_CITY_PREVIEW only counts when FW_UNSETTING_PEOPLE is "1".
        if (event.getEntity().getPersistentData().m_128471_("fw_dev_preview") && (
                System.getenv("FW_NEW_KING_PREVIEW") != null
                        || System.getenv("FW_CHAMPION_ARTS_PREVIEW") != null
                        || System.getenv("FW_PROTO_PREVIEW") != null
                        || System.getenv("FW_SOLDIER_PREVIEW") != null
                        || System.getenv("FW_UNSETTING_CITY_PREVIEW") != null
                        && "1".equals(System.getenv("FW_UNSETTING_PEOPLE")))) {
            return;
        }
        // Owned units join only while their encounter is live or their id is an epilogue session.
        // A live encounter can still reject the unit through acceptSiegeUnit.
        if (NewKingEncounterManager.encounter(owner).isEmpty() && !EmberThroneEpilogueManager.isSessionId(owner)) {
            event.setCanceled(true);
        }
        NewKingEncounterManager.encounter(owner).ifPresent(encounter -> {
            if (!encounter.acceptSiegeUnit(event.getEntity())) {
                event.setCanceled(true);
            }
        });
    }

    /**
     * Kills by an expedition legion, whether direct or through a projectile whose m_19749_ is one,
     * never count. Otherwise the kill counts when either the source or the direct entity is on the
     * encounter's team.
     */
    private static boolean isPlayerFactionKill(NewKingEncounter encounter, DamageSource source) {
        Entity attacker = source.m_7639_();
        Entity directAttacker = source.m_7640_();
        if (attacker instanceof ExpeditionLegionEntity) {
            return false;
        }
        if (directAttacker instanceof Projectile projectile && projectile.m_19749_() instanceof ExpeditionLegionEntity) {
            return false;
        }
        return EmberThroneTeamRules.teamId(attacker).filter(encounter.id()::equals).isPresent()
                || EmberThroneTeamRules.teamId(directAttacker).filter(encounter.id()::equals).isPresent();
    }

    /**
     * The room manager runs first. Encounter recovery runs only when no saved return anchor
     * exists, so a saved return always takes precedence.
     */
    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            EmberThroneRoomManager.onLogin(player);
            if (EmberThroneEpilogueManager.recoverSavedReturnIfPresent(player)
                    == DungeonReturnArrival.Result.NO_ANCHOR) {
                NewKingEncounterManager.recoverPlayer(player);
            }
        }
    }

    /**
     * Same recovery order as login, without the room manager step.
     */
    @SubscribeEvent
    public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (event.getEntity() instanceof ServerPlayer player && EmberThroneEpilogueManager.recoverSavedReturnIfPresent(
                player) == DungeonReturnArrival.Result.NO_ANCHOR) {
            NewKingEncounterManager.recoverPlayer(player);
        }
    }

    @SubscribeEvent
    public static void onChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        // Dropping the snapshot on any dimension change keeps a stale entry from overwriting armor
        // after the player has left.
        ARMOR_DURABILITY_SNAPSHOTS.remove(event.getEntity().m_20148_());
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            ARMOR_DURABILITY_SNAPSHOTS.remove(player.m_20148_());
            EmberThroneEpilogueManager.onLogout(player);
            EmberThroneRoomManager.onLogout(player);
        }
    }

    /**
     * Only players are restricted. Any transfer authorized by one of the three managers passes,
     * and the preview environment variables bypass the check. Every other trip into or out of the
     * arena dimension is cancelled.
     */
    @SubscribeEvent
    public static void onTravel(EntityTravelToDimensionEvent event) {
        Entity traveler = event.getEntity();
        if (!(traveler instanceof Player)) {
            return;
        }
        if (NewKingEncounterManager.isAuthorizedTransfer(traveler.m_20148_())
                || EmberArena.isAuthorizedTransfer(traveler.m_20148_())
                || EmberThroneEpilogueManager.isAuthorizedTransfer(traveler.m_20148_())) {
            return;
        }
        if (System.getenv("FW_NEW_KING_PREVIEW_SCENE") != null
                && System.getenv("FW_NEW_KING_PREVIEW") != null) {
            return;
        }
        if (System.getenv("FW_UNSETTING_CITY_PREVIEW") != null) {
            return;
        }
        if (traveler.m_9236_().m_46472_().equals(NewKingArena.DIMENSION)
                || event.getDimension().equals(NewKingArena.DIMENSION)) {
            event.setCanceled(true);
        }
    }

    /**
     * Arena terrain cannot be broken. The only exception is a block the encounter at that position
     * registered as player-placed, and removePlayerPlacedBlock also unregisters it.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onBlockBreak(BlockEvent.BreakEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level)
                || !level.m_46472_().equals(NewKingArena.DIMENSION)) {
            return;
        }
        NewKingEncounter encounter = NewKingEncounterManager.encounterAt(level, event.getPos()).orElse(null);
        if (encounter == null || !encounter.removePlayerPlacedBlock(event.getPos())) {
            event.setCanceled(true);
        }
    }

    /**
     * Only players inside an encounter may place blocks in the arena. Each placed position, or
     * every replaced position for a multi-place, is registered so onBlockBreak lets it be broken
     * later.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onBlockPlace(BlockEvent.EntityPlaceEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level)
                || !level.m_46472_().equals(NewKingArena.DIMENSION)) {
            return;
        }
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            event.setCanceled(true);
            return;
        }
        NewKingEncounterManager.encounter(player).ifPresentOrElse(encounter -> {
            if (event instanceof BlockEvent.EntityMultiPlaceEvent multi) {
                multi.getReplacedBlockSnapshots().forEach(snapshot ->
                        encounter.registerPlayerPlacedBlock(snapshot.getPos()));
            } else {
                encounter.registerPlayerPlacedBlock(event.getPos());
            }
        }, () -> event.setCanceled(true));
    }

    @SubscribeEvent
    public static void onFluidPlace(BlockEvent.FluidPlaceBlockEvent event) {
        // No fluid may create blocks in the arena dimension.
        if (event.getLevel() instanceof ServerLevel level
                && level.m_46472_().equals(NewKingArena.DIMENSION)) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onPistonMove(PistonEvent.Pre event) {
        // Pistons never move in the arena dimension.
        if (event.getLevel() instanceof ServerLevel level
                && level.m_46472_().equals(NewKingArena.DIMENSION)) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onExplosion(ExplosionEvent.Detonate event) {
        if (event.getLevel() instanceof ServerLevel level
                && level.m_46472_().equals(NewKingArena.DIMENSION)) {
            // Arena explosions still happen, but clearing the affected list means no blocks are
            // destroyed.
            event.getAffectedBlocks().clear();
        }
    }

    /**
     * Runs at normal priority after onUseCourtBlock (HIGH). Forge does not deliver an
     * already-cancelled event here by default, so a used court block skips these checks.
     */
    @SubscribeEvent
    public static void onUseBlockItem(PlayerInteractEvent.RightClickBlock event) {
        if (!event.getLevel().m_46472_().equals(NewKingArena.DIMENSION)) {
            return;
        }
        // A main-hand click on a training console is consumed as SUCCESS before the item ban is
        // checked.
        if (event.getEntity() instanceof ServerPlayer player
                && event.getHand() == InteractionHand.MAIN_HAND
                && TrainingGroundManager.interactConsole(player, event.getPos())) {
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.SUCCESS);
            return;
        }
        Item item = event.getItemStack().m_41720_();
        // Buckets and the two listed items are refused with FAIL when clicked on a block in the
        // arena.
        if (item instanceof BucketItem || item == Items.f_42613_ || item == Items.f_42729_) {
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.FAIL);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onInteractWithCourt(PlayerInteractEvent.EntityInteract event) {
        // HIGHEST priority lets an epilogue interaction claim the main-hand click before other
        // entity handlers run.
        if (event.getEntity() instanceof ServerPlayer player
                && event.getHand() == InteractionHand.MAIN_HAND
                && EmberThroneEpilogueManager.interact(player, event.getTarget())) {
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.SUCCESS);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onUseCourtBlock(PlayerInteractEvent.RightClickBlock event) {
        // Unlike the console check, court blocks are honoured in any dimension.
        if (event.getEntity() instanceof ServerPlayer player
                && event.getHand() == InteractionHand.MAIN_HAND
                && EmberThroneEpilogueManager.useCourtBlock(player, event.getPos())) {
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.SUCCESS);
        }
    }

    @SubscribeEvent
    public static void onUseRestrictedItem(PlayerInteractEvent.RightClickItem event) {
        if (!event.getLevel().m_46472_().equals(NewKingArena.DIMENSION)) {
            return;
        }
        Item item = event.getItemStack().m_41720_();
        // Repeats the item ban for use without a block target, so neither click path gets around
        // it.
        if (item instanceof BucketItem || item == Items.f_42613_ || item == Items.f_42729_) {
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.FAIL);
        }
    }

    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        // Snapshots are cleared first, then training grounds are stopped before encounters.
        ARMOR_DURABILITY_SNAPSHOTS.clear();
        TrainingGroundManager.stopAll(event.getServer());
        NewKingEncounterManager.stopAll(event.getServer());
    }
}
