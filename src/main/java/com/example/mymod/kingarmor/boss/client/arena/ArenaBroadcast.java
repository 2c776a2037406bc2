/*
 * Server state packets enter through onState, which stores the countdown and fight numbers with
 * the level game time they arrived at. When the arena state changes, onState also resets or starts
 * the other arena layers and plays cue sounds. Feed packets enter through receive, which routes
 * each event by type to the numbers, feed, director, crowd, replay and cast layers. countdownLeft,
 * introAge and clock project the last server number forward using game time plus partial tick, so
 * the rest of the layer can read them between packets. Drawing arrives either from a GUI overlay
 * through render or from onRenderTick while the HUD is hidden, and both paths end in draw, which
 * layers everything in a fixed order.
 */
package com.example.mymod.kingarmor.boss.client.arena;

import com.example.mymod.kingarmor.boss.ArenaSounds;
import com.example.mymod.kingarmor.boss.EmberArenaKinds;
import com.example.mymod.networking.EmberArenaFeedPacket;
import com.example.mymod.networking.EmberArenaStatePacket;
import com.example.mymod.networking.EmberTournamentPacket;
import com.mojang.blaze3d.platform.Lighting;
import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexSorting;
import com.mojang.logging.LogUtils;

import java.util.Locale;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.ForgeHooksClient;
import net.minecraftforge.client.gui.overlay.ForgeGui;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

/**
 * The camera-side broadcast. It listens to the arena state and the hit/fall
 * feed, then renders what a match producer would overlay: a scoreboard,
 * floating damage, the fall feed and a phase banner. Everything here is
 * screen-space.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
public final class ArenaBroadcast {

    /** Logs diagnostic lines when the environment variable is set. */
    static final boolean CHECK = System.getenv("FW_ARENA_BROADCAST_CHECK") != null;

    /** Whether the broadcast overlay is drawn. */
    static boolean shown = true;

    /** Last state seen, to spot the moments a banner should appear. */
    private static EmberArenaKinds.State last;

    /** Countdown length and the last remaining count the server sent, with the game time it arrived. */
    private static int countdownTotal = 60;
    private static int countdownLeft;
    /**
     * countdownLeft(partialTick) subtracts the ticks elapsed since countdownAt from this stored
     * count, so the two fields are always written together.
     */
    private static double countdownAt;

    /** The fight clock counts up from the last number the server sent. */
    private static int clockBase;
    /**
     * NaN here freezes the clock: clock() then returns clockBase unchanged, which is how the ENDED
     * state holds the final time.
     */
    private static double clockAt;

    /** Ticks spent in a full time stop, which the fight clock leaves out. */
    private static double heldTicks;
    /**
     * NaN means no full stop is being counted; otherwise this is the game time at which the
     * current stop was first seen.
     */
    private static double heldFrom = Double.NaN;

    /** Wall-clock moments the fight began and ended. */
    static long fightAt;
    static long endedAt;

    private ArenaBroadcast() {
    }

    /**
     * Both the toggle and arena membership must hold; draw reads the shown field directly and does
     * its own arena check.
     */
    public static boolean shown() {
        return shown && EmberArenaClient.inArena();
    }

    // -----------------------------------------------------------------------
    // State from the server.
    // -----------------------------------------------------------------------

    static void onState(EmberArenaStatePacket packet) {
        // Read the clock at the moment the number arrived.
        double now = gameTime(0f);
        EmberArenaKinds.State state = packet.state();

        if (state == EmberArenaKinds.State.COUNTDOWN) {
            // An intro-enabled countdown is 170 long and a plain one is 60; introAge treats any
            // total above 60 as a running intro.
            countdownTotal = packet.option(EmberArenaKinds.Option.INTRO) ? 170 : 60;
            countdownLeft = packet.countdown();
            countdownAt = now;

            // Only the first countdown packet of a run resets the layers and starts the intro;
            // later countdown packets just refresh the count and its arrival time.
            if (last != EmberArenaKinds.State.COUNTDOWN) {
                ArenaNumbers.clear();
                ArenaFeedView.clear();
                ArenaCalls.reset();
                ArenaIntro.begin();
                ArenaCast.countdown();
                // The intro sound and lineup audio fire only within the first 10 of an intro
                // countdown; for example, with a total of 170 a first packet at 165 plays them,
                // but joining at 150 does not.
                if (countdownTotal > 60 && countdownLeft > countdownTotal - 10) {
                    play(ArenaSounds.INTRO.get(), 1f, 1f);
                    ArenaCrowdAudio.lineups();
                }
            }
        } else if (state == EmberArenaKinds.State.FIGHT) {
            clockBase = packet.countdown();
            clockAt = now;
            heldTicks = 0;
            // Each fight packet restarts the projection from its own number, so held time from
            // before it is dropped; if a full stop is already on, holding restarts from this
            // moment.
            heldFrom = ArenaTimeStopClient.fullStop() ? now : Double.NaN;
            if (last != EmberArenaKinds.State.FIGHT) {
                fightAt = Util.m_137550_();
                // The trend, fight sound, horn and cast cue play only on the step from COUNTDOWN
                // to FIGHT, so reaching FIGHT from any other state skips them.
                if (last == EmberArenaKinds.State.COUNTDOWN) ArenaTrend.begin();
                if (last == EmberArenaKinds.State.COUNTDOWN) {
                    play(ArenaSounds.FIGHT.get(), 1f, 1f);
                    if (ArenaSeries.active()) ArenaCrowdAudio.horn(false);
                    ArenaCast.fight();
                }
            }
        } else if (state == EmberArenaKinds.State.ENDED) {
            clockBase = packet.countdown();
            // Freezes the clock at the final number the server sent.
            clockAt = Double.NaN;
            if (last != EmberArenaKinds.State.ENDED) {
                endedAt = Util.m_137550_();
                ArenaSummary.reset();
                play(ArenaSounds.RESULT.get(), 1f, 1f);
                // The crowd roar plays only for winner values 0 or 1; any other value gets the
                // result sound alone.
                if (packet.winner() == 0 || packet.winner() == 1) {
                    ArenaCrowdAudio.roar(0.55F);
                }
            }
        } else {
            // Every other state, EDIT included, clears the numbers and feed and stops the
            // slow-time effect.
            ArenaNumbers.clear();
            ArenaFeedView.clear();
            ArenaTimeClient.stop();
        }
        // Updated after every branch has compared against the previous state, so each change is
        // detected exactly once.
        last = state;
    }

    /** Reset between arena visits so a second match banners again. */
    static void forget() {
        // With last cleared, the next COUNTDOWN, FIGHT or ENDED packet counts as a change and
        // triggers its banner and sounds again.
        last = null;
        ArenaNumbers.clear();
        ArenaFeedView.clear();
        ArenaTimeClient.stop();
        ArenaDirector.stop();
        ArenaReplay.stop();
        ArenaReplay.free();
        ArenaCrowdAudio.stop();
    }

    // -----------------------------------------------------------------------
    // Broadcast sound.
    // -----------------------------------------------------------------------

    static void play(SoundEvent event, float volume, float pitch) {
        Minecraft.m_91087_().m_91106_().m_120367_(
                SimpleSoundInstance.m_119755_(event, volume, pitch));
    }

    // -----------------------------------------------------------------------
    // Clocks the rest of the layer reads instead of guessing.
    // -----------------------------------------------------------------------

    /** Level game time plus the partial tick, or 0 without a level. */
    static double gameTime(float partialTick) {
        Minecraft mc = Minecraft.m_91087_();
        // Without a level, every clock built on this reads from 0.
        return mc.f_91073_ == null ? 0 : (double) mc.f_91073_.m_46467_() + partialTick;
    }

    static double countdownLeft(float partialTick) {
        // Example: a count of 60 that arrived at game time 1000 reads 39.5 at 1020.5, and it stays
        // at 0 from 1060 onward.
        return Math.max(0, countdownLeft - (gameTime(partialTick) - countdownAt));
    }

    /**
     * How long the pre-match spectacle has run, or -1 when none is playing.
     */
    static double introAge(float partialTick) {
        EmberArenaStatePacket state = EmberArenaClient.state;
        if (state == null || state.state() != EmberArenaKinds.State.COUNTDOWN
                || countdownTotal <= 60) {
            return -1;
        }
        // Age is how far the countdown has run; with a total of 170 and 100 left, the age is 70.
        double age = countdownTotal - countdownLeft(partialTick);
        // From age 118 the intro is over and this returns -1, even though the countdown keeps
        // running for the remaining 52.
        return age < 118.0 ? age : -1;
    }

    /** Counts up from the server's number and grows between packets. */
    static double clock(float partialTick) {
        EmberArenaStatePacket state = EmberArenaClient.state;
        // EDIT and COUNTDOWN read as zero, so no fight time shows before the fight.
        if (state == null || state.state() == EmberArenaKinds.State.EDIT
                || state.state() == EmberArenaKinds.State.COUNTDOWN) return 0;
        if (Double.isNaN(clockAt)) return clockBase;

        double now = gameTime(partialTick);

        // Time spent in a full stop is left out of the clock.
        boolean stopped = ArenaTimeStopClient.fullStop();
        // The stop is polled here, so its start and end are picked up on the next clock read
        // rather than at the exact tick.
        if (stopped && Double.isNaN(heldFrom)) heldFrom = now;
        if (!stopped && !Double.isNaN(heldFrom)) {
            heldTicks += Math.max(0, now - heldFrom);
            heldFrom = Double.NaN;
        }
        // Held time is what has been banked plus any stop still in progress.
        double held = heldTicks + (Double.isNaN(heldFrom) ? 0 : Math.max(0, now - heldFrom));
        // Example: base 200 at clockAt 1000 with a stop from 1010 to 1030 reads 200 + (40 - 20) =
        // 220 at time 1040; the max keeps the clock from dropping below its base.
        return clockBase + Math.max(0, (now - clockAt) - held);
    }

    // -----------------------------------------------------------------------
    // Feed from the server.
    // -----------------------------------------------------------------------

    public static void receive(EmberArenaFeedPacket packet) {
        // Outside an arena the whole packet is dropped, with no layer updated.
        if (!EmberArenaClient.inArena()) return;
        for (EmberArenaFeedPacket.Event event : packet.events()) {
            switch (event.type()) {
                case HIT -> {
                    ArenaNumbers.add(event.subject(), event.amount(), event.side(), event.skill());
                    ArenaDirector.hit(event.subject(), event.other(), event.amount());
                    ArenaScoreboard.struck(event.subject());
                    // Heavy blows, scaled by the damage rule, draw a reaction from the crowd.
                    if (event.amount() > 60.0F * Math.max(1F, blowMultiplier() / 2F)) {
                        ArenaCrowdAudio.blow();
                    }
                    ArenaCast.hit(event.amount());
                }
                case FALL -> {
                    // CHECK logs the fall and whether both ids resolve to units in the current
                    // state.
                    if (CHECK) {
                        LogUtils.getLogger().info(
                                "ARENA BROADCAST fall victim={} killer={} side={} skill={} views={}/{}",
                                event.subject(), event.other(), event.side(), event.skill(),
                                view(event.subject()) != null, view(event.other()) != null);
                    }
                    ArenaFeedView.fall(event.subject(), event.other(), event.side(), event.skill());
                    ArenaDirector.fall(event.subject(), event.other());
                    // A unique unit falling draws the crowd; a common one does not.
                    EmberArenaStatePacket.UnitView fallen = view(event.subject());
                    // view returns null for ids not in the state; the KING flag makes the crowd
                    // treat a falling king differently.
                    if (fallen != null && unit(fallen).unique) {
                        ArenaCrowdAudio.fall(unit(fallen) == EmberArenaKinds.Unit.KING);
                    }
                    // The body is looked up by id in the client level, so the crowd strike happens
                    // only when that entity is loaded there.
                    Entity body = Minecraft.m_91087_().f_91073_ != null
                            ? Minecraft.m_91087_().f_91073_.m_6815_(event.subject()) : null;
                    if (body != null) {
                        ArenaCrowd.strike(event.side(), body.m_20182_().m_82520_(0, 1, 0));
                    }
                    ArenaEchoes.fall(event.subject());
                    ArenaCast.fall(event.subject(), event.other());
                }
                case ART -> {
                    // A skill of the form "counter:x" passes just "x" to the cast; "clash" must
                    // match exactly; any other skill is treated as a named art.
                    if (event.skill().startsWith("counter:")) {
                        ArenaCrowdAudio.ooh(0.65F);
                        ArenaCast.counter(event.subject(), event.other(), event.skill().substring("counter:".length()));
                    } else if (event.skill().equals("clash")) {
                        ArenaCrowdAudio.ooh(0.5F);
                        ArenaCast.clash(event.subject(), event.other());
                    } else {
                        ArenaDirector.art(event.subject(), event.skill());
                        ArenaCast.art(event.subject(), event.skill());
                    }
                }
                case SLOW -> ArenaTimeClient.start(event.subject());
                case REPLAY -> {
                    // The replay length travels in the float amount and is rounded to an int here.
                    ArenaReplay.start(event.subject(), event.other(),
                            Math.round(event.amount()));
                    ArenaCast.replay();
                }
                case HOT -> {
                    if (CHECK) LogUtils.getLogger()
                            .info("ARENA BROADCAST best moment {} score {}", event.subject(), event.amount());
                    ArenaReplay.hot(event.subject());
                }
                case SHIELD -> ArenaScoreboard.shield(event.subject(), event.amount());
                case SPONSOR -> ArenaSponsorFx.receive(event);
            }
        }
    }

    /** Damage multiplier of the current series round, or of the arena intensity. */
    static float blowMultiplier() {
        // An active series with a known state takes the damage rule of its current round;
        // otherwise the arena intensity is used.
        EmberTournamentPacket series = ArenaSeries.state();
        if (ArenaSeries.active() && series != null) {
            return ArenaSeries.rule(series, series.round()).damage();
        }
        EmberArenaStatePacket live = EmberArenaClient.state;
        // floorMod wraps negative or oversized intensity values into the table, and 2.0 is the
        // value used before any state arrives.
        return live == null ? 2.0F : EmberArenaKinds.INTENSITY[
                Math.floorMod(live.intensity(), EmberArenaKinds.INTENSITY.length)];
    }

    // -----------------------------------------------------------------------
    // Shared lookups.
    // -----------------------------------------------------------------------

    static EmberArenaStatePacket.UnitView view(int entityId) {
        EmberArenaStatePacket state = EmberArenaClient.state;
        // Negative ids and a missing state both give null, which callers must check.
        if (state == null || entityId < 0) return null;
        for (EmberArenaStatePacket.UnitView view : state.units()) {
            if (view.entityId() == entityId) return view;
        }
        return null;
    }

    static EmberArenaKinds.Unit unit(EmberArenaStatePacket.UnitView view) {
        // floorMod wraps out-of-range indices, so -1 maps to the last constant instead of
        // throwing.
        return EmberArenaKinds.Unit.values()[Math.floorMod(view.unit(), EmberArenaKinds.Unit.values().length)];
    }

    static EmberArenaKinds.Side side(EmberArenaStatePacket.UnitView view) {
        return EmberArenaKinds.Side.values()[Math.floorMod(view.side(), EmberArenaKinds.Side.values().length)];
    }

    /** Unit name, numbered when its side fields several of the same unique unit. */
    static Component name(EmberArenaStatePacket.UnitView view) {
        MutableComponent kind = Component.m_237115_(unit(view).key());
        if (!unit(view).unique) return kind;

        int index = 0;
        int count = 0;
        for (EmberArenaStatePacket.UnitView other : EmberArenaClient.state.units()) {
            // Only units sharing both side and unit kind are counted, in list order.
            if (other.side() != view.side() || other.unit() != view.unit()) continue;
            count++;
            // index is the 1-based position of this view among its matches; for example, the
            // second of two matching kings gets 2.
            if (other == view || other.entityId() == view.entityId()) index = count;
        }
        // A number is appended only when the side fields more than one of this unit, producing a
        // name such as the unit name followed by " #2".
        if ((int) EmberArenaClient.state.units().stream()
                .filter(o -> o.side() == view.side() && o.unit() == view.unit()).count() > 1) {
            return Component.m_237119_().m_7220_(kind).m_130946_(" #" + index);
        }
        return kind;
    }

    static Component sideName(EmberArenaKinds.Side side) {
        // The translation key ends in the lowercased side constant name.
        return Component.m_237115_("gui.fantasyweapons.ember_arena.broadcast.team."
                + side.name().toLowerCase(Locale.ROOT));
    }

    // -----------------------------------------------------------------------
    // Rendering.
    // -----------------------------------------------------------------------

    static void render(ForgeGui gui, GuiGraphics graphics, float partialTick, int screenWidth, int screenHeight) {
        // The overlay's gui and partialTick are not used; draw reads the partial tick itself.
        draw(graphics, screenWidth, screenHeight);
    }

    /**
     * Draws the broadcast in its own GUI pass while the regular HUD is hidden.
     */
    @SubscribeEvent
    public static void onRenderTick(TickEvent.RenderTickEvent event) {
        Minecraft mc = Minecraft.m_91087_();
        // Runs only at the end of the frame, when the HUD is hidden, nothing covers the screen, a
        // level is loaded and the client is in an arena; otherwise the overlay path draws.
        if (event.phase != TickEvent.Phase.END
                || !mc.f_91066_.f_92062_ || mc.f_91080_ != null || mc.m_91265_() != null
                || mc.f_91073_ == null || !EmberArenaClient.inArena()) {
            return;
        }

        Window window = mc.m_91268_();
        float farPlane = ForgeHooksClient.getGuiFarPlane();

        // 256 is the OpenGL depth buffer bit, so earlier world depth cannot hide the GUI drawn
        // here.
        RenderSystem.clear(256, Minecraft.f_91002_);
        // The projection spans the window in scaled GUI units; for example, a 1920-pixel-wide
        // window at scale 2 is 960 units wide.
        RenderSystem.setProjectionMatrix(
                new Matrix4f().setOrtho(0.0F,
                        (float)(window.m_85441_() / window.m_85449_()),
                        (float)(window.m_85442_() / window.m_85449_()),
                        0.0F, 1000.0F, farPlane),
                VertexSorting.f_276633_);
        PoseStack pose = RenderSystem.getModelViewStack();
        // The model-view stack is pushed and reset here, then popped and reapplied after drawing,
        // so later rendering gets its own matrix back.
        pose.m_85836_();
        pose.m_166856_();
        // Shifts depth by 1000 minus the far plane so that GUI depths fall between the near and
        // far values of the projection.
        pose.m_85837_(0.0D, 0.0D, (double)(1000.0F - farPlane));
        RenderSystem.applyModelViewMatrix();
        Lighting.m_84931_();

        // A fresh GuiGraphics is finished before the pose is popped, so everything drawn in this
        // pass uses this pass's matrices.
        GuiGraphics graphics = new GuiGraphics(mc, mc.m_91269_().m_110104_());
        draw(graphics, window.m_85445_(), window.m_85446_());
        graphics.m_280262_();

        pose.m_85849_();
        RenderSystem.applyModelViewMatrix();
    }

    static void draw(GuiGraphics graphics, int screenWidth, int screenHeight) {
        Minecraft mc = Minecraft.m_91087_();
        // Nothing is drawn while the arena screen is open.
        if (!EmberArenaClient.inArena() || mc.f_91080_ instanceof EmberArenaScreen) return;

        EmberArenaStatePacket state = EmberArenaClient.state;
        float partialTick = mc.m_91296_();

        // A running reel or replay takes the screen; only commentary is drawn over it.
        if (ArenaReel.render(graphics, screenWidth, screenHeight)) {
            ArenaCommentary.render(graphics, screenWidth, screenHeight);
            return;
        }
        if (ArenaReplay.render(graphics, screenWidth, screenHeight)) {
            ArenaCommentary.render(graphics, screenWidth, screenHeight);
            return;
        }

        // Screen effects drawn only while the regular HUD is hidden.
        if (mc.f_91066_.f_92062_) {
            ArenaTimeStopClient.renderTint(null, graphics, partialTick, screenWidth, screenHeight);
            ArenaGazeFx.renderScreen(null, graphics, partialTick, screenWidth, screenHeight);
        }

        // With the overlay toggled off, only the calls layer remains, and only during the
        // countdown or the fight.
        if (!shown) {
            if (state.state() == EmberArenaKinds.State.COUNTDOWN
                    || state.state() == EmberArenaKinds.State.FIGHT) {
                ArenaCalls.render(graphics, screenWidth, screenHeight, partialTick);
            }
            return;
        }

        ArenaDirector.renderFrame(graphics, screenWidth, screenHeight);

        // The match HUD stays hidden under the result summary, a series screen
        // covering the field, and most of the intro.
        double intro = introAge(partialTick);
        boolean resultShowing = state.state() == EmberArenaKinds.State.ENDED
                && ArenaResult.summaryShowing();
        boolean matchCovered = resultShowing || ArenaSeries.coversField();
        if (state.state() != EmberArenaKinds.State.EDIT && !matchCovered
                && (intro < 0 || intro > 104.0)) {
            ArenaScoreboard.render(graphics, screenWidth, screenHeight, partialTick);
            ArenaSeries.band(graphics, screenWidth);
            ArenaFeedView.render(graphics, screenWidth, screenHeight);
        }

        ArenaCalls.render(graphics, screenWidth, screenHeight, partialTick);
        // The result is drawn throughout ENDED unless a series screen covers the field; the
        // summary flag only decides whether the HUD beneath it is hidden.
        if (state.state() == EmberArenaKinds.State.ENDED && !ArenaSeries.coversField()) {
            ArenaResult.render(graphics, screenWidth, screenHeight, partialTick);
        }

        // Intro, series, sponsor and commentary are drawn after the HUD layers, and commentary
        // comes last so it sits above all of them.
        if (intro >= 0) ArenaIntro.render(graphics, screenWidth, screenHeight, intro);

        ArenaSeries.render(graphics, screenWidth, screenHeight);
        ArenaSponsorFx.render(graphics, screenWidth, screenHeight);
        ArenaCommentary.render(graphics, screenWidth, screenHeight);
    }

}
