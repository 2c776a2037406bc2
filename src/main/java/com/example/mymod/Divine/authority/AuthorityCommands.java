/*
 * Registers the /fwgodform operator command for testing. path completes one Godform path
 * advancement, revokes the others and resets cooldowns. reset only clears cooldowns. equip puts on
 * the four-piece set and refreshes Godform state. Each subcommand needs a player as the command
 * source.
 */
package com.example.mymod.Divine.authority;

import com.example.mymod.Divine.GodformHandler;
import com.example.mymod.MyMod;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.List;

import net.minecraft.advancements.Advancement;
import net.minecraft.advancements.AdvancementProgress;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Operator commands for testing Godform paths and gear. */
@Mod.EventBusSubscriber(modid = "fantasyweapons")
public final class AuthorityCommands {
    private AuthorityCommands() {}
    /**
     * NAMES and ADVANCEMENTS are matched by index, e.g. perfect → index 2 →
     * apotheosis_path_rejects, so their orders must stay aligned.
     */
    private static final List<String> NAMES = List.of("watcher", "father", "perfect", "mother");
    private static final String[] ADVANCEMENTS = {"apotheosis_path_watcher", "apotheosis_path_azure",
            "apotheosis_path_rejects", "apotheosis_path_divine"};

    @SubscribeEvent public static void onCommands(RegisterCommandsEvent event) {
        event.getDispatcher().register(Commands.m_82127_("fwgodform").requires(s -> s.m_6761_(2))
                .then(Commands.m_82127_("path").then(Commands.m_82129_("god", StringArgumentType.word())
                        .suggests((c, b) -> SharedSuggestionProvider.m_82970_(NAMES, b))
                        .executes(AuthorityCommands::path)))
                .then(Commands.m_82127_("reset").executes(c -> { GodformAuthority.resetForTesting(c.getSource().m_81375_());
                    c.getSource().m_288197_(() -> Component.m_237113_("\u6b0a\u80fd\u51b7\u537b\u5df2\u91cd\u7f6e"), false); return 1; }))
                .then(Commands.m_82127_("equip").executes(c -> { equip(c.getSource().m_81375_());
                    c.getSource().m_288197_(() -> Component.m_237113_("\u5df2\u7a7f\u4e0a\u56db\u4ef6\u767b\u795e\u88dd\u5099"), false); return 1; })));
    }

    private static int path(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        // An unknown word gives index -1, which reports the valid names and returns 0.
        ServerPlayer p = c.getSource().m_81375_(); int i = NAMES.indexOf(StringArgumentType.getString(c, "god"));
        if (i < 0) { c.getSource().m_81352_(Component.m_237113_("watcher / father / perfect / mother")); return 0; }
        for (int j = 0; j < ADVANCEMENTS.length; j++) {
            // Advancements that don't exist are skipped.
            Advancement a = p.f_8924_.m_129889_().m_136041_(new ResourceLocation("fantasyweapons", "legendary/" + ADVANCEMENTS[j]));
            if (a == null) continue; AdvancementProgress pr = p.m_8960_().m_135996_(a);
            // The chosen path gets every remaining criterion and the other paths lose their
            // completed ones, leaving only the chosen path complete.
            if (j == i) for (String s : pr.m_8219_()) p.m_8960_().m_135988_(a, s);
            else for (String s : pr.m_8220_()) p.m_8960_().m_135998_(a, s);
        }
        // Cooldowns are reset after the advancements change.
        GodformAuthority.resetForTesting(p); String name = NAMES.get(i);
        c.getSource().m_288197_(() -> Component.m_237113_("\u679c\u4f4d\uff1a" + name + "\uff08\u51b7\u537b\u5df2\u91cd\u7f6e\uff09"), false); return 1;
    }
    /**
     * Each armour slot is replaced outright, then Godform state is recomputed for the new gear.
     */
    private static void equip(ServerPlayer p) {
        p.m_8061_(EquipmentSlot.HEAD, new ItemStack(MyMod.WATCHER_HELMET.get()));
        p.m_8061_(EquipmentSlot.CHEST, new ItemStack(MyMod.AZURE_COMMAND_CHESTPLATE.get()));
        p.m_8061_(EquipmentSlot.LEGS, new ItemStack(MyMod.WHITE_ASH.get()));
        p.m_8061_(EquipmentSlot.FEET, new ItemStack(MyMod.DIVINE_BOOTS.get()));
        GodformHandler.refreshGodformState(p);
    }
}
