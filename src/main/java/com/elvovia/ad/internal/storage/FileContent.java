package com.elvovia.ad.internal.storage;

import java.nio.charset.StandardCharsets;

/**
 * The whole content of a stored file.
 */
public class FileContent {
    public final byte[] bytes;
    public final int size;

    public FileContent(byte[] bytes, int size) {
        this.bytes = bytes;
        this.size = size;
    }

    /**
     * Decodes only the first size bytes, so bytes may be longer than the content.
     */
    public String asString() {
        return new String(bytes, 0, size, StandardCharsets.UTF_8);
    }
}
