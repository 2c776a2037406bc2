// Stand-in for Minecraft 1.20.1's net.minecraft.world.item.TooltipFlag (plain replacement; the real game can't be had here).
package net.minecraft.world.item;

public interface TooltipFlag {
    Default f_256752_ = new Default(false, false);
    Default f_256730_ = new Default(true, false);

    boolean m_7050_();

    boolean m_257552_();

    record Default(boolean f_256959_, boolean f_256978_) implements TooltipFlag {
        @Override
        public boolean m_7050_() {
            return this.f_256959_;
        }

        @Override
        public boolean m_257552_() {
            return this.f_256978_;
        }

        public Default m_257777_() {
            return new Default(this.f_256959_, true);
        }
    }
}
