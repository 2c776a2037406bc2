package com.example.mymod.Divine.authority;

import com.example.mymod.Divine.colossus.ColossusPacket;
import com.example.mymod.Divine.colossus.ColossusPosture;
import com.example.mymod.Divine.colossus.ColossusRules;
import com.example.mymod.Divine.colossus.ColossusServerTerrain;
import com.example.mymod.Divine.colossus.ColossusWander;
import com.example.mymod.networking.ModMessages;
import com.mojang.brigadier.arguments.DoubleArgumentType;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Random;

import net.minecraft.commands.Commands;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Elsurun, the Mother Colossus, wandering the overworld.
 *
 * Once a day around dusk, while someone is online, a roll decides whether she comes. She then
 * walks as a bare point until a player is within body range, where her chunks are loaded and
 * her body is raised. When her time is over she is dismissed and the walk ends.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class ElsurunWanders {

    /**
     * Defaults to true. Turning it off stops the daily rolls and makes any walk in progress count
     * as over.
     */
    public static final GameRules.Key<GameRules.BooleanValue> RULE =
            GameRules.m_46189_("fwElsurunWanders", GameRules.Category.MISC,
                    GameRules.BooleanValue.m_46250_(true));

    private static final TicketType<ChunkPos> COMING = TicketType.m_9462_(
            "fantasyweapons_elsurun_coming",
            Comparator.comparingLong(ChunkPos::m_45588_));
    /** Ticket radius of the chunks kept loaded where she is arriving. */
    private static final int COMING_REACH = 5;
    /** Distance past the body range at which a riderless body is put away. */
    private static final double LEAVE_MARGIN = 240;
    /** Ticks after her end before she is dismissed even with someone aboard. */
    private static final long RIDER_GRACE = 2400;
    /** How far above the heightmap the moon is placed. */
    private static final double MOON_ABOVE_GROUND = 110;
    /**
     * Unseeded, so rolls and sites differ between runs.
     */
    private static final Random RANDOM = new Random();

    /** The body while it stands in the world; server side only. */
    private static MotherColossus body;
    /** The walk state, shared by the body and the bare point. */
    private static ColossusWander.Walk walk;
    /** The chunk kept loaded where she is arriving. */
    private static ChunkPos coming;
    /** The tick at which her walk first counted as over while the body still stood, or -1. */
    private static long overSince = -1L;

    private ElsurunWanders() {}

    private static final class State extends SavedData {
        /**
         * Starts at Long.MIN_VALUE so that day 0 can still roll in a fresh state.
         */
        long rolled = Long.MIN_VALUE;
        long endsAt;
        long giveUpAt;
        boolean walking;
        double x;
        double z;
        double yaw;

        static State load(CompoundTag tag) {
            State s = new State();
            s.rolled = tag.m_128454_("rolled");
            s.walking = tag.m_128471_("walking");
            s.endsAt = tag.m_128454_("endsAt");
            s.giveUpAt = tag.m_128454_("giveUpAt");
            s.x = tag.m_128459_("x");
            s.z = tag.m_128459_("z");
            s.yaw = tag.m_128459_("yaw");
            return s;
        }

        @Override
        public CompoundTag m_7176_(CompoundTag tag) {
            tag.m_128356_("rolled", rolled);
            tag.m_128379_("walking", walking);
            tag.m_128356_("endsAt", endsAt);
            tag.m_128356_("giveUpAt", giveUpAt);
            tag.m_128347_("x", x);
            tag.m_128347_("z", z);
            tag.m_128347_("yaw", yaw);
            return tag;
        }
    }

    private static State state(ServerLevel level) {
        return level.m_8895_().m_164861_(State::load, State::new,
                "fantasyweapons_elsurun_wanders");
    }

    // -- The saga -----------------------------------------------------------------------------

    @SubscribeEvent
    public static void tick(TickEvent.LevelTickEvent event) {
        if (event.phase != TickEvent.Phase.END || !(event.level instanceof ServerLevel level)
                || level.m_46472_() != Level.f_46428_) {
            return;
        }
        State state = state(level);
        // Two clocks are in use: endsAt is compared with the day-time value, and giveUpAt with
        // now. giveUpAt therefore bounds the walk on its own.
        long now = level.m_46467_();
        boolean ruled = level.m_46469_().m_46207_(RULE);

        if (!state.walking) {
            // Checked every 20 ticks. The dusk window is 1100 ticks long, so it is checked about
            // 55 times, but rolled lets only one check through per day.
            if (ruled && now % 20 == 0) considerComing(level, state);
            return;
        }

        // The walk is static and not saved, so after a restart it is rebuilt from the saved yaw.
        if (walk == null) walk = new ColossusWander.Walk(RANDOM, state.yaw);
        walk.tick(now);
        boolean over = !ruled
                || level.m_46468_() >= state.endsAt
                || now >= state.giveUpAt;

        if (body != null) withBody(level, state, now, over, ruled);
        else asPoint(level, state, now, over);
    }

    /** Rolls once a day, around dusk, whether she comes. */
    private static void considerComing(ServerLevel level, State state) {
        long day = level.m_46468_();
        // floorMod and floorDiv keep negative day times in range. For example, -1 gives time 23999
        // on day -1.
        long time = Math.floorMod(day, 24000L);
        long daysPast = Math.floorDiv(day, 24000L);
        if (time < 12000L || time >= 13100L) return;
        if (daysPast == state.rolled) return;

        List<double[]> people = people(level);
        if (people.isEmpty()) return;                    // an empty world never rolls; the day waits
        // The day is marked as rolled before the chance roll. A failed roll, or no site found,
        // still spends the day.
        state.rolled = daysPast;
        state.m_77762_();

        if (!ColossusWander.comes(level.m_46941_(), RANDOM.nextDouble())) return;
        begin(level, state, people);
    }

    private static List<double[]> people(ServerLevel level) {
        List<double[]> out = new ArrayList<>();
        for (ServerPlayer p : level.m_6907_()) {
            if (!p.m_5833_()) out.add(new double[] { p.m_20185_(), p.m_20189_() });
        }
        return out;
    }

    /** Picks a site near the players, inside the world border, and starts her walk there. */
    private static boolean begin(ServerLevel level, State state, List<double[]> people) {
        WorldBorder border = level.m_6857_();
        double[] site = ColossusWander.site(people, RANDOM, (x, z) ->
                border.m_61937_(net.minecraft.core.BlockPos.m_274561_(x, 0, z)));
        // With no site the walk does not start, and the day stays spent.
        if (site == null) return false;
        place(level, state, site[0], site[1], RANDOM.nextDouble() * 360 - 180);
        return true;
    }

    private static void place(ServerLevel level, State state, double x, double z, double yaw) {
        state.walking = true;
        state.x = x;
        state.z = z;
        state.yaw = yaw;
        // For day time 36500: dayStart is 24000, and endsAt is 24000 + 12700 + 48000 = 84700,
        // which is time 12700 two days later.
        long dayStart = Math.floorDiv(level.m_46468_(), 24000L) * 24000L;
        state.endsAt = dayStart + ColossusPosture.DUSK_FROM + 48000L;
        // giveUpAt is always 60000 ticks after placing, whatever the day time.
        state.giveUpAt = level.m_46467_() + 48000L + 12000L;
        state.m_77762_();
        walk = new ColossusWander.Walk(RANDOM, yaw);
        overSince = -1L;
    }

    /** Her walk without a body, while no player is within body range. */
    private static void asPoint(ServerLevel level, State state, long now, boolean over) {
        if (over) {
            finish(level, state);
            return;
        }
        // At speed 0.42 the bare point moves 0.3 × 0.42 = 0.126 blocks per tick.
        double speed = walk.walking() ? 0.42 : 0;
        state.yaw = ColossusRules.turn(state.yaw, walk.heading(), ColossusRules.turnScale(speed));
        double rad = Math.toRadians(state.yaw);
        double step = 0.3 * speed;
        // Yaw 0 moves toward +z, and yaw 90 moves toward -x.
        double dx = -Math.sin(rad) * step;
        double dz = Math.cos(rad) * step;
        WorldBorder border = level.m_6857_();
        // A step that would leave the border is not taken. Only her heading changes that tick.
        if (border.m_61937_(net.minecraft.core.BlockPos.m_274561_(state.x + dx, 0, state.z + dz))) {
            state.x += dx;
            state.z += dz;
        } else {
            walk.aim(ColossusWander.yawTo(state.x, state.z,
                    border.m_6347_(), border.m_6345_()));
        }
        // Every 200 ticks, turn toward the nearest player if they are more than 2000 blocks off.
        ServerPlayer fellow = nearest(level, state);
        double range = fellow == null ? Double.POSITIVE_INFINITY
                : Math.hypot(fellow.m_20185_() - state.x, fellow.m_20189_() - state.z);
        if (now % 200 == 0 && fellow != null && range > 2000.0) {
            walk.aim(ColossusWander.yawTo(state.x, state.z, fellow.m_20185_(), fellow.m_20189_()));
        }
        // The moon is sent from the bare point too.
        if (now % 20 == 0) moon(level, state);
        // Marked dirty every 600 ticks, which bounds how much of the walk a crash can lose.
        if (now % 600 == 0) state.m_77762_();
        // Outside body range the arrival tickets are released again.
        if (range <= bodyRange(level)) arrive(level, state);
        else stopComing(level);
    }

    /** Sends her moon, above the ground at her position, to players within 2400 blocks. */
    private static void moon(ServerLevel level, State state) {
        double first = ColossusPosture.byTheHour(Math.floorMod(level.m_46468_(), 24000L));
        if (first <= 0.003) return;   // nothing to send
        int x = (int) Math.floor(state.x);
        int z = (int) Math.floor(state.z);
        double ground = level.m_7232_(x >> 4, z >> 4)
                ? level.m_6924_(net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING, x, z)
                : level.m_5736_() + 4.0;
        // The same id is passed to MotherColossus.describe.
        ColossusPacket packet = new ColossusPacket(MotherColossus.WILD, ColossusPacket.FAR_MOON,
                                                   0L, new int[0],
                                                   new double[] { state.x, ground + MOON_ABOVE_GROUND,
                                                                  state.z, first });
        final double sq = AuthorityTuning.FAR_MOON_RANGE * AuthorityTuning.FAR_MOON_RANGE;   // 2400 blocks, squared
        for (ServerPlayer p : level.m_6907_()) {
            // Measured at the player's own height, so only horizontal distance counts.
            double rSq = p.m_20275_(state.x, p.m_20186_(), state.z);
            if (rSq <= sq) {
                ModMessages.sendToPlayer(packet, p);
            }
        }
    }

    /** Keeps the chunks where she is arriving loaded, and raises her body once the ground at
     * her center and corners is loaded. */
    private static void arrive(ServerLevel level, State state) {
        ChunkPos here = new ChunkPos(net.minecraft.core.BlockPos.m_274561_(state.x, 0, state.z));
        // Tickets move only when her chunk changes. The new ticket is added before the old one is
        // removed, so shared chunks never drop out in between.
        if (!here.equals(coming)) {
            level.m_7726_().m_8387_(COMING, here, COMING_REACH, here);
            if (coming != null) {
                level.m_7726_().m_8438_(COMING, coming, COMING_REACH, coming);
            }
            coming = here;
        }
        ColossusServerTerrain buildSource = new ColossusServerTerrain(level);
        final double HALF = 48.0;   // every corner of her loaded ground, not just the middle
        // Checks -48, 0 and 48 on each axis: nine points covering the center, the edge midpoints
        // and the corners.
        for (double ox = -HALF; ox <= HALF; ox += HALF) {
            for (double oz = -HALF; oz <= HALF; oz += HALF) {
                if (buildSource.loaded(state.x + ox, state.z + oz)) continue;
                // Any unloaded point defers raising the body to a later tick, and the tickets stay
                // in place.
                return; // not loaded yet, wait here
            }
        }
        body = MotherColossus.wild(level, state.x, state.z, state.yaw, walk);
        stopComing(level);
    }

    private static void stopComing(ServerLevel level) {
        if (coming == null) return;
        level.m_7726_().m_8438_(COMING, coming, COMING_REACH, coming);
        coming = null;
    }

    /** Her walk while the body stands. */
    private static void withBody(ServerLevel level, State state, long now, boolean over, boolean ruled) {
        // The last rite runs only with the rule on. With it off, the body is dismissed directly
        // below.
        if (over && ruled) body.lastRite();
        boolean alive = body.stepWild();
        state.x = body.x();
        state.z = body.z();
        state.yaw = body.yaw();
        if (now % 600 == 0) state.m_77762_();

        // The body is gone.
        if (!alive) {
            body.closeWild();
            body = null;
            if (over) finish(level, state);
            return;
        }

        if (over) {
            // overSince is reset to -1 by place, finish and forget.
            if (overSince < 0) overSince = now;
            // Dismissed at once when the rule is off, otherwise after RIDER_GRACE ticks.
            if (!ruled || now - overSince > RIDER_GRACE) body.dismiss();
            return;
        }

        // Put the body away when no player is near and no one is aboard or kneeling.
        ServerPlayer fellow = nearest(level, state);
        double range = fellow == null ? Double.POSITIVE_INFINITY
                : Math.hypot(fellow.m_20185_() - state.x, fellow.m_20189_() - state.z);
        // Raised within bodyRange and put away only past bodyRange + 240, so she does not flicker
        // at the edge. With a view distance of 10 that is 320 and 560.
        double leave = bodyRange(level) + LEAVE_MARGIN;
        if (range > leave && !body.aboard() && !body.kneeling()) {
            // This does not end the walk; she continues as a bare point.
            body.closeWild();
            body = null;
        }
    }

    private static void finish(ServerLevel level, State state) {
        state.walking = false;
        state.m_77762_();
        walk = null;
        overSince = -1L;
        stopComing(level);
    }

    /** The nearest player who is not a spectator, or null. */
    private static ServerPlayer nearest(ServerLevel level, State state) {
        ServerPlayer best = null;
        double bestRange = Double.POSITIVE_INFINITY;
        for (ServerPlayer p : level.m_6907_()) {
            if (p.m_5833_()) continue;
            // Squared distances compare the same as real ones, so no square root is needed.
            double rangeSq = p.m_20275_(state.x, p.m_20186_(), state.z);
            if (rangeSq < bestRange) {
                bestRange = rangeSq;
                best = p;
            }
        }
        return best;
    }

    /** The server view distance in blocks plus 160, at least 320. */
    static double bodyRange(ServerLevel level) {
        // A view distance of 12 gives 12 × 16 + 160 = 352. A view distance of 8 gives 288, which
        // is raised to 320.
        return Math.max(level.m_7654_().m_6846_().m_11312_() * 16.0 + 160, 320);
    }

    // -- Lifecycle ----------------------------------------------------------------------------

    private static void forget() {
        if (body != null) body.closeWild();
        body = null;
        walk = null;
        coming = null;
        overSince = -1L;
    }

    @SubscribeEvent
    public static void stopping(net.minecraftforge.event.server.ServerStoppingEvent event) {
        // Save where the body stood before it is closed.
        ServerLevel level = event.getServer().m_129783_();
        if (level != null && body != null) {
            State s = state(level);
            s.x = body.x();
            s.z = body.z();
            s.yaw = body.yaw();
            s.m_77762_();
        }
        // Static fields are cleared after saving so a later server start in the same process
        // begins without a body.
        forget();
    }

    @SubscribeEvent
    public static void unload(net.minecraftforge.event.level.LevelEvent.Unload event) {
        if (event.getLevel() instanceof ServerLevel level && level.m_46472_() == Level.f_46428_) {
            forget();
        }
    }

    // -- For commands -------------------------------------------------------------------------

    /** Starts her walk at the given spot now. */
    public static void beginAt(ServerLevel level, double x, double z, double yaw) {
        // Any standing body is closed first, and the new walk replaces the old one.
        forget();
        place(level, state(level), x, z, yaw);
    }

    public static void endNow(ServerLevel level) {
        State state = state(level);
        // Makes the walk count as over on the next tick. When she is not walking this has no
        // effect.
        state.endsAt = Long.MIN_VALUE;
    }

    public static String describe(ServerLevel level) {
        State s = state(level);
        if (!s.walking) return "not walking";
        return String.format(
                "walking at (%.0f, %.0f) as a %s, ends at day time %d (now %d)%s",
                s.x, s.z, body != null ? "body" : "point", s.endsAt, level.m_46468_(),
                body != null ? " " + MotherColossus.describe(2147483640) : "");
    }

    public static MotherColossus body() {
        return body;
    }

    /** Her position while she walks, or null. */
    public static double[] where(ServerLevel level) {
        State s = state(level);
        return s.walking ? new double[] { s.x, s.z } : null;
    }

    // -- Commands -----------------------------------------------------------------------------

    @SubscribeEvent
    public static void commands(RegisterCommandsEvent event) {
        event.getDispatcher().register(
                Commands.m_82127_("fwelsurun")
                        .requires(src -> src.m_6761_(2))
                        .then(Commands.m_82127_("start").executes(ctx -> {
                            ServerLevel level = ctx.getSource().m_81377_().m_129783_();
                            forget();
                            ctx.getSource().m_288197_(() -> Component.m_237113_(
                                    begin(level, state(level), people(level))
                                            ? "Elsurun: " + describe(level)
                                            : "Elsurun: nowhere to come up"), false);
                            return 1;
                        }).then(Commands.m_82129_("blocks", DoubleArgumentType.doubleArg(0)).executes(ctx -> {
                            ServerLevel level = ctx.getSource().m_81377_().m_129783_();
                            net.minecraft.server.level.ServerPlayer me =
                                    ctx.getSource().m_81375_();
                            double rad = Math.toRadians(me.m_146908_());
                            double blocks = DoubleArgumentType.getDouble(ctx, "blocks");
                            // She is placed ahead of the player along their facing, using the same
                            // yaw convention as her own walking.
                            beginAt(level, me.m_20185_() - Math.sin(rad) * blocks, me.m_20189_() + Math.cos(rad) * blocks,
                                    RANDOM.nextDouble() * 360 - 180);
                            ctx.getSource().m_288197_(() ->
                                    Component.m_237113_("Elsurun: " + describe(level)), false);
                            return 1;
                        })))
                        .then(Commands.m_82127_("end").executes(ctx -> {
                            endNow(ctx.getSource().m_81377_().m_129783_());
                            return 1;
                        }))
                        .then(Commands.m_82127_("where").executes(ctx -> {
                            ctx.getSource().m_288197_(() -> Component.m_237113_("Elsurun: "
                                    + describe(ctx.getSource().m_81377_().m_129783_())), false);
                            return 1;
                        })));
    }
}
