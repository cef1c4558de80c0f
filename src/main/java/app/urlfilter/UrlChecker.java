/*
 * One process-wide checker turns a UrlInfo into a filled BlockResult. query tries three sources in
 * order and stops at the first answer: the block and allow lists, then unexpired cache rows, then
 * an HTTP call to the rating service. Lists and cache are read through a WtpRepository built once
 * in the constructor. Service answers are written back through it when caching is on, so later
 * queries for the same URL or domain are answered locally.
 */
package app.urlfilter;

import android.content.Context;

import com.pelsavio.android.base.util.Log;
import com.pelsavio.qrscan.R;
import com.pelsavio.qrscan.TmmsApp;
import com.pelsavio.qrscan.utils.tclog.HttpClientFactory;
import com.pelsavio.tmmssuite.wtp.database.BwListEntry;
import com.pelsavio.tmmssuite.wtp.database.CacheEntry;
import com.pelsavio.tmmssuite.wtp.database.WtpDataBase;
import com.pelsavio.tmmssuite.wtp.database.WtpRepository;

import java.io.IOException;
import java.io.StringReader;
import java.util.Arrays;
import java.util.Properties;
import java.util.concurrent.Executors;

import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Rates links. A link on a block or allow list of the WTP database is answered from the list, a
 * rating cached there within its TTL from the cache; the rest are asked of the rating service
 * (GET {address}rate?url=..., answered with key=value lines: category, level, score, wildcard,
 * ttl) and its answers are cached. A query reads the database and the network, so it must run off
 * the main thread.
 */
public final class UrlChecker {
    private static final String TAG = "UrlChecker";
    // Only this level is safe; ratings from DANGEROUS_LEVEL up are dangerous.
    private static final int SAFE_LEVEL = 1;
    private static final int DANGEROUS_LEVEL = 3;
    private static UrlChecker instance;
    private final Context context;
    private final WtpRepository repository;

    private UrlChecker(Context context) {
        this.context = context;
        this.repository = WtpRepository.getInstance(context, WtpDataBase.getInstance(context).wtpDao(), Executors.newSingleThreadExecutor());
    }

    public static synchronized UrlChecker getInstance() {
        if (instance == null) {
            // Built lazily on first call with the application context, so the singleton holds no
            // Activity; synchronized keeps two threads from building two instances.
            instance = new UrlChecker(TmmsApp.Companion.getAppContext());
        }
        return instance;
    }

    /**
     * A null url (text that is not a link) gives a UrlInfo without URL, which query answers with
     * ERROR_INVALID_URL.
     */
    public static UrlInfo buildUrlInfos(HttpUrl url) {
        return url == null ? new UrlInfo(null, null) : new UrlInfo(url.toString(), url.host());
    }

    /**
     * Fills result for the link and returns true when it has an answer, false with a negative
     * resultCode when not.
     *
     * @param checkLists     answer links on the block and allow lists from the lists
     * @param serviceAddress the rating service's base URL; null for R.string.url_rating_service
     * @param useCache       answer from ratings cached within their TTL, and cache the service's
     *                       answers
     */
    public boolean query(UrlInfo urlInfo, BlockResult result, boolean checkLists, String serviceAddress, boolean useCache) {
        if (urlInfo.getUrl() == null) {
            result.resultCode = BlockResult.ERROR_INVALID_URL;
            return false;
        }
        // With checkLists false even a block-list entry is ignored; with useCache false the
        // service is always asked and nothing is written to the cache.
        if (checkLists && answerFromLists(urlInfo, result)) {
            return true;
        }
        if (useCache && answerFromCache(urlInfo, result)) {
            return true;
        }
        // A null serviceAddress falls back to the address in resources; an address OkHttp cannot
        // parse is reported as ERROR_UNREACHABLE.
        return askService(urlInfo, result, serviceAddress == null ? this.context.getString(R.string.url_rating_service) : serviceAddress, useCache);
    }

    // Block lists (types 2 and 3) come before allow lists (0 and 1). An entry names a URL or a host.
    private boolean answerFromLists(UrlInfo urlInfo, BlockResult result) {
        // Block types are scanned first, so a link on both a block list and an allow list counts
        // as blocked. Matching is exact string equality against the whole URL or the host, with no
        // subdomain or prefix matching.
        for (int type : new int[]{2, 3, 0, 1}) {
            for (Object item : this.repository.getByType(type)) {
                String listed = ((BwListEntry) item).getUrl();
                if (urlInfo.getUrl().equals(listed) || urlInfo.getHost().equals(listed)) {
                    // Only resultCode and blockType are set on this path; level, score and the
                    // other fields keep their earlier values.
                    result.resultCode = BlockResult.RESULT_FROM_LIST;
                    result.blockType = type >= 2 ? BlockResult.BLOCKED_BY_LIST : BlockResult.NOT_BLOCKED;
                    return true;
                }
            }
        }
        return false;
    }

    private boolean answerFromCache(UrlInfo urlInfo, BlockResult result) {
        long now = System.currentTimeMillis();
        for (Object item : this.repository.getAll()) {
            CacheEntry entry = (CacheEntry) item;
            // A row is live while dateCreated + ttl > now: created at 1000 with ttl 500, it
            // answers until 1499. Each row is compared with the key built at its own wildcard
            // level, so a row stored at level 2 under b.c matches host a.b.c. The first live match
            // in repository order wins.
            if (entry.getDateCreated() + entry.getTtl() > now && cacheKey(urlInfo, entry.getWildcardLevel()).equals(entry.getUrl())) {
                result.blockType = entry.getType();
                result.category = entry.getCategory();
                result.level = entry.getLevel();
                result.score = entry.getScore();
                result.wildcardLevel = entry.getWildcardLevel();
                result.ttl = entry.getTtl();
                result.resultCode = verdictCode(result, BlockResult.RESULT_FROM_CACHE);
                return true;
            }
        }
        return false;
    }

    private boolean askService(UrlInfo urlInfo, BlockResult result, String serviceAddress, boolean useCache) {
        HttpUrl base = HttpUrl.parse(serviceAddress);
        if (base == null) {
            Log.e(TAG, "Not a service address: " + serviceAddress);
            result.resultCode = BlockResult.ERROR_UNREACHABLE;
            return false;
        }
        // The link is sent as an encoded url query parameter, on the path segment rate appended to
        // the base.
        HttpUrl requestUrl = base.newBuilder().addPathSegment("rate").addQueryParameter("url", urlInfo.getUrl()).build();
        Request request = new Request.Builder().url(requestUrl).build();
        // execute blocks until the answer arrives; try-with-resources closes the response on every
        // path.
        try (Response response = HttpClientFactory.getClient().newCall(request).execute()) {
            if (!response.isSuccessful()) {
                Log.e(TAG, "Rating service answered " + response.code());
                result.resultCode = BlockResult.ERROR_BAD_ANSWER;
                return false;
            }
            Properties rating = new Properties();
            // Properties reads key=value lines. A missing key makes getProperty return null, which
            // parseInt rejects with NumberFormatException, reported below as ERROR_BAD_ANSWER.
            rating.load(new StringReader(response.body().string()));
            result.category = Integer.parseInt(rating.getProperty("category"));
            result.level = Integer.parseInt(rating.getProperty("level"));
            result.score = Integer.parseInt(rating.getProperty("score"));
            result.wildcardLevel = Integer.parseInt(rating.getProperty("wildcard"));
            result.ttl = Long.parseLong(rating.getProperty("ttl"));
        } catch (IOException e) {
            Log.e(TAG, "Rating service unreachable: " + e);
            result.resultCode = BlockResult.ERROR_UNREACHABLE;
            return false;
        } catch (NumberFormatException e) {
            Log.e(TAG, "Unreadable rating: " + e);
            result.resultCode = BlockResult.ERROR_BAD_ANSWER;
            return false;
        }
        // Levels 3 and above are blocked. Level 2 with score 70, for example, is not blocked;
        // verdictCode then gives RESULT_NOT_VERIFIED, yet query still returns true.
        result.blockType = result.level >= DANGEROUS_LEVEL ? BlockResult.BLOCKED_BY_RATING : BlockResult.NOT_BLOCKED;
        result.resultCode = verdictCode(result, BlockResult.RESULT_RATED);
        // Unverified ratings are cached too, under the key for their wildcard level.
        if (useCache) {
            // Replaces the expired rows of the same key.
            String key = cacheKey(urlInfo, result.wildcardLevel);
            this.repository.removeByUrl(key);
            this.repository.addEntryFromRecord(key, result);
        }
        return true;
    }

    // The code of a rating with a verdict (safe or blocked), else RESULT_NOT_VERIFIED.
    private static int verdictCode(BlockResult result, int code) {
        // Level 1 gives code; level 3 is blocked and gives code; levels 0 and 2 give
        // RESULT_NOT_VERIFIED.
        return result.level == SAFE_LEVEL || result.isBlocked() ? code : BlockResult.RESULT_NOT_VERIFIED;
    }

    // The URL for a rating of that URL alone (wildcardLevel -1), else the host's last
    // wildcardLevel labels.
    private static String cacheKey(UrlInfo urlInfo, int wildcardLevel) {
        if (wildcardLevel < 0) {
            return urlInfo.getUrl();
        }
        // Host a.b.c at level 2 splits into a, b, c and keeps b.c; a level above the label count
        // keeps the whole host, because the start index is clamped at 0.
        String[] labels = urlInfo.getHost().split("\\.");
        return String.join(".", Arrays.copyOfRange(labels, Math.max(0, labels.length - wildcardLevel), labels.length));
    }
}
