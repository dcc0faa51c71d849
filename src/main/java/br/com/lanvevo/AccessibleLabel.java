/*
 * Normalizes accessibility labels and tests whether a word occurs in them as a whole word.
 */
package br.com.lanvevo;

final class AccessibleLabel {
    /**
     * Applies OfferParser.normalize, collapses each whitespace run into one space and trims the
     * ends.
     */
    static String normalize(String value) {
        return OfferParser.normalize(value).replaceAll("\\s+", " ").trim();
    }

    /** Matches complete words only. */
    static boolean contains(String label, String word) {
        if (word.isEmpty()) return false;
        int index = label.indexOf(word);
        while (index >= 0) {
            int end = index + word.length();
            boolean leftBoundary = index == 0 ||
                    !Character.isLetterOrDigit(label.charAt(index - 1));
            boolean rightBoundary = end == label.length() ||
                    !Character.isLetterOrDigit(label.charAt(end));
            if (leftBoundary && rightBoundary) {
                return true;
            }
            // Search resumes one character after a rejected hit, so "corrida" in "corridas
            // corrida" fails at 0 and matches at 9.
            index = label.indexOf(word, index + 1);
        }
        return false;
    }

    private AccessibleLabel() {
    }
}
