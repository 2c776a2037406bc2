package com.example.mymod.client.itemsheet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.mymod.MyMod;
import com.example.mymod.mixin.client.ItemSheetPreviewMouseAccessor;
import com.mojang.blaze3d.platform.Window;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.client.ForgeHooksClient;
import net.minecraftforge.fml.loading.StandInLauncher;

import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

/** J20 on a client (this class's own JVM): the inspect key over the held Tianshu sword opens its item sheet. */
@Tag("client")
class ItemSheetInspectTest {
    @Test
    void inspectKeyOverTheHeldTianshuSwordShowsItsSheet() throws Exception {
        StandInLauncher.start(true);
        Minecraft minecraft = Minecraft.m_91087_();
        minecraft.f_91074_.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(MyMod.TIANSHU_EDICT_SWORD.get()));
        InventoryScreen screen = new InventoryScreen(minecraft.f_91074_);
        minecraft.m_91152_(screen);
        Slot held = screen.m_6262_().m_38853_(36 + minecraft.f_91074_.m_150109_().f_35977_);
        PanelRect slot = ItemSheetInspection.anchor(screen, held);
        Window window = minecraft.m_91268_();
        ((ItemSheetPreviewMouseAccessor) minecraft.f_91067_).itemSheetPreview$move(window.m_85439_(),
                (slot.x() + 8.0) * window.m_85443_() / window.m_85445_(), (slot.y() + 8.0) * window.m_85444_() / window.m_85446_());
        int key = ItemSheetTooltip.INSPECT.getKey().m_84873_();
        assertTrue(ForgeHooksClient.onScreenKeyPressedPre(screen, key, 0, 0), "the inspect key is taken");
        assertNotNull(ItemSheetInspection.currentPanel(screen), "the sheet is shown");
        assertEquals(new ResourceLocation("fantasyweapons", "tianshu_edict_sword"), ItemSheets.get(held.m_7993_()).item());
    }
}
