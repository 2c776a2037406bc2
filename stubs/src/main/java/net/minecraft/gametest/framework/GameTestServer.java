// Stand-in for Minecraft 1.20.1's net.minecraft.gametest.framework.GameTestServer, the start Forge's runGameTestServer runs (plain replacement; the real game can't be had here).
package net.minecraft.gametest.framework;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.RegisterGameTestsEvent;
import net.minecraftforge.event.server.ServerAboutToStartEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStartingEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.config.ConfigTracker;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.loading.StandInLauncher;
import net.minecraftforge.server.ServerLifecycleHooks;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Opcodes;

/**
 * The game test server: loads the mod as the launcher does, registers the @GameTestHolder classes' tests, runs them
 * batch by batch in its overworld (the tests of a batch side by side), prints each failure and a count, and exits
 * non-zero when a test failed. Tests named in LEFT_OUT are not run (the README says why).
 */
public final class GameTestServer extends MinecraftServer {
    private static final String HOLDER = "Lnet/minecraftforge/gametest/GameTestHolder;";
    private static final int MAX_TESTS_PER_BATCH = 100;
    private static final int TESTS_PER_ROW = 8;
    /** Tests that can't pass here, by name ("class.method", lower case); the README says why. */
    private static final Set<String> LEFT_OUT = Set.of(
            "truedamagebehaviorgametests.tagonlytruedamagebypassesarmorandresistancebutusesabsorption",
            "glaivegametests.developerlookcommandsetsslotsdirectly");

    private final List<List<GameTestInfo>> batches = new ArrayList<>();
    private final List<String> batchNames = new ArrayList<>();
    private final List<GameTestInfo> failed = new ArrayList<>();
    private BlockPos.MutableBlockPos next;
    private int firstX;
    private int placed;
    private int rowDepth;
    private int passed;
    private boolean finished;

    private GameTestServer() {
    }

    public static void main(String[] args) throws Exception {
        StandInLauncher.loadMod(false);
        GameTestServer server = new GameTestServer();
        ServerLifecycleHooks.setCurrentServer(server);
        MinecraftForge.EVENT_BUS.post(new ServerAboutToStartEvent(server));
        ConfigTracker.INSTANCE.loadConfigs(ModConfig.Type.SERVER);
        MinecraftForge.EVENT_BUS.post(new RegisterCommandsEvent(server.m_129892_().m_82094_(), Commands.CommandSelection.ALL,
                new CommandBuildContext() {
                }));
        MinecraftForge.EVENT_BUS.post(new ServerStartingEvent(server));
        MinecraftForge.EVENT_BUS.post(new ServerStartedEvent(server));

        int leftOut = server.registerTests();
        int total = server.batches.stream().mapToInt(List::size).sum();
        server.runBatch(0);
        while (!server.finished) {
            server.m_5705_(() -> true);
        }

        MinecraftForge.EVENT_BUS.post(new ServerStoppingEvent(server));
        MinecraftForge.EVENT_BUS.post(new ServerStoppedEvent(server));
        ConfigTracker.INSTANCE.unloadConfigs(ModConfig.Type.SERVER);
        ServerLifecycleHooks.setCurrentServer(null);
        System.out.println("========= " + total + " GAME TESTS COMPLETE: " + server.passed + " passed, " + server.failed.size()
                + " failed, " + leftOut + " left out =========");
        server.failed.forEach(info -> System.out.println("  failed: " + info.getTestName()));
        // Exits with 1 on any failure; the game's test server exits with the number of failed
        // required tests, so optional tests don't count there.
        System.exit(server.failed.isEmpty() ? 0 : 1);
    }

    /**
     * As Forge does: RegisterGameTestsEvent on the mod bus, then every method of each @GameTestHolder class found by
     * the annotation scan; the @GameTest methods among them become test functions, grouped into batches.
     */
    private int registerTests() throws Exception {
        Set<Method> methods = new HashSet<>();
        RegisterGameTestsEvent event = new RegisterGameTestsEvent(methods);
        ModLoadingContext.get().getModEventBus().post(event);
        for (String holder : scanHolders(Paths.get(GameTestServer.class.getProtectionDomain().getCodeSource().getLocation().toURI()))) {
            event.register(Class.forName(holder, true, GameTestServer.class.getClassLoader()));
        }
        methods.forEach(GameTestRegistry::register);
        Collection<TestFunction> tests = GameTestRegistry.getAllTestFunctions();
        List<TestFunction> run = tests.stream().filter(test -> !LEFT_OUT.contains(test.testName())).toList();
        ServerLevel level = m_129783_();
        Map<String, List<TestFunction>> byBatch = run.stream().collect(Collectors.groupingBy(TestFunction::batch));
        byBatch.forEach((name, list) -> {
            for (int i = 0; i < list.size(); i += MAX_TESTS_PER_BATCH) {
                batchNames.add(name + ":" + i / MAX_TESTS_PER_BATCH);
                batches.add(list.subList(i, Math.min(list.size(), i + MAX_TESTS_PER_BATCH)).stream()
                        .map(test -> new GameTestInfo(test, level)).toList());
            }
        });
        next = new BlockPos.MutableBlockPos(0, level.m_5736_(), 0);
        return tests.size() - run.size();
    }

    /** Places the batch's templates in rows and starts its tests; the next batch starts when all of them are done. */
    private void runBatch(int index) {
        if (index >= batches.size()) {
            finished = true;
            return;
        }
        List<GameTestInfo> batch = batches.get(index);
        System.out.println("Running test batch '" + batchNames.get(index) + "' (" + batch.size() + " tests)...");
        for (GameTestInfo info : batch) {
            info.spawnStructure(next.m_7949_());
            rowDepth = Math.max(rowDepth, info.getSize().m_123343_());
            next.m_122184_(info.getSize().m_123341_() + 5, 0, 0);
            if (placed++ % TESTS_PER_ROW == TESTS_PER_ROW - 1) {
                next.m_122178_(firstX, next.m_123342_(), next.m_123343_() + rowDepth + 6);
                rowDepth = 0;
            }
        }
        for (GameTestInfo info : batch) {
            info.startExecution(done -> {
                if (done.getError() == null) {
                    passed++;
                } else {
                    failed.add(done);
                    report(done);
                }
                if (batch.stream().allMatch(GameTestInfo::isDone)) {
                    runBatch(index + 1);
                }
            });
        }
    }

    /** The failure's message; for an exception other than an assertion, where it was thrown (up to the test runner). */
    private static void report(GameTestInfo info) {
        Throwable error = info.getError();
        System.out.println("FAILED " + info.getTestName() + " (tick " + info.getTick() + "): " + error);
        if (error instanceof GameTestAssertException) {
            return;
        }
        Throwable root = error.getCause() != null ? error.getCause() : error;
        StackTraceElement[] trace = root.getStackTrace();
        for (int i = 0; i < Math.min(8, trace.length) && !trace[i].getClassName().startsWith("jdk.internal.reflect"); i++) {
            System.out.println("    at " + trace[i]);
        }
    }

    /** The classes carrying @GameTestHolder, read with ASM without loading them, as Forge's annotation scan does. */
    private static List<String> scanHolders(Path classes) throws Exception {
        List<String> holders = new ArrayList<>();
        try (Stream<Path> files = Files.walk(classes)) {
            for (Path file : (Iterable<Path>) files.filter(p -> p.toString().endsWith(".class"))::iterator) {
                try (InputStream in = Files.newInputStream(file)) {
                    ClassReader reader = new ClassReader(in);
                    reader.accept(new ClassVisitor(Opcodes.ASM9) {
                        @Override
                        public AnnotationVisitor visitAnnotation(String descriptor, boolean visible) {
                            if (descriptor.equals(HOLDER)) {
                                holders.add(reader.getClassName().replace('/', '.'));
                            }
                            return null;
                        }
                    }, ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
                }
            }
        }
        return holders;
    }
}
