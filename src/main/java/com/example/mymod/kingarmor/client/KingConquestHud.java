/*
 * Client-side HUD overlay that shows a conquest count as a gold progress rail beside a small
 * crown. It is registered right after the vanilla air overlay. Packets call receive, which stores
 * the latest count, the crowned flag and a timestamp in static state. Each frame, render reads
 * that state and eases the overlay in or out. It then draws vector shapes through HudPainter, adds
 * a short glow when the count has risen, and finally draws the number as text.
 */
package com.example.mymod.kingarmor.client;

import com.example.mymod.client.hud.HudPainter;
import com.example.mymod.networking.KingConquestPacket;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterGuiOverlaysEvent;
import net.minecraftforge.client.gui.overlay.ForgeGui;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class KingConquestHud {

    private static final int ROW = 9;
    private static final float TRACK = 52f;
    private static final int GOLD = 0xF2B24A;
    private static final int PALE = 0xFFF0CC;
    private static final int DIM = 0x6A4A22;
    private static final int DARK = 0;
    private static final int EMBER = 0xE0702A;

    /**
     * Shared between receive and render: the first four are written only by receive, while shown
     * and lastFrame belong to render's per-frame easing.
     */
    private static int count;
    private static boolean crowned;
    private static long changedAt;
    private static int previous;
    private static float shown;
    private static long lastFrame;

    private KingConquestHud() {
    }

    public static void receive(KingConquestPacket packet) {
        // The old count is kept so render can tell whether the count rose. changedAt starts the
        // 0.4 second highlight.
        previous = count;
        count = packet.count();
        crowned = packet.crowned();
        changedAt = System.nanoTime();
    }

    @SubscribeEvent
    public static void register(RegisterGuiOverlaysEvent event) {
        event.registerAbove(VanillaGuiOverlay.AIR_LEVEL.id(), "kings_conquest", KingConquestHud::render);
    }

    private static void render(ForgeGui gui, GuiGraphics graphics, float partialTick, int screenWidth, int screenHeight) {
        Minecraft minecraft = Minecraft.m_91087_();

        long now = System.nanoTime();
        // dt is zero on the first frame and capped at 0.1 s, so a 0.5 s stall advances the fade by
        // only 0.1/0.3 rather than finishing it at once.
        float dt = lastFrame == 0L ? 0f : Mth.m_14036_((now - lastFrame) / 1.0E9f, 0f, 0.1f);
        lastFrame = now;

        boolean show = minecraft.f_91074_ != null
                && !minecraft.f_91066_.f_92062_
                && gui.shouldDrawSurvivalElements()
                && crowned
                && count > 0;
        // Fade in or out over 0.3 seconds
        shown = Mth.m_14036_(shown + (show ? dt : -dt) / 0.3f, 0f, 1f);
        // Returning here, before rightHeight is changed, means a hidden overlay reserves no row on
        // the right-hand stack.
        if (shown <= 0f || minecraft.f_91074_ == null) {
            return;
        }

        // Smoothstep easing of shown, for example 0.25 becomes about 0.156 and 0.5 stays 0.5.
        float fade = shown * shown * (3f - 2f * shown);

        float centre = screenWidth / 2f + 91f;
        float row = screenHeight - gui.rightHeight - 1;
        // Reserves ROW + 1 = 10 pixels so later right-side overlays sit above this row.
        gui.rightHeight += ROW + 1;

        float ageSeconds = (now - changedAt) / 1.0E9f;
        // Only a rise counts: gain drops from 1 to 0 over 0.4 s, so 0.1 s after the packet it is
        // 0.75.
        float gain = count > previous ? Mth.m_14036_(1f - ageSeconds / 0.4f, 0f, 1f) : 0f;

        float crownX = centre - 4.5f;
        float crownY = row + 5.2f;

        HudPainter vector = HudPainter.begin(graphics, false);
        crown(vector, crownX, crownY, fade);

        float railRight = centre - 11f;
        // The rail is 52 px long and ends 11 px left of the crown area.
        float railLeft = railRight - TRACK;
        float y = row + 6.6f;

        vector.line(railLeft, y, railRight, y, 1.2f, DARK, 0.45f * fade);
        vector.line(railLeft, y, railRight, y, 0.5f, DIM, 0.8f * fade);

        // Full at 30. A count of 15 fills half (26 px, growing leftward from railRight), and 45
        // clamps to full.
        float filled = Mth.m_14036_(count / 30.0f, 0f, 1f);
        vector.line(railRight - TRACK * filled, y, railRight, y, 0.8f, GOLD, 0.95f * fade, PALE, 0.95f * fade);

        for (int tier : new int[] {20, 30}) {
            // Tick marks use the same scale, so tier 20 sits about 34.7 px left of railRight. Each
            // tick turns pale once it is reached.
            float tx = railRight - TRACK * tier / 30.0f;
            boolean reached = count >= tier;
            vector.line(tx, y - 1.8f, tx, y + 1.2f, 0.7f, reached ? PALE : DIM, (reached ? 1.0f : 0.8f) * fade);
        }
        vector.end();

        if (gain > 0f) {
            HudPainter glow = HudPainter.begin(graphics, true);
            glow.glow(railRight - TRACK * filled, y, 3.5f, 2.2f, PALE, 0.5f * gain * fade, 0);
            glow.glow(crownX, crownY, 5.0f, 4.0f, EMBER, 0.25f * gain * fade, 0);
            glow.end();
        }

        Font font = minecraft.f_91062_;
        String digits = Integer.toString(count);
        // Alpha follows fade but never goes below 4. It is shifted into the top byte and merged
        // with the low 24 bits of the blended colour.
        int alpha = Math.max(4, (int) (fade * 255)) << 24;
        int colour = HudPainter.blend(GOLD, PALE, gain);
        // Right-aligns the digits 3 px to the left of the rail.
        graphics.m_280056_(font, digits, (int) (railLeft - 3f - font.m_92895_(digits)), (int) row + 1,
                alpha | (colour & 0x00FFFFFF), true);
    }

    /**
     * Draws a shadowed gold band, five spikes that are tallest in the middle, and an ember dot on
     * the band.
     */
    private static void crown(HudPainter vector, float cx, float cy, float fade) {
        vector.line(cx - 4.0f, cy + 2.4f, cx + 4.0f, cy + 2.4f, 2.2f, DARK, 0.4f * fade);
        vector.line(cx - 3.8f, cy + 2.2f, cx + 3.8f, cy + 2.2f, 1.4f, GOLD, fade);

        float[] spike = {-3.4f, -1.7f, 0f, 1.7f, 3.4f};
        float[] tall = {2.0f, 2.8f, 4.2f, 2.8f, 2.0f};
        for (int i = 0; i < spike.length; i++) {
            float sx = cx + spike[i];
            vector.tri(sx - 0.8f, cy + 1.6f, GOLD, fade,
                    sx, cy + 1.6f - tall[i], PALE, fade,
                    sx + 0.8f, cy + 1.6f, GOLD, fade);
        }

        vector.disc(cx, cy + 2.2f, 0.6f, EMBER, fade);
    }
}
