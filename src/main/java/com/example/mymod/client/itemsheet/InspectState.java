package com.example.mymod.client.itemsheet;

import java.util.UUID;

import org.jetbrains.annotations.Nullable;

/**
 * Hover/select/scroll/lock rules for the open inspection panel.
 *
 * A primary-button press on a skill row selects it and locks the selection,
 * freezing hover movement.
 */
final class InspectState {
	/** What an input press means to the panel. */
	enum Click {
		/** Not a panel press at all; the screen handles it normally. */
		PASS,
		/** Consume the press without touching the item behind the cursor. */
		CONSUME
	}

	/**
	 * What the open panel is anchored to: screen, slot, creative tab and page,
	 * item, and an optional per-instance id.
	 */
	record Source(
		Object screen,
		Object slot,
		int index,
		Object creativeTab,
		Object creativePage,
		Object item,
		@Nullable UUID instanceId
	) {
		/**
		 * Screen, slot, tab, page and item compare by identity. An instance id only rules out a
		 * match when both sides have one, so a missing id on either side matches anything.
		 */
		boolean matches(Source other) {
			return other != null
				&& screen == other.screen
				&& slot == other.slot
				&& index == other.index
				&& creativeTab == other.creativeTab
				&& creativePage == other.creativePage
				&& item == other.item
				&& (instanceId == null || other.instanceId == null
					|| instanceId.equals(other.instanceId));
		}

		@Nullable
		public UUID instanceId() {
			return instanceId;
		}
	}

	@Nullable
	private Source source;

	private int selected;
	private boolean locked;
	private int scroll;
	private long openedAt;
	private long selectedAt;

	/** Press from the tooltip's key: open on the hovered slot, or close. */
	boolean pressInspect(@Nullable Source focus, boolean carried, long now) {
		// Any press while the card is open closes it, whatever is hovered. Opening needs a hovered
		// source and an empty cursor.
		if (close()) {
			return true;
		}
		if (focus == null || carried) {
			return false;
		}
		source = focus;
		selected = 0;
		locked = false;
		scroll = 0;
		selectedAt = now;
		openedAt = now;
		return true;
	}

	boolean close() {
		if (source == null) {
			return false;
		}
		source = null;
		return true;
	}

	/**
	 * Checks that the open panel still refers to the same source and closes it
	 * otherwise. A current source carrying an instance id replaces the recorded one.
	 */
	boolean validate(@Nullable Source current, boolean carried) {
		if (source == null) {
			return false;
		}
		if (!source.matches(current) || carried) {
			close();
			return false;
		}
		if (current != null && current.instanceId() != null) {
			source = current;
		}
		return true;
	}

	/** Hovering a skill row selects it, unless the selection is locked. */
	void hover(Hit hit, long now) {
		if (source == null || locked || hit.kind() != Hit.Kind.SKILL) {
			return;
		}
		select(hit.skillIndex(), now);
	}

	/** A press intercepted ahead of the screen: select-and-lock, or dismiss. */
	Click click(Hit hit, boolean primary, long now) {
		if (source == null) {
			return Click.PASS;
		}
		// An outside press closes the card and still reaches the screen. Inside the card, a
		// non-primary press is swallowed without selecting, and so is a primary press on blank
		// space.
		if (hit.kind() == Hit.Kind.OUTSIDE) {
			close();
			return Click.PASS;
		}
		if (!primary) {
			return Click.CONSUME;
		}
		if (hit.kind() == Hit.Kind.SKILL) {
			select(hit.skillIndex(), now);
			locked = true;
		}
		return Click.CONSUME;
	}

	/**
	 * Re-selecting the current row keeps its timestamp and scroll. A new row restarts both.
	 */
	private void select(int index, long now) {
		if (selected == index) {
			return;
		}
		selected = index;
		selectedAt = now;
		scroll = 0;
	}

	int selected() {
		return selected;
	}

	boolean locked() {
		return locked;
	}

	int scroll() {
		return scroll;
	}

	long openedAt() {
		return openedAt;
	}

	long selectedAt() {
		return selectedAt;
	}

	void scroll(int amount, int maxScroll) {
		// Widened to long so scroll plus amount cannot overflow, then clamped to 0..maxScroll. For
		// example, scroll 5 and amount -10 gives 0, and a negative maxScroll always gives 0.
		scroll = (int) Math.max(0L, Math.min((long) scroll + amount, maxScroll));
	}
}
