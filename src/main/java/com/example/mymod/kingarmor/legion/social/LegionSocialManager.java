/*
 * Turns an owner's attacks on their own legion commander, and short crouch taps aimed at that
 * commander, into queued bows, crouches and translated dialogue, and plays ambient dialogue for
 * legions whose owner is in the same level. Forge events feed static maps: attack events stamp
 * LAST_COMBAT, the hit and crouch handlers append PendingGesture entries through schedule, and
 * beginHold pins a skeleton in ACTIVE_HOLDS. At the END phase of each server tick, crouch tracking
 * runs first, then holds, then due gestures; ambient talk runs every 20 ticks and cleanup every
 * 200. Due gestures go out through broadcast as a LegionSocialVisualPacket sent to nearby players.
 */
package com.example.mymod.kingarmor.legion.social;

import com.example.mymod.kingarmor.KingGuardTracker;
import com.example.mymod.kingarmor.ai.EliteGuardAiHandler;
import com.example.mymod.kingarmor.boss.IronCavalryHandler;
import com.example.mymod.kingarmor.boss.NewKingArena;
import com.example.mymod.kingarmor.legion.GuardLegion;
import com.example.mymod.kingarmor.legion.LegionManager;
import com.example.mymod.kingarmor.legion.LegionRelations;
import com.example.mymod.kingarmor.legion.LegionType;
import com.example.mymod.kingarmor.legion.ability.HuguanBlinkAssaultHandler;
import com.example.mymod.kingarmor.legion.ability.MeteorFallHandler;
import com.example.mymod.kingarmor.legion.ability.YueshenMoonRiteHandler;
import com.example.mymod.kingarmor.legion.ability.YueshenMoonWardHandler;
import com.example.mymod.kingarmor.relic.BlazingSunLeapHandler;
import com.example.mymod.networking.LegionSocialVisualPacket;
import com.example.mymod.networking.ModMessages;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Skeleton;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Server-side social gestures and dialogue for player-owned guard legions. */
@Mod.EventBusSubscriber(modid = "fantasyweapons", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class LegionSocialManager {

    /**
     * recentlyInCombat stays true while fewer than this many ticks have passed since the last
     * stamp; stamped at 1000, it is still true at 1099 and false at 1100.
     */
    private static final int COMBAT_GRACE_TICKS = 100;
    /**
     * A hit that comes more than this many ticks after the previous one (strictly greater)
     * restarts the commander hit count at the first reaction.
     */
    private static final int REPEATED_HIT_WINDOW = 100;
    /**
     * A crouch counts as a tap only if it is released within this many ticks of being pressed.
     */
    private static final int SHORT_CROUCH_TICKS = 10;
    /**
     * Taps more than this many ticks apart restart the tap count, so the double-crouch stage needs
     * two taps close together.
     */
    private static final int DOUBLE_CROUCH_WINDOW = 14;
    /**
     * Used both to grow the query box and as the exact per-member distance limit, which is
     * compared squared (576).
     */
    private static final int HOSTILE_SCAN_RADIUS = 24;
    /**
     * Compared squared (1024) against each viewer's squared distance to the speaker.
     */
    private static final int TALK_RADIUS = 32;
    /**
     * Period of cleanup; the 200-tick idle limit for hit states inside cleanup is a separate
     * literal.
     */
    private static final int INTERACTION_RESET_TICKS = 200;

    /**
     * markCombat writes only players and player legion members here; cleanup drops stamps older
     * than 1200 ticks.
     */
    private static final Map<UUID, Long> LAST_COMBAT = new HashMap<>();
    /**
     * One counter per player and commander pair, so hitting two commanders escalates each one
     * separately.
     */
    private static final Map<HitKey, HitState> HIT_STATES = new HashMap<>();
    /**
     * Created lazily for each listed player by tickCrouches and removed on logout; it also records
     * how long the player has stood still.
     */
    private static final Map<UUID, CrouchState> CROUCH_STATES = new HashMap<>();
    /**
     * Keyed by legion id; stateFor seeds it, and cleanup drops it once the tracker lists no
     * members for that legion.
     */
    private static final Map<UUID, SquadSocialState> SQUAD_STATES = new HashMap<>();
    /**
     * At most one hold per skeleton, because a later beginHold for the same UUID overwrites the
     * earlier one.
     */
    private static final Map<UUID, HoldState> ACTIVE_HOLDS = new HashMap<>();
    /**
     * Kept in insertion order; tickPending leaves an entry in place until it is due, then removes
     * it whether or not it fires.
     */
    private static final List<PendingGesture> PENDING_GESTURES = new ArrayList<>();

    private LegionSocialManager() {
    }

    /**
     * True only while the skeleton has a hold from beginHold, has a null m_5448_, and no ability
     * handler reports it active. tickHolds removes the hold once it expires or stops passing
     * quicklyStillSafe.
     */
    public static boolean suspendsFormation(Skeleton member) {
        return ACTIVE_HOLDS.containsKey(member.m_20148_())
                && member.m_5448_() == null
                && !isAbilityActive(member);
    }

    /**
     * Sends at once with no text, skipping the queue, the hold and every safety check; returns
     * without sending for a null skeleton or one that fails m_6084_.
     */
    public static void playScriptedGesture(Skeleton skeleton, LegionSocialAnimation animation, int animationTicks) {
        if (skeleton == null || !skeleton.m_6084_()) return;
        broadcast(skeleton, animation, animationTicks, "", 0);
    }

    /**
     * HIGHEST priority, so the cancel is set before lower-priority listeners for this attack run.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onPlayerAttacksCommander(AttackEntityEvent event) {
        // Only an owner striking their own player legion member flagged IsGuardLeader gets
        // through; other attacks are left untouched.
        if (!(event.getEntity() instanceof ServerPlayer player)
                || !(event.getTarget() instanceof Skeleton commander)
                || !isPlayerLegionMember(commander)
                || !commander.getPersistentData().m_128471_("IsGuardLeader")
                || !LegionRelations.isOwnedBy(commander, player.m_20148_())) {
            return;
        }

        // The owner cannot damage their own commander; the hit becomes a social interaction instead.
        event.setCanceled(true);
        // The cancel comes before this check, so in an unsafe moment (combat, the arena dimension,
        // hostiles nearby) the hit still does no damage but gets no reaction.
        Optional<GuardLegion> legion = resolveLegion(commander);
        if (legion.isEmpty() || !isSafe(player, legion.get())) return;

        handleCommanderHit(player, legion.get(), commander);
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onLivingAttack(LivingAttackEvent event) {
        if (event.getEntity().m_9236_().m_5776_()) return;
        long now = event.getEntity().m_9236_().m_46467_();
        // Both the victim and a living source are stamped; markCombat discards everyone who is
        // neither a player nor a player legion member.
        markCombat(event.getEntity(), now);
        if (event.getSource().m_7639_() instanceof LivingEntity attacker) {
            markCombat(attacker, now);
        }
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Limits the work to one pass per tick, since the event fires for both phases.
        if (event.phase != TickEvent.Phase.END) return;
        int tick = event.getServer().m_129921_();
        // Order matters: a hold begun by a crouch tap is applied by tickHolds in the same tick,
        // and a queued gesture is never due before at least two more ticks.
        tickCrouches(event);
        tickHolds(event);
        tickPending(event);
        // floorMod keeps the remainder non-negative even if the counter were negative.
        if (Math.floorMod(tick, 20) == 0) {
            tickAmbient(event);
        }
        if (Math.floorMod(tick, INTERACTION_RESET_TICKS) == 0) {
            cleanup(event);
        }
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Holds and squad states are kept; tickHolds drops this player's holds on its next pass
        // because the player lookup then returns null.
        UUID playerId = event.getEntity().m_20148_();
        CROUCH_STATES.remove(playerId);
        HIT_STATES.keySet().removeIf(key -> key.playerId().equals(playerId));
        PENDING_GESTURES.removeIf(pending -> pending.focusPlayerId().equals(playerId));
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // These maps are static, so clearing them stops state from one server run carrying into
        // the next one in the same process.
        LAST_COMBAT.clear();
        HIT_STATES.clear();
        CROUCH_STATES.clear();
        SQUAD_STATES.clear();
        ACTIVE_HOLDS.clear();
        PENDING_GESTURES.clear();
    }

    /**
     * Escalates by hit count within the repeat window. With hits at ticks 100, 150 and 260, the
     * counts are 1 and 2, then 260-150=110 exceeds 100, so the third hit resets to 1 and again
     * gets the bow.
     */
    private static void handleCommanderHit(ServerPlayer player, GuardLegion legion, Skeleton commander) {
        long now = player.m_9236_().m_46467_();
        HitKey key = new HitKey(player.m_20148_(), commander.m_20148_());
        HitState state = HIT_STATES.computeIfAbsent(key, ignored -> new HitState());
        if (now - state.lastHitAt > REPEATED_HIT_WINDOW) state.count = 0;
        state.count++;
        state.lastHitAt = now;

        // Calls m_26573_ on the commander's m_21573_ right away, and tickHolds repeats this each
        // tick while the 40-tick hold lasts.
        commander.m_21573_().m_26573_();
        beginHold(commander, player, now + 40L);

        // Later stages use shorter delays (10, then 5, then 4 ticks) and show their text longer
        // (48, 52, 56, 60 ticks).
        if (state.count == 1) {
            schedule(legion, commander, player, now + 10L, LegionSocialAnimation.FORMAL_BOW, 28,
                    "message.fantasyweapons.legion.social.hit.first", 48);
        } else if (state.count == 2) {
            schedule(legion, commander, player, now + 5L, LegionSocialAnimation.DOUBLE_CROUCH, 28,
                    "message.fantasyweapons.legion.social.hit.second", 52);
        } else if (state.count == 3) {
            schedule(legion, commander, player, now + 4L, LegionSocialAnimation.NONE, 0,
                    "message.fantasyweapons.legion.social.hit.third", 56);
        } else {
            // The type is passed through LegionType.fromId, so the key uses that enum's id rather
            // than the raw stored string; the variant suffix comes from the commander's m_217043_
            // source.
            String type = LegionType.fromId(legion.type()).id();
            int variant = 1 + commander.m_217043_().m_188503_(3);
            schedule(legion, commander, player, now + 4L, LegionSocialAnimation.NONE, 0,
                    "message.fantasyweapons.legion.social.hit." + type + "." + variant, 60);
        }
    }

    /**
     * Runs over each player in the m_6846_ list. A position change above 0.04 by m_82557_
     * refreshes lastMovedAt, which chooseAmbientGroup reads to offer the "camp" group.
     */
    private static void tickCrouches(TickEvent.ServerTickEvent event) {
        for (ServerPlayer player : event.getServer().m_6846_().m_11314_()) {
            // A new state starts at the current position, with lastMovedAt 0 and no crouch
            // recorded.
            CrouchState state = CROUCH_STATES.computeIfAbsent(player.m_20148_(), ignored -> new CrouchState(player.m_20182_()));
            long now = player.m_9236_().m_46467_();
            if (player.m_20182_().m_82557_(state.lastPosition) > 0.04D) {
                state.lastPosition = player.m_20182_();
                state.lastMovedAt = now;
            }

            boolean crouching = player.m_6144_();
            // The press tick is stamped on the rising edge and the tap is judged on the falling
            // edge: pressed at 500, a release at 508 (8 ticks) is a tap, while a release at 512 is
            // not.
            if (crouching && !state.wasCrouching) state.crouchStartedAt = now;
            if (!crouching && state.wasCrouching && now - state.crouchStartedAt <= SHORT_CROUCH_TICKS) {
                handleCrouchTap(player, state, now);
            }
            // Updated after the checks so each press and each release is seen exactly once.
            state.wasCrouching = crouching;
        }
    }

    /**
     * Taps only count when a viewed, owned commander is found and isSafe passes, so crouching
     * while looking elsewhere never advances the count.
     */
    private static void handleCrouchTap(ServerPlayer player, CrouchState state, long now) {
        Skeleton commander = viewedCommander(player);
        if (commander == null) return;
        GuardLegion legion = resolveLegion(commander).orElse(null);
        if (legion == null || !isSafe(player, legion)) return;

        // Taps at 1000 and 1010 give a count of 2; a further tap at 1030 is 20 ticks after the
        // last, so the count restarts at 1.
        if (now - state.lastTapAt > DOUBLE_CROUCH_WINDOW) state.tapCount = 0;
        state.tapCount++;
        state.lastTapAt = now;

        SquadSocialState social = stateFor(legion, now);
        // The cooldown is checked after counting, so a tap swallowed by the cooldown still
        // advances tapCount, and the next accepted tap may land on a later stage.
        if (now < social.nextCrouchAt) return;
        LegionType type = LegionType.fromId(legion.type());
        beginHold(commander, player, now + 32L);

        // First tap: a bow with no text and a 4-ticks cooldown, short enough that a quick second
        // tap still gets through.
        if (state.tapCount == 1) {
            schedule(legion, commander, player, now + 3L, LegionSocialAnimation.FORMAL_BOW, 24, "", 0);
            social.nextCrouchAt = now + 4L;
            return;
        }

        // Second tap: the commander double-crouches with a line, and one other living member
        // echoes it two ticks later (two members for HUGUAN), picked in list order.
        if (state.tapCount == 2) {
            schedule(legion, commander, player, now + 2L, LegionSocialAnimation.DOUBLE_CROUCH, 26,
                    crouchLine(type, commander), 52);
            int members = type == LegionType.HUGUAN ? 2 : 1;
            legion.members().stream()
                    .filter(member -> member != commander && member.m_6084_())
                    .limit(members)
                    .forEach(member -> schedule(legion, member, player, now + 4L,
                            LegionSocialAnimation.DOUBLE_CROUCH, 26, "", 0));
            social.nextCrouchAt = now + 14L;
            return;
        }

        // Third and later taps: HUGUAN still double-crouches, other types only speak, and a
        // 30-tick cooldown damps further spam.
        LegionSocialAnimation animation = type == LegionType.HUGUAN
                ? LegionSocialAnimation.DOUBLE_CROUCH : LegionSocialAnimation.NONE;
        schedule(legion, commander, player, now + 2L, animation,
                animation == LegionSocialAnimation.NONE ? 0 : 24,
                "message.fantasyweapons.legion.social.crouch.repeated." + type.id(), 58);
        social.nextCrouchAt = now + 30L;
    }

    private static String crouchLine(LegionType type, Skeleton commander) {
        // The variant is 1 plus the commander's m_188503_(2), so each type has its own pair of
        // crouch lines.
        int variant = 1 + commander.m_217043_().m_188503_(2);
        return "message.fantasyweapons.legion.social.crouch." + type.id() + "." + variant;
    }

    /**
     * Takes candidates from the player's box grown by 8, keeps owned leader members that pass
     * m_142582_, drops those scoring under 0.92 in directionScore, and returns the highest scorer,
     * or null when none is left.
     */
    private static Skeleton viewedCommander(ServerPlayer player) {
        Vec3 from = player.m_146892_();
        Vec3 direction = player.m_20252_(1.0F).m_82541_();
        return player.m_9236_().m_6443_(Skeleton.class, player.m_20191_().m_82400_(8.0),
                entity -> entity.m_6084_()
                        && isPlayerLegionMember(entity)
                        && entity.getPersistentData().m_128471_("IsGuardLeader")
                        && LegionRelations.isOwnedBy(entity, player.m_20148_())
                        && player.m_142582_(entity)).stream()
                .filter(entity -> directionScore(from, direction, entity) >= 0.92D)
                .max(Comparator.comparingDouble(entity -> directionScore(from, direction, entity)))
                .orElse(null);
    }

    /**
     * Compares the look direction with the vector from the player's m_146892_ point to the
     * entity's box center; when that vector's measure is below 0.0001 the score is 1.0, so an
     * entity at that point always passes the 0.92 cut.
     */
    private static double directionScore(Vec3 from, Vec3 direction, LivingEntity entity) {
        Vec3 vector = entity.m_20191_().m_82399_().m_82546_(from);
        return vector.m_82556_() < 0.0001D ? 1.0D : direction.m_82526_(vector.m_82541_());
    }

    /**
     * A hold ends when the skeleton can't be found, the player is offline or in another level, its
     * until tick is reached, or quicklyStillSafe fails; otherwise the skeleton is stopped and
     * turned toward the player each tick.
     */
    private static void tickHolds(TickEvent.ServerTickEvent event) {
        var iterator = ACTIVE_HOLDS.entrySet().iterator();
        while (iterator.hasNext()) {
            var entry = iterator.next();
            Skeleton member = KingGuardTracker.find(entry.getKey()).orElse(null);
            HoldState hold = entry.getValue();
            ServerPlayer player = event.getServer().m_6846_().m_11259_(hold.focusPlayerId());
            // The Long.MAX_VALUE branch only avoids reading a level from a null member, because
            // the null check already removes the entry.
            long now = member == null ? Long.MAX_VALUE : member.m_9236_().m_46467_();
            if (member == null || player == null || player.m_9236_() != member.m_9236_()
                    || now >= hold.until() || !quicklyStillSafe(member, player, now)) {
                iterator.remove();
                continue;
            }
            member.m_21573_().m_26573_();
            if (member.m_20096_()) {
                // Keeps the f_82480_ velocity component and zeroes the other two while m_20096_
                // holds, so a skeleton in the air still falls.
                member.m_20334_(0.0D, member.m_20184_().f_82480_, 0.0D);
            }
            member.m_21563_().m_24960_(player, 45.0F, 45.0F);
        }
    }

    /**
     * An entry whose speaker can't be found is dropped at once; one not yet due is kept; a due one
     * is removed and then fires only if its player, legion, level and isSafe checks all pass.
     */
    private static void tickPending(TickEvent.ServerTickEvent event) {
        var iterator = PENDING_GESTURES.iterator();
        while (iterator.hasNext()) {
            PendingGesture pending = iterator.next();
            Skeleton speaker = KingGuardTracker.find(pending.speakerId()).orElse(null);
            if (speaker == null) {
                iterator.remove();
                continue;
            }
            long now = speaker.m_9236_().m_46467_();
            if (now < pending.executeAt()) continue;
            // Removed before the checks, so a due gesture fires at most once, and a failing one is
            // lost rather than retried.
            iterator.remove();

            ServerPlayer player = event.getServer().m_6846_().m_11259_(pending.focusPlayerId());
            GuardLegion legion = LegionManager.resolve(pending.legionId()).orElse(null);
            if (player == null || legion == null || player.m_9236_() != speaker.m_9236_()
                    || !isSafe(player, legion)) {
                continue;
            }
            // Animated gestures hold the speaker for the animation plus 4 ticks; a 28-tick
            // FORMAL_BOW at tick 500 holds until 532.
            if (pending.animation() != LegionSocialAnimation.NONE) {
                beginHold(speaker, player, now + pending.animationTicks() + 4L);
            }
            broadcast(speaker, pending.animation(), pending.animationTicks(), pending.translationKey(), pending.textTicks());
        }
    }

    private static void tickAmbient(TickEvent.ServerTickEvent event) {
        for (UUID legionId : KingGuardTracker.legionIds()) {
            GuardLegion legion = LegionManager.resolve(legionId).orElse(null);
            // Skips legions that aren't operational or whose leader isn't a player legion member,
            // and (below) those whose owner is offline or in another level.
            if (legion == null || !legion.isOperational() || !isPlayerLegionMember(legion.leader())) continue;
            if (!(legion.leader().m_9236_() instanceof ServerLevel level)) continue;
            ServerPlayer player = event.getServer().m_6846_().m_11259_(legion.ownerId());
            if (player == null || player.m_9236_() != level) continue;

            long now = level.m_46467_();
            SquadSocialState state = stateFor(legion, now);
            // Each legion waits for its own nextAmbientAt, even though this loop runs every 20
            // ticks.
            if (now < state.nextAmbientAt) continue;
            if (!isSafe(player, legion)) {
                // While unsafe, the legion checks again after 100 ticks instead of waiting a whole
                // cycle.
                state.nextAmbientAt = now + 100L;
                continue;
            }

            String group = chooseAmbientGroup(level, player, legion, state);
            playAmbientGroup(level, player, legion, group, now);
            // Remembered so chooseAmbientGroup leaves this group out next time.
            state.lastDialogueGroup = group;

            long base = 900L;
            state.nextAmbientAt = now + base + legion.leader().m_217043_().m_188503_(901);
        }
    }

    /**
     * Adds a group for each matching condition, then march and road. Since those two are always
     * present, the list has at least two entries and the last used group can always be removed;
     * after "road" on a quiet night the choice is between night and march.
     */
    private static String chooseAmbientGroup(ServerLevel level, ServerPlayer player,
                                             GuardLegion legion, SquadSocialState state) {
        List<String> groups = new ArrayList<>();
        if (player.m_5803_()) groups.add("watch");
        if (player.m_21223_() < player.m_21233_() * 0.4F) groups.add("wounded");
        if (level.m_8736_(legion.leader().m_20183_(), 2)) groups.add("village");
        if (level.m_46758_(legion.leader().m_20183_())) groups.add("rain");
        CrouchState crouch = CROUCH_STATES.get(player.m_20148_());
        // Offered once the player has stayed within tickCrouches' movement threshold for 200
        // ticks.
        if (crouch != null && level.m_46467_() - crouch.lastMovedAt >= 200L) groups.add("camp");
        if (level.m_46462_()) groups.add("night");
        groups.add("march");
        groups.add("road");
        // remove by value deletes the matching entry, and does nothing when no group matches.
        if (groups.size() > 1) groups.remove(state.lastDialogueGroup);
        return groups.get(legion.leader().m_217043_().m_188503_(groups.size()));
    }

    private static void playAmbientGroup(ServerLevel level, ServerPlayer player,
                                         GuardLegion legion, String group, long now) {
        // "march" and any unmatched group both use the default pair of lines.
        List<String> lines = switch (group) {
            case "watch" -> List.of("message.fantasyweapons.legion.social.idle.watch.1",
                    "message.fantasyweapons.legion.social.idle.watch.2");
            case "wounded" -> List.of("message.fantasyweapons.legion.social.idle.wounded.1",
                    "message.fantasyweapons.legion.social.idle.wounded.2");
            case "village" -> List.of("message.fantasyweapons.legion.social.idle.village.1",
                    "message.fantasyweapons.legion.social.idle.village.2");
            case "rain" -> List.of("message.fantasyweapons.legion.social.idle.rain.1",
                    "message.fantasyweapons.legion.social.idle.rain.2");
            case "camp" -> List.of("message.fantasyweapons.legion.social.idle.camp.1",
                    "message.fantasyweapons.legion.social.idle.camp.2",
                    "message.fantasyweapons.legion.social.idle.camp.3");
            case "night" -> List.of("message.fantasyweapons.legion.social.idle.night.1",
                    "message.fantasyweapons.legion.social.idle.night.2",
                    "message.fantasyweapons.legion.social.idle.night.3");
            case "road" -> List.of("message.fantasyweapons.legion.social.idle.road.1",
                    "message.fantasyweapons.legion.social.idle.road.2");
            default -> List.of("message.fantasyweapons.legion.social.idle.march.1",
                    "message.fantasyweapons.legion.social.idle.march.2");
        };
        if ("rain".equals(group)) {
            // For rain the leader looks at a point 8 blocks above itself; for watch each member
            // looks outward in its own direction.
            legion.leader().m_21563_().m_24950_(legion.leader().m_20185_(),
                    legion.leader().m_20186_() + 8.0D, legion.leader().m_20189_(), 20.0F, 20.0F);
        } else if ("watch".equals(group)) {
            spreadWatchLooks(legion);
        }

        List<Skeleton> speakers = dialogueSpeakers(legion);
        for (int i = 0; i < lines.size(); i++) {
            // Lines start 52 ticks apart and speakers take turns; with three lines and speakers
            // [leader, a], the leader speaks at now, a at now+52, and the leader again at now+104.
            Skeleton speaker = speakers.get(i % speakers.size());
            schedule(legion, speaker, player, now + i * 52L, LegionSocialAnimation.NONE, 0,
                    lines.get(i), 48);
        }

        // Sometimes a random non-leader member follows the dialogue with a quick crouch.
        if (legion.leader().m_217043_().m_188501_() < 0.25F && legion.members().size() > 1) {
            // The index starts at 1, so the member at position 0 is never picked, and the crouch
            // is queued for the slot after the last line starts.
            Skeleton mover = legion.members().get(1 + legion.leader().m_217043_().m_188503_(legion.members().size() - 1));
            schedule(legion, mover, player, now + lines.size() * 52L,
                    LegionSocialAnimation.QUICK_CROUCH, 16, "", 0);
        }
    }

    /**
     * The leader comes first, then up to two other living members in list order, so the list is
     * never empty and the modulo in playAmbientGroup never divides by zero.
     */
    private static List<Skeleton> dialogueSpeakers(GuardLegion legion) {
        List<Skeleton> speakers = new ArrayList<>();
        speakers.add(legion.leader());
        legion.members().stream()
                .filter(member -> member != legion.leader() && member.m_6084_())
                .limit(2)
                .forEach(speakers::add);
        return speakers;
    }

    /**
     * Member i looks at a point 8 blocks away at angle 2πi/count, at its own m_20188_ height; four
     * members face 0°, 90°, 180° and 270°. The max guard only keeps count non-zero.
     */
    private static void spreadWatchLooks(GuardLegion legion) {
        int count = Math.max(1, legion.members().size());
        for (int i = 0; i < legion.members().size(); i++) {
            Skeleton member = legion.members().get(i);
            double angle = Math.PI * 2.0D * i / count;
            member.m_21563_().m_24950_(member.m_20185_() + Math.cos(angle) * 8.0D,
                    member.m_20188_(), member.m_20189_() + Math.sin(angle) * 8.0D, 20.0F, 20.0F);
        }
    }

    /**
     * Fails in the NewKingArena dimension, when m_21224_ holds, or when the player was recently in
     * combat; then every member must be a player legion member in the same level and pass
     * quicklyStillSafe; finally no entity the player can target may be within 24 of any member.
     */
    private static boolean isSafe(ServerPlayer player, GuardLegion legion) {
        if (!(player.m_9236_() instanceof ServerLevel level)) return false;
        if (player.m_9236_().m_46472_().equals(NewKingArena.DIMENSION)
                || player.m_21224_()
                || recentlyInCombat(player, level.m_46467_())) {
            return false;
        }
        long now = level.m_46467_();
        for (Skeleton member : legion.members()) {
            if (!isPlayerLegionMember(member)
                    || member.m_9236_() != level
                    || !quicklyStillSafe(member, player, now)) {
                return false;
            }
        }

        // The union of all member boxes, grown by 24, is only a coarse query; the predicate then
        // checks exact distance to each member.
        AABB area = legion.leader().m_20191_();
        for (Skeleton member : legion.members()) area = area.m_82367_(member.m_20191_());
        area = area.m_82400_(HOSTILE_SCAN_RADIUS);
        return level.m_6443_(LivingEntity.class, area, entity -> {
            if (entity == player || !LegionRelations.canTarget(player.m_20148_(), entity)) return false;
            for (Skeleton member : legion.members()) {
                if (member.m_20280_(entity) <= HOSTILE_SCAN_RADIUS * HOSTILE_SCAN_RADIUS) return true;
            }
            return false;
        }).isEmpty();
    }

    /**
     * Per-member checks cheap enough for tickHolds to run each tick: no m_5448_, no m_20159_, an
     * empty m_20197_, no m_21525_, f_20916_ at zero or below, no f_19620_ effect, an absolute
     * f_82480_ velocity under 0.45, no recent combat for either party, and no active ability.
     */
    private static boolean quicklyStillSafe(Skeleton member, ServerPlayer player, long now) {
        return member.m_6084_()
                && member.m_5448_() == null
                && !member.m_20159_()
                && member.m_20197_().isEmpty()
                && !member.m_21525_()
                && member.f_20916_ <= 0
                && !member.m_21023_(MobEffects.f_19620_)
                && Math.abs(member.m_20184_().f_82480_) < 0.45D
                && !recentlyInCombat(member, now)
                && !recentlyInCombat(player, now)
                && !isAbilityActive(member);
    }

    /**
     * True if any listed ability handler reports the skeleton active, which blocks holds and
     * social gestures during those moves.
     */
    private static boolean isAbilityActive(Skeleton member) {
        return MeteorFallHandler.isActive(member)
                || HuguanBlinkAssaultHandler.isActive(member)
                || YueshenMoonWardHandler.isActive(member)
                || YueshenMoonRiteHandler.isActive(member)
                || BlazingSunLeapHandler.isActive(member)
                || IronCavalryHandler.isActive(member)
                || EliteGuardAiHandler.isLeapActive(member);
    }

    private static boolean recentlyInCombat(LivingEntity entity, long now) {
        // The default is half of Long.MIN_VALUE so that now - last can't overflow; with MIN_VALUE
        // itself the subtraction wraps negative and an entity never stamped would read as in
        // combat.
        long last = LAST_COMBAT.getOrDefault(entity.m_20148_(), Long.MIN_VALUE / 2L);
        return now - last < COMBAT_GRACE_TICKS;
    }

    private static void markCombat(LivingEntity entity, long now) {
        // Other entities aren't stored, which keeps the map limited to those isSafe and
        // quicklyStillSafe ever ask about.
        if (entity instanceof ServerPlayer || isPlayerLegionMember(entity)) {
            LAST_COMBAT.put(entity.m_20148_(), now);
        }
    }

    /**
     * Requires the LegionRelations membership plus the IsSummonedKingGuard flag, and excludes
     * IsRoyalPatrol, so patrols never count.
     */
    private static boolean isPlayerLegionMember(LivingEntity entity) {
        return LegionRelations.isLegionMember(entity)
                && entity.getPersistentData().m_128471_("IsSummonedKingGuard")
                && !entity.getPersistentData().m_128471_("IsRoyalPatrol");
    }

    private static Optional<GuardLegion> resolveLegion(Skeleton entity) {
        // When the m_128403_ check on the legion id tag fails, the result is empty and
        // LegionManager is never asked.
        return entity.getPersistentData().m_128403_("fantasyweapons:legion_id")
                ? LegionManager.resolve(entity.getPersistentData().m_128342_("fantasyweapons:legion_id"))
                : Optional.empty();
    }

    /**
     * The first call seeds nextAmbientAt with a delay of 900 ticks plus a random extra;
     * nextCrouchAt starts at 0, so the first crouch tap is never blocked by the cooldown.
     */
    private static SquadSocialState stateFor(GuardLegion legion, long now) {
        return SQUAD_STATES.computeIfAbsent(legion.id(), ignored -> {
            SquadSocialState state = new SquadSocialState();
            long base = 900L;
            state.nextAmbientAt = now + base + legion.leader().m_217043_().m_188503_(901);
            return state;
        });
    }

    /**
     * until is an absolute tick, and a new hold replaces any earlier one for the same speaker,
     * even one focused on another player.
     */
    private static void beginHold(Skeleton speaker, ServerPlayer focus, long until) {
        ACTIVE_HOLDS.put(speaker.m_20148_(), new HoldState(focus.m_20148_(), until));
    }

    /**
     * Stores ids rather than entity references, so tickPending looks everything up again when the
     * gesture comes due.
     */
    private static void schedule(GuardLegion legion, Skeleton speaker, ServerPlayer focus,
                                 long executeAt, LegionSocialAnimation animation, int animationTicks,
                                 String translationKey, int textTicks) {
        PENDING_GESTURES.add(new PendingGesture(legion.id(), speaker.m_20148_(), focus.m_20148_(), executeAt,
                animation, animationTicks, translationKey, textTicks));
    }

    /**
     * An empty key sends an m_237119_ component, letting animation-only gestures reuse the same
     * packet; it goes to each player in the level within TALK_RADIUS of the speaker.
     */
    private static void broadcast(Skeleton speaker, LegionSocialAnimation animation, int animationTicks,
                                  String translationKey, int textTicks) {
        if (!(speaker.m_9236_() instanceof ServerLevel level)) return;
        MutableComponent text = translationKey.isEmpty()
                ? Component.m_237119_() : Component.m_237115_(translationKey);
        LegionSocialVisualPacket packet = new LegionSocialVisualPacket(
                speaker.m_19879_(), animation, animationTicks, text, textTicks);
        for (ServerPlayer viewer : level.m_6907_()) {
            if (viewer.m_20280_(speaker) <= TALK_RADIUS * TALK_RADIUS) {
                ModMessages.sendToPlayer(packet, viewer);
            }
        }
    }

    /**
     * Every cutoff is read from the level returned by m_129783_; combat stamps older than 1200
     * ticks and hit states idle for over 200 ticks are dropped, along with squad states whose
     * legion has no tracked members and holds whose skeleton can't be found.
     */
    private static void cleanup(TickEvent.ServerTickEvent event) {
        long cutoff = event.getServer().m_129783_().m_46467_() - 20L * 60L;
        LAST_COMBAT.values().removeIf(time -> time < cutoff);
        HIT_STATES.entrySet().removeIf(entry ->
                event.getServer().m_129783_().m_46467_() - entry.getValue().lastHitAt > 200L);
        SQUAD_STATES.keySet().removeIf(id -> KingGuardTracker.legionMembers(id).isEmpty());
        ACTIVE_HOLDS.keySet().removeIf(id -> KingGuardTracker.find(id).isEmpty());
    }

    /**
     * Record equality makes the player and commander pair work as a map key.
     */
    private record HitKey(UUID playerId, UUID commanderId) {}
    private static final class HitState { private int count; private long lastHitAt; }

    private static final class CrouchState {
        private boolean wasCrouching;
        private long crouchStartedAt;
        /**
         * Starting far in the past makes the first tap see a huge gap, so the count resets and
         * that tap counts as 1.
         */
        private long lastTapAt = Long.MIN_VALUE / 2L;
        private int tapCount;
        private Vec3 lastPosition;
        private long lastMovedAt;

        private CrouchState(Vec3 position) {
            this.lastPosition = position;
        }
    }

    /**
     * Kept per legion, so its cooldown and ambient timer are shared by every player who triggers
     * that legion.
     */
    private static final class SquadSocialState {
        private long nextAmbientAt;
        private long nextCrouchAt;
        private String lastDialogueGroup = "";
    }

    private record HoldState(UUID focusPlayerId, long until) {}
    /**
     * An empty translationKey with textTicks 0 marks a gesture with no text, and NONE with
     * animationTicks 0 marks one with text only.
     */
    private record PendingGesture(UUID legionId, UUID speakerId, UUID focusPlayerId,
                                  long executeAt, LegionSocialAnimation animation,
                                  int animationTicks, String translationKey, int textTicks) {}
}
