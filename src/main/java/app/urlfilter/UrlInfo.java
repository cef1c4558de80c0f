package app.urlfilter;

/**
 * A link to rate: its canonical URL and its host. Both are null when the text was not a URL.
 */
public class UrlInfo {
    private final String host;
    private final String url;

    public UrlInfo(String url2, String host2) {
        this.url = url2;
        this.host = host2;
    }

    public String getHost() {
        return this.host;
    }

    public String getUrl() {
        return this.url;
    }
}
