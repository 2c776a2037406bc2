package com.example.mymod;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;

import net.minecraft.client.Minecraft;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.fml.loading.StandInLauncher;

/** The program started once for all tests of this JVM, through the stand-in launcher's own start (as a server). */
public final class Started {
    private static StandInLauncher.Started started;
    private static Vec3 spawn;
    private static ServerPlayer unprotected;

    private Started() {
    }

    /** The start: mod constructed, registries filled, setup run, server up with its operator player. */
    public static synchronized StandInLauncher.Started get() {
        if (started == null) {
            try {
                started = StandInLauncher.start(false);
                spawn = started.player().m_20182_();
            } catch (Exception e) {
                throw new IllegalStateException("The start failed", e);
            }
        }
        return started;
    }

    public static MinecraftServer server() {
        return get().server();
    }

    public static ServerLevel level() {
        return get().overworld();
    }

    /**
     * The operator player. If an earlier test left him removed, dead or below the world, he is put back on his feet
     * in the overworld where the start placed him, so one test's leftovers don't fail the next.
     */
    public static ServerPlayer player() {
        ServerPlayer player = get().player();
        if (player != unprotected) {
            // The tests hurt the player at once; like the mod's game tests, they lift his spawn protection (again
            // for the new player of a respawn).
            try {
                Field protection = ServerPlayer.class.getDeclaredField("f_8921_");
                protection.setAccessible(true);
                protection.setInt(player, 0);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
            unprotected = player;
        }
        ServerLevel level = level();
        if (player.m_213877_() || player.m_21223_() <= 0 || player.m_20186_() < player.m_9236_().m_141937_()) {
            player.m_146912_();
            player.m_21153_(player.m_21233_());
            player.f_20919_ = 0;
            player.f_19789_ = 0;
            player.m_20256_(Vec3.f_82478_);
            player.m_8999_(level, spawn.f_82479_, spawn.f_82480_, spawn.f_82481_, 0, 0);
            level.m_7967_(player);
        }
        return player;
    }

    /** Runs one console line as the launcher does and answers what it printed. */
    public static synchronized String run(String line) {
        player();
        StandInLauncher.Started s = get();
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true, StandardCharsets.UTF_8));
        try {
            StandInLauncher.runLine(s, line);
        } finally {
            System.setOut(out);
        }
        String text = printed.toString(StandardCharsets.UTF_8);
        out.print(text);
        return text;
    }

    /** Server ticks, as the launcher runs them between lines. */
    public static void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            server().runTicks(1);
        }
    }

    /** Game ticks of a client start (its own JVM): the integrated server's, then the client's, without frames. */
    public static void tick(StandInLauncher.Started client, int ticks) {
        for (int i = 0; i < ticks; i++) {
            client.server().runTicks(1);
            Minecraft.m_91087_().m_91398_();
        }
    }
}
