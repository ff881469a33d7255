// Stand-in for the maker's com.cyberlink.beautycircle.model.network.NetworkFile: files sent to the
// community server (see CommunityRequest for where they go).
package com.cyberlink.beautycircle.model.network;

import android.net.Uri;
import android.webkit.MimeTypeMap;

import com.cyberlink.beautycircle.model.FileMetadata;
import com.perfectcorp.model.Model;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class NetworkFile {

    public enum FileType { LookEffect, Share }

    private NetworkFile() {
    }

    /** A local file to send: its path and name. */
    public static class FileInfo {
        public String filePath;
        public String name;

        public FileInfo(String filePath) {
            this.filePath = filePath;
            this.name = new File(filePath).getName();
        }
    }

    /** A file ready to be sent: the file, its type and name, and what is told about it. */
    public static class UploadFile {
        public File file;
        public String contentType;
        public String fileName;
        public FileMetadata metadata;
    }

    /** Where the server keeps a sent file. */
    public static class UploadFileResult extends Model {
        public Long fileId;
        public Uri originalUrl;
    }

    /** The file at the path ready to be sent, or null when there is no such file. */
    public static UploadFile prepareUploadFile(String path, FileMetadata metadata) {
        if (path == null || !new File(path).isFile()) {
            return null;
        }
        UploadFile upload = new UploadFile();
        upload.file = new File(path);
        upload.fileName = upload.file.getName();
        String extension = MimeTypeMap.getFileExtensionFromUrl(upload.fileName);
        String type = extension == null ? null : MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        upload.contentType = type != null ? type : "application/octet-stream";
        upload.metadata = metadata;
        return upload;
    }

    /** The file's bytes; an unreadable file is an UncheckedIOException. */
    public static byte[] toFileBody(File file) {
        try (InputStream in = new FileInputStream(file)) {
            return CommunityRequest.readAll(in);
        } catch (IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }

    public static CommunityRequest<UploadFileResult> uploadFile(String token, FileType type, UploadFile upload) {
        CommunityRequest.FilePart part = new CommunityRequest.FilePart("file", upload.file, upload.contentType, upload.fileName);
        return CommunityRequest.upload("file/upload", UploadFileResult.class, part, "token", token, "fileType", type.name(),
                "metadata", upload.metadata == null ? null : upload.metadata.toString());
    }
}
