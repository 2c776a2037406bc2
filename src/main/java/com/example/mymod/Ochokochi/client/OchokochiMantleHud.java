/*
 * Draws a stone mantle over the trailing hearts of the health bar that come from the mantle
 * modifier, along with the chips that fly off it. Two overlays share static state: mark stores the
 * top of the heart row in heartsTop, and draw, which runs after the health bar, reads it to lay
 * the hearts out. Each frame, draw compares the mantle amount and each heart's fill with
 * lastMantle and lastHearts to detect put-on, removal and damage. On those events it adds Chip
 * objects to CHIPS, and chips then moves and fades them using the capped frame time.
 */
package com.example.mymod.Ochokochi.client;

import com.example.mymod.Ochokochi.OchokochiHandler;
import com.example.mymod.baoshi.BaoshiLifeBridge;
import com.example.mymod.mixin.client.GuiHealthAccessor;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterGuiOverlaysEvent;
import net.minecraftforge.client.gui.overlay.ForgeGui;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * 最大体力に付いた胸甲の修飾子ぶんのハートを、体力バーの上に石の胸甲として重ねて描く。
 *
 * <ul>
 *   <li>着けた瞬間、胸甲のハートは左から順に少し上から定位置へ降りてくる。</li>
 *   <li>外した瞬間、胸甲は甲片になって飛び散る。</li>
 *   <li>被弾でハートの中身が減ると、その分だけ甲片が欠け落ちる。</li>
 *   <li>満ちている間は、ときどき胸甲の上を光が流れる。</li>
 *   <li>BaoshiLifeBridge が有効なときは描かない。</li>
 * </ul>
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class OchokochiMantleHud {

    private OchokochiMantleHud() {}

    /**
     * ハートの外形。# は縁取り、i は内側。
     */
    private static final String[] CONTAINER = {
            "..##.##..",
            ".#ii#ii#.",
            "#iiiiiii#",
            "#iiiiiii#",
            "#iiiiiii#",
            ".#iiiii#.",
            "..#iii#..",
            "...#i#...",
            "....#...."
    };

    /**
     * 中身の形。半分のハートでは左半分だけを塗る。
     */
    private static final String[] FILL = {
            ".........",
            "..ff.ff..",
            ".fffffff.",
            ".fffffff.",
            ".fffffff.",
            "..fffff..",
            "...fff...",
            "....f....",
            "........."
    };

    // ---- 胸甲の色（RGB）。
    private static final int OUTLINE   = 0x16130F; // 縁取り、ほぼ黒
    /**
     * The SOCKET colours fill the empty interior of a heart, with SOCKET_TOP used for rows 0 to 2.
     * The STONE shades, BONE and VEIN are picked per pixel by stone, and BONE is also the colour
     * the sheen blends toward.
     */
    private static final int SOCKET    = 0x2F2822;
    private static final int SOCKET_TOP = 0x3B332B;
    private static final int STONE       = 0x7F7A71;
    private static final int STONE_LIGHT = 0xADA79B;
    private static final int STONE_DARK  = 0x524D46;
    private static final int BONE      = 0xF1E7D2;
    private static final int VEIN      = 0xE39A3A;

    // ---- 着脱と光のアニメの時間（秒）。
    private static final float SET_DOWN = 0.32F;
    /**
     * Each heart starts its drop this many seconds later per index step after the first mantle
     * heart. For example, the third heart starts at 0.07 s and, with SET_DOWN at 0.32, lands at
     * 0.39 s.
     */
    private static final float SET_STAGGER = 0.035F;
    /**
     * The first sheen pass starts 0.6 s after put-on and then repeats every SHEEN_EVERY seconds,
     * each pass lasting SHEEN_TIME.
     */
    private static final float SHEEN_EVERY = 2.8F;
    private static final float SHEEN_TIME = 0.55F;

    /**
     * index is the heart's slot counted from the start of the bar, ten per row. x and y are the
     * heart's top-left pixel, and fill is passed to heart as halves, where 2 is solid and 1 fills
     * only the left half.
     */
    private record Heart(int index, int x, int y, int fill) {}

    // ---- 甲片（着脱や被弾で飛び散る、胸甲の破片）。
    private static final class Chip {
        /**
         * Values are in screen pixels and pixels per second. age accumulates seconds of dt, and
         * chips removes the chip once age reaches life.
         */
        float x, y, vx, vy;
        float age;
        final float life;
        final int color;

        Chip(float x, float y, float vx, float vy, float life, int color) {
            this.x = x; this.y = y; this.vx = vx; this.vy = vy;
            this.life = life; this.color = color;
        }
    }

    /** 体力バーが描かれる直前の、ハート行の上端。 */
    private static float heartsTop = Float.NaN;
    /** 直前フレームの胸甲の量。0 になった瞬間に甲片を撒くための記憶。 */
    private static float lastMantle;
    /**
     * This is the nanoTime at which the mantle went from zero to positive. Every drop-in and sheen
     * timing is measured from it as sincePut.
     */
    private static long putOnAt = Long.MIN_VALUE;
    /**
     * This is the nanoTime of the previous draw. Zero means no frame has been drawn yet, which
     * makes dt 0 on the first frame.
     */
    private static long lastFrame;
    /**
     * These are the hearts drawn last frame, used to spot fill drops by index and to know where to
     * shatter on removal. The list is emptied whenever draw bails out.
     */
    private static List<Heart> lastHearts = List.of();
    /**
     * Chips persist across frames, so shards keep flying after the mantle is gone.
     */
    private static final List<Chip> CHIPS = new ArrayList<>();
    private static final RandomSource RANDOM = RandomSource.m_216327_();

    /**
     * mark is registered below the health overlay and draw above it, so mark runs just before the
     * health bar and heartsTop is already set when draw reads it.
     */
    @SubscribeEvent
    public static void register(RegisterGuiOverlaysEvent event) {
        event.registerBelow(VanillaGuiOverlay.PLAYER_HEALTH.id(), "ochokochi_mantle_mark",
                OchokochiMantleHud::mark);
        event.registerAbove(VanillaGuiOverlay.PLAYER_HEALTH.id(), "ochokochi_mantle",
                OchokochiMantleHud::draw);
    }

    /** バニラの体力バー描画の直前に呼ばれ、位置だけを記録する（何も描かない）。 */
    private static void mark(ForgeGui gui, GuiGraphics g, float tickDelta, int width, int height) {
        // This value is read before the health overlay runs, so leftHeight does not yet include
        // the health rows.
        heartsTop = height - gui.leftHeight;
    }

    /**
     * Returns the amount of the mantle modifier on the same attribute layout reads as max, or 0
     * when the attribute or the modifier is absent.
     */
    private static float mantleOf(LocalPlayer player) {
        AttributeInstance attr = player.m_21051_(Attributes.f_22276_);
        AttributeModifier m = attr == null ? null
                : attr.m_22111_(OchokochiHandler.MANTLE_MODIFIER_ID);
        return m == null ? 0.0F : (float) m.m_22218_();
    }

    /**
     * バニラの体力バーと同じ式でハートの位置を計算し、胸甲ぶんのハートだけを返す。
     */
    private static List<Heart> layout(ForgeGui gui, LocalPlayer player, int screenWidth, float mantle) {
        int health = Mth.m_14167_(player.m_21223_());
        int blinkValue = ((GuiHealthAccessor) gui).fantasyweapons$displayHealth();
        float max = (float) player.m_21133_(Attributes.f_22276_);
        // The bar length follows whichever is largest: max, the displayed health or the current
        // health.
        float wiggleBase = Math.max(max, Math.max(blinkValue, health));
        int absorb = Mth.m_14167_(player.m_6103_());

        // Row spacing shrinks as the combined heart count grows, but never below 3 pixels.
        int rowHeight = Math.max(10 - (Mth.m_14167_((wiggleBase + absorb) / 2.0F / 10.0F) - 2), 3);
        int left = screenWidth / 2 - 91;
        int top = Math.round(heartsTop);

        int ticks = gui.m_93079_();
        // One heart index, cycling with the gui tick count, bobs up while the player has the
        // effect. Otherwise the value is -1, which no index matches.
        int barFlash = player.m_21023_(MobEffects.f_19605_)
                ? ticks % Mth.m_14167_(wiggleBase + 5.0F) : -1;

        int full = Mth.m_14167_(wiggleBase / 2.0F);
        int total = full + Mth.m_14167_(absorb / 2.0F);
        int[] yJitter = new int[Math.max(0, total)];
        // At low health every slot gets a random 0 or 1 pixel offset from a generator seeded by
        // the tick, so the shake holds steady within a tick. yJitter covers every index the loop
        // reads, because even1 is capped at full.
        if (health + absorb <= 4) {
            RandomSource rand = RandomSource.m_216335_(ticks * 312871L);
            for (int i = total - 1; i >= 0; --i) {
                yJitter[i] = rand.m_188503_(2);
            }
        }
        // 胸甲ぶんは最大体力の末尾のハートにあたる。
        int even0 = Mth.m_14167_((max - mantle) / 2.0F);
        // The mantle takes the tail of max. For example, max 26 with mantle 6 gives even0 = 10 and
        // even1 = 13 (if full allows), which are the first three slots of the second row.
        int even1 = Math.min(full, Mth.m_14167_(max / 2.0F));
        List<Heart> out = new ArrayList<>();
        for (int even = even0; even < even1; ++even) {
            // Slots are 8 px apart with ten per row, and each later row moves up by rowHeight.
            int x = left + (even % 10) * 8;
            int y = top - (even / 10) * rowHeight + yJitter[even];
            if (even == barFlash) {
                y -= 2; // リジェネのバウンド。体力バーと同じ位相で動く。
            }
            out.add(new Heart(even, x, y, Mth.m_14045_(health - even * 2, 0, 2)));
        }
        return out;
    }

    /**
     * This is a linear search by index and returns null for a slot not drawn last frame. A newly
     * appearing heart therefore never triggers chips.
     */
    private static Heart find(List<Heart> hearts, int even) {
        for (Heart h : hearts) {
            if (h.index == even) {
                return h;
            }
        }
        return null;
    }

    /**
     * Returns the x of the light band, or NaN when no pass is running. For example, at sincePut
     * 3.5 the phase is 2.9 % 2.8 = 0.1, which is within 0.55, so the band is 0.1/0.55 of the way
     * from minX - 6 to maxX + 6.
     */
    private static float sheen(float sincePut, List<Heart> hearts) {
        if (hearts.isEmpty()) {
            return Float.NaN;
        }
        float phase = (sincePut - 0.6F) % SHEEN_EVERY;
        // Checking sincePut first matters because % on a negative value gives a negative phase,
        // which would pass the SHEEN_TIME test.
        if (sincePut < 0.6F || phase > SHEEN_TIME) {
            return Float.NaN;
        }
        int minX = hearts.get(0).x;
        int maxX = minX;
        for (Heart h : hearts) {
            minX = Math.min(minX, h.x);
            // The 9 here is the heart's width, so the band passes fully beyond the right edge.
            maxX = Math.max(maxX, h.x + 9);
        }
        // 左から右へ一度だけ光を流す。
        return Mth.m_14179_(phase / SHEEN_TIME, minX - 6, maxX + 6);
    }

    private static void draw(ForgeGui gui, GuiGraphics g, float tickDelta, int width, int height) {
        Minecraft mc = Minecraft.m_91087_();
        LocalPlayer player = mc.f_91074_;
        long nowNanos = System.nanoTime();
        // dt is limited to 0.05 s, so a long gap between frames cannot fling chips far in a single
        // step.
        float dt = lastFrame == 0L ? 0.0F : Mth.m_14036_((nowNanos - lastFrame) / 1.0E9F, 0.0F, 0.05F);
        lastFrame = nowNanos;

        // Under any of these conditions all state resets: no chips linger, and the next time the
        // mantle shows it counts as a fresh put-on.
        if (player == null || mc.f_91066_.f_92062_ || !gui.shouldDrawSurvivalElements()
                || BaoshiLifeBridge.active(player) || Float.isNaN(heartsTop)) {
            lastMantle = 0.0F;
            lastHearts = List.of();
            CHIPS.clear();
            return;
        }

        float mantle = mantleOf(player);
        if (mantle > 0.0F) {
            // The mantle rising from zero restarts the drop-in and sheen clocks.
            if (lastMantle <= 0.0F) {
                putOnAt = nowNanos;
            }
            List<Heart> hearts = layout(gui, player, width, mantle);
            // ハートの中身が前フレームより減ったら、その分だけ甲片を欠き落とす。
            for (Heart now : hearts) {
                Heart before = find(lastHearts, now.index);
                // The difference in halves sets the chip count, so losing a whole heart chips more
                // than losing half.
                if (before != null && now.fill < before.fill) {
                    chip(now, before.fill - now.fill, false);
                }
            }
            float sincePut = (nowNanos - putOnAt) / 1.0E9F;
            // Stagger is measured from the first mantle slot, not from slot 0.
            int firstEven = hearts.isEmpty() ? 0 : hearts.get(0).index;
            float light = sheen(sincePut, hearts);
            for (Heart h : hearts) {
                // 左のハートから順に少しずつ遅れて降りてくる。
                float t = (sincePut - (h.index - firstEven) * SET_STAGGER) / SET_DOWN;
                if (t <= 0.0F) {
                    continue; // まだ出番が来ていない
                }
                // This is a cubic ease-out that is also used as alpha. At t = 0.5 the ease is
                // 0.875, so drop = round(-0.75) = -1 px; at the start it is 6 px above the slot.
                float ease = t >= 1.0F ? 1.0F : 1.0F - (1.0F - t) * (1.0F - t) * (1.0F - t);
                int drop = Math.round((1.0F - ease) * -6.0F);
                heart(g, h.x, h.y + drop, h.fill, ease, light);
            }
            lastHearts = hearts;
        } else {
            // Each heart shatters as big with 2 halves, which gives 9 chips per heart.
            if (lastMantle > 0.0F) {
                // 胸甲が外れた瞬間だけ、直前のハートをすべて砕く。
                for (Heart h : lastHearts) {
                    chip(h, 2, true);
                }
                lastHearts = List.of();
            }
        }
        lastMantle = mantle;
        // This runs even when the mantle is 0, so removal shards finish their flight.
        chips(g, dt);
    }

    private static void heart(GuiGraphics g, int x, int y, int halves, float alpha, float sheenX) {
        for (int row = 0; row < 9; ++row) {
            for (int col = 0; col < 9; ++col) {
                char shape = CONTAINER[row].charAt(col);
                if (shape == '.') {
                    continue;
                }

                // Half-filled hearts fill columns 0 to 4, which includes the middle column.
                boolean solid = FILL[row].charAt(col) == 'f'
                        && (halves == 2 || (halves == 1 && col <= 4));
                // 縁取り、中身の石、空いた中身の順に色を決める。
                int color = shape == '#' ? OUTLINE : (solid ? stone(col, row)
                        : row <= 2 ? SOCKET_TOP : SOCKET);

                if (solid && !Float.isNaN(sheenX)) {
                    // The row term tilts the band. A pixel within 1.6 px of the band is blended up
                    // to 45% toward BONE, with the amount fading linearly with distance.
                    float wave = (x + col + 0.5F) - sheenX - (row - 4) * 0.6F;
                    float dist = Math.abs(wave);
                    if (dist < 1.6F) {
                        color = lerp(color, BONE, 0.45F * (1.0F - dist / 1.6F));
                    }
                }

                pixel(g, x + col, y + row, color, alpha);
            }
        }
    }

    /** ハートの中身の石の色。左上ほど明るく、右下ほど暗い。 */
    private static int stone(int col, int row) {
        // Away from the fixed highlight and vein pixels, the shade comes from col + row. For
        // example, (3, 3) sums to 6 with row < 6, which gives STONE.
        if (col == 2 && row == 2) {
            return BONE; // ハイライト
        }
        if ((col == 5 && (row == 2 || row == 3)) || (col == 4 && row == 4)) {
            return VEIN; // 筋
        }
        int sum = col + row;
        if (sum <= 5) {
            return STONE_LIGHT;
        }
        if (sum < 10 && row < 6) {
            return STONE;
        }
        return STONE_DARK;
    }

    private static void pixel(GuiGraphics g, int x, int y, int color, float alpha) {
        // alpha becomes a 0 to 255 byte. Fully transparent pixels are skipped, and the rest are
        // packed as ARGB over the low 24 colour bits.
        int a = Mth.m_14045_(Math.round(alpha * 255.0F), 0, 255);
        if (a == 0) {
            return;
        }
        g.m_280509_(x, y, x + 1, y + 1, (a << 24) | (color & 0xFFFFFF));
    }

    // ---- 甲片：ハートから飛び散る小片を撒く。
    private static void chip(Heart h, int halves, boolean big) {
        // For example, a removal shard with 2 halves gives 9 chips, and damage of 1 half gives 3.
        int count = big ? 5 + halves * 2 : 2 + halves;
        for (int i = 0; i < count; ++i) {
            float x = h.x + 1.5F + RANDOM.m_188501_() * 6.0F;
            float y = h.y + 1.5F + RANDOM.m_188501_() * 5.0F;
            // ハートの中心から左右へ弾け、上へ跳ねてから落ちる。
            float vx = (x - (h.x + 4.5F)) * (big ? 9 : 6) + (RANDOM.m_188501_() - 0.5F) * 14.0F;
            // vy is always negative, so every chip first jumps up. Damage chips jump harder than
            // removal chips.
            float vy = -(big ? 18 : 26) - RANDOM.m_188501_() * 22.0F;
            int color;
            switch (RANDOM.m_188503_(big ? 4 : 3)) {
                case 0 -> color = STONE_LIGHT;
                case 1 -> color = STONE;
                case 2 -> color = STONE_DARK;
                default -> color = OUTLINE;
            }
            // Life is 0.45 s plus a random share of up to 0.35 s.
            CHIPS.add(new Chip(x, y, vx, vy, 0.45F + RANDOM.m_188501_() * 0.35F, color));
        }
    }

    private static void chips(GuiGraphics g, float dt) {
        // Iterating backwards lets remove(i) run without skipping the next chip.
        for (int i = CHIPS.size() - 1; i >= 0; --i) {
            Chip c = CHIPS.get(i);
            c.age += dt;
            if (c.age >= c.life) {
                CHIPS.remove(i);
                continue;
            }
            // Gravity is 240 px/s² and is applied before moving, so vy flips from upward to
            // downward within a fraction of a second.
            c.vy += 240.0F * dt; // 重力——破片は落ちて消える
            c.x += c.vx * dt;
            c.y += c.vy * dt;
            // Alpha falls linearly, but the 1.6 factor keeps the chip fully opaque until 37.5% of
            // its life, since 1 - age/life ≥ 1/1.6 there.
            float alpha = 1.0F - c.age / c.life;
            pixel(g, Math.round(c.x), Math.round(c.y), c.color, Math.min(1.0F, alpha * 1.6F));
        }
    }

    /**
     * Interpolates each 8-bit channel separately and rounds, producing an RGB value with no alpha.
     */
    private static int lerp(int from, int to, float t) {
        int r = Math.round(Mth.m_14179_(t, (from >> 16) & 0xFF, (to >> 16) & 0xFF));
        int gg = Math.round(Mth.m_14179_(t, (from >> 8) & 0xFF, (to >> 8) & 0xFF));
        int b = Math.round(Mth.m_14179_(t, from & 0xFF, to & 0xFF));
        return (r << 16) | (gg << 8) | b;
    }
}
