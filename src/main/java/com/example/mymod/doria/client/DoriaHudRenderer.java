/*
 * Draws mod HUD panels once per frame, after the hotbar overlay: a ritual progress bar, a
 * sanctuary banner for the player's current position, a fading departure notice, and a tracking
 * panel with a direction arrow. Ritual and tracking data are read from DoriaClientState on every
 * frame. Sanctuary presence is looked up from the player's position, and the static fields below
 * hold it between frames. updatePresence must run before the banner or departure drawing, because
 * those read the fields it sets. Logging out resets both DoriaClientState and those fields.
 */
package com.example.mymod.doria.client;

import com.example.mymod.networking.DoriaRitualVisualPacket;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Registered on the Forge event bus for the client side only, so the static handlers need no
 * instance; the private constructor stops one being made.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class DoriaHudRenderer {
    private static final int RITUAL_WIDTH = 152;
    /**
     * currentPresence is the sanctuary the player stands in, and presenceChangedAt is the now
     * value when it last changed to a different record.
     */
    private static DoriaSanctuaryRenderer.SanctuaryPresence currentPresence;
    /**
     * departedPresence and departedAt drive the departure notice. Starting departedAt at negative
     * infinity makes now - departedAt infinite, so no notice shows until a sanctuary is actually
     * left.
     */
    private static DoriaSanctuaryRenderer.SanctuaryPresence departedPresence;
    private static double presenceChangedAt;
    private static double departedAt = Double.NEGATIVE_INFINITY;

    private DoriaHudRenderer() {
    }

    @SubscribeEvent
    public static void onRenderHud(RenderGuiOverlayEvent.Post event) {
        // Returning here for every other overlay keeps the panels from being drawn more than once
        // per frame.
        if (event.getOverlay() != VanillaGuiOverlay.HOTBAR.type()) return;
        Minecraft minecraft = Minecraft.m_91087_();
        Player player = minecraft.f_91074_;
        // Both returns come before blending is enabled, so the enableBlend/disableBlend pair below
        // always stays balanced.
        if (player == null || minecraft.f_91066_.f_92062_) return;
        GuiGraphics graphics = event.getGuiGraphics();
        RenderSystem.enableBlend();
        if (DoriaClientState.ritualActive()) {
            renderRitual(graphics, minecraft, event.getPartialTick());
        }
        DoriaSanctuaryRenderer.SanctuaryPresence presence = DoriaSanctuaryRenderer.presenceAt(player.m_20185_(), player.m_20189_());
        // Every presence timer is measured in this now value: the level's m_46467_ plus the
        // partial tick, or 0 when there is no level.
        double now = minecraft.f_91073_ == null ? 0.0D : minecraft.f_91073_.m_46467_() + event.getPartialTick();
        updatePresence(presence, now);
        if (currentPresence != null) {
            renderSanctuaryPresence(graphics, minecraft, currentPresence, now);
        } else if (departedPresence != null && now - departedAt < 34.0D) {
            renderDeparture(graphics, minecraft, departedPresence, now - departedAt);
        }
        if (DoriaClientState.trackingActive()) {
            renderTracking(graphics, minecraft, player);
        }
        RenderSystem.disableBlend();
    }

    private static void renderRitual(GuiGraphics graphics, Minecraft minecraft, float partialTick) {
        int screenW = minecraft.m_91268_().m_85445_();
        int screenH = minecraft.m_91268_().m_85446_();
        float progress = DoriaClientState.ritualProgress(partialTick);
        int percent = Math.min(100, Math.round(progress * 100.0F));
        // Centres the 152-wide bar; with screenW 427 this gives x = 213 - 76 = 137.
        int x = screenW / 2 - RITUAL_WIDTH / 2;
        int y = screenH - 72;
        // Oscillates between 0 and 1 over time; only its comparison with 0.45 below is used, to
        // switch the cursor colour.
        float pulse = 0.5F + 0.5F * (float)Math.sin((minecraft.f_91073_ == null ? 0.0D : minecraft.f_91073_.m_46467_() + partialTick) * 0.16D);
        MutableComponent title = Component.m_237115_(DoriaClientState.ritualKind() == DoriaRitualVisualPacket.Kind.REMOTE_RECALL
                ? "hud.fantasyweapons.doria.remote_recall.ritual"
                : "hud.fantasyweapons.doria.ritual");
        graphics.m_280653_(minecraft.f_91062_, title, screenW / 2, y - 13, 0xFFEAFBF8);
        graphics.m_280509_(x + 3, y + 3, x + RITUAL_WIDTH + 3, y + 16, 0x70000000);
        graphics.m_280509_(x, y, x + RITUAL_WIDTH, y + 14, 0xD8142428);
        graphics.m_280637_(x, y, RITUAL_WIDTH, 14, 0xFF4D7475);
        graphics.m_280509_(x + 6, y + 5, x + RITUAL_WIDTH - 31, y + 9, 0xFF263A3D);
        int progressWidth = 113;
        // For progress 0.5, filled = round(56.5) = 57 pixels of the 113-pixel track. The cursor is
        // only drawn when at least one pixel is filled.
        int filled = Math.round(progressWidth * progress);
        if (filled > 0) {
            graphics.m_280024_(x + 6, y + 5, x + 6 + filled, y + 9, 0xFFB9FFF8, 0xFF65CFCB);
            int cursorX = x + 5 + filled;
            graphics.m_280509_(cursorX, y + 3, cursorX + 1, y + 11, pulse > 0.45F ? 0xFFF1DA9E : 0xFF8FE3DE);
        }
        for (int segment = 1; segment < 10; segment++) {
            // Integer division places the nine ticks at 11, 22, 33, ... 101 pixels into the track.
            // For example, segment 5 gives 113 * 5 / 10 = 56.
            int tickX = x + 6 + progressWidth * segment / 10;
            graphics.m_280509_(tickX, y + 5, tickX + 1, y + 9, 0x66425D5E);
        }
        graphics.m_280056_(minecraft.f_91062_, percent + "%", x + RITUAL_WIDTH - 27, y + 3, 0xFFF1DA9E, false);
        DoriaUiTheme.drawDiamond(graphics, x, y + 7, 3, 0xFFD8BA76);
        DoriaUiTheme.drawDiamond(graphics, x + RITUAL_WIDTH, y + 7, 3, 0xFFD8BA76);
    }

    private static void renderTracking(GuiGraphics graphics, Minecraft minecraft, Player player) {
        // Without a tracked dimension there is nothing to compare against, so no tracking panel is
        // drawn.
        if (DoriaClientState.trackingDimension() == null) return;
        boolean sameDimension = player.m_9236_().m_46472_().m_135782_().equals(DoriaClientState.trackingDimension());
        MutableComponent title = Component.m_237110_("hud.fantasyweapons.doria.tracking", DoriaClientState.trackingName());
        double distance = 0.0D;
        MutableComponent detail;
        if (sameDimension) {
            // The 0.5 offsets measure to the middle of the tracked core position's cell. Only two
            // axes enter the distance: dx 6 and dz 8 give 10, which shows as a distance because it
            // exceeds 8.
            double dx = DoriaClientState.trackingCorePos().m_123341_() + 0.5D - player.m_20185_();
            double dz = DoriaClientState.trackingCorePos().m_123343_() + 0.5D - player.m_20189_();
            distance = Math.sqrt(dx * dx + dz * dz);
            detail = distance <= 8.0D
                    ? Component.m_237115_("hud.fantasyweapons.doria.tracking.arrived")
                    : Component.m_237110_("hud.fantasyweapons.doria.tracking.distance", Math.round(distance));
        } else {
            detail = Component.m_237115_("hud.fantasyweapons.doria.tracking.other_dimension");
        }
        // Sized to the wider of the two text lines plus room for the icon, and right-aligned 9
        // pixels from the screen edge.
        int width = Math.max(minecraft.f_91062_.m_92852_(title), minecraft.f_91062_.m_92852_(detail)) + 35;
        int x = minecraft.m_91268_().m_85445_() - width - 9;
        int y = 9;
        graphics.m_280509_(x + 2, y + 2, x + width + 2, y + 31, 0x55000000);
        graphics.m_280509_(x, y, x + width, y + 29, 0xB8142428);
        graphics.m_280509_(x + 3, y + 3, x + 4, y + 26, 0x887BABA8);
        int iconX = x + 15;
        int iconY = y + 14;
        // The rotating arrow only appears when the target is in this dimension and more than 8
        // away. Otherwise a diamond is drawn, coloured differently for arrived and
        // other-dimension.
        if (sameDimension && distance > 8.0D) {
            // The negated first component makes the angle follow the same convention as m_146908_,
            // so subtracting the two gives the arrow's turn relative to the player. Mth.m_14177_
            // is applied to that difference.
            float targetYaw = (float)Math.toDegrees(Math.atan2(
                    -(DoriaClientState.trackingCorePos().m_123341_() + 0.5D - player.m_20185_()),
                    DoriaClientState.trackingCorePos().m_123343_() + 0.5D - player.m_20189_()));
            float angle = Mth.m_14177_(targetYaw - player.m_146908_());
            // The push and pop bracket the translate and rotate so they only affect the three
            // arrow rectangles.
            graphics.m_280168_().m_85836_();
            graphics.m_280168_().m_85837_(iconX, iconY, 0.0F);
            graphics.m_280168_().m_252781_(Axis.f_252403_.m_252977_(angle));
            graphics.m_280509_(-1, -7, 1, 5, 0xFFF1DA9E);
            graphics.m_280509_(-4, -3, 5, -1, 0xFFF1DA9E);
            graphics.m_280509_(-3, -5, 4, -3, 0xFFF1DA9E);
            graphics.m_280168_().m_85849_();
        } else {
            DoriaUiTheme.drawDiamond(graphics, iconX, iconY, 4, sameDimension ? 0xFFF1DA9E : 0xFF568E8B);
        }
        graphics.m_280614_(minecraft.f_91062_, title, x + 27, y + 5, 0xFFEAFBF8, false);
        graphics.m_280614_(minecraft.f_91062_, detail, x + 27, y + 16, sameDimension ? 0xFF568E8B : 0xFF9CB5B3, false);
    }

    private static void renderSanctuaryPresence(GuiGraphics graphics, Minecraft minecraft,
                                                 DoriaSanctuaryRenderer.SanctuaryPresence presence, double now) {
        double age = now - presenceChangedAt;
        // After 70 units the full banner is replaced by a permanent compact label, drawn for as
        // long as the player stays in the same sanctuary.
        if (age >= 70.0D) {
            MutableComponent compact = Component.m_237110_("hud.fantasyweapons.doria.compact", presence.sanctuaryName());
            graphics.m_280509_(9, 9, 9 + minecraft.f_91062_.m_92852_(compact) + 22, 24, 0x88142428);
            DoriaUiTheme.drawDiamond(graphics, 17, 16, 2, 0xFFD8BA76);
            graphics.m_280614_(minecraft.f_91062_, compact, 24, 12, 0xFFEAFBF8, false);
            return;
        }
        // Fades in over 8 units, holds full from 8 to 48, then fades out over the last 22. At age
        // 59 the opacity is (70 - 59) / 22 = 0.5.
        float opacity = age < 8.0D ? (float)(age / 8.0D) : age < 48.0D ? 1.0F : (float)((70.0D - age) / 22.0D);
        MutableComponent sanctuary = Component.m_237110_("hud.fantasyweapons.doria.sanctuary", presence.sanctuaryName());
        MutableComponent owner = Component.m_237110_("hud.fantasyweapons.doria.owner", presence.ownerName());
        MutableComponent inscription = presence.inscription().isBlank()
                ? Component.m_237119_()
                : Component.m_237113_("「" + presence.inscription() + "」");
        int width = Math.max(Math.max(minecraft.f_91062_.m_92852_(sanctuary), minecraft.f_91062_.m_92852_(owner)),
                minecraft.f_91062_.m_92852_(inscription)) + 30;
        int x = 9;
        int y = 9;
        // Without an inscription, the panel is shorter and the owner line moves up from y + 28 to
        // y + 17.
        int height = presence.inscription().isBlank() ? 31 : 42;
        graphics.m_280509_(x + 3, y + 3, x + width + 3, y + height + 2, alpha(0x55000000, opacity));
        graphics.m_280509_(x, y, x + width, y + height, alpha(0xD8142428, opacity));
        graphics.m_280509_(x, y, x + 2, y + height, alpha(0xFF8FE3DE, opacity));
        graphics.m_280509_(x + 5, y + 2, x + width - 4, y + 3, alpha(0x887BABA8, opacity));
        DoriaUiTheme.drawDiamond(graphics, x + 12, y + 10, 3, alpha(0xFFD8BA76, opacity));
        graphics.m_280614_(minecraft.f_91062_, sanctuary, x + 22, y + 5, alpha(0xFFEAFBF8, opacity), false);
        if (!presence.inscription().isBlank()) {
            graphics.m_280614_(minecraft.f_91062_, inscription, x + 22, y + 16, alpha(0xFF9CB5B3, opacity), false);
        }
        graphics.m_280614_(minecraft.f_91062_, owner, x + 22, y + (presence.inscription().isBlank() ? 17 : 28),
                alpha(0xFF9CB5B3, opacity), false);
    }

    private static void updatePresence(DoriaSanctuaryRenderer.SanctuaryPresence newest, double now) {
        // The same record seen again only refreshes the displayed data and keeps
        // presenceChangedAt, so the banner animation is not restarted on every frame.
        if (newest != null && currentPresence != null && newest.recordId().equals(currentPresence.recordId())) {
            currentPresence = newest;
            return;
        }
        // Any other change retires the current sanctuary into the departure notice. When newest is
        // also null and nothing was current, no field changes.
        if (currentPresence != null) {
            departedPresence = currentPresence;
            departedAt = now;
        }
        currentPresence = newest;
        // Entering a new sanctuary restarts the banner and clears departedPresence. Walking
        // straight from one sanctuary into another therefore shows no departure notice.
        if (newest != null) {
            presenceChangedAt = now;
            departedPresence = null;
        }
    }

    private static void renderDeparture(GuiGraphics graphics, Minecraft minecraft,
                                        DoriaSanctuaryRenderer.SanctuaryPresence presence, double age) {
        // Fades in over 5 units, then follows (34 - age) / 16. That value stays above 1 until age
        // 18, and alpha clamps it to 1. At age 26 the opacity is 0.5.
        float opacity = age < 5.0D ? (float)(age / 5.0D) : (float)Math.max(0.0D, (34.0D - age) / 16.0D);
        MutableComponent departed = Component.m_237110_("hud.fantasyweapons.doria.departed", presence.sanctuaryName());
        graphics.m_280509_(9, 9, 9 + minecraft.f_91062_.m_92852_(departed) + 22, 28, alpha(0xB5142428, opacity));
        DoriaUiTheme.drawDiamond(graphics, 17, 18, 2, alpha(0xFFD8BA76, opacity));
        graphics.m_280614_(minecraft.f_91062_, departed, 25, 14, alpha(0xFFEAFBF8, opacity), false);
    }

    // Scales the alpha channel of an ARGB colour by the given opacity.
    private static int alpha(int color, float opacity) {
        // Opacity is clamped to 0..1 and the scaled alpha to 0..255, while the RGB bits pass
        // through unchanged. For 0xD8142428 at 0.5: 216 * 0.5 = 108, giving 0x6C142428.
        return color & 0xFFFFFF | Mth.m_14045_(Math.round((color >>> 24) * Mth.m_14036_(opacity, 0.0F, 1.0F)), 0, 255) << 24;
    }

    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        // Resetting the fields here stops a presence or departure from the previous session
        // appearing after the next login. departedAt returns to negative infinity for the reason
        // given at its declaration.
        DoriaClientState.clear();
        currentPresence = null;
        departedPresence = null;
        presenceChangedAt = 0.0D;
        departedAt = Double.NEGATIVE_INFINITY;
    }
}
