// Stand-in for Brigadier's com.mojang.brigadier.suggestion.Suggestions (small working replacement; Brigadier can't be had here).
package com.mojang.brigadier.suggestion;

import java.util.List;

public class Suggestions {
    /**
     * This stub holds plain strings, while Brigadier's holds Suggestion objects with ranges.
     */
    private final List<String> list;

    public Suggestions(List<String> list) {
        this.list = List.copyOf(list);
    }

    public List<String> getList() {
        return list;
    }
}
