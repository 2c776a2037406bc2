package com.example.mymod.client.tooltipframe;

import java.util.ArrayDeque;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderTooltipEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.common.Mod;

/**
 * Registered for the client side only.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
public final class TooltipFrames {
    public static final ResourceLocation SHEET = new ResourceLocation(
            "fantasyweapons", "textures/gui/item_sheet/frames.png");

    /**
     * Frame 0 goes to items in the codex_entries tag.
     */
    private static final TagKey<Item> LEGENDARY = TagKey.m_203882_(
            Registries.f_256913_, new ResourceLocation("fantasyweapons", "codex_entries"));
    private static final TagKey<Item> MYTHIC = TagKey.m_203882_(
            Registries.f_256913_, new ResourceLocation("fantasyweapons", "mythic_items"));

    // One row per frame: border start, border end, background start, background end.
    private static final int[][] COLOURS = {
            { 0xFFD9B66F, 0xFF6E5228, 0xF81B1722, 0xF80E0C12 },
            { 0xFFE9A07A, 0xFF7A2238, 0xF8221420, 0xF8100A10 } };

    private static Boolean legendaryTooltips;

    private record Pending(int frame, int x, int y) {}

    /** Recent frame captures keyed by tooltip position, newest first; matched when the background is drawn. */
    private static final java.util.ArrayDeque<Pending> PENDING = new java.util.ArrayDeque<>();

    private TooltipFrames() {}

    /** Whether the Legendary Tooltips mod is loaded; cached after the first check. */
    private static boolean legendaryTooltipsPresent() {
        if (legendaryTooltips == null) {
            legendaryTooltips = ModList.get().isLoaded("legendarytooltips");
        }
        return legendaryTooltips;
    }

    /** The frame variant for an item, or -1 for a plain tooltip. */
    public static int frameOf(ItemStack stack) {
        if (stack == null || stack.m_41619_()) return -1;
        // Mythic is checked first, so an item in both tags gets frame 1.
        if (stack.m_204117_(MYTHIC)) return 1;
        if (stack.m_204117_(LEGENDARY)) return 0;
        return -1;
    }

    @SubscribeEvent
    public static void onColor(RenderTooltipEvent.Color event) {
        // Leave tooltip styling to Legendary Tooltips when it is installed.
        if (legendaryTooltipsPresent()) return;
        int frame = frameOf(event.getItemStack());
        if (frame < 0) return;
        // Frame is 0 or 1 here, one row of COLOURS each.
        int[] colours = COLOURS[frame];
        event.setBorderStart(colours[0]);
        event.setBorderEnd(colours[1]);
        event.setBackgroundStart(colours[2]);
        event.setBackgroundEnd(colours[3]);

        // Positions are only captured for framed tooltips. Capping at 8 drops the oldest, so
        // captures whose background is never drawn cannot pile up.
        PENDING.push(new Pending(frame, event.getX(), event.getY()));
        while (PENDING.size() > 8) PENDING.removeLast();
    }

    /** Draws the frame decor for a tooltip whose colours were captured at the same position. */
    public static void afterBackground(
            GuiGraphics graphics, int x, int y, int width, int height, int z) {
        Pending match = null;
        // Iteration runs newest first, so the latest capture at a shared position wins.
        for (Pending pending : PENDING) {
            if (pending.x() == x && pending.y() == y) { match = pending; break; }
        }
        if (match == null) return;
        // Each capture is consumed by a single draw.
        PENDING.remove(match);
        int frame = match.frame();
        graphics.m_280262_();
        // The decor is drawn one z step above the layer passed in.
        drawDecor(graphics, frame, x, y, width, height, z + 1);
    }

    public static void drawDecor(
            GuiGraphics graphics, int frame, int x, int y, int width, int height, int z) {
        // Frames 0 and 1 give u 0 and v 0 or 16. From frame 8 on, u moves 64 right and v wraps
        // every 8 frames.
        int sheetU = (frame / 8) * 64;
        int row = (frame * 16) % 128;

        var pose = graphics.m_280168_();
        pose.m_85836_();
        pose.m_252880_(0, 0, z);

        // Corners, offset outward over the box edge.
        graphics.m_280163_(SHEET, x - 6, y - 6, sheetU, row, 8, 8, 128, 128);
        // The right corners sit 6 px past the right edge, mirroring x - 6. For x 10 and width 100
        // that is x 108, taken from the last 8-px column of the 64-wide strip.
        graphics.m_280163_(SHEET, x + width - 8 + 6, y - 6, sheetU + 56, row, 8, 8, 128, 128);
        graphics.m_280163_(SHEET, x - 6, y + height - 8 + 6, sheetU, row + 8, 8, 8, 128, 128);
        graphics.m_280163_(SHEET, x + width - 8 + 6, y + height - 8 + 6, sheetU + 56, row + 8, 8, 8, 128, 128);

        // Top and bottom centre pieces, only on boxes wide enough to hold them.
        if (width >= 48) {
            // The 48-px piece is centred. For x 10 and width 100 it spans 36 to 84, set 3 px
            // further out than the corners.
            graphics.m_280163_(SHEET, x + width / 2 - 24, y - 9, sheetU + 8, row, 48, 8, 128, 128);
            graphics.m_280163_(SHEET, x + width / 2 - 24, y + height - 8 + 9, sheetU + 8, row + 8, 48, 8, 128, 128);
        }
        pose.m_85849_();
    }

    public static int[] colours(int frame) {
        // Out-of-range frames clamp to the nearest row, so -1 gets row 0. The result is a copy, so
        // the table cannot be altered through it.
        return COLOURS[Math.max(0, Math.min(COLOURS.length - 1, frame))].clone();
    }
}
