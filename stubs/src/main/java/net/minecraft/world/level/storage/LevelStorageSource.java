// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.storage.LevelStorageSource (plain replacement; the real game can't be had here).
package net.minecraft.world.level.storage;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

/** The folder of saved worlds, one sub-folder per world. */
public class LevelStorageSource {
    private final Path baseDir;

    public LevelStorageSource(Path baseDir) {
        this.baseDir = baseDir;
    }

    /** levelExists */
    public boolean m_78255_(String levelId) {
        return Files.isDirectory(baseDir.resolve(levelId));
    }

    /** createAccess: opens the world's folder, making it if it is new (as the game's session lock does) */
    public LevelStorageAccess m_78260_(String levelId) throws IOException {
        return new LevelStorageAccess(levelId);
    }

    /** Access to one world's folder. */
    public class LevelStorageAccess implements AutoCloseable {
        private final String levelId;
        private final Path levelDir;

        LevelStorageAccess(String levelId) throws IOException {
            this.levelId = levelId;
            // Makes the folder but takes no session lock, unlike the game.
            this.levelDir = Files.createDirectories(baseDir.resolve(levelId));
        }

        /** deleteLevel: removes the world's folder with everything in it */
        public void m_78311_() throws IOException {
            if (!Files.exists(levelDir)) {
                return;
            }
            try (Stream<Path> walk = Files.walk(levelDir)) {
                for (Path path : walk.sorted(Comparator.reverseOrder()).toList()) {
                    Files.delete(path);
                }
            }
        }

        /**
         * Empty, as there is no lock to release.
         */
        @Override
        public void close() throws IOException {
        }
    }
}
