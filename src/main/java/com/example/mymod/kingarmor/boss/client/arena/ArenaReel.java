package com.example.mymod.kingarmor.boss.client.arena;

import com.example.mymod.client.hud.HudPainter;
import com.example.mymod.kingarmor.boss.ArenaReelTimeline;
import com.example.mymod.kingarmor.boss.EmberArenaKinds.Side;
import com.example.mymod.kingarmor.boss.EmberArenaKinds.Stage;
import com.example.mymod.kingarmor.boss.EmberArenaKinds.Unit;
import com.example.mymod.kingarmor.boss.EmberArenaReplay;
import com.example.mymod.networking.EmberTournamentPacket;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.VertexSorting;
import com.mojang.logging.LogUtils;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

/**
 * The highlight reel: at HIGHLIGHTS the series' latest rounds play back one
 * after another, each from a round's master replay or, failing that, the
 * footage kept from the client ring when the round ended.
 * <p>
 * This class only copies a finished round's frames into a self-contained
 * {@code Clip} of its own targets and hands drawing back to
 * {@link ArenaReplay#quad}. A round without footage gets a titled recap card.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
public final class ArenaReel {

    private ArenaReel() {}

    // ════════════════════════ capture ════════════════════════

    /** Rounds kept at most, pictures per clip at most, and the widest kept width. */
    private static final int RETAIN = 5;
    private static final int MOST = 110;
    private static final int WIDTH = 768;

    private record Picture(TextureTarget target, double stamp, int shot) {}

    private record Clip(List<Picture> pictures, int length, int fall) {}

    /** Round → clip: a round kept again replaces its clip, and the lowest round
     *  is evicted first when the map is full. */
    private static final TreeMap<Integer, Clip> CLIPS = new TreeMap<>();
    private record Pending(List<ArenaReplay.Frame> frames, double start, int length, int fall, int round) {}
    private static final ArrayDeque<Pending> PENDING = new ArrayDeque<>();
    private static boolean wasSeries;

    /**
     * A finished round's master frames, queued for copying into the reel's own
     * clip on the next render tick.
     */
    static void keep(List<ArenaReplay.Frame> frames, double start, int length, int fall) {
        EmberTournamentPacket state = ArenaSeries.state();
        if (ArenaSeries.active() && state != null && !frames.isEmpty()) {
            // The list is copied, so later changes to the caller's list do not alter the queued
            // frames.
            PENDING.add(new Pending(new ArrayList<>(frames), start, length, fall,
                    boutRecord(state)));
        }
    }

    /**
     * The record a kept round belongs to: once the series is past the bout it
     * is the last record, otherwise the next one.
     */
    private static int boutRecord(EmberTournamentPacket state) {
        boolean reveal = state.stage() == Stage.AFTER || state.stage() == Stage.INTERMISSION
                || state.stage() == Stage.HIGHLIGHTS || state.stage() == Stage.CLOSING;
        // With three records, footage kept during the bout belongs to index 3, the record not yet
        // written; after the bout it belongs to index 2.
        return reveal ? Math.max(0, state.records().size() - 1) : state.records().size();
    }

    /**
     * A bout that left no replay for the reel: its footage comes from the client
     * ring instead, filed under the last recorded round.
     */
    static void boutOver() {
        EmberTournamentPacket state = ArenaSeries.state();
        if (!ArenaSeries.active() || state == null || state.records().isEmpty()) return;
        int round = state.records().size() - 1;
        // A master replay already kept or queued for this round wins over ring footage.
        if (CLIPS.containsKey(round)) return;
        for (Pending pending : PENDING) if (pending.round == round) return;
        ArenaReplay.Footage footage = ArenaReplay.footageForReel();
        if (footage == null || footage.frames().isEmpty()) return;
        PENDING.add(new Pending(new ArrayList<>(footage.frames()), footage.start(),
                footage.length(), footage.fall(), round));
        LogUtils.getLogger().info(
                "Ember arena reel: round {} had no replay, kept its {} from the ring",
                round + 1, footage.best() ? "best moment" : "last seconds");
    }

    @SubscribeEvent
    public static void onRenderTick(TickEvent.RenderTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        boolean series = ArenaSeries.active();
        // Clips are freed only on the tick the series goes from active to inactive.
        if (!series && wasSeries) free(); // a series that ended still owes its VRAM back
        wasSeries = series;
        // Copying one clip per tick spreads the texture work across frames.
        Pending pending = PENDING.poll(); // one clip per tick
        if (pending != null) copy(pending);
    }

    private static void copy(Pending pending) {
        List<ArenaReplay.Frame> frames = pending.frames;
        double start = pending.start;
        int length = pending.length;
        int fall = pending.fall;
        int round = pending.round;
        RenderTarget main = Minecraft.m_91087_().m_91385_();
        TextureTarget firstPicture = frames.get(0).picture;
        // Keep the source aspect: a 1920×1080 first picture gives 768 wide and 432 high before the
        // budget fit.
        int kept = Math.min(WIDTH, firstPicture.f_83915_);
        // Even grid, at most WIDTH wide and within the capture budget.
        ArenaCaptureBudget.Size grid = ArenaCaptureBudget.fit(kept,
                Math.max(1, Math.round((float) (kept * firstPicture.f_83916_) / Math.max(1, firstPicture.f_83915_))),
                488064L);
        int width = grid.width(), height = grid.height();
        // When the map is full, a round older than every kept round is skipped before any texture
        // is made, so late footage of an old round never evicts a newer one; with rounds 3 to 7
        // kept, round 2 is dropped.
        if (!CLIPS.containsKey(round) && CLIPS.size() >= RETAIN && round < CLIPS.firstKey()) return;
        // Free the round's old clip before the size check, so re-keeping a round replaces it
        // instead of also evicting the lowest.
        freeClip(CLIPS.remove(round));
        if (CLIPS.size() >= RETAIN) freeClip(CLIPS.pollFirstEntry().getValue());
        // Saved before any copy so the finally block can restore it even when a copy throws.
        Matrix4f projection = new Matrix4f(RenderSystem.getProjectionMatrix());
        VertexSorting sorting = RenderSystem.getVertexSorting();
        List<Picture> pictures = new ArrayList<>();
        // Starting at negative infinity lets the first frame in range always pass the spacing
        // test.
        double last = Double.NEGATIVE_INFINITY;
        // Pictures are kept denser from sixteen ticks before the fall onward.
        double denseTo = (fall - 10) - 6;
        try {
            for (ArenaReplay.Frame f : frames) {
                double t = f.stamp - start;
                // Frames up to one tick outside the round's window are still kept.
                if (t < -1 || t > length + 1) continue;
                if (t - last < (t >= denseTo ? 0.34 : 0.8)) continue;
                // The cap is checked after spacing, so a long round loses its tail rather than
                // being thinned evenly.
                if (pictures.size() >= MOST) break;
                last = t;
                TextureTarget picture = new TextureTarget(width, height, false, Minecraft.f_91002_);
                try {
                    picture.m_83936_(9729);
                    picture.m_83931_(0.0F, 0.0F, 0.0F, 1.0F);
                    picture.m_83954_(Minecraft.f_91002_);
                    picture.m_83947_(true);
                    f.picture.m_83938_(width, height);
                    pictures.add(new Picture(picture, t, f.shot));
                } catch (RuntimeException e) {
                    picture.m_83930_(); // a half-made picture leaked is GPU memory nothing ever frees
                    throw e;
                }
            }
        } catch (RuntimeException e) {
            LogUtils.getLogger().warn("Ember arena reel could not keep a clip", e);
        } finally {
            main.m_83947_(true);
            RenderSystem.setProjectionMatrix(projection, sorting);
            RenderSystem.enableDepthTest();
        }
        // Pictures made before a failure are still stored as a partial clip; an empty result
        // stores nothing, and that round then shows its card for the whole slot.
        if (!pictures.isEmpty()) CLIPS.put(round, new Clip(pictures, length, fall));
        LogUtils.getLogger().info(
                "Ember arena reel kept round {}: {} pictures", round + 1, pictures.size());
    }

    /** Give the VRAM back and drop any clips still waiting to be copied. */
    static void free() {
        CLIPS.values().forEach(ArenaReel::freeClip);
        CLIPS.clear();
        dropPending();
    }

    private static void freeClip(Clip clip) {
        if (clip != null) for (Picture picture : clip.pictures) picture.target.m_83930_();
    }

    static void dropPending() {
        PENDING.clear();
    }

    // ════════════════════════ render ════════════════════════

    /** Rounds we hold footage for. */
    static int clips() {
        return CLIPS.size();
    }

    /** Draws the reel (true), or stays out of the way (false) at any other stage. */
    static boolean render(GuiGraphics graphics, int width, int height) {
        EmberTournamentPacket state = ArenaSeries.state();
        if (!ArenaSeries.active() || state == null || state.stage() != Stage.HIGHLIGHTS) return false;
        long time = Util.m_137550_() - ArenaSeries.stageAt();
        List<EmberTournamentPacket.RoundView> rounds = state.records();
        // Only the last five rounds are reeled: with seven records, rounds 2 to 6 are shown.
        int reeled = Math.min(5, rounds.size());
        int first = rounds.size() - reeled;
        // Total length and clip length come from ArenaReelTimeline; each slot is
        // a card followed by the round's clip.
        long duration = ArenaReelTimeline.totalMs(rounds.size());
        long intro = 1400, card = 1500, slot = card + ArenaReelTimeline.clipMs();
        long outroStart = duration - 1100;
        if (time >= duration) return false;
        if (time < intro) { // opening sting
            float sting = (float) time / intro;
            // The first round's card appears under the second half of the opening sting.
            if (sting > 0.5F) cardFor(graphics, width, height, rounds.get(first), first, 0);
            ArenaReplay.sting(graphics, width, height, sting, true);
            return true;
        }
        if (time >= outroStart) { // closing sting
            float sting = (time - outroStart) / 1100f;
            if (sting < 0.5F) black(graphics, width, height);
            ArenaReplay.sting(graphics, width, height, sting, false);
            // From halfway through the closing sting, the black backdrop stops and render reports
            // false while the sting still draws.
            return sting < 0.5F;
        }
        long within = time - intro;
        // Clamped so that any time left after the last slot stays on the last round.
        int index = (int) Math.min(reeled - 1, within / slot);
        long offset = within - index * slot;
        int round = first + index;
        Clip footage = CLIPS.get(round);
        // Each slot shows the card for its first 1500 ms and the clip after that; a round with no
        // clip keeps its card for the whole slot.
        if (offset >= card && footage != null && !footage.pictures.isEmpty()) {
            footage(graphics, width, height, footage, offset - card);
        } else {
            cardFor(graphics, width, height, rounds.get(round), round, offset);
        }
        return true;
    }

    private static void black(GuiGraphics graphics, int width, int height) {
        HudPainter paint = HudPainter.begin(graphics, false);
        paint.rect(0, 0, width, height, 0x050404, 1.0F);
        paint.end();
    }

    /** The best-moment card: round number, winner's side, MVP. */
    private static void cardFor(GuiGraphics graphics, int width, int height,
                         EmberTournamentPacket.RoundView view, int round, long offset) {
        // The card fades in over 300 ms: at 150 ms, reveal is 0.5.
        float reveal = Mth.m_14036_(offset / 300f, 0, 1);
        // A winner other than 0 or 1 gets no side tint and no "won" line.
        Side win = view.winner() == 0 ? Side.LEFT : view.winner() == 1 ? Side.RIGHT : null;
        HudPainter paint = HudPainter.begin(graphics, false);
        paint.rect(0, 0, width, height, 0x050404, 1.0F);
        if (win != null) {
            boolean left = win == Side.LEFT;
            paint.rectH(0, 0, width, height, left ? ArenaInk.deep(win) : 0x050404, left ? 0.7F : 0.0F,
                    left ? 0x050404 : ArenaInk.deep(win), left ? 0.0F : 0.7F);
        }
        float middle = height / 2f;
        paint.rectH(width * 0.2F, middle + 22, width * 0.5F, middle + 23, 0xE8C27A, 0.0F, 0xE8C27A, reveal);
        paint.rectH(width * 0.5F, middle + 22, width * 0.8F, middle + 23, 0xE8C27A, reveal, 0xE8C27A, 0.0F);
        paint.end();
        // A height of 320 gives scale 2.0, and the scale settles from 4% larger as the reveal
        // finishes.
        float scale = Mth.m_14036_(height / 160f, 1.6F, 3.0F);
        scale *= 1 + 0.04F * (1 - reveal);
        ArenaInk.outlined(graphics, Component.m_237110_("gui.fantasyweapons.ember_arena.reel.round", round + 1),
                width / 2f, middle - 28 - scale * 4, scale, 0xE8C27A, 0x120A06, reveal, 0);
        ArenaInk.text(graphics, Component.m_237115_("gui.fantasyweapons.ember_arena.reel.best"),
                width / 2f, middle - 4, 1.0F, 0xF1E6D2, reveal, 0, true);
        if (win != null) {
            ArenaInk.text(graphics, Component.m_237110_("gui.fantasyweapons.ember_arena.reel.won",
                    ArenaBroadcast.sideName(win)), width / 2f, middle + 8, 0.9F,
                    ArenaInk.bright(win), reveal, 0, true);
        }
        if (view.mvpUnit() >= 0) {
            // floorMod keeps an out-of-range unit index inside the enum.
            Unit hero = Unit.values()[Math.floorMod(view.mvpUnit(), Unit.values().length)];
            // Any MVP side other than 1 is drawn as LEFT.
            Side heroSide = view.mvpSide() == 1 ? Side.RIGHT : Side.LEFT;
            ArenaInk.text(graphics, Component.m_237110_("gui.fantasyweapons.ember_arena.reel.mvp",
                    Component.m_237115_(hero.key()), Math.round(view.mvpDealt())),
                    width / 2f, middle + 30, 0.85F, ArenaInk.bright(heroSide), reveal, 0, true);
        }
    }

    /** A kept round's picture, full-screen, crossfading pictures — the shared painter. */
    private static void footage(GuiGraphics graphics, int width, int height, Clip clip, long offset) {
        black(graphics, width, height);
        double tick = EmberArenaReplay.tickAt(offset, clip.length, clip.fall);
        Picture a = null, b = null;
        for (Picture picture : clip.pictures) {
            // a becomes the last picture at or before the tick, and b the first picture after it.
            if (picture.stamp <= tick) a = picture;
            else { b = picture; break; }
        }
        // Before the first picture, the first picture is shown.
        if (a == null) a = b;
        if (a != null) {
            ArenaReplay.quad(graphics, a.target, width, height, 1.0F);
            if (b != null && b != a) {
                // The 0.001 floor avoids dividing by zero when two pictures share a stamp.
                float blend = (float) Mth.m_14008_((tick - a.stamp)
                        / Math.max(0.001, b.stamp - a.stamp), 0.0, 1.0);
                // No crossfade across a shot cut: the cut stays hard.
                if (blend > 0.02F && a.shot == b.shot) ArenaReplay.quad(graphics, b.target, width, height, blend);
            }
        }
        ArenaReplay.dressing(graphics, width, height, tick, clip.length, clip.fall);
    }
}
