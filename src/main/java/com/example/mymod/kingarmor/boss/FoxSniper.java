package com.example.mymod.kingarmor.boss;

import com.example.mymod.ModDamageSources;
import com.example.mymod.kingarmor.relic.SpiritFoxBowHandler;
import com.example.mymod.networking.LegionArtPacket;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Sniper stance for legion archers. Once no foe is close for a while and a target sits in the
 * long band, the unit kneels, is slowed and stops moving, and fires aimed, armor-piercing shots
 * after a visible draw. A foe coming close, a direct blow, losing every target for a while, or
 * no longer being ticked ends the stance.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons")
final class FoxSniper {
    private FoxSniper() {}

    /**
     * Fixed modifier id, so exit and forget can remove the slowdown by id and enter can detect
     * that it is already applied.
     */
    private static final UUID SLOW = UUID.fromString("5c3b8f8e-6a41-4e93-9a2b-7f1d0e6c4a11");
    private static final float DAMAGE = 8.0F;             // fixed, armor-pierced
    private static final double QUIET = 8.0;
    private static final double NEAREST = 12.0;
    private static final double FARTHEST = 35.0;
    private static final double PIERCE = 0.5;
    /**
     * Rounds to a draw of 29 ticks. The max keeps it at least 1 tick.
     */
    private static final int DRAW_TICKS = Math.max(1, Math.round(29.090908F));
    private static final long COOLDOWN = 300L;
    private static final long COMMIT = 160L;              // root length after the bow rises
    private static final long LOST = 20L;                 // no target this long: stand down

    private static final class State {
        long quietSince = -1L;
        long drawAt = -1L;     // aim start
        long seen = -1L;
        long readyAt;
        long commitUntil;      // committed until this tick
        long lostSince = -1L;  // first tick without a target during the stance
        boolean stance;
        UUID aim;        // current aim target
        LivingEntity unit;   // the unit under tick(), for the idle sweep
    }

    private static final Map<UUID, State> STATES = new HashMap<>();

    /** Whether the unit is currently in the sniper stance. */
    static boolean inStance(LivingEntity unit) {
        State s = STATES.get(unit.m_20148_());
        return s != null && s.stance;
    }

    /** Whether the unit is in the stance and still within its commitment window. */
    static boolean committed(LivingEntity unit) {
        State s = STATES.get(unit.m_20148_());
        // Example: entering at tick 500 keeps the unit committed until tick 660. exit sets
        // commitUntil to 0, so an ended stance is never committed.
        return s != null && s.stance && unit.m_9236_().m_46467_() < s.commitUntil;
    }

    /**
     * The committed flag only lowers the near bound from 12 to 7 blocks. In stance, foes between 7
     * and 12 blocks stay shootable even though they were too near to start it.
     */
    private static boolean shootable(LivingEntity unit, LivingEntity foe, boolean committed) {
        return foe != null && foe.m_6084_()
                && unit.m_20270_(foe) >= (committed ? 7.0 : NEAREST)
                && unit.m_20270_(foe) <= FARTHEST && unit.m_142582_(foe);
    }

    /**
     * Drives the stance each tick: enters when no foe is close and a target is in the long band,
     * keeps drawing and shooting while in it, and stands down when a foe comes close or nothing
     * can be shot for a while. Returns true while the stance holds.
     */
    static boolean tick(NewKingEncounter encounter, OldKingdomLegionEntity unit, LivingEntity aim, long now) {
        if (!encounter.isSandbox() && encounter.siegeCombat() == null) {
            return false;
        }
        // One state per unit UUID. It is created on the first tick and kept until forget, clearAll
        // or the server-tick sweep drops it.
        State state = STATES.computeIfAbsent(unit.m_20148_(), u -> new State());
        // A stance that went unticked for more than 2 ticks ends before this tick continues.
        if (state.stance && state.seen >= 0L && now - state.seen > 2L) {
            exit(unit, state, now);
        }
        // Stamped after the gap check, so the next check measures from this tick.
        state.seen = now;
        // Foes close by prevent or break the stance.
        boolean close = encounter.validTargets(unit.m_20182_(), 8.0).stream()
                .anyMatch(f -> f.m_20270_(unit) <= (state.stance ? 7.0 : 8.0));
        if (close) {
            if (state.stance) {
                exit(unit, state, now);
            }
            // Any close foe restarts the full 30-tick quiet wait.
            state.quietSince = -1L;
            return false;
        }
        if (state.quietSince < 0L) {
            state.quietSince = now;
        }
        // Stored only once past the close check. The sweep in onServerTick then looks only at
        // units that reached the stance logic.
        state.unit = unit;
        // Prefer the current aim, then the given target, then (in stance) the nearest shootable foe.
        LivingEntity foe = null;
        // The stored aim is looked up again every tick. A target that is gone, not living or out
        // of band falls through to the next choice.
        if (state.stance && state.aim != null && unit.m_9236_() instanceof ServerLevel level
                && level.m_8791_(state.aim) instanceof LivingEntity marked && shootable(unit, marked, true)) {
            foe = marked;
        }
        if (foe == null && shootable(unit, aim, state.stance)) {
            foe = aim;
        }
        if (foe == null && state.stance) {
            foe = encounter.validTargets(unit.m_20182_(), FARTHEST).stream()
                    .filter(f -> shootable(unit, f, true))
                    .min(Comparator.comparingDouble(unit::m_20280_)).orElse(null);
        }
        if (!state.stance) {
            // Entry needs 30 quiet ticks, a shootable foe at 12 to 35 blocks, and an expired
            // cooldown.
            if (now - state.quietSince < 30L || foe == null || now < state.readyAt) {
                return false;
            }
            // The cooldown runs from entry, not exit. Entering at tick 1000 allows the next entry
            // at 1300, or 1270 in sandbox.
            state.readyAt = now + (encounter.isSandbox() ? 270L : COOLDOWN);
            enter(unit, state, now);
            unit.m_21563_().m_24960_(foe, 30.0F, 30.0F);
            NewKingChampionAbilityRuntime.face(unit, foe);
            loose(unit, foe); // opening shot on entering the stance
        }
        unit.m_21573_().m_26573_(); // in stance: the unit does not move
        if (foe == null) {
            // Nothing to shoot: stand down after a short wait.
            if (state.lostSince < 0L) {
                state.lostSince = now;
            }
            // Example: the first empty tick at 100 stands the unit down at 120. Finding any foe in
            // between resets this timer.
            if (now - state.lostSince >= LOST) {
                exit(unit, state, now);
                DuelReads.log("snipe {} stands: nothing to shoot", DuelReads.name(unit));
                return false;
            }
            return true;
        }
        state.lostSince = -1L;
        unit.m_21563_().m_24960_(foe, 30.0F, 30.0F);
        NewKingChampionAbilityRuntime.face(unit, foe);
        // Changing targets restarts the draw. A switch therefore delays the next shot by the full
        // 29 ticks.
        if (state.drawAt < 0L || !foe.m_20148_().equals(state.aim)) {
            state.drawAt = now;
            state.aim = foe.m_20148_();
            ChampionArts.cue(unit, LegionArtPacket.Cue.SNIPE_AIM, DRAW_TICKS, 0,
                    unit.m_146892_(), foe.m_146892_(), new int[]{foe.m_19879_()});
            DuelReads.line(unit, foe, unit.m_20182_(), foe.m_20182_(), now + DRAW_TICKS);
            unit.m_9236_().m_5594_(null, unit.m_20183_(), SoundEvents.f_11843_, SoundSource.HOSTILE, 0.8F, 0.8F);
        }
        // On the entry tick drawAt was just set to now, so the first aimed shot follows the
        // opening shot 29 ticks later.
        if (now - state.drawAt >= DRAW_TICKS) {
            loose(unit, foe);
            state.drawAt = -1L; // keep the stance; the next shot needs a fresh draw
        }
        return true;
    }

    /** Ends stances whose unit went unticked for more than 2 ticks and drops removed or dead units. */
    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Runs once per server tick, after the tick's work.
        if (event.phase != TickEvent.Phase.END || STATES.isEmpty()) {
            return;
        }
        Iterator<Map.Entry<UUID, State>> it = STATES.entrySet().iterator();
        while (it.hasNext()) {
            State state = it.next().getValue();
            if (!state.stance || state.unit == null) {
                continue;
            }
            LivingEntity unit = state.unit;
            if (unit.m_213877_() || !unit.m_6084_()) {
                // Removing through the iterator avoids a concurrent modification during the loop.
                // Only the map entry is dropped here.
                it.remove();
                continue;
            }
            long now = unit.m_9236_().m_46467_();
            // Same rule as in tick: for example seen at 100 and now at 103 ends the stance.
            if (state.seen >= 0L && now - state.seen > 2L) {
                exit(unit, state, now);
                DuelReads.log("snipe {} stands: left idle", DuelReads.name(unit));
            }
        }
    }

    private static void enter(LivingEntity unit, State state, long now) {
        state.stance = true;
        state.drawAt = -1L;
        state.commitUntil = now + COMMIT;
        AttributeInstance speed = unit.m_21051_(Attributes.f_22279_);
        // Added only when no modifier with this id is present, so entering again never stacks it.
        // MULTIPLY_TOTAL with -0.6 scales speed by 0.4, e.g. 0.25 to 0.1.
        if (speed != null && speed.m_22111_(SLOW) == null) {
            speed.m_22118_(new AttributeModifier(SLOW, "fox_snipe", -0.6,
                    AttributeModifier.Operation.MULTIPLY_TOTAL));
        }
        ChampionArts.cue(unit, LegionArtPacket.Cue.SNIPE_STANCE, 0, 1, unit.m_20182_(), unit.m_20182_());
        unit.m_9236_().m_5594_(null, unit.m_20183_(), SoundEvents.f_11678_, SoundSource.HOSTILE, 1.0F, 0.8F);
        DuelReads.log("snipe {} kneels", DuelReads.name(unit));
    }

    private static void exit(LivingEntity unit, State state, long now) {
        state.stance = false;
        state.drawAt = -1L;
        // 0 is always behind the level time, so committed reports false after exit.
        state.commitUntil = 0L;
        state.lostSince = -1L;
        state.aim = null;
        state.quietSince = now; // a fresh wait before the next stance
        AttributeInstance speed = unit.m_21051_(Attributes.f_22279_);
        if (speed != null) {
            speed.m_22120_(SLOW);
        }
        ChampionArts.cue(unit, LegionArtPacket.Cue.SNIPE_STANCE, 0, 0, unit.m_20182_(), unit.m_20182_());
        DuelReads.clear(unit, DuelReads.Kind.LINE);
    }

    /** Fires one fixed, armor-piercing shot at the foe. */
    private static void loose(LivingEntity unit, LivingEntity foe) {
        Vec3 from = unit.m_146892_();
        Vec3 to = foe.m_20191_().m_82399_();
        ChampionArts.cue(unit, LegionArtPacket.Cue.SNIPE_LOOSE, 0, 0, from, to, new int[]{foe.m_19879_()});
        unit.m_9236_().m_5594_(null, unit.m_20183_(), SoundEvents.f_11847_, SoundSource.HOSTILE, 1.4F, 0.7F);
        unit.m_9236_().m_5594_(null, unit.m_20183_(), SoundEvents.f_11874_, SoundSource.HOSTILE, 0.6F, 1.6F);
        foe.f_19802_ = 0; // clear invulnerability frames so the shot is not swallowed
        boolean[] hit = new boolean[1];
        // The unit is passed as both source entities. onAttack's equality check would therefore
        // match it.
        DamageSource snipe = new DamageSource(unit.m_9236_().m_9598_().m_175515_(Registries.f_268580_)
                .m_246971_(ModDamageSources.FOX_SNIPE), unit, unit);
        // A one-slot array lets the lambda record the result, since a captured local must stay
        // effectively final.
        EmberArenaStats.label("snipe", () -> hit[0] = RoyalDamage.withArmorPierced(foe, PIERCE,
                () -> foe.m_6469_(snipe, RoyalDamage.fixed(unit, DAMAGE))));
        if (hit[0]) {
            // Ambush and impact sound only follow a shot that landed.
            SpiritFoxBowHandler.scheduleAmbush(unit, foe);
            unit.m_9236_().m_5594_(null, foe.m_20183_(), SoundEvents.f_11685_, SoundSource.HOSTILE, 1.2F, 0.8F);
        }
        DuelReads.log("snipe {} on {} hit={}", DuelReads.name(unit), DuelReads.name(foe), hit[0]);
    }

    /** A blow dealt directly by its attacker, outside the excluded damage tag, breaks the stance. */
    @SubscribeEvent
    public static void onAttack(LivingAttackEvent event) {
        LivingEntity hit = event.getEntity();
        if (hit.m_9236_().m_5776_()) {
            return;
        }
        State state = STATES.get(hit.m_20148_());
        if (state == null || !state.stance) {
            return;
        }
        DamageSource source = event.getSource();
        // Only a blow whose two source entities are the same non-null entity breaks the stance.
        // Blows carrying tag f_268524_ never do.
        if (source.m_7640_() == null || source.m_7640_() != source.m_7639_()
                || source.m_269533_(DamageTypeTags.f_268524_)) {
            return;
        }
        long now = hit.m_9236_().m_46467_();
        exit(hit, state, now);
        DuelReads.log("snipe {} broken by a blow", DuelReads.name(hit));
        // The counter is recorded only for BossFactionEntity units. Other units still lose the
        // stance.
        if (hit instanceof BossFactionEntity broken) {
            EmberArenaFeed.counter(hit, EmberArena.sideIndex(broken.getEncounterId()), "snipe");
        }
    }

    /** Drops the unit's state and removes any leftover slowdown. */
    static void forget(LivingEntity unit) {
        State state = STATES.remove(unit.m_20148_());
        // Outside the stance exit has already removed the slowdown, so only a unit in stance needs
        // it removed here.
        if (state != null && state.stance) {
            AttributeInstance speed = unit.m_21051_(Attributes.f_22279_);
            if (speed != null) {
                speed.m_22120_(SLOW);
            }
        }
    }

    /**
     * Drops every state without touching attributes. forget is the per-unit path that also removes
     * the slowdown.
     */
    static void clearAll() {
        STATES.clear();
    }
}
