/*
 * Contract for one visual style of party insignia, keyed by rank. It gives shape values (chamfer,
 * point), paint passes through HudPainter for body, frame, light and sigil, accent and name
 * colours, and the text for rank names and descriptions. Defaults give a sigil aspect of 1.6, bold
 * names from rank 2 up, and no name glint (period 0, white).
 */
package com.example.mymod.client.party;

import com.example.mymod.client.hud.HudPainter;
import com.example.mymod.party.PartyInsignia;

import java.util.List;

import net.minecraft.network.chat.Component;

public interface InsigniaStyle {
    float chamfer(int rank, float radius);

    float point(int rank, float radius);

    void body(HudPainter hud, int rank, float[][] points, float cx, float cy, float hw, float hh, float time);

    void frame(HudPainter hud, int rank, float[][] points, float cx, float cy,
           float hw, float hh, float time, float chamfer, float radius, int color);

    void light(HudPainter hud, int rank, float[][] points, float cx, float cy,
           float hw, float hh, float time, int color);

    void sigil(HudPainter hud, HudPainter aura, int rank,
               float cx, float cy, float length, float height, int color, float time);

    default float sigilAspect(int rank) {
        return 1.6F;
    }

    int accent(int rank);

    int nameColor(int rank);

    default boolean boldName(int rank) {
        return rank >= 2;
    }

    default float nameGlintPeriod(int rank) {
        return 0F;
    }

    default int nameGlintColor(int rank) {
        return 0xFFFFFF;
    }

    Component rankName(int rank);

    List<Component> describe(PartyInsignia insignia);
}
