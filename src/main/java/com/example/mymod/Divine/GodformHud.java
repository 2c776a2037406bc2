/*
 * Draws client-side decorations over the health row of a godified player, pixel by pixel. Three
 * overlays share static state. markHearts and markFood run first each frame, record the row
 * positions and stamp frame counters. render draws only if markHearts ran in that same frame. It
 * recomputes each heart's position with the same jitter and jump rules, then adds a periodic sweep
 * over filled hearts, a cross flash on a healed heart, rising motes, and two seals whose sigil and
 * color follow the apotheosis path.
 */
package com.example.mymod.Divine;

import com.example.mymod.baoshi.BaoshiSyncPacket;
import com.example.mymod.playerdata.PlayerData;
import com.example.mymod.playerdata.PlayerDataAccess;
import com.example.mymod.prototype.usurper.client.ColossusLifeHud;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterGuiOverlaysEvent;
import net.minecraftforge.client.gui.overlay.ForgeGui;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * <h2>女神化 HUD</h2>
 * <p>
 * 女神化时在玩家血量行上叠加装饰：已填充的心上周期性掠过斜向扫光，回血时在对应心上闪出星芒，
 * 心行上方升起微芒；血量行左侧与饥饿行右侧各绘一枚徽印，印纹与光色随路径变化。
 * <p>
 * <b>实现：</b>全部逐像素绘制；扫光为沿列位的高斯带，只作用于心形掩体内的像素。
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT,
        bus = Mod.EventBusSubscriber.Bus.MOD)
public final class GodformHud {

    /** 单心像素掩体：9 行，每行为若干 [起列, 止列] 区间 */
    private static final int[][][] HEART = {
            new int[0][],
            {{2, 3}, {5, 6}},
            {{1, 7}},
            {{1, 7}},
            {{1, 7}},
            {{2, 6}},
            {{3, 5}},
            {{4, 4}},
            new int[0][]
    };

    /** 徽印外环：11×11 */
    private static final String[] RING = {
            "...#####...",
            "..#.....#..",
            ".#.......#.",
            "#.........#",
            "#.........#",
            "#.........#",
            "#.........#",
            "#.........#",
            ".#.......#.",
            "..#.....#..",
            "...#####..."
    };

    /** 徽印中心的 7×7 印纹，每条路径一个 */
    private static final String[][] SIGILS = {
            {".......", "..###..", ".#...#.", "#..#..#", ".#...#.", "..###..", "......."},
            {"#..#..#", ".#.#.#.", "..###..", "#######", "..###..", ".#.#.#.", "#..#..#"},
            {"...#...", "..#.#..", ".#.#.#.", "#.###.#", ".#.#.#.", "..#.#..", "...#..."},
            {"##...##", "###.###", ".#.#.#.", "...#...", "...#...", "...#...", ".#####."}
    };

    private static final RenderType ADD = Types.add();
    /** 路径 1~4 的光色 */
    private static final int[] LIGHT = {0xD8C8FF, 0xFFE6A0, 0xF4F1EA, 0xD6EE9C};
    private static final int GOLD = 0xE6BC5C;
    private static final int GOLD_DARK = 0x6A4614;
    private static final int INK = 0x24160A;

    /**
     * Each 120-tick cycle shows the sweep only during its first 26 ticks.
     */
    private static final int SWEEP_PERIOD = 120;
    private static final int SWEEP_TICKS = 26;

    /**
     * Advanced only in markHearts. healthFrame and foodFrame match it only when their mark step
     * got past shown() this frame; both start at -1 so render waits for the first mark.
     */
    private static int frame;
    private static int healthFrame = -1;
    private static int foodFrame = -1;

    /** 大于 0 时强制按该路径（1~4）显示，0 表示按玩家数据显示。 */
    static int previewPath;

    // 本帧由 markHearts / markFood 记录、供 render 使用的布局
    private static int healthLeft, healthTop, rowHeight, hearts, healthTicks;
    private static int foodTop;

    // 跨帧的视觉状态
    private static float lastHealth = -1f;
    /**
     * Starting far in the past makes healAge large, so no flash shows before the first heal.
     */
    private static int healedAt = -1000;
    private static int healedHeart;

    private GodformHud() {}

    @SubscribeEvent
    public static void register(RegisterGuiOverlaysEvent event) {
        // Registered below the health overlay so it runs before that row is drawn, while
        // gui.leftHeight still gives that row's position.
        event.registerBelow(VanillaGuiOverlay.PLAYER_HEALTH.id(), "godform_regalia_hearts", GodformHud::markHearts);
        event.registerBelow(VanillaGuiOverlay.FOOD_LEVEL.id(), "godform_regalia_food", GodformHud::markFood);
        // Drawn above the air overlay, after both mark steps have recorded their layout for the
        // frame.
        event.registerAbove(VanillaGuiOverlay.AIR_LEVEL.id(), "godform_regalia", GodformHud::render);
    }

    private static boolean shown(ForgeGui gui) {
        Minecraft m = Minecraft.m_91087_();
        Player p = m.f_91074_;
        // Any failing check hides the whole decoration, so all three overlays skip their work.
        if (p == null || m.f_91066_.f_92062_ || !gui.shouldDrawSurvivalElements()
                || m.m_91288_() != p) return false;
        if (!GodformHandler.isGodified(p)) return false;
        // 其他 HUD 接管玩家血量行时不绘制
        if (BaoshiSyncPacket.clientActive(p.m_20148_())) return false;
        return !ColossusLifeHud.replacesPlayerRows();
    }

    private static void markHearts(ForgeGui gui, GuiGraphics g, float pt, int sw, int sh) {
        // Incremented before the visibility check. A hidden frame still advances the counter, so a
        // stale healthFrame cannot match later.
        frame++;
        if (!shown(gui)) return;
        Minecraft m = Minecraft.m_91087_();
        Player p = m.f_91074_;
        // Max health is the larger of the attribute and rounded-up current health.
        float max = Math.max((float) p.m_21133_(Attributes.f_22276_), (float) Mth.m_14167_(p.m_21223_()));
        int absorb = Mth.m_14167_(p.m_6103_());
        // Example: max 60 with no absorption gives 3 rows and spacing 9. Max 20 gives 1 row and
        // spacing 11. Very tall bars never go below 3 pixels.
        rowHeight = Math.max(10 - (Mth.m_14167_((max + absorb) / 2f / 10f) - 2), 3);
        healthLeft = sw / 2 - 91;
        healthTop = sh - gui.leftHeight;
        // Example: max 20 with 3 absorption gives 10 + 2 = 12 hearts.
        hearts = Mth.m_14165_(max / 2.0) + Mth.m_14165_(absorb / 2.0);
        healthTicks = gui.m_93079_();
        healthFrame = frame;
    }

    private static void markFood(ForgeGui gui, GuiGraphics g, float pt, int sw, int sh) {
        if (!shown(gui)) return;
        foodTop = sh - gui.rightHeight;
        foodFrame = frame;
    }

    private static void render(ForgeGui gui, GuiGraphics g, float pt, int sw, int sh) {
        // Skips the frame unless markHearts recorded layout for it, since every position below
        // comes from those fields.
        if (healthFrame != frame || !shown(gui)) return;
        Player p = Minecraft.m_91087_().f_91074_;

        // ===== 调色 =====
        int path = PlayerDataAccess.get(p).map(PlayerData::getApotheosisPath).orElse(2);
        // previewPath overrides the stored path. The value is clamped to 1..4 and made zero-based:
        // stored 0 gives index 0, and no data defaults to path 2, index 1.
        int pathIdx = Mth.m_14045_(previewPath > 0 ? previewPath : path, 1, 4) - 1;
        int light = LIGHT[pathIdx];
        // Sweep color lies 20% of the way from orange toward the path light.
        int weak = mix(0xFFA424, light, 0.2f);
        float t = healthTicks + pt;
        int health = Mth.m_14167_(p.m_21223_());
        int absorb = Mth.m_14167_(p.m_6103_());

        // 生命明显上涨时记录回血闪光的时刻与位置
        if (lastHealth >= 0 && p.m_21223_() > lastHealth + 0.49f) {
            healedAt = healthTicks;
            // Example: health rising to 13 gives ceil(6.5) = 7, so index 6, the last partly filled
            // heart. lastHealth starts at -1, so the first frame records no heal.
            healedHeart = Math.max(0, Mth.m_14165_(p.m_21223_() / 2.0) - 1);
        }
        lastHealth = p.m_21223_();

        // ===== 心行定位（与原版血量行的抖动、再生跃起一致） =====
        int[] heartTop = new int[hearts];
        // Seeded from the tick count, so jitter changes once per tick instead of every frame.
        RandomSource rand = RandomSource.m_216335_(healthTicks * 312871);
        // Indices below this base-heart count are health hearts; those at or above it are
        // absorption hearts, as used in the sweep fill.
        int hardcore = Mth.m_14165_(p.m_21133_(Attributes.f_22276_) / 2.0);
        float refNum = Math.max((float) p.m_21133_(Attributes.f_22276_), (float) health);
        // Without the f_19605_ effect the index is -1 and no heart jumps. With it, refNum 20
        // cycles the index through 0..24, so for ticks 20..24 no heart is raised.
        int blinkIdx = p.m_21023_(MobEffects.f_19605_)
                ? healthTicks % Mth.m_14167_(refNum + 5) : -1;
        // Order matters because each low-health heart takes the next value from rand.
        for (int i = hearts - 1; i >= 0; --i) {
            int row = i / 10;
            int top = healthTop - row * rowHeight;
            if (health + absorb <= 4) top += rand.m_188503_(2); // 低血量抖动
            if (i < hardcore && i == blinkIdx) top -= 2;     // 再生跃起
            heartTop[i] = top;
        }

        // ===== 扫光：周期性斜向扫过已填充的心 =====
        float sweepT = healthTicks % SWEEP_PERIOD + pt;
        if (sweepT < SWEEP_TICKS) {
            float u = sweepT / SWEEP_TICKS;
            // The centre moves from column -6 to 86, starting left of the first heart and ending
            // past the tenth heart's last column, 79.
            float c = -6f + u * (8 * 11 + 4);   // 扫光中心的列位，从行左外侧移到右外侧
            for (int i = 0; i < hearts; ++i) {
                boolean half = i >= hardcore;
                // Example: health 7 gives heart 3 a fill of 1 (half) and heart 4 a fill of -1,
                // which is skipped. Absorption hearts count from index hardcore.
                int fill = half ? Math.min(2, absorb - (i - hardcore) * 2) : Math.min(2, health - i * 2);
                if (fill <= 0) continue;
                int ox = healthLeft + i % 10 * 8;
                for (int r = 0; r < 9; ++r) {
                    for (int[] span : HEART[r]) for (int col = span[0]; col <= span[1]; ++col) {
                        // A half-filled heart is lit only in its left columns, 0 to 4.
                        if (fill == 1 && col > 4) continue;
                        // 按行内列位加行倾斜计算到扫光中心的距离
                        float d = (col + i % 10 * 8 + (8 - r) * 0.6f) - c;
                        // Peak alpha is 0.75 at d = 0. It falls below 0.03 once |d| exceeds about
                        // 4.7, giving a band roughly nine columns wide.
                        float env = 0.75f * (float) Math.exp(-Math.pow(d / 2.6, 2));
                        if (env < 0.03f) continue;
                        g.m_285944_(ADD, ox + col, heartTop[i] + r,
                                ox + col + 1, heartTop[i] + r + 1, argb(weak, env));
                    }
                }
            }
        }

        // ===== 回血闪光：十字星芒 =====
        float healAge = healthTicks - healedAt + pt;
        // The flash lasts 12 ticks. The index check keeps heartTop in bounds if the heart count
        // has shrunk.
        if (healAge < 12 && healedHeart < hearts) {
            float env = 1 - healAge / 12f;
            int cx = healthLeft + healedHeart % 10 * 8 + 4;
            int cy = heartTop[healedHeart] + 4;
            // The arm length shrinks from 5 to 1; at env 0.5 it is round(3) = 3.
            int starR = Math.round(1 + 4 * env);
            for (int s = -starR; s <= starR; ++s) {
                float a = env * (1 - Math.abs(s) / (starR + 1f));
                pixel(g, cx + s, cy, 0xFFF6DC, a);
                // s = 0 is skipped for the vertical arm so the centre pixel is not drawn twice
                // before its white overdraw.
                if (s != 0) pixel(g, cx, cy + s, 0xFFF6DC, a);
            }
            pixel(g, cx, cy, 0xFFFFFF, env);
        }

        // 心行上方升起的微芒：每缕在随机列位上升并淡入淡出
        int span = Math.min(hearts, 10) * 8;
        // Four motes with 17-tick offsets, each on a 46-tick cycle. Each cycle picks a new column
        // through hash.
        for (int k = 0; k < 4; ++k) {
            float lt = (t + k * 17) / 46f;
            int cycle = (int) Math.floor(lt);
            float lu = lt - cycle;
            // hash is in [0,1), so the column stays between healthLeft + 1 and about span - 1
            // pixels to its right.
            int col = healthLeft + 1 + (int) (hash(cycle * 7 + k * 131) * Math.max(1, span - 2));
            float y = lu * 8;
            // Alpha follows sin(pi * lu): zero at the start and end of a rise, 0.75 halfway.
            float a = 0.75f * Mth.m_14031_(lu * 3.1415927F);
            // Top of the highest heart row. Example: 12 hearts make 2 rows, so one rowHeight above
            // healthTop.
            int top = healthTop - (Math.max(1, Mth.m_14165_(hearts / 10.0)) - 1) * rowHeight;
            pixel(g, col, Math.round(top + 1 - y), mix(GOLD, light, 0.5f), a);
            pixel(g, col, Math.round(top + 2 - y), GOLD, a * 0.35f);
        }

        // ===== 徽印 =====
        // 血量行左侧，尾焰朝右
        seal(g, healthLeft - 14, healthTop - 1, pathIdx, light, t, 0f, 1);
        // 饥饿行右侧，尾焰朝左；饥饿行本帧未绘制时跳过
        if (foodFrame == frame) {
            // A phase of pi puts this seal's ring highlight and pulse opposite the left seal's.
            seal(g, sw / 2 + 91 + 3, foodTop - 1, pathIdx, light, t, 3.1415927F, -1);
        }

    }

    /** 11×11 徽印：外环上有沿圈流转的高光，中心为路径印纹，外侧带三像素尾焰。
     *  phase 为高光与脉动的相位偏移；dir: 1=尾焰朝右，-1=朝左。 */
    private static void seal(GuiGraphics g, int px, int py, int pathIdx, int light,
                             float t, float phase, int dir) {
        // 外环高光的当前位置
        double arc = t * 0.045 + phase;
        // The highlight circles centre (5,5) at radius 5, moving 0.045 rad per tick, about 140
        // ticks per turn.
        double gx = 5 + 5 * Math.cos(arc), gy = 5 + 5 * Math.sin(arc);
        for (int ry = 0; ry < 11; ++ry) for (int rx = 0; rx < 11; ++rx) {
            boolean ring = RING[ry].charAt(rx) == '#';
            double dx = rx - 5, dy = ry - 5;
            // Example: the corner pixel (1,1) has dx = dy = -4, so 32 is not below 22 and the
            // corner stays unfilled.
            boolean inside = dx * dx + dy * dy < 22 && !ring;
            if (ring) {
                // Glow fades linearly to zero 2.4 pixels from the highlight point.
                float glow = (float) Math.max(0, 1 - Math.hypot(rx - gx, ry - gy) / 2.4);
                // Rows 0 to 4 use full gold; lower rows are mixed 40% toward dark gold.
                int base = ry < 5 ? GOLD : mix(GOLD, GOLD_DARK, 0.4f);
                pixel(g, px + rx, py + ry, mix(base, 0xFFF8E6, glow), 1f);
            } else if (inside) {
                // 环内底色
                pixel(g, px + rx, py + ry, INK, 0.88f);
            }
        }
        // 路径印纹，亮度缓慢脉动
        String[] sigil = SIGILS[pathIdx];
        // Brightness varies between 0.7 and 1.0.
        float pulse = 0.85f + 0.15f * Mth.m_14031_(t * 0.08f + phase);
        for (int ry = 0; ry < 7; ++ry) for (int rx = 0; rx < 7; ++rx) {
            if (sigil[ry].charAt(rx) == '#') pixel(g, px + 2 + rx, py + 2 + ry, light, pulse);
        }
        // 尾焰：沿 dir 方向三个逐渐变淡的像素
        int tipX = dir > 0 ? px + 11 : px - 1;
        pixel(g, tipX, py + 5, GOLD, 0.8f);
        pixel(g, tipX + dir, py + 5, GOLD, 0.45f);
        pixel(g, tipX + dir * 2, py + 5, GOLD, 0.2f);
    }

    // ================== 像素工具 ==================
    private static int argb(int rgb, float a) {
        return (Mth.m_14045_(Math.round(a * 255f), 0, 255) << 24) | (rgb & 0xFFFFFF);
    }

    private static void pixel(GuiGraphics g, int x, int y, int rgb, float a) {
        int alpha = Mth.m_14045_(Math.round(a * 255f), 0, 255);
        // Fully transparent pixels are not drawn.
        if (alpha == 0) return;
        g.m_280509_(x, y, x + 1, y + 1, (alpha << 24) | (rgb & 0xFFFFFF));
    }

    /**
     * Channels are interpolated separately. Example: mix(0x000000, 0xFFFFFF, 0.5) rounds 127.5 to
     * 128 per channel, giving 0x808080.
     */
    private static int mix(int c0, int c1, float s) {
        s = Mth.m_14036_(s, 0f, 1f);
        return (Math.round(((c0 >> 16) & 0xFF) + (((c1 >> 16) & 0xFF) - ((c0 >> 16) & 0xFF)) * s) << 16)
                | (Math.round(((c0 >> 8) & 0xFF) + (((c1 >> 8) & 0xFF) - ((c0 >> 8) & 0xFF)) * s) << 8)
                | Math.round((c0 & 0xFF) + ((c1 & 0xFF) - (c0 & 0xFF)) * s);
    }

    private static float hash(int n) {
        // Deterministic: the same n always gives the same value, so a mote keeps its column for
        // its whole cycle. The low 24 bits are scaled into [0,1).
        n = n * 739982445 + 695872825;
        n = (n ^ (n >>> 13)) * 1540483477;
        return ((n ^ (n >>> 15)) & 0xFFFFFF) / 16777216f;
    }

    /** 叠加混合、不做深度测试的 HUD 渲染类型。 */
    private static final class Types extends RenderType {
        private Types(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize,
                      boolean affectsCrumbling, boolean sortOnUpload,
                      Runnable setupState, Runnable clearState) {
            super(name, format, mode, bufferSize, affectsCrumbling, sortOnUpload, setupState, clearState);
        }

        /**
         * Called once, when ADD is initialized; the constructor above just passes its arguments to
         * the parent.
         */
        static RenderType add() {
            return m_173215_("godform_hud_add", DefaultVertexFormat.f_85815_,
                    VertexFormat.Mode.QUADS, 4096, false, false,
                    RenderType.CompositeState.m_110628_().m_173292_(f_285573_).m_110685_(f_110136_)
                            .m_110663_(f_110113_).m_110687_(f_110115_).m_110691_(false));
        }
    }
}
