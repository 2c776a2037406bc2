/*
 * Each frame the screen reads the ledger from ArenaFans.state() and paints a dimmed backdrop and a
 * centred panel with the title. It then draws either a placeholder line or a header with each
 * side's title count and a scrolling list of past editions. The scroll wheel only moves the first
 * visible index down to zero, and render clamps it from above against how many rows fit. Each row
 * shows the edition number, the winning side and the score. Below that sits a detail line with the
 * venue and format and any MVP, comeback or knight notes, plus one dot for each backing god.
 */
package com.example.mymod.kingarmor.boss.client.arena;

import com.example.mymod.client.hud.HudPainter;
import com.example.mymod.kingarmor.boss.EmberArenaKinds;
import com.example.mymod.networking.EmberArenaFansPacket;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

/**
 * Ledger of watched matches. The header carries both sides' titles; each slip tells who won, the
 * score, where, who carried it, and with which gods backing.
 *
 * @see ArenaFans the ledger it reads
 */
final class ArenaHallScreen extends Screen {

	/**
	 * Venue codes pick an entry here through floorMod, so any int lands inside the array: venue 7
	 * gives index 2 and venue -1 gives index 4; the order fixes which translation key each code
	 * reaches.
	 */
	private static final String[] VENUES = { "throne", "kingdom", "nether", "end", "ocean" };

	/**
	 * Index of the first edition drawn; it is kept at zero or above here, and its upper bound is
	 * applied in render.
	 */
	private int scroll;

	ArenaHallScreen() {
		super(Component.m_237115_("gui.fantasyweapons.ember_arena.hall.title"));
	}

	@Override
	public boolean m_6050_(double mouseX, double mouseY, double delta) {
		// Positive delta moves toward the first row; signum makes each event one step whatever its
		// size, and the event is always consumed.
		this.scroll = Math.max(0, this.scroll - (int) Math.signum(delta));
		return true;
	}

	@Override
	public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
		EmberArenaFansPacket data = ArenaFans.state();
		// Panel width is capped at 520 and keeps a 10-pixel margin each side on narrow screens,
		// e.g. a 400-wide screen gives w = 380 and x0 = 10.
		float w = Math.min(this.f_96543_ - 20, 520);
		float x0 = this.f_96543_ / 2f - w / 2f;
		float x1 = x0 + w;
		float y0 = 16;
		float y1 = this.f_96544_ - 16;

		HudPainter p = HudPainter.begin(g, false);
		p.rect(0, 0, this.f_96543_, this.f_96544_, 0x050404, 0.70f);
		p.rect(x0, y0, x1, y1, 0x0D0B0A, 0.94f);
		p.rect(x0, y0, x1, y0 + 1, 0xE8C27A, 0.90f);
		p.end();
		ArenaInk.outlined(g, this.f_96539_, this.f_96543_ / 2f, y0 + 6, 1.6f, 0xE8C27A, 0x120A06, 1f, 0);

		// With no state or no editions only the placeholder is drawn and the header and rows are
		// skipped.
		if (data == null || data.editions().isEmpty()) {
			ArenaInk.text(g, Component.m_237115_("gui.fantasyweapons.ember_arena.hall.none"),
					this.f_96543_ / 2f, this.f_96544_ / 2f, 0.9f, 0x9A8E7E, 1f, 0, true);
			return;
		}

		// header: the standing scoreboard
		ArenaInk.text(g, Component.m_237110_("gui.fantasyweapons.ember_arena.hall.titles",
						ArenaBroadcast.sideName(EmberArenaKinds.Side.LEFT), data.titlesLeft()),
				x0 + 14, y0 + 26, 0.85f, ArenaInk.bright(EmberArenaKinds.Side.LEFT), 1f, -1, true);
		ArenaInk.text(g, Component.m_237110_("gui.fantasyweapons.ember_arena.hall.titles",
						ArenaBroadcast.sideName(EmberArenaKinds.Side.RIGHT), data.titlesRight()),
				x1 - 14, y0 + 26, 0.85f, ArenaInk.bright(EmberArenaKinds.Side.RIGHT), 1f, 1, true);

		float top = y0 + 44;
		float rowH = 22;
		// Rows that fit below the header, e.g. height 240 gives y1 = 224, top = 60, (224 - 60 - 8)
		// / 22 = 7.09, so 7 rows.
		int visibleRows = (int) ((y1 - top - 8) / rowH);
		// Clamps the scroll so the last page stays full: 10 editions with 7 visible allow at most
		// 3, and fewer editions than rows force 0.
		this.scroll = Math.min(this.scroll, Math.max(0, data.editions().size() - visibleRows));

		float rowY = top;
		for (int i = this.scroll; i < data.editions().size() && i < this.scroll + visibleRows; i++, rowY += rowH) {
			EmberArenaFansPacket.Edition e = data.editions().get(i);
			// Only champion code 1 means the right side; every other value is treated as the left.
			EmberArenaKinds.Side champ = e.champion() == 1 ? EmberArenaKinds.Side.RIGHT : EmberArenaKinds.Side.LEFT;

			HudPainter row = HudPainter.begin(g, false);
			row.rectH(x0 + 8, rowY, x1 - 8, rowY + rowH - 3,
					ArenaInk.deep(champ), 0.70f, 0x0D0B0A, 0.30f);
			row.rect(x0 + 8, rowY, x0 + 10.5f, rowY + rowH - 3, champ.color, 1f);
			float gx = x1 - 20;
			for (EmberArenaKinds.Sponsor s : EmberArenaKinds.Sponsor.values()) {
				// gods is a bit mask indexed by Sponsor ordinal, so reordering Sponsor changes
				// which god each bit shows; discs are laid right to left from x1 - 20, 9 apart.
				if ((e.gods() & (1 << s.ordinal())) != 0) {
					row.disc(gx, rowY + rowH / 2 - 1.5f, 3f, ArenaSponsorFx.godInk(s), 1f);
					gx -= 9;
				}
			}
			row.end();

			ArenaInk.text(g, Component.m_237110_("gui.fantasyweapons.ember_arena.hall.edition",
							e.number())
							.m_130946_("  ").m_7220_(ArenaBroadcast.sideName(champ))
							.m_130946_("  " + e.winsLeft() + " : " + e.winsRight()),
					x0 + 16, rowY + 3, 0.8f, ArenaInk.bright(champ), 1f, -1, true);

			Component venue = Component.m_237115_("gui.fantasyweapons.ember_arena.venue."
					+ VENUES[Math.floorMod(e.venue(), VENUES.length)]);
			MutableComponent detail = Component.m_237110_("gui.fantasyweapons.ember_arena.hall.where",
					venue, e.format());
			// A negative mvpUnit means no MVP note; other values wrap into Unit.values() with
			// floorMod, and the damage is rounded to a whole number.
			if (e.mvpUnit() >= 0) {
				// Each optional note wraps the line so far in a fresh empty component and adds an
				// ideographic space before the note.
				detail = Component.m_237119_().m_7220_(detail).m_130946_("\u3000")
						.m_7220_(Component.m_237110_("gui.fantasyweapons.ember_arena.hall.mvp",
								Component.m_237115_(EmberArenaKinds.Unit.values()[Math.floorMod(e.mvpUnit(),
										EmberArenaKinds.Unit.values().length)].key()),
								Math.round(e.mvpDealt())));
			}
			if (e.comeback()) {
				detail = Component.m_237119_().m_7220_(detail).m_130946_("\u3000")
						.m_7220_(Component.m_237115_("gui.fantasyweapons.ember_arena.hall.comeback"));
			}
			if (e.knight()) {
				detail = Component.m_237119_().m_7220_(detail).m_130946_("\u3000")
						.m_7220_(Component.m_237115_("gui.fantasyweapons.ember_arena.hall.knight"));
			}
			ArenaInk.text(g, detail, x0 + 16, rowY + 12, 0.62f, 0xF1E6D2, 0.9f, -1, false);
		}
		super.m_88315_(g, mouseX, mouseY, partialTick);
	}

	@Override
	public boolean m_7043_() {
		// Returning false keeps the game from pausing while this screen is open.
		return false;
	}
}
