/*
 * Registers an operator command tree under "fwunsetting" with three kinds of node. The "king" node
 * starts a rehearsal at phase 0, each name in PHASES starts it at that name's index, and "next"
 * skips ahead. Each branch passes the command source's data to NewKingEncounterManager and hands
 * the returned Component back to the source.
 */
package com.example.mymod.kingarmor.boss;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Operator commands to start a rehearsal at a given phase or skip ahead. */
@Mod.EventBusSubscriber(modid = "fantasyweapons")
public final class UnsettingRehearsalCommands {
  private UnsettingRehearsalCommands() {}
  private static final String[] PHASES = {"man", "chosen", "calamity", "finale"};

  @SubscribeEvent
  public static void register(RegisterCommandsEvent event) {
    LiteralArgumentBuilder<CommandSourceStack> rehearsal = Commands.m_82127_("king").executes(c -> start(c, 0));
    // The per-iteration copy is needed because the lambda may only capture an effectively final
    // value, and the loop index changes.
    for (int i = 0; i < PHASES.length; i++) { int phase = i;
      rehearsal.then(Commands.m_82127_(PHASES[i]).executes(c -> start(c, phase))); }
    rehearsal.then(Commands.m_82127_("next").executes(c -> {
      Component m = NewKingEncounterManager.skipRehearsal(c.getSource().m_81375_());
      c.getSource().m_288197_(() -> m, false); return 1; }));
    event.getDispatcher().register(Commands.m_82127_("fwunsetting").requires(s -> s.m_6761_(2)).then(rehearsal));
  }

  /**
   * Each branch returns 1, whatever message the manager builds.
   */
  private static int start(CommandContext<CommandSourceStack> c, int phase) throws CommandSyntaxException {
    Component message = NewKingEncounterManager.startRehearsal(c.getSource().m_81375_(), phase);
    c.getSource().m_288197_(() -> message, false); return 1;
  }
}
