/*
 * Runs an unattended capture on the client. When the output-directory variable is set, the first
 * title screen creates a throwaway creative world and stages the three champions, the king and
 * three zombie marks. A list of Step records is then played back one at a time. Each step moves an
 * invisible camera stand, runs optional server and client actions, and saves a named screenshot
 * when its tick delay runs out. Client ticks drive a small stage machine, server actions are
 * queued onto the integrated server, and motion inside an art comes from one shared per-tick
 * ticker. All scripted points are built relative to the ground height recorded at staging.
 */
package com.example.mymod.kingarmor.boss.client;

import com.example.mymod.ModEntityTypes;
import com.example.mymod.MyMod;
import com.example.mymod.kingarmor.boss.ChampionArtTimeline;
import com.example.mymod.kingarmor.boss.FoxfireRainMotion;
import com.example.mymod.kingarmor.boss.NewKingBossEntity;
import com.example.mymod.kingarmor.boss.NewKingUnitFactory;
import com.example.mymod.kingarmor.boss.NewKingWeapons;
import com.example.mymod.kingarmor.boss.OldKingdomLegionEntity;
import com.example.mymod.kingarmor.boss.OldKingdomLegionKind;
import com.example.mymod.kingarmor.boss.RamMotion;
import com.example.mymod.kingarmor.boss.RoyalDuelMove;
import com.example.mymod.kingarmor.boss.WaningMoonMotion;
import com.example.mymod.networking.LegionArtPacket;
import com.example.mymod.unsetting.UnsettingPeople;
import com.mojang.blaze3d.platform.NativeImage;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.LongConsumer;
import java.util.stream.IntStream;

import javax.annotation.Nullable;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.screens.GenericDirtMessageScreen;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.Difficulty;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.monster.Slime;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.LevelSettings;
import net.minecraft.world.level.WorldDataConfiguration;
import net.minecraft.world.level.levelgen.WorldOptions;
import net.minecraft.world.level.levelgen.presets.WorldPresets;
import net.minecraft.world.level.storage.LevelStorageSource;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

// Development capture: when FW_CHAMPION_ARTS_PREVIEW names an output directory, a throwaway
// world is created, the champions are staged, and every named step is saved as a screenshot.
@Mod.EventBusSubscriber(modid="fantasyweapons", value={Dist.CLIENT})
public final class ChampionArtsPreview {
    // Names the environment variable that both switches the run on and gives the screenshot
    // directory. When it is unset or blank, onScreenInit returns and every other handler stays
    // idle because out remains null.
    private static final String ENV = "FW_CHAMPION_ARTS_PREVIEW";
    // Save name of the throwaway world. deleteWorld removes any leftover copy before creation and
    // again at the end of the run, so a real world saved under this name would be lost.
    private static final String WORLD = "zz_fw_champion_arts_preview";
    // Id passed together with the camera stand when stage 1 hands the stand to the client level.
    private static final int CAMERA_ID = -464646;
    // Screenshot directory. It is non-null only after onScreenInit accepted the variable, and both
    // tick handlers treat null as not running.
    private static Path out;
    // Latches on the first accepted title screen, so the title screen shown after the run ends
    // does not start a second world.
    private static boolean started;
    // Built once in stage 1, after ground is known, because every Vec3 inside it is fixed from
    // ground at build time.
    private static List<Step> steps;

    // One scripted beat: optional screenshot name, camera, server and client actions, ticks to wait.
    private record Step(@Nullable String shot, Vec3 eye, Vec3 look, @Nullable Consumer<ServerLevel> server,
            @Nullable Consumer<Minecraft> client, int delay) {
    }

    // Cursor into steps. It is -1 until the first next() call, and reaches steps.size() once the
    // list is exhausted and leave has run.
    private static int index = -1;
    // Ticks left before the current stage acts: the settle wait in stage 1, the current step's
    // delay in stage 2, and the shutdown wait in stage 3.
    private static int wait;
    // Run phase: 0 waits for the world and stages actors, 1 waits, builds steps and the camera, 2
    // plays the steps, and 3 waits out saving. Any value above 3 makes onClientTick return at
    // once.
    private static int stage;
    // Client ticks counted since the run began. Stages 0 to 2 give up through leave once this
    // passes 24000.
    private static int timeout;
    // Client-only armor stand created in stage 1. frame repositions it every tick while steps
    // play.
    private static ArmorStand camera;
    // Player Y at staging. It is written inside a server task and read on the client thread while
    // steps are built, hence volatile. at() and g() add every height to it.
    private static volatile double ground;
    // Shared per-server-tick motion driver. At most one runs at a time: each new assignment
    // replaces the last, and place or an explicit null stops it. Each ticker compares the game
    // time it receives with the start time it captured when it was created.
    @Nullable
    private static volatile LongConsumer ticker;
    // Ground-plane coordinates of the scene: the three champions' X on the row at ROW_Z, the
    // zombie mark at MARK_X/MARK_Z and the king at KING_X/KING_Z. spawn, place and the cameras all
    // read these, so changing one moves every view aimed at it.
    private static final double MOON_X = 4.5;
    private static final double FOX_X = 13.5;
    private static final double JIN_X = -5.5;
    private static final double ROW_Z = 18.5;
    private static final double MARK_X = 8.5;
    private static final double MARK_Z = 10.5;
    private static final double KING_X = 24.5;
    private static final double KING_Z = 12.5;

    private ChampionArtsPreview() {
    }

    // Camera helper giving a point height above ground. For example, g(10.0, 2.2, 14.0) with
    // ground 64 gives (10, 66.2, 14). It reads ground when called, so it only makes sense after
    // staging.
    private static Vec3 g(double x, double height, double z) {
        return new Vec3(x, ChampionArtsPreview.ground + height, z);
    }

    // Read once at class load. It is true when the focus variable equals siege in any case, and it
    // changes the step list, the value passed to the staged level call and the champions' look in
    // spawn.
    private static final boolean SIEGE = "siege".equalsIgnoreCase(System.getenv("FW_CHAMPION_ARTS_PREVIEW_ONLY"));

    // Siege script: four still views of the row, then the per-champion basics, with no art cues.
    private static List<Step> siegeSteps() {
        List<Step> list = new ArrayList<>();
        var front = g(4.5, 2.4, 8.5);
        var frontLook = g(4.0, 1.7, ROW_Z);
        // A 40-tick settle without a shot, so the first screenshot lands 42 ticks into playback.
        list.add(new Step(null, front, frontLook, null, null, 40));
        list.add(new Step("s01_front", front, frontLook, null, null, 2));
        list.add(new Step("s02_back", g(4.0, 2.8, 27.5), g(4.0, 2.0, ROW_Z), null, null, 2));
        list.add(new Step("s03_back_quarter", g(-11.0, 2.6, 25.5), g(4.0, 2.0, ROW_Z), null, null, 2));
        list.add(new Step("s04_moon_close", g(1.9, 2.3, 21.7), g(MOON_X, 2.2, ROW_Z), null, null, 2));
        basics(list);
        return list;
    }

    // Picks the script from the focus variables: siege, a single signature art (ram or rain), the
    // waning film, or the full sequence. Only the full sequence is then narrowed by shot-name
    // filters; focused and siege lists return before filtering.
    private static List<Step> steps() {
        if (SIEGE) {
            return siegeSteps();
        }
        String focus = System.getenv("FW_CHAMPION_ARTS_PREVIEW_ONLY");
        // ram and rain each give only that signature film. Inside signatureSteps, rain selects
        // Huguan and ram selects Jinjun.
        if ("ram".equalsIgnoreCase(focus) || "rain".equalsIgnoreCase(focus)) {
            var only = new ArrayList<Step>();
            signatureSteps(only, "rain".equalsIgnoreCase(focus));
            return only;
        }
        // Either the focus variable or the film variable selects waning alone, so a film request
        // replaces the full list even without a focus.
        if ("waning".equalsIgnoreCase(focus) || "waning".equalsIgnoreCase(System.getenv("FW_CHAMPION_ARTS_PREVIEW_FILM"))) { return waningSteps(); }
        var list = new ArrayList<Step>();
        signatureSteps(list, false);
        signatureSteps(list, true);
        // Shared vantages for the opening arts. eye/look frame Yueshen closely, rest* is a high
        // wide view of the row and mark, guard* frames Huguan, and egress* watches the curse
        // flight toward the mark.
        var eye = g(10.0, 2.2, 14.0);
        var look = g(MOON_X, 1.3, ROW_Z);
        var restEye = g(20.5, 7.0, 5.5);
        var restLook = g(7.5, 1.5, 14.5);
        var guardEye = g(8.0, 2.2, 14.0);
        var guardLook = g(FOX_X, 1.2, ROW_Z);
        var egress = g(8.5, 2.4, 7.5);
        var egressLook = g(6.5, 0.8, 14.5);
        list.add(new Step("00_rest", restEye, restLook, null, null, 40));
        // Blessing cue from Yueshen on her own spot, aimed at Yueshen, Huguan and the mark zombie.
        // ids drops any of them that are not found, so a missing target shortens the list instead
        // of failing.
        list.add(new Step(null, restEye, restLook, null, minecraft -> cue(minecraft, moon(minecraft), LegionArtPacket.Cue.BLESSING, 0, 0, at(MOON_X, ROW_Z), at(MOON_X, ROW_Z), ids(moon(minecraft), fox(minecraft), mark(minecraft))), 8));
        list.add(new Step("01_blessing_08", restEye, restLook, null, null, 10));
        list.add(new Step("01_blessing_18", eye, look, null, null, 1));
        list.add(new Step(null, restEye, restLook, null, null, 40));
        // The loop variable shadows the static step cursor index. Only the local 3 or 0 reaches
        // the shot names and the CURSE_LAND salt, so the curse is filmed twice with two salts.
        for (int index : new int[] {3, 0}) {
            list.add(new Step(null, egress, egressLook, null, minecraft -> cue(minecraft, moon(minecraft), LegionArtPacket.Cue.CURSE, 40, 0, at(MOON_X, ROW_Z), at(MARK_X, MARK_Z), ids(mark(minecraft))), 12));
            list.add(new Step("02_curse" + index + "_12", egress, egressLook, null, null, 22));
            var land = g(11.5, 2.2, 7.0);
            var landLook = g(MARK_X, 0.3, MARK_Z);
            list.add(new Step("02_curse" + index + "_34", land, landLook, null, null, 6));
            // The landing cue runs 12+22+6 = 40 ticks after the CURSE cue, which matches that
            // cue's duration of 40.
            list.add(new Step(null, land, landLook, null, minecraft -> cue(minecraft, moon(minecraft), LegionArtPacket.Cue.CURSE_LAND, 0, index, at(MARK_X, MARK_Z), at(MARK_X, MARK_Z), ids(mark(minecraft))), 1));
            list.add(new Step("02_curse" + index + "_land1", land, landLook, null, null, 4));
            list.add(new Step("02_curse" + index + "_land5", land, landLook, null, null, 30));
        }
        // Intact moon first, then the broken variant. Each call ends with place, so Yueshen is
        // back on her mark between them.
        fullMoon(list, false, eye, look, restEye, restLook);
        fullMoon(list, true, eye, look, restEye, restLook);
        var veilEye = g(12.5, 3.5, 9.5);
        var veilLook = g(MOON_X, 2.0, ROW_Z);
        // Veil carries no target ids. The beam and gather shots switch to the close vantage and
        // aim 1.2 above look, while the bloom, hold and dissolve shots use the veil vantage.
        list.add(new Step(null, veilEye, veilLook, null, minecraft -> cue(minecraft, moon(minecraft), LegionArtPacket.Cue.VEIL, 246, 0, at(MOON_X, ROW_Z), at(MOON_X, ROW_Z)), 10));
        list.add(new Step("05_veil_010_beam", eye, look.m_82520_(0, 1.2, 0), null, null, 14));
        list.add(new Step("05_veil_024_gather", eye, look.m_82520_(0, 1.2, 0), null, null, 9));
        list.add(new Step("05_veil_033_bloom", veilEye, veilLook, null, null, 27));
        list.add(new Step("05_veil_060_hold", veilEye, veilLook, null, null, 60));
        list.add(new Step("05_veil_120_inside", g(6.5, 1.7, 15.5), g(1.5, 2.5, 22.5), null, null, 116));
        list.add(new Step("05_veil_236_dissolve", veilEye, veilLook, null, null, 30));
        var rescueEye = g(9.0, 3.2, 10.5);
        var rescueLook = g(11.0, 1.6, ROW_Z);
        // Rescue cast toward Huguan. A second RESCUE below targets Yueshen herself with the same
        // duration and salt.
        list.add(new Step(null, rescueEye, rescueLook, null, minecraft -> cue(minecraft, moon(minecraft), LegionArtPacket.Cue.RESCUE, 300, 30, at(MOON_X, ROW_Z), at(FOX_X, ROW_Z), ids(fox(minecraft))), 8));
        list.add(new Step("05r_rescue_08_call", rescueEye, rescueLook, null, null, 12));
        list.add(new Step("05r_rescue_20_crescent", guardEye, guardLook.m_82520_(0, 1.0, 0), null, null, 12));
        list.add(new Step("05r_rescue_32_bloom", guardEye, guardLook.m_82520_(0, 1.0, 0), null, null, 40));
        list.add(new Step("05r_rescue_72_blessing", guardEye, guardLook.m_82520_(0, 1.0, 0), null, null, 40));
        list.add(new Step(null, eye, look, null, minecraft -> cue(minecraft, moon(minecraft), LegionArtPacket.Cue.RESCUE, 300, 30, at(MOON_X, ROW_Z), at(MOON_X, ROW_Z), ids(moon(minecraft))), 14));
        list.add(new Step("05r_rescue_self_14", eye, look.m_82520_(0, 1.0, 0), null, null, 20));
        // Parry setup: the server action swaps Huguan's main hand to a vanilla item before the
        // stance cue, and place later puts the fox weapon back.
        list.add(new Step(null, guardEye, guardLook, level -> {
            var guard = serverChampion(level, OldKingdomLegionKind.HUGUAN);
            if (guard != null) guard.m_8061_(EquipmentSlot.MAINHAND, new ItemStack(Items.f_42383_));
        }, minecraft -> cue(minecraft, fox(minecraft), LegionArtPacket.Cue.PARRY_STANCE, 20, 0, at(FOX_X, ROW_Z), at(FOX_X, ROW_Z)), 8));
        list.add(new Step("06_guard_08", guardEye, guardLook, null, null, 3));
        // counterTicker holds Huguan for 12 server ticks and then moves him over 3. The steps here
        // wait 1+2+6+4 = 13 ticks before the first counter shot, so his move falls around the
        // counter shots.
        list.add(new Step(null, guardEye, guardLook, ChampionArtsPreview::counterTicker, minecraft -> {
            var counterAt = at(FOX_X, ROW_Z);
            cue(minecraft, fox(minecraft), LegionArtPacket.Cue.PARRY, 0, 0, counterAt.m_82520_(0, 1.3, -0.9), counterAt.m_82520_(0, 1.3, -0.9));
            cue(minecraft, fox(minecraft), LegionArtPacket.Cue.COUNTER, 3, 1, counterAt, new Vec3(0, 0, -1));
        }, 1));
        list.add(new Step("06_parry_01", guardEye, guardLook, null, null, 2));
        list.add(new Step("06_coil_06", guardEye, guardLook, null, null, 6));
        list.add(new Step("06_coil_11", guardEye, guardLook, null, null, 4));
        list.add(new Step("06_counter_s1", g(10.5, 3.0, 14.5), g(FOX_X + 1, 0.5, 21), null, null, 2));
        list.add(new Step("06_counter_s3", g(10.5, 3.0, 14.5), g(FOX_X + 1, 0.5, 21), null, null, 3));
        list.add(new Step("06_counter_s6_side", g(9.0, 1.4, 22.0), g(FOX_X, 0.6, 23.7), null, null, 3));
        list.add(new Step("06_counter_13_front", g(14.5, 1.3, 27.5), g(FOX_X, 0.6, 23.7), null, null, 20));
        // Resets the row and ends Huguan's art so the counter's pose and weapon do not carry into
        // Shadow Step.
        list.add(new Step(null, guardEye, guardLook, level -> place(level), minecraft -> cue(minecraft, fox(minecraft), LegionArtPacket.Cue.END, 0, 0, at(FOX_X, ROW_Z), at(FOX_X, ROW_Z)), 20));
        // Shadow Step: ready rune, then the dash to its end point.
        var shadowEye = g(19.5, 4.5, 15.5);
        var shadowLook = g(11.0, 0.8, 14.5);
        // Computed once from ground at build time and shared by the cues, dashTicker and the end
        // camera, so all three agree on the dash end.
        var dashEnd = shadowEnd();
        list.add(new Step(null, shadowEye, shadowLook, null, minecraft -> cue(minecraft, fox(minecraft), LegionArtPacket.Cue.SHADOW_READY, 12, 0, at(FOX_X, ROW_Z), dashEnd), 6));
        list.add(new Step("07_shadow_06_ready", shadowEye, shadowLook, null, null, 2));
        list.add(new Step(null, shadowEye, shadowLook, null, minecraft -> cue(minecraft, fox(minecraft), LegionArtPacket.Cue.SHADOW_READY, 4, 1, at(FOX_X, ROW_Z), dashEnd), 3));
        // This step both starts the server dash and fires the 6-tick dash cue. dashTicker also
        // finishes in 6 ticks, so the following dash shots sample the move during and after it.
        list.add(new Step("07_shadow_11_locked", shadowEye, shadowLook, level -> dashTicker(level, dashEnd), minecraft -> cue(minecraft, fox(minecraft), LegionArtPacket.Cue.SHADOW_DASH, 6, 0, at(FOX_X, ROW_Z), dashEnd), 2));
        list.add(new Step("07_shadow_dash02", shadowEye, shadowLook, null, null, 2));
        list.add(new Step("07_shadow_dash04", shadowEye, shadowLook, null, null, 4));
        list.add(new Step("07_shadow_dash08", shadowEye, shadowLook, null, null, 5));
        // Close camera placed 3 blocks past the dash end in x and 3 short of it in z, looking at
        // the end point.
        list.add(new Step("07_shadow_dash13", g(dashEnd.f_82479_ + 3.0, 2.0, dashEnd.f_82481_ - 3.0), g(dashEnd.f_82479_, 1.0, dashEnd.f_82481_), null, null, 20));
        list.add(new Step(null, guardEye, guardLook, level -> place(level), minecraft -> cue(minecraft, fox(minecraft), LegionArtPacket.Cue.END, 0, 0, at(FOX_X, ROW_Z), at(FOX_X, ROW_Z)), 20));
        // Arrow Escape: the hop away, then one volley back at the marks.
        var hopEnd = g(19.5, 0.0, 24.5);
        var hopEye = g(22.5, 3.0, 15.5);
        var hopLook = g(16.5, 1.6, 21.5);
        // escapeTicker carries Huguan along a 9-tick arc to hopEnd while the ESCAPE cue with the
        // same 9-tick duration plays.
        list.add(new Step(null, hopEye, hopLook, level -> escapeTicker(level, hopEnd), minecraft -> cue(minecraft, fox(minecraft), LegionArtPacket.Cue.ESCAPE, 9, 0, at(FOX_X, ROW_Z), hopEnd), 2));
        list.add(new Step("08_escape_02", hopEye, hopLook, null, null, 2));
        list.add(new Step("08_escape_04", hopEye, hopLook, null, null, 2));
        list.add(new Step("08_escape_06", hopEye, hopLook, null, null, 5));
        // The volley fires from 1.6 above hopEnd, not from Huguan's live position, at the mark
        // zombie and Yueshen.
        list.add(new Step(null, hopEye, hopLook, null, minecraft -> cue(minecraft, fox(minecraft), LegionArtPacket.Cue.ESCAPE_VOLLEY, 3, 0, hopEnd.m_82520_(0, 1.6, 0), hopEnd.m_82520_(0, 1.6, 0), ids(mark(minecraft), moon(minecraft))), 1));
        list.add(new Step("08_volley_01", restEye, restLook, null, null, 2));
        list.add(new Step("08_volley_03", restEye, restLook, null, null, 2));
        list.add(new Step("08_volley_05", restEye, restLook, null, null, 20));
        // The remaining blocks are appended in this order. Most of them end with place or an END
        // cue before the next block begins.
        barrage(list);
        king(list);
        guards(list);
        duels(list);
        maneuvers(list);
        list.addAll(waningSteps());
        bow(list);
        basics(list);
        deaths(list);
        // Final wide shot, taken 30 ticks after a last place and END cue.
        list.add(new Step("99_rest_after", restEye, restLook, level -> place(level), minecraft -> cue(minecraft, fox(minecraft), LegionArtPacket.Cue.END, 0, 0, at(FOX_X, ROW_Z), at(FOX_X, ROW_Z)), 30));
        String only = System.getenv("FW_CHAMPION_ARTS_PREVIEW_ONLY");
        // Without a filter, the full list is returned unchanged.
        if (only == null || only.isBlank()) return list;
        // Steps whose shot matches none of the "|"-separated filters still run, but take no screenshot.
        var filtered = new ArrayList<Step>();
        for (var step : list) {
            // Each filter is a plain substring test; for example, veil|bow_11 keeps every shot
            // whose name contains either part. Steps that match nothing keep their actions and
            // delay, so the timing of the kept shots does not change.
            filtered.add(step.shot == null || Arrays.stream(only.split("\\|")).anyMatch(step.shot::contains)
                ? step : new Step(null, step.eye, step.look, step.server, step.client, step.delay));
        }
        return filtered;
    }

    // For Jinjun, Yueshen and Huguan in turn, appends a routine: a ticker-driven walk, idle, an
    // in-place turn, an optional strike cue, a light and a heavy hit, then a reset ending in
    // place.
    private static void basics(List<Step> steps) {
        // wind is the strike cue duration. Zero marks a champion without a strike, and that
        // champion's strike steps are skipped.
        record Who(OldKingdomLegionKind kind, double x, String name, int wind) { }

        // Per champion: walk, idle, turn, strike (if it has a wind-up), light hit and heavy hit.
        for (var who : new Who[] {
            new Who(OldKingdomLegionKind.JINJUN, JIN_X, "jinjun", 10),
            new Who(OldKingdomLegionKind.YUESHEN, MOON_X, "yueshen", 8),
            new Who(OldKingdomLegionKind.HUGUAN, FOX_X, "huguan", 0)
        }) {
            // Front camera 3.2 to the champion's +x side, and a side camera 4.6 to +x at the
            // walk's end depth. Both are recomputed from each champion's x.
            var eye = g(who.x + 3.2, 2.0, 12.5);
            var sideEye = g(who.x + 4.6, 1.6, 16.7);
            var look = g(who.x, 1.2, 17.3);
            var sideLook = g(who.x, 1.1, 16.7);
            // Walk start: the champion is put on its row spot facing 180, and the ticker then
            // walks it toward lower z.
            steps.add(new Step(null, eye, look, level -> {
                place(level);
                var champion = serverChampion(level, who.kind);
                if (champion == null) return;
                put(champion, at(who.x, ROW_Z), 180.0F);
                champion.m_21561_(true);
                var start = level.m_46467_();
                ticker = tick -> {
                    var unit = serverChampion(level, who.kind);
                    if (unit == null) return;
                    // The walk covers 0.11 blocks per server tick, capped at 22 ticks. After 10
                    // ticks z is 18.5 - 1.1 = 17.4, and it stops at 18.5 - 2.42 = 16.08, near the
                    // side camera's depth.
                    double z = ROW_Z - Math.min(tick - start, 22L) * 0.11;
                    unit.m_6034_(who.x, ground, z);
                    unit.m_146922_(180.0F);
                    unit.m_5618_(180.0F);
                    unit.m_5616_(180.0F);
                };
            }, null, 1));
            int last = 0;
            // Shot delays are the gaps between ages: 8, 12 and 16 give delays 8, 4 and 4 after the
            // start step's own 1-tick wait.
            for (int age : new int[] {8, 12, 16}) {
                steps.add(new Step("07_walk_" + who.name + "_" + age, eye, look, null, null, Math.max(1, age - last)));
                last = age;
            }
            steps.add(new Step("07_walk_" + who.name + "_side", sideEye, sideLook, null, null, 3));
            // Clears the walk ticker so the champion stands idle for the next 10 ticks.
            steps.add(new Step(null, eye, look, level -> ticker = null, null, 10));
            steps.add(new Step("07_idle_" + who.name, eye, look, null, null, 2));
            steps.add(new Step(null, eye, look, level -> {
                long startedAt = level.m_46467_();
                ticker = tick -> {
                    var unit = serverChampion(level, who.kind);
                    if (unit == null) return;
                    // Yaw grows 12 degrees per server tick from 180 and stops after 15 ticks at
                    // 360. For example, 5 ticks in it is 240.
                    float turn = 180L + Math.min(tick - startedAt, 15L) * 12L;
                    unit.m_146922_(turn);
                    unit.m_5618_(turn);
                    unit.m_5616_(turn);
                };
            }, null, 3));
            steps.add(new Step("07_turn_" + who.name + "_3", eye, look, null, null, 2));
            steps.add(new Step("07_turn_" + who.name + "_5", eye, look, null, null, 2));
            steps.add(new Step("07_turn_" + who.name + "_7", eye, look, null, null, 12));
            // Ends the turn: the ticker is cleared and the champion is re-put at its current
            // position facing 180 again.
            steps.add(new Step(null, eye, look, level -> {
                ticker = null;
                var unit = serverChampion(level, who.kind);
                if (unit != null) put(unit, unit.m_20182_(), 180.0F);
            }, null, 6));
            // Only champions with a wind-up get a strike. The shot ages bracket the wind-up: wind
            // 10 gives ages 6, 10 and 13, which become delays 6, 4 and 3.
            if (who.wind > 0) {
                steps.add(new Step(null, eye, look, null, minecraft -> cue(minecraft, champion(minecraft, who.kind), LegionArtPacket.Cue.STRIKE, who.wind, 0, at(who.x, ROW_Z), at(who.x, MARK_Z)), 1));
                int stageTick = 0;
                for (int windup : new int[] {who.wind - 4, who.wind, who.wind + 3}) {
                    steps.add(new Step("07_strike_" + who.name + "_" + windup, eye, look, null, null, Math.max(1, windup - stageTick)));
                    stageTick = windup;
                }
                steps.add(new Step(null, eye, look, null, null, 12));
            }
            // Light hit of 1.0 through the level's damage-source call, with the entity field
            // zeroed first. The heavy hit below follows the same pattern with 30.0.
            steps.add(new Step(null, eye, look, level -> {
                var unit = serverChampion(level, who.kind);
                if (unit != null) { unit.f_19802_ = 0; unit.m_6469_(level.m_269111_().m_269264_(), 1.0F); }
            }, null, 1));
            steps.add(new Step("07_hit_" + who.name + "_1", eye, look, null, null, 1));
            steps.add(new Step("07_hit_" + who.name + "_3", eye, look, null, null, 2));
            steps.add(new Step(null, eye, look, null, null, 12));
            steps.add(new Step(null, eye, look, level -> {
                var unit = serverChampion(level, who.kind);
                if (unit != null) { unit.f_19802_ = 0; unit.m_6469_(level.m_269111_().m_269264_(), 30.0F); }
            }, null, 2));
            steps.add(new Step("07_hit_heavy_" + who.name + "_2", eye, look, null, null, 3));
            steps.add(new Step("07_hit_heavy_" + who.name + "_5", eye, look, null, null, 2));
            // Reset after the hits: the flag set at the walk start is cleared, the entity is
            // refilled from its own maximum value, and place returns Yueshen and Huguan to their
            // marks.
            steps.add(new Step(null, eye, look, level -> {
                var unit = serverChampion(level, who.kind);
                if (unit != null) {
                    unit.m_21561_(false);
                    unit.m_21153_(unit.m_21233_());
                }
                place(level);
            }, null, 10));
        }
    }

    // Death sequence for all three champions, filmed from one wide view after Jinjun is moved in
    // beside the others.
    private static void deaths(List<Step> steps) {
        var eye = g(5.5, 3.2, 5.5);
        var look = g(5.5, 1.0, ROW_Z);
        // Jinjun is put 4 blocks toward the others so all three fall inside the frame.
        steps.add(new Step(null, eye, look, level -> {
            place(level);
            var guard = serverChampion(level, OldKingdomLegionKind.JINJUN);
            if (guard != null) put(guard, at(JIN_X + 4, ROW_Z), 180.0F);
        }, null, 10));
        // Each champion takes Float.MAX_VALUE through a second damage-source call, with the same
        // field zeroed first as in basics.
        steps.add(new Step(null, eye, look, level -> {
            for (var kind : new OldKingdomLegionKind[] {
                OldKingdomLegionKind.JINJUN, OldKingdomLegionKind.YUESHEN, OldKingdomLegionKind.HUGUAN
            }) {
                var unit = serverChampion(level, kind);
                if (unit != null) { unit.f_19802_ = 0; unit.m_6469_(level.m_269111_().m_287172_(), Float.MAX_VALUE); }
            }
        }, null, 2));
        // The kill step waits 2 ticks itself, so stageTick starts at 2. Ages 4, 8, 12 and 18 then
        // become delays 2, 4, 4 and 6, and each shot lands that many ticks after the kill.
        int stageTick = 2;
        for (int death : new int[] {4, 8, 12, 18}) {
            steps.add(new Step("07_death_" + death, eye, look, null, null, death - stageTick));
            stageTick = death;
        }
    }

    // Huguan's bow draw: four side frames, one frontal frame and a loosed frame, then an END cue.
    private static void bow(List<Step> steps) {
        var side = g(9.3, 2.0, 17.3);
        var front = g(11.3, 2.0, 14.3);
        var look = g(FOX_X, 1.7, 17.9);
        steps.add(new Step(null, side, look, level -> place(level), minecraft -> cue(minecraft, fox(minecraft), LegionArtPacket.Cue.DRAW, 12, 0, at(FOX_X, ROW_Z), at(FOX_X, MARK_Z)), 2));
        int stageTick = 0;
        // Ages 2, 5, 9 and 11 give delays 2, 3, 4 and 2 after the 2-tick DRAW cue step.
        for (int age : new int[] {2, 5, 9, 11}) {
            steps.add(new Step("05_bow_" + age + "_side", side, look, null, null, Math.max(1, age - stageTick)));
            stageTick = age;
        }
        steps.add(new Step("05_bow_11_front", front, look, null, null, 1));
        steps.add(new Step("05_bow_14_loosed", side, look, null, null, 2));
        steps.add(new Step(null, side, look, null, minecraft -> cue(minecraft, fox(minecraft), LegionArtPacket.Cue.END, 0, 0, at(FOX_X, ROW_Z), at(FOX_X, ROW_Z)), 12));
    }

    // Films a signature art as frozen samples rather than live playback. For each age, the server
    // puts the actor at the precomputed position, and the client builds one fresh art record with
    // previewAge set, replacing the previous one. A 1-tick step then takes the shot. rain selects
    // Huguan's foxfire rain; otherwise it is Jinjun's ram.
    private static void signatureSteps(List<Step> steps, boolean rain) {
        var kind = rain ? OldKingdomLegionKind.HUGUAN : OldKingdomLegionKind.JINJUN;
        var start = at(rain ? FOX_X : JIN_X, ROW_Z);
        var direction = new Vec3(0, 0, -1);
        var end = start.m_82520_(0, 0, -9);
        var landing = start.m_82520_(0, 0, 3);
        var filmEye = start.m_82520_(10, 7.0, -10);
        var filmLook = start.m_82520_(0, 1.0, -5);
        // Sampled ages. The rain list runs to 48 so it covers the launches that begin at age 22.
        int[] ages = rain
            ? new int[] {8, 12, 24, 32, 38, 48}
            : new int[] {8, 12, 20, 30, 40};
        // place first so the row starts on its marks, followed by a 20-tick settle.
        steps.add(new Step(null, filmEye, filmLook, ChampionArtsPreview::place, null, 20));
        for (int age : ages) {
            // Positions come from the same motion helpers the arts use. Ram travel is capped at
            // age 28, so the 30 and 40 samples show the stopped actor.
            var position = rain
                ? FoxfireRainMotion.air(start, landing, age)
                : start.m_82549_(direction.m_82490_(RamMotion.travel(Math.min(age, 28))));
            steps.add(new Step(null, filmEye, filmLook, level -> {
                var actor = serverChampion(level, kind);
                if (actor != null) {
                    // The server copy is put at the sample position too, so server and client
                    // agree on where the actor stands for the shot.
                    put(actor, position, 180.0F);
                    actor.m_20242_(true);
                }
            }, minecraft -> {
                var champion = champion(minecraft, kind);
                if (champion == null) return;
                if (rain) {
                    // A new Rain record for every sample. previewAge carries the sample age to the
                    // effect, and start is the current client game time.
                    var shower = new LegionArts.Rain();
                    shower.actor = champion.m_19879_();
                    shower.start = minecraft.f_91073_.m_46467_();
                    shower.from = start;
                    shower.landing = landing;
                    shower.previewAge = age;
                    // Target points exist only from age 12 on; they come from
                    // FoxfireRainMotion.points between end and start.
                    if (age >= 12) shower.points = FoxfireRainMotion.points(end, start.m_82546_(end));
                    // Launch slot i is filled once the age reaches 22 + i. For example, age 24
                    // fills slots 0 to 2 as far as the point list reaches, each at that tick's air
                    // position raised by the champion's m_20192_ value.
                    for (int i = 0; i < shower.points.size(); i++)
                        if (age >= 22 + i) shower.launches[i] = FoxfireRainMotion.air(start, landing, 22 + i).m_82520_(0, champion.m_20192_(), 0);
                    // Clearing the shared list first keeps exactly one rain active per sample.
                    // PERFORMING links the actor id to the same record.
                    LegionArts.RAINS.clear();
                    LegionArts.RAINS.add(shower);
                    LegionArts.PERFORMING.put(champion.m_19879_(), shower);
                } else {
                    var ram = new LegionArts.Ram();
                    ram.actor = champion.m_19879_();
                    ram.start = minecraft.f_91073_.m_46467_();
                    ram.from = start;
                    ram.direction = direction;
                    ram.previewAge = age;
                    // From age 28 the ram gets its stop: stopAge 28, the sampled position and the
                    // wall flag, matching the travel cap above.
                    if (age >= 28) {
                        ram.stopAge = 28.0;
                        ram.stop = position;
                        ram.wall = true;
                    }
                    LegionArts.RAMS.clear();
                    LegionArts.RAMS.add(ram);
                    LegionArts.PERFORMING.put(champion.m_19879_(), ram);
                }
                put(champion, position, 180.0F);
                // Drop motion history so the sampled age renders without interpolation.
                champion.f_19854_ = champion.f_19790_ = position.f_82479_;
                champion.f_19855_ = champion.f_19791_ = position.f_82480_;
                champion.f_19856_ = champion.f_19792_ = position.f_82481_;
            }, 3));
            // Shot names are zero-padded to three digits, so age 8 gives ram_008 or rain_008.
            // Locale.ROOT keeps the digits ASCII.
            steps.add(new Step(String.format(Locale.ROOT, (rain ? "rain_" : "ram_") + "%03d", age), filmEye, filmLook, null, null, 1));
        }
        // Cleanup empties both art lists and removes the actor's PERFORMING entry, so later cues
        // start from an empty state.
        steps.add(new Step(null, filmEye, filmLook, ChampionArtsPreview::place, minecraft -> {
            LegionArts.RAMS.clear();
            LegionArts.RAINS.clear();
            var champion = champion(minecraft, kind);
            if (champion != null) LegionArts.PERFORMING.remove(Integer.valueOf(champion.m_19879_()));
        }, 3));
    }

    // Films Yueshen's waning-moon dash toward the mark as frozen samples, the same way
    // signatureSteps does. The server puts her along the dash, and the client builds a single
    // Waning record per age. It is used inside the full list and alone in waning or film mode.
    private static List<Step> waningSteps() {
        var steps = new ArrayList<Step>();
        var source = at(MOON_X, ROW_Z);
        var mark = at(MARK_X, MARK_Z);
        // Direction, end point, progress and yaw all come from WaningMoonMotion, so the server
        // pose and the client record agree.
        var dashDirection = WaningMoonMotion.direction(source, mark);
        var eye = g(19.5, 6.0, 21.5);
        var look = g(MARK_X, 1.1, 14.5);
        // Optional "dx,dy,dz" camera offset from the mark.
        var lookOverride = System.getenv("FW_CHAMPION_ARTS_PREVIEW_EYE");
        // The override must be three comma-separated numbers, such as 6,3,-4. Fewer parts throw on
        // the array index, and non-numbers fail to parse.
        if (lookOverride != null && !lookOverride.isBlank()) {
            var parts = lookOverride.split(",");
            eye = mark.m_82520_(Double.parseDouble(parts[0].trim()), Double.parseDouble(parts[1].trim()), Double.parseDouble(parts[2].trim()));
            // With an override, look is a quarter of the way from 1.1 above the mark toward 1.1
            // above Yueshen's start.
            look = mark.m_82520_(0, 1.1, 0).m_165921_(source.m_82520_(0, 1.1, 0), 0.25);
        }
        boolean film = "waning".equalsIgnoreCase(System.getenv("FW_CHAMPION_ARTS_PREVIEW_FILM"));
        // Film mode samples every age from 0 to 52 (53 shots); otherwise nine chosen ages are
        // used.
        int[] moonAges = film ? IntStream.rangeClosed(0, 52).toArray() : new int[] {6, 10, 14, 16, 20, 24, 28, 30, 40};
        // In waning-only or film mode, the box sweep removes every other living entity near
        // ground, keeping server players, Yueshen and the zombie within the 0.25 threshold of the
        // mark. In every mode, the client action calls the flag method with true on the other
        // legion units and the king, and the closing step below reverses it.
        steps.add(new Step(null, eye, look, level -> {
            place(level);
            if ("waning".equalsIgnoreCase(System.getenv("FW_CHAMPION_ARTS_PREVIEW_ONLY")) || film) {
                // Keep only the player, Yueshen and the zombie standing on the mark.
                for (var entity : level.m_45976_(LivingEntity.class,
                    new AABB(-100, ground - 10, -100, 100, ground + 20, 100))) {
                    if (entity instanceof ServerPlayer) continue;
                    if (entity instanceof OldKingdomLegionEntity unit
                        && unit.getLegionKind() == OldKingdomLegionKind.YUESHEN) continue;
                    if (entity instanceof Zombie
                        && entity.m_20182_().m_82557_(mark) < 0.25) continue;
                    entity.m_146870_();
                }
            }
        }, minecraft -> { if (minecraft.f_91073_ != null) for (var entity : minecraft.f_91073_.m_104735_()) if (entity instanceof OldKingdomLegionEntity unit && unit.getLegionKind() != OldKingdomLegionKind.YUESHEN || entity instanceof NewKingBossEntity) entity.m_6842_(true); }, 20));
        // Each age adds a 3-tick pose step and a 1-tick shot step, so film mode spends 53 × 4 =
        // 212 ticks here.
        for (int age : moonAges) {
            steps.add(new Step(null, eye, look, level -> {
                var champion = serverChampion(level, OldKingdomLegionKind.YUESHEN);
                if (champion != null) put(champion, source.m_165921_(WaningMoonMotion.dashEnd(source, mark, dashDirection), WaningMoonMotion.dashProgress(age)), WaningMoonMotion.yaw(dashDirection));
            }, minecraft -> {
                var champion = moon(minecraft);
                if (champion == null) return;
                var waning = new LegionArts.Waning();
                waning.actor = champion.m_19879_();
                waning.start = minecraft.f_91073_.m_46467_();
                waning.from = source;
                waning.target = mark;
                waning.direction = dashDirection;
                // The record counts as locked from age 8 on.
                waning.locked = age >= 8;
                waning.previewAge = age;
                // Single-record reset, as with rain and ram.
                LegionArts.WANINGS.clear();
                LegionArts.WANINGS.add(waning);
                LegionArts.PERFORMING.put(champion.m_19879_(), waning);
                var position = source.m_165921_(WaningMoonMotion.dashEnd(source, mark, dashDirection), WaningMoonMotion.dashProgress(age));
                put(champion, position, WaningMoonMotion.yaw(dashDirection));
                champion.f_19854_ = champion.f_19790_ = position.f_82479_;
                champion.f_19855_ = champion.f_19791_ = position.f_82480_;
                champion.f_19856_ = champion.f_19792_ = position.f_82481_;
            }, 3));
            // Names such as waning_024. capture recognises the waning_ prefix and logs the age in
            // notes.txt.
            steps.add(new Step(String.format(Locale.ROOT, "waning_%03d", age), eye, look, null, null, 1));
        }
        // Cleanup: empties the list, removes the PERFORMING entry, and calls the flag method with
        // false on every legion unit and the king, undoing the opening step.
        steps.add(new Step(null, eye, look, ChampionArtsPreview::place, minecraft -> {
            LegionArts.WANINGS.clear();
            if (moon(minecraft) != null) LegionArts.PERFORMING.remove(Integer.valueOf(moon(minecraft).m_19879_()));
            if (minecraft.f_91073_ != null) for (var entity : minecraft.f_91073_.m_104735_()) if ((entity instanceof OldKingdomLegionEntity || entity instanceof NewKingBossEntity)) entity.m_6842_(false);
        }, 3));
        return steps;
    }

    // Four defensive blocks: Yueshen's moon step and burst, her mirror stance and reflection,
    // Jinjun's brace, block and bash, and Jinjun's charge. Each block ends with place or an END
    // cue.
    private static void guards(List<Step> steps) {
        var markAt = at(MOON_X, ROW_Z);
        var manual = at(-0.5, 22.5);

        var crescentEye = g(9.0, 3.4, 12.0);
        var crescentLook = g(2.0, 0.8, 20.5);
        // Moon step from her mark to manual, 5 blocks toward lower x and 4 toward higher z. The
        // server moves her there only at the travel step, 2+3 ticks after the cue.
        steps.add(new Step(null, crescentEye, crescentLook, null, minecraft -> cue(minecraft, moon(minecraft), LegionArtPacket.Cue.MOON_STEP, 8, 0, markAt, manual), 2));
        steps.add(new Step("10_step_02_gather", crescentEye, crescentLook, null, null, 3));
        steps.add(new Step("10_step_05_travel", crescentEye, crescentLook, level -> { var champion = serverChampion(level, OldKingdomLegionKind.YUESHEN); if (champion != null) put(champion, manual, 140.0F); }, null, 4));
        steps.add(new Step("10_step_09_formed", crescentEye, crescentLook, null, null, 6));
        steps.add(new Step("10_step_15_crescent", crescentEye, crescentLook, null, null, 7));
        steps.add(new Step(null, crescentEye, crescentLook, null, minecraft -> cue(minecraft, moon(minecraft), LegionArtPacket.Cue.MOON_STEP_BURST, 0, 0, markAt, markAt), 2));
        steps.add(new Step("10_burst_02", crescentEye, crescentLook, null, null, 4));
        steps.add(new Step("10_burst_06", crescentEye, crescentLook, null, null, 20));
        steps.add(new Step(null, crescentEye, crescentLook, level -> place(level), null, 20));

        var guardEye = g(8.0, 2.0, 13.0);
        var guardLook = g(MOON_X, 1.4, 18.0);
        // The mirror stance lasts 24 ticks. The reflection cue fires 7+2+2 = 11 ticks in, from 1.3
        // up just in front of her to 1.6 above the mark.
        steps.add(new Step(null, guardEye, guardLook, null, minecraft -> cue(minecraft, moon(minecraft), LegionArtPacket.Cue.MIRROR_STANCE, 24, 0, markAt, new Vec3(0, 0, -1)), 7));
        steps.add(new Step("11_mirror_07", guardEye, guardLook, null, null, 2));
        steps.add(new Step("11_mirror_09_side", g(9.0, 1.6, 17.0), g(MOON_X, 1.3, 18.0), null, null, 2));
        steps.add(new Step(null, guardEye, guardLook, null, minecraft -> cue(minecraft, moon(minecraft), LegionArtPacket.Cue.MIRROR, 0, 1, markAt.m_82520_(0, 1.3, -0.8), at(MARK_X, MARK_Z).m_82520_(0, 1.6, 0)), 1));
        steps.add(new Step("11_reflect_01", g(10.5, 3.5, 11.5), g(MOON_X + 2, 1.2, 14.5), null, null, 2));
        steps.add(new Step("11_reflect_03", g(10.5, 3.5, 11.5), g(MOON_X + 2, 1.2, 14.5), null, null, 3));
        steps.add(new Step("11_reflect_06", guardEye, guardLook, null, null, 20));
        steps.add(new Step(null, guardEye, guardLook, null, minecraft -> cue(minecraft, moon(minecraft), LegionArtPacket.Cue.END, 0, 0, markAt, markAt), 10));

        var jinAt = at(JIN_X, ROW_Z);
        var braceEye = g(-1.5, 2.2, 13.5);
        var braceLook = g(JIN_X, 1.2, 17.9);
        // The server action calls m_6672_ with OFF_HAND on Jinjun alongside the client BRACE cue.
        // The bash step calls m_5810_ on him, and the same pairing returns in the cover and vault
        // blocks.
        steps.add(new Step(null, braceEye, braceLook, level -> {
            var jin = serverChampion(level, OldKingdomLegionKind.JINJUN);
            if (jin != null) jin.m_6672_(InteractionHand.OFF_HAND);
        }, minecraft -> cue(minecraft, jin(minecraft), LegionArtPacket.Cue.BRACE, 30, 0, jinAt, new Vec3(0, 0, -1)), 7));
        steps.add(new Step("12_brace_07", braceEye, braceLook, null, null, 2));
        steps.add(new Step("12_brace_09_side", g(-1.0, 1.5, 18.0), g(JIN_X, 1.2, 18.0), null, null, 2));
        steps.add(new Step(null, braceEye, braceLook, null, minecraft -> cue(minecraft, jin(minecraft), LegionArtPacket.Cue.BRACE_BLOCK, 0, 0, jinAt.m_82520_(0, 1.0, -0.7), jinAt.m_82520_(0, 1.0, -0.7)), 1));
        steps.add(new Step("12_block_01", braceEye, braceLook, null, null, 3));
        steps.add(new Step(null, braceEye, braceLook, level -> {
            var jin = serverChampion(level, OldKingdomLegionKind.JINJUN);
            if (jin != null) jin.m_5810_();
        }, minecraft -> cue(minecraft, jin(minecraft), LegionArtPacket.Cue.SHIELD_BASH, 3, 0, jinAt, jinAt.m_82520_(0, 0, -1.6)), 2));
        steps.add(new Step("12_bash_02", braceEye, braceLook, null, null, 3));
        steps.add(new Step("12_bash_05", braceEye, braceLook, null, null, 20));
        steps.add(new Step(null, braceEye, braceLook, level -> place(level), minecraft -> cue(minecraft, jin(minecraft), LegionArtPacket.Cue.END, 0, 0, jinAt, jinAt), 12));

        // The charge target at (-2.5, 9.5) is 3 blocks toward higher x and 9 toward lower z from
        // Jinjun. The run starts 7+2 ticks after CHARGE_READY.
        var chargeTarget = at(-2.5, 9.5);
        var releaseEye = g(2.5, 4.5, 16.5);
        var releaseLook = g(-4.0, 0.6, 14.0);
        steps.add(new Step(null, releaseEye, releaseLook, null, minecraft -> cue(minecraft, jin(minecraft), LegionArtPacket.Cue.CHARGE_READY, 9, 0, jinAt, chargeTarget), 7));
        steps.add(new Step("13_charge_ready_07", releaseEye, releaseLook, null, null, 2));
        // The 7-tick chargeTicker and the 7-tick CHARGE cue start together, so body and effect
        // move in step. The impact is cued 3+4 = 7 ticks later.
        steps.add(new Step(null, releaseEye, releaseLook, level -> chargeTicker(level, jinAt, chargeTarget), minecraft -> cue(minecraft, jin(minecraft), LegionArtPacket.Cue.CHARGE, 7, 0, jinAt, chargeTarget), 3));
        steps.add(new Step("13_charge_run_03", releaseEye, releaseLook, null, null, 4));
        steps.add(new Step(null, releaseEye, releaseLook, null, minecraft -> cue(minecraft, jin(minecraft), LegionArtPacket.Cue.CHARGE_IMPACT, 0, 1, chargeTarget, chargeTarget), 2));
        steps.add(new Step("13_charge_impact_02", releaseEye, releaseLook, null, null, 6));
        steps.add(new Step("13_charge_impact_08", releaseEye, releaseLook, null, null, 20));
        steps.add(new Step(null, releaseEye, releaseLook, level -> place(level), minecraft -> cue(minecraft, jin(minecraft), LegionArtPacket.Cue.END, 0, 0, jinAt, jinAt), 12));
    }

    // Clash and guard-break reactions on the king, Huguan and Yueshen, then Jinjun's cover run and
    // the vault combo in which Huguan launches off Jinjun. The guard breaks differ only by actor,
    // duration, salt and contact point.
    private static void duels(List<Step> steps) {
        var kingAt = at(KING_X, KING_Z);
        var parryPoint = kingAt.m_82520_(0, 1.6, -1.3);

        var duelingEye = g(29.5, 2.2, 9.0);
        var duelingLook = g(KING_X, 1.5, 11.2);
        // The king is given the VICTORY item before the CLASH cue, which uses a parry point 1.6 up
        // and 1.3 toward lower z from his mark.
        steps.add(new Step(null, duelingEye, duelingLook, level -> kingWeapon(level, MyMod.VICTORY.get()), minecraft -> cue(minecraft, king(minecraft), LegionArtPacket.Cue.CLASH, 0, 0, parryPoint, new Vec3(0, 0, -1), ids(mark(minecraft))), 1));
        steps.add(new Step("14_clash_01", duelingEye, duelingLook, null, null, 2));
        steps.add(new Step("14_clash_03", duelingEye, duelingLook, null, null, 3));
        steps.add(new Step("14_clash_06", duelingEye, duelingLook, null, null, 6));
        steps.add(new Step("14_clash_12", duelingEye, duelingLook, null, null, 20));

        var foxAt = at(FOX_X, ROW_Z);
        var breakEye = g(9.5, 2.2, 14.5);
        var breakLook = g(FOX_X, 1.3, ROW_Z);
        // The guard-break direction (0, 0, 1) points toward higher z, opposite to the (0, 0, -1)
        // used by the attack cues.
        steps.add(new Step(null, breakEye, breakLook, null, minecraft -> cue(minecraft, fox(minecraft), LegionArtPacket.Cue.GUARD_BREAK, 26, 0, foxAt.m_82520_(0, 1.3, -0.6), new Vec3(0, 0, 1)), 1));
        steps.add(new Step("15_break_01", breakEye, breakLook, null, null, 3));
        steps.add(new Step("15_break_04", breakEye, breakLook, null, null, 8));
        steps.add(new Step("15_break_12_reel", breakEye, breakLook, null, null, 20));
        steps.add(new Step(null, breakEye, breakLook, null, minecraft -> cue(minecraft, fox(minecraft), LegionArtPacket.Cue.END, 0, 0, foxAt, foxAt), 6));

        var moonAt = at(MOON_X, ROW_Z);
        var exampleEye = g(8.5, 2.2, 14.5);
        var exampleLook = g(MOON_X, 1.3, ROW_Z);
        // The same cue on Yueshen with salt 1 and a shorter 18-tick duration, filmed as an
        // interrupt.
        steps.add(new Step(null, exampleEye, exampleLook, null, minecraft -> cue(minecraft, moon(minecraft), LegionArtPacket.Cue.GUARD_BREAK, 18, 1, moonAt.m_82520_(0, 1.5, -0.4), new Vec3(0, 0, 1)), 2));
        steps.add(new Step("15_interrupt_02", exampleEye, exampleLook, null, null, 8));
        steps.add(new Step("15_interrupt_10", exampleEye, exampleLook, null, null, 20));
        steps.add(new Step(null, exampleEye, exampleLook, null, minecraft -> cue(minecraft, moon(minecraft), LegionArtPacket.Cue.END, 0, 0, moonAt, moonAt), 4));

        var parryEye = g(29.0, 2.4, 8.0); var parryLook = g(KING_X, 1.4, KING_Z);
        steps.add(new Step(null, parryEye, parryLook, null, minecraft -> cue(minecraft, king(minecraft), LegionArtPacket.Cue.GUARD_BREAK, 30, 0, kingAt.m_82520_(0, 1.7, -0.7), new Vec3(0, 0, 1)), 8));
        steps.add(new Step("15_break_king_08", parryEye, parryLook, null, null, 30));
        steps.add(new Step(null, parryEye, parryLook, null, minecraft -> cue(minecraft, king(minecraft), LegionArtPacket.Cue.END, 0, 0, kingAt, kingAt), 10));

        // Cover: Jinjun runs forward and braces his shield.
        var jinAt = at(JIN_X, ROW_Z);
        var coverAt = at(-2.0, 14.0);
        var coverEye = g(3.5, 4.0, 9.5);
        var coverLook = g(-3.0, 0.8, 15.5);
        // A 6-tick run using the ease-out chargeTicker overload, matching the 6-tick COVER cue.
        // The next step clears the ticker and puts him exactly at coverAt.
        steps.add(new Step(null, coverEye, coverLook, level -> chargeTicker(level, jinAt, coverAt, 6), minecraft -> cue(minecraft, jin(minecraft), LegionArtPacket.Cue.COVER, 6, 0, jinAt, coverAt), 3));
        steps.add(new Step("16_cover_03_run", coverEye, coverLook, null, null, 3));
        steps.add(new Step(null, coverEye, coverLook, level -> {
            ticker = null;
            var guard = serverChampion(level, OldKingdomLegionKind.JINJUN);
            if (guard != null) {
                put(guard, coverAt, 180.0F);
                guard.m_6672_(InteractionHand.OFF_HAND);
            }
        }, minecraft -> cue(minecraft, jin(minecraft), LegionArtPacket.Cue.BRACE, 30, 1, coverAt, new Vec3(0, 0, -1)), 4));
        steps.add(new Step("16_cover_04_set", coverEye, coverLook, null, null, 8));
        steps.add(new Step("16_cover_12_shelter", g(-2.0, 2.6, 8.0), g(-2.0, 0.6, 15.0), null, null, 20));
        steps.add(new Step(null, coverEye, coverLook, level -> { var shelter = serverChampion(level, OldKingdomLegionKind.JINJUN); if (shelter != null) { shelter.m_5810_(); put(shelter, jinAt, 180.0F); } }, minecraft -> cue(minecraft, jin(minecraft), LegionArtPacket.Cue.END, 0, 0, jinAt, jinAt), 12));

        // Vault: Jinjun kneels as a step, Huguan runs up, launches over him and looses at the marks.
        var markAt = at(MARK_X, MARK_Z);
        // Unit vector in the ground plane from Jinjun toward the mark. With Jinjun at (-5.5, 18.5)
        // and the mark at (8.5, 10.5), it is (14, -8) / 16.12, about (0.868, -0.496).
        var toMark = new Vec3(markAt.f_82479_ - jinAt.f_82479_, 0, markAt.f_82481_ - jinAt.f_82481_).m_82541_();
        // Huguan's run-up start: 7 blocks behind Jinjun on the side away from the mark, shifted
        // 1.5 along the perpendicular (-z, 0, x).
        var launchSlot = jinAt.m_82546_(toMark.m_82490_(7.0)).m_82549_(new Vec3(-toMark.f_82481_, 0, toMark.f_82479_).m_82490_(1.5));
        var kneelSlot = jinAt.m_82546_(toMark.m_82490_(1.1));
        var launchPoint = jinAt.m_82546_(toMark.m_82490_(0.6)).m_82520_(0, 1.0, 0);
        // The landing distance is the Jinjun-to-mark length minus 3.5, clamped to 6..18 blocks.
        // Both points share ground height, so the length is 16.12; 16.12 - 3.5 = 12.62 lies inside
        // the clamp, and he lands 12.62 blocks along toMark.
        var landing = jinAt.m_82549_(toMark.m_82490_(Math.min(18.0, Math.max(6.0, markAt.m_82546_(jinAt).m_165924_() - 3.5))));
        var targets = List.of(markAt, at(MOON_X, 7.5), at(FOX_X, 8.5), markAt.m_82520_(3.2, 0, 0), markAt.m_82520_(0, 0, 3.2));
        var middle = jinAt.m_165921_(markAt, 0.5);
        var vaultEye = middle.m_82549_(new Vec3(toMark.f_82481_, 0, -toMark.f_82479_).m_82490_(-14.0)).m_82520_(0, 5, 0);
        var vaultLook = middle.m_82520_(0, 3, 0);
        // Jinjun's brace yaw is atan2(-z, -x) of toMark minus 90 degrees. With the example vector,
        // that is about 150.3 - 90 = 60.3 degrees.
        float braceYaw = (float) Math.toDegrees(Math.atan2(-toMark.f_82481_, -toMark.f_82479_)) - 90.0F;
        // Combo setup in one server task: Jinjun braces at his mark, Huguan goes to the launch
        // slot, and vaultTicker starts with launchSlot as anchor, kneelSlot as run-up end,
        // launchPoint as arc start and landing as arc end.
        steps.add(new Step(null, vaultEye, vaultLook, level -> {
            var archer = serverChampion(level, OldKingdomLegionKind.HUGUAN);
            var guard = serverChampion(level, OldKingdomLegionKind.JINJUN);
            if (guard != null) {
                put(guard, jinAt, braceYaw);
                guard.m_6672_(InteractionHand.OFF_HAND);
            }
            if (archer != null) put(archer, launchSlot, 0.0F);
            vaultTicker(level, launchSlot, kneelSlot, launchPoint, landing, toMark);
        }, minecraft -> {
            cue(minecraft, jin(minecraft), LegionArtPacket.Cue.VAULT_SET, 25, 0, jinAt, toMark);
            cue(minecraft, fox(minecraft), LegionArtPacket.Cue.VAULT, 10, 0, launchSlot, jinAt, ids(jin(minecraft)));
        }, 4));
        steps.add(new Step("17_vault_05_run", vaultEye, vaultLook, null, null, 4));
        // Side shot of the kneel, 4 blocks back along toMark and 3 along the perpendicular (z, 0,
        // -x), looking at Jinjun's middle.
        steps.add(new Step("17_vault_09_kneel", g(jinAt.f_82479_ - toMark.f_82479_ * 4 + toMark.f_82481_ * 3, 1.8, jinAt.f_82481_ - toMark.f_82481_ * 4 - toMark.f_82479_ * 3), jinAt.m_82520_(0, 0.8, 0), null, null, 1));
        // The launch cue comes 4+4+1 = 9 ticks into the block, just before vaultTicker's 10-tick
        // run-up ends. Its 24-tick duration matches the ticker's 24-tick arc.
        steps.add(new Step(null, vaultEye, vaultLook, null, minecraft -> cue(minecraft, fox(minecraft), LegionArtPacket.Cue.VAULT_LAUNCH, 24, 0, launchPoint, landing), 2));
        steps.add(new Step("17_vault_12_heave", vaultEye, vaultLook, null, null, 2));
        // Marks five targets: the mark spot, the other two zombie spots, and two points 3.2 from
        // the mark along x and along z.
        steps.add(new Step(null, vaultEye, vaultLook, null, minecraft -> cue(minecraft, fox(minecraft), LegionArtPacket.Cue.VAULT_MARK, 14, 0, markAt, markAt, targets, new int[0]), 3));
        steps.add(new Step("17_vault_17_rise", vaultEye, vaultLook, null, null, 5));
        // Arrows loose from Huguan's live m_146892_ position, or from landing when he is not
        // found.
        steps.add(new Step(null, vaultEye, vaultLook, null, minecraft -> {
            var shooter = fox(minecraft);
            var from = shooter == null ? landing : shooter.m_146892_();
            cue(minecraft, shooter, LegionArtPacket.Cue.VAULT_LOOSE, 6, 0, from, from, targets, new int[0]);
        }, 2));
        steps.add(new Step("17_vault_24_arrows", vaultEye, vaultLook, null, null, 2));
        steps.add(new Step("17_vault_26_arrows", vaultEye, vaultLook, null, null, 3));
        steps.add(new Step("17_vault_29_impact", vaultEye, vaultLook, null, null, 3));
        steps.add(new Step("17_vault_32_flip", vaultEye, vaultLook, null, null, 4));
        steps.add(new Step("17_vault_36_landed", vaultEye, vaultLook, null, null, 10));
        // Full reset for both actors: place, Jinjun released with m_5810_ and put back, and an END
        // cue for each.
        steps.add(new Step(null, vaultEye, vaultLook, level -> { place(level); var resume = serverChampion(level, OldKingdomLegionKind.JINJUN); if (resume != null) { resume.m_5810_(); put(resume, jinAt, 180.0F); } }, minecraft -> { cue(minecraft, fox(minecraft), LegionArtPacket.Cue.END, 0, 0, launchSlot, launchSlot); cue(minecraft, jin(minecraft), LegionArtPacket.Cue.END, 0, 0, jinAt, jinAt); }, 12));
    }

    // Movement arts: Yueshen's moon wheel and her swap with Huguan, Jinjun's sweep and the hook
    // that hauls the mark zombie, Huguan's three-hop zigzag with volleys, and the triumph poses of
    // the king and Jinjun.
    private static void maneuvers(List<Step> steps) {
        var start = at(MOON_X, ROW_Z);
        var mark = at(MARK_X, MARK_Z);
        var foxAt = at(FOX_X, ROW_Z);
        var jinAt = at(JIN_X, ROW_Z);

        var toMark = mark.m_82546_(start).m_82541_();
        // The wheel end lies on the line to the mark, 3 past it but no more than 10 from the
        // start. The start-to-mark distance is sqrt(16 + 64) = 8.94, plus 3 gives 11.94, so the
        // cap of 10 applies.
        var wheelEnd = start.m_82549_(toMark.m_82490_(Math.min(10, start.m_82554_(mark) + 3)));
        // via bends the path 2.6 blocks off the midpoint along the perpendicular (-z, 0, x).
        var wheelVia = start.m_165921_(wheelEnd, 0.5).m_82549_(new Vec3(-toMark.f_82481_, 0, toMark.f_82479_).m_82490_(2.6));
        // pathTicker settles for 6 ticks and then bends over 16. The cue gets wheelVia as its
        // single launch point, so the effect and the body share the same three points.
        steps.add(new Step(null, g(13.5, 4.5, 9.5), g(7.5, 0.8, 14.5), level -> pathTicker(level, OldKingdomLegionKind.YUESHEN, start, wheelVia, wheelEnd, 6, 16), minecraft -> cue(minecraft, moon(minecraft), LegionArtPacket.Cue.MOON_WHEEL, 6, 0, start, wheelEnd, List.of(wheelVia), new int[0]), 4));
        steps.add(new Step("18_wheel_04_draw", g(13.5, 4.5, 9.5), g(7.5, 0.8, 14.5), null, null, 6));
        steps.add(new Step("18_wheel_10_glide", g(13.5, 4.5, 9.5), g(7.5, 0.8, 14.5), null, null, 5));
        steps.add(new Step("18_wheel_15_glide", g(13.5, 4.5, 9.5), g(7.5, 0.8, 14.5), null, null, 8));
        steps.add(new Step("18_wheel_23_end", g(13.5, 4.5, 9.5), g(7.5, 0.8, 14.5), null, null, 12));
        steps.add(new Step(null, g(13.5, 4.5, 9.5), g(7.5, 0.8, 14.5), level -> place(level), minecraft -> cue(minecraft, moon(minecraft), LegionArtPacket.Cue.END, 0, 0, start, start), 12));

        steps.add(new Step(null, g(9.0, 4.0, 9.5), g(9.0, 1.2, 18.5), null, minecraft -> cue(minecraft, moon(minecraft), LegionArtPacket.Cue.MOON_SWAP, 12, 0, start, foxAt, ids(fox(minecraft))), 3));
        steps.add(new Step("19_swap_03_gather", g(9.0, 4.0, 9.5), g(9.0, 1.2, 18.5), null, null, 5));
        // The swap happens on the server 3+5 = 8 ticks into the cue, by putting each champion on
        // the other's spot.
        steps.add(new Step("19_swap_08_ribbon", g(9.0, 4.0, 9.5), g(9.0, 1.2, 18.5), level -> {
            var moonChampion = serverChampion(level, OldKingdomLegionKind.YUESHEN);
            var foxChampion = serverChampion(level, OldKingdomLegionKind.HUGUAN);
            if (moonChampion != null) put(moonChampion, foxAt, 180.0F);
            if (foxChampion != null) put(foxChampion, start, 180.0F);
        }, null, 4));
        steps.add(new Step("19_swap_12_formed", g(9.0, 4.0, 9.5), g(9.0, 1.2, 18.5), null, null, 3));
        steps.add(new Step(null, g(9.0, 4.0, 9.5), g(9.0, 1.2, 18.5), level -> place(level), minecraft -> cue(minecraft, moon(minecraft), LegionArtPacket.Cue.END, 0, 0, start, start), 16));

        var sweepEye = g(0.0, 3.2, 13.0);
        var sweepLook = g(JIN_X, 1.0, ROW_Z);
        steps.add(new Step(null, sweepEye, sweepLook, null, minecraft -> cue(minecraft, jin(minecraft), LegionArtPacket.Cue.SWEEP, 8, 0, jinAt, new Vec3(0, 0, -1)), 6));
        steps.add(new Step("20_sweep_06_drawn", sweepEye, sweepLook, null, null, 5));
        steps.add(new Step("20_sweep_11_turn", sweepEye, sweepLook, null, null, 3));
        steps.add(new Step("20_sweep_14_turn", sweepEye, sweepLook, null, null, 4));
        steps.add(new Step("20_sweep_18_dust", sweepEye, sweepLook, null, null, 14));
        steps.add(new Step(null, sweepEye, sweepLook, null, minecraft -> cue(minecraft, jin(minecraft), LegionArtPacket.Cue.END, 0, 0, jinAt, jinAt), 10));

        // Hook geometry toward the mark: the throw leaves 0.6 ahead of Jinjun at 1.3 up, and the
        // zombie is hauled to 1.8 in front of him.
        var toHook = mark.m_82546_(jinAt).m_82541_();
        var hookFrom = jinAt.m_82520_(0, 1.3, 0).m_82549_(toHook.m_82490_(0.6));
        var hookTarget = jinAt.m_82549_(toHook.m_82490_(1.8));
        var hookEye = g(4.5, 5.0, 5.5);
        var hookLook = g(1.5, 0.8, 14.5);
        // This yaw uses atan2(z, x) - 90, the same formula as the tickers; the vault brace yaw
        // negates both parts instead.
        float hookYaw = (float) Math.toDegrees(Math.atan2(toHook.f_82481_, toHook.f_82479_)) - 90;
        steps.add(new Step(null, hookEye, hookLook, level -> { var guard = serverChampion(level, OldKingdomLegionKind.JINJUN); if (guard != null) put(guard, jinAt, hookYaw); }, minecraft -> cue(minecraft, jin(minecraft), LegionArtPacket.Cue.HOOK, 8, 0, jinAt, mark), 6));
        steps.add(new Step("21_hook_06_marked", hookEye, hookLook, null, null, 2));
        steps.add(new Step(null, hookEye, hookLook, null, minecraft -> cue(minecraft, jin(minecraft), LegionArtPacket.Cue.HOOK_THROW, 4, 0, hookFrom, mark.m_82520_(0, 1.0, 0)), 2));
        steps.add(new Step("21_hook_10_flying", hookEye, hookLook, null, null, 2));
        // A second HOOK_THROW with salt 1 and hookTarget as its launch point shows the haul, while
        // dragTicker moves a zombie over 6 ticks alongside it.
        steps.add(new Step(null, hookEye, hookLook, level -> dragTicker(level, mark, hookTarget), minecraft -> cue(minecraft, jin(minecraft), LegionArtPacket.Cue.HOOK_THROW, 6, 1, hookFrom, mark.m_82520_(0, 1.0, 0), List.of(hookTarget), ids(mark(minecraft))), 3));
        steps.add(new Step("21_hook_15_haul", hookEye, hookLook, null, null, 5));
        steps.add(new Step("21_hook_20_bash", hookEye, hookLook, null, null, 3));
        // Cleanup puts the zombie nearest hookTarget back on the mark, since place never moves
        // zombies, and returns Jinjun to his spot.
        steps.add(new Step(null, hookEye, hookLook, level -> {
            ticker = null;
            var zombie = level.m_45976_(Zombie.class, new AABB(-64, -80, -64, 80, 80, 80)).stream().min(Comparator.comparingDouble(candidate -> candidate.m_20238_(hookTarget))).orElse(null);
            if (zombie != null) put(zombie, mark, 0.0F);
            var guard = serverChampion(level, OldKingdomLegionKind.JINJUN);
            if (guard != null) put(guard, jinAt, 180.0F);
        }, minecraft -> cue(minecraft, jin(minecraft), LegionArtPacket.Cue.END, 0, 0, jinAt, jinAt), 12));

        // Zigzag: three hops, each followed by a volley at the mark.
        var fromFox = mark.m_82546_(foxAt).m_82541_();
        // Zigzag points around Huguan's mark, with side being fromFox turned a quarter in the
        // ground plane. B is 3 sideways and 0.9 back, C is 1.8 back on the centre line, and D is 3
        // sideways and 2.7 back, so the hops alternate sides while retreating from the mark.
        var side = new Vec3(-fromFox.f_82481_, 0, fromFox.f_82479_);
        var zigA = foxAt;
        var zigB = foxAt.m_82549_(side.m_82490_(3.0)).m_82549_(fromFox.m_82490_(-0.9));
        var zigC = foxAt.m_82549_(fromFox.m_82490_(-1.8));
        var zigD = foxAt.m_82549_(side.m_82490_(3.0)).m_82549_(fromFox.m_82490_(-2.7));
        var hopEye = g(19.5, 3.5, 9.5);
        var hopLook = g(FOX_X, 1.0, 16.5);
        var hopPoints = new Vec3[] { zigA, zigB, zigC, zigD };
        // Three hops, A to B, B to C and C to D, each 7 ticks long: 2 for the hop cue, 2 in the
        // air, 1 volley tick and 2 more. Only the second hop's air frame and the third hop's loose
        // frame are captured.
        for (int hop = 0; hop < 3; hop++) {
            var hopFrom = hopPoints[hop]; var hopTo = hopPoints[hop + 1];
            steps.add(new Step(null, hopEye, hopLook, level -> hopTicker(level, hopFrom, hopTo), minecraft -> cue(minecraft, fox(minecraft), LegionArtPacket.Cue.ZIG_HOP, 4, 0, hopFrom, hopTo), 2));
            steps.add(new Step(hop == 1 ? "22_zig_hop2_air" : null, hopEye, hopLook, null, null, 2));
            steps.add(new Step(null, hopEye, hopLook, null, minecraft -> {
                var actor = fox(minecraft);
                if (actor != null) cue(minecraft, actor, LegionArtPacket.Cue.ESCAPE_VOLLEY, 4, 0, actor.m_146892_(), actor.m_146892_(), ids(mark(minecraft)));
            }, 1));
            steps.add(new Step(hop == 2 ? "22_zig_hop3_loose" : null, hopEye, hopLook, null, null, 2));
        }
        steps.add(new Step("22_zig_end", hopEye, hopLook, null, null, 4));
        steps.add(new Step(null, hopEye, hopLook, level -> place(level), minecraft -> cue(minecraft, fox(minecraft), LegionArtPacket.Cue.END, 0, 0, foxAt, foxAt), 12));

        var winEye = g(29.5, 2.6, 7.5); var winLook = g(KING_X, 1.8, KING_Z);
        var winAt = at(KING_X, KING_Z);
        // A triumph cue on the king after re-equipping VICTORY, followed by the same 26-tick cue
        // on Jinjun from the sweep vantage.
        steps.add(new Step(null, winEye, winLook, level -> kingWeapon(level, MyMod.VICTORY.get()), minecraft -> cue(minecraft, king(minecraft), LegionArtPacket.Cue.TRIUMPH, 26, 0, winAt, winAt), 8));
        steps.add(new Step("23_triumph_king", winEye, winLook, null, null, 2));
        steps.add(new Step(null, winEye, winLook, null, minecraft -> cue(minecraft, king(minecraft), LegionArtPacket.Cue.END, 0, 0, winAt, winAt), 20));
        steps.add(new Step(null, sweepEye, sweepLook, null, minecraft -> cue(minecraft, jin(minecraft), LegionArtPacket.Cue.TRIUMPH, 26, 0, jinAt, jinAt), 8));
        steps.add(new Step("23_triumph_guard", sweepEye, sweepLook, null, null, 2));
        steps.add(new Step(null, sweepEye, sweepLook, null, minecraft -> cue(minecraft, jin(minecraft), LegionArtPacket.Cue.END, 0, 0, jinAt, jinAt), 20));
    }

    // Moves a champion along a bent path from from through via to to, keeping from's height and
    // the actor's current yaw. The raw progress is (ticks since start - settle) / travel before
    // ChampionArtTimeline.smooth; settle 6 and travel 16 give 0.5 at tick 14.
    private static void pathTicker(ServerLevel level, OldKingdomLegionKind kind, Vec3 from, Vec3 via, Vec3 to, int settle, int travel) {
        long start = level.m_46467_();
        ticker = tick -> {
            var actor = serverChampion(level, kind);
            if (actor == null) return;
            double p = ChampionArtTimeline.smooth((tick - start - settle) / (double) travel);
            double[] path = ChampionArtTimeline.bend(from.f_82479_, from.f_82481_, via.f_82479_, via.f_82481_, to.f_82479_, to.f_82481_, p);
            put(actor, new Vec3(path[0], from.f_82480_, path[1]), actor.m_146908_());
        };
    }

    // Hauls a zombie from wake to destination over 6 ticks with a small hop. Each tick it re-picks
    // the zombie within 20 of wake that is closest to the midpoint of wake and destination.
    private static void dragTicker(ServerLevel level, Vec3 wake, Vec3 destination) {
        long start = level.m_46467_();
        ticker = tick -> {
            var body = level.m_45976_(Zombie.class,
                    new AABB(wake, wake).m_82400_(20)).stream()
                .min(Comparator.comparingDouble(zombie ->
                    zombie.m_20238_(wake.m_165921_(destination, 0.5)))).orElse(null);
            if (body == null) return;
            double p = ChampionArtTimeline.easeOut(Math.min(1,
                (tick - start) / 6.0));
            // The lift is sin(p·π) × 0.8: zero at both ends and 0.8 at p = 0.5.
            var point = wake.m_165921_(destination, p).m_82520_(0, Math.sin(p * Math.PI) * 0.8, 0);
            put(body, point, body.m_146908_());
        };
    }

    // Moves Huguan between two zigzag points. p = min(1, (ticks + 1) / 4) is 0.25 when the tick
    // equals start and 1 after 3 ticks, with a sine lift peaking at 0.9. The flag call takes p <
    // 1, so it clears on landing.
    private static void hopTicker(ServerLevel level, Vec3 from, Vec3 to) {
        long start = level.m_46467_();
        ticker = tick -> {
            var actor = serverChampion(level, OldKingdomLegionKind.HUGUAN);
            if (actor == null) return;
            double p = Math.min(1, (tick - start + 1) / 4.0);
            actor.m_20242_(p < 1);
            put(actor, from.m_165921_(to, ChampionArtTimeline.easeOut(p)).m_82520_(0, Math.sin(p * Math.PI) * 0.9, 0), 0.0F);
        };
    }

    // Run-up from anchor to behind over ten ticks, then the arc from kneel to mark.
    private static void vaultTicker(ServerLevel level, Vec3 anchor, Vec3 behind, Vec3 kneel, Vec3 mark, Vec3 direction) {
        var start = level.m_46467_();
        // Faces along the supplied direction using the shared atan2(z, x) - 90 formula, held for
        // the whole move.
        float yaw = (float) Math.toDegrees(Math.atan2(direction.f_82481_, direction.f_82479_)) - 90;
        ticker = tick -> {
            var actor = serverChampion(level, OldKingdomLegionKind.HUGUAN);
            if (actor == null) {
                return;
            }
            long age = tick - start;
            // The run-up eases with p·(0.55 + 0.45p): p = 0.5 covers 0.3875 of the way, and p = 1
            // covers all of it.
            if (age <= 10L) {
                double p = age / 10.0;
                put(actor, anchor.m_165921_(behind, p * (0.55 + 0.45 * p)), yaw);
                return;
            }
            // After the run-up, the arc from ChampionArtTimeline.vaultArc takes 24 ticks. The flag
            // call takes p < 1, so it clears on landing.
            double p = Math.min(1, (age - 10L) / 24.0);
            double[] arc = ChampionArtTimeline.vaultArc(kneel.f_82479_, kneel.f_82480_, kneel.f_82481_, mark.f_82479_, mark.f_82480_, mark.f_82481_, p);
            actor.m_20242_(p < 1);
            put(actor, new Vec3(arc[0], arc[1], arc[2]), yaw);
        };
    }

    // Jinjun's charge with ease-out 1 - (1 - p)² over wind ticks. With wind 6, at tick 3 p = 0.5
    // and he has covered 0.75 of the way.
    private static void chargeTicker(ServerLevel level, Vec3 from, Vec3 to, int wind) {
        long start = level.m_46467_();
        Vec3 step = to.m_82546_(from);
        float yaw = (float) Math.toDegrees(Math.atan2(step.f_82481_, step.f_82479_)) - 90;
        ticker = tick -> {
            var actor = serverChampion(level, OldKingdomLegionKind.JINJUN);
            if (actor == null) {
                return;
            }
            double p = Math.min(1, (tick - start) / (double) wind);
            put(actor, from.m_165921_(to, 1 - (1 - p) * (1 - p)), yaw);
        };
    }

    // Seven-tick charge with ease-in-out: 2p² up to p = 0.5 and 1 - (2 - 2p)² / 2 after. So p =
    // 0.25 gives 0.125 and p = 0.75 gives 0.875.
    private static void chargeTicker(ServerLevel level, Vec3 from, Vec3 to) {
        long start = level.m_46467_();
        Vec3 step = to.m_82546_(from);
        float yaw = (float) Math.toDegrees(Math.atan2(step.f_82481_, step.f_82479_)) - 90;
        ticker = tick -> {
            var actor = serverChampion(level, OldKingdomLegionKind.JINJUN);
            if (actor == null) {
                return;
            }
            double p = Math.min(1, (tick - start) / 7.0);
            put(actor, from.m_165921_(to, p < 0.5 ? 2.0 * p * p : 1.0 - Math.pow(-2.0 * p + 2.0, 2.0) / 2.0), yaw);
        };
    }

    // Sets the main hand of each king inside the same fixed absolute box that serverChampion
    // searches.
    private static void kingWeapon(ServerLevel level, Item item) {
        for (var boss : level.m_45976_(NewKingBossEntity.class, new AABB(-64, -80, -64, 80, 80, 80))) {
            boss.m_8061_(EquipmentSlot.MAINHAND, new ItemStack(item));
        }
    }

    // King block: parry and counter, a shadow-ready pose, then a moon rise, fall and impact, each
    // closed by an END cue.
    private static void king(List<Step> steps) {
        var markAt = at(KING_X, KING_Z);
        var parryEye = g(29.0, 2.4, 8.0);
        var parryLook = g(KING_X, 1.4, KING_Z);
        var slideEye = g(19.5, 1.8, KING_Z);
        var slideLook = g(KING_X, 1.0, KING_Z);

        steps.add(new Step(null, parryEye, parryLook, level -> kingWeapon(level, MyMod.VICTORY.get()), minecraft -> cue(minecraft, king(minecraft), LegionArtPacket.Cue.PARRY_STANCE, 20, 0, markAt, markAt), 8));
        steps.add(new Step("10_king_guard", parryEye, parryLook, null, null, 3));
        // A parry 1.6 up and 1 toward lower z from his mark, followed in the same client action by
        // a 3-tick counter with salt 1.
        steps.add(new Step(null, parryEye, parryLook, null, minecraft -> {
            cue(minecraft, king(minecraft), LegionArtPacket.Cue.PARRY, 0, 0, markAt.m_82520_(0, 1.6, -1), markAt.m_82520_(0, 1.6, -1));
            cue(minecraft, king(minecraft), LegionArtPacket.Cue.COUNTER, 3, 1, markAt, new Vec3(0, 0, -1));
        }, 10));
        steps.add(new Step("10_king_coil", parryEye, parryLook, null, null, 4));
        steps.add(new Step("10_king_slide", slideEye, slideLook, null, null, 8));

        steps.add(new Step(null, parryEye, parryLook, null, minecraft -> cue(minecraft, king(minecraft), LegionArtPacket.Cue.END, 0, 0, markAt, markAt), 20));

        // Shadow-ready aimed 12 blocks toward lower z from his mark.
        steps.add(new Step(null, parryEye, parryLook, null, minecraft -> cue(minecraft, king(minecraft), LegionArtPacket.Cue.SHADOW_READY, 12, 0, markAt, markAt.m_82520_(0, 0, -12)), 9));
        steps.add(new Step("10_king_shadow_ready", slideEye, slideLook, null, null, 2));
        steps.add(new Step(null, parryEye, parryLook, null, minecraft -> cue(minecraft, king(minecraft), LegionArtPacket.Cue.END, 0, 0, markAt, markAt), 20));

        // Re-equips MOON_RITE for the moon cues.
        steps.add(new Step(null, parryEye, parryLook, level -> kingWeapon(level, MyMod.MOON_RITE.get()), minecraft -> cue(minecraft, king(minecraft), LegionArtPacket.Cue.MOON_RISE, 70, 0, markAt, markAt), 2));
        // Takes the last entry of LegionArts.MOONS, if there is one. When the list is empty, the
        // fall and impact cues are still sent.
        steps.add(new Step(null, parryEye, parryLook, null, minecraft -> {
            var moon = LegionArts.MOONS.isEmpty() ? null : LegionArts.MOONS.get(LegionArts.MOONS.size() - 1);
            // Push the latest moon 120 ticks into its lifetime so the fall follows at once.
            if (moon != null) moon.start -= 120.0;
            cue(minecraft, king(minecraft), LegionArtPacket.Cue.MOON_FALL, 20, 0, markAt, markAt);
            cue(minecraft, king(minecraft), LegionArtPacket.Cue.MOON_IMPACT, 0, 0, markAt, markAt);
        }, 4));
        steps.add(new Step("10_king_moon_landed", parryEye, parryLook, null, null, 12));
        steps.add(new Step(null, parryEye, parryLook, null, minecraft -> cue(minecraft, king(minecraft), LegionArtPacket.Cue.END, 0, 0, markAt, markAt), 20));
    }

    // Client-side king lookup within 96 of the player's box. It returns null when no level or
    // player is loaded.
    @Nullable
    private static LivingEntity king(Minecraft minecraft) {
        return minecraft.f_91073_ == null || minecraft.f_91074_ == null ? null : minecraft.f_91073_.m_45976_(NewKingBossEntity.class, minecraft.f_91074_.m_20191_().m_82400_(96)).stream().findFirst().orElse(null);
    }

    // Jinjun's barrage: lift and planting, two lane cues, cannon fire at the three zombie spots,
    // then crows. The shots alternate between a high overview and a stand-level view.
    private static void barrage(List<Step> steps) {
        var crestAt = at(JIN_X, ROW_Z);
        var manual = crestAt.m_82520_(-0.75, 0, -0.55);
        var mark = at(MARK_X, MARK_Z - 1);
        // A far point 30 up and 64 toward higher z from the mark, used as the aim of the lift,
        // fire and crow cues.
        var acquired = mark.m_82520_(0, 30, 64);
        var forward = new Vec3(0, 0, -1);
        var cannons = List.of(at(MARK_X, MARK_Z),
            at(MOON_X, 7.5), at(FOX_X, 8.5));

        var overviewEye = g(30.5, 13.0, 24.5);
        var overviewLook = g(5.5, 1.0, 11.5);
        var frontEye = g(-1.0, 2.6, 13.5);
        var frontLook = g(JIN_X - 0.5, 2.4, ROW_Z);
        var standEye = g(17.5, 3.0, 1.5);
        var standLook = g(MARK_X - 1, 1.5, 12.5);
        steps.add(new Step(null, frontEye, frontLook, null, minecraft -> cue(minecraft, jin(minecraft), LegionArtPacket.Cue.BARRAGE, 20, 0, manual, acquired), 12));
        steps.add(new Step("09_barrage_12_lift", frontEye, frontLook, null, null, 10));
        steps.add(new Step("09_barrage_22_planted", frontEye, frontLook, null, null, 4));

        // The lane cues differ only in the direction's y, 0 here and 3.5 in the repeats; all use
        // salt 5.
        steps.add(new Step(null, overviewEye, overviewLook, null, minecraft -> cue(minecraft, jin(minecraft), LegionArtPacket.Cue.BARRAGE_LANES, 28, 5, mark, new Vec3(forward.f_82479_, 0, forward.f_82481_)), 14));
        steps.add(new Step("09_lanes_40_flight", overviewEye, overviewLook, null, null, 4));
        steps.add(new Step(null, overviewEye, overviewLook, null, minecraft -> cue(minecraft, jin(minecraft), LegionArtPacket.Cue.BARRAGE_LANES, 28, 5, mark, new Vec3(forward.f_82479_, 3.5, forward.f_82481_)), 6));
        steps.add(new Step("09_lanes_50_both", overviewEye, overviewLook, null, null, 5));
        steps.add(new Step("09_lanes_55_landA", standEye, standLook, null, null, 19));

        steps.add(new Step("09_lanes_74_landB", overviewEye, overviewLook, null, null, 8));
        // The fire cue is followed 8 ticks later by a repeat of the raised lanes cue, so both
        // effects are in flight for the fire shots.
        steps.add(new Step(null, overviewEye, overviewLook, null, minecraft -> cue(minecraft, jin(minecraft), LegionArtPacket.Cue.BARRAGE_FIRE, 24, 0, crestAt, acquired, cannons, new int[0]), 8));
        steps.add(new Step(null, overviewEye, overviewLook, null, minecraft -> cue(minecraft, jin(minecraft), LegionArtPacket.Cue.BARRAGE_LANES, 28, 5, mark, new Vec3(forward.f_82479_, 3.5, forward.f_82481_)), 6));
        steps.add(new Step("09_fire_96_flight", overviewEye, overviewLook, null, null, 12));
        steps.add(new Step("09_fire_108_impact", standEye, standLook, null, null, 10));
        // Crows go to the three cannon spots plus an extra point at (9.5, 14.5).
        steps.add(new Step(null, standEye, standLook, null, minecraft -> cue(minecraft, jin(minecraft), LegionArtPacket.Cue.BARRAGE_CROWS, 30, 0, acquired, acquired, List.of(cannons.get(0), cannons.get(1), cannons.get(2), at(9.5, 14.5)), new int[0]), 8));
        steps.add(new Step("09_burning_126", standEye, standLook, null, null, 10));
        steps.add(new Step("09_crows_136", overviewEye, overviewLook, null, null, 8));
        steps.add(new Step("09_crows_144", standEye, standLook, null, null, 6));
        steps.add(new Step("09_crows_burst150", overviewEye, overviewLook, null, null, 6));
        steps.add(new Step("09_crows_burst156", standEye, standLook, null, null, 14));

        steps.add(new Step(null, overviewEye, overviewLook, null, minecraft -> cue(minecraft, jin(minecraft), LegionArtPacket.Cue.END, 0, 0, crestAt, crestAt), 30));
    }

    // Yueshen's full-moon art, intact or broken. The client cue steps and the server moonTicker
    // start in the same step, and the step delays are laid out to meet the ticker's windows. The
    // broken run stops after the shatter; the intact run goes on to lock, fall and impact.
    private static void fullMoon(List<Step> steps, boolean broken, Vec3 blessingEye, Vec3 blessingLook, Vec3 restEye, Vec3 restLook) {
        String prefix = broken ? "04_moonbreak" : "03_moon";
        var focal = blessingLook.m_82520_(0, 3.2, 0);
        var camera = g(13.5, 4.0, 9.5);
        // moonTicker and the 70-tick MOON_RISE cue begin together.
        steps.add(new Step(null, camera, focal, level -> moonTicker(level, broken), minecraft -> cue(minecraft, moon(minecraft), LegionArtPacket.Cue.MOON_RISE, 70, 0, at(MOON_X, ROW_Z), at(MOON_X, ROW_Z)), 15));
        steps.add(new Step(prefix + "_015", camera, focal, null, null, 15));
        steps.add(new Step(prefix + "_030", camera, focal, null, null, 10));
        // Only the intact run has the 30-tick hold. The broken run moves on at 40 ticks, and with
        // the 2-tick warded step the shatter lands at tick 42, just after moonTicker starts
        // sinking her at age 41.
        if (!broken) {
            steps.add(new Step(prefix + "_040", camera, focal, null, null, 30));
        }
        if (broken) {
            steps.add(new Step(prefix + "_040_warded", blessingEye.m_82520_(0, 3.0, 0), focal, null, minecraft -> cue(minecraft, moon(minecraft), LegionArtPacket.Cue.MOON_WARD, 380, 0, at(MOON_X, ROW_Z), at(MOON_X, ROW_Z)), 2));
            steps.add(new Step(null, camera, focal, null, minecraft -> cue(minecraft, moon(minecraft), LegionArtPacket.Cue.MOON_SHATTER, 0, 0, moonCore(minecraft), moonCore(minecraft)), 1));
            steps.add(new Step(prefix + "_shatter01", camera, focal, null, null, 3));
            steps.add(new Step(prefix + "_shatter04", camera, focal, null, null, 6));
            steps.add(new Step(prefix + "_shatter10", camera, focal, null, null, 30));

            steps.add(new Step(null, restEye, restLook, level -> place(level), minecraft -> cue(minecraft, moon(minecraft), LegionArtPacket.Cue.END, 0, 0, at(MOON_X, ROW_Z), at(MOON_X, ROW_Z)), 20));
            return;
        }
        // Intact timing: 15+15+10+30 = 70 ticks reach the lock. The lock, full and mark steps add
        // 10 each, so the fall cue below starts at tick 100, when moonTicker begins the descent.
        steps.add(new Step(null, camera, focal, null, minecraft -> cue(minecraft, moon(minecraft), LegionArtPacket.Cue.MOON_LOCK, 30, 0, at(MARK_X, MARK_Z), at(MARK_X, MARK_Z)), 10));
        steps.add(new Step(prefix + "_080_full", blessingEye.m_82520_(0, 2.5, 0), focal, null, minecraft -> cue(minecraft, moon(minecraft), LegionArtPacket.Cue.MOON_WARD, 720, 0, at(MOON_X, ROW_Z), at(MOON_X, ROW_Z)), 10));
        steps.add(new Step(prefix + "_090_mark", restEye, restLook, null, null, 10));
        // A 20-tick fall from the moon core to the mark, matching moonTicker's descent from age
        // 100 to 120.
        steps.add(new Step(null, restEye, restLook, null, minecraft -> cue(minecraft, moon(minecraft), LegionArtPacket.Cue.MOON_FALL, 20, 0, moonCore(minecraft), at(MARK_X, MARK_Z)), 8));
        steps.add(new Step(prefix + "_108_fall", restEye, restLook, null, null, 8));
        steps.add(new Step(prefix + "_116_fall", restEye, restLook, null, null, 4));
        // The impact is cued at 100 + 8 + 8 + 4 = 120, the age at which moonTicker sets her down
        // on the mark.
        steps.add(new Step(null, restEye, restLook, null, minecraft -> cue(minecraft, moon(minecraft), LegionArtPacket.Cue.MOON_IMPACT, 0, 0, at(MARK_X, MARK_Z), at(MARK_X, MARK_Z)), 1));
        steps.add(new Step(prefix + "_impact01", restEye, restLook, null, null, 3));
        steps.add(new Step(prefix + "_impact04", restEye, restLook, null, null, 6));
        var from = g(12.5, 2.0, 6.5);
        steps.add(new Step(prefix + "_impact10_form", from, g(8.5, 1.0, 10.5), null, null, 10));
        steps.add(new Step(prefix + "_impact20_kneel", from, g(8.5, 1.0, 10.5), null, null, 20));
        steps.add(new Step(null, restEye, restLook, level -> place(level), minecraft -> cue(minecraft, moon(minecraft), LegionArtPacket.Cue.END, 0, 0, at(MOON_X, ROW_Z), at(MOON_X, ROW_Z)), 20));
    }

    // Ground-level point; like g, it reads ground at call time.
    private static Vec3 at(double x, double z) {
        return new Vec3(x, ground, z);
    }

    // Dash end 2.5 blocks beyond the mark, on the line from Huguan's mark. The direction is (-5,
    // -8) / 9.43, so the end is about (7.17, ground, 8.38).
    private static Vec3 shadowEnd() {
        var start = at(FOX_X, ROW_Z);
        var mark = at(MARK_X, MARK_Z);
        return mark.m_82549_(mark.m_82546_(start).m_82541_().m_82490_(2.5));
    }

    // Entity ids for cue targets. Null entities are dropped, so the array can be shorter than the
    // arguments or empty.
    private static int[] ids(Entity... entities) {
        return Arrays.stream(entities).filter(Objects::nonNull)
            .mapToInt(Entity::m_19879_).toArray();
    }

    // First legion unit of the given kind within 64 of the player's box in the client level. It
    // returns null before the level or player exists.
    @Nullable
    private static LivingEntity champion(Minecraft minecraft, OldKingdomLegionKind kind) {
        return minecraft.f_91073_ == null || minecraft.f_91074_ == null ? null : minecraft.f_91073_.m_6443_(OldKingdomLegionEntity.class, minecraft.f_91074_.m_20191_().m_82400_(64), entity -> entity.getLegionKind() == kind).stream().findFirst().orElse(null);
    }

    @Nullable
    private static LivingEntity moon(Minecraft minecraft) {
        return champion(minecraft, OldKingdomLegionKind.YUESHEN);
    }

    @Nullable
    private static LivingEntity jin(Minecraft minecraft) {
        return champion(minecraft, OldKingdomLegionKind.JINJUN);
    }

    @Nullable
    private static LivingEntity fox(Minecraft minecraft) {
        return champion(minecraft, OldKingdomLegionKind.HUGUAN);
    }

    // Whichever zombie the client query lists first within 64. The code does not choose by
    // position among the three staged zombies.
    @Nullable
    private static LivingEntity mark(Minecraft minecraft) {
        return minecraft.f_91073_ == null || minecraft.f_91074_ == null ? null : minecraft.f_91073_.m_45976_(Zombie.class, minecraft.f_91074_.m_20191_().m_82400_(64)).stream().findFirst().orElse(null);
    }

    // Point used by the moon effects: 1.1 above Yueshen's live position, or 5.6 above her mark
    // when she is not found.
    private static Vec3 moonCore(Minecraft minecraft) {
        var moon = moon(minecraft);
        return moon == null ? at(MOON_X, ROW_Z).m_82520_(0, 5.6, 0)
            : moon.m_20182_().m_82520_(0, 1.1, 0);
    }

    // Overload that sends no launch points.
    private static void cue(Minecraft minecraft, @Nullable LivingEntity source, LegionArtPacket.Cue cue, int duration, int salt, Vec3 from, Vec3 to, int... targets) {
        cue(minecraft, source, cue, duration, salt, from, to, List.of(), targets);
    }

    // Builds a packet and hands it straight to LegionArts.handle on this client. With no source
    // entity the cue is dropped, so callers can pass a lookup result without checking it.
    private static void cue(Minecraft minecraft, @Nullable LivingEntity source, LegionArtPacket.Cue cue, int duration, int salt, Vec3 from, Vec3 to, List<Vec3> launches, int... targets) {
        if (source == null) {
            return;
        }
        // The source's id becomes the packet's actor, and targets and launches pass through
        // unchanged.
        LegionArts.handle(new LegionArtPacket(source.m_19879_(), cue, duration, salt, from, to, targets, launches));
    }

    // Server-side lookup of the first legion unit of that kind inside a fixed absolute box (x and
    // z from -64 to 80, y from -80 to 80). It returns null when none is there, and its callers
    // check for that.
    private static OldKingdomLegionEntity serverChampion(ServerLevel level, OldKingdomLegionKind kind) {
        return level.m_6443_(OldKingdomLegionEntity.class, new AABB(-64, -80, -64, 80, 80, 80), entity -> entity.getLegionKind() == kind).stream().findFirst().orElse(null);
    }

    // Puts an entity at the position with the given yaw and zero pitch. Living entities also get
    // the same yaw through the two other yaw setters the walk ticker uses.
    private static void put(Entity entity, Vec3 position, float yaw) {
        entity.m_7678_(position.f_82479_, position.f_82480_, position.f_82481_, yaw, 0.0F);
        if (entity instanceof LivingEntity living) {
            living.m_5618_(yaw);
            living.m_5616_(yaw);
        }
    }

    // Stops any running ticker and returns Yueshen and Huguan to their marks with their own weapons.
    private static void place(ServerLevel level) {
        // Clearing the ticker first stops any motion before the champions are put back. Jinjun and
        // the zombies are not touched here, so the blocks that move them restore them themselves.
        ticker = null;
        clearSlimes(level);
        var moon = serverChampion(level, OldKingdomLegionKind.YUESHEN);
        var fox = serverChampion(level, OldKingdomLegionKind.HUGUAN);
        if (moon != null) {
            moon.m_20242_(false);
            moon.m_8061_(EquipmentSlot.MAINHAND, new ItemStack(MyMod.MOON_RITE.get()));
            put(moon, at(MOON_X, ROW_Z), 180.0F);
        }
        if (fox != null) {
            fox.m_20242_(false);
            fox.m_8061_(EquipmentSlot.MAINHAND, new ItemStack(MyMod.SPIRIT_FOX.get()));
            put(fox, at(FOX_X, ROW_Z), 180.0F);
        }
    }

    // Drives Yueshen's height for fullMoon from its start time: a rise via
    // ChampionArtTimeline.moonLift, then either the broken sink or, for the intact moon, a drop
    // onto the mark.
    private static void moonTicker(ServerLevel level, boolean broken) {
        long start = level.m_46467_();
        var rest = at(MOON_X, ROW_Z);
        var target = at(MARK_X, MARK_Z);
        ticker = tick -> {
            var moon = serverChampion(level, OldKingdomLegionKind.YUESHEN);
            if (moon == null) {
                return;
            }
            double age = tick - start;
            // The flag is set true on every tick while this runs, and is cleared only by the
            // intact landing branch or by place.
            moon.m_20242_(true);
            // Sink example: at age 45 the height is moonLift(41) × (1 - 4/8), half the peak, and
            // it reaches 0 at age 49. The max calls keep it from going negative.
            if (broken) {
                // Rises as usual, then sinks back over eight ticks after the shatter.
                put(moon, rest.m_82520_(0, Math.max(0.0, age > 41.0
                        ? Math.max(0.0, ChampionArtTimeline.moonLift(41.0) * (1.0 - (age - 41.0) / 8.0))
                        : ChampionArtTimeline.moonLift(age)), 0), 180.0F);
            } else if (age <= 100.0) {
                put(moon, rest.m_82520_(0, ChampionArtTimeline.moonLift(age), 0), 180.0F);
            } else if (age < 120.0) {
                // Between ages 100 and 120 she moves from 4.5 above her mark toward the target by
                // p². At age 110, p = 0.5 and she is 0.25 of the way there.
                double p = (age - 100.0) / 20.0;
                put(moon, rest.m_82520_(0, 4.5, 0).m_165921_(target, p * p), 180.0F);
            } else {
                // From age 120 she rests on the target, the same point the impact cue uses.
                moon.m_20242_(false);
                put(moon, target, 180.0F);
            }
        };
    }

    // Huguan's counter move. The weapon swap happens when the ticker is created, and the motion
    // follows ChampionArtTimeline.counterPoint and counterYaw around his mark with direction (0,
    // -1).
    private static void counterTicker(ServerLevel level) {
        long start = level.m_46467_();
        var fox = serverChampion(level, OldKingdomLegionKind.HUGUAN);
        if (fox != null) {
            fox.m_8061_(EquipmentSlot.MAINHAND, new ItemStack(Items.f_42383_));
        }
        ticker = tick -> {
            var actor = serverChampion(level, OldKingdomLegionKind.HUGUAN);
            if (actor == null) {
                return;
            }
            // p stays 0 for the first 12 ticks and reaches 1 at 15; for example, 14 ticks in gives
            // 2/3.
            double p = Mth.m_14008_((tick - start - 12L) / 3.0, 0.0, 1.0);
            double[] point = ChampionArtTimeline.counterPoint(FOX_X, ROW_Z, 0.0, -1.0, 1, p);
            put(actor, new Vec3(point[0], ground, point[1]), ChampionArtTimeline.counterYaw(FOX_X, ROW_Z, 0.0, -1.0, 1, p));
        };
    }

    // Shadow Step dash from Huguan's mark to end over 6 ticks with ChampionArtTimeline.easeOut,
    // facing along the dash. As in the counter, his main hand is swapped first.
    private static void dashTicker(ServerLevel level, Vec3 end) {
        long start = level.m_46467_();
        var from = at(FOX_X, ROW_Z);
        var delta = end.m_82546_(from);
        float yaw = (float) Math.toDegrees(Math.atan2(delta.f_82481_, delta.f_82479_)) - 90.0F;
        var fox = serverChampion(level, OldKingdomLegionKind.HUGUAN);
        if (fox != null) {
            fox.m_8061_(EquipmentSlot.MAINHAND, new ItemStack(Items.f_42383_));
        }
        ticker = tick -> {
            var actor = serverChampion(level, OldKingdomLegionKind.HUGUAN);
            if (actor == null) {
                return;
            }
            put(actor, from.m_165921_(end, ChampionArtTimeline.easeOut(Math.min(1.0, (tick - start) / 6.0))), yaw);
        };
    }

    // Arrow Escape hop: 9 ticks from his mark to end, with a sine lift peaking at 2.2.
    private static void escapeTicker(ServerLevel level, Vec3 end) {
        long start = level.m_46467_();
        var from = at(FOX_X, ROW_Z);
        // The yaw comes from from minus end, the reverse of the travel vector that the dash and
        // charge tickers use.
        var away = from.m_82546_(end);
        float yaw = (float) Math.toDegrees(Math.atan2(away.f_82481_, away.f_82479_)) - 90.0F;
        ticker = tick -> {
            var actor = serverChampion(level, OldKingdomLegionKind.HUGUAN);
            if (actor == null) {
                return;
            }
            double p = Math.min(1.0, (tick - start) / 9.0);
            actor.m_20242_(p < 1.0);
            put(actor, from.m_165921_(end, ChampionArtTimeline.easeOut(p)).m_82520_(0, Math.sin(p * Math.PI) * 2.2, 0), yaw);
        };
    }

    // Entry point: acts once, on the first title-screen init after the variable is found, and
    // creates the preview world.
    @SubscribeEvent
    public static void onScreenInit(ScreenEvent.Init.Post event) {
        // started guards against the title screen that returns when the run ends.
        if (started || !(event.getScreen() instanceof TitleScreen)) {
            return;
        }
        String directory = System.getenv(ENV);
        if (directory == null || directory.isBlank()) {
            return;
        }
        // Set before the queued work, so a second init cannot enter while creation is pending.
        started = true;
        out = Path.of(directory);
        Minecraft minecraft = Minecraft.m_91087_();
        // The creation runs as a task queued through the client rather than inside the screen
        // event. Any old preview world is deleted first.
        minecraft.m_6937_(() -> {
            try {
                Files.createDirectories(out);
                deleteWorld(minecraft);
                // Creative mode, easy difficulty, fresh GameRules, and a fixed seed in
                // WorldOptions, so each run generates the same terrain.
                LevelSettings settings = new LevelSettings(WORLD, GameType.CREATIVE,
                        false, Difficulty.EASY, true, new GameRules(), WorldDataConfiguration.f_244649_);
                minecraft.m_231466_().m_233157_(WORLD, settings, new WorldOptions(20261008L, false, false),
                        (RegistryAccess access) -> access.m_175515_(Registries.f_256729_)
                                .m_246971_(WorldPresets.f_226438_).m_203334_().m_247748_());
            } catch (Exception e) {
                // Any failure goes to the same client call that stage 3 makes at the very end.
                minecraft.m_91395_();
            }
        });
    }

    // Client-side driver that advances the stage machine once per client tick, at END phase.
    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Inactive when the variable was never accepted, and after stage 3 has finished.
        if (event.phase != TickEvent.Phase.END || out == null || stage > 3) {
            return;
        }
        Minecraft minecraft = Minecraft.m_91087_();
        minecraft.f_91066_.f_92126_ = false;
        // A pause screen is closed each tick by passing null.
        if (minecraft.f_91080_ instanceof PauseScreen) {
            minecraft.m_91152_(null);
        }
        // Watchdog: 24000 client ticks across stages 0 to 2 end the run through leave. Stage 3 is
        // exempt, so saving can finish.
        if (++timeout > 24000 && stage < 3) {
            leave(minecraft);
            return;
        }
        switch (stage) {
            case 0:
                // Wait for the world, then stage the champions, the king and the three marks.
                if (minecraft.f_91074_ != null && minecraft.m_91092_() != null && minecraft.f_91080_ == null) {
                    // Staging runs on the server thread through onServer. ground is taken from the
                    // player's Y, the three champions spawn on the row, the king goes to his mark,
                    // and zombies go to the mark and to two spots in front of Yueshen and Huguan.
                    onServer(minecraft, player -> {
                        ServerLevel level = player.m_284548_();
                        ground = player.m_20186_();
                        // Siege runs pass 6000 to the same level call that the normal run passes
                        // 18000 to.
                        level.m_8615_(SIEGE ? 6000L : 18000L);
                        level.m_46469_().m_46170_(GameRules.f_46140_).m_46246_(false, level.m_7654_());
                        level.m_46469_().m_46170_(GameRules.f_46134_).m_46246_(false, level.m_7654_());
                        player.m_7292_(new MobEffectInstance(MobEffects.f_19611_, 36000, 0, false, false));
                        player.m_8999_(level, 8.5, ground, 2.5, 0.0F, 0.0F);
                        clearSlimes(level);
                        spawn(level, OldKingdomLegionKind.YUESHEN, MOON_X);
                        spawn(level, OldKingdomLegionKind.HUGUAN, FOX_X);
                        spawn(level, OldKingdomLegionKind.JINJUN, JIN_X);
                        // The king gets the preview tag, the sword through NewKingWeapons, and his
                        // mark before he is added to the level.
                        NewKingBossEntity boss = ModEntityTypes.NEW_KING_BOSS.get().m_20615_(level);
                        if (boss != null) {
                            boss.getPersistentData().m_128379_("fw_dev_preview", true);
                            boss.m_21557_(true);
                            boss.m_21530_();
                            NewKingWeapons.equip(boss, RoyalDuelMove.SWORD);
                            put(boss, at(KING_X, KING_Z), 180.0F);
                            level.m_7967_(boss);
                        }
                        for (double[] spot : new double[][] {{MARK_X, MARK_Z}, {MOON_X, 7.5}, {FOX_X, 8.5}}) {
                            Zombie zombie = EntityType.f_20501_.m_20615_(level);
                            if (zombie != null) {
                                zombie.m_21557_(true);
                                zombie.m_21530_();
                                zombie.m_8061_(EquipmentSlot.HEAD, new ItemStack(Items.f_42468_));
                                put(zombie, at(spot[0], spot[1]), 0.0F);
                                level.m_7967_(zombie);
                            }
                        }
                    });
                    // Stage 1 begins without waiting for the server task. Its 60-tick wait is what
                    // gives that task time to set ground.
                    stage = 1;
                    wait = 60;
                }
                break;
            case 1:
                if (--wait > 0) {
                    return;
                }
                // Built only now because every point in the list reads ground.
                steps = steps();
                minecraft.m_91268_().m_166447_(1600, 900);
                // Slimes are cleared once more before the first step.
                onServer(minecraft, player -> clearSlimes(player.m_284548_()));
                // An invisible armor stand serves as the camera entity.
                camera = new ArmorStand(EntityType.f_20529_, minecraft.f_91073_);
                camera.m_6842_(true);
                camera.m_20242_(true);
                minecraft.f_91073_.m_104627_(CAMERA_ID, camera);
                stage = 2;
                // next runs step 0's actions at once and sets its wait.
                next(minecraft);
                break;
            case 2: {
                // The camera is re-framed on every tick of a step's wait, not just once.
                if (index < steps.size()) {
                    frame(minecraft, steps.get(index));
                }
                if (--wait > 0) {
                    return;
                }
                // A step's shot is taken when its own delay runs out; its actions ran at the start
                // of that delay.
                Step step = steps.get(index);
                if (step.shot != null) {
                    capture(minecraft, step.shot);
                }
                next(minecraft);
                break;
            }
            case 3:
                // Stage 3 waits 40 ticks after leave starts saving, then deletes the world and
                // moves to stage 4.
                if (--wait > 0) {
                    return;
                }
                stage = 4;
                deleteWorld(minecraft);
                minecraft.m_91395_();
                break;
            default:
                break;
        }
    }

    // Removes every slime inside a wide fixed box. It is called at staging, before the first step,
    // and from each place.
    private static void clearSlimes(ServerLevel level) {
        for (Slime slime : level.m_45976_(Slime.class, new AABB(-160.0, -80.0, -160.0, 176.0, 80.0, 176.0))) {
            slime.m_146870_();
        }
    }

    // Spawns a champion with the preview tag, its kind, the champion flag and armor, plus a
    // per-kind head item and main-hand weapon, on its row spot facing 180.
    private static void spawn(ServerLevel level, OldKingdomLegionKind kind, double x) {
        OldKingdomLegionEntity entity = ModEntityTypes.OLD_KINGDOM_LEGION.get().m_20615_(level);
        if (entity == null) {
            return;
        }
        entity.getPersistentData().m_128379_("fw_dev_preview", true);
        entity.setLegionKind(kind);
        entity.setChampion(true);
        entity.m_21557_(true);
        entity.m_21530_();
        entity.m_8061_(EquipmentSlot.HEAD,
                new ItemStack(kind == OldKingdomLegionKind.YUESHEN ? Items.f_42671_
                        : kind == OldKingdomLegionKind.JINJUN ? Items.f_42664_ : Items.f_42660_));
        entity.m_8061_(EquipmentSlot.CHEST, new ItemStack(Items.f_42481_));
        entity.m_8061_(EquipmentSlot.LEGS, new ItemStack(Items.f_42482_));
        entity.m_8061_(EquipmentSlot.FEET, new ItemStack(Items.f_42483_));
        // Huguan gets no off-hand item; the other two do.
        if (kind != OldKingdomLegionKind.HUGUAN) {
            entity.m_8061_(EquipmentSlot.OFFHAND, new ItemStack(Items.f_42740_));
        }
        entity.m_8061_(EquipmentSlot.MAINHAND,
                new ItemStack(kind == OldKingdomLegionKind.YUESHEN ? (ItemLike) MyMod.MOON_RITE.get()
                        : kind == OldKingdomLegionKind.JINJUN ? (ItemLike) MyMod.BLAZING_SUN.get()
                        : (ItemLike) MyMod.SPIRIT_FOX.get()));
        // Siege mode sets the first person variant for the kind and replaces the head item with a
        // banner from NewKingUnitFactory.
        if (SIEGE) {
            entity.setPerson((kind == OldKingdomLegionKind.JINJUN ? UnsettingPeople.JINJUN
                    : kind == OldKingdomLegionKind.HUGUAN ? UnsettingPeople.ARCHER : UnsettingPeople.MOON).variants()
                    .get(0).number());
            entity.m_8061_(EquipmentSlot.HEAD, NewKingUnitFactory.createBanner(kind));
        }
        put(entity, at(x, ROW_Z), 180.0F);
        level.m_7967_(entity);
    }

    // Advances to the next step. Its server action runs on the server thread and its client action
    // runs at once, then the wait is set from its delay. Past the last step, leave is called
    // instead.
    private static void next(Minecraft minecraft) {
        index++;
        if (index >= steps.size()) {
            leave(minecraft);
            return;
        }
        Step step = steps.get(index);
        if (step.server != null) {
            onServer(minecraft, player -> step.server.accept(player.m_284548_()));
        }
        if (step.client != null) {
            step.client.accept(minecraft);
        }
        // A zero or negative delay still waits one tick, so every step gets at least one frame.
        wait = Math.max(1, step.delay);
    }

    // Places the camera stand at the step's eye, aimed at its look point, with no interpolation.
    private static void frame(Minecraft minecraft, Step step) {
        if (minecraft.f_91074_ == null) {
            return;
        }
        // The view type and a GUI flag are set on every tick; leave clears that flag again.
        minecraft.f_91066_.m_92157_(CameraType.FIRST_PERSON);
        minecraft.f_91066_.f_92062_ = true;
        Vec3 delta = step.look.m_82546_(step.eye);
        // Yaw is atan2(-dx, dz) and pitch is -atan2(dy, horizontal). Looking toward +z gives yaw
        // 0, toward -x gives yaw 90, and a look point above the eye gives a negative pitch.
        float yaw = (float) Math.toDegrees(Math.atan2(-delta.f_82479_, delta.f_82481_));
        float pitch = (float) -Math.toDegrees(Math.atan2(delta.f_82480_,
                Math.sqrt(delta.f_82479_ * delta.f_82479_ + delta.f_82481_ * delta.f_82481_)));
        // The stand is placed so that its eye, not its feet, sits at step.eye, by subtracting its
        // m_20192_ value.
        camera.m_7678_(step.eye.f_82479_, step.eye.f_82480_ - camera.m_20192_(), step.eye.f_82481_, yaw, pitch);
        // The previous position and rotation are set equal to the new ones, so there is nothing to
        // interpolate between ticks.
        camera.f_19854_ = camera.m_20185_();
        camera.f_19855_ = camera.m_20186_();
        camera.f_19856_ = camera.m_20189_();
        camera.f_19790_ = camera.m_20185_();
        camera.f_19791_ = camera.m_20186_();
        camera.f_19792_ = camera.m_20189_();
        camera.f_19859_ = yaw;
        camera.f_19860_ = pitch;
        camera.m_5616_(yaw);
        // The camera entity is switched only when it is not already the stand.
        if (minecraft.m_91288_() != camera) {
            minecraft.m_91118_(camera);
        }
    }

    // Saves the current frame as <shot>.png in out. Failures are swallowed, so a failed write
    // never stops playback.
    private static void capture(Minecraft minecraft, String shot) {
        try (NativeImage image = Screenshot.m_92279_(minecraft.m_91385_())) {
            image.m_85066_(out.resolve(shot + ".png"));
            // For waning shots it also appends a line with the numeric suffix; waning_024 logs
            // sampled age=024.
            if (shot.startsWith("waning_")) {
                Files.writeString(out.resolve("notes.txt"),
                        shot + " sampled age=" + shot.substring("waning_".length())
                                + " (frozen integer key; dedicated preview world)\n", StandardOpenOption.CREATE,
                        StandardOpenOption.APPEND);
            }
        } catch (Exception e) {
            // A failed capture does not stop the sequence.
        }
    }

    // Feeds the current ticker the server game time once per server tick, at END phase, while a
    // run is active.
    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // The volatile field is read once into a local, so the null check and the call always see
        // the same ticker.
        LongConsumer current = ChampionArtsPreview.ticker;
        if (event.phase == TickEvent.Phase.END && current != null && out != null) {
            current.accept(event.getServer().m_129783_().m_46467_());
        }
    }

    // Queues work on the integrated server for the local player, who is looked up by UUID when the
    // task runs. It does nothing if the server or player is gone.
    private static void onServer(Minecraft minecraft, Consumer<ServerPlayer> consumer) {
        IntegratedServer server = minecraft.m_91092_();
        if (server == null || minecraft.f_91074_ == null) {
            return;
        }
        // Only the UUID crosses threads; the ServerPlayer is resolved on the server side.
        UUID uuid = minecraft.f_91074_.m_20148_();
        server.execute(() -> {
            ServerPlayer player = server.m_6846_().m_11259_(uuid);
            if (player != null) {
                consumer.accept(player);
            }
        });
    }

    // Ends playback: enters stage 3 with a 40-tick wait, gives the camera back to the player, and
    // clears the GUI flag set in frame. If a level is loaded, it calls m_7462_ on it and shows a
    // saving-level screen.
    private static void leave(Minecraft minecraft) {
        stage = 3;
        wait = 40;
        minecraft.m_91118_(minecraft.f_91074_);
        minecraft.f_91066_.f_92062_ = false;
        if (minecraft.f_91073_ != null) {
            minecraft.f_91073_.m_7462_();
            minecraft.m_91320_(new GenericDirtMessageScreen(Component.m_237115_("menu.savingLevel")));
        }
    }

    // Deletes the preview world when the storage source reports that it exists. Errors while
    // opening or deleting it are ignored.
    private static void deleteWorld(Minecraft minecraft) {
        LevelStorageSource source = minecraft.m_91392_();
        if (!source.m_78255_(WORLD)) {
            return;
        }
        try (LevelStorageSource.LevelStorageAccess access = source.m_78260_(WORLD)) {
            access.m_78311_();
        } catch (Exception e) {
            // Leaving a stale preview world behind is harmless.
        }
    }
}
