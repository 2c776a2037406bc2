/*
 * Drives a scripted screenshot run of the gentleman lobby UI. The Forge event hook waits for the
 * first title screen with the output variable set, then has the client switch to PreviewScreen.
 * PreviewScreen keeps a filtered list of shots and steps through them: next() resizes the window
 * and builds a fresh GentlemanLobbyUi from the shot's snapshot, the tick counts frames, and render
 * draws the UI and, once flagged, saves the frame and calls next() again. The static helpers build
 * fake packets from seat numbers 0 to 9, where seat 0 is always the viewer.
 */
package com.example.mymod.gentleman.client.lobby;

import com.example.mymod.LootToken.client.WarpCanvas;
import com.example.mymod.gentleman.GentlemanActionPacket;
import com.example.mymod.gentleman.GentlemanLobbyPacket;
import com.example.mymod.kingarmor.boss.EmberNameplateTier;
import com.example.mymod.party.PartyInsignia;
import com.example.mymod.party.PartyPlate;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.slf4j.Logger;

/**
 * Dev-only visual review of the gentleman lobby screen. When {@code FW_GENTLEMAN_LOBBY_PREVIEW}
 * names an output directory, a preview screen opens once the title screen is up, resizes the
 * window for each shot, renders a canned lobby snapshot and saves it with
 * {@link Screenshot#m_92279_}, then stops the game. {@code FW_GENTLEMAN_LOBBY_PREVIEW_ONLY}
 * limits the run to shots whose name contains it.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class GentlemanLobbyPreview {
    private GentlemanLobbyPreview() {
    }

    private static final Logger LOGGER = LogUtils.getLogger();
    private static final String ENV = "FW_GENTLEMAN_LOBBY_PREVIEW";
    /**
     * Static and never reset, so the run starts at most once per game session even if the title
     * screen opens again later.
     */
    private static boolean started;

    @SubscribeEvent
    public static void onScreenInit(ScreenEvent.Init.Post event) {
        if (started || !(event.getScreen() instanceof TitleScreen)) {
            return;
        }
        String out = System.getenv(ENV);
        if (out == null || out.isBlank()) {
            return;
        }
        // Set before the screen change is queued, so a second title-screen init arriving first
        // cannot queue another preview.
        started = true;
        Minecraft client = Minecraft.m_91087_();
        // The screen switch is handed to the client as a task rather than done inside the init
        // event of the screen being replaced.
        client.m_6937_(() -> client.m_91152_(new PreviewScreen(Path.of(out))));
    }

    /**
     * Wait ticks count only while the client has nothing at m_91265_; mouse positions are canvas
     * units, negative meaning off screen; drawer opens the invites panel; the snapshot is built
     * fresh each time the shot starts.
     */
    private record Shot(
            String name,
            int width,
            int height,
            int ticks,
            float mouseX,
            float mouseY,
            boolean drawer,
            Supplier<GentlemanLobbyPacket> snapshot) {
    }

    private static final java.util.UUID SELF = java.util.UUID.fromString("5c1e2a90-7b3d-4f6e-9a11-24c8d0e5f731");
    private static final String[] NAMES = {
            "Dev", "Ashen_Vow", "LunaRite", "FoxCrown", "Kestrel_77", "Mori", "Tsubaki", "Beacon_Keeper", "Hollow", "Vermillion"
    };

    /**
     * Seats 5, 6 and 8 are non-court; 5 and 6 have a count of 0 and get no plate, but seat 8
     * (count 1) still gets one. For seat 2 the insignia is court, count 8, slot 2 % 4 = 2, flag
     * false; only seat 0 gets the flag. The seat must be 0 to 9 to index counts.
     */
    private static PartyPlate plate(int seat) {
        int[] counts = {24, 15, 8, 4, 2, 0, 0, 22, 1, 13};
        boolean court = seat != 5 && seat != 6 && seat != 8;
        if (!court && counts[seat] <= 0) {
            return PartyPlate.NONE;
        }
        return new PartyPlate(List.of(new PartyInsignia(
                "ember_throne",
                EmberNameplateTier.of(court, counts[seat]).rank(),
                counts[seat],
                seat % 4,
                seat == 0)));
    }

    private static java.util.UUID id(int seat) {
        // Seat 0 maps to SELF so it matches viewerId(); others get fixed ids, e.g. seat 3 gives
        // high bits 0x4E4B0003 and low bits 0x37.
        return seat == 0 ? SELF : new java.util.UUID(0x4E4B_0000L + seat, 0x10L * seat + 7);
    }

    private static Component title(int seat) {
        return switch (seat) {
            case 0 -> Component.m_237113_("【紳士】").m_130940_(ChatFormatting.GOLD);
            case 1 -> Component.m_237113_("【淑女】").m_130940_(ChatFormatting.LIGHT_PURPLE);
            case 3 -> Component.m_237113_("【烽火君主】").m_130940_(ChatFormatting.GOLD);
            default -> Component.m_237119_();
        };
    }

    private static GentlemanLobbyPacket.Member member(int seat, boolean ready, boolean online) {
        // Offline members always show no plate, whatever their seat would give.
        return new GentlemanLobbyPacket.Member(id(seat), NAMES[seat], title(seat), online ? plate(seat) : PartyPlate.NONE,
                online, ready);
    }

    /**
     * The owner goes first, always ready; the rest fill from seat 1 upward, skipping the owner and
     * seat 0, ready only on even seats. room(7, 3, ...) gives seats 7, 1 (not ready), 2 (ready); a
     * request above the names left yields fewer members.
     */
    private static GentlemanLobbyPacket.Room room(int owner, int occupants, boolean privacy, boolean ready,
                                                   boolean challenge, String mode) {
        List<GentlemanLobbyPacket.Member> members = new ArrayList<>();
        members.add(member(owner, true, true));
        for (int seat = 1; members.size() < occupants && seat < NAMES.length; seat++) {
            if (seat != owner && seat != 0) {
                members.add(member(seat, seat % 2 == 0, true));
            }
        }
        return new GentlemanLobbyPacket.Room(new java.util.UUID(0x7700L + owner, owner), id(owner), privacy, ready,
                challenge, mode, challenge ? 4 : 6, members);
    }

    private static GentlemanLobbyPacket salon(boolean rooms, boolean owner) {
        List<GentlemanLobbyPacket.Room> open = new ArrayList<>();
        if (rooms) {
            open.add(room(7, 3, false, true, false, "lobby"));
            open.add(room(1, 5, false, true, false, "lobby"));
            open.add(room(2, 2, true, false, false, "lobby"));
            open.add(room(3, 6, false, false, false, "lobby"));
            open.add(room(4, 4, false, false, true, "duel"));
            open.add(room(9, 1, false, true, false, "lobby"));
        }
        // The viewer (seat 0) is passed as the last argument and is not placed in any listed room;
        // the second argument is whatever the shot passes.
        return new GentlemanLobbyPacket(false, owner, null, open, List.of(), member(0, false, true));
    }

    /**
     * Owner first; if the viewer is not the owner it sits second, ready only when allReady. The
     * fill loop has no upper seat bound, so occupants must not exceed ten or NAMES indexing runs
     * out. party(0, 6, true, ...) gives seats 0, 1, 2, 3, 4 and 5, with 5 offline and not ready.
     */
    private static GentlemanLobbyPacket party(int owner, int occupants, boolean allReady, boolean running, String phase) {
        List<GentlemanLobbyPacket.Member> seats = new ArrayList<>();
        seats.add(member(owner, true, true));
        if (owner != 0) {
            seats.add(member(0, allReady, true));
        }
        for (int seat = 1; seats.size() < occupants; seat++) {
            if (seat == owner) {
                continue;
            }
            boolean nearby = seat != 5;
            seats.add(member(seat, nearby && (allReady || seat % 2 == 1), nearby));
        }
        GentlemanLobbyPacket.Room table = new GentlemanLobbyPacket.Room(new java.util.UUID(9, 9), id(owner), false, false,
                running, phase, running ? 2 : 6, seats);
        List<GentlemanLobbyPacket.Member> salon = List.of(
                member(7, false, true), member(8, false, true), member(9, false, true),
                new GentlemanLobbyPacket.Member(new java.util.UUID(3, 3), "Quiet_Oak", Component.m_237119_(), PartyPlate.NONE, true, false),
                new GentlemanLobbyPacket.Member(new java.util.UUID(4, 4), "Ignis", Component.m_237119_(), plate(3), true, false));
        // The table's id marks the viewer's current room; the idle salon list is sent only when
        // the viewer owns the table and no game is running.
        return new GentlemanLobbyPacket(false, false, table.id(), List.of(table),
                owner == 0 && !running ? salon : List.of(), member(0, false, true));
    }

    private static final class PreviewScreen extends Screen implements GentlemanLobbyHost {
        private final Path out;
        private final List<Shot> shots = new ArrayList<>();
        private final String only = System.getenv(ENV + "_ONLY");
        private GentlemanLobbyUi ui;
        /**
         * -1 means the run has not begun; next() moves it to 0 on the first init, and values at or
         * past shots.size() mean finished.
         */
        private int index = -1;
        private int waited;
        private boolean capture;

        PreviewScreen(Path out) {
            super(Component.m_237113_("Gentleman lobby preview"));
            this.out = out;
            // Most shots use 1600x900; the last two check a 720p and a 4:3 window.
            int arrival = 1600;
            int arrivalH = 900;
            add("01_salon_empty", arrival, arrivalH, 20, -1, -1, false, () -> salon(false, true));
            add("02_salon_rooms", arrival, arrivalH, 30, -1, -1, false, () -> salon(true, true));
            add("03_salon_hover", arrival, arrivalH, 30, 400, 106, false, () -> salon(true, false));
            add("04_table_owner", arrival, arrivalH, 30, -1, -1, false, () -> party(0, 4, false, false, "lobby"));
            add("05_table_all_ready", arrival, arrivalH, 30, 560, 332, false, () -> party(0, 6, true, false, "lobby"));
            add("06_table_member", arrival, arrivalH, 30, -1, -1, false, () -> party(1, 3, false, false, "lobby"));
            add("07_table_invite", arrival, arrivalH, 30, -1, -1, true, () -> party(0, 3, false, false, "lobby"));
            add("08_table_failed", arrival, arrivalH, 30, -1, -1, false, () -> party(0, 5, true, true, "failed"));
            add("09_salon_720p", 1280, 720, 30, -1, -1, false, () -> salon(true, true));
            add("10_table_4x3", 1024, 768, 30, -1, -1, false, () -> party(0, 6, false, false, "lobby"));
        }

        private void add(String name, int width, int height, int ticks, float mx, float my, boolean drawer,
                         Supplier<GentlemanLobbyPacket> snapshot) {
            if (only == null || only.isBlank() || name.contains(only)) {
                shots.add(new Shot(name, width, height, ticks, mx, my, drawer, snapshot));
            }
        }

        @Override
        protected void m_7856_() {
            // Only the first call, while index is still -1, sets up the run; later calls keep the
            // current shot.
            if (index < 0) {
                try {
                    Files.createDirectories(out);
                } catch (IOException error) {
                    LOGGER.error("Gentleman lobby preview cannot create {}", out, error);
                }
                next();
            }
        }

        @Override
        public void m_86600_() {
            if (index < 0 || index >= shots.size()) {
                return;
            }
            // The wait counter is held while the client reports anything here, so a shot's ticks
            // start after that clears.
            if (f_96541_.m_91265_() != null) {
                return;
            }
            waited++;
            if (waited >= shots.get(index).ticks()) {
                // Saving is deferred to render, because the capture has to read the frame render
                // just drew.
                capture = true;
            }
        }

        @Override
        public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partial) {
            if (index < 0 || index >= shots.size() || ui == null) {
                return;
            }
            Shot shot = shots.get(index);
            // Shot mouse positions are in canvas units; a negative one keeps the cursor off screen.
            WarpCanvas canvas = new WarpCanvas();
            canvas.layout(f_96541_.m_91268_(), f_96543_, f_96544_);
            // The canvas maps shot coordinates to screen pixels; with origin 100 and scale 0.5, a
            // shot x of 400 becomes 300. Negative inputs use -1000 so no hover state appears.
            int gx = shot.mouseX() < 0 ? -1000 : Math.round(canvas.originX + shot.mouseX() * canvas.scale);
            int gy = shot.mouseY() < 0 ? -1000 : Math.round(canvas.originY + shot.mouseY() * canvas.scale);
            ui.render(graphics, gx, gy);
            if (!capture) {
                return;
            }
            // Cleared before saving so each shot writes one file; next() then replaces the UI.
            capture = false;
            // Pending GUI draws are pushed to the framebuffer before it is read.
            graphics.m_280262_();
            // The image is closed by try-with-resources; a failed write is logged and the run
            // still moves on.
            try (NativeImage image = Screenshot.m_92279_(f_96541_.m_91385_())) {
                image.m_85066_(out.resolve(shot.name() + ".png"));
                LOGGER.info("Gentleman lobby preview saved {}", shot.name());
            } catch (IOException error) {
                LOGGER.error("Gentleman lobby preview failed to save {}", shot.name(), error);
            }
            next();
        }

        private void next() {
            // waited is reset here so every shot waits its full tick count from the start.
            index++;
            waited = 0;
            if (index >= shots.size()) {
                LOGGER.info("Gentleman lobby preview finished: {}", out);
                // After the last shot the client is stopped; with an empty filtered list this
                // happens on the first call.
                f_96541_.m_91395_();
                return;
            }
            Shot shot = shots.get(index);
            com.mojang.blaze3d.platform.Window window = f_96541_.m_91268_();
            // Resizing only when the size differs avoids an extra resize between shots of equal
            // size.
            if (window.m_85441_() != shot.width() || window.m_85442_() != shot.height()) {
                window.m_166447_(shot.width(), shot.height());
            }
            // A new UI per shot keeps hover, scroll or panel state from leaking across shots.
            ui = new GentlemanLobbyUi(f_96541_, this, shot.snapshot().get());
            if (shot.drawer()) {
                ui.openInvites();
            }
        }

        @Override
        public void send(GentlemanActionPacket.Action action, @Nullable java.util.UUID target) {
        }

        @Override
        public java.util.UUID viewerId() {
            // Matches id(0), so the UI treats seat 0 as the viewer in every snapshot.
            return SELF;
        }

        @Override
        public boolean muted() {
            return true;
        }

        @Override
        public void close() {
        }
    }
}
