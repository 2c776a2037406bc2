/*
 * Runs an unattended screenshot sequence of the warp UI. The Forge subscriber swaps the first
 * title screen for PreviewScreen, whose constructor fills the shot list. From then on next()
 * resizes the window, clears pending clicks and runs a shot's setup. The tick override counts
 * waited ticks, fires scheduled clicks and raises the capture flag, and the render override draws,
 * saves the PNG when flagged and calls next() again. As WarpHost the screen answers the UI's loot
 * requests locally with fixed stacks, so clicked pulls need no server.
 */
package com.example.mymod.LootToken.client;

import com.example.mymod.LootToken.LootTokenPoolInfo;
import com.example.mymod.LootToken.LootTokenPools;
import com.example.mymod.LootToken.LootWarehouseViewEntry;
import com.example.mymod.MyMod;
import com.example.mymod.networking.LootWarehouseActionPacket;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.platform.Window;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.EnchantedBookItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.EnchantmentInstance;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.ItemLike;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.slf4j.Logger;

/**
 * Screenshot harness for the warp UI. With FW_WARP_PREVIEW=<dir> set, the title screen
 * opens a screen that forces WarpUi into each scripted state, renders it, writes the
 * frame to <dir>/name.png and stops the game when done. Inert when the variable is unset.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class WarpPreview {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final String ENV = "FW_WARP_PREVIEW";

    /**
     * Set before the screen switch, so later title-screen inits in the same session never start a
     * second run.
     */
    private static boolean started;

    private WarpPreview() {}

    @SubscribeEvent
    public static void onScreenInit(ScreenEvent.Init.Post event) {
        // Only a title-screen init can start the run; other screens, and any init after the first,
        // are ignored.
        if (started || !(event.getScreen() instanceof TitleScreen)) {
            return;
        }
        String directory = System.getenv(ENV);
        // An unset or blank variable leaves the game untouched.
        if (directory == null || directory.isBlank()) {
            return;
        }
        started = true;
        Minecraft minecraft = Minecraft.m_91087_();
        // The switch to PreviewScreen is handed to the client as a Runnable; the variable's value
        // becomes the output directory exactly as given.
        minecraft.m_6937_(() -> minecraft.m_91152_(new PreviewScreen(Path.of(directory))));
    }

    /** One scripted state. Negative {@code mouseX/mouseY} mean no hover. */
    private record Shot(String name, int width, int height, int ticks, float mouseX, float mouseY, Consumer<PreviewScreen> setup) {}

    /** Resizes the window per shot, runs the shot's setup, waits its ticks and captures the frame. */
    private static final class PreviewScreen extends Screen implements WarpHost {
        /**
         * Fixed id returned by playerId(), so every run reports the same player.
         */
        private static final UUID PLAYER = UUID.fromString("5c1e2a90-7b3d-4f6e-9a11-24c8d0e5f731");

        private final Path out;
        private final WarpUi ui;
        private final List<Shot> shots = new ArrayList<>();
        // Scheduled synthetic clicks: {tick, design x, design y}.
        private final List<float[]> clicks = new ArrayList<>();
        // FW_WARP_PREVIEW_ONLY limits the run to shots whose name contains its value.
        private final String only = System.getenv("FW_WARP_PREVIEW_ONLY");

        /**
         * -1 until the first next(); equal to shots.size() once every shot is done, which both
         * tick and render treat as idle.
         */
        private int index = -1;
        /**
         * Ticks counted for the current shot; next() resets it to 0, and it is compared with
         * scheduled click ticks and with the shot's tick budget.
         */
        private int waited;
        /**
         * Raised by tick once the budget is reached and cleared by render when it captures, so
         * each shot is saved once before next() moves on.
         */
        private boolean capture;

        PreviewScreen(Path out) {
            super(Component.m_237113_("Warp preview"));
            this.out = out;
            this.ui = new WarpUi(this, Minecraft.m_91087_());
            this.ui.setMuted(true);
            // The only field must be set before script() calls add(); field initialisers run
            // before the constructor body, so the filter is in place and the shot list is fixed
            // for the run.
            script();
        }

        private void script() {
            // Default 1600x900 window for every shot that is not testing another size.
            int wide = 1600;
            int tall = 900;
            // 1-4: resting pool faces, the last one hovered.
            add("01_standard", wide, tall, 30, -1, -1, preview -> preview.pool("normal"));
            add("02_focus_single", wide, tall, 30, -1, -1, preview -> preview.pool("golden_rush"));
            add("03_focus_set", wide, tall, 30, -1, -1, preview -> preview.pool("stasis_set"));
            // The hover point is in design coordinates; render maps it through ui.guiX and ui.guiY
            // on every frame.
            add("04_focus_hover", wide, tall, 30, 560, 330, preview -> preview.pool("ying_jie"));
            // 5-7: the rules, rates and warehouse popups.
            add("05_rules", wide, tall, 20, -1, -1, preview -> { preview.pool("golden_rush"); preview.ui.openModal(WarpUi.Modal.RULES); });
            add("06_rates", wide, tall, 20, -1, -1, preview -> { preview.pool("golden_rush"); preview.ui.openModal(WarpUi.Modal.RATES); });
            add("07_warehouse", wide, tall, 20, -1, -1, preview -> { preview.pool("normal"); preview.ui.openWarehouse(); });
            // 8: the start of the warp and the tunnel.
            add("08a_warp_enter", wide, tall, 2, -1, -1, preview -> {
                preview.pool("normal");
                preview.ui.receiveLoot(results(true), LootTokenPools.NORMAL_POOL_ID, 0, 118);
            });
            // Each later stage replays pull(true) from a reset and only waits longer, so 09 and 10
            // capture the same pull at 40 and 82 ticks.
            add("08_warp_tunnel", wide, tall, 18, -1, -1, preview -> preview.pull(true));
            // 9-10: later stages of the same pull.
            add("09_warp_meteor", wide, tall, 40, -1, -1, preview -> preview.pull(true));
            add("10_spotlight", wide, tall, 82, -1, -1, preview -> preview.pull(true));
            // 10b-c: the spotlight of a pull at high pity.
            add("10b_spotlight_shades_drop", wide, tall, 90, -1, -1, preview -> preview.droughtPull());
            add("10c_spotlight_shades_on", wide, tall, 110, -1, -1, preview -> preview.droughtPull());
            // 11: a pull without the legendary result.
            add("11_summary_flip", wide, tall, 76, -1, -1, preview -> preview.pull(false));
            // 12-13: the settled summary, then a single-item pull.
            add("12_summary", wide, tall, 20, 205, 110, preview -> preview.settled(true));
            add("13_single", wide, tall, 84, -1, -1, preview -> preview.single());
            // 14-16: other window sizes.
            add("14_standard_720p", 1280, 720, 30, -1, -1, preview -> preview.pool("normal"));
            add("15_focus_4x3", 1024, 768, 30, -1, -1, preview -> preview.pool("guanlan"));
            add("16_summary_wide", 2000, 1040, 20, -1, -1, preview -> preview.settled(false));
            // 17-19: scheduled clicks through the screen's own mouse path (see clickAt).
            add("17_click_pull", wide, tall, 30, -1, -1, preview -> { preview.pool("golden_rush"); preview.clickAt(4, 560, 330); });
            add("18_click_skip", wide, tall, 24, -1, -1, preview -> { preview.pull(true); preview.clickAt(6, 600, 20); });
            add("19_click_thumb", wide, tall, 24, -1, -1, preview -> { preview.pool("normal"); preview.clickAt(4, 54, 188); });
        }

        private void clickAt(int atTick, float designX, float designY) {
            // The tick is stored in the float array and cast back to int in the tick override;
            // each click belongs to the shot whose setup added it, because next() clears the list
            // before running that setup.
            clicks.add(new float[] {atTick, designX, designY});
        }

        private void add(String name, int width, int height, int ticks, float mouseX, float mouseY, Consumer<PreviewScreen> setup) {
            // A null or blank filter keeps every shot; otherwise matching is by substring, so
            // "summary" keeps 11_summary_flip, 12_summary and 16_summary_wide.
            if (only == null || only.isBlank() || name.contains(only)) {
                shots.add(new Shot(name, width, height, ticks, mouseX, mouseY, setup));
            }
        }

        private void sync(List<ItemStack> warpResult, ResourceLocation warpPool) {
            // The normal pool comes first, then each directional pool, so pool() can look up the
            // families the script names.
            List<LootTokenPoolInfo> pools = new ArrayList<>();
            pools.add(LootTokenPools.normalPoolInfo());
            LootTokenPools.directionalPools().forEach(direction -> pools.add(direction.toInfo()));
            ui.applyPoolSync(pools, 37, 128, warehouse(), warpResult, warpPool);
        }

        /** Resets the UI, syncs the pools and selects the named one. */
        private void pool(String family) {
            ui.resetForPreview();
            sync(List.of(), LootTokenPools.NORMAL_POOL_ID);
            // "normal" maps to the normal pool id; any other family becomes an id in the
            // fantasyweapons namespace.
            ResourceLocation id = family.equals("normal") ? LootTokenPools.NORMAL_POOL_ID
                    : new ResourceLocation("fantasyweapons", family);
            LootTokenPoolInfo selectable = ui.pool(id);
            // If the id is not among the synced pools, no selection is made and the UI keeps
            // whatever the reset and sync left selected.
            if (selectable != null) {
                ui.selectPool(selectable);
            }
        }

        /** Starts a ten-item pull in golden_rush, with or without the legendary result. */
        private void pull(boolean legendary) {
            pool("golden_rush");
            // 0 and 118 match what requestLoot sends for a cost of 10 (128 - 10), so scripted and
            // clicked ten-item pulls reach receiveLoot with the same values.
            ui.receiveLoot(results(legendary), new ResourceLocation("fantasyweapons", "golden_rush"), 0, 118);
        }

        /** A golden_rush pull with the pity set to 170. */
        private void droughtPull() {
            pool("golden_rush");
            // Set after pool(), so the reset and sync it performs run before the pity is raised.
            ui.pity = 170;
            ui.receiveLoot(results(true), new ResourceLocation("fantasyweapons", "golden_rush"), 0, 118);
        }

        /** A single-item pull. */
        private void single() {
            pool("golden_rush");
            // 127 equals 128 - 1, the value requestLoot passes for a cost of 1.
            ui.receiveLoot(List.of(new ItemStack(MyMod.PATHFINDER_HELMET.get())),
                    new ResourceLocation("fantasyweapons", "golden_rush"), 38, 127);
        }

        /** Shows the settled summary for the given results. */
        private void settled(boolean legendary) {
            ui.resetForPreview();
            // No receiveLoot here: the results reach the UI only as the sync's warp result.
            sync(results(legendary), new ResourceLocation("fantasyweapons", "golden_rush"));
        }

        private static List<ItemStack> results(boolean legendary) {
            // Ten stacks; only the fourth depends on legendary, swapping the mod's GOLDEN_RUSH
            // item for a vanilla one.
            return List.of(
                    new ItemStack(Items.f_42594_, 16),
                    new ItemStack(Items.f_42416_, 7),
                    new ItemStack(Items.f_42436_),
                    legendary ? new ItemStack(MyMod.GOLDEN_RUSH.get()) : new ItemStack(Items.f_42437_),
                    EnchantedBookItem.m_41161_(new EnchantmentInstance(Enchantments.f_44977_, 4)),
                    new ItemStack(Items.f_42584_, 4),
                    new ItemStack(MyMod.PATHFINDER_HELMET.get()),
                    new ItemStack(Items.f_42686_),
                    new ItemStack(Items.f_42415_, 3),
                    new ItemStack(Items.f_42612_, 5));
        }

        /** Fourteen warehouse entries with fixed counts. */
        private static List<LootWarehouseViewEntry> warehouse() {
            List<ItemStack> stacks = List.of(
                    new ItemStack(MyMod.YING_JIE.get()),
                    new ItemStack(Items.f_42415_),
                    new ItemStack(Items.f_42436_),
                    new ItemStack(Items.f_42584_),
                    new ItemStack(MyMod.LAVA_WALKER_BOOTS.get()),
                    new ItemStack(Items.f_42594_),
                    new ItemStack(Items.f_42612_),
                    new ItemStack(Items.f_42437_),
                    new ItemStack(Items.f_42712_),
                    new ItemStack(Items.f_42416_),
                    new ItemStack(Items.f_42580_),
                    new ItemStack(Items.f_42534_),
                    new ItemStack(MyMod.LOOT_TOKEN.get()),
                    new ItemStack(Items.f_42792_));
            // Parallel to stacks by index and must be at least as long, or the loop below throws;
            // entry ids run from 1 to 14 via i + 1.
            int[] counts = {1, 14, 3, 9, 1, 128, 22, 1, 1, 31, 48, 17, 6, 2};
            List<LootWarehouseViewEntry> entries = new ArrayList<>();
            for (int i = 0; i < stacks.size(); i++) {
                entries.add(new LootWarehouseViewEntry(i + 1, stacks.get(i), counts[i]));
            }
            return entries;
        }

        @Override
        protected void m_7856_() {
            // Work happens only while index is still -1, so the first call starts shot one and
            // later calls leave the running shot alone.
            if (index < 0) {
                try {
                    Files.createDirectories(out);
                } catch (IOException exception) {
                    // A failed directory creation is only logged; the run still starts.
                    LOGGER.error("Warp preview cannot create {}", out, exception);
                }
                next();
            }
        }

        @Override
        public void m_86600_() {
            if (index < 0 || index >= shots.size()) {
                return;
            }
            // ui.tick runs before the overlay check, so the UI keeps animating while the shot's
            // counter is frozen.
            ui.tick();
            // Shot time stands still while an overlay is showing.
            if (f_96541_.m_91265_() != null) {
                return;
            }
            waited++;
            for (float[] click : clicks) {
                // Fires on exact equality with waited, so each click runs once; its design
                // coordinates are mapped through guiX and guiY, as the hover point is.
                if ((int) click[0] == waited) {
                    ui.mouseClicked(ui.guiX(click[1]), ui.guiY(click[2]), 0);
                }
            }
            // For example, 05_rules with 20 ticks is flagged on the tick where waited reaches 20.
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
            // -1000 puts the pointer far outside the UI so nothing is hovered; the real mouse
            // position is ignored for every shot.
            int hoverX = shot.mouseX() < 0 ? -1000 : (int) Math.round(ui.guiX(shot.mouseX()));
            int hoverY = shot.mouseY() < 0 ? -1000 : (int) Math.round(ui.guiY(shot.mouseY()));
            // The captured frame renders with a zero partial tick.
            ui.render(graphics, hoverX, hoverY, capture ? 0f : partialTick);
            if (!capture) {
                return;
            }
            // Cleared before saving, and next() follows even when the save fails, so one bad write
            // does not stall the run.
            capture = false;
            // Flush the batched GUI drawing before reading the framebuffer.
            graphics.m_280262_();
            // try-with-resources releases the captured image after writing; the file name is the
            // shot name plus .png.
            try (NativeImage image = Screenshot.m_92279_(f_96541_.m_91385_())) {
                image.m_85066_(out.resolve(shot.name() + ".png"));
                LOGGER.info("Warp preview saved {}", shot.name());
            } catch (IOException exception) {
                LOGGER.error("Warp preview failed to save {}", shot.name(), exception);
            }
            // Advancing from render means the next shot's resize and setup run right after this
            // frame is captured.
            next();
        }

        private void next() {
            index++;
            waited = 0;
            clicks.clear();
            if (index >= shots.size()) {
                LOGGER.info("Warp preview finished: {}", out);
                f_96541_.m_91395_();
                return;
            }
            Shot shot = shots.get(index);
            Window window = f_96541_.m_91268_();
            // The window is resized only when the size changes, so consecutive 1600x900 shots keep
            // it as is.
            if (window.m_85441_() != shot.width() || window.m_85442_() != shot.height()) {
                window.m_166447_(shot.width(), shot.height());
            }
            // Setup runs last, after the click list is cleared, so the clickAt entries it adds
            // survive for this shot.
            shot.setup().accept(this);
        }

        @Override
        public boolean m_6913_() {
            return true;
        }

        @Override
        public void requestLoot(int cost, ResourceLocation pool) {
            // Answers locally with fixed results instead of asking a server.
            ui.receiveLoot(cost == 1 ? List.of(new ItemStack(Items.f_42415_, 2)) : results(true), pool, 0, 128 - cost);
        }

        @Override
        public void warehouseAction(LootWarehouseActionPacket.Action action, long stackId) {
            // The preview has no warehouse to act on.
        }

        @Override
        public void close() {
            m_7379_();
        }

        @Override
        public @Nullable UUID playerId() {
            return PLAYER;
        }

    }
}
