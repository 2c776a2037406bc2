// Stand-in for Minecraft 1.20.1's net.minecraft.world.item.ItemStack (plain replacement; the real game can't be had here).
package net.minecraft.world.item;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;
import javax.annotation.Nullable;

import com.google.common.collect.LinkedHashMultimap;
import com.google.common.collect.Multimap;
import net.minecraft.ChatFormatting;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.Stats;
import net.minecraft.tags.TagKey;
import net.minecraft.tags.TagStore;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.extensions.IForgeItemStack;
import net.minecraftforge.event.entity.player.ItemTooltipEvent;
import net.minecraftforge.registries.ForgeRegistry;

/** A stack: its item, count and tag (damage, name, enchantments and the mod's own data live in the tag). */
public final class ItemStack implements IForgeItemStack {
    public static final ItemStack f_41583_ = new ItemStack((Item) null);
    public static final String f_150910_ = "Enchantments";
    public static final String f_150911_ = "display";
    public static final String f_150912_ = "Name";
    public static final String f_150913_ = "Damage";

    @Nullable
    private final Item item;
    private int count;
    private int popTime;
    @Nullable
    private CompoundTag tag;

    public ItemStack(ItemLike item) {
        this(item, 1);
    }

    public ItemStack(ItemLike item, int count) {
        this.item = item == null ? null : item.m_5456_();
        this.count = count;
        if (this.item != null && this.item.m_41465_()) {
            this.m_41721_(this.m_41773_());
        }
    }

    /**
     * Loading keeps the saved tag as it is; the game's loader also runs the item's
     * verifyTagAfterLoad and, for an item that can wear, sets the damage again through
     * setDamageValue.
     */
    private ItemStack(CompoundTag saved) {
        ResourceLocation id = ResourceLocation.m_135820_(saved.m_128461_("id"));
        Item found = id == null ? null : itemRegistry().m_7745_(id);
        this.item = found == Items.f_41852_ ? null : found;
        this.count = saved.m_128445_("Count");
        if (saved.m_128425_("tag", 10)) {
            this.tag = saved.m_128469_("tag").m_6426_();
        }
    }

    private static Registry<Item> itemRegistry() {
        return ForgeRegistry.of(Registries.f_256913_);
    }

    public static ItemStack m_41712_(CompoundTag saved) {
        try {
            return new ItemStack(saved);
        } catch (RuntimeException e) {
            return f_41583_;
        }
    }

    public CompoundTag m_41739_(CompoundTag out) {
        ResourceLocation id = itemRegistry().m_7981_(this.m_41720_());
        out.m_128359_("id", id == null ? "minecraft:air" : id.toString());
        out.m_128344_("Count", (byte) this.count);
        if (this.tag != null) {
            out.m_128365_("tag", this.tag.m_6426_());
        }
        return out;
    }

    // ---- item and count --------------------------------------------------------------------------

    public boolean m_41619_() {
        return this == f_41583_ || this.item == null || this.item == Items.f_41852_ || this.count <= 0;
    }

    public Item m_41720_() {
        return this.m_41619_() ? Items.f_41852_ : this.item;
    }

    public boolean m_150930_(Item item) {
        return this.m_41720_() == item;
    }

    public boolean m_204117_(TagKey<Item> tagKey) {
        ResourceLocation id = itemRegistry().m_7981_(this.m_41720_());
        return id != null && TagStore.contains(tagKey, id);
    }

    public int m_41613_() {
        return this.m_41619_() ? 0 : this.count;
    }

    public void m_41764_(int count) {
        this.count = count;
    }

    public void m_41769_(int amount) {
        this.m_41764_(this.count + amount);
    }

    public void m_41774_(int amount) {
        this.m_41769_(-amount);
    }

    public ItemStack m_41620_(int amount) {
        int taken = Math.min(amount, this.m_41613_());
        ItemStack split = this.m_255036_(taken);
        this.m_41774_(taken);
        return split;
    }

    public int m_41741_() {
        return this.m_41720_().m_41459_();
    }

    public boolean m_41753_() {
        return this.m_41741_() > 1 && (!this.m_41763_() || !this.m_41768_());
    }

    public int m_41612_() {
        return this.popTime;
    }

    public void m_41754_(int popTime) {
        this.popTime = popTime;
    }

    public boolean m_41614_() {
        return this.m_41720_().m_41472_();
    }

    public ItemStack m_41777_() {
        if (this.m_41619_()) {
            return f_41583_;
        }
        ItemStack copy = new ItemStack(this.m_41720_(), this.count);
        copy.m_41754_(this.popTime);
        if (this.tag != null) {
            copy.tag = this.tag.m_6426_();
        }
        return copy;
    }

    public ItemStack m_255036_(int count) {
        if (this.m_41619_()) {
            return f_41583_;
        }
        ItemStack copy = this.m_41777_();
        copy.m_41764_(count);
        return copy;
    }

    // ---- equality --------------------------------------------------------------------------------

    public static boolean m_41728_(ItemStack a, ItemStack b) {
        if (a == b) {
            return true;
        }
        return a.m_41613_() == b.m_41613_() && m_150942_(a, b);
    }

    public static boolean m_41656_(ItemStack a, ItemStack b) {
        return a.m_150930_(b.m_41720_());
    }

    public static boolean m_150942_(ItemStack a, ItemStack b) {
        if (!a.m_150930_(b.m_41720_())) {
            return false;
        }
        if (a.m_41619_() && b.m_41619_()) {
            return true;
        }
        return Objects.equals(a.tag, b.tag);
    }

    // ---- tag -------------------------------------------------------------------------------------

    public boolean m_41782_() {
        return !this.m_41619_() && this.tag != null && !this.tag.m_128456_();
    }

    @Nullable
    public CompoundTag m_41783_() {
        return this.tag;
    }

    public CompoundTag m_41784_() {
        if (this.tag == null) {
            this.m_41751_(new CompoundTag());
        }
        return this.tag;
    }

    public void m_41751_(@Nullable CompoundTag tag) {
        this.tag = tag;
        if (this.m_41720_().m_41465_()) {
            this.m_41721_(this.m_41773_());
        }
    }

    @Nullable
    public CompoundTag m_41737_(String key) {
        return this.tag != null && this.tag.m_128425_(key, 10) ? this.tag.m_128469_(key) : null;
    }

    public CompoundTag m_41698_(String key) {
        if (this.tag != null && this.tag.m_128425_(key, 10)) {
            return this.tag.m_128469_(key);
        }
        CompoundTag child = new CompoundTag();
        this.m_41700_(key, child);
        return child;
    }

    public void m_41700_(String key, Tag value) {
        this.m_41784_().m_128365_(key, value);
    }

    public void m_41749_(String key) {
        if (this.tag != null && this.tag.m_128441_(key)) {
            this.tag.m_128473_(key);
            if (this.tag.m_128456_()) {
                this.tag = null;
            }
        }
    }

    // ---- damage ----------------------------------------------------------------------------------

    public boolean m_41763_() {
        if (this.m_41619_() || !this.m_41720_().isDamageable(this)) {
            return false;
        }
        CompoundTag t = this.m_41783_();
        return t == null || !t.m_128471_("Unbreakable");
    }

    public boolean m_41768_() {
        return this.m_41763_() && this.m_41773_() > 0;
    }

    public int m_41773_() {
        return this.m_41619_() ? 0 : this.m_41720_().getDamage(this);
    }

    public void m_41721_(int damage) {
        this.m_41720_().setDamage(this, damage);
    }

    public int m_41776_() {
        return this.m_41720_().getMaxDamage(this);
    }

    /** hurt: true when the stack broke. */
    public boolean m_220157_(int amount, RandomSource random, @Nullable ServerPlayer player) {
        // Unbreaking is never rolled, the random source and player go unused, and a zero or
        // negative amount changes nothing here; the game lets Unbreaking cancel each point, fires
        // the durability-changed trigger for a server player and applies a negative amount as
        // repair.
        if (!this.m_41763_() || amount <= 0) {
            return false;
        }
        int damage = this.m_41773_() + amount;
        this.m_41721_(damage);
        return damage >= this.m_41776_();
    }

    /** hurtAndBreak: damages the stack, and on breaking runs onBroken and empties the stack. */
    public <T extends LivingEntity> void m_41622_(int amount, T entity, Consumer<T> onBroken) {
        if (entity.m_9236_().f_46443_ || (entity instanceof Player player && player.m_150110_().f_35937_)) {
            return;
        }
        if (!this.m_41763_()) {
            return;
        }
        amount = this.m_41720_().damageItem(this, amount, entity, onBroken);
        if (this.m_220157_(amount, entity.m_217043_(), entity instanceof ServerPlayer sp ? sp : null)) {
            // The game also awards the broken-item stat to a player at this point; this stub does
            // not.
            onBroken.accept(entity);
            this.m_41774_(1);
            this.m_41721_(0);
        }
    }

    // ---- names, rarity, enchantments --------------------------------------------------------------

    public Component m_41786_() {
        CompoundTag display = this.m_41737_("display");
        if (display != null && display.m_128425_("Name", 8)) {
            try {
                Component name = Component.Serializer.m_130701_(display.m_128461_("Name"));
                // A Name that parses to null stays in the tag here, whereas the game removes it
                // just as it does after an exception.
                if (name != null) {
                    return name;
                }
            } catch (RuntimeException ignored) {
                display.m_128473_("Name");
            }
        }
        return this.m_41720_().m_7626_(this);
    }

    public ItemStack m_41714_(@Nullable Component name) {
        CompoundTag display = this.m_41698_("display");
        if (name != null) {
            display.m_128359_("Name", Component.Serializer.m_130703_(name));
        } else {
            display.m_128473_("Name");
        }
        return this;
    }

    public void m_41787_() {
        CompoundTag display = this.m_41737_("display");
        if (display != null) {
            display.m_128473_("Name");
            if (display.m_128456_()) {
                this.m_41749_("display");
            }
        }
    }

    public boolean m_41788_() {
        CompoundTag display = this.m_41737_("display");
        return display != null && display.m_128425_("Name", 8);
    }

    public String m_41778_() {
        return this.m_41720_().m_5671_(this);
    }

    public Rarity m_41791_() {
        return this.m_41720_().m_41460_(this);
    }

    public boolean m_41790_() {
        return this.m_41720_().m_5812_(this);
    }

    public boolean m_41793_() {
        return this.tag != null && this.tag.m_128425_("Enchantments", 9) && !this.tag.m_128437_("Enchantments", 10).isEmpty();
    }

    public ListTag m_41785_() {
        return this.tag != null ? this.tag.m_128437_("Enchantments", 10) : new ListTag();
    }

    public void m_41663_(Enchantment enchantment, int level) {
        CompoundTag t = this.m_41784_();
        if (!t.m_128425_("Enchantments", 9)) {
            t.m_128365_("Enchantments", new ListTag());
        }
        ListTag list = t.m_128437_("Enchantments", 10);
        list.add(EnchantmentHelper.m_182443_(EnchantmentHelper.m_182432_(enchantment), level));
    }

    /** Forge: the level of the enchantment on this stack. */
    public int getEnchantmentLevel(Enchantment enchantment) {
        return EnchantmentHelper.m_44843_(enchantment, this);
    }

    public boolean m_41792_() {
        return this.m_41720_().m_8120_(this) && !this.m_41793_();
    }

    // ---- attributes ------------------------------------------------------------------------------

    public Multimap<Attribute, AttributeModifier> m_41638_(EquipmentSlot slot) {
        // The map is returned as built; Forge then posts ItemAttributeModifierEvent so listeners
        // can change it, which never happens in this stub.
        if (this.m_41782_() && this.tag.m_128425_("AttributeModifiers", 9)) {
            Multimap<Attribute, AttributeModifier> map = LinkedHashMultimap.create();
            ListTag list = this.tag.m_128437_("AttributeModifiers", 10);
            for (int i = 0; i < list.size(); ++i) {
                CompoundTag e = list.m_128728_(i);
                if (e.m_128425_("Slot", 8) && !e.m_128461_("Slot").equals(slot.m_20751_())) {
                    continue;
                }
                ResourceLocation id = ResourceLocation.m_135820_(e.m_128461_("AttributeName"));
                Attribute attribute = id == null ? null : ForgeRegistry.of(Registries.f_256728_).m_7745_(id);
                AttributeModifier modifier = AttributeModifier.m_22212_(e);
                if (attribute != null && modifier != null) {
                    map.put(attribute, modifier);
                }
            }
            return map;
        }
        return this.m_41720_().getAttributeModifiers(slot, this);
    }

    public void m_41643_(Attribute attribute, AttributeModifier modifier, @Nullable EquipmentSlot slot) {
        CompoundTag t = this.m_41784_();
        if (!t.m_128425_("AttributeModifiers", 9)) {
            t.m_128365_("AttributeModifiers", new ListTag());
        }
        ListTag list = t.m_128437_("AttributeModifiers", 10);
        CompoundTag e = modifier.m_22219_();
        ResourceLocation id = ForgeRegistry.of(Registries.f_256728_).m_7981_(attribute);
        e.m_128359_("AttributeName", id == null ? "" : id.toString());
        if (slot != null) {
            e.m_128359_("Slot", slot.m_20751_());
        }
        list.add(e);
    }

    // ---- use -------------------------------------------------------------------------------------

    public InteractionResult m_41661_(UseOnContext context) {
        // Goes straight to the item; the game first refuses a player who may not build unless
        // adventure-mode place rules allow the block, then awards the used-item stat when the
        // result asks for it.
        return this.m_41720_().m_6225_(context);
    }

    public InteractionResultHolder<ItemStack> m_41682_(Level level, Player player, InteractionHand hand) {
        return this.m_41720_().m_7203_(level, player, hand);
    }

    public InteractionResult m_41647_(Player player, LivingEntity target, InteractionHand hand) {
        return this.m_41720_().m_6880_(this, player, target, hand);
    }

    public ItemStack m_41671_(Level level, LivingEntity entity) {
        return this.m_41720_().m_5922_(this, level, entity);
    }

    public void m_41674_(Level level, LivingEntity entity, int timeLeft) {
        this.m_41720_().m_5551_(this, level, entity, timeLeft);
    }

    public void m_41731_(Level level, LivingEntity entity, int remaining) {
        this.m_41720_().m_5929_(level, entity, this, remaining);
    }

    public int m_41779_() {
        return this.m_41720_().m_8105_(this);
    }

    public UseAnim m_41780_() {
        return this.m_41720_().m_6164_(this);
    }

    public void m_41666_(Level level, Entity entity, int slot, boolean selected) {
        if (this.popTime > 0) {
            --this.popTime;
        }
        if (this.item != null) {
            this.item.m_6883_(this, level, entity, slot, selected);
        }
    }

    public void m_41640_(LivingEntity target, Player attacker) {
        if (this.m_41720_().m_7579_(this, target, attacker)) {
            attacker.m_36246_(Stats.f_12982_.m_12902_(this.m_41720_()));
        }
    }

    public List<Component> m_41651_(@Nullable Player player, TooltipFlag flag) {
        // Only the name, the item's own lines and enchantment names are built before the event;
        // the game also shows lore, attribute modifiers, Unbreakable and advanced-mode durability
        // and id, and honours HideFlags.
        List<Component> lines = new ArrayList<>();
        MutableComponent name = Component.m_237119_().m_7220_(this.m_41786_()).m_130940_(this.m_41791_().f_43022_);
        if (this.m_41788_()) {
            name.m_130940_(ChatFormatting.ITALIC);
        }
        lines.add(name);
        this.m_41720_().m_7373_(this, player == null ? null : player.m_9236_(), lines, flag);
        ListTag enchantments = this.m_41785_();
        for (int i = 0; i < enchantments.size(); ++i) {
            CompoundTag e = enchantments.m_128728_(i);
            Enchantment enchantment = ForgeRegistry.of(Registries.f_256762_).m_7745_(EnchantmentHelper.m_182446_(e));
            if (enchantment != null) {
                lines.add(enchantment.m_44700_(EnchantmentHelper.m_182438_(e)));
            }
        }
        MinecraftForge.EVENT_BUS.post(new ItemTooltipEvent(this, player, lines, flag));
        return lines;
    }

    public Component m_41611_() {
        // The game also italicises a custom name, leaves an empty stack uncoloured and adds a
        // show-item hover event; none of that happens here.
        return Component.m_237119_().m_130946_("[").m_7220_(this.m_41786_()).m_130946_("]").m_130940_(this.m_41791_().f_43022_);
    }

    @Override
    public String toString() {
        return this.m_41613_() + " " + this.m_41720_();
    }
}
