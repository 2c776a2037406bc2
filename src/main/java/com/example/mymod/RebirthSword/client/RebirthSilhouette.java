/*
 * Draws entity silhouettes by re-running the entity renderer through substitute buffer sources.
 * flash and ghost queue timed entries into two static, unsynchronized lists. draw, called per
 * frame, expires and renders those entries and hands ghosts to drawGhosts. reflections separately
 * walks RebirthClient.CASTS. Painted and the reflections lambda hand out Flat or Mirrored wrappers
 * for body-type render types and Void for everything else, so only bodies reach the SILHOUETTE
 * buffer, which is flushed after each pass.
 */
package com.example.mymod.RebirthSword.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Rebirth Sword silhouettes: entity-shaped color passes.
 * Real entity models are re-rendered through a MultiBufferSource that recolors
 * their vertices to a flat color (flashes, ghosts) or mirrors them over a water
 * surface (reflections).
 */
public final class RebirthSilhouette {
    private RebirthSilhouette() {}

    // ---------------- Death silhouette ----------------
    // Real mob rendered in a flat color, using the vanilla entity renderer so the
    // silhouette matches the mob's current pose.
    private record Flash(int entity, boolean dark, double at, float life) {}
    /**
     * Holds at most one entry per entity id, which flash enforces; entries leave when draw finds
     * them expired, when flash replaces them, or when the level changes.
     */
    private static final List<Flash> FLASHES = new ArrayList<>();
    /**
     * Holds the last level seen by flash, compared by reference. A different level clears both
     * lists so ids from the old level are not drawn. Only flash checks it, so ghosts queued after
     * a change survive until the next flash call.
     */
    private static Object level;

    private record Ghost(int entity, Vec3 at, float yaw, double start, float life, float strength) {}
    /**
     * ghost caps this list at 24 entries and drops the oldest first.
     */
    private static final List<Ghost> GHOSTS = new ArrayList<>();

    /**
     * A request within 10.0 of an existing entry for the same id is ignored: an entry at 100
     * blocks a request at 105, while a request at 112 replaces it. A request earlier than the
     * stored one gives a negative difference and is also ignored.
     */
    public static void flash(int entityId, boolean dark, double at, float life) {
        ClientLevel current = Minecraft.m_91087_().f_91073_;
        if (current != level) {
            level = current;
            FLASHES.clear();
            GHOSTS.clear();
        }
        for (Flash existing : FLASHES) {
            if (existing.entity == entityId && at - existing.at < 10.0) return;
        }
        // Replacing instead of appending keeps a single entry per id.
        FLASHES.removeIf(flash -> flash.entity == entityId);
        FLASHES.add(new Flash(entityId, dark, at, life));
    }

    /** Queues a world-anchored ghost of the entity's model; keeps at most 24. */
    public static void ghost(int entityId, Vec3 at, float yaw, double start, float life, float strength) {
        GHOSTS.add(new Ghost(entityId, at, yaw, start, life, strength));
        // Removing index 0 drops the oldest entry, so the 25th add leaves 24.
        if (GHOSTS.size() > 24) GHOSTS.remove(0);
    }

    /**
     * Renders every live flash, then every live ghost, then flushes SILHOUETTE once. When the
     * level is null or nothing is queued it returns before touching the dispatcher, so no entries
     * expire on such frames.
     */
    static void draw(PoseStack stack, MultiBufferSource.BufferSource source, Vec3 camera,
                     double gameTime, float partialTick) {
        Minecraft minecraft = Minecraft.m_91087_();
        boolean pending = !FLASHES.isEmpty() || !GHOSTS.isEmpty();
        if (minecraft.f_91073_ == null || !pending) {
            return;
        }
        EntityRenderDispatcher dispatcher = minecraft.m_91290_();
        dispatcher.m_114468_(false); // no shadows while drawing silhouettes
        // The finally restores the dispatcher flag even if a flash or ghost pass throws.
        try {
            Iterator<Flash> iterator = FLASHES.iterator();
            while (iterator.hasNext()) {
                Flash flash = iterator.next();
                double age = gameTime - flash.at;
                // Expired entries are removed during the walk through the iterator, which avoids a
                // concurrent modification error.
                if (age > flash.life) {
                    iterator.remove();
                    continue;
                }
                if (age < 0.0) continue; // scheduled for the future: not alive yet
                var entity = minecraft.f_91073_.m_6815_(flash.entity);
                // Missing entities and those for which m_20145_ is true are skipped this frame but
                // stay queued until they expire.
                if (entity == null || entity.m_20145_()) continue;
                if (entity == minecraft.m_91288_() && minecraft.f_91066_.m_92176_().m_90612_()) continue;
                float t = (float) (age / flash.life);
                // Dark flashes hold 0.6 for the first fifth of their life, then fall linearly, so
                // t = 0.6 gives 0.6 * (1 - 0.4 / 0.8) = 0.3. Light flashes fall quadratically from
                // 0.38, so t = 0.5 gives 0.095.
                float alpha = flash.dark
                    ? (t < 0.2f ? 0.6f : 0.6f * (1.0f - (t - 0.2f) / 0.8f))
                    : (float) Math.pow(1.0f - t, 2.0) * 0.38f;
                float shade = flash.dark ? 0.02f : 1.0f; // dark flashes are near-black, others white
                // Each coordinate is computed from partialTick and two entity values, then made
                // camera-relative by subtracting the camera's component.
                double x = Mth.m_14139_(partialTick, entity.f_19790_, entity.m_20185_()) - camera.f_82479_;
                double y = Mth.m_14139_(partialTick, entity.f_19791_, entity.m_20186_()) - camera.f_82480_;
                double z = Mth.m_14139_(partialTick, entity.f_19792_, entity.m_20189_()) - camera.f_82481_;
                float yaw = Mth.m_14179_(partialTick, entity.f_19859_, entity.m_146908_());
                // A new Painted is built per entity so each one carries its own color and alpha,
                // but all of them write into the same SILHOUETTE consumer.
                MultiBufferSource painted = new Painted(source.m_6299_(RebirthFx.Types.SILHOUETTE),
                    shade, shade, shade, alpha);
                try {
                    dispatcher.m_114384_(entity, x, y, z, yaw, partialTick, stack, painted, 15728880);
                } catch (RuntimeException ignored) {
                    // entity that will not render: skip it this frame
                }
            }
            // Ghosts are drawn inside the same try so the flag is restored after them too.
            // drawGhosts flushes per ghost, and the flush below covers the flashes.
            drawGhosts(minecraft, dispatcher, stack, source, camera, gameTime, partialTick);
        } finally {
            dispatcher.m_114468_(true);
        }
        source.m_109912_(RebirthFx.Types.SILHOUETTE);
    }

    /**
     * Mirror reflections: living bodies near a cast's water surface are drawn again,
     * flipped over the surface plane and tinted pale, fading towards the edge of the water.
     */
    static void reflections(PoseStack stack, MultiBufferSource.BufferSource source, Vec3 camera,
                            double gameTime, float partialTick, RebirthClient.Cast skip) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ == null || RebirthClient.CASTS.isEmpty()) return;
        EntityRenderDispatcher dispatcher = minecraft.m_91290_();
        // The pose is captured once, before any entity renders, and shared by every Mirrored. Its
        // inverse lets Mirrored undo the pose per vertex before mirroring.
        Matrix4f model = new Matrix4f(stack.m_85850_().m_252922_());
        Matrix4f modelInverse = new Matrix4f(model).invert();
        boolean drew = false;
        dispatcher.m_114468_(false);
        try {
            for (RebirthClient.Cast cast : RebirthClient.CASTS.values()) {
                // skip lets the caller exclude one cast; casts not showing at gameTime are passed
                // over as well.
                if (!cast.showing(gameTime) || cast == skip) continue;
                float alpha = RebirthFx.waterAlpha(cast, gameTime);
                double reach = RebirthFx.waterReach(cast, gameTime);
                double surface = RebirthFx.waterLevel(cast) - camera.f_82480_;
                // surface is the water level relative to the camera. surface > -0.3 therefore
                // skips casts whose water is above the camera or less than 0.3 below it.
                if (alpha <= 0.05f || reach < 1.0 || surface > -0.3) continue;
                if (cast.origin.m_82557_(camera) > 4096.0) continue;
                AABB area = new AABB(cast.origin, cast.origin).m_82377_(reach, 4.0, reach);
                // Only living entities for which m_20145_ is false are gathered.
                List<Entity> bodies = minecraft.f_91073_.m_6249_(null, area,
                    entity -> entity instanceof LivingEntity && !entity.m_20145_());
                // The budget is decremented before the skip checks below. At most 24 bodies per
                // cast are considered, and that count includes bodies that are later skipped.
                int budget = 24;
                for (Entity entity : bodies) {
                    if (budget-- <= 0) break;
                    if (entity == minecraft.m_91288_() && minecraft.f_91066_.m_92176_().m_90612_()) continue;
                    double dx = entity.m_20185_() - cast.origin.f_82479_;
                    double dz = entity.m_20189_() - cast.origin.f_82481_;
                    // frac is the horizontal distance over reach, with the divisor held at 1.0 or
                    // more. A frac above 0.97 counts as past the water edge.
                    double frac = Math.sqrt(dx * dx + dz * dz) / Math.max(1.0, reach);
                    if (frac > 0.97) continue;
                    if (entity.m_20186_() < cast.origin.f_82480_ - 0.6
                        || entity.m_20186_() > cast.origin.f_82480_ + 1.5) continue; // outside the vertical band
                    // Fade is full inside three quarters of the radius and linear beyond that:
                    // with alpha 1, frac 0.5 gives 0.14, while frac 0.9 gives 0.14 * 0.4 = 0.056.
                    float fade = alpha * 0.14f * (float) Math.min(1.0, (1.0 - frac) * 4.0);
                    double x = Mth.m_14139_(partialTick, entity.f_19790_, entity.m_20185_()) - camera.f_82479_;
                    double y = Mth.m_14139_(partialTick, entity.f_19791_, entity.m_20186_()) - camera.f_82480_;
                    double z = Mth.m_14139_(partialTick, entity.f_19792_, entity.m_20189_()) - camera.f_82481_;
                    float yaw = Mth.m_14179_(partialTick, entity.f_19859_, entity.m_146908_());
                    VertexConsumer inner = source.m_6299_(RebirthFx.Types.SILHOUETTE);
                    // Applies the same render-type filter as Painted, but wraps inner in a fresh
                    // Mirrored that carries this body's fade and the shared pose.
                    MultiBufferSource mirrored = type -> {
                        String name = type.toString();
                        boolean skin = name.startsWith("RenderType[entity_") || name.startsWith("RenderType[armor_cutout")
                            || name.startsWith("RenderType[item_entity");
                        return (skin && !name.contains("shadow") && !name.contains("glint"))
                            ? new Mirrored(inner, model, modelInverse, surface, fade)
                            : Void.INSTANCE;
                    };
                    try {
                        dispatcher.m_114384_(entity, x, y, z, yaw, partialTick, stack, mirrored, 15728880);
                        // drew gates the flush, so nothing is flushed when no body qualified or
                        // every render threw.
                        drew = true;
                    } catch (RuntimeException ignored) {
                        // model will not mirror cleanly this frame
                    }
                }
            }
        } finally {
            dispatcher.m_114468_(true);
        }
        if (drew) {
            source.m_109912_(RebirthFx.Types.SILHOUETTE);
        }
    }

    /** Maps each vertex back through the inverse pose, mirrors it over the water surface
     *  (falling back to a point on the surface), re-applies the pose and emits it tinted. */
    private static final class Mirrored implements VertexConsumer {
        private final VertexConsumer target;
        private final Matrix4f level; // pose matrix
        private final Matrix4f back;  // inverse pose matrix
        /**
         * Camera-relative water height, passed to RebirthFx.mirrored as the plane height.
         */
        private final double surface;
        /**
         * One alpha for every vertex, paired with a fixed pale tint in put.
         */
        private final float alpha;
        /**
         * Holds the position from m_5483_ until m_5752_ emits it.
         */
        private double x, y, z;

        Mirrored(VertexConsumer target, Matrix4f level, Matrix4f back, double surface, float alpha) {
            this.target = target;
            this.level = level;
            this.back = back;
            this.surface = surface;
            this.alpha = alpha;
        }

        /**
         * Takes the posed vertex back to the frame the pose was applied to, mirrors it there, then
         * re-applies the pose. When RebirthFx.mirrored returns null the vertex is pinned at the
         * surface height and still emitted, so every primitive keeps its full vertex count.
         */
        private void put(double nx, double ny, double nz) {
            Vector3f inLevel = back.transformPosition(new Vector3f(
                (float) nx, (float) ny, (float) nz));
            Vec3 flipped = RebirthFx.mirrored(new Vec3(inLevel.x, inLevel.y, inLevel.z), surface);
            if (flipped == null) flipped = new Vec3(inLevel.x, surface, inLevel.z);
            Vector3f onWorkingYPlane = level.transformPosition(new Vector3f(
                (float) flipped.f_82479_, (float) flipped.f_82480_, (float) flipped.f_82481_));
            // Only the position and a fixed tint reach target; texture, overlay, light and normal
            // data are dropped.
            target.m_5483_(onWorkingYPlane.x, onWorkingYPlane.y, onWorkingYPlane.z)
                .m_85950_(0.72f, 0.72f, 0.78f, alpha).m_5752_();
        }

        @Override public VertexConsumer m_5483_(double a, double b, double c) { x = a; y = b; z = c; return this; }
        /**
         * Calls carrying color, uv or normal arguments are accepted and ignored, so the renderer
         * can chain them freely.
         */
        @Override public VertexConsumer m_6122_(int r, int g, int b, int a) { return this; }
        @Override public VertexConsumer m_7421_(float u, float v) { return this; }
        @Override public VertexConsumer m_7122_(int u, int v) { return this; }
        @Override public VertexConsumer m_7120_(int u, int v) { return this; }
        @Override public VertexConsumer m_5601_(float nx, float ny, float nz) { return this; }
        @Override public void m_5752_() { put(x, y, z); }
        /**
         * The fourteen-argument call emits straight away from its own position arguments and
         * bypasses the stored fields.
         */
        public void m_5954_(float px, float py, float pz, float red, float green, float blue, float alphaIn,
                            float u, float v, int overlay, int light, float nx, float ny, float nz) {
            put(px, py, pz);
        }
        @Override public void m_7404_(int r, int g, int b, int a) { }
        @Override public void m_141991_() { }
    }

    /**
     * Ghost samples at a fixed spot: an enlarged red rim (only for strong ghosts),
     * then a near-black body, both with the entity posed at the ghost's yaw.
     */
    private static void drawGhosts(Minecraft minecraft, EntityRenderDispatcher dispatcher,
            PoseStack stack, MultiBufferSource.BufferSource source,
            Vec3 camera, double gameTime, float partialTick) {
        Iterator<Ghost> iterator = GHOSTS.iterator();
        while (iterator.hasNext()) {
            Ghost ghost = iterator.next();
            double age = gameTime - ghost.start;
            if (age > ghost.life) {
                iterator.remove();
                continue;
            }
            // Future ghosts and frames with no level are skipped, but the ghost stays queued.
            if (age < 0.0 || minecraft.f_91073_ == null) continue;
            var entity = minecraft.f_91073_.m_6815_(ghost.entity);
            // A missing or non-living entity skips the draw, and the ghost still ages out later.
            if (!(entity instanceof LivingEntity living)) continue;
            float t = (float) (age / ghost.life);
            // Full strength holds until 35% of the ghost's life, then falls linearly. With
            // strength 0.8 and t = 0.675, alpha is 0.5 * 0.8 = 0.4.
            float alpha = (t < 0.35f ? 1.0f : 1.0f - (t - 0.35f) / 0.65f) * ghost.strength;
            // drifts backwards along its yaw as it ages
            float yaw = ghost.yaw;
            // Drift grows linearly with age: age 20 gives a lag of 0.7 along the yaw-derived
            // offsets below.
            double lag = age * 0.035;
            double x = ghost.at.f_82479_ - Mth.m_14031_(yaw * 0.017453292f) * lag - camera.f_82479_;
            double y = ghost.at.f_82480_ - camera.f_82480_;
            double z = ghost.at.f_82481_ + Mth.m_14089_(yaw * 0.017453292f) * lag - camera.f_82481_;
            // Saves eight rotation values in a fixed order. The finally block restores them index
            // by index, so any change to this list must be matched there.
            float[] saved = {
                living.f_20883_, living.f_20884_, living.f_20885_, living.f_20886_,
                living.m_146908_(), living.f_19859_, living.m_146909_(), living.f_19860_
            };
            // The live entity is posed at the ghost's yaw, with m_146926_ and f_19860_ set to 0,
            // only for the two render passes.
            living.f_20884_ = yaw; living.f_20883_ = yaw; living.f_20886_ = yaw; living.f_20885_ = yaw;
            living.m_146922_(yaw); living.f_19859_ = yaw; living.m_146926_(0f); living.f_19860_ = 0f;
            try {
                // pass 1: red body scaled up around its middle; pass 2: near-black body at normal size
                double pivotY = living.m_20206_() * 0.5;
                // The push and pop confine the scale to the rim pass, and the pop runs even if the
                // render throws.
                stack.m_85836_();
                try {
                    stack.m_85837_(x, y + pivotY, z);
                    // Translating, scaling and translating back scales the model about (x, y +
                    // pivotY, z), so the rim grows outward from the middle rather than from the
                    // feet.
                    stack.m_85841_(1.07f, 1.04f, 1.07f);
                    stack.m_85837_(-x, -(y + pivotY), -z);
                    dispatcher.m_114384_(entity, x, y, z, yaw, partialTick, stack,
                        new Painted(source.m_6299_(RebirthFx.Types.SILHOUETTE), 0.84f, 0.05f, 0.12f, 0.9f * alpha * (ghost.strength >= 0.9f ? 1 : 0)), 15728880);
                } finally {
                    stack.m_85849_();
                }
                // Flushing here submits the rim before the body pass is queued, so the two passes
                // are not merged into one batch.
                source.m_109912_(RebirthFx.Types.SILHOUETTE);
                dispatcher.m_114384_(entity, x, y, z, yaw, partialTick, stack,
                    new Painted(source.m_6299_(RebirthFx.Types.SILHOUETTE), 0.02f, 0.02f, 0.025f, 0.94f * alpha), 15728880);
                source.m_109912_(RebirthFx.Types.SILHOUETTE);
            } catch (RuntimeException ignored) {
                // model refused this pose; skip the ghost
            } finally {
                // Restores the values captured in saved, even after an exception, so the entity's
                // own rendering is not left at the ghost's pose.
                living.f_20883_ = saved[0]; living.f_20884_ = saved[1]; living.f_20885_ = saved[2]; living.f_20886_ = saved[3];
                living.m_146922_(saved[4]); living.f_19859_ = saved[5]; living.m_146926_(saved[6]); living.f_19860_ = saved[7];
            }
        }
    }

    /**
     * Yields buffers only for skin-type render types (the mob body), recolored to a
     * flat color. Other types (shadows, glint, everything else) get a Void consumer
     * so they vanish.
     */
    private record Painted(VertexConsumer target, float r, float g, float b, float a) implements MultiBufferSource {
        @Override
        public VertexConsumer m_6299_(RenderType type) {
            // Render types are classified by their toString text. Types not starting with one of
            // the three prefixes, or containing shadow or glint, get Void.
            String name = type.toString();
            boolean skin = name.startsWith("RenderType[entity_") || name.startsWith("RenderType[armor_cutout")
                || name.startsWith("RenderType[item_entity");
            if (!skin || name.contains("shadow") || name.contains("glint")) {
                return Void.INSTANCE;
            }
            // A new Flat is created per request, and every one shares target.
            return new Flat(target, r, g, b, a);
        }
    }

    /** Recolors every vertex: drops texture/overlay/light/normal info for flat color. */
    private static final class Flat implements VertexConsumer {
        private final VertexConsumer target;
        private final float r, g, b, a;
        /**
         * Holds the position from m_5483_ until m_5752_ emits it.
         */
        private double x, y, z;
        Flat(VertexConsumer target, float r, float g, float b, float a) {
            this.target = target; this.r = r; this.g = g; this.b = b; this.a = a;
        }
        @Override public VertexConsumer m_5483_(double px, double py, double pz) {
            x = px; y = py; z = pz;
            return this;
        }
        @Override public VertexConsumer m_6122_(int r, int g, int b, int a) { return this; }
        @Override public VertexConsumer m_7421_(float u, float v) { return this; }
        @Override public VertexConsumer m_7122_(int u, int v) { return this; }
        @Override public VertexConsumer m_7120_(int u, int v) { return this; }
        @Override public VertexConsumer m_5601_(float nx, float ny, float nz) { return this; }
        /**
         * Emits the stored position with the fixed color and discards everything set between
         * m_5483_ and m_5752_.
         */
        @Override public void m_5752_() { target.m_5483_(x, y, z).m_85950_(r, g, b, a).m_5752_(); }
        /**
         * Used for single-call vertices; it takes its position from the arguments and ignores the
         * stored fields.
         */
        public void m_5954_(float px, float py, float pz, float red, float green, float blue, float alpha,
                            float u, float v, int overlay, int light, float nx, float ny, float nz) {
            // send position + color only
            target.m_5483_(px, py, pz).m_85950_(r, g, b, a).m_5752_();
        }
        @Override public void m_7404_(int r, int g, int b, int a) { }
        @Override public void m_141991_() { }
    }

    /** Swallows everything: used to silence render types that should not draw. */
    private static final class Void implements VertexConsumer {
        /**
         * Void holds no state, so one shared instance serves every filtered render type.
         */
        static final Void INSTANCE = new Void();
        @Override public VertexConsumer m_5483_(double x, double y, double z) { return this; }
        @Override public VertexConsumer m_6122_(int r, int g, int b, int a) { return this; }
        @Override public VertexConsumer m_7421_(float u, float v) { return this; }
        @Override public VertexConsumer m_7122_(int u, int v) { return this; }
        @Override public VertexConsumer m_7120_(int u, int v) { return this; }
        @Override public VertexConsumer m_5601_(float x, float y, float z) { return this; }
        @Override public void m_5752_() { }
        @Override public void m_7404_(int r, int g, int b, int a) { }
        @Override public void m_141991_() { }
    }

}
