/*
 * Gives developers a chat command that puts any appearance option on the held weapon, with no cost
 * and no reroll. held() finds the first held stack that a registered definition accepts. set and
 * all turn the typed slot and option words into indices and options. open() loads or creates the
 * data and unlocks every slot, and the result is saved back onto the stack. menu() then prints one
 * line per slot of clickable "/fwlook set" links, plus a final row of "/fwlook all" links. The
 * three suggestion providers use the same held(), slotIndex() and key() lookups, so tab completion
 * offers exactly what the handlers will accept.
 */
package com.example.mymod.appearance;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.SuggestionProvider;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Developer appearance command. Option links apply an appearance directly for free. */
@Mod.EventBusSubscriber(modid = "fantasyweapons")
public final class AppearanceDevCommand {

    /**
     * No instances are made; everything is static and runs through the event subscription.
     */
    private AppearanceDevCommand() {
    }

    /**
     * Builds the command tree: bare /fwlook runs menu, "set" takes a slot word and then an option
     * word, and "all" takes one option word. The requires check hides the whole tree unless the
     * source has a non-null m_230896_ value that WeaponAppearanceService.developer accepts.
     */
    @SubscribeEvent
    public static void register(RegisterCommandsEvent event) {
        // Suggestions are computed from whatever weapon is held while typing; if held() finds
        // nothing, the list is empty.
        SuggestionProvider<CommandSourceStack> slotIds = (context, builder) -> {
            Optional<Held> held = held(context.getSource().m_230896_());
            List<String> ids = new ArrayList<>();
            held.ifPresent(value -> value.definition().slots().forEach(slot -> ids.add(slot.id())));
            return SharedSuggestionProvider.m_82970_(ids, builder);
        };
        SuggestionProvider<CommandSourceStack> optionKeys = (context, builder) -> {
            Optional<Held> held = held(context.getSource().m_230896_());
            List<String> keys = new ArrayList<>();
            held.ifPresent(value -> {
                // Reads the slot word already typed, which may be an id or a 1-based number; an
                // unknown slot gives -1 and so no option suggestions.
                int index = slotIndex(value.definition(), StringArgumentType.getString(context, "slot"));
                if (index >= 0) {
                    value.definition().slot(index).options().forEach(option -> keys.add(key(option)));
                }
            });
            return SharedSuggestionProvider.m_82970_(keys, builder);
        };
        SuggestionProvider<CommandSourceStack> everyKey = (context, builder) -> {
            Optional<Held> held = held(context.getSource().m_230896_());
            // A LinkedHashSet removes keys shared by several slots while keeping first-seen order.
            Set<String> keys = new LinkedHashSet<>();
            held.ifPresent(value -> value.definition().slots()
                    .forEach(slot -> slot.options().forEach(option -> keys.add(key(option)))));
            return SharedSuggestionProvider.m_82970_(keys, builder);
        };

        event.getDispatcher().register(Commands.m_82127_("fwlook")
                .requires(source -> source.m_230896_() != null
                        && WeaponAppearanceService.developer(source.m_230896_()))
                .executes(context -> menu(context.getSource().m_81375_()))
                .then(Commands.m_82127_("set").then(Commands.m_82129_("slot", StringArgumentType.word())
                        .suggests(slotIds).then(Commands.m_82129_("option", StringArgumentType.word())
                                .suggests(optionKeys).executes(AppearanceDevCommand::set))))
                .then(Commands.m_82127_("all").then(Commands.m_82129_("option", StringArgumentType.word())
                        .suggests(everyKey).executes(AppearanceDevCommand::all))));
    }

    private static int set(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        ServerPlayer player = context.getSource().m_81375_();
        Optional<Held> held = held(player);
        if (held.isEmpty()) {
            return fail(player);
        }
        WeaponAppearanceDefinition definition = held.get().definition();
        int slotIndex = slotIndex(definition, StringArgumentType.getString(context, "slot"));
        String requestedKey = StringArgumentType.getString(context, "option");
        // An unknown slot short-circuits to empty, so one red message covers both a bad slot and a
        // bad option.
        Optional<AppearanceOption> option = slotIndex < 0
                ? Optional.empty()
                : find(definition.slot(slotIndex), requestedKey);
        if (option.isEmpty()) {
            player.m_213846_(Component.m_237113_("這把武器沒有這個孔位或選項："
                    + StringArgumentType.getString(context, "slot") + " " + requestedKey)
                    .m_130940_(ChatFormatting.RED));
            return 0;
        }

        // open() unlocks every slot before setOption, so any slot index can be written even if the
        // weapon had not unlocked it yet.
        WeaponAppearanceData data = open(held.get());
        data.setOption(slotIndex, option.get());
        data.save(held.get().stack());
        player.m_150109_().m_6596_();
        return menu(player);
    }

    /**
     * Applies one option key to every slot that offers it. For example, a key present in slots 1
     * and 3 of three sets those two and gives applied = 2. When no slot matches, it returns before
     * save, so the stack is left untouched.
     */
    private static int all(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        ServerPlayer player = context.getSource().m_81375_();
        Optional<Held> held = held(player);
        if (held.isEmpty()) {
            return fail(player);
        }
        String requestedKey = StringArgumentType.getString(context, "option");
        WeaponAppearanceData data = open(held.get());
        int applied = 0;
        for (int index = 0; index < held.get().definition().slotCount(); index++) {
            Optional<AppearanceOption> option = find(held.get().definition().slot(index), requestedKey);
            if (!option.isEmpty()) {
                data.setOption(index, option.get());
                applied++;
            }
        }
        if (applied == 0) {
            player.m_213846_(Component.m_237113_("沒有孔位有這個選項：" + requestedKey)
                    .m_130940_(ChatFormatting.RED));
            return 0;
        }
        data.save(held.get().stack());
        player.m_150109_().m_6596_();
        return menu(player);
    }

    /**
     * Uses the data stored on the stack when read() finds it, otherwise creates new data with a
     * fresh random source. It then calls unlockNext until allSlotsUnlocked is true, so the loop
     * ends only if each unlockNext call makes progress.
     */
    private static WeaponAppearanceData open(Held held) {
        RandomSource random = RandomSource.m_216327_();
        WeaponAppearanceData data = WeaponAppearanceData
                .read(held.stack(), held.definition())
                .orElseGet(() -> WeaponAppearanceData.create(held.definition(), random));
        while (!data.allSlotsUnlocked()) {
            data.unlockNext(held.definition(), random);
        }
        return data;
    }

    private static int menu(ServerPlayer player) {
        Optional<Held> held = held(player);
        if (held.isEmpty()) {
            return fail(player);
        }
        WeaponAppearanceDefinition definition = held.get().definition();
        Optional<WeaponAppearanceData> data = WeaponAppearanceData.read(held.get().stack(), definition);
        player.m_213846_(Component.m_237113_("外相開發者模式：").m_130940_(ChatFormatting.GOLD)
                .m_7220_(Component.m_237115_(definition.titleKey()).m_130940_(ChatFormatting.WHITE))
                .m_7220_(Component.m_237113_("（點選項直接套用，不消耗、不洗鍊）")
                        .m_130940_(ChatFormatting.DARK_GRAY)));

        Set<String> everyKey = new LinkedHashSet<>();
        for (int index = 0; index < definition.slotCount(); index++) {
            AppearanceSlotDefinition slot = definition.slot(index);
            // menu() only reads and does not unlock. Slots past unlockedCount, or a stack without
            // data, get an empty current id, so none of their links is marked as current.
            String currentId = data.isPresent() && index < data.get().unlockedCount()
                    ? data.get().optionId(index)
                    : "";
            MutableComponent line = Component.m_237113_(" " + (index + 1) + " ")
                    .m_130940_(ChatFormatting.DARK_GRAY)
                    .m_7220_(Component.m_237115_(slot.nameKey()).m_130940_(ChatFormatting.GRAY))
                    .m_7220_(Component.m_237113_("："));
            for (AppearanceOption option : slot.options()) {
                everyKey.add(key(option));
                line.m_7220_(link(option, "/fwlook set " + slot.id() + " " + key(option),
                        option.id().equals(currentId)))
                        .m_7220_(Component.m_237113_(" "));
            }
            player.m_213846_(line);
        }

        MutableComponent all = Component.m_237113_(" 全部：").m_130940_(ChatFormatting.GRAY);
        for (String requestedKey : everyKey) {
            // The first slot that has the key supplies the rarity and name shown on the "all"
            // link. Keys in everyKey were gathered from these same slots, so a match is expected.
            AppearanceOption representative = null;
            for (AppearanceSlotDefinition slot : definition.slots()) {
                representative = find(slot, requestedKey).orElse(null);
                if (representative != null) {
                    break;
                }
            }
            if (representative != null) {
                all.m_7220_(link(representative, "/fwlook all " + requestedKey, false))
                        .m_7220_(Component.m_237113_(" "));
            }
        }
        player.m_213846_(all);
        return 1;
    }

    private static MutableComponent link(AppearanceOption option, String command, boolean current) {
        // The switch lists all three rarities, so each option gets one of these fixed link colors.
        int color = switch (option.rarity()) {
            case MING -> 0xBDB6AC;
            case YAO -> 0x7FD3E8;
            case JI -> 0xF0C861;
        };
        // The current flag is passed to two style setters, which is how the option already on the
        // weapon is marked. Clicking runs the command, and hovering shows its text.
        Style style = Style.f_131099_
                .m_178520_(color)
                .m_131162_(current)
                .m_131136_(current)
                .m_131142_(new ClickEvent(ClickEvent.Action.RUN_COMMAND, command))
                .m_131144_(new HoverEvent(HoverEvent.Action.f_130831_, Component.m_237113_(command)));
        return Component.m_237113_("[")
                .m_7220_(Component.m_237115_(option.rarity().translationKey()))
                .m_130946_("・")
                .m_7220_(Component.m_237115_(option.nameKey()))
                .m_130946_("]")
                .m_130948_(style);
    }

    private static int fail(ServerPlayer player) {
        player.m_213846_(Component.m_237113_("手上要拿著有外相的武器。").m_130940_(ChatFormatting.RED));
        return 0;
    }

    /**
     * Hands are checked in InteractionHand.values() order, and definitions in registry order. The
     * first non-empty stack that some definition accepts wins; an empty or unaccepted stack falls
     * through to the next hand. A null player yields empty.
     */
    private static Optional<Held> held(ServerPlayer player) {
        if (player == null) {
            return Optional.empty();
        }
        for (InteractionHand hand : InteractionHand.values()) {
            ItemStack stack = player.m_21120_(hand);
            if (stack.m_41619_()) {
                continue;
            }
            for (WeaponAppearanceDefinition definition : WeaponAppearanceRegistry.definitions()) {
                if (definition.accepts(stack)) {
                    return Optional.of(new Held(stack, definition));
                }
            }
        }
        return Optional.empty();
    }

    /**
     * Exact slot id matches are tried first, then a 1-based number. With three slots, "2" gives 1,
     * while "0" and "4" give -1. A slot whose id is itself numeric is matched by id before the
     * number is tried.
     */
    private static int slotIndex(WeaponAppearanceDefinition definition, String value) {
        for (int index = 0; index < definition.slotCount(); index++) {
            if (definition.slot(index).id().equals(value)) {
                return index;
            }
        }
        try {
            int numeric = Integer.parseInt(value) - 1;
            return numeric >= 0 && numeric < definition.slotCount() ? numeric : -1;
        } catch (NumberFormatException ignored) {
            return -1;
        }
    }

    /**
     * Matches either the short key or the full id, and returns the first match in the slot's
     * option order.
     */
    private static Optional<AppearanceOption> find(AppearanceSlotDefinition slot, String key) {
        for (AppearanceOption option : slot.options()) {
            if (key(option).equals(key) || option.id().equals(key)) {
                return Optional.of(option);
            }
        }
        return Optional.empty();
    }

    /** Commands use the short option key; full ids are still accepted. */
    static String key(AppearanceOption option) {
        String id = option.id();
        int lastSlash = Math.max(id.lastIndexOf('/'), id.lastIndexOf(':'));
        return lastSlash >= 0 ? id.substring(lastSlash + 1) : id;
    }

    /**
     * Pairs the held stack with the definition that accepted it, so later steps need not look it
     * up again.
     */
    private record Held(ItemStack stack, WeaponAppearanceDefinition definition) {
    }
}
