// Stand-in for Minecraft 1.21.1 (the game): only what the raj mod calls, with plain behaviour.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

/** A list of tags of one type. */
public class ListTag extends AbstractList<Tag> implements Tag {
    private final List<Tag> list = new ArrayList<>();
    private byte type = TAG_END;

    @Override public byte getId() { return TAG_LIST; }
    public int getElementType() { return type; }
    @Override public int size() { return list.size(); }
    @Override public Tag get(int index) { return list.get(index); }

    @Override public Tag set(int index, Tag tag) { check(tag); return list.set(index, tag); }
    @Override public void add(int index, Tag tag) { check(tag); list.add(index, tag); }
    @Override public Tag remove(int index) { Tag old = list.remove(index); if (list.isEmpty()) type = TAG_END; return old; }

    /**
     * An end tag is taken as an element here; the game refuses it with the same exception as a
     * type mismatch.
     */
    private void check(Tag tag) {
        if (type != TAG_END && tag.getId() != type && !list.isEmpty()) throw new UnsupportedOperationException("Trying to add tag of type " + tag.getId() + " to list of " + type);
        type = tag.getId();
    }

    /**
     * A tag of another type gives "" here; the game gives that tag's text form instead.
     */
    public String getString(int index) { return index >= 0 && index < size() && get(index) instanceof StringTag s ? s.getAsString() : ""; }
    public CompoundTag getCompound(int index) { return index >= 0 && index < size() && get(index) instanceof CompoundTag c ? c : new CompoundTag(); }

    @Override public int sizeInBytes() { int size = 37 + 4 * list.size(); for (Tag tag : list) size += tag.sizeInBytes(); return size; }

    @Override public void write(DataOutput out) throws IOException {
        out.writeByte(list.isEmpty() ? TAG_END : type);
        out.writeInt(list.size());
        for (Tag tag : list) tag.write(out);
    }

    @Override public String toString() {
        var out = new StringBuilder("[");
        for (int i = 0; i < list.size(); i++) out.append(i == 0 ? "" : ",").append(list.get(i));
        return out.append(']').toString();
    }
}
