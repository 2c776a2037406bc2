// Stand-in helper for Minecraft 1.20.1's tag contents (net.minecraft.tags): the game's own tag entries joined to the data packs' (plain replacement; the real game can't be had here).
package net.minecraft.tags;

import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.ReloadableServerResources;

/**
 * What a tag holds: the entries the game itself declares for it (its vanilla data: element ids and "#" references
 * to other tags of the same registry), joined to what the data packs the server loads put in it.
 */
public final class TagStore {
    private static final Map<TagKey<?>, List<String>> BUILTIN = new ConcurrentHashMap<>();

    private TagStore() {
    }

    /** Entries the game (or Forge) itself ships for a tag. */
    public static <T> TagKey<T> builtin(TagKey<T> key, String... entries) {
        BUILTIN.put(key, List.of(entries));
        return key;
    }

    public static boolean contains(TagKey<?> key, ResourceLocation id) {
        return id != null && values(key).contains(id);
    }

    /** Every element id the tag holds, nested tags followed. */
    public static Set<ResourceLocation> values(TagKey<?> key) {
        Set<ResourceLocation> out = new LinkedHashSet<>();
        collect(key, out, new HashSet<>());
        return Collections.unmodifiableSet(out);
    }

    private static <T> void collect(TagKey<T> key, Set<ResourceLocation> out, Set<TagKey<?>> seen) {
        if (!seen.add(key)) return;
        out.addAll(ReloadableServerResources.tagMembers(key));
        for (String entry : BUILTIN.getOrDefault(key, List.of())) {
            if (entry.startsWith("#")) {
                collect(new TagKey<>(key.registry(), new ResourceLocation(entry.substring(1))), out, seen);
            } else {
                out.add(new ResourceLocation(entry));
            }
        }
    }
}
