// Stand-in for Minecraft 1.20.1's net.minecraft.client.multiplayer.ClientPacketListener (plain replacement; the real game can't be had here).
package net.minecraft.client.multiplayer;

import com.mojang.authlib.GameProfile;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Abilities;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundContainerClosePacket;
import net.minecraft.network.protocol.game.ClientboundCooldownPacket;
import net.minecraft.network.protocol.game.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.game.ClientboundGameEventPacket;
import net.minecraft.network.protocol.game.ClientboundRespawnPacket;
import net.minecraft.network.protocol.game.ClientboundPlayerAbilitiesPacket;
import net.minecraft.network.protocol.game.ClientboundSetPassengersPacket;
import net.minecraft.network.protocol.game.ClientboundUpdateAdvancementsPacket;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.network.NetworkRegistry;

/**
 * The client's side of the connection: the tab list, the advancements, weather, abilities, item cooldowns and mod messages the server sent, and the way out
 * for server-bound vanilla packets (handed to the sink the stand-in server gives; dropped without one).
 */
public class ClientPacketListener implements ClientGamePacketListener {
    private final Minecraft minecraft;
    private final Map<UUID, PlayerInfo> playerInfoMap = new LinkedHashMap<>();
    private final ClientAdvancements advancements;
    private boolean closed;
    private Consumer<Packet<?>> sink = packet -> {
    };

    public ClientPacketListener(Minecraft minecraft) {
        this.minecraft = minecraft;
        this.advancements = new ClientAdvancements(minecraft);
    }

    public void setSink(Consumer<Packet<?>> sink) {
        this.sink = sink;
    }

    public void m_104955_(Packet<?> packet) {
        if (!closed) {
            sink.accept(packet);
        }
    }

    /** The connection closed: nothing more is sent. */
    public void m_7026_(Component reason) {
        // Only this flag changes. The game's handler also leaves the world and shows the
        // disconnect screen.
        closed = true;
    }

    /** handleGameEvent: the weather's events set the client level's rain (START/STOP_RAINING) and rain and thunder levels. */
    @Override
    public void m_7616_(ClientboundGameEventPacket packet) {
        ClientLevel level = minecraft.f_91073_;
        // Only the four weather events are handled, and every other event type, such as a game
        // mode change or the end credits, is ignored here. The game handles those too.
        if (packet.m_132178_() == ClientboundGameEventPacket.f_132154_) {
            level.m_6106_().m_5565_(true);
            level.m_46734_(0.0F);
        } else if (packet.m_132178_() == ClientboundGameEventPacket.f_132155_) {
            level.m_6106_().m_5565_(false);
            level.m_46734_(1.0F);
        } else if (packet.m_132178_() == ClientboundGameEventPacket.f_132160_) {
            level.m_46734_(packet.m_132181_());
        } else if (packet.m_132178_() == ClientboundGameEventPacket.f_132161_) {
            level.m_46707_(packet.m_132181_());
        }
    }

    /**
     * handleSetEntityPassengersPacket: the client's player rides the vehicle once the server counts him among its riders
     * (told how to get off, "mount.onboard"), and gets off once it doesn't; its other riders are the server's own.
     */
    @Override
    public void m_5729_(ClientboundSetPassengersPacket packet) {
        Entity vehicle = minecraft.f_91073_.m_6815_(packet.m_133286_());
        LocalPlayer player = minecraft.f_91074_;
        if (vehicle == null || player == null) {
            return;
        }
        boolean aboard = java.util.Arrays.stream(packet.m_133283_()).anyMatch(id -> id == player.m_19879_());
        if (aboard && player.m_20202_() != vehicle) {
            player.m_7998_(vehicle, true);
            // The game also has the narrator speak this message and, for a boat, lines the
            // player's yaw up with it. Neither happens here.
            minecraft.f_91065_.m_93063_(Component.m_237110_("mount.onboard", minecraft.f_91066_.f_92090_.m_90863_()), false);
        } else if (!aboard && player.m_20202_() == vehicle) {
            player.m_8127_();
        }
    }

    /** handleUpdateAdvancementsPacket */
    @Override
    public void m_5498_(ClientboundUpdateAdvancementsPacket packet) {
        advancements.m_104399_(packet);
    }

    /** handleContainerClose: the server closed the menu, so the player's menu and screen close here (nothing is sent back). */
    @Override
    public void m_7776_(ClientboundContainerClosePacket packet) {
        if (minecraft.f_91074_ != null) {
            minecraft.f_91074_.m_108763_();
        }
    }

    /** handleRespawn: the client's level and player anew, standing for the server's new player. */
    @Override
    public void m_7992_(ClientboundRespawnPacket packet) {
        minecraft.respawnStandIn();
    }

    /** handleCustomPayload: as Forge's hook, the payload goes to the mod channel of its name (on this thread, in order). */
    @Override
    public void m_7413_(ClientboundCustomPayloadPacket packet) {
        NetworkRegistry.findTarget(packet.m_132042_()).ifPresent(channel -> channel.receiveFromServer(packet.m_132045_()));
    }

    /** handleItemCooldown: the client's player's cooldown of the item follows the server's. */
    @Override
    public void m_7701_(ClientboundCooldownPacket packet) {
        minecraft.f_91074_.m_36335_().m_41524_(packet.item(), packet.duration());
    }

    /** handlePlayerAbilities: the client's player takes the abilities the server holds for him. */
    @Override
    public void m_7338_(ClientboundPlayerAbilitiesPacket packet) {
        Abilities abilities = minecraft.f_91074_.m_150110_();
        abilities.f_35934_ = packet.invulnerable();
        abilities.f_35935_ = packet.flying();
        abilities.f_35936_ = packet.canFly();
        abilities.f_35937_ = packet.instabuild();
        abilities.m_35943_(packet.flyingSpeed());
        abilities.m_35948_(packet.walkingSpeed());
    }

    public ClientAdvancements m_105145_() {
        return advancements;
    }

    public PlayerInfo m_104949_(UUID id) {
        return playerInfoMap.get(id);
    }

    public PlayerInfo m_104938_(String name) {
        for (PlayerInfo info : playerInfoMap.values()) {
            if (info.m_105312_().getName().equals(name)) {
                return info;
            }
        }
        return null;
    }

    public Collection<PlayerInfo> m_105142_() {
        return playerInfoMap.values();
    }

    public PlayerInfo addPlayer(GameProfile profile) {
        return playerInfoMap.computeIfAbsent(profile.getId(), id -> new PlayerInfo(profile));
    }
}
