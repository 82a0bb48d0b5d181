/*
 * Builds and recognises game profiles for the autonomous actor, named "Raj" and tagged with a
 * "raj_actor" property whose value is "1".
 */
package com.telmevan.raj;

import com.mojang.authlib.GameProfile;
import com.mojang.authlib.properties.Property;

import java.util.UUID;

/** Presents the autonomous player with an explicitly synthetic identity. */
public final class ActorIdentity {
    private ActorIdentity() {}

    public static GameProfile profile(UUID uuid) {
        var profile = new GameProfile(uuid, "Raj");
        profile.getProperties().put("raj_actor", new Property("raj_actor", "1"));
        return profile;
    }

    /**
     * Uses exactly the same test as `isRaj`.
     */
    public static boolean blankFace(GameProfile profile) {
        return isRaj(profile);
    }

    public static boolean isRaj(GameProfile profile) {
        // A null profile is never Raj. Any "raj_actor" property with value "1" is enough to match.
        return profile != null && profile.getProperties().get("raj_actor").stream()
                .anyMatch(property -> property.value().equals("1"));
    }
}
