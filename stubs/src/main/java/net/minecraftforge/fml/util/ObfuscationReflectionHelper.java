// Stand-in for Forge 47's net.minecraftforge.fml.util.ObfuscationReflectionHelper (plain replacement; the real Forge can't be had here).
package net.minecraftforge.fml.util;

import java.lang.reflect.Field;

public class ObfuscationReflectionHelper {
    public static class UnableToFindFieldException extends RuntimeException {
        public UnableToFindFieldException(Exception e) {
            super(e);
        }
    }

    /** Finds a field by its SRG name (the stand-in declares fields under their SRG names) and makes it accessible. */
    public static Field findField(Class<?> clazz, String fieldName) {
        try {
            // No SRG-to-runtime remapping here, unlike Forge, which remaps the name first.
            Field f = clazz.getDeclaredField(fieldName);
            f.setAccessible(true);
            return f;
        } catch (Exception e) {
            throw new UnableToFindFieldException(e);
        }
    }
}
