// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.ai.attributes.AttributeMap (plain replacement; the real game can't be had here).
package net.minecraft.world.entity.ai.attributes;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.Nullable;

import com.google.common.collect.Multimap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;

public class AttributeMap {
    private final Map<Attribute, AttributeInstance> attributes = new LinkedHashMap<>();
    private final AttributeSupplier supplier;

    public AttributeMap(AttributeSupplier supplier) {
        this.supplier = supplier;
    }

    @Nullable
    public AttributeInstance m_22146_(Attribute attribute) {
        // The no-op callback means no changed or syncable attributes are tracked, unlike the
        // game's map, which records them for sending to clients.
        return this.attributes.computeIfAbsent(attribute, key -> this.supplier.m_22250_(instance -> { }, key));
    }

    public boolean m_22171_(Attribute attribute) {
        return this.attributes.get(attribute) != null || this.supplier.m_22258_(attribute);
    }

    public double m_22181_(Attribute attribute) {
        AttributeInstance instance = this.attributes.get(attribute);
        return instance != null ? instance.m_22135_() : this.supplier.m_22245_(attribute);
    }

    public double m_22185_(Attribute attribute) {
        AttributeInstance instance = this.attributes.get(attribute);
        return instance != null ? instance.m_22115_() : this.supplier.m_22253_(attribute);
    }

    public void m_22161_(Multimap<Attribute, AttributeModifier> modifiers) {
        modifiers.asMap().forEach((attribute, list) -> {
            AttributeInstance instance = this.attributes.get(attribute);
            if (instance != null) {
                list.forEach(instance::m_22130_);
            }
        });
    }

    public void m_22178_(Multimap<Attribute, AttributeModifier> modifiers) {
        modifiers.forEach((attribute, modifier) -> {
            AttributeInstance instance = this.m_22146_(attribute);
            if (instance != null) {
                instance.m_22120_(modifier.m_22209_());
                instance.m_22125_(modifier);
            }
        });
    }

    public ListTag m_22180_() {
        ListTag list = new ListTag();
        for (Map.Entry<Attribute, AttributeInstance> entry : this.attributes.entrySet()) {
            CompoundTag tag = entry.getValue().m_22136_();
            // Name is the description id here, whereas the game saves the attribute's registry
            // key.
            tag.m_128359_("Name", entry.getKey().m_22087_());
            list.add(tag);
        }
        return list;
    }

    public void m_22168_(ListTag list) {
        for (int i = 0; i < list.size(); i++) {
            CompoundTag tag = list.m_128728_(i);
            // Matched against known attributes by description id, whereas the game looks the name
            // up in the attribute registry and logs unknown names.
            String name = tag.m_128461_("Name");
            java.util.Set<Attribute> known = new java.util.LinkedHashSet<>(this.supplier.attributes());
            known.addAll(this.attributes.keySet());
            for (Attribute attribute : known) {
                if (attribute.m_22087_().equals(name)) {
                    AttributeInstance instance = this.m_22146_(attribute);
                    if (instance != null) {
                        instance.m_22113_(tag);
                    }
                }
            }
        }
    }
}
