// Stand-in for NeoForge 21.1 / FML (the loader): only what the raj mod calls, with plain behaviour.
package net.neoforged.api.distmarker;

public enum Dist {
    CLIENT, DEDICATED_SERVER
}
