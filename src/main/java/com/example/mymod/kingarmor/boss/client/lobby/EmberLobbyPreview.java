/*
 * Renders a fixed sequence of Ember Throne lobby screens from made-up snapshots and writes each
 * one as a PNG. A title-screen hook opens PreviewScreen once. Its next() walks the shot list: it
 * resizes the window and builds an EmberLobbyUi from the shot's snapshot supplier, or switches to
 * a nameplate gallery when the supplier is null. The tick handler counts each shot's wait and
 * raises a capture flag. The render that follows draws the frame, saves it and advances to the
 * next shot. The static builders derive every player, room and plate from indexes into NAMES and
 * PLATES, so one index always yields the same id, name and plate.
 */
package com.example.mymod.kingarmor.boss.client.lobby;

import com.example.mymod.LootToken.client.WarpCanvas;
import com.example.mymod.LootToken.client.WarpDraw;
import com.example.mymod.client.hud.HudPainter;
import com.example.mymod.client.party.PartyNameplate;
import com.example.mymod.kingarmor.boss.EmberNameplateTier;
import com.example.mymod.kingarmor.boss.EmberThroneRoomAccess;
import com.example.mymod.kingarmor.boss.EmberThroneRoomAction;
import com.example.mymod.kingarmor.boss.EmberThroneRoomState;
import com.example.mymod.networking.EmberThroneLobbySnapshotPacket;
import com.example.mymod.party.PartyInsignia;
import com.example.mymod.party.PartyPlate;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.platform.Window;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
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
 * Opt-in visual check for the Ember Throne lobby, started when the
 * FW_EMBER_LOBBY_PREVIEW environment variable names an output directory. Each
 * shot is rendered and saved there as a PNG, and the game stops after the last.
 *
 * <p>The host is a local {@link EmberLobbyHost} whose send does nothing, so no
 * preview click reaches a server.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class EmberLobbyPreview {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final String ENV = "FW_EMBER_LOBBY_PREVIEW";
    /**
     * Set before the screen switch and never cleared, so later title screens in the same process
     * do not start the preview again.
     */
    private static boolean started;

    private EmberLobbyPreview() {
    }

    /**
     * Starts the preview once, from the first title screen shown while the
     * environment variable is set.
     */
    @SubscribeEvent
    public static void onScreenInit(ScreenEvent.Init.Post event) {
        if (started || !(event.getScreen() instanceof TitleScreen)) {
            return;
        }
        String output = System.getenv(ENV);
        // A missing or blank variable leaves the game untouched.
        if (output == null || output.isBlank()) {
            return;
        }
        started = true;
        Minecraft minecraft = Minecraft.m_91087_();
        // The variable's value becomes the output directory path for the PreviewScreen.
        minecraft.m_6937_(() -> minecraft.m_91152_(new PreviewScreen(Path.of(output))));
    }

    /**
     * ticks is how many counted ticks pass before capture. A negative mouse coordinate means no
     * hover, and a null snapshot selects the nameplate gallery instead of the lobby UI.
     */
    private record Shot(String name, int width, int height, int ticks, float mouseX, float mouseY,
                        Supplier<EmberThroneLobbySnapshotPacket> snapshot) {
    }

    /**
     * SELF is both id(0) and the host's viewerId, so index 0 is the local player in every
     * snapshot.
     */
    private static final UUID SELF = UUID.fromString("5c1e2a90-7b3d-4f6e-9a11-24c8d0e5f731");
    private static final String[] NAMES = {"Dev", "Ashen_Vow", "LunaRite", "FoxCrown",
            "Kestrel_77", "Mori", "Tsubaki", "Beacon_Keeper", "Hollow", "Vermillion"};

    /** Nameplate for each entry of NAMES. */
    private static final PartyPlate[] PLATES = {
            plate(true, 24, 3, true),
            plate(true, 15, 2, false),
            vip(plate(true, 8, 1, false), 3),
            plate(true, 4, 0, false),
            plate(true, 2, 0, false),
            plate(false, 4, 1, false),
            plate(false, 0, 0, false),
            plate(true, 22, 3, false),
            plate(false, 1, 0, false),
            plate(true, 13, 1, true),
    };

    /**
     * Unclassified players with no wins get PartyPlate.NONE. Otherwise the plate is one
     * ember_throne insignia ranked by EmberNameplateTier.of. For example, plate(false, 0, 0,
     * false) for index 6 gives NONE, while plate(false, 4, 1, false) for index 5 still gets an
     * insignia.
     */
    private static PartyPlate plate(boolean classified, int wins, int streak, boolean displayed) {
        if (!classified && wins <= 0) {
            return PartyPlate.NONE;
        }
        return new PartyPlate(List.of(new PartyInsignia("ember_throne", EmberNameplateTier.of(classified, wins).rank(),
                wins, streak, displayed)));
    }

    /**
     * Keeps the insignias of the given plate and adds the level passed in, as index 2 does with
     * level 3.
     */
    private static PartyPlate vip(PartyPlate plate, int level) {
        return new PartyPlate(plate.insignias(), level);
    }

    private static UUID id(int index) {
        // Every other index maps to a UUID built from the index alone, so repeated calls agree and
        // different indexes differ.
        return index == 0 ? SELF : new UUID(1313538048L + index, 16L * index + 7L);
    }

    private static Component title(int index) {
        // Only indexes 0, 1 and 3 get a coloured title; every other index gets an empty component.
        return switch (index) {
            case 0 -> Component.m_237113_("【王座之上的王座】").m_130940_(ChatFormatting.RED);
            case 1 -> Component.m_237113_("【弒王者】").m_130940_(ChatFormatting.DARK_RED);
            case 3 -> Component.m_237113_("【烽火君主】").m_130940_(ChatFormatting.GOLD);
            default -> Component.m_237119_();
        };
    }

    /**
     * Builds a board snapshot with either no rooms or six fixed rooms, passing self as the
     * viewer's plate; it sets no own room and an empty player list.
     */
    private static EmberThroneLobbySnapshotPacket lobby(boolean rooms, PartyPlate self) {
        List<EmberThroneLobbySnapshotPacket.RoomView> views = new ArrayList<>();
        if (rooms) {
            // The six rooms mix states, access modes, tags (one of them empty) and flag
            // combinations, so one frame shows each room variant.
            views.add(room(7, 3, EmberThroneRoomState.PREPARING, EmberThroneRoomAccess.PUBLIC, "jinjun", true, false, true));
            views.add(room(1, 5, EmberThroneRoomState.PREPARING, EmberThroneRoomAccess.PUBLIC, "huguan", true, true, false));
            views.add(room(2, 2, EmberThroneRoomState.PREPARING, EmberThroneRoomAccess.INVITE_ONLY, "yueshen", false, false, false));
            views.add(room(5, 6, EmberThroneRoomState.PREPARING, EmberThroneRoomAccess.PUBLIC, "", false, false, false));
            views.add(room(3, 4, EmberThroneRoomState.IN_PROGRESS, EmberThroneRoomAccess.PUBLIC, "jinjun", false, false, false));
            views.add(room(8, 1, EmberThroneRoomState.PREPARING, EmberThroneRoomAccess.PUBLIC, "", true, false, false));
        }
        return new EmberThroneLobbySnapshotPacket(false, true, true, false, 24000, views, null, List.of(), self);
    }

    private static EmberThroneLobbySnapshotPacket.RoomView room(int host, int seats, EmberThroneRoomState state,
                                                                EmberThroneRoomAccess access, String tag,
                                                                boolean account, boolean gate, boolean rite) {
        // host indexes NAMES and PLATES and also seeds the room UUID and the value 24000 - host *
        // 1900, which is 10700 for host 7. Only host 2 gets 1 in the last field.
        return new EmberThroneLobbySnapshotPacket.RoomView(new UUID(0x7700L + host, host), id(host),
                NAMES[host], seats, 6, state, access,
                24000 - host * 1900L, account, false, tag, PLATES[host], gate, rite, host == 2 ? 1 : 0);
    }

    private static EmberThroneLobbySnapshotPacket party(int viewer, int players, EmberThroneRoomState state,
                                                        boolean allReady, boolean leader) {
        List<Integer> slots = new ArrayList<>();
        slots.add(viewer);
        // Fills further slots from 1 upward and skips the viewer. When the viewer isn't slot 0,
        // one place is left for slot 0, which is appended after the loop. For example, party(1, 3,
        // ...) gives [1, 2] and then [1, 2, 0], and party(3, 5, ...) gives [3, 1, 2, 4, 0].
        for (int slot = 1; slot <= 6 && slots.size() < players - (viewer == 0 ? 0 : 1); slot++) {
            if (slot != viewer) {
                slots.add(slot);
            }
        }
        if (viewer != 0) {
            slots.add(0);
        }

        List<EmberThroneLobbySnapshotPacket.MemberView> members = new ArrayList<>();
        for (int slot : slots) {
            // Slot 5 is always offline, so it is never ready and shows no plate. A party holding
            // it, as in 04_party_owner with slots 0 to 5, can never be full.
            boolean online = slot != 5;
            // With allReady false, only odd slots and the viewer are ready, so in party(0, 6, ...)
            // slots 0, 1 and 3 are ready, while 2 and 4 are not.
            boolean ready = online && (allReady || slot % 2 == 1 || slot == viewer);
            members.add(new EmberThroneLobbySnapshotPacket.MemberView(id(slot), NAMES[slot],
                    title(slot), ready, online, slot == viewer, online ? PLATES[slot] : PartyPlate.NONE));
        }
        // True only when every member is online and ready, as in party(0, 4, ..., true, ...),
        // where slots 0 to 3 are all online.
        boolean full = members.stream().allMatch(member -> member.ready() && member.online());
        // The float grows by 0.4 per member beyond the first, giving 2.2 for four members. The
        // flag before leader is true only when the viewer's plate has a displayed insignia with
        // rank above zero.
        EmberThroneLobbySnapshotPacket.OwnRoomView own = new EmberThroneLobbySnapshotPacket.OwnRoomView(
                new UUID(9, 9), id(viewer), state, EmberThroneRoomAccess.PUBLIC, members, full,
                1.0F + 0.4F * (members.size() - 1), false, false, "huguan",
                PLATES[viewer].displayed() != null && PLATES[viewer].displayed().rank() > 0,
                leader, 6, 1);
        // Besides indexes 7 to 9, the list covers an empty plate with level 1, a ranked plate, a
        // classified zero-win plate and NONE.
        List<EmberThroneLobbySnapshotPacket.PlayerView> common = List.of(
                new EmberThroneLobbySnapshotPacket.PlayerView(id(7), NAMES[7], PLATES[7], true),
                new EmberThroneLobbySnapshotPacket.PlayerView(id(8), NAMES[8], PLATES[8], false),
                new EmberThroneLobbySnapshotPacket.PlayerView(id(9), NAMES[9], PLATES[9], false),
                new EmberThroneLobbySnapshotPacket.PlayerView(new UUID(3, 3), "Quiet_Oak",
                        new PartyPlate(List.of(), 1), false),
                new EmberThroneLobbySnapshotPacket.PlayerView(new UUID(4, 4), "Ignis",
                        plate(true, 7, 2, false), false),
                new EmberThroneLobbySnapshotPacket.PlayerView(new UUID(5, 5), "Sable",
                        plate(true, 0, 0, false), false),
                new EmberThroneLobbySnapshotPacket.PlayerView(new UUID(6, 6), "Wren",
                        PartyPlate.NONE, false));
        // A party snapshot has no board rooms, carries the own room and common list, and always
        // uses PLATES[0] as the self plate.
        return new EmberThroneLobbySnapshotPacket(false, true, false, false, 24000, List.of(), own,
                common, PLATES[0]);
    }

    /**
     * Acts both as the screen that drives capture and as the host handed to each EmberLobbyUi.
     */
    private static final class PreviewScreen extends Screen implements EmberLobbyHost {
        private final Path out;
        private final List<Shot> shots = new ArrayList<>();
        /**
         * When FW_EMBER_LOBBY_PREVIEW_ONLY is set and not blank, only shots whose name contains it
         * are queued.
         */
        private final String only = System.getenv(ENV + "_ONLY");
        private final WarpCanvas galleryCanvas = new WarpCanvas();
        private EmberLobbyUi ui;
        private boolean gallery;
        /**
         * -1 means not started yet; shots.size() means finished.
         */
        private int index = -1;
        private int waited;
        private boolean capture;

        PreviewScreen(Path out) {
            super(Component.m_237113_("Ember lobby preview"));
            this.out = out;
            int w = 1600;
            int h = 900;
            // Mouse coordinates are in layout units and are scaled in the render method; -1 means
            // no hover.
            add("01_board_empty", w, h, 20, -1, -1, () -> lobby(false, PartyPlate.NONE));
            add("02_board_rooms", w, h, 30, -1, -1, () -> lobby(true, PLATES[1]));
            add("03_board_hover", w, h, 30, 200, 136, () -> lobby(true, PLATES[3]));
            add("04_party_owner", w, h, 30, -1, -1, () -> party(0, 6, EmberThroneRoomState.PREPARING, false, true));
            add("05_party_owner_ready", w, h, 30, 560, 338, () -> party(0, 4, EmberThroneRoomState.PREPARING, true, false));
            add("06_party_member", w, h, 30, -1, -1, () -> party(1, 3, EmberThroneRoomState.PREPARING, false, false));
            add("07_party_battle", w, h, 30, -1, -1, () -> party(3, 5, EmberThroneRoomState.IN_PROGRESS, true, false));
            add("08_board_720p", 1280, 720, 30, -1, -1, () -> lobby(true, PLATES[0]));
            add("09_party_4x3", 1024, 768, 30, -1, -1, () -> party(0, 6, EmberThroneRoomState.PREPARING, false, false));
            // A null supplier marks a gallery shot; the two gallery shots differ only in wait
            // ticks.
            add("10_plate_gallery", w, h, 20, -1, -1, null);
            add("11_plate_gallery_b", w, h, 47, -1, -1, null);
        }

        private void add(String name, int width, int height, int ticks, float mouseX, float mouseY,
                         Supplier<EmberThroneLobbySnapshotPacket> snapshot) {
            // A filter of "party", for example, keeps shots 04 to 07 and 09.
            if (only != null && !only.isBlank() && !name.contains(only)) {
                return;
            }
            shots.add(new Shot(name, width, height, ticks, mouseX, mouseY, snapshot));
        }

        @Override
        protected void m_7856_() {
            // Only the call made while index is still -1 creates the directory and starts the
            // sequence. A failure here is only logged, so each later save fails and is logged in
            // turn.
            if (index < 0) {
                try {
                    Files.createDirectories(out);
                } catch (IOException e) {
                    LOGGER.error("Ember lobby preview cannot create {}", out, e);
                }
                next();
            }
        }

        @Override
        public void m_86600_() {
            // Nothing is counted before the first shot or after the last.
            if (index < 0 || index >= shots.size()) {
                return;
            }
            // While this query returns non-null, ticks are not counted toward the wait.
            if (f_96541_.m_91265_() != null) {
                return;
            }
            waited++;
            // Most shots capture after 30 counted ticks, which gives a resized window and the UI
            // time to settle.
            if (waited >= shots.get(index).ticks()) {
                capture = true;
            }
        }

        @Override
        public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
            if (index < 0 || index >= shots.size()) {
                return;
            }
            Shot shot = shots.get(index);
            if (gallery) {
                renderGallery(graphics);
            } else if (ui != null) {
                WarpCanvas window = new WarpCanvas();
                window.layout(f_96541_.m_91268_(), f_96543_, f_96544_);
                // Off-screen hovers use -1000. Otherwise layout units map to pixels, so with scale
                // 1.5 and origin 0, mouseX 200 becomes 300.
                int live = shot.mouseX() < 0 ? -1000 : Math.round(window.originX + shot.mouseX() * window.scale);
                int liveY = shot.mouseY() < 0 ? -1000 : Math.round(window.originY + shot.mouseY() * window.scale);
                ui.render(graphics, live, liveY);
            }
            if (!capture) {
                return;
            }
            // Cleared before saving so each shot is written once, even if the save fails.
            capture = false;
            // Flush pending UI batches before the screenshot reads the framebuffer.
            graphics.m_280262_();
            try (NativeImage image = Screenshot.m_92279_(f_96541_.m_91385_())) {
                // The file takes the shot name, for example 04_party_owner.png in the output
                // directory.
                image.m_85066_(out.resolve(shot.name() + ".png"));
                LOGGER.info("Ember lobby preview saved {}", shot.name());
            } catch (IOException e) {
                LOGGER.error("Ember lobby preview failed to save {}", shot.name(), e);
            }
            // Advances even after a failed save, so one bad write doesn't stall the run.
            next();
        }

        /** One row per tier: its nameplate at three sizes, then the tier name. */
        private void renderGallery(GuiGraphics graphics) {
            // The canvas is laid out each frame and covers the whole screen area with a solid
            // background before the rows are drawn.
            galleryCanvas.layout(f_96541_.m_91268_(), f_96543_, f_96544_);
            galleryCanvas.push(graphics);
            HudPainter painter = WarpDraw.paint(graphics, galleryCanvas, false);
            painter.rect(galleryCanvas.screenLeft, galleryCanvas.screenTop, galleryCanvas.screenRight,
                    galleryCanvas.screenBottom, 0x120D0E, 1.0F);
            WarpDraw.end(painter);

            EmberNameplateTier[] tiers = EmberNameplateTier.values();
            // One entry per tier position, read by index i. Tier 0 is unclassified with 9 wins,
            // streak is min(3, i / 2) so row 4 gets 2, and only row 5 has a displayed insignia.
            int[] wins = {9, 1, 4, 8, 15, 24};
            for (int i = 0; i < tiers.length; i++) {
                PartyPlate plate = plate(i > 0, wins[i], Math.min(3, i / 2), i == 5);
                // Rows are 56 units apart, so row 2 starts at 126 and its largest plate spans 126
                // to 176.
                float row = 14 + i * 56;
                PartyNameplate.Spec spec = new PartyNameplate.Spec(id(i), NAMES[i], title(i), plate, true);
                // The same spec is drawn at 202 by 50, 180 by 30 and 130 by 22 units to compare
                // sizes.
                PartyNameplate.draw(graphics, f_96547_, galleryCanvas, spec, 20, row, 222, row + 50, 0.0F);
                PartyNameplate.draw(graphics, f_96547_, galleryCanvas, spec, 250, row + 10, 430, row + 40, 0.0F);
                PartyNameplate.draw(graphics, f_96547_, galleryCanvas, spec, 450, row + 14, 580, row + 36, 0.0F);
                WarpDraw.text(graphics, f_96547_, Component.m_237115_(tiers[i].translationKey()),
                        590, row + 20, 1.0F, 0xFFE8D8BC, false, 0.0F);
            }
            galleryCanvas.pop(graphics);
        }

        private void next() {
            // waited restarts for every shot, so each wait is measured from when its UI is built.
            index++;
            waited = 0;
            // If the filter matched no shot, the first call already lands here and the run ends at
            // once.
            if (index >= shots.size()) {
                LOGGER.info("Ember lobby preview finished: {}", out);
                f_96541_.m_91395_();
                return;
            }
            Shot shot = shots.get(index);
            Window window = f_96541_.m_91268_();
            // Resizes only when the size differs, so consecutive shots of the same size keep the
            // window as is.
            if (window.m_85441_() != shot.width() || window.m_85442_() != shot.height()) {
                window.m_166447_(shot.width(), shot.height());
            }
            gallery = shot.snapshot() == null;
            // The supplier is called only here, so each snapshot is built when its shot starts.
            ui = gallery ? null : new EmberLobbyUi(f_96541_, this, shot.snapshot().get());
        }

        // ---- local stand-in host: nothing a click does can reach a server ----

        @Override
        public void send(EmberThroneRoomAction action, @Nullable UUID target) {
        }

        @Override
        public UUID viewerId() {
            // Matches id(0), so members and rooms built from slot 0 are the viewer's own.
            return SELF;
        }

        @Override
        public String viewerName() {
            return NAMES[0];
        }

        @Override
        public boolean muted() {
            // Always reports muted.
            return true;
        }
    }

}
