/*
 * Each client tick, reads the stack held on the cursor in an open container screen and publishes
 * it to GuardianCharmCursorState for shared use. In creative mode it sends the charm instance id
 * under the cursor to the server when that id changes, and again every 20 player ticks while one
 * is held.
 */
package com.example.mymod.charm.client;

import com.example.mymod.charm.GuardianCharmCursorState;
import com.example.mymod.charm.GuardianCharmIdentity;
import com.example.mymod.networking.GuardianCharmCursorPacket;
import com.example.mymod.networking.ModMessages;

import java.util.Objects;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** 客户端仅在光标物品发生变化或重新同步间隔到达时上报光标状态。 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
public final class GuardianCharmCursorTracker {
    /**
     * Id sent or seen on the previous tick; null when nothing was held or no world was loaded.
     */
    private static UUID last;

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft minecraft = Minecraft.m_91087_();
        ItemStack carried = minecraft.f_91080_ instanceof AbstractContainerScreen<?> screen
                ? screen.m_6262_().m_142621_() : ItemStack.f_41583_;
        // Stored before the player check, so the shared value is updated even with no world
        // loaded.
        GuardianCharmCursorState.clientCarried = carried;
        UUID current = GuardianCharmIdentity.readInstanceId(carried).orElse(null);
        if (minecraft.f_91074_ == null || minecraft.f_91073_ == null) {
            last = null;
            return;
        }
        // 仅创造模式：标识变化时立即发包，持有期间每 20 tick 重同步一次。
        if (minecraft.f_91074_.m_7500_() && (!Objects.equals(last, current)
                || current != null && minecraft.f_91074_.f_19797_ % 20 == 0)) {
            ModMessages.sendToServer(new GuardianCharmCursorPacket(current));
        }
        // Updated outside creative too, so switching into creative with the same charm sends only
        // at the next 20-tick resync.
        last = current;
    }
}
