/*
 * Shared settings for the news pager and the station API calls: feed addresses, API endpoints,
 * item limits and the refresh period.
 */
package com.velrinix.egil.xhedemo;

public class AppConstants {
    public static final boolean DEBUG = BuildConfig.DEBUG;
    public static final boolean ACRA_ENABLE = true;

    /**
     * Tried in this order by BottomFragment; the first address whose parsed feed has any items is
     * used and the rest are skipped.
     */
    public static final String URL_GET_NEWS[] = new String[]{
            "http://news.station.example/feed/",
            "http://station-one.example/feed/",
            "http://station-two.example/feed/"
    };
    public static final String URL_GET_FACEBOOK_RADIO = "https://www.facebook.com/feeds/page.php?id=304220193731&format=rss20";
    public static final String URL_GET_FACEBOOK_AKTUELT = "https://www.facebook.com/feeds/page.php?id=366991090037988&format=rss20";
    /**
     * The merge loop checks this cap only at the start of each round, and a round can add three
     * items, so the merged list can reach 32 items.
     */
    public static final int MAX_NEWS = 30;
    public static final String URL_GET_AIR = "https://api.theradiohub.com/1/GET/nowplaying.json?api_key=YOUR_API_KEY&station_id=53";
    /**
     * Ends with an open user_id parameter, so a user id must be appended before the request is
     * sent.
     */
    public static final String URL_GET_LIKES = "https://api.theradiohub.com/1/GET/userlikes.json?api_key=YOUR_API_KEY&station_id=53&user_id=";
    public static final String FAVORITE_LINK = "https://api.theradiohub.com/1/POST/like.json?api_key=YOUR_API_KEY&station_id=53";
    public static final String URL_OPEN_LINK = "https://station.example";
    public static final String WIKI_EN_LANGUAGE = "en";
    public static final String YOUTUBE_OPEN_URL = "http://www.youtube.com/watch?v=";

    /**
     * Repeat interval for the download Timer in BottomFragment, in milliseconds.
     */
    public static final int DOWNLOAD_DATA_PERIOD_MS = 300000; //300 seconds = 5 min

    public static final String YOUTUBE_PACKAGE_NAME = "com.google.android.youtube";
    public static final int DEFAULT_COUNT = 8;
}
