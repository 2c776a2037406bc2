// Stand-in for Minecraft 1.20.1's net.minecraft.commands.SharedSuggestionProvider (plain replacement; the real game can't be had here).
package net.minecraft.commands;

import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Stream;

public interface SharedSuggestionProvider {
    boolean m_6761_(int level);

    static CompletableFuture<Suggestions> m_82970_(Iterable<String> values, SuggestionsBuilder builder) {
        String prefix = builder.getRemaining().toLowerCase(Locale.ROOT);
        for (String value : values) {
            // Matches the start only; the game also matches right after each '_' in the value.
            if (value.toLowerCase(Locale.ROOT).startsWith(prefix)) {
                builder.suggest(value);
            }
        }
        return builder.buildFuture();
    }

    static CompletableFuture<Suggestions> m_82981_(Stream<String> values, SuggestionsBuilder builder) {
        return m_82970_(values::iterator, builder);
    }
}
