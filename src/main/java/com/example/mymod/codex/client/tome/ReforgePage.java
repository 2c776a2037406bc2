/*
 * Renders the reforge spread of the tome: the left page draws a socket disc around the selected
 * weapon, with per-slot rarity gems, result effects, a progress bar and a currency bar. The right
 * page lists the slots with lock toggles, the cost and the reforge button, or, in developer view,
 * a panel that sets options directly. Every draw reads the latest snapshot through snapshot() and
 * decodes appearance data from its stack. snapshotArrived stamps resultAt and messageAt in tome
 * time and sets the confirm flag, and the draw methods animate against those values. Locks,
 * reforges, top-ups and developer sets are sent as actions through tome.host and only appear once
 * a later snapshot arrives.
 */
package com.example.mymod.codex.client.tome;

import com.example.mymod.appearance.AppearanceOption;
import com.example.mymod.appearance.AppearanceRarity;
import com.example.mymod.appearance.AppearanceSlotDefinition;
import com.example.mymod.appearance.WeaponAppearanceData;
import com.example.mymod.appearance.WeaponAppearanceDefinition;
import com.example.mymod.appearance.WeaponAppearanceRegistry;
import com.example.mymod.appearance.WeaponAppearanceService;
import com.example.mymod.client.hud.HudPainter;
import com.example.mymod.networking.WeaponAppearanceSnapshotPacket;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;

/**
 * 重铸图页:
 * <ul>
 *   <li><b>左:星核盘</b>——槽位排在外圈,武器浮在圆心,重铸结果带有碎片与光环特效;下方是进度与货币栏。</li>
 *   <li><b>右:槽位清单</b>——每行可切换锁定,底部为代价、储量与 [重铸] 按钮;另有开发者面板。</li>
 * </ul>
 * 浮层负责暴击横幅与极品重铸确认卡片。
 */
final class ReforgePage extends TomePage {

    /**
     * Message key for an extreme-reforge confirmation. It is filtered out of the message echo in
     * both snapshotArrived and message(), because that case is shown by the confirm overlay, which
     * is driven by confirmationRequired().
     */
    private static final String CONFIRM_KEY = "message.fantasyweapons.appearance.confirm_extreme_reforge";

    // 星核盘
    private static final float SHOW_X = 182f, SHOW_Y = 146f, SOCKET_R = 70f;
    // 清单
    private static final float ROW_H = 36f, ROW_GAP = 4f, ROWS_Y = 70f;

    /**
     * Null when the registry has no definition for this route's entry id; drawLeft and drawRight
     * then bail out before touching slots.
     */
    @Nullable
    private final WeaponAppearanceDefinition def;

    /**
     * Starts far in the past so every result animation is already over on first draw: at time 0,
     * dt is 1000, past the 40-tick shard window and the 30-tick banner window.
     */
    private float resultAt = -1000f;
    /**
     * Same idea for the message echo: with dt starting at 1000, nothing shows until a packet or
     * the constructor stamps it, because message() drops anything older than 90 ticks.
     */
    private float messageAt = -1000f;
    /**
     * Mirrors the last packet's confirmationRequired(). While it is true, the overlay card is
     * drawn and locks, developer sets, top-up, the dev switch and the reforge button are disabled.
     * It is cleared by cancel, escape or confirmReforge.
     */
    private boolean confirm;
    /**
     * Cross-highlight index shared by both pages. drawRight rewrites it every frame, to -1 when no
     * row is hovered. drawLeft only writes it when a socket is hovered. drawSocket and drawRow
     * both read it, so hovering one side lights the matching item on the other.
     */
    private int hoverSlot = -1;
    /** 开发者调试模式 —— 静态字段,切页后仍保留,默认关。 */
    private static boolean dev;
    /** 收到过 dev_unlocked 消息后为 true,开发者开关随即可用。 */
    private static boolean granted;
    /** 点击武器的连击计数,满 10 次请求开发者权限。 */
    private static int taps;

    ReforgePage(Tome tome, Route route) {
        super(tome, route);
        // A missing registry entry becomes null here rather than an exception; every later use of
        // def sits behind a null check in the draw entry points.
        this.def = WeaponAppearanceRegistry.get(route.entryId()).orElse(null);
        // 打开时已有回执消息,则从此刻开始计时显示。
        WeaponAppearanceSnapshotPacket snap = tome.reforge;
        // If the tome already holds a packet with a message when the page opens, the 90-tick
        // display window starts now instead of at the packet's original arrival.
        if (snap != null && !snap.messageKey().isBlank()) {
            this.messageAt = tome.time;
        }
    }

    @Nullable
    private WeaponAppearanceSnapshotPacket snapshot() {
        // Reads the tome's shared reforge packet on every call, so the page always sees the newest
        // snapshot without caching it.
        WeaponAppearanceSnapshotPacket snap = tome.reforge;
        if (snap == null) {
            return null;
        }
        // A packet for a different entry is treated as absent, so a stale snapshot from another
        // weapon is never drawn or acted on.
        return snap.entryId().equals(route.entryId()) ? snap : null;
    }

    @Nullable
    private WeaponAppearanceData data() {
        WeaponAppearanceSnapshotPacket snap = snapshot();
        if (snap == null || def == null) {
            return null;
        }
        // Appearance state lives on the snapshot's selected stack and is decoded against this
        // page's definition; an unreadable stack yields null, which the draw methods treat like a
        // missing snapshot.
        return WeaponAppearanceData.read(snap.selectedStack(), def).orElse(null);
    }

    /** 快照刷新入口:驱动结果节拍与临界覆盖。 */
    void snapshotArrived(WeaponAppearanceSnapshotPacket packet) {
        // The unlock grant is static, so once received it survives page rebuilds. Developer view
        // is also switched on straight away.
        if ("message.fantasyweapons.appearance.dev_unlocked".equals(packet.messageKey())) {
            granted = true;
            dev = true;
        }
        // Bit i of changedMask marks slot i as changed; any set bit restarts the shard,
        // socket-ring and row-sweep timers from this tick.
        if (packet.changedMask() != 0) {
            resultAt = time();
        }
        // Assigned, not OR-ed, so a later packet without the requirement also closes an open
        // confirm card.
        confirm = packet.confirmationRequired();
        // Only non-blank, non-confirmation messages restart the echo timer; a confirmation packet
        // leaves any earlier message's window running.
        if (!packet.messageKey().isBlank()
                && !CONFIRM_KEY.equals(packet.messageKey())) {
            messageAt = time();
        }
        if (packet.critical()) {
            tome.sound(SoundEvents.f_12275_, 0.5f, 1.4f);
        }
    }

    @Override
    Component headLeft() {
        WeaponAppearanceSnapshotPacket snap = snapshot();
        // Breadcrumb of chapter name and weapon name; before a matching snapshot arrives, the
        // weapon part falls back to a component built without the stack.
        MutableComponent crumb = Component.m_237110_(
                "codex.fantasyweapons.tome.crumb",
                tome.chapterName(Route.Tab.APPEARANCE),
                snap == null ? Component.m_237119_() : TomeDraw.plain(snap.selectedStack().m_41786_()));
        return crumb;
    }

    @Nullable
    @Override
    Component headRight() {
        return def == null ? null : Component.m_237115_(def.titleKey());
    }

    @Nullable
    @Override
    Component footRight() {
        Component message = message();
        return message == null ? null : Component.m_237119_();
    }

    // =================================================================================
    // 左页 · 星核盘
    // =================================================================================

    @Override
    void drawLeft(GuiGraphics graphics) {
        // Without a matching snapshot, decoded data and a definition, only a centred loading line
        // is drawn, and no hit regions are registered for sockets or the weapon.
        WeaponAppearanceSnapshotPacket snap = snapshot();
        WeaponAppearanceData data = data();
        if (snap == null || data == null || def == null) {
            centered(graphics, Component.m_237115_("codex.fantasyweapons.tome.appearance.loading"),
                    SHOW_X, 170f, TomeDraw.small, 0x928B7D, 1f);
            return;
        }
        TomeInk.Chapter ch = chapter();
        // dt counts ticks since the last result, and flash falls linearly from 1 to 0 over 20
        // ticks: dt 5 gives 0.75, and dt 20 or more gives 0. It boosts the centre glow alpha from
        // 0.14 up to 0.34.
        float dt = time() - resultAt;
        float flash = dt < 20f ? 1f - dt / 20f : 0f;

        watermark(graphics, SHOW_X, SHOW_Y, 92f, ch.ink);

        // 中心柔光,重铸后短暂增强
        HudPainter l = light(graphics);
        l.glow(SHOW_X, SHOW_Y, 80f, ch.ink, 0.14f + flash * 0.2f);
        end(l);

        HudPainter p = paint(graphics);
        // 星核盘:外多边形固定,内多边形缓慢旋转。
        double spin = time() * 0.004;
        // A polygon needs at least three vertices, so a weapon with one or two slots still gets a
        // triangle frame.
        int points = Math.max(3, def.slotCount());
        // The outer frame starts its first vertex at -PI/2, the same angle socket() uses for slot
        // 0, so frame vertices line up with sockets. The inner frame is offset by half a turn and
        // turns with spin.
        TomeDraw.polygonOutline(p, SHOW_X, SHOW_Y, SOCKET_R, points, -Math.PI / 2, 0.6f, ch.ink, 0.35f);
        TomeDraw.polygonOutline(p, SHOW_X, SHOW_Y, SOCKET_R * 0.62f, points, Math.PI / 2 + spin, 0.5f, ch.ink, 0.20f);
        p.circle(SHOW_X, SHOW_Y, 36f, 0.6f, ch.ink, 0.4f);
        // 反向旋转的虚线环
        TomeDraw.dashedRing(p, SHOW_X, SHOW_Y, SOCKET_R * 0.6f, 0.6f, 30, 0.45f, -spin * 2, ch.ink, 0.35f);

        // 槽位网:点亮的槽 = 中心→槽 的光带。
        for (int i = 0; i < def.slotCount(); i++) {
            float[] pos = socket(i);
            // Slots are opened in index order, so slot i is open exactly when i is below
            // unlockedCount; only open slots get a beam from the centre.
            boolean active = i < data.unlockedCount();
            if (active) {
                p.line(SHOW_X, SHOW_Y, pos[0], pos[1], 0.5f, ch.ink, 0.05f,
                        AppearanceInk.ink(data.rarity(i), time()), 0.45f);
            }
        }
        end(p);

        // 武器本体:浮在圆心,极轻的呼吸。
        float breathe = Mth.m_14031_(time() * 0.06f) * 1.5f;
        TomeDraw.item(graphics, snap.selectedStack(), SHOW_X, SHOW_Y + breathe, 58f);
        // 点击武器计数,用于开放开发者模式。
        tome.hits.add("reforge:item", SHOW_X - 26f, SHOW_Y - 26f, SHOW_X + 26f, SHOW_Y + 26f,
                this::tapItem, List.of());

        // 槽位节点
        int hovered = -1;
        for (int i = 0; i < def.slotCount(); i++) {
            if (drawSocket(graphics, data, i)) {
                hovered = i;
            }
        }
        if (hovered >= 0) {
            hoverSlot = hovered;
        }

        // 重铸结果特效
        drawShards(graphics, data);

        // 武器名 + 进度 + 货币栏
        centeredBold(graphics, fit(TomeDraw.plain(snap.selectedStack().m_41786_()), 240f, 1f),
                SHOW_X, 232f, 1f, 0xECE5D4, 1f);
        drawProgress(graphics, data, 248f);
        drawPurse(graphics, snap, 276f);
    }

    /**
     * 重铸结果的碎片特效:变化过的槽先闪一下,碎片自槽位向外迸散,随后两点光飞回中心。
     * 只持续 40 个时间刻。
     */
    private void drawShards(GuiGraphics graphics, WeaponAppearanceData data) {
        // Shards only play in the first 40 ticks after a result that changed something; the
        // negative check covers a resultAt stamped later than the current time.
        float dt = time() - resultAt;
        if (dt < 0 || dt >= 40f || snapshot().changedMask() == 0) {
            return;
        }
        HudPainter l = light(graphics);
        for (int i = 0; i < def.slotCount(); i++) {
            // Skips slots whose bit is clear in the mask and slots that are not open.
            if ((snapshot().changedMask() & (1 << i)) == 0 || i >= data.unlockedCount()) {
                continue;
            }
            AppearanceRarity rarity = data.rarity(i);
            int glow = AppearanceInk.ink(rarity, time());
            float[] pos = socket(i);
            // 槽位中心先闪一下。
            if (dt < 10f) {
                float f = 1f - dt / 10f;
                l.glow(pos[0], pos[1], 9f, 0xFFFFFF, 0.7f * f * f);
                l.star(pos[0], pos[1], 4, 9f + 6f * (1f - f), 1.2f, Math.PI / 4, 0xFFFFFF, 0.8f * f);
            }
            // 碎片:JI 8 / YAO 5 / 其余 3,自槽位向外迸散并淡去。
            int count = rarity == AppearanceRarity.JI ? 8
                    : rarity == AppearanceRarity.YAO ? 5 : 3;
            // Angle from the disc centre out to this socket, so shards fly away from the weapon.
            double base = Math.atan2(pos[1] - SHOW_Y, pos[0] - SHOW_X);
            for (int k = 0; k < count; k++) {
                // Spreads the shards over a 1.9-radian fan centred on the outward angle, with a
                // per-slot twist of 0.37 rad per index. With 3 shards the offsets are -0.95, 0 and
                // +0.95; with 8 the step is 1.9/7, about 0.27.
                double a = base + (k - (count - 1) * 0.5) * (1.9 / Math.max(1, count - 1))
                        + i * 0.37;
                // t saturates at 22 ticks, so the shards reach full distance and zero fade by
                // then, well inside the 40-tick window.
                float t = Math.min(1f, dt / 22f);
                float ease = 1f - (1f - t) * (1f - t) * (1f - t);       // easeOutCubic
                // Staggered reach from the (k*7 + i*3) mod 5 pattern: the results 0 to 4 give 18,
                // 20.25, 22.5, 24.75 or 27 pixels. For example, k=1 and i=0 give 7 mod 5 = 2, so
                // 22.5.
                float from = 18f + 9f * ((k * 7 + i * 3) % 5) / 4f;      // 错开的飞行距离
                float dist = from * ease;
                float px = pos[0] + (float) Math.cos(a) * dist;
                float py = pos[1] + (float) Math.sin(a) * dist;
                float fade = 1f - t;
                // Once t hits 1, fade is 0 and the shard is not drawn at all.
                if (fade <= 0f) {
                    continue;
                }
                // Streak half-length shrinks from 5.5 pixels at launch to 1 as the shard fades.
                float half = 1f + fade * 4.5f;
                float dx = (float) Math.cos(a) * half;
                float dy = (float) Math.sin(a) * half;
                l.line(px - dx, py - dy, px + dx, py + dy,
                        0.3f + fade * 1.1f, glow, 0f, glow, 0.9f * fade);
            }
            // 两点光从槽位旁飞向中心。
            for (int k = 0; k < 2; k++) {
                // The two lights are staggered: light 0 flies during dt 14 to 32, light 1 during
                // dt 19 to 37, so both finish before the 40-tick cutoff.
                float t = (dt - 14f - k * 5f) / 18f;
                if (t <= 0f || t >= 1f) {
                    continue;
                }
                // Smoothstep easing from the side of the socket (24 px out, about ±0.5 rad off the
                // outward angle) to the disc centre.
                float ease = t * t * (3f - 2f * t);
                double a = base + (k == 0 ? 0.5 : -0.6);
                float from = 24f;
                float ox = pos[0] + (float) Math.cos(a) * from;
                float oy = pos[1] + (float) Math.sin(a) * from;
                float px = ox + (SHOW_X - ox) * ease;
                float py = oy + (SHOW_Y - oy) * ease;
                float a2 = Mth.m_14031_(3.1415927f * t) * 0.8f;
                l.glow(px, py, 4f, glow, a2);
                l.disc(px, py, 1.1f, 0xFFFFFF, a2);
            }
        }
        end(l);
    }

    private float[] socket(int index) {
        // Slot 0 sits straight above the centre, and slots go clockwise on screen because y grows
        // downward. With 5 slots the step is 72 degrees, and slot 0 lands at (182, 76).
        double a = -Math.PI / 2 + Math.PI * 2 * index / def.slotCount();
        return new float[]{SHOW_X + SOCKET_R * (float) Math.cos(a),
                SHOW_Y + SOCKET_R * (float) Math.sin(a)};
    }

    /** 一格槽位节点;返回是否被悬停(用于高亮对应的清单行)。 */
    private boolean drawSocket(GuiGraphics graphics, WeaponAppearanceData data, int index) {
        TomeInk.Chapter ch = chapter();
        float[] pos = socket(index);
        boolean active = index < data.unlockedCount();
        AppearanceSlotDefinition slot = def.slot(index);
        String id = "socket:" + index;
        float hover = tome.hits.hover(id);
        // hot also lights the ring when the matching list row is hovered.
        boolean hot = hover > 0.5f || hoverSlot == index;
        float dt = time() - resultAt;
        // The socket ring pulse runs 24 ticks, shorter than the 30-tick row sweep and 40-tick
        // shards.
        boolean changed = (snapshot().changedMask() & (1 << index)) != 0 && dt < 24f;

        HudPainter p = paint(graphics);
        // Opaque backing disc hides the beam lines that end at the socket centre.
        p.disc(pos[0], pos[1], 11f, 0x0E0D12, 1f);
        if (!active) {
            TomeDraw.dashedRing(p, pos[0], pos[1], 10f, 0.6f, 10, 0.5f, time() * 0.02, 0x4A4453, 1f);
            p.diamondOutline(pos[0], pos[1], 3f, 0, 0.5f, 0x5F5A53, 1f);
        } else {
            AppearanceRarity rarity = data.rarity(index);
            int ink = AppearanceInk.ink(rarity, time());
            // 品质环;不可重铸的槽外加一圈金环。
            p.circle(pos[0], pos[1], 10.5f, hot ? 1f : 0.7f, hot ? ch.glow : TomeDraw.mix(ink, 0, 0.3f), 1f);
            // Fixed slots that cannot be rerolled get an extra gold outer ring.
            if (!slot.reforgeable()) {
                p.circle(pos[0], pos[1], 13f, 0.5f, 0xD9B66F, 0.7f);
            }
            AppearanceInk.gem(p, pos[0], pos[1], 6.5f, rarity, time(), 1f);
            // Lock badge offset to the lower right of the gem.
            if (data.isLocked(index)) {
                p.disc(pos[0] + 8f, pos[1] + 7f, 4.2f, 0x0E0D12, 1f);
                TomeGlyphs.padlock(p, pos[0] + 8f, pos[1] + 6.8f, 2.8f, true, ch.glow, 1f);
            }
        }
        end(p);

        // 按品阶发光,JI 另加闪烁;刚变化的槽扩散一道光环。
        if (active) {
            AppearanceRarity rarity = data.rarity(index);
            HudPainter l = light(graphics);
            float pulse = rarity == AppearanceRarity.JI ? 0.45f
                    : rarity == AppearanceRarity.YAO ? 0.25f : 0.1f;
            l.glow(pos[0], pos[1], 16f, AppearanceInk.ink(rarity, time()),
                    pulse * (0.8f + 0.2f * Mth.m_14031_(time() * 0.15f + index)));
            if (rarity == AppearanceRarity.JI) {
                TomeDraw.sparkle(l, pos[0], pos[1], 13f, time() * 0.03, AppearanceInk.ink(rarity, time()), 0.5f);
            }
            if (changed) {
                // The changed ring expands from radius 10 to 32 over 24 ticks while its width and
                // alpha fall to zero.
                float t = dt / 24f;
                float ring = 10f + 22f * t;
                l.circle(pos[0], pos[1], ring, 1.4f * (1f - t), AppearanceInk.ink(rarity, time()), 1f - t);
                l.glow(pos[0], pos[1], 24f, AppearanceInk.ink(rarity, time()), 0.6f * (1f - t));
            }
            end(l);
        }

        // 悬停提示:槽名 + 当前选项;未开孔则显示封印。
        MutableComponent slotName = Component.m_237115_(slot.nameKey());
        // An open slot shows its current option name, or an empty line if the stored id no longer
        // matches any option; an unopened slot shows the sealed text.
        List<Component> tip = active
                ? List.of(slotName, slot.option(data.optionId(index))
                .map(AppearanceInk::optionName).orElse(Component.m_237119_()))
                : List.of(slotName,
                Component.m_237115_("appearance.fantasyweapons.slot.locked"));
        // Clicking a socket toggles its lock just like the row; toggleLock itself rejects unopened
        // or fixed slots.
        tome.hits.add(id, pos[0] - 11f, pos[1] - 11f, pos[0] + 11f, pos[1] + 11f,
                () -> toggleLock(index), tip);
        return hover > 0.5f;
    }

    /**
     * Static with taps, so a tap streak survives the page being rebuilt between clicks.
     */
    private static float lastTap = -1000f;
    /** 预览钩子打开后,开发者入口始终可用。 */
    private static boolean previewDeveloper;

    /** 在 20 刻间隔内连续点击武器 10 次,向服务端请求开放开发者模式。 */
    private void tapItem() {
        // Taps stop counting once the entry is already available.
        if (devAvailable()) {
            return;
        }
        WeaponAppearanceSnapshotPacket snap = snapshot();
        if (snap == null) {
            return;
        }
        // A gap over 20 ticks restarts the streak. Taps 15 ticks apart keep counting, but a
        // 25-tick pause sets the count back to 1 for that tap.
        if (time() - lastTap > 20f) {
            taps = 0;
        }
        taps++;
        lastTap = time();
        if (taps < 10) {
            return;
        }
        // The counter resets before the request so a further tap cannot resend it at once; the
        // grant itself only lands when a dev_unlocked snapshot reaches snapshotArrived.
        taps = 0;
        tome.host.appearanceUnlock(snap.entryId(), snap.instanceId());
    }

    /** 预览钩子:开放开发者入口,并设定开发者视图的开关。 */
    static void previewDeveloper(boolean on) {
        // Always enables the entry; the argument only picks whether developer view starts on or
        // off.
        previewDeveloper = true;
        dev = on;
    }

    /** 开发者入口可用 = 预览中 | 已获授予 | Legends.arenaKnown()。 */
    private static boolean devAvailable() {
        return previewDeveloper || granted
                || Legends.arenaKnown();
    }

    /** 开发者面板:逐槽直接指定选项,或一次把全部槽设为同一档。 */
    private void drawDeveloper(GuiGraphics graphics, WeaponAppearanceData data) {
        right(graphics, Component.m_237115_("codex.fantasyweapons.tome.appearance.dev_hint"),
                510f, 56f, TomeDraw.small, 0x5F5A53, 1f);
        int slots = def.slotCount();
        for (int i = 0; i < slots; i++) {
            float top = ROWS_Y + i * (ROW_H + ROW_GAP);
            AppearanceSlotDefinition slot = def.slot(i);
            // Unopened slots compare against an empty id, so none of their chips show as selected.
            String cur = i < data.unlockedCount() ? data.optionId(i) : "";
            // 槽卡底 + 槽名
            HudPainter p = paint(graphics);
            TomeDraw.roundedRect(p, 338f, top, 578f, top + 36f, 5f, 0x15141A, 0.95f);
            TomeDraw.roundedOutline(p, 338f, top, 578f, top + 36f, 5f, 0.5f, 0x4A4453, 1f);
            end(p);
            text(graphics, fit(Component.m_237115_(slot.nameKey()), 228f, TomeDraw.small),
                    344f, top + 4f, TomeDraw.small, 0x928B7D, 1f);
            // 本槽所有选项排成一行
            var opts = slot.options();
            float cx = 344f, cy = top + 15f, gap = 4f;
            // Chip width shares 228 pixels minus 4-pixel gaps; for example 4 options give (228 -
            // 12) / 4 = 54 each.
            float cw = (228f - gap * (opts.size() - 1)) / opts.size();
            for (int o = 0; o < opts.size(); o++) {
                var opt = opts.get(o);
                float x = cx + o * (cw + gap);
                // Slot and option indices are packed into one int that travels as the DEV_SET
                // action value.
                int pack = WeaponAppearanceService.devPack(i, o);
                devChip(graphics, "dev:" + i + ":" + o, opt, x, cy, x + cw, top + 36f - 4f,
                        opt.id().equals(cur), () -> devSet(pack));
            }
        }
        // 全槽统一(槽号 255)
        float gy = ROWS_Y + slots * (ROW_H + ROW_GAP) + 2f;
        text(graphics, Component.m_237115_("codex.fantasyweapons.tome.appearance.dev_all"),
                338f, gy, TomeDraw.small, 0xC5BDAC, 1f);
        // Slot 0's option list defines the tiers of the uniform row; each chip sends its index o
        // together with slot number 255.
        var all = def.slot(0).options();
        float aw = (240f - 4f * (all.size() - 1)) / all.size();
        for (int o = 0; o < all.size(); o++) {
            var opt = all.get(o);
            float x = 338f + o * (aw + 4f);
            // 当前整把正好都是这档才亮
            boolean uniform = true;
            // A chip lights only if every slot's id equals it or ends in "/" plus its last
            // segment; any unopened slot has an empty id and turns the chip off.
            for (int i = 0; i < slots && uniform; i++) {
                String c = i < data.unlockedCount() ? data.optionId(i) : "";
                uniform = c.endsWith("/" + lastPart(opt.id())) || c.equals(opt.id());
            }
            int pack = WeaponAppearanceService.devPack(255, o);
            devChip(graphics, "dev:all:" + o, opt, x, gy + 12f, x + aw, gy + 30f, uniform, () -> devSet(pack));
        }
    }

    /**
     * Returns the text after the last '/' or ':', whichever comes later; "ns:slot/ji" gives "ji",
     * and an id with neither separator comes back unchanged.
     */
    private static String lastPart(String id) {
        int c = Math.max(id.lastIndexOf('/'), id.lastIndexOf(':'));
        return c >= 0 ? id.substring(c + 1) : id;
    }

    private void devChip(GuiGraphics graphics, String key, AppearanceOption opt,
                         float x0, float y0, float x1, float y1, boolean on, Runnable click) {
        // Hover is a 0-to-1 fraction that blends the fill and outline toward the option's rarity
        // colour.
        float hover = tome.hits.hover(key);
        int gem = AppearanceInk.ink(opt.rarity(), time());
        HudPainter p = paint(graphics);
        TomeDraw.roundedRect(p, x0, y0, x1, y1, 3.5f, on ? TomeDraw.mix(0x16151B, gem, 0.32f)
                : TomeDraw.mix(0x16151B, gem, 0.08f * hover), 1f);
        TomeDraw.roundedOutline(p, x0, y0, x1, y1, 3.5f, on ? 1f : 0.6f,
                on ? gem : TomeDraw.mix(0x4A4453, gem, 0.4f + 0.6f * hover), on ? 1f : 0.8f);
        AppearanceInk.gem(p, x0 + 7f, (y0 + y1) * 0.5f, 3.2f, opt.rarity(), time(), 1f);
        end(p);
        if (on) {
            HudPainter l = light(graphics);
            l.glow((x0 + x1) * 0.5f, (y0 + y1) * 0.5f, (x1 - x0) * 0.5f, gem, 0.18f);
            end(l);
        }
        Component n = AppearanceInk.optionName(opt);
        centered(graphics, fit(n, x1 - x0 - 16f, TomeDraw.small),
                (x0 + x1) * 0.5f + 4f, (y0 + y1) * 0.5f - 3f, TomeDraw.small,
                on ? TomeDraw.mix(gem, 0xECE5D4, 0.35f) : 0xC5BDAC, 1f);
        tome.hits.add(key, x0, y0, x1, y1, click, List.of(n));
    }

    /** 发送开发者指定选项的请求(确认浮层打开时不发)。 */
    private void devSet(int value) {
        WeaponAppearanceSnapshotPacket snap = snapshot();
        // Developer sets are dropped while the confirm card is open or no matching snapshot
        // exists.
        if (confirm || snap == null) {
            return;
        }
        tome.host.appearanceAction(snap.entryId(),
                WeaponAppearanceService.Action.DEV_SET,
                snap.instanceId(), value);
    }

    private void drawProgress(GuiGraphics graphics, WeaponAppearanceData data, float y) {
        TomeInk.Chapter ch = chapter();
        // When every slot is open, the bar draws full in gold instead of at progress/100.
        boolean full = data.allSlotsUnlocked();
        // sized picks a slot-count-specific key variant for the completion text.
        text(graphics, full
                        ? Component.m_237115_(sized("appearance.fantasyweapons.progress.complete"))
                        : Component.m_237110_("appearance.fantasyweapons.progress", data.progress(), 100),
                ROWS_Y, y, TomeDraw.small, full ? 0xD9B66F : 0xC5BDAC, 1f);
        right(graphics, Component.m_237110_("codex.fantasyweapons.tome.appearance.sockets",
                        data.unlockedCount(), def.slotCount()),
                ROWS_Y + 224f, y, TomeDraw.small, 0x928B7D, 1f);
        HudPainter p = paint(graphics);
        TomeDraw.bar(p, ROWS_Y, y + 10f, 294f, 2.4f, full ? 1f : data.progress() / 100f,
                0x2A2832, 1f, full ? 0xD9B66F : ch.ink, 1f);
        end(p);
    }

    private void drawPurse(GuiGraphics graphics, WeaponAppearanceSnapshotPacket snap, float y) {
        TomeInk.Chapter ch = chapter();
        HudPainter p = paint(graphics);
        // The purse spans 62 to 302, close to the progress bar's 70-to-364 span, under the disc.
        float x0 = 62f, x1 = 302f;
        TomeDraw.roundedRect(p, x0, y, x1, y + 26f, 5f, 0x15141A, 0.95f);
        TomeDraw.roundedOutline(p, x0, y, x1, y + 26f, 5f, 0.6f, 0x4A4453, 1f);
        p.diamond(x0 + 11f, y + 13f, 3.6f, 5.4f, 0, ch.ink, 1f);
        p.diamond(x0 + 78f, y + 13f, 3.6f, 5.4f, 0, 0xD9B66F, 1f);
        end(p);
        text(graphics, Component.m_237115_("codex.fantasyweapons.tome.appearance.stone"),
                x0 + 19f, y + 4f, TomeDraw.small, 0x928B7D, 1f);
        bold(graphics, Component.m_237113_(String.valueOf(snap.currencyCount())),
                x0 + 19f, y + 13f, 1f, 0xECE5D4, 1f);
        text(graphics, Component.m_237115_("codex.fantasyweapons.tome.appearance.token"),
                x0 + 86f, y + 4f, TomeDraw.small, 0x928B7D, 1f);
        bold(graphics, Component.m_237113_(String.valueOf(snap.lootTokenCount())),
                x0 + 86f, y + 13f, 1f, snap.lootTokenCount() > 0 ? 0xECE5D4 : 0xE58C6E, 1f);
        // Top-up is enabled only with at least one loot token and no pending confirmation; a zero
        // token count is also drawn in the warning colour.
        button(graphics, "reforge:topup", x1 - 76f, y + 5f, x1 - 5f, y + 21f,
                Component.m_237115_("appearance.fantasyweapons.top_up"), ButtonStyle.OUTLINE,
                !confirm && snap.lootTokenCount() > 0, this::topUp,
                List.of(Component.m_237115_("codex.fantasyweapons.tome.appearance.top_up_tip")));
    }

    // =================================================================================
    // 右页 · 槽位清单 + 代价 + 重铸按钮
    // =================================================================================

    @Override
    void drawRight(GuiGraphics graphics) {
        WeaponAppearanceSnapshotPacket snap = snapshot();
        WeaponAppearanceData data = data();
        // Without data, nothing is drawn on the right page, not even the header.
        if (snap == null || data == null || def == null) {
            return;
        }
        TomeInk.Chapter ch = chapter();
        float x0 = 338f, x1 = 578f;

        // 标题 + 开发者开关
        sectionLabel(graphics, Component.m_237115_(sized("codex.fantasyweapons.tome.appearance.slots")),
                x0, x1, ROWS_Y - 14f, ch.ink);
        // Available means a preview hook ran, a grant arrived, or Legends.arenaKnown() is true.
        boolean unlockable = devAvailable();
        if (unlockable) {
            // The dev switch flips local view state only and sends nothing to the server.
            button(graphics, "reforge:dev", x1 - 62f, ROWS_Y - 20f, x1, ROWS_Y - 6f,
                    Component.m_237115_(dev ? "codex.fantasyweapons.tome.appearance.dev"
                            : "codex.fantasyweapons.tome.appearance.dev_off"),
                    dev ? ButtonStyle.WARNING : ButtonStyle.OUTLINE, !confirm,
                    () -> dev = !dev,
                    List.of(Component.m_237115_("codex.fantasyweapons.tome.appearance.dev_tip")));
        }
        // 开发者模式下右页改画开发者面板
        if (unlockable && dev) {
            drawDeveloper(graphics, data);
            return;
        }
        if (!unlockable) {
            right(graphics, Component.m_237115_("codex.fantasyweapons.tome.appearance.lock_hint"),
                    x1, ROWS_Y - 14f, TomeDraw.small, 0x5F5A53, 1f);
        }

        // 槽位清单
        int hovered = -1;
        for (int i = 0; i < def.slotCount(); i++) {
            float top = ROWS_Y + i * (ROW_H + ROW_GAP);
            if (drawRow(graphics, data, i, x0, top, x1, top + ROW_H)) {
                hovered = i;
            }
        }
        // Written every frame so the socket highlight drops as soon as the pointer leaves the
        // list.
        hoverSlot = hovered;
        int lockCount = data.lockedCount();

        // Cost depends only on how many slots are locked, and is compared against the stone count
        // to enable the button.
        int cost = WeaponAppearanceService.costForLocks(lockCount);
        int stone = snap.currencyCount();
        boolean ready = stone >= cost;

        // The cost line sits one row gap below the last slot row; 5 slots put it at 70 + 5 * 40 +
        // 2 = 272.
        float by = ROWS_Y + def.slotCount() * (ROW_H + ROW_GAP) + 2f;
        // 代价 + 储量
        text(graphics, Component.m_237110_("appearance.fantasyweapons.cost", cost),
                x0, by, TomeDraw.small, 0xC5BDAC, 1f);
        right(graphics, Component.m_237110_("appearance.fantasyweapons.currency", stone),
                x1, by, TomeDraw.small, ready ? 0x928B7D : 0xE58C6E, 1f);

        // A reforge needs at least one open, reforgeable, unlocked slot; otherwise the button is
        // disabled and its tooltip explains why.
        boolean hasWork = availableSlots(data) > 0;
        // If the answer carries confirmationRequired, snapshotArrived opens the overlay, and its
        // accept button sends REFORGE_CONFIRMED instead.
        button(graphics, "reforge:go", x0, by + 13f, x1, by + 35f,
                Component.m_237115_("appearance.fantasyweapons.reforge.action"),
                ButtonStyle.PRIMARY, !confirm && hasWork && ready, this::reforge,
                hasWork ? List.of()
                        : List.of(Component.m_237115_("message.fantasyweapons.appearance.need_unlocked_slot")));

        drawMessage(graphics);
    }

    /** 槽位清单中的一行;可重铸的槽整行点击切换锁定。返回该行是否处于悬停状态。 */
    private boolean drawRow(GuiGraphics graphics, WeaponAppearanceData data, int slotIndex,
                            float x0, float y0, float x1, float y1) {
        TomeInk.Chapter ch = chapter();
        AppearanceSlotDefinition slot = def.slot(slotIndex);
        boolean unlocked = slotIndex < data.unlockedCount();
        boolean reforgeable = slot.reforgeable();
        boolean locked = unlocked && data.isLocked(slotIndex);
        String id = "slot:" + slotIndex;
        // Hover is read only for rows that register a click region, so unopened and fixed rows
        // never light on hover.
        float hover = unlocked && reforgeable ? tome.hits.hover(id) : 0f;
        boolean hot = hover > 0.01f || hoverSlot == slotIndex;
        float dt = time() - resultAt;
        // The row sweep lasts 30 ticks, longer than the socket ring.
        boolean changed = (snapshot().changedMask() & (1 << slotIndex)) != 0 && dt < 30f;

        HudPainter p = paint(graphics);
        if (!unlocked) {
            TomeDraw.roundedRect(p, x0, y0, x1, y1, 5f, 0x111016, 0.9f);
            TomeDraw.roundedOutline(p, x0, y0, x1, y1, 5f, 0.5f, 0x26232C, 1f);
        } else {
            AppearanceRarity rarity = data.rarity(slotIndex);
            int rarityInk = AppearanceInk.ink(rarity, time());
            // 底色:锁定的槽混入章节底色。
            TomeDraw.roundedRect(p, x0, y0, x1, y1, 5f,
                    TomeDraw.mix(0x1A1920, locked ? ch.wash : 0x1A1920, hot ? 1f : 0.6f), 0.95f,
                    0x121117, 0.95f);
            TomeDraw.roundedOutline(p, x0, y0, x1, y1, 5f, 0.6f,
                    locked ? ch.ink : TomeDraw.mix(0x4A4453, ch.ink, hover), locked ? 0.9f : 1f);
            // 左侧彩带:当前品阶色。
            p.line(x0 + 1.2f, y0 + 5f, x0 + 1.2f, y1 - 5f, 1.6f, rarityInk, 1f);
            // 品阶宝石
            AppearanceInk.gem(p, x0 + 14f, (y0 + y1) * 0.5f, 5.5f, rarity, time(), 1f);
            // 本槽刚变化时,一道光向右扫过本行。
            if (changed) {
                // The sweep's leading edge eases from x0 to x1. Behind it is a 50-pixel gradient
                // rising to the edge, and ahead of it a 14-pixel fade; peak alpha drops from 0.25
                // to 0.
                float t = dt / 30f;
                float sweep = x0 + (x1 - x0) * TomeDraw.easeOut(t);
                float a = 0.25f * (1f - t);
                p.rectH(Math.max(x0, sweep - 50f), y0 + 1f, sweep, y1 - 1f, rarityInk, 0f, rarityInk, a);
                p.rectH(sweep, y0 + 1f, Math.min(x1, sweep + 14f), y1 - 1f, rarityInk, a, rarityInk, 0f);
            }
            // 可重铸的槽在右侧画锁形标记。
            if (reforgeable) {
                float bx = x1 - 14f, by = (y0 + y1) * 0.5f;
                p.disc(bx, by, 8f, locked ? TomeDraw.mix(ch.wash, ch.ink, 0.35f) : 0x16151B, 1f);
                p.circle(bx, by, 8f, 0.6f, locked ? ch.glow : TomeDraw.mix(0x4A4453, ch.ink, hover), 1f);
                TomeGlyphs.padlock(p, bx, by - 0.2f, 4f, locked,
                        locked ? 0xFFFFFF : TomeDraw.mix(0x928B7D, ch.glow, hover), 1f);
            }
        }
        end(p);

        // JI 品阶的宝石额外发光。
        if (unlocked && data.rarity(slotIndex) == AppearanceRarity.JI) {
            HudPainter l = light(graphics);
            l.glow(x0 + 14f, (y0 + y1) * 0.5f, 12f, AppearanceInk.ink(AppearanceRarity.JI, time()), 0.35f);
            end(l);
        }

        // 槽名
        Component name = Component.m_237115_(slot.nameKey());
        text(graphics, fit(name, x1 - x0 - 100f, TomeDraw.small),
                x0 + 26f, y0 + 6f, TomeDraw.small, 0x928B7D, 1f);

        // Unopened rows return before a hit region is registered, so they can neither be clicked
        // nor report hover.
        if (!unlocked) {
            // 未开孔:封印文字 + 虚线环。
            text(graphics, Component.m_237115_("appearance.fantasyweapons.slot.locked"),
                    x0 + 26f, y0 + 19f, 1f, 0x5F5A53, 1f);
            HudPainter cp = paint(graphics);
            TomeDraw.dashedRing(cp, x0 + 14f, (y0 + y1) * 0.5f, 5.5f, 0.5f, 8, 0.5f, time() * 0.02, 0x4A4453, 1f);
            end(cp);
            return false;
        }

        // An option id missing from the slot's list leaves the row with only its name and no
        // badge.
        AppearanceOption option = slot.option(data.optionId(slotIndex)).orElse(null);
        if (option != null) {
            AppearanceRarity rarity = option.rarity();
            // 品阶徽章 + 选项名
            Component tag = Component.m_237115_(rarity.translationKey());
            // The badge is at least 10 pixels wide, and the option name starts right after it.
            float cw = width(tag, TomeDraw.small) + 6f;
            HudPainter q = paint(graphics);
            AppearanceInk.badge(q, x0 + 26f, y0 + 17f, Math.max(10f, cw), rarity, time());
            end(q);
            centered(graphics, tag, x0 + 26f + Math.max(10f, cw) * 0.5f, y0 + 19.5f, TomeDraw.small,
                    AppearanceInk.ink(rarity, time()), 1f);
            bold(graphics, fit(AppearanceInk.optionName(option), x1 - x0 - 110f, 1f),
                    x0 + 30f + Math.max(10f, cw), y0 + 18f, 1f, TomeDraw.mix(AppearanceInk.ink(rarity, time()), 0xECE5D4, 0.25f), 1f);
        }

        // 只有池中存在非 JI 选项时才显示保底计数。
        boolean hasPool = slot.options().stream().anyMatch(o -> o.rarity() != AppearanceRarity.JI);
        if (reforgeable) {
            if (hasPool) {
                // The pity counter is gold while the slot currently holds JI.
                int rounds = data.jiMisses(slotIndex);
                right(graphics, Component.m_237110_("appearance.fantasyweapons.pity", rounds),
                        x1 - 27f, y0 + 6f, TomeDraw.small,
                        data.rarity(slotIndex) == AppearanceRarity.JI ? 0xD9B66F : 0x5F5A53, 1f);
            }
            // 整行点击切换锁定。
            tome.hits.add(id, x0, y0, x1, y1, () -> toggleLock(slotIndex),
                    List.of(Component.m_237115_(locked
                            ? "codex.fantasyweapons.tome.appearance.unlock"
                            : "codex.fantasyweapons.tome.appearance.lock")));
        } else {
            // Fixed slots show a gold tag instead of a lock control and get no click region.
            chip(graphics, Component.m_237115_("appearance.fantasyweapons.slot.fixed"),
                    x1 - 34f, (y0 + y1) * 0.5f - 5f, 0xD9B66F, false);
        }
        return tome.hits.hot(id);
    }

    private String sized(String base) {
        // Five-slot weapons use the base key; any other count adds a suffix, so 3 slots turn "x"
        // into "x.3".
        return def.slotCount() == 5 ? base : base + "." + def.slotCount();
    }

    // =================================================================================
    // 浮层 · 暴击横幅 + 极品确认
    // =================================================================================

    @Override
    void drawOverlay(GuiGraphics graphics) {
        WeaponAppearanceSnapshotPacket snap = snapshot();
        if (snap == null) {
            return;
        }
        float dt = time() - resultAt;
        // The critical banner plays for 30 ticks after the result timestamp; progress runs 0 to 1
        // across that time.
        if (snap.critical() && dt < 30f) {
            drawCritical(graphics, dt / 30f);
        }
        if (confirm) {
            drawConfirm(graphics);
        }
    }

    /** 暴击横幅:暗色长条 + 棱彩描边与文字,淡入后淡出。 */
    private void drawCritical(GuiGraphics graphics, float progress) {
        // Fades in over the first 15% (4.5 ticks), holds, then fades out over the last 40%:
        // progress 0.8 gives alpha 0.5.
        float alpha = progress < 0.15f ? progress / 0.15f : 1f - TomeDraw.clamp01((progress - 0.6f) / 0.4f);
        float cy = 181f;
        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_252880_(0f, 0f, 900f);
        HudPainter p = paint(graphics);
        float w = 552f, x0 = 44f;
        p.ribbon(x0, cy - 13f, x0 + w, cy + 13f, 10f, 0x0A0910, 0f, 0f);
        // Two horizontal gradients meet at the centre x of 320 at 0.9 times alpha and fall to
        // transparent at both ends of the 552-pixel strip.
        p.rectH(x0, cy - 13f, 320f, cy + 13f, 0x0A0910, 0f, 0x0A0910, 0.9f * alpha);
        p.rectH(320f, cy - 13f, x0 + w, cy + 13f, 0x0A0910, 0.9f * alpha, 0x0A0910, 0f);
        end(p);
        HudPainter l = light(graphics);
        int prism = AppearanceInk.prism(time());
        l.line(x0 + 40f, cy - 13f, x0 + w - 40f, cy - 13f, 0.8f, prism, 0.8f * alpha);
        l.line(x0 + 40f, cy + 13f, x0 + w - 40f, cy + 13f, 0.8f, prism, 0.8f * alpha);
        l.glow(320f, cy, 160f, 16f, prism, 0.25f * alpha, 0f);
        end(l);
        centeredBold(graphics, Component.m_237115_("appearance.fantasyweapons.reforge.critical"),
                320f, cy - 6f, 1.5f, prism, alpha);
        graphics.m_280168_().m_85849_();
    }

    /** 极品重铸前的确认卡片,遮罩挡住下层点击。 */
    private void drawConfirm(GuiGraphics graphics) {
        TomeInk.Chapter ch = chapter();
        // The card is 236 by 104 and centred on (320, 181), the same centre as the critical
        // banner.
        float cw = 236f, ch2 = 104f;
        float cx = 320f - cw * 0.5f;
        float cy = 181f - ch2 * 0.5f;
        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_252880_(0f, 0f, 900f);

        HudPainter p = paint(graphics);
        // Dim mask over the whole spread, matching the blocked area below.
        p.rect(34f, 16f, 606f, 346f, 0x05050A, 0.72f);
        TomeDraw.shadow(p, cx, cy, cx + cw, cy + ch2, 7f, 10f, 0.8f);
        TomeDraw.roundedRect(p, cx, cy, cx + cw, cy + ch2, 7f,
                TomeDraw.mix(0x1C1A24, ch.wash, 0.5f), 1f, 0x131218, 1f);
        TomeDraw.roundedOutline(p, cx, cy, cx + cw, cy + ch2, 7f, 0.8f, 0xE58C6E, 0.9f);
        // 顶边警示线 + JI 宝石
        p.line(cx + 12f, cy + 1f, cx + cw - 12f, cy + 1f, 1f, 0xE58C6E, 0.8f);
        AppearanceInk.gem(p, cx + 18f, cy + 19f, 6f, AppearanceRarity.JI, time(), 1f);
        end(p);
        // Blocks clicks on everything beneath the mask, so only the two card buttons respond while
        // it is open.
        tome.hits.block("confirm:card", 34f, 16f, 606f, 346f);

        bold(graphics, Component.m_237115_("appearance.fantasyweapons.reforge.confirm.title"),
                cx + 30f, cy + 15f, 1f, 0xF6DDA0, 1f);
        TomeDraw.paragraph(graphics, font, Component.m_237115_("appearance.fantasyweapons.reforge.confirm.body"),
                cx + 14f, cy + 34f, cw - 28f, 1f, 11f, TomeDraw.argb(0xC5BDAC, 1f), 3);

        float by = cy + ch2 - 26f;
        // Two buttons share the width after 12-pixel margins and a 10-pixel gap: (236 - 34) / 2 =
        // 101 each.
        float bw = (cw - 34f) / 2f;
        button(graphics, "confirm:accept", cx + 12f, by, cx + 12f + bw, by + 18f,
                Component.m_237115_("appearance.fantasyweapons.reforge.confirm.accept"),
                ButtonStyle.WARNING, true, this::confirmReforge, List.of());
        button(graphics, "confirm:cancel", cx + cw - 12f - bw, by, cx + cw - 12f, by + 18f,
                Component.m_237115_("appearance.fantasyweapons.reforge.confirm.cancel"),
                ButtonStyle.OUTLINE, true, () -> confirm = false, List.of());
        graphics.m_280168_().m_85849_();
    }

    @Override
    boolean escape() {
        // Escape closes the confirm card first and reports the key as consumed; only without a
        // card does it fall through.
        if (confirm) {
            confirm = false;
            return true;
        }
        return false;
    }

    // =================================================================================
    // 服务消息回声
    // =================================================================================

    /** 当前要显示的服务端消息;确认类消息与超过 90 刻的消息不显示。 */
    @Nullable
    private Component message() {
        WeaponAppearanceSnapshotPacket snap = snapshot();
        // Blank and confirmation keys never echo; anything else shows for 90 ticks after
        // messageAt.
        if (snap == null || snap.messageKey().isBlank() || CONFIRM_KEY.equals(snap.messageKey())) {
            return null;
        }
        float dt = time() - messageAt;
        if (dt > 90f) {
            return null;
        }
        return Component.m_237115_(snap.messageKey());
    }

    /** 右页底部的消息提示,最后 12 刻淡出;完成/解锁类消息用金色,其余用警示色。 */
    private void drawMessage(GuiGraphics graphics) {
        Component message = message();
        if (message == null) {
            return;
        }
        float dt = time() - messageAt;
        // Alpha stays at 1 until the last 12 ticks: dt 84 gives 0.5, and dt 90 gives 0.
        float alpha = TomeDraw.clamp01((90f - dt) / 12f);
        String key = snapshot().messageKey();
        // The colour is chosen by key substring: keys containing "complete" or "unlocked" are
        // gold, all others use the warning colour.
        boolean done = key.contains("complete") || key.contains("unlocked");
        int ink = done ? 0xF6DDA0 : 0xE58C6E;
        centered(graphics, fit(message, 240f, TomeDraw.small), 458f, 324f, TomeDraw.small, ink, alpha);
    }

    // =================================================================================
    // 动作
    // =================================================================================

    /** 这次最多动几格 = 已开孔中去掉锁定的可重铸槽数。 */
    private int availableSlots(WeaponAppearanceData data) {
        int count = 0;
        // Only open slots are counted, because locks and fixed flags do not apply to unopened
        // ones.
        for (int i = 0; i < data.unlockedCount(); i++) {
            if (def.slot(i).reforgeable() && !data.isLocked(i)) {
                count++;
            }
        }
        return count;
    }

    private void toggleLock(int slotIndex) {
        WeaponAppearanceSnapshotPacket snap = snapshot();
        WeaponAppearanceData data = data();
        // Rejects the click during a confirmation and for unopened or fixed slots, so no
        // TOGGLE_LOCK is sent for them.
        if (confirm || snap == null || data == null
                || slotIndex >= data.unlockedCount() || !def.slot(slotIndex).reforgeable()) {
            return;
        }
        tome.host.appearanceAction(snap.entryId(), WeaponAppearanceService.Action.TOGGLE_LOCK,
                snap.instanceId(), slotIndex);
    }

    private void reforge() {
        WeaponAppearanceSnapshotPacket snap = snapshot();
        if (snap == null) {
            return;
        }
        // REFORGE carries -1 as its value, where TOGGLE_LOCK carries a slot index and DEV_SET a
        // packed slot and option.
        tome.host.appearanceAction(snap.entryId(), WeaponAppearanceService.Action.REFORGE,
                snap.instanceId(), -1);
    }

    private void confirmReforge() {
        WeaponAppearanceSnapshotPacket snap = snapshot();
        // The card closes before the null check, so accept dismisses it even if the snapshot no
        // longer matches this entry.
        confirm = false;
        if (snap == null) {
            return;
        }
        tome.host.appearanceAction(snap.entryId(), WeaponAppearanceService.Action.REFORGE_CONFIRMED,
                snap.instanceId(), -1);
    }

    private void topUp() {
        WeaponAppearanceSnapshotPacket snap = snapshot();
        if (snap == null) {
            return;
        }
        tome.host.appearanceAction(snap.entryId(), WeaponAppearanceService.Action.TOP_UP,
                snap.instanceId(), -1);
    }
}
