// Stand-in for Minecraft 1.21.1 (the game): only what the raj mod calls, with plain behaviour.
package net.minecraft.client.gui.components.events;

/** Something on a screen that takes input (here: buttons the text client can press). */
public interface GuiEventListener {
}
