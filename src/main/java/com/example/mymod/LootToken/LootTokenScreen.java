/*
 * A full-window client screen for the loot token menu that hands all drawing and input to a
 * WarpUi. It also acts as that UI's WarpHost by turning its requests into packets sent to the
 * server. The static receive methods route server replies to the currently open screen; if another
 * screen is showing, the data is dropped. Each init asks the server for a fresh pool sync, which
 * arrives through receivePoolSync.
 */
package com.example.mymod.LootToken;

import com.example.mymod.LootToken.client.WarpHost;
import com.example.mymod.LootToken.client.WarpUi;
import com.example.mymod.networking.LootWarehouseActionPacket;
import com.example.mymod.networking.ModMessages;
import com.example.mymod.networking.RequestLootPacket;
import com.example.mymod.networking.RequestLootPoolSyncPacket;

import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

public class LootTokenScreen extends AbstractContainerScreen<LootTokenMenu>
        implements WarpHost {
    /**
     * The UI is bound to this screen as its host, so its loot and warehouse requests come back
     * through requestLoot and warehouseAction.
     */
    private final WarpUi ui = new WarpUi(this, Minecraft.m_91087_());

    public LootTokenScreen(LootTokenMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        // Move the vanilla label positions far off screen.
        this.f_97731_ = 10_000;
        this.f_97729_ = 10_000;
    }

    public static void receivePoolSync(List<LootTokenPoolInfo> pools, int tokens, int rolls,
            List<LootWarehouseViewEntry> archived, List<ItemStack> active,
            ResourceLocation batchPool) {
        // The reply is discarded unless this screen is the one currently open, for example when
        // the player closed it before the reply arrived.
        if (Minecraft.m_91087_().f_91080_ instanceof LootTokenScreen screen) {
            screen.ui.applyPoolSync(pools, tokens, rolls, archived, active, batchPool);
        }
    }

    public static void receiveWarehouseFeedback(Component message, boolean success) {
        if (Minecraft.m_91087_().f_91080_ instanceof LootTokenScreen screen) {
            screen.ui.receiveFeedback(message, success);
        }
    }

    public static void receiveLoot(List<ItemStack> items, ResourceLocation poolId,
            int tokens, int rolls) {
        if (Minecraft.m_91087_().f_91080_ instanceof LootTokenScreen screen) {
            screen.ui.receiveLoot(items, poolId, tokens, rolls);
        }
    }

    @Override
    protected void m_7856_() {
        // The GUI covers the whole window.
        this.f_97726_ = this.f_96543_;
        // With the image size equal to the window size, the container's computed left and top
        // offsets are zero.
        this.f_97727_ = this.f_96544_;
        super.m_7856_();
        // Init also runs again when the window is resized, so a new sync is requested each time.
        ModMessages.sendToServer(new RequestLootPoolSyncPacket());
    }

    @Override
    public void m_88315_(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        // Super is not called, so vanilla slots and tooltips are not drawn; the UI draws
        // everything.
        ui.render(guiGraphics, mouseX, mouseY, partialTick);
    }

    /**
     * Left empty so no vanilla background is drawn.
     */
    @Override
    protected void m_7286_(GuiGraphics guiGraphics, float partialTick, int mouseX, int mouseY) {
    }

    /**
     * Left empty so no vanilla title or inventory labels are drawn.
     */
    @Override
    protected void m_280003_(GuiGraphics guiGraphics, int mouseX, int mouseY) {
    }

    @Override
    protected void m_181908_() {
        super.m_181908_(); ui.tick();
    }

    @Override
    public boolean m_6375_(double x, double y, int button) {
        // Always returns true, so clicks never reach the container's slot handling.
        ui.mouseClicked(x, y, button); return true;
    }

    @Override
    public boolean m_6050_(double x, double y, double delta) {
        return ui.mouseScrolled(x, y, delta) || super.m_6050_(x, y, delta);
    }

    @Override
    public boolean m_7933_(int key, int scan, int mods) {
        // Keys the UI does not handle fall through to super, which keeps vanilla behaviour such as
        // closing the screen.
        return ui.keyPressed(key) || super.m_7933_(key, scan, mods);
    }

    @Override
    public void requestLoot(int count, ResourceLocation pool) {
        ModMessages.sendToServer(new RequestLootPacket(count, pool));
    }

    @Override
    public void warehouseAction(LootWarehouseActionPacket.Action action, long entryId) {
        ModMessages.sendToServer(new LootWarehouseActionPacket(action, entryId));
    }

    @Override
    public void close() {
        // Goes through the normal close path, so the menu is closed as well.
        super.m_7379_();
    }

    @Override
    @Nullable
    public UUID playerId() {
        // Returns null when the client or its player is not present.
        return f_96541_ != null && f_96541_.f_91074_ != null
                ? f_96541_.f_91074_.m_20148_() : null;
    }
}
