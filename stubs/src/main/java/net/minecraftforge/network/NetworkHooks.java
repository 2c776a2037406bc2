// Stand-in for Forge 47's net.minecraftforge.network.NetworkHooks (plain replacement; the real Forge can't be had here).
package net.minecraftforge.network;

import java.util.function.Consumer;

import io.netty.buffer.Unpooled;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.entity.IEntityAdditionalSpawnData;
import net.minecraftforge.event.entity.player.PlayerContainerEvent;
import net.minecraftforge.fml.loading.FMLEnvironment;

public class NetworkHooks {
    /** The packet that spawns a modded entity on clients: its id, then its additional spawn data. */
    public static Packet<ClientGamePacketListener> getEntitySpawningPacket(Entity entity) {
        return new SpawnEntity(entity);
    }

    private record SpawnEntity(Entity entity) implements Packet<ClientGamePacketListener> {
        @Override
        public void m_5779_(FriendlyByteBuf buf) {
            // Only the entity's network id goes before the spawn data, unlike Forge, which also
            // writes its type, UUID, position, rotation and motion.
            buf.writeInt(entity.m_19879_());
            if (entity instanceof IEntityAdditionalSpawnData data) {
                data.writeSpawnData(buf);
            }
        }

        /**
         * Handling does nothing, so no entity appears on a client, unlike Forge, whose spawn
         * message creates the entity there.
         */
        @Override
        public void m_5797_(ClientGamePacketListener listener) {
        }
    }

    public static void openScreen(ServerPlayer player, MenuProvider containerSupplier) {
        openScreen(player, containerSupplier, buf -> {
        });
    }

    public static void openScreen(ServerPlayer player, MenuProvider containerSupplier, BlockPos pos) {
        openScreen(player, containerSupplier, buf -> buf.m_130064_(pos));
    }

    /**
     * Opens a menu for the player: closes the open one, makes the new one through the provider
     * under the player's next container id, and makes it the player's menu; a client in this
     * process then opens it too, from the extra data written here.
     */
    public static void openScreen(ServerPlayer player, MenuProvider containerSupplier, Consumer<FriendlyByteBuf> extraDataWriter) {
        if (player.m_9236_().f_46443_) {
            return;
        }
        player.m_9230_();
        player.m_9217_();
        int openContainerId = player.f_8940_;
        FriendlyByteBuf extraData = new FriendlyByteBuf(Unpooled.buffer());
        extraDataWriter.accept(extraData);
        if (extraData.readableBytes() > 32600) {
            throw new IllegalArgumentException("Invalid PacketBuffer for openGui, found " + extraData.readableBytes() + " bytes");
        }
        AbstractContainerMenu menu = containerSupplier.m_7208_(openContainerId, player.m_150109_(), player);
        if (menu == null) {
            return;
        }
        player.f_36096_ = menu;
        player.m_143399_(menu);
        MinecraftForge.EVENT_BUS.post(new PlayerContainerEvent.Open(player, menu));
        // No open-menu message is sent, so on a dedicated server no client opens the menu; Forge
        // sends it on the player's connection.
        if (FMLEnvironment.dist.isClient()) {
            openOnClient(menu.m_6772_(), openContainerId, containerSupplier.m_5446_(), extraData);
        }
    }

    /**
     * The client's side of opening a menu (in this process): the menu type's factory makes the
     * client's menu from the extra data, and the screen registered for the type shows it.
     */
    private static <T extends AbstractContainerMenu> void openOnClient(MenuType<T> type, int containerId, Component title,
            FriendlyByteBuf extraData) {
        Minecraft minecraft = Minecraft.m_91087_();
        LocalPlayer player = minecraft.f_91074_;
        if (player == null) {
            return;
        }
        MenuScreens.getScreenFactory(type, minecraft, containerId, title).ifPresent(factory -> {
            T menu = type.create(containerId, player.m_150109_(), extraData);
            Screen screen = factory.m_96214_(menu, player.m_150109_(), title);
            player.f_36096_ = menu;
            minecraft.m_91152_(screen);
        });
    }
}
