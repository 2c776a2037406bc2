/*
 * Builds the /fantasyweapons legion tree for summoning test legions by type and mode, and for
 * clearing them. A summon repeats the same spawn request up to the requested count and tallies
 * successes and members. It then picks a translated reply by how many spawns succeeded. Clear
 * hands the caller to the lifecycle handler and reports the number it removed.
 */
package com.example.mymod.command;

import com.example.mymod.kingarmor.legion.LegionLifecycleHandler;
import com.example.mymod.kingarmor.legion.LegionSpawnRequest;
import com.example.mymod.kingarmor.legion.LegionSpawner;
import com.example.mymod.kingarmor.legion.LegionType;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerPlayer;

public final class LegionCommand {
  /**
   * This is the upper bound of the count argument, so one command makes at most 30 spawn requests.
   */
  private static final int MAX_BULK_SUMMONS = 30;

  private LegionCommand() {}

  public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
    LiteralArgumentBuilder<CommandSourceStack> summon = Commands.m_82127_("summon");
    // Each legion type gets its own literal with commander and squad branches. The bare branch
    // spawns once, and the count branch takes 1 to 30. Each lambda captures the type of its own
    // iteration.
    for (LegionType type : LegionType.values()) {
      summon.then(Commands.m_82127_(type.id())
          .then(Commands.m_82127_("commander")
              .executes(context -> summon(context.getSource(), type,
                  LegionSpawnRequest.SpawnMode.COMMANDER, 1))
              .then(Commands.m_82129_("count", IntegerArgumentType.integer(1, MAX_BULK_SUMMONS))
                  .executes(context -> summon(context.getSource(), type,
                      LegionSpawnRequest.SpawnMode.COMMANDER,
                      IntegerArgumentType.getInteger(context, "count")))))
          .then(Commands.m_82127_("squad")
              .executes(context -> summon(context.getSource(), type,
                  LegionSpawnRequest.SpawnMode.SQUAD, 1))
              .then(Commands.m_82129_("count", IntegerArgumentType.integer(1, MAX_BULK_SUMMONS))
                  .executes(context -> summon(context.getSource(), type,
                      LegionSpawnRequest.SpawnMode.SQUAD,
                      IntegerArgumentType.getInteger(context, "count"))))));
    }

	    // The level-2 check sits on the root, so it covers summon and clear alike.
	    LiteralArgumentBuilder<CommandSourceStack> root = Commands.m_82127_("fantasyweapons")
	        .requires(src -> src.m_6761_(2))
	        .then(Commands.m_82127_("legion")
	            .then(summon)
	            .then(Commands.m_82127_("clear")
	                .executes(context -> clear(context.getSource()))));
	    dispatcher.register(root);
	  }

  private static int summon(CommandSourceStack source, LegionType type,
      LegionSpawnRequest.SpawnMode mode, int count) throws CommandSyntaxException {
    ServerPlayer player = source.m_81375_();
    int spawned = 0;
    int memberCount = 0;
    // Failed spawns are skipped and not retried, so fewer than count may succeed.
    for (int i = 0; i < count; i++) {
      LegionSpawner.SpawnResult result = LegionSpawner.spawn(LegionSpawnRequest.test(player, type, mode));
      if (!result.succeeded()) {
        continue;
      }
      spawned++;
      memberCount += result.memberCount();
    }
    // Only a total failure sends an error and returns 0. Any partial success still replies
    // normally.
    if (spawned == 0) {
      source.m_81352_(Component.m_237115_("command.fantasyweapons.legion.spawn_failed"));
      return 0;
    }
    MutableComponent commander = Component.m_237115_("entity.fantasyweapons.legion_commander." + type.id());
    // The mode's enum name is lower-cased into the key, so SQUAD gives
    // command.fantasyweapons.legion.mode.squad.
    MutableComponent modeName = Component.m_237115_(
        "command.fantasyweapons.legion.mode." + mode.name().toLowerCase());
    MutableComponent message;
    // Worked cases for count 5: all five succeeding uses summoned_multiple with 5, and three
    // succeeding uses summoned_partial with 3 of 5. Count 1 with one success uses the plain
    // summoned key.
    if (spawned == 1 && count == 1) {
      message = Component.m_237110_(
          "command.fantasyweapons.legion.summoned", commander, modeName, memberCount);
    } else if (spawned == count) {
      message = Component.m_237110_(
          "command.fantasyweapons.legion.summoned_multiple", commander, modeName, spawned, memberCount);
    } else {
      message = Component.m_237110_(
          "command.fantasyweapons.legion.summoned_partial", commander, modeName, spawned, count, memberCount);
    }
    Component finalMessage = message;
    // The reply is sent with true, unlike the Doria reports, which pass false.
    source.m_288197_(() -> finalMessage, true);
    // The result counts members, not legions: two squads of 4 members each return 8.
    return memberCount;
  }

  private static int clear(CommandSourceStack source) throws CommandSyntaxException {
    // The command result is however many legions the handler reports cleared, and that number is
    // also passed into the translated reply.
    int cleared = LegionLifecycleHandler.clearTestLegions(source.m_81375_());
    source.m_288197_(() -> Component.m_237110_(
        "command.fantasyweapons.legion.cleared", cleared), true);
    return cleared;
  }
}
