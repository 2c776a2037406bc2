package com.example.mymod.trident;

import com.example.mymod.Divine.GodformHandler;
import com.example.mymod.ModDamageSources;
import com.example.mymod.MyMod;
import com.example.mymod.combat.CombatTargetingService;
import com.example.mymod.combat.PlayerAttackDamageService;
import com.example.mymod.combat.TrueDamageService;
import com.example.mymod.doria.DoriaSanctuaryRules;
import com.example.mymod.kingarmor.boss.training.TrainingDamageContext;
import com.example.mymod.kingarmor.boss.training.TrainingGroundManager;
import com.example.mymod.kingarmor.legion.LegionRelations;
import com.example.mymod.networking.ModMessages;
import com.example.mymod.server.DelayedTaskScheduler;
import com.example.mymod.trident.appearance.JudgmentLook;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import net.minecraft.core.registries.Registries;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.Tags;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Server-side combat for the thunder trident: a four-strike melee chain, a charge that sweeps nearby
 * enemies while it is held, and the storm the charge releases.
 *
 * <p>Damage goes out through {@link PlayerAttackDamageService} and every hurt is wrapped in a
 * {@link TrainingDamageContext} scope.
 *
 * <p>Timing and scaling rules live in {@link JudgmentRules}.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons")
public final class JudgmentMelee {

    /** The charge's slowness: present only while charging, cleared whether it ends by release or cancel. */
    private static final UUID SLOW_ID = UUID.fromString("8e6f1c2a-4b7d-4e19-a3c5-2d9b7f0e61a4");

    /** Combo memory per player. */
    private static final Map<UUID, Chain> CHAINS = new HashMap<>();
    /** playerId → game time the charge began. One charge at a time; the release's power reads the elapsed time off it. */
    private static final Map<UUID, Long> CHARGING = new HashMap<>();
    /** playerId → earliest game time the next storm may begin; absent means ready. */
    private static final Map<UUID, Long> READY_AT = new HashMap<>();
    /** The live storms. */
    private static final List<Storm> STORMS = new ArrayList<>();

    /** Entities the storm holds: entity id → the game time the hold lapses. */
    private static final Map<UUID, Long> HELD = new HashMap<>();

    private JudgmentMelee() {
    }

    /** Where a player stands in the strike chain and when they last moved through it. */
    private static final class Chain {
        /**
         * −1 means no strike has been made in this chain yet.
         */
        int step = -1;
        long pressedAt;
        /** One buffered press waiting for its recovery to end; a second press drops on the floor. */
        boolean buffered;
    }

    /**
     * A summoned storm. It keeps a copy of the weapon so its damage reads enchantments and family from the
     * stack as it was at the cast.
     */
    private static final class Storm {
        final UUID playerId;
        final long seed;
        final float power;
        final int duration;
        final double radius;
        final ItemStack weapon;
        /** The copy's verdict family, read once. */
        final int family;
        /** The storm's center. It drifts toward the wielder each tick. */
        Vec3 center;
        int age;
        boolean over;

        Storm(UUID playerId, long seed, float power, Vec3 center, ItemStack weapon) {
            this.playerId = playerId;
            this.seed = seed;
            this.power = power;
            this.duration = JudgmentRules.duration(power);
            this.radius = JudgmentRules.radius(power);
            this.center = center;
            this.weapon = weapon;
            // Read from the copy, so swapping the hand's trident later never changes the storm's
            // family.
            this.family = JudgmentLook.verdict(weapon);
        }
    }

    /** Runs one input: press=0, charge=1, release=2, cancel=3. */
    public static void input(ServerPlayer player, int action) {
        // Cancel skips the checks below, so a charge can always be ended even after the trident
        // leaves the hand.
        if (action == 3) {
            uncharge(player, true);
            return;
        }
        // Cancel always goes through; everything else needs the trident in hand and a live,
        // non-spectating player who is not using an item.
        if (!holds(player) || player.m_5833_() || !player.m_6084_() || player.m_6117_()) {
            return;
        }
        switch (action) {
            case 0 -> press(player);
            case 1 -> charge(player);
            case 2 -> release(player);
            default -> {
            }
        }
    }

    public static boolean holds(Player player) {
        return player.m_21205_().m_150930_(MyMod.THUNDER_TRIDENT.get());
    }

    private static void press(ServerPlayer player) {
        if (CHARGING.containsKey(player.m_20148_())) {
            // Presses are ignored while charging.
            return;
        }
        Chain chain = CHAINS.computeIfAbsent(player.m_20148_(), id -> new Chain());
        long now = player.m_284548_().m_46467_();
        long readyAt = JudgmentRules.readyAt(chain.step, chain.pressedAt);
        if (now >= readyAt) {
            strike(player, chain, now);
        } else if (JudgmentRules.buffers(now, readyAt) && !chain.buffered) {
            chain.buffered = true;
            UUID id = player.m_20148_();
            DelayedTaskScheduler.scheduleActivePlayerTask(player, readyAt - now, self -> {
                // The task gives up if the player's chain was replaced or removed meanwhile (a
                // charge or a logout drops it), or if a direct strike already cleared the buffer.
                // The check is by identity, so a fresh Chain never takes an old press.
                if (CHAINS.get(id) != chain || !chain.buffered) {
                    return;
                }
                chain.buffered = false;
                if (holds(self) && !self.m_6117_() && !CHARGING.containsKey(id)) {
                    // Timed from when the buffered press fires, not from when it was made.
                    strike(self, chain, self.m_284548_().m_46467_());
                }
            }, () -> {
                // This callback only clears the flag on the chain it captured, so it never touches
                // a chain made after a reset.
                if (CHAINS.get(id) == chain) {
                    chain.buffered = false;
                }
            });
        }
    }

    /** Advances the chain, plays the swing and schedules the hit. */
    private static void strike(ServerPlayer player, Chain chain, long now) {
        int step = JudgmentRules.nextStep(chain.step, chain.pressedAt, now);
        chain.step = step;
        chain.pressedAt = now;
        // Clearing the flag here makes any pending buffered task drop out, so one recovery window
        // never fires two strikes.
        chain.buffered = false;
        ItemStack held = player.m_21205_();

        ModMessages.sendToTrackingAndSelf(new JudgmentPackets.Visual(
                0, player.m_19879_(), step, now,
                player.m_20185_(), player.m_20186_(), player.m_20189_(), player.m_146908_(), 0F, 0, new int[0]), player);
        TrainingGroundManager.recordCast(player, "judgment.strike." + (step + 1));

        ServerLevel level = player.m_284548_();
        level.m_6263_(null, player.m_20185_(), player.m_20186_() + 1.0D, player.m_20189_(),
                step == 1 ? SoundEvents.f_12517_ : SoundEvents.f_12520_, SoundSource.PLAYERS,
                step == 1 ? 0.45F : 0.7F, step == 0 ? 1.35F : step == 1 ? 1.6F : step == 2 ? 1.1F : 0.75F);

        if (step == 2) {
            // The third strike lunges forward.
            Vec3 look = flatForward(player).m_82490_(1.0D);
            // Keeps 30% of the current horizontal speed and adds one block per tick forward plus a
            // small hop.
            player.m_20256_(player.m_20184_().m_82542_(0.3D, 1.0D, 0.3D).m_82520_(look.f_82479_, 0.05D, look.f_82481_));
            // Marks the velocity to be sent to the client.
            player.f_19864_ = true;
        }

        UUID id = player.m_20148_();
        DelayedTaskScheduler.scheduleActivePlayerTask(player, JudgmentRules.HIT_DELAY[step], self -> {
            // The hit is dropped if the hand now holds a different stack object, a newer strike
            // moved the chain on, or a charge began. A swing overtaken before its HIT_DELAY lands
            // nothing.
            if (self.m_21205_() != held || CHAINS.get(id) != chain || chain.step != step
                    || chain.pressedAt != now || CHARGING.containsKey(id)) {
                return;
            }
            hit(self, step, now);
        });
    }

    private static Vec3 flatForward(Player player) {
        Vec3 look = player.m_20154_().m_82542_(1.0D, 0.0D, 1.0D);
        // Looking straight up or down leaves no horizontal part, so facing comes from the yaw.
        if (look.m_82556_() < 1.0E-4D) {
            look = Vec3.m_82498_(0F, player.m_146908_());
        }
        return look.m_82541_();
    }

    /**
     * Lands one strike: the first and third in a line, the second in an arc, the fourth in a radius just
     * ahead of the player together with the verdict bolt.
     */
    private static void hit(ServerPlayer player, int step, long now) {
        ServerLevel level = player.m_284548_();
        Vec3 eye = player.m_146892_();
        // The line follows the full 3D look; the arc and lunge use the flat facing.
        Vec3 look = player.m_20154_().m_82541_();
        Vec3 flat = flatForward(player);
        double range = JudgmentRules.RANGE[step];
        // The fourth strike's center, just ahead of the player.
        Vec3 cross = player.m_20182_().m_82549_(flat.m_82490_(1.45D));
        // The cap keeps whoever is nearest this point: the cross for the fourth strike, the eye
        // otherwise.
        Vec3 probe = step == 3 ? cross : eye;
        // Pre-filter with a box that covers the shape, then let the shape itself decide.
        List<LivingEntity> candidates = level.m_6443_(LivingEntity.class,
                player.m_20191_().m_82377_(range + 2.5D, 3.0D, range + 2.5D),
                e -> meleeTarget(player, e) && switch (step) {
                    case 0, 2 -> inLine(eye, look, e, range);
                    case 1 -> inArc(eye, flat, e, range, 70D);
                    default -> inRadius(cross, e, range);
                });
        // Nearest first, so the cap keeps the closest targets.
        candidates.sort(Comparator.comparingDouble(e -> e.m_20238_(probe)));
        int cap = JudgmentRules.MAX_TARGETS[step];
        if (candidates.size() > cap) {
            candidates = new ArrayList<>(candidates.subList(0, cap));
        }

        List<LivingEntity> struck = new ArrayList<>();
        for (LivingEntity target : candidates) {
            // Checked after the cap, so a target the sanctuary rules refuse still takes one of the
            // cap's slots.
            if (!DoriaSanctuaryRules.checkEntities(player, player, target).allowed()) {
                continue;
            }
            if (damage(player, player.m_21205_(), target, JudgmentRules.MULTIPLIER[step],
                    "judgment.strike." + (step + 1))) {
                struck.add(target);
                // Fire Aspect, the post-hit enchantment effects and Knockback apply as in vanilla melee.
                int fire = EnchantmentHelper.m_44914_(player);
                if (fire > 0) {
                    target.m_20254_(fire * 4);
                }
                EnchantmentHelper.m_44823_(target, player);
                EnchantmentHelper.m_44896_(player, target);
                // For example, Knockback II adds 0.7 to the step's base.
                float bonus = JudgmentRules.KNOCKBACK[step] + EnchantmentHelper.m_44894_(player) * 0.35F;
                Vec3 out = step == 1 || step == 3
                        ? target.m_20182_().m_82546_(step == 3 ? cross : player.m_20182_()).m_82542_(1.0D, 0.0D, 1.0D)
                        : flat;
                // A target directly on the origin falls back to the forward push.
                if (out.m_82556_() < 1.0E-4D) {
                    out = flat;
                }
                out = out.m_82541_();
                // Knockback takes the direction the hit comes from, so pass -out: targets fly away from the
                // player, or from the fourth strike's center.
                target.m_147240_(bonus, -out.f_82479_, -out.f_82481_);
            }
        }

        LivingEntity first = struck.isEmpty() ? null : struck.get(0);
        // A miss still flashes.
        Vec3 anchor = step == 3
                ? cross
                : first == null ? eye.m_82549_(look.m_82490_(range * 0.75D)) : first.m_20182_().m_82520_(0.0D, first.m_20206_() * 0.55D, 0.0D);
        if (step == 3) {
            // The fourth strike always calls the verdict bolt at its center.
            verdictBolt(player, cross);
        }
        ModMessages.sendToAllAround(new JudgmentPackets.Visual(
                1, player.m_19879_(), step, now, anchor.f_82479_, anchor.f_82480_, anchor.f_82481_,
                player.m_146908_(), 0F, struck.size(), struck.stream().mapToInt(Entity::m_19879_).toArray()),
                level.m_46472_(), player.m_20185_(), player.m_20186_(), player.m_20189_(), 64D);
        if (!struck.isEmpty()) {
            level.m_6263_(null, anchor.f_82479_, anchor.f_82480_, anchor.f_82481_, SoundEvents.f_12514_,
                    SoundSource.PLAYERS, step == 3 ? 1.0F : 0.75F, step == 3 ? 0.7F : 1.0F + step * 0.08F);
        }
        player.m_36334_();
    }

    /** The fourth strike's bolt: damages and marks every storm target around the given point. */
    private static void verdictBolt(ServerPlayer player, Vec3 at) {
        ServerLevel level = player.m_284548_();
        double standoff = 4.2D;
        // The bolt marks what it hits with the held trident's verdict family.
        int family = JudgmentLook.verdict(player.m_21205_());
        // Uses the storm's target rules, so the bolt needs no line of sight and spares no pets
        // beyond what canHarm decides.
        for (LivingEntity target : level.m_6443_(LivingEntity.class,
                new AABB(at, at).m_82377_(standoff, 3.0D, standoff),
                e -> e.m_20182_().m_82557_(at) <= standoff * standoff && stormTarget(player, e))) {
            damage(player, player.m_21205_(), target, 0.5F, "judgment.verdict.bolt");
            mark(target, family, false);
        }
        level.m_6263_(null, at.f_82479_, at.f_82480_, at.f_82481_, SoundEvents.f_12521_, SoundSource.PLAYERS, 0.9F, 1.15F);
    }

    /**
     * One instance of judgment damage through the shared pipeline, wrapped in the training scope so the
     * cast is tallied. Returns whether the hit landed.
     */
    private static boolean damage(ServerPlayer player, ItemStack stack, LivingEntity target, float multiplier, String category) {
        // Dead targets are skipped and not counted as struck.
        if (!target.m_6084_()) {
            return false;
        }
        PlayerAttackDamageService.DamageBreakdown breakdown =
                PlayerAttackDamageService.calculateWeaponDamage(player, target, stack, multiplier);
        // The weapon's base, flat and enchantment parts, scaled by the multiplier.
        float trueDamage = (breakdown.attributeBase() + breakdown.flatBaseBonus() + breakdown.enchantmentBonus()) * multiplier;
        // Zeroing the hurt cooldown lets hits that arrive close together each land: a strike and
        // the verdict bolt, or a storm pulse and a bolt in the same tick.
        target.f_19802_ = 0;
        // The scope closes even when the hurt throws.
        try (TrainingDamageContext.Scope ignored = TrainingDamageContext.push(player, category)) {
            if (GodformHandler.isGodified(player)) {
                // Godform ignores resistances by dealing judgment's own true damage type.
                DamageSource trueJudgment = new DamageSource(
                        player.m_9236_().m_9598_().m_175515_(Registries.f_268580_)
                                .m_246971_(ModDamageSources.JUDGMENT_TRUE), player, player);
                return TrueDamageService.deal(target, trueJudgment, trueDamage);
            }
            // Otherwise the ordinary player attack path, armor included.
            return PlayerAttackDamageService.hurtWithResolvedBaseBonuses(
                    player, target, player.m_269291_().m_269075_(player), trueDamage);
        }
    }

    /** The melee eligibility rules, written once: enemies only, no pets, no allies. */
    private static boolean meleeTarget(ServerPlayer player, LivingEntity entity) {
        if (entity == player || !entity.m_6084_() || !entity.m_6097_() || entity instanceof ArmorStand) {
            return false;
        }
        if (entity.m_7307_(player) || player.m_7307_(entity) || LegionRelations.isOwnedLegionMember(player, entity)) {
            return false;
        }
        if (entity instanceof TamableAnimal pet && pet.m_21824_()
                && player.m_20148_().equals(pet.m_21805_())) {
            return false;
        }
        if (entity instanceof Player other && !CombatTargetingService.canHarmPlayer(player, other)) {
            return false;
        }
        // Finally, the player must have line of sight.
        return player.m_142582_(entity);
    }

    // ---- shapes ----------------------------------------------------------------------------

    private static boolean inLine(Vec3 eye, Vec3 look, LivingEntity entity, double range) {
        Vec3 toEntity = entity.m_20191_().m_82399_().m_82546_(eye);
        double along = toEntity.m_82526_(look);
        double reach = range + entity.m_20205_() * 0.5D;
        // Allows targets slightly behind the eye, up to 0.3 along the look.
        if (along < -0.3D || along > reach) {
            return false;
        }
        double lateral = toEntity.m_82546_(look.m_82490_(along)).m_82553_();
        // The line's half-width grows with the target's size.
        return lateral <= 0.75D + entity.m_20205_() * 0.5D + Math.min(0.6D, entity.m_20206_() * 0.25D);
    }

    private static boolean inArc(Vec3 eye, Vec3 flatLook, LivingEntity entity, double range, double limitDegrees) {
        Vec3 toEntity = entity.m_20191_().m_82399_().m_82546_(eye);
        // Ignore targets too far above or below.
        if (Math.abs(toEntity.f_82480_) > 2.6D) {
            return false;
        }
        Vec3 flat = new Vec3(toEntity.f_82479_, 0D, toEntity.f_82481_);
        double reach = range + entity.m_20205_() * 0.5D;
        double distance = flat.m_82553_();
        if (distance > reach) {
            return false;
        }
        // Very close targets always count.
        if (distance < 0.7D) {
            return true;
        }
        // cos 70° ≈ 0.342, so the arc spans 140° in total.
        return flatLook.m_82526_(flat.m_82490_(1D / distance)) >= Math.cos(Math.toRadians(limitDegrees));
    }

    private static boolean inRadius(Vec3 center, LivingEntity entity, double radius) {
        Vec3 toEntity = entity.m_20182_().m_82546_(center);
        // Measured from the center's feet height: 1.5 below to 3 above.
        if (toEntity.f_82480_ < -1.5D || toEntity.f_82480_ > 3.0D) {
            return false;
        }
        double reach = radius + entity.m_20205_() * 0.5D;
        return toEntity.f_82479_ * toEntity.f_82479_ + toEntity.f_82481_ * toEntity.f_82481_ <= reach * reach;
    }

    // ---- the charge ------------------------------------------------------------------------

    /** Starts the charge: slows the player and tells watchers. */
    private static void charge(ServerPlayer player) {
        UUID id = player.m_20148_();
        if (CHARGING.containsKey(id)) {
            return;
        }
        long now = player.m_284548_().m_46467_();
        long readyAt = READY_AT.getOrDefault(id, Long.MIN_VALUE);
        // No charge while on cooldown or while the player's storm is still running; the client is told the
        // remaining cooldown instead.
        if (now < readyAt || storming(id)) {
            ModMessages.sendToPlayer(new JudgmentPackets.Visual(
                    8, player.m_19879_(), 0, 0L, 0D, 0D, 0D, 0F, 0F,
                    (int) Math.max(0L, readyAt - now), new int[0]), player);
            return;
        }
        CHARGING.put(id, now);
        // Charging resets the combo chain.
        CHAINS.remove(id);
        slow(player, true);
        ModMessages.sendToTrackingAndSelf(new JudgmentPackets.Visual(
                2, player.m_19879_(), 0, now, player.m_20185_(),
                player.m_20186_(), player.m_20189_(), player.m_146908_(), 0F, 0, new int[0]), player);
        player.m_284548_().m_6263_(null, player.m_20185_(), player.m_20186_() + 1.0D, player.m_20189_(),
                SoundEvents.f_12518_, SoundSource.PLAYERS, 0.5F, 0.6F);
    }

    /** Ends the charge and removes the slowness; a cancel also tells watchers. */
    private static void uncharge(ServerPlayer player, boolean cancelled) {
        // Removal doubles as the guard: when no charge exists, nothing changes and no packet is
        // sent, so a stray cancel is harmless.
        if (CHARGING.remove(player.m_20148_()) == null) {
            return;
        }
        slow(player, false);
        if (cancelled) {
            ModMessages.sendToTrackingAndSelf(JudgmentPackets.Visual.of(
                    3, player.m_19879_()), player);
        }
    }

    private static void release(ServerPlayer player) {
        Long since = CHARGING.get(player.m_20148_());
        if (since == null) {
            return;
        }
        boolean godified = GodformHandler.isGodified(player);
        // Power comes from the ticks held; a negative value means the release came before the
        // minimum charge.
        float power = JudgmentRules.power((int) (player.m_284548_().m_46467_() - since), godified);
        if (power < 0F) {
            // Released too early: cancelled without a storm.
            uncharge(player, true);
            return;
        }
        // The charge ends before the cast, so the slowness is off before the storm starts.
        uncharge(player, false);
        cast(player, power, godified);
    }

    /** Adds or removes the charge's movement slowness. */
    private static void slow(ServerPlayer player, boolean on) {
        AttributeInstance speed = player.m_21051_(Attributes.f_22279_);
        if (speed == null) {
            return;
        }
        // Removed first, so re-applying never finds the same id already present.
        speed.m_22120_(SLOW_ID);
        if (on) {
            // Multiplies the final speed by 0.65; for example, 0.1 becomes 0.065.
            speed.m_22118_(new AttributeModifier(SLOW_ID, "judgment charge", -0.35D, AttributeModifier.Operation.MULTIPLY_TOTAL));
        }
    }

    /** Clears this player's storm cooldown. */
    public static void previewReady(ServerPlayer player) {
        // Only clears the cooldown; a running storm still blocks the next charge.
        READY_AT.remove(player.m_20148_());
    }

    // ---- the storm -------------------------------------------------------------------------

    public static boolean charging(Player player) {
        return CHARGING.containsKey(player.m_20148_());
    }

    private static boolean storming(UUID id) {
        for (Storm storm : STORMS) {
            if (storm.playerId.equals(id) && !storm.over) {
                return true;
            }
        }
        return false;
    }

    private static void cast(ServerPlayer player, float power, boolean godified) {
        ServerLevel level = player.m_284548_();
        long now = level.m_46467_();
        int cooldown = JudgmentRules.cooldown(godified);
        // The cooldown starts at the cast, not when the storm ends; charge also refuses while the
        // storm is still live.
        READY_AT.put(player.m_20148_(), now + cooldown);

        // Multiplication binds tighter than XOR, so this is (now × 31) ^ low bits of the player
        // id.
        Storm storm = new Storm(player.m_20148_(), now * 31L ^ player.m_20148_().getLeastSignificantBits(),
                power, player.m_20182_(), player.m_21205_().m_41777_());
        STORMS.add(storm);
        TrainingGroundManager.recordCast(player, "judgment.storm");

        broadcast(level, storm.center, new JudgmentPackets.Visual(
                4, player.m_19879_(), cooldown, storm.seed,
                storm.center.f_82479_, storm.center.f_82480_, storm.center.f_82481_, player.m_146908_(),
                power, storm.duration, new int[0]));
        level.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(), SoundEvents.f_12521_,
                SoundSource.PLAYERS, 1.2F, 0.8F);
        level.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(), SoundEvents.f_12519_,
                SoundSource.PLAYERS, 1.0F, 0.7F);

        // An initial hit on everything inside the storm when it is planted.
        for (LivingEntity target : held(player, storm)) {
            damage(player, storm.weapon, target, 0.4F, "judgment.storm.plant");
        }
    }

    /**
     * Storm visuals reach 96 blocks; strike visuals use 64.
     */
    private static void broadcast(ServerLevel level, Vec3 center, JudgmentPackets.Visual visual) {
        ModMessages.sendToAllAround(visual, level.m_46472_(), center.f_82479_, center.f_82480_, center.f_82481_, 96D);
    }

    /** Valid targets inside the current disc, nearest first, at most forty. Rebuilt on every call. */
    private static List<LivingEntity> held(ServerPlayer player, Storm storm) {
        // The storm reaches a little past its radius.
        double r = storm.radius + 1.25D;
        Vec3 c = storm.center;
        List<LivingEntity> found = player.m_284548_().m_6443_(LivingEntity.class,
                new AABB(c, c).m_82377_(r, 6D, r), e -> {
                    double dx = e.m_20185_() - c.f_82479_;
                    double dz = e.m_20189_() - c.f_82481_;
                    // Horizontal disc of radius + 1.25; vertically anything above 3 below the
                    // center, up to the box's 6.
                    return dx * dx + dz * dz <= r * r && e.m_20186_() > c.f_82480_ - 3D && stormTarget(player, e);
                });
        found.sort(Comparator.comparingDouble(e -> e.m_20238_(c)));
        // Capped at the 40 nearest; targets beyond the cap are neither pulled, held nor damaged
        // that tick.
        return found.size() > 40 ? new ArrayList<>(found.subList(0, 40)) : found;
    }

    // ---- ticking ---------------------------------------------------------------------------

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || STORMS.isEmpty()) {
            return;
        }
        MinecraftServer server = event.getServer();
        // Every 100 ticks, entries that lapsed more than 200 ticks ago are dropped against the
        // overworld's clock. This pruning only runs while some storm is live; otherwise
        // heldByStorm removes stale entries when it reads them.
        if (server.m_129921_() % 100 == 0) {
            long horizon = server.m_129783_().m_46467_();
            HELD.values().removeIf(stamp -> stamp < horizon - 200L);
        }
        Iterator<Storm> it = STORMS.iterator();
        while (it.hasNext()) {
            Storm storm = it.next();
            ServerPlayer player = server.m_6846_().m_11259_(storm.playerId);
            // A storm whose caster is offline ends silently, because the end visual needs the
            // caster to send. A dead caster's storm gets the abort visual.
            if (storm.over || player == null || !player.m_6084_()) {
                // Storms of missing or dead casters end.
                if (!storm.over && player != null) {
                    abort(player, storm);
                }
                it.remove();
                continue;
            }
            tick(player, storm);
            if (storm.over) {
                it.remove();
            }
        }
    }

    private static void tick(ServerPlayer player, Storm storm) {
        ServerLevel level = player.m_284548_();
        storm.age++;

        // The center drifts part of the way toward the caster each tick.
        storm.center = storm.center.m_165921_(player.m_20182_(), 0.35D);

        List<LivingEntity> held = held(player, storm);
        float power = storm.power;
        // The funnel: pull toward the eye, swirl around it, lift toward the storm's height.
        double eye = storm.radius * 0.42D;
        double top = storm.radius + 1.25D;
        for (LivingEntity entity : held) {
            Vec3 toward = entity.m_20182_().m_82546_(storm.center).m_82542_(1.0D, 0.0D, 1.0D);
            double dist = toward.m_82553_();
            // Directly at the center: pick a fixed direction.
            Vec3 pull = dist < 0.001D ? new Vec3(1D, 0D, 0D) : toward.m_82490_(1D / dist);
            // Perpendicular to the pull, so targets circle the center.
            Vec3 swirl = new Vec3(-pull.f_82481_, 0D, pull.f_82479_);
            // Knockback resistance damps the whole response.
            double r = 1.0D - Mth.m_14008_(resist(entity), 0.0D, 1.0D);
            // Bosses are barely moved.
            if (entity.m_6095_().m_204039_(Tags.EntityTypes.BOSSES)) {
                // Stacks with resistance: a boss with resistance 0.5 ends at 0.5 × 0.15 = 0.075.
                r *= 0.15D;
            }
            // Fully resistant targets are neither moved nor have their fall distance cleared, but
            // they are still held, pulsed and bolted.
            if (r <= 0.01D) {
                continue;
            }
            // The pull vector points outward, so a negative value draws the target inward. With
            // radius 5 the eye sits at 2.1; a target at 4 gets (2.1 − 4) × 0.14 = −0.266 inward,
            // and one at 1 gets +0.154 outward. The result is clamped to −0.45…0.25.
            double radial = Mth.m_14008_((eye - dist) * 0.14D, -0.45D, 0.25D);
            // The swirl is 0.48 at the center and falls linearly to 0.16 at radius + 1.25 and
            // beyond.
            double swirlSpeed = 0.16D + 0.32D * (1.0D - Mth.m_14008_(dist / top, 0.0D, 1.0D));
            double lift = Mth.m_14008_((storm.center.f_82480_ + JudgmentRules.liftHeight(power) - entity.m_20186_()) * 0.12D, -0.2D, 0.32D);
            Vec3 base = entity.m_20184_();
            Vec3 pass = pull.m_82490_(radial).m_82549_(swirl.m_82490_(swirlSpeed)).m_82520_(0D, lift, 0D);
            // Blend part of the old motion out and the storm's motion in, scaled by how much the target gives.
            entity.m_20256_(base.m_82490_(1D - 0.5D * r).m_82549_(pass.m_82490_(r)));
            entity.f_19812_ = true;
            entity.f_19864_ = true;
            // Fall distance is cleared every tick a target is lifted, so riding the funnel builds
            // up no fall damage. The closing slam does not clear it.
            entity.f_19789_ = 0F;
        }
        long now = level.m_46467_();
        // Held targets can't attack for a few ticks after each storm tick, and creepers stop swelling.
        for (LivingEntity entity : held) {
            // Expires 3 ticks after each storm tick; the hold lapses shortly after a target leaves
            // the disc or the storm ends.
            HELD.put(entity.m_20148_(), now + 3L);
            if (entity instanceof Creeper creeper) {
                creeper.m_32283_(-1);
            }
        }

        // Pulses on ages 8, 16 and so on; the tick that reaches the duration closes the storm
        // instead of pulsing.
        if (storm.age % 8 == 0 && storm.age < storm.duration) {
            for (LivingEntity entity : held) {
                damage(player, storm.weapon, entity, JudgmentRules.pulse(power), "judgment.storm.wind");
            }
        }
        if (JudgmentRules.boltWave(storm.age, storm.duration) && !held.isEmpty()) {
            // For example, age 26 gives wave (26 − 6) / 10 = 2.
            int wave = (storm.age - 6) / 10;
            // Seeded by the storm and the wave, so the pick is reproducible.
            List<LivingEntity> pool = new ArrayList<>(held);
            // The same seed and wave always shuffle the same way, so the chosen targets and the
            // pitch roll are reproducible.
            Random rng = new Random(storm.seed * 131L + wave);
            Collections.shuffle(pool, rng);
            // Family 3 lands at most two bolts a wave, each scaled up to keep the wave's total.
            boolean verdict = storm.family == 3;
            int landed = JudgmentRules.bolts(power);
            int strikes = verdict ? Math.min(2, landed) : landed;
            // With family 3 the wave's total stays the same. For example, 5 bolts become 2 strikes
            // of 0.45 × 5 / 2 = 1.125 each, and 2 × 1.125 equals 5 × 0.45. With fewer held targets
            // than strikes, fewer bolts land and the per-bolt scale does not rise.
            float each = 0.45F * (verdict ? (float) landed / strikes : 1F);
            List<LivingEntity> struck = pool.subList(0, Math.min(pool.size(), strikes));
            for (LivingEntity target : struck) {
                damage(player, storm.weapon, target, each, "judgment.storm.bolt");
                mark(target, storm.family, false);
            }
            broadcast(level, storm.center, new JudgmentPackets.Visual(
                    5, player.m_19879_(), wave, storm.seed,
                    storm.center.f_82479_, storm.center.f_82480_, storm.center.f_82481_, 0F, power,
                    struck.size(), struck.stream().mapToInt(Entity::m_19879_).toArray()));
            LivingEntity lead = struck.get(0);
            level.m_6263_(null, lead.m_20185_(), lead.m_20186_(), lead.m_20189_(), SoundEvents.f_12089_,
                    SoundSource.PLAYERS, 0.8F, 1.1F + rng.nextFloat() * 0.3F);
        }

        if (storm.age % 14 == 3 && storm.age < storm.duration) {
            level.m_6263_(null, storm.center.f_82479_, storm.center.f_82480_ + 1D, storm.center.f_82481_,
                    SoundEvents.f_12518_, SoundSource.PLAYERS, 0.35F, 0.5F + (storm.age % 3) * 0.1F);
        }
        // Closing sets over, and the server tick then removes the storm.
        if (storm.age >= storm.duration) {
            close(player, storm, held);
        }
    }

    /**
     * Lands a verdict family's mark on one entity: family 1 through {@link JudgmentfallMarks#deny}, family 2
     * sets it on fire, any other family applies a status effect. Nothing is applied on the afterglow.
     */
    private static void mark(LivingEntity entity, int family, boolean afterglow) {
        switch (family) {
            case 1 -> {
                if (!afterglow) {
                    JudgmentfallMarks.deny(entity);
                }
            }
            case 2 -> {
                if (!afterglow) {
                    entity.m_20254_(4);
                }
            }
            default -> {
                if (!afterglow) {
                    entity.m_7292_(new MobEffectInstance(MobEffects.f_19619_, 400, 0, false, false));
                }
            }
        }
    }

    /** The entity's knockback resistance, 0 when it has none. */
    private static double resist(LivingEntity entity) {
        AttributeInstance res = entity.m_21051_(Attributes.f_22278_);
        return res == null ? 0D : res.m_22135_();
    }

    private static boolean stormTarget(ServerPlayer player, LivingEntity entity) {
        return entity.m_6084_() && CombatTargetingService.canHarm(player, entity)
                && !(entity instanceof ArmorStand)
                && DoriaSanctuaryRules.checkEntities(player, player, entity).allowed();
    }

    private static void close(ServerPlayer player, Storm storm, List<LivingEntity> held) {
        storm.over = true;
        List<LivingEntity> struck = new ArrayList<>();
        for (LivingEntity target : held) {
            if (damage(player, storm.weapon, target, JudgmentRules.close(storm.power), "judgment.storm.close")) {
                struck.add(target);
                // Slam the target down.
                Vec3 motion = target.m_20184_();
                // Keeps 15% of the horizontal motion and forces a fast drop.
                target.m_20334_(motion.f_82479_ * 0.15D, -1.3D, motion.f_82481_ * 0.15D);
                target.f_19864_ = true;
                mark(target, storm.family, true);
            }
        }
        ServerLevel level = player.m_284548_();
        broadcast(level, storm.center, new JudgmentPackets.Visual(
                6, player.m_19879_(), 0, storm.seed,
                storm.center.f_82479_, storm.center.f_82480_, storm.center.f_82481_, 0F, storm.power,
                struck.size(), struck.stream().mapToInt(Entity::m_19879_).toArray()));
        level.m_6263_(null, storm.center.f_82479_, storm.center.f_82480_, storm.center.f_82481_,
                SoundEvents.f_12090_, SoundSource.PLAYERS, 1.1F, 1.25F);
        level.m_6263_(null, storm.center.f_82479_, storm.center.f_82480_, storm.center.f_82481_,
                SoundEvents.f_12521_, SoundSource.PLAYERS, 1.2F, 0.6F);
    }

    private static void abort(ServerPlayer player, Storm storm) {
        storm.over = true;
        broadcast(player.m_284548_(), storm.center, new JudgmentPackets.Visual(
                7, player.m_19879_(), 0, storm.seed,
                storm.center.f_82479_, storm.center.f_82480_, storm.center.f_82481_, 0F, 0F, 0, new int[0]));
    }

    // ---- the charge's own ticking ----------------------------------------------------------

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || CHARGING.isEmpty()
                || !(event.player instanceof ServerPlayer player)) {
            return;
        }
        Long since = CHARGING.get(player.m_20148_());
        if (since == null) {
            return;
        }
        // Swapping away, dying or starting to use an item cancels the charge.
        if (!holds(player) || !player.m_6084_() || player.m_6117_()) {
            uncharge(player, true);
            return;
        }
        int elapsed = (int) (player.m_284548_().m_46467_() - since);
        if (JudgmentRules.spinStrikes(elapsed)) {
            // Charge fraction, clamped to 1 once the full charge time is reached.
            spin(player, Math.min(1F, (float) elapsed / JudgmentRules.chargeTicks(GodformHandler.isGodified(player))));
        }
    }

    /** While charging, sweeps the targets close around the player, pushing them away and up. */
    private static void spin(ServerPlayer player, float charge) {
        ServerLevel level = player.m_284548_();
        double reach = 2.8D;
        List<LivingEntity> struck = level.m_6443_(LivingEntity.class,
                player.m_20191_().m_82377_(reach, 1.5D, reach),
                e -> e.m_20280_(player) <= (reach + e.m_20205_() * 0.5D) * (reach + e.m_20205_() * 0.5D)
                        && stormTarget(player, e));
        level.m_6263_(null, player.m_20185_(), player.m_20186_() + 2.0D, player.m_20189_(),
                SoundEvents.f_12520_, SoundSource.PLAYERS, 0.25F, 0.6F + 0.5F * charge);
        if (struck.isEmpty()) {
            return;
        }
        List<LivingEntity> hit = new ArrayList<>();
        for (LivingEntity target : struck) {
            if (damage(player, player.m_21205_(), target, 0.15F, "judgment.charge.spin")) {
                hit.add(target);
                Vec3 away = target.m_20182_().m_82546_(player.m_20182_()).m_82542_(1.0D, 0.0D, 1.0D);
                if (away.m_82556_() < 1.0E-4D) {
                    away = flatForward(player);
                }
                away = away.m_82541_();
                target.m_147240_(JudgmentRules.spinKnockback(charge), -away.f_82479_, -away.f_82481_);
                target.m_20256_(target.m_20184_().m_82520_(0D, 0.18D + 0.12D * charge, 0D));
                target.f_19864_ = true;
            }
        }
        if (hit.isEmpty()) {
            return;
        }
        // Reported as a hit visual with step 4, the spin, at shoulder height.
        ModMessages.sendToAllAround(new JudgmentPackets.Visual(
                1, player.m_19879_(), 4, level.m_46467_(),
                player.m_20185_(), player.m_20186_() + 1.9D, player.m_20189_(), player.m_146908_(), charge,
                hit.size(), hit.stream().mapToInt(Entity::m_19879_).toArray()),
                level.m_46472_(), player.m_20185_(), player.m_20186_(), player.m_20189_(), 64D);
        level.m_6263_(null, player.m_20185_(), player.m_20186_() + 1.0D, player.m_20189_(),
                SoundEvents.f_12514_, SoundSource.PLAYERS, 0.5F, 1.25F);
    }

    // ---- entities held by a storm can't attack ---------------------------------------------

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onAttacked(LivingAttackEvent event) {
        // The attacker is the entity the damage source is attributed to, so the hold blocks any
        // damage it is credited with while held.
        if (HELD.isEmpty() || !(event.getSource().m_7639_() instanceof LivingEntity attacker)) {
            return;
        }
        if (heldByStorm(attacker)) {
            event.setCanceled(true);
        }
    }

    public static boolean heldByStorm(LivingEntity entity) {
        Long until = HELD.get(entity.m_20148_());
        if (until == null) {
            return false;
        }
        // Stale entries expire lazily on read, measured against the entity's own level clock.
        if (until < entity.m_9236_().m_46467_()) {
            HELD.remove(entity.m_20148_());
            return false;
        }
        return true;
    }

    // ---- session hygiene -------------------------------------------------------------------

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        forget(event.getEntity());
    }

    @SubscribeEvent
    public static void onDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        forget(event.getEntity());
    }

    @SubscribeEvent
    public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        forget(event.getEntity());
    }

    private static void forget(Player player) {
        UUID id = player.m_20148_();
        CHAINS.remove(id);
        if (player instanceof ServerPlayer serverPlayer) {
            // Drop the charge quietly and end this player's storms for everyone watching.
            uncharge(serverPlayer, false);
            for (Storm storm : STORMS) {
                if (storm.playerId.equals(id) && !storm.over) {
                    abort(serverPlayer, storm);
                }
            }
        }
        // Also covers non-server players, which skip the block above.
        CHARGING.remove(id);
        // Removes every storm of this player, ended or not; abort only marks and announces them.
        STORMS.removeIf(storm -> storm.playerId.equals(id));
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        HELD.clear();
        CHAINS.clear();
        CHARGING.clear();
        READY_AT.clear();
        STORMS.clear();
    }
}
