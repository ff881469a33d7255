/*
 * Turns downloaded SKU archives into unzipped content folders. SkuDownloadAllHandler builds three
 * SkuDownloadStep objects: template, image zip and DFP zip. For each step whose archive exists and
 * passes its MD5 check, it calls download. SkuZipHandler.download unzips into a sibling temp
 * folder, moves the result into the final folder and then deletes both the temp folder and the
 * archive. The template step also inserts the unzipped makeup_template.xml into the database. The
 * remaining step methods (isMissing, hasUriPath, deleteArchive) let other code inspect the step
 * state or discard an archive.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.sku;

import com.pf.common.utility.FileUtils;
import com.pf.common.utility.ExceptionUtils;
import android.text.TextUtils;

import com.google.common.collect.ImmutableList;
import com.pf.common.downloader.UnzipHelper;
import com.pf.common.utility.Log;
import com.pf.ymk.model.YMKPrimitiveData;

import java.io.File;
import java.io.IOException;
import java.net.URI;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry.YMKDbTransaction;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.database.ymk.sku.SkuMetadata;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.lookdownload.DownloadItem;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.utilities.DownloadFolderHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.template.PanelDataCenter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.template.TemplateUtils;

final class SkuDownloadFileHandlers {

    /**
     * The base handler only carries metadata; its execute does nothing, and subclasses supply the
     * work.
     */
    public static class SkuDownloadHandler {
        SkuMetadata metadata;

        SkuDownloadHandler(SkuMetadata metadata) {
            this.metadata = metadata;
        }

        public SkuMetadata getMetadata() {
            return metadata;
        }

        public void execute() {
            //default do nothing
        }
    }

    public static class SkuDownloadAllHandler extends SkuDownloadHandler {

        private final String variant;

        SkuDownloadAllHandler(SkuMetadata metadata, String variant) {
            super(metadata);
            this.variant = variant;
        }

        @Override
        public void execute() {
            // The steps run in list order: template, then image zip, then DFP zip. download has no
            // catch in the loop, so an exception thrown by one step stops the steps after it.
            ImmutableList<SkuDownloadStep> steps = ImmutableList.of(
                    new SkuTemplateHandler(getMetadata()),
                    new SkuImageZipHandler(getMetadata(), variant),
                    new SkuDfpZipHandler(getMetadata(), variant));

            for (SkuDownloadStep step : steps) {
                // A step whose archive is absent or fails its MD5 check is skipped without any
                // error.
                if (step.isValid())
                    step.download();
            }
        }
    }

    static class SkuTemplateHandler extends SkuZipHandler {

        SkuTemplateHandler(SkuMetadata metadata) {
            // The template uses a ContentRequest, where the image and DFP steps are created by
            // SkuDownloader.createRequest with a download type and variant.
            super(new SkuDownloader.ContentRequest(metadata));
        }

        @Override
        public void download() {
            // The archive is unzipped first so that makeup_template.xml exists before the database
            // insert reads it.
            super.download();

            // The folder path is passed with a trailing separator, and the file name is passed
            // separately.
            TemplateUtils.ProcessResult processResult = PanelDataCenter.insertTemplateToDb(new File(SkuDownloader.getFolderPath(downloadItem)).getAbsolutePath() + File.separator,
                    "makeup_template.xml",
                    YMKPrimitiveData.SourceType.SKU,
                    YMKDbTransaction.Source.ADD_SKU_TEMPLATE);
            if (processResult.getError() != null) {
                Log.error("SkuDownloadFileHandlers", "insertToDb got exception, sku GUID: "+downloadItem.getName(), processResult.getError());
                // The insert error is logged with the SKU name, then rethrown unchecked. This
                // stops SkuDownloadAllHandler before the image and DFP steps run.
                throw ExceptionUtils.propagate(processResult.getError());
            }
        }

        @Override
        public String getArchivePath() {
            // The value returned here is the expected content MD5; isValid passes it to
            // SkuDownloader.verifyMd5 together with the archive file.
            return downloadItem.getMetadata().getContentZipMd5();
        }

        @Override
        public boolean isMissing() {
            File downloadFolder = new File(DownloadFolderHelper.getFolderPath(getDownloadTask()));

            // Content counts as missing when either the template file or the folder is absent.
            return !new File(downloadFolder.getAbsolutePath() + File.separator, "makeup_template.xml").exists() ||
                    !downloadFolder.exists();
        }
    }

    static class SkuImageZipHandler extends SkuZipHandler {

        SkuImageZipHandler(SkuMetadata metadata, String variant) {
            super(SkuDownloader.createRequest(metadata, SkuDownloader.DownloadType.IMAGE_ZIP, variant));
        }

        @Override
        public String getArchivePath() {
            return downloadItem.getMetadata().getImageZipMd5();
        }


    }

    static class SkuDfpZipHandler extends SkuZipHandler {

        SkuDfpZipHandler(SkuMetadata metadata, String variant) {
            super(SkuDownloader.createRequest(metadata, SkuDownloader.DownloadType.DFP_ZIP, variant));
        }

        @Override
        public String getArchivePath() {
            return downloadItem.getMetadata().getDfpZipMd5();
        }

    }

    static abstract class SkuZipHandler implements SkuDownloadStep {

        final SkuDownloader.SkuDownloadRequest downloadItem;

        SkuZipHandler(SkuDownloader.SkuDownloadRequest downloadItem) {
            this.downloadItem = downloadItem;
        }

        @Override
        public void download() {
            File path = new File(SkuDownloader.getFolderPath(downloadItem));
            // The archive is unzipped into a sibling folder named with a _temp suffix, so a failed
            // unzip never leaves partial files in the final folder.
            File pathTemp = new File(path.getAbsolutePath() + "_temp");

            File file = getArchiveFile();
            try {
                UnzipHelper.unzip(file, pathTemp);
                // A fresh folder is created by renaming the temp folder; when the folder already
                // exists, FileUtils.move is used instead of a rename.
                if (!path.exists()) {
                    if (!pathTemp.renameTo(path))
                        throw new IOException("Can't rename src=\"" + pathTemp + "\" to dst=\"" + path + "\"");

                } else {
                    // directly move to final position
                    FileUtils.move(pathTemp, path);
                }
            } catch (Throwable e) {
                // Any failure is rethrown unchecked. Because of the finally block, the archive is
                // deleted even then, so a failed step needs a new download.
                throw ExceptionUtils.propagate(e);

            } finally {
                FileUtils.deleteRecursively(pathTemp);
                FileUtils.deleteRecursively(file);
            }
        }

        @Override
        public boolean isValid() {
            File file = getArchiveFile();
            try {
                // The archive is valid only when it exists and its MD5 matches; any exception
                // during the check deletes the archive and reports it as invalid.
                return file.exists() && SkuDownloader.verifyMd5(getArchivePath(), file);

            } catch (Throwable e) {
                FileUtils.deleteRecursively(file);
                return false;
            }
        }

        @Override
        public boolean isMissing() {
            File downloadFolder = new File(DownloadFolderHelper.getFolderPath(getDownloadTask()));
            return !downloadFolder.exists();
        }

        @Override
        public boolean hasUriPath() {
            URI uri = getDownloadTask().getUri();
            // A null URI or an empty path both give false.
            String path = uri != null ? uri.getPath() : null;
            return !TextUtils.isEmpty(path);
        }

        @Override
        public boolean deleteArchive() {
            // Returns File.delete's result, which is false when the archive was not removed, for
            // example because it did not exist.
            return getArchiveFile().delete();
        }

        DownloadItem getDownloadTask() {
            return downloadItem;
        }

        File getArchiveFile() {
            // The archive's location comes from SkuDownloader.getSubfolderPath, separate from the
            // unzip target given by getFolderPath.
            return new File(SkuDownloader.getSubfolderPath(downloadItem));
        }
    }

    public static interface SkuDownloadStep {

        void download();

        String getArchivePath();

        /**
         * Whether the unzipped files of this step are missing.
         */
        boolean isMissing();

        /**
         * @return true if downloaded file is not corrupted
         */
        boolean isValid();

        boolean hasUriPath();

        boolean deleteArchive();
    }
}
