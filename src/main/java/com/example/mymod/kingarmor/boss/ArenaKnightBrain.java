/*
 * Runs the arena knight boss's combat on the server. A static map from each knight's UUID to a
 * Mind holds all per-knight state: prepare creates the Mind, live arms or stills it, and tick
 * drives it once per game tick through threat-aware targeting, reads of incoming tells, salutes,
 * timed skills, chained lance moves and a plain melee duel. Forge handlers for damage, heal and
 * death use the same map to copy hits onto the orbiting statues, pass a named foe's heals to a
 * chosen-phase knight, and count motes when a fighter on the knight's roster side dies. Skills are
 * Skill subclasses with begin, a per-tick tick, finish and abort. A blow that would kill the
 * knight starts AscendSkill in the knight phase or RadianceSkill in the chosen phase, so the death
 * is halted.
 */
package com.example.mymod.kingarmor.boss;

import com.example.mymod.MyMod;
import com.example.mymod.combat.DamageTraits;
import com.example.mymod.combat.TrueDamageService;
import com.example.mymod.gentleman.entity.GentlemanKnightEntity;
import com.example.mymod.gentleman.entity.KnightMove;
import com.example.mymod.gentleman.lance.LanceAction;
import com.example.mymod.gentleman.lance.LancePackets;
import com.example.mymod.networking.ModMessages;
import com.mojang.logging.LogUtils;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingHealEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import org.joml.Vector3f;
import org.slf4j.Logger;
import com.example.mymod.combat.motion.ContactSweep;
import com.example.mymod.gentleman.entity.GentlemanSteedEntity;
import com.example.mymod.gentleman.entity.KnightBannerVow;
import com.example.mymod.gentleman.entity.KnightIai;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import net.minecraft.core.particles.ParticleTypes;
import com.example.mymod.combat.motion.MoveMotion;
import com.example.mymod.combat.motion.MoveTimeline;
import com.example.mymod.gentleman.entity.KnightTactics;
import net.minecraft.world.entity.MoverType;
import com.example.mymod.combat.ParryLedger;
import com.example.mymod.combat.UnifiedDamageService;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.world.level.block.state.BlockState;
import com.example.mymod.ModEntityTypes;
import com.example.mymod.gentleman.lance.DulcineaDaisEntity;
import com.example.mymod.gentleman.lance.LanceSweep;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import com.example.mymod.ModDamageSources;
import net.minecraft.core.registries.Registries;
/**
 * THE KNIGHT'S MIND. Combat brain of the arena knight: target choice, reads of incoming
 * blows (evade or guard), salutes after a kill, the orbiting statues and the skill loop.
 *
 * Combat logic for the arena knight.
 *
 * The Arena Knight's brain: per-knight state and the timed skills it runs.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons")
public final class ArenaKnightBrain {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Knight-phase value handed to one base attribute and to the knight's health in prepare. With
     * CHOSEN_HEALTH it makes the 570 that storyMax reports.
     */
    public static final float HEALTH = 250.0f;
    public static final float ARMOR = 15.0f;
    /**
     * Written to the same attribute and to health at AscendSkill's GROW frame. storyLeft also
     * counts it as the second bar still ahead while the knight phase lasts.
     */
    public static final float CHOSEN_HEALTH = 320.0f;
    public static final float CHOSEN_ARMOR = 20.0f;
    /**
     * Passed to growTo when the knight ascends. After that, reach() scales ranges by 0.8 times the
     * knight's size.
     */
    public static final float CHOSEN_SIZE = 2.0f;
    /**
     * Outgoing multiplier in the chosen phase, used by deal, blow and bannerBlow. For example, a
     * 5-point thrust becomes 6.5 before valor, glory and motes.
     */
    private static final float CHOSEN_POWER = 1.3f;
    /**
     * Extra factor on banner-vow blows, applied on top of the thrust's base damage in bannerBlow.
     * A plain knight-phase banner hit is 5 × 2.5 = 12.5 physical.
     */
    private static final float BANNER_POWER = 2.5f;
    /**
     * Incoming multiplier for every source while RideSkill runs, so a mounted knight takes half
     * damage.
     */
    private static final float RIDE_TAKEN = 0.5f;
    /**
     * Outgoing multiplier while the Valor statue stands, checked on each hit through standing().
     */
    private static final float VALOR_BONUS = 1.25f;
    /**
     * Incoming multiplier while the Constancy statue stands. It applies to the knight in
     * Mind.incoming and to the dais prop in daisTaken.
     */
    private static final float CONSTANCY_TAKEN = 0.75f;
    /**
     * Incoming multiplier for hits whose causing entity is the foe currently named by NobleSkill,
     * until nobleUntil.
     */
    private static final float NOBLE_TAKEN = 0.75f;
    private static final float STATUE_SHARE = 0.20f;
    private static final float STATUE_BONUS = 0.024f;
    /**
     * Per-mote step in both directions. Outgoing damage is 1 + 0.03 × motes and incoming damage is
     * 1 − 0.03 × motes, so 10 motes give ×1.3 dealt and ×0.7 taken.
     */
    private static final float MOTE_SHARE = 0.03f;
    /**
     * Per-step speed-up of court waves. Each wave that landed a hit adds one step, so seven steps
     * make waves run 1.35 times as fast.
     */
    private static final float COURT_HASTE = 0.05f;
    /**
     * Base health of the court's heart prop before motes are added by daisHealth.
     */
    static final float DAIS_HEALTH = 100.0f;

    /** Dais health after {@code deaths} motes: {@link #DAIS_HEALTH} plus {@link #COURT_FLAT} per mote. */
    static float daisHealth(int deaths) {
        // Worked example: with 4 motes the dais gets 100 + 10 × 4 = 140. A negative count is
        // clamped to zero, giving 100.
        return DAIS_HEALTH + COURT_FLAT * Math.max(0, deaths);
    }
    /**
     * Waves stood through before the court skill climbs down. The wave started when eight waves
     * are not yet done but seven are becomes the finale.
     */
    private static final int COURT_WAVES = 8;
    private static final float COURT_FLAT = 10.0f;
    /**
     * Share of a foe's current health added to each court sweep hit, so healthier foes take more
     * from the court.
     */
    private static final float COURT_CURRENT = 0.03f;
    /**
     * Physical damage added to each sweep hit per grown wave, that is per earlier wave that
     * landed.
     */
    private static final float COURT_GROWTH_PHYSICAL = 3f;
    /**
     * Magic damage dealt per grown wave as a second hit. It is only dealt once at least one wave
     * has landed.
     */
    private static final float COURT_GROWTH_MAGIC = 1f;
    /**
     * Ticks a broken court skill lasts in its BROKEN stage before it ends. The dazed pose clears
     * at tick 60.
     */
    private static final int SPENT_TICKS = 100;
    private static final float RADIANCE_TOTAL = 300.0f;
    private static final int RADIANCE_STRIKES = 5;
    /**
     * Base melee reach in blocks. Every melee range check multiplies it by reach(), so 4.4 in the
     * knight phase and about 7 once grown to size 2.
     */
    private static final double MELEE = 4.4;
    /**
     * Ticks a chosen target is held before target() scores every foe again, unless prey elsewhere
     * forces an earlier switch.
     */
    private static final int RETARGET = 60;
    /**
     * Ticks the knight stays open after a move chain ends without a follow-up. The chosen phase
     * uses the shorter CHOSEN_RECOVERY.
     */
    private static final int RECOVERY = 14;
    private static final int CHOSEN_RECOVERY = 9;
    /**
     * Longest combo. follow() stops chaining once chain reaches this count.
     */
    private static final int MAX_CHAIN = 5;
    /**
     * Outgoing multiplier while the salute's glory lasts, for GLORY_TICKS after a salute.
     */
    private static final float GLORY = 1.12f;
    private static final int GLORY_TICKS = 120;
    /**
     * Quiet ticks after any great skill ends or aborts. choose() is not consulted until spacedAt
     * passes.
     */
    private static final int SPACING = 70;
    /** Petal-red dust for the grand spin's flourish. */
    private static final DustParticleOptions PETAL = new DustParticleOptions(new Vector3f(0.82f, 0.08f, 0.16f), 1.4f);
    private static final DustParticleOptions GOLD = new DustParticleOptions(new Vector3f(1.0f, 0.84f, 0.45f), 1.2f);
    /** Extra logging, enabled by the FW_ARENA_KNIGHT_CHECK environment variable. */
    /** Debug switches: shorter (or longer) skill clocks and log lines. */
    private static final boolean CHECK = System.getenv("FW_ARENA_KNIGHT_CHECK") != null;
    /**
     * Swaps in the alternate first-readiness clocks in wake. Under it the court skill becomes
     * ready after only 20 ticks.
     */
    private static final boolean CHECK_LONG = CHECK && System.getenv("FW_ARENA_KNIGHT_CHECK_LONG") != null;
    /**
     * Makes open() pick the banner vow whenever KnightBannerVow.eligible passes, skipping the 14%
     * roll.
     */
    private static final boolean CHECK_BANNERS = CHECK && System.getenv("FW_ARENA_KNIGHT_CHECK_BANNERS") != null;
    /**
     * Keyed by knight UUID. Entries are added in prepare and removed when tick finds the knight
     * dead or when dispose is called. All access shown comes from static server-side paths without
     * locking.
     */
    private static final Map<UUID, Mind> MINDS = new HashMap<UUID, Mind>();
    /**
     * True only while RadianceSkill deals one true-damage pulse. onDamage reads it to cap any
     * damage event so that it leaves at least one point of health.
     */
    private static boolean sparing;

    /**
     * Static holder only; nothing creates an instance.
     */
    private ArenaKnightBrain() {
    }

    /**
     * Sets the knight-phase base values, the blessed look and standing stance, fills health to
     * HEALTH, and registers a fresh Mind tied to the encounter id as squad. A second call for the
     * same UUID replaces the earlier Mind.
     */
    static void prepare(ArenaKnightEntity knight, NewKingEncounter encounter) {
        ArenaKnightBrain.setAttribute(knight, Attributes.f_22276_, HEALTH);
        ArenaKnightBrain.setAttribute(knight, Attributes.f_22284_, ARMOR);
        ArenaKnightBrain.setAttribute(knight, Attributes.f_22285_, 15.0);
        ArenaKnightBrain.setAttribute(knight, Attributes.f_22279_, 0.3);
        ArenaKnightBrain.setAttribute(knight, Attributes.f_22277_, 96.0);
        knight.setLook(GentlemanKnightEntity.Look.BLESSED);
        knight.setStance(GentlemanKnightEntity.Stance.STAND);
        knight.m_274367_(1.1f);
        knight.m_21153_(HEALTH);
        // Same flag that live() writes as the inverse of open, so a freshly prepared knight starts
        // as in a closed arena.
        knight.m_21557_(true);
        MINDS.put(knight.m_20148_(), new Mind(knight.m_20148_(), encounter.id()));
    }

    static void live(ArenaKnightEntity knight, boolean open, long endAt) {
        // Written before the Mind lookup, so a knight unknown to MINDS still gets its flag set.
        knight.m_21557_(!open);
        Mind mind = MINDS.get(knight.m_20148_());
        if (mind == null) {
            return;
        }
        if (open) {
            // Opening refills health to the current maximum, then resets every skill clock
            // relative to endAt through wake.
            knight.m_21153_(knight.m_21233_());
            mind.wake(endAt);
        } else {
            knight.m_21573_().m_26573_();
        }
    }

    /**
     * Per-tick driver. A dead knight's Mind is disposed and dropped. A chosen knight regenerates.
     * During a time stop nothing else runs. A lethal check deferred by intercept is settled before
     * the normal Mind tick.
     */
    static void tick(NewKingEncounter encounter, ArenaKnightEntity knight) {
        Mind mind = MINDS.get(knight.m_20148_());
        if (mind == null || !(knight.m_9236_() instanceof ServerLevel)) {
            return;
        }
        ServerLevel level = (ServerLevel)knight.m_9236_();
        // Disposing before removing lets the Mind abort its skill and discard statues, steeds and
        // the dais while it can still be found.
        if (!knight.m_6084_()) {
            mind.dispose(level);
            MINDS.remove(knight.m_20148_());
            return;
        }
        // In the chosen phase the knight heals one point every 20 ticks while below maximum,
        // routed through ArenaModifiers.healBy. It is skipped while time is stopped.
        if (knight.phase() == ArenaKnightEntity.Phase.CHOSEN && knight.f_19797_ % 20 == 0 && !ArenaTimeStop.frozen(knight) && knight.m_21223_() < knight.m_21233_()) {
            ArenaModifiers.healBy(knight, () -> knight.m_5634_(1.0f));
        }
        // A frozen knight does nothing else this tick, including any deferred lethal check, which
        // waits until time resumes.
        if (ArenaTimeStop.frozen(knight)) {
            return;
        }
        long now = level.m_46467_();
        // The flag is cleared before lethal runs, so the deferred check happens once. If lethal
        // starts Ascend or Radiance, the ordinary Mind tick is skipped this tick.
        if (mind.lethalWaiting) {
            mind.lethalWaiting = false;
            if (mind.lethal(level, knight, now)) {
                return;
            }
        }
        mind.tick(level, encounter, knight, now);
    }

    /**
     * Null-safe teardown from outside. It removes the Mind first and then lets it discard its
     * props, steeds and dais.
     */
    static void dispose(ServerLevel level, UUID knightId) {
        if (knightId == null) {
            return;
        }
        Mind mind = MINDS.remove(knightId);
        if (mind != null) {
            mind.dispose(level);
        }
    }

    /**
     * Returns the court's heart prop while it exists and is alive, else an empty list, so the
     * result holds at most one entity.
     */
    static List<LivingEntity> props(ServerLevel level, UUID knightId) {
        Mind mind = MINDS.get(knightId);
        if (mind == null) {
            return List.of();
        }
        List<LivingEntity> out = new ArrayList<LivingEntity>(1);
        UUID[] ids = new UUID[]{mind.heart};
        int count = ids.length;
        for (int index = 0; index < count; ++index) {
            ArenaPropEntity prop;
            Entity found;
            UUID id = ids[index];
            if (id == null || !((found = level.m_8791_(id)) instanceof ArenaPropEntity) || !(prop = (ArenaPropEntity)found).m_6084_()) continue;
            out.add(prop);
        }
        return out;
    }

    static boolean known(ArenaKnightEntity knight) {
        return MINDS.containsKey(knight.m_20148_());
    }

    /**
     * True while ascending or departing, or while a court skill is in any stage other than BROKEN.
     */
    static boolean untouchable(ArenaKnightEntity knight) {
        return ArenaKnightBrain.inLight(knight) || ArenaKnightBrain.holdingCourt(knight);
    }

    static boolean inLight(ArenaKnightEntity knight) {
        ArenaKnightEntity.Phase phase = knight.phase();
        return phase == ArenaKnightEntity.Phase.ASCENDING || phase == ArenaKnightEntity.Phase.DEPARTING;
    }

    static boolean holdingCourt(ArenaKnightEntity knight) {
        Mind mind = MINDS.get(knight.m_20148_());
        return mind != null && mind.skill instanceof CourtSkill && ((CourtSkill)mind.skill).guarded();
    }

    /**
     * Every phase other than KNIGHT counts as steadfast outright. In the knight phase only a
     * running skill whose steadfast() says so makes the knight steadfast.
     */
    static boolean steadfast(ArenaKnightEntity knight) {
        if (knight.phase() != ArenaKnightEntity.Phase.KNIGHT) {
            return true;
        }
        Mind mind = MINDS.get(knight.m_20148_());
        return mind != null && mind.skill != null && mind.skill.steadfast();
    }

    /**
     * Needs no Mind. Any knight past the KNIGHT phase counts, which shove and the dash use to cut
     * knockback on other knights to 15%.
     */
    public static boolean superArmor(LivingEntity entity) {
        return entity instanceof ArenaKnightEntity && ((ArenaKnightEntity)entity).phase() != ArenaKnightEntity.Phase.KNIGHT;
    }

    /** Whether an effect may land on the knight: none while untouchable, and once chosen he
     * sheds the Royal Spear Pin and one vanilla effect. */
    static boolean affected(ArenaKnightEntity knight, MobEffectInstance effect) {
        if (ArenaKnightBrain.untouchable(knight)) {
            return false;
        }
        // The check compares the effect's type against the mod's spear-pin effect and one
        // MobEffects constant.
        if (knight.phase() == ArenaKnightEntity.Phase.CHOSEN && (effect.m_19544_() == MyMod.ROYAL_SPEAR_PIN.get() || effect.m_19544_() == MobEffects.f_19620_)) {
            return false;
        }
        return true;
    }

    /**
     * Without a Mind the damage passes unchanged. Otherwise Mind.incoming records the attacker's
     * threat and works out the multiplier.
     */
    static float incoming(ArenaKnightEntity knight, DamageSource source, float amount) {
        Mind mind = MINDS.get(knight.m_20148_());
        if (mind == null) {
            return 1.0f;
        }
        return mind.incoming(knight, source, amount, knight.m_9236_().m_46467_());
    }

    /**
     * @return whether the death was halted
     */
    static boolean intercept(ArenaKnightEntity knight) {
        // Returns false, letting the death proceed, when the knight has no Mind or is not on a
        // server level.
        Mind mind = MINDS.get(knight.m_20148_());
        if (mind == null || !(knight.m_9236_() instanceof ServerLevel)) {
            return false;
        }
        ServerLevel level = (ServerLevel)knight.m_9236_();
        // While time is stopped the lethal check waits for the next tick.
        if (!(!ArenaTimeStop.frozen(knight) || knight.phase() != ArenaKnightEntity.Phase.KNIGHT && knight.phase() != ArenaKnightEntity.Phase.CHOSEN)) {
            mind.lethalWaiting = true;
            return true;
        }
        return mind.lethal(level, knight, level.m_46467_());
    }

    /**
     * Reports the running skill's key, which is "spent" for a broken court. Without a skill it
     * reports "knight_banners" during the banner vow, "lance" for any other move, and null when
     * idle.
     */
    static String skillKey(ArenaKnightEntity knight) {
        Mind mind = MINDS.get(knight.m_20148_());
        if (mind == null) {
            return null;
        }
        if (mind.skill != null) {
            return mind.skill.keyNow();
        }
        return mind.move == KnightMove.BANNERS ? "knight_banners" : (mind.move == KnightMove.NONE ? null : "lance");
    }

    /**
     * An outside veto cancels only interruptible skills, so Ascend and Radiance keep running. The
     * current lance move is always cleared.
     */
    static void veto(ArenaKnightEntity knight, long now) {
        Mind mind = MINDS.get(knight.m_20148_());
        if (mind == null || !(knight.m_9236_() instanceof ServerLevel)) {
            return;
        }
        ServerLevel level = (ServerLevel)knight.m_9236_();
        if (mind.skill != null && mind.skill.interruptible()) {
            mind.abortSkill(level, knight, now);
        }
        mind.finishMove(knight);
    }

    /**
     * Health still to chew through across both phases. In the knight phase it is current health
     * plus m_6103_ plus the whole chosen bar; for example 100 left gives 420. Ascending counts
     * only the chosen bar, departing counts nothing, and chosen counts what it has.
     */
    static float storyLeft(LivingEntity entity) {
        float chosen;
        if (!(entity instanceof ArenaKnightEntity)) {
            return entity.m_21223_() + entity.m_6103_();
        }
        ArenaKnightEntity knight = (ArenaKnightEntity)entity;
        if (!knight.m_6084_()) {
            return 0.0f;
        }
        float total = knight.m_21223_() + knight.m_6103_();
        switch (knight.phase()) {
            case KNIGHT: {
                chosen = total + CHOSEN_HEALTH;
                break;
            }
            case ASCENDING: {
                chosen = CHOSEN_HEALTH;
                break;
            }
            case DEPARTING: {
                chosen = 0.0f;
                break;
            }
            default: {
                chosen = total;
            }
        }
        return chosen;
    }

    static boolean storyStanding(LivingEntity entity) {
        if (!entity.m_6084_()) {
            return false;
        }
        return !(entity instanceof ArenaKnightEntity) || ((ArenaKnightEntity)entity).phase() != ArenaKnightEntity.Phase.DEPARTING;
    }

    /**
     * 570 is HEALTH 250 plus CHOSEN_HEALTH 320, so story bars measure the whole two-phase fight.
     */
    static float storyMax(LivingEntity entity) {
        return entity instanceof ArenaKnightEntity ? 570.0f : entity.m_21233_();
    }

    /**
     * Runs at LOW priority so it sees the amount after most other handlers. The sparing cap
     * applies to any entity, not only knights.
     */
    @SubscribeEvent(priority=EventPriority.LOW)
    public static void onDamage(LivingDamageEvent event) {
        LivingEntity entity = event.getEntity();
        // While sparing, a hit always leaves at least one point of health.
        if (sparing && event.getAmount() > 0.0f) {
            // Worked example: with 8 health a 20-point hit becomes 7. With 0.5 health, min(20,
            // −0.5) is negative and max clamps it to 0, so the hit does nothing.
            event.setAmount(Math.max(0.0f, Math.min(event.getAmount(), entity.m_21223_() - 1.0f)));
        }
        if (!(entity instanceof ArenaKnightEntity)) {
            return;
        }
        ArenaKnightEntity knight = (ArenaKnightEntity)entity;
        // Only positive damage to a knight on a server level is copied onto a statue.
        if (event.getAmount() <= 0.0f || !(knight.m_9236_() instanceof ServerLevel)) {
            return;
        }
        ServerLevel level = (ServerLevel)knight.m_9236_();
        Mind mind = MINDS.get(knight.m_20148_());
        if (mind != null) {
            // The knight's own damage is left as it is; a standing statue takes the same final
            // amount as a separate hit.
            mind.mirror(level, knight, event.getAmount());
        }
    }

    /**
     * LOWEST priority and the canceled check mean only heals that will really apply are mirrored.
     * The empty-map check skips all work when no knight exists.
     */
    @SubscribeEvent(priority=EventPriority.LOWEST)
    public static void onHeal(LivingHealEvent event) {
        if (event.isCanceled() || event.getAmount() <= 0.0f || MINDS.isEmpty()) {
            return;
        }
        LivingEntity entity = event.getEntity();
        if (!(entity.m_9236_() instanceof ServerLevel)) {
            return;
        }
        ServerLevel level = (ServerLevel)entity.m_9236_();
        for (Mind mind : MINDS.values()) {
            ArenaKnightEntity knight;
            Entity found;
            // Passes on only heals of the entity named by this Mind's noble challenge, before
            // nobleUntil, and only while that Mind's knight is alive, in the CHOSEN phase and not
            // the healed entity itself. The foe's own heal still goes through; the knight gains
            // the same amount.
            if (mind.noble == null || !mind.noble.equals(entity.m_20148_()) || level.m_46467_() >= mind.nobleUntil || !((found = level.m_8791_(mind.knightId)) instanceof ArenaKnightEntity) || !((knight = (ArenaKnightEntity)found).m_6084_()) || knight.phase() != ArenaKnightEntity.Phase.CHOSEN || knight == entity) continue;
            final float amount = event.getAmount();
            ArenaModifiers.healBy(knight, () -> knight.m_5634_(amount));
            level.m_8767_(PETAL, knight.m_20185_(), knight.m_20186_() + (double)knight.m_20206_() * 0.6, knight.m_20189_(), 6, 0.4, 0.5, 0.4, 0.0);
        }
    }

    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        Entity found;
        LivingEntity victim = event.getEntity();
        // Knights and props never produce motes, and neither does any death when no knight is
        // registered.
        if (MINDS.isEmpty() || victim instanceof ArenaKnightEntity || victim instanceof ArenaPropEntity || !(victim.m_9236_() instanceof ServerLevel)) {
            return;
        }
        ServerLevel level = (ServerLevel)victim.m_9236_();
        // A victim with no roster side, a negative index, gives nothing.
        int side = EmberArena.rosterSide(victim.m_20148_());
        if (side < 0) {
            return;
        }
        // Every living, non-departing knight on the same roster side as the victim gains one mote.
        // Its count is pushed to the entity and the court's dais, if standing, grows to the new
        // daisHealth.
        for (Mind mind : MINDS.values()) {
            if (!((found = level.m_8791_(mind.knightId)) instanceof ArenaKnightEntity)) continue;
            ArenaKnightEntity knight = (ArenaKnightEntity)found;
            if (!knight.m_6084_() || knight.phase() == ArenaKnightEntity.Phase.DEPARTING || EmberArena.rosterSide(knight.m_20148_()) != side) continue;
            ++mind.motes;
            knight.setMotes(mind.motes);
            Entity heart = mind.heart != null ? level.m_8791_(mind.heart) : null;
            if (heart instanceof ArenaPropEntity) {
                ArenaPropEntity dais = (ArenaPropEntity)heart;
                if (dais.m_6084_()) {
                    dais.growDais(ArenaKnightBrain.daisHealth(mind.motes));
                }
            }
            level.m_8767_(GOLD, victim.m_20185_(), victim.m_20186_() + (double)victim.m_20206_() * 0.6, victim.m_20189_(), 24, 0.3, 0.6, 0.3, 0.0);
            level.m_6263_(null, knight.m_20185_(), knight.m_20186_(), knight.m_20189_(), SoundEvents.f_144243_, SoundSource.HOSTILE, 1.6f, 0.7f);
            LOGGER.info("ARENA KNIGHT {} mote {} from {}", knight.m_19879_(), mind.motes, victim.m_6095_().m_20675_());
        }
    }

    /**
     * Damage multiplier for the dais heart. Worked example: 5 motes with Constancy standing gives
     * (1 − 0.15) × 0.75 = 0.6375. Unmitigable or true damage always passes at 1.0, and the result
     * is clamped at zero once motes exceed 33.
     */
    static float daisTaken(ServerLevel level, UUID heartId, DamageSource source) {
        Mind mind = MINDS.get(heartId);
        if (mind == null || DamageTraits.unmitigable(source) || TrueDamageService.isTrueDamage(source)) {
            return 1.0f;
        }
        float taken = 1.0f - MOTE_SHARE * (float)mind.motes;
        if (mind.standing(level, mind.constancy)) {
            taken *= CONSTANCY_TAKEN;
        }
        return Math.max(0.0f, taken);
    }

    /**
     * Quietly skips attributes the entity doesn't have and writes only the base value.
     */
    private static void setAttribute(LivingEntity entity, Attribute attribute, double base) {
        AttributeInstance inst = entity.m_21051_(attribute);
        if (inst != null) {
            inst.m_22100_(base);
        }
    }

    /**
     * Flat unit direction for a yaw given in degrees. Skills use it for lunges, dashes, tells and
     * facing checks.
     */
    static Vec3 forward(float yawDegrees) {
        float yaw = yawDegrees * ((float)Math.PI / 180);
        return new Vec3(-Mth.m_14031_(yaw), 0.0, Mth.m_14089_(yaw));
    }

    /**
     * Uses the same convention as turnToward: atan2 of z over x, minus 90 degrees. The result lies
     * in −270..90 and is not wrapped.
     */
    static float yawOf(Vec3 direction) {
        return (float)(Math.toDegrees(Math.atan2(direction.f_82481_, direction.f_82479_)) - 90.0);
    }

    private static Vec3 flat(Vec3 v) {
        return new Vec3(v.f_82479_, 0.0, v.f_82481_);
    }

    /**
     * Writes one yaw through all three rotation setters so every facing the entity keeps agrees.
     */
    private static void face(LivingEntity entity, float yaw) {
        entity.m_146922_(yaw);
        entity.m_5618_(yaw);
        entity.m_5616_(yaw);
    }

    /**
     * Ignores points within 0.01 blocks horizontally, where atan2 would be meaningless. The step
     * is passed with the current and target yaw to Mth; callers pass 180 where the knight must
     * square up at once and 6 to 15 for gradual turning.
     */
    private static void turnToward(LivingEntity entity, Vec3 point, float step) {
        double dz;
        double dx = point.f_82479_ - entity.m_20185_();
        if (dx * dx + (dz = point.f_82481_ - entity.m_20189_()) * dz < 1.0E-4) {
            return;
        }
        float target = (float)(Math.toDegrees(Math.atan2(dz, dx)) - 90.0);
        float yaw = Mth.m_14148_(entity.m_146908_(), target, step);
        ArenaKnightBrain.face(entity, yaw);
    }

    /**
     * Horizontal distance only. Height differences never count toward any range check that uses
     * it.
     */
    private static double flatDistance(Vec3 a, Vec3 b) {
        double dx = a.f_82479_ - b.f_82479_;
        double dz = a.f_82481_ - b.f_82481_;
        return Math.sqrt(dx * dx + dz * dz);
    }

    /**
     * Re-checks flat distance after the encounter's query, so every caller gets a vertical
     * cylinder of the given radius around centre. Props and dead entities are always dropped.
     */
    private static List<LivingEntity> foes(NewKingEncounter encounter, Vec3 centre, double radius) {
        ArrayList<LivingEntity> out = new ArrayList<LivingEntity>();
        for (LivingEntity foe : encounter.validTargets(centre, radius)) {
            if (foe instanceof ArenaPropEntity || !foe.m_6084_() || ArenaKnightBrain.flatDistance(foe.m_20182_(), centre) > radius) continue;
            out.add(foe);
        }
        return out;
    }

    /**
     * Pushes straight away from the given point in the horizontal plane. A foe exactly on the
     * point is pushed along +x. Super-armored foes get 15% of both push and lift, so a 0.95/0.20
     * shove becomes 0.1425/0.03.
     */
    private static void shove(LivingEntity foe, Vec3 from, double power, double lift) {
        Vec3 away = ArenaKnightBrain.flat(foe.m_20182_().m_82546_(from));
        Vec3 push = away.m_82556_() < 1.0E-4 ? new Vec3(1.0, 0.0, 0.0) : away.m_82541_();
        double scale = NewKingAbilityRuntime.hasSuperArmor(foe) || ArenaKnightBrain.superArmor(foe) ? 0.15 : 1.0;
        foe.m_5997_(push.f_82479_ * power * scale, lift * scale, push.f_82481_ * power * scale);
        foe.f_19864_ = true;
    }

    private static void sound(ServerLevel level, Vec3 at, SoundEvent sound, float volume, float pitch) {
        level.m_6263_(null, at.f_82479_, at.f_82480_, at.f_82481_, sound, SoundSource.HOSTILE, volume, pitch);
    }

    /**
     * Sends a lance visual packet to clients tracking the knight: entity id, the action's ordinal,
     * a step or flag word, an anchor point and a float the callers fill with a yaw or ray.
     */
    private static void visual(ArenaKnightEntity knight, LanceAction kind, int step, Vec3 anchor, float reach) {
        ModMessages.sendToTrackingEntity(new LancePackets.Visual(knight.m_19879_(), kind.ordinal(), step, anchor, reach), knight);
    }

    /**
     * A physical hit through deal, then a separate magic hit only if the foe is still alive and a
     * sandbox foe. Invulnerability ticks are reset again so the second hit lands in the same tick.
     * Magic example: 0.8 in the chosen phase with Valor and glory gives 0.8 × 1.3 × 1.25 × 1.12 ≈
     * 1.456 before motes.
     */
    private static boolean blow(Mind mind, ServerLevel level, NewKingEncounter encounter, ArenaKnightEntity knight, LivingEntity foe, float physical, float magic) {
        boolean hit = ArenaKnightBrain.deal(mind, level, encounter, knight, foe, physical, 0.0f);
        if (magic > 0.0f && foe.m_6084_() && encounter.isSandboxFoe(foe)) {
            // CHOSEN_POWER and VALOR_BONUS together give 1.625 before glory and motes.
            float phase = knight.phase() == ArenaKnightEntity.Phase.CHOSEN ? CHOSEN_POWER : 1.0f;
            float valor = mind.standing(level, mind.valor) ? VALOR_BONUS : 1.0f;
            foe.f_19802_ = 0;
            hit |= foe.m_6469_(RoyalDamage.magicSource(knight), magic * phase * valor * mind.glory(level) * mind.motesDealt());
            // A magic finishing blow also counts as a kill for the salute roll.
            if (!foe.m_6084_()) {
                mind.felled(knight, level.m_46467_());
            }
        }
        return hit;
    }

    /** Deal a blow to a sandbox foe; reports whether it landed. */
    private static boolean deal(Mind mind, ServerLevel level, NewKingEncounter enc, ArenaKnightEntity self,
                                LivingEntity target, float base, float perChallenger) {
        if (!target.m_6084_() || !enc.isSandboxFoe(target)) return false;
        float amount = base * (self.phase() == ArenaKnightEntity.Phase.CHOSEN ? CHOSEN_POWER : 1.0F);
        amount += perChallenger / Math.max(1.0F, EmberArena.multiplier());
        if (mind.standing(level, mind.valor)) amount *= VALOR_BONUS;
        amount *= mind.glory(level);
        // Ignore the target's invulnerability frames.
        target.f_19802_ = 0;
        boolean hurt = target.m_6469_(self.m_269291_().m_269333_(self), amount * mind.motesDealt());
        // Only a hit that landed and left the target dead may schedule a salute.
        if (hurt && !target.m_6084_()) mind.felled(self, level.m_46467_());
        return hurt;
    }

    // ═════════════════════════════════════════════════════════════ MIND ═══════════

    /** Per-knight combat state. */
    static final class Mind {
        final UUID knightId;
        final UUID squadId;
        /** The skill in progress; at most one at a time. */
        Skill skill;
        /**
         * Current lance move; NONE when idle. While a skill runs it stays NONE, because begin()
         * clears it.
         */
        KnightMove move = KnightMove.NONE;
        /**
         * Tick the current move started. Timeline ticks, early-read windows and counter windows
         * are all measured from it.
         */
        long moveStart;
        /**
         * Yaw the move commits to once locked. strike() and lunge travel use it as the facing.
         */
        float lockedYaw;
        boolean locked;
        /** Whether the current move has been countered. */
        boolean countered;
        /** How many moves have been strung together in the current combo. */
        int chain;
        /** The tick until which the knight stays open after a move or skill. */
        long openUntil;
        /** Foes already hit by the current move, keyed by UUID and beat. */
        final Set<String> struck = new HashSet<>();
        /**
         * Per-move contact tracker. It is null for IAI and for moves without a timeline, and those
         * moves fall back to the fixed beat list with the struck set for de-duplication.
         */
        ContactSweep contacts;
        KnightIai iai;
        KnightBannerVow banners;
        // game time until which the knight stays dazed by an iai
        long iaiDazedUntil;
        // every skill's cooldown / eligibility, one map:
        // skill-key -> absolute gameTime
        /** Ready stamps per skill key. */
        final Map<String, Long> ready = new HashMap<>();
        /** Quiet period after a great skill closes. */
        long spacedAt;
        /**
         * UUID of the current target, kept across ticks. targetSince marks when it was last chosen
         * or rescored.
         */
        UUID target;
        long targetSince;
        /** Damage taken from each attacker. */
        /** How much threat each foe has built up against the knight. */
        final Map<UUID, Float> threat = new HashMap<>();
        // summoned statues
        UUID valor;
        UUID constancy;
        /**
         * Heart prop of the court's Dais. props() reports it and onDeath grows it.
         * CourtSkill.finish resets it to null.
         */
        UUID heart;
        /**
         * Orbit angle in degrees, advanced 2.6 per tick while a statue stands, so a full circle
         * takes about 138 ticks.
         */
        double orbit;
        boolean statuesUp;
        /**
         * Entity named by NobleSkill and the tick the challenge lapses. While set, its heals also
         * heal the knight and its hits are cut by NOBLE_TAKEN.
         */
        UUID noble;
        long nobleUntil;
        /**
         * Motes gathered from the knight's own side's deaths. They scale outgoing and incoming
         * damage and the dais health.
         */
        int motes;
        /**
         * Most recent damage source, kept so that the release at the end of Radiance has a blow to
         * report.
         */
        DamageSource lastBlow;
        DamageSource lastBlowAtFall;
        /**
         * Tick the ascent finished, or −1 until then.
         */
        long choseAt = -1;
        /**
         * Steeds released after a ride or dash, mapped to the tick tickLeaving discards them.
         */
        final Map<UUID, Long> leaving = new HashMap<>();
        /**
         * Dais entity spawned by the court, kept so dispose can discard it and release its hold.
         */
        UUID dais;
        /**
         * Per-reaction readiness ticks. A guard waits 120 ticks before the next, an evade 70, a
         * punishing lunge 100 and a salute 400.
         */
        long guardReady;
        long evadeReady;
        long punishReady;
        long saluteReady;
        /**
         * Glory lasts until this tick. saluteDue is the tick felled() set after a kill, and 0 when
         * no salute is pending.
         */
        long gloryUntil;
        long saluteDue;
        /**
         * Set by intercept when a lethal blow lands during a time stop; the static tick settles it
         * on the next unfrozen tick.
         */
        boolean lethalWaiting;
        /**
         * True only during a GUARD move started by evade. runMove slides the knight and ripostes
         * at tick 9.
         */
        boolean evading;
        /** Direction the current roll was started in — held through the slide. */
        Vec3 evadeDir = Vec3.f_82478_;
        /**
         * Foe the evade stepped away from, riposted at the end of the slide if still in reach.
         */
        UUID riposteOn;
        /**
         * Source and hit tick of the last tell reacted to, so the same tell is never read twice.
         */
        String lastRead;

        Mind(UUID knightId, UUID squadId) {
            this.knightId = knightId;
            this.squadId = squadId;
        }

        /** Arm the four skills' first readiness. */
        void wake(long until) {
            ready.clear();
            ready.put("statues", until + (CHECK_LONG ? 500 : CHECK ? 30 : 100));
            ready.put("flurry", until + (CHECK_LONG ? 600 : CHECK ? 60 : 140));
            ready.put("ride", until + (CHECK_LONG ? 400 : CHECK ? 110 : 220));
            ready.put("court", until + (CHECK_LONG ? 20 : CHECK ? 220 : 440));
            spacedAt = until + 60;
            openUntil = until;
        }

        boolean ready(String skill, long now) {
            // Skills absent from the map are never ready. This keeps "plunge", "noble" and "dash"
            // locked until the ascent stamps them.
            return now >= ready.getOrDefault(skill, Long.MAX_VALUE);
        }

        boolean standing(ServerLevel level, UUID id) {
            // A null UUID, a missing entity, a non-prop or a dead prop all count as not standing.
            return id != null && level.m_8791_(id) instanceof ArenaPropEntity p && p.m_6084_();
        }

        private void told(ArenaKnightEntity self, String id) {
            // Feed lines are only sent when the squad has a side index of 0 or more.
            int side = EmberArena.sideIndex(squadId);
            if (side >= 0) EmberArenaFeed.art(self, side, id);
        }

        /** Damage multiplier while the salute's glory lasts. */
        float glory(ServerLevel level) {
            return level.m_46467_() < gloryUntil ? GLORY : 1.0F;
        }

        /** A kill may earn a salute a few seconds later. */
        void felled(ArenaKnightEntity self, long now) {
            // 70% of kills schedule a salute 60 ticks on. A later kill overwrites the tick.
            if (self.m_217043_().m_188501_() < 0.7F) saluteDue = now + 60;
        }

        static boolean prey(LivingEntity mob, long now) {
            return DuelReads.staggered(mob) || DuelReads.pinned(mob) || DuelReads.channeling(mob, now);
        }

        // ═════════════════════════════════════════════════════ READ + SALUTE ══════

        /** THE READ — an incoming tell may make her step aside or raise her guard. */
        private boolean read(ServerLevel level, NewKingEncounter enc, ArenaKnightEntity self, long now) {
            // Sponsors' hold and the transition phases block all reads.
            if (ArenaSponsors.held(self) || self.phase() == ArenaKnightEntity.Phase.ASCENDING
                    || self.phase() == ArenaKnightEntity.Phase.DEPARTING) return false;
            // No read while guarding, challenging, or once a move is past its early window.
            if (move != KnightMove.NONE && (move == KnightMove.GUARD || move == KnightMove.CHALLENGE
                    || now - moveStart >= Math.max(3, Math.min(move.lockTick, 6)))) return false;
            DuelReads.Tell t = DuelReads.incoming(self, now, 2, 16);
            if (t == null) return false;
            String id = t.source + "/" + t.hitAt;
            // The source and hit tick identify one tell. It is remembered before the foe is
            // checked, so even a tell from a missing foe is read once.
            if (id.equals(lastRead)) return false;
            lastRead = id;
            if (!(level.m_8791_(t.source) instanceof LivingEntity foe) || !foe.m_6084_()) return false;

            // One roll decides both answers. Evade is tried first at 70% for line tells, 55% for
            // great ones and 38% otherwise; guard uses the same roll at 85% or 55%, so it only
            // fires when evade was on cooldown or the roll fell between the two thresholds.
            double chance = self.m_217043_().m_188500_();
            boolean line = t.kind == DuelReads.Kind.LINE;
            if (now >= evadeReady && chance < (line ? 0.7
                    : t.great ? 0.55 : 0.38)) {
                evade(level, self, foe, t, now);
                return true;
            }
            // Guard answers only non-line tells from foes within MELEE × reach + 3 blocks, which
            // is 7.4 in the knight phase.
            if (!line && now >= guardReady
                    && flatDistance(self.m_20182_(), foe.m_20182_()) <= MELEE * reach(self) + 3.0
                    && chance < (t.great ? 0.85 : 0.55)) {
                guardReady = now + 120;
                // The current move is cleared first so that GUARD starts from clean per-move state
                // with the chain reset.
                finishMove(self);
                turnToward(self, foe.m_20182_(), 180.0F);
                start(self, foe, KnightMove.GUARD, now);
                if (CHECK) LOGGER.info("ARENA KNIGHT {} guards against {}", self.m_19879_(), DuelReads.name(foe));
                return true;
            }
            return false;
        }

        /** Step aside from a line or a close blow while facing the foe; a riposte is marked on him. */
        private void evade(ServerLevel level, ArenaKnightEntity self, LivingEntity foe,
                           DuelReads.Tell t, long now) {
            // The cooldown is set before anything else, so even this evade counts against the
            // next.
            evadeReady = now + 70;
            finishMove(self);
            Vec3 dir;
            if (t.kind == DuelReads.Kind.LINE) {
                // A beam is safe BESIDE it: step perpendicular to the line's heading, toward her side of it.
                Vec3 heading = flat(t.to.m_82546_(t.from));
                // A zero-length line heading falls back to +x. Otherwise the heading is rotated a
                // quarter turn to get a perpendicular.
                if (heading.m_82556_() < 1.0E-4) heading = new Vec3(1.0, 0.0, 0.0);
                else heading = new Vec3(-heading.f_82481_, 0.0, heading.f_82479_).m_82541_();
                Vec3 mine = flat(self.m_20182_().m_82546_(t.from));
                // Flips the perpendicular so it points to the side of the line the knight already
                // stands on, moving her away from it rather than across.
                if (mine.m_82526_(heading) < 0) heading = heading.m_82490_(-1);
                dir = heading;
            } else {
                // Sidestep to a random side, drifting away from the foe.
                Vec3 fromFoe = flat(self.m_20182_().m_82546_(foe.m_20182_()));
                Vec3 fwd = fromFoe.m_82556_() < 1.0E-4 ? forward(self.m_146908_()).m_82490_(-1)
                        : fromFoe.m_82541_();
                Vec3 side = new Vec3(-fwd.f_82481_, 0.0, fwd.f_82479_);
                if (self.m_217043_().m_188499_()) side = side.m_82490_(-1);
                // Mixes 0.85 sideways with 0.5 away from the foe, then normalises. The step runs
                // about 59.5 degrees off the straight-back direction.
                dir = side.m_82490_(0.85).m_82549_(fwd.m_82490_(0.5)).m_82541_();
            }
            // Keep the step inside the arena walls.
            Vec3 roll = EmberArena.offTheWall(self.m_20182_(), dir, 3.3 * reach(self));
            turnToward(self, foe.m_20182_(), 180.0F);
            start(self, foe, KnightMove.GUARD, now);
            // start() resets evading, so the flag and the roll direction have to be set after it,
            // or runMove would never slide.
            evading = true;
            evadeDir = roll;
            riposteOn = foe.m_20148_();
            sound(level, self.m_20182_(), SoundEvents.f_11674_, 1.2F, 1.5F);
            sound(level, self.m_20182_(), SoundEvents.f_12230_, 0.7F, 1.7F);
            level.m_8767_(PETAL, self.m_20185_(), self.m_20186_() + 1.0, self.m_20189_(),
                    16, 0.4, 0.6, 0.4, 0.02);
            if (CHECK) LOGGER.info("ARENA KNIGHT {} steps out of {}'s {}", self.m_19879_(), DuelReads.name(foe), t.kind);
            int side = EmberArena.sideIndex(squadId);
            if (side >= 0) EmberArenaFeed.art(self, side, "knight_evade");
        }

        /** THE SALUTE — after a kill, when nobody is close, she raises her glory for a while. */
        private boolean salute(ServerLevel level, NewKingEncounter enc, ArenaKnightEntity self, long now) {
            // A pending salute also needs no move, the salute's 400-tick cooldown elapsed and any
            // phase but DEPARTING.
            if (move != KnightMove.NONE || saluteDue <= now || now < saluteReady
                    || self.phase() == ArenaKnightEntity.Phase.DEPARTING) return false;
            // Salutes only when no foe is close.
            if (!foes(enc, self.m_20182_(), 6.0 * reach(self)).isEmpty()) return false;
            // Clearing saluteDue spends the salute. The CHALLENGE move holds the pose through
            // runMove while glory runs for GLORY_TICKS.
            saluteDue = 0;
            saluteReady = now + 400;
            gloryUntil = now + GLORY_TICKS;
            start(self, null, KnightMove.CHALLENGE, now);
            sound(level, self.m_20182_(), SoundEvents.f_11699_, 1.4F, 1.2F);
            sound(level, self.m_20182_(), SoundEvents.f_276532_, 1.2F, 1.3F);
            level.m_8767_(PETAL, self.m_20185_(), self.m_20186_() + self.m_20206_(), self.m_20189_(),
                    30, 0.6, 0.4, 0.6, 0.03);
            level.m_8767_(GOLD, self.m_20185_(), self.m_20186_() + 1.0, self.m_20189_(), 24, 0.5, 0.8, 0.5, 0.0);
            if (CHECK) LOGGER.info("ARENA KNIGHT {} salutes", self.m_19879_());
            told(self, "knight_salute");
            return true;
        }

        /**
         * THE ROUND TICK — skills, reads, salutes and the plain duel, called every tick.
         */
        void tick(ServerLevel level, NewKingEncounter enc, ArenaKnightEntity self, long now) {
            // Expiring steeds are always cleaned up, even when no fight is live.
            tickLeaving(level, now);

            // Outside a live sandbox fight the knight stands still. Only a knight-phase knight is
            // topped back up to full; a chosen one keeps its health.
            if (!enc.sandboxLive()) {
                // No live fight: stand still and heal back up while still in knight phase.
                self.m_21573_().m_26573_();
                if (self.m_21223_() < self.m_21233_()
                        && self.phase() == ArenaKnightEntity.Phase.KNIGHT) self.m_21153_(self.m_21233_());
                return;
            }
            tickStatues(level, self, now);
            // The challenge ends once its time is up or the named entity is gone or dead. endNoble
            // then puts "noble" on at least a 300-tick cooldown.
            if (noble != null && (now >= nobleUntil
                    || !(level.m_8791_(noble) instanceof LivingEntity held) || !held.m_6084_())) endNoble(self);
            // Threat decays by 15% once every 20 ticks of game time, whichever knight's tick
            // reaches it.
            if (now % 20 == 0) threat.replaceAll((_k, v) -> v * 0.85F);

            boolean bound = DuelReads.pinned(self) || ArenaSponsors.held(self);

            // A running skill goes on unless it is interruptible and she is pinned, or held during a mobile skill.
            if (skill != null) {
                if (!skill.interruptible()
                        || !DuelReads.pinned(self) && (!ArenaSponsors.held(self) || !skill.mobile())) {
                    // A false return from the skill's tick ends it through endSkill, which stamps
                    // cooldowns and may flow into a strike.
                    if (!skill.tick(level, enc, self, now)) endSkill(level, enc, self, now);
                    return;
                }
                // The aborted skill's aftermath is applied, then the pin check below handles this
                // same tick.
                abortSkill(level, self, now);
            }
            if (DuelReads.pinned(self)) {
                self.m_21573_().m_26573_();
                finishMove(self);
                return;
            }
            if (iaiDazedUntil != 0) {
                self.m_21573_().m_26573_();
                // Motion is set to zero on x and z and to min(0, current y) on y, so the dazed
                // knight can fall but not drift or rise.
                self.m_20334_(0, Math.min(0, self.m_20184_().f_82480_), 0);
                if (now < iaiDazedUntil) return;
                iaiDazedUntil = 0;
                // When the daze ends, the DAZED pose set by runIai is cleared.
                self.setMove(KnightMove.NONE);
            }

            // The target is settled before reads and skills, so its lock timer and scores update
            // even on ticks a read takes over.
            LivingEntity target = target(level, enc, self, now);

            // ▸ THE READ, then the SALUTE
            if (read(level, enc, self, now) || salute(level, enc, self, now)) return;

            // ▸ SKILLS
            if (move == KnightMove.NONE && now >= spacedAt && now % 5 == 0) {
                Skill skill = choose(level, enc, self, target, now);
                if (skill != null) { begin(level, self, skill, now); return; }
            }
            if (move != KnightMove.NONE) { runMove(level, enc, self, now, target); return; }

            // ▸ THE DUEL
            if (target == null) { self.m_21573_().m_26573_(); return; }
            turnToward(self, target.m_20182_(), 12f);
            // Still recovering, pinned or held: the knight turns toward the target but neither
            // paths nor attacks.
            if (now < openUntil || bound) { self.m_21573_().m_26573_(); return; }
            double dist = flatDistance(self.m_20182_(), target.m_20182_());

            // guard when a great blow is coming
            if (dist <= MELEE * reach(self) + 2.0 && now >= guardReady && DuelReads.greatComing(self, now)
                    && self.m_217043_().m_188501_() < 0.5F) {
                guardReady = now + 120;
                start(self, target, KnightMove.GUARD, now);
                return;
            }

            // Shadows the move field. A NONE result leaves the knight pathing toward the target.
            KnightMove move = open(self, enc, target, dist, now);
            if (move != KnightMove.NONE) { start(self, target, move, now); return; }

            // Re-paths every 10 ticks or whenever navigation has finished, faster in the chosen
            // phase.
            if (now % 10 == 0 || self.m_21573_().m_26571_()) {
                self.m_21573_().m_5624_(target,
                        self.phase() == ArenaKnightEntity.Phase.CHOSEN ? 1.25 : 1.05);
            }
        }

        /** Steeds whose leave time has come vanish in a puff. */
        private void tickLeaving(ServerLevel level, long now) {
            // Each entry is removed once due, whether or not its steed still exists, so the map
            // can't grow from lost entities.
            Iterator<Map.Entry<UUID, Long>> it = leaving.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<UUID, Long> entry = it.next();
                if (now < entry.getValue()) continue;
                it.remove();
                if (!(level.m_8791_(entry.getKey()) instanceof GentlemanSteedEntity steed)) continue;
                level.m_8767_(ParticleTypes.f_123810_, steed.m_20185_(), steed.m_20186_() + 1.2,
                        steed.m_20189_(), 30, 0.7, 0.8, 0.9, 0.04);
                level.m_8767_(GOLD, steed.m_20185_(), steed.m_20186_() + 1.0, steed.m_20189_(),
                        30, 0.7, 0.7, 0.9, 0.0);
                steed.m_146870_();
            }
        }

        // ═════════════════════════════════════════════════════ STATUES ═════

        /** The two statues orbit her; once both fall the skill goes on a long cooldown. */
        private void tickStatues(ServerLevel level, ArenaKnightEntity self, long now) {
            // Statue health is checked before any orbit update. When both have fallen, the statues
            // skill goes on a 520-tick cooldown; statuesUp makes sure that stamp is written once
            // per fall.
            boolean valor = standing(level, this.valor);
            boolean constancy = standing(level, this.constancy);
            if (!valor && !constancy) {
                if (statuesUp) {
                    statuesUp = false;
                    ready.put("statues", now + 520);
                }
                return;
            }
            orbit += 2.6;
            // The orbit radius grows with size: 2.3 blocks in the knight phase and 4.6 at size 2.
            // Both statues keep the knight's height.
            double radius = 2.3 * self.size(0);
            Vec3 c = self.m_20182_();
            for (int i = 0; i < 2; i++) {
                UUID which = i == 0 ? this.valor : this.constancy;
                if (!(level.m_8791_(which == null ? knightId : which) instanceof ArenaPropEntity stone)
                        || !stone.m_6084_()) continue;
                // The two statues stay 180 degrees apart on the shared orbit angle.
                double angle = Math.toRadians(orbit + i * 180.0);
                stone.place(new Vec3(c.f_82479_ + Math.cos(angle) * radius, c.f_82480_,
                        c.f_82481_ + Math.sin(angle) * radius));
                // Each statue faces along its orbit, 90 degrees past its angle from the knight.
                stone.m_146922_((float) Math.toDegrees(angle) + 90);
                stone.m_5618_(stone.m_146908_());
            }
        }

        // ═════════════════════════════════════════════════════ TARGET ═══════════

        /** Keeps the current target for a while unless prey is about; otherwise scores every foe anew. */
        private LivingEntity target(ServerLevel level, NewKingEncounter enc, ArenaKnightEntity self, long now) {
            // The held target survives only while it is alive, still a sandbox foe and not a prop.
            LivingEntity locked = target == null ? null
                    : level.m_8791_(target) instanceof LivingEntity hit ? hit : null;
            boolean valid = locked != null && locked.m_6084_() && enc.isSandboxFoe(locked)
                    && !(locked instanceof ArenaPropEntity);
            double range = 18.0;
            boolean holdline = false;
            // Any prey within 18 blocks sets holdline. Then a target that is not prey itself is
            // given up early, even within RETARGET.
            for (LivingEntity candidate : foes(enc, self.m_20182_(), range))
                if (!(candidate instanceof ArenaPropEntity) && prey(candidate, now)) {
                    holdline = true;
                    break;
                }
            if (valid && now - targetSince < RETARGET && (!holdline || prey(locked, now)))
                return locked;

            LivingEntity best = null;
            double bestScore = -Double.MAX_VALUE;
            for (LivingEntity candidate : foes(enc, self.m_20182_(), 96.0)) {
                // Worked example: a foe 10 blocks off that is prey, has 20 threat, is at half
                // health and is the current target scores −10 + 10 + 7 + 3 + 4 = 14. The +4 keeps
                // the knight from flickering between near-equal foes.
                double score = -flatDistance(self.m_20182_(), candidate.m_20182_())
                        + (prey(candidate, now) ? 10.0 : 0.0)
                        + threat.getOrDefault(candidate.m_20148_(), 0.0F) * 0.35
                        + (1.0 - candidate.m_21223_() / Math.max(1.0F, candidate.m_21233_())) * 6.0
                        + (candidate == locked ? 4.0 : 0.0);
                if (score > bestScore) {
                    bestScore = score;
                    best = candidate;
                }
            }
            // targetSince is reset even when the same foe wins again, so its hold lasts another
            // RETARGET ticks.
            target = best == null ? null : best.m_20148_();
            targetSince = now;
            return best;
        }

        private Skill choose(ServerLevel level, NewKingEncounter encounter,
                             ArenaKnightEntity knight, LivingEntity opponent, long tick) {
            // Needs an opponent and no sponsor hold. Priority runs top to bottom and one roll is
            // shared, so a knight-phase roll of 0.65 skips the court (below 0.6 needed) but may
            // still start the ride.
            if (opponent == null || ArenaSponsors.held(knight)) {
                return null;
            }
            double distance = flatDistance(knight.m_20182_(), opponent.m_20182_());
            double roll = knight.m_217043_().m_188500_();
            if (knight.phase() == ArenaKnightEntity.Phase.KNIGHT) {
                // In the knight phase the statues come first whenever they are down and ready and
                // the target is within 20 blocks; no roll is needed.
                if (!statuesUp && ready("statues", tick) && distance < 20) {
                    return new StatueSkill(this, tick);
                }
                if (ready("court", tick)
                        && !foes(encounter, knight.m_20182_(), 16).isEmpty() && roll < 0.6) {
                    return new CourtSkill(this, knight, tick);
                }
                // The ride is picked for a distant target, 7 blocks or more, or when two or more
                // foes are within 8.
                if (ready("ride", tick) && (distance >= 7 || foes(encounter, knight.m_20182_(), 8).size() >= 2)
                        && roll < 0.7) {
                    return new RideSkill(this, knight, tick);
                }
                if (ready("flurry", tick) && distance <= 5.5 * reach(knight) && roll < 0.8) {
                    return new FlurrySkill(this, opponent, tick);
                }
            } else if (knight.phase() == ArenaKnightEntity.Phase.CHOSEN) {
                if (!statuesUp && ready("statues", tick) && distance < 20 && roll < 0.5) {
                    return new StatueSkill(this, tick);
                }
                if (ready("court", tick)
                        && !foes(encounter, knight.m_20182_(), 16).isEmpty() && roll < 0.4) {
                    return new CourtSkill(this, knight, tick);
                }
                // In the chosen phase the plunge is taken whenever ready and the target is within
                // 40 blocks, ahead of the noble challenge and the dash.
                if (ready("plunge", tick) && distance <= 40) {
                    return new PlungeSkill(this, knight, opponent, tick);
                }
                if (noble == null && ready("noble", tick)) {
                    LivingEntity pick = nobleChoice(level, encounter, knight, opponent);
                    if (pick != null) {
                        return new NobleSkill(this, pick, tick);
                    }
                }
                if (ready("dash", tick)) {
                    int foes = foes(encounter, knight.m_20182_(), 4.5).size();
                    if (distance >= 10 || foes >= 3) {
                        // away is true when three or more foes crowd within 4.5 blocks but the
                        // target is under 10 blocks off. The dash then runs away from the mark
                        // instead of at it.
                        return new DashSkill(this, knight, opponent, foes >= 3 && distance < 10, tick);
                    }
                }
            }
            return null;
        }

        /** The nearby foe with the most recorded threat, else the current opponent. */
        private LivingEntity nobleChoice(ServerLevel level, NewKingEncounter encounter,
                                         ArenaKnightEntity knight, LivingEntity opponent) {
            LivingEntity best = opponent;
            float bestThreat = 0f;
            for (LivingEntity entity : foes(encounter, knight.m_20182_(), 40)) {
                float amount = threat.getOrDefault(entity.m_20148_(), 0f);
                if (amount > bestThreat) {
                    bestThreat = amount;
                    best = entity;
                }
            }
            return best;
        }

        private void begin(ServerLevel level, ArenaKnightEntity knight, Skill skill, long tick) {
            // Any running move is cleared first, so skill and move never overlap.
            if (move != KnightMove.NONE) {
                finishMove(knight);
            }
            knight.m_21573_().m_26573_();
            // The field is set before skill.begin so that calls made during begin see the new
            // skill through the Mind.
            this.skill = skill;
            LOGGER.info("ARENA KNIGHT {} begins {}", knight.m_19879_(), skill.key);
            skill.begin(level, knight, tick);
        }

        /** Cancels the running skill, if any, and applies its aftermath. */
        void abortSkill(ServerLevel level, ArenaKnightEntity knight, long tick) {
            if (skill == null) {
                return;
            }
            // The field is cleared before abort runs, so anything abort triggers sees no skill
            // running. after() then stamps cooldowns as for a normal end.
            Skill dead = skill;
            skill = null;
            dead.abort(level, knight, tick);
            after(knight, dead, tick);
        }

        private void endSkill(ServerLevel level, NewKingEncounter encounter,
                              ArenaKnightEntity knight, long tick) {
            Skill done = skill;
            skill = null;
            done.finish(level, knight, tick);
            after(knight, done, tick);
            // A flowing great skill leads straight into a quick strike on a close target.
            if (done.great && done.flows()) {
                LivingEntity foe = target(level, encounter, knight, tick);
                if (foe != null && flatDistance(knight.m_20182_(), foe.m_20182_()) <= MELEE * reach(knight)) {
                    turnToward(knight, foe.m_20182_(), 180f);
                    start(knight, foe, knight.m_217043_().m_188499_()
                            ? KnightMove.FLICK : KnightMove.THRUST, tick);
                }
            }
        }

        private void after(ArenaKnightEntity knight, Skill done, long tick) {
            // Cooldowns count from the end tick, not the start: a flurry ending at tick 1000 with
            // its 240 is ready again at 1240.
            if (done.cooldown > 0) {
                ready.put(done.key, tick + done.cooldown);
            }
            if (done.great) {
                spacedAt = tick + SPACING;
            }
            // At least six ticks of openness follow any skill, so the duel doesn't attack on the
            // very next tick.
            openUntil = Math.max(openUntil, tick + 6);
            // Resets the flag that the court leap and plunge raise with the same call, in case the
            // skill ended mid-air.
            knight.m_20242_(false);
            knight.clearMark();
            DuelReads.clear(knight.m_20148_());
        }

        /** Reach scale: 1 in the knight phase, otherwise scaled by the knight's size. */
        double reach(ArenaKnightEntity knight) {
            // In the chosen phase at size 2 the scale is 1.6, so melee reach becomes 4.4 × 1.6 ≈
            // 7.04.
            return knight.phase() == ArenaKnightEntity.Phase.KNIGHT
                    ? 1.0 : 0.8 * knight.size(0);
        }

        // ----------------------------------------------------------- moves --

        private KnightMove open(ArenaKnightEntity knight, NewKingEncounter encounter,
                                LivingEntity target, double distance, long tick) {
            double reach = reach(knight);
            double roll = knight.m_217043_().m_188500_();
            // A prey target between melee reach and 11 × reach is punished with a lunge on its own
            // 100-tick clock, before any other choice.
            if (target != null && prey(target, tick) && distance > MELEE * reach
                    && distance <= 11 * reach && tick >= punishReady) {
                punishReady = tick + 100;
                if (CHECK) LOGGER.info("ARENA KNIGHT {} goes in for {}",
                        knight.m_19879_(), DuelReads.name(target));
                told(knight, "knight_punish");
                return KnightMove.LUNGE;
            }
            // A guarding target in melee draws the guard-breaking HEAVY or PLANT first, if either
            // is off cooldown.
            if (target != null && distance <= MELEE * reach
                    && DuelReads.guardOf(target, tick) != null) {
                if (readyMove(KnightMove.HEAVY, tick)) {
                    return KnightMove.HEAVY;
                }
                if (readyMove(KnightMove.PLANT, tick)) {
                    return KnightMove.PLANT;
                }
            }
            // The banner vow has its own 14% roll, or none when CHECK_BANNERS is on. IAI reuses
            // the shared roll, so a roll under 0.12 with IAI eligible takes IAI before the melee
            // table.
            if (KnightBannerVow.eligible(distance, target != null && knight.m_142582_(target),
                    readyMove(KnightMove.BANNERS, tick))
                    && (CHECK_BANNERS || knight.m_217043_().m_188500_() < 0.14)) {
                return KnightMove.BANNERS;
            }
            if (KnightIai.eligible(distance, target != null && knight.m_142582_(target),
                    readyMove(KnightMove.IAI, tick))
                    && roll < 0.12) {
                return KnightMove.IAI;
            }
            if (distance <= MELEE * reach) {
                // The crowd counts foes within melee reach plus half a block; two or more allow
                // the grand spin at 60%.
                int crowd = foes(encounter, knight.m_20182_(), MELEE * reach + 0.5).size();
                if (crowd >= 2 && readyMove(KnightMove.GRAND_SPIN, tick) && roll < 0.6) {
                    return KnightMove.GRAND_SPIN;
                }
                // The thresholds are cumulative on one roll: below 0.45 FLICK, below 0.62 THRUST,
                // below 0.76 SWEEP, below 0.88 HEAVY if ready, then PLANT if ready, else FLICK. A
                // roll of 0.5 that missed the spin therefore gives THRUST.
                if (roll < 0.45) {
                    return KnightMove.FLICK;
                }
                if (roll < 0.62) {
                    return KnightMove.THRUST;
                }
                if (roll < 0.76) {
                    return KnightMove.SWEEP;
                }
                if (roll < 0.88 && readyMove(KnightMove.HEAVY, tick)) {
                    return KnightMove.HEAVY;
                }
                if (readyMove(KnightMove.PLANT, tick)) {
                    return KnightMove.PLANT;
                }
                return KnightMove.FLICK;
            }
            // Example: a target 8 blocks off in the knight phase lies in the 5.5 to 11 band, so a
            // ready lunge goes on a roll under 0.7.
            if (distance >= 5.5 * reach && distance <= 11 * reach
                    && readyMove(KnightMove.LUNGE, tick) && roll < 0.7) {
                return KnightMove.LUNGE;
            }
            return KnightMove.NONE;
        }

        private KnightMove follow(ArenaKnightEntity knight, KnightMove from,
                                  double distance, long tick) {
            // The chain stops at MAX_CHAIN or once the target is beyond melee reach plus 0.8
            // blocks, 5.2 in the knight phase.
            if (chain >= MAX_CHAIN || distance > MELEE * reach(knight) + 0.8) {
                return KnightMove.NONE;
            }
            // The follow-up depends on how the last strike of the move turned out.
            double roll = knight.m_217043_().m_188500_();
            // The outcome passed on comes from the IAI cuts if an IAI just ran, else from the last
            // strike of the move's arena timeline, and is WHIFF when no contact sweep existed. The
            // predicate lets KnightTactics skip moves still on cooldown.
            return KnightTactics.arenaFollow(from, iai != null
                            ? iai.cuts().outcome()
                            : contacts == null ? MoveTimeline.Outcome.WHIFF
                            : contacts.attempt.outcome(from.arenaTimeline.strikes().size() - 1),
                    chain, MAX_CHAIN, distance, MELEE * reach(knight) + 0.8, countered,
                    next -> readyMove(next, tick), roll);
        }

        private boolean readyMove(KnightMove candidate, long tick) {
            // A move never stamped, including any with a zero cooldown, is always ready.
            return tick >= ready.getOrDefault("move." + candidate.name(), 0L);
        }

        /**
         * Ticks a move stays unavailable after it starts. A HEAVY started at tick 500 is ready
         * again at 570. Moves listed as 0 are never stamped.
         */
        private static int moveCooldown(KnightMove announced) {
            return switch (announced) {
                case LUNGE -> 80;
                case IAI -> 260;
                case BANNERS -> 420;
                case GRAND_SPIN -> 90;
                case HEAVY -> 70;
                case PLANT -> 60;
                case GUARD -> 120;
                default -> 0;
            };
        }

        void start(ArenaKnightEntity knight, LivingEntity target, KnightMove announced, long tick) {
            move = announced;
            moveStart = tick;
            // Moves with lockTick 0 commit to their facing at once. Others keep tracking the
            // target until lockTick in runMove.
            locked = announced.lockTick == 0;
            lockedYaw = knight.m_146908_();
            countered = false;
            evading = false;
            // The per-move hit set is cleared, so every move can strike each foe again.
            struck.clear();
            iai = announced == KnightMove.IAI ? new KnightIai() : null;
            banners = announced == KnightMove.BANNERS ? new KnightBannerVow() : null;
            // The sweep is scaled by 1.1 × the knight's body scale. The target's UUID is only
            // passed when there is a target.
            contacts = announced.timeline == null || announced == KnightMove.IAI ? null
                    : new ContactSweep(announced.arenaTimeline,
                            target == null ? null : target.m_20148_(), 1.1 * knight.bodyScale(0));
            knight.m_21573_().m_26573_();
            knight.setMove(announced);
            int cooldown = moveCooldown(announced);
            if (cooldown > 0) {
                ready.put("move." + announced.name(), tick + cooldown);
            }
            int first = firstHit(announced);
            if (target != null && first >= 0) {
                // Announces the first hit to DuelReads at start plus firstHit, with melee reach
                // plus one block. HEAVY, GRAND_SPIN and PLANT are flagged as great blows, which is
                // what draws a guard from foes.
                DuelReads.strike(knight, target, tick + first, MELEE * reach(knight) + 1.0,
                        announced == KnightMove.HEAVY || announced == KnightMove.GRAND_SPIN
                                || announced == KnightMove.PLANT);
            } else if (announced == KnightMove.GUARD) {
                // GUARD announces a 20-tick guard facing forward. The counter window in incoming
                // checks move ticks 4 to 20.
                DuelReads.guard(knight, forward(knight.m_146908_()), tick + 20);
            }
            cue((ServerLevel) knight.m_9236_(), knight, announced);
        }

        void finishMove(ArenaKnightEntity knight) {
            // Does nothing when already idle, so chain is only reset when a move really ends.
            if (move == KnightMove.NONE) {
                return;
            }
            move = KnightMove.NONE;
            contacts = null;
            iai = null;
            banners = null;
            chain = 0;
            evading = false;
            knight.setMove(KnightMove.NONE);
            DuelReads.clear(knight.m_20148_());
        }


        /** Tick, counted from the move's start, at which each move first hits. */
        private static int firstHit(KnightMove announced) {
            // Overrides for moves whose first contact differs from hitFrom; every other move uses
            // hitFrom. A negative result means no tell is sent.
            return switch (announced) {
                case GRAND_SPIN, PLANT -> 11;
                case FLICK, BACKHAND -> 5;
                case TWIRL -> 4;
                default -> announced.hitFrom;
            };
        }

        private void runMove(ServerLevel level, NewKingEncounter encounter,
                             ArenaKnightEntity knight, long tick, LivingEntity target) {
            int elapsed = (int) (tick - moveStart);
            if (move == KnightMove.BANNERS) {
                KnightBannerVow vow = banners;
                // The vow gets a filter for living, non-prop sandbox foes other than the knight,
                // and bannerBlow as its damage callback.
                vow.tick(knight, elapsed, target,
                        e -> e.m_6084_() && e != knight && encounter.isSandboxFoe(e)
                                && !(e instanceof ArenaPropEntity),
                        (hit, amount, reason) -> bannerBlow(level, encounter, knight, hit,
                                amount, reason));
                if (banners != vow || move != KnightMove.BANNERS) {
                    return; // the vow was replaced or ended during its tick
                }
                for (int i = 0; i < 6; i++) {
                    // Each of the six banner tells is announced six ticks before it lands, with a
                    // 10-block reach.
                    if (target != null && elapsed == KnightBannerVow.tellTick(i)) {
                        DuelReads.strike(knight, target, tick + 6, 10.0, false);
                    }
                }
                // At vow tick 56 a line tell runs from the knight to the target, landing six ticks
                // later.
                if (target != null && elapsed == 56) {
                    DuelReads.line(knight, target, knight.m_20182_(),
                            target.m_20182_(), tick + 6);
                }
                // The vow always ends at tick 82 with 14 ticks of openness and no follow-up.
                if (elapsed >= 82) {
                    finishMove(knight);
                    openUntil = tick + 14;
                }
                return;
            }
            if (move == KnightMove.IAI) {
                runIai(level, encounter, knight, tick, elapsed, target);
                return;
            }

            // Contacts are advanced before facing and strikes so each tick's sweep starts from the
            // knight's current pose.
            if (contacts != null) contacts.beginTick(knight);
            knight.m_21573_().m_26573_();
            // Until lockTick the knight turns up to 15 degrees a tick toward the target. After
            // that it holds lockedYaw, even if the target moves.
            if (!locked) {
                if (target != null) {
                    turnToward(knight, target.m_20182_(), 15f);
                }
                if (elapsed >= move.lockTick) {
                    locked = true;
                    lockedYaw = knight.m_146908_();
                }
            } else {
                face(knight, lockedYaw);
            }
            // An evasive roll slides for a few ticks, then ripostes if the foe is in reach.
            if (evading && move == KnightMove.GUARD) {
                // The slide runs over elapsed ticks 0 to 5, six ticks of 0.55 × reach, which
                // covers the 3.3 × reach that evade cleared with offTheWall.
                if (elapsed <= 5) {
                    double speed = 0.55 * reach(knight);
                    knight.m_6478_(MoverType.SELF, new Vec3(evadeDir.f_82479_ * speed,
                            0, evadeDir.f_82481_ * speed));
                    if (elapsed % 2 == 0) {
                        level.m_8767_(PETAL, knight.m_20185_(), knight.m_20186_() + 0.8,
                                knight.m_20189_(), 4, 0.3, 0.4, 0.3, 0.0);
                    }
                }
                if (elapsed == 9) {
                    evading = false;
                    LivingEntity foe = riposteOn != null
                            && level.m_8791_(riposteOn) instanceof LivingEntity e
                            && e.m_6084_() && encounter.isSandboxFoe(e) ? e : null;
                    double gap = foe == null ? Double.MAX_VALUE
                            : flatDistance(knight.m_20182_(), foe.m_20182_());
                    // Riposte choice: a foe in melee reach gets a 50/50 THRUST or FLICK, one
                    // within 11 × reach a LUNGE. Otherwise the guard simply runs on.
                    KnightMove riposte = gap <= MELEE * reach(knight)
                            ? (knight.m_217043_().m_188499_() ? KnightMove.THRUST : KnightMove.FLICK)
                            : gap <= 11 * reach(knight) ? KnightMove.LUNGE : KnightMove.NONE;
                    if (riposte != KnightMove.NONE) {
                        turnToward(knight, foe.m_20182_(), 180f);
                        int kept = chain;
                        start(knight, foe, riposte, tick);
                        chain = kept;
                        return;
                    }
                }
            }

            // During its hit window the lunge travels along lockedYaw. Speed is the first
            // displacement phase's distance × reach spread over the window, so a 6-block phase
            // over a 6-tick window moves one block a tick.
            if (move == KnightMove.LUNGE && elapsed >= move.hitFrom && elapsed < move.hitTo) {
                Vec3 dir = forward(lockedYaw);
                double speed = move.timeline.displacement().phases().get(0).distance()
                        * reach(knight) / (move.hitTo - move.hitFrom);
                knight.m_6478_(MoverType.SELF, new Vec3(dir.f_82479_ * speed, 0, dir.f_82481_ * speed));
                level.m_8767_(ParticleTypes.f_123796_, knight.m_20185_(), knight.m_20186_() + 0.1,
                        knight.m_20189_(), 2, 0.2, 0.02, 0.2, 0.01);
            }
            // With contact sweeps on, every tick the arena timeline marks as contact strikes,
            // except that a lunge strikes only on every other tick from hitFrom. Otherwise only
            // the fixed beat ticks strike.
            if (contacts != null && MoveMotion.SWEEP_ENABLED
                    && move.arenaTimeline.contactIndex(elapsed) >= 0
                    && !(move == KnightMove.LUNGE && ((elapsed - move.hitFrom) % 2) != 0)) {
                strike(level, encounter, knight, elapsed);
            } else {
            for (int beat : beats(move)) {
                if (elapsed == beat) {
                    strike(level, encounter, knight, beat);
                }
            }
            }

            if (elapsed >= move.length) {
                KnightMove from = move;
                // chain counts finished moves, so follow() sees how long the combo has been.
                chain++;
                KnightMove next = target == null ? KnightMove.NONE
                        : follow(knight, from,
                                flatDistance(knight.m_20182_(), target.m_20182_()), tick);
                if (next != KnightMove.NONE) {
                    int kept = chain;
                    start(knight, target, next, tick);
                    chain = kept;
                    return;
                }
                finishMove(knight);
                // A chain that ends without a follow-up gives 14 ticks of openness, or 9 in the
                // chosen phase.
                openUntil = tick + (knight.phase() == ArenaKnightEntity.Phase.CHOSEN ? CHOSEN_RECOVERY : RECOVERY);
            }
        }

        private static int[] beats(KnightMove announced) {
            return announced.arenaBeats();
        }

        private void runIai(ServerLevel level, NewKingEncounter encounter,
                ArenaKnightEntity knight, long now, int ticks, LivingEntity target) {
            KnightIai iai = this.iai;
            if (ticks <= 14 && target != null) {
                turnToward(knight, target.m_20182_(), 15f);
            }
            if (ticks >= 16 && !this.locked) {
                this.locked = true;
                this.lockedYaw = knight.m_146908_();
            }
            if (this.locked && ticks < 32) {
                face(knight, this.lockedYaw);
            }
            if (ticks >= 32 && target != null) {
                turnToward(knight, target.m_20182_(), 9f);
            }
            // Each cut is a THRUST at 1.8 times strength: 9 physical and 1.8 magic through blow.
            // The vow-style total 10.8 is passed separately.
            iai.tick(knight, ticks, this.lockedYaw,
                    foe -> foe.m_6084_() && foe != knight && encounter.isSandboxFoe(foe)
                            && !(foe instanceof ArenaPropEntity),
                    (damageOf(KnightMove.THRUST) + magicOf(KnightMove.THRUST)) * 1.8F,
                    foe -> blow(this, level, encounter, knight, foe,
                            damageOf(KnightMove.THRUST) * 1.8F,
                            magicOf(KnightMove.THRUST) * 1.8F));
            // The cut may have ended or replaced the move.
            if (this.iai != iai || this.move != KnightMove.IAI) return;
            // A blocked draw ends the move and leaves the knight dazed and open for 30 ticks.
            // DAZED is set after finishMove, which would otherwise set NONE.
            if (iai.cuts().blocked()) {
                // A blocked draw leaves the knight dazed and open.
                finishMove(knight);
                this.iaiDazedUntil = now + 30L;
                this.openUntil = this.iaiDazedUntil;
                knight.setMove(KnightMove.DAZED);
                return;
            }
            // Nothing chains until the IAI's cuts report their end tick.
            if (ticks < iai.cuts().endTick()) return;
            // Chain into a follow-up move if there is one, keeping the chain count.
            this.chain++;
            KnightMove next = target == null
                    ? KnightMove.NONE
                    : follow(knight, KnightMove.IAI,
                            flatDistance(knight.m_20182_(), target.m_20182_()), now);
            if (next != KnightMove.NONE) {
                int kept = this.chain;
                start(knight, target, next, now);
                this.chain = kept;
            } else {
                finishMove(knight);
                this.openUntil = now + (knight.phase() == ArenaKnightEntity.Phase.CHOSEN ? CHOSEN_RECOVERY : RECOVERY);
            }
        }

        /**
         * Worked scale in the knight phase without Valor, glory or motes: 2.5 × mult. With mult 1
         * that makes 12.5 physical and 2.5 magic.
         */
        private boolean bannerBlow(ServerLevel level, NewKingEncounter encounter,
                ArenaKnightEntity knight, LivingEntity target, float mult, Vec3 dir) {
            if (!target.m_6084_() || !encounter.isSandboxFoe(target)) return false;
            float phase = knight.phase() == ArenaKnightEntity.Phase.CHOSEN ? CHOSEN_POWER : 1f;
            float scale = BANNER_POWER * phase * (standing(level, valor) ? VALOR_BONUS : 1f)
                    * glory(level) * motesDealt() * mult;
            DamageSource base = knight.m_269291_().m_269333_(knight);
            DamageSource typed = new DamageSource(base.m_269150_(), knight, knight, dir);
            // The first consume clears any parry left over, so the second consume only reports a
            // parry of this hit.
            ParryLedger.consume(target);
            boolean hit = UnifiedDamageService.deal(knight, target, typed,
                    damageOf(KnightMove.THRUST) * scale, "knight.banners", true);
            boolean parried = ParryLedger.consume(target);
            // Stops if the knight died or the vow ended during the physical hit. The magic part
            // then never lands.
            if (!knight.m_6084_() || move != KnightMove.BANNERS) return hit;
            // A parried physical hit also cancels the magic follow-up.
            if (!parried && target.m_6084_() && encounter.isSandboxFoe(target)) {
                DamageSource magic = RoyalDamage.magicSource(knight);
                hit = UnifiedDamageService.deal(knight, target,
                        new DamageSource(magic.m_269150_(), knight, knight, dir),
                        magicOf(KnightMove.THRUST) * scale, "knight.banners", true) || hit;
            }
            if (hit && !target.m_6084_()) felled(knight, level.m_46467_());
            return hit;
        }

        // ── the move table & deliveries ──────────────────────────────────

        private static float damageOf(KnightMove move) {
            return switch (move) {
                // Physical base per move before phase, valor, glory and motes. SPIN and SWEEP
                // share THRUST's 5.
                case THRUST, SWEEP, SPIN -> 5.0f;
                case LUNGE -> 5.5f;
                case HEAVY -> 8.0f;
                case BACKHAND -> 4.0f;
                case PLANT -> 7.0f;
                case GRAND_SPIN -> 6.5f;
                case TWIRL -> 1.5f;
                case FLICK -> 4.0f;
                default -> 0.0f;
            };
        }

        private static float magicOf(KnightMove move) {
            // Magic base per move, dealt as a second hit by blow. It is roughly a fifth of the
            // physical base.
            return switch (move) {
                case THRUST, SWEEP, SPIN -> 1.0f;
                case LUNGE -> 1.2f;
                case HEAVY -> 1.8f;
                case BACKHAND -> 0.8f;
                case PLANT -> 1.6f;
                case GRAND_SPIN -> 1.4f;
                case TWIRL -> 0.4f;
                case FLICK -> 0.8f;
                default -> 0.0f;
            };
        }

        /**
         * relX and relZ are the foe's offset from the knight, facing is a unit vector, pad is the
         * foe's half width and scale is reach(). angle is the foe's bearing off facing, taken as 0
         * when the foe is within 0.001 blocks.
         */
        private static boolean inShape(KnightMove move, double relX, double relZ,
                Vec3 facing, double pad, double scale) {
            double forward = relX * facing.f_82479_ + relZ * facing.f_82481_;
            double dist = Math.sqrt(relX * relX + relZ * relZ);
            double angle = dist < 1.0e-3 ? 0.0
                    : Math.toDegrees(Math.acos(Mth.m_14008_(forward / dist, -1.0, 1.0)));
            return switch (move) {
                // Full-circle moves ignore facing.
                case GRAND_SPIN -> dist <= scale * 5.2 + pad;
                // A narrow box straight ahead.
                case PLANT -> {
                    // Sideways offset from the facing line, used as the half width of the plant's
                    // box.
                    double lateral = Math.abs(-relX * facing.f_82481_ + relZ * facing.f_82479_);
                    yield forward > -0.5 && forward <= scale * 5.6 + pad
                            && lateral <= scale * 1.6 + pad;
                }
                // Frontal arcs, plus a small ring right around the knight.
                case FLICK -> dist <= scale * 4.4 + pad && (dist < 1.2 || angle <= 55);
                case BACKHAND -> dist <= scale * 4.6 + pad && (dist < 1.2 || angle <= 85);
                case TWIRL -> dist <= scale * 3.4 + pad;
                // Other moves use the move's own shape in unscaled units, so offsets and pad are
                // divided by scale first.
                default -> move.inShape(relX / scale, relZ / scale,
                        facing.f_82479_, facing.f_82481_, pad / scale);
            };
        }

        /** Deals the current move to every foe in its shape; without a contact
         *  sweep each foe is hit once per move (once per beat for the twirl). */
        private void strike(ServerLevel level, NewKingEncounter encounter,
                ArenaKnightEntity knight, int beat) {
            Vec3 facing = forward(lockedYaw);
            double scale = reach(knight);
            boolean struck = false;
            // Candidates come from 9 × scale blocks. The shape test then trims them to the move's
            // area.
            for (LivingEntity foe : foes(encounter, knight.m_20182_(), 9.0 * scale)) {
                double rx = foe.m_20185_() - knight.m_20185_();
                double rz = foe.m_20189_() - knight.m_20189_();
                double dy = foe.m_20186_() - knight.m_20186_();
                // The height gate is skipped only when a contact sweep is active.
                if (!(contacts != null && MoveMotion.SWEEP_ENABLED)
                        && (dy < -2.0 || dy > 3.5 * scale)) continue;
                // pad is half the foe's width, so wide foes are hit at their edge rather than
                // their centre.
                boolean inside = inShape(move, rx, rz, facing, foe.m_20205_() / 2.0, scale);
                // Without a sweep a foe is struck once per move; the key's second part is the beat
                // for TWIRL and 0 otherwise, so the twirl hits once per beat. With a sweep,
                // contacts.test decides instead.
                if ((contacts == null
                                ? !inside
                                : !contacts.test(knight, foe, beat, inside))
                        || contacts == null
                            && !this.struck.add(foe.m_20148_() + "/"
                                + (move == KnightMove.TWIRL ? beat : 0))) continue;
                // Heavy blows can break a foe's guard.
                if ((move == KnightMove.HEAVY || move == KnightMove.PLANT)
                        && DuelReads.breakGuard(foe, knight, 30)) {
                    sound(level, foe.m_20182_(), SoundEvents.f_11699_, 1.2f, 0.7f);
                    if (CHECK) LOGGER.info("ARENA KNIGHT {} breaks {}'s guard",
                            knight.m_19879_(), DuelReads.name(foe));
                    told(knight, "knight_break");
                }
                // With a contact sweep, the sweep decides whether the blow is applied.
                if (contacts == null
                        ? !blow(this, level, encounter, knight, foe, damageOf(move), magicOf(move))
                        : !contacts.damage(foe, beat,
                                () -> blow(this, level, encounter, knight, foe,
                                        damageOf(move), magicOf(move)))) continue;
                // A foe counts as struck only if blow reported a landed hit, which then also plays
                // the impact's extra sound.
                struck = true;
                // Knockback by move.
                switch (move) {
                    case GRAND_SPIN, HEAVY -> shove(foe, knight.m_20182_(), 0.95, 0.20);
                    case PLANT -> shove(foe, knight.m_20182_(), 0.35, 0.45);
                    case FLICK -> shove(foe, knight.m_20182_(), 0.25, 0.32);
                    case TWIRL -> shove(foe, knight.m_20182_(), 0.2, 0.05);
                    default -> shove(foe, knight.m_20182_(), 0.6, 0.08);
                }
            }
            // Impact effects play only on the move's listed beats, even when a contact sweep
            // strikes on other ticks.
            for (int hitBeat : beats(move)) {
                if (beat == hitBeat) impact(level, knight, facing, beat, struck);
            }
        }

        /** Sound and particles for a move's contact beat. */
        private void impact(ServerLevel level, ArenaKnightEntity knight,
                Vec3 facing, int beat, boolean carried) {
            double x = knight.m_20185_(), y = knight.m_20186_(), z = knight.m_20189_();
            double scale = reach(knight);
            Vec3 eye = new Vec3(x, y, z);
            switch (move) {
                case THRUST, LUNGE -> {
                    Vec3 p = eye.m_82549_(facing.m_82490_(3.4 * scale)).m_82520_(0, 1.4 * scale, 0);
                    // The thrust's whoosh plays only on the first hit, while particles come on
                    // every beat.
                    if (beat == firstHit(move)) sound(level, eye, SoundEvents.f_12316_,
                            1.2f, 0.8f);
                    level.m_8767_(ParticleTypes.f_123797_, p.f_82479_, p.f_82480_, p.f_82481_,
                            10, 0.3, 0.2, 0.3, 0.2);
                }
                case SPIN, GRAND_SPIN, TWIRL -> {
                    sound(level, eye, SoundEvents.f_12317_, 1.4f,
                            move == KnightMove.TWIRL ? 1.2f : 0.7f);
                    int n = move == KnightMove.TWIRL ? 6 : 12;
                    for (int i = 0; i < n; i++) {
                        // Adding the beat number, in radians, turns each beat's ring so
                        // consecutive beats don't overlap.
                        double a = 2 * Math.PI * i / n + beat;
                        double r = (move == KnightMove.TWIRL ? 2.2 : 3.6) * scale;
                        level.m_8767_(ParticleTypes.f_123766_,
                                x + Math.cos(a) * r, y + 1.1 * scale, z + Math.sin(a) * r,
                                1, 0, 0, 0, 0);
                    }
                    if (move == KnightMove.GRAND_SPIN) {
                        level.m_8767_(PETAL, x, y + 1.2 * scale, z,
                                30, 2.4 * scale, 0.4, 2.4 * scale, 0.0);
                    }
                }
                case SWEEP, FLICK, BACKHAND -> {
                    sound(level, eye, SoundEvents.f_12317_, 1.2f,
                            move == KnightMove.FLICK ? 1.3f : 0.9f);
                    for (int i = 0; i < 5; i++) {
                        // Five particles fan 0.42 radians apart, about 48 degrees either side of
                        // the facing.
                        double a = Math.atan2(facing.f_82481_, facing.f_82479_) + (i - 2) * 0.42;
                        level.m_8767_(ParticleTypes.f_123766_,
                                x + Math.cos(a) * 2.8 * scale,
                                y + 1.3 * scale, z + Math.sin(a) * 2.8 * scale, 1, 0, 0, 0, 0);
                    }
                }
                case HEAVY, PLANT -> {
                    // Ground impact straight ahead, with debris from the block below.
                    Vec3 at = eye.m_82549_(facing.m_82490_(3.6 * scale));
                    sound(level, at, SoundEvents.f_11668_, 1.0f, 0.55f);
                    sound(level, at, SoundEvents.f_11913_, 0.6f, 1.3f);
                    BlockState under = level.m_8055_(
                            BlockPos.m_274561_(at.f_82479_, y - 0.5, at.f_82481_));
                    level.m_8767_(new BlockParticleOption(ParticleTypes.f_123794_, under),
                            at.f_82479_, y + 0.1, at.f_82481_, 40, 1.2, 0.1, 1.2, 0.2);
                    level.m_8767_(ParticleTypes.f_123797_,
                            at.f_82479_, y + 0.3, at.f_82481_, 20, 1.0, 0.2, 1.0, 0.3);
                }
                default -> {}
            }
            // carried is true when this beat's strike landed on at least one foe.
            if (carried) {
                // Extra contact sound when the beat landed a hit.
                sound(level, eye, SoundEvents.f_12316_, 0.8f,
                        0.9f + knight.m_217043_().m_188501_() * 0.2f);
            }
        }

        private void cue(ServerLevel level, ArenaKnightEntity knight, KnightMove type) {
            // One sound per move start. Heavy strikes get the low 0.6 pitch.
            SoundEvent sound = switch (type) {
                case GUARD -> SoundEvents.f_12346_;
                case LUNGE -> SoundEvents.f_12516_;
                case HEAVY, PLANT -> SoundEvents.f_11676_;
                case GRAND_SPIN, TWIRL -> SoundEvents.f_11674_;
                default -> SoundEvents.f_11677_;
            };
            level.m_6263_(null, knight.m_20185_(), knight.m_20186_(), knight.m_20189_(),
                    sound, SoundSource.HOSTILE, 1.0f,
                    type == KnightMove.HEAVY || type == KnightMove.PLANT ? 0.6f : 1.0f);
        }

        /** Outgoing damage multiplier from collected motes. */
        float motesDealt() {
            return 1.0f + MOTE_SHARE * this.motes;
        }

        /** Records the blow's attacker and returns the multiplier for the incoming damage. */
        float incoming(ArenaKnightEntity knight, DamageSource source, float amount, long now) {
            // Every blow is recorded, including ones mitigated to nothing, so Radiance's release
            // always has a source.
            this.lastBlow = source;
            Entity culprit = source.m_7639_();
            // Threat takes the raw amount before mitigation and also counts true damage. The
            // knight's own damage never counts.
            if (culprit != null && culprit != knight) this.threat.merge(culprit.m_20148_(), amount, Float::sum);
            if (DamageTraits.unmitigable(source) || TrueDamageService.isTrueDamage(source)) {
                return 1.0f;
            }
            // Worked example: 5 motes with Constancy standing, a ride running and the named foe
            // hitting gives 0.85 × 0.5 × 0.75 × 0.75 ≈ 0.239.
            float scale = Math.max(0f, 1.0f - MOTE_SHARE * this.motes);
            if (this.skill != null) {
                scale *= this.skill.incoming(knight, source, now);
            }
            if (knight.m_9236_() instanceof ServerLevel level && standing(level, this.constancy)) {
                scale *= CONSTANCY_TAKEN;
            }
            if (this.noble != null && culprit != null && this.noble.equals(culprit.m_20148_())
                    && now < this.nobleUntil) {
                scale *= NOBLE_TAKEN;
            }
            // A frontal blow during the twirl's opening or a held guard is countered.
            int t0 = (int) (now - this.moveStart);
            boolean front = culprit != null && front(knight, culprit);
            // Counter windows: the first 10 ticks of a twirl cut the blow to 30%, and guard ticks
            // 4 to 20 cut it to 40%. Only blows from the front count, and countered then steers
            // follow().
            if (front && (this.move == KnightMove.TWIRL && t0 <= 10
                    || this.move == KnightMove.GUARD && t0 >= 4 && t0 <= 20)) {
                scale *= this.move == KnightMove.TWIRL ? 0.30f : 0.40f;
                this.countered = true;
                parried(knight, culprit);
            }
            return scale;
        }

        private static boolean front(ArenaKnightEntity knight, Entity culprit) {
            Vec3 toCulprit = flat(culprit.m_20182_().m_82546_(knight.m_20182_()));
            // dot ≥ 0.3 accepts attackers within about 72.5 degrees of the knight's facing. An
            // attacker at the knight's exact position counts as frontal.
            if (toCulprit.m_82556_() < 1e-4) return true;
            return forward(knight.m_146908_()).m_82526_(toCulprit.m_82541_()) >= 0.30;
        }

                private Mind(UUID knightId) {
                        this(knightId, null);
                }

                /**
                 * Parry feedback: sounds, sparks toward the cause and a cue to tracking
                 * clients.
                 */
                private void parried(ArenaKnightEntity knight, Entity cause) {
                        if (!(knight.m_9236_() instanceof ServerLevel sl))
                                return;
                        Vec3 toCause = flat(cause.m_20182_().m_82546_(knight.m_20182_()));
                        Vec3 forward = toCause.m_82556_() < 1.0E-4 ? forward(knight.m_146908_()) : toCause.m_82541_();
                        double h = knight.m_20206_() * 0.6;
                        sl.m_6263_(null, knight.m_20185_(), knight.m_20186_(), knight.m_20189_(),
                                        SoundEvents.f_12346_, SoundSource.HOSTILE, 1.1F, 0.9F);
                        sl.m_6263_(null, knight.m_20185_(), knight.m_20186_(), knight.m_20189_(),
                                        SoundEvents.f_11669_, SoundSource.HOSTILE, 0.6F, 1.7F);
                        sl.m_8767_(ParticleTypes.f_123808_, knight.m_20185_() + forward.f_82479_, knight.m_20186_() + h,
                                        knight.m_20189_() + forward.f_82481_, 14, 0.15, 0.25, 0.15, 0.3);
                        // cue tracking clients about the parry
                        ModMessages.sendToTrackingEntity(
                                        new LancePackets.Cue(knight.m_19879_(), 1, 0),
                                        knight);
                }

                void mirror(ServerLevel level, ArenaKnightEntity knight, float damage) {
                        boolean vUp = standing(level, valor), cUp = standing(level, constancy);
                        if (!vUp && !cUp)
                                return;
                        // With both statues up, a coin flip picks which one takes the copy.
                        UUID pick = (vUp && cUp) ? (knight.m_217043_().m_188499_() ? valor : constancy)
                                        : (vUp ? valor : constancy);
                        if (!(level.m_8791_(pick) instanceof ArenaPropEntity prop))
                                return;
                        // The statue takes the same amount through a separate source from the
                        // level's damage sources; the knight's damage is left as it is.
                        prop.mirrored(level.m_269111_().m_269264_(), damage);
                        level.m_8767_(ParticleTypes.f_123797_,
                                        prop.m_20185_(), prop.m_20186_() + 1.2, prop.m_20189_(), 6, 0.2, 0.4, 0.2, 0.2);
                        if (!prop.m_6084_()) {
                                level.m_6263_(null, prop.m_20185_(), prop.m_20186_(), prop.m_20189_(),
                                                SoundEvents.f_11983_, SoundSource.HOSTILE, 1.4F,
                                                0.7F);
                                level.m_6263_(null, prop.m_20185_(), prop.m_20186_(), prop.m_20189_(),
                                                SoundEvents.f_144050_,
                                                SoundSource.HOSTILE, 1.2F, 0.8F);
                                level.m_8767_(GOLD, prop.m_20185_(), prop.m_20186_() + 1.0, prop.m_20189_(),
                                                40, 0.4, 0.8, 0.4, 0.0);
                        }
                }

                boolean lethal(ServerLevel level, ArenaKnightEntity knight, long t) {
                        // Lethal blows never kill in the knight, ascending, departing or chosen
                        // phases: they start a phase skill or are absorbed. Only some other phase
                        // lets the death through.
                        return switch (knight.phase()) {
                                // knight phase: the killing blow starts the ascent
                                case KNIGHT -> {
                                        clearAll(level, knight, t);
                                        begin(level, knight, new AscendSkill(this, t), t);
                                        yield true;
                                }

                                // mid-transition: the killing blow is absorbed
                                case ASCENDING, DEPARTING -> true;

                                // chosen phase: the killing blow starts the radiance
                                case CHOSEN -> {
                                        clearAll(level, knight, t);
                                        begin(level, knight, new RadianceSkill(this, t), t);
                                        yield true;
                                }

                                default -> false;
                        };
                }

                private void clearAll(ServerLevel level, ArenaKnightEntity knight, long t) {
                        // Everything is cleared before the phase skill starts. The running skill
                        // is aborted without after(), so no cooldown or quiet period is stamped.
                        iaiDazedUntil = 0L;
                        if (skill != null) {
                                Skill s = skill;
                                skill = null;
                                s.abort(level, knight, t);
                        }
                        finishMove(knight);
                        knight.m_20242_(false);
                        knight.clearMark();
                        // Uses the same riding check and call as the ride's finish, so a mounted
                        // knight is set down first.
                        if (knight.m_20159_())
                                knight.m_8127_();
                        breakStatues(level);
                        endNoble(knight);
                        DuelReads.clear(knight.m_20148_());
                        DuelReads.unpin(knight);
                }

                // ---------------- mechanics ----------------

                void breakStatues(ServerLevel level) {
                        // Props are discarded without the mirror's break effects; only the gold
                        // burst plays.
                        for (UUID id : new UUID[] { valor, constancy }) {
                                if (id == null || !(level.m_8791_(id) instanceof ArenaPropEntity prop))
                                        continue;
                                level.m_8767_(GOLD, prop.m_20185_(), prop.m_20186_() + 1.0, prop.m_20189_(),
                                                30, 0.4, 0.8, 0.4, 0.0);
                                prop.m_146870_();
                        }
                        valor = null;
                        constancy = null;
                        // statuesUp is cleared here, so tickStatues never stamps the 520-tick
                        // statue cooldown for statues broken this way.
                        statuesUp = false;
                }

                void endNoble(ArenaKnightEntity knight) {
                        if (noble == null)
                                return;
                        noble = null;
                        knight.setSkillTarget(-1);
                        knight.setChallengeStacks(0);
                        // Keeps whichever is later, an existing stamp or 300 ticks from now.
                        ready.put("noble", Math.max(ready.getOrDefault("noble", 0L),
                                        knight.m_9236_().m_46467_() + 300L));
                }

                /**
                 * Returns null if the steed can't be created or added to the level. standAt is
                 * only applied once the steed is in the world.
                 */
                GentlemanSteedEntity callSteed(ServerLevel level, ArenaKnightEntity knight, Vec3 spot, float yaw) {
                        var type = ModEntityTypes.GENTLEMAN_STEED.get();
                        GentlemanSteedEntity horse = type.m_20615_(level);
                        if (horse == null)
                                return null;
                        horse.setLook(GentlemanSteedEntity.Look.BLESSED);
                        horse.m_7678_(spot.f_82479_, spot.f_82480_, spot.f_82481_, yaw, 0.0F);
                        if (!level.m_7967_(horse))
                                return null;
                        horse.standAt(spot, yaw);
                        level.m_8767_(ParticleTypes.f_123810_, spot.f_82479_, spot.f_82480_ + 1.2, spot.f_82481_,
                                        30, 0.7, 0.8, 0.9, 0.05);
                        level.m_8767_(GOLD, spot.f_82479_, spot.f_82480_ + 1.0, spot.f_82481_, 24, 0.7, 0.7, 0.9, 0.0);
                        sound(level, spot, SoundEvents.f_11972_, 2.5F, 1.2F);
                        return horse;
                }

                void releaseSteed(ServerLevel level, GentlemanSteedEntity horse, long t) {
                        if (horse == null || !horse.m_6084_())
                                return;
                        horse.clearAim();
                        // gallop twelve blocks ahead along its heading
                        Vec3 bolt = horse.m_20182_().m_82549_(horse.heading().m_82490_(12.0));
                        horse.gallopTo(bolt, horse.m_146908_(), 0.9);
                        leaving.put(horse.m_20148_(), t + 16L);
                }

                /** Aborts the running skill and discards every spawned adjunct. */
                void dispose(ServerLevel level) {
                        // The skill is only aborted if the knight entity can still be found.
                        // after() isn't applied, since the Mind is being dropped.
                        if (skill != null && level.m_8791_(knightId) instanceof ArenaKnightEntity knight) {
                                Skill s = skill;
                                skill = null;
                                s.abort(level, knight, level.m_46467_());
                        }
                        // Steeds still on their way out are discarded now rather than waiting for
                        // tickLeaving.
                        for (UUID id : leaving.keySet()) {
                                Entity e = level.m_8791_(id);
                                if (e != null)
                                        e.m_146870_();
                        }
                        leaving.clear();
                        for (UUID id : new UUID[] { valor, constancy, heart, dais }) {
                                Entity e = id == null ? null : level.m_8791_(id);
                                if (e != null)
                                        e.m_146870_();
                                if (id != null) {
                                        // The hold is released for all four ids, including the
                                        // statues and heart. This matches the hold raise() sets on
                                        // the dais.
                                        DulcineaDaisEntity.hold(id, false);
                                }
                        }
                }
    }

        /**
         * One timed skill run by a knight's mind.
         */
        abstract static class Skill {
                /**
                 * key names the ready stamp and the log line. great sets the quiet period after
                 * the skill and allows a flowing strike. cooldown is stamped in after() when
                 * positive.
                 */
                final Mind mind;
                final String key;
                final boolean great;
                final long start;
                int cooldown;

                Skill(Mind mind, String key, boolean great, long start, int cooldown) {
                        this.mind = mind;
                        this.key = key;
                        this.great = great;
                        this.start = start;
                        this.cooldown = cooldown;
                }

                void begin(ServerLevel level, ArenaKnightEntity knight, long t) {
                }

                /**
                 * Called once per tick from Mind.tick with the current game time. Returning false
                 * ends the skill through endSkill.
                 */
                abstract boolean tick(ServerLevel level, NewKingEncounter encounter,
                                ArenaKnightEntity knight, long t);

                /**
                 * The default finish only clears the move pose. abort falls back to finish unless
                 * a subclass overrides it.
                 */
                void finish(ServerLevel level, ArenaKnightEntity knight, long t) {
                        knight.setMove(KnightMove.NONE);
                }

                void abort(ServerLevel level, ArenaKnightEntity knight, long t) {
                        finish(level, knight, t);
                }

                /**
                 * Multiplier for damage taken while this skill runs.
                 */
                float incoming(ArenaKnightEntity knight, DamageSource source, long t) {
                        return 1F;
                }

                boolean steadfast() {
                        return false;
                }

                boolean interruptible() {
                        return true;
                }

                boolean mobile() {
                        return false;
                }

                boolean flows() {
                        return true;
                }

                /**
                 * Ticks since the skill began.
                 */
                int t(long t) {
                        return (int) (t - start);
                }

                String keyNow() {
                        return key;
                }
        }

        /**
         * THE STATUES: Valor and Constancy, raised on opposite sides of the knight.
         */
        static final class StatueSkill extends Skill {
                /**
                 * Zero cooldown: after() stamps nothing. The statues' 520-tick cooldown is written
                 * instead when both statues fall.
                 */
                StatueSkill(Mind m, long t) {
                        super(m, "statues", true, t, 0);
                }

                @Override
                void begin(ServerLevel level, ArenaKnightEntity knight, long t) {
                        knight.setMove(KnightMove.SUMMON);
                        sound(level, knight.m_20182_(), SoundEvents.f_11700_, 1.4F, 1.1F);
                }

                @Override
                boolean tick(ServerLevel level, NewKingEncounter encounter, ArenaKnightEntity knight, long t) {
                        int e = t(t);
                        // The statues appear at tick 16, and the skill runs for the SUMMON move's
                        // length.
                        if (e == 16)
                                raise(level, knight);
                        return e < KnightMove.SUMMON.length;
                }

                private void raise(ServerLevel level, ArenaKnightEntity knight) {
                        // Each statue gets 22.4% of the knight's maximum health: 56 at 250 or
                        // about 71.7 at 320.
                        float pool = knight.m_21233_() * 0.224F;
                        for (int i = 0; i < 2; i++) {
                                ArenaPropEntity prop = ModEntityTypes.ARENA_PROP.get().m_20615_(level);
                                if (prop == null)
                                        continue;
                                ArenaPropEntity.Kind kind = i == 0 ? ArenaPropEntity.Kind.VALOR
                                                : ArenaPropEntity.Kind.CONSTANCY;
                                double ang = Math.toRadians(mind.orbit + i * 180.0);
                                // Spawned 2.3 blocks out on the current orbit angle. tickStatues
                                // then moves them to 2.3 × size.
                                Vec3 spot = knight.m_20182_().m_82520_(Math.cos(ang) * 2.3, 0, Math.sin(ang) * 2.3);
                                prop.m_7678_(spot.f_82479_, spot.f_82480_, spot.f_82481_, 0, 0);
                                prop.setup(kind, knight, pool);
                                if (level.m_7967_(prop)) {
                                        if (i == 0)
                                                mind.valor = prop.m_20148_();
                                        else
                                                mind.constancy = prop.m_20148_();
                                        level.m_8767_(ParticleTypes.f_123810_,
                                                        spot.f_82479_, spot.f_82480_ + 1.0, spot.f_82481_, 24, 0.3, 0.8, 0.3, 0.04);
                                        level.m_8767_(GOLD,
                                                        spot.f_82479_, spot.f_82480_ + 1.0, spot.f_82481_, 20, 0.3, 0.8, 0.3, 0.0);
                                }
                        }
                        // statuesUp is set even if no prop was added. The next tickStatues then
                        // finds none standing and puts statues on its 520-tick cooldown.
                        mind.statuesUp = true;
                        sound(level, knight.m_20182_(), SoundEvents.f_276532_, 1.6F, 0.9F);
                        sound(level, knight.m_20182_(), SoundEvents.f_12447_, 1.4F, 0.6F);
                }

        }

        /**
         * THE FLURRY: the knight walks toward its mark with a run of jabs in a
         * forward cone, two of which carry a break, and ends with a flick that
         * launches whoever it hits.
         */
        static final class FlurrySkill extends Skill {
                // jab timing, in ticks since the skill began; LAST is the flick
                private static final int FIRST = 6, EVERY = 4, JABS = 11, LAST = 50;
                /**
                 * UUID of the foe chosen at start; the flurry walks toward it for the whole skill.
                 */
                private final UUID mark;

                FlurrySkill(Mind mind, LivingEntity target, long t) {
                        // Great skill with a 240-tick cooldown counted from its end.
                        super(mind, "flurry", true, t, 240);
                        this.mark = target.m_20148_();
                }

                @Override
                void begin(ServerLevel level, ArenaKnightEntity knight, long t) {
                        knight.setMove(KnightMove.FLURRY);
                        // announce the first jab
                        if (level.m_8791_(mark) instanceof LivingEntity t0)
                                DuelReads.strike(knight, t0, t + FIRST, 5.5, false);
                        sound(level, knight.m_20182_(), SoundEvents.f_11674_, 1.2F, 1.3F);
                }

                @Override
                boolean tick(ServerLevel level, NewKingEncounter encounter, ArenaKnightEntity knight, long t) {
                        int e = t(t);
                        LivingEntity tg = level.m_8791_(mark) instanceof LivingEntity l && l.m_6084_() ? l : null;
                        // pivot toward the mark and walk, stopping 2.6 blocks short
                        if (tg != null && e < LAST) {
                                turnToward(knight, tg.m_20182_(), 6F);
                                if (flatDistance(knight.m_20182_(), tg.m_20182_()) > 2.6) {
                                        Vec3 f = forward(knight.m_146908_());
                                        knight.m_6478_(MoverType.SELF, new Vec3(f.f_82479_ * 0.1, 0, f.f_82481_ * 0.1));
                                }
                        }
                        // announce the closing flick
                        if (e == LAST - 6 && tg != null)
                                DuelReads.strike(knight, tg, t + FIRST, 5.5, true);
                        // one jab every EVERY ticks
                        if (e >= FIRST && e < LAST && (e - FIRST) % EVERY == 0)
                                jab(level, encounter, knight, (e - FIRST) / EVERY);
                        // the closing flick
                        if (e == LAST)
                                flick(level, encounter, knight);
                        return e < KnightMove.FLURRY.length;
                }

                /**
                 * Counts foes within range plus half their width, inside halfDeg of the facing.
                 * Anyone within 1.2 blocks is included at any angle.
                 */
                private List<LivingEntity> inFront(NewKingEncounter encounter, ArenaKnightEntity knight, double range,
                                double halfDeg) {
                        Vec3 forward = forward(knight.m_146908_());
                        List<LivingEntity> out = new ArrayList<>();
                        for (LivingEntity g : foes(encounter, knight.m_20182_(), range + 1.0)) {
                                Vec3 to = flat(g.m_20182_().m_82546_(knight.m_20182_()));
                                double dist = to.m_82553_();
                                if (dist > range + g.m_20205_() / 2.0)
                                        continue;
                                if (dist > 1.2) {
                                        double a = Math.toDegrees(Math.acos(Mth.m_14008_(forward.m_82526_(to.m_82541_()),
                                                        -1.0, 1.0)));
                                        if (a > halfDeg)
                                                continue;
                                }
                                out.add(g);
                        }
                        return out;
                }

                private void jab(ServerLevel level, NewKingEncounter encounter, ArenaKnightEntity knight, int i) {
                        double r = mind.reach(knight);
                        Vec3 forward = forward(knight.m_146908_());
                        // the blade tip, swaying from side to side each jab
                        double lat = (i % 2 == 0 ? 1 : -1) * (0.25 + 0.1 * (i % 3));
                        Vec3 tip = knight.m_20182_().m_82549_(forward.m_82490_(3.4 * r))
                                        .m_82549_(new Vec3(-forward.f_82481_, 0, forward.f_82479_).m_82490_(lat))
                                        .m_82520_(0, 1.3 + 0.15 * (i % 3), 0);
                        level.m_8767_(ParticleTypes.f_123797_, tip.f_82479_, tip.f_82480_, tip.f_82481_, 6, 0.15, 0.15, 0.15, 0.25);
                        // petal trace at the tip
                        level.m_8767_(PETAL, tip.f_82479_, tip.f_82480_, tip.f_82481_, 4, 0.3, 0.2, 0.3, 0);
                        sound(level, knight.m_20182_(), SoundEvents.f_12318_, 0.9F, 1.1F + i * 0.04F);
                        // jabs 3 and 7 carry the break
                        boolean breaker = i == 3 || i == 7;
                        for (LivingEntity g : inFront(encounter, knight, 5.0 * r, 34.0)) {
                                if (!blow(mind, level, encounter, knight, g, 4.0F, 0.8F))
                                        continue;
                                shove(g, knight.m_20182_(), 0.08, 0.0);
                                if (breaker) {
                                        // Every foe hit by a breaker jab gets a 24-tick effect at
                                        // amplifier 2.
                                        g.m_147207_(new MobEffectInstance(MobEffects.f_19597_, 24, 2, false, true),
                                                        knight);
                                        // the break staggers only bosses and champions
                                        // without super armor
                                        if (!NewKingAbilityRuntime.hasSuperArmor(g)
                                                        && !superArmor(g)) {
                                                // The stagger applies only to boss and champion
                                                // entities without super armor; other foes just take
                                                // the effect.
                                                boolean boss = g instanceof NewKingBossEntity;
                                                boolean champion = g instanceof OldKingdomLegionEntity
                                                                ch
                                                                && ch.isChampion();
                                                if (boss || champion) {
                                                        Vec3 push = flat(g.m_20182_().m_82546_(knight.m_20182_()));
                                                        DuelReads.stagger(g, 8, g.m_20182_().m_82520_(0, 1.0, 0),
                                                                        push.m_82556_() < 1.0E-4 ? forward
                                                                                        : push.m_82541_(),
                                                                        true);
                                                }
                                        }
                                }
                        }
                        if (breaker)
                                sound(level, knight.m_20182_(), SoundEvents.f_12314_, 1.0F, 0.9F);
                }

                private void flick(ServerLevel level, NewKingEncounter encounter, ArenaKnightEntity knight) {
                        double r = mind.reach(knight);
                        // The flick is 4 physical and 2 magic in a wider 45-degree, 5.2 × reach
                        // cone, and lifts each foe hit by 0.6.
                        for (LivingEntity g : inFront(encounter, knight, 5.2 * r, 45.0)) {
                                if (!blow(mind, level, encounter, knight, g, 4.0F, 2.0F))
                                        continue;
                                shove(g, knight.m_20182_(), 0.4, 0.6);
                        }
                        // a burst of petals ahead of the knight
                        Vec3 forward = forward(knight.m_146908_());
                        Vec3 tip = knight.m_20182_().m_82549_(forward.m_82490_(3.0 * r));
                        level.m_8767_(PETAL, tip.f_82479_, tip.f_82480_ + 1.5, tip.f_82481_, 40, 1.2, 1.0, 1.2, 0);
                        level.m_8767_(ParticleTypes.f_123766_, tip.f_82479_, tip.f_82480_ + 1.6, tip.f_82481_, 1, 0, 0, 0, 0);
                        sound(level, knight.m_20182_(), SoundEvents.f_12317_, 1.5F, 1.4F);
                        sound(level, knight.m_20182_(), SoundEvents.f_12313_, 1.2F, 0.8F);
                }

        }

    /**
     * Mounted leaps. A steed is called and ridden, then each jump aims at a foe, leaps on an arc,
     * lands with an area blow and runs out. Every third jump is heavy and adds a cleave. A set of
     * jumps that landed anything earns three more, up to nine.
     */
    static final class RideSkill extends Skill {
        /**
         * Most ticks spent waiting for the steed before mounting anyway.
         */
        private static final int CALL_MAX = 18;
        private static final int AIM = 8;
        private static final int RUNOUT = 9;
        private static final int DISMOUNT = 12;
        private static final int LIFT_OFF = 4;
        /**
         * Leap ticks: lift-off ends at age 4 and landing is at age 21, so the arc lasts 17 ticks.
         * The cleave starts five ticks before landing.
         */
        private static final int TOUCHDOWN = 21;
        private static final int CLEAVE_LEAD = 5;
        private static final int JUMPS = 3;
        private static final int MAX_JUMPS = 9;

        private enum Stage { CALL, AIM, LEAP, RUNOUT, DISMOUNT }

        private Stage stage = Stage.CALL;
        private long stageStart;
        private UUID steedId;
        private int jump;
        /**
         * Current jump budget. It starts at JUMPS and grows by three when a set lands a hit.
         */
        private int total = JUMPS;
        /**
         * Hits landed since the last budget check.
         */
        private int setHits;
        private Vec3 from;
        private Vec3 landing;
        private UUID mark;
        private long cleaveAt = -1L;
        private ContactSweep cleaveContacts;
        /**
         * Foes already used as landing marks this ride. chooseLanding prefers the others.
         */
        private final java.util.Set<UUID> chosen = new java.util.HashSet<>();
        /**
         * Foes already hit by the current cleave.
         */
        private final java.util.Set<UUID> cleft = new java.util.HashSet<>();

        RideSkill(Mind mind, ArenaKnightEntity knight, long now) {
            // Great skill with a 420-tick cooldown counted from its end.
            super(mind, "ride", true, now, 420);
            this.stageStart = now;
        }

        /**
         * Jumps 2, 5 and 8, counting from zero, are heavy.
         */
        private boolean heavy() { return (jump + 1) % 3 == 0; }

        @Override void begin(ServerLevel level, ArenaKnightEntity knight, long now) {
            knight.setMove(KnightMove.NONE);
            // The steed appears 5 blocks out at 120 degrees from the knight's facing, clamped into
            // the arena when the encounter can be found.
            Vec3 side = forward(knight.m_146908_() + 120.0F).m_82490_(5.0);
            NewKingEncounter squad = squad();
            Vec3 spot = squad == null ? knight.m_20182_().m_82549_(side)
                    : NewKingChampionAbilityRuntime.clampToArena(squad, knight.m_20182_().m_82549_(side));
            GentlemanSteedEntity steed = mind.callSteed(level, knight, spot, knight.m_146908_());
            if (steed != null) {
                steedId = steed.m_20148_();
                // The steed gallops up to a point 1.2 blocks beside the knight.
                steed.gallopTo(knight.m_20182_().m_82549_(forward(knight.m_146908_() + 90.0F).m_82490_(1.2)),
                        knight.m_146908_(), 1.3);
            }
            sound(level, knight.m_20182_(), SoundEvents.f_215702_.get(0).m_203334_(), 1.4F, 1.1F);
        }

        private NewKingEncounter squad() {
            return NewKingEncounterManager.encounter(mind.squadId).orElse(null);
        }

        private GentlemanSteedEntity steed(ServerLevel level) {
            return steedId != null && level.m_8791_(steedId) instanceof GentlemanSteedEntity s && s.m_6084_()
                    ? s : null;
        }

        @Override float incoming(ArenaKnightEntity knight, DamageSource src, long now) {
            // Every source is halved while the ride runs, whatever the stage.
            return RIDE_TAKEN;
        }

        /**
         * The knight can be staggered only while calling the steed.
         */
        @Override boolean steadfast() { return stage != Stage.CALL; }
        @Override boolean mobile() { return true; }

        @Override boolean tick(ServerLevel level, NewKingEncounter enc,
                ArenaKnightEntity knight, long now) {
            int age = (int) (now - stageStart);
            GentlemanSteedEntity steed = steed(level);
            if (cleaveContacts != null) cleaveContacts.beginTick(knight);
            // Losing the steed at any stage ends the skill at once, and finish dismounts the
            // knight.
            if (steed == null) return false;

            // The mounted cleave only connects on heavy leaps; its move ends after its full length.
            if (cleaveAt >= 0 && now - cleaveAt == KnightMove.RIDE_CLEAVE.hitFrom && heavy()) cleave(level, enc, knight);
            if (cleaveAt >= 0 && now - cleaveAt >= KnightMove.RIDE_CLEAVE.length) { cleaveAt = -1; knight.setMove(KnightMove.NONE); }

            switch (stage) {
                case CALL -> {
                    knight.m_21573_().m_26573_();
                    // Mounts once the steed reports arrival, or after 18 ticks regardless.
                    if (steed.arrived() || age >= CALL_MAX) mount(level, steed, knight, now);
                }
                case AIM -> {
                    steed.runToward(landing, 0.55, 16.0F);
                    if (age >= AIM) next(Stage.LEAP, level, enc, knight, steed, now);
                }
                case LEAP -> leap(level, enc, knight, steed, age, now);
                case RUNOUT -> {
                    steed.runToward(NewKingChampionAbilityRuntime.clampToArena(enc,
                            steed.m_20182_().m_82549_(steed.heading().m_82490_(4.0))), 0.7 * (1.0 - 0.6 * age / RUNOUT), 10.0F);
                    // A runout waits while a cleave pose is still playing before the next jump is
                    // counted.
                    if (age >= RUNOUT && cleaveAt < 0) {
                        jump++;
                        // Example: three jumps with a hit allow six, and another hit allows nine.
                        // At nine no further set is granted.
                        if (jump == total && total < MAX_JUMPS && setHits > 0) {
                            total += 3; // a set that landed hits earns three more leaps
                            setHits = 0;
                            sound(level, steed.m_20182_(), SoundEvents.f_11972_, 3.0F, 1.3F);
                        }
                        next(jump < total ? Stage.AIM : Stage.DISMOUNT, level, enc, knight, steed, now);
                    }
                }
                case DISMOUNT -> {
                    // The skill ends 12 ticks into the dismount stage.
                    if (age >= DISMOUNT) { return false; }
                }
            }
            return true;
        }

        private void mount(ServerLevel level, GentlemanSteedEntity steed,
                ArenaKnightEntity knight, long now) {
            steed.ridden();
            steed.setAction(2);
            knight.m_7998_(steed, true);
            level.m_8767_(ParticleTypes.f_123810_, steed.m_20185_(), steed.m_20186_() + 1.8, steed.m_20189_(), 24, 0.6, 0.6, 0.8, 0.05);
            sound(level, steed.m_20182_(), SoundEvents.f_12034_, 1.5F, 0.9F);
            NewKingEncounter enc = squad();
            // Without an encounter the skill doesn't leave the call stage.
            if (enc != null) next(Stage.AIM, level, enc, knight, steed, now);
        }

        private void next(Stage to, ServerLevel level, NewKingEncounter enc,
                ArenaKnightEntity knight, GentlemanSteedEntity steed, long now) {
            stage = to;
            stageStart = now;
            switch (to) {
                case AIM -> { chooseLanding(level, enc, knight, steed, now); steed.setAction(2); }
                case LEAP -> { from = steed.m_20182_(); steed.setAction(4); }
                case RUNOUT -> steed.setAction(2);
                case DISMOUNT -> {
                    knight.m_8127_();
                    knight.setMove(KnightMove.NONE);
                    // The knight is set down 1.6 blocks beside the steed at the steed's height,
                    // and the steed is released to gallop off.
                    Vec3 put = steed.m_20182_().m_82549_(forward(steed.m_146908_() + 90.0F).m_82490_(1.6));
                    knight.m_6021_(put.f_82479_, steed.m_20186_(), put.f_82481_);
                    level.m_8767_(ParticleTypes.f_123796_, put.f_82479_, put.f_82480_ + 0.2, put.f_82481_,
                            12, 0.5, 0.1, 0.5, 0.02);
                    mind.releaseSteed(level, steed, now);
                }
            }
        }

        private void chooseLanding(ServerLevel level, NewKingEncounter enc,
                ArenaKnightEntity knight, GentlemanSteedEntity steed, long now) {
            // Mostly prefer foes not yet picked during this ride.
            List<LivingEntity> toChoose = new ArrayList<>();
            List<LivingEntity> spent = new ArrayList<>();
            for (LivingEntity foe : foes(enc, knight.m_20182_(), 48.0)) {
                (chosen.contains(foe.m_20148_()) ? spent : toChoose).add(foe);
            }
            // Prefers unpicked foes 70% of the time when both lists have entries. Within a list
            // the pick is uniform.
            List<LivingEntity> pick = !toChoose.isEmpty() && (spent.isEmpty()
                    || knight.m_217043_().m_188501_() < 0.7F) ? toChoose : spent;
            LivingEntity target = pick.isEmpty() ? null
                    : pick.get(knight.m_217043_().m_188503_(pick.size()));
            if (target != null) chosen.add(target.m_20148_());
            mark = target == null ? null : target.m_20148_();
            // With no foe within 48 blocks the steed lands 10 blocks ahead along its heading.
            Vec3 spot = target == null
                    ? steed.m_20182_().m_82549_(steed.heading().m_82490_(10.0))
                    : target.m_20182_();
            landing = NewKingChampionAbilityRuntime.clampToArena(enc, spot);
            steed.aim(landing);
            // The danger zone and line tell land at the touchdown tick: AIM plus TOUCHDOWN ticks
            // from now.
            long delay = now + AIM + TOUCHDOWN;
            ChampionGuardArts.danger(enc.id(), landing, radius() + 0.5, delay);
            if (target != null) DuelReads.line(knight, target, steed.m_20182_(), landing, delay);
            sound(level, steed.m_20182_(), SoundEvents.f_11972_, 2.0F,
                    heavy() ? 0.8F : 1.0F);
        }

        /**
         * Impact radius 5.52 blocks for a heavy landing and 4.32 for a light one.
         */
        private double radius() { return (heavy() ? 4.6 : 3.6) * 1.2; }

        private void leap(ServerLevel level, NewKingEncounter enc,
                ArenaKnightEntity knight, GentlemanSteedEntity steed, int age, long now) {
            if (age > LIFT_OFF && age <= TOUCHDOWN) {
                // Worked values: t runs from 0 just after lift-off to 1 at touchdown. The parabola
                // 4 × arc × t(1 − t) peaks at t = 0.5 with the full arc, 6.5 blocks for heavy
                // leaps and 5 for light ones.
                double t = (age - LIFT_OFF) / (double) (TOUCHDOWN - LIFT_OFF);
                double arc = heavy() ? 6.5 : 5.0;
                double y = from.f_82480_ + (landing.f_82480_ - from.f_82480_) * t + 4.0 * arc * t * (1 - t);
                steed.flyTo(new Vec3(from.f_82479_ + (landing.f_82479_ - from.f_82479_) * t, y,
                        from.f_82481_ + (landing.f_82481_ - from.f_82481_) * t), Vec3.f_82478_);
                steed.steer(landing.m_82546_(from), 20.0F);
                // Fall distance is reset every leap tick, so the landing causes no fall damage to
                // knight or steed.
                steed.f_19789_ = 0;
                knight.f_19789_ = 0;
                if (age == TOUCHDOWN) land(level, enc, knight, steed);
            } else if (age <= LIFT_OFF) {
                steed.steer(landing.m_82546_(steed.m_20182_()), 25.0F);
            }
            // The cleave starts at age 16. Its contact sweep is created then and its hit follows
            // RIDE_CLEAVE.hitFrom ticks later.
            if (age == TOUCHDOWN - CLEAVE_LEAD) {
                cleaveAt = now; cleaveContacts = new ContactSweep(KnightMove.RIDE_CLEAVE.timeline,
                        null, 1.1 * knight.bodyScale(0.0F)); knight.setMove(KnightMove.RIDE_CLEAVE);
                sound(level, knight.m_20182_(), SoundEvents.f_11676_, 1.4F, 0.7F);
            }
            // Two ticks after touchdown the ride moves into the runout.
            if (age >= TOUCHDOWN + 2) next(Stage.RUNOUT, level, enc, knight, steed, now);
        }

        private void land(ServerLevel level, NewKingEncounter enc,
                ArenaKnightEntity knight, GentlemanSteedEntity steed) {
            steed.clearAim();
            boolean heavy = heavy();
            Vec3 center = landing;
            double radius = radius();
            for (LivingEntity foe : foes(enc, center, radius + 1.0)) {
                // Foes count inside the radius plus half their width.
                if (flatDistance(foe.m_20182_(), center) > radius + foe.m_20205_() / 2.0) continue;
                // Heavy landings deal 12 physical and 4 magic, light ones 6 and 2. Every landed
                // hit feeds setHits.
                if (blow(mind, level, enc, knight, foe, heavy ? 12.0F : 6.0F,
                        heavy ? 4.0F : 2.0F)) setHits++;
                // Everyone in the radius is shoved, even if the blow itself didn't land.
                shove(foe, center, heavy ? 1.7 : 1.15, heavy ? 0.55 : 0.30);
            }
            BlockState ground = level.m_8055_(BlockPos.m_274561_(center.f_82479_, center.f_82480_ - 0.5, center.f_82481_));
            level.m_8767_(new BlockParticleOption(ParticleTypes.f_123794_, ground), center.f_82479_,
                    center.f_82480_ + 0.1, center.f_82481_, heavy ? 120 : 70, radius * 0.6, 0.1, radius * 0.6, 0.25);
            level.m_8767_(ParticleTypes.f_123813_, center.f_82479_, center.f_82480_ + 0.3,
                    center.f_82481_, heavy ? 6 : 3, radius * 0.4, 0.1, radius * 0.4, 0);
            level.m_8767_(ParticleTypes.f_123810_, center.f_82479_, center.f_82480_ + 0.5, center.f_82481_,
                    heavy ? 50 : 30, radius * 0.5, 0.2, radius * 0.5, 0.1);
            for (int i = 0; i < (heavy ? 36 : 20); i++) {
                double a = 2 * Math.PI * i / (heavy ? 36 : 20);
                level.m_8767_(ParticleTypes.f_123796_, center.f_82479_ + Math.cos(a) * radius * 0.8,
                        center.f_82480_ + 0.2, center.f_82481_ + Math.sin(a) * radius * 0.8, 1,
                        Math.cos(a) * 0.4, 0.02, Math.sin(a) * 0.4, 0.3);
            }
            if (heavy) level.m_8767_(PETAL, center.f_82479_, center.f_82480_ + 1.0,
                    center.f_82481_, 40, radius * 0.5, 0.6, radius * 0.5, 0);
            sound(level, center, SoundEvents.f_11980_, 3.0F, heavy ? 0.5F : 0.6F);
            sound(level, center, SoundEvents.f_11913_, heavy ? 1.8F : 1.1F, heavy ? 0.8F : 1.0F);
            if (heavy) sound(level, center, SoundEvents.f_11668_, 1.0F, 0.5F);
        }

        private void cleave(ServerLevel level, NewKingEncounter enc,
                ArenaKnightEntity knight) {
            cleft.clear();
            Vec3 face = forward(knight.m_146908_());
            // Candidates come from the contact sweep within 7 blocks of the knight. Each foe is
            // hit at most once per cleave through the cleft set.
            for (LivingEntity foe : cleaveContacts.candidates((fromPos, r) -> foes(enc, fromPos, r),
                    knight, KnightMove.RIDE_CLEAVE.hitFrom, knight.m_20182_(), 7.0)) {
                double fwd = foe.m_20185_() - knight.m_20185_();
                double side = foe.m_20189_() - knight.m_20189_();
                if (cleaveContacts != null && cleaveContacts.test(knight, foe, KnightMove.RIDE_CLEAVE.hitFrom,
                        KnightMove.RIDE_CLEAVE.inShape(fwd, side, face.f_82479_, face.f_82481_, foe.m_20205_() / 2.0))
                        && cleft.add(foe.m_20148_())) {
                    // The cleave deals 7 physical and 2.5 magic through the sweep's damage gate.
                    // Landed hits count toward the set's extension.
                    if (cleaveContacts.damage(foe, KnightMove.RIDE_CLEAVE.hitFrom,
                        () -> blow(mind, level, enc, knight, foe, 7.0F, 2.5F))) setHits++;
                    // Foes that pass the shape test are shoved whether or not the damage landed.
                    shove(foe, knight.m_20182_(), 1.2, 0.25);
                }
            }
            sound(level, knight.m_20182_(), SoundEvents.f_12317_, 2.0F, 0.5F);
            for (int i = 0; i < 9; i++) {
                double a = Math.atan2(face.f_82481_, face.f_82479_) + (i - 4) * 0.4;
                level.m_8767_(ParticleTypes.f_123766_, knight.m_20185_() + Math.cos(a) * 3.8,
                        knight.m_20186_() + 0.4, knight.m_20189_() + Math.sin(a) * 3.8, 1, 0, 0, 0, 0);
            }
        }

        /**
         * Also used for abort. A mounted knight is set down on the steed's position, and the steed
         * is sent off on its 16-tick exit.
         */
        @Override void finish(ServerLevel level, ArenaKnightEntity knight, long now) {
            knight.setMove(KnightMove.NONE);
            GentlemanSteedEntity steed = steed(level);
            if (knight.m_20159_()) {
                knight.m_8127_();
                if (steed != null) knight.m_6021_(steed.m_20185_(), steed.m_20186_(), steed.m_20189_());
            }
            mind.releaseSteed(level, steed, now);
        }
    }

    /**
     * The court skill: the knight raises the Dais, leaps onto it and stands rooted there, sweeping its
     * lance in eight waves (the last one a finale that ends in a plant), then leaps back down. Breaking
     * the heart prop collapses the skill.
     */
    static final class CourtSkill extends Skill {
        private static final int BEAM = 12;
        private static final int RISE = 22;
        /** Ticks of the call before the leap onto the Dais. */
        private static final int LEAP = 30;
        private static final int LAND = 46;
        private static final int PERIOD = 26;
        /**
         * Base ticks into each cycle before the wave starts. It shrinks as waves speed up, never
         * below 3.
         */
        private static final int WAVE_AT = 9;
        /** Ticks of the descent from the Dais. */
        private static final int DOWN = 14;

        private enum Stage { CALL, LEAP, STAND, DOWN, BROKEN }

        private Stage stage = Stage.CALL;
        private long stageStart;
        /**
         * Clamped into the arena at the knight's height when the skill is created. top, two blocks
         * above it, is where the knight stands.
         */
        private final Vec3 spot;
        private final Vec3 top;
        private Vec3 leapFrom;
        /** Waves finished; the eighth is the finale. */
        private int waves;
        /**
         * Tick the current cycle began, −1 before the first landing. waveStart is −1 whenever no
         * wave is sweeping.
         */
        private long cycleStart = -1L;
        private long waveStart = -1L;
        /**
         * Starting angle of the current sweep and its turning direction, +1 or −1.
         */
        private double ray;
        private int dir = 1;
        private boolean finale;
        /**
         * Foes hit during the current wave; each is struck at most once per wave.
         */
        private final Set<UUID> struckWave = new HashSet<>();
        private UUID daisId;
        private UUID heartId;
        /** Waves that landed at least one hit; each one speeds up later waves. */
        private int grown;
        private boolean waveLanded;
        /**
         * Cached landing spot for the descent, worked out once from the facing when the descent
         * begins.
         */
        private Vec3 downTo;

        CourtSkill(Mind mind, ArenaKnightEntity knight, long now) {
            // Great skill with a 680-tick cooldown counted from its end.
            super(mind, "court", true, now, 680);
            this.stageStart = now;
            NewKingEncounter enc = NewKingEncounterManager.encounter(mind.squadId).orElse(null);
            Vec3 anchor = enc == null ? knight.m_20182_()
                    : NewKingChampionAbilityRuntime.clampToArena(enc, knight.m_20182_());
            spot = new Vec3(anchor.f_82479_, knight.m_20186_(), anchor.f_82481_);
            top = spot.m_82520_(0.0, 2.0, 0.0);
        }

        private LanceSweep.Timing timing() {
            return finale ? LanceSweep.FINALE : LanceSweep.NORMAL;
        }

        @Override void begin(ServerLevel level, ArenaKnightEntity knight, long now) {
            knight.setMove(KnightMove.COURT_TWIRL);
            visual(knight, LanceAction.COURT_CALL, 0, spot, knight.m_146908_());
            sound(level, spot, SoundEvents.f_11736_, 1.6F, 1.3F);
            sound(level, spot, SoundEvents.f_11700_, 1.2F, 1.2F);
        }

        /**
         * Steadfast only on the way up and while standing. guarded keeps the knight untouchable
         * through every stage except BROKEN.
         */
        @Override boolean steadfast() { return stage == Stage.LEAP || stage == Stage.STAND; }
        boolean guarded() { return stage != Stage.BROKEN; }
        @Override boolean flows() { return stage != Stage.BROKEN; }

        @Override
        boolean tick(ServerLevel level, NewKingEncounter e, ArenaKnightEntity k, long now) {
            int t = t(now);
            int sinceStage = (int) (now - stageStart);
            // The heart is checked before the stage runs, so losing it during the leap or the
            // stand collapses the skill this same tick.
            if ((stage == Stage.LEAP || stage == Stage.STAND) && heartGone(level)) {
                collapse(level, e, k, now);
                return true;
            }
            switch (stage) {
                case CALL -> {
                    k.m_21573_().m_26573_();
                    LivingEntity target = mind.target(level, e, k, now);
                    if (target != null) turnToward(k, target.m_20182_(), 8f);
                    if (t == 12) sound(level, spot, SoundEvents.f_11739_, 1.8f, 0.9f);
                    // The Dais and its heart are raised at tick 22, eight ticks before the leap.
                    if (t == 22) raise(level, k, now);
                    if (t >= LEAP) {
                        stage = Stage.LEAP;
                        stageStart = now;
                        leapFrom = k.m_20182_();
                        // Sets the flag that after() and finish reset with the same call.
                        k.m_20242_(true);
                        k.setMove(KnightMove.COURT_LEAP);
                        visual(k, LanceAction.COURT_LEAP, 0, spot, k.m_146908_());
                        sound(level, k.m_20182_(), SoundEvents.f_11674_, 1.4f, 0.8f);
                    }
                }
                case LEAP -> {
                    // Eased horizontal travel with a parabolic hop, taller when the Dais top is higher.
                    double progress = Math.min(1.0, sinceStage / 16.0);
                    double eased = progress * progress * (3.0 - 2.0 * progress);
                    // The hop is 2.2 blocks plus 0.3 per block the top sits above the leap start.
                    // Leaping from the spot's own height gives 2.8.
                    double arc = 2.2 + Math.max(0.0, top.f_82480_ - leapFrom.f_82480_) * 0.3;
                    Vec3 pos = new Vec3(leapFrom.f_82479_ + (top.f_82479_ - leapFrom.f_82479_) * eased,
                            leapFrom.f_82480_ + (top.f_82480_ - leapFrom.f_82480_) * eased
                            + 4.0 * arc * progress * (1.0 - progress),
                            leapFrom.f_82481_ + (top.f_82481_ - leapFrom.f_82481_) * eased);
                    k.m_6034_(pos.f_82479_, pos.f_82480_, pos.f_82481_);
                    k.m_20256_(Vec3.f_82478_);
                    k.f_19789_ = 0.0f;
                    if (progress >= 1.0) {
                        stage = Stage.STAND;
                        stageStart = now;
                        k.m_6034_(top.f_82479_, top.f_82480_ + 0.02, top.f_82481_);
                        k.setMove(KnightMove.COURT_TWIRL);
                        visual(k, LanceAction.COURT_STAND, 0, spot, k.m_146908_());
                        sound(level, top, SoundEvents.f_276532_, 1.6f, 1.0f);
                        rally(level, e, k, now);
                        // The first wave cycle starts four ticks after landing. Foes are rallied
                        // to the heart at once.
                        cycleStart = now + 4L;
                    }
                }
                case STAND -> {
                    root(k);
                    // Re-rallies nearby foes onto the heart every 40 ticks while standing.
                    if (sinceStage % 40 == 0) rally(level, e, k, now);
                    stand(level, e, k, now);
                }
                case DOWN -> {
                    // Straight line down to the landing spot with a small hop on the way.
                    double progress = Math.min(1.0, sinceStage / (double) DOWN);
                    Vec3 landing = landingBelow(e, k);
                    Vec3 pos = new Vec3(top.f_82479_ + (landing.f_82479_ - top.f_82479_) * progress,
                            top.f_82480_ + (landing.f_82480_ - top.f_82480_) * progress + 4.0 * 1.6 * progress * (1.0 - progress),
                            top.f_82481_ + (landing.f_82481_ - top.f_82481_) * progress);
                    k.m_6034_(pos.f_82479_, pos.f_82480_, pos.f_82481_);
                    k.m_20256_(Vec3.f_82478_);
                    k.f_19789_ = 0.0f;
                    if (progress >= 1.0) {
                        k.m_20242_(false);
                        return false;
                    }
                }
                case BROKEN -> {
                    k.m_21573_().m_26573_();
                    if (sinceStage == 60) k.setMove(KnightMove.NONE);
                    return sinceStage < SPENT_TICKS;
                }
                default -> { }
            }
            return true;
        }

        /** Where the knight lands after leaving the Dais: a few blocks ahead, kept inside the arena. */
        private Vec3 landingBelow(NewKingEncounter e, ArenaKnightEntity k) {
            // Example: a knight facing along the default forward lands 3.4 blocks that way from
            // the spot, clamped into the arena when there is an encounter.
            if (downTo != null) return downTo;
            Vec3 ahead = forward(k.m_146908_());
            Vec3 farthest = spot.m_82549_(ahead.m_82490_(3.4));
            downTo = e == null ? farthest : NewKingChampionAbilityRuntime.clampToArena(e, farthest);
            return downTo;
        }

        /** Spawns the Dais and its heart prop at the spot and lifts anything standing there. */
        private void raise(ServerLevel level, ArenaKnightEntity k, long now) {
            DulcineaDaisEntity dais = ModEntityTypes.DULCINEA_DAIS.get().m_20615_(level);
            if (dais != null) {
                dais.m_7678_(spot.f_82479_, spot.f_82480_, spot.f_82481_, 0, 0);
                dais.raise(k);
                // The hold is set before the Dais is added and released again if it couldn't be
                // added.
                DulcineaDaisEntity.hold(dais.m_20148_(), true);
                if (level.m_7967_(dais)) {
                    daisId = dais.m_20148_();
                    mind.dais = daisId;
                } else {
                    DulcineaDaisEntity.hold(dais.m_20148_(), false);
                }
            }
            ArenaPropEntity prop = ModEntityTypes.ARENA_PROP.get().m_20615_(level);
            if (prop != null) {
                prop.m_7678_(spot.f_82479_, spot.f_82480_, spot.f_82481_, 0, 0);
                // Heart health follows the current motes, and onDeath grows it further while the
                // court runs.
                prop.setup(ArenaPropEntity.Kind.DAIS, k, daisHealth(mind.motes));
                if (level.m_7967_(prop)) {
                    heartId = prop.m_20148_();
                    mind.heart = heartId;
                }
            }
            // The platform RISES - nothing under its mass can stand where it lands.
            for (LivingEntity below : level.m_6443_(LivingEntity.class,
                    new AABB(spot, spot).m_82377_(1.6, 0.5, 1.6).m_82363_(0, 2, 0),
                    other -> other != k && !(other instanceof ArenaPropEntity))) {
                // Anything but the knight or props in the Dais's footprint is pushed up by 0.6.
                below.m_20256_(below.m_20184_().m_82520_(0, 0.6, 0));
                below.f_19864_ = true;
            }
            sound(level, spot, SoundEvents.f_12447_, 1.6f, 0.6f);
            sound(level, spot, SoundEvents.f_144243_, 1.6f, 0.8f);
        }

        private boolean heartGone(ServerLevel level) {
            // False while no heart was ever spawned, so a failed spawn never collapses the court.
            return heartId != null
                    && !(level.m_8791_(heartId) instanceof ArenaPropEntity prop && prop.m_6084_());
        }

        /** While the heart stands, turns some of the nearby foes onto it. */
        private void rally(ServerLevel level, NewKingEncounter e, ArenaKnightEntity k, long now) {
            if (heartId == null || !(level.m_8791_(heartId) instanceof ArenaPropEntity heart) || !heart.m_6084_()) return;
            for (LivingEntity foe : foes(e, spot, 28.0)) {
                // Each foe within 28 blocks of the spot has a 60% chance to turn on the heart for
                // 60 ticks.
                if (foe.m_217043_().m_188501_() >= 0.6f) continue;
                DuelReads.focus(foe, heart, now + 60L);
            }
        }

        /** Keeps the knight pinned on top of the Dais. */
        private void root(ArenaKnightEntity k) {
            double dx = k.m_20185_() - top.f_82479_;
            double dz = k.m_20189_() - top.f_82481_;
            // Snaps the knight back when it drifts over 0.3 blocks sideways (0.09 squared) or 0.45
            // vertically, and zeroes its motion every tick.
            if (dx * dx + dz * dz > 0.09 || Math.abs(k.m_20186_() - top.f_82480_) > 0.45) {
                k.m_6034_(top.f_82479_, top.f_82480_ + 0.02, top.f_82481_);
            }
            k.m_20256_(Vec3.f_82478_);
            k.f_19789_ = 0;
        }

        private void stand(ServerLevel level, NewKingEncounter e, ArenaKnightEntity k, long now) {
            if (cycleStart < 0L || now < cycleStart) return;
            int sinceCycle = (int) (now - cycleStart);
            if (sinceCycle == 0) {
                // The cycle that starts when seven waves are done is the finale.
                finale = waves == 7;
                LivingEntity lock = mind.target(level, e, k, now);
                if (lock != null) face(k, yawOf(flat(lock.m_20182_().m_82546_(k.m_20182_()))));
                k.setMove(KnightMove.COURT_COIL);
                sound(level, top, SoundEvents.f_11674_, 1.4f, 0.9f);
            }
            // Worked values: with no grown waves the wave starts at cycle tick 9, with 4 grown at
            // round(9 / 1.2) = 8, and never before tick 3.
            if (sinceCycle == waveAt()) startWave(level, k, now);
            if (waveStart >= 0L) {
                LanceSweep.Timing t = timing();
                int sinceWave = (int) (now - waveStart);
                // The haste is fixed when the wave starts: 1 + 0.05 × hasteSteps, at most 1.35.
                double haste = waveHaste;
                // Wave phase covered by this tick, scaled by the wave's haste.
                double prev = (sinceWave - 1) * haste;
                double phase = sinceWave * haste;
                if (passed(prev, phase, t.windup())) {
                    k.setMove(KnightMove.COURT_SWING);
                    sound(level, top, SoundEvents.f_12519_, 1.2f, 1.2f * (float) haste);
                    sound(level, top, SoundEvents.f_11699_, 0.8f, 1.4f + waves * 0.05f);
                }
                // One hum per round, just before the middle of each round of the turn.
                for (int i = 0; i < t.rounds(); i++) {
                    // One hum per round, a phase before the middle of each round's share of the
                    // turn.
                    if (passed(prev, phase, t.windup() + (2 * i + 1) * t.turn() / (2 * t.rounds()) - 1)) {
                        sound(level, top, SoundEvents.f_11893_, 2.2f, 0.7f * (float) haste);
                        sound(level, top, SoundEvents.f_12317_, 1.6f, 0.6f * (float) haste);
                    }
                }
                if (finale && passed(prev, phase, t.windup() + t.turn() / 2)) k.setMove(KnightMove.COURT_SWING);
                // The sweep only covers the part of this tick's slice that lies inside the wave's
                // windup-to-end span.
                if (phase > t.windup() && prev < t.end()) {
                    sweep(level, e, k, t, Math.max(prev, t.windup()), Math.min(phase, t.end()));
                }
                // The finale takes the plant pose at phase 22 and plants at 33.
                if (finale && passed(prev, phase, 22.0)) k.setMove(KnightMove.PLANT);
                if (finale && passed(prev, phase, 33.0)) plant(level, e, k);
                // A wave counts as done when its timing end passes, and as grown if it landed at
                // least one hit.
                if (passed(prev, phase, t.end())) {
                    waves++;
                    if (waveLanded) grown++;
                }
                // A wave lasts ceil(17 / haste) ticks, or ceil(40 / haste) for the finale; at
                // haste 1.35 a normal wave takes 13 ticks.
                if (sinceWave >= (int) Math.ceil((finale ? 40 : 17) / haste)) {
                    waveStart = -1L;
                    // The whirlwind ends with the wave.
                    k.clearWave();
                    k.setMove(KnightMove.COURT_TWIRL);
                    visual(k, LanceAction.COURT_STAND, 0, spot, k.m_146908_());
                    // After COURT_WAVES waves the knight climbs down instead of starting another
                    // cycle.
                    if (waves >= COURT_WAVES) {
                        exit(level, k, now);
                        return;
                    }
                    cycleStart = now + 1L;
                }
            }
        }

        private float haste() { return 1f + COURT_HASTE * grown; }
        private int waveAt() { return Math.max(3, Math.round(WAVE_AT / haste())); }
        private double waveHaste = 1.0;

        private static boolean passed(double start, double end, double phase) {
            // The half-open interval fires each threshold on exactly one tick as the phase rises.
            return start < phase && phase <= end;
        }

        /**
         * Haste steps are capped at seven, while waveAt() uses the uncapped grown count.
         */
        private int hasteSteps() { return Math.min(7, grown); }

        private void startWave(ServerLevel level, ArenaKnightEntity k, long now) {
            waveStart = now;
            ray = LanceSweep.startFromYaw(k.m_146908_());
            // The turning direction comes from LanceSweep by wave count.
            dir = LanceSweep.direction(waves);
            struckWave.clear();
            waveLanded = false;
            waveHaste = 1.0 + COURT_HASTE * hasteSteps();
            // Visual flags: bit 3 reverse direction, bit 4 finale, bits 5+ haste steps.
            int flagBits = (dir < 0 ? 8 : 0) | (finale ? 16 : 0) | (hasteSteps() << 5);
            visual(k, finale ? LanceAction.COURT_FINALE : LanceAction.COURT_WAVE, flagBits, spot, (float) ray);
            k.setWave(now, (float) ray, (dir < 0 ? ArenaKnightEntity.WAVE_COUNTER : 0) | (finale ? ArenaKnightEntity.WAVE_FINALE : 0) | (hasteSteps() << ArenaKnightEntity.WAVE_HASTE_SHIFT));
            if (finale) sound(level, top, SoundEvents.f_11700_, 1.8f, 0.8f);
        }

        private void sweep(ServerLevel level, NewKingEncounter e, ArenaKnightEntity k,
                LanceSweep.Timing t, double from, double to) {
            int shouts = 0;
            // Foes within 18 blocks of the spot and from 4 below to 10 above it are checked
            // against the sweeping lance.
            for (LivingEntity foe : foes(e, spot, 18.0)) {
                double rise = foe.m_20186_() - spot.f_82480_;
                if (rise < -4.0 || rise > 10.0) continue;
                double bearing = Math.toDegrees(Math.atan2(foe.m_20189_() - spot.f_82481_,
                        foe.m_20185_() - spot.f_82479_));
                // Anyone standing right at the centre is hit by every sweep.
                boolean inHub = flatDistance(foe.m_20182_(), spot) < 1.6;
                if (LanceSweep.round(t, ray, dir, from, to, bearing) < 0 && !inHub) continue;
                // Each foe is struck at most once per wave.
                if (!struckWave.add(foe.m_20148_())) continue;
                // Worked example: a foe on 40 health after 2 grown waves with multiplier 1 takes
                // 10 + 0.03 × 40 + 3 × 2 = 17.2 before valor, glory and motes.
                boolean raw = deal(mind, level, e, k, foe, 10f, foe.m_21223_() * COURT_CURRENT + COURT_GROWTH_PHYSICAL * grown);
                if (grown > 0 && foe.m_6084_() && e.isSandboxFoe(foe)) {
                    foe.f_19802_ = 0;
                    // The extra magic hit, 1 × grown divided by the multiplier, only exists once a
                    // wave has landed.
                    raw = foe.m_6469_(RoyalDamage.magicSource(k), COURT_GROWTH_MAGIC * grown / Math.max(1f, EmberArena.multiplier())) | raw;
                }
                if (!raw) continue;
                waveLanded = true;
                drag(foe, bearing);
                Vec3 mark = foe.m_20191_().m_82399_();
                level.m_8767_(ParticleTypes.f_123797_, mark.f_82479_, mark.f_82480_, mark.f_82481_, 14, 0.3, 0.4, 0.3, 0.6);
                level.m_8767_(ParticleTypes.f_123766_, mark.f_82479_, mark.f_82480_, mark.f_82481_, 1, 0, 0, 0, 0);
                // At most three hit sounds play per tick, however many foes are struck.
                if (shouts++ < 3) sound(level, mark, SoundEvents.f_12316_, 1.2f, 0.7f + level.f_46441_.m_188501_() * 0.25f);
            }
        }

        /** Pushes a struck foe along the sweep direction; super-armored foes are barely moved. */
        private void drag(LivingEntity foe, double bearing) {
            // Pushes along the sweep's tangent, perpendicular to the foe's bearing from the spot,
            // with the sign of dir. A normal foe gets 0.175 sideways, a super-armored one 0.05,
            // and every foe 0.04 upward.
            double rad = Math.toRadians(bearing);
            double force = 0.5 * dir;
            double scale = NewKingAbilityRuntime.hasSuperArmor(foe) ? 0.1 : 0.35;
            foe.m_5997_(-Math.sin(rad) * force * scale, 0.04, Math.cos(rad) * force * scale);
            foe.f_19864_ = true;
        }

        /** The finale's plunge: shoves, staggers and slows every foe near the Dais. */
        private void plant(ServerLevel level, NewKingEncounter e, ArenaKnightEntity k) {
            // Every foe within 9 blocks is shoved and gets two 60-tick effects. Only non-players
            // without super armor are also staggered for 30 ticks.
            for (LivingEntity foe : foes(e, spot, 9.0)) {
                shove(foe, spot, 0.6, 0.65);
                Vec3 away = flat(foe.m_20182_().m_82546_(spot));
                Vec3 push = away.m_82556_() < 0.0001 ? forward(k.m_146908_()) : away.m_82541_();
                if (!(foe instanceof Player) && !NewKingAbilityRuntime.hasSuperArmor(foe)) {
                    DuelReads.stagger(foe, 30, foe.m_20182_(), push, true);
                }
                foe.m_147207_(new MobEffectInstance(MobEffects.f_19597_, 60, 2), k);
                foe.m_147207_(new MobEffectInstance(MobEffects.f_19613_, 60, 0), k);
            }
            sound(level, top, SoundEvents.f_11913_, 1.8f, 0.8f);
            sound(level, top, SoundEvents.f_12513_, 1.0f, 1.2f);
            sound(level, top, SoundEvents.f_11699_, 2.0f, 0.6f);
            sound(level, top, SoundEvents.f_11668_, 0.7f, 0.6f);
            level.m_8767_(PETAL, top.f_82479_, top.f_82480_ + 1.0, top.f_82481_, 80, 3.0, 1.0, 3.0, 0.0);
        }

        private void exit(ServerLevel level, ArenaKnightEntity k, long now) {
            LOGGER.info("ARENA KNIGHT {} court done after {} waves", k.m_19879_(), waves);
            // The descent starts at once. The Dais and heart fade as the knight leaves them.
            stage = Stage.DOWN;
            stageStart = now;
            k.setMove(KnightMove.COURT_LEAP);
            visual(k, LanceAction.COURT_EXIT, 0, spot, k.m_146908_());
            fade(level);
            sound(level, top, SoundEvents.f_144050_, 1.2f, 1.1f);
        }
 
        /** 坛被毁：骑士落地眩晕，此招作废。 */
        private void collapse(ServerLevel level, NewKingEncounter encounter,
                              ArenaKnightEntity knight, long tick) {
            // The broken skill stands BROKEN for SPENT_TICKS, reports "spent" through keyNow and
            // no longer flows into a strike.
            stage = Stage.BROKEN;
            stageStart = tick;
            waveStart = -1;
            knight.clearWave();
            knight.m_20242_(false);
            knight.setMove(KnightMove.DAZED);
            visual(knight, LanceAction.COURT_EXIT, 0, spot, knight.m_146908_());
            fade(level);
            sound(level, top, SoundEvents.f_11983_, 2.0F, 0.6F);
            sound(level, top, SoundEvents.f_144050_, 1.8F, 0.6F);
            sound(level, top, SoundEvents.f_12601_, 1.0F, 0.7F);
            level.m_8767_(GOLD, spot.f_82479_, spot.f_82480_ + 1.0, spot.f_82481_,
                    60, 1.4D, 0.8D, 1.4D, 0.0D);
            level.m_8767_(ParticleTypes.f_123813_, spot.f_82479_,
                    spot.f_82480_ + 1.0, spot.f_82481_, 4, 1.0D, 0.5D, 1.0D, 0.0D);
            // Sent to the squad's side even when sideIndex is negative, unlike told().
            EmberArenaFeed.art(knight, EmberArena.sideIndex(mind.squadId),
                    "court_broken");
            LOGGER.info("ARENA KNIGHT {} dais broken, spent",
                    Integer.valueOf(knight.m_19879_()));
        }

        @Override
        String keyNow() {
            return stage == Stage.BROKEN ? "spent" : key;
        }

        /** 撤掉坛与压心块。 */
        private void fade(ServerLevel level) {
            // The Dais dissolves through its own call, while the heart is discarded outright if
            // still alive.
            if (daisId != null && level.m_8791_(daisId) instanceof DulcineaDaisEntity d) {
                d.dissolve();
            }
            if (heartId != null && level.m_8791_(heartId) instanceof ArenaPropEntity stage
                    && stage.m_6084_()) {
                stage.m_146870_();
            }
        }

        @Override
        void finish(ServerLevel level, ArenaKnightEntity knight, long tick) {
            knight.setMove(KnightMove.NONE);
            knight.clearWave();
            knight.m_20242_(false);
            fade(level);
            // Releases the hold raise() set, so the Dais is no longer kept.
            if (daisId != null) {
                DulcineaDaisEntity.hold(daisId, false);
            }
            mind.heart = null;
            visual(knight, LanceAction.NONE, 0, spot, knight.m_146908_());
        }

        @Override
        void abort(ServerLevel level, ArenaKnightEntity knight, long tick) {
            // A court aborted before leaving the Dais gets the exit visual first; later stages
            // have already sent it.
            if (stage != Stage.DOWN && stage != Stage.BROKEN) {
                visual(knight, LanceAction.COURT_EXIT, 0, spot, knight.m_146908_());
            }
            finish(level, knight, tick);
        }
    }

    /**
     * 升格：转入第二阶段。原地蓄势，到 GROW 帧变大并提升属性，结束时补满血、
     * 震开周围敌人。
     */
    static final class AscendSkill extends Skill {

        /**
         * Runs for the ASCEND move's length. Stats change at GROW and the phase becomes CHOSEN
         * only when the skill finishes or is aborted.
         */
        static final int LENGTH = KnightMove.ASCEND.length;

        /** 变大、替换属性的那一帧。 */
        static final int GROW = 80;

        /**
         * Zero cooldown: nothing is stamped under "ascend".
         */
        AscendSkill(Mind mind, long tick) {
            super(mind, "ascend", true, tick, 0);
        }

        @Override
        void begin(ServerLevel level, ArenaKnightEntity knight, long tick) {
            knight.setPhase(ArenaKnightEntity.Phase.ASCENDING);
            knight.setMove(KnightMove.ASCEND);
            knight.m_21573_().m_26573_();
            // The blow that felled the knight phase is kept for the release at the end of the
            // fight.
            mind.lastBlowAtFall = mind.lastBlow;
            sound(level, knight.m_20182_(), SoundEvents.f_11738_, 1.6F, 0.6F);
            sound(level, knight.m_20182_(), SoundEvents.f_11700_, 1.4F, 0.7F);
            LOGGER.info("ARENA KNIGHT {} falls: 升格", Integer.valueOf(knight.m_19879_()));
        }

        @Override
        boolean interruptible() {
            return false;
        }

        @Override
        boolean steadfast() {
            return true;
        }

        @Override
        boolean flows() {
            return false;
        }

        @Override
        boolean tick(ServerLevel level, NewKingEncounter encounter,
                     ArenaKnightEntity knight, long tick) {
            int age = t(tick);
            // Stopped in place each tick. Only downward vertical motion is kept, so it can still
            // settle to the ground.
            knight.m_21573_().m_26573_();
            // 水平速度清零，只保留向下的纵向速度
            knight.m_20334_(0.0D, Math.min(0.0D, knight.m_20184_().f_82480_), 0.0D);
            if (age == 20) {
                sound(level, knight.m_20182_(), SoundEvents.f_11736_, 2.0F, 0.8F);
            }
            if (age == 60) {
                sound(level, knight.m_20182_(), SoundEvents.f_12513_, 1.4F, 1.1F);
                sound(level, knight.m_20182_(), SoundEvents.f_11699_, 2.0F, 0.5F);
            }
            // Rising particles every third tick from tick 20 up to GROW.
            if (age >= 20 && age < GROW && age % 3 == 0) {
                level.m_8767_(ParticleTypes.f_123810_, knight.m_20185_(),
                        knight.m_20186_() + 6.0D, knight.m_20189_(), 6,
                        0.4D, 3.0D, 0.4D, 0.02D);
            }
            if (age == GROW) {
                // Grows, swaps in the chosen attribute values and fills health to CHOSEN_HEALTH in
                // one tick.
                knight.growTo(CHOSEN_SIZE);
                setAttribute(knight, Attributes.f_22276_, CHOSEN_HEALTH);
                setAttribute(knight, Attributes.f_22284_, CHOSEN_ARMOR);
                knight.m_21153_(CHOSEN_HEALTH);
                knight.setChosen(true);
                sound(level, knight.m_20182_(), SoundEvents.f_12275_, 1.4F, 0.6F);
                sound(level, knight.m_20182_(), SoundEvents.f_276532_, 2.0F, 0.6F);
                level.m_8767_(GOLD, knight.m_20185_(), knight.m_20186_() + 1.5D,
                        knight.m_20189_(), 80, 1.2D, 1.6D, 1.2D, 0.0D);
            }
            return age < LENGTH;
        }

        @Override
        void finish(ServerLevel level, ArenaKnightEntity knight, long tick) {
            knight.setMove(KnightMove.NONE);
            // Health is refilled again at the new maximum when the phase flips to CHOSEN.
            knight.setPhase(ArenaKnightEntity.Phase.CHOSEN);
            knight.m_21153_(knight.m_21233_());
            mind.choseAt = tick;
            // 第二阶段各招的起始冷却
            mind.ready.put("plunge", tick);
            mind.ready.put("noble", tick + 100L);
            mind.ready.put("dash", tick + 60L);
            mind.spacedAt = tick;
            // 震开周围的敌人
            NewKingEncounter encounter =
                    NewKingEncounterManager.encounter(mind.squadId).orElse(null);
            if (encounter != null) {
                // Every foe within 8 blocks takes 6 physical and 2 magic at chosen-phase power and
                // is thrown back 1.3.
                for (LivingEntity guard : foes(encounter, knight.m_20182_(), 8.0D)) {
                    blow(mind, level, encounter, knight, guard, 6.0F, 2.0F);
                    shove(guard, knight.m_20182_(), 1.3D, 0.4D);
                }
            }
            // 脚下一圈向外扩散的粒子
            Vec3 at = knight.m_20182_();
            for (int i = 0; i < 40; i++) {
                double a = 2.0D * Math.PI * i / 40.0D;
                level.m_8767_(ParticleTypes.f_123796_,
                        at.f_82479_ + Math.cos(a) * 2.0D, at.f_82480_ + 0.2D,
                        at.f_82481_ + Math.sin(a) * 2.0D,
                        1, Math.cos(a) * 0.6D, 0.02D, Math.sin(a) * 0.6D, 0.4D);
            }
            level.m_8767_(PETAL, at.f_82479_, at.f_82480_ + 2.0D, at.f_82481_, 80,
                    3.0D, 1.5D, 3.0D, 0.0D);
            sound(level, at, SoundEvents.f_11913_, 1.6F, 0.9F);
            sound(level, at, SoundEvents.f_11893_, 2.0F, 0.6F);
        }

        @Override
        void abort(ServerLevel level, ArenaKnightEntity knight, long tick) {
            // Aborting still finishes the ascent, so the knight never stays ASCENDING.
            finish(level, knight, tick);
        }
    }

    /**
     * 骑马冲撞：召来坐骑骑上，前 WIND 帧转向并定下冲刺线，随后 RUN 帧沿线冲刺，
     * 撞到的敌人被扫向两侧，最后 DISMOUNT 帧收尾下马。
     */
    static final class DashSkill extends Skill {

        /**
         * Tick counts: 8 ticks of steering, then the run, then 4 ticks mounted before the skill
         * ends.
         */
        private static final int WIND = 8;

        private static final int RUN = 14;

        private static final int DISMOUNT = 4;

        private static final double DISTANCE = 16.0D;

        private final UUID mark;

        /**
         * When true the steed is turned away from the mark and runs the full 16 blocks.
         */
        private final boolean away;

        private UUID steedId;

        private Vec3 from;

        private Vec3 to;

        /**
         * Foes already trampled this dash; each is hit once.
         */
        private final Set<UUID> trampled = new HashSet<>();

        DashSkill(Mind mind, ArenaKnightEntity knight, LivingEntity mark, boolean away,
                  long tick) {
            // Not great, so no quiet period follows and no strike flows from it. The cooldown is
            // 120 ticks.
            super(mind, "dash", false, tick, 120);
            this.mark = mark.m_20148_();
            this.away = away;
        }

        @Override
        void begin(ServerLevel level, ArenaKnightEntity knight, long tick) {
            GentlemanSteedEntity steed = mind.callSteed(level, knight,
                    knight.m_20182_(), knight.m_146908_());
            // Without a steed nothing is ridden, and the first tick ends the skill because the
            // steed is missing.
            if (steed == null) {
                return;
            }
            steedId = steed.m_20148_();
            steed.ridden();
            steed.setAction(2);
            knight.m_7998_(steed, true);
            sound(level, knight.m_20182_(), SoundEvents.f_12034_, 1.5F, 0.8F);
        }

        private GentlemanSteedEntity steed(ServerLevel level) {
            Entity e = steedId != null ? level.m_8791_(steedId) : null;
            return e instanceof GentlemanSteedEntity s && s.m_6084_() ? s : null;
        }

        @Override
        boolean steadfast() {
            return true;
        }

        @Override
        boolean mobile() {
            return true;
        }

        @Override
        boolean tick(ServerLevel level, NewKingEncounter encounter,
                     ArenaKnightEntity knight, long tick) {
            int age = t(tick);
            GentlemanSteedEntity steed = steed(level);
            if (steed == null) {
                return false;
            }
            LivingEntity mark = level.m_8791_(this.mark) instanceof LivingEntity l
                    && l.m_6084_() ? l : null;
            if (age < WIND) {
                if (mark != null) {
                    Vec3 toward = flat(mark.m_20182_().m_82546_(steed.m_20182_()));
                    // Steers up to 30 degrees a tick toward the mark, or away from it for an
                    // escaping dash.
                    steed.steer(away ? toward.m_82548_() : toward, 30.0F);
                }
                if (age == WIND - 1) {
                    from = steed.m_20182_();
                    Vec3 dir = forward(steed.m_146908_());
                    double reach = DISTANCE;
                    // A dash at the mark stops 3 blocks past it, capped at 16: a mark 9 blocks off
                    // gives a 12-block run.
                    if (mark != null && !away) {
                        reach = Math.min(DISTANCE,
                                flatDistance(from, mark.m_20182_()) + 3.0D);
                    }
                    to = NewKingChampionAbilityRuntime.clampToArena(encounter,
                            from.m_82549_(dir.m_82490_(reach)));
                    if (mark != null && !away) {
                        // The line tell lands 7 ticks ahead, around when the run begins.
                        DuelReads.line(knight, mark, from, to, tick + WIND - 1);
                    }
                    sound(level, from, SoundEvents.f_11972_, 2.6F, 0.9F);
                }
                return true;
            }
            int run = age - WIND;
            if (run <= RUN) {
                double p = run / (double) RUN;
                // 前 80% 时间走完 92% 路程，末段减速
                double eased = p < 0.8D ? p / 0.8D * 0.92D
                        : 0.92D + (p - 0.8D) / 0.2D * 0.08D;
                Vec3 at = from.m_165921_(to, eased);
                steed.flyTo(new Vec3(at.f_82479_, from.f_82480_, at.f_82481_),
                        to.m_82546_(from));
                for (LivingEntity guard : foes(encounter, steed.m_20182_(),
                        2.4D * knight.size(0.0F))) {
                    if (!trampled.add(guard.m_20148_())) {
                        continue;
                    }
                    // Each trampled foe takes 10 physical and 2 magic.
                    if (blow(mind, level, encounter, knight, guard, 10.0F, 2.0F)) {
                        // 把命中的敌人扫向冲刺线的一侧，霸体者只受少量击退
                        Vec3 fwd = flat(to.m_82546_(from)).m_82541_();
                        Vec3 side = new Vec3(-fwd.f_82481_, 0.0D, fwd.f_82479_);
                        // The sign picks whichever side of the dash line the foe is on, so foes
                        // are flung off the line rather than across it.
                        double lateral = side.m_82526_(guard.m_20182_()
                                .m_82546_(steed.m_20182_())) < 0.0D ? -1.0D : 1.0D;
                        double k = NewKingAbilityRuntime.hasSuperArmor(guard)
                                || superArmor(guard) ? 0.15D : 1.0D;
                        // An unarmored foe gets 1.6 sideways, 1.1 forward and 0.6 up. Super armor
                        // scales all three to 15%.
                        guard.m_5997_(
                                (side.f_82479_ * lateral * 1.6D + fwd.f_82479_ * 1.1D) * k,
                                0.60D * k,
                                (side.f_82481_ * lateral * 1.6D + fwd.f_82481_ * 1.1D) * k);
                        guard.f_19864_ = true;
                        sound(level, guard.m_20182_(), SoundEvents.f_12314_, 1.2F, 0.7F);
                    }
                }
                if (run % 2 == 0) {
                    BlockState under = level.m_8055_(BlockPos.m_274561_(
                            steed.m_20185_(), steed.m_20186_() - 0.5D, steed.m_20189_()));
                    level.m_8767_(new BlockParticleOption(
                                    ParticleTypes.f_123794_, under), steed.m_20185_(),
                            steed.m_20186_() + 0.1D, steed.m_20189_(),
                            8, 0.6D, 0.05D, 0.6D, 0.15D);
                    level.m_8767_(GOLD, steed.m_20185_(), steed.m_20186_() + 1.4D,
                            steed.m_20189_(), 3, 0.4D, 0.4D, 0.4D, 0.0D);
                }
                return true;
            }
            // After the run, DISMOUNT ticks pass with the knight still mounted before the skill
            // ends.
            return run < RUN + DISMOUNT;
        }

        @Override
        void finish(ServerLevel level, ArenaKnightEntity knight, long tick) {
            // Also used for abort. A mounted knight is set down on the steed, which is then
            // released.
            GentlemanSteedEntity steed = steed(level);
            if (knight.m_20159_()) {
                knight.m_8127_();
                if (steed != null) {
                    knight.m_6021_(steed.m_20185_(), steed.m_20186_(),
                            steed.m_20189_());
                }
            }
            knight.setMove(KnightMove.NONE);
            mind.releaseSteed(level, steed, tick);
        }
    }
    /**
     * 下砸技：升空、空中悬停并锁定落点，然后砸向落点，造成范围伤害并击退。
     */
    static final class PlungeSkill extends Skill {
        private static final int RISE = 12;
        private static final int AIM = 17;         // 锁定落点并发出危险预警
        private static final int DIVE = 21;
        private static final int IMPACT = 25;      // 落地结算
        private static final int END = 55;
        private static final double HEIGHT = 14.0;
        /**
         * Impact radius in blocks. Foes count up to this plus half their width.
         */
        private static final double RADIUS = 8.25;
        /**
         * Throw power and lift at the centre. Both fall to 65% at the edge.
         */
        private static final double THROW = 2.4;
        private static final double THROW_LIFT = 1.15;
        private final UUID mark;
        private Vec3 from, apex, landing;

        PlungeSkill(Mind mind, ArenaKnightEntity self, LivingEntity target, long start) {
            // Great skill with a 270-tick cooldown counted from its end.
            super(mind, "plunge", true, start, 270);
            this.mark = target.m_20148_();
        }

        @Override
        void begin(ServerLevel level, ArenaKnightEntity self, long start) {
            this.from = self.m_20182_();
            self.setMove(KnightMove.PLUNGE_AIR);
            self.m_20242_(true);
            LivingEntity target = level.m_8791_(mark) instanceof LivingEntity e ? e : null;
            // The apex sits above the midpoint between the start and the target, 14 blocks above
            // the start.
            Vec3 over = target == null ? from : from.m_165921_(target.m_20182_(), 0.5);
            apex = new Vec3(over.f_82479_, from.f_82480_ + HEIGHT, over.f_82481_);
            if (target != null) {
                face(self, yawOf(flat(target.m_20182_().m_82546_(from))));
            }
            level.m_8767_(ParticleTypes.f_123796_, from.f_82479_, from.f_82480_ + 0.2, from.f_82481_, 30, 1.2, 0.1, 1.2,
                    0.08);
            sound(level, from, SoundEvents.f_11893_, 2.4F, 0.8F);
            sound(level, from, SoundEvents.f_11674_, 1.6F, 0.6F);
        }

        @Override
        boolean steadfast() {
            return true;
        }

        @Override
        boolean tick(ServerLevel level, NewKingEncounter encounter, ArenaKnightEntity self, long now) {
            int t = t(now);
            LivingEntity target = level.m_8791_(mark) instanceof LivingEntity e && e.m_6084_() ? e : null;
            self.f_19789_ = 0.0F;
            if (t <= RISE) {
                // 上升：先快后慢的缓动
                double k = t / (double) RISE;
                // Ease-out rise: halfway through the time it is 75% of the way up.
                Vec3 at = from.m_165921_(apex, 1.0 - (1.0 - k) * (1.0 - k));
                self.m_6034_(at.f_82479_, at.f_82480_, at.f_82481_);
                self.m_20256_(Vec3.f_82478_);
                if (t % 2 == 0) {
                    level.m_8767_(GOLD, at.f_82479_, at.f_82480_ + 1.0, at.f_82481_, 4, 0.5, 0.5, 0.5, 0.0);
                }
            } else if (t < DIVE) {
                // 停顿：空中悬停并轻微上下浮动
                double bob = Math.sin((t - RISE) * 0.6) * 0.15;
                self.m_6034_(apex.f_82479_, apex.f_82480_ + bob, apex.f_82481_);
                self.m_20256_(Vec3.f_82478_);
                if (target != null) {
                    face(self, yawOf(flat(target.m_20182_().m_82546_(apex))));
                }
                if (t == AIM) {
                    // The landing is fixed at tick 17: the target's position, or 6 blocks ahead of
                    // the apex, clamped into the arena and set to the starting height.
                    landing = NewKingChampionAbilityRuntime.clampToArena(encounter,
                            target == null ? apex.m_82549_(forward(self.m_146908_()).m_82490_(6.0)) : target.m_20182_());
                    landing = new Vec3(landing.f_82479_, from.f_82480_, landing.f_82481_);
                    self.mark(landing, (float) RADIUS);
                    // The danger zone and the great-blow tell both land at the impact tick, eight
                    // ticks away.
                    ChampionGuardArts.danger(encounter.id(), landing, RADIUS + 0.5, start + IMPACT);
                    if (target != null) {
                        DuelReads.strike(self, target, start + IMPACT, RADIUS + 1.0, true);
                    }
                    sound(level, apex, SoundEvents.f_12521_, 1.4F, 1.2F);
                    sound(level, landing, SoundEvents.f_11700_, 1.6F, 1.4F);
                }
            } else if (t <= IMPACT) {
                // 下砸：平方沉降
                if (landing == null) {
                    landing = new Vec3(apex.f_82479_, from.f_82480_, apex.f_82481_);
                }
                double k = (t - DIVE) / (double) (IMPACT - DIVE);
                // Quadratic dive: at tick 23, halfway, the knight has dropped only a quarter of
                // the way.
                Vec3 at = apex.m_165921_(landing, k * k);
                self.m_6034_(at.f_82479_, at.f_82480_, at.f_82481_);
                self.m_20256_(Vec3.f_82478_);
                level.m_8767_(ParticleTypes.f_123810_, at.f_82479_, at.f_82480_ + 1.5, at.f_82481_, 6, 0.3, 0.8, 0.3,
                        0.02);
                if (t == IMPACT) {
                    impact(level, encounter, self);
                }
            }
            return t < END;
        }

        private void impact(ServerLevel level, NewKingEncounter encounter, ArenaKnightEntity self) {
            self.m_20242_(false);
            self.clearMark();
            self.setMove(KnightMove.PLUNGE);
            Vec3 spot = landing;
            for (LivingEntity e : foes(encounter, spot, RADIUS + 1.0)) {
                // Only foes within RADIUS plus half their width, horizontally, are hit.
                if (flatDistance(e.m_20182_(), spot) > RADIUS + e.m_20205_() / 2.0) {
                    continue;
                }
                // The blow is 28 physical and 10 magic. Only foes it lands on are thrown.
                if (!blow(mind, level, encounter, self, e, 28.0F, 10.0F)) {
                    continue;
                }
                // Throw falloff: 1.0 at the centre down to 0.65 at the edge, so an edge foe is
                // thrown 2.4 × 0.65 = 1.56.
                double depth = 1.0 - 0.35 * Mth.m_14008_(flatDistance(e.m_20182_(), spot) / RADIUS, 0.0, 1.0);
                shove(e, spot, THROW * depth, THROW_LIFT * depth);
            }
            BlockState beneath = level.m_8055_(
                    BlockPos.m_274561_(spot.f_82479_, spot.f_82480_ - 0.5, spot.f_82481_));
            level.m_8767_(new BlockParticleOption(ParticleTypes.f_123794_, beneath),
                    spot.f_82479_, spot.f_82480_ + 0.1, spot.f_82481_, 220, 4.5, 0.2, 4.5, 0.30);
            level.m_8767_(ParticleTypes.f_123812_, spot.f_82479_, spot.f_82480_ + 0.5, spot.f_82481_, 1, 0, 0, 0, 0);
            level.m_8767_(ParticleTypes.f_123810_, spot.f_82479_, spot.f_82480_ + 1.0, spot.f_82481_, 80,
                    1.0, 4.0, 1.0, 0.06);
            level.m_8767_(PETAL, spot.f_82479_, spot.f_82480_ + 1.0, spot.f_82481_, 120, 5.0, 1.2, 5.0, 0);
            for (int i = 0; i < 64; i++) {
                double a = Math.PI * 2 * i / 64;
                level.m_8767_(ParticleTypes.f_123796_, spot.f_82479_ + Math.cos(a) * 3.5, spot.f_82480_ + 0.2,
                        spot.f_82481_ + Math.sin(a) * 3.5, 1, Math.cos(a) * 0.7, 0.03, Math.sin(a) * 0.7, 0.8);
            }
            sound(level, spot, SoundEvents.f_11913_, 2.4F, 0.7F);
            sound(level, spot, SoundEvents.f_11668_, 1.4F, 0.5F);
            sound(level, spot, SoundEvents.f_11699_, 2.0F, 0.6F);
            sound(level, spot, SoundEvents.f_12513_, 0.8F, 1.3F);
        }

        @Override
        void finish(ServerLevel level, ArenaKnightEntity self, long now) {
            // Also used for abort, so a plunge cut short in the air clears the flag and the ground
            // mark.
            self.setMove(KnightMove.NONE);
            self.m_20242_(false);
            self.clearMark();
        }
    }

    /**
     * 点名挑战：转向目标后将其记为被点名者，持续 DURATION 刻。
     */
    static final class NobleSkill extends Skill {
        static final int DURATION = 600;              // 30 秒
        private final UUID named;

        NobleSkill(Mind mind, LivingEntity target, long start) {
            // Great skill with a 1020-tick cooldown. endNoble also keeps at least 300 ticks from
            // the challenge's end.
            super(mind, "noble", true, start, 1020);
            this.named = target.m_20148_();
        }

        @Override
        boolean steadfast() {
            return true;
        }

        @Override
        void begin(ServerLevel level, ArenaKnightEntity self, long start) {
            self.setMove(KnightMove.CHALLENGE);
            if (level.m_8791_(named) instanceof LivingEntity e) {
                face(self, yawOf(flat(e.m_20182_().m_82546_(self.m_20182_()))));
            }
            sound(level, self.m_20182_(), SoundEvents.f_11700_, 1.4F, 1.3F);
        }

        @Override
        boolean tick(ServerLevel level, NewKingEncounter encounter, ArenaKnightEntity self, long now) {
            int t = t(now);
            LivingEntity target = level.m_8791_(named) instanceof LivingEntity e && e.m_6084_() ? e : null;
            if (target == null) {
                // A missing or dead named foe ends the skill at once, before or after it was
                // named.
                return false;  // 目标消失或死亡即结束
            }
            if (t < 12) {
                turnToward(self, target.m_20182_(), 20.0F);
            }
            // At tick 12 the foe is named for DURATION ticks, which gives the heal link in onHeal
            // and the damage cut in incoming. The naming outlasts the skill and ends through
            // endNoble.
            if (t == 12) {
                mind.noble = named;
                mind.nobleUntil = now + DURATION;
                self.setSkillTarget(target.m_19879_());
                self.setChallengeStacks(0);
                level.m_8767_(PETAL, target.m_20185_(), target.m_20186_() + target.m_20206_() + 0.4, target.m_20189_(),
                        30, 0.4, 0.3, 0.4, 0);
                sound(level, target.m_20182_(), SoundEvents.f_276532_, 1.6F, 1.2F);
                sound(level, self.m_20182_(), SoundEvents.f_12275_, 0.8F, 1.6F);
            }
            return t < KnightMove.CHALLENGE.length;
        }
    }

    /**
     * 倒下时的终结技：停止时间，对敌方阵营打出数次平分的真实伤害脉冲，结束后释放。
     */
    static final class RadianceSkill extends Skill {
        /**
         * Pulses fall on ticks 90, 98, 106, 114 and 122, five in all. Petals fall from tick 92 and
         * the release happens at tick 142.
         */
        static final int TOUCH = 90;                  // 第一次脉冲
        static final int EVERY = 8;                   // 脉冲间隔
        static final int ROSES = 92;                  // 花瓣开始
        static final int LENGTH = 142;

        RadianceSkill(Mind mind, long start) {
            super(mind, "radiance", true, start, 0);
        }

        @Override
        boolean interruptible() {
            return false;
        }

        @Override
        boolean steadfast() {
            return true;
        }

        @Override
        boolean flows() {
            return false;
        }

        @Override
        void begin(ServerLevel level, ArenaKnightEntity self, long start) {
            // DEPARTING makes the knight untouchable and absorbs any further lethal blow until
            // release.
            self.setPhase(ArenaKnightEntity.Phase.DEPARTING);
            self.setMove(KnightMove.INVOKE);
            self.m_21573_().m_26573_();
            // 记下倒下时的最后一击，释放时使用
            mind.lastBlowAtFall = mind.lastBlow;
            // Starts the arena time stop with the knight as its source. The knight's own tick
            // stops at the frozen check in the static tick, unless ArenaTimeStop excludes the
            // knight.
            ArenaTimeStop.begin(level, self);
            sound(level, self.m_20182_(), SoundEvents.f_11736_, 2.0F, 0.6F);
            LOGGER.info("ARENA KNIGHT {} falls again: \u300c\u59b3\u300d\u7684\u5149\u8292", self.m_19879_());
        }

        @Override
        boolean tick(ServerLevel level, NewKingEncounter encounter, ArenaKnightEntity self, long now) {
            int t = t(now);
            self.m_21573_().m_26573_();
            // Held in place while keeping only downward vertical motion.
            self.m_20334_(0.0, Math.min(0.0, self.m_20184_().f_82480_), 0.0);

            if (t == 30) {
                sound(level, self.m_20182_(), SoundEvents.f_11700_, 2.0F, 0.5F);
            }
            if (t == 80) {
                sound(level, self.m_20182_(), SoundEvents.f_11739_, 2.0F, 0.7F);
            }
            // 每 EVERY 刻一次脉冲，共 5 次
            if (t >= TOUCH && t < TOUCH + 40 && (t - TOUCH) % EVERY == 0) {
                strike(level, encounter, self, (t - TOUCH) / EVERY);
            }
            // 花瓣自头顶逐渐落到脚下
            if (t >= ROSES && t < ROSES + 50 && t % 2 == 0) {
                double h = self.m_20206_();
                // Petals start at the knight's full height and drop toward its feet over 50 ticks,
                // reaching 0.02 of its height on the last even tick.
                level.m_8767_(PETAL, self.m_20185_(), self.m_20186_() + h * (1.0 - (t - ROSES) / 50.0),
                        self.m_20189_(), 18, 0.6 * self.size(0f), 0.3, 0.6 * self.size(0f), 0.05);
            }
            if (t >= LENGTH) {
                // Released with the blow recorded at this fall, or the latest blow if none was
                // recorded.
                self.release(mind.lastBlowAtFall != null ? mind.lastBlowAtFall : mind.lastBlow);
                return false;
            }
            return true;
        }

        // 每次脉冲的伤害由敌方阵营中的存活者平分
        private void strike(ServerLevel level, NewKingEncounter encounter, ArenaKnightEntity self, int i) {
            int ourSide = EmberArena.sideIndex(mind.squadId);
            List<LivingEntity> alive = new ArrayList<>();
            // Only side indexes 0 and 1 map to an opposing side. Any other index hits nobody but
            // still plays the sounds.
            if (ourSide >= 0 && ourSide <= 1) {
                for (LivingEntity e : EmberArena.fighters(EmberArenaKinds.Side.values()[ourSide].other(), true)) {
                    if (encounter.isSandboxFoe(e)) {
                        alive.add(e);
                    }
                }
            }
            if (i == 0) {
                sound(level, self.m_20182_(), SoundEvents.f_12513_, 2.0F, 0.9F);
                sound(level, self.m_20182_(), SoundEvents.f_11913_, 2.0F, 0.6F);
                level.m_8767_(ParticleTypes.f_123747_, self.m_20185_(), self.m_20186_() + self.m_20206_() + 2.0,
                        self.m_20189_(), 2, 0, 0, 0, 0);
            }
            sound(level, self.m_20182_(), SoundEvents.f_11699_, 2.0F, 0.5F + 0.1F * i);
            if (alive.isEmpty()) {
                return;
            }
            float per = 60.0F / alive.size() / Math.max(1.0F, EmberArena.multiplier());
            for (LivingEntity e : alive) {
                e.f_19802_ = 0;
                // sparing makes onDamage leave each foe at least one point of health. The finally
                // block clears it even if the deal throws.
                sparing = true;
                try {
                    TrueDamageService.deal(e, new DamageSource(
                            level.m_9598_().m_175515_(Registries.f_268580_)
                                    .m_246971_(ModDamageSources.ARENA_WHITE_ASH), self), per);
                } finally {
                    sparing = false;
                }
                Vec3 c = e.m_20191_().m_82399_();
                level.m_8767_(ParticleTypes.f_123810_, c.f_82479_, c.f_82480_ + 3.0, c.f_82481_, 10, 0.1, 2.0, 0.1,
                        0.02);
                level.m_8767_(GOLD, c.f_82479_, c.f_82480_, c.f_82481_, 10, 0.4, 0.5, 0.4, 0);
            }
        }

        @Override
        void abort(ServerLevel level, ArenaKnightEntity self, long now) {
            // Aborting skips the remaining pulses but still releases the knight with the recorded
            // blow.
            self.release(mind.lastBlowAtFall != null ? mind.lastBlowAtFall : mind.lastBlow);
        }
    }
}
