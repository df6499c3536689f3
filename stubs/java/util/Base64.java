package util;

/**
 * Stand-in for the outside Base64 class that ImageObject uses. It hands the work on to
 * java.util.Base64 (MIME form, so line breaks are written and ignored on reading).
 */
public class Base64 {

    /**
     * Encodes sArr; lineSep breaks the text into lines of 76 characters.
     */
    public static String encodeToString(byte[] sArr, boolean lineSep) {
        if (lineSep) {
            return java.util.Base64.getMimeEncoder().encodeToString(sArr);
        }
        return java.util.Base64.getEncoder().encodeToString(sArr);
    }

    /**
     * Decodes str; characters outside the Base64 alphabet (line breaks) are skipped.
     */
    public static byte[] decode(String str) {
        return java.util.Base64.getMimeDecoder().decode(str);
    }
}
