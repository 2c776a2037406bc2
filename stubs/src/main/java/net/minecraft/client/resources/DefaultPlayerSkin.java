// Stand-in for Minecraft 1.20.1's net.minecraft.client.resources.DefaultPlayerSkin (plain replacement; the real game can't be had here).
package net.minecraft.client.resources;

import java.util.UUID;
import net.minecraft.resources.ResourceLocation;

/** Steve or Alex by the uuid's hash, as the game picks them. */
public class DefaultPlayerSkin {
    private static final ResourceLocation STEVE = new ResourceLocation("textures/entity/player/wide/steve.png");
    private static final ResourceLocation ALEX = new ResourceLocation("textures/entity/player/slim/alex.png");

    public static ResourceLocation m_118626_() {
        return STEVE;
    }

    public static ResourceLocation m_118627_(UUID id) {
        return isSlim(id) ? ALEX : STEVE;
    }

    public static String m_118629_(UUID id) {
        return isSlim(id) ? "slim" : "default";
    }

    private static boolean isSlim(UUID id) {
        return (id.hashCode() & 1) == 1;
    }
}
