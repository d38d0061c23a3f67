package android.app.wallpaper;

/** API 36 type that Robolectric's WallpaperManager shadow names; SDK 35's android-all lacks it. */
public final class WallpaperDescription {
}
