/*
 * Finds every class carrying @GameTestHolder by reading the compiled class files with ASM, without
 * loading them. It then loads each found class to read its annotations and checks that every
 * @GameTest method has its structure template on the class path. The two fixed counts make any
 * added or removed holder or test fail here until the counts are updated.
 */
package com.example.mymod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import net.minecraft.gametest.framework.GameTest;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

import org.junit.jupiter.api.Test;
import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Opcodes;

/** The @GameTestHolder classes, found by the annotation scan, and the structure template of every @GameTest. */
class GameTestHoldersTest {
    @Test
    void everyHolderIsFoundAndEveryTemplateExists() throws Exception {
        ClassLoader loader = GameTestHoldersTest.class.getClassLoader();
        // The folder holding MyMod.class is the root of the walk, so only classes in that package
        // and below are scanned.
        Path classes = Path.of(URI.create(loader.getResource("com/example/mymod/MyMod.class").toString())).getParent();
        List<String> holders = new ArrayList<>();
        try (Stream<Path> files = Files.walk(classes)) {
            for (Path file : (Iterable<Path>) files.filter(p -> p.toString().endsWith(".class"))::iterator) {
                try (InputStream in = Files.newInputStream(file)) {
                    ClassReader reader = new ClassReader(in);
                    // SKIP_CODE skips method bodies, and only class-level annotations reach
                    // visitAnnotation here.
                    reader.accept(new ClassVisitor(Opcodes.ASM9) {
                        @Override
                        public AnnotationVisitor visitAnnotation(String descriptor, boolean visible) {
                            if (descriptor.equals("Lnet/minecraftforge/gametest/GameTestHolder;")) {
                                holders.add(reader.getClassName().replace('/', '.'));
                            }
                            // Returning null skips the annotation's values, since only its
                            // presence matters.
                            return null;
                        }
                    }, ClassReader.SKIP_CODE);
                }
            }
        }
        assertEquals(19, holders.size());
        int tests = 0;
        for (String name : holders) {
            // Passing false keeps static initializers from running while the annotations are read.
            Class<?> holder = Class.forName(name, false, loader);
            String namespace = holder.getAnnotation(GameTestHolder.class).value();
            PrefixGameTestTemplate prefix = holder.getAnnotation(PrefixGameTestTemplate.class);
            for (Method method : holder.getDeclaredMethods()) {
                GameTest test = method.getAnnotation(GameTest.class);
                if (test == null) {
                    continue;
                }
                tests++;
                // Without @PrefixGameTestTemplate, or with it set to true, the template gets the
                // lowercased class name and a dot in front. Holder Foo with template bar looks up
                // data/<namespace>/structures/foo.bar.nbt, and with the prefix set to false just
                // bar.nbt.
                String template = (prefix == null || prefix.value() ? holder.getSimpleName().toLowerCase() + "." : "") + test.m_177046_();
                assertNotNull(loader.getResource("data/" + namespace + "/structures/" + template + ".nbt"),
                        name + "#" + method.getName() + " needs " + namespace + ":" + template);
            }
        }
        assertEquals(130, tests);
    }
}
