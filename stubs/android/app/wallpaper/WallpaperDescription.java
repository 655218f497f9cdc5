/*
 * Stands in for the platform's android.app.wallpaper.WallpaperDescription (API 36), which the
 * SDK 35 android-all lacks while the host's wallpaper manager (Robolectric's) names it in its
 * members, so that WallpaperManager can load here. Nothing here calls a member of it.
 */
package android.app.wallpaper;

public final class WallpaperDescription {
}
