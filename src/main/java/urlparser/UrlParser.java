package urlparser;

import okhttp3.HttpUrl;

/**
 * Splits a link into scheme, host, port, path and query with okhttp's HttpUrl, which also gives its
 * canonical form (lower-case host, percent-encoded path and query).
 */
public final class UrlParser {
    private UrlParser() {
    }

    /**
     * Returns null when the text is null or not an http or https URL.
     */
    public static HttpUrl parse(String url) {
        return url == null ? null : HttpUrl.parse(url);
    }
}
