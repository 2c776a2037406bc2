/*
 * Plays a real input sequence on a started client. The inventory key is tapped, then one server
 * tick and one client run let the inventory screen open; the mouse moves over the held slot and
 * the inspect key is pressed. The assertions read the panel ItemSheetInspection shows, check that
 * the inventory screen is still current, and check the ItemSheets entry for the hovered stack.
 */
package com.example.mymod.client.itemsheet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.example.mymod.MyMod;
import com.example.mymod.mixin.client.ItemSheetPreviewMouseAccessor;
import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.platform.Window;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.fml.loading.StandInLauncher;

import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

/** On a client (this class's own JVM): the inspect key over the held Tianshu sword in the inventory opens its item sheet. */
@Tag("client")
class ItemSheetInspectTest {
    @Test
    void inspectKeyOverTheHeldTianshuSwordShowsItsSheet() throws Exception {
        StandInLauncher.Started started = StandInLauncher.start(true);
        Minecraft minecraft = Minecraft.m_91087_();
        Window window = minecraft.m_91268_();
        started.player().m_21008_(InteractionHand.MAIN_HAND, new ItemStack(MyMod.TIANSHU_EDICT_SWORD.get()));
        // The player presses the inventory key; the next client tick opens the inventory.
        int inventoryKey = minecraft.f_91066_.f_92092_.getKey().m_84873_();
        minecraft.f_91068_.keyPress(window.m_85439_(), inventoryKey, 0, InputConstants.PRESS, 0);
        minecraft.f_91068_.keyPress(window.m_85439_(), inventoryKey, 0, InputConstants.RELEASE, 0);
        started.server().runTicks(1);
        minecraft.m_91398_();
        InventoryScreen screen = (InventoryScreen) minecraft.f_91080_;
        // The menu index is 36 plus the selected hotbar index. For example, with hotbar index 2
        // selected, the held slot is 38.
        Slot held = screen.m_6262_().m_38853_(36 + minecraft.f_91074_.m_150109_().f_35977_);
        // The point 8 in from the slot's corner is converted from GUI to window coordinates by
        // multiplying by one window size and dividing by the other. For example, with a ratio of
        // 2, a GUI x of 100 becomes 200.
        PanelRect slot = ItemSheetInspection.anchor(screen, held);
        ((ItemSheetPreviewMouseAccessor) minecraft.f_91067_).itemSheetPreview$move(window.m_85439_(),
                (slot.x() + 8.0) * window.m_85443_() / window.m_85445_(), (slot.y() + 8.0) * window.m_85444_() / window.m_85446_());
        // Only a press is sent, with no release, and the sheet must already be shown right after
        // it.
        int key = ItemSheetTooltip.INSPECT.getKey().m_84873_();
        minecraft.f_91068_.keyPress(window.m_85439_(), key, 0, InputConstants.PRESS, 0);
        assertNotNull(ItemSheetInspection.currentPanel(screen), "the sheet is shown");
        assertSame(screen, minecraft.f_91080_, "the inventory stays open");
        // The sheet looked up for the hovered stack must belong to
        // fantasyweapons:tianshu_edict_sword.
        assertEquals(new ResourceLocation("fantasyweapons", "tianshu_edict_sword"), ItemSheets.get(held.m_7993_()).item());
    }
}
