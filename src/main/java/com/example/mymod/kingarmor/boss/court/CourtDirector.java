/*
 * Runs a small scripted court of figures around one centre block; everything is stored as offsets
 * from that centre and turned into world positions through world(). Each call to tick() advances a
 * private counter and, for every loaded figure the caller does not skip, resets its state, walks
 * it along its queued segments or holds it on its station while it watches nearby players, then
 * pushes pose, gesture and hand prop to the entity. Routes between stations come from CourtNav
 * over a floor grid scanned from the level and cached. Spoken lines are queued as timed bubbles by
 * say, react, chorus and banter, and sent in queue order once due; new banter waits while any
 * bubble is pending. Guests sit by riding invisible armour stands tracked per player, and the
 * candle and crown are kept as props.
 */
package com.example.mymod.kingarmor.boss.court;

import com.example.mymod.MyMod;
import com.example.mymod.networking.ModMessages;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Rotations;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.item.BannerItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.BannerBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CandleBlock;
import net.minecraft.world.level.block.entity.BannerBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Runs the court: the figures walking between their stations, the guest seats, the crown and
 * the candle, banter between the figures, and their speech bubbles.
 */
public final class CourtDirector {
    // ---------------------------------------------------------------
    //  Geometry. All offsets are relative to the court centre.
    // ---------------------------------------------------------------

    /** The fire pit; the standards are turned by their bearing to it. */
    public static final Vec3 FIRE = new Vec3(0.5, 0, 11.5);
    /** Where the court candle stands. */
    public static final BlockPos CANDLE = new BlockPos(1, 1, 1);
    /** The King's throne seat. */
    public static final BlockPos THRONE_SEAT = new BlockPos(0, 1, 0);
    /** Blocks walked per tick. */
    private static final double WALK_SPEED = 0.085;
    /** How near a player must be to every figure of a banter for it to play. */
    private static final double LISTEN_RANGE = 26.0;
    /** How near a player must be for an idle figure to look at them. */
    private static final double LOOK_RANGE = 7.5;

    /** One station: where a figure stands between errands, and what they do while held there. */
    public record Station(String id, CourtActor actor, Vec3 stand, Vec3 seat, float yaw,
                          CourtPose pose, int weight, int minTicks, int maxTicks, boolean hop) {}

    /** A guest seat: the block that is clicked, where the rider sits, and which way they face. */
    public record Seat(String id, BlockPos block, Vec3 at, float yaw, boolean bySide) {}

    private static Vec3 v(double x, double y, double z) { return new Vec3(x, y, z); }

    /**
     * Each actor's stations, in the order that matters: adopt places a figure on the first entry
     * listed for its actor. weight drives chooseStation's draw, minTicks and maxTicks bound the
     * stay, and stand is where walking ends while seat is the final resting point; when the two
     * match, the last step is a short 6-tick move. Entries with hop get an arc on the step between
     * stand and seat.
     */
    public static final List<Station> STATIONS = List.of(
        // The King.
        new Station("king_step",  CourtActor.KING, v(0.5, 1, 2.72),   v(0.5, 1, 2.72),   0, CourtPose.LEDGE, 7, 1200, 2600, false),
        new Station("king_sky",   CourtActor.KING, v(0.5, 1, 2.72),   v(0.5, 1, 2.72),   0, CourtPose.LEDGE_SKY, 3, 400, 900, false),
        new Station("king_page",  CourtActor.KING, v(0.5, 1, 2.72),   v(0.5, 1, 2.72),   0, CourtPose.LEDGE_READ, 3, 500, 1100, false),
        // The Guard.
        new Station("guard_tend", CourtActor.JINJUN, v(-0.95, 0, 11.5), v(-0.95, 0, 11.5), -90, CourtPose.TEND, 3, 500, 1200, false),
        new Station("guard_bench",CourtActor.JINJUN, v(-1.75, 0, 10.5), v(-2.5, 0.5, 10.5), -90, CourtPose.BENCH_POLISH, 4, 900, 1800, false),
        new Station("guard_post", CourtActor.JINJUN, v(-9.5, 0, 6.5),   v(-9.5, 0, 6.5),   -40, CourtPose.ATTENTION, 2, 400, 900, false),
        // The Moon Court.
        new Station("moon_bench", CourtActor.YUESHEN, v(2.75, 0, 12.5),  v(3.5, 0.5, 12.5), 90, CourtPose.BENCH_WRITE, 5, 900, 2000, false),
        new Station("moon_mend",  CourtActor.YUESHEN, v(2.75, 0, 12.5),  v(3.5, 0.5, 12.5), 90, CourtPose.BENCH_MEND, 2, 600, 1200, false),
        new Station("moon_alcove",CourtActor.YUESHEN, v(-7.5, 0, -7.2),  v(-7.5, 0, -7.2),  -45, CourtPose.GROUND_WRITE, 2, 700, 1400, false),
        new Station("moon_stars", CourtActor.YUESHEN, v(-4.6, 0, 5.2),   v(-4.6, 0, 5.2),   20, CourtPose.STARGAZE, 1, 300, 700, false),
        // The Fox; the pillar stations are reached with a hop.
        new Station("fox_pillar", CourtActor.HUGUAN, v(8.5, 0, -2.05),  v(8.5, 4, -3.22),  10, CourtPose.LEDGE, 3, 900, 2000, true),
        new Station("fox_sky",    CourtActor.HUGUAN, v(8.5, 0, -2.05),  v(8.5, 4, -3.22),  10, CourtPose.LEDGE_SKY, 2, 500, 1100, true),
        new Station("fox_doze",   CourtActor.HUGUAN, v(8.5, 0, -2.05),  v(8.5, 4, -3.22),  10, CourtPose.LEDGE_DOZE, 1, 600, 1200, true),
        new Station("fox_fire",   CourtActor.HUGUAN, v(2.1, 0, 9.3),    v(2.1, 0, 9.3),    40, CourtPose.GROUND_TOSS, 4, 700, 1600, false),
        new Station("fox_post",   CourtActor.HUGUAN, v(11.5, 0, 7.5),   v(11.5, 0, 7.5),   110, CourtPose.LEAN, 1, 300, 700, false));

    /**
     * kingSide() returns the last entry, so king_side must stay last; as a bySide seat it is never
     * returned by seatAt, so it is reached only through kingSide.
     */
    public static final List<Seat> SEATS = List.of(
        new Seat("stone",     new BlockPos(0, 0, 14),  v(0.5, 0.1, 14.5), 180, false),
        new Seat("bench_w",   new BlockPos(-3, 0, 11), v(-2.5, 0.1, 11.5), -90, false),
        new Seat("bench_e",   new BlockPos(3, 0, 11),  v(3.5, 0.1, 11.5), 90, false),
        new Seat("king_side", new BlockPos(-1, 0, 2),  v(-0.55, 0.6, 2.72), 0, true));

    /** Half-width of the scanned floor grid, in blocks. */
    private static final int NAV_RADIUS = 44;

    // ---------------------------------------------------------------

    private final UUID courtId;
    private final BlockPos center;
    /**
     * At most one figure per actor; a second adopt for the same actor replaces the first.
     */
    private final EnumMap<CourtActor, Figure> figures = new EnumMap<>(CourtActor.class);
    /**
     * Entries leave only from the head, so a line is sent no earlier than every line queued before
     * it, even when its own tick came sooner.
     */
    private final Deque<Scheduled> bubbles = new ArrayDeque<>();
    /** Ids of recently played banter, so it doesn't repeat too soon. */
    private final ArrayDeque<String> recentBanter = new ArrayDeque<>();
    /** Seated players and the stands they ride. */
    private final Map<UUID, SeatTaken> seated = new HashMap<>();

    private @Nullable UUID crownId;
    /**
     * The director's own counter, raised once per tick() call; until, glanceUntil, bubble times
     * and seat times all compare against it, not against level time.
     */
    private int tick;
    /**
     * Banter can first start once the counter reaches 800; chorus and tickBanter push this later.
     */
    private int nextBanterAt = 800;

    /** Candle state the director last wrote, so the lighting sound plays only on a change. */
    private boolean candleLit;
    /** Whether a nearby player has "adv:boss_battles/unsetting_first_clear"; unlocks the King's page. */
    private boolean witnessed;

    /**
     * No figures exist until adopt is called for each actor.
     */
    public CourtDirector(UUID courtId, BlockPos center) {
        this.courtId = courtId;
        this.center = center;
    }

    public BlockPos center() { return center; }

    /**
     * Adds the centre block's corner coordinates, so offsets ending in .5 land mid-block: with a
     * centre at (100, 64, 200), FIRE becomes (100.5, 64, 211.5).
     */
    public Vec3 world(Vec3 offset) {
        return new Vec3(center.m_123341_() + offset.f_82479_, center.m_123342_() + offset.f_82480_,
            center.m_123343_() + offset.f_82481_);
    }

    public BlockPos world(BlockPos offset) { return center.m_121955_(offset); }

    // ---------------------------------------------------------------
    //  Figures
    // ---------------------------------------------------------------

    /** Put a freshly built actor on their first station. */
    public void adopt(CourtActor actor, LivingEntity entity) {
        Figure f = new Figure(actor, entity.m_20148_());
        EnumMap<EquipmentSlot, ItemStack> arms = new EnumMap<>(EquipmentSlot.class);
        // Saves the entity's gear per slot; restoreArms puts it back, and sync uses the saved
        // main-hand item whenever the pose has no prop.
        for (EquipmentSlot slot : EquipmentSlot.values()) arms.put(slot, entity.m_6844_(slot).m_41777_());
        f.arms = arms;
        // Throws if STATIONS lists nothing for this actor.
        Station first = STATIONS.stream().filter(s -> s.actor == actor).findFirst().orElseThrow();
        f.station = first;
        // The figure starts on the station's seat, not its stand, so its first route begins with
        // the step off that seat.
        f.anchor = world(first.seat);
        f.yaw = first.yaw;
        f.pose = first.pose;
        // Stagger the first errands so the figures don't all start at once.
        f.until = 400 + entity.m_217043_().m_188503_(600);
        entity.m_7678_(f.anchor.f_82479_, f.anchor.f_82480_, f.anchor.f_82481_, first.yaw, 0);
        entity.m_20242_(true);
        entity.m_20225_(true);
        figures.put(actor, f);
        // The King keeps his helmet and off hand and plants no banner. For the others the banner
        // is read from the helmet before offDuty clears it, so the order of these two calls
        // matters.
        if (actor != CourtActor.KING && entity.m_9236_() instanceof ServerLevel level) {
            plantBanner(level, actor, entity.m_6844_(EquipmentSlot.HEAD));
            offDuty(actor, entity);
        }
    }

    /**
     * The King has no entry, so plantBanner returns at once for him.
     */
    private static final Map<CourtActor, BlockPos> STANDARDS = Map.of(
        CourtActor.JINJUN, new BlockPos(-10, 0, 4),
        CourtActor.YUESHEN, new BlockPos(-8, 0, -10),
        CourtActor.HUGUAN, new BlockPos(11, 0, 5));

    /**
     * Plants the actor's banner (their helmet item) at their standard, rotated by the
     * direction to the fire.
     */
    private void plantBanner(ServerLevel level, CourtActor actor, ItemStack stack) {
        BlockPos offset = STANDARDS.get(actor);
        if (offset == null || !(stack.m_41720_() instanceof BannerItem item)) return;
        BlockPos pos = world(offset);
        // The bearing from the centre of the standard's block to the fire. For the Guard at (-10,
        // 0, 4), dx = 10 and dz = 7, so atan2 gives about 55 degrees and yaw is about -55.
        double yaw = -Math.toDegrees(Math.atan2(FIRE.f_82479_ - (offset.m_123341_() + 0.5),
            FIRE.f_82481_ - (offset.m_123343_() + 0.5)));
        // Turns the yaw into the banner's 16 steps of 22.5 degrees, shifted by half a turn. For
        // the Guard, -55 / 22.5 rounds to -2, and -2 + 8 gives rotation 6.
        int rotation = Math.floorMod(Math.round((float) (yaw / 22.5)) + 8, 16);
        // Places the banner block for the item's colour with the computed rotation, then hands the
        // helmet item to its block entity so the placed banner carries the item's data.
        level.m_7731_(pos, BannerBlock.m_49014_(item.m_40545_()).m_49966_()
            .m_61124_(BannerBlock.f_49007_, rotation), 3);
        if (level.m_7702_(pos) instanceof BannerBlockEntity banner) {
            banner.m_58489_(stack, item.m_40545_());
            banner.m_6596_();
        }
    }

    /** Off duty: no helmet, and an empty off hand unless the figure is the Moon Court. */
    private static void offDuty(CourtActor actor, LivingEntity entity) {
        // Also used by released, so a freed figure goes back to this look. The Moon Court's off
        // hand gets a fixed item instead of being emptied.
        entity.m_8061_(EquipmentSlot.HEAD, ItemStack.f_41583_);
        if (actor != CourtActor.YUESHEN) entity.m_8061_(EquipmentSlot.OFFHAND, ItemStack.f_41583_);
        else entity.m_8061_(EquipmentSlot.OFFHAND, new ItemStack(Items.f_42614_));
    }

    /** Rest the crown on the throne. Discarded with the other court props. */
    public void placeCrown(ServerLevel level) {
        // If the stand cannot be created, nothing is placed and crownId keeps its old value.
        ArmorStand crown = EntityType.f_20529_.m_20615_(level);
        if (crown == null) return;
        Vec3 at = world(v(0.5, 0.54, 0.5));
        crown.m_7678_(at.f_82479_, at.f_82480_, at.f_82481_, 180, 0);
        marker(crown, false);
        crown.m_8061_(EquipmentSlot.HEAD, new ItemStack(MyMod.KINGS_CROWN.get()));
        crown.m_31597_(new Rotations(6, 18, -7));
        // This tag is what discardProps searches for.
        crown.m_20049_("fantasyweapons_court");
        level.m_7967_(crown);
        // Set only after the stand has been added to the level.
        crownId = crown.m_20148_();
    }

    public @Nullable UUID crownId() { return crownId; }

    public @Nullable UUID figureId(CourtActor actor) {
        Figure f = figures.get(actor);
        return f == null ? null : f.id;
    }

    public @Nullable CourtActor actorOf(UUID id) {
        for (Figure f : figures.values()) if (f.id.equals(id)) return f.actor;
        return null;
    }

    public @Nullable LivingEntity entity(ServerLevel level, CourtActor actor) {
        Figure f = figures.get(actor);
        // Null when no figure is registered for the actor, or when its UUID does not resolve to a
        // living entity in this level.
        return f == null || !(level.m_8791_(f.id) instanceof LivingEntity le) ? null : le;
    }

    /** Puts a figure's saved gear back on. */
    public void restoreArms(LivingEntity entity) {
        for (Figure f : figures.values()) {
            // Matches by entity UUID, so only the figure that owns this entity is restored.
            if (!f.id.equals(entity.m_20148_()) || f.arms == null) continue;
            f.arms.forEach((slot, st) -> entity.m_8061_(slot, st.m_41777_()));
            // Clearing prop makes the next sync pick the hand item again; a pose with a prop puts
            // that prop back over the restored main hand.
            f.prop = null;
        }
    }

    /** A freed figure holds where it stands for a moment, then goes back to its errands. */
    public void released(ServerLevel level, CourtActor actor) {
        Figure f = figures.get(actor);
        LivingEntity le = entity(level, actor);
        if (f == null || le == null) return;
        // The walk is dropped mid-route. The station is kept, so the next chooseStation either
        // routes again from here or picks elsewhere.
        f.segments.clear();
        f.anchor = le.m_20182_();
        // chooseStation runs 60 counter ticks from now, unless a conversation holds the figure.
        f.until = tick + 60;
        f.prop = null;
        offDuty(actor, le);
    }

    // ---------------------------------------------------------------
    //  Conversation
    // ---------------------------------------------------------------

    public void beginConversation(ServerLevel level, CourtActor actor, ServerPlayer player) {
        Figure f = figures.get(actor);
        if (f == null) return;
        // While set, move never picks a new station, and lookTarget returns this player before
        // anything else.
        f.talkingTo = player.m_20148_();
        LivingEntity le = entity(level, actor);
        // Only a walking figure is interrupted and marked to resume; one already on its station
        // keeps its pose and timer.
        if (le != null && !f.segments.isEmpty()) {
            // They stop where they stand, mid-stride if they must, and resume afterwards.
            f.segments.clear();
            f.anchor = le.m_20182_();
            f.pose = CourtPose.STAND;
            f.resume = true;
        }
    }

    public void endConversation(CourtActor actor) {
        Figure f = figures.get(actor);
        if (f == null) return;
        f.talkingTo = null;
        // An interrupted figure gets a due timer, so the next move picks a station at once;
        // otherwise the old timer stands.
        if (f.resume) { f.resume = false; f.until = tick; }
    }

    public void glance(CourtActor actor, ServerPlayer player, int ticks) {
        Figure f = figures.get(actor);
        if (f == null) return;
        f.glanceAt = player.m_20148_();
        // Counted in director ticks. A conversation partner still takes priority, and the glance
        // is ignored while the player is offline.
        f.glanceUntil = tick + ticks;
    }

    public void gesture(ServerLevel level, CourtActor actor, CourtGesture gesture) {
        Figure f = figures.get(actor);
        if (f == null || gesture == CourtGesture.NONE) return;
        f.gesture = gesture;
        // Stamped with the level's time, not the director's counter; sync passes it on once and
        // then clears the gesture.
        f.gestureSince = level.m_46467_();
    }

    public boolean isAt(String key) {
        // The key is an actor id, a colon, and a station-id prefix; a prefix of "fox" matches
        // every fox_ station. A key with no colon or an unknown actor gives false, as does a
        // figure still walking.
        int colon = key.indexOf(':');
        CourtActor actor = colon < 0 ? null : CourtActor.byId(key.substring(0, colon)).orElse(null);
        Figure f = actor == null ? null : figures.get(actor);
        return f != null && f.station != null && f.segments.isEmpty()
            && f.station.id.startsWith(key.substring(colon + 1));
    }

    /** Whether the figure is missing or already in a conversation. */
    public boolean busy(CourtActor actor) {
        Figure f = figures.get(actor);
        return f == null || f.talkingTo != null;
    }

    // ---------------------------------------------------------------
    //  Lines
    // ---------------------------------------------------------------

    /** Queue a bubble after the given delay. Returns how long the line takes to read. */
    public int say(CourtActor actor, Component text, boolean gesture, int delay) {
        // Reading time grows 2.4 ticks per character over a base of 22, with a floor of 40: 30
        // characters gives 94 ticks, and 5 characters gives 40. The bubble is shown 36 ticks
        // longer than the returned value, so when callers chain lines by that value, each bubble
        // still shows for 36 ticks after the next one starts.
        int ticks = Math.max(40, 22 + (int) (text.getString().length() * 2.4f));
        bubbles.addLast(new Scheduled(actor, text, gesture, tick + delay, ticks + 36));
        return ticks;
    }

    /**
     * Greet or announce: one random pick among an event's eligible reactions.
     */
    public void react(ServerLevel level, String group, @Nullable CourtActor only, CourtContext ctx) {
        // Each candidate is tested against the context seen as its own speaker, and an optional
        // only limits the pick to one actor.
        List<CourtScript.Reaction> options = CourtScript.get().reactions(group).stream()
            .filter(r -> only == null || r.who() == only)
            .filter(r -> ctx.as(r.who()).test(r.when()))
            .toList();
        if (options.isEmpty()) return;
        CourtScript.Reaction r = options.get(level.m_213780_().m_188503_(options.size()));
        // The line is due on this tick but still waits behind anything already queued.
        say(r.who(), ctx.as(r.who()).line(r.key(), r.args()), false, 0);
    }

    /**
     * Every eligible line for the group, one after another; banter waits until they are done.
     */
    public void chorus(String group, CourtContext ctx) {
        // Lines follow script order, each delayed by the reading times before it. Two lines of 50
        // and 60 ticks give offsets 0 and 50, and banter is held until at least tick + 410.
        int offset = 0;
        for (CourtScript.Reaction r : CourtScript.get().reactions(group)) {
            if (!ctx.as(r.who()).test(r.when())) continue;
            offset += say(r.who(), ctx.as(r.who()).line(r.key(), r.args()), false, offset);
        }
        nextBanterAt = Math.max(nextBanterAt, tick + offset + 300);
    }

    public void tick(ServerLevel level, List<ServerPlayer> nearby,
                     Predicate<UUID> skip, Function<ServerPlayer, CourtContext> ctxFor) {
        // Figures that are not loaded, are not Mobs, or match skip are left alone this tick.
        // tickBanter runs before flushBubbles, so lines due now still block new banter on this
        // tick.
        tick++;
        for (Figure f : figures.values()) {
            if (!(level.m_8791_(f.id) instanceof Mob mob) || skip.test(f.id)) continue;
            keep(mob);
            move(level, f, mob, nearby);
            sync(level, f, mob);
        }
        tickCrownAndCandle(level, nearby, ctxFor);
        tickSeats(level);
        tickBanter(level, nearby, ctxFor);
        flushBubbles(level);
    }

    /**
     * Reapplied every tick so nothing in the world can change a figure: the flags are set again,
     * the target cleared, any active effects removed, and health raised back to maximum when it is
     * below.
     */
    private static void keep(Mob mob) {
        mob.m_20331_(true);
        mob.m_21557_(true);
        mob.m_20242_(true);
        mob.m_6710_(null);
        mob.m_21561_(false);
        mob.m_20095_();
        if (!mob.m_21220_().isEmpty()) mob.m_21219_();
        if (mob.m_21223_() < mob.m_21233_()) mob.m_21153_(mob.m_21233_());
    }

    private void move(ServerLevel level, Figure f, Mob mob, List<ServerPlayer> nearby) {
        // A new station is picked only when the figure is idle, not in a conversation, and its
        // timer has run out.
        if (f.talkingTo == null && f.segments.isEmpty() && tick >= f.until) chooseStation(level, f, mob);

        if (!f.segments.isEmpty()) {
            Segment s = f.segments.peekFirst();
            s.age++;
            // The fraction of this segment already walked, from 0 to 1.
            float t = Mth.m_14036_((float) s.age / s.ticks, 0, 1);
            Vec3 at = s.from.m_165921_(s.to, t);
            // 4t(1-t) peaks at 1 when t is 0.5, so the hop rises arc blocks above the straight
            // line halfway along; a 1.4 arc lifts the figure 1.4 blocks at mid-step.
            if (s.arc > 0) at = at.m_82520_(0, s.arc * 4 * t * (1 - t), 0); // the ledge hop
            Vec3 step = s.to.m_82546_(s.from);
            // The final step onto a seat faces the station's fixed yaw. Otherwise the figure faces
            // its direction of travel, with yaw 0 toward +z; a step with almost no horizontal
            // length, such as a straight climb, keeps the current yaw.
            float facing = s.face != null ? s.face
                : step.m_165925_() > 1.0e-4 ? (float) Math.toDegrees(Math.atan2(-step.f_82479_, step.f_82481_)) : f.yaw;
            // Turns at most 18 degrees per tick.
            f.yaw = Mth.m_14148_(f.yaw, facing, 18);
            // Body and head already agree: they're walking. Keep them in sync so the model
            // walks forward instead of strafing.
            mob.m_6034_(at.f_82479_, at.f_82480_, at.f_82481_);
            mob.m_146922_(f.yaw);
            mob.m_5618_(f.yaw);
            mob.m_5616_(f.yaw);
            mob.m_146926_(0);
            f.pose = CourtPose.STAND;
            if (t >= 1) {
                f.segments.removeFirst();
                // Only the last segment calls arrive, which sets the anchor, pose and stay timer.
                if (f.segments.isEmpty()) arrive(f, mob);
            }
            return;
        }

        // Stationary: hold the spot.
        if (mob.m_20182_().m_82557_(f.anchor) > 0.0025) mob.m_6034_(f.anchor.f_82479_, f.anchor.f_82480_, f.anchor.f_82481_);
        mob.m_20256_(Vec3.f_82478_);
        mob.m_5618_(f.yaw);
        mob.m_146922_(f.yaw);

        ServerPlayer target = lookTarget(level, f, mob, nearby);
        f.attending = target != null;
        if (target != null) {
            Vec3 eye = target.m_146892_().m_82546_(mob.m_146892_());
            float yaw = (float) Math.toDegrees(Math.atan2(-eye.f_82479_, eye.f_82481_));
            // The head may turn at most 60 degrees from the body when the pose is seated, or 80
            // otherwise.
            float clamp = f.pose.seated() ? 60 : 80;
            if (f.talkingTo != null && !f.pose.seated()) { // Conversation turns them WHOLE.
                f.yaw = Mth.m_14148_(f.yaw, yaw, 10);
                mob.m_5618_(f.yaw);
                mob.m_146922_(f.yaw);
            }
            // The head's offset from the body is wrapped into -180..180 and clamped, then the head
            // eases toward it at 9 degrees per tick.
            float off = Mth.m_14036_(Mth.m_14177_(yaw - f.yaw), -clamp, clamp);
            mob.m_5616_(Mth.m_14148_(mob.m_6080_(), f.yaw + off, 9));
            // Pitch is the negated elevation of the player's eyes, clamped to -35..40: a player 2
            // blocks higher at 2 blocks across gives -45, which clamps to -35.
            float pitch = (float) -Math.toDegrees(Math.atan2(eye.f_82480_,
                Math.sqrt(eye.f_82479_ * eye.f_82479_ + eye.f_82481_ * eye.f_82481_)));
            mob.m_146926_(Mth.m_14121_(mob.m_146909_(), Mth.m_14036_(pitch, -35, 40), 4));
        } else {
            // No one to look at: the head eases back to rest.
            mob.m_5616_(Mth.m_14148_(mob.m_6080_(), f.yaw, 3));
            mob.m_146926_(Mth.m_14121_(mob.m_146909_(), 0, 2));
        }
    }

    private @Nullable ServerPlayer lookTarget(ServerLevel level, Figure f, Mob mob, List<ServerPlayer> nearby) {
        // A partner who has gone offline yields null here rather than falling through to the other
        // choices.
        if (f.talkingTo != null) return level.m_7654_().m_6846_().m_11259_(f.talkingTo);
        if (f.glanceAt != null && tick < f.glanceUntil) {
            ServerPlayer p = level.m_7654_().m_6846_().m_11259_(f.glanceAt);
            if (p != null) return p;
        }
        // Reclining and tending poses ignore passers-by, but still follow a partner or a glance.
        if (f.pose.seat == CourtPose.Seat.RECLINE || f.pose == CourtPose.TEND) return null;
        ServerPlayer best = null;
        // Only players strictly inside 7.5 blocks count; the nearest one wins.
        double bestSq = LOOK_RANGE * LOOK_RANGE;
        for (ServerPlayer p : nearby) {
            double sq = p.m_20280_(mob);
            if (sq < bestSq) { bestSq = sq; best = p; }
        }
        return best;
    }

    private void chooseStation(ServerLevel level, Figure f, Mob mob) {
        List<Station> eligible = new ArrayList<>();
        int totalWeight = 0;
        for (Station s : STATIONS) {
            if (s.actor != f.actor) continue;
            // The King's page waits until someone nearby has witnessed the first clear.
            if (s.id.equals("king_page") && !witnessed) continue;
            eligible.add(s);
            // The current station counts half, at least 1. A King on king_step with the page
            // locked sees weights 3 and 3 instead of 7 and 3, so staying and moving are equally
            // likely.
            totalWeight += s == f.station ? Math.max(1, s.weight / 2) : s.weight; // the current station counts half
        }
        int roll = level.m_213780_().m_188503_(Math.max(1, totalWeight));
        // The fallback pick when the loop finds nothing; the roll stays below the total, so the
        // loop always breaks.
        Station pick = eligible.get(0);
        for (Station s : eligible) {
            roll -= s == f.station ? Math.max(1, s.weight / 2) : s.weight;
            if (roll < 0) { pick = s; break; }
        }
        // The stay is minTicks plus a random amount below the gap; a zero gap uses a bound of 1.
        int stay = pick.minTicks + level.m_213780_().m_188503_(Math.max(1, pick.maxTicks - pick.minTicks));
        // Picking the same station while already on its seat only extends the timer, without
        // routing.
        if (pick == f.station && f.anchor.m_82557_(world(pick.seat)) <= 0.0025) { f.until = tick + stay; return; }
        if (!route(level, f, mob.m_20182_(), pick)) {
            // The station and segments stay as they were, so the whole draw happens again after
            // 200 ticks.
            f.until = tick + 200; // unreachable: try again later
            return;
        }
        // Set as soon as the walk starts; isAt checks for empty segments so that walking figures
        // do not count as arrived.
        f.station = pick;
        f.stationLength = stay;
    }

    /**
     * Path to a station: off the current seat first, along the floor grid to the stand, then
     * the last step onto the seat. Returns false when the floor has no way there.
     */
    private boolean route(ServerLevel level, Figure f, Vec3 here, Station to) {
        Station from = f.station;
        List<Segment> path = new ArrayList<>();
        Vec3 at = here;
        // The step off the current seat is added only when the figure is within 0.2 blocks of it
        // (0.04 squared) and the seat differs from the stand; hop stations take 12 ticks with a
        // 1-block arc.
        if (from != null && world(from.seat).m_82557_(at) < 0.04 && !from.stand.equals(from.seat)) {
            Vec3 off = world(from.stand);
            path.add(new Segment(at, off, from.hop ? 12 : 7, from.hop ? 1.0 : 0, null));
            at = off;
        }
        // The grid works in offsets from the court centre.
        Vec3 goal = world(to.stand);
        // The grid sees only x and z; height plays no part in finding the route.
        List<double[]> cells = CourtNav.route(floor(level),
            at.f_82479_ - center.m_123341_(), at.f_82481_ - center.m_123343_(), to.stand.f_82479_, to.stand.f_82481_);
        // On failure, segments are left untouched and the caller schedules a retry.
        if (cells.isEmpty()) return false;
        // Every waypoint but the last sits at the target stand's height.
        double y = center.m_123342_() + to.stand.f_82480_;
        for (int i = 0; i < cells.size(); i++) {
            double[] c = cells.get(i);
            // The last grid cell is replaced by the exact stand position.
            Vec3 wp = i == cells.size() - 1 ? goal
                : new Vec3(center.m_123341_() + c[0], y, center.m_123343_() + c[1]);
            // The walk lasts for distance over WALK_SPEED, with a floor of 4 ticks: 3 blocks gives
            // ceil(35.3) = 36 ticks.
            int ticks = Math.max(4, (int) Math.ceil(at.m_82554_(wp) / WALK_SPEED));
            path.add(new Segment(at, wp, ticks, 0, null));
            at = wp;
        }
        // The final move onto the seat faces the station's yaw. It takes 16 ticks with a 1.4 arc
        // for hop stations, 8 without a hop, and 6 when seat and stand are the same point.
        Vec3 seatAt = world(to.seat);
        // The last step onto the seat, with a hop where the station has one.
        if (!to.seat.equals(to.stand)) path.add(new Segment(at, seatAt, to.hop ? 16 : 8, to.hop ? 1.4 : 0, to.yaw));
        else path.add(new Segment(at, seatAt, 6, 0, to.yaw));
        // Old segments are replaced only once the whole new path is built.
        f.segments.clear();
        f.segments.addAll(path);
        return true;
    }

    /**
     * The walking surface around the court, scanned from the world and cached; it is
     * scanned again once it is older than 600 ticks.
     */
    private @Nullable boolean[][] floorMap;
    /**
     * Counter tick of the last scan; a scan is redone once it is more than 600 ticks old.
     */
    private int floorMappedAt;

    private CourtNav.Floor floor(ServerLevel level) {
        if (floorMap == null || tick - floorMappedAt > 600) {
            final int h = NAV_RADIUS;
            boolean[][] map = new boolean[h * 2 + 1][h * 2 + 1];
            BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos();
            // Scans 89 by 89 columns, but only at the centre's own height, so the floor is one
            // flat layer.
            for (int x = -h; x <= h; x++) for (int z = -h; z <= h; z++) {
                at.m_122178_(center.m_123341_() + x, center.m_123342_(), center.m_123343_() + z);
                // A cell is open only when the first check on the level passes and standable
                // agrees.
                map[x + h][z + h] = level.m_46749_(at) && standable(level, at);
            }
            floorMap = map;
            floorMappedAt = tick;
        }
        boolean[][] map = floorMap;
        // The literal 44 matches NAV_RADIUS. The lambda keeps this map, so a later rescan does not
        // change a floor that has already been handed out; anything outside the square counts as
        // blocked.
        return (x, z) -> Math.abs(x) <= 44 && Math.abs(z) <= 44 && map[x + 44][z + 44];
    }

    /**
     * Something with collision underfoot, and room for the feet and the head above it.
     */
    private static boolean standable(ServerLevel level, BlockPos feet) {
        BlockPos floor = feet.m_7495_();
        // The block below must have a non-empty collision shape.
        if (level.m_8055_(floor).m_60812_(level, floor).m_83281_()) return false;
        return passable(level, feet) && passable(level, feet.m_7494_());
    }

    private static boolean passable(ServerLevel level, BlockPos pos) {
        var state = level.m_8055_(pos);
        // Air is always passable, and so is the first tag checked below.
        if (state.m_60795_()) return true;
        if (state.m_204336_(BlockTags.f_215838_)) return true;
        // Replaceable, dry blocks without collision can be walked through, unless excluded by tag.
        if (state.m_247087_() && state.m_60819_().m_76178_()
            && state.m_60812_(level, pos).m_83281_()
            && !state.m_204336_(BlockTags.f_13076_)) return true;
        return false;
    }

    private void arrive(Figure f, Mob mob) {
        Station here = f.station;
        f.anchor = world(here.seat);
        f.yaw = here.yaw;
        f.pose = here.pose;
        f.until = tick + f.stationLength;
        mob.m_6034_(f.anchor.f_82479_, f.anchor.f_82480_, f.anchor.f_82481_);
        // Only hop stations play a landing sound.
        if (here.hop) mob.m_9236_().m_5594_(null, mob.m_20183_(),
            SoundEvents.f_11951_, SoundSource.NEUTRAL, 0.35f, 1.2f);
    }

    // ---------------------------------------------------------------
    //  The CourtState sync. Set-if-changed only.
    // ---------------------------------------------------------------

    private void sync(ServerLevel level, Figure f, Mob mob) {
        long now = level.m_46467_();
        // A mob that is not a CourtFigure starts from NONE and never has a state written.
        CourtState mine = mob instanceof CourtFigure cf ? cf.courtState() : CourtState.NONE;
        CourtState next = mine.withPose(f.pose, now).withAttending(f.attending);
        // A gesture is folded in once and then cleared, so it reaches the entity only on the
        // change made in this call.
        if (f.gesture != CourtGesture.NONE) {
            next = next.withGesture(f.gesture, f.gestureSince);
            f.gesture = CourtGesture.NONE; // An event, not a held state.
        }
        // Written only when the new state differs from the old, so an unchanged figure causes no
        // update.
        if (!next.equals(mine) && mob instanceof CourtFigure cf) cf.setCourtState(next);

        // Hand props follow the pose; without one the saved main-hand item comes back.
        ItemStack prop = prop(f);
        // Props are shared constants compared by identity, so the main hand is written only when
        // the chosen prop changes. With no saved arms, the choice is still recorded but nothing is
        // written.
        if (prop != f.prop) {
            f.prop = prop;
            if (f.arms != null) mob.m_8061_(EquipmentSlot.MAINHAND,
                prop != null ? prop.m_41777_() : f.arms.getOrDefault(EquipmentSlot.MAINHAND, ItemStack.f_41583_).m_41777_());
        }
    }

    /**
     * Shared stacks, used as the identity keys that sync compares; the mob receives a copy made
     * from them.
     */
    private static final class Props {
        static final ItemStack POKER = new ItemStack(Items.f_42398_);
        static final ItemStack QUILL = new ItemStack(Items.f_42402_);
        static final ItemStack PEBBLE = new ItemStack(Items.f_42484_);
    }

    private static @Nullable ItemStack prop(Figure f) {
        return switch (f.pose.hands) {
            case POKE -> Props.POKER;
            case WRITE, MEND -> Props.QUILL;
            case TOSS -> Props.PEBBLE;
            // The King gets a non-null empty stack, so his main hand is emptied rather than
            // restored from his saved gear.
            default -> f.actor == CourtActor.KING ? ItemStack.f_41583_ : null; // The King's hand stays empty.
        };
    }

    // ---------------------------------------------------------------
    //  Crown & candle
    // ---------------------------------------------------------------

    private void tickCrownAndCandle(ServerLevel level, List<ServerPlayer> nearby,
                                    Function<ServerPlayer, CourtContext> ctxFor) {
        // Runs once every 20 counter ticks.
        if (tick % 20 != 0) return;
        // The candle is lit when any nearby player's memory has the flag; with no one nearby, both
        // this and witnessed become false.
        boolean lit = nearby.stream().anyMatch(p -> ctxFor.apply(p).memory.flag("candle"));
        witnessed = nearby.stream().anyMatch(p ->
            ctxFor.apply(p).test("adv:boss_battles/unsetting_first_clear"));
        setCandle(level, lit);
    }

    public boolean candleLit() { return candleLit; }

    /** Light or snuff the candle, making whatever block is standing there agree. */
    public void setCandle(ServerLevel level, boolean lit) {
        BlockPos at = world(CANDLE);
        BlockState cur = level.m_8055_(at);
        // Whatever block stands on the candle spot is replaced by a default candle.
        if (!cur.m_60713_(Blocks.f_152482_))
            cur = Blocks.f_152482_.m_49966_();
        // Returns early only when a candle is already there in the wanted state.
        if (cur.m_61143_(CandleBlock.f_152791_) == lit
            && level.m_8055_(at).m_60713_(Blocks.f_152482_)) {
            candleLit = lit;
            return;
        }
        level.m_7731_(at, cur.m_61124_(CandleBlock.f_152791_, lit), 3);
        // The sound plays only when lighting from the director's last-known unlit state.
        if (lit && !candleLit)
            level.m_5594_(null, at, SoundEvents.f_11942_, SoundSource.BLOCKS, 0.6f, 1.1f);
        candleLit = lit;
    }

    // ---------------------------------------------------------------
    //  Guests: players sit on invisible stands; getting off frees
    //  the seat.
    // ---------------------------------------------------------------

    public @Nullable Seat seatAt(BlockPos interacted) {
        // The clicked block is compared in world coordinates; seats that are bySide never match.
        for (Seat s : SEATS) {
            if (!s.bySide && world(s.block).equals(interacted)) return s;
        }
        return null;
    }

    public Seat kingSide() { return SEATS.get(SEATS.size() - 1); }

    public boolean sit(ServerLevel level, ServerPlayer player, Seat seat) {
        // Fails with no side effects when the first check on the player is true, when another
        // guest holds this seat (compared by identity), or when the stand cannot be created.
        if (player.m_20159_() || seated.values().stream().anyMatch(s -> s.seat == seat)) return false;
        ArmorStand marker = EntityType.f_20529_.m_20615_(level);
        if (marker == null) return false;
        Vec3 at = world(seat.at);
        marker.m_7678_(at.f_82479_, at.f_82480_, at.f_82481_, seat.yaw, 0);
        marker.m_6842_(true);
        marker.m_20242_(true);
        marker.m_20331_(true);
        marker.m_20225_(true);
        // The stand gets its hidden, no-gravity flags twice, through the setters above and through
        // its save data in marker().
        marker(marker, false);
        marker.m_20049_("fantasyweapons_court");
        level.m_7967_(marker);
        player.m_7998_(marker, true);
        player.m_146922_(seat.yaw);
        player.m_5616_(seat.yaw);
        // The seat is recorded with the counter tick, which seatedFor uses.
        seated.put(player.m_20148_(), new SeatTaken(seat, marker.m_20148_(), tick));
        return true;
    }

    public boolean isSeated(UUID player) { return seated.containsKey(player); }

    public @Nullable Seat seatOf(UUID player) {
        SeatTaken s = seated.get(player);
        return s == null ? null : s.seat;
    }

    /** How long the player has held their seat, in ticks. */
    public int seatedFor(UUID player) {
        SeatTaken s = seated.get(player);
        return s == null ? 0 : tick - s.since;
    }

    private void tickSeats(ServerLevel level) {
        seated.entrySet().removeIf(e -> {
            var marker = level.m_8791_(e.getValue().marker);
            ServerPlayer player = level.m_7654_().m_6846_().m_11259_(e.getKey());
            // An entry is kept only while its stand exists, its player is online, and that
            // player's vehicle is the stand, so getting off frees the seat.
            boolean alive = marker != null && player != null && player.m_20202_() == marker;
            // A stand that is still present is discarded along with the entry.
            if (!alive && marker != null) marker.m_146870_();
            return !alive;
        });
    }

    // ---------------------------------------------------------------
    //  Banter between the figures: only while no one is speaking and
    //  a player is near.
    // ---------------------------------------------------------------

    private void tickBanter(ServerLevel level, List<ServerPlayer> nearby,
                            Function<ServerPlayer, CourtContext> ctxFor) {
        // Nothing happens while any bubble is queued, even one that is not yet due.
        if (tick < nextBanterAt || !bubbles.isEmpty() || nearby.isEmpty()) return;
        // Seated guests hear banter sooner.
        boolean seats = nearby.stream().anyMatch(p -> seated.containsKey(p.m_20148_()));
        // The next attempt is scheduled before anything is picked, 520 or 840 ticks plus a random
        // amount below 600, so a round with nothing eligible still waits the full gap.
        nextBanterAt = tick + (seats ? 520 : 840) + level.m_213780_().m_188503_(600);
        // One random nearby player's context decides which banter is allowed and voices every
        // line, and the range check below is measured to that player.
        ServerPlayer anyone = nearby.get(level.m_213780_().m_188503_(nearby.size()));
        CourtContext ctx = ctxFor.apply(anyone);
        List<CourtScript.Banter> eligible = new ArrayList<>();
        for (var b : CourtScript.get().banter) {
            if (recentBanter.contains(b.id()) || !ctx.test(b.when())) continue;
            boolean allFree = true;
            // Every actor in the banter needs a figure and entity, must not be in a conversation,
            // and must stand within 26 blocks of the chosen player.
            for (CourtActor a : b.who()) {
                Figure fig = figures.get(a);
                LivingEntity le = entity(level, a);
                if (fig == null || le == null || fig.talkingTo != null
                    || le.m_20280_(anyone) > LISTEN_RANGE * LISTEN_RANGE) {
                    allFree = false; break;
                }
            }
            if (allFree) eligible.add(b);
        }
        if (eligible.isEmpty()) return;
        var pick = eligible.get(level.m_213780_().m_188503_(eligible.size()));
        recentBanter.addLast(pick.id());
        // Remember half the pool (at least eight), but always leave two entries free to pick.
        int pool = CourtScript.get().banter.size();
        // A pool of 20 remembers 10 ids and a pool of 6 remembers 4. With 2 or fewer, the cap is 0
        // or less and the history is emptied at once, which the isEmpty guard allows.
        int cap = Math.min(Math.max(8, pool / 2), pool - 2);
        while (!recentBanter.isEmpty() && recentBanter.size() > cap)
            recentBanter.removeFirst();
        int off = 0;
        for (var line : pick.lines()) {
            CourtActor who = line.actor();
            if (who == null) continue; // Beats without an actor are skipped.
            off += say(who, ctx.as(who).line(line.key(), line.args()), false, off);
        }
    }

    // ---------------------------------------------------------------

    private void flushBubbles(ServerLevel level) {
        // Sends every bubble at the head whose time has come, and stops at the first that is not
        // yet due.
        while (!bubbles.isEmpty() && bubbles.peekFirst().at <= tick) {
            Scheduled b = bubbles.removeFirst();
            LivingEntity le = entity(level, b.actor);
            // A line whose figure cannot be found is dropped.
            if (le == null) continue;
            // Sent to players within 30 blocks of the speaker in the speaker's dimension, with its
            // entity id, the actor's colour, the display time and the act flag.
            ModMessages.sendToAllAround(new CourtBubblePacket(
                le.m_19879_(), b.text, b.actor.color, b.ticks, b.act),
                le.m_9236_().m_46472_(), le.m_20185_(), le.m_20186_(), le.m_20189_(), 30);
            // Every line sent also sets the speaker's talk gesture for the next sync.
            gesture(level, b.actor, CourtGesture.TALK);
        }
    }

    public boolean speaking() { return !bubbles.isEmpty(); }

    /** Removes every entity tagged as a court prop nearby and frees all seats. */
    public void discardProps(ServerLevel level) {
        // Finds tagged entities in a box reaching 40 blocks around the centre block, which covers
        // the crown and the seat stands; crownId is left as it was.
        for (Entity e : level.m_6249_((Entity) null,
            new AABB(center).m_82400_(40),
            e -> e.m_19880_().contains("fantasyweapons_court")))
            e.m_146870_();
        seated.clear();
    }

    public UUID courtId() { return courtId; }

    /** Debug tool: puts a figure on a station at once. */
    public void forceStation(ServerLevel level, CourtActor actor, String stationId) {
        Figure f = figures.get(actor);
        LivingEntity le = entity(level, actor);
        // The station is found by its exact id; an unknown id does nothing.
        Station s = STATIONS.stream().filter(x -> x.id.equals(stationId)).findFirst().orElse(null);
        if (f == null || le == null || s == null) return;
        f.segments.clear();
        f.station = s;
        // 12000 ticks keeps the figure there for a long while before its next errand.
        f.stationLength = 12000;
        arriveNow(f, le);
    }

    /** Debug tool: walks a figure to a station along its route. */
    public void previewWalk(ServerLevel level, CourtActor actor, String stationId) {
        Figure f = figures.get(actor);
        LivingEntity le = entity(level, actor);
        Station s = STATIONS.stream().filter(x -> x.id.equals(stationId)).findFirst().orElse(null);
        if (f == null || le == null || s == null) return;
        // The station and its long stay are set only when a route exists; they take effect on
        // arrival.
        if (route(level, f, le.m_20182_(), s)) { f.station = s; f.stationLength = 12000; }
    }

    /**
     * A text report of the floor grid (open '.', blocked '#') with the Moon Court's
     * bench-to-alcove route drawn on it ('*'), followed by every pair of one actor's stations
     * whose route is missing or crosses a blocked cell.
     */
    public String routeReport(ServerLevel level) {
        CourtNav.Floor floor = floor(level);
        StringBuilder out = new StringBuilder("court floor ('#' blocked, '.' open, '*' Moon Court bench -> alcove):\n");
        Set<Long> path = new HashSet<>();
        // Throws if either station id is missing from STATIONS.
        Station bench = STATIONS.stream().filter(s0 -> s0.id.equals("moon_bench")).findFirst().orElseThrow();
        Station alcove = STATIONS.stream().filter(s0 -> s0.id.equals("moon_alcove")).findFirst().orElseThrow();
        double fromX = bench.stand.f_82479_, fromZ = bench.stand.f_82481_;
        for (double[] c : CourtNav.route(floor, fromX, fromZ, alcove.stand.f_82479_, alcove.stand.f_82481_)) {
            // Each leg is sampled every 0.2 blocks, and every cell crossed is marked.
            int steps = (int) Math.ceil(Math.hypot(c[0] - fromX, c[1] - fromZ) / 0.2);
            for (int s0 = 0; s0 <= steps; s0++) {
                double x0 = fromX + (c[0] - fromX) * s0 / Math.max(1, steps);
                double z0 = fromZ + (c[1] - fromZ) * s0 / Math.max(1, steps);
                // Packs the cell's x into the high 32 bits and z into the low 32, the same key the
                // drawing loop builds.
                path.add(((long) (int) Math.floor(x0)) << 32 | ((int) Math.floor(z0)) & 0xFFFFFFFFL);
            }
            fromX = c[0];
            fromZ = c[1];
        }
        // Draws x from -20 to 20 and z from -14 to 18: 33 rows of 41 characters.
        for (int z = -14; z <= 18; z++) {
            for (int x = -20; x <= 20; x++) {
                if (path.contains(((long) x) << 32 | z & 0xFFFFFFFFL)) out.append('*');
                else out.append(floor.walkable(x, z) ? '.' : '#');
            }
            out.append('\n');
        }
        int checked = 0, bad = 0;
        // Ordered pairs, so each direction is checked on its own.
        for (Station a : STATIONS) for (Station b : STATIONS) {
            // Stations sharing a stand are skipped, so the King's three add none; with the table
            // as listed, 30 pairs are checked.
            if (a == b || a.actor != b.actor || a.stand.equals(b.stand)) continue;
            checked++;
            var route = CourtNav.route(floor, a.stand.f_82479_, a.stand.f_82481_, b.stand.f_82479_, b.stand.f_82481_);
            String problem = route.isEmpty() ? "no way" : null;
            double px = a.stand.f_82479_, pz = a.stand.f_82481_;
            for (int i = 0; problem == null && i < route.size(); i++) {
                double[] c = route.get(i);
                // Legs are sampled every 0.05 blocks against the grid.
                int steps = (int) Math.ceil(Math.hypot(c[0] - px, c[1] - pz) / 0.05);
                for (int s = 0; s <= steps; s++) {
                    double x = px + (c[0] - px) * s / Math.max(1, steps);
                    double z = pz + (c[1] - pz) * s / Math.max(1, steps);
                    // Points near either end station are not judged by the grid.
                    boolean endpoint = (i == 0 && Math.hypot(x - a.stand.f_82479_, z - a.stand.f_82481_) < 0.6)
                        || (i == route.size() - 1 && Math.hypot(x - b.stand.f_82479_, z - b.stand.f_82481_) < 0.6);
                    // Points within 0.6 blocks of either end station, on the first or last leg
                    // only, are not judged.
                    if (!endpoint && !floor.walkable((int) Math.floor(x), (int) Math.floor(z))) {
                        problem = "through a block at %.1f, %.1f".formatted(x, z); break;
                    }
                }
                px = c[0]; pz = c[1];
            }
            // Only the first blocked point of a pair is reported; the break and the outer loop's
            // condition end the scan.
            if (problem != null) { bad++;
                out.append("  ").append(a.id).append(" -> ").append(b.id).append(": ").append(problem).append('\n'); }
        }
        return out.append("routes checked: ").append(checked).append(", bad: ").append(bad).toString();
    }

    /**
     * Same as arrive but without the hop sound, and it works on any living entity.
     */
    private void arriveNow(Figure f, LivingEntity le) {
        Station station = f.station;
        f.anchor = world(station.seat);
        f.yaw = station.yaw;
        f.pose = station.pose;
        f.until = tick + f.stationLength;
        le.m_6034_(f.anchor.f_82479_, f.anchor.f_82480_, f.anchor.f_82481_);
    }

    /** Debug tool: speak a named piece of banter now. */
    public void playBanter(String id, CourtContext ctx) {
        // Plays each banter whose id matches, ignoring its condition and the recent list, without
        // touching nextBanterAt or recentBanter.
        for (var b : CourtScript.get().banter) {
            if (!b.id().equals(id)) continue;
            int off = 0;
            // Lines are chained from this tick, with beats that have no actor skipped.
            for (var line : b.lines()) {
                CourtActor who = line.actor();
                if (who == null) continue;
                off += say(who, ctx.as(who).line(line.key(), line.args()), false, off);
            }
        }
    }

    // ---------------------------------------------------------------

    private static final class Figure {
        final CourtActor actor;
        final UUID id;
        Station station;
        /**
         * Stay length chosen with the current station; arrive adds it to the counter to set until.
         */
        int stationLength;
        /**
         * Counter tick at which the figure may pick its next station.
         */
        int until;
        /**
         * The spot a stationary figure is held to.
         */
        Vec3 anchor = Vec3.f_82478_;
        float yaw;
        CourtPose pose = CourtPose.STAND;
        /**
         * The walk still to do; empty means the figure is on its station.
         */
        final Deque<Segment> segments = new ArrayDeque<>();
        UUID talkingTo;
        /**
         * Set only when a conversation cut a walk short.
         */
        boolean resume;
        UUID glanceAt;
        int glanceUntil;
        boolean attending;
        CourtGesture gesture = CourtGesture.NONE;
        long gestureSince;
        /**
         * Null until adopt saves the gear.
         */
        EnumMap<EquipmentSlot, ItemStack> arms;
        /**
         * The prop last given to the main hand, compared by identity in sync.
         */
        ItemStack prop;

        Figure(CourtActor actor, UUID id) { this.actor = actor; this.id = id; }
    }

    private static final class Segment {
        final Vec3 from, to;
        final int ticks;
        /**
         * Height of the hop at mid-step; 0 walks flat.
         */
        final double arc;
        /**
         * A fixed facing for the step; null faces the direction of travel.
         */
        final @Nullable Float face;
        /**
         * Ticks walked so far in this segment.
         */
        int age;

        Segment(Vec3 from, Vec3 to, int ticks, double arc, @Nullable Float face) {
            this.from = from; this.to = to; this.ticks = ticks; this.arc = arc; this.face = face;
        }
    }

    /**
     * at is the counter tick when the line is sent, and ticks is how long the bubble shows.
     */
    private record Scheduled(CourtActor actor, Component text,
                             boolean act, int at, int ticks) {}

    /**
     * since is the counter tick when the guest sat down.
     */
    private record SeatTaken(Seat seat, UUID marker, int since) {}

    /**
     * Saves the stand into a tag, changes its flags there, and loads the tag back; both callers
     * pass small as false.
     */
    private static void marker(ArmorStand s, boolean small) {
        CompoundTag tag = new CompoundTag();
        s.m_7380_(tag);
        tag.m_128379_("Marker", true);
        tag.m_128379_("Small", small);
        tag.m_128379_("Invisible", true);
        tag.m_128379_("NoGravity", true);
        s.m_7378_(tag);
    }
}
