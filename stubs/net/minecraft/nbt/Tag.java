// Stand-in for Minecraft 1.21.1 (the game): only what the raj mod calls, with plain behaviour.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

/** A value of the NBT tree. toString() prints SNBT that TagParser reads back. */
public interface Tag {
    byte TAG_END = 0, TAG_BYTE = 1, TAG_SHORT = 2, TAG_INT = 3, TAG_LONG = 4, TAG_FLOAT = 5, TAG_DOUBLE = 6, TAG_STRING = 8, TAG_LIST = 9, TAG_COMPOUND = 10, TAG_INT_ARRAY = 11;

    byte getId();

    int sizeInBytes();

    /** The payload only (the type byte and name are written by the container). */
    void write(DataOutput out) throws IOException;
}
