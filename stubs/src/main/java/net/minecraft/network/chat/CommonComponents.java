// Stand-in for Minecraft 1.20.1's net.minecraft.network.chat.CommonComponents (plain replacement; the real game can't be had here).
package net.minecraft.network.chat;

public class CommonComponents {
    public static final Component f_237098_ = Component.m_237119_();
    public static final Component f_130653_ = Component.m_237115_("options.on");
    public static final Component f_130654_ = Component.m_237115_("options.off");
    public static final Component f_130655_ = Component.m_237115_("gui.done");

    public static MutableComponent m_178393_(Component name, Component value) {
        return Component.m_237110_("options.generic_value", name, value);
    }
}
