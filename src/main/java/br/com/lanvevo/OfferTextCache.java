package br.com.lanvevo;

/**
 * Keeps the parsed result for the last text, platform and source so the same
 * input is not parsed again.
 */
final class OfferTextCache {
    private String text;
    private String platform;
    private String source;
    private OfferParser.Result result;

    OfferParser.Result inspect(String fullText, String detectedPlatform, String detectedSource) {
        // Any differing input reparses; a null argument throws here because equals is called on
        // it.
        if (result == null || !fullText.equals(text)
                || !detectedPlatform.equals(platform)
                || !detectedSource.equals(source)) {
            result = OfferParser.inspect(fullText, detectedPlatform, detectedSource);
            text = fullText;
            platform = detectedPlatform;
            source = detectedSource;
        }
        return result;
    }

    /**
     * Clearing the result is enough to force the next call to parse again.
     */
    void clear() {
        text = null;
        platform = null;
        source = null;
        result = null;
    }
}
