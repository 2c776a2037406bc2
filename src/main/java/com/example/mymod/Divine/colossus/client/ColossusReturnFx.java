package com.example.mymod.Divine.colossus.client;

import com.example.mymod.client.EntityRenderScope;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.event.RenderLivingEvent;
import net.minecraftforge.client.model.data.ModelData;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Client effects for a colossus returning below: its model sinks into the ground
 * while dust from the block under it is thrown up, and a flower block grows at the
 * given spot, opening with a slight overshoot and wilting later.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
@SuppressWarnings("null")
public final class ColossusReturnFx {

    /** entity id → {born tick, ground y}. Keyed for the event handler to look up. */
    private static final Map<Integer, Sink> SINKING = new HashMap<>();

    /** Flower blocks drawn where a colossus went under. */
    private static final List<Flower> FLOWERS = new ArrayList<>();

    /** Own buffers so we can draw a block without flushing the client's. */
    private static final MultiBufferSource.BufferSource BUFFERS =
            MultiBufferSource.m_109898_(new BufferBuilder(1 << 14));

    /**
     * born is the level tick when begin ran. ground is the cy passed to begin, the height the
     * model sinks toward.
     */
    private record Sink(double born, double ground) {}

    /**
     * born uses the same tick as the matching Sink. rooted lets the tick loop remove the flower
     * early.
     */
    private static final class Flower {
        final BlockPos at;
        final BlockState state;
        final boolean rooted;
        final double born;
        Flower(BlockPos at, BlockState state, boolean rooted, double born) {
            this.at = at;
            this.state = state;
            this.rooted = rooted;
            this.born = born;
        }
    }

    private ColossusReturnFx() {}

    // ---- begin: called from the packet handler ----

    /** Starts sinking the entity and queues a flower of the given block state at the position. */
    static void begin(int entityId, int stateId, int cx, int cy, int cz, boolean rooted) {
        // Calling this twice for one entity replaces its Sink and restarts the clock, but adds a
        // second Flower each time.
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        // Without a level there is no clock to time against, so nothing is queued.
        if (level == null) return;
        double now = level.m_46467_();
        SINKING.put(entityId, new Sink(now, cy));
        FLOWERS.add(new Flower(new BlockPos(cx, cy, cz),
                Block.m_49803_(stateId), rooted, now));
    }

    // ---- the sinking (render) ----

    /** Ticks the colossus stands still before it starts to sink. */
    private static final double STILL = 7.0;

    /** Ease in and out, so it settles into the ground instead of bottoming out. */
    private static double smooth(double t) {
        // Clamped, so the result stays in 0..1. For example, smooth(0.5) = 0.125 * (-6 + 10) =
        // 0.5.
        t = Mth.m_14008_(t, 0, 1);
        return t * t * t * (t * (t * 6 - 15) + 10);
    }

    /**
     * Moves the model down through the pose stack, leaving the collision box where
     * it is. LOWEST priority so it runs after the other listeners.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void before(RenderLivingEvent.Pre<?, ?> pre) {
        LivingEntity e = pre.getEntity();
        Sink s = SINKING.get(e.m_19879_());
        if (s == null) return;
        // Ticks since begin, including the partial tick, so the sink moves smoothly between ticks.
        double t = (double) e.m_9236_().m_46467_() + pre.getPartialTick() - s.born;
        PoseStack pose = pre.getPoseStack();
        // If the pose can't be saved, return before touching the entity fields so they are never
        // zeroed without a restore.
        if (!EntityRenderScope.savePose(pose)) return;
        // Hide the death and hurt animations while sinking; the values come back when the pose is restored.
        int death = e.f_20919_;
        int hurt = e.f_20916_;
        // Register the restore before zeroing, so it captures the real values.
        EntityRenderScope.onRestore(pose, () -> { e.f_20919_ = death; e.f_20916_ = hurt; });
        e.f_20919_ = 0;
        e.f_20916_ = 0;
        // Height of the interpolated position above the sink level, never negative.
        double ground = Math.max(0,
                Mth.m_14139_(pre.getPartialTick(), e.f_19855_, e.m_20186_()) - s.ground);
        // Sinks by that height plus 1.12 entity heights, from tick 7 to tick 68. At the end, a
        // 10-tall entity standing on the ground is 11.2 below.
        pose.m_85837_(0, -(ground + e.m_20206_() * 1.12) * smooth((t - STILL) / 61), 0);
    }

    // ---- particles and cleanup (client tick) ----

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        ClientLevel level = mc.f_91073_;
        // Leaving the world drops all state, so nothing carries over into the next level.
        if (level == null) { SINKING.clear(); FLOWERS.clear(); return; }
        if (mc.m_91104_()) return;
        double now = level.m_46467_();

        for (var it = SINKING.entrySet().iterator(); it.hasNext();) {
            var en = it.next();
            Entity e = level.m_6815_(en.getKey());
            double age = now - en.getValue().born;
            // Once an entry is gone, before() stops offsetting the model.
            if (e == null || e.m_213877_() || age > 110) {
                it.remove();
                continue;
            }
            // Stop the walk animation while it sinks.
            if (e instanceof LivingEntity le) le.f_267362_.m_267771_(0f);
            // Dust only while the model is moving (ticks 7 to 62), on about half of those ticks.
            if (age > STILL && age < 62 && level.f_46441_.m_188500_() < 0.5) {
                // A random point on a circle of 0.7 entity widths around the entity.
                double a = level.f_46441_.m_188500_() * 6.2831855F;
                double r = e.m_20205_() * 0.7;
                // Dust from the block the entity sinks into.
                double ground = en.getValue().ground;
                BlockState ground_ = level.m_8055_(BlockPos.m_274561_(
                        e.m_20185_(), ground - 0.5, e.m_20189_()));
                if (!ground_.m_60795_())
                    level.m_7106_(
                        new BlockParticleOption(ParticleTypes.f_123794_, ground_),
                        e.m_20185_() + Math.cos(a) * r, ground + 0.05,
                        e.m_20189_() + Math.sin(a) * r, 0, 0.03, 0);
            }
        }

        FLOWERS.removeIf(f -> {
            double age = now - f.born;
            // Opening ends at tick 66, so nothing is removed before tick 70.
            if (age < 70) return false;
            // A rooted flower goes once the real block stands there, or after 110 ticks.
            if (f.rooted && (level.m_8055_(f.at).m_60713_(f.state.m_60734_()) || age > 110))
                return true;
            // Unrooted flowers finish wilting at tick 522 (500 + 22), then go at 524.
            return age > 524;
        });
    }

    // ---- flowers (screen) ----

    /** Tick at which a flower starts opening. */
    private static final double OPENS = 36.0;
    /** Ticks the opening takes. */
    private static final double OPENING = 30.0;
    /** Tick at which a flower starts to wilt. */
    private static final double UNROOTED = 500.0;

    /** Back-out overshoot: climbs to 1, tips past it, settles. */
    private static double opening(double t) {
        // Opening starts at tick 36 and ends at tick 66.
        t = Mth.m_14008_((t - OPENS) / OPENING, 0, 1);
        if (t <= 0) return 0;
        double c = 0.9, k = t - 1;
        // 0 at t=0 and 1 at t=1, peaking near 1.02 around t=0.8. For example, t=0.5 gives 0.9875.
        return 1 + (c + 1) * k * k * k + c * k * k;
    }

    @SubscribeEvent
    public static void draw(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES) return;
        if (FLOWERS.isEmpty()) return;
        Minecraft mc = Minecraft.m_91087_();
        ClientLevel level = mc.f_91073_;
        if (level == null) return;
        // Partial tick added so the scale animates between ticks.
        double now = level.m_46467_() + event.getPartialTick();
        Vec3 cam = event.getCamera().m_90583_();
        PoseStack pose = event.getPoseStack();

        for (Flower f : FLOWERS) {
            double age = now - f.born;
            // Opens, then wilts over 22 ticks once UNROOTED is reached.
            double open = opening(age) * (1 - smooth((age - UNROOTED) / 22));
            // Skips flowers that aren't open yet or have wilted away.
            if (open <= 0.01) continue;
            Vec3 off = f.state.m_60824_(level, f.at);

            pose.m_85836_();
            // Positions are relative to the camera. off is the block state's own offset.
            pose.m_85837_(f.at.m_123341_() + 0.5 + off.f_82479_ - cam.f_82479_,
                    f.at.m_123342_() + off.f_82480_ - cam.f_82480_,
                    f.at.m_123343_() + 0.5 + off.f_82481_ - cam.f_82481_);
            // Sprout from the ground: y first, x/z a beat behind, so it reads as growing
            // and not as a photo being zoomed.
            pose.m_85841_((float) (open * Math.min(1, 0.45 + 0.55 * open)), (float) open,
                    (float) (open * Math.min(1, 0.45 + 0.55 * open)));
            // Block models span 0..1; shift so the model is centered on the origin.
            pose.m_85837_(-0.5, 0, -0.5);
            // Light is taken at the flower's own position.
            mc.m_91289_().renderSingleBlock(f.state, pose, BUFFERS,
                    LevelRenderer.m_109541_(level, f.at),
                    OverlayTexture.f_118083_,
                    ModelData.EMPTY,
                    RenderType.m_110463_());
            // Pops each push, so the stack is balanced after the loop.
            pose.m_85849_();
        }
        // Flushed once per frame, after every flower is queued.
        BUFFERS.m_109911_();
    }
}
