/*
 * Turns text holding non-ASCII characters into unaccented Latin letters with ICU's Han-Latin
 * transliterator, then strips combining marks after NFD decomposition. The transliterator is built
 * once; if it can't be created or a call fails, latin returns its input unchanged.
 */
package bili.dongsz.howtogo.client;

import bili.dongsz.howtogo.HowToGo;

import com.ibm.icu.text.Transliterator;

import java.text.Normalizer;

final class Pinyin {

    private static final Transliterator HAN_LATIN = create();

    private Pinyin() {}

    static String latin(String text) {
        if (text == null || text.isEmpty() || HAN_LATIN == null) {
            return text;
        }
        // Pure ASCII text has nothing to transliterate and is returned as is.
        if (text.chars().allMatch(c -> c < 0x80)) {
            return text;
        }
        try {
            String pinyin = HAN_LATIN.transliterate(text);
            return Normalizer.normalize(pinyin, Normalizer.Form.NFD)
                    .replaceAll("\\p{M}+", "");
        } catch (RuntimeException | LinkageError e) {
            return text;
        }
    }

    private static Transliterator create() {
        try {
            return Transliterator.getInstance("Han-Latin");
        } catch (RuntimeException | LinkageError e) {
            HowToGo.LOGGER.warn("[HowToGo] pinyin transliteration is unavailable; world directories will keep using underscores for Chinese names: {}",
                    e.toString());
            return null;
        }
    }
}
