/*
 * Evaluates dialogue condition strings and fills named line arguments for one player, drawing on a
 * CourtMemory, CourtRecords, an optional speaker and a place predicate. test strips "!" negation,
 * handles the colon-less fam>= and visits>= forms, then splits the rest at the first colon and
 * dispatches on the key. recognizes is a static syntax check of the same grammar that needs no
 * player. arg and line turn parameter names into chat components through the small formatters at
 * the end. as builds a copy that differs only in its speaker.
 */
package com.example.mymod.kingarmor.boss.court;

import com.example.mymod.YingJie.AdvancementHelper;
import com.example.mymod.kingarmor.KingsFullSetBonusHandler;
import com.example.mymod.kingarmor.boss.OldKingdomLegionKind;
import com.example.mymod.kingarmor.boss.UnsettingTally;
import com.mojang.logging.LogUtils;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

import org.slf4j.Logger;

/**
 * 一次对话求值的现场：玩家、角色记忆、通关档案与说话角色。<br>
 * 条件按 "key:args" 分派；识别不了的条件一律判为 false，并在日志里留一笔。
 * <ul>
 *   <li>fam:&lt;actor&gt;&gt;=N —— 与该角色的熟悉度达到 N</li>
 *   <li>fam&gt;=N —— 与"正在交谈的角色"的熟悉度达到 N</li>
 *   <li>visits&gt;=N —— 来访次数达到 N</li>
 *   <li>flag:&lt;key&gt; —— 角色记忆里的标记</li>
 *   <li>talked —— 本次来访已与说话角色谈过话</li>
 *   <li>item:&lt;ns:id&gt; —— 背包里任意位置有此物</li>
 *   <li>wear:king_set —— 王的套装全穿</li>
 *   <li>wear:&lt;ns:id&gt; —— 正穿着此件；以 * 结尾时按 id 前缀匹配</li>
 *   <li>hold:&lt;ns:id&gt; —— 主副手任一持有此物</li>
 *   <li>adv:&lt;ns:path&gt; —— 已获得某成就</li>
 *   <li>rec:&lt;key&gt; —— 命中通关档案</li>
 *   <li>un:&lt;key&gt; —— 不详统计中的记录</li>
 *   <li>hurt —— 生命值低于 60%</li>
 *   <li>candle —— 记忆里有 candle 标记</li>
 *   <li>chance:&lt;p&gt; —— 掷骰，概率 p</li>
 *   <li>at:&lt;key&gt; —— 地点谓词成立</li>
 * </ul>
 */
public final class CourtContext {
    private static final Logger LOGGER = LogUtils.getLogger();
    /** 每种未知条件只记一次日志。 */
    private static final Set<String> WARNED = new HashSet<>();

    public final ServerPlayer player;
    public final CourtMemory memory;
    public final CourtRecords records;
    /** 正在对话的角色；可为 null。 */
    @Nullable public final CourtActor speaker;
    /** at: 条件使用的地点谓词。 */
    private final Predicate<String> places;

    public CourtContext(ServerPlayer player, CourtMemory memory, CourtRecords records,
                        @Nullable CourtActor speaker, Predicate<String> places) {
        this.player = player;
        this.memory = memory;
        this.records = records;
        this.speaker = speaker;
        this.places = places;
    }

    /** 换说话角色的同一局面。 */
    public CourtContext as(@Nullable CourtActor speaker) {
        // The new context refers to the same memory, records and place predicate objects as this
        // one.
        return new CourtContext(player, memory, records, speaker, places);
    }

    /** 全部条件同时成立（AND）。 */
    public boolean test(List<String> conditions) {
        // An empty list passes. Evaluation stops at the first false condition, so later ones,
        // including chance: rolls, are not evaluated.
        for (var c : conditions) if (!test(c)) return false;
        return true;
    }

    public boolean test(String condition) {
        // Negation recurses, so "!!x" equals "x", and negating an unknown condition yields true
        // because the unknown one yields false.
        if (condition.startsWith("!")) return !test(condition.substring(1));
        // Splits at the first colon only, so "item:minecraft:apple" gives key "item" and value
        // "minecraft:apple"; with no colon the value is empty.
        int colon = condition.indexOf(':');
        String key = colon < 0 ? condition : condition.substring(0, colon);
        String val = colon < 0 ? "" : condition.substring(colon + 1);
        // These two forms carry no colon, so they must be caught before the switch; "fam>= 3"
        // parses " 3" from index 5 as 3. Without a speaker, fam>= is false.
        if (condition.startsWith("fam>=")) return speaker != null && memory.familiarity(speaker) >= number(condition, 5);
        if (condition.startsWith("visits>=")) return memory.visits() >= number(condition, 8);
        return switch (key) {
            case "fam" -> {
                // For "fam:jinjun>=4" the value is "jinjun>=4", op is 6, the actor is JINJUN and
                // the number is read from index 8 as 4; a missing ">=" or unknown id makes the
                // condition false.
                int op = val.indexOf(">=");
                var actor = op < 0 ? null : CourtActor.byId(val.substring(0, op)).orElse(null);
                yield actor != null && memory.familiarity(actor) >= number(val, op + 2);
            }
            case "flag" -> memory.flag(val);
            case "talked" -> speaker != null && memory.talkedThisVisit(speaker);
            case "item" -> hasItem(val);
            case "hold" -> holds(val);
            // "king_set" is tested first so it is never looked up as an item id.
            case "wear" -> "king_set".equals(val) ? KingsFullSetBonusHandler.isWearingFullKingsSet(player) : wears(val);
            case "adv" -> AdvancementHelper.hasAdvancementPath(player, val);
            case "rec" -> records.has(val);
            case "un" -> UnsettingTally.courtRecord(player, val);
            // Per the class doc, this compares health with 60% of maximum: with a maximum of 20,
            // health must be under 12.
            case "hurt" -> player.m_21223_() < player.m_21233_() * 0.6f;
            case "candle" -> memory.flag("candle");
            // The player's random float is compared with p; an unparsable p counts as 0.
            case "chance" -> player.m_217043_().m_188501_() < parse(val);
            case "at" -> places.test(val);
            default -> {
                // add returns true only the first time a string is inserted, which limits the
                // warning to once.
                if (WARNED.add(condition)) LOGGER.warn("Unknown court condition '{}'", condition);
                yield false;
            }
        };
    }

    /** arg 可解析的参数名。 */
    public static final Set<String> ARGS = Set.of("party", "time", "difficulty", "date", "order", "weapon",
            "visits", "win", "lose", "player", "who", "u_kingdom", "u_rebels", "u_clears");

    /** rec: 条件认可的档案键。 */
    private static final Set<String> RECORDS = Set.of("solo", "final_blow", "died",
            "party", "time", "date", "order", "weapon", "ochokochi", "rift", "lone_king", "yingjie",
            "first_jinjun", "first_yueshen", "first_huguan", "last_jinjun", "last_yueshen", "last_huguan");

    /**
     * Stricter than test: fam: and at: accept only the four actor ids, rec: and un: only
     * whitelisted keys, and anything test would accept outside these patterns is still rejected
     * here.
     */
    public static boolean recognizes(String condition) {
        String c = condition.startsWith("!") ? condition.substring(1) : condition;
        if (c.matches("fam>=\\d+") || c.matches("visits>=\\d+")) return true;
        // Accepts "chance:0.25" and "chance:.25"; "chance:1" or "chance:0.5x" are rejected.
        if (c.matches("chance:0?\\.\\d+")) return true;
        if (c.matches("fam:(king|jinjun|yueshen|huguan)>=\\d+")) return true;
        if (c.equals("talked") || c.equals("hurt") || c.equals("candle") || c.equals("wear:king_set")) return true;
        // Example of the prefix form: "wear:mymod:king_*".
        if (c.matches("wear:[a-z_]+:[a-z_/0-9]+\\*?")) return true; // 精确 id 或 ns:prefix* 前缀匹配
        if (c.startsWith("rec:")) return RECORDS.contains(c.substring(4));
        if (c.startsWith("un:")) return UnsettingTally.COURT_RECORDS.contains(c.substring(3));
        if (c.matches("at:(king|jinjun|yueshen|huguan):[a-z_]+")) return true;
        // flag and adv values may contain dots and slashes; item and hold require a namespace:path
        // pair.
        return c.matches("(flag|adv):[a-z_./0-9]+") || c.matches("(item|hold):[a-z_]+:[a-z_/0-9]+");
    }

    /**
     * 命名参数的值。未知名渲染成 "?"。
     */
    public Component arg(String name) {
        return switch (name) {
            // Reports at least 1 even when the records hold a party size of 0.
            case "party" -> Component.m_237113_(String.valueOf(Math.max(1, records.partySize())));
            case "time" -> time(records.clearTicks());
            case "difficulty" -> Component.m_237115_("options.difficulty." + records.difficulty());
            case "date" -> date(records.firstClearEpoch());
            case "order" -> order(records.order());
            case "weapon" -> weapon(records.weapon());
            case "visits" -> Component.m_237113_(String.valueOf(memory.visits()));
            case "win" -> Component.m_237113_(String.valueOf(memory.pebbleWins()));
            case "lose" -> Component.m_237113_(String.valueOf(memory.pebbleLosses()));
            case "player" -> player.m_5446_();
            // No speaker gives an empty component.
            case "who" -> speaker == null ? Component.m_237119_() : speaker.displayName();
            case "u_kingdom" -> Component.m_237113_(String.valueOf(unsetting("kingdom")));
            case "u_rebels" -> Component.m_237113_(String.valueOf(unsetting("rebels")));
            case "u_clears" -> Component.m_237113_(String.valueOf(unsetting("clears")));
            default -> Component.m_237113_("?");
        };
    }

    /** 按翻译键生成一行，参数经 arg 求值。 */
    public MutableComponent line(String key, List<String> args) {
        // With no arguments the key is used as is, with no argument array.
        if (args.isEmpty()) return Component.m_237115_(key);
        Object[] os = new Object[args.size()];
        // Each name resolves through arg in order, so unknown names appear as "?" at their
        // positions.
        for (int i = 0; i < os.length; i++) os[i] = arg(args.get(i));
        return Component.m_237110_(key, os);
    }

    private int unsetting(String kind) {
        return UnsettingTally.courtNumber(player, kind);
    }

    private boolean hasItem(String id) {
        var it = item(id);
        if (it == null) return false;
        // Scans every slot index of the player's inventory container and stops at the first stack
        // of that item.
        for (int i = 0; i < player.m_150109_().m_6643_(); i++) {
            if (player.m_150109_().m_8020_(i).m_150930_(it)) return true;
        }
        return false;
    }

    /**
     * 盔甲栏是否穿着此物；以 * 结尾时按注册名前缀匹配。
     */
    private boolean wears(String id) {
        // For "mymod:king_*" the star is dropped and each armor slot's full registry name, such as
        // "mymod:king_helmet", is tested with startsWith.
        if (id.endsWith("*")) {
            String prefix = id.substring(0, id.length() - 1);
            for (var s : player.m_6168_()) {
                var k = ForgeRegistries.ITEMS.getKey(s.m_41720_());
                // Empty slots are skipped so they never satisfy a prefix.
                if (!s.m_41619_() && k != null && k.toString().startsWith(prefix)) return true;
            }
            return false;
        }
        // The exact form needs a registered item; otherwise the result is false.
        var it = item(id);
        if (it == null) return false;
        for (var s : player.m_6168_()) if (s.m_150930_(it)) return true;
        return false;
    }

    private boolean holds(String id) {
        var it = item(id);
        return it != null && (player.m_21205_().m_150930_(it) || player.m_21206_().m_150930_(it));
    }

    @Nullable
    private static Item item(String id) {
        // An unparsable or unregistered id yields null, which makes every item, hold and wear test on it false.
        var rl = ResourceLocation.m_135820_(id);
        return rl == null || !ForgeRegistries.ITEMS.containsKey(rl) ? null : ForgeRegistries.ITEMS.getValue(rl);
    }

    // --- arg 的格式器 ---

    private static Component time(int ticks) {
        // Ticks become whole seconds at 20 per second: 1530 ticks give 76 s, shown as 1 min 16 s;
        // negatives clamp to 0 and under 60 uses the seconds-only key.
        int s = Math.max(0, ticks / 20);
        return s >= 60
                ? Component.m_237110_("court.fantasyweapons.fmt.minsec", s / 60, s % 60)
                : Component.m_237110_("court.fantasyweapons.fmt.sec", s);
    }

    private static Component date(long epochMillis) {
        // Uses the server's default time zone, so the same instant can show a different day on
        // another server.
        LocalDate d = Instant.ofEpochMilli(epochMillis).atZone(ZoneId.systemDefault()).toLocalDate();
        return Component.m_237110_("court.fantasyweapons.fmt.date", d.getYear(), d.getMonthValue(), d.getDayOfMonth());
    }

    /** 将领顺序，最多列出前三位。 */
    private static Component order(List<OldKingdomLegionKind> order) {
        // Each kind becomes its general's short name; with four or more, the default branch shows
        // only the first three.
        List<Component> names = order.stream().map(k -> CourtActor.of(k).shortName()).toList();
        return switch (names.size()) {
            case 0 -> Component.m_237119_();
            case 1 -> names.get(0);
            case 2 -> Component.m_237110_("court.fantasyweapons.fmt.order2", names.get(0), names.get(1));
            default -> Component.m_237110_("court.fantasyweapons.fmt.order", names.get(0), names.get(1), names.get(2));
        };
    }

    private static Component weapon(@Nullable ResourceLocation id) {
        // A null id gives an empty component; otherwise the name comes from a fresh stack of that
        // item.
        var it = id == null ? null : ForgeRegistries.ITEMS.getValue(id);
        return it == null ? Component.m_237119_() : new ItemStack(it).m_41786_();
    }

    /**
     * The start index is clamped to the length, so a short string parses "" to 0 instead of
     * throwing; the float is truncated, so "3.9" gives 3.
     */
    private static int number(String s, int from) {
        return (int) parse(s.substring(Math.min(from, s.length())));
    }

    /** 解析失败时返回 0。 */
    private static float parse(String s) {
        try {
            // Trimming lets padded values such as " 0.5" parse; an empty string throws and falls
            // to 0.
            return Float.parseFloat(s.trim());
        } catch (NumberFormatException e) {
            return 0.0f;
        }
    }
}
