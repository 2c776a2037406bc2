/*
 * Tracks an erosion level from 0 to MAX per player in persistent data, with a tick counter stored
 * under CLOCK. The server tick raises the level by one each time the counter fills while the
 * helmet is worn, and lowers it while the helmet is off. Entering two dimensions and killing a
 * Wither, Elder Guardian or Warden add more. Changes go through set, which clamps the value and
 * sends SyncErosionLevelToClientPacket; login and respawn send the value again. Godified players
 * are held at zero, and an operator command can set the level or send GazeShowPacket.
 */
package com.example.mymod.Divine.watcherhelmet;

import com.example.mymod.Divine.GodformHandler;
import com.example.mymod.MyMod;
import com.example.mymod.networking.GazeShowPacket;
import com.example.mymod.networking.ModMessages;
import com.example.mymod.networking.SyncErosionLevelToClientPacket;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;

import net.minecraft.commands.Commands;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.boss.wither.WitherBoss;
import net.minecraft.world.entity.monster.ElderGuardian;
import net.minecraft.world.entity.monster.warden.Warden;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fantasyweapons")
public final class WatcherGaze {

    private WatcherGaze() {}

    public static final String KEY = "mymod:erosion_level";
    private static final String CLOCK = "mymod:gaze_clock";
    public static final int MAX = 100;

    /**
     * At 20 ticks per second: 1800 ticks in the dark, 4800 in bright daytime, and 600 per step of
     * recovery.
     */
    private static final int DARK_INTERVAL = 20 * 90;
    private static final int LIGHT_INTERVAL = 20 * 240;
    private static final int RELIEF_INTERVAL = 20 * 30;

    /**
     * Only the upper bound is applied on read; set keeps written values at 0 or above.
     */
    public static int level(Player player) {
        return Math.min(MAX, player.getPersistentData().m_128451_(KEY));
    }

    public static boolean wearing(Player player) {
        return player.m_6844_(EquipmentSlot.HEAD)
                .m_150930_(MyMod.WATCHER_HELMET.get());
    }

    public static void set(ServerPlayer player, int value) {
        // Example: 105 becomes 100 and -3 becomes 0.
        int clamped = Math.max(0, Math.min(MAX, value));
        CompoundTag data = player.getPersistentData();
        // An unchanged value is neither rewritten nor resent, so repeated calls at the cap send no
        // packets.
        if (data.m_128451_(KEY) == clamped && data.m_128441_(KEY)) {
            return;
        }
        data.m_128405_(KEY, clamped);
        ModMessages.sendToPlayer(
                new SyncErosionLevelToClientPacket(clamped), player);
    }

    public static void add(ServerPlayer player, int delta) {
        // Godified players cannot gain erosion, but decreases still apply.
        if (delta > 0 && GodformHandler.isGodified(player)) return;
        set(player, level(player) + delta);
    }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END
                || !(event.player instanceof ServerPlayer player)) return;
        CompoundTag data = player.getPersistentData();

        // Godform clears both the level and the counter on every tick.
        if (GodformHandler.isGodified(player)) {
            if (level(player) > 0) set(player, 0);
            data.m_128473_(CLOCK);
            return;
        }

        // The counter is not reset when conditions change, so it carries over: a clock of 3000
        // built up in the light fires on the next tick in the dark, since 3001 ≥ 1800, and a clock
        // left over from wearing fires recovery as soon as it is ≥ 600.
        int clock = data.m_128451_(CLOCK) + 1;
        if (wearing(player)) {
            Level world = player.m_9236_();
            // 明亮的白晝環境侵蝕較慢，黑暗或夜晚較快。
            boolean bright = world.m_46803_(player.m_20183_()) > 4
                    && !world.m_46462_();
            int interval = bright ? LIGHT_INTERVAL : DARK_INTERVAL;
            if (clock >= interval) {
                add(player, 1);
                clock = 0;
            }
        } else if (level(player) > 0) {
            // Recovering from 10 to 0 takes ten steps of 600 ticks, 6000 ticks in all.
            if (clock >= RELIEF_INTERVAL) {
                add(player, -1);
                clock = 0;
            }
        } else {
            // At zero without the helmet the counter stays at zero, so the next time it is worn a
            // full interval must pass.
            clock = 0;
        }
        data.m_128405_(CLOCK, clock);
    }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // Rewrites the capped value and always sends it, because set would skip an unchanged value
        // and the client needs the value on login.
        int value = level(player);
        player.getPersistentData().m_128405_(KEY, value);
        ModMessages.sendToPlayer(
                new SyncErosionLevelToClientPacket(value), player);
    }

    @SubscribeEvent
    public static void onDimensionChange(
            PlayerEvent.PlayerChangedDimensionEvent event) {
        // Gains need the helmet worn and no godform.
        if (!(event.getEntity() instanceof ServerPlayer player)
                || !wearing(player) || GodformHandler.isGodified(player)) {
            return;
        }
        ResourceLocation destination = event.getTo().m_135782_();
        if (destination.equals(Level.f_46429_.m_135782_())
                || destination.equals(Level.f_46430_.m_135782_())) {
            // Fires on entering either of the two levels compared above, not on leaving them.
            add(player, 3);
        }
    }

    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        // Only kills credited to a server player wearing the helmet count.
        if (!(event.getSource().m_7639_() instanceof ServerPlayer player)
                || !wearing(player) || GodformHandler.isGodified(player)) {
            return;
        }
        LivingEntity entity = event.getEntity();
        if (entity instanceof WitherBoss
                || entity instanceof ElderGuardian
                || entity instanceof Warden) {
            add(player, 5);
        }
    }

    @SubscribeEvent
    public static void onClone(PlayerEvent.Clone event) {
        // Copies the level onto the new player entity; a zero is not copied, and the counter under
        // CLOCK is not carried over, so it restarts.
        int value = event.getOriginal().getPersistentData().m_128451_(KEY);
        if (value > 0) {
            event.getEntity().getPersistentData().m_128405_(KEY, value);
        }
    }

    @SubscribeEvent
    public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // Sends the respawned entity's client the value copied during cloning.
            ModMessages.sendToPlayer(
                    new SyncErosionLevelToClientPacket(level(player)), player);
        }
    }

    @SubscribeEvent
    public static void onCommands(RegisterCommandsEvent event) {
        // Both subcommands need m_6761_(2) and act on the player running the command; "level"
        // takes 0 to MAX and reports the result through set, and "show" passes one word to
        // GazeShowPacket.
        event.getDispatcher().register(Commands.m_82127_("fwgaze")
                .requires(source -> source.m_6761_(2))
                .then(Commands.m_82127_("level")
                        .then(Commands.m_82129_("value",
                                        IntegerArgumentType.integer(0, MAX))
                                .executes(context -> {
                                    ServerPlayer player = context.getSource()
                                            .m_81375_();
                                    set(player, IntegerArgumentType.getInteger(
                                            context, "value"));
                                    context.getSource().m_288197_(
                                            () -> Component.m_237113_(
                                                    "gaze = "
                                                            + level(player)),
                                            false);
                                    return 1;
                                })))
                .then(Commands.m_82127_("show")
                        .then(Commands.m_82129_("phenomenon",
                                        StringArgumentType.word())
                                .executes(context -> {
                                    ModMessages.sendToPlayer(new GazeShowPacket(
                                                    StringArgumentType.getString(
                                                            context,
                                                            "phenomenon")),
                                            context.getSource()
                                                    .m_81375_());
                                    return 1;
                                }))));
    }
}
