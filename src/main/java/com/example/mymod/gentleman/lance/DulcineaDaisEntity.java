package com.example.mymod.gentleman.lance;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundAddEntityPacket;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * Dulcinea's dais — a display entity raised under a rider. It rises over
 * {@link #RISE_TICKS}, stands while the court or a {@link #hold} keeps it,
 * and otherwise fades away over {@link #FADE_TICKS}. It is never saved.
 */
public class DulcineaDaisEntity extends Entity {

    /**
     * BORN holds the game time of raise(); 0 means never raised, and risen() then reports fully
     * risen.
     */
    private static final EntityDataAccessor<Long> BORN =
            SynchedEntityData.m_135353_(DulcineaDaisEntity.class, EntityDataSerializers.f_244073_);
    /**
     * FADE holds the game time dissolve() was first called; 0 means not fading, and every fade
     * check tests for that 0.
     */
    private static final EntityDataAccessor<Long> FADE =
            SynchedEntityData.m_135353_(DulcineaDaisEntity.class, EntityDataSerializers.f_244073_);

    public static final int RISE_TICKS = 8;
    public static final int FADE_TICKS = 14;

    private UUID owner;

    public DulcineaDaisEntity(EntityType<? extends DulcineaDaisEntity> type, Level level) {
        super(type, level);
        // The dais ignores blocks and gravity; tick() also zeroes its motion each tick, so it
        // stays where it was put.
        this.f_19794_ = true;
        this.m_20242_(true);
    }

    @Override
    protected void m_8097_() {
        f_19804_.m_135372_(BORN, 0L);
        f_19804_.m_135372_(FADE, 0L);
    }

    public void raise(Player by) { raise((Entity) by); }

    /** Raise the dais under any entity, not only players. */
    public void raise(Entity by) {
        this.owner = by.m_20148_();
        // Both sides compute the rise from this synced time, so the client animates without
        // further messages.
        f_19804_.m_135381_(BORN, m_9236_().m_46467_());
    }

    /**
     * Shared by every dais in every level and touched from static calls, hence a concurrent set
     * keyed by entity id.
     */
    private static final Set<UUID> HELD = ConcurrentHashMap.newKeySet();

    /** Keeps the dais with the given id standing until released. */
    public static void hold(UUID who, boolean held) {
        if (held) HELD.add(who); else HELD.remove(who);
    }

    /** Start fading out; does nothing if already fading. */
    public void dissolve() { if (f_19804_.m_135370_(FADE) == 0L) f_19804_.m_135381_(FADE, m_9236_().m_46467_()); }

    /** 0 while rising, 1 risen. */
    public float risen(float pt) {
        long born = f_19804_.m_135370_(BORN);
        if (born == 0L) return 1f;
        // Example: 4 ticks after raise with partial tick 0 gives 4 / 8 = 0.5; from 8 ticks on it
        // stays 1.
        return Math.min(1f, (m_9236_().m_46467_() - born + pt) / RISE_TICKS);
    }

    /** 0 while standing, 1 once faded away. */
    public float faded(float pt) {
        long fade = f_19804_.m_135370_(FADE);
        if (fade == 0L) return 0f;
        // Example: 7 ticks into the fade gives 7 / 14 = 0.5; from 14 ticks on it stays 1.
        return Math.min(1f, (m_9236_().m_46467_() - fade + pt) / FADE_TICKS);
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        m_20256_(Vec3.f_82478_);
        // Lifetime decisions run on the server only; the client just follows the synced BORN and
        // FADE.
        if (m_9236_().f_46443_) return;
        long fade = f_19804_.m_135370_(FADE);
        if (fade != 0L && m_9236_().m_46467_() - fade >= FADE_TICKS) {
            m_146870_();
        }
        // A hard cap of 1000 ticks, whatever holds it. A dais that was never raised has no owner
        // and goes on its first server tick.
        if (f_19797_ > 1000 || owner == null) {
            m_146870_();
        }
        // Nothing keeps this dais standing any more: start fading.
        if (fade == 0L && !CourtOfHonor.held(m_20148_()) && !HELD.contains(m_20148_())) dissolve();
        // Drop the hold once the entity is removed so the set keeps no ids of gone daises.
        if (m_213877_()) HELD.remove(m_20148_());
    }

    /**
     * True only until the fade starts.
     */
    @Override public boolean m_5829_() { return f_19804_.m_135370_(FADE) == 0L; }
    @Override public boolean m_6087_() { return false; }
    @Override public boolean m_6094_() { return false; }
    /**
     * Ignores every damage source.
     */
    @Override public boolean m_6469_(DamageSource source, float amount) { return false; }
    @Override public boolean m_20147_() { return true; }

    @Override
    public boolean m_142391_() { return false; }

    /**
     * Together with the empty save below, a dais never outlives a save: loading one removes it at
     * once.
     */
    @Override
    protected void m_7378_(CompoundTag tag) { m_146870_(); }

    @Override
    protected void m_7380_(CompoundTag tag) {}

    @Override
    public Packet<ClientGamePacketListener> m_5654_() {
        return new ClientboundAddEntityPacket(this);
    }
}
