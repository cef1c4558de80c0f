/*
 * Stand-in for the maker's analytics library's configuration object (can't be had here): the app
 * passes a default one to Analytics.init.
 */
package analyticsconfig;

public class AnalyticsConfig {
}
