/*
 * Builds the sheets subtree that PianoService hangs under /fwpiano: list reports the catalog, give
 * grants one named piece or all of them to a chosen player, and reset returns a player to the
 * starter pieces. Each branch only checks its arguments and reports a result, leaving the
 * bookkeeping to PianoSheetService.
 */
package com.example.mymod.piano;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.DynamicCommandExceptionType;

import java.util.stream.Stream;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/** /fwpiano sheets: list the catalog, give a player one piece (or all), reset
 *  a player to the starter pieces. */
final class PianoSheetCommands {

    /**
     * Thrown by give when the piece argument is neither all nor a catalog id; Brigadier reports
     * the message to the sender as a failed command.
     */
    private static final DynamicCommandExceptionType UNKNOWN_PIECE =
            new DynamicCommandExceptionType(id -> Component.m_237113_("Unknown piano piece: " + id));

    private PianoSheetCommands() {}

    static LiteralArgumentBuilder<CommandSourceStack> sheets() {
        // The piece argument is a single unquoted word, and its suggestions offer all followed by
        // each catalog id.
        return Commands.m_82127_("sheets")
                .then(Commands.m_82127_("list").executes(ctx -> {
                    var cat = PianoSheetService.catalog();
                    ctx.getSource().m_288197_(() -> Component.m_237113_(
                            "Piano pieces (" + cat.size() + "): " + String.join(", ", cat)), false);
                    // The catalog size is the command result, so an empty catalog returns 0 and
                    // still prints the header with nothing after the colon.
                    return cat.size();
                }))
                .then(Commands.m_82127_("give").then(Commands.m_82129_("player", EntityArgument.m_91466_())
                        .then(Commands.m_82129_("piece", StringArgumentType.word())
                                .suggests((ctx, b) -> SharedSuggestionProvider.m_82981_(
                                        Stream.concat(
                                                Stream.of("all"),
                                                PianoSheetService.catalog().stream()), b))
                                .executes(PianoSheetCommands::give))))
                .then(Commands.m_82127_("reset").then(Commands.m_82129_("player", EntityArgument.m_91466_())
                        .executes(PianoSheetCommands::reset)));
    }

    private static int give(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer target = EntityArgument.m_91474_(ctx, "player");
        String piece = StringArgumentType.getString(ctx, "piece");
        // The literal all skips the catalog check and is passed to the service unchanged, which
        // decides what it grants.
        if (!piece.equals("all") && !PianoSheetService.catalog().contains(piece)) {
            throw UNKNOWN_PIECE.create(piece);
        }
        int granted = PianoSheetService.give(target, piece);
        ctx.getSource().m_288197_(() -> Component.m_237113_(target.m_6302_()
                + " learned " + granted + " piano piece(s)."), false);
        // The service's count becomes the command result.
        return granted;
    }

    private static int reset(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer target = EntityArgument.m_91474_(ctx, "player");
        int forgotten = PianoSheetService.reset(target);
        ctx.getSource().m_288197_(() -> Component.m_237113_(target.m_6302_()
                + " returned to the starter pieces (" + forgotten + " forgotten)."), false);
        // Always returns 1, however many pieces were forgotten.
        return 1;
    }
}
