package com.example.mymod.tianshu.client;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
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

    private enum FormationCommandKind {
        PREPARE,
        DASH,
        GUARD_BLOCK
    }

    private record FormationCommand(
            FormationCommandKind kind,
            int index,
            int targetId,
            Vec3 position,
            long receivedAt) {
    }

    /**
     * Per-actor client state for one formation cast: its swords, the commands waiting for them,
     * and any running execution.
     */
    private static final class FormationVisualState {
        private static final long OUTRO_TICKS = 42L;

        private final int actorId;
        private final List<FormationSwordVisual> swords = new ArrayList<>();
        private final List<FormationCommand> queuedCommands = new ArrayList<>();

        private UUID castId;
        private long endingStartedAt = -1L;
        private boolean guarding;
        private int executionTargetId = -1;
        private long executionStartedAt = -1L;
        private long executionSeed;
        private Vec3 executionCenter = Vec3.f_82478_;
        private Vec3 previousExecutionCenter = Vec3.f_82478_;
        private double executionRadius = 4.0D;

        private FormationVisualState(int actorId) {
            this.actorId = actorId;
        }

        private boolean executing() {
            return executionStartedAt >= 0L;
        }

        private double executionAge(double gameTime) {
            return gameTime - executionStartedAt;
        }

        private Vec3 executionCenter(float partialTick) {
            return previousExecutionCenter.m_165921_(executionCenter, partialTick);
        }

        private void beginExecution(int targetId, Vec3 fallbackCenter, long seed, ClientLevel level, long gameTime) {
            // Ignored while ending or guarding, which both take priority over an execution.
            if (isEnding() || guarding) {
                return;
            }
            LivingEntity target = FormationSwordVisual.living(level, targetId);
            executionTargetId = targetId;
            executionStartedAt = gameTime;
            executionSeed = seed;
            executionCenter = target == null ? fallbackCenter : FormationSwordVisual.targetCenter(target);
            // Both centres start equal, so the first interpolated frame does not slide in from the
            // previous execution's centre.
            previousExecutionCenter = executionCenter;
            // Without a target the first argument is 2.7 + 1.0 * 1.05 = 3.75.
            executionRadius = Mth.m_14008_(2.7D + (target == null ? 1.0D : Math.max(target.m_20205_(), target.m_20206_() * 0.6D)) * 1.05D, 3.3D, 7.5D);
            // Commands received before the execution are dropped rather than replayed after it.
            queuedCommands.clear();
            for (FormationSwordVisual sword : swords) {
                sword.beginExecution(gameTime);
            }
            level.m_7785_(executionCenter.f_82479_, executionCenter.f_82480_, executionCenter.f_82481_,
                    SoundEvents.f_11739_, SoundSource.PLAYERS, 0.75F, 0.62F, false);
            level.m_7785_(executionCenter.f_82479_, executionCenter.f_82480_, executionCenter.f_82481_,
                    SoundEvents.f_276532_, SoundSource.PLAYERS, 0.9F, 0.72F, false);
        }

        private void endExecution(ClientLevel level, long gameTime) {
            if (!executing()) {
                return;
            }
            // Swords are given -1 when the target is gone, so they do not chase a missing entity.
            int finalTarget = FormationSwordVisual.living(level, executionTargetId) == null ? -1 : executionTargetId;
            executionStartedAt = -1L;
            for (FormationSwordVisual sword : swords) {
                sword.finishExecution(finalTarget, gameTime);
            }
        }

        private void tickExecution(ClientLevel level, long gameTime) {
            long age = gameTime - executionStartedAt;
            LivingEntity target = FormationSwordVisual.living(level, executionTargetId);
            previousExecutionCenter = executionCenter;
            // The centre follows the target only for the first 26 ticks and then stays fixed.
            // Losing the target inside that window ends the execution early.
            if (age < 26L) {
                if (target == null) {
                    endExecution(level, gameTime);
                    return;
                }
                executionCenter = target.m_20182_().m_82520_(0.0D, target.m_20206_() * 0.52D, 0.0D);
            }
            if (age == 14L) {
                level.m_7785_(executionCenter.f_82479_, executionCenter.f_82480_, executionCenter.f_82481_,
                        SoundEvents.f_11738_, SoundSource.PLAYERS, 0.8F, 0.5F, false);
                level.m_7785_(executionCenter.f_82479_, executionCenter.f_82480_, executionCenter.f_82481_,
                        SoundEvents.f_144243_, SoundSource.PLAYERS, 0.7F, 0.5F, false);
            } else if (age == 24L) {
                level.m_7785_(executionCenter.f_82479_, executionCenter.f_82480_, executionCenter.f_82481_,
                        SoundEvents.f_12520_, SoundSource.PLAYERS, 1.0F, 0.86F, false);
            }
            // An execution lasts 40 ticks, with sound cues at ticks 14 and 24.
            if (age >= 40L) {
                endExecution(level, gameTime);
            }
        }

        private void sync(UUID castId, int swordCount, int targetId, boolean guarding, boolean ending, Player player,
                ClientLevel level, long gameTime) {
            // A new cast discards every sword and the ending and guard flags, so nothing carries
            // over from the previous cast.
            if (!castId.equals(this.castId)) {
                this.castId = castId;
                swords.clear();
                endingStartedAt = -1L;
                this.guarding = false;
            }
            while (swords.size() < swordCount) {
                int index = swords.size();
                Vec3 spawn = player.m_20182_().m_82520_(0.0D, 1.15D, 0.0D)
                        .m_82520_((index - (swordCount - 1) * 0.5D) * 0.08D, 0.0D, 0.0D);
                swords.add(new FormationSwordVisual(index, spawn, gameTime, actorId));
            }
            while (swords.size() > swordCount) {
                swords.remove(swords.size() - 1);
            }
            if (ending && endingStartedAt < 0L) {
                beginEnding(gameTime);
            }
            // Toggling guard cancels any running execution, and a guard change is ignored once the
            // ending has begun.
            if (!isEnding() && this.guarding != guarding) {
                this.guarding = guarding;
                executionStartedAt = -1L;
                for (FormationSwordVisual sword : swords) {
                    sword.setGuarding(this.guarding, gameTime);
                }
            }
            // While an execution plays, target updates and queued commands are held back; queued
            // commands stay queued until it ends.
            if (executing()) {
                return;
            }
            for (FormationSwordVisual sword : swords) {
                sword.observeTarget(isEnding() || this.guarding ? -1 : targetId, gameTime);
            }
            if (isEnding()) {
                queuedCommands.clear();
                return;
            }
            // The queue is emptied before replay. A command whose index is still outside the sword
            // list is dropped by apply, not queued again.
            if (!queuedCommands.isEmpty()) {
                List<FormationCommand> commands = new ArrayList<>(queuedCommands);
                queuedCommands.clear();
                for (FormationCommand command : commands) {
                    apply(command, level, gameTime);
                }
            }
        }

        private void tick(Player player, ClientLevel level, long gameTime) {
            // At least 1, so per-sword angle spacing never divides by zero with an empty list.
            int total = Math.max(1, swords.size());
            if (executing() && !isEnding()) {
                tickExecution(level, gameTime);
            }
            for (FormationSwordVisual sword : swords) {
                // Ending takes precedence over execution, and execution over the normal state
                // machine.
                if (isEnding()) {
                    sword.tickOutro(player, total, gameTime, endingStartedAt);
                } else if (executing()) {
                    sword.tickExecution(this, level, total, gameTime);
                } else {
                    sword.tick(player, level, total, gameTime, guarding);
                }
            }
        }

        private void beginEnding(long gameTime) {
            // Repeated calls keep the first start time. Starting the ending cancels any execution
            // and drops pending commands.
            if (endingStartedAt >= 0L) {
                return;
            }
            endingStartedAt = gameTime;
            executionStartedAt = -1L;
            queuedCommands.clear();
            for (FormationSwordVisual sword : swords) {
                sword.beginOutro(gameTime);
            }
        }

        private boolean isEnding() {
            return endingStartedAt >= 0L;
        }

        private long endingStartedAt() {
            return endingStartedAt;
        }

        private float outroScale(int index, double gameTime) {
            if (!isEnding()) {
                return 1.0F;
            }
            double startDelay = 30.0D + index * 0.75D;
            // Progress stays negative until startDelay ticks have passed. Index 4 waits 33 ticks
            // and then uses a span of 42 - 33 = 9 ticks. From index 12 on the span is held at 3
            // ticks.
            float progress = (float) ((gameTime - endingStartedAt - startDelay) / Math.max(3.0D, OUTRO_TICKS - startDelay));
            return 1.0F - smooth(progress);
        }

        private void prepare(int index, int targetId, long receivedAt) {
            FormationCommand command = new FormationCommand(FormationCommandKind.PREPARE, index, targetId, Vec3.f_82478_, receivedAt);
            ClientLevel level = Minecraft.m_91087_().f_91073_;
            // Commands that arrive before a level exists or before their sword has been created by
            // sync are queued and replayed on the next sync.
            if (level == null || index < 0 || index >= swords.size()) {
                queuedCommands.add(command);
            } else {
                apply(command, level, receivedAt);
            }
        }

        private void dash(int index, int targetId, long receivedAt) {
            FormationCommand command = new FormationCommand(FormationCommandKind.DASH, index, targetId, Vec3.f_82478_, receivedAt);
            ClientLevel level = Minecraft.m_91087_().f_91073_;
            if (level == null || index < 0 || index >= swords.size()) {
                queuedCommands.add(command);
            } else {
                apply(command, level, receivedAt);
            }
        }

        private void guardBlock(int index, Vec3 impactPoint, long receivedAt) {
            FormationCommand command = new FormationCommand(FormationCommandKind.GUARD_BLOCK, index, -1, impactPoint, receivedAt);
            ClientLevel level = Minecraft.m_91087_().f_91073_;
            if (level == null || index < 0 || index >= swords.size()) {
                queuedCommands.add(command);
            } else {
                apply(command, level, receivedAt);
            }
        }

        private void apply(FormationCommand command, ClientLevel level, long gameTime) {
            if (isEnding()) {
                return;
            }
            if (command.index < 0 || command.index >= swords.size()) {
                return;
            }
            FormationSwordVisual sword = swords.get(command.index);
            switch (command.kind) {
                case PREPARE -> {
                    if (!guarding) {
                        sword.requestPrepare(command.targetId, level, gameTime);
                    }
                }
                case DASH -> {
                    if (!guarding) {
                        sword.requestDash(command.targetId, level, gameTime);
                    }
                }
                // A block hit switches the whole formation into guard even if sync has not yet
                // reported guarding; the hit sword then intercepts.
                case GUARD_BLOCK -> {
                    if (!guarding) {
                        guarding = true;
                        for (FormationSwordVisual visual : swords) {
                            visual.setGuarding(true, gameTime);
                        }
                    }
                    sword.requestGuardBlock(command.position, level, gameTime);
                }
            }
        }
    }

    /**
     * Client-side motion state for one sword, driven by the formation state and the commands it
     * forwards.
     */
    private static final class FormationSwordVisual {
        /**
         * Distinct from -1, which means "no target", so a deferred switch back to returning (-1)
         * can still be held as pending.
         */
        private static final int NO_PENDING_TARGET = Integer.MIN_VALUE;

        private final int index;
        private final double orbitSeed;
        private final double orbitRate;

        private Vec3 position;
        private Vec3 previousPosition;
        private Vec3 trailOne;
        private Vec3 trailTwo;
        private Vec3 trailThree;
        private Vec3 trailFour;
        private Vec3 trailFive;
        private Vec3 velocity = Vec3.f_82478_;
        private Vec3 facing = new Vec3(0.0D, 1.0D, 0.0D);
        private Vec3 previousFacing = facing;
        private float roll;
        private float previousRoll;
        private Vec3 targetPosition;
        private Vec3 stagingOffset = Vec3.f_82478_;
        private Vec3 visualAimOffset = Vec3.f_82478_;
        private Vec3 recoveryOffset = Vec3.f_82478_;
        private Vec3 dashTargetPoint = Vec3.f_82478_;
        private Vec3 dashDirection = new Vec3(0.0D, 1.0D, 0.0D);
        private Vec3 guardImpactPoint = Vec3.f_82478_;

        private FormationSwordState state = FormationSwordState.RETURNING;
        private int targetId = -1;
        private int pendingTargetId = NO_PENDING_TARGET;
        private int streakTargetId = -1;
        private int attackStreak;
        private long stateStartedAt;
        // Far in the past, so no attack counts as recent at first
        private long lastAttackAt = Long.MIN_VALUE / 2L;
        private long directiveTargetUntil;
        private long guardCooldownUntil;
        private boolean dashRequested;

        private FormationSwordVisual(int index, Vec3 spawn, long gameTime, int actorId) {
            this.index = index;
            position = spawn;
            previousPosition = spawn;
            trailOne = spawn;
            trailTwo = spawn;
            trailThree = spawn;
            trailFour = spawn;
            trailFive = spawn;
            targetPosition = spawn;
            stateStartedAt = gameTime;
            orbitSeed = index * 2.399963229728653D + Math.sin(index * 4.17D) * 0.31D + actorId * 0.071D;
            // Indexes cycle through three rates: 0.042, 0.049 and 0.056.
            orbitRate = 0.042D + (index % 3) * 0.007D;
        }

        private void observeTarget(int newTarget, long gameTime) {
            // For 12 ticks after a prepare or dash directive, a different observed target is
            // ignored so the synced target cannot undo the directive.
            if (gameTime < directiveTargetUntil && newTarget != targetId) {
                return;
            }
            if (newTarget == targetId || newTarget == pendingTargetId) {
                return;
            }
            // A dash in flight is never interrupted; the new target is parked and picked up once
            // the dash has played out.
            if (state == FormationSwordState.DASHING || state == FormationSwordState.POST_DASH) {
                pendingTargetId = newTarget;
                return;
            }
            changeTarget(newTarget, gameTime);
        }

        private void changeTarget(int newTarget, long gameTime) {
            // The streak survives a target change only when the new target is the one it was
            // counting.
            if (newTarget != streakTargetId) {
                streakTargetId = newTarget;
                attackStreak = 0;
            }
            targetId = newTarget;
            pendingTargetId = NO_PENDING_TARGET;
            dashRequested = false;
            velocity = velocity.m_82490_(0.94D);
            // A negative target means no target, so the sword returns to the player instead of
            // retargeting.
            transition(newTarget < 0 ? FormationSwordState.RETURNING : FormationSwordState.RETARGETING, gameTime);
        }

        private void requestPrepare(int newTarget, ClientLevel level, long gameTime) {
            if (newTarget < 0) {
                return;
            }
            directiveTargetUntil = gameTime + 12L;
            if (state == FormationSwordState.DASHING || state == FormationSwordState.POST_DASH) {
                pendingTargetId = newTarget;
                return;
            }
            if (targetId != newTarget) {
                changeTarget(newTarget, gameTime);
            }
            LivingEntity target = living(level, newTarget);
            if (target == null) {
                return;
            }
            Vec3 targetCenter = targetCenter(target);
            // If the sword sits almost on the target centre, a direction derived from orbitSeed is
            // used instead, so the staging offset never collapses to zero.
            Vec3 away = position.m_82546_(targetCenter);
            if (away.m_82556_() < 0.16D) {
                away = new Vec3(Math.cos(orbitSeed), 0.12D, Math.sin(orbitSeed));
            }
            // Index 2 gives 62 % 5 = 2, so staging = 4.92, and 74 % 7 - 3 = 1, so lift = 0.19.
            // Staging ranges from 4.72 to 5.12 and lift from -0.57 to 0.57.
            double staging = 4.72D + (index * 31 % 5) * 0.10D;
            double lift = (index * 37 % 7 - 3) * 0.19D;
            stagingOffset = away.m_82541_().m_82490_(staging).m_82520_(0.0D, lift, 0.0D);
            visualAimOffset = Vec3.f_82478_;
            dashRequested = false;
            transition(FormationSwordState.PREPARING, gameTime);
        }

        private void requestDash(int newTarget, ClientLevel level, long gameTime) {
            if (newTarget < 0) {
                return;
            }
            directiveTargetUntil = gameTime + 12L;
            if (targetId != newTarget && state != FormationSwordState.DASHING && state != FormationSwordState.POST_DASH) {
                changeTarget(newTarget, gameTime);
            }
            // Consecutive dashes at one target grow the streak; a new target restarts it at 1, not
            // 0, because this dash already counts.
            if (streakTargetId == newTarget) {
                attackStreak++;
            } else {
                streakTargetId = newTarget;
                attackStreak = 1;
            }
            dashRequested = true;
            lastAttackAt = gameTime;
            if (state == FormationSwordState.ORBITING || state == FormationSwordState.RETARGETING
                    || state == FormationSwordState.STANDBY || state == FormationSwordState.RETURNING) {
                // requestPrepare clears dashRequested, so it is set again straight after to keep
                // the dash queued behind the staging move.
                requestPrepare(newTarget, level, gameTime);
                dashRequested = true;
            }
        }

        private void setGuarding(boolean value, long gameTime) {
            // Entering or leaving guard clears the target, any pending target and the directive
            // window.
            targetId = -1;
            pendingTargetId = NO_PENDING_TARGET;
            dashRequested = false;
            directiveTargetUntil = 0L;
            velocity = velocity.m_82490_(0.78D);
            if (value) {
                // A sword already intercepting or recovering keeps that state instead of being
                // reset to plain guarding.
                if (state != FormationSwordState.GUARD_INTERCEPT && state != FormationSwordState.GUARD_RECOVER) {
                    transition(FormationSwordState.GUARDING, gameTime);
                }
            } else if (state == FormationSwordState.GUARDING || state == FormationSwordState.GUARD_INTERCEPT
                    || state == FormationSwordState.GUARD_RECOVER) {
                transition(FormationSwordState.RETURNING, gameTime);
            }
        }

        private void requestGuardBlock(Vec3 impactPoint, ClientLevel level, long gameTime) {
            setGuarding(true, gameTime);
            guardImpactPoint = impactPoint;
            // Each block hit starts a 25-tick guard cooldown.
            guardCooldownUntil = gameTime + 25L;
            Vec3 away = impactPoint.m_82546_(position);
            // With a near-zero offset the velocity is left unchanged, and the accent below falls
            // back to the current facing.
            if (away.m_82556_() > 1.0e-6D) {
                velocity = velocity.m_82490_(0.22D).m_82549_(away.m_82541_().m_82490_(0.72D));
            }
            transition(FormationSwordState.GUARD_INTERCEPT, gameTime);
            spawnFormationAccent(level, FormationAccentKind.GUARD, impactPoint,
                    away.m_82556_() < 1.0e-6D ? facing : away, gameTime, index);
        }

        private void tick(Player player, ClientLevel level, int total, long gameTime, boolean guarding) {
            capturePreviousFrame();
            // While guarding, the target states are skipped entirely and only the three guard
            // handlers run.
            if (guarding) {
                switch (state) {
                    case GUARD_INTERCEPT -> tickGuardIntercept(player, total, gameTime);
                    case GUARD_RECOVER -> tickGuardRecover(player, total, gameTime);
                    default -> tickGuarding(player, total, gameTime);
                }
                tickRoll(gameTime);
                return;
            }
            LivingEntity target = living(level, targetId);
            // A target that disappears sends the sword home, except in the middle of a dash, which
            // runs to completion.
            if (targetId >= 0 && target == null && state != FormationSwordState.DASHING
                    && state != FormationSwordState.POST_DASH) {
                changeTarget(-1, gameTime);
            }
            switch (state) {
                case RETURNING -> tickReturning(player, total, gameTime);
                case STANDBY -> tickStandby(player, total, gameTime);
                case RETARGETING -> tickRetargeting(target, gameTime);
                case ORBITING -> tickOrbiting(target, gameTime);
                case PREPARING -> tickPreparing(target, gameTime);
                case AIMING -> tickAiming(target, gameTime);
                case DASHING -> tickDashing(gameTime);
                case POST_DASH -> tickPostDash(target, gameTime);
                case GUARDING, EXECUTING -> tickReturning(player, total, gameTime);
                case GUARD_INTERCEPT, GUARD_RECOVER -> tickReturning(player, total, gameTime);
            }
            tickRoll(gameTime);
        }

        private void capturePreviousFrame() {
            // Oldest first: each trail slot takes the previous slot's value before that slot is
            // overwritten.
            trailFive = trailFour;
            trailFour = trailThree;
            trailThree = trailTwo;
            trailTwo = trailOne;
            trailOne = previousPosition;
            previousPosition = position;
            previousFacing = facing;
            previousRoll = roll;
        }

        private void beginOutro(long gameTime) {
            targetId = -1;
            pendingTargetId = NO_PENDING_TARGET;
            dashRequested = false;
            directiveTargetUntil = 0L;
            velocity = velocity.m_82490_(0.88D);
            transition(FormationSwordState.RETURNING, gameTime);
        }

        private void tickOutro(Player player, int total, long gameTime, long endingStartedAt) {
            capturePreviousFrame();
            double age = Math.max(0.0D, gameTime - endingStartedAt);
            double orbitAngle = Math.toRadians(player.f_20883_)
                    + orbitSeed
                    + 6.2831855F * index / Math.max(1, total)
                    + age * (0.105D + (index % 3) * 0.007D);
            // Withdrawal starts 15 ticks into the ending and runs over 22 ticks. For the first 14
            // ticks the swords use the faster travel speed instead.
            double withdraw = smooth((float) ((age - 15.0D) / 22.0D));
            double radius = Mth.m_14139_(withdraw, 2.55D + (index % 2) * 0.18D, 0.58D + (index % 3) * 0.055D);
            double height = 1.12D + Math.sin(orbitAngle * 1.65D + orbitSeed) * Mth.m_14139_(withdraw, 0.34D, 0.09D);
            Vec3 home = player.m_20182_().m_82520_(Math.cos(orbitAngle) * radius, height, Math.sin(orbitAngle) * radius);
            double speed = age < 14.0D ? travelSpeed(2.28D) : Mth.m_14139_(withdraw, 1.34D, 0.62D);
            moveToward(home, speed, age < 14.0D ? 0.33D : 0.24D, true);
            // The state is forced to RETURNING so that tickRoll uses the gentle sway during the
            // outro.
            state = FormationSwordState.RETURNING;
            tickRoll(gameTime);
        }

        private void tickRoll(long gameTime) {
            // Even and odd indexes roll in opposite directions, so neighbouring swords mirror each
            // other.
            float direction = (index & 1) == 0 ? 1.0F : -1.0F;
            float target = switch (state) {
                case RETURNING, STANDBY -> (float) Math.sin(gameTime * 0.075D + orbitSeed) * 4.0F;
                case RETARGETING, ORBITING -> (float) Math.sin(gameTime * 0.11D + orbitSeed) * 8.0F;
                case PREPARING -> direction * (6.0F + index % 3 * 4.0F);
                case AIMING -> direction * (-4.0F + index % 4 * 4.5F);
                case DASHING -> direction * (8.0F + index % 4 * 5.0F);
                case POST_DASH -> direction * (12.0F + index % 3 * 6.0F);
                case GUARDING -> direction * 2.0F;
                case GUARD_INTERCEPT -> direction * 18.0F;
                case GUARD_RECOVER -> direction * 8.0F;
                case EXECUTING -> direction * 4.0F;
            };
            // The roll blends toward its target faster while dashing.
            roll = Mth.m_14189_(state == FormationSwordState.DASHING ? 0.34F : 0.18F, roll, target);
        }

        private void tickReturning(Player player, int total, long gameTime) {
            Vec3 home = standbyPosition(player, total, gameTime);
            moveToward(home, travelSpeed(1.58D), 0.25D, true);
            // STANDBY is entered only when the sword is both near home and nearly at rest.
            if (position.m_82557_(home) < 0.12D && velocity.m_82556_() < 0.08D) {
                transition(FormationSwordState.STANDBY, gameTime);
            }
        }
    }
}
