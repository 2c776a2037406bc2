/*
 * Drives the client-side effects for the edict sword. handle turns server visual packets into
 * timed Stroke, PostPhantom and FormationVisualState entries. previewLocalInput predicts the local
 * player's left and right combo timing into a pending first-person queue. onTick expires finished
 * entries, promotes queued actions that are due, and steps each active formation's swords from
 * ClientTianshuState. onRenderLevel draws sword item models and then camera-facing coloured quads
 * from the same lists, and onRenderHand replaces the first-person hands. The state is static,
 * shared by these handlers, and wiped when the level changes or on logout.
 */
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
import com.example.mymod.MyMod;
import com.example.mymod.client.FxBuffers;
import com.example.mymod.networking.TianshuStatePacket;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import net.minecraft.world.phys.AABB;
import com.example.mymod.unsetting.client.DirectorShot;
import com.mojang.blaze3d.systems.RenderSystem;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderHandEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import java.util.UUID;
/**
 * Registered on the Forge bus for the client only, so all state below lives in the client and is
 * dropped whenever the level changes.
 *
 * Registered on the Forge event bus for the client dist only. Every effect is built from
 * camera-facing quads whose colour and alpha come from timed progress values.
 *
 * Client-only listener on the Forge bus. All state is static and shared across the client session
 * until logout clears it.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class TianshuVisualRenderer
{
    static
    {
        // Runs once when the class is loaded and hands onRenderLevel to
        // ShaderCompat.replayInLatePass. onRenderLevel also returns early whenever
        // ShaderCompat.skipStage() is true, so both ShaderCompat hooks affect when the effects are
        // actually drawn.
        ShaderCompat.replayInLatePass(TianshuVisualRenderer::onRenderLevel);
    }
    /**
     * Timed effects built from visual packets. handle keeps only the newest 96 and onTick removes
     * finished ones. Both render passes iterate the list, so it must only be changed on the client
     * thread between frames.
     */
    private static final List<Stroke> STROKES = new ArrayList<>();
    /**
     * Eased slot layouts for guardian swords, keyed by player entity id. guardianFrame creates
     * them lazily and onTick drops any whose id no longer resolves to an entity in the level.
     */
    private static final Map<Integer, GuardianLayout> GUARDIAN_LAYOUTS = new HashMap<>();
    /**
     * Per-actor formation simulations. They are created by formation packets or by onTick for
     * every live player whose state packet reports an active formation, and onTick removes ids
     * that were not active on that tick.
     */
    private static final Map<Integer, FormationVisualState> FORMATION_VISUALS = new HashMap<>();
    /**
     * Counter-thrust direction of a GUARD packet, keyed by the packet seed that its matching
     * GUARD_BLOCK stroke shares. guardianInterceptMotion reads it to turn the intercepting sword,
     * and onTick drops seeds that no longer have a GUARD or GUARD_BLOCK stroke.
     */
    private static final Map<Long, Vec3> GUARD_COUNTER_DIRECTIONS = new HashMap<>();
    /**
     * Post-combo phantom swords. spawnPostPhantoms adds five per packet and trims the list to
     * MAX_POST_PHANTOMS, oldest first.
     */
    private static final List<PostPhantom> POST_PHANTOMS = new ArrayList<>();
    /**
     * Short formation impact effects. spawnFormationAccent caps the list at 72 by dropping the
     * oldest entries, and onTick removes those that have finished.
     */
    private static final List<FormationAccent> FORMATION_ACCENTS = new ArrayList<>();
    /**
     * Lazily filled by guardianSwordModel(), which swaps in a stack of the registered sword while
     * this one passes its m_41619_ check. The registry object is therefore only read at render
     * time.
     */
    private static ItemStack guardianSwordModel = ItemStack.f_41583_;
    /**
     * First-person combat action now playing for the local player. Only setFirstPersonAction
     * assigns a new one, and onTick clears it once finished.
     */
    private static FirstPersonAction firstPersonAction;
    /**
     * Tick that pierceSoundsThisTick counts for. It starts at Long.MIN_VALUE so the first pierce
     * accent always starts a fresh count.
     */
    private static long pierceSoundTick = Long.MIN_VALUE;
    private static int pierceSoundsThisTick;
    /**
     * The action that setFirstPersonAction replaced. It is reset alongside firstPersonAction
     * whenever the level changes, on a sword switch during a combo, and on logout.
     */
    private static FirstPersonAction previousHandAction;

    /**
     * Predicted local actions waiting for their start tick. onTick promotes them, and
     * queueFirstPersonAction keeps at most the 12 newest.
     */
    private static final List<FirstPersonAction> PENDING_FIRST_PERSON_ACTIONS = new ArrayList<>();
    /**
     * The prediction timestamps start at half of Long.MIN_VALUE so the arithmetic on them cannot
     * overflow. For example, now - predictedLeftOneAt gives a huge positive value, above the
     * 40-tick window, and predictedRightStartedAt + 13 stays far below any real tick.
     */
    private static long predictedLeftOneAt = Long.MIN_VALUE / 2;
    /**
     * End of the predicted recovery after an action. Input arriving before its last 4 ticks is
     * dropped, and input inside those 4 ticks is buffered to play at this tick.
     */
    private static long predictedRecoveryUntil = Long.MIN_VALUE / 2;
    /**
     * While the current tick is below this value, one input has already been buffered for the
     * recovery, so further input is ignored.
     */
    private static long predictedBufferedUntil = Long.MIN_VALUE / 2;
    private static long predictedRightStartedAt = Long.MIN_VALUE / 2;
    /**
     * True after a predicted L1 until L2 uses it or 40 ticks pass without one. onTick also closes
     * it after 40 ticks.
     */
    private static boolean predictedLeftTwoWindow;
    /**
     * Level seen on the previous end-of-tick. A different value, including null, clears all state.
     */
    private static ClientLevel lastLevel;
    private static final double GRAND_BURST_TICKS = 18.0;

    private TianshuVisualRenderer()
    {
    }

    public static void previewLocalInput(TianshuInputPacket.Input input)
    {
        // Predicts locally what the server will confirm, so the first-person animation starts
        // without waiting for a round trip. The server's later echo is deduplicated in handle.
        Minecraft minecraft = Minecraft.m_91087_();
        // Prediction runs only when a player and level exist, the m_21205_ stack holds a
        // TianshuEdictSwordItem, and the local formation is inactive. Otherwise the input is
        // ignored here.
        if (minecraft.f_91074_ == null || minecraft.f_91073_ == null
                || !(minecraft.f_91074_.m_21205_().m_41720_() instanceof TianshuEdictSwordItem)
                || ClientTianshuState.localFormationActive()) return;
        long now = minecraft.f_91073_.m_46467_();
        // 左键打断仍在进行的右键连段：先停掉连段音效，并清除已排队的右键动作。
        if (input == TianshuInputPacket.Input.LEFT && now < predictedRightStartedAt + 13)
        {
            // The 13-tick window matches the R4 offset queued below, so only a left click that
            // lands before the predicted R4 starts can interrupt the combo.
            TianshuComboSoundManager.stop(minecraft.f_91074_.m_19879_());
            // The removal uses the ordinal range R1 to R4, so it depends on those constants being
            // declared contiguously and in that order in TianshuVisualPacket.Visual.
            PENDING_FIRST_PERSON_ACTIONS.removeIf(action -> action.visual.ordinal() >= TianshuVisualPacket.Visual.R1.ordinal()
                    && action.visual.ordinal() <= TianshuVisualPacket.Visual.R4.ordinal());
            // Pulling both recovery marks to now and forgetting the combo start lets the left
            // click below be handled at once, as a fresh L1 or L2.
            predictedRecoveryUntil = now;
            predictedBufferedUntil = now;
            predictedRightStartedAt = Long.MIN_VALUE / 2;
        }
        // Only one input is buffered per recovery. Once predictedBufferedUntil is set, later
        // presses before that tick do nothing.
        if (now < predictedBufferedUntil) return;
        // Inside a recovery, only the last 4 ticks accept input, and the press is moved to the
        // recovery end. With recovery ending at 100, a press at 97 plays at 100, while a press at
        // 95 is dropped.
        if (now < predictedRecoveryUntil)
        {
            if (now < predictedRecoveryUntil - 4) return;
            predictedBufferedUntil = predictedRecoveryUntil;
            now = predictedRecoveryUntil;
        }
        if (input == TianshuInputPacket.Input.LEFT)
        {
            // A second left press within 40 ticks of L1 becomes L2, starting no earlier than 9
            // ticks after L1. With L1 at 50 and a press at 53, L2 starts at 59 and recovery ends
            // at 69.
            if (predictedLeftTwoWindow && now - predictedLeftOneAt <= 40)
            {
                // 第二段左击最早在第一段开始后 9 tick 播放。
                long two = Math.max(now, predictedLeftOneAt + 9);
                // Duration 11 matches the L2 entry in handle's duration switch, so predicted and
                // server-driven playback last equally long.
                queueFirstPersonAction(TianshuVisualPacket.Visual.L2, two, 11);
                predictedLeftTwoWindow = false;
                predictedRecoveryUntil = two + 10;
            }
            else
            {
                // Any left press outside the L2 window starts a new L1 and opens the window.
                predictedLeftOneAt = now;
                predictedLeftTwoWindow = true;
                queueFirstPersonAction(TianshuVisualPacket.Visual.L1, now, 10);
            }
            return;
        }
        // A right press always plays the whole four-hit combo and cancels any pending L2
        // follow-up.
        predictedLeftTwoWindow = false;
        predictedRightStartedAt = now;
        TianshuComboSoundManager.beginLocalCombo();
        // R1 to R4 start 0, 4, 8 and 13 ticks after the press. R4 runs for 10 ticks and ends at
        // +23, and recovery lasts until +27.
        queueFirstPersonAction(TianshuVisualPacket.Visual.R1, now, 7);
        queueFirstPersonAction(TianshuVisualPacket.Visual.R2, now + 4, 7);
        queueFirstPersonAction(TianshuVisualPacket.Visual.R3, now + 8, 8);
        queueFirstPersonAction(TianshuVisualPacket.Visual.R4, now + 13, 10);
        predictedRecoveryUntil = now + 22 + 5;
    }

    private static void queueFirstPersonAction(TianshuVisualPacket.Visual visual, double startedAt, double duration)
    {
        // Appends the action and trims from the front, so when more than 12 are pending the oldest
        // are lost first.
        PENDING_FIRST_PERSON_ACTIONS.add(new FirstPersonAction(visual, startedAt, duration));
        if (PENDING_FIRST_PERSON_ACTIONS.size() > 12)
        {
            PENDING_FIRST_PERSON_ACTIONS.subList(0, PENDING_FIRST_PERSON_ACTIONS.size() - 12).clear();
        }
    }

    public static void handle(TianshuVisualPacket packet)
    {
        // Dispatches one server visual packet. Formation commands go to the actor's
        // FormationVisualState, POST spawns phantoms, and every other visual becomes a Stroke. The
        // local player's own combat visuals may also start the first-person action.
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ == null) return;
        if (packet.visual() == TianshuVisualPacket.Visual.EXECUTION_BEGIN)
        {
            // EXECUTION_BEGIN only starts the formation's execution phase and creates the state if
            // it is missing. No stroke is stored.
            FORMATION_VISUALS.computeIfAbsent(packet.actorId(), FormationVisualState::new)
                    .beginExecution(packet.targetId(), packet.origin(), packet.seed(), minecraft.f_91073_,
                            minecraft.f_91073_.m_46467_());
            return;
        }
        if (packet.visual() == TianshuVisualPacket.Visual.EXECUTION_STRIKE)
        {
            FormationVisualState state = FORMATION_VISUALS.get(packet.actorId());
            // The strike is centred on the execution centre that tickExecution tracks when the
            // actor is executing, otherwise on the packet origin. Reach is at least 1, and the
            // 18-tick duration matches renderGrandExecutionBurst's final stage.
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
            // These four visuals are forwarded as commands and never create a stroke.
            // FormationVisualState queues a command whose sword index is not yet valid.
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
        // A direction too short to use falls back to +Z, so every stored stroke has a usable unit
        // direction.
        Vec3 direction = packet.direction().m_82556_() < 1.0e-6 ? new Vec3(0, 0, 1) : packet.direction().m_82541_();
        // The switch has no default, so every Visual constant has to appear for it to compile. The
        // 1.0 entries belong to visuals that already returned above.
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
            case FORMATION_PREPARE, FORMATION_DASH, FORMATION_GUARD_BLOCK, FORMATION_END, EXECUTION_BEGIN -> 1.0;
        };
        double startTick = minecraft.f_91073_.m_46467_();
        if (packet.visual() == TianshuVisualPacket.Visual.POST)
        {
            // POST is drawn only as phantoms orbiting the actor, so it returns before any stroke
            // is created.
            spawnPostPhantoms(packet, startTick);
            return;
        }
        if (packet.visual() == TianshuVisualPacket.Visual.GUARD)
        {
            // A GUARD counter whose GUARD_BLOCK intercept (same actor and seed) is still running
            // is delayed by 10 ticks, the GUARD_BLOCK duration, so the counter starts after the
            // intercept. Its direction is stored for the intercept to turn toward.
            final double checkTick = startTick;
            if (STROKES.stream().anyMatch(stroke -> stroke.actorId == packet.actorId()
                    && stroke.visual == TianshuVisualPacket.Visual.GUARD_BLOCK
                    && stroke.seed == packet.seed() && !stroke.finished(checkTick)))
            {
                startTick += 10.0;
            }
            GUARD_COUNTER_DIRECTIONS.put(packet.seed(), direction);
        }
        if (isFirstPersonCombatVisual(packet.visual()))
        {
            // Combat visuals from any actor, not just the local one, start TianshuPresentation at
            // the possibly delayed start tick.
            TianshuPresentation.fromVisual(packet.actorId(), packet.visual(), startTick);
        }
        if (packet.visual() == TianshuVisualPacket.Visual.HIT)
        {
            // HIT flares are laid along the direction hitCut derives for the entity with
            // packet.actorId(), not along the packet direction.
            direction = hitCut(minecraft, packet.actorId(), direction);
        }
        // Reach is raised to at least 0.5 so the thrust, burst and counter shapes never collapse
        // to a point.
        STROKES.add(new Stroke(packet.actorId(), packet.visual(), packet.origin(), direction, Math.max(0.5F, packet.reach()),
                startTick, duration, packet.targetId(), packet.seed()));
        if (packet.visual() == TianshuVisualPacket.Visual.FORMATION_START
                || packet.visual() == TianshuVisualPacket.Visual.EXECUTION
                || packet.visual() == TianshuVisualPacket.Visual.POST)
        {
            // Of these three, spawnPacketParticles only spawns particles for EXECUTION.
            spawnPacketParticles(minecraft.f_91073_, packet, direction);
        }
        if (minecraft.f_91074_ != null && packet.actorId() == minecraft.f_91074_.m_19879_()
                && isFirstPersonCombatVisual(packet.visual()))
        {
            // Skip the server's copy when the same action is already playing or queued from local prediction.
            double nowTick = minecraft.f_91073_.m_46467_();
            // Tolerances are 3 ticks for the running action and 4 for queued ones. A predicted L1
            // at tick 101 suppresses a server L1 arriving at 103, because the difference is 2.
            boolean alreadyStarted = firstPersonAction != null && firstPersonAction.visual == packet.visual()
                    && Math.abs(firstPersonAction.startedAt - nowTick) <= 3.0;
            if (!alreadyStarted && PENDING_FIRST_PERSON_ACTIONS.stream().noneMatch(queued ->
                    queued.visual == packet.visual() && Math.abs(queued.startedAt - nowTick) <= 4.0))
            {
                setFirstPersonAction(new FirstPersonAction(packet.visual(), nowTick, duration));
            }
        }
        // Keeps only the newest 96 strokes so a burst of packets cannot grow the list without
        // limit.
        if (STROKES.size() > 96) STROKES.subList(0, STROKES.size() - 96).clear();
    }

    private static void spawnPacketParticles(ClientLevel level, TianshuVisualPacket packet, Vec3 direction)
    {
        // Only EXECUTION produces particles, ten of them.
        int count = switch (packet.visual())
        {
            case FORMATION_START -> 0;
            case EXECUTION -> 10;
            case POST -> 0;
            default -> 0;
        };
        for (int index = 0; index < count; index++)
        {
            // With count 10, fraction runs 0, 1/9 and so on up to 1, so the first particle sits at
            // the origin and the last at origin + direction × reach. The count <= 1 guard avoids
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
        // Convenience form with zero length that always plays the kind's sound.
        spawnFormationAccent(level, kind, position, direction, 0, startedAt, swordIndex, false);
    }

    private static void spawnFormationAccent(ClientLevel level, FormationAccentKind kind, Vec3 position, Vec3 direction,
                                             double length, long startedAt, int swordIndex, boolean silent)
    {
        // Direction is normalised, falling back to straight up when too short, so the renderers
        // can build perpendicular axes from it.
        Vec3 unit = direction.m_82556_() < 1.0e-7 ? new Vec3(0, 1, 0) : direction.m_82541_();
        double duration = switch (kind)
        {
            case LAUNCH -> 5.0;
            case STREAK -> 11.0;
            case PIERCE -> 9.0;
            case BRAKE -> 7.0;
            case GUARD -> 8.0;
        };
        // Accents are always recorded, even when silent, and the list is trimmed to the newest 72.
        FORMATION_ACCENTS.add(new FormationAccent(kind, position, unit, length, swordIndex, startedAt, duration));
        if (FORMATION_ACCENTS.size() > 72) FORMATION_ACCENTS.subList(0, FORMATION_ACCENTS.size() - 72).clear();
        if (silent) return;
        // STREAK accents never play a sound, whatever the silent flag says.
        if (kind == FormationAccentKind.STREAK) return;
        if (kind == FormationAccentKind.PIERCE)
        {
            // At most two pierce sounds per tick.
            long tick = startedAt;
            // The count resets whenever a new startedAt tick arrives. The postfix increment lets
            // counts 0 and 1 through, so the third pierce in the same tick returns without sound.
            if (pierceSoundTick != tick)
            {
                pierceSoundTick = tick;
                pierceSoundsThisTick = 0;
            }
            if (pierceSoundsThisTick++ >= 2) return;
            // Pitch rises slightly with sword index, so simultaneous impacts from different swords
            // do not sound identical.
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
        /**
         * Progress is elapsed ticks over duration, clamped to 0 to 1. Before startedAt it reads 0,
         * which renderStroke skips explicitly anyway.
         */
        private float progress(double now)
        {
            return Mth.m_14036_((float) ((now - startedAt) / duration), 0F, 1F);
        }

        private boolean finished(double now)
        {
            // Strict greater-than keeps the stroke through the tick at which it reaches its end,
            // so renderers still get progress 1 at that tick.
            return now > startedAt + duration;
        }
    }

    private record FormationAccent(FormationAccentKind kind, Vec3 position, Vec3 direction, double length, int swordIndex,
                                   double startedAt, double duration)
    {
        private float progress(double now)
        {
            // Same clamped progress as Stroke, used for fading and spreading the accent.
            return Mth.m_14036_((float) ((now - startedAt) / duration), 0F, 1F);
        }

        private boolean finished(double now)
        {
            // Unlike Stroke, an accent counts as finished exactly at its end tick.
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

    // short-lived render state for a phantom stroke around an actor
    private record PostPhantom(int actorId, long seed, boolean slash, double directionSign, double angle,
                               double radius, double height, double startedAt, double duration)
    {
        private float progress(double now)
        {
            // Progress drives appearance, motion and fade in samplePostPhantom.
            return Mth.m_14036_((float) ((now - startedAt) / duration), 0F, 1F);
        }

        /**
         * Kept through its end tick, so the trailing samples can still reach progress 1.
         */
        private boolean finished(double now) { return now > startedAt + duration; }
    }

    private record FirstPersonAction(TianshuVisualPacket.Visual visual, double startedAt, double duration)
    {
        private float progress(double now)
        {
            // Progress of the first-person action, from its start to start + duration.
            return Mth.m_14036_((float) ((now - startedAt) / duration), 0F, 1F);
        }

        /**
         * With start 100 and duration 10, onTick clears it at tick 110.
         */
        private boolean finished(double now) { return now >= startedAt + duration; }
    }
    /**
     * Cap on POST_PHANTOMS. Five arrive per POST packet, so about 14 overlapping POST bursts fit.
     */
    private static final int MAX_POST_PHANTOMS = 72;
    private static final int POST_PHANTOM_SLASHES = 5;

    /**
     * scale carries appear × depart and gates drawing. fade carries only the departure factor and
     * sets ribbon alpha.
     */
    private record PostPhantomSample(Vec3 center, Vec3 direction, float scale, float fade, float rollDegrees) {
    }

    // SplitMix64-style hash of seed and salt, mapped to [0, 1).
    private static double seedUnit(long seed, int salt) {
        // The salt is mixed into the seed before hashing, so one seed gives independent values for
        // each salt. spawnPostPhantoms uses salts 1 to 5 and executionAxis uses salt 3.
        long mixed = seed + salt * 7146057691288625177L;
        mixed = (mixed ^ (mixed >>> 30)) * 0xbf58476d1ce4e5b9L;
        mixed = (mixed ^ (mixed >>> 27)) * 0x94d049bb133111ebL;
        mixed ^= mixed >>> 31;
        return (mixed >>> 11) * 0x1.0p-53;
    }

    /**
     * Runs once per client tick at END. It resets on a level change, cancels predicted combos on a
     * sword switch, expires timed entries, promotes due first-person actions, and syncs then steps
     * each active formation.
     */
    @SubscribeEvent
    public static void onTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        // A different level object, including null after leaving a world, discards all effects,
        // prediction and formation state tied to the old level's entities.
        if (level != lastLevel) {
            STROKES.clear();
            GUARDIAN_LAYOUTS.clear();
            FORMATION_VISUALS.clear();
            GUARD_COUNTER_DIRECTIONS.clear();
            POST_PHANTOMS.clear();
            FORMATION_ACCENTS.clear();
            PENDING_FIRST_PERSON_ACTIONS.clear();
            firstPersonAction = null;
            predictedLeftTwoWindow = false;
            // Same far-past value the fields start with, so no predicted window stays open across
            // levels.
            predictedRecoveryUntil = -4611686018427387904L;
            predictedBufferedUntil = -4611686018427387904L;
            predictedRightStartedAt = -4611686018427387904L;
            previousHandAction = null;
            lastLevel = level;
        }
        if (level != null) {
            Player localPlayer = Minecraft.m_91087_().f_91074_;
            // Switching away from the sword shortly after a predicted right-click cancels the pending presentation.
            if (localPlayer != null && !(localPlayer.m_21205_().m_41720_() instanceof TianshuEdictSwordItem)
                    && level.m_46467_() < predictedRightStartedAt + 13) {
                // Stops the combo sound, empties the queue and ends the presentation, so a
                // mid-combo sword switch leaves no predicted animation running. The recovery marks
                // are pulled to now so the next input is taken at once.
                TianshuComboSoundManager.stop(localPlayer.m_19879_());
                PENDING_FIRST_PERSON_ACTIONS.clear();
                firstPersonAction = null;
                previousHandAction = null;
                TianshuPresentation.stop(localPlayer.m_19879_());
                predictedRecoveryUntil = level.m_46467_();
                predictedBufferedUntil = level.m_46467_();
                predictedRightStartedAt = -4611686018427387904L;
            }
            // Expiry uses the integer tick. Entries whose end falls between ticks are removed on
            // the first tick past it.
            STROKES.removeIf(stroke -> stroke.finished(level.m_46467_()));
            POST_PHANTOMS.removeIf(phantom -> phantom.finished(level.m_46467_()));
            FORMATION_ACCENTS.removeIf(accent -> accent.finished(level.m_46467_()));
            // Collects seeds that still have an intercept or counter stroke, so counter directions
            // live exactly as long as a stroke that might read them.
            Set<Long> activeGuardSeeds = new HashSet<>();
            for (Stroke stroke : STROKES) {
                if (stroke.visual == TianshuVisualPacket.Visual.GUARD_BLOCK
                        || stroke.visual == TianshuVisualPacket.Visual.GUARD) {
                    activeGuardSeeds.add(stroke.seed);
                }
            }
            GUARD_COUNTER_DIRECTIONS.keySet().removeIf(seed -> !activeGuardSeeds.contains(seed));
            // Finished actions are cleared before promotion, so a new action is never overwritten
            // by one that already ended.
            if (firstPersonAction != null && firstPersonAction.finished(level.m_46467_())) {
                firstPersonAction = null;
            }
            double now = level.m_46467_();
            FirstPersonAction ready = null;
            // Expired entries are discarded. Among entries whose start has passed, the last one in
            // the list wins, and all of them are removed. If R1 and R2 both became due on the same
            // check, only R2 plays.
            for (Iterator<FirstPersonAction> iterator = PENDING_FIRST_PERSON_ACTIONS.iterator(); iterator.hasNext(); ) {
                FirstPersonAction action = iterator.next();
                if (action.finished(now)) {
                    iterator.remove();
                } else if (action.startedAt <= now) {
                    ready = action;
                    iterator.remove();
                }
            }
            if (ready != null) setFirstPersonAction(ready);
            // Closes the L2 window after 40 ticks even when no further input arrives.
            if (predictedLeftTwoWindow && now - predictedLeftOneAt > 40.0) {
                predictedLeftTwoWindow = false;
            }
            // Layouts are kept per entity id only while the level still resolves that id.
            GUARDIAN_LAYOUTS.keySet().removeIf(id -> level.m_6815_(id) == null);
            Set<Integer> activeFormations = new HashSet<>();
            long gameTime = level.m_46467_();
            // Only live players whose state packet reports an active formation are simulated. The
            // local player's guard input counts as guarding before the server confirms it, and
            // remainingTicks <= 0 starts the ending.
            for (ClientTianshuState.Entry entry : ClientTianshuState.all()) {
                TianshuStatePacket packet = entry.packet();
                if (!packet.formationActive()
                        || !(level.m_6815_(packet.entityId()) instanceof Player player)
                        || !player.m_6084_()) continue;
                activeFormations.add(packet.entityId());
                FormationVisualState visual = FORMATION_VISUALS.computeIfAbsent(
                        packet.entityId(), FormationVisualState::new);
                boolean guarding = packet.formationGuarding() || player == Minecraft.m_91087_().f_91074_
                        && TianshuClientInputHandler.isFormationGuardRequested();
                // sync runs before tick, so cast changes, sword count changes, target changes and
                // queued commands take effect in the same tick's motion.
                visual.sync(packet.castId(), packet.formationSwordCount(), packet.targetEntityId(),
                        guarding, packet.remainingTicks() <= 0, player, level, gameTime);
                visual.tick(player, level, gameTime);
            }
            // Formations not seen active on this tick are dropped along with their swords.
            FORMATION_VISUALS.keySet().removeIf(id -> !activeFormations.contains(id));
        }
    }

    private static void spawnPostPhantoms(TianshuVisualPacket packet, double startedAt) {
        // Each of the five phantoms gets its own seed derived from the packet seed and its index.
        // The seed's low bit picks slash (even) or thrust (odd).
        for (int index = 0; index < POST_PHANTOM_SLASHES; index++) {
            long seed = packet.seed() + index * 0x9e3779b97f4a7c15L;
            boolean slash = (seed & 1L) == 0L;
            double angle = seedUnit(seed, 1) * 6.2831854820251465;
            // Radius falls between 2.35 and 3.07 and height offset between -0.48 and 1.14. The
            // delay of index × 0.62 plus up to 0.24 staggers starts, so the fifth phantom begins
            // about 2.48 to 2.72 ticks after the first.
            double radius = 2.35 + seedUnit(seed, 2) * 0.72;
            double height = -0.48 + seedUnit(seed, 3) * 1.62;
            double delay = index * 0.62 + seedUnit(seed, 4) * 0.24;
            POST_PHANTOMS.add(new PostPhantom(packet.actorId(), seed, slash,
                    seedUnit(seed, 5) < 0.5 ? -1.0 : 1.0, angle, radius, height, startedAt + delay,
                    slash ? 8.5 : 7.0));
        }
        // Trims from the front so the newest phantoms survive.
        if (POST_PHANTOMS.size() > MAX_POST_PHANTOMS) {
            POST_PHANTOMS.subList(0, POST_PHANTOMS.size() - MAX_POST_PHANTOMS).clear();
        }
    }

    /**
     * Draws in two passes at AFTER_PARTICLES. Sword item models are submitted first and flushed,
     * then a single VertexConsumer receives every coloured quad. The pose is translated by the
     * negative camera position so the helpers can pass world coordinates directly.
     */
    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        // ShaderCompat can veto this pass entirely, and among the remaining stages only
        // AFTER_PARTICLES draws.
        if (ShaderCompat.skipStage()) return;
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;
        Minecraft minecraft = Minecraft.m_91087_();
        ClientLevel level = minecraft.f_91073_;
        if (level == null) return;

        Vec3 cameraPos = minecraft.f_91063_.m_109153_().m_90583_();
        // Fractional time in ticks, used by every animation below, so motion is smooth between
        // ticks.
        double time = level.m_46467_() + event.getPartialTick();
        PoseStack pose = event.getPoseStack();
        MultiBufferSource.BufferSource bufferSource = FxBuffers.get();
        pose.m_85836_();
        pose.m_85837_(-cameraPos.f_82479_, -cameraPos.f_82480_, -cameraPos.f_82481_);
        List<VisibleSwordOwner> owners = new ArrayList<>();
        for (ClientTianshuState.Entry entry : ClientTianshuState.all()) {
            TianshuStatePacket packet = entry.packet();
            // Owners whose m_20238_ value against the camera exceeds 16 384 (128 squared) are
            // skipped for both passes.
            if (!(level.m_6815_(packet.entityId()) instanceof Player player)
                    || !player.m_6084_() || player.m_20238_(cameraPos) > 16_384.0) continue;
            // The guardian frame is sampled once per owner and reused in the quad pass.
            // GuardianLayout.sample advances its own clock, so a second call in the same frame
            // would see a zero time step.
            GuardianFrame frame = packet.guardianActive() && packet.guardianCurrent() > 0
                    ? guardianFrame(player, packet.guardianCurrent(), time) : null;
            owners.add(new VisibleSwordOwner(player, packet, frame));
            renderGuardianModels(pose, bufferSource, level, player, frame);
            renderFormationModels(pose, bufferSource, level, player, packet, time);
        }
        for (Stroke stroke : STROKES) renderStrokeModel(pose, bufferSource, level, stroke, time);
        for (PostPhantom phantom : POST_PHANTOMS) {
            renderPostPhantomModel(pose, bufferSource, level, phantom, time);
        }
        // Ends the model batch before the shared translucent consumer is fetched, so item geometry
        // and quads are not interleaved in one buffer.
        bufferSource.m_109911_();
        VertexConsumer buffer = bufferSource.m_6299_(RenderType.m_110502_());
        // One matrix serves all quads. It carries only the camera translation, because the helpers
        // pass world-space positions.
        Matrix4f matrix = pose.m_85850_().m_252922_();
        for (VisibleSwordOwner owner : owners) {
            Player player = owner.player;
            TianshuStatePacket packet = owner.state;
            renderGuardians(buffer, matrix, cameraPos, player, owner.guardianFrame, time);
            renderFormation(buffer, matrix, cameraPos, level, player, packet, time);
            // The lock marker is drawn only for the local player's own active formation with ticks
            // remaining and no guard shown.
            if (minecraft.f_91074_ != null
                    && player.m_19879_() == minecraft.f_91074_.m_19879_()
                    && packet.formationActive() && packet.remainingTicks() > 0
                    && !isVisualFormationGuarding(player, packet)) {
                renderLockMarker(buffer, matrix, cameraPos, level, packet, time);
            }
        }
        for (Stroke stroke : STROKES) renderStroke(buffer, matrix, cameraPos, stroke, time);
        for (PostPhantom phantom : POST_PHANTOMS) {
            renderPostPhantomEffect(buffer, matrix, cameraPos, level, phantom, time);
        }
        for (FormationAccent accent : FORMATION_ACCENTS) {
            renderFormationAccent(buffer, matrix, cameraPos, accent, time);
        }
        // The pop matches the push above. The final call ends the batch for the same RenderType
        // the quads were written to.
        pose.m_85849_();
        bufferSource.m_109912_(RenderType.m_110502_());
    }

    private static void renderGuardianModels(PoseStack pose, MultiBufferSource buffers, ClientLevel level,
                                             Player player, GuardianFrame frame) {
        // No frame means the guardian is inactive. Nearly vanished slots, scale 0.025 or less, are
        // skipped.
        if (frame == null) return;
        int index = 0;
        for (SwordSample sample : frame.samples) {
            if (sample.scale <= 0.025F) continue;
            // The model seed combines the player id and the slot order, so each guardian sword
            // gets a stable per-slot value.
            renderItemSword(pose, buffers, level, sample.center, sample.direction,
                    0.82F * sample.scale, sample.rollDegrees, player.m_19879_() * 31 + index++);
        }
    }

    private static void renderFormationModels(PoseStack pose, MultiBufferSource buffers, ClientLevel level,
                                              Player player, TianshuStatePacket packet, double time) {
        // Each sword renders at its interpolated position, facing and roll. Size is the outro
        // shrink times a readiness factor that dips to 0.84 right after a guard block and recovers
        // to 1.
        if (!packet.formationActive()) return;
        FormationVisualState formation = FORMATION_VISUALS.get(player.m_19879_());
        if (formation == null) return;
        float partial = Minecraft.m_91087_().m_91296_();
        for (FormationSwordVisual sword : formation.swords) {
            Vec3 center = sword.renderPosition(partial);
            Vec3 direction = sword.renderFacing(partial);
            float scale = formation.outroScale(sword.index, level.m_46467_() + partial);
            if (scale <= 0.025F) continue;
            float readiness = isVisualFormationGuarding(player, packet) ? 0.84F + sword.guardReadiness(time) * 0.16F : 1.0F;
            renderItemSword(pose, buffers, level, center, direction, 1.06F * scale * readiness,
                    sword.renderRoll(partial), player.m_19879_() * 67 + sword.index);
        }
    }

    private static void renderStrokeModel(PoseStack pose, MultiBufferSource buffers, ClientLevel level,
                                          Stroke stroke, double time) {
        // Only intercept and counter strokes have a physical sword model. Other visuals are drawn
        // purely as quads in renderStroke.
        if (time < stroke.startedAt) return;
        float progress = stroke.progress(time);
        if (stroke.visual == TianshuVisualPacket.Visual.GUARD_BLOCK) {
            SwordMotion motion = guardianInterceptMotion(stroke, progress);
            renderItemSword(pose, buffers, level, motion.center, motion.direction, 0.92F, 0.0F, (int) stroke.seed);
        } else if (stroke.visual == TianshuVisualPacket.Visual.GUARD) {
            SwordMotion motion = guardianCounterMotion(stroke, progress);
            renderItemSword(pose, buffers, level, motion.center, motion.direction, 0.96F, 0.0F, (int) stroke.seed);
        }
    }

    private static void renderPostPhantomModel(PoseStack pose, MultiBufferSource buffers, ClientLevel level,
                                               PostPhantom phantom, double time) {
        // A phantom whose actor is gone or dead is not drawn, but it stays in the list until it
        // expires in onTick.
        Entity entity = level.m_6815_(phantom.actorId);
        if (!(entity instanceof LivingEntity living) || !living.m_6084_()) return;
        PostPhantomSample sample = samplePostPhantom(phantom, entity, time);
        if (sample.scale <= 0.025F) return;
        renderItemSword(pose, buffers, level, sample.center, sample.direction,
                0.92F * sample.scale, sample.rollDegrees, (int) phantom.seed);
    }

    private static void renderItemSword(PoseStack pose, MultiBufferSource buffers, ClientLevel level,
                                        Vec3 center, Vec3 forward, float scale, float roll, int seed) {
        // Skips degenerate directions and scales of 0.01 or less. The model's local +Y is rotated
        // onto forward, then the roll and a fixed -45 degree turn are applied before scaling.
        if (forward.m_82556_() < 1.0e-6 || scale <= 0.01F) return;
        pose.m_85836_();
        pose.m_85837_(center.f_82479_, center.f_82480_, center.f_82481_);
        Vector3f target = new Vector3f((float) forward.f_82479_, (float) forward.f_82480_, (float) forward.f_82481_).normalize();
        pose.m_252781_(new Quaternionf().rotationTo(new Vector3f(0.0F, 1.0F, 0.0F), target));
        pose.m_252781_(Axis.f_252436_.m_252977_(roll));
        pose.m_252781_(Axis.f_252403_.m_252977_(-45.0F));
        pose.m_85841_(scale, scale, scale);
        Minecraft.m_91087_().m_91291_().m_269128_(guardianSwordModel(),
                ItemDisplayContext.FIXED, 15728880, OverlayTexture.f_118083_,
                pose, buffers, level, seed);
        pose.m_85849_();
    }

    private static ItemStack guardianSwordModel() {
        // Creating the stack on first use means the registered item is only resolved once
        // rendering needs it.
        if (guardianSwordModel.m_41619_()) guardianSwordModel = new ItemStack(MyMod.TIANSHU_EDICT_SWORD.get());
        return guardianSwordModel;
    }

    private static void renderGuardians(VertexConsumer buffer, Matrix4f matrix, Vec3 cameraPos,
                                        Player player, GuardianFrame frame, double time) {
        // The sigil and tethers follow the player's interpolated body yaw. forward is the
        // horizontal facing from that yaw, and side is forward turned 90 degrees in the horizontal
        // plane.
        if (frame == null) return;
        float partial = eventPartial(player);
        double yaw = Math.toRadians(Mth.m_14189_(partial, player.f_20884_, player.f_20883_));
        Vec3 forward = new Vec3(-Math.sin(yaw), 0.0, Math.cos(yaw));
        Vec3 side = new Vec3(-forward.f_82481_, 0.0, forward.f_82479_);
        Vec3 origin = player.m_20318_(partial).m_82520_(0.0, 1.18, 0.0);
        // The sigil stands 1.07 blocks behind the origin (1.12 back, then 0.05 forward), spanning
        // side and world up, and turns slowly with time.
        renderVerticalSigil(buffer, matrix, cameraPos, origin.m_82546_(forward.m_82490_(1.12))
                .m_82549_(forward.m_82490_(0.05)), side, 0.72, time * 0.018, 0.22F);
        for (SwordSample sample : frame.samples) {
            if (sample.scale <= 0.025F) continue;
            renderBlade(buffer, matrix, cameraPos, sample.center, sample.direction, 1.34, 0.13,
                    sample.scale * 0.42F);
            // Each tether ends 0.42 behind the origin, shifted sideways by phase × 0.28. Phases
            // run from -1 to 1, so handles spread at most 0.28 to either side.
            Vec3 handle = origin.m_82546_(forward.m_82490_(0.42)).m_82549_(side.m_82490_(sample.phase * 0.28));
            drawRibbon(buffer, matrix, cameraPos, sample.center.m_82546_(sample.direction.m_82490_(0.42)),
                    handle, 0.018, sample.scale * 0.30F);
        }
    }

    private record SwordMotion(Vec3 center, Vec3 direction) {
    }

    private record SwordSample(double phase, float scale, Vec3 center, Vec3 direction, float rollDegrees) {
    }

    private record GuardianFrame(List<SwordSample> samples) {
    }

    private record VisibleSwordOwner(Player player, TianshuStatePacket state, GuardianFrame guardianFrame) {
    }

    /**
     * Behaviour states of one formation sword. FormationSwordVisual.tick dispatches on them,
     * tickRoll picks a roll per state, and renderFormationTrail picks trail width from them.
     */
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

    private static void renderFormation(VertexConsumer consumer, Matrix4f pose, Vec3 cameraPos, ClientLevel level, Player player, TianshuStatePacket packet, double time) {
        // Draws the formation's quads. A guard ring is shown while guarding, an idle ring when
        // there is no target, the execution overlay while executing, and for each sword a trail
        // and any aim marker. The rings are suppressed once the formation is ending.
        if (!packet.formationActive()) {
            return;
        }
        FormationVisualState state = FORMATION_VISUALS.get(player.m_19879_());
        if (state == null) {
            return;
        }
        float partialTick = Minecraft.m_91087_().m_91296_();
        Vec3 center = player.m_20318_(partialTick).m_82520_(0.0, 1.05, 0.0);

        if (isVisualFormationGuarding(player, packet) && !state.isEnding()) {
            renderFormationGuardRing(consumer, pose, cameraPos, center, state, time);
        } else if (packet.targetEntityId() < 0 && !state.isEnding()) {
            renderHorizontalRing(consumer, pose, cameraPos, center, 2.72, 0.0,
                    0.025, 0.22F, 1.0F, 0.72F, 0.12F);
        }

        if (state.executing()) {
            renderGrandExecution(consumer, pose, cameraPos, state, partialTick, time);
        }

        for (FormationSwordVisual sword : state.swords) {
            Vec3 pos = sword.renderPosition(partialTick);
            // Trails appear only above a per-tick speed of 0.065, so hovering swords leave no
            // streak.
            if (sword.velocity.m_82553_() > 0.065) {
                renderFormationTrail(consumer, pose, cameraPos, sword, pos, state.outroScale(sword.index, time));
            }
            // Aiming swords show a small ring 0.66 ahead along their facing, plus a flash once a
            // dash has been requested.
            if (sword.state == FormationSwordState.AIMING) {
                Vec3 t = pos.m_82549_(sword.renderFacing(partialTick).m_82490_(0.66));
                renderOrientedRing(consumer, pose, cameraPos, t, sword.renderFacing(partialTick), 0.12, 0.0,
                        0.018, 0.52F, 1.0F, 0.9F, 0.52F);
                if (sword.dashRequested) {
                    renderFormationAimFlash(consumer, pose, cameraPos, sword, t, time);
                }
            }
        }
    }

    private static boolean isVisualFormationGuarding(Player player, TianshuStatePacket packet) {
        // Same rule onTick uses: the server flag, or for the local player the pending guard
        // request from input.
        return packet.formationGuarding()
                || player == Minecraft.m_91087_().f_91074_
                        && TianshuClientInputHandler.isFormationGuardRequested();
    }

    private static void renderFormationAimFlash(VertexConsumer consumer, Matrix4f pose, Vec3 cameraPos,
            FormationSwordVisual sword, Vec3 target, double time) {
        // The cross sits in the plane perpendicular to the facing. pulse swings between 0.60 and
        // 0.84, giving half-lengths of 0.21 to 0.234 and alpha of 0.59 to 0.66.
        Vec3 dir = sword.facing.m_82541_();
        Vec3 side = perpendicular(dir);
        Vec3 up = dir.m_82537_(side).m_82541_();
        double age = Math.max(0.0, time - sword.stateStartedAt);
        double pulse = 0.72 + Math.sin(age * 2.45 + sword.orbitSeed) * 0.12;
        double length = 0.15 + pulse * 0.10;
        float alpha = (float) (0.42 + pulse * 0.28);
        drawColoredRibbon(consumer, pose, cameraPos,
                target.m_82546_(side.m_82490_(length)), target.m_82549_(side.m_82490_(length)),
                0.014, alpha, 1.0F, 0.94F, 0.68F);
        drawColoredRibbon(consumer, pose, cameraPos,
                target.m_82546_(up.m_82490_(length)), target.m_82549_(up.m_82490_(length)),
                0.014, alpha, 1.0F, 0.76F, 0.18F);
        renderOrientedRing(consumer, pose, cameraPos, target, dir,
                0.27 - pulse * 0.05, age * 0.22, 0.016, alpha * 0.64F, 1.0F, 0.84F, 0.34F);
    }

    private static void renderFormationGuardRing(VertexConsumer consumer, Matrix4f pose, Vec3 cameraPos,
            Vec3 center, FormationVisualState state, double time) {
        // Two counter-rotating rings around the owner share a slow pulse between 0.66 and 0.90.
        float pulse = 0.78F + 0.12F * Mth.m_14031_((float) time * 0.18F);
        renderHorizontalRing(consumer, pose, cameraPos, center.m_82520_(0.0, 0.08, 0.0),
                2.9, time * 0.025, 0.022, 0.24F * pulse, 0.58F, 0.94F, 1.0F);
        renderHorizontalRing(consumer, pose, cameraPos, center.m_82520_(0.0, 0.06, 0.0),
                2.68, -time * 0.018, 0.012, 0.16F * pulse, 1.0F, 0.86F, 0.38F);
        float partialTick = Minecraft.m_91087_().m_91296_();
        for (FormationSwordVisual sword : state.swords) {
            Vec3 pos = sword.renderPosition(partialTick);
            // Each sword's outward direction is its horizontal offset from the centre. A sword
            // sitting exactly on the centre has none and is skipped.
            Vec3 outward = new Vec3(pos.f_82479_ - center.f_82479_, 0.0, pos.f_82481_ - center.f_82481_);
            if (outward.m_82556_() < 1.0E-6) {
                continue;
            }
            Vec3 outDir = outward.m_82541_();
            // Readiness is 0 right after a block and 1 once 25 ticks pass. It scales the blade
            // glow, the gate ribbon and the small ring under the sword.
            float readiness = sword.guardReadiness(time);
            float gateAlpha = 0.10F + readiness * 0.52F;
            renderFormationGuardBlade(consumer, pose, cameraPos, pos, outDir, 0.18F + readiness * 0.34F);
            drawColoredRibbon(consumer, pose, cameraPos, pos.m_82546_(outDir.m_82490_(0.27)),
                    pos.m_82549_(outDir.m_82490_(0.46)), 0.018 + readiness * 0.018, gateAlpha,
                    0.62F + readiness * 0.30F, 0.92F, 1.0F);
            renderHorizontalRing(consumer, pose, cameraPos, pos.m_82520_(0.0, -0.12, 0.0),
                    0.11 + readiness * 0.08, time * (0.08 + sword.index * 0.004), 0.012,
                    gateAlpha * 0.72F, 0.74F, 0.96F, 1.0F);
        }
    }

    private static void renderFormationGuardBlade(VertexConsumer consumer, Matrix4f pose, Vec3 cameraPos,
            Vec3 center, Vec3 dir, float energy) {
        // Three stacked diamond layers that narrow from a faint wide halo to a bright core, all
        // 1.48 long.
        renderBladeLayer(consumer, pose, cameraPos, center, dir, 1.48, 0.24, energy * 0.20F, 0.28F, 0.82F, 1.0F);
        renderBladeLayer(consumer, pose, cameraPos, center, dir, 1.48, 0.13, energy * 0.66F, 0.62F, 0.96F, 1.0F);
        renderBladeLayer(consumer, pose, cameraPos, center, dir, 1.48, 0.065, energy, 0.94F, 1.0F, 1.0F);
    }

    private static void renderGrandExecution(VertexConsumer consumer, Matrix4f pose, Vec3 cameraPos,
            FormationVisualState state, float partialTick, double time) {
        // Execution overlay timeline: charge builds over 14 ticks, beams ramp from 14 to 24, and
        // everything fades during 24 to 26. At age 19, charge is 1 and recover is smooth(0.5) =
        // 0.5.
        double age = state.executionAge(time);
        final int CHARGE = 14;
        final int FORMATION_EXECUTION_TICKS = 24;
        // Drawing stops at age 26, which is also when tickExecution stops following the target's
        // position.
        if (age >= FORMATION_EXECUTION_TICKS + 2) {
            return;
        }
        Vec3 target = state.executionCenter(partialTick);
        double radius = state.executionRadius;

        float charge = smooth((float) Mth.m_14008_(age / (double) CHARGE, 0.0, 1.0));
        float recover = smooth((float) Mth.m_14008_((age - CHARGE)
                / (double) (FORMATION_EXECUTION_TICKS - CHARGE), 0.0, 1.0));
        float fadeOut = age < FORMATION_EXECUTION_TICKS
                ? 1.0F
                : 1.0F - (float) Mth.m_14008_((age - FORMATION_EXECUTION_TICKS) / 2.0, 0.0, 1.0);

        // While charging, the outer ring contracts from 1.25 to 1.0 of the radius and the inner
        // one from 0.86 to 0.74.
        renderHorizontalRing(consumer, pose, cameraPos, target.m_82520_(0.0, -0.05, 0.0),
                radius * (1.25 - 0.25 * charge), time * 0.02, 0.030, 0.30F * charge * fadeOut, 1.0F, 0.78F, 0.22F);
        renderHorizontalRing(consumer, pose, cameraPos, target.m_82520_(0.0, -0.08, 0.0),
                radius * (0.86 - 0.12 * charge), -time * 0.03, 0.016, 0.22F * charge * fadeOut, 1.0F, 0.92F, 0.62F);

        // Before tick 14 only the charging rings show.
        if (recover <= 0.0F) {
            return;
        }
        for (FormationSwordVisual sword : state.swords) {
            // Beams run from a point 0.66 ahead of each sword to the interpolated target centre,
            // with a wide faint layer under a thin bright core.
            Vec3 swordPos = sword.renderPosition(partialTick)
                    .m_82549_(sword.renderFacing(partialTick).m_82490_(0.66));
            float beamAlpha = recover * fadeOut;
            drawColoredRibbon(consumer, pose, cameraPos, swordPos, target, 0.05 * beamAlpha,
                    beamAlpha * 0.22F, 1.0F, 0.50F, 0.06F);
            drawColoredRibbon(consumer, pose, cameraPos, swordPos, target, 0.012 + 0.006 * beamAlpha,
                    beamAlpha * 0.85F, 1.0F, 0.90F, 0.55F);
            renderOrientedRing(consumer, pose, cameraPos, swordPos, sword.renderFacing(partialTick),
                    0.16 + 0.06 * Math.sin(time * 0.9 + sword.orbitSeed), time * 0.2, 0.014,
                    beamAlpha * 0.70F, 1.0F, 0.86F, 0.40F);
        }

        // Rings around the target face the camera
        Vec3 toCamera = cameraPos.m_82546_(target);
        // A camera directly at the target would give no direction, so +Z is used instead.
        Vec3 normal = toCamera.m_82556_() < 1.0E-6 ? new Vec3(0.0, 0.0, 1.0) : toCamera.m_82541_();
        for (int i = 0; i < 3; i++) {
            // Three rings cycle with a phase offset of a third each, and a period of about 9.1
            // ticks (1/0.11). Each shrinks from 0.62 of the radius toward 0.18 and is brightest
            // midway.
            double t = (age * 0.11 + i / 3.0) % 1.0;
            renderOrientedRing(consumer, pose, cameraPos, target, normal,
                    Mth.m_14139_(t, radius * 0.62, 0.18) * (1.0 - 0.35 * recover),
                    time * 0.05 + i, 0.020 + 0.02 * (1.0 - t),
                    (float) (Math.sin(t * Math.PI) * 0.75) * recover * fadeOut, 1.0F, 0.80F, 0.30F);
        }

        // right and up span the plane facing the camera. When the view is vertical the cross with
        // world up vanishes, and perpendicular() supplies another axis.
        Vec3 right = normal.m_82537_(new Vec3(0.0, 1.0, 0.0));
        if (right.m_82556_() < 1.0E-5) {
            right = perpendicular(normal);
        }
        right = right.m_82541_();
        Vec3 up = right.m_82537_(normal).m_82541_();
        double reach = 0.18 + 0.32 * recover + 0.05 * Math.sin(time * 1.3);
        renderPierceSpike(consumer, pose, cameraPos, target, right, reach * 1.6, 0.55F * recover * fadeOut);
        renderPierceSpike(consumer, pose, cameraPos, target, up, reach * 1.3, 0.55F * recover * fadeOut);
    }

    private static void renderGrandExecutionBurst(VertexConsumer consumer, Matrix4f pose, Vec3 cameraPos,
            Stroke stroke, double time) {
        // Burst timeline relative to the strike: flash spikes over 0 to 5 ticks, ring burst over 0
        // to 9, light column over 2 to 14, and a converging sword wave over 7 to 18, which matches
        // the 18-tick stroke.
        double age = time - stroke.startedAt;
        if (age < 0.0) {
            return;
        }
        Vec3 target = stroke.origin;
        Vec3 toCamera = cameraPos.m_82546_(target);
        Vec3 normal = toCamera.m_82556_() < 1.0E-6 ? new Vec3(0.0, 0.0, 1.0) : toCamera.m_82541_();
        Vec3 right = normal.m_82537_(new Vec3(0.0, 1.0, 0.0));
        if (right.m_82556_() < 1.0E-5) {
            right = perpendicular(normal);
        }
        right = right.m_82541_();
        Vec3 up = right.m_82537_(normal).m_82541_();

        float flash = Mth.m_14036_((float) (age / 5.0), 0.0F, 1.0F);
        if (flash < 1.0F) {
            float flashAlpha = 1.0F - flash;
            double flashLen = 0.6 + 2.6 * Math.sqrt(flash);
            for (int i = 0; i < 4; i++) {
                // Four spikes spread across half a turn in 45-degree steps, so each drawn spike
                // also covers its opposite. A seed-based offset of up to 0.7 rad varies the
                // orientation, and odd spikes are 55 percent as long.
                double angle = Math.PI * i / 4.0 + (stroke.seed & 7L) * 0.1;
                Vec3 dir = right.m_82490_(Math.cos(angle)).m_82549_(up.m_82490_(Math.sin(angle)));
                renderPierceSpike(consumer, pose, cameraPos, target, dir,
                        flashLen * (i % 2 == 0 ? 1.0 : 0.55), flashAlpha);
            }
        }

        // The ring grows on an ease-out curve while its alpha falls linearly to 0 at 9 ticks. The
        // small constant width added keeps it visible until alpha ends it.
        float burstProgress = easeOutCubic(Mth.m_14036_((float) (age / 9.0), 0.0F, 1.0F));
        float burstAlpha = 1.0F - Mth.m_14036_((float) (age / 9.0), 0.0F, 1.0F);
        renderOrientedRing(consumer, pose, cameraPos, target, normal,
                0.40 + 3.4 * burstProgress, age * 0.04, 0.09 * burstAlpha + 0.010,
                burstAlpha * 0.90F, 1.0F, 0.80F, 0.28F);
        renderHorizontalRing(consumer, pose, cameraPos, target,
                0.60 + 5.2 * burstProgress, -age * 0.03, 0.07 * burstAlpha + 0.010,
                burstAlpha * 0.70F, 1.0F, 0.92F, 0.62F);

        // The column starts fully on and fades out between ticks 2 and 14. It spans from 1.6 below
        // the target to 4.5 to 7.5 above.
        float column = 1.0F - smooth(Mth.m_14036_((float) ((age - 2.0) / 12.0), 0.0F, 1.0F));
        if (column > 0.01F) {
            Vec3 base = target.m_82520_(0.0, -1.6, 0.0);
            Vec3 topTarget = target.m_82520_(0.0, 4.5 + 3.0 * burstProgress, 0.0);
            drawTaperedRibbon(consumer, pose, cameraPos, base, topTarget, 0.42 * column,
                    0.0, column * 0.35F, 1.0F, 0.55F, 0.08F);
            drawTaperedRibbon(consumer, pose, cameraPos, base, topTarget, 0.12 * column,
                    0.0, column * 1.0F, 1.0F, 0.96F, 0.80F);
        }

        // Between ticks 7 and 18 two rings contract toward the centre, with alpha following a sine
        // hump that peaks at tick 12.5.
        float swordWaveProgress = Mth.m_14036_((float) ((age - 7.0) / 11.0), 0.0F, 1.0F);
        if (swordWaveProgress > 0.0F && swordWaveProgress < 1.0F) {
            float waveAlpha = (float) Math.sin(swordWaveProgress * Math.PI) * 0.85F;
            for (int i = 0; i < 2; i++) {
                renderOrientedRing(consumer, pose, cameraPos, target, normal,
                        Mth.m_14139_(easeInCubic(swordWaveProgress), 2.4 - i * 0.8 , 0.05),
                        -age * 0.08 + i, 0.025, waveAlpha, 1.0F, 0.86F, 0.42F);
            }
            renderPierceSpike(consumer, pose, cameraPos, target, right,
                    0.5 * (1.0 - swordWaveProgress) + 0.08, waveAlpha);
            renderPierceSpike(consumer, pose, cameraPos, target, up,
                    0.4 * (1.0 - swordWaveProgress) + 0.06, waveAlpha);
        }
    }

    private static void renderFormationAccent(VertexConsumer consumer, Matrix4f pose, Vec3 cameraPos,
            FormationAccent accent, double time) {
        // STREAK and PIERCE have their own renderers. Of the rest, LAUNCH and GUARD return early,
        // so the code after the GUARD block draws BRAKE.
        if (accent.kind == FormationAccentKind.STREAK) {
            renderFormationStreak(consumer, pose, cameraPos, accent, time);
            return;
        }
        if (accent.kind == FormationAccentKind.PIERCE) {
            renderFormationPierce(consumer, pose, cameraPos, accent, time);
            return;
        }
        // A shared fade of 1 - smooth(progress). side and up complete an orthonormal frame around
        // the accent direction.
        float progress = accent.progress(time);
        float alpha = 1.0F - smooth(progress);
        Vec3 dir = accent.direction.m_82541_();
        Vec3 side = perpendicular(dir);
        Vec3 up = dir.m_82537_(side).m_82541_();

        if (accent.kind == FormationAccentKind.LAUNCH) {
            // LAUNCH is a flare that reaches from 0.15 behind the point to up to 0.9 ahead, plus a
            // ring that widens from 0.18 to 0.48.
            drawColoredRibbon(consumer, pose, cameraPos, accent.position.m_82546_(dir.m_82490_(0.15)),
                    accent.position.m_82549_(dir.m_82490_(0.22 + progress * 0.68)),
                    0.10 * alpha + 0.018, alpha * 0.88F, 1.0F, 0.77F, 0.16F);
            renderOrientedRing(consumer, pose, cameraPos, accent.position, dir,
                    0.18 + progress * 0.30, progress * 0.72, 0.035, alpha * 0.82F, 1.0F, 0.93F, 0.58F);
            return;
        }

        if (accent.kind == FormationAccentKind.GUARD) {
            // GUARD rings expand from 0.20 to 1.02 while four spokes reach outward to the ring.
            double spread = 0.20 + progress * 0.82;
            renderOrientedRing(consumer, pose, cameraPos, accent.position, accent.direction, spread,
                    progress * 1.35, 0.052 * (1.0 - progress * 0.62), alpha * 0.92F, 0.58F, 0.95F, 1.0F);
            renderOrientedRing(consumer, pose, cameraPos, accent.position, accent.direction, spread * 0.68,
                    -progress * 1.80, 0.022, alpha * 0.72F, 1.0F, 0.86F, 0.34F);
            for (int i = 0; i < 4; i++) {
                double angle = 6.2831855F * i / 4.0 + progress * 0.52;
                Vec3 offsetDir = side.m_82490_(Math.cos(angle)).m_82549_(up.m_82490_(Math.sin(angle)));
                drawColoredRibbon(consumer, pose, cameraPos, accent.position.m_82549_(offsetDir.m_82490_(spread * 0.34)),
                        accent.position.m_82549_(offsetDir.m_82490_(spread)), 0.026, alpha * 0.78F,
                        0.74F, 0.97F, 1.0F);
            }
            return;
        }

        // BRAKE draws a shrinking orange nova and a widening cross in the plane across the motion.
        double nova = 0.16 + progress * 0.56;
        renderOrientedRing(consumer, pose, cameraPos, accent.position, dir, nova,
                -progress * 0.88, 0.045 * (1.0 - progress * 0.55), alpha * 0.92F, 1.0F, 0.72F, 0.10F);
        double spread = 0.17 + progress * 0.34;
        drawColoredRibbon(consumer, pose, cameraPos, accent.position.m_82546_(side.m_82490_(spread)),
                accent.position.m_82549_(side.m_82490_(spread)), 0.028, alpha * 0.72F, 1.0F, 0.95F, 0.68F);
        drawColoredRibbon(consumer, pose, cameraPos, accent.position.m_82546_(up.m_82490_(spread)),
                accent.position.m_82549_(up.m_82490_(spread)), 0.028, alpha * 0.72F, 1.0F, 0.82F, 0.24F);
    }

    private static void renderFormationStreak(VertexConsumer consumer, Matrix4f matrix, Vec3 cameraPos, FormationAccent accent, double time) {
        // The head grows at 2.9 per tick from 0.4, capped at the accent length. After 2.2 ticks
        // the tail chases it. With duration 11 at age 6.6, flightProgress is smooth(0.5) = 0.5 and
        // the tail sits at 41 percent of the head.
        double age = time - accent.startedAt;
        if (age < 0 || accent.length <= 0.05) {
            return;
        }
        Vec3 direction = accent.direction;

        double head = Math.min(accent.length, 0.4 + age * 2.9);
        float flightProgress = smooth((float)((age - 2.2) / (accent.duration - 2.2)));
        double tail = head * 0.82 * flightProgress;
        float fade = 1.0f - flightProgress;
        // smooth clamps, so before 2.2 ticks flightProgress is 0 and fade is 1. Once the tail
        // nearly reaches the head, nothing is drawn.
        if (fade <= 0.01f || head - tail < 0.05) {
            return;
        }

        double radiusScale = 0.3 + 0.7 * fade;
        Vec3 tailPoint = accent.position.m_82549_(direction.m_82490_(tail));
        Vec3 headPoint = accent.position.m_82549_(direction.m_82490_(head));

        // Seven sections with a sine profile that reaches full width near 85 percent of the length
        // (1/1.18). The last section's tip width is cut to 45 percent.
        final int SECTIONS = 7;
        Vec3 a = tailPoint;
        for (int i = 1; i <= SECTIONS; i++) {
            double fraction = (double) i / SECTIONS;
            Vec3 b = tailPoint.m_165921_(headPoint, fraction);

            double shapeA = Math.sin(Math.min(1.0, (double)(i - 1) / SECTIONS * 1.18) * Math.PI * 0.5);
            double shapeB = Math.sin(Math.min(1.0, fraction * 1.18) * Math.PI * 0.5);

            if (i == SECTIONS) {
                shapeB *= 0.45;
            }

            drawTaperedRibbon(consumer, matrix, cameraPos, a, b, 0.30 * radiusScale * shapeA, 0.30 * radiusScale * shapeB, fade * 0.22f, 1.0f, 0.42f, 0.05f);

            drawTaperedRibbon(consumer, matrix, cameraPos, a, b, 0.10 * radiusScale * shapeA, 0.10 * radiusScale * shapeB, fade * 0.86f, 1.0f, 0.78f, 0.22f);

            drawTaperedRibbon(consumer, matrix, cameraPos, a, b, 0.028 * shapeA + 0.006, 0.028 * shapeB + 0.006, fade, 1.0f, 0.98f, 0.88f);

            a = b;
        }

        // The two thin spine lines are skipped when the head is beyond 48 blocks, judged by the
        // squared comparison.
        if (cameraPos.m_82557_(headPoint) > 48.0 * 48.0) {
            return;
        }

        Vec3 center = tailPoint.m_82549_(headPoint).m_82490_(0.5);
        // Computed from the camera offset crossed with the streak direction, so the spine lines
        // flank the streak as seen from the camera. The spacing widens from 0.24 to 0.34 during
        // flight.
        Vec3 side = cameraPos.m_82546_(center).m_82537_(direction);
        if (side.m_82556_() < 1.0e-6) {
            side = perpendicular(direction);
        }
        side = side.m_82541_().m_82490_(0.24 + 0.10 * flightProgress);

        float spineAlpha = fade * fade * 0.40f;
        Vec3 spineTail = tailPoint.m_165921_(headPoint, 0.30);
        Vec3 spineHead = tailPoint.m_165921_(headPoint, 0.88);
        drawTaperedRibbon(consumer, matrix, cameraPos, spineTail.m_82549_(side), spineHead.m_82549_(side), 0, 0.016, spineAlpha, 1.0f, 0.86f, 0.46f);
        drawTaperedRibbon(consumer, matrix, cameraPos, spineTail.m_82546_(side), spineHead.m_82546_(side), 0, 0.016, spineAlpha, 1.0f, 0.86f, 0.46f);
    }

    private static void renderFormationPierce(VertexConsumer consumer, Matrix4f matrix, Vec3 cameraPos, FormationAccent accent, double time) {
        if (time < accent.startedAt) {
            return;
        }
        float progress = accent.progress(time);
        Vec3 hit = accent.position;
        Vec3 direction = accent.direction;
        Vec3 tangent = perpendicular(direction);
        Vec3 local = direction.m_82537_(tangent).m_82541_();
        // Camera-facing spikes show only during the first 45 percent of progress and shrink from
        // 1.08 to 0.16.
        float shockProgress = Mth.m_14036_(progress / 0.45f, 0.0f, 1.0f);
        if (shockProgress < 1.0f) {
            Vec3 towardCamera = cameraPos.m_82546_(hit);
            Vec3 towardCameraUnit = towardCamera.m_82556_() < 1.0e-6 ? new Vec3(0, 0, 1) : towardCamera.m_82541_();
            Vec3 worldUp = towardCameraUnit.m_82537_(new Vec3(0, 1, 0));
            if (worldUp.m_82556_() < 1.0e-5) {
                worldUp = perpendicular(towardCameraUnit);
            }
            worldUp = worldUp.m_82541_();
            Vec3 facingRight = worldUp.m_82537_(towardCameraUnit).m_82541_();
            float shockFade = 1.0f - shockProgress;
            double spikeBase = 0.16 + 0.92 * Math.sqrt(1.0 - shockProgress);
            renderPierceSpike(consumer, matrix, cameraPos, hit, worldUp, spikeBase, shockFade);
            renderPierceSpike(consumer, matrix, cameraPos, hit, facingRight, spikeBase * 0.78, shockFade);
            Vec3 diagonalA = worldUp.m_82549_(facingRight).m_82541_();
            Vec3 diagonalB = worldUp.m_82546_(facingRight).m_82541_();
            renderPierceSpike(consumer, matrix, cameraPos, hit, diagonalA, spikeBase * 0.36, shockFade * 0.70f);
            renderPierceSpike(consumer, matrix, cameraPos, hit, diagonalB, spikeBase * 0.36, shockFade * 0.70f);
        }
        // The ring follows an ease-out expansion. Fade uses (1 - progress)^1.4, which drops faster
        // near the end than a linear fade.
        float ease = easeOutCubic(progress);
        float fade = (float) Math.pow(1.0f - progress, 1.4);
        renderOrientedRing(consumer, matrix, cameraPos, hit, direction, 0.24 + 1.02 * ease, accent.swordIndex * 0.70, 0.07 * (1.0 - progress) + 0.008, fade * 0.90f, 1.0f, 0.82f, 0.30f);
        // Beyond 48 blocks only the shock spikes and the first ring are drawn.
        if (cameraPos.m_82557_(hit) > 48.0 * 48.0) {
            return;
        }
        renderOrientedRing(consumer, matrix, cameraPos, hit.m_82549_(direction.m_82490_(0.45)), direction, 0.14 + 0.66 * ease, -accent.swordIndex * 0.90, 0.035 * (1.0 - progress) + 0.006, fade * 0.62f, 1.0f, 0.96f, 0.78f);
        Vec3 coreOrigin = hit.m_82549_(direction.m_82490_(0.22));
        // Six shards fan out around the direction, alternating long and short, with their angles
        // offset by sword index.
        for (int i = 0; i < 6; i++) {
            double angle = i * ((float) Math.PI * 2.0F) / 6.0 + accent.swordIndex * 0.73 + i % 2 * 0.21;
            double radiusScale = i % 2 == 0 ? 0.52 : 0.34;
            Vec3 crossAxis = tangent.m_82490_(Math.cos(angle) * radiusScale);
            Vec3 verticalAxis = local.m_82490_(Math.sin(angle) * radiusScale);
            Vec3 shardDirection = direction.m_82549_(crossAxis).m_82549_(verticalAxis).m_82541_();
            double tipLength = 0.18 + (i % 2 == 0 ? 1.55 : 1.10) * ease;
            // The tail follows the tip once the tip passes 0.75 and drifts further with progress.
            // Shards shorter than 0.04 are skipped.
            double tailLength = Math.max(0.0, tipLength - 0.75) + progress * 0.55;
            if (tipLength - tailLength < 0.04) {
                continue;
            }
            Vec3 tail = coreOrigin.m_82549_(shardDirection.m_82490_(tailLength));
            Vec3 tip = coreOrigin.m_82549_(shardDirection.m_82490_(tipLength));
            float shardAlpha = (1.0f - progress) * 0.85f;
            drawTaperedRibbon(consumer, matrix, cameraPos, tail, tip, 0, 0.042 * (1.0 - progress) + 0.008, shardAlpha, 1.0f, 0.72f, 0.18f);
            drawTaperedRibbon(consumer, matrix, cameraPos, tail, tip, 0, 0.014, shardAlpha, 1.0f, 0.96f, 0.80f);
        }
    }

    private static void renderPierceSpike(VertexConsumer consumer, Matrix4f matrix, Vec3 cameraPos, Vec3 hit, Vec3 axis, double length, float fade) {
        // Two halves taper to points at both ends and are widest at the hit point, drawn as a
        // faint wide halo under a bright core. Both widths include a small floor so the spike
        // stays visible as fade drops.
        Vec3 delta = axis.m_82490_(length);
        double lineWidth = 0.085 * fade + 0.020;
        double coreWidth = 0.030 * fade + 0.008;
        drawTaperedRibbon(consumer, matrix, cameraPos, hit.m_82546_(delta), hit, 0, lineWidth, fade * 0.30f, 1.0f, 0.58f, 0.10f);
        drawTaperedRibbon(consumer, matrix, cameraPos, hit, hit.m_82549_(delta), lineWidth, 0, fade * 0.30f, 1.0f, 0.58f, 0.10f);
        drawTaperedRibbon(consumer, matrix, cameraPos, hit.m_82546_(delta), hit, 0, coreWidth, fade, 1.0f, 0.97f, 0.82f);
        drawTaperedRibbon(consumer, matrix, cameraPos, hit, hit.m_82549_(delta), coreWidth, 0, fade, 1.0f, 0.97f, 0.82f);
    }

    private static void renderLockMarker(VertexConsumer consumer, Matrix4f matrix, Vec3 cameraPos, ClientLevel level, TianshuStatePacket packet, double time) {
        // The locked target gets a solid box with a vertical beacon. A lock candidate gets a
        // looser box while there is no lock or the handler reports a switch away from the current
        // one.
        int lockedTarget = packet.targetEntityId();
        int candidate = TianshuClientInputHandler.lockCandidateEntityId();
        boolean switching = TianshuClientInputHandler.isSwitchingFrom(lockedTarget);
        boolean preserving = TianshuClientInputHandler.isInFocusGrace(lockedTarget);
        Entity entity = lockedTarget < 0 ? null : level.m_6815_(lockedTarget);
        if (entity instanceof LivingEntity living && living.m_6084_()) {
            // While the focus grace period holds, alpha pulses between 0.36 and 0.72 and the
            // colour turns more orange.
            float alpha = preserving ? 0.54f + 0.18f * Mth.m_14031_((float) time * 0.85f) : 0.92f;
            renderEntityLockBox(consumer, matrix, cameraPos, living, 0.18, alpha, 1.0f, preserving ? 0.48f : 0.68f, preserving ? 0.12f : 0.06f, time, true);
        }
        if (candidate >= 0 && (lockedTarget < 0 || switching) && level.m_6815_(candidate) instanceof LivingEntity living && living.m_6084_()) {
            // With no current lock the candidate is shown fully. Otherwise its box shrinks from
            // 0.62 to 0.22 inflation as the handler's progress rises.
            float progress = lockedTarget < 0 ? 1.0f : TianshuClientInputHandler.lockCandidateProgress((long) time);
            double inflate = Mth.m_14139_(progress, 0.62, 0.22);
            renderEntityLockBox(consumer, matrix, cameraPos, living, inflate, 0.46f + progress * 0.38f, 1.0f, 0.92f, 0.48f, -time, false);
        }
    }

    private static void renderEntityLockBox(VertexConsumer consumer, Matrix4f matrix, Vec3 cameraPos, LivingEntity entity, double inflate, float alpha, float red, float green, float blue, double time, boolean pulse) {
        // Vertical inflation is 65 percent of the horizontal one, but at least 0.10.
        AABB box = entity.m_20191_().m_82377_(inflate, Math.max(0.10, inflate * 0.65), inflate);
        Vec3[] points = new Vec3[]{new Vec3(box.f_82288_, box.f_82289_, box.f_82290_), new Vec3(box.f_82291_, box.f_82289_, box.f_82290_), new Vec3(box.f_82291_, box.f_82289_, box.f_82293_), new Vec3(box.f_82288_, box.f_82289_, box.f_82293_), new Vec3(box.f_82288_, box.f_82292_, box.f_82290_), new Vec3(box.f_82291_, box.f_82292_, box.f_82290_), new Vec3(box.f_82291_, box.f_82292_, box.f_82293_), new Vec3(box.f_82288_, box.f_82292_, box.f_82293_)};
        // Points 0 to 3 form the bottom face and 4 to 7 the top face in the same order, so these
        // twelve pairs are the four bottom edges, four top edges and four uprights.
        for (int[] edge : new int[][]{
                {0, 1}, {1, 2}, {2, 3}, {3, 0},
                {4, 5}, {5, 6}, {6, 7}, {7, 4},
                {0, 4}, {1, 5}, {2, 6}, {3, 7}
        }) {
            drawColoredRibbon(consumer, matrix, cameraPos, points[edge[0]], points[edge[1]], pulse ? 0.035 : 0.022, alpha, red, green, blue);
        }
        Vec3 markerCenter = new Vec3((box.f_82288_ + box.f_82291_) * 0.5, box.f_82292_ + 0.28, (box.f_82290_ + box.f_82293_) * 0.5);
        // The ring floats 0.28 above the box, sized from the larger horizontal extent but at least
        // 0.55. Locked and candidate rings spin in opposite directions.
        renderHorizontalRing(consumer, matrix, cameraPos, markerCenter, Math.max(0.55, Math.max(box.m_82362_(), box.m_82385_()) * 0.64), time * (pulse ? 0.075 : -0.05), pulse ? 0.055 : 0.035, alpha, red, green, blue);
        if (pulse) {
            Vec3 floor = markerCenter.m_82520_(0, 0.12, 0);
            Vec3 top = markerCenter.m_82520_(0, 1.25 + Math.sin(time * 0.18) * 0.12, 0);
            drawColoredRibbon(consumer, matrix, cameraPos, floor, top, 0.055, 0.72f, red, green, blue);
        }
    }

    private static void renderStroke(VertexConsumer consumer, Matrix4f matrix, Vec3 cameraPos, Stroke stroke, double time) {
        if (time < stroke.startedAt) {
            return;
        }
        float progress = stroke.progress(time);
        // Strokes stay fully visible until progress 0.48, then fade linearly to 0. At progress
        // 0.74 outroFade is 0.5.
        float outroFade = 1.0f - Mth.m_14036_((progress - 0.48f) / 0.52f, 0.0f, 1.0f);
        switch (stroke.visual) {
            // First-person combat and formation command visuals draw nothing here.
            case L1, L2, R1, R2, R3, R4, FORMATION_PREPARE, FORMATION_DASH, FORMATION_GUARD_BLOCK, EXECUTION_BEGIN -> {
            }
            case HIT -> renderBurst(consumer, matrix, cameraPos, stroke, progress, outroFade);
            case GUARD -> renderGuardianCounter(consumer, matrix, cameraPos, stroke, progress, outroFade);
            case GUARD_BLOCK -> renderGuardianIntercept(consumer, matrix, cameraPos, stroke, progress, outroFade);
            case FORMATION_START -> renderFormationOpening(consumer, matrix, cameraPos, stroke, progress, outroFade);
            case EXECUTION_STRIKE -> renderGrandExecutionBurst(consumer, matrix, cameraPos, stroke, time);
            // Of the visuals handle actually stores, EXECUTION is the one that reaches this thrust
            // renderer.
            default -> renderThrust(consumer, matrix, cameraPos, stroke, progress, outroFade);
        }
    }

    private static void renderFormationTrail(VertexConsumer consumer, Matrix4f matrix, Vec3 cameraPos, FormationSwordVisual visual, Vec3 head, float alpha) {
        if (alpha <= 0.01f) {
            return;
        }
        // Trail width and brightness depend on the state: dash and intercept are widest and
        // brightest, repositioning states are medium, and orbiting or standby is faint.
        boolean fastDash = visual.state == FormationSwordState.DASHING || visual.state == FormationSwordState.GUARD_INTERCEPT;
        boolean repositioning = visual.state == FormationSwordState.RETARGETING || visual.state == FormationSwordState.RETURNING || visual.state == FormationSwordState.PREPARING || visual.state == FormationSwordState.GUARD_RECOVER;
        double width = fastDash ? 0.235 : repositioning ? 0.125 : 0.082;
        float alphaScale = (fastDash ? 0.92f : repositioning ? 0.58f : 0.34f) * alpha;
        // Six segments walk the position history from the current head back to trailFive, each
        // fading by 0.16, from 1.00 down to 0.20.
        renderFormationTrailSegment(consumer, matrix, cameraPos, head, visual.previousPosition, width, alphaScale, 1.00f);
        renderFormationTrailSegment(consumer, matrix, cameraPos, visual.previousPosition, visual.trailOne, width, alphaScale, 0.84f);
        renderFormationTrailSegment(consumer, matrix, cameraPos, visual.trailOne, visual.trailTwo, width, alphaScale, 0.68f);
        renderFormationTrailSegment(consumer, matrix, cameraPos, visual.trailTwo, visual.trailThree, width, alphaScale, 0.52f);
        renderFormationTrailSegment(consumer, matrix, cameraPos, visual.trailThree, visual.trailFour, width, alphaScale, 0.36f);
        renderFormationTrailSegment(consumer, matrix, cameraPos, visual.trailFour, visual.trailFive, width, alphaScale, 0.20f);
    }

    private static void renderFormationTrailSegment(VertexConsumer consumer, Matrix4f matrix, Vec3 cameraPos, Vec3 from, Vec3 to, double width, float alpha, float segFade) {
        // Segments with missing or coincident endpoints are skipped. That happens while the
        // history still repeats the spawn point.
        if (from == null || to == null || from.m_82557_(to) < 1.0e-5) {
            return;
        }
        drawColoredRibbon(consumer, matrix, cameraPos, from, to, width * (0.62 + segFade * 0.58), alpha * segFade * 0.28f, 1.0f, 0.30f, 0.015f);
        drawColoredRibbon(consumer, matrix, cameraPos, from, to, width * (0.30 + segFade * 0.34), alpha * segFade * 0.88f, 1.0f, 0.72f, 0.12f);
        drawColoredRibbon(consumer, matrix, cameraPos, from, to, width * (0.075 + segFade * 0.12), alpha * segFade, 1.0f, 0.97f, 0.76f);
    }

    private static void renderPostPhantomEffect(VertexConsumer consumer, Matrix4f matrix, Vec3 cameraPos, ClientLevel level, PostPhantom phantom, double time) {
        Entity entity = level.m_6815_(phantom.actorId);
        if (!(entity instanceof LivingEntity living) || !living.m_6084_()) {
            return;
        }
        // Below a sample scale of 0.01 the phantom is invisible. The trail joins samples taken
        // 0.42 and 0.82 ticks earlier.
        PostPhantomSample current = samplePostPhantom(phantom, entity, time);
        if (current.scale <= 0.01f) {
            return;
        }
        PostPhantomSample older = samplePostPhantom(phantom, entity, time - 0.42);
        PostPhantomSample oldest = samplePostPhantom(phantom, entity, time - 0.82);
        float alpha = current.fade;
        drawColoredRibbon(consumer, matrix, cameraPos, oldest.center, older.center, phantom.slash ? 0.17 : 0.13, alpha * 0.18f, 1.0f, 0.34f, 0.03f);
        drawColoredRibbon(consumer, matrix, cameraPos, older.center, current.center, phantom.slash ? 0.23 : 0.18, alpha * 0.62f, 1.0f, 0.73f, 0.18f);
        drawColoredRibbon(consumer, matrix, cameraPos, older.center, current.center, 0.052, alpha * 0.92f, 1.0f, 0.96f, 0.72f);
        if (phantom.slash) {
            renderPostSlashArc(consumer, matrix, cameraPos, entity, phantom, time);
        }
    }

    private static void renderPostSlashArc(VertexConsumer consumer, Matrix4f matrix, Vec3 cameraPos, Entity entity, PostPhantom phantom, double time) {
        // The arc shows while the swing runs (progress 0.16 to 0.64) and is cut at 0.94.
        float localProgress = phantom.progress(time);
        float envelope = smooth((localProgress - 0.16f) / 0.48f);
        if (envelope <= 0.015f || localProgress >= 0.94f) {
            return;
        }
        int steps = 7;
        double backwardSpan = 2.55;
        // Seven chords follow the phantom's path over the last 2.55 ticks. Width and brightness
        // grow toward the newest point, and chords touching an invisible sample are skipped.
        PostPhantomSample previous = samplePostPhantom(phantom, entity, time - backwardSpan);
        for (int i = 1; i <= steps; i++) {
            double lagged = time - backwardSpan + backwardSpan * i / steps;
            PostPhantomSample next = samplePostPhantom(phantom, entity, lagged);
            if (previous.scale > 0.01f && next.scale > 0.01f && previous.center.m_82557_(next.center) > 0.00001) {
                float t = (float) i / steps;
                float alpha = smooth(t) * Math.min(previous.fade, next.fade);
                drawColoredRibbon(consumer, matrix, cameraPos, previous.center, next.center, Mth.m_14139_(t, 0.22, 0.48), alpha * 0.20f, 1.0f, 0.29f, 0.015f);
                drawColoredRibbon(consumer, matrix, cameraPos, previous.center, next.center, Mth.m_14139_(t, 0.11, 0.245), alpha * 0.72f, 1.0f, 0.69f, 0.10f);
                drawColoredRibbon(consumer, matrix, cameraPos, previous.center, next.center, Mth.m_14139_(t, 0.022, 0.06), alpha * 0.96f, 1.0f, 0.97f, 0.74f);
            }
            previous = next;
        }
    }

    private static PostPhantomSample samplePostPhantom(PostPhantom phantom, Entity actor, double now) {
        // The phantom appears over the first 16 percent of its progress and departs over the last
        // 30 percent. Position is relative to the actor's interpolated position raised by 1 plus
        // the phantom height.
        float raw = phantom.progress(now);
        float appear = smooth(raw / 0.16F);
        float depart = 1.0F - smooth((raw - 0.70F) / 0.30F);
        float alpha = appear * depart;
        Vec3 eye = actor.m_20318_(eventPartial(actor)).m_82520_(0.0D, 1.0D + phantom.height(), 0.0D);
        if (phantom.slash()) {
            float progress = smooth((raw - 0.16F) / 0.48F);
            // sweep across the phantom's angle, bulging outward and upward mid-swing
            double settled = Mth.m_14139_(progress, -0.78D, 0.78D);
            // A slash sweeps its yaw 0.78 rad either side of its base angle, in the direction of
            // directionSign. Mid-swing it bulges up to 0.22 outward and 0.18 upward.
            double yaw = phantom.angle() + phantom.directionSign() * settled;
            Vec3 radial = new Vec3(Math.cos(yaw), 0.0D, Math.sin(yaw));
            Vec3 tangent = new Vec3(-Math.sin(yaw), 0.0D, Math.cos(yaw))
                    .m_82490_(phantom.directionSign())
                    .m_82520_(0.0D, Math.sin(phantom.angle() * 1.7D) * 0.10D, 0.0D)
                    .m_82541_();
            Vec3 center = eye.m_82549_(radial.m_82490_(phantom.radius() + Math.sin(progress * Math.PI)
                            * 0.22D))
                    .m_82520_(0.0D, Math.sin(progress * Math.PI) * 0.18D, 0.0D);
            return new PostPhantomSample(center, tangent, alpha, depart,
                    (float) (phantom.directionSign() * 18.0D));
        }
        // A thrust points at the actor and slides inward between progress 0.18 and 0.58, from
        // radius + 1.1 to max(0.72, radius - 1.52). A radius of 2.6 goes from 3.7 to 1.08.
        float progress = easeInCubic(Mth.m_14036_((raw - 0.18F) / 0.40F, 0.0F, 1.0F));
        Vec3 radial = new Vec3(Math.cos(phantom.angle()), 0.0D, Math.sin(phantom.angle()));
        Vec3 direction = radial.m_82490_(-1.0D)
                .m_82520_(0.0D, -0.08D + phantom.height() * 0.035D, 0.0D)
                .m_82541_();
        Vec3 center = eye.m_82549_(radial.m_82490_(Mth.m_14139_(progress,
                phantom.radius() + 1.1D, Math.max(0.72D, phantom.radius() - 1.52D))));
        return new PostPhantomSample(center, direction, alpha, depart,
                (float) (phantom.directionSign() * 7.0D));
    }

    private static void renderThrust(VertexConsumer consumer, Matrix4f matrix, Vec3 camera, Stroke stroke,
                                     float progress, float alpha) {
        // The thrust reaches full reach once progress exceeds 1/3.8, about 0.26, starting 0.18
        // behind the origin.
        double length = stroke.reach * Mth.m_14036_(progress * 3.8F, 0.0F, 1.0F);
        Vec3 side = perpendicular(stroke.direction);
        Vec3 up = stroke.direction.m_82537_(side).m_82541_();
        Vec3 start = stroke.origin.m_82546_(stroke.direction.m_82490_(0.18D));
        Vec3 end = start.m_82549_(stroke.direction.m_82490_(length));
        double width = switch (stroke.visual) {
            case L2 -> 0.32D;
            case EXECUTION -> 0.46D;
            case GUARD -> 0.24D;
            case FORMATION_DASH -> 0.29D;
            default -> 0.18D;
        };
        // A halo twice as wide at 24 percent alpha, the main ribbon, and a thin offset highlight
        // along one side.
        drawColoredRibbon(consumer, matrix, camera, start, end, width * 2.0D, alpha * 0.24F, 1.0F, 0.42F, 0.04F);
        drawColoredRibbon(consumer, matrix, camera, start, end, width, alpha, 1.0F, 0.76F, 0.16F);
        drawColoredRibbon(consumer, matrix, camera, start.m_82549_(side.m_82490_(width * 0.7D)),
                end.m_82549_(side.m_82490_(width * 0.16D)), width * 0.19D, alpha, 1.0F, 0.96F, 0.72F);
        // These three visuals also get a crossing highlight and two counter-rotating rings at the
        // tip. The ring angle is fixed by the seed.
        if (stroke.visual == TianshuVisualPacket.Visual.L2
                || stroke.visual == TianshuVisualPacket.Visual.FORMATION_DASH
                || stroke.visual == TianshuVisualPacket.Visual.EXECUTION) {
            drawColoredRibbon(consumer, matrix, camera, start.m_82549_(up.m_82490_(width * 0.78D)),
                    end.m_82549_(up.m_82490_(width * 0.10D)), width * 0.14D, alpha * 0.90F, 1.0F, 0.90F, 0.50F);
            renderOrientedRing(consumer, matrix, camera, end, stroke.direction,
                    width * (2.4D + progress * 2.2D), nowRotation(stroke.seed),
                    width * 0.16D, alpha, 1.0F, 0.72F, 0.10F);
            renderOrientedRing(consumer, matrix, camera, end.m_82546_(stroke.direction.m_82490_(0.18D)),
                    stroke.direction, width * (1.35D + progress * 1.25D), -nowRotation(stroke.seed),
                    width * 0.08D, alpha * 0.82F, 1.0F, 0.96F, 0.74F);
        } else if (stroke.visual == TianshuVisualPacket.Visual.L1) {
            renderOrientedRing(consumer, matrix, camera, end, stroke.direction,
                    width * (1.8D + progress * 1.4D), nowRotation(stroke.seed),
                    width * 0.11D, alpha * 0.72F, 0.82F, 0.94F, 1.0F);
        }
    }

    private static void renderBurst(VertexConsumer consumer, Matrix4f matrix, Vec3 camera, Stroke stroke,
                                    float progress, float alpha) {
        if (stroke.visual == TianshuVisualPacket.Visual.HIT) {
            // a fading flare along the impact axis, in three layers from halo to core
            double flare = 0.95D * easeOutCubic(Mth.m_14036_(progress / 0.28F, 0.0F, 1.0F));
            // The HIT flare grows during the first 28 percent of progress and fades between 0.18
            // and 0.78, on top of the ray burst below.
            float fade = 1.0F - Mth.m_14036_((progress - 0.18F) / 0.60F, 0.0F, 1.0F);
            Vec3 axis = stroke.direction.m_82556_() < 1.0E-6D
                    ? new Vec3(1.0D, 0.0D, 0.0D) : stroke.direction.m_82541_();
            Vec3 flareStart = stroke.origin.m_82546_(axis.m_82490_(flare));
            Vec3 flareEnd = stroke.origin.m_82549_(axis.m_82490_(flare));
            drawColoredRibbon(consumer, matrix, camera, flareStart, flareEnd,
                    0.30D * fade, fade * 0.30F, 1.0F, 0.55F, 0.08F);
            drawColoredRibbon(consumer, matrix, camera, flareStart, flareEnd,
                    0.11D * fade, fade * 0.85F, 1.0F, 0.84F, 0.36F);
            drawColoredRibbon(consumer, matrix, camera, flareStart, flareEnd,
                    0.035D * fade, fade, 1.0F, 0.98F, 0.90F);
        }
        // Rays reach full length once progress reaches about 0.36, and HIT uses 62 percent of the
        // reach. GUARD_BLOCK bursts, built in renderGuardianIntercept, use 16 cyan rays instead of
        // 12 orange ones.
        double radius = stroke.reach * Mth.m_14036_(progress * 2.8F, 0.0F, 1.0F)
                * (stroke.visual == TianshuVisualPacket.Visual.HIT ? 0.62D : 1.0D);
        int rays = stroke.visual == TianshuVisualPacket.Visual.GUARD_BLOCK ? 16 : 12;
        float red = stroke.visual == TianshuVisualPacket.Visual.GUARD_BLOCK ? 0.65F : 1.0F;
        float green = stroke.visual == TianshuVisualPacket.Visual.GUARD_BLOCK ? 0.92F : 0.68F;
        float blue = stroke.visual == TianshuVisualPacket.Visual.GUARD_BLOCK ? 1.0F : 0.08F;
        for (int index = 0; index < rays; index++) {
            double angle = 6.2831855F * index / rays + nowRotation(stroke.seed);
            // index % 3 cycles 0, 1, 2, so the rays alternate lifts of -0.42, 0 and 0.42.
            double lift = (index % 3 - 1) * 0.42D;
            Vec3 direction = new Vec3(Math.cos(angle), lift, Math.sin(angle)).m_82541_();
            drawColoredRibbon(consumer, matrix, camera, stroke.origin,
                    stroke.origin.m_82549_(direction.m_82490_(radius)), 0.055D, alpha, red, green, blue);
        }
        renderHorizontalRing(consumer, matrix, camera, stroke.origin, radius * 0.72D,
                nowRotation(stroke.seed), 0.045D, alpha, red, green, blue);
    }

    private static void renderGuardianIntercept(VertexConsumer consumer, Matrix4f matrix, Vec3 camera,
                                                Stroke stroke, float progress, float alpha) {
        // The tether from the origin to the flying sword fades between progress 0.38 and 0.66.
        Vec3 hitPoint = stroke.origin.m_82549_(stroke.direction.m_82490_(stroke.reach));
        SwordMotion sword = guardianInterceptMotion(stroke, progress);
        float chainFade = 1.0F - smooth((progress - 0.38F) / 0.28F);
        drawColoredRibbon(consumer, matrix, camera, stroke.origin, sword.center,
                0.075D, alpha * chainFade * 0.58F, 1.0F, 0.72F, 0.10F);
        // impact flash at the end of the reach once the interception lands
        if (progress >= 0.38F) {
            // From progress 0.38 a GUARD_BLOCK burst at the far end of the reach is drawn through
            // a temporary Stroke, with its own progress running from 0.38 to 0.72.
            float impactProgress = Mth.m_14036_((progress - 0.38F) / 0.34F, 0.0F, 1.0F);
            renderBurst(consumer, matrix, camera,
                    new Stroke(stroke.actorId, TianshuVisualPacket.Visual.GUARD_BLOCK,
                            hitPoint, stroke.direction, 0.68F, stroke.startedAt
                            + stroke.duration * 0.38D, stroke.duration * 0.34D,
                            stroke.targetId, stroke.seed),
                    impactProgress, alpha);
        }
    }

    private static void renderGuardianCounter(VertexConsumer consumer, Matrix4f matrix, Vec3 camera,
                                              Stroke stroke, float progress, float alpha) {
        SwordMotion sword = guardianCounterMotion(stroke, progress);
        // Before 18 percent of progress only a faint tether to the pulled-back sword shows.
        // Afterwards the trail's start slides toward the sword as flash passes 0.30.
        Vec3 direction = sword.direction.m_82556_() < 1.0E-6D
                ? stroke.direction : sword.direction.m_82541_();
        if (progress < 0.18F) {
            drawColoredRibbon(consumer, matrix, camera, stroke.origin, sword.center, 0.045D,
                    alpha * 0.34F, 1.0F, 0.82F, 0.34F);
            return;
        }
        float flash = easeInCubic(Mth.m_14036_((progress - 0.18F) / 0.62F, 0.0F, 1.0F));
        Vec3 computedStart = stroke.origin.m_82546_(direction.m_82490_(0.20D));
        Vec3 start = computedStart.m_165921_(sword.center, Math.max(0.0F, flash - 0.30F));
        drawColoredRibbon(consumer, matrix, camera, start, sword.center, 0.18D,
                alpha * 0.22F, 1.0F, 0.38F, 0.02F);
        drawColoredRibbon(consumer, matrix, camera, start, sword.center, 0.075D,
                alpha * 0.88F, 1.0F, 0.82F, 0.28F);
        // The ring sits 0.56 beyond the sword's position along its heading, grows from 0.11 to
        // 0.18, and brightens with flash.
        renderOrientedRing(consumer, matrix, camera, sword.center.m_82549_(direction.m_82490_(0.56D)),
                direction, 0.11D + flash * 0.07D, nowRotation(stroke.seed),
                0.014D, alpha * (0.34F + flash * 0.46F), 1.0F, 0.92F, 0.60F);
    }

    private static void renderFormationOpening(VertexConsumer consumer, Matrix4f matrix, Vec3 camera,
                                               Stroke stroke, float progress, float alpha) {
        // The ground ring reaches full reach at progress 0.69 (1/1.45). A smaller upper ring turns
        // the other way, and seven pillars rise to 2.6 while the ring turns.
        double radius = stroke.reach * Mth.m_14036_(progress * 1.45F, 0.0F, 1.0F);
        renderHorizontalRing(consumer, matrix, camera, stroke.origin.m_82520_(0.0D, -0.90D, 0.0D),
                radius, progress * 1.4D, 0.10D, alpha, 1.0F, 0.66F, 0.06F);
        renderHorizontalRing(consumer, matrix, camera, stroke.origin.m_82520_(0.0D, 0.25D, 0.0D),
                radius * 0.72D, -progress * 2.0D, 0.065D, alpha, 1.0F, 0.90F, 0.46F);
        for (int index = 0; index < 7; index++) {
            double angle = 6.2831855F * index / 7.0D + progress * 0.7D;
            Vec3 origin = stroke.origin.m_82520_(Math.cos(angle) * radius, -0.85D,
                    Math.sin(angle) * radius);
            drawColoredRibbon(consumer, matrix, camera, origin, origin.m_82520_(0.0D, 2.6D * progress, 0.0D),
                    0.06D, alpha * 0.75F, 1.0F, 0.72F, 0.10F);
        }
    }

    private static void renderBlade(VertexConsumer consumer, Matrix4f matrix, Vec3 camera,
                                    Vec3 surface, Vec3 outward, double radius,
                                    double length, float alpha) {
        // three diamond layers, from a wide faint halo to a narrow bright core
        renderBladeLayer(consumer, matrix, camera, surface, outward, radius, length * 2.25D,
                alpha * 0.22F, 1.0F, 0.38F, 0.02F);
        // Layer widths are 2.25, 1.32 and 0.62 times the length, from a faint halo to a bright
        // core.
        renderBladeLayer(consumer, matrix, camera, surface, outward, radius, length * 1.32D,
                alpha * 0.72F, 1.0F, 0.66F, 0.08F);
        renderBladeLayer(consumer, matrix, camera, surface, outward, radius, length * 0.62D,
                alpha, 1.0F, 0.96F, 0.72F);
    }

    private static void renderBladeLayer(VertexConsumer consumer, Matrix4f matrix, Vec3 camera,
                                         Vec3 surface, Vec3 outward, double radius, double length,
                                         float alpha, float red, float green, float blue) {
        // The diamond's tip lies 0.62 × radius ahead along the axis and its notch 0.38 behind. The
        // side points come from the camera crossed with the axis, so the diamond faces the viewer.
        Vec3 axis = outward.m_82541_();
        Vec3 computedSide = camera.m_82546_(surface).m_82537_(axis);
        if (computedSide.m_82556_() < 1.0E-5D) {
            computedSide = perpendicular(axis);
        }
        Vec3 side = computedSide.m_82541_();
        Vec3 shoulder = surface.m_82549_(axis.m_82490_(radius * 0.62D));
        Vec3 notch = surface.m_82546_(axis.m_82490_(radius * 0.38D));
        Vec3 edge = surface.m_82549_(side.m_82490_(length));
        quad(consumer, matrix,
                shoulder,
                surface.m_82546_(side.m_82490_(length)),
                notch,
                edge, red, green, blue, alpha);
        // A crossguard ribbon sits just ahead of the notch, 1.9 × length to each side.
        Vec3 splitBase = notch.m_82549_(axis.m_82490_(radius * 0.08D));
        Vec3 splitOut = side.m_82490_(length * 1.9D);
        drawColoredRibbon(consumer, matrix, camera, splitBase.m_82546_(splitOut),
                splitBase.m_82549_(splitOut), length * 0.38D, alpha * 0.9F, red, green, blue);
    }

    private static void drawRibbon(VertexConsumer consumer, Matrix4f matrix, Vec3 camera,
                                   Vec3 start, Vec3 end, double width, float alpha) {
        // Gold default colour for the guardian tethers.
        drawColoredRibbon(consumer, matrix, camera, start, end, width, alpha, 1.0F, 0.76F, 0.18F);
    }

    private static void drawColoredRibbon(VertexConsumer consumer, Matrix4f matrix, Vec3 camera,
                                          Vec3 start, Vec3 end, double width, float alpha,
                                          float red, float green, float blue) {
        // The width is a half-width, applied to both sides of the line. The quad lies across the
        // line facing the camera, and falls back to a fixed perpendicular when viewed end-on.
        Vec3 axis = end.m_82546_(start);
        if (axis.m_82556_() < 1.0E-6D) {
            return;
        }
        Vec3 midpoint = start.m_82549_(end).m_82490_(0.5D);
        Vec3 computedSide = camera.m_82546_(midpoint).m_82537_(axis);
        if (computedSide.m_82556_() < 1.0E-6D) {
            computedSide = perpendicular(axis);
        }
        Vec3 side = computedSide.m_82541_().m_82490_(width);
        quad(consumer, matrix, start.m_82549_(side), end.m_82549_(side), end.m_82546_(side),
                start.m_82546_(side), red, green, blue, alpha);
    }

    private static void drawTaperedRibbon(VertexConsumer consumer, Matrix4f matrix, Vec3 camera,
                                          Vec3 start, Vec3 end, double startWidth,
                                          double endWidth, float alpha,
                                          float red, float green, float blue) {
        Vec3 axis = end.m_82546_(start);
        // Like drawColoredRibbon, but with separate half-widths at each end so either end can
        // taper to a point. Nearly invisible quads are skipped.
        if (axis.m_82556_() < 1.0E-6D || alpha <= 0.002F) {
            return;
        }
        Vec3 midpoint = start.m_82549_(end).m_82490_(0.5D);
        Vec3 computedSide = camera.m_82546_(midpoint).m_82537_(axis);
        if (computedSide.m_82556_() < 1.0E-6D) {
            computedSide = perpendicular(axis);
        }
        Vec3 side = computedSide.m_82541_();
        quad(consumer, matrix, start.m_82549_(side.m_82490_(startWidth)), end.m_82549_(side.m_82490_(endWidth)),
                end.m_82546_(side.m_82490_(endWidth)), start.m_82546_(side.m_82490_(startWidth)),
                red, green, blue, alpha);
    }

    private static void renderHorizontalRing(VertexConsumer consumer, Matrix4f matrix, Vec3 camera,
                                             Vec3 center, double radius, double phase, double width,
                                             float alpha, float red, float green, float blue) {
        // 28 chords around a circle in the horizontal plane starting at phase. Each chord is a
        // camera-facing ribbon, so the ring keeps its width from any angle.
        if (radius <= 0.01D || alpha <= 0.001F) {
            return;
        }
        int segments = 28;
        Vec3 previous = center.m_82520_(Math.cos(phase) * radius, 0.0D, Math.sin(phase) * radius);
        for (int index = 1; index <= segments; index++) {
            double angle = phase + 6.2831855F * index / segments;
            Vec3 point = center.m_82520_(Math.cos(angle) * radius, 0.0D, Math.sin(angle) * radius);
            drawColoredRibbon(consumer, matrix, camera, previous, point, width, alpha, red, green, blue);
            previous = point;
        }
    }

    private static void renderOrientedRing(VertexConsumer consumer, Matrix4f matrix, Vec3 camera,
                                           Vec3 center, Vec3 normal, double radius, double phase,
                                           double width, float alpha,
                                           float red, float green, float blue) {
        if (radius <= 0.01D || alpha <= 0.001F) {
            return;
        }
        // The circle lies in the plane perpendicular to normal, with 32 chords.
        Vec3 tangent = perpendicular(normal);
        Vec3 bitangent = normal.m_82541_().m_82537_(tangent).m_82541_();
        int segments = 32;
        Vec3 previous = center.m_82549_(tangent.m_82490_(Math.cos(phase) * radius))
                .m_82549_(bitangent.m_82490_(Math.sin(phase) * radius));
        for (int index = 1; index <= segments; index++) {
            double angle = phase + 6.2831855F * index / segments;
            Vec3 point = center.m_82549_(tangent.m_82490_(Math.cos(angle) * radius))
                    .m_82549_(bitangent.m_82490_(Math.sin(angle) * radius));
            drawColoredRibbon(consumer, matrix, camera, previous, point, width, alpha, red, green, blue);
            previous = point;
        }
    }

    private static void renderVerticalSigil(VertexConsumer consumer, Matrix4f matrix, Vec3 camera,
                                            Vec3 center, Vec3 right, double radius,
                                            double phase, float alpha) {
        Vec3 up = new Vec3(0.0D, 1.0D, 0.0D);
        // The circle spans the given right vector and world up, so it stands vertical behind the
        // player.
        int segments = 24;
        Vec3 previous = center.m_82549_(right.m_82490_(Math.cos(phase) * radius))
                .m_82549_(up.m_82490_(Math.sin(phase) * radius));
        for (int index = 1; index <= segments; index++) {
            double angle = phase + 6.2831855F * index / segments;
            Vec3 point = center.m_82549_(right.m_82490_(Math.cos(angle) * radius))
                    .m_82549_(up.m_82490_(Math.sin(angle) * radius));
            drawColoredRibbon(consumer, matrix, camera, previous, point, 0.025D, alpha, 1.0F, 0.70F, 0.10F);
            previous = point;
        }
    }

    // maps the low ten bits of the seed to a fixed starting angle
    private static double nowRotation(long seed) {
        // The result depends only on the seed. Seed 511 gives about 0.4995 of a full turn, roughly
        // 3.14 rad.
        return (seed & 1023L) / 1023.0D * 6.2831854820251465D;
    }

    private static void quad(VertexConsumer consumer, Matrix4f matrix, Vec3 first, Vec3 second,
                             Vec3 third, Vec3 fourth, float red, float green, float blue, float alpha) {
        // The four corners go out in the order given, and the callers pass them around the quad's
        // perimeter.
        vertex(consumer, matrix, first, red, green, blue, alpha);
        vertex(consumer, matrix, second, red, green, blue, alpha);
        vertex(consumer, matrix, third, red, green, blue, alpha);
        vertex(consumer, matrix, fourth, red, green, blue, alpha);
    }

    private static void vertex(VertexConsumer consumer, Matrix4f matrix, Vec3 position,
                               float red, float green, float blue, float alpha) {
        // Alpha is clamped to 0 to 1 here, so callers may pass products above 1 or below 0.
        consumer.m_252986_(matrix, (float) position.f_82479_, (float) position.f_82480_, (float) position.f_82481_)
                .m_85950_(red, green, blue, Mth.m_14036_(alpha, 0.0F, 1.0F)).m_5752_();
    }

    private static Vec3 perpendicular(Vec3 direction) {
        // The result is unit length and perpendicular to direction. A direction parallel to world
        // up instead uses world X for the cross product.
        Vec3 axis =
                direction.m_82537_(new Vec3(0.0D, 1.0D, 0.0D));
        if (axis.m_82556_() < 1.0e-5D) {
            axis = direction.m_82537_(new Vec3(1.0D, 0.0D, 0.0D));
        }
        return axis.m_82541_();
    }

    private static float eventPartial(Entity entity) {
        // The entity argument does not affect the result.
        return Minecraft.m_91087_().m_91296_();
    }

    private static Vec3 hitCut(
            Minecraft minecraft, int targetId, Vec3 direction
    ) {
        // When the entity carries a TianshuLayer, the cut follows its sword tip's motion from 0.4
        // before to 0.4 after the presentation time, turned to world space with the entity's body
        // yaw. If that motion is too small, or the entity does not qualify, the horizontal
        // perpendicular of the packet direction is used, falling back to +X.
        if ((minecraft.f_91073_ == null
                        ? null
                        : minecraft.f_91073_.m_6815_(targetId))
                instanceof
                LivingEntity target
                && TianshuLayer.holds(target)) {
            double time =
                    TianshuPresentation.now(
                            minecraft.m_91296_());
            Vector3f before =
                    TianshuPresentation.tpFrame(target, time - 0.4).tip();
            Vector3f after =
                    TianshuPresentation.tpFrame(target, time + 0.4).tip();
            Vector3f cross = TianshuChoreo.toWorld(
                    after.sub(before), target.f_20883_
            );
            if (cross.lengthSquared() > 0.001f) {
                return new Vec3(cross.x, cross.y, cross.z)
                        .m_82541_();
            }
        }
        Vec3 fallback =
                direction.m_82537_(new Vec3(0.0D, 1.0D, 0.0D));
        return fallback.m_82556_() < 1.0e-6D
                ? new Vec3(1.0D, 0.0D, 0.0D)
                : fallback.m_82541_();
    }

    private static boolean isFirstPersonCombatVisual(
            TianshuVisualPacket.Visual visual
    ) {
        // The six hand-combo visuals. They drive TianshuPresentation and the local first-person
        // action, and draw no stroke quads.
        return visual == TianshuVisualPacket.Visual.L1
                || visual == TianshuVisualPacket.Visual.L2
                || visual == TianshuVisualPacket.Visual.R1
                || visual == TianshuVisualPacket.Visual.R2
                || visual == TianshuVisualPacket.Visual.R3
                || visual == TianshuVisualPacket.Visual.R4;
    }

    private static void setFirstPersonAction(
            FirstPersonAction action
    ) {
        // The replaced action is kept in previousHandAction, and the local player's presentation
        // restarts from the action's start tick.
        previousHandAction = firstPersonAction;
        firstPersonAction = action;
        Player instance = Minecraft.m_91087_().f_91074_;
        if (instance != null) {
            TianshuPresentation.fromVisual(
                    instance.m_19879_(),
                    action.visual,
                    action.startedAt
            );
        }
    }

    /**
     * Highest priority lets this handler cancel the vanilla hand first. A director shot hides the
     * hands completely, and an active local formation under the first-person camera check replaces
     * them with the drawing pose. Holding the sword hands control to TianshuHands.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onRenderHand(RenderHandEvent event) {
        if (DirectorShot.filming()) {
            event.setCanceled(true);
            return;
        }
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91074_ == null) {
            return;
        }
        ClientTianshuState.Entry state = ClientTianshuState.local();
        if (state != null
                && state.packet().formationActive()
                && minecraft.f_91066_.m_92176_().m_90612_()) {
            event.setCanceled(true);
            // The event fires per hand. Both are cancelled, but the pose, which draws both arms
            // itself, is only drawn for the main hand.
            if (event.getHand() == InteractionHand.MAIN_HAND) {
                renderFormationDrawPose(
                        event,
                        minecraft.f_91074_,
                        state
                );
            }
            return;
        }
        if (minecraft.f_91073_ != null
                && minecraft.f_91074_
                .m_21205_()
                .m_41720_()
                instanceof TianshuEdictSwordItem) {
            TianshuHands.render(
                    event,
                    minecraft.f_91074_
            );
            return;
        }
    }

    private static void renderFormationDrawPose(
            RenderHandEvent event,
            AbstractClientPlayer player,
            ClientTianshuState.Entry state
    ) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ == null) {
            return;
        }
        // progress is the formation's share of its 600-tick span. retract is 1 - smooth(progress ×
        // 60) = 1 - smooth(elapsed / 10), so the sword rises into view over the first 10 ticks; at
        // 5 ticks retract is 0.5.
        double time =
                minecraft.f_91073_.m_46467_() + event.getPartialTick();
        FormationVisualState visualState =
                FORMATION_VISUALS.get(player.m_19879_());
        boolean ending =
                visualState != null && visualState.isEnding();
        float progress =
                formationDrawProgress(
                        state,
                        event.getPartialTick()
                );
        float retract =
                1.0f
                        - smooth(
                        progress * 600.0F / 10.0F
                );
        // On ending, progress eases from its value at the end start to 1 over 4 ticks, then back
        // to 0 over the next 12. retract lowers the sword again between 16 and 38 ticks after the
        // end.
        if (ending) {
            float endingAge =
                    (float) Math.max(
                            0.0,
                            time - visualState.endingStartedAt()
                    );
            float drawProgress =
                    formationDrawProgressAt(
                            state,
                            visualState.endingStartedAt()
                    );
            progress =
                    Mth.m_14179_(
                            smooth(endingAge / 4.0f),
                            drawProgress,
                            1.0f
                    );
            if (endingAge > 4.0f) {
                progress =
                        Mth.m_14179_(
                                smooth((endingAge - 4.0f) / 12.0f),
                                1.0f,
                                0.0f
                        );
            }
            retract = smooth((endingAge - 16.0f) / 22.0f);
        }
        // A small idle bob of up to 0.006, turned off while ending.
        float sway =
                ending
                        ? 0.0f
                        : Mth.m_14031_(
                                (float) time * 0.095f
                        )
                        * 0.006f;
        float smoothProgress = smooth(progress);
        PoseStack poseStack = event.getPoseStack();
        poseStack.m_85836_();
        // Retracting lowers the sword by up to 1.42 and pushes it back 0.1, and it tilts 5 degrees
        // further and shrinks from 1.22 to 1.02.
        poseStack.m_85837_(
                0.02D,
                -0.145D + sway - retract * 1.42F,
                -0.885D - retract * 0.1F
        );
        poseStack.m_252781_(
                Axis.f_252529_.m_252977_(
                        -3.5F + retract * 5.0F
                )
        );
        poseStack.m_252781_(
                Axis.f_252403_.m_252977_(-135.0F)
        );
        float swordScale =
                1.22F - retract * 0.20F;
        poseStack.m_85841_(
                swordScale, swordScale, swordScale
        );
        minecraft
                .m_91291_()
                .m_269128_(
                        guardianSwordModel(),
                        ItemDisplayContext.FIXED,
                        15728880,
                        OverlayTexture.f_118083_,
                        poseStack,
                        event.getMultiBufferSource(),
                        minecraft.f_91073_,
                        player.m_19879_() * 37 + 11
                );
        poseStack.m_85849_();
        // Arms are skipped when the m_20145_ check holds or when the entity renderer is not a
        // PlayerRenderer.
        if (player.m_20145_()) {
            return;
        }
        if (!(minecraft.m_91290_()
                .m_114382_(player)
                instanceof
                PlayerRenderer playerRenderer)) {
            return;
        }
        renderFormationGripHand(
                poseStack,
                event.getMultiBufferSource(),
                event.getPackedLight(),
                player,
                playerRenderer,
                sway,
                retract
        );
        renderFormationTracingHand(
                poseStack,
                event.getMultiBufferSource(),
                event.getPackedLight(),
                player,
                playerRenderer,
                smoothProgress,
                sway,
                retract
        );
    }

    private static void renderFormationGripHand(
            PoseStack poseStack,
            MultiBufferSource buffers,
            int packedLight,
            AbstractClientPlayer player,
            PlayerRenderer renderer,
            float sway,
            float retract
    ) {
        // The left arm holds a fixed grip pose. It follows only the sway and the retract drop.
        renderFormationArm(
                poseStack,
                buffers,
                packedLight,
                player,
                renderer,
                HumanoidArm.LEFT,
                -0.515F,
                -0.238F
                        + sway
                        - retract * 1.34F,
                -0.585F - retract * 0.08F,
                -24.0F,
                11.0F,
                0.0F,
                -1.0F,
                1.0F
        );
    }

    private static void renderFormationTracingHand(
            PoseStack poseStack,
            MultiBufferSource buffers,
            int packedLight,
            AbstractClientPlayer player,
            PlayerRenderer renderer,
            float progress,
            float sway,
            float retract
    ) {
        // The right arm travels from x 0.015 to 0.665 as progress rises, with a small downward dip
        // of up to 0.010 at mid-stroke, tracing across the sword.
        float x =
                Mth.m_14179_(
                        progress, 0.015F, 0.665F
                );
        float y =
                Mth.m_14179_(
                        progress, -0.288F, -0.188F
                );
        float z =
                Mth.m_14179_(
                        progress, -0.555F, -0.525F
                );
        float dip =
                -Mth.m_14031_(
                        progress * (float) Math.PI
                )
                        * 0.010F;
        renderFormationArm(
                poseStack,
                buffers,
                packedLight,
                player,
                renderer,
                HumanoidArm.RIGHT,
                x,
                y + dip + sway - retract * 1.34F,
                z - retract * 0.08F,
                Mth.m_14179_(progress, 24.0F, 18.0F),
                Mth.m_14179_(progress, -11.0F, -7.0F),
                0.0F,
                1.0F,
                0.76F
        );
    }

    private static float formationDrawProgress(
            ClientTianshuState.Entry state, float partial
    ) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ == null) {
            return 0.0f;
        }
        // A negative start means no formation start is recorded. The result ramps linearly to 1
        // over 600 ticks.
        if (state.formationStartedAt() < 0L) {
            return 0.0f;
        }
        float time =
                minecraft.f_91073_.m_46467_() + partial;
        return Mth.m_14036_(
                (float)
                        (Math.max(
                                0.0D,
                                time - state.formationStartedAt()
                        )
                                / 600.0D),
                0.0f,
                1.0f
        );
    }

    private static float formationDrawProgressAt(
            ClientTianshuState.Entry state, double time
    ) {
        // Same ramp evaluated at a given time. The clamp keeps times before the start at 0.
        if (state.formationStartedAt() < 0L) {
            return 0.0f;
        }
        return Mth.m_14036_(
                (float)
                        ((time - state.formationStartedAt())
                                / 600.0D),
                0.0f,
                1.0f
        );
    }

    private static void renderFormationArm(
            PoseStack poseStack,
            MultiBufferSource buffers,
            int packedLight,
            AbstractClientPlayer player,
            PlayerRenderer renderer,
            HumanoidArm arm,
            float x,
            float y,
            float z,
            float yaw,
            float roll,
            float pitch,
            float side,
            float scale
    ) {
        poseStack.m_85836_();
        // The chain moves to the requested hand position, applies yaw, roll and pitch, then a
        // fixed sequence of offsets and turns, mirrored by side, before scaling to the given size.
        poseStack.m_252880_(
                x, y, z
        );
        poseStack.m_252781_(
                Axis.f_252436_.m_252977_(
                        side * 45.0F
                                + yaw
                )
        );
        poseStack.m_252781_(
                Axis.f_252403_.m_252977_(roll)
        );
        poseStack.m_252781_(
                Axis.f_252529_.m_252977_(pitch)
        );
        poseStack.m_252880_(
                side * -1.0F, 3.6F, 3.5F
        );
        poseStack.m_252781_(
                Axis.f_252403_.m_252977_(
                        side * 120.0F
                )
        );
        poseStack.m_252781_(
                Axis.f_252529_.m_252977_(200.0F)
        );
        poseStack.m_252781_(
                Axis.f_252436_.m_252977_(
                        side * -135.0F
                )
        );
        poseStack.m_252880_(
                side * 5.6F, 0.0F, 0.0F
        );
        poseStack.m_85841_(
                scale, scale, scale
        );
        // Binds the player's own skin texture before the renderer's arm draw.
        RenderSystem.setShaderTexture(
                0, player.m_108560_()
        );
        // The flag is raised only for these two arm draws. The finally block lowers it even when
        // rendering throws, so later arm renders do not see it stuck on.
        TianshuArmPoses.firstPersonArm = true;
        try {
            if (arm == HumanoidArm.RIGHT) {
                renderer.m_117770_(
                        poseStack,
                        buffers,
                        packedLight,
                        player
                );
            } else {
                renderer.m_117813_(
                        poseStack,
                        buffers,
                        packedLight,
                        player
                );
            }
        } finally {
            TianshuArmPoses.firstPersonArm = false;
        }
        poseStack.m_85849_();
    }

    /**
     * Clears the same collections and first-person state as a level change, so nothing carries
     * over to the next server.
     */
    @SubscribeEvent
    public static void onLogout(
            ClientPlayerNetworkEvent.LoggingOut event
    ) {
        STROKES.clear();
        GUARDIAN_LAYOUTS.clear();
        FORMATION_VISUALS.clear();
        GUARD_COUNTER_DIRECTIONS.clear();
        POST_PHANTOMS.clear();
        FORMATION_ACCENTS.clear();
        PENDING_FIRST_PERSON_ACTIONS.clear();
        firstPersonAction = null;
        predictedLeftTwoWindow = false;
        // Far in the past, so no predicted window is active.
        predictedRecoveryUntil = -4611686018427387904L;
        // The buffered mark is reset too, so no buffered input survives into the next session.
        predictedBufferedUntil = -4611686018427387904L;
        previousHandAction = null;
    }

    private record LayoutSample(double phase, float scale) {}

    private static GuardianFrame guardianFrame(
            Player player,
            int tick,
            double time
    ) {
        // Samples one eased slot layout per player, then places each slot on an arc behind the
        // body, bobbing independently, with blades tilted away from the centre.
        GuardianLayout layout =
                GUARDIAN_LAYOUTS.computeIfAbsent(
                        player.m_19879_(),
                        id -> new GuardianLayout()
                );
        List<LayoutSample> phases =
                layout.sample(
                        Math.max(0, tick),
                        time
                );
        float partial = eventPartial(player);
        float bodyYaw =
                Mth.m_14189_(
                        partial,
                        player.f_20884_,
                        player.f_20883_
                );
        double yawRadians =
                Math.toRadians(bodyYaw);
        Vec3 forward =
                new Vec3(
                        -Math.sin(yawRadians),
                        0.0D,
                        Math.cos(yawRadians)
                );
        Vec3 side =
                new Vec3(
                        -forward.f_82481_,
                        0.0D,
                        forward.f_82479_
                );
        Vec3 anchor =
                player.m_20318_(partial)
                        .m_82520_(0.0D, 1.08D, 0.0D)
                        .m_82546_(forward.m_82490_(1.08D));
        List<SwordSample> samples =
                new ArrayList<>(phases.size());
        int index = 0;
        for (LayoutSample phase : phases) {
            // A phase of -1 to 1 maps to -70 to 70 degrees. At phase 1 the sword sits sin70 ×
            // 1.16, about 1.09, to the side, about 0.16 further back and about 0.24 higher than
            // the anchor's 1.08 height.
            double angle =
                    Math.toRadians(70.0D)
                            * phase.phase;
            double bob =
                    Math.sin(
                            time * 0.22D
                                    + (double) index
                                    * 1.47D
                    )
                            * 0.075D;
            Vec3 center =
                    anchor.m_82549_(
                                    side.m_82490_(
                                            Math.sin(angle)
                                                    * 1.16D
                                    )
                            )
                            .m_82546_(
                                    forward.m_82490_(
                                            (1.0D
                                                    - Math.cos(
                                                    angle
                                            ))
                                                    * 0.24D
                                    )
                            )
                            .m_82520_(
                                    0.0D,
                                    Math.cos(angle)
                                            * 0.70D
                                            + bob,
                                    0.0D
                            );
            // Blades point mostly up, leaning 0.17 × phase away from the arc's centre and slightly
            // forward.
            Vec3 direction =
                    new Vec3(0.0D, 1.0D, 0.0D)
                            .m_82549_(
                                    side.m_82490_(
                                            -phase.phase
                                                    * 0.17D
                                    )
                            )
                            .m_82549_(
                                    forward.m_82490_(0.10D)
                            )
                            .m_82541_();
            // Roll counters the body yaw and adds 8 degrees per unit of phase.
            samples.add(
                    new SwordSample(
                            phase.phase,
                            phase.scale,
                            center,
                            direction,
                            -bodyYaw
                                    + (float) phase.phase
                                    * 8.0F
                    )
            );
            index++;
        }
        return new GuardianFrame(samples);
    }

    private static SwordMotion guardianInterceptMotion(
            Stroke stroke, float progress
    ) {
        // Progress 0 to 0.38 flies out to the reach point with ease-out, 0.38 to 0.52 holds, 0.52
        // to 0.84 turns toward the stored counter direction, and the rest holds that direction.
        // For a 10-tick stroke the sword arrives at 3.8 ticks.
        Vec3 reachPoint =
                stroke.origin.m_82549_(
                        stroke.direction.m_82490_(stroke.reach)
                );
        if (progress < 0.38F) {
            float eased =
                    easeOutCubic(
                            Mth.m_14036_(
                                    progress / 0.38F, 0.0F, 1.0F
                            )
                    );
            return new SwordMotion(
                    stroke.origin.m_165921_(reachPoint, eased),
                    stroke.direction
            );
        }
        if (progress < 0.52F) {
            return new SwordMotion(reachPoint, stroke.direction);
        }
        // Without a matching GUARD packet the sword keeps its original direction.
        Vec3 counterDirection =
                GUARD_COUNTER_DIRECTIONS.getOrDefault(
                        stroke.seed, stroke.direction
                );
        if (progress < 0.84F) {
            float turn =
                    smooth((progress - 0.52F) / 0.32F);
            return new SwordMotion(
                    reachPoint,
                    interpolateDirection(
                            stroke.direction, counterDirection, turn
                    )
            );
        }
        return new SwordMotion(reachPoint, counterDirection);
    }

    private static SwordMotion guardianCounterMotion(
            Stroke stroke, float progress
    ) {
        // The counter aims at the centre point m_82399_ gives for the target's m_20191_ box while
        // the target lives, otherwise at the reach point along the packet direction.
        Vec3 target =
                stroke.origin.m_82549_(
                        stroke.direction.m_82490_(stroke.reach)
                );
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ != null
                && stroke.targetId >= 0
                && minecraft.f_91073_.m_6815_(stroke.targetId)
                instanceof LivingEntity entity
                && entity.m_6084_()) {
            target = entity.m_20191_().m_82399_();
        }
        Vec3 offset = target.m_82546_(stroke.origin);
        Vec3 heading =
                offset.m_82556_() < 1.0e-6D
                        ? new Vec3(0.0D, 1.0D, 0.0D)
                        : offset.m_82541_();
        // Short pull-back before the thrust toward the target.
        if (progress < 0.18F) {
            // The pull-back reaches 0.2 at progress 0.18, then the thrust runs on an ease-in from
            // 0.18 to 0.80 and holds on the target.
            float windup = smooth(progress / 0.18F);
            return new SwordMotion(
                    stroke.origin.m_82546_(
                            heading.m_82490_(0.2D * windup)
                    ),
                    heading
            );
        }
        float thrust =
                easeInCubic(
                        Mth.m_14036_(
                                (progress - 0.18F) / 0.62F, 0.0F, 1.0F
                        )
                );
        Vec3 pulledBack =
                stroke.origin.m_82546_(heading.m_82490_(0.2D));
        return new SwordMotion(
                pulledBack.m_165921_(target, thrust),
                heading
        );
    }

    private static Vec3 interpolateDirection(
            Vec3 from, Vec3 to, float ratio
    ) {
        // Zero vectors are replaced before rotating, so rotateDirection always gets unit inputs.
        Vec3 start =
                from.m_82556_() < 1.0e-6D
                        ? new Vec3(0.0D, 1.0D, 0.0D)
                        : from.m_82541_();
        Vec3 end =
                to.m_82556_() < 1.0e-6D
                        ? start
                        : to.m_82541_();
        return rotateDirection(
                start, end, ratio
        );
    }

    private static Vec3 rotateDirection(
            Vec3 direction, Vec3 target, double ratio
    ) {
        // Turns the start toward the target by ratio of the angle between them, clamped to 0 to 1.
        // Halfway between +X and +Z gives the 45-degree diagonal. Nearly equal directions return
        // the target.
        Vec3 start =
                direction.m_82541_();
        Vec3 end = target.m_82541_();
        double angle =
                Math.acos(
                        Mth.m_14008_(
                                start.m_82526_(end),
                                -1.0D,
                                1.0D
                        )
                );
        if (angle < 1.0e-6D) {
            return end;
        }
        Vec3 cross =
                start.m_82537_(end);
        // Opposite directions have no defined cross product, so a perpendicular axis is chosen
        // instead.
        Vec3 axis =
                cross.m_82556_() < 1.0e-8D
                        ? perpendicular(start)
                        : cross.m_82541_();
        double turned =
                angle
                        * Mth.m_14008_(
                        ratio, 0.0D, 1.0D
                );
        // Rodrigues rotation of start around axis.
        return start.m_82490_(
                        Math.cos(turned)
                )
                .m_82549_(
                        axis.m_82537_(start)
                                .m_82490_(
                                        Math.sin(turned)
                                )
                )
                .m_82549_(
                        axis.m_82490_(
                                axis.m_82526_(start)
                                        * (1.0D
                                        - Math.cos(turned))
                        )
                )
                .m_82541_();
    }

    private static float easeOutCubic(float ratio) {
        // Does not clamp. Callers pass values already clamped to 0 to 1.
        float inverse = 1.0F - ratio;
        return 1.0F - inverse * inverse * inverse;
    }

    private static float easeInCubic(float ratio) {
        // Clamped cubic ease-in. 0.5 maps to 0.125.
        float clamped =
                Mth.m_14036_(
                        ratio, 0.0F, 1.0F
                );
        return clamped
                * clamped
                * clamped;
    }

    private static float smooth(float ratio) {
        // Clamped smoothstep, so callers may pass values outside 0 to 1. 0.25 maps to 0.15625 and
        // 0.5 to 0.5.
        float clamped =
                Mth.m_14036_(
                        ratio, 0.0F, 1.0F
                );
        return clamped
                * clamped
                * (3.0F - 2.0F * clamped);
    }

    private enum FormationCommandKind {
        PREPARE,
        DASH,
        GUARD_BLOCK
    }

    /**
     * Command buffered until its sword index exists. position is only meaningful for GUARD_BLOCK,
     * and targetId is -1 there.
     */
    private record FormationCommand(
            FormationCommandKind kind,
            int index,
            int targetId,
            Vec3 position,
            long receivedAt) {
    }

    /**
     * One formation's swords and mode. Ending overrides executing, which overrides the normal
     * per-sword behaviour in tick, and guarding is a separate flag passed down to the swords.
     */
    private static final class FormationVisualState {
        /**
         * Length of the outro used by outroScale, counted from endingStartedAt.
         */
        private static final long OUTRO_TICKS = 42L;

        private final int actorId;
        private final List<FormationSwordVisual> swords = new ArrayList<>();
        private final List<FormationCommand> queuedCommands = new ArrayList<>();

        /**
         * Identifies the cast. A different id from sync rebuilds the swords from scratch.
         */
        private UUID castId;
        private long endingStartedAt = -1L;
        private boolean guarding;
        private int executionTargetId = -1;
        private long executionStartedAt = -1L;
        private long executionSeed;
        private Vec3 executionCenter = Vec3.f_82478_;
        private Vec3 previousExecutionCenter = Vec3.f_82478_;
        /**
         * Default only. beginExecution recomputes it within 3.3 to 7.5.
         */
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
            // An execution is ignored while ending or guarding. Otherwise it fixes the target,
            // centre, seed and radius, drops queued commands and sends every sword into EXECUTING.
            if (isEnding() || guarding) {
                return;
            }
            LivingEntity target = FormationSwordVisual.living(level, targetId);
            executionTargetId = targetId;
            executionStartedAt = gameTime;
            executionSeed = seed;
            executionCenter = target == null ? fallbackCenter : FormationSwordVisual.targetCenter(target);
            previousExecutionCenter = executionCenter;
            // The radius grows with the target's size. A target of width 0.6 and height 1.8 gives
            // max(0.6, 1.08) × 1.05 + 2.7, about 3.83. A missing target uses 1.0, which gives
            // 3.75.
            executionRadius = Mth.m_14008_(2.7D + (target == null ? 1.0D : Math.max(target.m_20205_(), target.m_20206_() * 0.6D)) * 1.05D, 3.3D, 7.5D);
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
            // Swords return to orbiting the execution target if it still lives, otherwise they fly
            // home.
            int finalTarget = FormationSwordVisual.living(level, executionTargetId) == null ? -1 : executionTargetId;
            executionStartedAt = -1L;
            for (FormationSwordVisual sword : swords) {
                sword.finishExecution(finalTarget, gameTime);
            }
        }

        private void tickExecution(ClientLevel level, long gameTime) {
            // The centre follows the target until age 26. Losing the target before then ends the
            // execution at once. The sounds at ages 14 and 24 mark the charge end and the impact,
            // and age 40 ends the phase.
            long age = gameTime - executionStartedAt;
            LivingEntity target = FormationSwordVisual.living(level, executionTargetId);
            previousExecutionCenter = executionCenter;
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
            if (age >= 40L) {
                endExecution(level, gameTime);
            }
        }

        private void sync(UUID castId, int swordCount, int targetId, boolean guarding, boolean ending, Player player,
                ClientLevel level, long gameTime) {
            // A new cast discards all swords, the ending mark and guarding, so the rest of sync
            // rebuilds from a clean state.
            if (!castId.equals(this.castId)) {
                this.castId = castId;
                swords.clear();
                endingStartedAt = -1L;
                this.guarding = false;
            }
            while (swords.size() < swordCount) {
                int index = swords.size();
                // New swords spawn side by side 0.08 apart, centred on the player. With five
                // swords the offsets run from -0.16 to 0.16.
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
            // Guard changes are ignored while ending. Any change cancels an execution and switches
            // every sword.
            if (!isEnding() && this.guarding != guarding) {
                this.guarding = guarding;
                executionStartedAt = -1L;
                for (FormationSwordVisual sword : swords) {
                    sword.setGuarding(this.guarding, gameTime);
                }
            }
            // During an execution the target is not updated and queued commands stay queued.
            if (executing()) {
                return;
            }
            for (FormationSwordVisual sword : swords) {
                // While ending or guarding, swords are told there is no target.
                sword.observeTarget(isEnding() || this.guarding ? -1 : targetId, gameTime);
            }
            if (isEnding()) {
                queuedCommands.clear();
                return;
            }
            if (!queuedCommands.isEmpty()) {
                // The queue is copied and cleared first, then each command is applied in arrival
                // order.
                List<FormationCommand> commands = new ArrayList<>(queuedCommands);
                queuedCommands.clear();
                for (FormationCommand command : commands) {
                    apply(command, level, gameTime);
                }
            }
        }

        private void tick(Player player, ClientLevel level, long gameTime) {
            // At least 1, so spacing divisions by the sword count never divide by zero.
            int total = Math.max(1, swords.size());
            if (executing() && !isEnding()) {
                tickExecution(level, gameTime);
            }
            for (FormationSwordVisual sword : swords) {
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
            // Only the first call counts, so the outro timing is not restarted by repeated ending
            // signals.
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
            // Each sword waits 30 + 0.75 × index ticks, then shrinks over max(3, 42 minus that
            // delay) ticks. Sword 0 shrinks from tick 30 to 42, reaching 0.5 at tick 36. Sword 20
            // waits until 45 and shrinks over 3 ticks.
            if (!isEnding()) {
                return 1.0F;
            }
            double startDelay = 30.0D + index * 0.75D;
            float progress = (float) ((gameTime - endingStartedAt - startDelay) / Math.max(3.0D, OUTRO_TICKS - startDelay));
            return 1.0F - smooth(progress);
        }

        private void prepare(int index, int targetId, long receivedAt) {
            FormationCommand command = new FormationCommand(FormationCommandKind.PREPARE, index, targetId, Vec3.f_82478_, receivedAt);
            ClientLevel level = Minecraft.m_91087_().f_91073_;
            // A command for an index that sync has not created yet is queued and applied on the
            // next sync. A valid index is applied immediately.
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
            // Commands are dropped while ending or when their index is invalid. Prepare and dash
            // are ignored while guarding.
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
                // A guard block switches the whole formation into guarding before sending this
                // sword toward the impact.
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
     * Kinematic state of one formation sword. tick and the other tick methods move it with
     * velocity smoothing and capped turning, and the renderers read the previous and current
     * frames to interpolate.
     */
    private static final class FormationSwordVisual {
        /**
         * Distinct from -1, which means no target, so a pending change to no target can still be
         * recorded.
         */
        private static final int NO_PENDING_TARGET = Integer.MIN_VALUE;

        private final int index;
        private final double orbitSeed;
        private final double orbitRate;

        /**
         * position and previousPosition bracket the current tick. trailOne to trailFive hold older
         * positions shifted by capturePreviousFrame.
         */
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
        /**
         * Offset from the target centre where PREPARING parks the sword before aiming.
         */
        private Vec3 stagingOffset = Vec3.f_82478_;
        /** 冲刺瞄准点相对目标中心的偏移。 */
        private Vec3 visualAimOffset = Vec3.f_82478_;
        /**
         * Offset from the target centre where POST_DASH flies after passing through, set by
         * beginDash.
         */
        private Vec3 recoveryOffset = Vec3.f_82478_;
        private Vec3 dashTargetPoint = Vec3.f_82478_;
        private Vec3 dashDirection = new Vec3(0.0D, 1.0D, 0.0D);
        private Vec3 guardImpactPoint = Vec3.f_82478_;

        private FormationSwordState state = FormationSwordState.RETURNING;
        private int targetId = -1;
        private int pendingTargetId = NO_PENDING_TARGET;
        private int streakTargetId = -1;
        private int attackStreak;
        /**
         * Tick of the last real state change. transition leaves it alone when the state is
         * unchanged.
         */
        private long stateStartedAt;
        // Far in the past, so no attack counts as recent at first
        private long lastAttackAt = Long.MIN_VALUE / 2L;
        /**
         * For 12 ticks after a prepare or dash command, observeTarget ignores server targets that
         * differ from the commanded one.
         */
        private long directiveTargetUntil;
        /**
         * Guard readiness recovers over the 25 ticks after a block.
         */
        private long guardCooldownUntil;
        /**
         * Set by a dash command and consumed by beginDash. AIMING without it falls back to
         * ORBITING after 7 ticks.
         */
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
            // orbitSeed spreads sword phases by index, with a small offset per actor. orbitRate
            // cycles through 0.042, 0.049 and 0.056 by index modulo 3.
            orbitSeed = index * 2.399963229728653D + Math.sin(index * 4.17D) * 0.31D + actorId * 0.071D;
            orbitRate = 0.042D + (index % 3) * 0.007D;
        }

        private void observeTarget(int newTarget, long gameTime) {
            // Target updates are skipped while a directive holds a different one. A sword mid-dash
            // stores the new target as pending and switches after POST_DASH.
            if (gameTime < directiveTargetUntil && newTarget != targetId) {
                return;
            }
            if (newTarget == targetId || newTarget == pendingTargetId) {
                return;
            }
            if (state == FormationSwordState.DASHING || state == FormationSwordState.POST_DASH) {
                pendingTargetId = newTarget;
                return;
            }
            changeTarget(newTarget, gameTime);
        }

        private void changeTarget(int newTarget, long gameTime) {
            // The attack streak resets only when the target really changes. Velocity is damped to
            // 94 percent, and the sword retargets or returns home depending on whether a target
            // exists.
            if (newTarget != streakTargetId) {
                streakTargetId = newTarget;
                attackStreak = 0;
            }
            targetId = newTarget;
            pendingTargetId = NO_PENDING_TARGET;
            dashRequested = false;
            velocity = velocity.m_82490_(0.94D);
            transition(newTarget < 0 ? FormationSwordState.RETURNING : FormationSwordState.RETARGETING, gameTime);
        }

        private void requestPrepare(int newTarget, ClientLevel level, long gameTime) {
            // Ignored without a target. A sword mid-dash only records the target. Otherwise it
            // switches target if needed and stages on the side facing away from it, falling back
            // to an orbitSeed direction when the sword already sits on the target.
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
            Vec3 away = position.m_82546_(targetCenter);
            if (away.m_82556_() < 0.16D) {
                away = new Vec3(Math.cos(orbitSeed), 0.12D, Math.sin(orbitSeed));
            }
            // Staging distance runs from 4.72 to 5.12 and lift from -0.57 to 0.57, both varied by
            // sword index.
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
            // The streak counts consecutive dashes at one target and speeds up later approaches.
            // Idle swords are sent through requestPrepare first, which clears dashRequested, so it
            // is set again afterwards.
            if (targetId != newTarget && state != FormationSwordState.DASHING && state != FormationSwordState.POST_DASH) {
                changeTarget(newTarget, gameTime);
            }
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
                requestPrepare(newTarget, level, gameTime);
                dashRequested = true;
            }
        }

        private void setGuarding(boolean value, long gameTime) {
            // Guarding clears the target and any directive. Entering guard keeps an intercept or
            // recovery running, and leaving guard sends guard-state swords home.
            targetId = -1;
            pendingTargetId = NO_PENDING_TARGET;
            dashRequested = false;
            directiveTargetUntil = 0L;
            velocity = velocity.m_82490_(0.78D);
            if (value) {
                if (state != FormationSwordState.GUARD_INTERCEPT && state != FormationSwordState.GUARD_RECOVER) {
                    transition(FormationSwordState.GUARDING, gameTime);
                }
            } else if (state == FormationSwordState.GUARDING || state == FormationSwordState.GUARD_INTERCEPT
                    || state == FormationSwordState.GUARD_RECOVER) {
                transition(FormationSwordState.RETURNING, gameTime);
            }
        }

        private void requestGuardBlock(Vec3 impactPoint, ClientLevel level, long gameTime) {
            // Velocity is damped to 22 percent, then kicked 0.72 toward the impact. A block also
            // starts the 25-tick readiness cooldown and a GUARD accent pointing from the sword to
            // the impact.
            setGuarding(true, gameTime);
            guardImpactPoint = impactPoint;
            guardCooldownUntil = gameTime + 25L;
            Vec3 away = impactPoint.m_82546_(position);
            if (away.m_82556_() > 1.0e-6D) {
                velocity = velocity.m_82490_(0.22D).m_82549_(away.m_82541_().m_82490_(0.72D));
            }
            transition(FormationSwordState.GUARD_INTERCEPT, gameTime);
            spawnFormationAccent(level, FormationAccentKind.GUARD, impactPoint,
                    away.m_82556_() < 1.0e-6D ? facing : away, gameTime, index);
        }

        private void tick(Player player, ClientLevel level, int total, long gameTime, boolean guarding) {
            // Guarding swords only run the guard states. Otherwise a vanished target sends the
            // sword home, except mid-dash, where POST_DASH handles it.
            capturePreviousFrame();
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
                // States that belong to other modes fall back to flying home when they appear in
                // normal mode.
                case GUARDING, EXECUTING -> tickReturning(player, total, gameTime);
                case GUARD_INTERCEPT, GUARD_RECOVER -> tickReturning(player, total, gameTime);
            }
            tickRoll(gameTime);
        }

        private void capturePreviousFrame() {
            // Must run before any movement in a tick. renderPosition and renderFacing interpolate
            // from these copies, and the trail shifts one step each tick.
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
            // Entering the outro drops target, pending target and directive, damps velocity to 88
            // percent and starts a return.
            targetId = -1;
            pendingTargetId = NO_PENDING_TARGET;
            dashRequested = false;
            directiveTargetUntil = 0L;
            velocity = velocity.m_82490_(0.88D);
            transition(FormationSwordState.RETURNING, gameTime);
        }

        private void tickOutro(Player player, int total, long gameTime, long endingStartedAt) {
            capturePreviousFrame();
            // Swords circle the owner at 0.105 to 0.119 rad per tick. Between ticks 15 and 37
            // after the ending the radius closes from about 2.6 to about 0.6 and the height swing
            // shrinks.
            double age = Math.max(0.0D, gameTime - endingStartedAt);
            double orbitAngle = Math.toRadians(player.f_20883_)
                    + orbitSeed
                    + 6.2831855F * index / Math.max(1, total)
                    + age * (0.105D + (index % 3) * 0.007D);
            double withdraw = smooth((float) ((age - 15.0D) / 22.0D));
            double radius = Mth.m_14139_(withdraw, 2.55D + (index % 2) * 0.18D, 0.58D + (index % 3) * 0.055D);
            double height = 1.12D + Math.sin(orbitAngle * 1.65D + orbitSeed) * Mth.m_14139_(withdraw, 0.34D, 0.09D);
            Vec3 home = player.m_20182_().m_82520_(Math.cos(orbitAngle) * radius, height, Math.sin(orbitAngle) * radius);
            // For the first 14 ticks they travel fast. After that their speed drops with the
            // withdrawal.
            double speed = age < 14.0D ? travelSpeed(2.28D) : Mth.m_14139_(withdraw, 1.34D, 0.62D);
            moveToward(home, speed, age < 14.0D ? 0.33D : 0.24D, true);
            state = FormationSwordState.RETURNING;
            tickRoll(gameTime);
        }

        private void tickRoll(long gameTime) {
            // Even and odd swords roll in opposite directions. Roll moves 18 percent of the way to
            // its target each tick, or 34 percent while dashing.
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
            roll = Mth.m_14189_(state == FormationSwordState.DASHING ? 0.34F : 0.18F, roll, target);
        }

        private void tickReturning(Player player, int total, long gameTime) {
            // Settles into STANDBY once within about 0.35 of home and slow.
            Vec3 home = standbyPosition(player, total, gameTime);
            moveToward(home, travelSpeed(1.58D), 0.25D, true);
            if (position.m_82557_(home) < 0.12D && velocity.m_82556_() < 0.08D) {
                transition(FormationSwordState.STANDBY, gameTime);
            }
        }

        private FormationSwordVisual(Player owner, int index, int count, long gameTime) {
            this.index = index;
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
            // Standby holds a slot around the owner. Straying more than 1.5 from it, 2.25 squared,
            // sends the sword back to RETURNING.
            Vec3 goal = standbyPosition(owner, count, gameTime);
            moveToward(goal, 0.28, 0.18, false);
            // 剑身整体朝上，按在阵中的角度略向外倾斜。
            double facingAngle = Math.toRadians(owner.f_20883_) + 6.2831855F * index / count;
            turnToward(new Vec3(Math.cos(facingAngle) * 0.16, 1.0, Math.sin(facingAngle) * 0.16).m_82541_(), 0.09);
            if (position.m_82557_(goal) > 2.25) {
                transition(FormationSwordState.RETURNING, gameTime);
            }
        }

        private void tickRetargeting(LivingEntity target, long gameTime) {
            if (target == null) {
                return;
            }
            // Begins orbiting once within about 0.85 of its orbit slot (0.72 squared).
            Vec3 goal = orbitPosition(targetCenter(target), gameTime);
            double speed = travelSpeed(1.94);
            moveToward(goal, speed, 0.26, true);
            if (position.m_82557_(goal) < 0.72) {
                transition(FormationSwordState.ORBITING, gameTime);
            }
        }

        private void tickOrbiting(LivingEntity target, long gameTime) {
            if (target == null) {
                return;
            }
            Vec3 goal = orbitPosition(targetCenter(target), gameTime);
            // Orbit speed grows by 0.014 per streak hit, up to +0.20 after about 15 hits.
            double speed = 0.58 + Math.min(0.20, attackStreak * 0.014);
            moveToward(goal, speed, 0.17, true);
        }

        private void tickPreparing(LivingEntity target, long gameTime) {
            if (target == null) {
                return;
            }
            Vec3 goal = targetCenter(target).m_82549_(stagingOffset);
            // Aiming starts when within about 0.68 of the staging point and moving slower than
            // about 0.58 per tick.
            double speed = travelSpeed(1.52) + Math.min(0.42, attackStreak * 0.032);
            moveToward(goal, speed, 0.27, true);
            if (position.m_82557_(goal) < 0.46 && velocity.m_82556_() < 0.34) {
                transition(FormationSwordState.AIMING, gameTime);
            }
        }

        private void tickAiming(LivingEntity target, long gameTime) {
            velocity = velocity.m_82490_(0.34);
            position = position.m_82549_(velocity);
            if (target == null) {
                return;
            }
            // 瞄准阶段：减速并转向目标，蓄力时略微后撤。
            Vec3 toTarget = targetCenter(target).m_82549_(visualAimOffset).m_82546_(position);
            // The charge lasts 4 ticks at streak 0, one tick fewer for every 4 hits, and never
            // less than 1. The dash fires only once the facing is within about 10 degrees of the
            // target (dot product at least 0.985).
            turnToward(toTarget, Math.min(0.52, 0.30 + attackStreak * 0.012));
            int microCharge = Math.max(1, 4 - attackStreak / 4);
            if (dashRequested && gameTime - stateStartedAt < microCharge && toTarget.m_82556_() > 1.0E-6) {
                double recoil = 1.0 - (gameTime - stateStartedAt) / (double) microCharge;
                position = position.m_82546_(toTarget.m_82541_().m_82490_(0.018 + recoil * 0.012));
            }
            if (dashRequested && gameTime - stateStartedAt >= microCharge
                    && facing.m_82526_(toTarget.m_82541_()) >= 0.985) {
                beginDash(target, gameTime);
            } else if (!dashRequested && gameTime - stateStartedAt >= 7L) {
                transition(FormationSwordState.ORBITING, gameTime);
            }
        }

        private void beginDash(LivingEntity target, long gameTime) {
            // The dash aims at a fixed point, falling back to the current facing when the sword is
            // already there. Speed is 2.79 to 3.01 per tick depending on index.
            dashTargetPoint = targetCenter(target).m_82549_(visualAimOffset);
            Vec3 direction = dashTargetPoint.m_82546_(position);
            if (direction.m_82556_() < 1.0E-7) {
                direction = facing.m_82541_();
            } else {
                direction = direction.m_82541_();
            }
            dashDirection = direction;
            facing = dashDirection;
            double dashSpeed = 2.90 + (((index * 19) % 5) - 2) * 0.055;
            velocity = dashDirection.m_82490_(dashSpeed);
            Vec3 side = new Vec3(-dashDirection.f_82481_, 0.0, dashDirection.f_82479_);
            double sideSign = (index & 1) == 0 ? 1.0 : -1.0;
            // After passing through, the sword recovers 3.25 beyond the target along the dash,
            // 1.18 to 1.50 to a side that alternates by index, with a height varied by index and
            // streak.
            recoveryOffset = dashDirection.m_82490_(3.25)
                    .m_82549_(side.m_82490_(sideSign * (1.18 + (index % 3) * 0.16)))
                    .m_82520_(0.0, (((index * 23) + attackStreak * 5) % 5 - 2) * 0.16, 0.0);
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
                // The streak length is the distance to the aim point plus 2.4, so it overshoots
                // the target.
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
            // The dash ends when the sword crosses the plane through the aim point perpendicular
            // to the dash, or after 9 ticks. Velocity drops to 18 percent.
            turnToward(velocity, 0.08);

            Vec3 after = dashTargetPoint.m_82546_(position);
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
                    // The brake is silent when a pierce was just spawned, so a hit plays only the
                    // pierce sounds.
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
            // For two ticks the sword coasts on decaying velocity. It then flies to the recovery
            // offset, and from 5 ticks it takes any pending target or resumes orbiting or
            // returning.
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
            if (pendingTargetId != Integer.MIN_VALUE) {
                changeTarget(pendingTargetId, gameTime);
            } else {
                transition(targetId < 0 ? FormationSwordState.RETURNING : FormationSwordState.ORBITING, gameTime);
            }
        }

        private void beginExecution(long gameTime) {
            // Clears pending and directive state so nothing carries over into the execution.
            pendingTargetId = Integer.MIN_VALUE;
            dashRequested = false;
            directiveTargetUntil = 0L;
            transition(FormationSwordState.EXECUTING, gameTime);
        }

        private void finishExecution(int activeTargetId, long gameTime) {
            // The execution resets the attack streak for whichever target remains.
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
            // Even swords ride 0.46 rad above the target's horizontal plane and odd ones 0.16
            // below. Theta spreads them evenly around a circle with a seed-based offset.
            double phi = (index & 1) == 0 ? 0.46 : -0.16;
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
            capturePreviousFrame();
            // Phases: ticks 0 to 13 fly to the staging radius, 14 to 23 spread outward with a
            // wobble, 24 to 28 drive through the centre, and afterwards hover on the far side.
            long elapsed = gameTime - formation.executionStartedAt;
            Vec3 axis = executionAxis(formation, count);
            Vec3 center = formation.executionCenter;
            double startRadius = formation.executionRadius;
            int launch = 14;
            int impact = 24;
            int durationPerTarget = 2;
            double endRadius = startRadius + 0.85;

            if (elapsed < launch) {
                // 起飞阶段：飞到轴线上起始半径处的位置。
                Vec3 staging = center.m_82549_(axis.m_82490_(startRadius));
                // While far from the staging point the sword faces its travel direction. Once
                // within 1.6 it turns to face the centre.
                double beforeDistance = position.m_82554_(staging);
                moveToward(staging, travelSpeed(2.30), 0.30, false);
                Vec3 outward = beforeDistance > 1.6 && velocity.m_82556_() > 0.01
                        ? velocity
                        : axis.m_82490_(-1.0);
                turnToward(outward, beforeDistance > 1.6 ? 0.30 : 0.42);
            } else if (elapsed < impact) {
                // 展开阶段：沿轴线外移到更大的半径，并带轻微抖动。
                double t = smooth((float) ((double) (elapsed - launch) / (double) (impact - launch)));
                // The radius grows from start to start + 0.85 while a wobble of up to 0.025
                // develops sideways.
                double wobble = Math.sin(elapsed * 2.7 + orbitSeed * 3.0) * 0.025 * t;
                Vec3 lateral = perpendicular(axis);
                Vec3 goal = center
                        .m_82549_(axis.m_82490_(Mth.m_14139_(t, startRadius, endRadius)))
                        .m_82549_(lateral.m_82490_(wobble));
                moveToward(goal, 0.75, 0.50, false);
                turnToward(center.m_82546_(position), 0.62);
            } else if (elapsed <= impact + durationPerTarget * 2L) {
                if (elapsed == impact) {
                    spawnFormationAccent(level, FormationAccentKind.LAUNCH, position, axis.m_82490_(-1.0), 0.0, gameTime, index, true);
                    spawnFormationAccent(level, FormationAccentKind.STREAK, position, axis.m_82490_(-1.0), endRadius + startRadius * 0.95, gameTime, index, true);
                }
                // Position is set directly each tick. With start radius 4 (end 4.85) the goal is
                // 4.85 out at 24, 2.425 at 25, the centre at 26 (pierce), -2.425 at 27 and -3.8 at
                // 28, capped by -0.95 × start radius.
                double phase = (elapsed - impact) / (double) durationPerTarget;
                double limit = endRadius;
                Vec3 goal = center.m_82549_(axis.m_82490_(Math.max(limit * (1.0 - phase), -startRadius * 0.95)));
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
                // Hovers 1.08 × start radius on the far side and 0.55 higher, slowly tilting up.
                moveToward(hover, 0.45, 0.22, false);
                turnToward(axis.m_82490_(-1.0).m_82520_(0.0, 0.60, 0.0), 0.08);
            }
            state = FormationSwordState.EXECUTING;
            tickRoll(gameTime);
        }

        private void tickGuarding(Player owner, int count, long gameTime) {
            // Farther than 2.2 from its guard slot the sword flies fast, nearer it settles gently
            // while facing outward from the owner.
            Vec3 guardPosition = guardPosition(owner, count, gameTime);
            double distance = position.m_82554_(guardPosition);
            moveToward(guardPosition, distance > 2.2 ? travelSpeed(1.78) : 0.46, distance > 2.2 ? 0.34 : 0.22, false);
            turnToward(guardOutward(owner), 0.42);
            state = FormationSwordState.GUARDING;
        }

        private void tickGuardIntercept(Player owner, int count, long gameTime) {
            Vec3 delta = guardImpactPoint.m_82546_(position);
            // The intercept flies at the impact for at most 4 ticks or until within about 0.12. It
            // then brakes to 18 percent and starts recovering in the same tick.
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
            // Recovery ends near the slot, within about 0.42, or after 7 ticks, whichever comes
            // first.
            if (position.m_82557_(guardPosition) < 0.18 || gameTime - stateStartedAt >= 7L) {
                transition(FormationSwordState.GUARDING, gameTime);
            }
            turnToward(outward, 0.54);
        }

        private Vec3 guardPosition(Player owner, int count, long gameTime) {
            // Guard slots spread evenly and rotate 0.052 rad per tick on a radius of 2.88.
            double angle = gameTime * 0.052 + 6.2831855F * index / Math.max(1, count)
                    + Math.sin(orbitSeed) * 0.045;
            double radius = 2.88;
            double height = 1.13 + Math.sin(gameTime * 0.11 + orbitSeed) * 0.045;
            return owner.m_20182_().m_82520_(Math.cos(angle) * radius, height, Math.sin(angle) * radius);
        }

        private Vec3 guardOutward(Player owner) {
            Vec3 outward = new Vec3(position.f_82479_ - owner.m_20185_(), 0.0, position.f_82481_ - owner.m_20189_());
            return outward.m_82556_() < 1.0E-6 ? new Vec3(1.0, 0.0, 0.0) : outward.m_82541_();
        }

        private float guardReadiness(double gameTime) {
            // A block at tick 100 sets the cooldown to 125, so readiness is 0.4 at tick 110 and 1
            // from 125.
            if (guardCooldownUntil <= gameTime) {
                return 1.0F;
            }
            return Mth.m_14036_((float) (1.0 - (guardCooldownUntil - gameTime) / 25.0), 0.0F, 1.0F);
        }

        private Vec3 standbyPosition(Player owner, int count, long gameTime) {
            // Slots are spaced evenly from the owner's body yaw. Odd indices sit 0.22 farther out
            // and heights vary by index in steps of 0.12.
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
            // Each sword orbits with its own phase, rate, wobble, radius from about 2.6 to about
            // 4.1, and height.
            double angle = orbitSeed + gameTime * orbitRate + warp;
            double radius = 3.18 + Math.sin(gameTime * 0.053 + index * 1.71) * 0.62
                    + (index % 2) * 0.26;
            double height = Math.sin(angle * (1.35 + (index % 3) * 0.12) + orbitSeed) * 0.92
                    + (((index * 7) % 5) - 2) * 0.14;
            return center.m_82520_(Math.cos(angle) * radius, height, Math.sin(angle) * radius);
        }

        private void moveToward(Vec3 goal, double maxSpeed, double responsiveness, boolean faceVelocity) {
            // The desired speed is 38 percent of the distance, at least 0.04 and at most maxSpeed.
            // Responsiveness blends it into the current velocity, and the result is capped. A
            // distance of 2 with max 1.5 asks for 0.76.
            targetPosition = goal;
            Vec3 delta = goal.m_82546_(position);
            double distance = delta.m_82553_();
            Vec3 desiredVelocity;
            if (distance < 1.0E-5) {
                desiredVelocity = Vec3.f_82478_;
            } else {
                desiredVelocity = delta.m_82490_(Math.min(maxSpeed, Math.max(0.04, distance * 0.38)) / distance);
            }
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
            // (index × 37) % 7 - 3 ranges from -3 to 3, so speeds vary from 0.895 to 1.105 of the
            // base by index.
            return base * (1.0 + (((index * 37) % 7) - 3) * 0.035);
        }

        private void turnToward(Vec3 direction, double maximumTurn) {
            if (direction.m_82556_() < 1.0E-8) {
                return;
            }
            Vec3 target = direction.m_82541_();
            // Turns at most maximumTurn radians per call. Directions within 0.0001 rad snap
            // exactly to the target.
            double angle = Math.acos(Mth.m_14008_(facing.m_82541_().m_82526_(target), -1.0, 1.0));
            if (angle < 1.0E-4) {
                facing = target;
                return;
            }
            double amount = Math.min(1.0, maximumTurn / angle);
            facing = rotateDirection(facing, target, amount);
        }

        private Vec3 renderPosition(float partialTick) {
            // Blends between the two frames saved by capturePreviousFrame.
            return previousPosition.m_165921_(position, partialTick);
        }

        private Vec3 renderFacing(float partialTick) {
            return rotateDirection(previousFacing, facing, partialTick);
        }

        private float renderRoll(float partialTick) {
            return Mth.m_14189_(partialTick, previousRoll, roll);
        }

        private void transition(FormationSwordState next, long gameTime) {
            // Re-entering the current state is a no-op, so timers based on stateStartedAt keep
            // running.
            if (state == next) {
                return;
            }
            state = next;
            stateStartedAt = gameTime;
        }

        private static LivingEntity living(ClientLevel level, int entityId) {
            // Returns the entity only when the id is non-negative, resolves to a LivingEntity and
            // passes the m_6084_ check. Anything else yields null.
            return (entityId < 0 ? null : level.m_6815_(entityId)) instanceof LivingEntity entity && entity.m_6084_()
                    ? entity
                    : null;
        }

        private static Vec3 targetCenter(LivingEntity entity) {
            // Aim point at 52 percent of the entity's height, using the current partial tick.
            return entity.m_20318_(Minecraft.m_91087_().m_91296_())
                    .m_82520_(0.0, entity.m_20206_() * 0.52, 0.0);
        }
    }

    /**
     * 把槽位平滑分布到 -1..1 的相位上；多出的槽位缩小到接近 0 后移除。
     */
    private static final class GuardianLayout {
        /**
         * Slots only grow until the target count is reached. Extra slots shrink and are removed
         * from the end.
         */
        private final List<AnimatedSlot> slots = new ArrayList<>();
        private double lastTime = Double.NaN;

        private List<LayoutSample> sample(int target, double gameTime) {
            while (slots.size() < target) {
                slots.add(new AnimatedSlot(0.0, 0.0F));
            }
            // The first call sees a zero step. Easing is exponential in elapsed ticks, so it does
            // not depend on frame rate. One tick moves a slot about 29 percent of the way in phase
            // and 37 percent in scale.
            double dt = Double.isNaN(lastTime) ? 0.0 : Math.max(0.0, gameTime - lastTime);
            lastTime = gameTime;
            double posEase = 1.0 - Math.exp(-dt * 0.34);
            float scaleEase = (float) (1.0 - Math.exp(-dt * 0.46));
            List<LayoutSample> result = new ArrayList<>(slots.size());
            for (int index = 0; index < slots.size(); index++) {
                AnimatedSlot slot = slots.get(index);
                boolean active = index < target;
                // Active slots spread evenly from -1 to 1, with a single slot at 0. Inactive slots
                // keep their phase and shrink toward 0.
                double desiredPhase = active ? target <= 1 ? 0.0 : -1.0 + 2.0 * index / (double) (target - 1) : slot.phase;
                slot.phase += (desiredPhase - slot.phase) * posEase;
                float desiredScale = active ? 1.0F : 0.0F;
                slot.scale += (desiredScale - slot.scale) * scaleEase;
                result.add(new LayoutSample(slot.phase, slot.scale));
            }
            // Only trailing inactive slots below 0.025 scale are dropped, together with their
            // samples, so the returned list matches the slots.
            while (slots.size() > target && slots.get(slots.size() - 1).scale < 0.025F) {
                slots.remove(slots.size() - 1);
                result.remove(result.size() - 1);
            }
            return result;
        }
    }

    /**
     * Mutable state of one guardian slot, changed in place by GuardianLayout.sample.
     */
    private static final class AnimatedSlot {
        private double phase;
        private float scale;

        private AnimatedSlot(double phase, float scale) {
            this.phase = phase;
            this.scale = scale;
        }
    }
}
