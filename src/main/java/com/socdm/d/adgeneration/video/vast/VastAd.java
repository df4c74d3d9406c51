/*
 * Parses an inline VAST document into media files, tracking URLs keyed by event name, verification
 * script URLs and an information-icon click URL, and talks HTTP for ads and tracking. load
 * downloads the whole body and hands it to parse, which reads only the first InLine element. track
 * then sends every URL stored for an event on its own background thread. MediaFile.diskUrl starts
 * null and is filled in later by the manager from the cache.
 */
package com.socdm.d.adgeneration.video.vast;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * An inline VAST ad: its media files, tracking URLs by event ("impression" included), information
 * icon and verifications.
 */
public class VastAd {
  public static class MediaFile {
    public final String url;
    public final String type;
    /** Local path of the cached file, once cached. */
    public String diskUrl;

    MediaFile(String url, String type) {
      this.url = url;
      this.type = type;
    }
  }

  public static class Verification {
    public final String scriptUrl;

    Verification(String scriptUrl) {
      this.scriptUrl = scriptUrl;
    }
  }

  public final List<MediaFile> mediaFiles = new ArrayList<>();
  /**
   * Each event maps to its URLs in document order; duplicates are kept.
   */
  public final Map<String, List<String>> trackingUrls = new HashMap<>();
  public final List<Verification> verifications = new ArrayList<>();
  public String iconClickThrough;

  public List<Verification> getVerifications() {
    return verifications;
  }

  /**
   * Returns null when the XML is not an inline VAST ad with at least one media file; of several Ads,
   * the first inline one.
   */
  public static VastAd parse(String xml) {
    try {
      Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
          .parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
      // getElementsByTagName searches all descendants, so a nested InLine is found; only the first
      // in document order is used.
      List<Element> inlines = elements(doc, "InLine");
      if (inlines.isEmpty()) {
        return null;
      }
      Element inline = inlines.get(0);
      VastAd ad = new VastAd();
      for (Element e : elements(inline, "MediaFile")) {
        // getAttribute yields an empty string when type is missing, so such a file never matches
        // video/mp4 in bestMediaFile.
        ad.mediaFiles.add(new MediaFile(text(e), e.getAttribute("type")));
      }
      for (Element e : elements(inline, "Impression")) {
        ad.addTracking("impression", text(e));
      }
      for (Element e : elements(inline, "Tracking")) {
        // The event attribute becomes the key, so a Tracking element with event complete is sent
        // by track("complete").
        ad.addTracking(e.getAttribute("event"), text(e));
      }
      for (Element e : elements(inline, "Verification")) {
        List<Element> scripts = elements(e, "JavaScriptResource");
        // Only the first JavaScriptResource of a Verification is kept; one without any adds
        // nothing.
        if (!scripts.isEmpty()) {
          ad.verifications.add(new Verification(text(scripts.get(0))));
        }
      }
      List<Element> iconClicks = elements(inline, "IconClickThrough");
      ad.iconClickThrough = iconClicks.isEmpty() ? null : text(iconClicks.get(0));
      // An ad with no media files is treated like no ad.
      return ad.mediaFiles.isEmpty() ? null : ad;
    } catch (Exception e) {
      return null;
    }
  }

  /**
   * Fetches and parses the ad at url; blocks, so call it off the main thread.
   */
  public static VastAd load(String url) throws IOException {
    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
    // getInputStream throws IOException for HTTP error statuses, and load passes it to its caller.
    try (InputStream in = connection.getInputStream()) {
      // The \A delimiter matches only the start of input, so next returns the entire body as one
      // token; an empty body becomes an empty string, which fails to parse and yields null.
      Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A");
      return parse(scanner.hasNext() ? scanner.next() : "");
    } finally {
      connection.disconnect();
    }
  }

  /**
   * Requests every tracking URL of the event in the background.
   */
  public void track(String event) {
    List<String> urls = trackingUrls.get(event);
    if (urls == null) {
      return;
    }
    for (String url : urls) {
      // One thread per URL; reading the response code is what sends the request.
      new Thread(() -> {
        try {
          HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
          connection.getResponseCode();
          connection.disconnect();
        } catch (IOException ignored) {
          // Tracking is fire and forget.
        }
      }).start();
    }
  }

  private void addTracking(String event, String url) {
    if (!trackingUrls.containsKey(event)) {
      trackingUrls.put(event, new ArrayList<>());
    }
    trackingUrls.get(event).add(url);
  }

  private static List<Element> elements(Object parent, String tag) {
    // Document and Element each declare getElementsByTagName, but no shared type used here does,
    // hence the two casts; the NodeList is copied into a List for for-each loops.
    NodeList nodes = parent instanceof Document ? ((Document) parent).getElementsByTagName(tag)
        : ((Element) parent).getElementsByTagName(tag);
    List<Element> list = new ArrayList<>();
    for (int i = 0; i < nodes.getLength(); i++) {
      list.add((Element) nodes.item(i));
    }
    return list;
  }

  private static String text(Element e) {
    // Trims the whitespace and newlines that often surround URLs in VAST text.
    return e.getTextContent().trim();
  }
}
