/*
 * Keeps client-side history for YingJieProjectile entities and a live set of XuanDuSpearEntity
 * entities, both in static maps keyed by entity id. Join and leave events fill the maps. A
 * projectile's leave only stamps removedAt, so its entry lingers. Each client tick end appends the
 * projectile's position to its bounded history and expires lingering entries. render, called from
 * elsewhere in the package, reads both maps every frame and hands each nearby entry to the family
 * chosen from its appearance profile. A change of client level, or logging out, empties both maps.
 */
package com.example.mymod.YingJie.client.fx;

import com.example.mymod.YingJie.YingJieProjectile;
import com.example.mymod.YingJie.appearance.YingJieAppearanceResolver;
import com.example.mymod.YingJie.ascension.XuanDuSpearEntity;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Per-entity trajectory history for the luo projectiles, plus the set of live spears.
 *
 * <p>Every track is cleared when the client level changes or the player logs out.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT,
        bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class YingJieEntityTracks {

    /**
     * Cap on stored history points; render appends the live position, so a live trail has at most
     * 15 points.
     */
    private static final int TRAIL_POINTS = 14;

    /**
     * A removed projectile keeps a luo for this many ticks so its trail plays off instead of
     * vanishing.
     */
    private static final float LINGER_TICKS = 9f;
    /**
     * Squared radius (160 * 160 = 25600), compared directly against the squared-distance value in
     * render so no square root is taken.
     */
    private static final double MAX_DISTANCE_SQR = 160.0 * 160.0;

    /**
     * Keyed by m_19879_; a second join with the same id replaces the track and restarts its
     * history.
     */
    private static final Map<Integer, LuoTrack> LUO = new HashMap<>();
    private static final Map<Integer, XuanDuSpearEntity> SPEARS = new HashMap<>();
    /**
     * Level the maps belong to, compared by reference each tick; it is not reset by clear, so a
     * logout followed by the same level object does not clear twice.
     */
    private static ClientLevel trackedLevel;

    private YingJieEntityTracks() {
    }

    /** One luo's history and its last live state, kept until the trail lingers out. */
    private static final class LuoTrack {
        /**
         * Held after removal so render can still read the appearance profile, guided flag and UUID
         * while the trail lingers.
         */
        final YingJieProjectile entity;
        final Deque<Vec3> history = new ArrayDeque<>();
        Vec3 lastPosition;
        /**
         * Fallback used until a non-negligible motion vector is seen.
         */
        Vec3 lastDirection = YingJieBrush.Z;
        float lastAge;
        /** Level game time the entity was removed, NaN while it is live. */
        double removedAt = Double.NaN;

        LuoTrack(YingJieProjectile entity) {
            this.entity = entity;
            this.lastPosition = entity.m_20182_();
        }
    }

    /**
     * Lingering, removed projectiles still count, so this stays false until their trails expire.
     */
    public static boolean isEmpty() {
        return LUO.isEmpty() && SPEARS.isEmpty();
    }

    @SubscribeEvent
    public static void onJoin(EntityJoinLevelEvent event) {
        if (!event.getLevel().m_5776_()) {
            return;
        }
        Entity entity = event.getEntity();
        if (entity instanceof YingJieProjectile projectile) {
            // put overwrites any earlier track for the same id.
            LUO.put(projectile.m_19879_(), new LuoTrack(projectile));
        } else if (entity instanceof XuanDuSpearEntity spear) {
            SPEARS.put(spear.m_19879_(), spear);
        }
    }

    @SubscribeEvent
    public static void onLeave(EntityLeaveLevelEvent event) {
        if (!event.getLevel().m_5776_()) {
            return;
        }
        Entity entity = event.getEntity();
        if (entity instanceof YingJieProjectile) {
            // Keep the trail until it plays out instead of dropping it at once.
            LuoTrack track = LUO.get(entity.m_19879_());
            ClientLevel level = Minecraft.m_91087_().f_91073_;
            if (track != null && level != null) {
                // Stamping removedAt stops history growth in the tick handler and freezes the last
                // state in render.
                track.removedAt = level.m_46467_();
            }
        } else if (entity instanceof XuanDuSpearEntity) {
            SPEARS.remove(entity.m_19879_());
        }
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        // A null level also differs from a non-null trackedLevel, so leaving a world clears once
        // and later ticks stop at the null check.
        if (level != trackedLevel) {
            // Drop every track when the client level changes.
            clear();
            trackedLevel = level;
        }
        if (level == null) {
            return;
        }
        long now = level.m_46467_();
        Iterator<LuoTrack> iterator = LUO.values().iterator();
        while (iterator.hasNext()) {
            LuoTrack track = iterator.next();
            if (!Double.isNaN(track.removedAt)) {
                // Strictly greater: removed at 100, the entry survives at 109 (9 is not above 9)
                // and goes at 110.
                if (now - track.removedAt > LINGER_TICKS) {
                    iterator.remove();
                }
                continue;
            }
            // One sample per tick end, taken at the entity's tick position; render supplies the
            // interpolated head separately.
            track.history.addLast(track.entity.m_20182_());
            // Drops the oldest points so the deque never exceeds TRAIL_POINTS.
            while (track.history.size() > TRAIL_POINTS) {
                track.history.removeFirst();
            }
        }
        // Spears are removed explicitly on leave, not here.
    }

    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        clear();
    }

    private static void clear() {
        LUO.clear();
        SPEARS.clear();
    }

    /** Draws every tracked projectile for the family that owns it. */
    static void render(YingJieBrush brush, float partialTick, double time) {
        // Live tracks refresh their last state here from the interpolated frame; removed ones draw
        // from that frozen state.
        Vec3 camera = brush.camera();
        for (LuoTrack track : LUO.values()) {
            YingJieProjectile entity = track.entity;
            boolean live = Double.isNaN(track.removedAt);
            if (live) {
                track.lastPosition = entity.m_20318_(partialTick);
                Vec3 direction = entity.m_20184_();
                // A motion vector at or below the threshold keeps the previous direction instead
                // of normalizing a near-zero vector.
                if (direction.m_82556_() > 1.0e-6) {
                    track.lastDirection = direction.m_82541_();
                }
                // Fractional age: tick count plus the frame's partialTick.
                track.lastAge = entity.f_19797_ + partialTick;
            }
            // Uses lastPosition, so a lingering trail is culled at the spot where it froze.
            if (track.lastPosition.m_82557_(camera) > MAX_DISTANCE_SQR) {
                continue;
            }
            List<Vec3> trail = new ArrayList<>(track.history.size() + 1);
            trail.addAll(track.history);
            // A removed track draws only its stored history, with no moving head point.
            if (live) {
                trail.add(track.lastPosition);
            }
            // time is compared against removedAt, so it must be on the same clock as m_46467_. For
            // example, 4.5 ticks after removal gives 4.5 / 9 = 0.5 before clamp01.
            float fade = live ? 0f
                    : YingJieBrush.clamp01((float) ((time - track.removedAt) / LINGER_TICKS));
            // YingJieFamilies.of clamps the style, so any profile value maps to a renderer. The
            // UUID's low bits serve as a per-entity seed value.
            YingJieFamilies.of(YingJieAppearanceResolver.spellStyle(entity.getAppearanceProfile()))
                    .luo(brush, new YingJieFrames.Luo(track.lastPosition, track.lastDirection,
                            track.lastAge, entity.isGuided(), trail,
                            entity.m_20148_().getLeastSignificantBits(), fade));
        }
        // Spears carry no history; each frame uses only the current interpolated state.
        for (XuanDuSpearEntity entity : SPEARS.values()) {
            Vec3 position = entity.m_20318_(partialTick);
            if (position.m_82557_(camera) > MAX_DISTANCE_SQR) {
                continue;
            }
            Vec3 direction = entity.m_20184_();
            // With almost no motion (1.0e-7 threshold), the direction is rebuilt from the entity's
            // two rotation angles through Vec3.m_82498_.
            if (direction.m_82556_() < 1.0e-7) {
                direction = Vec3.m_82498_(entity.m_146909_(), entity.m_146908_());
            }
            YingJieFamilies.of(YingJieAppearanceResolver.qiStyle(entity.getAppearanceProfile()))
                    .spear(brush, new YingJieFrames.Spear(position, direction.m_82541_(),
                            entity.f_19797_ + partialTick, entity.isEmbedded(),
                            entity.getQiColor(), entity.m_20148_().getLeastSignificantBits()));
        }
    }
}
