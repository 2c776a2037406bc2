/*
 * Runs a scripted, screenshot-producing preview of the paladin feature, and only when the
 * FW_PALADIN_PREVIEW environment variable names an output directory. On the first title screen it
 * deletes and recreates a dedicated world. onClientTick then advances a stage machine: prepare the
 * player on the server, add an invisible armor stand as a camera, play the step list, and finally
 * leave and delete the world. Each Step queues an optional server action through onServer, is
 * framed every tick by frame, and after its delay may save a PNG named after its shot. All state
 * is static and shared by the two event handlers, and started is never cleared, so a run starts
 * only once per client session.
 */
package com.example.mymod.Paladin.client;

import com.example.mymod.MyMod;
import com.example.mymod.Paladin.PaladinHandler;
import com.example.mymod.playerdata.PlayerData;
import com.example.mymod.playerdata.PlayerDataAccess;
import com.mojang.blaze3d.platform.NativeImage;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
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
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.LevelSettings;
import net.minecraft.world.level.WorldDataConfiguration;
import net.minecraft.world.level.levelgen.WorldOptions;
import net.minecraft.world.level.levelgen.presets.WorldPresets;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * 圣剑预览助手：仅当环境变量 FW_PALADIN_PREVIEW=<输出目录> 存在时生效。
 * 在标题界面删除旧的专用世界并新建一个，按脚本步骤切换镜头、
 * 给玩家换物品/生命/护盾，并逐帧截图到输出目录。
 * 不设环境变量时整段是 no-op。
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
public final class PaladinPreview {

    /**
     * Read only when a title screen finishes initialising; if it is unset or blank, the whole
     * class stays inactive.
     */
    private static final String ENV = "FW_PALADIN_PREVIEW";
    /**
     * Save folder name used for both creation and deletion, so any existing save with this name is
     * removed at the start and again at the end.
     */
    private static final String WORLD = "zz_fw_paladin_preview";
    /**
     * Fixed entity id passed with the camera stand when stage 1 adds it to the client level.
     */
    private static final int CAMERA_ID = -575758;

    /**
     * Stays null until onScreenInit starts a run, and onClientTick returns early while it is null.
     */
    private static Path out;
    private static boolean started;
    /**
     * Built once in onScreenInit; index walks it from 0 to its size.
     */
    private static List<Step> steps;

    /** server 在步骤开始时于服务端执行；shot 在等待 delay 个 tick 后截图。 */
    private record Step(@Nullable String shot, @Nullable Vec3 camera, @Nullable Vec3 target,
                        @Nullable Consumer<ServerPlayer> server, int delay) {
    }

    /**
     * Starts at -1 so that the first next() call selects step 0.
     */
    private static int index = -1;
    /**
     * Ticks left before the current step captures or stage 3 finishes; it is decremented before
     * the test, so a wait of 3 acts on the third tick.
     */
    private static int wait;
    private static int stage; // 0 进世界 1 放镜头 2 播片 3 收尾 4 完成
    /**
     * Counts every END-phase tick once out is set, including ticks spent loading the world; stages
     * 0–2 give up after 4800 ticks.
     */
    private static int timeout;
    /**
     * Created in stage 1 and reused by frame for every step that has a camera offset.
     */
    private static ArmorStand camera;

    private PaladinPreview() {
    }

    /** 预览脚本：镜头位置相对玩家，无镜头时为第一人称。 */
    private static List<Step> steps() {
        // Camera and target offsets are added to the player's position in frame, and frame pins
        // the player's yaw to 0, so each offset gives the same framing wherever the player stands.
        Vec3 look = new Vec3(0.0, 0.9, 0.0);

        Vec3 front = new Vec3(2.0, 2.0, 4.4);
        Vec3 side = new Vec3(4.6, 1.3, 0.8);
        Vec3 top = new Vec3(2.2, 5.2, 2.6);
        Vec3 low = new Vec3(1.4, 0.5, 3.0);
        Vec3 near = new Vec3(0.9, 1.5, 2.3);
        List<Step> s = new ArrayList<>();

        // 0 激活献身
        s.add(new Step(null, null, null, PaladinHandler::activateSacrifice, 4));

        // 00 第一人称手持
        s.add(new Step("00_draw_a", null, null, null, 3));
        // Delays count from a step's start to its screenshot, and each capture starts the next
        // step, so shots a–e land 3, 7, 11, 16 and 46 ticks after 00_draw_a begins.
        s.add(new Step("00_draw_b", null, null, null, 4));
        s.add(new Step("00_draw_c", null, null, null, 4));
        s.add(new Step("00_draw_d", null, null, null, 5));
        s.add(new Step("00_draw_e", null, null, null, 30));

        // 00b 临时清空护甲槽 2 截图，再放回
        s.add(new Step(null, null, null, p -> p.m_150109_().f_35975_.set(2, ItemStack.f_41583_), 4));
        // Taken between the removal and the restore; the restore puts back the same item that
        // stage 0 placed in slot 2.
        s.add(new Step("00_no_armor", null, null, null, 2));
        s.add(new Step(null, null, null, p -> p.m_150109_().f_35975_.set(2, new ItemStack(Items.f_42469_)), 4));

        // 01 宣誓：远景
        s.add(new Step("01_vow_a", front, look, null, 1));
        s.add(new Step("01_vow_b", front, look, null, 4));
        s.add(new Step("01_vow_c", front, look, null, 10));

        // 02 侧面与近景
        s.add(new Step("02_vow_side", side, look, null, 4));
        s.add(new Step("02_vow_close", near, new Vec3(0.5, 1.0, 0.0), null, 4));

        // 03 宣誓后 HUD
        s.add(new Step("03_vow_hud", null, null, null, 6));

        // 03b 不同最大生命与吸收值下的 HUD
        s.add(new Step(null, null, null, health(10, 0), 4));
        s.add(new Step("03b_hud_hp10", null, null, null, 2));
        s.add(new Step(null, null, null, health(40, 0), 4));
        s.add(new Step("03c_hud_hp40", null, null, null, 2));
        s.add(new Step(null, null, null, health(40, 8), 4));
        s.add(new Step("03d_hud_hp40_absorb", null, null, null, 2));
        s.add(new Step(null, null, null, health(60, 0), 4));
        s.add(new Step("03e_hud_hp60", null, null, null, 2));

        // 04 触发：先看第一人称 HUD
        s.add(new Step(null, null, null, health(20, 0), 6));
        // Health is reset to a 20 maximum first, so this 40-point blow from 4 blocks along +x
        // exceeds the full health pool.
        s.add(new Step(null, null, null, blow(40, 1, 0), 3));
        s.add(new Step("04_trigger_hud_a", null, null, null, 1));
        s.add(new Step("04_trigger_hud_b", null, null, null, 4));
        s.add(new Step("04_trigger_hud_c", null, null, null, 8));
        // 重置为等待状态后从远景再触发一次
        s.add(new Step(null, front, look, p -> {
            p.m_21219_();
            p.getPersistentData().m_128473_("PaladinSacrificeCompleted");
            PlayerDataAccess.update(p, PlayerData::setPaladinWaiting, true);
        }, 20));
        s.add(new Step(null, front, look, blow(40, 1, 0), 1));
        s.add(new Step("04_trigger_a", front, look, null, 1));
        s.add(new Step("04_trigger_b", front, look, null, 2));
        s.add(new Step("04_trigger_c", front, look, null, 2));
        s.add(new Step("04_trigger_d", front, look, null, 2));
        s.add(new Step("04_trigger_e", front, look, null, 3));
        s.add(new Step("04_trigger_f", front, look, null, 4));

        // 05 激活后：远景 · 侧面 · 上方 · 下方 · 近景
        s.add(new Step("05_wall_front", front, look, null, 20));
        s.add(new Step("05_wall_side", side, look, null, 4));
        s.add(new Step("05_wall_above", top, new Vec3(0, 0.3, 0), null, 4));
        s.add(new Step("05_wall_low", low, new Vec3(0, 1.1, 0), null, 4));
        s.add(new Step("05_wall_close", near, look, null, 4));
        // 06 激活后 HUD
        s.add(new Step("06_wall_hud", null, null, null, 6));

        // 07 受击
        s.add(new Step(null, front, look, blow(4, 0.4, 1), 1));
        s.add(new Step("07_hit_a", front, look, null, 1));
        s.add(new Step("07_hit_b", front, look, null, 3));
        s.add(new Step("07_hit_c", front, look, null, 4));
        s.add(new Step("07_hit_d", front, look, null, 6));
        s.add(new Step("07_hit_e", front, look, null, 14));
        s.add(new Step("07_hit_above", top, new Vec3(0, 0.3, 0), null, 2));

        // 08 从不同方向连打 8 下
        for (int i = 0; i < 8; i++) {
            // Angles step by 2.2 radians, so i=0 hits from (1, 0) and i=1 from about (-0.59,
            // 0.81); blow normalises the direction, so only the angle matters.
            double a = i * 2.2;
            s.add(new Step(null, front, look, blow(4, Math.cos(a), Math.sin(a)), 6));
        }
        s.add(new Step("08_three_above", top, new Vec3(0, 0.3, 0), null, 24));
        s.add(new Step(null, front, look, blow(4, -1, 0.2), 30));
        s.add(new Step("08_two_front", front, look, null, 2));
        s.add(new Step("08_two_hud", null, null, null, 4));
        s.add(new Step(null, front, look, blow(4, 0.2, 1), 1));

        // 09 远景与第一人称交替
        s.add(new Step("09_traitor_a", front, look, null, 4));
        s.add(new Step("09_traitor_b", front, look, null, 5));
        s.add(new Step("09_traitor_c_fp", null, null, null, 3));
        s.add(new Step("09_traitor_d", front, look, null, 4));
        s.add(new Step("09_traitor_e_fp", null, null, null, 5));
        s.add(new Step("09_traitor_f", front, look, null, 5));
        s.add(new Step("09_traitor_g", front, look, null, 4));
        s.add(new Step("09_traitor_h", front, look, null, 8));
        // 10 清除效果后重新激活并再次受击
        s.add(new Step(null, front, look, p -> p.m_21219_(), 30));
        s.add(new Step(null, front, look, PaladinHandler::activateSacrifice, 14));
        s.add(new Step(null, front, look, blow(40, 0, -1), 30));
        s.add(new Step(null, front, look, blow(4, 1, 0.3), 30));
        // 切到夜晚
        s.add(new Step("10_night", front, look, p -> p.m_284548_().m_8615_(18000), 30));
        // 11 护盾层数不变，到期时间设为 2 tick 后
        s.add(new Step(null, front, look, p -> {
            // The time is read from the player's level on the server thread when the action runs;
            // the following shots land 5, 10, 16 and 24 ticks after this step starts, past the
            // two-tick expiry.
            long now = p.m_9236_().m_46467_();
            PlayerDataAccess.update(p, data -> data.setPaladinShield(data.getPaladinShieldLayers(), now + 2), true);
        }, 3));
        s.add(new Step("11_end_a", front, look, null, 2));
        s.add(new Step("11_end_b", front, look, null, 5));
        s.add(new Step("11_end_c", front, look, null, 6));
        s.add(new Step("11_end_d", front, look, null, 8));
        s.add(new Step("11_end_hud", null, null, null, 2));
        return s;
    }

    /** 设定最大生命、回满，并设置吸收值。 */
    private static Consumer<ServerPlayer> health(double hp, float absorption) {
        return p -> {
            // If the attribute instance is null, only the refill and the absorption value are
            // applied.
            var inst = p.m_21051_(Attributes.f_22276_);
            if (inst != null) inst.m_22100_(hp);
            p.m_21153_(p.m_21233_());
            p.m_7911_(absorption);
        };
    }

    /** 让给定水平方向 4 格外的僵尸对玩家造成伤害；生命高于 1 时回满。 */
    private static Consumer<ServerPlayer> blow(float amount, double dx, double dz) {
        return p -> {
            var triggerHit = new Zombie(p.m_9236_());
            // The offset is scaled to length 4, so blow(4, 0.4, 1) gives l ≈ 1.077 and places the
            // zombie about (1.49, 3.71) from the player; (dx, dz) must not both be zero.
            double l = Math.sqrt(dx * dx + dz * dz);
            triggerHit.m_6034_(p.m_20185_() + dx / l * 4, p.m_20186_(), p.m_20189_() + dz / l * 4);
            p.f_19802_ = 0;
            p.m_6469_(p.m_269291_().m_269333_(triggerHit), amount);
            if (p.m_21223_() > 1) p.m_21153_(p.m_21233_());
        };
    }

    @SubscribeEvent
    public static void onScreenInit(ScreenEvent.Init.Post event) {
        // Acts only on the first title screen init after launch; later title screens, such as the
        // one after the run ends, are ignored.
        if (started || !(event.getScreen() instanceof TitleScreen)) {
            return;
        }
        String dir = System.getenv(ENV);
        if (dir == null || dir.isBlank()) {
            return;
        }
        // started is set only after the variable is found, so without it every title screen init
        // re-reads the environment and returns.
        started = true;
        out = Path.of(dir);
        steps = steps();
        Minecraft mc = Minecraft.m_91087_();
        mc.m_6937_(() -> {
            try {
                Files.createDirectories(out);
                // Deleting first means each run starts from a freshly generated world rather than
                // a leftover save.
                deleteWorld(mc);
                LevelSettings dirtLevel = new LevelSettings(WORLD, GameType.SURVIVAL, false,
                        Difficulty.NORMAL, true, new GameRules(), WorldDataConfiguration.f_244649_);
                // The fixed seed and settings make every run generate the same terrain.
                mc.m_231466_().m_233157_(WORLD, dirtLevel, new WorldOptions(20261117L, false, false),
                        access -> access.m_175515_(Registries.f_256729_)
                                .m_246971_(WorldPresets.f_226438_).m_203334_()
                                .m_247748_());
            } catch (Exception e) {
                // A failure in directory creation, deletion or world creation ends up here, and
                // because started stays true the run is not retried.
                mc.m_91395_();
            }
        });
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END || out == null || stage > 3) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        mc.f_91066_.f_92126_ = false;
        // 关掉暂停菜单，保持播放
        if (mc.f_91080_ instanceof PauseScreen) {
            mc.m_91152_(null);
        }
        // Stage 3 is exempt, so leave() is not triggered again while the world is already being
        // left.
        if (++timeout > 4800 && stage < 3) { // 兜底 4 分钟
            leave(mc);
            return;
        }

        switch (stage) {
            case 0 -> {
                // Waits until the local player and the integrated server exist and no screen is
                // open, which means the world has finished loading.
                if (mc.f_91074_ == null || mc.m_91092_() == null || mc.f_91080_ != null) {
                    return;
                }
                // The action is only queued; stage 1's 60-tick wait gives the server time to run
                // it before the camera is added.
                onServer(mc, p -> {
                    var level = p.m_284548_();
                    level.m_8615_(6000);
                    level.m_46469_().m_46170_(GameRules.f_46140_)
                            .m_46246_(false, level.m_7654_());
                    level.m_46469_().m_46170_(GameRules.f_46150_)
                            .m_46246_(false, level.m_7654_());
                    level.m_46469_().m_46170_(GameRules.f_46134_)
                            .m_46246_(false, level.m_7654_());
                    p.m_8999_(level, 8.5, p.m_20186_(), 8.5, 0, 0);
                    p.m_150109_().m_6836_(0, new ItemStack(MyMod.PALADIN.get()));
                    p.m_150109_().f_35975_.set(2, new ItemStack(Items.f_42469_));
                });
                stage = 1;
                wait = 60;
            }
            case 1 -> {
                if (--wait > 0) {
                    return;
                }
                // The stand exists only in the client level, so it is never sent to or ticked by
                // the server.
                camera = new ArmorStand(EntityType.f_20529_, mc.f_91073_);
                camera.m_6842_(true);
                camera.m_20242_(true);
                mc.f_91073_.m_104627_(CAMERA_ID, camera);
                stage = 2;
                next(mc);
            }
            case 2 -> {
                // frame runs on every tick of a step, not just at capture, so the player's
                // rotation and the camera stay fixed while waiting.
                if (index < steps.size()) {
                    frame(mc, steps.get(index));
                }
                if (--wait > 0) {
                    return;
                }
                // next() switches to stage 3 once index passes the end, so here index is always
                // within range.
                Step s = steps.get(index);
                if (s.shot != null) {
                    capture(mc, s.shot);
                }
                next(mc);
            }
            // Runs after leave() has set a 40-tick wait; it then deletes the save and sets stage
            // 4, which stops all further ticks.
            case 3 -> {
                if (--wait > 0) {
                    return;
                }
                stage = 4;
                deleteWorld(mc);
                mc.m_91395_();
            }
            default -> {
            }
        }
    }

    /**
     * The order matters: index advances, the end check may hand off to leave(), and only then is
     * the step's server action queued and its wait set.
     */
    private static void next(Minecraft mc) {
        index++;
        if (index >= steps.size()) {
            leave(mc);
            return;
        }
        Step s = steps.get(index);
        if (s.server != null) {
            onServer(mc, s.server);
        }
        // A delay below 1 is raised to 1, so every step lasts at least one tick.
        wait = Math.max(1, s.delay);
    }

    private static void frame(Minecraft mc, Step s) {
        var player = mc.f_91074_;
        if (player == null) {
            return;
        }
        // 固定玩家朝向
        player.m_146922_(0);
        player.m_146926_(20);
        player.f_19859_ = 0;
        player.f_19860_ = 20;
        player.m_5616_(0);
        player.f_20886_ = 0;
        player.f_20883_ = 0;
        player.f_20884_ = 0;
        // The camera type is forced back to first person on every tick, including steps that view
        // through the stand.
        mc.f_91066_.m_92157_(CameraType.FIRST_PERSON);
        if (s.camera == null) {
            mc.f_91066_.f_92062_ = false;
            if (mc.m_91288_() != player) {
                mc.m_91118_(player);
            }
            return;
        }
        // 用隐形盔甲架作镜头，放在相对玩家的位置并看向目标点
        mc.f_91066_.f_92062_ = true;
        Vec3 look = player.m_20182_().m_82549_(s.target);
        Vec3 pos = player.m_20182_().m_82549_(s.camera);
        Vec3 dir = look.m_82546_(pos);
        // Yaw is atan2(-dx, dz) and pitch is minus the elevation angle; for front, dir = (-2,
        // -1.1, -4.4), which gives a yaw of about 155.6° and a pitch of about 12.8°, looking down
        // at the player.
        float yaw = (float) Math.toDegrees(Math.atan2(-dir.f_82479_, dir.f_82481_));
        float pitch = (float) -Math.toDegrees(Math.atan2(dir.f_82480_,
                Math.sqrt(dir.f_82479_ * dir.f_82479_ + dir.f_82481_ * dir.f_82481_)));
        camera.m_7678_(pos.f_82479_, pos.f_82480_ - camera.m_20192_(), pos.f_82481_, yaw, pitch);
        // The stored position fields are copied from the new position, so all of them match the
        // placement just made.
        camera.f_19854_ = camera.m_20185_();
        camera.f_19855_ = camera.m_20186_();
        camera.f_19856_ = camera.m_20189_();
        camera.f_19790_ = camera.m_20185_();
        camera.f_19791_ = camera.m_20186_();
        camera.f_19792_ = camera.m_20189_();
        camera.f_19859_ = yaw;
        camera.f_19860_ = pitch;
        camera.m_5616_(yaw);
        if (mc.m_91288_() != camera) {
            mc.m_91118_(camera);
        }
    }

    private static void capture(Minecraft mc, String name) {
        // try-with-resources closes the image after writing; any failure skips this shot and the
        // script continues.
        try (NativeImage img = Screenshot.m_92279_(mc.m_91385_())) {
            img.m_85066_(out.resolve(name + ".png"));
        } catch (Exception ignored) {
            // 截图失败时跳过
        }
    }

    private static void onServer(Minecraft mc, Consumer<ServerPlayer> action) {
        IntegratedServer server = mc.m_91092_();
        if (server == null || mc.f_91074_ == null) {
            return;
        }
        // The UUID is captured on the client thread, and the server's player object is looked up
        // only when the task runs; if the player is gone by then, the action is skipped.
        UUID id = mc.f_91074_.m_20148_();
        server.execute(() -> {
            ServerPlayer p = server.m_6846_().m_11259_(id);
            if (p != null) {
                action.accept(p);
            }
        });
    }

    private static void leave(Minecraft mc) {
        // Reached either after the last step or on timeout; stage 3 then waits 40 ticks before
        // deleting the world.
        stage = 3;
        wait = 40;
        // Switches the view back from the camera stand to the player before the level is left.
        mc.m_91118_(mc.f_91074_);
        mc.f_91066_.f_92062_ = false;
        // 断开世界并显示保存界面
        if (mc.f_91073_ != null) {
            mc.f_91073_.m_7462_();
            mc.m_91320_(new GenericDirtMessageScreen(
                    Component.m_237115_("menu.savingLevel")));
        }
    }

    private static void deleteWorld(Minecraft mc) {
        var source = mc.m_91392_();
        // Does nothing when no save with this name exists; errors while deleting are ignored, so a
        // failed delete never stops the run.
        if (!source.m_78255_(WORLD)) {
            return;
        }
        try (var session = source.m_78260_(WORLD)) {
            session.m_78311_();
        } catch (Exception ignored) {
        }
    }
}
