/*
 * Performs one read for a StorageFileReader. The first run opens the file and skips to the
 * reader's offset, and later runs reuse the open stream, so each task continues where the previous
 * one stopped. A run delivers its bytes through onRead followed by onEnd. A failure instead goes
 * to the error listener and closes the reader.
 */
package com.elvovia.ad.internal.storage;

import com.elvovia.ad.internal.AdException;
import com.elvovia.ad.internal.ErrorCode;
import com.elvovia.ad.internal.movie.partialcache.MovieCacheListener;
import com.elvovia.ad.internal.util.Result;

import java.io.IOException;
import java.io.InputStream;

public class FileReadTask implements Runnable {

    public final int requestLength;
    public final StorageFileReader reader;

    public FileReadTask(StorageFileReader reader, int requestLength) {
        this.reader = reader;
        this.requestLength = requestLength;
    }

    @Override
    public void run() {
        // A negative length would make the byte array allocation below throw, so it is reported as
        // an error instead.
        if (requestLength < 0) {
            StorageFileReader.reportError(reader,
                    new AdException(ErrorCode.FILE_READER_READ_NEGATIVE_LENGTH, "Request length: " + requestLength));
            return;
        }
        Result<InputStream> result;
        if (reader.inputStream != null) {
            result = Result.success(reader.inputStream);
        } else if (reader.closed) {
            result = Result.failure(new AdException(ErrorCode.FILE_READER_ALREADY_CLOSED));
        } else {
            result = reader.fileStore.openInputStream(reader.path);
            if (result.success) {
                reader.inputStream = result.value;
                // skip to the reader's offset, giving up after 16 attempts.
                long offset = 0;
                // skip may return fewer bytes than asked, so the loop repeats. Example: offset
                // 1000 with skips of 400, 400 and 200 stops after three attempts. Sixteen short or
                // zero-length skips leave offset below the target, which gives the threshold
                // error.
                for (int i = 0; offset < reader.offset && i < 16; ++i) {
                    try {
                        long readSize = reader.inputStream.skip(reader.offset - offset);
                        offset += readSize;
                    } catch (IOException ex) {
                        result = Result.failure(new AdException(ErrorCode.FILE_READER_FILE_INPUT_STREAM_SKIP_ERROR,
                                ex));
                        break;
                    }
                }
                if (result.success) {
                    if (offset < reader.offset) {
                        result = Result.failure(new AdException(ErrorCode.FILE_READER_FILE_INPUT_STREAM_SKIP_EXCEED_THRESHOLD));
                    } else {
                        // happy case
                        result = Result.success(reader.inputStream);
                    }
                }
            }
        }
        if (!result.success) {
            StorageFileReader.reportError(reader, result.error);
            return;
        }
        InputStream s = result.value;
        byte[] data = new byte[requestLength];
        int readLen;
        try {
            // One read call may return fewer than requestLength bytes, or -1 at end of file. Both
            // -1 and 0 are delivered as an empty array of length 0.
            readLen = s.read(data);
        } catch (IOException ex) {
            StorageFileReader.reportError(reader,
                    new AdException(ErrorCode.FILE_READER_FILE_INPUT_STREAM_READ_ERROR));
            return;
        }
        if (readLen > 0) {
            ((MovieCacheListener) reader.listener).onRead(reader, data, readLen);
        } else {
            ((MovieCacheListener) reader.listener).onRead(reader, StorageFileReader.EMPTY_BYTES, 0);
        }
        ((MovieCacheListener) reader.listener).onEnd();
    }
}
