package com.example.mymod.title.client;

import com.example.mymod.title.AuthorRevision;
import com.example.mymod.title.AuthorTitleStyle;
import com.mojang.authlib.GameProfile;
import com.mojang.logging.LogUtils;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.screens.GenericDirtMessageScreen;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.player.RemotePlayer;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.LevelSettings;
import net.minecraft.world.level.WorldDataConfiguration;
import net.minecraft.world.level.levelgen.WorldOptions;
import net.minecraft.world.level.levelgen.presets.WorldPresets;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.slf4j.Logger;

@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
public final class AuthorTitlePreview {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final String ENV = "FW_AUTHOR_TITLE_PREVIEW";
    private static final String WORLD = "zz_fw_author_preview";
    /**
     * Fixed ids passed to the level with standIn and camera, one for each entity.
     */
    private static final int STAND_IN = -555;
    private static final int CAMERA = -556;
    private static Path out;
    private static boolean started;
    /**
     * stage runs from 0 to 4, wait counts ticks down within a step, and timeout counts every
     * handled tick from the start of the run.
     */
    private static int stage, wait, timeout;
    private static RemotePlayer standIn;
    private static ArmorStand camera;
    private static double seenAt = -1D;
    /**
     * One flag per finished capture step, each checked before the next so that every frame is
     * taken once; wide switches place to the farther camera offset.
     */
    private static boolean shotWriting, shotRest, shotStruck, shotRewrite, shotChat, wide;
    private static int ringShots;

    private AuthorTitlePreview() {
    }

    @SubscribeEvent
    public static void onNameFormat(PlayerEvent.NameFormat format) {
        if (out != null && format.getEntity() == standIn)
            format.setDisplayname(AuthorTitleStyle.decorate(
                            Component.m_237115_("title.fantasyweapons.author.name"))
                    .m_130946_(" ").m_7220_(format.getDisplayname()));
    }

    @SubscribeEvent
    public static void onScreenInit(ScreenEvent.Init.Post post) {
        // started makes this a one-shot, so any later TitleScreen init does nothing.
        if (started || !(post.getScreen() instanceof TitleScreen)) return;
        String dir = System.getenv(ENV);
        if (dir == null || dir.isBlank()) return;
        started = true;
        out = Path.of(dir);
        var minecraft = Minecraft.m_91087_();
        minecraft.m_6937_(() -> {
            try {
                Files.createDirectories(out);
                // Any world of the same name left from an earlier run is removed first, and the
                // new world uses a fixed seed, so every run starts from the same terrain.
                deleteWorld(minecraft);
                var settings = new LevelSettings(WORLD, GameType.CREATIVE, false,
                        Difficulty.PEACEFUL, true, new GameRules(),
                        WorldDataConfiguration.f_244649_);
                minecraft.m_231466_().m_233157_(WORLD, settings,
                        new WorldOptions(20261001L, false, false),
                        access -> access.m_175515_(Registries.f_256729_)
                                .m_246971_(WorldPresets.f_226438_).m_203334_().m_247748_());
            } catch (Exception e) {
                // On failure the run logs the error and calls m_91395_ rather than leaving the
                // client waiting.
                LOGGER.error("Author title preview could not create its world", e);
                minecraft.m_91395_();
            }
        });
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Ticks are handled only in the END phase, while a run is active and until stage 4, which
        // the teardown sets.
        if (event.phase != TickEvent.Phase.END || out == null || stage > 3) return;
        var minecraft = Minecraft.m_91087_();
        minecraft.f_91066_.f_92126_ = false;
        // Stage 0 waits for f_91080_ to be null, so a PauseScreen is cleared every tick rather
        // than holding up the run.
        if (minecraft.f_91080_ instanceof PauseScreen) minecraft.m_91152_(null);
        // timeout is never reset, so 3000 handled ticks in stages 0 to 2 abandon the run through
        // leave; stage 3 is exempt so the teardown is not cut short.
        if (++timeout > 3000 && stage < 3) {
            LOGGER.error("Author title preview timed out");
            leave(minecraft);
            return;
        }
        switch (stage) {
            case 0 -> {
                if (minecraft.f_91074_ == null || minecraft.f_91073_ == null
                        || minecraft.f_91080_ != null) return;
                minecraft.m_91268_().m_166447_(1600, 900);
                // m_8615_(6000L) is sent to m_91092_ only when it is present, and the run then
                // waits 40 ticks before spawning anything.
                if (minecraft.m_91092_() != null)
                    minecraft.m_91092_().execute(() -> minecraft.m_91092_()
                            .m_129783_().m_8615_(6000L));
                stage = 1;
                wait = 40;
            }
            case 1 -> {
                if (--wait > 0) return;
                standIn = new RemotePlayer(minecraft.f_91073_, new GameProfile(
                        UUID.fromString("0f000000-0000-4000-8000-00000000a0a0"), "Dev"));
                var target = minecraft.f_91074_.m_20182_().m_82520_(0D, 0D, 3.2D);
                standIn.m_7678_(target.f_82479_, target.f_82480_, target.f_82481_, 180F, 0F);
                standIn.m_5616_(180F);
                standIn.f_20883_ = 180F;
                minecraft.f_91073_.m_104630_(STAND_IN, standIn);
                camera = new ArmorStand(EntityType.f_20529_, minecraft.f_91073_);
                camera.m_6842_(true);
                camera.m_20242_(true);
                minecraft.f_91073_.m_104627_(CAMERA, camera);
                minecraft.f_91066_.f_92062_ = false;
                minecraft.f_91066_.m_92157_(CameraType.FIRST_PERSON);
                place(minecraft);
                seenAt = now(minecraft);
                stage = 2;
            }
            case 2 -> {
                place(minecraft);
                double elapsed = now(minecraft) - seenAt;
                // position within the 16-second revision cycle, offset by the stand-in's id
                double cycle = ((now(minecraft)
                        + (standIn == null ? 0 : standIn.m_19879_() % 7) * 2.3D) % 16D + 16D) % 16D;
                if (!shotWriting && elapsed > 0.7D) {
                    capture(minecraft, "a_writing");
                    shotWriting = true;
                } else if (!shotRest && elapsed > 3D && cycle > 2D && cycle < 8D) {
                    capture(minecraft, "b_rest");
                    shotRest = true;
                } else if (shotRest && !shotStruck && cycle > 9.55D && cycle < 9.8D) {
                    capture(minecraft, "c_struck");
                    shotStruck = true;
                } else if (shotStruck && !shotRewrite && cycle > 10.35D && cycle < 10.6D) {
                    capture(minecraft, "d_rewrite");
                    shotRewrite = true;
                } else if (shotRewrite && !shotChat) {
                    minecraft.f_91065_.m_93076_().m_93785_(Component.m_237110_(
                            "message.fantasyweapons.title.unlocked",
                            AuthorTitleStyle.decorate(Component.m_237115_(
                                    "title.fantasyweapons.author.name"))));
                    minecraft.f_91065_.m_93076_().m_93785_(Component.m_237113_("<")
                            .m_7220_(standIn.m_5446_()).m_130946_("> 錯誤：已修正。"));
                    shotChat = true;
                    wait = 10;
                } else if (shotChat && ringShots == 0) {
                    if (--wait <= 0) {
                        capture(minecraft, "e_chat");
                        // After e_chat, m_93795_(false) is called, wide is switched on and the
                        // ring series starts 20 ticks later.
                        minecraft.f_91065_.m_93076_().m_93795_(false);
                        wide = true;
                        ringShots = 1;
                        wait = 20;
                    }
                } else if (ringShots > 0 && ringShots <= 6) {
                    if (--wait <= 0) {
                        capture(minecraft, "f_ring_" + ringShots);
                        ringShots++;
                        wait = 4;
                    }
                } else if (ringShots == 7 && cycle > 9.25D && cycle < 9.45D) {
                    capture(minecraft, "g_revision_stroke");
                    ringShots = 8;
                } else if (ringShots == 8 && cycle > 9.9D && cycle < 10.1D) {
                    capture(minecraft, "h_revision_red");
                    ringShots = 9;
                } else if (ringShots == 9 && cycle > 11.5D && cycle < 11.7D) {
                    capture(minecraft, "i_revision_after");
                    // The last frame ends the run by moving to stage 3.
                    leave(minecraft);
                }
            }
            case 3 -> {
                // Waits 40 ticks after leave, then sets stage 4 so no further ticks are handled,
                // deletes the world and calls m_91395_.
                if (--wait > 0) return;
                stage = 4;
                deleteWorld(minecraft);
                LOGGER.info("Author title preview done: {}", out.toAbsolutePath());
                minecraft.m_91395_();
            }
            default -> {
            }
        }
    }

    private static void place(Minecraft minecraft) {
        if (standIn == null || camera == null) return;
        var look = standIn.m_20182_().m_82520_(0D, wide ? 1.25D : 2.05D, 0D);
        var position = standIn.m_20182_().m_82520_(wide ? 1.9D : 0.6D,
                wide ? 1.75D : 2.1D, wide ? -2.9D : -2.4D);
        var look2 = look.m_82546_(position);
        float yaw = (float) Math.toDegrees(Math.atan2(-look2.f_82479_, look2.f_82481_));
        float pitch = (float) -Math.toDegrees(Math.atan2(look2.f_82480_,
                Math.sqrt(look2.f_82479_ * look2.f_82479_ + look2.f_82481_ * look2.f_82481_)));
        camera.m_7678_(position.f_82479_, position.f_82480_ - camera.m_20192_(),
                position.f_82481_, yaw, pitch);
        // Each pair of f_ fields is given the same current coordinate, and the two rotation fields
        // get the same yaw and pitch.
        camera.f_19854_ = camera.f_19790_ = camera.m_20185_();
        camera.f_19855_ = camera.f_19791_ = camera.m_20186_();
        camera.f_19856_ = camera.f_19792_ = camera.m_20189_();
        camera.f_19859_ = yaw;
        camera.f_19860_ = pitch;
        camera.m_5616_(yaw);
        // m_91118_ is called only when the camera is not already set; leave later sets it back to
        // f_91074_.
        if (minecraft.m_91288_() != camera) minecraft.m_91118_(camera);
    }

    /**
     * Adds m_91296_() to the m_46467_() count and divides by 20 to get seconds, so 130 and 0.5
     * give 6.525; the result is 0 when there is no level.
     */
    private static double now(Minecraft minecraft) {
        return minecraft.f_91073_ == null ? 0D
                : ((double) minecraft.f_91073_.m_46467_() + minecraft.m_91296_()) / 20D;
    }

    /**
     * Logs AuthorRevision.at for the elapsed time and for the same id offset that cycle uses, here
     * not wrapped to 16, then writes name.png into out. A failed write is only logged, so the
     * caller still marks its step done and the run goes on.
     */
    private static void capture(Minecraft minecraft, String name) {
        double revisionTime = now(minecraft)
                + (standIn == null ? 0 : standIn.m_19879_() % 7) * 2.3D;
        LOGGER.info("Author title preview frame {}: {} (id {})", name,
                AuthorRevision.at(now(minecraft) - seenAt, revisionTime),
                standIn == null ? 0 : standIn.m_19879_());
        try (var image = Screenshot.m_92279_(minecraft.m_91385_())) {
            image.m_85066_(out.resolve(name + ".png"));
            LOGGER.info("Author title preview captured {}", name);
        } catch (Exception e) {
            LOGGER.error("Author title preview capture failed: {}", name, e);
        }
    }

    /**
     * Stage 3 is set first so capturing stops at once; the m_7462_ call and the saving screen
     * happen only when a level exists.
     */
    private static void leave(Minecraft minecraft) {
        stage = 3;
        wait = 40;
        minecraft.m_91118_(minecraft.f_91074_);
        if (minecraft.f_91073_ != null) {
            minecraft.f_91073_.m_7462_();
            minecraft.m_91320_(new GenericDirtMessageScreen(
                    Component.m_237115_("menu.savingLevel")));
        }
    }

    /**
     * Does nothing when m_78255_ reports no world named WORLD; otherwise the access is closed by
     * try-with-resources, and errors are logged as warnings without stopping the caller.
     */
    private static void deleteWorld(Minecraft minecraft) {
        var source = minecraft.m_91392_();
        if (!source.m_78255_(WORLD)) return;
        try (var access = source.m_78260_(WORLD)) {
            access.m_78311_();
        } catch (Exception e) {
            LOGGER.warn("Author title preview could not delete {}", WORLD, e);
        }
    }
}
