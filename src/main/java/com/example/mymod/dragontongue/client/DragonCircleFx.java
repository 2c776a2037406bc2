/*
 * Keeps client-side lists of ink circles, ground cracks and entity-borne order rings, and draws
 * them each frame as screen-facing ribbon quads. Callers such as uttering, spoken, ordered, place,
 * endAt and borne add or change entries. render runs only at the AFTER_WEATHER stage; it ages each
 * entry by game time plus partial tick, drops expired or orphaned ones, and strokes the rest
 * through one private buffer that it flushes at the end. The static resonanceNow must be set (via
 * speaker) before any Circle is built, because each Circle copies it when constructed. The last*
 * fields let consecutive stroke calls join their segment ends.
 */
package com.example.mymod.dragontongue.client;

import com.example.mymod.client.LevelStageMatrix;
import com.example.mymod.client.ShaderCompat;
import com.example.mymod.dragontongue.DragonGlyphs;
import com.example.mymod.dragontongue.DragonOrder;
import com.example.mymod.dragontongue.DragonSentence;
import com.example.mymod.dragontongue.DragonWord;
import com.example.mymod.dragontongue.remains.DragonRemains;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

/**
 * Client-side drawing of the dragon tongue's ink circles, the cracks it
 * splits into the ground, and the rings borne by entities under an order.
 * Every line is an ember edge pass followed by a black body pass.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
public final class DragonCircleFx {
    static {
        // Hands onRender to ShaderCompat so it can be replayed in a later pass; render still
        // checks ShaderCompat.skipStage to decide whether a given call should draw.
        ShaderCompat.replayInLatePass(DragonCircleFx::onRender);
    }

    /**
     * The single render type used for every quad here, both the glow and the black body; both
     * passes differ only in the colour and alpha of their vertices.
     */
    private static final RenderType INK = Types.ink();

    /**
     * A private buffer source with a 64 KiB builder set aside for INK and a small fallback
     * builder; render ends the INK batch itself, so this drawing does not depend on when the
     * shared buffers are flushed.
     */
    private static final MultiBufferSource.BufferSource BUFFERS =
        MultiBufferSource.m_109900_(Map.of(INK, new BufferBuilder(1 << 16)), new BufferBuilder(1 << 8));

    /** Colour of a stroke's body. */
    private static final float[] BLACK = {0.030F, 0.016F, 0.020F};

    /** Edge glow colours, blended from EMBER to HOT by the ink's heat. */
    private static final float[] EMBER = {0.66F, 0.14F, 0.09F};
    private static final float[] HOT = {1.0F, 0.42F, 0.18F};

    /**
     * Transient and lasting circles; render removes each one once its write, hold and fade time
     * has passed or its followed entity is removed.
     */
    private static final List<Circle> CIRCLES = new ArrayList<>();
    /**
     * Cracks age like circles, with a fixed 5-tick opening and 10-tick fade around their own hold.
     */
    private static final List<Crack> CRACKS = new ArrayList<>();
    /** Orders borne by each entity, keyed by entity id. */
    private static final Map<Integer, DragonOrder[]> BORNE = new HashMap<>();

    /**
     * Unit axes; the pair X, Z spans a horizontal plane whose normal X×Z points straight down (0,
     * -1, 0).
     */
    private static final Vec3 X = new Vec3(1, 0, 0);
    private static final Vec3 Z = new Vec3(0, 0, 1);

    /**
     * Subclasses RenderType so that ink() can reach RenderType's protected state constants; the
     * private constructor is not called in this class.
     */
    private static final class Types extends RenderType {
        private Types(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize,
                      boolean affectsCrumbling, boolean sortOnUpload, Runnable setup, Runnable clear) {
            super(name, format, mode, bufferSize, affectsCrumbling, sortOnUpload, setup, clear);
        }

        /**
         * Builds a quad render type in the position-colour vertex format with a 64 KiB buffer; the
         * final false in the composite state means the type is not drawn as an outline.
         */
        static RenderType ink() {
            return RenderType.m_173215_("dragon_tongue_ink", DefaultVertexFormat.f_85815_,
                VertexFormat.Mode.QUADS, 1 << 16, false, false,
                RenderType.CompositeState.m_110628_()
                    .m_173292_(RenderType.f_173104_)
                    .m_110685_(RenderType.f_110139_)
                    .m_110661_(RenderType.f_110110_)
                    .m_110663_(RenderType.f_110113_)
                    .m_110687_(RenderType.f_110115_)
                    .m_110691_(false));
        }
    }

    /** Resonance of the current speaker; every new circle takes it when built. */
    private static int resonanceNow;

    /**
     * Sets the resonance that the next Circles will copy: the speaker's worn remains count when it
     * is living, and 0 for null or non-living entities.
     */
    private static void speaker(@Nullable Entity spoke) {
        resonanceNow = spoke instanceof LivingEntity living ? DragonRemains.worn(living) : 0;
    }

    private DragonCircleFx() {
    }

    /**
     * Drops every circle, crack and borne ring, and also clears DragonCommandFx, so callers get a
     * full reset of this client-side effect state with one call.
     */
    static void clear() {
        CIRCLES.clear();
        CRACKS.clear();
        BORNE.clear();
        DragonCommandFx.clear();
    }

    /** Replaces the orders shown on an entity; no known orders removes its entry. */
    static void borne(int entityId, int[] orders) {
        // Unknown ids are skipped, so a list with only unrecognised ids removes the entity's rings
        // just as an empty list does.
        List<DragonOrder> found = new ArrayList<>();
        for (int id : orders) {
            DragonOrder order = DragonOrder.byId(id);
            if (order != null) {
                found.add(order);
            }
        }
        if (found.isEmpty()) {
            BORNE.remove(entityId);
        } else {
            BORNE.put(entityId, found.toArray(new DragonOrder[0]));
        }
    }

    /** Radius in blocks of an order's ring. */
    private static double reach(DragonOrder order) {
        // COMERS is tested first, so any order whose object is COMERS gets 3.5 blocks even if it
        // is one of the ALL_ orders. For example ALL_FALL gives 8, ALL_HUSH 6, ALL_BURN 4, and
        // every other order 3.
        return order.object == DragonWord.COMERS ? 3.5
            : order == DragonOrder.ALL_FALL ? 8.0
            : order == DragonOrder.ALL_HUSH ? 6.0
            : order == DragonOrder.ALL_BURN ? 4.0 : 3.0;
    }

    /** A horizontal circle lying just above the given point. */
    private static Circle flat(Vec3 centre, double radius, long now, int hold,
                               DragonWord object, @Nullable DragonWord command,
                               @Nullable Entity follow) {
        // Lifts the centre by 0.05 so the ring sits over the surface rather than in it. It takes a
        // 5-tick write and a 10-tick fade, in the ground plane spanned by X and Z.
        return new Circle(centre.m_82520_(0, 0.05, 0), X, Z, radius, now, 5, hold, 10,
            object, command, false, follow);
    }

    /** Whether the entity is the local player seen in first person. */
    private static boolean ownEyes(Entity speaker) {
        // True only when the entity is the local player, the camera is in first person, and the
        // camera entity is that player, so a spectated entity still shows its circles.
        Minecraft mc = Minecraft.m_91087_();
        return speaker == mc.f_91074_
            && mc.f_91066_.m_92176_() == CameraType.FIRST_PERSON
            && mc.m_91288_() == mc.f_91074_;
    }

    /**
     * A circle hanging before the speaker's chest, facing along its look and
     * following it. Not shown to the local player in first person.
     */
    private static void held(Entity speaker, DragonWord object, @Nullable DragonWord command,
                             @Nullable DragonWord manner, boolean broken, int hold, long now) {
        // The chest circle would sit inside the first-person view, so it is skipped entirely for
        // the local player.
        if (ownEyes(speaker)) {
            return;
        }
        // Must run before the Circle is built below, since the circle copies resonanceNow in its
        // field initialiser.
        speaker(speaker);
        Vec3 look = speaker.m_20154_();
        // A horizontal vector at right angles to the look direction. For look (0, 0, 1) this gives
        // side (-1, 0, 0).
        Vec3 side = new Vec3(-look.f_82481_, 0, look.f_82479_);
        // Looking straight up or down leaves side near zero length, which could not be normalised,
        // so X is used instead.
        if (side.m_82556_() < 1.0e-4) {
            side = X;
        }
        side = side.m_82541_();
        // side × look gives the circle's in-plane up direction. For look (0, 0, 1) and side (-1,
        // 0, 0) it yields (0, 1, 0), so the circle stands upright facing along the look.
        Vec3 rise = side.m_82537_(look).m_82541_();
        // A manner adds rings outside the word rings (up to 1.22 of the radius), so the circle is
        // drawn larger to give them room.
        double radius = manner == null ? 0.62 : 0.80;
        // Placed 1.05 blocks out along the look from the eyes and 0.12 lower, roughly before the
        // chest.
        Vec3 centre = speaker.m_146892_().m_82549_(look.m_82490_(1.05)).m_82520_(0, -0.12, 0);
        // Broken circles write in 5 ticks instead of 8, and all held circles write in 3 ticks.
        // Following the speaker keeps the circle's offset from the speaker's position fixed.
        Circle circle = new Circle(centre, side, rise, radius, now, 3,
            hold, broken ? 5 : 8, object, command, broken, speaker);
        circle.manner = manner;
        CIRCLES.add(circle);
    }

    /** The circle shown while a word is still being spoken. */
    static void uttering(Entity speaker, DragonWord object, DragonWord command,
                         @Nullable DragonWord manner, long now) {
        // Holds for 14 ticks, and is never broken; repeated calls while speaking each add a new
        // circle.
        held(speaker, object, command, manner, false, 14, now);
    }

    /** The circles of an order being carried out, placed by the order's kind. */
    static void ordered(Entity speaker, DragonOrder order, Entity target, Vec3 at, long now) {
        speaker(speaker);
        DragonWord object = order.object;
        DragonWord command = order.command;
        List<Circle> fresh = new ArrayList<>();
        switch (order.kind) {
            // BEARER rings follow the target, with radius half its bounding-box width plus 1.2;
            // for example a 0.6-wide mob gets 1.5.
            case BEARER -> fresh.add(flat(target.m_20182_(),
                target.m_20205_() * 0.5 + 1.2, now, 40, object, command, target));
            // AURA rings follow the speaker for 50 ticks at the order's reach.
            case AURA -> fresh.add(flat(speaker.m_20182_(), reach(order),
                now, 50, object, command, speaker));
            case PLACE -> {
                // EARTH_REND adds a short unfollowed 1.5-block ring at the speaker's feet, in
                // addition to the crack that place lays.
                if (order == DragonOrder.EARTH_REND) {
                    fresh.add(flat(speaker.m_20182_(), 1.5, now, 30, object, command, null));
                }
                // Passes the speaker's position as place's crack start and the target point as its
                // gaze. Its return value is ignored, so a duplicate placement simply adds nothing.
                place(order, speaker.m_20182_(), at, now);
            }
            // Any other kind gets one large 9-block circle 14 blocks above the speaker, with a
            // 10-tick write, 60-tick hold and 20-tick fade.
            default -> fresh.add(new Circle(speaker.m_20182_().m_82520_(0, 14, 0), X, Z, 9,
                now, 10, 60, 20, object, command, false, null));
        }
        // Setting LASTING makes written draw the manner arcs and LASTING script; tally stays 0, so
        // no countdown marks are shown.
        for (Circle circle : fresh) {
            circle.manner = DragonWord.LASTING;
        }
        CIRCLES.addAll(fresh);
    }

    /**
     * Lays the lasting circles of a placed order at its target point, or a
     * lasting crack for EARTH_REND. Returns false for other kinds of order, or
     * when the same mark already lies there.
     */
    static boolean place(DragonOrder order, Vec3 at, Vec3 gaze, long now) {
        if (order.kind != DragonOrder.Kind.PLACE) {
            return false;
        }
        // The marks are laid 0.05 above the gaze point. For cracks this lifted point is also what
        // the duplicate test compares against.
        Vec3 point = gaze.m_82520_(0, 0.05, 0);
        if (order == DragonOrder.EARTH_REND) {
            for (Crack stroke : CRACKS) {
                // A hold of at least 1200 ticks marks a lasting mark; transient cracks use 26. The
                // check is a 3D squared distance under 2.5, which means within about 1.58 blocks
                // of the end point.
                if (stroke.hold >= 1200 && stroke.to.m_82557_(point) < 2.5) {
                    return false;
                }
            }
            // The crack runs from the given start to the lifted point and holds for 12000 ticks.
            CRACKS.add(new Crack(at.m_82520_(0, 0.05, 0), point, now, 12000));
            return true;
        }
        for (Circle held : CIRCLES) {
            // Only unfollowed lasting circles with the same command and object count as
            // duplicates, so a different order may still be placed on the same spot.
            if (held.follow == null && held.hold >= 1200
                    && held.command == order.command && held.object == order.object) {
                // Horizontal squared distance only, so a SKY circle 13 blocks overhead still
                // matches a gaze directly below it.
                double d2 = (held.center.f_82479_ - gaze.f_82479_) * (held.center.f_82479_ - gaze.f_82479_)
                    + (held.center.f_82481_ - gaze.f_82481_) * (held.center.f_82481_ - gaze.f_82481_);
                if (d2 < 2.5) {
                    return false;
                }
            }
        }
        DragonWord object = order.object;
        DragonWord command = order.command;
        List<Circle> fresh = new ArrayList<>();
        if (object == DragonWord.SKY) {
            // A ground ring and a wide one high overhead.
            fresh.add(flat(gaze, order == DragonOrder.SKY_BURN ? 7.0 : 5.0,
                now, 12000, object, command, null));
            // The overhead circle has a 10-block radius, 13 blocks above the target, with an
            // 8-tick write and a 12-tick fade.
            fresh.add(new Circle(gaze.m_82520_(0, 13, 0), X, Z, 10, now, 8,
                12000, 12, object, command, false, null));
        } else {
            fresh.add(flat(gaze, 3.0, now, 12000, object, command, null));
        }
        for (Circle circle : fresh) {
            circle.manner = DragonWord.LASTING;
        }
        CIRCLES.addAll(fresh);
        return true;
    }

    /** Ends the lasting circles and cracks lying near a point, letting them fade out. */
    static void endAt(Vec3 gaze, long now) {
        for (Circle circle : CIRCLES) {
            if (circle.follow == null && circle.hold >= 1200) {
                double d2 = (circle.center.f_82479_ - gaze.f_82479_) * (circle.center.f_82479_ - gaze.f_82479_)
                    + (circle.center.f_82481_ - gaze.f_82481_) * (circle.center.f_82481_ - gaze.f_82481_);
                if (d2 < 2.5) {
                    // Sets hold so that write plus hold equals the current age, so the fade starts
                    // now and the circle disappears fade ticks later. For example, with start 100,
                    // write 5 and now 400, the new hold is 295. It is clamped at 0 for circles
                    // still being written.
                    circle.hold = (int) Math.max(0, now - circle.start - circle.write);
                }
            }
        }
        // Crack is an immutable record, so a matching crack is replaced by a copy whose hold ends
        // now (5 is its fixed write time). It then fades over 10 ticks and render removes it.
        CRACKS.replaceAll(stroke -> stroke.hold >= 1200
            && stroke.to.m_82557_(gaze.m_82520_(0, 0.05, 0)) < 2.5
            ? new Crack(stroke.from, stroke.to, stroke.start,
            (int) Math.max(0, now - stroke.start - 5)) : stroke);
    }

    /**
     * The circles of a finished word. Modes 1 and 2 leave a broken circle
     * before the speaker; mode 0 with a sentence lays the word's circles.
     */
    static void spoken(Entity speaker, DragonWord object, DragonWord command,
                       @Nullable DragonWord manner, @Nullable DragonSentence sentence,
                       int mode, Vec3 locus, float radius, int weave, long now) {
        // Modes 1 and 2 are the broken outcomes; any other nonzero mode only returns after the
        // optional held circle.
        boolean fault = mode == 1 || mode == 2;
        // True for the local player in first person; the COMERS ring below then goes to the feet,
        // since held circles are not shown to that player.
        boolean held = ownEyes(speaker);

        // Mode 2 shows the broken circle without its command.
        if (manner == null || fault) {
            // Broken circles last only 2 ticks and keep their manner, while a clean word without a
            // manner shows its held circle for 9 ticks. Clean words with a manner skip the held
            // circle.
            held(speaker, object, mode == 2 ? null : command,
                fault ? manner : null, fault, fault ? 2 : 9, now);
        }

        // From here on only mode 0 with a sentence continues.
        if (mode != 0 || sentence == null) {
            return;
        }

        // Mannered spells get larger rings in several branches below, for example 1.7 times the
        // THOU span or 3.4 instead of 2.3 for COMERS.
        boolean mannered = manner != null;
        speaker(speaker);
        List<Circle> fresh = new ArrayList<>();
        switch (object) {
            // Around the living entity nearest the target, following it; else at the point itself.
            case THOU -> {
                // If no living entity is within 1.5 blocks of the locus, quarry is null and the
                // ring stays at the locus without following anything.
                Entity quarry = nearest(speaker, locus);
                // For example a quarry 0.6 wide gives a span of 1.4, the same as the span used
                // with no quarry; mannered this becomes 2.38.
                double span = quarry == null ? 1.4 : quarry.m_20205_() * 0.5 + 1.1;
                fresh.add(flat(locus, span * (mannered ? 1.7 : 1.0), now, weave, object, command, quarry));
            }
            case ALL -> fresh.add(flat(speaker.m_20182_(), radius, now, weave, object, command, null));
            case EARTH -> {
                if (sentence == DragonSentence.EARTH_REND) {
                    // A ring at the speaker's feet and a crack running to the target.
                    fresh.add(flat(speaker.m_20182_(), mannered ? 2.2 : 1.5, now, 14, object, command, null));
                    // A short-lived crack of 26 ticks from the speaker's feet to the target, both
                    // lifted 0.05.
                    CRACKS.add(new Crack(speaker.m_20182_().m_82520_(0, 0.05, 0), locus.m_82520_(0, 0.05, 0),
                        now, 26));
                } else {
                    fresh.add(flat(locus, radius, now, weave, object, command, null));
                }
            }
            case SKY -> {
                if (sentence == DragonSentence.SKY_HALT) {
                    // One wide circle high above the speaker.
                    fresh.add(new Circle(speaker.m_20182_().m_82520_(0, 14, 0), X, Z, 9, now, 10,
                        50, 20, object, command, false, null));
                } else {
                    // A ground ring at the target and a wider one above it.
                    fresh.add(flat(locus, radius, now, weave, object, command, null));
                    // The upper ring is 1.7 times the radius and holds for the same weave as the
                    // ground ring, but writes in 6 ticks.
                    fresh.add(new Circle(locus.m_82520_(0, 13, 0), X, Z, radius * 1.7, now, 6,
                        weave, 10, object, command, false, null));
                }
            }
            // Around the speaker's middle (at the feet in first person), following it.
            case COMERS -> fresh.add(new Circle(
                speaker.m_20182_().m_82520_(0, held ? 0.06 : speaker.m_20206_() * 0.55, 0),
                X, Z, mannered ? 3.4 : 2.3, now, 4, weave, 10, object, command, false, speaker));
            default -> {
            }
        }
        // Every circle in this word gets the word's manner; with LASTING, tally is set to weave
        // and draw then adds the countdown marks around the rim.
        for (Circle circle : fresh) {
            circle.manner = manner;
            if (manner == DragonWord.LASTING) {
                // Lasting circles show a countdown of the word's duration.
                circle.tally = weave;
            }
        }
        CIRCLES.addAll(fresh);

        // UTTERLY raises a column of shrinking rings above the first circle.
        if (manner == DragonWord.UTTERLY && !fresh.isEmpty() && sentence != DragonSentence.SKY_HALT) {
            // The column is built on the first circle only; for SKY that is the ground ring, so
            // the rungs rise from the ground towards the upper ring.
            Circle apex = fresh.get(0);
            boolean sky = object == DragonWord.SKY;
            int descent = sky ? 6 : 5;
            // Rung size comes from the apex radius clamped to 1.2..3.5, so a huge ALL circle still
            // gets a modest column.
            double ride = Mth.m_14008_(apex.radius, 1.2, 3.5);
            // For wide non-SKY circles the column starts 2.6 blocks higher. For example with
            // radius 5: ride is 3.5, hung 2.6 and step 1.925, so the rungs sit from 4.525 to
            // 12.225 with radii 3.15 down to 1.75.
            double hung = apex.radius > 3.5 && !sky ? 2.6 : 0;
            // For SKY, six steps of 13/7 ≈ 1.857 put the top rung about 11.1 blocks up, below the
            // upper ring at 13.
            double step = sky ? 13.0 / (descent + 1) : Math.max(1.5, ride * 0.55);
            for (int i = 1; i <= descent; i++) {
                double taper = 1.0 - i * 0.1;
                // Each rung starts one tick after the previous one so the column builds upwards.
                // Its hold is the weave clamped to 14..40, and it follows whatever the apex
                // follows.
                Circle rung = new Circle(apex.center.m_82520_(0, hung + step * i, 0), X, Z,
                    ride * taper, now + i, 4, Math.max(14, Math.min(weave, 40)), 10,
                    object, command, false, apex.follow);
                CIRCLES.add(rung);
            }
        }
    }

    /** The living entity nearest the point, within 1.5 blocks of it. */
    @Nullable
    private static Entity nearest(Entity speaker, Vec3 locus) {
        Entity best = null;
        // The box is only a coarse filter; the strict squared-distance test keeps entities whose
        // position is under 1.5 blocks from the locus, so box corners are excluded.
        double bestD2 = 1.5 * 1.5;
        AABB box = new AABB(locus, locus).m_82400_(1.5);
        for (Entity e : speaker.m_9236_().m_6249_(speaker, box, en -> en instanceof LivingEntity)) {
            double d2 = e.m_20182_().m_82557_(locus);
            if (d2 < bestD2) {
                bestD2 = d2;
                best = e;
            }
        }
        return best;
    }

    @SubscribeEvent
    public static void onRender(RenderLevelStageEvent event) {
        // Times the whole render call on the CPU under the key "circle".
        long start = DragonPerfCheck.start();
        render(event);
        DragonPerfCheck.cpu("circle", start);
    }

    private static void render(RenderLevelStageEvent event) {
        if (ShaderCompat.skipStage()) {
            return;
        }
        // Draws only once per frame, at the AFTER_WEATHER stage; the event fires for other stages
        // as well.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_WEATHER) {
            return;
        }
        if (CIRCLES.isEmpty() && CRACKS.isEmpty() && BORNE.isEmpty()) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) {
            return;
        }
        float partialTick = event.getPartialTick();
        // Game time plus partial tick gives a fractional age, so write and fade progress move
        // smoothly between ticks.
        double now = mc.f_91073_.m_46467_() + partialTick;
        Vec3 cam = mc.f_91063_.m_109153_().m_90583_();
        PoseStack pose = event.getPoseStack();

        // Pushes the pose and moves it by minus the camera position, so all stroke points can be
        // given in world coordinates.
        pose.m_85836_();
        pose.m_85837_(-cam.f_82479_, -cam.f_82480_, -cam.f_82481_);
        Matrix4f matrix = LevelStageMatrix.forStage(pose);
        // The one consumer for every circle, crack and ring; it is only valid until the endBatch
        // in the finally block.
        VertexConsumer out = BUFFERS.m_6299_(INK);
        try {
            for (var it = CIRCLES.iterator(); it.hasNext(); ) {
                Circle circle = it.next();
                // Age may be negative for rungs that start in a later tick; draw skips those until
                // they begin.
                double age = now - circle.start;
                // A circle whose followed entity has been removed is dropped at once, without
                // fading.
                if (age > circle.write + circle.hold + circle.fade
                        || (circle.follow != null && circle.follow.m_213877_())) {
                    it.remove();
                    continue;
                }
                if (circle.follow != null) {
                    // Follow the bearer at the frame's partial tick so the ring does not lag.
                    circle.center = circle.follow.m_20318_(partialTick).m_82549_(circle.offset);
                }
                draw(out, matrix, circle, age, cam);
            }
            // The 5 and 10 match the write and fade that draw passes to ink for cracks, so a crack
            // is removed just as its fade ends.
            CRACKS.removeIf(c -> now - c.start > 5 + c.hold + 10);
            for (Crack crack : CRACKS) {
                draw(out, matrix, crack, now - crack.start, cam);
            }
            for (var borne : BORNE.entrySet()) {
                Entity entity = mc.f_91073_.m_6815_(borne.getKey());
                // The entity may be missing on the client or dead or invisible; its entry is kept,
                // and it is drawn again once visible.
                if (entity != null && entity.m_6084_() && !entity.m_20145_()) {
                    borne(out, matrix, entity, borne.getValue(), now, partialTick, cam);
                }
            }
        } finally {
            // Popping and flushing in finally keeps the pose stack balanced and the buffer emptied
            // even if a draw throws.
            pose.m_85849_();
            BUFFERS.m_109912_(INK);
        }
    }

    /** One circle: its plane, size, timing, and the words it writes. */
    private static final class Circle {
        Vec3 center;
        final Vec3 u;
        final Vec3 v;
        final double radius;
        final long start;
        final int write;
        final int fade;
        int hold;
        final DragonWord object;
        @Nullable
        final DragonWord command;
        final boolean broken;
        @Nullable
        final Entity follow;
        /**
         * Zero for circles that follow nothing; otherwise the starting distance from the bearer's
         * position, applied each frame by render.
         */
        final Vec3 offset;
        @Nullable
        DragonWord manner;
        int tally;
        /**
         * Copied from the static at construction; field initialisers run before the constructor
         * body, so resonanceNow must be set before new Circle is called.
         */
        final int resonance = resonanceNow;

        Circle(Vec3 center, Vec3 u, Vec3 v, double radius, long start,
               int write, int hold, int fade,
               DragonWord object, @Nullable DragonWord command, boolean broken,
               @Nullable Entity follow) {
            this.center = center;
            this.u = u;
            this.v = v;
            this.radius = radius;
            this.start = start;
            this.write = write;
            this.hold = hold;
            this.fade = fade;
            this.object = object;
            this.command = command;
            this.broken = broken;
            this.follow = follow;
            this.offset = follow == null ? Vec3.f_82478_ : center.m_82546_(follow.m_20182_());
        }
    }

    /** A split in the ground between two points: it opens, holds, then fades. */
    private record Crack(Vec3 from, Vec3 to, long start, int hold) {
    }

    /** Opacity of the black body and of the ember edge, edge heat, and stroke width. */
    record Ink(float black, float ember, float heat, double width) {
    }

    private static Ink ink(double age, int write, int hold, int fade,
                           double radius, Vec3 at, Vec3 cam) {
        // Negative while writing or holding, 0 at the start of the fade and 1 at its end.
        double drying = (age - write - hold) / fade;
        double dry = Mth.m_14008_(drying, 0.0, 1.0);
        // dried reaches 1 at under half the fade, so the ember's sine swell ends early.
        double dried = Math.min(1.0, dry * 2.2);
        // Wider for large circles, and never so thin that a distant one vanishes.
        double stroke = Math.max(Mth.m_14008_(radius * 0.040, 0.032, 0.26),
            at.m_82554_(cam) * 0.0042);
        // Before the fade dry is 0, giving black 0.95, ember 0.8 and heat 0. Heat is a sine that
        // peaks at dry 0.3125 and is 0 again from dry 0.625, so the edge flares hot midway through
        // fading while both alphas fall to 0.
        return new Ink(
            (float) (0.95 * (1.0 - dry * dry)),
            (float) ((0.80 + 0.20 * Math.sin(dried * Math.PI)) * (1.0 - dry)),
            (float) Math.sin(Math.min(1.0, dry * 1.6) * Math.PI),
            stroke);
    }

    /**
     * Maps an angle and radius in the circle's own plane to a world point: centre + u·cos·r +
     * v·sin·r.
     */
    private static Vec3 on(Circle c, double angle, double r) {
        double a = Math.cos(angle) * r;
        double b = Math.sin(angle) * r;
        return new Vec3(c.center.f_82479_ + c.u.f_82479_ * a + c.v.f_82479_ * b,
            c.center.f_82480_ + c.u.f_82480_ * a + c.v.f_82480_ * b,
            c.center.f_82481_ + c.u.f_82481_ * a + c.v.f_82481_ * b);
    }

    private static void draw(VertexConsumer out, Matrix4f mat, Circle c, double age, Vec3 cam) {
        // Skips circles whose start lies in the future, such as delayed UTTERLY rungs.
        if (age < 0) {
            return;
        }
        Ink ink = ink(age, c.write, c.hold, c.fade, c.radius, c.center, cam);

        // Needs u × v as the plane normal, so that stroke can widen each segment within the
        // circle's plane.
        Vec3 normal = c.u.m_82537_(c.v);

        // Once fully written, the figure may come from a GPU bake instead of
        // being stroked here; the bake is built flat at the origin with the
        // circle's own resonance.
        int resonance = c.resonance;
        // The bake is only tried from 1.6 × write, which is exactly when the backwards command
        // sweep in written (shown from 0.6 × write, over one write) is complete. The manner arcs
        // finish earlier at 1.5 × write, so the baked figure matches the fully drawn one.
        boolean grid = age >= c.write * 1.6
            && DragonVerseGpu.figure(new Grid(c.object, c.command, c.manner, c.broken,
                resonance, c.tally > 0, (float) c.radius), (b, p) -> {
                // Swaps the static resonance in and restores it, so the origin copy takes this
                // circle's resonance without changing what later circles capture.
                int kept = resonanceNow;
                resonanceNow = resonance;
                Circle flat = new Circle(Vec3.f_82478_, X, Z, c.radius, 0, c.write, 1, 1,
                    c.object, c.command, c.broken, null);
                resonanceNow = kept;
                flat.manner = c.manner;
                flat.tally = c.tally;
                // An age of write × 2 + 1 draws every part at full extent with full-strength ink;
                // plane() then places the baked figure at the circle's centre and orientation.
                written(b, null, flat, c.write * 2.0 + 1, PLAIN, p, X.m_82537_(Z));
            },
            INK, plane(mat, c.center, c.u, c.v), 0, ink.width,
            ink.black, ink.ember, ink.heat);

        // Pass 0 draws all ember glow, then pass 1 draws all black bodies over it, so bodies never
        // sit under another segment's glow.
        for (int pass = 0; pass < 2; pass++) {
            if (!grid) {
                written(out, mat, c, age, ink, pass, normal);
            }
            // Tally marks change each frame, so they are always stroked directly, even when the
            // figure was baked.
            if (c.command != null && c.tally > 0 && age > c.write) {
                // Tally marks around the rim, counting down the remaining time.
                int segments = 36;
                // Fraction of the tally still remaining. For example with tally 100 and 25 ticks
                // past writing, alive is 0.75 and 27 of the 36 marks are drawn.
                double alive = 1.0 - Mth.m_14008_((age - c.write) / c.tally, 0, 1);
                for (int s = 0; s < segments; s++) {
                    if ((s + 0.5) / segments > alive) {
                        break;
                    }
                    // Starts at -90° and steps backwards 10° per mark; every third mark reaches
                    // 1.40 instead of 1.34 of the radius.
                    double angle = -Math.PI / 2 - (s + 0.5) * Math.PI * 2 / segments;
                    stroke(out, mat, on(c, angle, c.radius * 1.27),
                        on(c, angle, c.radius * ((s % 3 == 0) ? 1.40 : 1.34)),
                        normal, ink, pass, 1.1);
                }
            }
        }
    }

    /** Key of a baked circle figure. */
    private record Grid(DragonWord object, @Nullable DragonWord command,
                        @Nullable DragonWord manner, boolean broken,
                        int resonance, boolean tallied, float radius) {
    }

    /** Full-strength ink used when baking figures. */
    private static final Ink PLAIN = new Ink(1, 1, 0, 1);

    /**
     * State of the last stroke call, shared across all drawing here, including bakes, so that a
     * following segment can reuse the previous side direction and width.
     */
    private static int lastPass;
    @Nullable
    private static VertexConsumer lastOut;
    @Nullable
    private static Vec3 lastEnd;
    private static Vec3 lastAcross = Vec3.f_82478_;
    private static double lastWeight;

    /** The world matrix moved to a point and turned so its X/Z plane lies on the u/v plane. */
    static Matrix4f plane(Matrix4f world, Vec3 p, Vec3 u, Vec3 v) {
        // The plane's third axis, v × u; for u = X and v = Z it is (0, 1, 0), making the rotation
        // the identity.
        Vec3 w = v.m_82537_(u);
        // JOML's 16-float constructor is column-major, so local X maps to u, local Y to v × u and
        // local Z to v.
        return new Matrix4f(world)
            .translate((float) p.f_82479_, (float) p.f_82480_, (float) p.f_82481_)
            .mul(new Matrix4f(
                (float) u.f_82479_, (float) u.f_82480_, (float) u.f_82481_, 0,
                (float) w.f_82479_, (float) w.f_82480_, (float) w.f_82481_, 0,
                (float) v.f_82479_, (float) v.f_82480_, (float) v.f_82481_, 0,
                0, 0, 0, 1));
    }

    private static void written(VertexConsumer out, Matrix4f mat, Circle c, double age, Ink ink, int pass,
                                Vec3 normal) {
        // Fraction of the write time elapsed, 0..1, which drives how far round each part is drawn.
        float drawn = (float) Mth.m_14008_(age / c.write, 0.0, 1.0);
        // Each word's slot picks one of eight 45° positions, counted from -90°; for example slot 2
        // starts at 0 radians.
        double objectAngle = c.object.slot * Math.PI * 2 / 8 - Math.PI / 2;
        double inner = c.radius * 0.6;
        double outer = c.radius * 0.88;
        // A broken circle is written only partway round.
        float shown = c.broken ? 0.62F : 1.0F;
        // The object is written as two rings at 0.6 and 0.516 of the radius, then a polygon at
        // 0.468 and its script at 0.678.
        arc(out, mat, c, inner, objectAngle, drawn * shown, ink, pass, normal, 1.0);
        arc(out, mat, c, inner * 0.86, objectAngle, drawn * shown, ink, pass, normal, 0.55);
        polygon(out, mat, c, inner * 0.78, sides(c.object), DragonWheelHud.facing(c.object),
            drawn * shown, ink, pass, normal);
        script(out, mat, c, inner * 1.13, c.object, c.radius * 0.1, objectAngle, drawn * shown, ink, pass, normal);
        if (c.command == null) {
            return;
        }
        double commandAngle = c.command.slot * Math.PI * 2 / 8 - Math.PI / 2;
        // The command's ring and script lie at 0.88 and 0.818 of the radius.
        arc(out, mat, c, outer, commandAngle, drawn * shown, ink, pass, normal, 1.1);
        script(out, mat, c, outer * 0.93, c.command, c.radius * 0.1, commandAngle, drawn * shown, ink, pass,
            normal);
        if (!c.broken) {
            // A negative share sweeps the full radius backwards from the command angle, starting
            // at 0.6 × write and finishing at 1.6 × write.
            arc(out, mat, c, c.radius, commandAngle,
                -Mth.m_14036_((float) (age - c.write * 0.6) / c.write, 0.0F, 1.0F), ink, pass, normal, 0.6);
        }
        if (c.manner != null) {
            double mannerAngle = c.manner.slot * Math.PI * 2 / 8 - Math.PI / 2;
            // Manner rings start half a write late and are cut to the broken fraction like the
            // rest.
            float mannerShown = Mth.m_14036_((float) (age - c.write * 0.5) / c.write, 0.0F, 1.0F) * shown;
            arc(out, mat, c, c.radius * 1.12, mannerAngle, mannerShown, ink, pass, normal, 1.5);
            arc(out, mat, c, c.radius * 1.22, mannerAngle, mannerShown, ink, pass, normal, 0.9);
            script(out, mat, c, c.radius * 1.17, c.manner, c.radius * 0.07, mannerAngle, mannerShown, ink,
                pass, normal);
        }
        // Resonance adds layers from level 1 to 4; see resonance() for each.
        if (c.resonance > 0) {
            resonance(out, mat, c, drawn * shown, age, ink, pass, normal);
        }
    }

    /** Extra rings added outside the circle, one more layer for each resonance level. */
    private static void resonance(VertexConsumer out, Matrix4f mat, Circle c, float shown, double age, Ink ink,
                                  int pass, Vec3 normal) {
        // Layers start from the object's slot angle so they grow round alongside the object's own
        // rings.
        double from = c.object.slot * Math.PI * 2 / 8 - Math.PI / 2;
        // The tick ring sits outside whichever outer rings exist: 1.46 past the tally marks, 1.27
        // past the manner rings, otherwise 1.05.
        double ring = c.radius * (c.tally > 0 ? 1.46 : c.manner != null ? 1.27 : 1.05);
        int ticks = 48;
        for (int t = 0; t < ticks; t++) {
            // 48 ticks appear in turn as shown grows; ticks alternate a slight lean, and every
            // fourth one is longer.
            if ((t + 0.5F) / ticks > shown) {
                break;
            }
            double angle = from + (t + 0.5) * Math.PI * 2 / ticks;
            stroke(out, mat, on(c, angle, ring),
                on(c, angle + (t % 2 == 0 ? 0.03 : -0.03), ring + c.radius * (t % 4 == 0 ? 0.075 : 0.045)),
                normal, ink, pass, 0.7);
        }
        if (c.resonance < 2) {
            return;
        }
        int sides = sides(c.object);
        // Level 2 adds a second object polygon turned by half a side, making a star with the
        // first; for a hexagon that is 30°.
        polygon(out, mat, c, c.radius * 0.6 * 0.78, sides,
            DragonWheelHud.facing(c.object) + Math.PI / sides, shown, ink, pass, normal);
        if (c.resonance < 3) {
            return;
        }
        double scriptRing = ring + c.radius * 0.16;
        // Level 3 writes a fixed text around a ring 0.16 radius further out, with a backwards arc
        // just outside it.
        script(out, mat, c, scriptRing, "sorakh", c.radius * 0.085, from, shown, ink, pass, normal);
        arc(out, mat, c, scriptRing + c.radius * 0.075, from, -shown, ink, pass, normal, 0.7);
        if (c.resonance < 4) {
            return;
        }
        // Level 4 adds a ring of eight beads, each a 10-segment small circle crossed by a short
        // radial stroke.
        double beads = scriptRing + c.radius * 0.2;
        double bead = c.radius * 0.05;
        arc(out, mat, c, beads, from, shown, ink, pass, normal, 0.5);
        for (int b = 0; b < 8; b++) {
            if ((b + 0.5F) / 8.0F > shown) {
                break;
            }
            double angle = from + (b + 0.5) * Math.PI / 4.0;
            Vec3 centre = on(c, angle, beads);
            Vec3 prev = null;
            for (int k = 0; k <= 10; k++) {
                double a = k * Math.PI * 2 / 10;
                Vec3 point = centre.m_82549_(c.u.m_82490_(Math.cos(a) * bead))
                    .m_82549_(c.v.m_82490_(Math.sin(a) * bead));
                if (prev != null) {
                    stroke(out, mat, prev, point, normal, ink, pass, 0.7);
                }
                prev = point;
            }
            stroke(out, mat, on(c, angle, beads - bead * 0.6), on(c, angle, beads + bead * 0.6), normal, ink,
                pass, 0.6);
        }
    }

    /** The slowly turning rings at an entity's feet, one per order it bears. */
    private static void borne(VertexConsumer out, Matrix4f mat, Entity entity, DragonOrder[] orders, double now,
                              float partialTick, Vec3 cam) {
        // Interpolated feet position, 0.04 up; rings are rebuilt each frame and never stored.
        Vec3 feet = entity.m_20318_(partialTick).m_82520_(0, 0.04, 0);
        boolean firstPerson = ownEyes(entity);
        Vec3 normal = X.m_82537_(Z);
        int worn = 0;
        for (DragonOrder order : orders) {
            boolean aura = order.kind == DragonOrder.Kind.AURA;
            // In first person, only AURA rings are drawn; rings tight around the player's own feet
            // are skipped.
            if (!aura && firstPerson) {
                continue;
            }
            // Non-aura rings stack outwards 0.2 blocks apart. For example a 0.6-wide player gets
            // 0.8, then 1.0, then 1.2.
            double radius = aura ? reach(order) : entity.m_20205_() * 0.5 + 0.5 + 0.2 * worn++;
            // Borne rings show no resonance; this also leaves resonanceNow at 0 for later circles
            // until speaker runs again.
            resonanceNow = 0;
            Circle circle = new Circle(feet, X, Z, radius, 0L, 1, 1, 1, order.object, order.command, false, null);
            // Width grows with distance at 0.003 per block, with a floor of 0.035 for auras and
            // 0.022 otherwise.
            double width = Math.max(aura ? 0.035 : 0.022, feet.m_82554_(cam) * 0.003);
            Ink ink = new Ink(aura ? 0.5F : 0.7F, aura ? 0.4F : 0.55F, 0.15F, width);
            // Alternate orders turn in opposite directions.
            double turn = (now * (aura ? 0.004 : 0.012) * ((order.ordinal() & 1) == 0 ? 1 : -1) + order.ordinal())
                % (Math.PI * 2);
            // When figure returns false, the ring is stroked directly with both passes.
            if (!DragonVerseGpu.figure(new Ring(order, (float) radius),
                    (b, p) -> ring(b, null,
                        new Circle(Vec3.f_82478_, X, Z, radius, 0L, 1, 1, 1, order.object, order.command, false,
                            null),
                        order, radius, 0.0, PLAIN, p, normal),
                    INK, plane(mat, feet, X, Z), turn, ink.width, ink.black, ink.ember, ink.heat)) {
                for (int pass = 0; pass < 2; pass++) {
                    ring(out, mat, circle, order, radius, turn, ink, pass, normal);
                }
            }
        }
    }

    /** Key of a baked borne ring. */
    private record Ring(DragonOrder order, float radius) {
    }

    private static void ring(VertexConsumer out, Matrix4f mat, Circle c, DragonOrder order, double radius,
                             double turn, Ink ink, int pass, Vec3 normal) {
        if (order.kind == DragonOrder.Kind.AURA) {
            // A dashed ring with a tick on every sixth dash.
            int dashes = (int) Mth.m_14008_(radius * 7.0, 18.0, 60.0);
            for (int k = 0; k < dashes; k++) {
                double angle = turn + k * Math.PI * 2 / dashes;
                boolean mark = k % 6 == 0;
                arc(out, mat, c, radius, angle, (mark ? 0.62F : 0.38F) / dashes, ink, pass, normal, 1.0);
                if (mark) {
                    stroke(out, mat, on(c, angle, radius - 0.12), on(c, angle, radius + 0.12), normal, ink, pass,
                        1.0);
                }
            }
        } else {
            // Non-aura rings cover 0.86 of a turn with the command written just outside, leaving a
            // gap that shows the rotation.
            arc(out, mat, c, radius, turn, 0.86F, ink, pass, normal, 1.0);
            script(out, mat, c, radius + 0.08, order.command, 0.1, turn, 0.86F, ink, pass, normal);
        }
    }

    /**
     * Polygon side count by object: THOU 3, EARTH 4, COMERS 5, SKY 6, anything else 8.
     */
    private static int sides(DragonWord word) {
        return switch (word) {
            case THOU -> 3;
            case EARTH -> 4;
            case SKY -> 6;
            case COMERS -> 5;
            default -> 8;
        };
    }

    /** Part of a circle from an angle; {@code share} is the fraction of a turn, negative runs backwards. */
    private static void arc(VertexConsumer out, Matrix4f mat, Circle c, double radius, double from, float share,
                            Ink ink, int pass, Vec3 normal, double rel) {
        if (share == 0.0F) {
            return;
        }
        // Segment count for a full turn is 14 × radius clamped to 28..96, with at least 6. For
        // example radius 3 gives 42 per turn, so a half turn uses 21.
        int steps = Math.max(6, (int) Math.ceil(Math.abs(share) * Mth.m_14008_(radius * 14.0, 28.0, 96.0)));
        Vec3 prev = on(c, from, radius);
        for (int s = 1; s <= steps; s++) {
            // Each step advances by its part of share, so a negative share runs clockwise from
            // from.
            Vec3 next = on(c, from + Math.PI * 2 * share * s / steps, radius);
            stroke(out, mat, prev, next, normal, ink, pass, rel);
            prev = next;
        }
    }

    /** A regular polygon drawn edge by edge up to the given share. */
    private static void polygon(VertexConsumer out, Matrix4f mat, Circle c, double radius, int sides,
                                double facing, float share, Ink ink, int pass, Vec3 normal) {
        // Edges are drawn in order; the edge at the front of drawn is drawn partially. For example
        // share 0.5 on a hexagon gives three full edges, then stops.
        float drawn = share * sides;
        for (int k = 0; k < sides; k++) {
            float edge = Mth.m_14036_(drawn - k, 0.0F, 1.0F);
            if (edge <= 0.0F) {
                break;
            }
            Vec3 corner = on(c, facing + k * Math.PI * 2 / sides, radius);
            stroke(out, mat, corner,
                corner.m_82549_(on(c, facing + (k + 1) * Math.PI * 2 / sides, radius).m_82546_(corner)
                    .m_82490_(edge)), normal, ink, pass, 0.8);
        }
    }

    /**
     * Deterministic integer mix of seed and index, masked to non-negative, so a crack's jagged
     * shape is the same every frame.
     */
    private static int hash(int seed, int index) {
        int h = seed * -1640531535 + index * -2048144789;
        int m = (h ^ h >>> 15) * 739982445;
        return (m ^ m >>> 12) & 0x7fffffff;
    }

    private static void script(VertexConsumer out, Matrix4f mat, Circle c, double radius, DragonWord word,
                               double height, double from, float share, Ink ink, int pass, Vec3 normal) {
        script(out, mat, c, radius, word.reading, height, from, share, ink, pass, normal);
    }

    /** Glyphs written round the circle, shown up to the given share of a turn. */
    private static void script(VertexConsumer out, Matrix4f mat, Circle c, double radius, String text,
                               double height, double from, float share, Ink ink, int pass, Vec3 normal) {
        // Takes glyph pieces from DragonGlyphs for the circumference measured in 0.8 × height
        // units. Each piece gives two turn fractions (0, 2), two heights across the band (1, 3)
        // and a weight (4).
        for (float[] piece : DragonGlyphs.ring(text, Math.PI * 2 * radius / (height * 0.8)).pieces()) {
            // A piece appears only once both its ends lie within the shown share, so glyphs pop in
            // whole rather than growing.
            if (Math.max(piece[0], piece[2]) > share) {
                continue;
            }
            stroke(out, mat, on(c, from + piece[0] * Math.PI * 2, radius + (piece[1] - 0.5) * height),
                on(c, from + piece[2] * Math.PI * 2, radius + (piece[3] - 0.5) * height), normal, ink, pass,
                0.55 * piece[4]);
        }
    }

    /** A jagged crack with side marks, opening from its start over the first five ticks. */
    private static void draw(VertexConsumer out, Matrix4f mat, Crack crack, double age, Vec3 cam) {
        // Cracks shorter than 0.1 blocks are not drawn, which also avoids dividing by a near-zero
        // length.
        Vec3 span = crack.to.m_82546_(crack.from);
        double length = span.m_82553_();
        if (length < 0.1) {
            return;
        }
        Vec3 dir = span.m_82490_(1.0 / length);
        // Horizontal perpendicular to the crack, used for the jitter and the side marks; up serves
        // as the stroke normal so widths lie flat.
        Vec3 side = new Vec3(-dir.f_82481_, 0, dir.f_82479_);
        Vec3 up = new Vec3(0, 1, 0);
        // Cracks use a fixed 5-tick write, 10-tick fade and a nominal radius of 4 for width,
        // measured from the crack's midpoint.
        Ink ink = ink(age, 5, crack.hold, 10, 4.0, crack.from.m_82549_(span.m_82490_(0.5)), cam);
        // The crack grows from start to end over 5 ticks.
        double opened = length * Mth.m_14008_(age / 5.0, 0.0, 1.0);
        for (int pass = 0; pass < 2; pass++) {
            // The line starts 1.2 blocks past from, leaving that stretch free next to the starting
            // ring.
            Vec3 prev = crack.from.m_82549_(dir.m_82490_(1.2));
            int steps = (int) Math.ceil(length / 0.8);
            for (int s = 1; s <= steps; s++) {
                // The remaining length is split into steps of at most 0.8. For example a length of
                // 5.2 gives 7 steps of about 0.571.
                double along = 1.2 + (length - 1.2) * s / steps;
                if (along > opened) {
                    break;
                }
                // Sideways offset within ±0.35, fixed per step index by the hash.
                double jitter = ((hash(91, s) & 0xff) / 255.0 - 0.5) * 0.7;
                Vec3 next = crack.from.m_82549_(dir.m_82490_(along)).m_82549_(side.m_82490_(jitter));
                stroke(out, mat, prev, next, up, ink, pass, 1.6);
                int bits = hash(57, s);
                // Side marks sit 0.75 to 1.11 blocks out. Bit 1 chooses the mark on the -1 side
                // and bit 3 the mark on the +1 side: either an outward tick of 0.3 or a 0.4 dash
                // along the crack.
                double tine = 0.75 + (bits >> 4 & 3) * 0.12;
                for (int sign = -1; sign <= 1; sign += 2) {
                    Vec3 edge = crack.from.m_82549_(dir.m_82490_(along)).m_82549_(side.m_82490_(sign * tine));
                    if ((bits >> sign + 2 & 1) == 0) {
                        stroke(out, mat, edge, edge.m_82549_(side.m_82490_(sign * 0.3)), up, ink, pass, 0.6);
                    } else {
                        stroke(out, mat, edge.m_82549_(dir.m_82490_(-0.2)), edge.m_82549_(dir.m_82490_(0.2)), up,
                            ink, pass, 0.6);
                    }
                }
                prev = next;
            }
        }
    }

    /**
     * One line segment as quads: an ember glow on pass 0, a black body on
     * pass 1. A segment continuing the previous one at nearly the same
     * direction starts with that one's side and width, so joints stay closed.
     */
    static void stroke(VertexConsumer out, Matrix4f mat, Vec3 a, Vec3 b,
                       Vec3 normal, Ink ink, int pass, double rel) {
        Vec3 along = b.m_82546_(a);
        // A zero-length segment cannot be given a side direction, so it is skipped; the joint
        // state is left as it was.
        if (along.m_82556_() < 1.0e-8) {
            return;
        }
        // The side direction, at right angles to the segment within the plane whose normal is
        // given.
        Vec3 face = along.m_82537_(normal).m_82541_();
        Vec3 beside = face;
        double carried = rel;
        // Joins only when the same consumer and pass continue from the previous end and the turn
        // is gentle (dot above 0.8). The start then takes the previous end's side and weight,
        // closing the gap at the bend.
        if (out == lastOut && pass == lastPass && lastEnd != null
            && a.m_82557_(lastEnd) < 1.0e-10 && face.m_82526_(lastAcross) > 0.8) {
            beside = lastAcross;
            carried = lastWeight;
        }
        // Updated before the branches below, so even skipped low-alpha strokes still count as the
        // previous segment.
        lastOut = out;
        lastPass = pass;
        lastEnd = b;
        lastAcross = face;
        lastWeight = rel;
        // Bakes receive geometry and weights only; their ink width and colours are supplied when
        // figure draws them.
        if (out instanceof DragonVerseGpu.Baker baker) {
            baker.stroke(a, b, beside, face, pass, carried, rel);
            return;
        }
        // Half widths, one at each end; they differ only when the start carries the previous
        // segment's weight.
        double width = ink.width * carried * 0.5;
        double widthB = ink.width * rel * 0.5;
        if (pass == 0) {
            // No ember glow is drawn once it is faint, for example near the end of a fade.
            if (ink.ember <= 0.01F) {
                return;
            }
            float r = Mth.m_14179_(ink.heat, EMBER[0], HOT[0]);
            float g = Mth.m_14179_(ink.heat, EMBER[1], HOT[1]);
            float bl = Mth.m_14179_(ink.heat, EMBER[2], HOT[2]);
            // The glow spreads 1.9 half-widths when cold and up to 3.7 at full heat.
            double bleed = 1.9 + 1.8 * ink.heat;
            Vec3 oa = beside.m_82490_(width * bleed);
            Vec3 ob = face.m_82490_(widthB * bleed);
            // Glow fades out from the line towards both outer edges.
            quad(out, mat, a.m_82546_(oa), b.m_82546_(ob), b, a, r, g, bl,
                0, 0, ink.ember, ink.ember);
            quad(out, mat, a, b, b.m_82549_(ob), a.m_82549_(oa), r, g, bl,
                ink.ember, ink.ember, 0, 0);
        } else {
            // Black bodies are likewise skipped once nearly transparent.
            if (ink.black <= 0.01F) {
                return;
            }
            Vec3 oa = beside.m_82490_(width);
            Vec3 ob = face.m_82490_(widthB);
            quad(out, mat, a.m_82546_(oa), b.m_82546_(ob), b.m_82549_(ob), a.m_82549_(oa),
                BLACK[0], BLACK[1], BLACK[2], ink.black, ink.black, ink.black, ink.black);
        }
    }

    /**
     * Emits four vertices in the order given, each with position through the matrix, the shared
     * colour and its own alpha, as one quad.
     */
    private static void quad(VertexConsumer out, Matrix4f mat,
                             Vec3 a, Vec3 b, Vec3 c, Vec3 d,
                             float r, float g, float bl,
                             float aa, float ab, float ac, float ad) {
        out.m_252986_(mat, (float) a.f_82479_, (float) a.f_82480_, (float) a.f_82481_).m_85950_(r, g, bl, aa).m_5752_();
        out.m_252986_(mat, (float) b.f_82479_, (float) b.f_82480_, (float) b.f_82481_).m_85950_(r, g, bl, ab).m_5752_();
        out.m_252986_(mat, (float) c.f_82479_, (float) c.f_82480_, (float) c.f_82481_).m_85950_(r, g, bl, ac).m_5752_();
        out.m_252986_(mat, (float) d.f_82479_, (float) d.f_82480_, (float) d.f_82481_).m_85950_(r, g, bl, ad).m_5752_();
    }
}
