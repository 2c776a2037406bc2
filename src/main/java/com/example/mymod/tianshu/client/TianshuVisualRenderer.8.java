package com.example.mymod.tianshu.client;
import com.example.mymod.networking.TianshuStatePacket;
import com.example.mymod.networking.TianshuVisualPacket;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class TianshuVisualRenderer {

    private enum FormationAccentKind {
        LAUNCH,
        STREAK,
        PIERCE,
        BRAKE,
        GUARD
    }

    private enum FormationSwordState {
        RETURNING,
        STANDBY,
        RETARGETING,
        ORBITING,
        PREPARING,
        AIMING,
        DASHING,
        POST_DASH,
        GUARDING,
        GUARD_INTERCEPT,
        GUARD_RECOVER,
        EXECUTING
    }

    private static final class FormationSwordVisual {
        private final int index;
        private final double orbitSeed;
        private final double orbitRate;
        private Vec3 position;
        private Vec3 previousPosition;
        private Vec3 velocity = Vec3.f_82478_;
        private Vec3 facing = new Vec3(0.0, 1.0, 0.0);
        /**
         * Both frames start equal so the first interpolated facing has no spurious spin.
         */
        private Vec3 previousFacing = facing;
        private float roll;
        private float previousRoll;
        private Vec3 targetPosition;
        private Vec3 stagingOffset = Vec3.f_82478_;
        /** 冲刺瞄准点相对目标中心的偏移。 */
        private Vec3 visualAimOffset = Vec3.f_82478_;
        private Vec3 recoveryOffset = Vec3.f_82478_;
        private Vec3 dashTargetPoint = Vec3.f_82478_;
        private Vec3 dashDirection = new Vec3(0.0, 1.0, 0.0);
        private Vec3 guardImpactPoint = Vec3.f_82478_;
        private FormationSwordState state = FormationSwordState.RETURNING;
        private int targetId = -1;
        /**
         * Integer.MIN_VALUE means no retarget is queued. It is kept apart from -1 because -1 is a
         * valid queued value that means "drop the target".
         */
        private int pendingTargetId = Integer.MIN_VALUE;
        private int streakTargetId = -1;
        private int attackStreak;
        private long stateStartedAt;
        private long directiveTargetUntil;
        private long guardCooldownUntil;
        private boolean dashRequested;

        private FormationSwordVisual(Player owner, int index, int count, long gameTime) {
            this.index = index;
            // An even spread around the owner plus per-owner seeded jitter. Each quantity below
            // uses its own seed offset.
            double angle = (Math.PI * 2.0 * index / Math.max(1, count))
                    + seedUnit(owner.m_19879_(), index + 23) * Math.PI * 0.85;
            double radius = 2.45 + seedUnit(owner.m_19879_(), index + 31) * 0.85 + index % 2 * 0.24;
            double height = 0.88 + (seedUnit(owner.m_19879_(), index + 47) - 0.5) * 0.72;
            Vec3 start = owner.m_20182_().m_82520_(
                    Math.cos(angle) * radius,
                    1.22 + height,
                    Math.sin(angle) * radius
            );
            position = start;
            previousPosition = start;
            orbitSeed = seedUnit(owner.m_19879_(), index + 59) * Math.PI * 2.0;
            orbitRate = 0.063 + seedUnit(owner.m_19879_(), index + 71) * 0.032
                    + (index & 1) * 0.018;
            stateStartedAt = gameTime;
        }

        private void tickStandby(Player owner, int count, long gameTime) {
            Vec3 goal = standbyPosition(owner, count, gameTime);
            moveToward(goal, 0.28, 0.18, false);
            // 剑身整体朝上，按在阵中的角度略向外倾斜。
            double facingAngle = Math.toRadians(owner.f_20883_) + 6.2831855F * index / count;
            turnToward(new Vec3(Math.cos(facingAngle) * 0.16, 1.0, Math.sin(facingAngle) * 0.16).m_82541_(), 0.09);
            // A sword that drifts past this threshold from its standby slot goes back to
            // RETURNING.
            if (position.m_82557_(goal) > 2.25) {
                transition(FormationSwordState.RETURNING, gameTime);
            }
        }

        private void tickRetargeting(LivingEntity target, long gameTime) {
            if (target == null) {
                return;
            }
            Vec3 goal = orbitPosition(targetCenter(target), gameTime);
            double speed = travelSpeed(1.94);
            moveToward(goal, speed, 0.26, true);
            // Orbiting starts once the sword is near its orbit point.
            if (position.m_82557_(goal) < 0.72) {
                transition(FormationSwordState.ORBITING, gameTime);
            }
        }

        private void tickOrbiting(LivingEntity target, long gameTime) {
            if (target == null) {
                return;
            }
            Vec3 goal = orbitPosition(targetCenter(target), gameTime);
            // The streak bonus caps at 0.20 from streak 15 upward.
            double speed = 0.58 + Math.min(0.20, attackStreak * 0.014);
            moveToward(goal, speed, 0.17, true);
        }

        private void tickPreparing(LivingEntity target, long gameTime) {
            if (target == null) {
                return;
            }
            Vec3 goal = targetCenter(target).m_82549_(stagingOffset);
            // The streak bonus caps at 0.42 from streak 14 upward.
            double speed = travelSpeed(1.52) + Math.min(0.42, attackStreak * 0.032);
            moveToward(goal, speed, 0.27, true);
            // Aiming starts only when the sword is both near the staging point and slow.
            if (position.m_82557_(goal) < 0.46 && velocity.m_82556_() < 0.34) {
                transition(FormationSwordState.AIMING, gameTime);
            }
        }

        private void tickAiming(LivingEntity target, long gameTime) {
            // Damping and drift still apply when the target is gone.
            velocity = velocity.m_82490_(0.34);
            position = position.m_82549_(velocity);
            if (target == null) {
                return;
            }
            // 瞄准阶段：减速并转向目标，蓄力时略微后撤。
            Vec3 toTarget = targetCenter(target).m_82549_(visualAimOffset).m_82546_(position);
            // The turn rate reaches its 0.52 cap from streak 19 upward.
            turnToward(toTarget, Math.min(0.52, 0.30 + attackStreak * 0.012));
            // Charge ticks shrink as the streak grows: streak 0 gives 4, streak 8 gives 2, streak
            // 12 and above gives 1.
            int microCharge = Math.max(1, 4 - attackStreak / 4);
            if (dashRequested && gameTime - stateStartedAt < microCharge && toTarget.m_82556_() > 1.0E-6) {
                // Recoil fades over the charge. At elapsed 0 the pull-back is 0.030, and it falls
                // toward 0.018.
                double recoil = 1.0 - (gameTime - stateStartedAt) / (double) microCharge;
                position = position.m_82546_(toTarget.m_82541_().m_82490_(0.018 + recoil * 0.012));
            }
            // The dash starts only after the charge and once facing is within the 0.985 dot
            // threshold of the aim direction. Without a request the sword gives up after 7 ticks.
            if (dashRequested && gameTime - stateStartedAt >= microCharge
                    && facing.m_82526_(toTarget.m_82541_()) >= 0.985) {
                beginDash(target, gameTime);
            } else if (!dashRequested && gameTime - stateStartedAt >= 7L) {
                transition(FormationSwordState.ORBITING, gameTime);
            }
        }

        private void beginDash(LivingEntity target, long gameTime) {
            dashTargetPoint = targetCenter(target).m_82549_(visualAimOffset);
            Vec3 direction = dashTargetPoint.m_82546_(position);
            if (direction.m_82556_() < 1.0E-7) {
                direction = facing.m_82541_();
            } else {
                direction = direction.m_82541_();
            }
            dashDirection = direction;
            facing = dashDirection;
            // The per-index term is -2..2, so dash speed is 2.79..3.01. Index 1 gives 19 % 5 = 4,
            // so 2.90 + 0.11 = 3.01.
            double dashSpeed = 2.90 + (((index * 19) % 5) - 2) * 0.055;
            velocity = dashDirection.m_82490_(dashSpeed);
            // Horizontal perpendicular to the dash. For a purely vertical dash it is zero, so the
            // recovery point gets no sideways part.
            Vec3 side = new Vec3(-dashDirection.f_82481_, 0.0, dashDirection.f_82479_);
            double sideSign = (index & 1) == 0 ? 1.0 : -1.0;
            // The recovery point is 3.25 past the launch point along the dash. Even indices go to
            // one side and odd ones to the other, at 1.18, 1.34 or 1.50. The vertical offset is
            // one of -0.32..0.32.
            recoveryOffset = dashDirection.m_82490_(3.25)
                    .m_82549_(side.m_82490_(sideSign * (1.18 + (index % 3) * 0.16)))
                    .m_82520_(0.0, (((index * 23) + attackStreak * 5) % 5 - 2) * 0.16, 0.0);
            // The request is consumed here, so each request yields one dash.
            dashRequested = false;
            if (target.m_9236_() instanceof ClientLevel level) {
                spawnFormationAccent(
                        level,
                        FormationAccentKind.LAUNCH,
                        position,
                        dashDirection,
                        gameTime,
                        index
                );
                spawnFormationAccent(
                        level,
                        FormationAccentKind.STREAK,
                        position,
                        dashDirection,
                        position.m_82554_(dashTargetPoint) + 2.4,
                        gameTime,
                        index,
                        true
                );
            }
            transition(FormationSwordState.DASHING, gameTime);
        }

        private void tickDashing(long gameTime) {
            Vec3 before = dashTargetPoint.m_82546_(position);
            // 冲刺是一次定向位移，不追踪目标的当前坐标。
            position = position.m_82549_(velocity);
            turnToward(velocity, 0.08);

            Vec3 after = dashTargetPoint.m_82546_(position);
            // The aim point counts as crossed when its projection on dashDirection changes sign
            // between before and after. The dash still ends after 9 ticks if that never happens.
            boolean crossedAimPoint = before.m_82526_(dashDirection) >= 0.0 && after.m_82526_(dashDirection) <= 0.0;
            if (crossedAimPoint || gameTime - stateStartedAt >= 9L) {
                velocity = velocity.m_82490_(0.18);
                Minecraft minecraft = Minecraft.m_91087_();
                ClientLevel level = minecraft.f_91073_;
                if (level != null) {
                    if (crossedAimPoint) {
                        spawnFormationAccent(
                                level,
                                FormationAccentKind.PIERCE,
                                dashTargetPoint,
                                dashDirection,
                                0.0,
                                gameTime,
                                index,
                                false
                        );
                    }
                    spawnFormationAccent(
                            level,
                            FormationAccentKind.BRAKE,
                            position,
                            dashDirection,
                            0.0,
                            gameTime,
                            index,
                            crossedAimPoint
                    );
                }
                transition(FormationSwordState.POST_DASH, gameTime);
            }
        }

        private void tickPostDash(LivingEntity target, long gameTime) {
            // On the first two ticks (elapsed 0 and 1) the sword coasts and sheds 88% of its speed
            // each tick before steering toward recovery.
            if (gameTime - stateStartedAt <= 1L) {
                position = position.m_82549_(velocity);
                velocity = velocity.m_82490_(0.12);
                return;
            }
            if (target != null) {
                Vec3 goal = targetCenter(target).m_82549_(recoveryOffset);
                moveToward(goal, travelSpeed(1.62), 0.48, true);
                if (velocity.m_82556_() > 0.0025) {
                    turnToward(velocity, 0.82);
                }
            } else {
                position = position.m_82549_(velocity);
                velocity = velocity.m_82490_(0.56);
            }
            if (gameTime - stateStartedAt < 5) {
                return;
            }
            // A queued retarget takes priority over resuming, but only after the 5-tick recovery.
            if (pendingTargetId != Integer.MIN_VALUE) {
                changeTarget(pendingTargetId, gameTime);
            } else {
                transition(targetId < 0 ? FormationSwordState.RETURNING : FormationSwordState.ORBITING, gameTime);
            }
        }

        private void beginExecution(long gameTime) {
            pendingTargetId = Integer.MIN_VALUE;
            dashRequested = false;
            directiveTargetUntil = 0L;
            transition(FormationSwordState.EXECUTING, gameTime);
        }

        private void finishExecution(int activeTargetId, long gameTime) {
            targetId = activeTargetId;
            streakTargetId = activeTargetId;
            attackStreak = 0;
            pendingTargetId = Integer.MIN_VALUE;
            dashRequested = false;
            transition(
                    activeTargetId < 0 ? FormationSwordState.RETURNING : FormationSwordState.ORBITING,
                    gameTime
            );
        }

        private Vec3 executionAxis(FormationVisualState formation, int count) {
            // 每把剑按执行种子和序号分布在球面上；数量为奇数时最后一把位于高处。
            double theta = seedUnit(formation.executionSeed, 3) * 6.2831854820251465
                    + 6.2831855F * index / Math.max(1, count);
            // Even indices sit above the center plane and odd ones below.
            double phi = (index & 1) == 0 ? 0.46 : -0.16;
            // With an odd count the last sword has no partner, so it goes high. With count 5,
            // index 4 gets phi 1.18.
            if (count % 2 == 1 && index == count - 1) {
                phi = 1.18;
            }
            return new Vec3(
                    Math.cos(theta) * Math.cos(phi),
                    Math.sin(phi),
                    Math.sin(theta) * Math.cos(phi)
            );
        }

        private void tickExecution(
                FormationVisualState formation,
                ClientLevel level,
                int count,
                long gameTime
        ) {
            // The previous frame is stored before any movement so render interpolation spans this
            // tick's step.
            capturePreviousFrame();
            long elapsed = gameTime - formation.executionStartedAt;
            Vec3 axis = executionAxis(formation, count);
            Vec3 center = formation.executionCenter;
            double startRadius = formation.executionRadius;
            int launch = 14;
            int impact = 24;
            int durationPerTarget = 2;
            double endRadius = startRadius + 0.85;

            // Phases by elapsed ticks: 0..13 fly to staging, 14..23 spread outward, 24..28 pierce,
            // then hover.
            if (elapsed < launch) {
                // 起飞阶段：飞到轴线上起始半径处的位置。
                Vec3 staging = center.m_82549_(axis.m_82490_(startRadius));
                double beforeDistance = position.m_82554_(staging);
                moveToward(staging, travelSpeed(2.30), 0.30, false);
                Vec3 outward = beforeDistance > 1.6 && velocity.m_82556_() > 0.01
                        ? velocity
                        : axis.m_82490_(-1.0);
                turnToward(outward, beforeDistance > 1.6 ? 0.30 : 0.42);
            } else if (elapsed < impact) {
                // 展开阶段：沿轴线外移到更大的半径，并带轻微抖动。
                double t = smooth((float) ((double) (elapsed - launch) / (double) (impact - launch)));
                double wobble = Math.sin(elapsed * 2.7 + orbitSeed * 3.0) * 0.025 * t;
                Vec3 lateral = perpendicular(axis);
                Vec3 goal = center
                        .m_82549_(axis.m_82490_(Mth.m_14139_(t, startRadius, endRadius)))
                        .m_82549_(lateral.m_82490_(wobble));
                moveToward(goal, 0.75, 0.50, false);
                turnToward(center.m_82546_(position), 0.62);
            } else if (elapsed <= impact + durationPerTarget * 2L) {
                // Accents fire only on exact ticks, so a tick that is never processed skips its
                // accent.
                if (elapsed == impact) {
                    spawnFormationAccent(level, FormationAccentKind.LAUNCH, position, axis.m_82490_(-1.0), 0.0, gameTime, index, true);
                    spawnFormationAccent(level, FormationAccentKind.STREAK, position, axis.m_82490_(-1.0), endRadius + startRadius * 0.95, gameTime, index, true);
                }
                double phase = (elapsed - impact) / (double) durationPerTarget;
                double limit = endRadius;
                Vec3 goal = center.m_82549_(axis.m_82490_(Math.max(limit * (1.0 - phase), -startRadius * 0.95)));
                // Position is set directly with no easing, and velocity records the jump so later
                // moveToward calls start from it.
                velocity = goal.m_82546_(position);
                position = goal;
                facing = axis.m_82490_(-1.0);
                if (elapsed == impact + durationPerTarget) {
                    spawnFormationAccent(level, FormationAccentKind.PIERCE, center, axis.m_82490_(-1.0), 0.0, gameTime, index, true);
                }
                if (elapsed == impact + durationPerTarget * 2L) {
                    spawnFormationAccent(level, FormationAccentKind.BRAKE, position, axis.m_82490_(-1.0), 0.0, gameTime, index, true);
                    velocity = velocity.m_82490_(0.20);
                }
            } else {
                // 贯穿后在中心另一侧的上方悬停。
                Vec3 hover = center.m_82546_(axis.m_82490_(startRadius * 1.08)).m_82520_(0.0, 0.55, 0.0);
                moveToward(hover, 0.45, 0.22, false);
                turnToward(axis.m_82490_(-1.0).m_82520_(0.0, 0.60, 0.0), 0.08);
            }
            // The state is assigned directly rather than through transition, so stateStartedAt is
            // not touched. Execution timing runs only off formation.executionStartedAt.
            state = FormationSwordState.EXECUTING;
            tickRoll(gameTime);
        }

        private void tickGuarding(Player owner, int count, long gameTime) {
            Vec3 guardPosition = guardPosition(owner, count, gameTime);
            double distance = position.m_82554_(guardPosition);
            moveToward(guardPosition, distance > 2.2 ? travelSpeed(1.78) : 0.46, distance > 2.2 ? 0.34 : 0.22, false);
            turnToward(guardOutward(owner), 0.42);
            state = FormationSwordState.GUARDING;
        }

        private void tickGuardIntercept(Player owner, int count, long gameTime) {
            Vec3 delta = guardImpactPoint.m_82546_(position);
            // The interception chases for at most 4 ticks. After that the sword switches to
            // recovery in the same tick.
            if (delta.m_82556_() > 0.015 && gameTime - stateStartedAt < 4L) {
                moveToward(guardImpactPoint, travelSpeed(1.92), 0.58, true);
                turnToward(delta, 0.76);
                return;
            }
            velocity = velocity.m_82490_(0.18);
            transition(FormationSwordState.GUARD_RECOVER, gameTime);
            tickGuardRecover(owner, count, gameTime);
        }

        private void tickGuardRecover(Player owner, int count, long gameTime) {
            Vec3 guardPosition = guardPosition(owner, count, gameTime);
            moveToward(guardPosition, travelSpeed(1.36), 0.42, true);
            Vec3 outward = guardOutward(owner);
            // Recovery ends when the sword is near its slot or after 7 ticks, whichever comes
            // first.
            if (position.m_82557_(guardPosition) < 0.18 || gameTime - stateStartedAt >= 7L) {
                transition(FormationSwordState.GUARDING, gameTime);
            }
            turnToward(outward, 0.54);
        }

        private Vec3 guardPosition(Player owner, int count, long gameTime) {
            // The guard ring turns 0.052 rad per tick, about 121 ticks per revolution.
            double angle = gameTime * 0.052 + 6.2831855F * index / Math.max(1, count)
                    + Math.sin(orbitSeed) * 0.045;
            double radius = 2.88;
            double height = 1.13 + Math.sin(gameTime * 0.11 + orbitSeed) * 0.045;
            return owner.m_20182_().m_82520_(Math.cos(angle) * radius, height, Math.sin(angle) * radius);
        }

        private Vec3 guardOutward(Player owner) {
            Vec3 outward = new Vec3(position.f_82479_ - owner.m_20185_(), 0.0, position.f_82481_ - owner.m_20189_());
            // Outward is horizontal only. Directly on the owner's vertical axis it falls back to
            // +X.
            return outward.m_82556_() < 1.0E-6 ? new Vec3(1.0, 0.0, 0.0) : outward.m_82541_();
        }

        private float guardReadiness(double gameTime) {
            if (guardCooldownUntil <= gameTime) {
                return 1.0F;
            }
            // The readiness ramp covers the last 25 ticks of cooldown. With 10 ticks left, the raw
            // value is 0.6.
            return Mth.m_14036_((float) (1.0 - (guardCooldownUntil - gameTime) / 25.0), 0.0F, 1.0F);
        }

        private Vec3 standbyPosition(Player owner, int count, long gameTime) {
            double angle = Math.toRadians(owner.f_20883_) + 6.2831855F * index / Math.max(1, count);
            double radius = 2.52 + (index % 2) * 0.22;
            double float0 = Math.sin(gameTime * 0.075 + orbitSeed) * 0.055;
            return owner.m_20182_().m_82520_(
                    Math.cos(angle) * radius,
                    1.12 + float0 + (((index * 5) % 3) - 1) * 0.12,
                    Math.sin(angle) * radius
            );
        }

        private Vec3 orbitPosition(Vec3 center, long gameTime) {
            // 每把剑有各自的相位、半径和高度变化。
            double warp = Math.sin(gameTime * 0.031 + orbitSeed) * 0.34;
            double angle = orbitSeed + gameTime * orbitRate + warp;
            double radius = 3.18 + Math.sin(gameTime * 0.053 + index * 1.71) * 0.62
                    + (index % 2) * 0.26;
            double height = Math.sin(angle * (1.35 + (index % 3) * 0.12) + orbitSeed) * 0.92
                    + (((index * 7) % 5) - 2) * 0.14;
            return center.m_82520_(Math.cos(angle) * radius, height, Math.sin(angle) * radius);
        }

        private void moveToward(Vec3 goal, double maxSpeed, double responsiveness, boolean faceVelocity) {
            targetPosition = goal;
            Vec3 delta = goal.m_82546_(position);
            double distance = delta.m_82553_();
            Vec3 desiredVelocity;
            if (distance < 1.0E-5) {
                desiredVelocity = Vec3.f_82478_;
            } else {
                // Desired speed is distance × 0.38, kept between 0.04 and maxSpeed. A distance of
                // 1 gives 0.38, and a distance of 0.05 still gives 0.04. The near-zero branch
                // avoids dividing by zero.
                desiredVelocity = delta.m_82490_(Math.min(maxSpeed, Math.max(0.04, distance * 0.38)) / distance);
            }
            // Old velocity is blended toward the desired one by responsiveness and then capped at
            // maxSpeed.
            velocity = velocity.m_82490_(1.0 - responsiveness).m_82549_(desiredVelocity.m_82490_(responsiveness));
            if (velocity.m_82553_() > maxSpeed) {
                velocity = velocity.m_82541_().m_82490_(maxSpeed);
            }
            position = position.m_82549_(velocity);
            if (faceVelocity && velocity.m_82556_() > 0.0025) {
                turnToward(velocity, 0.24);
            }
        }

        private double travelSpeed(double base) {
            // The factor is 1 + (-3..3) × 0.035, i.e. 0.895..1.105. Index 1 gives 37 % 7 = 2, so
            // 0.965.
            return base * (1.0 + (((index * 37) % 7) - 3) * 0.035);
        }

        private void turnToward(Vec3 direction, double maximumTurn) {
            // Near-zero directions are ignored so facing is never derived from a degenerate
            // vector.
            if (direction.m_82556_() < 1.0E-8) {
                return;
            }
            Vec3 target = direction.m_82541_();
            double angle = Math.acos(Mth.m_14008_(facing.m_82541_().m_82526_(target), -1.0, 1.0));
            // Tiny angles snap straight to the target, which keeps maximumTurn / angle from
            // blowing up.
            if (angle < 1.0E-4) {
                facing = target;
                return;
            }
            // This is the fraction of the remaining angle. With an angle of 1.0 and maximumTurn
            // 0.24, it is 0.24. Smaller angles give 1, so the turn finishes.
            double amount = Math.min(1.0, maximumTurn / angle);
            facing = rotateDirection(facing, target, amount);
        }

        private Vec3 renderPosition(float partialTick) {
            return previousPosition.m_165921_(position, partialTick);
        }

        private Vec3 renderFacing(float partialTick) {
            return rotateDirection(previousFacing, facing, partialTick);
        }

        private float renderRoll(float partialTick) {
            return Mth.m_14189_(partialTick, previousRoll, roll);
        }

        /**
         * Re-entering the current state leaves stateStartedAt alone, so state timers keep counting
         * instead of restarting.
         */
        private void transition(FormationSwordState next, long gameTime) {
            if (state == next) {
                return;
            }
            state = next;
            stateStartedAt = gameTime;
        }

        private static LivingEntity living(ClientLevel level, int entityId) {
            // Negative ids and entities that are not living or fail the check give null.
            return (entityId < 0 ? null : level.m_6815_(entityId)) instanceof LivingEntity entity && entity.m_6084_()
                    ? entity
                    : null;
        }

        private static Vec3 targetCenter(LivingEntity entity) {
            // The center is 0.52 of the entity's height above its interpolated position.
            return entity.m_20318_(Minecraft.m_91087_().m_91296_())
                    .m_82520_(0.0, entity.m_20206_() * 0.52, 0.0);
        }
    }

    private record FirstPersonAction(
            TianshuVisualPacket.Visual visual,
            double startedAt,
            double duration
    ) {
        private float progress(double gameTime) {
            // At or before startedAt this is the low bound, and from startedAt + duration on it is
            // the high bound.
            return Mth.m_14036_((float) ((gameTime - startedAt) / duration), 0.0F, 1.0F);
        }

        private boolean finished(double gameTime) {
            return gameTime >= startedAt + duration;
        }
    }

    private record SwordMotion(Vec3 center, Vec3 direction) {
    }

    private record SwordSample(
            double phase,
            float scale,
            Vec3 center,
            Vec3 direction,
            float rollDegrees
    ) {
    }

    private record GuardianFrame(List<SwordSample> samples) {
    }

    private record VisibleSwordOwner(Player player, TianshuStatePacket state, GuardianFrame guardianFrame) {
    }

    /**
     * 把槽位平滑分布到 -1..1 的相位上；多出的槽位缩小到接近 0 后移除。
     */
    private static final class GuardianLayout {
        private final List<AnimatedSlot> slots = new ArrayList<>();
        private double lastTime = Double.NaN;

        /**
         * Missing slots are added at once at phase 0, scale 0, so they grow in from the middle.
         * The returned list can be longer than target while removed slots fade.
         */
        private List<LayoutSample> sample(int target, double gameTime) {
            while (slots.size() < target) {
                slots.add(new AnimatedSlot(0.0, 0.0F));
            }
            // The first call and backward time give dt 0, so nothing eases on that call.
            double dt = Double.isNaN(lastTime) ? 0.0 : Math.max(0.0, gameTime - lastTime);
            lastTime = gameTime;
            // At dt 1, phase closes about 29% of the gap and scale about 37%.
            double posEase = 1.0 - Math.exp(-dt * 0.34);
            float scaleEase = (float) (1.0 - Math.exp(-dt * 0.46));
            List<LayoutSample> result = new ArrayList<>(slots.size());
            for (int index = 0; index < slots.size(); index++) {
                AnimatedSlot slot = slots.get(index);
                boolean active = index < target;
                // Active slots spread evenly over -1..1. Target 3 gives -1, 0, 1, and target 1
                // gives 0. Inactive slots keep their phase and only shrink.
                double desiredPhase = active ? target <= 1 ? 0.0 : -1.0 + 2.0 * index / (double) (target - 1) : slot.phase;
                slot.phase += (desiredPhase - slot.phase) * posEase;
                float desiredScale = active ? 1.0F : 0.0F;
                slot.scale += (desiredScale - slot.scale) * scaleEase;
                result.add(new LayoutSample(slot.phase, slot.scale));
            }
            // Only trailing slots are dropped, and only once their scale is below 0.025. A shrunk
            // slot behind a still-visible one waits. The result is trimmed in step so indices stay
            // aligned with slots.
            while (slots.size() > target && slots.get(slots.size() - 1).scale < 0.025F) {
                slots.remove(slots.size() - 1);
                result.remove(result.size() - 1);
            }
            return result;
        }
    }

    private record LayoutSample(double phase, float scale) {
    }

    private static final class AnimatedSlot {
        private double phase;
        private float scale;

        private AnimatedSlot(double phase, float scale) {
            this.phase = phase;
            this.scale = scale;
        }
    }
}
