// Stand-in for Forge 47's net.minecraftforge.common.ToolActions (plain replacement; the real Forge can't be had here).
package net.minecraftforge.common;

/**
 * Forge's ToolActions also holds stripping, tilling, sweeping, shearing and other actions, plus
 * default sets; only the dig actions and shield_block are here.
 */
public class ToolActions {
    public static final ToolAction AXE_DIG = ToolAction.get("axe_dig");
    public static final ToolAction PICKAXE_DIG = ToolAction.get("pickaxe_dig");
    public static final ToolAction SHOVEL_DIG = ToolAction.get("shovel_dig");
    public static final ToolAction HOE_DIG = ToolAction.get("hoe_dig");
    public static final ToolAction SHEARS_DIG = ToolAction.get("shears_dig");
    public static final ToolAction SWORD_DIG = ToolAction.get("sword_dig");
    public static final ToolAction SHIELD_BLOCK = ToolAction.get("shield_block");
}
