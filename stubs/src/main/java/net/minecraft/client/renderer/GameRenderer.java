// Stand-in for Minecraft 1.20.1's net.minecraft.client.renderer.GameRenderer (plain replacement; the real game can't be had here).
package net.minecraft.client.renderer;

import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexSorting;
import com.mojang.math.Axis;
import net.minecraft.client.Camera;
import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.ForgeHooksClient;
import net.minecraftforge.client.event.ViewportEvent;
import org.joml.Matrix4f;

/** Holds the main camera and the render distance; no shaders are compiled, so the shader getters give none. */
public class GameRenderer implements AutoCloseable {
    private final Minecraft minecraft;
    private final Camera mainCamera = new Camera();
    private boolean renderHand = true;
    /**
     * None of the three is ever assigned, so the getters below always give null; the game's are
     * filled when the shaders load.
     */
    private static ShaderInstance positionColorShader;
    private static ShaderInstance positionTexShader;
    private static ShaderInstance positionTexColorShader;

    public GameRenderer(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public Camera m_109153_() {
        return mainCamera;
    }

    public float m_109152_() {
        return minecraft.f_91066_.m_193772_() * 16.0F;
    }

    public float m_172790_() {
        return m_109152_() * 4.0F;
    }

    /**
     * pick: what the crosshair hits from the camera entity, as the game finds it: the block within reach (4.5; creative 5),
     * unless a pickable entity is nearer along the look (within 3 blocks; creative 6); a farther entity is a miss.
     */
    public void m_109087_(float partialTick) {
        Entity camera = minecraft.m_91288_();
        if (camera == null || minecraft.f_91073_ == null) {
            return;
        }
        boolean creative = minecraft.f_91072_.m_105295_() == GameType.CREATIVE;
        // The reaches are fixed here; Forge's game reads them from the player's reach attributes.
        HitResult hit = camera.m_19907_(creative ? 5.0D : 4.5D, partialTick, false);
        double reach = creative ? 6.0D : 4.5D;
        Vec3 eye = camera.m_20299_(partialTick);
        Vec3 look = camera.m_20252_(1.0F).m_82490_(reach);
        double blockSq = hit.m_82450_().m_82557_(eye);
        EntityHitResult found = ProjectileUtil.m_37287_(camera, eye, eye.m_82549_(look), camera.m_20191_().m_82369_(look).m_82400_(1.0D),
                entity -> !entity.m_5833_() && entity.m_6087_(), blockSq);
        if (found != null) {
            double entitySq = eye.m_82557_(found.m_82450_());
            if (!creative && entitySq > 9.0D) {
                hit = BlockHitResult.m_82426_(found.m_82450_(), Direction.m_122366_(look.f_82479_, look.f_82480_, look.f_82481_),
                        BlockPos.m_274446_(found.m_82450_()));
            } else if (entitySq < blockSq) {
                hit = found;
            }
        }
        // Only the hit result is stored; the game also records a hit living entity or item frame
        // as the crosshair's picked entity.
        minecraft.f_91077_ = hit;
    }

    public void m_172736_(boolean renderHand) {
        this.renderHand = renderHand;
    }

    public static ShaderInstance m_172811_() {
        return positionColorShader;
    }

    public static ShaderInstance m_172820_() {
        return positionTexShader;
    }

    public static ShaderInstance m_172817_() {
        return positionTexColorShader;
    }

    /**
     * A frame (render): the level, then the HUD (unless hidden with no screen open), then the open screen through
     * Forge's drawScreen, as the game's frame does. Nothing is drawn.
     */
    public void m_109093_(float partialTick, long nanoTime, boolean renderLevel) {
        if (renderLevel && minecraft.f_91073_ != null) {
            m_109089_(partialTick, nanoTime, new PoseStack());
        }
        Window window = minecraft.m_91268_();
        int mouseX = (int) (minecraft.f_91067_.m_91589_() * window.m_85445_() / window.m_85443_());
        int mouseY = (int) (minecraft.f_91067_.m_91594_() * window.m_85446_() / window.m_85444_());
        GuiGraphics graphics = new GuiGraphics(minecraft, minecraft.m_91269_().m_110104_());
        if (renderLevel && minecraft.f_91073_ != null && (!minecraft.f_91066_.f_92062_ || minecraft.f_91080_ != null)) {
            minecraft.f_91065_.m_280421_(graphics, partialTick);
        }
        // An overlay is never drawn; the game draws an open overlay in the screen's place.
        if (minecraft.m_91265_() == null && minecraft.f_91080_ != null) {
            ForgeHooksClient.drawScreen(minecraft.f_91080_, graphics, mouseX, mouseY, partialTick);
        }
    }

    /**
     * The level from the camera: the field of view (ComputeFov), the camera set up at the focused entity and turned by the
     * ComputeCameraAngles handlers, the scene drawn by the level renderer, then the hands in first person.
     */
    public void m_109089_(float partialTick, long finishNanoTime, PoseStack poseStack) {
        if (minecraft.m_91288_() == null) {
            minecraft.m_91118_(minecraft.f_91074_);
        }
        Matrix4f projection = m_253088_(m_109141_(mainCamera, partialTick, true));
        m_252879_(projection);
        CameraType cameraType = minecraft.f_91066_.m_92176_();
        mainCamera.m_90575_(minecraft.f_91073_, minecraft.m_91288_(), !cameraType.m_90612_(), cameraType.m_90613_(), partialTick);
        ViewportEvent.ComputeCameraAngles angles = ForgeHooksClient.onCameraSetup(this, mainCamera, partialTick);
        mainCamera.setAnglesInternal(angles.getYaw(), angles.getPitch());
        poseStack.m_252781_(Axis.f_252403_.m_252977_(angles.getRoll()));
        poseStack.m_252781_(Axis.f_252529_.m_252977_(mainCamera.m_90589_()));
        poseStack.m_252781_(Axis.f_252436_.m_252977_(mainCamera.m_90590_() + 180.0F));
        // The block-outline flag is always false and no light texture is passed; the game passes
        // whether the outline should show and its own light texture.
        minecraft.f_91060_.m_109599_(poseStack, partialTick, finishNanoTime, false, mainCamera, this, null, projection);
        if (renderHand) {
            m_109120_(mainCamera, partialTick);
        }
    }

    /** The field of view: the configured one (or the game's 70 for the hands), then Forge's ComputeFov. */
    private double m_109141_(Camera camera, float partialTick, boolean useFovSetting) {
        // The setting alone; the game also scales it by the eased sprint-and-speed factor, narrows
        // it in a fluid, and shrinks it for a dying camera entity.
        double fov = useFovSetting ? minecraft.f_91066_.m_231837_().m_231551_() : 70.0D;
        return ForgeHooksClient.getFieldOfView(this, camera, partialTick, fov, useFovSetting);
    }

    /** The projection the drawing uses from here on. */
    public void m_252879_(Matrix4f projection) {
        RenderSystem.setProjectionMatrix(projection, VertexSorting.f_276633_);
    }

    /** The hands in first person (not asleep, GUI shown, not a spectator), each through Forge's RenderHandEvent. */
    private void m_109120_(Camera camera, float partialTick) {
        m_252879_(m_253088_(m_109141_(camera, partialTick, false)));
        boolean sleeping = camera.m_90592_() instanceof LivingEntity living && living.m_5803_();
        if (minecraft.f_91066_.m_92176_().m_90612_() && !sleeping && !minecraft.f_91066_.f_92062_
                && minecraft.f_91072_.m_105295_() != GameType.SPECTATOR) {
            minecraft.m_91290_().m_234586_().m_109314_(partialTick, new PoseStack(), minecraft.m_91269_().m_110104_(), minecraft.f_91074_,
                    LevelRenderer.m_109541_(minecraft.f_91073_, minecraft.f_91074_.m_20183_()));
        }
    }

    /** The perspective projection for the field of view, out to the far plane. */
    public Matrix4f m_253088_(double fov) {
        Window window = minecraft.m_91268_();
        return new Matrix4f().setPerspective((float) Math.toRadians(fov), (float) window.m_85441_() / (float) window.m_85442_(),
                0.05F, m_172790_());
    }

    @Override
    public void close() {
    }
}
