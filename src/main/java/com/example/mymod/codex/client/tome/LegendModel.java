/*
 * Renders legend portraits for the tome. Proxy entities are kept one per legend id and drawn
 * either as a framed texture plate, as one part of an entity model, or as a whole entity. puppet()
 * fills a static cache keyed by id, and that cache is emptied whenever the client's level object
 * changes, so cached entities are never reused across levels. Each draw method changes the pose,
 * the shader colour or the lighting, then undoes those changes in a finally block so a failed
 * render does not leak state into later GUI drawing.
 */
package com.example.mymod.codex.client.tome;

import com.example.mymod.client.hud.HudPainter;
import com.mojang.blaze3d.platform.Lighting;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.model.HierarchicalModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

import org.joml.Matrix4f;
import org.joml.Quaternionf;

/**
 * 传奇页的渲染辅助：按 id 缓存的假角色代理，以及插图、模型部件和整个实体的单次渲染。
 */
final class LegendModel {

    private LegendModel() {
    }

    /** id → 代理。换世界就清——代理绑在旧 level 上。 */
    private static final Map<String, LivingEntity> PUPPETS = new HashMap<>();
    /**
     * The level the cached proxies were built for; puppet() compares it by identity with the
     * client's current level.
     */
    private static @Nullable Level puppetLevel;

    /**
     * 拿（或建）传奇的假角色代理；拿不到返回 null（没有世界 / 没有工厂 / 工厂出错）。
     */
    static @Nullable LivingEntity puppet(String id, @Nullable Function<Level, LivingEntity> factory) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || factory == null) {
            return null;
        }
        // Any different level object, not only a null one, empties the whole cache before lookup.
        if (puppetLevel != mc.f_91073_) {
            PUPPETS.clear();
            puppetLevel = mc.f_91073_;
        }
        // HashMap.computeIfAbsent stores nothing when the function returns null, so a factory that
        // throws or returns null is simply retried on the next call instead of being cached as
        // missing.
        return PUPPETS.computeIfAbsent(id, key -> {
            try {
                return factory.apply(mc.f_91073_);
            } catch (RuntimeException e) { // 工厂出错只丢这一个 puppet
                return null;
            }
        });
    }

    /**
     * 画一张插图：按比例居中贴进图区，带底框、描边和角标。
     * dim 时整张压成黑色剪影。
     */
    static void drawPlate(GuiGraphics graphics, TomeCanvas canvas, Legends.Plate plate,
                          float ax, float ay, float bx, float by, int ink, boolean dim) {
        int pw = plate.width(), ph = plate.height();
        // Fits the plate into the area less an 8px margin while keeping its aspect ratio: for an
        // 80x100 area and a 32x64 plate, min(72/32, 92/64) = min(2.25, 1.4375) = 1.4375, so the
        // image is drawn 46x92.
        float scale = Math.min((bx - ax - 8f) / pw, (by - ay - 8f) / ph);
        float w = pw * scale, h = ph * scale;
        // Centering: px = ax + (bx - ax - w) / 2, and py works the same way.
        float px = (ax + bx - w) * 0.5f;
        float py = (ay + by - h) * 0.5f;

        HudPainter svg = TomeDraw.paint(graphics, canvas, false);
        // The backing box and outline sit 4px outside the image and the corner brackets sit 2px
        // outside, all drawn through the painter before the textured plate.
        TomeDraw.roundedRect(svg, px - 4, py - 4, px + w + 4, py + h + 4, 2f, 0x0B0B12, 1f);
        TomeDraw.roundedOutline(svg, px - 4, py - 4, px + w + 4, py + h + 4, 2f, 0.7f,
                dim ? 0x4A4453 : ink, 0.8f);
        TomeDraw.brackets(svg, px - 2, py - 2, px + w + 2, py + h + 2, 6f, 0.6f,
                dim ? 0x4A4453 : 0xD9B66F, 0.65f);
        TomeDraw.end(svg);

        graphics.m_280262_();
        PoseStack pose = graphics.m_280168_();
        pose.m_85836_();
        pose.m_252880_(px, py, 150f);
        pose.m_85841_(scale, scale, 1f);
        // Black shader colour with alpha 1 turns the texture into a silhouette; the finally block
        // resets the colour to white so later draws are not tinted even if the blit throws.
        if (dim) {
            RenderSystem.setShaderColor(0f, 0f, 0f, 1f);
        }
        try {
            graphics.m_280163_(plate.texture(), 0, 0, 0, 0, pw, ph, pw, ph);
            graphics.m_280262_();
        } finally {
            RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
            pose.m_85849_();
        }
    }

    /**
     * 画实体模型的一个部件。路径对不上或渲染失败就什么也不画，返回是否画了。
     */
    static boolean drawPart(GuiGraphics graphics, LivingEntity entity, List<String> path,
                            float cx, float cy, float scale, float yaw, float pitch,
                            float xShift, float yShift, float tick) {
        // Only a living renderer whose model is a HierarchicalModel gives a root part to walk; any
        // other renderer returns false before anything is drawn or changed.
        var renderer = Minecraft.m_91087_().m_91290_().m_114382_(entity);
        if (!(renderer instanceof LivingEntityRenderer<?, ?> living)
                || !(living.m_7200_() instanceof HierarchicalModel<?> hierarchical)) {
            return false;
        }
        ModelPart part = hierarchical.m_142109_();
        // Walks the path from the root one child name at a time; an unknown name at any depth
        // returns false before any model state is touched, and an empty path leaves the root as
        // the part.
        for (String name : path) {
            if (!part.m_233562_(name)) {
                return false;
            }
            part = part.m_171324_(name);
        }
        @SuppressWarnings("unchecked")
        HierarchicalModel<LivingEntity> model = (HierarchicalModel<LivingEntity>) hierarchical;
        // The tick is written to the entity and passed into the model call so the part is posed
        // for that moment before it is isolated.
        entity.f_19797_ = (int) tick;
        model.m_6973_(entity, 0f, 0f, tick, 0f, 0f);
        // The part's pose is saved and then zeroed so it renders at the origin of the translated
        // pose; the finally block restores the saved pose on the renderer's own model, including
        // when rendering throws.
        PartPose saved = part.m_171308_();
        part.m_104227_(0f, 0f, 0f);
        part.m_171327_(0f, 0f, 0f);

        ResourceLocation texture = renderer.m_5478_(entity);
        PoseStack pose = graphics.m_280168_();
        pose.m_85836_();
        pose.m_252880_(cx, cy, 150f);
        pose.m_85841_(scale, scale, scale);
        pose.m_252781_(Axis.f_252403_.m_252977_(yaw));
        pose.m_252781_(Axis.f_252436_.m_252977_(pitch));
        // Shifts are divided by 16 after scaling and rotation, so a call with xShift -7 moves the
        // part by +0.4375 model units.
        pose.m_252880_(-xShift / 16f, -yShift / 16f, 0f);
        Lighting.m_166384_();
        try {
            part.m_104301_(pose, graphics.m_280091_().m_6299_(RenderType.m_110458_(texture)),
                    0xF000F0, OverlayTexture.f_118083_);
            graphics.m_280262_();
        } catch (RuntimeException e) {
            return false;
        } finally {
            part.m_171322_(saved);
            pose.m_85849_();
            Lighting.m_84931_();
        }
        return true;
    }

    /** 单次渲染传奇肖像。 */
    static void draw(GuiGraphics graphics, LivingEntity entity, float cx, float cy, float scale,
                     float yaw, float pitch, float tick, boolean dim) {
        Minecraft mc = Minecraft.m_91087_();
        // Every rotation value is set to the same bodyYaw and the pitch values are zeroed, so the
        // portrait's facing comes only from yaw; for example yaw 10 gives 190.
        float bodyYaw = 180f + yaw;

        entity.f_19797_ = (int) tick;
        entity.m_146922_(bodyYaw);
        entity.f_19859_ = bodyYaw;
        entity.f_20884_ = bodyYaw;
        entity.f_20883_ = bodyYaw;
        entity.f_20886_ = bodyYaw;
        entity.f_20885_ = bodyYaw;
        entity.m_146926_(0f);
        entity.f_19860_ = 0f;

        PoseStack pose = graphics.m_280168_();
        pose.m_85836_();
        pose.m_252880_(cx, cy, 150f);
        // Negated z scale, then a 180-degree turn combined with the pitch tilt; flip.mul(tilt)
        // changes flip and leaves tilt as it was.
        pose.m_252931_(new Matrix4f().scaling(scale, scale, -scale));
        Quaternionf flip = Axis.f_252403_.m_252977_(180f);
        Quaternionf tilt = Axis.f_252529_.m_252977_(pitch);
        flip.mul(tilt);
        pose.m_252781_(flip);
        Lighting.m_166384_();

        var dispatcher = mc.m_91290_();
        // JOML's conjugate() changes tilt in place, so it must come after flip.mul(tilt); the
        // dispatcher then receives the inverse of the tilt.
        tilt.conjugate();
        dispatcher.m_252923_(tilt);
        dispatcher.m_114468_(false);
        if (dim) {
            // 未达成时压成黑色剪影
            RenderSystem.setShaderColor(0f, 0f, 0f, 1f);
        }
        // The option's value is read before it is overridden for players and written back in the
        // finally block, even if rendering throws.
        boolean savedFlag = mc.f_91066_.f_92062_;
        if (entity instanceof Player) {
            // 画玩家时临时打开该选项，结束后复原
            mc.f_91066_.f_92062_ = true;
        }
        try {
            RenderSystem.runAsFancy(() -> dispatcher.m_114384_(entity, 0.0, 0.0, 0.0, 0f,
                    mc.m_91296_(), pose, graphics.m_280091_(), 0xF000F0));
            graphics.m_280262_();
        } catch (RuntimeException e) { // 渲染失败就跳过这一帧
        } finally {
            mc.f_91066_.f_92062_ = savedFlag;
            RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
            // Turns back on the dispatcher flag that was switched off before rendering.
            dispatcher.m_114468_(true);
            pose.m_85849_();
            Lighting.m_84931_();
        }
    }
}
