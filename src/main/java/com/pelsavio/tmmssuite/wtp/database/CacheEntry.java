/*
 * Holds one row of the WtpCache table: values are set only in the constructors and read through
 * getters, which WtpDaoImpl uses both to bind insert parameters and to rebuild entries from query
 * rows. The short constructor fills in a fresh random UUID string as the id and the current time
 * in epoch milliseconds as dateCreated, then delegates to the full constructor. The full
 * constructor stores the given values as they are. Equality and hashing rest on id, url and
 * category only, so two entries can be equal while every other field differs.
 */
package com.pelsavio.tmmssuite.wtp.database;

import java.util.Date;
import java.util.Objects;
import java.util.UUID;

public class CacheEntry {
    private int category;
    /**
     * Milliseconds since the epoch when made by the short constructor; otherwise whatever value
     * was stored in the row.
     */
    private long dateCreated;
    /**
     * Primary key of the WtpCache row; it must be non-null when inserted because the _id column is
     * declared NOT NULL.
     */
    private String id;
    private int level;
    private int score;
    private long ttl;
    private int type;
    private String url;
    private int wildcardLevel;

    public CacheEntry(String url, int type, int category, int level, int score, int wildcardLevel, long ttl) {
        // Each call yields a distinct id, so two calls with identical arguments produce entries
        // that are not equal and that insert as separate rows.
        this(UUID.randomUUID().toString(), url, type, category, level, score, wildcardLevel, ttl, new Date().getTime());
    }

    /**
     * Used when reading rows back, so the stored id and creation time survive a round trip instead
     * of being regenerated.
     */
    public CacheEntry(String id, String url, int type, int category, int level, int score, int wildcardLevel, long ttl, long dateCreated) {
        this.id = id;
        this.type = type;
        this.url = url;
        this.category = category;
        this.level = level;
        this.score = score;
        this.wildcardLevel = wildcardLevel;
        this.ttl = ttl;
        this.dateCreated = dateCreated;
    }

    public int getCategory() {
        return this.category;
    }

    public long getDateCreated() {
        return this.dateCreated;
    }

    public String getId() {
        return this.id;
    }

    public int getLevel() {
        return this.level;
    }

    public int getScore() {
        return this.score;
    }

    public long getTtl() {
        return this.ttl;
    }

    public int getType() {
        return this.type;
    }

    public String getUrl() {
        return this.url;
    }

    public int getWildcardLevel() {
        return this.wildcardLevel;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj instanceof CacheEntry) {
            CacheEntry theOtherEntry = (CacheEntry) obj;
            // Only id, url and category are compared; entries differing solely in type, level,
            // score, wildcardLevel, ttl or dateCreated count as equal.
            if (theOtherEntry.getId().equals(this.id) && theOtherEntry.getUrl().equals(this.url) && theOtherEntry.getCategory() == this.category) {
                return true;
            }
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields that equals compares, so equal entries always produce the
        // same hash code.
        return Objects.hash(this.id, this.url, this.category);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("");
        sb.append("CacheEntry");
        sb.append("[ ");
        sb.append("id");
        sb.append(": ");
        sb.append(this.id);
        sb.append(", ");
        sb.append("url");
        sb.append(": ");
        sb.append(this.url);
        sb.append(", ");
        sb.append("type");
        sb.append(": ");
        sb.append(this.type);
        sb.append(", ");
        sb.append("category");
        sb.append(": ");
        sb.append(this.category);
        sb.append(", ");
        sb.append("level");
        sb.append(": ");
        sb.append(this.level);
        sb.append(", ");
        sb.append("score");
        sb.append(": ");
        sb.append(this.score);
        sb.append(", ");
        sb.append("timeToLive");
        sb.append(": ");
        sb.append(this.ttl);
        sb.append(", ");
        sb.append("dateCreated");
        sb.append(": ");
        sb.append(this.dateCreated);
        sb.append(" ]");
        return sb.toString();
    }
}
