// Stand-in for Minecraft 1.20.1's net.minecraft.ResourceLocationException (plain replacement; the real game can't be had here).
package net.minecraft;

public class ResourceLocationException extends RuntimeException {
    public ResourceLocationException(String message) {
        super(message);
    }
}
