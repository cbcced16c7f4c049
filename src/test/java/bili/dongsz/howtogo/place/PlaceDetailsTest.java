/*
 * Checks PlaceDetails.normalize, which cleans a description and a tag list. It turns every line
 * break into a newline, trims outer whitespace, and cuts descriptions to 512 code points and tags
 * to 8. It also drops blank tags and tags that repeat ignoring case, then keeps at most 16.
 * Lengths count code points, so SMILE, one code point in two chars, shows whether a pair gets
 * split.
 */
package bili.dongsz.howtogo.place;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class PlaceDetailsTest {

    private static final String SMILE = "\uD83D\uDE00";

    private static List<String> normalizedTags(String... tags) {
        return PlaceDetails.of("", List.of(tags), false).normalize().tags();
    }

    @Test
    void normalizeTurnsEveryLineBreakIntoNewlineTrimsAndCutsTheDescriptionTo512CodePoints() {
        PlaceDetails details = PlaceDetails.of("  \r\n first\r\nsecond\rthird \n\t", List.of(), false);
        assertEquals("first\nsecond\nthird", details.normalize().description());

        // The cut never splits a surrogate pair.
        String text = "a".repeat(511) + SMILE + SMILE;
        // 511 a's plus two SMILEs make 513 code points; the cut to 512 keeps the first SMILE whole
        // and drops the second.
        assertEquals("a".repeat(511) + SMILE, PlaceDetails.of(text, List.of(), false).normalize().description());
        // 512 SMILEs are 1024 chars but only 512 code points, so nothing is cut.
        String fits = SMILE.repeat(512);
        assertEquals(fits, PlaceDetails.of(fits, List.of(), false).normalize().description());
    }

    @Test
    void normalizeTrimsAndCutsTagsTo8CodePointsDropsBlankAndRepeatedOnesAndKeepsTheFirst16() {
        // "verylongtag" is cut to its first 8 code points and nine SMILEs to eight, while "" and "
        // " vanish.
        assertEquals(List.of("lobby", "verylong", SMILE.repeat(8)),
                normalizedTags(" lobby ", "", "  ", "verylongtag", SMILE.repeat(9)));

        // Repeats ignore case, also once cut; the first spelling stays.
        assertEquals(List.of("Lobby", "shop", "abcdefgh"),
                normalizedTags("Lobby", "lobby", " LOBBY ", "shop", "abcdefgh1", "ABCDEFGH2"));

        List<String> tags = new ArrayList<>();
        List<String> expected = new ArrayList<>();
        // 40 tags alternate "t" + i and "T" + i; each "T" repeats its "t" ignoring case, leaving
        // 20 distinct tags, of which the first 16 in order remain.
        for (int i = 0; i < 20; i++) {
            tags.add("t" + i);
            tags.add("T" + i);
            if (i < 16) expected.add("t" + i);
        }
        assertEquals(expected, normalizedTags(tags.toArray(String[]::new)));
    }
}
