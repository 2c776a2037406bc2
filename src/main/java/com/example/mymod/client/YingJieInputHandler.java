/*
 * Turns attack and use presses with YING_JIE into charge, combo and DALUO packets, and predicts
 * the combo pose locally. An attack press latches and sends BEGIN_XUAN_DU. While
 * f_92096_.m_90857_() stays true, each client tick adds to heldTicks. The first tick it is false
 * calls releaseAttack, which either releases the charge or cancels it and plays a short combo
 * step. All state is static, and reconcileServerStep lets the server's combo step override the
 * prediction.
 */
package com.example.mymod.client;

import com.example.mymod.MyMod;
import com.example.mymod.YingJie.ClientSideYingJieData;
import com.example.mymod.YingJie.ascension.YingJieAscensionManager;
import com.example.mymod.YingJie.ascension.client.ClientYingJieAscensionState;
import com.example.mymod.YingJie.client.YingJieComboVisualEffects;
import com.example.mymod.codex.concept.ConceptDeconstructionService;
import com.example.mymod.networking.ModMessages;
import com.example.mymod.networking.YingJieAscensionActionPacket;
import com.example.mymod.networking.YingJieAttackPacket;

import net.minecraft.client.Minecraft;
import net.minecraft.world.InteractionHand;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
public final class YingJieInputHandler {
  /**
   * Largest gap in game ticks between short attacks that still continues the combo; a gap of 31
   * starts again at step 0.
   */
  private static final int COMBO_RESET_TICKS = 30;
  private static boolean attackLatched;
  private static int heldTicks;
  /**
   * Next combo step to play, kept between 0 and 3.
   */
  private static int predictedStep;
  private static long lastShortAttackTick = Long.MIN_VALUE;

  private YingJieInputHandler() {}

  @SubscribeEvent
  public static void onLeftClick(InputEvent.InteractionKeyMappingTriggered event) {
    if (!event.isAttack()) return;
    Minecraft minecraft = Minecraft.m_91087_();
    if (minecraft.f_91074_ == null || !minecraft.f_91074_.m_21205_().m_150930_(MyMod.YING_JIE.get())) return;
    boolean sealed = ClientYingJieAscensionState.get(minecraft.f_91074_.m_20148_())
      .map(sync -> sync.sealed())
      .orElse(false);
    // With no synced ascension state the weapon counts as unsealed; when it is sealed, the press
    // passes through uncancelled.
    if (sealed) return;
    // Cancelled before the latch check, so repeat triggers during a charge are also cancelled.
    event.setCanceled(true);
    if (attackLatched) return;
    attackLatched = true;
    heldTicks = 0;
    ModMessages.sendToServer(new YingJieAscensionActionPacket(YingJieAscensionActionPacket.Action.BEGIN_XUAN_DU));
  }

  @SubscribeEvent
  public static void onUse(InputEvent.InteractionKeyMappingTriggered event) {
    if (!event.isUseItem()) return;
    Minecraft minecraft = Minecraft.m_91087_();
    if (minecraft.f_91074_ == null || minecraft.f_91080_ != null) return;
    if (!ClientYingJieAscensionState.canRequestDaluoEnd(minecraft.f_91074_.m_20148_())) return;
    event.setCanceled(true);
    ModMessages.sendToServer(new YingJieAscensionActionPacket(YingJieAscensionActionPacket.Action.END_DALUO));
  }

  @SubscribeEvent
  public static void onClientTick(TickEvent.ClientTickEvent event) {
    if (event.phase != TickEvent.Phase.END) return;
    Minecraft minecraft = Minecraft.m_91087_();
    boolean mainYingJie = minecraft.f_91074_ != null
      && minecraft.f_91074_.m_21205_().m_150930_(MyMod.YING_JIE.get());
    if (minecraft.f_91074_ != null
      && MyModClient.ModKeyBindings.YING_JIE_DALUO_KEY.m_90859_()
      && (mainYingJie || minecraft.f_91074_.m_21206_().m_150930_(MyMod.YING_JIE.get()))) {
      // Sent on every tick that the m_90859_ check on YING_JIE_DALUO_KEY passes while either the
      // m_21205_ or the m_21206_ stack matches YING_JIE, before any latch handling.
      ModMessages.sendToServer(new YingJieAscensionActionPacket(YingJieAscensionActionPacket.Action.CAST_DALUO));
    }
    // Losing the weapon also resets the combo; a non-null f_91080_ only drops the latch and
    // cancels any charge.
    if (!mainYingJie || minecraft.f_91080_ != null) {
      resetInput(!mainYingJie);
      return;
    }
    if (attackLatched && minecraft.f_91066_.f_92096_.m_90857_()) {
      heldTicks++;
      return;
    } else if (attackLatched) {
      // releaseAttack reads heldTicks, so the latch and counter are cleared only after it returns.
      releaseAttack(minecraft);
      attackLatched = false;
      heldTicks = 0;
    }
    if (!minecraft.f_91066_.f_92096_.m_90857_() && !mainYingJie) {
      predictedStep = 0;
      lastShortAttackTick = Long.MIN_VALUE;
    }
  }

  private static void releaseAttack(Minecraft minecraft) {
    if (minecraft.f_91074_ == null) return;
    // All three must hold: heldTicks at least the manager's minimum, the ascended flag, and the
    // concept check for fantasyweapons:ying_jie with argument 3.
    boolean requestXuanDu = heldTicks >= YingJieAscensionManager.minimumXuanDuChargeTicks()
      && ClientSideYingJieData.isAscended()
      && ConceptDeconstructionService.active(
        minecraft.f_91074_,
        "fantasyweapons:ying_jie",
        3);
    if (requestXuanDu) {
      ModMessages.sendToServer(new YingJieAscensionActionPacket(YingJieAscensionActionPacket.Action.RELEASE_XUAN_DU));
      // A released charge calls m_6674_ and returns without touching the combo state.
      minecraft.f_91074_.m_6674_(InteractionHand.MAIN_HAND);
      return;
    }
    ModMessages.sendToServer(new YingJieAscensionActionPacket(YingJieAscensionActionPacket.Action.CANCEL_XUAN_DU));
    long tick = minecraft.f_91074_.m_9236_().m_46467_();
    // Clicks at ticks 100 and 120 continue the combo; a next click at 200 comes 80 ticks later and
    // restarts it at 0.
    if (tick - lastShortAttackTick > COMBO_RESET_TICKS) predictedStep = 0;
    int sequence = predictedStep;
    // Wraps 3 back to 0, so within the window the fourth short attack plays step 3 and the fifth
    // plays step 0.
    predictedStep = (predictedStep + 1) % 4;
    lastShortAttackTick = tick;
    // The pose plays locally before YingJieAttackPacket is sent, so the animation does not wait
    // for the server.
    YingJieComboVisualEffects.playPredictedPose(
      minecraft.f_91074_.m_19879_(),
      sequence,
      YingJieComboVisualEffects.animationDuration(sequence));
    ModMessages.sendToServer(new YingJieAttackPacket());
    minecraft.f_91074_.m_6674_(InteractionHand.MAIN_HAND);
  }

  private static void resetInput(boolean resetCombo) {
    if (attackLatched) {
      ModMessages.sendToServer(new YingJieAscensionActionPacket(YingJieAscensionActionPacket.Action.CANCEL_XUAN_DU));
    }
    attackLatched = false;
    heldTicks = 0;
    if (resetCombo) {
      predictedStep = 0;
      lastShortAttackTick = Long.MIN_VALUE;
    }
  }

  public static int heldAttackTicks() {
    return attackLatched ? heldTicks : 0;
  }

  /// Client prediction follows the authoritative combo step so the next click continues from it.
  public static void reconcileServerStep(int authoritativeStep) {
    // A server step of 3 makes the next click play 0, and refreshing the tick keeps that
    // continuation inside the 30-tick window.
    predictedStep = (authoritativeStep + 1) % 4;
    Minecraft minecraft = Minecraft.m_91087_();
    if (minecraft.f_91073_ != null) lastShortAttackTick = minecraft.f_91073_.m_46467_();
  }
}
