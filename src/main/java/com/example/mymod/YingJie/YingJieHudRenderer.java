/*
 * Draws the Ying Jie HUD each frame while either hand holds the item, as an overlay registered
 * above the crosshair. render picks the stack, draws a ring of Dao icons sized by the client-held
 * ascended flag, then hands off to the appearance families. When a synced ascension snapshot
 * exists for the local player, renderAscensionStatus shows sealed text, a Daluo phase display or a
 * qi display, in that order of precedence. Without a snapshot, a qi display appears only for
 * ascended players with the concept active at level 2.
 */
package com.example.mymod.YingJie;

import com.example.mymod.MyMod;
import com.example.mymod.YingJie.appearance.YingJieAppearanceResolver;
import com.example.mymod.YingJie.ascension.client.ClientYingJieAscensionState;
import com.example.mymod.YingJie.client.fx.YingJieFamilies;
import com.example.mymod.YingJie.client.fx.YingJieFrames;
import com.example.mymod.codex.concept.ConceptDeconstructionService;
import com.example.mymod.networking.SyncYingJieAscensionPacket;
import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterGuiOverlaysEvent;
import net.minecraftforge.client.gui.overlay.ForgeGui;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class YingJieHudRenderer {
    /**
     * Five textures per state, filled in the static block as dao1 to dao5 with a suffix;
     * drawDaoIcons indexes them with i % 5, so a ring of 10 reuses each texture twice.
     */
    private static final ResourceLocation[] DAO_ACTIVE_TEXTURES = new ResourceLocation[5];
    private static final ResourceLocation[] DAO_INACTIVE_TEXTURES = new ResourceLocation[5];
    private static final ResourceLocation[] DAO_ASCENDED_TEXTURES = new ResourceLocation[5];

    private static final float DAO_ALPHA = 0.52F;
    private static final float DAO_MENG_ZHAO_ALPHA = 0.9F;
    
    static {
        for (int i = 0; i < 5; i++) {
            DAO_ACTIVE_TEXTURES[i] = new ResourceLocation("fantasyweapons", "textures/gui/dao" + (i + 1) + ".png");
            DAO_INACTIVE_TEXTURES[i] = new ResourceLocation("fantasyweapons", "textures/gui/dao" + (i + 1) + "_end.png");
            DAO_ASCENDED_TEXTURES[i] = new ResourceLocation("fantasyweapons", "textures/gui/dao" + (i + 1) + "_ascended.png");
        }
    }

    private YingJieHudRenderer() {}

    /**
     * Runs on the mod bus on the client only, placing the overlay id "ying_jie_dao" directly above
     * the vanilla crosshair.
     */
    @SubscribeEvent
    public static void registerOverlays(RegisterGuiOverlaysEvent event) {
        event.registerAbove(VanillaGuiOverlay.CROSSHAIR.id(), "ying_jie_dao", YingJieHudRenderer::render);
    }

    /**
     * Returns early without a player or level or when f_92062_ is set; all positions are offsets
     * from the screen center.
     */
    private static void render(ForgeGui gui, GuiGraphics graphics, float partialTick, int width, int height) {
        Minecraft minecraft = Minecraft.m_91087_();
        Player player = minecraft.f_91074_;
        if (player == null || minecraft.f_91073_ == null || minecraft.f_91066_.f_92062_) return;

        Item YING_JIE = MyMod.YING_JIE.get();
        // The stack from m_21205_ is checked first, then m_21206_; if neither matches, the
        // fallback stack ends rendering at the next check.
        ItemStack stack = player.m_21205_().m_150930_(YING_JIE)
                ? player.m_21205_()
                : player.m_21206_().m_150930_(YING_JIE) ? player.m_21206_() : ItemStack.f_41583_;
        if (stack.m_41619_()) return;

        int centerX = width / 2;
        int centerY = height / 2;
        boolean ascended = ClientSideYingJieData.isAscended();
        int layers = YingJieHelper.getDaoBodyLayers(stack);

        // Ring size comes from ClientSideYingJieData rather than getDaoCapacity, whose advancement
        // check runs only when m_5776_ is false.
        drawDaoIcons(graphics, centerX, centerY, layers, ascended ? YingJieHelper.ASCENDED_DAO_CAPACITY : YingJieHelper.BASE_DAO_CAPACITY, ascended, ClientSideYingJieData.hasMengZhao());

        // Game time plus partialTick gives the animations a value that keeps moving between ticks.
        float time = minecraft.f_91073_.m_46467_() + partialTick;
        var snapshot = ClientYingJieAscensionState.get(player.m_20148_());
        // A snapshot takes precedence; the fallback qi display passes zeros and false for every
        // flower and qi field.
        if (snapshot.isPresent()) renderAscensionStatus(graphics, minecraft, centerX, centerY, snapshot.get(), stack, time, partialTick);
        else if (ascended && ConceptDeconstructionService.active(player, "fantasyweapons:ying_jie", 2))
            YingJieFamilies.of(YingJieAppearanceResolver.qiStyle(stack)).qiHud(graphics, new YingJieFrames.QiHud(centerX, centerY + 46, 0, false, false, 0, time));
    }

    /**
     * Sealed text stops all other status drawing, and an active Daluo phase replaces the qi
     * display.
     */
    private static void renderAscensionStatus(GuiGraphics graphics, Minecraft minecraft, int x, int y, SyncYingJieAscensionPacket packet, ItemStack stack, float time, float partialTick) {
        if (packet.sealed()) {
            // The text is centered 50 pixels below the screen center in opaque ARGB colour
            // 0xFFFF6B6B.
            graphics.m_280653_(minecraft.f_91062_, Component.m_237115_("hud.fantasyweapons.ying_jie.sealed"), x, y + 50, 0xFFFF6B6B);
            return;
        }
        if (packet.daluoPhase() > 0) {
            YingJieFamilies.of(YingJieAppearanceResolver.daluoStyle(packet.appearanceProfile()))
                    .daluoHud(graphics, new YingJieFrames.DaluoHud(x, y + 46, packet.daluoPhase(), time, ClientYingJieAscensionState.phaseAge(packet.playerId()) + partialTick));
            return;
        }
        // With threeFlowers set, the flower mask is forced to 7, so bits 0 to 2 are all on
        // regardless of packet.flowerMask().
        YingJieFamilies.of(YingJieAppearanceResolver.qiStyle(stack))
                .qiHud(graphics, new YingJieFrames.QiHud(x, y + 46, packet.threeFlowers() ? 7 : packet.flowerMask(), packet.threeFlowers(), packet.fiveQiDomain(), packet.collectedQiMask(), time));
    }

    /**
     * Icon i sits at angle π/2 − 2πi/max on a 40-pixel circle; because y subtracts the sine, i = 0
     * is at the top and later icons go clockwise, e.g. every 72° for max 5. Subtracting col/2
     * centers each 16×16 icon on its point.
     */
    private static void drawDaoIcons(GuiGraphics gg, int cx, int cy, int current, int max, boolean ascended, boolean mengZhao) {
        float radius = 40f;
        int col = 16;
        RenderSystem.enableBlend();
        // The tint applies to every icon drawn in the loop: red at alpha 0.9 under Meng Zhao,
        // otherwise white at 0.52.
        if (mengZhao) RenderSystem.setShaderColor(1.f, 0.2f, 0.2f, DAO_MENG_ZHAO_ALPHA);
        else RenderSystem.setShaderColor(1.f, 1.f, 1.f, DAO_ALPHA);
        for (int i = 0; i < max; i++) {
            double a = Math.PI / 2 - 2 * Math.PI * i / max;
            int x = cx + (int)(radius * Math.cos(a)) - col / 2;
            int y = cy - (int)(radius * Math.sin(a)) - col / 2;
            int slot = i % 5;
            // Under Meng Zhao every icon is drawn lit; otherwise slots at or past the current
            // layer count use the _end texture, and lit slots use the ascended set when ascended.
            ResourceLocation tex = !mengZhao && i >= current ? DAO_INACTIVE_TEXTURES[slot] : ascended ? DAO_ASCENDED_TEXTURES[slot] : DAO_ACTIVE_TEXTURES[slot];
            gg.m_280163_(tex, x, y, 0.0F, 0.0F, col, col, col, col);
        }
        // Restoring white at full alpha and turning blending off keeps the tint from carrying into
        // later GUI drawing.
        RenderSystem.setShaderColor(1.f, 1.f, 1.f, 1.f);
        RenderSystem.disableBlend();
    }
}
