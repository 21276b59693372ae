/*
 * Keeps per-site answers for camera, microphone and location access in memory and turns them into
 * one decision per request. kindsFor maps a request's WebView resource names to kinds, decide
 * combines the stored answers for those kinds, answer records what the person chose in the dialog,
 * and resourcesFor narrows the request to the kinds allowed. All answers live in one map keyed by
 * scope and origin, shared by the synchronized instance methods. toJson and fromJson carry that
 * map to and from text, while androidAllows checks the matching Android grants on its own.
 */
package lol.peelr.browser.web;

import android.Manifest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.json.JSONObject;

/**
 * The permissions you've given websites, and the rules for asking.
 *
 * A site either has an answer for a kind of access, or it doesn't (which
 * means "ask me"). Answers are remembered per scope and origin.
 */
public final class SitePermissions {

    /** WebView's resource name for microphone capture. */
    public static final String RESOURCE_AUDIO = "android.webkit.resource.AUDIO_CAPTURE";
    /** WebView's resource name for camera capture. */
    public static final String RESOURCE_VIDEO = "android.webkit.resource.VIDEO_CAPTURE";

    /** What may be done. ASK means "have the user decide", not "no answer". */
    public enum Decision { ASK, ALLOW, BLOCK }

    /** Something a website can ask for on top of what it already has. */
    public enum Kind { CAMERA, MICROPHONE, LOCATION }

    /** Which set of answers a decision belongs to. */
    public enum Scope { TAB, MAIN }

    /** What the person chose in the dialog. */
    public enum Answer { ALWAYS, ONCE, NEVER, DISMISSED }

    /**
     * Keyed by key(scope, origin); an inner map exists only while it holds at least one ALLOW or
     * BLOCK, because set removes ASK entries and drops maps that become empty, so a missing key
     * reads as ASK for every kind.
     */
    private final Map<String, EnumMap<Kind, Decision>> sites = new TreeMap<>();

    /**
     * Lowercased scope name, a bar, then the origin, e.g. scope TAB with origin o gives "tab|o";
     * fromJson splits at the first bar and uppercases the part before it to get the scope back.
     */
    static String key(Scope scope, String origin) {
        return scope.name().toLowerCase(Locale.ROOT) + "|" + origin;
    }

    /**
     * A stored ALLOW or BLOCK is returned as is; a missing inner map and a missing entry for the
     * kind both come out as ASK.
     */
    public synchronized Decision get(Scope scope, String origin, Kind kind) {
        if (origin == null) return Decision.BLOCK;
        // Without an origin nothing is asked, access is denied: there is
        // nothing to remember an answer for.
        EnumMap<Kind, Decision> map = sites.get(key(scope, origin));
        Decision d = map == null ? null : map.get(kind);
        return d == null ? Decision.ASK : d;
    }

    /**
     * The decision to act on for a whole request at once. Everything asked
     * for together is decided together: if any kind is blocked, everything
     * is blocked.
     */
    public synchronized Decision decide(Scope scope, String origin, Set<Kind> kinds) {
        // An empty kind set means the request named nothing this class maps (kindsFor ignores
        // other resources), so it is blocked instead of prompted for.
        if (origin == null || kinds.isEmpty()) return Decision.BLOCK;
        boolean allAllowed = true;
        for (Kind k : kinds) {
            Decision d = get(scope, origin, k);
            // One BLOCK ends the loop at once; otherwise any ASK keeps the whole request at ASK,
            // e.g. CAMERA stored as ALLOW with MICROPHONE unset gives ASK, so the dialog covers
            // both kinds together.
            if (d == Decision.BLOCK) return Decision.BLOCK;
            if (d != Decision.ALLOW) allAllowed = false;
        }
        return allAllowed ? Decision.ALLOW : Decision.ASK;
    }

    /**
     * Record an answer from the dialog, and report whether the request
     * should be allowed to proceed.
     *
     * ONCE is not stored here, so an answer that was already there is left
     * as it was.
     */
    public synchronized boolean answer(Scope scope, String origin, Set<Kind> kinds, Answer a) {
        // A null origin stores nothing and denies, matching get and decide.
        if (origin == null) return false;
        switch (a) {
            case ALWAYS:
                // Each kind is written separately, so ALWAYS for camera and microphone leaves two
                // ALLOW entries under the same key.
                for (Kind k : kinds) set(scope, origin, k, Decision.ALLOW);
                return true;
            case ONCE:
                return true;
            case NEVER:
                // BLOCK is stored for every kind, so a later decide for any request containing one
                // of them returns BLOCK without asking.
                for (Kind k : kinds) set(scope, origin, k, Decision.BLOCK);
                return false;
            case DISMISSED:
            default:
                // Dismissing a prompt means not now: nothing is stored.
                return false;
        }
    }

    public synchronized void set(Scope scope, String origin, Kind kind, Decision d) {
        if (origin == null) return;
        String key = key(scope, origin);
        EnumMap<Kind, Decision> map = sites.get(key);
        // ASK deletes the entry instead of storing it, and the site key goes with its last entry,
        // so forget, decided and toJson only ever see real answers.
        if (d == Decision.ASK) {
            if (map != null) {
                map.remove(kind);
                if (map.isEmpty()) sites.remove(key);
            }
            return;
        }
        if (map == null) sites.put(key, map = new EnumMap<>(Kind.class));
        map.put(kind, d);
    }

    /** Forget everything said about a site. */
    public synchronized void forget(Scope scope, String origin) {
        // Removes every kind under this scope and origin at once; the same origin under the other
        // scope is untouched.
        if (origin != null) sites.remove(key(scope, origin));
    }

    /** The answers we hold for a site, for showing to the user. */
    public synchronized Map<Kind, Decision> decided(Scope scope, String origin) {
        EnumMap<Kind, Decision> map = origin == null ? null : sites.get(key(scope, origin));
        // A new EnumMap is returned, so the caller cannot change the stored answers and later
        // changes do not show in it.
        return map == null ? Collections.emptyMap() : new EnumMap<>(map);
    }

    // --- WebView's own resource vocabulary, translated ---

    /** Which of our kinds an incoming request is actually asking for. */
    public static Set<Kind> kindsFor(String[] resources) {
        // Duplicates collapse in the set and the result follows enum order, not request order;
        // null input gives an empty set, which decide then blocks.
        Set<Kind> out = EnumSet.noneOf(Kind.class);
        if (resources == null) return out;
        for (String r : resources) {
            if (RESOURCE_VIDEO.equals(r)) out.add(Kind.CAMERA);
            else if (RESOURCE_AUDIO.equals(r)) out.add(Kind.MICROPHONE);
            // Any other resource is not mapped to a kind.
        }
        return out;
    }

    /** WebView's names for just the kinds we agreed to share. */
    public static String[] resourcesFor(String[] requested, Set<Kind> allowed) {
        List<String> out = new ArrayList<>();
        // Only resources that were requested and whose kind is in allowed are kept, in request
        // order; unknown names are dropped, so the result is empty when nothing matches.
        if (requested != null) for (String r : requested) {
            if (RESOURCE_VIDEO.equals(r)
                    && allowed.contains(Kind.CAMERA)) out.add(r);
            else if (RESOURCE_AUDIO.equals(r)
                    && allowed.contains(Kind.MICROPHONE)) out.add(r);
        }
        return out.toArray(new String[0]);
    }

    /**
     * What Android must allow before a kind of access can be given at all.
     * Location lists both its precise and its approximate permission, one
     * being enough.
     */
    public static String[] androidPermissions(Kind k) {
        // Any kind not named here falls to the location list, the same as LOCATION.
        switch (k) {
            case CAMERA: return new String[]{Manifest.permission.CAMERA};
            case MICROPHONE: return new String[]{Manifest.permission.RECORD_AUDIO};
            case LOCATION:
            default: return new String[]{
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION};
        }
    }

    /**
     * Whether Android has granted what this kind needs: any one of the
     * location permissions, otherwise every permission listed.
     */
    public static boolean androidAllows(Kind k, Map<String, Boolean> grants) {
        String[] perms = androidPermissions(k);
        // Location needs just one permission, e.g. only ACCESS_COARSE_LOCATION mapped to TRUE is
        // enough; other kinds need every listed permission mapped to TRUE, and a missing or null
        // entry counts as not granted.
        if (k == Kind.LOCATION) {
            for (String p : perms) if (Boolean.TRUE.equals(grants.get(p))) return true;
            return false;
        }
        for (String p : perms) if (!Boolean.TRUE.equals(grants.get(p))) return false;
        return true;
    }

    /** "camera, microphone and location" — for the prompts, in plain words. */
    public static String words(Set<Kind> kinds) {
        List<String> w = new ArrayList<>();
        // Words follow the set's iteration order.
        for (Kind k : kinds) w.add(word(k));
        if (w.isEmpty()) return "";
        if (w.size() == 1) return w.get(0);
        StringBuilder sb = new StringBuilder(w.get(0));
        // Middle words are joined with commas and the last with "and", e.g. three kinds give
        // "camera, microphone and location" and two give "camera and microphone".
        for (int i = 1; i < w.size() - 1; i++) sb.append(", ").append(w.get(i));
        sb.append(" and ").append(w.get(w.size() - 1));
        return sb.toString();
    }

    public static String word(Kind k) {
        switch (k) {
            case CAMERA: return "camera";
            case MICROPHONE: return "microphone";
            case LOCATION: return "location";
            default: return "location";
        }
    }

    // --- persistence ---

    public synchronized String toJson() {
        try {
            JSONObject root = new JSONObject();
            // The version lets fromJson ignore text written in any other layout.
            root.put("v", 1);
            JSONObject all = new JSONObject();
            // Each site key becomes one object mapping kind names to decision names; since ASK is
            // never stored, only ALLOW and BLOCK appear.
            for (Map.Entry<String, EnumMap<Kind, Decision>> site : sites.entrySet()) {
                JSONObject per = new JSONObject();
                for (Map.Entry<Kind, Decision> d : site.getValue().entrySet()) {
                    per.put(d.getKey().name(), d.getValue().name());
                }
                all.put(site.getKey(), per);
            }
            root.put("sites", all);
            return root.toString();
        } catch (Exception e) {
            // Failures from building the JSON surface as an unchecked exception instead of
            // returning partial text.
            throw new IllegalStateException(e);
        }
    }

    public static SitePermissions fromJson(String json) {
        SitePermissions out = new SitePermissions();
        // Null or empty text, a version other than 1 and a missing sites object all give empty
        // answers.
        if (json == null || json.isEmpty()) return out;
        try {
            JSONObject root = new JSONObject(json);
            if (root.optInt("v") != 1) return out;
            JSONObject all = root.optJSONObject("sites");
            if (all == null) return out;
            for (Iterator<String> keys = all.keys(); keys.hasNext();) {
                String key = keys.next();
                // key is "<scope>|<origin>"; entries whose origin is not
                // already in SiteOrigin's normal form are skipped.
                int bar = key.indexOf('|');
                if (bar < 0) continue;
                Scope scope;
                // An unknown scope name skips just that site.
                try { scope = Scope.valueOf(key.substring(0, bar).toUpperCase(Locale.ROOT)); }
                catch (Exception e) { continue; }
                String origin = key.substring(bar + 1);
                // The origin must equal SiteOrigin.of applied to itself, so only keys already in
                // that form are loaded.
                if (!origin.equals(SiteOrigin.of(origin))) continue;
                JSONObject per = all.optJSONObject(key);
                if (per == null) continue;
                for (Iterator<String> ks = per.keys(); ks.hasNext();) {
                    String name = ks.next();
                    // Entries go through set, so an ASK in the file is dropped instead of stored,
                    // and an unknown kind name or a value that is not a decision name skips only
                    // that entry.
                    try { out.set(scope, origin, Kind.valueOf(name), Decision.valueOf(per.getString(name))); }
                    catch (Exception ignored) {}
                }
            }
        } catch (Exception e) {
            // A damaged file starts empty.
            return new SitePermissions();
        }
        return out;
    }
}
