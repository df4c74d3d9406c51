/*
 * Maps each key to a plain file directly under root and wraps each file operation so that failures
 * come back as a Result or Status carrying FILE_STORE_IO_ERROR. FileOutputStream needs the parent
 * directory to exist, so ensureDirectory must succeed before write or openOutputStream can create
 * files. read loads a whole file into memory. write replaces a file's content, and
 * openOutputStream appends to it.
 */
package com.elvovia.ad.internal.storage;

import com.elvovia.ad.Logger;
import com.elvovia.ad.internal.AdException;
import com.elvovia.ad.internal.ErrorCode;
import com.elvovia.ad.internal.util.Result;
import com.elvovia.ad.internal.util.Status;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The files of the cache, each named by its key, directly under root.
 */
public class FileStore {
    public final File root;

    public FileStore(File root, Logger log) {
        this.root = root;
    }

    public Status ensureDirectory() {
        try {
            // isDirectory is checked first because mkdirs returns false when the directory already
            // exists.
            if (root.isDirectory() || root.mkdirs()) {
                return Status.success();
            }
            return Status.failure(new AdException(ErrorCode.FILE_STORE_IO_ERROR, "cannot create " + root));
        } catch (SecurityException e) {
            return Status.failure(new AdException(ErrorCode.FILE_STORE_IO_ERROR, e));
        }
    }

    public File getFilePath(String key) {
        return new File(root, key);
    }

    public Result<Boolean> exists(String key) {
        try {
            return Result.success(getFilePath(key).exists());
        } catch (SecurityException e) {
            return Result.failure(new AdException(ErrorCode.FILE_STORE_IO_ERROR, e));
        }
    }

    public Result<Integer> getSize(String key) {
        try {
            // File.length returns 0 for a missing file, so a key with no file reads as size 0
            // rather than failing.
            return Result.success((int) getFilePath(key).length());
        } catch (SecurityException e) {
            return Result.failure(new AdException(ErrorCode.FILE_STORE_IO_ERROR, e));
        }
    }

    public Result<FileContent> read(String key) {
        try {
            File file = getFilePath(key);
            // The buffer is sized from the length taken before opening; readFully throws
            // EOFException if the file then holds fewer bytes, which becomes a failure.
            byte[] bytes = new byte[(int) file.length()];
            try (DataInputStream is = new DataInputStream(new FileInputStream(file))) {
                is.readFully(bytes);
            }
            return Result.success(new FileContent(bytes, bytes.length));
        } catch (IOException | SecurityException e) {
            return Result.failure(new AdException(ErrorCode.FILE_STORE_IO_ERROR, e));
        }
    }

    public Result<Void> write(String key, byte[] data) {
        // Without the append flag, FileOutputStream truncates an existing file, so data replaces
        // earlier content. An empty array leaves a zero-length file, which is how CacheEntry
        // writes its marker.
        try (FileOutputStream os = new FileOutputStream(getFilePath(key))) {
            os.write(data);
            return Result.success(null);
        } catch (IOException | SecurityException e) {
            return Result.failure(new AdException(ErrorCode.FILE_STORE_IO_ERROR, e));
        }
    }

    public Result<List<String>> list() {
        // File.list returns null when root is missing, is not a directory or cannot be read, and
        // that is reported as a failure.
        String[] names = root.list();
        if (names == null) {
            return Result.failure(new AdException(ErrorCode.FILE_STORE_IO_ERROR, "cannot list " + root));
        }
        // Copied into an ArrayList so callers can add or remove names; the list from Arrays.asList
        // alone is fixed-size.
        return Result.success(new ArrayList<>(Arrays.asList(names)));
    }

    /**
     * A file that is already gone counts as deleted.
     */
    public Result<Void> delete(String key) {
        File file = getFilePath(key);
        // delete returns false for a file that does not exist, so the exists check turns that case
        // into success.
        if (file.delete() || !file.exists()) {
            return Result.success(null);
        }
        return Result.failure(new AdException(ErrorCode.FILE_STORE_IO_ERROR, "cannot delete " + file));
    }

    public Result<InputStream> openInputStream(String key) {
        try {
            // The caller owns the opened stream and must close it.
            return Result.success(new FileInputStream(getFilePath(key)));
        } catch (IOException | SecurityException e) {
            return Result.failure(new AdException(ErrorCode.FILE_STORE_IO_ERROR, e));
        }
    }

    /**
     * Opens for appending, so the writer's truncate keeps the bytes already written below its size.
     */
    public Result<FileOutputStream> openOutputStream(String key) {
        try {
            return Result.success(new FileOutputStream(getFilePath(key), true));
        } catch (IOException | SecurityException e) {
            return Result.failure(new AdException(ErrorCode.FILE_STORE_IO_ERROR, e));
        }
    }
}
