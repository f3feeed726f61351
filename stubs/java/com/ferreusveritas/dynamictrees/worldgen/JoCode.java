// Stand-in for Dynamic Trees' JoCode: one tree shape code from a jo_codes file, with the radius it was written for.
package com.ferreusveritas.dynamictrees.worldgen;

public record JoCode(int radius, String code) {
    private static final String ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

    // Reads "radius:code" (or a bare code); null for lines that are no code.
    public static JoCode parse(String line) {
        String text = line.strip();
        if (text.isEmpty() || text.startsWith("//") || text.startsWith("#")) {
            return null;
        }
        int radius = 0;
        int colon = text.indexOf(':');
        if (colon >= 0) {
            try {
                radius = Integer.parseInt(text.substring(0, colon).strip());
            } catch (NumberFormatException notARadius) {
                return null;
            }
            text = text.substring(colon + 1).strip();
        }
        if (text.isEmpty() || !text.chars().allMatch(c -> ALPHABET.indexOf(c) >= 0)) {
            return null;
        }
        return new JoCode(radius, text);
    }
}
