/*
 * Declares the insert, read and delete-by-URL operations that WtpDaoImpl runs over SQLite.
 */
package com.pelsavio.tmmssuite.wtp.database;

import java.util.List;

public interface WtpDao {
    void insert(CacheEntry entry);

    List getAll();

    List getByType(int type);

    void deleteByUrl(String url);
}
