/*
 * Runs a scripted screenshot session on the client. On the first title screen with the environment
 * variable set to a directory, it builds the step list and creates a fresh creative world. Client
 * ticks then move a stage counter from 0 (seed the world) to 1 (settle), 2 (play steps), 3 (save
 * and leave) and finally 4. Each step sends its server action to the integrated server thread,
 * runs its client action at once, points a first-person, third-person or fixed camera every tick,
 * and saves a screenshot when its wait ends. The static entity fields carry entities spawned on
 * the server to the server tick handler, later steps and the fixed camera.
 */
package com.example.mymod.kingarmor.relic.client;

import com.example.mymod.MyMod;
import com.example.mymod.kingarmor.boss.IronCavalryHandler;
import com.example.mymod.kingarmor.legion.ability.HuguanBlinkAssaultHandler;
import com.example.mymod.kingarmor.relic.FoxHunt;
import com.example.mymod.kingarmor.relic.MoonRiteHandler;
import com.example.mymod.kingarmor.relic.PlayerMeteorFallHandler;
import com.example.mymod.kingarmor.relic.SkillBarding;
import com.example.mymod.networking.IronCavalryVisualPacket;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.screens.GenericDirtMessageScreen;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Difficulty;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.horse.Horse;
import net.minecraft.world.entity.animal.horse.Variant;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.monster.Skeleton;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.LevelSettings;
import net.minecraft.world.level.WorldDataConfiguration;
import net.minecraft.world.level.levelgen.WorldOptions;
import net.minecraft.world.level.levelgen.presets.WorldPresets;
import net.minecraft.world.level.storage.LevelStorageSource;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Capture harness for the cavalry visuals.
 * Development fixture only — set FW_CAVALRY_PREVIEW=<dir> to activate.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
public final class CavalryPreview {

    /**
     * Its non-blank value becomes out. While out is null, both tick handlers return at once and do
     * nothing.
     */
    private static final String ENV = "FW_CAVALRY_PREVIEW";
    /**
     * Save name of the preview world. deleteWorld removes a save with this name before the world
     * is created and again when the run ends.
     */
    private static final String WORLD = "zz_fw_cavalry_preview";
    /**
     * Entity id under which stage 1 adds the armor stand camera to the client level.
     */
    private static final int CAMERA_ID = -464646;
    private static Path out;
    /**
     * Set by the first qualifying title screen, so a later return to the title screen does not
     * start a second run.
     */
    private static boolean started;
    private static List<Step> steps;

    /**
     * kind 0 is first person and kind 1 is third person from behind, both following the player.
     * Kind 2 is a fixed camera placed at offset from the focus entity, and only kind 2 reads
     * offset.
     */
    private record View(int kind, Vec3 offset) {
        static final View FIRST = new View(0, Vec3.f_82478_);
        static final View THIRD = new View(1, Vec3.f_82478_);

        /**
         * frame adds this offset to the focus entity's position and then turns the camera toward a
         * point 1.4 blocks above that entity.
         */
        static View cam(double x, double y, double z) {
            return new View(2, new Vec3(x, y, z));
        }
    }

    /**
     * next runs server and client when the step starts. The step then waits delay ticks, at least
     * one, and saves shot if it is not null. A negative delay means waiting until the player's
     * ride age reaches its absolute value.
     */
    private record Step(@Nullable String shot, View view,
                        @Nullable Consumer<ServerPlayer> server,
                        @Nullable Consumer<Minecraft> client, int delay) {
    }

    private CavalryPreview() {
    }

    /**
     * A null name makes a wait-only step: the camera is still placed every tick, but nothing is
     * saved.
     */
    private static Step shot(String name, View view, int delay) {
        return new Step(name, view, null, null, delay);
    }

    private static Step server(View view, int delay, Consumer<ServerPlayer> action) {
        return new Step(null, view, action, null, delay);
    }

    /**
     * Builds the script in playback order. Each delay counts from the start of its own step, so
     * names such as fp_start_008, _024 and _030 follow the running sum of delays after the ride
     * start (8, 8+16, 24+6).
     */
    private static List<Step> steps() {
        List<Step> s = new ArrayList<>();
        // Fixed camera offsets shared by the player's ride shots and the guard ride shots.
        View side = View.cam(4.2, 1.6, 0.4);
        View front = View.cam(3.0, 2.2, -4.2);
        View trail = View.cam(4.5, 5.5, 7.5);
        View rider = View.cam(2.8, 1.3, -1.8);
        // A refused start is only written to notes.txt. The script keeps running, so the later
        // ride shots are taken without a ride.
        s.add(server(View.FIRST, 1, player -> {
            if (!IronCavalryHandler.tryStartPlayer(player)) {
                note("tryStartPlayer refused");
            }
        }));
        s.add(shot("fp_start_008", View.FIRST, 8));
        s.add(shot("fp_start_024", View.FIRST, 16));
        s.add(shot("fp_start_030", View.FIRST, 6));
        s.add(shot("tp_start_034", View.THIRD, 4));
        s.add(shot("fp_gallop_060", View.FIRST, 26));
        s.add(shot("tp_gallop_066", View.THIRD, 6));
        s.add(shot("cam_gallop_side", side, 4));
        s.add(shot("cam_barding", rider, 3));
        s.add(shot("cam_trail", trail, 3));
        s.add(shot("cam_top", View.cam(0.3, 5.5, 0.6), 2));
        // Two identical strike passes, told apart only by the sweepA/sweepB prefix. Each ends with
        // a 32-tick wait that saves nothing.
        for (int sweep = 0; sweep < 2; sweep++) {
            String pre = sweep == 0 ? "sweepA" : "sweepB";
            s.add(server(View.FIRST, 1, IronCavalryHandler::requestPlayerStrike));
            s.add(shot("fp_" + pre + "_05", View.FIRST, 5));
            s.add(shot("fp_" + pre + "_09", View.FIRST, 4));
            s.add(shot("fp_" + pre + "_11", View.FIRST, 2));
            s.add(shot("fp_" + pre + "_13", View.FIRST, 2));
            s.add(shot("tp_" + pre + "_16", View.THIRD, 3));
            s.add(shot(null, View.FIRST, 32)); // pause between sweeps
        }
        // A third strike, shot only from fixed cameras, followed by a stomp with its own sequence.
        s.add(server(trail, 1, IronCavalryHandler::requestPlayerStrike));
        s.add(shot("cam_sweep_06", trail, 6));
        s.add(shot("cam_sweep_11", front, 5));
        s.add(shot(null, View.FIRST, 32));
        s.add(server(View.FIRST, 1, IronCavalryHandler::requestPlayerStomp));
        s.add(shot("fp_rear_05", View.FIRST, 5));
        s.add(shot("fp_rear_08", View.FIRST, 3));
        s.add(shot("tp_rear_10", View.THIRD, 2));
        s.add(shot("cam_rear_12", trail, 2));
        // Negative delays are ride ages to wait for.
        s.add(shot("fp_finish_402", View.FIRST, -402));
        s.add(shot("tp_finish_407", View.THIRD, -407));
        s.add(shot("cam_finish_413", front, -413));
        s.add(shot("fp_finish_418", View.FIRST, -418));
        s.add(shot("tp_after", View.THIRD, 20));
        s.add(shot("cam_after_side", View.cam(3.2, 1.4, 0.2), 2));
        // A skeleton guard on a barded horse, driven by the server tick and
        // given its visuals through client-side cues.
        s.add(new Step(null, side, CavalryPreview::mountGuard, null, 30));
        // Cues are built locally by cue and fed to the renderer on the client; no packet is sent.
        s.add(new Step(null, side, null,
                cue(IronCavalryVisualPacket.Visual.START, 0), 1));
        s.add(shot("guard_start_010", front, 10));
        // Starts the server tick push at 0.55 blocks per tick. Over the next 26 ticks the horse
        // moves about 14 blocks toward negative z while the run cue plays.
        s.add(new Step(null, side,
                                       p -> guardSpeed = 0.55,
                                       cue(IronCavalryVisualPacket.Visual.RUN, 0), 26));
        s.add(shot("guard_gallop_side", side, 20));
        s.add(shot("guard_barding", rider, 2));
        s.add(shot("guard_top", View.cam(0.3, 5.5, 0.6), 2));
        s.add(shot("guard_front", View.cam(1.2, 1.8, -4.5), 2));
        s.add(new Step(null, trail, null,
                cue(IronCavalryVisualPacket.Visual.GLAIVE_WINDUP, 0), 1));
        s.add(shot("guard_sweep_06", trail, 6));
        s.add(new Step(null, front, null,
                cue(IronCavalryVisualPacket.Visual.GLAIVE_STRIKE, 0), 4));
        s.add(shot("guard_sweep_11", front, 1));
        // Sets the push speed back to zero and ends the guard ride on the server, while the client
        // plays the END cue.
        s.add(new Step(null, side,
                                       p -> {
                                           guardSpeed = 0;
                                           Horse guardMount = guardHorse;
                                           Skeleton guardRider = guard;
                                           if (guardRider != null) guardRider.m_8127_();
                                           if (guardMount != null) guardMount.m_146870_();
                                       }, cue(
                IronCavalryVisualPacket.Visual.END, 0), 20));

        // Helmeted zombie targets north of the player.
        s.add(server(View.THIRD, 30, p -> {
            onGuard = false;
            ServerLevel sl = p.m_284548_();
            for (int i = 0; i < 8; i++) {
                Zombie z = EntityType.f_20501_.m_20615_(sl);
                if (z == null) continue;
                z.m_7678_(
                        p.m_20185_() + ((i % 3) - 1) * 2.5,
                        p.m_20186_(),
                        p.m_20189_() - 12 - (i / 3) * 2.5,
                        0, 0);
                z.m_21557_(true);
                z.m_21530_();
                z.m_21051_(Attributes.f_22276_).m_22100_(400);
                z.m_21153_(400);
                z.m_8061_(EquipmentSlot.HEAD, new ItemStack(Items.f_42468_));
                sl.m_7967_(z);
            }
        }));

        // Meteor fall, captured from first person, third person and fixed cameras.
        View meteorFar = View.cam(9.0, 7.0, 6.0);
        View meteorWide = View.cam(-6.0, 3.0, 10.0);
        // The meteor starts from whatever the player holds in the main hand, which is the Blazing
        // Sun given during stage 0.
        s.add(server(View.THIRD, 1, p -> {
            if (!PlayerMeteorFallHandler.tryStart(
                    p, p.m_21205_())) note("meteor refused");
        }));
        View meteorSide = View.cam(4.6, 1.3, -1.6);
        // Each pair is a tick counted from the meteor start and a view code. 0 is first person, 1
        // third person, 2 meteorFar, 4 meteorSide and 5 a fixed camera at (-4.2, 1.5, -2.2). Any
        // other code, such as 3, uses meteorWide.
        int[][] meteorFrames = {
                {30, 1}, {36, 0}, {40, 5},
                {62, 4}, {66, 0}, {70, 5}, {74, 4}, {78, 4}, {80, 4}, {82, 2},
                {86, 4}, {92, 4}, {98, 4}, {101, 4}, {103, 0}, {105, 0},
                {106, 0}, {107, 4}, {108, 4}, {109, 4}, {111, 4}, {113, 0},
                {114, 1}, {116, 4}, {118, 4}, {120, 5}, {122, 4}, {126, 0},
                {128, 5}, {131, 4}, {134, 0}, {136, 0}, {138, 0},
                {139, 4}, {141, 4}, {145, 4}, {150, 0}, {152, 4},
                {160, 4}, {165, 0}, {172, 4}, {175, 3}, {180, 0},
                {184, 0}, {186, 0}, {187, 0}, {188, 0}, {189, 0},
                {190, 2}, {191, 2}, {192, 2}, {194, 2}, {197, 4},
                {202, 4}, {208, 4}, {214, 3}, {224, 3}, {236, 2}
        };
        // Delays are the gaps between frame ticks: the first frame waits its full 30 ticks, and 36
        // after 30 waits 6. The ticks rise through the whole table.
        int previousMeteorTick = 0;
        for (int[] frame : meteorFrames) {
            View meteorView = frame[1] == 0 ? View.FIRST
                    : frame[1] == 1 ? View.THIRD
                    : frame[1] == 2 ? meteorFar
                    : frame[1] == 4 ? meteorSide
                    : frame[1] == 5 ? View.cam(-4.2, 1.5, -2.2) : meteorWide;
            // %03d pads the tick to three digits, so tick 30 is saved as meteor_030.
            s.add(shot(String.format("meteor_%03d", frame[0]),
                    meteorView, frame[0] - previousMeteorTick));
            previousMeteorTick = frame[0];
        }
        s.add(shot(null, View.THIRD, 40));

        // The player draws and releases the Moon Rite, once in first person
        // and once from a fixed camera.
        View moonRight = View.cam(-2.6, 4.2, 3.4);
        // Pass 0 films the Moon Rite in first person and pass 1 from moonRight, with identical
        // timing.
        for (int mode = 0; mode < 2; mode++) {
            View primary = mode == 0 ? View.FIRST : moonRight;
            String primaryPrefix = mode == 0 ? "moon_fp_" : "moon_tp_";
            // Dismounts the player if riding, puts a Moon Rite in the main hand, and resets the
            // moon_rite_busy_until entry in the player's persistent data before each draw.
            s.add(new Step(null, primary, p -> {
                if (p.m_20202_() != null) p.m_8127_();
                p.m_8061_(EquipmentSlot.MAINHAND, new ItemStack(MyMod.MOON_RITE.get()));
                p.getPersistentData().m_128473_(
                        "fantasyweapons:moon_rite_busy_until");
            }, null, 20));
            // Use starts on both sides. The server player and the local player each begin
            // main-hand use, and a client key mapping is held down until the release step.
            s.add(new Step(null, primary, p ->
                    p.m_6672_(InteractionHand.MAIN_HAND),
                    client -> {
                        client.f_91066_.f_92095_.m_7249_(true);
                        client.f_91074_.m_6672_(InteractionHand.MAIN_HAND);
                    }, 1));
            // Shot suffixes are running ticks since the draw began: 6, 6+18 = 24 and 24+8 = 32.
            s.add(shot(primaryPrefix + "draw_06", primary, 6));
            s.add(shot(primaryPrefix + "tense_24", primary, 18));
            s.add(shot(primaryPrefix + "full_32", primary, 8));
            // Lifting the held key ends the draw. The cut shots that follow capture the release.
            s.add(new Step(null, primary, null, client ->
                    client.f_91066_.f_92095_.m_7249_(false), 1));
            s.add(shot(primaryPrefix + "cut0", primary, 1));
            s.add(shot(primaryPrefix + "cut1", primary, 3));
            s.add(shot(primaryPrefix + "cut2", primary, 3));
            s.add(shot(primaryPrefix + "after", primary, 4));
            s.add(shot(null, primary, 20));
        }

        // A moon commander plays the three charge cues, then three slashes.
        s.add(new Step(null, moonRight, CavalryPreview::moonCommander, null, 20));
        // Plays charge tiers 1 to 3, ten ticks apart. The last tier waits only one tick so the
        // charge shot follows it directly.
        for (int charge = 1; charge <= 3; charge++) {
            int chargeTier = charge;
            s.add(new Step(null, moonRight, player -> {
                Skeleton moonarcher = moon;
                if (moonarcher != null) MoonRiteHandler.playChargeCue(
                        player.m_284548_(), moonarcher, chargeTier,
                        net.minecraft.sounds.SoundSource.HOSTILE, 0.48F);
            }, null, chargeTier == 3 ? 1 : 10));
        }
        View moonWide = View.cam(11.0, 6.5, -6.0);
        s.add(shot("moon_guard_charge", View.cam(-2.4, 3.6, -3.0), 1));
        // Three slashes from the archer's look direction, each given its index out of 3 and filmed
        // two ticks later from moonWide.
        for (int cut = 0; cut < 3; cut++) {
            int cutIndex = cut;
            s.add(new Step(null, moonRight, player -> {
                Skeleton moonarcher = moon;
                if (moonarcher != null) MoonRiteHandler.playSlashVisual(
                        player.m_284548_(), moonarcher, moonarcher.m_20154_(),
                        cutIndex, 3, net.minecraft.sounds.SoundSource.HOSTILE);
            }, null, 1));
            s.add(shot("moon_guard_cut" + cut, moonWide, 2));
        }
        s.add(shot(null, moonRight, 20));

        // A fox commander starts the blink assault.
        View fox = View.cam(-8.0, 6.5, 8.0);
        View foxRight = View.cam(-3.2, 2.6, 3.4);
        // foxCommander removes the moon archer and spawns the fox skeleton. While it exists on the
        // client, every fixed camera centres on it.
        s.add(new Step(null, fox, CavalryPreview::foxCommander, null, 20));
        // The blink assault is started with the player as the first argument and the fox skeleton
        // as the second.
        s.add(new Step(null, fox, player -> {
            Skeleton foxAncestor = CavalryPreview.fox;
            if (foxAncestor != null) HuguanBlinkAssaultHandler.tryStart(player, foxAncestor);
        }, null, 1));
        // Pairs are ticks since the assault began and a view code: 0 uses foxRight and any other
        // code uses fox. Delays are gaps, as in the meteor table.
        int[][] foxFrames = {
                {8, 1}, {26, 0}, {40, 0}, {44, 0}, {49, 0}, {52, 1},
                {56, 1}, {58, 1}, {61, 1}, {65, 1}, {69, 1}, {74, 1},
                {80, 1}, {83, 1}, {88, 1}, {92, 1}, {95, 1}, {98, 1}, {102, 1}
        };
        int previousFoxTick = 0;
        for (int[] frame : foxFrames) {
            s.add(shot(String.format("fox_%03d", frame[0]),
                    frame[1] == 0 ? foxRight : fox, frame[0] - previousFoxTick));
            previousFoxTick = frame[0];
        }

        // The fox commander aims at the player, fires a volley and sheathes.
        s.add(shot(null, fox, 30));
        // The fox skeleton aims at the player alone, passing 30 and true. It then fires at the
        // player's entity id, one block above the player's position.
        s.add(new Step(null, View.FIRST, p -> {
            Skeleton ally = CavalryPreview.fox;
            if (ally != null) FoxHunt.aim(ally, List.of(p), 30, true);
        }, null, 1));
        s.add(shot("fox_self_10", View.FIRST, 10));
        s.add(shot("fox_self_26", View.FIRST, 16));
        s.add(new Step(null, View.FIRST, p -> {
            Skeleton ally = CavalryPreview.fox;
            if (ally != null) {
                FoxHunt.volley(ally, ally.m_146892_(),
                        new int[] {p.m_19879_()},
                                               List.of(p.m_20182_().m_82520_(0, 1, 0)));
            }
        }, null, 5));
        s.add(shot("fox_self_brand", View.FIRST, 3));
        s.add(new Step(null, View.FIRST, p -> {
            Skeleton ally = CavalryPreview.fox;
            if (ally != null) FoxHunt.sheathe(ally, 0);
        }, null, 10));

        // A non-blank value keeps every step and its timing, but drops the shot name of steps
        // matching none of the |-separated fragments. For example, "fox_|meteor_1" keeps fox_008
        // and meteor_101, while fp_start_008 becomes a plain wait. Server and client actions still
        // run.
        String only = System.getenv("FW_CAVALRY_PREVIEW_ONLY");
        if (only != null && !only.isBlank()) {
            List<Step> kept = new ArrayList<>();
            for (Step step : s) {
                boolean wanted = step.shot == null
                        || java.util.Arrays.stream(only.split("\\|"))
                        .anyMatch(step.shot::contains);
                kept.add(wanted ? step
                        : new Step(null, step.view, step.server, step.client, step.delay));
            }
            s = kept;
        }
        return s;
    }

    /**
     * Ends the moon archer and clears moon. It then spawns a skeleton 6 blocks toward +z from the
     * player, facing 180, with items in hand and head slot. Its persistent data gets the king
     * guard flag, the owner UUID, legion type "huguan" and the high-rank flag. The local variable
     * hides the static field, hence the qualified assignment at the end.
     */
    private static void foxCommander(ServerPlayer p) {
        ServerLevel sl = p.m_284548_();
        Skeleton oldMoon = moon;
        if (oldMoon != null) oldMoon.m_146870_();
        moon = null;
        Skeleton fox = EntityType.f_20524_.m_20615_(sl);
        if (fox == null) return;
        Vec3 spot = p.m_20182_().m_82520_(0, 0, 6);
        fox.m_8061_(EquipmentSlot.MAINHAND, new ItemStack(Items.f_42713_));
        fox.m_8061_(EquipmentSlot.HEAD, new ItemStack(Items.f_42468_));
        CompoundTag tag = fox.getPersistentData();
        tag.m_128379_("IsKingGuard", true);
        tag.m_128362_("OwnerUUID", p.m_20148_());
        tag.m_128359_("LegionType", "huguan");
        tag.m_128379_("fantasyweapons:legion_high_rank", true);
        fox.m_21557_(true);
        fox.m_20331_(true);
        fox.m_7678_(spot.f_82479_, spot.f_82480_, spot.f_82481_, 180f, 0f);
        fox.m_5616_(180f);
        fox.m_5618_(180f);
        sl.m_7967_(fox);
        CavalryPreview.fox = fox;
        onGuard = true;
    }

    /**
     * Spawns a skeleton 3 blocks toward +x and 4 toward -z from the player, facing 180 and holding
     * a Moon Rite. It is stored in moon, and onGuard makes fixed cameras use it when no fox is
     * known.
     */
    private static void moonCommander(ServerPlayer p) {
        ServerLevel sl = p.m_284548_();
        Skeleton archer = EntityType.f_20524_.m_20615_(sl);
        if (archer == null) return;

        Vec3 spot = p.m_20182_().m_82520_(3.0, 0.0, -4.0);
        archer.m_8061_(EquipmentSlot.MAINHAND,
                new ItemStack(MyMod.MOON_RITE.get()));
        archer.m_8061_(EquipmentSlot.HEAD, new ItemStack(Items.f_42468_));
        archer.m_21557_(true);
        archer.m_20331_(true);
        archer.m_7678_(spot.f_82479_, spot.f_82480_, spot.f_82481_, 180f, 0f);
        archer.m_5616_(180f);
        archer.m_5618_(180f);
        sl.m_7967_(archer);
        moon = archer;
        onGuard = true;
    }

    /**
     * Spawns a black horse with SkillBarding armour in the chest slot and a skeleton holding the
     * Blazing Sun, both 6 blocks toward -z and facing 180. Both are added to the level before the
     * rider is set on the horse. If either spawn returns null, nothing is added. guardSpeed starts
     * at zero, so the pair stands still until the run step.
     */
    private static void mountGuard(ServerPlayer p) {
        ServerLevel sl = p.m_284548_();
        Skeleton rider = EntityType.f_20524_.m_20615_(sl);
        Horse mount = EntityType.f_20457_.m_20615_(sl);
        if (rider == null || mount == null) return;
        Vec3 spot = p.m_20182_().m_82520_(0, 0, -6);
        mount.m_28464_(Variant.BLACK);
        mount.m_30651_(true);
        mount.m_21557_(true);
        mount.m_20331_(true);
        mount.m_20225_(true);
        mount.m_8061_(EquipmentSlot.CHEST, SkillBarding.armor());
        mount.m_7678_(spot.f_82479_, spot.f_82480_, spot.f_82481_, 180f, 0f);
        mount.m_5618_(180f);
        mount.m_5616_(180f);
        rider.m_8061_(EquipmentSlot.MAINHAND,
                new ItemStack(MyMod.BLAZING_SUN.get()));
        rider.m_8061_(EquipmentSlot.HEAD, new ItemStack(Items.f_42468_));
        rider.m_21557_(true);
        rider.m_20331_(true);
        rider.m_7678_(spot.f_82479_, spot.f_82480_, spot.f_82481_, 180f, 0f);
        sl.m_7967_(mount);
        sl.m_7967_(rider);
        rider.m_7998_(mount, true);
        guard = rider;
        guardHorse = mount;
        guardSpeed = 0;
        onGuard = true;
    }

    /**
     * Returns a client action that takes the first skeleton found within 128 blocks of the local
     * player. If that skeleton rides something, the action passes the renderer a packet with the
     * rider and mount ids, the mount's position and yaw, and lifetime. If the first skeleton has
     * no vehicle, the cue does nothing.
     */
    private static Consumer<Minecraft> cue(
            IronCavalryVisualPacket.Visual visual, int lifetime) {
        return client -> {
            if (client.f_91073_ == null || client.f_91074_ == null) return;
            List<Skeleton> guards = client.f_91073_.m_45976_(
                    Skeleton.class, client.f_91074_.m_20191_()
                            .m_82400_(128));
            if (guards.isEmpty()
                    || guards.get(0).m_20202_() == null) return;
            Skeleton rider = guards.get(0);
            Entity mount = rider.m_20202_();
            IronCavalryVisualRenderer.handle(new IronCavalryVisualPacket(
                    rider.m_19879_(), mount.m_19879_(), visual,
                    mount.m_20185_(), mount.m_20186_(), mount.m_20189_(),
                    mount.m_146908_(), lifetime));
        };
    }

    /**
     * The entity fields are written by server-thread actions and read by the client tick and the
     * server tick, hence volatile.
     */
    @Nullable
    private static volatile Horse guardHorse;
    @Nullable
    private static volatile Skeleton guard;
    /**
     * Distance in blocks the server tick moves the guard horse toward negative z each tick.
     */
    private static volatile double guardSpeed;
    /**
     * When true and no fox is known, fixed cameras centre on the moon archer, or else on the first
     * skeleton within 128 blocks.
     */
    private static boolean onGuard;
    @Nullable
    private static volatile Skeleton moon;
    @Nullable
    private static volatile Skeleton fox;

    /**
     * At the end of each server tick during a run, while the guard horse is set and passes the
     * m_213877_ check, moves it guardSpeed blocks toward -z. It also re-sets horse and rider to
     * 180 so the pair keeps a straight heading.
     */
    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        Horse guardMount = guardHorse;
        if (event.phase != TickEvent.Phase.END || out == null
                || guardMount == null || guardMount.m_213877_()) return;
        guardMount.m_7678_(guardMount.m_20185_(), guardMount.m_20186_(),
                guardMount.m_20189_() - guardSpeed, 180, 0);
        guardMount.m_5618_(180);
        guardMount.m_5616_(180);
        Skeleton guardRider = guard;
        if (guardRider != null) {
            guardRider.m_146922_(180);
            guardRider.m_5616_(180);
            guardRider.m_5618_(180);
        }
    }

    /**
     * Starts at -1 so the first call to next runs step 0.
     */
    private static int index = -1;
    private static int wait;
    private static int stage;
    /**
     * Counts client ticks in stages 0 to 2. At 18000 the run goes straight to leave, however far
     * the script got.
     */
    private static int timeout;
    private static ArmorStand camera;

    /**
     * Builds the steps before the world exists and queues the creation on the client. It deletes
     * an old preview save, then creates a creative, non-hardcore world on normal difficulty with
     * cheats allowed and a fixed seed, so each run gets the same terrain. Any setup exception
     * leads to the same m_91395_ call the run makes after stage 3.
     */
    @SubscribeEvent
    public static void onScreenInit(ScreenEvent.Init.Post event) {
        if (started || !(event.getScreen() instanceof TitleScreen)) return;
        String requested = System.getenv(ENV);
        if (requested == null || requested.isBlank()) return;
        started = true;
        out = Path.of(requested);
        steps = steps();
        Minecraft minecraft = Minecraft.m_91087_();
        minecraft.m_6937_(() -> {
            try {
                Files.createDirectories(out);
                deleteWorld(minecraft);
                LevelSettings settings = new LevelSettings(WORLD,
                        GameType.CREATIVE, false, Difficulty.NORMAL, true,
                        new GameRules(), WorldDataConfiguration.f_244649_);
                minecraft.m_231466_().m_233157_(WORLD, settings,
                        new WorldOptions(20260930L, false, false),
                        access -> access.m_175515_(Registries.f_256729_)
                                .m_246971_(WorldPresets.f_226438_)
                                .m_203334_().m_247748_());
            } catch (Exception e) {
                minecraft.m_91395_();
            }
        });
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Stage 4 is reached only after cleanup, so from then on the handler does nothing.
        if (event.phase != TickEvent.Phase.END || out == null || stage > 3) return;
        Minecraft minecraft = Minecraft.m_91087_();
        // Keep a pause screen from covering the next shot.
        minecraft.f_91066_.f_92126_ = false;
        if (minecraft.f_91080_ instanceof PauseScreen)
            minecraft.m_91152_(null);
        // Stage 3 is excluded so that its own 40-tick cleanup countdown cannot restart leave.
        if (stage < 3 && ++timeout > 18000) {
            leave(minecraft);
            return;
        }
        switch (stage) {
            case 0 -> {
                if (minecraft.f_91074_ != null && minecraft.m_91092_() != null
                        && minecraft.f_91080_ == null) {
                    onServer(minecraft, p -> {
                        ServerLevel sl = p.m_284548_();
                        sl.m_8615_(6000);
                        sl.m_46469_().m_46170_(GameRules.f_46140_)
                                .m_46246_(false, sl.m_7654_());
                        sl.m_46469_().m_46170_(GameRules.f_46134_)
                                .m_46246_(false, sl.m_7654_());
                        p.m_8999_(sl, 8.5, p.m_20186_(), 8.5, 180, 0);
                        p.m_8061_(EquipmentSlot.MAINHAND,
                                new ItemStack(MyMod.BLAZING_SUN.get()));
                        for (int i = 0; i < 24; i++) {
                            Zombie z = EntityType.f_20501_.m_20615_(sl);
                            if (z == null) continue;
                            // x alternates 8.5 ± 2.5 and is nudged by -0.8, 0 or +0.8 from i % 3;
                            // z steps 5 blocks per zombie. For example, i = 0 lands at (10.2,
                            // -5.5) and i = 23 at (6.8, -120.5).
                            z.m_7678_(8.5 + (i % 2 == 0 ? 2.5 : -2.5)
                                            + ((i % 3) - 1) * 0.8,
                                    p.m_20186_(), -5.5 - i * 5.0, 0, 0);
                            z.m_21557_(true);
                            z.m_21530_();
                            z.m_21051_(Attributes.f_22276_).m_22100_(400);
                            z.m_21153_(400);
                            sl.m_7967_(z);
                        }
                    });
                    stage = 1;
                    // Gives the queued server setup 60 ticks to apply before the camera is made.
                    wait = 60;
                }
            }
            // Creates the camera stand on the client level under CAMERA_ID and sets the player's
            // yaw to 180 and pitch to 8. It then enters stage 2 and starts step 0.
            case 1 -> {
                if (--wait > 0) return;
                camera = new ArmorStand(EntityType.f_20529_,
                        minecraft.f_91073_);
                camera.m_6842_(true);
                camera.m_20242_(true);
                minecraft.f_91073_.m_104627_(CAMERA_ID, camera);
                if (minecraft.f_91074_ != null) {
                    minecraft.f_91074_.m_146922_(180f);
                    minecraft.f_91074_.m_146926_(8f);
                }
                stage = 2;
                next(minecraft);
            }
            case 2 -> {
                // The camera is placed before the countdown, so the tick on which the wait ends is
                // also framed before capture.
                if (index < steps.size()) frame(minecraft, steps.get(index));
                if (--wait > 0) return;
                Step step = steps.get(index);
                // The screenshot is taken before next, so it shows this step's scene, not the next
                // step's action.
                if (step.shot != null) capture(minecraft, step.shot);
                next(minecraft);
            }
            // leave set wait to 40. The save and delete happen only after the save screen has had
            // those ticks, and stage 4 keeps this from repeating.
            case 3 -> {
                if (--wait > 0) return;
                stage = 4;
                deleteWorld(minecraft);
                minecraft.m_91395_();
            }
            default -> { }
        }
    }

    /**
     * The server action is only queued, so it runs after the client action. Past the last step,
     * next calls leave instead.
     */
    private static void next(Minecraft minecraft) {
        index++;
        if (index >= steps.size()) {
            leave(minecraft);
            return;
        }
        Step step = steps.get(index);
        if (step.server != null) onServer(minecraft, step.server);
        if (step.client != null) step.client.accept(minecraft);
        // A negative delay is a ride age to reach; wait only for the ticks
        // still missing on the player's ride clock.
        if (step.delay < 0 && minecraft.f_91074_ != null) {
            double age = com.example.mymod.kingarmor.boss.client.KingCavalryFx
                    .rideAge(minecraft.f_91074_, 0f);
            // Rounding and the floor of 1 keep at least one framed tick, even when the ride age is
            // already past the target.
            wait = Math.max(1, (int) Math.round(-step.delay - age));
        } else wait = Math.max(1, step.delay);
    }

    /**
     * The player's yaw, pitch and their previous-tick values are pinned to 180 and 8 every tick,
     * so followed shots share one heading with no interpolation.
     */
    private static void frame(Minecraft minecraft, Step step) {
        if (minecraft.f_91074_ == null) return;
        minecraft.f_91074_.m_146922_(180f);
        minecraft.f_91074_.m_146926_(8f);
        minecraft.f_91074_.f_19859_ = 180f;
        minecraft.f_91074_.f_19860_ = 8f;
        // Fixed-camera shots are taken with the GUI hidden.
        minecraft.f_91066_.f_92062_ = step.view.kind == 2;
        // Followed views set the camera type and hand the view back to the player if the stand had
        // it.
        if (step.view.kind == 0 || step.view.kind == 1) {
            minecraft.f_91066_.m_92157_(step.view.kind == 0
                    ? CameraType.FIRST_PERSON
                    : CameraType.THIRD_PERSON_BACK);
            if (minecraft.m_91288_() != minecraft.f_91074_)
                minecraft.m_91118_(minecraft.f_91074_);
            return;
        }
        minecraft.f_91066_.m_92157_(CameraType.FIRST_PERSON);
        // Focus order: the fox skeleton if the client level still has its id, then, when onGuard
        // is set, the moon archer by id or the first skeleton within 128 blocks. Otherwise it is
        // the player.
        net.minecraft.world.entity.Entity focus = minecraft.f_91074_;
        Skeleton focusedFox = fox;
        if (focusedFox != null && minecraft.f_91073_ != null
                && minecraft.f_91073_.m_6815_(focusedFox.m_19879_()) != null) {
            focus = minecraft.f_91073_.m_6815_(focusedFox.m_19879_());
        } else if (onGuard && minecraft.f_91073_ != null) {
            Skeleton focusedMoon = moon;
            if (focusedMoon != null && minecraft.f_91073_.m_6815_(
                    focusedMoon.m_19879_()) != null) {
                focus = minecraft.f_91073_.m_6815_(focusedMoon.m_19879_());
            } else {
                List<Skeleton> guards = minecraft.f_91073_.m_45976_(
                        Skeleton.class, minecraft.f_91074_.m_20191_().m_82400_(128));
                if (!guards.isEmpty()) focus = guards.get(0);
            }
        }
        // Worked example for cam(0.3, 5.5, 0.6): aim = (-0.3, 1.4-5.5, -0.6) = (-0.3, -4.1, -0.6).
        // Yaw = atan2(0.3, -0.6) ≈ 153.4°. Pitch = -atan2(-4.1, 0.67) ≈ 80.7°, a steep look down.
        Vec3 playerPos = focus.m_20182_();
        Vec3 lookPoint = playerPos.m_82520_(0, 1.4, 0);
        Vec3 position = playerPos.m_82549_(step.view.offset);
        Vec3 aim = lookPoint.m_82546_(position);
        float yaw = (float) Math.toDegrees(Math.atan2(-aim.f_82479_, aim.f_82481_));
        float pitch = (float) -Math.toDegrees(Math.atan2(aim.f_82480_,
                Math.sqrt(aim.f_82479_ * aim.f_82479_ + aim.f_82481_ * aim.f_82481_)));
        // y is lowered by the stand's eye height, so its view rather than its feet sits at the
        // computed point.
        camera.m_7678_(position.f_82479_,
                position.f_82480_ - camera.m_20192_(), position.f_82481_,
                yaw, pitch);
        // Old and previous position values are set equal to the new position. The view then jumps
        // straight to the spot instead of sliding from the previous step's spot.
        camera.f_19854_ = camera.m_20185_();
        camera.f_19855_ = camera.m_20186_();
        camera.f_19856_ = camera.m_20189_();
        camera.f_19790_ = camera.m_20185_();
        camera.f_19791_ = camera.m_20186_();
        camera.f_19792_ = camera.m_20189_();
        camera.f_19859_ = yaw;
        camera.f_19860_ = pitch;
        camera.m_5616_(yaw);
        if (minecraft.m_91288_() != camera) minecraft.m_91118_(camera);
    }

    /**
     * Appends one line to notes.txt in the output directory, creating it if needed. Write errors
     * are ignored.
     */
    private static void note(String message) {
        try {
            Files.writeString(out.resolve("notes.txt"), message
                    + System.lineSeparator(), StandardOpenOption.CREATE,
                    StandardOpenOption.APPEND);
        } catch (Exception ignored) {
        }
    }

    /**
     * Logs the shot name with the player's position, whether the player is riding, and the client
     * cavalry state. It then saves the main render target as name.png. Screenshot errors are
     * ignored, so a missing image is the only sign of one.
     */
    private static void capture(Minecraft minecraft, String name) {
        if (minecraft.f_91074_ != null) {
            note(String.format("%s player=(%.1f,%.1f,%.1f) riding=%s active=%s",
                    name, minecraft.f_91074_.m_20185_(),
                    minecraft.f_91074_.m_20186_(),
                    minecraft.f_91074_.m_20189_(),
                    minecraft.f_91074_.m_20202_() != null,
                    ClientIronCavalryState.isActive()));
        }
        try (var image = Screenshot.m_92279_(minecraft.m_91385_())) {
            image.m_85066_(out.resolve(name + ".png"));
        } catch (Exception ignored) {
        }
    }

    /**
     * The player's UUID is taken on the client and looked up again on the server thread. If no
     * such player is found, the action is dropped without notice.
     */
    private static void onServer(Minecraft minecraft,
            Consumer<ServerPlayer> action) {
        IntegratedServer server = minecraft.m_91092_();
        if (server == null || minecraft.f_91074_ == null) return;
        java.util.UUID id = minecraft.f_91074_.m_20148_();
        server.execute(() -> {
            ServerPlayer player = server.m_6846_().m_11259_(id);
            if (player != null) action.accept(player);
        });
    }

    /**
     * Enters stage 3 with a 40-tick wait and clears guardHorse so the server tick stops pushing.
     * It returns the view to the player, calls m_7462_ on the client level and shows the saving
     * screen.
     */
    private static void leave(Minecraft minecraft) {
        stage = 3;
        wait = 40;
        guardHorse = null;
        minecraft.m_91118_(minecraft.f_91074_);
        if (minecraft.f_91073_ != null) {
            minecraft.f_91073_.m_7462_();
            minecraft.m_91320_(new GenericDirtMessageScreen(
                    Component.m_237115_("menu.savingLevel")));
        }
    }

    /**
     * Does nothing if no save named WORLD exists. Otherwise it opens the save and calls m_78311_
     * on it, ignoring any error.
     */
    private static void deleteWorld(Minecraft minecraft) {
        LevelStorageSource storage = minecraft.m_91392_();
        if (!storage.m_78255_(WORLD)) return;
        try (LevelStorageSource.LevelStorageAccess access =
                     storage.m_78260_(WORLD)) {
            access.m_78311_();
        } catch (Exception ignored) {
        }
    }
}
