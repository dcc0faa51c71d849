package br.com.lanvevo;

/**
 * Moves the panel above or below an offer card it would overlap, choosing the
 * nearer side. Ties prefer the top.
 */
final class OverlayPosition {
    private OverlayPosition() {
    }

    static int avoidCard(int requestedY, int overlayHeight, int bottomY,
            int cardTop, int cardBottom, int marginPx) {
        // A negative top or empty card means there is nothing to avoid.
        if (cardTop < 0 || cardBottom <= cardTop) {
            return requestedY;
        }

        // Only move the panel when it overlaps the card plus its margin.
        int topLimit = cardTop - marginPx;
        // Touching the margin edge exactly still counts as clear of the card.
        if (requestedY + overlayHeight <= topLimit
                || requestedY >= cardBottom + marginPx) {
            return requestedY;
        }

        int aboveY = 0;
        boolean aboveFits = overlayHeight <= topLimit;
        int belowY = cardBottom + marginPx;
        // Below fits when bottomY is at or past the card bottom plus margin.
        boolean belowFits = bottomY >= belowY;
        if (aboveFits && belowFits) {
            // Compares distance to the top (y 0) with distance to bottomY; equal distances pick
            // the top.
            return requestedY - aboveY <= bottomY - requestedY ? aboveY : bottomY;
        }
        if (aboveFits) {
            return aboveY;
        }
        if (belowFits) {
            return bottomY;
        }
        // Neither side fits; keep the requested position.
        return requestedY;
    }
}
