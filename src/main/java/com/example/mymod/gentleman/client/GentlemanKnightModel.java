/*
 * Poses a knight model built from a loaded rig on every frame. It turns the entity's state into an
 * immutable Instance, samples keyframe clips for it, and then layers gait, head look, hit flinch,
 * per-bone look visibility and a dissolve cutoff on top. When the Instance changes between frames
 * and both sides allow blending, it builds a PoseResidual from the old and new sampling paths and
 * adds it to the freshly sampled pose until the transition span runs out. Per-knight state lives
 * in static weak maps keyed by entity, so one model serves every knight. Poses travel as flat
 * double arrays with six slots per bone, in the order of the root's part stream.
 */
package com.example.mymod.gentleman.client;

import com.example.mymod.client.anim.HitFlinch;
import com.example.mymod.client.anim.HitRecoil;
import com.example.mymod.client.anim.InertialScalar;
import com.example.mymod.client.anim.InertialTransition;
import com.example.mymod.client.anim.PoseResidual;
import com.example.mymod.client.rig.RigLoader;
import com.example.mymod.gentleman.entity.CourtSweep;
import com.example.mymod.gentleman.entity.GentlemanKnightEntity;
import com.example.mymod.gentleman.entity.KnightMove;
import com.mojang.blaze3d.vertex.PoseStack;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.WeakHashMap;

import net.minecraft.client.animation.AnimationDefinition;
import net.minecraft.client.animation.KeyframeAnimations;
import net.minecraft.client.model.HierarchicalModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/** Knight model whose bones, animations and per-bone looks all come from a loaded rig. */
public final class GentlemanKnightModel extends HierarchicalModel<GentlemanKnightEntity> {

    /**
     * Every named bone is looked up beneath this part, so it must be assigned before any child()
     * call in the constructor.
     */
    private final ModelPart root;
    private final ModelPart head;
    private final ModelPart waist;
    private final ModelPart torso;
    /**
     * Besides supplying clips by name, this map's identity serves as TransitionState.generation,
     * so handing in a different map resets every knight's transition.
     */
    private final Map<String, AnimationDefinition> animations;
    /**
     * Bones that are shown only while the knight's current Look equals the paired Look.
     */
    private final List<LookPart> lookParts = new ArrayList<>();

    private record LookPart(ModelPart part, GentlemanKnightEntity.Look look) {}

    public GentlemanKnightModel(RigLoader.Rig rig) {
        super(RenderType::m_110452_);
        this.root = rig.layer().m_171564_();
        this.animations = rig.animations();
        // The rig must contain head, waist and torso; if any is missing, orElseThrow fails the
        // constructor.
        this.head = child("head").orElseThrow();
        this.waist = child("waist").orElseThrow();
        this.torso = child("torso").orElseThrow();
        // The order of this stream fixes each bone's index in the pose arrays, in durations and in
        // nameOf, which treats index 0 as root.
        this.parts = root.m_171331_().toList();
        // Each bone gets six channels, three LINEAR then three ANGLE_RADIANS, so a 20-bone rig
        // gets 120 channels.
        this.channels = new InertialTransition.Channel[parts.size() * 6];
        this.durations = new double[channels.length];
        // For each bone this holds the index of its first angular channel, part*6+3; bone 2 maps
        // to 15.
        this.rotations = new int[parts.size()];
        for (int part = 0; part < parts.size(); part++) {
            rotations[part] = part * 6 + 3;
        }
        for (int part = 0; part < parts.size(); part++) {
            for (int component = 0; component < 6; component++) {
                channels[part * 6 + component] = component < 3
                    ? InertialTransition.Channel.LINEAR
                    : InertialTransition.Channel.ANGLE_RADIANS;
                durations[part * 6 + component] = TRANSITION_TICKS;
            }
        }
        // A mask multiplier replaces the span of all six channels of its bone; for example
        // cape_w_low at 1.7 gives 6.8 ticks. A NaN, infinite or negative multiplier throws, and a
        // mask name the rig lacks fails at orElseThrow. With TUNED off the map is empty and every
        // span stays 4.
        BONE_DURATION_MASK.forEach((name, multiplier) -> {
            if (!Double.isFinite(multiplier) || multiplier < 0.0) throw new IllegalArgumentException("Invalid bone mask " + name);
            ModelPart part = "root".equals(name) ? root : child(name).orElseThrow();
            int index = parts.indexOf(part);
            for (int component = 0; component < 6; component++) {
                durations[index * 6 + component] = TRANSITION_TICKS * multiplier;
            }
        });
        // The longest span becomes the residual's active length, for example 6.8 ticks under the
        // tuned mask.
        double longest = 0.0;
        for (double duration : durations) longest = Math.max(longest, duration);
        this.longestDuration = longest;
        // Each rig look entry pairs a bone name with a Look constant name, upper-cased with
        // Locale.ROOT before valueOf. An unknown look name throws, while a missing bone is
        // skipped.
        rig.looks().forEach((name, look) -> child(name).ifPresent(part -> lookParts.add(new LookPart(part,
            GentlemanKnightEntity.Look.valueOf(look.toUpperCase(Locale.ROOT))))));
        // undone and undoneAt stay parallel: only bones the rig has are added, each with its
        // threshold, in table order.
        List<Float> at = new ArrayList<>();
        for (Object[] entry : DISSOLVE) {
            child((String) entry[0]).ifPresent(part -> { undone.add(part); at.add((Float) entry[1]); });
        }
        undoneAt = new float[at.size()];
        for (int i = 0; i < undoneAt.length; i++) undoneAt[i] = at.get(i);
    }

    // Bones and the dissolve depth past which each is hidden. Bones the rig lacks are skipped.
    private static final Object[][] DISSOLVE = {
        {"greave", 0.05f}, {"left_shin", 0.08f}, {"right_shin", 0.12f},
        {"left_thigh", 0.22f}, {"right_thigh", 0.26f}, {"skirt", 0.32f},
        {"tabard_flap", 0.36f}, {"torso", 0.46f}, {"tabard", 0.48f},
        {"left_arm", 0.55f}, {"pauldron", 0.57f}, {"cape_w_low", 0.60f}, {"cape_b_low", 0.62f},
        {"cape_w", 0.66f}, {"cape_b", 0.68f}, {"right_arm", 0.72f},
        {"head", 0.80f}, {"basin", 0.80f}, {"helm", 0.82f},
        {"plume", 0.86f}, {"plume_mid", 0.88f}, {"plume_tip", 0.90f},
        {"lance", 0.93f}, {"banner", 0.97f}, {"banner_outer", 0.99f},
    };

    /** Parts that are hidden once {@link #dissolve} exceeds their matching threshold in {@code undoneAt}. */
    private final List<ModelPart> undone = new ArrayList<>();
    /**
     * Threshold per entry of undone, at the same index.
     */
    private final float[] undoneAt;
    /**
     * Set from outside. At 0 nothing is hidden because every threshold is positive. At 0.5 the
     * nine bones from greave through tabard are hidden, and above 0.99 all listed bones are.
     */
    public float dissolve;

    /**
     * Runs after the pose is built each frame, so each listed bone's f_233556_ flag follows the
     * current dissolve value.
     */
    private void applyDissolve() {
        for (int i = 0; i < undone.size(); i++) undone.get(i).f_233556_ = dissolve > undoneAt[i];
    }

    /**
     * Scans every part in the root's stream, keeps the first that passes m_233562_(name) and
     * returns its m_171324_(name). When none passes it returns empty, which callers use to skip or
     * reject missing bones.
     */
    private Optional<ModelPart> child(String name) {
        return root.m_171331_().filter(part -> part.m_233562_(name)).findFirst().map(part -> part.m_171324_(name));
    }

    @Override
    public ModelPart m_142109_() {
        return root;
    }

    /**
     * Per-frame entry. In film playback (filmTick >= 0) time is exactly that tick. Otherwise it is
     * the world tick plus the fractional part ageInTicks - f_19797_, so world tick 1000 with
     * ageInTicks 250.4 and f_19797_ 250 gives 1000.4.
     */
    @Override
    public void m_6973_(GentlemanKnightEntity knight, float limbSwing, float limbSwingAmount,
                        float ageInTicks, float netHeadYaw, float headPitch) {
        long filmTick = GentlemanKnightFilm.sampleTick(knight);
        long tick = filmTick >= 0 ? filmTick : knight.m_9236_().m_46467_();
        double time = filmTick >= 0
            ? filmTick
            : (double) tick + (ageInTicks - knight.f_19797_);
        Instance instance = instance(knight, time);
        Gait gait = gait(knight, tick);
        float replayFraction = filmTick >= 0 ? 0.0f : ageInTicks - knight.f_19797_;
        // The gait phase is pushed forward by rate times the partial tick; phase 12 at rate 0.8
        // with fraction 0.5 gives a swing of 12.4.
        Inputs inputs = new Inputs(time, ageInTicks, (float) (gait.phase + gait.rate * replayFraction),
            (float) gait.rate, (float) gait.run, netHeadYaw, headPitch);
        // With inertia off, no per-knight transition state is read or stored and the target pose
        // is shown directly.
        if (!INERTIA) {
            sample(instance, time, inputs, null);
            flinch(knight, filmTick >= 0 ? 0.0f : ageInTicks - knight.f_19797_);
            applyLook(knight); applyDissolve();
            GentlemanKnightFilm.sampled(knight, false, 0.0);
            return;
        }
        // State restarts when there is none, when the level changed, when the animation map was
        // replaced, or when the clock jumped more than 40 ticks either way. A fresh state has no
        // residual and a since of negative infinity.
        TransitionState state = STATES.get(knight);
        if (state == null || state.level.get() != knight.m_9236_() || state.generation != animations
                || Math.abs((double) tick - state.gameTick) > CLOCK_RESET_TICKS) {
            state = new TransitionState(knight.m_9236_(), animations, instance, null,
                Double.NEGATIVE_INFINITY, 0.0, tick);
            STATES.put(knight, state);
        } else if (!state.instance.equals(instance)) {
            TransitionState current = state;
            PoseResidual relative = null;
            // changeTick returns Long.MAX_VALUE for a removed staged clip, which is capped to now.
            // If nothing tracked changed it returns Long.MIN_VALUE, and the 40-tick test below
            // then rejects the blend.
            double since = Math.min(time, instance.changeTick(state.instance));
            double[] spans = durations;
            // A blend needs both instances to blend, a move or staged clip involved, a change no
            // earlier than the previous transition's start, and a change at most 40 ticks ago.
            if (state.instance.blends()
                && instance.blends()
                && (state.instance.move != KnightMove.NONE
                    || instance.move != KnightMove.NONE
                    || !Objects.equals(state.instance.staged, instance.staged))
                && since >= state.since
                && time - since <= 40.0) {
                Instance previous = state.instance;
                double pace = pace(previous.move, instance.move);
                // The array is cloned before scaling so the shared durations are never changed;
                // attack to attack at pace 0.75 turns 4 ticks into 3.
                spans = pace == 1.0 ? durations : durations.clone();
                if (pace != 1.0) {
                    for (int channel = 0; channel < spans.length; channel++) spans[channel] *= pace;
                }
                // The from-sampler adds any still-running earlier residual, so a chained
                // transition starts from the pose that was actually shown. current is a fixed copy
                // because state is reassigned below.
                relative = InertialTransition.between(since, VELOCITY_STEP_TICKS,
                    (clock, pose) -> {
                        sample(previous, clock, inputs, pose);
                        if (current.residual != null) current.residual.apply(clock, pose, pose);
                    },
                    (clock, pose) -> sample(instance, clock, inputs, pose),
                    channels, spans, rotations);
                if (DEBUG && relative instanceof InertialTransition transition)
                    debug(previous, instance, since, time, transition);
            }
            // The active length is scaled by the same pace; for example 6.8 * 0.85 gives 5.78
            // ticks. Without a blend, since is negative infinity and the residual is null.
            state = new TransitionState(knight.m_9236_(), animations, instance, relative,
                relative == null ? Double.NEGATIVE_INFINITY : since, longestDuration * pace(state.instance.move, instance.move), tick);
            STATES.put(knight, state);
        }
        // Records the tick that the clock-jump test compares against on the next frame.
        if (state.gameTick != tick) state.gameTick = tick;
        // The transition samplers leave scratch poses on the bones, so the target is sampled again
        // here for the real frame.
        sample(instance, time, inputs, null);
        boolean relativeActive = state.residual != null && time - state.since < state.length;
        if (relativeActive) {
            // The bones are read into an array, the residual is applied in place, and the result
            // is written back.
            double[] pose = new double[channels.length];
            readPose(pose);
            state.residual.apply(time, pose, pose);
            writePose(pose);
        }
        // Flinch, look and dissolve come after any blending, so they apply on top of the final
        // pose.
        flinch(knight, filmTick >= 0 ? 0.0f : ageInTicks - knight.f_19797_);
        applyLook(knight); applyDissolve();
        GentlemanKnightFilm.sampled(knight, relativeActive, relativeActive ? time - state.since : 0.0);
    }

    // Hit reaction layered over whatever pose is playing, leaning away from the damage source.
    private void flinch(GentlemanKnightEntity knight, float partialTick) {
        // A zero or negative recoil amount leaves the pose untouched.
        double amount = HitRecoil.amount(knight, partialTick);
        if (amount <= 0.0) return;
        // With no source position, the knight leans straight back: full backward weight and no
        // side weight.
        double[] hit = {1.0, 0.0};
        DamageSource damage = knight.m_21225_();
        Vec3 source = damage == null ? null : damage.m_7270_();
        if (source != null) {
            hit = HitFlinch.direction(source.f_82479_ - knight.m_20185_(),
                source.f_82481_ - knight.m_20189_(), knight.f_20883_);
            // A zero direction vector also falls back to straight back.
            if (hit[0] == 0.0 && hit[1] == 0.0) hit = new double[] {1.0, 0.0};
        }
        float backward = (float) (hit[0] * amount), side = (float) (hit[1] * amount);
        // At amount 1 straight back, f_104203_ drops by 0.026 on the waist, 0.07 on the torso and
        // 0.1 on the head. The side weight feeds f_104205_, plus f_104204_ on the torso.
        waist.f_104203_ -= backward * 0.026f; waist.f_104205_ += side * 0.020f;
        torso.f_104203_ -= backward * 0.07f; torso.f_104205_ += side * 0.06f;
        torso.f_104204_ -= side * 0.05f;
        head.f_104203_ -= backward * 0.1f; head.f_104205_ += side * 0.07f;
    }

    private void applyLook(GentlemanKnightEntity knight) {
        GentlemanKnightEntity.Look look = knight.look();
        // Each look bone's f_104207_ becomes true only when its Look equals the knight's current
        // one.
        for (LookPart part : lookParts) part.part().f_104207_ = part.look() == look;
    }

    /**
     * A single scratch vector is handed to every keyframe call.
     */
    private final Vector3f animationScratch = new Vector3f();

    private record Inputs(double time, float age, float swing, float speed, float run, float yaw, float pitch) {}

    private void sample(Instance instance, double time, Inputs inputs, double[] pose) {
        // Every part is reset with m_233569_ first, so clips start from a fresh pose and no
        // earlier sample leaks in. With a pose array, the result is then copied out for the
        // transition.
        parts.forEach(ModelPart::m_233569_);
        animateInstance(instance, time, inputs);
        if (pose != null) readPose(pose);
    }

    private void animateInstance(Instance instance, double time, Inputs inputs) {
        GentlemanKnightEntity.Stance stance = instance.stance;
        // Priority order is staged clip, then court pose, then standing move clip, then ride clip,
        // then stance clip with gait layers. Each of the first four returns early.
        if (instance.staged != null) { animate(instance.staged.animation, time - instance.staged.start); return; }
        // Court time is scaled by its rate, so 10 ticks at rate 1.2 sample the clip at 12.
        if (instance.court != null) { animate(instance.court.animation, (time - instance.court.start) * instance.court.rate); return; }
        AnimationDefinition move = stance == GentlemanKnightEntity.Stance.STAND && instance.move != KnightMove.NONE
            ? animations.get(instance.evade > 0 ? "evade_l" : instance.evade < 0 ? "evade_r" : instance.move.animation)
            : null;
        if (move != null) { animate(move, time - instance.moveStart); return; }
        AnimationDefinition outer = animations.get(instance.passenger ? "ride" : stance.animation);
        // The ride clip runs on the age clock shifted by the sampling offset, so at the frame's
        // own time it plays at ageInTicks.
        if (instance.passenger && outer != null) { animate(outer, inputs.age + time - inputs.time); return; }
        if (outer != null) animate(outer, time - instance.stanceStart);
        if (stance == GentlemanKnightEntity.Stance.STAND) {
            // Swing is carried forward to the sampled clock. Weight is 2.2 times the speed, capped
            // at 1, so a speed of 0.3 gives 0.66.
            float swing = inputs.swing + (float) (time - inputs.time) * inputs.speed;
            float weight = Math.min(Math.abs(inputs.speed) * 2.2f, 1.0f);
            // Walk takes weight*(1-run) and run takes weight*run, so the two always sum to weight.
            stride(animations.get("walk"), swing, weight * (1.0f - inputs.run));
            stride(animations.get("run"), swing, weight * inputs.run);
            // Head yaw is clamped to ±40 degrees and pitch to ±25, then converted to radians.
            head.f_104204_ += Mth.m_14036_(inputs.yaw, -40.0f, 40.0f) * 0.017453292f;
            head.f_104203_ += Mth.m_14036_(inputs.pitch, -25.0f, 25.0f) * 0.017453292f;
        }
    }

    /** Layers a looping gait clip at the given phase and weight; the phase wraps around the clip length. */
    private void stride(AnimationDefinition animation, float swing, float weight) {
        if (animation == null || weight <= 0.001f) return;
        // A swing of 12.4 gives 1240 ms, which wraps to 40 on a 1200 ms clip. floorMod keeps
        // backward swing in range, so -50 becomes 1150, and Math.max avoids a zero modulus.
        KeyframeAnimations.m_232319_(this, animation,
            Math.floorMod((long) (swing * 100.0f), Math.max(1L, (long) (animation.f_232255_() * 1000.0f))),
            weight, animationScratch);
    }

    /**
     * A name with no clip does nothing.
     */
    private void animate(String name, double time) {
        AnimationDefinition animation = animations.get(name);
        if (animation != null) animate(animation, time);
    }

    private void animate(AnimationDefinition animation, double time) {
        // Ticks become milliseconds at 20 ticks per second with negative time clamped to 0; 30
        // ticks gives 1500 ms.
        KeyframeAnimations.m_232319_(this, animation, (long) ((float) (Math.max(0.0, time) / 20.0) * 1000.0f), 1.0f, animationScratch);
    }

    /** Everything the pose is a pure function of. Equal instances describe the same visual. */
    private record Instance(GentlemanKnightEntity.Stance stance, KnightMove move, long moveStart, long stanceStart,
                            boolean passenger, long courtStart, int courtCount, CourtPose court,
                            CourtPose staged, int evade) {
        /**
         * On foot means standing, not riding, no court pose, not RIDE_CLEAVE, and a move clip name
         * without the court_ prefix.
         */
        boolean onFoot() { return stance == GentlemanKnightEntity.Stance.STAND && !passenger && court == null
            && move != KnightMove.RIDE_CLEAVE && !move.animation.startsWith("court_"); }

        // Staged poses blend unless riding; otherwise only on-foot poses blend.
        boolean blends() { return staged != null ? !passenger : onFoot(); }

        // Latest tick at which something that shapes the pose changed relative to the earlier instance.
        double changeTick(Instance from) {
            // Long.MIN_VALUE means nothing tracked changed. A move changed at 500 and a stance
            // changed at 480 yield 500.
            long changed = Long.MIN_VALUE;
            if (move != from.move || moveStart != from.moveStart) changed = moveStart;
            if (stance != from.stance || stanceStart != from.stanceStart) changed = Math.max(changed, stanceStart);
            if (staged != null && !staged.equals(from.staged)) changed = Math.max(changed, (long) staged.start);
            // A removed staged clip changes the pose now; the caller caps this at the current time.
            if (staged == null && from.staged != null) changed = Long.MAX_VALUE;
            // An evade side change counts from the move's start tick.
            if (evade != from.evade) changed = Math.max(changed, moveStart);
            return changed;
        }
    }

    /**
     * Replaces any earlier staged clip for this knight. It plays at rate 1 from start and
     * overrides every other clip in animateInstance.
     */
    public static void stage(GentlemanKnightEntity knight, String animation, long start) {
        STAGED.put(knight, new CourtPose(animation, start, 1.0, -1));
    }
    /**
     * Once the map is empty, instance() skips the lookup entirely.
     */
    public static void unstageAll() { STAGED.clear(); }

    // An animation played from a start tick at a rate; sweep is the sweep index, or -1 for none.
    private record CourtPose(String animation, double start, double rate, int sweep) {}

    /**
     * Base transition span in ticks for every channel, before mask and pace scaling.
     */
    private static final double TRANSITION_TICKS = 4.0;

    private void debug(Instance from, Instance to, double since, double now,
            InertialTransition transition) {
        StringBuilder output = new StringBuilder(String.format(
            "KNIGHT INERTIA %s->%s start=%.2f now=%.2f%n", from.move, to.move, since, now));
        for (int channel = 0; channel < transition.channels(); channel++) {
            InertialScalar scalar = transition.channel(channel);
            // Only channels with an initial displacement or velocity of at least 0.02 in magnitude
            // are printed; channel/6 gives the bone and channel%6 the component.
            if (Math.abs(scalar.initialDisplacement()) < 0.02 && Math.abs(scalar.initialVelocity()) < 0.02) continue;
            output.append(String.format("  part %d %s %s d0=%.3f v0=%.3f T=%.2f a0=%.3f%n",
                channel / 6, nameOf(channel / 6), new String[] {"x", "y", "z", "xRot", "yRot", "zRot"}[channel % 6],
                scalar.initialDisplacement(), scalar.initialVelocity(), scalar.duration(), scalar.initialAcceleration()));
        }
        System.out.print(output);
    }

    /**
     * Index 0 is reported as root. Other indices are matched against a fixed name list, and
     * anything unmatched prints "?".
     */
    private String nameOf(int part) {
        if (part == 0) return "root";
        for (String field : new String[] {"waist", "torso", "head", "right_arm", "left_arm", "lance",
                "banner", "banner_outer", "cape_w", "cape_b", "cape_w_low", "cape_b_low", "tabard",
                "tabard_flap", "skirt", "right_thigh", "right_shin", "left_thigh", "left_shin", "greave"}) {
            Optional<ModelPart> child = child(field);
            if (child.isPresent() && parts.indexOf(child.get()) == part) return field;
        }
        return "?";
    }
    /**
     * Inertia and tuning stay on unless their variable is exactly "0", so an unset variable leaves
     * them on; debug output needs exactly "1". All three are read once at class load.
     */
    private static final boolean INERTIA = !"0".equals(System.getenv("FW_KNIGHT_INERTIA"));
    static boolean inertiaEnabled() { return INERTIA; }
    private static final boolean DEBUG = "1".equals(System.getenv("FW_KNIGHT_INERTIA_DEBUG"));
    private static final boolean TUNED = !"0".equals(System.getenv("FW_KNIGHT_INERTIA_TUNE"));
    private static final double VELOCITY_STEP_TICKS = 0.1;
    /**
     * A gap larger than this between a knight's stored tick and the current tick discards its
     * transition state.
     */
    private static final long CLOCK_RESET_TICKS = 40L;

    static double pace(KnightMove from, KnightMove to) {
        if (!TUNED) return 1.0;
        // A move counts as an attack when its hitFrom is non-negative.
        boolean fromAttack = from.hitFrom >= 0;
        boolean toAttack = to.hitFrom >= 0;
        if (fromAttack && toAttack) return 0.75;
        if (toAttack) return 0.85;
        // Attack into attack runs at 0.75 and anything into an attack at 0.85. An attack back to
        // NONE runs at 1.5, so 4 ticks become 6, and every other case stays at 1.
        if (fromAttack && to == KnightMove.NONE) return 1.5;
        return 1.0;
    }

    private final double[] durations;
    private final InertialTransition.Channel[] channels;
    private final int[] rotations;
    private final double longestDuration;

    // Per-bone multipliers on the transition span.
    private static final Map<String, Double> BONE_DURATION_MASK = TUNED ? Map.ofEntries(
            Map.entry("right_arm", 0.8), Map.entry("lance", 0.8), Map.entry("left_arm", 0.9),
            Map.entry("head", 1.1),
            Map.entry("right_thigh", 1.25), Map.entry("left_thigh", 1.25),
            Map.entry("right_shin", 1.25), Map.entry("left_shin", 1.25),
            Map.entry("cape_w", 1.5), Map.entry("cape_b", 1.5),
            Map.entry("cape_w_low", 1.7), Map.entry("cape_b_low", 1.7),
            Map.entry("tabard", 1.4), Map.entry("tabard_flap", 1.4),
            Map.entry("skirt", 1.3)) : Map.of();

    private static final class Gait {
        /**
         * Long.MIN_VALUE marks a gait that has never been stepped.
         */
        long tick = Long.MIN_VALUE;
        double phase, rate, run;
    }

    private static final class TransitionState {
        /**
         * The level is held weakly and compared by identity, so a level change resets the state
         * without keeping the old level alive.
         */
        final WeakReference<Object> level;
        final double length;
        final Object generation;
        final Instance instance;
        final PoseResidual residual;
        /**
         * Clock time the current residual started; it is negative infinity when there is no
         * residual.
         */
        final double since;
        long gameTick;
        TransitionState(Object levelReference, Object animations, Instance instance,
                PoseResidual residual, double since, double length, long gameTick) {
            this.level = new WeakReference<>(levelReference);
            this.length = length;
            this.generation = animations;
            this.instance = instance;
            this.residual = residual;
            this.since = since;
            this.gameTick = gameTick;
        }
    }

    /**
     * Weak keys let the entries go away together with their entities.
     */
    private static final Map<GentlemanKnightEntity, TransitionState> STATES = new WeakHashMap<>();

    private final List<ModelPart> parts;

    private static final Map<GentlemanKnightEntity, CourtPose> STAGED = new WeakHashMap<>();
    private static final Map<GentlemanKnightEntity, Gait> GAITS = new WeakHashMap<>();
    /**
     * Each entry is {guard move start tick, latched side}.
     */
    private static final Map<GentlemanKnightEntity, long[]> EVADES = new WeakHashMap<>();
    // Speed is measured in body scales per tick and the phase is accumulated per game tick rather
    // than read off the clock, catching up at most five ticks at once. The run weight eases in from
    // the same measured speed.
    private static final double RUN_FROM = 0.15, RUN_TO = 0.26;
    private static final double EVADE_SPEED = 0.2;
    private static final int EVADE_WINDOW = 6;

    private static Gait gait(GentlemanKnightEntity knight, long gameTick) {
        Gait gait = GAITS.computeIfAbsent(knight, key -> new Gait());
        // Gait advances once per game tick no matter how many frames are drawn.
        if (gait.tick == gameTick) return gait;
        // The first update and a backward clock each take one step; otherwise it catches up, for
        // example from tick 100 to tick 103 in three steps.
        long ticks = gait.tick == Long.MIN_VALUE || gameTick < gait.tick
            ? 1L : Math.min(5L, gameTick - gait.tick);
        gait.tick = gameTick;
        double dx = knight.m_20185_() - knight.f_19854_, dz = knight.m_20189_() - knight.f_19856_;
        // Speed is divided by the body scale, clamped to at least 0.25.
        double scale = Math.max(0.25f, knight.bodyScale(1.0f));
        double speed = Math.sqrt(dx * dx + dz * dz) / scale;
        double facing = Math.toRadians(knight.f_20883_);
        double forward = -Math.sin(facing) * dx + Math.cos(facing) * dz;
        // Motion more than 0.35 of the horizontal distance against the facing flips the rate
        // negative. Magnitude is 4 times the speed, capped at 1, so a speed of 0.1 gives 0.4.
        double walking = speed, targetRate = (forward < -0.35 * Math.sqrt(dx * dx + dz * dz) ? -1.0 : 1.0) * Math.min(walking * 4.0, 1.0);
        // Speed 0.2 maps to 0.4545, which the smoothstep below turns into about 0.432.
        double targetRun = Mth.m_14008_((walking - RUN_FROM) / (RUN_TO - RUN_FROM), 0.0, 1.0);
        for (long step = 0; step < ticks; step++) {
            // Each step eases rate 40% and run 25% toward their targets.
            gait.rate += (targetRate - gait.rate) * 0.4;
            gait.phase += gait.rate;
            gait.run += (targetRun * targetRun * (3.0 - 2.0 * targetRun) - gait.run) * 0.25;
        }
        return gait;
    }

    /** Which side a standing guard evades to (+1, -1, or 0 for none), taken from the sideways part of
     *  his current motion. Latched per guard start tick; once the first few ticks of a guard pass
     *  without a clear sideways step, it stays 0 for that guard. */
    private static int evadeSide(GentlemanKnightEntity knight, double time) {
        // Only a standing guard can evade.
        if (knight.move() != KnightMove.GUARD || knight.stance() != GentlemanKnightEntity.Stance.STAND) return 0;
        long move = knight.moveStartTick();
        long[] record = EVADES.get(knight);
        // Within the same guard, a latched result is returned unchanged.
        if (record != null && record[0] == move) return (int) record[1];
        double dx = knight.m_20185_() - knight.f_19854_, dz = knight.m_20189_() - knight.f_19856_;
        double speed = Math.sqrt(dx * dx + dz * dz);
        double yaw = Math.toRadians(knight.f_20883_);
        double lateral = Math.cos(yaw) * dx + Math.sin(yaw) * dz;
        // No evade when speed is under 0.2 times body scale or the sideways part is under 60% of
        // the motion. After 6 ticks of guard, for example a start at 200 and time 207, a 0 is
        // latched.
        if (speed < EVADE_SPEED * knight.bodyScale(1.0f) || Math.abs(lateral) < 0.6 * speed) {
            if (time - move > EVADE_WINDOW) EVADES.put(knight, new long[] {move, 0});
            return 0;
        }
        EVADES.put(knight, new long[] {move, lateral > 0 ? 1 : -1});
        return lateral > 0 ? 1 : -1;
    }

    private static Instance instance(GentlemanKnightEntity knight, double time) {
        // The court start is derived from the world clock minus the elapsed court ticks; it is 0
        // while no court runs.
        long courtStart = knight.courtRunning() ? knight.m_9236_().m_46467_() - (long) knight.courtTicks(0.0f) : 0L;
        CourtPose court = knight.courtRunning() && knight.stance() == GentlemanKnightEntity.Stance.STAND
            ? courtPose(courtStart, time, knight.courtCount()) : null;
        return new Instance(knight.stance(), knight.move(), knight.moveStartTick(), knight.stanceStartTick(),
            knight.m_20159_(), courtStart, knight.courtCount(), court, STAGED.isEmpty() ? null : STAGED.get(knight),
            evadeSide(knight, time));
    }

    private static CourtPose courtPose(long courtStart, double time, int count) {
        // Ticks since the court began. Under 24 it is the opening leap.
        double staged = time - courtStart;
        if (staged < 24) return new CourtPose("court_leap", courtStart, 1.0, -1);
        if (CourtSweep.windupAt(staged, count) >= 0)
            return new CourtPose("court_coil", courtStart + CourtSweep.sweepStart(CourtSweep.windupAt(staged, count)) - 16, 1.0, CourtSweep.windupAt(staged, count));
        if (CourtSweep.sweepAt(staged, count) >= 0)
            return new CourtPose("court_swing", courtStart + CourtSweep.sweepStart(CourtSweep.sweepAt(staged, count)), 1.0, CourtSweep.sweepAt(staged, count));
        // From 20 ticks after the last sweep, a second leap plays at 1.2 speed.
        if (count > 0 && staged >= CourtSweep.sweepsEnd(count) + 20)
            return new CourtPose("court_leap", courtStart + CourtSweep.sweepsEnd(count) + 20, 1.2, count);
        if (count > 0 && staged >= CourtSweep.sweepsEnd(count))
            return new CourtPose("stand", courtStart + CourtSweep.sweepsEnd(count), 1.0, count);
        // Otherwise the twirl index counts 30-tick spans from the first sweep's start, so 65 ticks
        // past it gives 2.
        int twirl = (int) Math.floor((staged - CourtSweep.sweepStart(0)) / 30);
        return new CourtPose("court_twirl", courtStart, 1.0, twirl);
    }

    private void readPose(double[] pose) {
        for (int part = 0; part < parts.size(); part++) {
            ModelPart bone = parts.get(part);
            int base = part * 6;
            // The slot order matches channels: slots 0 to 2 are linear and 3 to 5 angular.
            pose[base] = bone.f_104200_;
            pose[base + 1] = bone.f_104201_;
            pose[base + 2] = bone.f_104202_;
            pose[base + 3] = bone.f_104203_;
            pose[base + 4] = bone.f_104204_;
            pose[base + 5] = bone.f_104205_;
        }
    }

    private void writePose(double[] pose) {
        for (int part = 0; part < parts.size(); part++) {
            ModelPart bone = parts.get(part);
            int base = part * 6;
            // The doubles are narrowed back to the bones' float fields.
            bone.f_104200_ = (float) pose[base];
            bone.f_104201_ = (float) pose[base + 1];
            bone.f_104202_ = (float) pose[base + 2];
            bone.f_104203_ = (float) pose[base + 3];
            bone.f_104204_ = (float) pose[base + 4];
            bone.f_104205_ = (float) pose[base + 5];
        }
    }

    // Moves the stack to the tip of the lance, in the entity's model space.
    public void lanceTip(PoseStack stack) {
        // Applies the root and then each bone's transform down to the lance, so the stack ends in
        // lance space before the tip offset of -2.40625.
        root.m_104299_(stack);
        ModelPart bone = root;
        for (String child : new String[] {"waist", "torso", "right_arm", "lance"}) {
            bone = bone.m_171324_(child);
            bone.m_104299_(stack);
        }
        stack.m_252880_(0.0f, -38.5f / 16.0f, 0.0f);   // pivot-to-tip offset of the lance
    }

    /** Copies this model's bone transforms and skip flags onto another model with the same bone names. */
    public void copyPoseTo(HierarchicalModel<?> target) { copy(root, target.m_142109_()); }

    private static void copy(ModelPart source, ModelPart destination) {
        // Descends only into the eight names childNames accepts on the destination, and only when
        // the source also has them.
        destination.m_104315_(source);
        destination.f_233556_ = source.f_233556_;
        for (String child : childNames(destination))
            if (source.m_233562_(child)) copy(source.m_171324_(child), destination.m_171324_(child));
    }

    private static List<String> childNames(ModelPart part) {
        List<String> names = new ArrayList<>();
        for (String name : new String[] {"waist", "torso", "right_arm", "left_arm",
                "right_thigh", "right_shin", "left_thigh", "left_shin"})
            if (part.m_233562_(name)) names.add(name);
        return names;
    }
}
