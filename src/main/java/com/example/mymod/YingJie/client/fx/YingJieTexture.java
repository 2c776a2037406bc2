/*
 * Names the effect textures and maps each one to a ResourceLocation in the fantasyweapons
 * namespace, under the textures/ prefix. Three groups (ancient text, script strips and clouds) can
 * be picked by an integer variant, which wraps around.
 */
package com.example.mymod.YingJie.client.fx;

import net.minecraft.resources.ResourceLocation;

public enum YingJieTexture {
	HALO_DASHED("fx/1.png"),
	HALO_DOUBLE("fx/2.png"),
	SEAL_RING("fx/3.png"),
	BING_CHARACTER("fx/4.png"),
	ANCIENT_TEXT_1("fx/ancient_text_1.png"),
	ANCIENT_TEXT_2("fx/ancient_text_2.png"),
	ANCIENT_TEXT_3("fx/ancient_text_3.png"),
	ANCIENT_TEXT_4("fx/ancient_text_4.png"),
	ANCIENT_TEXT_5("fx/ancient_text_5.png"),
	ANCIENT_TEXT_6("fx/ancient_text_6.png"),
	ANCIENT_TEXT_7("fx/ancient_text_7.png"),
	SCRIPT_STRIP_1("fx/jword01.png"),
	SCRIPT_STRIP_2("fx/jword02.png"),
	SCRIPT_STRIP_3("fx/jword03.png"),
	CLOUD_BAR_GOLD("fx/cloud01.png"),
	CLOUD_SCROLL_GOLD("fx/cloud02.png"),
	CLOUD_BAR_AZURE("fx/cloud03.png"),
	CLOUD_SCROLL_AZURE("fx/cloud04.png"),
	WAVE_DOME("fx/shield_dome.png");

	private static final YingJieTexture[] ANCIENT_TEXT = {
			ANCIENT_TEXT_1, ANCIENT_TEXT_2, ANCIENT_TEXT_3, ANCIENT_TEXT_4,
			ANCIENT_TEXT_5, ANCIENT_TEXT_6, ANCIENT_TEXT_7
	};
	private static final YingJieTexture[] SCRIPT_STRIPS = {
			SCRIPT_STRIP_1, SCRIPT_STRIP_2, SCRIPT_STRIP_3
	};
	private static final YingJieTexture[] CLOUDS = {
			CLOUD_BAR_GOLD, CLOUD_SCROLL_GOLD, CLOUD_BAR_AZURE, CLOUD_SCROLL_AZURE
	};

	public final ResourceLocation location;

	YingJieTexture(String path) {
		this.location = new ResourceLocation("fantasyweapons", "textures/" + path);
	}

	public static YingJieTexture ancientText(int variant) {
		// Math.floorMod keeps the index in range for any int, including negatives: variant -1
		// gives ANCIENT_TEXT_7 and variant 8 gives ANCIENT_TEXT_2.
		return ANCIENT_TEXT[Math.floorMod(variant, ANCIENT_TEXT.length)];
	}

	public static YingJieTexture scriptStrip(int variant) {
		// Variant 4 wraps to SCRIPT_STRIP_2.
		return SCRIPT_STRIPS[Math.floorMod(variant, SCRIPT_STRIPS.length)];
	}

	public static YingJieTexture cloud(int variant) {
		// Variant 5 wraps to CLOUD_SCROLL_GOLD.
		return CLOUDS[Math.floorMod(variant, CLOUDS.length)];
	}
}
