// Stand-in for Minecraft 1.20.1's net.minecraft.nbt.NbtIo (plain replacement; the real game can't be had here).
package net.minecraft.nbt;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public final class NbtIo {
    private NbtIo() {
    }

    /** write: a named root compound in the binary NBT format */
    public static void m_128941_(CompoundTag tag, DataOutput output) throws IOException {
        output.writeByte(tag.m_7060_());
        output.writeUTF("");
        tag.m_6434_(output);
    }

    /** read: the root compound written by m_128941_ */
    public static CompoundTag m_128928_(DataInput input) throws IOException {
        byte type = input.readByte();
        // An end byte as root gives an empty compound here, where the game throws IOException
        // because the root is not a compound.
        if (type == 0) return new CompoundTag();
        input.readUTF();
        if (!(readPayload(input, type, 0) instanceof CompoundTag tag)) {
            throw new IOException("Root tag must be a compound");
        }
        return tag;
    }

    private static Tag readPayload(DataInput input, byte type, int depth) throws IOException {
        if (depth > 512) throw new IOException("Tried to read NBT tag with too high complexity, depth > 512");
        switch (type) {
            case 0: return EndTag.f_128534_;
            case 1: return ByteTag.m_128266_(input.readByte());
            case 2: return ShortTag.m_129258_(input.readShort());
            case 3: return IntTag.m_128679_(input.readInt());
            case 4: return LongTag.m_128882_(input.readLong());
            case 5: return FloatTag.m_128566_(input.readFloat());
            case 6: return DoubleTag.m_128500_(input.readDouble());
            case 7: {
                byte[] data = new byte[input.readInt()];
                input.readFully(data);
                return new ByteArrayTag(data);
            }
            case 8: return StringTag.m_129297_(input.readUTF());
            case 9: {
                byte elementType = input.readByte();
                int size = input.readInt();
                ListTag list = new ListTag();
                for (int i = 0; i < size; i++) list.add(readPayload(input, elementType, depth + 1));
                return list;
            }
            case 10: {
                CompoundTag compound = new CompoundTag();
                byte entryType;
                while ((entryType = input.readByte()) != 0) {
                    String key = input.readUTF();
                    compound.m_128365_(key, readPayload(input, entryType, depth + 1));
                }
                return compound;
            }
            case 11: {
                int[] data = new int[input.readInt()];
                for (int i = 0; i < data.length; i++) data[i] = input.readInt();
                return new IntArrayTag(data);
            }
            case 12: {
                long[] data = new long[input.readInt()];
                for (int i = 0; i < data.length; i++) data[i] = input.readLong();
                return new LongArrayTag(data);
            }
            default: throw new IOException("Unknown tag type " + type);
        }
    }
}
