/*
 * Runs server-side Tianshu sword combat. Client left and right inputs become either a piercing
 * two-hit left chain or a four-stage arc combo, and each player's progress lives in a RuntimeState
 * kept in STATES by UUID. The input handlers only start actions. The END-phase player tick replays
 * deferred or buffered inputs, regains intent, expires sequence steps and advances pending hits
 * and recoveries. Finished L1, L2 and counted right combos feed a Sequence machine, and the order
 * left, right, left, left, right spends intent to start the formation. Death, logout or a
 * dimension change wipes the player's state.
 */
package com.example.mymod.tianshu;

import com.example.mymod.MyMod;
import com.example.mymod.action.ActionLockIds;
import com.example.mymod.action.ActionLockManager;
import com.example.mymod.action.ActionType;
import com.example.mymod.combat.CombatTargetingService;
import com.example.mymod.combat.PlayerAttackDamageService;
import com.example.mymod.combat.UnifiedDamageService;
import com.example.mymod.doria.DoriaSanctuaryRules;
import com.example.mymod.kingarmor.boss.training.TrainingGroundManager;
import com.example.mymod.networking.ModMessages;
import com.example.mymod.networking.TianshuComboSoundPacket;
import com.example.mymod.networking.TianshuVisualPacket;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fantasyweapons", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class TianshuCombatManager
{
    /**
     * Ticks allowed between two sequence steps, and the last tick after an L1 at which an L2 input
     * is taken. For example, an L1 at tick 100 keeps the L2 window open through tick 140.
     */
    private static final long INPUT_WINDOW = 40L;
    /**
     * An accepted L2 never fires sooner than this many ticks after its L1. An L1 at 100 followed
     * by a second left at 103 fires the L2 at 109.
     */
    private static final long L2_MIN_DELAY = 9L;
    /**
     * Lock-out after the L2 fires, ten ticks in all. Inputs arriving during it are offered to the
     * input buffer.
     */
    public static final long L2_RECOVERY_TICKS = 5L + 5L;
    /**
     * Lock-out after the right combo completes. Added to RIGHT_DURATION, it holds the player busy
     * for 27 ticks from the combo start.
     */
    public static final long RIGHT_RECOVERY_TICKS = 5L;
    /**
     * Handed to the input buffer's offer call with each input made during a recovery or a running
     * right combo.
     */
    public static final long INPUT_BUFFER_TICKS = 4L;
    /**
     * Reach of the left piercing strikes. L2 reaches further than L1 and also uses a wider half
     * width.
     */
    private static final double L1_REACH = 4.5D;
    private static final double L2_REACH = 5.25D;
    /**
     * Half widths inflate each target's box sideways before the segment test in
     * executePiercingAttack.
     */
    private static final double L1_HALF_WIDTH = 0.55D;
    private static final double L2_HALF_WIDTH = 0.72D;
    /**
     * Per-stage tables for the right combo, indexed by stage 0 to 3: reach, arc half angle in
     * degrees, tick offset from the start, and damage multiplier. Stage 3 is the widest, close to
     * a half circle at 86 degrees, and hits hardest.
     */
    private static final double[] RIGHT_RANGES = {5.3D, 5.6D, 5.9D, 6.5D};
    private static final double[] RIGHT_HALF_ANGLES = {58.0D, 62.0D, 68.0D, 86.0D};
    /**
     * Stage 0 fires inside right() itself. The tick loop fires stages 1 to 3 at start+4, +8 and
     * +13.
     */
    private static final int[] RIGHT_OFFSETS = {0, 4, 8, 13};
    /**
     * Ticks from the combo start until it completes and recovery begins, so nine more ticks of
     * combo follow stage 3 at +13.
     */
    private static final long RIGHT_DURATION = 22L;
    private static final float[] RIGHT_MULTIPLIERS = {0.35F, 0.35F, 0.50F, 1.25F};
    /**
     * Per-player runtime state. state() creates it lazily, clear() removes it, and a server stop
     * wipes it all.
     */
    private static final Map<UUID, RuntimeState> STATES = new HashMap<>();

    private TianshuCombatManager() {}

    // 追蹤模式：開啟的玩家會在聊天欄看到天樞處理輸入的過程
    private static final Set<UUID> TRACE = new HashSet<>();

    /**
     * Sends a grey chat line, but only to players who switched tracing on with the command.
     */
    private static void trace(ServerPlayer player, String msg)
    {
        if (player != null && TRACE.contains(player.m_20148_()))
            player.m_213846_(Component.m_237113_("[天樞] " + msg).m_130940_(ChatFormatting.GRAY));
    }

    /**
     * Gives the current attack phase and sequence as text for trace lines, and never creates state
     * for the player.
     */
    private static String where(ServerPlayer player)
    {
        RuntimeState s = STATES.get(player.m_20148_());
        return s == null ? "無狀態" : s.attackPhase + "／" + s.sequence;
    }

    @SubscribeEvent
    public static void onCommands(RegisterCommandsEvent event)
    {
        // Registers /fwtianshu trace, which toggles the chat trace for the player running it.
        event.getDispatcher().register(Commands.m_82127_("fwtianshu")
            .then(Commands.m_82127_("trace").executes(ctx ->
        {
            ServerPlayer player = ctx.getSource().m_81375_();
            // add returns true when the player was not tracing, which turns tracing on. Otherwise
            // remove succeeds and the negation makes on false, so one expression flips the flag.
            boolean on = TRACE.add(player.m_20148_()) || !TRACE.remove(player.m_20148_());
            ctx.getSource().m_288197_(() -> Component.m_237113_(on
                ? "天樞追蹤：開（再打一次關閉）" : "天樞追蹤：關"), false);
            return 1;
        })));
    }

    /**
     * Public entry for a left input. When tracing, it records phase and sequence before and after,
     * so the chat line shows what the input changed. Replays from tick() pass 0, which skips the
     * ordering and crowding checks.
     */
    public static boolean handleLeftInput(ServerPlayer player, long clientSequence)
    {
        if (player != null && TRACE.contains(player.m_20148_()))
        {
            String before = where(player);
            boolean r = left(player, clientSequence);
            trace(player, "左 #" + clientSequence + "（" + before + "）→ "
                + (r ? "收下" : "沒收") + "，" + where(player));
            return r;
        }
        return left(player, clientSequence);
    }

    /**
     * Right-input counterpart of handleLeftInput, with the same tracing and the same return value.
     */
    public static boolean handleRightInput(ServerPlayer player, long clientSequence)
    {
        if (player != null && TRACE.contains(player.m_20148_()))
        {
            String before = where(player);
            boolean r = right(player, clientSequence);
            trace(player, "右 #" + clientSequence + "（" + before + "）→ "
                + (r ? "收下" : "沒收") + "，" + where(player));
            return r;
        }
        return right(player, clientSequence);
    }

    /**
     * Returns true when the input was consumed, whether by deferring, buffering or attacking. The
     * crowding check runs first, then acceptance, which also refuses input while the formation is
     * active. The weapon and lock check comes last, and a failure wipes all pending state.
     */
    private static boolean left(ServerPlayer player, long clientSequence)
    {
        if (deferIfCrowded(player, clientSequence, false)) return true;
        if (!acceptInput(player, clientSequence) || TianshuFormationManager.isActive(player)) return false;
        ItemStack stack = TianshuInventory.mainHand(player);
        if (stack.m_41619_() || !ActionLockManager.canPerform(player, ActionType.ATTACK))
        {
            trace(player, "  " + (stack.m_41619_() ? "主手不是天樞" : "被鎖定擋下 " + ActionLockManager.activeSources(player)) + "，序列清空");
            invalidate(player);
            return false;
        }

        RuntimeState state = state(player);
        long now = player.m_9236_().m_46467_();
        UUID weaponId = TianshuItemData.instanceId(stack);

        // A left click before all four right stages have fired abandons the combo and its buffered
        // inputs. Once every stage has fired, the left falls through to the buffer instead.
        if (state.attackPhase == AttackPhase.RIGHT_COMBO
                && state.right != null && state.right.nextStage < RIGHT_OFFSETS.length)
        {
            trace(player, "  左鍵打斷了還沒揮完的右鍵連段（右鍵要揮完才算數）");
            resetAttack(state);
            state.inputBuffer.clear();
        }
        // When the buffer takes the input during L2 recovery, right recovery or the combo tail, it
        // is reported as consumed and replayed later from tick().
        if (bufferRecoveryInput(state, now, false, weaponId))
        {
            return true;
        }

        // The second left counts only with the same sword instance and at or before l2Deadline. It
        // saves the look direction now, so the delayed L2 strikes where the player aimed at the
        // moment of clicking.
        if (state.attackPhase == AttackPhase.L2_WINDOW
                && weaponId.equals(state.attackWeaponId)
                && now <= state.l2Deadline)
        {
            state.attackPhase = AttackPhase.L2_EXECUTING;
            state.l2ExecuteAt = Math.max(now, state.l2ReadyAt);
            state.queuedDirection = normalizedLook(player);
            if (state.sequence == Sequence.WAIT_L2)
            {
                // 第二下已排定，等待執行期間序列不逾時
                state.deadline = 0L;
            }
            // Fires at once only when the minimum delay has already passed. Otherwise
            // tickAttackState fires it at l2ExecuteAt.
            if (now >= state.l2ExecuteAt)
            {
                executeL2(player, state, now);
            }
            return true;
        }

        // Any other busy phase rejects the input. That includes L2_EXECUTING, and also a window
        // that belongs to another sword or is past its deadline but not yet reset by the tick.
        if (state.attackPhase != AttackPhase.IDLE)
        {
            trace(player, "  還在上一招的動作裡（" + state.attackPhase + "），這一下沒算");
            return false;
        }

        // L1_EXECUTING marks the player busy only while the hit runs, because the phase becomes
        // L2_WINDOW before this method returns.
        state.attackPhase = AttackPhase.L1_EXECUTING;
        state.attackWeaponId = weaponId;
        TrainingGroundManager.recordCast(player, "tianshu.l1");
        // L1 uses multiplier 0.75 plus the attunement bonus, has no armour penetration and no
        // wound, and credits intent for every target it hits.
        executePiercingAttack(player, stack, L1_REACH, L1_HALF_WIDTH,
            adjustedMultiplier(player, 0.75F), 0.0D, "tianshu.l1", false, null,
            normalizedLook(player));
        // The semantic is fed after the hit and before the window opens. From IDLE it moves the
        // sequence to WAIT_R1_COMPLETE.
        acceptSemantic(state, Semantic.L1_COMPLETE, now);
        state.l2ReadyAt = now + L2_MIN_DELAY;
        state.l2Deadline = now + INPUT_WINDOW;
        state.attackPhase = AttackPhase.L2_WINDOW;
        return true;
    }

    /**
     * While the formation is active, an accepted right input closes it instead of attacking. A new
     * combo may start from IDLE or from an open L2 window, which it discards.
     */
    private static boolean right(ServerPlayer player, long clientSequence)
    {
        if (deferIfCrowded(player, clientSequence, true)) return true;
        if (!acceptInput(player, clientSequence)) return false;
        if (TianshuFormationManager.isActive(player))
        {
            TianshuFormationManager.close(player, true);
            return true;
        }

        ItemStack stack = TianshuInventory.mainHand(player);
        if (stack.m_41619_() || !ActionLockManager.canPerform(player, ActionType.USE_ITEM))
        {
            trace(player, "  " + (stack.m_41619_() ? "主手不是天樞" : "被鎖定擋下 " + ActionLockManager.activeSources(player)) + "，序列清空");
            invalidate(player);
            return false;
        }

        RuntimeState state = state(player);
        // Right inputs made during a recovery or the combo tail go to the same buffer as left
        // ones.
        if (bufferRecoveryInput(state, player.m_9236_().m_46467_(), true,
            TianshuItemData.instanceId(stack))) return true;
        if (state.attackPhase != AttackPhase.IDLE && state.attackPhase != AttackPhase.L2_WINDOW)
        {
            trace(player, "  還在上一招的動作裡（" + state.attackPhase + "），這一下沒算");
            return false;
        }
        // Clears any open L2 window, so a later left cannot fire that L2 once the combo has
        // started.
        resetAttack(state);

        long now = player.m_9236_().m_46467_();
        // Only a combo started while the sequence waits for a right completion counts toward it.
        // Any other non-idle sequence is dropped. An idle sequence stays idle, because the
        // completion of this combo is then not reported.
        boolean sequenceRight = state.sequence == Sequence.WAIT_R1_COMPLETE
            || state.sequence == Sequence.WAIT_R2_COMPLETE;
        if (!sequenceRight && state.sequence != Sequence.IDLE)
        {
            resetSequence(state);
        }
        if (sequenceRight)
        {
            // Turns off the sequence timeout for the combo's 22 ticks. The completion then either
            // moves the sequence on with a fresh deadline or resets it.
            state.deadline = 0L;
        }
        // creditedTargets is shared by all four stages, so each target grants intent at most once
        // per combo.
        state.right = new RightCombo(TianshuItemData.instanceId(stack), now,
            sequenceRight, new HashSet<>());
        state.attackPhase = AttackPhase.RIGHT_COMBO;
        TrainingGroundManager.recordCast(player, "tianshu.r");
        // The combo sound packet is sent with true here. resetAttack sends the same packet with
        // false whenever a combo object is still present.
        ModMessages.sendToTrackingAndSelf(new TianshuComboSoundPacket(player.m_19879_(), true), player);
        // Stage 0 fires on the click tick. nextStage must be set only afterward, because
        // executeRightStage fires a stage only when it equals nextStage.
        executeRightStage(player, state, 0);
        state.right.nextStage = 1;
        return true;
    }

    /**
     * Sets up item data on every carried sword before the guardian service refreshes.
     */
    public static void refreshAttunement(ServerPlayer player)
    {
        for (ItemStack stack : TianshuInventory.carriedSwords(player))
        {
            TianshuItemData.ensureInitialized(stack, player);
        }
        TianshuGuardianService.refresh(player);
    }

    /**
     * Read-only view for other classes. A player with no state reads as IDLE, and no state is
     * created.
     */
    public static Sequence sequence(ServerPlayer player)
    {
        RuntimeState state = STATES.get(player.m_20148_());
        return state == null ? Sequence.IDLE : state.sequence;
    }

    /**
     * Queues an input that arrives on a tick that already accepted one, or while older deferred
     * inputs still wait, so rapid clicks play out one per tick in order. Replays, which pass 0,
     * bypass this. Repeated or older client numbers are swallowed. The queue holds four at most,
     * and extra inputs are dropped but still reported as consumed.
     */
    private static boolean deferIfCrowded(ServerPlayer player, long lastClientSequence, boolean right)
    {
        if (lastClientSequence <= 0L || player == null) return false;
        RuntimeState state = state(player);
        long now = player.m_9236_().m_46467_();
        if (state.lastAcceptedInputAt != now && state.deferred.isEmpty()) return false;
        if (lastClientSequence <= state.lastClientSequence)
        {
            trace(player, "  重複的輸入 #" + lastClientSequence + "（已收到 #" + state.lastClientSequence + "），略過");
            return true;
        }
        // Stored now so a resend of the same number is caught while this one waits. The replay
        // itself passes 0 and skips the check.
        state.lastClientSequence = lastClientSequence;
        if (state.deferred.size() < 4)
        {
            state.deferred.addLast(right);
        }
        trace(player, "  同一 tick 擠了兩下，延到下一 tick（排隊 " + state.deferred.size() + "）");
        return true;
    }

    /**
     * Gate for every input. The player must pass the two entity checks, client numbers must
     * strictly increase when given, and at most one input is accepted per tick. The tick is
     * stamped only on success.
     */
    private static boolean acceptInput(ServerPlayer player, long lastClientSequence)
    {
        if (player == null || !player.m_6084_() || player.m_5833_()) return false;
        RuntimeState state = state(player);
        if (lastClientSequence > 0L)
        {
            if (lastClientSequence <= state.lastClientSequence)
            {
                trace(player, "  輸入序號 #" + lastClientSequence + " 不大於已收到的 #" + state.lastClientSequence + "，略過");
                return false;
            }
            state.lastClientSequence = lastClientSequence;
        }
        long now = player.m_9236_().m_46467_();
        if (state.lastAcceptedInputAt == now)
        {
            trace(player, "  這個 tick 已經收過一下，略過");
            return false;
        }
        state.lastAcceptedInputAt = now;
        return true;
    }

    /**
     * Per-tick driver, run in this order: replay one deferred input, regain intent, expire a
     * timed-out sequence step, advance the attack phase, then release one buffered input. The
     * deferred replay runs first, so it acts on the state left by the previous tick.
     */
    private static void tick(ServerPlayer player)
    {
        RuntimeState state = state(player);
        long now = player.m_9236_().m_46467_();
        if (!state.deferred.isEmpty() && state.lastAcceptedInputAt != now)
        {
            // true in the queue stands for a right input.
            if (state.deferred.pollFirst()) handleRightInput(player, 0L);
            else handleLeftInput(player, 0L);
        }

        recoverIntent(player, now);
        // A deadline of 0 means no timeout. It is set that way while an L2 or a counted right
        // combo is pending.
        if (state.sequence != Sequence.IDLE && state.deadline > 0L && now > state.deadline)
        {
            trace(player, "  序列 " + state.sequence + " 逾時（兩下之間超過 " + INPUT_WINDOW + " tick），重來");
            resetSequence(state);
        }
        tickAttackState(player, state, now);

        // Buffered inputs are released only once the player is idle and nothing was accepted this
        // tick. The current sword id, or null without one, is passed along with the tick.
        if (state.attackPhase == AttackPhase.IDLE && state.lastAcceptedInputAt != now)
        {
            ItemStack stack = TianshuInventory.mainHand(player);
            Boolean input = state.inputBuffer.take(now,
                stack.m_41619_() ? null : TianshuItemData.instanceId(stack));
            if (input != null)
            {
                if (input) handleRightInput(player, 0L);
                else handleLeftInput(player, 0L);
            }
        }
    }

    /**
     * Picks the end of the current busy phase. Outside recovery and a running combo nothing is
     * buffered and the caller carries on. For a combo the end is start+22+5, the same tick its
     * right recovery would finish.
     */
    private static boolean bufferRecoveryInput(RuntimeState state, long now, boolean right, UUID weaponId)
    {
        long end;
        if (state.attackPhase == AttackPhase.L2_RECOVERY
            || state.attackPhase == AttackPhase.RIGHT_RECOVERY) end = state.recoveryUntil;
        else if (state.attackPhase == AttackPhase.RIGHT_COMBO && state.right != null)
            end = state.right.startedAt + RIGHT_DURATION + 5L;
        else return false;
        return state.inputBuffer.offer(now, end, INPUT_BUFFER_TICKS, right, weaponId);
    }

    /**
     * Each carried sword gains 1 intent every 20 ticks, timed per sword instance, and a sword
     * first seen now waits 20 ticks before its first gain. Timers of swords no longer carried are
     * dropped, so picking one up again restarts its 20-tick wait.
     */
    private static void recoverIntent(ServerPlayer player, long now)
    {
        RuntimeState state = state(player);
        Set<UUID> carried = new HashSet<>();
        boolean refreshed = false;
        for (ItemStack stack : TianshuInventory.carriedSwords(player))
        {
            TianshuItemData.ensureInitialized(stack, player);
            UUID weaponId = TianshuItemData.instanceId(stack);
            carried.add(weaponId);
            long nextRecovery = state.intentRecoveryAt.computeIfAbsent(weaponId, ignored -> now + 20L);
            if (now < nextRecovery) continue;
            refreshed |= TianshuItemData.addIntent(stack, player, 1);
            state.intentRecoveryAt.put(weaponId, now + 20L);
        }
        state.intentRecoveryAt.keySet().removeIf(weaponId -> !carried.contains(weaponId));
        // The menu update is sent only when some addIntent call returned true.
        if (refreshed) player.f_36095_.m_38946_();
    }

    /**
     * Fires the queued L2, or cancels both the attack and the sequence if, since the click, the
     * sword changed, the formation opened or attacks became locked.
     */
    private static void executeL2(ServerPlayer player, RuntimeState state, long now)
    {
        ItemStack stack = TianshuInventory.mainHand(player);
        if (stack.m_41619_() || !state.attackWeaponId.equals(TianshuItemData.instanceId(stack))
                || TianshuFormationManager.isActive(player)
                || !ActionLockManager.canPerform(player, ActionType.ATTACK))
        {
            trace(player, "  第二下左鍵被取消（換了劍、劍陣中或被鎖定 "
                + ActionLockManager.activeSources(player) + "），序列清空");
            resetAttack(state);
            resetSequence(state);
            return;
        }
        TrainingGroundManager.recordCast(player, "tianshu.l2");
        // L2 uses multiplier 1.50 plus the bonus and armour penetration 0.50, wounds only with
        // attunement 5, and strikes in the direction saved at the click, falling back to the
        // current look.
        executePiercingAttack(player, stack, L2_REACH, L2_HALF_WIDTH,
            adjustedMultiplier(player, 1.50F), 0.50D, "tianshu.l2",
            TianshuItemData.hasAttunement(player, 5), null,
            state.queuedDirection == null ? normalizedLook(player) : state.queuedDirection);
        acceptSemantic(state, Semantic.L2_COMPLETE, now);
        beginRecovery(state, AttackPhase.L2_RECOVERY, now, L2_RECOVERY_TICKS);
    }

    /**
     * Advances timed phases. An L2 window past its deadline and a finished recovery both return to
     * IDLE, which lets tick() release buffered input on the same tick.
     */
    private static void tickAttackState(ServerPlayer player, RuntimeState state, long now)
    {
        switch (state.attackPhase)
        {
            case L2_WINDOW -> { if (now > state.l2Deadline) resetAttack(state); }
            case L2_EXECUTING -> { if (now >= state.l2ExecuteAt) executeL2(player, state, now); }
            case L2_RECOVERY, RIGHT_RECOVERY -> { if (now >= state.recoveryUntil) resetAttack(state); }
            case RIGHT_COMBO -> tickRight(player, state, now);
            default -> { }
        }
    }

    /**
     * Cancels the combo and the sequence if the sword instance changed, the entity check fails or
     * the formation opened.
     */
    private static void tickRight(ServerPlayer player, RuntimeState state, long now)
    {
        RightCombo right = state.right;
        if (right == null) return;
        ItemStack stack = TianshuInventory.mainHand(player);
        if (stack.m_41619_() || !right.weaponId.equals(TianshuItemData.instanceId(stack))
                || !player.m_6084_() || TianshuFormationManager.isActive(player))
        {
            trace(player, "  右鍵連段被取消（換了劍、死亡或劍陣中），序列清空");
            resetAttack(state);
            resetSequence(state);
            return;
        }

        // A loop rather than a single check, so every stage passed by a late tick still fires. If
        // the tick arrives at start+9, stages 1 and 2 fire together.
        while (right.nextStage < RIGHT_OFFSETS.length
                && now >= right.startedAt + RIGHT_OFFSETS[right.nextStage])
        {
            executeRightStage(player, state, right.nextStage);
            right.nextStage++;
        }
        // Completion is reported only for combos that count toward the sequence.
        if (right.nextStage >= RIGHT_OFFSETS.length
                && now >= right.startedAt + RIGHT_DURATION)
        {
            boolean wasSequenceRight = right.sequenceRight;
            state.right = null;
            if (wasSequenceRight) acceptSemantic(state, Semantic.R_COMPLETE, now);
            // 劍陣已開啟時直接回到閒置，不進入收招
            if (TianshuFormationManager.isActive(player)) resetAttack(state);
            else beginRecovery(state, AttackPhase.RIGHT_RECOVERY, now, RIGHT_RECOVERY_TICKS);
        }
    }

    /**
     * Refuses to fire a stage twice or out of order.
     */
    private static void executeRightStage(ServerPlayer player, RuntimeState state, int stage)
    {
        RightCombo right = state.right;
        if (right == null || right.nextStage != stage) return;
        // Right stages use the per-stage multiplier plus the bonus, no penetration and no wound,
        // with ids tianshu.r1 to tianshu.r4.
        executeArcAttack(player, TianshuInventory.mainHand(player), stage,
            adjustedMultiplier(player, RIGHT_MULTIPLIERS[stage]), 0.0D,
            "tianshu.r" + (stage + 1), false, right.creditedTargets);
    }

    /**
     * Hits each harmable target whose inflated box the eye-level segment touches. The segment is
     * cut at the first block collider, so walls stop the strike. The visual length is the clipped
     * length, so a wall 2 blocks away shows a 2-block slash.
     */
    private static void executePiercingAttack(ServerPlayer player, ItemStack stack,
                                              double requestedReach, double radius,
                                              float multiplier, double armorPenetration,
                                              String spellId, boolean woundIfVisiblyCharged,
                                              Set<UUID> creditedTargets, Vec3 direction)
    {
        Vec3 start = player.m_146892_().m_82520_(0.0D, -0.12D, 0.0D);
        Vec3 end = clippedEnd(player, start, direction, requestedReach);
        presentAttack(player, spellId, start, direction, (float) start.m_82554_(end));
        // Broad query box around the segment. Each candidate then gets the exact segment test
        // below.
        AABB box = new AABB(start, end).m_82377_(radius, radius + 0.35D, radius);
        Set<UUID> hit = new HashSet<>();
        for (LivingEntity target : player.m_284548_().m_6443_(LivingEntity.class, box,
            candidate -> CombatTargetingService.canHarm(player, candidate)))
        {
            // Vertical inflation is fixed at 0.55, while horizontal inflation uses the half width,
            // for example 0.72 for L2.
            AABB part = target.m_20191_().m_82377_(radius, 0.55D, radius);
            // Also counts targets whose inflated box already contains the start point, which the
            // segment clip would miss.
            if (part.m_82390_(start) || part.m_82371_(start, end).isPresent())
            {
                damageTarget(player, stack, target, multiplier, armorPenetration, spellId,
                    woundIfVisiblyCharged, creditedTargets, hit);
            }
        }
        // The sync is sent after the hits, because damageTarget may add intent to the sword.
        player.f_36095_.m_38946_();
    }

    /**
     * Sweeps a horizontal sector in front of the player. The look is flattened, targets are
     * pre-filtered by a box, and insideArc then tests each one against the stage's range and half
     * angle.
     */
    private static void executeArcAttack(ServerPlayer player, ItemStack stack, int stage,
                                         float multiplier, double armorPenetration,
                                         String spellId, boolean woundIfVisiblyCharged,
                                         Set<UUID> creditedTargets)
    {
        double range = RIGHT_RANGES[stage];
        Vec3 look = normalizedLook(player);
        Vec3 horizontal = new Vec3(look.f_82479_, 0.0D, look.f_82481_);
        // Looking straight up or down leaves no horizontal component, so the yaw rebuilds a flat
        // forward vector.
        if (horizontal.m_82556_() < 1.0E-6D)
        {
            double yaw = Math.toRadians(player.m_146908_());
            horizontal = new Vec3(-Math.sin(yaw), 0.0D, Math.cos(yaw));
        }
        horizontal = horizontal.m_82541_();
        // The arc origin sits at 52% of the player's height and is the reference for insideArc's
        // vertical check.
        Vec3 origin = player.m_20182_().m_82520_(0.0D, player.m_20206_() * 0.52D, 0.0D);
        presentAttack(player, spellId, player.m_146892_(), look, (float) range);
        AABB box = player.m_20191_().m_82377_(range, 2.4D, range);
        Set<UUID> hit = new HashSet<>();
        // The arc test compares a dot product against this value: stage 0 allows cos 58°, about
        // 0.53, and stage 3 allows cos 86°, about 0.07.
        double cosine = Math.cos(Math.toRadians(RIGHT_HALF_ANGLES[stage]));
        for (LivingEntity target : player.m_284548_().m_6443_(LivingEntity.class, box,
            candidate -> CombatTargetingService.canHarm(player, candidate)))
        {
            if (insideArc(origin, horizontal, target, range, cosine))
            {
                damageTarget(player, stack, target, multiplier, armorPenetration, spellId,
                    woundIfVisiblyCharged, creditedTargets, hit);
            }
        }
        player.f_36095_.m_38946_();
    }

    /**
     * Sends the swing visual to the player and to trackers. Only the two left attacks also play a
     * swing sound at the player's position.
     */
    private static void presentAttack(ServerPlayer player, String spellId, Vec3 origin,
                                      Vec3 direction, float length)
    {
        TianshuVisualPacket.Visual visual = visualFor(spellId);
        ModMessages.sendToTrackingAndSelf(new TianshuVisualPacket(player.m_19879_(), visual, origin,
            direction, length, -1, player.m_217043_().m_188505_()), player);
        // 只有左鍵兩招在起手時播揮砍聲
        if (visual == TianshuVisualPacket.Visual.L1 || visual == TianshuVisualPacket.Visual.L2)
            player.m_9236_().m_5594_(null, player.m_20183_(),
                visual == TianshuVisualPacket.Visual.L2 ? MyMod.TIANSHU_L2_SOUND.get()
                    : MyMod.TIANSHU_L1_SOUND.get(), SoundSource.PLAYERS, 1.0F, 1.0F);
    }

    /**
     * Applies one hit. It skips targets already hit this swing or refused by the sanctuary rules,
     * then computes weapon damage and deals it, using the penetration path only when penetration
     * is positive. The hit visual, wound and intent follow only when damage went through.
     */
    private static void damageTarget(ServerPlayer player, ItemStack stack, LivingEntity target,
                                     float multiplier, double armorPenetration, String spellId,
                                     boolean woundIfVisiblyCharged, Set<UUID> creditedTargets,
                                     Set<UUID> hit)
    {
        if (hit.contains(target.m_20148_())) return;
        if (!DoriaSanctuaryRules.checkEntities(player, player, target).allowed()) return;
        // The target is marked before damage, so a failed deal still blocks a second attempt
        // within this swing.
        hit.add(target.m_20148_());
        float damage = PlayerAttackDamageService.calculateWeaponDamage(
            player, target, stack, multiplier).total();
        DamageSource source = TianshuDamageSources.physical(player, player);
        boolean dealt = armorPenetration > 0.0D ? UnifiedDamageService.dealWithArmorPenetration(
            player, target, source, damage, spellId, true, armorPenetration)
            : UnifiedDamageService.deal(player, target, source, damage, spellId, true);
        if (!dealt) return;

        Vec3 contact = target.m_20191_().m_82399_();
        TianshuVisualPacket.Visual contactVisual = visualFor(spellId);
        ModMessages.sendToTrackingAndSelf(new TianshuVisualPacket(player.m_19879_(),
            TianshuVisualPacket.Visual.HIT, contact, normalizedLook(player),
            contactVisual == TianshuVisualPacket.Visual.L2 ? 1.8F : 1.2F,
            target.m_19879_(), player.m_217043_().m_188505_()), player);
        if (woundIfVisiblyCharged)
        {
            // The wound lasts 140 ticks at amplifier 0.
            target.m_7292_(new MobEffectInstance(MyMod.TIANSHU_WOUNDED.get(), 140, 0, false, true, true));
        }
        // null credits every hit, as in L1 and L2. With a combo's set, add returns false for a
        // repeat, so a target struck by all four right stages yields 1 intent.
        if (creditedTargets == null || creditedTargets.add(target.m_20148_()))
        {
            TianshuItemData.addIntent(stack, player, 1);
        }
    }

    /**
     * Any id outside the five listed, tianshu.r4 included, maps to R4.
     */
    private static TianshuVisualPacket.Visual visualFor(String spellId)
    {
        return switch (spellId)
        {
            case "tianshu.l1" -> TianshuVisualPacket.Visual.L1;
            case "tianshu.l2" -> TianshuVisualPacket.Visual.L2;
            case "tianshu.r1" -> TianshuVisualPacket.Visual.R1;
            case "tianshu.r2" -> TianshuVisualPacket.Visual.R2;
            case "tianshu.r3" -> TianshuVisualPacket.Visual.R3;
            default -> TianshuVisualPacket.Visual.R4;
        };
    }

    /**
     * Flat sector test. The vertical gap may be up to 2.35 plus 35% of the target's height, which
     * is 2.98 for a 1.8-tall target. The horizontal distance may be up to range plus half the
     * target's width. The flattened direction's dot with the forward vector must then reach the
     * cosine, and a target at the origin counts as inside.
     */
    private static boolean insideArc(Vec3 origin, Vec3 horizontal, LivingEntity target,
                                     double range, double cosine)
    {
        Vec3 center = target.m_20191_().m_82399_();
        Vec3 offset = center.m_82546_(origin);
        double allowedVertical = 2.35D + target.m_20206_() * 0.35D;
        if (Math.abs(offset.f_82480_) > allowedVertical) return false;
        Vec3 flat = new Vec3(offset.f_82479_, 0.0D, offset.f_82481_);
        double distance = flat.m_82553_();
        if (distance > range + target.m_20205_() * 0.5D) return false;
        if (distance < 1.0E-4D) return true;
        return flat.m_82490_(1.0D / distance).m_82526_(horizontal) >= cosine;
    }

    /**
     * Stops the reach at the first block collider hit and ignores fluids.
     */
    private static Vec3 clippedEnd(ServerPlayer player, Vec3 start, Vec3 direction, double requestedReach)
    {
        Vec3 unclipped = start.m_82549_(direction.m_82490_(requestedReach));
        HitResult block = player.m_9236_().m_45547_(new ClipContext(start, unclipped,
            ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
        return block.m_6662_() == HitResult.Type.BLOCK ? block.m_82450_() : unclipped;
    }

    /**
     * A zero look vector falls back to +Z, so later scaling never divides by zero.
     */
    private static Vec3 normalizedLook(ServerPlayer player)
    {
        Vec3 look = player.m_20154_();
        return look.m_82556_() < 1.0E-8D ? new Vec3(0.0D, 0.0D, 1.0D) : look.m_82541_();
    }

    /**
     * Attunement 3 and attunement 5 each add 0.05. For example, stage 3's 1.25 becomes 1.35 with
     * both.
     */
    private static float adjustedMultiplier(ServerPlayer player, float value)
    {
        float bonus = 0.0F;
        if (TianshuItemData.hasAttunement(player, 3)) bonus += 0.05F;
        if (TianshuItemData.hasAttunement(player, 5)) bonus += 0.05F;
        return value + bonus;
    }

    /**
     * Wraps each transition with a trace line.
     */
    private static void acceptSemantic(RuntimeState state, Semantic semantic, long now)
    {
        Sequence before = state.sequence;
        acceptSemantic0(state, semantic, now);
        // 序列沒變的 L1_COMPLETE 不記錄，其餘都記
        if (state.sequence != before || semantic != Semantic.L1_COMPLETE)
            trace(state.player, "  " + semantic + "：序列 " + before + " → " + state.sequence);
    }

    /**
     * Sequence machine. Each state expects one semantic: the expected one advances and restarts
     * the 40-tick deadline, and any other resets to IDLE. From IDLE only L1 starts it, so the
     * accepted order is L1, right combo, L1, L2, right combo.
     */
    private static void acceptSemantic0(RuntimeState state, Semantic semantic, long now)
    {
        switch (state.sequence)
        {
            case IDLE -> { if (semantic == Semantic.L1_COMPLETE) enter(state, Sequence.WAIT_R1_COMPLETE, now); }
            case WAIT_R1_COMPLETE -> { if (semantic == Semantic.R_COMPLETE) enter(state, Sequence.WAIT_L1_2, now); else resetSequence(state); }
            case WAIT_L1_2 -> { if (semantic == Semantic.L1_COMPLETE) enter(state, Sequence.WAIT_L2, now); else resetSequence(state); }
            case WAIT_L2 -> { if (semantic == Semantic.L2_COMPLETE) enter(state, Sequence.WAIT_R2_COMPLETE, now); else resetSequence(state); }
            case WAIT_R2_COMPLETE -> { if (semantic == Semantic.R_COMPLETE) activateFormation(state, now); else resetSequence(state); }
            default -> { }
        }
    }

    /**
     * Runs when the final right completes. It needs 90 intent with attunement 2, otherwise 100,
     * and warns when the sword holds less. Intent is consumed only if the action lock allows the
     * formation, and it is refunded if start refuses. The sequence resets in every case.
     */
    private static void activateFormation(RuntimeState state, long now)
    {
        ServerPlayer player = state.player;
        ItemStack stack = TianshuInventory.mainHand(player);
        int required = TianshuItemData.hasAttunement(player, 2) ? 90 : 100;
        trace(player, "左右左左右成立：劍意 " + (stack.m_41619_() ? "（主手沒有天樞）" : TianshuItemData.intent(stack))
            + " / 需要 " + required + "，鎖定 " + ActionLockManager.activeSources(player)
            + "，可開陣 " + ActionLockManager.canStart(player, ActionLockIds.TIANSHU_FORMATION));
        if (!stack.m_41619_() && TianshuItemData.intent(stack) < required)
        {
            player.m_5661_(
                Component.m_237110_("message.fantasyweapons.tianshu.intent_short",
                    TianshuItemData.intent(stack), required)
                    .m_130940_(ChatFormatting.GOLD), true);
        }
        if (!stack.m_41619_() && ActionLockManager.canStart(player,
                ActionLockIds.TIANSHU_FORMATION)
                && TianshuItemData.consumeIntent(stack, player, required))
        {
            // 劍陣沒開成時退回已扣的劍意
            if (!TianshuFormationManager.start(player, TianshuItemData.instanceId(stack)))
            {
                TianshuItemData.addIntent(stack, player, required);
                trace(player, "  劍陣沒有開出來（TianshuFormationManager.start 拒絕），劍意已退回");
            }
            else
            {
                trace(player, "  劍陣展開");
            }
        }
        resetSequence(state);
    }

    /**
     * Every advance restarts the window, so each step gets its own 40 ticks.
     */
    private static void enter(RuntimeState state, Sequence next, long now)
    {
        state.sequence = next;
        state.deadline = now + INPUT_WINDOW;
    }

    /**
     * Enters a recovery phase and clears L2 timing. attackWeaponId stays set until resetAttack.
     */
    private static void beginRecovery(RuntimeState state, AttackPhase phase, long now, long ticks)
    {
        state.attackPhase = phase;
        state.recoveryUntil = now + ticks;
        state.l2ReadyAt = 0L;
        state.l2Deadline = 0L;
        state.l2ExecuteAt = 0L;
        state.queuedDirection = null;
    }

    /**
     * Returns to IDLE and clears all attack timing. The stop packet goes out only while a combo
     * object is still present, which is not the case after a combo completes normally.
     */
    private static void resetAttack(RuntimeState state)
    {
        if (state.right != null)
            ModMessages.sendToTrackingAndSelf(new TianshuComboSoundPacket(state.player.m_19879_(), false), state.player);
        state.attackPhase = AttackPhase.IDLE;
        state.attackWeaponId = null;
        state.l2ReadyAt = 0L;
        state.l2Deadline = 0L;
        state.l2ExecuteAt = 0L;
        state.recoveryUntil = 0L;
        state.queuedDirection = null;
        state.right = null;
    }

    private static void resetSequence(RuntimeState state)
    {
        state.sequence = Sequence.IDLE;
        state.deadline = 0L;
    }

    /**
     * Drops pending inputs, the attack and the sequence, but keeps the state object, its client
     * numbering and its intent timers. Does nothing for a player with no state.
     */
    private static void invalidate(ServerPlayer player)
    {
        RuntimeState state = STATES.get(player.m_20148_());
        if (state == null) return;
        state.inputBuffer.clear();
        state.deferred.clear();
        resetAttack(state);
        resetSequence(state);
    }

    /**
     * Creates state on first use. Every input and tick path goes through here.
     */
    private static RuntimeState state(ServerPlayer player)
    {
        return STATES.computeIfAbsent(player.m_20148_(), ignored -> new RuntimeState(player));
    }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event)
    {
        // Runs only in the END phase and only for server players.
        if (event.phase == TickEvent.Phase.END && event.player instanceof ServerPlayer player)
        {
            tick(player);
        }
    }

    /**
     * Cancels vanilla melee at highest priority while mainHand is non-empty, so the click does not
     * also run a vanilla attack.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onVanillaAttack(AttackEntityEvent event)
    {
        if (event.getEntity() instanceof ServerPlayer player
                && !TianshuInventory.mainHand(player).m_41619_())
        {
            event.setCanceled(true);
        }
    }

    /**
     * Block breaking is cancelled as well while mainHand is non-empty.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onVanillaBreak(BlockEvent.BreakEvent event)
    {
        if (event.getPlayer() instanceof ServerPlayer player
                && !TianshuInventory.mainHand(player).m_41619_())
        {
            event.setCanceled(true);
        }
    }

    /**
     * A left-click on a block is cancelled, and both block use and item use are denied.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onVanillaLeftBlock(PlayerInteractEvent.LeftClickBlock event)
    {
        if (event.getEntity() instanceof ServerPlayer player
                && !TianshuInventory.mainHand(player).m_41619_())
        {
            event.setCanceled(true);
            event.setUseBlock(Event.Result.DENY);
            event.setUseItem(Event.Result.DENY);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onVanillaRightBlock(PlayerInteractEvent.RightClickBlock event)
    {
        if (event.getEntity() instanceof ServerPlayer player
                && !TianshuInventory.mainHand(player).m_41619_())
        {
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.FAIL);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onVanillaRightEntity(PlayerInteractEvent.EntityInteract event)
    {
        if (event.getEntity() instanceof ServerPlayer player
                && !TianshuInventory.mainHand(player).m_41619_())
        {
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.FAIL);
        }
    }

    /**
     * Only off-hand item use is cancelled while the main hand holds the sword.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onVanillaOffhand(PlayerInteractEvent.RightClickItem event)
    {
        if (event.getEntity() instanceof ServerPlayer player
                && event.getHand() == InteractionHand.OFF_HAND
                && !TianshuInventory.mainHand(player).m_41619_())
        {
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.FAIL);
        }
    }

    /**
     * Death, logout and dimension change all wipe the state and close an open formation.
     */
    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event)
    {
        if (event.getEntity() instanceof ServerPlayer player)
        {
            clear(player);
        }
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event)
    {
        if (event.getEntity() instanceof ServerPlayer player)
        {
            clear(player);
        }
    }

    @SubscribeEvent
    public static void onDimension(PlayerEvent.PlayerChangedDimensionEvent event)
    {
        if (event.getEntity() instanceof ServerPlayer player)
        {
            clear(player);
        }
    }

    /**
     * Drops every player's state when the server stops.
     */
    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event)
    {
        STATES.clear();
    }

    /**
     * invalidate runs first so a live combo's stop packet goes out, then the map entry is removed,
     * then any formation is closed.
     */
    private static void clear(ServerPlayer player)
    {
        invalidate(player);
        STATES.remove(player.m_20148_());
        if (TianshuFormationManager.isActive(player))
        {
            TianshuFormationManager.close(player, false);
        }
    }

    /**
     * Progress through left, right, left, left, right. It is public so other classes can read it
     * through sequence().
     */
    public enum Sequence
    {
        IDLE, WAIT_R1_COMPLETE, WAIT_L1_2, WAIT_L2, WAIT_R2_COMPLETE
    }

    private enum Semantic
    {
        L1_COMPLETE, L2_COMPLETE, R_COMPLETE
    }

    /**
     * L1_EXECUTING lasts only within left(). L2_WINDOW waits for the second left and L2_EXECUTING
     * delays the L2. The recoveries hold until recoveryUntil.
     */
    private enum AttackPhase
    {
        IDLE, L1_EXECUTING, L2_WINDOW, L2_EXECUTING, L2_RECOVERY, RIGHT_COMBO, RIGHT_RECOVERY
    }

    private static final class RuntimeState
    {
        private final ServerPlayer player;
        private long lastClientSequence;
        /**
         * Starts far below any real tick, so the first input is never taken for a second input on
         * the same tick.
         */
        private long lastAcceptedInputAt = -4611686018427387904L;
        private AttackPhase attackPhase = AttackPhase.IDLE;
        private UUID attackWeaponId;
        private long l2ReadyAt;
        private long l2Deadline;
        private long l2ExecuteAt;
        private long recoveryUntil;
        private Vec3 queuedDirection;
        private final TianshuInputBuffer inputBuffer = new TianshuInputBuffer();
        /**
         * Inputs deferred by deferIfCrowded, true for right, replayed one per tick.
         */
        private final ArrayDeque<Boolean> deferred = new ArrayDeque<>();
        private RightCombo right;
        private Sequence sequence = Sequence.IDLE;
        /**
         * Tick at which the sequence step times out; 0 disables the timeout.
         */
        private long deadline;
        /**
         * Next intent-gain tick for each carried sword instance.
         */
        private final Map<UUID, Long> intentRecoveryAt = new HashMap<>();

        private RuntimeState(ServerPlayer player)
        {
            this.player = player;
        }
    }

    /**
     * One right combo: the sword instance it must keep, its start tick, whether it counts for the
     * sequence, the targets already credited, and the next stage to fire.
     */
    private static final class RightCombo
    {
        private final UUID weaponId;
        private final long startedAt;
        private final boolean sequenceRight;
        private final Set<UUID> creditedTargets;
        private int nextStage;

        private RightCombo(UUID weaponId, long startedAt, boolean sequenceRight,
                           Set<UUID> creditedTargets)
        {
            this.weaponId = weaponId;
            this.startedAt = startedAt;
            this.sequenceRight = sequenceRight;
            this.creditedTargets = creditedTargets;
        }
    }
}
