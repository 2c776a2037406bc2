// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.ai.attributes.AttributeSupplier (plain replacement; the real game can't be had here).
package net.minecraft.world.entity.ai.attributes;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;

import javax.annotation.Nullable;

public class AttributeSupplier {
    private final Map<Attribute, AttributeInstance> instances;

    public AttributeSupplier(Map<Attribute, AttributeInstance> instances) {
        this.instances = Map.copyOf(instances);
    }

    private AttributeInstance getAttributeInstance(Attribute attribute) {
        AttributeInstance instance = this.instances.get(attribute);
        if (instance == null) {
            // The message names the description id, whereas the game's names the registry key.
            throw new IllegalArgumentException("Can't find attribute " + attribute.m_22087_());
        }
        return instance;
    }

    public double m_22245_(Attribute attribute) {
        return this.getAttributeInstance(attribute).m_22135_();
    }

    public double m_22253_(Attribute attribute) {
        return this.getAttributeInstance(attribute).m_22115_();
    }

    @Nullable
    public AttributeInstance m_22250_(Consumer<AttributeInstance> onDirty, Attribute attribute) {
        AttributeInstance template = this.instances.get(attribute);
        if (template == null) {
            return null;
        }
        AttributeInstance instance = new AttributeInstance(attribute, onDirty);
        instance.m_22102_(template);
        return instance;
    }

    java.util.Set<Attribute> attributes() {
        return this.instances.keySet();
    }

    public boolean m_22258_(Attribute attribute) {
        return this.instances.containsKey(attribute);
    }

    public static Builder m_22244_() {
        return new Builder();
    }

    public static class Builder {
        private final Map<Attribute, AttributeInstance> builder = new LinkedHashMap<>();
        private boolean instanceFrozen;

        public Builder() {
        }

        public Builder(AttributeSupplier from) {
            this.builder.putAll(from.instances);
        }

        private AttributeInstance create(Attribute attribute) {
            AttributeInstance instance = new AttributeInstance(attribute, changed -> {
                if (this.instanceFrozen) {
                    throw new UnsupportedOperationException("Tried to change value for default attribute instance: " + attribute.m_22087_());
                }
            });
            this.builder.put(attribute, instance);
            return instance;
        }

        public Builder m_22266_(Attribute attribute) {
            this.create(attribute);
            return this;
        }

        public Builder m_22268_(Attribute attribute, double value) {
            this.create(attribute).m_22100_(value);
            return this;
        }

        public AttributeSupplier m_22265_() {
            this.instanceFrozen = true;
            return new AttributeSupplier(this.builder);
        }
    }
}
