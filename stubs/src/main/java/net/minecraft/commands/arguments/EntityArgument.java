// Stand-in for Minecraft 1.20.1's net.minecraft.commands.arguments.EntityArgument (plain replacement; the real game can't be had here).
package net.minecraft.commands.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.arguments.selector.EntitySelector;
import net.minecraft.server.level.ServerPlayer;

public class EntityArgument implements ArgumentType<EntitySelector> {
    private EntityArgument() {
    }

    public static EntityArgument m_91466_() {
        return new EntityArgument();
    }

    public static ServerPlayer m_91474_(CommandContext<CommandSourceStack> context, String name) throws CommandSyntaxException {
        return context.getArgument(name, EntitySelector.class).m_121163_(context.getSource());
    }

    @Override
    public EntitySelector parse(StringReader reader) throws CommandSyntaxException {
        // Takes the next word as the selector text; the game parses the full selector syntax, such
        // as @a with bracketed arguments.
        String text = reader.readWord();
        if (text.isEmpty()) {
            throw CommandSyntaxException.error("Expected a player", reader);
        }
        return new EntitySelector(text);
    }
}
