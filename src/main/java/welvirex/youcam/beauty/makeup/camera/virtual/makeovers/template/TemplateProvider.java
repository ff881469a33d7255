package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.template;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Locale;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.Globals;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R;

public class TemplateProvider extends ContentProvider {
    private static final class ProviderConfig {

        /**
         * The nested holder defers reading the authority string and building the matcher until a
         * URI is first built or resolved.
         */
        private static final String AUTHORITY = Globals.getInstance().getString(R.string.template_provider_authorities);
        private static final UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

        static {
            for (FileType type : FileType.values()) {
                type.addToMatcher(URI_MATCHER);
            }
        }

        static String getAuthority() {
            return AUTHORITY;
        }

    }

    public enum FileType {
        /**
         * Each path is a fixed lower-case prefix ending in a slash, so the id becomes the next
         * path segment.
         */
        CONTENT_ZIP("URI_CONTENT_ZIP".toLowerCase(Locale.US) + "/"),
        DETAILS_IMAGE("URI_DETAILS".toLowerCase(Locale.US) + "/"),
        SOURCE_IMAGE("URI_USER_PHOTO".toLowerCase(Locale.US) + "/");

        private final String path;

        FileType(String s) {
            path = s;
        }

        // The match code of each type is its ordinal, used to look the type up again.
        void addToMatcher(UriMatcher matcher) {
            matcher.addURI(ProviderConfig.getAuthority(), path + "*", this.ordinal());
        }

    }

    public static Uri buildUri(FileType type, String id) {
        return Uri.parse("content://" + ProviderConfig.getAuthority() + "/" + type.path + id);
    }

    private static String resolvePath(Uri uri) {
        String lastSegment = uri.getLastPathSegment();
        // The match code is the ordinal registered in addToMatcher. A URI matching no pattern
        // gives NO_MATCH, which is -1, and this array lookup then throws.
        FileType type = FileType.values()[ProviderConfig.URI_MATCHER.match(uri)];

        switch (type) {
            case CONTENT_ZIP:
                return ContentZipPaths.getZipPath(lastSegment);
            case DETAILS_IMAGE:
                return LookImageExporter.lookDetailsPath(lastSegment);
            case SOURCE_IMAGE:
                return LookImageExporter.imagePath(lastSegment);
        }

        // Every constant has a case above, so this line exists only because the method must return
        // or throw.
        throw new AssertionError("Dead code");
    }

    @Override
    public boolean onCreate() {
        // Nothing to set up here, since the authority and matcher live in the static holder.
        return true;
    }

    /**
     * Rejects empty, "." and ".." names and any name containing a slash, backslash or NUL. A name
     * that passes can only stand for a single entry when joined into a path.
     */
    private static boolean isPlainFileName(String name) {
        return !name.isEmpty()
                && !".".equals(name)
                && !"..".equals(name)
                && name.indexOf('/') < 0
                && name.indexOf('\\') < 0
                && name.indexOf('\0') < 0;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        String lastSegment = uri.getLastPathSegment();
        // A null last segment skips this check and goes on to resolvePath.
        if (lastSegment != null && !isPlainFileName(lastSegment)) {
            throw new FileNotFoundException("Invalid file name: " + lastSegment);
        }
        // The mode argument is ignored, and the file always opens read-only.
        return ParcelFileDescriptor.open(new File(resolvePath(uri)), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getType(Uri uri) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
                      String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}
