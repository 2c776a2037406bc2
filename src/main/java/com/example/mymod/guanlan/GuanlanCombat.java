/*
 * Runs server-side combat for a held GuanlanItem. Player input starts a slash or a still stance
 * and registers an action lock. The player tick then drives the phase timers, fires slash hits and
 * counter attacks, and finally releases the lock and sets a cooldown. A hurt event that arrives
 * while the player is waiting is parried: stored waves are turned into a counter whose strength,
 * direction and form are held in a per-player GuanlanState. Waves, counter form and a pending flag
 * are kept in persistent NBT under KEY, transient state lives in STATES, and changes reach clients
 * through sync and visual.
 */
package com.example.mymod.guanlan;

import com.example.mymod.ModDamageSources;
import com.example.mymod.MyMod;
import com.example.mymod.action.ActionLockManager;
import com.example.mymod.action.ActionLockSource;
import com.example.mymod.codex.concept.ConceptDeconstructionService;
import com.example.mymod.combat.CombatTargetingService;
import com.example.mymod.combat.DamageMitigation;
import com.example.mymod.combat.DamageTraits;
import com.example.mymod.combat.ExecutionDamageTraits;
import com.example.mymod.combat.ParryLedger;
import com.example.mymod.combat.PlayerAttackDamageService;
import com.example.mymod.combat.UnifiedDamageService;
import com.example.mymod.doria.DoriaSanctuaryRules;
import com.example.mymod.kingarmor.boss.NewKingEncounterManager;
import com.example.mymod.networking.GuanlanStatePacket;
import com.example.mymod.networking.GuanlanVisualPacket;
import com.example.mymod.networking.ModMessages;
import com.example.mymod.playerdata.PersistedCooldowns;
import com.example.mymod.server.DelayedTaskScheduler;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Server judgment combining wave gain, parry, reduction, counter and cooldown. */
@Mod.EventBusSubscriber(modid = "fantasyweapons")
public final class GuanlanCombat {
    /**
     * One identifier used for several things: the NBT subkey, the action-lock id, the
     * concept-level lookup and, with "_still" appended, the persisted cooldown key.
     */
    private static final String KEY = "fantasyweapons:guanlan";
    /**
     * Transient per-player state keyed by UUID. Entries are created lazily by state(), removed on
     * logout and cleared when the server stops. The lock source compares against this map by
     * identity, so replacing or removing an entry invalidates an active lock.
     */
    private static final Map<UUID, GuanlanState> STATES = new HashMap<>();
    /**
     * Fixed id for the modifier, so updatePoise can find and replace its own modifier instead of
     * stacking new ones.
     */
    private static final UUID POISE = UUID.fromString("943a8990-871f-4b20-9634-6fc334b80550");
    /**
     * Caps how many contact visual packets one attack sends. Damage still applies to every target
     * that qualifies.
     */
    private static final int MAX_CONTACT_BEATS = 6;
    /**
     * Damage types carrying this tag are rejected by canParry.
     */
    private static final TagKey<DamageType> ENVIRONMENT = TagKey.m_203882_(
            Registries.f_268580_, new ResourceLocation("fantasyweapons", "guanlan_unparryable"));

    private GuanlanCombat() {}

    /**
     * Every deadline here (phaseEnd, immuneUntil, hitAt and the cooldown deadline) is compared
     * against this one clock.
     */
    private static long now(ServerPlayer player) {
        return player.f_8924_.m_129783_().m_46467_();
    }

    private static boolean holding(ServerPlayer player) {
        return player.m_21205_().m_41720_() instanceof GuanlanItem;
    }

    /**
     * Returns the compound nested at PlayerPersisted then KEY, creating either level when absent,
     * so callers can read and write without null checks.
     */
    private static CompoundTag data(Player player) {
        CompoundTag root = player.getPersistentData();
        if (!root.m_128441_("PlayerPersisted")) root.m_128365_("PlayerPersisted", new CompoundTag());
        CompoundTag persisted = root.m_128469_("PlayerPersisted");
        if (!persisted.m_128441_(KEY)) persisted.m_128365_(KEY, new CompoundTag());
        return persisted.m_128469_(KEY);
    }

    /**
     * The stored integer passes through GuanlanRules.waves, the same call used when gains and
     * refunds are written back.
     */
    public static int waves(Player player) {
        return GuanlanRules.waves(data(player).m_128451_("waves"));
    }

    public static boolean circularCounter(Player player) {
        return data(player).m_128471_("circularCounter");
    }

    /** Switches between circular and linear counter once the concept level reaches 6. */
    public static void toggleCounterForm(ServerPlayer player) {
        // Below concept level 6 the call does nothing. The flipped flag only matters at parry
        // time, where counterLinear needs attunement 6 and a non-circular form.
        if (ConceptDeconstructionService.level(player, KEY) < 6) return;
        data(player).m_128379_("circularCounter", !circularCounter(player));
        sync(player, state(player));
    }

    /**
     * Creates the entry on first use; isWaiting and tick read with get so that they do not create
     * one.
     */
    private static GuanlanState state(ServerPlayer player) {
        return STATES.computeIfAbsent(player.m_20148_(), id -> new GuanlanState());
    }

    /**
     * A missing entry means not waiting. Otherwise the stance window must be open, the item held
     * and the alive check passed.
     */
    public static boolean isWaiting(ServerPlayer player) {
        GuanlanState state = STATES.get(player.m_20148_());
        return state != null && state.waiting(now(player))
                && holding(player) && player.m_6084_();
    }

    /**
     * Input is dropped silently if the player fails the alive or holding checks, if m_5833_ is
     * true, or if f_36096_ and f_36095_ differ.
     */
    public static void input(ServerPlayer player, boolean anticipation, long input) {
        if (!player.m_6084_() || player.m_5833_() || !holding(player)
                || player.f_36096_ != player.f_36095_) return;
        if (!ActionLockManager.canStart(player, KEY)) return;
        GuanlanState state = state(player);
        // state.accept decides from the input value whether to handle it at all.
        if (!state.accept(input)) return;
        long now = now(player);
        // A slash input arriving mid-slash may be queued. tick then starts that slash once the
        // current phase ends, so nothing begins here.
        if (!anticipation && state.queueSlash(now)) return;
        // Anticipation tries the still stance against the persisted cooldown deadline; any other
        // input tries a slash.
        boolean accepted = anticipation
                ? state.still(now, PersistedCooldowns.deadline(player, KEY + "_still"))
                : state.slash(now);
        if (accepted) begin(player, state, anticipation);
    }

    /**
     * Only a still stance sets "pending", so a logout during the stance still costs a cooldown at
     * the next login. The encounter id stored here lets tick abort when that encounter's scope
     * ends, and the panel is snapshotted here for the slash damage.
     */
    private static void begin(ServerPlayer player, GuanlanState state, boolean anticipation) {
        if (anticipation) data(player).m_128379_("pending", true);
        state.lockedSlot = player.m_150109_().f_35977_;
        state.encounterId = NewKingEncounterManager.activeEncounterId(player.m_20148_()).orElse(null);
        state.panel = panel(player);
        ActionLockManager.register(player, lock(state));
        player.m_5810_();
        visual(player, state, anticipation ? 1 : 0);
        sync(player, state);
    }

    /**
     * Action codes used in this class: 0 slash start, 1 still start, 2 parry, 3 counter swing, 4
     * end or abort, and 5 (sent by contact) a hit. For 2 and 3 the packet carries counter values;
     * for the others it carries combo and current waves.
     */
    private static void visual(ServerPlayer player, GuanlanState state, int action) {
        visual(player, state, action, 0F);
    }

    private static void visual(ServerPlayer player, GuanlanState state, int action, float keep) {
        boolean motion = action == 2 || action == 3;
        // For motion actions, action2 is 6 only when attunement 6 is present and the counter is
        // circular, and 0 otherwise; for the other actions it is the combo.
        int action2 = motion
                ? GuanlanAttunements.has(state.counterMask, 6) && !state.counterLinear ? 6 : 0
                : state.combo;
        ModMessages.sendToTrackingAndSelf(new GuanlanVisualPacket(
                player.m_19879_(), action, action2,
                motion ? state.counterWaves : waves(player), player.m_20182_(),
                motion
                    ? (float) Math.toDegrees(Math.atan2(-state.counterDirection.f_82479_,
                        state.counterDirection.f_82481_))
                    : player.m_146908_(),
                motion && state.counterLinear, keep), player);
    }

    private static void contact(ServerPlayer player, GuanlanState state,
                                LivingEntity target, boolean counter) {
        // The hit visual is placed at the centre of the target's box, with yaw measured from the
        // player's eye position to that point.
        Vec3 hit = target.m_20191_().m_82399_();
        Vec3 direction = hit.m_82546_(player.m_146892_());
        float yaw = (float) Math.toDegrees(Math.atan2(-direction.f_82479_,
                direction.f_82481_));
        ModMessages.sendToTrackingAndSelf(new GuanlanVisualPacket(player.m_19879_(), 5,
                counter ? 0 : state.combo, waves(player), hit, yaw,
                counter && state.counterLinear), player);
    }

    /**
     * The lock stays valid while the player is alive, the same state object is still mapped and
     * the phase is not IDLE. Slot locking and container closing apply only while state.locked().
     */
    private static ActionLockSource lock(GuanlanState state) {
        return new ActionLockSource() {
            public String id() { return KEY; }
            public int priority() { return 110; }
            public boolean isStillValid(ServerPlayer player) {
                return player.m_6084_() && STATES.get(player.m_20148_()) == state
                        && state.phase != GuanlanState.Phase.IDLE;
            }
            public int lockedHotbarSlot(ServerPlayer player) {
                return state.locked() ? state.lockedSlot : -1;
            }
            public boolean closesContainers() { return state.locked(); }
        };
    }

    /**
     * Damage base is the attribute value plus the flat bonus plus 0.5×sweep+0.5 when sweep is
     * above 0. For example, sweep 3 adds 2.0 and sweep 0 adds nothing.
     */
    private static double panel(ServerPlayer player) {
        ItemStack stack = player.m_21205_();
        int sweep = stack.getEnchantmentLevel(Enchantments.f_44977_);
        return player.m_21133_(Attributes.f_22281_)
                + PlayerAttackDamageService.collectFlatBaseBonus(player, stack)
                + (sweep > 0 ? 0.50D * sweep + 0.50D : 0D);
    }

    public static boolean canParry(ServerPlayer player, DamageSource source) {
        // Checks run in order: unmitigable damage, the tag, tribulation lightning, then execution.
        // Any match blocks the parry.
        if (DamageTraits.unmitigable(source)) return false;
        boolean unparryable = source.m_269533_(ENVIRONMENT)
                || source.m_276093_(ModDamageSources.TRIBULATION_LIGHTNING)
                || ExecutionDamageTraits.qualifiesExecution(source, player);
        if (unparryable) return false;
        // Damage of type f_268515_ is parryable only when m_7639_ returns an entity; every other
        // type that reaches here is parryable.
        return !source.m_276093_(DamageTypes.f_268515_) || source.m_7639_() != null;
    }

    /**
     * Returns true when the hurt is already handled: it was already cancelled, an immunity window
     * absorbed it, or a parry succeeded.
     */
    public static boolean tryParry(LivingHurtEvent event) {
        if (event.isCanceled()) return true;
        if (event.getEntity() instanceof ServerPlayer player && event.getAmount() > 0F) {
            GuanlanState flash = STATES.get(player.m_20148_());
            // The immunity window comes from an earlier parry with attunement 1. It cancels any
            // positive damage except execution and does not need the stance, but attunement 1 is
            // checked again against the current mask.
            if (flash != null && now(player) < flash.immuneUntil
                    && GuanlanAttunements.has(GuanlanAttunements.mask(player), 1)
                    && !ExecutionDamageTraits.qualifiesExecution(event.getSource(), player)) {
                event.setCanceled(true);
                return true;
            }
        }
        // A parry needs positive damage, an open stance, a parryable source and permission from
        // the sanctuary rules.
        if (!(event.getEntity() instanceof ServerPlayer player) || event.getAmount() <= 0F
                || !isWaiting(player) || !canParry(player, event.getSource())
                || !DoriaSanctuaryRules.checkAttack(event.getSource(), player).allowed()) return false;
        GuanlanState state = state(player);
        // counterWaves, read below, is whatever state holds after this call.
        if (!state.parry(now(player), waves(player))) return false;
        // Panel and attunement mask are re-taken at parry time, so the counter uses these values
        // even if gear changes before it fires.
        state.panel = panel(player);
        state.counterMask = GuanlanAttunements.mask(player);
        state.counterLinear = GuanlanAttunements.has(state.counterMask, 6)
                && !circularCounter(player);
        state.counterKilled = false;
        if (GuanlanAttunements.has(state.counterMask, 1)) state.immuneUntil = now(player) + GuanlanRules.IMMUNITY_TICKS;
        // The attacker is the causing entity, or else the owner of the direct projectile. If the
        // attacker is itself a projectile, its owner is used for the ownership check.
        Entity attacker = event.getSource().m_7639_();
        if (attacker == null && event.getSource().m_7640_() instanceof Projectile projectile) {
            attacker = projectile.m_19749_();
        }
        Entity owner = attacker instanceof Projectile projectile ? projectile.m_19749_() : attacker;
        // True only when that owner is a living entity the player may harm; it feeds the cooldown
        // decision when the counter ends.
        state.counterOwnedAttack = owner instanceof LivingEntity living
                && CombatTargetingService.canHarm(player, living);
        // The counter points horizontally at the attacker and falls back to the player's look
        // vector when there is no attacker.
        state.counterDirection = GuanlanGeometry.horizontal(attacker == null
                ? player.m_20154_() : attacker.m_20182_().m_82546_(player.m_20182_()),
                player.m_146908_());
        // Only a living attacker that already carries this player's mark counts as marked.
        boolean primaryMark = attacker instanceof LivingEntity living && marked(player, living);
        state.counterConsumed = GuanlanAttunements.consumed(
                state.counterWaves, state.counterMask, primaryMark);
        // Waves left after the parry are counterWaves minus the amount consumed; for example, 8
        // waves with 5 consumed leaves 3.
        data(player).m_128405_("waves", state.counterWaves - state.counterConsumed);
        event.setCanceled(true);
        ParryLedger.record(player);
        // The parried damage amount is sent as the keep value.
        visual(player, state, 2, event.getAmount());
        sync(player, state);
        return true;
    }

    /**
     * Runs at highest priority so the parry cancels the damage before normal-priority handlers,
     * including reduction.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onHurt(LivingHurtEvent event) {
        tryParry(event);
    }

    /** Applied at NORMAL priority, after the HIGHEST-priority parry handler. */
    @SubscribeEvent(priority = EventPriority.NORMAL)
    public static void reduction(LivingHurtEvent event) {
        if (!DamageMitigation.canScale(event)) return;
        if (!(event.getEntity() instanceof ServerPlayer player) || !holding(player)) return;
        int mask = GuanlanAttunements.mask(player);
        // The scale is 1 minus 1% per wave; for example, 20 waves give 0.8 of the damage. It
        // applies only while holding and with attunement 2.
        if (GuanlanAttunements.has(mask, 2))
            DamageMitigation.scale(event, 1F - waves(player) * 0.01F);
    }

    /**
     * Marks are per player UUID and time-limited by GuanlanMarks; this read never creates the tag,
     * while mark() does.
     */
    private static boolean marked(ServerPlayer player, LivingEntity target) {
        return GuanlanMarks.active(target.getPersistentData()
                .m_128469_("fantasyweapons:guanlan_marks"), player.m_20148_(), now(player));
    }

    private static void mark(ServerPlayer player, LivingEntity target) {
        CompoundTag data = target.getPersistentData();
        if (!data.m_128441_("fantasyweapons:guanlan_marks"))
            data.m_128365_("fantasyweapons:guanlan_marks", new CompoundTag());
        GuanlanMarks.apply(data.m_128469_("fantasyweapons:guanlan_marks"),
                player.m_20148_(), now(player));
    }

    @SubscribeEvent
    public static void tick(TickEvent.PlayerTickEvent event) {
        // Only the END phase of server players is handled; poise is refreshed every tick, whatever
        // the phase.
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player)) return;
        updatePoise(player);
        GuanlanState state = STATES.get(player.m_20148_());
        // The first tick spent holding the item creates the state and syncs it, so the client has
        // a starting state.
        if (state == null) {
            if (!holding(player)) return;
            state = state(player);
            sync(player, state);
        }
        if (state.locked()) ActionLockManager.reconcile(player);
        // A phase tied to an encounter whose scheduler scope is gone is aborted.
        if (state.phase != GuanlanState.Phase.IDLE && state.encounterId != null
                && !DelayedTaskScheduler.isScopeActive(state.encounterId)) {
            abort(player);
            return;
        }
        if (!player.m_6084_() || !holding(player)) {
            if (state.phase != GuanlanState.Phase.IDLE) abort(player);
            return;
        }
        long now = now(player);
        // The slash hit fires once at hitAt; hitDone stops it repeating on later ticks.
        if (state.phase == GuanlanState.Phase.SLASH && !state.hitDone && now >= state.hitAt) {
            state.hitDone = true;
            attack(player, state, false);
        }
        // The counter attack lands at phaseEnd, while a still stance ends with only the end
        // visual.
        if (state.phase == GuanlanState.Phase.IDLE || now < state.phaseEnd) return;
        if (state.phase == GuanlanState.Phase.COUNTER) attack(player, state, true);
        else if (state.phase == GuanlanState.Phase.STILL) visual(player, state, 4);
        // These values are captured before the phase is reset to IDLE, which clears what locked()
        // reports.
        boolean locked = state.locked();
        boolean counter = state.phase == GuanlanState.Phase.COUNTER;
        boolean queued = state.phase == GuanlanState.Phase.SLASH && state.queued;
        state.phase = GuanlanState.Phase.IDLE;
        ActionLockManager.remove(player, KEY);
        // Only locking phases set a cooldown, and GuanlanAttunements.cooldown picks its length
        // from the counter outcome flags.
        if (locked) {
            cooldown(player, GuanlanAttunements.cooldown(state.counterMask,
                    state.counterKilled, counter, state.counterOwnedAttack,
                    state.counterHit));
        }
        state.counterOwnedAttack = false;
        state.counterHit = false;
        // A queued slash chains straight into the next one; begin syncs, so the sync below is
        // skipped.
        if (queued && ActionLockManager.canStart(player, KEY) && state.slash(now)) {
            begin(player, state, false);
            return;
        }
        state.queued = false;
        sync(player, state);
    }

    private static void attack(ServerPlayer player, GuanlanState state, boolean counter) {
        if (counter) visual(player, state, 3);
        boolean heaven = counter && state.counterLinear;
        // The linear counter's search range is the hypotenuse of HEAVEN_LENGTH and 2.5; other
        // attacks use a flat radius.
        double range = heaven ? Math.hypot(GuanlanRules.HEAVEN_LENGTH, 2.5D) : counter ? GuanlanRules.COUNTER_RADIUS : GuanlanRules.SLASH_RADIUS;
        Vec3 origin = player.m_20182_();
        Vec3 facing = player.m_20154_().m_82542_(1D, 0D, 1D).m_82541_();
        boolean hit = false;
        int legacyBeats = 0;
        int mask = counter ? state.counterMask : GuanlanAttunements.mask(player);
        // Candidates come from the player's box grown by range horizontally and 1.5 vertically,
        // limited to entities the player may harm.
        for (LivingEntity target : player.m_284548_().m_6443_(LivingEntity.class,
                player.m_20191_().m_82377_(range, 1.5D, range),
                candidate -> CombatTargetingService.canHarm(player, candidate))) {
            AABB box = target.m_20191_();
            // dx and dz are the gaps from the origin to the nearest box face, 0 when the origin is
            // inside that span. For a box spanning x 2..3, origin x 0 gives dx 2 and origin x 2.5
            // gives 0.
            double dx = Math.max(box.f_82288_ - origin.f_82479_,
                    Math.max(0D, origin.f_82479_ - box.f_82291_));
            double dz = Math.max(box.f_82290_ - origin.f_82481_,
                    Math.max(0D, origin.f_82481_ - box.f_82293_));
            if (heaven ? !GuanlanGeometry.inHeaven(origin, state.counterDirection, box)
                    : dx * dx + dz * dz > range * range) continue;
            Vec3 direction = box.m_82399_().m_82546_(player.m_20191_().m_82399_())
                    .m_82542_(1D, 0D, 1D);
            // A slash hits only targets in front, with a horizontal dot product of at least 0.35.
            // A target whose centre is almost on the player's (squared length ≤ 0.01) skips this
            // test, and a slash also requires m_142582_.
            if (!counter && (direction.m_82556_() > 0.01D
                    && direction.m_82541_().m_82526_(facing) < 0.35D)) continue;
            if (!counter && !player.m_142582_(target)) continue;
            // Read before this hit applies a new mark, so only a mark from an earlier hit counts.
            boolean marked = GuanlanAttunements.has(mask, 6) && marked(player, target);
            // Counter damage is the parry-time panel times multiplier(counterWaves, mask); a slash
            // uses the panel taken at begin.
            float value = (float) (counter
                    ? state.panel * GuanlanAttunements.multiplier(state.counterWaves, mask)
                    : state.panel);
            double armor = target.m_21133_(Attributes.f_22284_);
            // A marked, armoured target hit by a counter gets penetration min(1, 3/armor): armor
            // 10 gives 0.3 and armor 2 gives 1.0.
            double pierce = counter && marked && armor > 0D
                    ? Math.min(1D, 3D / armor)
                    : 0D;
            if (UnifiedDamageService.dealWithArmorPenetration(player, target,
                    player.m_269291_().m_269075_(player), value,
                    counter
                    ? heaven ? "guanlan.heaven" : "guanlan.counter"
                    : "guanlan.slash." + state.combo, true, pierce)) {
                hit = true;
                if (counter) state.counterHit = true;
                // legacyBeats counts successful hits, so only the first six send a contact visual.
                if (legacyBeats++ < MAX_CONTACT_BEATS)
                    contact(player, state, target, counter);
                if (GuanlanAttunements.has(mask, 6) && target.m_6084_())
                    mark(player, target);
                // A kill counts only when the target was marked before the hit.
                if (counter && marked && !target.m_6084_()) state.counterKilled = true;
                if (counter) {
                    // A target centred on the player has no push direction, so an angle of its id
                    // times 2.399963 radians is used instead, spreading stacked targets apart.
                    if (direction.m_82556_() < 1.0E-4D) {
                        double seed = target.m_19879_() * 2.399963D;
                        direction = new Vec3(Math.cos(seed), 0D, Math.sin(seed));
                    }
                    double waves = state.counterWaves;
                    // Push strength is 0.65 + waves×depth×0.35, with depth 0.10 plus 0.05 each for
                    // attunements 3 and 5. For example, 10 waves with both give 1.35; the upward
                    // push is always 0.18.
                    double depth = 0.10D
                            + (GuanlanAttunements.has(mask, 3) ? 0.05D : 0D)
                            + (GuanlanAttunements.has(mask, 5) ? 0.05D : 0D);
                    Vec3 push = direction.m_82541_().m_82490_(0.65D + waves * depth * 0.35D);
                    target.m_5997_(push.f_82479_, 0.18D, push.f_82481_);
                    target.f_19864_ = true;
                }
            }
        }
        // A slash gains waves once per attack rather than per target; a counter that hit may get a
        // refund of the consumed waves.
        if (!counter && hit) {
            data(player).m_128405_("waves", GuanlanRules.waves(
                    waves(player) + GuanlanAttunements.gain(mask)));
            sync(player, state);
        } else if (counter && hit) {
            int refund = GuanlanAttunements.refund(mask, true, state.counterConsumed);
            if (refund > 0) {
                data(player).m_128405_("waves", GuanlanRules.waves(waves(player) + refund));
                sync(player, state);
            }
        }
    }

    /**
     * Poise modifier is 0.01 per wave while alive, holding and with attunement 2, and 0 otherwise.
     */
    private static void updatePoise(ServerPlayer player) {
        AttributeInstance attribute = player.m_21051_(Attributes.f_22278_);
        if (attribute == null) return;
        double value = player.m_6084_() && holding(player)
                && GuanlanAttunements.has(GuanlanAttunements.mask(player), 2)
                ? waves(player) * 0.01D : 0D;
        AttributeModifier existing = attribute.m_22111_(POISE);
        // An unchanged value returns early. Otherwise the old modifier is removed and a new one
        // added only when positive, so at 0 none remains.
        if (existing != null && Math.abs(existing.m_22218_() - value) < 1.0E-9D) return;
        if (existing != null) attribute.m_22120_(POISE);
        if (value > 0D) {
            attribute.m_22118_(new AttributeModifier(POISE, "Guanlan wave poise", value,
                    AttributeModifier.Operation.ADDITION));
        }
    }

    /**
     * The default of 50 is used by abort and by a login with pending set.
     */
    private static void cooldown(ServerPlayer player) {
        cooldown(player, 50);
    }

    /**
     * Clears pending, writes the persisted still deadline and sets the item cooldown; a duration
     * of 0 or less removes it.
     */
    private static void cooldown(ServerPlayer player, int duration) {
        data(player).m_128473_("pending");
        PersistedCooldowns.setDeadline(player, KEY + "_still", now(player) + duration);
        if (duration > 0) player.m_36335_().m_41524_(MyMod.GUANLAN.get(), duration);
        else player.m_36335_().m_41527_(MyMod.GUANLAN.get());
    }

    /**
     * Resets transient combo and counter fields but keeps the STATES entry. The default cooldown
     * applies only when the aborted phase was locking.
     */
    private static void abort(ServerPlayer player) {
        GuanlanState state = STATES.get(player.m_20148_());
        if (state == null) return;
        visual(player, state, 4);
        if (state.locked()) cooldown(player);
        state.phase = GuanlanState.Phase.IDLE;
        state.combo = 0;
        state.queued = false;
        state.immuneUntil = 0L;
        state.counterOwnedAttack = false;
        state.counterHit = false;
        state.comboExpires = 0L;
        ActionLockManager.remove(player, KEY);
        sync(player, state);
    }

    /**
     * Remaining phase and cooldown times are clamped at 0 before sending.
     */
    private static void sync(ServerPlayer player, GuanlanState state) {
        ModMessages.sendToPlayer(new GuanlanStatePacket(waves(player), state.phase.ordinal(),
                state.combo, state.lockedSlot, Math.max(0L, state.phaseEnd - now(player)),
                Math.max(0L, PersistedCooldowns.deadline(player, KEY + "_still") - now(player)),
                circularCounter(player)), player);
    }

    @SubscribeEvent
    public static void login(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // A pending flag left by a stance cut short by logout costs the default cooldown.
            if (data(player).m_128471_("pending")) cooldown(player);
            restore(player);
        }
    }

    /**
     * Remaining ticks come from the stored "cooldown" long minus now, clamped to between 0 and
     * Integer.MAX_VALUE. The item cooldown is reapplied only when positive.
     */
    private static void restore(ServerPlayer player) {
        int duration = (int) Math.min(Integer.MAX_VALUE,
                Math.max(0L, data(player).m_128454_("cooldown") - now(player)));
        if (duration > 0) player.m_36335_().m_41524_(MyMod.GUANLAN.get(), duration);
        sync(player, state(player));
    }

    @SubscribeEvent
    public static void respawn(PlayerEvent.PlayerRespawnEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) restore(player);
    }

    @SubscribeEvent
    public static void clonePlayer(PlayerEvent.Clone event) {
        // Copies the whole compound from the old player to the new one, so waves, counter form and
        // pending survive the clone.
        data(event.getEntity()).m_128391_(data(event.getOriginal()).m_6426_());
    }

    @SubscribeEvent
    public static void death(LivingDeathEvent event) {
        // Death ends any active phase; the cooldown applies only when the phase was locking.
        if (event.getEntity() instanceof ServerPlayer player) abort(player);
    }

    @SubscribeEvent
    public static void dimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        // Changing dimension ends any active phase in the same way.
        if (event.getEntity() instanceof ServerPlayer player) abort(player);
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            abort(player);
            // Removed after abort, because abort needs the entry to send the final visual and
            // sync.
            STATES.remove(player.m_20148_());
        }
    }

    @SubscribeEvent
    public static void stopped(ServerStoppedEvent event) {
        // Server stop drops every transient state.
        STATES.clear();
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void vanillaAttack(AttackEntityEvent event) {
        // Vanilla attacks and block clicks are cancelled while holding the item, so its combat
        // runs only through input.
        if (event.getEntity().m_21205_().m_41720_() instanceof GuanlanItem) event.setCanceled(true);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void vanillaBlock(PlayerInteractEvent.LeftClickBlock event) {
        if (event.getEntity().m_21205_().m_41720_() instanceof GuanlanItem) event.setCanceled(true);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void vanillaUseBlock(PlayerInteractEvent.RightClickBlock event) {
        if (event.getEntity().m_21205_().m_41720_() instanceof GuanlanItem) event.setCanceled(true);
    }
}
