/*
 * Client-side match commentary that picks commentary line ids and placeholder maps, then hands
 * them to ArenaCommentary.say with a priority number. Other client code drives it through static
 * hooks such as stage, countdown, fall, hit, counter, clash, art and the sponsor and gaze
 * callbacks, while onClientTick fires timed lines for the current stage. Every line starts from
 * base(), which also sets ArenaCommentary.variant, so series that need three wins switch to ".bo5"
 * lines. The hooks share static state: stage() resets SAID and stageKey so at() speaks each timed
 * cue once per stage and round, countdown() resets the per-bout counters that fall(), alive() and
 * bell() read, and sponsor() stores fatherCoach for landed(). Living counts and health come from
 * EmberArenaClient.state matched against entities in the client world, skipping ids already in
 * FALLEN.
 */
package com.example.mymod.kingarmor.boss.client.arena;

import com.example.mymod.kingarmor.boss.ArenaBell;
import com.example.mymod.kingarmor.boss.ArenaDrawTimeline;
import com.example.mymod.kingarmor.boss.EmberArenaKinds;
import com.example.mymod.kingarmor.boss.EmberArenaKinds.Finish;
import com.example.mymod.kingarmor.boss.EmberArenaKinds.Side;
import com.example.mymod.kingarmor.boss.EmberArenaKinds.Sponsor;
import com.example.mymod.kingarmor.boss.EmberArenaKinds.State;
import com.example.mymod.kingarmor.boss.EmberArenaKinds.Unit;
import com.example.mymod.networking.EmberArenaFansPacket;
import com.example.mymod.networking.EmberArenaStatePacket;
import com.example.mymod.networking.EmberTournamentPacket;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * 客户端赛事解说：按阶段、赛中事件与赞助挑选台词，交给 ArenaCommentary 播出。
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
public final class ArenaCast {

    /**
     * Random source for the coin flips in fall(), hit() and the single-unit coach line in draw().
     */
    private static final RandomSource R = RandomSource.m_216327_();
    /**
     * Holds stageKey + ":" + cue keys that at() has already fired. It is emptied on every stage()
     * call, so the same cue can fire again in a later stage or round.
     */
    private static final Set<String> SAID = new HashSet<>();
    /**
     * Holds "stage:round" and prefixes every at() key. debug() shows it.
     */
    private static String stageKey = "";

    private ArenaCast() {}

    /**
     * Most hooks bail out through this check. stage(), ended() and ascendantReset() do not call
     * it, and fall() records the victim before calling it.
     */
    private static boolean on() {
        return ArenaSeries.active();
    }

    private static String side(Side s) {
        return ArenaBroadcast.sideName(s).getString();
    }

    private static Side other(Side s) {
        return s == Side.LEFT ? Side.RIGHT : Side.LEFT;
    }

    /**
     * floorMod wraps out-of-range ordinals instead of throwing. With N unit kinds, -1 maps to N-1
     * and N+2 maps to 2.
     */
    private static String unitName(int ordinal) {
        return I18n.m_118938_(Unit.values()[Math.floorMod(ordinal, Unit.values().length)].key(), new Object[0]);
    }

    private static String list(List<Integer> ids) {
        // The joiner is the ideographic comma when the client language code starts with "zh", and
        // ", " otherwise. An empty id list yields an empty string.
        boolean zh = Minecraft.m_91087_().m_91102_().m_264236_().startsWith("zh");
        List<String> names = new ArrayList<>();
        for (Integer id : ids) {
            names.add(unitName(id));
        }
        return String.join(zh ? "、" : ", ", names);
    }

    /** 台词的公共占位：left、right，以及局次、规则与倍率。 */
    private static Map<String, String> base(EmberTournamentPacket st) {
        // 需三胜的赛制改用 .bo5 版台词
        ArenaCommentary.variant = st != null && st.winsNeeded() >= 3 ? ".bo5" : "";
        // Every line can use left and right. round, rule and mult are only added when a tournament
        // state exists.
        Map<String, String> m = new HashMap<>();
        m.put("left", side(Side.LEFT));
        m.put("right", side(Side.RIGHT));
        if (st != null) {
            EmberTournamentPacket.RoundRule rule = ArenaSeries.rule(st, st.round());
            m.put("round", ArenaSeries.ordinal(st.round()).getString());
            m.put("rule", ArenaSeries.ruleText(rule).getString());
            // mult is the current round rule's damage value written out with String.valueOf.
            m.put("mult", String.valueOf(rule.damage()));
        }
        return m;
    }

    /** 名字：两边有同种兵时要带上队名。 */
    private static String who(EmberArenaStatePacket.UnitView u) {
        if (u == null) return "";
        String name = ArenaBroadcast.name(u).getString();
        EmberArenaStatePacket st = EmberArenaClient.state;
        if (st == null) return name;
        // Compares the raw side int of each unit view. A name only gets the team suffix when the
        // opposite side fields the same unit kind, so two same-kind units on one side stay
        // unqualified.
        boolean dup = st.units().stream().anyMatch(v -> v.side() != u.side() && v.unit() == u.unit());
        return dup ? Component.m_237110_("gui.fantasyweapons.ember_arena.broadcast.of_side", new Object[]{side(ArenaBroadcast.side(u)), name}).getString() : name;
    }

    private static Map<String, String> with(Map<String, String> base, String... kv) {
        Map<String, String> r = new HashMap<>(base);
        // Reads the arguments as key/value pairs on a copy, so the shared base map is never
        // changed. A trailing key with no value is ignored, and later pairs overwrite earlier ones
        // and base entries.
        for (int i = 0; i + 1 < kv.length; i += 2) r.put(kv[i], kv[i + 1]);
        return r;
    }

    /** 换阶段：清掉去重记录，并播该阶段开头的台词。 */
    static void stage(EmberTournamentPacket st, boolean seekedLive) {
        // The commentary file is opened first when joining live after a seek, so the lines spoken
        // below reach it.
        if (seekedLive) ArenaCommentary.openFile();
        SAID.clear();
        // Rebuilt before anything is said, so at() keys from the previous stage can no longer
        // block cues in this one.
        stageKey = st.stage() + ":" + st.round();
        // Only these three stages speak immediately. OPENING, DRAW and BOUT lines are driven by
        // tick timing in onClientTick.
        switch (st.stage()) {
            case AFTER -> after(st);
            case INTERMISSION -> ArenaCommentary.say("crowd.cam", 0, base(st));
            case CLOSING -> closing(st);
            default -> {
            }
        }
    }

    /** 赛事结束：合上台词日志。 */
    static void ended() {
        ArenaCommentary.closeFile();
    }

    /** 加时开始时叫一声。 */
    static void overtime() {
        if (!on()) return;
        // Priority 3, the highest level this class uses.
        ArenaCommentary.say("live.overtime", 3, base(ArenaSeries.state()));
    }

    /**
     * Falls in the current bout, reset by countdown(). A value of 1 triggers the first-blood line.
     */
    private static int falls;
    /**
     * Lets the clutch line play at most once per bout.
     */
    private static boolean clutchSaid;
    /**
     * Killer entity id mapped to the times of its recent kills. fall() prunes it to a 10-second
     * window to detect double and triple kills.
     */
    private static final Map<Integer, List<Long>> KILLS = new HashMap<>();
    /**
     * Last time each art was announced. art() keys it by the bare art name and counter() by
     * "counter:" + art, so the two cooldowns never collide.
     */
    private static final Map<String, Long> ART_AT = new HashMap<>();
    /**
     * Last time of any art line and of any heavy-hit line, used as global cooldowns.
     */
    private static long artAt, heavyAt;
    /**
     * Previous plate-clock reading seen by bell(). NaN means no reading has been taken yet this
     * bout.
     */
    private static double lastBell = Double.NaN;

    /** 开打前的倒数：重置本局的统计，并按比分播局势。 */
    static void countdown() {
        // Runs before each bout and clears every per-bout counter, so streaks, falls and time
        // calls never carry over from the previous bout.
        if (!on()) return;
        EmberTournamentPacket st = ArenaSeries.state();
        falls = 0;
        clutchSaid = false;
        KILLS.clear();
        FALLEN.clear();
        lastBell = Double.NaN;
        Map<String, String> b = base(st);
        int need = st.winsNeeded();
        // Checked in order: 0-0 opens the series. A tie one win short of victory is the decider.
        // Any other tie is level. Otherwise the leader gets "lead" when one win away and "ahead"
        // when not. With winsNeeded 3, 2-1 gives "lead" and 1-0 gives "ahead".
        if (st.winsLeft() == 0 && st.winsRight() == 0) {
            ArenaCommentary.say("bout.context.first", 2, b);
        } else if (st.winsLeft() == st.winsRight() && st.winsLeft() == need - 1) {
            ArenaCommentary.say("bout.context.decider", 2, b);
        } else if (st.winsLeft() == st.winsRight()) {
            ArenaCommentary.say("bout.context.level", 2, b);
        } else {
            Side lead = st.winsLeft() > st.winsRight() ? Side.LEFT : Side.RIGHT;
            boolean hard = Math.max(st.winsLeft(), st.winsRight()) == need - 1;
            ArenaCommentary.say(hard ? "bout.context.lead" : "bout.context.ahead", 2,
                    with(b, "lead", side(lead), "trail", side(other(lead))));
        }
    }

    /** 开打信号。 */
    static void fight() {
        if (on()) ArenaCommentary.say("bout.fight", 3, base(ArenaSeries.state()));
    }

    /** 回放开始时的口播。 */
    static void replay() {
        if (on()) ArenaCommentary.say("replay", 2, base(ArenaSeries.state()));
    }

    /** 本局已倒下的单位，按实体 id 记着。 */
    private static final Set<Integer> FALLEN = new HashSet<>();
    /**
     * Last times of counter and clash lines, used as the 5-second and 15-second global cooldowns.
     */
    private static long counterAt, clashAt;
    /** 父神赞助方，落地时再播其教练台词。 */
    private static String fatherCoach;
    /** 登神者隐去的台词本轮只播一次。 */
    private static boolean saidHiding;

    /** 有单位倒下：首杀、连杀、终结与孤军的播报。 */
    static void fall(int victim, int killer) {
        // Recorded before the on() check, so living counts stay correct even while commentary is
        // off.
        FALLEN.add(victim);
        if (!on()) return;
        EmberTournamentPacket st = ArenaSeries.state();
        EmberArenaStatePacket.UnitView v = ArenaBroadcast.view(victim);
        if (v == null) return;
        EmberArenaStatePacket.UnitView k = ArenaBroadcast.view(killer);
        Side side = ArenaBroadcast.side(v);
        // count is read after the victim was added to FALLEN, so it is the number of survivors on
        // the victim's side.
        Map<String, String> b0 = with(base(st),
                "victim", who(v),
                "killer", k == null ? "?" : who(k),
                "side", side(side),
                "count", String.valueOf(alive(side)));
        falls++;
        long now = Util.m_137550_();
        int streak = 0;
        // A negative killer means nobody gets credit, so streak stays 0 and no kill log is
        // created.
        if (killer >= 0) {
            List<Long> log = KILLS.computeIfAbsent(killer, x -> new ArrayList<>());
            // Kills older than 10,000 ms are dropped before the new one is added. Kills at 0 s, 4
            // s and 9 s give a size of 3 (triple). A kill at 15 s after those keeps only the 9 s
            // one, giving a size of 2 (double).
            log.removeIf(t -> now - t > 10000);
            log.add(now);
            streak = log.size();
        }
        Unit vu = ArenaBroadcast.unit(v);
        // The first match wins: a wiped-out side gets live.finish and returns early, skipping the
        // clutch check. Then first blood, triple, double, king, a coin flip for unique kinds, and
        // finally the generic fall line.
        if (alive(side) == 0) {
            ArenaCommentary.say("live.finish", 3, b0);
            return;
        } else if (falls == 1) {
            ArenaCommentary.say("live.firstblood", 2, b0);
        } else if (streak >= 3) {
            ArenaCommentary.say("live.triple", 2, b0);
        } else if (streak == 2) {
            ArenaCommentary.say("live.double", 2, b0);
        } else if (vu == Unit.KING) {
            ArenaCommentary.say("live.fall.king", 2, b0);
        } else if (vu.unique && R.m_188499_()) {
            // Unique kinds use an id built from the lowercased enum name, tried on half of their
            // falls.
            ArenaCommentary.say("live.fall." + vu.name().toLowerCase(Locale.ROOT), 1, b0);
        } else {
            ArenaCommentary.say("live.fall", 1, b0);
        }
        // The first side found with exactly one living unit facing three or more triggers the
        // clutch line once per bout.
        if (!clutchSaid) {
            for (Side s : Side.values()) {
                if (alive(s) == 1 && alive(other(s)) >= 3) {
                    clutchSaid = true;
                    LivingEntity lone = loneOf(s);
                    // If the lone entity or its view cannot be found, the side name stands in for
                    // the unit.
                    EmberArenaStatePacket.UnitView lu = lone == null ? null : ArenaBroadcast.view(lone.m_19879_());
                    ArenaCommentary.say("live.clutch", 2,
                            with(b0, "side", side(s), "count", String.valueOf(alive(other(s))),
                                    "unit", lu == null ? side(s) : who(lu)));
                }
            }
        }
    }

    /** 大额伤害：超过随伤害倍率升高的门槛才有机会点名。 */
    static void hit(float dealt) {
        if (!on()) return;
        // The threshold is 50 until the multiplier passes 2, then grows with it. A multiplier of 2
        // gives 50 and a multiplier of 6 gives 150.
        float line = 50f * Math.max(1f, ArenaBroadcast.blowMultiplier() / 2f);
        if (dealt < line) return;
        long now = Util.m_137550_();
        // Needs a 12-second gap, a random roll of at most 0.35 and idle commentary. heavyAt only
        // moves when the line is actually spoken.
        if (now - heavyAt < 12000 || R.m_188501_() > 0.35f || ArenaCommentary.busy()) return;
        heavyAt = now;
        ArenaCommentary.say("live.heavy", 0,
                with(base(ArenaSeries.state()), "n", String.valueOf(Math.round(dealt))));
    }

    /** 反制口播：有专属台词就用专属的，带总冷却和每种反制的冷却。 */
    static void counter(int victim, int source, String art) {
        if (!on()) return;
        long now = Util.m_137550_();
        Long lastArt = ART_AT.get("counter:" + art);
        // A 5-second gap across all counters and a 20-second gap per art. The null check lets an
        // art's first counter through.
        if (now - counterAt < 5000 || lastArt != null && now - lastArt < 20000) return;
        // Runs before the timestamps are written, so a skipped sourceless snipe uses up no
        // cooldown.
        if (art.equals("snipe") && source < 0) return;
        counterAt = now;
        ART_AT.put("counter:" + art, now);
        EmberArenaStatePacket.UnitView vv = ArenaBroadcast.view(victim);
        EmberArenaStatePacket.UnitView sv = source < 0 ? null : ArenaBroadcast.view(source);
        String id = "live.counter." + art;
        // Prefers an art-specific line. Without one, it uses the nobody variant when the source is
        // unknown and the generic counter line otherwise.
        ArenaCommentary.say(ArenaCommentary.has(id) ? id : sv == null ? "live.counter.nobody" : "live.counter",
                2,
                with(base(ArenaSeries.state()),
                        "unit", vv == null ? "" : who(vv),
                        "killer", sv == null ? "" : who(sv),
                        "art", ArenaInk.skillName(art).getString()));
    }

    /** 双方招式相撞。 */
    static void clash(int a, int b) {
        if (!on()) return;
        long now = Util.m_137550_();
        // A 15-second gap, and skipped while commentary is busy. No per-pair cooldown exists.
        if (now - clashAt < 15000 || ArenaCommentary.busy()) return;
        clashAt = now;
        EmberArenaStatePacket.UnitView av = ArenaBroadcast.view(a);
        EmberArenaStatePacket.UnitView bv = ArenaBroadcast.view(b);
        ArenaCommentary.say("live.clash", 1,
                with(base(ArenaSeries.state()),
                        "unit", av == null ? "" : who(av),
                        "killer", bv == null ? "" : who(bv)));
    }

    /** 技能起手：有台词的技能才播，带总冷却和同一技能的冷却。 */
    static void art(int unit, String art) {
        // Arts without a live.art entry are dropped before any cooldown is touched.
        if (!on() || !ArenaCommentary.has("live.art." + art)) return;
        long now = Util.m_137550_();
        Long lastSame = ART_AT.get(art);
        // A 6-second gap across all arts and 15 seconds per art. Both stamps are written only when
        // the line plays.
        if (now - artAt < 6000 || lastSame != null && now - lastSame < 15000) return;
        artAt = now;
        ART_AT.put(art, now);
        EmberArenaStatePacket.UnitView v = ArenaBroadcast.view(unit);
        ArenaCommentary.say("live.art." + art, 1,
                with(base(ArenaSeries.state()), "unit", v == null ? "" : who(v)));
    }

    /**
     * Counts the units of one side that are not in FALLEN and resolve to a living LivingEntity in
     * the client world. Returns 0 when there is no arena state or world.
     */
    private static int alive(Side side) {
        EmberArenaStatePacket st = EmberArenaClient.state;
        var mc = Minecraft.m_91087_();
        if (st == null || mc.f_91073_ == null) return 0;
        int n = 0;
        for (EmberArenaStatePacket.UnitView u : st.units()) {
            // The view's side is an int, so it is compared with the enum ordinal.
            if (u.side() != side.ordinal() || FALLEN.contains(u.entityId())) continue;
            if (mc.f_91073_.m_6815_(u.entityId()) instanceof LivingEntity le && le.m_6084_()) n++;
        }
        return n;
    }

    /**
     * Returns the first living, unfallen unit of the side. Callers use it when alive() is 1, so
     * that unit is the lone survivor.
     */
    private static LivingEntity loneOf(Side side) {
        EmberArenaStatePacket st = EmberArenaClient.state;
        var mc = Minecraft.m_91087_();
        if (st == null || mc.f_91073_ == null) return null;
        for (EmberArenaStatePacket.UnitView u : st.units()) {
            if (u.side() != side.ordinal() || FALLEN.contains(u.entityId())) continue;
            if (mc.f_91073_.m_6815_(u.entityId()) instanceof LivingEntity le && le.m_6084_()) return le;
        }
        return null;
    }

    /**
     * Sums each living, unfallen unit's maximum health (the same value landed() uses) into max and
     * two further entity health readings into hp, then ArenaBell.share turns the pair into that
     * side's share.
     */
    private static float share(Side side) {
        EmberArenaStatePacket st = EmberArenaClient.state;
        var mc = Minecraft.m_91087_();
        if (st == null || mc.f_91073_ == null) return 0;
        float max = 0, hp = 0;
        for (EmberArenaStatePacket.UnitView u : st.units()) {
            if (u.side() != side.ordinal() || FALLEN.contains(u.entityId())) continue;
            if (mc.f_91073_.m_6815_(u.entityId()) instanceof LivingEntity le && le.m_6084_()) {
                max += le.m_21233_();
                hp += le.m_21223_() + le.m_6103_();
            }
        }
        return ArenaBell.share(hp, max);
    }

    /** 当前局面领先方，按存活数与血量份额交给 ArenaBell.call 判定。 */
    private static Side leading() {
        // Only a winner of 1 maps to RIGHT. Any other result, including a tie, is read as LEFT.
        return ArenaBell.call(alive(Side.LEFT), alive(Side.RIGHT),
                share(Side.LEFT), share(Side.RIGHT)).winner() == 1 ? Side.RIGHT : Side.LEFT;
    }

    private static void after(EmberTournamentPacket st) {
        // Reports on the newest record only. With no records there is nothing to say.
        if (st.records().isEmpty()) return;
        EmberTournamentPacket.RoundView rec = st.records().get(st.records().size() - 1);
        if (rec.winner() != 0 && rec.winner() != 1) return; // 没有胜方就不报
        Side w = rec.winner() == 0 ? Side.LEFT : Side.RIGHT;
        Map<String, String> b = with(base(st),
                "side", side(w),
                "round", ArenaSeries.ordinal(rec.round()).getString());
        ArenaCommentary.say("after.win", 3, b);
        // Survivors are counted live when the AFTER stage starts, not taken from the record.
        int n = alive(w);
        // Headcount and time or overtime finishes get their own line. Otherwise a bout of size 3
        // ends "perfect" with 3 survivors, "clutch" with 1, and gets no extra line with 2.
        if (rec.finish() == Finish.HEADCOUNT) {
            ArenaCommentary.say("after.count", 1, b);
        } else if (rec.finish() == Finish.TIME || rec.finish() == Finish.OVERTIME) {
            ArenaCommentary.say("after.time", 1, b);
        } else if (n >= rec.size()) {
            ArenaCommentary.say("after.perfect", 1, b);
        } else if (n == 1 && rec.size() >= 3) {
            LivingEntity lone = loneOf(w);
            EmberArenaStatePacket.UnitView lv = lone == null ? null : ArenaBroadcast.view(lone.m_19879_());
            ArenaCommentary.say("after.clutch", 1,
                    with(b, "unit", lv == null ? side(w) : who(lv)));
        }
        int leaderWins = Math.max(st.winsLeft(), st.winsRight());
        int loserWins = Math.min(st.winsLeft(), st.winsRight());
        // On equal wins the left side is named leader.
        Side leader = st.winsLeft() >= st.winsRight() ? Side.LEFT : Side.RIGHT;
        String scoreId;
        // The id is built from the series score. In a best-of-five, 2-1 gives "score.bo5.2-1".
        // With winsNeeded 2, a finished 2-0 gives "score.2-0", and unfinished scores fold into
        // "score.1-1" for ties or "score.1-0" otherwise.
        if (st.winsNeeded() >= 3) {
            scoreId = "score.bo5." + leaderWins + "-" + loserWins;
        } else if (leaderWins >= st.winsNeeded()) {
            scoreId = "score." + leaderWins + "-" + loserWins;
        } else {
            scoreId = leaderWins == loserWins ? "score.1-1" : "score.1-0";
        }
        ArenaCommentary.say(scoreId, 2, with(b, "lead", side(leader)));
    }

    private static void closing(EmberTournamentPacket st) {
        // A champion of 1 means right, and every other value means left.
        Side champ = st.champion() == 1 ? Side.RIGHT : Side.LEFT;
        Map<String, String> b = with(base(st), "champion", side(champ), "side", side(champ));
        ArenaCommentary.say("closing.champion", 3, b);
        // A sweep means the losing side won no bouts.
        boolean sweep = Math.min(st.winsLeft(), st.winsRight()) == 0;
        // A comeback means the first bout went to the side that is not the champion. Checked only
        // when there was no sweep.
        boolean comeback = !st.records().isEmpty() && st.records().get(0).winner() == (1 - champ.ordinal());
        if (sweep) ArenaCommentary.say("closing.sweep", 2, b);
        else if (comeback) ArenaCommentary.say("closing.comeback", 2, b);
        // The left champion always gets closing.king and the right champion closing.heir.
        ArenaCommentary.say(champ == Side.LEFT ? "closing.king" : "closing.heir", 2, b);
    }

    /** 阶段开始后到达指定 tick 时执行一次，同一阶段内不重复。 */
    private static void at(double t, int tick, String key, Runnable r) {
        // Uses >= rather than equality, so a cue still fires if ticks were skipped past its exact
        // time. SAID.add returns false once the key is stored, which keeps it to one firing.
        if (t >= tick && SAID.add(stageKey + ":" + key)) r.run();
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Handles only the end phase of each client tick.
        if (event.phase != TickEvent.Phase.END || !on()) return;
        EmberTournamentPacket st = ArenaSeries.state();
        // Milliseconds since the stage began divided by 50 gives 20-per-second ticks. For example,
        // 13,500 ms is 270, which fires the crowd cue.
        double t = (Util.m_137550_() - ArenaSeries.stageAt()) / 50.0;
        // Rebuilt every tick, so ArenaCommentary.variant also follows the current series format
        // each tick.
        Map<String, String> b = base(st);
        switch (st.stage()) {
            case OPENING -> {
                at(t, 4, "intro", () -> {
                    ArenaCommentary.say("opening.intro", 2, b);
                    // The venue id is keyed by the current theme's key.
                    String venue = "opening.venue." + ArenaTheme.now().key();
                    // 场地台词只在有对应条目时播
                    if (ArenaCommentary.has(venue)) ArenaCommentary.say(venue, 2, b);
                    history(b);
                });
                at(t, 270, "crowd", () -> {
                    ArenaCommentary.say("opening.crowd", 2, b);
                    if (ArenaAscendant.present()) ArenaCommentary.say("opening.ascendant", 2, b);
                });
                at(t, 560, "sponsors", () -> ArenaCommentary.say("opening.sponsors", 2, b));
                at(t, 820, "left", () -> ArenaCommentary.say("opening.enter.left", 3, b));
                at(t, 1060, "right", () -> ArenaCommentary.say("opening.enter.right", 3, b));
                at(t, 1320, "talk_left", () -> ArenaCommentary.say("interview.open.left", 3, b));
                at(t, 1440, "talk_right", () -> ArenaCommentary.say("interview.open.right", 3, b));
                at(t, 1550, "after", () -> ArenaCommentary.say("opening.after", 2, b));
            }
            case DRAW -> draw(st, t, b);
            case BOUT -> bell(st, b);
            case AFTER -> {
                EmberTournamentPacket.RoundView rec = st.records().isEmpty() ? null
                        : st.records().get(st.records().size() - 1);
                // With no record, or no winner, no interview or reaction is scheduled.
                if (rec == null || rec.winner() != 0 && rec.winner() != 1) break;
                String w = rec.winner() == 0 ? "left" : "right";
                String l = rec.winner() == 0 ? "right" : "left";
                // 先是胜方采访，再是败方反应；系列赛已分出胜负时用 final 版
                at(t, 501, "win", () -> ArenaCommentary.say("interview.win." + w, 3, b));
                // Once either side has reached winsNeeded, the loser's reaction uses the "final."
                // variant.
                boolean lastOfSeries = Math.max(st.winsLeft(), st.winsRight()) >= st.winsNeeded();
                at(t, 609, "lose", () -> ArenaCommentary.say("react.lose." + (lastOfSeries ? "final." : "") + l,
                        3, b));
            }
            case CLOSING -> {
                String champ = st.champion() == 1 ? "right" : "left";
                at(t, 96, "talk", () -> {
                    ArenaCommentary.say("interview.champion." + champ, 3, b);
                    // 有往届纪录时报冠军的夺冠次数
                    EmberArenaFansPacket fans = ArenaFans.state();
                    if (fans != null && !fans.editions().isEmpty()) {
                        // Reports the title count of the side matching this champion value.
                        int n = st.champion() == 1 ? fans.titlesRight() : fans.titlesLeft();
                        ArenaCommentary.say("history.title", 2,
                                with(b, "side", side(st.champion() == 1 ? Side.RIGHT : Side.LEFT),
                                        "n", String.valueOf(n),
                                        "edition", String.valueOf(fans.editions().get(0).number())));
                    }
                });
                at(t, 300, "mvp", () -> {
                    int mvp = st.seriesMvp();
                    // seriesMvp indexes records. Negative or out-of-range values skip the MVP
                    // line.
                    if (mvp < 0 || mvp >= st.records().size()) return;
                    EmberTournamentPacket.RoundView rv = st.records().get(mvp);
                    String pick = Component.m_237110_("gui.fantasyweapons.ember_arena.broadcast.of_side",
                            new Object[]{side(rv.mvpSide() == 1 ? Side.RIGHT : Side.LEFT),
                                    unitName(rv.mvpUnit()) + (rv.mvpIndex() > 1 ? " #" + rv.mvpIndex() : "")}).getString();
                    ArenaCommentary.say("closing.mvp", 2, with(b, "mvp", pick));
                });
                at(t, 700, "signoff", () -> ArenaCommentary.say("closing.signoff", 3, b));
            }
            default -> {
            }
        }
    }

    /**
     * 抽签阶段的解说：开签、各队签出后的点评、赞助公布，最后念出双方阵容并做对阵分析。
     */
    private static void draw(EmberTournamentPacket st, double t, Map<String, String> b) {
        // The draw timeline supplies the tick each side starts drawing, each lot, each sponsor
        // reveal and the spawn.
        ArenaDrawTimeline sched = ArenaSeries.plan();
        EmberTournamentPacket.RoundRule rule = ArenaSeries.rule(st, st.round());
        at(t, 2, "call", () -> {
            ArenaCommentary.say("draw.call", 2, b);
            String note = "draw.note." + rule.size();
            // Falls back to a size bucket when there is no exact note. Size 1 or less uses 1, up
            // to 3 uses 3, and anything larger uses 6, so size 5 without "draw.note.5" plays
            // "draw.note.6".
            if (!ArenaCommentary.has(note)) note = "draw.note." + (rule.size() <= 1 ? 1 : rule.size() <= 3 ? 3 : 6);
            ArenaCommentary.say(note, 1, b);
        });
        for (Side side : Side.values()) {
            List<Integer> lot = side == Side.LEFT ? st.left() : st.right();
            // A side with no drawn units gets no reach, kind, coach or sponsor cues.
            if (lot.isEmpty()) continue;
            String key = side == Side.LEFT ? "left" : "right";
            Map<String, String> side1 = with(b, "side", side(side), "other", side(other(side)));
            // The cue key includes the side enum, so each side fires its own reach cue.
            at(t, sched.sideStart(side.ordinal()) + 4, "reach" + side, () -> {
                ArenaCommentary.say("draw.reach", 0, side1);
            });
            // Fires 8 ticks after the side's last lot, at index size-1, so the whole lineup is
            // known.
            at(t, sched.lot(side.ordinal(), lot.size() - 1) + 8, "kinds" + side, () -> {
                int kings = (int) lot.stream().filter(u -> u == Unit.KING.ordinal()).count();
                // The first unit kind that appears more than once in the lot, or null.
                Integer pair = lot.stream().filter(u -> lot.stream().filter(x -> x.equals(u)).count() > 1).findFirst().orElse(null);
                // Two or more kings also count as a pair, but the king line is checked first and
                // wins.
                if (kings >= 2) {
                    ArenaCommentary.say("draw.kind.king.many", 1, with(side1, "count", String.valueOf(kings)));
                } else if (pair != null) {
                    ArenaCommentary.say("draw.dup", 1, with(side1, "kind", unitName(pair)));
                } else {
                    // 按铸神、骑士、国王的顺序挑一种点评，都没有就评第一个
                    int cyl = lot.contains(Unit.GODFORGER.ordinal()) ? Unit.GODFORGER.ordinal()
                            : lot.contains(Unit.KNIGHT.ordinal()) ? Unit.KNIGHT.ordinal()
                            : lot.contains(Unit.KING.ordinal()) ? Unit.KING.ordinal()
                            : lot.get(0);
                    String id = "draw.kind." + Unit.values()[cyl].name().toLowerCase(Locale.ROOT);
                    // 单兵时优先用 .duel 版
                    if (lot.size() == 1 && ArenaCommentary.has(id + ".duel")) id = id + ".duel";
                    if (ArenaCommentary.has(id)) ArenaCommentary.say(id, 1, side1);
                }
                // 教练点评：国王、骑士、铸神越多、种类越杂越好
                int cyl2 = (int) lot.stream().filter(u -> u == Unit.KING.ordinal()).count();
                int good = (int) lot.stream().filter(u -> u == Unit.KING.ordinal()).count()
                        + (int) lot.stream().filter(u -> u == Unit.KNIGHT.ordinal() || u == Unit.GODFORGER.ordinal()).count();
                int diverse = (int) lot.stream().distinct().count();
                // For two or more units the bar is 3. [KING, X] scores 2+2=4 and is good. [X, X]
                // with no good kinds scores 1 and is bad. Three distinct kinds always pass.
                boolean synergy = good * 2 + diverse >= Math.min(3, lot.size() + 1);
                if (lot.size() == 1) {
                    // 单兵：国王、骑士或铸神必夸，其余随机才批评
                    if (cyl2 + good > 0) ArenaCommentary.say("coach.good." + key, 1, side1);
                    else if (R.m_188499_()) ArenaCommentary.say("coach.bad." + key, 1, side1);
                } else {
                    ArenaCommentary.say(synergy ? "coach.good." + key : "coach.bad." + key,
                            1, side1);
                }
                // After the right side's draw, its coach remarks when the left side drew two or
                // more kings.
                if (side == Side.RIGHT && st.left().stream().filter(u -> u == Unit.KING.ordinal()).count() >= 2)
                    ArenaCommentary.say("coach.rival_kings", 1, side1);
            });
            // 有赞助的一方到时公布赞助者
            if (sched.sponsoredBy(side.ordinal())) {
                int s = side == Side.LEFT ? st.sponsorLeft() : st.sponsorRight();
                at(t, sched.sponsor(side.ordinal()), "sponsor" + side, () -> {
                    ArenaCommentary.say("sponsor.reveal", 3, side1);
                    // floorMod wraps the sponsor id into the enum range before naming the line.
                    String name = EmberArenaKinds.Sponsor.values()[Math.floorMod(s, EmberArenaKinds.Sponsor.values().length)]
                            .name().toLowerCase(Locale.ROOT);
                    ArenaCommentary.say("sponsor." + name, 3, side1);
                    if (ArenaCommentary.has("sponsor.coach." + name + "." + key))
                        ArenaCommentary.say("sponsor.coach." + name + "." + key, 3, side1);
                });
            }
        }
        // Lineups are read 16 ticks after spawn, then analysis speaks using the same placeholder
        // map.
        at(t, sched.spawn() + 16, "lineups", () -> {
            Map<String, String> lineup = with(b, "lineup_left", list(st.left()), "lineup_right", list(st.right()));
            ArenaCommentary.say("draw.done", 2, lineup);
            analysis(st, lineup);
        });
    }

    /**
     * 对阵分析：镜像、单挑、同阵，再依次比国王数、月神、狐官与禁军，挑出一条点评。
     */
    private static void analysis(EmberTournamentPacket st, Map<String, String> b) {
        List<Integer> left = st.left(), right = st.right();
        // Sorted copies let equals compare the two lineups as multisets, ignoring draw order.
        List<Integer> lSorted = new ArrayList<>(left), rSorted = new ArrayList<>(right);
        java.util.Collections.sort(lSorted);
        java.util.Collections.sort(rSorted);
        long lk = left.stream().filter(u -> u == Unit.KING.ordinal()).count();
        long rk = right.stream().filter(u -> u == Unit.KING.ordinal()).count();
        boolean lMoon = left.contains(Unit.YUESHEN.ordinal()), rMoon = right.contains(Unit.YUESHEN.ordinal());
        boolean lFox = left.contains(Unit.HUGUAN.ordinal()), rFox = right.contains(Unit.HUGUAN.ordinal());
        boolean lWolf = left.contains(Unit.JINJUN.ordinal()), rWolf = right.contains(Unit.JINJUN.ordinal());
        String id;
        Side pick = null;
        // The first match wins: a single-unit mirror, a duel, identical lineups, more kings, a
        // moon advantage, then a fox that the other side cannot answer with a guard.
        if (left.size() == 1 && lSorted.equals(rSorted)) {
            id = "draw.analysis.mirror";
        } else if (left.size() == 1 && right.size() == 1) {
            id = "draw.analysis.duel";
        } else if (lSorted.equals(rSorted)) {
            id = "draw.analysis.same";
        } else if (lk != rk) {
            pick = lk > rk ? Side.LEFT : Side.RIGHT;
            id = "draw.analysis.kings";
        } else if (lMoon != rMoon) {
            pick = lMoon ? Side.LEFT : Side.RIGHT;
            id = "draw.analysis.moon";
        } else if (lFox && !rWolf || rFox && !lWolf) {
            pick = lFox && !rWolf ? Side.LEFT : Side.RIGHT;
            id = "draw.analysis.fox";
        } else {
            id = "draw.analysis.even";
        }
        // 点名占优一方的台词带上 side/other
        ArenaCommentary.say(id, 1, pick == null ? b : with(b, "side", side(pick), "other", side(other(pick))));
    }

    /**
     * 对战中的计时口播：剩 60 秒时报领先方，剩 10 秒时提醒；加时中不报。
     */
    private static void bell(EmberTournamentPacket st, Map<String, String> b) {
        EmberArenaStatePacket v = EmberArenaClient.state;
        // Time calls only run while the arena state is FIGHT.
        if (v == null || v.state() != State.FIGHT) return;
        Double plate = ArenaSeries.plateClock(ArenaBroadcast.clock(0));
        // Returns without updating lastBell, so the comparison resumes from the last regular
        // reading.
        if (plate == null || ArenaSeries.overtime()) {
            return;
        }
        double prev = lastBell;
        lastBell = plate;
        // The first reading of a bout only records the value, so joining late cannot fire an old
        // crossing.
        if (Double.isNaN(prev)) return;
        // Fires on a downward crossing of 1200 ticks, for example 1201 then 1199. It is skipped
        // for bouts whose limit is 1500 ticks or less.
        if (prev > 1200 && plate <= 1200 && st.limitTicks() > 1500) {
            Side lead = leading();
            ArenaCommentary.say("live.time60", 2, with(b, "lead", side(lead), "trail", side(other(lead))));
        }
        // Same crossing rule at 200 ticks, with no limit check.
        if (prev > 200 && plate <= 200) {
            ArenaCommentary.say("live.time10", 3, b);
        }
    }

    // ===== 赞助 =====

    /** 一方宣布动用赞助：宣布、效果台词与教练台词。 */
    static void sponsor(Side side, EmberArenaKinds.Sponsor kind, Entity stand) {
        if (!on()) return;
        String key = kind.name().toLowerCase(Locale.ROOT);
        String ds = side == Side.LEFT ? "left" : "right";
        Map<String, String> b = with(base(ArenaSeries.state()), "side", side(side), "other", side(other(side)));
        // The unit placeholder is set only when the stand entity maps to a unit view.
        if (stand != null) {
            EmberArenaStatePacket.UnitView who = ArenaBroadcast.view(stand.m_19879_());
            if (who != null) b.put("unit", who(who));
        }
        ArenaCommentary.say("sponsor.declare", 3, b);
        // 注视者遇上对方的根须时改播专门的台词
        if (kind == Sponsor.WATCHER && ArenaSponsorFx.rootsOf(other(side)))
            ArenaCommentary.say("sponsor.gaze.mother", 3, b);
        else
            ArenaCommentary.say("sponsor.use." + key, 3, b);
        // 父神的教练台词留到落地时再播
        if (kind != Sponsor.FATHER && ArenaCommentary.has("sponsor.coach.use." + key + "." + ds))
            ArenaCommentary.say("sponsor.coach.use." + key + "." + ds, 3, b);
        // Any non-father sponsor clears a pending father coach line, so landed() can only voice
        // the latest father call.
        fatherCoach = kind == Sponsor.FATHER ? ds : null;
    }

    /** 注视落下。 */
    static void gazeFalls(Side side) {
        if (!on()) return;
        EmberTournamentPacket st = ArenaSeries.state();
        ArenaCommentary.say("sponsor.gaze.freeze", 3,
                with(base(st), "side", side(side), "other", side(other(side))));
    }

    /** 注视被反制：先打断正在播的台词。 */
    static void gazeMeets(Side side) {
        if (!on()) return;
        Map<String, String> b = with(base(ArenaSeries.state()), "side", side(side), "other", side(other(side)));
        // Cuts off the current line so the counter line plays without waiting.
        ArenaCommentary.hush();
        ArenaCommentary.say("sponsor.gaze.counter", 3, b);
        String ds = side == Side.LEFT ? "left" : "right";
        if (ArenaCommentary.has("sponsor.coach.gaze.counter." + ds))
            ArenaCommentary.say("sponsor.coach.gaze.counter." + ds, 3, b);
        // A countered gaze drops any pending father coach line.
        fatherCoach = null;
    }

    /** 注视破碎。 */
    static void gazeShatters(Side side) {
        if (!on()) return;
        ArenaCommentary.say("sponsor.gaze.shatter", 3,
                with(base(ArenaSeries.state()), "side", side(side), "other", side(other(side))));
    }

    /** 父神落地：按对方存活单位的最大生命估出威力数字一并播报。 */
    static void landed(Side side) {
        if (!on()) return;
        // Opponents counted with FALLEN excluded. With none left, boost stays 0.
        int others = alive(other(side));
        float boost = 0f;
        EmberArenaStatePacket v = EmberArenaClient.state;
        var mc = Minecraft.m_91087_();
        if (v != null && mc.f_91073_ != null && others > 0) {
            float hp = 0f;
            for (EmberArenaStatePacket.UnitView u : v.units()) {
                // Sums maximum health of living opposing units without checking FALLEN, unlike
                // alive().
                if (u.side() == side.ordinal()) continue;
                if (mc.f_91073_.m_6815_(u.entityId()) instanceof LivingEntity le && le.m_6084_()) hp += le.m_21233_();
            }
            // Two opponents with 100 and 60 max health give 0.33*160/2+50 = 76.4, spoken as "76".
            boost = 0.33f * hp / others + 50f;
        }
        // Exactly one opponent uses the ".one" wording.
        ArenaCommentary.say(others == 1 ? "sponsor.land.father.one" : "sponsor.land.father",
                3,
                with(base(ArenaSeries.state()), "other", side(other(side)),
                        "count", String.valueOf(others), "n", String.valueOf(Math.round(boost))));
        ArenaCommentary.say("sponsor.crowd.father", 2, base(ArenaSeries.state()));
        // Plays the coach line stored by sponsor(), then clears it so it is said only once.
        if (fatherCoach != null)
            ArenaCommentary.say("sponsor.coach.use.father." + fatherCoach, 2, base(ArenaSeries.state()));
        fatherCoach = null;
    }

    /** 有单位被完美传承烧尽。 */
    static void burnt(Entity victim) {
        if (!on()) return;
        // Without a unit view the unit placeholder is empty.
        EmberArenaStatePacket.UnitView u = ArenaBroadcast.view(victim.m_19879_());
        ArenaCommentary.say("sponsor.perfect.burnt", 2,
                with(base(ArenaSeries.state()), "unit", u == null ? "" : who(u)));
    }

    /** 登神者隐去，直到 ascendantReset 前只播一次。 */
    static void ascendantHides() {
        // saidHiding stays set until ascendantReset(), so repeated hides in between are silent.
        if (!on() || saidHiding) return;
        saidHiding = true;
        ArenaCommentary.say("ascendant.hides", 0, base(ArenaSeries.state()));
    }
    static void ascendantReset() {
        saidHiding = false;
    }

    /** 开场回顾往届：首届、上届冠军或连冠。 */
    private static void history(Map<String, String> b) {
        EmberArenaFansPacket fans = ArenaFans.state();
        // Without fan data, no history line is spoken at all.
        if (fans == null) return;
        if (fans.editions().isEmpty()) {
            ArenaCommentary.say("history.first", 2, b);
            return;
        }
        // Entry 0 is treated as the latest edition. The streak counts consecutive leading entries
        // with the same champion, so champions [1, 1, 0] give 2 and pick history.streak.
        EmberArenaFansPacket.Edition last = fans.editions().get(0);
        int streak = 0;
        for (var e : fans.editions()) {
            if (e.champion() == last.champion()) streak++;
            else break;
        }
        // A champion of 1 is right, and any other value is left.
        Side champ = last.champion() == 1 ? Side.RIGHT : Side.LEFT;
        ArenaCommentary.say(streak >= 2 ? "history.streak" : "history.last", 2,
                with(b, "champion", side(champ), "edition", String.valueOf(last.number() + 1),
                        "n", String.valueOf(streak)));
    }

    /** 完美传承传给下一位队友。 */
    static void ashPasses(Side side, Entity owner, Entity heir) {
        if (!on()) return;
        // Null owner or heir entities leave the matching placeholder empty.
        var ov = owner == null ? null : ArenaBroadcast.view(owner.m_19879_());
        var hv = heir == null ? null : ArenaBroadcast.view(heir.m_19879_());
        ArenaCommentary.say("sponsor.perfect.pass", 2,
                with(base(ArenaSeries.state()), "unit", ov == null ? "" : who(ov),
                        "next", hv == null ? "" : who(hv), "side", side(side), "other", side(other(side))));
    }

    /** 注视减弱。 */
    static void gazeWeakens(Side side) {
        if (!on()) return;
        ArenaCommentary.say("sponsor.gaze.weaken", 2,
                with(base(ArenaSeries.state()), "side", side(side), "other", side(other(side))));
    }

    /** 母神践踏。 */
    static void stomped() {
        // Priority 2, with only the base placeholders.
        if (on()) ArenaCommentary.say("sponsor.mother.stomp", 2, base(ArenaSeries.state()));
    }
    /**
     * Returns the current stageKey as a literal text component.
     */
    static net.minecraft.network.chat.Component debug() {
        return net.minecraft.network.chat.Component.m_237113_(stageKey);
    }
}
