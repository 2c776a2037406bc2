/*
 * Legion orders, stored in NBT under "fantasyweapons:legion_command" and cycled in declaration
 * order by next.
 */
package com.example.mymod.kingarmor.legion;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;

public enum LegionCommand {
    ESCORT("escort", "message.fantasyweapons.legion.command.escort"),
    ASSAULT("assault", "message.fantasyweapons.legion.command.assault"),
    HOLD("hold", "message.fantasyweapons.legion.command.hold");

    private final String id;
    private final String translationKey;

    LegionCommand(String id, String translationKey) {
        this.id = id;
        this.translationKey = translationKey;
    }

    public String id() { return id; }
    public Component displayName() { return Component.m_237115_(translationKey); }

    /**
     * Wraps around, so HOLD moves to ESCORT.
     */
    public LegionCommand next() { return values()[(ordinal() + 1) % values().length]; }

    public static LegionCommand read(CompoundTag tag) {
        return fromId(tag.m_128461_("fantasyweapons:legion_command"));
    }

    /**
     * An unknown, empty or missing id falls back to ESCORT.
     */
    public static LegionCommand fromId(String id) {
        for (LegionCommand command : values()) if (command.id.equals(id)) return command;
        return ESCORT;
    }
}
