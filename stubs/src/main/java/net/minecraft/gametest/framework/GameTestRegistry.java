// Stand-in for Minecraft 1.20.1's net.minecraft.gametest.framework.GameTestRegistry, as Forge 47 patches it (plain replacement; the real game can't be had here).
package net.minecraft.gametest.framework;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/** The @GameTest methods turned into test functions, named and templated as Forge does. */
public final class GameTestRegistry {
    private static final List<TestFunction> TEST_FUNCTIONS = new ArrayList<>();

    private GameTestRegistry() {
    }

    /** Registers the method if it carries @GameTest; the template is namespaced by its holder, prefixed unless told not to. */
    public static void register(Method method) {
        GameTest test = method.getAnnotation(GameTest.class);
        if (test == null) {
            return;
        }
        Class<?> holder = method.getDeclaringClass();
        String className = holder.getSimpleName().toLowerCase();
        String testName = className + "." + method.getName().toLowerCase();
        GameTestHolder namespace = method.isAnnotationPresent(GameTestHolder.class)
                ? method.getAnnotation(GameTestHolder.class) : holder.getAnnotation(GameTestHolder.class);
        PrefixGameTestTemplate prefix = method.isAnnotationPresent(PrefixGameTestTemplate.class)
                ? method.getAnnotation(PrefixGameTestTemplate.class) : holder.getAnnotation(PrefixGameTestTemplate.class);
        String template = test.m_177046_().isEmpty() ? method.getName().toLowerCase() : test.m_177046_();
        String structure = (namespace == null ? "minecraft" : namespace.value()) + ":"
                + (prefix == null || prefix.value() ? className + "." : "") + template;
        // Only batch, name, template, timeout and body are kept; the game's test function also
        // takes the annotation's rotation, setup ticks, required flag and attempts.
        TEST_FUNCTIONS.add(new TestFunction(test.m_177043_(), testName, structure, test.m_177042_(), helper -> invoke(method, helper)));
    }

    private static void invoke(Method method, GameTestHelper helper) {
        try {
            Object holder = Modifier.isStatic(method.getModifiers()) ? null : method.getDeclaringClass().getConstructor().newInstance();
            method.invoke(holder, helper);
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof RuntimeException runtime) {
                throw runtime;
            }
            throw new RuntimeException(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    public static Collection<TestFunction> getAllTestFunctions() {
        return TEST_FUNCTIONS;
    }
}
