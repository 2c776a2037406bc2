/*
 * Runs the cloak's server-side behaviour from Forge events. Per-player state is kept in persistent
 * data as absolute game-time ticks, plus one static map. A stance starts either when the player
 * sneaks and then releases (cooldown A) or when an attack is not dodged (cooldown B); fullActivate
 * records the end tick, bumps a serial, plays effects and spawns a decoy that draws nearby
 * hostiles. While the stance lasts, the player tick keeps short effects topped up and other
 * handlers halve damage and cut visibility. At attunement 6 one hit per stance is marked for an
 * armor break or for a cooldown reset on a kill.
 */
package com.example.mymod.cloak;

import com.example.mymod.ModEntityTypes;
import com.example.mymod.codex.concept.ConceptDeconstructionService;
import com.example.mymod.combat.CombatTargetingService;
import com.example.mymod.combat.DamageMitigation;
import com.example.mymod.doria.DoriaSanctuaryRules;
import com.example.mymod.networking.ModMessages;
import com.example.mymod.networking.PhantomDodgePacket;
import com.example.mymod.networking.SyncDecoyPacket;
import com.example.mymod.networking.TriggerAfterimageEffectPacket;
import com.example.mymod.playerdata.PersistedCooldowns;
import com.example.mymod.server.DelayedTaskScheduler;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fantasyweapons")
public class PhantomCloakHandler {

    /**
     * Counter bumped on each activation. C6_CONSUMED_SERIAL stores the serial whose one marked hit
     * has been spent, so when the two are equal this stance's hit is used.
     */
    private static final String STANCE_SERIAL = "fantasyweapons:cloak_stance_serial";
    private static final String C6_CONSUMED_SERIAL = "fantasyweapons:cloak_c6_consumed_serial";
    private static final String ARMOR_BREAK_EXPIRES = "fantasyweapons:cloak_armor_break_expires";
    /**
     * Holds at most one pending lethal hit per attacking player, keyed by player UUID; a newer hit
     * replaces the older entry. It is static and not saved, so onServerStopped empties it.
     */
    private static final Map<java.util.UUID, PendingKill> PENDING_KILLS = new HashMap<>();

    /**
     * Pairs the hit target with the stance serial. clearPendingKill compares instances by
     * reference, so each scheduled task clears only its own record.
     */
    private record PendingKill(java.util.UUID targetId, int serial) {}
    /**
     * A fixed modifier UUID lets the armor break be found, replaced and removed across ticks and
     * calls.
     */
    private static final java.util.UUID ARMOR_BREAK_ID =
            java.util.UUID.fromString("94d22a3f-8f8c-4720-9df8-28ec83ed9419");

    /**
     * Stance effects are applied for 10 ticks and reapplied once 4 or fewer remain, so they are
     * refreshed about every 6 ticks while the stance runs.
     */
    private static final int STANCE_EFFECT_DURATION = 10;
    private static final int STANCE_REFRESH_AT = 4;

    /**
     * Absolute game tick at which the stance ends. A missing tag reads as 0, which isInStance
     * treats as no stance.
     */
    private static final String STANCE_END_TICK = "mymod:cloak_stance_end";
    /**
     * Game tick when the current sneak began; it exists only while the player holds sneak with the
     * cloak.
     */
    private static final String SNEAK_START_TICK = "mymod:cloak_sneak_start";

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // Acts once per tick in the END phase and only on the server, which is also what makes the
        // cast to ServerPlayer below valid.
        if (event.phase != TickEvent.Phase.END || event.player.m_9236_().m_5776_()) return;
        ServerPlayer player = (ServerPlayer) event.player;
        CompoundTag data = player.getPersistentData();
        // Dropping the sneak start when the cloak is gone stops sneak time gathered without the
        // cloak from activating it later.
        if (!hasCloak(player)) {
            data.m_128473_(SNEAK_START_TICK);
            return;
        }

        long gameTime = player.m_9236_().m_46467_();

        // 松开潜行时：潜行满30tick（有C2则10tick）且冷却结束，则完全激活（160tick）
        if (player.m_6144_()) {
            // Only the first sneaking tick is stored, so the start stays fixed while sneak is
            // held.
            if (!data.m_128441_(SNEAK_START_TICK)) {
                data.m_128356_(SNEAK_START_TICK, gameTime);
            }
        } else {
            if (data.m_128441_(SNEAK_START_TICK)) {
                long sneakStart = data.m_128454_(SNEAK_START_TICK);
                long sneakDuration = gameTime - sneakStart;
                int requiredSneak = hasAttunement(player, 2) ? 10 : 30;
                long activateDeadline = PersistedCooldowns.deadline(player, "mymod:cloak_cd_a");
                // Example: sneak starts at tick 100 and ends at 125, giving 25 ticks. That is
                // under 30, so without attunement 2 nothing happens. With attunement 2 the 10-tick
                // need is met and, if cooldown A is ready, a 160-tick stance starts and cooldown A
                // is set 160 ticks ahead.
                if (sneakDuration >= requiredSneak && gameTime >= activateDeadline) {
                    int activationTicks = 160;
                    fullActivate(player, activationTicks);
                    PersistedCooldowns.setDeadline(player, "mymod:cloak_cd_a",
                            gameTime + (hasAttunement(player, 2) ? 160 : 200));
                }
                // The start is cleared on every release, whether or not it activated, so each
                // activation needs a fresh sneak.
                data.m_128473_(SNEAK_START_TICK);
            }
        }

        // 护心术期间维持效果（C5 额外效果），最后1tick强制刷新
        long stanceEnd = data.m_128454_(STANCE_END_TICK);
        if (stanceEnd - gameTime > 0) {
            // On the stance's last tick every effect is reapplied at full length, so the effects
            // run on for about 10 ticks after the stance instead of ending at a partial remainder.
            boolean refreshGuaranteedTick = (stanceEnd - gameTime) == 1L;
            maintainStanceEffect(player, MobEffects.f_19596_, 2, refreshGuaranteedTick);
            maintainStanceEffect(player, MobEffects.f_19609_, 0, refreshGuaranteedTick);
            if (hasAttunement(player, 5)) {
                maintainStanceEffect(player, MobEffects.f_19603_, 1, refreshGuaranteedTick);
            }
        }
    }

    /**
     * Reapplies the effect for 10 ticks at the given amplifier, without particles and with an
     * icon, when the current one is missing, weaker, ambient, showing particles or hiding its
     * icon. A non-negative duration is also refreshed on the forced tick, at 4 or fewer ticks
     * left, or when a stronger copy has under 10 ticks left; a negative duration never gets this
     * time-based refresh.
     */
    private static void maintainStanceEffect(ServerPlayer player, MobEffect effect, int amplifier,
                                             boolean refreshGuaranteedTick) {
        MobEffectInstance current = player.m_21124_(effect);
        if (current == null || current.m_19564_() < amplifier || current.m_19571_() || current.m_19572_()
                || !current.m_19575_()
                || (current.m_19557_() >= 0 && (refreshGuaranteedTick || current.m_19557_() <= STANCE_REFRESH_AT
                    || (current.m_19564_() > amplifier && current.m_19557_() < STANCE_EFFECT_DURATION)))) {
            player.m_7292_(new MobEffectInstance(effect, STANCE_EFFECT_DURATION, amplifier,
                    false, false, true));
        }
    }

    /**
     * Runs at highest priority, so a dodge cancels the attack before other listeners act on it.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onLivingAttack(LivingAttackEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        if (!hasCloak(player)) return;

        // 【计算闪避概率】C1 启用: 基础15%, C3 为17.5%, 护心术中25%
        boolean c2 = hasAttunement(player, 1);
        // Without attunement 1 the chance stays 0 and the roll is skipped, so control goes
        // straight to the cooldown B check.
        float dodgeChance = 0;
        if (c2) {
            dodgeChance = isInStance(player) ? 0.25f : (hasAttunement(player, 3) ? 0.175f : 0.15f);
        }

        if (dodgeChance > 0 && player.m_217043_().m_188501_() < dodgeChance) {
            event.setCanceled(true);
            player.m_9236_().m_5594_(null, player.m_20183_(), SoundEvents.f_11887_, SoundSource.PLAYERS, 0.8f, 2.0f);
            // The value -1 tells the packet there is no direction: there was no source position or
            // attacker, or the source sits within 0.01 blocks of the player.
            int directionIndex = -1;
            Vec3 attackSourcePos = event.getSource().m_7270_();
            if (attackSourcePos == null && event.getSource().m_7639_() != null)
                attackSourcePos = event.getSource().m_7639_().m_20182_();

            if (attackSourcePos != null) {
                Vec3 playerPos = player.m_20182_();
                if (attackSourcePos.m_82557_(playerPos) > 0.0001D) {
                    double dx = attackSourcePos.f_82479_ - player.m_20185_();
                    double dz = attackSourcePos.f_82481_ - player.m_20189_();
                    // The angle in the XZ plane is mapped to a fraction in [0,1), then to 0-255. A
                    // source due +Z gives pi/2, fraction 0.25, index 64; due -Z gives -0.25 plus 1
                    // = 0.75, index 192; a fraction that rounds up to 256 wraps to 0 through the
                    // mask.
                    double angle = Math.atan2(dz, dx);
                    double normalized = (angle / (Math.PI * 2)) - Math.floor(angle / (Math.PI * 2));
                    directionIndex = (int) Math.round(normalized * 256.0D) & 0xFF;
                }
            }

            ModMessages.sendToTrackingAndSelf(new PhantomDodgePacket(player.m_19879_(), directionIndex), player);
            // A dodged attack returns here and never reaches the cooldown B stance below.
            return;
        }

        // 【未闪避扣除残影护身机制】(基础20s -> C4 15s 冷却)
        // 直接触发护心术持续3秒
        long gameTime = player.m_9236_().m_46467_();
        long emergencyDeadline = PersistedCooldowns.deadline(player, "mymod:cloak_cd_b");
        // An undodged attack with cooldown B ready grants a 60-tick stance, unless a running stance
        // already lasts at least that long. Cooldown B is then 400 ticks, or 300 with attunement 4.
        if (gameTime >= emergencyDeadline
                && player.getPersistentData().m_128454_(STANCE_END_TICK) < gameTime + 60) {
            fullActivate(player, 60); // 60tick = 3秒持续
            PersistedCooldowns.setDeadline(player, "mymod:cloak_cd_b",
                    gameTime + (hasAttunement(player, 4) ? 300 : 400));
        }
    }

    @SubscribeEvent
    public static void onLivingHurt(LivingHurtEvent event) {
        // DamageMitigation decides whether this event may be scaled; when it refuses, the stance
        // reduction is skipped.
        if (!DamageMitigation.canScale(event)) return;
        if (!(event.getEntity() instanceof Player player) || player.m_9236_().m_5776_()) return;

        // In a stance with attunement 1 the damage is halved, so 8 becomes 4.
        if (hasCloak(player) && isInStance(player) && hasAttunement(player, 1)) {
            DamageMitigation.scale(event, 0.5f);
        }
    }

    @SubscribeEvent
    public static void onVisibilityCheck(net.minecraftforge.event.entity.living.LivingEvent.LivingVisibilityEvent event) {
        if (event.getEntity() instanceof Player player) {
            if (hasCloak(player) && isInStance(player)) {
                // Multiplies the player's visibility factor by 0.01 for as long as the stance
                // lasts.
                event.modifyVisibility(0.01D);
            }
        }
    }

    /* ================= 核心工具方法 ================= */

    // 供外部调用
    public static void activate(ServerPlayer player, int durationTicks) {
        // Delegates to fullActivate, so an outside call also replaces the stored end, bumps the
        // serial and spawns a decoy.
        fullActivate(player, durationTicks);
    }

    /**
     * Overwrites the stance end rather than extending it. Callers that must not shorten a running
     * stance check the stored end first.
     */
    private static void fullActivate(ServerPlayer player, int durationTicks) {
        long gameTime = player.m_9236_().m_46467_();
        player.getPersistentData().m_128356_(STANCE_END_TICK, gameTime + durationTicks);
        // A missing serial reads 0, so the first activation stores 1. If adding 1 overflows to a
        // negative value the serial restarts at 1, which keeps 0 free to mean no stance has ever
        // begun.
        int nextSerial = player.getPersistentData().m_128451_(STANCE_SERIAL) + 1;
        player.getPersistentData().m_128405_(STANCE_SERIAL, nextSerial <= 0 ? 1 : nextSerial);

        // 客户端全量表现
        player.m_9236_().m_5594_(null, player.m_20183_(), SoundEvents.f_12052_, SoundSource.PLAYERS, 1.0f, 1.0f);
        // Every activation, including the 60-tick one from an undodged attack, sends the
        // afterimage trigger with its duration to clients within 64 blocks and then spawns a
        // decoy.
        ModMessages.sendToAllAround(
                new TriggerAfterimageEffectPacket(player.m_19879_(), durationTicks),
                player.m_9236_().m_46472_(), player.m_20185_(), player.m_20186_(), player.m_20189_(), 64.0);

        // 生成诱饵分身
        spawnDecoy(player);
    }

    /**
     * Places the decoy at the player's position and facing with 20 health, tags it with the
     * owner's UUID for onDecoyHurt, turns nearby hostiles onto it and schedules its removal.
     */
    private static void spawnDecoy(ServerPlayer player) {
        ServerLevel level = player.m_284548_();
        PhantomDecoyEntity decoy = ModEntityTypes.PHANTOM_DECOY.get().m_20615_(level);
        // Creation can yield null, and then no decoy, retargeting or sync happens.
        if (decoy == null) return;

        decoy.m_7678_(player.m_20185_(), player.m_20186_(), player.m_20189_(), player.m_146908_(), 0.0F);
        decoy.m_21153_(20.0F);
        decoy.getPersistentData().m_128379_("mymod:is_decoy", true);
        decoy.getPersistentData().m_128362_("mymod:decoy_owner", player.m_20148_());
        level.m_7967_(decoy);

        // 让周围的敌对生物将诱饵设为目标
        AABB capture = decoy.m_20191_().m_82400_(12.0);
        // Retargets only Enemy mobs within 12 blocks of the decoy that the owner may harm and that
        // the sanctuary rules allow; the decoy itself is excluded.
        for (Mob mob : level.m_6443_(Mob.class, capture,
                candidate -> candidate != decoy && candidate instanceof Enemy
                        && CombatTargetingService.canHarm(player, candidate)
                        && DoriaSanctuaryRules.checkEntities(player, decoy, candidate).allowed())) {
            mob.m_6710_(decoy);
        }

        // Tells clients within 128 blocks that this entity is the player's decoy for 160 ticks.
        ModMessages.sendToAllAround(new SyncDecoyPacket(decoy.m_19879_(), player.m_19879_(), 160, false),
                level.m_46472_(), player.m_20185_(), player.m_20186_(), player.m_20189_(), 128.0);

        // 8秒（160ticks）无条件自动消失
        java.util.UUID decoyId = decoy.m_20148_();
        // The task looks the decoy up by UUID when it runs, so a decoy that already died or left
        // is skipped, and a live one gets a removal packet and is discarded. The entity's own
        // 200-tick age limit is a later backstop.
        DelayedTaskScheduler.scheduleDetached(160L, () -> {
            if (level.m_8791_(decoyId) instanceof PhantomDecoyEntity foundDecoy && foundDecoy.m_6084_()) {
                ModMessages.sendToAllAround(new SyncDecoyPacket(foundDecoy.m_19879_(), 0, 0, true),
                        level.m_46472_(), foundDecoy.m_20185_(), foundDecoy.m_20186_(), foundDecoy.m_20189_(), 128.0);
                foundDecoy.m_146870_();
            }
        });
    }

    @SubscribeEvent
    public static void onDecoyDrops(net.minecraftforge.event.entity.living.LivingDropsEvent event) {
        // Decoys, found by the is_decoy tag set in spawnDecoy, drop nothing.
        if (event.getEntity().getPersistentData().m_128471_("mymod:is_decoy")) {
            event.setCanceled(true);
        }
    }

    /**
     * Lowest priority, so the lethal check uses the amount after other listeners have changed it.
     */
    @SubscribeEvent(priority = net.minecraftforge.eventbus.api.EventPriority.LOWEST)
    public static void onDecoyHurt(net.minecraftforge.event.entity.living.LivingHurtEvent event) {
        if (event.getEntity().getPersistentData().m_128471_("mymod:is_decoy")) {
            LivingEntity entity = event.getEntity();
            float damage = event.getAmount();
            // Only a hit that brings health to 0 or below starts the burst: 20 health and 20
            // damage does, 19 damage does not.
            if (entity.m_21223_() - damage <= 0) {
                net.minecraft.world.phys.AABB box = entity.m_20191_().m_82400_(4.0);
                // Collects live non-player entities within 4 blocks, leaving out the decoy.
                java.util.List<LivingEntity> entities = entity.m_9236_().m_6443_(LivingEntity.class, box, target -> target != entity && target.m_6084_() && !(target instanceof Player));
                // The owner is looked up by the stored UUID among online players. It is null if
                // the tag is absent, the level is not a server level or the player is not online.
                ServerPlayer owner = entity.m_9236_() instanceof ServerLevel serverLevel
                        && entity.getPersistentData().m_128403_("mymod:decoy_owner")
                        ? serverLevel.m_7654_().m_6846_().m_11259_(
                                entity.getPersistentData().m_128342_("mymod:decoy_owner"))
                        : null;
                for (LivingEntity target : entities) {
                    if (CombatTargetingService.canHarm(owner, target)
                            && DoriaSanctuaryRules.checkEntities(owner, entity, target).allowed()) {
                        // Each target that passes both checks gets a 100-tick effect at amplifier
                        // 2.
                        target.m_7292_(new net.minecraft.world.effect.MobEffectInstance(
                                net.minecraft.world.effect.MobEffects.f_19597_, 100, 2));
                    }
                }
                entity.m_9236_().m_5594_(null, entity.m_20183_(),
                        net.minecraft.sounds.SoundEvents.f_11983_,
                        net.minecraft.sounds.SoundSource.HOSTILE, 1.0f, 1.5f);
                if (!entity.m_9236_().f_46443_) {
                    ModMessages.sendToAllAround(
                            new com.example.mymod.networking.SyncDecoyPacket(entity.m_19879_(), 0, 1, true),
                            entity.m_9236_().m_46472_(), entity.m_20185_(), entity.m_20186_(), entity.m_20189_(), 128.0);
                }
                // The decoy is discarded and the damage cancelled, so it is removed without dying
                // and the normal death path never runs for it.
                entity.m_146870_();
                event.setCanceled(true);
            }
        }
    }

    private static boolean hasCloak(Player player) {
        // Searches the main inventory list and then the offhand list; the first PhantomCloak stack
        // found answers true.
        for (ItemStack stack : player.m_150109_().f_35974_) {
            if (stack.m_41720_() instanceof PhantomCloak) return true;
        }
        for (ItemStack stack : player.m_150109_().f_35976_) {
            if (stack.m_41720_() instanceof PhantomCloak) return true;
        }
        return false;
    }

    public static boolean isInStance(Player player) {
        // True while the stored end tick lies strictly after the current time: with end 1000 the
        // player is in a stance at 999 but not at 1000. A missing tag reads 0.
        return player.getPersistentData().m_128454_(STANCE_END_TICK) > player.m_9236_().m_46467_();
    }

    /**
     * At lowest priority on the final damage step, a cloak wearer in a stance with attunement 6
     * spends the stance's single marked hit on the first positive damage they deal.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onCloakAttack(LivingDamageEvent event) {
        if (event.getEntity().m_9236_().m_5776_() || event.getAmount() <= 0) return;

        if (event.getSource().m_7639_() instanceof ServerPlayer player) {
            if (hasCloak(player) && isInStance(player) && hasAttunement(player, 6)) {
                CompoundTag data = player.getPersistentData();
                int stanceSerial = data.m_128451_(STANCE_SERIAL);
                // Serial 0 means no stance has ever been started; a matching consumed serial means
                // this stance has already used its hit.
                if (stanceSerial <= 0 || data.m_128451_(C6_CONSUMED_SERIAL) == stanceSerial) return;
                data.m_128405_(C6_CONSUMED_SERIAL, stanceSerial);
                LivingEntity target = event.getEntity();
                // Non-lethal hits break armor at once: 5 damage against 12 health applies it,
                // while 12 or more takes the pending path.
                if (event.getAmount() < target.m_21223_()) {
                    applyArmorBreak(target);
                    return;
                }

                java.util.UUID playerId = player.m_20148_();
                PendingKill pendingKill = new PendingKill(target.m_20148_(), stanceSerial);
                // For a hit that looks lethal, the target is recorded so that its death, handled
                // by onCloakKill, resets cooldowns; this replaces any earlier record for the
                // player.
                PENDING_KILLS.put(playerId, pendingKill);
                // One tick later, if the record is still this one, it is cleared and a target that
                // survived gets the armor break instead. The second callback also clears it, again
                // only if it is still this record.
                DelayedTaskScheduler.scheduleActivePlayerTask(player, 1L, livePlayer -> {
                    if (!clearPendingKill(playerId, pendingKill)) return;
                    if (livePlayer.m_284548_().m_8791_(pendingKill.targetId()) instanceof LivingEntity livingTarget
                            && livingTarget.m_6084_()) {
                        applyArmorBreak(livingTarget);
                    }
                }, () -> clearPendingKill(playerId, pendingKill));
            }
        }
    }

    // 击杀待定目标后重置两项冷却
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onCloakKill(net.minecraftforge.event.entity.living.LivingDeathEvent event) {
        if (event.getEntity().m_9236_().m_5776_()) return;

        // Only a death of the exact recorded target, credited to that player, resets both
        // cooldowns to the current time and consumes the record; other kills leave it for the
        // scheduled task.
        if (event.getSource().m_7639_() instanceof ServerPlayer player) {
            PendingKill pendingKill = PENDING_KILLS.get(player.m_20148_());
            if (pendingKill == null || !pendingKill.targetId().equals(event.getEntity().m_20148_())) {
                return;
            }
            // Removes the entry only while the stored value still equals this record.
            PENDING_KILLS.remove(player.m_20148_(), pendingKill);

            long gameTime = player.m_9236_().m_46467_();
            PersistedCooldowns.setDeadline(player, "mymod:cloak_cd_a", gameTime);
            PersistedCooldowns.setDeadline(player, "mymod:cloak_cd_b", gameTime);

            ServerLevel level = player.m_284548_();
            // 24 particles spawned one block above the player's feet mark the reset.
            level.m_8767_(net.minecraft.core.particles.ParticleTypes.f_123760_,
                    player.m_20185_(), player.m_20186_() + 1.0, player.m_20189_(),
                    24, 0.35, 0.65, 0.35, 0.08);
        }
    }

    @SubscribeEvent
    public static void onArmorBreakTick(LivingEvent.LivingTickEvent event) {
        LivingEntity entity = event.getEntity();
        if (entity.m_9236_().m_5776_()) return;
        CompoundTag data = entity.getPersistentData();
        // Entities without the expiry tag return early, so the per-tick work falls only on those
        // that were hit.
        if (!data.m_128441_(ARMOR_BREAK_EXPIRES)) return;

        AttributeInstance armor = entity.m_21051_(Attributes.f_22284_);
        // Once game time reaches the expiry, the modifier and the tag are removed together.
        if (entity.m_9236_().m_46467_() >= data.m_128454_(ARMOR_BREAK_EXPIRES)) {
            if (armor != null) armor.m_22120_(ARMOR_BREAK_ID);
            data.m_128473_(ARMOR_BREAK_EXPIRES);
            return;
        }
        // Before expiry the modifier is added back whenever the attribute lacks it, which keeps
        // the -6 in place for as long as the tag lasts.
        if (armor != null && armor.m_22111_(ARMOR_BREAK_ID) == null) {
            addArmorBreakModifier(armor);
        }
    }

    private static void applyArmorBreak(LivingEntity target) {
        AttributeInstance armor = target.m_21051_(Attributes.f_22284_);
        // Entities without an armor attribute get neither the modifier nor the expiry tag.
        if (armor == null) return;
        // Removing first lets a repeat break restart the 120-tick expiry without adding the same
        // modifier ID twice.
        armor.m_22120_(ARMOR_BREAK_ID);
        addArmorBreakModifier(armor);
        target.getPersistentData().m_128356_(ARMOR_BREAK_EXPIRES,
                target.m_9236_().m_46467_() + 120L);
    }

    private static void addArmorBreakModifier(AttributeInstance armor) {
        // A flat -6 added to the armor value, so 10 armor becomes 4.
        armor.m_22118_(new AttributeModifier(ARMOR_BREAK_ID,
                "Phantom Cloak Unknowable Armor Break", -6.0,
                AttributeModifier.Operation.ADDITION));
    }

    private static boolean clearPendingKill(java.util.UUID playerId, PendingKill pendingKill) {
        // Compares by reference, so a task from an older hit cannot clear a newer record that
        // replaced it.
        if (PENDING_KILLS.get(playerId) != pendingKill) return false;
        PENDING_KILLS.remove(playerId);
        return true;
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // The map is static and outlives a server, so it is emptied when one stops.
        PENDING_KILLS.clear();
    }

    private static boolean hasAttunement(Player player, int level) {
        // Level n of the cloak's concept entry gates each feature: 1 dodging and damage halving, 2
        // faster sneak and shorter cooldown A, 3 a higher dodge chance, 4 shorter cooldown B, 5
        // the third stance effect, 6 the marked hit.
        return ConceptDeconstructionService.active(player, PhantomCloak.CONCEPT_ENTRY_ID, level);
    }

}
