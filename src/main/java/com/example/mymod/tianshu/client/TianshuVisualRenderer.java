package com.example.mymod.tianshu.client;
import com.example.mymod.client.ShaderCompat;
import com.example.mymod.networking.TianshuInputPacket;
import com.example.mymod.networking.TianshuVisualPacket;
import com.example.mymod.tianshu.TianshuEdictSwordItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class TianshuVisualRenderer
{
    static
    {
        ShaderCompat.replayInLatePass(TianshuVisualRenderer::onRenderLevel);
    }
    private static final List<Stroke> STROKES = new ArrayList<>();
    private static final Map<Integer, GuardianLayout> GUARDIAN_LAYOUTS = new HashMap<>();
    private static final Map<Integer, FormationVisualState> FORMATION_VISUALS = new HashMap<>();
    private static final Map<Long, Vec3> GUARD_COUNTER_DIRECTIONS = new HashMap<>();
    private static final List<PostPhantom> POST_PHANTOMS = new ArrayList<>();
    private static final List<FormationAccent> FORMATION_ACCENTS = new ArrayList<>();
    private static ItemStack guardianSwordModel = ItemStack.f_41583_;
    private static FirstPersonAction firstPersonAction;
    private static long pierceSoundTick = Long.MIN_VALUE;
    private static int pierceSoundsThisTick;
    private static FirstPersonAction previousHandAction;

    private static final List<FirstPersonAction> PENDING_FIRST_PERSON_ACTIONS = new ArrayList<>();
    /**
     * Sentinels are half of Long.MIN_VALUE so the arithmetic below cannot wrap. With
     * Long.MIN_VALUE itself, "now - predictedLeftOneAt" would overflow to a negative value and
     * pass the 40-tick check, and "predictedRecoveryUntil - 4" would wrap to a huge positive
     * value.
     */
    private static long predictedLeftOneAt = Long.MIN_VALUE / 2;
    private static long predictedRecoveryUntil = Long.MIN_VALUE / 2;
    private static long predictedBufferedUntil = Long.MIN_VALUE / 2;
    private static long predictedRightStartedAt = Long.MIN_VALUE / 2;
    private static boolean predictedLeftTwoWindow;
    private static ClientLevel lastLevel;
    private static final double GRAND_BURST_TICKS = 18.0;

    private TianshuVisualRenderer()
    {
    }

    public static void previewLocalInput(TianshuInputPacket.Input input)
    {
        Minecraft minecraft = Minecraft.m_91087_();
        // Prediction runs only with a player and level present, the edict sword in the main hand,
        // and no active formation.
        if (minecraft.f_91074_ == null || minecraft.f_91073_ == null
                || !(minecraft.f_91074_.m_21205_().m_41720_() instanceof TianshuEdictSwordItem)
                || ClientTianshuState.localFormationActive()) return;
        long now = minecraft.f_91073_.m_46467_();
        // 左键打断仍在进行的右键连段：先停掉连段音效，并清除已排队的右键动作。
        if (input == TianshuInputPacket.Input.LEFT && now < predictedRightStartedAt + 13)
        {
            TianshuComboSoundManager.stop(minecraft.f_91074_.m_19879_());
            // This relies on R1..R4 being contiguous in the Visual enum's declaration order.
            // Reordering the enum changes which queued actions a left click cancels.
            PENDING_FIRST_PERSON_ACTIONS.removeIf(action -> action.visual.ordinal() >= TianshuVisualPacket.Visual.R1.ordinal()
                    && action.visual.ordinal() <= TianshuVisualPacket.Visual.R4.ordinal());
            // Recovery and buffer are collapsed to now so the interrupting left click is handled
            // immediately below. Clearing the right-combo start stops a later left click from
            // interrupting again.
            predictedRecoveryUntil = now;
            predictedBufferedUntil = now;
            predictedRightStartedAt = Long.MIN_VALUE / 2;
        }
        // Input is dropped while an earlier buffered action is waiting for its start tick.
        if (now < predictedBufferedUntil) return;
        if (now < predictedRecoveryUntil)
        {
            // Only the last 4 ticks of recovery buffer input. For example, if recovery ends at
            // 100, a press at 97 plays at 100 and a press at 95 is dropped.
            if (now < predictedRecoveryUntil - 4) return;
            // Blocks further input until the buffered action starts, so only one press is
            // buffered.
            predictedBufferedUntil = predictedRecoveryUntil;
            now = predictedRecoveryUntil;
        }
        if (input == TianshuInputPacket.Input.LEFT)
        {
            // A second left click counts as L2 only within 40 ticks of L1. Otherwise it starts a
            // fresh L1.
            if (predictedLeftTwoWindow && now - predictedLeftOneAt <= 40)
            {
                // 第二段左击最早在第一段开始后 9 tick 播放。
                long two = Math.max(now, predictedLeftOneAt + 9);
                queueFirstPersonAction(TianshuVisualPacket.Visual.L2, two, 11);
                predictedLeftTwoWindow = false;
                // L2 recovery ends when its 11-tick animation is about to end: two + 10.
                predictedRecoveryUntil = two + 10;
            }
            else
            {
                predictedLeftOneAt = now;
                predictedLeftTwoWindow = true;
                // L1 sets no recovery, so a quick second click is queued as L2 at L1 + 9.
                queueFirstPersonAction(TianshuVisualPacket.Visual.L1, now, 10);
            }
            return;
        }
        predictedLeftTwoWindow = false;
        predictedRightStartedAt = now;
        TianshuComboSoundManager.beginLocalCombo();
        // Right-combo schedule relative to now: R1 at 0, R2 at +4, R3 at +8, R4 at +13 for 10
        // ticks, so it ends at +23. Left clicks before +13 count as interruptions.
        queueFirstPersonAction(TianshuVisualPacket.Visual.R1, now, 7);
        queueFirstPersonAction(TianshuVisualPacket.Visual.R2, now + 4, 7);
        queueFirstPersonAction(TianshuVisualPacket.Visual.R3, now + 8, 8);
        queueFirstPersonAction(TianshuVisualPacket.Visual.R4, now + 13, 10);
        // Recovery lasts until +27, which puts the 4-tick buffer window at +23, right where R4
        // ends.
        predictedRecoveryUntil = now + 22 + 5;
    }

    private static void queueFirstPersonAction(TianshuVisualPacket.Visual visual, double startedAt, double duration)
    {
        PENDING_FIRST_PERSON_ACTIONS.add(new FirstPersonAction(visual, startedAt, duration));
        // Keeps only the 12 newest queued actions; the oldest are discarded first.
        if (PENDING_FIRST_PERSON_ACTIONS.size() > 12)
        {
            PENDING_FIRST_PERSON_ACTIONS.subList(0, PENDING_FIRST_PERSON_ACTIONS.size() - 12).clear();
        }
    }

    public static void handle(TianshuVisualPacket packet)
    {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ == null) return;
        if (packet.visual() == TianshuVisualPacket.Visual.EXECUTION_BEGIN)
        {
            FORMATION_VISUALS.computeIfAbsent(packet.actorId(), FormationVisualState::new)
                    .beginExecution(packet.targetId(), packet.origin(), packet.seed(), minecraft.f_91073_,
                            minecraft.f_91073_.m_46467_());
            return;
        }
        if (packet.visual() == TianshuVisualPacket.Visual.EXECUTION_STRIKE)
        {
            FormationVisualState state = FORMATION_VISUALS.get(packet.actorId());
            // Strike visuals center on the running execution when there is one. Otherwise they use
            // the packet origin.
            Vec3 center = state != null && state.executing() ? state.executionCenter : packet.origin();
            STROKES.add(new Stroke(packet.actorId(), packet.visual(), center, new Vec3(0, 1, 0),
                    Math.max(1F, packet.reach()), minecraft.f_91073_.m_46467_(), 18, packet.targetId(), packet.seed()));
            minecraft.f_91073_.m_7785_(center.f_82479_, center.f_82480_, center.f_82481_, SoundEvents.f_12514_,
                    SoundSource.PLAYERS, 1F, 0.72F, false);
            minecraft.f_91073_.m_7785_(center.f_82479_, center.f_82480_, center.f_82481_, SoundEvents.f_144050_,
                    SoundSource.PLAYERS, 0.9F, 0.62F, false);
            return;
        }
        if (packet.visual() == TianshuVisualPacket.Visual.FORMATION_PREPARE
                || packet.visual() == TianshuVisualPacket.Visual.FORMATION_DASH
                || packet.visual() == TianshuVisualPacket.Visual.FORMATION_GUARD_BLOCK
                || packet.visual() == TianshuVisualPacket.Visual.FORMATION_END)
        {
            FormationVisualState state = FORMATION_VISUALS.computeIfAbsent(packet.actorId(), FormationVisualState::new);
            if (packet.visual() == TianshuVisualPacket.Visual.FORMATION_PREPARE)
            {
                state.prepare(packet.sourceIndex(), packet.targetId(), minecraft.f_91073_.m_46467_());
            }
            else if (packet.visual() == TianshuVisualPacket.Visual.FORMATION_DASH)
            {
                state.dash(packet.sourceIndex(), packet.targetId(), minecraft.f_91073_.m_46467_());
            }
            else if (packet.visual() == TianshuVisualPacket.Visual.FORMATION_GUARD_BLOCK)
            {
                state.guardBlock(packet.sourceIndex(), packet.origin(), minecraft.f_91073_.m_46467_());
            }
            else
            {
                state.beginEnding(minecraft.f_91073_.m_46467_());
            }
            return;
        }
        // A near-zero direction falls back to +Z, so strokes always carry a unit direction.
        Vec3 direction = packet.direction().m_82556_() < 1.0e-6 ? new Vec3(0, 0, 1) : packet.direction().m_82541_();
        // This switch expression must cover every Visual, so adding a constant without a case
        // fails to compile. Keep these durations equal to the ones passed to
        // queueFirstPersonAction, or predicted and server-driven animations will differ in length.
        double duration = switch (packet.visual())
        {
            case L1 -> 10.0;
            case R1, R2 -> 7.0;
            case L2 -> 11.0;
            case R3 -> 8.0;
            case R4 -> 10.0;
            case GUARD -> 6.0;
            case HIT -> 8.0;
            case GUARD_BLOCK -> 10.0;
            case POST -> 12.0;
            case FORMATION_START -> 20.0;
            case EXECUTION -> 10.0;
            case EXECUTION_STRIKE -> 18.0;
            // These visuals, like EXECUTION_STRIKE, return earlier in this method. Their durations
            // here only satisfy exhaustiveness.
            case FORMATION_PREPARE, FORMATION_DASH, FORMATION_GUARD_BLOCK, FORMATION_END, EXECUTION_BEGIN -> 1.0;
        };
        double startTick = minecraft.f_91073_.m_46467_();
        if (packet.visual() == TianshuVisualPacket.Visual.POST)
        {
            spawnPostPhantoms(packet, startTick);
            return;
        }
        if (packet.visual() == TianshuVisualPacket.Visual.GUARD)
        {
            // startTick is reassigned below, so the lambda needs this effectively final copy.
            final double checkTick = startTick;
            if (STROKES.stream().anyMatch(stroke -> stroke.actorId == packet.actorId()
                    && stroke.visual == TianshuVisualPacket.Visual.GUARD_BLOCK
                    && stroke.seed == packet.seed() && !stroke.finished(checkTick)))
            {
                // A guard counter with the same actor and seed waits for the still-running
                // GUARD_BLOCK stroke. The 10 ticks equal GUARD_BLOCK's duration, and progress
                // stays 0 until the delayed start.
                startTick += 10.0;
            }
            // Keyed by seed, so a repeated seed overwrites the earlier direction.
            GUARD_COUNTER_DIRECTIONS.put(packet.seed(), direction);
        }
        if (isFirstPersonCombatVisual(packet.visual()))
        {
            TianshuPresentation.fromVisual(packet.actorId(), packet.visual(), startTick);
        }
        if (packet.visual() == TianshuVisualPacket.Visual.HIT)
        {
            direction = hitCut(minecraft, packet.actorId(), direction);
        }
        STROKES.add(new Stroke(packet.actorId(), packet.visual(), packet.origin(), direction, Math.max(0.5F, packet.reach()),
                startTick, duration, packet.targetId(), packet.seed()));
        if (packet.visual() == TianshuVisualPacket.Visual.FORMATION_START
                || packet.visual() == TianshuVisualPacket.Visual.EXECUTION
                || packet.visual() == TianshuVisualPacket.Visual.POST)
        {
            spawnPacketParticles(minecraft.f_91073_, packet, direction);
        }
        if (minecraft.f_91074_ != null && packet.actorId() == minecraft.f_91074_.m_19879_()
                && isFirstPersonCombatVisual(packet.visual()))
        {
            // Skip the server's copy when the same action is already playing or queued from local prediction.
            double nowTick = minecraft.f_91073_.m_46467_();
            boolean alreadyStarted = firstPersonAction != null && firstPersonAction.visual == packet.visual()
                    && Math.abs(firstPersonAction.startedAt - nowTick) <= 3.0;
            if (!alreadyStarted && PENDING_FIRST_PERSON_ACTIONS.stream().noneMatch(queued ->
                    queued.visual == packet.visual() && Math.abs(queued.startedAt - nowTick) <= 4.0))
            {
                setFirstPersonAction(new FirstPersonAction(packet.visual(), nowTick, duration));
            }
        }
        // Stroke history is capped at the 96 newest entries.
        if (STROKES.size() > 96) STROKES.subList(0, STROKES.size() - 96).clear();
    }

    private static void spawnPacketParticles(ClientLevel level, TianshuVisualPacket packet, Vec3 direction)
    {
        int count = switch (packet.visual())
        {
            case FORMATION_START -> 0;
            case EXECUTION -> 10;
            case POST -> 0;
            default -> 0;
        };
        for (int index = 0; index < count; index++)
        {
            // Spreads points from 0 to 1 along the reach. A count of 1 or less uses 0 to avoid
            // dividing by zero.
            double fraction = count <= 1 ? 0 : (double) index / (count - 1);
            Vec3 point = packet.visual() == TianshuVisualPacket.Visual.FORMATION_START
                    ? packet.origin().m_82520_(
                    Math.cos(6.2831855F * index / count) * (packet.reach() * (0.28 + fraction * 0.72)),
                    -0.65,
                    Math.sin(6.2831855F * index / count) * (packet.reach() * (0.28 + fraction * 0.72)))
                    : packet.origin().m_82549_(direction.m_82490_(packet.reach() * fraction))
                    .m_82520_((level.f_46441_.m_188500_() - 0.5) * 0.2, (level.f_46441_.m_188500_() - 0.5) * 0.2,
                            (level.f_46441_.m_188500_() - 0.5) * 0.2);
            level.m_7106_(ParticleTypes.f_123810_, point.f_82479_, point.f_82480_, point.f_82481_, 0, 0.012, 0);
        }
    }

    private static void spawnFormationAccent(ClientLevel level, FormationAccentKind kind, Vec3 position, Vec3 direction,
                                             long startedAt, int swordIndex)
    {
        spawnFormationAccent(level, kind, position, direction, 0, startedAt, swordIndex, false);
    }

    private static void spawnFormationAccent(ClientLevel level, FormationAccentKind kind, Vec3 position, Vec3 direction,
                                             double length, long startedAt, int swordIndex, boolean silent)
    {
        // A near-zero direction falls back to straight up.
        Vec3 unit = direction.m_82556_() < 1.0e-7 ? new Vec3(0, 1, 0) : direction.m_82541_();
        double duration = switch (kind)
        {
            case LAUNCH -> 5.0;
            case STREAK -> 11.0;
            case PIERCE -> 9.0;
            case BRAKE -> 7.0;
            case GUARD -> 8.0;
        };
        FORMATION_ACCENTS.add(new FormationAccent(kind, position, unit, length, swordIndex, startedAt, duration));
        // Accent history is capped at the 72 newest entries.
        if (FORMATION_ACCENTS.size() > 72) FORMATION_ACCENTS.subList(0, FORMATION_ACCENTS.size() - 72).clear();
        if (silent) return;
        if (kind == FormationAccentKind.STREAK) return;
        if (kind == FormationAccentKind.PIERCE)
        {
            // At most two pierce sounds per tick.
            long tick = startedAt;
            // A new tick resets the counter. The Long.MIN_VALUE start makes the first pierce reset
            // it as well.
            if (pierceSoundTick != tick)
            {
                pierceSoundTick = tick;
                pierceSoundsThisTick = 0;
            }
            // The counter is checked before it is incremented, so the first two pierces in a tick
            // play and the third and later are muted.
            if (pierceSoundsThisTick++ >= 2) return;
            level.m_7785_(position.f_82479_, position.f_82480_, position.f_82481_, SoundEvents.f_12514_,
                    SoundSource.PLAYERS, 0.46F, 1.52F + swordIndex * 0.03F, false);
            level.m_7785_(position.f_82479_, position.f_82480_, position.f_82481_, SoundEvents.f_144050_,
                    SoundSource.PLAYERS, 0.30F, 1.62F + swordIndex * 0.04F, false);
        }
        else if (kind == FormationAccentKind.GUARD)
        {
            level.m_7785_(position.f_82479_, position.f_82480_, position.f_82481_, SoundEvents.f_12346_,
                    SoundSource.PLAYERS, 0.62F, 1.48F + swordIndex * 0.025F, false);
            level.m_7785_(position.f_82479_, position.f_82480_, position.f_82481_, SoundEvents.f_144052_,
                    SoundSource.PLAYERS, 0.52F, 1.22F + swordIndex * 0.035F, false);
        }
        else if (kind == FormationAccentKind.BRAKE)
        {
            level.m_7785_(position.f_82479_, position.f_82480_, position.f_82481_, SoundEvents.f_144245_,
                    SoundSource.PLAYERS, 0.38F, 1.34F + swordIndex * 0.025F, false);
            level.m_7785_(position.f_82479_, position.f_82480_, position.f_82481_, SoundEvents.f_12317_,
                    SoundSource.PLAYERS, 0.20F, 1.18F + swordIndex * 0.018F, false);
        }
        else
        {
            level.m_7785_(position.f_82479_, position.f_82480_, position.f_82481_, SoundEvents.f_12520_,
                    SoundSource.PLAYERS, 0.52F, 1.18F + swordIndex * 0.035F, false);
            level.m_7785_(position.f_82479_, position.f_82480_, position.f_82481_, SoundEvents.f_144243_,
                    SoundSource.PLAYERS, 0.34F, 1.72F + swordIndex * 0.025F, false);
        }
    }

    private record Stroke(int actorId, TianshuVisualPacket.Visual visual, Vec3 origin, Vec3 direction, float reach,
                          double startedAt, double duration, int targetId, long seed)
    {
        private float progress(double now)
        {
            // Progress is clamped to 0..1, so a stroke whose start lies in the future reports 0.
            return Mth.m_14036_((float) ((now - startedAt) / duration), 0F, 1F);
        }

        private boolean finished(double now)
        {
            // Strict comparison: a stroke is still drawn on its exact end tick. FormationAccent
            // and FirstPersonAction use >= and end one tick-instant earlier.
            return now > startedAt + duration;
        }
    }

    private record FormationAccent(FormationAccentKind kind, Vec3 position, Vec3 direction, double length, int swordIndex,
                                   double startedAt, double duration)
    {
        private float progress(double now)
        {
            return Mth.m_14036_((float) ((now - startedAt) / duration), 0F, 1F);
        }

        private boolean finished(double now)
        {
            return now >= startedAt + duration;
        }
    }

    private enum FormationAccentKind
    {
        LAUNCH,
        STREAK,
        PIERCE,
        BRAKE,
        GUARD,
    }

    private record PostPhantom(int actorId, long seed, boolean slash, double directionSign, double angle,
                               double radius, double height, double startedAt, double duration)
    {
        private float progress(double now)
        {
            return Mth.m_14036_((float) ((now - startedAt) / duration), 0F, 1F);
        }

        private boolean finished(double now) { return now > startedAt + duration; }
    }

    private record FirstPersonAction(TianshuVisualPacket.Visual visual, double startedAt, double duration)
    {
        private float progress(double now)
        {
            return Mth.m_14036_((float) ((now - startedAt) / duration), 0F, 1F);
        }

        private boolean finished(double now) { return now >= startedAt + duration; }
    }
}
