// Stand-in for Minecraft 1.20.1's net.minecraft.util.RandomSource (plain replacement; the real game can't be had here).
package net.minecraft.util;

import java.util.Random;

public interface RandomSource {
    /** create */
    static RandomSource m_216327_() {
        return new JavaRandomSource(new Random());
    }

    /** create(seed) */
    static RandomSource m_216335_(long seed) {
        return new JavaRandomSource(new Random(seed));
    }

    /** setSeed */
    void m_188584_(long seed);

    /** nextInt */
    int m_188502_();

    int m_188503_(int bound);

    /** nextLong */
    long m_188505_();

    /** nextBoolean */
    boolean m_188499_();

    /** nextFloat */
    float m_188501_();

    /** nextDouble */
    double m_188500_();

    /** nextGaussian */
    double m_188583_();

    /** triangle: a value around the mean, at most the deviation away */
    default double m_216328_(double mean, double deviation) {
        return mean + deviation * (m_188500_() - m_188500_());
    }
}

/** The game's legacy generator: the same linear congruential sequence as java.util.Random. */
final class JavaRandomSource implements RandomSource {
    private final Random random;

    JavaRandomSource(Random random) {
        this.random = random;
    }

    @Override
    public void m_188584_(long seed) {
        random.setSeed(seed);
    }

    @Override
    public int m_188502_() {
        return random.nextInt();
    }

    @Override
    public int m_188503_(int bound) {
        return random.nextInt(bound);
    }

    @Override
    public long m_188505_() {
        return random.nextLong();
    }

    @Override
    public boolean m_188499_() {
        return random.nextBoolean();
    }

    @Override
    public float m_188501_() {
        return random.nextFloat();
    }

    @Override
    public double m_188500_() {
        return random.nextDouble();
    }

    @Override
    public double m_188583_() {
        return random.nextGaussian();
    }
}
