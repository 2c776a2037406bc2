package com.example.mymod.siegebreaker.client;

import com.example.mymod.siegebreaker.SiegebreakerCombat;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterGuiOverlaysEvent;
import net.minecraftforge.client.gui.overlay.ForgeGui;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The 县阵 gauge, drawn on the right above the hunger bar while a
 * Siegebreaker is held. It flashes when the charge crosses 30 and shows
 * a pulsing accent for as long as it stays there.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class SiegebreakerHud
{
    /**
     * shown is the gauge's fade alpha and always stays in 0..1. last is the charge from the most
     * recent frame the weapon was held, so a crossing can be detected. Since flashAt starts at
     * negative infinity, tick - flashAt is infinite and no flash plays before the first crossing.
     */
    private static float shown;
    private static int last;
    private static double flashAt = Double.NEGATIVE_INFINITY;
    /** Wall-clock time of the previous frame, used for the fade. */
    private static long lastFrame;

    private SiegebreakerHud() {}

    @SubscribeEvent
    public static void register(RegisterGuiOverlaysEvent event)
    {
        event.registerAbove(VanillaGuiOverlay.FOOD_LEVEL.id(), "siegebreaker_xianzhen", SiegebreakerHud::render);
    }

    private static void render(ForgeGui gui, GuiGraphics graphics, float partialTick, int width, int height)
    {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || mc.f_91073_ == null)
        {
            return;
        }
        var weapon = mc.f_91074_.m_21205_();
        boolean holding = SiegebreakerClient.holding();

        // Fade animates by wall-clock, not ticks, so it stays smooth under
        // whatever framerate we're at. Flash, though, is read against the
        // world tick.
        long now = System.nanoTime();
        // The first frame gets dt = 0. After that the step is capped at 0.1 s, so a long stall
        // cannot jump the fade. At 4/s the gauge fades in over 0.25 s; at 2/s it fades out over
        // 0.5 s.
        float dt = lastFrame == 0L ? 0F : Math.min(0.1F, (now - lastFrame) / 1_000_000_000F);
        lastFrame = now;
        shown = Mth.m_14036_(shown + (holding ? 4F : -2F) * dt, 0F, 1F);

        if (holding)
        {
            int rage = SiegebreakerCombat.xianzhen(weapon);
            double tick = mc.f_91073_.m_46467_() + partialTick;
            // Only a rising crossing starts a flash, so holding at 30 or more never restarts it.
            // last is updated only while holding. Putting the weapon away and drawing it again at
            // 30+ therefore does not flash.
            if (rage >= 30 && last < 30)
            {
                flashAt = tick;
            }
            last = rage;
        }

        // A nearly faded gauge stops drawing here and no longer claims a row in the column.
        if (shown <= 0.02F || mc.f_91066_.f_92062_ || mc.f_91074_.m_5833_())
        {
            return;
        }

        // Claim a slot in the right-hand column and bump rightHeight so
        // anything drawn after us stacks above the gauge.
        int barWidth = 80;
        // The outer frame spans barX to barX + 81, so its right edge lands on width / 2 + 91.
        int barX = width / 2 + 91 - 1 - barWidth;
        int barY = height - gui.rightHeight;
        // One 9 px row plus a 1 px gap.
        gui.rightHeight += 9 + 1;

        // This passes last, not a fresh reading, so a gauge fading out after the weapon is put
        // away keeps its final charge.
        draw(graphics, barX, barY + 1, last, shown, mc.f_91073_.m_46467_() + partialTick);
    }

    private static int argb(float alpha, int rgb)
    {
        // Alpha is clamped before scaling, so 0.5 gives 127 in the top byte. << binds tighter than
        // &, and & tighter than |, so rgb is masked to 24 bits and then joined.
        return (int) (Mth.m_14036_(alpha, 0F, 1F) * 255F) << 24 | rgb & 0xFFFFFF;
    }

    private static void draw(GuiGraphics graphics, int x, int y, int value, float alpha, double tick)
    {
        // Ten slots of 8 px (7 filled plus a 1 px gap) make 80 px. Each slot holds 10 charge, so
        // the gauge is full at 100.
        final int pieceWidth = 8;
        final int slots = 10;
        final int h = 7;
        boolean locked = value >= 30;

        // The outer frame reaches one pixel past the interior on every side.
        graphics.m_280509_(x, y - 1, x + pieceWidth * slots + 1, y + h + 1, argb(alpha, 0x1C1E22));
        graphics.m_280509_(x + 1, y, x + pieceWidth * slots, y + h, argb(alpha, 0x0B0C0E));

        for (int slot = 0; slot < slots; slot++)
        {
            int left = x + 1 + slot * pieceWidth;
            // This is the slot's fill fraction. With value 35, slots 0 to 2 get 1, slot 3 gets
            // 0.5, and slots 4 and up get 0.
            float backdrop = Mth.m_14036_((value - slot * 10) / 10F, 0F, 1F);

            // A drained slot still reads as a gauge rather than a blank.
            graphics.m_280509_(left, y, left + pieceWidth - 1, y + h, argb(alpha, 0x2A2C31));
            graphics.m_280509_(left, y, left + pieceWidth - 1, y + 1, argb(alpha, 0x383B42));
            graphics.m_280509_(left, y + h - 1, left + pieceWidth - 1, y + h, argb(alpha, 0x1E2024));

            if (backdrop > 0F)
            {
                // Any partial fill is at least 1 px wide. A fraction of 0.5 gives round(3.5) = 4
                // px.
                int inner = Math.max(1, Math.round((pieceWidth - 1) * backdrop));
                int fill = 0xC23A1A;
                int brightTop = 0xFF8A4A;
                int shadeBottom = 0x7E2010;
                graphics.m_280509_(left, y, left + inner, y + h, argb(alpha, fill));
                graphics.m_280509_(left, y, left + inner, y + 2, argb(alpha, brightTop));
                graphics.m_280509_(left, y + h - 2, left + inner, y + h, argb(alpha, shadeBottom));
                // The highlight appears only in completely filled slots.
                if (backdrop >= 1F)
                {
                    graphics.m_280509_(left + 1, y + 2, left + 3, y + 2 + 1, argb(alpha * 0.8F, 0xFFD0A0));
                }
            }
        }

        // Hairline marking the 30 threshold, lit once it is reached.
        int capX = x + 1 + pieceWidth * 3 - 1;
        // capX is x + 24, the gap column after slot 2, where 30 charge ends.
        graphics.m_280509_(capX, y - 1, capX + 1, y + h + 1, argb(alpha, locked ? 0xE2B650 : 0x5E5034));

        // The flash lasts 12 ticks and fades linearly. Its sweep spans up to value * 0.8 px,
        // capped at 80; value 30 gives a 24 px sweep. The streak's right edge is kept inside the
        // interior.
        double flash = tick - flashAt;
        if (flash >= 0 && flash < 12)
        {
            float faded = (float) (1.0 - flash / 12.0);
            int span = (int) ((flash / 12.0) * Math.min(pieceWidth * slots, value * 0.8));
            int left = x + 1 + span;
            graphics.m_280509_(left, y, Math.min(x + pieceWidth * slots, left + 3), y + h, argb(alpha * faded, 0xFFE6B0));
        }

        if (locked)
        {
            // pulse swings between 0.1 and 1.0, repeating about every 35 ticks (2π / 0.18).
            float pulse = (float) (0.55 + 0.45 * Math.sin(tick * 0.18));
            // The accent sits in the two pixels left of the frame.
            graphics.m_280509_(x - 3, y + 2, x - 1, y + h - 2, argb(alpha * pulse, 0xE2B650));
        }
    }
}
