// Stand-in for Minecraft 1.20.1's net.minecraft.server.level.ServerPlayer (plain replacement; the real game can't be had here).
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;
import java.util.OptionalInt;

import javax.annotation.Nullable;

import com.mojang.authlib.GameProfile;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundContainerClosePacket;
import net.minecraft.network.protocol.game.ClientboundPlayerAbilitiesPacket;
import net.minecraft.network.protocol.game.ClientboundRespawnPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.PlayerAdvancements;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerListener;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerContainerEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;

/** A player on the stand-in server: game mode, connection, advancements, and the messages it was sent. */
public class ServerPlayer extends Player {
    public final MinecraftServer f_8924_;
    public final ServerPlayerGameMode f_8941_;
    public ServerGamePacketListenerImpl f_8906_;
    public int f_8940_;
    /** Ticks of the protection a freshly spawned player has from all but bypassing damage. */
    private int f_8921_ = 60;
    private final PlayerAdvancements advancements;
    private final List<Component> received = new ArrayList<>();
    private Entity camera = this;
    private boolean disconnected;
    private Component tabListDisplayName;
    /** Hears his menus' broadcasts: a changed slot of his own inventory triggers minecraft:inventory_changed. */
    private final ContainerListener containerListener = (menu, slot, stack) -> {
        if (menu.m_38853_(slot).f_40218_ == m_150109_()) {
            net.minecraft.advancements.CriteriaTriggers.f_10571_.m_43149_(this, m_150109_(), stack);
        }
    };

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(level, level.m_220360_(), 0.0F, profile);
        this.f_8924_ = server;
        this.f_8941_ = new ServerPlayerGameMode(this);
        this.advancements = server.m_6846_().m_11296_(this);
        // As the game's fudgeSpawnLocation: standing on the ground at the world's spawn.
        BlockPos spawn = level.m_220360_();
        m_7678_(spawn.m_123341_() + 0.5D, spawn.m_123342_(), spawn.m_123343_() + 0.5D, 0.0F, 0.0F);
        // initInventoryMenu, which the game's player list runs for each player it places or respawns
        f_36095_.m_38893_(containerListener);
    }

    @Override
    protected net.minecraft.world.item.ItemCooldowns m_7478_() {
        return new ServerItemCooldowns(this);
    }

    /** The operator level the server gives this player's profile. */
    @Override
    protected int m_8088_() {
        return f_8924_.m_129944_(m_36316_());
    }

    public ServerLevel m_284548_() {
        return (ServerLevel) m_9236_();
    }

    public PlayerAdvancements m_8960_() {
        return advancements;
    }

    public boolean m_143403_(GameType mode) {
        return f_8941_.m_143473_(mode);
    }

    @Override
    public boolean m_5833_() {
        return f_8941_.m_9290_() == GameType.SPECTATOR;
    }

    @Override
    public boolean m_7500_() {
        return f_8941_.m_9290_() == GameType.CREATIVE;
    }

    /**
     * The level's tick of the player: spawn protection and the hurt cooldown wear off, and his client is sent what
     * changed of his advancements. His own tick (doTick) runs from his connection's tick, as in the game.
     */
    @Override
    public void m_8119_() {
        --f_8921_;
        if (f_19802_ > 0) {
            --f_19802_;
        }
        f_36096_.m_38946_(); // his open menu broadcasts its changed slots
        if (f_8906_ != null) {
            advancements.m_135992_(this);
        }
    }

    /** While the spawn protection lasts, only damage that bypasses invulnerability gets through. */
    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        if (m_6673_(source)) {
            return false;
        }
        if (f_8921_ > 0 && !source.m_269533_(DamageTypeTags.f_268738_)) {
            return false;
        }
        return super.m_6469_(source, amount);
    }

    /** onUpdateAbilities: his client is sent his abilities as they now are. */
    @Override
    public void m_6885_() {
        if (f_8906_ != null) {
            f_8906_.m_9829_(new ClientboundPlayerAbilitiesPacket(m_150110_()));
        }
    }

    /** doTick: runs the player's own tick (Player's, not this class's override) now, as the connection's tick does. */
    public void m_9240_() {
        super.m_8119_();
    }

    public boolean m_9232_() {
        return disconnected;
    }

    /** Marks the player as gone from the server (the connection closed). */
    public void markDisconnected() {
        disconnected = true;
    }

    /** setPlayerInput: while riding, his client's strafe and forward input (each within -1..1), jump and shift. */
    public void m_8980_(float xxa, float zza, boolean jumping, boolean shiftKeyDown) {
        if (m_20159_()) {
            if (xxa >= -1.0F && xxa <= 1.0F) {
                f_20900_ = xxa;
            }
            if (zza >= -1.0F && zza <= 1.0F) {
                f_20902_ = zza;
            }
            m_6862_(jumping);
            m_20260_(shiftKeyDown);
        }
    }

    /** doCloseContainer: the open menu is removed (Forge's PlayerContainerEvent.Close), back to the inventory menu. */
    public void m_9230_() {
        f_36096_.m_6877_(this);
        MinecraftForge.EVENT_BUS.post(new PlayerContainerEvent.Close(this, f_36096_));
        f_36096_ = f_36095_;
    }

    /** closeContainer: the server closes the open menu; his client is told (it closes its screen), then doCloseContainer. */
    @Override
    public void m_6915_() {
        if (f_8906_ != null) {
            f_8906_.m_9829_(new ClientboundContainerClosePacket(f_36096_.f_38840_));
        }
        m_9230_();
    }

    public void m_9217_() {
        f_8940_ = f_8940_ % 100 + 1;
    }

    /** openMenu: closes the open menu, makes the provider's under the next container id and opens it (PlayerContainerEvent.Open). */
    public OptionalInt m_5893_(@Nullable MenuProvider provider) {
        if (provider == null) {
            return OptionalInt.empty();
        }
        if (f_36096_ != f_36095_) {
            m_9230_();
        }
        m_9217_();
        AbstractContainerMenu menu = provider.m_7208_(f_8940_, m_150109_(), this);
        if (menu == null) {
            return OptionalInt.empty();
        }
        m_143399_(menu);
        f_36096_ = menu;
        MinecraftForge.EVENT_BUS.post(new PlayerContainerEvent.Open(this, menu));
        return OptionalInt.of(f_8940_);
    }

    /** Starts syncing an opened menu; the stand-in's menus are read directly, so nothing is sent. */
    public void m_143399_(AbstractContainerMenu menu) {
        menu.m_38893_(containerListener); // he hears its changed slots
    }

    public void m_9213_(Entity entity) {
        camera = entity == null ? this : entity;
    }

    /** Moves the player to the position in the given level, changing level (with Forge's events; a cancelled travel stays) when it differs. */
    public void m_8999_(ServerLevel level, double x, double y, double z, float yRot, float xRot) {
        if (level == m_284548_() || !travelCancelled(level)) {
            arrive(level, x, y, z, yRot, xRot);
        }
    }

    /**
     * changeDimension (as through a portal): into the End the player himself goes over and arrives, as in the game, on
     * the obsidian platform built for him (5x5 at 100,49,0, air above) at 100.5,50,0.5; out of the End to the overworld he
     * is respawned (the player list's respawn, keeping everything), and the answer is the new player.
     */
    @Override
    public Entity m_5489_(ServerLevel destination) {
        if (destination.m_46472_() == Level.f_46428_ && m_284548_().m_46472_() == Level.f_46430_) {
            // Out of the End (its exit portal): he comes back as a respawned player who keeps everything.
            return travelCancelled(destination) ? null : f_8924_.m_6846_().m_11236_(this, true);
        }
        if (destination.m_46472_() != Level.f_46430_) {
            return super.m_5489_(destination);
        }
        if (destination != m_284548_() && !travelCancelled(destination)) {
            for (BlockPos pos : BlockPos.m_121976_(98, 49, -2, 102, 52, 2)) {
                destination.m_46597_(pos, (pos.m_123342_() == 49 ? Blocks.f_50080_ : Blocks.f_50016_).m_49966_());
            }
            arrive(destination, 100.5D, 50.0D, 0.5D, m_146908_(), m_146909_());
        }
        return m_284548_() == destination ? this : null;
    }

    /** Forge's EntityTravelToDimensionEvent: whether a handler cancelled the travel. */
    private boolean travelCancelled(ServerLevel level) {
        return MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.entity.EntityTravelToDimensionEvent(this, level.m_46472_()));
    }

    /** Into the level at the position (PlayerChangedDimensionEvent when the level changes); his client is told (a new level: the respawn packet, as the game sends). */
    private void arrive(ServerLevel level, double x, double y, double z, float yRot, float xRot) {
        ServerLevel from = m_284548_();
        if (level != from) {
            ResourceKey<Level> fromKey = from.m_46472_();
            from.m_143261_(this, Entity.RemovalReason.CHANGED_DIMENSION);
            m_146912_();
            m_7678_(x, y, z, yRot, xRot);
            level.m_8817_(this);
            if (f_8906_ != null) {
                f_8906_.m_9829_(new ClientboundRespawnPacket(level.m_46472_())); // his client makes that level and a new player
            }
            MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerChangedDimensionEvent(this, fromKey, level.m_46472_()));
        } else {
            m_7678_(x, y, z, yRot, xRot);
        }
        if (f_8906_ != null) {
            f_8906_.m_9774_(x, y, z, yRot, xRot);
        }
    }

    /** Takes over what a respawned or cloned player keeps from the old one (game mode, inventory, experience, persisted data), then posts Forge's Clone. */
    public void m_9015_(ServerPlayer old, boolean keepEverything) {
        f_8941_.m_143473_(old.f_8941_.m_9290_());
        m_150109_().m_36006_(old.m_150109_());
        f_36078_ = old.f_36078_;
        f_36079_ = old.f_36079_;
        f_36080_ = old.f_36080_;
        if (old.getPersistentData().m_128441_(PERSISTED_NBT_TAG)) {
            getPersistentData().m_128365_(PERSISTED_NBT_TAG, old.getPersistentData().m_128469_(PERSISTED_NBT_TAG).m_6426_());
        }
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.Clone(this, old, !keepEverything));
    }

    /** Forge: asks the TabListNameFormat handlers for the name shown in the player list. */
    public void refreshTabListName() {
        PlayerEvent.TabListNameFormat event = new PlayerEvent.TabListNameFormat(this);
        MinecraftForge.EVENT_BUS.post(event);
        tabListDisplayName = event.getDisplayName();
    }

    /** Keeps a system message for the start to print. */
    @Override
    public void m_213846_(Component message) {
        received.add(message);
    }

    public void m_240418_(Component message, boolean overlay) {
        received.add(message);
    }

    @Override
    public boolean m_6999_() {
        return true;
    }

    @Override
    public boolean m_7028_() {
        return true;
    }

    @Override
    public boolean m_6102_() {
        return true;
    }

    @Override
    public void m_5661_(Component message, boolean actionBar) {
        received.add(message);
    }

    /** The messages sent to this player since the last call. */
    public List<Component> takeMessages() {
        List<Component> out = new ArrayList<>(received);
        received.clear();
        return out;
    }
}
