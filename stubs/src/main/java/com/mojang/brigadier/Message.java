// Stand-in for Brigadier's com.mojang.brigadier.Message (small working replacement; Brigadier can't be had here).
package com.mojang.brigadier;

public interface Message {
    String getString();
}
