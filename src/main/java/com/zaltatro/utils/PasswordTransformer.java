/*
 * Converts text between Latin and Cyrillic characters that share a key on the standard Russian
 * keyboard layout, so text typed in the wrong layout can be turned into its counterpart. transform
 * builds a two-way character table. It looks up each character as is, then in lower case, and
 * copies any unmapped character unchanged. Any failure is reported through Helper, and the input
 * is returned as it was.
 */
package com.zaltatro.utils;

import com.zaltatro.app.Helper;

import java.util.HashMap;

public abstract class PasswordTransformer {
    /**
     * The output always has the same length as str, because each input character appends exactly
     * one character. The table is rebuilt on every call and keeps no state between calls.
     */
    public static String transform(String str) {
        try {
            HashMap<Character, Character> hashMap = new HashMap<>();
            hashMap.put('q', 'й');
            hashMap.put('w', 'ц');
            hashMap.put('e', 'у');
            hashMap.put('r', 'к');
            hashMap.put('t', 'е');
            hashMap.put('y', 'н');
            hashMap.put('u', 'г');
            hashMap.put('i', 'ш');
            hashMap.put('o', 'щ');
            hashMap.put('p', 'з');
            hashMap.put('[', 'х');
            hashMap.put(']', 'ъ');

            hashMap.put('a', 'ф');
            hashMap.put('s', 'ы');
            hashMap.put('d', 'в');
            hashMap.put('f', 'а');
            hashMap.put('g', 'п');
            hashMap.put('h', 'р');
            hashMap.put('j', 'о');
            hashMap.put('k', 'л');
            hashMap.put('l', 'д');
            hashMap.put(';', 'ж');
            hashMap.put('\'', 'э');

            hashMap.put('z', 'я');
            hashMap.put('x', 'ч');
            hashMap.put('c', 'с');
            hashMap.put('v', 'м');
            hashMap.put('b', 'и');
            hashMap.put('n', 'т');
            hashMap.put('m', 'ь');
            hashMap.put(',', 'б');
            hashMap.put('.', 'ю');
            hashMap.put('/', '.');

            // Not every pair round-trips: '/' becomes '.' yet '.' becomes 'ю', and '$' becomes ';'
            // while ';' becomes 'ж'.
            hashMap.put('@', '\"');
            hashMap.put('#', '№');
            hashMap.put('$', ';');
            hashMap.put('^', ':');
            hashMap.put('&', '?');
            hashMap.put('|', '/');

            // This is the reverse half. None of these keys appear in the Latin half, so no later
            // put overwrites an earlier entry.
            hashMap.put('й', 'q');
            hashMap.put('ц', 'w');
            hashMap.put('у', 'e');
            hashMap.put('к', 'r');
            hashMap.put('е', 't');
            hashMap.put('н', 'y');
            hashMap.put('г', 'u');
            hashMap.put('ш', 'i');
            hashMap.put('щ', 'o');
            hashMap.put('з', 'p');
            hashMap.put('х', '[');
            hashMap.put('ъ', ']');

            hashMap.put('ф', 'a');
            hashMap.put('ы', 's');
            hashMap.put('в', 'd');
            hashMap.put('а', 'f');
            hashMap.put('п', 'g');
            hashMap.put('р', 'h');
            hashMap.put('о', 'j');
            hashMap.put('л', 'k');
            hashMap.put('д', 'l');
            hashMap.put('ж', ';');
            hashMap.put('э', '\'');

            hashMap.put('я', 'z');
            hashMap.put('ч', 'x');
            hashMap.put('с', 'c');
            hashMap.put('м', 'v');
            hashMap.put('и', 'b');
            hashMap.put('т', 'n');
            hashMap.put('ь', 'm');
            hashMap.put('б', ',');
            hashMap.put('ю', '.');

            hashMap.put('"', '@');
            hashMap.put('№', '#');
            hashMap.put(':', '^');
            hashMap.put('?', '&');

            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < str.length(); i++) {
                char c = str.charAt(i);
                // The exact match comes first, so lower-case letters and symbols map directly.
                Character tranformed = hashMap.get(c);
                if (tranformed == null) {
                    // Upper-case fallback: 'Q' misses, 'q' gives 'й', and that is raised to 'Й'.
                    // Digits and other unmapped characters stay as they are.
                    tranformed = hashMap.get(Character.toLowerCase(c));
                    if (tranformed != null)
                        tranformed = Character.toUpperCase(tranformed);
                }
                if (tranformed != null)
                    sb.append(tranformed);
                else
                    sb.append(c);
            }

            return sb.toString();
        } catch (Throwable ex) {
            // A null str also lands here, because str.length() throws, and the method then returns
            // null.
            ex.printStackTrace();
            Helper.reportError(ex);
        }
        return str;
    }
}
