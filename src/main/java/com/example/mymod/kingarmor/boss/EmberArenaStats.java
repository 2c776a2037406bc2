/*
 * Keeps per-row totals of damage dealt, damage taken, healing and kills for the fighters of an
 * arena fixture. begin builds the rows and the fighter-to-row index and sets live. record, shield,
 * death, ignite and healed update rows as combat events arrive, stop or clear end intake, and
 * packet snapshots the rows for sending. Damage with no direct attacker is credited first through
 * proxy weights installed by as(), then to the recorded igniter when it is fire damage. Skill
 * names come from skillOf, which label() can override while an action runs; all state is static
 * and shared across callers.
 */
package com.example.mymod.kingarmor.boss;

import com.example.mymod.kingarmor.relic.BlazingSunLeapHandler;
import com.example.mymod.networking.EmberArenaStatsPacket;
import com.example.mymod.prototype.ProtoArt;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.AbstractArrow;

/**
 * Per-fighter combat accounting for the arena. Unique units get their own
 * row; identical units share one row.
 */
public final class EmberArenaStats {
    /**
     * Rows in creation order: one per fighter of a unique unit, and one per side and unit pair for
     * non-unique units.
     */
    private static final List<Row> ROWS = new ArrayList<>();
    /**
     * Set by begin and cleared by stop and clear; ignite, shield and healed do nothing while it is
     * false.
     */
    private static boolean live;

    /**
     * Stats bucket for one unique fighter or for all fighters sharing a side and non-unique unit;
     * members and fallen hold their ids so packet can report how many still stand.
     */
    static final class Row {
        final EmberArenaKinds.Side side;
        final EmberArenaKinds.Unit unit;
        /**
         * Counts from 1 within each side and unit key; shared rows always use 0.
         */
        final int index; // instance number for unique units
        final Set<UUID> members = new HashSet<>();
        final Set<UUID> fallen = new HashSet<>();
        /**
         * Running totals; dealt is also broken down per skill in skills.
         */
        float dealt, taken, healed;
        int kills;
        /**
         * Skill key to damage dealt with it, summed by credit; packet sends only the six largest.
         */
        final Map<String, Float> skills = new HashMap<>();

        Row(EmberArenaKinds.Side side, EmberArenaKinds.Unit unit, int index) {
            this.side = side;
            this.unit = unit;
            this.index = index;
        }
    }

    private static final class Fire {
        final UUID by;
        final String skill;
        final long until;

        Fire(UUID by, String skill, long until) {
            this.by = by;
            this.skill = skill;
            this.until = until;
        }
    }

    /* Who set each burning fighter alight, with the skill used and the game
     * tick until which burn damage is credited to them. */
    private static final Map<UUID, Fire> FIRES = new HashMap<>();

    /* While set, damage without a direct attacker is split among these
     * "uuid|skill" keys in proportion to their weights. */
    private static Map<String, Float> proxy;

    /* Fighter UUID to its stats row, rebuilt when a fixture begins. */
    private static final Map<UUID, Row> BY_UNIT = new HashMap<>();

    /* Skill key forced for every attack made inside label(). */
    private static String override;

    /**
     * The previous override is restored in finally, so nested labels unwind in order and an
     * exception inside action does not leave the key set.
     */
    public static void label(String skillKey, Runnable action) {
        String prev = override;
        override = skillKey;
        try {
            action.run();
        } finally {
            override = prev;
        }
    }

    /**
     * The three lists are read in parallel by index, and a null fighter id skips that position.
     * Two unique fighters of the same side and unit get rows with index 1 and 2, while three
     * fighters of a non-unique unit share one row with index 0 and three members.
     */
    static void begin(List<UUID> fighters,
                      List<EmberArenaKinds.Side> sides,
                      List<EmberArenaKinds.Unit> units) {
        ROWS.clear();
        BY_UNIT.clear();
        FIRES.clear();
        live = true;
        Map<String, Row> shared = new HashMap<>();
        Map<String, Integer> counters = new HashMap<>();
        for (int i = 0; i < fighters.size(); i++) {
            UUID id = fighters.get(i);
            if (id == null) {
                continue;
            }
            EmberArenaKinds.Side side = sides.get(i);
            EmberArenaKinds.Unit unit = units.get(i);
            Row row;
            if (unit.unique) {
                // merge yields 1 for the first fighter under this key and one more for each later
                // one.
                int idx = counters.merge(side + ":" + unit, 1, Integer::sum);
                row = new Row(side, unit, idx);
                ROWS.add(row);
            } else {
                // computeIfAbsent adds the shared row to ROWS only once, for the first fighter
                // under the key.
                row = shared.computeIfAbsent(side + ":" + unit, key -> {
                    Row created = new Row(side, unit, 0);
                    ROWS.add(created);
                    return created;
                });
            }
            row.members.add(id);
            BY_UNIT.put(id, row);
        }
    }

    /**
     * Unlike stop, this also discards all rows, so empty() becomes true and packet() carries no
     * rows.
     */
    static void clear() {
        ROWS.clear();
        BY_UNIT.clear();
        FIRES.clear();
        live = false;
    }

    /** Remembers who set the victim on fire so burn damage can be credited
     * to them until shortly after the fire is expected to go out. */
    public static void ignite(LivingEntity victim, LivingEntity source) {
        // Only fighters registered by begin are tracked, and an ignition with no source is
        // dropped.
        if (!live || source == null || !BY_UNIT.containsKey(victim.m_20148_())) {
            return;
        }
        // Credit lasts at least 40 ticks from the victim's m_20094_() value, plus a 20-tick grace.
        // At tick 1000 with a value of 10, until is 1000 + 40 + 20 = 1060.
        long during = Math.max(40, victim.m_20094_());
        long until = victim.m_9236_().m_46467_() + during + 20L;
        // The skill is resolved at ignition, so later burn ticks keep crediting it even after the
        // igniter's active skill changes.
        FIRES.put(victim.m_20148_(), new Fire(source.m_20148_(),
            skillOf(source, source.m_269291_().m_269264_()), until));
    }

    static void shield(LivingEntity victim, DamageSource source,
                       float blocked) {
        // Passing hpBefore 0 makes the health part of record's sum min(0, current), which is 0 for
        // a non-negative current value. Blocking 5 then adds 5 to taken and to the attacker's
        // dealt.
        if (live && blocked > 0) {
            record(victim, source, 0f, blocked);
        }
    }

    /**
     * Ends intake for ignite, shield and healed but keeps the rows, so packet can still report
     * them.
     */
    static void stop() {
        live = false;
    }

    /** Death damage overkills by hundreds, which must score only the hit
     * points the victim actually had. */
    static void record(LivingEntity victim, DamageSource source,
                       float hpBefore, float absorbed) {
        Row row = BY_UNIT.get(victim.m_20148_());
        if (row == null) {
            return;
        }
        // Only the smaller of hpBefore and the victim's current m_21223_() value is scored, plus
        // any positive absorbed amount, so damage beyond that cap never reaches the totals.
        float amount = Math.min(hpBefore, victim.m_21223_()) +
            Math.max(0f, absorbed);
        if (amount <= 0) {
            return;
        }
        row.taken += amount;
        // Attribution runs in order: direct attacker, then proxy weights, then a recorded fire
        // igniter. Damage matching none still counts in taken but is credited to nobody.
        var by = source.m_7639_();
        if (by != null) {
            String key = skillOf(by, source);
            credit(row, by.m_20148_(), key, amount);
            feed(victim, row, by.m_20148_(), key, amount);
        } else if (proxy != null) {
            // Weights need not sum to 1; each key gets amount times its share of the total. With
            // weights 3 and 1 and an amount of 8, the shares are 6 and 2. A non-positive total
            // credits nobody.
            float total = 0f;
            for (float w : proxy.values()) {
                total += w;
            }
            if (total <= 0) {
                return;
            }
            String top = null;
            float best = -1f;
            for (var e : proxy.entrySet()) {
                // The key is split at the first bar into uuid and skill, and a key without a bar
                // credits the melee skill.
                String[] part = e.getKey().split("\\|", 2);
                credit(row, UUID.fromString(part[0]),
                    part.length > 1 ? part[1] : "melee",
                    amount * e.getValue() / total);
                // The heaviest weight (the first seen on a tie) gets the single feed line for the
                // full amount, while the credit above stays split.
                if (e.getValue() > best) {
                    best = e.getValue();
                    top = e.getKey();
                }
            }
            if (top != null) {
                String[] part = top.split("\\|", 2);
                feed(victim, row, UUID.fromString(part[0]),
                    part.length > 1 ? part[1] : "melee", amount);
            }
        } else {
            Fire fire = burner(victim, source);
            if (fire != null) {
                credit(row, fire.by, fire.skill, amount);
                feed(victim, row, fire.by, fire.skill, amount);
            }
        }
    }

    /** Per-event feed line: who hit whom, by what, for how much. */
    private static void feed(LivingEntity victim, Row row, UUID attacker,
                             String skill, float amount) {
        // Feed lines appear only for hits by a registered fighter on the opposing side; friendly
        // fire still counts in taken but is not shown.
        Row a = BY_UNIT.get(attacker);
        if (a == null || a.side == row.side) {
            return;
        }
        // The attacker entity is looked up only on a server level; otherwise null is passed to the
        // feed.
        var level = victim.m_9236_() instanceof ServerLevel server
            ? server.m_8791_(attacker) : null;
        EmberArenaFeed.hit(victim, level, a.side.ordinal(), skill, amount);
    }

    /* Fire damage is credited to the recorded igniter while the recorded
     * fire lasts. */
    private static Fire burner(LivingEntity victim, DamageSource source) {
        // Non-fire damage never goes to the igniter, and an expired record yields null but is left
        // in FIRES.
        if (!source.m_269533_(DamageTypeTags.f_268745_)) {
            return null;
        }
        Fire fire = FIRES.get(victim.m_20148_());
        return fire == null || victim.m_9236_().m_46467_() > fire.until
            ? null : fire;
    }

    private static void credit(Row row, UUID attacker, String skill,
                               float amount) {
        // Only registered attackers on the other side get credit, so self and ally damage adds
        // nothing to dealt or skills.
        Row src = BY_UNIT.get(attacker);
        if (src == null || src.side == row.side) {
            return;
        }
        if (amount <= 0) {
            return;
        }
        src.dealt += amount;
        src.skills.merge(skill, amount, Float::sum);
    }

    /**
     * Records the death as not chosen.
     */
    static void death(LivingEntity victim, DamageSource source) {
        death(victim, source, false);
    }

    /**
     * Killer resolution mirrors record: direct attacker, else the uuid of the highest proxy
     * weight, else the fire igniter. A kill counts only for a registered killer on the opposing
     * side, otherwise the feed gets side -1. The victim joins fallen even when no kill is
     * credited.
     */
    static void death(LivingEntity victim, DamageSource source, boolean chosen) {
        Row row = BY_UNIT.get(victim.m_20148_());
        if (row == null) {
            return;
        }
        row.fallen.add(victim.m_20148_());
        var by = source.m_7639_();
        UUID killer = by == null ? null : by.m_20148_();
        if (killer == null && proxy != null) {
            killer = proxy.entrySet().stream()
                .max(Map.Entry.comparingByValue())
                .map(e -> UUID.fromString(e.getKey().split("\\|", 2)[0]))
                .orElse(null);
        }
        if (killer == null) {
            Fire fire = burner(victim, source);
            if (fire != null) {
                killer = fire.by;
            }
        }
        Row killerRow = killer == null ? null : BY_UNIT.get(killer);
        if (killerRow != null && killerRow.side != row.side) {
            killerRow.kills++;
        }
        boolean credited = killerRow != null &&
            killerRow.side != row.side;
        Entity slayer = null;
        if (credited && victim.m_9236_() instanceof ServerLevel server) {
            slayer = server.m_8791_(killer);
        }
        String skill = null;
        // The skill comes from the damage only when the direct attacker is the killer; proxy kills
        // report war_stomp and fire kills the igniter's recorded skill.
        if (credited && by != null && by.m_20148_().equals(killer)) {
            skill = skillOf(by, source);
        } else if (credited && proxy != null) {
            /* Kills made through proxy damage are reported as the war stomp. */
            skill = "war_stomp";
        } else if (credited) {
            Fire fire = burner(victim, source);
            if (fire != null) {
                skill = fire.skill;
            }
        }
        EmberArenaFeed.fall(victim, slayer,
            credited ? killerRow.side.ordinal() : -1, skill, chosen);
    }

    /**
     * Checks run in a fixed priority: label() override, godforger art, champion cast, then meteor,
     * cavalry, sun leap, knight charge, and the king's war stomp or duel move, then arrow, falling
     * back to melee. The first match wins, so a knight with cavalry active reports cavalry, not
     * its charge.
     */
    static String skillOf(Entity by, DamageSource src) {
        if (override != null) {
            return override;
        }
        if (by instanceof LivingEntity living) {
            if (living instanceof ArenaGodforgerEntity god &&
                god.art() != ProtoArt.NONE) {
                return "godforger_" + god.art().name().toLowerCase(
                    Locale.ROOT);
            }
            /* Name the active champion cast by its class name. */
            var cast = NewKingChampionAbilityRuntime.activeCast(living);
            if (cast != null) {
                // The text after the last $ is the nested cast class's simple name; the full name
                // is passed too for substring matches.
                String n = cast.getClass().getName();
                String art = castKey(
                    n.substring(n.lastIndexOf('$') + 1), n);
                if (art != null) {
                    return art;
                }
            }
            if (DungeonMeteorFallAbility.isActive(living)) {
                return "meteor";
            }
            if (IronCavalryHandler.isActive(living)) {
                return "cavalry";
            }
            if (BlazingSunLeapHandler.isActive(living)) {
                return "sun_leap";
            }
            if (living instanceof ArenaKnightEntity knight) {
                String charge = ArenaKnightBrain.skillKey(knight);
                if (charge != null) {
                    return charge;
                }
            }
            if (living instanceof NewKingBossEntity king) {
                if (NewKingWarStompAbility.isActive(king)) {
                    return "war_stomp";
                }
                RoyalDuelMove move = LoneKingAbilityDirector
                    .currentMove(king);
                if (move != RoyalDuelMove.NONE) {
                    return "king_" + move.name().toLowerCase(
                        Locale.ROOT);
                }
            }
        }
        if (src.m_7640_() instanceof AbstractArrow) {
            return "arrow";
        }
        return "melee";
    }

    /** Maps a cast class name to its stats key, or null when it has none. */
    private static String castKey(String n, String full) {
        // These substring checks on the full name run before the simple-name switch, so any class
        // whose name contains them maps here whatever its simple name is.
        if (full.contains("ImperialBarrage")) {
            return "barrage";
        }
        if (full.contains("RamArt")) {
            return "ram";
        }
        if (full.contains("FoxfireRainArt")) {
            return "foxfire_rain";
        }
        if (full.contains("WaningMoonArt")) {
            return "waning_moon";
        }
        return switch (n) {
            case "ShadowDashCast" -> "shadow";
            case "FoxParryCast" -> "parry";
            case "FoxEscapeCast" -> "escape";
            case "BraceCast" -> "shield_bash";
            case "BlinkAssaultCast" -> "five_arrows";
            case "ChargeCast" -> "charge";
            case "ZigCast" -> "zigzag";
            case "Vault", "VaultBase" -> "vault";
            case "FullMoonCast" -> "full_moon";
            case "MoonRiteCast" -> "moon_rite";
            case "MirrorCast" -> "mirror";
            case "MoonStepCast" -> "moon_step";
            case "WheelCast" -> "wheel";
            case "RallyLeapCast" -> "rally_leap";
            case "SweepCast" -> "sweep";
            case "InterceptCast" -> "intercept";
            case "HookCast" -> "hook";
            default -> null;
        };
    }

    /**
     * Each row sends its top six skills by damage, highest first, and alive as members minus
     * fallen. Rows are ordered by side ordinal, then by dealt, highest first, within a side.
     */
    static EmberArenaStatsPacket packet() {
        List<EmberArenaStatsPacket.RowView> out = new ArrayList<>();
        for (Row r : ROWS) {
            List<EmberArenaStatsPacket.SkillView> skills = r.skills.entrySet()
                .stream().sorted(Map.Entry.<String, Float>comparingByValue()
                    .reversed()).limit(6)
                .map(e -> new EmberArenaStatsPacket.SkillView(e.getKey(),
                    e.getValue())).toList();
            out.add(new EmberArenaStatsPacket.RowView(r.side.ordinal(),
                r.unit.ordinal(), r.index, r.members.size(),
                r.members.size() - r.fallen.size(), r.dealt, r.taken,
                r.healed, r.kills, skills));
        }
        out.sort(Comparator.comparingInt(EmberArenaStatsPacket.RowView::side)
            .thenComparing(Comparator.comparingDouble(
                EmberArenaStatsPacket.RowView::dealt).reversed()));
        return new EmberArenaStatsPacket(out);
    }

    /**
     * True before any begin, after clear(), and when begin received only null fighters.
     */
    static boolean empty() {
        return ROWS.isEmpty();
    }

    /**
     * Heals are ignored while not live or for non-fighters; the amount is added as given, with no
     * cap.
     */
    static void healed(UUID beneficiary, float amount) {
        if (!live || beneficiary == null) {
            return;
        }
        Row row = BY_UNIT.get(beneficiary);
        if (row != null) {
            row.healed += amount;
        }
    }

    /** Runs the action with unattributed damage split across the given
     * proxy weights, then restores the previous ones. */
    static void as(Map<String, Float> support, Runnable action) {
        // The previous weights come back in finally, so nested calls unwind in order and an
        // exception leaves no stale proxy.
        var previous = proxy;
        proxy = support;
        try {
            action.run();
        } finally {
            proxy = previous;
        }
    }

    private EmberArenaStats() { }
}
