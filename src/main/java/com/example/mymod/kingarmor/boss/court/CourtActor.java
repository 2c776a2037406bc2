/*
 * Defines the four speaking actors: the king and three old-kingdom generals, each with an id
 * matched by condition strings, an optional legion kind, a color and a voice pitch. Display names
 * come from translation keys built from the id. byId maps condition text back to an actor, and of
 * maps a legion kind to its general.
 */
package com.example.mymod.kingarmor.boss.court;

import com.example.mymod.kingarmor.boss.OldKingdomLegionKind;

import java.util.Optional;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;

/** 出场人物：王 + 三位旧王国将领. */
public enum CourtActor {
    KING("king", null, 0xE3B45A, 0.78f),
    JINJUN("jinjun", OldKingdomLegionKind.JINJUN, 0xD9674A, 0.90f),
    YUESHEN("yueshen", OldKingdomLegionKind.YUESHEN, 0xA9C3E6, 1.12f),
    HUGUAN("huguan", OldKingdomLegionKind.HUGUAN, 0xC39AE8, 1.20f);

    /** fam 条件等处使用的 id. */
    public final String id;
    /** 对应的旧王国将领种类；只有 KING 为 null。 */
    @Nullable public final OldKingdomLegionKind kind;
    public final int color;
    /** 说话音高. */
    public final float voice;

    CourtActor(String id, @Nullable OldKingdomLegionKind kind, int color, float voice) {
        this.id = id;
        this.kind = kind;
        this.color = color;
        this.voice = voice;
    }

    public Component displayName() {
        // KING does not use its own id here, so its key is dialogue.fantasyweapons.new_king.name
        // rather than one built from "king".
        String key = this == KING ? "new_king" : id;
        return Component.m_237115_("dialogue.fantasyweapons." + key + ".name");
    }

    /** 指代角色的短称；王沿用全名. */
    public Component shortName() {
        return this == KING ? displayName() : Component.m_237115_("court.fantasyweapons.short." + id);
    }

    public static Optional<CourtActor> byId(String id) {
        // Linear, case-sensitive scan; an unmatched id gives empty, which CourtContext turns into
        // a false fam: condition.
        for (var a : values()) if (a.id.equals(id)) return Optional.of(a);
        return Optional.empty();
    }

    /** 将领种类到角色的映射. */
    public static CourtActor of(OldKingdomLegionKind kind) {
        // KING has no kind, so it never comes out of this mapping; any new constant added to the
        // legion kind enum needs its own branch here for this switch expression to compile.
        return switch (kind) {
            case JINJUN -> JINJUN;
            case YUESHEN -> YUESHEN;
            case HUGUAN -> HUGUAN;
        };
    }
}
