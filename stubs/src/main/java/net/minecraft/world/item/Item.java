// Stand-in for Minecraft 1.20.1's net.minecraft.world.item.Item (plain replacement; the real game can't be had here).
package net.minecraft.world.item;

import java.util.List;
import java.util.UUID;
import javax.annotation.Nullable;

import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.Multimap;
import com.mojang.datafixers.util.Pair;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.extensions.IForgeItem;
import net.minecraftforge.registries.ForgeRegistry;

/** An item kind: its properties (stack size, durability, rarity, fire resistance) and the hooks stacks call. */
public class Item implements ItemLike, IForgeItem {
    protected static final UUID f_41374_ = UUID.fromString("CB3F55D3-645C-4F38-A497-9C13A33DB5CF");
    protected static final UUID f_41375_ = UUID.fromString("FA233E1C-4180-4865-B01B-BCCE9785ACA3");
    public static final int f_151224_ = 64;

    private final int maxStackSize;
    private final int maxDamage;
    private final boolean fireResistant;
    private final Rarity rarity;
    @Nullable
    private final Item craftingRemainingItem;
    @Nullable
    private final FoodProperties foodProperties;
    @Nullable
    private String descriptionId;

    public Item(Properties properties) {
        this.maxStackSize = properties.maxStackSize;
        this.maxDamage = properties.maxDamage;
        this.fireResistant = properties.isFireResistant;
        this.rarity = properties.rarity;
        this.craftingRemainingItem = properties.craftingRemainingItem;
        this.foodProperties = properties.foodProperties;
    }

    @Override
    public Item m_5456_() {
        return this;
    }

    public ItemStack m_7968_() {
        return new ItemStack(this);
    }

    // ---- properties ------------------------------------------------------------------------------

    public int m_41459_() {
        return maxStackSize;
    }

    public int m_41462_() {
        return maxDamage;
    }

    public boolean m_41465_() {
        return maxDamage > 0;
    }

    public boolean m_41475_() {
        return fireResistant;
    }

    public Rarity m_41460_(ItemStack stack) {
        if (!stack.m_41793_()) {
            return rarity;
        }
        return switch (rarity) {
            case COMMON, UNCOMMON -> Rarity.RARE;
            case RARE -> Rarity.EPIC;
            default -> rarity;
        };
    }

    public boolean m_41472_() {
        return foodProperties != null;
    }

    @Nullable
    public FoodProperties m_41473_() {
        return foodProperties;
    }

    /** Forge: the food this stack gives the entity. */
    @Nullable
    public FoodProperties getFoodProperties(ItemStack stack, @Nullable LivingEntity entity) {
        return this.m_41473_();
    }

    @Nullable
    public Item m_41469_() {
        return craftingRemainingItem;
    }

    public boolean m_41470_() {
        return craftingRemainingItem != null;
    }

    // ---- names -----------------------------------------------------------------------------------

    protected String m_41467_() {
        if (descriptionId == null) {
            ResourceLocation id = ForgeRegistry.of(Registries.f_256913_).m_7981_(this);
            if (id == null) {
                return "item.unregistered";
            }
            descriptionId = "item." + id.m_135827_() + "." + id.m_135815_().replace('/', '.');
        }
        return descriptionId;
    }

    public String m_5524_() {
        return m_41467_();
    }

    public String m_5671_(ItemStack stack) {
        return m_5524_();
    }

    public Component m_41466_() {
        return Component.m_237115_(m_5524_());
    }

    public Component m_7626_(ItemStack stack) {
        return Component.m_237115_(m_5671_(stack));
    }

    @Override
    public String toString() {
        ResourceLocation id = ForgeRegistry.of(Registries.f_256913_).m_7981_(this);
        return id == null ? super.toString() : id.m_135815_();
    }

    // ---- hooks the stand-in calls and items override ---------------------------------------------

    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        if (m_41472_()) {
            // Only a hungry player eats, unless the food can always be eaten or he can't be hurt.
            if (!(player.m_150110_().f_35934_ || m_41473_().m_38747_() || player.m_36324_().m_38702_() < 20)) {
                return InteractionResultHolder.m_19100_(stack);
            }
            player.m_6672_(hand);
            return InteractionResultHolder.m_19096_(stack);
        }
        return InteractionResultHolder.m_19098_(stack);
    }

    public InteractionResult m_6225_(UseOnContext context) {
        return InteractionResult.PASS;
    }

    public InteractionResult m_6880_(ItemStack stack, Player player, LivingEntity target, InteractionHand hand) {
        return InteractionResult.PASS;
    }

    /**
     * Eating here only fills hunger, rolls the food's effects on the server and shrinks the stack;
     * the game also plays the eating and burp sounds, awards the used-item stat, fires the
     * consume-item trigger and emits the eat game event.
     */
    public ItemStack m_5922_(ItemStack stack, Level level, LivingEntity entity) {
        if (m_41472_()) {
            // Eating: the food fills a player's hunger and may give its effects; a creative player keeps the stack.
            FoodProperties food = getFoodProperties(stack, entity);
            if (entity instanceof Player player) {
                player.m_36324_().m_38707_(food.m_38744_(), food.m_38745_());
            }
            if (!level.f_46443_) {
                for (Pair<MobEffectInstance, Float> effect : food.m_38749_()) {
                    if (level.f_46441_.m_188501_() < effect.getSecond()) {
                        entity.m_7292_(new MobEffectInstance(effect.getFirst()));
                    }
                }
            }
            if (!(entity instanceof Player player && player.m_150110_().f_35937_)) {
                stack.m_41774_(1);
            }
        }
        return stack;
    }

    public void m_5551_(ItemStack stack, Level level, LivingEntity entity, int timeLeft) {
    }

    public void m_5929_(Level level, LivingEntity entity, ItemStack stack, int remainingUseDuration) {
    }

    /**
     * Every food takes 32 ticks here; in the game fast food takes 16.
     */
    public int m_8105_(ItemStack stack) {
        return m_41472_() ? 32 : 0;
    }

    public UseAnim m_6164_(ItemStack stack) {
        return m_41472_() ? UseAnim.EAT : UseAnim.NONE;
    }

    public boolean m_7579_(ItemStack stack, LivingEntity target, LivingEntity attacker) {
        return false;
    }

    public void m_6883_(ItemStack stack, Level level, Entity entity, int slot, boolean selected) {
    }

    public void m_7836_(ItemStack stack, Level level, Player player) {
    }

    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
    }

    public boolean m_5812_(ItemStack stack) {
        return stack.m_41793_();
    }

    public boolean m_8120_(ItemStack stack) {
        return m_41459_() == 1 && m_41465_();
    }

    public int m_6473_() {
        return 0;
    }

    public boolean m_6832_(ItemStack stack, ItemStack repair) {
        return false;
    }

    public boolean m_8096_(BlockState state) {
        return false;
    }

    public float m_8102_(ItemStack stack, BlockState state) {
        return 1.0F;
    }

    public boolean m_6777_(BlockState state, Level level, BlockPos pos, Player player) {
        return true;
    }

    public Multimap<Attribute, AttributeModifier> m_7167_(EquipmentSlot slot) {
        return ImmutableMultimap.of();
    }

    public boolean m_142522_(ItemStack stack) {
        return stack.m_41768_();
    }

    public int m_142158_(ItemStack stack) {
        return Math.round(13.0F - (float) stack.m_41773_() * 13.0F / (float) stack.m_41776_());
    }

    public int m_142159_(ItemStack stack) {
        float f = Math.max(0.0F, ((float) stack.m_41776_() - (float) stack.m_41773_()) / (float) stack.m_41776_());
        return Mth.m_14169_(f / 3.0F, 1.0F, 1.0F);
    }

    public static class Properties {
        int maxStackSize = 64;
        int maxDamage;
        @Nullable
        Item craftingRemainingItem;
        Rarity rarity = Rarity.COMMON;
        @Nullable
        FoodProperties foodProperties;
        boolean isFireResistant;

        public Properties m_41489_(FoodProperties food) {
            this.foodProperties = food;
            return this;
        }

        public Properties m_41487_(int maxStackSize) {
            if (this.maxDamage > 0) {
                throw new RuntimeException("Unable to have damage AND stack.");
            }
            this.maxStackSize = maxStackSize;
            return this;
        }

        public Properties m_41499_(int maxDamage) {
            return this.maxDamage == 0 ? this.m_41503_(maxDamage) : this;
        }

        public Properties m_41503_(int maxDamage) {
            this.maxDamage = maxDamage;
            this.maxStackSize = 1;
            return this;
        }

        public Properties m_41495_(Item craftingRemainingItem) {
            this.craftingRemainingItem = craftingRemainingItem;
            return this;
        }

        public Properties m_41497_(Rarity rarity) {
            this.rarity = rarity;
            return this;
        }

        public Properties m_41486_() {
            this.isFireResistant = true;
            return this;
        }
    }
}
