/*
 * Turns verse packets into client-side visuals and sounds, and plays them back frame by frame.
 * `accept` reads each packet kind and turns it into entries in four static collections: standing
 * circles keyed by speaker, fading circles, scheduled kneel strikes and sky pillars. It also
 * queues sounds with future start ticks. `onRender` draws every entry once per frame at the
 * AFTER_WEATHER stage into the shared buffers, drops expired entries while iterating, and flushes
 * the buffers in a fixed order. The tick handler lowers master volume during a short window set by
 * the final strike, and the camera-angle handler adds the tremor and impact shakes that kneel
 * drawing and `landed` record in CAMERA_MOTION.
 */
package com.example.mymod.dragontongue.client;

import com.example.mymod.client.Bloom;
import com.example.mymod.client.Comfort;
import com.example.mymod.client.GpuTimer;
import com.example.mymod.client.GpuTimerData;
import com.example.mymod.client.LevelStageMatrix;
import com.example.mymod.client.ScenePressure;
import com.example.mymod.client.SceneRefraction;
import com.example.mymod.client.ShaderCompat;
import com.example.mymod.client.SoftFx;
import com.example.mymod.dragontongue.DragonGlyphs;
import com.example.mymod.dragontongue.DragonPackets;
import com.example.mymod.dragontongue.DragonSounds;
import com.example.mymod.dragontongue.DragonVerse;
import com.example.mymod.dragontongue.DragonWord;
import com.example.mymod.siegebreaker.client.SiegebreakerFx;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterShadersEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

/**
 * Efeitos de cliente dos versos: círculos de palavras, o ajoelhar do céu,
 * pilares e o tremor da câmera.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
public final class DragonVerseFx {
    /**
     * NIGHT and INK come from the same flat() recipe but have distinct names, so each has its own
     * BufferBuilder in BUFFERS and is flushed on its own in onRender's finally block.
     */
    private static final RenderType NIGHT = Types.flat("dragon_tongue_verse_night");
    private static final RenderType INK = Types.flat("dragon_tongue_verse_ink");
    /**
     * GLOW differs from the flat types in its transparency shard and in also targeting
     * Bloom.output(), so anything drawn through painter.glow feeds the bloom pass.
     */
    private static final RenderType GLOW = Types.glow();
    /**
     * SKY reads the vault shader through a supplier. onRender only asks for this type when vault
     * is already loaded and otherwise routes sky geometry into NIGHT.
     */
    private static final RenderType SKY = Types.sky();
    /**
     * Assigned only by the Shaders.register callback and null until that runs. onRender checks it
     * before setting the VaultTime uniform and before choosing SKY.
     */
    private static ShaderInstance vault;

    /**
     * Each render type drawn here gets its own builder, sized by how much geometry it takes. INK
     * is the largest because every ring stroke lands there when the GPU path is off. A type not
     * listed shares the small fallback builder.
     */
    private static final MultiBufferSource.BufferSource BUFFERS =
            MultiBufferSource.m_109900_(Map.of(
                    SKY,
                    new BufferBuilder(32768),
                    NIGHT,
                    new BufferBuilder(32768),
                    INK,
                    new BufferBuilder(131072),
                    GLOW,
                    new BufferBuilder(32768),
                    SoftFx.ALPHA,
                    new BufferBuilder(8192)
            ), new BufferBuilder(256));

    /**
     * RGB triples in 0..1, passed whole to Painter.v, which reads indices 0 to 2.
     */
    private static final float[] VAULT = {0.000F, 0.000F, 0.000F};
    private static final float[] RIM = {0.090F, 0.075F, 0.200F};
    private static final float[] STAR = {0.920F, 0.950F, 1.000F};
    private static final float[] SHADE = {0.030F, 0.030F, 0.050F};
    private static final float[] DUST = {0.580F, 0.550F, 0.500F};
    private static final float[] AIR = {0.840F, 0.830F, 0.860F};
    private static final float[] GRIT = {0.660F, 0.640F, 0.600F};
    /**
     * Normal passed to every flat ring stroke, and the reference axis from which camera-facing
     * billboards build their sideways vector.
     */
    private static final Vec3 UP = new Vec3(0.0D, 1.0D, 0.0D);
    /**
     * Base height of floating non-Earth ring stacks above the circle point. It is also the column
     * height handed to DragonRendFx.bolt for packet kind 4.
     */
    static final double HEIGHT = 34.0D;
    /**
     * For overcast kneels, the ring stack's height is interpolated from HEIGHT to HIGH_OVER as
     * lift goes from 0 to 1, over RISE ticks.
     */
    static final double HIGH_OVER = 64.0D;
    static final double RISE = 26.0D;
    /**
     * Windup of the two echo ghosts built for packet kind 5. A ghost starts QUICK_WINDUP ticks
     * before its echo delay, so it lands exactly at that delay.
     */
    private static final int QUICK_WINDUP = 20;
    /**
     * Windup of the final root strike. It starts at run - 96 = 74 ticks after the packet and lands
     * at 170.
     */
    private static final int LAST_WINDUP = 96;
    /**
     * The decree sound is scheduled this many ticks before the final strike: now + 170 - 90 = now
     * + 80.
     */
    private static final int DECREE_LEAD = 90;
    /**
     * Length of the freeze window that comes just before the final flash. It is shared by
     * ScenePressure.still, the kneel clock freeze, pressedGround and the volume dip in quiet().
     */
    private static final int STILL = 10;

    /**
     * Keyed by speaker entity id, so each speaker has at most one live circle. Kind 0 replaces it,
     * kind 1 extends it, and kinds 2 and 3 remove it.
     */
    private static final Map<Integer, Circle> CIRCLES = new HashMap<>();
    /**
     * Circles taken out of CIRCLES that still fade out. onRender drops each one once (now -
     * endedAt) / fade reaches 1.
     */
    private static final List<Circle> ENDING = new ArrayList<>();
    /**
     * Scheduled strikes. An entry can have a start tick in the future, and it stays queued but
     * undrawn until then.
     */
    private static final List<Kneel> KNEELS = new ArrayList<>();
    private static final List<Pillar> PILLARS = new ArrayList<>();
    /**
     * World tick at which full muting begins. Long.MIN_VALUE means no dip is pending, and quiet()
     * clears it back to that value once the window passes.
     */
    private static long quietAt = Long.MIN_VALUE;
    /**
     * True while master volume is lowered, so quiet() restores the option value exactly once.
     * clear() leaves this flag alone, so the next tick with quietAt unset still restores volume.
     */
    private static boolean quiet;

    private static final DragonCameraMotion CAMERA_MOTION = new DragonCameraMotion();

    static {
        // Registers onRender with ShaderCompat's late-pass replay, in addition to the normal event
        // subscription. onRender's first check asks ShaderCompat whether to skip the current call.
        ShaderCompat.replayInLatePass(DragonVerseFx::onRender);
    }

    /**
     * Outer ring radius of an orbiting sphere. The inner ring sits SATELLITE_BAND lower, at 5.4 -
     * 0.74 = 4.66, which is also the radius the baked star uses.
     */
    private static final double SATELLITE = 5.4D;
    private static final double SATELLITE_BAND = 0.74D;

    // Tinta neutra usada ao guardar as figuras das esferas na GPU.
    private static final DragonCircleFx.Ink KEPT =
            new DragonCircleFx.Ink(1.0F, 1.0F, 0.0F, 1.0D);

    /**
     * Subclassed only to reach RenderType's protected factory and state shards. The constructor is
     * never called here.
     */
    private static final class Types extends RenderType {
        private Types(String name, VertexFormat format, VertexFormat.Mode mode, int size,
                     boolean affectsCrumbling, boolean sortOnUpload, Runnable setup, Runnable clear) {
            super(name, format, mode, size, affectsCrumbling, sortOnUpload, setup, clear);
        }

        /**
         * All three render types use the same vertex format and QUADS mode, so every Painter.v
         * call supplies one vertex and every four calls close a quad. They differ in shader shard,
         * transparency shard and glow's extra output target.
         */
        static RenderType flat(String name) {
            return RenderType.m_173215_(
                    name,
                    DefaultVertexFormat.f_85815_,
                    VertexFormat.Mode.QUADS,
                    65536,
                    false,
                    false,
                    CompositeState.m_110628_()
                            .m_173292_(f_173104_)
                            .m_110685_(f_110139_)
                            .m_110661_(f_110110_)
                            .m_110663_(f_110113_)
                            .m_110687_(f_110115_)
                            .m_110691_(false)
            );
        }

        // Usa o shader da abóbada quando ele já foi carregado.
        static RenderType sky() {
            // The shader shard wraps a supplier, so vault is read when the type is drawn rather
            // than when the class loads.
            return RenderType.m_173215_(
                    "dragon_tongue_verse_sky",
                    DefaultVertexFormat.f_85815_,
                    VertexFormat.Mode.QUADS,
                    32768,
                    false,
                    false,
                    CompositeState.m_110628_()
                            .m_173292_(new RenderStateShard.ShaderStateShard(() -> vault))
                            .m_110685_(f_110139_)
                            .m_110661_(f_110110_)
                            .m_110663_(f_110113_)
                            .m_110687_(f_110115_)
                            .m_110691_(false)
            );
        }

        /**
         * Same as flat() except for a different transparency shard and the Bloom.output() target.
         */
        static RenderType glow() {
            return RenderType.m_173215_(
                    "dragon_tongue_verse_glow",
                    DefaultVertexFormat.f_85815_,
                    VertexFormat.Mode.QUADS,
                    32768,
                    false,
                    false,
                    CompositeState.m_110628_()
                            .m_173292_(f_173104_)
                            .m_110685_(f_110136_)
                            .m_110661_(f_110110_)
                            .m_110675_(Bloom.output())
                            .m_110663_(f_110113_)
                            .m_110687_(f_110115_)
                            .m_110691_(false)
            );
        }
    }

    @Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class Shaders {
        private Shaders() {}

        @SubscribeEvent
        public static void register(RegisterShadersEvent event) throws IOException {
            // The shader is registered under the mod's "dragon_vault" location. The callback
            // stores the loaded instance in vault, which turns on SKY and the VaultTime uniform.
            event.registerShader(new ShaderInstance(
                    event.getResourceProvider(),
                    new ResourceLocation("fantasyweapons", "dragon_vault"),
                    DefaultVertexFormat.f_85815_
            ), shader -> vault = shader);
        }
    }

    private DragonVerseFx() {
    }

    /**
     * Drops every pending circle, strike and pillar and resets the mute time, camera motion and
     * the restore effects. The quiet flag is left for quiet() to restore volume on its next tick.
     */
    static void clear() {
        CIRCLES.clear();
        ENDING.clear();
        KNEELS.clear();
        PILLARS.clear();
        quietAt = Long.MIN_VALUE;
        CAMERA_MOTION.clear();
        DragonRestoreFx.clear();
    }

    /** Hash determinístico sem estado: 0..1. */
    private static double rnd(int seed, int i) {
        // Hashes seed and index into a value in 0..1 using the low 16 bits. seed 0 and i 0 give
        // exactly 0. The same pair always gives the same value, so particles land in the same
        // places every frame. Callers offset i by fixed amounts (i+300, i+400, and so on) to draw
        // independent values for each attribute.
        int h = seed * -1640531535 + i * -2048144789;
        h = (h ^ (h >>> 15)) * 0x2C1B3C6D;
        h ^= h >>> 12;
        return (h & 0xFFFF) / 65535.0D;
    }

    /** O verso que o próprio jogador diz agora. */
    record Own(DragonWord object, int clauses) {}

    @Nullable
    static Own own() {
        // Returns null when there is no local player or the player has no standing circle.
        // clauses() is the number of rings spoken so far.
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        Circle circle = player == null ? null : CIRCLES.get(player.m_19879_());
        return circle == null ? null : new Own(circle.object, circle.clauses.size());
    }

    // Raio do anel de índice i da pilha do círculo.
    static double radius(int i) {
        // Ring radii grow faster outward. Index 0 gives 5, 1 gives 10.6, 2 gives 17 and 3 gives
        // 24.2. spokes() calls this with index - 1, so index 0 there yields 5 - 5.2 + 0.4 = 0.2.
        return 5.0D + 5.2D * i + 0.4D * i * i;
    }

    private static double tier(int i) {
        // Vertical spacing of floating rings. Ring 2 sits 4.6 above ring 0.
        return 2.3D * i;
    }

    /**
     * clauses and added are parallel lists, and added.get(i) is the tick clause i appeared, which
     * drives that ring's opening animation. endedAt stays Long.MAX_VALUE while the circle stands,
     * and fade is the fade-out length in ticks.
     */
    private static final class Circle {
        final DragonWord object;
        final Vec3 at;
        final List<DragonWord> clauses = new ArrayList<>();
        final List<Long> added = new ArrayList<>();
        long endedAt = Long.MAX_VALUE;
        double fade = 16.0D;

        Circle(DragonWord object, Vec3 at) {
            this.object = object;
            this.at = at;
        }
    }

    /**
     * One strike at a point. landed, aftershock and rifts are latches changed during rendering, so
     * the landing effects, the aftershock craters and each rift fire once per strike even though
     * kneel() runs every frame.
     */
    private static final class Kneel {
        final Vec3 at;
        final List<DragonWord> clauses;
        final List<DragonWord> all;
        final boolean overcast;
        final long start;
        final int seed;
        final DragonVerse verse;
        boolean landed;
        boolean aftershock;
        double radius;
        int windup;
        float strength = 1.0F;
        boolean echo;
        int rifts;
        boolean last;

        Kneel(DragonVerse verse, Vec3 at, List<DragonWord> clauses, List<DragonWord> all,
                boolean overcast, long start) {
            this.verse = verse;
            this.at = at;
            this.all = all;
            this.overcast = overcast;
            // Overcast scales the radius by 1.75 and adds 30 ticks of windup. A verse with radius
            // 20 and windup 60 becomes 35 and 90.
            this.radius = verse.radius * (overcast ? 1.75F : 1.0F);
            this.windup = verse.windup + (overcast ? 30 : 0);
            this.clauses = clauses;
            this.start = start;
            // The seed comes from position and start tick. At x 10, z 4, start 1000: (int)(310 +
            // 68) + 1000 = 1378. Echo ghosts at the same point still differ because their start
            // ticks differ.
            this.seed = (int) (at.f_82479_ * 31.0D + at.f_82481_ * 17.0D) + (int) start;
        }
    }

    private record Pillar(Vec3 at, long start) {}

    /**
     * Every packet kind passes through the same guards. The packet returns early when there is no
     * level or the object word id is unknown, even for kinds that never read the word.
     */
    public static void accept(DragonPackets.Verse packet) {
        DragonPerfCheck.verse(packet);
        DragonCastClient.world();
        Minecraft minecraft = Minecraft.m_91087_();
        DragonWord word = DragonWord.byId(packet.object());
        if (minecraft.f_91073_ == null || word == null) return;
        long now = minecraft.f_91073_.m_46467_();
        Vec3 at = new Vec3(packet.x(), packet.y(), packet.z());
        Entity speaker = minecraft.f_91073_.m_6815_(packet.entityId());
        // Also true when the speaker entity is missing. Only remote speakers get the per-word
        // sound played at their position.
        boolean remote = speaker != minecraft.f_91074_;

        // Unknown clause ids are skipped, so this list can be shorter than the packet's and the
        // indices below count only known words.
        List<DragonWord> clauses = new ArrayList<>();
        for (int id : packet.clauses()) {
            DragonWord clause = DragonWord.byId(id);
            if (clause != null) clauses.add(clause);
        }

        switch (packet.kind()) {
            // Kind 0 always starts a fresh circle, and kind 1 extends the existing one or creates
            // it. The loop appends only clauses past the stored count, so a repeated packet adds
            // nothing. With 2 stored and 4 sent, clauses 2 and 3 are added, both stamped now, with
            // write pitch 0.40 and 0.35.
            case 0, 1 -> {
                Circle circle = CIRCLES.get(packet.entityId());
                if (circle == null || packet.kind() == 0) {
                    circle = new Circle(word, at);
                    CIRCLES.put(packet.entityId(), circle);
                }
                while (circle.clauses.size() < clauses.size()) {
                    DragonWord clause = clauses.get(circle.clauses.size());
                    circle.clauses.add(clause);
                    circle.added.add(now);
                    if (remote && speaker != null) {
                        minecraft.f_91073_.m_7785_(speaker.m_20185_(), speaker.m_20188_(), speaker.m_20189_(),
                                DragonSounds.word(clause), SoundSource.PLAYERS, 2.0F, 1.0F, false);
                    }
                    DragonCastClient.heardAt(at.m_82520_(0.0D, 4.0D, 0.0D),
                            DragonSounds.WRITE.get(), now, 6.0F,
                            0.55F - 0.05F * circle.clauses.size());
                }
                if (speaker != null) {
                    DragonCastClient.heardAt(speaker.m_146892_(), DragonSounds.SPEAK.get(), now, 1.6F, 0.9F);
                }
            }
            // Kind 2 completes a verse. Sending more clauses than most() marks it overcast and
            // trims the ring list to the first most(), while Kneel.all gets verse.overcast() of
            // the trimmed list. With most 3 and 5 clauses, three rings are drawn.
            case 2 -> {
                Circle circle = CIRCLES.remove(packet.entityId());
                DragonVerse verse = DragonVerse.byId(packet.verse());
                if (verse == null) return;
                boolean overcast = clauses.size() > verse.most();
                if (overcast) {
                    clauses = new ArrayList<>(clauses.subList(0, verse.most()));
                }
                // Earth restore never makes a Kneel. The circle fades over windup (+30 when
                // overcast) + STILL ticks instead of the default 16, and DragonRestoreFx draws the
                // rest.
                if (verse == DragonVerse.EARTH_RESTORE) {
                    if (circle != null) {
                        circle.endedAt = now;
                        circle.fade = (double) verse.windup + (overcast ? 30 : 0) + STILL;
                        ENDING.add(circle);
                    }
                    DragonRestoreFx.close(at,
                            speaker == null ? at.m_82520_(0.0D, 0.0D, -1.0D) : speaker.m_20182_(),
                            overcast ? verse.overcast(clauses) : clauses, overcast, now);
                    if (speaker != null) {
                        if (remote) DragonCastClient.heardAt(speaker.m_146892_(),
                                DragonSounds.word(verse.closer), now, 3.0F, 0.9F);
                        DragonCastClient.heardAt(speaker.m_146892_(), DragonSounds.SPEAK.get(), now + 6, 4.0F, 0.6F);
                    }
                    return;
                }
                // The strike starts now and is drawn from the next frame.
                KNEELS.add(new Kneel(verse, at, clauses, overcast ? verse.overcast(clauses) : clauses, overcast, now));
                // The roar is scheduled 12 ticks after the closing word.
                if (overcast) {
                    DragonCastClient.heardAt(at.m_82520_(0.0D, 40.0D, 0.0D),
                            DragonSounds.ROAR.get(), now + 12, 16.0F, 1.0F);
                }
                if (overcast) {
                    // One write sound per supported word, 3 ticks apart, with pitch rising 0.04
                    // each. These match the spheres that satellites() draws for overcast strikes.
                    for (int i = 0; i < verse.supported().size(); i++) {
                        DragonCastClient.heardAt(at.m_82520_(0.0D, 6.0D, 0.0D),
                                DragonSounds.WRITE.get(), now + 1 + i * 3L, 7.0F, 0.44F + 0.04F * i);
                    }
                }
                if (speaker != null) {
                    if (remote) DragonCastClient.heardAt(speaker.m_146892_(),
                            DragonSounds.word(verse.closer), now, 3.0F, 0.9F);
                    DragonCastClient.heardAt(speaker.m_146892_(), DragonSounds.SPEAK.get(), now + 6, 4.0F, 0.6F);
                }
                // One halt sound per ring, 6 ticks apart starting 6 ticks in, delayed 26 more when
                // overcast. With 3 rings and no overcast they fall at now + 6, 12 and 18.
                for (int i = 0; i < clauses.size(); i++) {
                    DragonCastClient.heardAt(at.m_82520_(0.0D, 6.0D, 0.0D),
                            DragonSounds.command(DragonWord.HALT), now + (overcast ? 26 : 0) + 6 + i * 6L,
                            7.0F, 0.5F + 0.06F * i);
                }
            }
            // Kind 3 abandons the circle. It fades with the default 16-tick fade and makes no
            // strike.
            case 3 -> {
                Circle circle = CIRCLES.remove(packet.entityId());
                if (circle != null) {
                    circle.endedAt = now;
                    ENDING.add(circle);
                }
            }
            // Earth restore gets a spur from DragonRestoreFx, and any other verse, including an
            // unknown id, gets a bolt of height HEIGHT.
            case 4 -> {
                if (DragonVerse.byId(packet.verse()) == DragonVerse.EARTH_RESTORE) {
                    DragonRestoreFx.spur(at, now);
                } else {
                    DragonRendFx.bolt(at, 2.5D, now, 9, 1.6F, HEIGHT);
                }
            }
            // Kind 5 schedules the final strike sequence. Pressure grips at 0, 54, 66 and 170
            // ticks, echo ghosts landing at 54 and 66, and the root landing at 170. The scene
            // freezes from 156 to 166, since 170 - 4 - STILL = 156.
            case 5 -> {
                DragonVerse verse = DragonVerse.byId(packet.verse());
                if (verse == null || verse == DragonVerse.EARTH_RESTORE) {
                    return;
                }
                ScenePressure.column(at, 48.0D, 76.0D, 192);
                ScenePressure.grip(now, 0.8F);
                ScenePressure.grip(now + 54, 0.9F);
                ScenePressure.grip(now + 66, 1.05F);
                int run = 170;
                ScenePressure.grip(now + run, 1.5F);
                // A cena congela por STILL ticks logo antes do golpe final.
                ScenePressure.still(now + run - 4 - STILL, now + run - 4);
                // Distance is measured horizontally only. Cameras within 170 blocks get the volume
                // dip at the start of the freeze.
                Vec3 cameraAt = minecraft.f_91063_.m_109153_().m_90583_();
                boolean near = Math.sqrt(Math.pow(cameraAt.f_82479_ - at.f_82479_, 2.0D)
                        + Math.pow(cameraAt.f_82481_ - at.f_82481_, 2.0D)) < 170.0D;
                // Só quem está perto do golpe tem o som abafado.
                if (near) quietAt = now + run - 4 - STILL;
                // Ecos e golpe final herdam as palavras de um ajoelhar no mesmo ponto, se houver.
                List<DragonWord> nearWords = List.of();
                List<DragonWord> nearClauses = List.of();
                // If several prior strikes qualify, the last one in list order wins. Echo and
                // final strikes are skipped, so the sequence inherits words only from an ordinary
                // strike within the 4.0 threshold.
                for (Kneel prior : KNEELS) {
                    if (!prior.echo && !prior.last && prior.at.m_82557_(at) < 4.0D) {
                        nearWords = prior.all;
                        nearClauses = prior.clauses;
                    }
                }
                // Ghosts carry no rings, since kneel() treats echo strikes as having zero rings,
                // but they keep nearWords for landing effects. Being echoes they never orbit, and
                // strength 0.6 weakens their shake, shock rings and sounds.
                int[] echoAt = {54, 66};
                for (int delay : echoAt) {
                    Kneel ghost = new Kneel(verse, at, List.of(), nearWords, true, now + delay - QUICK_WINDUP);
                    ghost.echo = true;
                    ghost.windup = QUICK_WINDUP;
                    ghost.strength = 0.6F;
                    KNEELS.add(ghost);
                }
                // The root is marked overcast and last, so kneel() treats it as already lifted to
                // HIGH_OVER and never as a rising chain. Radius 48 gives a rim of 48.5.
                Kneel root = new Kneel(verse, at, nearClauses, nearWords, true, now + run - LAST_WINDUP);
                root.last = true;
                root.windup = LAST_WINDUP;
                root.radius = 48.0D;
                root.strength = 1.7F;
                KNEELS.add(root);
                // Halt sounds for the inherited rings, 3 ticks apart starting 1 tick after the
                // root begins its windup.
                for (int i = 0; i < nearClauses.size(); i++) {
                    DragonCastClient.heardAt(at.m_82520_(0.0D, 6.0D, 0.0D),
                            DragonSounds.command(DragonWord.HALT),
                            root.start + 1 + i * 3L, 7.0F, 0.42F + 0.05F * i);
                }
                DragonCastClient.fromSky(at.m_82520_(0.0D, 20.0D, 0.0D),
                        DragonSounds.DECREE.get(), now + run - DECREE_LEAD, 1.0F);
            }
            // Pillars come only from SKY_KNEEL, and any queued strike within the 36.0 threshold
            // suppresses the pillar.
            case 6 -> {
                if (DragonVerse.byId(packet.verse()) != DragonVerse.SKY_KNEEL) return;
                for (Kneel quick : KNEELS) {
                    if (quick.at.m_82557_(at) < 36.0D) return;
                }
                PILLARS.add(new Pillar(at, now));
            }
            default -> {
            }
        }
    }

    /**
     * Immutable bundle passed to every draw helper. pose already includes the -camera translation,
     * so helpers give world coordinates directly. soft is null when SoftFx.prepare fails, and now
     * is the fractional tick.
     */
    private record Painter(Matrix4f pose, VertexConsumer sky, VertexConsumer night,
            VertexConsumer ink, VertexConsumer glow, @Nullable VertexConsumer soft,
            Vec3 camera, double now) {
        /**
         * Alpha is clamped before it is written, so callers can pass fades that overshoot. A
         * strength of 1.156 is drawn as 1.
         */
        void v(VertexConsumer buffer, Vec3 point, float[] rgb, float alpha) {
            buffer.m_252986_(pose, (float) point.f_82479_, (float) point.f_82480_, (float) point.f_82481_)
                    .m_85950_(rgb[0], rgb[1], rgb[2], Mth.m_14036_(alpha, 0.0F, 1.0F)).m_5752_();
        }

        /**
         * Scales x and z about the center and leaves heights alone. With extra 1.5, a point 10
         * blocks east of center draws 15 blocks east. kneel() uses this to spread overcast ring
         * stacks sideways.
         */
        Painter widened(Vec3 center, double extra) {
            Matrix4f boosted = new Matrix4f(pose)
                    .translate((float) center.f_82479_, 0.0F, (float) center.f_82481_)
                    .scale((float) extra, 1.0F, (float) extra)
                    .translate((float) -center.f_82479_, 0.0F, (float) -center.f_82481_);
            return new Painter(boosted, sky, night, ink, glow, soft, camera, now);
        }

        /** Mancha voltada à câmera: alfa cheio no centro, zero nas bordas. */
        void blob(VertexConsumer buffer, Vec3 at, double radius, float[] rgb, float strength) {
            // Emits 8 quads, each made of the center, two rim points and the center again, so
            // alpha falls from strength at the center to 0 at the rim. The guards skip near-zero
            // strength, a point at the camera and a degenerate sideways axis, which falls back to
            // x.
            if (buffer == null || strength <= 0.004F || radius <= 0.0D) return;
            Vec3 toward = camera.m_82546_(at);
            if (toward.m_82556_() < 1.0E-6D) return;
            toward = toward.m_82541_();
            Vec3 right = UP.m_82537_(toward);
            if (right.m_82556_() < 1.0E-6D) right = new Vec3(1.0D, 0.0D, 0.0D);
            right = right.m_82541_();
            Vec3 up = toward.m_82537_(right);
            int sides = 8;
            for (int i = 0; i < sides; i++) {
                double a0 = i * Math.PI * 2.0D / sides;
                double a1 = (i + 1) * Math.PI * 2.0D / sides;
                v(buffer, at, rgb, strength);
                v(buffer, at.m_82549_(right.m_82490_(Math.cos(a0) * radius))
                        .m_82549_(up.m_82490_(Math.sin(a0) * radius)), rgb, 0.0F);
                v(buffer, at.m_82549_(right.m_82490_(Math.cos(a1) * radius))
                        .m_82549_(up.m_82490_(Math.sin(a1) * radius)), rgb, 0.0F);
                v(buffer, at, rgb, strength);
            }
        }

        /** Tira entre dois pontos voltada à câmera, alfa no eixo e zero nas laterais. */
        void strip(VertexConsumer buffer, Vec3 a, Vec3 b, double width, float[] rgb, float edge, float tip) {
            // Two quads share the axis from a to b: alpha is edge at a and tip at b on the axis
            // and 0 at both outer sides. The width direction depends on the view, and the method
            // returns when it degenerates.
            Vec3 across = b.m_82546_(a).m_82537_(camera.m_82546_(a));
            if (across.m_82556_() < 1.0E-10D) return;
            across = across.m_82541_().m_82490_(width);
            v(buffer, a.m_82546_(across), rgb, 0.0F);
            v(buffer, b.m_82546_(across), rgb, 0.0F);
            v(buffer, b, rgb, tip);
            v(buffer, a, rgb, edge);
            v(buffer, a, rgb, edge);
            v(buffer, b, rgb, tip);
            v(buffer, b.m_82549_(across), rgb, 0.0F);
            v(buffer, a.m_82549_(across), rgb, 0.0F);
        }

        /** Disco horizontal: miolo com alfa cheio e anel externo que esmaece. */
        void disc(VertexConsumer buffer, Vec3 center, double outer, double innerFrac, float[] rgb, float edge) {
            // Each of 48 sectors writes a fan quad (center repeated) at full edge alpha out to
            // outer*innerFrac, then a ring quad fading to 0 at outer. With outer 360 and innerFrac
            // 0.55, the disc is solid to 198 and fades by 360.
            if (edge <= 0.004F) return;
            int sides = 48;
            for (int i = 0; i < sides; i++) {
                double a0 = i * Math.PI * 2.0D / sides;
                double a1 = (i + 1) * Math.PI * 2.0D / sides;
                Vec3 p0 = new Vec3(Math.cos(a0), 0.0D, Math.sin(a0));
                Vec3 p1 = new Vec3(Math.cos(a1), 0.0D, Math.sin(a1));
                v(buffer, center, rgb, edge);
                v(buffer, center.m_82549_(p0.m_82490_(outer * innerFrac)), rgb, edge);
                v(buffer, center.m_82549_(p1.m_82490_(outer * innerFrac)), rgb, edge);
                v(buffer, center, rgb, edge);
                v(buffer, center.m_82549_(p0.m_82490_(outer * innerFrac)), rgb, edge);
                v(buffer, center.m_82549_(p0.m_82490_(outer)), rgb, 0.0F);
                v(buffer, center.m_82549_(p1.m_82490_(outer)), rgb, 0.0F);
                v(buffer, center.m_82549_(p1.m_82490_(outer * innerFrac)), rgb, edge);
            }
        }
    }

    @SubscribeEvent
    public static void onRender(RenderLevelStageEvent event) {
        // The cheap empty check comes before any level lookup, so frames with nothing queued do no
        // work.
        if (ShaderCompat.skipStage()) return;
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_WEATHER) return;
        if (CIRCLES.isEmpty() && ENDING.isEmpty() && KNEELS.isEmpty() && PILLARS.isEmpty()) return;
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ == null) return;
        long perfStart = DragonPerfCheck.start();

        float partial = event.getPartialTick();
        // Fractional ticks keep animation smooth between game ticks. All ages below are doubles
        // measured against this value.
        double now = minecraft.f_91073_.m_46467_() + partial;
        Vec3 camera = minecraft.f_91063_.m_109153_().m_90583_();
        PoseStack poseStack = event.getPoseStack();
        // The pose is pushed and translated by -camera so vertices can be given in world space. It
        // is popped in the finally block even if drawing throws.
        poseStack.m_85836_();
        poseStack.m_85837_(-camera.f_82479_, -camera.f_82480_, -camera.f_82481_);
        Matrix4f pose = LevelStageMatrix.forStage(poseStack);

        boolean soft = SoftFx.prepare(0.8F);
        // The shader clock is world time in seconds (20 ticks each), wrapped at 4096 so the float
        // uniform stays small.
        if (vault != null) vault.m_173356_("VaultTime").m_5985_((float) (now / 20.0D % 4096.0D));
        boolean gpu = DragonVerseGpu.available();
        DragonPerfCheck.path(gpu);
        // Sky geometry falls back to NIGHT without the vault shader. Ink goes to DragonVerseGpu's
        // consumer when that path is available.
        Painter painter = new Painter(pose,
                BUFFERS.m_6299_(vault != null ? SKY : NIGHT),
                BUFFERS.m_6299_(NIGHT),
                gpu ? DragonVerseGpu.begin() : BUFFERS.m_6299_(INK),
                BUFFERS.m_6299_(GLOW),
                soft ? BUFFERS.m_6299_(SoftFx.ALPHA) : null,
                camera, now);
        try {
            for (Circle circle : CIRCLES.values()) standing(painter, circle, 1.0D);
            // Progress example: endedAt 100, fade 16, now 108 gives 0.5. At 1 or more the circle
            // is removed before drawing.
            for (var iterator = ENDING.iterator(); iterator.hasNext();) {
                Circle circle = iterator.next();
                double progress = (now - circle.endedAt) / circle.fade;
                if (progress >= 1.0D) { iterator.remove(); continue; }
                standing(painter, circle, progress);
            }
            for (var iterator = KNEELS.iterator(); iterator.hasNext();) {
                Kneel kneel = iterator.next();
                // Time a strike stays after windup: 310 ticks for primary overcast strikes, 400
                // for the final strike and 220 for others. A plain strike with windup 60 is
                // removed after 280 ticks. Strikes whose start is still ahead are kept but not
                // drawn.
                double tail = kneel.overcast && !kneel.echo && !kneel.last ? 310 : kneel.last ? 400 : 220;
                if (now - kneel.start > kneel.windup + tail) { iterator.remove(); continue; }
                if (now >= kneel.start) kneel(painter, minecraft, kneel, now - kneel.start);
            }
            for (var iterator = PILLARS.iterator(); iterator.hasNext();) {
                Pillar pillar = iterator.next();
                if (now - pillar.start > 230.0D) { iterator.remove(); continue; }
                pillar(painter, minecraft, pillar, now - pillar.start);
            }
        } finally {
            // Flush order is sky, night, ink, glow, then soft. On the GPU path ink and glow are
            // handed to DragonVerseGpu, and glow's CPU buffer is still flushed first. The finally
            // block ensures builders are flushed and timers closed even when a helper throws.
            poseStack.m_85849_();
            boolean profiledEnd = GpuTimer.begin(GpuTimerData.Section.DRAGON_VERSE);
            try {
                BUFFERS.m_109912_(SKY);
                BUFFERS.m_109912_(NIGHT);
                if (gpu) DragonVerseGpu.ink(INK); else BUFFERS.m_109912_(INK);
                BUFFERS.m_109912_(GLOW);
                if (gpu) DragonVerseGpu.glow(GLOW);
                if (soft) BUFFERS.m_109912_(SoftFx.ALPHA);
            } finally {
                if (profiledEnd) GpuTimer.end();
                DragonPerfCheck.cpu(GpuTimerData.Section.DRAGON_VERSE, perfStart);
            }
        }
    }

    private static double inkWidth(Painter painter, Vec3 visual) {
        // Stroke width has a floor of 0.085 and grows by 0.0042 per block of distance, so at 40
        // blocks it is 0.168 and distant rings stay visible. With camera and point both at the
        // origin, as in baking, it is the floor.
        return Math.max(0.085D, visual.m_82554_(painter.camera) * 0.0042D);
    }

    /**
     * Draws one clause ring, revealing the fraction given by opening, starting at angle. If
     * DragonVerseGpu.ring accepts the ring, nothing is drawn here. Otherwise it strokes a double
     * circle, a glyph band, medallions, an outer band with dashes, a petal polygon, and either a
     * core (index 0) or a knot band. The rotation calls tell the ink consumer each part's spin.
     */
    private static void ring(Painter painter, Vec3 visual, int index, DragonWord clause,
                             double angle, double opening, float red, float green, float blue, int layer) {
        if (DragonVerseGpu.ring(painter.ink, painter.pose, visual, index, clause, angle, opening,
                inkWidth(painter, visual), red, green, blue, layer)) return;
        float spin = 1.0F;
        DragonVerseGpu.rotation(painter.ink, spin);
        double radius = radius(index);
        double gap = 0.8D + 0.14D * index;
        DragonCircleFx.Ink ink = new DragonCircleFx.Ink(red, green, blue, inkWidth(painter, visual));
        // Segments per ring scale with radius and are clamped to 40..120. Radius 5 gives 35,
        // raised to 40. Radius 17 gives 119, and 24.2 gives 169, capped at 120. drawn is the count
        // revealed by opening, rounded up.
        int perRing = (int) Mth.m_14008_(radius * 7.0D, 40.0D, 120.0D);
        int drawn = (int) Math.ceil(perRing * Mth.m_14008_(opening, 0.0D, 1.0D));
        for (int side = 0; side < 2; side++) {
            // Outer circle at the radius with width 1.9 and inner circle one gap in with width
            // 1.1. The gap is 0.8 at index 0 and 1.22 at index 3.
            double at = radius - side * gap;
            for (int i = 0; i < drawn; i++) {
                double a0 = angle + i * Math.PI * 2.0D / perRing;
                double a1 = angle + (i + 1) * Math.PI * 2.0D / perRing;
                DragonCircleFx.stroke(painter.ink, painter.pose,
                        visual.m_82520_(Math.cos(a0) * at, 0.0D, Math.sin(a0) * at),
                        visual.m_82520_(Math.cos(a1) * at, 0.0D, Math.sin(a1) * at),
                        UP, ink, layer, side == 0 ? 1.9D : 1.1D);
            }
        }

        // Glyphs sit midway between the two circles. The circumference divided by glyphSize*0.8 is
        // passed to DragonGlyphs.ring. A piece is skipped until both of its angular ends
        // (fractions of a turn) fall within opening, so text appears as the ring opens.
        double glyphSize = gap * 0.6D;
        double mid = radius - gap * 0.5D;
        for (float[] mark : DragonGlyphs.ring(clause.reading,
                Math.PI * 2.0D * mid / (glyphSize * 0.8D)).pieces()) {
            if (Math.max(mark[0], mark[2]) > opening) continue;
            double t0 = angle + mark[0] * Math.PI * 2.0D;
            double t1 = angle + mark[2] * Math.PI * 2.0D;
            double r0 = mid + (mark[1] - 0.5D) * glyphSize;
            double r1 = mid + (mark[3] - 0.5D) * glyphSize;
            DragonCircleFx.stroke(painter.ink, painter.pose,
                    visual.m_82520_(Math.cos(t0) * r0, 0.0D, Math.sin(t0) * r0),
                    visual.m_82520_(Math.cos(t1) * r1, 0.0D, Math.sin(t1) * r1),
                    UP, ink, layer, 0.9D * mark[4]);
        }

        // 3 + index medallions sit outside the ring, each holding the clause's sign inside a
        // 14-segment circle, with a stalk back to the ring. The anchor sits 3.1 medallion sizes
        // past the radius. They stop appearing once their angular position passes opening.
        int dots = 3 + index;
        for (int i = 0; i < dots; i++) {
            double d = (i + 0.25D) / dots;
            if (d > opening) break;
            double theta = angle + d * Math.PI * 2.0D;
            double size = 0.42D + 0.1D * index;
            Vec3 across = new Vec3(Math.cos(theta), 0.0D, Math.sin(theta));
            Vec3 tangent = new Vec3(-across.f_82481_, 0.0D, across.f_82479_);
            Vec3 anchor = visual.m_82549_(across.m_82490_(radius + size * 3.1D));
            sign(painter, anchor, across.m_82490_(size), tangent.m_82490_(size), clause, ink, layer);
            Vec3 before = null;
            for (int seg = 0; seg <= 14; seg++) {
                double t = seg * Math.PI * 2.0D / 14;
                Vec3 point = anchor.m_82549_(across.m_82490_(Math.cos(t) * size * 1.75D))
                        .m_82549_(tangent.m_82490_(Math.sin(t) * size * 1.75D));
                if (before != null) {
                    DragonCircleFx.stroke(painter.ink, painter.pose, before, point, UP, ink, layer, 0.8D);
                }
                before = point;
            }
            DragonCircleFx.stroke(painter.ink, painter.pose,
                    visual.m_82549_(across.m_82490_(radius)),
                    anchor.m_82546_(across.m_82490_(size * 1.75D)),
                    UP, ink, layer, 0.8D);
        }

        // Outer band radius, just past the ring. With drawn segments it follows the same reveal as
        // the main circles.
        double br = radius + 0.34D + 0.05D * index;
        for (int i = 0; i < drawn; i++) {
            double a0 = angle + i * Math.PI * 2.0D / perRing;
            double a1 = angle + (i + 1) * Math.PI * 2.0D / perRing;
            DragonCircleFx.stroke(painter.ink, painter.pose,
                    visual.m_82520_(Math.cos(a0) * br, 0.0D, Math.sin(a0) * br),
                    visual.m_82520_(Math.cos(a1) * br, 0.0D, Math.sin(a1) * br),
                    UP, ink, layer, 0.7D);
        }
        // About 3.4 dashes per block of radius, so a radius of 10.6 gives 36. Every fourth dash is
        // longer, and the longer length grows with index.
        int dashes = (int) (radius * 3.4D);
        for (int i = 0; i < dashes; i++) {
            double d = (i + 0.5D) / dashes;
            if (d > opening) break;
            double theta = angle + d * Math.PI * 2.0D;
            double len = i % 4 == 0 ? 0.5D + 0.08D * index : 0.2D;
            DragonCircleFx.stroke(painter.ink, painter.pose,
                    visual.m_82520_(Math.cos(theta) * br, 0.0D, Math.sin(theta) * br),
                    visual.m_82520_(Math.cos(theta) * (br + len), 0.0D, Math.sin(theta) * (br + len)),
                    UP, ink, layer, 0.7D);
        }

        // The petal polygon turns the other way at 0.6 of the ring's speed, one gap inside the
        // inner circle. From index 2 on, chords skip one vertex and form a star. The 0.001
        // tolerance lets a fully open ring show its last petal.
        int petals = 3 + index;
        float otherSpin = -0.6F * spin;
        DragonVerseGpu.rotation(painter.ink, otherSpin);
        double petalRadius = radius - gap;
        double petalBase = -angle * 0.6D + index;
        for (int i = 0; i < petals; i++) {
            if ((i + 1.0D) / petals > opening + 0.001D) break;
            double a0 = petalBase + i * Math.PI * 2.0D / petals;
            double a1 = petalBase + (i + 1) * Math.PI * 2.0D / petals;
            DragonCircleFx.stroke(painter.ink, painter.pose,
                    visual.m_82520_(Math.cos(a0) * petalRadius, 0.0D, Math.sin(a0) * petalRadius),
                    visual.m_82520_(Math.cos(a1) * petalRadius, 0.0D, Math.sin(a1) * petalRadius),
                    UP, ink, layer, 1.0D);
            if (index >= 2) {
                double a2 = petalBase + (i + 2) * Math.PI * 2.0D / petals;
                DragonCircleFx.stroke(painter.ink, painter.pose,
                        visual.m_82520_(Math.cos(a0) * petalRadius, 0.0D, Math.sin(a0) * petalRadius),
                        visual.m_82520_(Math.cos(a2) * petalRadius, 0.0D, Math.sin(a2) * petalRadius),
                        UP, ink, layer, 0.6D);
            }
        }

        // Index 0 gets a 28-segment core at 0.36 of its radius (1.8 for radius 5) that does not
        // spin, and a triangle drawn only when fully open. Outer rings get a knot band instead.
        if (index == 0) {
            double core = radius * 0.36D;
            DragonVerseGpu.rotation(painter.ink, 0.0F);
            for (int i = 0; i < 28; i++) {
                if ((i + 1.0D) / 28 > opening) break;
                double a0 = i * Math.PI * 2.0D / 28;
                double a1 = (i + 1) * Math.PI * 2.0D / 28;
                DragonCircleFx.stroke(painter.ink, painter.pose,
                        visual.m_82520_(Math.cos(a0) * core, 0.0D, Math.sin(a0) * core),
                        visual.m_82520_(Math.cos(a1) * core, 0.0D, Math.sin(a1) * core),
                        UP, ink, layer, 1.1D);
            }
            DragonVerseGpu.rotation(painter.ink, otherSpin);
            for (int i = 0; i < 3 && opening >= 1.0D; i++) {
                double a0 = petalBase + Math.PI + i * Math.PI * 2.0D / 3;
                double a1 = petalBase + Math.PI + (i + 1) * Math.PI * 2.0D / 3;
                DragonCircleFx.stroke(painter.ink, painter.pose,
                        visual.m_82520_(Math.cos(a0) * core, 0.0D, Math.sin(a0) * core),
                        visual.m_82520_(Math.cos(a1) * core, 0.0D, Math.sin(a1) * core),
                        UP, ink, layer, 0.7D);
            }
        } else {
            DragonVerseGpu.rotation(painter.ink, -1.8F);
            // Midway between the previous ring's radius + 0.34 and this ring's petal radius. For
            // index 1: (5.34 + 9.66) / 2 = 7.5, giving 18 plates, with a small diamond on every
            // third plate.
            double knotRadius = (radius(index - 1) + 0.34D + petalRadius) * 0.5D;
            double knotBase = -angle * 1.8D;
            int plates = (int) (knotRadius * 2.4D);
            for (int i = 0; i < plates; i++) {
                if ((i + 1.0D) / plates > opening) break;
                double a0 = knotBase + i * Math.PI * 2.0D / plates;
                double a1 = a0 + Math.PI * 2.0D / plates * 0.55D;
                DragonCircleFx.stroke(painter.ink, painter.pose,
                        visual.m_82520_(Math.cos(a0) * knotRadius, 0.0D, Math.sin(a0) * knotRadius),
                        visual.m_82520_(Math.cos(a1) * knotRadius, 0.0D, Math.sin(a1) * knotRadius),
                        UP, ink, layer, 0.6D);
                if (i % 3 == 0) {
                    double b0 = a0 + Math.PI * 2.0D / plates * 0.78D;
                    double size = 0.13D + 0.025D * index;
                    Vec3 across = new Vec3(Math.cos(b0), 0.0D, Math.sin(b0));
                    Vec3 tangent = new Vec3(-across.f_82481_, 0.0D, across.f_82479_);
                    Vec3 c = visual.m_82549_(across.m_82490_(knotRadius));
                    DragonCircleFx.stroke(painter.ink, painter.pose,
                            c.m_82549_(across.m_82490_(size)), c.m_82549_(tangent.m_82490_(size)),
                            UP, ink, layer, 0.7D);
                    DragonCircleFx.stroke(painter.ink, painter.pose,
                            c.m_82549_(tangent.m_82490_(size)), c.m_82546_(across.m_82490_(size)),
                            UP, ink, layer, 0.7D);
                    DragonCircleFx.stroke(painter.ink, painter.pose,
                            c.m_82546_(across.m_82490_(size)), c.m_82546_(tangent.m_82490_(size)),
                            UP, ink, layer, 0.7D);
                    DragonCircleFx.stroke(painter.ink, painter.pose,
                            c.m_82546_(tangent.m_82490_(size)), c.m_82549_(across.m_82490_(size)),
                            UP, ink, layer, 0.7D);
                }
            }
        }
    }

    /**
     * Records a fully open ring at the origin with angle 0 and the same neutral color as KEPT,
     * into the baker. Placing the camera at the origin makes inkWidth return its floor.
     */
    static void bakeRing(DragonVerseGpu.Baker baker, int index, DragonWord clause, int layer) {
        Painter painter = new Painter(new Matrix4f(), baker, baker, baker, baker, null, Vec3.f_82478_, 0.0D);
        ring(painter, Vec3.f_82478_, index, clause, 0.0D, 1.0D, 1.0F, 1.0F, 0.0F, layer);
    }

    /**
     * Same geometry as the bake, but in a fixed color and at the caller's angle.
     */
    static void referenceRing(VertexConsumer ink, int index, DragonWord clause, int layer, double angle) {
        Painter painter = new Painter(new Matrix4f(), ink, ink, ink, ink, null, Vec3.f_82478_, 0.0D);
        ring(painter, Vec3.f_82478_, index, clause, angle, 1.0D, 0.71F, 0.83F, 0.37F, layer);
    }

    /**
     * Only rings past the core get pendants: 3 + index chains that hang drop blocks below the
     * ring. Each of the 6 segments covers 0.62 of its step, which leaves gaps. They sway sideways
     * with time and end in a diamond. For index 1 the drop is 4.1 with 4 pendants.
     */
    private static void pendants(Painter painter, Vec3 visual, int index, double angle,
                                 double opening, float red, float green, float blue, int layer) {
        if (index == 0) return;
        DragonCircleFx.Ink ink = new DragonCircleFx.Ink(red, green, blue, inkWidth(painter, visual));
        double ringRadius = radius(index);
        double drop = 2.6D + 1.5D * index;
        int count = 3 + index;
        for (int i = 0; i < count; i++) {
            double d = (i + 0.25D) / count;
            if (d > opening) break;
            double theta = angle + d * Math.PI * 2.0D;
            Vec3 ring = visual.m_82520_(Math.cos(theta) * ringRadius, 0.0D, Math.sin(theta) * ringRadius);
            // Flat direction toward the camera, used as the stroke normal, so pendants face the
            // viewer. A pendant directly below the camera falls back to x.
            Vec3 toward = new Vec3(painter.camera.f_82479_ - ring.f_82479_, 0.0D,
                    painter.camera.f_82481_ - ring.f_82481_);
            if (toward.m_82556_() < 1.0E-6D) toward = new Vec3(1.0D, 0.0D, 0.0D);
            toward = toward.m_82541_();
            Vec3 right = new Vec3(-toward.f_82481_, 0.0D, toward.f_82479_);
            Vec3 sway = right.m_82490_(Math.sin(painter.now * 0.035D + i * 1.9D + index) * 0.25D);
            for (int stage = 0; stage < 6; stage++) {
                double up = drop * stage / 6;
                double down = drop * (stage + 0.62D) / 6;
                DragonCircleFx.stroke(painter.ink, painter.pose,
                        ring.m_82549_(sway.m_82490_(up / drop)).m_82520_(0.0D, -up, 0.0D),
                        ring.m_82549_(sway.m_82490_(down / drop)).m_82520_(0.0D, -down, 0.0D),
                        toward, ink, layer, 0.7D);
            }

            Vec3 b = ring.m_82549_(sway).m_82520_(0.0D, -drop - 0.45D, 0.0D);
            double size = 0.3D + 0.05D * index;
            Vec3 top = new Vec3(0.0D, size * 1.5D, 0.0D);
            Vec3 side = right.m_82490_(size);
            DragonCircleFx.stroke(painter.ink, painter.pose,
                    b.m_82549_(top), b.m_82549_(side), toward, ink, layer, 0.9D);
            DragonCircleFx.stroke(painter.ink, painter.pose,
                    b.m_82549_(side), b.m_82546_(top), toward, ink, layer, 0.9D);
            DragonCircleFx.stroke(painter.ink, painter.pose,
                    b.m_82546_(top), b.m_82546_(side), toward, ink, layer, 0.9D);
            DragonCircleFx.stroke(painter.ink, painter.pose,
                    b.m_82546_(side), b.m_82549_(top), toward, ink, layer, 0.9D);
        }
    }

    private static void sign(Painter painter, Vec3 visual, Vec3 right, Vec3 up,
                             DragonWord clause, DragonCircleFx.Ink ink, int layer) {
        // Each sign is a polyline given as (right, up) multiples, drawn as segments between
        // consecutive points. Words not listed get a closed octagon.
        double[][] stroke = switch (clause) {
            case BURN -> new double[][] {{1.2D, 0.0D}, {-0.8D, 0.8D}, {-0.2D, 0.0D}, {-0.8D, -0.8D}, {1.2D, 0.0D}};
            case HALT -> new double[][] {{1.0D, -0.8D}, {1.0D, 0.8D}, {1.0D, 0.0D}, {-1.2D, 0.0D}};
            case FALL -> new double[][] {{1.0D, -0.9D}, {-0.2D, 0.0D}, {1.0D, 0.9D}, {0.2D, 0.5D}, {-1.1D, 0.0D}, {0.2D, -0.5D}};
            case REND -> new double[][] {{1.2D, -0.7D}, {0.2D, 0.5D}, {-0.2D, -0.5D}, {-1.2D, 0.7D}};
            default -> new double[][] {{0.8D, 0.0D}, {0.56D, 0.56D}, {0.0D, 0.8D}, {-0.56D, 0.56D}, {-0.8D, 0.0D},
                    {-0.56D, -0.56D}, {0.0D, -0.8D}, {0.56D, -0.56D}, {0.8D, 0.0D}};
        };
        for (int i = 0; i + 1 < stroke.length; i++) {
            DragonCircleFx.stroke(painter.ink, painter.pose,
                    visual.m_82549_(right.m_82490_(stroke[i][0])).m_82549_(up.m_82490_(stroke[i][1])),
                    visual.m_82549_(right.m_82490_(stroke[i + 1][0])).m_82549_(up.m_82490_(stroke[i + 1][1])),
                    UP, ink, layer, 1.2D);
        }
    }

    /**
     * Spokes run from the previous ring's radius on the lower stack level to this ring's inner
     * circle. They use the same gap formula as ring(), so the ends meet the drawn circle. The
     * count is 5 + 2*index.
     */
    private static void spokes(Painter painter, Vec3 from, Vec3 to, int index, double angle,
                               float red, float green, float blue, int layer) {
        DragonCircleFx.Ink ink = new DragonCircleFx.Ink(red, green, blue, inkWidth(painter, to));
        int count = 5 + 2 * index;
        double inner = radius(index - 1);
        double outer = radius(index) - (0.8D + 0.14D * index);
        for (int i = 0; i < count; i++) {
            double theta = angle + i * Math.PI * 2.0D / count;
            DragonCircleFx.stroke(painter.ink, painter.pose,
                    from.m_82520_(Math.cos(theta) * inner, 0.0D, Math.sin(theta) * inner),
                    to.m_82520_(Math.cos(theta) * outer, 0.0D, Math.sin(theta) * outer),
                    UP, ink, layer, 0.9D);
        }
    }

    private static double turnOf(int index, double now) {
        // Even rings turn one way and odd rings the other, outer rings more slowly, with a phase
        // offset of 0.7 per index. Index 1 at tick 1000 gives -1000*0.0035/1.25 + 0.7 = -2.1.
        return (index % 2 == 0 ? 1.0D : -1.0D) * now * 0.0035D / (1.0D + 0.25D * index) + index * 0.7D;
    }

    private static void footprint(Painter painter, Vec3 visual, double radius, float fade, int layer) {
        // A dashed circle just above the ground: of 72 segments, every third is skipped. fade dims
        // red and green while blue stays at 0.2.
        Vec3 ground = visual.m_82520_(0.0D, 0.06D, 0.0D);
        DragonCircleFx.Ink ink = new DragonCircleFx.Ink(0.8F * fade, 0.5F * fade, 0.2F, inkWidth(painter, ground) * 0.8D);
        int sides = 72;
        for (int i = 0; i < sides; i++) {
            if (i % 3 == 2) continue;
            double a0 = i * Math.PI * 2.0D / sides;
            double a1 = (i + 1) * Math.PI * 2.0D / sides;
            DragonCircleFx.stroke(painter.ink, painter.pose,
                    ground.m_82520_(Math.cos(a0) * radius, 0.0D, Math.sin(a0) * radius),
                    ground.m_82520_(Math.cos(a1) * radius, 0.0D, Math.sin(a1) * radius),
                    UP, ink, layer, 1.0D);
        }
    }

    /**
     * Every ring is drawn twice, once for layer 0 and once for layer 1. Each ring opens over 14
     * ticks from when its clause was added. A ring added 7 ticks ago is half open with heat
     * exp(-0.7) ≈ 0.50.
     */
    private static void standing(Painter painter, Circle circle, double progress) {
        boolean fading = circle.endedAt != Long.MAX_VALUE;
        float fade = fading ? (float) (1.0D - progress) : 1.0F;
        for (int layer = 0; layer < 2; layer++) {
            for (int i = 0; i < circle.clauses.size(); i++) {
                double age = painter.now - circle.added.get(i);
                double opening = Mth.m_14008_(age / 14.0D, 0.0D, 1.0D);
                // The heat takes the larger of the new-ring decay and, for fading circles, a sine
                // pulse that peaks when progress is 0.3125 and ends at 0.625.
                float hot = (float) Math.max(Math.exp(-age / 10.0D),
                        fading ? Math.sin(Math.min(1.0D, progress * 1.6D) * Math.PI) : 0.0D);
                boolean earth = circle.object == DragonWord.EARTH;
                // Earth circles lie on the ground, each ring 0.004 above the last so stacked rings
                // don't overlap. Other circles float at HEIGHT plus their ring's tier.
                Vec3 visual = earth
                        ? circle.at.m_82520_(0.0D, 0.07D + 0.004D * i, 0.0D)
                        : circle.at.m_82520_(0.0D, HEIGHT + tier(i), 0.0D);
                double angle = turnOf(i, painter.now);
                ring(painter, visual, i, circle.clauses.get(i), angle, opening,
                        0.96F * fade * fade, (0.55F + 0.45F * hot) * fade, hot, layer);
                // Só os círculos que não são de Terra ganham pendentes.
                if (!earth) {
                    pendants(painter, visual, i, angle, opening, 0.9F * fade * fade, 0.5F * fade, hot, layer);
                }
                // Spokes appear only after a ring is half open, and their red ramps from 0 to full
                // as opening goes from 0.5 to 1.
                if (i > 0 && opening > 0.5D) {
                    Vec3 parent = earth
                            ? circle.at.m_82520_(0.0D, 0.07D + 0.004D * (i - 1), 0.0D)
                            : circle.at.m_82520_(0.0D, HEIGHT + tier(i - 1), 0.0D);
                    spokes(painter, parent, visual, i, turnOf(i - 1, painter.now),
                            0.9F * fade * fade * (float) Math.min(1.0D, (opening - 0.5D) * 2.0D),
                            0.5F * fade, hot, layer);
                }
            }
            // The dashed footprint uses the radius of the first verse listed for the object word
            // and fades in over 10 ticks from the first clause.
            DragonVerse verse = DragonVerse.on(circle.object).isEmpty()
                    ? null : DragonVerse.on(circle.object).get(0);
            if (verse != null) {
                footprint(painter, circle.at, verse.radius,
                        fade * (float) Math.min(1.0D, (painter.now - circle.added.get(0)) / 10.0D), layer);
            }
        }
    }

    /**
     * Smoothstep on x clamped to 0..1: 0.25 gives 0.15625 and 0.5 gives 0.5.
     */
    private static double smooth(double x) {
        double t = Mth.m_14008_(x, 0.0D, 1.0D);
        return t * t * (3.0D - 2.0D * t);
    }

    /**
     * Goes from 0 at t = 167 to 1 at t = 173.
     */
    private static float spent(double t) {
        return (float) smooth((t - 170.0D + 3.0D) / 6.0D);
    }

    /**
     * Draws one strike at age ticks since start. Before landing (landed < 0) it draws the
     * darkening vault, tremor, shadow and falling specks. On the first frame at or past windup it
     * calls landed(). After that it draws the flash disc, sparks, shock rings, dust and, for the
     * rising and final kinds, their extra layers.
     */
    private static void kneel(Painter painter, Minecraft minecraft, Kneel kneel, double age) {
        int total = kneel.echo ? 0 : kneel.clauses.size();
        double windup = kneel.windup;
        boolean orbiting = kneel.overcast && !kneel.echo;
        boolean risingUp = orbiting && !kneel.last;
        // Primary overcast strikes lift over RISE ticks. Echo and final strikes start fully
        // lifted, and plain strikes never lift. At age 13 the lift is 0.5, which for overcast
        // gives a lateral scale of 1.25 and a height of 49.
        double lift = risingUp ? smooth(age / RISE) : kneel.echo || kneel.last ? 1.0D : 0.0D;
        double lateral = kneel.overcast ? Mth.m_14139_(lift, 1.0D, 1.50D) : 1.0D;
        double high = kneel.overcast ? Mth.m_14139_(lift, HEIGHT, HIGH_OVER) : HEIGHT;
        double heldAge = age - (risingUp ? RISE : 0.0D);
        // Escala de tempo da carga: 1.0 para um windup de 60 ticks.
        double pace = (windup - (risingUp ? RISE : 0.0D)) / 60.0D;
        // Fades the final strike's rings in over its first 18 ticks.
        float lead = kneel.last ? (float) smooth(age / 18.0D) : 1.0F;
        double rim = kneel.radius + 0.5D;
        // With no rings, the reach passed to landed() is the strike radius. Otherwise it is the
        // outermost ring's radius scaled by lateral.
        double widen = total == 0 ? kneel.radius : radius(total - 1) * lateral;
        double landed = age - windup;
        // Ramps from 0 at windup - 4 to 1 at windup. The ember then drops from the stack height to
        // 0.25 along flash squared.
        double flash = Mth.m_14008_((age - (windup - 4)) / 4.0D, 0.0D, 1.0D);
        double flashSq = flash * flash;
        // Desce da altura do verso até rente ao chão durante o clarão.
        double emberY = Mth.m_14139_(flashSq, high, 0.25D);
        Vec3 ember = kneel.at.m_82520_(0.0D, emberY, 0.0D);
        // Darkness rises over 44*pace ticks of held age during windup. After landing it fades over
        // 60 ticks, or 200 for the final strike.
        float dark = (float) (landed < 0.0D ? smooth(heldAge / (44.0D * pace))
                : 1.0D - smooth(landed / (kneel.last ? 200.0D : 60.0D)));
        // No golpe final o tempo para por STILL ticks antes do clarão.
        boolean stilled = kneel.last && age >= windup - 4 - STILL && age < windup - 4;
        // During the freeze the clock holds at windup - 4 - STILL, then resumes, minus the frozen
        // span. With windup 96 it stays at 82 from age 82 to 92, and age 95 gives 85. Specks and
        // the final sky use this clock, so they stop during the freeze.
        double frozen = kneel.last
                ? Math.min(age, windup - 4.0D - STILL) + Math.max(0.0D, age - (windup - 4)) : age;
        // The dome sits 62 above the stack. For the final strike (stack at 64) it starts at 126
        // and sinks to 74 by the flash. After landing it climbs back to 126 over 110 ticks.
        double domeY = high + 62.0D;
        if (kneel.last) {
            domeY -= landed < 0.0D ? 36.0D * smooth(age / (windup - 4.0D - STILL)) + 16.0D * flashSq
                    : 52.0D * (1.0D - smooth(landed / 110.0D));
        }
        // Dome opacity is capped at 0.9. The final strike's 0.68*1.7 = 1.156 is capped, and echoes
        // get 0.408, both scaled by darkness.
        painter.disc(painter.sky, kneel.at.m_82520_(0.0D, domeY, 0.0D), kneel.last ? 460.0D : 360.0D,
                kneel.last ? 0.72D : 0.55D, VAULT, Math.min(0.9F, 0.68F * kneel.strength) * dark);
        // Before landing the charge follows the flash, then it decays with a 7-tick time constant.
        float charge = (float) (landed < 0.0D ? flashSq : Math.exp(-landed / 7.0D));

        // 64 columns around the rim, each two stacked quads from the ember up to topY, fading to 0
        // at the top. After landing topY climbs 1.5 blocks per tick.
        if (charge > 0.01F) {
            double topY = high + 4.0D + (landed > 0.0D ? landed * 1.5D : 0.0D);
            double midY = emberY + (topY - emberY) * 0.45D;
            int rays = 64;
            for (int i = 0; i < rays; i++) {
                double a0 = i * Math.PI * 2.0D / rays;
                double a1 = (i + 1) * Math.PI * 2.0D / rays;
                Vec3 near0 = kneel.at.m_82520_(Math.cos(a0) * rim, 0.0D, Math.sin(a0) * rim);
                Vec3 near1 = kneel.at.m_82520_(Math.cos(a1) * rim, 0.0D, Math.sin(a1) * rim);
                painter.v(painter.sky, near0.m_82520_(0.0D, emberY, 0.0D), VAULT, 0.92F * charge);
                painter.v(painter.sky, near1.m_82520_(0.0D, emberY, 0.0D), VAULT, 0.92F * charge);
                painter.v(painter.sky, near1.m_82520_(0.0D, midY, 0.0D), VAULT, 0.60F * charge);
                painter.v(painter.sky, near0.m_82520_(0.0D, midY, 0.0D), VAULT, 0.60F * charge);
                painter.v(painter.sky, near0.m_82520_(0.0D, midY, 0.0D), VAULT, 0.60F * charge);
                painter.v(painter.sky, near1.m_82520_(0.0D, midY, 0.0D), VAULT, 0.60F * charge);
                painter.v(painter.sky, near1.m_82520_(0.0D, topY, 0.0D), VAULT, 0.0F);
                painter.v(painter.sky, near0.m_82520_(0.0D, topY, 0.0D), VAULT, 0.0F);
            }
        }

        // Tremor starts 34*pace ticks before landing, pauses during the freeze, and reaches only
        // cameras within 96 + rim blocks horizontally, growing weaker linearly with distance. With
        // rim 20.5 at distance 58.5 the factor is about 0.5.
        double farCam = 96.0D + rim;
        if (landed < 0.0D && age > windup - 34.0D * pace && !stilled) {
            double dx = painter.camera.f_82479_ - kneel.at.f_82479_;
            double dz = painter.camera.f_82481_ - kneel.at.f_82481_;
            double farFromCamera = Math.sqrt(dx * dx + dz * dz);
            if (farFromCamera < farCam) {
                CAMERA_MOTION.tremor(painter.now, 0.55D * kneel.strength
                        * smooth((age - (windup - 34.0D * pace)) / (30.0D * pace))
                        * (1.0D - farFromCamera / farCam));
            }
        }
        if (landed < 0.0D) {
            // The vault bowl opens from 8*pace held ticks and fully opens over 30*pace. Its depth
            // grows after 34*pace and goes flat as the flash completes. Larger and stronger rims
            // deepen it past the 3.2 base.
            double heavy = smooth((heldAge - 8.0D * pace) / (30.0D * pace));
            double bulge = 3.2D * Math.max(1.0D, kneel.strength * rim / 18.5D)
                    * smooth((heldAge - 34.0D * pace) / (22.0D * pace)) * (1.0D - flashSq);
            if (heavy > 0.0D) {
                vault(painter, kneel, ember, rim * heavy, bulge, (float) Math.min(1.0D, heavy * 1.5D), age, flashSq);
            }
            painter.disc(painter.night, kneel.at.m_82520_(0.0D, 0.04D, 0.0D), rim * 1.15D, 0.7D, SHADE,
                    (float) (0.5D * smooth((heldAge - 6.0D * pace) / ((windup - 10.0D) * 0.9D))));
            double wake = smooth((age - (windup - 16.0D * pace)) / (10.0D * pace));
            // Speck count scales with rim: 44 at rim 18.5, capped at 90.
            int specks = (int) Math.min(90.0D, 44.0D * rim / 18.5D);
            if (wake > 0.0D) {
                for (int i = 0; i < specks; i++) {
                    double ang = rnd(kneel.seed, i) * Math.PI * 2.0D;
                    double dist = rim * (0.86D + 0.18D * rnd(kneel.seed, i + 60));
                    double len = 3.0D + 5.0D * rnd(kneel.seed, i + 120);
                    double loop = high;
                    // Each speck loops downward from the stack height to the ground at its own
                    // speed and phase. Its top is clamped to the ember height, and specks shorter
                    // than 0.3 are skipped.
                    double u = (frozen * (2.2D + 1.5D * rnd(kneel.seed, i + 180))
                            + rnd(kneel.seed, i + 240) * loop) % loop;
                    double above = Math.min(emberY, high - u + len);
                    double below = Math.max(0.10D, high - u);
                    if (above - below < 0.3D) continue;
                    Vec3 foot = kneel.at.m_82520_(Math.cos(ang) * dist, 0.0D, Math.sin(ang) * dist);
                    painter.strip(painter.night, foot.m_82520_(0.0D, above, 0.0D),
                            foot.m_82520_(0.0D, below, 0.0D), 0.09D * Math.max(1.0D, rim / 24.0D),
                            SHADE, 0.0F, (float) (0.75D * wake));
                }
            }
        }

        if (kneel.last) lastSky(painter, kneel, age, frozen, high, domeY, dark, flashSq, landed);

        // Only overcast strikes draw their ring marks through a widened painter. Heights and the
        // unwidened footprint stay as given.
        Painter mark = lateral == 1.0D ? painter : painter.widened(kneel.at, lateral);
        double outward = kneel.overcast ? 1.0D + 0.7D * lift : 1.0D;
        // Everything in this loop is drawn once for layer 0 and once for layer 1, as in
        // standing().
        for (int wash = 0; wash < 2; wash++) {
        for (int slot = 0; slot < total; slot++) {
            // The outermost ring settles first. With 3 rings, rings 2, 1 and 0 settle at held ages
            // 6, 12 and 18, each easing in over 5 ticks.
            double delay = 6 + (total - 1 - slot) * 6;
            double fall = heldAge - delay;
            double settle = smooth(fall / 5.0D);
            // Glow flares when a ring settles and again after landing, decaying with time
            // constants of 9 and 26 ticks, and the larger value wins.
            float glow = (float) (fall < 0.0D ? 0.0D
                    : Math.max(Math.exp(-fall / 9.0D),
                            landed > 0.0D ? Math.exp(-landed / 26.0D) : 0.0D));
            // Rings cool from 150 ticks after landing over 60 ticks, or from 300 over 90 for the
            // final strike.
            float cooled = (float) smooth((landed - (kneel.last ? 300 : 150)) / (kneel.last ? 90.0D : 60.0D));
            // Na cadeia que sobe os anéis esfriam com `spent` e reacendem nos golpes de eco.
            if (risingUp) {
                cooled = spent(landed);
                if (landed > 54.0D) glow = Math.max(glow, (float) Math.exp(-(landed - 54.0D) / 14.0D));
                if (landed > 66.0D) glow = Math.max(glow, (float) Math.exp(-(landed - 66.0D) / 22.0D));
            }
            // After landing, rings lie on the ground 0.004 apart. Before that they hang above the
            // ember by tier times outward and collapse onto it as they settle and as the flash
            // completes.
            Vec3 lit = landed >= 0.0D
                    ? kneel.at.m_82520_(0.0D, 0.07D + 0.004D * slot, 0.0D)
                    : kneel.at.m_82520_(0.0D,
                            emberY + tier(slot) * outward * (1.0D - settle) * (1.0D - flashSq), 0.0D);
            // The clock is held at the settle delay, so a ring stops turning once it has settled.
            double angle = turnOf(slot, kneel.start + Math.min(heldAge, delay));
            ring(mark, lit, slot, kneel.clauses.get(slot), angle, 1.0D,
                    0.97F * (1.0F - cooled) * lead, (0.50F + 0.50F * glow) * (1.0F - cooled) * lead, glow, wash);
            if (slot > 0 && landed < 0.0D) {
                // The spoke base follows the ring below, whose delay is six ticks longer, so
                // spokes stretch between two rings that settle at different times.
                double settle2 = smooth((heldAge - (6 + (total - slot) * 6)) / 5.0D);
                Vec3 below = kneel.at.m_82520_(0.0D,
                        emberY + tier(slot - 1) * outward * (1.0D - settle2) * (1.0D - flashSq),
                        0.0D);
                spokes(mark, below, lit, slot, turnOf(slot - 1, kneel.start
                        + Math.min(heldAge, 6 + (total - slot) * 6)),
                        0.9F * lead, (0.5F + 0.5F * glow) * lead, glow, wash);
            }
        }
        // Spheres only orbit on primary overcast and final strikes, which the orbiting flag
        // allows.
        if (orbiting) satellites(mark, kneel, heldAge, age, emberY, flashSq, landed, outward, wash);
        if (landed < 0.0D) {
            footprint(painter, kneel.at, kneel.radius, 1.0F, wash);
            if (risingUp) {
                footprint(painter, kneel.at, 48, (float) lift, wash);
            }
        }
        }
        if (landed < 0.0D) return;
        // The latch makes the landing effects fire once, even though this branch runs every frame
        // after landing.
        if (!kneel.landed) {
            kneel.landed = true;
            landed(minecraft, kneel, widen);
        }
        // The pressed-ground layer belongs to rising chains and is drawn for the first 173 ticks
        // after landing.
        if (risingUp && landed < 173.0D) pressedGround(painter, kneel, landed);
        if (kneel.last) lastAfter(painter, kneel, rim, landed);

        // A ground flash that widens 5% of the rim per tick and fades with a 7-tick time constant.
        double fade = Math.exp(-landed / 7.0D);
        painter.disc(painter.sky, kneel.at.m_82520_(0.0D, 0.09D, 0.0D),
                rim * (1.0D + 0.05D * landed), 0.85D, VAULT, (float) (0.95D * fade));
        // Spark count scales with strength and rim: 420 for a plain strike, while the final
        // strike's 1.7 × 48.5 gives about 1310, capped at 760. DragonVerseGpu.stars is tried
        // first, and the loop below runs only when it declines.
        int motes = (int) Math.min(760.0D, 420.0D * Math.max(1.0D, kneel.strength * rim / 18.5D * 0.7D));
        if (!DragonVerseGpu.stars(painter.pose, kneel.at, painter.camera, landed, painter.now,
                rim, kneel.strength, kneel.seed, motes)) {
        for (int i = 0; i < motes; i++) {
            // Cada faísca tem vida própria; passada ela, não é desenhada.
            double life = 30.0D + 90.0D * rnd(kneel.seed, i + 900);
            if (landed > life) continue;
            double ang = rnd(kneel.seed, i + 300) * Math.PI * 2.0D;
            double dist = Math.sqrt(rnd(kneel.seed, i + 400)) * rim;
            // Sparks drift outward toward their full 3..17 blocks times strength, bounce with a
            // decaying sine, and climb slowly at their own rate.
            double drift = (3.0D + 14.0D * rnd(kneel.seed, i + 500))
                    * kneel.strength * (1.0D - Math.exp(-landed / 9.0D));
            double rise = Math.abs(Math.sin(landed * (0.18D + 0.1D * rnd(kneel.seed, i + 600))))
                    * 1.4D * kneel.strength * Math.exp(-landed / 22.0D);
            Vec3 point = kneel.at.m_82520_(Math.cos(ang) * (dist + drift),
                    0.18D + rise + landed * 0.012D * rnd(kneel.seed, i + 700),
                    Math.sin(ang) * (dist + drift));
            float shimmer = (float) (0.6D + 0.4D * Math.sin(painter.now * 0.5D + i));
            painter.blob(painter.glow, point, (0.10D + 0.16D * rnd(kneel.seed, i + 800))
                    * Math.max(1.0D, rim / 26.0D), STAR, (float) (1.0D - landed / life) * shimmer);
        }
        }

        // Shock rings, one every 3 ticks: 5 for strengths over 1.2 and 3 otherwise. Each lives
        // 16*max(1, strength) ticks and eases out from the rim. At strength 1, ring 0 at landed 8
        // has d 0.5, eased 0.75, and alpha 0.105.
        int blades = kneel.strength > 1.2F ? 5 : 3;
        for (int i = 0; i < blades; i++) {
            double d = (landed - i * 3.0D) / (16.0D * Math.max(1.0F, kneel.strength));
            if (d <= 0.0D || d >= 1.0D) continue;
            double eased = 1.0D - (1.0D - d) * (1.0D - d);
            double radius = rim + (rim * 1.8D + 4 * i) * eased;
            double halfDepth = (0.5D + 1.6D * eased) * Math.max(1.0D, rim / 24.0D);
            float strength = (float) (0.42D * (1.0D - d) * (1.0D - d));
            Vec3 center = kneel.at.m_82520_(0.0D, 0.12D, 0.0D);
            int segments = 64;
            for (int s = 0; s < segments; s++) {
                double a0 = s * Math.PI * 2.0D / segments;
                double a1 = (s + 1) * Math.PI * 2.0D / segments;
                Vec3 dir0 = new Vec3(Math.cos(a0), 0.0D, Math.sin(a0));
                Vec3 dir1 = new Vec3(Math.cos(a1), 0.0D, Math.sin(a1));
                painter.v(painter.night, center.m_82549_(dir0.m_82490_(radius - halfDepth)), AIR, 0.0F);
                painter.v(painter.night, center.m_82549_(dir1.m_82490_(radius - halfDepth)), AIR, 0.0F);
                painter.v(painter.night, center.m_82549_(dir1.m_82490_(radius)), AIR, strength);
                painter.v(painter.night, center.m_82549_(dir0.m_82490_(radius)), AIR, strength);
                painter.v(painter.night, center.m_82549_(dir0.m_82490_(radius)), AIR, strength);
                painter.v(painter.night, center.m_82549_(dir1.m_82490_(radius)), AIR, strength);
                painter.v(painter.night, center.m_82549_(dir1.m_82490_(radius + halfDepth)), AIR, 0.0F);
                painter.v(painter.night, center.m_82549_(dir0.m_82490_(radius + halfDepth)), AIR, 0.0F);
            }
        }

        // Once 9 ticks after landing, craters are scattered just beyond the rim, 20 or 12 of them
        // depending on strength, with a refraction ring.
        if (!kneel.aftershock && landed >= 9.0D) {
            kneel.aftershock = true;
            int breaks = kneel.strength > 1.2F ? 20 : 12;
            for (int i = 0; i < breaks; i++) {
                double ang = (i + rnd(kneel.seed, i + 80)) * Math.PI * 2.0D / breaks;
                SiegebreakerFx.crater(kneel.at.m_82520_(Math.cos(ang) * rim * 1.35D, 0.0D,
                        Math.sin(ang) * rim * 1.35D), 2.6D * Math.max(1.0F, kneel.strength), 0.8D);
            }
            SceneRefraction.ring(kneel.at.m_82520_(0.0D, 1.0D, 0.0D), rim * 2.6D, 20, 0.6F);
        }

        // For 90 ticks a dust column rises and spreads, drawn to the soft buffer when available
        // and to NIGHT otherwise. Alpha ramps in over the first 2 ticks and falls off
        // quadratically.
        if (landed < 90.0D) {
            double fall = landed / 90.0D;
            double settle = 1.0D - Math.pow(1.0D - fall, 3.0D);
            for (int i = 0; i < 46; i++) {
                double ang = rnd(kneel.seed, i + 1400) * Math.PI * 2.0D;
                double dist = Math.sqrt(rnd(kneel.seed, i + 1500)) * rim * (0.45D + 0.35D * fall);
                double height = (3.0D + 26.0D * rnd(kneel.seed, i + 1600))
                        * settle * Math.max(1.0F, kneel.strength);
                Vec3 mote = kneel.at.m_82520_(Math.cos(ang) * dist, 1.0D + height,
                        Math.sin(ang) * dist);
                painter.blob(painter.soft != null ? painter.soft : painter.night, mote,
                        (2.6D + 3.6D * fall + 2.0D * rnd(kneel.seed, i + 1700)) * Math.max(1.0D, rim / 22.0D),
                        DUST, (float) (0.42D * Math.min(1.0D, landed * 0.5D) * (1.0D - fall) * (1.0D - fall)));
            }
        }
        // For 44 ticks a low ring of dust expands outward from the rim, its alpha ramping in and
        // then falling off quadratically.
        if (landed < 44.0D) {
            double fall = landed / 44.0D;
            double eased = 1.0D - (1.0D - fall) * (1.0D - fall);
            for (int i = 0; i < 64; i++) {
                double ang = (i + rnd(kneel.seed, i + 1000)) * Math.PI * 2.0D / 64;
                double dist = rim * (0.9D + 1.5D * eased) + rnd(kneel.seed, i + 1100);
                Vec3 foot = kneel.at.m_82520_(Math.cos(ang) * dist,
                        0.8D + 2.6D * rnd(kneel.seed, i + 1200) * (0.4D + 0.6D * fall),
                        Math.sin(ang) * dist);
                painter.blob(painter.soft != null ? painter.soft : painter.night, foot,
                        (1.6D + 2.2D * fall) * Math.max(1.0D, rim / 20.0D), DUST,
                        (float) (0.5D * (1.0D - fall) * Math.min(1.0D, landed * 0.7D)));
            }
        }
    }

    /**
     * The caller passes the strike's age as now and the frozen clock as age. Star twinkle and the
     * falling clouds therefore stop during the freeze. Nothing is drawn after landing.
     */
    private static void lastSky(Painter painter, Kneel kneel, double now, double age,
            double high, double topY, float veil, double flashSq, double landed) {
        // Stars gather inward, from up to 235 blocks out to 16% of that, as flash squared
        // approaches 1.
        double squeeze = Mth.m_14139_(flashSq, 1.0D, 0.16D);
        if (landed >= 0.0D) return;
        int mag = 240;
        for (int i = 0; i < mag; i++) {
            double ang = rnd(kneel.seed, i + 2000) * Math.PI * 2.0D;
            double dist = (0.22D + 0.78D * Math.sqrt(rnd(kneel.seed, i + 2100)))
                    * 235.0D * squeeze;
            // Star heights move from just below the dome top down to 1..4 blocks above ground as
            // the flash completes.
            Vec3 star = kneel.at.m_82520_(Math.cos(ang) * dist,
                    Mth.m_14139_(flashSq, topY - 2.0D - 9.0D * rnd(kneel.seed, i + 2200),
                            1.0D + 3.0D * rnd(kneel.seed, i + 2200)),
                    Math.sin(ang) * dist);
            float lume = (float) (0.55D + 0.45D * Math.sin(age * (0.25D + 0.3D * rnd(kneel.seed, i + 2300)) + i));
            painter.blob(painter.glow, star, 0.5D + 0.8D * rnd(kneel.seed, i + 2400),
                    STAR, 0.9F * veil * lume);
            // Once the flash begins, each star trails an upward streak up to 28 blocks long.
            if (flashSq > 0.02D) {
                double tail = 6.0D + 22.0D * flashSq * rnd(kneel.seed, i + 2500);
                painter.strip(painter.glow, star, star.m_82520_(0.0D, tail, 0.0D), 0.30D, STAR, 0.8F * veil, 0.0F);
            }
        }
        // The falling clouds exist only when the soft buffer is available. Each of the 40 clouds
        // starts 6..36 frozen ticks in and spirals in from 150..220 blocks to about the strike
        // radius over 56 ticks.
        if (painter.soft == null) return;
        for (int i = 0; i < 40; i++) {
            double fall = smooth((age - 6.0D - 30.0D * rnd(kneel.seed, i + 2600)) / 56.0D);
            if (fall <= 0.0D) continue;
            double ang = rnd(kneel.seed, i + 2700) * Math.PI * 2.0D + 1.5D * fall * fall;
            double dist = Mth.m_14139_(fall, 150.0D + 70.0D * rnd(kneel.seed, i + 2800),
                    kneel.radius * (1.0D + 0.5D * rnd(kneel.seed, i + 2800)));
            double y = Mth.m_14139_(flashSq, high + 8.0D + 18.0D * rnd(kneel.seed, i + 2900), 2.0D);
            painter.blob(painter.soft,
                    kneel.at.m_82520_(Math.cos(ang) * dist, y, Math.sin(ang) * dist),
                    13.0D - 5.0D * fall + 5.0D * rnd(kneel.seed, i + 2950), AIR,
                    (float) (0.20D * veil * Math.min(1.0D, fall * 3.0D) * (1.0D - flashSq)));
        }
    }

    /**
     * t is the ticks since a rising chain landed. One rift opens every 7 ticks from t = 8, up to
     * 8. The counter on the strike ensures each rift is created only once, so t = 22 has opened 2.
     */
    private static void pressedGround(Painter painter, Kneel kneel, double t) {
        double bow = 48.0D;
        int cracks = (int) Mth.m_14008_((t - 8.0D) / 7.0D, 0.0D, 8.0D);
        while (kneel.rifts < cracks) {
            int k = kneel.rifts++;
            double a = (k * 0.618D + 0.3D * rnd(kneel.seed, k + 3900)) * Math.PI * 2.0D;
            Vec3 dir = new Vec3(Math.cos(a), 0.0D, Math.sin(a));
            SiegebreakerFx.rift(kneel.at.m_82549_(dir.m_82490_(bow * 0.2D)),
                    kneel.at.m_82549_(dir.m_82490_(bow * (0.55D + 0.35D * rnd(kneel.seed, k + 3950)))));
        }

        double released = 170.0D;
        // Strain ramps in from t = 134 to 152, holds until 166, then drops to 0 by 169.
        double strain = smooth((t - (released - 36.0D)) / 18.0D) * (t < released - 4.0D ? 1.0D : Math.max(0.0D, 1.0D - (t - (released - 4.0D)) / 3.0D));
        // Looping block motion stops at 156, the start of the freeze.
        double blockFall = Math.min(t, released - 4.0D - STILL);

        Vec3 toCamera = painter.camera.m_82546_(kneel.at.m_82520_(0.0D, 1.0D, 0.0D));
        if (toCamera.m_82556_() < 1.0E-6D) toCamera = new Vec3(0.0D, 0.0D, 1.0D);
        toCamera = toCamera.m_82541_();
        Vec3 sideways = UP.m_82537_(toCamera);
        if (sideways.m_82556_() < 1.0E-6D) sideways = new Vec3(1.0D, 0.0D, 0.0D);
        sideways = sideways.m_82541_();
        Vec3 flat = toCamera.m_82537_(sideways);

        // Each of the 640 blocks stands within 0.97 of the 48-block bow, but only those within 46
        // blocks of the camera are drawn. Every block rises for 82% of its own 16..34-tick loop,
        // then falls. Each is a single camera-facing quad.
        int blocks = 640;
        for (int i = 0; i < blocks; i++) {
            double a = rnd(kneel.seed, i + 3000) * Math.PI * 2.0D;
            double dist = Math.sqrt(rnd(kneel.seed, i + 3100)) * bow * 0.97D;
            Vec3 stand = kneel.at.m_82520_(Math.cos(a) * dist, 0.0D, Math.sin(a) * dist);
            if (stand.m_82557_(painter.camera) > 46.0D * 46.0D) continue;
            double stretch = 16.0D + 18.0D * rnd(kneel.seed, i + 3200);
            double u = ((blockFall + stretch * rnd(kneel.seed, i + 3300)) % stretch) / stretch;
            double drawn = u < 0.82D ? smooth(u / 0.82D) : Math.pow(1.0D - (u - 0.82D) / 0.18D, 3.0D);
            double tall = (0.12D + 0.5D * rnd(kneel.seed, i + 3400)) * drawn;
            for (int pulse : new int[] {54, 66}) {
                double since = t - pulse;
                // Near the echo pulses at 54 and 66, a block gains up to 0.9 height in the 5 ticks
                // before, then grows back from 0 over the 2 ticks after.
                if (since > -5.0D && since < 0.0D) tall += 0.9D * smooth((since + 5.0D) / 4.0D);
                else if (since >= 0.0D && since < 2.0D) tall *= since / 2.0D;
            }
            tall += (0.7D + 1.7D * rnd(kneel.seed, i + 3500)) * strain;

            double half = 0.035D + 0.05D * rnd(kneel.seed, i + 3600);
            Vec3 top = stand.m_82520_(0.0D, 0.06D + tall, 0.0D);
            Vec3 along = sideways.m_82490_(half);
            Vec3 deep = flat.m_82490_(half * (0.6D + 0.8D * rnd(kneel.seed, i + 3700)));
            float shade = (float) (0.75D + 0.25D * rnd(kneel.seed, i + 3800));
            float[] rgb = {GRIT[0] * shade, GRIT[1] * shade, GRIT[2] * shade};
            painter.v(painter.night, top.m_82546_(along).m_82546_(deep), rgb, 0.9F);
            painter.v(painter.night, top.m_82549_(along).m_82546_(deep), rgb, 0.9F);
            painter.v(painter.night, top.m_82549_(along).m_82549_(deep), rgb, 0.9F);
            painter.v(painter.night, top.m_82546_(along).m_82549_(deep), rgb, 0.9F);
        }
    }

    /**
     * Final-strike aftermath: a shadow disc that fades in over 6 ticks and out after 180, ground
     * dust over 80 ticks, a high shock ring over 90 ticks, and rising embers between 6 and 390
     * ticks.
     */
    private static void lastAfter(Painter painter, Kneel kneel, double rim, double landed) {
        painter.disc(painter.night, kneel.at.m_82520_(0.0D, 0.05D, 0.0D),
                rim * 1.06D, 0.92D, SHADE,
                (float) (0.5D * smooth(landed / 6.0D) * (1.0D - smooth((landed - 180.0D) / 200.0D))));

        VertexConsumer mote = painter.soft != null ? painter.soft : painter.night;
        if (landed < 80.0D) {
            double progress = landed / 80.0D;
            double eased = 1.0D - (1.0D - progress) * (1.0D - progress);
            int count = 150;
            for (int i = 0; i < count; i++) {
                double ang = (i + rnd(kneel.seed, i + 4100)) * Math.PI * 2.0D / count;
                double dist = rim * (2.2D + 4.2D * eased) + 14.0D * rnd(kneel.seed, i + 4200);
                painter.blob(mote, kneel.at.m_82520_(Math.cos(ang) * dist,
                        1.0D + 5.0D * rnd(kneel.seed, i + 4300) * (0.4D + 0.6D * progress),
                        Math.sin(ang) * dist), 4.0D + 7.0D * progress + 2.0D * rnd(kneel.seed, i + 4400),
                        DUST, (float) (0.34D * (1.0D - progress) * Math.min(1.0D, landed * 0.5D)));
            }
        }

        if (landed < 90.0D) {
            double progress = landed / 90.0D;
            double eased = 1.0D - (1.0D - progress) * (1.0D - progress);
            // The ring 96 blocks up sweeps from the rim to rim + 380 over 90 ticks, easing out,
            // while its band deepens from 10 to 38.
            double front = rim + 380.0D * eased;
            double depth = 10.0D + 28.0D * eased;
            float energy = (float) (0.30D * (1.0D - progress) * (1.0D - progress));
            Vec3 crown = kneel.at.m_82520_(0.0D, 96.0D, 0.0D);
            int segments = 72;
            for (int s = 0; s < segments; s++) {
                double a0 = s * Math.PI * 2.0D / segments;
                double a1 = (s + 1) * Math.PI * 2.0D / segments;
                Vec3 dir0 = new Vec3(Math.cos(a0), 0.0D, Math.sin(a0));
                Vec3 dir1 = new Vec3(Math.cos(a1), 0.0D, Math.sin(a1));
                painter.v(painter.night, crown.m_82549_(dir0.m_82490_(front - depth)), AIR, 0.0F);
                painter.v(painter.night, crown.m_82549_(dir1.m_82490_(front - depth)), AIR, 0.0F);
                painter.v(painter.night, crown.m_82549_(dir1.m_82490_(front)), AIR, energy);
                painter.v(painter.night, crown.m_82549_(dir0.m_82490_(front)), AIR, energy);
                painter.v(painter.night, crown.m_82549_(dir0.m_82490_(front)), AIR, energy);
                painter.v(painter.night, crown.m_82549_(dir1.m_82490_(front)), AIR, energy);
                painter.v(painter.night, crown.m_82549_(dir1.m_82490_(front + depth)), AIR, 0.0F);
                painter.v(painter.night, crown.m_82549_(dir0.m_82490_(front + depth)), AIR, 0.0F);
            }
        }

        if (landed > 6.0D && landed < 390.0D) {
            int motes = 200;
            for (int i = 0; i < motes; i++) {
                // Each ember appears 6..156 ticks after landing and rises, then sinks. It is
                // skipped once its height drops below 0.1, and all fade out from 300 to 380 ticks.
                double age = landed - (6.0D + 150.0D * rnd(kneel.seed, i + 4500));
                if (age < 0.0D) continue;
                double rise = 8.0D + 40.0D * rnd(kneel.seed, i + 4600) - age * (0.10D + 0.14D * rnd(kneel.seed, i + 4700));
                if (rise < 0.1D) continue;
                double ang = rnd(kneel.seed, i + 4800) * Math.PI * 2.0D;
                double dist = Math.sqrt(rnd(kneel.seed, i + 4900)) * rim * 1.4D;
                Vec3 at = kneel.at.m_82520_(Math.cos(ang) * dist + Math.sin(age * 0.05D + i) * 1.2D,
                        rise,
                        Math.sin(ang) * dist + Math.cos(age * 0.04D + i * 2) * 1.2D);
                float alpha = (float) (0.55D * Math.min(1.0D, age / 20.0D)
                        * Math.min(1.0D, rise / 3.0D)
                        * (1.0D - smooth((landed - 300.0D) / 80.0D)));
                painter.blob(painter.glow, at, 0.07D + 0.09D * rnd(kneel.seed, i + 5000),
                        STAR, alpha * (float) (0.7D + 0.3D * Math.sin(painter.now * 0.3D + i)));
            }
        }
    }

    /**
     * Pillars farther than the limit, at least 96 blocks and otherwise the option value times
     * 13.6, are pulled toward the camera and scaled by the same factor. Girth, height and cap stay
     * in proportion. A pillar 400 blocks away with a 163.2 limit draws at 0.408 scale, with girth
     * 19.6.
     */
    private static void pillar(Painter painter, Minecraft minecraft, Pillar pillar, double age) {
        double dx = pillar.at.f_82479_ - painter.camera.f_82479_;
        double dz = pillar.at.f_82481_ - painter.camera.f_82481_;
        double horizontal = Math.sqrt(dx * dx + dz * dz);
        if (horizontal < 1.0D) return;
        double limit = Math.min(1.0D,
                Math.max(16.0D * 6.0D, minecraft.f_91066_.m_193772_() * 16 * 0.85D) / horizontal);
        Vec3 base = new Vec3(painter.camera.f_82479_ + dx * limit,
                painter.camera.f_82480_ + (pillar.at.f_82480_ - painter.camera.f_82480_) * limit,
                painter.camera.f_82481_ + dz * limit);
        double girth = 48.0D * limit;
        double topY = 126.0D * limit;
        // Pillars fade in over 20 ticks and decay after 170 with a 12-tick time constant, and are
        // skipped once under 0.01. onRender removes them at 230.
        float fade = (float) (0.85D * smooth(age / 20.0D)
                * (age > 170.0D ? Math.exp(-(age - 170.0D) / 12.0D) : 1.0D));
        if (fade < 0.01F) return;
        int sides = 48;
        for (int i = 0; i < sides; i++) {
            double a0 = i * Math.PI * 2.0D / sides;
            double a1 = (i + 1) * Math.PI * 2.0D / sides;
            Vec3 foot0 = base.m_82520_(Math.cos(a0) * girth, 0.0D, Math.sin(a0) * girth);
            Vec3 foot1 = base.m_82520_(Math.cos(a1) * girth, 0.0D, Math.sin(a1) * girth);
            painter.v(painter.sky, foot0, VAULT, fade);
            painter.v(painter.sky, foot1, VAULT, fade);
            painter.v(painter.sky, foot1.m_82520_(0.0D, topY, 0.0D), VAULT, fade * 0.8F);
            painter.v(painter.sky, foot0.m_82520_(0.0D, topY, 0.0D), VAULT, fade * 0.8F);
        }
        painter.disc(painter.sky, base.m_82520_(0.0D, topY, 0.0D), 300.0D * limit, 0.5D, VAULT, fade * 0.85F);
    }

    /**
     * Runs at the end of each tick only while a dip is pending or volume is lowered. From quietAt
     * - 4 the scale goes from 1 toward 0.05 over 4 ticks, then holds for STILL ticks. For kind 5,
     * quietAt is now + 156, so volume dips from 152 to 165. Any scale of 1 restores the option
     * value once.
     */
    @SubscribeEvent
    public static void quiet(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END || (!quiet && quietAt == Long.MIN_VALUE)) return;
        Minecraft minecraft = Minecraft.m_91087_();
        float scale = 1.0F;
        if (minecraft.f_91073_ == null) {
            quietAt = Long.MIN_VALUE;
        } else if (quietAt != Long.MIN_VALUE) {
            long age = minecraft.f_91073_.m_46467_() - quietAt;
            // Past the hold, or more than 200 ticks early, the pending dip is dropped.
            if (age >= STILL || age < -200L) {
                quietAt = Long.MIN_VALUE;
            } else if (age >= -4L) {
                scale = age < 0L ? Mth.m_14179_((age + 4L) / 4.0F, 1.0F, 0.05F) : 0.05F;
            }
        }
        float full = minecraft.f_91066_.m_92147_(SoundSource.MASTER);
        if (scale < 1.0F) {
            minecraft.m_91106_().m_120358_(SoundSource.MASTER, full * scale);
            quiet = true;
        } else if (quiet) {
            minecraft.m_91106_().m_120358_(SoundSource.MASTER, full);
            quiet = false;
        }
    }

    /**
     * Esferas dos verbos que o verso sustenta, em órbita ao redor da pilha de
     * anéis e ligadas ao anel mais externo.
     */
    private static void satellites(Painter painter, Kneel kneel, double heldAge, double age,
            double high, double flashSq, double landed, double outward, int layer) {
        // One sphere per supported word, evenly spaced on an orbit 10.5 blocks past the outermost
        // ring. With 3 rings the orbit is 17 + 10.5 = 27.5. The stack finishes settling at 6 +
        // 6*total held ticks, and the spheres move in over the next 5.
        List<DragonWord> words = kneel.verse.supported();
        int total = kneel.clauses.size();
        int supports = words.size();
        double orbit = radius(total - 1) + 10.5D;
        double lifted = 6 + total * 6;
        double flown = heldAge - lifted;
        double state = smooth(flown / 5.0D);
        // Here landed is the time since landing. Rings and spheres cool on the same curve, spent(),
        // except on the final strike.
        float cooled = kneel.last ? (float) smooth((landed - 150.0D) / 60.0D) : spent(landed);
        // This is true once the verse has landed. From then on the spheres lie
        // flat just above the ground rings, 0.004 higher per ring.
        boolean grounded = landed >= 0.0D;
        // Before landing the spheres ride 3.5 above the top ring's offset, and that offset
        // collapses as the spheres move in and as the flash completes.
        Vec3 here = grounded
                ? kneel.at.m_82520_(0.0D, 0.07D + 0.004D * total, 0.0D)
                : kneel.at.m_82520_(0.0D, high + (tier(total - 1) * outward + 3.5D)
                        * (1.0D - state) * (1.0D - flashSq), 0.0D);
        Vec3 before = grounded
                ? kneel.at.m_82520_(0.0D, 0.07D + 0.004D * (total - 1), 0.0D)
                : kneel.at.m_82520_(0.0D, high + tier(total - 1) * outward
                        * (1.0D - smooth((heldAge - 6.0D) / 5.0D)) * (1.0D - flashSq), 0.0D);
        // A start angle fixed per seed, plus a slow drift that stops once the stack finishes
        // settling.
        double offset = rnd(kneel.seed, 77) * Math.PI * 2.0D + 0.011D * Math.min(heldAge, lifted);
        // Angular half-width of a sphere on its orbit plus a margin, so the connecting arcs stop
        // at sphere edges. For an orbit of 27.5 it is asin(0.196) + 0.03 ≈ 0.228 rad.
        double reserved = Math.asin(SATELLITE / orbit) + 0.03D;

        for (int i = 0; i < supports; i++) {
            // Spheres appear 2.5 ticks apart and grow over 10 ticks each.
            double step = age - i * 2.5D;
            double rise = Mth.m_14008_(step / 10.0D, 0.0D, 1.0D);
            if (rise <= 0.0D) continue;
            DragonWord word = words.get(i);
            // Brightness takes the largest of three decays: when the sphere appears, after it
            // moves in, and after landing.
            float lit = (float) Math.max(Math.exp(-step / 10.0D),
                    Math.max(flown < 0.0D ? 0.0D : Math.exp(-flown / 9.0D),
                            landed > 0.0D ? Math.exp(-landed / 26.0D) : 0.0D));
            double angle = offset + i * Math.PI * 2.0D / supports;
            Vec3 out = new Vec3(Math.cos(angle), 0.0D, Math.sin(angle));
            Vec3 tangent = new Vec3(-out.f_82481_, 0.0D, out.f_82479_);
            Vec3 at = here.m_82549_(out.m_82490_(orbit));
            DragonCircleFx.Ink ink = new DragonCircleFx.Ink(0.97F * (1.0F - cooled),
                    (0.5F + 0.5F * lit) * (1.0F - cooled), lit,
                    inkWidth(painter, at));
            double selfTurn = (i % 2 == 0 ? 1.0D : -1.0D) * Math.min(heldAge, lifted) * 0.02D + i * 1.3D;
            // Only fully grown spheres try the GPU figures. The heart also waits for step 14, when
            // heart() would reach full opening since (14 - 10) / 4 = 1.
            Matrix4f scene = rise >= 1.0D
                    ? new Matrix4f(painter.pose).translate((float) at.f_82479_,
                            (float) at.f_82480_, (float) at.f_82481_)
                    : null;
            boolean baked = scene != null
                    && keptBody(painter.ink, scene, word, selfTurn, ink, layer);
            boolean sealed = scene != null && step >= 14.0D
                    && keptHeart(painter.ink, scene, word, angle, ink, layer);
            // Sem figura guardada na GPU, corpo e coração são desenhados traço a traço.
            if (!baked) body(painter, at, word, selfTurn, rise, ink, layer, true);
            if (rise >= 1.0D && !sealed) heart(painter, at, out, tangent, word, step, ink, layer);

            // From half grown on, a tether runs from the outermost ring's outer band to the
            // sphere's edge, with a crossbar at the ring end. An arc along the orbit toward the
            // next sphere unrolls over 14 steps as growth goes from 0.5 to 1.
            if (rise > 0.5D) {
                double couple = radius(total - 1) + 0.34D + 0.05D * (total - 1);
                DragonCircleFx.stroke(painter.ink, painter.pose,
                        before.m_82549_(out.m_82490_(couple)),
                        at.m_82546_(out.m_82490_(SATELLITE + 0.2D)),
                        UP, ink, layer, 0.9D);
                DragonCircleFx.stroke(painter.ink, painter.pose,
                        before.m_82549_(out.m_82490_(couple)).m_82549_(tangent.m_82490_(0.5D)),
                        before.m_82549_(out.m_82490_(couple)).m_82546_(tangent.m_82490_(0.5D)),
                        UP, ink, layer, 0.9D);
                double from = angle + reserved;
                double to = angle + Math.PI * 2.0D / supports - reserved;
                int quarters = 14;
                int shown = (int) Math.ceil(quarters * Mth.m_14008_((rise - 0.5D) * 2.0D, 0.0D, 1.0D));
                for (int q = 0; q < shown; q++) {
                    double a0 = from + (to - from) * q / quarters;
                    double a1 = from + (to - from) * (q + 1) / quarters;
                    DragonCircleFx.stroke(painter.ink, painter.pose,
                            here.m_82520_(Math.cos(a0) * orbit, 0.0D, Math.sin(a0) * orbit),
                            here.m_82520_(Math.cos(a1) * orbit, 0.0D, Math.sin(a1) * orbit),
                            UP, ink, layer, 0.7D);
                }
            }
        }
    }

    /** Corpo da esfera: dois aros, a leitura da palavra e as marcas da borda. */
    private static void body(Painter painter, Vec3 at, DragonWord word, double spin,
                             double opening, DragonCircleFx.Ink ink, int layer, boolean star) {
        // The two rings and dashes open with opening, and glyph pieces appear only when both of
        // their angular ends are within it. star is false when baking, because the star
        // counter-rotates and is stored as its own figure.
        double r = SATELLITE;
        double gap = SATELLITE_BAND;
        round(painter, at, r, spin, opening, ink, layer, 1.7D);
        round(painter, at, r - gap, spin, opening, ink, layer, 1.0D);

        double letter = gap * 0.6D;
        double middle = r - gap * 0.5D;
        for (float[] mark : DragonGlyphs.ring(word.reading,
                Math.PI * 2.0D * middle / (letter * 0.8D)).pieces()) {
            if (Math.max(mark[0], mark[2]) > opening) continue;
            double t0 = spin + mark[0] * Math.PI * 2.0D;
            double t1 = spin + mark[2] * Math.PI * 2.0D;
            double r0 = middle + (mark[1] - 0.5D) * letter;
            double r1 = middle + (mark[3] - 0.5D) * letter;
            DragonCircleFx.stroke(painter.ink, painter.pose,
                    at.m_82520_(Math.cos(t0) * r0, 0.0D, Math.sin(t0) * r0),
                    at.m_82520_(Math.cos(t1) * r1, 0.0D, Math.sin(t1) * r1),
                    UP, ink, layer, 0.9D * mark[4]);
        }
        int dashes = 24;
        for (int i = 0; i < dashes; i++) {
            if ((i + 0.5D) / dashes > opening) break;
            double theta = spin + (i + 0.5D) * Math.PI * 2.0D / dashes;
            double len = i % 4 == 0 ? 0.42D : 0.18D;
            DragonCircleFx.stroke(painter.ink, painter.pose,
                    at.m_82520_(Math.cos(theta) * (r + 0.2D), 0.0D, Math.sin(theta) * (r + 0.2D)),
                    at.m_82520_(Math.cos(theta) * (r + 0.2D + len), 0.0D,
                            Math.sin(theta) * (r + 0.2D + len)),
                    UP, ink, layer, 0.7D);
        }
        // Estrela opcional no aro interno, girando ao contrário.
        if (star) star(painter, at, -spin * 0.7D, r - gap, opening, ink, layer);
    }

    /** Estrela de cinco pontas que se completa conforme `opening`. */
    private static void star(Painter painter, Vec3 at, double spin, double on, double opening,
                             DragonCircleFx.Ink ink, int layer) {
        // Each point connects to the next point and to the one after that, so five steps complete
        // both the outline and the inner star. Each step appears at another fifth of opening, with
        // a 0.001 tolerance.
        for (int i = 0; i < 5; i++) {
            if ((i + 1.0D) / 5.0D > opening + 0.001D) break;
            double t0 = spin + i * Math.PI * 2.0D / 5.0D;
            double t1 = spin + (i + 1) * Math.PI * 2.0D / 5.0D;
            double t2 = spin + (i + 2) * Math.PI * 2.0D / 5.0D;
            Vec3 p = at.m_82520_(Math.cos(t0) * on, 0.0D, Math.sin(t0) * on);
            DragonCircleFx.stroke(painter.ink, painter.pose, p,
                    at.m_82520_(Math.cos(t1) * on, 0.0D, Math.sin(t1) * on), UP, ink, layer, 0.9D);
            DragonCircleFx.stroke(painter.ink, painter.pose, p,
                    at.m_82520_(Math.cos(t2) * on, 0.0D, Math.sin(t2) * on), UP, ink, layer, 0.6D);
        }
    }

    /** Miolo da esfera: aro pequeno e o sinal da palavra. */
    private static void heart(Painter painter, Vec3 at, Vec3 out, Vec3 tangent,
                              DragonWord word, double step, DragonCircleFx.Ink ink, int layer) {
        // The heart opens from step 10 to 14. Its sign is scaled to 0.8 along the sphere's outward
        // and tangent directions.
        double opening = Mth.m_14008_((step - 10.0D) / 4.0D, 0.0D, 1.0D);
        round(painter, at, 1.6D, 0.0D, opening, ink, layer, 0.9D);
        sign(painter, at, out.m_82490_(0.8D), tangent.m_82490_(0.8D), word, ink, layer);
    }

    /** Chave das figuras guardadas na GPU: palavra e parte da esfera. */
    private record Satellite(DragonWord word, int part) {}

    /** Desenha o corpo pela figura guardada na GPU; false se esse caminho não estiver disponível. */
    private static boolean keptBody(VertexConsumer ink, Matrix4f at, DragonWord word,
                                    double spin, DragonCircleFx.Ink style, int layer) {
        // The body is baked at the origin, fully open, with spin 0 and KEPT ink. Spin and ink
        // style are applied when drawn. The result is false if either the body or the star figure
        // is refused, and the caller then strokes the whole body, star included.
        if (!DragonVerseGpu.figureInInk(ink, new Satellite(word, 0),
                (target, room) -> body(new Painter(new Matrix4f(), target, target, target, target,
                        null, Vec3.f_82478_, 0.0D), Vec3.f_82478_, word, 0.0D, 1.0D, KEPT, room, false),
                at, spin, style.width(), style.black(), style.ember(), style.heat(), layer)) return false;
        // A estrela gira ao contrário do corpo, por isso é uma figura à parte.
        return DragonVerseGpu.figureInInk(ink, new Satellite(null, 1),
                (target, room) -> star(new Painter(new Matrix4f(), target, target, target, target,
                        null, Vec3.f_82478_, 0.0D), Vec3.f_82478_, 0.0D, 4.66D, 1.0D, KEPT, room),
                at, -spin * 0.7D, style.width(), style.black(), style.ember(), style.heat(), layer);
    }

    /** Desenha o miolo pela figura guardada na GPU. */
    private static boolean keptHeart(VertexConsumer ink, Matrix4f at, DragonWord word,
                                     double step, DragonCircleFx.Ink style, int layer) {
        // Baked fully open (step 14) with fixed outward and tangent axes. The value the caller
        // passes in the step slot is the sphere's orbit angle.
        return DragonVerseGpu.figureInInk(ink, new Satellite(word, 2),
                (target, room) -> heart(new Painter(new Matrix4f(), target, target, target, target,
                        null, Vec3.f_82478_, 0.0D), Vec3.f_82478_, new Vec3(1, 0, 0),
                        new Vec3(0, 0, 1), word, 14.0D, KEPT, room),
                at, step, style.width(), style.black(), style.ember(), style.heat(), layer);
    }

    /** Arco que cresce, sem flecha. */
    private static void round(Painter painter, Vec3 at, double r, double from, double opening,
                              DragonCircleFx.Ink ink, int layer, double width) {
        // 40 segments starting at from, with the count revealed rounded up, so any opening above 0
        // shows at least one segment.
        int segments = 40;
        int shown = (int) Math.ceil(segments * Mth.m_14008_(opening, 0.0D, 1.0D));
        for (int i = 0; i < shown; i++) {
            double a0 = from + i * Math.PI * 2.0D / segments;
            double a1 = from + (i + 1) * Math.PI * 2.0D / segments;
            DragonCircleFx.stroke(painter.ink, painter.pose,
                    at.m_82520_(Math.cos(a0) * r, 0.0D, Math.sin(a0) * r),
                    at.m_82520_(Math.cos(a1) * r, 0.0D, Math.sin(a1) * r),
                    UP, ink, layer, width);
        }
    }

    /**
     * A bowl of 7 rings and 48 columns hangs from the ember. Depth at relative radius r is
     * -depth*(1 - r²), deepest at the center and level with the ember at the rim. The outermost
     * edge blends to RIM.
     */
    private static void vault(Painter painter, Kneel kneel, Vec3 ember, double radius, double depth,
            float fade, double age, double heat) {
        int rings = 7;
        int columns = 48;
        for (int row = 0; row < rings; row++) {
            double in = (double) row / rings;
            double out = (double) (row + 1) / rings;
            double depth0 = -depth * (1.0D - in * in);
            double depth1 = -depth * (1.0D - out * out);
            float[] carve = row == rings - 1 ? VAULT : VAULT;
            float[] rim = row == rings - 1 ? RIM : VAULT;
            for (int column = 0; column < columns; column++) {
                double a0 = column * Math.PI * 2.0D / columns;
                double a1 = (column + 1) * Math.PI * 2.0D / columns;
                painter.v(painter.sky, ember.m_82520_(Math.cos(a0) * radius * in, depth0,
                        Math.sin(a0) * radius * in), carve, 0.97F * fade);
                painter.v(painter.sky, ember.m_82520_(Math.cos(a1) * radius * in, depth0,
                        Math.sin(a1) * radius * in), carve, 0.97F * fade);
                painter.v(painter.sky, ember.m_82520_(Math.cos(a1) * radius * out, depth1,
                        Math.sin(a1) * radius * out), rim, 0.97F * fade);
                painter.v(painter.sky, ember.m_82520_(Math.cos(a0) * radius * out, depth1,
                        Math.sin(a0) * radius * out), rim, 0.97F * fade);
            }
        }

        // 210 stars, one per even index, scattered in the bowl 0.12 below its surface. They share
        // the angle and distance values that landing sparks use for the same indices, and grow
        // upward streaks while heat is above 0.02.
        for (int i = 0; i < 420; i += 2) {
            double a = rnd(kneel.seed, i + 300) * Math.PI * 2.0D;
            double dist = Math.sqrt(rnd(kneel.seed, i + 400));
            Vec3 star = ember.m_82520_(Math.cos(a) * radius * dist,
                    -depth * (1.0D - dist * dist) - 0.12D,
                    Math.sin(a) * radius * dist);
            float lume = (float) (0.55D + 0.45D * Math.sin(painter.now * (0.25D + 0.3D * rnd(kneel.seed, i + 450)) + i));
            painter.blob(painter.glow, star, 0.09D + 0.15D * rnd(kneel.seed, i + 800), STAR, fade * lume);
            if (heat > 0.02D) {
                double tail = 2.0D + 7.0D * heat * rnd(kneel.seed, i + 850);
                painter.strip(painter.glow, star, star.m_82520_(0.0D, tail, 0.0D), 0.07D, STAR, 0.8F * fade, 0.0F);
            }
        }
    }

    /**
     * Runs once per strike at landing. Word counts over all words scale the effects: each FALL
     * enlarges the craters, any HUSH delays the sounds 7 ticks and adds a silence field, and BURN
     * adds a fire bed.
     */
    private static void landed(Minecraft minecraft, Kneel kneel, double reach) {
        if (minecraft.f_91073_ == null) return;
        long now = minecraft.f_91073_.m_46467_();
        int burns = DragonVerse.count(kneel.all, DragonWord.BURN);
        int falls = DragonVerse.count(kneel.all, DragonWord.FALL);
        int hushes = DragonVerse.count(kneel.all, DragonWord.HUSH);

        double halfGround = kneel.radius;
        float scorch = Math.max(1.0F, kneel.strength);
        // A central crater up to 34 blocks, then 6, 10 and 15 craters at 33%, 62% and 90% of the
        // radius, smaller toward the edge, each growing 0.2 per FALL.
        SiegebreakerFx.crater(kneel.at, Math.min(34.0D, halfGround * 1.9D), (1.8D + 0.35D * falls) * scorch);
        int[] shots = {6, 10, 15};
        double[] spread = {0.33D, 0.62D, 0.90D};
        double[] scale = {1.2D, 1.0D, 0.8D};
        for (int ring = 0; ring < 3; ring++) {
            for (int i = 0; i < shots[ring]; i++) {
                double ang = (i + rnd(kneel.seed, i + 40 + ring * 20)) * Math.PI * 2.0D / shots[ring];
                SiegebreakerFx.crater(kneel.at.m_82520_(Math.cos(ang) * halfGround * spread[ring], 0.0D,
                        Math.sin(ang) * halfGround * spread[ring]), 3.0D * Math.max(1.0D, halfGround / 22.0D),
                        (scale[ring] + 0.2D * falls) * scorch);
            }
        }
        SceneRefraction.ring(kneel.at.m_82520_(0.0D, 1.0D, 0.0D), Math.max(reach, halfGround) + 8.0D, 16, 1.0F);
        // A second, wider refraction ring only for strengths over 1.2.
        if (scorch > 1.2F) SceneRefraction.ring(kneel.at.m_82520_(0.0D, 2.0D, 0.0D), halfGround * 3.2D, 30, 1.0F);

        long landedAt = now + (hushes > 0 ? 7 : 0);
        // Echoes use their own strength, the final strike 1.4 and others 1. The last two also get
        // two follow-up rumbles at 14 and 32 ticks, while echoes get one at 10.
        float magnitude = kneel.echo ? kneel.strength : kneel.last ? 1.4F : 1.0F;
        DragonCastClient.heardAt(kneel.at, DragonSounds.command(DragonWord.FALL),
                landedAt, 9.0F * magnitude, 0.5F);
        DragonCastClient.heardAt(kneel.at, SoundEvents.f_12090_,
                landedAt, 10.0F * magnitude, scorch > 1.2F ? 0.36F : 0.45F);
        DragonCastClient.heardAt(kneel.at, SoundEvents.f_11913_,
                landedAt, 8.0F * magnitude, scorch > 1.2F ? 0.4F : 0.5F);
        if (kneel.echo) {
            DragonCastClient.heardAt(kneel.at, SoundEvents.f_12090_,
                    landedAt + 10, 3.0F * magnitude, 0.4F);
        } else {
            DragonCastClient.heardAt(kneel.at, SoundEvents.f_12090_,
                    landedAt + 14, 7.0F * magnitude, 0.38F);
            DragonCastClient.heardAt(kneel.at, SoundEvents.f_12090_,
                    landedAt + 32, 4.5F * magnitude, 0.33F);
        }
        if (scorch > 1.2F) {
            DragonCastClient.heardAt(kneel.at, SoundEvents.f_12090_,
                    landedAt + 52, 6.0F, 0.3F);
        }

        Vec3 cameraAt = minecraft.f_91063_.m_109153_().m_90583_();
        double farFromCamera = Math.sqrt(Math.pow(cameraAt.f_82479_ - kneel.at.f_82479_, 2.0D)
                + Math.pow(cameraAt.f_82481_ - kneel.at.f_82481_, 2.0D));
        double shookRange = 92.0D + halfGround;
        if (farFromCamera < shookRange) {
            // Full strength at distance 0 is 3.8, dropping linearly to 0.4 at the edge, and echoes
            // are scaled by their strength.
            CAMERA_MOTION.impact(now, (float) ((3.4D * (1.0D - farFromCamera / shookRange) + 0.4D)
                    * (kneel.echo ? kneel.strength : 1.0F)));
        }

        // Only primary strikes get a fire bed: 230 ticks when overcast, otherwise 120 plus 60 per
        // extra BURN, so 2 burns last 180.
        if (burns > 0 && !kneel.echo && !kneel.last) {
            // Leito de fogo no chão do impacto.
            DragonFireFx.bed(kneel.at, halfGround, now,
                    (kneel.overcast ? 230 : 120 + 60 * (burns - 1)), 1.5F);
        }
        if (hushes > 0 && !kneel.echo) {
            // Silêncio em volta do impacto, com raio de no máximo 24 blocos.
            DragonHushFx.still(kneel.at, Math.min(halfGround, 24.0D), landedAt);
        }
    }

    /** Aplica os efeitos de HALT e HUSH aos alvos vivos perto da câmera. */
    public static void targets(DragonPackets.VerseTargets targets) {
        // Ignored for other dimensions. clockStart is capped at now, so a start in the future
        // counts from now, and an effect is applied only while its duration is still running.
        // Start 100, now 130 and 40 halt ticks pin the target, since 140 > 130.
        DragonCastClient.world();
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ == null) return;
        if (!minecraft.f_91073_.m_46472_().m_135782_().equals(targets.dimension())) return;
        long now = minecraft.f_91073_.m_46467_();
        long clockStart = Math.min(now, targets.start());
        Vec3 camera = minecraft.f_91063_.m_109153_().m_90583_();
        for (int id : targets.targets()) {
            Entity entity = minecraft.f_91073_.m_6815_(id);
            if (!(entity instanceof LivingEntity) || !entity.m_6084_()
                    || entity.m_20238_(camera) > 64.0D * 64.0D) continue;
            if (targets.haltTicks() > 0 && clockStart + targets.haltTicks() > now) {
                DragonHaltFx.pin(entity, clockStart, targets.haltTicks(), 2.0F);
            }
            if (targets.hushTicks() > 0 && clockStart + targets.hushTicks() > now) {
                DragonHushFx.mute(entity, clockStart, targets.hushTicks(), 1.0F);
            }
        }
    }

    /**
     * Tranco de câmera por um impacto, atenuado pela distância horizontal
     * até `reach`.
     */
    static void jolt(Vec3 at, double reach, float strength) {
        // Reach 50, distance 25 and strength 2 give 2*0.5 + 0.3 = 1.3. There is a 0.3 floor
        // anywhere inside reach and nothing at or beyond it.
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ == null) return;
        Vec3 camera = minecraft.f_91063_.m_109153_().m_90583_();
        double away = Math.sqrt(Math.pow(camera.f_82479_ - at.f_82479_, 2.0D)
                + Math.pow(camera.f_82481_ - at.f_82481_, 2.0D));
        if (away >= reach) return;
        CAMERA_MOTION.impact(minecraft.f_91073_.m_46467_(),
                (float) (strength * (1.0D - away / reach) + 0.3D));
    }

    @SubscribeEvent
    public static void shake(ViewportEvent.ComputeCameraAngles event) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ == null) return;
        DragonCastClient.world();
        double now = minecraft.f_91073_.m_46467_() + event.getPartialTick();
        double tremor = CAMERA_MOTION.tremorAt(now);
        if (tremor > 0.0D) {
            double shake = Comfort.shake(tremor);
            event.setPitch(event.getPitch() + (float) (Math.sin(now * 3.7D) * shake));
            event.setRoll(event.getRoll() + (float) (Math.sin(now * 2.9D + 0.7D) * shake * 0.6D));
        }

        double since = CAMERA_MOTION.impactAge(now);
        if (since < 0.0D || since > 40.0D) return;
        double shake = Comfort.shake(CAMERA_MOTION.impactStrength() * Math.exp(-since / 9.0D));
        event.setPitch(event.getPitch() + (float) (Math.sin(since * 2.9D) * shake));
        event.setRoll(event.getRoll() + (float) (Math.sin(since * 2.3D + 1.3D) * shake * 0.7D));
    }
}
