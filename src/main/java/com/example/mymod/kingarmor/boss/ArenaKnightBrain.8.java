package com.example.mymod.kingarmor.boss;
import com.example.mymod.gentleman.entity.GentlemanSteedEntity;
import com.example.mymod.gentleman.entity.KnightMove;
import com.example.mymod.gentleman.lance.DulcineaDaisEntity;
import com.example.mymod.gentleman.lance.LanceAction;
import com.mojang.logging.LogUtils;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.fml.common.Mod;

import org.joml.Vector3f;
import org.slf4j.Logger;

@Mod.EventBusSubscriber(modid = "fantasyweapons")
public final class ArenaKnightBrain {

    private static final Logger LOGGER = LogUtils.getLogger();

    private static final DustParticleOptions PETAL = new DustParticleOptions(
            new Vector3f(0.82F, 0.08F, 0.16F), 1.4F);

    private static final DustParticleOptions GOLD = new DustParticleOptions(
            new Vector3f(1.0F, 0.84F, 0.45F), 1.2F);

    static final class CourtSkill extends Skill {
        private enum Stage {CALL, LEAP, STAND, DOWN, BROKEN}

        private static final int DOWN = 14;

        private Stage stage = Stage.CALL;

        private long stageStart;

        private final Vec3 spot;

        private final Vec3 top;

        private long waveStart = -1L;

        private UUID daisId;

        private UUID heartId;
 
        /** 坛被毁：骑士落地眩晕，此招作废。 */
        private void collapse(ServerLevel level, NewKingEncounter encounter,
                              ArenaKnightEntity knight, long tick) {
            stage = Stage.BROKEN;
            stageStart = tick;
            // -1 marks that no wave is running.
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
            EmberArenaFeed.art(knight, EmberArena.sideIndex(mind.squadId),
                    "court_broken");
            LOGGER.info("ARENA KNIGHT {} dais broken, spent",
                    Integer.valueOf(knight.m_19879_()));
        }

        @Override
        String keyNow() {
            // Once broken, the skill reports "spent" in place of its own key.
            return stage == Stage.BROKEN ? "spent" : key;
        }

        /** 撤掉坛与压心块。 */
        private void fade(ServerLevel level) {
            // Both ids may be null, and a lookup can miss an entity that is already gone; either
            // case is skipped.
            if (daisId != null && level.m_8791_(daisId) instanceof DulcineaDaisEntity d) {
                d.dissolve();
            }
            // Inside this if, the pattern variable stage hides the stage field.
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
            // The dais hold is released only here; collapse does not release it.
            if (daisId != null) {
                DulcineaDaisEntity.hold(daisId, false);
            }
            mind.heart = null;
            // Runs after any exit visual from abort, so the last visual sent is always NONE.
            visual(knight, LanceAction.NONE, 0, spot, knight.m_146908_());
        }

        @Override
        void abort(ServerLevel level, ArenaKnightEntity knight, long tick) {
            // Down and broken stages skip the exit visual; collapse has already played COURT_EXIT.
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

        static final int LENGTH = KnightMove.ASCEND.length;

        /** 变大、替换属性的那一帧。 */
        static final int GROW = 80;

        AscendSkill(Mind mind, long tick) {
            super(mind, "ascend", true, tick, 0);
        }

        @Override
        void begin(ServerLevel level, ArenaKnightEntity knight, long tick) {
            knight.setPhase(ArenaKnightEntity.Phase.ASCENDING);
            knight.setMove(KnightMove.ASCEND);
            knight.m_21573_().m_26573_();
            // lastBlowAtFall records the last blow at the moment the rise begins.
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
            // Navigation is stopped every tick, not just in begin, so nothing restarts it during
            // the wind-up.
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
            // Particles come on ages 21, 24, … 78, twenty bursts before the growth frame.
            if (age >= 20 && age < GROW && age % 3 == 0) {
                level.m_8767_(ParticleTypes.f_123810_, knight.m_20185_(),
                        knight.m_20186_() + 6.0D, knight.m_20189_(), 6,
                        0.4D, 3.0D, 0.4D, 0.02D);
            }
            if (age == GROW) {
                knight.growTo(2.0F);
                setAttribute(knight, Attributes.f_22276_, 320.0D);
                setAttribute(knight, Attributes.f_22284_, 20.0D);
                knight.m_21153_(320.0F);
                knight.setChosen(true);
                sound(level, knight.m_20182_(), SoundEvents.f_12275_, 1.4F, 0.6F);
                sound(level, knight.m_20182_(), SoundEvents.f_276532_, 2.0F, 0.6F);
                level.m_8767_(GOLD, knight.m_20185_(), knight.m_20186_() + 1.5D,
                        knight.m_20189_(), 80, 1.2D, 1.6D, 1.2D, 0.0D);
            }
            // GROW must stay below LENGTH, or the growth frame is never reached.
            return age < LENGTH;
        }

        @Override
        void finish(ServerLevel level, ArenaKnightEntity knight, long tick) {
            knight.setMove(KnightMove.NONE);
            knight.setPhase(ArenaKnightEntity.Phase.CHOSEN);
            knight.m_21153_(knight.m_21233_());
            // Phase two cooldowns are keyed by skill key, which must match the keys the skills
            // pass to super, such as "dash".
            mind.choseAt = tick;
            // 第二阶段各招的起始冷却
            mind.ready.put("plunge", tick);
            // noble becomes ready 100 ticks after the rise, dash after 60, plunge at once.
            mind.ready.put("noble", tick + 100L);
            mind.ready.put("dash", tick + 60L);
            mind.spacedAt = tick;
            // 震开周围的敌人
            NewKingEncounter encounter =
                    (NewKingEncounter) NewKingEncounterManager.encounter(mind.squadId).orElse(null);
            if (encounter != null) {
                for (LivingEntity guard : foes(encounter, knight.m_20182_(), 8.0D)) {
                    blow(mind, level, encounter, knight, guard, 6.0F, 2.0F);
                    shove(guard, knight.m_20182_(), 1.3D, 0.4D);
                }
            }
            // 脚下一圈向外扩散的粒子
            Vec3 at = knight.m_20182_();
            for (int i = 0; i < 40; i++) {
                // 40 points 9 degrees apart on a radius-2 ring, each drifting outward along its
                // own angle.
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
            // Aborting still finishes the rise: phase CHOSEN, full health and the cooldowns all
            // apply.
            finish(level, knight, tick);
        }
    }

    /**
     * 骑马冲撞：召来坐骑骑上，前 WIND 帧转向并定下冲刺线，随后 RUN 帧沿线冲刺，
     * 撞到的敌人被扫向两侧，最后 DISMOUNT 帧收尾下马。
     */
    static final class DashSkill extends Skill {

        private static final int WIND = 8;

        private static final int RUN = 14;

        private static final int DISMOUNT = 4;

        private static final double DISTANCE = 16.0D;

        private final UUID mark;

        private final boolean away;

        private UUID steedId;

        private Vec3 from;

        private Vec3 to;

        private final Set<UUID> trampled = new HashSet<>();

        DashSkill(Mind mind, ArenaKnightEntity knight, LivingEntity mark, boolean away,
                  long tick) {
            super(mind, "dash", false, tick, 120);
            this.mark = mark.m_20148_();
            this.away = away;
        }

        @Override
        void begin(ServerLevel level, ArenaKnightEntity knight, long tick) {
            GentlemanSteedEntity steed = mind.callSteed(level, knight,
                    knight.m_20182_(), knight.m_146908_());
            // steedId stays null here, so the first tick ends the skill.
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
            // A missing or dead steed ends the dash at once, including when begin could not call
            // one.
            if (steed == null) {
                return false;
            }
            // The mark is looked up by UUID each tick; once it dies, steering stops and the reach
            // is no longer capped to it.
            LivingEntity mark = level.m_8791_(this.mark) instanceof LivingEntity l
                    && l.m_6084_() ? l : null;
            if (age < WIND) {
                if (mark != null) {
                    Vec3 toward = flat(mark.m_20182_().m_82546_(steed.m_20182_()));
                    steed.steer(away ? toward.m_82548_() : toward, 30.0F);
                }
                // The line is fixed on the last wind-up tick, after the final steer, so the run
                // follows the heading the steer left.
                if (age == WIND - 1) {
                    from = steed.m_20182_();
                    Vec3 dir = forward(steed.m_146908_());
                    double reach = DISTANCE;
                    // Charging a mark stops 3 blocks past it, capped at DISTANCE: a mark 6 blocks
                    // off gives reach 9. Running away, or with no live mark, uses the full 16.
                    if (mark != null && !away) {
                        reach = Math.min(DISTANCE,
                                flatDistance(from, mark.m_20182_()) + 3.0D);
                    }
                    to = NewKingChampionAbilityRuntime.clampToArena(encounter,
                            from.m_82549_(dir.m_82490_(reach)));
                    if (mark != null && !away) {
                        DuelReads.line(knight, mark, from, to, tick + WIND - 1);
                    }
                    sound(level, from, SoundEvents.f_11972_, 2.6F, 0.9F);
                }
                return true;
            }
            int run = age - WIND;
            // run goes 0..RUN inclusive, so the steed moves on 15 ticks and lands exactly on to at
            // run == RUN.
            if (run <= RUN) {
                double p = run / (double) RUN;
                // 前 80% 时间走完 92% 路程，末段减速
                double eased = p < 0.8D ? p / 0.8D * 0.92D
                        : 0.92D + (p - 0.8D) / 0.2D * 0.08D;
                // Progress eases along the line: p = 0.5 gives 0.575 of the way, p = 0.8 gives
                // 0.92, p = 1 gives 1.0.
                Vec3 at = from.m_165921_(to, eased);
                // Height stays at from's Y for the whole run; only X and Z follow the line.
                steed.flyTo(new Vec3(at.f_82479_, from.f_82480_, at.f_82481_),
                        to.m_82546_(from));
                for (LivingEntity guard : foes(encounter, steed.m_20182_(),
                        2.4D * knight.size(0.0F))) {
                    // Each foe is hit at most once per dash, even if it stays in range over
                    // several ticks.
                    if (!trampled.add(guard.m_20148_())) {
                        continue;
                    }
                    if (blow(mind, level, encounter, knight, guard, 10.0F, 2.0F)) {
                        // 把命中的敌人扫向冲刺线的一侧，霸体者只受少量击退
                        Vec3 fwd = flat(to.m_82546_(from)).m_82541_();
                        Vec3 side = new Vec3(-fwd.f_82481_, 0.0D, fwd.f_82479_);
                        // Foes are pushed to the side of the line they stand on; one exactly on
                        // the line goes to the +side.
                        double lateral = side.m_82526_(guard.m_20182_()
                                .m_82546_(steed.m_20182_())) < 0.0D ? -1.0D : 1.0D;
                        // Super armor scales the whole push, so the 1.6 sideways part drops to
                        // 0.24.
                        double k = NewKingAbilityRuntime.hasSuperArmor(guard)
                                || superArmor(guard) ? 0.15D : 1.0D;
                        guard.m_5997_(
                                (side.f_82479_ * lateral * 1.6D + fwd.f_82479_ * 1.1D) * k,
                                0.60D * k,
                                (side.f_82481_ * lateral * 1.6D + fwd.f_82481_ * 1.1D) * k);
                        guard.f_19864_ = true;
                        sound(level, guard.m_20182_(), SoundEvents.f_12314_, 1.2F, 0.7F);
                    }
                }
                // Dust is spawned on even run ticks only.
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
            // Dismount ticks are run 15..17; the skill ends at run 18, which is age 26.
            return run < RUN + DISMOUNT;
        }

        @Override
        void finish(ServerLevel level, ArenaKnightEntity knight, long tick) {
            GentlemanSteedEntity steed = steed(level);
            // Dismounting only when still riding; the knight is then placed where the steed
            // stands.
            if (knight.m_20159_()) {
                knight.m_8127_();
                if (steed != null) {
                    knight.m_6021_(steed.m_20185_(), steed.m_20186_(),
                            steed.m_20189_());
                }
            }
            knight.setMove(KnightMove.NONE);
            // Called even when the steed is already gone, with null.
            mind.releaseSteed(level, steed, tick);
        }
    }

}
