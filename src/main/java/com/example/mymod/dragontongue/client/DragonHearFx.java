package com.example.mymod.dragontongue.client;

import static com.example.mymod.dragontongue.client.DragonCircleFx.stroke;

import com.example.mymod.client.Comfort;
import com.example.mymod.client.LevelStageMatrix;
import com.example.mymod.client.ShaderCompat;
import com.example.mymod.dragontongue.DragonGlyphs;
import com.example.mymod.dragontongue.DragonHearPackets;
import com.example.mymod.dragontongue.DragonSounds;
import com.example.mymod.dragontongue.DragonWord;
import com.example.mymod.dragontongue.client.DragonCircleFx.Ink;
import com.example.mymod.siegebreaker.client.SiegebreakerFx;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

/**
 * Client effects of the HEAR word: the caster's mouth and its river of glyphs, marks circling the listeners,
 * glyphs leaping between them, and the verdict's columns, craters and rings.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
public final class DragonHearFx {
    static { ShaderCompat.replayInLatePass(DragonHearFx::onRender); }

    private static final class Types extends RenderType {
        private Types(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize, boolean affectsCrumbling,
                boolean sortOnUpload, Runnable setup, Runnable clear) {
            super(name, format, mode, bufferSize, affectsCrumbling, sortOnUpload, setup, clear); }
        static RenderType ink() { return RenderType.m_173215_("dragon_tongue_hear_ink", DefaultVertexFormat.f_85815_,
                VertexFormat.Mode.QUADS, 131072, false, false, RenderType.CompositeState.m_110628_()
                .m_173292_(f_173104_).m_110685_(f_110139_).m_110661_(f_110110_).m_110663_(f_110113_)
                .m_110687_(f_110115_).m_110691_(false)); }
    }
    private static final RenderType INK = Types.ink();
    /**
     * INK has its own buffer, so flushing it flushes only these strokes.
     */
    private static final MultiBufferSource.BufferSource BUFFERS = MultiBufferSource.m_109900_(
            java.util.Map.of(INK, new BufferBuilder(131072)), new BufferBuilder(256));

    private static final java.util.List<DragonGlyphs.Glyph> SAID = new ArrayList<>();
    /**
     * Filled once on first use, dropping null glyphs. If spelling yields none it stays empty and
     * is retried on each call.
     */
    private static java.util.List<DragonGlyphs.Glyph> said() {
        if (SAID.isEmpty()) for (DragonGlyphs.Glyph g : DragonGlyphs.spell(DragonWord.ALL.reading
                + " " + DragonWord.HEAR.reading + " ")) if (g != null) SAID.add(g);
        return SAID;
    }

    // ---- tuning: the river and the words that ride it share this speed, so a word is borne by the
    // stroke it rides ----
    private static final double EVERY = 0.2, SPEED = 1.35, SIZE = 0.5;
    /** Near-view words can be switched off with FW_DRAGON_HEAR_NEAR=0. */
    private static final boolean NEAR_ENABLED =
            !"0".equals(System.getenv("FW_DRAGON_HEAR_NEAR"));
    /** Own-view mouth: distance ahead of the eye, drop below it, and radius. */
    private static final double MOUTH_DISTANCE = 2.4, MOUTH_DOWN = 0.26, MOUTH_RADIUS = 0.6;
    private static final double NEAR_BLEND_START = 0.65, NEAR_BLEND_END = 3.4;
    /** Size of near-view words relative to the regular ones. */
    private static final double NEAR_GLYPH_SCALE = 1.18;

    /** Active casts by caster entity id. */
    private static final Map<Integer, Cast> CASTS = new HashMap<>();
    /** Per-target word history: kept when it hears, expired when it only listens past. */
    private static final Map<Listener, List<Mark>> MARKS = new HashMap<>();
    /** Glyphs travelling from one target to the next. */
    private static final List<Leap> LEAPS = new ArrayList<>();
    private static final Map<Listener, Judged> JUDGED = new HashMap<>();
    /** The decree sounds once per cast's verdict. */
    private static final Map<CastKey, Long> VERDICT_VOICE = new HashMap<>();
    /** Listeners whose column has already broken into a crater. */
    private static final java.util.Set<Listener> BROKEN = new java.util.HashSet<>();
    private static ClientLevel world;

    private static final int STRANDS = 3;
    private static final double WIND = 0.62;
    private static final double RISE = 2.4;
    private static final double SLAM = 4.0;
    private static double lastSlam = Double.NaN;    // the slam sounds once per verdict

    /** Camera frame used to turn near words along the river as seen on screen. */
    private record NearView(Vec3 eye, Vec3 forward, Vec3 right) {
        static NearView of(Camera camera) {
            Vec3 look = new Vec3(camera.m_253058_());
            Vec3 right = new Vec3(camera.m_252775_()).m_82548_();
            return look.m_82556_() > 0.9 && right.m_82556_() > 0.9 ? new NearView(camera.m_90583_(), look, right) : null;
        }

        /** Direction of travel projected toward the view plane, leaning to the camera's right when it is short. */
        Vec3 tangent(Vec3 at, Vec3 heading) {
            Vec3 offset = at.m_82546_(eye);
            double depth = offset.m_82526_(forward);
            if (depth <= 0.15) return heading;
            Vec3 screen = heading.m_82546_(offset.m_82490_(heading.m_82526_(forward) / depth));
            double blend = Mth.m_14008_(screen.m_82553_() * 1.7, 0.0, 1.0);
            return (screen.m_82526_(right) < 0.0 ? right.m_82548_() : right).m_165921_(screen.m_82541_(), blend)
                    .m_82541_();
        }
    }

    private static final class Cast {
        final CastKey key;
        final List<Emission> tails = new ArrayList<>();
        final long start;
        final boolean overcast, burning;
        long emissionStart, transition = -1, pausedAt = -1, endedAt = -1, nextVoice;
        double lastHit = -1e9, lastContactSound = -1e9;
        /** Only a target's first resolved impact is answered at full force. */
        final Set<Integer> reached = new HashSet<>();
        Cast(CastKey key, boolean overcast, boolean burning) {
            this.key = key; emissionStart = start = key.start(); this.overcast = overcast; this.burning = burning; }

        void closeEmission(long end) {
            Emission sealed = new Emission(emissionStart, end);
            // Empty segments and exact repeats are never added, so a pause and a later stop at the
            // same tick add one tail.
            if (end > emissionStart && !tails.contains(sealed)) tails.add(sealed);
        }

        /** Still speaking: neither paused nor ended, and within the 8 s limit. */
        boolean emitting(double now) {
            return pausedAt < 0 && endedAt < 0 && now - start < 8 * 20d;
        }

        float strength(double now) {
            float grow = (float) Mth.m_14008_((now - start) / 6, 0, 1);      // blooms over a third of a second
            if (endedAt >= 0) return grow * (float) (1 - Mth.m_14008_((now - endedAt) / 10, 0, 1));
            if (pausedAt >= 0) return grow * (float) (1 - 0.7 * Mth.m_14008_((now - pausedAt) / 5, 0, 1));
            return grow;
        }
    }
    private record Emission(long from, long until) {}

    private record Mark(int glyph, double born, double angle, double height, boolean kept) {}
    private record Leap(int from, int to, double born, int glyph) {}
    private record Judged(double at, int words, Vec3 point, float width, float height) {}
    /** Identifies one cast: dimension, caster and start tick. */
    private record CastKey(ResourceLocation dimension, int caster, long start) {}
    /** One target within one cast. */
    private record Listener(CastKey cast, int target) {}

    private DragonHearFx() {}

    /**
     * Entity ids and game times belong to one level, so all state is cleared when the level
     * changes or goes away.
     */
    private static void check() {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (level == world) return;
        world = level;
        CASTS.clear(); MARKS.clear(); LEAPS.clear(); JUDGED.clear(); BROKEN.clear(); VERDICT_VOICE.clear();
    }

    private static double now(float pt) {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        // With no level every timer reads 0.
        return level == null ? 0 : level.m_46467_() + pt;
    }

    private static boolean here(ResourceLocation dimension) {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        return level != null && level.m_46472_().m_135782_().equals(dimension);
    }

    // ---- server packets ----
    static void state(DragonHearPackets.State p) {
        check();
        if (!here(p.dimension())) return;
        CastKey key = new CastKey(p.dimension(), p.casterId(), p.startedAt());
        Cast c = CASTS.get(p.casterId());
        // A packet for an older cast than the one held for this caster is ignored, so a late
        // packet cannot replace a newer cast.
        if (c != null && c.start > p.startedAt()) return;
        boolean fresh = c == null || !c.key.equals(key);
        // kinds: 0 start, 1 pause, 2 resume, 3 stop
        if (fresh && p.kind() == 3) return;
        if (fresh) { c = new Cast(key, p.overcast(), p.clauses().contains(DragonWord.BURN.ordinal())); CASTS.put(p.casterId(), c); }
        // Packets are applied in tick order. One older than the last applied transition is
        // dropped; the first always passes because transition starts at -1.
        if (p.tick() < c.transition) return;
        c.transition = p.tick();
        // Every accepted packet, pause and stop included, overwrites the start of the current
        // emission segment.
        c.emissionStart = p.emissionStart();
        switch (p.kind()) {
            case 0, 2 -> {
                c.pausedAt = c.endedAt = -1;
                // The opening word, only on the very first tick of a fresh cast.
                if (fresh && p.kind() == 0
                        && p.tick() == p.startedAt()) {
                    voice(p.casterId(), DragonSounds.word(DragonWord.HEAR), 1f, 0.95f);
                }
            }
            // Pausing seals the segment spoken so far into a tail, so what is already in the river
            // keeps flowing away.
            case 1 -> { c.pausedAt = p.tick(); c.closeEmission(p.tick()); }
            case 3 -> {
                // After a pause the segment was already sealed, so a stop only seals it when the
                // cast was still speaking.
                if (c.pausedAt < 0) c.closeEmission(p.tick());
                c.endedAt = p.tick();
            }
            default -> {}
        }
    }

    static void hits(DragonHearPackets.Hits p) {
        check();
        if (!here(p.dimension())) return;
        CastKey key = new CastKey(p.dimension(), p.casterId(), p.startedAt());
        double now = now(0);
        Cast own = CASTS.get(p.casterId());
        if (own != null && own.key.equals(key) && !p.contacts().isEmpty()) {
            own.lastHit = now;
            ClientLevel contactWorld = Minecraft.m_91087_().f_91073_;
            if (contactWorld != null) contactSound(contactWorld, own, p, now);
        }
        for (DragonHearPackets.Contact contact : p.contacts()) {
            // The glyph follows from target, tick and beam; no random source is involved.
            int glyph = Math.floorMod(contact.targetId() * 7 + (int) p.tick() + contact.beam() * 3, said().size());
            boolean judged = contact.words() > 0;
            List<Mark> history = MARKS.computeIfAbsent(new Listener(key, contact.targetId()), k -> new ArrayList<>());
            // Each further mark on a listener turns 2.399 rad past the previous one, so marks
            // spread around the target instead of piling up.
            double angle = (contact.targetId() * 1.7 + history.size() * 2.399) % (Math.PI * 2);
            // Heights step by 0.618 and wrap into 0..1, then map onto 0.25..0.85 of the target's
            // height. Example: marks 0, 1, 2 sit at 0.25, 0.62 and 0.39.
            double height = 0.25 + (history.size() * 0.618 % 1.0) * 0.6;
            history.add(new Mark(glyph, now, angle, height, judged));
            while (history.size() > (judged ? 24 : 8)) history.remove(0);
            if (contact.fromId() >= 0) LEAPS.add(new Leap(contact.fromId(), contact.targetId(), now, glyph));
        }
    }

    /** A newly reached target gets a full impact sound at the contact nearest the player; repeated contact
     *  sounds softer, at most once every 5 ticks. */
    private static void contactSound(ClientLevel level, Cast cast, DragonHearPackets.Hits hits, double now) {
        Entity first = null;
        boolean novel = false;
        LocalPlayer self = Minecraft.m_91087_().f_91074_;
        for (DragonHearPackets.Contact contact : hits.contacts()) {
            Entity target = level.m_6815_(contact.targetId());
            if (target == null) continue;
            // Any newly reached target makes the impact full, but the sound plays at the nearest
            // target. That need not be the new one. Without a local player it is the first target
            // found.
            if (cast.reached.add(contact.targetId())) novel = true;
            if (first == null || (self != null && target.m_20280_(self) < first.m_20280_(self))) first = target;
        }
        if (first == null) return;
        if (novel) {
            level.m_7785_(first.m_20185_(), first.m_20186_() + 1, first.m_20189_(), SoundEvents.f_12313_,
                    SoundSource.PLAYERS, 0.7f, 0.75f, false);
            level.m_7785_(first.m_20185_(), first.m_20186_() + 1, first.m_20189_(), SoundEvents.f_11937_,
                    SoundSource.PLAYERS, 0.35f, 1.4f, false);
            cast.lastContactSound = now;
        } else if (now - cast.lastContactSound >= 5f) {
            level.m_7785_(first.m_20185_(), first.m_20186_() + 1, first.m_20189_(), SoundEvents.f_11744_,
                    SoundSource.PLAYERS, 0.45f, 0.7f, false);
            cast.lastContactSound = now;
        }
    }

    /** A landing leaves a crater. */
    static void landed(DragonHearPackets.Landed p) {
        check();
        if (!here(p.dimension())) return;
        SiegebreakerFx.crater(new Vec3(p.x(), p.y(), p.z()), 1.4, 0.7);
    }

    static void verdict(DragonHearPackets.Verdict p) {
        check();
        if (!here(p.dimension())) return;
        CastKey key = new CastKey(p.dimension(), p.casterId(), p.startedAt());
        // Only the first judgment per listener is kept, so a repeated verdict packet does not
        // restart its column.
        for (DragonHearPackets.Judgment judgment : p.targets()) JUDGED.putIfAbsent(
                new Listener(key, judgment.targetId()),
                new Judged(p.tick(), judgment.words(),
                        new Vec3(judgment.x(), judgment.y(), judgment.z()), judgment.width(), judgment.height()));
        // Entries live 60 ticks in the tick handler. A verdict for the same cast arriving within
        // that window stays silent.
        if (VERDICT_VOICE.putIfAbsent(key, p.tick()) != null) return;

        DragonStaffPose.spoke(p.casterId());
        voice(p.casterId(), DragonSounds.DECREE.get(), 1.4f, 0.9f);
        voice(p.casterId(), DragonSounds.word(DragonWord.HEAR), 1.2f, 0.8f);
    }

    /** Plays a sound at the caster's eyes. */
    private static void voice(int casterId, SoundEvent sound, float volume, float pitch) {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        Entity caster = level == null ? null : level.m_6815_(casterId);
        if (caster == null) return;
        level.m_7785_(caster.m_20185_(), caster.m_20188_(), caster.m_20189_(), sound, SoundSource.PLAYERS,
                volume, pitch, false);
    }

    /** How strongly the caster holds the cast: rises over 3 ticks, fades over 6 after it ends or times out. */
    public static float hold(int casterId, float pt) {
        Cast cast = CASTS.get(casterId);
        if (cast == null) return 0;
        double now = now(pt);
        float bloom = (float) Mth.m_14008_((now - cast.start) / 3, 0, 1);
        if (cast.endedAt >= 0) return bloom * (float) (1 - Mth.m_14008_((now - cast.endedAt) / 6, 0, 1));
        if (now - cast.start > 8 * 20) return bloom * (float) (1 - Mth.m_14008_((now - cast.start - 8 * 20) / 6, 0, 1));
        return bloom;
    }

    /** The beat pulse while the caster is speaking. */
    public static float kick(int casterId, float pt) {
        Cast cast = CASTS.get(casterId);
        double now = now(pt);
        return cast != null && cast.emitting(now) ? (float) beat(now - cast.start) : 0;
    }

    /** A decaying pulse repeating every 4 ticks. */
    private static double beat(double age) {
        // Example: age 0 gives 1, age 2 gives exp(-2.5), about 0.08.
        double period = 4, t = (age % period) / period;
        return Math.exp(-t * 5);
    }
    /** Glow after the last hit: full for 2 ticks, then fading over 5. */
    private static float striking(Cast c, double now) {
        // Before any hit lastHit is -1e9, so the glow is 0.
        return (float) (1 - Mth.m_14008_((now - c.lastHit - 2) / 5, 0, 1));
    }

    /** Narrows the caster's own field of view while casting. */
    @SubscribeEvent
    public static void focus(ViewportEvent.ComputeFov event) {
        LocalPlayer self = Minecraft.m_91087_().f_91074_;
        if (self == null || !event.usedConfiguredFov()) return;
        float casting = hold(self.m_19879_(), (float) event.getPartialTick());
        // Narrows the view by up to 6% at full hold, passed through Comfort.fov.
        if (casting > 0.001f) event.setFOV(event.getFOV() * Comfort.fov(1 - 0.06 * casting));
    }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        ClientLevel c = Minecraft.m_91087_().f_91073_;
        // While the game is paused nothing expires and nothing is voiced.
        if (c == null || Minecraft.m_91087_().m_91104_()) return;
        check();
        long now = c.m_46467_();
        // One spoken word every 7 ticks, cycling through this phrase.
        DragonWord[] PHRASE = { DragonWord.ALL, DragonWord.HEAR, DragonWord.ALL, DragonWord.HEAR,
                DragonWord.HUSH };
        Iterator<Map.Entry<Integer, Cast>> it = CASTS.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Integer, Cast> en = it.next();
            Cast cast = en.getValue();
            // Drop casts 12 ticks after they end, or 11 s after they started.
            if ((cast.endedAt >= 0 && now - cast.endedAt > 12)
                    || now - cast.start > 20L * (8 + 12)) { it.remove(); continue; }
            // A sealed tail is dropped once its back end has travelled 22 blocks, about 16.3 ticks
            // after it closed. That is past the 20-block river.
            cast.tails.removeIf(tail -> (now - tail.until()) * SPEED > 22.0);
            // nextVoice starts at 0, so a speaking cast voices on its first tick.
            if (cast.emitting(now) && now >= cast.nextVoice) {
                // Slots count from the cast start. Example: 15 ticks in gives slot 2, ALL, at
                // pitch 0.86 + 0.08 = 0.94.
                int slot = (int) ((now - cast.start) / 7);
                voice(en.getKey(), DragonSounds.word(PHRASE[slot % PHRASE.length]), 0.42f, 0.86f + 0.04f * (slot % 3));
                cast.nextVoice = now + 7;
            }
        }
        // Unkept marks last 1.8 s, kept ones 12 s; a judged target's marks go 14 ticks after its verdict.
        double clock = now;
        MARKS.values().forEach(list -> list.removeIf(m -> (!m.kept && clock - m.born > 1.8 * 20) || clock - m.born > 12 * 20));
        MARKS.entrySet().removeIf(en -> en.getValue().isEmpty()
                || (JUDGED.get(en.getKey()) != null && clock - JUDGED.get(en.getKey()).at > 14));
        LEAPS.removeIf(l -> clock - l.born > 6);
        // 26 ticks covers the column (4 ticks) and the ring, which fades out by tick 23.
        JUDGED.values().removeIf(j -> clock - j.at > 26);
        // Once a verdict expires its listener leaves BROKEN as well.
        BROKEN.retainAll(JUDGED.keySet());
        VERDICT_VOICE.values().removeIf(loggedAt -> clock - loggedAt > 60);
    }

    @SubscribeEvent
    public static void onRender(RenderLevelStageEvent event) {
        if (ShaderCompat.skipStage()) return;
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_WEATHER) return;
        check();
        if (CASTS.isEmpty() && MARKS.isEmpty() && LEAPS.isEmpty() && JUDGED.isEmpty()) return;
        ClientLevel c = Minecraft.m_91087_().f_91073_;
        if (c == null) return;
        float pt = event.getPartialTick();
        double game = c.m_46467_() + pt;
        Camera camera = event.getCamera();
        Vec3 cam = camera.m_90583_();
        long cpuStart = DragonPerfCheck.start();
        PoseStack rawPose = event.getPoseStack();
        // Glyphs go through the GPU path when it can be started; its matrix is taken before the camera offset.
        Matrix4f nearGlyphMatrix = !CASTS.isEmpty() && DragonHearGlyphGpu.begin(said())
                ? LevelStageMatrix.forStage(rawPose) : null;

        // Camera-relative pose for all world-space strokes.
        rawPose.m_85836_();
        // The translation is undone in the finally block, so later stages see the pose unchanged.
        rawPose.m_85837_(-cam.f_82479_, -cam.f_82480_, -cam.f_82481_);
        Matrix4f pose = LevelStageMatrix.forStage(rawPose);
        VertexConsumer buf = BUFFERS.m_6299_(INK);

        try {
        for (var en : CASTS.entrySet()) {
            Entity caster = c.m_6815_(en.getKey());
            // A cast whose caster is missing or removed keeps its state but is not drawn.
            if (caster != null && !caster.m_213877_())
                cast(buf, pose, c, caster, en.getValue(), game, pt, camera);
        }
        for (var en : MARKS.entrySet()) {
            // Marks are drawn only around living entities.
            if (!(c.m_6815_(en.getKey().target()) instanceof LivingEntity entity)) continue;
            Judged judged = JUDGED.get(en.getKey());
            marks(buf, pose, entity, en.getValue(), judged == null ? -1 : judged.at, game, pt, cam);
        }
        for (Leap leap : LEAPS) leap(buf, pose, c, leap, game, pt, cam);
        for (var en : JUDGED.entrySet()) judged(buf, pose, en.getKey(), en.getValue(), game, cam);
        } finally {
        // Always restore the pose and flush the ink buffer, even if drawing fails.
        rawPose.m_85849_();
        BUFFERS.m_109912_(INK);
        // GPU glyphs are drawn after the ink strokes are flushed.
        if (nearGlyphMatrix != null) DragonHearGlyphGpu.draw(INK, nearGlyphMatrix);
        DragonPerfCheck.cpu("dragon_hear", cpuStart);
        }
    }

    /** True when the caster is the camera entity seen in first person. */
    private static boolean ownView(Entity caster) {
        Minecraft game = Minecraft.m_91087_();
        return caster == game.m_91288_() && game.f_91066_.m_92176_().m_90612_();
    }

    private static void cast(VertexConsumer buf, Matrix4f pose, ClientLevel c, Entity caster, Cast cast, double game, float pt, Camera camera) {
        Vec3 cam = camera.m_90583_();
        float strength = cast.strength(game);
        if (strength <= 0.01f) return;

        Vec3 eye = caster.m_20299_(pt);
        Vec3 forward = caster.m_20252_(pt).m_82541_();
        Vec3 right = forward.m_82537_(new Vec3(0, 1, 0));
        // Looking straight up or down leaves no horizontal right vector, so the x axis stands in.
        if (right.m_82556_() < 1.0E-4) right = new Vec3(1, 0, 0);
        right = right.m_82541_();
        Vec3 up = right.m_82537_(forward).m_82541_();
        // Seen by others the mouth sits just ahead of the head; in our own view it opens further ahead,
        // slightly below the eye line.
        boolean own = ownView(caster);
        Vec3 drop = own ? up.m_82490_(-MOUTH_DOWN) : Vec3.f_82478_;
        Vec3 anchor = own ? eye.m_82549_(forward.m_82490_(MOUTH_DISTANCE)).m_82549_(drop)
                : eye.m_82549_(forward.m_82490_(1.15));
        // The heartbeat only pulses the mouth in own view while speaking.
        double heart = own && cast.emitting(game) ? beat(game - cast.start) : 0;
        double radius = own ? MOUTH_RADIUS * (1 + 0.06 * heart)
                : 0.95;

        NearView nearView = own && NEAR_ENABLED ? NearView.of(camera) : null;
        // In own view the river climbs back toward eye level over its first 7 blocks, narrowed at the mouth.
        Bend eMouth = own ? new Bend(drop.m_82490_(-0.90), 7.0, radius * 0.80) : Bend.NONE;
        double curl = (game - cast.start) * 0.035;

        // The river runs up to 20 blocks, to the first block it hits.
        Vec3 watcher = eye;
        // The ray starts at the eye, not the mouth, so the river ends where the caster's look
        // meets a block, within 20 blocks.
        Vec3 far = watcher.m_82549_(forward.m_82490_(20.0));
        HitResult hit = c.m_45547_(new ClipContext(watcher, far, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, caster));
        Vec3 end = hit.m_6662_() == HitResult.Type.MISS ? far : hit.m_82450_();
        // Outside the near view the length is the straight distance from mouth to end, at least
        // 0.5. Inside it, it is the end's depth along forward, trimmed by nearLength.
        double fallback = nearView == null ? Math.max(0.5, end.m_82554_(anchor))
                : nearLength(c, caster, watcher, anchor, forward, eMouth,
                        Math.max(0.0, end.m_82546_(anchor).m_82526_(forward)));
        // When the own-view mouth is hidden, neither mouth nor river is drawn.
        if (nearView != null && fallback <= 0.0) return;

        Ink structure = new Ink(0.92f * strength,
                Math.min(1f, (0.85f + 0.15f * (float) heart) * strength),
                cast.burning ? 0.55f : 0.15f + 0.25f * (float) heart,
                // Fixed width in own view, distance-scaled otherwise.
                own ? 0.05 : Math.max(0.03, anchor.m_82554_(cam) * 0.004));
        float striking = striking(cast, game);   // the inner ring glows hotter after a hit
        Ink molten = new Ink(structure.black(),
                Math.min(1f, structure.ember() + 0.6f * striking),
                Math.min(1f, structure.heat() + 0.8f * striking),
                structure.width() * (1 + 0.7 * striking));
        mouth(buf, pose, anchor, right, up, forward, radius, curl, structure, molten, strength);
        if (!cast.overcast) river(buf, pose, cast, anchor, fallback, forward, right, up, own ? 0.34 : radius * 0.6, game, cam, structure, 0, eMouth, nearView);
        // Overcast: five mouths in a ring around the main one, each with its own river to the same end point.
        if (cast.overcast) for (int f = 0; f < 5; f++) {
            // Five mouths 72 degrees apart, the first straight above, slowly turning with curl.
            double a = Math.PI * 2 * f / 5 + curl * 0.5 + Math.PI / 2;
            // Ring offset is 1.75 blocks, or 1.225 in own view.
            double off = 1.75 * (own ? 0.7 : 1.0);
            Vec3 fan = anchor.m_82549_(right.m_82490_(Math.cos(a) * off)).m_82549_(up.m_82490_(Math.sin(a) * off))
                    .m_82549_(forward.m_82490_(0.4));
            Vec3 span = end.m_82546_(fan);
            double lng = span.m_82553_();
            Vec3 d = span.m_82541_();
            Vec3 side = d.m_82537_(new Vec3(0, 1, 0));
            if (side.m_82556_() < 1e-4) side = new Vec3(1, 0, 0);
            side = side.m_82541_(); Vec3 top = side.m_82537_(d).m_82541_();
            // In a near view the fan rivers are trimmed the same way, without a bend.
            if (nearView != null) lng = nearLength(c, caster, watcher, fan, d, Bend.NONE, lng);
            if (lng <= 0.0) continue;
            mouth(buf, pose, fan, side, top, d, radius * 0.36, -curl * 1.6, structure, structure, strength);
            river(buf, pose, cast, fan, lng, d, side, top, radius * (own ? 0.40 : 0.25), game, cam, structure, f + 1, Bend.NONE, nearView);
        }
    }

    /**
     * Returns how far the own-view river may run before a block cuts it, or 0 when the mouth
     * cannot be seen from the eye.
     */
    private static double nearLength(ClientLevel c, Entity caster, Vec3 watcher, Vec3 clear, Vec3 forward, Bend stem, double maximum) {
        if (maximum <= 0.0) return 0.0;
        Vec3 start = clear;
        if (clip(c, caster, watcher, start).m_6662_() != HitResult.Type.MISS) return 0.0;
        // Only the first 3.4 blocks are checked, in four pieces along the bent axis. Past them the
        // full length is returned unchecked.
        double sightCap = Math.min(maximum, NEAR_BLEND_END);
        double first = 0.0;
        for (int subdivision = 1; subdivision <= 4; subdivision++) {
            double second = sightCap * subdivision / 4.0;
            Vec3 end = stem.axis(clear, forward, second);
            HitResult hit = clip(c, caster, start, end);
            if (hit.m_6662_() != HitResult.Type.MISS) {
                double part = start.m_82554_(end);
                double portion = part > 0.0 ? Mth.m_14008_(start.m_82554_(hit.m_82450_()) / part, 0.0, 1.0) : 0.0;
                // A hit places the length inside its piece by the fraction travelled before the
                // hit. Example: a cap of 3.4 gives pieces of 0.85; a hit halfway through the
                // second piece gives 1.275.
                return Mth.m_14139_(portion, first, second);
            }
            start = end; first = second;
        }
        return maximum;
    }

    private static HitResult clip(ClientLevel c, Entity caster, Vec3 a, Vec3 b) {
        return c.m_45547_(new ClipContext(a, b, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, caster));
    }

    // ---- the FRONT: a doubled ring — the mouth, and the energy gathering behind it ----
    private static void mouth(VertexConsumer buf, Matrix4f pose, Vec3 c, Vec3 right, Vec3 up, Vec3 forward,
                              double r, double turn, Ink out, Ink in, float strength) {
        for (int s = 0; s < 2; s++) {
            ring(buf, pose, c, right, up, forward, r, turn, out, s, 1.2);
            ring(buf, pose, c, right, up, forward, r * 0.86, -turn, out, s, 0.6);
            // A small inner ring, then a seven-pointed star inside the mouth.
            ring(buf, pose, c, right, up, forward, r * 0.42, turn * 2, in, s, 0.9);
            int heads = 7;
            Vec3 headPrev = null;
            for (int i = 0; i <= heads; i++) {
                // Stepping three points at a time round seven visits 0, 3, 6, 2, 5, 1, 4 and back
                // to 0, drawing a seven-pointed star. The eighth point closes it.
                double a = turn * 1.3 + Math.PI * 2 * ((i * 3) % heads) / heads;
                Vec3 head = c.m_82549_(right.m_82490_(Math.cos(a) * r * 0.82)).m_82549_(up.m_82490_(Math.sin(a) * r * 0.82));
                if (headPrev != null) stroke(buf, pose, headPrev, head, forward, out, s, 0.5);
                headPrev = head;
            }
            // The inscription ALL HEAR, turning around the mouth.
            double even = turn * 0.6;
            DragonGlyphs.Ring word = DragonGlyphs.ring(DragonWord.ALL.reading + " " + DragonWord.HEAR.reading,
                    r * 2 * Math.PI / 0.14);
            for (float[] ch : word.pieces()) {
                // Each piece is read as start and end fractions of a turn (0 and 2), radial
                // offsets (1 and 3) and a thickness (4).
                double a0 = even + ch[0] * Math.PI * 2, a1 = even + ch[2] * Math.PI * 2;
                double r0 = r * (0.88 + 0.1 * ch[1]), r1 = r * (0.88 + 0.1 * ch[3]);
                stroke(buf, pose, c.m_82549_(right.m_82490_(Math.cos(a0) * r0)).m_82549_(up.m_82490_(Math.sin(a0) * r0)),
                        c.m_82549_(right.m_82490_(Math.cos(a1) * r1)).m_82549_(up.m_82490_(Math.sin(a1) * r1)),
                        forward, out, s, ch[4] * 0.55);
            }
        }
    }

    private static void ring(VertexConsumer buf, Matrix4f pose, Vec3 c, Vec3 right, Vec3 up, Vec3 forward,
                             double r, double turn, Ink ink, int space, double thickness) {
        int quality = 40;
        Vec3 last = null;
        // Running to quality inclusive closes the ring with its 40th segment.
        for (int i = 0; i <= quality; i++) {
            double a = turn + Math.PI * 2 * i / quality;
            Vec3 at = c.m_82549_(right.m_82490_(Math.cos(a) * r)).m_82549_(up.m_82490_(Math.sin(a) * r));
            if (last != null) stroke(buf, pose, last, at, forward, ink, space, thickness);
            last = at;
        }
    }

    /** Bends a river's axis by `rise`, eased in over `reach` blocks; a positive `gather` is the strand radius
     *  at the mouth. */
    private record Bend(Vec3 rise, double reach, double gather) {
        static final Bend NONE = new Bend(Vec3.f_82478_, 1, 0);
        /** The point at distance s along the river's centerline. */
        Vec3 axis(Vec3 mouth, Vec3 forward, double s) {
            // The eased path is skipped only when rise is that very constant; other zero vectors
            // take the eased path to the same result.
            if (rise == Vec3.f_82478_) return mouth.m_82549_(forward.m_82490_(s));
            double stage = Mth.m_14008_(s / reach, 0, 1);
            // Smooth ease: stage 0.25 gives 0.156, stage 0.5 gives 0.5.
            double held = stage * stage * (3 - 2 * stage);
            return mouth.m_82549_(forward.m_82490_(s)).m_82549_(rise.m_82490_(held));
        }
    }

    /** Three strands winding around the travelling axis. */
    private static Vec3 strand(Vec3 source, Vec3 forward, Vec3 side, Vec3 top, double mouth, int lane,
                               double along, double game, Bend bend) {
        // The strand radius widens from the mouth over the first few blocks.
        double aperture = bend.gather > 0.0 ? Mth.m_14139_(Mth.m_14008_(along / 3.5, 0, 1), bend.gather, mouth)
                : mouth * (0.45 + 0.55 * Math.min(1, along / 3.0));
        // Twist grows along the river and drifts back with time, so the strands appear to wind
        // forward.
        double twist = along * WIND - game * 0.16;
        // The lane offset repeats every STRANDS lanes, so lane s + soul * STRANDS starts at the
        // same angle as lane s. Each fan river's strands line up in phase with the main river's.
        double angle = Math.PI * 2 * (lane / (double) STRANDS) + twist;
        return bend.axis(source, forward, along)
                .m_82549_(side.m_82490_(Math.cos(angle) * aperture))
                .m_82549_(top.m_82490_(Math.sin(angle) * aperture));
    }

    private static void river(VertexConsumer buf, Matrix4f pose, Cast cast, Vec3 source, double lng, Vec3 forward, Vec3 side, Vec3 top, double mouth, double game, Vec3 cam, Ink gravity, int soul, Bend bend, NearView nearView) {
        // Closed emission segments first, then the live one.
        for (Emission tongue : cast.tails) river(buf, pose, cast, source, lng, forward, side, top, mouth, game, cam,
                gravity, soul, bend, nearView, tongue.from(), tongue.until());
        // The live segment runs only while speaking, and its emission ends at the 160-tick limit.
        if (cast.pausedAt < 0 && cast.endedAt < 0) river(buf, pose, cast, source, lng, forward, side, top, mouth, game, cam, gravity, soul,
                bend, nearView, cast.emissionStart, Math.min(game, cast.start + 8 * 20L));
    }

    private static void river(VertexConsumer buf, Matrix4f pose, Cast cast, Vec3 source,
            double lng, Vec3 forward, Vec3 side, Vec3 top, double mouth, double game, Vec3 cam,
            Ink gravity, int soul, Bend bend, NearView nearView, double emitStart, double emitEnd) {
        // A segment is drawn between two distances from the mouth. The back is how far its end has
        // travelled since emission stopped; the front is how far its start has travelled, capped
        // at the river length. Example: emitted ticks 10 to 20, now 25: back 6.75, front 20.25
        // capped at lng.
        double head = Math.max(0, game - emitEnd) * SPEED;
        double mine = Math.min(lng, (game - emitStart) * SPEED);
        // Nothing is drawn once the back has passed the front, or for a segment of zero length.
        if (mine <= head || emitStart >= emitEnd) return;
        for (int s = 0; s < STRANDS; s++) {
            Vec3 prev = null;
            double step = 0.35;
            // Steps start 0.15 in, so nothing is drawn inside the mouth itself.
            for (double d = Math.max(0.15, head); d <= mine + 1e-6; d += step) {
                Vec3 at = strand(source, forward, side, top, mouth, s + soul * STRANDS, d, game, bend);
                if (prev != null) {
                    // Fades in behind the segment's head and out toward the far end.
                    float fade = (float) (Mth.m_14008_((d - head) / 1.2, 0, 1) * (1 - Mth.m_14008_((d - lng + 1.5) / 1.5, 0, 1)));
                    Vec3 facing = cam.m_82546_(at).m_82541_();
                    Ink ink = new Ink(gravity.black() * fade * 0.9f, gravity.ember() * fade, gravity.heat(),
                            Math.max(bend.gather > 0.0 ? 0.06 : 0.03, at.m_82554_(cam) * 0.0036));
                    for (int s2 = 0;s2 < 2; s2++) stroke(buf, pose, prev, at, facing, ink,s2,0.7);
                }
                prev = at;
            }
        }
        // The words ride the strands at the river's speed, one every EVERY ticks of emission.

        List<DragonGlyphs.Glyph> said = said();
        // Words born earlier than lng / SPEED ticks ago have already run off the far end. With
        // EVERY at 0.2, five words are born per tick.
        long first = (long) Math.ceil((Math.max(emitStart, game - lng / SPEED)-cast.start)/EVERY);
        long last = (long) Math.floor((emitEnd-cast.start)/EVERY);
        for (long idx = first; idx <= last; idx++) {
            double birth = cast.start+idx*EVERY;
            double d = (game - birth) * SPEED;
            // Words not yet EVERY blocks out stay hidden, as do words born after the segment
            // closed.
            if (birth>=emitEnd|| d < EVERY || d > lng) continue;
            // Successive words take successive strands.
            int lane = (int)(idx%STRANDS);
            Vec3 spot = strand(source, forward, side, top, mouth, lane+soul*STRANDS, d, game, bend);
            Vec3 ahead = strand(source, forward, side, top, mouth, lane+soul*STRANDS, d + 0.1, game, bend);
            Vec3 heading = ahead.m_82546_(spot).m_82541_();
            // Lift is the vector from the centerline at this distance out to the strand point.
            Vec3 lift = spot.m_82546_(bend.axis(source, forward, d));
            float in = (float) Mth.m_14008_(d / 1.2, 0.2, 1);
            float out = (float) (1 - Mth.m_14008_((d - lng + 1.2) / 1.5, 0, 1));
            if (out <= 0.02f) continue;
            DragonGlyphs.Glyph glyph = said.get((int) (idx % said.size()));
            Ink ink = new Ink(gravity.black() * out, gravity.ember() * out, gravity.heat(),
                    Math.max(bend.gather > 0.0 ? 0.06 : 0.034, spot.m_82554_(cam) * 0.0042));
            // Close to the camera in a near view, words cross-fade to a larger copy turned along the
            // river as it appears on screen.
            double near = Mth.m_14008_((d - NEAR_BLEND_START) / 2.75, 0, 1);
            float blend = nearView == null ? 0f : (float) (1 - near * near * (3 - 2 * near));
            if (blend < 0.995f) hanging(buf, pose, glyph, spot, heading, lift, cam, SIZE * in, opacity(ink, 1f - blend));
            // blend is 0 without a near view, so nearView is never null here.
            if (blend > 0.005f) hanging(buf, pose, glyph, spot, nearView.tangent(spot, heading), lift, cam,
                    SIZE * in * NEAR_GLYPH_SCALE, opacity(ink, blend));
        }
    }

    /** Scales the ink's opacity, keeping its heat and width. */
    private static Ink opacity(Ink ink, float alpha) {
        return new Ink(ink.black() * alpha, ink.ember() * alpha, ink.heat(), ink.width());
    }

    /** A glyph laid along the river and turned toward the camera. `tangent` is the direction of travel;
     *  `lift` the offset from the river's axis. */
    private static void hanging(VertexConsumer buf, Matrix4f pose, DragonGlyphs.Glyph glyph, Vec3 at,
                                Vec3 tangent, Vec3 lift, Vec3 cam, double size, Ink ink) {
        Vec3 along = tangent.m_82541_();
        Vec3 toward = cam.m_82546_(at).m_82541_();
        Vec3 side = toward.m_82537_(along);
        // When the camera looks straight along the travel direction, the side falls back to the
        // lift vector.
        if (side.m_82556_() < 1e-6) side = lift;
        side = side.m_82541_();
        // The side is turned to point away from the river's axis, so the glyph stays the same way
        // up around the strand.
        if (side.m_82526_(lift) < 0.0) side = side.m_82490_(-1.0);
        double span = glyph.advance() * 0.8 * size;
        Vec3 start = at.m_82546_(along.m_82490_(span * 0.5)).m_82546_(side.m_82490_(size));
        // The GPU glyph path takes it if it can; otherwise it is drawn as strokes.
        if (DragonHearGlyphGpu.offer(glyph, start, cam, along.m_82490_(span), side.m_82490_(size), size, ink))
            return;
        Vec3 plane = along.m_82537_(side).m_82541_();      // the glyph quad's normal
        // Each stroke is read as (x, y, thickness) triples, with consecutive points joined.
        for (int pass = 0; pass < 2; pass++) for (float[] s : glyph.strokes()) for (int i = 0; i + 5 < s.length; i += 3)
                stroke(buf, pose, start.m_82549_(along.m_82490_(s[i] * span)).m_82549_(side.m_82490_(s[i + 1] * size)),
                        start.m_82549_(along.m_82490_(s[i + 3] * span)).m_82549_(side.m_82490_(s[i + 4] * size)), plane,
                        ink, pass, (s[i + 2] + s[i + 5]) * 0.5);
    }

    private static void letter(VertexConsumer buf, Matrix4f pose, DragonGlyphs.Glyph glyph, Vec3 at,
                               Vec3 along, Vec3 eye, double size, Ink ink) {
        Vec3 toward = eye.m_82546_(at);
        // Up is the direction to the eye with its part along the glyph's direction removed. World
        // up stands in when that is empty.
        Vec3 up = toward.m_82546_(along.m_82490_(toward.m_82526_(along)));
        if (up.m_82556_() < 1e-6) up = new Vec3(0, 1, 0);
        up = up.m_82541_();
        Vec3 right = along.m_82541_();
        Vec3 nrm = up.m_82537_(right).m_82541_();
        // The normal is kept pointing upward, so letters do not mirror as the view swings.
        if (nrm.f_82480_ < 0) nrm = nrm.m_82490_(-1);
        double span = glyph.advance() * 0.8 * size;
        Vec3 start = at.m_82546_(right.m_82490_(span * 0.5)).m_82546_(nrm.m_82490_(size * 0.5));
        for (int pass = 0; pass < 2; pass++) for (float[] s : glyph.strokes()) for (int i = 0; i + 5 < s.length; i += 3)
                stroke(buf, pose, start.m_82549_(right.m_82490_(s[i] * span)).m_82549_(nrm.m_82490_(s[i + 1] * size)),
                        start.m_82549_(right.m_82490_(s[i + 3] * span)).m_82549_(nrm.m_82490_(s[i + 4] * size)), up,
                        ink, pass, (s[i + 2] + s[i + 5]) * 0.5);
    }

    /** Glyphs circling a listener. After a verdict they draw in, heat up and fade. */
    private static void marks(VertexConsumer buf, Matrix4f pose, LivingEntity caster, List<Mark> marks,
                              double judgedAt, double game, float pt, Vec3 cam) {
        Vec3 feet = caster.m_20318_(pt);
        double range = caster.m_20205_() * 0.62 + 0.12;
        List<DragonGlyphs.Glyph> said = said();
        for (Mark mark : marks) {
            double age = game - mark.born;
            if (age < 0) continue;
            double rise = range, settle = 0.1;
            float fade;
            if (judgedAt >= 0) {
                // Over 6 ticks after the verdict the marks draw in to 15% of their orbit and heat
                // to full. They then fade over ticks 6 to 14.
                double t = (game - judgedAt) / 6;        // judged: draw in and heat up
                rise = range * (1 - 0.85 * Mth.m_14008_(t, 0, 1));
                settle = Mth.m_14008_(t, 0, 1);
                fade = (float) (1 - Mth.m_14008_((game - judgedAt - 6) / 8, 0, 1));
            } else {
                // Heat starts at 0.8 and cools with age, never below 0.1.
                settle = Math.max(0.1, 0.8 * Math.exp(-age / 2));              // cools after each hit
                // Unkept marks fade between ages 20 and 36, ending at their 36-tick expiry.
                fade = mark.kept ? 1f : (float) (1 - Mth.m_14008_((age - 20) / 16, 0, 1));
            }
            if (fade <= 0.02f) continue;
            double a = mark.angle + age * 0.03;
            Vec3 at = feet.m_82520_(Math.cos(a) * rise, caster.m_20206_() * mark.height, Math.sin(a) * rise);
            Vec3 side = new Vec3(-Math.sin(a), 0, Math.cos(a));
            Ink ink = new Ink(0.95f * fade, 0.9f * fade, (float) settle, Math.max(0.024, at.m_82554_(cam) * 0.0034));
            // Marks grow from 40% to full size over 1.2 ticks.
            double scale = 0.24 * Mth.m_14008_(age / 1.2, 0.4, 1);                  // grows in, doesn't pop
            letter(buf, pose, said.get(mark.glyph % said.size()), at, side,
                    cam, scale, ink);
        }
    }

    /** A glyph arcing from one target to the next over 3 ticks, then fading. */
    private static void leap(VertexConsumer buf, Matrix4f pose, ClientLevel c, Leap leap, double game, float pt, Vec3 cam) {
        Entity from = c.m_6815_(leap.from), to = c.m_6815_(leap.to);
        if (from == null || to == null) return;
        double age = game - leap.born;
        double flight = Mth.m_14008_(age / 3, 0, 1); // travel, then linger with what it reached
        Vec3 a = from.m_20318_(pt).m_82520_(0, from.m_20206_() * 0.6, 0);
        Vec3 b = to.m_20318_(pt).m_82520_(0, to.m_20206_() * 0.6, 0);
        Vec3 at = a.m_165921_(b, flight).m_82520_(0, Math.sin(flight * Math.PI) * 0.6, 0);   // a small arc
        float fade = (float) (1 - Mth.m_14008_((age - 3) / 3, 0, 1));
        Ink ink = new Ink(0.9f * fade, 0.9f * fade, 0.9f, Math.max(0.024, at.m_82554_(cam) * 0.0034));
        letter(buf, pose, said().get(leap.glyph % said().size()), at, b.m_82546_(a).m_82541_(),
                cam, 0.26, ink);
    }

    /** A column of glyphs rising above a judged target; the more words it heard, the taller the column. */
    private static void column(VertexConsumer buf, Matrix4f pose, Listener listener, Judged judged, double age, Vec3 cam) {
        List<DragonGlyphs.Glyph> said = said();
        // The column has 4 to 8 glyphs. Example: 10 words or fewer give 4, 40 give 6, 60 or more
        // give 8.
        int steps = 3 + (int) Math.round(3 * Mth.m_14008_(judged.words / 40.0, 0.25, 1.5));
        // Builds quickly, then eases: 1.2 ticks in it stands at 0.875 of its height.
        double grow = 1 - Math.pow(1 - Mth.m_14008_(age / 2.4, 0, 1), 3);   // it builds, easing out
        // The column sinks between ticks 3.4 and 4.0, gone just as the ground breaks at SLAM.
        double vanish = Mth.m_14008_((age - 3.4) / 0.6, 0, 1);
        vanish *= vanish;
        // The glyphs run sideways to this observer, so the column reads from any direction.
        Vec3 at = judged.point().m_82520_(0, judged.height(), 0);
        Vec3 along = cam.m_82546_(at).m_82541_();
        Vec3 side = new Vec3(0, 1, 0).m_82537_(along);
        if (side.m_82556_() < 1e-4) side = new Vec3(1, 0, 0);
        side = side.m_82541_();
        float cool = (float) (0.35 + 0.65 * Mth.m_14008_(age / 4, 0, 1));   // ashen → white, over the build
        for (int i = 0; i < steps; i++) {
            Vec3 here = at.m_82520_(0, (0.4 + i * 0.78) * grow * (1 - vanish), 0);        // sinks back at the end
            Ink ink = new Ink(0.95f, 0.95f, cool, Math.max(0.04, here.m_82554_(cam) * 0.0045));
            letter(buf, pose, said.get((listener.target() + i) % said.size()), here, side,
                    cam, 0.62 * (0.7 + 0.3 * grow), ink);
        }
    }

    /** After the column, the ground breaks: a crater and one slam per verdict, then a flat ring inscribed
     *  HEAR that writes itself in, shrinks a little and fades. */
    private static void judged(VertexConsumer buf, Matrix4f pose, Listener listener, Judged judged, double game, Vec3 cam) {
        double t = game - judged.at;
        if (t < SLAM) { column(buf, pose, listener, judged, t, cam); return; }   // still gathering above
        // The column runs while t is below SLAM (4 ticks). Ring time then restarts at 1, so the
        // inscription opens half written.
        t -= 3.0;
        // The first frame past the column breaks the ground once per listener. BROKEN keeps it
        // from repeating while the verdict lives.
        if (BROKEN.add(listener)) {
            double depth = Mth.m_14008_(judged.words / 40.0, 0.25, 1.5);
            SiegebreakerFx.crater(judged.point(), 1.2 + 1.4 * depth, 0.6 + 0.6 * depth);
            // One slam per verdict, however many targets it judged.
            ClientLevel level = Minecraft.m_91087_().f_91073_;
            // lastSlam is shared across all verdicts and compared by verdict tick, so targets
            // judged at the same tick share one slam. Its NaN start never matches, so the first
            // slam always plays.
            if (level != null && judged.at != lastSlam) {
                lastSlam = judged.at;
                level.m_7785_(judged.point().f_82479_, judged.point().f_82480_, judged.point().f_82481_,
                        SoundEvents.f_11913_, SoundSource.PLAYERS, 0.8f, 0.7f, false);
                level.m_7785_(judged.point().f_82479_, judged.point().f_82480_, judged.point().f_82481_,
                        SoundEvents.f_11668_, SoundSource.PLAYERS, 0.5f, 0.6f, false);
            }
        }
        // The ring fades between ring times 6 and 20, that is 9 to 23 ticks after the verdict,
        // before JUDGED drops it at 26.
        float fade = (float) (1 - Mth.m_14008_((t - 6) / 14, 0, 1));
        if (fade <= 0.02f) return;
        Vec3 at = judged.point().m_82520_(0, judged.height() * 0.5, 0);
        // The ring grows with the word count, within limits.
        double scale = Mth.m_14008_(judged.words / 40.0, 0.2, 1.5);
        // The ring shrinks by up to a quarter over its first 4 ticks.
        double r = (judged.width() * 0.6 + 0.5) * (1 + 0.35 * scale) * (1 - 0.25 * Mth.m_14008_(t / 4, 0, 1));
        Vec3 axis = new Vec3(0, 1, 0), side = new Vec3(1, 0, 0), top = new Vec3(0, 0, 1);
        // Heat starts at 0.625 when the ring appears and reaches full 4 ticks later.
        float heat = (float) Mth.m_14008_(0.5 + t / 8, 0, 1);        // heats up over time
        Ink ink = new Ink(0.95f * fade, 0.95f * fade, heat, Math.max(0.04, at.m_82554_(cam) * 0.004) * (1 + 0.5 * scale));
        // The inscription writes itself in over 2 ticks.
        double cut = Mth.m_14008_(t / 2, 0, 1);
        DragonGlyphs.Ring word = DragonGlyphs.ring(DragonWord.HEAR.reading, r * 2 * Math.PI / 0.3);
        for (int s = 0; s < 2; s++) {
            ring(buf, pose, at, side, top, axis, r * 1.18, t * 0.05, ink, s, 1.4);
            for (float[] ch : word.pieces()) {
                // Pieces appear in order of their start fraction as cut runs from 0 to 1.
                if (ch[0] > cut) continue;            // not written yet
                double a0 = ch[0] * Math.PI * 2, a1 = ch[2] * Math.PI * 2;
                double r0 = r * (0.95 + 0.18 * ch[1]), r1 = r * (0.95 + 0.18 * ch[3]);
                stroke(buf, pose, at.m_82549_(side.m_82490_(Math.cos(a0) * r0)).m_82549_(top.m_82490_(Math.sin(a0) * r0)),
                        at.m_82549_(side.m_82490_(Math.cos(a1) * r1)).m_82549_(top.m_82490_(Math.sin(a1) * r1)),
                        axis, ink, s, ch[4] * 1.3);
            }
        }
    }

}
