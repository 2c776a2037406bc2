package com.example.mymod.kingarmor.boss;
import com.example.mymod.combat.motion.ContactSweep;
import com.example.mymod.gentleman.entity.GentlemanSteedEntity;
import com.example.mymod.gentleman.entity.KnightMove;
import com.example.mymod.gentleman.lance.LanceAction;
import com.example.mymod.gentleman.lance.LanceSweep;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.fml.common.Mod;

import org.joml.Vector3f;

@Mod.EventBusSubscriber(modid = "fantasyweapons")
public final class ArenaKnightBrain {

    private static final DustParticleOptions PETAL = new DustParticleOptions(new Vector3f(0.82F, 0.08F, 0.16F), 1.4F);

    /**
     * Mounted leap attack: call a steed, mount, then repeat aim, leap, run-out until the leap
     * count is used up, then dismount.
     */
    static final class RideSkill extends Skill {
        private static final int CALL_MAX = 18;
        private static final int AIM = 8;
        private static final int RUNOUT = 9;
        private static final int DISMOUNT = 12;
        private static final int LIFT_OFF = 4;
        private static final int TOUCHDOWN = 21;
        private static final int CLEAVE_LEAD = 5;
        private static final int JUMPS = 3;
        private static final int MAX_JUMPS = 9;

        private enum Stage { CALL, AIM, LEAP, RUNOUT, DISMOUNT }

        private Stage stage = Stage.CALL;
        private long stageStart;
        private UUID steedId;
        private int jump;
        private int total = JUMPS;
        private int setHits;
        private Vec3 from;
        private Vec3 landing;
        private UUID mark;
        private long cleaveAt = -1L;
        private ContactSweep cleaveContacts;
        private final java.util.Set<UUID> chosen = new java.util.HashSet<>();
        private final java.util.Set<UUID> cleft = new java.util.HashSet<>();

        RideSkill(Mind mind, ArenaKnightEntity knight, long now) {
            super(mind, "ride", true, now, 420);
            this.stageStart = now;
        }

        /**
         * Every third leap of a count is heavy: jump 2, 5 and 8 give (jump + 1) % 3 == 0, so each
         * set of three ends on a heavy leap.
         */
        private boolean heavy() { return (jump + 1) % 3 == 0; }

        @Override void begin(ServerLevel level, ArenaKnightEntity knight, long now) {
            knight.setMove(KnightMove.NONE);
            Vec3 side = forward(knight.m_146908_() + 120.0F).m_82490_(5.0);
            NewKingEncounter squad = squad();
            // The steed is called five blocks off to the knight's side, kept inside the arena when
            // the encounter is known.
            Vec3 spot = squad == null ? knight.m_20182_().m_82549_(side)
                    : NewKingChampionAbilityRuntime.clampToArena(squad, knight.m_20182_().m_82549_(side));
            GentlemanSteedEntity steed = mind.callSteed(level, knight, spot, knight.m_146908_());
            if (steed != null) {
                steedId = steed.m_20148_();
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
            return 0.5F;
        }

        /**
         * Only the call phase, before mounting, can be interrupted.
         */
        @Override boolean steadfast() { return stage != Stage.CALL; }
        @Override boolean mobile() { return true; }

        @Override boolean tick(ServerLevel level, NewKingEncounter enc,
                ArenaKnightEntity knight, long now) {
            int age = (int) (now - stageStart);
            GentlemanSteedEntity steed = steed(level);
            // The contact sweep advances before the steed check, so it keeps step on the tick the
            // ride ends.
            if (cleaveContacts != null) cleaveContacts.beginTick(knight);
            // Losing the steed ends the skill; finish then dismounts and releases it.
            if (steed == null) return false;

            // The mounted cleave only connects on heavy leaps; its move ends after its full length.
            if (cleaveAt >= 0 && now - cleaveAt == KnightMove.RIDE_CLEAVE.hitFrom && heavy()) cleave(level, enc, knight);
            if (cleaveAt >= 0 && now - cleaveAt >= KnightMove.RIDE_CLEAVE.length) { cleaveAt = -1; knight.setMove(KnightMove.NONE); }

            switch (stage) {
                case CALL -> {
                    // Navigation is stopped so the knight waits for the steed in place.
                    knight.m_21573_().m_26573_();
                    // Mounting happens when the steed arrives or after 18 ticks, whichever comes
                    // first.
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
                    // Waiting for cleaveAt to clear keeps jump unchanged until the cleave's hit
                    // frame has run, so heavy() still reflects the leap that started it.
                    if (age >= RUNOUT && cleaveAt < 0) {
                        jump++;
                        // A set that landed any hit extends the ride by three leaps, so total goes
                        // 3, 6, 9 and stops there because of MAX_JUMPS.
                        if (jump == total && total < MAX_JUMPS && setHits > 0) {
                            total += 3; // a set that landed hits earns three more leaps
                            setHits = 0;
                            sound(level, steed.m_20182_(), SoundEvents.f_11972_, 3.0F, 1.3F);
                        }
                        next(jump < total ? Stage.AIM : Stage.DISMOUNT, level, enc, knight, steed, now);
                    }
                }
                case DISMOUNT -> {
                    // The skill ends twelve ticks after dismounting.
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
                    // The knight is put down 1.6 blocks to the steed's side, at the steed's
                    // height.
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
            // If both lists have foes, unpicked ones are chosen 70% of the time; with only picked
            // foes left they are reused.
            List<LivingEntity> pick = !toChoose.isEmpty() && (spent.isEmpty()
                    || knight.m_217043_().m_188501_() < 0.7F) ? toChoose : spent;
            LivingEntity target = pick.isEmpty() ? null
                    : pick.get(knight.m_217043_().m_188503_(pick.size()));
            if (target != null) chosen.add(target.m_20148_());
            mark = target == null ? null : target.m_20148_();
            // With no foe in range the steed lands ten blocks straight ahead.
            Vec3 spot = target == null
                    ? steed.m_20182_().m_82549_(steed.heading().m_82490_(10.0))
                    : target.m_20182_();
            landing = NewKingChampionAbilityRuntime.clampToArena(enc, spot);
            steed.aim(landing);
            // Matches the real impact: AIM lasts 8 ticks, then touchdown comes 21 ticks into LEAP,
            // 29 ticks from now.
            long delay = now + AIM + TOUCHDOWN;
            // The warning ring is half a block wider than the hit radius.
            ChampionGuardArts.danger(enc.id(), landing, radius() + 0.5, delay);
            if (target != null) DuelReads.line(knight, target, steed.m_20182_(), landing, delay);
            sound(level, steed.m_20182_(), SoundEvents.f_11972_, 2.0F,
                    heavy() ? 0.8F : 1.0F);
        }

        /**
         * Heavy leaps hit within 5.52 blocks, light ones within 4.32.
         */
        private double radius() { return (heavy() ? 4.6 : 3.6) * 1.2; }

        private void leap(ServerLevel level, NewKingEncounter enc,
                ArenaKnightEntity knight, GentlemanSteedEntity steed, int age, long now) {
            if (age > LIFT_OFF && age <= TOUCHDOWN) {
                // t runs from 0 just after LIFT_OFF to 1 at TOUCHDOWN, over 17 ticks.
                double t = (age - LIFT_OFF) / (double) (TOUCHDOWN - LIFT_OFF);
                double arc = heavy() ? 6.5 : 5.0;
                // Linear height between the two ends plus a parabola that peaks at t = 0.5 with
                // height arc. A heavy leap from y 64 to y 64 peaks at 64 + 4 * 6.5 * 0.25 = 70.5.
                double y = from.f_82480_ + (landing.f_82480_ - from.f_82480_) * t + 4.0 * arc * t * (1 - t);
                steed.flyTo(new Vec3(from.f_82479_ + (landing.f_82479_ - from.f_82479_) * t, y,
                        from.f_82481_ + (landing.f_82481_ - from.f_82481_) * t), Vec3.f_82478_);
                steed.steer(landing.m_82546_(from), 20.0F);
                // Fall distance is cleared every airborne tick so neither rider nor steed takes
                // fall damage on landing.
                steed.f_19789_ = 0;
                knight.f_19789_ = 0;
                if (age == TOUCHDOWN) land(level, enc, knight, steed);
            } else if (age <= LIFT_OFF) {
                steed.steer(landing.m_82546_(steed.m_20182_()), 25.0F);
            }
            // The cleave starts five ticks before touchdown, at age 16, so its hit frame can line
            // up with the impact.
            if (age == TOUCHDOWN - CLEAVE_LEAD) {
                cleaveAt = now; cleaveContacts = new ContactSweep(KnightMove.RIDE_CLEAVE.timeline,
                        null, 1.1 * knight.bodyScale(0.0F)); knight.setMove(KnightMove.RIDE_CLEAVE);
                sound(level, knight.m_20182_(), SoundEvents.f_11676_, 1.4F, 0.7F);
            }
            // Two ticks after touchdown the steed starts its run-out.
            if (age >= TOUCHDOWN + 2) next(Stage.RUNOUT, level, enc, knight, steed, now);
        }

        private void land(ServerLevel level, NewKingEncounter enc,
                ArenaKnightEntity knight, GentlemanSteedEntity steed) {
            steed.clearAim();
            boolean heavy = heavy();
            Vec3 center = landing;
            double radius = radius();
            // The search uses one extra block so that the flat check below can count a foe whose
            // edge, not centre, is inside the radius.
            for (LivingEntity foe : foes(enc, center, radius + 1.0)) {
                if (flatDistance(foe.m_20182_(), center) > radius + foe.m_20205_() / 2.0) continue;
                if (blow(mind, level, enc, knight, foe, heavy ? 12.0F : 6.0F,
                        heavy ? 4.0F : 2.0F)) setHits++;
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
            // Cleared each cleave so one swing strikes a foe at most once.
            cleft.clear();
            Vec3 face = forward(knight.m_146908_());
            // Foes are gathered within seven blocks and then filtered by the move's hit shape.
            for (LivingEntity foe : cleaveContacts.candidates((fromPos, r) -> foes(enc, fromPos, r),
                    knight, KnightMove.RIDE_CLEAVE.hitFrom, knight.m_20182_(), 7.0)) {
                double fwd = foe.m_20185_() - knight.m_20185_();
                double side = foe.m_20189_() - knight.m_20189_();
                if (cleaveContacts != null && cleaveContacts.test(knight, foe, KnightMove.RIDE_CLEAVE.hitFrom,
                        KnightMove.RIDE_CLEAVE.inShape(fwd, side, face.f_82479_, face.f_82481_, foe.m_20205_() / 2.0))
                        && cleft.add(foe.m_20148_())) {
                    if (cleaveContacts.damage(foe, KnightMove.RIDE_CLEAVE.hitFrom,
                        () -> blow(mind, level, enc, knight, foe, 7.0F, 2.5F))) setHits++;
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

        @Override void finish(ServerLevel level, ArenaKnightEntity knight, long now) {
            knight.setMove(KnightMove.NONE);
            GentlemanSteedEntity steed = steed(level);
            // Only a knight still riding is dismounted and moved onto the steed's position; the
            // steed is released in either case.
            if (knight.m_20159_()) {
                knight.m_8127_();
                if (steed != null) knight.m_6021_(steed.m_20185_(), steed.m_20186_(), steed.m_20189_());
            }
            mind.releaseSteed(level, steed, now);
        }
    }

    static final class CourtSkill extends Skill {
        private static final int BEAM = 12;
        private static final int RISE = 22;
        private static final int LEAP = 30;
        private static final int LAND = 46;
        private static final int PERIOD = 26;
        private static final int WAVE_AT = 9;
        private static final int DOWN = 14;

        private enum Stage { CALL, LEAP, STAND, DOWN, BROKEN }

        private Stage stage = Stage.CALL;
        private long stageStart;
        private final Vec3 spot;
        private final Vec3 top;
        private Vec3 leapFrom;
        private int waves;
        private long cycleStart = -1L;
        private long waveStart = -1L;
        private double ray;
        private int dir = 1;
        private boolean finale;
        private final Set<UUID> struckWave = new HashSet<>();
        private UUID daisId;
        private UUID heartId;
        private int grown;
        private boolean waveLanded;
        private Vec3 downTo;

        CourtSkill(Mind mind, ArenaKnightEntity knight, long now) {
            super(mind, "court", true, now, 680);
            this.stageStart = now;
            NewKingEncounter enc = NewKingEncounterManager.encounter(mind.squadId).orElse(null);
            Vec3 anchor = enc == null ? knight.m_20182_()
                    : NewKingChampionAbilityRuntime.clampToArena(enc, knight.m_20182_());
            // Horizontal position is clamped into the arena, but the knight's own height is kept.
            spot = new Vec3(anchor.f_82479_, knight.m_20186_(), anchor.f_82481_);
            // Two blocks above the spot.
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

        @Override boolean steadfast() { return stage == Stage.LEAP || stage == Stage.STAND; }
        /**
         * Only a broken court leaves the knight unguarded and stops it flowing.
         */
        boolean guarded() { return stage != Stage.BROKEN; }
        @Override boolean flows() { return stage != Stage.BROKEN; }
    }
}
