/*
 * Checks the cloud album state when constructed and shows a default toast with the storage-full
 * text, but only when backup is enabled and its storage is full.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility;

import com.cyberlink.beautycircle.service.CloudAlbumService;
import com.pf.common.AppContext;
import com.pf.common.utility.ToastUtils;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R;

/**
 * Shows a toast when the cloud album backup storage is full.
 */
public class CloudAlbumStorageWarning
{
    public CloudAlbumStorageWarning()
    {
        // Both checks must pass; with backup disabled or storage still available, construction has
        // no visible effect.
        if (CloudAlbumService.isBackupEnabled())
        {
            if (CloudAlbumService.isStorageFull())
            {
                new ToastUtils.Builder()
                        .withDefaults()
                        .setText(AppContext.getContext().getResources().getText(R.string.cloud_album_back_up_storage_full))
                        .show();
            }
        }
    }
}
