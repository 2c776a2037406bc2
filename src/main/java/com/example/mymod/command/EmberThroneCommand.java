/*
 * Adds /fwember view <room>, which parses the typed room text as a UUID and hands it, together
 * with the caller, to the ember throne room manager to open an invited lobby.
 */
package com.example.mymod.command;

import com.example.mymod.kingarmor.boss.EmberThroneRoomManager;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.server.level.ServerPlayer;

public final class EmberThroneCommand {
  private EmberThroneCommand() {}

  public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
    // There is no requires clause, so any source may run this command. word() takes a single token
    // with no spaces.
    dispatcher.register(Commands.m_82127_("fwember")
        .then(Commands.m_82127_("view")
            .then(Commands.m_82129_("room", StringArgumentType.word())
                .executes(context -> open(context.getSource(),
                    StringArgumentType.getString(context, "room"))))));
  }

  private static int open(CommandSourceStack source, String roomValue)
      throws CommandSyntaxException {
    ServerPlayer player = source.m_81375_();
    // Any IllegalArgumentException ends in a silent 0 with no message, whether it comes from
    // parsing the UUID or from opening the lobby. Every other exception propagates.
    try {
      EmberThroneRoomManager.openInvitedLobby(player, UUID.fromString(roomValue));
      return 1;
    } catch (IllegalArgumentException ignored) {
      // Room argument was not a valid UUID.
      return 0;
    }
  }
}
