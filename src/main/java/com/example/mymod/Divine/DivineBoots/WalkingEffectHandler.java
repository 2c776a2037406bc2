/*
 * Turns a player's walking into footfall effects on the server: the end-of-tick player handler
 * adds up horizontal distance per player in STATES and, every STEP_DISTANCE, alternates a foot to
 * the left or right of the movement direction. For that foot, emitBloom raycasts down to the
 * ground and broadcasts a LeylineFootfallPacket to clients in range. Touching down after long
 * enough in the air sends a landing bloom instead. Logout, dimension change, respawn or failing
 * shouldTrack drop the player's state, and clients near the last known position get a clear
 * packet.
 */
package com.example.mymod.Divine.DivineBoots;

import com.example.mymod.MyMod;
import com.example.mymod.networking.LeylineFootfallPacket;
import com.example.mymod.networking.ModMessages;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fantasyweapons")
public final class WalkingEffectHandler {
    /**
     * Horizontal distance walked between two footfalls.
     */
    private static final double STEP_DISTANCE = 0.62D;

    /**
     * Sideways offset of each foot from the player's centre.
     */
    private static final double FOOT_OFFSET = 0.20D;

    /**
     * Ignore teleports and other large instantaneous movement.
     */
    private static final double MAX_SAMPLE_DISTANCE_SQR = 9.0D;

    /** Radius within which clients receive the footfall effects. */
    private static final double EFFECT_RADIUS = 64.0D;

    /**
     * Minimum airborne ticks before touching down emits a landing bloom.
     */
    private static final int LANDING_AIR_TICKS = 6;

    /**
     * Per-player walking state keyed by UUID; entries are created lazily on the first tracked tick
     * and removed by clearTrackedPlayer or wiped when the server stops.
     */
    private static final Map<UUID, FootstepState> STATES = new HashMap<>();

    private WalkingEffectHandler() {
    }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // Only the END phase on the server side is handled, so each player is sampled once per
        // tick.
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player)) {
            return;
        }
        if (!(player.m_9236_() instanceof ServerLevel level)) {
            return;
        }
        // Calling this on every untracked tick sends at most one clear packet, because remove
        // returns null once the entry is gone.
        if (!shouldTrack(player, level)) {
            clearTrackedPlayer(player.m_20148_());
            return;
        }

        // A new state starts at the current position, so the first tracked tick sees a zero delta
        // and emits nothing.
        FootstepState state = STATES.computeIfAbsent(player.m_20148_(), uuid -> FootstepState.create(player));
        Vec3 currentPosition = player.m_20182_();
        Vec3 delta = currentPosition.m_82546_(state.lastPosition);
        state.lastPosition = currentPosition;
        state.dimension = level.m_46472_();

        // Being airborne discards any partial step so the walk restarts its count after landing.
        if (!player.m_20096_()) {
            state.airborneTicks++;
            state.wasGrounded = false;
            state.distance = 0.0D;
            return;
        }

        if (!state.wasGrounded) {
            // With LANDING_AIR_TICKS = 6, a hop of 5 ticks lands silently while a 6-tick fall
            // emits a landing bloom centred on the player.
            if (state.airborneTicks >= LANDING_AIR_TICKS) {
                emitBloom(level, player, currentPosition.f_82479_, currentPosition.f_82481_, true);
            }
            state.airborneTicks = 0;
            state.wasGrounded = true;
            state.distance = 0.0D;
        }

        double horizontalDistanceSqr = delta.f_82479_ * delta.f_82479_ + delta.f_82481_ * delta.f_82481_;
        // Standing still or moving only vertically adds no distance.
        if (horizontalDistanceSqr <= 0.00001D) {
            return;
        }
        // 9.0 squared means more than 3 blocks in one tick counts as a jump in position and
        // discards the partial step.
        if (horizontalDistanceSqr > MAX_SAMPLE_DISTANCE_SQR) {
            state.distance = 0.0D;
            return;
        }

        double horizontalDistance = Math.sqrt(horizontalDistanceSqr);
        state.distance += horizontalDistance;
        if (state.distance < STEP_DISTANCE) {
            return;
        }
        // The remainder carries over: 0.5 already walked plus 0.3 this tick gives 0.8, one bloom,
        // and 0.18 kept. At most one bloom is sent per tick, whatever the distance.
        state.distance %= STEP_DISTANCE;

        // Unit horizontal direction; (-moveZ, moveX) is perpendicular to it, so moving toward +X
        // puts the foot at z - 0.2 or z + 0.2.
        double moveX = delta.f_82479_ / horizontalDistance;
        double moveZ = delta.f_82481_ / horizontalDistance;
        // Perpendicular to movement on the horizontal plane, alternating between feet.
        double sideOffset = state.leftFoot ? -FOOT_OFFSET : FOOT_OFFSET;
        state.leftFoot = !state.leftFoot;
        emitBloom(
                level,
                player,
                currentPosition.f_82479_ - moveZ * sideOffset,
                currentPosition.f_82481_ + moveX * sideOffset,
                false
        );
    }

    private static boolean shouldTrack(ServerPlayer player, ServerLevel level) {
        // Tracking needs m_6084_, the level key equal to Level.f_46428_, and MyMod.DIVINE_BOOTS in
        // the feet slot.
        return player.m_6084_()
                && level.m_46472_() == Level.f_46428_
                && player.m_6844_(EquipmentSlot.FEET).m_150930_(MyMod.DIVINE_BOOTS.get());
    }

    /**
     * Raycasts to the blocks under the offset foot position rather than using the player's ground level.
     */
    private static void emitBloom(ServerLevel level, ServerPlayer player, double footX, double footZ, boolean landing) {
        // The ray runs from 0.65 above to 2.25 below the player's y, so ground up to about 2.25
        // blocks down can be found.
        Vec3 from = new Vec3(footX, player.m_20186_() + 0.65D, footZ);
        Vec3 to = new Vec3(footX, player.m_20186_() - 2.25D, footZ);
        BlockHitResult hit = level.m_45547_(new ClipContext(
                from,
                to,
                ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE,
                player
        ));
        // Only a hit on the top face of a block counts, so walls and ceilings give no bloom.
        if (hit.m_6662_() != HitResult.Type.BLOCK || hit.m_82434_() != Direction.UP) {
            return;
        }

        Vec3 hitPosition = hit.m_82450_();
        // Nudging 0.05 up selects the block sitting on the surface, which must pass the
        // m_6425_/m_76178_ check before anything is sent.
        BlockPos above = BlockPos.m_274446_(hitPosition.m_82520_(0.0D, 0.05D, 0.0D));
        if (!level.m_6425_(above).m_76178_()) {
            return;
        }

        UUID playerId = player.m_20148_();
        // The 0.012 lift places the effect just above the surface. Each bloom carries a fresh
        // random long from the player.
        ModMessages.sendToAllAround(LeylineFootfallPacket.spawn(
                        playerId,
                        hitPosition.f_82479_,
                        hitPosition.f_82480_ + 0.012D,
                        hitPosition.f_82481_,
                        player.m_217043_().m_188505_(),
                        landing),
                level.m_46472_(),
                hitPosition.f_82479_,
                hitPosition.f_82480_,
                hitPosition.f_82481_,
                EFFECT_RADIUS);
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Clearing on these events also stops a delta from being measured across the move into a
        // new position or level.
        clearTrackedPlayer(event.getEntity().m_20148_());
    }

    @SubscribeEvent
    public static void onChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        clearTrackedPlayer(event.getEntity().m_20148_());
    }

    @SubscribeEvent
    public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        clearTrackedPlayer(event.getEntity().m_20148_());
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        STATES.clear();
    }

    private static void clearTrackedPlayer(UUID playerId) {
        FootstepState state = STATES.remove(playerId);
        // The dimension and last position address the clear packet; without a stored state there
        // is nothing to clear on clients.
        if (state == null || state.dimension == null) {
            return;
        }
        ModMessages.sendToAllAround(
                LeylineFootfallPacket.clear(playerId),
                state.dimension,
                state.lastPosition.f_82479_,
                state.lastPosition.f_82480_,
                state.lastPosition.f_82481_,
                EFFECT_RADIUS);
    }

    /**
     * Mutable per-player record, read and written only by onPlayerTick and clearTrackedPlayer.
     */
    private static final class FootstepState {
        private Vec3 lastPosition;
        private ResourceKey<Level> dimension;
        private double distance;
        private int airborneTicks;
        private boolean wasGrounded;
        private boolean leftFoot;

        private FootstepState(Vec3 lastPosition, ResourceKey<Level> dimension, boolean wasGrounded) {
            this.lastPosition = lastPosition;
            this.dimension = dimension;
            this.wasGrounded = wasGrounded;
        }

        private static FootstepState create(Player player) {
            return new FootstepState(player.m_20182_(), player.m_9236_().m_46472_(), player.m_20096_());
        }
    }
}
