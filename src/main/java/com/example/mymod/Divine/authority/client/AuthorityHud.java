package com.example.mymod.Divine.authority.client;

import com.example.mymod.Divine.GodformHandler;
import com.example.mymod.Divine.authority.AuthorityRules;
import com.example.mymod.Divine.authority.AuthorityStatePacket;
import com.example.mymod.client.Comfort;
import com.example.mymod.client.hud.HudPainter;
import com.example.mymod.prototype.usurper.client.ColossusLifeHud;

import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterGuiOverlaysEvent;
import net.minecraftforge.client.gui.overlay.ForgeGui;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** One ring in the right-hand HUD column above the air bubbles: it starts at
 *  screenHeight - gui.rightHeight and consumes one row of that space. It is skipped while the
 *  colossus life HUD replaces the player rows. The ring shows the owner's state: remaining
 *  duration while active, filling progress while cooling down, a pulsing glow when ready, and a
 *  short red flash on a rejection. The path's glyph sits inside. A second overlay paints
 *  Perfect's whiteout above everything else. */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class AuthorityHud {

    private AuthorityHud() {}

    /**
     * These are RGB values with no alpha. Alpha is always passed to the painter separately.
     */
    private static final int GOLD = 0xF2DCA6;
    private static final int DIM = 0x7D6E52;
    private static final int WHITE = 0xFFF4D6;
    private static final int RED = 0xFF5A48;
    private static final int BACK = 0x14110C; // soft backdrop colour

    @SubscribeEvent
    public static void register(RegisterGuiOverlaysEvent event) {
        event.registerAbove(VanillaGuiOverlay.AIR_LEVEL.id(), "godform_authority", AuthorityHud::render);
        // The whiteout draws above every other overlay.
        event.registerAboveAll("godform_whiteout", AuthorityHud::whiteout);
    }

    private static void render(ForgeGui gui, GuiGraphics g, float partialTick, int screenWidth, int screenHeight) {
        Minecraft mc = Minecraft.m_91087_();
        LocalPlayer player = mc.f_91074_;
        // Returning before rightHeight changes leaves the column untouched for overlays stacked
        // above.
        if (player == null || mc.f_91066_.f_92062_ || !gui.shouldDrawSurvivalElements()) return;
        if (!GodformHandler.isGodified(player) || !GodformHandler.hasDivineSet(player)) return;
        if (ColossusLifeHud.replacesPlayerRows()) return;
        Optional<AuthorityStatePacket> owner = ClientAuthority.ownerState();
        if (owner.isEmpty() || !AuthorityRules.validPath(owner.get().path())) return;
        AuthorityStatePacket state = owner.get();

        // Take one row of the right-hand HUD column.
        int rowTop = screenHeight - gui.rightHeight;
        // Each drawn frame claims 18 px, so later right-column overlays stack above the ring.
        gui.rightHeight += 18;
        // For a 320-wide screen, cx = 160 + 91 - 7 = 244.
        float cx = screenWidth / 2f + 91f - 7f;
        float cy = rowTop + 1f;

        // The fractional tick keeps the pulse and glow animations smooth between ticks.
        double t = ClientAuthority.ticks() + partialTick;
        // The flash lasts 16 ticks after the owner state arrived, and only if that state carries a
        // rejection.
        boolean rejecting = state.rejection() != AuthorityRules.Rejection.NONE
                && ClientAuthority.ticks() - ClientAuthority.ownerReceivedAt() < 16;

        // Backdrop first, through its own batch.
        HudPainter back = HudPainter.begin(g, false);
        back.softDisc(cx, cy, 5.5f, 8f, BACK, 0.55f);
        back.end();

        // Sign + ring geometry on the additive batch.
        HudPainter painter = HudPainter.begin(g, true);
        int ringTint = WHITE;
        if (state.phase() == AuthorityRules.Phase.ACTIVE) {
            // Active: the ring shows the remaining duration.
            double fraction = state.duration() <= 0 ? 0 : 1.0 - (double) state.age() / state.duration();
            painter.circle(cx, cy, 6.6f, 0.8f, DIM, 0.6f);
            painter.ring(cx, cy, 6.6f, 1.6f, -Math.PI / 2, -Math.PI / 2 + Math.PI * 2 * fraction, WHITE, 0.95f);
            painter.glow(cx, cy, 9f, GOLD, 0.25f + 0.15f * Mth.m_14031_((float) (t / 4.0)));
        } else if (state.phase() == AuthorityRules.Phase.COOLDOWN && state.cooldown() > 0) {
            // Cooldown: the ring fills as the cooldown runs out.
            double fraction = state.totalCooldown() <= 0 ? 1 : 1.0 - (double) state.cooldown() / state.totalCooldown();
            painter.circle(cx, cy, 6.6f, 0.8f, DIM, 0.5f);
            painter.ring(cx, cy, 6.6f, 1.2f, -Math.PI / 2, -Math.PI / 2 + Math.PI * 2 * fraction, GOLD, 0.55f);
            ringTint = DIM; // the sign itself recedes while its own cooldown shows
        } else {
            // Ready: a steady pulsing glow.
            float pulse = 0.5f + 0.5f * Mth.m_14031_((float) (t / 18.0));
            painter.circle(cx, cy, 6.6f, 1.3f, GOLD, 0.75f + 0.25f * pulse);
            painter.glow(cx, cy, 10f, GOLD, 0.12f + 0.12f * pulse);
            ringTint = GOLD;
        }
        if (rejecting) {
            // Short colour flash on rejection.
            float fade = 1f - (ClientAuthority.ticks() - ClientAuthority.ownerReceivedAt()) / 16f;
            painter.circle(cx, cy, 6.6f, 1.8f, RED, fade);
            painter.glow(cx, cy, 10f, RED, 0.35f * fade);
        }
        sign(painter, state.path(), cx, cy, ringTint);
        painter.end();
    }

    /** Draws the path's glyph inside the ring. */
    private static void sign(HudPainter p, int path, float cx, float cy, int color) {
        // Paths 1 to 4 each draw a glyph. Any other path draws nothing.
        switch (path) {
            case 1 -> {
                p.ring(cx, cy + 3.6f, 5.4f, 0.9f, 3.9215926535897934, 5.503185307179586, color, 1f);
                p.ring(cx, cy - 3.6f, 5.4f, 0.9f, 0.78, 2.361592653589793, color, 1f);
                p.disc(cx, cy, 1.5f, color, 1f);
            }
            case 2 -> {
                p.disc(cx, cy, 2.2f, color, 1f);
                for (int i = 0; i < 8; i++) {
                    p.radial(cx, cy, i * Math.PI / 4, 3.3f, 4.6f, 0.8f, color, 1f);
                }
            }
            case 3 -> {
                p.diamondOutline(cx, cy, 4.4f, 0.0, 0.9f, color, 1f);
                p.diamond(cx, cy, 1.7f, color, 1f);
            }
            case 4 -> {
                p.line(cx, cy + 4.4f, cx, cy - 0.6f, 0.9f, color, 1f);
                p.diamond(cx - 2f, cy - 1.4f, 2.4f, 1f, -0.7, color, 1f);
                p.diamond(cx + 2f, cy - 1.4f, 2.4f, 1f, 0.7, color, 1f);
                p.disc(cx, cy - 1.2f, 0.9f, color, 1f);
            }
            default -> {}
        }
    }

    /** Perfect's whiteout, scaled through the comfort flash setting and filled over the whole screen. */
    private static void whiteout(ForgeGui gui, GuiGraphics g, float partialTick, int width, int height) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) return;
        float a = Comfort.flash(PerfectFx.whiteout(mc.f_91063_.m_109153_().m_90583_(), partialTick));
        // Alpha values at or below 0.003 skip the fill entirely.
        if (a <= 0.003f) return;
        // Alpha is clamped to 0–255 and placed in the top byte. For example, a = 0.5 gives 127,
        // which is 0x7FFFFCF4.
        g.m_280509_(0, 0, width, height, (Mth.m_14045_((int) (a * 255), 0, 255) << 24) | 0xFFFCF4);
    }
}
