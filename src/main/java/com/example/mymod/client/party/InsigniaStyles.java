/*
 * Registry of insignia styles by string id, built once as an immutable map holding only
 * "ember_throne".
 */
package com.example.mymod.client.party;

import com.example.mymod.kingarmor.boss.client.lobby.EmberInsigniaStyle;

import java.util.Map;

import javax.annotation.Nullable;

public final class InsigniaStyles {
    private static final Map<String, InsigniaStyle> STYLES = Map.of(
            "ember_throne", EmberInsigniaStyle.INSTANCE
    );

    private InsigniaStyles() {
    }

    /**
     * An unknown id returns null, so callers need their own fallback style.
     */
    @Nullable
    public static InsigniaStyle get(String id) {
        return STYLES.get(id);
    }
}
