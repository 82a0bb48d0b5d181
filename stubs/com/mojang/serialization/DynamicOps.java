// Stand-in for a Mojang library that no registry serves: only what the raj mod calls, with plain behaviour.
package com.mojang.serialization;

import com.google.gson.JsonElement;

/** A target format. The stand-in codecs write JSON, which each format converts to its own form. */
public interface DynamicOps<T> {
    T fromJson(JsonElement json);
}
