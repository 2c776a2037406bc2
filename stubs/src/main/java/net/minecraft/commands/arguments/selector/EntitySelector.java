// Stand-in for Minecraft 1.20.1's net.minecraft.commands.arguments.selector.EntitySelector (plain replacement; the real game can't be had here).
package net.minecraft.commands.arguments.selector;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/** A parsed target: a player name, a UUID, or @s / @p / @a / @r, resolved against the server's players. */
public class EntitySelector {
    private static final SimpleCommandExceptionType NO_PLAYERS = new SimpleCommandExceptionType(Component.m_237115_("argument.entity.notfound.player"));

    private final String text;

    public EntitySelector(String text) {
        this.text = text;
    }

    public List<ServerPlayer> m_121166_(CommandSourceStack source) {
        List<ServerPlayer> all = source.m_81377_().m_6846_().m_11314_();
        List<ServerPlayer> out = new ArrayList<>();
        // Only the bare texts @s, @a, @p and @r act as selectors here; @e and bracketed arguments
        // fall through to the name and UUID match, which the game would parse instead.
        switch (text) {
            case "@s" -> {
                if (source.m_81373_() instanceof ServerPlayer self) {
                    out.add(self);
                }
            }
            case "@a" -> out.addAll(all);
            case "@p", "@r" -> {
                if (!all.isEmpty()) {
                    out.add(text.equals("@r") ? all.get(source.m_81377_().m_129783_().f_46441_.m_188503_(all.size())) : nearest(source, all));
                }
            }
            default -> {
                for (ServerPlayer player : all) {
                    if (player.m_36316_().getName().equalsIgnoreCase(text) || player.m_20148_().toString().equals(text)) {
                        out.add(player);
                    }
                }
            }
        }
        return out;
    }

    private static ServerPlayer nearest(CommandSourceStack source, List<ServerPlayer> players) {
        ServerPlayer best = null;
        double bestDistance = Double.MAX_VALUE;
        for (ServerPlayer player : players) {
            double d = player.m_20182_().m_82557_(source.m_81371_());
            if (d < bestDistance) {
                bestDistance = d;
                best = player;
            }
        }
        return best;
    }

    /**
     * No selector permission check runs first, unlike the game.
     */
    public ServerPlayer m_121163_(CommandSourceStack source) throws CommandSyntaxException {
        List<ServerPlayer> players = m_121166_(source);
        if (players.size() != 1) {
            throw NO_PLAYERS.create();
        }
        return players.get(0);
    }
}
