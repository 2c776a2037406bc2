/*
 * Draws a rotating ring of particles behind the local player on the client, while that player
 * wears the Azure Command chestplate and the abilities flag f_35935_ is set. Each client tick
 * counts how many worn armor pieces belong to a four-item set. Counts 1 to 3 choose a stage whose
 * renderer draws that many ring points: stage 2 adds occasional outward particles, and stage 3
 * adds a counter-rotating inner ring. A count of 4 draws nothing and clears the state. A
 * per-player angle map advances four degrees on every even game tick, and its entry is dropped on
 * logout or when the conditions stop holding.
 */
package com.example.mymod.Divine.Azure;

import com.example.mymod.MyMod;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Vector3f;

@Mod.EventBusSubscriber(modid = "fantasyweapons" , value = Dist.CLIENT)
public class AzureCommandParticleHandler {

    private static final double RING_RADIUS = 1.5;
    private static final double OFFSET_BEHIND = 1.0;
    private static final double ANGLE_INCREMENT = Math.toRadians(4);
    /**
     * Holds the ring rotation per player UUID; this handler writes only the local player's entry,
     * and the angle grows without wrapping.
     */
    private static final Map<UUID, Double> playerRingAngles = new HashMap<>();

    @SubscribeEvent
    public static void onPlayerLoggedOut(ClientPlayerNetworkEvent.LoggingOut event) {
        // The null guard covers a logout event that carries no player.
        if (event.getPlayer() != null) {
            playerRingAngles.remove(event.getPlayer().m_20148_());
        }
    }
    /**
     * The supplier delays the registry get() calls until a tick needs them, and each call builds a
     * new set.
     */
    private static final Supplier<Set<Item>> APOTHEOSIS_SET_ITEMS = () -> Set.of(
            MyMod.AZURE_COMMAND_CHESTPLATE.get(),
            MyMod.WATCHER_HELMET.get(),
            MyMod.DIVINE_BOOTS.get(),
            MyMod.WHITE_ASH.get()
    );

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null) return;

        LocalPlayer player = mc.f_91074_;
        Level level = player.m_20193_();

        // Armor index 2 must hold the chestplate and the flag must be set; otherwise the angle
        // entry is removed, so the ring restarts from 0 next time.
        if (player.m_150109_().f_35975_.get(2).m_41720_() != MyMod.AZURE_COMMAND_CHESTPLATE.get() || !player.m_150110_().f_35935_) {
            playerRingAngles.remove(player.m_20148_());
            return;
        }

        int emblemCount = 0;
        // The count includes the chestplate itself, which the check above already requires to be
        // worn.
        for (ItemStack armorPiece : player.m_150109_().f_35975_) {
            if (APOTHEOSIS_SET_ITEMS.get().contains(armorPiece.m_41720_())) {
                emblemCount++;
            }
        }
        if (emblemCount == 0) return;
        // The full set of four shows no ring and also resets the angle.
        if (emblemCount >= 4) {
            playerRingAngles.remove(mc.f_91074_.m_20148_());
            return;
        }
        
        // Runs only on even game ticks, so the ring moves 4 degrees every other tick, about one
        // full turn per 180 ticks.
        if (level.m_46467_() % 2 != 0) return;

        // Stage equals the number of set pieces worn, which is 1 to 3 at this point.
        final int stage = emblemCount;

        // A missing entry defaults to 0, so the first drawn frame sits at 4 degrees.
        double currentAngle = playerRingAngles.getOrDefault(player.m_20148_(), 0.0) + ANGLE_INCREMENT;
        playerRingAngles.put(player.m_20148_(), currentAngle);

        // The ring is centred behind the player, in the plane perpendicular to the horizontal look direction.
        Vec3 lookVec = player.m_20154_();
        // The vertical part is dropped and the rest normalized, so looking up or down does not
        // tilt the ring.
        Vec3 horizontalLook = new Vec3(lookVec.f_82479_, 0, lookVec.f_82481_).m_82541_();

       
        // Negating the horizontal look gives the direction behind the player.
        double dirX = -horizontalLook.f_82479_;
        double dirZ = -horizontalLook.f_82481_;

       
        double px = player.m_20185_();
        // The centre sits one ring radius above the player's y, so the lowest point of the ring is
        // level with the player's y.
        double py = player.m_20186_() + (RING_RADIUS );
        double pz = player.m_20189_();
        // The centre is OFFSET_BEHIND, 1 block, behind the player; facing +Z puts it at z - 1.
        double centerX = px + dirX * OFFSET_BEHIND;
        double centerY = py;
        double centerZ = pz + dirZ * OFFSET_BEHIND;

      
        // (dirZ, -dirX) is the horizontal axis at right angles to the backward direction, and
        // together with world Y it spans the ring's plane; facing +Z gives dir (0, -1) and plane
        // (-1, 0), so the ring lies in the X-Y plane.
        double planeX = dirZ;
        double planeZ = -dirX;

        RandomSource random = level.f_46441_;
        // The stage picks the renderer; no default branch is needed because stage is 1 to 3 here.
        switch (stage) {
            case 1:
                renderStage1(level, stage, currentAngle, centerX, centerY, centerZ, planeX, planeZ);
                break;
            case 2:
                renderStage2(level, stage, currentAngle, centerX, centerY, centerZ, planeX, planeZ, random);
                break;
            case 3:
                renderStage3(level, stage, currentAngle, centerX, centerY, centerZ, planeX, planeZ, random);
                break;
        }
    }

    /**
     * Places stage points evenly on the ring, offset by the current angle, mapping local x onto
     * the horizontal plane axis and local y onto world Y; stage 1 gives a single point at theta =
     * currentAngle.
     */
    private static void renderStage1(Level level, int stage, double currentAngle, double centerX, double centerY, double centerZ, double planeX, double planeZ) {
       
        for (int i = 0; i < stage; i++) {
            // For example, stage 3 at angle 0 puts points at 0, 120 and 240 degrees.
            double theta = 2 * Math.PI * i / stage + currentAngle;
            double localX = Math.cos(theta) * RING_RADIUS;
            double localY = Math.sin(theta) * RING_RADIUS;

            double particleX = centerX + localX * planeX;
            double particleY = centerY + localY;
            double particleZ = centerZ + localX * planeZ;
            level.m_7106_(ParticleTypes.f_123809_, particleX, particleY, particleZ, 0, 0, 0);
        }
    }

    /**
     * Draws the stage 2 ring of two points 180 degrees apart, then with a 30 percent chance adds
     * one more particle on a randomly chosen ring point.
     */
    private static void renderStage2(Level level, int stage, double currentAngle, double centerX, double centerY, double centerZ, double planeX, double planeZ, RandomSource random) {
      
        renderStage1(level,stage,currentAngle,centerX,centerY,centerZ,planeX,planeZ);

        if (random.m_188501_() < 0.3) {
            double theta = 2 * Math.PI * random.m_188503_(stage) / stage + currentAngle;
            double localX = Math.cos(theta) * RING_RADIUS;
            double localY = Math.sin(theta) * RING_RADIUS;

            double particleX = centerX + localX * planeX;
            double particleY = centerY + localY;
            double particleZ = centerZ + localX * planeZ;
            // Velocity is 0.1 times the offset from the centre, so the extra particle moves
            // outward from the ring centre at speed 0.15 for the 1.5 radius.
            level.m_7106_(ParticleTypes.f_175830_, particleX, particleY, particleZ, (particleX - centerX) * 0.1, (particleY - centerY) * 0.1, (particleZ - centerZ) * 0.1);
        }
    }

    private static void renderStage3(Level level, int stage, double currentAngle, double centerX, double centerY, double centerZ, double planeX, double planeZ, RandomSource random) {
       
        double angleIncrement = Math.toRadians(-6);

       
        // Three outer points, 120 degrees apart, each given a 0.05 upward velocity.
        for (int i = 0; i < stage; i++) {
           
            double theta = 2 * Math.PI * i / stage + currentAngle;
            double localX = Math.cos(theta) * RING_RADIUS;
            double localY = Math.sin(theta) * RING_RADIUS;
            double particleX = centerX + localX * planeX;
            double particleY = centerY + localY;
            double particleZ = centerZ + localX * planeZ;
            level.m_7106_(ParticleTypes.f_123797_, particleX, particleY, particleZ, 0, 0.05, 0);
        }

        // The inner ring has radius 0.9 and five dust particles of colour (0.5, 0.8, 1.0) and size
        // 1.
        double orbitalRadius = RING_RADIUS * 0.6; 
        int orbitalParticles = 5;
        for(int i = 0; i < orbitalParticles; i++) {
            // Multiplying the angle by -1.5 spins the inner ring the opposite way at 1.5 times the
            // speed, 6 degrees per step.
            double theta = 2 * Math.PI * i / orbitalParticles + currentAngle * -1.5; 
            double localX = Math.cos(theta) * orbitalRadius;
            double localY = Math.sin(theta) * orbitalRadius;
            double particleX = centerX + localX * planeX;
            double particleY = centerY + localY;
            double particleZ = centerZ + localX * planeZ;
            level.m_7106_(new DustParticleOptions(new Vector3f(0.5f, 0.8f, 1.0f), 1.0f), particleX, particleY, particleZ, 0, 0, 0);
        }
    }
}
