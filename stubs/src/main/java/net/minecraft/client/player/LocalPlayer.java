// Stand-in for Minecraft 1.20.1's net.minecraft.client.player.LocalPlayer (plain replacement; the real game can't be had here).
package net.minecraft.client.player;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ServerboundClientCommandPacket;
import net.minecraft.network.protocol.game.ServerboundContainerClosePacket;
import net.minecraft.network.protocol.game.ServerboundPlayerAbilitiesPacket;
import net.minecraft.network.protocol.game.ServerboundPlayerCommandPacket;
import net.minecraft.network.protocol.game.ServerboundPlayerInputPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Pose;
import net.minecraftforge.client.event.MovementInputUpdateEvent;
import net.minecraftforge.common.MinecraftForge;

/** The player this client controls: its connection, movement input (its tick reads the keys), flight toggle and view bobbing. */
public class LocalPlayer extends AbstractClientPlayer {
    public final ClientPacketListener f_108617_;
    public Input f_108618_ = new Input();
    protected final Minecraft f_108619_;
    public float f_108585_;
    public float f_108586_;
    public float f_108587_;
    public float f_108588_;
    /** Ticks left for a second press of jump to toggle flying. */
    private int jumpTriggerTime;
    /** Ticks left in which a second tap of forward starts sprinting. */
    private int sprintTriggerTime;
    /** What the server was last told of the sprint and the shift key. */
    private boolean wasSprinting;
    private boolean wasShiftKeyDown;

    public LocalPlayer(Minecraft minecraft, ClientLevel level, ClientPacketListener connection) {
        super(level, minecraft.m_91094_().m_92548_());
        this.f_108619_ = minecraft;
        this.f_108617_ = connection;
        this.f_108618_ = new KeyboardInput(minecraft.f_91066_);
    }

    /**
     * The player's tick on his own client (each client tick, as the level ticks its entities): his step (aiStep), his
     * pose, then what he tells the server (his riding input while riding, else sendPosition). The rest of a player's tick is the server player's, which this
     * one mirrors (the client takes his place each tick), so it isn't run here.
     */
    @Override
    public void m_8119_() {
        m_8107_();
        m_7594_();
        if (m_20159_()) {
            sendRidingInput();
        } else {
            sendPosition();
        }
    }

    /**
     * aiStep: the movement input read from the keys (slowed while crouching), Forge's MovementInputUpdateEvent on it,
     * slowed while using an item; the sprint, the flight toggle, then the walk input (serverAiStep). His move is the server player's (sendPosition).
     */
    @Override
    public void m_8107_() {
        if (sprintTriggerTime > 0) {
            --sprintTriggerTime;
        }
        boolean wasShift = f_108618_.f_108573_;
        boolean wasJumping = f_108618_.f_108572_;
        boolean hadImpulse = enoughImpulseToSprint();
        // The slowdown factor is a fixed 0.3; the game adds the player's Swift Sneak bonus to it,
        // clamped to 0 to 1.
        f_108618_.m_214106_(m_6047_(), 0.3F);
        MinecraftForge.EVENT_BUS.post(new MovementInputUpdateEvent(this, f_108618_));
        if (m_6117_() && !m_20159_()) {
            f_108618_.f_108566_ *= 0.2F;
            f_108618_.f_108567_ *= 0.2F;
            sprintTriggerTime = 0;
        }
        updateSprint(wasShift, hadImpulse);
        toggleFlightOnJump(wasJumping);
        m_6140_();
    }

    /**
     * The sprint as the game takes it from the keys: the sprint key held, or forward tapped twice within 7 ticks on the
     * ground, while moving forward, fed (food above 6, or able to fly), not using an item and not blind; it stops when
     * forward is let go or the food runs low.
     */
    private void updateSprint(boolean wasShift, boolean hadImpulse) {
        boolean fed = m_36324_().m_38702_() > 6 || m_150110_().f_35936_;
        boolean able = fed && !m_6117_() && !m_21023_(MobEffects.f_19610_);
        boolean sprintKey = f_108619_.f_91066_.f_92091_.m_90857_();
        if (m_20096_() && !wasShift && !hadImpulse && enoughImpulseToSprint() && !m_20142_() && able) {
            if (sprintTriggerTime <= 0 && !sprintKey) {
                sprintTriggerTime = 7;
            } else {
                m_6858_(true);
            }
        }
        if (!m_20142_() && enoughImpulseToSprint() && able && sprintKey) {
            m_6858_(true);
        }
        if (m_20142_() && (f_108618_.f_108567_ <= 1.0E-5F || !fed)) {
            m_6858_(false);
        }
    }

    private boolean enoughImpulseToSprint() {
        return f_108618_.f_108567_ >= 0.8F;
    }

    /** serverAiStep: the walk input is the keys' (strafe, forward, jump). */
    @Override
    protected void m_6140_() {
        // Copied even while another entity is the camera; the game's copies the input only while
        // this player is the camera entity, after the living entity's own serverAiStep.
        f_20900_ = f_108618_.f_108566_;
        f_20902_ = f_108618_.f_108567_;
        f_20899_ = f_108618_.f_108572_;
    }

    /** isShiftKeyDown: the client's player sneaks while the sneak key is down. */
    @Override
    public boolean m_6144_() {
        return f_108618_ != null && f_108618_.f_108573_;
    }

    /**
     * sendPosition: a change of the sprint or of the shift key goes to the server as the game's player-command
     * packets; then his move (standInMove).
     */
    private void sendPosition() {
        if (m_20142_() != wasSprinting) {
            f_108617_.m_104955_(new ServerboundPlayerCommandPacket(this, m_20142_()
                    ? ServerboundPlayerCommandPacket.Action.START_SPRINTING : ServerboundPlayerCommandPacket.Action.STOP_SPRINTING));
            wasSprinting = m_20142_();
        }
        if (m_6144_() != wasShiftKeyDown) {
            f_108617_.m_104955_(new ServerboundPlayerCommandPacket(this, m_6144_()
                    ? ServerboundPlayerCommandPacket.Action.PRESS_SHIFT_KEY : ServerboundPlayerCommandPacket.Action.RELEASE_SHIFT_KEY));
            wasShiftKeyDown = m_6144_();
        }
        // No move packet goes out; the game's sendPosition sends the position and rotation when
        // either has changed, and at least every 20 ticks.
        standInMove();
    }

    /**
     * The move: the game's client moves its own player by this input and sends where he got to. Here the server's
     * player makes that move (his connection's tick keeps it: collision, gravity, fall distance) and this one takes his
     * place, so the walk input is handed to the server's player of this client (on foot), in this process.
     */
    private void standInMove() {
        ServerPlayer self = f_108619_.m_91092_() == null ? null
                : f_108619_.m_91092_().m_6846_().m_11259_(m_20148_());
        if (self != null && !self.m_20159_()) {
            self.f_20900_ = f_20900_;
            self.f_20902_ = f_20902_;
            self.m_6862_(f_20899_);
        }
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
     * The flight toggle of aiStep: a player who may fly and presses
     * jump again within 7 ticks of the last press starts or stops flying (not while swimming) and tells the server.
     */
    private void toggleFlightOnJump(boolean wasJumping) {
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
        m_108763_();
    }

    /** clientSideCloseContainer: the server closed the menu; its menu and screen close here, without telling the server. */
    public void m_108763_() {
        super.m_6915_();
        f_108619_.m_91152_(null);
    }

    /** respawn: asks the server to bring the dead player back. */
    public void m_7583_() {
        f_108617_.m_104955_(new ServerboundClientCommandPacket(ServerboundClientCommandPacket.Action.PERFORM_RESPAWN));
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

    /** The riding part of the game's player tick: the movement input goes to the server (the player-input packet). */
    private void sendRidingInput() {
        // Only the input packet is sent; the game's riding tick also sends the player's rotation
        // just before it, and the vehicle's move when this player controls it.
        f_108617_.m_104955_(new ServerboundPlayerInputPacket(f_108618_.f_108566_, f_108618_.f_108567_, f_108618_.f_108572_, f_108618_.f_108573_));
    }
}
