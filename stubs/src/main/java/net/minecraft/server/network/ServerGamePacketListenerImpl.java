// Stand-in for Minecraft 1.20.1's net.minecraft.server.network.ServerGamePacketListenerImpl (plain replacement; the real game can't be had here).
package net.minecraft.server.network;

import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundPlayerPositionPacket;
import net.minecraft.network.protocol.game.ServerGamePacketListener;
import net.minecraft.network.protocol.game.ServerboundAcceptTeleportationPacket;
import net.minecraft.network.protocol.game.ServerboundClientCommandPacket;
import net.minecraft.network.protocol.game.ServerboundContainerClosePacket;
import net.minecraft.network.protocol.game.ServerboundInteractPacket;
import net.minecraft.network.protocol.game.ServerboundMovePlayerPacket;
import net.minecraft.network.protocol.game.ServerboundPlayerAbilitiesPacket;
import net.minecraft.network.protocol.game.ServerboundPlayerActionPacket;
import net.minecraft.network.protocol.game.ServerboundPlayerInputPacket;
import net.minecraft.network.protocol.game.ServerboundPlayerCommandPacket;
import net.minecraft.network.protocol.game.ServerboundSetCreativeModeSlotPacket;
import net.minecraft.network.protocol.game.ServerboundUseItemOnPacket;
import net.minecraft.network.protocol.game.ServerboundUseItemPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.RelativeMovement;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;

/** The server side of a player's connection: packets out go to the connection, packets in are handled here. */
public class ServerGamePacketListenerImpl implements ServerGamePacketListener {
    public final Connection f_9742_;
    public ServerPlayer f_9743_;
    private int awaitingTeleport;
    private double expectedX;
    private double expectedY;
    private double expectedZ;
    private boolean teleportPending;
    private boolean f_9736_;
    private int aboveGroundTickCount;
    /** The start's own connection: the stand-in does his client's part (moving by his motion, acknowledging teleports). */
    private final boolean standInClient;

    public ServerGamePacketListenerImpl(MinecraftServer server, Connection connection, ServerPlayer player) {
        this.f_9742_ = connection;
        this.f_9743_ = player;
        this.standInClient = server.m_129919_().accepted(connection);
        connection.m_129505_(this);
    }

    public void m_9829_(Packet<?> packet) {
        f_9742_.m_129512_(packet);
    }

    public void m_9774_(double x, double y, double z, float yRot, float xRot) {
        m_9780_(x, y, z, yRot, xRot, Set.of());
    }

    /**
     * Moves the player and tells the client, which answers with the teleport id; the coordinates named relative
     * are sent as changes from where the player stood.
     */
    public void m_9780_(double x, double y, double z, float yRot, float xRot, Set<RelativeMovement> relative) {
        double dx = relative.contains(RelativeMovement.X) ? f_9743_.m_20185_() : 0.0D;
        double dy = relative.contains(RelativeMovement.Y) ? f_9743_.m_20186_() : 0.0D;
        double dz = relative.contains(RelativeMovement.Z) ? f_9743_.m_20189_() : 0.0D;
        float dyRot = relative.contains(RelativeMovement.Y_ROT) ? f_9743_.m_146908_() : 0.0F;
        float dxRot = relative.contains(RelativeMovement.X_ROT) ? f_9743_.m_146909_() : 0.0F;
        f_9743_.m_7678_(x, y, z, yRot, xRot);
        expectedX = x;
        expectedY = y;
        expectedZ = z;
        teleportPending = true;
        if (++awaitingTeleport == Integer.MAX_VALUE) {
            awaitingTeleport = 0;
        }
        m_9829_(new ClientboundPlayerPositionPacket(x - dx, y - dy, z - dz, yRot - dyRot, xRot - dxRot, relative, awaitingTeleport));
        if (standInClient) { // the start's client takes the position and answers with its id
            m_7376_(new ServerboundAcceptTeleportationPacket(awaitingTeleport));
        }
    }

    @Override
    public void m_7376_(ServerboundAcceptTeleportationPacket packet) {
        if (packet.m_134282_() == awaitingTeleport) {
            teleportPending = false;
            f_9743_.m_6021_(expectedX, expectedY, expectedZ);
        }
    }

    @Override
    public void m_7185_(ServerboundMovePlayerPacket packet) {
        if (teleportPending) {
            return;
        }
        double fromY = f_9743_.m_20186_();
        // The position is taken as reported, while the game first turns back a move that is too
        // fast, too far or ends inside blocks.
        f_9743_.m_7678_(packet.m_134129_(f_9743_.m_20185_()), packet.m_134140_(f_9743_.m_20186_()), packet.m_134146_(f_9743_.m_20189_()),
                packet.m_134131_(f_9743_.m_146908_()), packet.m_134142_(f_9743_.m_146909_()));
        // The client floats when it did not come down, may not fly, and stands on nothing.
        f_9736_ = f_9743_.m_20186_() - fromY >= -0.03125D && !f_9743_.m_5833_() && !f_9743_.f_8924_.m_129915_()
                && !f_9743_.m_150110_().f_35936_ && !f_9743_.m_21023_(MobEffects.f_19620_) && !f_9743_.m_21255_()
                && noBlocksAround();
    }

    private boolean noBlocksAround() {
        AABB box = f_9743_.m_20191_().m_82400_(0.0625D).m_82369_(new Vec3(0.0D, -0.55D, 0.0D));
        for (BlockPos pos : BlockPos.m_121976_(Mth.m_14107_(box.f_82288_), Mth.m_14107_(box.f_82289_), Mth.m_14107_(box.f_82290_),
                Mth.m_14107_(box.f_82291_), Mth.m_14107_(box.f_82292_), Mth.m_14107_(box.f_82293_))) {
            if (!f_9743_.m_9236_().m_8055_(pos).m_60795_()) {
                return false;
            }
        }
        return true;
    }

    /** handleSetCreativeModeSlot: a creative player's client sets an inventory menu slot, or drops the stack (negative slot). */
    @Override
    public void m_5964_(ServerboundSetCreativeModeSlotPacket packet) {
        if (!f_9743_.m_7500_()) {
            return;
        }
        ItemStack stack = packet.m_134564_();
        boolean valid = stack.m_41619_() || stack.m_41773_() >= 0 && stack.m_41613_() <= 64;
        if (packet.m_134561_() >= 1 && packet.m_134561_() <= 45 && valid) {
            f_9743_.f_36095_.m_38853_(packet.m_134561_()).m_269060_(stack);
            f_9743_.f_36095_.m_38946_();
        } else if (packet.m_134561_() < 0 && valid && !stack.m_41619_()) {
            // The game limits such drops with a spam counter, but here every one drops.
            f_9743_.m_36176_(stack, true);
        }
    }

    /** handleContainerClose: the client closed its screen, so the player's open menu closes. */
    @Override
    public void m_7951_(ServerboundContainerClosePacket packet) {
        f_9743_.m_9230_();
    }

    /** handlePlayerCommand: the client's shift key (pressed, let go) and sprint (started, stopped) become the player's. */
    @Override
    public void m_5681_(ServerboundPlayerCommandPacket packet) {
        // Only these four are handled, while the game also acts on leaving a bed, ridden jumps, a
        // ridden animal's inventory and starting to glide.
        switch (packet.m_134320_()) {
            case PRESS_SHIFT_KEY -> f_9743_.m_20260_(true);
            case RELEASE_SHIFT_KEY -> f_9743_.m_20260_(false);
            case START_SPRINTING -> f_9743_.m_6858_(true);
            case STOP_SPRINTING -> f_9743_.m_6858_(false);
        }
    }

    /**
     * handleInteract: the player attacks the entity his client hit, or uses it (at a point of it first, Forge's
     * EntityInteractSpecific, which a cancel stops; then as a whole, through the player's interactOn).
     */
    @Override
    public void m_6946_(ServerboundInteractPacket packet) {
        Entity target = f_9743_.m_284548_().m_6815_(packet.entityId());
        f_9743_.m_20260_(packet.usingSecondaryAction());
        if (target == null || target == f_9743_) {
            return;
        }
        // The game first checks that the target is within reach and kicks a client that attacks an
        // item, orb or arrow, but neither happens here.
        switch (packet.action()) {
            case ATTACK -> f_9743_.m_5706_(target);
            case INTERACT_AT -> {
                if (!MinecraftForge.EVENT_BUS.post(new PlayerInteractEvent.EntityInteractSpecific(f_9743_, packet.hand(), target, packet.location()))) {
                    target.m_7111_(f_9743_, packet.location(), packet.hand());
                }
            }
            case INTERACT -> f_9743_.m_36157_(target, packet.hand());
        }
    }

    /** handleUseItem: the player's game mode uses the item in the hand; a use that asks for it swings the hand. */
    @Override
    public void m_5760_(ServerboundUseItemPacket packet) {
        if (f_9743_.f_8941_.m_6261_(f_9743_, f_9743_.m_284548_(), f_9743_.m_21120_(packet.hand()), packet.hand()).m_19080_()) {
            f_9743_.m_21011_(packet.hand(), true);
        }
    }

    /** handleUseItemOn: the player's game mode uses the hand on the block; a use that asks for it swings the hand. */
    @Override
    public void m_6371_(ServerboundUseItemOnPacket packet) {
        // The game first checks reach and build height and afterwards sends back the block states,
        // but here the hand is used at once.
        InteractionResult result = f_9743_.f_8941_.m_7179_(f_9743_, f_9743_.m_284548_(), f_9743_.m_21120_(packet.hand()), packet.hand(), packet.hit());
        if (result.m_19080_()) {
            f_9743_.m_21011_(packet.hand(), true);
        }
    }

    /**
     * handlePlayerAction: letting go of the used item releases it; starting to break a block posts Forge's LeftClickBlock
     * (START) and, unless cancelled, a creative player's block goes at once, and so does a block that breaks in no time.
     */
    @Override
    public void m_7502_(ServerboundPlayerActionPacket packet) {
        if (packet.action() == ServerboundPlayerActionPacket.Action.RELEASE_USE_ITEM) {
            f_9743_.m_21253_();
            return;
        }
        // The game also handles dropping, hand swapping and breaking over many ticks, but here
        // every action but releasing comes to this instant break.
        BlockPos pos = packet.pos();
        if (!MinecraftForge.EVENT_BUS.post(new PlayerInteractEvent.LeftClickBlock(f_9743_, pos, packet.direction(),
                PlayerInteractEvent.LeftClickBlock.Action.START))
                && (f_9743_.m_7500_() || f_9743_.m_284548_().m_8055_(pos).m_60800_(f_9743_.m_284548_(), pos) == 0.0F)) {
            f_9743_.m_284548_().m_46953_(pos, !f_9743_.m_7500_(), f_9743_);
        }
    }

    /**
     * handleClientCommand: a dead player's client asks to respawn; he comes back as a new player through the player
     * list, which becomes this connection's player (in a hardcore world, a spectator).
     */
    @Override
    public void m_5617_(ServerboundClientCommandPacket packet) {
        // The game also answers stats requests and respawns a player coming back from the End's
        // credits.
        if (packet.action() != ServerboundClientCommandPacket.Action.PERFORM_RESPAWN || f_9743_.m_21223_() > 0.0F) {
            return;
        }
        f_9743_ = f_9743_.f_8924_.m_6846_().m_11236_(f_9743_, false);
        if (f_9743_.f_8924_.m_7035_()) {
            f_9743_.m_143403_(net.minecraft.world.level.GameType.SPECTATOR);
        }
    }

    /** handlePlayerAbilities: the client started or stopped flying; he flies only if he may. */
    @Override
    public void m_6828_(ServerboundPlayerAbilitiesPacket packet) {
        f_9743_.m_150110_().f_35935_ = packet.m_134264_() && f_9743_.m_150110_().f_35936_;
    }

    /** handlePlayerInput: a riding player's movement input (strafe, forward, jump, shift) becomes his own. */
    @Override
    public void m_5918_(ServerboundPlayerInputPacket packet) {
        f_9743_.m_8980_(packet.m_134355_(), packet.m_134358_(), packet.m_134359_(), packet.m_134360_());
    }

    /** disconnect: the client is told why and the connection closes; the player leaves the server. */
    public void m_9942_(Component reason) {
        f_9742_.m_129507_(reason);
        f_9743_.f_8924_.m_6846_().m_11286_(f_9743_);
    }

    /**
     * The connection's tick (every server tick): the position the server last accepted becomes where the player stands;
     * the player's own tick (doTick) runs and moves him nowhere (absMoveTo back, his client moves him); a client
     * floating over nothing for more than 80 ticks is kicked. On the start's own connection the move of his tick stands:
     * his client makes the same move from the same motion (collision, gravity, drag, fall distance) and reports it.
     */
    public void m_9933_() {
        if (standInClient && !f_9742_.m_129536_() && f_9743_.m_21224_()) {
            // The start's own connection, with no client on it, asks as soon as its player is dead (no death screen).
            m_5617_(new ServerboundClientCommandPacket(ServerboundClientCommandPacket.Action.PERFORM_RESPAWN));
        }
        // The game's tick also sends keep-alive pings and kicks a client that stops answering or a
        // player idle too long, which this stub does not.
        if (!teleportPending) {
            expectedX = f_9743_.m_20185_();
            expectedY = f_9743_.m_20186_();
            expectedZ = f_9743_.m_20189_();
        }
        double x = f_9743_.m_20185_(), y = f_9743_.m_20186_(), z = f_9743_.m_20189_();
        net.minecraft.world.level.Level before = f_9743_.m_9236_();
        f_9743_.m_9240_();
        if (!standInClient && !f_9743_.m_213877_() && f_9743_.m_9236_() == before) {
            f_9743_.m_19890_(x, y, z, f_9743_.m_146908_(), f_9743_.m_146909_());
        }
        if (f_9736_ && !f_9743_.m_5803_() && !f_9743_.m_20159_() && !f_9743_.m_21224_()) {
            if (++aboveGroundTickCount > 80) {
                m_9942_(Component.m_237115_("multiplayer.disconnect.flying"));
            }
        } else {
            f_9736_ = false;
            aboveGroundTickCount = 0;
        }
    }
}
