/*
 * Runs a four-stage lance skill for one player, advanced by tick(): it starts in CALL, then moves
 * to LEAP, then STAND, and ends in EXIT, with any stage able to jump straight to EXIT. begin()
 * picks a site, registers a hotbar action lock, applies two attribute modifiers and sends the
 * opening visual and shout. In CALL a dais entity is spawned and its UUID goes into a static set
 * that held() exposes. LEAP carries the player along an eased arc onto the dais top. STAND pins
 * the player there and runs sweep waves started from input() or a held attack. absorb(), echo()
 * and killed() change the shield, the two counters and the kill count, and end() undoes the lock,
 * gravity hold and modifiers and sets the cooldown.
 */
package com.example.mymod.gentleman.lance;

import com.example.mymod.ModEntityTypes;
import com.example.mymod.action.ActionLockManager;
import com.example.mymod.action.ActionLockSource;
import com.example.mymod.flight.GravityHoldManager;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * 决斗仪式：升起讲坛，跃上讲坛站定，随后释放横扫波次，最后退场。
 */
final class CourtOfHonor implements LanceSkill {
    /**
     * Must match the id removed in end(), or the lock registered in begin() would stay attached.
     */
    static final String LOCK = "fantasyweapons:we_can_change_everything.court";
    /**
     * Key for the gravity hold taken on entering LEAP and released in both exit() and end().
     */
    private static final String HOLD = "gentleman_lance.court";

    /**
     * Fixed UUIDs let modifiers() remove the previous modifier before adding one, so repeated
     * calls never stack.
     */
    private static final UUID ARMOR = UUID.fromString("5d6f2c7e-3c1b-4c55-9b0e-6a1d9f0e4c21");
    private static final UUID POISE = UUID.fromString("8a0b6f41-2e7d-4f8e-a9c3-1b5e7d2f9a64");
    /** 当前由仪式升起的讲坛实体 UUID。 */
    private static final Set<UUID> LIVE = ConcurrentHashMap.newKeySet();

    /**
     * True from just before the dais is spawned until end() removes its UUID, including through
     * the dissolving EXIT stage.
     */
    static boolean held(UUID id) {
        return LIVE.contains(id);
    }

    /**
     * The ordinal is what describe() sends to the HUD, so reordering the constants changes the
     * reported stage numbers.
     */
    enum Stage {
        CALL, LEAP, STAND, EXIT
    }

    /**
     * Tick at which begin() ran; age, the COURT_MAX_TICKS limit and the HUD countdown are all
     * measured from it.
     */
    private final long start;
    private final int slot;
    private final Vec3 spot;
    /**
     * Spot raised by COURT_DAIS_HEIGHT; the leap ends here and root() keeps pulling the player
     * back to it.
     */
    private final Vec3 top;
    /**
     * Set only when the level accepts the spawned dais, so dais() yields null before the rise or
     * after a rejected spawn.
     */
    private UUID daisId;
    private ServerLevel daisLevel;

    /**
     * Looks the entity up by UUID on every call instead of holding a reference, and returns null
     * when it is absent or of another type.
     */
    private DulcineaDaisEntity dais() {
        return daisId != null && daisLevel != null
                && daisLevel.m_8791_(daisId) instanceof DulcineaDaisEntity d ? d : null;
    }

    private Stage stage = Stage.CALL;
    private long stageStart;
    private Vec3 leapFrom;

    /**
     * Completed waves, counted when a wave reaches its timing end rather than when it starts.
     */
    private int waves;
    /**
     * -1 means no wave is running; otherwise it is the tick the current wave began.
     */
    private long waveStart = -1;
    private double waveRay;
    private int waveDir = 1;
    /**
     * Keys are "uuid/round", so an entity can be hit once per round of a wave, and clearing it in
     * startWave() resets this.
     */
    private final Set<String> waveStruck = new HashSet<>();
    private boolean finale;
    /**
     * Set by attack input while a wave is busy; tick() starts the wave once the current one
     * finishes.
     */
    private boolean waveQueued;
    /**
     * A finale request made mid-wave, consumed when tick() next finds no wave running.
     */
    private boolean exitQueued;
    private boolean finaleDone;
    /**
     * begin() always makes a forced shout, which sets this before any non-forced gap check reads
     * it.
     */
    private long lastShout = Long.MIN_VALUE;
    /**
     * Passed to pick() only for WAVE lines and updated only by them.
     */
    private int lastLine = -1;

    private int kills;
    private boolean earned;
    /**
     * Both start at 50, fall through echo(), and are pinned to -1 once spent; any value above zero
     * counts as standing.
     */
    private double valor = 50;
    private double constancy = 50;
    private boolean echoValor;
    private float shield;
    private float shieldMax;

    private boolean done;

    /**
     * Shield and its maximum start equal, so the HUD ratio begins full.
     */
    private CourtOfHonor(long start, int slot, Vec3 spot, float shield) {
        this.start = start;
        this.stageStart = start;
        this.slot = slot;
        this.spot = spot;
        this.top = spot.m_82520_(0, LanceRules.COURT_DAIS_HEIGHT, 0);
        this.shield = shield;
        this.shieldMax = shield;
    }

    /**
     * Returns null without side effects when any of the three player checks holds. Otherwise it
     * registers the lock and applies modifiers before any visual or sound, and ends with a forced
     * CALL shout. The caller must tick the returned instance.
     */
    static CourtOfHonor begin(ServerPlayer p, long now) {
        if (p.m_20159_() || p.m_5803_() || p.m_21255_()) return null;
        Vec3 spot = choosePlace(p);
        // Shield scales with the player's maximum health by SHIELD_OF_MAX_HEALTH.
        float shield = (float) (p.m_21233_() * LanceRules.SHIELD_OF_MAX_HEALTH);
        // The slot read from the player here is what the lock reports as locked for the whole
        // skill.
        CourtOfHonor c = new CourtOfHonor(now, p.m_150109_().f_35977_, spot, shield);
        ActionLockManager.register(p, c.lock());
        c.modifiers(p, true);
        LanceCombat.visual(p, LanceAction.COURT_CALL, c.flags(), spot);
        ServerLevel level = p.m_284548_();
        level.m_6263_(null, spot.f_82479_, spot.f_82480_, spot.f_82481_, SoundEvents.f_11736_,
                SoundSource.PLAYERS, 1.4f, 1.3f);
        level.m_6263_(null, p.m_20185_(), p.m_20186_(), p.m_20189_(), SoundEvents.f_11700_,
                SoundSource.PLAYERS, 1.0f, 1.2f);
        c.shout(p, LanceShout.CALL, now, true);
        return c;
    }

    /**
     * Non-forced shouts are dropped within SHOUT_GAP of the last one; forced shouts always play
     * and restart that gap.
     */
    private void shout(ServerPlayer p, LanceShout kind, long now, boolean force) {
        if (!force && now - lastShout < LanceRules.SHOUT_GAP) return;
        int line = kind.pick(p.m_217043_(), kind == LanceShout.WAVE ? lastLine : -1);
        if (kind == LanceShout.WAVE) lastLine = line;
        lastShout = now;
        LanceCombat.cue(p, 0, kind.encode(line));
    }

    private LanceSweep.Timing timing() {
        return finale ? LanceSweep.FINALE : LanceSweep.NORMAL;
    }

    /**
     * Casts a block-collider ray from the eye along the look vector up to COURT_PLACE_RANGE, using
     * the hit point, or 6 blocks ahead on the flat look on a miss. A standing spot near it (search
     * arguments 4 and 8) is accepted only if room() agrees. Otherwise it searches near the
     * player's own position with 1 and 12, and as a last resort returns the player's position.
     */
    private static Vec3 choosePlace(ServerPlayer p) {
        ServerLevel level = p.m_284548_();
        Vec3 eye = p.m_146892_();
        Vec3 end = eye.m_82549_(p.m_20154_().m_82490_(LanceRules.COURT_PLACE_RANGE));
        BlockHitResult hit = level.m_45547_(new ClipContext(eye, end,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, p));
        Vec3 target = hit.m_6662_() == HitResult.Type.MISS
                ? p.m_20182_().m_82549_(LanceCombat.flatLook(p).m_82490_(6))
                : hit.m_82450_();
        // The 0.5 lift puts the search start just above the hit surface instead of inside the
        // block.
        Vec3 site = LanceGround.stand(level, target.f_82479_, target.f_82481_,
                target.f_82480_ + 0.5, 4, 8);
        if (site != null && room(level, site)) return site;
        site = LanceGround.stand(level, p.m_20185_(), p.m_20189_(), p.m_20186_(), 1, 12);
        return site != null ? site : p.m_20182_();
    }

    /**
     * Tests a 3 by 3 column from 0.05 to 4.2 above the base, leaving space for the dais and the
     * player standing on it.
     */
    private static boolean room(ServerLevel level, Vec3 base) {
        AABB box = new AABB(base.f_82479_ - 1.5, base.f_82480_ + 0.05,
                base.f_82481_ - 1.5, base.f_82479_ + 1.5, base.f_82480_ + 4.2,
                base.f_82481_ + 1.5);
        return level.m_45772_(box);
    }

    /**
     * Priority 120 against other lock sources; the lock lapses by itself once done is set or the
     * player check fails.
     */
    private ActionLockSource lock() {
        return new ActionLockSource() {
            @Override public String id() { return LOCK; }
            @Override public int priority() { return 120; }
            @Override public int lockedHotbarSlot(ServerPlayer player) { return slot; }
            @Override public boolean isStillValid(ServerPlayer player) {
                return player.m_6084_() && !done;
            }
        };
    }

    /**
     * Removing before adding makes on=false a clean undo and on=true idempotent. The second
     * attribute gets +1.0, the same attribute fling() subtracts from 1 to scale the pull on hit
     * entities.
     */
    private void modifiers(ServerPlayer p, boolean on) {
        AttributeInstance armor = p.m_21051_(Attributes.f_22284_);
        AttributeInstance poise = p.m_21051_(Attributes.f_22278_);
        if (armor != null) {
            armor.m_22120_(ARMOR);
            if (on) armor.m_22118_(new AttributeModifier(ARMOR, "\u99d0\u6211\u83ef\u5ead",
                    -LanceRules.COURT_ARMOR_LOSS, AttributeModifier.Operation.ADDITION));
        }
        if (poise != null) {
            poise.m_22120_(POISE);
            if (on) poise.m_22118_(new AttributeModifier(POISE, "\u99d0\u6211\u83ef\u5ead poise",
                    1.0, AttributeModifier.Operation.ADDITION));
        }
    }

    boolean valorStanding() { return valor > 0; }
    boolean constancyStanding() { return constancy > 0; }

    /**
     * Bit 1 is valor, bit 2 constancy, bit 4 a shield above 0.01; startWave() adds 8 for a
     * reversed sweep and FINALE_FLAG. For example, valor 50, constancy -1 and shield 3 give 1|4 =
     * 5.
     */
    private int flags() {
        int f = 0;
        if (valor > 0) f |= 1;
        if (constancy > 0) f |= 2;
        if (shield > 0.01f) f |= 4;
        return f;
    }

    @Override
    public int id() {
        return 3;
    }

    @Override
    public void tick(ServerPlayer p, LanceState s, long now) {
        ServerLevel level = p.m_284548_();
        // age counts from begin() and drives CALL timing and limits; stageAge restarts at each
        // stage change.
        int age = (int) (now - start);
        int stageAge = (int) (now - stageStart);
        switch (stage) {
            case CALL -> {
                // Equality checks make the tick-12 sound and the dais rise fire on one tick each.
                if (age == 12) level.m_6263_(null, spot.f_82479_, spot.f_82480_,
                        spot.f_82481_, SoundEvents.f_11739_, SoundSource.PLAYERS, 1.6f, 0.9f);
                if (age == LanceRules.COURT_RISE) raiseDais(p, level);
                // leapFrom is captured here as the arc's origin, and the gravity hold lasts until
                // done is set.
                if (age >= LanceRules.COURT_LEAP) {
                    stage = Stage.LEAP;
                    stageStart = now;
                    leapFrom = p.m_20182_();
                    GravityHoldManager.hold(p, HOLD, q -> !done);
                    LanceCombat.visual(p, LanceAction.COURT_LEAP, flags(), spot);
                    level.m_6263_(null, p.m_20185_(), p.m_20186_(), p.m_20189_(),
                            SoundEvents.f_11674_, SoundSource.PLAYERS, 1.2f, 0.8f);
                }
            }
            case LEAP -> {
                // Over 16 ticks f goes from 0 to 1 and smoothstep eases the path. A hump of
                // 4·rise·f(1−f) peaks at rise when f is 0.5. With leapFrom.y 64 and top.y 67, rise
                // = 2.2+3×0.3 = 3.1, so at stageAge 8 y = 64+1.5+3.1 = 68.6.
                double f = Math.min(1.0, stageAge / 16.0);
                double eased = f * f * (3 - 2 * f);
                double rise = 2.2 + Math.max(0, top.f_82480_ - leapFrom.f_82480_) * 0.3;
                double y = leapFrom.f_82480_ + (top.f_82480_ - leapFrom.f_82480_) * eased
                        + 4.0 * rise * f * (1.0 - f);
                // The value passed is the gap from the current position to this tick's curve
                // point, so each tick aims at the curve instead of adding to earlier motion.
                p.m_20256_(new Vec3(
                        leapFrom.f_82479_ + (top.f_82479_ - leapFrom.f_82479_) * eased,
                        y,
                        leapFrom.f_82481_ + (top.f_82481_ - leapFrom.f_82481_) * eased)
                        .m_82546_(p.m_20182_()));
                p.f_19864_ = true;
                p.f_19789_ = 0;
                // Snaps to the top plus 0.02 with a zero vector so STAND starts inside root()'s
                // tolerance.
                if (f >= 1.0) {
                    p.m_6021_(top.f_82479_, top.f_82480_ + 0.02, top.f_82481_);
                    p.m_20256_(Vec3.f_82478_);
                    p.f_19864_ = true;
                    stage = Stage.STAND;
                    stageStart = now;
                    LanceCombat.visual(p, LanceAction.COURT_STAND, flags(), spot);
                    shout(p, LanceShout.STAND, now, true);
                    level.m_6263_(null, top.f_82479_, top.f_82480_, top.f_82481_,
                            SoundEvents.f_276532_, SoundSource.PLAYERS, 1.4f, 1.0f);
                }
            }
            case STAND -> {
                // Runs every STAND tick, including during waves, so knockback cannot move the
                // player off the dais.
                root(p);
                if (waveStart >= 0) {
                    LanceSweep.Timing t = timing();
                    // Ticks since the wave began. Each round's aim cue plays one tick before its
                    // midpoint, found with integer division: windup 10, turn 20 and 2 rounds give
                    // midpoints 15 and 25, so cues at 14 and 24.
                    int live = (int) (now - waveStart);
                    if (live == t.windup()) sweepSound(p);
                    for (int i = 0; i < t.rounds(); i++) {
                        int mid = t.windup() + (2 * i + 1) * t.turn() / (2 * t.rounds());
                        if (live == mid - 1) aimSound(p);
                    }
                    // Each tick sweeps the interval (live−1, live], so consecutive ticks cover the
                    // arc without gaps from windup to end.
                    if (live > t.windup() && live <= t.end()) {
                        sweep(p, live - 1, live);
                    }
                    if (live == t.end()) waves++;
                    if (finale && live == LanceRules.COURT_FINALE_PLANT) plant(p, now);
                    // The wave's full length can exceed t.end(); only here is waveStart cleared,
                    // and a finale that ends sets finaleDone.
                    if (live >= (finale ? LanceRules.COURT_FINALE_TICKS : LanceRules.COURT_WAVE_TICKS)) {
                        if (finale) finaleDone = true;
                        waveStart = -1;
                        LanceCombat.visual(p, LanceAction.COURT_STAND, flags(), spot);
                    }
                }
                // Branch order matters when idle. Finishing the finale or reaching max waves exits
                // first. A finale request or the time limit with enough waves starts a finale. The
                // limit with too few waves exits. Otherwise a queued attack or held attack starts
                // a normal wave.
                if (waveStart < 0) {
                    boolean limit = age >= LanceRules.COURT_MAX_TICKS;
                    if (finaleDone || waves >= LanceRules.COURT_MAX_WAVES) {
                        exit(p, now);
                    } else if ((exitQueued || limit) && waves >= LanceRules.COURT_MIN_WAVES) {
                        startWave(p, now, true);
                    } else if (limit) {
                        exit(p, now);
                    } else if (waveQueued || s.attackHeld) {
                        if (waves < LanceRules.COURT_MAX_WAVES) startWave(p, now, false);
                    }
                }
            }
            case EXIT -> {
                // done is set after COURT_EXIT_TICKS, and tick() then has nothing left to drive.
                if (stageAge >= LanceRules.COURT_EXIT_TICKS) done = true;
            }
        }
        // A fixed age of 860 forces exit from any other stage, even in the middle of a wave.
        if (stage != Stage.EXIT && age >= 860) exit(p, now);
    }

    /**
     * The UUID goes into LIVE before the spawn call and is taken out again if the level rejects
     * the entity, so held() never outlives a failed spawn. If creation returns null, no sound
     * plays and nothing is pushed.
     */
    private void raiseDais(ServerPlayer p, ServerLevel level) {
        EntityType<DulcineaDaisEntity> type =
                ModEntityTypes.DULCINEA_DAIS.get();
        DulcineaDaisEntity dais = type.m_20615_(level);
        if (dais == null) return;
        dais.m_7678_(spot.f_82479_, spot.f_82480_, spot.f_82481_, 0, 0);
        dais.raise(p);
        LIVE.add(dais.m_20148_());
        if (level.m_7967_(dais)) {
            daisId = dais.m_20148_();
            daisLevel = level;
        } else {
            LIVE.remove(dais.m_20148_());
        }
        // Entities other than the caster inside the new dais box get +0.6 vertical so they are
        // lifted rather than left inside it.
        for (LivingEntity e : level.m_6443_(LivingEntity.class, dais.m_20191_(),
                e -> e != p)) {
            e.m_20256_(e.m_20184_().m_82520_(0, 0.6, 0));
            e.f_19864_ = true;
        }
        level.m_6263_(null, spot.f_82479_, spot.f_82480_, spot.f_82481_,
                SoundEvents.f_12447_, SoundSource.PLAYERS, 1.5f, 0.6f);
        level.m_6263_(null, spot.f_82479_, spot.f_82480_, spot.f_82481_,
                SoundEvents.f_144243_, SoundSource.PLAYERS, 1.5f, 0.8f);
    }

    /**
     * Tolerates 0.3 of horizontal drift (0.09 is 0.3 squared) and 0.45 vertically before
     * teleporting back; motion is zeroed every tick either way.
     */
    private void root(ServerPlayer p) {
        double dx = p.m_20185_() - top.f_82479_, dz = p.m_20189_() - top.f_82481_;
        if (dx * dx + dz * dz > 0.09
                || Math.abs(p.m_20186_() - top.f_82480_) > 0.45) {
            p.m_6021_(top.f_82479_, top.f_82480_ + 0.02, top.f_82481_);
        }
        p.m_20256_(Vec3.f_82478_);
        p.f_19789_ = 0;
    }

    private void startWave(ServerPlayer p, long now, boolean finale) {
        waveStart = now;
        waveQueued = false;
        // After 14 completed waves the next wave is a finale even when a normal one was asked for.
        this.finale = finale || waves == 14;
        // The sweep's starting angle comes from the player's yaw at wave start, and its direction
        // comes from the wave count.
        waveRay = LanceSweep.startFromYaw(p.m_146908_());
        waveDir = LanceSweep.direction(waves);
        waveStruck.clear();
        int bits = flags() | (waveDir < 0 ? 8 : 0) | (this.finale ? LanceSweep.FINALE_FLAG : 0);
        LanceCombat.visual(p, this.finale ? LanceAction.COURT_FINALE : LanceAction.COURT_WAVE,
                bits, spot, (float) waveRay);
        p.m_9236_().m_6263_(null, top.f_82479_, top.f_82480_, top.f_82481_,
                SoundEvents.f_11674_, SoundSource.PLAYERS, 1.4f, 0.9f);
        if (this.finale) {
            p.m_284548_().m_6263_(null, top.f_82479_, top.f_82480_, top.f_82481_,
                    SoundEvents.f_11700_, SoundSource.PLAYERS, 1.6f, 0.8f);
            shout(p, LanceShout.FINALE_RISE, now, true);
        } else {
            shout(p, LanceShout.WAVE, now, false);
        }
    }

    /**
     * For each entity near the spot, the atan2 angle in degrees is tested against the arc swept
     * between prev and now. Entities within 1.2 of the centre, where no round is reported, are
     * given the current round from progress, capped at the last round. Only successful strikes
     * fling, add particles and count toward struck.
     */
    private void sweep(ServerPlayer p, double prev, double now) {
        double base = LanceCombat.panel(p);
        ServerLevel level = p.m_284548_();
        LanceSweep.Timing timing = timing();
        int struck = 0;
        for (LivingEntity e : LanceCombat.around(p, spot, LanceRules.COURT_WAVE_RADIUS, 6, 10)) {
            double ang = Math.toDegrees(Math.atan2(e.m_20189_() - spot.f_82481_,
                    e.m_20185_() - spot.f_82479_));
            boolean near = Math.hypot(e.m_20185_() - spot.f_82479_,
                    e.m_20189_() - spot.f_82481_) < 1.2;
            // A negative result means the arc did not pass this angle during the interval.
            int round = LanceSweep.round(timing, waveRay, waveDir, prev, now, ang);
            if (round < 0 && near) {
                round = (int) Math.min(timing.rounds() - 1,
                        Math.floor(LanceSweep.progress(timing, now)));
            }
            if (round >= 0 && waveStruck.add(e.m_20148_() + "/" + round)) {
                double mult = LanceRules.courtWaveMultiplier(
                        LanceCombat.stacks(p, e));
                if (LanceCombat.strike(p, e, base * mult,
                        finale ? "court.finale" : "court.wave")) {
                    fling(e, ang);
                    impact(level, e, struck++);
                }
            }
        }
        if (struck > 0) {
            // Pitch climbs 0.05 per hit up to four: one hit gives 0.85, four or more give 1.0.
            p.m_6330_(SoundEvents.f_12313_, SoundSource.PLAYERS, 1.0f,
                    0.8f + 0.05f * Math.min(4, struck));
            p.m_6330_(SoundEvents.f_12314_, SoundSource.PLAYERS, 0.9f, 0.7f);
        }
    }

    /**
     * Pushes sideways along the sweep direction with weight 0.5, adding a 0.7 inward pull when
     * farther than 3 from the centre, then normalises. For ang 0 at distance 4 with waveDir 1,
     * (ox, oz) = (−0.7, 0.5). Speed is COURT_WAVE_PULL times one minus the attribute, floored at
     * 0, so a value of 1 or more cancels the push.
     */
    private void fling(LivingEntity e, double ang) {
        double rad = Math.toRadians(ang);
        double inward = Math.hypot(e.m_20185_() - spot.f_82479_,
                e.m_20189_() - spot.f_82481_) > 3 ? 0.7 : 0;
        double ox = -Math.sin(rad) * waveDir * 0.5 - Math.cos(rad) * inward;
        double oz = Math.cos(rad) * waveDir * 0.5 - Math.sin(rad) * inward;
        double n = Math.hypot(ox, oz);
        if (n > 1.0E-4) {
            double immunity = Math.max(0, 1
                    - e.m_21133_(Attributes.f_22278_));
            double speed = LanceRules.COURT_WAVE_PULL * immunity;
            e.m_20256_(e.m_20184_().m_82520_(ox / n * speed, 0, oz / n * speed));
        }
        // The effect is applied even when the direction was too small to push.
        e.m_147207_(new MobEffectInstance(MobEffects.f_19597_, LanceRules.COURT_SLOW_TICKS, LanceRules.COURT_SLOW_LEVEL, false, true), null);
        e.f_19864_ = true;
    }

    private void impact(ServerLevel level, LivingEntity e, int index) {
        Vec3 c = e.m_20191_().m_82399_();
        level.m_8767_(ParticleTypes.f_123797_, c.f_82479_, c.f_82480_, c.f_82481_,
                14, 0.3, 0.4, 0.3, 0.6);
        level.m_8767_(ParticleTypes.f_123766_, c.f_82479_, c.f_82480_, c.f_82481_,
                1, 0, 0, 0, 0);
        // Only the first three hits in a tick get a sound, which keeps large crowds from stacking
        // dozens of sounds.
        if (index < 3) level.m_6263_(null, c.f_82479_, c.f_82480_, c.f_82481_,
                SoundEvents.f_12316_, SoundSource.PLAYERS, 1.2f,
                0.7f + level.f_46441_.m_188501_() * 0.25f);
    }

    /**
     * Runs once per finale at COURT_FINALE_PLANT. It strikes every entity in the wave radius
     * without round or struck-set checks, and each successful hit is thrown up from the spot by
     * COURT_FINALE_LIFT and given a 60-tick effect at level 2.
     */
    private void plant(ServerPlayer p, long now) {
        ServerLevel level = p.m_284548_();
        double base = LanceCombat.panel(p);
        for (LivingEntity e : LanceCombat.around(p, spot, LanceRules.COURT_WAVE_RADIUS, 6, 10)) {
            double mult = LanceRules.courtWaveMultiplier(
                    LanceCombat.stacks(p, e));
            if (!LanceCombat.strike(p, e, base * mult, "court.plant")) continue;
            LanceCombat.throwFrom(e, spot, 0, LanceRules.COURT_FINALE_LIFT);
            e.m_147207_(new MobEffectInstance(MobEffects.f_19597_, 60, 2, false, true), null);
            Vec3 c = e.m_20191_().m_82399_();
            level.m_8767_(ParticleTypes.f_123797_, c.f_82479_, c.f_82480_, c.f_82481_,
                    10, 0.3, 0.4, 0.3, 0.6);
        }
        level.m_6263_(null, top.f_82479_, top.f_82480_, top.f_82481_,
                SoundEvents.f_11913_, SoundSource.PLAYERS, 1.8f, 0.8f);
        level.m_6263_(null, top.f_82479_, top.f_82480_, top.f_82481_,
                SoundEvents.f_12513_, SoundSource.PLAYERS, 1.0f, 1.2f);
        level.m_6263_(null, top.f_82479_, top.f_82480_, top.f_82481_,
                SoundEvents.f_11699_, SoundSource.PLAYERS, 2.0f, 0.6f);
        level.m_6263_(null, top.f_82479_, top.f_82480_, top.f_82481_,
                SoundEvents.f_11668_, SoundSource.PLAYERS, 0.7f, 0.6f);
        shout(p, LanceShout.FINALE, now, true);
    }

    private void aimSound(ServerPlayer p) {
        ServerLevel level = p.m_284548_();
        level.m_6263_(null, top.f_82479_, top.f_82480_, top.f_82481_,
                SoundEvents.f_11893_, SoundSource.PLAYERS, 2.2f, 0.7f);
        level.m_6263_(null, top.f_82479_, top.f_82480_, top.f_82481_,
                SoundEvents.f_12317_, SoundSource.PLAYERS, 1.6f, 0.6f);
    }

    private void sweepSound(ServerPlayer p) {
        ServerLevel level = p.m_284548_();
        level.m_6263_(null, top.f_82479_, top.f_82480_, top.f_82481_,
                SoundEvents.f_12519_, SoundSource.PLAYERS, 1.2f, 1.2f);
        level.m_6263_(null, top.f_82479_, top.f_82480_, top.f_82481_,
                SoundEvents.f_11699_, SoundSource.PLAYERS, 0.8f, 1.4f + waves * 0.04f);
        level.m_6263_(null, top.f_82479_, top.f_82480_, top.f_82481_,
                SoundEvents.f_12317_, SoundSource.PLAYERS, 1.6f, 0.5f);
    }

    /**
     * Idempotent. Gravity is released at once, but the lock holds until done, and the LIVE entry
     * stays until end().
     */
    private void exit(ServerPlayer p, long now) {
        if (stage == Stage.EXIT) return;
        stage = Stage.EXIT;
        stageStart = now;
        GravityHoldManager.release(p, HOLD);
        LanceCombat.visual(p, LanceAction.COURT_EXIT, flags(), spot);
        shout(p, LanceShout.EXIT, now, true);
        DulcineaDaisEntity dais = dais();
        if (dais != null) dais.dissolve();
        p.m_9236_().m_6263_(null, top.f_82479_, top.f_82480_, top.f_82481_,
                SoundEvents.f_144050_, SoundSource.PLAYERS, 1.2f, 1.1f);
    }

    /**
     * Drains valor and constancy in turn by gate. The toggle flips on every call, but a spent
     * counter sends the drain to the other one. Starting 50/50 with echoValor false, the first
     * call hits constancy and the next hits valor. With both spent it returns without effect. A
     * counter reaching zero is pinned to -1 with a sound and a forced STATUE shout.
     */
    void echo(ServerPlayer p, float gate) {
        boolean v = valor > 0 && (echoValor || constancy <= 0);
        echoValor = !echoValor;
        if (!v && constancy <= 0) return;
        int before = flags();
        if (v) valor = Math.max(-1, valor - gate);
        else constancy = Math.max(-1, constancy - gate);
        double level = v ? valor : constancy;
        if (level <= 0) {
            if (v) valor = -1;
            else constancy = -1;
            p.m_9236_().m_6263_(null, p.m_20185_(), p.m_20186_(), p.m_20189_(),
                    SoundEvents.f_11983_, SoundSource.PLAYERS, 1.2f, 0.8f);
            shout(p, LanceShout.STATUE, LanceCombat.now(p), true);
        }
        // The visual is re-sent only when a standing bit changed, not on every drain.
        if (flags() != before) {
            LanceCombat.visual(p, currentAction(), flags(), spot);
        }
    }

    boolean shielding() { return shield > 0; }

    /**
     * Returns the damage left after the shield. Shield 6 against 10 takes 6 and returns 4, and the
     * shield bit clearing triggers the sound, the visual and a non-forced shout. The bit clears at
     * 0.01 while shielding() tests above 0.
     */
    float absorb(ServerPlayer p, float raw) {
        if (shield <= 0) return raw;
        float take = Math.min(shield, raw);
        int before = flags();
        shield -= take;
        if (flags() != before) {
            p.m_9236_().m_6263_(null, p.m_20185_(), p.m_20186_(), p.m_20189_(),
                    SoundEvents.f_144050_, SoundSource.PLAYERS, 1.0f, 1.4f);
            LanceCombat.visual(p, currentAction(), flags(), spot);
            shout(p, LanceShout.STATUE, LanceCombat.now(p), false);
        }
        return raw - take;
    }

    /**
     * Counts every kill, but the reward fires once: the cooldown clears immediately and end()
     * later sets a zero cooldown and skips the chosen decrement.
     */
    void killed(ServerPlayer p) {
        kills++;
        if (!earned && LanceRules.courtEarned(kills)) {
            earned = true;
            LanceCombat.clearCooldown(p);
            p.m_9236_().m_6263_(null, p.m_20185_(), p.m_20186_(), p.m_20189_(),
                    SoundEvents.f_276532_, SoundSource.PLAYERS, 1.4f, 1.3f);
            p.m_9236_().m_6263_(null, p.m_20185_(), p.m_20186_(), p.m_20189_(),
                    SoundEvents.f_12275_, SoundSource.PLAYERS, 0.8f, 1.4f);
            shout(p, LanceShout.EARNED, LanceCombat.now(p), true);
        }
    }

    /**
     * Lets echo() and absorb() re-send the visual for whatever is showing now, with updated flags.
     */
    private LanceAction currentAction() {
        return switch (stage) {
            case CALL -> LanceAction.COURT_CALL;
            case LEAP -> LanceAction.COURT_LEAP;
            case STAND -> waveStart >= 0
                    ? (finale ? LanceAction.COURT_FINALE : LanceAction.COURT_WAVE)
                    : LanceAction.COURT_STAND;
            case EXIT -> LanceAction.COURT_EXIT;
        };
    }

    @Override
    public void input(ServerPlayer p, LanceState s, int slot, long now) {
        if (stage != Stage.STAND) return;
        if (slot == 0) {
            if (waveStart >= 0 || waves >= LanceRules.COURT_MAX_WAVES) waveQueued = true;
            else startWave(p, now, false);
        } else if (slot == 4 && waves >= LanceRules.COURT_MIN_WAVES) {
            if (finale) return;
            if (waveStart >= 0) exitQueued = true;
            else startWave(p, now, true);
        }
    }

    @Override
    public boolean done() {
        return done;
    }

    @Override
    public void end(ServerPlayer p, LanceState s, boolean interrupted) {
        done = true;
        GravityHoldManager.release(p, HOLD);
        modifiers(p, false);
        DulcineaDaisEntity dais = dais();
        if (dais != null) {
            if (interrupted) dais.m_146870_();
            else dais.dissolve();
        }
        if (daisId != null) LIVE.remove(daisId);
        ActionLockManager.remove(p, LOCK);
        s.fallSafeUntil = LanceCombat.now(p) + 60;
        if (!earned) LanceCombat.setChosen(p, LanceCombat.chosen(p) - 1);
        LanceCombat.cooldown(p, earned ? 0 : LanceRules.COURT_COOLDOWN);
        LanceCombat.visual(p, LanceAction.NONE);
    }

    /**
     * remaining counts toward COURT_MAX_TICKS, not the fixed 860 cutoff in tick(), and stops at 0.
     */
    @Override
    public void describe(LanceSkill.Hud out, long now) {
        out.stage = stage.ordinal();
        out.waves = waves;
        out.kills = kills;
        out.shield = shield;
        out.shieldMax = shieldMax;
        out.valor = (float) valor;
        out.constancy = (float) constancy;
        out.remaining = (int) Math.max(0, start + LanceRules.COURT_MAX_TICKS - now);
    }
}
