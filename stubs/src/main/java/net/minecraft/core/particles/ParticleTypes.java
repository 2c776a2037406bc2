// Stand-in for Minecraft 1.20.1's net.minecraft.core.particles.ParticleTypes (plain replacement; the real game can't be had here).
package net.minecraft.core.particles;

public final class ParticleTypes {
    /**
     * Every type here gets the limiter flag false and none is put in a registry; the game sets the
     * flag for a few types and registers all of them under their names.
     */
    public static final SimpleParticleType f_123744_ = new SimpleParticleType(false);
    public static final SimpleParticleType f_123745_ = new SimpleParticleType(false);
    public static final SimpleParticleType f_123746_ = new SimpleParticleType(false);
    public static final SimpleParticleType f_123747_ = new SimpleParticleType(false);
    public static final SimpleParticleType f_123748_ = new SimpleParticleType(false);
    public static final SimpleParticleType f_123749_ = new SimpleParticleType(false);
    public static final SimpleParticleType f_123750_ = new SimpleParticleType(false);
    public static final SimpleParticleType f_123751_ = new SimpleParticleType(false);
    public static final SimpleParticleType f_123755_ = new SimpleParticleType(false);
    public static final SimpleParticleType f_123756_ = new SimpleParticleType(false);
    public static final SimpleParticleType f_123758_ = new SimpleParticleType(false);
    public static final SimpleParticleType f_123759_ = new SimpleParticleType(false);
    public static final SimpleParticleType f_123760_ = new SimpleParticleType(false);
    public static final SimpleParticleType f_123762_ = new SimpleParticleType(false);
    public static final SimpleParticleType f_123765_ = new SimpleParticleType(false);
    public static final SimpleParticleType f_123766_ = new SimpleParticleType(false);
    public static final SimpleParticleType f_123767_ = new SimpleParticleType(false);
    public static final SimpleParticleType f_123769_ = new SimpleParticleType(false);
    public static final SimpleParticleType f_123771_ = new SimpleParticleType(false);
    public static final SimpleParticleType f_123772_ = new SimpleParticleType(false);
    public static final SimpleParticleType f_123777_ = new SimpleParticleType(false);
    public static final SimpleParticleType f_123778_ = new SimpleParticleType(false);
    public static final SimpleParticleType f_123783_ = new SimpleParticleType(false);
    public static final SimpleParticleType f_123789_ = new SimpleParticleType(false);
    public static final SimpleParticleType f_123790_ = new SimpleParticleType(false);
    public static final ParticleType<BlockParticleOption> f_123794_ = new ParticleType<>(false);
    public static final SimpleParticleType f_123796_ = new SimpleParticleType(false);
    public static final SimpleParticleType f_123797_ = new SimpleParticleType(false);
    public static final SimpleParticleType f_123808_ = new SimpleParticleType(false);
    public static final SimpleParticleType f_123809_ = new SimpleParticleType(false);
    public static final SimpleParticleType f_123810_ = new SimpleParticleType(false);
    public static final ParticleType<DustParticleOptions> f_123811_ = new ParticleType<>(false);
    public static final SimpleParticleType f_123812_ = new SimpleParticleType(false);
    public static final SimpleParticleType f_123813_ = new SimpleParticleType(false);
    public static final ParticleType<BlockParticleOption> f_123814_ = new ParticleType<>(false);
    public static final SimpleParticleType f_175821_ = new SimpleParticleType(false);
    public static final SimpleParticleType f_175827_ = new SimpleParticleType(false);
    public static final SimpleParticleType f_175828_ = new SimpleParticleType(false);
    public static final SimpleParticleType f_175829_ = new SimpleParticleType(false);
    public static final SimpleParticleType f_175830_ = new SimpleParticleType(false);
    public static final SimpleParticleType f_175833_ = new SimpleParticleType(false);
    public static final SimpleParticleType f_175834_ = new SimpleParticleType(false);
    public static final SimpleParticleType f_276452_ = new SimpleParticleType(false);

    private ParticleTypes() {
    }
}
