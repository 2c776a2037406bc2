/*
 * Client-side input and targeting for the Tianshu sword. While the sword is held or the local
 * formation is active, attack and use presses are cancelled and turned into numbered
 * TianshuInputPacket messages. While the formation is active, each client tick also picks an aim
 * target and reports it in a TianshuLockCandidatePacket. One shared sequence counter orders every
 * input packet, whether it comes from send or from updateFormationGuardInput. The lock-candidate
 * state lives in static fields that the public query methods read. Ordinary attacks pass through a
 * press gate that sends LEFT only when it grants the press; release events and the tick free the
 * gate again.
 */
package com.example.mymod.tianshu.client;

import com.example.mymod.networking.ModMessages;
import com.example.mymod.networking.TianshuInputPacket;
import com.example.mymod.networking.TianshuLockCandidatePacket;
import com.example.mymod.tianshu.TianshuEdictSwordItem;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import org.lwjgl.glfw.GLFW;

@Mod.EventBusSubscriber(modid = "fantasyweapons", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class TianshuClientInputHandler {
    private static final double LOCK_RANGE = 64.0D;
    /**
     * Cone half-angles stored as cosines. Without a direct ray hit, a target is acquired only
     * within 4.5° of the look direction (cos ≈ 0.9969) but kept up to 12° (cos ≈ 0.9781), so a
     * locked target does not flicker at the cone edge.
     */
    private static final double ACQUIRE_COS = Math.cos(Math.toRadians(4.5D));
    private static final double RETAIN_COS = Math.cos(Math.toRadians(12.0D));
    /**
     * Number of ticks an unchanged candidate waits before it is resent, and the span over which
     * lockCandidateProgress fills.
     */
    private static final int SWITCH_CONFIRM_TICKS = 5;
    private static final int FOCUS_GRACE_TICKS = 8;

    /**
     * Shared by send and updateFormationGuardInput; it wraps from Long.MAX_VALUE back to 1, so
     * sent values start at 1 and are never 0 or negative.
     */
    private static long sequence;
    /**
     * -1 means the last formation tick found no candidate or was guarding. Integer.MIN_VALUE means
     * the formation is off; it differs from every real id and from -1, so the first formation tick
     * always sends.
     */
    private static int lastCandidateId = Integer.MIN_VALUE;
    private static long lastCandidateSentAt;
    /**
     * Game time when the candidate last changed; both progress methods count from it.
     */
    private static long candidateChangedAt;
    /**
     * Last guard state sent to the server, so that only transitions produce packets.
     */
    private static boolean formationGuardInputSent;
    private static final TianshuPhysicalPressGate ORDINARY_ATTACK_PRESS = new TianshuPhysicalPressGate();

    private TianshuClientInputHandler() {}

    public static boolean hasLockCandidate() {
        return lastCandidateId >= 0;
    }

    public static int lockCandidateEntityId() {
        return lastCandidateId;
    }

    public static float lockCandidateProgress(long gameTime) {
        if (lastCandidateId < 0) return 0.0F;
        // Counts the change tick as one. Changed at 100 and gameTime 102 gives (102 - 100 + 1) / 5
        // = 0.6, reaching 1 at 104.
        return Mth.m_14036_((gameTime - candidateChangedAt + 1L) / (float) SWITCH_CONFIRM_TICKS, 0.0F, 1.0F);
    }

    public static boolean isSwitchingFrom(int displayedTarget) {
        // True while a candidate other than the shown target is aimed at; false when either id is
        // negative.
        return displayedTarget >= 0 && lastCandidateId >= 0 && lastCandidateId != displayedTarget;
    }

    public static boolean isInFocusGrace(int displayedTarget) {
        // True when a target is still shown but no candidate is held, which includes the
        // formation-off reset to Integer.MIN_VALUE.
        return displayedTarget >= 0 && lastCandidateId < 0;
    }

    public static float focusGraceProgress(long gameTime) {
        if (lastCandidateId >= 0) return 0.0F;
        // Same count over 8 ticks: two ticks after the change gives (2 + 1) / 8 = 0.375.
        return Mth.m_14036_((gameTime - candidateChangedAt + 1L) / (float) FOCUS_GRACE_TICKS, 0.0F, 1.0F);
    }

    public static boolean isFormationGuardRequested() {
        return formationGuardInputSent;
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onInteraction(InputEvent.InteractionKeyMappingTriggered event) {
        Minecraft minecraft = Minecraft.m_91087_();
        // Acts only with a player present and no screen open; in formation, input is handled even
        // when the sword is not held.
        if (minecraft.f_91074_ != null && minecraft.f_91080_ == null) {
            boolean local = ClientTianshuState.localFormationActive();
            boolean holding = minecraft.f_91074_.m_21205_().m_41720_() instanceof TianshuEdictSwordItem;
            if (!local && !holding) return;
            if (local) {
                // In formation, use maps to RIGHT; attack and pick-block are swallowed,
                // and attack holds the formation guard.
                if (event.isUseItem()) { event.setCanceled(true); send(TianshuInputPacket.Input.RIGHT); }
                else if (event.isAttack() || event.isPickBlock()) {
                    event.setCanceled(true);
                    // The guard starts here but ends only in onClientTick, which recomputes it
                    // every tick from whether the f_92096_ mapping is still down.
                    if (event.isAttack()) { event.setSwingHand(false); updateFormationGuardInput(true); }
                }
                return;
            }
            if (event.isAttack()) {
                // Outside formation the sword's attack never swings and never reaches vanilla
                // handling.
                event.setCanceled(true);
                event.setSwingHand(false);
                if (ORDINARY_ATTACK_PRESS.tryAcquire()) send(TianshuInputPacket.Input.LEFT);
            } else if (event.isUseItem()) {
                event.setCanceled(true);
                send(TianshuInputPacket.Input.RIGHT);
            }
        }
    }

    @SubscribeEvent public static void onMouseButton(InputEvent.MouseButton event) {
        if (event.getAction() != GLFW.GLFW_RELEASE) return;
        // Frees the gate only when the released mouse button belongs to the f_92096_ mapping.
        if (Minecraft.m_91087_().f_91066_.f_92096_.m_90830_(event.getButton())) {
            ORDINARY_ATTACK_PRESS.release();
        }
    }

    @SubscribeEvent public static void onKeyInput(InputEvent.Key event) {
        if (event.getAction() != GLFW.GLFW_RELEASE) return;
        // Keyboard counterpart, matched by key and scan code.
        if (Minecraft.m_91087_().f_91066_.f_92096_.m_90832_(event.getKey(), event.getScanCode())) {
            ORDINARY_ATTACK_PRESS.release();
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onMouseScroll(InputEvent.MouseScrollingEvent event) {
        // Cancelled at highest priority for as long as the formation runs.
        if (ClientTianshuState.localFormationActive()) event.setCanceled(true);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onScreenOpening(ScreenEvent.Opening event) {
        // Block container screens while the local formation is active.
        if (ClientTianshuState.localFormationActive() && event.getNewScreen() instanceof AbstractContainerScreen<?>) event.setCanceled(true);
    }

    @SubscribeEvent public static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft minecraft = Minecraft.m_91087_();
        // Also frees the gate whenever there is no player or f_92096_ is not down, so it cannot
        // stay held if no release event arrives.
        if (minecraft.f_91074_ == null || !minecraft.f_91066_.f_92096_.m_90857_()) ORDINARY_ATTACK_PRESS.release();
        ClientTianshuState.Entry state = ClientTianshuState.local();
        // Outside formation this ends any guard and resets to Integer.MIN_VALUE, so
        // hasLockCandidate is false and the next formation tick sends at once.
        if (minecraft.f_91074_ == null || minecraft.f_91073_ == null || state == null || !ClientTianshuState.localFormationActive()) {
            updateFormationGuardInput(false);
            lastCandidateId = Integer.MIN_VALUE;
            candidateChangedAt = 0;
            return;
        }
        boolean guard = minecraft.f_91080_ == null && minecraft.f_91066_.f_92096_.m_90857_();
        updateFormationGuardInput(guard);
        // While guarding, locally or per the server packet, no target is searched and no candidate
        // is sent. candidateChangedAt is set to now every tick, so focusGraceProgress stays at 1 /
        // 8 until guarding ends.
        if (guard || state.packet().formationGuarding()) { lastCandidateId = -1; candidateChangedAt = minecraft.f_91073_.m_46467_(); return; }
        LivingEntity candidate = findCandidate(minecraft, state.packet().targetEntityId());
        int candidateId = candidate == null ? -1 : candidate.m_19879_();
        long now = minecraft.f_91073_.m_46467_();
        if (candidateId != lastCandidateId) candidateChangedAt = now;
        // A new candidate is sent at once and an unchanged one at most every 5 ticks. For example,
        // if it was sent at 100, the same id is skipped at 101–104 and resent at 105.
        if (candidateId == lastCandidateId && now - lastCandidateSentAt < SWITCH_CONFIRM_TICKS) return;
        lastCandidateId = candidateId;
        lastCandidateSentAt = now;
        // A missing candidate is reported as id -1, together with the cast id, the current tick
        // and two view values of the player.
        ModMessages.sendToServer(new TianshuLockCandidatePacket(
                state.packet().castId(), candidateId, candidate == null
                        ? new UUID(0L, 0L) : candidate.m_20148_(),
                now, minecraft.f_91074_.m_146908_(), minecraft.f_91074_.m_146909_()));
    }

    private static LivingEntity findCandidate(Minecraft minecraft, int currentId) {
        Vec3 eye = minecraft.f_91074_.m_146892_();
        Vec3 look = minecraft.f_91074_.m_20154_().m_82541_();
        Vec3 max = eye.m_82549_(look.m_82490_(LOCK_RANGE));
        // The server's current target is checked with the wider retaining tolerances, and only if
        // it is a living entity in this level.
        LivingEntity current = minecraft.f_91073_.m_6815_(currentId) instanceof LivingEntity living ? living : null;
        boolean currentStillValid = isAimCandidate(minecraft, current, eye, look, max, true);
        // Search the box around the look ray and score the candidates below.
        AABB query = new AABB(eye, max).m_82400_(6.0D);
        LivingEntity best = null;
        // Candidates rank by ray hit first (0 beats 1), then by angular error, then by distance;
        // for example, a ray-hit entity at 0.05 rad beats a non-hit one at 0.01 rad.
        int bestHit = Integer.MAX_VALUE; double bestError = Double.MAX_VALUE;
        double bestDistance = Double.MAX_VALUE;
        for (LivingEntity entity : minecraft.f_91073_.m_6443_(LivingEntity.class, query,
                candidate -> candidate != minecraft.f_91074_ && candidate.m_6084_())) {
            // Uses the acquiring tolerances: 0.45 grace and the 4.5° cone.
            if (!isAimCandidate(minecraft, entity, eye, look, max, false)) continue;
            int hit = entity.m_20191_().m_82400_(0.45D).m_82371_(eye, max).isPresent() ? 0 : 1;
            double error = angularError(eye, look, entity);
            double dist = minecraft.f_91074_.m_20280_(entity);
            if (hit < bestHit || (hit == bestHit && error < bestError) || (hit == bestHit && error == bestError && dist < bestDistance)) { best = entity; bestHit = hit; bestError = error; bestDistance = dist; }
        }
        // With no new candidate, the current target survives only if it still passes the retaining
        // check.
        if (best == null) return currentStillValid ? current : null;
        // Keep the current target unless another candidate is more than 1° closer by body-center angle.
        if (currentStillValid && best != current
                && angularError(eye, look, current) - angularError(eye, look, best) < Math.toRadians(1.0D)) return current;
        return best;
    }

    private static boolean isAimCandidate(Minecraft minecraft, LivingEntity entity, Vec3 eye,
            Vec3 look, Vec3 max, boolean retaining) {
        if (entity == null || entity == minecraft.f_91074_ || !entity.m_6084_()) return false;
        // Retaining grows the box by 0.75 instead of 0.45, so a locked target stays hit slightly
        // longer than a new one.
        double grace = retaining ? 0.75D : 0.45D;
        var hit = entity.m_20191_().m_82400_(grace).m_82371_(eye, max);
        if (hit.isPresent()) {
            // A grace hit must still not lie behind the first solid block along the ray.
            var block = minecraft.f_91073_.m_45547_(new ClipContext(eye, hit.get(),
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE,
                    minecraft.f_91074_));
            // Accepts when no block is hit, or when the block point is no nearer the eye than the
            // entity hit point; the 1e-4 slack lets a block touching the hit point pass.
            return block.m_6662_() == HitResult.Type.MISS
                    || block.m_82450_().m_82557_(eye) + 1.0e-4D >= hit.get().m_82557_(eye);
        }
        // Without a ray hit, falls back to the cone test on the box center.
        Vec3 toward = entity.m_20191_().m_82399_().m_82546_(eye);
        // Retaining an already-locked target allows a wider cone than acquiring one; the target
        // must also be within lock range and in line of sight.
        return toward.m_82556_() <= LOCK_RANGE * LOCK_RANGE
                && toward.m_82541_().m_82526_(look) >= (retaining ? RETAIN_COS : ACQUIRE_COS)
                && minecraft.f_91074_.m_142582_(entity);
    }

    private static double angularError(Vec3 eye, Vec3 look, LivingEntity entity) {
        Vec3 toward = entity.m_20191_().m_82399_().m_82546_(eye);
        // A center at the eye gives no direction, so its error counts as 0.
        if (toward.m_82556_() < 1.0e-8D) return 0.0D;
        // The dot product is clamped to [-1, 1] because rounding can push it just past 1, where
        // acos returns NaN.
        return Math.acos(Mth.m_14008_(toward.m_82541_().m_82526_(look), -1.0D, 1.0D));
    }

    private static void send(TianshuInputPacket.Input input) {
        TianshuVisualRenderer.previewLocalInput(input);
        if (sequence == Long.MAX_VALUE) sequence = 1L;
        else sequence++;
        ModMessages.sendToServer(new TianshuInputPacket(input, sequence));
    }

    private static void updateFormationGuardInput(boolean guarding) {
        // With no player, the guard state is forgotten without sending, so the next guard start is
        // sent again.
        if (Minecraft.m_91087_().f_91074_ == null) { formationGuardInputSent = false; return; }
        if (formationGuardInputSent == guarding) return;
        formationGuardInputSent = guarding;
        if (sequence == Long.MAX_VALUE) sequence = 1L; else sequence++;
        ModMessages.sendToServer(new TianshuInputPacket(guarding
                ? TianshuInputPacket.Input.FORMATION_GUARD_START : TianshuInputPacket.Input.FORMATION_GUARD_END,
                sequence));
    }
}
