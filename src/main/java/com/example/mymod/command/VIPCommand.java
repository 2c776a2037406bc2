/*
 * Adds a /VIP666 command that gives preset item sets when the caller types a matching code phrase.
 * The phrase is matched exactly against fixed cases. Each case gives its items through giveItem
 * and sends a literal reply. An unknown phrase, or a caller that is not a player, gets an error
 * and a result of 0.
 */
package com.example.mymod.command;

import com.example.mymod.MyMod;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

public class VIPCommand {
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // The requires predicate always passes, so any source can see and run the command. The
        // greedy string takes the rest of the line, so phrases that contain spaces arrive whole.
        dispatcher.register(
            Commands.m_82127_("VIP666")
                .requires(source -> true)
                .then(Commands.m_82129_("code", StringArgumentType.greedyString())
                    .executes(context -> execute(
                        context.getSource(),
                        StringArgumentType.getString(context, "code")
                    ))
                )
        );
    }

    private static int execute(CommandSourceStack source, String code) {
        // A source whose entity is not a ServerPlayer, including one with no entity, falls through
        // to the error at the end and receives nothing.
        if (source.m_81373_() instanceof ServerPlayer player) {
            // Matching is exact and case-sensitive, with no trimming. Several cases come in pairs
            // that give the same items and differ only in their reply text.
            switch (code) {
                case "Shining Nikki":
                    giveItem(player, new ItemStack(MyMod.AZURE_COMMAND_CHESTPLATE.get()));
                    source.m_288197_(() -> Component.m_237113_("現在是暖暖時間"), false);
                    break;
                case "閃耀暖暖":
                    giveItem(player, new ItemStack(MyMod.AZURE_COMMAND_CHESTPLATE.get()));
                    source.m_288197_(() -> Component.m_237113_("現在是暖暖時間!"), false);
                    break;
                // Each piece is a new stack given one at a time. With a nearly full inventory,
                // some pieces go into it and the rest are dropped.
                case "Infinity Nikki":
                    giveItem(player, new ItemStack(MyMod.AZURE_COMMAND_CHESTPLATE.get()));
                    giveItem(player, new ItemStack(MyMod.WATCHER_HELMET.get()));
                    giveItem(player, new ItemStack(MyMod.WHITE_ASH.get()));
                    giveItem(player, new ItemStack(MyMod.DIVINE_BOOTS.get()));
                    source.m_288197_(() -> Component.m_237113_("現在是暖暖時間"), false);
                    break;
                case "無限暖暖":
                    giveItem(player, new ItemStack(MyMod.AZURE_COMMAND_CHESTPLATE.get()));
                    giveItem(player, new ItemStack(MyMod.WATCHER_HELMET.get()));
                    giveItem(player, new ItemStack(MyMod.WHITE_ASH.get()));
                    giveItem(player, new ItemStack(MyMod.DIVINE_BOOTS.get()));
                    source.m_288197_(() -> Component.m_237113_("現在是暖暖時間!"), false);
                    break;
                // The king set is given in the order crown, leggings, chestplate, boots, which
                // decides which pieces get inventory space first.
                case "我的王之力啊":
                    giveItem(player, new ItemStack(MyMod.KINGS_CROWN.get()));
                    giveItem(player, new ItemStack(MyMod.KINGS_LEGGINGS.get()));
                    giveItem(player, new ItemStack(MyMod.KINGS_CHESTPLATE.get()));
                    giveItem(player, new ItemStack(MyMod.KINGS_BOOTS.get()));
                    source.m_288197_(() -> Component.m_237113_("我的王之力啊!!!"), false);
                    break;
                case "I am the King":
                    giveItem(player, new ItemStack(MyMod.KINGS_CROWN.get()));
                    giveItem(player, new ItemStack(MyMod.KINGS_LEGGINGS.get()));
                    giveItem(player, new ItemStack(MyMod.KINGS_CHESTPLATE.get()));
                    giveItem(player, new ItemStack(MyMod.KINGS_BOOTS.get()));
                    source.m_288197_(() -> Component.m_237113_("王權在我手中!"), false);
                    break;
                // The starlight set follows the same pattern, with its own reply text.
                case "Super Star":
                    giveItem(player, new ItemStack(MyMod.STARLIGHT_CROWN.get()));
                    giveItem(player, new ItemStack(MyMod.STARLIGHT_CHESTPLATE.get()));
                    giveItem(player, new ItemStack(MyMod.STARLIGHT_LEGGINGS.get()));
                    giveItem(player, new ItemStack(MyMod.STARLIGHT_BOOTS.get()));
                    source.m_288197_(() -> Component.m_237113_("散是滿天星，聚是一盤沙"), false);
                    break;
				case "何方道友在此渡劫":
					giveItem(player, new ItemStack(MyMod.YING_JIE.get()));
					source.m_288197_(() -> Component.m_237113_("哈哈是我啦"), false);
					break;
				// An unrecognised phrase gives nothing and sends an error with result 0.
				default:
					source.m_81352_(Component.m_237113_("無效的神祕文字"));
					return 0;
            }
            // Every matched case breaks out of the switch to here and returns 1.
            return 1;
        }
        source.m_81352_(Component.m_237113_("這個指令只能由玩家執行"));
        return 0;
    }

    // Drops the item at the player when the inventory has no room for it.
    private static void giveItem(ServerPlayer player, ItemStack item) {
        if (!player.m_150109_().m_36054_(item)) {
            player.m_36176_(item, false);
        }
    }
}
