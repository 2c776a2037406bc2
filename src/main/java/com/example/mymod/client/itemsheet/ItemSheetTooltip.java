package com.example.mymod.client.itemsheet;

import com.example.mymod.Divine.client.ApotheosisTooltip;
import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.datafixers.util.Either;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.gui.screens.inventory.tooltip.ClientTooltipComponent;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.world.inventory.tooltip.TooltipComponent;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterClientTooltipComponentFactoriesEvent;
import net.minecraftforge.client.event.RenderTooltipEvent;
import net.minecraftforge.client.settings.KeyConflictContext;
import net.minecraftforge.client.settings.KeyModifier;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
public record ItemSheetTooltip(SheetContext context, SheetHoverView.Plan plan) implements TooltipComponent {
	/** Opens and dismisses the inspection card while hovering an item with a sheet. */
	public static final KeyMapping INSPECT = new KeyMapping(
		"key.fantasyweapons.inspect_item",
		KeyConflictContext.GUI,
		InputConstants.Type.KEYSYM,
		342,
		"key.categories.fantasyweapons"
	);

	/**
	 * Whether the key is the inspect binding. A binding on a bare modifier key
	 * fails the usual check because pressing it makes that modifier active, so it
	 * is also accepted when no other modifier is held.
	 */
	static boolean matchesInspect(InputConstants.Key key) {
		if (INSPECT.isActiveAndMatches(key)) {
			return true;
		}
		// Besides matching the binding's key, the fallback needs the GUI context active, no
		// modifier on the binding, and a keyboard key. The first check also rules it out.
		if (INSPECT.m_90862_()
			|| !key.equals(INSPECT.getKey())
			|| !INSPECT.getKeyConflictContext().isActive()
			|| INSPECT.getKeyModifier() != KeyModifier.NONE
			|| key.m_84868_() != InputConstants.Type.KEYSYM) {
			return false;
		}
		// Only applies when the pressed key is itself a modifier key.
		KeyModifier expected = KeyModifier.getModifier(key);
		if (expected == null) {
			return false;
		}
		// Any other modifier held at the same time rules the press out.
		for (KeyModifier modifier : KeyModifier.getValues(false)) {
			if (modifier != expected && modifier.isActive(INSPECT.getKeyConflictContext())) {
				return false;
			}
		}
		return true;
	}

	/** Extra height reserved below the tooltip when Legendary Tooltips is loaded. */
	private static final boolean LEGENDARY_TOOLTIPS = ModList.get().isLoaded("legendarytooltips");

	@SubscribeEvent(priority = EventPriority.LOW)
	public static void gather(RenderTooltipEvent.GatherComponents event) {
		ItemSheet sheet = ItemSheets.get(event.getItemStack());
		if (sheet == null || event.getTooltipElements().isEmpty()) {
			return;
		}

		Minecraft client = Minecraft.m_91087_();
		// Capped at 340 and kept 30 pixels inside the screen, never below 1. For example, a
		// 300-wide screen gives 270.
		int maxWidth = Math.max(1, Math.min(340, event.getScreenWidth() - 30));
		int promptHeight = 0;
		// Estimates the existing tooltip height: 10 per text line and 12 per component. For
		// example, three text lines give 30.
		for (Either<FormattedText, TooltipComponent> element : event.getTooltipElements()) {
			promptHeight += element.left().isPresent() ? 10 : 12;
		}
		// Space left below a 32-pixel margin (48 with Legendary Tooltips) and the tooltip. For
		// example, 240 - 32 - 30 = 178. The value passed on is clamped at 0.
		int panelTop = event.getScreenHeight()
			- (32 + (LEGENDARY_TOOLTIPS ? 16 : 0))
			- promptHeight;
		SheetContext context = new SheetContext(
			sheet,
			event.getItemStack(),
			client.f_91074_,
			Screen.m_96638_(),
			client.f_91080_ instanceof AbstractContainerScreen<?>,
			maxWidth,
			Math.max(0, panelTop)
		);
		SheetHoverView.Plan plan = SheetHoverView.plan(context);
		// Items whose plan shows nothing keep their tooltip unchanged.
		if (plan.mode() == SheetHoverView.Mode.NONE) {
			return;
		}
		var elements = event.getTooltipElements();
		// Insert after the title and any notices that directly follow it.
		int insertAt = 1;
		while (insertAt < elements.size() && elements.get(insertAt).left()
			.filter(ApotheosisTooltip::isNotice)
			.isPresent()) {
			++insertAt;
		}
		elements.add(insertAt, Either.right(new ItemSheetTooltip(context, plan)));
	}

	/**
	 * Factory registration fires on the mod bus, not the game bus that the tooltip handler listens
	 * on.
	 */
	@Mod.EventBusSubscriber(modid = "fantasyweapons", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
	public static final class Factory {
		@SubscribeEvent
		public static void register(RegisterClientTooltipComponentFactoriesEvent event) {
			event.register(ItemSheetTooltip.class, tooltip -> new HoverComponent(
				tooltip.context(),
				tooltip.plan()
			));
		}
	}

	private record HoverComponent(SheetContext context, SheetHoverView.Plan plan) implements ClientTooltipComponent {
		@Override
		public int m_142103_() {
			return plan.height();
		}

		@Override
		public int m_142069_(Font font) {
			return plan.width();
		}

		@Override
		public void m_183452_(Font font, int x, int y, GuiGraphics graphics) {
			SheetHoverView.render(plan, context, graphics, x, y);
		}
	}
}
