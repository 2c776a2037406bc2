/*
 * Draws, on the client, an extra plate over a player's name tag whenever the tag text carries a
 * divine title, and removes that title from the tag itself. onNameTag finds the title, strips it,
 * checks visibility, records in SEEN the tick the player was first seen, and hands render the
 * elapsed seconds, the current tick count and a per-entity phase. render lays out the plate and
 * draws the backdrop into TEXT, then the underline and emblem through DivineEmblem's buffers, then
 * the letters back into TEXT. Each stage is flushed before the next one is buffered. habit
 * computes a time-driven highlight that underline and letters both read.
 */
package com.example.mymod.title.client;

import com.example.mymod.title.DivineTitle;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextColor;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderNameTagEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

/**
 * Draws a player's divine title as an animated plate above the name tag: a backdrop, the
 * title's emblem, an underline with a per-title animation and the title letters in their
 * ink colors. The title itself is stripped from the vanilla name tag.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons",
        bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class DivineNameplate {

    /**
     * Added to the value from player.m_278726_() in render's translate, so the plate sits this far
     * above it.
     */
    private static final float LIFT = 0.27F;
    /**
     * Passed to DivineEmblem.draw as the emblem size. It also sets the layout: the backdrop starts
     * at textStart + EMBLEM - 1 and the title at textStart + 2 * EMBLEM + GAP.
     */
    static final float EMBLEM = 6.5F;
    /** Gap between emblem and title. */
    static final float GAP = 3.0F;
    /** First-sight tick per entity, used for the entrance animation. */
    private static final Map<Entity, Double> SEEN = new WeakHashMap<>();
    /** Own buffer source: the title is drawn into it and flushed onto the stack immediately. */
    private static final MultiBufferSource.BufferSource TEXT =
            MultiBufferSource.m_109898_(new BufferBuilder(256));

    /**
     * Not instantiable; all members are static.
     */
    private DivineNameplate() {
    }

    @SubscribeEvent
    public static void onNameTag(RenderNameTagEvent event) {
        // Only player tags are handled; other entities keep their tag untouched.
        if (!(event.getEntity() instanceof Player player)) {
            return;
        }
        Component content = event.getContent();
        // A null result means the content carries no known title, so the tag is left exactly as
        // the event supplied it.
        DivineTitle title = DivineTitle.find(content);
        if (title == null) {
            return;
        }
        event.setContent(title.strip(content)); // title stripped even behind walls

        if (!visible(player)) {
            // Dropping the entry makes the next visible frame record a new birth tick, so the
            // entrance animation replays after the player was out of sight.
            SEEN.remove(player);
            return;
        }
        double now = ticks();
        // computeIfAbsent keeps the first tick, so now - birth starts at 0 and dividing by 20
        // gives seconds. For example, first seen at tick 1000 and now at 1012 gives 0.6 s, the
        // point where appear's input reaches 1.
        double birth = SEEN.computeIfAbsent(player, entity -> now);
        // For non-negative ids the phase is one of seven offsets from 0 to 138 ticks, which shifts
        // the WATCHER cycle and the emblem animation between players.
        render(title, player, event.getPoseStack(), event.getPackedLight(),
                (now - birth) / 20.0, now, (player.m_19879_() % 7) * 23.0);
    }

    /** Whether the custom plate should be drawn for this player. */
    private static boolean visible(Player player) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (!Minecraft.m_91404_() || minecraft.f_91074_ == null
                || player == minecraft.m_91288_()) {
            return false; // names hidden, no local player, or the camera entity itself
        }
        if (player.m_20177_(minecraft.f_91074_) || player.m_20160_()) {
            return false; // invisible to the local player, or carrying passengers
        }
        // The result is compared against range * range, so it is treated as a squared distance: 64
        // becomes 4096 and 32 becomes 1024.
        double distance = minecraft.m_91290_().m_114471_(player);
        float range = player.m_20163_() ? 32.0F : 64.0F; // sneaking renders shorter
        return distance < range * range;
    }

    /**
     * Adds the level's tick count and Minecraft's fractional value to give a continuous time; it
     * returns 0.0 when no level is loaded.
     */
    private static double ticks() {
        Minecraft minecraft = Minecraft.m_91087_();
        return minecraft.f_91073_ == null ? 0.0 : (double) minecraft.f_91073_.m_46467_() + minecraft.m_91296_();
    }

    private static void render(DivineTitle title, Player player, PoseStack stack,
                               int packedLight, double seconds, double ticks, double phase) {
        Minecraft minecraft = Minecraft.m_91087_();
        Font font = minecraft.f_91062_;
        // Split into code points so that every glyph, including ones outside the basic plane, can
        // be measured, colored and drawn on its own.
        int[] letters = Component.m_237115_(title.nameKey()).getString().codePoints().toArray();
        boolean sneaking = player.m_20163_();
        float[] widths = new float[letters.length];
        float width = 0.0F;
        for (int i = 0; i < letters.length; i++) {
            // Measured with the same style that letters uses when drawing, so the summed widths
            // match the drawn advance.
            widths[i] = font.m_92852_(Component.m_237113_(new String(letters, i, 1))
                    .m_130948_(Style.f_131099_.m_131136_(true)));
            width += widths[i];
        }
        // Plate centered on the name tag: emblem on the left, then the gap, then the title.
        float totalWidth = 16.0F + width;
        // Centers the plate on the origin. With a width of 40, totalWidth is 56 and textStart is
        // -28. lineStart is then -28 + 13 + 3 = -12, and the title ends at 28. The constant 16
        // equals 2 * EMBLEM + GAP.
        float textStart = -totalWidth / 2.0F;
        float lineStart = textStart + 2.0F * EMBLEM + GAP;
        // smooth receives seconds / 0.6, so its argument reaches 1 at 0.6 s. Underline length,
        // emblem alpha and spark alpha all scale by appear.
        float appear = DivineEmblem.smooth((float) (seconds / 0.6));
        float boost = sneaking ? 0.5F : 1.0F; // sneaking dims the plate

        // Paired with the pop at the end of render, so the translate, rotation and scale only
        // affect this plate.
        stack.m_85836_();
        stack.m_85837_(0.0, player.m_278726_() + LIFT, 0.0);
        stack.m_252781_(minecraft.m_91290_().m_253208_());
        // The negative x and y factors flip the axes so that font coordinates, where y grows
        // downward, come out upright. One font unit is 0.025 world units.
        stack.m_85841_(-0.025F, -0.025F, 0.025F);
        Matrix4f pose = stack.m_85850_().m_252922_();

        // The options value, read with 0.25 as the argument, is scaled to an alpha from 0 to 255
        // for the black backdrop.
        int background = (int) (minecraft.f_91066_.m_92141_(0.25F) * 255.0F);
        // Backdrop behind emblem and title; its render type depends on sneaking.
        RenderType backdrop = sneaking ? RenderType.m_269058_() : RenderType.m_269508_();
        // One quad spanning x from textStart + EMBLEM - 1 to the title's end + 1 and y from -1 to
        // 10, lit with the tag's packed light.
        VertexConsumer plate = TEXT.m_6299_(backdrop);
        plate.m_252986_(pose, textStart + EMBLEM - 1.0F, -1.0F, 0.0F)
                .m_6122_(0, 0, 0, background).m_85969_(packedLight).m_5752_();
        plate.m_252986_(pose, textStart + EMBLEM - 1.0F, 10.0F, 0.0F)
                .m_6122_(0, 0, 0, background).m_85969_(packedLight).m_5752_();
        plate.m_252986_(pose, textStart + totalWidth + 1.0F, 10.0F, 0.0F)
                .m_6122_(0, 0, 0, background).m_85969_(packedLight).m_5752_();
        plate.m_252986_(pose, textStart + totalWidth + 1.0F, -1.0F, 0.0F)
                .m_6122_(0, 0, 0, background).m_85969_(packedLight).m_5752_();
        // Draws the backdrop now so that it is already on screen before the underline, emblem and
        // letters are drawn.
        TEXT.m_109911_();

        // Computed once per frame so that the underline cursor and the lit letters use the same
        // position and strength.
        Habit habit = habit(title, ticks, phase, width);
        underline(title, pose, lineStart, width, ticks, appear, boost, habit);
        DivineEmblem.draw(title, pose, textStart + EMBLEM, 4.0F, EMBLEM,
                ticks, phase, boost * appear);
        DivineEmblem.flush();

        // When not sneaking, the letters are drawn twice: a see-through pass at alpha 0.32, then a
        // normal pass at full alpha with the fixed light value. When sneaking, only the normal
        // pass runs, at half alpha and with the entity's light.
        if (!sneaking) {
            letters(title, font, pose, letters, widths, lineStart, width, habit,
                    Font.DisplayMode.SEE_THROUGH, 0.32F, packedLight);
        }
        letters(title, font, pose, letters, widths, lineStart, width, habit,
                Font.DisplayMode.NORMAL, boost, sneaking ? packedLight : 0xF000F0);
        TEXT.m_109911_();
        stack.m_85849_();
    }

    /** Position (0..1 along the title) and strength of a title's periodic highlight. */
    private record Habit(float at, float strength) {
        /**
         * An at of -1 marks no highlight; callers test at >= 0.
         */
        static final Habit NONE = new Habit(-1.0F, 0.0F);
    }

    private static Habit habit(DivineTitle title, double ticks, double phase, float textWidth) {
        switch (title) {
            case WATCHER -> {
                // 8 s cycle: after 0.5 s a light sweeps the letters for 1.5 s, holds until
                // 2.2 s and has faded out by 3.4 s.
                double cycle = Mth.m_14109_(ticks + phase, 160.0) / 20.0;
                // Example: ticks + phase wrapping to 70 gives 3.5 s, so there is no highlight.
                // Wrapping to 40 gives 2.0 s, so at = smooth(1.0) and fade = 1.
                if (cycle < 0.5 || cycle > 3.4) {
                    return Habit.NONE;
                }
                float at = DivineEmblem.smooth((float) ((cycle - 0.5) / 1.5));
                float fade = cycle < 2.2 ? 1.0F : 1.0F - DivineEmblem.smooth((float) ((cycle - 2.2) / 1.2));
                return new Habit(at, fade);
            }
            case MOTHER -> {
                // 60-tick cycle: a sweep over the first 12 ticks, then a second, weaker full
                // sweep from tick 12 to 26, then rest.
                double cycle = Mth.m_14109_(ticks, 60.0);
                // MOTHER ignores phase, so every player pulses together. The first sweep only
                // reaches 12 / 14 ≈ 0.857 before the second sweep restarts it from 0.
                boolean panic = cycle >= 12.0 && cycle < 26.0;
                double effective = panic ? cycle - 12.0 : cycle;
                // Example: cycle 20 is in the second sweep, so effective is 8, at is about 0.571
                // and strength is 0.7. Cycle 30 gives effective 30, which means rest.
                if (effective > 14.0) {
                    return Habit.NONE;
                }
                float at = (float) (effective / 14.0);
                return new Habit(at, panic ? 0.7F : 1.0F);
            }
            default -> {
                return Habit.NONE;
            }
        }
    }

    private static void underline(DivineTitle title, Matrix4f pose, float lineStart,
                                  float textWidth, double ticks, float appear, float boost,
                                  Habit habit) {
        VertexConsumer flat = DivineEmblem.BUFFERS.m_6299_(DivineEmblem.FLAT);
        float v0 = 9.3F;
        float v1 = 9.8F;
        // The line grows from lineStart to its full width as appear rises.
        float lineEnd = lineStart + textWidth * appear;
        switch (title) {
            case WATCHER -> {
                DivineEmblem.quad(flat, pose, lineStart, v0, lineEnd, v1, DivineEmblem.WATCHER_VIOLET, 0.5F * boost);
                if (habit.at() >= 0.0F) {
                    float x = lineStart + textWidth * habit.at();
                    DivineEmblem.quad(flat, pose, x - 0.3F, -0.6F, x + 0.3F, 8.6F,
                            0xF1EAFF, 0.85F * habit.strength() * boost); // vertical cursor
                    DivineEmblem.soft(DivineEmblem.BUFFERS.m_6299_(DivineEmblem.GLOW), pose,
                            x, 4.0F, 4.5F, DivineEmblem.WATCHER_VIOLET, 0.22F * habit.strength() * boost);
                }
            }
            case MOTHER -> {
                DivineEmblem.quad(flat, pose, lineStart, v0, lineEnd, v1, DivineEmblem.MOTHER_LINE, 0.6F * boost);
                float center = (v0 + v1) * 0.5F;
                float leafY = -0.6F + (float) Math.sin(ticks * 0.05) * 0.12F;
                float leaf = 3.2F * appear;
                // flare climbs from 0 to the strength as at goes from 0.85 to 1. For example, at
                // 0.925 with strength 1 gives 0.5, which mixes the sprout color 25% toward white.
                float flare = habit.at() > 0.85F
                        ? (habit.at() - 0.85F) / 0.15F * habit.strength() : 0.0F;
                DivineEmblem.leaf(flat, pose, lineEnd, center, leafY, leaf, 1.5F,
                        DivineEmblem.mix(DivineEmblem.MOTHER_SPROUT, 0xFFFFFF, flare * 0.5F), boost);
                // The trailing bar and glow wait until appear reaches 1, so they never run ahead
                // of the still-growing line.
                if (habit.at() >= 0.0F && appear >= 1.0F) {
                    float x = lineStart + textWidth * habit.at();
                    // Short trailing bar ending at the highlight.
                    DivineEmblem.bar(flat, pose, Math.max(lineStart, x - 6.0F), v0 - 0.15F,
                            x, v1 + 0.15F, DivineEmblem.MOTHER_SAP, 0.0F, 0.95F * habit.strength() * boost);
                    DivineEmblem.soft(DivineEmblem.BUFFERS.m_6299_(DivineEmblem.GLOW), pose,
                            x, (v0 + v1) * 0.5F, 2.4F, DivineEmblem.MOTHER_SAP, 0.45F * habit.strength() * boost);
                }
            }
            case FATHER -> {
                // Two gaps travel along the line, half a width apart.
                float scale = textWidth;
                // state advances 0.06 units per tick, and Mth.m_14109_ wraps both gap positions
                // against scale. Example: width 40 at tick 100 gives a = 6 and b = 26, so the
                // dashes are 0–5.35, 6.65–25.35 and 26.65–40.
                double state = ticks * 0.06;
                float a = (float) Mth.m_14109_(state, scale);
                float b = (float) Mth.m_14109_(state + scale * 0.5, scale);
                float lo = Math.min(a, b);
                float hi = Math.max(a, b);
                float gap = 1.3F;
                float[][] dashes = {{0.0F, lo - gap * 0.5F},
                        {lo + gap * 0.5F, hi - gap * 0.5F},
                        {hi + gap * 0.5F, scale}};
                for (float[] dash : dashes) {
                    // Each dash is clipped to the visible part of the line. Dashes left empty or
                    // reversed, such as a first dash when a gap sits near 0, are skipped.
                    float val0 = Math.max(0.0F, dash[0]);
                    float val1 = Math.min(textWidth * appear, dash[1]);
                    if (val1 > val0) {
                        DivineEmblem.quad(flat, pose, lineStart + val0, v0,
                                lineStart + val1, v1, DivineEmblem.FATHER_GOLD, 0.8F * boost);
                    }
                }
            }
            case PERFECT -> {
                // The PERFECT line grows outward from the center, with a rhombus marking each
                // current end.
                float center = lineStart + textWidth * 0.5F;
                float half = textWidth * 0.5F * appear;
                float line = (v0 + v1) * 0.5F;
                DivineEmblem.quad(flat, pose, center - half, v0 + 0.05F, center + half, v1 - 0.05F,
                        DivineEmblem.ASH, 0.7F * boost);
                DivineEmblem.rhombus(flat, pose, center - half, line, 1.0F, 1.4F, DivineEmblem.ASH, 0.95F * boost);
                DivineEmblem.rhombus(flat, pose, center + half, line, 1.0F, 1.4F, DivineEmblem.ASH, 0.95F * boost);
                // four sparks rising above the title
                for (int i = 0; i < 4; i++) {
                    // Each spark has a 52-tick life, and sparks are offset by 19 ticks. k counts
                    // finished lives, and life is the fraction of the current one.
                    double t = (ticks + i * 19.0) / 52.0;
                    long k = (long) Math.floor(t);
                    float life = (float) (t - k);
                    // x and drift hash k together with i, so a spark stays on one path for a whole
                    // life and takes a new one on the next.
                    float x = lineStart + textWidth * hash(k * 7L + i * 131);
                    float drop = (hash(k * 13L + i * 17) - 0.5F) * 3.0F * life;
                    float y = -1.2F - life * 7.0F;
                    DivineEmblem.quad(flat, pose, x + drop - 0.35F, y - 0.35F,
                            x + drop + 0.35F, y + 0.35F, DivineEmblem.ASH,
                            0.7F * Mth.m_14031_(life * 3.1415927F) * boost * appear);
                }
            }
            default -> {
            }
        }
    }

    private static void letters(DivineTitle title, Font font, Matrix4f pose, int[] letters,
                                float[] widths, float lineStart, float textWidth, Habit habit,
                                Font.DisplayMode mode, float boost, int packedLight) {
        float x = lineStart;
        for (int i = 0; i < letters.length; i++) {
            int color = title.inkAt(i, letters.length);
            if (title == DivineTitle.WATCHER && habit.at() >= 0.0F) {
                // Gives the letter's center as a fraction of the title width. The max with 1 keeps
                // an empty width from dividing by zero.
                float letter = (x - lineStart + widths[i] * 0.5F) / Math.max(1.0F, textWidth);
                float dist = habit.at() - letter;
                // A letter more than 0.08 ahead of the cursor stays dark. Behind the cursor, the
                // light fades out over 0.625. Example: cursor at 0.5 and letter at 0.2 give dist
                // 0.3 and lit 0.52.
                float lit = dist < -0.08F ? 0.0F : Mth.m_14036_(1.0F - dist * 1.6F, 0.0F, 1.0F);
                color = DivineEmblem.mix(color, 0xFFFFFF, lit * habit.strength() * 0.85F);
            }
            Component glyph = Component.m_237113_(new String(letters, i, 1))
                    .m_130948_(Style.f_131099_.m_131136_(true)
                            .m_131148_(TextColor.m_131266_(color)));
            // Example: a boost of 0.32 gives alpha 82. The result never falls below 4.
            int alpha = Mth.m_14045_(Math.round(boost * 255.0F), 4, 255);
            // The alpha goes into the top byte of the color. Drawing into TEXT leaves the glyphs
            // for the flush after both passes.
            font.m_272077_(glyph, x, 0.0F, (alpha << 24) | color, false, pose,
                    TEXT, mode, 0, packedLight);
            x += widths[i];
        }
    }

    /** Deterministic hash of a cycle index to [0, 1). */
    private static float hash(long key) {
        // Multiplies and xor-shifts the key so that nearby keys give unrelated bits.
        long z = key * 0x9E3779B97F4A7C15L + 0x632BE59BD9B4E019L;
        z = (z ^ (z >>> 29)) * 0xBF58476D1CE4E5B9L;
        // Keeping 24 bits means a float holds every value exactly, so dividing by 2^24 never
        // rounds up to 1.0.
        return ((z ^ (z >>> 32)) & 0xFFFFFF) / (float) 0x1000000;
    }
}
