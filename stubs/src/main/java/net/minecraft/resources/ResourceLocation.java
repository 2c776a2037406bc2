// Stand-in for Minecraft 1.20.1's net.minecraft.resources.ResourceLocation (plain replacement; the real game can't be had here).
package net.minecraft.resources;

import net.minecraft.ResourceLocationException;

/**
 * Lacks the game's CODEC, of, read and toLanguageKey, among others, so only the parsing,
 * validation, withPath, withPrefix and comparison shown here exist.
 */
public class ResourceLocation implements Comparable<ResourceLocation> {
    public static final char f_179907_ = ':';
    public static final String f_179908_ = "minecraft";

    private final String namespace;
    private final String path;

    public ResourceLocation(String namespace, String path) {
        // A null or empty namespace becomes minecraft in this stub, whereas the game's two-part
        // constructor keeps an empty namespace as given and fails on null.
        this.namespace = namespace == null || namespace.isEmpty() ? f_179908_ : namespace;
        this.path = path;
        if (!m_135843_(this.namespace)) {
            throw new ResourceLocationException("Non [a-z0-9_.-] character in namespace of location: "
                    + this.namespace + ':' + path);
        }
        if (!m_135841_(path)) {
            throw new ResourceLocationException("Non [a-z0-9/._-] character in path of location: "
                    + this.namespace + ':' + path);
        }
    }

    public ResourceLocation(String location) {
        this(decompose(location, f_179907_));
    }

    private ResourceLocation(String[] parts) {
        this(parts[0], parts[1]);
    }

    private static String[] decompose(String location, char separator) {
        String[] parts = {f_179908_, location};
        int index = location.indexOf(separator);
        if (index >= 0) {
            parts[1] = location.substring(index + 1);
            if (index >= 1) parts[0] = location.substring(0, index);
        }
        return parts;
    }

    /** tryParse: null when the text is not a valid location */
    public static ResourceLocation m_135820_(String location) {
        try {
            return new ResourceLocation(location);
        } catch (ResourceLocationException e) {
            return null;
        }
    }

    /** tryBuild: null when either part is not valid */
    public static ResourceLocation m_214293_(String namespace, String path) {
        try {
            return new ResourceLocation(namespace, path);
        } catch (ResourceLocationException e) {
            return null;
        }
    }

    public String m_135815_() {
        return path;
    }

    public String m_135827_() {
        return namespace;
    }

    /** withPath */
    public ResourceLocation m_247449_(String newPath) {
        return new ResourceLocation(namespace, newPath);
    }

    /** withPrefix */
    public ResourceLocation m_266382_(String prefix) {
        return m_247449_(prefix + path);
    }

    /** isValidPath */
    public static boolean m_135841_(String path) {
        for (int i = 0; i < path.length(); i++) {
            if (!m_135828_(path.charAt(i))) return false;
        }
        return true;
    }

    /** isValidNamespace */
    public static boolean m_135843_(String namespace) {
        for (int i = 0; i < namespace.length(); i++) {
            if (!m_135835_(namespace.charAt(i))) return false;
        }
        return true;
    }

    /** validPathChar */
    public static boolean m_135828_(char c) {
        return c == '_' || c == '-' || c >= 'a' && c <= 'z' || c >= '0' && c <= '9' || c == '/' || c == '.';
    }

    /** validNamespaceChar */
    private static boolean m_135835_(char c) {
        return c == '_' || c == '-' || c >= 'a' && c <= 'z' || c >= '0' && c <= '9' || c == '.';
    }

    @Override
    public boolean equals(Object other) {
        return this == other || other instanceof ResourceLocation location
                && namespace.equals(location.namespace) && path.equals(location.path);
    }

    @Override
    public int hashCode() {
        return 31 * namespace.hashCode() + path.hashCode();
    }

    @Override
    public int compareTo(ResourceLocation other) {
        int result = path.compareTo(other.path);
        return result != 0 ? result : namespace.compareTo(other.namespace);
    }

    @Override
    public String toString() {
        return namespace + f_179907_ + path;
    }
}
