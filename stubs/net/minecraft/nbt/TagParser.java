// Stand-in for Minecraft 1.21.1 (the game): only what the raj mod calls, with plain behaviour.
package net.minecraft.nbt;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.regex.Pattern;

/** Reads the SNBT that Tag.toString() prints: {k:v,...}, [a,b], "text" or 'text', 1b 2s 3 4L 5.0f 6.0d, true/false, bare words. */
public class TagParser {
    private static final Pattern INTEGER = Pattern.compile("[-+]?(?:0|[1-9][0-9]*)([bBsSlL]?)");
    private static final Pattern DECIMAL = Pattern.compile("[-+]?(?:[0-9]+[.]?|[0-9]*[.][0-9]+)(?:e[-+]?[0-9]+)?([fFdD]?)", Pattern.CASE_INSENSITIVE);
    private final String text;
    private int cursor;

    private TagParser(String text) { this.text = text; }

    public static CompoundTag parseTag(String text) throws CommandSyntaxException {
        var parser = new TagParser(text);
        parser.skip();
        if (!parser.peekIs('{')) throw parser.error("Expected '{'");
        CompoundTag tag = parser.compound();
        parser.skip();
        if (parser.cursor < text.length()) throw parser.error("Unexpected trailing data");
        return tag;
    }

    private CommandSyntaxException error(String message) { return new CommandSyntaxException(message, text, cursor); }
    private void skip() { while (cursor < text.length() && Character.isWhitespace(text.charAt(cursor))) cursor++; }
    private boolean peekIs(char c) { return cursor < text.length() && text.charAt(cursor) == c; }

    private void expect(char c) throws CommandSyntaxException {
        skip();
        if (!peekIs(c)) throw error("Expected '" + c + "'");
        cursor++;
    }

    private Tag value() throws CommandSyntaxException {
        skip();
        if (peekIs('{')) return compound();
        // Only int arrays are read here, while the game also reads byte arrays written [B; and
        // long arrays written [L;, which fail here as lists.
        if (text.startsWith("[I;", cursor)) return intArray();
        if (peekIs('[')) return list();
        if (peekIs('"') || peekIs('\'')) return StringTag.valueOf(quoted());
        String word = bare();
        if (word.isEmpty()) throw error("Expected value");
        var integer = INTEGER.matcher(word);
        var decimal = DECIMAL.matcher(word);
        try {
            if (integer.matches()) {
                String number = word.substring(0, word.length() - integer.group(1).length());
                return switch (integer.group(1).toLowerCase()) {
                    case "b" -> new NumericTag(Tag.TAG_BYTE, Byte.parseByte(number));
                    case "s" -> new NumericTag(Tag.TAG_SHORT, Short.parseShort(number));
                    case "l" -> new NumericTag(Tag.TAG_LONG, Long.parseLong(number));
                    default -> new NumericTag(Tag.TAG_INT, Integer.parseInt(number));
                };
            }
            if (decimal.matches()) {
                String number = word.substring(0, word.length() - decimal.group(1).length());
                return decimal.group(1).equalsIgnoreCase("f") ? new NumericTag(Tag.TAG_FLOAT, Float.parseFloat(number)) : new NumericTag(Tag.TAG_DOUBLE, Double.parseDouble(number));
            }
        } catch (NumberFormatException ignored) { }
        if (word.equals("true") || word.equals("false")) return new NumericTag(Tag.TAG_BYTE, (byte) (word.equals("true") ? 1 : 0));
        return StringTag.valueOf(word);
    }

    private CompoundTag compound() throws CommandSyntaxException {
        expect('{');
        var tag = new CompoundTag();
        skip();
        if (peekIs('}')) { cursor++; return tag; }
        while (true) {
            skip();
            String key = peekIs('"') || peekIs('\'') ? quoted() : bare();
            if (key.isEmpty()) throw error("Expected key");
            expect(':');
            tag.put(key, value());
            skip();
            if (!peekIs(',')) break;
            // Here a key must follow the comma, so {a:1,} fails, while the game accepts a trailing
            // comma before the closing brace, and before a closing bracket too.
            cursor++;
        }
        expect('}');
        return tag;
    }

    private ListTag list() throws CommandSyntaxException {
        expect('[');
        var list = new ListTag();
        skip();
        if (peekIs(']')) { cursor++; return list; }
        while (true) {
            Tag element = value();
            if (!list.isEmpty() && element.getId() != list.getElementType()) throw error("Can't insert " + element.getId() + " into list of " + list.getElementType());
            list.add(element);
            skip();
            if (!peekIs(',')) break;
            cursor++;
        }
        expect(']');
        return list;
    }

    private IntArrayTag intArray() throws CommandSyntaxException {
        cursor += 3;
        var values = new java.util.ArrayList<Integer>();
        skip();
        while (!peekIs(']')) {
            if (!(value() instanceof NumericTag n) || n.getId() != Tag.TAG_INT) throw error("Expected an int in an int array");
            values.add(n.getAsInt());
            skip();
            if (!peekIs(',')) break;
            cursor++;
        }
        expect(']');
        return new IntArrayTag(values.stream().mapToInt(Integer::intValue).toArray());
    }

    private String quoted() throws CommandSyntaxException {
        char quote = text.charAt(cursor++);
        var out = new StringBuilder();
        while (cursor < text.length()) {
            char c = text.charAt(cursor++);
            if (c == quote) return out.toString();
            // Any character after a backslash is kept as it is, while the game's reader allows
            // only an escaped quote or backslash and rejects other escapes.
            if (c == '\\') {
                if (cursor >= text.length()) break;
                c = text.charAt(cursor++);
            }
            out.append(c);
        }
        throw error("Unclosed quoted string");
    }

    private String bare() {
        int start = cursor;
        while (cursor < text.length()) {
            char c = text.charAt(cursor);
            // Character.isLetterOrDigit also admits non-ASCII letters and digits, while the game's
            // unquoted words allow only ASCII letters and digits and _ - . +.
            if (!(Character.isLetterOrDigit(c) || c == '_' || c == '-' || c == '.' || c == '+')) break;
            cursor++;
        }
        return text.substring(start, cursor);
    }
}
