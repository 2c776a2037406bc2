/*
 * Runs a timed client-side coda of about 432 ticks that covers the screen, shows a book page
 * through MemoirBook, and plays sound cues. Its clock comes from the game time stamped by start,
 * or, when nothing was stamped, from UsurperFinale's age offset by 571 ticks. Each client tick,
 * every whole frame not yet handled is passed to step for its sounds, while draw reads the same
 * clock with the partial tick to render. When the clock leaves its window, the tick handler clears
 * the stamp and frame counter once and releases the book.
 */
package com.example.mymod.prototype.usurper.client;

import com.example.mymod.codex.client.tome.MemoirBook;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Client side of the coda: the covered screen, the book page, its sounds, and the close. */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
public final class UsurperCoda {
    /**
     * Beats in coda ticks; FLIP is where the book's own timeline starts, since step and draw hand
     * MemoirBook the frame minus FLIP.
     */
    private static final int FLIP = 44;
    private static final int LAND = 216;
    private static final int WRITE = 246;
    private static final int WRITTEN = WRITE + 44;
    private static final int BURN = 336;
    private static final int ASH = 392;
    /**
     * age reports -1 from END onward, which is what ends the coda in tick.
     */
    private static final int END = 432;

    /** The game tick the coda began on, or {@link Long#MIN_VALUE} when it is timed off the finale. */
    private static long own = Long.MIN_VALUE;
    /**
     * Last frame passed to step, or -1 for none; tick resumes at handled + 1 so each frame's cues
     * fire once.
     */
    private static int handled = -1;
    /**
     * Whether the previous tick saw the coda running, so the cleanup in tick runs only on the
     * falling edge.
     */
    private static boolean live;

    private UsurperCoda() {
    }

    public static void start() {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) {
            return;
        }
        // Restamping also resets handled, so cues replay from frame 0.
        own = mc.f_91073_.m_46467_();
        handled = -1;
    }

    /** Ticks since the coda began: measured from the coda's own stamp, or the finale's beat. */
    public static double age(float pt) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) {
            return -1;
        }
        double t;
        if (own != Long.MIN_VALUE) {
            // The partial tick gives sub-tick ages: stamped at 1000, now 1010 with pt 0.5, the age
            // is 10.5.
            t = (double) mc.f_91073_.m_46467_() + pt - own;
        } else {
            double finale = UsurperFinale.age(pt);
            if (finale < 0) {
                return -1;
            }
            // Coda time starts 571 finale ticks in: a finale age of 600 gives a coda age of 29.
            t = finale - 571.0;
        }
        return t < 0 || t >= END ? -1 : t;
    }

    public static boolean running() {
        return age(0) >= 0;
    }

    /**
     * Clamped smoothstep: 0 at or below 0, 0.5 at 0.5, 1 at or above 1.
     */
    private static float smooth(double x) {
        float t = (float) Mth.m_14008_(x, 0, 1);
        return t * t * (3 - 2 * t);
    }

    /** Lines revealed by the hand at coda-time {@code time}. */
    private static int written(double time) {
        int total = MemoirBook.handLength();
        // Lines revealed grow across the 44-tick write window, rounded up: with 10 lines at time
        // 250, 10 × 4 / 44 ≈ 0.91 gives 1; at or before WRITE it is 0, at WRITTEN all lines.
        return (int) Mth.m_14008_(Math.ceil(total * (time - WRITE) / 44.0), 0, total);
    }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || mc.m_91104_()) return;
        double at = age(0);
        if (at < 0) {
            if (live) {
                live = false;
                handled = -1;
                own = Long.MIN_VALUE;
                MemoirBook.release();
            }
            return;
        }
        live = true;
        // Catches up every whole frame since the last handled one, so frames skipped between
        // client ticks still get their cues; Math.max starts a fresh run at 0.
        for (int frame = Math.max(0, handled + 1); frame <= (int) at; frame++) {
            handled = frame;
            step(mc, frame);
        }
    }

    /** Plays the coda's sound cues for tick {@code frame}. */
    private static void step(Minecraft mc, int frame) {
        Vec3 body = mc.f_91063_.m_109153_().m_90583_();
        // Frame 6.
        if (frame == FLIP - 38) {
            sound(body, SoundEvents.f_11714_, 1f, 0.8f);
        }
        // Book sounds get book time, which is negative before FLIP.
        MemoirBook.soundsForward(frame - FLIP, body);
        if (frame == LAND + 2) {
            sound(body, SoundEvents.f_11714_, 0.8f, 0.7f);
        }
        // One scratch per tick in which the revealed line count changes, its pitch wobbling by up
        // to 0.10 around 1.25.
        if (frame > WRITE && frame <= WRITTEN && written(frame) != written(frame - 1)) {
            sound(body, SoundEvents.f_12493_, 0.55f, 1.25f + 0.10f * (float) Math.sin(frame * 1.7));
        }
        if (frame == WRITTEN + 8) {
            sound(body, SoundEvents.f_11699_, 0.9f, 0.5f);
            sound(body, SoundEvents.f_11700_, 0.6f, 0.6f);
        }
        if (frame == BURN) {
            sound(body, SoundEvents.f_11874_, 0.5f, 0.6f);
        }
        // Crackles at frames 340, 354, 368 and 382, pitch rising 0.7, 0.75, 0.8, 0.85.
        if (frame > BURN && frame < ASH && (frame - BURN) % 14 == 4) {
            sound(body, SoundEvents.f_11936_, 1.4f, 0.7f + 0.05f * ((frame - BURN) / 14));
        }
        if (frame == ASH - 6) {
            sound(body, SoundEvents.f_11937_, 0.5f, 0.6f);
        }
    }

    private static void sound(Vec3 at, SoundEvent sound, float vol, float pitch) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ != null) {
            mc.f_91073_.m_7785_(at.f_82479_, at.f_82480_, at.f_82481_, sound, SoundSource.MASTER, vol, pitch, false);
        }
    }

    /** Hides every HUD overlay but the finale page while the coda runs. */
    @SubscribeEvent
    public static void hud(RenderGuiOverlayEvent.Pre event) {
        if (age(0) < 0) {
            return;
        }
        // Only the id's path is compared, so an overlay of any namespace with that path stays
        // visible.
        if (!event.getOverlay().id().m_135815_().equals("usurper_finale_page")) {
            event.setCanceled(true);
        }
    }

    /** Draws the cover and the book page for the current coda time. */
    static void draw(GuiGraphics gfx, float pt, int w, int h) {
        double t = age(pt);
        if (t < 0) {
            return;
        }
        // Fades everything out between ticks 408 and 428, before END at 432.
        float dying = 1 - smooth((t - 408) / 20.0);

        // The black cover only shows for a stamped coda, reaching full opacity over the first 12
        // ticks; the alpha sits in the top byte with zero RGB.
        if (own != Long.MIN_VALUE) {
            int cover = (int) (255 * smooth(t / 12.0));
            gfx.m_280509_(0, 0, w, h, cover << 24);
        }
        float wash = smooth((t - 4) / 22.0) * dying;
        // Skips the book while it is nearly invisible, roughly before tick 4 and after the fade.
        if (wash <= 0.01f) {
            return;
        }
        // Extra dimming starts at 0.30 and falls to 0 between ticks 10 and 50.
        float dim = 0.30f * (1 - smooth((t - 10) / 40.0));
        // Burn progress rises linearly from 0 at BURN to 1 at ASH.
        float burn = (float) Mth.m_14008_((t - BURN) / (ASH - BURN), 0, 1);
        float anchor = smooth((t - 222) / 38.0);
        MemoirBook.drawForward(gfx, t - FLIP, wash, w, h, dim, written(t), anchor, burn);
    }
}
