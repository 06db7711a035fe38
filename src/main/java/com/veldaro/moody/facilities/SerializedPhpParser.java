package com.veldaro.moody.facilities;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;

/**
 * Reads the text of PHP serialize() into Java values: N is null; b, i and d become the String of
 * their value; s becomes a String (its length counts UTF-8 bytes, as PHP counts them); an array
 * becomes a HashMap whose integer keys are Integer and other keys String. Malformed input throws
 * IllegalArgumentException (or another RuntimeException).
 */
public class SerializedPhpParser {

    private final byte[] input;
    private int pos;

    public SerializedPhpParser(String input) {
        this.input = input.getBytes(StandardCharsets.UTF_8);
    }

    public Object parse() {
        pos = 0;
        return value();
    }

    private Object value() {
        char type = peek();
        switch (type) {
            case 'N':
                expect('N');
                expect(';');
                return null;
            case 'b':
            case 'i':
            case 'd': {
                expect(type);
                expect(':');
                String text = until(';');
                if (type == 'b' && !text.equals("0") && !text.equals("1")) throw error();
                if (type == 'i') Long.parseLong(text);
                if (type == 'd') Double.parseDouble(text);
                return text;
            }
            case 's':
                return string();
            case 'a': {
                expect('a');
                expect(':');
                int count = Integer.parseInt(until(':'));
                expect('{');
                HashMap<Object, Object> map = new HashMap<Object, Object>();
                for (int n = 0; n < count; n++) {
                    Object key;
                    if (peek() == 'i') {
                        expect('i');
                        expect(':');
                        key = Integer.valueOf(until(';'));
                    } else if (peek() == 's') {
                        key = string();
                    } else {
                        throw error();
                    }
                    map.put(key, value());
                }
                expect('}');
                return map;
            }
            default:
                throw error();
        }
    }

    /** s:LENGTH:"TEXT"; where LENGTH is the byte count of TEXT in UTF-8. */
    private String string() {
        expect('s');
        expect(':');
        int length = Integer.parseInt(until(':'));
        expect('"');
        if (length < 0 || pos + length > input.length) throw error();
        String text = new String(input, pos, length, StandardCharsets.UTF_8);
        pos += length;
        expect('"');
        expect(';');
        return text;
    }

    private char peek() {
        if (pos >= input.length) throw error();
        return (char) input[pos];
    }

    private void expect(char c) {
        if (peek() != c) throw error();
        pos++;
    }

    /** Text up to the next c, which is consumed. */
    private String until(char c) {
        for (int end = pos; end < input.length; end++) {
            if (input[end] == c) {
                String text = new String(input, pos, end - pos, StandardCharsets.UTF_8);
                pos = end + 1;
                return text;
            }
        }
        throw error();
    }

    private IllegalArgumentException error() {
        return new IllegalArgumentException("Malformed serialized PHP at byte " + pos);
    }
}
