/*
 * Renders each known colossus on the client and drives the sandstorm fog around it. Client ticks
 * prune colossi that have sunk and ease a shared haze level toward a target set by the distance to
 * the nearest dusty colossus. Fog events read that haze to tint the fog colour and pull in the
 * terrain fog, and stage events draw a haze dome after the sky. After weather, or in a deferred
 * pass under a shader pack, they draw the bodies, effects, halos, pollen and far moons. Each
 * ClientColossus keeps its own clock and caches its pose per time and partial tick, and its charge
 * and strike state feeds both the pose and the paint. Vertices collect in two static buffer
 * sources whose batches are flushed in a fixed order, while GOLD_DRAWS and POOL_DRAWS gather
 * per-colossus GPU draws during the loop and are drained after the opaque batches.
 */
package com.example.mymod.Divine.colossus.client;

import com.example.mymod.Divine.MotherHalo;
import com.example.mymod.Divine.colossus.ColossusFrame;
import com.example.mymod.Divine.colossus.ColossusGait;
import com.example.mymod.Divine.colossus.ColossusLegs;
import com.example.mymod.Divine.colossus.ColossusPosture;
import com.example.mymod.client.Bloom;
import com.example.mymod.client.GpuTimer;
import com.example.mymod.client.GpuTimerData;
import com.example.mymod.client.LevelStageMatrix;
import com.example.mymod.client.ShaderCompat;
import com.example.mymod.unsetting.client.ElsurunJudgment;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.logging.LogUtils;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.DoubleUnaryOperator;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.FogRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.core.SectionPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.level.material.FogType;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.slf4j.Logger;

/**
 * Draws the Mother Colossus, its halo, far moons, the sandstorm haze
 * and the pollen motes around the camera.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
public final class ColossusRenderer {

    /** One call that struck the ground. */
    public static final class Strike {
        public final int form;
        public final int hitId;
        public final boolean great;
        public final Vec3 at;
        /** Charge at release. */
        public final double charge;
        /** Time of release. */
        public final double release;
        /** Time it lands. */
        public final double land;
        ColossusEarth.Blow earth;
        Vec3 moonAt;
        boolean heard;
        /**
         * Stores each argument unchanged; release and land use the same clock as the display time
         * t, so land - release is the flight time that express uses to wind the thrust up (release
         * 100, land 124 winds up over 24 ticks).
         */
        public Strike(int form, boolean great, Vec3 at, double charge,
                int hitId, double release, double land) {
            this.form = form; this.great = great; this.at = at; this.charge = charge;
            this.hitId = hitId; this.release = release; this.land = land;
        }
    }

    /** A hit on the body at time {@code t}. */
    public record Hit(Vec3 at, double t) {}

    /** Client copy of one colossus: local clock, route and state. */
    public static final class ClientColossus {
        /**
         * 1 is unhurt; render turns this into wear = 1 - health clamped to 0..1, so a health of
         * 0.25 draws at wear 0.75 and any value above 1 draws at wear 0.
         */
        public double health = 1;
        /** Recent hits, drawn as creases on the body. */
        public final List<Hit> hits = new ArrayList<>();
        /** Time the charge began; NaN when none. */
        public double chargeStart = Double.NaN;
        /** Time the charge was released; NaN while none. */
        public double chargeEnd = Double.NaN;
        public boolean chargeFired;
        public int chargeForm;
        public Vec3 aim;
        public Vec3 aimTo;
        /** Strikes in flight. */
        public final List<Strike> strikes = new ArrayList<>();
        ColossusEarth.Lift lift = new ColossusEarth.Lift();
        final ColossusPaint.GroundTops strikeGround = new ColossusPaint.GroundTops();
        /**
         * Handed to the paint as pnt.ground on every frame, so the same instance carries over from
         * frame to frame for this colossus.
         */
        final ColossusPaint.GroundTops ground = new ColossusPaint.GroundTops();
        /** Offset of each hit from the body centre, fixed when first drawn. */
        final Map<Hit, Vec3> hitOffsets = new IdentityHashMap<>();
        /** Held still: the last posed frame is reused. */
        public boolean frozen;
        /** Raises the sandstorm haze when near. */
        public boolean dust = true;
        /**
         * When set, time() passes the world time through it; when null, time() counts world time
         * from startTick.
         */
        DoubleUnaryOperator displayTime;
        /** Pose held while frozen. */
        private ColossusGait.Pose frozenPose;

        final ColossusGait gait;
        /** World tick the gait clock starts at. */
        final long startTick;
        /** Fixed display time; NaN = follow the world clock. */
        double pinnedTime = Double.NaN;
        /** Client time the walk starts at; standing until then. */
        double walkFrom = 0;
        /** Client time it starts sinking; NaN while standing. */
        double sinkAt = Double.NaN;
        /** Client ticks counted since sinking began. */
        int sinceEnd;
        /** Seed for its clouds and birds. */
        int seed;
        /** Remaps the walk time; null = identity. */
        DoubleUnaryOperator clock;
        /** Head yaw by partial tick (null = none). */
        DoubleUnaryOperator headTurn;
        /** Whether the neck follows the head turn. */
        boolean gaze;
        /** Forward bow of the head (radians). */
        double gazeBow;
        final ColossusPedestals pedestals = new ColossusPedestals();
        ColossusClouds clouds;
        ColossusBirds birds;
        /**
         * Built in the constructor with walkTime as its clock, so leg poses hold still before the
         * walk starts and after sinking begins.
         */
        final ColossusLegs legs;
        /** Its chunk isn't loaded; state is refreshed on return. */
        boolean away;
        /**
         * Created lazily by render the first time a skin is available, then stepped or put to
         * sleep each frame depending on the silk level.
         */
        ColossusVeil veil;
        /** Treat the hour as night. */
        public boolean nightAlways;

        /**
         * Field initialisers run before this body, so posture (declared further down) is already
         * set when it is handed to the legs; the expression hook lets the legs ask express for the
         * draw and thrust of every pose.
         */
        public ClientColossus(ColossusGait.Route route, long startTick) {
            this.gait = new ColossusGait(route, ColossusTerrain.INSTANCE);
            this.legs = new ColossusLegs(gait, this::walkTime);
            legs.posture = posture;
            legs.expression = this::express;
            this.startTick = startTick;
        }

        /**
         * Setting cachedT to NaN is enough to force a miss, because NaN compares unequal to every
         * time, so the next pose call recomputes; render calls this when a colossus comes back
         * into a loaded chunk.
         */
        void forgetPose() { cachedT = Double.NaN; cached = null; }

        long hour(Minecraft mc) {
            // nightAlways pins the hour at 18000; otherwise floorMod wraps the world clock into
            // 0..23999, keeping negative values positive (-100 becomes 23900).
            return nightAlways ? 18000L : Math.floorMod(mc.f_91073_.m_46468_(), 24000L);
        }

        public final ColossusPosture posture = new ColossusPosture();
        /**
         * Keeps the start of the most recent charge after chargeStart has been cleared, so the
         * fade after release knows how far the charge had built.
         */
        private double lastChargeBegin = Double.NaN;

        /** Drives the pose's draw from the charge and its thrust from the strikes. */
        private void express(double t, ColossusGait.Pose p) {
            // While charging, gather climbs over 60 ticks; after release it starts at the level
            // reached and eases to zero over 12 ticks. For example, a 30-tick charge gives
            // rise(0.5) = 0.5, and 6 ticks after release that is multiplied by 1 - rise(0.5) =
            // 0.5, giving 0.25.
            double gather = 0;
            if (!Double.isNaN(chargeStart)) {
                lastChargeBegin = chargeStart;
                gather = rise((t - chargeStart) / 60.0);
            } else if (!Double.isNaN(chargeEnd) && !Double.isNaN(lastChargeBegin)
                    && t >= chargeEnd) {
                gather = rise((chargeEnd - lastChargeBegin) / 60.0)
                        * (1 - rise((t - chargeEnd) / 12.0));
            }
            // The strongest live strike sets the thrust. It winds up over the flight time (at
            // least 1 tick) and then falls over 60 ticks for a great strike or 24 for a plain one;
            // a great strike released at charge 0.5 peaks at 0.6 + 0.2 = 0.8, and a plain one at
            // 0.42.
            double act = 0;
            for (Strike s : strikes) {
                double sinceRel = t - s.release;
                double f = s.land - s.release;
                // A strike whose release is still ahead adds nothing yet.
                if (sinceRel < 0) continue;
                double wind = rise(sinceRel / Math.max(1, f));
                double fall = rise((sinceRel - Math.max(1, f)) / (s.great ? 60.0 : 24.0));
                act = Math.max(act, s.great ? (0.6 + 0.4 * s.charge) * wind * (1 - fall)
                                            : 0.42 * wind * (1 - fall));
            }
            p.draw = gather;
            p.thrust = act;
        }

        /** Eye flash and shock light from the charge and recent strikes. */
        void calling(ColossusPaint pnt, double t) {
            // While charging, the eye flash starts at 0.15 and reaches 0.65 after 60 ticks;
            // Math.max keeps any brighter flash already set on the paint.
            if (!Double.isNaN(chargeStart))
                pnt.eyeFlash = Math.max(pnt.eyeFlash, 0.15f
                        + 0.5f * (float) rise((t - chargeStart) / 60.0));
            // Each strike within 60 ticks of release flashes the eyes with a Gaussian of width 22
            // ticks, so at dt = 22 the flash is g times e^-1, about 0.37 g.
            for (Strike o : strikes) {
                double dt = t - o.release;
                if (dt < 0 || dt > 60) continue;
                float g = (o.great ? 0.6f + 0.4f * (float) o.charge : 0.4f);
                pnt.eyeFlash = Math.max(pnt.eyeFlash, g * (float) Math.exp(-Math.pow(dt / 22, 2)));
                // The shock is only written while shockLight is still unset. render sets the touch
                // shock before calling this, so a touch shock takes priority, and among strikes
                // the first one found in the list wins; the light falls linearly to zero at 44
                // ticks while shockAt grows 1.8 per tick.
                if (dt < 44 && pnt.shockLight <= 0) {
                    pnt.shockAt = dt * 1.8;
                    pnt.shockLight = 1.7f * g * (float) (1 - dt / 44);
                }
            }
        }

        /** Smoothstep of {@code x} clamped to 0..1. */
        private static double rise(double x) {
            // Clamps to 0..1 and applies 3x² - 2x³, so rise(0.25) = 0.15625 and rise(0.5) = 0.5,
            // with zero slope at both ends.
            x = x < 0 ? 0 : Math.min(1, x);
            return x * x * (3 - 2 * x);
        }

        /** The walk clock: holds at zero before {@link #walkFrom} and at
         *  {@link #sinkAt} once sinking; a {@link #clock} remaps it. */
        double walkTime(double t) {
            // Example with walkFrom 100, sinkAt 300 and no clock: t = 50 gives 0, t = 200 gives
            // 100, and t = 400 is held at 300, giving 200. Taking max(sinkAt, walkFrom) keeps a
            // sink that starts before the walk at zero. A clock receives the clamped absolute
            // time, not the offset from walkFrom.
            double tt = Math.max(t, walkFrom);
            if (!Double.isNaN(sinkAt)) tt = Math.min(tt, Math.max(sinkAt, walkFrom));
            return clock != null ? clock.applyAsDouble(tt) : tt - walkFrom;
        }

        ColossusGait.Pose pose(double t) { return pose(t, 0f); }

        /** Last pose, cached by time and partial tick. */
        private double cachedT = Double.NaN;
        private float cachedPartial = Float.NaN;
        private ColossusGait.Pose cached;

        ColossusGait.Pose pose(double t, float partial) {
            // A hit needs both t and partial to match exactly and returns the same Pose object, so
            // callers on one frame share one instance and any change they make to it remains
            // visible to the others.
            if (t == cachedT && partial == cachedPartial && cached != null)
                return cached;
            ColossusGait.Pose p = posed(t, partial);
            cachedT = t; cachedPartial = partial; cached = p;
            return p;
        }

        private ColossusGait.Pose posed(double t, float partial) {
            // A frozen colossus reuses the stored pose; once it is unfrozen the stored pose is
            // dropped, so the next freeze captures a fresh one on its first frame.
            if (frozen && frozenPose != null) return frozenPose;
            if (!frozen) frozenPose = null;
            ColossusGait.Pose p = legs.pose(t);
            p.t = t;
            if (headTurn != null) {
                double turn = headTurn.applyAsDouble(partial);
                // Turns of 1e-4 radians or less are skipped, which leaves the head vectors and the
                // neck untouched.
                if (Math.abs(turn) > 1e-4) {
                    p.headDir = turnY(p.headDir, turn);
                    p.headLeft = turnY(p.headLeft, turn);
                    p.headUp = turnY(p.headUp, turn);
                    // The neck follows half the turn, more towards the head.
                    if (gaze && p.kneel < 1e-3) {
                        Vec3 bpt = p.neck[0];
                        for (int i = 1; i < p.neck.length; i++) {
                            double fr = i / (double) (p.neck.length - 1);
                            Vec3 d = turnY(p.neck[i].m_82546_(bpt), turn * 0.5 * fr * fr);
                            p.neck[i] = bpt.m_82549_(d);
                        }
                    }
                }
            }
            // Gaze bow: pitch the head forward about its left axis.
            if (gazeBow > 1e-4) {
                // Rotates headDir toward -headUp by gazeBow. d0 is computed first and headUp is
                // updated while it still sees the old headDir, so both results come from the
                // unrotated pair.
                double c = Math.cos(gazeBow), s = Math.sin(gazeBow);
                Vec3 d0 = p.headDir.m_82490_(c).m_82549_(p.headUp.m_82490_(-s));
                p.headUp = p.headUp.m_82490_(c).m_82549_(p.headDir.m_82490_(s));
                p.headDir = d0;
            }
            // The pose is stored after the head turn and bow are applied, so a frozen colossus
            // keeps its turned and bowed head.
            if (frozen) frozenPose = p;
            return p;
        }

        private static Vec3 turnY(Vec3 v, double rad) {
            // Rotation about the vertical axis: x' = x·cos − z·sin and z' = x·sin + z·cos, with y
            // unchanged; a quarter turn maps (1,0,0) to (0,0,1).
            double c = Math.cos(rad), s = Math.sin(rad);
            return new Vec3(v.f_82479_ * c - v.f_82481_ * s, v.f_82480_,
                    v.f_82479_ * s + v.f_82481_ * c);
        }

        /** Per-frame arrival and departure fronts and the halo fade. */
        void manifest(ColossusPaint pnt, double t, ColossusGait.Pose pose) {
            double haloTop = ColossusArrival.top(pose);
            // sunk is NaN before sinkAt and otherwise the ticks since sinking began; it selects
            // the departure front and the halo fade below.
            double sunk = Double.isNaN(sinkAt) || t < sinkAt ? Double.NaN : t - sinkAt;
            Vec3 pos = place(t);
            double floor = ColossusTerrain.INSTANCE.ground(pos.f_82479_, pos.f_82481_);
            // The front starts at positive infinity and is lowered only while arriving (walkFrom >
            // 0 and t < walkFrom) or sinking. Sinking is checked second, so it overrides the
            // arrival front and its band width of 12 with a band of 16.
            pnt.front = Double.POSITIVE_INFINITY;
            pnt.formX = pose.centre.f_82479_;
            pnt.formZ = pose.centre.f_82481_;
            pnt.formGround = floor;
            if (walkFrom > 0 && t < walkFrom) {
                pnt.front = ColossusArrival.comingFront(t, floor, haloTop);
                pnt.band = 12.0;
            }
            if (!Double.isNaN(sunk)) {
                pnt.front = ColossusArrival.goingFront(sunk, floor, haloTop);
                pnt.band = 16.0;
            }
            // With no arrival and no sinking the halo is fully open at 1. Otherwise
            // ColossusArrival.halo gets t when the walk has a delayed start, or 1e9 as a time far
            // past any arrival.
            pnt.haloFade = walkFrom > 0 || !Double.isNaN(sunk)
                ? (float) ColossusArrival.halo(walkFrom > 0 ? t : 1e9, sunk) : 1f;
        }

        /** Ground position of the walk at time {@code t}. */
        Vec3 place(double t) {
            // Before sinking, min(t, walkFrom) run through walkTime's max with walkFrom always
            // lands on walkFrom, so this returns the route point where the walk begins; from
            // sinkAt on it returns the point where the walk halted. y is left at 0, and callers
            // sample the terrain height themselves.
            double a = Double.isNaN(sinkAt) || t < sinkAt
                ? walkTime(Math.min(t, walkFrom)) : walkTime(sinkAt);
            return new Vec3(gait.route().x(a), 0, gait.route().z(a));
        }

        /** How far the halo is open. */
        double haloOpen(double t) {
            // Same opening as the halo fade that manifest writes, computed without a paint, so it
            // can be used for halos drawn after the batches are flushed.
            double sunk = Double.isNaN(sinkAt) || t < sinkAt ? Double.NaN : t - sinkAt;
            return ColossusArrival.halo(walkFrom > 0 ? t : 1e9, sunk);
        }

        /** Done sinking. */
        boolean gone(double t) {
            // True 175 ticks after sinkAt (for example t > 1175 when sinkAt is 1000); render
            // removes such colossi after drawing their halo.
            return !Double.isNaN(sinkAt)
                && t > sinkAt + 170.0 + 5;
        }

        /** Display time for the partial tick; a pinned time wins. */
        double time(float partial) {
            // A pinned time wins. Otherwise displayTime remaps the world time when the level
            // exists, and without displayTime the result is the world time minus startTick (5000.5
            // − 4800 = 200.5). With no level it is 0.
            if (!Double.isNaN(pinnedTime)) return pinnedTime;
            Minecraft mc = Minecraft.m_91087_();
            return displayTime != null && mc.f_91073_ != null
                ? displayTime.applyAsDouble(ColossusClient.worldTime(partial))
                : (mc.f_91073_ == null ? 0 : ColossusClient.worldTime(partial) - startTick);
        }
    }

    /** The render types used by the colossus. */
    private static final class Types extends RenderType {
        private Types(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize, boolean affectsCrumbling,
                boolean sortOnUpload, Runnable setupState, Runnable clearState) {
            super(name, format, mode, bufferSize, affectsCrumbling, sortOnUpload, setupState, clearState);
        }

        /**
         * Untextured body quads in the default coloured-vertex format, with a 2 MiB buffer.
         */
        static RenderType body() {
            return RenderType.m_173215_("colossus_body", DefaultVertexFormat.f_85815_, VertexFormat.Mode.QUADS,
                2 * 1024 * 1024, false, false,
                RenderType.CompositeState.m_110628_()
                    .m_173292_(RenderType.f_173104_)
                    .m_110685_(RenderType.f_110134_)
                    .m_110661_(RenderType.f_110110_)
                    .m_110663_(RenderType.f_110113_)
                    .m_110687_(RenderType.f_110114_)
                    .m_110691_(false));
        }

        /**
         * Looks up the texture by name under the mother_colossus entity texture folder, so "stone"
         * resolves to textures/entity/mother_colossus/stone.png.
         */
        static RenderType textured(String name, String texture) {
            ResourceLocation tex = new ResourceLocation("fantasyweapons",
                "textures/entity/mother_colossus/" + texture + ".png");
            return RenderType.m_173215_(name, DefaultVertexFormat.f_85818_, VertexFormat.Mode.QUADS,
                2 * 1024 * 1024, false, false,
                RenderType.CompositeState.m_110628_()
                    .m_173292_(RenderType.f_173101_)
                    .m_173290_(new RenderStateShard.TextureStateShard(tex, true, false))
                    .m_110685_(RenderType.f_110134_)
                    .m_110661_(RenderType.f_110110_)
                    .m_110663_(RenderType.f_110113_)
                    .m_110687_(RenderType.f_110114_)
                    .m_110691_(false));
        }

        /** Skin atlas quads, the fallback without the GPU surface. */
        static RenderType atlas(String name) {
            return RenderType.m_173215_(name, DefaultVertexFormat.f_85818_, VertexFormat.Mode.QUADS,
                2 * 1024 * 1024, false, false,
                RenderType.CompositeState.m_110628_()
                    .m_173292_(RenderType.f_173101_)
                    .m_173290_(new RenderStateShard.TextureStateShard(ColossusSkin.ALBEDO, true, true))
                    .m_110685_(RenderType.f_110134_)
                    .m_110661_(RenderType.f_110110_)
                    .m_110663_(RenderType.f_110113_)
                    .m_110687_(RenderType.f_110114_)
                    .m_110691_(false));
        }

        /** Gold texture, additive with bloom. */
        static RenderType gold(String name) {
            return RenderType.m_173215_(name, DefaultVertexFormat.f_85818_, VertexFormat.Mode.QUADS,
                2 * 1024 * 1024, false, false,
                RenderType.CompositeState.m_110628_()
                    .m_173292_(RenderType.f_173101_)
                    .m_173290_(new RenderStateShard.TextureStateShard(ColossusSkin.GOLD, true, true))
                    .m_110685_(RenderType.f_110136_)
                    .m_110661_(RenderType.f_110110_)
                    .m_110663_(RenderType.f_110113_)
                    .m_110687_(RenderType.f_110115_)
                    .m_110669_(RenderType.f_110118_)
                    .m_110675_(Bloom.output())
                    .m_110691_(false));
        }

        /** Static skin mesh drawn through the skin shader. */
        static RenderType skinStatic(String name) {
            // The static types use ColossusVertices formats and 256-byte buffers, and their
            // shaders are supplied by ColossusSurface when the shard is set up.
            return RenderType.m_173215_(name, ColossusVertices.SKIN_STATIC, VertexFormat.Mode.QUADS,
                256, false, false,
                RenderType.CompositeState.m_110628_()
                    .m_173292_(new RenderStateShard.ShaderStateShard(ColossusSurface::skinShader))
                    .m_173290_(new RenderStateShard.TextureStateShard(ColossusSkin.ALBEDO, true, true))
                    .m_110685_(RenderType.f_110134_)
                    .m_110661_(RenderType.f_110110_)
                    .m_110663_(RenderType.f_110113_)
                    .m_110687_(RenderType.f_110114_)
                    .m_110691_(false));
        }

        /** Static rigid parts drawn through the rigid shader. */
        static RenderType rigidStatic(String name) {
            return RenderType.m_173215_(name, ColossusVertices.RIGID_STATIC, VertexFormat.Mode.QUADS,
                256, false, false,
                RenderType.CompositeState.m_110628_()
                    .m_173292_(new RenderStateShard.ShaderStateShard(ColossusSurface::rigidShader))
                    .m_110685_(RenderType.f_110134_)
                    .m_110661_(RenderType.f_110110_)
                    .m_110663_(RenderType.f_110113_)
                    .m_110687_(RenderType.f_110114_)
                    .m_110691_(false));
        }

        /** Static pools, additive with bloom. */
        static RenderType poolStatic(String name) {
            return RenderType.m_173215_(name, ColossusVertices.POOL_STATIC, VertexFormat.Mode.QUADS,
                256, false, false,
                RenderType.CompositeState.m_110628_()
                    .m_173292_(new RenderStateShard.ShaderStateShard(ColossusSurface::poolShader))
                    .m_110685_(RenderType.f_110136_)
                    .m_110661_(RenderType.f_110110_)
                    .m_110663_(RenderType.f_110113_)
                    .m_110687_(RenderType.f_110115_)
                    .m_110675_(Bloom.output())
                    .m_110691_(false));
        }

        /** Static gold over the skin mesh. */
        static RenderType goldStatic(String name) {
            return RenderType.m_173215_(name, ColossusVertices.SKIN_STATIC,
                VertexFormat.Mode.QUADS, 256, false, false,
                RenderType.CompositeState.m_110628_()
                    .m_173292_(new RenderStateShard.ShaderStateShard(ColossusSurface::goldShader))
                    .m_173290_(new RenderStateShard.TextureStateShard(ColossusSkin.GOLD, true, true))
                    .m_110685_(RenderType.f_110136_)
                    .m_110661_(RenderType.f_110110_)
                    .m_110663_(RenderType.f_110113_)
                    .m_110687_(RenderType.f_110115_)
                    .m_110669_(RenderType.f_110118_)
                    .m_110675_(Bloom.output())
                    .m_110691_(false));
        }

        /** Skin atlas quads deformed by the GPU surface. */
        static RenderType atlasSurface(String name) {
            // Same state as the atlas fallback but uses the SURFACE vertex format and the GPU
            // surface shader.
            return RenderType.m_173215_(name, ColossusVertices.SURFACE, VertexFormat.Mode.QUADS,
                2 * 1024 * 1024, false, false,
                RenderType.CompositeState.m_110628_()
                    .m_173292_(new RenderStateShard.ShaderStateShard(ColossusSurface::shader))
                    .m_173290_(new RenderStateShard.TextureStateShard(ColossusSkin.ALBEDO, true, true))
                    .m_110685_(RenderType.f_110134_)
                    .m_110661_(RenderType.f_110110_)
                    .m_110663_(RenderType.f_110113_)
                    .m_110687_(RenderType.f_110114_)
                    .m_110691_(false));
        }

        /** Quads deformed by the GPU surface; texture null = untextured. */
        static RenderType surface(String name, String texture) {
            // The texture shard is added only for a non-null name; GPU_SOLID passes null and is
            // drawn untextured.
            RenderType.CompositeState.CompositeStateBuilder s = RenderType.CompositeState.m_110628_()
                .m_173292_(new RenderStateShard.ShaderStateShard(ColossusSurface::shader))
                .m_110685_(RenderType.f_110134_)
                .m_110661_(RenderType.f_110110_)
                .m_110663_(RenderType.f_110113_)
                .m_110687_(RenderType.f_110114_);
            if (texture != null) {
                s.m_173290_(new RenderStateShard.TextureStateShard(
                    new ResourceLocation("fantasyweapons",
                        "textures/entity/mother_colossus/" + texture + ".png"), true, false));
            }
            return RenderType.m_173215_(name, ColossusVertices.SURFACE, VertexFormat.Mode.QUADS,
                2 * 1024 * 1024, false, false, s.m_110691_(false));
        }

        /** Cloud sprites through the cloud program. */
        static RenderType cloud(String name) {
            // Clouds and silk share the cloud program but use different textures and buffer sizes;
            // ColossusClouds.Program.prepare is called before their batches are flushed.
            return RenderType.m_173215_(name, DefaultVertexFormat.f_85818_, VertexFormat.Mode.QUADS,
                16 * 1024, false, false,
                RenderType.CompositeState.m_110628_()
                    .m_173292_(new RenderStateShard.ShaderStateShard(ColossusClouds.Program::shader))
                    .m_173290_(new RenderStateShard.TextureStateShard(
                        new ResourceLocation("fantasyweapons",
                            "textures/fx/colossus_cloud.png"), true, false))
                    .m_110685_(RenderType.f_110139_)
                    .m_110661_(RenderType.f_110110_)
                    .m_110663_(RenderType.f_110113_)
                    .m_110687_(RenderType.f_110115_)
                    .m_110691_(false));
        }

        /** Silk sprites through the cloud program. */
        static RenderType silk(String name) {
            return RenderType.m_173215_(name, DefaultVertexFormat.f_85818_, VertexFormat.Mode.QUADS,
                64 * 1024, false, false,
                RenderType.CompositeState.m_110628_()
                    .m_173292_(new RenderStateShard.ShaderStateShard(ColossusClouds.Program::shader))
                    .m_173290_(new RenderStateShard.TextureStateShard(
                        new ResourceLocation("fantasyweapons",
                            "textures/fx/colossus_silk.png"), true, false))
                    .m_110685_(RenderType.f_110139_)
                    .m_110661_(RenderType.f_110110_)
                    .m_110663_(RenderType.f_110113_)
                    .m_110687_(RenderType.f_110115_)
                    .m_110691_(false));
        }

        static RenderType blended(String name, boolean emissive, boolean depthTest) {
            // emissive selects the transparency used by the gold and pool types and sends output
            // to the bloom target; depthTest false selects the other depth shard, as SKY does.
            // Only non-emissive blended quads are sorted on upload.
            RenderType.CompositeState.CompositeStateBuilder s = RenderType.CompositeState.m_110628_()
                .m_173292_(RenderType.f_173104_)
                .m_110685_(emissive ? RenderType.f_110136_ : RenderType.f_110139_)
                .m_110661_(RenderType.f_110110_)
                .m_110663_(depthTest ? RenderType.f_110113_ : RenderType.f_110111_)
                .m_110687_(RenderType.f_110115_);
            if (emissive) s.m_110675_(Bloom.output());
            return RenderType.m_173215_(name, DefaultVertexFormat.f_85815_, VertexFormat.Mode.QUADS,
                128 * 1024, false, !emissive, s.m_110691_(false));
        }

    }

    private static final RenderType SOLID = Types.body();
    private static final RenderType SOFT = Types.blended("colossus_dust", false, true);
    /** Emissive, with bloom. */
    private static final RenderType GLOW = Types.blended("colossus_sap", true, true);
    /** Sky haze dome, drawn without depth test. */
    private static final RenderType SKY = Types.blended("colossus_sky", false, false);
    private static final RenderType CLOUD = Types.cloud("colossus_cloud");
    private static final RenderType SILK = Types.silk("colossus_silk");
    private static final RenderType STONE = Types.textured("colossus_stone", "stone");
    private static final RenderType BARK = Types.textured("colossus_bark", "bark");
    private static final RenderType SKIN = Types.atlas("colossus_skin");
    private static final RenderType GPU_SKIN = Types.atlasSurface("colossus_skin_gpu");
    private static final RenderType SKIN_GOLD = Types.gold("colossus_skin_gold");
    private static final RenderType SKIN_STATIC = Types.skinStatic("colossus_skin_static");
    private static final RenderType GOLD_STATIC = Types.goldStatic("colossus_skin_gold_static");
    /** Gold passes queued this frame, drawn after the opaque batches. */
    private static final List<ColossusSkinGpu.Draw> GOLD_DRAWS = new ArrayList<>();
    private static final RenderType RIGID_STATIC = Types.rigidStatic("colossus_rigid_static");
    private static final RenderType POOL_STATIC = Types.poolStatic("colossus_pool_static");
    /**
     * Pool draws from every colossus this frame; drained right after the gold passes.
     */
    private static final List<ColossusPoolGpu.Draw> POOL_DRAWS = new ArrayList<>();
    private static final RenderType GPU_SOLID = Types.surface("colossus_body_gpu", null);
    private static final RenderType GPU_STONE = Types.surface("colossus_stone_gpu", "stone");
    private static final RenderType GPU_BARK = Types.surface("colossus_bark_gpu", "bark");

    /**
     * Each listed type gets its own builder of the given size; any other type drawn through this
     * source falls back to the shared 256-byte builder.
     */
    private static final MultiBufferSource.BufferSource BUFFERS =
        MultiBufferSource.m_109900_(Map.of(
            SOLID, new ColossusVertices.Target(2 * 1024 * 1024),
            SOFT, new ColossusVertices.Target(256 * 1024),
            GLOW, new ColossusVertices.Target(128 * 1024),
            SKY, new ColossusVertices.Target(16 * 1024),
            STONE, new ColossusVertices.Target(2 * 1024 * 1024),
            BARK, new ColossusVertices.Target(1024 * 1024),
            SKIN, new ColossusVertices.Target(4 * 1024 * 1024),
            SKIN_GOLD, new ColossusVertices.Target(2 * 1024 * 1024),
            CLOUD, new ColossusVertices.Target(16 * 1024),
            SILK, new ColossusVertices.Target(256 * 1024)),
            new BufferBuilder(256));

    /** Buffers for the GPU surface types. */
    private static final MultiBufferSource.BufferSource GPU_BUFFERS =
        MultiBufferSource.m_109900_(Map.of(
            GPU_SOLID, new ColossusVertices.Target(2 * 1024 * 1024),
            GPU_STONE, new ColossusVertices.Target(2 * 1024 * 1024),
            GPU_BARK, new ColossusVertices.Target(1024 * 1024),
            GPU_SKIN, new ColossusVertices.Target(8 * 1024 * 1024)),
            new BufferBuilder(256));

    private static final float[] DUST_DAY = {0.80f, 0.80f, 0.69f};
    private static final float[] DUST_NIGHT = {0.06f, 0.08f, 0.09f};
    private static final float[] POLLEN = {0.95f, 0.92f, 0.55f};

    // Sandstorm magnitude: full within the near range, none beyond the far.
    private static final double HAZE_NEAR = 150, HAZE_FAR = 320;
    /** Live colossi this client knows about. */
    public static final List<ClientColossus> ACTIVE = new ArrayList<>();

    /**
     * The eased haze level; each tick moves it at most 0.02 toward the target, so going from 0 to
     * 1 takes 50 ticks.
     */
    private static float haze;
    /** Haze override (NaN = automatic). */
    static float hazeOverride = Float.NaN;

    static final double RISE = 140.0;
    static final double SINK = 110.0;
    /** Haze cap while riding. */
    private static final float RIDER_HAZE = 0.22F;

    private ColossusRenderer() {}

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent e) {
        // Runs once per client tick, in the END phase. With no level, the list and the haze are
        // reset, so nothing carries over to the next world.
        if (e.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) {
            ACTIVE.clear();
            haze = 0;
            return;
        }
        // Unpinned colossi that have sunk are dropped after 230 ticks.
        if (!mc.m_91104_()) ACTIVE.removeIf(a ->
            Double.isNaN(a.pinnedTime) && !Double.isNaN(a.sinkAt) && ++a.sinceEnd > 230);
        float target = targetHaze(mc.f_91063_.m_109153_().m_90583_());
        // The step toward the target is clamped to ±0.02 per tick.
        haze += Mth.m_14036_(target - haze, -0.02f, 0.02f);
        // The terrain cache is dropped whenever the world game time is a multiple of 600.
        if (mc.f_91073_.m_46467_() % 600 == 0) ColossusTerrain.INSTANCE.forget();
    }

    /** Distance-driven haze target for the current camera position. */
    private static float targetHaze(Vec3 cam) {
        // An override replaces the computed target entirely.
        if (!Float.isNaN(hazeOverride)) return hazeOverride;
        // best is the horizontal distance to the nearest colossus that raises dust, measured at
        // its current walk position. With none, best stays at Double.MAX_VALUE and the clamped
        // haze is 0.
        double best = Double.MAX_VALUE;
        for (ClientColossus a : ACTIVE) {
            if (!a.dust) continue;
            double t = a.time(0);
            ColossusGait.Route r = a.gait.route();
            double aw = a.walkTime(t);
            double dx = r.x(aw) - cam.f_82479_, dz = r.z(aw) - cam.f_82481_;
            best = Math.min(best, Math.sqrt(dx * dx + dz * dz));
        }
        float haze = (float) Mth.m_14008_(
                1.0 - (best - HAZE_NEAR) / (HAZE_FAR - HAZE_NEAR), 0, 1);
        // A negative ridden() value returns the plain distance haze; otherwise the rider rules
        // below apply.
        if (ColossusClient.ridden() < 0) return haze;
        // While riding the haze is capped, and cleared during a charge
        // or shortly after a strike lands.
        for (ClientColossus a : ACTIVE) {
            double t = a.time(0);
            if (!Double.isNaN(a.chargeStart)) return 0;
            for (Strike o : a.strikes)
                if (t - o.land < 110) return 0;
        }
        return Math.min(haze, RIDER_HAZE);
    }

    /**
     * An override bypasses the per-tick easing and takes effect at once.
     */
    static float haze() { return Float.isNaN(hazeOverride) ? haze : hazeOverride; }

    /** 0 at night .. 1 by day, from the world's sky darkening. */
    private static float daylight(float partial) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) return 1;
        // Maps the level's darkening value from 0.2..1 onto 0..1, so 0.6 gives 0.5 and anything at
        // or below 0.2 gives 0.
        return Mth.m_14036_((mc.f_91073_.m_104805_(partial) - 0.2f) / 0.8f, 0, 1);
    }

    // ---- sandstorm: fog colour and distance ----

    /** Fog colour used by the sky dome, updated every fog-colour event. */
    private static final float[] FOG = {0.80f, 0.72f, 0.59f};

    @SubscribeEvent
    public static void onFogColour(ViewportEvent.ComputeFogColor e) {
        // The dust colour is blended between its night and day values by daylight, then the
        // open-air fog is pulled toward it by haze × 0.85; at haze 0.5 that is 0.425 of the way.
        float daylight = daylight((float) e.getPartialTick());
        float haze = haze();
        float dum = Mth.m_14179_(daylight, DUST_NIGHT[0], DUST_DAY[0]);
        float dug = Mth.m_14179_(daylight, DUST_NIGHT[1], DUST_DAY[1]);
        float dub = Mth.m_14179_(daylight, DUST_NIGHT[2], DUST_DAY[2]);
        // Only tint open-air fog; water and lava fog keep their colour.
        if (haze > 0.001f && e.getCamera().m_167685_() == FogType.NONE) {
            float w = haze * 0.85f;
            e.setRed(Mth.m_14179_(w, e.getRed(), dum));
            e.setGreen(Mth.m_14179_(w, e.getGreen(), dug));
            e.setBlue(Mth.m_14179_(w, e.getBlue(), dub));
        }
        // FOG is blended from the already tinted event colour, weighted 0.35 + 0.65 × haze, so the
        // sky dome keeps some dust tint even at low haze (0.675 at haze 0.5).
        float fogWeight = 0.35f + 0.65f * haze;
        FOG[0] = Mth.m_14179_(fogWeight, e.getRed(), dum);
        FOG[1] = Mth.m_14179_(fogWeight, e.getGreen(), dug);
        FOG[2] = Mth.m_14179_(fogWeight, e.getBlue(), dub);
    }

    @SubscribeEvent
    public static void onFog(ViewportEvent.RenderFog e) {
        float haze = haze();
        // Only open-air terrain fog is changed, and only when the haze is noticeable.
        if (haze <= 0.001f) return;
        // Water and lava fogs are left alone.
        if (e.getType() != FogType.NONE) return;
        if (e.getMode() != FogRenderer.FogMode.FOG_TERRAIN) return;
        // The near plane moves toward 0 and the far plane toward 135 in proportion to haze, so at
        // full haze the fog runs from 0 to 135 blocks.
        e.setNearPlaneDistance(Mth.m_14179_(haze, e.getNearPlaneDistance(), 0));
        e.setFarPlaneDistance(Mth.m_14179_(haze, e.getFarPlaneDistance(), 135.0f));
        // Forge applies the changed fog distances only when this event is cancelled.
        e.setCanceled(true);
    }

    // Last frustum seen by the stage events.
    private static Frustum view;

    private static boolean inView(double x0, double y0, double z0, double x1, double y1, double z1) {
        // Culling is skipped under a shader pack.
        return view == null || ShaderCompat.shaderPackActive()
            || view.m_113029_(new AABB(x0, y0, z0, x1, y1, z1));
    }

    /** Marks whether the body and the land around it are in view,
     *  with generous margins. */
    private static void whatShows(ColossusPaint pnt, ColossusGait.Pose pose) {
        // Builds a box around the centre, the neck tip and every hoof; the bottom is the pose's
        // ground or the lowest hoof, whichever is lower.
        double mnX = pose.centre.f_82479_, mxX = mnX, mnZ = pose.centre.f_82481_, mxZ = mnZ;
        double mxY = pose.centre.f_82480_, mnY = pose.ground;
        Vec3 n = pose.neck[pose.neck.length - 1];
        mnX = Math.min(mnX, n.f_82479_); mxX = Math.max(mxX, n.f_82479_);
        mnZ = Math.min(mnZ, n.f_82481_); mxZ = Math.max(mxZ, n.f_82481_);
        mxY = Math.max(mxY, n.f_82480_);
        for (Vec3 v : pose.hooves) {
            mnX = Math.min(mnX, v.f_82479_); mxX = Math.max(mxX, v.f_82479_);
            mnZ = Math.min(mnZ, v.f_82481_); mxZ = Math.max(mxZ, v.f_82481_);
            mnY = Math.min(mnY, v.f_82480_);
        }
        // The body box is padded by 50 on each side and on top but only 6 below. The land check is
        // a 220-wide square around the centre reaching 40 below and 50 above, and it is skipped
        // when the body already shows.
        pnt.bodySeen = inView(mnX - 50, mnY - 6, mnZ - 50, mxX + 50, mxY + 50, mxZ + 50);
        pnt.landSeen = pnt.bodySeen || inView(pose.centre.f_82479_ - 110, mnY - 40,
            pose.centre.f_82481_ - 110, pose.centre.f_82479_ + 110, mxY + 50,
            pose.centre.f_82481_ + 110);
    }

    @SubscribeEvent
    public static void onStage(RenderLevelStageEvent e) {
        // Every stage event that carries a frustum updates the cached one before anything is
        // drawn, so culling uses the latest view.
        if (e.getFrustum() != null) view = e.getFrustum();
        if (e.getStage() == RenderLevelStageEvent.Stage.AFTER_SKY) {
            // Under a shader pack the effects are drawn later instead.
            if (!ShaderCompat.deferWorldFx()) sky(e.getPoseStack(), e.getCamera(), e.getPartialTick());
            // The AFTER_SKY stage always ends here, so the body pass cannot run on it.
            return;
        }
        if (e.getStage() == RenderLevelStageEvent.Stage.AFTER_WEATHER
                && !ShaderCompat.deferWorldFx())
            render(e.getPoseStack(), e.getCamera(), e.getPartialTick());
    }

    /** Deferred world pass used under a shader pack. */
    @SubscribeEvent
    public static void onLateWorld(ShaderCompat.LateWorld e) {
        // Under a shader pack this deferred event is the path into the main pass.
        render(e.levelPose(), e.camera(), e.partialTick());
    }

    private static void sky(PoseStack pose, Camera cam, float partial) {
        float haze = haze();
        // No dome is drawn in thin haze or while the camera is in water or lava fog.
        if (haze <= 0.01f
                || cam.m_167685_() != FogType.NONE) return;
        Matrix4f m = LevelStageMatrix.forStage(pose);
        // Haze dome around the camera, densest at the horizon.
        VertexConsumer c = BUFFERS.m_6299_(SKY);
        // loSteps gives 8 pitch bands from straight down to straight up, and laSteps gives 24 yaw
        // slices around them, for 192 quads on a 60-block sphere around the camera; alpha depends
        // only on pitch.
        int laSteps = 24, loSteps = 8;
        double radius = 60;
        for (int la = 0; la < loSteps; la++) {
            double pitch0 = -Math.PI / 2 + Math.PI * la / loSteps;
            double pitch1 = -Math.PI / 2 + Math.PI * (la + 1) / loSteps;
            float a0 = skyAlpha(pitch0) * haze, a1 = skyAlpha(pitch1) * haze;
            for (int lo = 0; lo < laSteps; lo++) {
                double yaw0 = Math.PI * 2 * lo / laSteps;
                double yaw1 = Math.PI * 2 * (lo + 1) / laSteps;
                skyVertex(c, m, radius, pitch0, yaw0, a0);
                skyVertex(c, m, radius, pitch1, yaw0, a1);
                skyVertex(c, m, radius, pitch1, yaw1, a1);
                skyVertex(c, m, radius, pitch0, yaw1, a0);
            }
        }
        // The sky batch is flushed right away so the dome sits behind everything drawn later in
        // the frame.
        BUFFERS.m_109912_(SKY);
    }

    /** Dome opacity: strongest at and below the horizon, thinner overhead. */
    private static float skyAlpha(double pitch) {
        // Below the horizon the sine is clamped to 0, giving alpha 0.82; straight up gives 0.52,
        // and a 30° pitch gives 0.82 − 0.30 × 0.5^0.7 ≈ 0.635.
        double horizon = Math.pow(Math.max(0, Math.sin(pitch)), 0.7);
        return (float) (0.82 - 0.30 * horizon);
    }

    private static void skyVertex(VertexConsumer c, Matrix4f m, double r,
                                  double pitch, double yaw, float a) {
        // Converts pitch and yaw on a sphere of radius r into camera-relative x, y, z, with y up.
        float x = (float) (Math.cos(pitch) * Math.cos(yaw) * r);
        float y = (float) (Math.sin(pitch) * r);
        float z = (float) (Math.cos(pitch) * Math.sin(yaw) * r);
        ColossusVertices.put(c, m, x, y, z, FOG[0], FOG[1], FOG[2], a);
    }

    private static void render(PoseStack pose, Camera cam, float partial) {
        Minecraft mc = Minecraft.m_91087_();
        // Nothing is drawn during a shader pack's shadow pass, or when there are no colossi, no
        // far moons and no haze.
        if (mc.f_91073_ == null || ShaderCompat.shadowPass()) return;
        if (ACTIVE.isEmpty() && FAR_MOONS.isEmpty() && haze() <= 0.01f) return;

        boolean gpu = ColossusSurface.available();
        Vec3 camPos = cam.m_90583_();
        float day = daylight(partial);
        float sunAngle = mc.f_91073_.m_46490_(partial);
        Vector3f sunDir = new Vector3f(-Mth.m_14031_(sunAngle), Mth.m_14089_(sunAngle), 0);
        // Shading uses the sun direction while the sun's y is above −0.05, and the opposite
        // direction once it is lower.
        Vector3f shade = sunDir.y() > -0.05f ? sunDir : new Vector3f(sunDir).negate();
        shade.normalize();

        Matrix4f matrix = LevelStageMatrix.forStage(pose);
        boolean drewClouds = false;
        long prof = System.nanoTime();
        for (ClientColossus active : ACTIVE) {
            double t = active.time(partial);
            // A colossus whose chunk isn't loaded is skipped; on return
            // its terrain and leg caches are refreshed.
            double aw = active.walkTime(t);
            // The chunk is checked at the current walk position on the route. A miss marks the
            // colossus away and skips it, and its halo is skipped later as well.
            if (!mc.f_91073_.m_7232_(
                    SectionPos.m_235865_(active.gait.route().x(aw)),
                    SectionPos.m_235865_(active.gait.route().z(aw)))) {
                active.away = true;
                continue;
            }
            // Coming back drops the terrain, leg and pose caches so the colossus is rebuilt from
            // fresh ground data.
            if (active.away) {
                active.away = false;
                ColossusTerrain.INSTANCE.forget();
                active.legs.forget();
                active.forgetPose();
            }
            long ptime = System.nanoTime();
            // The pose is computed before the sight check, so the halo pass below finds it already
            // cached for this t and partial.
            ColossusGait.Pose pose2 = active.pose(t, partial);
            PROFILE[1] += System.nanoTime() - ptime;
            // Colossi farther than sight() (at least 700 blocks) are culled here, but their halo
            // pass can still draw a moon.
            if (pose2.centre.m_82557_(camPos) > sight() * sight()) continue;
            // In GPU mode the solid, stone and bark layers go to the GPU surface buffers, while
            // soft and glow always use the main buffers.
            ColossusPaint pnt = new ColossusPaint(
                gpu ? GPU_BUFFERS.m_6299_(GPU_SOLID) : BUFFERS.m_6299_(SOLID),
                BUFFERS.m_6299_(SOFT),
                BUFFERS.m_6299_(GLOW),
                gpu ? GPU_BUFFERS.m_6299_(GPU_STONE) : BUFFERS.m_6299_(STONE),
                gpu ? GPU_BUFFERS.m_6299_(GPU_BARK) : BUFFERS.m_6299_(BARK),
                matrix, camPos, cam.m_252775_(), cam.m_253028_(), t, shade, day, FOG, haze());
            pnt.gpu = gpu;
            ColossusSkin skin = ColossusSkin.get();
            // The skin and gold are drawn through buffered atlas quads unless the GPU skin is
            // ready for this skin. When it is ready, pnt.skin and pnt.gold stay unset here.
            if (!gpu || skin == null || !ColossusSkinGpu.ready(skin)) {
                pnt.skin = gpu ? GPU_BUFFERS.m_6299_(GPU_SKIN) : BUFFERS.m_6299_(SKIN);
                pnt.gold = BUFFERS.m_6299_(SKIN_GOLD);
            }
            if (gpu && ColossusSurface.poolAvailable())
                pnt.pool = ColossusPoolGpu.of(active);
            long tm = System.nanoTime();
            pnt.ground = active.ground;
            whatShows(pnt, pose2);
            active.manifest(pnt, t, pose2);
            // Shock light and eye flash after a touch.
            double since = active.posture.sinceTouch(t);
            // A touch lights a shock for 110 ticks, brighter when posture.taking() is true (1
            // against 0.55). Example: 55 ticks after a full touch gives shockLight 2.4 × 0.5 = 1.2
            // and eyeFlash e^-1.49 ≈ 0.22.
            if (since >= 0 && since < 110) {
                float g = active.posture.taking() ? 1f : 0.55f;
                pnt.shockAt = since * 1.15;
                pnt.shockLight = 2.4f * g * (float) (1 - since / 110);
                pnt.eyeFlash = g * (float) Math.exp(-Math.pow(since / 45, 2));
            }
            // This runs after the touch shock is set, so that shock blocks any strike shock in
            // calling.
            active.calling(pnt, t);
            // Wear: 0 at full health .. 1 at none.
            pnt.wear = (float) Math.max(0, Math.min(1, 1.0 - active.health));
            // The front is infinite while standing, so the mesh is always drawn then; during
            // arrival or departure it is drawn only while the front is above 2 below the local
            // ground.
            if (pnt.front > pnt.formGround - 2) {
                pnt.silk = ColossusClouds.Program.available() ? BUFFERS.m_6299_(SILK) : null;
                // A delayed walk start passes 0 and otherwise negative infinity; every landing up
                // to the current time is also passed.
                ColossusMesh.draw(pnt, active.gait, pose2, ColossusTerrain.INSTANCE,
                    active.walkFrom > 0 ? 0 : Double.NEGATIVE_INFINITY,
                    active.legs.landings(t, Double.MAX_VALUE), t);
                ColossusSkin s = ColossusSkin.get();
                if (s != null) {
                    if (active.veil == null) {
                        active.veil = new ColossusVeil(s);
                        // The veil is created with a settle budget of 16 on first use. It is
                        // stepped only while silk is above zero and drawn only when the body is in
                        // view, and it is put to sleep otherwise.
                        active.veil.settleBudget = 16;
                    }
                    long hour = active.hour(mc);
                    float veil = (float) active.posture.silk(t, hour);
                    if (veil > 0) {
                        active.veil.step(t, pose2);
                        if (pnt.bodySeen)
                            active.veil.draw(pnt, veil, active.posture.silkReach(t));
                    } else active.veil.sleep();
                }
            }
            PROFILE[2] += System.nanoTime() - tm;

            tm = System.nanoTime();
            // A GPU surface snapshot is taken here if the mesh pass left none, because
            // flushSurface needs one.
            if (gpu && pnt.surface == null) pnt.freezeSurface();
            // The front is reset so the effects are drawn with no front set.
            pnt.front = Double.POSITIVE_INFINITY;
            effects(pnt, active, t, pose2);
            // Clouds and birds are created on first draw from the colossus seed, so the seed has
            // to be set before this colossus is first drawn.
            if (active.clouds == null) {
                active.clouds = new ColossusClouds(active.seed);
                active.birds = new ColossusBirds(active.seed);
            }
            active.birds.saw(pnt);
            // The cloud milk is the silk level times its reach for the current hour and time.
            float milk = (float) (active.posture.silk(t, active.hour(mc))
                * active.posture.silkReach(t));
            drewClouds |= active.clouds.draw(pnt, active, pose2, t, BUFFERS.m_6299_(CLOUD), milk);
            PROFILE[3] += System.nanoTime() - tm;

            // The GPU surface batches are drawn per colossus.
            if (gpu) {
                tm = System.nanoTime();
                flushSurface(pnt.surface, pnt.skinDraw, pnt.antlers);
                if (pnt.poolDraw != null) POOL_DRAWS.add(pnt.poolDraw);
                PROFILE[4] += System.nanoTime() - tm;
            }
        }

        // Opaque batches first, then gold, pools, glow, silk and clouds.
        long tm = System.nanoTime();
        final boolean renders = GpuTimer.begin(GpuTimerData.Section.COLOSSUS);
        try {
            // Depth writes are switched back on before each opaque flush, whatever the previous
            // batch left set.
            RenderSystem.depthMask(true);
            BUFFERS.m_109912_(SKIN);
            RenderSystem.depthMask(true);
            BUFFERS.m_109912_(STONE);
            RenderSystem.depthMask(true);
            BUFFERS.m_109912_(BARK);
            RenderSystem.depthMask(true);
            BUFFERS.m_109912_(SOLID);
            BUFFERS.m_109912_(SOFT);
            BUFFERS.m_109912_(SKIN_GOLD);
            // The gold passes queued by flushSurface are drawn after all opaque layers, so they
            // blend over the finished body.
            for (ColossusSkinGpu.Draw g : GOLD_DRAWS)
                ColossusSkinGpu.gold(GOLD_STATIC, g);
            GOLD_DRAWS.clear();
            for (ColossusPoolGpu.Draw p : POOL_DRAWS)
                ColossusPoolGpu.draw(POOL_STATIC, p);
            POOL_DRAWS.clear();
            BUFFERS.m_109912_(GLOW);
            // Silk is flushed only when the cloud program exists, after preparing it with 1.2. The
            // cloud program is prepared only if some colossus drew clouds, but the CLOUD batch is
            // flushed either way.
            if (ColossusClouds.Program.available()) {
                ColossusClouds.Program.prepare(1.2f);
                BUFFERS.m_109912_(SILK);
            }
            if (drewClouds) ColossusClouds.Program.prepare();
            BUFFERS.m_109912_(CLOUD);
        } finally {
            // The timer is ended only if begin reported it was running, and the finally block ends
            // it even when a flush throws.
            if (renders) GpuTimer.end();
        }
        PROFILE[4] += System.nanoTime() - tm;
        pollen(matrix, cam, camPos, partial);
        // Pollen writes into GLOW after that batch was already flushed, so it is flushed a second
        // time.
        BUFFERS.m_109912_(GLOW);
        for (ClientColossus active : ACTIVE) {
            if (active.away) continue;
            // Called with the same t and partial as the loop above, so pose() returns the cached
            // pose; colossi culled by sight still reach halo, which then draws just a moon.
            double t = active.time(partial);
            halo(matrix, cam, camPos, active.pose(t, partial), active.haloOpen(t),
                (float) active.posture.moon(t, active.hour(mc)));
        }
        farMoons(matrix, cam, camPos, mc.f_91073_.m_46467_() + partial);
        // Removal happens after the halo pass, so a colossus gets one last halo on the frame it
        // finishes sinking.
        ACTIVE.removeIf(a -> a.gone(a.time(partial)));
        ColossusPoolGpu.forgetGone(ACTIVE);

        PROFILE[0] += System.nanoTime() - prof;
        if (!ACTIVE.isEmpty() && gpu) profileGpuFrames++;
        // Frames are counted only while colossi exist, and the report is written only when
        // PROFILING is on. Dividing the nanosecond sums by 2e8 gives milliseconds per frame over
        // 200 frames: a total of 400,000,000 ns prints 2.00.
        if (!ACTIVE.isEmpty() && ++profileFrames >= 200 && PROFILING) {
            LOGGER.info("COLOSSUS PROFILE per frame (ms): total {} pose {} mesh {}"
                + " effects {} upload {} (CPU submission; GPU frames {}/{})",
                String.format("%.2f", PROFILE[0] / 2e8),
                String.format("%.2f", PROFILE[1] / 2e8),
                String.format("%.2f", PROFILE[2] / 2e8),
                String.format("%.2f", PROFILE[3] / 2e8),
                String.format("%.2f", PROFILE[4] / 2e8),
                profileGpuFrames, profileFrames);
            long[] vp = ColossusMesh.PARTS;
            LOGGER.info("COLOSSUS VERTS per frame: torso {} neck {} head {} legs {}"
                + " shawl {} chains {} footfalls {}",
                vp[0] / 200, vp[1] / 200, vp[2] / 200, vp[3] / 200, vp[4] / 200, vp[5] / 200, vp[6] / 200);
            long[] vt = ColossusMesh.TIMES;
            LOGGER.info("COLOSSUS MS per frame: torso {} neck {} head {} legs {}"
                + " ribbons {} shine {} leylines {} footfalls {}",
                String.format("%.2f", vt[0] / 2e8), String.format("%.2f", vt[1] / 2e8),
                String.format("%.2f", vt[2] / 2e8), String.format("%.2f", vt[3] / 2e8),
                String.format("%.2f", vt[4] / 2e8), String.format("%.2f", vt[5] / 2e8),
                String.format("%.2f", vt[6] / 2e8), String.format("%.2f", vt[7] / 2e8));
            Arrays.fill(vt, 0L);
            Arrays.fill(vp, 0L);
            Arrays.fill(PROFILE, 0L);
            profileFrames = 0;
            profileGpuFrames = 0;
        }
    }

    /** Draws the GPU surface batches of one colossus through its snapshot. */
    private static void flushSurface(ColossusSurface.Snapshot shooting,
            ColossusSkinGpu.Draw skinDraw, ColossusRigidGpu.Draw[] antlers) {
        final boolean renders = GpuTimer.begin(GpuTimerData.Section.COLOSSUS);
        try {
            // Before each batch the snapshot is applied with the index of that layer: 3 for skin,
            // 1 for stone, 2 for bark and 0 for solid.
            shooting.apply(3);
            RenderSystem.depthMask(true);
            GPU_BUFFERS.m_109912_(GPU_SKIN);
            // When the GPU skin is ready, its static body is drawn here and the same draw is
            // queued so its gold pass follows the opaque batches in render.
            if (skinDraw != null) {
                RenderSystem.depthMask(true);
                ColossusSkinGpu.body(SKIN_STATIC, skinDraw);
                GOLD_DRAWS.add(skinDraw);
            }
            shooting.apply(1);
            RenderSystem.depthMask(true);
            GPU_BUFFERS.m_109912_(GPU_STONE);
            shooting.apply(2);
            RenderSystem.depthMask(true);
            GPU_BUFFERS.m_109912_(GPU_BARK);
            shooting.apply(0);
            RenderSystem.depthMask(true);
            GPU_BUFFERS.m_109912_(GPU_SOLID);
            // The rigid antler pass runs only if one of the first three antler slots holds a draw,
            // and it uses the same snapshot.
            if (antlers[0] != null || antlers[1] != null || antlers[2] != null) {
                RenderSystem.depthMask(true);
                ColossusRigidGpu.draw(RIGID_STATIC, shooting, antlers);
            }
        } finally {
            if (renders) GpuTimer.end();
        }
    }

    // Profiling sections: total, pose, mesh, effects, upload.
    private static final long[] PROFILE = new long[5];
    private static int profileFrames, profileGpuFrames;
    /**
     * Read once when the class loads; setting FW_COLOSSUS_PROFILE to any value turns the logging
     * on.
     */
    private static final boolean PROFILING = System.getenv("FW_COLOSSUS_PROFILE") != null;
    private static final Logger LOGGER = LogUtils.getLogger();

    /** Arrival and departure effects, footstep glow, ripples, hits and pedestals. */
    private static void effects(ColossusPaint pnt, ClientColossus active, double t, ColossusGait.Pose pose) {
        double haloTop = ColossusArrival.top(pose);
        // Arrival effects run until 50 ticks after the walk starts, and departure effects from
        // sinkAt on; both receive the fixed ground point from place.
        if (active.walkFrom > 0 && t < active.walkFrom + 50)
            ColossusArrival.coming(pnt, pose, active.place(t), t, haloTop, ColossusTerrain.INSTANCE);
        if (!Double.isNaN(active.sinkAt) && t > active.sinkAt)
            ColossusArrival.going(pnt, pose, active.place(t), t - active.sinkAt, haloTop, ColossusTerrain.INSTANCE);

        // Hooves near an unmounted player glow and ring.
        Minecraft mc = Minecraft.m_91087_();
        // Hooves glow only for a player who is not mounted, from the start of the walk on.
        if (mc.f_91074_ != null && !mc.f_91074_.m_20159_() && t >= active.walkFrom)
            for (Vec3 h : pose.hooves) {
                double hx = h.f_82479_ - mc.f_91074_.m_20185_();
                double hz = h.f_82481_ - mc.f_91074_.m_20189_();
                // The hoof must be within 9 blocks horizontally (81 is 9²) and 6 blocks
                // vertically. Brightness is full within 6 blocks and falls to 0 at 9 (7.5 blocks
                // gives 0.5), then pulses between 0.1 and 1 of that.
                if (hx * hx + hz * hz > 81 || Math.abs(h.f_82480_ - mc.f_91074_.m_20186_()) > 6) continue;
                float f = (float) (Mth.m_14008_((9 - Math.sqrt(hx * hx + hz * hz)) / 3, 0, 1)
                    * (0.55 + 0.45 * Math.sin(t / 6.0)));
                pnt.glowDot(h.f_82479_, h.f_82480_ + 0.6, h.f_82481_, 2.6,
                    0.9f * f, 0.75f * f, 0.40f * f);
                // The ring's radius pulses between 1.2 and 2.0. Its 24 segments of π/12 each close
                // a full circle, drawn just above the hoof.
                double r = 1.6 + 0.4 * Math.sin(t / 6.0);
                for (int k = 0; k < 24; k++) {
                    double u0 = Math.PI * k / 12, u1 = Math.PI * (k + 1) / 12;
                    pnt.glowLine(h.f_82479_ + Math.cos(u0) * r, h.f_82480_ + 0.1,
                        h.f_82481_ + Math.sin(u0) * r,
                        h.f_82479_ + Math.cos(u1) * r, h.f_82480_ + 0.1,
                        h.f_82481_ + Math.sin(u1) * r, 0.12,
                        1f * f, 0.84f * f, 0.52f * f, 1f, 1f);
                }
            }

        // A touch ripples the ground below the head.
        double hit = active.posture.sinceTouch(t);
        // For 80 ticks after a touch the ground ripples at the terrain height below the head
        // centre.
        if (hit >= 0 && hit < 80) {
            Vec3 head = ColossusFrame.headCentre(pose, 0.6);
            ColossusMesh.ripple(pnt,
                new Vec3(head.f_82479_, ColossusTerrain.INSTANCE.ground(head.f_82479_, head.f_82481_), head.f_82481_),
                hit, ColossusTerrain.INSTANCE);
        }

        ColossusMoonlight.draw(pnt, active, t, pose);
        ColossusEarth.dust(pnt, active, t);
        // Hit creases follow the body, offset from its centre.
        for (Hit h : active.hits) {
            double tt = t - h.t();
            if (tt < 0 || tt > 80) continue;
            // The offset from the body centre is fixed the first time a hit is drawn, so the
            // crease then moves with the body; each crease shows for 80 ticks and takes its seed
            // from the hit time and height.
            Vec3 st = active.hitOffsets.computeIfAbsent(h,
                hh -> hh.at().m_82546_(pose.centre));
            ColossusMesh.strike(pnt, pose.centre.m_82549_(st),
                tt, 0.6f, (int) (h.t() * 13) ^ (int) (h.at().f_82480_ * 7));
        }
        // List.contains compares records by value, so an offset is dropped only when no hit with
        // equal fields remains in the list.
        if (active.hitOffsets.size() > active.hits.size())
            active.hitOffsets.keySet().removeIf(hh -> !active.hits.contains(hh));

        // Pedestals stay at full strength until 10 ticks after sinkAt, then fade over 30 ticks
        // (0.5 at 25 ticks) and stop being drawn at zero.
        float standing = Double.isNaN(active.sinkAt) || t < active.sinkAt ? 1f
            : (float) Math.max(0, 1 - (t - active.sinkAt - 10) / 30.0);
        if (standing > 0) active.pedestals.draw(pnt, pose, t, ColossusTerrain.INSTANCE, standing);

    }

    private static void halo(Matrix4f matrix, Camera cam, Vec3 camPos, ColossusGait.Pose p, double open, float shine) {
        if (open <= 0.001) return;
        Vec3 c = ColossusMesh.haloCentre(p);
        double d = c.m_82554_(camPos);
        // Beyond sight only the moon is drawn.
        if (d > sight()) {
            moonFrom(matrix, cam, camPos, c, p.neck[p.neck.length - 1], p.t,
                0.85f * shine * (float) Math.min(1, open * 1.3), shine);
            BUFFERS.m_109912_(GLOW);
            return;
        }
        // The frustum test runs only within 500 blocks, on a 68-block cube around the halo centre;
        // farther halos are always drawn.
        if (d < 500 && !inView(c.f_82479_ - 34, c.f_82480_ - 34, c.f_82481_ - 34,
            c.f_82479_ + 34, c.f_82480_ + 34, c.f_82481_ + 34)) return;
        // Distance fade, heavier in haze.
        float farness = (float) (1 - Math.exp(-d / (200 - 85.0 * haze()))) * (0.58f + 0.33f * haze());
        double dy = Math.atan2(p.headDir.f_82479_, p.headDir.f_82481_);
        // How much the camera stands in front of the head.
        Vec3 hf = new Vec3(p.headDir.f_82479_, 0, p.headDir.f_82481_).m_82541_();
        // The horizontal dot product of the camera direction with the head's facing is scaled by
        // 1.6 around 0.5, so facing reaches 1 at a dot of 0.625 or more and 0 at −0.625 or less.
        float facing = (float) Mth.m_14008_(
            0.5 + 0.5 * camPos.m_82546_(c).m_82541_().m_82526_(hf) * 1.6, 0, 1);
        float facingLight = 0.3f + 0.7f * facing;
        // Facing matters less with distance.
        float nightSeen = facing + (1 - facing)
            * (float) Mth.m_14008_((d - 250) / 300, 0, 1);
        float light = shine * (float) Math.min(1, open * 1.3)
            * (0.25f + 0.75f * nightSeen) * (1 - 0.75f * farness);
        if (light > 0.005f) {
            moonFrom(matrix, cam, camPos, c, p.neck[p.neck.length - 1], p.t,
                light, shine);
            BUFFERS.m_109912_(GLOW);
        }
        // Starts from the stage matrix, moves to the halo centre relative to the camera, turns to
        // the head's heading dy from atan2, applies a fixed −6 tilt, and scales by 16.5 × open.
        PoseStack q = new PoseStack();
        q.m_85850_().m_252922_().set(matrix);
        q.m_85837_(c.f_82479_ - camPos.f_82479_, c.f_82480_ - camPos.f_82480_, c.f_82481_ - camPos.f_82481_);
        q.m_252781_(Axis.f_252436_.m_252961_((float) dy));
        q.m_252781_(Axis.f_252529_.m_252977_(-6));
        float s = 16.5f * (float) open;
        q.m_85841_(s, s, s);
        float fade = Math.max(0.15f, 1 - farness * 0.85f) * facingLight * (float) Math.min(1, open * 1.5);
        // Thinner lines as the moon light drops.
        MotherHalo.lineScale = 1 - 0.45f * (1 - shine);
        MotherHalo.render(q, p.t, fade, shine > .01f ? shine * .85f : 0);
        MotherHalo.lineScale = 1;
        MotherHalo.prism(q, fade * (1 - shine));
    }

    /** Draws a moon for the halo at {@code hub}, placed in front of the
     *  head and kept within the render distance. */
    private static void moonFrom(Matrix4f matrix, Camera cam, Vec3 camPos,
            Vec3 hub, Vec3 headTip, double t, float light, float shine) {
        // The moon is placed along the ray from the camera toward the hub, at the farther of the
        // hub distance and the head tip's projection on that ray plus MOON_CLEAR, capped at 0.85
        // of the game renderer's far value.
        Vec3 to = hub.m_82546_(camPos);
        double dist = Math.max(1, to.m_82553_());
        Vec3 toward = to.m_82490_(1 / dist);
        // Past the head by MOON_CLEAR, capped inside the render distance.
        double dimmed = Math.min(Math.max(dist, headTip.m_82546_(camPos).m_82526_(toward) + MOON_CLEAR),
            Minecraft.m_91087_().f_91063_.m_172790_() * 0.85);
        // Keeps a minimum angular size with distance.
        float dim = (float) Math.max(1, MOON_FARTHEST_ANGLE * dist / 22.77f);
        // inner is 1 up to 500 blocks and climbs to 3.2 by 900; it goes into moon's light
        // parameter, which brightens only the rings inside 0.9 of the disc radius.
        float inner = 1 + 2.2f * (float) Mth.m_14008_((dist - 500) / 400, 0, 1);
        moon(matrix, cam, camPos, camPos.m_82549_(toward.m_82490_(dimmed)), t, light,
            (float) (dimmed / dist) * dim * (0.62f + 0.38f * shine), inner);
    }

    static double sight() {
        // Never less than 700, and larger when ElsurunJudgment reports a farther sight.
        return Math.max(700.0, ElsurunJudgment.farSight());
    }

    private static final double MOON_FARTHEST_ANGLE = 0.036;

    /** Moons of colossi known by id, eased towards their last reported place. */
    static final Map<Integer, FarMoon> FAR_MOONS = new HashMap<>();
    private static final float FAR_MOON_LIGHT = 0.85f;
    private static final double MOON_CLEAR = 45.0;

    static final class FarMoon {
        double x, y, z, toX, toY, toZ;
        float light, toLight;
        long heard;
    }

    /**
     * A new entry starts at the reported place and light so it does not ease in from the origin;
     * each report sets new targets and stamps the game time, or 0 with no level.
     */
    static void farMoon(int entityId, double x, double y, double z, float light) {
        Minecraft mc = Minecraft.m_91087_();
        FarMoon f = FAR_MOONS.get(entityId);
        if (f == null) {
            f = new FarMoon();
            f.x = x; f.y = y; f.z = z; f.light = light;
            FAR_MOONS.put(entityId, f);
        }
        f.toX = x; f.toY = y; f.toZ = z; f.toLight = light;
        f.heard = mc.f_91073_ == null ? 0 : mc.f_91073_.m_46467_();
    }

    private static void farMoons(Matrix4f matrix, Camera cam, Vec3 camPos, double t) {
        if (FAR_MOONS.isEmpty()) return;
        for (Iterator<Map.Entry<Integer, FarMoon>> it = FAR_MOONS.entrySet().iterator(); it.hasNext();) {
            Map.Entry<Integer, FarMoon> entry = it.next();
            FarMoon f = entry.getValue();
            // Easing runs once per frame, not per tick: 3% of the remaining distance for the
            // position and 2% for the light.
            f.x += (f.toX - f.x) * 0.03; f.y += (f.toY - f.y) * 0.03; f.z += (f.toZ - f.z) * 0.03;
            // Fades out when not heard from for 60 ticks.
            float target = t - f.heard > 60 ? 0 : f.toLight;
            f.light += (target - f.light) * 0.02f;
            // A colossus that ColossusClient reports as drawn gets no far moon, which avoids
            // drawing a second moon for it. Hub and head tip are the same point, so the moon sits
            // MOON_CLEAR beyond it.
            if (target == 0 && f.light < 0.005f) it.remove();
            else if (!ColossusClient.drawn(entry.getKey()))
                moonFrom(matrix, cam, camPos, new Vec3(f.x, f.y, f.z),
                    new Vec3(f.x, f.y, f.z), t, FAR_MOON_LIGHT * f.light, f.light);
        }
        BUFFERS.m_109912_(GLOW);
    }

    /** Moon profile: ring radii and their light. */
    private static final float[] MOON_AT = {
        0.00f, 0.30f, 0.55f, 0.75f, 0.86f, 0.92f, 0.955f, 0.975f,
        1.00f, 1.04f, 1.12f, 1.30f, 1.60f, 2.00f, 2.60f, 3.40f
    };
    private static final float[] MOON_LIGHT = {
        0.140f, 0.145f, 0.160f, 0.190f, 0.250f, 0.360f, 0.560f, 0.680f,
        0.440f, 0.280f, 0.190f, 0.125f, 0.080f, 0.045f, 0.016f, 0.000f
    };

    private static void moon(Matrix4f matrix, Camera cam, Vec3 camPos, Vec3 hub, double t, float shine, float dim, float light) {
        // The moon is a camera-facing disc: each point is the offset of the hub from the camera
        // plus x along the camera's right vector and y along its up vector.
        VertexConsumer c = BUFFERS.m_6299_(GLOW);
        Vector3f right = cam.m_252775_(), up = cam.m_253028_();
        float ox = (float) (hub.f_82479_ - camPos.f_82479_);
        float oy = (float) (hub.f_82480_ - camPos.f_82480_);
        float oz = (float) (hub.f_82481_ - camPos.f_82481_);
        float base = 22.77f * dim;
        int n = 72;
        // 72 segments per ring are precomputed once. The mottle varies between 0.5 and 1.0 in 12
        // lobes that turn slowly with t.
        float[] cx = new float[n + 1], cy = new float[n + 1], mot = new float[n + 1];
        for (int k = 0; k <= n; k++) {
            double a = Math.PI * 2 * k / n;
            cx[k] = (float) Math.cos(a);
            cy[k] = (float) Math.sin(a);
            // Slowly turning mottle for the outer rings.
            mot[k] = (float) (0.75 + 0.25 * Math.cos(12 * a + t * 0.004));
        }
        // 15 bands between the 16 radii give 15 × 72 = 1080 quads. Radii below 0.9 are scaled by
        // the light argument, so inner brightens the core without touching the halo rings.
        for (int b = 0; b < MOON_AT.length - 1; b++) {
            float r0 = MOON_AT[b] * base, r1 = MOON_AT[b + 1] * base;
            float m0 = MOON_LIGHT[b] * shine * (MOON_AT[b] < .9f ? light : 1);
            float m1 = MOON_LIGHT[b + 1] * shine * (MOON_AT[b + 1] < .9f ? light : 1);
            // Mottle only outside the disc.
            boolean surf0 = MOON_AT[b] > 1.00f, surf1 = MOON_AT[b + 1] > 1.00f;
            for (int k = 0; k < n; k++) {
                moonVertex(c, matrix, ox, oy, oz, right, up, r0 * cx[k], r0 * cy[k],
                    m0 * (surf0 ? mot[k] : 1), MOON_AT[b]);
                moonVertex(c, matrix, ox, oy, oz, right, up, r1 * cx[k], r1 * cy[k],
                    m1 * (surf1 ? mot[k] : 1), MOON_AT[b + 1]);
                moonVertex(c, matrix, ox, oy, oz, right, up, r1 * cx[k + 1], r1 * cy[k + 1],
                    m1 * (surf1 ? mot[k + 1] : 1), MOON_AT[b + 1]);
                moonVertex(c, matrix, ox, oy, oz, right, up, r0 * cx[k + 1], r0 * cy[k + 1],
                    m0 * (surf0 ? mot[k + 1] : 1), MOON_AT[b]);
            }
        }
    }

    private static void moonVertex(VertexConsumer c, Matrix4f matrix,
            float ox, float oy, float oz, Vector3f right, Vector3f up, float wx, float wy, float strength, float band) {
        // Cool white inside, warmer towards the rim.
        float w = Mth.m_14036_((band - .6f) / .4f, 0, 1);
        float r = Mth.m_14179_(w, .86f, 1.00f) * strength;
        float g = Mth.m_14179_(w, .90f, .88f) * strength;
        float b = Mth.m_14179_(w, .95f, .66f) * strength;
        ColossusVertices.put(c, matrix,
            ox + right.x() * wx + up.x() * wy,
            oy + right.y() * wx + up.y() * wy,
            oz + right.z() * wx + up.z() * wy,
            Math.min(1, r), Math.min(1, g), Math.min(1, b), 1);
    }

    private static void pollen(Matrix4f matrix, Camera cam, Vec3 camPos, float partial) {
        float haze = haze();
        if (haze <= 0.02f) return;
        // Motes in a box that wraps around the camera.
        double t = Minecraft.m_91087_().f_91073_.m_46467_() + partial;
        VertexConsumer c = BUFFERS.m_6299_(GLOW);
        Vector3f right = cam.m_252775_(), up = cam.m_253028_();
        // The mote count scales with haze, so 240 at full haze and 120 at 0.5; no motes are drawn
        // at haze 0.02 or below.
        int n = (int) (240 * haze);
        double span = 40;
        float[][] basis = {{right.x(), right.y(), right.z()}, {up.x(), up.y(), up.z()},
                {-right.x(), -right.y(), -right.z()}, {-up.x(), -up.y(), -up.z()}};
        for (int i = 0; i < n; i++) {
            // Each mote has its own home and drift.
            double ax = ColossusMesh.hash(i, 1, 501) * span;
            double ay = ColossusMesh.hash(i, 2, 501) * span;
            double az = ColossusMesh.hash(i, 3, 501) * span;
            double ex = t * 0.020 + Math.sin(t / 47 + i) * .8;
            double ey = t * (.012 + .012 * ColossusMesh.hash(i, 4, 501)) + Math.sin(t / 31 + i * 1.3) * .3;
            double ez = t * 0.015 + Math.cos(t / 39 + i) * .8;
            double mx = wrap(ax + ex - camPos.f_82479_, span) - span / 2;
            double my = wrap(ay + ey - camPos.f_82480_, span) - span / 2;
            double mz = wrap(az + ez - camPos.f_82481_, span) - span / 2;
            double r = Math.sqrt(mx * mx + my * my + mz * mz);
            // Motes within 3 blocks are skipped. Brightness fades in between 3 and 6 blocks and
            // fades out over the last 6 blocks before the half-edge at 20, so motes do not pop in
            // at the wrapping edge.
            if (r < 3) continue;
            float size = (float) (0.035 + 0.045 * ColossusMesh.hash(i, 5, 501));
            float b = (float) (0.6 * haze * (0.55f + 0.45f * Mth.m_14031_((float)(t / 9 + i * 2.1)))
                    * Mth.m_14008_((span / 2 - r) / 6, 0, 1) * Mth.m_14008_((r - 3) / 3, 0, 1));
            if (b <= 0) continue;
            float x = (float) mx, y = (float) my, z = (float) mz;
            // Four quads fanned around a bright core.
            float r0 = POLLEN[0] * b, g0 = POLLEN[1] * b, b0 = POLLEN[2] * b;
            // Four quads share the bright centre vertex and have black outer corners, so together
            // they form a soft star that fades to nothing at its edges.
            for (int p = 0; p < 4; p++) {
                float[] a = basis[p], bb = basis[(p + 1) & 3];
                ColossusVertices.put(c, matrix, x, y, z, r0, g0, b0, 1);
                ColossusVertices.put(c, matrix, x + a[0] * size * 2.5f, y + a[1] * size * 2.5f, z + a[2] * size * 2.5f, 0, 0, 0, 1);
                ColossusVertices.put(c, matrix, x + (a[0] + bb[0]) * size * 1.6f, y + (a[1] + bb[1]) * size * 1.6f, z + (a[2] + bb[2]) * size * 1.6f, 0, 0, 0, 1);
                ColossusVertices.put(c, matrix, x + bb[0] * size * 2.5f, y + bb[1] * size * 2.5f, z + bb[2] * size * 2.5f, 0, 0, 0, 1);
            }
        }
    }

    private static double wrap(double v, double s) {
        // A modulus that always comes out in 0..s, where Java's % alone would keep the sign: −5
        // with s = 40 gives 35.
        double m = v % s;
        return m < 0 ? m + s : m;
    }

}
