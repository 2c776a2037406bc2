/*
 * Shows short-lived damage popups on the HUD. triggerFeedback queues an entry holding formatted
 * damage text and an optional reward icon. The client tick ages every entry once per tick and
 * drops entries past maxAge, and the crosshair overlay pass draws each remaining entry. Over its
 * life each entry rises and grows along a curve while its alpha fades linearly from 1 to 0. All
 * entries share one static list and are drawn at the same screen spot, so popups triggered close
 * together overlap.
 */
package com.example.mymod.client;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public class GefaFeedbackRenderer {

    /**
     * One popup. Its text and icon are fixed when it is created, and only age changes, going up by
     * one each client tick.
     */
    private static class FeedbackInstance {
        private final String damageText;
        private final ResourceLocation rewardIcon;
        private int age = 0;
        private final int maxAge = 40; // 动画总时长 (2秒)

        FeedbackInstance(float damage, int rewardIndex) {
            // Formatted once, in the default locale, with one decimal place; for example 12.34f
            // becomes "12.3".
            this.damageText = String.format("%.1f", damage);
            this.rewardIcon = getIconForReward(rewardIndex);
        }

        private static ResourceLocation getIconForReward(int rewardIndex) {
            return switch (rewardIndex) {
                case 0 -> new ResourceLocation("fantasyweapons", "textures/gui/reward_lunzhuan.png");
                case 1 -> new ResourceLocation("fantasyweapons", "textures/gui/reward_wushuang.png");
                case 2 -> new ResourceLocation("fantasyweapons", "textures/gui/reward_liangjie.png");
                // Any index outside 0 to 2 gives no icon, and onRenderHud then draws the text
                // alone.
                default -> null;
            };
        }

        void tick() {
            age++;
        }

        boolean isDead() {
            return age > maxAge;
        }
    }

    private static final List<FeedbackInstance> activeFeedbacks = new ArrayList<>();

    /**
     * 触发反馈信息的入口。
     */
    public static void triggerFeedback(float damage, int rewardIndex) {
        // Entries are never merged or capped, so each call adds one more popup at the same
        // position.
        activeFeedbacks.add(new FeedbackInstance(damage, rewardIndex));
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase == TickEvent.Phase.END) {
            // Dead entries are removed before ageing, so an entry stays listed for the frames
            // after its age first exceeds maxAge; onRenderHud skips it from alpha 0 on.
            activeFeedbacks.removeIf(FeedbackInstance::isDead);
            activeFeedbacks.forEach(FeedbackInstance::tick);
        }
    }

    /**
     * 在渲染HUD后，绘制所有活跃的反馈信息。
     */
    @SubscribeEvent
    public static void onRenderHud(RenderGuiOverlayEvent.Post event) {
        // The Post event fires after every overlay, so drawing only after the crosshair overlay
        // keeps the popups to one pass per frame.
        if (activeFeedbacks.isEmpty() || !event.getOverlay().id().equals(VanillaGuiOverlay.CROSSHAIR.id())) {
            return;
        }

        Minecraft minecraft = Minecraft.m_91087_();
        GuiGraphics guiGraphics = event.getGuiGraphics();
        int screenWidth = minecraft.m_91268_().m_85445_();
        int screenHeight = minecraft.m_91268_().m_85446_();

        for (FeedbackInstance feedback : activeFeedbacks) {
            // progress runs from 0 at creation to 1 at age 40. For example, age 10 gives progress
            // 0.25, alpha 0.75 and a colour alpha byte of 191.
            float progress = (float) feedback.age / feedback.maxAge;
            
            // --- 动画计算 ---
            float verticalOffset = Mth.m_14031_(progress * 3.1415927F) * -15;
            float alpha = 1.0f - progress;
            if (alpha <= 0.0f) {
                // This skip must stay before the pose push below, or the push and pop would no
                // longer pair up.
                continue;
            }
            // Packs alpha into the top byte above yellow RGB 0xFFFF00; for example, alpha 0.75
            // gives 0xBFFFFF00.
            int color = (int) (alpha * 255.0f) << 24 | 0xFFFF00;

            // --- 绘制文本 ---
            MutableComponent textComponent = Component.m_237113_(feedback.damageText).m_130940_(ChatFormatting.BOLD);
            int textWidth = minecraft.f_91062_.m_92852_(textComponent);
            // Centres the text horizontally. textY sits 65 pixels above the bottom edge and is
            // shifted by verticalOffset.
            int textX = (screenWidth - textWidth) / 2;
            int textY = screenHeight - 65 + (int)verticalOffset;

            guiGraphics.m_280168_().m_85836_();
            float scale = 1.0f + Mth.m_14031_(progress * 3.1415927F) * 0.5f;
            // The pose moves its pivot to the text centre (4 px below the text top), scales, then
            // moves back, so the text grows about its own centre rather than the screen origin.
            // The icon is drawn inside the same transform and scales with the text.
            guiGraphics.m_280168_().m_252880_(textX + textWidth / 2.0f, textY + 4, 0);
            guiGraphics.m_280168_().m_85841_(scale, scale, 1.0f);
            guiGraphics.m_280168_().m_252880_(-(textX + textWidth / 2.0f), -(textY + 4), 0);
            
            guiGraphics.m_280614_(minecraft.f_91062_, textComponent, textX, textY, color, true);
            
            if (feedback.rewardIcon != null) {
                int iconSize = 16;
                // The icon sits 5 px to the right of the text and 4 px above its top.
                int iconX = textX + textWidth + 5;
                int iconY = textY - 4;
                
                // Set shader color for alpha effect
                guiGraphics.m_280246_(1.0f, 1.0f, 1.0f, alpha);
                guiGraphics.m_280163_(feedback.rewardIcon, iconX, iconY, 0, 0, iconSize, iconSize, iconSize, iconSize);
                // Reset shader color
                guiGraphics.m_280246_(1.0f, 1.0f, 1.0f, 1.0f); 
            }

            // Pops the matrix pushed for this entry, so the next entry starts from the unchanged
            // pose.
            guiGraphics.m_280168_().m_85849_();
        }
    }
}
