// Stand-in for the maker's cloud album backup, com.cyberlink.beautycircle.service.CloudAlbumService.
// Backup needs a signed-in account and the community server, neither of which can be had here, so
// backup is off and the storage never full.
package com.cyberlink.beautycircle.service;

import com.perfectcorp.model.Model;

public final class CloudAlbumService {

    /** What is uploaded beside a photo: the original, the look and the makeup metadata. */
    public static class ExtraUploadDesc extends Model {
        public String origPath;
        public String lookPath;
        public String metadata;
    }

    private CloudAlbumService() {
    }

    public static boolean isBackupEnabled() {
        return false;
    }

    public static boolean isStorageFull() {
        return false;
    }
}
