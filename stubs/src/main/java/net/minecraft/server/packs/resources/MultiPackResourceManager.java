// Stand-in for Minecraft 1.20.1's net.minecraft.server.packs.resources.MultiPackResourceManager (plain replacement; the real game can't be had here).
package net.minecraft.server.packs.resources;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.TreeSet;
import java.util.function.Predicate;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.PackType;

/** The one pack here: the classpath's assets/ or data/ folder (the mod's resources and whatever else is on it). */
public class MultiPackResourceManager implements ResourceManager {
    private final String root;
    private final ClassLoader loader = MultiPackResourceManager.class.getClassLoader();
    private final TreeSet<String> paths = new TreeSet<>();

    /**
     * The constructor takes only the pack type and scans the classpath, whereas the game's manager
     * is built from a pack type and a list of packs.
     */
    public MultiPackResourceManager(PackType type) {
        this.root = type.m_10305_();
        try {
            Enumeration<URL> urls = loader.getResources(root);
            while (urls.hasMoreElements()) {
                scan(urls.nextElement());
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private void scan(URL url) throws IOException {
        if (url.getProtocol().equals("jar")) {
            try (JarFile jar = ((JarURLConnection) url.openConnection()).getJarFile()) {
                for (Enumeration<JarEntry> e = jar.entries(); e.hasMoreElements(); ) {
                    JarEntry entry = e.nextElement();
                    if (!entry.isDirectory() && entry.getName().startsWith(root + "/")) {
                        paths.add(entry.getName().substring(root.length() + 1));
                    }
                }
            }
        } else if (url.getProtocol().equals("file")) {
            Path base;
            try {
                base = Paths.get(url.toURI());
            } catch (URISyntaxException e) {
                throw new IOException(e);
            }
            try (Stream<Path> files = Files.walk(base)) {
                files.filter(Files::isRegularFile).forEach(p -> paths.add(base.relativize(p).toString().replace('\\', '/')));
            }
        }
    }

    private Resource open(String path) {
        String full = root + "/" + path;
        // Every resource gets the fixed pack id "classpath"; in the game it is the id of the pack
        // that holds the file.
        return new Resource("classpath", () -> {
            var in = loader.getResourceAsStream(full);
            if (in == null) {
                throw new java.io.FileNotFoundException(full);
            }
            return in;
        });
    }

    @Override
    public Optional<Resource> m_213713_(ResourceLocation location) {
        String path = location.m_135827_() + "/" + location.m_135815_();
        return paths.contains(path) ? Optional.of(open(path)) : Optional.empty();
    }

    /** Every file under <ns>/<directory>/ whose location (ns:directory/...) passes the filter, by location. */
    @Override
    public Map<ResourceLocation, Resource> m_214159_(String directory, Predicate<ResourceLocation> filter) {
        Map<ResourceLocation, Resource> out = new LinkedHashMap<>();
        for (String path : paths) {
            int slash = path.indexOf('/');
            if (slash < 0) {
                continue;
            }
            String namespace = path.substring(0, slash);
            String rest = path.substring(slash + 1);
            if (!rest.startsWith(directory + "/")) {
                continue;
            }
            ResourceLocation location = ResourceLocation.m_214293_(namespace, rest);
            if (location != null && filter.test(location)) {
                out.put(location, open(path));
            }
        }
        return out;
    }
}
