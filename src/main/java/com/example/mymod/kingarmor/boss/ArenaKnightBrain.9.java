package com.example.mymod.kingarmor.boss;

import com.example.mymod.ModDamageSources;
import com.example.mymod.combat.TrueDamageService;
import com.example.mymod.gentleman.entity.KnightMove;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.fml.common.Mod;

import org.joml.Vector3f;
import org.slf4j.Logger;

@Mod.EventBusSubscriber(modid = "fantasyweapons")
public final class ArenaKnightBrain {
    private static final Logger LOGGER = LogUtils.getLogger();

    private static final DustParticleOptions PETAL = new DustParticleOptions(new Vector3f(0.82F, 0.08F, 0.16F), 1.4F);
    private static final DustParticleOptions GOLD = new DustParticleOptions(new Vector3f(1.0F, 0.84F, 0.45F), 1.2F);
    /**
     * Static, so every knight shares it. It is true only while a radiance pulse's true damage is
     * being dealt, and the finally block in strike clears it again.
     */
    private static boolean sparing;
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
        private static final double RADIUS = 8.25;
        private static final double THROW = 2.4;
        private static final double THROW_LIFT = 1.15;
        private final UUID mark;
        private Vec3 from, apex, landing;

        PlungeSkill(Mind mind, ArenaKnightEntity self, LivingEntity target, long start) {
            super(mind, "plunge", true, start, 270);
            this.mark = target.m_20148_();
        }

        @Override
        void begin(ServerLevel level, ArenaKnightEntity self, long start) {
            this.from = self.m_20182_();
            self.setMove(KnightMove.PLUNGE_AIR);
            self.m_20242_(true);
            LivingEntity target = level.m_8791_(mark) instanceof LivingEntity e ? e : null;
            // The apex sits horizontally halfway between the start and the target, and HEIGHT
            // above the start. With no target it rises straight up.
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
                // Ease-out curve 1-(1-k)^2. At t=6, k=0.5, so the knight is already 0.75 of the
                // way up.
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
                // The landing point is locked once, at tick 17. It is four ticks before the dive,
                // so the warning and the read both point at tick 25 (start + IMPACT).
                if (t == AIM) {
                    landing = NewKingChampionAbilityRuntime.clampToArena(encounter,
                            target == null ? apex.m_82549_(forward(self.m_146908_()).m_82490_(6.0)) : target.m_20182_());
                    // The landing keeps the starting height, not the target's, so a target
                    // standing higher or lower still gets hit at the knight's original floor
                    // level.
                    landing = new Vec3(landing.f_82479_, from.f_82480_, landing.f_82481_);
                    self.mark(landing, (float) RADIUS);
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
                // Ease-in curve k^2. At t=23, k=0.5, so only a quarter of the drop has been
                // covered.
                double k = (t - DIVE) / (double) (IMPACT - DIVE);
                Vec3 at = apex.m_165921_(landing, k * k);
                self.m_6034_(at.f_82479_, at.f_82480_, at.f_82481_);
                self.m_20256_(Vec3.f_82478_);
                level.m_8767_(ParticleTypes.f_123810_, at.f_82479_, at.f_82480_ + 1.5, at.f_82481_, 6, 0.3, 0.8, 0.3,
                        0.02);
                if (t == IMPACT) {
                    impact(level, encounter, self);
                }
            }
            // After impact, ticks 26 to 54 are recovery. The skill ends when t reaches 55.
            return t < END;
        }

        private void impact(ServerLevel level, NewKingEncounter encounter, ArenaKnightEntity self) {
            self.m_20242_(false);
            self.clearMark();
            self.setMove(KnightMove.PLUNGE);
            Vec3 spot = landing;
            // The query uses RADIUS + 1 to gather candidates. The flat check below then adds half
            // the entity's width, so a wide body whose edge reaches the 8.25 circle still counts.
            for (LivingEntity e : foes(encounter, spot, RADIUS + 1.0)) {
                if (flatDistance(e.m_20182_(), spot) > RADIUS + e.m_20205_() / 2.0) {
                    continue;
                }
                // Only entities that blow accepts get knocked back.
                if (!blow(mind, level, encounter, self, e, 28.0F, 10.0F)) {
                    continue;
                }
                // The push scales from 1.0 at the centre to 0.65 at the rim. At 4.125 blocks the
                // factor is 0.825, giving a throw of about 1.98 and a lift of about 0.95.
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

        /**
         * This repeats impact's resets, so the move, the mark and the flag are cleared whichever
         * way the skill ends.
         */
        @Override
        void finish(ServerLevel level, ArenaKnightEntity self, long now) {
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
            // If the target is gone before tick 12, mind.noble is never set.
            if (target == null) {
                return false;  // 目标消失或死亡即结束
            }
            if (t < 12) {
                // For the first 12 ticks the knight turns at most 20 per tick toward the target.
                turnToward(self, target.m_20182_(), 20.0F);
            }
            // The challenge is recorded on tick 12. It expires 600 ticks later, and the stack
            // count starts again from 0.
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
            self.setPhase(ArenaKnightEntity.Phase.DEPARTING);
            self.setMove(KnightMove.INVOKE);
            self.m_21573_().m_26573_();
            // 记下倒下时的最后一击，释放时使用
            mind.lastBlowAtFall = mind.lastBlow;
            ArenaTimeStop.begin(level, self);
            sound(level, self.m_20182_(), SoundEvents.f_11736_, 2.0F, 0.6F);
            LOGGER.info("ARENA KNIGHT {} falls again: \u300c\u59b3\u300d\u7684\u5149\u8292", self.m_19879_());
        }

        @Override
        boolean tick(ServerLevel level, NewKingEncounter encounter, ArenaKnightEntity self, long now) {
            int t = t(now);
            self.m_21573_().m_26573_();
            // Horizontal motion is zeroed and upward motion is cut. The knight can still settle
            // downward.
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
                level.m_8767_(PETAL, self.m_20185_(), self.m_20186_() + h * (1.0 - (t - ROSES) / 50.0),
                        self.m_20189_(), 18, 0.6 * self.size(0f), 0.3, 0.6 * self.size(0f), 0.05);
            }
            if (t >= LENGTH) {
                // This falls back to the latest blow when nothing was captured at the fall.
                self.release(mind.lastBlowAtFall != null ? mind.lastBlowAtFall : mind.lastBlow);
                return false;
            }
            return true;
        }

        // 每次脉冲的伤害由敌方阵营中的存活者平分
        private void strike(ServerLevel level, NewKingEncounter encounter, ArenaKnightEntity self, int i) {
            int ourSide = EmberArena.sideIndex(mind.squadId);
            List<LivingEntity> alive = new ArrayList<>();
            // Only side indices 0 and 1 are valid for Side.values(). Any other index leaves the
            // list empty, so the pulse deals no damage.
            if (ourSide >= 0 && ourSide <= 1) {
                for (LivingEntity e : EmberArena.fighters(EmberArenaKinds.Side.values()[ourSide].other(), true)) {
                    if (encounter.isSandboxFoe(e)) {
                        alive.add(e);
                    }
                }
            }
            // The opening sound and flash play even when there is nobody to hit.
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
            // Each pulse's 60 is split among the living foes, and the multiplier can only lower
            // it. With 3 foes and a multiplier of 2, each takes 10. A multiplier below 1 counts as
            // 1.
            float per = 60.0F / alive.size() / Math.max(1.0F, EmberArena.multiplier());
            for (LivingEntity e : alive) {
                e.f_19802_ = 0;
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
            // Aborting releases the same way as a normal end, so the knight is not left held by
            // the finale.
            self.release(mind.lastBlowAtFall != null ? mind.lastBlowAtFall : mind.lastBlow);
        }
    }
}
