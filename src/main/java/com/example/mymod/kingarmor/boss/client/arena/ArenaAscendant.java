package com.example.mymod.kingarmor.boss.client.arena;

import com.example.mymod.Divine.GodformHaloRenderer;
import com.example.mymod.Divine.GodformWordParticle;
import com.example.mymod.client.ShaderCompat;
import com.example.mymod.kingarmor.boss.EmberArenaKinds;
import com.example.mymod.networking.EmberArenaStatePacket;
import com.example.mymod.networking.EmberTournamentPacket;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.RemotePlayer;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.common.Mod;

import org.joml.Vector3f;

/**
 * The Ascendant: a spectral figure standing above the arena venue for a
 * series it takes part in, surrounded by floating words, dust and gold
 * light. It hides for a while whenever a sponsor god is called.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
public final class ArenaAscendant {
    private ArenaAscendant() {
    }

    static {
        // Also replay the light pass in the late shader pass.
        ShaderCompat.replayInLatePass(ArenaAscendant::onRenderLight);
    }

    private static final boolean ALWAYS =
            System.getenv("FW_ARENA_ASCENDANT") != null;

    /**
     * Series activity seen on the previous client tick; a change from false to true triggers the
     * per-series reset in onClientTick.
     */
    private static boolean wasActive;
    /** Whether the Ascendant takes part in the current series. */
    private static boolean present;
    /**
     * Tint path, set at series start to the series' ascendant value but never below 1; tint() maps
     * 1, 2 and 3 to their colours and anything higher to green, and the halo renderer receives it
     * too.
     */
    private static int path = 1;

    /** Invisible, nameless stand-in player handed to the halo renderer. */
    private static RemotePlayer puppet;
    private static net.minecraft.client.multiplayer.ClientLevel madeFor;
    /** The floating word particles. */
    private static final List<GodformWordParticle> WORDS = new ArrayList<>();
    /**
     * Client ticks left until the next word spawns; after a spawn it is reset to 5 to 14.
     */
    private static int nextWord;
    /** When the current hiding began and when it ends, in Util millis; -1 when not hiding. */
    private static long hideAt = -1L;
    private static long hideUntil = -1L;

    private static final RandomSource RANDOM = RandomSource.m_216327_();

    /** Camera position for the light pass. */
    private static Vec3 camera = Vec3.f_82478_;

    /** Forward lean in degrees, pivoting at the hips. */
    private static final float LEAN = 12.0F;

    /** Render scale of the figure. */
    private static final float SCALE = 1.08F;

    /** Height of the hips above the feet; the lean pivot. */
    private static final double HIPS = 0.81F;

    /** Halo height above the feet, and its scale. */
    private static final double HALO_LIFT = 0.95;
    private static final float HALO_SCALE = 0.85F;

    /** Head yaw, eased each tick toward the living units. */
    private static float gaze;

    /**
     * Resolves through tex to the texture fantasyweapons:textures/entity/arena/ascendant.png.
     */
    private static final ResourceLocation SKIN = tex("ascendant");

    private static ResourceLocation tex(String name) {
        return new ResourceLocation("fantasyweapons", "textures/entity/arena/" + name + ".png");
    }

    /**
     * The present flag alone is not enough, because it keeps its value from the last series;
     * checking ArenaSeries.active() as well makes it count only while a series runs.
     */
    static boolean present() {
        return present && ArenaSeries.active();
    }
    static int path() { return path; }

    /** The figure's hip point, above the venue box. */
    static Vec3 spot() {
        // The venue box value offset by (0, 6, 2.25). Other positions are derived from this point:
        // feet() lies HIPS below it, new words appear 0.3 above it, and bursts start 0.5 above it.
        return ArenaVenue.box().m_82520_(0, 6, 2.25);
    }

    /** Hides the Ascendant while a sponsor god acts, for a time set per sponsor. */
    static void godCalled(EmberArenaKinds.Sponsor god) {
        // Calls made while the Ascendant is absent are ignored. The 1,500 ms added to each
        // duration keeps it hidden a little longer than the sponsor acts.
        if (!present()) return;
        long now = Util.m_137550_();
        // A switch expression over the enum with no default must list every Sponsor constant, so
        // adding a sponsor means adding its duration here.
        long dur = switch (god) {
            case FATHER -> 8_500L;
            case MOTHER -> 10_000L;
            case WATCHER -> 13_500L;
            case PERFECT -> 20_000L;
        };
        // The start time and the burst belong only to the first call. Example: a FATHER call at 0
        // ms hides it until 10,000 ms; a PERFECT call at 5,000 ms then triggers no second burst,
        // keeps hideAt at 0 and pushes hideUntil to 26,500. The max means a shorter later call
        // never cuts the hide short.
        if (!hidden(now)) {
            hideAt = now;
            burst();
        }
        // A back-to-back call extends the hiding.
        hideUntil = Math.max(hideUntil, now + dur + 1_500L);
    }

    private static boolean hidden(long now) {
        // hideAt must also be non-negative, so after the tick handler resets both fields to -1 the
        // figure counts as visible, even though a stale hideUntil could still lie in the future.
        return hideAt >= 0L && now < hideUntil;
    }

    /** The invisible stand-in player, rebuilt whenever the level changes. */
    private static RemotePlayer puppet(Minecraft mc) {
        if (puppet == null || madeFor != mc.f_91073_) {
            madeFor = mc.f_91073_;
            puppet = new RemotePlayer(mc.f_91073_,
                    new com.mojang.authlib.GameProfile(java.util.UUID.randomUUID(), "?")) {
                @Override
                public boolean m_20145_() { return true; }

                @Override
                public boolean m_20177_(net.minecraft.world.entity.player.Player other) {
                    return false;
                }
            };
            puppet.m_20234_(-19_025);
        }
        return puppet;
    }

    @net.minecraftforge.eventbus.api.SubscribeEvent
    public static void onClientTick(net.minecraftforge.event.TickEvent.ClientTickEvent event) {
        // Only the END phase does work, so each client tick is handled once.
        if (event.phase != net.minecraftforge.event.TickEvent.Phase.END) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        boolean active = ArenaSeries.active();
        // Per-series reset. A missing series state counts as ascendant 0, which leaves the figure
        // absent, and path still falls back to 1.
        if (active && !wasActive) {
            EmberTournamentPacket series = ArenaSeries.state();
            final int ascendant = series == null ? 0 : series.ascendant();
            present = ascendant > 0;
            // Called at each series start, together with the local reset below.
            com.example.mymod.kingarmor.boss.client.arena.ArenaCast.ascendantReset();
            path = Math.max(1, ascendant);
            hideAt = -1L;
            hideUntil = -1L;
            WORDS.clear();
        }
        // Stored before the early return below, so the start of a series is detected even when the
        // venue is not shown.
        wasActive = active;
        // When this returns, words do not age, no dust spawns and the end of a hide is not
        // checked; the burst at the end of a hide then happens on the first tick that gets past
        // this line.
        if (!present() || !ArenaVenue.shown() || mc.f_91073_ == null || mc.m_91104_()) {
            return;
        }
        long now = Util.m_137550_();
        // The hide has run out: clear the window and burst again to mark the reappearance.
        if (hideAt >= 0L && now >= hideUntil) {
            hideAt = -1L;
            hideUntil = -1L;
            burst();
        }

        // Dead words are dropped before the rest are ticked. Words keep ageing while the figure is
        // hidden, but the light pass does not draw them then.
        WORDS.removeIf(GodformWordParticle::isDead);
        for (GodformWordParticle w : WORDS) {
            w.tick();
        }
        // The short-circuit skips the decrement while hidden, so the countdown freezes; otherwise
        // a word appears every 5 to 14 ticks.
        if (!hidden(now) && --nextWord <= 0) {
            WORDS.add(new GodformWordParticle(spot().m_82520_(0, 0.3, 0)));
            nextWord = 5 + RANDOM.m_188503_(10);
        }

        // Dust drifting up around the figure.
        if (!hidden(now) && RANDOM.m_188503_(3) == 0) {
            // One tick in three on average. The offsets span about ±0.7 in x, -0.4 to 1.0 in y and
            // -0.36 to 0.84 in z around the hip point, and each mote rises at 0.02 per tick.
            Vec3 at = spot().m_82520_((RANDOM.m_188500_() - 0.5) * 1.4, RANDOM.m_188500_() * 1.4 - 0.4,
                    (RANDOM.m_188500_() - 0.3) * 1.2);
            mc.f_91073_.m_7106_(dust(), at.f_82479_, at.f_82480_, at.f_82481_, 0.0, 0.02, 0.0);
        }
        // Each tick moves the gaze 2% of the remaining gap toward the target. Example: gaze 0,
        // target 1.0 gives 0.02, then 0.0396.
        gaze += ((targetGaze() - gaze) * 0.02F);
    }

    private static DustParticleOptions dust() {
        float[] c = tint();
        return new DustParticleOptions(new Vector3f(c[0], c[1], c[2]), 0.8F);
    }

    /**
     * Returns a new array on each call as red, green and blue in 0 to 1, which callers index from
     * 0 to 2.
     */
    private static float[] tint() {
        return switch (path) {
            case 1 -> new float[] {0.92F, 0.22F, 0.20F};
            case 2 -> new float[] {1.0F, 0.82F, 0.42F};
            case 3 -> new float[] {0.95F, 0.95F, 1.0F};
            default -> new float[] {0.5F, 0.95F, 0.5F};
        };
    }

    private static void burst() {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) {
            return;
        }
        Vec3 c = spot().m_82520_(0, 0.5, 0);
        // 40 particles in random horizontal directions, each at speed 0.05 to 0.2, spread ±0.8
        // vertically. Every third one (i = 0, 3, …, 39), 14 in all, uses the fixed particle type
        // and the rest use the tinted dust.
        for (int i = 0; i < 40; i++) {
            double a = RANDOM.m_188500_() * Math.PI * 2.0;
            double sp = 0.05 + RANDOM.m_188500_() * 0.15;
            mc.f_91073_.m_7106_(i % 3 == 0 ? net.minecraft.core.particles.ParticleTypes.f_123810_ : dust(),
                    c.f_82479_, c.f_82480_ + (RANDOM.m_188500_() - 0.5) * 1.6, c.f_82481_,
                    Math.cos(a) * sp, (RANDOM.m_188500_() - 0.3) * 0.1, Math.sin(a) * sp);
        }
    }

    @net.minecraftforge.eventbus.api.SubscribeEvent
    public static void onNameTag(net.minecraftforge.client.event.RenderNameTagEvent event) {
        if (puppet != null && event.getEntity() == puppet) {
            event.setResult(net.minecraftforge.eventbus.api.Event.Result.DENY);
        }
    }

    /** The body, drawn after the entities. */
    @net.minecraftforge.eventbus.api.SubscribeEvent
    public static void onRenderBody(net.minecraftforge.client.event.RenderLevelStageEvent event) {
        // Only the AFTER_ENTITIES stage draws the body; other stages return at once.
        if (event.getStage() != net.minecraftforge.client.event.RenderLevelStageEvent.Stage.AFTER_ENTITIES) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        if (!present() || !ArenaVenue.shown() || mc.f_91073_ == null) {
            return;
        }
        long now = Util.m_137550_();
        if (hidden(now)) {
            return;
        }
        // This is the only place the puppet is created or rebuilt. place() moves it to the feet
        // each frame, and the light pass later reads its body yaw for the halo.
        RemotePlayer puppet = puppet(mc);
        Vec3 feet = feet();
        Vec3 cam = event.getCamera().m_90583_();
        float partial = event.getPartialTick();
        place(puppet, feet, mc.f_91073_.m_46467_() + partial);
        net.minecraft.client.renderer.MultiBufferSource.BufferSource buffers =
                com.example.mymod.client.FxBuffers.get();
        // A RuntimeException thrown while drawing the figure is dropped, so the frame goes on; the
        // call after the try still runs either way.
        try {
            figure(mc, event.getPoseStack(), buffers, feet.m_82546_(cam),
                    mc.f_91073_.m_46467_() + partial);
        } catch (RuntimeException ignored) {
        }
        buffers.m_109911_();
    }

    /** Draws the posed figure: two dim side ghosts, the translucent body,
     *  the cape and its glow, the emissive glow layer and a swirling veil. */
    private static void figure(Minecraft mc, com.mojang.blaze3d.vertex.PoseStack stack,
            net.minecraft.client.renderer.MultiBufferSource buffers,
            Vec3 off, float tick) {
        // The player mesh (64×64 texture, the non-slim arm variant) is built once and reused for
        // every frame and every layer.
        if (model == null) {
            model = new net.minecraft.client.model.PlayerModel<>(
                    net.minecraft.client.model.geom.builders.LayerDefinition.m_171565_(
                            net.minecraft.client.model.PlayerModel.m_170825_(
                                    net.minecraft.client.model.geom.builders.CubeDeformation.f_171458_, false),
                            64, 64)
                            .m_171564_(),
                    false);
        }
        net.minecraft.client.model.PlayerModel<RemotePlayer> model = ArenaAscendant.model;
        // The sway follows a sine of the tick. The drift keeps only the positive half of a slow
        // sine, so that motion rests for half of each slow cycle and peaks at 0.07 rad.
        float sway = Mth.m_14031_(tick * 0.06F);
        float drift = 0.07F * Mth.m_14031_(tick * 0.045F) * Math.max(0.0F, Mth.m_14031_(tick * 0.009F));
        // 12° in radians, matching LEAN; if LEAN changes, this should change with it.
        final float TILT = 0.20943952F; // 12° of lean

        // Fixed pose angles in radians, set fresh each frame on the shared model; several parts
        // add TILT, and some add the sway or drift terms.
        model.f_102808_.f_104203_ = 0.42F + TILT * 0.6F + 0.02F * sway;
        model.f_102808_.f_104204_ = gaze;
        model.f_102808_.f_104205_ = +0.14F;
        model.f_102810_.f_104203_ = model.f_102810_.f_104204_ = model.f_102810_.f_104205_ = 0.0F;
        model.f_102811_.f_104203_ = 0.62F;
        model.f_102811_.f_104204_ = 0.0F;
        model.f_102811_.f_104205_ = 0.2F;
        model.f_102812_.f_104203_ = -0.78F + TILT + 0.02F * sway;
        model.f_102812_.f_104204_ = +0.32F;
        model.f_102812_.f_104205_ = +0.06F;
        model.f_102813_.f_104203_ = -1.05F + TILT + drift;
        model.f_102813_.f_104204_ = +0.08F;
        model.f_102813_.f_104205_ = +0.04F;
        model.f_102814_.f_104203_ = -1.38F + TILT;
        model.f_102814_.f_104204_ = -0.34F;
        model.f_102814_.f_104205_ = 0.0F;
        model.f_102817_ = false;
        model.f_102610_ = false;
        float[] gold = tint();
        int brightBand = 15728880; // full bright
        int torchlight = net.minecraft.client.renderer.texture.OverlayTexture.f_118083_;

        // The outer layers follow the posed parts.
        model.f_102809_.m_104315_(model.f_102808_);
        model.f_103378_.m_104315_(model.f_102810_);
        model.f_103375_.m_104315_(model.f_102811_);
        model.f_103374_.m_104315_(model.f_102812_);
        model.f_103377_.m_104315_(model.f_102813_);
        model.f_103376_.m_104315_(model.f_102814_);
        model.m_8009_(true);
        // Two dim ghost copies, one to each side, drifting slightly.
        for (int i = -1; i <= 1; i += 2) {
            stack.m_85836_();
            place(stack, off.m_82520_(i * (0.07F + 0.04F * Mth.m_14031_(tick * 0.09F + i)),
                    0.02 * Mth.m_14031_(tick * 0.11F + i), 0.0), SCALE);
            float fade = 0.22F;
            model.m_7695_(stack, buffers.m_6299_(
                            net.minecraft.client.renderer.RenderType.m_110488_(SKIN)),
                    brightBand, torchlight,
                    fade * gold[0], fade * gold[1], fade * gold[2], 1.0F);
            stack.m_85849_();
        }

        // The translucent body, its alpha flickering.
        stack.m_85836_();
        place(stack, off, SCALE);
        // The alpha flickers between about 0.47 and 0.77, from two sines of different speeds.
        float fade = 0.62F + 0.10F * Mth.m_14031_(tick * 0.21F)
                + 0.05F * Mth.m_14031_(tick * 0.53F);
        model.m_7695_(stack, buffers.m_6299_(
                        net.minecraft.client.renderer.RenderType.m_110473_(SKIN)),
                brightBand, torchlight, 1.0F, 1.0F, 1.0F, fade);

        // The cape, swaying a little, then its tinted glow over it.
        stack.m_85836_();
        // The cape is pushed 0.125 back, tilted 38° ± 2°, and turned 180° about the vertical axis
        // before it is drawn.
        stack.m_252880_(0, 0, 0.125F);
        stack.m_252781_(com.mojang.math.Axis.f_252529_.m_252977_(
                38.0F + 2.0F * Mth.m_14031_(tick * 0.05F)));
        stack.m_252781_(com.mojang.math.Axis.f_252436_.m_252977_(180.0F));
        model.m_103411_(stack, buffers.m_6299_(
                        net.minecraft.client.renderer.RenderType.m_110473_(CAPE)),
                brightBand, torchlight);
        // Ranges from 0.5 to 1.0; it scales the cape glow and the body glow layer below.
        float capeGlow = 0.75F + 0.25F * Mth.m_14031_(tick * 0.15F);
        model.m_103411_(stack, glowing(buffers, CAPE_GLOW, gold, capeGlow),
                brightBand, torchlight);
        stack.m_85849_();

        // Colour is the tint times capeGlow plus 0.25. Example: path 1 at capeGlow 1 gives 1.17,
        // 0.47 and 0.45.
        model.m_7695_(stack, buffers.m_6299_(
                        net.minecraft.client.renderer.RenderType.m_110488_(GLOW)),
                brightBand, torchlight,
                gold[0] * capeGlow + 0.25F, gold[1] * capeGlow + 0.25F, gold[2] * capeGlow + 0.25F, 1.0F);

        // A slightly enlarged, scrolling veil over the body.
        stack.m_85836_();
        // Scaling between the two opposite translations enlarges the veil about the height 0.75
        // rather than the model origin, so it swells around the torso.
        stack.m_252880_(0, 0.75F, 0);
        stack.m_85841_(1.07F, 1.03F, 1.12F);
        stack.m_252880_(0, -0.75F, 0);
        // The texture offsets wrap through % 1. Example: at tick 200 they are 1.2 % 1 = 0.2 and
        // 2.2 % 1 = 0.2.
        model.m_7695_(stack, buffers.m_6299_(
                        net.minecraft.client.renderer.RenderType.m_110436_(
                                VEIL, tick * 0.006F % 1.0F, tick * 0.011F % 1.0F)),
                brightBand, torchlight,
                0.26F * gold[0], 0.26F * gold[1], 0.26F * gold[2], 1.0F);
        stack.m_85849_();
        stack.m_85849_();
    }

    private static final ResourceLocation GLOW = tex("ascendant_glow");
    private static final ResourceLocation CAPE = tex("ascendant_cape");
    private static final ResourceLocation CAPE_GLOW = tex("ascendant_cape_glow");
    private static final ResourceLocation VEIL = tex("ascendant_veil");
    /**
     * Built lazily by figure() and shared by every layer it draws.
     */
    private static net.minecraft.client.model.PlayerModel<RemotePlayer> model;

    /** Wraps the emissive buffer for the texture, tinting each vertex colour
     *  by the given colour scaled by the glow factor. */
    private static com.mojang.blaze3d.vertex.VertexConsumer glowing(
            net.minecraft.client.renderer.MultiBufferSource buffers,
            net.minecraft.resources.ResourceLocation key, float[] gold, float glow) {
        // Only the colour is changed; position, texture, overlay, light, normal and end of vertex
        // pass straight to the wrapped consumer. Example: r = 255, gold 0.92, glow 0.5 gives (int)
        // 117.3 = 117.
        net.minecraft.client.renderer.RenderType type =
                net.minecraft.client.renderer.RenderType.m_110488_(key);
        com.mojang.blaze3d.vertex.VertexConsumer raw = buffers.m_6299_(type);
        return new com.mojang.blaze3d.vertex.DefaultedVertexConsumer() {
            @Override
            public com.mojang.blaze3d.vertex.VertexConsumer m_5483_(double x, double y, double z) {
                raw.m_5483_(x, y, z);
                return this;
            }

            @Override
            public com.mojang.blaze3d.vertex.VertexConsumer m_6122_(int r, int g, int b, int a) {
                raw.m_6122_((int) (r * gold[0] * glow), (int) (g * gold[1] * glow),
                        (int) (b * gold[2] * glow), a);
                return this;
            }

            @Override
            public com.mojang.blaze3d.vertex.VertexConsumer m_7421_(float u, float v) {
                raw.m_7421_(u, v);
                return this;
            }

            @Override
            public com.mojang.blaze3d.vertex.VertexConsumer m_7122_(int u, int v) {
                raw.m_7122_(u, v);
                return this;
            }

            @Override
            public com.mojang.blaze3d.vertex.VertexConsumer m_7120_(int u, int v) {
                raw.m_7120_(u, v);
                return this;
            }

            @Override
            public com.mojang.blaze3d.vertex.VertexConsumer m_5601_(float nx, float ny, float nz) {
                raw.m_5601_(nx, ny, nz);
                return this;
            }

            @Override
            public void m_5752_() {
                raw.m_5752_();
            }
        };
    }

    /** Yaw toward the mean position of the living units, clamped to ±1
     *  radian; an idle sway when there are none. */
    private static float targetGaze() {
        // Takes the mean position of the units from the arena state whose entity ids resolve to
        // living entities in the client level. Their offset from spot() gives a yaw of atan2(-x,
        // z), clamped to ±1 rad. Example: a mean 3 blocks along +x gives atan2(-3, 0) = -π/2,
        // clamped to -1.
        Minecraft mc = Minecraft.m_91087_();
        EmberArenaStatePacket state = EmberArenaClient.state;
        Vec3 sum = Vec3.f_82478_;
        int n = 0;
        if (state != null && mc.f_91073_ != null) {
            for (EmberArenaStatePacket.UnitView u : state.units()) {
                net.minecraft.world.entity.Entity e = mc.f_91073_.m_6815_(u.entityId());
                if (e != null && e.m_6084_()) {
                    sum = sum.m_82549_(e.m_20182_());
                    n++;
                }
            }
        }
        // When there are no units, or no state or level, the target is an idle swing of ±0.45 rad
        // with a period of about 1,571 ticks (2π / 0.004).
        if (n == 0) {
            float t = mc.f_91073_ == null ? 0.0F
                    : mc.f_91073_.m_46467_() * 0.004F;
            return 0.45F * Mth.m_14031_(t);
        }
        Vec3 mean = sum.m_82490_(1.0 / n).m_82546_(spot());
        return Mth.m_14036_((float) Math.atan2(-mean.f_82479_, mean.f_82481_),
                -1.0F, 1.0F);
    }

    private static void place(PoseStack stack, Vec3 c, float scale) {
        // Lean forward about the hips.
        stack.m_85837_(c.f_82479_, c.f_82480_ + HIPS, c.f_82481_);
        stack.m_252781_(com.mojang.math.Axis.f_252529_.m_252977_(-LEAN));
        stack.m_85837_(0, -HIPS, 0);
        stack.m_252781_(com.mojang.math.Axis.f_252436_.m_252977_(180.0F));
        // Model space is upside down; flip it and scale.
        stack.m_85841_(-scale, -scale, scale);
        stack.m_252880_(0.0F, -1.501F, 0.0F);
    }

    /** Moves the stand-in to the feet, facing straight ahead with a slow head turn. */
    private static void place(RemotePlayer player, Vec3 at, float tick) {
        float yaw = 0.0F;
        float headTurn = 25.0F * Mth.m_14031_(tick * 0.013F);
        player.m_6034_(at.f_82479_, at.f_82480_, at.f_82481_);
        player.f_19854_ = player.f_19790_ = at.f_82479_;
        player.f_19855_ = player.f_19791_ = at.f_82480_;
        player.f_19856_ = player.f_19792_ = at.f_82481_;
        player.m_146922_(yaw);
        player.f_19859_ = yaw;
        player.f_20884_ = yaw;
        player.f_20883_ = yaw;
        player.f_20885_ = player.f_20886_ = yaw + headTurn;
        player.m_146926_(18.0F);
        player.f_19860_ = 18.0F;
        player.f_19797_ = (int) tick;
    }

    private static Vec3 feet() {
        return spot().m_82492_(0, HIPS, 0);
    }

    /** The halo, the floating words and the gold light, after the weather. */
    @net.minecraftforge.eventbus.api.SubscribeEvent(priority = net.minecraftforge.eventbus.api.EventPriority.LOWEST)
    public static void onRenderLight(net.minecraftforge.client.event.RenderLevelStageEvent event) {
        if (com.example.mymod.client.ShaderCompat.skipStage()) {
            return;
        }
        // Only AFTER_WEATHER is drawn; this handler may also be replayed from the late shader pass
        // set up in the static block.
        if (event.getStage() != net.minecraftforge.client.event.RenderLevelStageEvent.Stage.AFTER_WEATHER) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        // puppet is created only by onRenderBody, so until the body has been drawn once this pass
        // returns.
        if (!present() || !ArenaVenue.shown() || mc.f_91073_ == null || puppet == null) {
            return;
        }
        long now = Util.m_137550_();
        if (hidden(now)) {
            return;
        }
        // Stored in a static field because puff, band and vertex all read it; it must be set
        // before overlay() runs.
        camera = mc.f_91063_.m_109153_().m_90583_();
        float partial = event.getPartialTick();
        double phase = mc.f_91073_.m_46467_() + partial;

        // A fresh stack whose pose matrix comes from LevelStageMatrix for this stage and whose
        // normal matrix is copied from the event's stack.
        com.mojang.blaze3d.vertex.PoseStack stack = new com.mojang.blaze3d.vertex.PoseStack();
        stack.m_85850_().m_252922_().set(com.example.mymod.client.LevelStageMatrix.forStage(event.getPoseStack()));
        stack.m_85850_().m_252943_().set(event.getPoseStack().m_85850_().m_252943_());

        net.minecraft.client.renderer.MultiBufferSource.BufferSource buffers =
                com.example.mymod.client.FxBuffers.get();

        // The halo, leaning with the body.
        Vec3 felt = spot();
        stack.m_85836_();
        stack.m_85837_(felt.f_82479_ - camera.f_82479_, felt.f_82480_ - camera.f_82480_,
                felt.f_82481_ - camera.f_82481_);
        // The halo tilts by the same -LEAN as the body; with HALO_LIFT 0.95 and HIPS 0.81 it sits
        // 0.14 above the hip point.
        stack.m_252781_(com.mojang.math.Axis.f_252529_.m_252977_(-LEAN));
        stack.m_85837_(0, HALO_LIFT - HIPS, 0);
        stack.m_85841_(HALO_SCALE, HALO_SCALE, HALO_SCALE);
        try {
            GodformHaloRenderer.renderBehindHalo(stack, buffers, puppet, phase, puppet.f_20883_, path);
        } catch (RuntimeException ignored) {
        }
        stack.m_85849_();

        // The words, as quads facing the camera.
        for (GodformWordParticle w : WORDS) {
            // The word moves up by speed × partial tick, so it moves smoothly between ticks.
            Vec3 p = w.position.m_82520_(0, w.speed * partial, 0);
            stack.m_85836_();
            stack.m_85837_(p.f_82479_ - camera.f_82479_, p.f_82480_ - camera.f_82480_,
                    p.f_82481_ - camera.f_82481_);
            // Turned about the vertical axis against the camera yaw, so the quad faces the viewer
            // horizontally.
            stack.m_252781_(com.mojang.math.Axis.f_252436_.m_252977_(
                    -mc.f_91063_.m_109153_().m_90590_() + 180.0F));
            var pose = stack.m_85850_();
            com.mojang.blaze3d.vertex.VertexConsumer c =
                    buffers.m_6299_(net.minecraft.client.renderer.RenderType.m_110473_(w.texture));
            float a = w.alpha;
            float s = 1.0F;
            // Four corners of a quad 1 wide and 2 tall (x ±0.5, y ±1), full bright, white with the
            // word's alpha.
            c.m_252986_(pose.m_252922_(), -s / 2, -s, 0).m_85950_(1.0F, 1.0F, 1.0F, a).m_7421_(0, 0)
                    .m_86008_(net.minecraft.client.renderer.texture.OverlayTexture.f_118083_).m_85969_(15728880)
                    .m_252939_(pose.m_252943_(), 0, 1, 0).m_5752_();
            c.m_252986_(pose.m_252922_(), -s / 2, s, 0).m_85950_(1.0F, 1.0F, 1.0F, a).m_7421_(0, 1)
                    .m_86008_(net.minecraft.client.renderer.texture.OverlayTexture.f_118083_).m_85969_(15728880)
                    .m_252939_(pose.m_252943_(), 0, 1, 0).m_5752_();
            c.m_252986_(pose.m_252922_(), s / 2, s, 0).m_85950_(1.0F, 1.0F, 1.0F, a).m_7421_(1, 1)
                    .m_86008_(net.minecraft.client.renderer.texture.OverlayTexture.f_118083_).m_85969_(15728880)
                    .m_252939_(pose.m_252943_(), 0, 1, 0).m_5752_();
            c.m_252986_(pose.m_252922_(), s / 2, -s, 0).m_85950_(1.0F, 1.0F, 1.0F, a).m_7421_(1, 0)
                    .m_86008_(net.minecraft.client.renderer.texture.OverlayTexture.f_118083_).m_85969_(15728880)
                    .m_252939_(pose.m_252943_(), 0, 1, 0).m_5752_();
            stack.m_85849_();
        }
        // Flushed here because overlay() writes to the separate ArenaGodFx buffer source.
        buffers.m_109911_();

        overlay(stack, felt, phase);
    }

    /** Soft glowing puffs around the figure and bands of light rising through it. */
    private static void overlay(com.mojang.blaze3d.vertex.PoseStack stack, Vec3 f, double phase) {
        // Everything in the overlay is drawn with the single GLOW type and flushed by itself at
        // the end.
        com.mojang.blaze3d.vertex.VertexConsumer c = ArenaGodFx.BUFFERS.m_6299_(ArenaGodFx.GLOW);
        var matrix = stack.m_85850_().m_252922_();
        float[] gold = tint();
        // Six puffs stacked from about -0.55 to 1.05 around the hip point, each bobbing ±0.08.
        // Puffs above that point are pushed back by 20% of their height, and their alpha runs from
        // 0.08 to 0.18.
        for (int i = 0; i < 6; i++) {
            double rise = -0.55 + i * 0.32 + 0.08 * Math.sin(phase * 0.07 + i);
            double wrist = Math.max(0.0, rise) * 0.20;
            Vec3 mote = f.m_82520_(0.12 * Math.sin(phase * 0.05 + i * 1.7),
                    rise, 0.12 * Math.cos(phase * 0.04 + i) - wrist);
            puff(c, matrix, mote, 0.7, gold, 0.13F + 0.05F * (float) Math.sin(phase * 0.11 + i * 2));
        }
        for (int i = 0; i < 3; i++) {
            // Each band climbs from -0.55 to 1.45 over 50 ticks and then wraps; the three bands
            // are a third of a cycle apart. The alpha is 0.22 × sin(π(sweep + 0.55)/2), which is 0
            // at both ends and peaks at 0.22 when sweep is 0.45.
            double sweep = ((phase * 0.02 + i / 3.0) % 1.0) * 2.0 - 0.55;
            Vec3 ray = f.m_82520_(0, sweep, -Math.max(0.0, sweep) * 0.20);
            band(c, matrix, ray, 0.55, gold, 0.22F * (float) Math.sin(Math.PI * (sweep + 0.55) / 2.0));
        }
        ArenaGodFx.BUFFERS.m_109912_(ArenaGodFx.GLOW);
    }

    /** A camera-facing disc, bright in the centre and fading to the rim. */
    private static void puff(com.mojang.blaze3d.vertex.VertexConsumer c,
            org.joml.Matrix4f matrix, Vec3 at, double r, float[] gold, float a) {
        // u is perpendicular to both up and the view line, falling back to +x when the camera is
        // almost straight above or below; v completes the basis, so the disc faces the camera.
        Vec3 to = camera.m_82546_(at);
        Vec3 across = new Vec3(0, 1, 0).m_82537_(to);
        if (across.m_82556_() < 1.0E-6) across = new Vec3(1, 0, 0);
        Vec3 u = across.m_82541_();
        Vec3 v = to.m_82537_(u).m_82541_();
        // Twelve slices, each sent as four vertices with the centre repeated; the alpha is a at
        // the centre and 0 at the rim.
        for (int i = 0; i < 12; i++) {
            double ang0 = Math.PI * 2 * i / 12;
            double ang1 = Math.PI * 2 * (i + 1) / 12;
            Vec3 m0 = at.m_82549_(u.m_82490_(Math.cos(ang0) * r)).m_82549_(v.m_82490_(Math.sin(ang0) * r));
            Vec3 m1 = at.m_82549_(u.m_82490_(Math.cos(ang1) * r)).m_82549_(v.m_82490_(Math.sin(ang1) * r));
            vertex(c, matrix, at, gold, a);
            vertex(c, matrix, m0, gold, 0.0F);
            vertex(c, matrix, m1, gold, 0.0F);
            vertex(c, matrix, at, gold, a);
        }
    }

    /** A thin horizontal band facing the camera, bright in the middle and
     *  fading toward both ends. */
    private static void band(com.mojang.blaze3d.vertex.VertexConsumer c,
            org.joml.Matrix4f matrix, Vec3 at, double r, float[] gold, float a) {
        Vec3 to = camera.m_82546_(at);
        // The horizontal direction perpendicular to the view, falling back to +x when the camera
        // is right above or below. The band is 2 × 0.55 long and 0.08 tall.
        Vec3 side = new Vec3(-to.f_82481_, 0, to.f_82479_);
        if (side.m_82556_() < 1.0E-6) side = new Vec3(1, 0, 0);
        Vec3 u = side.m_82541_().m_82490_(r);
        Vec3 d = new Vec3(0, 0.04, 0);
        // Two quads, each running from an end at alpha 0 to the centre at alpha a, so the band is
        // brightest in the middle.
        vertex(c, matrix, at.m_82546_(u).m_82546_(d), gold, 0.0F);
        vertex(c, matrix, at.m_82546_(u).m_82549_(d), gold, 0.0F);
        vertex(c, matrix, at.m_82549_(d), gold, a);
        vertex(c, matrix, at.m_82546_(d), gold, a);
        vertex(c, matrix, at.m_82546_(d), gold, a);
        vertex(c, matrix, at.m_82549_(d), gold, a);
        vertex(c, matrix, at.m_82549_(u).m_82549_(d), gold, 0.0F);
        vertex(c, matrix, at.m_82549_(u).m_82546_(d), gold, 0.0F);
    }

    private static void vertex(com.mojang.blaze3d.vertex.VertexConsumer c,
            org.joml.Matrix4f matrix, Vec3 at, float[] gold, float a) {
        // Positions are written relative to the stored camera, and the alpha is clamped to 0 to 1.
        c.m_252986_(matrix, (float) (at.f_82479_ - camera.f_82479_),
                (float) (at.f_82480_ - camera.f_82480_),
                (float) (at.f_82481_ - camera.f_82481_))
                .m_85950_(gold[0], gold[1], gold[2], Mth.m_14036_(a, 0.0F, 1.0F)).m_5752_();
    }
}
