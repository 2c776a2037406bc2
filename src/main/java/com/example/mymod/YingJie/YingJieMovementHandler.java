/*
 * Gives Ying Jie holders a slow glide while they hold jump in the air during a timed permission
 * stored as "mymod:can_glide_until" in persistent data. The client half watches its own state,
 * sends UpdateGlideStatePacket only when the wanted state changes, and plays sounds and particles.
 * The server half keeps a UUID set: setPlayerGliding adds or removes entries, and each server tick
 * caps the descent of players in the set. Permission expiry, loss of abilities or active Three
 * Flowers remove the player and send SyncGlideStatePacket(false, 0). Logout and server stop drop
 * entries so the set does not outlive players.
 */
package com.example.mymod.YingJie;

import com.example.mymod.YingJie.ascension.client.ClientYingJieAscensionState;
import com.example.mymod.networking.ModMessages;
import com.example.mymod.networking.SyncGlideStatePacket;
import com.example.mymod.networking.SyncYingJieAscensionPacket;
import com.example.mymod.networking.UpdateGlideStatePacket;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fantasyweapons")
public class YingJieMovementHandler {
    /**
     * Server-side record of who is gliding; only players in this set get their fall slowed in
     * onPlayerTick.
     */
    private static final Set<UUID> glidingPlayers = new HashSet<>();

    /**
     * Turning off always removes the player. Turning on adds them only when the permission key
     * exists and the game time has not passed it, e.g. expiry 1000 admits at time 1000 but not at
     * 1001.
     */
    public static void setPlayerGliding(Player player, boolean isGliding) {
        if (!isGliding) {
            glidingPlayers.remove(player.m_20148_());
        } else {
            // Only a ServerPlayer is checked against ability and Three Flowers rules; a blocked
            // player is removed and told the glide is off.
            if (player instanceof ServerPlayer sp &&
                    (!com.example.mymod.YingJie.ascension.YingJieAscension.canUseAbilities(sp) ||
                            com.example.mymod.YingJie.ascension.YingJieAscensionManager.isThreeFlowersActive(sp))) {
                glidingPlayers.remove(player.m_20148_());
                com.example.mymod.networking.ModMessages.sendToPlayer(
                        new com.example.mymod.networking.SyncGlideStatePacket(false, 0L), sp);
                return;
            }
            if (isGliding && player.getPersistentData().m_128441_("mymod:can_glide_until")) {
                if (player.m_9236_().m_46467_() <= player.getPersistentData().m_128454_("mymod:can_glide_until")) {
                    glidingPlayers.add(player.m_20148_());
                }
            }
        }
    }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // Runs at tick start and only when m_5776_ is false, so the velocity change happens before
        // the rest of the tick.
        if (event.phase == TickEvent.Phase.START && !event.player.m_9236_().m_5776_()) {
            Player player = event.player;
            UUID playerUUID = player.m_20148_();

            if (player instanceof ServerPlayer sp &&
                    (!com.example.mymod.YingJie.ascension.YingJieAscension.canUseAbilities(sp) ||
                            com.example.mymod.YingJie.ascension.YingJieAscensionManager.isThreeFlowersActive(sp))) {
                // The off packet is sent only when the player was actually in the set, so a
                // blocked player is not messaged every tick. The early return also skips expiry
                // handling while blocked.
                if (glidingPlayers.remove(playerUUID)) {
                    com.example.mymod.networking.ModMessages.sendToPlayer(
                            new com.example.mymod.networking.SyncGlideStatePacket(false, 0L), sp);
                }
                return;
            }

            // Once time passes the stored expiry, the key is removed, so the off packet and
            // removal happen once rather than every tick.
            if (player.getPersistentData().m_128441_("mymod:can_glide_until")) {
                if (player.m_9236_().m_46467_() > player.getPersistentData().m_128454_("mymod:can_glide_until")) {
                    player.getPersistentData().m_128473_("mymod:can_glide_until");
                    if (player instanceof ServerPlayer serverPlayer) {
                        com.example.mymod.networking.ModMessages.sendToPlayer(new SyncGlideStatePacket(false, 0L), serverPlayer);
                    }
                    glidingPlayers.remove(playerUUID);
                }
            }

            if (glidingPlayers.contains(playerUUID)) {
                Vec3 motion = player.m_20184_();
                double TARGET_FALL_SPEED = 0.005;
                // Falling faster than 0.005 per tick is clamped to −0.005; slower falls are
                // halved, e.g. −0.004 becomes −0.002; upward motion is left alone.
                if (motion.f_82480_ < -TARGET_FALL_SPEED) player.m_20334_(motion.f_82479_, -TARGET_FALL_SPEED, motion.f_82481_);
                else if (motion.f_82480_ < 0) player.m_20334_(motion.f_82479_, motion.f_82480_ * 0.5, motion.f_82481_);
                // These fields are reapplied every tick the player stays in the set.
                player.f_19789_ = 0;
                player.f_19864_ = true;
            }
        }
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        glidingPlayers.remove(event.getEntity().m_20148_());
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        glidingPlayers.clear();
    }

    @Mod.EventBusSubscriber(value = Dist.CLIENT, modid = "fantasyweapons")
    public static class ClientSide {
        /**
         * Last state sent to the server; packets and sounds go out only when the wanted state
         * differs from it.
         */
        private static boolean isGliding = false;

        @SubscribeEvent
        public static void onClientTick(TickEvent.ClientTickEvent event) {
            if (event.phase != TickEvent.Phase.END) return;
            Minecraft minecraft = Minecraft.m_91087_();
            LocalPlayer player = minecraft.f_91074_;
            if (player == null || minecraft.f_91073_ == null) return;

            boolean isFlying = player.m_150110_().f_35935_;
            boolean sealed = ClientYingJieAscensionState.get(player.m_20148_()).map(SyncYingJieAscensionPacket::threeFlowers).orElse(false);
            // The client checks only that the permission key exists; expiry is enforced by the
            // server tick. Being on the ground, flying or having threeFlowers in the synced
            // snapshot also blocks gliding.
            boolean canGlide = !player.m_20096_() && !isFlying && !sealed && player.getPersistentData().m_128441_("mymod:can_glide_until");
            boolean isJumping = minecraft.f_91066_.f_92089_.m_90857_();
            boolean shouldGlide = canGlide && isJumping;

            // Each switch sends one packet and plays a start or stop sound that differs in pitch
            // and volume.
            if (shouldGlide != isGliding) {
                isGliding = shouldGlide;
                ModMessages.sendToServer(new UpdateGlideStatePacket(isGliding));
                if (isGliding) player.m_5496_(SoundEvents.f_12317_, 0.5F, 1.8F);
                else player.m_5496_(SoundEvents.f_12314_, 0.3F, 2.0F);
            }

            if (isGliding) {
                spawnGlideParticles(player);
                // The looping sound plays when f_19797_ is a multiple of 25, i.e. once every 25
                // ticks while gliding.
                if (player.f_19797_ % 25 == 0) minecraft.f_91073_.m_7785_(player.m_20185_(), player.m_20186_(), player.m_20189_(), SoundEvents.f_11886_, net.minecraft.sounds.SoundSource.PLAYERS, 0.2F, 1.5F, false);
            }
        }

        /**
         * Three particles per tick trail from the player's position, pushed opposite to horizontal
         * motion.
         */
        private static void spawnGlideParticles(Player player) {
            Vec3 playerPos = player.m_20182_();
            Vec3 motion = player.m_20184_();
            Vec3 particleDirection = new Vec3(-motion.f_82479_, 0.0D, -motion.f_82481_).m_82541_().m_82490_(0.2D);
            // A normalized vector scaled to 0.2 has squared length 0.04, so falling below 0.01
            // means there was no horizontal motion to reverse; the reversed horizontal look
            // direction is used instead.
            if (particleDirection.m_82556_() < 0.01) particleDirection = player.m_20154_().m_82542_(-1.0, 0.0, -1.0).m_82541_().m_82490_(0.2D);
            for (int i = 0; i < 3; i++) {
                // Random jitter is up to ±0.15 horizontally and ±0.05 vertically around the base
                // direction.
                Vec3 particleMotion = particleDirection.m_82520_((BingJieEffectRenderer.random.nextDouble() - 0.5) * 0.3, (BingJieEffectRenderer.random.nextDouble() - 0.5) * 0.1, (BingJieEffectRenderer.random.nextDouble() - 0.5) * 0.3);
                player.m_20193_().m_7106_(ParticleTypes.f_123796_, player.m_20185_(), player.m_20186_(), player.m_20189_(), particleMotion.f_82479_, particleMotion.f_82480_, particleMotion.f_82481_);
            }
        }
    }
}
