/*
 * Collects text fragments with their screen rectangles and rebuilds them as reading-order lines.
 * add skips a fragment whose exact text matches a stored one with overlapping bounds. addSemantic
 * also skips fragments that a larger part already covers in both area and normalized text, and it
 * removes the smaller parts it covers. text() sorts the shared list, groups parts into rows by
 * vertical center, and writes each row from left to right.
 */
package br.com.lanvevo;

import android.graphics.Rect;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

final class ScreenLines {
    private final List<Part> parts = new ArrayList<>();

    void add(String text, Rect bounds) {
        for (Part part : parts) {
            if (part.text.equals(text) && Rect.intersects(part.bounds, bounds)) return;
        }
        // The rectangle is copied, so later changes to the caller's Rect do not move the stored
        // part.
        parts.add(new Part(text, new Rect(bounds)));
    }

    // Ignora textos já cobertos por um trecho maior e substitui os trechos que este cobre.
    void addSemantic(String text, Rect bounds) {
        Part next = new Part(text, new Rect(bounds));
        for (Part part : parts) {
            if (part.bounds.contains(bounds)
                    && AccessibleLabel.contains(part.normalized, next.normalized)) return;
        }
        // Parts removed here are those fully inside the new bounds whose normalized text the new
        // text contains; the call to add below still applies the exact-duplicate check.
        parts.removeIf(part -> bounds.contains(part.bounds)
                && AccessibleLabel.contains(next.normalized, part.normalized));
        add(text, bounds);
    }

    String text() {
        // The sort works in place, so the stored order stays changed after this call.
        parts.sort(Comparator.comparingInt((Part part) -> part.bounds.centerY())
                .thenComparingInt(part -> part.bounds.left));
        List<Part> row = new ArrayList<>();
        StringBuilder output = new StringBuilder();
        int rowCenter = Integer.MIN_VALUE;
        int rowHeight = 0;
        for (Part part : parts) {
            // A part opens a new row when its center is more than max(4, 0.4 × the smaller height)
            // from the first part of the row. For example, a row height of 40 and a part height of
            // 30 give a tolerance of 12, so an offset of 10 stays and 15 breaks. The row center is
            // never updated after the first part.
            if (!row.isEmpty() && Math.abs(part.bounds.centerY() - rowCenter)
                    > Math.max(4, Math.min(rowHeight, part.bounds.height()) * 0.4)) {
                append(output, row);
                row.clear();
            }
            if (row.isEmpty()) {
                rowCenter = part.bounds.centerY();
                rowHeight = part.bounds.height();
            }
            row.add(part);
        }
        // Flushes the last row; with no parts, append writes nothing and the result is an empty
        // string.
        append(output, row);
        return output.toString();
    }

    private void append(StringBuilder output, List<Part> row) {
        row.sort(Comparator.comparingInt(part -> part.bounds.left));
        // Each text is followed by a space, so every line ends with a space before its newline.
        for (Part part : row) output.append(part.text).append(' ');
        if (!row.isEmpty()) output.append('\n');
    }

    private static final class Part {
        final String text;
        final Rect bounds;
        final String normalized;

        Part(String text, Rect bounds) {
            this.text = text;
            this.bounds = bounds;
            // Computed once here so that the containment checks in addSemantic reuse it.
            this.normalized = AccessibleLabel.normalize(text);
        }
    }
}
