/*
 * Immutable holder built by UrlChecker.buildUrlInfos; UrlChecker matches the lists on both values
 * and builds cache keys from them.
 */
package app.urlfilter;

/**
 * A link to rate: its canonical URL and its host. Both are null when the text was not a URL.
 */
public class UrlInfo {
    private final String host;
    private final String url;

    public UrlInfo(String url, String host) {
        this.url = url;
        this.host = host;
    }

    public String getHost() {
        return this.host;
    }

    public String getUrl() {
        return this.url;
    }
}
