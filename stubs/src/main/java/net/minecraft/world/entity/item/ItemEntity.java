// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.item.ItemEntity (plain replacement; the real game can't be had here).
package net.minecraft.world.entity.item;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.EntityItemPickupEvent;
import net.minecraftforge.eventbus.api.Event;

public class ItemEntity extends Entity {
    private ItemStack item = ItemStack.f_41583_;
    private int age;
    private int pickupDelay;
    private int health = 5;
    @Nullable
    private UUID thrower;
    @Nullable
    private UUID target;
    public int lifespan = 6000;

    public ItemEntity(EntityType<? extends ItemEntity> type, Level level) {
        super(type, level);
    }

    public ItemEntity(Level level, double x, double y, double z, ItemStack stack) {
        this(level, x, y, z, stack, level.f_46441_.m_188500_() * 0.2D - 0.1D, 0.2D, level.f_46441_.m_188500_() * 0.2D - 0.1D);
    }

    public ItemEntity(Level level, double x, double y, double z, ItemStack stack, double dx, double dy, double dz) {
        this(EntityType.f_20461_, level);
        this.m_6034_(x, y, z);
        this.m_20334_(dx, dy, dz);
        this.m_32045_(stack);
    }

    @Override
    public void m_8119_() {
        if (this.item.m_41619_()) {
            this.m_146870_();
            return;
        }
        super.m_8119_();
        if (this.pickupDelay > 0 && this.pickupDelay != 32767) {
            --this.pickupDelay;
        }
        if (!this.m_20068_()) {
            this.m_20256_(this.m_20184_().m_82520_(0.0D, -0.04D, 0.0D));
        }
        this.m_6478_(net.minecraft.world.entity.MoverType.SELF, this.m_20184_());
        // Uses a fixed ground friction of 0.6, where Minecraft takes the friction of the block
        // beneath (0.98 for ice).
        float friction = this.m_20096_() ? 0.6F * 0.98F : 0.98F;
        this.m_20256_(this.m_20184_().m_82542_(friction, 0.98D, friction));
        if (this.age != -32768) {
            ++this.age;
        }
        if (!this.m_9236_().f_46443_ && this.age >= this.lifespan) {
            // Extra life starts at 0 here, where Forge starts it at the stack's entity lifespan; a
            // cancelled event left at 0 discards the item here but keeps it in Forge.
            net.minecraftforge.event.entity.item.ItemExpireEvent expire = new net.minecraftforge.event.entity.item.ItemExpireEvent(this, 0);
            if (net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(expire) && expire.getExtraLife() > 0) {
                this.lifespan += expire.getExtraLife();
            } else {
                this.m_146870_();
            }
        }
    }

    public ItemStack m_32055_() {
        return this.item;
    }

    public void m_32045_(ItemStack stack) {
        this.item = stack;
    }

    public void m_32010_(int delay) {
        this.pickupDelay = delay;
    }

    public void m_32061_() {
        this.pickupDelay = 10;
    }

    public void m_32062_() {
        this.pickupDelay = 0;
    }

    public void m_149678_() {
        this.age = -32768;
    }

    public void m_32052_(@Nullable UUID thrower) {
        this.thrower = thrower;
    }

    public void m_266426_(@Nullable UUID target) {
        this.target = target;
    }

    /** playerTouch: Forge's EntityItemPickupEvent first (cancelled: it stays; ALLOW: taken without the inventory), then the inventory; emptied, it is gone. */
    @Override
    public void m_6123_(Player player) {
        if (this.m_9236_().f_46443_ || this.pickupDelay > 0) {
            return;
        }
        EntityItemPickupEvent event = new EntityItemPickupEvent(player, this);
        if (MinecraftForge.EVENT_BUS.post(event)) {
            return;
        }
        ItemStack stack = this.item;
        if (this.pickupDelay == 0 && (this.target == null || this.lifespan - this.age <= 200 || this.target.equals(player.m_20148_()))
                && (event.getResult() == Event.Result.ALLOW || stack.m_41613_() <= 0 || player.m_150109_().m_36054_(stack))
                && stack.m_41619_()) {
            // Only discards, where Minecraft also plays the pickup animation, awards the pickup
            // statistic and fires Forge's post-pickup event.
            this.m_146870_();
        }
    }

    @Override
    public boolean m_6469_(net.minecraft.world.damagesource.DamageSource source, float amount) {
        // The item's own immunity, such as a nether star against explosions, isn't checked here,
        // unlike Minecraft.
        if (this.m_6673_(source) || this.m_9236_().f_46443_) {
            return false;
        }
        this.m_5834_();
        this.health = (int) (this.health - amount);
        if (this.health <= 0) {
            this.m_146870_();
        }
        return true;
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
        tag.m_128376_("Health", (short) this.health);
        tag.m_128376_("Age", (short) this.age);
        tag.m_128376_("PickupDelay", (short) this.pickupDelay);
        tag.m_128405_("Lifespan", this.lifespan);
        if (this.thrower != null) {
            tag.m_128362_("Thrower", this.thrower);
        }
        if (this.target != null) {
            tag.m_128362_("Owner", this.target);
        }
        if (!this.item.m_41619_()) {
            tag.m_128365_("Item", this.item.m_41739_(new CompoundTag()));
        }
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        this.health = tag.m_128448_("Health");
        this.age = tag.m_128448_("Age");
        if (tag.m_128441_("PickupDelay")) {
            this.pickupDelay = tag.m_128448_("PickupDelay");
        }
        if (tag.m_128441_("Lifespan")) {
            this.lifespan = tag.m_128451_("Lifespan");
        }
        this.thrower = tag.m_128403_("Thrower") ? tag.m_128342_("Thrower") : null;
        this.target = tag.m_128403_("Owner") ? tag.m_128342_("Owner") : null;
        this.m_32045_(ItemStack.m_41712_(tag.m_128469_("Item")));
        if (this.item.m_41619_()) {
            this.m_146870_();
        }
    }
}
