package com.example.mymod.kingarmor.boss;

import com.mojang.logging.LogUtils;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

/**
 * The arena feed — pure broadcast of what happened in the fight: heavy hits, falls,
 * arts, shields, sponsors and the hottest moment. It touches no combat state. Events are
 * buffered here and drained into a packet by the caller.
 */
public final class EmberArenaFeed {
    private EmberArenaFeed() {}

    /** Hits above this landed damage are reported as heavy. */
    static final float HEAVY = 20.0F;

    /** Arts that get their own plate when a champion starts them. */
    private static final java.util.Set<String> NOTABLE = java.util.Set.of("full_moon", "barrage", "meteor",
            "cavalry", "war_stomp", "five_arrows", "vault", "charge", "sweep", "hook", "moon_rite", "wheel",
            "shadow", "sun_leap", "parry", "shield_bash", "intercept", "rally_leap", "zigzag", "moon_step",
            "escape", "mirror", "ride", "flurry", "court", "statues", "plunge", "noble", "dash", "ascend",
            "radiance", "spent");

    /** The heavy bar for this fight: scales with the arena's health multiplier, never
     *  below {@link #HEAVY}. */
    static float heavy() {
        // With a multiplier of 6 the bar is max(20, 60) = 60. At 2 or below it stays at 20.
        return Math.max(HEAVY, HEAVY * EmberArena.multiplier() / 2.0F);
    }

    /** Events waiting for the next drain. */
    private static final java.util.List<com.example.mymod.networking.EmberArenaFeedPacket.Event>
            PENDING = new java.util.ArrayList<>();

    /** Last art seen per champion ({@code ""} when idle). */
    private static final java.util.Map<java.util.UUID, String> ARTS = new java.util.HashMap<>();
    /** Last attacker (uuid string) and cause per victim, used to credit falls and counters. */
    private static final java.util.Map<java.util.UUID, String[]> LAST_BLOW = new java.util.HashMap<>();
    /** Bodies whose fall was already reported (one plate per body). */
    private static final java.util.Set<java.util.UUID> FALLEN = new java.util.HashSet<>();
    /** Bodies already reported as slowed. */
    private static final java.util.Set<java.util.UUID> SLOWED = new java.util.HashSet<>();

    /**
     * Resets all per-round state. nextId is not reset, so HOT ids keep rising across rounds while
     * bestId 0 means none yet this round.
     */
    static void clear() {
        PENDING.clear();
        ARTS.clear();
        LAST_BLOW.clear();
        FALLEN.clear();
        SLOWED.clear();
        SHIELDS.clear();
        BLOWS.clear();
        DOWNS.clear();
        bestScore = 0;
        bestId = 0;
        bestTick = Long.MIN_VALUE;
    }

    /** A hit landed on {@code victim}; remembers the attacker and reports it if heavy. */
    static void hit(LivingEntity victim, Entity attacker, int slot, String cause, float landed) {
        // The attacker is remembered even for light hits, so a later fall or counter credits
        // whoever struck last, whatever the damage.
        if (attacker != null) LAST_BLOW.put(victim.m_20148_(),
                new String[]{attacker.m_20148_().toString(), cause});
        // Only hits strictly above the bar count. A hit exactly at the bar is not heavy.
        if (landed <= heavy()) return;
        // Only weighted bodies feed the scoring window. Other heavy hits still get a plate.
        if (worth(victim) > 0) BLOWS.addLast(new Blow(victim.m_9236_().m_46467_(), landed));
        PENDING.add(new com.example.mymod.networking.EmberArenaFeedPacket.Event(
                com.example.mymod.networking.EmberArenaFeedPacket.Type.HIT, victim.m_19879_(),
                attacker == null ? -1 : attacker.m_19879_(), slot, landed, clip(cause)));
    }

    /** A champion fell; reported once per body. */
    static void fall(LivingEntity champ, Entity killer, int slot, String verb) {
        fall(champ, killer, slot, verb, false);
    }

    /** As {@link #fall(LivingEntity, Entity, int, String)}; {@code castKill} also feeds the
     *  hottest-moment score and adds a bonus to it. Without a killer the last blow's cause
     *  names the fall. */
    static void fall(LivingEntity champ, Entity killer, int slot, String verb, boolean castKill) {
        // Set.add is false on a repeat, so a second call for the same body adds no score and no
        // plate.
        if (!FALLEN.add(champ.m_20148_())) return;
        final int w = worth(champ);
        final long now = champ.m_9236_().m_46467_();
        if (w > 0) DOWNS.addLast(new Down(now, w,
                killer == null ? null : killer.m_20148_()));
        // A cast kill is scored even when the body has no weight.
        if (w > 0 || castKill) consider(now, castKill);
        // A fall is named after the last blow's cause only when there is no killer and no verb.
        // Otherwise it falls back to "melee".
        if (killer == null) {
            String[] blow = LAST_BLOW.get(champ.m_20148_());
            if (blow != null && verb == null) verb = blow[1];
        }
        PENDING.add(new com.example.mymod.networking.EmberArenaFeedPacket.Event(
                com.example.mymod.networking.EmberArenaFeedPacket.Type.FALL, champ.m_19879_(),
                killer == null ? -1 : killer.m_19879_(), slot, 0, clip(verb == null ? "melee" : verb)));
    }

    /** True the first time a body is slowed this round. */
    static boolean firstSlow(java.util.UUID id) {
        return SLOWED.add(id);
    }

    /** Request a replay of a hit. */
    static void replay(int victimId, int killerId, int total) {
        PENDING.add(new com.example.mymod.networking.EmberArenaFeedPacket.Event(
                com.example.mymod.networking.EmberArenaFeedPacket.Type.REPLAY,
                victimId, killerId, -1, total, ""));
    }

    /** Last reported shield value per champion. */
    private static final java.util.Map<java.util.UUID, Float> SHIELDS = new java.util.HashMap<>();
    /** Sliding window for the hottest-moment score, in ticks. */
    private static final int MOMENT = 60;

    /** Reports a champion's shield (absorption plus moon ward) when it changes by at
     *  least 0.25. */
    static void shield(LivingEntity champ) {
        float a = champ.m_6103_() + ChampionArts.moonWard(champ);
        Float prev = SHIELDS.get(champ.m_20148_());
        // Changes smaller than 0.25 are not reported.
        if (prev != null && Math.abs(prev - a) < 0.25F) return;
        // The first sight with no shield is stored silently as 0, so a shield that appears later
        // is still reported.
        if (prev == null && a <= 0) { SHIELDS.put(champ.m_20148_(), 0F); return; }
        SHIELDS.put(champ.m_20148_(), a);
        PENDING.add(new com.example.mymod.networking.EmberArenaFeedPacket.Event(
                com.example.mymod.networking.EmberArenaFeedPacket.Type.SHIELD, champ.m_19879_(),
                -1, -1, a, ""));
    }

    private static final java.util.Set<String> COUNTERABLE =
            java.util.Set.of("king_victory", "king_meteor", "king_cavalry",
                    "king_moon", "king_fox", "king_war_stomp", "king_heavy_leap",
                    "meteor", "cavalry", "war_stomp", "full_moon", "moon_rite", "barrage",
                    "five_arrows", "vault", "wheel", "sweep", "hook", "charge", "sun_leap",
                    "ride", "flurry", "plunge", "court", "noble");

    private static final class Blow {
        final long tick;
        final float weighed;
        Blow(long tick, float weighed) { this.tick = tick; this.weighed = weighed; }
    }
    private static final class Down {
        final long tick;
        final int weight;
        final java.util.UUID killer;
        Down(long tick, int weight, java.util.UUID killer) {
            this.tick = tick; this.weight = weight; this.killer = killer;
        }
    }
    /** Score weight of a body for the hottest moment: bosses and knights 60, champion
     *  legionnaires 40, everything else 0. */
    private static int worth(LivingEntity c) {
        if (c instanceof NewKingBossEntity || c instanceof ArenaKnightEntity
                || c instanceof ArenaGodforgerEntity) return 60;
        if (c instanceof OldKingdomLegionEntity og && og.isChampion()) return 40;
        return 0;
    }
    private static final java.util.ArrayDeque<Blow> BLOWS = new java.util.ArrayDeque<>();
    private static final java.util.ArrayDeque<Down> DOWNS = new java.util.ArrayDeque<>();
    private static float bestScore = 0;
    private static int bestId = 0;
    private static int nextId = 0;
    private static long bestTick = Long.MIN_VALUE;

    /** Scores the recent window; a new round best is reported as a HOT event. */
    private static void consider(long now, boolean castKill) {
        while (!BLOWS.isEmpty() && BLOWS.peekFirst().tick < now - MOMENT) BLOWS.pollFirst();
        while (!DOWNS.isEmpty() && DOWNS.peekFirst().tick < now - MOMENT) DOWNS.pollFirst();
        // Entries older than MOMENT ticks were dropped above; one exactly 60 ticks old stays. Each
        // heavy blow adds landed/8, so a 40-damage hit adds 5.
        float s = 0;
        for (Blow b : BLOWS) s += b.weighed / 8.0F;
        // a killer with more than one fall in the window earns half weight extra per repeat
        java.util.Map<java.util.UUID, Integer> killers = new java.util.HashMap<>();
        for (Down d : DOWNS) {
            s += d.weight;
            // merge returns the new count, so a repeat killer earns half weight extra. Two boss
            // falls by one killer score 60 + 60 + 30 = 150.
            if (d.killer != null && killers.merge(d.killer, 1, Integer::sum) > 1) s += d.weight * 0.5F;
        }
        // A cast kill adds a flat 15 on top of the window score.
        if (castKill) s += 15.0F;
        // Only a strict new best is reported. Ties are silent, and the 0 start means the first
        // positive score counts.
        if (s <= bestScore) return;
        bestScore = s;
        bestTick = now;
        // Pre-increment, so the first id is 1 and 0 keeps meaning "none".
        bestId = ++nextId;
        PENDING.add(new com.example.mymod.networking.EmberArenaFeedPacket.Event(
                com.example.mymod.networking.EmberArenaFeedPacket.Type.HOT, bestId, -1, -1, s, ""));
    }

    /** The round's hottest moment (id 0 = none yet). */
    static boolean hasBest() { return bestId > 0; }
    static int bestId() { return bestId; }
    static long bestTick() { return bestTick; }

    /** Slow motion began at the given level. */
    static void slow(int level) {
        PENDING.add(new com.example.mymod.networking.EmberArenaFeedPacket.Event(
                com.example.mymod.networking.EmberArenaFeedPacket.Type.SLOW, level, -1, -1, 0, ""));
    }

    /** Diffs a champion's current art against the last one seen: reports a counter when a
     *  counterable art was broken by a pin or stagger, tells the sponsors, and plates
     *  notable arts. */
    static void watch(LivingEntity champ, int slot) {
        String art = EmberArenaStats.skillOf(champ, champ.m_269291_().m_269264_());
        // put returns the previous art, which is null the first time a champion is seen.
        String prev = ARTS.put(champ.m_20148_(), art);
        // An unchanged art returns here, so sponsors and plates fire once per start, not on every
        // call.
        if (art.equals(prev)) return;
        // A counter needs the art just left to be counterable, the champion to pass m_6084_, and a
        // pin or stagger right now.
        if (prev != null && COUNTERABLE.contains(prev) && champ.m_6084_()
                && (DuelReads.pinned(champ) || DuelReads.staggered(champ))) {
            // A champion held by a sponsor gets no counter plate.
            if (!ArenaSponsors.held(champ)) {
                counter(champ, slot, prev);
            }
        }
        ArenaSponsors.artBegun(champ, slot, art);
        if (NOTABLE.contains(art)) PENDING.add(new com.example.mymod.networking.EmberArenaFeedPacket.Event(
                com.example.mymod.networking.EmberArenaFeedPacket.Type.ART, champ.m_19879_(),
                -1, slot, 0, art));
    }

    /** The last art a champion rode ({@code ""} idle). */
    static String artOf(LivingEntity champ) {
        String a = ARTS.get(champ.m_20148_());
        return a == null ? "" : a;
    }

    /** Two champions clashed; only reported while a fight is running. */
    static void clash(LivingEntity charger, LivingEntity sentinel, int sentinelSlot) {
        // Clash, counter and direct art plates are gated on a running fight. Hits, falls and
        // shields are not.
        if (!EmberArena.fighting()) return;
        PENDING.add(new com.example.mymod.networking.EmberArenaFeedPacket.Event(
                com.example.mymod.networking.EmberArenaFeedPacket.Type.ART,
                charger.m_19879_(), sentinel.m_19879_(),
                sentinelSlot, 0, "clash"));
    }

    /** A champion's art was broken; credits the last attacker, falling back to the last
     *  hurt-by mob. */
    static void counter(LivingEntity dead, int slot, String prevWill) {
        if (!EmberArena.fighting()) return;
        Entity striker = null;
        String[] blow = LAST_BLOW.get(dead.m_20148_());
        if (blow != null && dead.m_9236_() instanceof net.minecraft.server.level.ServerLevel sl) {
            // A malformed UUID string throws here. It is ignored, and the fallback below applies.
            try { striker = sl.m_8791_(java.util.UUID.fromString(blow[0])); }
            catch (IllegalArgumentException ignored) {}
        }
        // Falls back to m_21188_ when the last attacker cannot be found in this level.
        if (striker == null) striker = dead.m_21188_();
        LogUtils.getLogger()
                .info("ARENA COUNTER {} broken on {} by {}", prevWill, dead.m_19879_(),
                        striker == null ? "-" : striker.m_19879_());
        PENDING.add(new com.example.mymod.networking.EmberArenaFeedPacket.Event(
                com.example.mymod.networking.EmberArenaFeedPacket.Type.ART, dead.m_19879_(),
                striker == null ? -1 : striker.m_19879_(), slot, 0, clip("counter:" + prevWill)));
    }

    /** Reports an art directly; only while a fight is running. */
    static void art(LivingEntity striker, int slot, String art) {
        if (!EmberArena.fighting()) return;
        PENDING.add(new com.example.mymod.networking.EmberArenaFeedPacket.Event(
                com.example.mymod.networking.EmberArenaFeedPacket.Type.ART, striker.m_19879_(),
                -1, slot, 0, art));
    }

    /** A sponsor card landed. */
    static void sponsor(int slot, EmberArenaKinds.Sponsor which, int otherSlot,
                        LivingEntity champ) {
        // Both the sponsor's ordinal and its name are sent, so the receiver can use either.
        PENDING.add(new com.example.mymod.networking.EmberArenaFeedPacket.Event(
                com.example.mymod.networking.EmberArenaFeedPacket.Type.SPONSOR,
                champ == null ? -1 : champ.m_19879_(), otherSlot, slot,
                which.ordinal(), which.name()));
    }

    /** Drains the buffer (at most the latest 512 events) into a packet for the caller to
     *  deliver; null when empty. */
    static com.example.mymod.networking.EmberArenaFeedPacket drain() {
        if (PENDING.isEmpty()) return null;
        // Keeps only the newest 512. With 600 pending, events 88 to 599 are sent and the first 88
        // are dropped.
        final int N = 512;
        java.util.List<com.example.mymod.networking.EmberArenaFeedPacket.Event> out =
                java.util.List.copyOf(PENDING.size() > N
                        ? PENDING.subList(PENDING.size() - N, PENDING.size()) : PENDING);
        PENDING.clear();
        return new com.example.mymod.networking.EmberArenaFeedPacket(out);
    }

    private static String clip(String s) {
        // Null becomes "" and anything longer than 32 characters is cut to 32.
        return s == null ? "" : (s.length() > 32 ? s.substring(0, 32) : s);
    }
}
