/*
 * Plays a scripted client-only closing scene at the ember court: a camera path, copied and posed
 * actors, captions and a song, run on a tick counter while the player stays near the court. begin
 * records where and for whom the scene runs and marks it pending. The next client tick calls
 * start, which reads the JSON script and lays its lines out as timed beats (plan), then spawns the
 * actors (cast). Each later tick advances age, moves and turns every actor (stage) and triggers
 * the music and the skip. Rendering, the camera hook and the caption hooks all read that shared
 * static state, and clear resets it when the player leaves, logs out or the afterglow ends.
 */
package com.example.mymod.kingarmor.boss.court.client;

import com.example.mymod.ModEntityTypes;
import com.example.mymod.MyMod;
import com.example.mymod.gentleman.entity.GentlemanKnightEntity;
import com.example.mymod.gentleman.entity.GentlemanSteedEntity;
import com.example.mymod.kingarmor.boss.ExpeditionLegionEntity;
import com.example.mymod.kingarmor.boss.NewKingArena;
import com.example.mymod.kingarmor.boss.NewKingBossEntity;
import com.example.mymod.kingarmor.boss.NewKingUnitFactory;
import com.example.mymod.kingarmor.boss.OldKingdomLegionEntity;
import com.example.mymod.kingarmor.boss.OldKingdomLegionKind;
import com.example.mymod.kingarmor.boss.client.arena.ArenaDirector;
import com.example.mymod.kingarmor.boss.court.CourtFigure;
import com.example.mymod.kingarmor.boss.court.CourtFinaleServer;
import com.example.mymod.kingarmor.boss.court.CourtGesture;
import com.example.mymod.kingarmor.boss.court.CourtPose;
import com.example.mymod.kingarmor.boss.court.CourtState;
import com.example.mymod.prototype.usurper.UsurperEntity;
import com.example.mymod.unsetting.UnsettingPeople;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.logging.LogUtils;

import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.Font;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.Input;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.event.MovementInputUpdateEvent;
import net.minecraftforge.client.event.RegisterGuiOverlaysEvent;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.event.RenderLivingEvent;
import net.minecraftforge.client.event.RenderNameTagEvent;
import net.minecraftforge.client.model.data.ModelData;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.slf4j.Logger;

/**
 * Client-side closing scene of the ember court: a scripted camera, copied actors, captions and
 * music, played while the player stays near the court.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
public final class CourtFinale {

    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * The script plan reads: a JSON object whose "lines" array holds entries with "section", "who"
     * and "key" strings; the key is a translation key, so its length in the current language sets
     * the beat length.
     */
    private static final ResourceLocation SCRIPT = new ResourceLocation("fantasyweapons", "ember_court/finale.json");
    /**
     * The song, started once when age reaches musicAt and stopped by the skip, finish or clear.
     */
    private static final ResourceLocation ODE = new ResourceLocation("fantasyweapons", "music.ode_to_joy");
    /**
     * Id of this scene's own overlay; hud cancels every other overlay during the scene but never
     * this one.
     */
    private static final ResourceLocation OVERLAY = new ResourceLocation("fantasyweapons", "court_finale");

    // ---- pacing (ticks) --------------------------------------------------------------------------
    private static final int OPEN = 110;
    /**
     * Ticks of silence between one beat's end and the next beat's start within a section.
     */
    private static final int GAP = 6;
    /**
     * Default pause before a section; ithel, knight and happy use longer pauses set in plan.
     */
    private static final int SECTION_GAP = 28;
    private static final int SIT = 9;
    private static final int ODE_FULL = 560;
    private static final int ODE_CHORD = 1660;
    /**
     * Offsets from musicAt; for example with musicAt at 3000 the record line is due at 4060, the
     * title at 4440 and the dark at 4730.
     */
    private static final int RECORD_AFTER = 1060;
    private static final int TITLE_AFTER = 1440;
    private static final int DARK_AFTER = 1730;
    /** Ticks of full dark at the end. */
    private static final int DARK = 50;
    /**
     * Ticks kept after the closing dark before finish, so with DARK the scene ends 76 ticks after
     * darkAt.
     */
    private static final int HOLD = 26;
    /** Ticks of afterglow once the scene has ended. */
    private static final int LIGHT = 36;

    /** The order the sections are played in. */
    private static final List<String> ORDER = List.of(
            "horse", "knight", "banner", "ithel", "echo",
            "doria", "lilith", "elsurun", "happy");

    /**
     * n is the line's 1-based position within its section, counted in script order, so "knight", 9
     * is the ninth knight line.
     */
    private record Line(String section, String who, String key, int n) {

        /**
         * Lines spoken by "act" carry no speaker: they get ten extra ticks in plan, draw no gaze
         * and give no one a talk gesture.
         */
        boolean act() {
            return "act".equals(who);
        }
    }

    /**
     * start and length are scene ticks; the caption shows from start to end, then nothing until
     * the next beat.
     */
    private record Beat(Line line, int start, int length) {

        int end() {
            return start + length;
        }
    }

    // ---- live session ---------------------------------------------------------------------------
    /** Scene origin; every position is an offset from here. */
    private static BlockPos center;
    /** The level the scene was started in. */
    private static ClientLevel sceneLevel;
    /**
     * The player the scene was started for; a different or dead player ends the scene through
     * stillInCourt.
     */
    private static LocalPlayer viewer;
    /** Which optional sections play: 1 doria, 2 lilith, 4 elsurun. */
    private static int seen;
    /**
     * Set by begin and consumed by the next tick that finds the player still in court, so planning
     * happens on the client tick rather than in the caller.
     */
    private static boolean pending;
    /** Scene tick; negative while not playing. */
    private static int age = -1;
    /**
     * Afterglow counter: -1 while no afterglow runs, 0 when finish ends the scene, then counted up
     * each tick until it passes LIGHT and clear runs.
     */
    private static int after = -1;
    /** The script's lines laid out in time. */
    private static List<Beat> beats = List.of();
    /**
     * Section name to {first tick, tick after its last line and pauses}, filled by plan in ORDER;
     * skipped sections have no entry.
     */
    private static final Map<String, int[]> SECTIONS = new LinkedHashMap<>();
    private static int musicAt;
    /**
     * Tick the camera leaves the last shot and climbs; captions stop from here.
     */
    private static int riseAt;
    private static int recordAt;
    private static int titleAt;
    /**
     * Can be pulled forward by the skip, which also moves endAt.
     */
    private static int darkAt;
    private static int endAt;
    /**
     * Ticks the skip key has been held, decaying by two per tick when released; skipping reports
     * it as a fraction of 30.
     */
    private static int holding;
    private static SoundInstance ode;
    /**
     * Built once per start from today's date and shown by the screen from recordAt.
     */
    private static String recordLine = "";
    /** Last orbit angle, so the rise continues the turn. */
    private static float lift;

    private CourtFinale() {
    }

    /**
     * Ignores the call unless a level and a living player exist, the level is the arena dimension
     * and the player is within the court radius of center; otherwise it drops any running scene
     * first, so a second begin restarts rather than overlaps.
     */
    public static void begin(BlockPos center, int seen) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || mc.f_91074_ == null || !mc.f_91074_.m_6084_()
                || !mc.f_91073_.m_46472_().equals(NewKingArena.DIMENSION)
                || mc.f_91074_.m_20238_(Vec3.m_82512_(center)) > CourtFinaleServer.COURT_RADIUS_SQR) {
            return;
        }
        clear(mc);
        sceneLevel = mc.f_91073_;
        viewer = mc.f_91074_;
        CourtFinale.center = center;
        CourtFinale.seen = seen;
        pending = true;
        // age stays negative until start runs, so active is false while only pending.
        age = -1;
    }

    /**
     * Playing means age has reached 0 and the player has not left; callers use this to hide,
     * freeze and mute things.
     */
    public static boolean active() {
        return age >= 0 && stillInCourt(Minecraft.m_91087_());
    }

    /**
     * Fails as soon as the level or player object changes, the player dies or moves further than
     * the court radius from the block centre of center; tick then clears the scene.
     */
    private static boolean stillInCourt(Minecraft mc) {
        return sceneLevel != null
                && sceneLevel == mc.f_91073_
                && viewer == mc.f_91074_
                && viewer.m_6084_()
                && viewer.m_20275_(center.m_123341_() + 0.5, center.m_123342_() + 0.5,
                        center.m_123343_() + 0.5) <= CourtFinaleServer.COURT_RADIUS_SQR;
    }

    /**
     * Like active but also true while the scene is pending, before its first tick.
     */
    public static boolean busy() {
        return (pending || age >= 0) && stillInCourt(Minecraft.m_91087_());
    }

    /** True for campfires near the court while the scene plays. */
    public static boolean quietFire(BlockPos campfire) {
        // 1600 is 40 squared, so campfires within that squared distance of center count while the
        // scene plays.
        return active() && campfire.m_123331_(center) < 1600.0;
    }

    /** Everything up to the end of the closing dark. */
    public static boolean filming() {
        // False from endAt onward, which is when the camera hook stops supplying frames.
        return age < endAt && active();
    }

    /**
     * If the script cannot be read or yields no beats the whole session is cleared, so a failed
     * plan never leaves a half-started scene.
     */
    private static void start(Minecraft mc) {
        pending = false;
        if (!plan(mc.f_91062_)) {
            clear(mc);
            return;
        }
        cast(mc.f_91073_);
        age = 0;
        // development switch: start shortly before the music
        if ("music".equals(System.getenv("FW_COURT_FINALE_FROM"))) {
            // Starts 20 ticks before the song, or at tick 0 if musicAt is below 20.
            age = Math.max(0, musicAt - 20);
        }
        holding = 0;
        after = -1;
        // The local date is formatted through a translation key, then embedded into the record
        // line's translation.
        LocalDate today = LocalDate.now();
        String date = I18n.m_118938_("codex.fantasyweapons.legend.visitor.date",
                today.getYear(), today.getMonthValue(), today.getDayOfMonth());
        recordLine = I18n.m_118938_("court.fantasyweapons.finale.record", date);
        // A short sound cue marks the start of the scene.
        mc.m_91106_().m_120367_(SimpleSoundInstance.m_119755_(SoundEvents.f_12635_, 0.8F, 0.6F));
    }

    /**
     * Unlike clear, keeps center, viewer and sceneLevel and sets after to 0, so the afterglow can
     * still be drawn in the court.
     */
    private static void finish(Minecraft mc) {
        if (ode != null) {
            mc.m_91106_().m_120399_(ode);
        }
        ode = null;
        age = -1;
        after = 0;
        ACTORS.clear();
    }

    /**
     * Logging out always clears, so no static state survives into the next world.
     */
    @SubscribeEvent
    public static void loggedOut(ClientPlayerNetworkEvent.LoggingOut event) {
        clear(Minecraft.m_91087_());
    }

    /**
     * Resets every session field; ACTORS is emptied so no copied body outlives its level.
     */
    private static void clear(Minecraft mc) {
        if (ode != null) {
            mc.m_91106_().m_120399_(ode);
        }
        ode = null;
        age = -1;
        after = -1;
        pending = false;
        ACTORS.clear();
        center = null;
        viewer = null;
        sceneLevel = null;
    }

    /**
     * Reads the script and lays the beats in a row, sizing each by the words it carries.
     */
    private static boolean plan(Font font) {
        // Reads every script line first, then keeps only the sections allowed by seen, in ORDER
        // rather than script order.
        List<Line> all = new ArrayList<>();
        try {
            var res = Minecraft.m_91087_().m_91098_().m_213713_(SCRIPT);
            if (res.isEmpty()) {
                return false;
            }
            try (Reader reader = res.get().m_215508_()) {
                JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
                Map<String, Integer> counts = new HashMap<>();
                for (JsonElement element : json.getAsJsonArray("lines")) {
                    JsonObject entry = element.getAsJsonObject();
                    String section = entry.get("section").getAsString();
                    // Counts lines per section as they are read, so the first "banner" line gets n
                    // 1 and the third gets n 3 even if other sections sit between them.
                    int n = counts.merge(section, 1, Integer::sum);
                    all.add(new Line(section, entry.get("who").getAsString(), entry.get("key").getAsString(), n));
                }
            }
        } catch (Exception e) {
            LOGGER.warn("court finale: cannot read its script", e);
            return false;
        }

        // Chinese text carries more meaning per character, so its lines get about three times the
        // ticks per character.
        boolean zh = Minecraft.m_91087_().m_91102_().m_264236_().startsWith("zh");
        List<Beat> out = new ArrayList<>();
        SECTIONS.clear();
        // Beats are laid out from OPEN, after the opening drift of the camera.
        int at = OPEN;
        musicAt = -1;
        // seen bit 1 enables doria, 2 lilith and 4 elsurun; other sections always play if the
        // script has lines for them.
        for (String section : ORDER) {
            if ("doria".equals(section) && (seen & 1) == 0
                    || "lilith".equals(section) && (seen & 2) == 0
                    || "elsurun".equals(section) && (seen & 4) == 0) {
                continue;
            }
            // pause before each section
            at += "ithel".equals(section) ? 78 : "knight".equals(section) ? 48
                    : "happy".equals(section) ? 58 : SECTION_GAP;
            // Recorded after the pause, so a section's range starts at its first line rather than
            // at the gap before it.
            int sectionStart = at;
            for (Line line : all) {
                if (!line.section().equals(section)) {
                    continue;
                }
                if ("happy".equals(section) && line.n() == 7) {
                    musicAt = at;
                }
                String text = I18n.m_118938_(line.key());
                // Counts code points so characters outside the basic plane count once.
                int runes = text.codePointCount(0, text.length());
                // Example: an English line of 40 code points gives 30 + 46 = 76 ticks; a Chinese
                // line of 20 gives 30 + 66 = 96; an act line adds 10.
                int words = 30 + (zh ? (int) (runes * 3.3f) : (int) (runes * 1.15f))
                        + (line.act() ? 10 : 0);
                // Clamped to 50..170 ticks, so a 10-character English line (41) still shows for 50
                // ticks and a very long one stops at 170.
                int len = Mth.m_14045_(words, 50, 170);
                out.add(new Beat(line, at, len));
                // The next beat starts GAP ticks after this one ends; for a 76-tick beat starting
                // at 138 the next starts at 220.
                at += len + GAP;
                // extra pauses after particular lines
                if (line.key().endsWith("knight.6")) {
                    at += 16;
                }
                if (line.key().endsWith("ithel.8")) {
                    at += 80;
                }
                if (line.key().endsWith("echo.5")) {
                    at += 46;
                }
                if (line.key().endsWith("happy.8")) {
                    at += 30;
                }
            }
            // The range end includes any extra pauses after the section's last line, so
            // to(section) is where the next section's pause begins.
            SECTIONS.put(section, new int[] { sectionStart, at });
        }
        // An immutable copy; beatAt and sentAt rely on it being in rising start order, which the
        // loop guarantees.
        beats = List.copyOf(out);
        // The rise begins 24 ticks after the last line's slot and pauses.
        riseAt = at + 24;
        if (musicAt < 0) {
            musicAt = riseAt - 380;
        }
        recordAt = musicAt + RECORD_AFTER;
        titleAt = musicAt + TITLE_AFTER;
        darkAt = musicAt + DARK_AFTER;
        // Example: darkAt 4730 gives endAt 4730 + 50 + 26 = 4806.
        endAt = darkAt + DARK + HOLD;
        // An empty script or one with only disabled sections fails the plan.
        return !beats.isEmpty();
    }

    /**
     * Integer.MAX_VALUE for a missing section keeps tests like age >= from(...) false for the
     * whole scene.
     */
    private static int from(String s) {
        int[] range = SECTIONS.get(s);
        return range == null ? Integer.MAX_VALUE : range[0];
    }

    /**
     * Also Integer.MAX_VALUE when the section did not play, so an age < to(...) test alone is then
     * always true.
     */
    private static int to(String s) {
        int[] range = SECTIONS.get(s);
        return range == null ? Integer.MAX_VALUE : range[1];
    }

    /** The last beat that has started by {@code tick}. */
    @Nullable
    private static Beat beatAt(double tick) {
        // Beats are in start order, so the scan stops at the first beat still in the future; the
        // beat returned may already have ended, which callers check.
        Beat cur = null;
        for (Beat beat : beats) {
            if (beat.start() <= tick) {
                cur = beat;
            } else {
                break;
            }
        }
        return cur;
    }

    /**
     * Matches by section and per-section number; null matches nothing.
     */
    private static boolean is(@Nullable Beat beat, String section, int n) {
        return beat != null && beat.line().section().equals(section) && beat.line().n() == n;
    }

    /**
     * Runs once per client tick at the end phase and is the only place age advances.
     */
    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        // With no session there is nothing to tick or clear.
        if (sceneLevel == null) {
            return;
        }
        // the afterglow lasts LIGHT ticks, then the scene is cleared
        if (stillInCourt(mc) && (after < 0 || ++after <= LIGHT)) {
            // The pending scene starts only on a tick when mc.f_91080_ is null, so it waits rather
            // than starting underneath it.
            if (pending && mc.f_91080_ == null) {
                start(mc);
            }
            if (age >= 0 && mc.f_91073_ != null) {
                // holding the key for 30 ticks skips to the closing dark
                if (mc.f_91066_.f_92090_.m_90857_() && age < darkAt) {
                    if (++holding >= 30) {
                        // After this age passes darkAt, so the hold branch stops applying and
                        // holding decays.
                        darkAt = age;
                        endAt = darkAt + DARK + HOLD;
                        if (ode != null) {
                            mc.m_91106_().m_120399_(ode);
                        }
                    }
                } else {
                    // Releasing drains the hold twice as fast as it filled, so a brief release
                    // does not reset it.
                    holding = Math.max(0, holding - 2);
                }
                age++;
                // The song is not started if a skip has already moved darkAt to or before musicAt.
                if (age == musicAt && age < darkAt) {
                    ode = new SimpleSoundInstance(ODE, SoundSource.RECORDS, 1.0F, 1.0F, RandomSource.m_216327_(),
                            false, 0, SoundInstance.Attenuation.NONE, 0.0, 0.0, 0.0, true);
                    mc.m_91106_().m_120367_(ode);
                }
                // keep the regular background music out of the scene
                mc.m_91397_().m_120186_();
                // stage moves the actors before preview saves a frame, so frames show this tick's
                // staging.
                stage(mc);
                preview(mc);
                // finish runs on the tick age reaches endAt; the afterglow then counts from the
                // next tick.
                if (age >= endAt) {
                    finish(mc);
                }
            }
            return;
        }
        // Reached when the player left the court or the afterglow passed LIGHT ticks.
        clear(mc);
    }

    /** Fades the court's own music out before the finale's song begins. */
    public static float courtMusicScale() {
        // Outside the scene the court's music plays at full volume.
        if (!active()) {
            return 1.0F;
        }
        // Example with musicAt 3000: full until 2860, 0.667 at 2900, silent from 2980, so the
        // court music has faded 20 ticks before the song starts.
        return 1.0F - Mth.m_14036_((age - (musicAt - 140)) / 120.0F, 0.0F, 1.0F);
    }

    // ---- the hall -------------------------------------------------------------------------------

    private enum Who {
        /**
         * Each role has at most one Actor; roles whose body could not be made are simply absent
         * from ACTORS.
         */
        KING, JINJUN, YUESHEN, HUGUAN, KNIGHT, STEED, ITHEL, DAISY,
        ECHO_KING, ECHO_JINJUN, ECHO_YUESHEN, ECHO_HUGUAN
    }

    /**
     * A client-only body placed and posed by the scene.
     */
    private static final class Actor {

        /**
         * Positions and angles are kept here, not on the body, and are written onto the body only
         * when it is drawn.
         */
        final LivingEntity body;
        /**
         * prev and now are the last two staged positions; render and the camera interpolate
         * between them by partial tick.
         */
        Vec3 prev;
        Vec3 now;
        float yaw;
        float prevYaw;
        float head;
        float prevHead;
        float pitch;
        boolean shown;
        /**
         * False until the first staging, which snaps yaw and head to their targets instead of
         * turning into them.
         */
        boolean turned;

        Actor(LivingEntity body) {
            this.body = body;
        }
    }

    /**
     * EnumMap, so stage, render and the id loop in cast visit actors in Who order.
     */
    private static final Map<Who, Actor> ACTORS = new EnumMap<>(Who.class);

    // (dx, dz) offsets from the centre
    private static final double[] FIRE = { 0.5, 11.5 };
    /**
     * All spots are (dx, dz) from center; the height comes from ground in at().
     */
    private static final double[] KING_AT = { 0.5, 8.7 };
    /** Beside the fire. */
    private static final double[] TEND = { -0.9, 10.4 };
    /** West of the fire. */
    private static final double[] BENCH_W = { -2.5, 11.5 };
    /** East of the fire. */
    private static final double[] BENCH_E = { 3.5, 11.5 };
    private static final double[] FOX = { 2.3, 9.3 };
    private static final double[] KNIGHT_AT = { -1.9, 15.3 };
    private static final double[] STEED_FROM = { -3.0, 25.5 };
    private static final double[] STEED_AT = { -3.4, 17.3 };
    private static final double[] ITHEL_FROM = { 6.2, 23.5 };
    private static final double[] ITHEL_AT = { 2.5, 14.8 };
    /** Where the lamp block is drawn. */
    private static final double[] LAMP = { 1.6, 12.7 };
    /** Where Ithel kneels by the fire in the evening. */
    private static final double[] ITHEL_FIRE = { 1.9, 13.4 };
    private static final double[] DAISY_HOME = { -4.6, 12.6 };
    private static final double[] DAISY_FRIEND = { -4.6, 16.2 };
    private static final double[] ECHO_KING = { 0.5, 4.4 };
    private static final double[] ECHO_J = { -1.9, 5.2 };
    private static final double[] ECHO_Y = { 2.9, 5.2 };
    private static final double[] ECHO_H = { 4.9, 4.4 };

    /** Evening ticks during which Jinjun leaves the bench to tend the fire. */
    private static final int FEED_FROM = 60;
    /**
     * Tending ends 170 ticks after FEED_FROM; the walk back takes the next 40 ticks.
     */
    private static final int FEED_TO = 230;

    /**
     * Copies the court's epilogue king and sentries, if loaded within 48 blocks, and builds the
     * other roles fresh; if several qualify, the last one found of each kind is copied.
     */
    private static void cast(ClientLevel level) {
        ACTORS.clear();
        // the court's own epilogue NPCs are copied; the originals are hidden while the scene plays
        NewKingBossEntity oldKing = null;
        Map<OldKingdomLegionKind, OldKingdomLegionEntity> sentries = new EnumMap<>(OldKingdomLegionKind.class);
        Vec3 middle = Vec3.m_82512_(center);
        for (Entity entity : level.m_104735_()) {
            // Squared distance: 48 * 48 is a 48-block radius around the block centre of center.
            if (entity.m_20238_(middle) > 48 * 48) {
                continue;
            }
            if (entity instanceof NewKingBossEntity npc && npc.isEpilogueNpc()) {
                oldKing = npc;
            }
            if (entity instanceof OldKingdomLegionEntity guard && guard.isEpilogueNpc()) {
                sentries.put(guard.getLegionKind(), guard);
            }
        }
        // A missing original leaves that role out of ACTORS, and every later lookup treats it as
        // absent.
        put(Who.KING, copyOf(oldKing));
        put(Who.JINJUN, copyOf(sentries.get(OldKingdomLegionKind.JINJUN)));
        put(Who.YUESHEN, copyOf(sentries.get(OldKingdomLegionKind.YUESHEN)));
        put(Who.HUGUAN, copyOf(sentries.get(OldKingdomLegionKind.HUGUAN)));
        GentlemanKnightEntity knight = ModEntityTypes.GENTLEMAN_KNIGHT.get().m_20615_(level);
        if (knight != null) {
            knight.setLook(GentlemanKnightEntity.Look.BLESSED);
            knight.setStance(GentlemanKnightEntity.Stance.SALUTE);
        }
        put(Who.KNIGHT, knight);
        GentlemanSteedEntity steed = ModEntityTypes.GENTLEMAN_STEED.get().m_20615_(level);
        if (steed != null) {
            steed.setLook(GentlemanSteedEntity.Look.BLESSED);
            steed.setAction(1);
        }
        put(Who.STEED, steed);
        put(Who.DAISY, ModEntityTypes.MOUNT_LITTLE_DAISY.get().m_20615_(level));
        ExpeditionLegionEntity ithel = ModEntityTypes.EXPEDITION_LEGION.get().m_20615_(level);
        if (ithel != null) {
            ithel.setPerson(UnsettingPeople.ITHEL.variants().get(0).number());
        }
        put(Who.ITHEL, ithel);
        // the echo king holds the Victory blade
        UsurperEntity echoKing = ModEntityTypes.USURPER.get().m_20615_(level);
        if (echoKing != null) {
            echoKing.portraitDivinity(0.0f);
            echoKing.m_8061_(EquipmentSlot.MAINHAND, new ItemStack(MyMod.VICTORY.get()));
        }
        put(Who.ECHO_KING, echoKing);
        put(Who.ECHO_JINJUN, living(level, OldKingdomLegionKind.JINJUN, UnsettingPeople.JINJUN));
        put(Who.ECHO_YUESHEN, living(level, OldKingdomLegionKind.YUESHEN, UnsettingPeople.MOON));
        put(Who.ECHO_HUGUAN, living(level, OldKingdomLegionKind.HUGUAN, UnsettingPeople.ARCHER));
        // negative ids so the copies cannot collide with real entities
        int id = -1984;
        // Ids count down from -1984, one per actor, so at most the twelve roles take -1984 to
        // -1995.
        for (Actor actor : ACTORS.values()) {
            actor.body.m_20234_(id--);
        }
    }

    /**
     * Null bodies are dropped so ACTORS only holds drawable actors.
     */
    private static void put(Who who, @Nullable LivingEntity body) {
        if (body != null) {
            ACTORS.put(who, new Actor(body));
        }
    }

    @Nullable
    private static LivingEntity copyOf(@Nullable LivingEntity loaded) {
        return loaded == null ? null : copy(loaded);
    }

    /** A client-side copy of an entity: its synced data and its equipment. */
    @Nullable
    private static LivingEntity copy(LivingEntity src) {
        // Builds an entity of the same type in the same level; a non-living result gives no copy.
        Entity made = src.m_6095_().m_20615_(src.m_9236_());
        if (!(made instanceof LivingEntity body)) {
            return null;
        }
        // Synced values from the source are applied to the copy when there are any, so its looks
        // match the original's.
        List<SynchedEntityData.DataValue<?>> values = src.m_20088_().m_252804_();
        if (values != null) {
            body.m_20088_().m_135356_(values);
        }
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            // Each slot's stack is passed through m_41777_ before being given to the copy.
            body.m_8061_(slot, src.m_6844_(slot).m_41777_());
        }
        return body;
    }

    @Nullable
    private static LivingEntity living(ClientLevel level, OldKingdomLegionKind kind, UnsettingPeople.Kind kin) {
        // A puppet of the given legion kind, set to the first variant of the given kind of person;
        // null if no puppet could be made.
        OldKingdomLegionEntity body = NewKingUnitFactory.championPuppet(level, kind);
        if (body != null) {
            body.setPerson(kin.variants().get(0).number());
        }
        return body;
    }

    /** A point, grounded to whatever floor is under it. */
    private static Vec3 at(ClientLevel level, double[] spot, double lift) {
        // Only x and z come from the spot; y is the floor under that point plus lift.
        double x = center.m_123341_() + spot[0];
        double z = center.m_123343_() + spot[1];
        return new Vec3(x, ground(level, x, z) + lift, z);
    }

    /**
     * Unlike at, the height is a fixed offset from center, with no floor search.
     */
    private static Vec3 rel(double dx, double dy, double dz) {
        return new Vec3(center.m_123341_() + dx, center.m_123342_() + dy, center.m_123343_() + dz);
    }

    /**
     * Scans the column under (x, z) from 3 above center down to 4 below and returns the top of the
     * first non-empty shape it finds; if all eight blocks are empty, center's own height is used.
     */
    private static double ground(ClientLevel level, double x, double z) {
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int y = center.m_123342_() + 3; y >= center.m_123342_() - 4; y--) {
            pos.m_122178_(Mth.m_14107_(x), y, Mth.m_14107_(z));
            VoxelShape shape = level.m_8055_(pos).m_60812_(level, pos);
            if (!shape.m_83281_()) {
                return y + shape.m_83297_(Direction.Axis.Y);
            }
        }
        return center.m_123342_();
    }

    /** The yaw that faces {@code to} from {@code from} on the vanilla convention. */
    private static float yawTo(Vec3 from, Vec3 to) {
        // Example: facing +z gives 0 degrees and facing +x gives -90.
        return (float) Math.toDegrees(Math.atan2(-(to.f_82479_ - from.f_82479_), to.f_82481_ - from.f_82481_));
    }

    /**
     * t is clamped to 0..1, so a progress counted from before a walk or after it leaves the walker
     * at its start or end spot.
     */
    private static Vec3 lerp(Vec3 a, Vec3 b, double t) {
        return a.m_82549_(b.m_82546_(a).m_82490_(Mth.m_14008_(t, 0, 1)));
    }

    /**
     * Smoothstep on a clamped t: 0.25 gives 0.156 and 0.5 gives 0.5, so walks and camera moves
     * ease in and out.
     */
    private static float smooth(double t) {
        float s = (float) Mth.m_14008_(t, 0, 1);
        return s * s * (3 - 2 * s);
    }

    // ---- the day's blocking ---------------------------------------------------------------------

    /**
     * One pass, every tick: where everyone is, where everyone looks, what they do. The turn is a
     * capped slew toward the wanted angle rather than a lerp.
     */
    private static void stage(Minecraft mc) {
        // Staging uses the whole-tick age and the level's game time for gesture stamps; facing
        // checks run in order and the last match wins.
        ClientLevel level = mc.f_91073_;
        Beat beat = beatAt(age);
        Vec3 fire = at(level, FIRE, 0);
        long now = level.m_46467_();

        // the head of whoever speaks the current line, if anyone
        Vec3 speaker = beat == null || beat.line().act() ? null : head(beat.line().who());
        // The king sits, and his head height and shot change, once the ninth knight line has
        // started.
        boolean seated = age >= sentAt("knight", 9);
        // ticks since happy.10; from then on the court pairs off into conversations
        int meal = age - sentAt("happy", 10);
        Chat shown = meal >= 0 ? chat(meal) : null;

        // Every actor is staged every tick even when hidden, so positions and turns stay
        // continuous when it appears.
        for (var entry : ACTORS.entrySet()) {
            Who who = entry.getKey();
            Actor actor = entry.getValue();
            boolean on = true;
            Vec3 at;
            CourtPose pose = null;
            float pace = 0;

            switch (who) {
                case KING -> {
                    at = at(level, KING_AT, 0);
                    pose = seated ? CourtPose.GROUND : CourtPose.STAND;
                }
                case JINJUN -> {
                    // Before the horse section she tends the fire, then sits on the west bench.
                    boolean tending = age < from("horse");
                    at = tending ? at(level, TEND, 0) : at(level, BENCH_W, 0);
                    pose = tending ? CourtPose.TEND : CourtPose.BENCH;
                    // in the evening she walks over to tend the fire for a while
                    if (meal >= FEED_FROM && meal < FEED_FROM + 210) {
                        // Evening visit from meal 60 to 270: walk 40 ticks to the fire, tend until
                        // 230, walk 40 ticks back.
                        Vec3 out = at(level, BENCH_W, 0);
                        Vec3 beside = at(level, TEND, 0);
                        if (meal < FEED_FROM + 40) {
                            at = lerp(out, beside, (meal - FEED_FROM) / 40.0);
                            pose = CourtPose.STAND;
                            pace = 1;
                        } else if (meal < FEED_TO) {
                            at = beside;
                            pose = CourtPose.TEND;
                        } else {
                            at = lerp(beside, out, (meal - FEED_TO) / 40.0);
                            pose = CourtPose.STAND;
                            pace = 1;
                        }
                        // The fire sound plays once, four ticks after she arrives.
                        if (meal == FEED_FROM + 44) {
                            level.m_7785_(beside.f_82479_, beside.f_82480_, beside.f_82481_,
                                    SoundEvents.f_12635_, SoundSource.AMBIENT, 0.6F, 0.7F, false);
                        }
                    }
                }
                case YUESHEN -> {
                    at = at(level, BENCH_E, 0);
                    pose = CourtPose.BENCH_WRITE;
                }
                case HUGUAN -> {
                    at = at(level, FOX, 0);
                    pose = CourtPose.GROUND_TOSS;
                }
                case STEED -> {
                    // the steed walks in shortly before the horse section
                    float progress = (age - (from("horse") - 24)) / 160f;
                    // Hidden until 24 ticks before the horse section, then walks 160 ticks with
                    // eased progress.
                    on = age >= from("horse") - 24;
                    at = lerp(at(level, STEED_FROM, 0), at(level, STEED_AT, 0), smooth(progress));
                    // The steed counts as walking only strictly inside the walk, which switches
                    // its action, hoof sounds and gaze.
                    pace = progress > 0 && progress < 1 ? 1 : 0;
                    if (actor.body instanceof GentlemanSteedEntity steed) {
                        steed.setAction(pace > 0 ? 1 : 0);
                    }
                    if (pace > 0 && age % 9 == 0) {
                        level.m_7785_(at.f_82479_, at.f_82480_, at.f_82481_, SoundEvents.f_12035_,
                                SoundSource.NEUTRAL, 0.55F, 0.85F, false);
                    }
                }
                case KNIGHT -> {
                    on = age >= from("knight");
                    at = at(level, KNIGHT_AT, 0);
                    if (actor.body instanceof GentlemanKnightEntity knight) {
                        knight.setStance(age < sentAt("knight", 2)
                                ? GentlemanKnightEntity.Stance.SALUTE
                                // a blessing partway through the evening
                                : meal >= 150 && meal < 250
                                        ? GentlemanKnightEntity.Stance.BLESS
                                        : GentlemanKnightEntity.Stance.STAND);
                    }
                }
                case ITHEL -> {
                    // she walks in before her section, then goes to the fire in the evening
                    float progress = (age - (from("ithel") - 70)) / 130f;
                    // Appears 70 ticks before her section and walks 130 ticks without easing.
                    on = age >= from("ithel") - 70;
                    at = lerp(at(level, ITHEL_FROM, 0), at(level, ITHEL_AT, 0), progress);
                    pace = progress > 0 && progress < 1 ? 1 : 0;
                    // From evening tick 30 she walks for 50 ticks from her place to the fire,
                    // replacing the earlier walk.
                    if (meal >= 30) {
                        float to = (meal - 30) / 50f;
                        at = lerp(at(level, ITHEL_AT, 0), at(level, ITHEL_FIRE, 0), to);
                        pace = to < 1 ? 1 : 0;
                    }
                    // Crouches from evening tick 82, two ticks after reaching the fire.
                    actor.body.m_20124_(meal >= 82 ? Pose.CROUCHING : Pose.STANDING);
                }
                case DAISY -> {
                    // Daisy walks over to the steed in the evening
                    float progress = (meal - 50) / 110f;
                    // Before evening tick 50 she waits at home; the walk then takes 110 eased
                    // ticks.
                    at = meal >= 50
                            ? lerp(at(level, DAISY_HOME, 0), at(level, DAISY_FRIEND, 0), smooth(progress))
                            : at(level, DAISY_HOME, 0);
                    pace = meal >= 50 && progress < 1 ? 1 : 0;
                    if (pace > 0 && age % 10 == 0) {
                        level.m_7785_(at.f_82479_, at.f_82480_, at.f_82481_, SoundEvents.f_12035_,
                                SoundSource.NEUTRAL, 0.4F, 1.05F, false);
                    }
                }
                default -> {
                    // the echoes stand until shortly after echo.5, then turn to ash
                    double[] spot = switch (who) {
                        case ECHO_KING -> ECHO_KING;
                        case ECHO_JINJUN -> ECHO_J;
                        case ECHO_YUESHEN -> ECHO_Y;
                        default -> ECHO_H;
                    };
                    int death = sentAt("echo", 5) + 34;
                    on = age >= from("echo") && age < death;
                    at = at(level, spot, 0);
                    if (age == death) {
                        ash(level, at, who == Who.ECHO_KING ? 2.6 : 2.0);
                    }
                }
            }

            // The first staging sets prev equal to now, so a new actor does not slide in from
            // nowhere.
            actor.prev = actor.now == null ? at : actor.now;
            actor.now = at;
            actor.shown = on;

            // ---- facing ------------------------------------------------------------------------
            Vec3 look = fire;
            if (who == Who.KING && age >= from("knight") && age < to("banner")) {
                look = at(level, KNIGHT_AT, 0);
            }
            if (who == Who.KING && is(beat, "banner", 3)) {
                look = rel(0.5, 0, 0.5);
            }
            if (who == Who.KING && age >= from("echo") && age < to("echo")) {
                look = at(level, ECHO_KING, 0);
            }
            if (who == Who.KNIGHT) {
                look = at(level, KING_AT, 0);
            }
            if (who.name().startsWith("ECHO")) {
                look = at(level, KING_AT, 0);
            }
            // walkers look where they are going
            if ((who == Who.STEED || who == Who.ITHEL) && pace > 0) {
                // Walking steed and Ithel face their arrival spot.
                look = who == Who.STEED ? at(level, STEED_AT, 0) : at(level, ITHEL_AT, 0);
            }
            // standing, the steed watches the knight, then Daisy in the evening
            if (who == Who.STEED && pace == 0) {
                look = meal >= 150 ? at(level, DAISY_FRIEND, 0) : at(level, KNIGHT_AT, 0);
            }
            if (who == Who.DAISY) {
                look = pace > 0 ? at(level, DAISY_FRIEND, 0)
                        : age >= from("horse") ? at(level, STEED_AT, 0) : at(level, FIRE, 0);
            }
            if (who == Who.JINJUN && pace > 0) {
                look = meal < FEED_TO ? at(level, TEND, 0) : at(level, BENCH_W, 0);
            }
            if (who == Who.ITHEL && meal >= 30 && pace > 0) {
                look = at(level, ITHEL_FIRE, 0);
            }

            // The wanted yaw is taken from the actor's feet toward the look point.
            float want = yawTo(at, look);
            boolean first = !actor.turned;
            actor.turned = true;
            actor.prevYaw = actor.yaw;
            // Wrapped into -180..180, so the turn takes the short way round.
            float turn = Mth.m_14177_(want - actor.yaw);
            // walkers turn quickly; standing figures turn slowly, with a cap per tick
            float slew = pace > 0 ? turn * 0.5f : Mth.m_14036_(turn * 0.14f, -9, 9);
            // Example: a standing actor 90 degrees off wants 12.6 degrees this tick but is capped
            // at 9; a walker turns half the remaining angle.
            actor.yaw = first ? want : actor.yaw + slew;

            // heads turn toward the current speaker
            Vec3 top = at.m_82520_(0, 1.4, 0);
            // The head starts aligned with the body and is then steered by speaker, conversation
            // and the clamp below.
            float headYaw = actor.yaw;
            float cast = 0;
            Who speakerIs = beat == null ? null : whoOf(beat.line().who());
            // Everyone except the speaker turns their head up to 60 degrees toward the speaker's
            // head.
            if (speaker != null && speakerIs != who && speakerIs != null) {
                float listenTo = yawTo(top, speaker);
                headYaw = actor.yaw + Mth.m_14036_(Mth.m_14177_(listenTo - actor.yaw), -60, 60);
            }
            // Ithel looks up from ithel.8 until the echoes
            if (who == Who.ITHEL && age >= sentAt("ithel", 8) && age < from("echo")) {
                cast = -62;
            }
            // the two in a conversation look at each other
            if (shown != null && (shown.talker() == who || shown.listener() == who)) {
                Who other = shown.talker() == who ? shown.listener() : shown.talker();
                Vec3 across = headOf(other);
                if (across != null) {
                    headYaw = actor.yaw + Mth.m_14036_(Mth.m_14177_(yawTo(top, across) - actor.yaw), -70, 70);
                }
            }
            // kneeling at the fire Ithel looks down, then up again toward the title
            if (who == Who.ITHEL && meal >= 82) {
                cast = age >= titleAt - 330 ? -55 : 28;
            }
            if (who == Who.DAISY && meal >= 160) {
                cast = 18 + 16 * Mth.m_14031_(age * 0.07f);
            }
            if (who == Who.STEED && meal >= 170) {
                cast = 12 + 10 * Mth.m_14031_(age * 0.05f + 1.3f);
            }
            if (who == Who.ECHO_KING && age >= sentAt("echo", 5)) {
                cast = 35;
            }

            actor.prevHead = actor.head;
            // The head eases 22 percent of the remaining angle each tick toward its target.
            actor.head = first ? headYaw : turn(actor.head, headYaw, 0.22f);
            // keep the head within 75 degrees of the body
            actor.head = actor.yaw + Mth.m_14036_(Mth.m_14177_(actor.head - actor.yaw), -75, 75);
            // Pitch eases 8 percent of the way toward cast each tick; positive cast tips the head
            // down and negative lifts it.
            actor.pitch += (cast - actor.pitch) * 0.08f;

            double moved = actor.now.m_82554_(actor.prev);
            // The body's f_267362_ animation is fed min(distance moved times 4, 1) while walking,
            // so a 0.1-block step gives 0.4, and 0 when still.
            actor.body.f_267362_.m_267566_(pace > 0 ? (float) Math.min(moved * 4.0, 1.0) : 0.0F, 0.4F);

            // Only bodies that are CourtFigures and have a pose this tick get court state; the
            // knight, steed, Ithel, Daisy and the echoes keep theirs.
            if (pose != null && actor.body instanceof CourtFigure figure) {
                CourtState state = figure.courtState();
                CourtGesture gesture = state.gesture();
                long stamp = state.gestureSince();
                // The speaker gestures TALK on the first tick of their line; later checks in this
                // block override it.
                if (beat != null && age == beat.start() && whoOf(beat.line().who()) == who) {
                    gesture = CourtGesture.TALK;
                    stamp = now;
                }
                if (shown != null && shown.talker() == who && meal == shown.from()
                        && shown.gesture() != CourtGesture.NONE) {
                    gesture = shown.gesture();
                    stamp = now;
                }
                if (shown != null && shown.listener() == who && meal == shown.from() + 30) {
                    gesture = CourtGesture.NOD;
                    stamp = now;
                }
                // Yueshen writes at happy.10 and when the record line appears
                if (who == Who.YUESHEN && (is(beat, "happy", 10) && age == beat.start() || age == recordAt)) {
                    gesture = CourtGesture.WRITE;
                    stamp = now;
                }
                // The pose timestamp only resets when the pose changes; the last flag is true
                // whenever anyone speaks, or when this actor is in the current conversation.
                figure.setCourtState(new CourtState(pose,
                        state.pose() == pose ? state.poseSince() : now,
                        gesture, stamp, speaker != null || shown != null
                        && (shown.talker() == who || shown.listener() == who)));
            }
        }
    }

    /** A conversation in the evening, offset within a 720-tick cycle. */
    private record Chat(int from, Who talker, Who listener, CourtGesture gesture) {
    }

    /** How long a conversation lasts. */
    private static final int CHAT = 84;
    /**
     * Eight conversations, 90 ticks apart within each 720-tick cycle, each lasting CHAT ticks with
     * a 6-tick gap between them.
     */
    private static final List<Chat> CHATS = List.of(
            new Chat(20, Who.HUGUAN, Who.KNIGHT, CourtGesture.LAUGH),
            new Chat(110, Who.KING, Who.ITHEL, CourtGesture.NOD),
            new Chat(200, Who.YUESHEN, Who.KING, CourtGesture.LOOK),
            new Chat(290, Who.HUGUAN, Who.JINJUN, CourtGesture.TOSS),
            new Chat(380, Who.KNIGHT, Who.KING, CourtGesture.NONE),
            new Chat(470, Who.KING, Who.HUGUAN, CourtGesture.LAUGH),
            new Chat(560, Who.ITHEL, Who.YUESHEN, CourtGesture.NONE),
            new Chat(650, Who.JINJUN, Who.KING, CourtGesture.NOD));

    /** The conversation in progress at evening tick {@code t}, with its start in evening ticks. */
    @Nullable
    private static Chat chat(int t) {
        // Example: t 800 is cycle 1, phase 80, inside the chat starting at 20, so it returns that
        // chat with from 740; phases 104 to 109 return null.
        int cycle = t / 720;
        int phase = t % 720;
        for (Chat entry : CHATS) {
            if (phase >= entry.from() && phase < entry.from() + CHAT) {
                return new Chat(entry.from() + cycle * 720, entry.talker(), entry.listener(), entry.gesture());
            }
        }
        return null;
    }

    @Nullable
    private static Vec3 headOf(Who who) {
        // Only the six speaking roles have heads for gaze; other roles give null.
        return switch (who) {
            case KING -> head("king");
            case JINJUN -> head("jinjun");
            case YUESHEN -> head("yueshen");
            case HUGUAN -> head("huguan");
            case KNIGHT -> head("knight");
            case ITHEL -> head("ithel");
            default -> null;
        };
    }

    @Nullable
    private static Who whoOf(String name) {
        // Maps a script speaker name to its role; any other name, including "act", gives null.
        return switch (name) {
            case "king" -> Who.KING;
            case "jinjun" -> Who.JINJUN;
            case "yueshen" -> Who.YUESHEN;
            case "huguan" -> Who.HUGUAN;
            case "knight" -> Who.KNIGHT;
            case "ithel" -> Who.ITHEL;
            default -> null;
        };
    }

    /** The head position of a speaker, for gaze. */
    @Nullable
    private static Vec3 head(String name) {
        // Null if the name has no role or the actor is missing or not yet staged.
        Who id = whoOf(name);
        Actor actor = id == null ? null : ACTORS.get(id);
        if (actor == null || actor.now == null) {
            return null;
        }
        // Head heights per role, with the king's lower once he sits.
        double up = switch (id) {
            // lower once the king sits down
            case KING -> age >= sentAt("knight", 9) ? 1.35 : 2.05;
            case HUGUAN -> 1.0;
            case KNIGHT -> 2.65;
            case ITHEL -> 1.6;
            default -> 1.3;
        };
        return actor.now.m_82520_(0, up, 0);
    }

    /**
     * Start tick of a section's n-th line, or Integer.MAX_VALUE if that line is not in the plan.
     */
    private static int sentAt(String section, int n) {
        for (Beat beat : beats) {
            if (beat.line().section().equals(section) && beat.line().n() == n) {
                return beat.start();
            }
        }
        return Integer.MAX_VALUE;
    }

    /**
     * Example: from 170 toward -170 with share 0.5 goes to 180, not through zero.
     */
    private static float turn(float cur, float want, float share) {
        // follow the short way round, by a slice of what is left
        return cur + Mth.m_14177_(want - cur) * share;
    }

    /** A burst of particles where an echo vanishes. */
    private static void ash(ClientLevel level, Vec3 at, double height) {
        // Seventy particles spread up the given height with small random drift, plus one sound a
        // block above the feet.
        RandomSource rng = level.m_213780_();
        for (int i = 0; i < 70; i++) {
            double y = at.f_82480_ + rng.m_188500_() * height;
            level.m_7106_(i % 5 == 0 ? ParticleTypes.f_123755_ : ParticleTypes.f_123790_,
                    at.f_82479_ + (rng.m_188500_() - 0.5) * 0.9, y, at.f_82481_ + (rng.m_188500_() - 0.5) * 0.9,
                    (rng.m_188500_() - 0.5) * 0.02, 0.01 + rng.m_188500_() * 0.03,
                    (rng.m_188500_() - 0.5) * 0.02);
        }
        level.m_7785_(at.f_82479_, at.f_82480_ + 1, at.f_82481_, SoundEvents.f_12331_,
                SoundSource.AMBIENT, 0.35F, 0.6F, false);
    }

    // ---- the camera ---------------------------------------------------------------------------

    @Nullable
    public static ArenaDirector.Frame camera(float pt) {
        // Null outside filming, which lets the caller use its normal camera.
        if (!filming() || center == null) {
            return null;
        }
        double at = age + pt;
        Beat beat = beatAt(at);
        Vec3 fire = rel(FIRE[0], 0.9, FIRE[1]);
        Vec3 pos;
        Vec3 look;

        if (at >= riseAt) {
            // climb away from the fire, continuing the turn the orbit left off on
            double rise = Mth.m_14008_((at - riseAt) / (titleAt + 40 - riseAt), 0, 1);
            double ease = smooth(rise);
            // Starts from the orbit's last angle and keeps turning at 0.0011 radians per tick.
            double swing = lift + (at - riseAt) * 0.0011;
            double reach = Mth.m_14139_(ease, 6.2, 22.0);
            double altitude = Mth.m_14139_(ease, 2.4, 26.0);
            pos = fire.m_82520_(Math.sin(swing) * reach, altitude, Math.cos(swing) * reach);
            // the gaze tips up toward the sky late in the climb
            Vec3 heavens = lerp(
                    fire.m_82520_(-Math.sin(swing) * 10, 2 + 6 * ease, -Math.cos(swing) * 10),
                    fire.m_82520_(-Math.sin(swing) * 70, altitude + 52, -Math.cos(swing) * 70),
                    smooth((rise - 0.58) / 0.42));
            look = heavens;
        } else if (at < from("horse")) {
            // opening: drift in toward the fire
            double t = smooth(at / 110);
            // At 0.9 above the fire's spot; the opening drift lasts 110 ticks from scene start.
            pos = lerp(rel(0.5, 7.0, 25.5), rel(0.5, 3.4, 19.5), t);
            look = fire;
        } else if (at < from("knight")) {
            // follow the steed walking in
            Actor steed = ACTORS.get(Who.STEED);
            // If the steed is missing or not yet staged the camera looks at a fixed spot instead.
            pos = rel(2.9, 1.7, 10.0);
            look = steed == null || steed.now == null ? rel(-3, 1.3, 20)
                    : lerp(steed.prev, steed.now, pt).m_82520_(0, 1.3, 0);
        } else if (beat != null && "happy".equals(beat.line().section())) {
            // the evening is filmed circling the fire
            pos = orbit(at, fire);
            look = fire;
        } else {
            // shot falls back to the speaker's framing for sections with no special shot.
            Vec3[] shot = shot(beat, at);
            pos = shot[0];
            look = shot[1];
        }
        // a slow push in over the length of a held shot
        if (beat != null && at < riseAt && !"happy".equals(beat.line().section())) {
            // Over 260 ticks from the shot's start the camera moves up to 12 percent of the way
            // toward its target, continuing across beats that share a shot.
            pos = lerp(pos, look, 0.12 * smooth((at - shotStart(beat)) / 260.0));
        }

        Vec3 dir = look.m_82546_(pos);
        // Yaw uses the same convention as yawTo, so actors and camera agree on angles.
        float yaw = (float) Math.toDegrees(Math.atan2(-dir.f_82479_, dir.f_82481_));
        // Pitch is negated, so looking up gives a negative pitch.
        float pitch = (float) -Math.toDegrees(Math.atan2(dir.f_82480_,
                Math.sqrt(dir.f_82479_ * dir.f_82479_ + dir.f_82481_ * dir.f_82481_)));
        return new ArenaDirector.Frame(pos, yaw, pitch);
    }

    /** Names the shot a beat is filmed from, so a held shot can tell when it began. */
    private static String shotKey(Beat beat) {
        // Beats that share a key are treated as one held shot by shotStart.
        String section = beat.line().section();
        int n = beat.line().n();
        if (beat.start() < from("knight")) {
            return beat.start() < from("horse") ? "open" : "steed";
        }
        String who = beat.line().who();
        // The king's lines are split into early, middle and seated shots, matching speakerShot.
        String bySpeaker = "king".equals(who)
                ? beat.start() >= sentAt("knight", 9) ? "king.seated"
                        : beat.start() < from("ithel") ? "king.early" : "king"
                : "sp." + who;
        return switch (section) {
            case "banner" -> n == 1 || n == 3 ? "banner" + n : bySpeaker;
            case "ithel" -> n == 6 || n == 1 ? "ithel" + n : n == 8 || n == 9 ? "ithel8" : bySpeaker;
            case "echo" -> n == 6 ? "echo6" : "echo";
            case "elsurun", "happy" -> section;
            default -> bySpeaker;
        };
    }

    /**
     * Walks back through earlier beats while they share this beat's shot key; two knight lines in
     * a row give the first line's start.
     */
    private static int shotStart(Beat beat) {
        String me = shotKey(beat);
        int first = beat.start();
        for (int i = beats.indexOf(beat) - 1; i >= 0; i--) {
            Beat prev = beats.get(i);
            if (!shotKey(prev).equals(me)) {
                break;
            }
            first = prev.start();
        }
        return first;
    }

    /** The camera's seat for the evening, circling the fire; remembers its angle for the rise. */
    private static Vec3 orbit(double at, Vec3 fire) {
        // Starts at 0.35 radians and turns 0.0016 radians per tick at radius 6.2, stored in lift
        // so the rise continues from the same angle.
        double angle = 0.35 + (at - from("happy")) * 0.0016;
        lift = (float) angle;
        return fire.m_82520_(Math.sin(angle) * 6.2, 1.5, Math.cos(angle) * 6.2);
    }

    /** Camera position and target for a beat: special shots by section, otherwise the speaker. */
    private static Vec3[] shot(@Nullable Beat beat, double at) {
        // With no beat the fallback shot for "act" is used.
        String who = beat == null ? "act" : beat.line().who();
        String section = beat == null ? "" : beat.line().section();
        int n = beat == null ? 0 : beat.line().n();

        return switch (section) {
            case "banner" -> n == 1 ? pair(rel(-0.2, 1.0, 14.7), rel(-1.9, 2.6, 15.3))
                    : n == 3 ? pair(rel(2.6, 3.1, 11), rel(0.5, 2.2, 0.5))
                            : speakerShot(who);
            case "ithel" -> {
                if (n == 6) {
                    // on the lamp
                    yield pair(rel(2.3, 1.1, 13.6), rel(LAMP[0], 0.5, LAMP[1]));
                }
                if (n == 8 || n == 9) {
                    // tilt up over ithel.8 and ithel.9
                    double t = smooth((at - sentAt("ithel", 8)) / 160.0);
                    yield pair(rel(3.3, 1.0, 17.0), lerp(rel(2.5, 1.7, 14.8), rel(2.1, 7.5, 12.2), t));
                }
                if (n == 1) {
                    yield pair(rel(1.0, 1.7, 12.4),
                            rel(ITHEL_FROM[0] * .5 + ITHEL_AT[0] * .5, 1.5, ITHEL_FROM[1] * .5 + ITHEL_AT[1] * .5));
                }
                yield speakerShot(who);
            }
            case "echo" -> {
                if (n == 6) {
                    yield pair(rel(0.4, 1.9, 6.6), rel(0.5, 2, 8.7));
                }
                // a slow push toward the echoes
                double t = smooth((at - from("echo")) / 400.0);
                // Over 400 ticks from the echo section's start the camera moves 1.5 blocks toward
                // the echoes.
                yield pair(lerp(rel(0.5, 1.9, 14.4), rel(0.5, 2.0, 12.9), t), rel(0.5, 2.1, 4.6));
            }
            // A fixed shot looking far to the east for the whole elsurun section.
            case "elsurun" -> pair(rel(2.6, 1.6, 11.0), rel(40.0, 9.0, 16.0));
            default -> speakerShot(who);
        };
    }

    /**
     * Framings per speaker name; the king has three by stage of the scene and unknown names get a
     * wide shot.
     */
    private static Vec3[] speakerShot(String who) {
        boolean seated = age >= sentAt("knight", 9);
        return switch (who) {
            case "king" -> seated ? pair(rel(1.0, 1.55, 10.4), rel(0.5, 1.35, 8.7))
                    : age < from("ithel") ? pair(rel(2.2, 2.4, 10.8), rel(0.5, 2.05, 8.7))
                            : pair(rel(1.3, 2.1, 10.4), rel(0.5, 2.05, 8.7));
            case "knight" -> pair(rel(-0.9, 2.3, 12.4), rel(KNIGHT_AT[0], 2.6, KNIGHT_AT[1]));
            case "ithel" -> pair(rel(1.4, 1.7, 12.8), rel(ITHEL_AT[0], 1.6, ITHEL_AT[1]));
            case "yueshen" -> pair(rel(2.0, 1.5, 12.9), rel(BENCH_E[0], 1.3, BENCH_E[1]));
            case "jinjun" -> pair(rel(-1.0, 1.5, 12.7), rel(BENCH_W[0], 1.3, BENCH_W[1]));
            case "huguan" -> pair(rel(1.5, 1.2, 10.9), rel(FOX[0], 1.0, FOX[1]));
            default -> pair(rel(5.2, 2.3, 15.6), rel(0.3, 1.2, 11.6));
        };
    }

    /**
     * Index 0 is the camera position and 1 its target.
     */
    private static Vec3[] pair(Vec3 eye, Vec3 eyeing) {
        return new Vec3[] { eye, eyeing };
    }

    // ---- rendering ------------------------------------------------------------------------------

    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        // Draws after the level's entities each frame while active, using camera-relative
        // coordinates.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES || !active()) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) {
            return;
        }
        Vec3 camera = event.getCamera().m_90583_();
        PoseStack pose = event.getPoseStack();
        MultiBufferSource.BufferSource buffers = mc.m_91269_().m_110104_();
        EntityRenderDispatcher dispatcher = mc.m_91290_();
        float pt = event.getPartialTick();

        // no shadows for the actors
        dispatcher.m_114468_(false);
        // Shadows are restored in finally, so a failure cannot leave them off for the rest of the
        // game.
        try {
            for (Actor actor : ACTORS.values()) {
                if (!actor.shown || actor.now == null) {
                    continue;
                }
                // The interpolated foot is written into both current and previous positions, so
                // the renderer's own interpolation adds nothing.
                Vec3 foot = lerp(actor.prev, actor.now, pt);
                LivingEntity body = actor.body;
                float faceYaw = actor.yaw;
                body.m_6034_(foot.f_82479_, foot.f_82480_, foot.f_82481_);
                body.f_19854_ = body.f_19790_ = foot.f_82479_;
                body.f_19855_ = body.f_19791_ = foot.f_82480_;
                body.f_19856_ = body.f_19792_ = foot.f_82481_;
                body.m_146922_(faceYaw);
                body.f_19859_ = faceYaw;
                body.f_20884_ = faceYaw;
                body.f_20883_ = faceYaw;
                body.f_20885_ = body.f_20886_ = actor.head;
                body.m_146926_(actor.pitch);
                body.f_19860_ = actor.pitch;
                // the copies are never ticked, so their animation clock follows the game time
                body.f_19797_ = (int) mc.f_91073_.m_46467_();
                // Light is sampled one block above the feet.
                int light = LevelRenderer.m_109541_(mc.f_91073_, BlockPos.m_274446_(foot.m_82520_(0, 1, 0)));
                try {
                    dispatcher.m_114384_(body, foot.f_82479_ - camera.f_82479_, foot.f_82480_ - camera.f_82480_,
                            foot.f_82481_ - camera.f_82481_, faceYaw, pt, pose, buffers, light);
                } catch (RuntimeException exception) {
                    // a body that fails to render is skipped; the rest of the scene still draws
                }
            }

            // the lamp block
            Vec3 lamp = at(mc.f_91073_, LAMP, 0);
            // The lamp is drawn at a fixed light value, offset by half a block so the block
            // centres on its spot.
            pose.m_85836_();
            pose.m_85837_(lamp.f_82479_ - .5 - camera.f_82479_, lamp.f_82480_ - camera.f_82480_,
                    lamp.f_82481_ - .5 - camera.f_82481_);
            mc.m_91289_().renderSingleBlock(Blocks.f_50681_.m_49966_(),
                    pose, buffers, 15728880, OverlayTexture.f_118083_, ModelData.EMPTY, null);
            pose.m_85849_();
        } finally {
            dispatcher.m_114468_(true);
        }

        // The buffer source is ended once after all actors and the lamp are drawn.
        buffers.m_109911_();
    }

    /** Hides the real epilogue NPCs while their copies are on stage. */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void hideReal(RenderLivingEvent.Pre<?, ?> event) {
        // Cancelled only for epilogue king and sentries while active; all other entities render
        // normally.
        if (!active()) {
            return;
        }
        LivingEntity body = event.getEntity();
        boolean party = (body instanceof NewKingBossEntity npc && npc.isEpilogueNpc())
                || (body instanceof OldKingdomLegionEntity guard && guard.isEpilogueNpc());
        if (!party) {
            return;
        }
        // A body that is one of the actors is never hidden.
        for (Actor actor : ACTORS.values()) {
            if (actor.body == body) {
                return;
            }
        }
        event.setCanceled(true);
    }

    @SubscribeEvent
    public static void names(RenderNameTagEvent event) {
        // Name tags of the actor bodies are denied while active.
        if (!active()) {
            return;
        }
        for (Actor actor : ACTORS.values()) {
            if (actor.body == event.getEntity()) {
                event.setResult(Event.Result.DENY);
            }
        }
    }

    // the player does not move while the scene plays
    @SubscribeEvent
    public static void still(MovementInputUpdateEvent event) {
        // Every movement input is zeroed each update while active.
        if (!active()) {
            return;
        }
        Input in = event.getInput();
        in.f_108566_ = 0;
        in.f_108567_ = 0;
        in.f_108571_ = false;
        in.f_108570_ = false;
        in.f_108569_ = false;
        in.f_108568_ = false;
        in.f_108572_ = false;
        in.f_108573_ = false;
    }

    @SubscribeEvent
    public static void hands(InputEvent.InteractionKeyMappingTriggered event) {
        // Interaction keys do nothing and swing no hand while active.
        if (!active()) {
            return;
        }
        event.setCanceled(true);
        event.setSwingHand(false);
    }

    @SubscribeEvent
    public static void hud(RenderGuiOverlayEvent.Pre event) {
        // Every other overlay is cancelled while the scene plays and through the afterglow.
        if (event.getOverlay().id().equals(OVERLAY)) {
            return;
        }
        if (active() || afterglow() >= 0) {
            event.setCanceled(true);
        }
    }

    /**
     * Registered on the mod bus, where overlay registration events are posted.
     */
    @Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class Screen {

        private Screen() {
        }

        @SubscribeEvent
        public static void register(RegisterGuiOverlaysEvent event) {
            // The overlay sits above all others and draws through CourtFinaleScreen.
            event.registerAboveAll(OVERLAY.m_135815_(), (gui, graphics, partial, sw, sh) ->
                    CourtFinaleScreen.draw(graphics, partial, sw, sh));
        }
    }

    // ---- hooks the screen reads -----------------------------------------------------------------

    /** The scene tick, fractional; -1 while not playing. */
    static double time(float pt) {
        // Adds the partial tick so captions and fades move smoothly between ticks.
        return active() ? age + pt : -1;
    }

    /** Ticks since the scene ended, while the afterglow lasts; otherwise -1. */
    static int afterglow() {
        // Like active, it also drops to -1 once the player leaves the court.
        return after >= 0 && stillInCourt(Minecraft.m_91087_()) ? after : -1;
    }

    static int lightTicks() {
        return LIGHT;
    }

    /** The current caption: speaker, text and fade alpha; null between lines and during the rise. */
    @Nullable
    static String[] line(double t) {
        // Null once the beat has ended, in the gaps between beats and from the rise onward.
        Beat beat = beatAt(t);
        if (beat == null || t > beat.end() || t >= riseAt) {
            return null;
        }
        // Example: a beat from 100 to 160 has alpha 0.5 at 104, 1 in the middle and 0.25 at 158.
        float in = (float) Mth.m_14008_((t - beat.start()) / 8.0, 0, 1);
        float out = (float) Mth.m_14008_((beat.end() - t) / 8.0, 0, 1);
        return new String[] { beat.line().who(), I18n.m_118938_(beat.line().key()), Float.toString(Math.min(in, out)) };
    }

    /**
     * The scene's end tick, which the screen uses as its bound.
     */
    static int barsUntil() {
        return endAt;
    }

    static int recordAt() {
        return recordAt;
    }

    static String record() {
        return recordLine;
    }

    static int titleAt() {
        return titleAt;
    }

    static int darkAt() {
        return darkAt;
    }

    static int dark() {
        return DARK;
    }

    /** 0 to 1: how far the skip key has been held. */
    static float skipping() {
        // 0 when not held, 1 on the tick the skip fires.
        return holding / 30f;
    }

    /**
     * Development preview: when set, frames of the scene are saved as PNGs, and the camera path is
     * logged to a CSV.
     */
    private static final String PREVIEW = System.getenv("FW_COURT_FINALE_PREVIEW") != null
            ? System.getenv("FW_COURT_FINALE_PREVIEW")
            : System.getenv("FW_EMBER_COURT_PREVIEW") != null
                    ? System.getenv("FW_EMBER_COURT_PREVIEW") + "/finale" : null;

    private static void preview(Minecraft mc) {
        // Without a preview directory nothing is written.
        if (PREVIEW == null) {
            return;
        }
        String stem = null;
        // Later checks in this method overwrite stem, so only the last matching frame name for a
        // tick is kept.
        if (age == 80) {
            stem = "000_open";
        }
        // One frame 22 ticks after each line starts and, outside the evening, one 2 ticks before
        // it ends.
        for (Beat beat : beats) {
            // one frame shortly after each line starts
            if (age == beat.start() + 22) {
                stem = String.format("%04d_%s_%d", age, beat.line().section(), beat.line().n());
            }
            // and one just before it ends, outside the evening
            if (age == beat.end() - 2 && notHappy(beat)) {
                stem = String.format("%04d_%s_%d_end", age, beat.line().section(), beat.line().n());
            }
        }
        if (age >= sentAt("echo", 5) && age < from("doria") + 60 && age % 15 == 0) {
            stem = String.format("%04d_echo_turn", age);
        }
        // The camera path is appended to camera.csv every tick as tick, beat label, position, yaw
        // and pitch; write errors are ignored.
        ArenaDirector.Frame eye = camera(0);
        if (eye != null) {
            try {
                Files.createDirectories(Path.of(PREVIEW));
                Files.writeString(
                        Path.of(PREVIEW, "camera.csv"),
                        String.format(Locale.ROOT, "%d,%s,%.4f,%.4f,%.4f,%.2f,%.2f%n",
                                age, beatAt(age) == null ? "-" : beatAt(age).line().section() + "." + beatAt(age).line().n(),
                                eye.pos().f_82479_, eye.pos().f_82480_, eye.pos().f_82481_, eye.yaw(), eye.pitch()),
                        StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            } catch (Exception ignored) {
            }
        }
        // A rise frame every 120 ticks between the rise and the dark.
        if (age > riseAt && (age - riseAt) % 120 == 0 && age < darkAt) {
            stem = String.format("%04d_rise", age);
        }
        // sampled across the evening
        int meal = age - sentAt("happy", 10);
        // Evening frames every 40 ticks for the first 360 evening ticks.
        if (meal > 0 && meal <= 360 && meal % 40 == 0) {
            stem = String.format("%04d_evening", age);
        }
        if (age == recordAt + 90) {
            stem = String.format("%04d_record", age);
        }
        if (age == titleAt + 70 || age == titleAt + 200) {
            stem = String.format("%04d_title", age);
        }

        if (stem == null) {
            return;
        }
        try {
            Path dir = Path.of(PREVIEW);
            Files.createDirectories(dir);
            // The screenshot is taken from the main render target and saved under the stem;
            // failures are logged, not thrown.
            try (NativeImage shot = Screenshot.m_92279_(mc.m_91385_())) {
                shot.m_85066_(dir.resolve(stem + ".png"));
            }
        } catch (Exception e) {
            LOGGER.warn("court finale preview: {}", e.toString());
        }
    }

    /**
     * The evening beats are skipped for end frames in preview.
     */
    private static boolean notHappy(Beat beat) {
        return !beat.line().section().equals("happy");
    }

    /** Starts the scene with every optional section. */
    public static void previewBegin(BlockPos at) {
        // 0b111 turns on doria, lilith and elsurun.
        begin(at, 0b111);
    }

    public static int length() {
        // Before any plan has set endAt, 3600 ticks is returned.
        return endAt > 0 ? endAt : 3600;
    }
}
