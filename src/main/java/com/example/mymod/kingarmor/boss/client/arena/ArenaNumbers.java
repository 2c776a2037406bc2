package com.example.mymod.kingarmor.boss.client.arena;

import com.example.mymod.client.FxBuffers;
import com.example.mymod.client.ShaderCompat;
import com.example.mymod.kingarmor.boss.EmberArenaKinds;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

/**
 * Floating effect numbers over arena combatants.
 *
 * <p>A hit rises out of the victim with its skill's name beneath it and fades; hits of one skill
 * on one victim landing within {@link #MERGE} of the previous one are summed into one number.
 *
 * <p>Pure client frame state: never saved, cleared when there is no level.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class ArenaNumbers {

    /** Time after its last hit before a number finishes fading. */
    private static final double LIFE = 30.0;
    /** Hits landing this close together on one victim are read as one. */
    private static final double MERGE = 8.0;
    /** Never stack more numbers than this; the oldest go first. */
    private static final int MAX = 40;

    /**
     * Kept in insertion order, so index 0 is always the oldest number and the first dropped when
     * MAX is passed.
     */
    private static final List<Number> NUMBERS = new ArrayList<>();
    /** Cycled side lane so two numbers landing together do not sit on one another. */
    private static int lane;

    static {
        // Also hands render to ShaderCompat, so the same method can be run outside the normal
        // event; render's first check asks ShaderCompat whether to skip.
        ShaderCompat.replayInLatePass(ArenaNumbers::render);
    }

    private ArenaNumbers() {}

    private static final class Number {
        final int entityId;
        /** Negative for a neutral number; 1 is the right side, anything else the left. */
        final int side;
        /** Skill that dealt it, named beneath the number. May be empty. */
        final String skill;
        final double born;
        float amount;
        int count;
        /** Last time a hit was merged into it; its life is measured from here. */
        double popAt;
        /** Horizontal drift so stacked numbers fan instead of overwriting. */
        final float drift;

        Number(int entityId, int side, String skill, float amount, double born, float drift) {
            this.entityId = entityId;
            this.side = side;
            this.skill = skill;
            this.amount = amount;
            this.count = 1;
            this.born = born;
            this.popAt = born;
            this.drift = drift;
        }
    }

    /** Shows a hit, merging it into a recent matching number if there is one. */
    static void add(int entityId, float amount, int side, String skill) {
        // Zero or negative hits are neither shown nor merged into an existing number.
        if (amount <= 0f) return;
        double now = ArenaBroadcast.gameTime(0f);

        // A hit merges only with a number for the same entity, side and skill whose last hit was
        // under MERGE ticks ago; the first such number wins.
        for (Number n : NUMBERS) {
            if (n.entityId == entityId && n.side == side && n.skill.equals(skill)
                    && now - n.popAt < MERGE) {
                n.amount += amount;
                n.count++;
                n.popAt = now;
                return;
            }
        }

        // Lane cycles 0..4, giving drifts of -0.44, -0.22, 0, 0.22 and 0.44, each jittered by up
        // to ±0.05.
        lane = (lane + 1) % 5;
        float drift = (lane - 2) * 0.22f + (float) (Math.random() - 0.5) * 0.1f;

        // A null skill is stored as "", so later equals checks and ArenaInk.named never see null.
        NUMBERS.add(new Number(entityId, side, skill == null ? "" : skill, amount, now, drift));
        while (NUMBERS.size() > MAX) NUMBERS.remove(0);
    }

    static void clear() {
        NUMBERS.clear();
    }

    static int showing() {
        return NUMBERS.size();
    }

    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        if (ShaderCompat.skipStage()) return;
        // Drawn only once per frame, after particles.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES || NUMBERS.isEmpty()) return;

        Minecraft mc = Minecraft.m_91087_();
        // With no level the numbers are discarded; with the arena hidden they are kept but not
        // drawn.
        if (mc.f_91073_ == null || !ArenaBroadcast.shown()) {
            if (mc.f_91073_ == null) NUMBERS.clear();
            return;
        }

        double now = ArenaBroadcast.gameTime(event.getPartialTick());
        Camera camera = event.getCamera();
        Vec3 cam = camera.m_90583_();
        PoseStack pose = event.getPoseStack();
        MultiBufferSource.BufferSource buf = FxBuffers.get();
        Font font = mc.f_91062_;

        Iterator<Number> it = NUMBERS.iterator();
        while (it.hasNext()) {
            Number n = it.next();

            double age = now - n.born;
            double sinceHit = now - n.popAt;
            Entity e = mc.f_91073_.m_6815_(n.entityId);
            // Drops a number once LIFE has passed since its last hit, once its entity is no longer
            // in the level, or when its birth lies more than 20 ticks after now.
            if (sinceHit > LIFE || age < -20.0 || e == null) {
                it.remove();
                continue;
            }

            // Rise progress over its whole life, stretched by every later hit.
            float pop = (float) Mth.m_14008_(age / (LIFE + (n.popAt - n.born)), 0, 1);
            // Fade progress, measured from the last hit on it.
            float fade = (float) Mth.m_14008_(sinceHit / LIFE, 0, 1);
            // Bigger numbers for bigger hits, so a 4000 splash is not the size of a 12 poke.
            float push = Mth.m_14036_((float) Math.sqrt(n.amount / 12f), 1f, 2.2f);
            // It kicks up to 1.75x on a fresh hit, settling back over two ticks.
            float kick = sinceHit < 2 ? Mth.m_14179_((float) (sinceHit / 2), 1.75f, 1f) : 1f;
            // Eases out as it rises.
            float rise = 1f - (1f - pop) * (1f - pop);
            // Fully opaque for the first 70% of the fade, i.e. 21 ticks, then linear to zero at
            // 30.
            float alpha = fade < 0.7f ? 1f : 1f - (fade - 0.7f) / 0.3f;

            // Anchored at 85% of the entity's height.
            Vec3 base = e.m_20318_(event.getPartialTick()).m_82520_(0, e.m_20206_() * 0.85, 0);
            Vec3 toCam = cam.m_82546_(base).m_82542_(1, 0, 1);
            // With the camera straight above, the flattened direction has no length, so a fixed
            // one is used.
            if (toCam.m_82556_() < 1.0E-4) toCam = new Vec3(0, 0, 1);
            Vec3 side = toCam.m_82541_();
            // Horizontal perpendicular to the camera direction, the axis along which drift spreads
            // numbers.
            Vec3 fan = new Vec3(-side.f_82481_, 0, side.f_82479_);

            // Offset 0.6 toward the camera, with drift widening up to 1.8x and height rising from
            // 0.25 to 1.15 as it rises.
            Vec3 at = base.m_82549_(side.m_82490_(0.6))
                    .m_82549_(fan.m_82490_(n.drift * (1.0 + pop * 0.8)))
                    .m_82520_(0, 0.25 + rise * 0.9, 0);

            // Grows with distance so far numbers stay readable.
            float grow = (float) Math.max(1, Math.pow(cam.m_82554_(at) / 5.0, 0.8));
            // A 48 hit (push 2) seen from 20 blocks (grow about 3.03) is drawn at about 0.097 per
            // font pixel.
            float s = 0.016f * push * kick * grow;

            EmberArenaKinds.Side owner = n.side == 1 ? EmberArenaKinds.Side.RIGHT : EmberArenaKinds.Side.LEFT;
            int ink = n.side < 0 ? 0xF1E6D2 : ArenaInk.bright(owner);
            int rim = n.side < 0 ? 0x2A1E14 : ArenaInk.deep(owner);

            Component text = Component.m_237113_(format(n.amount));
            FormattedCharSequence shown = text.m_7532_();
            // Clamped so the alpha byte cannot spill into the colour bits.
            int a = Mth.m_14045_((int) (alpha * 255), 0, 255);

            pose.m_85836_();
            // The pose stack is camera-relative, so positions are offset by the camera position.
            pose.m_85837_(at.f_82479_ - cam.f_82479_, at.f_82480_ - cam.f_82480_, at.f_82481_ - cam.f_82481_);
            pose.m_252781_(camera.m_253121_());
            // Big hits shake briefly.
            if (push > 1.5f && sinceHit < 4) {
                // Sways up to 4 degrees, decaying to nothing at four ticks.
                pose.m_252781_(Axis.f_252403_.m_252977_((float) Math.sin(sinceHit * 9) * 4f * (float) (1 - sinceHit / 4)));
            }
            // Negative x and y turn the font's downward y into upward world space while it faces
            // the camera.
            pose.m_85841_(-s, -s, s);
            Matrix4f m = pose.m_85850_().m_252922_();

            // Outlined in the rim colour so the number reads against any background.
            font.m_168645_(shown, -font.m_92724_(shown) / 2f, 0, (a << 24) | ink, (a << 24) | rim,
                    m, buf, 15728880);

            if (n.count > 1) {
                FormattedCharSequence tag = Component.m_237113_("×" + n.count).m_7532_();
                pose.m_85836_();
                // Placed just right of the number, raised slightly and drawn at 60% size.
                pose.m_252880_(font.m_92724_(shown) / 2f + 2f, 1.5f, 0f);
                pose.m_85841_(0.6f, 0.6f, 0.6f);
                font.m_168645_(tag, 0, 0, (a << 24) | 0xF1E6D2, (a << 24) | rim,
                        pose.m_85850_().m_252922_(), buf, 15728880);
                pose.m_85849_();
            }

            // Skill name beneath, when it has one.
            if (ArenaInk.named(n.skill)) {
                FormattedCharSequence skill = ArenaInk.skillName(n.skill).m_7532_();
                pose.m_85836_();
                pose.m_252880_(0f, 10f, 0f);
                pose.m_85841_(0.5f, 0.5f, 0.5f);
                font.m_168645_(skill, -font.m_92724_(skill) / 2f, 0, (a << 24) | 0xE8C27A,
                        (a << 24) | 0x1A1208, pose.m_85850_().m_252922_(), buf, 15728880);
                pose.m_85849_();
            }

            pose.m_85849_();
        }
        // Drawn once, after every number has been queued.
        buf.m_109911_();
    }

    /** Compact from ten thousand up: 12.3k. */
    static String format(float amount) {
        // 12345 shows as "12.3k"; below ten thousand the value is rounded, so 9999.6 shows as
        // "10000".
        if (amount >= 10_000) return String.format(Locale.ROOT, "%.1fk", amount / 1000f);
        return String.format(Locale.ROOT, "%.0f", amount);
    }
}
