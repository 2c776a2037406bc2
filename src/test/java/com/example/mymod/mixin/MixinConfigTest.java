/*
 * Compares the class names listed in the mixin config with the classes compiled into the mixin
 * package. The check reads the config from the classpath, walks the compiled classes on disk and
 * uses ASM to confirm that each class carries the Mixin annotation. The two sorted sets must match
 * exactly, and their size is pinned.
 */
package com.example.mymod.mixin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.mymod.MyMod;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Opcodes;

/** The mixin config names every class of the mixin package, and each one is a @Mixin, as Mixin reads them. */
class MixinConfigTest {
    @Test
    void configNamesEveryMixinClass() throws Exception {
        ClassLoader loader = MixinConfigTest.class.getClassLoader();
        String config;
        try (InputStream in = loader.getResourceAsStream("fantasyweapons.mixins.json")) {
            config = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        // The config must declare the mixin package, because the entries compared below are names
        // relative to that package.
        assertTrue(config.contains("\"package\": \"com.example.mymod.mixin\""), config);
        Set<String> named = new TreeSet<>();
        // Every quoted string made of common. or client. followed by word characters is taken as
        // an entry. For example, "client.HudMixin" yields client.HudMixin.
        Matcher m = Pattern.compile("\"((?:common|client)\\.\\w+)\"").matcher(config);
        while (m.find()) {
            named.add(m.group(1));
        }
        // The classes are found under MyMod's own code location, so the walk below needs that
        // location to be a directory rather than an archive.
        Path root = Path.of(MyMod.class.getProtectionDomain().getCodeSource().getLocation().toURI()).resolve("com/example/mymod/mixin");
        Set<String> built = new TreeSet<>();
        try (Stream<Path> files = Files.walk(root)) {
            // Names containing $ are nested or anonymous classes. They are skipped, so they are
            // neither counted nor checked for the annotation.
            for (Path file : (Iterable<Path>) files.filter(p -> p.toString().endsWith(".class") && !p.toString().contains("$"))::iterator) {
                // A path such as common/HudMixin.class becomes common.HudMixin, the same form the
                // config uses.
                built.add(root.relativize(file).toString().replace(".class", "").replace('/', '.'));
                boolean[] mixin = {false};
                try (InputStream in = Files.newInputStream(file)) {
                    new ClassReader(in).accept(new ClassVisitor(Opcodes.ASM9) {
                        @Override
                        public AnnotationVisitor visitAnnotation(String descriptor, boolean visible) {
                            // The descriptor is compared in its internal form, the way Mixin finds
                            // the annotation in the bytecode.
                            mixin[0] |= descriptor.equals("Lorg/spongepowered/asm/mixin/Mixin;");
                            return null;
                        }
                    }, ClassReader.SKIP_CODE);
                }
                assertTrue(mixin[0], file + " is not annotated @Mixin");
            }
        }
        // The count is fixed at 51, so adding or removing a mixin class also means changing this
        // number.
        assertEquals(51, built.size());
        assertEquals(built, named);
    }
}
