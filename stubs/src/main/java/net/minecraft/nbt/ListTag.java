// Stand-in for Minecraft 1.20.1's net.minecraft.nbt.ListTag (plain replacement; the real game can't be had here).
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ListTag extends CollectionTag<Tag> {
    private final List<Tag> list;
    private byte type;

    public ListTag() {
        this(new ArrayList<>(), (byte) 0);
    }

    ListTag(List<Tag> list, byte type) {
        this.list = list;
        this.type = type;
    }

    /** The type number of the elements (0 while empty and untyped). */
    public int m_7264_() {
        return type;
    }

    private boolean accepts(Tag tag) {
        if (tag.m_7060_() == 0) return false;
        if (type == 0) {
            type = tag.m_7060_();
            return true;
        }
        return type == tag.m_7060_();
    }

    /** getCompound */
    public CompoundTag m_128728_(int index) {
        if (index >= 0 && index < list.size() && list.get(index) instanceof CompoundTag tag) return tag;
        return new CompoundTag();
    }

    /** getString */
    public String m_128778_(int index) {
        if (index >= 0 && index < list.size()) {
            Tag tag = list.get(index);
            return tag.m_7060_() == 8 ? tag.m_7916_() : tag.toString();
        }
        return "";
    }

    /** getInt: 0 when the element is missing or not an int */
    public int m_128763_(int index) {
        return index >= 0 && index < list.size() && list.get(index) instanceof IntTag tag ? tag.m_7740_().intValue() : 0;
    }

    /** getDouble / getFloat: 0 when the element is missing or not of that type */
    public double m_128772_(int index) {
        return index >= 0 && index < list.size() && list.get(index) instanceof DoubleTag tag
                ? tag.m_7740_().doubleValue() : 0.0D;
    }

    public float m_128775_(int index) {
        return index >= 0 && index < list.size() && list.get(index) instanceof FloatTag tag
                ? tag.m_7740_().floatValue() : 0.0F;
    }

    @Override
    public Tag get(int index) {
        return list.get(index);
    }

    @Override
    public Tag set(int index, Tag tag) {
        Tag old = list.get(index);
        if (!accepts(tag)) throw new UnsupportedOperationException("Trying to add tag of type " + tag.m_7060_()
                + " to list of " + type);
        list.set(index, tag);
        return old;
    }

    @Override
    public void add(int index, Tag tag) {
        if (!accepts(tag)) throw new UnsupportedOperationException("Trying to add tag of type " + tag.m_7060_()
                + " to list of " + type);
        list.add(index, tag);
    }

    @Override
    public Tag remove(int index) {
        Tag old = list.remove(index);
        if (list.isEmpty()) type = 0;
        return old;
    }

    @Override
    public int size() {
        return list.size();
    }

    @Override
    public void clear() {
        list.clear();
        type = 0;
    }

    @Override
    public byte m_7060_() {
        return 9;
    }

    @Override
    public ListTag m_6426_() {
        List<Tag> copy = new ArrayList<>(list.size());
        for (Tag tag : list) copy.add(tag.m_6426_());
        return new ListTag(copy, type);
    }

    @Override
    public String m_7916_() {
        return toString();
    }

    @Override
    public void m_6434_(DataOutput output) throws IOException {
        output.writeByte(list.isEmpty() ? 0 : type);
        output.writeInt(list.size());
        for (Tag tag : list) tag.m_6434_(output);
    }

    @Override
    public boolean equals(Object other) {
        return this == other || other instanceof ListTag tag && tag.list.equals(list);
    }

    @Override
    public int hashCode() {
        return list.hashCode();
    }

    @Override
    public String toString() {
        // Joins elements with a comma and a space, as List.toString does; the game's text form has
        // no space, e.g. [1,2].
        return list.toString();
    }
}
