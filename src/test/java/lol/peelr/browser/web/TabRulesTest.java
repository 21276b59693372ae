/*
 * Pins the small decision helpers a browser tab leans on: the back-button order, long-press menu
 * offers, download names, file-chooser plans, per-site permissions with their JSON round trip,
 * origin normalising and labels, the desktop user agent and the find-in-page counter. Each test
 * passes literal inputs to a helper and asserts its exact output, so the tests share no state and
 * can run in any order.
 */
package lol.peelr.browser.web;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.EnumSet;
import java.util.List;
import java.util.Map;

import lol.peelr.browser.web.BackPlan.Step;
import lol.peelr.browser.web.SitePermissions.Answer;
import lol.peelr.browser.web.SitePermissions.Decision;
import lol.peelr.browser.web.SitePermissions.Kind;
import lol.peelr.browser.web.SitePermissions.Scope;

/** The rules the tab's jobs rest on, where no job test already pins them. */
@RunWith(RobolectricTestRunner.class)
public class TabRulesTest {

    @Test
    public void backPlanTakesTheFirstLayerThatHolds() {
        // Each row turns off the leading true flag, so the expected step moves one layer down: the
        // four booleans line up with EXIT_FULLSCREEN, CLOSE_FIND, LEAVE_ADDRESS and GO_BACK, in
        // that order of precedence.
        assertEquals(Step.EXIT_FULLSCREEN, BackPlan.decide(true, true, true, true, 3));
        assertEquals(Step.CLOSE_FIND, BackPlan.decide(false, true, true, true, 3));
        assertEquals(Step.LEAVE_ADDRESS, BackPlan.decide(false, false, true, true, 3));
        assertEquals(Step.GO_BACK, BackPlan.decide(false, false, false, true, 3));
        // With every flag false the number decides: 2 gives CLOSE_TAB, while 1 gives FINISH
        // instead.
        assertEquals(Step.CLOSE_TAB, BackPlan.decide(false, false, false, false, 2));
        assertEquals(Step.FINISH, BackPlan.decide(false, false, false, false, 1));
    }

    @Test
    public void hitMenuOffersOnlySchemesItMayActOn() {
        // A tel: link keeps only COPY_LINK.
        assertEquals(List.of(HitMenu.Action.COPY_LINK), HitMenu.of(HitMenu.ANCHOR, "tel:123", null).actions);
        // Leading space and mixed case do not hide a javascript: scheme, and such a hit gets no
        // menu at all.
        assertNull(HitMenu.of(HitMenu.ANCHOR, " JavaScript:go()", null));
        assertNull(HitMenu.of(HitMenu.IMAGE, "data:image/png;base64,AA", null));
        // The image is https but the link is javascript:, so the image actions stay and the link
        // is dropped to null.
        HitMenu m = HitMenu.of(HitMenu.IMAGE_ANCHOR, "https://i.example/x.png", "javascript:void(0)");
        assertNull(m.link);
        assertEquals(List.of(HitMenu.Action.OPEN_IMAGE, HitMenu.Action.DOWNLOAD_IMAGE, HitMenu.Action.SHARE_IMAGE,
                HitMenu.Action.COPY_IMAGE), m.actions);
        assertFalse(HitMenu.candidate(HitMenu.UNKNOWN));
    }

    @Test
    public void downloadNameFromHeaderOrUrlCleanedAndCapped() {
        // filename* beats filename and is percent-decoded as UTF-8: %C3%AF becomes ï and %20 a
        // space, while '+' stays literal.
        assertEquals("naïve a+b.txt", DownloadName.of("https://x.example/d", "attachment; filename*=UTF-8''na%C3%AFve%20a+b.txt; filename=\"no.txt\"", null, null));
        // Escaped quotes inside the quoted name are unescaped, then each quote becomes an
        // underscore.
        assertEquals("say _hi_.txt", DownloadName.of("https://x.example/d", "attachment; filename=\"say \\\"hi\\\".txt\"", null, null));
        // Without a header the last URL segment is decoded, so %2F becomes a slash and only b.txt
        // after it survives; the query is dropped.
        assertEquals("b.txt", DownloadName.of("https://x.example/a%2Fb.txt?dl=1", null, null, null));
        // A name lacking an extension gains one from the MIME type, with parameters after ';'
        // removed; for octet-stream nothing is added although the lookup would answer bin.
        assertEquals("report.pdf", DownloadName.of("https://x.example/report", null, "application/pdf; q=1", m -> "pdf"));
        assertEquals("report", DownloadName.of("https://x.example/report", null, "application/octet-stream", m -> "bin"));
        // A segment made only of dots leaves nothing, so the fallback name is used.
        assertEquals("download", DownloadName.of("https://x.example/...", null, null, null));
        assertEquals("env", DownloadName.of("https://x.example/d", "attachment; filename=\" .env. \"", null, null));
        // 150 n's plus .jpeg is 155 characters; cutting to 120 keeps the extension, so the stem
        // shrinks to 115.
        String capped = DownloadName.of("https://x.example/" + "n".repeat(150) + ".jpeg", null, null, null);
        assertEquals(120, capped.length());
        assertTrue(capped.endsWith("n.jpeg"));
    }

    @Test
    public void chooserPlanFromAcceptAndCapture() {
        ChooserPlan video = ChooserPlan.of(new String[] {"video/*"}, true, false, true, null);
        assertEquals(ChooserPlan.Capture.VIDEO, video.capture);
        assertFalse(video.offerPhoto || video.offerVideo);
        assertEquals(ChooserPlan.Capture.NONE, ChooserPlan.of(new String[] {"image/*"}, true, false, false, null).capture);
        // Extensions are matched case-insensitively, and the lookup's answer becomes the chooser
        // type.
        ChooserPlan pdf = ChooserPlan.of(new String[] {".PDF"}, false, false, true, e -> e.equals("pdf") ? "application/pdf" : null);
        assertEquals("application/pdf", pdf.type);
        assertFalse(pdf.offerPhoto || pdf.offerVideo);
        ChooserPlan two = ChooserPlan.of(new String[] {"Image/PNG, video/mp4", "image/png"}, false, true, true, null);
        assertEquals("*/*", two.type);
        assertArrayEquals(new String[] {"image/png", "video/mp4"}, two.mimeTypes);
        assertTrue(two.offerPhoto && two.offerVideo && two.multiple);
        ChooserPlan unknown = ChooserPlan.of(new String[] {".zzz"}, true, false, true, e -> null);
        assertEquals(ChooserPlan.Capture.PHOTO, unknown.capture);
        assertEquals("*/*", unknown.type);
    }

    @Test
    public void sitePermissionsDecideAndRoundTripJson() {
        String o = "https://example.com";
        SitePermissions p = new SitePermissions();
        // answer returns true for ALWAYS and ONCE, false for NEVER.
        assertTrue(p.answer(Scope.TAB, o, EnumSet.of(Kind.CAMERA), Answer.ALWAYS));
        // A request over several kinds asks unless every kind is settled.
        assertEquals(Decision.ASK, p.decide(Scope.TAB, o, EnumSet.of(Kind.CAMERA, Kind.MICROPHONE)));
        assertFalse(p.answer(Scope.TAB, o, EnumSet.of(Kind.LOCATION), Answer.NEVER));
        // One blocked kind blocks the whole request, even beside an allowed one.
        assertEquals(Decision.BLOCK, p.decide(Scope.TAB, o, EnumSet.of(Kind.CAMERA, Kind.LOCATION)));
        assertTrue(p.answer(Scope.TAB, o, EnumSet.of(Kind.MICROPHONE), Answer.ONCE));
        // ONCE is not stored: the microphone still reads ASK.
        assertEquals(Decision.ASK, p.get(Scope.TAB, o, Kind.MICROPHONE));
        // Decisions are kept per scope, so TAB answers do not reach MAIN.
        assertEquals(Decision.ASK, p.decide(Scope.MAIN, o, EnumSet.of(Kind.CAMERA)));
        assertEquals(Decision.BLOCK, p.decide(Scope.TAB, null, EnumSet.of(Kind.CAMERA)));
        SitePermissions back = SitePermissions.fromJson(p.toJson());
        // Only stored decisions survive JSON: camera allowed, location blocked, nothing for the
        // one-off microphone.
        assertEquals(Map.of(Kind.CAMERA, Decision.ALLOW, Kind.LOCATION, Decision.BLOCK), back.decided(Scope.TAB, o));
        assertEquals(p.toJson(), back.toJson());
        SitePermissions odd = SitePermissions.fromJson("{\"v\":1,\"sites\":{\"tab|https://Example.com\":{\"CAMERA\":\"ALLOW\"},"
                + "\"main|https://a.example\":{\"CAMERA\":\"ASK\",\"MICROPHONE\":\"BLOCK\",\"X\":\"ALLOW\"}}}");
        // ASK entries and the unknown kind X are dropped on load.
        assertEquals(Map.of(Kind.MICROPHONE, Decision.BLOCK), odd.decided(Scope.MAIN, "https://a.example"));
        assertTrue(odd.decided(Scope.TAB, "https://example.com").isEmpty());
        // A version other than 1 loads as empty, as does unparseable text below.
        assertTrue(SitePermissions.fromJson("{\"v\":2,\"sites\":{\"tab|https://a.example\":{\"CAMERA\":\"ALLOW\"}}}")
                .decided(Scope.TAB, "https://a.example").isEmpty());
        assertTrue(SitePermissions.fromJson("not json").decided(Scope.TAB, o).isEmpty());
    }

    @Test
    public void siteOriginNormalisesAndLabels() {
        // Scheme and host are lower-cased, the host's trailing dot and the default port 443
        // removed, and path and query discarded.
        assertEquals("https://example.com", SiteOrigin.of("HTTPS://Example.COM.:443/a?b"));
        assertEquals("http://example.com:8080", SiteOrigin.of("http://example.com:8080/"));
        assertNull(SiteOrigin.of("file:///sdcard/a.html"));
        assertNull(SiteOrigin.of("https://./"));
        assertEquals("http · example.com:8080", SiteOrigin.label("http://example.com:8080"));
        assertEquals("rs://node", SiteOrigin.label("https://node.rs.peelr.invalid"));
        assertEquals("Peelr", SiteOrigin.label("http://localhost"));
    }

    @Test
    public void desktopUaWithoutChromeOrAndroid() {
        // A mobile Android agent is replaced whole by a fixed desktop Linux string.
        assertEquals("Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/131.0.0.0 Safari/537.36",
                DesktopUa.of("Mozilla/5.0 (Linux; Android 9) AppleWebKit/534.30 Version/4.0 Mobile Safari/534.30"));
        assertEquals("Mozilla/5.0 (X11; Linux x86_64) Firefox/1", DesktopUa.of("Mozilla/5.0 (X11; Linux x86_64) Firefox/1"));
    }

    @Test
    public void findCountPinsAndSpeaks() {
        // The index 15 is pinned to the total 12, so the label reads 12/12.
        assertEquals("12/12", FindCount.label("a", 15, 12, true));
        assertEquals("\u2026", FindCount.label("a", 0, 0, false));
        // An empty query shows nothing, whatever the counts.
        assertEquals("", FindCount.label("", 1, 3, true));
        // Spoken text counts from one: index 0 of 12 is Match 1.
        assertEquals("Match 1 of 12", FindCount.spoken("a", 0, 12, true));
        assertEquals("No matches", FindCount.spoken("a", 0, 0, true));
        assertEquals("Searching", FindCount.spoken("a", 0, 0, false));
    }
}
