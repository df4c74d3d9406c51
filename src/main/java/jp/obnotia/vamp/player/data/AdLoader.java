/*
 * Parses VAST XML into an AdContent and reports every outcome through the listener, so setListener
 * must come first. Each load reads only the first Ad. Wrapper tracking builds up in the loader
 * across load calls until an inline ad or any failure clears it, so one loader serves one wrapper
 * chain at a time. An inline ad's tracking, media, companions, verifications, progress offsets and
 * extension data are gathered by readContent.
 */
package jp.obnotia.vamp.player.data;

import java.io.ByteArrayInputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import jp.obnotia.vamp.player.VAMPPlayerError;
import jp.obnotia.vamp.player.model.AdButton;
import jp.obnotia.vamp.player.model.AdContent;
import jp.obnotia.vamp.player.vast.VerificationResource;

/**
 * Reads a VAST ad. A wrapper hands its ad URL to the listener, which loads what it answers into
 * the same loader; the wrappers' tracking is kept for the inline ad. Extensions of type "vamp"
 * give the end card's button (Button wait, auto, size, visible), the Thumbnail and the
 * CustomReferenceData; the Ad's "type" attribute gives the content type.
 */
public class AdLoader {
    public interface AdLoadListener {
        void onUrlResolved(URL url);

        void onAdLoaded(AdLoader loader);

        void onAdLoadFailed(AdLoader loader, VAMPPlayerError code, String message);
    }

    private AdLoadListener listener;
    private AdContent content;
    private final Map<String, List<String>> wrapperTracking = new HashMap<>();

    public void setListener(AdLoadListener listener) {
        this.listener = listener;
    }

    public AdContent getContent() {
        return content;
    }

    public void load(String xml) {
        Document doc;
        try {
            doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            fail("Malformed ad XML: " + e.getMessage());
            return;
        }
        // getElementsByTagName searches all descendants, so an Ad at any depth counts and only the
        // first in document order is used.
        List<Element> ads = elements(doc.getDocumentElement(), "Ad");
        if (ads.isEmpty()) {
            fail("No ad.");
            return;
        }
        Element ad = ads.get(0);
        // Tracking is read before the wrapper check so that a wrapper's tracking can be kept for
        // the inline ad.
        Map<String, List<String>> tracking = readTracking(ad);
        List<Element> wrapperUri = elements(ad, "VASTAdTagURI");
        if (!wrapperUri.isEmpty()) {
            // URLs are appended, so several wrapper levels pile up under the same event names.
            addAll(wrapperTracking, tracking);
            try {
                listener.onUrlResolved(new URL(text(wrapperUri.get(0))));
            } catch (MalformedURLException e) {
                fail("Bad wrapper URL: " + e.getMessage());
            }
            return;
        }
        // Inline URLs come first, then the wrappers': an impression list may read [inline URL,
        // wrapper URL].
        addAll(tracking, wrapperTracking);
        // Cleared so the next chain does not inherit this chain's tracking.
        wrapperTracking.clear();
        try {
            content = readContent(ad, tracking);
        } catch (MalformedURLException | NumberFormatException e) {
            fail("Bad ad: " + e.getMessage());
            return;
        }
        listener.onAdLoaded(this);
    }

    /**
     * Every failure, whether parse, structure or URL, is reported as SERVER_ERROR.
     */
    private void fail(String message) {
        wrapperTracking.clear();
        listener.onAdLoadFailed(this, VAMPPlayerError.SERVER_ERROR, message);
    }

    private static AdContent readContent(Element ad, Map<String, List<String>> tracking) throws MalformedURLException {
        // The first ClickThrough anywhere in the Ad is shared by every media file and companion.
        String clickThrough = first(ad, "ClickThrough");
        List<MediaFile> mediaFiles = new ArrayList<>();
        List<MediaInfo> mediaInfos = new ArrayList<>();
        for (Element file : elements(ad, "MediaFile")) {
            int width = number(file, "width");
            int height = number(file, "height");
            mediaFiles.add(new MediaFile(text(file), width, height, "true".equals(file.getAttribute("default")), clickThrough));
            // An empty MediaFile text gives a null URL in MediaInfo, while the MediaFile entry
            // keeps the empty string.
            URL url = text(file).isEmpty() ? null : new URL(text(file));
            mediaInfos.add(new MediaInfo(url, file.getAttribute("type"), width, height, number(file, "bitrate")));
        }
        List<MediaFile> companions = new ArrayList<>();
        for (Element companion : elements(ad, "Companion")) {
            String resource = first(companion, "StaticResource");
            if (resource != null) {
                // Companions without a StaticResource are skipped.
                companions.add(new MediaFile(resource, number(companion, "width"), number(companion, "height"), false, clickThrough));
            }
        }
        ArrayList<VerificationResource> verifications = new ArrayList<>();
        for (Element verification : elements(ad, "Verification")) {
            HashMap<String, URL> events = new HashMap<>();
            for (Element event : elements(verification, "Tracking")) {
                // Two Tracking entries with the same event in one Verification keep only the later
                // URL; an empty URL text throws MalformedURLException.
                events.put(event.getAttribute("event"), new URL(text(event)));
            }
            String script = first(verification, "JavaScriptResource");
            verifications.add(new VerificationResource(script == null ? null : new URL(script), events));
        }
        List<AdContent.Progress> progress = new ArrayList<>();
        for (Element event : elements(ad, "Tracking")) {
            String offset = event.getAttribute("offset");
            // A percent offset "25%" becomes Progress(url, 25, true); a time offset "00:00:05.500"
            // becomes Progress(url, 5500, false) through millis.
            if ("progress".equals(event.getAttribute("event")) && !offset.isEmpty()) {
                progress.add(offset.endsWith("%")
                        ? new AdContent.Progress(text(event), Integer.parseInt(offset.substring(0, offset.length() - 1)), true)
                        : new AdContent.Progress(text(event), millis(offset), false));
            }
        }
        AdButton button = null;
        String thumbnail = null;
        String customReferenceData = null;
        // With several "vamp" extensions the later one wins: thumbnail and custom data are
        // overwritten, with null when it lacks them, while the button changes only if it has one.
        for (Element extension : elements(ad, "Extension")) {
            if ("vamp".equals(extension.getAttribute("type"))) {
                List<Element> buttons = elements(extension, "Button");
                if (!buttons.isEmpty()) {
                    Element b = buttons.get(0);
                    // A missing visible attribute reads as the empty string, so the button is
                    // visible unless the attribute is exactly "false".
                    button = new AdButton(b.getAttribute("wait"), b.getAttribute("auto"), number(b, "size"),
                            !"false".equals(b.getAttribute("visible")));
                }
                thumbnail = first(extension, "Thumbnail");
                customReferenceData = first(extension, "CustomReferenceData");
            }
        }
        List<Element> linear = elements(ad, "Linear");
        // The empty string when there is no Linear or no skipoffset attribute.
        String skipOffset = linear.isEmpty() ? "" : linear.get(0).getAttribute("skipoffset");
        // Characters other than letters, digits, underscore and hyphen become underscores: "a/b 1"
        // gives "a_b_1", and an empty id gives "ad".
        String key = ad.getAttribute("id").replaceAll("[^A-Za-z0-9_-]", "_");
        return new AdContent(key.isEmpty() ? "ad" : key, ad.getAttribute("type"), skipOffset, clickThrough, thumbnail,
                customReferenceData, mediaFiles, mediaInfos, companions, button, verifications, tracking, progress);
    }

    /**
     * Tracking URLs by event: impression, error, clickTracking and the Tracking events of the
     * linear and companion creatives (progress aside).
     */
    private static Map<String, List<String>> readTracking(Element ad) {
        Map<String, List<String>> tracking = new HashMap<>();
        for (String tag : new String[] {"Impression", "Error", "ClickTracking"}) {
            for (Element e : elements(ad, tag)) {
                // The event name is the tag with a lowercase first letter, so "ClickTracking"
                // becomes "clickTracking".
                String event = Character.toLowerCase(tag.charAt(0)) + tag.substring(1);
                add(tracking, event, text(e));
            }
        }
        for (Element e : elements(ad, "Tracking")) {
            String event = e.getAttribute("event");
            // Tracking inside a Verification, whose grandparent is that element, is left to its
            // VerificationResource.
            boolean ofVerification = "Verification".equals(((Element) e.getParentNode().getParentNode()).getTagName());
            if (!"progress".equals(event) && !ofVerification) {
                add(tracking, event, text(e));
            }
        }
        return tracking;
    }

    /**
     * Duplicates and their order are kept.
     */
    private static void add(Map<String, List<String>> tracking, String event, String url) {
        if (!tracking.containsKey(event)) {
            tracking.put(event, new ArrayList<String>());
        }
        tracking.get(event).add(url);
    }

    private static void addAll(Map<String, List<String>> to, Map<String, List<String>> from) {
        for (Map.Entry<String, List<String>> entry : from.entrySet()) {
            for (String url : entry.getValue()) {
                add(to, entry.getKey(), url);
            }
        }
    }

    /**
     * Seconds with optional fraction come last and each earlier part is worth 60 times the next:
     * "01:02:03.5" gives 3.5 + 2*60 + 1*3600 = 3723.5 seconds, truncated to 3723500.
     */
    private static int millis(String time) {
        String[] parts = time.split(":");
        double seconds = Double.parseDouble(parts[parts.length - 1]);
        for (int i = parts.length - 2, unit = 60; i >= 0; i--, unit *= 60) {
            seconds += Integer.parseInt(parts[i]) * unit;
        }
        return (int) (seconds * 1000);
    }

    /**
     * All descendants in document order, not just direct children.
     */
    private static List<Element> elements(Element parent, String tag) {
        NodeList nodes = parent.getElementsByTagName(tag);
        List<Element> list = new ArrayList<>();
        for (int i = 0; i < nodes.getLength(); i++) {
            list.add((Element) nodes.item(i));
        }
        return list;
    }

    private static String first(Element parent, String tag) {
        List<Element> found = elements(parent, tag);
        return found.isEmpty() ? null : text(found.get(0));
    }

    private static String text(Element e) {
        // getTextContent joins all descendant text, CDATA included, and trim drops the whitespace
        // around URLs.
        return e.getTextContent().trim();
    }

    private static int number(Element e, String attribute) {
        String value = e.getAttribute(attribute);
        // A missing attribute gives 0; non-numeric text throws NumberFormatException, which load
        // turns into a failure.
        return value.isEmpty() ? 0 : Integer.parseInt(value);
    }
}
