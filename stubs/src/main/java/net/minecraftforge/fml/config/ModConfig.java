// Stand-in for Forge 47's net.minecraftforge.fml.config.ModConfig (plain replacement; the real Forge can't be had here).
package net.minecraftforge.fml.config;

public class ModConfig {
    public enum Type {
        COMMON,
        CLIENT,
        SERVER
    }

    private final Type type;
    private final IConfigSpec<?> spec;
    private final String modId;

    /**
     * Forge's constructor takes a ModContainer and tracks the config; this one does neither.
     */
    public ModConfig(Type type, IConfigSpec<?> spec, String modId) {
        this.type = type;
        this.spec = spec;
        this.modId = modId;
    }

    public Type getType() {
        return type;
    }

    public IConfigSpec<?> getSpec() {
        return spec;
    }
}
