/*
 * Holds the five shades that warp drawing reads. of() maps a stack to a palette, sampling the
 * item's sprite once per Item and caching the result. fromHsv builds a palette from one hue and
 * saturation, and lerp blends two palettes shade by shade through WarpDraw.mix. Empty stacks, and
 * sprites that fail to sample or lack colour, fall back to fixed palettes.
 */
package com.example.mymod.LootToken.client;

import com.mojang.blaze3d.platform.NativeImage;

import java.awt.Color;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.SpriteContents;
import net.minecraft.util.Mth;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.client.model.data.ModelData;

/**
 * The five-shade palette the warp is painted from: the standard blue, or one derived
 * from an item's sprite.
 */
record WarpTheme(int light, int accent, int mid, int dark, int deep) {
    static final WarpTheme STANDARD = new WarpTheme(13236210, 6218712, 2780286, 1058362, 462362);

    /**
     * Fallback for sprites without enough colour; built through fromHsv, it keeps the same
     * brightness ladder as sampled palettes.
     */
    private static final WarpTheme GREY = fromHsv(0.6F, 0.18F);
    /**
     * Keyed by Item, not by stack, so stacks of one item with different data share the palette of
     * whichever was sampled first; GREY results are cached too, until clearCache.
     */
    private static final Map<Item, WarpTheme> CACHE = new HashMap<>();

    static WarpTheme lerp(WarpTheme from, WarpTheme to, float alpha) {
        // Alpha outside [0,1] clamps to the ends.
        if (alpha >= 1.0F) {
            return to;
        }
        if (alpha <= 0.0F) {
            return from;
        }
        // The ends return as they are; in between, all five shades are blended with the same
        // alpha.
        return new WarpTheme(
                WarpDraw.mix(from.light, to.light, alpha),
                WarpDraw.mix(from.accent, to.accent, alpha),
                WarpDraw.mix(from.mid, to.mid, alpha),
                WarpDraw.mix(from.dark, to.dark, alpha),
                WarpDraw.mix(from.deep, to.deep, alpha));
    }

    static WarpTheme of(ItemStack stack) {
        if (stack.m_41619_()) {
            return STANDARD;
        }
        return CACHE.computeIfAbsent(stack.m_41720_(), item -> sample(stack));
    }

    /** Drops the cached item palettes; they re-derive lazily. */
    static void clearCache() {
        CACHE.clear();
    }

    /**
     * Builds the five shades from one hue. {@code sat} is first clamped to [0.12, 0.78];
     * each shade then scales it and uses its own brightness.
     */
    static WarpTheme fromHsv(float hue, float sat) {
        // For example, sat 0.5 gives saturations of 0.16, 0.525, 0.425, 0.4 and 0.375; sat 0.9
        // clamps to 0.78, and the accent becomes 0.819, under its 0.85 cap.
        float ceil = Mth.m_14036_(sat, 0.12F, 0.78F);
        return new WarpTheme(
                hsv(hue, ceil * 0.32F, 1.0F),
                hsv(hue, Math.min(0.85F, ceil * 1.05F), 1.0F),
                hsv(hue, ceil * 0.85F, 0.5F),
                hsv(hue, ceil * 0.8F, 0.21F),
                hsv(hue, ceil * 0.75F, 0.1F));
    }

    /**
     * Samples the item's sprite and builds the palette from the saturation-weighted mean
     * hue of its opaque pixels. Sprites with too little colour fall back to GREY.
     */
    private static WarpTheme sample(ItemStack stack) {
        try {
            SpriteContents sprite = Minecraft.m_91087_().m_91291_()
                    .m_174264_(stack, null, null, 0)
                    .getParticleIcon(ModelData.EMPTY)
                    .m_245424_();
            NativeImage pixels = sprite.getOriginalImage();
            // Only RGBA images are read; any other format, or no original image, gives GREY.
            if (pixels == null || pixels.m_85102_() != NativeImage.Format.RGBA) {
                return GREY;
            }
            int width = Math.min(sprite.m_246492_(), pixels.m_84982_());
            int height = Math.min(sprite.m_245330_(), pixels.m_85084_());
            // Large sprites are thinned: a 16-pixel sprite gives 16/48 = 0, raised to step 1,
            // while a 128-pixel sprite gives step 2.
            int step = Math.max(1, Math.max(width, height) / 48);
            double sumX = 0.0;
            double sumY = 0.0;
            double weight = 0.0;
            double satSum = 0.0;
            int opaque = 0;
            float[] hsb = new float[3];
            for (int y = 0; y < height; y += step) {
                for (int x = 0; x < width; x += step) {
                    int abgr = pixels.m_84985_(x, y);
                    // Pixels below alpha 128 of 255 are skipped and do not count as opaque.
                    if ((abgr >>> 24) < 128) {
                        continue;
                    }
                    // The int is read as ABGR, so red is the low byte and blue the third.
                    Color.RGBtoHSB(abgr & 0xFF, (abgr >> 8) & 0xFF, (abgr >> 16) & 0xFF, hsb);
                    opaque++;
                    // Weight favours saturated, bright pixels: saturation 1 at brightness 1 weighs
                    // 0.85, saturation 0.5 at the same brightness weighs 0.2125, and brightness
                    // 0.15 or below weighs 0.
                    double w = hsb[1] * hsb[1] * Math.max(0.0F, hsb[2] - 0.15F);
                    double angle = hsb[0] * Math.PI * 2.0;
                    // Hues are summed as weighted unit vectors so the mean wraps: hues 0.95 and
                    // 0.05 average to 0, not 0.5.
                    sumX += Math.cos(angle) * w;
                    sumY += Math.sin(angle) * w;
                    weight += w;
                    satSum += hsb[1];
                }
            }
            // A mean weight per opaque pixel below 0.02 counts as colourless.
            if (opaque == 0 || weight / opaque < 0.02) {
                return GREY;
            }
            float hue = (float) (Math.atan2(sumY, sumX) / (Math.PI * 2.0));
            // atan2 returns values from -π to π, so a result of -0.25 turns into 0.75.
            if (hue < 0.0F) {
                hue += 1.0F;
            }
            // A mean saturation of 0.5 gives 0.7; any mean above about 0.567 reaches fromHsv's
            // 0.78 clamp.
            float sat = (float) (satSum / opaque) * 1.2F + 0.1F;
            return fromHsv(hue, sat);
        } catch (RuntimeException exception) {
            return GREY;
        }
    }

    static int hsv(float hue, float saturation, float brightness) {
        // The result is masked to 24 bits, dropping the alpha byte HSBtoRGB sets; saturation and
        // brightness are first clamped to [0,1].
        return Color.HSBtoRGB(hue, Mth.m_14036_(saturation, 0.0F, 1.0F), Mth.m_14036_(brightness, 0.0F, 1.0F)) & 0xFFFFFF;
    }
}
