package com.socdm.adgeneration.video.cache;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Files kept under a size limit, least recently used first out. A journal of CLEAN (key, size),
 * READ and REMOVE lines survives restarts; a trim task evicts and compacts it in the background.
 */
public class DiskLruCache {
  static final String JOURNAL = "journal";
  static final int REDUNDANT_OP_COMPACT_THRESHOLD = 2000;

  final File directory;
  final long maxSize;
  /**
   * Access order: iteration runs from least to most recently used, and get or put moves a key to
   * the end. trimToSize evicts in this order.
   */
  final LinkedHashMap<String, Long> entries = new LinkedHashMap<>(0, 0.75f, true);
  /**
   * A single thread, so trims run one at a time.
   */
  final ExecutorService executor = Executors.newSingleThreadExecutor();
  long size;
  int redundantOpCount;
  /** The journal writer; null once the cache is closed. */
  Writer journalWriter;

  private DiskLruCache(File directory, long maxSize) {
    this.directory = directory;
    this.maxSize = maxSize;
  }

  public static DiskLruCache open(File directory, long maxSize) throws IOException {
    DiskLruCache cache = new DiskLruCache(directory, maxSize);
    directory.mkdirs();
    File journal = new File(directory, JOURNAL);
    if (journal.exists()) {
      int lines = 0;
      try (BufferedReader reader = new BufferedReader(new FileReader(journal))) {
        // Replays the journal in order. CLEAN adds or resizes an entry, REMOVE drops it, and any
        // other line only moves the key to most recent.
        for (String line; (line = reader.readLine()) != null; lines++) {
          String[] parts = line.split(" ");
          if (parts[0].equals("CLEAN")) {
            cache.entries.put(parts[1], Long.parseLong(parts[2]));
          } else if (parts[0].equals("REMOVE")) {
            cache.entries.remove(parts[1]);
          } else {
            // A get in access order is what records the read.
            cache.entries.get(parts[1]);
          }
        }
      }
      for (long length : cache.entries.values()) {
        cache.size += length;
      }
      // Lines beyond one per live entry are redundant. For example, 10 lines for 3 entries count
      // as 7.
      cache.redundantOpCount = lines - cache.entries.size();
    }
    // Appends to the existing journal rather than replacing it.
    cache.journalWriter = new FileWriter(journal, true);
    return cache;
  }

  /**
   * The key of a URL: the hex SHA-1 of it.
   */
  public static String keyOf(String url) {
    try {
      StringBuilder sb = new StringBuilder();
      for (byte b : MessageDigest.getInstance("SHA-1").digest(url.getBytes(StandardCharsets.UTF_8))) {
        sb.append(String.format("%02x", b));
      }
      return sb.toString();
    } catch (NoSuchAlgorithmException e) {
      throw new IllegalStateException(e);
    }
  }

  /**
   * The cached file of key, or null.
   */
  public synchronized File get(String key) throws IOException {
    // Also null after close. A hit moves the key to the most recently used end.
    if (journalWriter == null || entries.get(key) == null) {
      return null;
    }
    journal("READ " + key);
    return new File(directory, key);
  }

  /**
   * Where to write the content of key before committing it.
   */
  public File tempFile(String key) {
    // Kept in the cache folder, so the rename in commit only moves it within that folder.
    return new File(directory, key + ".tmp");
  }

  public synchronized void commit(String key) throws IOException {
    File file = new File(directory, key);
    if (!tempFile(key).renameTo(file)) {
      throw new IOException("cannot commit " + key);
    }
    // Recommitting a key replaces its size, so size grows by the difference. For example, 300
    // bytes over 100 adds 200.
    Long old = entries.put(key, file.length());
    size += file.length() - (old == null ? 0 : old);
    journal("CLEAN " + key + " " + file.length());
  }

  public synchronized void remove(String key) throws IOException {
    Long old = entries.remove(key);
    if (old != null) {
      new File(directory, key).delete();
      size -= old;
      journal("REMOVE " + key);
    }
  }

  public synchronized long size() {
    return size;
  }

  public synchronized void close() throws IOException {
    if (journalWriter != null) {
      journalWriter.close();
      journalWriter = null;
    }
    executor.shutdown();
  }

  private void journal(String line) throws IOException {
    journalWriter.write(line + "\n");
    journalWriter.flush();
    redundantOpCount++;
    // Every journal line counts toward redundancy. Trims are submitted off the caller's thread
    // once the cache is over size or the journal needs a rebuild.
    if (size > maxSize || journalRebuildRequired()) {
      executor.submit(new DiskCacheTrimTask(this));
    }
  }

  /** Trims to size: evicts the least recently used entries while over maxSize. */
  void trimToSize() throws IOException {
    // Iterates a copy because remove changes entries. Goes oldest first and stops once size is at
    // or under maxSize.
    for (String key : new ArrayList<>(entries.keySet())) {
      if (size <= maxSize) {
        break;
      }
      remove(key);
    }
  }

  /** Whether the journal holds enough redundant lines to be rebuilt. */
  boolean journalRebuildRequired() {
    // Needs both at least 2000 redundant lines and at least as many as there are entries. For
    // example, 2500 redundant lines over 3000 entries still waits.
    return redundantOpCount >= REDUNDANT_OP_COMPACT_THRESHOLD && redundantOpCount >= entries.size();
  }

  /** Rebuilds the journal with one CLEAN line per entry, oldest first. */
  void rebuildJournal() throws IOException {
    // Closed first so the old journal is no longer written while it is replaced.
    journalWriter.close();
    File temp = new File(directory, JOURNAL + ".tmp");
    try (Writer writer = new FileWriter(temp)) {
      for (Map.Entry<String, Long> entry : entries.entrySet()) {
        writer.write("CLEAN " + entry.getKey() + " " + entry.getValue() + "\n");
      }
    }
    // The new journal is written in full under a temp name, then replaces the old one in one
    // rename.
    if (!temp.renameTo(new File(directory, JOURNAL))) {
      throw new IOException("cannot replace the journal");
    }
    // Later lines append to the rebuilt journal.
    journalWriter = new FileWriter(new File(directory, JOURNAL), true);
  }
}
