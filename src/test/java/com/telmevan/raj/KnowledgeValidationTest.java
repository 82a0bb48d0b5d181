/*
 * Checks that KnowledgeValidation.check compares a parsed JSON tree with the fields of a target
 * class before it is read, refusing fractional whole numbers, list elements of the wrong type, and
 * content beyond the limit given as the last argument.
 */
package com.telmevan.raj;

import com.google.gson.JsonParser;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertThrows;

class KnowledgeValidationTest {
  static class Knowledge {
    /**
     * A whole-number field, so the value 3.5 is refused with ArithmeticException.
     */
    int generation;
    Map<String, List<String>> lessons;
  }

  @Test
  void damagedKnowledgeIsRefusedBeforeItIsRead() {
    assertDoesNotThrow(() -> KnowledgeValidation.check(
        JsonParser.parseString("{\"generation\":3,\"lessons\":{\"a\":[\"x\"]}}"), Knowledge.class, 0, new int[] {100}));
    assertThrows(ArithmeticException.class, () -> KnowledgeValidation.check(
        JsonParser.parseString("{\"generation\":3.5}"), Knowledge.class, 0, new int[] {100}));
    assertThrows(IllegalArgumentException.class, () -> KnowledgeValidation.check(
        JsonParser.parseString("{\"lessons\":{\"a\":[1]}}"), Knowledge.class, 0, new int[] {100}));
    // The same shape of lessons that passes with a limit of 100 is refused with a limit of 3.
    assertThrows(IllegalArgumentException.class, () -> KnowledgeValidation.check(
        JsonParser.parseString("{\"lessons\":{\"a\":[\"x\",\"y\"]}}"), Knowledge.class, 0, new int[] {3}));
  }
}
