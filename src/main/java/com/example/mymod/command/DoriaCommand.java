/*
 * Registers a /doria command with two read-only reports over the world's consecration saved data:
 * status for one player and audit for all records. The requires clause passes level 2 to the
 * source check. Both handlers fetch the saved data from the server on every call instead of
 * caching it, and they only read it. Their output goes back to the caller as literal chat lines.
 */
package com.example.mymod.command;

import com.example.mymod.doria.DoriaConsecrationRecord;
import com.example.mymod.doria.DoriaConsecrationSavedData;
import com.example.mymod.doria.DoriaSanctuaryIndex;
import com.example.mymod.playerdata.PlayerData;
import com.example.mymod.playerdata.PlayerDataAccess;
import com.mojang.brigadier.CommandDispatcher;

import java.util.Comparator;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

public final class DoriaCommand {
  private DoriaCommand() {}

  /**
   * The requires clause sits on the root, so status, status <player> and audit share one check.
   * Bare status reports on the executing source's own player, and the player argument is resolved
   * through EntityArgument.
   */
  public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
    dispatcher.register(
        Commands.m_82127_("doria")
            .requires(stack -> stack.m_6761_(2))
            .then(Commands.m_82127_("status")
                .executes(context -> status(context.getSource(), context.getSource().m_81375_()))
                .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                    .executes(context -> status(
                        context.getSource(), EntityArgument.m_91474_(context, "player")))))
            .then(Commands.m_82127_("audit").executes(context -> audit(context.getSource()))));
  }

  private static int status(CommandSourceStack source, ServerPlayer player) {
    DoriaConsecrationSavedData saved = DoriaConsecrationSavedData.get(source.m_81377_());
    // A missing record becomes null, so each field below prints "none" (or 0 for revision) instead
    // of failing.
    DoriaConsecrationRecord record = saved.findByOwner(player.m_20148_()).orElse(null);
    // The summary comes from the player's own data, not the saved data, and is printed beside the
    // record id so the two can be compared. It prints "unavailable" when that data cannot be
    // resolved.
    PlayerData summary = PlayerDataAccess.get(player).resolve().orElse(null);
    // The pending count here is for this player only, while audit prints the count for the whole
    // world.
    source.m_288197_(() -> Component.m_237113_(
        "[Doria] " + player.m_36316_().getName()
            + " record=" + (record == null ? "none" : record.recordId())
            + " mode=" + (record == null ? "none" : record.mode())
            + " source=" + (record == null ? "none" : record.sourceRelicId())
            + " revision=" + (record == null ? 0L : record.revision())
            + " summary=" + (summary == null ? "unavailable" : summary.getDoriaActiveRecordId())
            + " pending=" + saved.pendingReturnCount(player.m_20148_())),
        false);
    return 1;
  }

  private static int audit(CommandSourceStack source) {
    DoriaConsecrationSavedData saved = DoriaConsecrationSavedData.get(source.m_81377_());
    // The version the data was loaded from is printed beside a fixed current value of 1.
    source.m_288197_(() -> Component.m_237113_(
        "[Doria] dataVersion=" + saved.loadedVersion()
            + " current=1"
            + " records=" + saved.records().size()
            + " indexedSanctuaries=" + DoriaSanctuaryIndex.get(source.m_81377_()).indexedRecordCount()
            + " pending=" + saved.pendingReturnCount()
            + " repairedOnLoad=" + saved.repairedEntries()),
        false);
    // Sorting by the string form of the record id keeps the one-line-per-record listing in the
    // same order on repeated audits.
    saved.records().stream()
        .sorted(Comparator.comparing(record -> record.recordId().toString()))
        .forEach(record -> source.m_288197_(() -> Component.m_237113_(
            "[Doria] " + record.recordId() + " owner=" + record.ownerName()
                + "/" + record.ownerId() + " mode=" + record.mode()
                + " source=" + record.sourceRelicId()
                + " revision=" + record.revision()),
            false));
    // The command result is the number of records, so it is 0 when none exist.
    return saved.records().size();
  }
}
