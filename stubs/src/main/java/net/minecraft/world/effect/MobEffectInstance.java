// Stand-in for Minecraft 1.20.1's net.minecraft.world.effect.MobEffectInstance (plain replacement; the real game can't be had here).
package net.minecraft.world.effect;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.ForgeRegistry;

public class MobEffectInstance implements Comparable<MobEffectInstance> {
    public static final int f_267420_ = -1;

    private final MobEffect effect;
    private int duration;
    private int amplifier;
    private boolean ambient;
    private boolean visible;
    private boolean showIcon;
    @Nullable
    private MobEffectInstance hiddenEffect;

    public MobEffectInstance(MobEffect effect) {
        this(effect, 0, 0);
    }

    public MobEffectInstance(MobEffect effect, int duration) {
        this(effect, duration, 0);
    }

    public MobEffectInstance(MobEffect effect, int duration, int amplifier) {
        this(effect, duration, amplifier, false, true);
    }

    public MobEffectInstance(MobEffect effect, int duration, int amplifier, boolean ambient, boolean visible) {
        this(effect, duration, amplifier, ambient, visible, visible);
    }

    public MobEffectInstance(MobEffect effect, int duration, int amplifier, boolean ambient, boolean visible, boolean showIcon) {
        this(effect, duration, amplifier, ambient, visible, showIcon, null);
    }

    public MobEffectInstance(MobEffect effect, int duration, int amplifier, boolean ambient, boolean visible, boolean showIcon,
            @Nullable MobEffectInstance hiddenEffect) {
        this.effect = effect;
        this.duration = duration;
        this.amplifier = amplifier;
        this.ambient = ambient;
        this.visible = visible;
        this.showIcon = showIcon;
        this.hiddenEffect = hiddenEffect;
    }

    public MobEffectInstance(MobEffectInstance other) {
        this.effect = other.effect;
        this.m_19548_(other);
    }

    void m_19548_(MobEffectInstance other) {
        this.duration = other.duration;
        this.amplifier = other.amplifier;
        this.ambient = other.ambient;
        this.visible = other.visible;
        this.showIcon = other.showIcon;
    }

    public boolean m_19558_(MobEffectInstance other) {
        // A different effect returns false with nothing changed here; the game logs a warning and
        // still merges.
        if (this.effect != other.effect) {
            return false;
        }
        boolean changed = false;
        if (other.amplifier > this.amplifier) {
            if (other.isShorterDurationThan(this)) {
                MobEffectInstance hidden = this.hiddenEffect;
                this.hiddenEffect = new MobEffectInstance(this);
                this.hiddenEffect.hiddenEffect = hidden;
            }
            this.amplifier = other.amplifier;
            this.duration = other.duration;
            changed = true;
        } else if (this.isShorterDurationThan(other)) {
            if (other.amplifier == this.amplifier) {
                this.duration = other.duration;
                changed = true;
            } else if (this.hiddenEffect == null) {
                this.hiddenEffect = new MobEffectInstance(other);
            } else {
                this.hiddenEffect.m_19558_(other);
            }
        }
        if (!other.ambient && this.ambient || changed) {
            this.ambient = other.ambient;
            changed = true;
        }
        if (other.visible != this.visible) {
            this.visible = other.visible;
            changed = true;
        }
        if (other.showIcon != this.showIcon) {
            this.showIcon = other.showIcon;
            changed = true;
        }
        return changed;
    }

    private boolean isShorterDurationThan(MobEffectInstance other) {
        return !this.m_267577_() && (this.duration < other.duration || other.m_267577_());
    }

    public boolean m_267577_() {
        return this.duration == f_267420_;
    }

    public MobEffect m_19544_() {
        return this.effect;
    }

    public int m_19557_() {
        return this.duration;
    }

    public int m_19564_() {
        return this.amplifier;
    }

    public boolean m_19571_() {
        return this.ambient;
    }

    public boolean m_19572_() {
        return this.visible;
    }

    public boolean m_19575_() {
        return this.showIcon;
    }

    public boolean m_19552_(LivingEntity entity, Runnable onHiddenExpired) {
        if (this.duration > 0 || this.m_267577_()) {
            // For an infinite effect this check gets -1 here rather than the entity's tick count
            // as in the game, so with -1 % 50 = -1 an infinite regeneration at amplifier 0 never
            // fires, nor does any infinite instant effect.
            if (this.effect.m_6584_(this.duration, this.amplifier)) {
                this.effect.m_6742_(entity, this.amplifier);
            }
            if (!this.m_267577_()) {
                --this.duration;
            }
            if (this.duration == 0 && this.hiddenEffect != null) {
                this.m_19548_(this.hiddenEffect);
                this.hiddenEffect = this.hiddenEffect.hiddenEffect;
                onHiddenExpired.run();
            }
        }
        return this.duration > 0 || this.m_267577_();
    }

    public String m_19576_() {
        return this.effect.m_19478_();
    }

    public CompoundTag m_19555_(CompoundTag tag) {
        ResourceLocation key = ForgeRegistry.of(ForgeRegistries.Keys.MOB_EFFECTS).getKey(this.effect);
        // Only the forge:id string names the effect here; the game also writes a numeric Id byte.
        tag.m_128359_("forge:id", key == null ? "" : key.toString());
        tag.m_128344_("Amplifier", (byte) this.amplifier);
        tag.m_128405_("Duration", this.duration);
        tag.m_128379_("Ambient", this.ambient);
        tag.m_128379_("ShowParticles", this.visible);
        tag.m_128379_("ShowIcon", this.showIcon);
        if (this.hiddenEffect != null) {
            tag.m_128365_("HiddenEffect", this.hiddenEffect.m_19555_(new CompoundTag()));
        }
        return tag;
    }

    @Nullable
    public static MobEffectInstance m_19560_(CompoundTag tag) {
        ResourceLocation key = ResourceLocation.m_135820_(tag.m_128461_("forge:id"));
        ForgeRegistry<MobEffect> registry = ForgeRegistry.of(ForgeRegistries.Keys.MOB_EFFECTS);
        // A tag without a usable forge:id gives null here, while the game can still resolve the
        // effect from the numeric Id.
        if (key == null || !registry.containsKey(key)) {
            return null;
        }
        MobEffectInstance hidden = tag.m_128425_("HiddenEffect", 10) ? m_19560_(tag.m_128469_("HiddenEffect")) : null;
        boolean visible = !tag.m_128425_("ShowParticles", 1) || tag.m_128471_("ShowParticles");
        boolean showIcon = tag.m_128425_("ShowIcon", 1) ? tag.m_128471_("ShowIcon") : visible;
        return new MobEffectInstance(registry.getValue(key), tag.m_128451_("Duration"), Math.max(0, tag.m_128445_("Amplifier")),
                tag.m_128471_("Ambient"), visible, showIcon, hidden);
    }

    @Override
    public int compareTo(MobEffectInstance other) {
        if ((this.duration <= 32147 && other.duration <= 32147) && this.ambient == other.ambient) {
            return Integer.compare(other.effect.m_19484_(), this.effect.m_19484_());
        }
        return Boolean.compare(this.ambient, other.ambient);
    }

    @Override
    public boolean equals(Object other) {
        return this == other || other instanceof MobEffectInstance instance && this.duration == instance.duration
                && this.amplifier == instance.amplifier && this.ambient == instance.ambient && this.effect.equals(instance.effect);
    }

    @Override
    public int hashCode() {
        int result = this.effect.hashCode();
        result = 31 * result + this.duration;
        result = 31 * result + this.amplifier;
        return 31 * result + (this.ambient ? 1 : 0);
    }

    @Override
    public String toString() {
        // Prints the raw duration, -1 when infinite, and no particle or icon flags, unlike the
        // game's text.
        return this.m_19576_() + (this.amplifier > 0 ? " x " + (this.amplifier + 1) : "") + ", Duration: " + this.duration;
    }
}
