/*
 * Places up to three relic HUD entries in a column stacked upward from the lower left, drawn above
 * the hotbar overlay. Each frame, render calls each renderer's prepare, stacks the visible entries
 * from the bottom with a fixed gap, lifts any that would reach past the hotbar's left edge, and
 * eases each slot's y toward its target through glide. The static fields carry this animation from
 * one frame to the next.
 */
package com.example.mymod.client.hud;

import com.example.mymod.Avalon.client.AvalonHudRenderer;
import com.example.mymod.charm.client.GuardianCharmHudRenderer;
import com.example.mymod.shield.client.KersainHudRenderer;

import java.util.Arrays;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterGuiOverlaysEvent;
import net.minecraftforge.client.gui.overlay.ForgeGui;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The lower-left vertical relic column. Each relic draws itself through its
 * own renderer, while this class handles placement, spacing, and a shared
 * exponential glide as entries move.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT,
        bus = Mod.EventBusSubscriber.Bus.MOD)
public final class RelicCornerHud {
    private static final int LEFT = 12;
    private static final int GAP = 5;
    /**
     * Time constant of the glide: a slot covers about 63% of its remaining distance every 0.09 s.
     */
    private static final float GLIDE_SECONDS = 0.09f;
    private static final int SLOTS = 3;
    /**
     * Indexed by slot: 0 is the charm, 1 Kersain, 2 Avalon.
     */
    private static final float[] shownY = new float[SLOTS];
    private static final boolean[] wasShown = new boolean[SLOTS];
    private static long lastFrame;

    private RelicCornerHud() {
    }

    @SubscribeEvent
    public static void register(RegisterGuiOverlaysEvent event) {
        // Drawn directly above the vanilla hotbar overlay.
        event.registerAbove(VanillaGuiOverlay.HOTBAR.id(), "relic_corner",
                RelicCornerHud::render);
    }

    private static void render(ForgeGui gui, GuiGraphics graphics,
                               float partialTick, int screenWidth, int screenHeight) {
        Minecraft minecraft = Minecraft.m_91087_();
        long now = Util.m_137550_();
        // Seconds since the last frame: 0 on the first frame, and capped at 0.25 s, so one long
        // pause moves an entry at most about 94% of the way.
        float dt = lastFrame == 0L ? 0f
                : Math.min(0.25f, (now - lastFrame) / 1000f);
        lastFrame = now;
        if (minecraft.f_91066_.f_92062_ || minecraft.f_91074_ == null
                || minecraft.f_91080_ != null || minecraft.f_91074_.m_5833_()) {
            // Clearing every slot makes each entry snap to its target when it returns, instead of
            // gliding from a stale position.
            Arrays.fill(wasShown, false);
            return;
        }

        // Left edge of the hotbar, less a small margin; entries reaching past it
        // are lifted to sit above the hotbar.
        int reservedRight = screenWidth / 2 - 91 - 4;
        // Lifted entries sit no lower than this; on a 240-high screen that is y = 178.
        int minimumY = screenHeight - 62;
        float y = screenHeight - 24;

        // Entries stack upward: each prepare result is subtracted from the running y to give the
        // entry's top, and GAP is subtracted before the next entry.
        int avalon = AvalonHudRenderer.prepare(partialTick);
        if (avalon > 0) {
            // On a 320-wide screen reservedRight is 160 − 95 = 65; an entry crossing it is raised
            // to minimumY unless it is already higher.
            float target = LEFT + AvalonHudRenderer.width() > reservedRight ? Math.min(y, minimumY) : y;
            y = glide(2, target - avalon, dt);
            AvalonHudRenderer.draw(graphics, LEFT, y);
            y -= GAP;
        } else {
            wasShown[2] = false;
        }

        int charm = GuardianCharmHudRenderer.prepare(partialTick);
        if (charm > 0) {
            float target = LEFT + GuardianCharmHudRenderer.width() > reservedRight ? Math.min(y, minimumY) : y;
            y = glide(0, target - charm, dt);
            GuardianCharmHudRenderer.draw(graphics, LEFT, y);
            y -= GAP;
        } else {
            wasShown[0] = false;
        }

        int kersain = KersainHudRenderer.prepare(partialTick);
        if (kersain > 0) {
            float target = LEFT + kersain > reservedRight ? Math.min(y, minimumY) : y;
            // The last entry in the column, so y is not advanced; its top is kept at least 4 units
            // below the top of the screen.
            KersainHudRenderer.draw(graphics, LEFT, Math.max(4f, glide(1, target - 44f, dt)));
        } else {
            wasShown[1] = false;
        }
    }

    private static float glide(int slot, float target, float dt) {
        // A slot that was hidden jumps straight to its target.
        if (!wasShown[slot]) {
            wasShown[slot] = true;
            return shownY[slot] = target;
        }
        // At 60 fps, dt ≈ 0.0167 and 1 − e^(−0.185) ≈ 0.17, so each frame closes about 17% of the
        // gap.
        shownY[slot] += (target - shownY[slot])
                * (1f - (float) Math.exp(-dt / GLIDE_SECONDS));
        // Snapping within 0.05 ends the approach instead of leaving it creeping forever.
        if (Math.abs(target - shownY[slot]) < 0.05f) {
            shownY[slot] = target;
        }
        return shownY[slot];
    }
}
