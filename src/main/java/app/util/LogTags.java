package app.util;

public abstract class LogTags {

    // Log tags are limited to 23 characters.
    public static String getLogTag(Class cls) {
        String tag = "TMMS." + cls.getSimpleName();
        // "TMMS." takes 5 characters, so simple names over 18 are cut.
        return tag.length() > 23 ? tag.substring(0, 23) : tag;
    }
}
