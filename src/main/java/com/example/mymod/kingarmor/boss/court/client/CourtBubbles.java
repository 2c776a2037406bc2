package com.example.mymod.kingarmor.boss.court.client;

import com.example.mymod.kingarmor.boss.court.CourtBubblePacket;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLivingEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

/**
 * Floating speech bubbles over court characters. Each bubble arrives in a
 * {@link CourtBubblePacket} and is shown for {@code ticks} game ticks.
 *
 * <p>Drawn from {@link RenderLivingEvent.Post} above the entity, turned toward
 * the camera, faded in and out by age and by camera distance, hidden in
 * portrait rendering and with the GUI hidden (except inside the dialogue screen).
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
public final class CourtBubbles {

    private static final float SCALE = 0.036F;

    /**
     * born is the client level's game time at arrival, and ticks is the lifetime measured from it.
     */
    private record Bubble(Component text, int color, int ticks, boolean act, long born) {}

    /** Active bubbles keyed by entity id; expired ones are dropped on tick. */
    private static final Map<Integer, Bubble> BUBBLES = new HashMap<>();

    private CourtBubbles() {
    }

    /**
     * A new bubble for the same entity replaces the old one. Packets that arrive with no level
     * loaded are dropped.
     */
    public static void receive(CourtBubblePacket packet) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) return;
        BUBBLES.put(packet.entityId(), new Bubble(packet.text(), packet.color(),
                packet.ticks(), packet.act(), mc.f_91073_.m_46467_()));
    }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        // With no level, every bubble is discarded so none survive into the next world.
        if (mc.f_91073_ == null) {
            BUBBLES.clear();
            return;
        }
        long now = mc.f_91073_.m_46467_();
        // Drops bubbles older than their lifetime or whose entity id no longer resolves in the
        // level.
        BUBBLES.entrySet().removeIf(e -> now - e.getValue().born > e.getValue().ticks
                || mc.f_91073_.m_6815_(e.getKey()) == null);
    }

    @SubscribeEvent
    public static void render(RenderLivingEvent.Post<?, ?> event) {
        LivingEntity living = event.getEntity();
        Bubble bubble = BUBBLES.get(living.m_19879_());
        Minecraft mc = Minecraft.m_91087_();
        if (bubble == null || mc.f_91073_ == null || CourtPoses.portrait) return;
        if (mc.f_91066_.f_92062_ && !(mc.f_91080_ instanceof CourtDialogueScreen)) return;
        float age = (mc.f_91073_.m_46467_() - bubble.born) + event.getPartialTick();
        if (age < 0 || age > bubble.ticks) return;
        // Fades in over 5 ticks and out over the last 12, times a distance factor (30 - d) / 12,
        // where d is the square root of that value. The factor is 1 up to 18, 0.5 at 24 and 0 from
        // 30.
        float alpha = Mth.m_14036_(age / 5f, 0f, 1f)
                * Mth.m_14036_((bubble.ticks - age) / 12f, 0f, 1f)
                * (float) Mth.m_14008_((30.0 - Math.sqrt(
                living.m_20238_(mc.f_91063_.m_109153_().m_90583_()))) / 12.0, 0.0, 1.0);
        // Nearly invisible bubbles are skipped entirely.
        if (alpha <= 0.02F) return;

        Font font = mc.f_91062_;
        Component text = bubble.act ? bubble.text.m_6881_()
                .m_130938_(s -> s.m_131155_(true)) : bubble.text;
        var lines = font.m_92923_(text, WRAP);
        int width = 0;
        for (var line : lines) width = Math.max(width, font.m_92724_(line));
        // Each wrapped line takes 10 font units, so two lines give innerH = 20.
        int innerH = lines.size() * 10;

        PoseStack pose = event.getPoseStack();
        pose.m_85836_();
        // Starts 0.12 below its resting height and rises over the first 6 ticks. At age 3 the
        // offset is -0.06.
        float rise = age < 6 ? -0.12F * (1f - age / 6f) : 0f;
        pose.m_252880_(0.0F, living.m_20206_() + 0.58F
                + CourtPoses.headroom(living) + rise
                + (living.m_6052_() ? 0.28F : 0.0F), 0.0F); // lift above a shown nameplate
        pose.m_252781_(mc.m_91290_().m_253208_());
        // World units per font pixel; x and y flipped so the text reads upright.
        float scale = -0.036F;
        // Only x and y are mirrored. z keeps its sign so the card faces the camera after the
        // rotation above.
        pose.m_85841_(scale, scale, -scale);
        Matrix4f mat = pose.m_85850_().m_252922_();
        MultiBufferSource buffers = event.getMultiBufferSource();
        int light = 0xF000F0;

        // 5 units of side padding. With innerH 20, top is -26, the first line starts at -22 and
        // the text ends 2 above the bottom.
        float half = width / 2.0F + 5.0F;
        float top = -innerH - 6, bottom = 0.0F;
        float r = -half, rr = half;
        VertexConsumer fill = buffers.m_6299_(RenderType.m_269058_());
        int card = bubble.act ? 0x0B090C : 0x120F15;
        card(fill, mat, r, top, rr, bottom, card, 0.78F * alpha, light);
        quad(fill, mat, r + 2, top, rr - 2, top + 1.2F, bubble.color, 0.85F * alpha, light); // accent bar along the top edge
        // Because y is flipped, bottom + 4 lies below the card, so the pointer aims down at the
        // entity.
        tri(fill, mat, -3.0F, bottom, 3.0F, bottom, 0.0F, bottom + 4.0F, card, 0.78F * alpha, light);

        // Alpha goes in the top byte. At alpha 1 this is 255 << 24, a negative int that is still
        // valid ARGB.
        int ta = (int) (alpha * 255) << 24;
        int color = ta | (bubble.act ? 0xB0A8B6 : 0xF1EADF);
        float y = top + 4.0F;
        for (var line : lines) {
            font.m_272191_(line, -font.m_92724_(line) / 2.0F, y, color, false, mat, buffers,
                    Font.DisplayMode.NORMAL, 0, light);
            y += 10;
        }
        pose.m_85849_();
    }

    /** A flat-shaded card with cut corners, built from three quads: r/rr = the
     *  side edges; the down-pointer is the caller's triangle in the same color. */
    private static void card(VertexConsumer buf, Matrix4f mat, float r, float t,
                             float rr, float b, int rgb, float a, int light) {
        // The four 2x2 corner squares are left unfilled, which gives the cut corners.
        float c = 2.0F; // corner cut
        quad(buf, mat, r + c, t, rr - c, b, rgb, a, light);      // middle column
        quad(buf, mat, r, t + c, r + c, b - c, rgb, a, light);   // left
        quad(buf, mat, rr - c, t + c, rr, b - c, rgb, a, light); // right
    }

    private static void quad(VertexConsumer buf, Matrix4f mat, float l, float t,
                             float r, float b, int rgb, float a, int light) {
        float red = ((rgb >> 16) & 255) / 255f, g = ((rgb >> 8) & 255) / 255f,
                bl = (rgb & 255) / 255f;
        // All vertices sit at z 0.01, so the fill is drawn just off the text plane.
        buf.m_252986_(mat, l, t, 0.01F).m_85950_(red, g, bl, a).m_85969_(light).m_5752_();
        buf.m_252986_(mat, l, b, 0.01F).m_85950_(red, g, bl, a).m_85969_(light).m_5752_();
        buf.m_252986_(mat, r, b, 0.01F).m_85950_(red, g, bl, a).m_85969_(light).m_5752_();
        buf.m_252986_(mat, r, t, 0.01F).m_85950_(red, g, bl, a).m_85969_(light).m_5752_();
    }

    /** Same-color triangle emitted as a degenerate quad (last vertex repeated). */
    private static void tri(VertexConsumer buf, Matrix4f mat, float ax, float ay,
                            float bx, float by, float cx, float cy, int rgb, float a, int light) {
        float red = ((rgb >> 16) & 255) / 255f, g = ((rgb >> 8) & 255) / 255f,
                bl = (rgb & 255) / 255f;
        // The fourth vertex repeats b, so a quad-based buffer draws the triangle a, c, b.
        buf.m_252986_(mat, ax, ay, 0.01F).m_85950_(red, g, bl, a).m_85969_(light).m_5752_();
        buf.m_252986_(mat, cx, cy, 0.01F).m_85950_(red, g, bl, a).m_85969_(light).m_5752_();
        buf.m_252986_(mat, bx, by, 0.01F).m_85950_(red, g, bl, a).m_85969_(light).m_5752_();
        buf.m_252986_(mat, bx, by, 0.01F).m_85950_(red, g, bl, a).m_85969_(light).m_5752_();
    }

    /** Bubble text wrap width in font units. */
    private static final int WRAP = 118;
}
