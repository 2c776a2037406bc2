/*
 * Drives a conducting gesture for players holding a DawnHymnItem while a radio score plays. sample
 * keeps a State per entity in a shared map: it reads the score's beat point and loudness, and
 * eases a blend weight in or out by elapsed clock time. pose bends the third-person arms and head
 * by that weight and stores the result in applied. tilt later reads applied, so it only reflects a
 * frame after pose has run for that frame. hand replaces the first-person main-hand render using
 * the same point, and tick drops states that have not been sampled recently.
 */
package com.example.mymod.piano.client;

import com.example.mymod.piano.DawnHymnItem;
import com.example.mymod.piano.PianoConduct;
import com.example.mymod.piano.PianoScore;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderHandEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Conducting gesture for the Dawn Hymn item: while the player's radio score
 * plays, the arms (third person) and the held item (first person) follow the
 * score's beat pattern, scaled by its loudness.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
public final class PianoBaton {

    /**
     * Seconds for the blend weight to climb from 0 to 1 (IN) and to fall from 1 to 0 (OUT). Each
     * sample adds dt / IN or subtracts dt / OUT.
     */
    private static final float IN = 0.45F, OUT = 0.6F;

    private static final class State {
        float weight;
        PianoConduct.Point point = new PianoConduct.Point(0F, 0F, 0F);
        float size = 1F;
        /** 0..1 — how far the off arm rises, driven by loudness. */
        float lift;
        /** Blend achieved this frame, read back by {@link #tilt}. */
        float applied;
        /**
         * Clock reading at the last sample. A value of 0 marks a fresh state, so its first dt is
         * 0, and tick evicts states whose reading has gone stale.
         */
        long at;
    }

    /**
     * Keyed by the integer from m_19879_ and shared by sample, tilt and tick.
     */
    private static final Map<Integer, State> STATES = new HashMap<>();

    private PianoBaton() {
    }

    private static State sample(LivingEntity entity) {
        long now = PianoClient.clock();
        State s = STATES.computeIfAbsent(entity.m_19879_(), i -> new State());
        // The clock delta is divided by 1e9 and capped at 0.1, so even after a long pause a single
        // call moves the weight by at most 0.1 / 0.45, about 0.22.
        float dt = s.at == 0L ? 0F : Math.min(0.1F, (now - s.at) / 1.0E9F);
        s.at = now;

        boolean on = false;
        // If any check fails, on stays false and point, size and lift keep their last values. The
        // arms then fade out along the last shape instead of snapping.
        if (entity instanceof Player player && conducts(player)) {
            PianoScore score = PianoClient.radioScore(player.m_19879_());
            int at = PianoClient.radioAt(player.m_19879_());
            if (score != null && at >= 0) {
                on = true;
                s.point = PianoConduct.at(score.beats, score.bars, at);
                int volume = PianoConduct.loudness(score.beats, score.beatVelocity, at);
                s.size = PianoConduct.size(volume);
                // For example, a volume of 97 gives (97 - 82) / 30 = 0.5, so the off arm rises
                // halfway.
                s.lift = Mth.m_14036_((volume - 82) / 30F, 0F, 1F);
            }
        }
        // At 60 frames per second dt is about 0.0167, so the weight rises about 0.037 per call and
        // reaches 1 in roughly 27 calls.
        s.weight = on ? Math.min(1F, s.weight + dt / IN)
                : Math.max(0F, s.weight - dt / OUT);
        return s;
    }

    /** Whether the player is in a state to conduct with the item in the main hand. */
    private static boolean conducts(Player player) {
        return player.m_6084_()
                && !player.m_5833_()
                && player.m_21205_().m_41720_() instanceof DawnHymnItem
                && !player.m_6117_()
                && !player.m_5803_()
                && !player.m_21255_()
                && !player.m_21209_()
                && player.m_20089_() != Pose.SWIMMING
                && PianoClient.seatOf(player.m_19879_()) == null;
    }

    /** 0..1 → 0..1 smoothstep. */
    private static float smooth(float x) {
        float t = Mth.m_14036_(x, 0F, 1F);
        // For example, x = 0.25 gives 0.0625 * 2.5 = 0.156 and x = 0.5 gives 0.5, so the gesture
        // starts and ends gently.
        return t * t * (3F - 2F * t);
    }

    /** How strongly an attack swing overrides the gesture, 0..1. */
    private static float swinging(float progress) {
        // At progress 0.1 the sine is about 0.31, which times 2.5 gives about 0.77. Near progress
        // 0.13 the product reaches 1, so the swing almost at once fully overrides the gesture.
        return progress <= 0F ? 0F : Mth.m_14036_(Mth.m_14031_(progress * (float) Math.PI) * 2.5F, 0F, 1F);
    }

    /** Third person: blends the arms and head toward the conducting gesture. */
    static void pose(HumanoidModel<?> model, LivingEntity entity) {
        if (!(entity instanceof Player)) {
            return;
        }
        State s = sample(entity);
        // Attack swings and combo engagement fade the gesture out.
        float weight = smooth(s.weight) * (1F - swinging(model.f_102608_))
                * (1F - PianoComboClient.engaged(entity.m_19879_(), Minecraft.m_91087_().m_91296_()));
        // Stored before the early return so that tilt reads 0 whenever a swing or combo suppresses
        // the gesture.
        s.applied = weight;
        if (weight <= 0F) {
            return;
        }
        // side mirrors the horizontal targets for players whose arm is not RIGHT. strong is the
        // main arm and quiet is the other one.
        boolean right = ((Player) entity).m_5737_() == HumanoidArm.RIGHT;
        float side = right ? 1F : -1F;
        ModelPart strong = right ? model.f_102811_ : model.f_102812_;
        ModelPart quiet = right ? model.f_102812_ : model.f_102811_;

        PianoConduct.Point p = s.point;
        float x = p.x() * s.size;
        float height = p.y() * s.size;

        // Each angle moves from the model's current value toward a target by weight. For example,
        // a height of 0.4 gives a target of -0.85 - 0.2 = -1.05.
        strong.f_104203_ = Mth.m_14179_(weight, strong.f_104203_, -0.85F - 0.5F * height);
        strong.f_104204_ = Mth.m_14179_(weight, strong.f_104204_, side * (0.72F * x - 0.1F));
        strong.f_104205_ = Mth.m_14179_(weight, strong.f_104205_, side * 0.05F);

        // The off arm rises only when loudness lift and the gesture weight are both above zero.
        float raise = s.lift * weight;
        if (raise > 0F) {
            quiet.f_104203_ = Mth.m_14179_(raise, quiet.f_104203_, -0.85F - 0.1F * height);
            quiet.f_104204_ = Mth.m_14179_(raise, quiet.f_104204_, -side * 0.2F);
            quiet.f_104205_ = Mth.m_14179_(raise, quiet.f_104205_, -side * 0.22F);
        }

        model.f_102808_.f_104203_ += 0.06F * p.accent() * weight;
        // Copies the rotation just adjusted onto the second head part so the two stay aligned.
        model.f_102809_.f_104203_ = model.f_102808_.f_104203_;
    }

    /**
     * First person: replaces the vanilla main-hand render while the gesture
     * or a combo is active.
     */
    @SubscribeEvent
    public static void hand(RenderHandEvent event) {
        if (event.getHand() != InteractionHand.MAIN_HAND) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        LocalPlayer player = mc.f_91074_;
        ItemStack stack = event.getItemStack();
        if (player == null || !(stack.m_41720_() instanceof DawnHymnItem)) {
            return;
        }
        State s = sample(player);
        float swing = event.getSwingProgress();
        float engaged = PianoComboClient.engaged(player.m_19879_(), event.getPartialTick());
        float weight = smooth(s.weight) * (1F - swinging(swing)) * (1F - engaged);
        // Leave vanilla rendering when idle, using an item or riptiding.
        if ((s.weight <= 0.002F && engaged <= 0F) || player.m_6117_() || player.m_21209_()) {
            return;
        }
        // Once the event is cancelled, this method must draw the item itself, and the push here
        // must be balanced by the pop at the end.
        event.setCanceled(true);

        boolean right = player.m_5737_() == HumanoidArm.RIGHT;
        float side = right ? 1F : -1F;
        PoseStack pose = event.getPoseStack();
        pose.m_85836_();

        // Vanilla's swing motion.
        float arc = Mth.m_14031_(Mth.m_14116_(swing) * (float) Math.PI);
        pose.m_252880_(side * -0.4F * arc,
                0.2F * Mth.m_14031_(Mth.m_14116_(swing) * (float) Math.PI * 2.0F),
                -0.2F * Mth.m_14031_(swing * (float) Math.PI));

        // Base hand position, then the weighted gesture offset and rotation.
        pose.m_252880_(side * 0.56F, -0.52F + event.getEquipProgress() * -0.6F, -0.72F);
        PianoConduct.Point p = s.point;
        // Here x and height are multiplied by weight, unlike in pose. With weight 0 and a combo
        // engaged, only the base position and the combo transforms remain.
        float x = p.x() * s.size * weight;
        float height = p.y() * s.size * weight;
        pose.m_252880_(side * (0.17F * x - 0.06F * weight),
                0.12F * height + 0.15F * weight,
                -0.04F * height - 0.05F * weight);
        pose.m_252781_(Axis.f_252529_.m_252977_(-46.0F * weight + 14.0F * height - 12.0F * p.accent() * weight));
        pose.m_252781_(Axis.f_252436_.m_252977_(-side * 10.0F * x));
        pose.m_252781_(Axis.f_252403_.m_252977_(-side * 9.0F * x));

        // Combo and charge animations layer onto the same hand transform.
        PianoComboClient.firstPerson(pose, player, side, event.getPartialTick());
        PianoChargeClient.firstPerson(pose, player, side, event.getPartialTick());

        float inv = Mth.m_14031_(swing * swing * (float) Math.PI);
        pose.m_252781_(Axis.f_252436_.m_252977_(side * (45.0F + inv * -20.0F)));
        float sine = Mth.m_14031_(Mth.m_14116_(swing) * (float) Math.PI);
        pose.m_252781_(Axis.f_252403_.m_252977_(side * sine * -20.0F));
        pose.m_252781_(Axis.f_252529_.m_252977_(sine * -80.0F));
        pose.m_252781_(Axis.f_252436_.m_252977_(side * -45.0F));

        mc.m_91290_().m_234586_().m_269530_(player, stack,
                right ? ItemDisplayContext.FIRST_PERSON_RIGHT_HAND : ItemDisplayContext.FIRST_PERSON_LEFT_HAND,
                !right, pose, event.getMultiBufferSource(), event.getPackedLight());
        pose.m_85849_();
    }

    /** Extra main-arm tilt from the gesture blended in this frame. */
    public static float tilt(LivingEntity entity, HumanoidArm arm) {
        if (!(entity instanceof Player player) || arm != player.m_5737_()) {
            return 0F;
        }
        State s = STATES.get(entity.m_19879_());
        if (s == null || s.applied <= 0F) {
            return 0F;
        }
        // For example, applied 1, y 0.5, size 1 and accent 1 give 0.8 + 0.05 + 0.18 = 1.03.
        return s.applied * (0.8F + 0.1F * s.point.y() * s.size + 0.18F * s.point.accent());
    }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END || STATES.isEmpty()) {
            return;
        }
        long now = PianoClient.clock();
        // The threshold uses the same 1e9-per-second scale as dt in sample, so a state unseen for
        // five seconds is removed. A returning entity starts fresh, with dt 0 and weight 0.
        STATES.values().removeIf(s -> now - s.at > 5_000_000_000L);
    }
}
