/*
 * Checks a parsed JSON tree against a Java type by reflection, recursing through maps, collections
 * and object fields. It throws on nulls, wrong shapes, non-finite numbers or integers out of
 * range. Nesting deeper than 64, or more elements than the caller's budget, also fails.
 */
package com.telmevan.raj;

import com.google.gson.JsonElement;

import java.lang.reflect.Modifier;
import java.util.Collection;
import java.util.Map;

final class KnowledgeValidation {
  private KnowledgeValidation() {}

  /**
   * budget is a one-element array, so every recursive call spends from one shared counter at one
   * unit per element visited.
   */
  static void check(JsonElement element, java.lang.reflect.Type type, int depth, int[] budget) {
    if (depth > 64 || --budget[0] < 0) throw new IllegalArgumentException("Knowledge exceeds validation limits");
    if (element == null || element.isJsonNull()) throw new IllegalArgumentException("Missing nested knowledge value");
    Class<?> raw = type instanceof java.lang.reflect.ParameterizedType parameterized
        ? (Class<?>) parameterized.getRawType() : (Class<?>) type;
    if (Map.class.isAssignableFrom(raw)) {
      if (!element.isJsonObject()) throw new IllegalArgumentException("Expected a knowledge map");
      // Only map values are checked, using the second type argument; JSON keys are always strings.
      java.lang.reflect.Type value = ((java.lang.reflect.ParameterizedType) type).getActualTypeArguments()[1];
      element.getAsJsonObject().entrySet().forEach(entry -> check(entry.getValue(), value, depth + 1, budget));
    } else if (Collection.class.isAssignableFrom(raw)) {
      if (!element.isJsonArray()) throw new IllegalArgumentException("Expected a knowledge collection");
      java.lang.reflect.Type item = ((java.lang.reflect.ParameterizedType) type).getActualTypeArguments()[0];
      element.getAsJsonArray().forEach(value -> check(value, item, depth + 1, budget));
    } else if (raw == String.class || raw.isEnum()) {
      if (!element.isJsonPrimitive() || !element.getAsJsonPrimitive().isString())
        throw new IllegalArgumentException("Expected knowledge text");
    } else if (raw == boolean.class || raw == Boolean.class) {
      if (!element.isJsonPrimitive() || !element.getAsJsonPrimitive().isBoolean())
        throw new IllegalArgumentException("Expected a knowledge boolean");
    } else if (raw.isPrimitive() || Number.class.isAssignableFrom(raw)) {
      if (!element.isJsonPrimitive() || !element.getAsJsonPrimitive().isNumber()
          || !Double.isFinite(element.getAsDouble())) throw new IllegalArgumentException("Expected a finite knowledge number");
      // Example for an int field: 2.0 passes, while 2.5 or 3000000000 makes the exact conversion
      // throw ArithmeticException. Float and double fields need only be finite.
      var number = element.getAsBigDecimal();
      // The exact conversions throw when the value does not fit the target type.
      if (raw == int.class || raw == Integer.class) number.intValueExact();
      else if (raw == long.class || raw == Long.class) number.longValueExact();
      else if (raw == short.class || raw == Short.class) number.shortValueExact();
      else if (raw == byte.class || raw == Byte.class) number.byteValueExact();
    } else {
      if (!element.isJsonObject()) throw new IllegalArgumentException("Expected a knowledge object");
      // Only fields declared on raw itself are checked. An absent field passes, and an explicit
      // null fails only on a non-primitive field.
      for (var field : raw.getDeclaredFields()) {
        if (Modifier.isStatic(field.getModifiers()) || field.isSynthetic()) continue;
        JsonElement value = element.getAsJsonObject().get(field.getName());
        if (value != null && !value.isJsonNull()) check(value, field.getGenericType(), depth + 1, budget);
        else if (value != null && !field.getType().isPrimitive())
          throw new IllegalArgumentException("Null knowledge field: " + field.getName());
      }
    }
  }
}
