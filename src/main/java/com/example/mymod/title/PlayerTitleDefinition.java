package com.example.mymod.title;

import java.util.function.Predicate;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerPlayer;

/**
 * condition decides whether the title is earned, and visibility decides whether it is listed. They
 * are separate predicates.
 */
public record PlayerTitleDefinition(
        String id,
        String translationKey,
        String descriptionKey,
        String unlockHintKey,
        ChatFormatting color,
        boolean bold,
        int priority,
        boolean countsTowardCollection,
        Predicate<ServerPlayer> condition,
        Predicate<ServerPlayer> visibility
) {
    public boolean matches(ServerPlayer player) {
        return condition.test(player);
    }

    public boolean visibleTo(ServerPlayer player) {
        return visibility.test(player);
    }

    public MutableComponent displayName() {
        return Component.m_237115_(translationKey);
    }

    public MutableComponent decoratedName() {
        // The Author wears its own name-plate.
        if (isAuthor()) {
            return AuthorTitleStyle.decorate(displayName());
        }
        // The divine titles carry their seal instead of a bracket frame.
        DivineTitle divine = DivineTitle.of(id);
        if (divine != null) {
            return divine.decorate(displayName());
        }
        // Any other title is the name inside 【】, with the whole component in color and bold.
        return Component.m_237113_("【").m_7220_(displayName()).m_130946_("】")
                .m_130938_(style -> style.m_131140_(color).m_131136_(bold));
    }

    /** Whether this title is the Author's, checked by id. */
    public boolean isAuthor() {
        return "author".equals(id);
    }

    /**
     * Keeps the same colour source as decoratedName: the Author and the divine titles use their
     * own colours, not the palette.
     */
    public int rgbColor() {
        // The Author and the divine titles are not painted from the palette.
        if (isAuthor()) {
            return AuthorTitleStyle.NAME;
        }
        DivineTitle divine = DivineTitle.of(id);
        if (divine != null) {
            return divine.rgb();
        }
        // A null result falls back to white.
        Integer color = this.color.m_126665_();
        return color == null ? 0xFFFFFF : color;
    }
}
