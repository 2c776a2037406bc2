/*
 * Runs an unattended Godform HUD capture, but only when the FW_GODFORM_HUD_PREVIEW environment
 * variable holds a non-blank path. The first title-screen init creates that directory and a fresh
 * peaceful survival world. From then on, a client tick handler walks a numbered step machine: it
 * equips four armor pieces through the integrated server, switches GodformHud.previewPath, sets
 * health and effects, and writes PNG screenshots when the GUI tick counter reaches chosen frames
 * of a 120-tick cycle. The static fields carry this state between events. After the last step or a
 * timeout, the world is deleted and mc.m_91395_() is called.
 */
package com.example.mymod.Divine;

import com.example.mymod.MyMod;
import com.mojang.logging.LogUtils;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.screens.GenericDirtMessageScreen;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Difficulty;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.LevelSettings;
import net.minecraft.world.level.WorldDataConfiguration;
import net.minecraft.world.level.levelgen.WorldOptions;
import net.minecraft.world.level.levelgen.presets.WorldPresets;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.slf4j.Logger;

/** Captures Godform HUD screenshots in a throwaway world when FW_GODFORM_HUD_PREVIEW names an output directory. */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
public final class GodformHudPreview {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final String ENV = "FW_GODFORM_HUD_PREVIEW";
    /**
     * The world name is fixed, so a world left by an earlier run is found and deleted before
     * creation, and again when the run ends.
     */
    private static final String WORLD = "zz_fw_godform_hud_preview";
    /**
     * Stays null unless the variable was set, which keeps onClientTick idle.
     */
    private static Path out;
    /**
     * Set once, so the world is created only on the first title-screen init and not each time that
     * screen is rebuilt.
     */
    private static boolean started;
    /**
     * step indexes the switch in onClientTick and is -1 once finished; wait counts ticks before
     * the current step may run; timeout counts every active tick.
     */
    private static int step, wait, timeout;

    private GodformHudPreview() {}

    @SubscribeEvent
    public static void onScreenInit(ScreenEvent.Init.Post event) {
        if (started || !(event.getScreen() instanceof TitleScreen)) return;
        String path = System.getenv(ENV);
        if (path == null || path.isBlank()) return;
        started = true;
        out = Path.of(path);
        Minecraft mc = Minecraft.m_91087_();
        // World setup is handed to mc.m_6937_ rather than run inside the screen event; any
        // exception is logged and followed by mc.m_91395_().
        mc.m_6937_(() -> {
            try {
                Files.createDirectories(out);
                // Removing a leftover world first lets the same name be reused.
                deleteWorld(mc);
                LevelSettings settings = new LevelSettings(WORLD, GameType.SURVIVAL, false,
                        Difficulty.PEACEFUL, true, new GameRules(), WorldDataConfiguration.f_244649_);
                mc.m_231466_().m_233157_(WORLD, settings,
                        new WorldOptions(20261001L, false, false),
                        access -> access.m_175515_(Registries.f_256729_)
                                .m_246971_(WorldPresets.f_226438_).m_203334_()
                                .m_247748_());
            } catch (Exception e) {
                LOGGER.error("Godform HUD preview could not create its world", e);
                mc.m_91395_();
            }
        });
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // out == null means no run was requested and step < 0 means leave already ran, so either
        // keeps this handler idle; only the END phase counts.
        if (event.phase != TickEvent.Phase.END || out == null || step < 0) return;
        Minecraft mc = Minecraft.m_91087_();
        mc.f_91066_.f_92126_ = false;
        // Step 0 waits until no screen is open, so a pause screen is dismissed every tick instead
        // of stalling the sequence.
        if (mc.f_91080_ instanceof PauseScreen) mc.m_91152_(null);
        // 1800 active ticks, about 90 seconds at 20 ticks per second, bound the whole run even if
        // a frame condition never matches.
        if (++timeout > 30 * 60) {
            LOGGER.error("Godform HUD preview timed out");
            leave(mc);
            return;
        }
        // After next(n), the following n-1 ticks return here and the nth tick runs the new step;
        // when wait is already 0, the decrement gives -1 and the step runs at once.
        if (--wait > 0) return;
        // Position within a 120-tick cycle of the GUI tick counter; capture steps return until it
        // hits a set value, e.g. step 2 shoots only when f is 12, so each path is captured at the
        // same point of the cycle.
        int f = mc.f_91065_.m_93079_() % 120;
        switch (step) {
            case 0 -> {
                // Waits for a player, a level and no open screen, so the armor is only sent once
                // the world is actually joined.
                if (mc.f_91074_ == null || mc.f_91073_ == null || mc.f_91080_ != null) return;
                // A fixed 1600 by 900 size so every capture shares the same dimensions.
                mc.m_91268_().m_166447_(1600, 900);
                onServer(mc, p -> {
                    p.m_8061_(EquipmentSlot.HEAD, new ItemStack(MyMod.WATCHER_HELMET.get()));
                    p.m_8061_(EquipmentSlot.CHEST, new ItemStack(MyMod.AZURE_COMMAND_CHESTPLATE.get()));
                    p.m_8061_(EquipmentSlot.LEGS, new ItemStack(MyMod.WHITE_ASH.get()));
                    p.m_8061_(EquipmentSlot.FEET, new ItemStack(MyMod.DIVINE_BOOTS.get()));
                    p.m_146926_(60F);
                });
                // The 40 ticks give the queued server task time to run and its result time to show
                // before the first capture.
                next(40);
            }
            case 1, 3, 5, 7 -> {
                // Odd steps pick the path: steps 1, 3, 5 and 7 give (step + 1) / 2 = 1, 2, 3 and
                // 4.
                GodformHud.previewPath = (step + 1) / 2;
                next(10);
            }
            case 2, 4, 6, 8 -> {
                // Even steps capture the path chosen one step earlier, e.g. step 4 writes
                // path2_sheen at frame 12.
                if (f != 12) return;
                shoot(mc, "path" + (step / 2) + "_sheen");
                next(4);
            }
            case 9 -> {
                // Path 4 is still selected here, so this captures its idle frame; it then switches
                // to path 2 and sets health to 4 for the low-health shot.
                if (f != 70) return;
                shoot(mc, "path4_idle");
                GodformHud.previewPath = 2;
                onServer(mc, p -> p.m_21153_(4));
                next(6);
            }
            case 10 -> {
                if (f != 10) return;
                shoot(mc, "low_health_sheen");
                // After the low-health capture, health goes up to 9; step 11 runs three ticks
                // later with no frame check and captures it as healed.
                onServer(mc, p -> p.m_21153_(9));
                next(3);
            }
            case 11 -> {
                shoot(mc, "healed");
                // Restores health to the m_21233_ value and adds two 600-tick effects at amplifier
                // 1, which step 12 captures at frame 16 as absorb_regen.
                onServer(mc, p -> {
                    p.m_21153_(p.m_21233_());
                    p.m_7292_(new MobEffectInstance(MobEffects.f_19617_, 600, 1));
                    p.m_7292_(new MobEffectInstance(MobEffects.f_19605_, 600, 1));
                });
                next(10);
            }
            case 12 -> {
                if (f != 16) return;
                shoot(mc, "absorb_regen");
                next(4);
            }
            // Step 13 and beyond end the run.
            default -> leave(mc);
        }
    }

    /**
     * Arms the delay for the step it advances to; each case except default calls this once.
     */
    private static void next(int tickWait) {
        wait = tickWait;
        step++;
    }

    private static void shoot(Minecraft mc, String name) {
        // The image is closed by try-with-resources, and a failed capture is only logged, so the
        // sequence continues with one PNG missing.
        try (var image = Screenshot.m_92279_(mc.m_91385_())) {
            image.m_85066_(out.resolve(name + ".png"));
            LOGGER.info("Godform HUD preview captured {}", name);
        } catch (Exception e) {
            LOGGER.error("Godform HUD preview capture failed: {}", name, e);
        }
    }

    private static void onServer(Minecraft mc, Consumer<ServerPlayer> task) {
        // Needs an integrated server in this process and a local player; otherwise the task is
        // dropped without a log.
        var server = mc.m_91092_();
        if (server == null || mc.f_91074_ == null) return;
        // The server-side player is looked up by the client player's UUID, and the task runs later
        // on the server thread, which is why steps that call this leave a wait before capturing.
        UUID id = mc.f_91074_.m_20148_();
        server.execute(() -> {
            var p = server.m_6846_().m_11259_(id);
            if (p != null) task.accept(p);
        });
    }

    private static void leave(Minecraft mc) {
        // Setting step first makes every later tick return early, including while saving.
        step = -1;
        // Only when a level is loaded does this call m_7462_ on it and show a saving-level screen
        // before the world files are deleted.
        if (mc.f_91073_ != null) {
            mc.f_91073_.m_7462_();
            mc.m_91320_(new GenericDirtMessageScreen(Component.m_237115_("menu.savingLevel")));
        }
        deleteWorld(mc);
        // out is non-null here because onClientTick only proceeds with it set.
        LOGGER.info("Godform HUD preview done: {}", out.toAbsolutePath());
        mc.m_91395_();
    }

    private static void deleteWorld(Minecraft mc) {
        var source = mc.m_91392_();
        // Does nothing when the level source reports no world by this name; the access is closed
        // even if m_78311_ throws, and failures are only logged as warnings.
        if (!source.m_78255_(WORLD)) return;
        try (var access = source.m_78260_(WORLD)) {
            access.m_78311_();
        } catch (Exception e) {
            LOGGER.warn("Godform HUD preview could not delete {}", WORLD, e);
        }
    }
}
