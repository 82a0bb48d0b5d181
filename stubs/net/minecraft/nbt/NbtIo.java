// Stand-in for Minecraft 1.21.1 (the game): only what the raj mod calls, with plain behaviour.
package net.minecraft.nbt;

import java.io.*;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/** Binary NBT (type byte, name, payload; big-endian), gzip'd for the "compressed" forms. */
public class NbtIo {
    public static CompoundTag readCompressed(Path path, NbtAccounter accounter) throws IOException {
        try (InputStream in = Files.newInputStream(path)) { return readCompressed(in, accounter); }
    }

    public static CompoundTag readCompressed(InputStream in, NbtAccounter accounter) throws IOException {
        return read(new DataInputStream(new BufferedInputStream(new GZIPInputStream(in))), accounter);
    }

    public static void writeCompressed(CompoundTag tag, Path path) throws IOException {
        // Missing parent folders are created here; the game's method opens the file for
        // synchronous writes and does not create them.
        Files.createDirectories(path.toAbsolutePath().getParent());
        try (OutputStream out = Files.newOutputStream(path)) { writeCompressed(tag, out); }
    }

    public static void writeCompressed(CompoundTag tag, OutputStream out) throws IOException {
        var data = new DataOutputStream(new BufferedOutputStream(new GZIPOutputStream(out)));
        write(tag, data);
        data.close();
    }

    /**
     * The accounter is ignored, so no bytes are counted; this matches the game only for the
     * unlimited quota offered here.
     */
    public static CompoundTag read(DataInput in, NbtAccounter accounter) throws IOException {
        byte type = in.readByte();
        if (type != Tag.TAG_COMPOUND) throw new IOException("Root tag must be a named compound tag");
        readString(in);
        return (CompoundTag) readPayload(in, type, 0);
    }

    public static void write(CompoundTag tag, DataOutput out) throws IOException {
        out.writeByte(Tag.TAG_COMPOUND);
        writeString(out, "");
        tag.write(out);
    }

    private static Tag readPayload(DataInput in, byte type, int depth) throws IOException {
        if (depth > 512) throw new IOException("Tried to read NBT tag with too high complexity, depth > 512");
        switch (type) {
            case Tag.TAG_BYTE: return new NumericTag(type, in.readByte());
            case Tag.TAG_SHORT: return new NumericTag(type, in.readShort());
            case Tag.TAG_INT: return new NumericTag(type, in.readInt());
            case Tag.TAG_LONG: return new NumericTag(type, in.readLong());
            case Tag.TAG_FLOAT: return new NumericTag(type, in.readFloat());
            case Tag.TAG_DOUBLE: return new NumericTag(type, in.readDouble());
            case Tag.TAG_STRING: return StringTag.valueOf(readString(in));
            case Tag.TAG_LIST: {
                byte element = in.readByte();
                int size = in.readInt();
                var list = new ListTag();
                for (int i = 0; i < size; i++) list.add(readPayload(in, element, depth + 1));
                return list;
            }
            case Tag.TAG_COMPOUND: {
                var compound = new CompoundTag();
                for (byte t; (t = in.readByte()) != Tag.TAG_END; ) {
                    String key = readString(in);
                    compound.put(key, readPayload(in, t, depth + 1));
                }
                return compound;
            }
            case Tag.TAG_INT_ARRAY: {
                int[] values = new int[in.readInt()];
                for (int i = 0; i < values.length; i++) values[i] = in.readInt();
                return new IntArrayTag(values);
            }
            // Byte-array and long-array tags, which the game reads, end here with this exception.
            default: throw new IOException("Unknown NBT tag type " + type);
        }
    }

    /** Modified UTF-8 with a two-byte length, as the game writes it: a string over 65535 bytes is refused. */
    static void writeString(DataOutput out, String value) throws IOException {
        out.writeUTF(value);
    }

    private static String readString(DataInput in) throws IOException {
        return in.readUTF();
    }
}
