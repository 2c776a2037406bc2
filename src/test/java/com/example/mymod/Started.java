package com.example.mymod;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.fml.loading.StandInLauncher;

/** The program started once for all tests of this JVM, through the stand-in launcher's own start (as a server). */
public final class Started {
    private static StandInLauncher.Started started;

    private Started() {
    }

    /** The start: mod constructed, registries filled, setup run, server up with its operator player. */
    public static synchronized StandInLauncher.Started get() {
        if (started == null) {
            try {
                started = StandInLauncher.start(false);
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

    public static ServerPlayer player() {
        return get().player();
    }

    /** Runs one console line as the launcher does and answers what it printed. */
    public static synchronized String run(String line) {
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
            server().m_5705_(() -> true);
        }
    }
}
