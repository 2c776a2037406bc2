/*
 * Routes client screen input and rendering to a single open inspection card shared across screens.
 * A press of the inspect binding over a container slot whose stack has a sheet opens the card.
 * Escape, another press of the binding, a press outside the card, opening a different screen or
 * logging out closes it. Each handler goes through currentPanel, which revalidates the session
 * against InspectState and caches the card's placement. Presses the card consumes are remembered
 * in capturedKey or CAPTURED_MOUSE so their repeats, drags and releases are swallowed too, and raw
 * input events clear those records even when no screen sees the release.
 */
package com.example.mymod.client.itemsheet;

import com.example.mymod.mixin.client.ItemSheetCreativeScreenAccessor;
import com.example.mymod.tianshu.TianshuEdictSwordItem;
import com.mojang.blaze3d.platform.InputConstants;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.Util;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.gui.screens.inventory.CreativeModeInventoryScreen;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.event.RenderTooltipEvent;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.client.gui.CreativeTabsScreenPage;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;
import org.lwjgl.glfw.GLFW;

/**
 * Client event wiring for the inspection card: opening, closing, input capture
 * and drawing after the screen has rendered.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
public final class ItemSheetInspection {
	/**
	 * One state reused across openings: pressInspect resets selection, lock and scroll, and each
	 * InspectSession reads those values live from this instance.
	 */
	private static final InspectState STATE = new InspectState();

	/**
	 * Buttons that were consumed on press and must keep being consumed until
	 * release, so the screen never hears a release without its press.
	 */
	private static final Set<Integer> CAPTURED_MOUSE = new HashSet<>();

	/** The key whose press was consumed; its repeats and release are swallowed too. */
	private static @Nullable InputConstants.Key capturedKey;

	/**
	 * The open card, if any. `panel` caches its placement until the anchor or
	 * the screen size changes.
	 */
	private static @Nullable InspectSession session;

	/**
	 * Anchor rectangle and screen size the cached panel was computed for; currentPanel recomputes
	 * panel whenever any of them differs.
	 */
	private static @Nullable PanelRect lastAnchor;
	private static @Nullable PanelRect panel;
	private static int placedWidth;
	private static int placedHeight;

	private ItemSheetInspection() {
	}

	/**
	 * Runs at highest priority so the screen never sees a press the card takes. Escape closes an
	 * open card, and in a container screen the inspect binding toggles the card unless the key is
	 * also a container shortcut. Either way the press becomes the captured key, so its later
	 * presses and release are swallowed.
	 */
	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void keyPressed(ScreenEvent.KeyPressed.Pre event) {
		Screen screen = event.getScreen();
		InputConstants.Key key = InputConstants.m_84827_(event.getKeyCode(), event.getScanCode());
		// Further presses of the captured key before its release are swallowed as well.
		if (key.equals(capturedKey)) {
			event.setCanceled(true);
			return;
		}

		// Escape is consumed after closing the card, so the screen does not act on the same press.
		if (currentPanel(screen) != null && event.getKeyCode() == GLFW.GLFW_KEY_ESCAPE) {
			close();
		} else if (!(screen instanceof AbstractContainerScreen<?> container)
			|| containerShortcut(key)
			|| !ItemSheetTooltip.matchesInspect(key)) {
			// Not a container screen, a shortcut key, or not the inspect binding: the press is
			// left to the screen.
			return;
		} else {
			Minecraft client = Minecraft.m_91087_();
			// Key events carry no cursor position, so it is read from the client. When toggle
			// neither opened nor closed a card, the key is not captured and the screen handles it.
			if (!toggle(container, mouseX(client), mouseY(client))) {
				return;
			}
		}

		capturedKey = key;
		event.setCanceled(true);
	}

	/** Swallows the release of a key whose press was consumed. */
	@SubscribeEvent(priority = EventPriority.HIGHEST, receiveCanceled = true)
	public static void keyReleased(ScreenEvent.KeyReleased.Pre event) {
		if (releaseKey(event.getKeyCode(), event.getScanCode())) {
			event.setCanceled(true);
		}
	}

	/** Clears the captured key on any release, including ones no screen receives. */
	@SubscribeEvent
	public static void rawKey(InputEvent.Key event) {
		if (event.getAction() == GLFW.GLFW_RELEASE) {
			releaseKey(event.getKey(), event.getScanCode());
		}
	}

	/**
	 * True only for the release of the captured key, which it then clears; the key is rebuilt with
	 * m_84827_ the same way keyPressed built it, so the two compare equal.
	 */
	private static boolean releaseKey(int keyCode, int scanCode) {
		if (!InputConstants.m_84827_(keyCode, scanCode).equals(capturedKey)) {
			return false;
		}
		capturedKey = null;
		return true;
	}

	/**
	 * True when the key matches any of three options bindings or any entry of f_92056_; such keys
	 * keep their container meaning over inspect.
	 */
	private static boolean containerShortcut(InputConstants.Key key) {
		Options options = Minecraft.m_91087_().f_91066_;
		if (options.f_92094_.isActiveAndMatches(key)
			|| options.f_92093_.isActiveAndMatches(key)
			|| options.f_92092_.isActiveAndMatches(key)) {
			return true;
		}
		for (KeyMapping hotbar : options.f_92056_) {
			if (hotbar.isActiveAndMatches(key)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Press priority: a mouse-bound inspect key toggles first, then an open card
	 * gets the press; a press outside the card closes it and reaches the screen.
	 */
	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void mousePressed(ScreenEvent.MouseButtonPressed.Pre event) {
		// Only container screens can hold a slot to inspect or an open card.
		if (!(event.getScreen() instanceof AbstractContainerScreen<?> container)) {
			return;
		}
		int button = event.getButton();
		double x = event.getMouseX();
		double y = event.getMouseY();
		InputConstants.Key key = InputConstants.Type.MOUSE.m_84895_(button);
		// A mouse button bound to inspect toggles the card first; the press is captured so its
		// drag and release never reach the slot under the cursor.
		if (!containerShortcut(key) && ItemSheetTooltip.matchesInspect(key) && toggle(container, x, y)) {
			CAPTURED_MOUSE.add(button);
			event.setCanceled(true);
			return;
		}

		// From here the press matters only when a card is open; currentPanel may close the card
		// first if its source no longer matches.
		PanelRect rect = currentPanel(container);
		if (rect == null || session == null) {
			return;
		}

		Hit hit = InspectPanelView.hitTest(session, rect, x, y);
		// Only the left button selects and locks a skill row; other buttons over the card are
		// consumed without effect, and a hit OUTSIDE closes the state and returns PASS.
		InspectState.Click click = STATE.click(hit, button == GLFW.GLFW_MOUSE_BUTTON_LEFT, Util.m_137550_());
		// Anything but CONSUME means the state is closed, so the session is dropped with it; a
		// press outside the card then reaches the screen as usual.
		if (click != InspectState.Click.CONSUME) {
			clearSession();
		}
		if (click == InspectState.Click.PASS) {
			return;
		}
		// Consumed presses are captured so the matching drag and release are swallowed too.
		event.setCanceled(true);
		CAPTURED_MOUSE.add(button);
	}

	/** A drag that started on a consumed press must not become a slot drag. */
	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void mouseDragged(ScreenEvent.MouseDragged.Pre event) {
		if (CAPTURED_MOUSE.contains(event.getMouseButton())) {
			event.setCanceled(true);
		}
	}

	/** A button whose press was consumed has its release consumed too. */
	@SubscribeEvent(priority = EventPriority.HIGHEST, receiveCanceled = true)
	public static void mouseReleased(ScreenEvent.MouseButtonReleased.Pre event) {
		// remove returns true only for buttons this class captured; receiveCanceled lets the entry
		// be cleared even when another listener cancelled the release.
		if (CAPTURED_MOUSE.remove(event.getButton())) {
			event.setCanceled(true);
		}
	}

	/** Clears a captured button on any release, including ones no screen receives. */
	@SubscribeEvent
	public static void rawMouse(InputEvent.MouseButton.Post event) {
		if (event.getAction() == GLFW.GLFW_RELEASE) {
			CAPTURED_MOUSE.remove(event.getButton());
		}
	}

	/**
	 * The wheel is consumed only when InspectPanelView.scroll reports that it used it; otherwise
	 * the screen scrolls as usual.
	 */
	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void mouseScrolled(ScreenEvent.MouseScrolled.Pre event) {
		PanelRect rect = currentPanel(event.getScreen());
		if (rect != null
			&& session != null
			&& InspectPanelView.scroll(
				session,
				rect,
				event.getMouseX(),
				event.getMouseY(),
				event.getScrollDelta()
		)) {
			event.setCanceled(true);
		}
	}

	/**
	 * Drops the regular item tooltip while the cursor is over the card or over the inspected slot,
	 * so that tooltip cannot cover the card.
	 */
	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void suppressHover(RenderTooltipEvent.GatherComponents event) {
		Minecraft client = Minecraft.m_91087_();
		if (session == null) {
			return;
		}
		PanelRect rect = currentPanel(client.f_91080_);
		// Checked again because currentPanel clears the session when validation fails.
		if (rect == null || session == null) {
			return;
		}
		double mouseX = mouseX(client);
		double mouseY = mouseY(client);
		if (rect.contains(mouseX, mouseY)
			|| slotAt(session.screen(), mouseX, mouseY) == session.slot()) {
			event.setCanceled(true);
		}
	}

	/**
	 * Lowest priority, so the card is drawn after the screen and other listeners have rendered.
	 * Hover is applied before drawing, so an unlocked selection follows the cursor in the same
	 * frame.
	 */
	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void render(ScreenEvent.Render.Post event) {
		PanelRect rect = currentPanel(event.getScreen());
		if (rect == null || session == null) {
			return;
		}
		int mouseX = event.getMouseX();
		int mouseY = event.getMouseY();
		STATE.hover(InspectPanelView.hitTest(session, rect, mouseX, mouseY), Util.m_137550_());

		GuiGraphics graphics = event.getGuiGraphics();
		// m_85849_ sits in finally, so it always pairs with this m_85836_ even when
		// InspectPanelView.render throws.
		graphics.m_280168_().m_85836_();
		try {
			graphics.m_280168_().m_252880_(0.0F, 0.0F, 480.0F);
			InspectPanelView.render(
				session,
				graphics,
				rect,
				mouseX,
				mouseY,
				event.getPartialTick()
			);
		} finally {
			graphics.m_280168_().m_85849_();
		}
	}

	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void screenOpening(ScreenEvent.Opening event) {
		// Reopening the same screen object keeps the card; any other screen closes it.
		if (event.getNewScreen() != event.getCurrentScreen()) {
			close();
		}
	}

	@SubscribeEvent
	public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
		// Both captures are cleared too, so nothing recorded before logout keeps swallowing input
		// afterwards.
		close();
		capturedKey = null;
		CAPTURED_MOUSE.clear();
	}

	/**
	 * Closes an open card, or opens one for the slot under the cursor when its stack has a sheet
	 * and nothing is carried; returns whether a card was closed or opened. Without a slot, without
	 * a sheet, or when pressInspect refuses, nothing changes and false is returned.
	 */
	private static boolean toggle(AbstractContainerScreen<?> container, double mouseX, double mouseY) {
		if (currentPanel(container) != null) {
			close();
			return true;
		}
		Slot slot = slotAt(container, mouseX, mouseY);
		if (slot == null) {
			return false;
		}
		ItemSheet sheet = ItemSheets.get(slot.m_7993_());
		if (sheet == null
			|| !STATE.pressInspect(
				source(container, slot),
				!container.m_6262_().m_142621_().m_41619_(),
				Util.m_137550_()
		)) {
			return false;
		}
		session = new InspectSession(container, slot, sheet, STATE);
		// Opening counts only if the card can be placed; currentPanel closes it again and returns
		// null when PanelPlacement yields no rectangle.
		return currentPanel(container) != null;
	}

	/** The active slot under the cursor, with a one-pixel margin around it. */
	private static @Nullable Slot slotAt(AbstractContainerScreen<?> container, double mouseX, double mouseY) {
		// The first slot in the menu's list whose widened rectangle holds the cursor wins; slots
		// failing m_6659_ are skipped.
		for (Slot slot : container.m_6262_().f_38839_) {
			PanelRect rect = anchor(container, slot);
			if (slot.m_6659_()
				&& mouseX >= rect.x() - 1
				&& mouseY >= rect.y() - 1
				&& mouseX < rect.right() + 1
				&& mouseY < rect.bottom() + 1) {
				return slot;
			}
		}
		return null;
	}

	/**
	 * A 16 by 16 rectangle at the slot's f_40220_ and f_40221_ offsets from the screen's gui left
	 * and top; for example, gui left 100 and f_40220_ 8 give x 108.
	 */
	static PanelRect anchor(AbstractContainerScreen<?> container, Slot slot) {
		return new PanelRect(
			container.getGuiLeft() + slot.f_40220_,
			container.getGuiTop() + slot.f_40221_,
			16,
			16
		);
	}

	/**
	 * What the card is anchored to, including the creative tab and page when the
	 * screen is the creative inventory.
	 */
	private static InspectState.Source source(AbstractContainerScreen<?> container, Slot slot) {
		// Tab and page stay null outside the creative inventory; inside it they are compared by
		// identity, so switching tab or page makes the source stop matching and closes the card.
		CreativeModeTab tab = null;
		CreativeTabsScreenPage page = null;
		if (container instanceof CreativeModeInventoryScreen creative) {
			tab = ItemSheetCreativeScreenAccessor.itemSheet$selectedTab();
			page = ((ItemSheetCreativeScreenAccessor) creative).itemSheet$currentPage();
		}
		ItemStack stack = slot.m_7993_();
		CompoundTag tag = stack.m_41783_();
		// Only a TianshuEdictSwordItem carrying the fantasyweapons:tianshu_instance_id entry gets
		// an id; matches treats a null id on either side as a wildcard, so other items match on
		// the remaining fields alone.
		UUID instanceId = stack.m_41720_() instanceof TianshuEdictSwordItem
			&& tag != null
			&& tag.m_128403_("fantasyweapons:tianshu_instance_id")
				? tag.m_128342_("fantasyweapons:tianshu_instance_id")
				: null;
		// Apart from instanceId, matches compares every field by identity, so a different stack
		// object in the slot still matches as long as screen, slot, index and item are the same.
		return new InspectState.Source(
			container,
			slot,
			slot.f_40219_,
			tab,
			page,
			stack.m_41720_(),
			instanceId
		);
	}

	/**
	 * Validates the current session against the given screen and returns the
	 * card's placement, or null when no card is open. Placement is recomputed
	 * when the anchor or the screen size changes.
	 */
	static @Nullable PanelRect currentPanel(@Nullable Screen screen) {
		if (session == null) {
			return null;
		}
		AbstractContainerScreen<?> container = session.screen();
		Slot slot = session.slot();
		int index = session.slotIndex();
		// present requires the asked-for screen to be the session's own, the slot to still sit at
		// its recorded index and pass m_6659_, and ItemSheets to return the very same sheet object
		// for the slot's stack; otherwise validate receives null and closes the state.
		boolean present = container == screen
			&& index >= 0
			&& index < container.m_6262_().f_38839_.size()
			&& container.m_6262_().m_38853_(index) == slot
			&& slot.m_6659_()
			&& ItemSheets.get(slot.m_7993_()) == session.sheet();
		// validate also closes when something is carried, and it adopts a current source that has
		// an instance id in place of the recorded one.
		if (!STATE.validate(
			present ? source(container, slot) : null,
			!container.m_6262_().m_142621_().m_41619_()
		)) {
			// Only the session needs clearing here, because a failed validate has already closed
			// the state or it was never open.
			clearSession();
			return null;
		}

		// Reaching this point means present held, so screen is the session's own container and is
		// not null.
		PanelRect rect = anchor(container, slot);
		// Placement is recomputed only when the anchor or either stored screen dimension changes,
		// so repeated calls from hover, tooltip and render handlers reuse the cached rectangle.
		if (!rect.equals(lastAnchor) || placedWidth != screen.f_96543_ || placedHeight != screen.f_96544_) {
			lastAnchor = rect;
			placedWidth = screen.f_96543_;
			placedHeight = screen.f_96544_;
			panel = PanelPlacement.place(
				rect,
				InspectPanelView.measure(session, placedWidth, placedHeight),
				placedWidth,
				placedHeight
			);
		}
		// close clears panel, so this call returns null and the card is gone until it is opened
		// again.
		if (panel == null) {
			close();
		}
		return panel;
	}

	static @Nullable InspectSession currentSession() {
		return session;
	}

	/**
	 * Ends the state as well as the session; clearSession alone is used where the state has
	 * already closed itself.
	 */
	private static void close() {
		STATE.close();
		clearSession();
	}

	private static void clearSession() {
		// Resetting lastAnchor forces the next card to be measured and placed afresh, even on the
		// same slot and screen size.
		InspectPanelView.forget();
		session = null;
		panel = null;
		lastAnchor = null;
	}

	/** Cursor position converted to GUI-scaled coordinates. */
	private static double mouseX(Minecraft client) {
		// Scales the cursor position by the ratio of two m_91268_ values; for example, cursor x
		// 800 with m_85445_ 427 and m_85443_ 854 gives 400.
		return client.f_91067_.m_91589_()
			* client.m_91268_().m_85445_()
			/ client.m_91268_().m_85443_();
	}

	private static double mouseY(Minecraft client) {
		return client.f_91067_.m_91594_()
			* client.m_91268_().m_85446_()
			/ client.m_91268_().m_85444_();
	}
}
