package com.example.mymod.gentleman.lance.client;

import com.example.mymod.client.EntityRenderScope;
import com.example.mymod.gentleman.lance.ChangeEverythingItem;
import com.example.mymod.gentleman.lance.LanceAction;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.RenderNameTagEvent;
import net.minecraftforge.client.event.RenderPlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Vector3f;

/**
 * Draws the lance in a player's hands in third person, placed by the solved
 * choreography pose.
 */
public final class LanceLayer
        extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {

    /** True while the player being rendered holds the lance; the item
     *  renderer then skips its own third-person drawing. */
    static boolean drawing;

    /** Whether the player holds the lance in the main hand. */
    static boolean holds(AbstractClientPlayer p) { return p.m_21205_().m_41720_() instanceof ChangeEverythingItem; }

    public LanceLayer(RenderLayerParent<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> parent) {
        super(parent);
    }

    @Override
    public void m_6494_(PoseStack pose, MultiBufferSource buffers, int light,
                       AbstractClientPlayer player,
                       float limbSwing, float limbSwingAmount, float pt, float age,
                       float headYaw, float headPitch) {
        // Returns before anything is pushed, so the pose stack is untouched.
        if (!holds(player) || player.m_20145_()) {
            return;
        }
        double t = LancePresentation.now(pt);
        LanceChoreo.Pose raw = LancePresentation.tpPose(player, t);

        LanceChoreo.Solve s = LanceChoreo.solve(raw, LancePresentation.leftHanded(player));

        // World yaw of the solved frame: body yaw minus the pose's spin and
        // the solved twist (radians to degrees).
        float by = Mth.m_14189_(pt, player.f_20884_, player.f_20883_)
                    - raw.spin() - s.twist() * 57.295776f;

        // Cloth motion from the pole and side directions in world space and
        // the player's movement this tick.
        float[] r = LancePresentation.cloth(player.m_19879_(),
                toWorld(s.pole(), by), toWorld(s.side(), by),
                new Vec3(player.m_20185_() - player.f_19854_,
                         player.m_20186_() - player.f_19855_,
                         player.m_20189_() - player.f_19856_), t);

        pose.m_85836_();
        // Everything placed here is popped below, so later layers see the model's pose.
        LanceRig.place(pose, s.butt(), s.basis(), 16.0f);
        LanceRig.draw(pose, buffers, light, r[0], r[1], 0.55f);
        pose.m_85849_();
    }

    /** Rotates a body-local vector by the given yaw into world space.
     *  Local Y passes through unchanged. */
    static Vector3f toWorld(Vector3f local, float yaw) {
        // 0.017453292 is pi / 180. At yaw 0, s = 0 and c = 1, so (x, y, z) becomes (-x, y, z):
        // local X is always mirrored.
        float rad = yaw * 0.017453292f;
        float s = -Mth.m_14031_(rad), c = Mth.m_14089_(rad);
        return new Vector3f(-c * local.x + s * local.z,
                local.y,
                s * local.x + c * local.z);
    }

    // ── Layer registration and per-frame pose adjustments ───────────────

    @Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT,
            bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class Setup {

        private Setup() {
        }

        @SubscribeEvent
        public static void addLayers(EntityRenderersEvent.AddLayers event) {
            for (String skin : event.getSkins()) {
                // Added to every player skin renderer.
                if (event.getSkin(skin) instanceof PlayerRenderer r) {
                    // Each skin renderer gets its own layer instance.
                    r.m_115326_(new LanceLayer(r));
                }
            }
        }
    }

    @Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
    public static final class Frame {

        private Frame() {
        }

        @SubscribeEvent
        public static void pre(RenderPlayerEvent.Pre event) {
            if (!(event.getEntity() instanceof AbstractClientPlayer p)) return;
            onDais(p, event);
            // Track whether this player holds the lance, restoring the
            // previous value when the render scope ends.
            boolean derived = holds(p), counted = drawing;
            PoseStack pose = event.getPoseStack();
            // The flag changes only if a restore hook was registered, so it never outlives this
            // player's render scope.
            if (derived != counted && EntityRenderScope.onRestore(pose, () -> drawing = counted)) {
                drawing = derived;
            }
            if (!derived) return;
            double t = LancePresentation.now(event.getPartialTick());
            LanceChoreo.Pose raw = LancePresentation.tpPose(p, t);
            // Ignore negligible spin.
            if (Math.abs(raw.spin()) <= 0.01f) {
                return;
            }
            // If the pose cannot be saved, no spin is applied, so nothing is left unrestored.
            if (!EntityRenderScope.savePose(pose)) return;
            // Spin the whole body; the name tag undoes it. The previous state
            // is restored when the render scope ends.
            float prior = applied;
            AbstractClientPlayer prevPlayer = spinning;
            PoseStack prevStack = spinStack;
            EntityRenderScope.onRestore(pose, () -> {
                applied = prior;
                spinning = prevPlayer;
                spinStack = prevStack;
            });
            // Left-handed players spin the opposite way.
            applied = (LancePresentation.leftHanded(p) ? -1 : 1) * raw.spin();
            spinning = p;
            spinStack = pose;
            pose.m_252781_(Axis.f_252436_.m_252977_(applied));
        }

        private static float applied;

        @SubscribeEvent
        public static void nameTag(RenderNameTagEvent event) {
            // The spin is undone only for the same player on the same pose stack. Clearing applied
            // below stops a second name tag event from undoing it twice.
            if (applied == 0 || spinning != event.getEntity() || spinStack != event.getPoseStack()) return;

            event.getPoseStack().m_252781_(Axis.f_252436_.m_252977_(-applied));
            applied = 0;
        }
        private static AbstractClientPlayer spinning;
        private static PoseStack spinStack;

        /// Moves other players performing a court action onto the dais point
        /// the server sent, if they are within six blocks of it.
        private static void onDais(AbstractClientPlayer p, RenderPlayerEvent.Pre event) {
            // The local player is never moved onto the dais.
            if (p == Minecraft.m_91087_().f_91074_) return;
            LancePresentation.Performance plan = LancePresentation.performance(p.m_19879_());
            if (plan == null || !(plan.action == LanceAction.COURT_STAND
                    || plan.action == LanceAction.COURT_WAVE
                    || plan.action == LanceAction.COURT_FINALE)) return;
            float pt = event.getPartialTick();
            double x = Mth.m_14139_(pt, p.f_19854_, p.m_20185_());
            double y = Mth.m_14139_(pt, p.f_19855_, p.m_20186_());
            double z = Mth.m_14139_(pt, p.f_19856_, p.m_20189_());
            // The target sits 2.02 blocks above the point the server sent.
            double dx = plan.point.f_82479_ - x, dy = plan.point.f_82480_ + 2.0 + 0.02 - y, dz = plan.point.f_82481_ - z;
            double d = dx * dx + dy * dy + dz * dz;
            // Squared distances are compared: over 36 means more than six blocks away, and under
            // 1e-4 means already within 0.01 of the target.
            if (d > 6 * 6 || d < 1e-4) return;
            PoseStack pose = event.getPoseStack();
            // The shift is applied only when the pose could be saved, so the scope can undo it.
            if (EntityRenderScope.savePose(pose)) pose.m_85837_(dx, dy, dz);
        }
    }
}
