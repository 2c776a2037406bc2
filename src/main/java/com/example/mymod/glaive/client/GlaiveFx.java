/*
 * Client-side visuals and sounds for glaive moves. Swing, impale, skewer and packet handlers add
 * debris shards, cut marks and sparks to three shared static lists. The client tick moves these,
 * lands them and expires them. Two render-stage handlers draw them: shards as small textured
 * blocks after entities, and cuts and sparks as ribbons after weather. Dive landings and commands
 * also keep per-entity records in maps keyed by entity id. pushPose reads those records each frame
 * to lower carried or commanded entities, sway impaled ones and apply hit jolts, while letGo and
 * clear drop that state for one wielder or for all.
 */
package com.example.mymod.glaive.client;

import com.example.mymod.client.Bloom;
import com.example.mymod.client.LevelStageMatrix;
import com.example.mymod.client.ShaderCompat;
import com.example.mymod.client.feel.HitJolt;
import com.example.mymod.dragontongue.DragonSounds;
import com.example.mymod.glaive.GlaiveMotion;
import com.example.mymod.glaive.GlaivePackets;
import com.example.mymod.glaive.GlaiveRules;
import com.example.mymod.glaive.appearance.GlaiveLook;
import com.example.mymod.siegebreaker.client.SiegebreakerFx;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Glaive client presentation: hit cuts, sparks, debris shards, and the pose offsets of
 * entities carried down by a dive or a command.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
public final class GlaiveFx {

    static {
        // The ribbons are also replayed in the late pass when a shader pack skips the stage.
        ShaderCompat.replayInLatePass(GlaiveFx::onWeather);
    }

    /**
     * Static-only holder with no instances.
     */
    private GlaiveFx() {
    }

    /**
     * May be null when no world is loaded, so strike, tick, sound and the render handlers return
     * early in that case.
     */
    private static ClientLevel level() {
        return Minecraft.m_91087_().f_91073_;
    }

    // =====================================================================================
    // State
    // =====================================================================================

    private static final class Shard {
        /**
         * Id of the wielder that threw it; land and letGo match on it to make only that wielder's
         * hanging shards fall.
         */
        final int owner;
        final TextureAtlasSprite sprite;
        /**
         * Tint multipliers for the sprite, further scaled per face by the shading in cube.
         */
        final float r;
        final float g;
        final float b;
        /**
         * Edge length in world units before the grow-in and sink scaling applied at render time.
         */
        final float size;
        /**
         * Random unit axis the shard tumbles about; angle is the rotation around this axis.
         */
        final Vec3 axis;
        /**
         * Current position; px, py and pz hold the previous tick's values so rendering can
         * interpolate by the partial tick.
         */
        double x;
        double y;
        double z;
        double px;
        double py;
        double pz;
        /**
         * Velocity in blocks per tick, added to the position each client tick.
         */
        double vx;
        double vy;
        double vz;
        /**
         * Rotation about axis; prevAngle is last tick's value, kept for interpolation.
         */
        double angle;
        double prevAngle;
        /**
         * Signed base spin rate, scaled in tick according to whether the shard hangs or falls.
         */
        double spin;
        /**
         * False while the shard hangs after its throw; it becomes true on a landing, on letGo, or
         * once hangUntil passes.
         */
        boolean falling;
        /**
         * Makes the downward kick on switching to falling happen only on the first falling tick.
         */
        boolean dropped;
        /**
         * Game tick of creation, used for the grow-in, the bob phase, the hang timeout and the
         * 400-tick limit on falling shards.
         */
        double born;
        /**
         * Tick the shard came to rest, or -1 while airborne; a landed shard sinks out over 30
         * ticks and is then removed.
         */
        double landed = -1.0;
        /** After this tick a still-hanging shard starts to fall on its own. */
        final double hangUntil;

        /**
         * The previous position starts equal to the origin, so the first frame does not
         * interpolate from zero.
         */
        Shard(int owner, TextureAtlasSprite sprite, float r, float g, float b, float size,
              Vec3 origin, Vec3 velocity, double born, Random rng) {
            this.owner = owner;
            this.sprite = sprite;
            this.r = r;
            this.g = g;
            this.b = b;
            this.size = size;
            this.x = this.px = origin.f_82479_;
            this.y = this.py = origin.f_82480_;
            this.z = this.pz = origin.f_82481_;
            this.vx = velocity.f_82479_;
            this.vy = velocity.f_82480_;
            this.vz = velocity.f_82481_;
            // Normalizing three Gaussian samples gives a random direction for the tumble axis.
            this.axis = new Vec3(rng.nextGaussian(), rng.nextGaussian(), rng.nextGaussian()).m_82541_();
            // Spin lies in [-0.45, 0.45).
            this.spin = (rng.nextDouble() - 0.5) * 0.9;
            this.born = born;
            // A shard that nobody releases hangs for 80 ticks after birth at most.
            this.hangUntil = born + 50.0 + 30.0;
        }
    }

    /**
     * A slash mark at a world point: dir and length set its extent, thrust draws a four-crack star
     * instead of a line, and fire carries the impact's fire-aspect value.
     */
    private record Cut(Vec3 at, Vector3f dir, float length, double born, boolean thrust,
                         int fire) {
    }

    /**
     * A streak leaving at with velocity v per tick; life is its duration in ticks, and ember picks
     * the warmer colour.
     */
    private record Spark(Vec3 at, Vec3 v, double born, float life, boolean ember) {
    }

    /**
     * Shared by the spawning methods, the tick that advances and prunes them, and the render
     * handlers that read them each frame.
     */
    private static final List<Shard> SHARDS = new ArrayList<>();
    private static final List<Cut> CUTS = new ArrayList<>();
    private static final List<Spark> SPARKS = new ArrayList<>();

    /**
     * Limit on live shards; addShard evicts the oldest ones once this is passed.
     */
    private static final int MAX_SHARDS = 260;

    /** Last landing tick per wielder, so repeated landing cues are dropped. */
    private static final Map<Integer, Double> LANDED = new HashMap<>();
    /**
     * Window in ticks: land ignores another landing by the same wielder inside it, and tick drops
     * LANDED entries at this age.
     */
    private static final int LAND_DEDUP_TICKS = 12;

    /**
     * Resets all effect and carry state in this class, together with the shared hit-jolt state.
     */
    static void clear() {
        SHARDS.clear();
        CUTS.clear();
        SPARKS.clear();
        LANDED.clear();
        LANDING.clear();
        DIVERS.clear();
        HitJolt.clear();
        COMMANDED.clear();
        LANDED_COMMANDED.clear();
    }

    // =====================================================================================
    // Swings and impacts
    // =====================================================================================

    static void strike(LivingEntity wielder, GlaiveRules.Move move, int combo, float yaw,
                         double now) {
        // Same as the full overload with styles 0.
        strike(wielder, move, combo, yaw, now, 0);
    }

    /** {@code styles} packs the look choices, read through {@link GlaiveLook#unpack}. */
    static void strike(LivingEntity wielder, GlaiveRules.Move move, int combo, float yaw,
                         double now, int styles) {
        // LIFT reads its ribbon from look index 2 and every other move from index 1; index 3
        // chooses how the debris is dressed.
        int ribbon = GlaiveLook.unpack(styles, move == GlaiveRules.Move.LIFT ? 2 : 1);
        int debrisHue = GlaiveLook.unpack(styles, 3);
        ClientLevel level = level();
        if (level == null) {
            return;
        }
        GlaiveClient.checkWorld();
        // Seeded from wielder id, time and combo, so the same swing in the same tick scatters the
        // same way; for example id 10, now 100 and combo 1 give 310 + 700 + 1 = 1011.
        Random rng = new Random(wielder.m_19879_() * 31L + (long) (now * 7) + combo);
        float rad = yaw * 0.017453292F;
        // Horizontal facing from the yaw; the vector built next is the sideways direction that
        // travel uses.
        Vector3f view = new Vector3f(-Mth.m_14031_(rad), 0f, Mth.m_14089_(rad));
        Vector3f dir = travel(move, combo, view,
                new Vector3f(-Mth.m_14089_(rad), 0f, -Mth.m_14031_(rad)));

        // FALL produces nothing here; its crater, debris and sounds come from the landing packet
        // handled in impact.
        if (move == GlaiveRules.Move.FALL) {
            return;
        }

        // LIFT tears up the ground whether or not anything is struck.
        if (move == GlaiveRules.Move.LIFT) {
            tear(level, wielder, view, now, rng);
        }

        // One cut per subject found at swing time, drawn at that subject's own center.
        int subjects = 0;
        // Targets are found by struck on the client's own copy of the world at the moment of the
        // swing.
        for (LivingEntity target : struck(wielder, move, yaw)) {
            // The hit point sits 55% of the way up the target's height.
            Vec3 hit = move == GlaiveRules.Move.FALL
                    ? new Vec3(target.m_20185_(), wielder.m_20186_() + target.m_20206_() * 0.55,
                    target.m_20189_())
                    : target.m_20182_().m_82520_(0.0, target.m_20206_() * 0.55, 0.0);
            boolean thrust = move == GlaiveRules.Move.A3;
            // Cut length grows with target width, with a floor of 0.9; for example, width 0.6
            // gives 0.6 * 1.6 + 0.4 = 1.36.
            float length = Math.max(0.9f, target.m_20205_() * 1.6f + 0.4f);
            CUTS.add(new Cut(hit, new Vector3f(dir), length, now, thrust, 0));
            // The weight sizes the impact and the jolt, and at 0.8 or more it adds a further sound
            // below.
            float weight = GlaiveFeel.weight(move, combo);
            GlaiveSlashFx.impact(hit, dir, weight, now, ribbon);
            if (ribbon == 3) {
                GlaiveSkyFx.lens(hit, now);
            }
            // Look index 3 at value 3 adds GlaiveSkyFx.lift at the target's position.
            if (debrisHue == 3 && move != GlaiveRules.Move.FALL) {
                GlaiveSkyFx.lift(wielder.m_19879_(), target.m_20182_(), weight, now);
            }
            if (move != GlaiveRules.Move.FALL) {
                jolt(target, dir, weight, now);
            }

            // LIFT throws 7 pieces per subject, A3 (the thrust case) 3, and the other moves 5.
            int debris = (move == GlaiveRules.Move.FALL
                    || move == GlaiveRules.Move.LIFT)
                    ? 7 : (thrust ? 3 : 5);
            for (int i = 0; i < debris; i++) {
                // Each piece leaves along dir at 0.18 to 0.38 blocks per tick, with Gaussian
                // scatter and a 0.04 upward bias.
                Vec3 v = new Vec3(dir.x, dir.y, dir.z)
                        .m_82490_(0.18 + rng.nextDouble() * 0.2)
                        .m_82520_(rng.nextGaussian() * 0.08,
                                rng.nextGaussian() * 0.08 + 0.04, rng.nextGaussian() * 0.08);
                Shard shard = debris(wielder.m_19879_(), debrisHue, hit, v, now, rng,
                        0.05f + rng.nextFloat() * 0.06f);
                // FALL returned earlier, so these shards start hanging and fall only after a
                // landing, letGo or their hang time.
                shard.falling = move == GlaiveRules.Move.FALL;
                addShard(shard);
            }
            // Eight sparks per subject, the first three of them embers.
            for (int i = 0; i < 8; i++) {
                Vec3 v = new Vec3(dir.x, dir.y, dir.z)
                        .m_82490_(0.45 + rng.nextDouble() * 0.45)
                        .m_82520_(rng.nextGaussian() * 0.18, rng.nextGaussian() * 0.18,
                                rng.nextGaussian() * 0.18);
                SPARKS.add(new Spark(hit, v, now, 3.5f + rng.nextFloat() * 3f, i < 3));
            }
            subjects++;
        }

        // These sounds play once per swing, and only when at least one subject was struck.
        if (subjects > 0) {
            float weight = GlaiveFeel.weight(move, combo);
            switch (move) {
                case A3 -> {
                    // Pitch rises with combo; sound floors every pitch at 0.6.
                    sound(wielder, SoundEvents.f_12514_, 0.9f, 1.2f + combo * 0.12f);
                    if (combo == 2) {
                        sound(wielder, SoundEvents.f_12515_, 0.9f, 0.8f);
                    }
                }
                case A4 -> {
                    sound(wielder, SoundEvents.f_12317_, 0.8f, 0.9f + combo * 0.1f);
                    sound(wielder, SoundEvents.f_12514_, 0.6f, 1.1f + combo * 0.08f);
                }
                case A6 -> {
                    sound(wielder, SoundEvents.f_12317_, 0.55f, 1.05f + combo * 0.07f);
                    sound(wielder, SoundEvents.f_12514_, 0.5f, 1.2f + combo * 0.06f);
                }
                case A7 -> {
                    sound(wielder, SoundEvents.f_12514_, 1f, 0.7f);
                    sound(wielder, SoundEvents.f_12316_, 0.9f, 0.65f);
                    sound(wielder, SoundEvents.f_11668_, 0.25f, 0.8f);
                }
                // The landing already played the finisher's sounds.
                case FALL -> {}
                default -> {
                    sound(wielder, SoundEvents.f_12514_, 1f, 0.8f);
                    sound(wielder, SoundEvents.f_12316_, 0.8f, 0.75f);
                }
            }
            // These two play for every move that struck something, on top of the move's own
            // sounds.
            sound(wielder, SoundEvents.f_12313_, 0.55f, 0.85f + 0.1f * combo);
            sound(wielder, SoundEvents.f_12201_, 0.7f, 0.6f + 0.1f * combo);
            if (weight >= 0.8f && move != GlaiveRules.Move.FALL) {
                sound(wielder, SoundEvents.f_12600_, 0.45f, 1.15f);
            }
        }
    }

    /** The direction cuts and debris fly along for each move. */
    private static Vector3f travel(GlaiveRules.Move move, int combo, Vector3f view,
                                     Vector3f side) {
        // Each case returns a fresh vector that the caller may keep; side is the sideways vector
        // built in strike.
        Vector3f up = new Vector3f(0, 1, 0);
        return switch (move) {
            // G1 and A1 sweep opposite to side, horizontally.
            case G1, A1 -> new Vector3f(side).negate();
            // G2 cuts sideways and downward, A2 sideways and upward, both normalized.
            case G2 -> new Vector3f(side).sub(new Vector3f(up).mul(0.8f)).normalize();
            case A2 -> new Vector3f(side).add(new Vector3f(up).mul(0.8f)).normalize();
            case LIFT -> new Vector3f(up).add(new Vector3f(view).mul(0.3f)).normalize();
            case SOAR -> new Vector3f(up);
            case THRUST -> new Vector3f(view);
            // A5 sweeps one way on combo 0 and the other way afterwards, rising steeply.
            case A5 -> new Vector3f(side).mul(combo == 0 ? -1f : 1f).add(new Vector3f(up).mul(0.9f))
                    .normalize();
            case A6 -> new Vector3f(up).negate()
                    .add(new Vector3f(view).mul(0.45f)).normalize();
            case A7 -> new Vector3f(up).negate()
                    .add(new Vector3f(view).mul(0.2f)).normalize();
            case A3 -> new Vector3f(view);
            // A4 alternates by combo parity: even combos sweep one way, odd ones the other.
            case A4 -> new Vector3f(side).mul(combo % 2 == 0 ? -1f : 1f);
            // The switch covers every Move without a default, so a new Move constant needs a case
            // here before this compiles.
            case FALL -> new Vector3f(up).negate();
        };
    }

    /** Loaded living entities a swing would touch, by the move's reach and shape. */
    static List<LivingEntity> struck(LivingEntity wielder, GlaiveRules.Move move, float yaw) {
        // Results in the order the level query returns them; empty when nothing is in reach.
        List<LivingEntity> out = new ArrayList<>();
        // The origin depends on whether the move is an air move.
        Vec3 origin = move.air
                ? wielder.m_146892_() : wielder.m_20182_();
        // FALL uses a fixed reach of 3.5 instead of its own.
        double reach = move == GlaiveRules.Move.FALL
                ? 3.5 : move.reach;
        // Coarse query box: reach plus 0.6 on each horizontal side and the larger of below and
        // above plus 1 vertically; each candidate is tested precisely below.
        AABB box = new AABB(origin, origin).m_82377_(reach + 0.6,
                Math.max(move.below, move.above) + 1.0, reach + 0.6);
        // Air moves other than FALL stretch the box a further 2.5 along negative y.
        if (move.air && move != GlaiveRules.Move.FALL) {
            box = box.m_82363_(0, -2.5, 0);
        }
        float rad = yaw * 0.017453292F;
        Vec3 facing = new Vec3(-Mth.m_14031_(rad), 0, Mth.m_14089_(rad));
        for (LivingEntity target : wielder.m_9236_().m_6443_(LivingEntity.class,
                box, e -> e != wielder && e.m_6084_() && !e.m_5833_())) {
            // Offset from origin to the target's mid-height; only its horizontal part is used for
            // the reach and angle tests.
            Vec3 rel = target.m_20182_().m_82520_(0, target.m_20206_() * 0.5, 0)
                    .m_82546_(origin);
            Vec3 flat = new Vec3(rel.f_82479_, 0, rel.f_82481_);
            // Measured to the target's edge so a wide mob at the limit of reach is not missed.
            if (flat.m_82553_() - target.m_20205_() * 0.5 > reach) {
                continue;
            }
            // FALL takes every target in reach, in any direction.
            if (move == GlaiveRules.Move.FALL) {
                out.add(target);
                continue;
            }
            // Circle shapes pass without an angle check, and so does a near-zero horizontal
            // offset, for which no direction can be formed.
            if (move.shape == GlaiveRules.Shape.CIRCLE || flat.m_82556_() < 0.01) {
                out.add(target);
                continue;
            }
            // LINE uses a fixed half-angle of 25 degrees, other shapes their own; a half-angle of
            // 60 accepts targets whose cosine to the facing is at least 0.5.
            double half = move.shape == GlaiveRules.Shape.LINE
                    ? 25.0 : move.halfAngle;
            double cos = flat.m_82541_().m_82526_(facing);
            if (cos >= Math.cos(Math.toRadians(half))) {
                out.add(target);
            }
        }
        return out;
    }


    /** LIFT tears up the block in front of the wielder and throws its pieces upward. */
    private static void tear(ClientLevel level, LivingEntity wielder, Vector3f view, double now,
                              Random rng) {
        // The spot is 1.4 blocks ahead along the facing; the block sampled is half a block below
        // it.
        Vec3 spot = wielder.m_20182_().m_82520_(view.x * 1.4, 0.05, view.z * 1.4);
        BlockPos pos = BlockPos.m_274561_(spot.f_82479_, spot.f_82480_ - 0.5, spot.f_82481_);
        BlockState state = level.m_8055_(pos);
        if (state.m_60795_()) {
            return;
        }
        // Particle sprite of the sampled state, found the same way block finds it for default
        // states.
        TextureAtlasSprite sprite = Minecraft.m_91087_().m_91289_().m_110910_(state).m_6160_();
        // Nine pieces, spread around the spot and thrown upward at 0.32 to 0.54 with a slight
        // forward drift; they start hanging.
        for (int i = 0; i < 9; i++) {
            Vec3 vel = new Vec3(view.x * 0.05 + rng.nextGaussian() * 0.06,
                    0.32 + rng.nextDouble() * 0.22,
                    view.z * 0.05 + rng.nextGaussian() * 0.06);
            Vec3 at = spot.m_82520_(rng.nextGaussian() * 0.5, 0, rng.nextGaussian() * 0.5);
            addShard(new Shard(wielder.m_19879_(), sprite, 0.85f, 0.85f, 0.85f,
                    0.07f + rng.nextFloat() * 0.1f, at, vel, now, rng));
        }
        sound(wielder, SoundEvents.f_12517_, 0.55f, 1.25f);
    }

    /**
     * Same as the full overload with styles 0.
     */
    private static void land(LivingEntity wielder, Vec3 at, double now, Random rng) {
        land(wielder, at, now, rng, 0);
    }

    /**
     * The dive reaches the ground: crater, look effects and ground debris. Repeats within
     * {@link #LAND_DEDUP_TICKS} of the last landing are ignored.
     */
    private static void land(LivingEntity wielder, Vec3 at, double now, Random rng,
                              int styles) {
        // The landing reads its look from index 4.
        int hue = GlaiveLook.unpack(styles, 4);
        // Math.abs also suppresses a landing stamped earlier than the stored one; with last = 100,
        // a landing at now = 110 is dropped and one at 112 plays.
        Double last = LANDED.get(wielder.m_19879_());
        if (last != null && Math.abs(now - last) < LAND_DEDUP_TICKS) {
            return;
        }
        // Recorded before any effect, so a repeat in the same tick returns at the check above.
        LANDED.put(wielder.m_19879_(), now);
        sound(wielder, SoundEvents.f_11668_, 0.7f, 0.62f);
        sound(wielder, SoundEvents.f_11913_, 0.7f, 0.8f);
        sound(wielder, SoundEvents.f_12601_, 0.5f, 0.7f);
        SiegebreakerFx.crater(at, 3.5, 2.6);
        GlaiveSlashFx.slam(wielder.m_19879_(), at, now, hue);
        // Look values 1, 2 and 3 each add one extra ground effect on top of the slam.
        if (hue == 1) {
            GlaiveTideFx.wave(at, 7.0f, now);
        }
        if (hue == 2) {
            GlaiveGroveFx.ring(at, 6.0f, now);
        }
        if (hue == 3) {
            GlaiveSkyFx.slam(wielder.m_19879_(), at, now);
        }

        // Chips of the block under the landing spot, thrown out in a ring.
        BlockPos foot = BlockPos.m_274561_(at.f_82479_, at.f_82480_ - 0.5, at.f_82481_);
        // Samples the block half a block below the landing point.
        BlockState state = wielder.m_9236_().m_8055_(foot);
        if (!state.m_60795_()) {
            TextureAtlasSprite sprite = Minecraft.m_91087_().m_91289_().m_110910_(state).m_6160_();
            // Sixteen chips spaced evenly by angle, with up to 0.3 radians of jitter, start 0.8
            // out and fly outward at 0.28 to 0.48 while already falling.
            for (int i = 0; i < 16; i++) {
                double ang = (Math.PI * 2) * i / 16 + rng.nextDouble() * 0.3;
                double rad = 0.28 + rng.nextDouble() * 0.2;
                Vec3 p = at.m_82520_(Math.cos(ang) * 0.8, 0.1, Math.sin(ang) * 0.8);
                Vec3 v = new Vec3(Math.cos(ang) * rad, 0.18 + rng.nextDouble() * 0.2,
                        Math.sin(ang) * rad);
                Shard shard = new Shard(wielder.m_19879_(), sprite, 0.85f, 0.85f, 0.85f,
                        0.08f + rng.nextFloat() * 0.1f, p, v, now, rng);
                shard.falling = true;
                addShard(shard);
            }
        }
        sound(wielder, SoundEvents.f_12600_, 0.6f, 0.7f);
        // Everything this wielder left hanging falls now.
        for (Shard shard : SHARDS) {
            if (shard.owner == wielder.m_19879_()) {
                shard.falling = true;
            }
        }

        // Ring debris thrown outward, styled by the look.
        for (int i = 0; i < 8; i++) {
            // Eight larger pieces placed 0.9 to 2.5 out, rising with a slight outward drift; they
            // are added after the loop above, so they start hanging.
            double ang = (Math.PI * 2) * i / 8 + rng.nextDouble() * 0.5;
            double rad = 0.9 + rng.nextDouble() * 1.6;
            Vec3 p = at.m_82520_(Math.cos(ang) * rad, 0, Math.sin(ang) * rad);
            Vec3 v = new Vec3(Math.cos(ang) * 0.05, 0.22 + rng.nextDouble() * 0.12,
                    Math.sin(ang) * 0.05);
            addShard(debris(wielder.m_19879_(), hue, p, v, now, rng,
                    0.12f + rng.nextFloat() * 0.1f));
        }
    }

    // =====================================================================================
    // The dive and what it carries
    // =====================================================================================

    private static final Map<Integer, Vec3> LANDING = new HashMap<>();

    /** An entity carried down by a wielder's dive; {@code fromY} is taken on the first frame. */
    private static final class Diver {
        /**
         * Id of the wielder whose dive carries this entity.
         */
        final int wielder;
        /**
         * NaN until diveOffset first sees the entity in the carry window; from then on it holds
         * the height the carry starts from.
         */
        double fromY = Double.NaN;

        Diver(int wielder) {
            this.wielder = wielder;
        }
    }
    /**
     * Carried entity id to its record; each carried entity has at most one wielder.
     */
    private static final Map<Integer, Diver> DIVERS = new HashMap<>();
    /**
     * Commanded subject id to its descent record.
     */
    private static final Map<Integer, Commanded> COMMANDED = new HashMap<>();
    /**
     * Subjects whose touchdown already played, so commandOffset plays it only once per command.
     */
    private static final Set<Integer> LANDED_COMMANDED = new HashSet<>();
    /**
     * RGB ribbon colours: BONE for the bright core, EMBER for the glow and hot sparks, WOUND for
     * the dark pass.
     */
    private static final float[] BONE = {0.96f, 0.9f, 0.8f};
    private static final float[] EMBER = {1.0f, 0.45f, 0.22f};
    private static final float[] WOUND = {0.22f, 0.03f, 0.04f};

    /**
     * Null while no landing is recorded for that wielder.
     */
    static Vec3 landingOf(int wielder) {
        return LANDING.get(wielder);
    }

    /** Records where a wielder's dive lands and lets its held targets dive with it. */
    static void landing(int wielder, Vec3 at) {
        // A newer landing for the same wielder replaces the old one.
        LANDING.put(wielder, at);
        // held may be null; in that case no one is carried until addDivers is called.
        int[] held = GlaiveClient.heldTargets(wielder);
        if (held != null) {
            addDivers(wielder, held);
        }
    }

    /** Marks the given targets as carried by the wielder's dive, once its landing is known. */
    static void addDivers(int wielder, int[] held) {
        // Nothing is added before a landing is recorded, so each diver's wielder has a LANDING
        // entry when added; tick removes divers whose entry is gone.
        if (!LANDING.containsKey(wielder)) {
            return;
        }
        for (int id : held) {
            Diver prior = DIVERS.get(id);
            // An existing record for the same wielder is kept, so its captured fromY survives
            // repeated calls; a different wielder replaces it.
            if (prior == null || prior.wielder != wielder) {
                DIVERS.put(id, new Diver(wielder));
            }
        }
    }

    /**
     * Pushes a pose for a carried, impaled or jolted entity and applies the offsets.
     * Returns false, without pushing, when there is nothing to apply.
     */
    public static boolean pushPose(LivingEntity target, PoseStack stack, float partial) {
        // Zero or negative, since both offset sources clamp to zero or below.
        double dive = diveOffset(target, partial);
        float kick = HitJolt.amount(target, partial);
        float sway = dangle(target, GlaivePresentation.now(partial));
        // Tiny values count as nothing, so the stack is left alone for most entities; the dive
        // must go below -0.02 to count.
        if (dive >= -0.02 && Math.abs(kick) < 0.004f && Math.abs(sway) < 0.001f) {
            return false;
        }
        // When this returns true the caller must pop the pose it pushed.
        stack.m_85836_();
        // Translating first makes the sway and the jolt act on the lowered body.
        stack.m_85837_(0.0, dive, 0.0);
        if (sway != 0.0f) {
            // Swing around a point a little above the middle of the body.
            float pivot = target.m_20206_() * 0.55f;
            stack.m_252880_(0.0f, pivot, 0.0f);
            // Tilts about two axes, the second by half the amount.
            stack.m_252781_(Axis.f_252529_.m_252961_(sway));
            stack.m_252781_(Axis.f_252403_.m_252961_(sway * 0.5f));
            stack.m_252880_(0.0f, -pivot, 0.0f);
        }
        if (kick != 0.0f) {
            HitJolt.apply(target, stack, kick);
        }
        return true;
    }

    /**
     * Same as the full overload with styles 0.
     */
    static void impale(LivingEntity wielder, Entity target, float yaw, double now) {
        impale(wielder, target, yaw, now, 0);
    }

    static void impale(LivingEntity wielder, Entity target, float yaw, double now, int styles) {
        // Ribbon from look index 2, debris dressing from index 3.
        int ribbon = GlaiveLook.unpack(styles, 2);
        int debrisHue = GlaiveLook.unpack(styles, 3);
        if (level() == null) {
            return;
        }
        GlaiveClient.checkWorld();
        // Seed from id and time only, so two impales by one wielder in the same tick scatter
        // alike.
        Random rng = new Random(wielder.m_19879_() * 37L + (long) (now * 5.0));
        float rad = yaw * 0.017453292F;
        Vector3f view = new Vector3f(-Mth.m_14031_(rad), 0f, Mth.m_14089_(rad));
        // Without a target the hit point is 3 blocks ahead of the wielder and 1.1 up.
        Vec3 hit = target == null
                ? wielder.m_20182_().m_82520_(view.x * 3.0f, 1.1, view.z * 3.0f)
                : target.m_20182_().m_82520_(0.0, target.m_20206_() * 0.55, 0.0);
        GlaiveSlashFx.impact(hit, view, 1.0f, now, ribbon);
        // Ribbon values 1 and 2 add a crown or a bloom at the hit.
        if (ribbon == 1) {
            GlaiveTideFx.crown(hit, view, 1.0f, now);
        }
        if (ribbon == 2) {
            GlaiveGroveFx.bloom(hit, view, now);
        }
        // Always drawn as a thrust star of length 1.2 along the facing.
        CUTS.add(new Cut(hit, new Vector3f(view), 1.2f, now, true, 0));
        // Ten debris pieces thrown forward and slightly upward; they start hanging.
        for (int i = 0; i < 10; i++) {
            Vec3 v = new Vec3(view.x, 0.15, view.z)
                    .m_82490_(0.25 + rng.nextDouble() * 0.3)
                    .m_82520_(rng.nextGaussian() * 0.09, rng.nextGaussian() * 0.09 + 0.05,
                            rng.nextGaussian() * 0.09);
            addShard(debris(wielder.m_19879_(), debrisHue, hit, v, now, rng,
                    0.05f + rng.nextFloat() * 0.07f));
        }
        // view has a y of 0, so sparks fly horizontally forward with Gaussian scatter; the first
        // four are embers.
        for (int i = 0; i < 12; i++) {
            Vec3 v = new Vec3(view.x, view.y, view.z)
                    .m_82490_(0.55 + rng.nextDouble() * 0.6)
                    .m_82520_(rng.nextGaussian() * 0.2, rng.nextGaussian() * 0.2,
                            rng.nextGaussian() * 0.2);
            SPARKS.add(new Spark(hit, v, now, 4f + rng.nextFloat() * 3f, i < 4));
        }
        if (target instanceof LivingEntity living) {
            jolt(living, view, 1.0f, now);
        }
        sound(wielder, SoundEvents.f_12514_, 1f, 0.7f);
        sound(wielder, SoundEvents.f_12600_, 0.6f, 0.9f);
        sound(wielder, SoundEvents.f_12313_, 0.8f, 0.7f);
        sound(wielder, SoundEvents.f_12201_, 0.8f, 0.6f);
        sound(wielder, SoundEvents.f_11669_, 0.5f, 1.85f);
        sound(wielder, SoundEvents.f_11794_, 0.7f, 1.45f);
        sound(wielder, SoundEvents.f_11679_, 0.8f, 1.6f);
    }

    /**
     * Same as the full overload with styles 0.
     */
    static void shake(LivingEntity wielder, Entity target, float yaw, double now) {
        shake(wielder, target, yaw, now, 0);
    }

    static void shake(LivingEntity wielder, Entity target, float yaw, double now, int styles) {
        int ribbon = GlaiveLook.unpack(styles, 2);
        if (level() == null) {
            return;
        }
        float rad = yaw * 0.017453292F;
        // The facing, tilted steeply down and normalized; if its horizontal part is (0, 1), the
        // result is (0, -0.8, 1) / 1.28, about (0, -0.62, 0.78).
        Vector3f dir = new Vector3f(-Mth.m_14031_(rad), -0.8f, Mth.m_14089_(rad)).normalize();
        // Hits mid-height on the target, or 1 above the wielder without one; this adds no cut,
        // debris or sparks.
        GlaiveSlashFx.impact(target == null
                ? wielder.m_20182_().m_82520_(0.0, 1.0, 0.0)
                : target.m_20182_().m_82520_(0.0, target.m_20206_() * 0.5, 0.0),
                dir, 0.55f, now, ribbon);
        if (target instanceof LivingEntity living) {
            jolt(living, dir, 0.8f, now);
        }
        sound(wielder, SoundEvents.f_12317_, 0.8f, 0.75f);
        sound(wielder, SoundEvents.f_12514_, 0.7f, 0.6f);
    }

    /**
     * Same as the full overload with styles 0.
     */
    static void skewer(LivingEntity wielder, Entity target, float yaw, int index, double now) {
        skewer(wielder, target, yaw, index, now, 0);
    }

    static void skewer(LivingEntity wielder, Entity target, float yaw, int index, double now,
                        int styles) {
        int ribbon = GlaiveLook.unpack(styles, 2);
        int debrisHue = GlaiveLook.unpack(styles, 3);
        if (level() == null) {
            return;
        }
        // The index is part of the seed, so each target skewered in the same tick scatters
        // differently.
        Random rng = new Random(wielder.m_19879_() * 41L + index + (long) (now * 5.0));
        float rad = yaw * 0.017453292F;
        Vector3f view = new Vector3f(-Mth.m_14031_(rad), 0f, Mth.m_14089_(rad));
        Vec3 hit = target == null
                ? wielder.m_20182_().m_82520_(view.x * 3.0f, 1.1, view.z * 3.0f)
                : target.m_20182_().m_82520_(0.0, target.m_20206_() * 0.55, 0.0);
        GlaiveSlashFx.impact(hit, view, 0.7f, now, ribbon);
        if (ribbon == 1) {
            GlaiveTideFx.crown(hit, view, 0.7f, now);
        }
        if (ribbon == 2) {
            GlaiveGroveFx.bloom(hit, view, now);
        }
        // Six hanging debris pieces, fewer than impale's ten.
        for (int i = 0; i < 6; i++) {
            Vec3 v = new Vec3(view.x, 0.15, view.z)
                    .m_82490_(0.25 + rng.nextDouble() * 0.3)
                    .m_82520_(rng.nextGaussian() * 0.09, rng.nextGaussian() * 0.09 + 0.05,
                            rng.nextGaussian() * 0.09);
            addShard(debris(wielder.m_19879_(), debrisHue, hit, v, now, rng,
                    0.05f + rng.nextFloat() * 0.07f));
        }
        if (target instanceof LivingEntity living) {
            jolt(living, view, 0.8f, now);
        }
        // Pitch drops 0.06 per index and is floored at 0.6 by sound; index 4 asks for 0.56 and
        // plays at 0.6.
        sound(wielder, SoundEvents.f_12514_, 0.9f, 0.8f - 0.06f * index);
        sound(wielder, SoundEvents.f_12313_, 0.6f, 0.75f);
    }

    /**
     * Same as the full overload with styles 0.
     */
    static void bladeStrike(Vec3 from, Entity target, double now) {
        bladeStrike(from, target, now, 0);
    }

    static void bladeStrike(Vec3 from, Entity target, double now, int styles) {
        // Look index 3 picks the ribbon for this impact.
        int hue = GlaiveLook.unpack(styles, 3);
        ClientLevel level = level();
        // Needs a target, since the hit is placed on it.
        if (level == null || target == null) {
            return;
        }
        Vec3 hit = target.m_20182_().m_82520_(0.0, target.m_20206_() * 0.55, 0.0);
        Vec3 rel = hit.m_82546_(from);
        // Direction from the blade's origin to the hit, or straight down when the two coincide.
        Vector3f dir = rel.m_82556_() < 0.0001
                ? new Vector3f(0f, -1f, 0f)
                : new Vector3f((float) rel.f_82479_, (float) rel.f_82480_, (float) rel.f_82481_)
                        .normalize();
        GlaiveSlashFx.impact(hit, dir, 0.6f, now, hue);
        CUTS.add(new Cut(hit, new Vector3f(dir), 0.8f, now, false, 0));
        if (target instanceof LivingEntity living) {
            jolt(living, dir, 0.6f, now);
        }
        // Sounds play at the hit point, because no wielder is given.
        level.m_7785_(hit.f_82479_, hit.f_82480_, hit.f_82481_, SoundEvents.f_12317_,
                SoundSource.PLAYERS, 0.7f, 1.2f, false);
        level.m_7785_(hit.f_82479_, hit.f_82480_, hit.f_82481_, SoundEvents.f_12514_,
                SoundSource.PLAYERS, 0.6f, 1.15f, false);
    }

    /** A subject pulled down by a wielder's command. */
    private static final class Commanded {
        /**
         * Id of the commanding wielder, matched by letGo.
         */
        final int wielder;
        /**
         * Height of the subject's feet when the command reached it.
         */
        final double fromY;
        /** Where the subject comes to rest. */
        final double groundY;
        /**
         * Game tick the command began; the descent and the 14-tick expiry count from here.
         */
        final double start;
        /**
         * Packed look choices; the descent effects read index 4, and commandLook returns the whole
         * value.
         */
        final int look;

        Commanded(int wielder, double fromY, double groundY, double start, int look) {
            this.wielder = wielder;
            this.fromY = fromY;
            this.groundY = groundY;
            this.start = start;
            this.look = look;
        }
    }

    /** The look of the command acting on this entity, or 0 without one. */
    public static int commandLook(int entityId) {
        // Zero also once the record has expired or been released.
        GlaiveClient.checkWorld();
        Commanded c = COMMANDED.get(entityId);
        return c == null ? 0 : c.look;
    }

    /** A command reaching its subjects: each one is drawn with its effects and starts descending. */
    static void command(LivingEntity wielder, Vec3 anchor, int[] subjects, double now,
                         int look) {
        ClientLevel level = level();
        if (level == null) {
            return;
        }
        // Played once at the anchor, before any subjects are processed.
        level.m_7785_(anchor.f_82479_, anchor.f_82480_, anchor.f_82481_, DragonSounds.DECREE.get(),
                SoundSource.PLAYERS, 0.9f, 1f, false);
        int hue = GlaiveLook.unpack(look, 4);
        GlaiveSlashFx.command(anchor, now, hue);
        for (int id : subjects) {
            // Ids that don't resolve to a living entity in this level are skipped.
            if (!(level.m_6815_(id) instanceof LivingEntity target)) {
                continue;
            }
            Vec3 origin = target.m_20182_();
            // When GlaiveMotion finds no ground, groundY equals fromY, so no descent is drawn.
            Vec3 ground = GlaiveMotion.commandGround(target, origin);
            COMMANDED.put(id, new Commanded(wielder.m_19879_(), origin.f_82480_,
                    ground == null ? origin.f_82480_ : ground.f_82480_, now, look));
            // A repeated command clears the old touchdown mark so the new descent plays its own.
            LANDED_COMMANDED.remove(id);
            GlaiveSlashFx.fallLines(target, now, hue);
            if (hue == 1) {
                GlaiveTideFx.cascade(target.m_20182_()
                        .m_82520_(0, target.m_20206_(), 0), now);
            }
            if (hue == 2) {
                GlaiveGroveFx.drag(target.m_20182_().m_82520_(0, target.m_20206_() * 0.5, 0), now);
            }
            if (hue == 3) {
                GlaiveSkyFx.lens(target.m_20182_().m_82520_(0, target.m_20206_() * 0.5, 0), now);
            }
        }
    }

    /**
     * Vertical offset that carries a commanded subject from its starting height to its
     * ground height; plays the touchdown once when the descent completes.
     */
    private static double commandOffset(LivingEntity target, float partial) {
        // Reached only through diveOffset, while COMMANDED is not empty.
        Commanded c = COMMANDED.get(target.m_19879_());
        if (c == null) {
            return 0.0;
        }
        double now = GlaivePresentation.now(partial);
        double age = now - c.start;
        // After 14 ticks the record is dropped and the entity is drawn at its real position again.
        if (age > 14.0) {
            COMMANDED.remove(target.m_19879_());
            LANDED_COMMANDED.remove(target.m_19879_());
            return 0.0;
        }
        // The descent completes in 4 ticks; age 2 gives progress 0.5 before diveFraction shapes
        // it.
        double progress = Mth.m_14008_(age / 4.0, 0.0, 1.0);
        // add returns true only the first time, so the touchdown fires once per command, from
        // whichever frame first reaches full progress.
        if (progress >= 1.0 && LANDED_COMMANDED.add(target.m_19879_())) {
            Vec3 at = new Vec3(target.m_20185_(), c.groundY, target.m_20189_());
            GlaiveSlashFx.impact(at.m_82520_(0.0, 0.6, 0.0), new Vector3f(0.0f, -1.0f, 0.0f), 0.8f, now);
            SiegebreakerFx.crater(at, 1.4, 1.2);
            level().m_7785_(at.f_82479_, at.f_82480_, at.f_82481_, SoundEvents.f_11668_, SoundSource.PLAYERS,
                    0.45f, 0.8f, false);
        }
        // The entity's height this frame, interpolated by the partial tick.
        double y = Mth.m_14139_(partial, target.f_19791_, target.m_20186_());
        // Target height minus drawn height, clamped so the subject is only ever lowered; a
        // fraction of 0.5 from 70 to 64 with the entity at 70 gives 67 - 70 = -3.
        return Math.min(0.0, Mth.m_14139_(GlaiveRules.diveFraction(progress), c.fromY, c.groundY)
                - y);
    }

    /** An impaled subject sways; its own id offsets the phase. */
    private static float dangle(LivingEntity target, double now) {
        // A negative result from impaledBy means no sway.
        if (GlaivePresentation.impaledBy(target.m_19879_()) < 0) {
            return 0.0f;
        }
        // A slow swing phased by the entity id plus a faster small wobble; the magnitude stays
        // within 0.17.
        double wind = Math.sin(now * 0.45 + target.m_19879_());
        return (float) (wind * 0.14 + Math.sin(now * 1.9) * 0.03);
    }

    /** Knocks the subject's pose along {@code dir}, scaled by the swing's weight. */
    static void jolt(LivingEntity target, Vector3f dir, float weight, double now) {
        // Body strength runs from 0.28 at weight 0 to 0.70 at weight 1; weight 0.6 gives 0.532.
        float body = 0.28f + 0.42f * weight;
        HitJolt.jolt(target.m_19879_(), dir, body, now);
    }

    private static double diveOffset(LivingEntity target, float partial) {
        // A command that lowers the entity wins over any dive carry.
        if (!COMMANDED.isEmpty()) {
            double commanded = commandOffset(target, partial);
            if (commanded < 0.0) {
                return commanded;
            }
        }
        Diver diver = DIVERS.get(target.m_19879_());
        if (diver == null) {
            return 0.0;
        }
        GlaivePresentation.Performance live = GlaivePresentation.performance(diver.wielder);
        Vec3 landing = LANDING.get(diver.wielder);
        // Carried only while the wielder's live performance is a FALL with a recorded landing.
        if (live == null || live.move != GlaiveRules.Move.FALL || landing == null) {
            return 0.0;
        }

        // How far the wielder's performance has run, at this frame's time.
        double age = live.age(GlaivePresentation.now(partial));
        double contact = GlaiveChoreo.fallContact(live.dive);
        // Carry window: from tick 4 of the performance until 12 ticks after ground contact.
        if (age < 4.0 || age > contact + 12.0) {
            return 0.0;
        }

        double y = Mth.m_14139_(partial, target.f_19791_, target.m_20186_());
        if (Double.isNaN(diver.fromY)) {
            // Remember the height the fall starts from.
            diver.fromY = y;
        }
        // Progress runs from tick 4 to contact; contact 10 and age 7 give 3 / 6 = 0.5, and
        // Math.max keeps the divisor at least 1 when contact comes at or before tick 4.
        double progress = Mth.m_14008_((age - 4.0) / Math.max(1.0, contact - 4.0), 0.0, 1.0);
        // Like commandOffset, the result is clamped to zero or below; after contact, progress
        // stays at 1 and holds the entity at the landing height.
        return Math.min(0.0, Mth.m_14139_(GlaiveRules.diveFraction(progress),
                diver.fromY, landing.f_82480_) - y);
    }

    /** The wielder lets go: its hanging shards fall and its dive and command state ends. */
    static void letGo(int wielder) {
        // Every shard this wielder threw starts falling on the next tick.
        for (Shard shard : SHARDS) {
            if (shard.owner == wielder) {
                shard.falling = true;
            }
        }
        GlaiveSkyFx.letGo(wielder);
        LANDING.remove(wielder);
        DIVERS.values().removeIf(d -> d.wielder == wielder);
        // Touchdown marks are trimmed only when some command was actually removed.
        if (COMMANDED.values().removeIf(c -> c.wielder == wielder)) {
            LANDED_COMMANDED.retainAll(COMMANDED.keySet());
        }
    }

    // =====================================================================================
    // Ability impacts
    // =====================================================================================

    private static void addShard(Shard shard) {
        SHARDS.add(shard);
        // Oldest first: index 0 holds the earliest shard still alive.
        while (SHARDS.size() > MAX_SHARDS) {
            SHARDS.remove(0);
        }
    }

    /**
     * One piece of debris, dressed by the look: water, greenery and soil, a large chunk of the
     * ground below, or redstone ore by default.
     */
    private static Shard debris(int wielder, int hue, Vec3 at, Vec3 v, double now, Random rng,
                                 float size) {
        // The switch reads look values 1 to 3; any other value gets the ore sprite with a reddish
        // tint.
        return switch (hue) {
            case 1 -> {
                // Bluish tint with a random shade of 0.85 to 1.0, at 1.15 times the size.
                float shade = 0.85f + rng.nextFloat() * 0.15f;
                yield new Shard(wielder, block(Blocks.f_49990_), 0.42f, 0.72f * shade, 1.0f * shade,
                        size * 1.15f, at, v, now, rng);
            }
            case 2 -> {
                // A 22% chance of a pinkish piece at 0.9 times the size; otherwise a green-tinted
                // piece at 1.25 times, with a random shade.
                if (rng.nextFloat() < 0.22f) {
                    yield new Shard(wielder, block(Blocks.f_271115_), 1.0f, 0.86f, 0.9f,
                            size * 0.9f, at, v, now, rng);
                }
                float shade = 0.75f + rng.nextFloat() * 0.25f;
                yield new Shard(wielder, block(Blocks.f_50050_), 0.36f * shade, 0.66f * shade,
                        0.22f * shade, size * 1.25f, at, v, now, rng);
            }
            case 3 -> {
                // Searches down to 11 blocks for the ground the chunk is made of.
                ClientLevel level = level();
                // Null when no level is loaded; the fixed fallback sprite is then used.
                BlockState ground = level == null ? null
                        : level.m_8055_(BlockPos.m_274561_(at.f_82479_,
                        Math.floor(at.f_82480_) - 1.0, at.f_82481_));
                // The first pass repeats the level one below the floor of y, then steps down; from
                // y 64.3 it checks 63 twice, then 62 down to 53, and stops at the first state that
                // passes the check.
                for (int drop = 1; level != null && (ground == null || ground.m_60795_()) && drop < 12; drop++) {
                    ground = level.m_8055_(BlockPos.m_274561_(at.f_82479_,
                            Math.floor(at.f_82480_) - drop, at.f_82481_));
                }
                TextureAtlasSprite face = ground == null || ground.m_60795_()
                        ? block(Blocks.f_50069_)
                        : Minecraft.m_91087_().m_91289_().m_110910_(ground).m_6160_();
                // Ground chunks are 1.9 times the size and leave at 70% of the given speed.
                Shard chunk = new Shard(wielder, face, 0.88f, 0.88f, 0.92f, size * 1.9f, at,
                        v.m_82490_(0.7), now, rng);
                // The big chunk tumbles slower than ordinary debris.
                chunk.spin *= 0.45;
                yield chunk;
            }
            default -> new Shard(wielder, ore(), 0.78f, 0.42f, 0.42f, size, at, v, now, rng);
        };
    }

    /** The particle sprite of a block's default state. */
    private static TextureAtlasSprite block(Block block) {
        return Minecraft.m_91087_().m_91289_().m_110910_(block.m_49966_()).m_6160_();
    }

    /**
     * Sprite location in the block atlas for the default debris.
     */
    private static final ResourceLocation ORE_SPRITE =
            new ResourceLocation("minecraft", "block/deepslate_redstone_ore");

    /** The default debris sprite, looked up in the block atlas. */
    private static TextureAtlasSprite ore() {
        return Minecraft.m_91087_().m_91304_()
                .m_119428_(InventoryMenu.f_39692_).m_118316_(ORE_SPRITE);
    }

    /**
     * Plays one block above the entity; any pitch below 0.6 is raised to 0.6.
     */
    private static void sound(LivingEntity at, SoundEvent event, float volume, float pitch) {
        ClientLevel level = level();
        if (level == null) {
            return;
        }
        level.m_7785_(at.m_20185_(), at.m_20186_() + 1.0, at.m_20189_(), event, SoundSource.PLAYERS,
                volume, Math.max(0.6f, pitch), false);
    }

    /** The whoosh of a swing, per move. */
    static void swing(LivingEntity wielder, GlaiveRules.Move move) {
        // Only the sound is played; no visuals are added here.
        switch (move) {
            case A3 -> sound(wielder, SoundEvents.f_12520_, 0.75f, 1.3f);
            case A4 -> sound(wielder, SoundEvents.f_12518_, 0.65f, 1.3f);
            case A6 -> sound(wielder, SoundEvents.f_12518_, 0.55f, 1.55f);
            case A7 -> {
                sound(wielder, SoundEvents.f_12519_, 0.7f, 0.95f);
                sound(wielder, SoundEvents.f_12317_, 0.8f, 0.7f);
            }
            case FALL -> {
                sound(wielder, SoundEvents.f_12519_, 0.75f, 0.85f);
            }
            case A2 -> {
                sound(wielder, SoundEvents.f_12317_, 0.7f, 0.8f);
                sound(wielder, SoundEvents.f_12517_, 0.45f, 1.5f);
            }
            case LIFT -> {
                sound(wielder, SoundEvents.f_12317_, 0.75f, 0.7f);
                sound(wielder, SoundEvents.f_12519_, 0.6f, 1.15f);
            }
            case A5 -> {
                sound(wielder, SoundEvents.f_12317_, 0.7f, 0.95f);
                sound(wielder, SoundEvents.f_12517_, 0.4f, 1.6f);
            }
            default -> sound(wielder, SoundEvents.f_12317_, 0.7f, 0.85f);
        }
    }

    // =====================================================================================
    // Tick
    // =====================================================================================

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        // Runs only in the END phase, so effects advance once per client tick.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        ClientLevel level = level();
        if (level == null || Minecraft.m_91087_().m_91104_()) {
            return;
        }
        GlaiveClient.checkWorld();
        // Integer game time as a double; spawn calls elsewhere stamp effects with the same time
        // base.
        double now = level.m_46467_();

        // Drops landing stamps once they are a full window old.
        LANDED.values().removeIf(t -> now - (double) t >= LAND_DEDUP_TICKS);
        // A landing ends when the wielder's performance is gone or is no longer FALL; the divers
        // of those wielders are removed with it.
        if (LANDING.keySet().removeIf(id -> {
            GlaivePresentation.Performance live = GlaivePresentation.performance(id);
            return live == null || live.move != GlaiveRules.Move.FALL;
        })) {
            DIVERS.values().removeIf(d -> !LANDING.containsKey(d.wielder));
        }
        // Commands expire after 14 ticks, the same limit commandOffset uses on the render side.
        if (COMMANDED.entrySet().removeIf(entry -> now - entry.getValue().start
                > 14.0)) {
            LANDED_COMMANDED.retainAll(COMMANDED.keySet());
        }
        Iterator<Shard> it = SHARDS.iterator();
        while (it.hasNext()) {
            Shard shard = it.next();
            // Last tick's state is saved before moving, so onEntities can interpolate between the
            // two.
            shard.px = shard.x;
            shard.py = shard.y;
            shard.pz = shard.z;
            shard.prevAngle = shard.angle;

            // A shard whose owner never lets go still falls once its hang time is over.
            if (!shard.falling && now > shard.hangUntil) {
                shard.falling = true;
            }
            // Landed shards stay put for 30 ticks, the same span over which onEntities sinks them,
            // and are then removed.
            if (shard.landed >= 0) {
                if (now - shard.landed > 30) {
                    it.remove();
                }
                continue;
            }

            if (shard.falling) {
                // On the first falling tick any upward speed is cancelled and a downward speed of
                // at least 0.28 is set.
                if (!shard.dropped) {
                    shard.dropped = true;
                    shard.vy = Math.min(shard.vy, -0.28);
                }
                // Gravity of 0.085 per tick and 4% horizontal drag per tick.
                shard.vy -= 0.085;
                shard.vx *= 0.96;
                shard.vz *= 0.96;
                shard.angle += shard.spin * 2.2;
            } else {
                // Hanging: the throw slows quickly, spin follows speed, plus a slight bob.
                shard.vx *= 0.7;
                // Keeping 70% per tick, a throw of 0.3 slows to about 0.05 in five ticks.
                shard.vy *= 0.7;
                shard.vz *= 0.7;
                double speed = Math.sqrt(shard.vx * shard.vx + shard.vy * shard.vy
                        + shard.vz * shard.vz);
                // The spin multiplier runs from 0.25 at rest to 2.25 at speed 0.25 and above;
                // speed 0.1 gives 0.25 + 0.8 = 1.05.
                shard.angle += shard.spin * (0.25 + 2.0 * Math.min(1.0, speed * 4.0));
                // A small bob of 0.0035 per tick, phased by age and spin so shards don't bob in
                // step.
                shard.y += Math.sin((now - shard.born) * 0.21 + shard.spin * 9.0) * 0.0035;
            }
            shard.x += shard.vx;
            shard.y += shard.vy;
            shard.z += shard.vz;

            if (shard.falling) {
                // Only the block holding the shard's centre is tested, after the move.
                BlockPos beneath = BlockPos.m_274561_(shard.x, shard.y, shard.z);
                if (!level.m_8055_(beneath)
                        .m_60812_(level, beneath).m_83281_()) {
                    // Rest on top of the block it hit.
                    shard.y = Math.floor(shard.y) + 1.0 + shard.size * 0.3;
                    shard.landed = now;
                    shard.vx = shard.vy = shard.vz = 0;
                } else if (now - shard.born > 400) {
                    it.remove();
                }
            }
        }

        // Cuts are kept 12 ticks; cut itself draws nothing before 1.5 ticks of age.
        CUTS.removeIf(c -> now - c.born > 12);
        // Sparks end at their own life, the same point where spark stops drawing them.
        SPARKS.removeIf(s -> now - s.born > s.life);
    }

    // =====================================================================================
    // Rendering
    // =====================================================================================

    /** Debris shards, drawn as small textured blocks in world space. */
    @SubscribeEvent
    public static void onEntities(RenderLevelStageEvent event) {
        // Shards are drawn in the after-entities stage, as solid geometry.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES) {
            return;
        }
        ClientLevel level = level();
        if (level == null || SHARDS.isEmpty()) {
            return;
        }
        float partial = event.getPartialTick();
        // Fractional time, so sink and grow-in change smoothly between ticks.
        double now = level.m_46467_() + partial;
        PoseStack poseStack = event.getPoseStack();
        Vec3 cam = event.getCamera().m_90583_();
        // Translating by the camera lets shards be given in world coordinates; popped again at the
        // end.
        poseStack.m_85836_();
        poseStack.m_85837_(-cam.f_82479_, -cam.f_82480_, -cam.f_82481_);
        Matrix4f pose = LevelStageMatrix.forStage(poseStack);
        // Normal matrix derived from the same pose, for the per-face normals in cube.
        Matrix3f normal = new Matrix3f(pose).normal();
        // All shards share one buffer of the SOLID type, which is drawn once after the loop.
        VertexConsumer vc = BUFFERS.m_6299_(SOLID);

        for (Shard shard : SHARDS) {
            double x = Mth.m_14139_(partial, shard.px, shard.x);
            double y = Mth.m_14139_(partial, shard.py, shard.y);
            double z = Mth.m_14139_(partial, shard.pz, shard.z);
            // Horizontal distance cull at 64 blocks, since 64 squared is 4096.
            if ((x - cam.f_82479_) * (x - cam.f_82479_) + (z - cam.f_82481_) * (z - cam.f_82481_) > 4096) {
                continue;
            }
            // sink falls from 1 to 0 over the 30 ticks after landing; 15 ticks after landing gives
            // 0.5, and shards below 0.02 are skipped.
            float sink = shard.landed >= 0
                    ? 1.0f - Mth.m_14036_((float) ((now - shard.landed) / 30.0), 0f, 1f) : 1f;
            if (sink <= 0.02f) {
                continue;
            }
            // Grows from at least 0.2 to full size over the first 2 ticks, scaled by sink; age 1
            // gives 0.5.
            float grow = Mth.m_14036_((float) ((now - shard.born) / 2.0), 0.2f, 1f) * sink;
            double angle = Mth.m_14139_(partial, shard.prevAngle, shard.angle);

            // Packed light taken at the block holding the shard's interpolated position.
            int light = LevelRenderer.m_109541_(level,
                    BlockPos.m_274561_(x, y, z));
            cube(vc, pose, normal, shard, x, y, z, shard.size * grow, angle, light);
        }
        // Draws the SOLID batch before the camera translation is popped.
        BUFFERS.m_109912_(SOLID);
        poseStack.m_85849_();
    }

    private static void cube(VertexConsumer vc, Matrix4f pose, Matrix3f normal, Shard shard,
                             double x, double y, double z, float size, double angle, int light) {
        Vector3f axis = new Vector3f((float) shard.axis.f_82479_, (float) shard.axis.f_82480_,
                (float) shard.axis.f_82481_);
        // The shard's current tumble, applied to every face normal and edge.
        Quaternionf rotation = new Quaternionf().fromAxisAngleRad(axis, (float) angle);
        float s = size * 0.5f;
        // UVs come from sprite positions 5 and 11, a middle patch of the texture.
        float u0 = shard.sprite.m_118367_(5.0);
        float u1 = shard.sprite.m_118367_(11.0);
        float v0 = shard.sprite.m_118393_(5.0);
        float v1 = shard.sprite.m_118393_(11.0);

        // The six unrotated face normals of a cube.
        float[][] faces = {
                {0, 0, 1}, {0, 0, -1}, {1, 0, 0}, {-1, 0, 0}, {0, 1, 0}, {0, -1, 0}
        };
        for (float[] face : faces) {
            Vector3f n = rotation.transform(new Vector3f(face[0], face[1], face[2]));
            // Top and bottom faces take x as their first edge and the others take y, so the edge
            // is never parallel to the face normal.
            Vector3f basis = Math.abs(face[1]) > 0.5f
                    ? new Vector3f(1, 0, 0) : new Vector3f(0, 1, 0);
            // First edge, half the size long.
            Vector3f tu = rotation.transform(new Vector3f(basis)).mul(s);
            // The second edge is shortened, so the shard is a flattened block.
            Vector3f tv = new Vector3f(n).cross(rotation.transform(new Vector3f(basis)))
                    .mul(s * 0.7f);

            // Top and bottom faces sit at 0.55 of the half size instead of 1, which makes the
            // shard thin along its local y.
            Vector3f center = new Vector3f(n).mul(s * (Math.abs(face[1]) > 0.5f ? 0.55f : 1f));
            Vector3f[] corners = {
                    new Vector3f(center).sub(tu).sub(tv),
                    new Vector3f(center).add(tu).sub(tv),
                    new Vector3f(center).add(tu).add(tv),
                    new Vector3f(center).sub(tu).add(tv)
            };
            // Faces pointing straight up after rotation get full brightness; sideways and downward
            // faces get 0.75.
            float shade = 0.75f + 0.25f * Math.max(0f, n.y);
            // One UV per corner, in the same order as corners.
            float[][] uvs = {{u0, v1}, {u1, v1}, {u1, v0}, {u0, v0}};
            for (int i = 0; i < 4; i++) {
                Vector3f corner = corners[i];
                // x, y and z are world coordinates, because the pose already holds the camera
                // offset pushed in onEntities.
                vc.m_252986_(pose, (float) x + corner.x, (float) y + corner.y, (float) z + corner.z)
                        .m_85950_(shard.r * shade, shard.g * shade, shard.b * shade, 1f)
                        .m_7421_(uvs[i][0], uvs[i][1])
                        .m_86008_(OverlayTexture.f_118083_)
                        .m_85969_(light)
                        .m_252939_(normal, n.x, n.y, n.z)
                        .m_5752_();
            }
        }
    }

    /** Cuts and sparks, drawn after weather: a dark pass first, then the glowing pass. */
    @SubscribeEvent
    public static void onWeather(RenderLevelStageEvent event) {
        // Returns while ShaderCompat says this stage is skipped; the static block has this handler
        // replayed in the late pass then.
        if (ShaderCompat.skipStage()) {
            return;
        }
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_WEATHER) {
            return;
        }
        ClientLevel level = level();
        if (level == null || (CUTS.isEmpty() && SPARKS.isEmpty())) {
            return;
        }
        // Fractional time, so cuts grow and fade smoothly between ticks.
        double now = level.m_46467_() + event.getPartialTick();
        Vec3 cam = event.getCamera().m_90583_();
        // The stack is not translated here; cut and spark subtract the camera position from each
        // point themselves.
        Matrix4f pose = LevelStageMatrix.forStage(event.getPoseStack());

        // The dark pass is drawn completely first, so the bright pass lies over the wound.
        VertexConsumer dark = BUFFERS.m_6299_(DARK);
        for (Cut cut : CUTS) {
            cut(dark, pose, cut, cam, now, true);
        }
        BUFFERS.m_109912_(DARK);
        // Cut cores and sparks share the LIGHT buffer, drawn once after both loops.
        VertexConsumer vc = BUFFERS.m_6299_(LIGHT);
        for (Cut cut : CUTS) {
            cut(vc, pose, cut, cam, now, false);
        }
        for (Spark spark : SPARKS) {
            spark(vc, pose, spark, cam, now);
        }
        BUFFERS.m_109912_(LIGHT);
    }

    private static void cut(VertexConsumer vc, Matrix4f pose, Cut cut, Vec3 cam, double now,
                             boolean dark) {
        // A cut appears 1.5 ticks after it is made; its reach then grows over 1.6 ticks, and it
        // starts to fade 2 ticks later over 7 ticks.
        double age = now - cut.born - 1.5;
        if (age < 0) {
            return;
        }
        float reach = (float) GlaiveChoreo.smooth(age / 1.6);
        float fade = 1f - (float) GlaiveChoreo.smooth((age - 2.0) / 7.0);
        if (fade <= 0.01f) {
            return;
        }

        // Centre relative to the camera.
        Vector3f center = new Vector3f((float) (cut.at.f_82479_ - cam.f_82479_), (float) (cut.at.f_82480_ - cam.f_82480_),
                (float) (cut.at.f_82481_ - cam.f_82481_));
        float depth = 0.35f;
        // Unit vector from the centre toward the camera, used to face ribbons and to shift the
        // cut.
        Vector3f eye = new Vector3f(center).negate().normalize();

        if (cut.thrust) {
            // Four short cracks radiating from the point of the thrust.
            float spread = (dark ? 0.42f : 0.34f) * reach;
            for (int i = 0; i < 4; i++) {
                // Four cracks 90 degrees apart, turned by 0.4 radians.
                double roll = Math.PI / 2 * i + 0.4;
                // u is perpendicular to both the view and world up; it falls back to x when the
                // view is vertical and the cross product vanishes.
                Vector3f u = new Vector3f(eye).cross(new Vector3f(0, 1, 0));
                if (u.lengthSquared() < 1.0e-6f) {
                    u.set(1, 0, 0);
                }
                u.normalize();
                // u, v and eye form a frame, so the cracks lie flat in the plane facing the
                // camera.
                Vector3f v = new Vector3f(u).cross(eye).normalize();
                Vector3f lateral = new Vector3f(u).mul((float) Math.cos(roll))
                        .add(new Vector3f(v).mul((float) Math.sin(roll)));
                // lateral is scaled in place; it is rebuilt on each pass of the loop.
                line(vc, pose, center, new Vector3f(center).add(lateral.mul(spread)),
                        eye, dark ? 0.06f : 0.022f,
                        dark ? WOUND : BONE, fade * (dark ? 0.55f : 0.9f));
            }
            return;
        }

        // Half of the cut, grown by reach; length 1.36 at full reach gives a half of 0.68.
        Vector3f half = new Vector3f(cut.dir).mul(cut.length * 0.5f * reach);
        Vector3f from = new Vector3f(center).sub(half);
        Vector3f to = new Vector3f(center).add(half);

        // Both ends are pulled toward the camera.
        float advance = depth;
        from.add(new Vector3f(eye).mul(advance));
        to.add(new Vector3f(eye).mul(advance));

        if (dark) {
            // The dark ribbon is 0.075 wide at full fade and narrows toward 0.045 as it fades.
            line(vc, pose, from, to, eye, 0.075f * (0.6f + 0.4f * fade), WOUND, 0.6f * fade);
        } else {
            // A thin bright core plus a wider, faint ember glow around it.
            line(vc, pose, from, to, eye, 0.026f * fade, BONE, 0.95f * fade);
            line(vc, pose, from, to, eye, 0.07f * fade, EMBER, 0.18f * fade);
        }
    }

    private static void spark(VertexConsumer vc, Matrix4f pose, Spark spark, Vec3 cam,
                               double now) {
        double age = now - spark.born;
        if (age < 0) {
            return;
        }
        // Age as a fraction of life; sparks at 1 or beyond are not drawn.
        float t = (float) (age / spark.life);
        if (t >= 1f) {
            return;
        }
        // The head slows as t grows: the scale falls from 1 to 0.65, so age 2 with a life of 4
        // gives 2 * 0.825 = 1.65 times v.
        Vec3 head = spark.at.m_82549_(spark.v.m_82490_(age * (1.0 - 0.35 * t)));
        // The tail trails the head by 0.9 ticks and stays at the start point during the first 0.9
        // ticks.
        Vec3 tail = spark.at.m_82549_(spark.v.m_82490_(Math.max(0.0, age - 0.9)
                * (1.0 - 0.35 * t)));
        Vector3f a = new Vector3f((float) (head.f_82479_ - cam.f_82479_), (float) (head.f_82480_ - cam.f_82480_),
                (float) (head.f_82481_ - cam.f_82481_));
        Vector3f b = new Vector3f((float) (tail.f_82479_ - cam.f_82479_), (float) (tail.f_82480_ - cam.f_82480_),
                (float) (tail.f_82481_ - cam.f_82481_));
        Vector3f eye = new Vector3f(a).negate().normalize();
        // Alpha fades linearly from 0.9 to 0 over the spark's life.
        line(vc, pose, b, a, eye, 0.012f, spark.ember ? EMBER : BONE, 0.9f * (1f - t));
    }

    /** A screen facing ribbon segment: width along the tangent's cross product with the view. */
    private static void line(VertexConsumer vc, Matrix4f pose, Vector3f from, Vector3f to,
                             Vector3f eye, float width, float[] color, float alpha) {
        if (alpha <= 0.01f) {
            return;
        }
        // side is perpendicular to both the line and the view, so the ribbon faces the camera.
        Vector3f tangent = new Vector3f(to).sub(from);
        Vector3f side = new Vector3f(tangent).cross(eye);
        // A line of zero length, or one that points straight at the camera, is skipped.
        if (side.lengthSquared() < 1.0e-8f) {
            return;
        }
        side.normalize().mul(width);

        // Transparent pointed ends, opaque and widest in the middle.
        Vector3f mid = new Vector3f(from).lerp(to, 0.5f);
        // Four vertices form one diamond-shaped quad, listed around its edge: the ends at alpha 0
        // and the middle sides at full alpha.
        vertex(vc, pose, from, color, 0f);
        vertex(vc, pose, new Vector3f(mid).add(side), color, alpha);
        vertex(vc, pose, to, color, 0f);
        vertex(vc, pose, new Vector3f(mid).sub(side), color, alpha);
    }

    private static void vertex(VertexConsumer vc, Matrix4f pose, Vector3f p, float[] color,
                               float alpha) {
        // Writes only position and colour, with alpha clamped to [0, 1].
        vc.m_252986_(pose, p.x, p.y, p.z)
                .m_85950_(color[0], color[1], color[2], Mth.m_14036_(alpha, 0f, 1f))
                .m_5752_();
    }

    /**
     * Only the dash sound is played.
     */
    static void dash(LivingEntity wielder) {
        sound(wielder, SoundEvents.f_12517_, 0.6f, 1.5f);
    }

    /** Effects for an impact packet from the server. */
    static void impact(GlaivePackets.Impact impact) {
        ClientLevel level = level();
        if (level == null) {
            return;
        }
        GlaiveClient.checkWorld();
        // Integer game time, the same base as strike and tick.
        double now = level.m_46467_();
        Vec3 at = new Vec3(impact.x(), impact.y(), impact.z());
        // Seeded from wielder id and tick, so sparks for one packet scatter reproducibly.
        Random rng = new Random(impact.wielderId() * 131L + (long) now);
        // FALL packets: result 1 is a landing and result 2 plays a different sound; any result
        // other than 1 releases the wielder's shards and carry state.
        if (impact.move() == GlaiveRules.Move.FALL.ordinal()) {
            if (level.m_6815_(impact.wielderId()) instanceof LivingEntity wielder) {
                if (impact.result() == 1) {
                    land(wielder, at, now, rng, impact.look());
                } else if (impact.result() == 2) {
                    sound(wielder, SoundEvents.f_12277_, 0.75f, 0.85f);
                }
            }
            if (impact.result() != 1) {
                letGo(impact.wielderId());
            }
            // Every target listed in a FALL packet gets a downward impact at a point from its box,
            // styled by look index 4.
            for (int id : impact.targets()) {
                if (level.m_6815_(id) instanceof LivingEntity target) {
                    GlaiveSlashFx.impact(target.m_20191_().m_82399_(), new Vector3f(0f, -1f, 0f), 1.0f, now,
                            GlaiveLook.unpack(impact.look(), 4));
                }
            }
        }
        // Move 101 leaves a small crater at the packet's position.
        if (impact.move() == 101) {
            SiegebreakerFx.crater(at, 1.75, 0.7);
        }
        // Move 100 marks a slash, in which each target gets a cut pointing away from the packet
        // position and three sparks.
        boolean slashed = impact.move() == 100;
        for (int id : impact.targets()) {
            if (level.m_6815_(id) instanceof LivingEntity target) {
                Vec3 hit = target.m_20182_().m_82520_(0.0, target.m_20206_() * 0.55, 0.0);
                if (slashed) {
                    Vec3 rel = hit.m_82546_(at);
                    // Falls back to the x direction when the target's hit point coincides with the
                    // packet position.
                    Vector3f dir = rel.m_82556_() < 0.0001
                            ? new Vector3f(1f, 0f, 0f)
                            : new Vector3f((float) rel.f_82479_, (float) rel.f_82480_, (float) rel.f_82481_)
                                    .normalize();
                    // Uses the same length formula as strike.
                    CUTS.add(new Cut(hit, dir, Math.max(0.9f, target.m_20205_() * 1.6f + 0.4f), now, false,
                            impact.fireAspect()));
                    for (int i = 0; i < 3; i++) {
                        SPARKS.add(new Spark(hit,
                                new Vec3(dir.x, dir.y, dir.z).m_82490_(0.4)
                                        .m_82520_(rng.nextGaussian() * 0.12, rng.nextGaussian() * 0.12,
                                                rng.nextGaussian() * 0.12), now, 4.5f, i == 0));
                    }
                }
                // Fire aspect adds 2 plus its level of slow, rising ember sparks; level 2 gives 4.
                if (impact.fireAspect() > 0) {
                    for (int i = 0; i < 2 + impact.fireAspect(); i++) {
                        SPARKS.add(new Spark(hit,
                                new Vec3(rng.nextGaussian() * 0.12, 0.1 + rng.nextDouble() * 0.15,
                                        rng.nextGaussian() * 0.12), now, 6f + rng.nextFloat() * 4f, true));
                    }
                }
            }
        }
    }

    /**
     * Null when no level is loaded.
     */
    static Entity entity(int id) {
        ClientLevel level = level();
        return level == null ? null : level.m_6815_(id);
    }

    /**
     * Static fields initialise in textual order, so these two, and SOLID, must come before
     * BUFFERS, whose map uses them.
     */
    private static final RenderType LIGHT = Types.light();
    private static final RenderType DARK = Types.dark();

    /** Ribbon render types: LIGHT writes to the bloom output, DARK draws with its own blend. */
    private static final class Types extends RenderType {
        /**
         * Subclass used only to reach RenderType's protected state fields from the factory methods
         * below.
         */
        private Types(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize,
                      boolean affectsCrumbling, boolean sortOnUpload, Runnable setup, Runnable clear) {
            super(name, format, mode, bufferSize, affectsCrumbling, sortOnUpload, setup, clear);
        }

        /**
         * Differs from dark only in its transparency state and the added Bloom output target.
         */
        static RenderType light() {
            return RenderType.m_173215_("fantasyweapons_glaive_light",
                    DefaultVertexFormat.f_85815_, VertexFormat.Mode.QUADS, 16384, false,
                    true,
                    RenderType.CompositeState.m_110628_()
                            .m_173292_(f_173104_)
                            .m_110685_(f_110136_)
                            .m_110661_(f_110110_)
                            .m_110675_(Bloom.output())
                            .m_110663_(f_110113_)
                            .m_110687_(f_110115_)
                            .m_110691_(false));
        }

        /**
         * Same buffer size, sorting and states as light, apart from its transparency state and the
         * lack of a Bloom output.
         */
        static RenderType dark() {
            return RenderType.m_173215_("fantasyweapons_glaive_dark",
                    DefaultVertexFormat.f_85815_, VertexFormat.Mode.QUADS, 16384, false,
                    true,
                    RenderType.CompositeState.m_110628_()
                            .m_173292_(f_173104_)
                            .m_110685_(f_110139_)
                            .m_110661_(f_110110_)
                            .m_110663_(f_110113_)
                            .m_110687_(f_110115_)
                            .m_110691_(false));
        }
    }
    /**
     * Block-atlas type for the shards, so any block or atlas sprite can texture a shard.
     */
    private static final RenderType SOLID = RenderType.m_110458_(
            InventoryMenu.f_39692_);
    /**
     * Own buffer source with one builder per type, so each handler draws only its own types; the
     * 256-byte builder serves any other type.
     */
    private static final MultiBufferSource.BufferSource BUFFERS =
            MultiBufferSource.m_109900_(
                    Map.of(
                            SOLID, new BufferBuilder(32768),
                            LIGHT, new BufferBuilder(16384),
                            DARK, new BufferBuilder(16384)),
                    new BufferBuilder(256));
}
