// Stand-in for Minecraft 1.20.1's net.minecraft.client.renderer.entity.EntityRenderDispatcher (plain replacement; the real game can't be had here).
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.Map;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.ItemInHandRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraftforge.client.loading.ClientModLoader;
import org.joml.Quaternionf;

/** Builds the registered renderers (on first use, as the game does on resource reload) and hands them out by entity. */
public class EntityRenderDispatcher {
    private final Minecraft minecraft;
    private final ItemRenderer itemRenderer;
    private final ItemInHandRenderer itemInHandRenderer;
    private Map<EntityType<?>, EntityRenderer<?>> renderers;
    private Map<String, EntityRenderer<? extends Player>> playerRenderers;
    public Camera f_114358_;
    private Quaternionf cameraOrientation = new Quaternionf();
    public Entity f_114359_;
    private boolean shouldRenderShadow = true;

    public EntityRenderDispatcher(Minecraft minecraft, ItemRenderer itemRenderer) {
        this.minecraft = minecraft;
        this.itemRenderer = itemRenderer;
        this.itemInHandRenderer = new ItemInHandRenderer(minecraft, this, itemRenderer);
    }

    /** Builds every registered renderer, as the game does when resources (re)load. */
    public void m_6213_(ResourceManager resourceManager) {
        EntityRendererProvider.Context context = new EntityRendererProvider.Context(this, itemRenderer, minecraft.m_91289_(),
                itemInHandRenderer, resourceManager, minecraft.m_167973_(), minecraft.f_91062_, minecraft.m_91304_());
        renderers = EntityRenderers.m_174049_(context);
        playerRenderers = EntityRenderers.m_174051_(context);
        ClientModLoader.postAddLayers(renderers, playerRenderers, context);
    }

    private void ensureRenderers() {
        if (renderers == null) {
            m_6213_(minecraft.m_91098_());
        }
    }

    @SuppressWarnings("unchecked")
    public <T extends Entity> EntityRenderer<? super T> m_114382_(T entity) {
        ensureRenderers();
        if (entity instanceof AbstractClientPlayer player) {
            EntityRenderer<? extends Player> renderer = playerRenderers.get(player.m_108564_());
            return (EntityRenderer<? super T>) (renderer != null ? renderer : playerRenderers.get("default"));
        }
        return (EntityRenderer<? super T>) renderers.get(entity.m_6095_());
    }

    public <E extends Entity> void m_114384_(E entity, double x, double y, double z, float rotationYaw, float partialTick,
                                             PoseStack poseStack, MultiBufferSource buffer, int packedLight) {
        EntityRenderer<? super E> renderer = m_114382_(entity);
        if (renderer == null) {
            return;
        }
        poseStack.m_85836_();
        // Translates by the position alone; the game also adds the renderer's render offset from
        // m_7860_ before drawing.
        poseStack.m_85837_(x, y, z);
        renderer.m_7392_(entity, rotationYaw, partialTick, poseStack, buffer, packedLight);
        // No shadow or hitbox is drawn afterwards here; the game draws the shadow at this point
        // when shadows are on and m_114468_ allows it.
        if (entity.m_6060_() && !entity.m_5833_()) {
            m_114453_(poseStack, buffer, entity);
        }
        poseStack.m_85849_();
    }

    /** The fire overlay on a burning entity (no vertices reach a GPU). */
    private void m_114453_(PoseStack poseStack, MultiBufferSource buffer, Entity entity) {
    }

    public void m_114408_(Level level, Camera camera, Entity crosshairPickEntity) {
        this.f_114358_ = camera;
        this.f_114359_ = crosshairPickEntity;
        this.cameraOrientation = camera.m_253121_();
    }

    public void m_252923_(Quaternionf orientation) {
        this.cameraOrientation = orientation;
    }

    public Quaternionf m_253208_() {
        return cameraOrientation;
    }

    public void m_114468_(boolean renderShadow) {
        this.shouldRenderShadow = renderShadow;
    }

    public double m_114471_(Entity entity) {
        // Gives 0 before m_114408_ has set a camera; the game's dispatcher reads its camera
        // without this check.
        return f_114358_ == null ? 0.0D : f_114358_.m_90583_().m_82557_(entity.m_20182_());
    }

    public ItemInHandRenderer m_234586_() {
        return itemInHandRenderer;
    }
}
