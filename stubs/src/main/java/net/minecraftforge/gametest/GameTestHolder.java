// Stand-in for Forge 47's net.minecraftforge.gametest.GameTestHolder (plain replacement; the real Forge can't be had here).
package net.minecraftforge.gametest;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Marks a class whose @GameTest methods belong to the given mod (namespace of their templates). */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.METHOD})
public @interface GameTestHolder {
    String value() default "minecraft";
}
