/*
 * Draws the Iron Cavalry HUD each frame while the client state is active, reading the charge,
 * running and wind-up flags from ClientIronCavalryState and the ride age from KingCavalryFx. The
 * overlay is registered on the mod bus, while the nested listener on the Forge bus hides the
 * vanilla mount health overlay during the same state. The ribbon, ring and ride bar are drawn
 * through one HudPainter pass, and the text labels are drawn after that pass ends. Each frame the
 * overlay reserves its own height by raising both of Forge's stacking heights.
 */
package com.example.mymod.kingarmor.relic.client;

import com.example.mymod.client.hud.HudPainter;
import com.example.mymod.kingarmor.boss.client.KingCavalryFx;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterGuiOverlaysEvent;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.client.gui.overlay.ForgeGui;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The Iron Cavalry HUD, stacked above the other status bars via Forge's
 * {@code leftHeight}/{@code rightHeight}. The vanilla mount health bar is hidden while active.
 *
 * <p>A charge ring sits between the sweep and stomp labels, glowing when ready or winding up; a
 * thin bar below shrinks as the ride goes on.</p>
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT,
        bus = Mod.EventBusSubscriber.Bus.MOD)
public final class IronCavalryHud {
    private static final int GOLD = 0xF0C45A;
    private static final int GOLD_DIM = 0x8A6A2E;
    private static final int WHITE = 0xFFF4D8;
    private static final int AMBER = 0xE0782A;
    private static final int NIGHT = 0x15110C;
    private static final int GREY = 0x6F665A;

    private IronCavalryHud() {
    }

    @SubscribeEvent
    public static void register(RegisterGuiOverlaysEvent event) {
        // Places the overlay in Forge's order directly above the vanilla air level overlay, so it
        // runs after the status bars that fill leftHeight and rightHeight.
        event.registerAbove(VanillaGuiOverlay.AIR_LEVEL.id(), "iron_cavalry", IronCavalryHud::render);
    }

    @Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
    public static final class MountHealth {
        private MountHealth() {
        }

        @SubscribeEvent
        public static void hide(RenderGuiOverlayEvent.Pre event) {
            if (event.getOverlay() == VanillaGuiOverlay.MOUNT_HEALTH.type()
                    && ClientIronCavalryState.isActive()) {
                event.setCanceled(true);
            }
        }
    }

    private static void render(ForgeGui gui, GuiGraphics graphics,
                               float partialTick, int width, int height) {
        Minecraft minecraft = Minecraft.m_91087_();
        // Draws nothing without a local player, while that options flag is set, or outside the
        // Iron Cavalry state.
        if (minecraft.f_91074_ == null || minecraft.f_91066_.f_92062_
                || !ClientIronCavalryState.isActive()) {
            return;
        }

        // The ribbon's bottom sits 4 pixels above the taller of the two stacks, and its top sits
        // 26 pixels higher. For example, with height 240, leftHeight 49 and rightHeight 39: base
        // is 187, top is 161, and both heights become 81.
        int base = height - Math.max(gui.leftHeight, gui.rightHeight) - 4;
        int top = base - 26;
        gui.leftHeight = gui.rightHeight = height - top + 2; // stack the next ribbon above

        float center = width / 2.0f;
        // Adding the partial tick to the game time keeps the pulse and rotation smooth between
        // ticks. Without a level the clock stays at 0, so nothing animates.
        float clock = minecraft.f_91073_ == null
                ? 0f : minecraft.f_91073_.m_46467_() + partialTick;
        float charge = ClientIronCavalryState.chargeProgress();
        // chargeProgress is capped at 1, so the ring counts as ready only at a full charge that is
        // also in the running phase.
        boolean ready = charge >= 1.0f && ClientIronCavalryState.isRunning();
        boolean windup = ClientIronCavalryState.isWindingUp();
        double rideAge = KingCavalryFx.rideAge(minecraft.f_91074_, partialTick);

        HudPainter paint = HudPainter.begin(graphics, false);

        // Background ribbon with a gold top edge fading out to both sides.
        paint.ribbon(center - 94.0f, top + 2, center + 94.0f, base - 2, 3.0f,
                NIGHT, 0.6f, 0.6f);
        paint.line(center - 82.0f, top + 1, center, top + 1, 0.7f, GOLD, 0.0f, GOLD, 0.7f);
        paint.line(center, top + 1, center + 82.0f, top + 1, 0.7f, GOLD, 0.7f, GOLD, 0.0f);

        // Charge ring between the two labels.
        float cx = center;
        float cy = top + 11;
        // Since the sine stays within -1 to 1, the pulse swings between 0.5 and 1.0. It scales the
        // ready glow's alpha between 0.15 and 0.3.
        float pulse = ready ? 0.75f + 0.25f * Mth.m_14031_(clock * 0.25f) : 0.0f;
        int arcColor = windup ? WHITE : (ready ? GOLD : GOLD_DIM);
        if (ready || windup) {
            paint.glow(cx, cy, 13.0f, windup ? WHITE : GOLD, windup ? 0.45f : 0.3f * pulse);
        }
        paint.circle(cx, cy, 8.5f, 0.8f, GREY, 0.55f);
        if (charge > 0.0f) {
            // The arc starts at -π/2 and sweeps charge times a full turn, so a charge of 0.5 draws
            // half the ring.
            paint.ring(cx, cy, 8.5f, 1.6f, -Math.PI / 2,
                    -Math.PI / 2 + (float) (Math.PI * 2) * charge, ready ? GOLD : GOLD_DIM, 0.95f);
        }
        paint.disc(cx, cy, 3.6f, arcColor, 0.95f);
        // Eight rays are spaced π/4 apart and alternate between long (6.6) and short (5.8). When
        // ready, they turn 0.02 radians per game tick.
        for (int i = 0; i < 8; i++) { // rays around the core, turning once ready
            double a = i * Math.PI / 4 + (ready ? clock * 0.02 : 0.0);
            paint.radial(cx, cy, a, 4.6f, i % 2 == 0 ? 6.6f : 5.8f, 0.8f,
                    arcColor, ready || windup ? 0.9f : 0.5f);
        }

        if (rideAge >= 0) {
            // The bar starts at 82 pixels each side of centre and shrinks linearly to nothing at a
            // ride age of 400. At age 100, healing is 0.75 and each half is 61.5 pixels. Below
            // 0.06 the bar turns amber.
            float healing = (float) Mth.m_14008_(1.0 - rideAge / 400.0, 0.0, 1.0);
            float by = base - 3;
            paint.rect(center - 82.0f, by, center + 82.0f, by + 1.2f, 0x000000, 0.45f);
            paint.rect(center - 82.0f * healing, by, center + 82.0f * healing, by + 1.2f,
                    healing < 0.06f ? AMBER : GOLD, 0.85f);
            paint.diamond(center - 82.0f * healing, by + 0.6f, 1.8f, WHITE, 0.8f);
            paint.diamond(center + 82.0f * healing, by + 0.6f, 1.8f, WHITE, 0.8f);
        }
        paint.end();

        // Labels on either side of the ring.
        Font font = minecraft.f_91062_;
        // Text colours carry an opaque alpha byte, while the painter calls take RGB with a
        // separate alpha argument.
        int color = windup ? 0xFF8C826F : (ready ? 0xFFF6E3B0 : 0xFF9C9282);
        MutableComponent left = Component.m_237115_("hud.fantasyweapons.iron_cavalry.sweep");
        MutableComponent right = Component.m_237115_("hud.fantasyweapons.iron_cavalry.stomp");
        // The sweep label is right-aligned by subtracting its width, so it ends 16 pixels left of
        // centre. The stomp label starts 16 pixels right of centre, which leaves room for the
        // ring.
        graphics.m_280614_(font, left, (int) (center - 16.0f - font.m_92852_(left)), top + 7, color, true);
        graphics.m_280614_(font, right, (int) (center + 16.0f), top + 7, color, true);
    }
}
