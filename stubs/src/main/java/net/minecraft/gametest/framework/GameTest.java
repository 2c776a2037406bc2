// Stand-in for Minecraft 1.20.1's net.minecraft.gametest.framework.GameTest (plain replacement; the real game can't be had here).
package net.minecraft.gametest.framework;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Lacks the game's rotation, setup-tick, required and attempt settings.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface GameTest {
    int m_177042_() default 100;

    String m_177043_() default "defaultBatch";

    String m_177046_() default "";
}
