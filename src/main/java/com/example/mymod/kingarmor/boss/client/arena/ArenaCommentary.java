/*
 * Turns named commentary moments into timed captions at the bottom of the screen and, when a file
 * is open, into an SRT subtitle file. say() looks a moment up in the lazily parsed JSON script,
 * picks one candidate and appends its lines to a queue filtered by priority. advance() runs on
 * both client and render ticks, moves queued lines into the current caption with a hold time based
 * on text length, and skips stage directions. render() draws the current caption with fades at
 * both ends. All state is static and shared, and leaving the arena clears the queue and the
 * current caption.
 */
package com.example.mymod.kingarmor.boss.client.arena;

import com.example.mymod.client.hud.HudPainter;
import com.example.mymod.kingarmor.boss.EmberArenaKinds;
import com.google.gson.JsonArray;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * アリーナの実況・解説テロップ。
 *
 * <p>台本は {@code arena/commentary.json} から読み、せりふを一つずつ
 * 画面下に字幕として描く。
 *
 * <h3>録音</h3>
 * {@link #openFile} を呼ぶと {@code fantasyweapons-arena/series-<時刻>.srt}
 * にも書き出す。
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
public final class ArenaCommentary {

    private ArenaCommentary() {
    }

    /** 優先度。高いものは低いものの列をかき消す。 */
    public static final int LOW = 0;
    public static final int NORMAL = 1;
    public static final int HIGH = 2;
    public static final int TOP = 3;

    /**
     * Read only once, by script(), on the first lookup.
     */
    private static final ResourceLocation SCRIPT =
            new ResourceLocation("fantasyweapons", "arena/commentary.json");

    /** 字幕を描くか。 */
    static boolean captions = true;

    /** {@code moments} — 系統 → 候補 → [話者, 翻訳キー] の並び。 */
    private static Map<String, List<List<String[]>>> moments;

    /**
     * One queued caption: tokens fill {name} placeholders in the translated text, and priority
     * decides which queued lines a later say() removes.
     */
    private record Line(String speaker, String key, Map<String, String> tokens, int priority) {
    }

    /** 台本にその系統があるか。 */
    static boolean has(String moment) {
        // Goes through script(), so the first call may load the script.
        return script().containsKey(moment);
    }

    /** 同じせりふを続けて読まない — 直前と同じ候補は次へ回る。 */
    private static final Map<String, Integer> LAST = new java.util.HashMap<>();

    /**
     * Lines waiting to be shown, in order; one say() appends every line of the chosen candidate
     * back to back.
     */
    private static final Deque<Line> QUEUE = new ArrayDeque<>();

    static void say(String moment, int priority) {
        // No placeholders are replaced for this form.
        say(moment, priority, Map.of());
    }

    /** 系統名に足す接尾辞。台本にその名があればそちらを読む。 */
    static String variant = "";

    /** 系統の候補から一つ選んで読む。同じせりふが続くなら、次の候補へずらす。
     *  {@link #variant} があり、同名+variant が台本にあればそちらを読む。 */
    static void say(String moment, int priority, Map<String, String> tokens) {
        // Example: with variant "_b" and moment "win", "win_b" is read if the script has it,
        // otherwise "win"; LAST is then keyed by the name actually used.
        if (!variant.isEmpty() && has(moment + variant)) {
            moment = moment + variant;
        }
        List<List<String[]>> options = script().get(moment);
        if (options == null || options.isEmpty()) {
            return;
        }
        // Example of the repeat rule below: with 3 options, last = 2 and a new draw of 2, idx
        // becomes (2 + 1) % 3 = 0; a single option is always repeated.
        int idx = RANDOM.m_188503_(options.size());
        Integer last = LAST.get(moment);
        if (options.size() > 1 && last != null && idx == last) {
            idx = (idx + 1) % options.size();
        }
        // LAST is updated even if the lines are dropped by the queue check below.
        LAST.put(moment, idx);
        // 高い優先度が低い列を消す。NORMAL 以下は列が 3 つ以上たまっていれば捨てる。
        QUEUE.removeIf(l -> l.priority < priority);
        if (priority <= NORMAL && QUEUE.size() >= 3) {
            return;
        }
        // Each entry is a [speaker, key] pair as built by script().
        for (String[] line : options.get(idx)) {
            QUEUE.add(new Line(line[0], line[1], tokens, priority));
        }
    }

    /** いま読んでいる／読むべきせりふがあるか。 */
    static boolean busy() {
        // True while a caption is on screen or lines are still waiting.
        return current != null || !QUEUE.isEmpty();
    }

    /** 列だけを空にする。読みかけのせりふはそのまま。 */
    static void hush() {
        QUEUE.clear();
    }

    /** 列も読みかけのせりふも捨てる。 */
    static void clear() {
        QUEUE.clear();
        // Drops the caption at once; shownUntil and nextAt keep their old values.
        current = null;
    }

    private static final RandomSource RANDOM = RandomSource.m_216327_();

    // ---- 描画 ---------------------------------------------------------

    private static Line current;
    private static String currentText = "";

    private static long shownAt;
    private static long shownUntil;
    private static long nextAt;

    /**
     * Expects {"moments": {name: [[[speaker, key], ...], ...]}}. A missing resource gives an empty
     * map; a read error or a wrong shape is logged, and the map keeps whatever moments were stored
     * before the failure.
     */
    private static Map<String, List<List<String[]>>> script() {
        if (moments != null) {
            return moments;
        }
        moments = new HashMap<>();
        try {
            Resource res = Minecraft.m_91087_().m_91098_().m_213713_(SCRIPT).orElse(null);
            if (res == null) {
                return moments;
            }
            try (Reader r = res.m_215508_()) {
                var a = JsonParser.parseReader(r).getAsJsonObject().getAsJsonObject("moments");
                for (var e : a.entrySet()) {
                    List<List<String[]>> opts = new ArrayList<>();
                    for (var opt : e.getValue().getAsJsonArray()) {
                        List<String[]> line = new ArrayList<>();
                        for (var l : opt.getAsJsonArray()) {
                            JsonArray row = l.getAsJsonArray();
                            line.add(new String[]{row.get(0).getAsString(), row.get(1).getAsString()});
                        }
                        opts.add(line);
                    }
                    moments.put(e.getKey(), opts);
                }
            }
        } catch (IOException | RuntimeException e) {
            LogUtils.getLogger().warn("Ember arena commentary unreadable: {}", e.toString());
        }
        return moments;
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent e) {
        // Runs once per client tick.
        if (e.phase != TickEvent.Phase.END) {
            return;
        }
        advance();
    }

    /** レンダー側でも進める。 */
    @SubscribeEvent
    public static void onRenderTick(TickEvent.RenderTickEvent e) {
        // Render ticks also advance, so caption changes follow the frame rate rather than the tick
        // rate; every decision in advance() compares against the clock, so extra calls only make
        // timing finer.
        if (e.phase != TickEvent.Phase.START) {
            return;
        }
        advance();
    }

    private static void advance() {
        // Outside the arena, pending and current captions are discarded rather than kept for
        // later.
        if (!EmberArenaClient.inArena()) {
            if (busy()) {
                clear();
            }
            return;
        }
        long now = Util.m_137550_();
        // An expired caption leaves a 280 ms gap before the next one.
        if (current != null && now >= shownUntil) {
            current = null;
            nextAt = now + 280;
        }
        // A stage direction sets nextAt 1200 ms ahead, which ends the loop, so at most one
        // direction is skipped per call and it costs a 1.2 s pause.
        while (current == null && !QUEUE.isEmpty() && now >= nextAt) {
            Line next = QUEUE.poll();
            String text = text(next);
            if (direction(text)) {
                // ト書きは表示せず、間だけ空ける。
                nextAt = now + 1200;
                continue;
            }
            current = next;
            currentText = text;
            shownAt = now;
            // Counts code points, so a surrogate pair counts as one character.
            int cps = text.codePointCount(0, text.length());
            // CJK を含む文は 1 字 125ms、それ以外は 1 字 50ms。1.8〜7 秒に収める。
            long hold = text.chars().anyMatch(c -> c > 0x2E80)
                    ? 900 + cps * 125L
                    : 1000 + cps * 50L;
            hold = Math.max(1800L, Math.min(7000L, hold));
            shownUntil = now + hold;
            // The file gets the same display window the screen uses.
            write(next, text, shownAt, shownUntil);
            if (ArenaSeriesCheck.running()) {
                LogUtils.getLogger().info("ARENA CAST [{}] {}", next.speaker, text);
            }
        }
    }

    static void render(GuiGraphics g, int w, int h) {
        long now = Util.m_137550_();
        // Hiding captions stops only drawing; advance() keeps timing lines either way.
        if (current == null || !captions || !ArenaBroadcast.shown()) {
            return;
        }
        // Fade-in over 180 ms times fade-out over the last 220 ms. Example: 90 ms after showing
        // with 2 s left gives 0.5 × 1 = 0.5.
        float alpha = Mth.m_14036_((now - shownAt) / 180f, 0f, 1f)
                * Mth.m_14036_((shownUntil - now) / 220f, 0f, 1f);
        if (alpha <= 0.02f) {
            // 描かないならコンポーネントも作らない。
            return;
        }
        Font font = Minecraft.m_91087_().f_91062_;
        MutableComponent who = Component.m_237115_("arena.fantasyweapons.cast.speaker." + current.speaker);
        // Example: h = 600 gives 2.0, clamped to 1.35; h = 240 gives 0.8, raised to 0.95.
        float scale = Mth.m_14036_(h / 300f, 0.95f, 1.35f);
        // Wrap width is in unscaled font units. Example: w = 1000 gives min(620, 520) / 1.35 ≈
        // 385.
        int maxW = (int) (Math.min(w * 0.62f, 520f) / scale);
        List<FormattedCharSequence> lines =
                font.m_92923_(Component.m_237113_(currentText), maxW);
        float lineH = 11f * scale;
        float width = 0;
        for (var fs : lines) {
            width = Math.max(width, font.m_92724_(fs) * scale);
        }
        // The band covers the widest wrapped line and the speaker label, which is drawn at 0.85
        // scale, plus 28 px padding.
        width = Math.max(width, font.m_92852_(who) * scale * 0.85f);
        width += 28;
        float height = lines.size() * lineH + 10 * scale + 12 * scale;
        float cx = w / 2f;
        // The band sits at least 30 px, or 7.5% of the screen height, above the bottom.
        float bottom = h - Math.max(30f, h * 0.075f);
        float top = bottom - height;
        int accent = speakerInk(current.speaker);
        // 黒の帯に話者色の細い罫。両端へ向けて薄くする。
        HudPainter p = HudPainter.begin(g, false);
        // Two horizontal gradients meet opaque at the centre and fade to nothing 30 px beyond each
        // side of the text width.
        p.rectH(cx - width / 2 - 30, top, cx, bottom, 0x0D0B0A, 0f, 0x0D0B0A, 0.82f * alpha);
        p.rectH(cx, top, cx + width / 2 + 30, bottom, 0x0D0B0A, 0.82f * alpha, 0x0D0B0A, 0f);
        // A 1 px accent rule along the top fades the same way, but only across the text width.
        p.rectH(cx - width / 2, top, cx, top + 1, accent, 0f, accent, alpha);
        p.rectH(cx, top, cx + width / 2, top + 1, accent, alpha, accent, 0f);
        p.end();
        ArenaInk.text(g, who, cx, top + 4 * scale, scale * 0.85f, accent, alpha, 0, true);
        float y = top + 15 * scale;
        for (var fs : lines) {
            float lw = font.m_92724_(fs) * scale;
            // Each line is centred on its own scaled width; the push and pop keep the translate
            // and scale from reaching later drawing.
            g.m_280168_().m_85836_();
            g.m_280168_().m_252880_(cx - lw / 2, y, 0);
            g.m_280168_().m_85841_(scale, scale, 1f);
            g.m_280649_(font, fs, 0, 0, ArenaInk.argb(0xF1E6D2, alpha), true);
            g.m_280168_().m_85849_();
            y += lineH;
        }
    }

    private static String text(Line l) {
        // Placeholders are replaced as literal "{name}" text after translation; ones without a
        // token stay as they are.
        String s = I18n.m_118938_(l.key);
        for (Map.Entry<String, String> t : l.tokens.entrySet()) {
            s = s.replace("{" + t.getKey() + "}", t.getValue());
        }
        return s;
    }

    private static boolean direction(String line) {
        // *…* で囲まれた行はト書き。
        return (line.startsWith("*") && line.endsWith("*"));
    }

    /** 話者ごとの色。 */
    private static int speakerInk(String speaker) {
        // Unknown speakers get the same light colour the caption text uses.
        return switch (speaker) {
            case "king" -> ArenaInk.bright(EmberArenaKinds.Side.LEFT);
            case "heir" -> ArenaInk.bright(EmberArenaKinds.Side.RIGHT);
            case "caster" -> 0xE8C27A;
            case "analyst" -> 0xBFD4E8;
            default -> 0xF1E6D2;
        };
    }

    // ---- 録音 ---------------------------------------------------------

    private static BufferedWriter srt;
    private static long srtStart;
    private static int srtIndex;

    /**
     * Any previous file is closed first, so only one file is open at a time. On failure srt stays
     * null and write() does nothing.
     */
    static void openFile() {
        closeFile();
        try {
            var dir = Minecraft.m_91087_().f_91069_.toPath().resolve("fantasyweapons-arena");
            Files.createDirectories(dir);
            String name = "series-"
                    + LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss"))
                    + ".srt";
            // The name carries the local time to the second, so two opens within the same second
            // use the same name.
            srt = Files.newBufferedWriter(dir.resolve(name), StandardCharsets.UTF_8);
            // Cue times are measured from this moment.
            srtStart = Util.m_137550_();
            srtIndex = 0;
            LogUtils.getLogger().info("Ember arena: commentary to {}", dir.resolve(name));
        } catch (IOException e) {
            srt = null;
            LogUtils.getLogger().warn("Ember arena: no commentary file ({})", e.toString());
        }
    }

    static void closeFile() {
        if (srt == null) {
            return;
        }
        try {
            // Close errors are ignored; srt is cleared either way.
            srt.close();
        } catch (IOException ignored) {
        }
        srt = null;
    }

    private static void write(Line l, String text, long from, long to) {
        if (srt == null) {
            return;
        }
        try {
            // The index rises before writing, so the first cue is 1; a failed write still uses up
            // its number.
            srtIndex++;
            String who = I18n.m_118938_("arena.fantasyweapons.cast.speaker." + l.speaker);
            srt.write(srtIndex + "\n"
                    + stamp(from - srtStart) + " --> " + stamp(to - srtStart) + "\n"
                    + "【" + who + "】" + text + "\n\n");
            // Flushing after each cue keeps the file readable while a series runs.
            srt.flush();
        } catch (IOException ignored) {
        }
    }

    private static String stamp(long ms) {
        // Negative offsets are clamped to zero. Example: 3,723,456 ms gives 01:02:03,456.
        ms = Math.max(0, ms);
        return String.format(Locale.ROOT, "%02d:%02d:%02d,%03d",
                ms / 3_600_000, ms / 60_000 % 60, ms / 1000 % 60, ms % 1000);
    }
}
