// Stand-in for Minecraft 1.20.1's net.minecraft.world.item.armortrim.ArmorTrim (plain replacement; the real game can't be had here).
package net.minecraft.world.item.armortrim;

import java.util.Optional;

import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ItemStack;

/** An armour trim (material and pattern), kept in a stack's tag under "Trim". */
public class ArmorTrim {
    public static final String f_265982_ = "Trim";

    private final Holder<TrimMaterial> material;
    private final Holder<TrimPattern> pattern;

    public ArmorTrim(Holder<TrimMaterial> material, Holder<TrimPattern> pattern) {
        this.material = material;
        this.pattern = pattern;
    }

    public Holder<TrimMaterial> m_266429_() {
        return this.material;
    }

    public Holder<TrimPattern> m_266210_() {
        return this.pattern;
    }

    /** setTrim: writes the trim into an armour stack's tag; false for what is not armour. */
    public static boolean m_266570_(RegistryAccess registryAccess, ItemStack stack, ArmorTrim trim) {
        // Armour is recognised here by its class, while the game tests the trimmable-armour item
        // tag. The game also encodes the trim through a codec built on the registry access, which
        // this stub ignores.
        if (!(stack.m_41720_() instanceof ArmorItem)) {
            return false;
        }
        CompoundTag tag = new CompoundTag();
        tag.m_128359_("material", trim.material.m_203543_().map(k -> k.m_135782_().toString()).orElse(""));
        tag.m_128359_("pattern", trim.pattern.m_203543_().map(k -> k.m_135782_().toString()).orElse(""));
        stack.m_41784_().m_128365_(f_265982_, tag);
        return true;
    }

    /** getTrim: the trim a stack carries, looked up in the registry access. */
    public static Optional<ArmorTrim> m_266285_(RegistryAccess registryAccess, ItemStack stack) {
        CompoundTag tag = stack.m_41737_(f_265982_);
        if (!(stack.m_41720_() instanceof ArmorItem) || tag == null) {
            return Optional.empty();
        }
        ResourceLocation materialId = ResourceLocation.m_135820_(tag.m_128461_("material"));
        ResourceLocation patternId = ResourceLocation.m_135820_(tag.m_128461_("pattern"));
        if (materialId == null || patternId == null) {
            return Optional.empty();
        }
        Optional<Holder.Reference<TrimMaterial>> material = registryAccess.m_6632_(Registries.f_266076_)
                .flatMap(r -> r.m_203636_(ResourceKey.m_135785_(Registries.f_266076_, materialId)));
        Optional<Holder.Reference<TrimPattern>> pattern = registryAccess.m_6632_(Registries.f_266063_)
                .flatMap(r -> r.m_203636_(ResourceKey.m_135785_(Registries.f_266063_, patternId)));
        if (material.isEmpty() || pattern.isEmpty()) {
            return Optional.empty();
        }
        return Optional.of(new ArmorTrim(material.get(), pattern.get()));
    }
}
