/*
 * Tracks projectiles the server reports as held frozen and spawns particles around each one on
 * every client tick. receive() records or drops an entry keyed by the projectile's UUID, storing
 * the entity's network id and a deadline 20 ticks ahead. tick() looks each entry up by that id in
 * the current level and, when it finds a projectile with the same UUID, emits particles on a
 * schedule set by the level time. Both paths call syncLevel first, so the shared map is emptied
 * whenever the client's level object changes. An entry whose entity is missing is dropped once it
 * has been seen or its deadline has passed.
 */
package com.example.mymod.Silence.client;

import com.example.mymod.networking.SilenceHoldPacket;
import com.example.mymod.trident.ThunderTridentEntity;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
public final class SilenceFrozenParticles {
    private static final Map<UUID, Frozen> FROZEN = new HashMap<>();
    /**
     * Level the entries belong to; null when no world is loaded, and then receive ignores packets
     * and tick does nothing.
     */
    private static ClientLevel level;

    private SilenceFrozenParticles() {}

    /**
     * A second frozen packet for the same projectile replaces its entry, resetting both the seen
     * flag and the deadline; an unfrozen packet for an unknown projectile changes nothing.
     */
    public static void receive(SilenceHoldPacket packet) {
        syncLevel(Minecraft.m_91087_().f_91073_);
        if (level == null) return;
        if (packet.frozen()) {
            // For example, at level time 1000 the entry may wait unseen until time 1020 before
            // tick discards it.
            FROZEN.put(packet.projectile(), new Frozen(packet.entity(), level.m_46467_() + 20));
        } else {
            FROZEN.remove(packet.projectile());
        }
    }

    /**
     * Compares by reference, so switching to another level object, or to null, clears every entry
     * and old entity ids cannot match entities in the new level.
     */
    private static void syncLevel(ClientLevel current) {
        if (level == current) return;
        level = current;
        FROZEN.clear();
    }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft minecraft = Minecraft.m_91087_();
        syncLevel(minecraft.f_91073_);
        // Nothing is emitted or expired without a level or while m_91104_ returns true.
        if (level == null || minecraft.m_91104_()) return;
        long now = level.m_46467_();
        for (var iterator = FROZEN.entrySet().iterator(); iterator.hasNext();) {
            var entry = iterator.next();
            Frozen frozen = entry.getValue();
            var targetEntity = level.m_6815_(frozen.entity);
            // Entity ids can be reused, so the UUID check makes sure the id still names the
            // projectile from the packet.
            if (targetEntity instanceof Projectile projectile && projectile.m_20148_().equals(entry.getKey())) {
                frozen.seen = true;
                // Tridents get 10 tightly spread particles on every even tick, and on every 8th
                // tick a wider burst of 20 plus a 20% chance of one more; at time 16 all three
                // checks pass.
                if (projectile instanceof ThunderTridentEntity) {
                    if (now % 2 == 0) emit(projectile, ParticleTypes.f_175830_, 10, 0.2, 0.5);
                    if (now % 8 == 0) {
                        emit(projectile, ParticleTypes.f_123789_, 20, 0.4, 0.15);
                        if (level.f_46441_.m_188501_() < 0.2f) emit(projectile, ParticleTypes.f_123747_, 1, 0, 0);
                    }
                } else if (now % 10 == 0) {
                    emit(projectile, ParticleTypes.f_123765_, 1, 0, 0.01);
                }
            } else if (frozen.seen || now >= frozen.waitUntil) {
                // keep unseen entries until the grace period ends, since the entity may not have arrived yet
                iterator.remove();
            }
        }
    }

    /**
     * Each of the count particles is offset from the projectile and given a velocity drawn from
     * the level's Gaussian random source, scaled by randomPosition and randomVelocity; a scale of
     * 0 puts every particle exactly on the projectile with no speed.
     */
    private static void emit(Projectile projectile, ParticleOptions type,
                             int count, double randomPosition, double randomVelocity) {
        var random = level.f_46441_;
        for (int index = 0; index < count; index++) {
            level.m_7106_(type,
                    projectile.m_20185_() + random.m_188583_() * randomPosition,
                    projectile.m_20186_() + random.m_188583_() * randomPosition,
                    projectile.m_20189_() + random.m_188583_() * randomPosition,
                    random.m_188583_() * randomVelocity,
                    random.m_188583_() * randomVelocity,
                    random.m_188583_() * randomVelocity);
        }
    }

    /**
     * Per-projectile state: the network id to look up, the level time after which an unseen entry
     * may go, and whether the entity has been found yet.
     */
    private static final class Frozen {
        final int entity;
        final long waitUntil;
        boolean seen;

        Frozen(int entity, long waitUntil) {
            this.entity = entity;
            this.waitUntil = waitUntil;
        }
    }
}
