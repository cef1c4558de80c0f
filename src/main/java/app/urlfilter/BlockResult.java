/*
 * Plain mutable result record: the caller creates one, UrlChecker.query fills it in place, and the
 * caller reads resultCode and isBlocked. Fields a path does not set keep their previous values, so
 * a reused object can carry numbers from an earlier query.
 */
package app.urlfilter;

/**
 * The answer of UrlChecker.query for one link. resultCode tells where a verdict came from: 0 the
 * rating service, 90 the cache, 93 a block or allow list. A link rated neither safe nor dangerous
 * (unrated or suspicious) gets RESULT_NOT_VERIFIED; a negative code means there is no answer.
 * WtpRepository.addEntryFromRecord stores blockType, category, level, score, wildcardLevel and ttl
 * as a WtpCache row.
 */
public class BlockResult {
    public static final int RESULT_RATED = 0;
    public static final int RESULT_FROM_CACHE = 90;
    public static final int RESULT_FROM_LIST = 93;
    public static final int RESULT_NOT_VERIFIED = 1;
    public static final int ERROR_UNREACHABLE = -1;
    public static final int ERROR_BAD_ANSWER = -2;
    public static final int ERROR_INVALID_URL = -3;

    public static final int NOT_BLOCKED = 0;
    public static final int BLOCKED_BY_RATING = 1;
    public static final int BLOCKED_BY_LIST = 2;

    public int resultCode;
    /**
     * One of NOT_BLOCKED, BLOCKED_BY_RATING or BLOCKED_BY_LIST.
     */
    public int blockType;
    // Kind of threat as the rating service numbers it (0 none).
    public int category;
    // 0 unrated, 1 safe, 2 suspicious, 3 dangerous.
    public int level;
    // 0 to 100, higher is riskier.
    public int score;
    // -1: the rating holds for this URL only; n: for the domain made of the host's last n labels
    // and every name under it.
    public int wildcardLevel;
    // How long the rating may be answered from the cache, in milliseconds.
    public long ttl;

    /**
     * True for either blocked kind; a new object, with blockType at Java's default 0, reads as not
     * blocked.
     */
    public boolean isBlocked() {
        return this.blockType != NOT_BLOCKED;
    }
}
