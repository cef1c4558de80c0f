/*
 * Exposes a file on disk as a native session file. getStream opens it for reading, and
 * asFilePayload goes through asGzippedBytes, which reads the whole file through getStream and
 * compresses it into memory, then wraps the bytes under payloadName. getReportsEndpointFilename
 * hands back the name given at construction. Nothing is cached, so every payload call reads and
 * compresses the file again.
 */
package com.google.firebase.crashlytics.internal.common;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPOutputStream;

import com.google.firebase.crashlytics.internal.model.CrashlyticsReport;

class FileBackedNativeSessionFile implements NativeSessionFile {
    private final String payloadName;
    private final String reportsEndpointFilename;
    private final File file;

    FileBackedNativeSessionFile(String payloadName, String reportsEndpointFilename, File file) {
        this.payloadName = payloadName;
        this.reportsEndpointFilename = reportsEndpointFilename;
        this.file = file;
    }

    @Override
    public InputStream getStream() {
        // Returns null when the path is missing or is a directory, so callers must handle a null
        // stream.
        if (file.exists() && file.isFile()) {
            try {
                // The exists check and the open are separate steps, so a file removed or made
                // unreadable in between makes this constructor throw FileNotFoundException, which
                // also ends in null.
                return new FileInputStream(file);
            } catch (FileNotFoundException e) {
                return null;
            }
        }
        return null;
    }

    @Override
    public String getReportsEndpointFilename() {
        return reportsEndpointFilename;
    }

    @Override
    public CrashlyticsReport.FilesPayload.File asFilePayload() {
        final byte[] bytes = asGzippedBytes();
        // Null when the file could not be read. Otherwise the payload carries the gzipped bytes
        // under payloadName.
        return bytes != null ? CrashlyticsReport.FilesPayload.File.builder().setContents(bytes).setFilename(payloadName).build() : null;
    }

    // Reads the file and returns its gzip-compressed contents, or null if it can't be read.
    private byte[] asGzippedBytes() {
        final byte[] buf = new byte[8192];
        // try-with-resources skips closing a null resource, so a null stream from getStream
        // returns null below without failing on close; the others close in reverse order, gzipOut
        // first.
        try (InputStream inputStream = getStream();
             ByteArrayOutputStream output = new ByteArrayOutputStream();
             GZIPOutputStream gzipOut = new GZIPOutputStream(output)) {
            if (inputStream == null) {
                return null;
            }
            // An empty file reads -1 at once, so the result is a small, valid gzip stream of empty
            // content rather than null.
            while (true) {
                // read returns -1 at end of stream. A count of 0 also ends the loop.
                int count = inputStream.read(buf);
                if (count <= 0) {
                    break;
                }
                gzipOut.write(buf, 0, count);
            }
            // finish() must come before toByteArray(). Until then the remaining deflated data and
            // the gzip trailer are not yet in output.
            gzipOut.finish();
            return output.toByteArray();
        } catch (final IOException ex) {
            // Read, compress and close failures all give null, the same as a missing file, so
            // asFilePayload cannot tell these cases apart.
            return null;
        }
    }
}
