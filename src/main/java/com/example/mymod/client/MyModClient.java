/*
 * Provides time-driven colour helpers for animated text and registers the mod's key mappings on
 * the client. Each text helper reads the clock once and builds a new component with one
 * single-character piece per input character, each with its own colour. The animation therefore
 * only advances when a caller rebuilds the text. The nested ClientModEvents class registers the
 * three ModKeyBindings plus ItemSheetTooltip.INSPECT when the key-mapping event fires.
 */
package com.example.mymod.client;

import com.example.mymod.client.itemsheet.ItemSheetTooltip;
import com.mojang.blaze3d.platform.InputConstants;

import java.awt.Color;
import java.util.Random;

import net.minecraft.client.KeyMapping;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.lwjgl.glfw.GLFW;

/**
 * 客户端初始化类
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
public class MyModClient {
    /**
     * 动态颜色计算方法
     */
    public static int getDynamicColor() {
        // Hue completes one cycle every 2000ms at full saturation and brightness, e.g. at t % 2000
        // = 500 the hue is 0.25.
        return Color.HSBtoRGB((System.currentTimeMillis() % 2000) / 2000.0f, 1f, 1f);
    }

    /** Brightness oscillates between the two bounds once per period. */
    public static int getBreathingColor(float hue, long periodMs, float minBrightness, float maxBrightness) {
        // phase maps the sine onto 0..1, so brightness sweeps from minBrightness to maxBrightness
        // and back once per periodMs. With periodMs 2000 and t % 2000 = 500, the sine is 1 and
        // brightness is at maxBrightness. periodMs must be positive.
        float phase = (float)((Math.sin(System.currentTimeMillis() * 2 * Math.PI / periodMs) + 1) / 2);
        return Color.HSBtoRGB(hue, 0.9f, minBrightness + (maxBrightness - minBrightness) * phase);
    }

    /**
     * 极光效果文字组件（示例）
     */
    public static MutableComponent getAuroraText(String str) {
        MutableComponent auroraText = Component.m_237113_("");
        long currentTime = System.currentTimeMillis();

        for (int i = 0; i < str.length(); i++) {
            // Hue drifts over 3000ms, and the characters spread across 0.3 of the hue wheel along
            // the string. For a length of 10, character 5 is offset by 0.15. hue % 1 below wraps
            // values past 1.
            float hue = (currentTime % 3000) / 3000f + (i * 0.3f / str.length());
            // Brightness stays within 0.8..1.0 on a 5000ms cycle. Each character is phase-shifted
            // by 0.5 radians, so the shimmer moves along the text.
            float brightness = 0.8f + 0.2f * (float)((Math.sin(currentTime * 2 * Math.PI / 5000 + i * 0.5f) + 1) / 2);
            int color = Color.HSBtoRGB(hue % 1, 0.9f, brightness);

            auroraText.m_7220_(Component.m_237113_(String.valueOf(str.charAt(i)))
                    .m_130938_(style -> style.m_178520_(color)));
        }

        return auroraText;
    }

    /**
     * 星屑透出文字组件 基础色：基础颜色（如白色），flash颜色（如红色）
     */
    public static MutableComponent getStarlightText(String str, int baseColor, int flashColor) {
        MutableComponent starlightText = Component.m_237113_("");
        long currentTime = System.currentTimeMillis();
        Random random = new Random();

        for (int i = 0; i < str.length(); i++) {
            // The seed depends only on the character and its index, so interval and offset are the
            // same on every call and each character keeps a fixed flash schedule.
            random.setSeed(str.charAt(i) * i); // 固定随机种子
            int interval = 2000 + random.nextInt(3000);
            int offset = random.nextInt(5000);
            // A character shows flashColor for the first 150ms of its own 2000..4999ms interval.
            // The per-character offset of up to 4999ms stops all characters flashing together.
            int color = (currentTime + offset) % interval < 150 ? flashColor : baseColor;

            starlightText.m_7220_(Component.m_237113_(String.valueOf(str.charAt(i)))
                    .m_130938_(style -> style.m_178520_(color)));
        }

        return starlightText;
    }

    /**
     * 心跳文字组件 baseColor - 默认颜色 peakColor - 峰值颜色（高亮色）
     */
    public static MutableComponent getHeartbeatText(String str, int baseColor, int peakColor) {
        MutableComponent heartbeatText = Component.m_237113_("");
        long currentTime = System.currentTimeMillis();
        int period = 2000; // 心跳周期固定为2秒

        // 计算当前峰值位置（0到1之间循环）
        float peakPosition = (float)(currentTime % period) / period;
        // middle is a character-index position, so distanceFromMiddle is 0 at the centre and about
        // 1 at either end.
        float middle = str.length() / 2.0f; // 中点位置
        float width = 0.3f; // 峰值宽度

        for (int i = 0; i < str.length(); i++) {
            // 计算当前字符到中点的距离比例
            float distanceFromMiddle = Math.abs(i - middle) / middle;

            // 计算颜色混合比例
            float colorRatio;
            // A character is highlighted while its distance ratio lies in the 0.3-wide window just
            // below peakPosition, so the band moves outward from the middle once per 2000ms.
            // Example: for length 10 and i = 2, the ratio is 0.6. At peakPosition 0.75 the window
            // is 0.45..0.75, so colorRatio is 0.5, halfway between peakColor and baseColor.
            if (distanceFromMiddle > peakPosition - width && distanceFromMiddle < peakPosition) {
                // 在峰值范围内
                colorRatio = (distanceFromMiddle - (peakPosition - width)) / width;
                // Ratio 0 (inner edge of the band) gives peakColor and ratio 1 (near peakPosition)
                // gives baseColor.
                int color = interpolateColor(peakColor, baseColor, colorRatio);
                heartbeatText.m_7220_(Component.m_237113_(String.valueOf(str.charAt(i)))
                        .m_130938_(style -> style.m_178520_(color)));
            } else {
                // 非峰值范围，使用基础颜色
                heartbeatText.m_7220_(Component.m_237113_(String.valueOf(str.charAt(i)))
                        .m_130938_(style -> style.m_178520_(baseColor)));
            }
        }

        return heartbeatText;
    }

    // 颜色插值方法
    private static int interpolateColor(int color1, int color2, float ratio) {
        // 确保ratio在0-1范围内
        ratio = Mth.m_14036_(ratio, 0.0f, 1.0f);

        // 提取颜色的RGBA分量
        int a1 = (color1 >> 24) & 0xFF;
        int r1 = (color1 >> 16) & 0xFF;
        int g1 = (color1 >> 8) & 0xFF;
        int b1 = color1 & 0xFF;

        int a2 = (color2 >> 24) & 0xFF;
        int r2 = (color2 >> 16) & 0xFF;
        int g2 = (color2 >> 8) & 0xFF;
        int b2 = color2 & 0xFF;

        // 线性插值
        int a = (int)(a1 + (a2 - a1) * ratio);
        int r = (int)(r1 + (r2 - r1) * ratio);
        int g = (int)(g1 + (g2 - g1) * ratio);
        int b = (int)(b1 + (b2 - b1) * ratio);

        // Because ratio is clamped, each channel stays within 0..255 and repacks without masking.
        // Alpha is interpolated too, so two 0xRRGGBB inputs yield zero alpha.
        return (a << 24) | (r << 16) | (g << 8) | b;
    }

    /**
     * Default keys are G, V and X under one shared category; ClientModEvents registers them.
     */
    public class ModKeyBindings {
        public static final KeyMapping GODFORM_AUTHORITY_KEY = new KeyMapping(
                "key.fantasyweapons.godform_authority",
                InputConstants.Type.KEYSYM,
                GLFW.GLFW_KEY_G,
                "key.categories.fantasyweapons"
        );

        public static final KeyMapping GOLDEN_RUSH_KEY = new KeyMapping(
                "key.fantasyweapons.golden_rush",
                InputConstants.Type.KEYSYM,
                GLFW.GLFW_KEY_V,
                "key.categories.fantasyweapons"
        );

        public static final KeyMapping YING_JIE_DALUO_KEY = new KeyMapping(
                "key.fantasyweapons.ying_jie_daluo",
                InputConstants.Type.KEYSYM,
                GLFW.GLFW_KEY_X,
                "key.categories.fantasyweapons"
        );


    }
    /**
     * Subscribes on the mod bus, unlike the enclosing class, because Forge posts
     * RegisterKeyMappingsEvent there.
     */
    @Mod.EventBusSubscriber(modid = "fantasyweapons", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
    public class ClientModEvents {

        @SubscribeEvent
        public static void onRegisterKeyMappings(RegisterKeyMappingsEvent event) {
            event.register(ModKeyBindings.GOLDEN_RUSH_KEY);
            event.register(ModKeyBindings.YING_JIE_DALUO_KEY);
            event.register(ModKeyBindings.GODFORM_AUTHORITY_KEY);
            // Register the item-sheet inspect key so it can be rebound.
            event.register(ItemSheetTooltip.INSPECT);
        }
    }
}
