// Stand-in for the maker's com.pf.common.utility.AssetUtils: paths under "assets://", opened from the app's assets.
package com.pf.common.utility;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.pf.common.AppContext;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class AssetUtils {
    private static final String ASSET_SCHEME = "assets://";
    private static final String ASSET_FILE_URI = "file:///android_asset/";

    private AssetUtils() {
    }

    public static boolean isAsset(String path) {
        return path != null && path.startsWith(ASSET_SCHEME);
    }

    /** The asset path as a uri that Android's loaders open. */
    public static String getAssetUri(String path) {
        return ASSET_FILE_URI + assetName(path);
    }

    public static InputStream openStream(String path) throws IOException {
        return openStream(AppContext.getContext(), path);
    }

    public static InputStream openStream(Context context, String path) throws IOException {
        return context.getAssets().open(assetName(path));
    }

    /** Decodes an asset path or a file path; null when it can't be read. */
    public static Bitmap decodeBitmap(String path) {
        if (path == null) {
            return null;
        }
        if (!isAsset(path)) {
            return BitmapFactory.decodeFile(path);
        }
        try (InputStream in = openStream(path)) {
            return BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            Log.error("AssetUtils", "decodeBitmap " + path, e);
            return null;
        }
    }

    public static void copyAssetToFile(Context context, String assetName, File file) throws IOException {
        File parent = file.getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        try (InputStream in = context.getAssets().open(assetName(assetName)); OutputStream out = new FileOutputStream(file)) {
            StreamUtils.copy(in, out);
        }
    }

    private static String assetName(String path) {
        return isAsset(path) ? path.substring(ASSET_SCHEME.length()) : path;
    }
}
