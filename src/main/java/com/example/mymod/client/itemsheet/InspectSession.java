/*
 * Ties one opened inspection card to its container screen, slot and sheet. Selection, lock,
 * timestamps and scroll are read live from the InspectState it was given, so they change as that
 * state changes. The slot's f_40219_ and an m_41777_ result of its stack are fixed at
 * construction, whereas context() reads the slot's stack and the screen's sizes again on each
 * call.
 */
package com.example.mymod.client.itemsheet;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/**
 * Live state of the open inspection card. Created when the card opens and
 * dropped when it closes.
 */
public final class InspectSession {
	private final AbstractContainerScreen<?> screen;
	private final Slot slot;
	private final int slotIndex;
	private final ItemStack snapshot;
	private final ItemSheet sheet;
	private final InspectState state;

	InspectSession(
		AbstractContainerScreen<?> screen,
		Slot slot,
		ItemSheet sheet,
		InspectState state
	) {
		this.screen = screen;
		this.slot = slot;
		this.slotIndex = slot.f_40219_;
		this.snapshot = slot.m_7993_().m_41777_();
		this.sheet = sheet;
		this.state = state;
	}

	public AbstractContainerScreen<?> screen() {
		return screen;
	}

	public Slot slot() {
		return slot;
	}

	public int slotIndex() {
		return slotIndex;
	}

	public ItemStack snapshot() {
		// Returns m_41777_ of the stored value, not the stored instance itself.
		return snapshot.m_41777_();
	}

	public ItemSheet sheet() {
		return sheet;
	}

	public int selectedSkillIndex() {
		return state.selected();
	}

	public ItemSheet.Skill selectedSkill() {
		// Opening resets the state's selection to 0, so a new card starts on the first skill.
		return sheet.skills().get(selectedSkillIndex());
	}

	public boolean selectionLocked() {
		return state.locked();
	}

	public long openedAt() {
		return state.openedAt();
	}

	public long selectedAt() {
		return state.selectedAt();
	}

	public int detailScroll() {
		return state.scroll();
	}

	public SheetContext context() {
		return new SheetContext(
			sheet,
			slot.m_7993_(),
			Minecraft.m_91087_().f_91074_,
			true,
			false,
			screen.f_96543_,
			screen.f_96544_
		);
	}

	public void scrollDetail(int amount, int maxScroll) {
		state.scroll(amount, maxScroll);
	}
}
