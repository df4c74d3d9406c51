/*
 * Performs one write for a StorageFileWriter. The first run opens the output stream and truncates
 * the file to the writer's size; later runs write to that same stream, and each successful write
 * calls onSuccess. Any open, truncate or write failure calls onError and closes the writer, so
 * later tasks on that writer fail with the already-closed error.
 */
package com.elvovia.ad.internal.storage;

import com.elvovia.ad.internal.AdException;
import com.elvovia.ad.internal.ErrorCode;
import com.elvovia.ad.internal.util.Result;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.channels.FileChannel;

public class FileWriteTask implements Runnable {

    public final StorageFileWriter writer;
    public final byte[] data;
    public final int dataOffset;
    public final int dataLength;

    public FileWriteTask(StorageFileWriter writer, byte[] data, int dataOffset, int dataLength) {
        this.writer = writer;
        this.data = data;
        this.dataOffset = dataOffset;
        this.dataLength = dataLength;
    }

    @Override
    public void run() {
        Result<OutputStream> result;
        if (writer.outputStream != null) {
            result = Result.success(writer.outputStream);
        } else if (writer.closed) {
            result = Result.failure(new AdException(ErrorCode.FILE_WRITER_ALREADY_CLOSED));
        } else {
            Result<FileOutputStream> openResult = writer.fileStore.openOutputStream(writer.path);
            if (!openResult.success) {
                result = Result.failure(openResult.error);
            } else {
                FileOutputStream fos = openResult.value;
                // The stream is stored before truncation so that close can release it if
                // truncation fails.
                writer.outputStream = fos;
                // Truncating only shrinks a file longer than size bytes; a shorter file keeps its
                // length.
                FileChannel fc = fos.getChannel();
                try {
                    // truncate the file to the writer's size.
                    fc.truncate(writer.size);
                } catch (IOException e) {
                    result = Result.failure(new AdException(ErrorCode.FILE_WRITER_FILE_OUTPUT_STREAM_TRUNCATE_ERROR,
                            e));
                    writer.listener.onError(result.error);
                    writer.close();
                    return;
                }
                result = Result.success(writer.outputStream);
            }
        }
        if (!result.success) {
            writer.listener.onError(result.error);
            writer.close();
            return;
        }
        OutputStream os = result.value;
        try {
            // Writes dataLength bytes of data starting at dataOffset, so that range must lie
            // inside the array.
            os.write(data, dataOffset, dataLength);
        } catch (IOException e) {
            AdException ex = new AdException(ErrorCode.FILE_WRITER_FILE_OUTPUT_STREAM_WRITE_ERROR);
            writer.listener.onError(ex);
            writer.close();
            return;
        }
        writer.listener.onSuccess();
    }
}
