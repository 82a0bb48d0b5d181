// Stand-in for a Mojang library that no registry serves: only what the raj mod calls, with plain behaviour.
package com.mojang.serialization;

import com.google.gson.JsonElement;

/** Encodes values. A stand-in codec is given as the JSON form of a value; encodeStart converts it to the target format. */
@FunctionalInterface
public interface Codec<A> {
    JsonElement toJson(A value);

    default <T> DataResult<T> encodeStart(DynamicOps<T> ops, A input) {
        try {
            return DataResult.success(ops.fromJson(toJson(input)));
        } catch (RuntimeException e) {
            return DataResult.error(String.valueOf(e.getMessage()));
        }
    }
}
