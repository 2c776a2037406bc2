/*
 * Shows an end-of-run report as a fixed 480 by 270 canvas that is scaled to fit the window, fades
 * in, and counts its numbers up from zero. Packets are either shown at once through show, or
 * handed to arrive, which parks them in shared static fields. The Opener tick handler later opens
 * the parked packet once a world and player exist and no other screen is open. When the report is
 * taken down without the reader closing it, it re-parks its own packet in those same fields so
 * that it comes back later with its animations already finished. Logging out clears the parked
 * packet.
 */
package com.example.mymod.unsetting.client;

import com.example.mymod.networking.UnsettingTallyPacket;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

public final class UnsettingReportScreen extends Screen {

    /**
     * Virtual canvas size; every layout coordinate below is in this space, and the pose transforms
     * in the render method map it onto the real window.
     */
    private static final float W = 480, H = 270;
    /**
     * Colours are plain RGB; c() ORs the current alpha into the top byte at draw time.
     */
    private static final int INK       = 0x120E0B;
    private static final int PANEL     = 0x1C1712;
    private static final int RULE      = 0x5E4A2A;
    private static final int GOLD      = 0xE9C46A;
    private static final int GOLD_HI   = 0xFFE3A0;
    private static final int PAPER     = 0xEFE4CC;
    private static final int MUTED     = 0xA89B84;
    private static final int WEAK      = 0x6F6455;
    private static final int NIGHT     = 0x2B2F3A;
    private static final int NIGHT_HI  = 0x9AA6C8;
    private static final int KINGDOM   = 0xD9A441;
    private static final int GOOD      = 0x9ED39A;

    private final UnsettingTallyPacket page;
    private final long opened;
    /** 是否由读者主动关闭。未主动关闭而被移除时，会重新排队等待再次展开。 */
    private boolean closedByReader;

    private UnsettingReportScreen(UnsettingTallyPacket page, boolean replay) {
        super(Component.m_237115_("gui.fantasyweapons.unsetting_report.title"));
        this.page = page;
        // A replay backdates the start by five seconds, past the 0.45 s fade and the latest
        // count-up, which ends at 0.35 + 0.5 + 0.9 = 1.75 s, so it opens already settled.
        this.opened = System.currentTimeMillis() - (replay ? 5000 : 0);
    }

    /** 待展开的通关日记包：等玩家进入世界、且没有其他界面打开时再展开；
     *  等待超过两分钟则丢弃。 */
    private static UnsettingTallyPacket waiting;
    private static int waitTicks;
    private static boolean waitingSeen;
    private static long waitingSince;

    /**
     * Replaces any packet still waiting. The 30-tick countdown only runs while a world and player
     * exist, and waitingSeen false means the opening animation will play.
     */
    public static void arrive(UnsettingTallyPacket page) {
        waiting = page;
        waitTicks = 30;
        waitingSeen = false;
        waitingSince = System.currentTimeMillis();
    }

    @Override
    public void m_7861_() {
        super.m_7861_();
        // The flag is set in m_7379_ before super is called, so a close by the reader is already
        // marked when this runs and nothing is re-queued.
        if (closedByReader) return;
        // 被其他界面顶掉而非读者关闭：重新排队，稍后以跳过开场动画的方式再展开。
        waiting = page;
        waitTicks = 10;
        waitingSeen = true;
        waitingSince = System.currentTimeMillis();
    }

    @Override
    public void m_7379_() {
        closedByReader = true;
        super.m_7379_();
    }

    @Override
    public boolean m_6375_(double mx, double my, int button) {
        // Inverts the render transform to get canvas coordinates, using the scale from the last
        // render. For example, with a 960x540 window the scale is 1.88, and a click at (480, 485)
        // maps to (240, 249.4), which is inside the close hint's band.
        double vx = ((mx - f_96543_ / 2.0) / scale) + W / 2f;
        double vy = ((my - f_96544_ / 2.0) / scale) + H / 2f;
        // The hit box is 140 units wide around the centre and lies between y 244 and 262, which
        // covers the close text drawn at H - 20.
        if (button == 0 && Math.abs(vx - W / 2) < 70 && vy > 244 && vy < 262) {
            m_7379_();
            return true;
        }
        return super.m_6375_(mx, my, button);
    }

    @Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
    public static final class Opener {
        private Opener() {}

        @SubscribeEvent
        public static void tick(TickEvent.ClientTickEvent event) {
            if (event.phase != TickEvent.Phase.END || waiting == null) return;
            Minecraft mc = Minecraft.m_91087_();
            // The two-minute expiry is checked before the world check, so a packet that arrives
            // while there is no world can still lapse.
            if (System.currentTimeMillis() - waitingSince > 120_000L) { waiting = null; return; }
            if (mc.f_91073_ == null || mc.f_91074_ == null) return;
            // The countdown only decreases while a world exists. If another screen stays open,
            // waitTicks keeps going negative and the report opens on the first tick after that
            // screen closes.
            if (--waitTicks > 0 || mc.f_91080_ != null) return;
            UnsettingTallyPacket page = waiting;
            boolean replay = waitingSeen;
            // The field is cleared before the screen is set, so the new screen's own re-queue is
            // not wiped out afterwards.
            waiting = null;
            mc.m_91152_(new UnsettingReportScreen(page, replay));
        }

        /** 退出时清空：未展开的等待包不留到重新登录之后 */
        @SubscribeEvent
        public static void out(ClientPlayerNetworkEvent.LoggingOut event) {
            waiting = null;
        }
    }

    /** 直接弹出，不经等待队列 */
    public static void show(UnsettingTallyPacket page) {
        Minecraft.m_91087_().m_91152_(new UnsettingReportScreen(page, false));
    }

    @Override public boolean m_7043_() { return false; }

    private float age() { return (System.currentTimeMillis() - opened) / 1000f; }

    /** 按揭晓节拍从 0 缓动计数到目标值 */
    private int counted(int target, float beatDelay) {
        // Zero and negative targets pass through unchanged, so a negative tick count still reaches
        // time() and shows a dash.
        if (target <= 0) return target;
        // Each value starts counting 0.35 s plus beatDelay after opening and takes 0.9 s, with a
        // cubic ease-out. For example, a target of 100 with no delay at age 0.8 s gives t = 0.5,
        // eased = 0.875, and so 88.
        float t = Mth.m_14036_((age() - 0.35f - beatDelay) / 0.9f, 0f, 1f);
        float eased = 1f - (1f - t) * (1f - t) * (1f - t);
        return Math.round(target * eased);
    }

    private static String time(int ticks) {
        if (ticks < 0) return "—";
        // Ticks are divided by 20 to get seconds. For example, 75000 ticks gives 3750 s, shown as
        // "1:02:30", and 2400 ticks gives "2:00".
        int secs = ticks / 20;
        int h = secs / 3600, m = (secs / 60) % 60, s = secs % 60;
        return h > 0 ? String.format("%d:%02d:%02d", h, m, s) : String.format("%d:%02d", m, s);
    }

    private Component tr(String key, Object... args) {
        return Component.m_237110_("gui.fantasyweapons.unsetting_report." + key, args);
    }

    private float scale = 1f;

    @Override
    public void m_88315_(GuiGraphics g, int mx, int my, float pt) {
        m_280273_(g);
        // Fits the canvas to the smaller of the two window ratios and leaves a 6% margin.
        scale = Math.min(f_96543_ / W, f_96544_ / H) * 0.94f;
        float t = Mth.m_14036_(age() / 0.45f, 0f, 1f);
        // A smoothstep over the first 0.45 s drives both the alpha and a 10-unit upward slide.
        float fade = t * t * (3f - 2f * t);
        PoseStack pose = g.m_280168_();
        pose.m_85836_();
        pose.m_252880_(f_96543_ / 2f, f_96544_ / 2f + (1f - fade) * 10f, 0);
        pose.m_85841_(scale, scale, 1);
        pose.m_252880_(-W / 2f, -H / 2f, 0);

        // The alpha is held between 8 and 255 for every element drawn this frame.
        int a = Mth.m_14045_((int) (fade * 255), 8, 255);
        draw(g, a);
        pose.m_85849_();
    }

    private int c(int col, int a) { return (a << 24) | col; }

    private void text(GuiGraphics g, String t, float x, float y, int col, int a, float s, int align) {
        text(g, Component.m_237113_(t), x, y, col, a, s, align);
    }

    /** align：0 左对齐，1 居中，2 右对齐 */
    private void text(GuiGraphics g, Component t, float x, float y, int col, int a, float s, int align) {
        Font f = this.f_96547_;
        PoseStack pose = g.m_280168_();
        pose.m_85836_();
        pose.m_252880_(x, y, 0);
        pose.m_85841_(s, s, 1);
        int tw = f.m_92852_(t);
        // The alignment offset is applied inside the scaled pose, so it is in unscaled font units
        // and scales along with the text.
        int ax = align == 0 ? 0 : align == 1 ? -tw / 2 : -tw;
        g.m_280614_(f, t, ax, 0, c(col, a), false);
        pose.m_85849_();
    }

    private void fill(GuiGraphics g, float x1, float y1, float x2, float y2, int argb) {
        PoseStack pose = g.m_280168_();
        pose.m_85836_();
        pose.m_252880_(x1, y1, 0);
        // Fills a 64x64 integer rectangle scaled to the target size, which allows fractional edges
        // such as the 0.6-unit rules.
        pose.m_85841_((x2 - x1) / 64f, (y2 - y1) / 64f, 1);
        g.m_280509_(0, 0, 64, 64, argb);
        pose.m_85849_();
    }

    private void sun(GuiGraphics g, float cx, float cy, float r, int col, int a) {
        for (int i = 0; i < 12; i++) {
            double ang = Math.PI * 2 * i / 12.0;
            float dx = (float) Math.sin(ang), dy = (float) -Math.cos(ang);
            // There are twelve rays, and every third one is longer (0.9r against 0.55r). Each ray
            // starts at 0.75r and is built from 0.8-unit dots spaced 0.5 apart.
            float len = i % 3 == 0 ? r * 0.9f : r * 0.55f;
            for (float s = r * 0.75f; s < r * 0.75f + len; s += 0.5f) {
                fill(g, cx + dx * s - 0.4f, cy + dy * s - 0.4f, cx + dx * s + 0.4f, cy + dy * s + 0.4f, c(col, a));
            }
        }
        // The core is a disk of radius r times the square root of 0.3, drawn as half-unit
        // horizontal strips.
        for (float dy = -r * 0.55f; dy <= r * 0.55f; dy += 0.5f) {
            float dx = (float) Math.sqrt(Math.max(0, r * r * 0.3f - dy * dy));
            fill(g, cx - dx, cy + dy, cx + dx, cy + dy + 0.5f, c(col, a));
        }
    }

    private void draw(GuiGraphics g, int a) {
        boolean rehearsal = page.get(21) == 1;
        // The backdrop and panel alphas are capped, so they stay translucent even at full fade,
        // while the rules use the full alpha.
        fill(g, 0, 0, W, H, c(INK, Math.min(a, 0xEE)));
        fill(g, 6, 6, W - 6, H - 6, c(PANEL, Math.min(a, 0xDC)));
        fill(g, 6, 6, W - 6, 7, c(RULE, a));
        fill(g, 6, H - 7, W - 6, H - 6, c(RULE, a));
        fill(g, 6, 6, 7, H - 6, c(RULE, a));
        fill(g, W - 7, 6, W - 6, H - 6, c(RULE, a));

        sun(g, W / 2, 24, 7, GOLD, a);
        text(g, tr("title"), W / 2, 36, GOLD_HI, a, 1.5f, 1);
        text(g, rehearsal ? tr("rehearsal") : tr("subtitle"), W / 2, 52, MUTED, a, 0.85f, 1);
        fill(g, 40, 64, W - 40, 64.6f, c(RULE, a));

        float lx = 30, rx = 252, col1 = 74;
        text(g, tr("time"), lx, col1, MUTED, a, 0.85f, 0);
        int time = counted(page.get(0), 0f);
        text(g, time(time), lx, col1 + 11, PAPER, a, 2.2f, 0);
        int best = page.get(22);
        int bestFlag = page.get(24);
        // A rehearsal always shows the no-best line. Otherwise a flag of 1 or 2 picks the
        // first-record or new-record text and highlights it, and any other value shows the earlier
        // best in muted colour.
        Component bestLine = rehearsal ? tr("best.none")
                : bestFlag == 1 ? tr("best.first", page.get(23))
                : bestFlag == 2 ? tr("best.new", time(best), page.get(23))
                : tr("best.old", time(best), page.get(23));
        text(g, bestLine, lx, col1 + 32, bestFlag > 0 ? GOLD_HI : MUTED, a, 0.8f, 0);

        float y = col1 + 44;
        row(g, lx, y, tr("trial"), time(counted(page.get(1), 0.1f)), a); y += 11;
        row(g, lx, y, tr("siege"), time(counted(page.get(2), 0.15f)), a); y += 11;
        row(g, lx, y, tr("king"), time(counted(page.get(3), 0.2f)), a); y += 15;
        text(g, tr("champions"), lx, y, MUTED, a, 0.85f, 0); y += 11;
        String[] names = {"huguan", "yueshen", "jinjun"};
        for (int i = 0; i < 3; i++) {
            row(g, lx, y, tr("champion." + names[i]),
                    time(counted(page.get(4 + i), 0.25f + i * 0.05f)), a);
            y += 11;
        }
        y += 4;
        text(g, tr("phases"), lx, y, MUTED, a, 0.85f, 0); y += 11;
        String[] phases = {"man", "chosen", "calamity"};
        for (int i = 0; i < 3; i++) {
            row(g, lx, y, tr("phase." + phases[i]),
                    time(counted(page.get(7 + i), 0.4f + i * 0.05f)), a);
            y += 11;
        }

        float ax = W / 2 + 6;
        fill(g, ax - 8, col1, ax - 7.4f, H - 30, c(RULE, a));
        float wy = col1;
        text(g, tr("war"), rx, wy, MUTED, a, 0.85f, 0); wy += 12;
        int kk = page.get(12);
        int rk = page.get(13);
        // Negative totals are clamped to zero before counting, so the bar share below never sees a
        // negative side.
        kk = counted(Math.max(0, kk), 0.2f);
        rk = counted(Math.max(0, rk), 0.2f);
        text(g, String.valueOf(kk), rx, wy, KINGDOM, a, 2f, 0);
        text(g, String.valueOf(rk), rx + 198, wy, NIGHT_HI, a, 2f, 2);
        wy += 22;
        float barX = rx, barW = 198;
        // If both sides are zero, the split falls in the middle. For example, 30 against 10 gives
        // a share of 0.75, which puts the marker at x 400.5.
        float share = (kk + rk) <= 0 ? 0.5f : (float) kk / (kk + rk);
        float bx = barX + barW * share;
        fill(g, barX, wy, bx, wy + 5, c(KINGDOM, a));
        fill(g, bx, wy, barX + barW, wy + 5, c(NIGHT, a));
        fill(g, bx, wy, barX + barW, wy + 0.6f, c(NIGHT_HI, a / 2));
        fill(g, bx - 0.5f, wy - 2, bx + 0.5f, wy + 7, c(PAPER, a));
        text(g, tr("war.kingdom"), rx, wy + 9, KINGDOM, a, 0.8f, 0);
        text(g, tr("war.rebels"), rx + barW, wy + 9, NIGHT_HI, a, 0.8f, 2);
        wy += 26;

        row(g, rx, wy, tr("party_kills"), String.valueOf(counted(page.get(16), 0.35f)), a); wy += 11;
        row(g, rx, wy, tr("legion_lost"), String.valueOf(counted(page.get(14), 0.4f)), a); wy += 11;
        row(g, rx, wy, tr("legion_alive"), String.valueOf(counted(page.get(15), 0.45f)), a); wy += 17;
        text(g, tr("party"), rx, wy, MUTED, a, 0.85f, 0); wy += 11;
        row(g, rx, wy, tr("deaths"), String.valueOf(counted(page.get(10), 0.5f)), a); wy += 11;
        int cps = page.get(11);
        // A count of zero or less shows the "none" text instead of a number.
        row(g, rx, wy, tr("checkpoints"), cps <= 0 ? tr("checkpoints.none").getString() : String.valueOf(cps), a); wy += 11;
        row(g, rx, wy, tr("spears"),
                tr("spears.value", Math.max(0, page.get(17)),
                        Math.max(0, page.get(18))).getString(), a); wy += 11;
        row(g, rx, wy, tr("signals"), String.valueOf(Math.max(0, page.get(25))), a); wy += 11;
        row(g, rx, wy, tr("knight"), tr(page.get(19) == 1
                ? "knight.fell" : "knight.stood").getString(), a); wy += 11;
        // The party size is shown as at least 1.
        row(g, rx, wy, tr("party_size"), String.valueOf(Math.max(1, page.get(20))), a);

        text(g, tr("close"), W / 2, H - 20, MUTED, a, 0.8f, 1);
    }

    private void row(GuiGraphics g, float x, float y, Component label, String value, int a) {
        text(g, label, x, y, PAPER, a, 0.85f, 0);
        // Both widths are multiplied by the scales the label (0.85) and the value (0.9) are drawn
        // at, plus a 4-unit gap. If the label and value together fill the 196-unit row, no leader
        // dots are drawn.
        float lw = this.f_96547_.m_92852_(label) * 0.85f + 4;
        float vw = this.f_96547_.m_92895_(value) * 0.9f + 4;
        float x0 = x + lw;
        float x1 = x + 196 - vw;
        for (float dx = x0; dx < x1; dx += 3) fill(g, dx, y + 5, dx + 1, y + 5.6f, c(WEAK, a / 2));
        text(g, value, x + 196, y, GOLD, a, 0.9f, 2);
    }
}
