/*
 * Exposes the app's custom permission name as a string constant.
 */
package jp.co.calnonex.weatherskylivewallpaper;

public final class Manifest {
    public static final class permission {
        public static final java.lang.String MAPS_RECEIVE="jp.co.calnonex.weatherskylivewallpaper.permission.MAPS_RECEIVE";
    }
}
