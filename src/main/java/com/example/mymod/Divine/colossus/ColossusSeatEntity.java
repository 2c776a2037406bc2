package com.example.mymod.Divine.colossus;

import com.example.mymod.Divine.authority.MotherColossus;
import com.example.mymod.Divine.colossus.client.ColossusClient;
import com.example.mymod.flight.OneShotFallProtection;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.network.NetworkHooks;

/**
 * An invisible, invulnerable seat on a {@link MotherColossus}. Slot 0 is reserved for the
 * {@linkplain #isCaster caster}; the other slots take any player. The seat is not saved and
 * removes itself once its colossus no longer keeps it.
 */
public final class ColossusSeatEntity extends Entity {
    /**
     * The caster's UUID is synced so the client can also tell who may take slot 0. It stays empty
     * when bind gets a null caster.
     */
    private static final EntityDataAccessor<Optional<UUID>> CASTER =
            SynchedEntityData.m_135353_(ColossusSeatEntity.class, EntityDataSerializers.f_135041_);
    private static final EntityDataAccessor<Integer> SLOT =
            SynchedEntityData.m_135353_(ColossusSeatEntity.class, EntityDataSerializers.f_135028_);
    /**
     * Holds -1 until bind sets the colossus id.
     */
    private static final EntityDataAccessor<Integer> CASTER_ID =
            SynchedEntityData.m_135353_(ColossusSeatEntity.class, EntityDataSerializers.f_135028_);

    /**
     * Only bind sets this, on the server. The client copy stays null, so every server-side use
     * tests it for null first.
     */
    private MotherColossus cast;
    /**
     * This is the server copy of the slot. The client reads the synced value through slot().
     */
    private int slot;

    /**
     * Players dismounted while this seat was being removed, with the ground spot the colossus
     * chose for them. They are put there once the seat leaves the world.
     */
    private final Map<ServerPlayer, Vec3> removedRiders = new HashMap<>();

    public ColossusSeatEntity(EntityType<? extends ColossusSeatEntity> type, Level level) {
        super(type, level);
        this.f_19794_ = true;
        m_20242_(true);
        m_6842_(true);
        m_20331_(true);
    }

    /**
     * Must run before the seat's first server tick. Otherwise cast is still null there and the
     * seat discards itself.
     */
    public void bind(MotherColossus cast, UUID caster, int slot) {
        this.cast = cast;
        this.slot = slot;
        this.f_19804_.m_135381_(CASTER, Optional.ofNullable(caster));
        this.f_19804_.m_135381_(SLOT, slot);
        // lets the client find the drawn colossus this seat belongs to
        this.f_19804_.m_135381_(CASTER_ID, cast.id());
    }

    /**
     * False when no caster is set, so slot 0 then takes nobody.
     */
    public boolean isCaster(Player player) {
        return f_19804_.m_135370_(CASTER).filter(player.m_20148_()::equals).isPresent();
    }

    @Override
    protected void m_8097_() {
        f_19804_.m_135372_(CASTER, Optional.empty());
        f_19804_.m_135372_(SLOT, 0);
        f_19804_.m_135372_(CASTER_ID, -1);
    }

    public int casterId() {
        return f_19804_.m_135370_(CASTER_ID);
    }

    /**
     * Null when no caster is set or the lookup in the given level finds no player.
     */
    public Player caster(Level level) {
        return f_19804_.m_135370_(CASTER).map(level::m_46003_).orElse(null);
    }

    /** Which seat of the colossus this is; 0 is the caster's. */
    public int slot() {
        return f_19804_.m_135370_(SLOT);
    }

    /** The colossus this seat belongs to, server side; null on the client. */
    public MotherColossus cast() {
        return cast;
    }

    /** Where the client draws this seat right now, or null when it is not drawn. */
    private Vec3 drawnSeat() {
        return ColossusClient.seat(casterId(), slot());
    }

    @Override
    public void m_6453_(double x, double y, double z, float yaw, float pitch,
                       int steps, boolean teleport) {
        // While the client draws the seat itself, position updates from the server are ignored.
        if (m_9236_().m_5776_() && FMLEnvironment.dist.isClient() && drawnSeat() != null) return;
        super.m_6453_(x, y, z, yaw, pitch, steps, teleport);
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        // Seats do not move on their own.
        m_20256_(Vec3.f_82478_);
        if (m_9236_().m_5776_()) {
            // On the client the seat follows the colossus as it is drawn there.
            Vec3 drawn = drawnSeat();
            if (drawn != null) m_146884_(drawn);
        } else {
            // A seat whose colossus is gone, or no longer keeps this slot, discards itself here on
            // the server side.
            if (cast == null || !cast.updateSeat(this, slot)) {
                m_146870_();
            }
        }
    }

    @Override
    public InteractionResult m_6096_(Player player, InteractionHand hand) {
        // sneaking passes the click on
        if (player.m_6144_()) return InteractionResult.PASS;
        if (m_9236_().m_5776_()) return InteractionResult.SUCCESS; // client plays the hand swing
        // CONSUME only when the colossus lets the player board. A non-player, an unbound seat or a
        // refused boarding all give FAIL.
        return player instanceof ServerPlayer sp && cast != null && cast.board(sp)
                ? InteractionResult.CONSUME
                : InteractionResult.FAIL;
    }

    /**
     * One rider per seat, players only; slot 0 takes only the caster.
     */
    @Override
    protected boolean m_7310_(Entity rider) {
        return m_20197_().isEmpty()
                && rider instanceof Player player
                && (slot() != 0 || isCaster(player));
    }

    /**
     * Keeps the rider at the seat's position, raised by the rider's own riding offset.
     */
    @Override
    protected void m_19956_(Entity rider, MoveFunction move) {
        if (m_20363_(rider)) {
            move.m_20372_(rider, m_20185_(), m_20186_() + rider.m_6049_(), m_20189_());
        }
    }

    @Override
    protected void m_20351_(Entity rider) {
        super.m_20351_(rider);
        if (rider instanceof ServerPlayer player) {
            // no fall damage from being set down
            OneShotFallProtection.grant(player, Double.MAX_VALUE);
            // Dismounted because the seat is being removed: remember where to put the player.
            if (m_213877_() && cast != null && player.m_6084_()) {
                // The ground is looked up now, while the colossus still has this seat. The move
                // itself waits for onRemovedFromWorld.
                Vec3 stand = cast.groundFor(player, slot);
                // With no ground the player stays wherever the dismount left them.
                if (stand != null) removedRiders.put(player, stand);
            }
        }
    }

    /**
     * Sets a dismounting player down on the ground the colossus picks for this seat, or at the
     * seat itself when there is none.
     */
    @Override
    public Vec3 m_7688_(LivingEntity rider) {
        // Only the server picks ground, and only for players. Any other rider, and the client, get
        // the seat's own position.
        if (!m_9236_().m_5776_() && cast != null && rider instanceof ServerPlayer sp) {
            Vec3 stand = cast.groundFor(sp, slot);
            if (stand != null) return stand;
        }
        return m_20182_();
    }

    @Override
    public double m_6048_() {
        return 0;
    }

    @Override
    public boolean m_5829_() {
        return false;
    }

    @Override
    public boolean m_7337_(Entity other) {
        return false;
    }

    @Override
    public boolean m_6087_() {
        return true;
    }

    @Override
    public boolean m_271807_() {
        return false;
    }

    @Override
    public boolean m_6094_() {
        return false;
    }

    @Override
    public boolean m_6097_() {
        return false;
    }

    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        return false;
    }

    @Override
    public boolean m_142391_() {
        return false;
    }

    @Override
    public boolean m_20223_(CompoundTag tag) {
        return false;
    }

    @Override
    public boolean m_20086_(CompoundTag tag) {
        return false;
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        // A seat loaded from disk has no colossus; discard it right away.
        m_146870_();
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
        // Nothing to save.
    }

    @Override
    public void m_142687_(Entity.RemovalReason reason) {
        // entityRemoved also runs in onRemovedFromWorld, and here even before the already-removed
        // check, so one seat can report it more than once.
        if (!m_9236_().m_5776_() && cast != null) cast.entityRemoved();
        // already removed: nothing more to do
        if (m_213877_()) return;
        // drop the riders before the seat goes
        m_20153_();
        super.m_142687_(reason);
    }

    @Override
    public void onRemovedFromWorld() {
        if (!m_9236_().m_5776_() && cast != null) cast.entityRemoved();
        // Riders still aboard are dropped first, so their dismount runs before the map below is
        // read.
        m_20153_();
        // Put players dismounted by the removal onto the ground remembered for them.
        for (Map.Entry<ServerPlayer, Vec3> rider : removedRiders.entrySet()) {
            ServerPlayer player = rider.getKey();
            Vec3 stand = rider.getValue();
            // Only players still alive, in this seat's level and not riding something else are
            // moved. The rest are just forgotten.
            if (player.m_6084_() && player.m_9236_() == m_9236_() && !player.m_20159_()) {
                player.m_8999_(player.m_284548_(), stand.f_82479_, stand.f_82480_, stand.f_82481_,
                        player.m_146908_(), player.m_146909_());
                player.f_19789_ = 0;
                OneShotFallProtection.grant(player, Double.MAX_VALUE);
            }
        }
        // Emptied so the seat keeps no players once it has left the world.
        removedRiders.clear();
        super.onRemovedFromWorld();
    }

    @Override
    public Packet<ClientGamePacketListener> m_5654_() {
        return NetworkHooks.getEntitySpawningPacket(this);
    }
}
