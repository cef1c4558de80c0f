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

    public BwListEntry(String id2, String url2, String name2, int type2) {
        this.id = id2;
        this.url = url2;
        this.name = name2;
        this.type = type2;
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
