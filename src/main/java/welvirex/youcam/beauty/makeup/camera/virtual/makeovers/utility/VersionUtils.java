/*
 * Parses and compares major.minor.patch versions and remembers the version the app last recorded.
 * loadStoredVersion reads the version history preference once per process and keeps its last
 * entry, and isNewerThanStored compares against that entry. Version.ZERO doubles as the "no valid
 * version" marker and is checked by identity, so only parseVersion's own ZERO instance counts as
 * invalid.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility;

import android.os.Build;
import android.text.TextUtils;

import com.google.common.base.Objects;
import com.pf.common.utility.Log;

import java.util.Comparator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.preference.QuickLaunchPreferenceHelper;

public class VersionUtils {
    public static final Version MINIMUM_VERSION = new Version(5, 30, 0);

    private static Version storedVersion = Version.ZERO;
    private static boolean storedLoaded = false;

    /**
     * The finally block marks the load as done even when the history is empty or parsing throws,
     * so later calls never retry.
     */
    public static void loadStoredVersion() {
        if (storedLoaded) {
            return;
        }

        try {
            String storedVersionCode = QuickLaunchPreferenceHelper.getVersionHistory();
            if (TextUtils.isEmpty(storedVersionCode)) {
                return;
            }

            // Keeps the text after the last ';', so "5.29.0;5.30.1" gives "5.30.1"; with no ';'
            // the whole string is kept.
            int begin = storedVersionCode.lastIndexOf(";");
            begin = begin <= 0 ? 0 : begin + 1;
            storedVersionCode = storedVersionCode.substring(begin, storedVersionCode.length());

            storedVersion = parseVersion(storedVersionCode);

        } finally {
            storedLoaded = true;
        }
    }

    public static Version getStoredVersion() {
        return storedVersion;
    }

    public static Version parseVersion(CharSequence semanticVersion) {
        if (TextUtils.isEmpty(semanticVersion)) {
            return Version.ZERO;
        }

        Pattern pattern = Pattern.compile("^(\\d+)\\.(\\d+)\\.(\\d+)-?[\\w|\\W]*?$");
        Matcher matcher = pattern.matcher(semanticVersion);
        if (!matcher.matches()) {
            return Version.ZERO;
        }

        int i = 0;

        int[] v = new int[3];
        while (i < v.length) {
            v[i] = Integer.parseInt(matcher.group(i + 1));
            ++i;
        }

        return new Version(v[0], v[1], v[2]);
    }

    /**
     * True only when both strings parse and the build version is strictly lower. For example,
     * "5.30.0" against "5.31.0" is true, while equal versions or an unparseable string give false.
     * A literal "0.0.0" parses to a new instance, so it is not rejected as invalid.
     */
    public static boolean isUpdateAvailable(CharSequence buildVersion, CharSequence latestVersion) {
        final VersionUtils.Version currentVersion = parseVersion(buildVersion);

        if (currentVersion == VersionUtils.Version.ZERO) {
            com.pf.common.utility.Log.error("VersionUtils", "Build version \"" + buildVersion + "\" is a invalid version.");
            return false;
        }

        final VersionUtils.Version latest = parseVersion(latestVersion);

        if (latest == VersionUtils.Version.ZERO) {
            com.pf.common.utility.Log.error("VersionUtils", "Latest version \"" + latestVersion + "\" is a invalid version.");
            return false;
        }

        if (VERSION_ORDER.compare(currentVersion, latest) >= 0) {
            com.pf.common.utility.Log.info("VersionUtils", "Newest build!!");
            return false;
        }

        return true;
    }

    /**
     * False while the stored version is still the ZERO instance, that is, before a successful load
     * or after an unparseable entry.
     */
    public static boolean isNewerThanStored(Version version) {
        return Version.ZERO != getStoredVersion() && version.isGreaterThan(getStoredVersion());
    }

    public static boolean isAtLeastLollipop() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    /**
     * Orders by major, then minor, then patch, returning the difference of the first differing
     * field; for example, 5.30.0 against 5.29.9 gives 1.
     */
    public static final Comparator<Version> VERSION_ORDER = new Comparator<Version>() {
        @Override
        public int compare(Version ver1, Version ver2) {
            if (com.google.common.base.Objects.equal(ver1, ver2)) {
                return 0;
            } else if (ver1.major != ver2.major) {
                return ver1.major - ver2.major;
            } else if (ver1.minor != ver2.minor) {
                return ver1.minor - ver2.minor;
            } else {
                return ver1.patch - ver2.patch;
            }
        }
    };

    public static final class Version {
        public static final Version ZERO = new Version(0, 0, 0);

        public final int major;
        public final int minor;
        public final int patch;

        public Version(int major, int minor, int patch) {
            this.major = major;
            this.minor = minor;
            this.patch = patch;
        }

        @Override
        public boolean equals(Object thatObj) {
            if (this == thatObj) {
                return true;
            } else if (thatObj instanceof Version) {
                Version that = (Version)thatObj;
                return this.major == that.major
                        && this.minor == that.minor
                        && this.patch == that.patch;
            } else {
                return false;
            }
        }

        @Override
        public int hashCode() {
            return Objects.hashCode(this.major, this.minor, this.patch);
        }

        @Override
        public String toString() {
            return major + "." + minor + "." + patch;
        }

        /**
         * Compares field by field from major down, so 5.30.0 is greater than 5.29.9 but not
         * greater than 5.30.0.
         */
        boolean isGreaterThan(Version that) {
            return this.major > that.major
                    || (this.major == that.major && this.minor > that.minor)
                    || (this.major == that.major && this.minor == that.minor && this.patch > that.patch);
        }
    }
}
