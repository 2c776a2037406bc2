// Stand-in for Minecraft 1.20.1's net.minecraft.nbt.NbtUtils (plain replacement; the real game can't be had here).
package net.minecraft.nbt;

public final class NbtUtils {
    private NbtUtils() {
    }

    /**
     * compareNbt: whether everything in {@code expected} is found in {@code actual} (compounds by key, recursively;
     * lists element by element, or, with {@code partialLists}, each expected element somewhere in the actual list).
     */
    public static boolean m_129235_(Tag expected, Tag actual, boolean partialLists) {
        if (expected == actual || expected == null) return true;
        if (actual == null || !expected.getClass().equals(actual.getClass())) return false;
        if (expected instanceof CompoundTag wanted) {
            CompoundTag present = (CompoundTag) actual;
            for (String key : wanted.m_128431_()) {
                if (!m_129235_(wanted.m_128423_(key), present.m_128423_(key), partialLists)) return false;
            }
            return true;
        }
        if (expected instanceof ListTag wanted && partialLists) {
            ListTag present = (ListTag) actual;
            if (wanted.isEmpty()) return present.isEmpty();
            for (Tag element : wanted) {
                boolean found = false;
                for (Tag candidate : present) {
                    if (m_129235_(element, candidate, true)) {
                        found = true;
                        break;
                    }
                }
                if (!found) return false;
            }
            return true;
        }
        return expected.equals(actual);
    }
}
