// Stand-in for Forge 47's net.minecraftforge.network.NetworkDirection (plain replacement; the real Forge can't be had here).
package net.minecraftforge.network;

/**
 * Bare constants, unlike Forge's, which also carry their sides and reply direction.
 */
public enum NetworkDirection {
    PLAY_TO_SERVER,
    PLAY_TO_CLIENT,
    LOGIN_TO_SERVER,
    LOGIN_TO_CLIENT
}
