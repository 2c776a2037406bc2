package com.example.mymod.sword.client;

import com.example.mymod.codex.concept.ConceptDeconstructionService;
import com.example.mymod.networking.CelestialRiftIaiPacket;
import com.example.mymod.sword.CelestialRiftIaiTimeline;
import com.example.mymod.sword.CustomSword;
import com.example.mymod.sword.appearance.CelestialRiftAppearanceResolver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The Iai draw on the client.
 *
 * <p>Each {@link CelestialRiftIaiPacket} lands here and updates a {@link Cast};
 * the draw then plays out by {@code age} against {@link CelestialRiftIaiTimeline}.
 * The local player's draw is predicted on release and confirmed when the
 * server's release packet arrives.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
public final class CelestialRiftIai {

    /**
     * One cut as it was delivered to this client, and where it was aimed.
     *
     * @param at        strike point
     * @param yaw       blade line yaw
     * @param tilt      blade line tilt
     * @param length    arc length
     * @param index     beat number
     * @param landed    when it arrived, in world ticks
     */
    public record Cut(Vec3 at, float yaw, float tilt, float length, int index, double landed) {}

    /**
     * A site this client saw struck.
     *
     * @param at       point struck
     * @param carried  count carried by the hit packet
     * @param when     when it arrived, in world ticks
     */
    public record Hit(Vec3 at, int carried, double when) {}

    /**
     * Everything one Iai contributes to the scene.
     */
    public static final class Cast {

        /** Entity id of the caster. */
        public final int caster;

        /** The server's seed, or {@code 0} while this event is only predicted. */
        public long seed;

        /** Start, in world ticks. */
        public double start;

        /**
         * Energy level this draw spends. A prediction caps it at the sword's stored energy and at
         * 3, or 5 when attuned.
         */
        public int energy;

        /**
         * Number of cuts. For a prediction this is only an estimate; the release packet replaces
         * it.
         */
        public int cuts;

        /**
         * Ticks between cuts. It is at least 1 after a release packet, and exactly 1 on a stub.
         */
        public int interval;

        public int profile;

        public boolean perfect;

        public boolean empowered;

        /** A provisional local event that has not yet been confirmed. */
        public boolean predicted;

        /** Where the strike is centred, world space. */
        public Vec3 origin;

        public float yaw;

        /**
         * Strike radius. A prediction uses 3.5 plus 2 per energy, so 3 energy gives 9.5; a stub
         * uses 6.
         */
        public float range;

        /** Deliveries, in the order they arrived. */
        public final List<Cut> cutList = new ArrayList<>();

        /** Every site struck. */
        public final java.util.List<Hit> hits = new java.util.ArrayList<>();

        /** When the blade was set back, or NaN until it is. */
        public double resolvedAt = Double.NaN;

        /** When the burst is due, or NaN. */
        public double burstAt = Double.NaN;

        /**
         * Casts are made only inside this class and always registered through put.
         */
        Cast(int caster) {
            this.caster = caster;
        }

        public int sheatheFrom() {
            return CelestialRiftIaiTimeline.sheatheFrom(cuts, interval);
        }

        public int resolveAt() {
            return CelestialRiftIaiTimeline.resolveAt(cuts, interval);
        }

        /**
         * How far through the gesture this is, in ticks, measured from the start.
         */
        public double age(double now) {
            return now - start;
        }

        public boolean resolved() {
            return !Double.isNaN(resolvedAt);
        }
    }

    /** The latest cast per caster id. */
    private static final Map<Integer, Cast> CASTS = new HashMap<>();

    /**
     * The casts still being shown, held as objects rather than by id, until
     * their aftermath has passed.
     */
    private static final List<Cast> SHOWING = new ArrayList<>();

    /**
     * How soon after a predicted draw a release packet must arrive to be taken
     * as its confirmation, in ticks.
     */
    private static final double SAME_DRAW = 8.0;

    /** Ticks a resolved cast stays shown. */
    public static final double AFTERMATH = 24.0;

    /** Ticks a cast stays shown after its burst. */
    public static final double BURST_LIFE = 34.0;

    private CelestialRiftIai() {
    }

    /**
     * The world-tick clock, fractional. {@code partialTicks} gives the smooth
     * motion across a frame even though the timeline is stepped.
     */
    public static double now(float partialTicks) {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        return level == null ? 0 : level.m_46467_() + partialTicks;
    }

    /** The cast this caster is making, if it has not finished. */
    public static Cast active(int caster, double now) {
        // Returns null once the timeline says the gesture is over, even though the record is still
        // held.
        Cast c = CASTS.get(caster);
        if (c == null) {
            return null;
        }
        return CelestialRiftChoreo.iaiFinished(c.age(now), c.resolveAt()) ? null : c;
    }

    public static List<Cast> showing() {
        return SHOWING;
    }

    /**
     * Predict the local player's draw the moment it is released, from what the
     * held sword already carries, so it does not wait for the server's reply.
     */
    public static void predictRelease(LivingEntity entity, int timing) {
        Minecraft mc = Minecraft.m_91087_();
        // Only the local player is predicted; every other caster waits for the server's packet.
        if (entity != mc.f_91074_ || !(entity instanceof Player player)) {
            return;
        }

        ItemStack stack = player.m_21205_();
        if (!(stack.m_41720_() instanceof CustomSword)) {
            return;
        }
        int full = CustomSword.getRiftEnergy(stack);
        // With no stored energy there is no draw to show.
        if (full <= 0) {
            return;
        }

        boolean attuned =
            ConceptDeconstructionService.active(player, "fantasyweapons:custom_sword", 4);
        // With 7 stored energy, attuned gives 5 and not attuned gives 3; with 2 stored, both give
        // 2.
        int energy = Math.min(full, attuned
            ? 5
            : 3);

        Cast cast = new Cast(entity.m_19879_());
        cast.predicted = true;
        cast.start = now(mc.m_91296_());
        cast.energy = energy;
        // Displayed count only. The server's count arrives with the release.
        cast.cuts = energy * (attuned
            ? 5
            : 4);
        cast.interval = CelestialRiftIaiTimeline.interval(energy);
        cast.perfect = CelestialRiftIaiTimeline.perfect(timing);
        cast.profile = CelestialRiftAppearanceResolver.visualProfile(stack);
        cast.origin = entity.m_20182_();
        cast.yaw = entity.m_146908_();
        cast.range = (float) (3.5 + 2.0 * energy);
        // Replaces any earlier cast for this caster in CASTS; the old one stays in SHOWING until
        // it expires.
        put(cast);

        CelestialRiftIaiFx.released(cast, entity);
    }

    /**
     * Take one packet off the wire.
     */
    public static void receive(CelestialRiftIaiPacket p) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) {
            return;
        }
        double now = now(mc.m_91296_());
        Cast c = CASTS.get(p.caster());

        switch (p.kind()) {
            case 0 -> {
                // Confirm a recent unresolved prediction; otherwise start a new cast.
                boolean ours = c != null && c.predicted && now - c.start <= SAME_DRAW && !c.resolved();
                // A prediction older than SAME_DRAW, or one already resolved, is replaced in CASTS
                // but still lingers in SHOWING.
                if (!ours) {
                    c = new Cast(p.caster());
                    c.start = now;
                    put(c);
                }
                // Filling the prediction in place keeps the same object that SHOWING and the
                // effects already hold.
                c.predicted = false;
                c.seed = p.seed();
                c.energy = p.energy();
                c.cuts = p.cuts();
                // Kept at 1 or more, whatever the packet carries.
                c.interval = Math.max(1, p.interval());
                c.perfect = p.perfect();
                c.empowered = p.empowered();
                c.profile = p.profile();
                c.origin = new Vec3(p.x(), p.y(), p.z());
                c.yaw = p.yaw();
                c.range = p.range();
                // A confirmed prediction already played its release effect in predictRelease, so
                // it is not repeated here.
                if (!ours) {
                    CelestialRiftIaiFx.released(c, mc.f_91073_.m_6815_(p.caster()));
                }
            }
            case 1 -> {
                // Read as null, or (seed differs and not predicted). A predicted cast takes any
                // cut, since its seed is still 0.
                if (c == null || c.seed != p.seed() && !c.predicted) {
                    c = stub(p, now);
                }
                Cut cut = new Cut(new Vec3(p.x(), p.y(), p.z()),
                    p.yaw(), p.tilt(), p.length(), p.index(), now);
                c.cutList.add(cut);
                CelestialRiftIaiFx.cutFell(c, cut);
            }
            case 2 -> {
                // A cast that is still predicted holds seed 0, so it matches only a packet
                // carrying 0.
                if (c == null || c.seed != p.seed()) {
                    return;
                }
                c.resolvedAt = now;
                CelestialRiftIaiFx.resolved(c);
            }
            case 3 -> {
                if (c == null || c.seed != p.seed()) {
                    return;
                }
                // Here the index field holds the count carried by the hit.
                Hit h = new Hit(new Vec3(p.x(), p.y(), p.z()), p.index(), now);
                c.hits.add(h);
                CelestialRiftIaiFx.hit(c, h);
            }
            case 4 -> {
                // Acts only when the packet names the local player; for anyone else it does
                // nothing.
                if (mc.f_91074_ != null && mc.f_91074_.m_19879_() == p.caster()) {
                    // Stop the local player using the sword.
                    if (mc.f_91074_.m_6117_() && mc.f_91074_.m_21211_().m_41720_() instanceof CustomSword) {
                        mc.f_91074_.m_5810_();
                    }
                    // Only a prediction is retired here; a confirmed cast is left to play out.
                    if (c != null && c.predicted) {
                        // Removing the cast from both collections stops it being shown at once,
                        // instead of waiting for expiry.
                        CASTS.remove(p.caster());
                        SHOWING.remove(c);
                    }
                }
            }
            case 5 -> {
                // The burst is due this many ticks from now.
                if (c == null || c.seed != p.seed()) {
                    return;
                }
                // The index field holds the delay here. For example, index 6 arriving at tick 1000
                // gives burstAt 1006.
                c.burstAt = now + p.index();
            }
            default -> {
            }
        }
    }

    /**
     * A cut arrived for a cast this client has no matching record of: build one
     * around it, with its start set back so the cut's index lines up.
     */
    private static Cast stub(CelestialRiftIaiPacket p, double now) {
        Cast c = new Cast(p.caster());
        c.seed = p.seed();
        // At least one cut, so the timeline always has something to place.
        c.cuts = Math.max(1, p.cuts());
        c.interval = 1;
        c.energy = p.energy();
        c.profile = p.profile();
        c.perfect = p.perfect();
        // The start is moved back by this cut's offset at interval 1, so the age now equals that
        // offset and later cuts line up.
        c.start = now - CelestialRiftIaiTimeline.cutAt(p.index(), 1);
        c.origin = new Vec3(p.x(), p.y(), p.z());
        c.range = 6.0F;
        put(c);
        return c;
    }

    /**
     * CASTS keeps one cast per caster, while SHOWING may hold several for the same caster,
     * including replaced ones.
     */
    private static void put(Cast c) {
        CASTS.put(c.caster, c);
        SHOWING.add(c);
    }

    /**
     * Keeps each cast until its aftermath has gone, then forgets it.
     */
    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Runs once per tick, on the END phase only.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) {
            // With no level, every record is dropped, so nothing carries over into the next world.
            CASTS.clear();
            SHOWING.clear();
            return;
        }
        // Whole ticks only; no partial tick is added here.
        double now = mc.f_91073_.m_46467_();

        SHOWING.removeIf(c -> {
            // An unresolved cast is kept 40 ticks past its expected resolve time before it is
            // dropped.
            double end = c.resolved()
                ? c.resolvedAt + AFTERMATH
                : c.start + c.resolveAt() + 40;
            // A pending burst keeps the cast shown until it has played out.
            if (!Double.isNaN(c.burstAt)) {
                end = Math.max(end, c.burstAt + BURST_LIFE);
            }
            return now > end;
        });
        // A caster's record outlives its display and is forgotten 90 ticks past the expected
        // resolve, once it is no longer shown.
        CASTS.values().removeIf(c -> !SHOWING.contains(c) && now - c.start > c.resolveAt() + 90);
    }
}
