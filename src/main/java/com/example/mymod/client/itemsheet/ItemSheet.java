/*
 * Holds one item's inspection sheet and builds its translation keys from the item's m_135827_ and
 * m_135815_ values. For example, values a and b give sheet.a.b.tagline, and skill id s with field
 * f gives sheet.a.b.s.f. The lists go through List.copyOf, so a null list or element throws
 * NullPointerException, and later changes to the caller's lists do not show through.
 */
package com.example.mymod.client.itemsheet;

import java.util.List;

import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;

public record ItemSheet(
	ResourceLocation item,
	String style,
	List<String> state,
	List<Skill> skills,
	boolean keepHoverText
) {
	public ItemSheet(
		ResourceLocation item,
		String style,
		List<String> state,
		List<Skill> skills,
		boolean keepHoverText
	) {
		state = List.copyOf(state);
		skills = List.copyOf(skills);
		this.item = item;
		this.style = style;
		this.state = state;
		this.skills = skills;
		this.keepHoverText = keepHoverText;
	}

	public String taglineKey() {
		return textPrefix() + ".tagline";
	}

	public String skillKey(Skill skill, String field) {
		return textPrefix() + "." + skill.id() + "." + field;
	}

	private String textPrefix() {
		return "sheet." + item.m_135827_() + "." + item.m_135815_();
	}

	public record Skill(
		String id,
		@Nullable ResourceLocation icon,
		List<SheetInput> input
	) {
		public Skill(String id, @Nullable ResourceLocation icon, List<SheetInput> input) {
			input = List.copyOf(input);
			this.id = id;
			this.icon = icon;
			this.input = input;
		}

		@Nullable
		public ResourceLocation iconTexture() {
			// Null when no icon is set; otherwise m_247449_ turns the icon into
			// textures/gui/<m_135815_>.png.
			return icon == null
				? null
				: icon.m_247449_("textures/gui/" + icon.m_135815_() + ".png");
		}
	}
}
