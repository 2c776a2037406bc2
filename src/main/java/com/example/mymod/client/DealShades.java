/*
 * Draws one 16-by-4 pixel mask of shades in two places: as filled rectangles in GUI space and as
 * quads in front of a worn entity's face. A static map from entity id to the game time the shades
 * went on drives the world drawing. tryOn and award fill the map; each entity's render Post asks
 * wornSince, which expires entries after WEAR_TICKS and falls back to permanent wear through the
 * local player's ledger flag; logging out clears the map. Both paths read the same MASK and
 * colours, so the GUI and worn shapes match.
 */
package com.example.mymod.client;

import com.example.mymod.playerdata.PlayerDataAccess;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderLivingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import org.joml.Matrix4f;

/**
 * The pixel shades of the conscience mall: drawn flat in the mall, the warp reveal and the arena
 * result, and worn in the world. They drop onto the face of whoever puts them on: the local player
 * trying them on in the mall's mirror, a comeback MVP of the arena, and, for good, a player whose
 * bought shades are switched on.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
public final class DealShades {
    /** X is the frame, W the glint, anything else clear. One row is one pixel; 16 pixels wide. */
    private static final String[] MASK = {
            "XXXXXXXXXXXXXXXX",
            ".XWWXXX..XWWXXX.",
            ".XXWWXX..XXWWXX.",
            "..XXXX....XXXX.."
    };
    /**
     * Colours are plain RGB; each drawing path adds its own alpha.
     */
    private static final int FRAME = 0x0A0A0C;
    private static final int GLINT = 0xFFFFFF;
    /** Ticks the shades take to drop onto a face. */
    private static final float DROP_TICKS = 12.0F;
    /** A try-on or an award is worn this long. */
    private static final long WEAR_TICKS = 200L;
    /** Width of the worn shades in blocks. */
    private static final float WORN_WIDTH = 0.56F;
    /** Entity id to the game time the shades were put on. */
    private static final Map<Integer, Long> WORN = new HashMap<>();

    private DealShades() {
    }

    /**
     * Draws the shades centred at (cx, cy), width wide. progress 0..1 drops them from drop above
     * into place; alpha fades the whole.
     */
    public static void drawGui(GuiGraphics g, float cx, float cy, float width, float progress, float drop,
                               float alpha) {
        // The alpha ramps with four times the progress, so the shades reach full opacity a quarter
        // of the way through the drop; a result of zero or less draws nothing.
        float a = Mth.m_14036_(alpha * Mth.m_14036_(progress * 4.0F, 0.0F, 1.0F), 0.0F, 1.0F);
        if (a <= 0.0F || width <= 0.0F) {
            return;
        }
        float t = Mth.m_14036_(progress, 0.0F, 1.0F);
        // The offset is drop × (1 - t)², because 1 - (1 - (1 - t)²) reduces to (1 - t)², an
        // ease-out. At t = 0.5 with a drop of 20, the shades sit 5 pixels above cy; at t = 1 they
        // sit on it.
        float y0 = cy - drop * (1.0F - (1.0F - (1.0F - t) * (1.0F - t)));
        // Pixel size comes from the first row's length, so every MASK row must be 16 characters
        // for the columns to line up.
        float pixel = width / MASK[0].length();
        float left = cx - width / 2.0F;
        // Centres the rows vertically on y0.
        float top = y0 - pixel * MASK.length / 2.0F;
        // Alpha goes in the top byte of an ARGB int; a = 1 gives 0xFF000000.
        int alphaBits = Math.round(a * 255.0F) << 24;
        for (int row = 0; row < MASK.length; row++) {
            for (int col = 0; col < MASK[row].length(); col++) {
                char c = MASK[row].charAt(col);
                if (c != 'X' && c != 'W') {
                    continue;
                }
                int color = alphaBits | (c == 'X' ? FRAME : GLINT);
                // Each edge is rounded from the same expression a neighbouring cell uses, so
                // adjacent cells share edges without gaps even at fractional pixel sizes.
                g.m_280509_(Math.round(left + col * pixel), Math.round(top + row * pixel),
                        Math.round(left + (col + 1) * pixel), Math.round(top + (row + 1) * pixel), color);
            }
        }
    }

    /** Puts the shades on the local player for a while, dropping from above. */
    public static void tryOn() {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91074_ != null && minecraft.f_91073_ != null) {
            // Stamped with the current game time; putting them on again restarts both the drop and
            // the wear period.
            WORN.put(minecraft.f_91074_.m_19879_(), minecraft.f_91073_.m_46467_());
        }
    }

    /** The click of the shades settling, as a UI sound. */
    public static void clickUi() {
        Minecraft.m_91087_().m_91106_().m_120367_(SimpleSoundInstance.m_263171_(SoundEvents.f_12490_.m_203334_(), 1.6F));
    }

    /** Whether the entity has a humanoid head for the shades to sit on. */
    public static boolean fits(LivingEntity entity) {
        // True only when the entity's renderer is a LivingEntityRenderer whose model is a
        // HumanoidModel.
        return Minecraft.m_91087_().m_91290_().m_114382_(entity) instanceof LivingEntityRenderer<?, ?> renderer
                && renderer.m_7200_() instanceof HumanoidModel<?>;
    }

    /** Puts the shades on the entity for a while, dropping from above. */
    public static void award(LivingEntity entity) {
        // Uses the entity's own level time, the same clock that onRenderPost and wornSince compare
        // against.
        WORN.put(entity.m_19879_(), entity.m_9236_().m_46467_());
    }

    /** Game time the entity put the shades on; Long.MIN_VALUE when they are worn for good; null if not worn. */
    private static Long wornSince(LivingEntity entity, long now) {
        Long since = WORN.get(entity.m_19879_());
        // The bound is inclusive: 200 ticks after putting them on the shades still show, and at
        // 201 the entry is dropped.
        if (since != null && now - since <= WEAR_TICKS) {
            return since;
        }
        if (since != null) {
            // Expired entries are removed lazily, only when that entity is next rendered.
            WORN.remove(entity.m_19879_());
        }
        Minecraft minecraft = Minecraft.m_91087_();
        // Permanent wear applies only to the local player, and only when its data reports the
        // shades on; when no data is present it counts as off.
        if (entity == minecraft.f_91074_
                && PlayerDataAccess.get(minecraft.f_91074_).map(data -> data.conscienceLedger().shadesOn()).orElse(false)) {
            // Long.MIN_VALUE is a sentinel that onRenderPost turns into an already finished drop.
            return Long.MIN_VALUE;
        }
        return null;
    }

    @SubscribeEvent
    public static void onRenderPost(RenderLivingEvent.Post<?, ?> event) {
        LivingEntity entity = event.getEntity();
        long now = entity.m_9236_().m_46467_();
        Long since = wornSince(entity, now);
        if (since == null || entity.m_20145_()) {
            return;
        }
        float partial = event.getPartialTick();
        // Permanent wear starts at DROP_TICKS, so it never drops. Otherwise the age includes the
        // partial tick for smooth motion: 6 ticks in plus 0.5 gives t = 6.5 / 12.
        float age = since == Long.MIN_VALUE ? DROP_TICKS : (now - since) + partial;
        float t = Mth.m_14036_(age / DROP_TICKS, 0.0F, 1.0F);
        // The lift falls from 1.2 blocks to 0 along (1 - t)²; at t = 0.5 it is 0.3.
        float lift = (1.0F - t) * (1.0F - t) * 1.2F;
        PoseStack pose = event.getPoseStack();
        // Paired with the pop at the end, so these transforms do not carry over to later drawing
        // on this pose stack.
        pose.m_85836_();
        pose.m_85837_(0.0, entity.m_20192_() + lift, 0.0);
        pose.m_252781_(Axis.f_252436_.m_252977_(-Mth.m_14189_(partial, entity.f_20886_, entity.f_20885_)));
        pose.m_252781_(Axis.f_252529_.m_252977_(entity.m_146909_()));
        Matrix4f matrix = pose.m_85850_().m_252922_();
        VertexConsumer consumer = event.getMultiBufferSource().m_6299_(RenderType.m_269166_());
        float pixel = WORN_WIDTH / MASK[0].length();
        float left = -WORN_WIDTH / 2.0F;
        // Rows grow downward from here; at 0.56 / 16 = 0.035 blocks per pixel, four rows end at
        // 0.08 - 0.14 = -0.06.
        float top = 0.08F;
        // Just in front of the face, which sits a quarter block ahead of the eye line.
        float z = 0.27F;
        for (int row = 0; row < MASK.length; row++) {
            for (int col = 0; col < MASK[row].length(); col++) {
                char c = MASK[row].charAt(col);
                if (c != 'X' && c != 'W') {
                    continue;
                }
                int rgb = c == 'X' ? FRAME : GLINT;
                // Mirrored in x: the face looks along +z, so its left is +x.
                float x0 = -(left + col * pixel);
                float x1 = -(left + (col + 1) * pixel);
                float y0 = top - row * pixel;
                float y1 = top - (row + 1) * pixel;
                // World quads are always fully opaque; unlike the GUI path, they take no alpha.
                quad(consumer, matrix, x0, y0, x1, y1, z, rgb);
            }
        }
        // Must stay paired with the push above.
        pose.m_85849_();
    }

    private static void quad(VertexConsumer consumer, Matrix4f matrix, float x0, float y0, float x1, float y1,
                             float z, int rgb) {
        // Splits 0xRRGGBB into channels; FRAME gives 10, 10 and 12.
        int r = rgb >> 16 & 0xFF;
        int g = rgb >> 8 & 0xFF;
        int b = rgb & 0xFF;
        consumer.m_252986_(matrix, x0, y0, z).m_6122_(r, g, b, 255).m_5752_();
        consumer.m_252986_(matrix, x0, y1, z).m_6122_(r, g, b, 255).m_5752_();
        consumer.m_252986_(matrix, x1, y1, z).m_6122_(r, g, b, 255).m_5752_();
        consumer.m_252986_(matrix, x1, y0, z).m_6122_(r, g, b, 255).m_5752_();
    }

    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        // Entity ids come from the session being left, so they are cleared rather than matched
        // against entities of the next one.
        WORN.clear();
    }
}
