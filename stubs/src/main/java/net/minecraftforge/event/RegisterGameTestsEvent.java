// Stand-in for Forge 47's net.minecraftforge.event.RegisterGameTestsEvent (plain replacement; the real Forge can't be had here).
package net.minecraftforge.event;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Set;

import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.fml.event.IModBusEvent;

/** Posted on the mod bus by the game test server: the methods of a registered class become game test candidates. */
public class RegisterGameTestsEvent extends Event implements IModBusEvent {
    private final Set<Method> gameTestMethods;

    public RegisterGameTestsEvent(Set<Method> gameTestMethods) {
        this.gameTestMethods = gameTestMethods;
    }

    public void register(Class<?> testClass) {
        gameTestMethods.addAll(Arrays.asList(testClass.getDeclaredMethods()));
    }
}
