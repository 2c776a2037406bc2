// Stand-in for Forge 47's net.minecraftforge.client.ForgeHooksClient (plain replacement; the real Forge can't be had here).
package net.minecraftforge.client;

import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Camera;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.MouseHandler;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.event.RenderHandEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.common.MinecraftForge;
import org.joml.Matrix4f;

/** Where the client asks Forge's event bus along its own paths. */
public class ForgeHooksClient {
    /** The far plane of GUI drawing: room for the one GUI layer the stand-in draws. */
    public static float getGuiFarPlane() {
        // Always 11000 here, unlike Forge, which adds another 10000 for each GUI layer stacked at
        // the time.
        return 1000.0F + 10000.0F;
    }

    public static String getArmorTexture(Entity entity, ItemStack armor, String defaultTexture, EquipmentSlot slot, String type) {
        String result = armor.m_41720_().getArmorTexture(armor, entity, slot, type);
        return result != null ? result : defaultTexture;
    }

    /** True when a handler cancelled the key press before the screen got it. */
    /** Draws the open screen between ScreenEvent.Render.Pre (which may cancel it) and Post. */
    public static void drawScreen(Screen screen, GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        if (!MinecraftForge.EVENT_BUS.post(new ScreenEvent.Render.Pre(screen, guiGraphics, mouseX, mouseY, partialTick))) {
            // Only the given screen is drawn, unlike Forge, which first draws each stacked GUI
            // layer beneath it.
            screen.m_88315_(guiGraphics, mouseX, mouseY, partialTick);
        }
        MinecraftForge.EVENT_BUS.post(new ScreenEvent.Render.Post(screen, guiGraphics, mouseX, mouseY, partialTick));
    }

    public static boolean onScreenKeyPressedPre(Screen screen, int keyCode, int scanCode, int modifiers) {
        return MinecraftForge.EVENT_BUS.post(new ScreenEvent.KeyPressed.Pre(screen, keyCode, scanCode, modifiers));
    }

    public static boolean onScreenKeyReleasedPre(Screen screen, int keyCode, int scanCode, int modifiers) {
        return MinecraftForge.EVENT_BUS.post(new ScreenEvent.KeyReleased.Pre(screen, keyCode, scanCode, modifiers));
    }

    public static boolean onScreenMouseClickedPre(Screen screen, double mouseX, double mouseY, int button) {
        return MinecraftForge.EVENT_BUS.post(new ScreenEvent.MouseButtonPressed.Pre(screen, mouseX, mouseY, button));
    }

    public static boolean onScreenMouseReleasedPre(Screen screen, double mouseX, double mouseY, int button) {
        return MinecraftForge.EVENT_BUS.post(new ScreenEvent.MouseButtonReleased.Pre(screen, mouseX, mouseY, button));
    }

    /** Forge's InputEvent.Key, after the game has handled a key that no screen took. */
    public static void onKeyInput(int key, int scanCode, int action, int modifiers) {
        MinecraftForge.EVENT_BUS.post(new InputEvent.Key(key, scanCode, action, modifiers));
    }

    /** True when a handler cancelled the mouse button before the game got it. */
    public static boolean onMouseButtonPre(int button, int action, int modifiers) {
        return MinecraftForge.EVENT_BUS.post(new InputEvent.MouseButton.Pre(button, action, modifiers));
    }

    public static void onMouseButtonPost(int button, int action, int modifiers) {
        MinecraftForge.EVENT_BUS.post(new InputEvent.MouseButton.Post(button, action, modifiers));
    }

    /** A click of attack (0), use (1) or pick-block (2): the event, which may cancel the game's action and its swing. */
    public static InputEvent.InteractionKeyMappingTriggered onClickInput(int button, KeyMapping keyMapping, InteractionHand hand) {
        InputEvent.InteractionKeyMappingTriggered event = new InputEvent.InteractionKeyMappingTriggered(button, keyMapping, hand);
        MinecraftForge.EVENT_BUS.post(event);
        return event;
    }

    /** Posts the scroll at the mouse's GUI position; true when a handler consumed it. */
    public static boolean onScreenMouseScrollPre(MouseHandler mouseHelper, Screen screen, double scrollDelta) {
        Window window = Minecraft.m_91087_().m_91268_();
        double mouseX = mouseHelper.m_91589_() * window.m_85445_() / window.m_85443_();
        double mouseY = mouseHelper.m_91594_() * window.m_85446_() / window.m_85444_();
        return MinecraftForge.EVENT_BUS.post(new ScreenEvent.MouseScrolled.Pre(screen, mouseX, mouseY, scrollDelta));
    }

    /** The field of view after the ComputeFov handlers. */
    public static double getFieldOfView(GameRenderer renderer, Camera camera, double partialTick, double fov, boolean usedConfiguredFov) {
        ViewportEvent.ComputeFov event = new ViewportEvent.ComputeFov(renderer, camera, partialTick, fov, usedConfiguredFov);
        MinecraftForge.EVENT_BUS.post(event);
        return event.getFOV();
    }

    /** The camera's angles after the ComputeCameraAngles handlers (roll starts at 0). */
    public static ViewportEvent.ComputeCameraAngles onCameraSetup(GameRenderer renderer, Camera camera, float partialTick) {
        ViewportEvent.ComputeCameraAngles event = new ViewportEvent.ComputeCameraAngles(renderer, camera, partialTick,
                camera.m_90590_(), camera.m_90589_(), 0.0F);
        MinecraftForge.EVENT_BUS.post(event);
        return event;
    }

    /** Posts one stage of the level's render, at the frame's partial tick. */
    public static void dispatchRenderStage(RenderLevelStageEvent.Stage stage, LevelRenderer levelRenderer, PoseStack poseStack,
                                           Matrix4f projectionMatrix, int renderTick, Camera camera, Frustum frustum) {
        // No profiler section wraps this post, unlike Forge, which profiles each stage under its
        // own name.
        MinecraftForge.EVENT_BUS.post(new RenderLevelStageEvent(stage, levelRenderer, poseStack, projectionMatrix, renderTick,
                Minecraft.m_91087_().m_91296_(), camera, frustum));
    }

    /** True when a handler cancelled the first-person render of this hand. */
    public static boolean renderSpecificFirstPersonHand(InteractionHand hand, PoseStack poseStack, MultiBufferSource bufferSource,
                                                        int packedLight, float partialTick, float interpolatedPitch, float swingProgress,
                                                        float equipProgress, ItemStack stack) {
        return MinecraftForge.EVENT_BUS.post(new RenderHandEvent(hand, poseStack, bufferSource, packedLight, partialTick,
                interpolatedPitch, swingProgress, equipProgress, stack));
    }
}
