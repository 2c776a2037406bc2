/*
 * Poses the humanoid models of mobs for cavalry riding, staged arena scenes, legion arts, moon
 * rites and champion idles, then draws their held weapon from the result. pose picks one pose
 * source by priority: a staged pose wins over riding, riding wins over an art, and an art wins
 * over a moon rite, with a champion's dying or base idle filling in after that. A source change is
 * blended through settle, and the pose is then solved by KingChoreo and applied to the model. The
 * per-mob solve, shown pose and stamp go into weak maps that the nested Layer and the query
 * helpers read later, so pose must run before they are asked. Setup attaches Layer to every player
 * skin and to several humanoid renderers.
 */
package com.example.mymod.kingarmor.boss.client;

import com.example.mymod.ModEntityTypes;
import com.example.mymod.MyMod;
import com.example.mymod.client.anim.HitRecoil;
import com.example.mymod.client.anim.TurnSteps;
import com.example.mymod.kingarmor.boss.NewKingBossEntity;
import com.example.mymod.kingarmor.boss.OldKingdomLegionEntity;
import com.example.mymod.kingarmor.boss.client.KingChoreo.Pose;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.horse.AbstractHorse;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ShieldItem;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;

public final class CavalryRiders {
    /** Last solve per posed mob, read by the weapon layer. */
    private static final Map<LivingEntity, KingChoreo.Solve> SOLVES = new WeakHashMap<>();
    /** Previous ride pose per rider, fed back into the ride sampler. */
    private static final Map<LivingEntity, KingChoreo.Pose> LAST = new WeakHashMap<>();
    /**
     * The last free (not ridden) pose shown per mob, after hit recoil. The bow layer reads its off
     * value, and it is passed back into the dying sampler.
     */
    private static final Map<LivingEntity, KingChoreo.Pose> POSES = new WeakHashMap<>();
    /**
     * The time of each mob's last solve, in game ticks plus the frame fraction, compared against
     * the render time by fresh.
     */
    private static final Map<LivingEntity, Double> STAMPS = new WeakHashMap<>();
    /**
     * Models that were given pose offsets, so those offsets can be zeroed once their mob stops
     * being posed.
     */
    private static final Set<HumanoidModel<?>> POSED = Collections.newSetFromMap(new WeakHashMap<>());

    private CavalryRiders() {}

    /** True when the mob (never the new king) sits on a cavalry mount. */
    public static boolean rides(LivingEntity mob) {
        return !(mob instanceof NewKingBossEntity)
                && mob.m_20202_() instanceof AbstractHorse horse && KingCavalryFx.cavalryMount(horse);
    }

    /**
     * Chooses and applies one pose for this render. An ageInTicks of exactly 0 turns off every
     * pose source, so the call only resets the model and clears the solve.
     */
    public static void pose(HumanoidModel<?> model, LivingEntity mob, float ageInTicks) {
        // frame is ageInTicks minus the mob's whole-tick counter, held within 0 to 1. For example,
        // 120.4 against a counter of 120 gives 0.4.
        float frame = Mth.m_14036_(ageInTicks - mob.f_19797_, 0f, 1f);
        boolean mounted = ageInTicks != 0f && rides(mob);
        // A staged arena pose overrides riding.
        Pose staged = ageInTicks != 0f && !(mob instanceof NewKingBossEntity)
                ? ArenaPoses.staged(mob) : null;
        if (staged != null) mounted = false;
        // Arts are sampled only when nothing is staged and the mob is not riding. A staged pose is
        // carried as art, so it is settled and weapon-gripped like an art.
        Pose art = staged != null ? staged
                : ageInTicks != 0f && !mounted && !(mob instanceof NewKingBossEntity)
                        ? LegionArtPoses.sample(mob, frame) : null;
        // From here on, rite holds the winning pose: the art if there is one, otherwise a moon
        // rite sample.
        Pose rite = art != null ? art
                : ageInTicks != 0f && !mounted && !(mob instanceof NewKingBossEntity)
                        ? MoonRitePoses.sample(mob, frame) : null;
        // held marks a champion pose (dying or base) chosen below. artSettles marks the dying
        // case, which is applied like an art.
        boolean artSettles = false;
        boolean held = false;
        // An armed champion takes the dying pose first, else the base idle when nothing else poses him.
        if (!mounted && ageInTicks != 0f && BASE
                && mob instanceof OldKingdomLegionEntity legion && legion.isChampion()
                && held(mob) != null) {
            // POSES supplies last frame's shown pose to the dying sampler.
            Pose lone = LegionArtPoses.dying(legion, POSES.get(mob), frame);
            if (lone != null) {
                rite = lone;
                held = true;
                artSettles = true;
            } else if (rite == null) {
                rite = LegionArtPoses.base(legion, frame);
                held = rite != null;
            }
        }
        if (rite != null && !mounted) {
            // The settle source is null for a champion pose, the performing art for arts, and the
            // MoonRitePoses class for rites, so moving between these starts a new blend.
            rite = settle(mob, rite, held ? null
                    : art != null ? LegionArts.performing(mob) : MoonRitePoses.class,
                    (double) mob.m_9236_().m_46467_() + frame);
        }
        // Nothing posed this mob, so its solve is dropped and the weapon layer and query helpers
        // treat it as unposed.
        if (!mounted && rite == null) {
            SOLVES.remove(mob);
            // Undo the offsets this model was given while posed.
            if (POSED.remove(model)) {
                model.f_102810_.f_104202_ = 0f;
                model.f_102808_.f_104202_ = 0f;
                model.f_102809_.m_104315_(model.f_102808_);
            }
            if (ageInTicks != 0f) {
                ArtBlend.none(model, mob, (double) mob.m_9236_().m_46467_() + frame);
            }
            return;
        }
        // The model is recorded so its offsets are reset when posing ends.
        POSED.add(model);

        KingChoreo.Weapon weapon = held(mob);

        KingChoreo.Solve solve;
        if (mounted) {
            // LAST is only read and written while mounted, so each ride sample is fed the previous
            // ride pose.
            Pose prev = LAST.get(mob);
            Pose pose = KingRide.sample(mob, frame, prev);
            LAST.put(mob, pose);
            // Halberds, bows and empty hands ride with the rider halberd grip.
            solve = KingChoreo.solve(pose, weapon != null && weapon != KingChoreo.Weapon.HALBERD
                    && weapon != KingChoreo.Weapon.BOW ? weapon : KingChoreo.Weapon.RIDER_HALBERD);
            KingChoreo.applyTo(model, solve, true, true);
        } else {
            // Without an art or a held pose the weapon is drawn with the sabre grip.
            KingChoreo.Weapon shown = art == null && !held ? null : weapon;
            // Only champions get a hit-recoil gait; other mobs pass a null gait to HitRecoil.
            float[] gait = mob instanceof OldKingdomLegionEntity l && l.isChampion()
                    ? HitRecoil.of(mob, frame) : null;
            Pose free = HitRecoil.onPose(rite, gait);
            double stamp = (double) mob.m_9236_().m_46467_() + frame;
            PartPose[] before = ArtBlend.before(model, mob, stamp);
            // The grip follows this mapping: no shown weapon uses SABRE, a halberd uses
            // RIDER_HALBERD, and any other weapon is kept as it is.
            solve = KingChoreo.solve(free, shown == null ? KingChoreo.Weapon.SABRE
                    : shown == KingChoreo.Weapon.HALBERD ? KingChoreo.Weapon.RIDER_HALBERD
                            : shown);
            // The third flag is true for a non-champion art pose, or for the dying pose.
            KingChoreo.applyTo(model, solve, art != null && !held || artSettles, false);
            // TurnSteps runs only for the champion base idle.
            if (held && !artSettles) TurnSteps.apply(model, mob, frame);
            // The pose after recoil is stored, so the bow layer and the dying sampler see what was
            // actually drawn.
            POSES.put(mob, free);
            HitRecoil.roll(model, gait);
            // ArtBlend.before captured the parts before this frame's solve, and after receives
            // that snapshot with the same stamp.
            ArtBlend.after(model, mob, stamp, before);
        }
        // Both maps are written last, so the query helpers and the layer see only mobs that
        // reached a posed branch.
        SOLVES.put(mob, solve);
        STAMPS.put(mob, (double) mob.m_9236_().m_46467_() + frame);
    }

    /** The main-hand weapon; the spirit fox counts as a bow. */
    static KingChoreo.Weapon held(LivingEntity mob) {
        KingChoreo.Weapon weapon = KingChoreo.Weapon.of(mob.m_21205_());
        // This is only consulted when KingChoreo.Weapon.of finds no weapon.
        if (weapon == null && mob.m_21205_().m_150930_(MyMod.SPIRIT_FOX.get()))
            weapon = KingChoreo.Weapon.BOW;
        return weapon;
    }


    /** Champion base idle; turned off by setting FW_CHAMPION_BASE to 0. */
    static final boolean BASE = !"0".equals(System.getenv("FW_CHAMPION_BASE"));

    /** Game ticks a settle takes to blend into a new pose source. */
    private static final double SETTLE = 5.0;

    /** Per mob: the current source, the last shown pose, the pose it settles from, and when the source changed. */
    private static final Map<LivingEntity, Object[]> SETTLING = new WeakHashMap<>();

    /**
     * Blends from the previously shown pose with a smoothstep whenever the pose source changes.
     */
    private static KingChoreo.Pose settle(LivingEntity mob, KingChoreo.Pose art, Object source,
                                          double stamp) {
        // The first call for a mob records the pose as source, shown and start pose, and returns
        // it unblended.
        Object[] slot = SETTLING.get(mob);
        if (slot == null) {
            SETTLING.put(mob, new Object[]{source, art, art, stamp});
            return art;
        }
        // Sources are compared by identity, so a different object, even an equal one, restarts the
        // blend.
        if (slot[0] != source) { // a new source settles from the last shown pose
            slot[0] = source;
            slot[2] = slot[1];
            slot[3] = stamp;
        }
        // A break settles in half the time.
        double w = (stamp - (Double) slot[3]) / (source instanceof LegionArts.Break ? 2.5 : SETTLE);
        // Once w reaches 1 the target is returned as it is. The blend always starts from slot 2,
        // not the last shown pose, so the steps do not compound.
        Pose shown = w >= 1.0 ? art
                : ((Pose) slot[2]).lerp(art, (float) (w * w * (3 - 2 * w)));
        // The result becomes the pose that a later source change settles from.
        slot[1] = shown;
        return shown;
    }

    /**
     * True when the main hand is not empty and pose gave this mob a solve.
     */
    public static boolean drawsWeapon(LivingEntity mob) {
        return !mob.m_21205_().m_41619_() && SOLVES.containsKey(mob);
    }

    /**
     * True for a posed, unmounted legion mob whose off-hand shield is not slung.
     */
    public static boolean keepsOffhand(LivingEntity mob) {
        return SOLVES.containsKey(mob) && !rides(mob) && mob instanceof OldKingdomLegionEntity
                && !slingsShield(mob);
    }

    /**
     * True while a mob posed with the bow carries a shield in its off hand, which is then
     * drawn slung on the body.
     */
    static boolean slingsShield(LivingEntity mob) {
        KingChoreo.Solve solve = SOLVES.get(mob);
        return solve != null && solve.weapon() == KingChoreo.Weapon.BOW
                && mob.m_21206_().m_41720_() instanceof ShieldItem;
    }

    /**
     * Returns the live map itself, so callers share and can change its entries.
     */
    static Map<LivingEntity, KingChoreo.Solve> solves() {
        return SOLVES;
    }

    /** True while the rider was posed for the frame being rendered. */
    static boolean fresh(LivingEntity mob, double partialTickGameTime) {
        Double stamp = STAMPS.get(mob);
        // A mob counts as fresh within 0.75 ticks of its stamp. For example, a stamp of 100.2 is
        // fresh strictly between 99.45 and 100.95.
        return stamp != null && Math.abs(partialTickGameTime - stamp) < 0.75;
    }

    /** The body scale a rider renders at. */
    static float scale(LivingEntity mob) {
        // The person check comes before the champion check, so a champion with a person value
        // above 0 still renders at 0.9375.
        if (mob instanceof Player) return 0.9375f;
        if (mob instanceof OldKingdomLegionEntity l && l.getPerson() > 0) return 0.9375f;
        if (mob instanceof OldKingdomLegionEntity l && l.isChampion()) return 1.1f;
        return 1f;
    }

    /**
     * Draws the main-hand weapon in the solved hand frame, and the slung shield.
     */
    static final class Layer<T extends LivingEntity, M extends EntityModel<T>> extends RenderLayer<T, M> {
        Layer(RenderLayerParent<T, M> owner) {
            super(owner);
        }

        /**
         * Draws nothing for a mob without a solve, with an empty main hand, or when m_20145_
         * holds.
         */
        @Override
        public void m_6494_(PoseStack poseStack, MultiBufferSource buffer, int light, T mob,
                            float limbAge, float limbSpeed, float partialTick, float ageInTicks,
                            float netHeadYaw, float headPitch) {
            KingChoreo.Solve solve = SOLVES.get(mob);
            if (solve == null || mob.m_21205_().m_41619_() || mob.m_20145_()) return;
            KingChoreo.Weapon weapon = solve.weapon();
            poseStack.m_85836_();
            // Moves to the solved hand point, converting model pixels to blocks by dividing by 16.
            poseStack.m_252880_(-solve.hand().x / 16f, -solve.hand().y / 16f, -solve.hand().z / 16f);
            Matrix3f rot = KingChoreo.weaponBasis(solve);
            // The basis is applied to both the position and normal matrices, so lighting turns
            // with the weapon.
            poseStack.m_85850_().m_252922_().mul(new Matrix4f(rot));
            poseStack.m_85850_().m_252943_().mul(rot);
            Pose drawn = POSES.get(mob);
            if (weapon == KingChoreo.Weapon.BOW && drawn != null) {
                // The string pulls toward the off hand only while the pose raises it.
                Vector3f pull = null;
                // A negative off value raises the string. The pull runs from hand to off hand,
                // divided by -16 to match the negated hand translation, and the transposed basis
                // maps it into weapon space (its inverse when the basis is a pure rotation).
                if (drawn.off() < 0f) {
                    pull = new Vector3f(solve.offHand()).sub(solve.hand()).div(-16f);
                    new Matrix3f(rot).transpose().transform(pull);
                }
                FoxBowMesh.draw(poseStack, buffer, light, weapon.axis(), weapon.across(), pull);
                // The bow path pops its own matrix and returns early, so the item renderer below
                // is never used for it.
                poseStack.m_85849_();
                slingedShield(poseStack, buffer, light, mob);
                return;
            }
            // Other weapons are scaled by weapon.scale and shifted so that the item point for the
            // solve's slide sits at the hand origin.
            poseStack.m_85841_(weapon.scale, weapon.scale, weapon.scale);
            Vector3f s = weapon.itemPoint(solve.slide());
            poseStack.m_252880_(-s.x, -s.y, -s.z);
            // The last argument is the mob's id, and the shield passes id + 1, so the two items
            // get different seeds.
            Minecraft.m_91087_().m_91291_().m_269491_(mob, mob.m_21205_(),
                    ItemDisplayContext.NONE, false, poseStack, buffer,
                    mob.m_9236_(), light, OverlayTexture.f_118083_,
                    mob.m_19879_());
            poseStack.m_85849_();
            slingedShield(poseStack, buffer, light, mob);
        }

        /** Draws the off-hand shield slung on the body. */
        private void slingedShield(PoseStack poseStack, MultiBufferSource buffer, int light, T mob) {
            // A humanoid parent model is required, because the shield follows its body part.
            if (!slingsShield(mob) || !(m_117386_() instanceof HumanoidModel<?> model)) return;
            poseStack.m_85836_();
            model.f_102810_.m_104299_(poseStack); // follow the body
            // The shield is set 0.08 down and 3.2 pixels out along z from the body, then turned
            // 180 degrees about one axis and tilted 12 degrees about another.
            poseStack.m_252880_(0f, -0.08f, 3.2f / 16f);
            poseStack.m_252781_(Axis.f_252436_.m_252977_(180f));
            poseStack.m_252781_(Axis.f_252403_.m_252977_(12f));
            // Shrunk and flipped on Y and Z.
            poseStack.m_85841_(0.85f, -0.85f, -0.85f);
            Minecraft.m_91087_().m_91291_().m_269491_(mob, mob.m_21206_(),
                    ItemDisplayContext.NONE, false, poseStack, buffer,
                    mob.m_9236_(), light, OverlayTexture.f_118083_,
                    mob.m_19879_() + 1);
            poseStack.m_85849_();
        }
    }

    /**
     * Registered on the mod bus for the client side only.
     */
    @Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class Setup {
        private Setup() {}

        @SubscribeEvent
        public static void addLayers(EntityRenderersEvent.AddLayers event) {
            KingBardingLayer.addTo(event);
            // Every player skin renderer gets a Layer.
            for (String skin : event.getSkins()) {
                LivingEntityRenderer<?, ?> renderer = event.getSkin(skin);
                if (renderer != null) addTo(renderer);
            }
            // Three vanilla types plus the legion. Any of these whose model is not a HumanoidModel
            // is skipped.
            EntityType[] humanoids = {
                    EntityType.f_20524_, EntityType.f_20497_, EntityType.f_20481_,
                    ModEntityTypes.OLD_KINGDOM_LEGION.get()
            };
            for (EntityType type : humanoids) {
                LivingEntityRenderer<?, ?> renderer = event.getRenderer(type);
                if (renderer != null && renderer.m_7200_() instanceof HumanoidModel) addTo(renderer);
            }
        }

        /**
         * The unchecked cast lets one generic Layer attach to renderers whose type parameters are
         * unknown here.
         */
        private static <T extends LivingEntity, M extends EntityModel<T>> void addTo(LivingEntityRenderer<?, ?> raw) {
            @SuppressWarnings("unchecked")
            LivingEntityRenderer<T, M> renderer = (LivingEntityRenderer<T, M>) raw;
            renderer.m_115326_(new Layer<>(renderer));
        }
    }
}
