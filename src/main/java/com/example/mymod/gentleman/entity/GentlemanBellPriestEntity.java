/*
 * Keeps a priest at a fixed station and runs an idle, windup, ring and stagger cycle from the
 * action value each server tick. While idle, it walks back if it has drifted more than 3 blocks
 * from its station. Once at its station, it starts a windup when its cooldown is over and at least
 * one eligible mob stands within range. When the windup ends, ring() gives every eligible mob a
 * BellHaste buff that lasts 120 ticks and sets the next ring 10 seconds out. A guardian hit that
 * lands during the windup cancels the ring and puts it off by at least 60 ticks.
 */
package com.example.mymod.gentleman.entity;

import com.example.mymod.gentleman.GentlemanManager;
import com.example.mymod.gentleman.GentlemanRules;

import java.util.List;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/** A bell-ringing summon of the Gentleman fight. It holds its station, winds up, and rings to hasten the nearby enemies
 * of its attempt for 6 seconds every 10. A guardian's hit during the windup staggers it. */
public class GentlemanBellPriestEntity extends GentlemanRigMob {
    /**
     * Action ids for the state machine; any other value, 0 included, is the idle branch of
     * m_8024_, and animation() has no name for it.
     */
    public static final int WINDUP = 1; public static final int RING = 2; public static final int STAGGER = 3;
    /**
     * RANGE is used twice, once to grow the search box and once as an exact distance limit.
     * HASTE_TICKS of 120 is 6 seconds at 20 ticks per second.
     */
    private static final double RANGE = 10.0; private static final int HASTE_TICKS = 120;
    private static final DustParticleOptions NOTE =
            new DustParticleOptions(new org.joml.Vector3f(1.0f, 0.72f, 0.35f), 1.4f);
    /**
     * station is the point the priest returns to. nextRing is the game time before which no windup
     * may start. Only station is written to the saved tag.
     */
    private Vec3 station; private long nextRing;

    public GentlemanBellPriestEntity(EntityType<? extends net.minecraft.world.entity.monster.Monster> type, Level level) {
        super(type, level);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return net.minecraft.world.entity.monster.Monster.m_33035_()
                .m_22268_(Attributes.f_22276_, GentlemanRules.PRIEST_HEALTH)
                .m_22268_(Attributes.f_22279_, GentlemanRules.PRIEST_SPEED)
                .m_22268_(Attributes.f_22277_, 64.0)
                .m_22268_(Attributes.f_22281_, 1.0);
    }

    /**
     * Sets the first ring for 60 ticks after placement, so a new priest waits 3 seconds.
     */
    public void station(Vec3 position, long now) { station = position; nextRing = now + 60; }

    @Override public String animation(int id) {
        return switch (id) { case WINDUP -> "windup"; case RING -> "ring"; case STAGGER -> "stagger"; default -> null; };
    }

    @Override public float glow(float partialTick) {
        // Glow fades linearly from 1 to 0 over the first 0.9 s of RING; at 0.45 s it is 0.5, and
        // after 0.9 s the max clamps it to 0.
        return action() == RING ? Math.max(0.0f, 1.0f - actionSeconds(partialTick) / 0.9f) : 0.0f;
    }

    @Override protected void m_8024_() {
        super.m_8024_();
        // The state machine runs only on the server, where game time and nearby mobs can be read.
        if (!(m_9236_() instanceof ServerLevel level)) { return; }
        long time = level.m_46467_();
        switch (action()) {
            case WINDUP -> {
                m_21573_().m_26573_();
                // setAction(RING) inside ring() leaves WINDUP, so the ring fires once for each
                // windup.
                if (actionTicks() >= GentlemanRules.BELL_WINDUP) { ring(level, time); }
            }
            // RING holds for 24 ticks and STAGGER for 14, then both go back to idle.
            case RING -> { if (actionTicks() >= 24) { setAction(0); } }
            case STAGGER -> { if (actionTicks() >= 14) { setAction(0); } }
            default -> {
                // If station() was never called and nothing was loaded, the priest takes its
                // current position as its station.
                if (station == null) { station = m_20182_(); }
                // A squared distance above 9 means more than 3 blocks away. It re-paths every 20
                // ticks or when the path is done, and the return skips the ring check until it is
                // back.
                if (m_20182_().m_82557_(station) > 9.0) {
                    if (f_19797_ % 20 == 0 || m_21573_().m_26571_()) {
                        m_21573_().m_26519_(station.f_82479_, station.f_82480_, station.f_82481_, 1.0);
                    }
                    return;
                }
                m_21573_().m_26573_();
                // nextRing only changes in ring() and on stagger, so a ready priest with no
                // hearers keeps checking every tick and winds up as soon as one arrives.
                if (time >= nextRing && !hearers(level).isEmpty()) {
                    setAction(WINDUP);
                    level.m_5594_(null, m_20183_(), SoundEvents.f_11700_, SoundSource.HOSTILE, 0.6f, 0.5f);
                }
            }
        }
    }

    /**
     * Eligible mobs are alive, are not priests, are on the "enemies" side and belong to the same
     * attempt as this priest. The box is only a coarse search; the m_20270_ check cuts it down to
     * a true 10-block radius.
     */
    private List<Mob> hearers(ServerLevel level) {
        return level.m_6443_(Mob.class, m_20191_().m_82400_(RANGE), mob ->
                mob != this && mob.m_6084_() && !(mob instanceof GentlemanBellPriestEntity)
                        && mob.m_20270_(this) <= RANGE && GentlemanManager.faction(mob)
                        .filter(faction -> "enemies".equals(faction.side())
                                && faction.attemptId().equals(attempt())).isPresent());
    }

    private void ring(ServerLevel level, long time) {
        setAction(RING);
        // The cooldown counts from the ring, not from the start of the windup.
        nextRing = time + GentlemanRules.BELL_COOLDOWN; // 10 s
        // Every hearer gets the same end time. A later ring refreshes it through BellHaste.apply,
        // which adds the modifier only once.
        long until = time + HASTE_TICKS;
        for (Mob minion : hearers(level)) {
            BellHaste.apply(minion, this, until);
        }
        net.minecraft.world.phys.Vec3 mouth = m_20182_().m_82520_(0, m_20206_() * 0.9, 0);
        level.m_6263_(null, mouth.f_82479_, mouth.f_82480_, mouth.f_82481_, net.minecraft.sounds.SoundEvents.f_11699_,
                net.minecraft.sounds.SoundSource.HOSTILE, 2.5f, 0.45f); // the bell itself, low and far-carrying
        level.m_6263_(null, mouth.f_82479_, mouth.f_82480_, mouth.f_82481_, net.minecraft.sounds.SoundEvents.f_11668_,
                net.minecraft.sounds.SoundSource.HOSTILE, 0.5f, 0.5f);
        // 48 points on each of three circles, at 3, 6.5 and 10 blocks, make 144 particles; the
        // outer circle marks RANGE.
        for (int i = 0; i < 48; ++i) {
            double angle = (Math.PI * 2.0) * i / 48.0;
            for (double range : new double[]{3.0, 6.5, 10.0}) {
                level.m_8767_(NOTE, m_20185_() + Math.cos(angle) * range, m_20186_() + 0.3, m_20189_() + Math.sin(angle) * range,
                        1, 0, 0, 0, 0);
            }
        }
        level.m_8767_(net.minecraft.core.particles.ParticleTypes.f_123758_, mouth.f_82479_, mouth.f_82480_, mouth.f_82481_, 6, 0.6, 0.4, 0.6, 1.0); // mouth flash
    }

    @Override public boolean m_6469_(net.minecraft.world.damagesource.DamageSource source, float amount) {
        // The stagger applies only when the damage actually landed, the priest is still alive, it
        // is winding up and the hit came from a guardian.
        boolean hurt = super.m_6469_(source, amount);
        if (hurt && m_6084_() && action() == WINDUP
                && fromGuardian(source)
                && m_9236_() instanceof ServerLevel level) {
            setAction(STAGGER);
            // Max keeps a longer cooldown that is already pending, so a stagger can push the next
            // ring back but never bring it forward.
            nextRing = Math.max(nextRing, level.m_46467_() + 60);
            level.m_5594_(null, m_20183_(), net.minecraft.sounds.SoundEvents.f_11700_,
                    net.minecraft.sounds.SoundSource.HOSTILE, 0.8f, 1.6f);
        }
        return hurt;
    }

    /**
     * The station is saved as three doubles, and only when one is set.
     */
    @Override public void m_7380_(net.minecraft.nbt.CompoundTag tag) {
        super.m_7380_(tag);
        if (station != null) {
            tag.m_128347_("StationX", station.f_82479_);
            tag.m_128347_("StationY", station.f_82480_);
            tag.m_128347_("StationZ", station.f_82481_);
        }
    }

    @Override public void m_7378_(net.minecraft.nbt.CompoundTag tag) {
        super.m_7378_(tag);
        // Only StationX is checked; if it is present, all three coordinates are read back.
        if (tag.m_128441_("StationX")) {
            station = new Vec3(tag.m_128459_("StationX"), tag.m_128459_("StationY"),
                    tag.m_128459_("StationZ"));
        }
    }
}
