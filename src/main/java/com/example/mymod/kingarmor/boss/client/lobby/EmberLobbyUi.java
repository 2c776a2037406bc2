/*
 * Draws the ember throne lobby screen from the latest EmberThroneLobbySnapshotPacket and turns
 * clicks, wheel scrolls and sigil taps into room actions. render lays out the canvas and eases the
 * two scroll offsets. It then draws either the room board with a profile sidebar, when the viewer
 * has no room, or the war room with seats, status strip, banner card, invite or orders panel and a
 * footer that depends on the room state. Every clickable or hoverable area is registered into
 * WarpButtons during that same pass, between buttons.begin and buttons.end, so mouseClicked
 * resolves against the regions of the last rendered frame. Actions go through act, or through the
 * two-click confirm for disband and withdraw, to host.send, while applySnapshot swaps in new data
 * and keeps the per-member timestamps behind the seat animations.
 */
package com.example.mymod.kingarmor.boss.client.lobby;

import com.example.mymod.LootToken.client.WarpButtons;
import com.example.mymod.LootToken.client.WarpCanvas;
import com.example.mymod.LootToken.client.WarpDraw;
import com.example.mymod.client.hud.HudPainter;
import com.example.mymod.client.party.PartyNameplate;
import com.example.mymod.kingarmor.boss.EmberNameplateTier;
import com.example.mymod.kingarmor.boss.EmberThroneRoomAccess;
import com.example.mymod.kingarmor.boss.EmberThroneRoomAction;
import com.example.mymod.kingarmor.boss.EmberThroneRoomState;
import com.example.mymod.kingarmor.legion.LegionBannerFactory;
import com.example.mymod.kingarmor.legion.LegionType;
import com.example.mymod.networking.EmberArenaActionPacket;
import com.example.mymod.networking.EmberThroneLobbySnapshotPacket;
import com.example.mymod.networking.ModMessages;
import com.example.mymod.party.PartyInsignia;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;

public final class EmberLobbyUi {
	/**
	 * Replaced wholesale by applySnapshot and read by every draw and input method; remember,
	 * render and applySnapshot dereference it without a null check, so it must never be null.
	 */
	private EmberThroneLobbySnapshotPacket snapshot;
	/**
	 * Start of the staggered entrance animation used by appear(); it is reset only when
	 * applySnapshot sees the viewer move to a different room, or into or out of one.
	 */
	private long pageOpenedAt = Util.m_137550_();
	private final WarpCanvas canvas = new WarpCanvas();
	private final WarpButtons buttons = new WarpButtons();

	/**
	 * Set by the filter toggle; it is applied after the invited-first ordering, so invited rooms
	 * that are not joinable are hidden too.
	 */
	private boolean joinableOnly;
	/**
	 * Each pair is a target moved by the wheel and clamped while drawing, plus a displayed value
	 * that render eases 30% of the way toward the target on every call.
	 */
	private float roomScroll, roomScrollTarget, inviteScroll, inviteScrollTarget;
	/**
	 * At most one two-click confirmation is pending, identified by armedId; act clears it.
	 * refreshedAt starts far in the past so the refresh glyph is not spinning when the screen
	 * opens.
	 */
	private String armedId; private long armedAt; private long refreshedAt = -10_000;
	/**
	 * Written during render and read by mouseScrolled, so wheel hit tests use the previous frame's
	 * layout; before the first render they are all zero and no wheel input matches.
	 */
	private float listTop, listBottom, listRight, inviteTop, inviteBottom;
	/**
	 * Times of recent sigil taps; tapSigil keeps only those inside the last CONFIRM_MS.
	 */
	private final List<Long> sigilTaps = new ArrayList<>();

	private static final float MARGIN = 14f;
	private static final float SIDE_W = 192f;
	private static final float CONTENT_TOP = 60f;
	private static final float FOOTER_H = 40f;
	/**
	 * A card pitch of CARD_H + CARD_GAP = 52 units is shared by the list height maths, the card
	 * positions and the wheel step, so changing either value moves all three together.
	 */
	private static final float CARD_H = 46f, CARD_GAP = 6f, INVITE_ROW = 26f;
	/**
	 * One window used for the disband and withdraw confirmations and for the seven-tap sigil
	 * gesture.
	 */
	private static final long CONFIRM_MS = 3_000L;

	/** Palette. */
	static final int INK = 0x120D0E, PANEL = 0x19131A, PANEL_RIM = 0x3E302E;
	static final int TEXT = 0xECE2D2, MUTED = 0x9C9284, DIM = 0x6E6560;
	static final int GOLD = 0xC9A25E, PALE_GOLD = 0xE9D5A6, EMBER = 0xB5532C;
	static final int JADE = 0x7FB08E, RED = 0xC0564A;

	private final Minecraft minecraft;
	private final Font font;
	private final EmberLobbyHost host;
	/**
	 * Icon stacks cached per banner id so LegionBannerFactory runs once per id rather than once
	 * per frame.
	 */
	private final Map<String, ItemStack> bannerIcons = new HashMap<>();
	/**
	 * Per member, the time they were first seen; 0 marks members who were already seated when this
	 * room was first shown, so they get no join slide.
	 */
	private final Map<UUID, Long> joinedAt = new HashMap<>();
	/**
	 * Time a member turned ready while the room was on screen; it drives the green surge on their
	 * status line.
	 */
	private final Map<UUID, Long> readyAt = new HashMap<>();
	/**
	 * Ready flag from the previous snapshot, kept so remember can spot a not-ready to ready
	 * change.
	 */
	private final Map<UUID, Boolean> lastReady = new HashMap<>();

	public EmberLobbyUi(Minecraft minecraft, EmberLobbyHost host, EmberThroneLobbySnapshotPacket snapshot) {
		// remember runs with sameRoom false so members in the opening snapshot are stored with 0
		// and do not animate as newcomers.
		this.minecraft = minecraft; this.font = minecraft.f_91062_; this.host = host; this.snapshot = snapshot;
		remember(snapshot, false);
	}

	public void applySnapshot(EmberThroneLobbySnapshotPacket nextSnapshot) {
		// True when both snapshots have no room, or both have one with the same id; for example no
		// room to room "A" gives false, and room "A" to room "A" gives true. Equality binds left
		// to right, so the first clause compares the two null tests.
		boolean sameRoom = snapshot.ownRoom() == null == (nextSnapshot.ownRoom() == null)
				&& (snapshot.ownRoom() == null || nextSnapshot.ownRoom() == null
						|| snapshot.ownRoom().id().equals(nextSnapshot.ownRoom().id()));
		// On a room change the stagger restarts, both lists scroll back to the top and any pending
		// confirmation is dropped, since its button may no longer exist.
		if (!sameRoom) { pageOpenedAt = Util.m_137550_(); roomScroll = roomScrollTarget = 0; inviteScroll = inviteScrollTarget = 0; armedId = null; }
		// remember reads nextSnapshot directly, so the order of these two statements does not
		// matter.
		snapshot = nextSnapshot; remember(nextSnapshot, sameRoom);
	}

	/** Tracks when each member joined and turned ready, for the seat animations. */
	private void remember(EmberThroneLobbySnapshotPacket data, boolean sameRoom) {
		EmberThroneLobbySnapshotPacket.OwnRoomView room = data.ownRoom();
		// With no room there are no seats to animate, so all three timestamp maps are emptied.
		if (room == null) { joinedAt.clear(); readyAt.clear(); lastReady.clear(); return; }
		long now = Util.m_137550_();
		List<UUID> ids = new ArrayList<>();
		for (EmberThroneLobbySnapshotPacket.MemberView member : room.members()) {
			ids.add(member.id());
			// putIfAbsent keeps the first sighting; a member who joins while the room stays the
			// same gets the current time and slides in, while anyone present at a room change gets
			// 0.
			joinedAt.putIfAbsent(member.id(), sameRoom ? now : 0L);
			// put returns the previous flag, null for a member seen for the first time, which
			// counts as not ready.
			Boolean previous = lastReady.put(member.id(), member.ready());
			// Only a false-to-true change inside the same room starts the surge; members already
			// ready at first sight keep no readyAt entry and seat() reads 0 for them.
			if (sameRoom && member.ready() && (previous == null || !previous)) readyAt.put(member.id(), now);
		}
		// Members who left are pruned from all three maps, so the maps never grow beyond the
		// current roster.
		joinedAt.keySet().retainAll(ids); lastReady.keySet().retainAll(ids); readyAt.keySet().retainAll(ids);
	}

	public EmberThroneLobbySnapshotPacket snapshot() { return snapshot; }

	public boolean mouseClicked(double mx, double my, int button) {
		// Only button 0 is handled; any other button returns false so the caller can treat it as
		// unhandled.
		if (button != 0) return false;
		// Mouse positions are mapped into canvas space, the same space in which regions were
		// registered during render.
		float x = canvas.x(mx), y = canvas.y(my);
		// Seven quick taps on the sigil send an arena request
		float sx = x - (MARGIN + 13f), sy = y - (CONTENT_TOP - 31f);
		// A tap on the sigil does not consume the click; it still goes on to buttons.click.
		if (sx * sx + sy * sy <= 13f * 13f) { tapSigil(); }
		return buttons.click(x, y);
	}

	private void tapSigil() {
		// A muted host ignores the gesture entirely, so no taps are recorded.
		if (host.muted()) return;
		long now = Util.m_137550_();
		// Taps older than CONFIRM_MS are dropped first, so seven taps must fall within any 3,000
		// window; taps at 0, 400, … 2400 send on the seventh.
		sigilTaps.removeIf(t -> now - t > CONFIRM_MS);
		sigilTaps.add(now);
		// The list is cleared after sending, so the next request needs seven fresh taps.
		if (sigilTaps.size() >= 7) { sigilTaps.clear(); ModMessages.sendToServer(EmberArenaActionPacket.of(EmberArenaActionPacket.Action.REQUEST)); }
	}

	public boolean mouseScrolled(double mx, double my, double delta) {
		// Returns true only when the wheel was over the list that is shown; otherwise the event is
		// left to the caller.
		float x = canvas.x(mx), y = canvas.y(my);
		if (snapshot.ownRoom() == null) {
			// Board mode: the wheel counts only left of listRight and between listTop and
			// listBottom; one notch moves one card pitch (52 units), and positive delta scrolls
			// toward the top.
			if (x < listRight && y >= listTop && y <= listBottom) { roomScrollTarget -= (float) delta * (CARD_H + CARD_GAP); return true; }
		} else if (x >= listRight && y >= inviteTop && y <= inviteBottom) {
			inviteScrollTarget -= (float) delta * INVITE_ROW; return true;
		}
		return false;
	}

	private void act(EmberThroneRoomAction action, UUID target) {
		// Plays the sound with 1f as its last argument unless the host is muted.
		if (!host.muted()) minecraft.m_91106_().m_120367_(SimpleSoundInstance.m_263171_(SoundEvents.f_12490_, 1f));
		// Any action disarms a pending confirmation, so a stray other click cancels a disband or
		// withdraw in progress.
		armedId = null; host.send(action, target);
	}

	private void confirm(String id, EmberThroneRoomAction action) {
		long now = Util.m_137550_();
		// A second click on the same id within CONFIRM_MS of arming fires the action: arm at 0,
		// click again at 2000 and it fires; click again at 3500 and it re-arms instead. The action
		// is always sent with a null target.
		if (id.equals(armedId) && now - armedAt < CONFIRM_MS) { act(action, null); return; }
		// The arming click uses 0.7f in place of the 1f that act passes.
		if (!host.muted()) minecraft.m_91106_().m_120367_(SimpleSoundInstance.m_263171_(SoundEvents.f_12490_, 0.7f));
		armedId = id; armedAt = now;
	}

	/**
	 * Armed state expires by time alone; nothing clears armedId at the deadline, this check just
	 * stops treating it as armed.
	 */
	private boolean armed(String id) { return id.equals(armedId) && Util.m_137550_() - armedAt < CONFIRM_MS; }

	/* ----------------------------------------------------------- render */

	public void render(GuiGraphics graphics, int mouseX, int mouseY) {
		// Layout is recomputed from the window on every frame, so resizing takes effect
		// immediately and canvas.width and height are current for the rest of the pass.
		canvas.layout(minecraft.m_91268_(), minecraft.m_91268_().m_85445_(), minecraft.m_91268_().m_85446_());
		// Regions are rebuilt from scratch each frame; every buttons.add call below belongs to
		// this begin/end pair.
		buttons.begin(canvas.x(mouseX), canvas.y(mouseY));
		// Eases 30% of the remaining gap per frame: with target 52 and value 0 it goes 15.6, 26.5,
		// 34.2 and so on, and the rate follows the frame rate.
		roomScroll += (roomScrollTarget - roomScroll) * 0.3f;
		inviteScroll += (inviteScrollTarget - inviteScroll) * 0.3f;

		// All board and room drawing uses canvas coordinates between push and pop.
		canvas.push(graphics);
		backdrop(graphics);
		header(graphics);
		// Which layout is drawn depends only on whether the snapshot has an own room.
		if (snapshot.ownRoom() == null) musterBoard(graphics);
		else warRoom(graphics, snapshot.ownRoom());
		canvas.pop(graphics);
		// Ending the region pass before the tooltip lets hovered() report the region found in this
		// frame.
		buttons.end();
		// The tooltip is drawn after canvas.pop, so it takes the raw screen mouse position rather
		// than canvas coordinates.
		tooltip(graphics, mouseX, mouseY);
	}

	private void tooltip(GuiGraphics graphics, int mouseX, int mouseY) {
		WarpButtons.Region hovered = buttons.hovered();
		if (hovered == null || hovered.tooltip().isEmpty()) return;
		// The pose is pushed and moved 3000 along z so the tooltip lies above everything drawn
		// earlier, then popped again.
		graphics.m_280168_().m_85836_(); graphics.m_280168_().m_252880_(0f, 0f, 3000f);
		graphics.m_280666_(font, hovered.tooltip(), mouseX, mouseY);
		graphics.m_280168_().m_85849_();
	}

	private float screenWidth() { return canvas.width; }
	private float screenHeight() { return canvas.height; }
	/**
	 * Content stops 6 units above the footer band; for a 300-high canvas that is 300 - 40 - 6 =
	 * 254.
	 */
	private float contentBottom() { return screenHeight() - FOOTER_H - 6f; }
	/**
	 * Left edge of the 192-wide sidebar, inset MARGIN from the right.
	 */
	private float sideX() { return screenWidth() - MARGIN - SIDE_W; }
	/**
	 * Each index starts 0.045 s later and the input reaches 1 after 0.32 s more; index 2 begins at
	 * 0.09 s and reaches 1 at 0.41 s.
	 */
	private float appear(int index) { return WarpDraw.easeOut(((Util.m_137550_() - pageOpenedAt) / 1000f - index * 0.045f) / 0.32f); }

	private void backdrop(GuiGraphics graphics) {
		// The backdrop covers the canvas's whole screen bounds, which may reach past the layout
		// width and height.
		float l = canvas.screenLeft, r = canvas.screenRight, t = canvas.screenTop, b = canvas.screenBottom;
		float time = PartyNameplate.time();
		// Two painters are used: the second-argument false one for solid shapes here, a true one
		// below for motes and glows.
		HudPainter glaze = WarpDraw.paint(graphics, canvas, false);
		WarpDraw.roundedRect(glaze, l, t, r, b, 0, 0, 0, 0, 0x0E0A0B, 0.93f, 0x1A0E0B, 0.96f);
		// Three faint, slowly swaying pennant shapes
		int[] tint = {0xE59A37, 0xB8C8EE, 0xB487DC};
		for (int i = 0; i < 3; i++) {
			// Pennants sit at 62%, 75% and 88% of the width, 32 units wide, each swaying up to 1.5
			// units with its own phase offset.
			float bx = screenWidth() * (0.62f + 0.13f * i);
			float sway = Mth.m_14031_(time * 0.3f + i * 1.7f) * 1.5f;
			// The five-point path has a notched bottom, the centre point rising to 56% of the
			// height while the corners reach 62%; fill alpha fades from 0 at the top to 0.025.
			WarpDraw.fillPath(glaze, new float[]{bx - 16, bx + 16, bx + 16 + sway, bx + sway, bx - 16 + sway}, new float[]{t, t, screenHeight() * 0.62f, screenHeight() * 0.56f, screenHeight() * 0.62f}, 5, t, screenHeight() * 0.62f, tint[i], 0.0f, tint[i], 0.025f);
		}
		WarpDraw.end(glaze);
		HudPainter motes = WarpDraw.paint(graphics, canvas, true);
		motes.glow(screenWidth() * 0.5f, b + 30f, (r - l) * 0.7f, 140f, EMBER, 0.12f, 0f);
		// Each of the 26 motes is seeded from fixed hashes of its index, so positions are stable
		// frame to frame and only time moves them.
		for (int i = 0; i < 26; i++) {
			float phase = WarpDraw.hash(i * 17 + 3), drift = WarpDraw.hash(i * 29 + 11);
			// cycle runs 0 to 1 over a period of 7 to 13 time units depending on drift, offset by
			// phase so motes do not rise together.
			float cycle = PartyNameplate.frac(time / (7f + drift * 6f) + phase);
			float baseX = l + (r - l) * PartyNameplate.frac(drift * 3.7f + Mth.m_14031_(time * 0.2f + i) * 0.02f);
			// Motes rise from the bottom edge and cover 60% to 110% of the screen height per
			// cycle.
			float y = b - cycle * (b - t) * (0.6f + phase * 0.5f);
			// The sine of cycle times pi is 0 at both ends, so each mote fades in as it appears
			// and out before wrapping to the bottom.
			float flicker = Mth.m_14031_(cycle * 3.1415927f) * (0.18f + phase * 0.22f);
			// Every fifth mote (0, 5, 10, …) is pale gold; the rest are ember.
			motes.softDisc(baseX, y, 0.3f, 1.1f + drift * 0.9f, i % 5 == 0 ? PALE_GOLD : EMBER, flicker);
		}
		WarpDraw.end(motes);
	}

	/* ----------------------------------------------------------- header */

	private void header(GuiGraphics graphics) {
		float time = PartyNameplate.time();
		HudPainter glaze = WarpDraw.paint(graphics, canvas, false);
		// The sigil is drawn twice at the spot mouseClicked tests, once into the solid painter
		// here with the other slot null and once into the fire painter below.
		EmberInsigniaStyle.INSTANCE.sigil(glaze, null, 3, MARGIN + 13f, CONTENT_TOP - 31f, 12f, time, 7, 1f);
		float ruleY = CONTENT_TOP - 10f, rl = MARGIN, rr = screenWidth() - MARGIN;
		// The rule is split into three equal segments with 3-unit gaps at the two inner joints;
		// the outer ends fade to 0.15 alpha.
		float seg = (rr - rl) / 3f;
		int[] pennant = {0xC3473F, 0xBFC8D8, 0x7D66C4};
		for (int i = 0; i < 3; i++) glaze.rectH(rl + seg * i + (i == 0 ? 0 : 3), ruleY - 0.5f, rl + seg * (i + 1) - (i == 2 ? 0 : 3), ruleY + 0.5f, pennant[i], i == 0 ? 0.15f : 0.65f, pennant[i], i == 2 ? 0.15f : 0.65f);
		// Gold diamonds mark the two joints between the rule segments.
		glaze.diamond(rl + seg, ruleY, 1.8f, 1.8f, 0, GOLD, 0.9f);
		glaze.diamond(rl + seg * 2, ruleY, 1.8f, 1.8f, 0, GOLD, 0.9f);
		WarpDraw.end(glaze);
		HudPainter fire = WarpDraw.paint(graphics, canvas, true);
		EmberInsigniaStyle.INSTANCE.sigil(null, fire, 3, MARGIN + 13f, CONTENT_TOP - 31f, 12f, time, 7, 1f);
		WarpDraw.end(fire);

		WarpDraw.bold(graphics, font, Component.m_237115_("gui.fantasyweapons.ember_throne.title"), MARGIN + 32f, CONTENT_TOP - 46f, 1.5f, WarpDraw.argb(PALE_GOLD, 1f), true, 0f);
		WarpDraw.text(graphics, font, Component.m_237115_("gui.fantasyweapons.ember_throne.subtitle"), MARGIN + 32f, CONTENT_TOP - 28f, 0.85f, WarpDraw.argb(MUTED, 1f), false, 0f);

		// Right side: room counts on the board, the party leader in a room
		EmberThroneLobbySnapshotPacket.OwnRoomView own = snapshot.ownRoom();
		MutableComponent meta;
		if (own == null) {
			int mustering = 0, closed = 0;
			// Rooms in PREPARING count as mustering; every other state counts as closed.
			for (EmberThroneLobbySnapshotPacket.RoomView room : snapshot.rooms())
				if (room.state() == EmberThroneRoomState.PREPARING) mustering++; else closed++;
			meta = Component.m_237110_("gui.fantasyweapons.ember_lobby.header.rooms", mustering, closed);
		} else {
			// The leader is the first member flagged owner; if none is, the header shows "?".
			EmberThroneLobbySnapshotPacket.MemberView leader = own.members().stream().filter(EmberThroneLobbySnapshotPacket.MemberView::owner).findFirst().orElse(null);
			meta = Component.m_237110_("gui.fantasyweapons.ember_lobby.header.party", leader == null ? "?" : leader.name());
		}
		WarpDraw.right(graphics, font, meta, screenWidth() - MARGIN, CONTENT_TOP - 30f, 0.85f, WarpDraw.argb(MUTED, 1f), false, 0f);
	}

	/* ----------------------------------------------------------- board */

	private void musterBoard(GuiGraphics graphics) {
		// The board spans from the left margin to 10 units short of the sidebar.
		float l = MARGIN, r = sideX() - 10f, t = CONTENT_TOP, b = contentBottom();
		panel(graphics, l, t, r, b);
		// Stored for mouseScrolled, which uses it to tell the room list from the sidebar.
		listRight = r;

		// Invited rooms first, then the rest
		List<EmberThroneLobbySnapshotPacket.RoomView> rooms = new ArrayList<>();
		// Two passes keep the server's order within each group while putting invited rooms first.
		for (EmberThroneLobbySnapshotPacket.RoomView room : snapshot.rooms()) if (room.invited()) rooms.add(room);
		for (EmberThroneLobbySnapshotPacket.RoomView room : snapshot.rooms()) if (!room.invited()) rooms.add(room);
		// Filtering happens after ordering, and the count pill below shows the filtered number.
		if (joinableOnly) rooms.removeIf(room -> !room.joinable());

		// Section title, room count and filter
		sectionLabel(graphics, Component.m_237115_("gui.fantasyweapons.ember_throne.available"), l + 10f, t + 9f);
		float divider = l + 18f + WarpDraw.width(font, Component.m_237115_("gui.fantasyweapons.ember_throne.available"), 0.9f) + 6f;
		// The pill sits just after the section title, whose width is measured at the same 0.9
		// scale sectionLabel uses.
		pill(graphics, Component.m_237110_("gui.fantasyweapons.ember_lobby.count", rooms.size()), divider, t + 7.5f, 0x2E2426, 0x4A3A36, MUTED);
		filterToggle(graphics, r - 10f, t + 7f);

		// These bounds are also read by mouseScrolled and roomCard's hit clipping.
		listTop = t + 24f; listBottom = b - 6f;
		float viewport = listBottom - listTop;
		// Height of n cards less the final gap: five rooms give 5 × 52 − 6 = 254.
		float contentHeight = rooms.size() * (CARD_H + CARD_GAP) - CARD_GAP;
		float maxScroll = Math.max(0, contentHeight - viewport);
		// Both target and current value are clamped each frame, so a shorter list after filtering
		// or a snapshot never leaves the view scrolled past its end.
		roomScrollTarget = Mth.m_14036_(roomScrollTarget, 0, maxScroll);
		roomScroll = Mth.m_14036_(roomScroll, 0, maxScroll);

		if (rooms.isEmpty()) {
			emptyBoard(graphics, (l + r) * 0.5f, (listTop + listBottom) * 0.5f);
		} else {
			// Clip starts 4 units above listTop so the invited tag poking above the first card
			// stays visible.
			canvas.scissor(graphics, l + 1, listTop - 4f, r - 1, listBottom);
			float y = listTop - roomScroll;
			for (int i = 0; i < rooms.size(); i++) {
				float top = y + i * (CARD_H + CARD_GAP);
				// Cards wholly outside the clipped band are skipped, so they register no region
				// and cost no drawing.
				if (top > listBottom || top + CARD_H < listTop - 4f) continue;
				// Cards slide in from 18 units right of their resting place as their staggered
				// appear value rises to 1.
				float slide = (1f - appear(i)) * 18f;
				// The right edge moves in 6 more units when a scrollbar is shown, leaving room for
				// it.
				roomCard(graphics, rooms.get(i), l + 10f + slide, top, r - (maxScroll > 0 ? 16f : 10f) + slide, top + CARD_H);
			}
			graphics.m_280618_();
			// The scrollbar appears only when content overflows, which also keeps maxScroll above
			// zero for its division.
			if (maxScroll > 0) scrollbar(graphics, r - 9f, listTop, listBottom, roomScroll, maxScroll, viewport);
		}

		profilePanel(graphics, sideX(), t, screenWidth() - MARGIN, b);
		musterFooter(graphics);
	}

	private void filterToggle(GuiGraphics graphics, float right, float y) {
		MutableComponent label = Component.m_237115_("gui.fantasyweapons.ember_lobby.filter_joinable");
		// Width is the label at 0.8 scale plus 18 units for the box and gap.
		float width = WarpDraw.width(font, label, 0.8f) + 18f;
		float left = right - width;
		String id = "filter";
		// Toggling resets the scroll target because the list length changes under the current
		// offset.
		buttons.add(id, left, y - 1f, right, y + 11f, () -> { joinableOnly = !joinableOnly; roomScrollTarget = 0; });
		float hover = buttons.hover(id);
		HudPainter box = WarpDraw.paint(graphics, canvas, false);
		WarpDraw.roundedRect(box, left, y + 1f, left + 9f, y + 10f, 1.5f, 0x1A1416, 1f);
		// Outline is gold when active, dull otherwise, blended up to 40% toward pale gold on
		// hover.
		WarpDraw.roundedOutline(box, left, y + 1f, left + 9f, y + 10f, 1.5f, 0.8f, WarpDraw.mix(joinableOnly ? GOLD : 0x5A4A46, PALE_GOLD, hover * 0.4f), 1f);
		if (joinableOnly) {
			box.line(left + 2.2f, y + 5.6f, left + 4.0f, y + 7.6f, 1.1f, PALE_GOLD, 1f);
			box.line(left + 4.0f, y + 7.6f, left + 7.2f, y + 3.2f, 1.1f, PALE_GOLD, 1f);
		}
		WarpDraw.end(box);
		WarpDraw.text(graphics, font, label, left + 13f, y + 2.2f, 0.8f, WarpDraw.argb(WarpDraw.mix(MUTED, TEXT, hover), 1f), false, 0f);
	}

	private void emptyBoard(GuiGraphics graphics, float cx, float cy) {
		float time = PartyNameplate.time();
		HudPainter frame = WarpDraw.paint(graphics, canvas, false);
		// Ground line and a small watchtower
		frame.rectH(cx - 70f, cy + 6f, cx + 70f, cy + 6.8f, 0x4A3A36, 0f, 0x4A3A36, 0f);
		frame.rectH(cx - 70f, cy + 6f, cx, cy + 6.8f, 0x4A3A36, 0f, 0x4A3A36, 0.8f);
		frame.rectH(cx, cy + 6f, cx + 70f, cy + 6.8f, 0x4A3A36, 0.8f, 0x4A3A36, 0f);
		WarpDraw.fillPath(frame, new float[]{cx - 7f, cx + 7f, cx + 10f, cx - 10f}, new float[]{cy - 24f, cy - 24f, cy + 6f, cy + 6f}, 4, cy - 24f, cy + 6f, 0x3A302E, 1f, 0x221C1C, 1f);
		frame.rect(cx - 9.5f, cy - 27.5f, cx + 9.5f, cy - 24f, 0x4A3E3A, 1f);
		// Four 3-wide merlons at a 5.5-unit pitch form the battlement.
		for (int i = 0; i < 4; i++) frame.rect(cx - 9.5f + i * 5.5f, cy - 30f, cx - 6.5f + i * 5.5f, cy - 27.5f, 0x4A3E3A, 1f);
		frame.rect(cx - 2, cy - 2, cx + 2, cy + 6, 0x110D0D, 1f);
		// A flickering flame atop the tower
		WarpDraw.end(frame);
		HudPainter fire = WarpDraw.paint(graphics, canvas, true);
		// breathe swings between 0 and 1, so the glow alpha ranges 0.25 to 0.45 and the core 0.45
		// to 0.70.
		float breathe = 0.5f + 0.5f * Mth.m_14031_(time * 1.3f);
		fire.softDisc(cx, cy - 31f, 0.4f, 5f, EMBER, 0.25f + 0.2f * breathe);
		fire.disc(cx + 0.5f, cy - 30.5f, 0.6f, 0xE07A45, 0.45f + 0.25f * breathe);
		WarpDraw.end(fire);
		WarpDraw.centered(graphics, font, Component.m_237115_("gui.fantasyweapons.ember_throne.empty"), cx, cy + 16f, 1f, WarpDraw.argb(TEXT, 0.85f), false, 0f);
		// The hint text depends on whether the viewer may create a room.
		Component hint = Component.m_237115_(snapshot.canCreate() ? "gui.fantasyweapons.ember_lobby.empty_hint" : "gui.fantasyweapons.ember_lobby.empty_hint_no_banner");
		WarpDraw.centered(graphics, font, hint, cx, cy + 29f, 0.8f, WarpDraw.argb(MUTED, 1f), false, 0f);
	}

	private void roomCard(GuiGraphics graphics, EmberThroneLobbySnapshotPacket.RoomView room, float l, float t, float r, float b) {
		String id = "room:" + room.id();
		// The region is clipped to the board; off-board cards should not steal hovers/clicks
		float clipT = Math.max(t, listTop - 4f), clipB = Math.min(b, listBottom);
		if (clipB > clipT) {
			// Only blocked rooms carry a tooltip, which gives the same reason shown on the card.
			List<Component> tip = room.joinable() ? List.of() : List.of(blockedReason(room));
			// Blocked rooms still get a region with a no-op action so their tooltip works and
			// clicks on them are absorbed.
			buttons.add(id, l, clipT, r, clipB, room.joinable() ? () -> act(EmberThroneRoomAction.JOIN, room.id()) : () -> {}, tip);
		}
		// Hover glow on blocked rooms is cut to 35%.
		float hover = room.joinable() ? buttons.hover(id) : buttons.hover(id) * 0.35f;
		boolean hasBanner = !room.selectedBanner().isBlank();
		// A blank banner id gives a grey stripe and a faint standard outline; any other id goes
		// through legionColor.
		int banner = hasBanner ? legionColor(room.selectedBanner()) : 0x5A4A46;

		HudPainter frame = WarpDraw.paint(graphics, canvas, false);
		WarpDraw.roundedRect(frame, l, t, r, b, 3f, 3f, 3f, 3f, WarpDraw.mix(0x211B1C, banner, 0.05f + hover * 0.04f), 0.97f, 0x161213, 0.97f);
		WarpDraw.roundedOutline(frame, l, t, r, b, 3f, 0.8f, room.invited() ? GOLD : WarpDraw.mix(0x3E3230, 0x8A6A50, hover), 1f);
		WarpDraw.roundedRect(frame, l, t, l + 3f, b, 3f, 0f, 0f, 3f, banner, 1f, banner, 1f);
		// The team's standard
		float bx0 = l + 9f, bx1 = l + 33f, by0 = t + 6f, by1 = b - 6f;
		frame.rect(bx0, by0, bx1, by1, 0x100C0D, 1f);
		WarpDraw.closedStroke(frame, new float[]{bx0, bx1, bx1, bx0}, new float[]{by0, by0, by1, by1}, 4, 0.7f, banner, hasBanner ? 0.9f : 0.4f);
		WarpDraw.end(frame);

		// Info column width is the card width minus 178, kept between 190 and 270; a 400-wide card
		// gives 222.
		float infoWidth = Mth.m_14036_(r - l - 178f, 190f, 270f);
		if (hasBanner) WarpDraw.item(graphics, bannerIcon(room.selectedBanner()), l + 21f, (t + b) * 0.5f, 18f, 0f);
		PartyNameplate.draw(graphics, font, canvas, new PartyNameplate.Spec(room.ownerId(), room.ownerName(), Component.m_237119_(), room.ownerPlate(), true), l + 40f, t + 8f, l + 40f + infoWidth, b - 8f, hover);

		// State, royal and hardcore tags, member pips, room age
		float meta = l + 40f + infoWidth + 12f;
		int sc = stateColor(room.state());
		statusDot(graphics, meta + 2.5f, t + 10.5f, sc, room.state() == EmberThroneRoomState.PREPARING);
		Component state = stateName(room.state());
		WarpDraw.text(graphics, font, state, meta + 8f, t + 6.8f, 0.85f, WarpDraw.argb(sc, 1f), false, 0f);
		// cursor starts after the state text; each tag advances it by its width plus 4 so the next
		// tag follows.
		float cursor = meta + 12f + WarpDraw.width(font, state, 0.85f);
		if (room.royalBanner()) cursor += pill(graphics, Component.m_237115_("gui.fantasyweapons.ember_lobby.royal_tag"), cursor, t + 5.5f, 0x3A2A12, GOLD, PALE_GOLD) + 4f;
		// Only the value 1 shows the hardcore tag here.
		if (room.hardcore() == 1) pill(graphics, Component.m_237115_("gui.fantasyweapons.ember_lobby.hardcore_tag"), cursor, t + 5.5f, 0x3A1412, 0xC04A36, 0xF0C8B8);

		HudPainter pips = WarpDraw.paint(graphics, canvas, false);
		// One 3.8-wide pip per seat at a 5.5-unit pitch, the first memberCount filled with the
		// state colour.
		for (int i = 0; i < room.maximumMembers(); i++) pips.rect(meta + i * 5.5f, t + 19f, meta + i * 5.5f + 3.8f, t + 27f, i < room.memberCount() ? sc : 0x2E2628, 1f);
		WarpDraw.end(pips);
		WarpDraw.text(graphics, font, Component.m_237110_("gui.fantasyweapons.ember_throne.members", room.memberCount(), room.maximumMembers()), meta + room.maximumMembers() * 5.5f + 4f, t + 20.2f, 0.72f, WarpDraw.argb(TEXT, 0.85f), false, 0f);
		// Negative ages are clamped to 0; integer division by 1200 floors, so 3000 gives 2.
		long opened = Math.max(0, snapshot.serverGameTime() - room.createdAt());
		WarpDraw.text(graphics, font, Component.m_237110_("gui.fantasyweapons.ember_lobby.room_meta", accessName(room.access()), Math.max(0, opened / 1200)), meta, t + 32.5f, 0.72f, WarpDraw.argb(MUTED, 1f), false, 0f);

		// The act of joining (or the reason there isn't one)
		float bx = r - 8f, bl = bx - 44f;
		// Joinable rooms get a join button sharing the card's hover; others show the blocked
		// reason right-aligned.
		if (room.joinable()) {
			drawButton(graphics, bl, (t + b) * 0.5f - 10f, bx, (t + b) * 0.5f + 10f, Component.m_237115_("gui.fantasyweapons.ember_throne.join"), Kind.PRIMARY, true, hover, false);
		} else {
			WarpDraw.right(graphics, font, blockedReason(room), bx, (t + b) * 0.5f - 3.5f, 0.8f, WarpDraw.argb(DIM, 1f), false, 0f);
		}
		if (room.invited()) {
			pill(graphics, Component.m_237115_("gui.fantasyweapons.ember_lobby.invited_tag"), l + 6f, t - 3f, 0x4A3413, GOLD, PALE_GOLD);
		}
	}

	private Component blockedReason(EmberThroneLobbySnapshotPacket.RoomView room) {
		// Checks run in priority order: own party, then a non-PREPARING state (its name), then
		// full, then PUBLIC needing a banner, else the access name; a full room in progress shows
		// its state, not "full".
		if (room.member()) return Component.m_237115_("gui.fantasyweapons.ember_lobby.your_party");
		if (room.state() != EmberThroneRoomState.PREPARING) return stateName(room.state());
		if (room.memberCount() >= room.maximumMembers()) return Component.m_237115_("gui.fantasyweapons.ember_lobby.full");
		if (room.access() == EmberThroneRoomAccess.PUBLIC) return Component.m_237115_("gui.fantasyweapons.ember_lobby.need_banner");
		return accessName(room.access());
	}

	private void profilePanel(GuiGraphics graphics, float l, float t, float r, float b) {
		panel(graphics, l, t, r, b);
		// A missing plate gives zero clears, no difficulty marks, no solo mark and the tier for
		// rank 0.
		PartyInsignia plate = snapshot.viewerPlate().find("ember_throne");
		// The difficulty count is capped at 3 to match the three marks drawn.
		int clears = plate == null ? 0 : plate.clears(), hardDone = plate == null ? 0 : Math.min(3, plate.bestDifficulty());
		boolean solo = plate != null && plate.solo();
		// The viewer's rank selects the ladder tier and the progress text below.
		EmberNameplateTier tier = EmberNameplateTier.fromRank(plate == null ? 0 : plate.rank());

		sectionLabel(graphics, Component.m_237115_("gui.fantasyweapons.ember_lobby.my_plate"), l + 10f, t + 9f);
		float cl = l + 10f, cr = r - 10f;
		PartyNameplate.Spec spec = new PartyNameplate.Spec(host.viewerId(), host.viewerName(), Component.m_237119_(), snapshot.viewerPlate(), true);
		// The plate region is registered before drawing so its tooltip shows on hover.
		plateRegion("plate:self", spec, cl, t + 26f, cr, t + 74f);
		PartyNameplate.draw(graphics, font, canvas, spec, cl, t + 26f, cr, t + 74f, 0f);

		// Stats row
		float sy = t + 84f, cellW = (cr - cl) / 3f;
		HudPainter cells = WarpDraw.paint(graphics, canvas, false);
		// Three cells split the width evenly with 2-unit gaps only at the inner joins.
		for (int i = 0; i < 3; i++) WarpDraw.roundedRect(cells, cl + cellW * i + (i == 0 ? 0 : 2), sy, cl + cellW * (i + 1) - (i == 2 ? 0 : 2), sy + 30f, 2f, 0x221B1D, 1f);
		// Up to three marks for the best difficulty cleared
		float midX = cl + cellW * 1.5f;
		// Three marks centred at 7-unit spacing; the first hardDone are red, the rest dark; with
		// none a dash replaces them.
		if (hardDone > 0) {
			for (int n = 0; n < 3; n++) {
				float nx = midX + (n - 1) * 7f;
				// Filled marks get a lighter apex vertex, the others are flat.
				int crownColor = n < hardDone ? 0xC0453A : 0x3A2E2E;
				cells.tri(nx, sy + 6.5f, n < hardDone ? 0xD8826E : crownColor, 1f, nx + 2.3f, sy + 12f, crownColor, 1f, nx - 2.3f, sy + 12f, crownColor, 1f);
				cells.disc(nx, sy + 12.3f, 2.3f, crownColor, 1f);
			}
		}
		// The solo cell's mark is drawn only when the plate reports solo; otherwise a dash is
		// drawn below.
		if (solo) { float px = cl + cellW * 2.5f; cells.line(px, sy + 4f, px, sy + 14f, 1f, 0xBFC6D2, 1f); cells.line(px - 2.8f, sy + 11.5f, px + 2.8f, sy + 11.5f, 0.9f, 0xBFC6D2, 1f); cells.disc(px, sy + 15f, 0.9f, 0xBFC6D2, 1f); }
		WarpDraw.end(cells);
		WarpDraw.centered(graphics, font, Component.m_237113_(String.valueOf(clears)), cl + cellW * 0.5f, sy + 5f, 1.2f, WarpDraw.argb(PALE_GOLD, 1f), false, 0f);
		if (hardDone <= 0) WarpDraw.centered(graphics, font, Component.m_237113_("\u2014"), midX, sy + 5f, 1.2f, WarpDraw.argb(DIM, 1f), false, 0f);
		if (!solo) WarpDraw.centered(graphics, font, Component.m_237113_("\u2014"), cl + cellW * 2.5f, sy + 5f, 1.2f, WarpDraw.argb(DIM, 1f), false, 0f);
		String[] labels = {"clears", "malice", "solo"};
		for (int i = 0; i < 3; i++) WarpDraw.centered(graphics, font, Component.m_237115_("gui.fantasyweapons.ember_lobby.stat." + labels[i]), cl + cellW * (i + 0.5f), sy + 20f, 0.72f, WarpDraw.argb(MUTED, 1f), false, 0f);

		// Ladder + progress to the next rung
		float ey = sy + 54f;
		sectionLabel(graphics, Component.m_237115_("gui.fantasyweapons.ember_lobby.ladder"), cl, sy + 38f);
		ladder(graphics, tier, cl + 6f, cr - 6f, ey);
		float barY = ey + 20f;
		EmberNameplateTier next = tier.next();
		Component progressText; float fraction;
		// PLAIN shows a plain hint with no bar, the last tier (next null) shows a full bar, and
		// anything else shows progress toward next.
		if (tier == EmberNameplateTier.PLAIN) { progressText = Component.m_237115_("gui.fantasyweapons.ember_lobby.progress.plain"); fraction = 0; }
		else if (next == null) { progressText = Component.m_237115_("gui.fantasyweapons.ember_lobby.progress.max"); fraction = 1; }
		else {
			// Progress within the current band: requirement 5, next 10, clears 7 gives
			// (7−5)/(10−5) = 0.4, with "3" left. The max(1, …) stops a zero denominator when two
			// tiers need equal clears.
			fraction = Mth.m_14036_((float) (clears - tier.requiredClears()) / Math.max(1, next.requiredClears() - tier.requiredClears()), 0, 1);
			progressText = Component.m_237110_("gui.fantasyweapons.ember_lobby.progress.next", Component.m_237115_(next.translationKey()), next.requiredClears() - clears);
		}
		// The bar is skipped for PLAIN, and the text then sits where the bar would be.
		if (tier != EmberNameplateTier.PLAIN) {
			HudPainter bar = WarpDraw.paint(graphics, canvas, false);
			WarpDraw.roundedRect(bar, cl, barY, cr, barY + 3f, 1.5f, 0x0E0B0C, 1f);
			if (fraction > 0) WarpDraw.roundedRect(bar, cl, barY, cl + (cr - cl) * fraction, barY + 3f, 1.5f, 1.5f, 1.5f, 1.5f, 0xC0915E, 1f, 0x9A6E42, 1f);
			WarpDraw.end(bar);
			// Text moves 8 units down only when a bar was drawn.
			barY += 8f;
		}
		WarpDraw.paragraph(graphics, font, progressText, cl, barY, cr - cl, 0.8f, 9f, WarpDraw.argb(tier == EmberNameplateTier.PLAIN ? MUTED : TEXT, 1f), 3, false, 0f);

		// Legend
		legend(graphics, cl, cr, b - 50f);
	}

	private void legend(GuiGraphics graphics, float l, float r, float y) {
		sectionLabel(graphics, Component.m_237115_("gui.fantasyweapons.ember_lobby.legend"), l, y);
		float row = y + 14f;
		// Clears tick
		HudPainter plate = WarpDraw.paint(graphics, canvas, false);
		// The sample tick uses "N" as the count placeholder, so its width matches the translated
		// label.
		MutableComponent clearsText = Component.m_237110_("gui.fantasyweapons.party_plate.clears", "N");
		float tickW = WarpDraw.width(font, clearsText, 0.75f) + 7f;
		WarpDraw.roundedRect(plate, l + 2f, row, l + 2f + tickW, row + 8.5f, 1.5f, WarpDraw.mix(0x221B1C, 0x9A6E42, 0.18f), 0.95f);
		WarpDraw.roundedOutline(plate, l + 2f, row, l + 2f + tickW, row + 8.5f, 1.5f, 0.6f, 0x9A6E42, 0.8f);
		// Two sample insignias differing in their last two arguments are drawn at 12-unit spacing,
		// beside the malice and solo legend lines.
		PartyNameplate.accolades(plate, new PartyInsignia("ember_throne", 0, 1, 3, false), l + 4f, row + 15.5f);
		PartyNameplate.accolades(plate, new PartyInsignia("ember_throne", 0, 1, 0, true), l + 4f, row + 27.5f);
		WarpDraw.end(plate);
		WarpDraw.text(graphics, font, clearsText, l + 5.5f, row + 1.8f, 0.75f, WarpDraw.argb(0xE8DCC8, 1f), false, 0f);
		String[] explain = {"clears", "malice", "solo"};
		for (int i = 0; i < 3; i++) WarpDraw.text(graphics, font, Component.m_237115_("gui.fantasyweapons.ember_lobby.legend." + explain[i]), l + 30f, row + 1.6f + i * 12f, 0.75f, WarpDraw.argb(MUTED, 1f), false, 0f);
	}

	/** Tier ladder with hover tooltips; unreached tiers are drawn as locked diamonds. */
	private void ladder(GuiGraphics graphics, EmberNameplateTier tier, float l, float r, float y) {
		// The loop draws tiers[1] through tiers[last]; the first value in the enum gets no marker.
		EmberNameplateTier[] tiers = EmberNameplateTier.values();
		int last = tiers.length - 1;
		// Markers are spread so the first sits at l and the last at r: five tiers give four
		// markers at step = (r − l) / 3.
		float step = (r - l) / (last - 1);
		float time = PartyNameplate.time();
		HudPainter paths = WarpDraw.paint(graphics, canvas, false);
		paths.line(l, y, r, y, 0.8f, 0x3E3230, 1f);
		// The lit path runs to l + step × (rank − 1); when a tier's rank equals its position in
		// values(), that is the current tier's marker.
		if (tier.rank() > 1) paths.line(l, y, l + step * (tier.rank() - 1), y, 0.9f, 0x9A6E42, 1f);
		for (int i = 0; i < last; i++) {
			EmberNameplateTier target = tiers[i + 1];
			float x = l + step * i;
			// A tier counts as reached when the viewer's rank is at least its rank.
			boolean reached = tier.rank() >= target.rank();
			if (reached) EmberInsigniaStyle.INSTANCE.sigil(paths, null, target.rank(), x, y, 7f, time, i * 13, 1f);
			else { paths.diamond(x, y, 5.2f, 7f, 0, 0x1C1618, 1f); WarpDraw.closedStroke(paths, new float[]{x, x + 5.2f, x, x - 5.2f}, new float[]{y - 7f, y, y + 7f, y}, 4, 0.7f, 0x4A3E3C, 1f); }
			// The tooltip's middle line uses the ornament key for EMBER and the clears key for
			// every other tier.
			List<Component> tip = List.of(
					Component.m_237115_(target.translationKey()).m_130940_(reached ? ChatFormatting.GOLD : ChatFormatting.GRAY),
					Component.m_237110_(target == EmberNameplateTier.EMBER ? "gui.fantasyweapons.ember_lobby.ladder.ornament" : "gui.fantasyweapons.ember_lobby.ladder.clears", target.requiredClears()).m_130940_(ChatFormatting.GRAY),
					Component.m_237115_("gui.fantasyweapons.ember_plate.tier." + target.id() + ".desc").m_130940_(ChatFormatting.DARK_GRAY));
			// Markers get 18×20 regions with no action, used only for tooltips.
			buttons.add("ladder:" + target.id(), x - 9f, y - 10f, x + 9f, y + 10f, () -> {}, tip);
		}
		WarpDraw.end(paths);
		HudPainter tips = WarpDraw.paint(graphics, canvas, true);
		for (int i = 0; i < last; i++) {
			EmberNameplateTier target = tiers[i + 1];
			// In the glow pass the current tier is full strength with a halo ring; earlier reached
			// tiers glow at half.
			if (tier.rank() >= target.rank()) { float x = l + step * i; EmberInsigniaStyle.INSTANCE.sigil(null, tips, target.rank(), x, y, 7f, time, i * 13, (target == tier) ? 1f : 0.5f); if (target == tier) tips.circle(x, y, 10.5f, 0.5f, PALE_GOLD, 0.35f); }
		}
		WarpDraw.end(tips);
	}

	/* ----------------------------------------------------------- footers */

	private void musterFooter(GuiGraphics graphics) {
		float top = screenHeight() - FOOTER_H + 4f, bottom = top + 24f;
		footerRule(graphics, top - 6f);
		// While visiting, the footer shows only the leave button and skips refresh, visit and
		// create.
		if (snapshot.visitingThrone()) {
			button(graphics, "leave_throne", screenWidth() - MARGIN - 140f, top, screenWidth() - MARGIN, bottom, Component.m_237115_("gui.fantasyweapons.ember_epilogue.leave"), Kind.PRIMARY, true, () -> act(EmberThroneRoomAction.LEAVE_THRONE, null), List.of());
			return;
		}
		float l = MARGIN, r = l + 104f;
		// The glyph spins for 700 after the last refresh click; refreshedAt's starting value keeps
		// it still at open.
		boolean refreshSpin = Util.m_137550_() - refreshedAt < 700;
		// refreshedAt is set before act so the spin shows on the very frame after the click.
		button(graphics, "refresh", l, top, r, bottom, Component.m_237115_("gui.fantasyweapons.refresh"), Kind.SECONDARY, true, () -> { refreshedAt = Util.m_137550_(); act(EmberThroneRoomAction.REFRESH, null); }, List.of());
		refreshGlyph(graphics, l + 14f, (top + bottom) * 0.5f, refreshSpin);
		if (snapshot.canVisitThrone()) {
			button(graphics, "visit", r + 8f, top, r + 8f + 104f, bottom, Component.m_237115_("gui.fantasyweapons.ember_epilogue.visit"), Kind.SECONDARY, true, () -> act(EmberThroneRoomAction.VISIT_THRONE, null), List.of(Component.m_237115_("gui.fantasyweapons.ember_epilogue.visit.tooltip")));
		}
		float createW = 150f;
		// The create button is always registered; when creation is not allowed it is disabled and
		// its tooltip explains the requirement.
		button(graphics, "create", screenWidth() - MARGIN - createW, top, screenWidth() - MARGIN, bottom, Component.m_237115_("gui.fantasyweapons.ember_throne.create"), Kind.PRIMARY, snapshot.canCreate(), () -> act(EmberThroneRoomAction.CREATE, null), List.of(Component.m_237115_(snapshot.canCreate() ? "gui.fantasyweapons.ember_throne.create.tooltip" : "gui.fantasyweapons.ember_throne.create.requires_banner")));
	}

	/* ----------------------------------------------------------- war room */

	private void warRoom(GuiGraphics graphics, EmberThroneLobbySnapshotPacket.OwnRoomView room) {
		UUID viewer = host.viewerId();
		// owner compares the room owner to the viewer; prep gates invites, kicks and the banner
		// button.
		boolean owner = room.ownerId().equals(viewer), prep = room.state() == EmberThroneRoomState.PREPARING;
		float l = MARGIN, r = sideX() - 10f, t = CONTENT_TOP, b = contentBottom();
		listRight = r;
		statusStrip(graphics, room, l, t, r, t + 24f);

		// Seats: two columns, one per member slot
		float seatTop = t + 32f, seatBottom = b;
		// Capacity covers the larger of the limit and the roster, so a roster over the limit still
		// gets a seat per member.
		int capacity = Math.max(room.maximumMembers(), room.members().size());
		// Seats fill two columns; rows is capacity / 2 rounded up, so 5 seats give 3 rows, the
		// last with one seat on the left.
		int rows = (capacity + 1) / 2;
		// Row height shares the seat area after the gaps between rows: 200 units, 3 rows gives
		// (200 − 12) / 3 ≈ 62.7.
		float gap = 6f, seatW = (r - l - gap) / 2f, rowH = (seatBottom - seatTop - gap * (rows - 1)) / rows;
		for (int i = 0; i < capacity; i++) {
			int column = i % 2, row = i / 2;
			float sl = l + column * (seatW + gap), sy = seatTop + row * (rowH + gap);
			EmberThroneLobbySnapshotPacket.MemberView member = i < room.members().size() ? room.members().get(i) : null;
			// Seat index doubles as the stagger index, so seats appear left to right, row by row.
			float appear = appear(i);
			if (member == null) emptySeat(graphics, sl, sy, sl + seatW, sy + rowH, owner && prep, appear);
			else seat(graphics, room, member, sl, sy, sl + seatW, sy + rowH, owner, appear);
		}

		// Sidebar: banner card, then invites or orders
		float sl2 = sideX(), sr2 = screenWidth() - MARGIN;
		// bannerCard returns its bottom edge; the panel below starts 8 units under it.
		float cy = bannerCard(graphics, room, owner && prep, sl2, t, sr2) + 8f;
		if (owner && prep) invitePanel(graphics, sl2, cy, sr2, b);
		else ordersPanel(graphics, room, owner, sl2, cy, sr2, b);

		warFooter(graphics, room, owner);
	}

	private void statusStrip(GuiGraphics graphics, EmberThroneLobbySnapshotPacket.OwnRoomView room, float l, float t, float r, float b) {
		panel(graphics, l, t, r, b);
		float mid = (t + b) * 0.5f;
		int sc = stateColor(room.state());
		// The dot pulses in PREPARING and TRANSFERRING.
		statusDot(graphics, l + 12f, mid, sc, room.state() == EmberThroneRoomState.PREPARING || room.state() == EmberThroneRoomState.TRANSFERRING);
		Component state = stateName(room.state());
		WarpDraw.bold(graphics, font, state, l + 19f, mid - 4f, 1f, WarpDraw.argb(sc, 1f), false, 0f);

		float cursor = l + 25f + WarpDraw.width(font, state, 1f);
		if (!room.selectedBanner().isBlank()) {
			WarpDraw.item(graphics, bannerIcon(room.selectedBanner()), cursor + 10f, mid, 12f, 0f);
			Component banner = Component.m_237110_("gui.fantasyweapons.ember_throne.room_banner", bannerName(room.selectedBanner()));
			WarpDraw.text(graphics, font, banner, cursor + 18f, mid - 3.5f, 0.85f, WarpDraw.argb(legionColor(room.selectedBanner()), 1f), false, 0f);
			// The advance covers the 18-unit icon slot, 4 units of gap and the label.
			cursor += 4f + 18f + WarpDraw.width(font, banner, 0.85f);
		}
		cursor += 4f;
		cursor += pill(graphics, accessName(room.access()), cursor, mid - 5f, 0x2A2224, 0x5A4A46, TEXT) + 4f;
		if (room.royalBannerMode()) {
			float starWidth = pill(graphics, Component.m_237115_("gui.fantasyweapons.ember_lobby.royal_tag"), cursor, mid - 5f, 0x3A2A12, GOLD, PALE_GOLD);
			buttons.add("royal", cursor, mid - 6f, cursor + starWidth, mid + 6f, () -> {}, List.of(Component.m_237115_("gui.fantasyweapons.ember_throne.royal_banner").m_130940_(ChatFormatting.GOLD), Component.m_237115_("gui.fantasyweapons.ember_throne.royal_banner.hint")));
			cursor += starWidth + 4f;
		}
		// Hardcore pill (0 off, 1 room, 2 world); the owner may toggle it while preparing unless the world forces it
		boolean ownerCycles = room.hardcore() != 2 && room.ownerId().equals(host.viewerId()) && room.state() == EmberThroneRoomState.PREPARING;
		MutableComponent hardcoreText = Component.m_237115_("gui.fantasyweapons.ember_lobby.hardcore." + (room.hardcore() == 2 ? "world" : room.hardcore() == 1 ? "on" : "off"));
		boolean armed = room.hardcore() != 0;
		// Text is bright when active, normal for an owner who can toggle it, dim otherwise.
		float toggleWidth = pill(graphics, hardcoreText, cursor, mid - 5f, armed ? 0x3A1412 : 0x2A2224, armed ? 0xC04A36 : 0x5A4A46, armed ? 0xF0C8B8 : ownerCycles ? TEXT : DIM);
		// The region is always added so the tooltip shows; only ownerCycles gives it a real
		// action.
		buttons.add("hardcore", cursor, mid - 6f, cursor + toggleWidth, mid + 6f, ownerCycles ? () -> act(EmberThroneRoomAction.TOGGLE_HARDCORE, null) : () -> {},
				List.of(Component.m_237115_("gui.fantasyweapons.ember_lobby.hardcore.title").m_130940_(ChatFormatting.RED),
						Component.m_237115_(room.hardcore() == 2 ? "gui.fantasyweapons.ember_lobby.hardcore.hint_world" : ownerCycles ? "gui.fantasyweapons.ember_lobby.hardcore.hint_owner" : "gui.fantasyweapons.ember_lobby.hardcore.hint_member")));

		// Right cluster: scale readout, then ready tally
		int ready = 0;
		// Only members both ready and online count; offline ready members do not.
		for (EmberThroneLobbySnapshotPacket.MemberView member : room.members()) if (member.ready() && member.online()) ready++;
		// The multiplier becomes a whole percentage: 1.5 shows "150%", 1.234 shows "123%".
		Component scale = Component.m_237110_("gui.fantasyweapons.ember_lobby.scaling", String.format("%.0f%%", room.bossHealthMultiplier() * 100f));
		WarpDraw.right(graphics, font, scale, r - 10f, mid - 3.5f, 0.85f, WarpDraw.argb(MUTED, 1f), false, 0f);
		float left = r - 10f - (WarpDraw.width(font, scale, 0.85f) + 12f);
		if (room.state() == EmberThroneRoomState.PREPARING) {
			Component tally = Component.m_237110_("gui.fantasyweapons.ember_lobby.ready_count", ready, room.members().size());
			// The denominator is the whole roster, so 2 of 4 shows even if the others are offline;
			// colour follows allReady from the server.
			WarpDraw.right(graphics, font, tally, left, mid - 3.5f, 0.85f, WarpDraw.argb(room.allReady() ? JADE : PALE_GOLD, 1f), false, 0f);
			float dotsRight = left - (WarpDraw.width(font, tally, 0.85f) + 6f);
			HudPainter dots = WarpDraw.paint(graphics, canvas, false);
			// Members are walked from the last one while stepping left 5 units each, so the first
			// member ends up leftmost.
			for (int i = room.members().size() - 1; i >= 0; i--) { boolean rd = room.members().get(i).ready() && room.members().get(i).online(); dotsRight -= 5f; dots.rect(dotsRight, mid - 4f, dotsRight + 3f, mid + 4f, rd ? JADE : 0x3A3032, 1f); }
			WarpDraw.end(dots);
		}
	}

	private void seat(GuiGraphics graphics, EmberThroneLobbySnapshotPacket.OwnRoomView room, EmberThroneLobbySnapshotPacket.MemberView member, float l, float t, float r, float b, boolean ownerViews, float appear) {
		long now = Util.m_137550_();
		// The seat drops up to 10 units and settles as the smaller of page stagger and join
		// animation rises; members recorded with 0 have the whole clock as elapsed time, so only
		// recent joiners get a fresh 450 animation.
		float settle = (1f - Math.min(appear, WarpDraw.easeOut((now - joinedAt.getOrDefault(member.id(), 0L)) / 450f))) * 10f;
		t += settle; b += settle;
		boolean self = member.id().equals(host.viewerId());
		// The plate takes the seat height less a 15-unit status line and a 2-unit gap.
		float plateBottom = b - 15f - 2f;
		PartyNameplate.Spec spec = new PartyNameplate.Spec(member.id(), member.name(), member.title(), member.plate(), member.online());
		String plateId = "seat:" + member.id();
		// The plate region doubles as the source of the hover value used to lift the plate.
		plateRegion(plateId, spec, l, t, r, plateBottom);
		float hover = buttons.hover(plateId);
		PartyNameplate.draw(graphics, font, canvas, spec, l, t, r, plateBottom, hover * 0.6f);

		// Roster status line
		boolean fighting = room.state() == EmberThroneRoomState.IN_PROGRESS;
		int statusColor; Component statusText;
		// Status priority is offline, then fighting, then ready, then waiting; "fallen" is shown
		// only on the viewer's own seat when the room reports defeat.
		if (!member.online()) { statusColor = DIM; statusText = Component.m_237115_(fighting ? "gui.fantasyweapons.ember_lobby.offline_held" : "gui.fantasyweapons.ember_lobby.offline"); }
		else if (fighting) { boolean fallen = self && room.defeated(); statusColor = fallen ? DIM : RED; statusText = Component.m_237115_(fallen ? "gui.fantasyweapons.ember_lobby.fallen" : "gui.fantasyweapons.ember_lobby.fighting"); }
		else if (member.ready()) { statusColor = JADE; statusText = Component.m_237115_("gui.fantasyweapons.ember_throne.ready_state"); }
		else { statusColor = PALE_GOLD; statusText = Component.m_237115_("gui.fantasyweapons.ember_throne.not_ready"); }
		float lineTop = plateBottom + 2f, lineBottom = b;
		// Surge strength is 1 at the ready moment and falls to 0 after 700; members never given a
		// readyAt read 0 and get none.
		float readyAge = member.ready() ? 1f - Mth.m_14036_((now - readyAt.getOrDefault(member.id(), 0L)) / 700f, 0, 1) : 0;
		HudPainter line = WarpDraw.paint(graphics, canvas, false);
		WarpDraw.roundedRect(line, l, lineTop, r, lineBottom, 2f, 0x151112, 0.95f);
		line.rect(l, lineTop, l + 2f, lineBottom, statusColor, 1f);
		float statusEnd = r - 10f - WarpDraw.width(font, statusText, 0.8f);
		// Kicks are offered only to the owner, never on the owner's own seat, and only while
		// preparing.
		boolean canKick = ownerViews && !member.owner() && room.state() == EmberThroneRoomState.PREPARING;
		// Moving statusEnd 14 left keeps the ready indicator clear of the kick button.
		if (canKick) statusEnd -= 14f;
		float mid = (lineTop + lineBottom) * 0.5f;
		// Ready members get a check and waiting members three dots lit in turn; offline or
		// fighting members get neither.
		if (member.online() && !fighting && member.ready()) { line.line(statusEnd - 8f, mid, statusEnd - 6f, mid + 2.2f, 1.2f, JADE, 1f); line.line(statusEnd - 6f, mid + 2.2f, statusEnd - 2.5f, mid - 2.6f, 1.2f, JADE, 1f); }
		else if (member.online() && !fighting) { float breathe = PartyNameplate.time() * 3f; for (int i = 0; i < 3; i++) line.disc(statusEnd - 7.2f + i * 2.2f, mid, 0.8f, PALE_GOLD, 0.35f + 0.65f * PartyNameplate.frac(breathe / 3f + i / 3f)); }
		if (member.owner()) crownGlyph(line, l + 10f, mid, GOLD);
		WarpDraw.end(line);
		// The surge is drawn into its own true-flag painter only while readyAge is positive.
		if (readyAge > 0) { HudPainter surge = WarpDraw.paint(graphics, canvas, true); surge.ribbon(l, lineTop, r, lineBottom, 2f, JADE, 0.2f * readyAge, 0f); WarpDraw.end(surge); }
		float nameRight = l + 8f;
		// The local MutableComponent named host hides the host field inside this block only.
		if (member.owner()) { nameRight += 10f; MutableComponent host = Component.m_237115_("gui.fantasyweapons.ember_throne.host"); WarpDraw.text(graphics, font, host, nameRight, mid - 3.2f, 0.8f, WarpDraw.argb(GOLD, 1f), false, 0f); nameRight += WarpDraw.width(font, host, 0.8f) + 5f; }
		if (self) pill(graphics, Component.m_237115_("gui.fantasyweapons.ember_lobby.you"), nameRight, mid - 4.5f, 0x2A2E3A, 0x7A8AB0, 0xD8E0F2);
		// Status text shifts left by the kick button's width when one is shown, matching statusEnd
		// above.
		WarpDraw.right(graphics, font, statusText, r - 8f - (canKick ? 14f : 0f), mid - 3.2f, 0.8f, WarpDraw.argb(statusColor, 1f), false, 0f);
		if (canKick) {
			String kickId = "kick:" + member.id();
			float kx = r - 10f;
			// The kick sends the member's id as the target, unlike confirmed actions, which send
			// null.
			buttons.add(kickId, kx - 6f, lineTop, kx + 6f, lineBottom, () -> act(EmberThroneRoomAction.KICK, member.id()), List.of(Component.m_237110_("gui.fantasyweapons.ember_lobby.kick", member.name())));
			float hov = buttons.hover(kickId);
			HudPainter mark = WarpDraw.paint(graphics, canvas, false);
			mark.disc(kx, mid, 4.5f, WarpDraw.mix(0x2A1A1A, 0x5A1E1A, hov), 1f);
			WarpDraw.cross(mark, kx, mid, 2f, 0.9f, WarpDraw.mix(0xB05A50, 0xFF8A7A, hov), 1f);
			WarpDraw.end(mark);
		}
	}

	private void emptySeat(GuiGraphics graphics, float l, float t, float r, float b, boolean inviteNeeded, float appear) {
		float time = PartyNameplate.time();
		HudPainter alchemy = WarpDraw.paint(graphics, canvas, false);
		WarpDraw.roundedRect(alchemy, l, t, r, b, 3f, 0x141011, 0.55f * appear);
		// Slowly marching dashed border
		float phase = (time * 6f) % 7f;
		int edge = 0x4A3E3C;
		// Each dash is clipped to 3 units inside the corners, and dashes clipped to nothing are
		// skipped.
		for (float x = l + 3f - phase; x < r - 3f; x += 7f) { float ax = Math.max(x, l + 3f), ex = Math.min(x + 4f, r - 3f); if (ex > ax) { alchemy.line(ax, t, ex, t, 0.7f, edge, appear); alchemy.line(ax, b, ex, b, 0.7f, edge, appear); } }
		// Side dashes do not march; only the horizontal edges move.
		for (float y = t + 3f; y < b - 3f; y += 7f) { float ey = Math.min(y + 4f, b - 3f); alchemy.line(l, y, l, ey, 0.7f, edge, appear); alchemy.line(r, y, r, ey, 0.7f, edge, appear); }
		float cx = l + 22f, cy = (t + b) * 0.5f;
		WarpDraw.plus(alchemy, cx, cy, 5f, 1.1f, 0x5A4C48, appear);
		alchemy.circle(cx, cy, 9f, 0.7f, edge, appear);
		WarpDraw.end(alchemy);
		// The label moves up 4 units to make room for the hint line when the owner can invite.
		WarpDraw.text(graphics, font, Component.m_237115_("gui.fantasyweapons.ember_lobby.empty_seat"), l + 38f, cy - (inviteNeeded ? 8f : 4f), 0.9f, WarpDraw.argb(DIM, appear), false, 0f);
		if (inviteNeeded) WarpDraw.text(graphics, font, Component.m_237115_("gui.fantasyweapons.ember_lobby.empty_seat_hint"), l + 38f, cy + 3f, 0.75f, WarpDraw.argb(0x5A524E, appear), false, 0f);
	}

	private float bannerCard(GuiGraphics graphics, EmberThroneLobbySnapshotPacket.OwnRoomView room, boolean editable, float l, float t, float r) {
		// The card has a fixed 62-unit height, and its bottom edge is returned so the caller can
		// stack the next panel.
		float b = t + 62f;
		boolean hasBanner = !room.selectedBanner().isBlank();
		int banner = hasBanner ? legionColor(room.selectedBanner()) : 0x5A4A46;
		panel(graphics, l, t, r, b);
		float time = PartyNameplate.time();
		HudPainter flag = WarpDraw.paint(graphics, canvas, false);
		// The horizontal wash fades from 0.14 alpha at the left to 0; with no banner it is fully
		// transparent.
		flag.rectH(l + 1, t + 1, r - 1, b - 1, banner, hasBanner ? 0.14f : 0f, banner, 0f);
		float mid = (t + b) * 0.5f;
		flag.rect(l + 10f, t + 10f, l + 46f, b - 10f, 0x0E0B0C, 1f);
		WarpDraw.closedStroke(flag, new float[]{l + 10f, l + 46f, l + 46f, l + 10f}, new float[]{t + 10f, t + 10f, b - 10f, b - 10f}, 4, 0.9f, banner, 1f);
		WarpDraw.end(flag);
		if (hasBanner) {
			HudPainter breath = WarpDraw.paint(graphics, canvas, true);
			breath.softDisc(l + 28f, mid, 2f, 20f, banner, 0.14f + 0.05f * Mth.m_14031_(time * 1.5f));
			WarpDraw.end(breath);
			WarpDraw.item(graphics, bannerIcon(room.selectedBanner()), l + 28f, mid, 28f, 0f);
		}
		WarpDraw.text(graphics, font, Component.m_237115_("gui.fantasyweapons.ember_lobby.team_banner"), l + 54f, t + 10f, 0.75f, WarpDraw.argb(MUTED, 1f), false, 0f);
		WarpDraw.bold(graphics, font, hasBanner ? bannerName(room.selectedBanner()) : Component.m_237115_("gui.fantasyweapons.ember_lobby.no_banner"), l + 54f, t + 21f, hasBanner ? 1.2f : 0.9f, WarpDraw.argb(hasBanner ? banner : DIM, 1f), false, 0f);
		// Cycling needs the owner while preparing (editable) and a banner already selected.
		if (editable && hasBanner) {
			button(graphics, "banner", r - 74f, b - 22f, r - 8f, b - 8f, Component.m_237115_("gui.fantasyweapons.ember_lobby.change_banner"), Kind.SMALL, true, () -> act(EmberThroneRoomAction.CYCLE_BANNER, null), List.of(Component.m_237115_("gui.fantasyweapons.ember_throne.team_banner.tooltip")));
		}
		return b;
	}

	private void invitePanel(GuiGraphics graphics, float l, float t, float r, float b) {
		panel(graphics, l, t, r, b);
		List<EmberThroneLobbySnapshotPacket.PlayerView> players = snapshot.onlinePlayers();
		sectionLabel(graphics, Component.m_237115_("gui.fantasyweapons.ember_lobby.invite"), l + 10f, t + 9f);
		float titleWidth = WarpDraw.width(font, Component.m_237115_("gui.fantasyweapons.ember_lobby.invite"), 0.9f);
		// The count pill sits 24 units plus the title width from the panel's left edge.
		pill(graphics, Component.m_237113_(String.valueOf(players.size())), l + 24f + titleWidth, t + 7.5f, 0x2E2426, 0x4A3A36, MUTED);
		inviteTop = t + 24f; inviteBottom = b - 6f;
		if (players.isEmpty()) {
			WarpDraw.paragraph(graphics, font, Component.m_237115_("gui.fantasyweapons.ember_throne.no_candidates"), l + 10f, inviteTop + 4f, r - l - 20f, 0.8f, 9f, WarpDraw.argb(DIM, 1f), 3, false, 0f);
			return;
		}
		float viewport = inviteBottom - inviteTop;
		// n rows of 26 less the last row's 4-unit gap: 10 players give 256.
		float contentHeight = players.size() * INVITE_ROW - 4f;
		float maxScroll = Math.max(0, contentHeight - viewport);
		inviteScrollTarget = Mth.m_14036_(inviteScrollTarget, 0, maxScroll);
		inviteScroll = Mth.m_14036_(inviteScroll, 0, maxScroll);
		// Rows are drawn 4 units narrower when the scrollbar is needed.
		float rowRight = r - (maxScroll > 0 ? 14f : 10f);
		canvas.scissor(graphics, l + 1, inviteTop - 2f, r - 1, inviteBottom);
		for (int i = 0; i < players.size(); i++) {
			// Row tops include the eased scroll; rows wholly outside the clip band are skipped.
			float top = inviteTop - inviteScroll + i * INVITE_ROW, bottom = top + INVITE_ROW - 4f;
			if (bottom < inviteTop - 2f || top > inviteBottom) continue;
			EmberThroneLobbySnapshotPacket.PlayerView player = players.get(i);
			PartyNameplate.Spec spec = new PartyNameplate.Spec(player.id(), player.name(), Component.m_237119_(), player.plate(), true);
			float plateRight = rowRight - 20f;
			// Hover regions are clipped to the list; drawing is clipped by the scissor
			float clipT = Math.max(top, inviteTop - 2f), clipB = Math.min(bottom, inviteBottom);
			// Hover regions are clipped to the list band, and skipped when nothing is left, so
			// rows scrolled under the header cannot be hovered.
			if (clipB > clipT) plateRegion("invite-plate:" + player.id(), spec, l + 8f, clipT, plateRight - 4f, clipB);
			PartyNameplate.draw(graphics, font, canvas, spec, l + 8f, top, plateRight - 4f, bottom, 0f);
			// The button gets the same clip band so its region matches what is visible.
			inviteButton(graphics, player, plateRight, top + 1f, rowRight, bottom - 1f, clipT, clipB);
		}
		graphics.m_280618_();
		if (maxScroll > 0) scrollbar(graphics, r - 8f, inviteTop, inviteBottom, inviteScroll, maxScroll, viewport);
	}

	private void inviteButton(GuiGraphics graphics, EmberThroneLobbySnapshotPacket.PlayerView player, float l, float t, float r, float b, float clipT, float clipB) {
		String id = "invite:" + player.id();
		boolean invited = player.invited();
		// Invited players keep a region for the tooltip but a no-op action, so a second invite
		// cannot be sent from here.
		if (clipB > clipT) buttons.add(id, l, Math.max(t, clipT), r, Math.min(b, clipB), invited ? () -> {} : () -> act(EmberThroneRoomAction.INVITE, player.id()), List.of(Component.m_237110_(invited ? "gui.fantasyweapons.ember_lobby.invited" : "gui.fantasyweapons.ember_lobby.invite_player", player.name())));
		// Hover is forced to 0 for invited players so their button stays in its settled colours.
		float hover = invited ? 0f : buttons.hover(id);
		float mx = (l + r) * 0.5f, my = (t + b) * 0.5f;
		float[][] frame = PartyNameplate.framePath(l, t, r, b, 3f, 0f);
		HudPainter mark = WarpDraw.paint(graphics, canvas, false);
		int fill = invited ? 0x2C4E3A : WarpDraw.mix(0x2E2426, 0x7A3122, hover);
		int edgeTone = invited ? 0x1C3226 : WarpDraw.mix(0x1E1819, 0x4E1E17, hover);
		WarpDraw.fillPath(mark, frame[0], frame[1], frame[0].length, t, b, fill, 1f, edgeTone, 1f);
		WarpDraw.closedStroke(mark, frame[0], frame[1], frame[0].length, 0.8f, invited ? JADE : WarpDraw.mix(0x5E4C48, 0xB08A58, hover), 1f);
		if (invited) { mark.line(mx - 3.2f, my + 0.2f, mx - 0.8f, my + 2.6f, 1.3f, 0xE4FFEE, 1f); mark.line(mx - 0.8f, my + 2.6f, mx + 3.4f, my - 2.8f, 1.3f, 0xE4FFEE, 1f); }
		else WarpDraw.plus(mark, mx, my, 3.4f, 1.3f, WarpDraw.mix(PALE_GOLD, 0xFFFFFF, hover), 1f);
		WarpDraw.end(mark);
	}

	private void ordersPanel(GuiGraphics graphics, EmberThroneLobbySnapshotPacket.OwnRoomView room, boolean owner, float l, float t, float r, float b) {
		panel(graphics, l, t, r, b);
		// Setting both bounds to -1 makes mouseScrolled's invite test practically never pass while
		// orders are shown.
		inviteTop = inviteBottom = -1;
		sectionLabel(graphics, Component.m_237115_("gui.fantasyweapons.ember_lobby.orders"), l + 10f, t + 9f);
		// The switch expression must name every state of the enum, so adding a state requires a
		// new branch here.
		Component orders = switch (room.state()) {
			case PREPARING -> Component.m_237115_(owner ? "gui.fantasyweapons.ember_lobby.orders.owner" : "gui.fantasyweapons.ember_lobby.orders.member");
			case TRANSFERRING -> Component.m_237115_("gui.fantasyweapons.ember_lobby.transferring");
			case IN_PROGRESS -> Component.m_237115_(room.defeated() ? "gui.fantasyweapons.ember_throne.defeated_waiting" : "gui.fantasyweapons.ember_throne.battle_locked");
			case FINISHING -> Component.m_237115_("gui.fantasyweapons.ember_throne.finishing");
		};
		float y = t + 26f;
		// Each newline-separated line is wrapped on its own, and y advances by the wrapped height
		// plus 3.
		for (String line : orders.getString().split("\n")) y += WarpDraw.paragraph(graphics, font, Component.m_237113_(line), l + 10f, y, r - l - 20f, 0.85f, 10f, WarpDraw.argb(TEXT, 0.9f), 4, false, 0f) + 3f;
		// The three tips are shown only while preparing.
		if (room.state() != EmberThroneRoomState.PREPARING) return;
		y += 6f;
		for (int i = 1; i <= 3; i++) {
			HudPainter pip = WarpDraw.paint(graphics, canvas, false);
			pip.diamond(l + 13f, y + 3f, 1.6f, 1.6f, 0, EMBER, 1f);
			WarpDraw.end(pip);
			y += WarpDraw.paragraph(graphics, font, Component.m_237115_("gui.fantasyweapons.ember_lobby.tip." + i), l + 19f, y, r - l - 29f, 0.75f, 9f, WarpDraw.argb(MUTED, 1f), 3, false, 0f) + 4f;
		}
	}

	private void warFooter(GuiGraphics graphics, EmberThroneLobbySnapshotPacket.OwnRoomView room, boolean owner) {
		float top = screenHeight() - FOOTER_H + 4f, bottom = top + 24f;
		footerRule(graphics, top - 6f);
		// me stays null if the viewer is not in the roster, and the ready button then reads as not
		// ready.
		EmberThroneLobbySnapshotPacket.MemberView me = room.members().stream().filter(member -> member.id().equals(host.viewerId())).findFirst().orElse(null);
		float l = MARGIN;
		switch (room.state()) {
			case PREPARING -> {
				// The ready button shows "unready" in jade while the viewer is ready, and the
				// primary "ready" otherwise.
				boolean ready = me != null && me.ready();
				button(graphics, "ready", l, top, l + 120f, bottom, Component.m_237115_(ready ? "gui.fantasyweapons.ember_throne.unready" : "gui.fantasyweapons.ember_throne.ready"), ready ? Kind.JADE : Kind.PRIMARY, true, () -> act(EmberThroneRoomAction.TOGGLE_READY, null), List.of());
				float x = l + 128f;
				if (owner) {
					button(graphics, "access", x, top, x + 100f, bottom, accessName(room.access()), Kind.SECONDARY, true, () -> act(EmberThroneRoomAction.CYCLE_ACCESS, null), List.of(Component.m_237115_("gui.fantasyweapons.ember_throne.access.tooltip")));
					x += 108f;
					button(graphics, "disband", x, top, x + 100f, bottom, Component.m_237115_(armed("disband") ? "gui.fantasyweapons.ember_lobby.confirm" : "gui.fantasyweapons.ember_throne.disband"), Kind.DANGER, true, () -> confirm("disband", EmberThroneRoomAction.DISBAND), List.of());
					int unready = 0;
					// unready counts members not ready or offline, so it matches the gap in the
					// status strip's tally.
					for (EmberThroneLobbySnapshotPacket.MemberView member : room.members()) if (!member.ready() || !member.online()) unready++;
					// Start is disabled until the server reports allReady; its label shows how
					// many are still pending.
					button(graphics, "start", screenWidth() - MARGIN - 150f, top, screenWidth() - MARGIN, bottom, room.allReady() ? Component.m_237115_("gui.fantasyweapons.ember_throne.start") : Component.m_237110_("gui.fantasyweapons.ember_lobby.waiting", unready), Kind.PRIMARY, room.allReady(), () -> act(EmberThroneRoomAction.START, null), List.of(Component.m_237115_(room.allReady() ? "gui.fantasyweapons.ember_throne.start.tooltip" : "gui.fantasyweapons.ember_throne.start.waiting")));
				} else {
					button(graphics, "leave", x, top, x + 100f, bottom, Component.m_237115_("gui.fantasyweapons.ember_throne.leave"), Kind.SECONDARY, true, () -> act(EmberThroneRoomAction.LEAVE, null), List.of());
					WarpDraw.right(graphics, font, Component.m_237115_(room.allReady() ? "gui.fantasyweapons.ember_lobby.awaiting_order" : "gui.fantasyweapons.ember_lobby.awaiting_ready"), screenWidth() - MARGIN - 4f, (top + bottom) * 0.5f - 3.5f, 0.9f, WarpDraw.argb(MUTED, 1f), false, 0f);
				}
			}
			case TRANSFERRING -> WarpDraw.right(graphics, font, Component.m_237115_("gui.fantasyweapons.ember_lobby.transferring"), screenWidth() - MARGIN - 4f, (top + bottom) * 0.5f - 3.5f, 0.9f, WarpDraw.argb(PALE_GOLD, 1f), false, 0f);
			case IN_PROGRESS -> {
				// A defeated viewer gets no footer button during the fight.
				if (room.defeated()) return;
				if (room.canReturn()) {
					button(graphics, "rejoin", screenWidth() - MARGIN - 150f, top, screenWidth() - MARGIN, bottom, Component.m_237115_("gui.fantasyweapons.ember_throne.rejoin"), Kind.PRIMARY, true, () -> act(EmberThroneRoomAction.REJOIN, null), List.of(Component.m_237115_("gui.fantasyweapons.ember_throne.rejoin.tooltip")));
					return;
				}
				// Withdraw needs two clicks through confirm; the armed state turns the label into
				// the confirm text.
				boolean armedWithdraw = armed("withdraw");
				button(graphics, "withdraw", screenWidth() - MARGIN - 150f, top, screenWidth() - MARGIN, bottom, Component.m_237115_(armedWithdraw ? "gui.fantasyweapons.ember_lobby.confirm" : "gui.fantasyweapons.ember_throne.withdraw"), Kind.DANGER, true, () -> confirm("withdraw", EmberThroneRoomAction.WITHDRAW), List.of(Component.m_237115_("gui.fantasyweapons.ember_throne.withdraw.tooltip")));
			}
			case FINISHING -> {}
		}
	}

	/* --------------------------------------------------------- primitives */

	enum Kind { PRIMARY, SECONDARY, DANGER, JADE, SMALL }

	private void button(GuiGraphics graphics, String id, float l, float t, float r, float b, Component label, Kind kind, boolean enabled, Runnable action, List<Component> tooltip) {
		// Hit area and drawn area are the same in this overload.
		button(graphics, id, l, t, r, b, t, b, label, kind, enabled, action, tooltip);
	}

	private void button(GuiGraphics graphics, String id, float l, float t, float r, float b, float drawT, float drawB, Component label, Kind kind, boolean enabled, Runnable action, List<Component> tooltip) {
		// Disabled buttons still register a region, with a no-op action, so they absorb clicks and
		// show tooltips.
		buttons.add(id, l, t, r, b, enabled ? action : () -> {}, tooltip);
		float hover = buttons.hover(id);
		// Hover is zeroed for disabled buttons; the armed flag is looked up by the same id passed
		// to confirm.
		drawButton(graphics, l, drawT, r, drawB, label, kind, enabled, enabled ? hover : 0f, armed(id));
	}

	private void drawButton(GuiGraphics graphics, float l, float t, float r, float b, Component label, Kind kind, boolean enabled, float hover, boolean armed) {
		float time = PartyNameplate.time();

		// Frame and palette per kind
		float cut = Math.min(4f, (b - t) * 0.3f);
		float[][] frame = PartyNameplate.framePath(l, t, r, b, cut, 0f);
		int fill, edge, line, text;
		switch (kind) {
			case PRIMARY -> { fill = 0x7A3122; edge = 0x4E1E17; line = 0xB08A58; text = 0xF4E8D4; }
			case JADE -> { fill = 0x2C4E3A; edge = 0x1C3226; line = JADE; text = 0xE2F2E6; }
			case DANGER -> { fill = armed ? 0x7E2622 : 0x3A1A19; edge = armed ? 0x4E1614 : 0x241313; line = armed ? 0xD0706A : 0x86443C; text = armed ? 0xFFFFFF : 0xE6BCB4; }
			default -> { fill = 0x2E2527; edge = 0x1E1819; line = 0x5E4C48; text = TEXT; }
		}
		// Disabled buttons fade toward grey; JADE fades only 25–30% so a disabled ready state
		// still reads green.
		if (!enabled) { fill = WarpDraw.mix(fill, 0x242022, kind == Kind.JADE ? 0.3f : 0.75f); edge = WarpDraw.mix(edge, 0x1A1718, kind == Kind.JADE ? 0.3f : 0.75f); line = WarpDraw.mix(line, 0x3A3334, kind == Kind.JADE ? 0.3f : 0.7f); text = WarpDraw.mix(text, 0x6A6260, kind == Kind.JADE ? 0.25f : 0.65f); }
		// Hover lifts the fill up to 6% toward white and the outline up to 60% toward a highlight,
		// which is muted brown for SECONDARY and SMALL.
		int fillLift = WarpDraw.mix(fill, 0xFFFFFF, hover * 0.06f), lineLift = WarpDraw.mix(line, kind == Kind.SECONDARY || kind == Kind.SMALL ? 0x9A7A5A : PALE_GOLD, hover * 0.6f);
		HudPainter craft = WarpDraw.paint(graphics, canvas, false);
		WarpDraw.fillPath(craft, frame[0], frame[1], frame[0].length, t, b, fillLift, 1f, edge, 1f);
		WarpDraw.closedStroke(craft, frame[0], frame[1], frame[0].length, 0.9f, lineLift, 1f);
		// A highlight ridge along the top edge
		craft.rectH(l + cut + 1, t + 1.2f, r - cut - 1, t + 1.8f, 0xFFFFFF, 0f, 0xFFFFFF, kind == Kind.PRIMARY && enabled ? 0.1f : 0.05f);
		WarpDraw.end(craft);
		// Armed enabled buttons get a red outline pulsing between 0.2 and 0.4 alpha.
		if (enabled && armed) { HudPainter tease = WarpDraw.paint(graphics, canvas, true); float stir = 0.5f + 0.5f * Mth.m_14031_(time * 6f); WarpDraw.closedStroke(tease, frame[0], frame[1], frame[0].length, 1.4f, RED, 0.2f + 0.2f * stir); WarpDraw.end(tease); }

		// Label
		float scale = kind == Kind.SMALL || b - t < 18f ? 0.8f : 1f;
		Component fitted = WarpDraw.fit(font, label, r - l - 8f, scale);
		float textY = (t + b) * 0.5f - 3.8f * scale;
		// Because && binds tighter than ||, bold text is used for PRIMARY, or for DANGER only
		// while armed.
		if (kind == Kind.PRIMARY || kind == Kind.DANGER && armed) WarpDraw.bold(graphics, font, fitted, (l + r) * 0.5f - WarpDraw.width(font, fitted, scale) * 0.5f, textY, scale, WarpDraw.argb(text, 1f), false, 0f);
		else WarpDraw.centered(graphics, font, fitted, (l + r) * 0.5f, textY, scale, WarpDraw.argb(text, 1f), false, 0f);
	}

	private void refreshGlyph(GuiGraphics graphics, float cx, float cy, boolean spinning) {
		// spin covers one full turn (2π) every 700 while spinning, and is 0 otherwise.
		float spin = spinning ? (Util.m_137550_() % 700) / 700f * 6.2831855f : 0f;
		HudPainter arrow = WarpDraw.paint(graphics, canvas, false);
		// The arc runs from 0.5 to about 5.34 radians past spin, leaving a gap that the arrowhead
		// marks.
		arrow.ring(cx, cy, 3.6f, 1f, spin + 0.5, spin + 5.340707511102648, PALE_GOLD, 0.9f);
		double tip = spin + 5.340707511102648;
		float ax = cx + (float) Math.cos(tip) * 3.6f, ay = cy + (float) Math.sin(tip) * 3.6f;
		// The arrowhead is placed at the arc's end but keeps the same fixed triangle shape at
		// every spin angle.
		arrow.tri(ax - 1.8f, ay - 1.4f, PALE_GOLD, 0.9f, ax + 1.8f, ay - 1.4f, PALE_GOLD, 0.9f, ax, ay + 1.8f, PALE_GOLD, 0.9f);
		WarpDraw.end(arrow);
	}

	private void panel(GuiGraphics graphics, float l, float t, float r, float b) {
		HudPainter card = WarpDraw.paint(graphics, canvas, false);
		WarpDraw.shadow(card, l, t, r, b, 4f, 4f, 0.25f);
		WarpDraw.roundedRect(card, l, t, r, b, 4f, 4f, 4f, 4f, PANEL, 0.9f, INK, 0.92f);
		WarpDraw.roundedOutline(card, l, t, r, b, 4f, 0.8f, PANEL_RIM, 1f);
		card.rectH(l + 6, t + 0.8f, r - 6, t + 1.4f, 0xFFFFFF, 0f, 0xFFFFFF, 0.05f);
		WarpDraw.end(card);
	}

	private void sectionLabel(GuiGraphics graphics, Component label, float x, float y) {
		HudPainter mark = WarpDraw.paint(graphics, canvas, false);
		mark.diamond(x + 2.5f, y + 3.6f, 2.2f, 2.2f, 0, EMBER, 1f);
		WarpDraw.end(mark);
		WarpDraw.bold(graphics, font, label, x + 8f, y, 0.9f, WarpDraw.argb(0xE8D8BC, 1f), false, 0f);
	}

	private float pill(GuiGraphics graphics, Component text, float l, float t, int fill, int edge, int color) {
		// Width is the text at 0.75 scale plus 4 units of padding per side; the height is fixed at
		// 10.
		float width = WarpDraw.width(font, text, 0.75f) + 8f;
		HudPainter tag = WarpDraw.paint(graphics, canvas, false);
		WarpDraw.roundedRect(tag, l, t, l + width, t + 10f, 2f, fill, 1f);
		WarpDraw.roundedOutline(tag, l, t, l + width, t + 10f, 2f, 0.6f, edge, 1f);
		WarpDraw.end(tag);
		WarpDraw.text(graphics, font, text, l + 4f, t + 2.2f, 0.75f, WarpDraw.argb(color, 1f), false, 0f);
		// Returning the width lets callers chain tags by advancing a cursor.
		return width;
	}

	private void statusDot(GuiGraphics graphics, float cx, float cy, int color, boolean pulse) {
		float time = PartyNameplate.time();
		HudPainter dot = WarpDraw.paint(graphics, canvas, false);
		dot.disc(cx, cy, 2.2f, color, 1f);
		WarpDraw.end(dot);
		// Without pulse only the solid dot is drawn.
		if (!pulse) return;
		HudPainter ring = WarpDraw.paint(graphics, canvas, true);
		// stir cycles 0 to 1 every 1.6 time units, so the ring grows from 2.2 to 6.2 radius while
		// fading out.
		float stir = PartyNameplate.frac(time / 1.6f);
		ring.circle(cx, cy, 2.2f + stir * 4f, 0.7f, color, 0.6f * (1f - stir));
		WarpDraw.end(ring);
	}

	private void scrollbar(GuiGraphics graphics, float x, float top, float bottom, float scroll, float maxScroll, float viewport) {
		float track = bottom - top;
		// The thumb shows the visible share, at least 14: track 200, viewport 200, maxScroll 200
		// gives 100.
		float thumb = Math.max(14f, track * viewport / (viewport + maxScroll));
		// Offset follows scroll / maxScroll; in that example a scroll of 100 puts the thumb 50
		// below the top.
		float thumbTop = top + (track - thumb) * (scroll / maxScroll);
		HudPainter groove = WarpDraw.paint(graphics, canvas, false);
		WarpDraw.roundedRect(groove, x, top, x + 3f, bottom, 1.5f, 0x0E0B0C, 1f);
		WarpDraw.roundedRect(groove, x, thumbTop, x + 3f, thumbTop + thumb, 1.5f, 0x6A5248, 1f);
		WarpDraw.end(groove);
	}

	private void footerRule(GuiGraphics graphics, float y) {
		HudPainter rule = WarpDraw.paint(graphics, canvas, false);
		// Both halves are brightest at the centre and fade toward the margins.
		rule.rectH(MARGIN, y, screenWidth() * 0.5f, y + 0.6f, 0x3E3230, 0f, 0x3E3230, 1f);
		rule.rectH(screenWidth() * 0.5f, y, screenWidth() - MARGIN, y + 0.6f, 0x3E3230, 1f, 0x3E3230, 0f);
		WarpDraw.end(rule);
	}

	/** A small crown glyph centred on (cx, cy), drawn as a triangle fan. */
	private static void crownGlyph(HudPainter painter, float cx, float cy, int color) {
		float[] xs = {cx - 4, cx - 4, cx - 2, cx, cx + 2, cx + 4, cx + 4};
		float[] ys = {cy + 2.8f, cy - 2, cy, cy - 3.2f, cy, cy - 2, cy + 2.8f};
		// Six triangles fan from the base centre through seven outline points, forming three
		// peaks.
		for (int i = 0; i < xs.length - 1; i++) painter.tri(cx, cy + 2.8f, color, 1f, xs[i], ys[i], color, 1f, xs[i + 1], ys[i + 1], color, 1f);
	}

	/** A hover region that shows the nameplate's tooltip. */
	private void plateRegion(String id, PartyNameplate.Spec spec, float l, float t, float r, float b) {
		// The no-op action makes the region hover-only for the nameplate tooltip.
		buttons.add(id, l, t, r, b, () -> {}, PartyNameplate.tooltip(spec));
	}

	private static int stateColor(EmberThroneRoomState state) {
		return switch (state) {
			case PREPARING -> JADE;
			case TRANSFERRING -> GOLD;
			case IN_PROGRESS -> RED;
			case FINISHING -> MUTED;
		};
	}

	private static Component stateName(EmberThroneRoomState state) {
		// The key is built from the lowercased enum name, so renaming a state also changes its
		// translation key.
		return Component.m_237115_("gui.fantasyweapons.ember_throne.state." + state.name().toLowerCase());
	}

	private static Component accessName(EmberThroneRoomAccess access) {
		return Component.m_237115_("gui.fantasyweapons.ember_throne.access." + access.name().toLowerCase());
	}

	private static Component bannerName(String banner) {
		// A null or blank id falls back to the "none" key; anything else is appended to the banner
		// key prefix.
		return banner == null || banner.isBlank()
				? Component.m_237115_("gui.fantasyweapons.ember_throne.banner.none")
				: Component.m_237115_("gui.fantasyweapons.ember_throne.banner." + banner);
	}

	static int legionColor(String banner) {
		return switch (banner) {
			case "jinjun" -> 0xE59A37;
			case "yueshen" -> 0xB8C8EE;
			case "huguan" -> 0xB487DC;
			// Ids outside the three known cases get the muted colour.
			default -> MUTED;
		};
	}

	private ItemStack bannerIcon(String banner) {
		// computeIfAbsent stores the result, so each id's stack is built once and reused on every
		// frame.
		return bannerIcons.computeIfAbsent(banner, id -> switch (id) {
			case "jinjun" -> LegionBannerFactory.create(LegionType.JINJUN);
			case "yueshen" -> LegionBannerFactory.create(LegionType.YUESHEN);
			case "huguan" -> LegionBannerFactory.create(LegionType.HUGUAN);
			// Unknown ids cache ItemStack.f_41583_, so later lookups for them do not reach the
			// factory again.
			default -> ItemStack.f_41583_;
		});
	}
}
