/*
 * Runs an unattended screenshot session when the FW_PROTO_PREVIEW environment variable names an
 * output directory. On the first title screen it builds a list of takes from
 * FW_PROTO_PREVIEW_ONLY, or from a default list, and creates a temporary creative world. A stage
 * machine then advances at the end of each client tick: stage 0 prepares the server level and
 * spawns only the entities the takes need, stage 1 adds an invisible armor stand as the camera,
 * stage 2 films the takes in order, and stage 3 deletes the world. Static fields hold each take's
 * progress, and next resets them between takes. In each take a countdown runs first, then cast
 * starts the move on the server, while aim moves the camera every tick and capture writes PNG
 * frames.
 */
package com.example.mymod.prototype.client;

import com.example.mymod.ModEntityTypes;
import com.example.mymod.kingarmor.boss.NewKingBossEntity;
import com.example.mymod.kingarmor.boss.NewKingEncounterPhase;
import com.example.mymod.kingarmor.boss.NewKingWeapons;
import com.example.mymod.kingarmor.boss.RoyalDuelMove;
import com.example.mymod.networking.UnsettingFrontPacket;
import com.example.mymod.prototype.ProtoArt;
import com.example.mymod.prototype.ProtoBossEntity;
import com.example.mymod.prototype.ProtoChain;
import com.example.mymod.prototype.ProtoCommands;
import com.example.mymod.prototype.usurper.UsurperArt;
import com.example.mymod.prototype.usurper.UsurperCommands;
import com.example.mymod.prototype.usurper.UsurperEntity;
import com.example.mymod.prototype.usurper.client.UsurperCoda;
import com.example.mymod.prototype.usurper.client.UsurperFinale;
import com.example.mymod.prototype.usurper.client.UsurperOpening;
import com.example.mymod.prototype.usurper.client.UsurperPrelude;
import com.example.mymod.prototype.usurper.client.UsurperRewind;
import com.example.mymod.unsetting.client.UnsettingSiegeHud;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.logging.LogUtils;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.screens.GenericDirtMessageScreen;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.monster.Husk;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.GameType;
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

import org.slf4j.Logger;

/**
 * The subscriber is registered for the client side only. All of its state is static, and the
 * started flag stops a second session from starting in the same client process.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
public final class ProtoPreview {
    private static final Logger LOG = LogUtils.getLogger();
    /**
     * Save name of the temporary world. deleteWorld removes any copy left over before the world is
     * created, and removes it again when the session ends.
     */
    private static final String WORLD = "zz_fw_proto_preview";
    /**
     * Entity id used when the camera stand is added to the client level in stage 1.
     */
    private static final int CAMERA_ID = -686860;
    /**
     * Output directory for frames. It stays null until a session starts, and onClientTick ignores
     * every tick while it is null.
     */
    private static Path out;
    /**
     * Set as soon as a session is requested, so later title screen inits never parse the specs
     * again.
     */
    private static boolean started;

    // Usurper takes carry either a scripted move or a fixed divinity; negative
    // divinity values mark the scene kinds (opening, finale, fight, prelude, coda).
    private record Take(List<ProtoArt> arts, String name, String camera, UsurperArt usurper, float divinity) {
        /**
         * Constructor for prototype takes. It sets no usurper art and a divinity of -1, so
         * isUsurper is false and every usurper predicate below returns false.
         */
        Take(final List<ProtoArt> arts, final String name, final String camera) {
            this(arts, name, camera, null, -1F);
        }

        boolean isUsurper() {
            return usurper != null;
        }

        /**
         * True only for fixed-divinity poses built by the "sky" and "look" specs. Those carry NONE
         * art and a divinity of 0 or above, while move takes carry -1 and fail this test.
         */
        boolean look() {
            return isUsurper() && usurper == UsurperArt.NONE && divinity >= 0F;
        }

        boolean opening() {
            return isUsurper() && divinity == -2F;
        }

        boolean finale() {
            return isUsurper() && divinity == -3F;
        }

        boolean scene() {
            return opening() || finale();
        }

        /**
         * Accepts both -5 and -6, so coda takes also count as prelude takes. Stage 0 therefore
         * treats a coda like a prelude: it spawns the king and no usurper. aim also frames a coda
         * with the prelude cameras, and filmUsurper must test coda before prelude.
         */
        boolean prelude() {
            return isUsurper() && (divinity == -5F || divinity == -6F);
        }

        boolean coda() {
            return isUsurper() && divinity == -6F;
        }

        boolean fight() {
            return isUsurper() && divinity == -4F;
        }

        /**
         * Usurper takes are always built with List.of(ProtoArt.NONE), so for them this returns
         * NONE. aim can then call it for every take without special cases.
         */
        ProtoArt art() {
            return arts.get(0);
        }
    }

    /**
     * Filled once, in spec order, by onScreenInit. One spec usually adds several takes, one per
     * camera, and they all share the same name.
     */
    private static final List<Take> TAKES = new ArrayList<>();
    /**
     * Stays at -1 until the first next call selects take 0.
     */
    private static int index = -1;
    /**
     * Countdown in ticks, shared by three stages: 120 before the camera is placed, 40 before each
     * take is cast, and 40 after leave before the world is deleted.
     */
    private static int wait;
    private static int stage;
    /**
     * Counts every tick from the start of the session and is never reset per take. It limits the
     * length of the whole session.
     */
    private static int timeout;
    /**
     * Last frame tick that was captured. Starting at MIN_VALUE ensures the first real tick of a
     * take always differs from it and gets captured.
     */
    private static int lastTick = Integer.MIN_VALUE;
    /**
     * Whether the current take has really begun: a move was seen running, or a scene was started.
     * The end-of-take checks only apply once it is true.
     */
    private static boolean seen;
    /**
     * Chain segment depth last logged for a prototype take. It is compared with the number of arts
     * when the take ends.
     */
    private static int seenDepth;
    private static ArmorStand camera;
    /**
     * Player position when stage 0 runs. The boss point and the mark point are placed 10 and 17
     * blocks along +z from it, so the mark sits 7 blocks past the boss.
     */
    private static Vec3 origin;
    private static Vec3 boss;
    private static Vec3 mark;

    private ProtoPreview() {
    }

    @SubscribeEvent
    public static void onScreenInit(final ScreenEvent.Init.Post event) {
        // Acts only for a TitleScreen, and only once, and only when FW_PROTO_PREVIEW is set to a
        // non-blank value.
        if (started || !(event.getScreen() instanceof TitleScreen)) return;

        final String spec = System.getenv("FW_PROTO_PREVIEW");
        if (spec == null || spec.isBlank()) return;
        started = true;
        out = Path.of(spec);
        final String only = System.getenv("FW_PROTO_PREVIEW_ONLY");
        int chains = 0;
        // Entries are comma-separated and trimmed. Without FW_PROTO_PREVIEW_ONLY, seven prototype
        // names are filmed, two cameras each.
        for (final String part : only == null || only.isBlank()
                ? List.of("orbit", "cross", "suite", "throw", "charge", "stars", "blink")
                : List.of(only.split(","))) {
            final String value = part.trim();
            if (value.startsWith("usurper:")) {
                // Strips the eight-character "usurper:" prefix, leaving the scene keyword or move
                // name.
                final String name = value.substring(8);
                if (name.equals("fight")) {
                    TAKES.add(new Take(List.of(ProtoArt.NONE), "usurper_fight",
                            "wide", UsurperArt.NONE, -4F));
                } else if (name.equals("opening") || name.equals("finale")) {
                    // Opening and finale each add two takes, "player" and "wide", under one name.
                    // The divinity marks them as -2 or -3.
                    for (final String camera : List.of("player", "wide")) {
                        TAKES.add(new Take(List.of(ProtoArt.NONE),
                                "usurper_" + name, camera, UsurperArt.NONE,
                                name.equals("opening") ? -2F : -3F));
                    }
                } else if (name.equals("coda")) {
                    TAKES.add(new Take(List.of(ProtoArt.NONE),
                            "usurper_coda", "player", UsurperArt.NONE, -6F));
                } else if (name.equals("prelude")) {
                    for (final String camera : List.of("player", "wide")) {
                        TAKES.add(new Take(List.of(ProtoArt.NONE),
                                "usurper_prelude", camera,
                                UsurperArt.NONE, -5F));
                    }
                } else if (name.equals("sky")) {
                    // Adds two divinities times two cameras, four takes in all. The names carry
                    // the divinity as a whole percent, e.g. 0.50 gives usurper_sky_d50.
                    for (final float divinity : new float[]{0.50F, 0.95F}) {
                        for (final String camera : List.of("sky", "zenith")) {
                            TAKES.add(new Take(List.of(ProtoArt.NONE),
                                    "usurper_sky_d"
                                            + (int) (divinity * 100F),
                                    camera, UsurperArt.NONE, divinity));
                        }
                    }
                } else if (name.equals("look")) {
                    // Adds three divinities times four cameras, twelve takes, tagged d0, d50 and
                    // d100.
                    for (final float divinity : new float[]{0.0F, 0.50F, 1.0F}) {
                        final String tag = "d" + (int) (divinity * 100F);
                        for (final String camera : List.of("front", "side",
                                "back", "high")) {
                            TAKES.add(new Take(List.of(ProtoArt.NONE),
                                    "usurper_look_" + tag, camera,
                                    UsurperArt.NONE, divinity));
                        }
                    }
                } else {
                    // Any other keyword must name a move. UsurperArt.named returns NONE for an
                    // unknown name, and the exception then aborts parsing.
                    final UsurperArt art = UsurperArt.named(name);
                    if (art == UsurperArt.NONE) {
                        throw new IllegalArgumentException("Invalid usurper preview: " + value);
                    }
                    // FOLLOW swaps in the tracking cameras; POV adds a view
                    // from the player's side of the stage.
                    for (final String camera : "1".equals(System.getenv("FW_PROTO_PREVIEW_FOLLOW"))
                            ? List.of("follow", "chase")
                            : "1".equals(System.getenv("FW_PROTO_PREVIEW_POV"))
                            ? List.of("side", "front", "pov")
                            : List.of("side", "front")) {
                        TAKES.add(new Take(List.of(ProtoArt.NONE),
                                "usurper_" + art.name().toLowerCase(Locale.ROOT),
                                camera, art, -1F));
                    }
                }
            } else {
                // A prototype spec is either one art name or "chain:" followed by names joined
                // with "+". Each name is resolved through ProtoCommands.art.
                final boolean chained = value.startsWith("chain:");
                final List<ProtoArt> arts = Arrays.stream((chained ? value.substring(6) : value).split("\\+"))
                        .map(ProtoCommands::art).toList();
                // Rejects three cases: any part that resolves to NONE, a chain that
                // ProtoChain.valid refuses, and a plain spec with a "+" in it, such as
                // "orbit+cross".
                if (arts.contains(ProtoArt.NONE) || (chained && !ProtoChain.valid(arts))
                        || (!chained && arts.size() != 1)) {
                    throw new IllegalArgumentException("Invalid prototype preview: " + value);
                }
                // Chains are numbered by a pre-increment, so the first chain is named chain1 and
                // the second chain2. A single art uses its lower-case enum name.
                final String name = chained ? "chain" + ++chains : arts.get(0).name().toLowerCase(Locale.ROOT);
                for (final String camera : List.of("side", "front")) {
                    TAKES.add(new Take(arts, name, camera));
                }
            }
        }

        final Minecraft client = Minecraft.m_91087_();
        // Hands the world setup to the client as a task. It creates the output directory, deletes
        // any leftover world, and creates a flat-preset creative world with a fixed seed so
        // terrain repeats between runs. On failure the error is logged.
        client.m_6937_(() -> {
            try {
                Files.createDirectories(out);
                deleteWorld(client);
                final LevelSettings settings = new LevelSettings(WORLD, GameType.CREATIVE, false,
                        Difficulty.NORMAL, true, new GameRules(), WorldDataConfiguration.f_244649_);
                client.m_231466_().m_233157_(WORLD, settings, new WorldOptions(20261029L, false, false),
                        access -> access.m_175515_(Registries.f_256729_)
                                .m_246971_(WorldPresets.f_226438_).m_203334_().m_247748_());
            } catch (final Exception e) {
                LOG.error("Prototype preview failed to create its temporary world", e);
                client.m_91395_();
            }
        });
    }

    @SubscribeEvent
    public static void onClientTick(final TickEvent.ClientTickEvent event) {
        // Works only in the END phase, only while a session exists, and only up to stage 3. Stage
        // 4 ends all work.
        if (event.phase != TickEvent.Phase.END || out == null || stage > 3) return;
        final Minecraft client = Minecraft.m_91087_();
        client.f_91066_.f_92126_ = false;
        // Closes any PauseScreen so filming keeps going when the window loses focus.
        if (client.f_91080_ instanceof PauseScreen) client.m_91152_(null);
        // Forces an exit once the whole session passes 6,000 ticks, about five minutes at 20 ticks
        // per second. Stage 3 itself is exempt, so the shutdown still completes.
        if (++timeout > 6_000 && stage < 3) {
            leave(client);
            return;
        }
        switch (stage) {
            case 0 -> {
                // Waits until the player and the integrated server exist and no screen is open,
                // which means the world has finished loading.
                if (client.f_91074_ == null || client.m_91092_() == null || client.f_91080_ != null) return;
                final IntegratedServer server = client.m_91092_();
                origin = client.f_91074_.m_20182_();
                boss = origin.m_82520_(0, 0, 10);
                mark = origin.m_82520_(0, 0, 17);
                // Night is the default: any value other than "0", including an unset variable,
                // sets the time to 18000. Only "0" sets 6000.
                final boolean night = !"0".equals(System.getenv("FW_PROTO_PREVIEW_NIGHT"));
                server.execute(() -> {
                    final ServerLevel level = server.m_129783_();
                    level.m_46469_().m_46170_(GameRules.f_46140_).m_46246_(false, server);
                    level.m_46469_().m_46170_(GameRules.f_46150_).m_46246_(false, server);
                    level.m_46469_().m_46170_(GameRules.f_46134_).m_46246_(false, server);
                    level.m_8615_(night ? 18_000L : 6_000L);
                    // An invulnerable, unmovable husk stands at the mark as a
                    // stand-in target.
                    final Husk dummy = new Husk(EntityType.f_20458_, level);
                    // The husk stands on the mark with yaw 180, facing back along -z toward the
                    // boss point.
                    dummy.m_7678_(mark.f_82479_, mark.f_82480_, mark.f_82481_, 180, 0);
                    dummy.m_21557_(true);
                    dummy.m_21051_(Attributes.f_22276_).m_22100_(1_000_000);
                    dummy.m_21153_(1_000_000);
                    dummy.m_21051_(Attributes.f_22278_).m_22100_(1.0);
                    dummy.m_21530_();
                    level.m_7967_(dummy);

                    // Spawns only what the takes need. A prototype boss is spawned if any
                    // prototype take exists. A usurper is spawned if any usurper take other than
                    // prelude or coda exists. The new king is spawned for prelude or coda takes.
                    if (TAKES.stream().anyMatch(take -> !take.isUsurper())) {
                        final ProtoBossEntity boss1 = ProtoCommands.spawn(level, boss);
                        // Yaw 0 faces +z, toward the mark.
                        if (boss1 != null) boss1.m_146922_(0);
                    }
                    if (TAKES.stream().anyMatch(take -> take.isUsurper() && !take.prelude())) {
                        UsurperCommands.spawn(level, boss);
                    }
                    if (TAKES.stream().anyMatch(Take::prelude)) {
                        // Prelude takes stage the new king and drop the husk.
                        final NewKingBossEntity king =
                                ModEntityTypes.NEW_KING_BOSS.get().m_20615_(level);
                        // The king replaces the husk, but only if it was created. If m_20615_
                        // returns null, the husk stays as the target.
                        if (king != null) {
                            king.getPersistentData().m_128379_("fw_dev_preview", true);
                            king.configureEquipment();
                            king.setEncounterPhase(NewKingEncounterPhase.LONE_KING);
                            NewKingWeapons.equip(king, RoyalDuelMove.VICTORY);
                            king.m_7678_(boss.f_82479_, boss.f_82480_,
                                    boss.f_82481_, 0F, 0F);
                            king.m_5618_(0F);
                            king.m_5616_(0F);
                            king.m_21557_(true);
                            king.m_146915_(false);
                            king.m_21530_();
                            level.m_7967_(king);
                            dummy.m_146870_();
                        }
                    }
                });
                // Leaves 120 ticks for the server tasks and spawns to reach the client before the
                // camera is placed.
                stage = 1;
                wait = 120;
            }
            case 1 -> {
                if (--wait > 0) return;
                // The camera stand exists only in the client level. It is invisible, has no
                // gravity, and is added under the fixed id.
                camera = new ArmorStand(EntityType.f_20529_, client.f_91073_);
                camera.m_6842_(true);
                camera.m_20242_(true);
                client.f_91073_.m_104627_(CAMERA_ID, camera);
                stage = 2;
                // Selects take 0 and starts its 40-tick countdown. With an empty take list this
                // goes straight to leave.
                next(client);
            }
            case 2 -> {
                final Take take = TAKES.get(index);
                // aim runs on every tick, the countdown included, so the framing is already steady
                // when the move starts.
                aim(client, take);
                if (wait > 0) {
                    // cast fires once, on the tick the countdown reaches zero. Filming begins on
                    // the next tick.
                    if (--wait == 0) cast(client, take);
                    return;
                }
                if (take.isUsurper()) {
                    filmUsurper(client, take);
                    return;
                }
                final ProtoBossEntity boss = find(client);
                if (boss == null) return;
                // A NONE art before seen is set means the cast has not reached the client yet.
                // After seen it means the move or chain has ended. A stop short of the full chain
                // depth is logged as an error.
                if (boss.art() == ProtoArt.NONE) {
                    if (seen) {
                        if (seenDepth != take.arts.size()) LOG.error(
                                "Prototype preview {} {} stopped at segment {}/{}",
                                take.name, take.camera, seenDepth, take.arts.size());
                        next(client);
                    }
                    return;
                }

                seen = true;
                // A change in chain depth marks a new segment, which is logged with the boss's
                // total chain time.
                final int depth = ProtoChain.depth(boss.cast());
                if (depth != seenDepth) {
                    seenDepth = depth;
                    LOG.info("Prototype preview {} {} segment {}: {} at total tick {}",
                            take.name, take.camera, depth, boss.art(),
                            (int) boss.chainTime(0F));
                }
                // Captures one frame per whole chain tick. For example, an orbit side take at tick
                // 12 is saved as orbit_side_012.
                final int tick = (int) Math.floor(boss.chainTime(0F));
                if (tick != lastTick) {
                    lastTick = tick;
                    capture(client, String.format("%s_%s_%03d", take.name, take.camera, tick));
                }
            }
            case 3 -> {
                // Waits the 40 ticks set by leave, then moves to stage 4 so no later tick does
                // anything, and deletes the world.
                if (--wait > 0) return;
                stage = 4;
                deleteWorld(client);
                client.m_91395_();
            }
            default -> {
            }
        }
    }

    // Near-fight takes feed the siege HUD synthetic state when enabled.
    private static final boolean SIEGE_HUD = "1".equals(System.getenv("FW_SIEGE_HUD"));
    // Clash takes move the player in for a hit and number frames sequentially.
    private static final boolean CLASH = "1".equals(System.getenv("FW_PROTO_PREVIEW_CLASH"));
    /**
     * Ensures at most one player hit per take in clash mode. next resets it.
     */
    private static boolean clashed;
    /**
     * Sequential frame counter for clash mode, restarting at 0 for each take.
     */
    private static int clashFrame;
    /**
     * Art seen at the last clash-mode capture. A change of art forces a new frame even when the
     * tick number repeats.
     */
    private static UsurperArt lastArt = UsurperArt.NONE;
    /**
     * Set when FW_PROTO_PREVIEW_FIGHT equals "near". This switches fight takes to nearFight and to
     * the midpoint camera in aim.
     */
    private static final boolean NEAR_FIGHT =
            "near".equals(System.getenv("FW_PROTO_PREVIEW_FIGHT"));

    /**
     * Called once per fight tick after filmUsurper has incremented lastTick, so tick counts up
     * from 1.
     */
    private static void nearFight(final Minecraft client, final IntegratedServer server) {
        final int tick = lastTick;
        // Every 200 ticks, move the player to a new point around the usurper.
        if (tick % 200 == 1) server.execute(() -> {
            final ServerPlayer player = server.m_6846_().m_11314_().isEmpty()
                    ? null : server.m_6846_().m_11314_().get(0);
            final UsurperEntity duelist = server.m_129783_().m_45976_(
                    UsurperEntity.class, new AABB(boss, boss).m_82400_(80)).stream()
                    .findFirst().orElse(null);
            if (player == null || duelist == null) return;
            final double a = tick / 200 * 2.2;
            final double r = 12 + tick / 200 % 3 * 2;
            final Vec3 target = duelist.m_20182_().m_82520_(Math.sin(a) * r, 0, Math.cos(a) * r);
        player.m_8999_(server.m_129783_(), target.f_82479_, duelist.m_20186_(), target.f_82481_, 0, 0);
        });
        // A burst covers ticks 240 to 270 of each 300-tick cycle in steps of 6, such as ticks 540,
        // 546 and so on up to 570.
        final boolean burst = tick % 300 >= 240 && tick % 300 < 276
                && (tick % 300 - 240) % 6 == 0;
        // From tick 201 on, hits land every 20 ticks and on burst ticks. Each hit deals 6 damage,
        // credited to the player if one exists and otherwise from a generic source.
        if (tick > 200 && (tick % 20 == 0 || burst)) server.execute(() -> {
            final ServerPlayer player = server.m_6846_().m_11314_().isEmpty()
                    ? null : server.m_6846_().m_11314_().get(0);
            for (final UsurperEntity duelist : server.m_129783_()
                    .m_45976_(UsurperEntity.class, new AABB(boss, boss).m_82400_(80))) {
                // Clear the hurt cooldown so each periodic hit lands.
                duelist.f_19802_ = 0;
                duelist.m_6469_(player == null ? duelist.m_269291_().m_269264_()
                        : duelist.m_269291_().m_269075_(player), 6F);
            }
        });
        // Synthetic siege front state that advances with the tick.
        if (SIEGE_HUD && client.f_91073_ != null) {
            int husk = -1;
            for (final Entity entity : client.f_91073_.m_104735_())
                if (entity instanceof Husk) { husk = entity.m_19879_(); break; }
            // w climbs one step every 50 ticks and stops at 11. At tick 250, w is 5, so the fields
            // gated on w >= 5 switch on.
            final int w = Math.min(11, tick / 50);
            UnsettingSiegeHud.accept(new UnsettingFrontPacket(
                    w < 4 ? 0 : w < 10 ? 2 : w < 11 ? 4 : 5,
                    tick % 150 < 120 && w < 11 ? husk : -1, tick / 150 % 3 == 0 ? 2 : (tick / 150) % 3 == 1 ? 1 : 0,
                    w, 11, 6 + tick / 7 % 9, 9 - tick / 11 % 6, 120 - tick / 20,
                    80 + tick / 30 % 20, w >= 5, w >= 5 ? 14 : 0, w >= 5 ? 9 : 0, w >= 11));
        }
        // Saves a frame every 5 ticks with four-digit numbering, e.g. usurper_fight_near_0005.
        // After tick 1900 the next take begins.
        if (tick % 5 == 0) capture(client, "usurper_fight_near_" + String.format("%04d", tick));
        if (tick > 1900) {
            LOG.info("Usurper near fight preview finished at {}", tick);
            next(client);
        }
    }

    /**
     * Returns the first UsurperEntity in the client's entity iteration, or null if there is none.
     */
    private static UsurperEntity findUsurper(final Minecraft client) {
        for (final Entity entity : client.f_91073_.m_104735_()) {
            if (entity instanceof UsurperEntity usurper) return usurper;
        }
        return null;
    }

    private static void filmUsurper(final Minecraft client, final Take take) {
        final UsurperEntity usurper = findUsurper(client);
        // Most usurper takes need the usurper on the client. Fight takes manage without it, and
        // prelude and coda takes never spawn one.
        if (usurper == null && !take.fight() && !take.prelude()) return;

        if (take.fight()) {
            final IntegratedServer server = client.m_91092_();
            if (server == null) return;
            // On the first tick, starts the fight on the server for each usurper within 40 blocks
            // of the boss point and zeroes the tick counter. Frames begin on the following tick.
            if (!seen) {
                // Start the fight once, then count ticks from zero.
                server.execute(() -> {
                    for (final UsurperEntity duelist : server.m_129783_()
                            .m_45976_(UsurperEntity.class, new AABB(boss, boss).m_82400_(40)))
                        duelist.startFight();
                });
                seen = true;
                lastTick = 0;
                return;
            }
            lastTick += 1;
            if (NEAR_FIGHT) {
                nearFight(client, server);
                return;
            }
            // After tick 260, damage the usurper every 40 ticks so the fight progresses.
            if (lastTick > 260 && lastTick % 40 == 0) server.execute(() -> {
                for (final UsurperEntity duelist : server.m_129783_()
                        .m_45976_(UsurperEntity.class, new AABB(boss, boss).m_82400_(80)))
                    duelist.m_6469_(duelist.m_269291_().m_269264_(), 40F);
            });
            if (lastTick % 4 == 0) capture(client, String.format("%s_%s_%04d", take.name,
                    take.camera, lastTick));
            // Stop after a fixed length, or once the usurper is gone.
            if (lastTick > 1060 || (lastTick > 300 && usurper == null)) {
                LOG.info("Usurper fight preview finished at {}", lastTick);
                next(client);
            }
            return;
        }

        if (take.coda()) {
            // The coda reports a negative age once it has finished. Frames are taken on even ticks
            // only. lastTick is updated on every tick, so each even tick is saved once.
            if (!seen) { UsurperCoda.start(); seen = true; lastTick = -1; return; }
            final double age = UsurperCoda.age(0F);
            if (age < 0) { LOG.info("Usurper coda finished"); next(client); return; }
            final int tick = (int) Math.floor(age);
            if (tick != lastTick && tick % 2 == 0) capture(client, String.format(
                    "%s_%s_%03d", take.name, take.camera, tick));
            lastTick = tick;
            return;
        }

        if (take.prelude()) {
            if (!seen) { UsurperPrelude.start(boss, mark); seen = true; lastTick = -1; return; }
            final boolean forward = UsurperPrelude.running();
            if (!forward && !UsurperRewind.running()) {
                LOG.info("Usurper prelude {} finished", take.camera);
                next(client);
                return;
            }
            // Rewind ticks are offset by 168 so the frame numbers continue past the forward part.
            // For example, rewind age 10 is saved as frame 178. The take ends when neither part is
            // running.
            final int tick = (int) Math.floor(forward
                    ? UsurperPrelude.age(0F) : 168D + UsurperRewind.age(0F));
            if (tick != lastTick && tick % 2 == 0) capture(client, String.format(
                    "%s_%s_%03d", take.name, take.camera, tick));
            lastTick = tick;
            return;
        }

        if (take.scene()) {
            final boolean finale = take.finale();
            if (!seen) {
                if (finale) {
                    UsurperFinale.start(boss, mark);
                    final IntegratedServer server = client.m_91092_();
                    // The finale holds the server-side usurpers within 40 blocks at 64 blocks
                    // above the boss point. A NaN hover at the end of the scene releases them
                    // again.
                    if (server != null) server.execute(() -> {
                        for (final UsurperEntity duelist : server.m_129783_()
                                .m_45976_(UsurperEntity.class,
                                        new AABB(boss, boss).m_82400_(40)))
                            duelist.setHover(boss.f_82480_ + 64);
                    });
                } else {
                    UsurperOpening.start(boss, mark);
                }
                seen = true;
                lastTick = -1;
                return;
            }
            if (finale ? !UsurperFinale.running() : !UsurperOpening.running()) {
                LOG.info("Usurper scene {} {} finished", take.name, take.camera);
                if (finale) {
                    final IntegratedServer server = client.m_91092_();
                    if (server != null) server.execute(() -> {
                        for (final UsurperEntity duelist : server.m_129783_()
                                .m_45976_(UsurperEntity.class,
                                        new AABB(boss, boss).m_82400_(80)))
                            duelist.setHover(Double.NaN);
                    });
                }
                next(client);
                return;
            }
            final int tick = (int) Math.floor(finale
                    ? UsurperFinale.age(0F) : UsurperOpening.age(0F));
            // From tick 374 of the finale, lower the server-side usurper to the
            // scripted height for the next tick.
            if (finale && tick != lastTick && tick >= 374) {
                final IntegratedServer server = client.m_91092_();
                final int landed = tick;
                if (server != null) server.execute(() -> {
                    for (final UsurperEntity duelist : server.m_129783_()
                            .m_45976_(UsurperEntity.class,
                                    new AABB(boss, boss).m_82377_(40, 120, 40)))
                        duelist.dropTo(boss.f_82480_ + UsurperEntity
                                .finaleHeight(landed + 1));
                });
            }
            if (tick != lastTick && tick % 2 == 0) capture(client, String.format(
                    "%s_%s_%03d", take.name, take.camera, tick));
            lastTick = tick;
            return;
        }

        if (take.look()) {
            // Let the static pose settle for 20 ticks, then take a single frame.
            if (!seen) { seen = true; lastTick = 0; return; }
            // The first tick only marks the take as started. The frame is saved on the tick
            // lastTick reaches 20, always with the suffix _000.
            if (++lastTick < 20) return;
            capture(client, String.format("%s_%s_000", take.name, take.camera));
            next(client);
            return;
        }

        // NONE before seen is set means the cast has not arrived yet. NONE after seen means the
        // move ended. Ending more than two ticks before the art's length is logged as an error,
        // except in clash mode.
        if (usurper.art() == UsurperArt.NONE) {
            if (seen) {
                LOG.info("Usurper preview {} {} finished at tick {}", take.name, take.camera, lastTick);
                if (lastTick < take.usurper.length - 2 && !CLASH)
                    LOG.error("Usurper preview stopped early: {}", take.name);
                next(client);
            }
            return;
        }

        seen = true;
        final int tick = (int) Math.floor(usurper.artTime(0F));

        // Once the move reaches its first beat, put the player three blocks in
        // front of the usurper, facing it, and land one player hit.
        if (CLASH && !clashed && usurper.art() == take.usurper
                && take.usurper.beats.length > 0 && tick >= take.usurper.beats[0] - 1) {
            clashed = true;
            final IntegratedServer server = client.m_91092_();
            if (server != null) server.execute(() -> {
                final ServerPlayer player = server.m_6846_().m_11314_().isEmpty()
                        ? null : server.m_6846_().m_11314_().get(0);
                for (final UsurperEntity duelist : server.m_129783_()
                        .m_45976_(UsurperEntity.class, new AABB(boss, boss).m_82400_(40))) {
                    if (player == null) continue;
                    final double yaw = Math.toRadians(duelist.m_146908_());
                    final Vec3 flank = duelist.m_20182_().m_82520_(
                            -Math.sin(yaw) * 3, 0, Math.cos(yaw) * 3);
                    player.m_8999_(server.m_129783_(), flank.f_82479_, duelist.m_20186_(),
                            flank.f_82481_, duelist.m_146908_() + 180, 0);
                    duelist.f_19802_ = 0;
                    duelist.m_6469_(duelist.m_269291_().m_269075_(player), 6F);
                }
            });
        }

        if (CLASH) {
            // Capture whenever the art tick or the art itself changes.
            if (tick == lastTick && usurper.art() == lastArt) return;
            lastTick = tick; lastArt = usurper.art();
            capture(client, String.format("%s_%s_%03d", take.name, take.camera, clashFrame++));
            return;
        }

        if (tick == lastTick) return;
        lastTick = tick;
        capture(client, String.format("%s_%s_%03d", take.name, take.camera, tick));
    }

    /**
     * Returns the first ProtoBossEntity in the client's entity iteration, or null if there is
     * none.
     */
    private static ProtoBossEntity find(final Minecraft client) {
        for (final Entity entity : client.f_91073_.m_104735_()) {
            if (entity instanceof ProtoBossEntity boss) return boss;
        }
        return null;
    }

    /**
     * Runs once per take, when the countdown ends, for every kind of take. It queues work on the
     * server for the bosses within 40 blocks of the boss point.
     */
    private static void cast(final Minecraft client, final Take take) {
        if (take.isUsurper()) {
            final IntegratedServer server = client.m_91092_();
            if (server == null) return;
            server.execute(() -> {
                for (final UsurperEntity usurper : server.m_129783_()
                        .m_45976_(UsurperEntity.class, new AABB(boss, boss).m_82400_(40))) {
                    // Each listed move starts at a fixed distance back from the mark along -z. For
                    // example, VICTORY starts at mark - 6.5, half a block past the boss point, and
                    // ROYAL_METEOR at mark - 16, 9 blocks short of it. Other arts, NONE included,
                    // start at the boss point.
                    final Vec3 stage = take.usurper == UsurperArt.VICTORY
                            ? mark.m_82520_(0, 0, -6.5)
                            : take.usurper == UsurperArt.CORONA
                            ? mark.m_82520_(0, 0, -14)
                            : take.usurper == UsurperArt.UNFALLEN
                            ? mark.m_82520_(0, 0, -10)
                            : take.usurper == UsurperArt.SUNDIAL
                            ? mark.m_82520_(0, 0, -6)
                            : take.usurper == UsurperArt.SUNFALL3
                            ? mark.m_82520_(0, 0, -10)
                            : take.usurper == UsurperArt.ENDLESS_DAY
                            ? mark.m_82520_(0, 0, -8)
                            : take.usurper == UsurperArt.DESTINY
                            ? mark.m_82520_(0, 0, -6)
                            : take.usurper == UsurperArt.ROYAL_METEOR
                            ? mark.m_82520_(0, 0, -16)
                            : take.usurper == UsurperArt.KINGS_MARCH
                            ? mark.m_82520_(0, 0, -9)
                            : take.usurper == UsurperArt.ROUT
                            ? mark.m_82520_(0, 0, -6)
                            : take.usurper == UsurperArt.SUN_PIERCE
                            ? mark.m_82520_(0, 0, -10)
                            : take.usurper == UsurperArt.NOON_VERDICT
                            ? mark.m_82520_(0, 0, -10)
                            : take.usurper == UsurperArt.HEAVEN_PIERCE
                            ? mark.m_82520_(0, 0, -10)
                            : take.usurper == UsurperArt.DESCENT
                            ? mark.m_82520_(0, 0, -12)
                            : take.usurper == UsurperArt.JUDGMENT_FLURRY
                            ? mark.m_82520_(0, 0, -9)
                            : take.usurper == UsurperArt.WING_RAIN
                            ? mark.m_82520_(0, 0, -12)
                            : take.usurper == UsurperArt.GOD_SWEEP
                            ? mark.m_82520_(0, 0, -10)
                            : take.usurper == UsurperArt.ROYAL_GUARD
                            ? mark.m_82520_(0, 0, -6)
                            : take.usurper == UsurperArt.GUARD_RIPOSTE
                            ? mark.m_82520_(0, 0, -10)
                            : boss;
                    usurper.m_7678_(stage.f_82479_, stage.f_82480_, stage.f_82481_, 0F, 0F);
                    usurper.f_20883_ = 0F;
                    usurper.f_20885_ = 0F;
                    // Look takes use their fixed divinity; move takes use the
                    // move's stage divinity.
                    usurper.setDivinity(take.look() ? take.divinity
                            : take.usurper.stageDivinity());
                    // Sky and zenith takes set the world time to 2500 so the sky is framed at that
                    // time of day.
                    if (take.camera.equals("sky") || take.camera.equals("zenith")) {
                        server.m_129783_().m_8615_(2_500L);
                    }
                    if (!take.look()) usurper.begin(take.usurper, mark);
                }
            });
            return;
        }
        final ProtoArt art = take.art();
        final IntegratedServer server = client.m_91092_();
        if (server == null) return;
        server.execute(() -> {
            for (final ProtoBossEntity entity : server.m_129783_().m_45976_(ProtoBossEntity.class,
                    new AABB(boss, boss).m_82400_(40))) {
                // Suite and blink start slightly further along z.
                final Vec3 stage = art == ProtoArt.SUITE ? boss.m_82520_(0, 0, 1.6)
                        : art == ProtoArt.BLINK ? boss.m_82520_(0, 0, 2) : boss;
                entity.m_7678_(stage.f_82479_, stage.f_82480_ + 1, stage.f_82481_, 0F, 0F);
                // A single art begins at the shared mark. A chain gets its mark from
                // ProtoCommands.mark, with the entity passed as both arguments.
                if (take.arts.size() == 1) entity.begin(art, mark);
                else entity.beginChain(take.arts, ProtoCommands.mark(entity, entity));
            }
        });
    }

    /**
     * Moves to the following take and clears all per-take state, clash fields included, so nothing
     * carries over from the previous take. When no takes remain it calls leave instead of starting
     * a new countdown.
     */
    private static void next(final Minecraft client) {
        index += 1;
        seen = false;
        seenDepth = 0;
        lastTick = Integer.MIN_VALUE;
        clashed = false; clashFrame = 0; lastArt = UsurperArt.NONE;
        if (index >= TAKES.size()) {
            leave(client);
            return;
        }
        wait = 40; // Ticks to wait before casting this take.
    }

    private static void aim(final Minecraft client, final Take take) {
        if (client.f_91074_ == null) return;
        // The HUD is hidden unless the take needs it. It is shown for any coda, for a prelude once
        // its age reaches 102 or the rewind runs, and for finale or fight takes once the finale
        // age reaches 401.
        client.f_91066_.f_92062_ = (!take.finale() && !take.fight()
                || !(UsurperFinale.age(0F) >= 401)) && !take.coda()
                && (!take.prelude() || !(UsurperPrelude.age(0F) >= 102)
                && !UsurperRewind.running());
        client.f_91066_.m_92157_(CameraType.FIRST_PERSON);
        // Chains and the three tall arts get a higher view. Charge and blink are also framed from
        // further away. Usurper takes always use NONE, so both flags are false for them.
        final boolean high = take.arts.size() > 1 || take.art() == ProtoArt.RISING_CROSS
                || take.art() == ProtoArt.STARS || take.art() == ProtoArt.THROW;
        final boolean far = high || take.art() == ProtoArt.CHARGE || take.art() == ProtoArt.BLINK;
        Vec3 lookAt = boss.m_82520_(0, high ? 4.2 : 1.8, high ? 3.5 : 1.0);
        // Default framing for prototypes. Any camera other than "side" uses the front position.
        // For a non-high, non-far side take the eye is at boss + (8.5, 4.6, 0.5), looking at boss
        // + (0, 1.8, 1).
        Vec3 eye = take.camera.equals("side")
                ? boss.m_82520_(far ? 17 : 8.5, high ? 6.5 : 4.6, far ? 3.5 : 0.5)
                : boss.m_82520_(-7, high ? 5 : 3.6, far ? 19 : 9.5);
        if (take.prelude()) {
            // side is toward turned a quarter turn in the horizontal plane. With the mark on +z,
            // toward is (0,0,1) and side is (-1,0,0), so the player eye lands at boss + (-1.6,
            // 2.1, 5.5).
            final Vec3 toward = mark.m_82546_(boss).m_82541_();
            final Vec3 side = new Vec3(-toward.f_82481_, 0, toward.f_82479_);
            if (take.camera.equals("player")) {
                eye = boss.m_82549_(toward.m_82490_(5.5)).m_82549_(side.m_82490_(1.6))
                        .m_82520_(0, 2.1, 0);
                lookAt = boss.m_82549_(toward.m_82490_(1.6)).m_82520_(0, 1.3, 0);
            } else {
                // Wide shot from the side of the boss-to-mark line.
                final Vec3 hinge = boss.m_165921_(mark, 0.4);
                eye = hinge.m_82549_(side.m_82490_(-9)).m_82549_(toward.m_82490_(-1))
                        .m_82520_(0, 2.2, 0);
                lookAt = hinge.m_82520_(0, 1.4, 0);
            }
        } else if (take.fight() && NEAR_FIGHT) {
            // Frame the midpoint between usurper and player from the side.
            final UsurperEntity duelist = findUsurper(client);
            final Vec3 target = duelist == null ? boss : duelist.m_20182_();
            final Vec3 player = client.f_91074_.m_20182_();
            final Vec3 mid = target.m_165921_(player, 0.5);
            // toward is flattened but not normalized, so the camera backs off further as the two
            // separate: 13 blocks plus 0.45 times their distance. If the two stand at the same
            // point, the +x axis is used as the side instead.
            final Vec3 toward = player.m_82546_(target).m_82542_(1, 0, 1);
            final Vec3 side = toward.m_82556_() < 0.0001 ? new Vec3(1, 0, 0)
                    : new Vec3(-toward.f_82481_, 0, toward.f_82479_).m_82541_();
            eye = mid.m_82549_(side.m_82490_(13 + toward.m_82553_() * 0.45)).m_82520_(0, 4.5, 0);
            lookAt = mid.m_82520_(0, 2.6, 0);
            if ("1".equals(System.getenv("FW_PROTO_PREVIEW_FOLLOW"))) {
                // Track the usurper itself from closer in.
                eye = target.m_82549_(side.m_82490_(8.5)).m_82520_(0, 2.8, 0);
                lookAt = target.m_82520_(0, 2.4, 0);
            }
            // Keep the HUD visible for the near fight.
            client.f_91066_.f_92062_ = false;
        } else if (take.fight()) {
            final Vec3 toward = mark.m_82546_(boss).m_82541_();
            final Vec3 side = new Vec3(-toward.f_82481_, 0, toward.f_82479_);
            // Wide shot taken 34 blocks off the line, 10 along it and 10 up, aimed 8 blocks above
            // a point 4 blocks toward the mark.
            lookAt = boss.m_82549_(toward.m_82490_(4)).m_82520_(0, 8, 0);
            eye = boss.m_82549_(side.m_82490_(-34)).m_82549_(toward.m_82490_(10)).m_82520_(0, 10, 0);
        } else if (take.finale()) {
            final UsurperFinale.Layout layout = UsurperFinale.layout(boss, mark);
            final Vec3 toward = mark.m_82546_(boss).m_82541_();
            final Vec3 side = new Vec3(-toward.f_82481_, 0, toward.f_82479_);
            if (take.camera.equals("player")) {
                // The player camera stands 4 blocks past the mark, on the far side from the boss,
                // and looks 60 blocks along the direction UsurperFinale.view gives.
                eye = mark.m_82520_(0, 1.7, 0).m_82549_(toward.m_82490_(4));
                lookAt = eye.m_82549_(UsurperFinale.view(layout, eye).m_82490_(60));
            } else {
                eye = boss.m_82549_(side.m_82490_(-70)).m_82549_(toward.m_82490_(30)).m_82520_(0, 12, 0);
                lookAt = boss.m_82520_(0, 45, 0);
            }
        } else if (take.opening()) {
            final UsurperOpening.Layout layout = UsurperOpening.layout(boss, mark);
            final Vec3 toward = mark.m_82546_(boss).m_82541_();
            final Vec3 side = new Vec3(-toward.f_82481_, 0, toward.f_82479_);
            if (take.camera.equals("player")) {
                // The player camera stands 3 blocks past the mark and keeps the opening's impact
                // point in view.
                eye = mark.m_82520_(0, 1.7, 0).m_82549_(toward.m_82490_(3));
                lookAt = layout.impact();
            } else {
                eye = mark.m_82549_(side.m_82490_(-42)).m_82549_(toward.m_82490_(14)).m_82520_(0, 8, 0);
                lookAt = mark.m_82520_(0, 16, 0);
            }
        } else if (take.isUsurper() && (take.camera.equals("follow") || take.camera.equals("chase"))) {
            // Cameras that track the usurper's position and heading.
            final UsurperEntity usurper = findUsurper(client);
            final Vec3 subject = usurper == null ? boss : usurper.m_20182_();
            final double yaw = Math.toRadians(usurper == null ? 0 : usurper.m_146908_());
            // Forward follows the usurper's yaw. Follow sits 9 blocks to the side and 1.5 ahead.
            // Chase sits 7 behind and 3 aside. Without a usurper both use the boss point and yaw
            // 0.
            final Vec3 forward = new Vec3(-Math.sin(yaw), 0, Math.cos(yaw));
            final Vec3 side = new Vec3(-forward.f_82481_, 0, forward.f_82479_);
            eye = take.camera.equals("follow")
                    ? subject.m_82549_(side.m_82490_(9)).m_82549_(forward.m_82490_(1.5)).m_82520_(0, 3, 0)
                    : subject.m_82549_(forward.m_82490_(-7)).m_82549_(side.m_82490_(3)).m_82520_(0, 4.5, 0);
            lookAt = subject.m_82520_(0, 2.6, 0);
        } else if (take.isUsurper() && take.camera.equals("pov")) {
            // Roughly eye height, five blocks toward the mark, looking back at the usurper.
            final Vec3 toward = mark.m_82546_(boss).m_82542_(1, 0, 1).m_82541_();
            final Vec3 side = new Vec3(-toward.f_82481_, 0, toward.f_82479_);
            eye = boss.m_82549_(toward.m_82490_(5)).m_82549_(side.m_82490_(0.8)).m_82520_(0, 1.62, 0);
            lookAt = boss.m_82549_(toward.m_82490_(1.6)).m_82520_(0, 2.0, 0);
        } else if (take.isUsurper()) {
            final boolean cross = take.usurper == UsurperArt.FALLING_SUN;
            final boolean readable = take.usurper == UsurperArt.CORONA
                    || take.usurper == UsurperArt.UNFALLEN
                    || take.usurper == UsurperArt.DESTINY;
            final boolean heaven = take.usurper == UsurperArt.SUNDIAL
                    || take.usurper == UsurperArt.SUNFALL3
                    || take.usurper == UsurperArt.ENDLESS_DAY;
            final boolean aerial = take.usurper == UsurperArt.ROYAL_METEOR
                    || take.usurper == UsurperArt.SUN_PIERCE
                    || take.usurper == UsurperArt.HEAVEN_PIERCE
                    || take.usurper == UsurperArt.DESCENT
                    || take.usurper == UsurperArt.WING_RAIN
                    || take.usurper == UsurperArt.GOD_SWEEP;
            // The subject depends on the move group. Readable moves sit at mark + (0,2.6,-7),
            // which is boss + (0,2.6,0). Aerial moves sit at boss + (0,3,-1), heaven moves at boss
            // + (0,1,3), and look takes at boss + (0,2.4,0).
            final Vec3 subject = aerial ? mark.m_82520_(0, 3, -8)
                    : heaven ? mark.m_82520_(0, 1, -4) : readable
                    ? mark.m_82520_(0, 2.6, -7)
                    : boss.m_82520_(0, cross ? 4 : 2.4,
                            cross ? 3.5 : take.look() ? 0 : 5);
            lookAt = subject;
            // The grouped moves use only a side eye or a front eye. The back, high, sky and zenith
            // offsets apply only to the remaining moves and the look takes. For example, a front
            // camera on a look take sits at subject + (-1.5, 0.3, 9).
            eye = aerial ? take.camera.equals("side")
                    ? subject.m_82520_(28, 9, 0) : subject.m_82520_(-10, 7, 26)
                    : heaven ? take.camera.equals("side")
                    ? subject.m_82520_(15, 11, -5)
                    : subject.m_82520_(-5, 17, 15)
                    : readable ? take.camera.equals("side")
                    ? subject.m_82520_(11, 2.2, -1)
                    : subject.m_82520_(-5, 3, -12)
                    : take.camera.equals("side")
                    ? subject.m_82520_(cross ? 13 : 9, 1, 0)
                    : take.camera.equals("back") ? subject.m_82520_(0, 0.5, -9)
                    : take.camera.equals("high") ? subject.m_82520_(-5, 6, 6)
                    : take.camera.equals("sky") || take.camera.equals("zenith")
                    ? subject.m_82520_(-4, 0, 12)
                    : subject.m_82520_(cross ? -6 : -1.5,
                            cross ? 1.5 : 0.3, cross ? 12 : 9);
        }
        if (take.camera.equals("sky") || take.camera.equals("zenith")) {
            // Sky looks along the celestial angle; zenith looks almost straight up.
            final double angle = client.f_91073_.m_46942_(0F) * Math.PI * 2;
            final Vec3 overhead = new Vec3(-Math.sin(angle), Math.cos(angle), 0);
            lookAt = take.camera.equals("sky")
                    ? eye.m_82549_(overhead.m_82490_(40))
                    : eye.m_82520_(0.3, 40, 8);
        }
        final Vec3 view = lookAt.m_82546_(eye);
        // Minecraft yaw is 0 when facing +z: a view of (0,0,1) gives 0 and a view of (1,0,0) gives
        // -90. Pitch is negative when looking up.
        final float yaw = (float) Math.toDegrees(Math.atan2(-view.f_82479_, view.f_82481_));
        final float pitch = (float) -Math.toDegrees(Math.atan2(view.f_82480_, Math.sqrt(view.f_82479_ * view.f_82479_ + view.f_82481_ * view.f_82481_)));
        camera.m_7678_(eye.f_82479_, eye.f_82480_ - camera.m_20192_(), eye.f_82481_, yaw, pitch);
        // The extra position and angle fields are set to the same pose, so the stand holds exactly
        // this view instead of carrying over its previous one.
        camera.f_19854_ = camera.m_20185_();
        camera.f_19855_ = camera.m_20186_();
        camera.f_19856_ = camera.m_20189_();
        camera.f_19790_ = camera.m_20185_();
        camera.f_19791_ = camera.m_20186_();
        camera.f_19792_ = camera.m_20189_();
        camera.f_19859_ = yaw;
        camera.f_19860_ = pitch;
        camera.m_5616_(yaw);
        if (client.m_91288_() != camera) client.m_91118_(camera);
    }

    private static void capture(final Minecraft client, final String name) {
        // Saves the current frame as name.png in the output directory. The image is closed by the
        // try block, and any failure is only logged, so filming goes on.
        try (NativeImage image = Screenshot.m_92279_(client.m_91385_())) {
            image.m_85066_(out.resolve(name + ".png"));
        } catch (final Exception e) {
            LOG.error("Prototype preview could not save {}", name, e);
        }
    }

    /**
     * Moves to stage 3 with a 40-tick wait, puts the view back on the player and shows the HUD
     * again. When a level is loaded it then shows the saving-level screen.
     */
    private static void leave(final Minecraft client) {
        stage = 3;
        wait = 40;
        client.m_91118_(client.f_91074_);
        client.f_91066_.f_92062_ = false;
        if (client.f_91073_ != null) {
            client.f_91073_.m_7462_();
            client.m_91320_(new GenericDirtMessageScreen(Component.m_237115_("menu.savingLevel")));
        }
    }

    /**
     * Removes the temporary save only if it exists. Any error during removal is swallowed, so both
     * setup and shutdown continue.
     */
    private static void deleteWorld(final Minecraft client) {
        final LevelStorageSource storage = client.m_91392_();
        if (!storage.m_78255_(WORLD)) return;
        try (LevelStorageSource.LevelStorageAccess access = storage.m_78260_(WORLD)) {
            access.m_78311_();
        } catch (final Exception ignored) {
            // Failures to delete the temporary world are ignored.
        }
    }
}
