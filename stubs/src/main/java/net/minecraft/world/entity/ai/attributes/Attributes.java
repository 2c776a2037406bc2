// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.ai.attributes.Attributes (plain replacement; the real game can't be had here).
package net.minecraft.world.entity.ai.attributes;

public class Attributes {
    public static final Attribute f_22276_ = new RangedAttribute("attribute.name.generic.max_health", 20.0D, 1.0D, 1024.0D).m_22084_(true);
    public static final Attribute f_22277_ = new RangedAttribute("attribute.name.generic.follow_range", 32.0D, 0.0D, 2048.0D);
    public static final Attribute f_22278_ = new RangedAttribute("attribute.name.generic.knockback_resistance", 0.0D, 0.0D, 1.0D);
    public static final Attribute f_22279_ = new RangedAttribute("attribute.name.generic.movement_speed", 0.7F, 0.0D, 1024.0D).m_22084_(true);
    public static final Attribute f_22280_ = new RangedAttribute("attribute.name.generic.flying_speed", 0.4F, 0.0D, 1024.0D).m_22084_(true);
    public static final Attribute f_22281_ = new RangedAttribute("attribute.name.generic.attack_damage", 2.0D, 0.0D, 2048.0D);
    public static final Attribute f_22282_ = new RangedAttribute("attribute.name.generic.attack_knockback", 0.0D, 0.0D, 5.0D);
    public static final Attribute f_22283_ = new RangedAttribute("attribute.name.generic.attack_speed", 4.0D, 0.0D, 1024.0D).m_22084_(true);
    public static final Attribute f_22284_ = new RangedAttribute("attribute.name.generic.armor", 0.0D, 0.0D, 30.0D).m_22084_(true);
    public static final Attribute f_22285_ = new RangedAttribute("attribute.name.generic.armor_toughness", 0.0D, 0.0D, 20.0D).m_22084_(true);
    public static final Attribute f_22286_ = new RangedAttribute("attribute.name.generic.luck", 0.0D, -1024.0D, 1024.0D).m_22084_(true);
    public static final Attribute f_22287_ = new RangedAttribute("attribute.name.zombie.spawn_reinforcements", 0.0D, 0.0D, 1.0D);
    public static final Attribute f_22288_ = new RangedAttribute("attribute.name.horse.jump_strength", 0.7D, 0.0D, 2.0D).m_22084_(true);
}
