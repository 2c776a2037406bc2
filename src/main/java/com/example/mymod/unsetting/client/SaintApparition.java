package com.example.mymod.unsetting.client;

import com.example.mymod.client.FxBuffers;
import com.example.mymod.prototype.usurper.client.UsurperFx;
import com.example.mymod.unsetting.ElsurunShow;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/**
 * The saint of the Elsrún scene: a posed player model in robes, drawn in two passes, with
 * additive glows around it while it appears, stays and fades.
 */
final class SaintApparition {
    private SaintApparition() {}

    private static final ResourceLocation ROBES = new ResourceLocation(
            "fantasyweapons", "textures/entity/unsetting/saint.png");
    private static PlayerModel<net.minecraft.world.entity.LivingEntity> model;

    static final float SIZE = 2.2f;
    /**
     * The fade starts at age 440, and presence is 0 from 505 on.
     */
    static final int GONE_FROM = 440, GONE = 505;

    private static PlayerModel<net.minecraft.world.entity.LivingEntity> model() {
        if (model == null) {
            var mc = Minecraft.m_91087_();
            model = new PlayerModel<>(
                    mc.m_167973_().m_171103_(ModelLayers.f_171166_), true);
        }
        return model;
    }

    /**
     * This is the product of a build over ages 150 to 180 and a fade over 440 to 505. It is 0
     * outside 150 to 505.
     */
    static float presence(double age) {
        if (age < 150 || age > GONE) return 0;
        float builds = ElsurunFx.smooth((age - 150) / 30);
        float dies = 1 - ElsurunFx.smooth((age - GONE_FROM) / 65);
        return builds * dies;
    }

    /** Where he faces: from the meeting point toward the tear at first, turning to -Z later. */
    static Vec3 facing(double age) {
        Vec3 fromHim = ElsurunClient.call().tear().m_82546_(ElsurunFx.meeting()).m_82542_(1, 0, 1);
        // When the tear lies straight above or below the meeting point there is no horizontal
        // direction, so he faces -Z.
        if (fromHim.m_82556_() < 1.0e-4) fromHim = new Vec3(0, 0, -1);
        else fromHim = fromHim.m_82541_();
        Vec3 toHer = new Vec3(0, 0, -1);
        // The turn toward -Z runs over ages 330 to 364.
        double turned = ElsurunFx.smooth((age - 330) / 34);
        Vec3 f = fromHim.m_82490_(1 - turned).m_82549_(toHer.m_82490_(turned));
        // If the blend cancels out midway, -Z is used instead of normalising a zero vector.
        return f.m_82556_() < 1.0e-4 ? toHer : f.m_82541_();
    }

    /** His feet: just behind the meeting point along his facing, bobbing slowly. */
    static Vec3 feet(double age) {
        Vec3 f = facing(age);
        // At SIZE 2.2 the feet sit 1.32 behind the meeting point and 2.2 below it, bobbing by up
        // to 0.18.
        return ElsurunFx.meeting().m_82546_(f.m_82490_(SIZE * 0.6))
                .m_82520_(0, -SIZE + 0.18 * Math.sin(age * 0.05), 0);
    }

    static void draw(Matrix4f matrix, Vec3 camPos, double age) {
        float pres = presence(age);
        if (pres <= 0.01f) return;
        var model = model();
        pose(model, age);
        Vec3 feet = feet(age);
        Vec3 facing = facing(age);
        // Yaw of the facing direction, in degrees.
        float yaw = (float) Math.toDegrees(Math.atan2(-facing.f_82479_, facing.f_82481_));
        PoseStack ps = new PoseStack();
        // Start from the given matrix, with an identity normal matrix.
        ps.m_85850_().m_252922_().set(matrix);
        ps.m_85850_().m_252943_().identity();
        ps.m_85837_(feet.f_82479_, feet.f_82480_, feet.f_82481_);
        ps.m_252781_(Axis.f_252436_.m_252977_(180 - yaw));
        // Negative x and y flip the model's y-down space to world up while scaling it by SIZE.
        ps.m_85841_(-SIZE, -SIZE, SIZE);
        // put the model's feet at the origin
        ps.m_252880_(0, -1.501f, 0);
        MultiBufferSource.BufferSource buf = FxBuffers.get();
        RenderType wash = RenderType.m_234338_(ROBES);
        // The figure itself, translucent, fading with its presence.
        model.m_7695_(ps, buf.m_6299_(wash), 0xF000F0,
                OverlayTexture.f_118083_, 0.9f, 0.93f, 1.0f, 0.86f * pres);
        buf.m_109912_(wash);
        // A faint second pass over it, dimmed with its presence.
        RenderType line = RenderType.m_110488_(ROBES);
        // Here presence scales the colour rather than the alpha.
        model.m_7695_(ps, buf.m_6299_(line), 0xF000F0,
                OverlayTexture.f_118083_, 0.07f * pres, 0.09f * pres, 0.13f * pres, 1.0f);
        buf.m_109912_(line);
    }

    // --- the bloom (additive) ---

    /**
     * Glows around him: motes gathering as he appears, a halo and rising motes while he is
     * present, and motes drifting off toward the colossus's rise place as he fades.
     */
    static void light(VertexConsumer g, Matrix4f m, Vec3 cam, double age) {
        // The window covers the entry motes from 144 through to the last exit mote: 430 + 65 + 70
        // = 565.
        if (age < 144 || age > 565) return;
        float pres = presence(age);
        Vec3 feet = feet(age);
        Vec3 chest = feet.m_82520_(0, SIZE * 1.35, 0);
        Vec3 eye = feet.m_82520_(0, SIZE * 1.75, 0);
        // A fixed seed keeps motes in the same place every frame. Each added or removed draw from
        // r shifts every later mote.
        var r = new Random(9021);
        // The entry: motes drawn in from around him onto his form.
        if (age < 190) {
            // Runs over 40 ticks starting at age 144.
            double t = ElsurunFx.ease((age - 150 + 6) / 40);
            for (int i = 0; i < 46; i++) {
                Vec3 origin = feet.m_82520_((r.nextDouble() - 0.5) * 0.9 * SIZE, r.nextDouble() * 1.9 * SIZE,
                        (r.nextDouble() - 0.5) * 0.5 * SIZE);
                double side = Math.min(1, t * 1.05);
                Vec3 pos = origin.m_82520_(r.nextGaussian() * 5, 2 + r.nextGaussian() * 3, r.nextGaussian() * 5)
                        .m_165921_(origin, t);
                // Motes are brightest halfway in and vanish as they land.
                float alpha = (float) (0.8 * Math.sin(Math.PI * side));
                UsurperFx.glow(g, m, cam, pos, 0.35, 0.80f, 0.88f, 1, alpha);
            }
        }
        // While present: a halo at his chest and motes rising along him.
        if (pres > 0.01f) {
            UsurperFx.glow(g, m, cam, chest, SIZE * 2.2, 0.80f, 0.88f, 1, 0.09f * pres);
            for (int i = 0; i < 14; i++) {
                // Each mote climbs over about 83 ticks, the 14 staggered evenly along the cycle.
                double rise = (age * 0.012 + i / 14.0) % 1.0;
                Vec3 p = feet.m_82520_((r.nextDouble() - 0.5) * SIZE, rise * 2.4 * SIZE, (r.nextDouble() - 0.5) * SIZE * 0.6);
                UsurperFx.glow(g, m, cam, p, 0.22, 0.90f, 0.95f, 1, (float) Math.sin(Math.PI * rise) * 0.7f * pres);
            }
        }
        // As he fades, motes lift from his form toward the colossus's rise place.
        if (age > GONE_FROM - 10) {
            double[] sp = ElsurunShow.risePlace();
            Vec3 tear = ElsurunClient.at(sp[0], 40, sp[1]);
            // Their own seed, so the rising motes' draws stopping as his presence ends never
            // shifts them.
            r.setSeed(9022);
            for (int i = 0; i < 70; i++) {
                // Each mote starts at some age from 430 to 495 and lasts 70 ticks.
                double raw = (age - (GONE_FROM - 10 + r.nextDouble() * 65)) / 70;
                Vec3 o = feet.m_82520_((r.nextDouble() - 0.5) * 0.9 * SIZE, r.nextDouble() * 1.9 * SIZE,
                        (r.nextDouble() - 0.5) * 0.5 * SIZE);
                if (raw < 0 || raw > 1) continue;
                // Motes only get 35% of the way toward the target, arcing up to 6 blocks high.
                Vec3 p = o.m_165921_(tear, raw * raw * 0.35).m_82520_(0, Math.sin(raw * Math.PI) * 6, 0);
                float alpha = (float) (1 - raw) * 0.85f;
                UsurperFx.glow(g, m, cam, p, 0.30, 0.80f, 0.88f, 1, alpha);
            }
        }
    }

    // --- posture ---

    private static void pose(PlayerModel<net.minecraft.world.entity.LivingEntity> model, double age) {
        ModelPart[] all = {model.f_102808_, model.f_102809_, model.f_102810_, model.f_103378_,
                model.f_102811_, model.f_102812_, model.f_103375_, model.f_103374_,
                model.f_102813_, model.f_102814_, model.f_103377_, model.f_103376_};
        // The model is shared and cached, so every part is reset before posing.
        for (var part : all) part.m_233569_();
        model.f_102610_ = false;
        model.f_102817_ = false;
        model.f_102609_ = false;

        // Windows: walking 190 to 216, warning 236 to 250, halted 280 to 320, noticed 330 to 364.
        // Each later blend overrides the earlier ones.
        float walking = ElsurunFx.smooth((age - 190) / 26);
        float warning = ElsurunFx.smooth((age - 236) / 14);
        float halted = ElsurunFx.smooth((age - 280) / 40);
        float noticed = ElsurunFx.smooth((age - 330) / 34);
        float lift = -0.62f * walking;                           // head up
        float headPitch = Mth.m_14179_(warning, 0.42f + lift, -0.75f);
        headPitch = Mth.m_14179_(noticed, headPitch, -0.18f);
        model.f_102808_.f_104203_ = headPitch;

        float armPitch = Mth.m_14179_(warning, -1.05f, -2.75f);   // arms UP (negative raises the arm)
        float armOut = Mth.m_14179_(warning, 0.42f, 0.12f);
        armPitch = Mth.m_14179_(halted, armPitch, -0.75f);
        armOut = Mth.m_14179_(halted, armOut, 0.0f);
        float armSwing = Mth.m_14179_(halted, 0.0f, 0.55f);
        armPitch = Mth.m_14179_(noticed, armPitch, -1.15f);
        armSwing = Mth.m_14179_(noticed, armSwing, 0.32f);

        model.f_102811_.f_104203_ = armPitch;
        model.f_102811_.f_104204_ = -armOut;
        model.f_102811_.f_104205_ = armSwing;
        model.f_102812_.f_104203_ = armPitch;
        model.f_102812_.f_104204_ = armOut;
        model.f_102812_.f_104205_ = -armSwing;

        model.f_102810_.f_104203_ = -0.05f * warning;             // trunk leaning slightly back
        model.f_102813_.f_104203_ = 0.10f + 0.03f * (float) Math.sin(age * 0.05);
        model.f_102814_.f_104203_ = 0.18f + 0.03f * (float) Math.sin(age * 0.05 + 1);
        model.f_102813_.f_104205_ = 0.02f;
        model.f_102814_.f_104205_ = -0.02f;

        // The overlay parts copy their base parts only after all posing is done.
        model.f_102809_.m_104315_(model.f_102808_);
        model.f_103378_.m_104315_(model.f_102810_);
        model.f_103375_.m_104315_(model.f_102811_);
        model.f_103374_.m_104315_(model.f_102812_);
        model.f_103377_.m_104315_(model.f_102813_);
        model.f_103376_.m_104315_(model.f_102814_);
    }
}
