// Stand-in for Minecraft 1.20.1's net.minecraft.world.inventory.InventoryMenu (plain replacement; the real game can't be had here).
package net.minecraft.world.inventory;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Equipable;
import net.minecraft.world.item.ItemStack;

/** The player's own menu: crafting result and 2x2 grid, armour, the 36 inventory slots and the offhand. */
public class InventoryMenu extends AbstractContainerMenu {
    public static final ResourceLocation f_39692_ = new ResourceLocation("textures/atlas/blocks.png");
    public static final int f_150586_ = 0;
    public static final int f_150587_ = 1;
    public static final int f_150588_ = 5;
    public static final int f_150589_ = 9;
    public static final int f_150590_ = 36;
    public static final int f_150591_ = 45;
    private static final EquipmentSlot[] SLOT_IDS = {EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET};

    private final CraftingContainer craftSlots = new TransientCraftingContainer(this, 2, 2);
    private final ResultContainer resultSlots = new ResultContainer();
    public final boolean f_39697_;
    private final Player owner;

    public InventoryMenu(Inventory inventory, boolean active, Player owner) {
        super(null, 0);
        this.f_39697_ = active;
        this.owner = owner;
        this.m_38897_(new Slot(this.resultSlots, 0, 154, 28));
        for (int i = 0; i < 2; ++i) {
            for (int j = 0; j < 2; ++j) {
                this.m_38897_(new Slot(this.craftSlots, j + i * 2, 98 + j * 18, 18 + i * 18));
            }
        }
        for (int k = 0; k < 4; ++k) {
            EquipmentSlot equipmentSlot = SLOT_IDS[k];
            this.m_38897_(new Slot(inventory, 39 - k, 8, 8 + k * 18) {
                @Override
                public int m_6641_() {
                    return 1;
                }

                @Override
                public boolean m_5857_(ItemStack stack) {
                    return stack.m_41720_() instanceof Equipable equipable && equipable.m_40402_() == equipmentSlot;
                }
            });
        }
        for (int l = 0; l < 3; ++l) {
            for (int j1 = 0; j1 < 9; ++j1) {
                this.m_38897_(new Slot(inventory, j1 + (l + 1) * 9, 8 + j1 * 18, 84 + l * 18));
            }
        }
        for (int i1 = 0; i1 < 9; ++i1) {
            this.m_38897_(new Slot(inventory, i1, 8 + i1 * 18, 142));
        }
        this.m_38897_(new Slot(inventory, 40, 77, 62));
    }

    public CraftingContainer m_39730_() {
        return this.craftSlots;
    }

    @Override
    public boolean m_6875_(Player player) {
        return true;
    }

    @Override
    public ItemStack m_7648_(Player player, int index) {
        Slot slot = this.f_38839_.get(index);
        if (!slot.m_6657_()) {
            return ItemStack.f_41583_;
        }
        ItemStack stack = slot.m_7993_();
        ItemStack copy = stack.m_41777_();
        // Simpler than vanilla: the crafting result is moved forward rather than from the end and
        // without onQuickCraft, armour and offhand items are never routed to their own slots, and
        // there is no onTake call or empty return when nothing moved.
        if (index < 9) {
            if (!this.m_38903_(stack, 9, 45, false)) {
                return ItemStack.f_41583_;
            }
        } else if (index < 36) {
            if (!this.m_38903_(stack, 36, 45, false)) {
                return ItemStack.f_41583_;
            }
        } else if (index < 45) {
            if (!this.m_38903_(stack, 9, 36, false)) {
                return ItemStack.f_41583_;
            }
        } else if (!this.m_38903_(stack, 9, 45, false)) {
            return ItemStack.f_41583_;
        }
        if (stack.m_41619_()) {
            slot.m_5852_(ItemStack.f_41583_);
        } else {
            slot.m_6654_();
        }
        return copy;
    }

    @Override
    public void m_6877_(Player player) {
        // Vanilla also empties the result slot and hands back the grid only on the server side;
        // this stub leaves the result and returns the grid on either side.
        super.m_6877_(player);
        for (int i = 0; i < this.craftSlots.m_6643_(); ++i) {
            ItemStack stack = this.craftSlots.m_8016_(i);
            if (!stack.m_41619_() && !player.m_150109_().m_36054_(stack)) {
                player.m_36176_(stack, false);
            }
        }
    }
}
