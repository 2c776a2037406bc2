/*
 * Draws client-side effects for the King's armour set. An animated flat ring texture appears under
 * players who pass m_6084_, wear all four King's pieces and have chosen FirstEditionLook.KINGS.
 * The same ring, smaller and fainter, appears under any skeleton with a banner item in its head
 * slot. Qualifying players also get a ring of sixteen particles every hundred ticks. Both ring
 * renderers pick their frame from the client level's game time using the shared FRAMES and
 * FRAME_DURATION, and each draws one textured square in the entity's render pose just above the
 * feet.
 */
package com.example.mymod.kingarmor;

import com.example.mymod.MyMod;
import com.example.mymod.playerdata.FirstEditionLook;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.SkeletonModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.monster.Skeleton;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLivingEvent;
import net.minecraftforge.client.event.RenderPlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
public class KingAuraAnimationRenderer {
    
    /**
     * Holds 73 animation frames, ring_00000 through ring_00072, indexed by game time modulo the
     * array length. Adding or removing entries changes the loop length with no other edits.
     */
    public static final ResourceLocation[] FRAMES = new ResourceLocation[] {
        new ResourceLocation("fantasyweapons", "textures/fx/ring_00000.png"),
        new ResourceLocation("fantasyweapons", "textures/fx/ring_00001.png"),
        new ResourceLocation("fantasyweapons", "textures/fx/ring_00002.png"),
        new ResourceLocation("fantasyweapons", "textures/fx/ring_00003.png"),
        new ResourceLocation("fantasyweapons", "textures/fx/ring_00004.png"),
        new ResourceLocation("fantasyweapons", "textures/fx/ring_00005.png"),
        new ResourceLocation("fantasyweapons", "textures/fx/ring_00006.png"),
        new ResourceLocation("fantasyweapons", "textures/fx/ring_00007.png"),
        new ResourceLocation("fantasyweapons", "textures/fx/ring_00008.png"),
        new ResourceLocation("fantasyweapons", "textures/fx/ring_00009.png"),
        new ResourceLocation("fantasyweapons", "textures/fx/ring_00010.png"),
        new ResourceLocation("fantasyweapons", "textures/fx/ring_00011.png"),
        new ResourceLocation("fantasyweapons", "textures/fx/ring_00012.png"),
        new ResourceLocation("fantasyweapons", "textures/fx/ring_00013.png"),
        new ResourceLocation("fantasyweapons", "textures/fx/ring_00014.png"),
        new ResourceLocation("fantasyweapons", "textures/fx/ring_00015.png"),
        new ResourceLocation("fantasyweapons", "textures/fx/ring_00016.png"),
        new ResourceLocation("fantasyweapons", "textures/fx/ring_00017.png"),
        new ResourceLocation("fantasyweapons", "textures/fx/ring_00018.png"),
        new ResourceLocation("fantasyweapons", "textures/fx/ring_00019.png"),
        new ResourceLocation("fantasyweapons", "textures/fx/ring_00020.png"),
        new ResourceLocation("fantasyweapons", "textures/fx/ring_00021.png"),
        new ResourceLocation("fantasyweapons", "textures/fx/ring_00022.png"),
        new ResourceLocation("fantasyweapons", "textures/fx/ring_00023.png"),
        new ResourceLocation("fantasyweapons", "textures/fx/ring_00024.png"),
        new ResourceLocation("fantasyweapons", "textures/fx/ring_00025.png"),
        new ResourceLocation("fantasyweapons", "textures/fx/ring_00026.png"),
        new ResourceLocation("fantasyweapons", "textures/fx/ring_00027.png"),
        new ResourceLocation("fantasyweapons", "textures/fx/ring_00028.png"),
        new ResourceLocation("fantasyweapons", "textures/fx/ring_00029.png"),
        new ResourceLocation("fantasyweapons", "textures/fx/ring_00030.png"),
        new ResourceLocation("fantasyweapons", "textures/fx/ring_00031.png"),
        new ResourceLocation("fantasyweapons", "textures/fx/ring_00032.png"),
        new ResourceLocation("fantasyweapons", "textures/fx/ring_00033.png"),
        new ResourceLocation("fantasyweapons", "textures/fx/ring_00034.png"),
        new ResourceLocation("fantasyweapons", "textures/fx/ring_00035.png"),
        new ResourceLocation("fantasyweapons", "textures/fx/ring_00036.png"),
        new ResourceLocation("fantasyweapons", "textures/fx/ring_00037.png"),
        new ResourceLocation("fantasyweapons", "textures/fx/ring_00038.png"),
        new ResourceLocation("fantasyweapons", "textures/fx/ring_00039.png"),
        new ResourceLocation("fantasyweapons", "textures/fx/ring_00040.png"),
        new ResourceLocation("fantasyweapons", "textures/fx/ring_00041.png"),
        new ResourceLocation("fantasyweapons", "textures/fx/ring_00042.png"),
        new ResourceLocation("fantasyweapons", "textures/fx/ring_00043.png"),
        new ResourceLocation("fantasyweapons", "textures/fx/ring_00044.png"),
        new ResourceLocation("fantasyweapons", "textures/fx/ring_00045.png"),
        new ResourceLocation("fantasyweapons", "textures/fx/ring_00046.png"),
        new ResourceLocation("fantasyweapons", "textures/fx/ring_00047.png"),
        new ResourceLocation("fantasyweapons", "textures/fx/ring_00048.png"),
        new ResourceLocation("fantasyweapons", "textures/fx/ring_00049.png"),
        new ResourceLocation("fantasyweapons", "textures/fx/ring_00050.png"),
        new ResourceLocation("fantasyweapons", "textures/fx/ring_00051.png"),
        new ResourceLocation("fantasyweapons", "textures/fx/ring_00052.png"),
        new ResourceLocation("fantasyweapons", "textures/fx/ring_00053.png"),
        new ResourceLocation("fantasyweapons", "textures/fx/ring_00054.png"),
        new ResourceLocation("fantasyweapons", "textures/fx/ring_00055.png"),
        new ResourceLocation("fantasyweapons", "textures/fx/ring_00056.png"),
        new ResourceLocation("fantasyweapons", "textures/fx/ring_00057.png"),
        new ResourceLocation("fantasyweapons", "textures/fx/ring_00058.png"),
        new ResourceLocation("fantasyweapons", "textures/fx/ring_00059.png"),
        new ResourceLocation("fantasyweapons", "textures/fx/ring_00060.png"),
        new ResourceLocation("fantasyweapons", "textures/fx/ring_00061.png"),
        new ResourceLocation("fantasyweapons", "textures/fx/ring_00062.png"),
        new ResourceLocation("fantasyweapons", "textures/fx/ring_00063.png"),
        new ResourceLocation("fantasyweapons", "textures/fx/ring_00064.png"),
        new ResourceLocation("fantasyweapons", "textures/fx/ring_00065.png"),
        new ResourceLocation("fantasyweapons", "textures/fx/ring_00066.png"),
        new ResourceLocation("fantasyweapons", "textures/fx/ring_00067.png"),
        new ResourceLocation("fantasyweapons", "textures/fx/ring_00068.png"),
        new ResourceLocation("fantasyweapons", "textures/fx/ring_00069.png"),
        new ResourceLocation("fantasyweapons", "textures/fx/ring_00070.png"),
        new ResourceLocation("fantasyweapons", "textures/fx/ring_00071.png"),
        new ResourceLocation("fantasyweapons", "textures/fx/ring_00072.png")
    };
    
    /**
     * This value divides the game time, so it must stay above zero. At 1 the index is simply
     * gameTime % 73; for example, tick 150 shows FRAMES[4]. At 2 each frame would last two ticks
     * and the loop would take 146 ticks.
     */
    public static final int FRAME_DURATION = 1; // Ticks per frame
    
    /**
     * Runs after the player has been rendered, drawing into the same pose stack and buffers that
     * the event supplies.
     */
    @SubscribeEvent
    public static void onRenderPlayer(RenderPlayerEvent.Post event) {
        Player player = event.getEntity();
        // All three checks gate the ring. hasFullSet reads the armour list on every render of each
        // player.
        if (!player.m_6084_() || !hasFullSet(player) || !FirstEditionLook.KINGS.chosenBy(player)) return;
        
        // Determine frame based on game time
        long gameTime = Minecraft.m_91087_().f_91073_.m_46467_();
        int frameIndex = (int) ((gameTime / FRAME_DURATION) % FRAMES.length);
        ResourceLocation frameTexture = FRAMES[frameIndex];
        
        PoseStack poseStack = event.getPoseStack();
        MultiBufferSource buffer = event.getMultiBufferSource();
        
        // Paired with m_85849_ at the end of the method. The lift and scale applied in between
        // affect only this quad, so keep both calls paired if early returns are added after this
        // point.
        poseStack.m_85836_();
        
        // Slightly above the player's feet
        poseStack.m_85837_(0.0, 0.01, 0.0);
        float scale = 1.5f;
        // A uniform scale of 1.5 on the half-size 0.5 square makes the ring span 1.5 across, from
        // -0.75 to 0.75 around the player's origin.
        poseStack.m_85841_(scale, scale, scale);
        
        org.joml.Matrix3f matNormal = poseStack.m_85850_().m_252943_();
        // The render type is built from the current frame's texture, so this frame's vertices go
        // to the buffer for that texture.
        var v = buffer.m_6299_(RenderType.m_110458_(frameTexture));
        
        // Render Quad
        float size = 0.5f; // Half-size of the quad
        float alpha = 0.75f;
        
        // Corners go (-,-), (-,+), (+,+), (+,-) in x and z with UVs (0,0), (0,1), (1,1), (1,0), so
        // u follows x and v follows z. Each vertex has y 0, an upward normal, alpha 0.75 and the
        // same fixed value 15728880 passed to m_85969_. Changing the corner order without also
        // changing the UVs would rotate or mirror the texture.
        v.m_252986_(poseStack.m_85850_().m_252922_(), -size, 0.0f, -size)
            .m_85950_(1f, 1f, 1f, alpha)
            .m_7421_(0f, 0f)
            .m_86008_(OverlayTexture.f_118083_)
            .m_85969_(15728880)
            .m_252939_(matNormal, 0f, 1f, 0f)
            .m_5752_();
            
        v.m_252986_(poseStack.m_85850_().m_252922_(), -size, 0.0f, size)
            .m_85950_(1f, 1f, 1f, alpha)
            .m_7421_(0f, 1f)
            .m_86008_(OverlayTexture.f_118083_)
            .m_85969_(15728880)
            .m_252939_(matNormal, 0f, 1f, 0f)
            .m_5752_();
            
        v.m_252986_(poseStack.m_85850_().m_252922_(), size, 0.0f, size)
            .m_85950_(1f, 1f, 1f, alpha)
            .m_7421_(1f, 1f)
            .m_86008_(OverlayTexture.f_118083_)
            .m_85969_(15728880)
            .m_252939_(matNormal, 0f, 1f, 0f)
            .m_5752_();
            
        v.m_252986_(poseStack.m_85850_().m_252922_(), size, 0.0f, -size)
            .m_85950_(1f, 1f, 1f, alpha)
            .m_7421_(1f, 0f)
            .m_86008_(OverlayTexture.f_118083_)
            .m_85969_(15728880)
            .m_252939_(matNormal, 0f, 1f, 0f)
            .m_5752_();
            
        poseStack.m_85849_();
    }
    
    @SubscribeEvent
    public static void onPlayerTick(net.minecraftforge.event.TickEvent.PlayerTickEvent event) {
        // Only the END phase is used, so the particle check runs once per player tick rather than
        // twice.
        if (event.phase != net.minecraftforge.event.TickEvent.Phase.END) return;
        Player player = event.player;
        Level level = player.m_9236_();
        
        // Particles are added only when the level's m_5776_ is true; otherwise the handler does
        // nothing.
        if (!level.m_5776_()) return;
        
        // The modulo passes only on multiples of 100 (0, 100, 200, and so on), and it is tested
        // before the armour and look checks.
        if (player.f_19797_ % 100 == 0 && hasFullSet(player) && FirstEditionLook.KINGS.chosenBy(player)) {
            double cx = player.m_20185_();
            double cy = player.m_20186_() + 0.1;
            double cz = player.m_20189_();
            for (int i = 0; i < 16; i++) {
                // Sixteen evenly spaced angles, 22.5 degrees apart. For example, i = 4 gives pi/2,
                // which places that particle 0.7 along +z from the player.
                double angle = 2 * Math.PI * i / 16.0;
                // Each particle starts 0.1 above the player's position on a circle of radius 0.7,
                // with 0.02 as the y motion argument and 0 for x and z.
                level.m_7106_(ParticleTypes.f_123809_,
                    cx + Math.cos(angle) * 0.7,
                    cy,
                    cz + Math.sin(angle) * 0.7,
                    0, 0.02, 0
                );
            }
        }
    }
    
    static boolean hasFullSet(Player player) {
        var armor = player.m_150109_().f_35975_;
        // Requires all four pieces at once: index 3 must hold KINGS_CROWN, index 2
        // KINGS_CHESTPLATE, index 1 KINGS_LEGGINGS and index 0 KINGS_BOOTS. Each is compared by
        // m_41720_ with ==, so any single mismatch fails.
        return armor.get(3).m_41720_() == MyMod.KINGS_CROWN.get()
            && armor.get(2).m_41720_() == MyMod.KINGS_CHESTPLATE.get()
            && armor.get(1).m_41720_() == MyMod.KINGS_LEGGINGS.get()
            && armor.get(0).m_41720_() == MyMod.KINGS_BOOTS.get();
    }

    /**
     * Draws a smaller, fainter copy of the player ring under qualifying skeletons.
     */
    @SubscribeEvent
    public static void onRenderSkeletonCaptain(RenderLivingEvent.Post<Skeleton, SkeletonModel<Skeleton>> event) {
        // The event's type arguments are erased at runtime, so the entity is checked to be a
        // Skeleton before it is used.
        if (!(event.getEntity() instanceof Skeleton skeleton)) return;
        // Any BannerItem in the head slot qualifies; no armour or FirstEditionLook check applies
        // to skeletons.
        if (!(skeleton.m_6844_(EquipmentSlot.HEAD).m_41720_() instanceof net.minecraft.world.item.BannerItem)) return;
        if (!skeleton.m_6084_()) return;

        long gameTime = Minecraft.m_91087_().f_91073_.m_46467_();
        // Uses the same frame formula as onRenderPlayer, so a skeleton ring and a player ring
        // drawn in the same tick show the same frame.
        int frameIndex = (int) ((gameTime / FRAME_DURATION) % FRAMES.length);
        ResourceLocation frameTexture = FRAMES[frameIndex];

        PoseStack poseStack = event.getPoseStack();
        MultiBufferSource buffer = event.getMultiBufferSource();

        poseStack.m_85836_();
        poseStack.m_85837_(0.0, 0.05, 0.0); // Slightly above the mob's feet

        float scale = 1.2f;
        // Scale 1.2 times half-size 0.6 gives a half-extent of 0.72, so the skeleton ring spans
        // 1.44 across compared with the player ring's 1.5.
        poseStack.m_85841_(scale, scale, scale);

        org.joml.Matrix3f matNormal = poseStack.m_85850_().m_252943_();
        var v = buffer.m_6299_(RenderType.m_110458_(frameTexture));

        float size = 0.6f;
        float alpha = 0.6f; // Slightly more transparent
        // White vertex colour leaves the texture's own colours as they are; only alpha differs
        // from the player ring (0.6 against 0.75).
        float r = 1.0f, g = 1.0f, b = 1.0f;

        // Uses the same corner and UV order as the player quad; keep the two matched so both rings
        // face the same way.
        v.m_252986_(poseStack.m_85850_().m_252922_(), -size, 0.0f, -size)
            .m_85950_(r, g, b, alpha)
            .m_7421_(0f, 0f)
            .m_86008_(OverlayTexture.f_118083_)
            .m_85969_(15728880)
            .m_252939_(matNormal, 0f, 1f, 0f)
            .m_5752_();

        v.m_252986_(poseStack.m_85850_().m_252922_(), -size, 0.0f, size)
            .m_85950_(r, g, b, alpha)
            .m_7421_(0f, 1f)
            .m_86008_(OverlayTexture.f_118083_)
            .m_85969_(15728880)
            .m_252939_(matNormal, 0f, 1f, 0f)
            .m_5752_();

        v.m_252986_(poseStack.m_85850_().m_252922_(), size, 0.0f, size)
            .m_85950_(r, g, b, alpha)
            .m_7421_(1f, 1f)
            .m_86008_(OverlayTexture.f_118083_)
            .m_85969_(15728880)
            .m_252939_(matNormal, 0f, 1f, 0f)
            .m_5752_();

        v.m_252986_(poseStack.m_85850_().m_252922_(), size, 0.0f, -size)
            .m_85950_(r, g, b, alpha)
            .m_7421_(1f, 0f)
            .m_86008_(OverlayTexture.f_118083_)
            .m_85969_(15728880)
            .m_252939_(matNormal, 0f, 1f, 0f)
            .m_5752_();

        // Closes the pairing opened by m_85836_ before the event's renderer continues.
        poseStack.m_85849_();
    }
}
