package com.example.mymod.Divine.watcherhelmet;

import com.example.mymod.MyMod;
import com.example.mymod.client.EntityRenderScope;
import com.example.mymod.networking.WatcherSpectatorSnapshotPacket;
import com.mojang.authlib.GameProfile;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.player.RemotePlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.event.RenderLivingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
public class WatcherHelmetRenderHandler {

    /**
     * Keyed by spectator player UUID, and filled only by updateSpectatorSnapshots.
     */
    private static final Map<UUID, SpectatorRenderState> spectatorRenderers = new HashMap<>();
    /**
     * The level the map was built for, compared by identity to detect a world change.
     */
    private static ClientLevel snapshotLevel;

    @SubscribeEvent
    public static void onRenderLivingPre(RenderLivingEvent.Pre<?, ?> event) {
        LocalPlayer localPlayer = Minecraft.m_91087_().f_91074_;
        if (localPlayer == null) return;
        if (!isWearingWatcherHelmet(localPlayer)) return;

        LivingEntity entity = event.getEntity();
        // Only entities that pass this check are touched.
        if (!entity.m_20145_()) {
            return;
        }

        // The flag is cleared only when EntityRenderScope accepts the callback that sets it back
        // to true; otherwise the entity is left as it is.
        if (EntityRenderScope.onRestore(event.getPoseStack(), () -> entity.m_6842_(true))) {
            entity.m_6842_(false);
        }
    }

    @SubscribeEvent
    public static void onRenderSpectators(RenderLevelStageEvent event) {
        // This event fires once per render stage, so drawing happens only after entities.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES) {
            return;
        }

        Minecraft minecraft = Minecraft.m_91087_();
        LocalPlayer localPlayer = minecraft.f_91074_;
        // This runs before the null checks, so leaving a world, which makes the level null, also
        // empties the map.
        if (snapshotLevel != minecraft.f_91073_) {
            spectatorRenderers.clear();
            snapshotLevel = minecraft.f_91073_;
        }
        if (localPlayer == null || minecraft.f_91073_ == null) return;
        if (!isWearingWatcherHelmet(localPlayer)) return;

        // Render calls take camera-relative coordinates, so each spectator is offset by the camera
        // position.
        Vec3 cameraPos = minecraft.f_91063_.m_109153_().m_90583_();
        boolean rendered = false;
        // One timestamp per frame, so every spectator is blended to the same instant.
        long renderNanoTime = System.nanoTime();

        for (SpectatorRenderState state : spectatorRenderers.values()) {
            VisibleSpectatorPlayer spectator = state.player();

            state.applyInterpolatedState(renderNanoTime);

            event.getPoseStack().m_85836_();
            // The finally block always pops the pose that was just pushed, even if drawing throws.
            try {
                minecraft.m_91290_().m_114384_(
                        spectator,
                        spectator.m_20185_() - cameraPos.f_82479_,
                        spectator.m_20186_() - cameraPos.f_82480_,
                        spectator.m_20189_() - cameraPos.f_82481_,
                        spectator.m_146908_(),
                        event.getPartialTick(),
                        event.getPoseStack(),
                        minecraft.m_91269_().m_110104_(),
                        15728880
                );
            } finally {
                event.getPoseStack().m_85849_();
            }
            rendered = true;
        }

        // The shared buffer is finished once after the loop, and only when at least one spectator
        // was drawn.
        if (rendered) {
            minecraft.m_91269_().m_110104_().m_109911_();
        }
    }

    public static void updateSpectatorSnapshots(WatcherSpectatorSnapshotPacket packet) {
        Minecraft minecraft = Minecraft.m_91087_();
        // A reset flag or a new level drops every stored state before the packet is applied.
        if (packet.reset() || snapshotLevel != minecraft.f_91073_) {
            spectatorRenderers.clear();
            snapshotLevel = minecraft.f_91073_;
        }
        // With no level or player the packet can only clear the map.
        if (minecraft.f_91073_ == null || minecraft.f_91074_ == null) {
            return;
        }

        // Every state updated by this packet shares one update time.
        long updateNanos = System.nanoTime();
        // Removals run first, so an id in both lists ends up present.
        packet.removed().forEach(spectatorRenderers::remove);
        for (WatcherSpectatorSnapshotPacket.SpectatorSnapshot snapshot : packet.spectators()) {
            spectatorRenderers.compute(snapshot.playerId(), (playerId, state) -> {
                // A new id whose snapshot has no equipment gets no state, because returning null
                // from compute leaves it absent. An existing state still accepts such a snapshot
                // and keeps its earlier gear.
                if (state == null) {
                    if (snapshot.equipment().isEmpty()) {
                        return null;
                    }
                    VisibleSpectatorPlayer spectator = new VisibleSpectatorPlayer(
                            minecraft.f_91073_,
                            new GameProfile(snapshot.playerId(), snapshot.playerName()));
                    return new SpectatorRenderState(spectator, snapshot, updateNanos);
                }
                state.accept(snapshot, updateNanos);
                return state;
            });
        }
    }

    private static boolean isWearingWatcherHelmet(Player player) {
        return player.m_6844_(EquipmentSlot.HEAD).m_41720_() == MyMod.WATCHER_HELMET.get();
    }

    private static final class VisibleSpectatorPlayer extends RemotePlayer {
        private VisibleSpectatorPlayer(ClientLevel level, GameProfile profile) {
            super(level, profile);
        }

        @Override
        public boolean m_5833_() {
            return false;
        }
    }

    /**
     * Blends from the previous snapshot to the target snapshot over a fixed window that starts at
     * the last update time.
     */
    private static final class SpectatorRenderState {
        /**
         * 200 ms expressed in nanoseconds.
         */
        private static final long INTERPOLATION_NANOS = 200_000_000L;

        private final VisibleSpectatorPlayer player;
        private WatcherSpectatorSnapshotPacket.SpectatorSnapshot previous;
        private WatcherSpectatorSnapshotPacket.SpectatorSnapshot target;
        private long updateNanos;

        private SpectatorRenderState(
                VisibleSpectatorPlayer player,
                WatcherSpectatorSnapshotPacket.SpectatorSnapshot snapshot,
                long updateNanos
        ) {
            this.player = player;
            this.previous = snapshot;
            this.target = snapshot;
            // Backdating by one window makes progress already 1, so the first frame shows the
            // snapshot as it is. It also starts the tick offset below at 4.
            this.updateNanos = updateNanos - INTERPOLATION_NANOS;
            applyEquipment(snapshot);
        }

        private VisibleSpectatorPlayer player() {
            return player;
        }

        private void accept(WatcherSpectatorSnapshotPacket.SpectatorSnapshot snapshot, long updateNanos) {
            float alpha = interpolationProgress(updateNanos);
            // The pose currently shown becomes the new start, so a snapshot that arrives halfway
            // through a blend continues from that midpoint instead of jumping.
            previous = interpolateSnapshot(previous, target, alpha);
            target = snapshot;
            this.updateNanos = updateNanos;
            applyEquipment(snapshot);
        }

        private void applyInterpolatedState(long renderNanoTime) {
            float alpha = interpolationProgress(renderNanoTime);
            WatcherSpectatorSnapshotPacket.SpectatorSnapshot snapshot = interpolateSnapshot(previous, target, alpha);
            // The position goes through the setter and into three more fields with the same
            // values, and each rotation is written twice, so any blending between those pairs
            // gives the snapshot values.
            player.m_6034_(snapshot.x(), snapshot.y(), snapshot.z());
            player.f_19854_ = snapshot.x();
            player.f_19855_ = snapshot.y();
            player.f_19856_ = snapshot.z();
            player.m_146922_(snapshot.yRot());
            player.f_19859_ = snapshot.yRot();
            player.m_146926_(snapshot.xRot());
            player.f_19860_ = snapshot.xRot();
            player.f_20883_ = snapshot.bodyRot();
            player.f_20884_ = snapshot.bodyRot();
            player.f_20885_ = snapshot.headRot();
            player.f_20886_ = snapshot.headRot();
            // Adds one tick per 50 ms since the last update, and clamps negative gaps to zero. For
            // example, 120 ms later adds 2.
            player.f_19797_ = snapshot.tickCount() + (int) (Math.max(0L, renderNanoTime - updateNanos) / 50_000_000L);
            player.m_20124_(snapshot.pose());
            player.m_20260_(snapshot.crouching());
            player.m_6842_(false);
        }

        private float interpolationProgress(long renderNanoTime) {
            // 100 ms after an update gives 0.5. Anything at or past 200 ms stays at 1.
            return Mth.m_14036_((renderNanoTime - updateNanos) / (float) INTERPOLATION_NANOS, 0.0f, 1.0f);
        }

        /**
         * An empty list leaves the current gear in place. Otherwise every EquipmentSlot is filled
         * from the list by ordinal, so the list needs an entry for each slot.
         */
        private void applyEquipment(WatcherSpectatorSnapshotPacket.SpectatorSnapshot snapshot) {
            if (snapshot.equipment().isEmpty()) {
                return;
            }
            for (EquipmentSlot slot : EquipmentSlot.values()) {
                player.m_8061_(slot, snapshot.equipment().get(slot.ordinal()).m_41777_());
            }
        }

        /**
         * Positions use linear blending. Yaw, body and head rotation share one blend method, and
         * pitch uses another. Identity, pose, crouching, tick count and equipment come from the
         * target.
         */
        private static WatcherSpectatorSnapshotPacket.SpectatorSnapshot interpolateSnapshot(
                WatcherSpectatorSnapshotPacket.SpectatorSnapshot from,
                WatcherSpectatorSnapshotPacket.SpectatorSnapshot to,
                float alpha
        ) {
            return new WatcherSpectatorSnapshotPacket.SpectatorSnapshot(
                    to.playerId(),
                    to.playerName(),
                    Mth.m_14139_(alpha, from.x(), to.x()),
                    Mth.m_14139_(alpha, from.y(), to.y()),
                    Mth.m_14139_(alpha, from.z(), to.z()),
                    Mth.m_14189_(alpha, from.yRot(), to.yRot()),
                    Mth.m_14179_(alpha, from.xRot(), to.xRot()),
                    Mth.m_14189_(alpha, from.bodyRot(), to.bodyRot()),
                    Mth.m_14189_(alpha, from.headRot(), to.headRot()),
                    to.pose(),
                    to.crouching(),
                    to.tickCount(),
                    to.equipment()
            );
        }
    }
}
