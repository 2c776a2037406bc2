package com.example.mymod.kingarmor.boss.court;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import javax.annotation.Nullable;

import org.slf4j.Logger;

/**
 * The ember court's dialogue, read from a bundled JSON file.
 *
 * <p>Lines are stored as lang keys and condition names; the text itself is resolved elsewhere.
 */
public final class CourtScript {

	private static final Logger LOGGER = LogUtils.getLogger();
	private static final String PATH = "/data/fantasyweapons/ember_court/script.json";

	/**
	 * Filled on the first get() and kept from then on.
	 */
	private static CourtScript loaded;

	/** One spoken line of a scene, with its lang key, arguments and gesture. */
	public record Beat(String who, String key, List<String> args, CourtGesture gesture) {
		/** Whether the speaker field starts with {@code act}. */
		public boolean isAct() {
			return who.startsWith("act");
		}

		/**
		 * The actor this beat names: for an {@code act} beat the id after its first four characters,
		 * otherwise the speaker itself; null when the id names no actor.
		 */
		@Nullable
		public CourtActor actor() {
			// The speaker "act" on its own yields the empty id, because min() caps the cut at the
			// string's length.
			return CourtActor.byId(this.isAct() ? this.who.substring(Math.min(this.who.length(), 4)) : this.who).orElse(null);
		}
	}

	/**
	 * One choice the player may take. {@code to} names a following scene, {@code action} is read
	 * from the {@code do} field, and {@code when} lists its conditions.
	 */
	public record Choice(String key, @Nullable String to, @Nullable String action, List<String> when) {}

	/**
	 * One scene: its beats, the choices offered after them, its effects, and an optional
	 * {@code then} scene id. The opening scene is {@link CourtScript#first}.
	 */
	public record Scene(String id, List<Beat> beats, List<Choice> choices, List<String> effects, @Nullable String then) {}

	/** A subject the player may ask an actor about. */
	public record Topic(String id, String key, String scene, List<String> when, boolean once, @Nullable String again,
			boolean util, boolean lead) {}

	/** A scene an actor may open with, eligible under its conditions, with a priority. */
	public record Entry(String scene, List<String> when, boolean once, int prio) {}

	/** An exchange between actors, under its conditions. */
	public record Banter(String id, List<Beat> lines, List<CourtActor> who, List<String> when) {}

	/** A line an actor speaks in reaction to an action, under its conditions. */
	public record Reaction(CourtActor who, String key, List<String> args, List<String> when) {}

	/** The scene an actor plays for a gift of one of the listed items. */
	public record Gift(List<String> items, String scene) {}

	public final String first;
	public final Map<String, Scene> scenes;
	public final Map<CourtActor, List<Topic>> topics;
	public final Map<CourtActor, List<Entry>> greetings;
	public final Map<CourtActor, List<Entry>> small;
	public final Map<CourtActor, List<Entry>> farewells;
	public final Map<CourtActor, List<String>> again;
	public final Map<CourtActor, List<Gift>> gifts;
	public final List<Banter> banter;
	public final Map<String, List<Reaction>> reactions;

	private CourtScript(final JsonObject root) {
		// Only the per-actor sections may be absent. A missing first, scenes, banter or reactions
		// entry throws while parsing.
		this.first = root.get("first").getAsString();

		// A LinkedHashMap keeps the scenes in file order.
		final Map<String, Scene> scenes = new LinkedHashMap<>();
		for (final var entry : root.getAsJsonObject("scenes").entrySet()) {
			final JsonObject s = entry.getValue().getAsJsonObject();
			final List<Choice> choices = new ArrayList<>();
			for (final JsonElement c : array(s, "choices")) {
				final JsonObject choice = c.getAsJsonObject();
				choices.add(new Choice(choice.get("key").getAsString(), string(choice, "to"), string(choice, "do"), strings(choice, "when")));
			}
			// A scene's id is its key in the scenes object, not a field inside it.
			scenes.put(entry.getKey(), new Scene(entry.getKey(), beats(array(s, "beats")), List.copyOf(choices), strings(s, "effects"), string(s, "then")));
		}
		this.scenes = Collections.unmodifiableMap(scenes);

		// once, util and lead default to false when absent. again stays null.
		this.topics = perActor(root.getAsJsonObject("topics"), e -> {
			final JsonObject o = e.getAsJsonObject();
			return new Topic(o.get("id").getAsString(), o.get("key").getAsString(), o.get("scene").getAsString(),
					strings(o, "when"), o.has("once") && o.get("once").getAsBoolean(), string(o, "again"),
					o.has("util") && o.get("util").getAsBoolean(), o.has("lead") && o.get("lead").getAsBoolean());
		});

		this.greetings = perActor(root.getAsJsonObject("greetings"), CourtScript::entry);
		this.small = perActor(root.getAsJsonObject("small"), CourtScript::entry);
		this.farewells = perActor(root.getAsJsonObject("farewells"), CourtScript::entry);
		this.again = perActor(root.getAsJsonObject("again"), JsonElement::getAsString);
		this.gifts = perActor(root.getAsJsonObject("gifts"), e -> {
			final JsonObject o = e.getAsJsonObject();
			return new Gift(strings(o, "items"), o.get("scene").getAsString());
		});

		final List<Banter> banter = new ArrayList<>();
		for (final JsonElement b : root.getAsJsonArray("banter")) {
			final JsonObject o = b.getAsJsonObject();
			final List<CourtActor> who = new ArrayList<>();
			for (final String id : strings(o, "who")) {
				// Ids that name no actor are dropped silently, so who can come out shorter than
				// the JSON list.
				CourtActor.byId(id).ifPresent(who::add);
			}
			banter.add(new Banter(o.get("id").getAsString(), beats(array(o, "lines")), List.copyOf(who), strings(o, "when")));
		}
		this.banter = List.copyOf(banter);

		final Map<String, List<Reaction>> reactions = new LinkedHashMap<>();
		for (final var entry : root.getAsJsonObject("reactions").entrySet()) {
			final List<Reaction> lines = new ArrayList<>();
			for (final JsonElement e : entry.getValue().getAsJsonArray()) {
				final JsonObject o = e.getAsJsonObject();
				// A reaction whose speaker names no actor is skipped.
				CourtActor.byId(o.get("who").getAsString()).ifPresent(who ->
						lines.add(new Reaction(who, o.get("key").getAsString(), strings(o, "args"), strings(o, "when"))));
			}
			// Each action id keeps its reactions in file order.
			reactions.put(entry.getKey(), List.copyOf(lines));
		}
		this.reactions = Collections.unmodifiableMap(reactions);
	}

	/** Reads the bundled script once and caches it; fails loudly if it is missing or malformed. */
	public static CourtScript get() {
		// A failed load leaves loaded null, so the next call tries again.
		if (loaded == null) {
			try (final InputStream in = CourtScript.class.getResourceAsStream(PATH)) {
				if (in == null) {
					throw new IllegalStateException("missing " + PATH);
				}
				// The file is decoded as UTF-8 whatever the platform default is.
				loaded = new CourtScript(JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject());
			} catch (final Exception e) {
				LOGGER.error("The ember court's script could not be read", e);
				throw new IllegalStateException(e);
			}
		}
		return loaded;
	}

	/**
	 * Builds a script from a string without touching the cache.
	 */
	static CourtScript parse(final String json) {
		return new CourtScript(JsonParser.parseString(json).getAsJsonObject());
	}

	/** The scene with the given id, or null for a null or unknown id. */
	@Nullable
	public Scene scene(@Nullable final String id) {
		return id == null ? null : this.scenes.get(id);
	}

	/** The reactions registered for an action, empty when there are none. */
	public List<Reaction> reactions(final String actionId) {
		return this.reactions.getOrDefault(actionId, List.of());
	}

	private static List<Beat> beats(final JsonArray array) {
		final List<Beat> out = new ArrayList<>();
		for (final JsonElement e : array) {
			final JsonObject o = e.getAsJsonObject();
			out.add(new Beat(o.get("who").getAsString(), o.get("key").getAsString(), strings(o, "args"),
					CourtGesture.byName(string(o, "g"))));
		}
		return List.copyOf(out);
	}

	private static Entry entry(final JsonElement e) {
		final JsonObject o = e.getAsJsonObject();
		// prio defaults to 0 and once to false.
		return new Entry(o.get("scene").getAsString(), strings(o, "when"), o.has("once") && o.get("once").getAsBoolean(),
				o.has("prio") ? o.get("prio").getAsInt() : 0);
	}

	private static <T> Map<CourtActor, List<T>> perActor(@Nullable final JsonObject section, final Function<JsonElement, T> read) {
		final Map<CourtActor, List<T>> out = new EnumMap<>(CourtActor.class);
		if (section == null) {
			return out;
		}
		for (final var entry : section.entrySet()) {
			// Section keys that name no actor are ignored.
			final CourtActor actor = CourtActor.byId(entry.getKey()).orElse(null);
			if (actor == null) {
				continue;
			}
			final List<T> list = new ArrayList<>();
			for (final JsonElement e : entry.getValue().getAsJsonArray()) {
				list.add(read.apply(e));
			}
			out.put(actor, List.copyOf(list));
		}
		// The EnumMap lists actors in CourtActor declaration order, not file order.
		return Collections.unmodifiableMap(out);
	}

	private static JsonArray array(final JsonObject o, final String field) {
		// A missing field reads as an empty array, so optional lists come out empty instead of
		// null.
		return o.has(field) ? o.getAsJsonArray(field) : new JsonArray();
	}

	@Nullable
	private static String string(final JsonObject o, final String field) {
		// An explicit JSON null is treated the same as a missing field.
		return o.has(field) && !o.get(field).isJsonNull() ? o.get(field).getAsString() : null;
	}

	private static List<String> strings(final JsonObject o, final String field) {
		final List<String> out = new ArrayList<>();
		for (final JsonElement e : array(o, field)) {
			out.add(e.getAsString());
		}
		return List.copyOf(out);
	}
}
