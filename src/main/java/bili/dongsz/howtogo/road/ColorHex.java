/*
 * Converts between colour strings and packed ARGB ints: parsing accepts six or eight hex digits
 * after an optional "#" or "0x"/"0X" prefix, and formatting writes "#" plus upper-case digits.
 */
package bili.dongsz.howtogo.road;

public final class ColorHex {
    private ColorHex() {
    }

    public static Integer parseOrNull(String input) {
        if (input == null) return null;
        String value = input.trim();
        if (value.startsWith("#")) {
            value = value.substring(1);
        } else if (value.length() > 2 && (value.startsWith("0x") || value.startsWith("0X"))) {
            value = value.substring(2);
        }
        if (value.length() == 6) {
            try {
                // Six digits carry no alpha, so the value is made opaque: "#1A2B3C" becomes
                // 0xFF1A2B3C.
                return 0xFF000000 | Integer.parseUnsignedInt(value, 16);
            } catch (NumberFormatException e) {
                return null;
            }
        }
        if (value.length() == 8) {
            try {
                return Integer.parseUnsignedInt(value, 16);
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }

    public static int parse(String input, int fallback) {
        Integer parsed = parseOrNull(input);
        return parsed == null ? fallback : parsed;
    }

    public static String formatRgb(int argb) {
        // Masking drops the alpha byte, so exactly six digits print.
        return String.format("#%06X", argb & 0x00FFFFFF);
    }

    public static String formatArgb(int argb) {
        return String.format("#%08X", argb);
    }
}
