package com.example.mymod.kingarmor.boss;
import com.example.mymod.combat.DamageTraits;
import com.example.mymod.combat.ParryLedger;
import com.example.mymod.combat.TrueDamageService;
import com.example.mymod.combat.UnifiedDamageService;
import com.example.mymod.combat.motion.ContactSweep;
import com.example.mymod.combat.motion.MoveMotion;
import com.example.mymod.gentleman.entity.KnightIai;
import com.example.mymod.gentleman.entity.KnightMove;
import com.mojang.logging.LogUtils;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.fml.common.Mod;

import org.joml.Vector3f;
import org.slf4j.Logger;

/**
 * Combat logic for the arena knight.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons")
public final class ArenaKnightBrain {

    private static final Logger LOGGER = LogUtils.getLogger();

    /** Petal-red dust for the grand spin's flourish. */
    private static final DustParticleOptions PETAL = new DustParticleOptions(new Vector3f(0.82f, 0.08f, 0.16f), 1.4f);

    /** Extra logging, enabled by the FW_ARENA_KNIGHT_CHECK environment variable. */
    private static final boolean CHECK = System.getenv("FW_ARENA_KNIGHT_CHECK") != null;

    static final class Mind {
        Skill skill;
        KnightMove move = KnightMove.NONE;
        long moveStart;
        float lockedYaw;
        boolean locked;
        boolean countered;
        int chain;
        long openUntil;
        /** Foes already hit by the current move, keyed by UUID and beat. */
        final Set<String> struck = new HashSet<>();
        /**
         * When set, the sweep replaces the struck set in deciding who is hit.
         */
        ContactSweep contacts;
        KnightIai iai;
        long iaiDazedUntil;
        /** Damage taken from each attacker. */
        final Map<UUID, Float> threat = new HashMap<>();
        UUID valor;
        UUID constancy;
        UUID noble;
        long nobleUntil;
        int motes;
        DamageSource lastBlow;

        private void runIai(ServerLevel level, NewKingEncounter encounter,
                ArenaKnightEntity knight, long now, int ticks, LivingEntity target) {
            KnightIai iai = this.iai;
            // The knight tracks the target up to tick 14, then on tick 16 locks its current yaw.
            // Tick 15 neither turns nor holds. The locked yaw is held until tick 32 and is the yaw
            // the draw uses.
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
            // The first value estimates a full draw: (5.0 + 1.0) × 1.8 = 10.8. The blow itself
            // deals 9.0 physical and 1.8 magic.
            iai.tick(knight, ticks, this.lockedYaw,
                    foe -> foe.m_6084_() && foe != knight && encounter.isSandboxFoe(foe)
                            && !(foe instanceof ArenaPropEntity),
                    (damageOf(KnightMove.THRUST) + magicOf(KnightMove.THRUST)) * 1.8F,
                    foe -> blow(this, level, encounter, knight, foe,
                            damageOf(KnightMove.THRUST) * 1.8F,
                            magicOf(KnightMove.THRUST) * 1.8F));
            // The cut may have ended or replaced the move.
            if (this.iai != iai || this.move != KnightMove.IAI) return;
            if (iai.cuts().blocked()) {
                // A blocked draw leaves the knight dazed and open.
                finishMove(knight);
                // Daze and the open window end on the same tick, 30 ticks from now.
                this.iaiDazedUntil = now + 30L;
                this.openUntil = this.iaiDazedUntil;
                knight.setMove(KnightMove.DAZED);
                return;
            }
            if (ticks < iai.cuts().endTick()) return;
            // Chain into a follow-up move if there is one, keeping the chain count.
            this.chain++;
            KnightMove next = target == null
                    ? KnightMove.NONE
                    : follow(knight, KnightMove.IAI,
                            flatDistance(knight.m_20182_(), target.m_20182_()), now);
            if (next != KnightMove.NONE) {
                // The chain count is saved and restored around start so the follow-up keeps
                // counting from this draw.
                int kept = this.chain;
                start(knight, target, next, now);
                this.chain = kept;
            } else {
                finishMove(knight);
                // The knight stays open 9 ticks in the chosen phase and 14 otherwise.
                this.openUntil = now + (knight.phase() == ArenaKnightEntity.Phase.CHOSEN ? 9 : 14);
            }
        }

        private boolean bannerBlow(ServerLevel level, NewKingEncounter encounter,
                ArenaKnightEntity knight, LivingEntity target, float mult, Vec3 dir) {
            if (!target.m_6084_() || !encounter.isSandboxFoe(target)) return false;
            float phase = knight.phase() == ArenaKnightEntity.Phase.CHOSEN ? 1.3f : 1f;
            // Example: normal phase, no valor, glory 1, no motes and mult 1 give scale 2.5, so the
            // blow deals 12.5 physical and 2.5 magic.
            float scale = 2.5f * phase * (standing(level, valor) ? 1.25f : 1f)
                    * glory(level) * motesDealt() * mult;
            DamageSource base = knight.m_269291_().m_269333_(knight);
            DamageSource typed = new DamageSource(base.m_269150_(), knight, knight, dir);
            // The first consume throws away any earlier parry record, so the second consume
            // reports only a parry of this blow.
            ParryLedger.consume(target);
            boolean hit = UnifiedDamageService.deal(knight, target, typed,
                    damageOf(KnightMove.THRUST) * scale, "knight.banners", true);
            boolean parried = ParryLedger.consume(target);
            // If the physical hit killed the knight or changed its move, stop here: no magic half
            // and no felled call.
            if (!knight.m_6084_() || move != KnightMove.BANNERS) return hit;
            // A parried blow loses its magic half; the physical half has already been dealt.
            if (!parried && target.m_6084_() && encounter.isSandboxFoe(target)) {
                DamageSource magic = RoyalDamage.magicSource(knight);
                hit = UnifiedDamageService.deal(knight, target,
                        new DamageSource(magic.m_269150_(), knight, knight, dir),
                        magicOf(KnightMove.THRUST) * scale, "knight.banners", true) || hit;
            }
            // Felled is credited only when this call hit and the target is now dead.
            if (hit && !target.m_6084_()) felled(knight, level.m_46467_());
            return hit;
        }

        // ── the move table & deliveries ──────────────────────────────────

        private static float damageOf(KnightMove move) {
            // Thrust values also set the base for the draw and the banner blows. Moves not listed
            // here deal zero.
            return switch (move) {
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

        private static boolean inShape(KnightMove move, double relX, double relZ,
                Vec3 facing, double pad, double scale) {
            double forward = relX * facing.f_82479_ + relZ * facing.f_82481_;
            double dist = Math.sqrt(relX * relX + relZ * relZ);
            // Near the knight's centre the angle is taken as 0, which avoids dividing by zero. The
            // clamp keeps rounding from pushing acos outside its domain.
            double angle = dist < 1.0e-3 ? 0.0
                    : Math.toDegrees(Math.acos(Mth.m_14008_(forward / dist, -1.0, 1.0)));
            return switch (move) {
                // Full-circle moves ignore facing.
                case GRAND_SPIN -> dist <= scale * 5.2 + pad;
                // A narrow box straight ahead.
                case PLANT -> {
                    // This is the perpendicular distance from the facing line.
                    double lateral = Math.abs(-relX * facing.f_82481_ + relZ * facing.f_82479_);
                    // The box starts half a block behind the knight. With scale 1 and pad 0.3 it
                    // reaches 5.9 forward and 1.9 to each side.
                    yield forward > -0.5 && forward <= scale * 5.6 + pad
                            && lateral <= scale * 1.6 + pad;
                }
                // Frontal arcs, plus a small ring right around the knight.
                case FLICK -> dist <= scale * 4.4 + pad && (dist < 1.2 || angle <= 55);
                case BACKHAND -> dist <= scale * 4.6 + pad && (dist < 1.2 || angle <= 85);
                case TWIRL -> dist <= scale * 3.4 + pad;
                // Other moves are tested in unscaled units, so both the offsets and the pad are
                // divided by scale.
                default -> move.inShape(relX / scale, relZ / scale,
                        facing.f_82479_, facing.f_82481_, pad / scale);
            };
        }

        /** Deals the current move to every foe in its shape; without a contact
         *  sweep each foe is hit once per move (once per beat for the twirl). */
        private void strike(ServerLevel level, NewKingEncounter encounter,
                ArenaKnightEntity knight, int beat) {
            // Shapes use the locked yaw, not the knight's current yaw.
            Vec3 facing = forward(lockedYaw);
            double scale = reach(knight);
            boolean struck = false;
            for (LivingEntity foe : foes(encounter, knight.m_20182_(), 9.0 * scale)) {
                double rx = foe.m_20185_() - knight.m_20185_();
                double rz = foe.m_20189_() - knight.m_20189_();
                double dy = foe.m_20186_() - knight.m_20186_();
                // The height gate is skipped only when a contact sweep is active.
                if (!(contacts != null && MoveMotion.SWEEP_ENABLED)
                        && (dy < -2.0 || dy > 3.5 * scale)) continue;
                boolean inside = inShape(move, rx, rz, facing, foe.m_20205_() / 2.0, scale);
                // Without a contact sweep, a foe is hit only if inside the shape and only the
                // first time its key enters the struck set. The key is UUID plus "/0", or UUID
                // plus the beat for the twirl, so twirl beats can each hit again. With a sweep,
                // contacts.test decides and the struck set is not used.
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
            // Impact effects play only on the move's hit beats, whether or not anything was
            // struck.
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
                    // The thrust sound plays only on the first hit beat, while the sparks play on
                    // every hit beat.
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
                        // Adding the beat, in radians, turns the ring a little on each beat.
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
                        // Five particles are fanned 0.42 radians apart, covering ±0.84 radians
                        // around the facing.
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
                    // Debris takes its texture from the block half a block below the knight's
                    // feet, at the impact point.
                    BlockState under = level.m_8055_(
                            BlockPos.m_274561_(at.f_82479_, y - 0.5, at.f_82481_));
                    level.m_8767_(new BlockParticleOption(ParticleTypes.f_123794_, under),
                            at.f_82479_, y + 0.1, at.f_82481_, 40, 1.2, 0.1, 1.2, 0.2);
                    level.m_8767_(ParticleTypes.f_123797_,
                            at.f_82479_, y + 0.3, at.f_82481_, 20, 1.0, 0.2, 1.0, 0.3);
                }
                default -> {}
            }
            if (carried) {
                // Extra contact sound when the beat landed a hit.
                sound(level, eye, SoundEvents.f_12316_, 0.8f,
                        0.9f + knight.m_217043_().m_188501_() * 0.2f);
            }
        }

        private void cue(ServerLevel level, ArenaKnightEntity knight, KnightMove type) {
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
            // Each mote adds 3% outgoing damage: 10 motes gives 1.3.
            return 1.0f + 0.03f * this.motes;
        }

        /** Records the blow's attacker and returns the multiplier for the incoming damage. */
        float incoming(ArenaKnightEntity knight, DamageSource source, float amount, long now) {
            // The last blow and the threat tally are recorded before the unmitigable check, so
            // true damage still counts toward threat. Threat adds the raw amount, not the scaled
            // one.
            this.lastBlow = source;
            Entity culprit = source.m_7639_();
            if (culprit != null && culprit != knight) this.threat.merge(culprit.m_20148_(), amount, Float::sum);
            // Unmitigable and true damage skip motes, skill, banners and the counter, so they are
            // never countered.
            if (DamageTraits.unmitigable(source) || TrueDamageService.isTrueDamage(source)) {
                return 1.0f;
            }
            // Each mote cuts incoming damage by 3%: 10 motes gives 0.7. From 34 motes on the
            // product goes negative and is clamped to 0.
            float scale = Math.max(0f, 1.0f - 0.03f * this.motes);
            if (this.skill != null) {
                scale *= this.skill.incoming(knight, source, now);
            }
            if (knight.m_9236_() instanceof ServerLevel level && standing(level, this.constancy)) {
                scale *= 0.75f;
            }
            if (this.noble != null && culprit != null && this.noble.equals(culprit.m_20148_())
                    && now < this.nobleUntil) {
                scale *= 0.75f;
            }
            // A frontal blow during the twirl's opening or a held guard is countered.
            int t0 = (int) (now - this.moveStart);
            boolean front = culprit != null && front(knight, culprit);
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
            // A culprit standing on the knight counts as in front.
            if (toCulprit.m_82556_() < 1e-4) return true;
            // A dot product of at least 0.30 puts the culprit within about 72.5 degrees of the
            // knight's facing.
            return forward(knight.m_146908_()).m_82526_(toCulprit.m_82541_()) >= 0.30;
        }
    }
}
