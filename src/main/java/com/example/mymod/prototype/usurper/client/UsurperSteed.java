/*
 * Draws the horse for the ROYAL_METEOR art beside the boss, using two vanilla horse models built
 * on first use and a dummy Horse as animation input. render reads the art clock and asks
 * ArtRoyalMeteor for the horse's path, heading, pitch and visibility. It then places the model
 * relative to the boss's interpolated position. Over the timeline the horse turns from a glowing
 * silhouette into a textured hide with barding and back again. tilt and seated report the rider's
 * lean and saddle state from the same clock, and ease forwards to ProtoChoreo.smooth.
 */
package com.example.mymod.prototype.usurper.client;

import com.example.mymod.prototype.ProtoChoreo;
import com.example.mymod.prototype.client.MotionClock;
import com.example.mymod.prototype.usurper.ArtRoyalMeteor;
import com.example.mymod.prototype.usurper.UsurperArt;
import com.example.mymod.prototype.usurper.UsurperChoreo;
import com.example.mymod.prototype.usurper.UsurperEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HorseModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.horse.Horse;
import net.minecraft.world.phys.Vec3;

/** Конь приёма {@link UsurperArt#ROYAL_METEOR}: ванильная модель лошади ({@link HorseModel})
 *  с попоной и светящимся силуэтом. */
final class UsurperSteed {
    private UsurperSteed() {}

    private static final ResourceLocation HIDE =
            new ResourceLocation("textures/entity/horse/horse_black.png");

    /** Попона, рисуется поверх шкуры моделью конской брони. */
    private static final ResourceLocation BARDING =
            new ResourceLocation("fantasyweapons", "textures/entity/new_king/king_barding.png");
    private static final ResourceLocation BARDING_GLOW =
            new ResourceLocation("fantasyweapons", "textures/entity/new_king/king_barding_glow.png");

    /** Конь этой сценки в 1.2 раза крупнее обычного. */
    static final float SCALE = 1.2f;

    /**
     * Both models are built together on the first ready call that finds a world and are then kept.
     * armor reads a separate model layer for the barding.
     */
    private static HorseModel<Horse> body;     // тело
    private static HorseModel<Horse> armor;    // попона
    /** Лошадь-кукла для анимации моделей; пересоздаётся при смене мира. */
    private static Horse puppet;

    /**
     * Returns false with no world or when the dummy horse can't be created. render checks this
     * before it touches body, armor or puppet.
     */
    private static boolean ready() {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) return false;
        if (body == null) {
            body = new HorseModel<>(mc.m_167973_().m_171103_(ModelLayers.f_171186_));
            armor = new HorseModel<>(mc.m_167973_().m_171103_(ModelLayers.f_171187_));
            body.f_102610_ = false;
            armor.f_102610_ = false;     // взрослая модель
        }
        // The puppet's level is compared by identity with the current one, so any level change
        // builds a new puppet.
        if (puppet == null || puppet.m_9236_() != mc.f_91073_)
            puppet = EntityType.f_20457_.m_20615_(mc.f_91073_);
        return puppet != null;
    }

    private static float smooth(double x) {
        float t = (float) Mth.m_14008_(x, 0, 1); return t * t * (3 - 2 * t);
    }

    /** Рисует коня в точке, которую задаёт {@link ArtRoyalMeteor#horse}, относительно
     *  положения босса. */
    static void render(UsurperEntity u, float partialTick, float bossScale, PoseStack stack,
                       MultiBufferSource source, int packedLight) {
        if (u.art() != UsurperArt.ROYAL_METEOR || !ready()) return;
        double t = MotionClock.artTime(u, partialTick);
        float shown = ArtRoyalMeteor.horseShown(t);
        if (shown <= 0.01f) return;

        UsurperChoreo.Cast casting = u.cast();
        Vec3 body0 = u.m_20318_(partialTick);     // где босс в мире (рендерер сам сдвинут)
        Vec3 world = ArtRoyalMeteor.horse(casting, t);
        float yaw = ArtRoyalMeteor.horseYaw(casting, t);
        /* Горизонтальная скорость — разность позиций на полтакта вперёд и назад. */
        double speed = ArtRoyalMeteor.horse(casting, t + 0.5).m_82546_(ArtRoyalMeteor.horse(casting, t - 0.5)).m_165924_();
        float pitch = ArtRoyalMeteor.horsePitch(casting, t);
        // Встаёт на дыбы, когда поднят над точкой начала больше чем на 0.6 и t в (80, 190).
        boolean rearing = world.f_82480_ - casting.origin().f_82480_ > 0.6
                && t > 80 && t < 190;
        float limb = (float) (t * 0.75);
        // Swing is fixed at 0.15 while rearing. Otherwise it is the larger of 1.4·speed and
        // 0.45·restless, clamped to 0.1–0.9: speed 0.5 gives 0.7, and speed 0.8 gives 1.12, which
        // clamps to 0.9.
        float swing = rearing ? 0.15f
                : (float) Mth.m_14008_(Math.max(speed * 1.4, 0.45 * ArtRoyalMeteor.restless(t)), 0.1, 0.9);

        // Horse size follows the boss: a bossScale of 2 gives 2.4.
        float s = bossScale * SCALE;

        stack.m_85836_();
        // The stack already sits at the boss, so only the horse's offset from it is applied.
        stack.m_85837_(world.f_82479_ - body0.f_82479_, world.f_82480_ - body0.f_82480_,
                       world.f_82481_ - body0.f_82481_);
        // The heading is turned by 180 − yaw. Pitch is applied between a shift to pivot·s and
        // back, so the horse tilts about that point on its axis, not about its local origin.
        stack.m_252781_(Axis.f_252436_.m_252977_(180 - yaw));
        float pivot = ArtRoyalMeteor.pivot(t);
        stack.m_252880_(0, 0, pivot * s);   // наклон вокруг точки pivot вдоль оси коня
        stack.m_252781_(Axis.f_252529_.m_252977_(pitch));
        stack.m_252880_(0, 0, -pivot * s);
        stack.m_85841_(-s, -s, s);                            // ванильная лошадь
        stack.m_85837_(0, -1.501, 0);                         // пол — в y=0 локальных модели

        // Both models get identical inputs so the barding stays aligned with the body. The last
        // argument is −20 while rearing and 0 otherwise.
        body.m_6839_(puppet, limb, swing, partialTick);
        body.m_6973_(puppet, limb, swing, u.f_19797_ + partialTick, 0, rearing ? -20 : 0);
        armor.m_6839_(puppet, limb, swing, partialTick);
        armor.m_6973_(puppet, limb, swing, u.f_19797_ + partialTick, 0, rearing ? -20 : 0);
        /* Видимость шкуры и попоны; пока их нет, конь — светящийся силуэт. */
        float strap = smooth((t - 17) / 6) * (1f - smooth(((t - 198) - 2) / 10));
        // A full strap still leaves 15% of the glow: shown 1 with strap 1 gives 0.15.
        float glow = shown * (1f - strap * 0.85f);
        if (strap > 0.02f) {
            // Hide and barding use strap as alpha. The glow layer instead scales its colour by
            // strap and packs 15 into both light fields, so its brightness ignores surrounding
            // light.
            body.m_7695_(stack, source.m_6299_(RenderType.m_110473_(HIDE)),
                    packedLight, OverlayTexture.f_118083_, 1, 1, 1, strap);
            armor.m_7695_(stack, source.m_6299_(RenderType.m_110473_(BARDING)),
                    packedLight, OverlayTexture.f_118083_, 1, 1, 1, strap);
            armor.m_7695_(stack, source.m_6299_(RenderType.m_110488_(BARDING_GLOW)),
                    15 << 20 | 15 << 4, OverlayTexture.f_118083_, strap, strap, strap, 1f);
        }
        if (glow > 0.02f) {
            VertexConsumer vc = source.m_6299_(UsurperRenderTypes.light(BARDING_GLOW));
            // The silhouette reuses the body mesh with the glow texture, tinted (1, 0.8, 0.42)
            // times glow and lit at full.
            body.m_7695_(stack, vc, 15 << 20 | 15 << 4, OverlayTexture.f_118083_, glow, glow * 0.8f, glow * 0.42f, 1f);
        }
        stack.m_85849_();
    }

    /** Крен всадника в радианах. */
    static float tilt(UsurperEntity u, float partialTick) {
        // ArtRoyalMeteor gives the lean in degrees for the current art time, and it is converted
        // here to radians.
        return (float) Math.toRadians(ArtRoyalMeteor.INSTANCE.tilt(u.cast(),
                MotionClock.artTime(u, partialTick)));
    }

    /** Босс сейчас в седле. */
    static boolean seated(UsurperEntity u, float partialTick) {
        // Always false outside ROYAL_METEOR, whatever the art clock says.
        return u.art() == UsurperArt.ROYAL_METEOR
                && ArtRoyalMeteor.seated(MotionClock.artTime(u, partialTick));
    }

    static double ease(double u) { return ProtoChoreo.smooth(u); }
}
