/*
 * Builds an immutable, sorted index of codex entries from the known ids, the recorded discoveries
 * and the client definitions, and answers page queries from it. build merges the two id sources,
 * resolves each entry, sorts the entries and derives a newest-first recent list, then the
 * constructor fills the id, category and reading lookups. After construction, only the set of ids
 * revealed this session changes, and unread consults it alongside each discovery's own revealed
 * flag.
 */
package com.example.mymod.codex.client.tome;

import com.example.mymod.codex.CodexCategory;
import com.example.mymod.codex.CodexDiscovery;
import com.example.mymod.codex.CodexEntries;
import com.example.mymod.codex.client.CodexEntryDefinition;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Read-only view over the codex entries.
 *
 * <p>Entries are ordered by category, then <em>recorded before unrecorded</em>,
 * then by discovery day and the order the discoveries were recorded in,
 * with the entry id as the tie-breaker.
 */
final class CodexArchive {

    /** One archive entry; {@link #discovery()} is {@code null} until recorded. */
    record Entry(
            String id,
            CodexCategory category,
            boolean mythic,
            ItemStack icon,
            @Nullable CodexDiscovery discovery,
            CodexEntryDefinition definition,
            List<ItemStack> pieces) {

        boolean recorded() {
            return discovery != null;
        }

        /** An entry's name comes from its crafting group, falling back to the icon's name. */
        Component name() {
            // Grouped ids use their group's translated name key; only ungrouped ids fall back to
            // the icon stack's name, which for an unresolved icon is the placeholder item's name.
            return CodexEntries.groupForEntry(id)
                    .<Component>map(group -> Component.m_237115_(group.nameKey()))
                    .orElseGet(() -> TomeDraw.plain(icon.m_41786_()));
        }
    }

    private final List<Entry> entries;
    private final Map<String, Entry> byId = new HashMap<>();
    /**
     * Holds a list for every category, even an empty one, so chapter and the per-category counts
     * never meet a missing key.
     */
    private final Map<CodexCategory, List<Entry>> byCategory = new EnumMap<>(CodexCategory.class);
    /**
     * The recorded entries only, in the same order as entries; neighbour pages through this list.
     */
    private final List<Entry> reading;
    private final List<Entry> recent;
    /**
     * Held only in memory, so marking an id hides it from unread without touching its discovery
     * record.
     */
    private final Set<String> revealedThisSession = new HashSet<>();

    private CodexArchive(List<Entry> ordered, List<Entry> recent) {
        this.entries = List.copyOf(ordered);
        for (CodexCategory category : CodexCategory.values()) {
            byCategory.put(category, new ArrayList<>());
        }
        List<Entry> readingList = new ArrayList<>();
        for (Entry entry : entries) {
            byId.put(entry.id(), entry);
            byCategory.get(entry.category()).add(entry);
        }
        // Walking the categories in enum order keeps the order of entries, because entries are
        // already sorted by category ordinal with recorded entries first.
        for (CodexCategory category : CodexCategory.values()) {
            for (Entry entry : byCategory.get(category)) {
                if (entry.recorded()) {
                    readingList.add(entry);
                }
            }
        }
        this.reading = List.copyOf(readingList);
        this.recent = List.copyOf(recent);
    }

    /**
     * Build the archive from the known entry ids, the recorded discoveries
     * and the client's entry definitions.
     */
    static CodexArchive build(
            Collection<String> entryIds,
            List<CodexDiscovery> discoveries,
            Map<String, CodexEntryDefinition> definitions,
            Function<String, CodexCategory> categoryOf,
            Predicate<String> mythicCheck) {
        // If an item appears in several discoveries, the later one overwrites both maps, so the
        // last recording decides that entry's discovery and rank.
        Map<String, CodexDiscovery> byItem = new HashMap<>();
        Map<String, Integer> recordedRank = new HashMap<>();
        for (int i = 0; i < discoveries.size(); i++) {
            CodexDiscovery discovery = discoveries.get(i);
            byItem.put(discovery.itemId(), discovery);
            recordedRank.put(discovery.itemId(), i);
        }
        // Discovered ids come first, then the other ids alphabetically; an id in both sources is
        // kept once, and a discovered id missing from entryIds still gets an entry.
        Set<String> known = new LinkedHashSet<>();
        discoveries.forEach(d -> known.add(d.itemId()));
        entryIds.stream().sorted().forEach(known::add);

        List<Entry> all = new ArrayList<>();
        for (String id : known) {
            // Ids without a client definition get a fallback whose icon is their group's icon
            // item, or the id itself when the id has no group.
            CodexEntryDefinition definition = definitions.getOrDefault(id,
                    CodexEntryDefinition.fallback(id, CodexEntries.groupForEntry(id)
                            .map(CodexEntries.EntryGroup::iconItemId).orElse(id)));
            List<ItemStack> pieces = CodexEntries.groupForEntry(id)
                    .map(group -> group.pieceIds().stream()
                            .map(CodexArchive::stack).toList())
                    .orElse(List.of());
            // The entry is mythic if the definition's rarity is mythic in any letter case, or if
            // the caller's predicate accepts the id.
            boolean mythic = "mythic".equalsIgnoreCase(definition.rarity()) || mythicCheck.test(id);
            all.add(new Entry(id, categoryOf.apply(id), mythic, stack(definition.iconItemId()),
                    byItem.get(id), definition, pieces));
        }

        // The negation sorts recorded entries first, because false sorts before true. Unrecorded
        // entries share day 0 and rank Integer.MAX_VALUE, so they end up alphabetical. Example:
        // recorded entries on days 3 and 1 sort as day 1 then day 3; two on day 2 with ranks 4 and
        // 1 put rank 1 first.
        all.sort(Comparator
                .comparing((Entry e) -> e.category().ordinal())
                .thenComparing(e -> !e.recorded())
                .thenComparingLong(e -> e.recorded() ? e.discovery().day() : 0L)
                .thenComparingInt(e -> recordedRank.getOrDefault(e.id(), Integer.MAX_VALUE))
                .thenComparing(Entry::id));

        // Reversing the day-then-rank comparator puts the latest day first, and within a day the
        // later recording first, e.g. (day 5, rank 7), then (day 5, rank 3), then (day 2, rank 9).
        List<Entry> recent = all.stream()
                .filter(Entry::recorded)
                .sorted(Comparator
                        .comparingLong((Entry e) -> e.discovery().day())
                        .thenComparingInt(e -> recordedRank.getOrDefault(e.id(), 0))
                        .reversed())
                .toList();
        return new CodexArchive(all, recent);
    }

    /** Resolve an icon id to a stack, falling back to a placeholder item so missing content never breaks a page. */
    static ItemStack stack(String id) {
        // An unparsable id yields null rather than throwing; like a null registry result or
        // Items.f_41852_, it falls back to Items.f_42127_.
        ResourceLocation location = ResourceLocation.m_135820_(id);
        Item item = location == null ? null : ForgeRegistries.ITEMS.getValue(location);
        return new ItemStack(item != null && item != Items.f_41852_ ? item : Items.f_42127_);
    }

    List<Entry> entries() {
        return entries;
    }

    @Nullable
    Entry get(String id) {
        return byId.get(id);
    }

    List<Entry> chapter(CodexCategory category) {
        return byCategory.get(category);
    }

    int recordedCount() {
        return reading.size();
    }

    int total() {
        return entries.size();
    }

    int recordedCount(CodexCategory category) {
        return (int) byCategory.get(category).stream().filter(Entry::recorded).count();
    }

    /** The book view: recorded entries, chapter by chapter. */
    List<Entry> reading() {
        return reading;
    }

    List<Entry> recent() {
        return recent;
    }

    /** Whether this entry was recorded but has not been read yet. */
    boolean unread(Entry entry) {
        // The entry is unread only while it is recorded, its discovery is not flagged revealed,
        // and markRevealed has not been called for it this session.
        return entry.recorded()
                && !entry.discovery().revealed()
                && !revealedThisSession.contains(entry.id());
    }

    int unreadCount(CodexCategory category) {
        return (int) byCategory.get(category).stream().filter(this::unread).count();
    }

    int unreadCount() {
        return (int) entries.stream().filter(this::unread).count();
    }

    void markRevealed(String id) {
        revealedThisSession.add(id);
    }

    /** The page after (or before) an entry in reading order. */
    @Nullable
    Entry neighbour(Entry entry, int offset) {
        // indexOf matches by record equality, so an entry not in the reading list, such as an
        // unrecorded one, gets null. A target outside the list, e.g. index 0 with offset -1, also
        // gets null.
        int index = reading.indexOf(entry);
        if (index < 0) {
            return null;
        }
        int target = index + offset;
        return target >= 0 && target < reading.size() ? reading.get(target) : null;
    }
}
