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

    static {
        // The game's attribute registry holds these under their ids (item attribute modifiers name them so).
        String[] ids = {"generic.max_health", "generic.follow_range", "generic.knockback_resistance", "generic.movement_speed",
                "generic.flying_speed", "generic.attack_damage", "generic.attack_knockback", "generic.attack_speed", "generic.armor",
                "generic.armor_toughness", "generic.luck", "zombie.spawn_reinforcements", "horse.jump_strength"};
        Attribute[] attributes = {f_22276_, f_22277_, f_22278_, f_22279_, f_22280_, f_22281_, f_22282_, f_22283_, f_22284_, f_22285_,
                f_22286_, f_22287_, f_22288_};
        // Ids and attributes are paired by index, so both arrays must keep the same order and
        // length. The game instead registers each attribute as its field is built.
        for (int i = 0; i < ids.length; i++) {
            net.minecraftforge.registries.ForgeRegistry.of(net.minecraft.core.registries.Registries.f_256728_)
                    .register(new net.minecraft.resources.ResourceLocation("minecraft", ids[i]), attributes[i]);
        }
    }
}
