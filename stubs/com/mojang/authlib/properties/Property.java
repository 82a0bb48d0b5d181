// Stand-in for a Mojang library that no registry serves: only what the raj mod calls, with plain behaviour.
package com.mojang.authlib.properties;

public record Property(String name, String value) {
}
