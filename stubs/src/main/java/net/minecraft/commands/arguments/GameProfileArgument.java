// Stand-in for Minecraft 1.20.1's net.minecraft.commands.arguments.GameProfileArgument (plain replacement; the real game can't be had here).
package net.minecraft.commands.arguments;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

import java.util.Collection;
import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.arguments.selector.EntitySelector;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

public class GameProfileArgument implements ArgumentType<GameProfileArgument.Result> {
    private static final SimpleCommandExceptionType UNKNOWN = new SimpleCommandExceptionType(Component.m_237115_("argument.player.unknown"));

    private GameProfileArgument() {
    }

    public static GameProfileArgument m_94584_() {
        return new GameProfileArgument();
    }

    public static Collection<GameProfile> m_94590_(CommandContext<CommandSourceStack> context, String name) throws CommandSyntaxException {
        return context.getArgument(name, Result.class).m_6474_(context.getSource());
    }

    @Override
    public Result parse(StringReader reader) throws CommandSyntaxException {
        // Every word goes through a selector that only finds online players; the game reads a
        // plain name separately and looks it up in the server's profile cache, so offline players
        // also resolve.
        EntitySelector selector = new EntitySelector(reader.readWord());
        return source -> {
            List<ServerPlayer> players = selector.m_121166_(source);
            if (players.isEmpty()) {
                throw UNKNOWN.create();
            }
            return players.stream().map(ServerPlayer::m_36316_).toList();
        };
    }

    @FunctionalInterface
    public interface Result {
        Collection<GameProfile> m_6474_(CommandSourceStack source) throws CommandSyntaxException;
    }
}
