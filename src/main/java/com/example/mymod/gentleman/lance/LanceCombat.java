/*
 * Runs the lance's combat on the server. Client input enters through input, which hands it to an
 * active skill or else starts a combo beat or one of three skills. The player tick advances the
 * skill and the beat, lands damage on a beat's hit frames and chains the next beat while attack is
 * held or queued. Runtime state lives in an in-memory map keyed by player UUID, while the chosen
 * level and cooldown total sit in persisted player NBT. Event handlers add parry windows, damage
 * guards, fragrance-mark scaling and the blocking of vanilla attacks and interactions while the
 * lance is held.
 */
package com.example.mymod.gentleman.lance;

import com.example.mymod.MyMod;
import com.example.mymod.action.ActionLockManager;
import com.example.mymod.action.ActionLockSource;
import com.example.mymod.combat.CombatTargetingService;
import com.example.mymod.combat.DamageMitigation;
import com.example.mymod.combat.DeathConfirmation;
import com.example.mymod.combat.ParryLedger;
import com.example.mymod.combat.PlayerAttackDamageService;
import com.example.mymod.combat.UnifiedDamageService;
import com.example.mymod.guanlan.GuanlanCombat;
import com.example.mymod.kingarmor.boss.training.TrainingGroundManager;
import com.example.mymod.networking.ModMessages;
import com.example.mymod.playerdata.PersistedCooldowns;
import com.example.mymod.stasisarmor.StasisArmorHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityMountEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.living.LivingKnockBackEvent;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Server lifecycle for the lance.
 *
 * <p>Combo and skill pacing are owned server-side.  The client sends input and renders the returned facts;
 * damage, hit detection and targeting stay here.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons")
public final class LanceCombat {
    /**
     * Serves as the name of this weapon's NBT compound and as the prefix of every action-lock id
     * used here.
     */
    public static final String KEY = "fantasyweapons:we_can_change_everything";
    static final String COMBO_LOCK = KEY + ".combo";

    /**
     * Entries are created lazily by state(), removed on logout and all dropped when the server
     * stops; none of this map is saved.
     */
    private static final Map<UUID, LanceState> STATES = new HashMap<>();

    private LanceCombat() {
    }

    /**
     * Time is read from the server's primary level rather than the player's current level, so
     * persisted deadlines are compared on one clock across dimensions.
     */
    static long now(ServerPlayer player) {
        return player.f_8924_.m_129783_().m_46467_();
    }

    public static boolean holding(Player player) {
        return player.m_21205_().m_41720_() instanceof ChangeEverythingItem;
    }

    private static LanceState state(ServerPlayer player) {
        return STATES.computeIfAbsent(player.m_20148_(), ignored -> new LanceState());
    }

    /**
     * Creates both nested compounds the first time they are missing, so every caller gets a
     * writable tag and never a detached empty one.
     */
    private static CompoundTag data(Player player) {
        CompoundTag persistent = player.getPersistentData();
        if (!persistent.m_128441_(Player.PERSISTED_NBT_TAG)) {
            persistent.m_128365_(Player.PERSISTED_NBT_TAG, new CompoundTag());
        }
        CompoundTag persisted = persistent.m_128469_(Player.PERSISTED_NBT_TAG);
        if (!persisted.m_128441_(KEY)) {
            persisted.m_128365_(KEY, new CompoundTag());
        }
        return persisted.m_128469_(KEY);
    }

    public static int chosen(Player player) {
        // Clamping makes a missing tag read as 0 and any stored value above 1 read as 1.
        return Mth.m_14045_(data(player).m_128451_("chosen"), 0, 1);
    }

    /**
     * The sounds play only when the clamped value rises, e.g. 0 to 1; writing 1 again, or dropping
     * to 0, is silent.
     */
    static void setChosen(ServerPlayer player, int added) {
        int before = chosen(player);
        data(player).m_128405_("chosen", Mth.m_14045_(added, 0, 1));
        if (chosen(player) > before) {
            player.m_9236_().m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                    SoundEvents.f_276532_, SoundSource.PLAYERS, 1.2F, 1.3F);
            player.m_9236_().m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                    SoundEvents.f_11700_, SoundSource.PLAYERS, 0.5F, 1.6F);
        }
    }

    static int cooldownLeft(ServerPlayer player) {
        // Gives the remaining ticks, floored at 0, so a cleared deadline of 0L or an expired one
        // both give 0.
        return (int)Math.max(0L, PersistedCooldowns.deadline(player, "fantasyweapons:lance_skill") - now(player));
    }

    /**
     * A non-positive duration clears the cooldown instead of storing a deadline in the past.
     */
    static void cooldown(ServerPlayer player, int ticks) {
        if (ticks <= 0) {
            clearCooldown(player);
            return;
        }
        PersistedCooldowns.setDeadline(player, "fantasyweapons:lance_skill", now(player) + ticks);
        // The total is kept at 1 or more, and sync reads it with the same floor, so the HUD always
        // gets a positive total.
        data(player).m_128405_("cooldownTotal", Math.max(1, ticks));
        // Also sets the vanilla item cooldown so the client shows the usual overlay; restore
        // reapplies it after login or respawn.
        player.m_36335_().m_41524_(MyMod.WE_CAN_CHANGE_EVERYTHING.get(), ticks);
    }

    static void clearCooldown(ServerPlayer player) {
        PersistedCooldowns.setDeadline(player, "fantasyweapons:lance_skill", 0L);
        player.m_36335_().m_41527_(MyMod.WE_CAN_CHANGE_EVERYTHING.get());
    }

    /**
     * Damage basis for a beat: the attack damage attribute plus flat bonuses plus 0.5 per
     * sharpness level plus 0.5, e.g. Sharpness III adds 2.0.
     */
    static double panel(ServerPlayer player) {
        int sharpness = player.m_21205_().getEnchantmentLevel(Enchantments.f_44977_);
        return player.m_21133_(Attributes.f_22281_)
                + PlayerAttackDamageService.collectFlatBaseBonus(player, player.m_21205_())
                + (sharpness > 0 ? 0.5D * sharpness + 0.5D : 0.0D);
    }

    /**
     * Returns the horizontal look as a unit vector. Looking straight up or down leaves almost no
     * horizontal part, so yaw is used instead; yaw 0 gives (0, 0, 1).
     */
    static Vec3 flatLook(Player player) {
        Vec3 look = player.m_20154_();
        Vec3 flat = new Vec3(look.f_82479_, 0.0D, look.f_82481_);
        if (flat.m_82556_() < 1.0E-6D) {
            float yaw = player.m_146908_() * Mth.f_14126_;
            flat = new Vec3(-Mth.m_14031_(yaw), 0.0D, Mth.m_14089_(yaw));
        }
        return flat.m_82541_();
    }

    static void visual(ServerPlayer player, LanceAction action, int duration, Vec3 position) {
        visual(player, action, duration, position, player.m_146908_());
    }

    static void visual(ServerPlayer player, LanceAction action, int duration, Vec3 position, float yaw) {
        // Sends the action's ordinal, so the order of LanceAction constants is part of what the
        // client decodes.
        ModMessages.sendToTrackingAndSelf(new LancePackets.Visual(
                player.m_19879_(), action.ordinal(), duration, position, yaw), player);
    }

    static void visual(ServerPlayer player, LanceAction action) {
        visual(player, action, 0, player.m_20182_());
    }

    /**
     * Base target filter used by around(): never the owner, a dead entity or a steed, and only
     * what CombatTargetingService allows.
     */
    static boolean harmable(ServerPlayer owner, LivingEntity target) {
        return target != owner && target.m_6084_() && !(target instanceof ChosenSteedEntity)
                && CombatTargetingService.canHarm(owner, target);
    }

    /**
     * Stricter than harmable: the target must also be a hostile type, a mob currently targeting
     * the owner, or a player the owner may harm.
     */
    static boolean enemy(ServerPlayer owner, LivingEntity target) {
        if (!harmable(owner, target)) return false;
        return target instanceof Enemy
                || (target instanceof Mob mob && mob.m_5448_() == owner)
                || (target instanceof Player other && CombatTargetingService.canHarmPlayer(owner, other));
    }

    /**
     * The box is padded by 1 on x and z for the coarse query. The exact test measures horizontal
     * distance from the center to the nearest edge of each hitbox, so large bodies that overlap
     * the circle count. Example: center x 0, body x 2.5 to 3.5, z overlapping, gives distance 2.5,
     * inside radius 3. Height is limited only by down and up.
     */
    static List<LivingEntity> around(ServerPlayer owner, Vec3 center, double radius, double down, double up) {
        List<LivingEntity> found = new ArrayList<>();
        AABB box = new AABB(center.f_82479_ - radius - 1.0D, center.f_82480_ - down,
                center.f_82481_ - radius - 1.0D,
                center.f_82479_ + radius + 1.0D, center.f_82480_ + up,
                center.f_82481_ + radius + 1.0D);
        for (LivingEntity target : owner.m_284548_().m_6443_(LivingEntity.class, box,
                target -> harmable(owner, target))) {
            AABB body = target.m_20191_();
            double x = Math.max(body.f_82288_ - center.f_82479_, Math.max(0.0D, center.f_82479_ - body.f_82291_));
            double z = Math.max(body.f_82290_ - center.f_82481_, Math.max(0.0D, center.f_82481_ - body.f_82293_));
            if (x * x + z * z <= radius * radius) found.add(target);
        }
        return found;
    }

    static boolean strike(ServerPlayer owner, LivingEntity target, double damage, String source) {
        // A chosen level above 0 switches every lance hit to armor-penetrating damage and makes
        // hits that leave the target alive add a fragrance mark.
        boolean pierce = chosen(owner) > 0;
        DamageSource cause = owner.m_269291_().m_269075_(owner);
        boolean dealt = pierce
                ? UnifiedDamageService.dealWithArmorPenetration(owner, target, cause, (float)damage,
                "lance." + source, true, LanceRules.CHOSEN_ARMOR_PIERCE)
                : UnifiedDamageService.deal(owner, target, cause, (float)damage, "lance." + source, true);
        if (dealt && pierce && target.m_6084_()) mark(owner, target);
        return dealt;
    }

    /**
     * Adds a mark and tells only the owner the new stack count together with the mark duration.
     */
    static int mark(ServerPlayer owner, LivingEntity target) {
        int count = FragranceMarks.add(target, owner.m_20148_(), now(owner));
        ModMessages.sendToPlayer(new LancePackets.Mark(target.m_19879_(), count, LanceRules.FRAGRANCE_TICKS), owner);
        return count;
    }

    static int stacks(ServerPlayer owner, LivingEntity target) {
        return FragranceMarks.stacks(target, owner.m_20148_(), now(owner));
    }

    static void cue(ServerPlayer player, int kind, int value) {
        ModMessages.sendToTrackingAndSelf(new LancePackets.Cue(player.m_19879_(), kind, value), player);
    }

    /**
     * Pushes the target away from origin in the horizontal plane and optionally lifts it.
     */
    static void throwFrom(LivingEntity target, Vec3 origin, double horizontal, double vertical) {
        Vec3 direction = new Vec3(target.m_20185_() - origin.f_82479_, 0.0D,
                target.m_20189_() - origin.f_82481_);
        // When the target stands on the origin, a direction built from its entity id replaces the
        // zero vector, so the same entity is always thrown the same way.
        if (direction.m_82556_() < 1.0E-4D) {
            direction = new Vec3(Math.cos(target.m_19879_()), 0.0D, Math.sin(target.m_19879_()));
        }
        direction = direction.m_82541_();
        // Vanilla knockback moves an entity opposite to the vector it is given, hence the negated
        // components.
        if (horizontal > 0.0D) target.m_147240_(horizontal, -direction.f_82479_, -direction.f_82481_);
        if (vertical > 0.0D) target.m_20256_(target.m_20184_().m_82520_(0.0D, vertical, 0.0D));
        // Marks the entity so its changed motion is sent to clients.
        target.f_19864_ = true;
    }

    // Input codes: 0 attack pressed, 1 attack released, 2 and 3 the two skill keys.
    public static void input(ServerPlayer player, int action, long sequence) {
        // Dead players and spectators are ignored entirely.
        if (!player.m_6084_() || player.m_5833_()) return;
        LanceState state = state(player);
        // Input that state.accept rejects for its sequence number changes nothing, not even the
        // held flag.
        if (!state.accept(sequence)) return;
        // The held flag is updated before routing, so a release during a skill still stops beat
        // chaining afterwards.
        if (action == 1) state.attackHeld = false;
        if (action == 0) state.attackHeld = true;
        long now = now(player);
        // While a skill runs it receives every input code, so no combo beat or other skill can
        // start.
        if (state.skill != null) {
            state.skill.input(player, state, action, now);
            return;
        }
        // Input is also ignored unless the lance is in the main hand and no container menu is
        // open.
        if (!holding(player) || player.f_36096_ != player.f_36095_) return;
        switch (action) {
            case 0 -> attack(player, state, now);
            case 2 -> start(player, state, now, false);
            case 3 -> start(player, state, now, true);
            default -> { }
        }
    }

    /**
     * Key 2 starts the ride; key 3 starts the court when chosen and the garden otherwise. Starting
     * is refused during a beat or on cooldown, and each skill checks its own lock id.
     */
    private static void start(ServerPlayer player, LanceState state, long now, boolean alternate) {
        if (state.beat != null || cooldownLeft(player) > 0) return;
        LanceSkill skill;
        if (!alternate) {
            if (!ActionLockManager.canStart(player, KEY + ".ride")) return;
            skill = ChosenRide.begin(player, now);
        } else if (chosen(player) > 0) {
            if (!ActionLockManager.canStart(player, KEY + ".court")) return;
            skill = CourtOfHonor.begin(player, now);
        } else {
            if (!ActionLockManager.canStart(player, KEY + ".garden")) return;
            skill = GardenFlurry.begin(player, now);
        }
        // A null from begin means the skill declined to start; nothing is recorded and no state
        // changes.
        if (skill == null) return;
        TrainingGroundManager.recordCast(player, skill instanceof ChosenRide ? "lance.ride"
                : skill instanceof CourtOfHonor ? "lance.court" : "lance.garden");
        state.skill = skill;
        // Clears held and queued attack input so a press made before the skill does not chain a
        // beat after it.
        state.attackHeld = false;
        state.queued = false;
        player.m_5810_();
        // Forced, so the HUD shows the new skill on the same tick.
        sync(player, state, true);
    }

    private static void attack(ServerPlayer player, LanceState state, long now) {
        // A press during a beat only queues; tickCombo decides at the beat's end whether to chain.
        if (state.beat != null) {
            state.queued = true;
            return;
        }
        if (!ActionLockManager.canStart(player, COMBO_LOCK)) return;
        // Continues the chain only inside the combo window opened when the last beat ended; any
        // later press, or the first one, starts again at FLICK.
        LanceMove next = state.lastBeat != null && now <= state.comboExpires
                ? state.lastBeat.next() : LanceMove.FLICK;
        begin(player, state, next, now);
    }

    private static void begin(ServerPlayer player, LanceState state, LanceMove beat, long now) {
        state.beat = beat;
        state.beatStart = now;
        state.queued = false;
        // Damage basis is captured once per beat, so all hits of the beat use the value from its
        // start.
        state.panel = panel(player);
        ActionLockManager.register(player, comboLock(state));
        player.m_5810_();
        // The lunge is added to velocity, horizontal only, and only while on the ground.
        if (beat.step > 0.0D && player.m_20096_()) {
            Vec3 push = flatLook(player).m_82490_(beat.step);
            player.m_20256_(player.m_20184_().m_82520_(push.f_82479_, 0.0D, push.f_82481_));
            player.f_19864_ = true;
        }
        visual(player, beat.action);
        TrainingGroundManager.recordCast(player, "lance.swing");
        // This pitch rises with the beat's ordinal plus up to 0.08 of random jitter, so successive
        // beats sound distinct.
        float pitch = 0.85F + beat.ordinal() * 0.06F + player.m_217043_().m_188501_() * 0.08F;
        player.m_9236_().m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                SoundEvents.f_11674_, SoundSource.PLAYERS, 0.8F, 1.3F + beat.ordinal() * 0.05F);
        player.m_9236_().m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                SoundEvents.f_12317_, SoundSource.PLAYERS, beat.knockback > 0.0D ? 0.9F : 0.55F, pitch);
    }

    /**
     * The lock stays valid only while the player is alive, this exact state object is still the
     * one in STATES and a beat is running; a fresh state after logout therefore voids it.
     */
    private static ActionLockSource comboLock(LanceState owner) {
        return new ActionLockSource() {
            @Override
            public String id() {
                return COMBO_LOCK;
            }

            @Override
            public int priority() {
                return 100;
            }

            @Override
            public boolean closesContainers() {
                return false;
            }

            @Override
            public boolean isStillValid(ServerPlayer player) {
                return player.m_6084_() && STATES.get(player.m_20148_()) == owner && owner.beat != null;
            }
        };
    }

    /**
     * Hits are checked before the end test, so a hit frame on the beat's last tick still lands.
     */
    private static void tickCombo(ServerPlayer player, LanceState state, long now) {
        LanceMove beat = state.beat;
        int elapsed = (int)(now - state.beatStart);
        if (beat.hitsAt(elapsed)) swing(player, state, beat);
        if (elapsed < beat.length()) return;
        // At the end: remember the beat for next(), open the combo window, release the lock, then
        // chain if attack is held or was queued, the lance is held and the lock allows it.
        state.lastBeat = beat;
        state.beat = null;
        state.comboExpires = now + LanceRules.COMBO_RESET_TICKS;
        ActionLockManager.remove(player, COMBO_LOCK);
        if ((state.attackHeld || state.queued) && holding(player)
                && ActionLockManager.canStart(player, COMBO_LOCK)) {
            begin(player, state, beat.next(), now);
        }
        // A queued press that did not lead to a chain is dropped here rather than carried to a
        // later beat.
        state.queued = false;
    }

    private static void swing(ServerPlayer player, LanceState state, LanceMove beat) {
        Vec3 look = flatLook(player);
        // Search radius for the coarse pass: reach, plus spread for front circles, plus a margin
        // of 1; inShape then applies the exact shape using the target's half width.
        double radius = beat.reach + (beat.shape == LanceMove.Shape.FRONT_CIRCLE ? beat.spread : 0.0D) + 1.0D;
        boolean hit = false;
        List<LivingEntity> targets = new ArrayList<>();
        for (LivingEntity target : around(player, player.m_20182_(), radius, 1.5D, 3.5D)) {
            if (!beat.inShape(target.m_20185_() - player.m_20185_(), target.m_20189_() - player.m_20189_(),
                    look.f_82479_, look.f_82481_, target.m_20205_() / 2.0F)) continue;
            if (!player.m_142582_(target)) continue;
            targets.add(target);
        }
        // Targets are gathered before any damage, so the count-based factor from LanceRules.lone
        // applies to every target of the swing.
        double lone = LanceRules.lone(targets.size());
        for (LivingEntity target : targets) {
            if (!strike(player, target, state.panel * beat.multiplier * lone,
                    "swing." + beat.name().toLowerCase(Locale.ROOT))) continue;
            hit = true;
            if (beat.knockback > 0.0D || beat.lift > 0.0D) {
                // Front circles throw targets away from a point spread ahead of the player rather
                // than from the player.
                throwFrom(target, beat.shape == LanceMove.Shape.FRONT_CIRCLE
                        ? player.m_20182_().m_82549_(look.m_82490_(beat.spread))
                        : player.m_20182_(), beat.knockback, beat.lift);
            }
        }
        if (hit) {
            player.m_9236_().m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                    SoundEvents.f_12316_, SoundSource.PLAYERS, 0.6F, 1.1F + beat.ordinal() * 0.05F);
        }
        if (beat == LanceMove.PLANT) {
            player.m_9236_().m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                    SoundEvents.f_11668_, SoundSource.PLAYERS, 0.35F, 1.6F);
        }
    }

    @SubscribeEvent
    public static void tick(TickEvent.PlayerTickEvent event) {
        // Runs once per tick at END, and only for server players.
        if (event.phase != TickEvent.Phase.END
                || !(event.player instanceof ServerPlayer player)) return;
        LanceState state = STATES.get(player.m_20148_());
        // A state is created only once the lance is held, so players who never hold it get no
        // entry.
        if (state == null) {
            if (!holding(player)) return;
            state = state(player);
        }
        long now = now(player);
        if (state.skill != null) {
            state.skill.tick(player, state, now);
            if (state.skill.done()) finish(player, state, false);
        }
        if (state.beat != null) {
            // Dying or switching away from the lance cancels the beat and its lock with no combo
            // window.
            if (!player.m_6084_() || !holding(player)) {
                state.beat = null;
                ActionLockManager.remove(player, COMBO_LOCK);
            } else {
                tickCombo(player, state, now);
            }
        }
        // Unforced; sync decides whether anything changed enough to send.
        sync(player, state, false);
    }

    /**
     * The skill is cleared before end runs, so a nested finish or abort during end finds no skill
     * and returns.
     */
    private static void finish(ServerPlayer player, LanceState state, boolean aborted) {
        LanceSkill skill = state.skill;
        if (skill == null) return;
        state.skill = null;
        skill.end(player, state, aborted);
        sync(player, state, true);
    }

    /**
     * Builds the full state packet and sends it only when forced or a shown field differs from the
     * last one sent.
     */
    static void sync(ServerPlayer player, LanceState state, boolean force) {
        long now = now(player);
        LanceSkill.Hud hud = new LanceSkill.Hud();
        if (state.skill != null) state.skill.describe(hud, now);
        LancePackets.State current = new LancePackets.State(chosen(player), cooldownLeft(player),
                Math.max(1, data(player).m_128451_("cooldownTotal")),
                state.skill == null ? 0 : state.skill.id(), hud.stage, hud.jumps, hud.waves, hud.kills,
                hud.shield, hud.shieldMax, hud.valor, hud.constancy,
                state.skill == null ? -1 : player.m_150109_().f_35977_, hud.remaining);
        LancePackets.State last = state.lastSent;
        boolean send = force || current.chosen() != last.chosen()
                || current.skill() != last.skill() || current.stage() != last.stage()
                || current.jumps() != last.jumps() || current.waves() != last.waves()
                || current.kills() != last.kills()
                || Math.abs(current.shield() - last.shield()) > 0.01F
                || current.valor() != last.valor() || current.constancy() != last.constancy()
                || current.lockedSlot() != last.lockedSlot()
                || current.cooldown() > last.cooldown() - (now - state.lastSentAt) + 2L
                || (state.skill != null && now - state.lastSentAt >= 20L);
        if (!send) return;
        state.lastSent = current;
        state.lastSentAt = now;
        ModMessages.sendToPlayer(current, player);
    }

    @Nullable
    private static LanceSkill skill(Entity entity) {
        LanceState state = entity instanceof ServerPlayer player ? STATES.get(player.m_20148_()) : null;
        return state == null ? null : state.skill;
    }

    @Nullable
    private static CourtOfHonor court(Entity entity) {
        return skill(entity) instanceof CourtOfHonor skill ? skill : null;
    }

    private static boolean riding(Entity entity) {
        return skill(entity) instanceof ChosenRide;
    }

    /**
     * Runs early. During ride or court, damage of the one checked type is cancelled. Damage in the
     * checked tag is cancelled during those skills or while the time is before fallSafeUntil. By
     * operator precedence these two conditions are ORed.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void guard(LivingHurtEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        LanceState state = STATES.get(player.m_20148_());
        if (state == null) return;
        DamageSource source = event.getSource();
        boolean special = state.skill instanceof ChosenRide || state.skill instanceof CourtOfHonor;
        if (special && source.m_276093_(DamageTypes.f_268612_)
                || (source.m_269533_(DamageTypeTags.f_268549_)
                && (special || now(player) < state.fallSafeUntil))) {
            event.setCanceled(true);
        }
    }

    /**
     * Adjusts a hit in three independent ways; several can apply to the same hit.
     */
    @SubscribeEvent
    public static void hurt(LivingHurtEvent event) {
        Entity source = event.getSource().m_7639_();
        CourtOfHonor honor = court(source);
        // An attacker whose court holds valor deals 1.4 times as much, e.g. 10 becomes 14.
        if (honor != null && honor.valorStanding()) event.setAmount(event.getAmount() * 1.4F);
        // Marks a player placed on an attacker reduce what that attacker deals to that player.
        if (event.getEntity() instanceof ServerPlayer owner && source instanceof LivingEntity attacker) {
            int marks = FragranceMarks.stacks(attacker, owner.m_20148_(), now(owner));
            if (marks > 0) {
                DamageMitigation.scale(event, (float)LanceRules.fragranceFactor(marks));
            }
        }
        // Marks a player placed on a target increase what that player deals to it.
        if (source instanceof ServerPlayer owner && event.getEntity() != owner) {
            int marks = FragranceMarks.stacks(event.getEntity(), owner.m_20148_(), now(owner));
            if (marks > 0) {
                event.setAmount(event.getAmount()
                        * (float)LanceRules.fragranceTakenFactor(marks));
            }
        }
    }

    /**
     * Runs late on final damage. Both reductions multiply, but a state holds one skill, so only
     * one applies at a time; constancy turns 10 into 6.
     */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void reduce(LivingDamageEvent event) {
        if (!DamageMitigation.canScale(event)) return;
        if (riding(event.getEntity())) DamageMitigation.scale(event, LanceRules.RIDE_DAMAGE_TAKEN);
        CourtOfHonor honor = court(event.getEntity());
        if (honor != null && honor.constancyStanding()) DamageMitigation.scale(event, 0.6F);
    }

    public static boolean courtShielding(Entity target) {
        CourtOfHonor honor = court(target);
        return honor != null && honor.shielding();
    }

    /**
     * A court is found only for a ServerPlayer, so the cast holds. The full amount is echoed
     * first, then the shield absorbs and the remainder passes to the stasis armor.
     */
    public static void answer(LivingDamageEvent event) {
        CourtOfHonor honor = court(event.getEntity());
        if (honor == null || event.getAmount() <= 0.0F) return;
        ServerPlayer wearer = (ServerPlayer)event.getEntity();
        honor.echo(wearer, event.getAmount());
        if (honor.shielding()) {
            float remaining = honor.absorb(wearer, event.getAmount());
            event.setAmount(StasisArmorHandler.absorbAfterCourt(wearer, event.getSource(), remaining));
        }
        LanceState state = STATES.get(wearer.m_20148_());
        if (state != null) sync(wearer, state, false);
    }

    /**
     * Parries at most once per beat, because parriedBeat stores the start tick of the beat that
     * already parried. The attack must land inside the beat's parry frames and pass
     * GuanlanCombat.canParry.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void parry(LivingAttackEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || event.getAmount() <= 0.0F) return;
        LanceState state = STATES.get(player.m_20148_());
        if (state == null || state.beat == null || state.parriedBeat == state.beatStart
                || !holding(player)) return;
        if (!state.beat.parriesAt((int)(now(player) - state.beatStart))) return;
        DamageSource source = event.getSource();
        if (!GuanlanCombat.canParry(player, source)) return;
        // The attacker is the causing entity, or else the direct one; self-inflicted attacks are
        // never parried.
        Entity attacker = source.m_7639_() != null ? source.m_7639_() : source.m_7640_();
        if (attacker == player) return;
        state.parriedBeat = state.beatStart;
        event.setCanceled(true);
        ParryLedger.record(player);
        if (attacker instanceof LivingEntity living && harmable(player, living)) mark(player, living);
        ServerLevel level = player.m_284548_();
        Vec3 point = player.m_20182_().m_82549_(flatLook(player).m_82490_(0.8D))
                .m_82520_(0.0D, 1.3D, 0.0D);
        level.m_8767_(ParticleTypes.f_123797_, point.f_82479_, point.f_82480_, point.f_82481_,
                18, 0.3D, 0.3D, 0.3D, 0.5D);
        level.m_8767_(ParticleTypes.f_123810_, point.f_82479_, point.f_82480_, point.f_82481_,
                10, 0.2D, 0.3D, 0.2D, 0.08D);
        level.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                SoundEvents.f_12346_, SoundSource.PLAYERS, 1.1F, 0.9F);
        level.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                SoundEvents.f_11668_, SoundSource.PLAYERS, 0.3F, 1.9F);
        level.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                SoundEvents.f_11699_, SoundSource.PLAYERS, 0.7F, 1.7F);
        // Cue kind 1 with value 0 lets the owner and trackers play the parry effect.
        cue(player, 1, 0);
    }

    @SubscribeEvent
    public static void knockback(LivingKnockBackEvent event) {
        // An active court makes its holder immune to knockback.
        if (court(event.getEntity()) != null) event.setCanceled(true);
    }

    @SubscribeEvent
    public static void death(LivingDeathEvent event) {
        // A dying player loses any skill or beat in progress.
        if (event.getEntity() instanceof ServerPlayer player) {
            abort(player);
            return;
        }
        CourtOfHonor honor = court(event.getSource().m_7639_());
        if (honor == null || !(event.getSource().m_7639_() instanceof ServerPlayer owner)) return;
        // Kill credit waits for confirmation and counts only if the owner is still alive and the
        // same court instance is still active then.
        DeathConfirmation.after(event, () -> {
            if (owner.m_6084_() && court(owner) == honor) honor.killed(owner);
        });
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void mount(EntityMountEvent event) {
        // Dismounting the steed is blocked during the ride until the ride is releasing.
        if (!event.isMounting() && event.getEntityBeingMounted() instanceof ChosenSteedEntity) {
            if (skill(event.getEntityMounting()) instanceof ChosenRide ride && !ride.releasing()) {
                event.setCanceled(true);
            }
        }
    }

    /**
     * These four handlers cancel vanilla attacks and block or entity interactions while the lance
     * is held, so only the packet input path drives its combat.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void vanillaAttack(AttackEntityEvent event) {
        if (holding(event.getEntity())) event.setCanceled(true);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void vanillaBlock(PlayerInteractEvent.LeftClickBlock event) {
        if (holding(event.getEntity())) event.setCanceled(true);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void vanillaUseBlock(PlayerInteractEvent.RightClickBlock event) {
        if (holding(event.getEntity())) event.setCanceled(true);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void vanillaUseEntity(PlayerInteractEvent.EntityInteract event) {
        if (holding(event.getEntity())) event.setCanceled(true);
    }

    /**
     * Ends any skill as aborted, drops the beat and its lock and clears held input; the state
     * itself stays in the map.
     */
    static void abort(ServerPlayer player) {
        LanceState state = STATES.get(player.m_20148_());
        if (state == null) return;
        finish(player, state, true);
        if (state.beat != null) {
            state.beat = null;
            ActionLockManager.remove(player, COMBO_LOCK);
        }
        state.attackHeld = false;
    }

    @SubscribeEvent
    public static void login(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) restore(player);
    }

    @SubscribeEvent
    public static void respawn(PlayerEvent.PlayerRespawnEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) restore(player);
    }

    /**
     * Forced, so cooldown changes made elsewhere reach the HUD immediately.
     */
    public static void refreshCooldownHud(ServerPlayer player) {
        sync(player, state(player), true);
    }

    /**
     * Reapplies the vanilla cooldown from the persisted deadline, since only the deadline is
     * stored, then forces a full sync.
     */
    private static void restore(ServerPlayer player) {
        int left = cooldownLeft(player);
        if (left > 0) player.m_36335_().m_41524_(MyMod.WE_CAN_CHANGE_EVERYTHING.get(), left);
        sync(player, state(player), true);
    }

    @SubscribeEvent
    public static void clonePlayer(PlayerEvent.Clone event) {
        // Merges a copy of the old player's lance compound into the new player's, carrying the
        // chosen level and cooldown total over.
        data(event.getEntity()).m_128391_(data(event.getOriginal()).m_6426_());
    }

    @SubscribeEvent
    public static void dimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        // A dimension change aborts any skill or beat in progress.
        if (event.getEntity() instanceof ServerPlayer player) abort(player);
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // Aborts before removal so the skill's end and lock release run while the state is
            // still found.
            abort(player);
            STATES.remove(player.m_20148_());
        }
    }

    @SubscribeEvent
    public static void stopped(ServerStoppedEvent event) {
        // Drops every runtime state; persisted NBT is unaffected.
        STATES.clear();
    }

    /**
     * Feeds input with the sequence just after the stored lastSequence, bypassing the client
     * packet.
     */
    public static void previewInput(ServerPlayer player, int action) {
        input(player, action, state(player).lastSequence + 1L);
    }

    /**
     * Applies a blow to an active court like answer does, but with no damage event and nothing
     * returned.
     */
    public static void previewBlow(ServerPlayer player, float amount) {
        LanceState state = state(player);
        if (!(state.skill instanceof CourtOfHonor honor)) return;
        honor.echo(player, amount);
        honor.absorb(player, amount);
        sync(player, state, false);
    }

    /**
     * Writes the value unclamped, though readers clamp it, plays no sound and clears the skill
     * cooldown outright.
     */
    public static void previewChosen(ServerPlayer player, int added) {
        data(player).m_128405_("chosen", added);
        PersistedCooldowns.setDeadline(player, "fantasyweapons:lance_skill", 0L);
        player.m_36335_().m_41527_(MyMod.WE_CAN_CHANGE_EVERYTHING.get());
        sync(player, state(player), true);
    }
}
