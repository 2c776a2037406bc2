// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.animal.horse.AbstractHorse (plain replacement; the real game can't be had here).
package net.minecraft.world.entity.animal.horse;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.SoundType;

public abstract class AbstractHorse extends Animal implements OwnableEntity {
    private boolean tamed;
    private boolean standing;
    private int standCounter;
    private float standAnim;
    private float standAnimO;
    @Nullable
    private UUID owner;

    protected AbstractHorse(EntityType<? extends AbstractHorse> type, Level level) {
        super(type, level);
        this.m_274367_(1.0F);
    }

    public static AttributeSupplier.Builder m_30627_() {
        return net.minecraft.world.entity.Mob.m_21552_().m_22266_(Attributes.f_22288_).m_22268_(Attributes.f_22276_, 53.0D)
                .m_22268_(Attributes.f_22279_, 0.225F);
    }

    @Override
    protected void m_8099_() {
        // Runs only the subclass hook; Minecraft's horse also adds panic, breeding, wandering and
        // looking goals.
        this.m_7509_();
    }

    protected void m_7509_() {
    }

    public void m_30651_(boolean tamed) {
        this.tamed = tamed;
    }

    @Nullable
    @Override
    public UUID m_21805_() {
        return this.owner;
    }

    public void m_30586_(@Nullable UUID owner) {
        this.owner = owner;
    }

    public boolean m_30668_() {
        return this.standing;
    }

    public void m_30665_(boolean standing) {
        this.standing = standing;
    }

    public void m_247525_() {
        if (this.m_6142_()) {
            this.standCounter = 1;
            this.m_30665_(true);
        }
    }

    public float m_30667_(float partialTick) {
        return Mth.m_14179_(partialTick, this.standAnimO, this.standAnim);
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        if (this.standCounter > 0 && ++this.standCounter > 20) {
            this.standCounter = 0;
            this.m_30665_(false);
        }
        this.standAnimO = this.standAnim;
        if (this.m_30668_()) {
            this.standAnim += (1.0F - this.standAnim) * 0.4F + 0.05F;
            if (this.standAnim > 1.0F) {
                this.standAnim = 1.0F;
            }
        } else {
            this.standAnim += (0.8F * this.standAnim * this.standAnim * this.standAnim - this.standAnim) * 0.6F - 0.05F;
            if (this.standAnim < 0.0F) {
                this.standAnim = 0.0F;
            }
        }
    }

    /**
     * Empty; Minecraft opens the inventory of a tamed horse here.
     */
    public void m_213583_(Player player) {
    }

    /**
     * Minecraft also clears the eating and standing states before mounting; this stub does not.
     */
    protected void m_6835_(Player player) {
        if (!this.m_9236_().f_46443_) {
            player.m_146922_(this.m_146908_());
            player.m_146926_(this.m_146909_());
            player.m_20329_(this);
        }
    }

    public boolean m_6254_() {
        return true;
    }

    public boolean m_6741_() {
        return false;
    }

    public boolean m_7482_() {
        return true;
    }

    public boolean m_7559_() {
        return false;
    }

    protected void m_5877_(SoundType sound) {
    }

    @Nullable
    protected SoundEvent m_7515_() {
        return null;
    }

    @Nullable
    protected SoundEvent m_7871_() {
        return null;
    }

    @Nullable
    protected SoundEvent m_7872_() {
        return null;
    }

    @Nullable
    @Override
    public LivingEntity m_6688_() {
        // Any living first passenger steers; Minecraft's horse gives a controller only while
        // saddled.
        return this.m_146895_() instanceof LivingEntity living ? living : null;
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        // Minecraft's horse also saves Temper, Bred, EatingHaystack and its saddle.
        tag.m_128379_("Tame", this.tamed);
        if (this.owner != null) {
            tag.m_128362_("Owner", this.owner);
        }
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        this.tamed = tag.m_128471_("Tame");
        this.owner = tag.m_128403_("Owner") ? tag.m_128342_("Owner") : null;
    }
}
