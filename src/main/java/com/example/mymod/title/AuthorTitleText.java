package com.example.mymod.title;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentContents;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.contents.LiteralContents;

/**
 * Finds and removes the Author's name-plate (the parts marked with
 * {@link AuthorTitleStyle#MARK}) in a component tree.
 */
public final class AuthorTitleText {
    private AuthorTitleText() {}

    /** Whether the plate is present at all, so callers can skip the rebuild. */
    public static boolean carriesTitle(Component lines) {
        // A match at any depth counts.
        if (AuthorTitleStyle.MARK.equals(lines.m_7383_().m_131189_())) return true;
        for (Component sibling : lines.m_7360_()) {
            if (carriesTitle(sibling)) return true;
        }
        return false;
    }

    /** {@code lines} with the author's name-plate removed, keeping its style. */
    public static MutableComponent strip(Component lines) {
        // The one-element array shares the pending flag across the whole recursive walk. That lets
        // a space in a later sibling subtree still be removed.
        MutableComponent stripped = strip(lines, new boolean[] {false});
        // A marked root strips to null, and the caller gets an empty component instead.
        return stripped == null ? Component.m_237119_() : stripped;
    }

    /**
     * @param pending set once the plate is seen, so a plain single space that
     *                follows it is removed with it.
     */
    private static MutableComponent strip(Component lines, boolean[] pending) {
        if (AuthorTitleStyle.MARK.equals(lines.m_7383_().m_131189_())) {
            pending[0] = true;
            return null;
        }
        ComponentContents contents = lines.m_214077_();
        // Only a childless literal of exactly one space is dropped.
        if (pending[0] && contents instanceof LiteralContents literal
                && literal.f_237368_().equals(" ") && lines.m_7360_().isEmpty()) {
            pending[0] = false;
            return null;
        }
        // Any node whose contents are not f_237124_ clears the flag, so only the space right after
        // the plate goes.
        if (contents != ComponentContents.f_237124_) pending[0] = false;
        // A marked node is dropped together with all its children. Every other node is rebuilt
        // with its own style.
        MutableComponent kept = MutableComponent.m_237204_(contents).m_6270_(lines.m_7383_());
        for (Component sibling : lines.m_7360_()) {
            MutableComponent part = strip(sibling, pending);
            if (part != null) kept.m_7220_(part);
        }
        return kept;
    }
}
