/*
 * Builds the mod's single Forge SimpleChannel and provides static helpers that send messages over
 * it. register() creates the channel and stores it in the static INSTANCE field. It then binds
 * each message class to five things: a numeric discriminator, a travel direction, a decoder, an
 * encoder, and a handler that Forge runs on the receiving side's main thread. Every send helper
 * reads INSTANCE, so register() has to run before any of them; until then INSTANCE is null and a
 * send throws a NullPointerException. Server-side code reaches clients through the
 * PacketDistributor helpers, and client-side code replies through sendToServer.
 */
package com.example.mymod.networking;

import com.example.mymod.Divine.WhiteAsh.UntaintedPacket;
import com.example.mymod.Divine.WhiteAsh.UntaintedTogglePacket;
import com.example.mymod.Divine.authority.AuthorityCastPacket;
import com.example.mymod.Divine.authority.AuthorityEventPacket;
import com.example.mymod.Divine.authority.AuthorityKeyPacket;
import com.example.mymod.Divine.authority.AuthorityStatePacket;
import com.example.mymod.Divine.authority.DaystarStatePacket;
import com.example.mymod.Divine.authority.DaystarTogglePacket;
import com.example.mymod.Divine.colossus.ColossusAttackPacket;
import com.example.mymod.Divine.colossus.ColossusBoardPacket;
import com.example.mymod.Divine.colossus.ColossusPacket;
import com.example.mymod.RebirthSword.RebirthPackets;
import com.example.mymod.baoshi.BaoshiProgressPacket;
import com.example.mymod.baoshi.BaoshiSyncPacket;
import com.example.mymod.dragontongue.DragonHearPackets;
import com.example.mymod.dragontongue.DragonPackets;
import com.example.mymod.gentleman.GentlemanActionPacket;
import com.example.mymod.gentleman.GentlemanLinePacket;
import com.example.mymod.gentleman.GentlemanLobbyPacket;
import com.example.mymod.gentleman.GentlemanStatePacket;
import com.example.mymod.gentleman.GentlemanTrialPacket;
import com.example.mymod.gentleman.lance.LancePackets;
import com.example.mymod.gentleman.reward.GentlemanShopPurchasePacket;
import com.example.mymod.gentleman.reward.GentlemanShopSnapshotPacket;
import com.example.mymod.glaive.GlaivePackets;
import com.example.mymod.kingarmor.boss.court.CourtBubblePacket;
import com.example.mymod.kingarmor.boss.court.CourtReplyPacket;
import com.example.mymod.kingarmor.boss.court.CourtScenePacket;
import com.example.mymod.mall.ConscienceMallPacket;
import com.example.mymod.mount.MountKeyPacket;
import com.example.mymod.mount.MountStatePacket;
import com.example.mymod.piano.PianoPackets;
import com.example.mymod.siegebreaker.SiegebreakerPackets;
import com.example.mymod.title.TitleNamePacket;
import com.example.mymod.trident.JudgmentPackets;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * Every member is static. The class holds one shared channel reference and the helpers that send
 * through it, with no per-instance state.
 */
public class ModMessages {
    /**
     * This string is announced to the other side during the login handshake, and both sides check
     * it by exact string equality. The discriminators below are positional ids on the wire. Any of
     * these changes should therefore come with a new string here: renumbering, adding or removing
     * a message, or changing a message's field layout. Peers with different strings then refuse
     * each other at login, instead of decoding bytes with the wrong class.
     */
    private static final String PROTOCOL_VERSION = "7.4";
    /**
     * Stays null until register() assigns it, and is not final because a method sets it. The
     * helpers below dereference it without a null check, so a send made before registration throws
     * a NullPointerException rather than being silently dropped.
     */
    private static SimpleChannel INSTANCE;

    /**
     * Must run with this same code on both the logical client and the logical server. Each side
     * builds its own id-to-class table from these calls, and the two only interoperate when the
     * tables match. A second call would ask NetworkRegistry for an already registered channel
     * name, which Forge refuses with an exception, so this belongs in one-time setup.
     */
    public static void register() {
        // The client and server match channels by the namespace and path given here. Both
        // accepted-version predicates are PROTOCOL_VERSION::equals, so a peer announcing any other
        // string is refused. A peer that lacks this channel altogether reports a marker value that
        // also fails the equality test, so a connection to a side without this channel is refused
        // too.
        SimpleChannel channel = NetworkRegistry.ChannelBuilder
                .named(new ResourceLocation("fantasyweapons", "messages"))
                .networkProtocolVersion(() -> PROTOCOL_VERSION)
                .clientAcceptedVersions(PROTOCOL_VERSION::equals)
                .serverAcceptedVersions(PROTOCOL_VERSION::equals)
                .simpleChannel();
        // The registrations below go through the local variable. INSTANCE refers to the same
        // channel object, so every message added after this line can be sent through the static
        // helpers once register() returns.
        INSTANCE = channel;

        // Every registration below follows this shape. The integer is the discriminator written
        // ahead of the payload, so both sides can pick the right decoder. The direction names the
        // side allowed to receive the message. decoder turns a FriendlyByteBuf into a new message;
        // here that is the class's buffer-taking constructor. encoder writes an existing message
        // into a buffer. Both must handle the same fields in the same order, or every later field
        // is misread.
        channel.messageBuilder(AuthorityEventPacket.class, 0, NetworkDirection.PLAY_TO_CLIENT)
                .decoder(AuthorityEventPacket::new)
                .encoder(AuthorityEventPacket::encode)
                .consumerMainThread(AuthorityEventPacket::handle)
                .add();

        // consumerMainThread wraps handle so that Forge queues it onto the receiving side's main
        // game thread and marks the packet as handled itself. Handlers therefore need no
        // setPacketHandled call, and they get the message plus the context supplier. Decoding has
        // already finished on the network thread by then, so decoders should only read the buffer
        // and leave world access to the handler.
        channel.messageBuilder(ColossusPacket.class, 1, NetworkDirection.PLAY_TO_CLIENT)
                .decoder(ColossusPacket::new)
                .encoder(ColossusPacket::encode)
                .consumerMainThread(ColossusPacket::handle)
                .add();

        // ColossusBoardPacket and the attack message after it travel PLAY_TO_SERVER. They are sent
        // with sendToServer, their handlers run on the server thread, and the context there
        // carries the sending ServerPlayer. Forge rejects a message that arrives against its
        // registered direction, so the direction given here must match the side that calls the
        // helper.
        channel.messageBuilder(ColossusBoardPacket.class, 2, NetworkDirection.PLAY_TO_SERVER)
                .decoder(ColossusBoardPacket::new)
                .encoder(ColossusBoardPacket::encode)
                .consumerMainThread(ColossusBoardPacket::handle)
                .add();

        channel.messageBuilder(ColossusAttackPacket.class, 3, NetworkDirection.PLAY_TO_SERVER)
                .decoder(ColossusAttackPacket::new)
                .encoder(ColossusAttackPacket::encode)
                .consumerMainThread(ColossusAttackPacket::handle)
                .add();

        // In this opening block, ids 2 to 5 go to the server, while 0, 1 and 6 to 8 go to clients.
        // Ids are not grouped by direction anywhere in this method. The direction argument, not
        // the number, decides whether a message belongs with sendToServer or with a to-client
        // helper.
        channel.messageBuilder(AuthorityKeyPacket.class, 4, NetworkDirection.PLAY_TO_SERVER)
                .decoder(AuthorityKeyPacket::new)
                .encoder(AuthorityKeyPacket::encode)
                .consumerMainThread(AuthorityKeyPacket::handle)
                .add();

        channel.messageBuilder(DaystarTogglePacket.class, 5, NetworkDirection.PLAY_TO_SERVER)
                .decoder(DaystarTogglePacket::new)
                .encoder(DaystarTogglePacket::encode)
                .consumerMainThread(DaystarTogglePacket::handle)
                .add();

        // This message and the next two are client-bound, like id 0 at the top. The server picks
        // their audience through one of the PacketDistributor helpers at the bottom of the class,
        // and the client decodes and handles them.
        channel.messageBuilder(AuthorityStatePacket.class, 6, NetworkDirection.PLAY_TO_CLIENT)
                .decoder(AuthorityStatePacket::new)
                .encoder(AuthorityStatePacket::encode)
                .consumerMainThread(AuthorityStatePacket::handle)
                .add();

        channel.messageBuilder(AuthorityCastPacket.class, 7, NetworkDirection.PLAY_TO_CLIENT)
                .decoder(AuthorityCastPacket::new)
                .encoder(AuthorityCastPacket::encode)
                .consumerMainThread(AuthorityCastPacket::handle)
                .add();

        channel.messageBuilder(DaystarStatePacket.class, 8, NetworkDirection.PLAY_TO_CLIENT)
                .decoder(DaystarStatePacket::new)
                .encoder(DaystarStatePacket::encode)
                .consumerMainThread(DaystarStatePacket::handle)
                .add();

        // GentlemanActionPacket is the only server-bound message among ids 9 to 13; ids 10 to 13
        // are client-bound. All five classes come from the imported gentleman package and use
        // encode as their encoder.
        channel.messageBuilder(GentlemanActionPacket.class, 9, NetworkDirection.PLAY_TO_SERVER)
                .decoder(GentlemanActionPacket::new)
                .encoder(GentlemanActionPacket::encode)
                .consumerMainThread(GentlemanActionPacket::handle)
                .add();

        channel.messageBuilder(GentlemanLinePacket.class, 10, NetworkDirection.PLAY_TO_CLIENT)
                .decoder(GentlemanLinePacket::new)
                .encoder(GentlemanLinePacket::encode)
                .consumerMainThread(GentlemanLinePacket::handle)
                .add();

        channel.messageBuilder(GentlemanTrialPacket.class, 11, NetworkDirection.PLAY_TO_CLIENT)
                .decoder(GentlemanTrialPacket::new)
                .encoder(GentlemanTrialPacket::encode)
                .consumerMainThread(GentlemanTrialPacket::handle)
                .add();

        channel.messageBuilder(GentlemanStatePacket.class, 12, NetworkDirection.PLAY_TO_CLIENT)
                .decoder(GentlemanStatePacket::new)
                .encoder(GentlemanStatePacket::encode)
                .consumerMainThread(GentlemanStatePacket::handle)
                .add();

        channel.messageBuilder(GentlemanLobbyPacket.class, 13, NetworkDirection.PLAY_TO_CLIENT)
                .decoder(GentlemanLobbyPacket::new)
                .encoder(GentlemanLobbyPacket::encode)
                .consumerMainThread(GentlemanLobbyPacket::handle)
                .add();

        // BaoshiSyncPacket is the last message here whose class comes from an import before the
        // nested-type and court blocks further down. Its companion BaoshiProgressPacket is
        // registered much later as id 164, so related classes do not sit at adjacent ids.
        channel.messageBuilder(BaoshiSyncPacket.class, 14, NetworkDirection.PLAY_TO_CLIENT)
                .decoder(BaoshiSyncPacket::new)
                .encoder(BaoshiSyncPacket::encode)
                .consumerMainThread(BaoshiSyncPacket::handle)
                .add();

        // PlayEffectPacket has no import. Under Java's name resolution it therefore names a class
        // in com.example.mymod.networking, as does every other unimported packet class in this
        // method. Its encoder is toBytes rather than encode. The builder only needs a method
        // reference taking the message and a FriendlyByteBuf, so either name works as long as it
        // writes exactly what the constructor reads.
        channel.messageBuilder(PlayEffectPacket.class, 15, NetworkDirection.PLAY_TO_CLIENT)
                .decoder(PlayEffectPacket::new)
                .encoder(PlayEffectPacket::toBytes)
                .consumerMainThread(PlayEffectPacket::handle)
                .add();

        channel.messageBuilder(GrandJudgmentVisualPacket.class, 16, NetworkDirection.PLAY_TO_CLIENT)
                .decoder(GrandJudgmentVisualPacket::new)
                .encoder(GrandJudgmentVisualPacket::toBytes)
                .consumerMainThread(GrandJudgmentVisualPacket::handle)
                .add();

        // Ids 17 and 18 form a pair that runs in opposite directions. The client-bound message is
        // registered first, and the server-bound one right after it. Nothing ties the two together
        // except their registrations, so each needs its own handler logic on its receiving side.
        channel.messageBuilder(OpenLegacyChoiceGuiPacket.class, 17, NetworkDirection.PLAY_TO_CLIENT)
                .decoder(OpenLegacyChoiceGuiPacket::new)
                .encoder(OpenLegacyChoiceGuiPacket::toBytes)
                .consumerMainThread(OpenLegacyChoiceGuiPacket::handle)
                .add();

        channel.messageBuilder(PlayerChoseLegacyPacket.class, 18, NetworkDirection.PLAY_TO_SERVER)
                .decoder(PlayerChoseLegacyPacket::new)
                .encoder(PlayerChoseLegacyPacket::toBytes)
                .consumerMainThread(PlayerChoseLegacyPacket::handle)
                .add();

        // ConscienceMallPacket is imported from the mall package, yet it uses toBytes like its
        // same-package neighbours. The encoder name varies by class, not by package, so check the
        // class itself before assuming which method writes its payload.
        channel.messageBuilder(ConscienceMallPacket.class, 19, NetworkDirection.PLAY_TO_SERVER)
                .decoder(ConscienceMallPacket::new)
                .encoder(ConscienceMallPacket::toBytes)
                .consumerMainThread(ConscienceMallPacket::handle)
                .add();

        // Ids 20 to 26 all travel PLAY_TO_CLIENT. Each can be delivered by any of the to-client
        // helpers, and its handler runs on the client's main thread after decoding.
        channel.messageBuilder(SyncDotToClientPacket.class, 20, NetworkDirection.PLAY_TO_CLIENT)
                .decoder(SyncDotToClientPacket::new)
                .encoder(SyncDotToClientPacket::toBytes)
                .consumerMainThread(SyncDotToClientPacket::handle)
                .add();

        channel.messageBuilder(GazeShowPacket.class, 21, NetworkDirection.PLAY_TO_CLIENT)
                .decoder(GazeShowPacket::new)
                .encoder(GazeShowPacket::toBytes)
                .consumerMainThread(GazeShowPacket::handle)
                .add();

        channel.messageBuilder(SyncErosionLevelToClientPacket.class, 22, NetworkDirection.PLAY_TO_CLIENT)
                .decoder(SyncErosionLevelToClientPacket::new)
                .encoder(SyncErosionLevelToClientPacket::toBytes)
                .consumerMainThread(SyncErosionLevelToClientPacket::handle)
                .add();

        channel.messageBuilder(BingJieEffectPacket.class, 23, NetworkDirection.PLAY_TO_CLIENT)
                .decoder(BingJieEffectPacket::new)
                .encoder(BingJieEffectPacket::toBytes)
                .consumerMainThread(BingJieEffectPacket::handle)
                .add();

        channel.messageBuilder(SyncAscendedStatePacket.class, 24, NetworkDirection.PLAY_TO_CLIENT)
                .decoder(SyncAscendedStatePacket::new)
                .encoder(SyncAscendedStatePacket::toBytes)
                .consumerMainThread(SyncAscendedStatePacket::handle)
                .add();

        channel.messageBuilder(GefaFeedbackPacket.class, 25, NetworkDirection.PLAY_TO_CLIENT)
                .decoder(GefaFeedbackPacket::new)
                .encoder(GefaFeedbackPacket::toBytes)
                .consumerMainThread(GefaFeedbackPacket::handle)
                .add();

        channel.messageBuilder(SyncMengZhaoStatePacket.class, 26, NetworkDirection.PLAY_TO_CLIENT)
                .decoder(SyncMengZhaoStatePacket::new)
                .encoder(SyncMengZhaoStatePacket::toBytes)
                .consumerMainThread(SyncMengZhaoStatePacket::handle)
                .add();

        // YingJieSkillPacket is server-bound. Classes sharing the YingJie prefix are spread across
        // ids 27, 39, 40, 75 to 77 and 135, so searching by id range does not find all of them.
        channel.messageBuilder(YingJieSkillPacket.class, 27, NetworkDirection.PLAY_TO_SERVER)
                .decoder(YingJieSkillPacket::new)
                .encoder(YingJieSkillPacket::toBytes)
                .consumerMainThread(YingJieSkillPacket::handle)
                .add();

        channel.messageBuilder(TriggerAfterimageEffectPacket.class, 28, NetworkDirection.PLAY_TO_CLIENT)
                .decoder(TriggerAfterimageEffectPacket::new)
                .encoder(TriggerAfterimageEffectPacket::toBytes)
                .consumerMainThread(TriggerAfterimageEffectPacket::handle)
                .add();

        // The glide pair runs in opposite directions: id 29 goes from client to server, and id 30
        // goes from server to client. Each class has its own decoder and encoder, so a field added
        // to one does not change the other's wire layout.
        channel.messageBuilder(UpdateGlideStatePacket.class, 29, NetworkDirection.PLAY_TO_SERVER)
                .decoder(UpdateGlideStatePacket::new)
                .encoder(UpdateGlideStatePacket::toBytes)
                .consumerMainThread(UpdateGlideStatePacket::handle)
                .add();

        channel.messageBuilder(SyncGlideStatePacket.class, 30, NetworkDirection.PLAY_TO_CLIENT)
                .decoder(SyncGlideStatePacket::new)
                .encoder(SyncGlideStatePacket::toBytes)
                .consumerMainThread(SyncGlideStatePacket::handle)
                .add();

        // Ids 31 to 36 alternate direction: the odd ids travel PLAY_TO_SERVER and the even ids
        // PLAY_TO_CLIENT. Inserting a message into this run would shift nothing only if it takes a
        // free id. Reusing or renumbering any of these ids changes the wire mapping and calls for
        // a new PROTOCOL_VERSION.
        channel.messageBuilder(RequestLootPacket.class, 31, NetworkDirection.PLAY_TO_SERVER)
                .decoder(RequestLootPacket::new)
                .encoder(RequestLootPacket::toBytes)
                .consumerMainThread(RequestLootPacket::handle)
                .add();

        channel.messageBuilder(SendLootResultPacket.class, 32, NetworkDirection.PLAY_TO_CLIENT)
                .decoder(SendLootResultPacket::new)
                .encoder(SendLootResultPacket::toBytes)
                .consumerMainThread(SendLootResultPacket::handle)
                .add();

        channel.messageBuilder(RequestLootPoolSyncPacket.class, 33, NetworkDirection.PLAY_TO_SERVER)
                .decoder(RequestLootPoolSyncPacket::new)
                .encoder(RequestLootPoolSyncPacket::toBytes)
                .consumerMainThread(RequestLootPoolSyncPacket::handle)
                .add();

        channel.messageBuilder(SyncLootPoolsPacket.class, 34, NetworkDirection.PLAY_TO_CLIENT)
                .decoder(SyncLootPoolsPacket::new)
                .encoder(SyncLootPoolsPacket::toBytes)
                .consumerMainThread(SyncLootPoolsPacket::handle)
                .add();

        channel.messageBuilder(LootWarehouseActionPacket.class, 35, NetworkDirection.PLAY_TO_SERVER)
                .decoder(LootWarehouseActionPacket::new)
                .encoder(LootWarehouseActionPacket::toBytes)
                .consumerMainThread(LootWarehouseActionPacket::handle)
                .add();

        channel.messageBuilder(LootWarehouseFeedbackPacket.class, 36, NetworkDirection.PLAY_TO_CLIENT)
                .decoder(LootWarehouseFeedbackPacket::new)
                .encoder(LootWarehouseFeedbackPacket::toBytes)
                .consumerMainThread(LootWarehouseFeedbackPacket::handle)
                .add();

        // WorldEffectPacket and SyncApotheosisPathPacket are client-bound. They are the last two
        // registrations before the payload-free server-bound message at id 39.
        channel.messageBuilder(WorldEffectPacket.class, 37, NetworkDirection.PLAY_TO_CLIENT)
                .decoder(WorldEffectPacket::new)
                .encoder(WorldEffectPacket::toBytes)
                .consumerMainThread(WorldEffectPacket::handle)
                .add();

        channel.messageBuilder(SyncApotheosisPathPacket.class, 38, NetworkDirection.PLAY_TO_CLIENT)
                .decoder(SyncApotheosisPathPacket::new)
                .encoder(SyncApotheosisPathPacket::toBytes)
                .consumerMainThread(SyncApotheosisPathPacket::handle)
                .add();

        // This packet carries no payload, so the encoder writes nothing.
        channel.messageBuilder(YingJieAttackPacket.class, 39, NetworkDirection.PLAY_TO_SERVER)
                .decoder(YingJieAttackPacket::new)
                .encoder((packet, buffer) -> {})
                .consumerMainThread(YingJieAttackPacket::handle)
                .add();

        // The registration just above uses a lambda encoder that writes nothing, so its decoder
        // constructor must read nothing either. If fields are ever added to YingJieAttackPacket,
        // that empty lambda must be replaced with one that writes them. Otherwise the receiver
        // reads bytes that were never sent. YingJieComboVisualPacket, registered here, uses an
        // ordinary toBytes encoder.
        channel.messageBuilder(YingJieComboVisualPacket.class, 40, NetworkDirection.PLAY_TO_CLIENT)
                .decoder(YingJieComboVisualPacket::new)
                .encoder(YingJieComboVisualPacket::toBytes)
                .consumerMainThread(YingJieComboVisualPacket::handle)
                .add();

        // CelestialRiftAttackPacket at id 41 goes to the server, and ids 42 and 43 come back to
        // clients. A client-bound CelestialRiftIaiPacket appears much later at id 173.
        channel.messageBuilder(CelestialRiftAttackPacket.class, 41, NetworkDirection.PLAY_TO_SERVER)
                .decoder(CelestialRiftAttackPacket::new)
                .encoder(CelestialRiftAttackPacket::toBytes)
                .consumerMainThread(CelestialRiftAttackPacket::handle)
                .add();

        channel.messageBuilder(CelestialRiftAnimationPacket.class, 42, NetworkDirection.PLAY_TO_CLIENT)
                .decoder(CelestialRiftAnimationPacket::new)
                .encoder(CelestialRiftAnimationPacket::toBytes)
                .consumerMainThread(CelestialRiftAnimationPacket::handle)
                .add();

        channel.messageBuilder(CelestialRiftVisualPacket.class, 43, NetworkDirection.PLAY_TO_CLIENT)
                .decoder(CelestialRiftVisualPacket::new)
                .encoder(CelestialRiftVisualPacket::toBytes)
                .consumerMainThread(CelestialRiftVisualPacket::handle)
                .add();

        // Ids 44 to 46 are client-bound. SyncStasisDataPacket at 46 and StasisFieldPacket at 174
        // are different classes with different encoder names, toBytes and encode, each registered
        // under its own id.
        channel.messageBuilder(SyncStepHeightPacket.class, 44, NetworkDirection.PLAY_TO_CLIENT)
                .decoder(SyncStepHeightPacket::new)
                .encoder(SyncStepHeightPacket::toBytes)
                .consumerMainThread(SyncStepHeightPacket::handle)
                .add();

        channel.messageBuilder(StarlightDodgePacket.class, 45, NetworkDirection.PLAY_TO_CLIENT)
                .decoder(StarlightDodgePacket::new)
                .encoder(StarlightDodgePacket::toBytes)
                .consumerMainThread(StarlightDodgePacket::handle)
                .add();

        channel.messageBuilder(SyncStasisDataPacket.class, 46, NetworkDirection.PLAY_TO_CLIENT)
                .decoder(SyncStasisDataPacket::new)
                .encoder(SyncStasisDataPacket::toBytes)
                .consumerMainThread(SyncStasisDataPacket::handle)
                .add();

        // Ids 47 and 48 are both server-bound. Id 49 is client-bound, and a client-bound
        // SuperlightVisualPacket is registered later at 134. A handler for 47 or 48 runs on the
        // server main thread with the sending player available from the context.
        channel.messageBuilder(SuperlightLockPacket.class, 47, NetworkDirection.PLAY_TO_SERVER)
                .decoder(SuperlightLockPacket::new)
                .encoder(SuperlightLockPacket::toBytes)
                .consumerMainThread(SuperlightLockPacket::handle)
                .add();

        channel.messageBuilder(SuperlightFireVolleyPacket.class, 48, NetworkDirection.PLAY_TO_SERVER)
                .decoder(SuperlightFireVolleyPacket::new)
                .encoder(SuperlightFireVolleyPacket::toBytes)
                .consumerMainThread(SuperlightFireVolleyPacket::handle)
                .add();

        channel.messageBuilder(SyncRadiancePacket.class, 49, NetworkDirection.PLAY_TO_CLIENT)
                .decoder(SyncRadiancePacket::new)
                .encoder(SyncRadiancePacket::toBytes)
                .consumerMainThread(SyncRadiancePacket::handle)
                .add();

        // SyncHymnStatePacket travels PLAY_TO_SERVER, although other classes with a Sync prefix in
        // this method are client-bound. The direction argument decides which side sends it:
        // sendToServer is the only matching helper here.
        channel.messageBuilder(SyncHymnStatePacket.class, 50, NetworkDirection.PLAY_TO_SERVER)
                .decoder(SyncHymnStatePacket::new)
                .encoder(SyncHymnStatePacket::toBytes)
                .consumerMainThread(SyncHymnStatePacket::handle)
                .add();

        // PerformDashPacket at id 51 is server-bound and SyncDecoyPacket at 52 is client-bound.
        // Neighbouring ids with opposite directions are common throughout this method.
        channel.messageBuilder(PerformDashPacket.class, 51, NetworkDirection.PLAY_TO_SERVER)
                .decoder(PerformDashPacket::new)
                .encoder(PerformDashPacket::toBytes)
                .consumerMainThread(PerformDashPacket::handle)
                .add();

        channel.messageBuilder(SyncDecoyPacket.class, 52, NetworkDirection.PLAY_TO_CLIENT)
                .decoder(SyncDecoyPacket::new)
                .encoder(SyncDecoyPacket::toBytes)
                .consumerMainThread(SyncDecoyPacket::handle)
                .add();

        // Ids 53 to 55 are three server-bound messages in a row, all encoded with toBytes. Their
        // handlers run on the server main thread, so any state they change is touched on the same
        // thread as the rest of the game logic.
        channel.messageBuilder(LoneKingAuraTogglePacket.class, 53, NetworkDirection.PLAY_TO_SERVER)
                .decoder(LoneKingAuraTogglePacket::new)
                .encoder(LoneKingAuraTogglePacket::toBytes)
                .consumerMainThread(LoneKingAuraTogglePacket::handle)
                .add();

        channel.messageBuilder(WatcherNightVisionTogglePacket.class, 54, NetworkDirection.PLAY_TO_SERVER)
                .decoder(WatcherNightVisionTogglePacket::new)
                .encoder(WatcherNightVisionTogglePacket::toBytes)
                .consumerMainThread(WatcherNightVisionTogglePacket::handle)
                .add();

        channel.messageBuilder(LilithBlessingTogglePacket.class, 55, NetworkDirection.PLAY_TO_SERVER)
                .decoder(LilithBlessingTogglePacket::new)
                .encoder(LilithBlessingTogglePacket::toBytes)
                .consumerMainThread(LilithBlessingTogglePacket::handle)
                .add();

        // Dimensional Codex / concept-deconstruction / void walker quest packets
        channel.messageBuilder(SyncPlayerDataPacket.class, 56, NetworkDirection.PLAY_TO_CLIENT)
                .decoder(SyncPlayerDataPacket::new)
                .encoder(SyncPlayerDataPacket::toBytes)
                .consumerMainThread(SyncPlayerDataPacket::handle)
                .add();

        // OpenCodexPacket at 57 is client-bound, while ids 58 to 60 are server-bound. Together
        // with SyncPlayerDataPacket at 56, they form the block labelled by the comment above.
        channel.messageBuilder(OpenCodexPacket.class, 57, NetworkDirection.PLAY_TO_CLIENT)
                .decoder(OpenCodexPacket::new)
                .encoder(OpenCodexPacket::toBytes)
                .consumerMainThread(OpenCodexPacket::handle)
                .add();

        channel.messageBuilder(RevealCodexEntryPacket.class, 58, NetworkDirection.PLAY_TO_SERVER)
                .decoder(RevealCodexEntryPacket::new)
                .encoder(RevealCodexEntryPacket::toBytes)
                .consumerMainThread(RevealCodexEntryPacket::handle)
                .add();

        channel.messageBuilder(ConceptDeconstructionActionPacket.class, 59, NetworkDirection.PLAY_TO_SERVER)
                .decoder(ConceptDeconstructionActionPacket::new)
                .encoder(ConceptDeconstructionActionPacket::toBytes)
                .consumerMainThread(ConceptDeconstructionActionPacket::handle)
                .add();

        channel.messageBuilder(VoidWalkerReturnPacket.class, 60, NetworkDirection.PLAY_TO_SERVER)
                .decoder(VoidWalkerReturnPacket::new)
                .encoder(VoidWalkerReturnPacket::toBytes)
                .consumerMainThread(VoidWalkerReturnPacket::handle)
                .add();

        // The army standard pair puts the client-bound message first at 61 and the server-bound
        // one at 62. Ids 63 to 68 after it are all client-bound.
        channel.messageBuilder(OpenArmyStandardScreenPacket.class, 61, NetworkDirection.PLAY_TO_CLIENT)
                .decoder(OpenArmyStandardScreenPacket::new)
                .encoder(OpenArmyStandardScreenPacket::toBytes)
                .consumerMainThread(OpenArmyStandardScreenPacket::handle)
                .add();

        channel.messageBuilder(ArmyStandardActionPacket.class, 62, NetworkDirection.PLAY_TO_SERVER)
                .decoder(ArmyStandardActionPacket::new)
                .encoder(ArmyStandardActionPacket::toBytes)
                .consumerMainThread(ArmyStandardActionPacket::handle)
                .add();

        channel.messageBuilder(TriggerMamasBagPacket.class, 63, NetworkDirection.PLAY_TO_CLIENT)
                .decoder(TriggerMamasBagPacket::new)
                .encoder(TriggerMamasBagPacket::toBytes)
                .consumerMainThread(TriggerMamasBagPacket::handle)
                .add();

        channel.messageBuilder(TriggerMagicalCirclePacket.class, 64, NetworkDirection.PLAY_TO_CLIENT)
                .decoder(TriggerMagicalCirclePacket::new)
                .encoder(TriggerMagicalCirclePacket::toBytes)
                .consumerMainThread(TriggerMagicalCirclePacket::handle)
                .add();

        channel.messageBuilder(SyncGodformFlightPacket.class, 65, NetworkDirection.PLAY_TO_CLIENT)
                .decoder(SyncGodformFlightPacket::new)
                .encoder(SyncGodformFlightPacket::toBytes)
                .consumerMainThread(SyncGodformFlightPacket::handle)
                .add();

        channel.messageBuilder(SyncLegionIdentityPacket.class, 66, NetworkDirection.PLAY_TO_CLIENT)
                .decoder(SyncLegionIdentityPacket::new)
                .encoder(SyncLegionIdentityPacket::toBytes)
                .consumerMainThread(SyncLegionIdentityPacket::handle)
                .add();

        channel.messageBuilder(LegionSocialVisualPacket.class, 67, NetworkDirection.PLAY_TO_CLIENT)
                .decoder(LegionSocialVisualPacket::new)
                .encoder(LegionSocialVisualPacket::toBytes)
                .consumerMainThread(LegionSocialVisualPacket::handle)
                .add();

        channel.messageBuilder(MeteorFallSoundPacket.class, 68, NetworkDirection.PLAY_TO_CLIENT)
                .decoder(MeteorFallSoundPacket::new)
                .encoder(MeteorFallSoundPacket::toBytes)
                .consumerMainThread(MeteorFallSoundPacket::handle)
                .add();

        // BlazingSunLeapPacket is the one server-bound message among ids 63 to 74; every other id
        // in that range is client-bound.
        channel.messageBuilder(BlazingSunLeapPacket.class, 69, NetworkDirection.PLAY_TO_SERVER)
                .decoder(BlazingSunLeapPacket::new)
                .encoder(BlazingSunLeapPacket::toBytes)
                .consumerMainThread(BlazingSunLeapPacket::handle)
                .add();

        channel.messageBuilder(LeylineFootfallPacket.class, 70, NetworkDirection.PLAY_TO_CLIENT)
                .decoder(LeylineFootfallPacket::new)
                .encoder(LeylineFootfallPacket::toBytes)
                .consumerMainThread(LeylineFootfallPacket::handle)
                .add();

        channel.messageBuilder(OchokochiShockwaveVisualPacket.class, 71, NetworkDirection.PLAY_TO_CLIENT)
                .decoder(OchokochiShockwaveVisualPacket::new)
                .encoder(OchokochiShockwaveVisualPacket::toBytes)
                .consumerMainThread(OchokochiShockwaveVisualPacket::handle)
                .add();

        channel.messageBuilder(GoldenRushVisualPacket.class, 72, NetworkDirection.PLAY_TO_CLIENT)
                .decoder(GoldenRushVisualPacket::new)
                .encoder(GoldenRushVisualPacket::toBytes)
                .consumerMainThread(GoldenRushVisualPacket::handle)
                .add();

        channel.messageBuilder(CelestialMarkVisualPacket.class, 73, NetworkDirection.PLAY_TO_CLIENT)
                .decoder(CelestialMarkVisualPacket::new)
                .encoder(CelestialMarkVisualPacket::toBytes)
                .consumerMainThread(CelestialMarkVisualPacket::handle)
                .add();

        channel.messageBuilder(CelestialDownfallHudStatePacket.class, 74, NetworkDirection.PLAY_TO_CLIENT)
                .decoder(CelestialDownfallHudStatePacket::new)
                .encoder(CelestialDownfallHudStatePacket::toBytes)
                .consumerMainThread(CelestialDownfallHudStatePacket::handle)
                .add();

        // YingJieAscensionActionPacket at 75 goes to the server. Ids 76 and 77, with the same
        // prefix, go back to clients.
        channel.messageBuilder(YingJieAscensionActionPacket.class, 75, NetworkDirection.PLAY_TO_SERVER)
                .decoder(YingJieAscensionActionPacket::new)
                .encoder(YingJieAscensionActionPacket::toBytes)
                .consumerMainThread(YingJieAscensionActionPacket::handle)
                .add();

        channel.messageBuilder(SyncYingJieAscensionPacket.class, 76, NetworkDirection.PLAY_TO_CLIENT)
                .decoder(SyncYingJieAscensionPacket::new)
                .encoder(SyncYingJieAscensionPacket::toBytes)
                .consumerMainThread(SyncYingJieAscensionPacket::handle)
                .add();

        channel.messageBuilder(YingJieAscensionVisualPacket.class, 77, NetworkDirection.PLAY_TO_CLIENT)
                .decoder(YingJieAscensionVisualPacket::new)
                .encoder(YingJieAscensionVisualPacket::toBytes)
                .consumerMainThread(YingJieAscensionVisualPacket::handle)
                .add();

        // The lobby pair has the snapshot at 78 going to clients and the action at 79 going to the
        // server. A client-bound EmberThroneTimerPacket is registered separately at 141.
        channel.messageBuilder(EmberThroneLobbySnapshotPacket.class, 78, NetworkDirection.PLAY_TO_CLIENT)
                .decoder(EmberThroneLobbySnapshotPacket::new)
                .encoder(EmberThroneLobbySnapshotPacket::toBytes)
                .consumerMainThread(EmberThroneLobbySnapshotPacket::handle)
                .add();

        channel.messageBuilder(EmberThroneLobbyActionPacket.class, 79, NetworkDirection.PLAY_TO_SERVER)
                .decoder(EmberThroneLobbyActionPacket::new)
                .encoder(EmberThroneLobbyActionPacket::toBytes)
                .consumerMainThread(EmberThroneLobbyActionPacket::handle)
                .add();

        // CourtScenePacket and CourtReplyPacket come from the imported kingarmor.boss.court
        // package and use encode. Id 80 is client-bound and 81 is server-bound. CourtBubblePacket
        // from the same package sits far away at 115, and CourtFinalePacket, which has no import,
        // is at 179.
        channel.messageBuilder(CourtScenePacket.class, 80, NetworkDirection.PLAY_TO_CLIENT)
                .decoder(CourtScenePacket::new)
                .encoder(CourtScenePacket::encode)
                .consumerMainThread(CourtScenePacket::handle)
                .add();

        channel.messageBuilder(CourtReplyPacket.class, 81, NetworkDirection.PLAY_TO_SERVER)
                .decoder(CourtReplyPacket::new)
                .encoder(CourtReplyPacket::encode)
                .consumerMainThread(CourtReplyPacket::handle)
                .add();

        // The shop classes come from the imported gentleman.reward package. The snapshot at 82 is
        // client-bound and the purchase at 83 is server-bound.
        channel.messageBuilder(GentlemanShopSnapshotPacket.class, 82, NetworkDirection.PLAY_TO_CLIENT)
                .decoder(GentlemanShopSnapshotPacket::new)
                .encoder(GentlemanShopSnapshotPacket::encode)
                .consumerMainThread(GentlemanShopSnapshotPacket::handle)
                .add();

        channel.messageBuilder(GentlemanShopPurchasePacket.class, 83, NetworkDirection.PLAY_TO_SERVER)
                .decoder(GentlemanShopPurchasePacket::new)
                .encoder(GentlemanShopPurchasePacket::encode)
                .consumerMainThread(GentlemanShopPurchasePacket::handle)
                .add();

        // From here on, several registrations name nested types of an imported holder class, such
        // as RebirthPackets.Input. Input::new only works as a decoder if the nested type can be
        // constructed from a buffer alone, without an outer instance. Spreading the builder
        // arguments over several lines changes nothing.
        channel.messageBuilder(
                        RebirthPackets.Input.class,
                        84,
                        NetworkDirection.PLAY_TO_SERVER)
                .decoder(RebirthPackets.Input::new)
                .encoder(RebirthPackets.Input::encode)
                .consumerMainThread(RebirthPackets.Input::handle)
                .add();

        channel.messageBuilder(
                        RebirthPackets.Visual.class,
                        85,
                        NetworkDirection.PLAY_TO_CLIENT)
                .decoder(RebirthPackets.Visual::new)
                .encoder(RebirthPackets.Visual::encode)
                .consumerMainThread(RebirthPackets.Visual::handle)
                .add();

        // JudgmentPackets is imported from the trident package. Its Input at 86 is server-bound
        // and its Visual at 87 is client-bound, the same direction split as the Rebirth pair just
        // above.
        channel.messageBuilder(
                        JudgmentPackets.Input.class,
                        86,
                        NetworkDirection.PLAY_TO_SERVER)
                .decoder(JudgmentPackets.Input::new)
                .encoder(JudgmentPackets.Input::encode)
                .consumerMainThread(JudgmentPackets.Input::handle)
                .add();

        channel.messageBuilder(
                        JudgmentPackets.Visual.class,
                        87,
                        NetworkDirection.PLAY_TO_CLIENT)
                .decoder(JudgmentPackets.Visual::new)
                .encoder(JudgmentPackets.Visual::encode)
                .consumerMainThread(JudgmentPackets.Visual::handle)
                .add();

        // DragonPackets nested types occupy ids 88 to 105, plus Chorus at 217. In the 88 to 105
        // range, only Writing at 93, ScarCast at 95 and Speak at 101 are server-bound; every other
        // id there is client-bound.
        channel.messageBuilder(
                        DragonPackets.Orders.class,
                        88,
                        NetworkDirection.PLAY_TO_CLIENT)
                .decoder(DragonPackets.Orders::new)
                .encoder(DragonPackets.Orders::encode)
                .consumerMainThread(DragonPackets.Orders::handle)
                .add();

        channel.messageBuilder(
                        DragonPackets.Borne.class,
                        89,
                        NetworkDirection.PLAY_TO_CLIENT)
                .decoder(DragonPackets.Borne::new)
                .encoder(DragonPackets.Borne::encode)
                .consumerMainThread(DragonPackets.Borne::handle)
                .add();

        channel.messageBuilder(
                        DragonPackets.Verse.class,
                        90,
                        NetworkDirection.PLAY_TO_CLIENT)
                .decoder(DragonPackets.Verse::new)
                .encoder(DragonPackets.Verse::encode)
                .consumerMainThread(DragonPackets.Verse::handle)
                .add();

        channel.messageBuilder(
                        DragonPackets.Context.class,
                        91,
                        NetworkDirection.PLAY_TO_CLIENT)
                .decoder(DragonPackets.Context::new)
                .encoder(DragonPackets.Context::encode)
                .consumerMainThread(DragonPackets.Context::handle)
                .add();

        channel.messageBuilder(
                        DragonPackets.OrderEvent.class,
                        92,
                        NetworkDirection.PLAY_TO_CLIENT)
                .decoder(DragonPackets.OrderEvent::new)
                .encoder(DragonPackets.OrderEvent::encode)
                .consumerMainThread(DragonPackets.OrderEvent::handle)
                .add();

        // Writing goes to the server and Wrote at 94 goes to clients. Each is its own nested type
        // with its own encode, so the two wire layouts are independent.
        channel.messageBuilder(
                        DragonPackets.Writing.class,
                        93,
                        NetworkDirection.PLAY_TO_SERVER)
                .decoder(DragonPackets.Writing::new)
                .encoder(DragonPackets.Writing::encode)
                .consumerMainThread(DragonPackets.Writing::handle)
                .add();

        channel.messageBuilder(
                        DragonPackets.Wrote.class,
                        94,
                        NetworkDirection.PLAY_TO_CLIENT)
                .decoder(DragonPackets.Wrote::new)
                .encoder(DragonPackets.Wrote::encode)
                .consumerMainThread(DragonPackets.Wrote::handle)
                .add();

        channel.messageBuilder(
                        DragonPackets.ScarCast.class,
                        95,
                        NetworkDirection.PLAY_TO_SERVER)
                .decoder(DragonPackets.ScarCast::new)
                .encoder(DragonPackets.ScarCast::encode)
                .consumerMainThread(DragonPackets.ScarCast::handle)
                .add();

        channel.messageBuilder(
                        DragonPackets.Scar.class,
                        96,
                        NetworkDirection.PLAY_TO_CLIENT)
                .decoder(DragonPackets.Scar::new)
                .encoder(DragonPackets.Scar::encode)
                .consumerMainThread(DragonPackets.Scar::handle)
                .add();

        channel.messageBuilder(
                        DragonPackets.Guarded.class,
                        97,
                        NetworkDirection.PLAY_TO_CLIENT)
                .decoder(DragonPackets.Guarded::new)
                .encoder(DragonPackets.Guarded::encode)
                .consumerMainThread(DragonPackets.Guarded::handle)
                .add();

        channel.messageBuilder(
                        DragonPackets.Lent.class,
                        98,
                        NetworkDirection.PLAY_TO_CLIENT)
                .decoder(DragonPackets.Lent::new)
                .encoder(DragonPackets.Lent::encode)
                .consumerMainThread(DragonPackets.Lent::handle)
                .add();

        channel.messageBuilder(
                        DragonPackets.Warding.class,
                        99,
                        NetworkDirection.PLAY_TO_CLIENT)
                .decoder(DragonPackets.Warding::new)
                .encoder(DragonPackets.Warding::encode)
                .consumerMainThread(DragonPackets.Warding::handle)
                .add();

        channel.messageBuilder(
                        DragonPackets.Series.class,
                        100,
                        NetworkDirection.PLAY_TO_CLIENT)
                .decoder(DragonPackets.Series::new)
                .encoder(DragonPackets.Series::encode)
                .consumerMainThread(DragonPackets.Series::handle)
                .add();

        // Speak at 101 is the last server-bound DragonPackets message. Ids 102 to 105 are
        // client-bound, ending with VerseTargets.
        channel.messageBuilder(
                        DragonPackets.Speak.class,
                        101,
                        NetworkDirection.PLAY_TO_SERVER)
                .decoder(DragonPackets.Speak::new)
                .encoder(DragonPackets.Speak::encode)
                .consumerMainThread(DragonPackets.Speak::handle)
                .add();

        channel.messageBuilder(
                        DragonPackets.Spoken.class,
                        102,
                        NetworkDirection.PLAY_TO_CLIENT)
                .decoder(DragonPackets.Spoken::new)
                .encoder(DragonPackets.Spoken::encode)
                .consumerMainThread(DragonPackets.Spoken::handle)
                .add();

        channel.messageBuilder(
                        DragonPackets.Throat.class,
                        103,
                        NetworkDirection.PLAY_TO_CLIENT)
                .decoder(DragonPackets.Throat::new)
                .encoder(DragonPackets.Throat::encode)
                .consumerMainThread(DragonPackets.Throat::handle)
                .add();

        channel.messageBuilder(
                        DragonPackets.Lexicon.class,
                        104,
                        NetworkDirection.PLAY_TO_CLIENT)
                .decoder(DragonPackets.Lexicon::new)
                .encoder(DragonPackets.Lexicon::encode)
                .consumerMainThread(DragonPackets.Lexicon::handle)
                .add();

        channel.messageBuilder(
                        DragonPackets.VerseTargets.class,
                        105,
                        NetworkDirection.PLAY_TO_CLIENT)
                .decoder(DragonPackets.VerseTargets::new)
                .encoder(DragonPackets.VerseTargets::encode)
                .consumerMainThread(DragonPackets.VerseTargets::handle)
                .add();

        // SiegebreakerPackets follows the input-then-client-messages shape: Input at 106 goes to
        // the server, and Visual, Impact and Ground at 107 to 109 go to clients.
        channel.messageBuilder(
                        SiegebreakerPackets.Input.class,
                        106,
                        NetworkDirection.PLAY_TO_SERVER)
                .decoder(SiegebreakerPackets.Input::new)
                .encoder(SiegebreakerPackets.Input::encode)
                .consumerMainThread(SiegebreakerPackets.Input::handle)
                .add();

        channel.messageBuilder(
                        SiegebreakerPackets.Visual.class,
                        107,
                        NetworkDirection.PLAY_TO_CLIENT)
                .decoder(SiegebreakerPackets.Visual::new)
                .encoder(SiegebreakerPackets.Visual::encode)
                .consumerMainThread(SiegebreakerPackets.Visual::handle)
                .add();

        channel.messageBuilder(
                        SiegebreakerPackets.Impact.class,
                        108,
                        NetworkDirection.PLAY_TO_CLIENT)
                .decoder(SiegebreakerPackets.Impact::new)
                .encoder(SiegebreakerPackets.Impact::encode)
                .consumerMainThread(SiegebreakerPackets.Impact::handle)
                .add();

        channel.messageBuilder(
                        SiegebreakerPackets.Ground.class,
                        109,
                        NetworkDirection.PLAY_TO_CLIENT)
                .decoder(SiegebreakerPackets.Ground::new)
                .encoder(SiegebreakerPackets.Ground::encode)
                .consumerMainThread(SiegebreakerPackets.Ground::handle)
                .add();

        // LancePackets is imported from gentleman.lance. Input at 110 is server-bound, and State,
        // Visual, Mark and Cue at 111 to 114 are client-bound.
        channel.messageBuilder(
                        LancePackets.Input.class,
                        110,
                        NetworkDirection.PLAY_TO_SERVER)
                .decoder(LancePackets.Input::new)
                .encoder(LancePackets.Input::encode)
                .consumerMainThread(LancePackets.Input::handle)
                .add();

        channel.messageBuilder(
                        LancePackets.State.class,
                        111,
                        NetworkDirection.PLAY_TO_CLIENT)
                .decoder(LancePackets.State::new)
                .encoder(LancePackets.State::encode)
                .consumerMainThread(LancePackets.State::handle)
                .add();

        channel.messageBuilder(
                        LancePackets.Visual.class,
                        112,
                        NetworkDirection.PLAY_TO_CLIENT)
                .decoder(LancePackets.Visual::new)
                .encoder(LancePackets.Visual::encode)
                .consumerMainThread(LancePackets.Visual::handle)
                .add();

        channel.messageBuilder(
                        LancePackets.Mark.class,
                        113,
                        NetworkDirection.PLAY_TO_CLIENT)
                .decoder(LancePackets.Mark::new)
                .encoder(LancePackets.Mark::encode)
                .consumerMainThread(LancePackets.Mark::handle)
                .add();

        channel.messageBuilder(
                        LancePackets.Cue.class,
                        114,
                        NetworkDirection.PLAY_TO_CLIENT)
                .decoder(LancePackets.Cue::new)
                .encoder(LancePackets.Cue::encode)
                .consumerMainThread(LancePackets.Cue::handle)
                .add();

        // CourtBubblePacket shares its imported package with ids 80 and 81 but gets its own id
        // here. Ids only need to be unique and identical on both sides; they need not be adjacent
        // for related classes.
        channel.messageBuilder(CourtBubblePacket.class, 115, NetworkDirection.PLAY_TO_CLIENT)
                .decoder(CourtBubblePacket::new)
                .encoder(CourtBubblePacket::encode)
                .consumerMainThread(CourtBubblePacket::handle)
                .add();

        // TitleCatalogPacket and TitleActionPacket have no import, so they resolve to this
        // package. TitleNamePacket, registered at 165, is imported from the title package instead.
        channel.messageBuilder(TitleCatalogPacket.class, 116, NetworkDirection.PLAY_TO_CLIENT)
                .decoder(TitleCatalogPacket::new)
                .encoder(TitleCatalogPacket::toBytes)
                .consumerMainThread(TitleCatalogPacket::handle)
                .add();

        channel.messageBuilder(TitleActionPacket.class, 117, NetworkDirection.PLAY_TO_SERVER)
                .decoder(TitleActionPacket::new)
                .encoder(TitleActionPacket::toBytes)
                .consumerMainThread(TitleActionPacket::handle)
                .add();

        // The reward shop pair repeats the snapshot-then-purchase shape: the snapshot at 118 is
        // client-bound and the purchase at 119 is server-bound.
        channel.messageBuilder(EmberRewardShopSnapshotPacket.class, 118, NetworkDirection.PLAY_TO_CLIENT)
                .decoder(EmberRewardShopSnapshotPacket::new)
                .encoder(EmberRewardShopSnapshotPacket::toBytes)
                .consumerMainThread(EmberRewardShopSnapshotPacket::handle)
                .add();

        channel.messageBuilder(EmberRewardPurchasePacket.class, 119, NetworkDirection.PLAY_TO_SERVER)
                .decoder(EmberRewardPurchasePacket::new)
                .encoder(EmberRewardPurchasePacket::toBytes)
                .consumerMainThread(EmberRewardPurchasePacket::handle)
                .add();

        channel.messageBuilder(ExpeditionDialoguePacket.class, 120, NetworkDirection.PLAY_TO_CLIENT)
                .decoder(ExpeditionDialoguePacket::new)
                .encoder(ExpeditionDialoguePacket::toBytes)
                .consumerMainThread(ExpeditionDialoguePacket::handle)
                .add();

        // IronCavalryStatePacket at 121 and IronCavalryVisualPacket at 123 are both client-bound,
        // with MeteorVfxPacket between them at 122.
        channel.messageBuilder(IronCavalryStatePacket.class, 121, NetworkDirection.PLAY_TO_CLIENT)
                .decoder(IronCavalryStatePacket::new)
                .encoder(IronCavalryStatePacket::toBytes)
                .consumerMainThread(IronCavalryStatePacket::handle)
                .add();

        channel.messageBuilder(MeteorVfxPacket.class, 122, NetworkDirection.PLAY_TO_CLIENT)
                .decoder(MeteorVfxPacket::new)
                .encoder(MeteorVfxPacket::toBytes)
                .consumerMainThread(MeteorVfxPacket::handle)
                .add();

        channel.messageBuilder(IronCavalryVisualPacket.class, 123, NetworkDirection.PLAY_TO_CLIENT)
                .decoder(IronCavalryVisualPacket::new)
                .encoder(IronCavalryVisualPacket::toBytes)
                .consumerMainThread(IronCavalryVisualPacket::handle)
                .add();

        channel.messageBuilder(FoxHuntPacket.class, 124, NetworkDirection.PLAY_TO_CLIENT)
                .decoder(FoxHuntPacket::new)
                .encoder(FoxHuntPacket::toBytes)
                .consumerMainThread(FoxHuntPacket::handle)
                .add();

        // The compressed two-line builder chains that start here register a message exactly like
        // the longer form above. Only the layout differs, and the decoder, encoder and handler are
        // still required for each.
        channel.messageBuilder(LegionArtPacket.class, 125, NetworkDirection.PLAY_TO_CLIENT)
                .decoder(LegionArtPacket::new).encoder(LegionArtPacket::toBytes)
                .consumerMainThread(LegionArtPacket::handle).add();
        channel.messageBuilder(TrainingDummySnapshotPacket.class, 126, NetworkDirection.PLAY_TO_CLIENT)
                .decoder(TrainingDummySnapshotPacket::new).encoder(TrainingDummySnapshotPacket::toBytes)
                .consumerMainThread(TrainingDummySnapshotPacket::handle).add();
        // The training dummy trio runs client, server, client: snapshot at 126, action at 127, hit
        // at 128.
        channel.messageBuilder(TrainingDummyActionPacket.class, 127, NetworkDirection.PLAY_TO_SERVER)
                .decoder(TrainingDummyActionPacket::new).encoder(TrainingDummyActionPacket::toBytes)
                .consumerMainThread(TrainingDummyActionPacket::handle).add();
        channel.messageBuilder(TrainingDummyHitPacket.class, 128, NetworkDirection.PLAY_TO_CLIENT)
                .decoder(TrainingDummyHitPacket::new).encoder(TrainingDummyHitPacket::toBytes)
                .consumerMainThread(TrainingDummyHitPacket::handle).add();
        // VictoryAttackPacket at 129 is server-bound and VictoryVisualPacket at 130 is
        // client-bound.
        channel.messageBuilder(VictoryAttackPacket.class, 129, NetworkDirection.PLAY_TO_SERVER)
                .decoder(VictoryAttackPacket::new).encoder(VictoryAttackPacket::toBytes)
                .consumerMainThread(VictoryAttackPacket::handle).add();
        channel.messageBuilder(VictoryVisualPacket.class, 130, NetworkDirection.PLAY_TO_CLIENT)
                .decoder(VictoryVisualPacket::new).encoder(VictoryVisualPacket::toBytes)
                .consumerMainThread(VictoryVisualPacket::handle).add();
        // WeaponAppearance has the snapshot at 131 going to clients and the action at 132 going to
        // the server.
        channel.messageBuilder(WeaponAppearanceSnapshotPacket.class, 131, NetworkDirection.PLAY_TO_CLIENT)
                .decoder(WeaponAppearanceSnapshotPacket::new).encoder(WeaponAppearanceSnapshotPacket::toBytes)
                .consumerMainThread(WeaponAppearanceSnapshotPacket::handle).add();
        channel.messageBuilder(WeaponAppearanceActionPacket.class, 132, NetworkDirection.PLAY_TO_SERVER)
                .decoder(WeaponAppearanceActionPacket::new).encoder(WeaponAppearanceActionPacket::toBytes)
                .consumerMainThread(WeaponAppearanceActionPacket::handle).add();
        channel.messageBuilder(OchokochiStompStatePacket.class, 133, NetworkDirection.PLAY_TO_CLIENT)
                .decoder(OchokochiStompStatePacket::new).encoder(OchokochiStompStatePacket::toBytes)
                .consumerMainThread(OchokochiStompStatePacket::handle).add();
        channel.messageBuilder(SuperlightVisualPacket.class, 134, NetworkDirection.PLAY_TO_CLIENT)
                .decoder(SuperlightVisualPacket::new).encoder(SuperlightVisualPacket::toBytes)
                .consumerMainThread(SuperlightVisualPacket::handle).add();
        channel.messageBuilder(YingJieGefaVisualPacket.class, 135, NetworkDirection.PLAY_TO_CLIENT)
                .decoder(YingJieGefaVisualPacket::new).encoder(YingJieGefaVisualPacket::toBytes)
                .consumerMainThread(YingJieGefaVisualPacket::handle).add();
        channel.messageBuilder(WatcherSpectatorSnapshotPacket.class, 136, NetworkDirection.PLAY_TO_CLIENT)
                .decoder(WatcherSpectatorSnapshotPacket::new).encoder(WatcherSpectatorSnapshotPacket::toBytes)
                .consumerMainThread(WatcherSpectatorSnapshotPacket::handle).add();
        // TianshuInputPacket at 137 and TianshuLockCandidatePacket at 142 are server-bound. The
        // Tianshu state, visual and combo sound messages at 143 to 145 are client-bound.
        channel.messageBuilder(TianshuInputPacket.class, 137, NetworkDirection.PLAY_TO_SERVER)
                .decoder(TianshuInputPacket::new)
                .encoder(TianshuInputPacket::toBytes)
                .consumerMainThread(TianshuInputPacket::handle)
                .add();
        // GuanlanInputPacket at 138 goes to the server, and the state and visual messages at 139
        // and 140 go back to clients.
        channel.messageBuilder(GuanlanInputPacket.class, 138, NetworkDirection.PLAY_TO_SERVER)
                .decoder(GuanlanInputPacket::new)
                .encoder(GuanlanInputPacket::toBytes)
                .consumerMainThread(GuanlanInputPacket::handle)
                .add();
        channel.messageBuilder(GuanlanStatePacket.class, 139, NetworkDirection.PLAY_TO_CLIENT)
                .decoder(GuanlanStatePacket::new)
                .encoder(GuanlanStatePacket::toBytes)
                .consumerMainThread(GuanlanStatePacket::handle)
                .add();
        channel.messageBuilder(GuanlanVisualPacket.class, 140, NetworkDirection.PLAY_TO_CLIENT)
                .decoder(GuanlanVisualPacket::new)
                .encoder(GuanlanVisualPacket::toBytes)
                .consumerMainThread(GuanlanVisualPacket::handle)
                .add();
        channel.messageBuilder(EmberThroneTimerPacket.class, 141, NetworkDirection.PLAY_TO_CLIENT)
                .decoder(EmberThroneTimerPacket::new)
                .encoder(EmberThroneTimerPacket::toBytes)
                .consumerMainThread(EmberThroneTimerPacket::handle)
                .add();
        channel.messageBuilder(TianshuLockCandidatePacket.class, 142, NetworkDirection.PLAY_TO_SERVER)
                .decoder(TianshuLockCandidatePacket::new)
                .encoder(TianshuLockCandidatePacket::toBytes)
                .consumerMainThread(TianshuLockCandidatePacket::handle)
                .add();
        channel.messageBuilder(
                        TianshuStatePacket.class,
                        143,
                        NetworkDirection.PLAY_TO_CLIENT)
                .decoder(TianshuStatePacket::new)
                .encoder(TianshuStatePacket::toBytes)
                .consumerMainThread(TianshuStatePacket::handle)
                .add();
        channel.messageBuilder(
                        TianshuVisualPacket.class,
                        144,
                        NetworkDirection.PLAY_TO_CLIENT)
                .decoder(TianshuVisualPacket::new)
                .encoder(TianshuVisualPacket::toBytes)
                .consumerMainThread(TianshuVisualPacket::handle)
                .add();
        channel.messageBuilder(TianshuComboSoundPacket.class, 145, NetworkDirection.PLAY_TO_CLIENT)
                .decoder(TianshuComboSoundPacket::new)
                .encoder(TianshuComboSoundPacket::toBytes)
                .consumerMainThread(TianshuComboSoundPacket::handle)
                .add();
        // The Doria messages run 146 to 153. Ids 146, 147 and 153 are server-bound, and 148 to 152
        // are client-bound.
        channel.messageBuilder(DoriaRitualInputPacket.class, 146, NetworkDirection.PLAY_TO_SERVER)
                .decoder(DoriaRitualInputPacket::new)
                .encoder(DoriaRitualInputPacket::toBytes)
                .consumerMainThread(DoriaRitualInputPacket::handle).add();
        channel.messageBuilder(DoriaMenuActionPacket.class, 147, NetworkDirection.PLAY_TO_SERVER)
                .decoder(DoriaMenuActionPacket::new)
                .encoder(DoriaMenuActionPacket::toBytes)
                .consumerMainThread(DoriaMenuActionPacket::handle).add();
        channel.messageBuilder(DoriaStatePacket.class, 148, NetworkDirection.PLAY_TO_CLIENT)
                .decoder(DoriaStatePacket::new)
                .encoder(DoriaStatePacket::toBytes)
                .consumerMainThread(DoriaStatePacket::handle).add();
        channel.messageBuilder(DoriaRitualVisualPacket.class, 149, NetworkDirection.PLAY_TO_CLIENT)
                .decoder(DoriaRitualVisualPacket::new)
                .encoder(DoriaRitualVisualPacket::toBytes)
                .consumerMainThread(DoriaRitualVisualPacket::handle).add();
        channel.messageBuilder(DoriaSanctuaryVisualPacket.class, 150, NetworkDirection.PLAY_TO_CLIENT)
                .decoder(DoriaSanctuaryVisualPacket::new)
                .encoder(DoriaSanctuaryVisualPacket::toBytes)
                .consumerMainThread(DoriaSanctuaryVisualPacket::handle).add();
        channel.messageBuilder(DoriaSanctuaryMenuStatePacket.class, 151, NetworkDirection.PLAY_TO_CLIENT)
                .decoder(DoriaSanctuaryMenuStatePacket::new)
                .encoder(DoriaSanctuaryMenuStatePacket::toBytes)
                .consumerMainThread(DoriaSanctuaryMenuStatePacket::handle).add();
        channel.messageBuilder(DoriaSanctuaryTrackingPacket.class, 152, NetworkDirection.PLAY_TO_CLIENT)
                .decoder(DoriaSanctuaryTrackingPacket::new)
                .encoder(DoriaSanctuaryTrackingPacket::toBytes)
                .consumerMainThread(DoriaSanctuaryTrackingPacket::handle).add();
        channel.messageBuilder(DoriaOpenResonancePacket.class, 153, NetworkDirection.PLAY_TO_SERVER)
                .decoder(DoriaOpenResonancePacket::new)
                .encoder(DoriaOpenResonancePacket::toBytes)
                .consumerMainThread(DoriaOpenResonancePacket::handle).add();
        // GuardianCharm ids run client, server, server, client, client from 154 to 158.
        channel.messageBuilder(GuardianCharmCatalysisOpenPacket.class, 154, NetworkDirection.PLAY_TO_CLIENT)
                .decoder(GuardianCharmCatalysisOpenPacket::new)
                .encoder(GuardianCharmCatalysisOpenPacket::toBytes)
                .consumerMainThread(GuardianCharmCatalysisOpenPacket::handle).add();
        channel.messageBuilder(GuardianCharmCursorPacket.class, 155, NetworkDirection.PLAY_TO_SERVER)
                .decoder(GuardianCharmCursorPacket::new)
                .encoder(GuardianCharmCursorPacket::toBytes)
                .consumerMainThread(GuardianCharmCursorPacket::handle).add();
        channel.messageBuilder(GuardianCharmCatalysisConfirmPacket.class, 156, NetworkDirection.PLAY_TO_SERVER)
                .decoder(GuardianCharmCatalysisConfirmPacket::new)
                .encoder(GuardianCharmCatalysisConfirmPacket::toBytes)
                .consumerMainThread(GuardianCharmCatalysisConfirmPacket::handle).add();
        channel.messageBuilder(GuardianCharmSuppressionVisualPacket.class, 157, NetworkDirection.PLAY_TO_CLIENT)
                .decoder(GuardianCharmSuppressionVisualPacket::new)
                .encoder(GuardianCharmSuppressionVisualPacket::toBytes)
                .consumerMainThread(GuardianCharmSuppressionVisualPacket::handle).add();
        channel.messageBuilder(GuardianCharmResurgenceVisualPacket.class, 158, NetworkDirection.PLAY_TO_CLIENT)
                .decoder(GuardianCharmResurgenceVisualPacket::new)
                .encoder(GuardianCharmResurgenceVisualPacket::toBytes)
                .consumerMainThread(GuardianCharmResurgenceVisualPacket::handle).add();
        // YukongInputPacket at 159 goes to the server, and the state and visual messages at 160
        // and 161 go to clients.
        channel.messageBuilder(
                        YukongInputPacket.class,
                        159,
                        NetworkDirection.PLAY_TO_SERVER)
                .decoder(YukongInputPacket::new)
                .encoder(YukongInputPacket::toBytes)
                .consumerMainThread(YukongInputPacket::handle)
                .add();
        channel.messageBuilder(
                        YukongStatePacket.class,
                        160,
                        NetworkDirection.PLAY_TO_CLIENT)
                .decoder(YukongStatePacket::new)
                .encoder(YukongStatePacket::toBytes)
                .consumerMainThread(YukongStatePacket::handle)
                .add();
        channel.messageBuilder(
                        YukongVisualPacket.class,
                        161,
                        NetworkDirection.PLAY_TO_CLIENT)
                .decoder(YukongVisualPacket::new)
                .encoder(YukongVisualPacket::toBytes)
                .consumerMainThread(YukongVisualPacket::handle)
                .add();
        // The two Kersain messages at 162 and 163 are both client-bound; no server-bound Kersain
        // message is registered here.
        channel.messageBuilder(
                        KersainStatePacket.class,
                        162,
                        NetworkDirection.PLAY_TO_CLIENT)
                .decoder(KersainStatePacket::new)
                .encoder(KersainStatePacket::toBytes)
                .consumerMainThread(KersainStatePacket::handle)
                .add();
        channel.messageBuilder(
                        KersainVisualPacket.class,
                        163,
                        NetworkDirection.PLAY_TO_CLIENT)
                .decoder(KersainVisualPacket::new)
                .encoder(KersainVisualPacket::toBytes)
                .consumerMainThread(KersainVisualPacket::handle)
                .add();
        // BaoshiProgressPacket is imported and encoded with encode, like BaoshiSyncPacket at id
        // 14.
        channel.messageBuilder(
                        BaoshiProgressPacket.class,
                        164,
                        NetworkDirection.PLAY_TO_CLIENT)
                .decoder(BaoshiProgressPacket::new)
                .encoder(BaoshiProgressPacket::encode)
                .consumerMainThread(BaoshiProgressPacket::handle)
                .add();
        // TitleNamePacket is client-bound and imported from the title package, yet uses toBytes as
        // its encoder.
        channel.messageBuilder(TitleNamePacket.class, 165, NetworkDirection.PLAY_TO_CLIENT)
                .decoder(TitleNamePacket::new)
                .encoder(TitleNamePacket::toBytes)
                .consumerMainThread(TitleNamePacket::handle)
                .add();
        // EmberArenaActionPacket at 166 is server-bound. Ids 167 to 172 are client-bound, and
        // every message in that run, like those through 191, uses an encoder method named encode.
        channel.messageBuilder(EmberArenaActionPacket.class, 166, NetworkDirection.PLAY_TO_SERVER)
                .decoder(EmberArenaActionPacket::new)
                .encoder(EmberArenaActionPacket::encode)
                .consumerMainThread(EmberArenaActionPacket::handle)
                .add();
        channel.messageBuilder(EmberArenaStatsPacket.class, 167, NetworkDirection.PLAY_TO_CLIENT)
                .decoder(EmberArenaStatsPacket::new)
                .encoder(EmberArenaStatsPacket::encode)
                .consumerMainThread(EmberArenaStatsPacket::handle)
                .add();
        channel.messageBuilder(EmberArenaStatePacket.class, 168, NetworkDirection.PLAY_TO_CLIENT)
                .decoder(EmberArenaStatePacket::new)
                .encoder(EmberArenaStatePacket::encode)
                .consumerMainThread(EmberArenaStatePacket::handle)
                .add();
        channel.messageBuilder(EmberArenaFeedPacket.class, 169, NetworkDirection.PLAY_TO_CLIENT)
                .decoder(EmberArenaFeedPacket::new)
                .encoder(EmberArenaFeedPacket::encode)
                .consumerMainThread(EmberArenaFeedPacket::handle)
                .add();
        channel.messageBuilder(EmberTournamentPacket.class, 170, NetworkDirection.PLAY_TO_CLIENT)
                .decoder(EmberTournamentPacket::new)
                .encoder(EmberTournamentPacket::encode)
                .consumerMainThread(EmberTournamentPacket::handle)
                .add();
        channel.messageBuilder(EmberArenaFansPacket.class, 171, NetworkDirection.PLAY_TO_CLIENT)
                .decoder(EmberArenaFansPacket::new)
                .encoder(EmberArenaFansPacket::encode)
                .consumerMainThread(EmberArenaFansPacket::handle)
                .add();
        channel.messageBuilder(EmberArenaHazardPacket.class, 172, NetworkDirection.PLAY_TO_CLIENT)
                .decoder(EmberArenaHazardPacket::new)
                .encoder(EmberArenaHazardPacket::encode)
                .consumerMainThread(EmberArenaHazardPacket::handle)
                .add();
        // Ids 173 and 174 are client-bound and resolve from this package, with encode as their
        // encoder.
        channel.messageBuilder(CelestialRiftIaiPacket.class, 173, NetworkDirection.PLAY_TO_CLIENT)
                .decoder(CelestialRiftIaiPacket::new)
                .encoder(CelestialRiftIaiPacket::encode)
                .consumerMainThread(CelestialRiftIaiPacket::handle)
                .add();
        channel.messageBuilder(StasisFieldPacket.class, 174, NetworkDirection.PLAY_TO_CLIENT)
                .decoder(StasisFieldPacket::new)
                .encoder(StasisFieldPacket::encode)
                .consumerMainThread(StasisFieldPacket::handle)
                .add();
        // LegionMusterPacket and AvalonPacket pass a static decode method instead of a
        // constructor. The decoder only needs a function from FriendlyByteBuf to a message, so a
        // static factory and a constructor reference are interchangeable here.
        channel.messageBuilder(LegionMusterPacket.class, 175, NetworkDirection.PLAY_TO_CLIENT)
                .decoder(LegionMusterPacket::decode).encoder(LegionMusterPacket::encode)
                .consumerMainThread(LegionMusterPacket::handle).add();
        channel.messageBuilder(AvalonPacket.class, 176, NetworkDirection.PLAY_TO_CLIENT)
                .decoder(AvalonPacket::decode).encoder(AvalonPacket::encode)
                .consumerMainThread(AvalonPacket::handle).add();
        channel.messageBuilder(PhantomDodgePacket.class, 177, NetworkDirection.PLAY_TO_CLIENT)
                .decoder(PhantomDodgePacket::new).encoder(PhantomDodgePacket::encode)
                .consumerMainThread(PhantomDodgePacket::handle).add();
        channel.messageBuilder(KingConquestPacket.class, 178, NetworkDirection.PLAY_TO_CLIENT)
                .decoder(KingConquestPacket::new).encoder(KingConquestPacket::encode)
                .consumerMainThread(KingConquestPacket::handle).add();
        channel.messageBuilder(CourtFinalePacket.class, 179, NetworkDirection.PLAY_TO_CLIENT)
                .decoder(CourtFinalePacket::new).encoder(CourtFinalePacket::encode)
                .consumerMainThread(CourtFinalePacket::handle).add();
        channel.messageBuilder(PaladinOathPacket.class, 180, NetworkDirection.PLAY_TO_CLIENT)
                .decoder(PaladinOathPacket::new).encoder(PaladinOathPacket::encode)
                .consumerMainThread(PaladinOathPacket::handle).add();
        channel.messageBuilder(VoidWalkerRiftPacket.class, 181, NetworkDirection.PLAY_TO_CLIENT)
                .decoder(VoidWalkerRiftPacket::new).encoder(VoidWalkerRiftPacket::encode)
                .consumerMainThread(VoidWalkerRiftPacket::handle).add();
        // NightVeilPacket at 182 is the only server-bound message between 175 and 189; all the
        // others in that range are client-bound.
        channel.messageBuilder(NightVeilPacket.class, 182, NetworkDirection.PLAY_TO_SERVER)
                .decoder(NightVeilPacket::new).encoder(NightVeilPacket::encode)
                .consumerMainThread(NightVeilPacket::handle).add();
        channel.messageBuilder(UsurperScenePacket.class, 183, NetworkDirection.PLAY_TO_CLIENT)
                .decoder(UsurperScenePacket::new).encoder(UsurperScenePacket::encode)
                .consumerMainThread(UsurperScenePacket::handle).add();
        channel.messageBuilder(ColossusLifePacket.class, 184, NetworkDirection.PLAY_TO_CLIENT)
                .decoder(ColossusLifePacket::new).encoder(ColossusLifePacket::encode)
                .consumerMainThread(ColossusLifePacket::handle).add();
        channel.messageBuilder(UnsettingFrontPacket.class, 185, NetworkDirection.PLAY_TO_CLIENT)
                .decoder(UnsettingFrontPacket::new).encoder(UnsettingFrontPacket::encode)
                .consumerMainThread(UnsettingFrontPacket::handle).add();
        channel.messageBuilder(ElsurunPacket.class, 186, NetworkDirection.PLAY_TO_CLIENT)
                .decoder(ElsurunPacket::new).encoder(ElsurunPacket::encode)
                .consumerMainThread(ElsurunPacket::handle).add();
        channel.messageBuilder(UnsettingStonePacket.class, 187, NetworkDirection.PLAY_TO_CLIENT)
                .decoder(UnsettingStonePacket::new).encoder(UnsettingStonePacket::encode)
                .consumerMainThread(UnsettingStonePacket::handle).add();
        channel.messageBuilder(UnsettingWordsPacket.class, 188, NetworkDirection.PLAY_TO_CLIENT)
                .decoder(UnsettingWordsPacket::new).encoder(UnsettingWordsPacket::encode)
                .consumerMainThread(UnsettingWordsPacket::handle).add();
        channel.messageBuilder(UnsettingTallyPacket.class, 189, NetworkDirection.PLAY_TO_CLIENT)
                .decoder(UnsettingTallyPacket::new).encoder(UnsettingTallyPacket::encode)
                .consumerMainThread(UnsettingTallyPacket::handle).add();
        // WorldRulesPacket at 190 goes to the server, and WorldRulesStatePacket at 191 goes to
        // clients.
        channel.messageBuilder(WorldRulesPacket.class, 190, NetworkDirection.PLAY_TO_SERVER)
                .decoder(WorldRulesPacket::new).encoder(WorldRulesPacket::encode)
                .consumerMainThread(WorldRulesPacket::handle).add();
        channel.messageBuilder(WorldRulesStatePacket.class, 191, NetworkDirection.PLAY_TO_CLIENT)
                .decoder(WorldRulesStatePacket::new).encoder(WorldRulesStatePacket::encode)
                .consumerMainThread(WorldRulesStatePacket::handle).add();
        // 坐骑：按键发往服务器，状态同步到客户端
        channel.messageBuilder(MountKeyPacket.class, 192, NetworkDirection.PLAY_TO_SERVER)
                .decoder(MountKeyPacket::new).encoder(MountKeyPacket::encode)
                .consumerMainThread(MountKeyPacket::handle).add();
        channel.messageBuilder(MountStatePacket.class, 193, NetworkDirection.PLAY_TO_CLIENT)
                .decoder(MountStatePacket::new).encoder(MountStatePacket::encode)
                .consumerMainThread(MountStatePacket::handle).add();
        // FirstEditionLookTogglePacket is server-bound and uses toBytes, while the mount pair just
        // above uses encode.
        channel.messageBuilder(FirstEditionLookTogglePacket.class, 194, NetworkDirection.PLAY_TO_SERVER)
                .decoder(FirstEditionLookTogglePacket::new)
                .encoder(FirstEditionLookTogglePacket::toBytes)
                .consumerMainThread(FirstEditionLookTogglePacket::handle).add();
        // The fully qualified GlaivePackets names refer to the same class as the GlaivePackets
        // import at the top. The glaive nested types use ids 195 to 199, 203, 205 to 207 and 230.
        // Input at 195 is the only server-bound one among them.
        channel.messageBuilder(com.example.mymod.glaive.GlaivePackets.Input.class, 195, NetworkDirection.PLAY_TO_SERVER)
                .decoder(com.example.mymod.glaive.GlaivePackets.Input::new)
                .encoder(com.example.mymod.glaive.GlaivePackets.Input::encode)
                .consumerMainThread(com.example.mymod.glaive.GlaivePackets.Input::handle).add();
        channel.messageBuilder(com.example.mymod.glaive.GlaivePackets.Visual.class, 196, NetworkDirection.PLAY_TO_CLIENT)
                .decoder(com.example.mymod.glaive.GlaivePackets.Visual::new)
                .encoder(com.example.mymod.glaive.GlaivePackets.Visual::encode)
                .consumerMainThread(com.example.mymod.glaive.GlaivePackets.Visual::handle).add();
        channel.messageBuilder(com.example.mymod.glaive.GlaivePackets.Impact.class, 197, NetworkDirection.PLAY_TO_CLIENT)
                .decoder(com.example.mymod.glaive.GlaivePackets.Impact::new)
                .encoder(com.example.mymod.glaive.GlaivePackets.Impact::encode)
                .consumerMainThread(com.example.mymod.glaive.GlaivePackets.Impact::handle).add();
        channel.messageBuilder(com.example.mymod.glaive.GlaivePackets.Held.class, 198, NetworkDirection.PLAY_TO_CLIENT)
                .decoder(com.example.mymod.glaive.GlaivePackets.Held::new)
                .encoder(com.example.mymod.glaive.GlaivePackets.Held::encode)
                .consumerMainThread(com.example.mymod.glaive.GlaivePackets.Held::handle).add();
        channel.messageBuilder(com.example.mymod.glaive.GlaivePackets.Blade.class, 199, NetworkDirection.PLAY_TO_CLIENT)
                .decoder(com.example.mymod.glaive.GlaivePackets.Blade::new)
                .encoder(com.example.mymod.glaive.GlaivePackets.Blade::encode)
                .consumerMainThread(com.example.mymod.glaive.GlaivePackets.Blade::handle).add();
        // These fully qualified DragonHearPackets names refer to the imported dragontongue class.
        // State, Hits and Verdict at 200 to 202 and Landed at 204 are all client-bound.
        channel.messageBuilder(com.example.mymod.dragontongue.DragonHearPackets.State.class, 200, NetworkDirection.PLAY_TO_CLIENT)
                .decoder(com.example.mymod.dragontongue.DragonHearPackets.State::new)
                .encoder(com.example.mymod.dragontongue.DragonHearPackets.State::encode)
                .consumerMainThread(com.example.mymod.dragontongue.DragonHearPackets.State::handle).add();
        channel.messageBuilder(com.example.mymod.dragontongue.DragonHearPackets.Hits.class, 201, NetworkDirection.PLAY_TO_CLIENT)
                .decoder(com.example.mymod.dragontongue.DragonHearPackets.Hits::new)
                .encoder(com.example.mymod.dragontongue.DragonHearPackets.Hits::encode)
                .consumerMainThread(com.example.mymod.dragontongue.DragonHearPackets.Hits::handle).add();
        channel.messageBuilder(com.example.mymod.dragontongue.DragonHearPackets.Verdict.class, 202, NetworkDirection.PLAY_TO_CLIENT)
                .decoder(com.example.mymod.dragontongue.DragonHearPackets.Verdict::new)
                .encoder(com.example.mymod.dragontongue.DragonHearPackets.Verdict::encode)
                .consumerMainThread(com.example.mymod.dragontongue.DragonHearPackets.Verdict::handle).add();
        channel.messageBuilder(com.example.mymod.glaive.GlaivePackets.Air.class, 203, NetworkDirection.PLAY_TO_CLIENT)
                .decoder(com.example.mymod.glaive.GlaivePackets.Air::new)
                .encoder(com.example.mymod.glaive.GlaivePackets.Air::encode)
                .consumerMainThread(com.example.mymod.glaive.GlaivePackets.Air::handle).add();
        channel.messageBuilder(com.example.mymod.dragontongue.DragonHearPackets.Landed.class, 204, NetworkDirection.PLAY_TO_CLIENT)
                .decoder(com.example.mymod.dragontongue.DragonHearPackets.Landed::new)
                .encoder(com.example.mymod.dragontongue.DragonHearPackets.Landed::encode)
                .consumerMainThread(com.example.mymod.dragontongue.DragonHearPackets.Landed::handle).add();
        channel.messageBuilder(com.example.mymod.glaive.GlaivePackets.Motion.class, 205, NetworkDirection.PLAY_TO_CLIENT)
                .decoder(com.example.mymod.glaive.GlaivePackets.Motion::new)
                .encoder(com.example.mymod.glaive.GlaivePackets.Motion::encode)
                .consumerMainThread(com.example.mymod.glaive.GlaivePackets.Motion::handle).add();
        channel.messageBuilder(com.example.mymod.glaive.GlaivePackets.SelfStrike.class, 206, NetworkDirection.PLAY_TO_CLIENT)
                .decoder(com.example.mymod.glaive.GlaivePackets.SelfStrike::new)
                .encoder(com.example.mymod.glaive.GlaivePackets.SelfStrike::encode)
                .consumerMainThread(com.example.mymod.glaive.GlaivePackets.SelfStrike::handle).add();
        channel.messageBuilder(com.example.mymod.glaive.GlaivePackets.Command.class, 207, NetworkDirection.PLAY_TO_CLIENT)
                .decoder(com.example.mymod.glaive.GlaivePackets.Command::new)
                .encoder(com.example.mymod.glaive.GlaivePackets.Command::encode)
                .consumerMainThread(com.example.mymod.glaive.GlaivePackets.Command::handle).add();
        // PianoPackets uses ids 208 to 214 and 218 to 225. Key, Auto, Seat, Combo and Charge are
        // server-bound; every other piano message here is client-bound.
        channel.messageBuilder(PianoPackets.Key.class, 208, NetworkDirection.PLAY_TO_SERVER)
                .decoder(PianoPackets.Key::new)
                .encoder(PianoPackets.Key::encode)
                .consumerMainThread(PianoPackets.Key::handle)
                .add();
        channel.messageBuilder(PianoPackets.Heard.class, 209, NetworkDirection.PLAY_TO_CLIENT)
                .decoder(PianoPackets.Heard::new)
                .encoder(PianoPackets.Heard::encode)
                .consumerMainThread(PianoPackets.Heard::handle)
                .add();
        channel.messageBuilder(PianoPackets.Auto.class, 210, NetworkDirection.PLAY_TO_SERVER)
                .decoder(PianoPackets.Auto::new)
                .encoder(PianoPackets.Auto::encode)
                .consumerMainThread(PianoPackets.Auto::handle)
                .add();
        channel.messageBuilder(PianoPackets.AutoHeard.class, 211, NetworkDirection.PLAY_TO_CLIENT)
                .decoder(PianoPackets.AutoHeard::new)
                .encoder(PianoPackets.AutoHeard::encode)
                .consumerMainThread(PianoPackets.AutoHeard::handle)
                .add();
        channel.messageBuilder(PianoPackets.Open.class, 212, NetworkDirection.PLAY_TO_CLIENT)
                .decoder(PianoPackets.Open::new)
                .encoder(PianoPackets.Open::encode)
                .consumerMainThread(PianoPackets.Open::handle)
                .add();
        channel.messageBuilder(PianoPackets.Seat.class, 213, NetworkDirection.PLAY_TO_SERVER)
                .decoder(PianoPackets.Seat::new)
                .encoder(PianoPackets.Seat::encode)
                .consumerMainThread(PianoPackets.Seat::handle)
                .add();
        channel.messageBuilder(PianoPackets.Seated.class, 214, NetworkDirection.PLAY_TO_CLIENT)
                .decoder(PianoPackets.Seated::new)
                .encoder(PianoPackets.Seated::encode)
                .consumerMainThread(PianoPackets.Seated::handle)
                .add();
        // Chorus takes id 217, so ids 215 and 216 are not registered in this method. Forge's
        // indexed codec keys handlers by id and does not require consecutive ids. Any later
        // message must still avoid every id already in use.
        channel.messageBuilder(DragonPackets.Chorus.class, 217, NetworkDirection.PLAY_TO_CLIENT)
                .decoder(DragonPackets.Chorus::new)
                .encoder(DragonPackets.Chorus::encode)
                .consumerMainThread(DragonPackets.Chorus::handle)
                .add();
        channel.messageBuilder(PianoPackets.Combo.class, 218, NetworkDirection.PLAY_TO_SERVER)
                .decoder(PianoPackets.Combo::new)
                .encoder(PianoPackets.Combo::encode)
                .consumerMainThread(PianoPackets.Combo::handle)
                .add();
        channel.messageBuilder(PianoPackets.ComboHeard.class, 219, NetworkDirection.PLAY_TO_CLIENT)
                .decoder(PianoPackets.ComboHeard::new)
                .encoder(PianoPackets.ComboHeard::encode)
                .consumerMainThread(PianoPackets.ComboHeard::handle)
                .add();
        channel.messageBuilder(PianoPackets.Charge.class, 220, NetworkDirection.PLAY_TO_SERVER)
                .decoder(PianoPackets.Charge::new)
                .encoder(PianoPackets.Charge::encode)
                .consumerMainThread(PianoPackets.Charge::handle)
                .add();
        channel.messageBuilder(PianoPackets.ChargeHeard.class, 221, NetworkDirection.PLAY_TO_CLIENT)
                .decoder(PianoPackets.ChargeHeard::new)
                .encoder(PianoPackets.ChargeHeard::encode)
                .consumerMainThread(PianoPackets.ChargeHeard::handle)
                .add();
        channel.messageBuilder(PianoPackets.NoteShot.class, 222, NetworkDirection.PLAY_TO_CLIENT)
                .decoder(PianoPackets.NoteShot::new)
                .encoder(PianoPackets.NoteShot::encode)
                .consumerMainThread(PianoPackets.NoteShot::handle)
                .add();
        channel.messageBuilder(PianoPackets.NoteBurst.class, 223, NetworkDirection.PLAY_TO_CLIENT)
                .decoder(PianoPackets.NoteBurst::new)
                .encoder(PianoPackets.NoteBurst::encode)
                .consumerMainThread(PianoPackets.NoteBurst::handle)
                .add();
        channel.messageBuilder(PianoPackets.Sheets.class, 224, NetworkDirection.PLAY_TO_CLIENT)
                .decoder(PianoPackets.Sheets::new)
                .encoder(PianoPackets.Sheets::encode)
                .consumerMainThread(PianoPackets.Sheets::handle)
                .add();
        channel.messageBuilder(PianoPackets.SheetLearned.class, 225, NetworkDirection.PLAY_TO_CLIENT)
                .decoder(PianoPackets.SheetLearned::new)
                .encoder(PianoPackets.SheetLearned::encode)
                .consumerMainThread(PianoPackets.SheetLearned::handle)
                .add();
        // SilenceHoldPacket and WitheredSoilPacket at 226 and 227 are client-bound and resolve
        // from this package.
        channel.messageBuilder(SilenceHoldPacket.class, 226, NetworkDirection.PLAY_TO_CLIENT)
                .decoder(SilenceHoldPacket::new)
                .encoder(SilenceHoldPacket::encode)
                .consumerMainThread(SilenceHoldPacket::handle)
                .add();
        channel.messageBuilder(WitheredSoilPacket.class, 227, NetworkDirection.PLAY_TO_CLIENT)
                .decoder(WitheredSoilPacket::new)
                .encoder(WitheredSoilPacket::encode)
                .consumerMainThread(WitheredSoilPacket::handle)
                .add();
        // UntaintedPacket at 228 is client-bound with encode. UntaintedTogglePacket at 229, from
        // the same imported package, is server-bound and uses toBytes.
        channel.messageBuilder(UntaintedPacket.class, 228, NetworkDirection.PLAY_TO_CLIENT)
                .decoder(UntaintedPacket::new)
                .encoder(UntaintedPacket::encode)
                .consumerMainThread(UntaintedPacket::handle)
                .add();
        channel.messageBuilder(UntaintedTogglePacket.class, 229, NetworkDirection.PLAY_TO_SERVER)
                .decoder(UntaintedTogglePacket::new)
                .encoder(UntaintedTogglePacket::toBytes)
                .consumerMainThread(UntaintedTogglePacket::handle)
                .add();
        // GlaivePackets.Chain is the highest id registered here, 230, and client-bound. A new
        // message should take an id that is unused on both sides and come with a changed
        // PROTOCOL_VERSION.
        channel.messageBuilder(com.example.mymod.glaive.GlaivePackets.Chain.class, 230, NetworkDirection.PLAY_TO_CLIENT)
                .decoder(com.example.mymod.glaive.GlaivePackets.Chain::new)
                .encoder(com.example.mymod.glaive.GlaivePackets.Chain::encode)
                .consumerMainThread(com.example.mymod.glaive.GlaivePackets.Chain::handle).add();
    }

    /**
     * The to-client helpers below differ only in the PacketDistributor target. PLAYER delivers to
     * exactly the given player. ALL delivers to every connected player. TRACKING_ENTITY_AND_SELF
     * delivers to the players tracking the given player plus that player. TRACKING_ENTITY delivers
     * to those tracking the entity, and does not include the entity itself when it is a player.
     * DIMENSION delivers to every player in that level. Each should carry only PLAY_TO_CLIENT
     * messages.
     */
    public static <MSG> void sendToPlayer(MSG msg, ServerPlayer player) { INSTANCE.send(PacketDistributor.PLAYER.with(() -> player), msg); }
    public static <MSG> void sendToAll(MSG msg) { INSTANCE.send(PacketDistributor.ALL.noArg(), msg); }
    public static <MSG> void sendToTrackingAndSelf(MSG msg, ServerPlayer player) { INSTANCE.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> player), msg); }
    public static <MSG> void sendToTrackingEntity(MSG msg, Entity entity) { INSTANCE.send(PacketDistributor.TRACKING_ENTITY.with(() -> entity), msg); }
    public static <MSG> void sendToDimension(MSG msg, ResourceKey<Level> dim) { INSTANCE.send(PacketDistributor.DIMENSION.with(() -> dim), msg); }

    // Sends only when called on the server thread and the target dimension is loaded.
    public static <MSG> void sendToAllAround(MSG msg, ResourceKey<Level> dim, double x, double y, double z, double radius) {
        // No server is available when this runs on a client that has no integrated server running,
        // so the method returns without sending anything. The same early return happens when
        // m_18695_ reports false.
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null || !server.m_18695_()) return;
        // m_129880_ looks up the ServerLevel for the given key, and a null result makes the method
        // return silently. Callers get no signal that nothing was sent.
        ServerLevel level = server.m_129880_(dim);
        if (level == null) return;
        // NEAR sends to players in dimension dim whose squared distance to (x, y, z) is below
        // radius squared. With radius 16 around (0, 64, 0), a player at (10, 64, 10) is about 14.1
        // away, roughly 200 squared against 256, and receives the message. A player at (12, 64,
        // 12) is about 17.0 away, roughly 288 squared, and does not. This TargetPoint constructor
        // excludes no player.
        INSTANCE.send(PacketDistributor.NEAR.with(() -> new PacketDistributor.TargetPoint(x, y, z, radius, dim)), msg);
    }

    /**
     * Sends from the client's connection to the server, so only messages registered PLAY_TO_SERVER
     * belong here. The server handler then runs on its main thread, with the sending player taken
     * from the context.
     */
    public static <MSG> void sendToServer(MSG msg) { INSTANCE.sendToServer(msg); }
}
