package com.example.mymod.unsetting;

import com.example.mymod.MyMod;
import com.example.mymod.kingarmor.boss.NewKingEncounterManager;

import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/**
 * Ithel's lamp. A lamp is dark, lit, or lit and bound to an encounter (its echo);
 * an echo lamp goes out again once its encounter is gone.
 */
public class IthelLampItem extends Item {

    /** Set while the lamp is lit. */
    public static final String LIT = "fantasyweapons:lamp_lit";

    /** UUID of the encounter a lit lamp is bound to. */
    public static final String ECHO = "fantasyweapons:lamp_echo";

    /** Flag on the item that older lamps were made from. */
    private static final String LEGACY = "fw_ithel_lamp";

    public IthelLampItem() {
        super(new Item.Properties()
                .m_41487_(1)
                .m_41497_(Rarity.UNCOMMON)
                .m_41486_());
    }

    /** A lit lamp bound to the given encounter. */
    public static ItemStack echo(UUID boss) {
        ItemStack it = new ItemStack(MyMod.ITHEL_LAMP.get());
        // An echo lamp is born lit and bound to the given encounter.
        var tag = it.m_41784_();
        tag.m_128379_(LIT, true);
        tag.m_128362_(ECHO, boss);
        return it;
    }

    /** The unlit one. */
    public static ItemStack dark() {
        // A dark lamp carries no tag at all.
        return new ItemStack(MyMod.ITHEL_LAMP.get());
    }

    /** Whether this is a lamp, current or legacy. */
    public static boolean is(ItemStack stack) {
        if (stack.m_41619_()) return false;
        if (stack.m_41720_() instanceof IthelLampItem) return true;
        // Legacy lamps were a plain item carrying the legacy flag.
        return stack.m_150930_(Items.f_42778_)
                && stack.m_41783_() != null
                && stack.m_41783_().m_128471_(LEGACY);
    }

    /** Whether this is a lit lamp. */
    public static boolean lit(ItemStack stack) {
        // Only current lamps can be lit; a legacy lamp never counts as lit.
        return stack.m_41720_() instanceof IthelLampItem
                && stack.m_41783_() != null
                && stack.m_41783_().m_128471_(LIT);
    }

    /** Whether the player carries a lamp anywhere in their inventory. */
    public static boolean carries(Player player) {
        var inv = player.m_150109_();
        for (int i = 0; i < inv.m_6643_(); i++) {
            if (is(inv.m_8020_(i))) return true;
        }
        return false;
    }

    /** An unlit lamp held in either hand, main hand first, or the empty stack. */
    public static ItemStack darkInHand(Player player) {
        for (ItemStack it : new ItemStack[]{player.m_21205_(), player.m_21206_()}) {
            // Main hand wins when both hands hold an unlit lamp.
            if (it.m_41720_() instanceof IthelLampItem && !lit(it)) {
                return it;
            }
        }
        return ItemStack.f_41583_;
    }

    /** Lights a lamp, unbound from any encounter. */
    public static void light(ItemStack stack) {
        var tag = stack.m_41784_();
        tag.m_128379_(LIT, true);
        // Lighting also unbinds, so relighting an echo lamp frees it from its encounter.
        tag.m_128473_(ECHO);
    }

    /**
     * Replaces legacy lamps with dark ones and douses every echo lamp in the player's
     * inventory. Returns whether any lamp was found.
     */
    public static boolean settle(ServerPlayer who) {
        var inv = who.m_150109_();
        boolean snuffed = false;
        // Every lamp found sets the result, even a plain lit or dark lamp that douse leaves as it
        // is.
        for (int slot = 0; slot < inv.m_6643_(); slot++) {
            ItemStack stack = inv.m_8020_(slot);
            if (stack.m_41619_()) continue;
            if (stack.m_150930_(Items.f_42778_) && stack.m_41783_() != null
                    && stack.m_41783_().m_128471_(LEGACY)) {
                // A legacy lamp becomes a fresh dark one.
                inv.m_6836_(slot, dark());
                snuffed = true;
            } else if (stack.m_41720_() instanceof IthelLampItem) {
                douse(stack);
                snuffed = true;
            }
        }
        return snuffed;
    }

    /** Unbinds an echo lamp and puts it out; lamps without an echo are left alone. */
    private static void douse(ItemStack stack) {
        var tag = stack.m_41783_();
        if (tag == null || !tag.m_128403_(ECHO)) return;
        tag.m_128473_(ECHO);
        tag.m_128473_(LIT);
        // Drops an emptied tag, so a doused lamp matches a fresh dark one.
        if (tag.m_128456_()) stack.m_41751_(null);
    }

    /** Once a second on the server, douses an echo lamp whose encounter is gone. */
    @Override
    public void m_6883_(ItemStack stack, Level level, Entity entity, int slot, boolean selected) {
        // Runs only on server ticks where the game time is a multiple of 20.
        if (level.f_46443_ || level.m_46467_() % 20 != 0) return;
        var tag = stack.m_41783_();
        if (tag != null && tag.m_128403_(ECHO)
                && NewKingEncounterManager.encounter(tag.m_128342_(ECHO)).isEmpty()) {
            douse(stack);
        }
    }

    public boolean m_5812_(ItemStack stack) {
        return false;
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
        var tag = stack.m_41783_();
        // The tooltip line is dark when unlit, echo when lit with an encounter, and lit otherwise.
        // Only dark gets the second line.
        String line = !lit(stack) ? "dark"
                : (tag != null && tag.m_128403_(ECHO)) ? "echo" : "lit";
        tooltip.add(Component.m_237115_("item.fantasyweapons.ithel_lamp." + line)
                .m_130944_(ChatFormatting.GRAY, ChatFormatting.ITALIC));
        if ("dark".equals(line)) {
            tooltip.add(Component.m_237115_("item.fantasyweapons.ithel_lamp.dark.1")
                    .m_130944_(ChatFormatting.DARK_GRAY, ChatFormatting.ITALIC));
        }
    }
}
