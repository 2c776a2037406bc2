/*
 * Client-side input for the Golden Rush weapon, active only when it is in the main hand. A
 * key-binding press sends a dash request when radiance covers the dash cost, and attack clicks are
 * cancelled. Each client tick also watches whether the f_92096_ key is held and sends the hymn
 * state to the server on each change. Opening a screen or switching items sends a single stop.
 */
package com.example.mymod.GoldenRush;

import com.example.mymod.MyMod;
import com.example.mymod.client.MyModClient;
import com.example.mymod.networking.ModMessages;
import com.example.mymod.networking.PerformDashPacket;
import com.example.mymod.networking.SyncHymnStatePacket;

import net.minecraft.client.Minecraft;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public class GoldenRushClientInputHandler {

    @SubscribeEvent
    public static void onKeyInput(InputEvent.Key event) {
        Minecraft minecraft = Minecraft.m_91087_();
        // Does nothing while f_91074_ is null or while f_91080_ is set.
        if (minecraft.f_91074_ == null || minecraft.f_91080_ != null) return;

        if (MyModClient.ModKeyBindings.GOLDEN_RUSH_KEY.m_90859_()) {
            ItemStack mainHand = minecraft.f_91074_.m_21205_();
            if (mainHand.m_150930_(MyMod.GOLDEN_RUSH.get())) {
                double cost = GoldenRushDashHandler.getDashCost(minecraft.f_91074_);
                double currentRadiance = RadianceHelper.getRadiance(mainHand);
                // Check: Radiance >= Dash Cost
                if (currentRadiance >= cost) {
                    ModMessages.sendToServer(new PerformDashPacket());
                }
            }
        }
    }

    /**
     * The last hymn state sent to the server. Packets go out only when this changes, so each start
     * or stop is reported once.
     */
    private static boolean clientIsHymning = false;

    // 1. 在 Trigger 事件上取消攻击
    @SubscribeEvent
    public static void onLeftClickTrigger(InputEvent.InteractionKeyMappingTriggered event) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null) return;
        ItemStack stack = mc.f_91074_.m_21205_();

        // 仅针对黄金狂潮
        if (event.isAttack() && stack.m_150930_(MyMod.GOLDEN_RUSH.get())) {
            // 直接使用 setCanceled，它会告诉 Minecraft 该次点击无效
            event.setCanceled(true);
        }
    }

    // 2. 同步吟唱状态
    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        // Resets the flag without sending anything when f_91074_ or f_91073_ is null.
        if (mc.f_91074_ == null || mc.f_91073_ == null) { clientIsHymning = false; return; }
        if (mc.f_91080_ != null) { stopHymning(); return; }

        if (mc.f_91074_.m_21205_().m_150930_(MyMod.GOLDEN_RUSH.get())) {
            boolean isHolding = mc.f_91066_.f_92096_.m_90857_();
            // For example, pressing the key sends true once, holding it sends nothing more, and
            // releasing it sends false.
            if (isHolding != clientIsHymning) {
                clientIsHymning = isHolding;
                ModMessages.sendToServer(new SyncHymnStatePacket(clientIsHymning));
            }
        } else if (clientIsHymning) {
            stopHymning();
        }
    }

    private static void stopHymning() {
        // This guard limits repeated calls to a single false packet.
        if (!clientIsHymning) return;
        clientIsHymning = false;
        ModMessages.sendToServer(new SyncHymnStatePacket(false));
    }
}
