// Stand-in for Minecraft 1.21.1 (the game): only what the raj mod calls, with plain behaviour.
package net.minecraft.core;

public class NonNullList<E> extends java.util.AbstractList<E> {
    public E get(int i) { return null; }
    public int size() { return 0; }
}
