// Stand-in for Minecraft 1.20.1's net.minecraft.client.player.LocalPlayer (plain replacement; the real game can't be had here).
package net.minecraft.client.player;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ServerboundContainerClosePacket;
import net.minecraft.network.protocol.game.ServerboundPlayerAbilitiesPacket;
import net.minecraft.network.protocol.game.ServerboundPlayerInputPacket;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Pose;

/** The player this client controls: its connection, movement input, flight toggle and view bobbing. */
public class LocalPlayer extends AbstractClientPlayer {
    public final ClientPacketListener f_108617_;
    public Input f_108618_ = new Input();
    protected final Minecraft f_108619_;
    public float f_108585_;
    public float f_108586_;
    public float f_108587_;
    public float f_108588_;
    /** Ticks left for a second press of jump to toggle flying, and whether jump was down last tick. */
    private int jumpTriggerTime;
    private boolean wasJumping;

    public LocalPlayer(Minecraft minecraft, ClientLevel level, ClientPacketListener connection) {
        super(level, minecraft.m_91094_().m_92548_());
        this.f_108619_ = minecraft;
        this.f_108617_ = connection;
        this.f_108618_ = new KeyboardInput(minecraft.f_91066_);
    }

    @Override
    public void m_5661_(Component message, boolean overlay) {
        if (overlay) {
            f_108619_.f_91065_.m_93063_(message, false);
        } else {
            f_108619_.f_91065_.m_93076_().m_93785_(message);
        }
    }

    /** onUpdateAbilities: tells the server whether this player now flies. */
    @Override
    public void m_6885_() {
        f_108617_.m_104955_(new ServerboundPlayerAbilitiesPacket(m_150110_()));
    }

    /**
     * The flight toggle of the game's player tick (aiStep), after the input is read: a player who may fly and presses
     * jump again within 7 ticks of the last press starts or stops flying (not while swimming) and tells the server.
     */
    public void toggleFlightOnJump() {
        boolean jumping = f_108618_.f_108572_;
        if (m_150110_().f_35936_ && !wasJumping && jumping) {
            if (jumpTriggerTime == 0) {
                jumpTriggerTime = 7;
            } else if (!m_6069_()) {
                m_150110_().f_35935_ = !m_150110_().f_35935_;
                m_6885_();
                jumpTriggerTime = 0;
            }
        }
        wasJumping = jumping;
        if (jumpTriggerTime > 0) {
            --jumpTriggerTime;
        }
    }

    /** sendOpenInventory: asks the server to open the ridden horse's inventory (server-bound packets reach no stand-in server). */
    public void m_108628_() {
    }

    /** closeContainer: tells the server (which closes its menu), then closes the menu and screen here. */
    @Override
    public void m_6915_() {
        f_108617_.m_104955_(new ServerboundContainerClosePacket(f_36096_.f_38840_));
        super.m_6915_();
        f_108619_.m_91152_(null);
    }

    /**
     * startRiding, as the server's set-passengers packet asks: the vehicle is the server's own entity (the client level
     * shows it), so this player rides it without joining its riders, where the server's player already is.
     */
    @Override
    public boolean m_7998_(Entity vehicle, boolean force) {
        if (vehicle == m_20202_()) {
            return false;
        }
        m_20124_(Pose.STANDING);
        rideShared(vehicle);
        return true;
    }

    /** removeVehicle: gets off; the server's vehicle keeps its riders. */
    @Override
    public void m_6038_() {
        rideShared(null);
    }

    /** The riding part of the game's player tick: while riding, the movement input goes to the server (the player-input packet). */
    public void sendRidingInput() {
        if (m_20159_()) {
            f_108617_.m_104955_(new ServerboundPlayerInputPacket(f_108618_.f_108566_, f_108618_.f_108567_, f_108618_.f_108572_, f_108618_.f_108573_));
        }
    }
}
