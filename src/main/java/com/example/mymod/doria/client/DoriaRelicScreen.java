/*
 * Draws a relic-choosing menu and sends the player's choice to the server. A left click on any
 * slot only records its index in selectedInventorySlot; refreshButton then enables the confirm
 * button when that slot is eligible. The background pass reads the same index to show the stack's
 * name, its classification and each slot's highlight. Both buttons act through send, which packs
 * the action together with identifiers read from the menu. The second button's label is fixed when
 * the buttons are built, but its action checks the menu again on every press.
 */
package com.example.mymod.doria.client;

import com.example.mymod.doria.DoriaRelicClassifier;
import com.example.mymod.doria.DoriaRelicType;
import com.example.mymod.doria.menu.DoriaRelicMenu;
import com.example.mymod.networking.DoriaMenuActionPacket;
import com.example.mymod.networking.ModMessages;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

public final class DoriaRelicScreen extends AbstractContainerScreen<DoriaRelicMenu> {
    /**
     * -1 means nothing is picked yet, and it stays so until the first left click on a slot.
     */
    private int selectedInventorySlot = -1;
    private Button consecrateButton;

    public DoriaRelicScreen(DoriaRelicMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        // These two fields serve as the panel width and height, 238 by 184, when centering and
        // drawing.
        this.f_97726_ = 238;
        this.f_97727_ = 184;
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        int left = (this.f_96543_ - this.f_97726_) / 2;
        int top = (this.f_96544_ - this.f_97727_) / 2;
        // The reference is kept so that refreshButton can toggle it; the slot is read when the
        // button is pressed, not when it is built.
        this.consecrateButton = this.m_142416_(DoriaUiTheme.button(Component.m_237115_("gui.fantasyweapons.doria.relic.confirm"),
                button -> send(DoriaMenuActionPacket.Action.CONSECRATE_SLOT, this.selectedInventorySlot),
                left + 17, top + 154, 98, 20, DoriaUiTheme.ButtonStyle.PRIMARY, null));
        this.m_142416_(DoriaUiTheme.button(this.f_97732_.openedWithActiveRelic()
                        ? Component.m_237115_("gui.fantasyweapons.doria.relic.clear")
                        : Component.m_237115_("gui.cancel"),
                button -> {
                    if (this.f_97732_.openedWithActiveRelic()) {
                        send(DoriaMenuActionPacket.Action.CLEAR_RELIC, 0);
                    } else {
                        this.m_7379_();
                    }
                }, left + 123, top + 154, 98, 20, DoriaUiTheme.ButtonStyle.SECONDARY, null));
        // Sets the confirm button's first state, since no click has happened yet to trigger it.
        refreshButton();
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // A left click on a slot is consumed here and never reaches the superclass, so selecting a
        // slot does not move its items.
        if (button == 0 && this.f_97734_ != null) {
            this.selectedInventorySlot = this.f_97734_.getSlotIndex();
            refreshButton();
            return true;
        }
        return super.m_6375_(mouseX, mouseY, button);
    }

    private void refreshButton() {
        if (this.consecrateButton == null) {
            return;
        }
        ItemStack stack = this.f_97732_.inventoryStack(this.selectedInventorySlot);
        // The button is enabled only when a slot is picked, that slot is not the menu's source
        // slot, and its stack classifies as eligible.
        this.consecrateButton.f_93623_ = this.selectedInventorySlot >= 0
                && this.selectedInventorySlot != this.f_97732_.sourceInventorySlot()
                && DoriaRelicClassifier.classify(stack).eligible();
    }

    private void send(DoriaMenuActionPacket.Action action, int slot) {
        // The action and slot are sent together with f_38840_, the value from m_182424_, and the
        // menu's session id.
        ModMessages.sendToServer(new DoriaMenuActionPacket(action, slot,
                this.f_97732_.f_38840_, this.f_97732_.m_182424_(), this.f_97732_.menuSessionId()));
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        this.m_280273_(graphics);
        // The m_280273_ call comes before the superclass render, and m_280072_ comes after it, so
        // that output is drawn on top.
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
        this.m_280072_(graphics, mouseX, mouseY);
    }

    @Override
    protected void m_7286_(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        int left = (this.f_96543_ - this.f_97726_) / 2;
        int top = (this.f_96544_ - this.f_97727_) / 2;
        DoriaUiTheme.drawPanel(graphics, left, top, this.f_97726_, this.f_97727_);
        graphics.m_280653_(this.f_96547_, Component.m_237115_("gui.fantasyweapons.doria.relic.choose"),
                this.f_96543_ / 2, top + 27, DoriaUiTheme.MUTED);
        DoriaUiTheme.drawSectionRule(graphics, this.f_96543_ / 2, top + 38, 74);

        ItemStack selected = this.f_97732_.inventoryStack(this.selectedInventorySlot);
        // For a chosen stack, both lines turn DANGER-coloured when the classification is not
        // eligible; with no stack, a single placeholder line sits between them at top + 49.
        if (!selected.m_41619_()) {
            DoriaRelicType type = DoriaRelicClassifier.classify(selected);
            graphics.m_280653_(this.f_96547_, selected.m_41786_(), this.f_96543_ / 2, top + 44,
                    type.eligible() ? DoriaUiTheme.MOON : DoriaUiTheme.DANGER);
            graphics.m_280653_(this.f_96547_, Component.m_237115_(DoriaRelicClassifier.translationKey(type)),
                    this.f_96543_ / 2, top + 56,
                    type.eligible() ? DoriaUiTheme.AQUA : DoriaUiTheme.DANGER);
        } else {
            graphics.m_280653_(this.f_96547_, Component.m_237115_("gui.fantasyweapons.doria.relic.none"),
                    this.f_96543_ / 2, top + 49, DoriaUiTheme.AQUA_DIM);
        }

        for (Slot slot : this.f_97732_.f_38839_) {
            DoriaUiTheme.SlotState state;
            // The selection check comes first, so clicking the source slot paints it SELECTED or
            // DENIED rather than SOURCE.
            if (slot.getSlotIndex() == this.selectedInventorySlot) {
                state = DoriaRelicClassifier.classify(slot.m_7993_()).eligible()
                        ? DoriaUiTheme.SlotState.SELECTED : DoriaUiTheme.SlotState.DENIED;
            } else if (slot.getSlotIndex() == this.f_97732_.sourceInventorySlot()) {
                state = DoriaUiTheme.SlotState.SOURCE;
            } else {
                state = DoriaUiTheme.SlotState.NORMAL;
            }
            DoriaUiTheme.drawSlot(graphics, left + slot.f_40220_, top + slot.f_40221_, state);
        }

        // A 1-pixel vertical divider from top + 66 to top + 144, drawn in a translucent teal.
        graphics.m_280509_(left + 178, top + 66, left + 179, top + 144, 0x663F6265);
        DoriaUiTheme.drawSectionRule(graphics, this.f_96543_ / 2, top + 147, 96);
    }

    @Override
    protected void m_280003_(GuiGraphics graphics, int mouseX, int mouseY) {
        // Positions here have no left or top offset added, unlike the background pass, and the
        // title is centered at half the panel width.
        graphics.m_280653_(this.f_96547_, this.f_96539_, this.f_97726_ / 2, 11, DoriaUiTheme.GOLD_BRIGHT);
    }
}
