/*
 * Implements the time shield's rewind-and-repay ability on the server. A shield block rewinds the
 * player's other cooldowns. A damaging hit, taken while the shield is held and allowed by
 * KersainRules, starts an active phase: the hit is spared, effects are granted and the persistent
 * cooldown begins. While the phase is active, the per-player tick heals in pulses, turns healing
 * and queued debts into damage against nearby foes through repay, and ends the phase at full
 * health. In-memory State per UUID mirrors flags kept in the player's persistent NBT, so restore
 * can rebuild it; the PROBES stack lets damage and death events report back to the repay call that
 * caused them.
 */
package com.example.mymod.shield;

import com.example.mymod.baoshi.BaoshiLifeBridge;
import com.example.mymod.baoshi.BaoshiRuntime;
import com.example.mymod.codex.concept.ConceptDeconstructionService;
import com.example.mymod.combat.CombatTargetingService;
import com.example.mymod.combat.ExecutionDamageTraits;
import com.example.mymod.combat.UnifiedDamageService;

import java.util.ArrayDeque;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.advancements.Advancement;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.ShieldBlockEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fantasyweapons")
public final class TimeShieldHandler {
    public static final String ENTRY_ID = "fantasyweapons:time_shield";
    /**
     * NBT key holding the overworld game time at which the ability cooldown ends; package-private
     * so other classes in the package share it.
     */
    static final String COOLDOWN = "causality_until";
    private static final String DATA = "fantasyweapons:kersain";
    /**
     * Per-player state; entries are created on activation or on recorded attacks, and removed on
     * death, logout, clone, server stop, or when inactive with no recent attackers.
     */
    private static final Map<UUID, State> STATES = new HashMap<>();
    /**
     * Repayments in progress, innermost on top; recordDamage and death match only the top probe,
     * by identity of target and source.
     */
    private static final Deque<RepaymentProbe> PROBES = new ArrayDeque<>();

    private TimeShieldHandler() {
    }

    /**
     * Uses the overworld clock, so every stored deadline compares on one timeline whatever
     * dimension the player is in.
     */
    static long now(ServerPlayer player) {
        return player.f_8924_.m_129783_().m_46467_();
    }

    /**
     * Returns the live child compound, creating it on first access, so writes to the result are
     * kept with the player.
     */
    static CompoundTag persistent(ServerPlayer player) {
        CompoundTag top = player.getPersistentData();
        if (!top.m_128441_(DATA)) {
            CompoundTag data = new CompoundTag();
            // Carries over the remaining time of the legacy cooldown key
            if (top.m_128441_("guardian_lightCooldown")) {
                // The legacy stamp plus 1200 ticks is its expiry; for example, stamp 5000 and
                // level time 5800 leave 400 ticks, so the new deadline is now + 400.
                long remaining = Math.max(0, top.m_128454_("guardian_lightCooldown") + 1200L
                        - player.m_9236_().m_46467_());
                data.m_128356_(COOLDOWN, now(player) + remaining);
            }
            top.m_128365_(DATA, data);
        }
        return top.m_128469_(DATA);
    }

    /**
     * Branch numbers 1 to 6 of this entry each gate one extra behaviour below.
     */
    static boolean attuned(ServerPlayer player, int branch) {
        return ConceptDeconstructionService.active(player, ENTRY_ID, branch);
    }

    /**
     * Checks both hands; only starting the active phase uses this, while onBlock checks the item
     * actually in use.
     */
    private static boolean held(ServerPlayer player) {
        return player.m_21205_().m_41720_() instanceof TimeShieldItem
                || player.m_21206_().m_41720_() instanceof TimeShieldItem;
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onBlock(ShieldBlockEvent event) {
        // Only server players blocking a positive amount with this shield as the item in use are
        // handled.
        if (!(event.getEntity() instanceof ServerPlayer player)
                || event.getBlockedDamage() <= 0
                || !(player.m_21211_().m_41720_() instanceof TimeShieldItem)) {
            return;
        }
        CompoundTag data = persistent(player);
        long now = now(player);
        // The deadline is stored before rewinding, so at most one rewind happens per
        // REWIND_INTERVAL ticks even when nothing is rewound.
        if (now < data.m_128454_("rewind_until")) {
            return;
        }
        data.m_128356_("rewind_until", now + KersainRules.REWIND_INTERVAL);
        // Rewinds other cooldowns by 0.1, or 0.125 with branch 3; a false result with branch 1
        // stores "spare", which tick later spends as a 0.2 reduction on the first collected entry.
        if (!KersainCooldowns.rewind(player, attuned(player, 3) ? 0.125 : 0.1)
                && attuned(player, 1)) {
            data.m_128379_("spare", true);
        }
        if (attuned(player, 3)) {
            repairWeakestArmor(player);
        }
        KersainPresentation.cue(player, KersainPresentationRules.Cue.REWIND);
    }

    /**
     * Handles a positive, finite hit on a living server player: it either starts the active phase
     * or, once active, applies the branch 4 break.
     */
    public static void onDamage(LivingDamageEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)
                || !player.m_6084_() || event.getAmount() <= 0
                || !Float.isFinite(event.getAmount())) {
            return;
        }
        // Rebuilds in-memory state from NBT first, so a phase that was active before a relog is
        // still treated as active.
        restore(player, persistent(player), now(player));
        State state = STATES.get(player.m_20148_());
        boolean body = BaoshiLifeBridge.active(player);
        // While BaoshiLifeBridge is active, only branch 2 players continue, and only for hits
        // below current health.
        if (body && (!attuned(player, 2) || event.getAmount() >= player.m_21223_())) {
            return;
        }
        if (ExecutionDamageTraits.bypassesPersistentImmortality(event)) {
            return;
        }
        if (state == null || !state.active) {
            // Starting requires the shield in a hand and shouldBegin given health, max health,
            // amount and the ticks left on the cooldown, which go negative once it has expired.
            if (!held(player) || !KersainRules.shouldBegin(player.m_21223_(),
                    player.m_21233_(), event.getAmount(), false, false,
                    persistent(player).m_128454_(COOLDOWN) - now(player))) {
                return;
            }
            boolean lethal = event.getAmount() >= player.m_21223_();
            // Fields are reset and mirrored into NBT so that restore can rebuild them later.
            state = STATES.computeIfAbsent(player.m_20148_(), unused -> new State());
            state.active = true;
            state.fourthUsed = false;
            persistent(player).m_128379_("active", true);
            persistent(player).m_128379_("fourth_used", false);
            state.aggressor = aggressor(event);
            if (state.aggressor != null) state.recent.put(state.aggressor, now(player));
            state.nextPulse = now(player) + KersainRules.PULSE_TICKS;
            // Cooldown length depends on branch 5; both the deadline and the length are stored.
            persistent(player).m_128356_(COOLDOWN, now(player)
                    + KersainRules.cooldown(attuned(player, 5)));
            persistent(player).m_128405_("cooldown_duration", KersainRules.cooldown(attuned(player, 5)));
            // With the body bridge active the hit is left unchanged; otherwise sparedDamage
            // reduces it based on current health.
            if (!body) {
                event.setAmount(KersainRules.sparedDamage(player.m_21223_(), event.getAmount()));
            }
            player.m_7292_(new MobEffectInstance(MobEffects.f_19617_, KersainRules.BOON_TICKS, 3, false, false, true));
            player.m_7292_(new MobEffectInstance(MobEffects.f_19606_, KersainRules.BOON_TICKS, 1, false, false, true));
            KersainPresentation.cue(player, KersainPresentationRules.Cue.BEGIN);
            // A hit at or above current health awards every remaining criterion of the
            // legendary/time_shield advancement.
            if (lethal) {
                Advancement advancement = player.f_8924_.m_129889_()
                        .m_136041_(new ResourceLocation("fantasyweapons",
                                "legendary/time_shield"));
                if (advancement != null) {
                    for (String criterion : player.m_8960_()
                            .m_135996_(advancement).m_8219_()) {
                        player.m_8960_().m_135988_(advancement, criterion);
                    }
                }
            }
            return;
        }
        // Branch 4, once per phase: a lethal hit is reduced by sparedDamage, and twice its amount
        // is queued as a debt for the next tick to repay.
        if (!body && !state.fourthUsed && attuned(player, 4)
                && event.getAmount() >= player.m_21223_()) {
            state.fourthUsed = true;
            persistent(player).m_128379_("fourth_used", true);
            // The cap keeps the doubled debt finite
            state.debts.add(new Debt(Math.min(8.5070587E37F, event.getAmount())
                    * 2.0F, aggressor(event)));
            if (aggressor(event) != null) state.recent.put(aggressor(event), now(player));
            event.setAmount(KersainRules.sparedDamage(player.m_21223_(), event.getAmount()));
            KersainPresentation.cue(player, KersainPresentationRules.Cue.FOURTH_BREAK);
        }
    }

    /**
     * Ends the phase in NBT and in state and drops unpaid debts, keeping recent attackers.
     */
    public static void endBodyRewind(ServerPlayer player) {
        persistent(player).m_128379_("active", false);
        State state = STATES.get(player.m_20148_());
        if (state != null) {
            state.active = false;
            state.debts.clear();
        }
    }

    /**
     * UUID of the living entity the source credits, or null for other or absent entities.
     */
    private static UUID aggressor(LivingDamageEvent event) {
        return event.getSource().m_7639_() instanceof LivingEntity actor
                ? actor.m_20148_() : null;
    }

    /**
     * Fills finalDamage on the top probe when target and source are the same instances, and stamps
     * each living attacker of a player with the current time.
     */
    public static void recordDamage(LivingDamageEvent event) {
        if (event.getAmount() <= 0) return;
        if (!PROBES.isEmpty()) {
            RepaymentProbe probe = PROBES.peek();
            if (event.getEntity() == probe.target && event.getSource() == probe.source) {
                probe.finalDamage = event.getAmount();
            }
        }
        if (event.getEntity() instanceof ServerPlayer player
                && aggressor(event) != null) {
            STATES.computeIfAbsent(player.m_20148_(), unused -> new State())
                    .recent.put(aggressor(event), now(player));
        }
    }

    @SubscribeEvent
    public static void tick(TickEvent.PlayerTickEvent event) {
        // Runs once per tick, at END, for living server players only.
        if (event.phase != TickEvent.Phase.END
                || !(event.player instanceof ServerPlayer player)
                || !player.m_6084_()) {
            return;
        }
        long now = now(player);
        CompoundTag data = persistent(player);
        restore(player, data, now);
        if (data.m_128471_("spare") && attuned(player, 1)) {
            List<KersainCooldowns.Entry> entries = KersainCooldowns.collect(player);
            if (!entries.isEmpty()) {
                entries.get(0).reduce(0.2);
                data.m_128379_("spare", false);
                KersainPresentation.cue(player, KersainPresentationRules.Cue.SPARE_USED);
            }
        }
        State state = STATES.get(player.m_20148_());
        if (state == null) return;
        // Attackers older than RECENT_ATTACK_TICKS are dropped; an inactive state left with none
        // is discarded.
        state.recent.values().removeIf(time -> now - time > KersainRules.RECENT_ATTACK_TICKS);
        if (!state.active) {
            if (state.recent.isEmpty()) STATES.remove(player.m_20148_());
            return;
        }
        // The size is captured first, so debts queued during repayment wait for the next tick; the
        // loop stops if the player dies.
        int size = state.debts.size();
        for (int index = 0; index < size && player.m_6084_(); index++) {
            Debt debt = state.debts.removeFirst();
            repay(player, state, debt.amount, debt.aggressor);
        }
        if (!player.m_6084_() || now < state.nextPulse) return;
        state.nextPulse = now + KersainRules.PULSE_TICKS;
        float before = player.m_21223_();
        float pulse = KersainRules.healingPulse(player.m_21233_());
        // Branch 2 with the body bridge passes the pulse to BaoshiRuntime.rewind; branch 2 alone
        // sets health directly, capped at max; otherwise the normal heal path is used.
        if (attuned(player, 2) && BaoshiLifeBridge.active(player)) {
            BaoshiRuntime.rewind(player, pulse);
        } else if (attuned(player, 2)) {
            player.m_21153_(Math.min(player.m_21233_(), before + pulse));
        } else {
            player.m_5634_(pulse);
        }
        // Healing is measured from health before and after; for example, a pulse that heals 3
        // repays 6, aimed first at the primary aggressor.
        float healed = KersainRules.actualHealing(before, player.m_21223_());
        if (healed > 0) {
            KersainPresentation.cue(player, KersainPresentationRules.Cue.PULSE);
            repay(player, state, healed * 2.0F, state.aggressor);
        }
        // Reaching full health ends the phase and discards unpaid debts.
        if (player.m_6084_() && player.m_21223_() >= player.m_21233_()) {
            state.active = false;
            data.m_128379_("active", false);
            state.debts.clear();
            KersainPresentation.cue(player, KersainPresentationRules.Cue.COMPLETE);
        }
    }

    /**
     * Spends amount as damage on harmable living entities within 32 blocks (squared distance at
     * most 1024), with players included only if they attacked recently; the order is primary
     * aggressor, then other recent attackers, then the rest, each sorted by distance and then
     * UUID.
     */
    private static void repay(ServerPlayer player, State state, float amount, UUID primary) {
        List<LivingEntity> targets = player.m_9236_().m_6443_(
                LivingEntity.class, player.m_20191_().m_82400_(32),
                entity -> player.m_20280_(entity) <= 1024 && CombatTargetingService.canHarm(player, entity)
                        && (!(entity instanceof Player) || state.recent.containsKey(entity.m_20148_())));
        targets.sort(Comparator.comparingInt((LivingEntity entity) -> entity.m_20148_().equals(primary) ? 0
                : state.recent.containsKey(entity.m_20148_()) ? 1 : 2)
                .thenComparingDouble(player::m_20280_).thenComparing(Entity::m_20148_));
        for (LivingEntity target : targets) {
            if (amount <= 0 || !player.m_6084_()) return;
            float before = target.m_21223_();
            float absorption = target.m_6103_();
            DamageSource source = player.m_269291_().m_269104_(player, player);
            RepaymentProbe probe = new RepaymentProbe(target, source);
            // The probe is popped in finally, so the stack stays balanced even if deal throws.
            PROBES.push(probe);
            boolean delivered;
            try {
                delivered = UnifiedDamageService.deal(player, target, source, amount,
                        "skill.kersain.causality", true);
            } finally {
                PROBES.pop();
            }
            // An undelivered hit passes the full amount on to the next target.
            if (!delivered) continue;
            KersainPresentation.cue(player, KersainPresentationRules.Cue.REPAY,
                    target.m_20182_().m_82520_(0.0, target.m_20206_() * 0.5, 0.0));
            // Only a confirmed kill by this exact source carries a remainder onward; otherwise
            // this target consumes the whole amount.
            if (target.m_6084_()) return;
            if (!probe.killed) return;
            // Branch 6: a kill sets the cooldown deadline to now, and cues RESET only if the
            // cooldown was still running.
            if (attuned(player, 6)) {
                if (persistent(player).m_128454_(COOLDOWN) > now(player)) {
                    KersainPresentation.cue(player, KersainPresentationRules.Cue.RESET);
                }
                persistent(player).m_128356_(COOLDOWN, now(player));
            }
            // overflow derives the remainder from the amount, the damage last seen, the absorption
            // lost and the health before the hit.
            float absorbed = Math.max(0.0F, absorption - target.m_6103_());
            amount = KersainRules.overflow(amount, probe.finalDamage, absorbed, before);
        }
    }

    /**
     * Picks the damaged, damageable armor piece with the lowest remaining durability fraction and
     * repairs 1% of its max, at least 1; for example, max 500 at damage 320 goes to 315.
     */
    private static void repairWeakestArmor(ServerPlayer player) {
        ItemStack weakest = ItemStack.f_41583_;
        double ratio = Double.POSITIVE_INFINITY;
        for (ItemStack stack : player.m_6168_()) {
            if (!stack.m_41768_() || !stack.m_41763_()) continue;
            double damaged = 1.0 - (double) stack.m_41773_() / stack.m_41776_();
            if (damaged < ratio) {
                ratio = damaged;
                weakest = stack;
            }
        }
        if (!weakest.m_41619_()) {
            weakest.m_41721_(Math.max(0, weakest.m_41773_() - Math.max(1,
                    weakest.m_41776_() / 100)));
        }
    }

    /**
     * Marks the top probe as killed when it matches; a dying player loses the active flag and all
     * in-memory state.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void death(LivingDeathEvent event) {
        if (!PROBES.isEmpty()) {
            RepaymentProbe probe = PROBES.peek();
            if (event.getEntity() == probe.target && event.getSource() == probe.source) {
                probe.killed = true;
            }
        }
        if (event.getEntity() instanceof ServerPlayer player) {
            persistent(player).m_128379_("active", false);
            STATES.remove(player.m_20148_());
        }
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        STATES.remove(event.getEntity().m_20148_());
    }

    @SubscribeEvent
    public static void clonePlayer(PlayerEvent.Clone event) {
        // Copies the compound to the new player entity; after a death the phase is cleared, so it
        // does not carry over the respawn.
        CompoundTag oldTop = event.getOriginal().getPersistentData();
        if (oldTop.m_128441_(DATA)) {
            event.getEntity().getPersistentData().m_128365_(DATA,
                    oldTop.m_128469_(DATA).m_6426_());
        }
        if (event.isWasDeath()) {
            event.getEntity().getPersistentData().m_128469_(DATA).m_128379_("active", false);
        }
        STATES.remove(event.getEntity().m_20148_());
    }

    @SubscribeEvent
    public static void dimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        // A dimension change clears attackers, debts and the aggressor, while an active phase
        // continues.
        State state = STATES.get(event.getEntity().m_20148_());
        if (state != null) {
            state.recent.clear();
            state.debts.clear();
            state.aggressor = null;
        }
    }

    @SubscribeEvent
    public static void stopped(ServerStoppedEvent event) {
        STATES.clear();
        PROBES.clear();
    }

    /**
     * Rebuilds only the active flag, the branch 4 use and the next pulse time, one interval ahead;
     * the aggressor and debts are not restored.
     */
    private static void restore(ServerPlayer player, CompoundTag data, long now) {
        if (!data.m_128471_("active")) return;
        State state = STATES.computeIfAbsent(player.m_20148_(), unused -> new State());
        if (state.active) return;
        state.active = true;
        state.fourthUsed = data.m_128471_("fourth_used");
        state.nextPulse = now + KersainRules.PULSE_TICKS;
    }

    private static final class State {
        boolean active;
        boolean fourthUsed;
        long nextPulse;
        UUID aggressor;
        final Map<UUID, Long> recent = new HashMap<>();
        final Deque<Debt> debts = new ArrayDeque<>();
    }

    /**
     * A queued amount to repay, plus the entity to target first.
     */
    private record Debt(float amount, UUID aggressor) {
    }

    /**
     * Collects what damage and death events report for one repayment hit.
     */
    private static final class RepaymentProbe {
        final LivingEntity target;
        final DamageSource source;
        float finalDamage;
        boolean killed;

        RepaymentProbe(LivingEntity target, DamageSource source) {
            this.target = target;
            this.source = source;
        }
    }
}
