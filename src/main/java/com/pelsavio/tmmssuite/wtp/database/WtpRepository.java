/*
 * Wraps a WtpDao for the rest of the app. Writes build their data on the caller's thread and, when
 * that is the main thread, hand the DAO call to the executor so the DAO's main-thread assertion is
 * not hit. Reads go straight to the DAO on the calling thread. getInstance keeps one shared
 * repository, built from the first dao and executor it receives.
 */
package com.pelsavio.tmmssuite.wtp.database;

import android.content.Context;
import android.os.Looper;

import com.pelsavio.android.base.util.Log;

import java.util.List;
import java.util.concurrent.Executor;

import app.urlfilter.BlockResult;

public class WtpRepository {
    private static Context appContext;
    private static WtpRepository instance;
    private static final Object lock = new Object();
    private static final String TAG = "i";
    private final WtpDao dao;
    private final Executor executor;

    public WtpRepository(WtpDao dao, Executor executor) {
        this.dao = dao;
        this.executor = executor;
    }

    private void execute(Runnable runnable) {
        this.executor.execute(runnable);
    }

    // Moves the action off the main thread; otherwise runs it in place.
    private void runOnAppropriateThread(Runnable action) {
        // Off the main thread the action runs synchronously, so the write has finished by the time
        // the public method returns.
        if (isMainThread()) {
            execute(action);
        } else {
            action.run();
        }
    }

    /**
     * Once an instance exists, later calls return it and ignore their context, dao and executor
     * arguments.
     */
    public static synchronized WtpRepository getInstance(Context context, WtpDao dao, Executor executor) {
        WtpRepository wtpRepository;
        synchronized (WtpRepository.class) {
            Log.debug(TAG, "Getting the repository");
            if (instance == null) {
                synchronized (lock) {
                    appContext = context.getApplicationContext();
                    instance = new WtpRepository(dao, executor);
                    Log.debug(TAG, "Made new repository");
                }
            }
            wtpRepository = instance;
        }
        return wtpRepository;
    }

    private boolean isMainThread() {
        return Looper.getMainLooper() == Looper.myLooper();
    }

    private void deleteByUrlFromDao(String url) {
        this.dao.deleteByUrl(url);
    }

    private void insertIntoDao(CacheEntry entry) {
        this.dao.insert(entry);
    }

    public void removeByUrl(String url) {
        runOnAppropriateThread(() -> deleteByUrlFromDao(url));
    }

    /**
     * Not handed to the executor, so calling this on the main thread reaches the DAO's assertion
     * and throws; getAll behaves the same way.
     */
    public List getByType(int type) {
        return this.dao.getByType(type);
    }

    public List getAll() {
        return this.dao.getAll();
    }

    public void addEntry(String url, int type, int category, int level, int score, int wildcardLevel, long ttl) {
        // The entry, with its UUID and creation time, is made now on the calling thread, not when
        // the executor later runs the insert.
        final CacheEntry entry = new CacheEntry(url, type, category, level, score, wildcardLevel, ttl);
        runOnAppropriateThread(() -> insertIntoDao(entry));
    }

    public void addEntryFromRecord(String url, BlockResult info) {
        // Copies the BlockResult fields in addEntry's parameter order, with blockType becoming the
        // type.
        addEntry(url, info.blockType, info.category, info.level, info.score, info.wildcardLevel, info.ttl);
    }
}
