/*
 * Turns the local jump key into Yukong PRESS and RELEASE packets for the server, and predicts the
 * resulting motion on the client so it shows before the server replies. Once per client tick,
 * onClientTick resets its bookkeeping when the level changes, updates the airborne cycle, applies
 * any active predicted sequence motion, and then edge-detects the jump key. From that it either
 * continues a sequence, starts a new kickoff or sends a release. Static fields carry the key and
 * airborne state from tick to tick, while ClientYukongState holds the predicted sequence and
 * charge that the motion helpers read.
 */
package com.example.mymod.yukong.client;

import com.example.mymod.MyMod;
import com.example.mymod.networking.ModMessages;
import com.example.mymod.networking.YukongInputPacket;
import com.example.mymod.yukong.YukongKickoffPolicy;
import com.example.mymod.yukong.YukongMotionProfile;
import com.example.mymod.yukong.YukongMotionSolver;
import com.example.mymod.yukong.YukongTuning;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT, bus =
Mod.EventBusSubscriber.Bus.FORGE)
public final class YukongClientInputHandler {
    /**
     * Compared by reference each tick; predictsNoGravity also checks against it, so prediction
     * applies only to the player's current level.
     */
    private static ClientLevel lastLevel;
    /**
     * False after every reset; the next tick only records the key state, so a key already held
     * then is not taken as a fresh press.
     */
    private static boolean initialized;
    private static boolean lastJumpDown;
    /**
     * True from a kickoff press until its release or the end of charging; sendRelease is only
     * called while this is set.
     */
    private static boolean inputOwned;
    /**
     * Allows one kickoff per airborne spell; updateAirborneCycle clears it only after two grounded
     * ticks in a row.
     */
    private static boolean usedThisAirborne;
    private static int groundedTicks;
    private static int airborneTicks;
    private static boolean jumpReleasedSinceTakeoff;

    private YukongClientInputHandler() {}

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // The tick event fires in two phases; handling only END runs this logic once per tick.
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft minecraft = Minecraft.m_91087_();
        // Both resets here pass false, so owned input is dropped without sending RELEASE.
        if (minecraft.f_91073_ != lastLevel) {
            reset(false);
            ClientYukongState.clear();
            lastLevel = minecraft.f_91073_;
        }
        ClientYukongState.prune();
        // Without a player or level everything resets, so the next tick with both present re-seeds
        // the key state first.
        if (minecraft.f_91074_ == null || minecraft.f_91073_ == null) {
            reset(false);
            return;
        }

        boolean jumpDown = minecraft.f_91066_.f_92089_.m_90857_();
        updateAirborneCycle(minecraft, jumpDown);
        // Runs before the initialized check, so an active predicted sequence keeps moving on the
        // seeding tick.
        applyLocalSequenceMotion(minecraft);
        if (!initialized) {
            initialized = true;
            lastJumpDown = jumpDown;
            return;
        }

        boolean jumpAllowed = minecraft.f_91080_ == null && canPredictKickoff(minecraft)
            && YukongKickoffPolicy.canUseSecondPress(airborneTicks, jumpReleasedSinceTakeoff);
        // When any condition fails, an owned press is released and lastJumpDown still advances, so
        // no stale edge fires once jumping is allowed again.
        if (!jumpAllowed) {
            if (inputOwned) sendRelease();
            inputOwned = false;
            lastJumpDown = jumpDown;
            return;
        }

        // Edges come from comparing with last tick: up then down is a press, down then up is a
        // release.
        boolean pressEvent = jumpDown && !lastJumpDown;
        boolean releaseEvent = !jumpDown && lastJumpDown;
        // Holding the key after the kickoff, while not owning input and not charging, also counts,
        // so a held key can continue the sequence without being pressed again.
        boolean secondPressEvent = jumpDown && usedThisAirborne && !inputOwned
            && !ClientYukongState.isLocalCharging();
        // predictExtra is evaluated only after the other two conditions pass, because of
        // short-circuit evaluation.
        boolean continuingSequence = (pressEvent || secondPressEvent) && usedThisAirborne
            && ClientYukongState.predictExtra();
        if (continuingSequence) {
            // Motion is applied a second time right after predictExtra, so whatever it changed
            // takes effect in this same tick.
            applyLocalSequenceMotion(minecraft);
            ModMessages.sendToServer(new YukongInputPacket(YukongInputPacket.Action.PRESS));
        } else if (pressEvent && !inputOwned && !usedThisAirborne) {
            inputOwned = true;
            usedThisAirborne = true;
            ClientYukongState.predictLocalStart();
            applyPredictedKickoff(minecraft);
            ModMessages.sendToServer(new YukongInputPacket(YukongInputPacket.Action.PRESS));
        } else if (releaseEvent && inputOwned) {
            sendRelease();
            inputOwned = false;
        }
        // Hover is reapplied on every charging tick; when charging has ended, ownership is dropped
        // so a later key release sends nothing.
        if (ClientYukongState.isLocalCharging()) applyPredictedHover(minecraft);
        else if (inputOwned) inputOwned = false;

        lastJumpDown = jumpDown;
    }

    /** Whether the local player, airborne and wearing the boots, may start a kickoff. */
    private static boolean canPredictKickoff(Minecraft minecraft) {
        LocalPlayer player = minecraft.f_91074_;
        return player != null
            && !player.m_20096_()
            && player.m_6844_(EquipmentSlot.FEET).m_150930_(MyMod.YUKONG_BOOTS.get())
            && !player.m_5833_() && !player.m_20159_() && !player.m_5803_()
            && !player.m_6069_() && !player.m_20072_() && !player.m_6147_()
            && !player.m_21255_() && !player.m_150110_().f_35935_;
    }

    /**
     * Math.max never slows an upward motion: falling at -0.5 becomes KICKOFF_VERTICAL_SPEED, while
     * rising faster than that is kept.
     */
    private static void applyPredictedKickoff(Minecraft minecraft) {
        Vec3 velocity = minecraft.f_91074_.m_20184_();
        minecraft.f_91074_.m_20334_(
            velocity.f_82479_, Math.max(velocity.f_82480_, YukongTuning.KICKOFF_VERTICAL_SPEED), velocity.f_82481_
        );
    }

    /**
     * Does nothing until charging has run at least one tick; elapsed - 1 makes the first hover
     * tick use step 0.
     */
    private static void applyPredictedHover(Minecraft minecraft) {
        int elapsed = ClientYukongState.localChargeElapsedTicks();
        if (elapsed <= 0) return;
        Vec3 velocity = minecraft.f_91074_.m_20184_();
        minecraft.f_91074_.m_20334_(
            velocity.f_82479_,
            YukongTuning.controlledChargeVerticalSpeed(velocity.f_82480_, elapsed - 1),
            velocity.f_82481_
        );
        minecraft.f_91074_.f_19789_ = 0.0F;
    }

    /**
     * Does nothing without local motion; a new stride first triggers its visual prediction.
     */
    private static void applyLocalSequenceMotion(Minecraft minecraft) {
        LocalPlayer player = minecraft.f_91074_;
        ClientYukongState.LocalMotion motion = ClientYukongState.localMotion();
        if (motion == null) return;
        if (motion.newStride()) YukongVisualRenderer.predictLocalStride(
            player, motion.index(), motion.yaw(), motion.mask()
        );

        // Touching ground ends the sequence and removes horizontal speed; Math.min keeps a fall
        // (-0.1 stays) but cancels any rise (0.3 becomes 0).
        if (player.m_20096_()) {
            ClientYukongState.haltLocal();
            player.m_20334_(0.0, Math.min(0.0, player.m_20184_().f_82480_), 0.0);
            return;
        }

        YukongMotionSolver.Result result = YukongMotionSolver.solve(player, motion.velocity());
        // A stopped solve halts the sequence and pushes the player back against the stride's yaw
        // direction by the rebound speed, lifted by the rebound lift.
        if (result.stopped()) {
            ClientYukongState.haltLocal();
            player.m_20256_(
                YukongMotionProfile.forward(motion.yaw()).m_82490_(-YukongTuning.COLLISION_REBOUND_SPEED).m_82520_(0.0, YukongTuning.COLLISION_REBOUND_LIFT, 0.0)
            );
            YukongVisualRenderer.predictLocalCollision(player, motion.yaw(), motion.index());
            return;
        }

        player.f_108618_.f_108566_ = 0.0F;
        player.f_108618_.f_108567_ = 0.0F;
        player.f_108618_.f_108572_ = false;
        // Otherwise the solver's safeMovement becomes the player's movement for this tick.
        player.m_20256_(result.safeMovement());
        player.f_19789_ = 0.0F;
    }

    private static void sendRelease() {
        ModMessages.sendToServer(new YukongInputPacket(YukongInputPacket.Action.RELEASE));
    }

    /**
     * Runs every tick before any input decision, so the counters and release flag are current when
     * jumpAllowed is checked.
     */
    private static void updateAirborneCycle(Minecraft minecraft, boolean jumpDown) {
        // Standing in water with little vertical motion counts as grounded
        boolean grounded = minecraft.f_91074_.m_20096_()
            || (minecraft.f_91074_.m_20072_() && Math.abs(minecraft.f_91074_.m_20184_().f_82480_) < 0.08);
        if (grounded) {
            // groundedTicks == 0 marks the first grounded tick, and the landing prediction needs
            // real ground contact, not the water case.
            if (groundedTicks == 0 && minecraft.f_91074_.m_20096_() && ClientYukongState.isLocalRunAwaitingLanding()) {
                YukongVisualRenderer.predictLocalLanding(minecraft.f_91074_);
            }
            groundedTicks++;
            airborneTicks = 0;
            jumpReleasedSinceTakeoff = false;
            // One grounded tick does not refund the kickoff; two in a row are needed.
            if (groundedTicks >= 2) {
                usedThisAirborne = false;
            }
        } else {
            groundedTicks = 0;
            // Capped at 200 so the counter cannot grow without bound during long flights.
            airborneTicks = Math.min(200, airborneTicks + 1);
            // Once the key is up while airborne, the flag stays true until the next grounded tick.
            if (!jumpDown) jumpReleasedSinceTakeoff = true;
        }
    }

    /**
     * True only for the client's own player instance in the last seen level, with m_6084_ true and
     * a local sequence active.
     */
    public static boolean predictsNoGravity(LocalPlayer player) {
        return player == Minecraft.m_91087_().f_91074_
            && player.m_9236_() == lastLevel
            && player.m_6084_()
            && ClientYukongState.isLocalSequenceActive();
    }

    /**
     * Both calls in this class pass false; true would send a RELEASE first if input is owned.
     */
    private static void reset(boolean releaseOwnedInput) {
        if (releaseOwnedInput && inputOwned) sendRelease();
        initialized = false;
        lastJumpDown = false;
        inputOwned = false;
        usedThisAirborne = false;
        groundedTicks = 0;
        airborneTicks = 0;
        jumpReleasedSinceTakeoff = false;
    }
}
