// Stand-in for Forge 47's mod loading (FML's launcher), the start of the program here: does the host's part and no more.
package net.minecraftforge.fml.loading;

import com.mojang.authlib.GameProfile;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.stream.Stream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.Commands;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.server.Bootstrap;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterClientCommandsEvent;
import net.minecraftforge.client.loading.ClientModLoader;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.capabilities.RegisterCapabilitiesEvent;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.server.ServerAboutToStartEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStartingEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.BusBuilder;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ConfigTracker;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.mixin.MixinClassLoader;
import net.minecraftforge.registries.GameData;
import net.minecraftforge.server.ServerLifecycleHooks;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Opcodes;

/**
 * Loads the mod found among the built classes as Forge would, then runs one stand-in server whose operator player
 * runs the command lines read from standard input. {@code -Dfw.client=true} starts as a client.
 */
public final class StandInLauncher {
    private static final String MOD = "Lnet/minecraftforge/fml/common/Mod;";
    private static final String SUBSCRIBER = "Lnet/minecraftforge/fml/common/Mod$EventBusSubscriber;";

    /** A class carrying @Mod or @Mod.EventBusSubscriber, as the annotation scan reads it. */
    private static final class Found {
        final String className;
        String modId;
        boolean subscriber;
        String bus = "FORGE";
        final List<String> dists = new ArrayList<>();

        Found(String className) {
            this.className = className;
        }
    }

    /** The running start: its server, the overworld and the operator player. */
    public record Started(MinecraftServer server, ServerLevel overworld, ServerPlayer player, boolean client) {
        /** The operator player as he is now on the server: after a respawn, the new ServerPlayer of his profile. */
        @Override
        public ServerPlayer player() {
            ServerPlayer now = server.m_6846_().m_11259_(player.m_20148_());
            return now != null ? now : player;
        }
    }

    private static boolean modLoaded;
    private static Started started;

    private StandInLauncher() {
    }

    public static void main(String[] args) throws Exception {
        if (!(StandInLauncher.class.getClassLoader() instanceof MixinClassLoader)) {
            // As under Forge, the game runs in the class loader that applies the mixins: start again inside it.
            MixinClassLoader loader = new MixinClassLoader(StandInLauncher.class.getClassLoader());
            Thread.currentThread().setContextClassLoader(loader);
            try {
                Class.forName(StandInLauncher.class.getName(), true, loader).getMethod("main", String[].class).invoke(null, (Object) args);
            } catch (InvocationTargetException e) {
                if (e.getCause() instanceof Error error) {
                    throw error;
                }
                throw (Exception) e.getCause();
            }
            return;
        }
        Started s = start(Boolean.getBoolean("fw.client"));
        System.out.println("Server started with " + s.player().m_36316_().getName() + " (operator) in "
                + s.overworld().m_46472_().m_135782_() + "; type commands, end of input stops.");
        printMessages(s.player());
        if (Boolean.getBoolean("fw.mixinAudit")) {
            MixinClassLoader.audit();
        }
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            runLine(s, line);
        }
        if (s.client()) {
            runFrames(Long.getLong("fw.frames", Long.MAX_VALUE));
        }
        stop(s);
    }

    /**
     * Loads the mod (once) and starts the server with its player logged in; while that server runs, another call
     * returns the same start.
     */
    public static synchronized Started start(boolean client) throws Exception {
        if (!modLoaded) {
            loadMod(client);
            modLoaded = true;
        }
        if (started == null) {
            started = startServer(client);
        }
        return started;
    }

    public static void loadMod(boolean client) throws Exception {
        if (!(StandInLauncher.class.getClassLoader() instanceof MixinClassLoader) || client != MixinClassLoader.client()) {
            throw new IllegalStateException("The mixins must be applied for this side: run in " + MixinClassLoader.class.getName()
                    + " (-Djava.system.class.loader), with -Dfw.client=" + client + " (tests: @Tag(\"client\") for a client)");
        }
        FMLEnvironment.dist = client ? Dist.CLIENT : Dist.DEDICATED_SERVER;
        Bootstrap.m_135870_();
        List<Found> found = scan(Paths.get(StandInLauncher.class.getProtectionDomain().getCodeSource().getLocation().toURI()));
        ClassLoader loader = StandInLauncher.class.getClassLoader();

        IEventBus modBus = BusBuilder.builder().build();
        // Only the first @Mod class found is constructed, whereas Forge constructs every mod it
        // finds.
        Found mod = found.stream().filter(f -> f.modId != null).findFirst().orElse(null);
        if (mod == null) {
            System.out.println("No @Mod class found among the built classes; starting the server without a mod.");
        } else {
            ModLoadingContext.get().begin(mod.modId, modBus);
            construct(Class.forName(mod.className, true, loader), modBus);
            int subscribers = 0;
            for (Found f : found) {
                // The modid of @Mod.EventBusSubscriber is never read here, whereas Forge registers
                // a subscriber only for the mod whose id matches, by default the mod of its file.
                if (f.subscriber && (f.dists.isEmpty() || f.dists.contains(FMLEnvironment.dist.name()))) {
                    Mod.EventBusSubscriber.Bus.valueOf(f.bus).bus().get().register(Class.forName(f.className, true, loader));
                    subscribers++;
                }
            }
            System.out.println("Constructed mod " + mod.modId + " (" + mod.className + "), " + subscribers + " event subscriber classes.");
        }
        ConfigTracker.INSTANCE.loadConfigs(ModConfig.Type.COMMON);
        if (client) {
            ConfigTracker.INSTANCE.loadConfigs(ModConfig.Type.CLIENT);
        }
        GameData.postRegisterEvents(modBus);
        modBus.post(new RegisterCapabilitiesEvent());
        FMLCommonSetupEvent common = new FMLCommonSetupEvent();
        // Handlers run here one after another on the calling thread, whereas Forge dispatches
        // setup events to its mods on worker threads.
        modBus.post(common);
        common.runEnqueuedWork();
        if (client) {
            FMLClientSetupEvent clientSetup = new FMLClientSetupEvent();
            modBus.post(clientSetup);
            clientSetup.runEnqueuedWork();
            ClientModLoader.begin(modBus);
            Minecraft.m_91087_().m_91152_(new TitleScreen());
        }
    }

    /** Forge's mod constructors take nothing, or the mod bus / loading context. */
    private static void construct(Class<?> modClass, IEventBus modBus) throws Exception {
        for (Constructor<?> constructor : modClass.getConstructors()) {
            Class<?>[] types = constructor.getParameterTypes();
            Object[] values = new Object[types.length];
            for (int i = 0; i < types.length; i++) {
                values[i] = types[i] == IEventBus.class ? modBus : FMLJavaModLoadingContext.get();
            }
            constructor.newInstance(values);
            return;
        }
        throw new IllegalStateException(modClass + " has no public constructor");
    }

    private static Started startServer(boolean client) {
        MinecraftServer server = client ? new IntegratedServer() : new MinecraftServer();
        ServerLifecycleHooks.setCurrentServer(server);
        MinecraftForge.EVENT_BUS.post(new ServerAboutToStartEvent(server));
        ConfigTracker.INSTANCE.loadConfigs(ModConfig.Type.SERVER);
        CommandBuildContext buildContext = new CommandBuildContext() {
        };
        MinecraftForge.EVENT_BUS.post(new RegisterCommandsEvent(server.m_129892_().m_82094_(), Commands.CommandSelection.ALL, buildContext));
        if (client) {
            MinecraftForge.EVENT_BUS.post(new RegisterClientCommandsEvent(server.m_129892_().m_82094_(), buildContext));
        }
        MinecraftForge.EVENT_BUS.post(new ServerStartingEvent(server));
        MinecraftForge.EVENT_BUS.post(new ServerStartedEvent(server));

        ServerLevel overworld = server.m_129783_();
        GameProfile profile = new GameProfile(UUID.nameUUIDFromBytes("OfflinePlayer:Player".getBytes(StandardCharsets.UTF_8)), "Player");
        ServerPlayer player = new ServerPlayer(server, overworld, profile);
        server.m_6846_().m_5749_(profile);
        // The local client's connection, accepted by the server as the game's local channel is.
        Connection connection = new Connection(PacketFlow.SERVERBOUND);
        // As in the game, the client is there before the player logs in, so it takes the login's sync as it comes.
        if (client) {
            Minecraft.m_91087_().joinStandIn((IntegratedServer) server, profile, player, connection);
        }
        server.m_129919_().accept(connection);
        server.m_6846_().m_11261_(connection, player);
        return new Started(server, overworld, player, client);
    }

    /**
     * Runs one command line as the player (blank lines and # comments are skipped), ticks the server
     * (-Dfw.ticks, default 1) and prints what the player was sent; answers the command's result.
     */
    public static int runLine(Started s, String line) {
        line = line.trim();
        if (line.isEmpty() || line.startsWith("#")) {
            return 0;
        }
        System.out.println("> " + line);
        ServerPlayer player = s.player();
        int result = s.server().m_129892_().m_230957_(player.m_20203_(), line);
        for (int i = Integer.getInteger("fw.ticks", 1); i > 0; i--) {
            s.server().runTicks(1);
            if (s.client()) {
                Minecraft.m_91087_().m_91398_();
            }
        }
        printMessages(player);
        if (s.player() != player) { // he respawned during the line
            printMessages(s.player());
        }
        return result;
    }

    /** The client's frames after the end of input, until the game is stopped (m_91395_) or after at most {@code max}. */
    public static void runFrames(long max) {
        Minecraft minecraft = Minecraft.m_91087_();
        for (long i = 0; i < max && minecraft.isStandInRunning(); i++) {
            minecraft.m_91383_(true);
        }
        System.out.println((minecraft.isStandInRunning() ? "Ran " : "Game stopped after ") + minecraft.standInFrames() + " frames.");
    }

    /** The stopping events, the players leaving, the server's config unloaded. */
    public static synchronized void stop(Started s) {
        MinecraftForge.EVENT_BUS.post(new ServerStoppingEvent(s.server()));
        for (ServerPlayer player : List.copyOf(s.server().m_6846_().m_11314_())) {
            s.server().m_6846_().m_11286_(player);
        }
        MinecraftForge.EVENT_BUS.post(new ServerStoppedEvent(s.server()));
        ConfigTracker.INSTANCE.unloadConfigs(ModConfig.Type.SERVER);
        ServerLifecycleHooks.setCurrentServer(null);
        started = null;
        System.out.println("Server stopped.");
    }

    /** Prints what the player was sent: command feedback and errors, and the mod's messages to it. */
    private static void printMessages(ServerPlayer player) {
        for (Component message : player.takeMessages()) {
            System.out.println(message.getString());
        }
    }

    /** Reads the annotations of every built class with ASM, without loading the classes, as Forge's scan does. */
    private static List<Found> scan(Path classes) throws IOException {
        List<Found> out = new ArrayList<>();
        if (!Files.isDirectory(classes)) {
            return out;
        }
        try (Stream<Path> files = Files.walk(classes)) {
            for (Path file : (Iterable<Path>) files.filter(p -> p.toString().endsWith(".class"))::iterator) {
                try (InputStream stream = Files.newInputStream(file)) {
                    Found f = read(new ClassReader(stream));
                    if (f != null) {
                        out.add(f);
                    }
                }
            }
        }
        return out;
    }

    private static Found read(ClassReader reader) {
        Found found = new Found(reader.getClassName().replace('/', '.'));
        reader.accept(new ClassVisitor(Opcodes.ASM9) {
            @Override
            public AnnotationVisitor visitAnnotation(String descriptor, boolean visible) {
                if (descriptor.equals(MOD)) {
                    return new AnnotationVisitor(Opcodes.ASM9) {
                        @Override
                        public void visit(String name, Object value) {
                            found.modId = (String) value;
                        }
                    };
                }
                if (!descriptor.equals(SUBSCRIBER)) {
                    return null;
                }
                found.subscriber = true;
                return new AnnotationVisitor(Opcodes.ASM9) {
                    @Override
                    public void visitEnum(String name, String enumDescriptor, String value) {
                        found.bus = value;
                    }

                    @Override
                    public AnnotationVisitor visitArray(String name) {
                        return new AnnotationVisitor(Opcodes.ASM9) {
                            @Override
                            public void visitEnum(String n, String enumDescriptor, String value) {
                                found.dists.add(value);
                            }
                        };
                    }
                };
            }
        }, ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
        return found.modId != null || found.subscriber ? found : null;
    }
}
