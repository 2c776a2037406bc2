// Stand-in for Minecraft 1.20.1's net.minecraft.client.Minecraft (plain replacement; the real game can't be had here).
package net.minecraft.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.Window;
import java.io.File;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.function.Function;
import net.minecraft.client.color.block.BlockColors;
import net.minecraft.client.color.item.ItemColors;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.components.toasts.ToastComponent;
import net.minecraft.client.gui.screens.Overlay;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.worldselection.WorldOpenFlows;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.resources.language.LanguageManager;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.client.sounds.MusicManager;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.client.tutorial.Tutorial;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.MultiPackResourceManager;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.storage.LevelStorageSource;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraftforge.client.ForgeHooksClient;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;

public class Minecraft implements Executor {
    public static final boolean f_91002_ = System.getProperty("os.name", "").toLowerCase().contains("mac");
    private static Minecraft instance;

    public ClientLevel f_91073_;
    public LocalPlayer f_91074_;
    public MultiPlayerGameMode f_91072_;
    public final Options f_91066_ = new Options();
    public Screen f_91080_;
    public final GameRenderer f_91063_ = new GameRenderer(this);
    public final LevelRenderer f_91060_ = new LevelRenderer();
    public final Font f_91062_ = new Font();
    public final Gui f_91065_;
    public final MouseHandler f_91067_ = new MouseHandler(this);
    public final KeyboardHandler f_91068_ = new KeyboardHandler(this);
    /** The game directory: the working directory, or -Dfw.gameDir (the pom's start points it into target/). */
    public final File f_91069_ = new File(System.getProperty("fw.gameDir", "."));
    public HitResult f_91077_;

    private final Deque<Runnable> pending = new ArrayDeque<>();
    private final Window window = new Window();
    private final RenderTarget mainRenderTarget = new TextureTarget(854, 480, true, f_91002_);
    private final SoundManager soundManager = new SoundManager();
    private final MusicManager musicManager = new MusicManager();
    private final ToastComponent toasts = new ToastComponent(this);
    private final Tutorial tutorial = new Tutorial();
    private final TextureManager textureManager = new TextureManager(null);
    private final RenderBuffers renderBuffers = new RenderBuffers();
    private final ItemRenderer itemRenderer = new ItemRenderer();
    private final EntityRenderDispatcher entityRenderDispatcher = new EntityRenderDispatcher(this, itemRenderer);
    private final BlockEntityRenderDispatcher blockEntityRenderDispatcher = new BlockEntityRenderDispatcher();
    private final EntityModelSet entityModels = new EntityModelSet();
    private final BlockRenderDispatcher blockRenderer = new BlockRenderDispatcher();
    private final BlockColors blockColors = new BlockColors();
    private final ItemColors itemColors = new ItemColors();
    private final ModelManager modelManager = new ModelManager();
    private final LanguageManager languageManager = new LanguageManager();
    private User user = new User("Player", java.util.UUID.nameUUIDFromBytes("OfflinePlayer:Player".getBytes(java.nio.charset.StandardCharsets.UTF_8)));
    // The client's resources are the classpath's assets/ (made on first use); worlds are kept under saves/.
    private ResourceManager resourceManager;
    private final LevelStorageSource levelSource = new LevelStorageSource(f_91069_.toPath().resolve("saves"));
    private Entity cameraEntity;
    private Entity standInSource;
    private IntegratedServer singleplayerServer;
    private ClientPacketListener connection;
    private io.netty.channel.embedded.EmbeddedChannel standInChannel;
    private Overlay overlay;
    private boolean paused;
    private float partialTick;
    private int fps;
    private boolean running = true;
    /** Frames rendered and client ticks run, on the stand-in's clock of FRAME_RATE frames a second. */
    private long frames;
    private long ticks;
    /** The stand-in's frame rate: a 60 Hz display with vsync on, the game's default; the game ticks 20 times a second. */
    public static final int FRAME_RATE = 60;

    private Minecraft() {
        this.f_91065_ = new net.minecraftforge.client.gui.overlay.ForgeGui(this);
    }

    public static boolean m_91404_() {
        return !m_91087_().f_91066_.f_92062_;
    }

    /**
     * Creates the client on first call; the game's instance is set once by its own constructor at
     * startup instead.
     */
    public static Minecraft m_91087_() {
        if (instance == null) {
            instance = new Minecraft();
        }
        return instance;
    }

    @Override
    public void execute(Runnable task) {
        // Always runs the task at once on the calling thread; the game's execute queues a task
        // handed in from another thread for its next tick.
        task.run();
    }

    /** Hands a task to the client thread (run at the next client tick); the future completes when it has run. */
    public CompletableFuture<Void> m_18707_(Runnable task) {
        CompletableFuture<Void> done = new CompletableFuture<>();
        pending.add(() -> {
            try {
                task.run();
                done.complete(null);
            } catch (RuntimeException e) {
                done.completeExceptionally(e);
            }
        });
        return done;
    }

    public void m_6937_(Runnable task) {
        pending.add(task);
    }

    /**
     * The stand-in host's login of this client into the server running in the same process (what the game does on
     * joining a single-player world): the connection to the server's end {@code serverEnd} with its tab list, the client
     * level, the local player with the given profile, and its game mode. Each client tick the local player then takes
     * the position and rotation of {@code source}, the server's player it stands for.
     */
    public LocalPlayer joinStandIn(IntegratedServer server, com.mojang.authlib.GameProfile profile, Entity source,
            net.minecraft.network.Connection serverEnd) {
        this.singleplayerServer = server;
        this.user = new User(profile.getName(), profile.getId());
        // The game's in-memory channel: what the server sends waits there for this client's tick; what this client
        // sends reaches the server's listener at once.
        io.netty.channel.embedded.EmbeddedChannel channel = new io.netty.channel.embedded.EmbeddedChannel(serverEnd);
        this.standInChannel = channel;
        this.connection = new ClientPacketListener(this);
        connection.setSink(packet -> {
            if (channel.isOpen()) {
                channel.writeInbound(packet);
            }
        });
        connection.addPlayer(profile);
        this.f_91072_ = new MultiPlayerGameMode(this, connection);
        return respawnStandIn(source);
    }

    /** handleRespawn's part: the client's level and player anew, for the integrated server's new player of this client's profile. */
    public void respawnStandIn() {
        Entity source = singleplayerServer.m_6846_().m_11259_(user.m_92548_().getId());
        if (source != null) {
            respawnStandIn(source);
        }
    }

    /** The client's level and player in the dimension of {@code source}: at the join, and when the server moved him (respawn, another dimension). */
    private LocalPlayer respawnStandIn(Entity source) {
        this.f_91073_ = new ClientLevel(connection, source.m_9236_().m_46472_(), source.m_9236_());
        this.f_91074_ = new LocalPlayer(this, f_91073_, connection);
        f_91074_.m_20234_(source.m_19879_());
        f_91074_.m_6034_(source.m_20185_(), source.m_20186_(), source.m_20189_());
        f_91073_.m_7967_(f_91074_);
        this.standInSource = source;
        this.cameraEntity = f_91074_;
        m_91152_(null);
        return f_91074_;
    }

    /** The game's slot sync: each slot (and the held one) of the client player follows the server player's. */
    private static void mirrorInventory(net.minecraft.world.entity.player.Inventory from, net.minecraft.world.entity.player.Inventory to) {
        for (int slot = 0; slot < from.m_6643_(); slot++) {
            if (!net.minecraft.world.item.ItemStack.m_41728_(from.m_8020_(slot), to.m_8020_(slot))) {
                to.m_6836_(slot, from.m_8020_(slot).m_41777_());
            }
        }
        to.f_35977_ = from.f_35977_;
    }

    /**
     * Runs the tasks handed over with m_6937_, then handles the packets the server sent (the game hands each to this
     * thread as a task); a client that left its level takes none.
     */
    @SuppressWarnings("unchecked")
    public void m_18699_() {
        Runnable task;
        while ((task = pending.poll()) != null) {
            task.run();
        }
        for (Object packet; standInChannel != null && (packet = standInChannel.readOutbound()) != null; ) {
            if (f_91073_ != null) {
                ((net.minecraft.network.protocol.Packet<net.minecraft.network.protocol.game.ClientGamePacketListener>) packet).m_5797_(connection);
            }
        }
    }

    /**
     * One client tick, in the game's order: pending tasks, the Forge client tick START event, the HUD, what the
     * crosshair hits, the open screen (or, with none, the key presses), the player's tick, the sounds, then the END event. The stand-in host calls it once per game tick.
     */
    public void m_91398_() {
        m_18699_();
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.START));
        if (f_91074_ != null && standInSource instanceof net.minecraft.world.entity.LivingEntity source && source.m_21224_()) {
            f_91074_.m_7583_(); // no death screen here: the client asks to respawn as soon as its player is dead
        }
        if (f_91074_ != null && standInSource != null) {
            f_91074_.m_146867_(); // last tick's place, which a frame's partial tick interpolates from
            f_91074_.m_6034_(standInSource.m_20185_(), standInSource.m_20186_(), standInSource.m_20189_());
            f_91074_.m_146922_(standInSource.m_146908_());
            f_91074_.m_146926_(standInSource.m_146909_());
            if (f_91074_.m_20202_() != null && f_91074_.m_20202_().m_213877_()) {
                f_91074_.m_8127_(); // the server removed his vehicle, so it leaves the client level with its riders off
            }
            f_91074_.m_6853_(standInSource.m_20096_());
        }
        if (f_91074_ != null && standInSource instanceof net.minecraft.world.entity.player.Player source) {
            mirrorInventory(source.m_150109_(), f_91074_.m_150109_());
        }
        f_91065_.m_193832_(paused);
        if (f_91073_ != null) {
            f_91063_.m_109087_(1.0F);
        }
        if (f_91073_ != null && !paused) {
            f_91060_.m_109823_();
        }
        if (f_91080_ != null) {
            f_91080_.m_86600_();
        }
        if (f_91080_ == null && f_91074_ != null) {
            m_91277_();
        }
        if (f_91074_ != null && !paused) {
            f_91074_.m_8119_(); // the level's tick of its own player: his step on the keys, and what he tells the server
        }
        soundManager.m_120389_(paused);
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
    }

    /**
     * One frame of the game's loop (runTick): the queued tasks, the ticks due by the clock (20 a second: the integrated
     * server's, then the client's), then the frame rendered between the RenderTickEvent START and END. Nothing is drawn.
     */
    public void m_91383_(boolean renderLevel) {
        if (mainRenderTarget.f_83915_ != window.m_85441_() || mainRenderTarget.f_83916_ != window.m_85442_()) {
            m_5741_();
        }
        m_18699_();
        frames++;
        // The game times ticks and the partial tick by the system clock; here both follow the
        // frame count alone. Frame 4, for instance: due is 80 / 60 = 1 tick, and partialTick is
        // (80 % 60) / 60, about 0.33.
        long due = frames * 20 / FRAME_RATE;
        for (; ticks < due; ticks++) {
            if (singleplayerServer != null) {
                singleplayerServer.m_5705_(() -> true);
            }
            m_91398_();
        }
        partialTick = (frames * 20 % FRAME_RATE) / (float) FRAME_RATE;
        long nanoTime = frames * 1_000_000_000L / FRAME_RATE;
        MinecraftForge.EVENT_BUS.post(new TickEvent.RenderTickEvent(TickEvent.Phase.START, partialTick));
        f_91063_.m_109093_(partialTick, nanoTime, renderLevel);
        MinecraftForge.EVENT_BUS.post(new TickEvent.RenderTickEvent(TickEvent.Phase.END, partialTick));
        // A fixed value, not a count of the frames over the last second as in the game.
        fps = FRAME_RATE;
    }

    /** Whether the game still runs: false once m_91395_ has stopped it. */
    public boolean isStandInRunning() {
        return running;
    }

    /** Frames rendered since the start. */
    public long standInFrames() {
        return frames;
    }

    /**
     * The key presses of a tick (handleKeybinds): the inventory key opens the inventory, a ridden horse's through the
     * server; each click of attack, use and pick-block acts, unless an item is in use.
     */
    private void m_91277_() {
        while (f_91066_.f_92092_.m_90859_()) {
            if (f_91072_.m_105292_()) {
                f_91074_.m_108628_();
            } else {
                m_91152_(new net.minecraft.client.gui.screens.inventory.InventoryScreen(f_91074_));
            }
        }
        if (f_91074_.m_6117_()) {
            // While an item is in use, letting go of the use key releases it, and clicks do nothing.
            if (!f_91066_.f_92095_.m_90857_()) {
                f_91072_.m_105277_(f_91074_);
            }
            while (f_91066_.f_92096_.m_90859_() || f_91066_.f_92095_.m_90859_() || f_91066_.f_92097_.m_90859_()) {
            }
            return;
        }
        // Only clicks act: the game also repeats use every few ticks while the use key is held and
        // keeps breaking a block while attack is held, and it reads other keys (hotbar, drop,
        // chat, perspective); none of that happens here.
        while (f_91066_.f_92096_.m_90859_()) {
            m_202354_();
        }
        while (f_91066_.f_92095_.m_90859_()) {
            m_91276_();
        }
        while (f_91066_.f_92097_.m_90859_()) {
            ForgeHooksClient.onClickInput(2, f_91066_.f_92097_, InteractionHand.MAIN_HAND); // pickBlock: only Forge's event
        }
    }

    /**
     * startAttack: Forge's InteractionKeyMappingTriggered for the click; unless cancelled, the attack on the entity or
     * the start of breaking the block the crosshair hits (a miss resets the attack strength); the hand swings unless a
     * handler said not to.
     */
    private void m_202354_() {
        // The game also ignores attack clicks during a ten-tick cooldown after a miss outside
        // creative; this stub has no such cooldown.
        if (f_91077_ == null) {
            return;
        }
        InputEvent.InteractionKeyMappingTriggered event = ForgeHooksClient.onClickInput(0, f_91066_.f_92096_, InteractionHand.MAIN_HAND);
        if (!event.isCanceled()) {
            if (f_91077_ instanceof EntityHitResult hit) {
                f_91072_.m_105223_(f_91074_, hit.m_82443_());
            } else if (f_91077_ instanceof BlockHitResult hit && hit.m_6662_() == HitResult.Type.BLOCK
                    && !f_91073_.m_8055_(hit.m_82425_()).m_60795_()) {
                f_91072_.m_105269_(hit.m_82425_(), hit.m_82434_());
            } else {
                f_91074_.m_36334_();
            }
        }
        if (event.shouldSwingHand()) {
            f_91074_.m_6674_(InteractionHand.MAIN_HAND);
        }
    }

    /**
     * startUseItem: for each hand, Forge's InteractionKeyMappingTriggered (cancelled: the hand swings if asked, and the
     * click ends); then the use of the entity (at its point first) or the block the crosshair hits, else of the item in
     * the hand. A use that takes the click ends it, and swings the hand if it asks to.
     */
    private void m_91276_() {
        // The game also waits four ticks between uses and skips entities outside the world border;
        // neither check is made here.
        for (InteractionHand hand : InteractionHand.values()) {
            InputEvent.InteractionKeyMappingTriggered event = ForgeHooksClient.onClickInput(1, f_91066_.f_92095_, hand);
            if (event.isCanceled()) {
                if (event.shouldSwingHand()) {
                    f_91074_.m_6674_(hand);
                }
                return;
            }
            InteractionResult result = InteractionResult.PASS;
            if (f_91077_ instanceof EntityHitResult hit) {
                result = f_91072_.m_105230_(f_91074_, hit.m_82443_(), hit, hand);
                if (!result.m_19077_()) {
                    result = f_91072_.m_105226_(f_91074_, hit.m_82443_(), hand);
                }
            } else if (f_91077_ instanceof BlockHitResult hit && hit.m_6662_() == HitResult.Type.BLOCK) {
                result = f_91072_.m_233732_(f_91074_, hand, hit);
                if (result == InteractionResult.FAIL) {
                    return;
                }
            }
            boolean swing = event.shouldSwingHand();
            if (!result.m_19077_() && !f_91074_.m_21120_(hand).m_41619_()) {
                result = f_91072_.m_233721_(f_91074_, hand);
                swing = true;
            }
            if (result.m_19077_()) {
                if (result.m_19080_() && swing) {
                    f_91074_.m_6674_(hand);
                }
                return;
            }
        }
    }

    public void m_91152_(Screen screen) {
        Screen old = f_91080_;
        // Unlike the game, a null screen is not swapped for the title or death screen, and opening
        // a screen neither releases the key mappings nor frees the mouse.
        if (screen != null) {
            ScreenEvent.Opening event = new ScreenEvent.Opening(old, screen);
            if (MinecraftForge.EVENT_BUS.post(event)) {
                return;
            }
            screen = event.getNewScreen();
        }
        // Forge's game also posts ScreenEvent.Closing for the old screen before removing it; this
        // stub posts nothing.
        if (old != null && screen != old) {
            old.m_7861_();
        }
        f_91080_ = screen;
        if (screen != null) {
            screen.m_6575_(this, window.m_85445_(), window.m_85446_());
        }
    }

    public void m_91320_(Screen screen) {
        f_91073_ = null;
        f_91074_ = null;
        cameraEntity = null;
        m_91152_(screen);
    }

    public Entity m_91288_() {
        // The game returns the set camera entity as is, null included; this falls back to the
        // local player.
        return cameraEntity != null ? cameraEntity : f_91074_;
    }

    public void m_91118_(Entity entity) {
        this.cameraEntity = entity;
    }

    public IntegratedServer m_91092_() {
        return singleplayerServer;
    }

    public ClientPacketListener m_91403_() {
        return connection;
    }

    public float m_91296_() {
        return partialTick;
    }

    public boolean m_91104_() {
        // paused is never set in this stub, so this is always false; the game pauses a
        // single-player game while a pausing screen is open.
        return paused;
    }

    public void m_91395_() {
        running = false;
    }

    public void m_5741_() {
        // The game's resize also resizes the game renderer; here only the window's GUI scale, the
        // main target and the screen follow.
        window.m_85378_(window.m_85385_(f_91066_.m_231928_().m_231551_(), f_91066_.m_231819_().m_231551_()));
        mainRenderTarget.m_83941_(window.m_85441_(), window.m_85442_(), f_91002_);
        if (f_91080_ != null) {
            f_91080_.m_6574_(this, window.m_85445_(), window.m_85446_());
        }
    }

    public int m_260875_() {
        return fps;
    }

    public Window m_91268_() {
        return window;
    }

    public RenderTarget m_91385_() {
        return mainRenderTarget;
    }

    public SoundManager m_91106_() {
        return soundManager;
    }

    public MusicManager m_91397_() {
        return musicManager;
    }

    public ToastComponent m_91300_() {
        return toasts;
    }

    public Tutorial m_91301_() {
        return tutorial;
    }

    public TextureManager m_91097_() {
        return textureManager;
    }

    public RenderBuffers m_91269_() {
        return renderBuffers;
    }

    public EntityRenderDispatcher m_91290_() {
        return entityRenderDispatcher;
    }

    public BlockEntityRenderDispatcher m_167982_() {
        return blockEntityRenderDispatcher;
    }

    public EntityModelSet m_167973_() {
        return entityModels;
    }

    public ItemRenderer m_91291_() {
        return itemRenderer;
    }

    public BlockRenderDispatcher m_91289_() {
        return blockRenderer;
    }

    public ItemColors m_91297_() {
        return itemColors;
    }

    public BlockColors m_91298_() {
        return blockColors;
    }

    public ModelManager m_91304_() {
        return modelManager;
    }

    public LanguageManager m_91102_() {
        return languageManager;
    }

    public User m_91094_() {
        return user;
    }

    public Overlay m_91265_() {
        // overlay is never set, so this is always null; the game shows a loading overlay while
        // resources load.
        return overlay;
    }

    public ResourceManager m_91098_() {
        if (resourceManager == null) {
            resourceManager = new MultiPackResourceManager(PackType.CLIENT_RESOURCES);
        }
        return resourceManager;
    }

    public LevelStorageSource m_91392_() {
        return levelSource;
    }

    public WorldOpenFlows m_231466_() {
        return new WorldOpenFlows(this, levelSource);
    }

    public Function<ResourceLocation, TextureAtlasSprite> m_91258_(ResourceLocation atlas) {
        return modelManager.m_119428_(atlas)::m_118316_;
    }
}
