package com.example.mymod.kingarmor.boss;

import com.example.mymod.networking.EmberArenaActionPacket;
import com.mojang.authlib.GameProfile;

import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.GameProfileArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The {@code /fwarena} command. {@code /fwarena} opens the menu, {@code /fwarena join}
 * enters as a fighter, {@code /fwarena leave} forfeits. Admission reads the access gate
 * ({@link EmberArenaAccess#allowed}), a standing invite ({@link EmberArena#isInvited})
 * or presence in the arena. The {@code developers} / {@code revoke} pair is author-only
 * ({@link EmberArenaAccess#isAuthor}).
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons")
public final class EmberArenaCommands {
    /**
     * The class only holds the static command tree and its checks and is never created.
     */
    private EmberArenaCommands() {}

    /** Admit: a player on the access list, one with a standing invite, or one already
     *  present in the arena. */
    private static boolean admitted(CommandSourceStack s) {
        // Only a player source passes, so the console and command blocks never see /fwarena.
        // Brigadier checks this when the tree is sent to a client and again on execution.
        return s.m_81373_() instanceof ServerPlayer sp
                && (EmberArenaAccess.allowed(sp) || EmberArena.isInvited(sp.m_20148_())
                    || EmberArena.isPresent(sp.m_20148_()));
    }

    /** The developer-control commands are the author's only. */
    private static boolean author(CommandSourceStack s) {
        // A non-player source fails here too, so developers and revoke stay hidden from the
        // console.
        return s.m_81373_() instanceof ServerPlayer sp && EmberArenaAccess.isAuthor(sp);
    }

    @SubscribeEvent
    public static void onRegister(RegisterCommandsEvent event) {
        // Every subcommand first inherits the root's admitted check. Developers and revoke add the
        // author check on top, so an author who fails admitted cannot reach them either.
        event.getDispatcher().register(
                Commands.m_82127_("fwarena")
                        .requires(EmberArenaCommands::admitted)
                        .executes(ctx -> {
                            EmberArena.open(ctx.getSource().m_81375_());
                            return 1;
                        })
                        .then(Commands.m_82127_("join")
                                .executes(ctx -> EmberArena.join(ctx.getSource().m_81375_()) ? 1 : 0))
                        .then(Commands.m_82127_("leave")
                                .executes(ctx -> {
                                    // Leave goes through the same handler as the menu's action
                                    // packet, so the command and the menu share one forfeit path.
                                    EmberArena.handle(ctx.getSource().m_81375_(),
                                            EmberArenaActionPacket.of(EmberArenaActionPacket.Action.LEAVE));
                                    return 1;
                                }))
                        // /fwarena developers — lists who currently has developer access (author)
                        .then(Commands.m_82127_("developers").requires(EmberArenaCommands::author)
                                .executes(ctx -> {
                                    MinecraftServer srv = ctx.getSource().m_81377_();
                                    StringBuilder sb = new StringBuilder();
                                    for (UUID id : EmberArenaAccess.developers(srv)) {
                                        // Without a profile lookup, or when it has no name for an
                                        // id, the raw UUID is listed instead, so no developer is
                                        // dropped from the list.
                                        String name = srv.m_129927_() == null ? null
                                                : srv.m_129927_().m_11002_(id)
                                                        .map(GameProfile::getName).orElse(null);
                                        if (sb.length() > 0) sb.append(", ");
                                        sb.append(name == null ? id.toString() : name);
                                    }
                                    // "-" stands in when nobody has developer access, so the
                                    // message argument is never empty.
                                    ctx.getSource().m_288197_(() ->
                                            Component.m_237110_("message.fantasyweapons.ember_arena.developers",
                                                    sb.length() > 0 ? sb.toString() : "-"), false);
                                    return 1;
                                }))
                        // /fwarena revoke <player> — removes developer access (author)
                        .then(Commands.m_82127_("revoke").requires(EmberArenaCommands::author)
                                .then(Commands.m_82129_("player", GameProfileArgument.m_94584_())
                                        .executes(ctx -> {
                                            // Counts only players whose access was actually
                                            // removed. Zero means none of them held it, and the
                                            // command returns that count.
                                            int n = 0;
                                            for (var p : GameProfileArgument.m_94590_(ctx, "player")) {
                                                if (EmberArenaAccess.revoke(ctx.getSource().m_81377_(), p.getId())) n++;
                                                // resend the command tree to an online player so the change shows
                                                var online = ctx.getSource().m_81377_().m_6846_().m_11259_(p.getId());
                                                if (online != null) ctx.getSource().m_81377_().m_129892_()
                                                        .m_82095_(online);
                                            }
                                            // An effectively final copy so the message lambda can
                                            // capture the count.
                                            final int cleared = n;
                                            ctx.getSource().m_288197_(() ->
                                                    Component.m_237110_("message.fantasyweapons.ember_arena.revoked", cleared), false);
                                            return n;
                                        }))));
    }
}
