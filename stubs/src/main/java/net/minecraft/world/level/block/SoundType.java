// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.block.SoundType (plain replacement; the real game can't be had here).
package net.minecraft.world.level.block;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;

/** The sounds a block makes, with their volume and pitch. */
public class SoundType {
    public static final SoundType f_56742_ = of("stone");
    public static final SoundType f_154654_ = of("lodestone");
    public static final SoundType WOOD = of("wood");
    public static final SoundType GRASS = of("grass");
    public static final SoundType GRAVEL = of("gravel");
    /**
     * Pitch is 1.0 here, where the game's metal sounds play at pitch 1.5.
     */
    public static final SoundType METAL = of("metal");
    public static final SoundType GLASS = of("glass");
    public static final SoundType WOOL = of("wool");
    public static final SoundType SAND = of("sand");

    public final float f_56727_;
    public final float f_56728_;
    private final SoundEvent breakSound;
    private final SoundEvent stepSound;

    /**
     * The game's sound type also holds place, hit and fall sounds, but only break and step exist
     * here.
     */
    public SoundType(float volume, float pitch, SoundEvent breakSound, SoundEvent stepSound) {
        this.f_56727_ = volume;
        this.f_56728_ = pitch;
        this.breakSound = breakSound;
        this.stepSound = stepSound;
    }

    private static SoundType of(String material) {
        return new SoundType(1.0F, 1.0F, event(material, "break"), event(material, "step"));
    }

    private static SoundEvent event(String material, String action) {
        return SoundEvent.m_262824_(new ResourceLocation("block." + material + "." + action));
    }

    /** getVolume */
    public float m_56773_() {
        return f_56727_;
    }

    /** getPitch */
    public float m_56774_() {
        return f_56728_;
    }

    /** getBreakSound */
    public SoundEvent m_56775_() {
        return breakSound;
    }

    /** getStepSound */
    public SoundEvent m_56776_() {
        return stepSound;
    }
}
