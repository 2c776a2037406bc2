/*
 * Runs multi-step dragon-tongue verses for each player on the server. speak builds an open
 * gathering of clauses in OPEN, and a closer word turns it into a Closed entry in CLOSED. The
 * server tick lands each Closed on its landing tick, and an overcast landing starts a Field in
 * FIELDS, which the tick then pulses for 190 ticks. Each stage sends a DragonPackets.Verse with a
 * phase number so clients can show it. Damage dealt here goes through hit or asVerse, which raise
 * the inVerse counter that againstPlayers reads.
 */
package com.example.mymod.dragontongue;

import com.example.mymod.action.ActionLockIds;
import com.example.mymod.action.ActionLockManager;
import com.example.mymod.combat.TrueDamageService;
import com.example.mymod.combat.UnifiedDamageService;
import com.example.mymod.dragontongue.remains.DragonRemains;
import com.example.mymod.networking.ModMessages;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Open gatherings of clauses, the closed verses they become, and the fields an
 * overcast verse leaves behind.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons")
public final class DragonVerses {

    /**
     * Depth of nested verse damage calls: nonzero only while a verse deals
     * damage, so other magic hurting a player is never touched.
     */
    private static int inVerse;

    /**
     * True while at least one withVerse call is still running; againstPlayers uses this to tell
     * verse damage from any other damage.
     */
    static boolean inVerse() {
        return inVerse > 0;
    }

    /** Runs the action inside the verse guard. */
    static void asVerse(Runnable strike) {
        // Wraps the Runnable as a Supplier that returns null, so strikes with no result share the
        // same counter logic as damage calls.
        withVerse(() -> {
            strike.run();
            return null;
        });
    }

    /**
     * Raises the depth before running and lowers it in finally, so the counter is restored even
     * when the supplier throws. Nested calls, such as a hit inside a strike, count up to 2 and
     * back down to 0.
     */
    private static <T> T withVerse(java.util.function.Supplier<T> result) {
        inVerse++;
        try {
            return result.get();
        } finally {
            inVerse--;
        }
    }

    /**
     * Shorthand for a non-penetrating hit whose boolean result is dropped.
     */
    private static void hit(ServerPlayer source, LivingEntity target, float amount,
            String method) {
        hit(source, target, amount, method, false);
    }

    /**
     * Passes the caster's DragonCasting.magic value to UnifiedDamageService inside the verse
     * guard, so the hurt event raised by the call sees inVerse() as true, and returns what the
     * service returns.
     */
    static boolean hit(ServerPlayer source, LivingEntity target, float amount,
            String method, boolean penetrating) {
        return withVerse(() -> UnifiedDamageService.deal(source, target,
                DragonCasting.magic(source), amount, method, penetrating));
    }

    /**
     * Caps verse damage taken by players: true damage at half their max health,
     * the rest through {@link DragonVerse#onPlayer}.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void againstPlayers(net.minecraftforge.event.entity.living.LivingHurtEvent event) {
        // Leaves the event untouched unless a verse is dealing damage, the victim is a Player and
        // the source is a dragon-tongue source.
        if (!inVerse() || !(event.getEntity() instanceof Player player)
                || !DragonCasting.isDragonTongue(event.getSource())) {
            return;
        }
        if (TrueDamageService.isTrueDamage(event.getSource())) {
            // True damage is cut to half of player.m_21233_(); for example, when that value is 20,
            // a 15-point hit becomes 10 and a 6-point hit stays 6.
            event.setAmount(Math.min(event.getAmount(), player.m_21233_() * 0.5F));
        } else {
            // Any other verse damage is reshaped by DragonVerse.onPlayer from the amount and the
            // same m_21233_ value.
            event.setAmount(DragonVerse.onPlayer(event.getAmount(), player.m_21233_()));
        }
    }

    /**
     * One player's open gathering. Its dimension, object and anchor are fixed when it opens, while
     * clauses grows by one per accepted word. speak refuses an extension once 5 clauses are held,
     * so the list never holds more than 5.
     */
    private static final class Standing {
        final net.minecraft.resources.ResourceKey<Level> dimension;
        final DragonWord object;
        final Vec3 at;
        final List<DragonWord> clauses = new ArrayList<>();
        /**
         * Tick of the opening or of the latest added clause; the tick handler ends the gathering
         * once 400 ticks pass beyond it.
         */
        long last;

        Standing(net.minecraft.resources.ResourceKey<Level> dimension, DragonWord object,
                Vec3 at, long tick) {
            this.dimension = dimension;
            this.object = object;
            this.at = at;
            this.last = tick;
        }
    }

    /** A closed verse waiting for its landing tick. */
    private static final class Closed {
        /**
         * said is the tick the closer was spoken and lands is the tick the landing fires; the
         * windup strikes are spread between the two.
         */
        final UUID owner;
        final net.minecraft.resources.ResourceKey<Level> dimension;
        final DragonVerse verse;
        final Vec3 at;
        final List<DragonWord> clauses;
        final long said;
        final long lands;
        /**
         * Count of REND strikes or eruptions already fired during the windup, compared against
         * three per REND clause.
         */
        int bolts;
        boolean overcast;
        /**
         * Damage multiplier for sky kneel and earth take landings; it is 1 for real landings,
         * while again sets 0.20 for the light falls and 1.30 for the final one.
         */
        float power = 1f;
        float radius;
        /** Skips the burning bed on landing. */
        boolean bedless;
        /** Short halt and no outer knockback ring. */
        boolean quick;

        /** The second, clamping landing of an earth restore. */
        boolean clamp;

        /**
         * Ordinary landing: lands verse.windup ticks after now and uses the verse's own radius.
         */
        Closed(UUID owner, net.minecraft.resources.ResourceKey<Level> dimension,
                DragonVerse verse, Vec3 at, List<DragonWord> clauses, long now) {
            this.owner = owner;
            this.dimension = dimension;
            this.verse = verse;
            this.at = at;
            this.clauses = clauses;
            this.said = now;
            this.lands = now + verse.windup;
            this.radius = verse.radius;
        }

        /**
         * Explicit landing tick and radius, used by overcast closings, the earth clamp follow-up
         * and the extra field falls.
         */
        Closed(UUID owner, net.minecraft.resources.ResourceKey<Level> dimension,
                DragonVerse verse, Vec3 at, List<DragonWord> clauses, long now,
                long lands, float radius) {
            this.owner = owner;
            this.dimension = dimension;
            this.verse = verse;
            this.at = at;
            this.clauses = clauses;
            this.said = now;
            this.lands = lands;
            this.radius = radius;
        }
    }

    /**
     * Keyed by player UUID, so each player has at most one open gathering, while CLOSED and FIELDS
     * may hold several entries for the same owner.
     */
    private static final Map<UUID, Standing> OPEN = new HashMap<>();
    /**
     * Within tick, entries are removed only through the iterator, and new clamp entries are
     * gathered in a side list and added after the loop.
     */
    private static final List<Closed> CLOSED = new ArrayList<>();

    private DragonVerses() {
    }

    /** Mana held by the player's open gathering, per gathered clause. */
    public static int reserved(ServerPlayer player) {
        // For example, if hold returns 12, three gathered clauses reserve 36.
        Standing standing = OPEN.get(player.m_20148_());
        return standing == null ? 0 : standing.clauses.size() * hold(player);
    }

    private static int hold(ServerPlayer player) {
        // Uses the same base cost of 12 that speak passes to pay for each opening or added clause.
        return DragonCasting.cost(player, 12);
    }

    /** Whether the player has an open gathering or a closed verse still to land. */
    static boolean engaged(UUID owner) {
        // Checks the open map first, then scans CLOSED linearly; fields and hearing or harmony
        // runs are not counted.
        if (OPEN.containsKey(owner)) {
            return true;
        }
        for (Closed closed : CLOSED) {
            if (closed.owner.equals(owner)) {
                return true;
            }
        }
        return false;
    }

    private static void send(ServerPlayer caster, int phase, DragonWord object,
            @Nullable DragonVerse verse, Vec3 at, List<DragonWord> clauses) {
        // Clauses are sent as ordinals so the client can rebuild the list. Phases used in this
        // class are 0 opened, 1 extended, 2 closed, 3 ended or handed off, 4 a strike point, and 5
        // and 6 a field start; verse is -1 when there is none.
        int[] clauseIds = clauses.stream().mapToInt(DragonWord::ordinal).toArray();
        ModMessages.sendToTrackingAndSelf(new DragonPackets.Verse(caster.m_19879_(),
                phase, object.ordinal(), verse == null ? -1 : verse.ordinal(),
                at.f_82479_, at.f_82480_, at.f_82481_, clauseIds), caster);
    }

    /** Rejects the spoken words, settling the hoarseness penalty. */
    private static void refuse(ServerPlayer caster, DragonWord first, DragonWord second,
            @Nullable DragonWord third, float breakCost, boolean secondBreak) {
        // The penalty is breakCost plus 4, or plus 5 when the caster could not say the words,
        // which is also told as code 2 rather than 1.
        DragonCasting.settle(caster, breakCost + (secondBreak ? 5f : 4f));
        DragonCasting.tell(caster, first, second, third, secondBreak ? 2 : 1,
                caster.m_20182_(), 0f, 0, List.of());
    }

    /**
     * Handles words that open, extend, close or dismiss a gathering. Returns
     * false when the words start no gathering.
     */
    static boolean speak(ServerPlayer caster, DragonWord first, DragonWord second,
            @Nullable DragonWord third, float breakCost) {
        // tick is read once and stamps the new gathering, its last clause and any Closed made by
        // this call.
        UUID owner = caster.m_20148_();
        long tick = caster.m_9236_().m_46467_();
        Standing standing = OPEN.get(owner);

        // With no gathering, only a non-closer second word with ALSO as the third word can open
        // one.
        if (standing == null) {
            // A closer with nothing gathered is refused.
            if (second.kind == DragonWord.Kind.CLOSER) {
                refuse(caster, first, second, third, breakCost, false);
                return true;
            }
            // This is the only path that returns false; every other path consumes the words,
            // refusing them when needed.
            if (third != DragonWord.ALSO) {
                return false;
            }
            // Refused when the object cannot open under the current DragonRemains.full state, when
            // ALL is used without knowing HEAR or HARMONY, or when the second word is not a
            // clause.
            if (!DragonVerse.opens(first, DragonRemains.full(caster))
                    || (first == DragonWord.ALL
                            && !DragonCasting.knows(caster, DragonWord.HEAR)
                            && !DragonCasting.knows(caster, DragonWord.HARMONY))
                    || !DragonVerse.clause(second)) {
                refuse(caster, first, second, third, breakCost, false);
                return true;
            }
            // The opening clause must pass Hoarseness.canSay at the base-12 price; failing this is
            // the harsher refusal.
            if (!Hoarseness.canSay(breakCost, DragonCasting.pay(caster, 12))) {
                refuse(caster, first, second, third, breakCost, true);
                return true;
            }
            // Sky and earth gatherings are anchored on the ground; the others
            // at the caster.
            Vec3 at = first == DragonWord.SKY || first == DragonWord.EARTH
                    ? DragonCasting.ground(caster)
                    : caster.m_20182_();
            // A null ground point leaves nothing to anchor to: the caster settles breakCost plus a
            // flat 4, is told code 3, and nothing opens.
            if (at == null) {
                DragonCasting.settle(caster, breakCost + 4f);
                DragonCasting.tell(caster, first, second, third, 3, caster.m_20182_(), 0f, 0, List.of());
                return true;
            }
            // The dimension is recorded so the tick ends the gathering if the caster moves to
            // another one.
            standing = new Standing(caster.m_9236_().m_46472_(), first, at, tick);
            standing.clauses.add(second);
            OPEN.put(owner, standing);
            // Opening costs breakCost plus the base-12 clause price, the same amount reserved
            // reports per clause.
            DragonCasting.settle(caster, breakCost + DragonCasting.pay(caster, 12));
            send(caster, 0, first, null, at, standing.clauses);
            return true;
        }

        // Mid-gathering: a different object is refused.
        if (first != standing.object) {
            refuse(caster, first, second, third, breakCost, false);
            return true;
        }
        // DISMISS ends the gathering without a verse; the caster still settles the current
        // hoarseness through end.
        if (third == DragonWord.DISMISS) {
            end(caster, standing);
            return true;
        }
        if (second.kind == DragonWord.Kind.CLOSER) {
            // Refused when object and closer make no verse, when a third word is given, when fewer
            // clauses are held than the verse needs, when a body verse is spoken without full
            // remains, or when the special closer is not known.
            DragonVerse verse = DragonVerse.of(first, second);
            if (verse == null || third != null
                    || standing.clauses.size() < verse.clauses
                    || (verse.body() && !DragonRemains.full(caster))
                    || (second.special() && !DragonCasting.knows(caster, second))) {
                refuse(caster, first, second, third, breakCost, false);
                return true;
            }
            // Closing is priced at base 30 instead of 12.
            if (!Hoarseness.canSay(breakCost, DragonCasting.pay(caster, 30))) {
                refuse(caster, first, second, third, breakCost, true);
                return true;
            }
            // ALL_HEAR also needs the action lock to allow a start; this check comes after the
            // hoarseness check and uses the milder refusal.
            if (verse == DragonVerse.ALL_HEAR
                    && !ActionLockManager.canStart(caster, ActionLockIds.DRAGON_ALL_HEAR)) {
                refuse(caster, first, second, third, breakCost, false);
                return true;
            }
            // From here the closing succeeds, so the gathering leaves OPEN before the overcast
            // state is taken from the clause count and remains.
            OPEN.remove(owner);
            boolean overcast = verse.overcast(standing.clauses.size(), DragonRemains.full(caster));
            DragonLexicon.verse(caster, verse, overcast);
            DragonCasting.settle(caster, breakCost + DragonCasting.pay(caster, 30));
            // ALL_HEAR and ALL_HARMONY hand off to their own runners with a phase 3 packet and
            // never enter CLOSED.
            if (verse == DragonVerse.ALL_HEAR) {
                send(caster, 3, first, null, standing.at, standing.clauses);
                DragonHearing.start(caster, standing.clauses, overcast, tick);
                return true;
            }
            if (verse == DragonVerse.ALL_HARMONY) {
                send(caster, 3, first, null, standing.at, standing.clauses);
                DragonHarmony.start(caster, standing.at, standing.clauses, overcast, tick);
                return true;
            }
            // An overcast verse lands 30 ticks later over a wider radius.
            Closed closed = overcast
                    ? new Closed(owner, standing.dimension, verse, standing.at,
                            verse.overcast(standing.clauses), tick, tick + verse.windup + 30,
                            verse.radius * (verse == DragonVerse.SKY_KNEEL ? 1.75f : 1.5f))
                    : new Closed(owner, standing.dimension, verse, standing.at,
                            List.copyOf(standing.clauses), tick);
            // The constructors take no overcast flag, so it is set here. With a radius of 8, an
            // overcast SKY_KNEEL covers 14 and any other overcast verse covers 12. The plain case
            // stores a List.copyOf of the clauses rather than the gathering's own list.
            closed.overcast = overcast;
            // Added outside the tick loop, so the next tick's iteration picks the entry up.
            CLOSED.add(closed);
            // The open gathering clears; the shown clauses are the ones the
            // landing will use.
            send(caster, 2, first, verse, standing.at,
                    overcast ? verse.overcastShown(standing.clauses) : standing.clauses);
            return true;
        }
        // Extension is refused when a third word is given, when 5 clauses are already held, or
        // when the word is not a clause.
        if (third != null || standing.clauses.size() >= 5
                || !DragonVerse.clause(second)) {
            refuse(caster, first, second, third, breakCost, false);
            return true;
        }
        if (!Hoarseness.canSay(breakCost, DragonCasting.pay(caster, 12))) {
            refuse(caster, first, second, third, breakCost, true);
            return true;
        }
        // Refreshing last restarts the 400-tick idle timeout.
        standing.clauses.add(second);
        standing.last = tick;
        DragonCasting.settle(caster, breakCost + DragonCasting.pay(caster, 12));
        send(caster, 1, first, null, standing.at, standing.clauses);
        return true;
    }

    /**
     * Shared by DISMISS and the tick's timeouts: the gathering is removed, the caster settles the
     * value from DragonCasting.hoarseness, and clients get phase 3.
     */
    private static void end(ServerPlayer caster, Standing standing) {
        OPEN.remove(caster.m_20148_());
        DragonCasting.settle(caster, DragonCasting.hoarseness(caster));
        send(caster, 3, standing.object, null, standing.at, standing.clauses);
    }

    /** Shows an open gathering to a player who starts tracking its caster. */
    @SubscribeEvent
    public static void tracking(PlayerEvent.StartTracking event) {
        // Returns early when no player has a gathering open.
        if (OPEN.isEmpty() || !(event.getEntity() instanceof ServerPlayer watcher)) {
            return;
        }
        Standing standing = OPEN.get(event.getTarget().m_20148_());
        // Only a watcher in the gathering's dimension is told. The phase 0 packet carries the
        // whole current clause list, so a late watcher sees every clause gathered so far.
        if (standing != null && standing.dimension == watcher.m_9236_().m_46472_()) {
            ModMessages.sendToPlayer(new DragonPackets.Verse(event.getTarget().m_19879_(),
                    0, standing.object.ordinal(), -1, standing.at.f_82479_, standing.at.f_82480_,
                    standing.at.f_82481_, standing.clauses.stream()
                            .mapToInt(DragonWord::ordinal).toArray()), watcher);
        }
    }

    @SubscribeEvent
    public static void tick(TickEvent.ServerTickEvent event) {
        // Runs once per server tick, in the END phase only.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        MinecraftServer server = event.getServer();
        // Open gatherings end when the caster dies, changes dimension, stops
        // holding, or adds no clause for 400 ticks.
        if (!OPEN.isEmpty()) {
            // Iterates over a copy because both remove and end change OPEN during the loop.
            for (Map.Entry<UUID, Standing> entry : new ArrayList<>(OPEN.entrySet())) {
                ServerPlayer caster = server.m_6846_().m_11259_(entry.getKey());
                Standing standing = entry.getValue();
                // A caster missing from the player list is dropped quietly, with no settling and
                // no packet, unlike end.
                if (caster == null) {
                    OPEN.remove(entry.getKey());
                    continue;
                }
                // Stays open only if m_6084_ holds, the dimension matches, the caster is holding,
                // and at most 400 ticks have passed; for example, last at 1000 stays open through
                // 1400 and ends at 1401.
                if (caster.m_6084_()
                        && caster.m_9236_().m_46472_() == standing.dimension
                        && DragonCasting.holding(caster)
                        && caster.m_9236_().m_46467_() - standing.last <= 400) {
                    continue;
                }
                end(caster, standing);
            }
        }
        // Closed verses land on their tick, once.
        List<Closed> reopened = new ArrayList<>();
        // reopened collects the clamp follow-ups, which join CLOSED only after the iterator is
        // done.
        Iterator<Closed> closed = CLOSED.iterator();
        while (closed.hasNext()) {
            Closed verse = closed.next();
            ServerPlayer caster = server.m_6846_().m_11259_(verse.owner);
            // Entries whose caster is missing, fails m_6084_ or is in another dimension are
            // dropped without landing.
            if (caster == null || !caster.m_6084_()
                    || caster.m_9236_().m_46472_() != verse.dimension) {
                closed.remove();
                continue;
            }
            long now = caster.m_9236_().m_46467_();
            // Windup strikes run on every tick up to and including the landing tick, because this
            // comes before the lands test.
            if (verse.verse == DragonVerse.SKY_KNEEL) {
                skyKneelComing(caster, verse, now);
            }
            // Eruptions belong to the rise stage only; the clamp follow-up skips them.
            if (verse.verse == DragonVerse.EARTH_RESTORE && !verse.clamp) {
                earthComing(caster, verse, now);
            }
            if (now < verse.lands) {
                continue;
            }
            // Removed before landing, so each entry lands exactly once.
            closed.remove();
            if (verse.verse == DragonVerse.SKY_KNEEL) {
                skyKneel(caster, verse);
                if (verse.overcast) {
                    pressed(caster, verse, now);
                }
            } else if (!verse.clamp) {
                // Earth restore lands twice: the rise now, the clamp 26 ticks later.
                earthRise(caster, verse);
                // Any non-SKY_KNEEL entry without clamp takes this rise path. The follow-up keeps
                // said, the clauses and the radius and lands 26 ticks later, so a rise at 500
                // clamps at 526. Its overcast field starts only at the clamp.
                Closed later = new Closed(verse.owner, verse.dimension, verse.verse,
                        verse.at, verse.clauses, verse.said, now + 26, verse.radius);
                later.clamp = true;
                later.overcast = verse.overcast;
                reopened.add(later);
            } else {
                earthClamp(caster, verse);
                if (verse.overcast) {
                    pressed(caster, verse, now);
                }
            }
        }
        // The follow-ups land no sooner than 26 ticks later, so adding them after the loop loses
        // nothing.
        CLOSED.addAll(reopened);
        // Fields, hearing and harmony advance after the landings, in that order, every tick.
        tickFields(server);
        DragonHearing.tick(server);
        DragonHarmony.tick(server);
    }

    /**
     * A lit area being held 190 ticks. Its effects are plain physical pushes,
     * carried by the ordinary tick, with damage and afflictions on the verse
     * pulse.
     */
    private static final class Field {
        /**
         * A field lives from start up to but not including ends, covering ages 0 to 189, and then
         * it is removed.
         */
        final UUID owner;
        final net.minecraft.resources.ResourceKey<Level> dimension;
        final DragonVerse verse;
        final Vec3 at;
        final List<DragonWord> clauses;
        final long start;
        final long ends;
        final float radius;
        /** Sub-falls already spent, so each lands exactly once. */
        boolean second;
        boolean third;
        /** The final fall has landed. */
        boolean last;

        /**
         * Built from the landing Closed at the landing tick and shares its clause list.
         */
        Field(Closed verse, long tick) {
            this.owner = verse.owner;
            this.dimension = verse.dimension;
            this.verse = verse.verse;
            this.at = verse.at;
            this.clauses = verse.clauses;
            this.start = tick;
            this.ends = tick + 190;
            // A sky kneel field reaches 48 blocks; an earth field keeps the verse radius.
            this.radius = verse.verse == DragonVerse.SKY_KNEEL ? 48f : verse.radius;
        }
    }

    /**
     * Every live field is visited once per tick by tickFields.
     */
    private static final List<Field> FIELDS = new ArrayList<>();

    /**
     * Sends the arrest and silence durations of the given targets to each
     * nearby player, limited to the nearest 48 living targets.
     */
    private static void controlFx(ServerPlayer caster, List<LivingEntity> targets,
            int arrest, int silence) {
        // Sends nothing for an empty target list.
        if (targets.isEmpty()) {
            return;
        }
        ServerLevel level = caster.m_284548_();
        long generation = level.m_46467_();
        // hull is the first target's position. span keeps the largest m_20238_ value to it, which
        // the code treats as a squared distance by taking its root and comparing against reach
        // squared.
        Vec3 hull = targets.get(0).m_20182_();
        double span = 0;
        for (LivingEntity target : targets) {
            span = Math.max(span, target.m_20238_(hull));
        }
        // For example, when the farthest target is 6 away, span is 36 and reach is 70, so only
        // watchers within 70 of the first target are considered.
        final double reach = Math.sqrt(span) + 64;
        for (ServerPlayer watcher : level.m_6907_()) {
            if (watcher.m_20238_(hull) > reach * reach) {
                continue;
            }
            // Each watcher gets its own selection from DragonFxBudget.nearest, which is ordered by
            // m_20280_ to that watcher and called with limits 48 and 64.0.
            List<LivingEntity> shown = DragonFxBudget.nearest(targets,
                    LivingEntity::m_6084_, target -> target.m_20280_(watcher),
                    LivingEntity::m_19879_, 48, 64.0);
            if (shown.isEmpty()) {
                continue;
            }
            // The packet carries the dimension key and the level time as its generation, along
            // with the two durations.
            ModMessages.sendToPlayer(new DragonPackets.VerseTargets(
                    level.m_46472_().m_135782_(), generation, arrest, silence,
                    shown.stream().mapToInt(LivingEntity::m_19879_).toArray()), watcher);
        }
    }

    /** Starts the field of an overcast verse and mutes the caster until 200 ticks after it ends. */
    private static void pressed(ServerPlayer caster, Closed verse, long now) {
        // The field starts at the landing tick. A landing at 1000 ends its field at 1190, and the
        // caster stays muted until 1390.
        FIELDS.add(new Field(verse, now));
        DragonCasting.mute(caster, now + 190 + 200);
        // Phase 5 goes to trackers and the caster, and phase 6 goes to everyone within 640 of the
        // field center.
        ModMessages.sendToTrackingAndSelf(new DragonPackets.Verse(caster.m_19879_(), 5,
                verse.verse.object.ordinal(), verse.verse.ordinal(),
                verse.at.f_82479_, verse.at.f_82480_, verse.at.f_82481_, new int[0]), caster);
        ModMessages.sendToAllAround(new DragonPackets.Verse(caster.m_19879_(), 6,
                verse.verse.object.ordinal(), verse.verse.ordinal(),
                verse.at.f_82479_, verse.at.f_82480_, verse.at.f_82481_, new int[0]),
                caster.m_9236_().m_46472_(), verse.at.f_82479_, verse.at.f_82480_, verse.at.f_82481_, 640.0);
    }

    private static void tickFields(MinecraftServer server) {
        // Returns early when no field is live.
        if (FIELDS.isEmpty()) {
            return;
        }
        Iterator<Field> all = FIELDS.iterator();
        while (all.hasNext()) {
            Field field = all.next();
            ServerPlayer caster = server.m_6846_().m_11259_(field.owner);
            // A field is dropped when its caster is missing, fails m_6084_ or is in another
            // dimension.
            if (caster == null || !caster.m_6084_()
                    || caster.m_9236_().m_46472_() != field.dimension) {
                all.remove();
                continue;
            }
            ServerLevel level = caster.m_284548_();
            long now = level.m_46467_();
            // Ends before anything else runs, so no fall or pulse fires at age 190.
            if (now >= field.ends) {
                all.remove();
                continue;
            }
            long age = now - field.start;
            boolean kneel = field.verse == DragonVerse.SKY_KNEEL;
            // Sky kneel fields fall again, lightly, at 54 and 66 ticks; every
            // field falls hard at 170.
            if (kneel && !field.second && age >= 54) {
                field.second = true;
                // Light falls use 0.20 power over 1.75 times the verse's base radius, and quick
                // means a 16-tick halt, no hush and no outer ring; again always marks them
                // bedless.
                again(caster, field, now, 0.20f, field.verse.radius * 1.75f, true);
            }
            if (kneel && !field.third && age >= 66) {
                field.third = true;
                again(caster, field, now, 0.20f, field.verse.radius * 1.75f, true);
            }
            // Every field falls once more at age 170 at 1.30 power over the field radius; for a
            // sky kneel with one FALL clause, that is (30 + 10) × 1.3 = 52 damage.
            if (!field.last && age >= 170) {
                field.last = true;
                again(caster, field, now, 1.30f, field.radius, false);
            }
            // held is collected after the falls, so the pushes and the pulse act on what survived
            // them.
            List<LivingEntity> held = DragonCasting.around(caster, field.at,
                    field.radius, 14);
            if (kneel) {
                for (LivingEntity entity : held) {
                    // Entities passing m_20096_ are skipped; the others have their horizontal
                    // motion halved and their vertical motion set to -0.9 or lower.
                    if (entity.m_20096_()) {
                        continue;
                    }
                    Vec3 motion = entity.m_20184_();
                    entity.m_20334_(motion.f_82479_ * 0.5, Math.min(motion.f_82480_, -0.9),
                            motion.f_82481_ * 0.5);
                    entity.f_19864_ = true;
                }
            } else {
                // Entities within 1.5 blocks of the edge are pulled back inward.
                for (LivingEntity entity : held) {
                    double dx = entity.m_20185_() - field.at.f_82479_;
                    double dz = entity.m_20189_() - field.at.f_82481_;
                    double dist = Math.sqrt(dx * dx + dz * dz);
                    // With a field radius of 10, an entity 8.5 or more from the center is pushed
                    // inward at 0.45, while one at 8 is left alone. The 0.01 floor keeps dist from
                    // being used as a divisor near zero.
                    if (dist < field.radius - 1.5 || dist < 0.01) {
                        continue;
                    }
                    // Upward motion is capped at 0.1, so the inward pull never lifts anyone.
                    entity.m_20334_(-dx / dist * 0.45,
                            Math.min(entity.m_20184_().f_82480_, 0.1),
                            -dz / dist * 0.45);
                    entity.f_19864_ = true;
                }
            }
            // The verse pulse, once a second: slowness, a jump penalty, damage
            // and the clause effects.
            if ((now - field.start) % 20 != 10 || held.isEmpty()) {
                continue;
            }
            // Pulses fall at ages 10, 30, up to 170, which makes nine in all, and at age 170 the
            // final fall runs first. Clause counts are read once per pulse from the shared list.
            int burn = DragonVerse.count(field.clauses, DragonWord.BURN);
            int halt = DragonVerse.count(field.clauses, DragonWord.HALT);
            int fall = DragonVerse.count(field.clauses, DragonWord.FALL);
            int rend = DragonVerse.count(field.clauses, DragonWord.REND);
            int hush = DragonVerse.count(field.clauses, DragonWord.HUSH);
            for (LivingEntity entity : held) {
                // Both effects last 30 ticks and are renewed every 20, so they stay on while an
                // entity is held.
                entity.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 30, 3, false, false));
                entity.m_7292_(new MobEffectInstance(MobEffects.f_19603_, 30, -8, false, false));
                // Deals 3 + 2 × FALL per pulse, so two FALL clauses give 7; earth fields also use
                // the sky_kneel method string here.
                hit(caster, entity, 3f + 2f * fall, "dragon_tongue.sky_kneel");
                // Entities failing m_6084_ after the hit get no burn or hush.
                if (!entity.m_6084_()) {
                    continue;
                }
                if (burn > 0) {
                    // Called with 1 plus the BURN count.
                    entity.m_20254_(1 + burn);
                }
                if (hush > 0) {
                    DragonCasting.hush(level, entity, 30);
                }
            }
            // Fallen entities are removed so the halt and rend picks land only on those still
            // passing m_6084_.
            held.removeIf(e -> !e.m_6084_());
            if (held.isEmpty()) {
                continue;
            }
            if (hush > 0) {
                controlFx(caster, held, 0, 30);
            }
            if (halt > 0) {
                // The halt goes to one random held entity, chosen with the caster's random source.
                LivingEntity pick = held.get(caster.m_217043_().m_188503_(held.size()));
                DragonCasting.halt(pick, 20);
                controlFx(caster, List.of(pick), 20, 0);
            }
            if (rend > 0) {
                Vec3 at = held.get(caster.m_217043_().m_188503_(held.size())).m_20182_();
                // REND strikes at a random held entity's position inside the verse guard and is
                // shown to clients as phase 4.
                asVerse(() -> DragonCasting.strike(caster, DragonSentence.SKY_REND, at, 9, 2.5f));
                ModMessages.sendToTrackingAndSelf(new DragonPackets.Verse(caster.m_19879_(), 4,
                        field.verse.object.ordinal(), field.verse.ordinal(),
                        at.f_82479_, at.f_82480_, at.f_82481_, new int[0]), caster);
            }
        }
    }

    /** Lands an extra fall of the field at once, without a burning bed. */
    private static void again(ServerPlayer caster, Field field, long now,
            float power, float radius, boolean quick) {
        // said and lands are both now, so the fall lands at once and is never queued in CLOSED.
        Closed fall = new Closed(field.owner, field.dimension, field.verse,
                field.at, field.clauses, now, now, radius);
        fall.power = power;
        fall.bedless = true;
        fall.quick = quick;
        // Sky kneel fields repeat the sky kneel landing, while any other field uses earthTake.
        if (field.verse == DragonVerse.SKY_KNEEL) {
            skyKneel(caster, fall);
        } else {
            earthTake(caster, fall);
        }
    }

    /** Before a sky kneel lands: three strikes per REND clause, spread over the windup. */
    private static void skyKneelComing(ServerPlayer caster, Closed verse, long now) {
        int rend = DragonVerse.count(verse.clauses, DragonWord.REND);
        int total = 3 * rend;
        // Fires nothing without REND clauses and stops after three strikes per REND clause.
        if (total == 0 || verse.bolts >= total) {
            return;
        }
        // Strike k waits until said + 14 + (lands - said - 26) × k / total, using integer
        // division. With a windup of 60 and one REND clause, the strikes fire 14, 25 and 36 ticks
        // after said, and at most one fires per tick.
        if (now < verse.said + 14 + (verse.lands - verse.said - 14 - 12) * verse.bolts / total) {
            return;
        }
        // Strike a target in range, or a random point within the radius.
        List<LivingEntity> near = DragonCasting.around(caster, verse.at, verse.radius, 6);
        Vec3 at;
        // Taking the square root of a uniform random number spreads random points evenly over the
        // disc within 0.9 of the radius, at the anchor's height.
        if (near.isEmpty()) {
            double angle = caster.m_217043_().m_188500_() * Math.PI * 2;
            double dist = Math.sqrt(caster.m_217043_().m_188500_()) * verse.radius * 0.9;
            at = verse.at.m_82520_(Math.cos(angle) * dist, 0, Math.sin(angle) * dist);
        } else {
            // Adding bolts × 7 to a random index varies the target from one strike to the next;
            // the modulo keeps the index inside the list.
            at = near.get((verse.bolts * 7 + caster.m_217043_().m_188503_(near.size())) % near.size()).m_20182_();
        }
        // bolts is counted before the strike, so the schedule advances even if the strike hits
        // nothing.
        verse.bolts++;
        asVerse(() -> DragonCasting.strike(caster, DragonSentence.SKY_REND, at, 9, 2.5f));
        ModMessages.sendToTrackingAndSelf(new DragonPackets.Verse(caster.m_19879_(), 4,
                verse.verse.object.ordinal(), verse.verse.ordinal(), at.f_82479_, at.f_82480_, at.f_82481_,
                new int[0]), caster);
    }

    /** The land: gravity, damage, halts, afflictions, the outer ring and the bed. */
    private static void skyKneel(ServerPlayer caster, Closed verse) {
        ServerLevel level = caster.m_284548_();
        int burn = DragonVerse.count(verse.clauses, DragonWord.BURN);
        int halt = DragonVerse.count(verse.clauses, DragonWord.HALT);
        int fall = DragonVerse.count(verse.clauses, DragonWord.FALL);
        int hush = DragonVerse.count(verse.clauses, DragonWord.HUSH);
        // For example, two FALL clauses at power 1 give 50, and a light fall at 0.20 gives 10.
        float base = (30f + 10f * fall) * verse.power;
        List<LivingEntity> felled = new ArrayList<>();
        for (LivingEntity entity : DragonCasting.around(caster, verse.at, verse.radius, 8)) {
            // Every entity in the radius is driven straight down at -3 before it is hit.
            entity.m_20334_(0, -3.0, 0);
            entity.f_19864_ = true;
            hit(caster, entity, base, "dragon_tongue.sky_kneel");
            // Only entities still passing m_6084_ are halted; quick falls give a flat 16-tick halt
            // and no hush.
            if (entity.m_6084_()) {
                felled.add(entity);
                if (verse.quick) {
                    DragonCasting.halt(entity, 16);
                } else {
                    // With one HALT clause the halt is 80 ticks, and with two HUSH clauses the
                    // hush is 240.
                    DragonCasting.halt(entity, 40 + 40 * halt);
                    if (hush > 0) {
                        DragonCasting.hush(level, entity, 160 + 80 * (hush - 1));
                    }
                }
            }
        }
        // The durations sent to clients repeat the ones applied above, including 0 silence for
        // quick falls or no HUSH.
        controlFx(caster, felled, verse.quick ? 16 : 40 + 40 * halt,
                verse.quick || hush == 0 ? 0 : 160 + 80 * (hush - 1));
        // The ring reaches 1.6 times the radius, for example 16 for a radius of 10.
        double ring = verse.radius * 1.6;
        for (LivingEntity entity : verse.quick ? List.<LivingEntity>of()
                : DragonCasting.around(caster, verse.at, ring, 8)) {
            double dx = entity.m_20185_() - verse.at.f_82479_;
            double dz = entity.m_20189_() - verse.at.f_82481_;
            double dist = Math.sqrt(dx * dx + dz * dz);
            // Skips entities inside the radius plus half their m_20205_ value, and the 0.01 floor
            // keeps dist from being used as a divisor near zero.
            if (dist <= verse.radius + entity.m_20205_() * 0.5 || dist < 0.01) {
                continue;
            }
            // Push runs from 2.1 at the radius down to 0.5 at the ring; with radius 10, ring 16
            // and dist 13, it is 1.6 × 0.5 + 0.5 = 1.3.
            double power = 1.6 * (1.0 - (dist - verse.radius) / (ring - verse.radius)) + 0.5;
            entity.m_20334_(dx / dist * power, 0.55, dz / dist * power);
            entity.f_19864_ = true;
            // Ring damage is 8 times power and is dealt to every entity pushed.
            hit(caster, entity, 8f * verse.power, "dragon_tongue.sky_kneel");
        }
        // The bed lasts 230 ticks when overcast and 120 + 60 × (BURN - 1) otherwise, so two BURN
        // clauses give 180.
        if (burn > 0 && !verse.bedless) {
            asVerse(() -> DragonCasting.bed(caster, verse.at, verse.radius,
                    verse.overcast ? 230 : 120 + 60 * (burn - 1), 1.5f));
        }
    }

    /** Before an earth rise lands: three eruptions per REND clause, spread over the windup. */
    private static void earthComing(ServerPlayer caster, Closed verse, long now) {
        int rend = DragonVerse.count(verse.clauses, DragonWord.REND);
        int total = 3 * rend;
        if (total == 0 || verse.bolts >= total) {
            return;
        }
        // Uses the same schedule as the sky kneel strikes with offsets 16 and 8; a windup of 40
        // with one REND clause erupts at 16, 21 and 26 ticks after said.
        if (now < verse.said + 16 + (verse.lands - verse.said - 16 - 8) * verse.bolts / total) {
            return;
        }
        // Erupt under a target in range, or at a random point within the radius.
        List<LivingEntity> pinned = DragonCasting.around(caster, verse.at, verse.radius, 6);
        Vec3 at;
        if (pinned.isEmpty()) {
            double angle = caster.m_217043_().m_188500_() * Math.PI * 2;
            double dist = Math.sqrt(caster.m_217043_().m_188500_()) * verse.radius * 0.9;
            at = verse.at.m_82520_(Math.cos(angle) * dist, 0, Math.sin(angle) * dist);
        } else {
            at = pinned.get((verse.bolts * 7 + caster.m_217043_().m_188503_(pinned.size())) % pinned.size()).m_20182_();
        }
        verse.bolts++;
        // Each eruption hits everything within 2.0 of its point for 12, then throws it up at 0.7
        // while keeping 30% of its horizontal motion.
        for (LivingEntity entity : DragonCasting.around(caster, at, 2.0, 4)) {
            hit(caster, entity, 12f, "dragon_tongue.earth_restore");
            entity.m_20334_(entity.m_20184_().f_82479_ * 0.3, 0.7, entity.m_20184_().f_82481_ * 0.3);
            entity.f_19864_ = true;
        }
        ModMessages.sendToTrackingAndSelf(new DragonPackets.Verse(caster.m_19879_(), 4,
                verse.verse.object.ordinal(), verse.verse.ordinal(), at.f_82479_, at.f_82480_, at.f_82481_,
                new int[0]), caster);
    }

    /** The rise: damage, a lift toward the center, and the burning bed. */
    private static void earthRise(ServerPlayer caster, Closed verse) {
        int burn = DragonVerse.count(verse.clauses, DragonWord.BURN);
        for (LivingEntity entity : DragonCasting.around(caster, verse.at, verse.radius, 8)) {
            // Every entity in the radius takes a flat 14, with no FALL or power scaling, and only
            // those still passing m_6084_ are moved.
            hit(caster, entity, 14f, "dragon_tongue.earth_restore");
            if (!entity.m_6084_()) {
                continue;
            }
            // Pulled toward the center, harder the farther out, up to 0.6.
            double dx = verse.at.f_82479_ - entity.m_20185_();
            double dz = verse.at.f_82481_ - entity.m_20189_();
            double dist = Math.sqrt(dx * dx + dz * dz);
            // A pull of dist × 0.06, capped at 0.6: 5 out gives 0.3, 10 or more gives 0.6, and
            // under 0.5 the entity is lifted straight up.
            double powerUp = dist < 0.5 ? 0 : Math.min(0.6, dist * 0.06);
            entity.m_20334_(dist < 0.5 ? 0 : dx / dist * powerUp, 0.85, dist < 0.5 ? 0 : dz / dist * powerUp);
            entity.f_19864_ = true;
        }
        // The bed covers 0.85 of the radius and lasts 236 ticks when overcast, or 146 + 60 × (BURN
        // - 1) otherwise.
        if (burn > 0) {
            asVerse(() -> DragonCasting.bed(caster, verse.at, verse.radius * 0.85f,
                    verse.overcast ? 236 : 146 + 60 * (burn - 1), 1.5f));
        }
    }

    /** Earth clamp: slam down, damage, halt and hush. */
    private static void earthClamp(ServerPlayer caster, Closed verse) {
        ServerLevel level = caster.m_284548_();
        int halt = DragonVerse.count(verse.clauses, DragonWord.HALT);
        int fall = DragonVerse.count(verse.clauses, DragonWord.FALL);
        int hush = DragonVerse.count(verse.clauses, DragonWord.HUSH);
        // The clamp ignores power; one FALL clause gives 40.
        float base = 30f + 10 * fall;
        List<LivingEntity> pinned = new ArrayList<>();
        for (LivingEntity entity : DragonCasting.around(caster, verse.at, verse.radius, 12)) {
            // A softer slam at -1.2, compared with -3.0 for a sky kneel and -2.5 for an earth
            // take.
            entity.m_20334_(0, -1.2, 0);
            entity.f_19864_ = true;
            hit(caster, entity, base, "dragon_tongue.earth_restore");
            if (entity.m_6084_()) {
                // One HALT clause gives a 100-tick halt, and hush follows the same 160 + 80 per
                // extra HUSH rule as the sky kneel.
                DragonCasting.halt(entity, 60 + 40 * halt);
                if (hush > 0) {
                    DragonCasting.hush(level, entity, 160 + 80 * (hush - 1));
                }
                pinned.add(entity);
            }
        }
        controlFx(caster, pinned, 60 + 40 * halt, hush > 0 ? 160 + 80 * (hush - 1) : 0);
    }

    /** An extra fall of an earth field: slam down, damage and a short halt. */
    private static void earthTake(ServerPlayer caster, Closed verse) {
        // Scaled by power, so the final fall at 1.30 with no FALL clause deals 39; earth fields
        // get only this final fall, since the light falls are limited to sky kneel fields.
        float base = (30f + 10f * DragonVerse.count(verse.clauses, DragonWord.FALL)) * verse.power;
        List<LivingEntity> pinned = new ArrayList<>();
        for (LivingEntity entity : DragonCasting.around(caster, verse.at, verse.radius, 12)) {
            entity.m_20334_(0, -2.5, 0);
            entity.f_19864_ = true;
            hit(caster, entity, base, "dragon_tongue.earth_restore");
            if (entity.m_6084_()) {
                // A flat 40-tick halt and no hush, regardless of clause counts.
                DragonCasting.halt(entity, 40);
                pinned.add(entity);
            }
        }
        controlFx(caster, pinned, 40, 0);
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Drops the player's gathering, verses and fields without settling or packets; hearing and
        // harmony runs are not touched here.
        OPEN.remove(event.getEntity().m_20148_());
        CLOSED.removeIf(c -> c.owner.equals(event.getEntity().m_20148_()));
        FIELDS.removeIf(f -> f.owner.equals(event.getEntity().m_20148_()));
    }
}
