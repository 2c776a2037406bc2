// Stand-in for Brigadier's com.mojang.brigadier.arguments.ArgumentType (small working replacement; Brigadier can't be had here).
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

/**
 * Brigadier's ArgumentType also has default listSuggestions and getExamples methods, which this
 * stub lacks.
 */
public interface ArgumentType<T> {
    T parse(StringReader reader) throws CommandSyntaxException;
}
