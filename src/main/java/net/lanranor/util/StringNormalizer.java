package net.lanranor.util;

import java.text.Normalizer;
import java.util.Locale;

public class StringNormalizer {

    /**
     * Removes accents and lower-cases, e.g. "Ânia" gives "ania", so that searches ignore both.
     */
    public static String normalize(String text) {
        // NFD splits accents off as separate marks for \p{M} to strip; Locale.ROOT keeps
        // lower-casing the same on every device locale.
        return Normalizer.normalize(text, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT);
    }
}
