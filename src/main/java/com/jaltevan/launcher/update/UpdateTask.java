/*
 * Runs as a JavaFX Task to bring the client jar at UpdateConfig's path up to date and returns that
 * path. When a local copy exists, it first sends HEAD and skips downloading if size and timestamp
 * agree. Otherwise it sends GET with If-Modified-Since, treats 304 as current, and streams the
 * body into a temp file beside the target while reporting progress and optionally hashing it. The
 * temp file is checked against the expected SHA-256, moved over the target and stamped with the
 * server's Last-Modified time, so the next comparison can match.
 */
package com.jaltevan.launcher.update;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.FileTime;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.CancellationException;

import javafx.concurrent.Task;

public final class UpdateTask extends Task<Path> {
    private final UpdateConfig config;

    public UpdateTask(UpdateConfig config) {
        this.config = config;
    }

    @Override
    protected Path call() throws Exception {
        if (!config.hasRemoteJar()) {
            throw new IllegalStateException("update.jarUrl is not set");
        }

        Path installDir = config.installDir();
        // Created first so the temp file beside the target can be opened later.
        Files.createDirectories(installDir);

        Path targetJar = config.resolveJarPath();
        boolean hasLocal = Files.exists(targetJar);

        updateMessage("Checking for updates...");
        if (hasLocal) {
            // Any IOException from HEAD or from reading the local file's attributes falls through
            // to the GET path, which can still get a 304.
            try {
                RemoteMeta meta = fetchRemoteMeta(config.jarUrl());
                if (meta != null && isUpToDate(meta, targetJar)) {
                    updateProgress(1, 1);
                    updateMessage("Client is up to date.");
                    return targetJar;
                }
            } catch (IOException ignored) {
                // If HEAD fails, fall back to full download.
            }
        }

        return downloadJar(installDir, targetJar, hasLocal);
    }

    /**
     * Holds server values as HttpURLConnection reports them: -1 for an unknown length and 0 for a
     * missing Last-Modified.
     */
    private static final class RemoteMeta {
        private final long contentLength;
        private final long lastModified;

        private RemoteMeta(long contentLength, long lastModified) {
            this.contentLength = contentLength;
            this.lastModified = lastModified;
        }
    }

    private static HttpURLConnection openConnection(String url, String method) throws IOException {
        URL source = new URL(url);
        HttpURLConnection connection = (HttpURLConnection) source.openConnection();
        // Every request shares these timeouts (10 s to connect, 15 s per read) and the same
        // User-Agent as RemoteNewsFetcher.
        connection.setRequestMethod(method);
        connection.setConnectTimeout(10_000);
        connection.setReadTimeout(15_000);
        connection.setRequestProperty("User-Agent", "RSPS-Launcher");
        return connection;
    }

    private RemoteMeta fetchRemoteMeta(String url) throws IOException {
        HttpURLConnection connection = openConnection(url, "HEAD");
        try {
            int response = connection.getResponseCode();
            if (response != HttpURLConnection.HTTP_OK) {
                throw new IOException("Update server responded with " + response);
            }
            long contentLength = connection.getContentLengthLong();
            long lastModified = connection.getLastModified();
            return new RemoteMeta(contentLength, lastModified);
        } finally {
            connection.disconnect();
        }
    }

    private boolean isUpToDate(RemoteMeta meta, Path localJar) throws IOException {
        long localSize = Files.size(localJar);
        long localModified = Files.getLastModifiedTime(localJar).toMillis();
        // Size counts only when the server sent a positive length, and the local file may be up to
        // one second older than the server copy. For example, remote 5000 bytes at 10_000 ms and
        // local 5000 bytes at 9_500 ms gives 9_500 >= 9_000, so the jar is current.
        boolean sizeMatches = meta.contentLength > 0 && localSize == meta.contentLength;
        boolean timeMatches = meta.lastModified > 0 && localModified >= (meta.lastModified - 1_000);
        // A matching size is enough when the server sent no Last-Modified; with no usable length
        // the timestamp alone decides, and with neither value the jar is downloaded.
        if (sizeMatches && (meta.lastModified <= 0 || timeMatches)) {
            return true;
        }
        return meta.contentLength <= 0 && timeMatches;
    }

    private Path downloadJar(Path installDir, Path targetJar, boolean hasLocal) throws Exception {
        HttpURLConnection connection = openConnection(config.jarUrl(), "GET");
        if (hasLocal) {
            try {
                // After an earlier download this timestamp is the server's own, so a 304 means the
                // server copy has not changed since.
                connection.setIfModifiedSince(Files.getLastModifiedTime(targetJar).toMillis());
            } catch (IOException ignored) {
                // If we can't read the timestamp, just proceed with a full download.
            }
        }

        try {
            int response = connection.getResponseCode();
            // 304 is accepted only when a local jar exists; otherwise it falls into the non-200
            // error below.
            if (response == HttpURLConnection.HTTP_NOT_MODIFIED && hasLocal) {
                updateProgress(1, 1);
                updateMessage("Client is up to date.");
                return targetJar;
            }
            if (response != HttpURLConnection.HTTP_OK) {
                throw new IOException("Update server responded with " + response);
            }

            long totalBytes = connection.getContentLengthLong();
            if (totalBytes <= 0) {
                // A negative workDone switches JavaFX progress to indeterminate while the length
                // is unknown.
                updateProgress(-1, 1);
            }

            // Sits in installDir, which is the target's own folder even with a jar path override,
            // so the later move stays within one directory.
            Path tempJar = installDir.resolve(config.jarName() + ".tmp");
            MessageDigest digest = createDigest(config.expectedSha256());
            long downloaded = 0;
            updateMessage("Downloading update...");
            try (InputStream input = new BufferedInputStream(connection.getInputStream());
                 OutputStream output = new BufferedOutputStream(Files.newOutputStream(tempJar))) {
                byte[] buffer = new byte[8_192];
                int read;
                while ((read = input.read(buffer)) >= 0) {
                    if (read == 0) {
                        continue;
                    }
                    // Checked after each chunk, so a cancel stops the download within one buffer;
                    // the exception passes through the cleanup below.
                    if (isCancelled()) {
                        throw new CancellationException("Update cancelled");
                    }
                    output.write(buffer, 0, read);
                    downloaded += read;
                    if (digest != null) {
                        digest.update(buffer, 0, read);
                    }
                    if (totalBytes > 0) {
                        updateProgress(downloaded, totalBytes);
                    }
                }
            } catch (Exception e) {
                // Any failure or cancel while streaming removes the partial temp file and leaves
                // the existing jar untouched.
                Files.deleteIfExists(tempJar);
                throw e;
            }

            // Runs before the move, so a mismatched download never replaces the existing jar.
            verifyHash(digest, config.expectedSha256(), tempJar);
            moveTempFile(tempJar, targetJar);
            // Stamping the server time lets isUpToDate and If-Modified-Since recognise this file
            // on the next run.
            long remoteModified = connection.getLastModified();
            if (remoteModified > 0) {
                Files.setLastModifiedTime(targetJar, FileTime.fromMillis(remoteModified));
            }
            updateMessage("Update ready.");
            return targetJar;
        } finally {
            connection.disconnect();
        }
    }

    private static MessageDigest createDigest(String expectedHash) throws NoSuchAlgorithmException {
        // A null digest tells verifyHash to skip the check.
        if (expectedHash == null || expectedHash.isBlank()) {
            return null;
        }
        return MessageDigest.getInstance("SHA-256");
    }

    private static void verifyHash(MessageDigest digest, String expectedHash, Path tempJar) throws IOException {
        if (digest == null) {
            return;
        }
        String actual = toHex(digest.digest());
        // Case is ignored, and spaces around the configured hash are trimmed before comparing.
        if (!actual.equalsIgnoreCase(expectedHash.trim())) {
            Files.deleteIfExists(tempJar);
            throw new IOException("SHA-256 mismatch. Expected " + expectedHash + " but got " + actual);
        }
    }

    private static void moveTempFile(Path tempJar, Path targetJar) throws IOException {
        try {
            // An atomic replace means the target is never seen half-written; file systems that
            // cannot do it get a plain replacing move.
            Files.move(tempJar, targetJar,
                    StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException ignored) {
            Files.move(tempJar, targetJar, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    private static String toHex(byte[] bytes) {
        StringBuilder builder = new StringBuilder(bytes.length * 2);
        for (byte value : bytes) {
            // %02x on a byte gives its two-digit unsigned form, so a 32-byte SHA-256 becomes 64
            // lowercase characters.
            builder.append(String.format("%02x", value));
        }
        return builder.toString();
    }
}
