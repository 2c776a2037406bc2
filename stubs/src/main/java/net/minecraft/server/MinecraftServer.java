// Stand-in for Minecraft 1.20.1's net.minecraft.server.MinecraftServer (plain replacement; the real game can't be had here).
package net.minecraft.server;

import com.mojang.authlib.GameProfile;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;
import java.util.function.BooleanSupplier;

import net.minecraft.Util;
import net.minecraft.commands.CommandSource;
import net.minecraft.commands.Commands;
import net.minecraft.core.RegistryAccess;
import net.minecraft.gametest.framework.GameTestTicker;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.players.GameProfileCache;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.Difficulty;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.loot.LootDataManager;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.VillagerTradingManager;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.fml.LogicalSide;

import org.slf4j.Logger;

/** One in-process server: its levels by dimension key, players, commands, advancements and ticks. */
public class MinecraftServer implements CommandSource, Executor {
    private static final Logger LOGGER = LogUtils.getLogger();
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList = new PlayerList(this);
    private final net.minecraft.server.network.ServerConnectionListener connection = new net.minecraft.server.network.ServerConnectionListener();
    private final Commands commands = new Commands();
    private final ServerAdvancementManager advancements = new ServerAdvancementManager();
    private final ServerScoreboard scoreboard = new ServerScoreboard(this);
    private GameRules gameRules = new GameRules();
    private final GameProfileCache profileCache = new GameProfileCache(this);
    private final LootDataManager lootData;
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final Thread serverThread = Thread.currentThread();
    private Difficulty difficulty = Difficulty.NORMAL;
    private boolean pvp = true;
    /** A hardcore world when started with -Dfw.hardcore=true (read as the server is created). */
    private final boolean hardcore = Boolean.getBoolean("fw.hardcore");
    private int tickCount;
    private float averageTickTime;
    protected long f_129726_ = Util.m_137550_();
    private long f_129727_;
    private boolean mayHaveDelayedTasks;
    private int ticksAsked;

    /** Creates the overworld, the nether, the end and one level per dimension found in the data (ReloadableServerResources). */
    public MinecraftServer() {
        // The data loads first: the loot tables and, on Forge's tags-updated hook, the villagers' trades.
        lootData = new LootDataManager();
        VillagerTradingManager.loadTrades();
        levels.put(Level.f_46428_, new ServerLevel(this, Level.f_46428_));
        levels.put(Level.f_46429_, new ServerLevel(this, Level.f_46429_));
        levels.put(Level.f_46430_, new ServerLevel(this, Level.f_46430_));
        for (ResourceKey<Level> key : ReloadableServerResources.dimensionKeys()) {
            levels.computeIfAbsent(key, k -> new ServerLevel(this, k));
        }
    }

    /**
     * The stand-in's load of another world into this running server (a world the client creates): fresh levels for
     * every dimension, with the world's difficulty and game rules. The players are to leave before and join after.
     */
    public void loadStandInWorld(Difficulty difficulty, GameRules rules) {
        levels.replaceAll((key, level) -> new ServerLevel(this, key));
        this.difficulty = difficulty;
        this.gameRules = rules;
    }

    public ServerLevel m_129783_() {
        return levels.get(Level.f_46428_);
    }

    public ServerLevel m_129880_(ResourceKey<Level> key) {
        return levels.get(key);
    }

    public Iterable<ServerLevel> m_129785_() {
        return levels.values();
    }

    public PlayerList m_6846_() {
        return playerList;
    }

    /** getConnection: the connections the server accepted. */
    public net.minecraft.server.network.ServerConnectionListener m_129919_() {
        return connection;
    }

    public Commands m_129892_() {
        return commands;
    }

    public ServerAdvancementManager m_129889_() {
        return advancements;
    }

    public ServerScoreboard m_129896_() {
        return scoreboard;
    }

    public GameRules m_129900_() {
        return gameRules;
    }

    public GameProfileCache m_129927_() {
        return profileCache;
    }

    public LootDataManager m_278653_() {
        return lootData;
    }

    public ResourceManager m_177941_() {
        return ReloadableServerResources.resourceManager();
    }

    public int m_129921_() {
        return tickCount;
    }

    /** Average milliseconds of the recent ticks. */
    public float m_129903_() {
        return averageTickTime;
    }

    public RegistryAccess.Frozen m_206579_() {
        return ReloadableServerResources.registryAccess();
    }

    public boolean m_7035_() {
        return hardcore;
    }

    /** Whether flying in survival is allowed (server.properties allow-flight, off by default). */
    public boolean m_129915_() {
        return false;
    }

    public boolean m_129799_() {
        return pvp;
    }

    public void m_129997_(boolean pvp) {
        this.pvp = pvp;
    }

    public Difficulty m_129910_() {
        return difficulty;
    }

    public void m_129827_(Difficulty difficulty, boolean force) {
        // Force is ignored and every call applies, whereas the game skips a locked difficulty
        // unless forced, keeps hardcore worlds on HARD and sends the new difficulty to all
        // players.
        this.difficulty = difficulty;
    }

    public int m_129944_(GameProfile profile) {
        // Every operator gets level 4 here; the game gives the level saved in the operator's list
        // entry.
        return playerList.m_11303_(profile) ? 4 : 0;
    }

    /** The single player's own profile: none on this stand-in server. */
    public boolean m_7779_(GameProfile profile) {
        return false;
    }

    public boolean m_18695_() {
        return Thread.currentThread() == serverThread;
    }

    /** Runs the task now on the server thread, else queues it for the next tick. */
    @Override
    public void execute(Runnable task) {
        if (m_18695_()) {
            task.run();
        } else {
            tasks.add(task);
        }
    }

    public void m_6937_(TickTask task) {
        tasks.add(task);
    }

    /** Runs the server loop for that many ticks: the stand-in's server runs as far as its driver (the start) asks. */
    public void runTicks(int ticks) {
        ticksAsked += ticks;
        m_130011_();
    }

    /**
     * runServer's loop: each tick moves the next tick's time 50 ms on (skipping ahead when more than 2 s behind), runs
     * the tick, lets delayed tasks run until 50 ms from now at the earliest, then waits for the next tick.
     */
    protected void m_130011_() {
        while (ticksAsked > 0) {
            --ticksAsked;
            long behind = Util.m_137550_() - f_129726_;
            // Skips ahead on every check past 2 s without a log; the game does so only when 15 s
            // have passed since its last "Can't keep up" warning, which it logs.
            if (behind > 2000L) {
                f_129726_ += behind / 50L * 50L;
            }
            f_129726_ += 50L;
            m_5705_(this::haveTime);
            mayHaveDelayedTasks = true;
            f_129727_ = Math.max(Util.m_137550_() + 50L, f_129726_);
            m_130012_();
        }
    }

    private boolean haveTime() {
        // The game also answers true while one of its queued tasks is running.
        return Util.m_137550_() < (mayHaveDelayedTasks ? f_129727_ : f_129726_);
    }

    /** waitUntilNextTick: runs the queued tasks; no sleep, as the next tick comes when the driver asks for it. */
    protected void m_130012_() {
        for (Runnable task; (task = tasks.poll()) != null; ) {
            task.run();
        }
        mayHaveDelayedTasks = false;
    }

    /** One server tick: the Forge server tick events around the queued tasks and every level's tick. */
    public void m_5705_(BooleanSupplier haveTime) {
        long start = System.nanoTime();
        ++tickCount;
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.START, haveTime, this));
        // The game's tick does not drain the queue; its tasks run between ticks while there is
        // time.
        for (Runnable task; (task = tasks.poll()) != null; ) {
            task.run();
        }
        // The game also ticks functions, sends each level's time to its players every 20 ticks and
        // autosaves every 6000 ticks; none of this happens here.
        for (ServerLevel level : new ArrayList<>(levels.values())) {
            MinecraftForge.EVENT_BUS.post(new TickEvent.LevelTickEvent(LogicalSide.SERVER, TickEvent.Phase.START, level, haveTime));
            level.m_8793_(haveTime);
            MinecraftForge.EVENT_BUS.post(new TickEvent.LevelTickEvent(LogicalSide.SERVER, TickEvent.Phase.END, level, haveTime));
        }
        connection.m_9721_();
        playerList.m_11288_();
        GameTestTicker.SINGLETON.tick();
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.END, haveTime, this));
        averageTickTime = averageTickTime * 0.8F + (System.nanoTime() - start) / 1.0E6F * 0.2F;
    }

    @Override
    public void m_213846_(Component message) {
        LOGGER.info(message.getString());
    }

    @Override
    public boolean m_6999_() {
        return true;
    }

    @Override
    public boolean m_7028_() {
        return true;
    }

    @Override
    public boolean m_6102_() {
        return false;
    }
}
