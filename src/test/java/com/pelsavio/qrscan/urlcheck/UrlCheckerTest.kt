/*
 * Drives UrlChecker.query under Robolectric against a local RatingServer and the app's Room
 * tables, and fixes the order in which an answer is sought: block and allow lists, then a cached
 * rating still inside its TTL, then the rating service, whose ratings are then cached. Every query
 * goes through check, which runs it on a worker thread, and withService gives each test a service
 * address and stops the server afterwards.
 */
package com.pelsavio.qrscan.urlcheck

import android.app.Application
import app.urlfilter.BlockResult
import app.urlfilter.UrlChecker
import com.pelsavio.qrscan.startApp
import com.pelsavio.tmmssuite.wtp.database.CacheEntry
import com.pelsavio.tmmssuite.wtp.database.WtpDataBase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.experimental.LazyApplication
import ratingserver.RatingServer
import okhttp3.HttpUrl
import kotlin.concurrent.thread

/** The rules UrlChecker.query answers by: lists, cache, rating service, result codes. */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class UrlCheckerTest {
    private lateinit var app: Application

    @Before
    fun setUp() {
        app = startApp()
    }

    // The database refuses the main thread, as the app's query runs off it.
    private fun <T> offMain(block: () -> T): T {
        var result: Result<T>? = null
        // runCatching carries an exception or a failed assertion from the worker back to the test
        // thread, where getOrThrow rethrows it; join also makes the worker's write to result
        // visible here.
        thread { result = runCatching(block) }.join()
        return result!!.getOrThrow()
    }

    // Queries as ResultPresenter does (lists and cache on, unless said) and checks that query
    // returns true exactly when there is an answer.
    private fun check(url: String?, service: String?, lists: Boolean = true, cache: Boolean = true): BlockResult = offMain {
        val result = BlockResult()
        val answered = UrlChecker.getInstance().query(UrlChecker.buildUrlInfos(HttpUrl.parse(url)), result, lists, service, cache)
        assertEquals(result.resultCode >= 0, answered)
        result
    }

    private fun BlockResult.code() = listOf(resultCode, isBlocked())

    private fun <T> withService(block: (String) -> T): T {
        val server = RatingServer.start(0, RatingServer.DEFAULT_RATINGS)
        try {
            // Since stop runs in finally, an address that leaves the block names a server no
            // longer listening, which the tests use as an unreachable service.
            return block("http://127.0.0.1:${server.port}/")
        } finally {
            server.stop()
        }
    }

    private fun cacheRows() = offMain { WtpDataBase.getInstance(app).wtpDao().all.map { (it as CacheEntry).run { "$url $level" } }.sorted() }

    @Test
    fun parsesLinksToCanonicalUrlAndHostAndRejectsTheRest() {
        // Scheme and host come out lowercased, the default port 80 is dropped and spaces in path
        // and query become %20.
        val info = UrlChecker.buildUrlInfos(HttpUrl.parse("HTTP://Login.Phishing.TEST:80/a b?q=x y"))
        assertEquals("http://login.phishing.test/a%20b?q=x%20y", info.url)
        assertEquals("login.phishing.test", info.host)
        // HttpUrl.parse gives null for text that isn't a URL, and query then answers
        // ERROR_INVALID_URL, unblocked.
        assertEquals(listOf(BlockResult.ERROR_INVALID_URL, false), check("scan me", null).code())
    }

    @Test
    fun serviceRatingsGiveAVerdictOnlyForSafeOrDangerousLinks() = withService { service ->
        val phishing = check("http://login.phishing.test/account", service)
        assertEquals(listOf(0, true), phishing.code())
        assertEquals(listOf(1, 3, 95, 2), listOf(phishing.category, phishing.level, phishing.score, phishing.wildcardLevel))
        assertEquals(86400000L, phishing.ttl)
        val suspicious = check("http://spam.test/", service)
        // Only levels 1 and 3 settle the link with code 0: suspicious level 2 and unrated level 0
        // stay RESULT_NOT_VERIFIED and unblocked.
        assertEquals(listOf(BlockResult.RESULT_NOT_VERIFIED, false, 2), suspicious.code() + suspicious.level)
        val unrated = check("https://unlisted-site.test/page", service)
        assertEquals(listOf(BlockResult.RESULT_NOT_VERIFIED, false, 0), unrated.code() + unrated.level)
        val safe = check("https://example.com/", service)
        assertEquals(listOf(0, false, 1), safe.code() + safe.level)
    }

    @Test
    fun unreachableServiceAndUnreadableAnswerGiveErrorCodes() {
        val stopped = withService { it }
        assertEquals(listOf(BlockResult.ERROR_UNREACHABLE, false), check("http://safe.test/", stopped).code())
        assertEquals(listOf(BlockResult.ERROR_UNREACHABLE, false), check("http://safe.test/", "not an address").code())
        // A running server asked on a wrong path gives ERROR_BAD_ANSWER, not ERROR_UNREACHABLE;
        // none of these failures writes a cache row.
        withService { service ->
            assertEquals(listOf(BlockResult.ERROR_BAD_ANSWER, false), check("http://safe.test/", service + "missing/").code())
        }
        assertEquals(listOf<String>(), cacheRows())
    }

    @Test
    fun cachedRatingsAnswerWithinTheirTtlForTheirDomainOrUrl() {
        val now = System.currentTimeMillis()
        offMain {
            val dao = WtpDataBase.getInstance(app).wtpDao()
            // Arguments run id, URL, type, category, level, score, wildcardLevel, TTL, creation
            // time: "fresh" is a URL-only row (-1) 1000 into a 60000 TTL, "old" an example.com row
            // 2000 into a TTL of 1000, so expired.
            dao.insert(CacheEntry("fresh", "http://safe.test/", 1, 1, 3, 95, -1, 60000, now - 1000))
            dao.insert(CacheEntry("old", "example.com", 1, 1, 3, 95, 2, 1000, now - 2000))
        }
        val stopped = withService { service ->
            // Within its TTL the cached rating wins over the service's; past it the service is asked
            // and its answer replaces the row.
            assertEquals(listOf(BlockResult.RESULT_FROM_CACHE, true), check("http://safe.test/", service).code())
            // The expired example.com row gives way to the service, whose level 1 takes its place,
            // listed as "example.com 1" below.
            assertEquals(listOf(0, false), check("https://www.example.com/", service).code())
            // With cache off the fresh row is neither read nor rewritten: the service gives code
            // 0, and the row still reads level 3 below.
            assertEquals(listOf(0, false), check("http://safe.test/", service, cache = false).code())
            check("http://a.phishing.test/", service)
            check("http://shop.example.org/verify", service)
            check("http://promo.spam.test/win", service)
            service
        }
        // a.phishing.test is stored as phishing.test, the two labels its wildcardLevel 2 keeps,
        // promo.spam.test as spam.test, and shop.example.org/verify under its whole URL; the
        // suspicious level 2 is cached too.
        assertEquals(listOf("example.com 1", "http://safe.test/ 3", "http://shop.example.org/verify 3", "phishing.test 3", "spam.test 2"), cacheRows())
        // A domain rating holds for every name under it; a URL rating for that URL alone.
        val cached = check("http://phishing.test/other", stopped)
        assertEquals(listOf(BlockResult.RESULT_FROM_CACHE, true, 2), cached.code() + cached.wildcardLevel)
        assertEquals(listOf(BlockResult.RESULT_FROM_CACHE, true), check("http://shop.example.org/verify", stopped).code())
        // No row covers another path on shop.example.org, so the stopped service is asked and
        // fails.
        assertEquals(BlockResult.ERROR_UNREACHABLE, check("http://shop.example.org/other", stopped).resultCode)
        // A suspicious rating stays unverified when it comes from the cache.
        assertEquals(listOf(BlockResult.RESULT_NOT_VERIFIED, false), check("http://spam.test/", stopped).code())
    }

    @Test
    fun listsAnswerFirstAndBlockListsBeforeAllowLists() = withService { service ->
        val db = WtpDataBase.getInstance(app).openHelper.writableDatabase
        // Types 0 and 1 are allow rows and 2 and 3 block rows, as the migration assigns them to
        // the old white and black lists; B1 holds a full URL, the others domains.
        for (row in listOf(arrayOf<Any>("W1", "phishing.test", 0), arrayOf<Any>("B1", "http://safe.test/", 3), arrayOf<Any>("W2", "both.test", 1), arrayOf<Any>("B2", "both.test", 2))) {
            db.execSQL("INSERT INTO WtpBWList (_id, URL, Name, Type) VALUES (?, ?, 'n', ?)", row)
        }
        // Without the lists the service rates it dangerous, and that rating is cached; the allow
        // list still comes first.
        assertEquals(listOf(0, true), check("http://phishing.test/", service, lists = false).code())
        assertEquals(listOf(BlockResult.RESULT_FROM_LIST, false), check("http://phishing.test/", service).code())
        assertEquals(listOf(BlockResult.RESULT_FROM_LIST, true), check("http://safe.test/", service).code())
        assertEquals(listOf(BlockResult.RESULT_FROM_LIST, true), check("http://both.test/", service).code())
        // A URL row matches that URL alone, so /page misses B1 and the service's code 0 stands.
        assertEquals(listOf(0, false), check("http://safe.test/page", service).code())
    }
}
