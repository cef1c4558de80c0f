/*
 * Value holder for one list row; nothing here changes its fields after construction or checks the
 * type value.
 */
package com.pelsavio.tmmssuite.wtp.database;

/**
 * One WtpBWList row. Type 0 and 1 are allow lists, 2 and 3 block lists (see the 2-to-11
 * migration in WtpDataBase).
 */
public class BwListEntry {
    private String id;
    private String name;
    private int type;
    private String url;

    /**
     * The order is id, url, name, type; url and name are both strings, so swapping them compiles
     * silently.
     */
    public BwListEntry(String id, String url, String name, int type) {
        this.id = id;
        this.url = url;
        this.name = name;
        this.type = type;
    }

    public String getId() {
        return this.id;
    }

    public String getName() {
        return this.name;
    }

    public int getType() {
        return this.type;
    }

    public String getUrl() {
        return this.url;
    }
}
