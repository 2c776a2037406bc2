// Stand-in for Minecraft 1.20.1's net.minecraft.client.User (plain replacement; the real game can't be had here).
package net.minecraft.client;

public class User {
    private final String name;
    private final java.util.UUID id;

    public User(String name, java.util.UUID id) {
        this.name = name;
        this.id = id;
    }

    public com.mojang.authlib.GameProfile m_92548_() {
        return new com.mojang.authlib.GameProfile(id, name);
    }

    public String m_92546_() {
        return name;
    }
}
