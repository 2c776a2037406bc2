/*
 * Suspends projectiles in mid-air on the server for players blocking with a Silence shield,
 * keeping one Hold per projectile UUID in a static map, and a hold can have several owning
 * players. freeze creates or joins a hold, zeroes the projectile's motion, turns its gravity off
 * and tells tracking clients through SilenceHoldPacket; players who start tracking later get the
 * same frozen packet. At the end of each server tick every owner is rechecked, and a hold left
 * with no owners is dropped and its projectile restored. Leaving a level, logging out, changing
 * dimension and server stop also release holds.
 */
package com.example.mymod.Silence;

import com.example.mymod.networking.ModMessages;
import com.example.mymod.networking.SilenceHoldPacket;
import com.example.mymod.trident.ThunderTridentEntity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * <p>Server-owned holds for the Silence shield's projectile suspension.</p>
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons")
public final class SilenceProjectileHolds {
    /** Shield range in blocks. */
    private static final double SHIELD_RANGE = 8.0;
    /**
     * Persistent-data keys on the held projectile. TIMER_PREFIX keys are suffixed with an owner's
     * UUID; they are removed here when that owner drops out, and all of them are removed by
     * restore.
     */
    private static final String FROZEN = "mymod:silence_frozen";
    private static final String ORIGINAL_GRAVITY = "mymod:silence_original_no_gravity";
    private static final String TIMER_PREFIX = "mymod:freeze_timer_";
    /**
     * Keyed by projectile UUID, so freeze calls from different players for the same projectile
     * share one Hold.
     */
    private static final Map<UUID, Hold> HOLDS = new HashMap<>();

    private static final class Hold {
        final Projectile projectile;
        final Map<UUID, ServerPlayer> owners = new HashMap<>();
        /**
         * Starting at Long.MIN_VALUE means the first comparison with a real game time never
         * matches, so the first freeze and the first struggle both go through.
         */
        long frozenAt = Long.MIN_VALUE;
        long struggleAt = Long.MIN_VALUE;

        Hold(Projectile projectile) {
            this.projectile = projectile;
        }
    }

    private SilenceProjectileHolds() {
    }

    /**
     * Returns true only on the call that creates the hold; later calls, from the same player or
     * another one, just add or refresh the owner. Client-side levels and players that are not
     * server players get false. The gravity flag is saved before it is forced on, so restore can
     * put the previous value back.
     */
    public static boolean freeze(Projectile projectile, Player player) {
        if (!(player instanceof ServerPlayer serverPlayer) || projectile.m_9236_().f_46443_) {
            return false;
        }

        Hold hold = HOLDS.get(projectile.m_20148_());
        boolean created = hold == null;
        if (created) {
            hold = new Hold(projectile);
            HOLDS.put(projectile.m_20148_(), hold);
            projectile.getPersistentData().m_128379_(ORIGINAL_GRAVITY, projectile.m_20068_());
            projectile.getPersistentData().m_128379_(FROZEN, true);
            if (projectile instanceof ThunderTridentEntity trident) {
                trident.setSilenceFrozen(true);
            }
        }
        hold.owners.put(serverPlayer.m_20148_(), serverPlayer);

        long tick = projectile.m_9236_().m_46467_();
        // Several owners may call freeze in one tick, and this check makes the motion reset happen
        // once per tick. Example: a hold created at tick 101 resyncs, a call at tick 102 resyncs,
        // and a call at tick 103 only zeroes motion.
        if (hold.frozenAt != tick) {
            hold.frozenAt = tick;
            projectile.m_20256_(Vec3.f_82478_);
            projectile.m_20242_(true);
            // Resync motion on creation and every other tick.
            if (created || tick % 2 == 0) {
                projectile.f_19864_ = true;
            }
        }
        if (created) {
            send(projectile, true);
        }
        return created;
    }

    /** At most one struggle per held projectile and game tick. */
    static boolean beginStruggle(Projectile projectile) {
        // Gives false for a projectile without a hold and for a second call in the same game tick,
        // so callers can use it as a once-per-tick gate.
        Hold hold = HOLDS.get(projectile.m_20148_());
        long tick = projectile.m_9236_().m_46467_();
        if (hold == null || hold.struggleAt == tick) {
            return false;
        }
        hold.struggleAt = tick;
        return true;
    }

    private static void send(Projectile projectile, boolean frozen) {
        ModMessages.sendToTrackingEntity(new SilenceHoldPacket(projectile.m_19879_(), projectile.m_20148_(), frozen),
                projectile);
    }

    @SubscribeEvent
    public static void tracking(PlayerEvent.StartTracking event) {
        if (event.getEntity() instanceof ServerPlayer player
                && event.getTarget() instanceof Projectile projectile
                && HOLDS.containsKey(projectile.m_20148_())) {
            ModMessages.sendToPlayer(new SilenceHoldPacket(projectile.m_19879_(), projectile.m_20148_(), true), player);
        }
    }

    /**
     * Removes this player from every hold and deletes their timer key. Any hold left with no
     * owners is restored and dropped, whether or not this player was in it. Removal goes through
     * the iterator so the loop over the map is not broken.
     */
    public static void release(Player player) {
        if (player.m_9236_().f_46443_) {
            return;
        }
        var iterator = HOLDS.values().iterator();
        while (iterator.hasNext()) {
            Hold hold = iterator.next();
            if (hold.owners.remove(player.m_20148_()) != null) {
                hold.projectile.getPersistentData().m_128473_(TIMER_PREFIX + player.m_20148_());
            }
            if (hold.owners.isEmpty()) {
                restore(hold.projectile);
                iterator.remove();
            }
        }
    }

    /**
     * An owner stays valid only while alive, not removed, not a spectator, in the projectile's
     * level and in range. They must also be using their off-hand stack, which must be a Silence
     * shield without the broken flag. A stack with no tag counts as not broken.
     */
    private static boolean valid(ServerPlayer player, Projectile projectile) {
        ItemStack stack = player.m_21206_();
        return player.m_6084_()
                && !player.m_213877_()
                && !player.m_5833_()
                && player.m_9236_() == projectile.m_9236_()
                && inRange(player, projectile)
                && player.m_6117_()
                && player.m_21211_() == stack
                && stack.m_41720_() instanceof SilenceShieldItem
                && (!stack.m_41782_() || !stack.m_41783_().m_128471_(SilenceShieldItem.NBT_IS_BROKEN));
    }

    /**
     * Grows the player's box by SHIELD_RANGE on every side and tests overlap with the projectile's
     * box on each axis. Example: a player box spanning x 0 to 0.6 accepts a projectile whose box
     * ends past -8 and starts before 8.6.
     */
    private static boolean inRange(Player player, Projectile projectile) {
        var playerBox = player.m_20191_();
        var projectileBox = projectile.m_20191_();
        return playerBox.f_82288_ - SHIELD_RANGE < projectileBox.f_82291_ && playerBox.f_82291_ + SHIELD_RANGE > projectileBox.f_82288_
                && playerBox.f_82289_ - SHIELD_RANGE < projectileBox.f_82292_ && playerBox.f_82292_ + SHIELD_RANGE > projectileBox.f_82289_
                && playerBox.f_82290_ - SHIELD_RANGE < projectileBox.f_82293_ && playerBox.f_82293_ + SHIELD_RANGE > projectileBox.f_82290_;
    }

    @SubscribeEvent
    public static void tick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        var iterator = HOLDS.values().iterator();
        while (iterator.hasNext()) {
            Hold hold = iterator.next();
            // An owner is dropped, together with their timer key, when the projectile has been
            // removed or the owner fails valid. A removed projectile therefore loses every owner
            // at once and is restored below.
            hold.owners.entrySet().removeIf(entry -> {
                if (hold.projectile.m_213877_() || !valid(entry.getValue(), hold.projectile)) {
                    hold.projectile.getPersistentData().m_128473_(TIMER_PREFIX + entry.getKey());
                    return true;
                }
                return false;
            });
            if (hold.owners.isEmpty()) {
                restore(hold.projectile);
                iterator.remove();
            }
        }
    }

    private static void restore(Projectile projectile) {
        CompoundTag data = projectile.getPersistentData();
        // The saved flag is read before its key is deleted. A missing key reads false, so gravity
        // comes back on.
        boolean originalGravity = data.m_128471_(ORIGINAL_GRAVITY);
        data.m_128473_(FROZEN);
        data.m_128473_(ORIGINAL_GRAVITY);
        // The key set is copied into a list first, because removing keys while iterating the tag's
        // own key set would change that set mid-loop.
        List<String> timers = new ArrayList<>(data.m_128431_());
        for (String key : timers) {
            if (key.startsWith(TIMER_PREFIX)) {
                data.m_128473_(key);
            }
        }
        if (projectile instanceof ThunderTridentEntity trident) {
            trident.setSilenceFrozen(false);
        }
        projectile.m_20242_(originalGravity);
        // A small downward velocity, rather than zero, starts the projectile falling again, and
        // the velocity flag pushes the new motion to clients.
        projectile.m_20256_(new Vec3(0, -0.05, 0));
        projectile.f_19864_ = true;
        if (!projectile.m_213877_()) {
            send(projectile, false);
        }
    }

    @SubscribeEvent
    public static void join(EntityJoinLevelEvent event) {
        // Catches a projectile that arrives still carrying the frozen flag while no hold exists
        // for it. Without this it would stay gravity-free, so its stored state is restored.
        if (!event.getLevel().f_46443_
                && event.getEntity() instanceof Projectile projectile
                && projectile.getPersistentData().m_128471_(FROZEN)
                && !HOLDS.containsKey(projectile.m_20148_())) {
            restore(projectile);
        }
    }

    @SubscribeEvent
    public static void leave(EntityLeaveLevelEvent event) {
        if (event.getLevel().f_46443_) {
            return;
        }
        // A leaving player is released first. Then, if the leaving entity is itself a held
        // projectile, its hold is dropped and restored.
        if (event.getEntity() instanceof Player player) {
            release(player);
        }
        Hold hold = HOLDS.remove(event.getEntity().m_20148_());
        if (hold != null) {
            restore(hold.projectile);
        }
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        release(event.getEntity());
    }

    @SubscribeEvent
    public static void dimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        release(event.getEntity());
    }

    @SubscribeEvent
    public static void stopping(ServerStoppingEvent event) {
        // restore never changes HOLDS, so looping over its values and clearing the map afterward
        // does not disturb the loop.
        for (Hold hold : HOLDS.values()) {
            restore(hold.projectile);
        }
        HOLDS.clear();
    }
}
