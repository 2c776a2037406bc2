/*
 * Applies social cues to Skeletons at render time. Before one with a HumanoidModel renders, an
 * active animation sample lowers the pose by poseDepth and sets the model flag f_102817_ from
 * isBent. The old flag value is handed to EntityRenderScope so it can be restored. After
 * rendering, the current text cue is drawn above the skeleton at its alpha.
 */
package com.example.mymod.kingarmor.legion.social.client;

import com.example.mymod.client.EntityRenderScope;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.monster.Skeleton;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLivingEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class LegionSocialRenderer {
    private LegionSocialRenderer() {}

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onRenderPre(RenderLivingEvent.Pre<?, ?> event) {
        if (!(event.getEntity() instanceof Skeleton skeleton)
                || !(event.getRenderer().m_7200_() instanceof HumanoidModel<?> model)) {
            return;
        }
        ClientLegionSocialState.AnimationSample sample = ClientLegionSocialState.animation(
                skeleton.m_19879_(),
                event.getPartialTick());
        if (!sample.active()) {
            return;
        }
        PoseStack stack = event.getPoseStack();
        // If savePose returns false, nothing is moved or changed, so no change is made without a
        // registered restore.
        if (!EntityRenderScope.savePose(stack)) {
            return;
        }
        float depth = poseDepth(sample);
        if (depth > 0.0f) {
            stack.m_85837_(0.0, -depth, 0.0);
        }
        // The flag's prior value is captured before it is overwritten, so the restore callback can
        // put it back.
        boolean originalBend = model.f_102817_;
        EntityRenderScope.onRestore(stack, () -> model.f_102817_ = originalBend);
        model.f_102817_ = isBent(sample);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onRenderPost(RenderLivingEvent.Post<?, ?> event) {
        if (event.getEntity() instanceof Skeleton skeleton) {
            renderText(event, skeleton);
        }
    }

    /**
     * Flag windows by progress: FORMAL_BOW holds from 0.18 to 0.82, so a 40-tick bow holds it from
     * about tick 7.2 to 32.8; KNEEL holds from 0.08 to the end.
     */
    private static boolean isBent(ClientLegionSocialState.AnimationSample sample) {
        float progress = sample.progress();
        return switch (sample.animation()) {
            case FORMAL_BOW -> progress >= 0.18f && progress <= 0.82f;
            case QUICK_CROUCH -> progress >= 0.18f && progress <= 0.72f;
            case DOUBLE_CROUCH -> pulse(progress, 2) > 0.28f;
            case KNEEL -> progress >= 0.08f;
            case NONE -> false;
        };
    }

    private static float poseDepth(ClientLegionSocialState.AnimationSample sample) {
        float progress = Mth.m_14036_(sample.progress(), 0.0f, 1.0f);
        return switch (sample.animation()) {
            case FORMAL_BOW -> Mth.m_14031_(3.1415927f * progress) * 0.075f;
            case QUICK_CROUCH -> pulse(progress, 1) * 0.065f;
            case DOUBLE_CROUCH -> pulse(progress, 2) * 0.075f;
            // KNEEL ramps over the first and last fifth: at progress 0.1 the enter argument is 0.5
            // and the leave argument 4.5, both passed to m_14036_ with bounds 0 and 1.
            case KNEEL -> {
                float enter = Mth.m_14036_(progress * 5.0f, 0.0f, 1.0f);
                float leave = Mth.m_14036_((1.0f - progress) * 5.0f, 0.0f, 1.0f);
                yield enter * leave * 0.13f;
            }
            case NONE -> 0.0f;
        };
    }

    /**
     * Math.abs keeps the pulse non-negative, so DOUBLE_CROUCH's 0.28 threshold and the depths
     * compare against a magnitude.
     */
    private static float pulse(float progress, int count) {
        return Math.abs(Mth.m_14031_(3.1415927f * count * progress));
    }

    private static void renderText(RenderLivingEvent.Post<?, ?> event, Skeleton skeleton) {
        Minecraft minecraft = Minecraft.m_91087_();
        // Text is skipped without f_91074_, or when its m_20280_ to the skeleton exceeds 32.0 *
        // 32.0, that is 1024.
        if (minecraft.f_91074_ == null || minecraft.f_91074_.m_20280_(skeleton) > 32.0 * 32.0) {
            return;
        }
        ClientLegionSocialState.TextSample sample = ClientLegionSocialState.text(skeleton.m_19879_());
        if (sample == null || sample.alpha() <= 0.01f) {
            return;
        }

        PoseStack stack = event.getPoseStack();
        stack.m_85836_();
        // The text is anchored 0.62 above the skeleton's m_20206_ value.
        stack.m_85837_(0.0, skeleton.m_20206_() + 0.62, 0.0);
        stack.m_252781_(minecraft.m_91290_().m_253208_());
        stack.m_85841_(-0.024f, -0.024f, 0.024f);

        Font font = minecraft.f_91062_;
        float x = -font.m_92852_(sample.text()) / 2.0f;
        // An alpha of 0.4 becomes 102 here. The color packs it above the fixed RGB 0xf4e7c4, and
        // the background carries 28 percent of it, 28, over black.
        int alpha = Mth.m_14045_((int) (sample.alpha() * 255.0f), 0, 255);
        int color = (alpha << 24) | 0x00f4e7c4;
        int background = ((int) (alpha * 0.28f) << 24);
        font.m_272077_(
                sample.text(),
                x,
                0.0f,
                color,
                false,
                stack.m_85850_().m_252922_(),
                event.getMultiBufferSource(),
                Font.DisplayMode.NORMAL,
                background,
                15728880);
        stack.m_85849_();
    }
}
