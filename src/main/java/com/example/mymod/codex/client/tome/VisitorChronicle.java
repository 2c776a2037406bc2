package com.example.mymod.codex.client.tome;

import com.example.mymod.mixin.client.CodexClientAdvancementsAccessor;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.advancements.Advancement;
import net.minecraft.advancements.AdvancementProgress;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientAdvancements;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.resources.ResourceLocation;

/**
 * The Visitor&rsquo;s Chronicle. Each mark is backed by one or more advancements; the earliest
 * completion date among them becomes the mark's dated line, and marks are listed by that date.
 */
final class VisitorChronicle {
	private static final String KEY = "codex.fantasyweapons.legend.visitor.";

	// The marks that close the chronicle; without one of them the empty line is appended.
	static final String HAPPY = "happy";
	static final String FINALE = "finale";

	private record Mark(String id, List<String> advancements) {
		static Mark of(String id, String... advancements) {
			return new Mark(id, List.of(advancements));
		}
	}

	// Every mark with the advancements that strike it.
	private static final List<Mark> MARKS = List.of(
		Mark.of("throne", "boss_battles/ember_throne_first_clear"),
		Mark.of("gentleman", "boss_battles/gentleman_first_clear"),
		Mark.of("unsetting", "boss_battles/unsetting_first_clear"),
		Mark.of("elsurun", "legendary/elsurun_seen"),
		Mark.of("lilith", "legendary/parting_from_the_beloved"),
		Mark.of("godhead", "legendary/apotheosis_path_watcher", "legendary/apotheosis_path_azure",
				"legendary/apotheosis_path_divine", "legendary/apotheosis_path_rejects"),
		Mark.of("sorach", "legendary/sorach_throat"),
		Mark.of("daisy", "mount/little_daisy"),
		Mark.of("return", "court/would_return"),
		Mark.of("happy", "court/happiest_today"),
		Mark.of("finale", "court/finale"));

	/**
	 * A sample body with every mark, in list order, dated on consecutive days; it needs no world.
	 */
	static String sample() {
		StringBuilder out = new StringBuilder();
		// The opening and its note are the same as in build, so the sample matches a real body.
		out.append(I18n.m_118938_(KEY + "intro")).append("\n\n##").append(I18n.m_118938_(KEY + "intro.note"));
		// The sample days start at 2 and advance one per mark, so list order and date order agree.
		int day = 2;
		for (Mark mark : MARKS) {
			out.append("\n\n\u25c7\n\n").append(I18n.m_118938_(KEY + "mark." + mark.id(), I18n.m_118938_(KEY + "date", 2026, 11, day)));
			String note = KEY + "mark." + mark.id() + ".note";
			// A note is added only when its translation key exists.
			if (I18n.m_118936_(note)) {
				out.append("\n\n##").append(I18n.m_118938_(note));
			}
			day += 1;
		}
		return out.toString();
	}

	// When set, returned as the body instead of building one.
	@Nullable
	static String previewBody;

	private static String cached = "";
	private static long cachedAt = Long.MIN_VALUE;
	private static String cachedLanguage = "";

	private VisitorChronicle() {
	}

	/** The chronicle body, rebuilt at most once a second, and on language changes. */
	static String body() {
		// A preview body bypasses the cache entirely and leaves it untouched.
		if (previewBody != null) {
			return previewBody;
		}
		long now = System.currentTimeMillis();
		String language = Minecraft.m_91087_().m_91102_().m_264236_();
		if (now - cachedAt >= 1000L || !language.equals(cachedLanguage)) {
			cachedAt = now;
			cachedLanguage = language;
			cached = build();
		}
		return cached;
	}

	private static String build() {
		record Entry(Mark mark, Date date) {
		}
		List<Entry> done = new ArrayList<>();
		for (Mark mark : MARKS) {
			Date date = earliest(mark);
			if (date != null) {
				done.add(new Entry(mark, date));
			}
		}
		// List.sort is stable, so marks struck on the same date keep their order in MARKS.
		done.sort(Comparator.comparing(Entry::date));
		StringBuilder out = new StringBuilder();
		out.append(I18n.m_118938_(KEY + "intro")).append("\n\n##").append(I18n.m_118938_(KEY + "intro.note"));
		boolean closed = false;
		for (Entry entry : done) {
			out.append("\n\n\u25c7\n\n").append(I18n.m_118938_(KEY + "mark." + entry.mark().id(), day(entry.date())));
			String note = KEY + "mark." + entry.mark().id() + ".note";
			if (I18n.m_118936_(note)) {
				out.append("\n\n##").append(I18n.m_118938_(note));
			}
			// Either closing mark ends the chronicle.
			closed |= HAPPY.equals(entry.mark().id()) || FINALE.equals(entry.mark().id());
		}
		// With no closing mark, including when nothing has been struck at all, the empty line
		// follows the last entry.
		if (!closed) {
			out.append("\n\n\u25c7\n\n##").append(I18n.m_118938_(KEY + "empty"));
		}
		return out.toString();
	}

	private static String day(Date date) {
		// The date is read in the default time zone; Calendar months start at 0, hence the + 1.
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		return I18n.m_118938_(KEY + "date", calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH));
	}

	/**
	 * The date a mark is considered struck: the earliest completion among its advancements that
	 * are done, read from the client's progress map; {@code null} when none is done or there is
	 * no connection.
	 */
	@Nullable
	private static Date earliest(Mark mark) {
		ClientPacketListener connection = Minecraft.m_91087_().m_91403_();
		// With no connection, such as outside a world, no mark counts as struck.
		if (connection == null) {
			return null;
		}
		ClientAdvancements advancements = connection.m_105145_();
		Map<Advancement, AdvancementProgress> progress = ((CodexClientAdvancementsAccessor) advancements).fantasyweapons$progress();
		Date earliest = null;
		for (String path : mark.advancements()) {
			// Paths resolve in the fantasyweapons namespace; an unknown advancement, or one with
			// no progress, is skipped.
			Advancement advancement = advancements.m_104396_().m_139337_(new ResourceLocation("fantasyweapons", path));
			AdvancementProgress owned = advancement == null ? null : progress.get(advancement);
			if (owned != null && owned.m_8193_()) {
				Date date = owned.m_8221_();
				// A done progress without a completion date is ignored; otherwise the earliest
				// date wins.
				if (date != null && (earliest == null || date.before(earliest))) {
					earliest = date;
				}
			}
		}
		return earliest;
	}
}
