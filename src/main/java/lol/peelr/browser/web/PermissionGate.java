/*
 * Decides whether a WebView page may use the camera, the microphone or location, and passes the
 * result back to the WebView's PermissionRequest or geolocation callback. Both entry points lead
 * into ask, which checks the stored per-site decision for this scope. That decision either
 * refuses, goes straight on, or shows one prompt sheet at a time. A yes then goes through
 * withAndroid, which launches Android's runtime-permission request only for what the app still
 * lacks. The fields prompt, promptFor and promptGone track the single open sheet so a page's
 * cancel can take it down. afterAndroid holds the one pending continuation for Android's result.
 * siteSettings shows and resets the same stored decisions.
 */
package lol.peelr.browser.web;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.GeolocationPermissions;
import android.webkit.PermissionRequest;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lol.peelr.browser.R;
import lol.peelr.browser.ui.Notice;
import lol.peelr.browser.ui.Sheet;

/**
 * Answers a page's requests for the camera, the microphone and location.
 *
 * <p>A remembered answer per site ({@link SitePermissions}) is used when there is one; otherwise
 * the user is asked with a sheet offering Allow, Only this time and Don't allow. Android's own
 * runtime permissions are requested afterwards when they are still missing.
 */
public final class PermissionGate {

  private final ComponentActivity activity;
  /**
   * Passed to every store lookup and write, so decisions are kept apart per scope.
   */
  private final SitePermissions.Scope scope;

  /**
   * Filled on first use by store(), not in the constructor.
   */
  private SiteStore store;

  /** The prompt currently shown, if any. */
  private Sheet prompt;
  /** What the prompt is keyed to: the {@link android.webkit.PermissionRequest}, or the requesting
      origin for {@link GeolocationPermissions}. */
  private Object promptFor;
  /** Takes the prompt down from outside, without answering it. */
  private Runnable promptGone;
  /** What to do once Android's permission request has returned. */
  private Runnable afterAndroid;

  /**
   * Registered in the constructor because AndroidX only accepts result registrations made before
   * the activity is started, so the gate must be built early in the activity's life.
   */
  private final ActivityResultLauncher<String[]> androidAsk;

  public PermissionGate(ComponentActivity activity, SitePermissions.Scope scope) {
    this.activity = activity;
    this.scope = scope;
    this.androidAsk =
        activity.registerForActivityResult(
            new ActivityResultContracts.RequestMultiplePermissions(),
            result -> {
              // The continuation is read and the field cleared before it runs, so the continuation
              // may start another Android request without being refused as already pending. The
              // result map is ignored because the continuation checks each permission again
              // itself.
              Runnable next = afterAndroid;
              afterAndroid = null;
              if (next != null) {
                next.run();
              }
            });
  }

  /**
   * Fetches the shared SiteStore from the activity once and keeps it in the field.
   */
  private SiteStore store() {
    if (store == null) {
      store = SiteStore.get(activity);
    }
    return store;
  }

  // ---- camera + microphone --------------------------------------------------------------

  /** A page asks to use the camera and/or the microphone. */
  public void onRequest(WebView view, PermissionRequest request) {
    String[] resources = request.getResources();
    Set<SitePermissions.Kind> kinds = SitePermissions.kindsFor(resources);
    String page = SiteOrigin.of(view.getUrl());
    // kindsFor maps the WebView resource strings to kinds. If none is understood, or the page in
    // front has no http or https origin, the request is refused without a prompt.
    if (kinds.isEmpty() || page == null) {
      request.deny();
      return;
    }
    // The frame asking is not always the page in front.
    String asking = request.getOrigin() == null ? null : SiteOrigin.of(request.getOrigin().toString());
    // The request object itself is the prompt key, so onCanceled can match the open sheet to it by
    // identity.
    ask(
        page,
        asking,
        kinds,
        request,
        allowed -> {
          // Only the resources that match the allowed kinds are handed to grant; an empty result
          // becomes deny rather than a grant of nothing.
          String[] granted = allowed ? SitePermissions.resourcesFor(resources, kinds) : new String[0];
          if (granted.length == 0) {
            request.deny();
          } else {
            request.grant(granted);
          }
        });
  }

  /** The site stopped asking. Take the prompt down with it. */
  public void onCanceled(PermissionRequest request) {
    // Does nothing unless the sheet currently shown was opened for this very request object.
    dropPrompt(request);
  }

  // ---- location -------------------------------------------------------------------------

  /** A page asks for location. */
  public void onGeolocation(
      WebView view, String origin, GeolocationPermissions.Callback callback) {
    String page = SiteOrigin.of(view.getUrl());
    String asking = SiteOrigin.of(origin);
    // Without an http or https page, location is refused and retain is false, so the WebView keeps
    // no answer and the next request comes back here.
    if (page == null) {
      callback.invoke(origin, false, false);
      return;
    }
    // The stored decision is looked up by the page in front, not by the asking origin. retain is
    // always false, so the WebView never caches the answer itself and every request passes through
    // the gate.
    ask(
        page,
        asking,
        EnumSet.of(SitePermissions.Kind.LOCATION),
        origin, // keyed by the requesting origin, which is all the callback knows
        allowed -> callback.invoke(origin, allowed, false));
  }

  /** The page stopped asking. Take the prompt down with it. */
  public void onGeolocationHide() {
    // Location prompts are keyed by an origin String and camera or microphone prompts by a
    // PermissionRequest, so a String key means a location prompt is open. The hide callback
    // carries no origin, so whichever location prompt is open is dropped.
    if (promptFor instanceof String) {
      dropPrompt(promptFor);
    }
  }

  // ---- the gate -------------------------------------------------------------------------

  private void ask(
      String page,
      String asking,
      Set<SitePermissions.Kind> kinds,
      Object key,
      java.util.function.Consumer<Boolean> decision) {

    // Combines the stored decisions for all requested kinds on this page; anything other than
    // BLOCK or ALLOW leads to the prompt.
    SitePermissions.Decision remembered = store().perms.decide(scope, page, kinds);

    if (remembered == SitePermissions.Decision.BLOCK) {
      decision.accept(false);
      return;
    }
    if (remembered == SitePermissions.Decision.ALLOW) {
      // A remembered Allow still needs Android's permissions, which may have been taken away
      // since.
      withAndroid(kinds, decision);
      return;
    }

    // One question at a time: a second request while a prompt is showing is refused.
    if (prompt != null && prompt.showing()) {
      // Refusing leaves the open prompt's key and callbacks untouched; the second page can ask
      // again later.
      decision.accept(false);
      return;
    }

    showPrompt(
        page,
        asking,
        kinds,
        key,
        answer -> {
          // answer records the reply in the store and reports whether it grants. Only ALWAYS and
          // NEVER call save, so ONCE and DISMISSED are not written out.
          boolean granted = store().perms.answer(scope, page, kinds, answer);
          if (answer == SitePermissions.Answer.ALWAYS || answer == SitePermissions.Answer.NEVER) {
            store().save();
          }
          if (granted) {
            withAndroid(kinds, decision);
          } else {
            decision.accept(false);
          }
        });
  }

  private void showPrompt(
      String page,
      String asking,
      Set<SitePermissions.Kind> kinds,
      Object key,
      java.util.function.Consumer<SitePermissions.Answer> answered) {

    // A one-element array so the lambdas can change it. It is shared by once and promptGone, so
    // after either has run, the other path cannot answer.
    final boolean[] done = {false};
    // Every way out funnels here, so the request is answered exactly once.
    java.util.function.Consumer<SitePermissions.Answer> once =
        answer -> {
          if (done[0]) return;
          done[0] = true;
          // The gate state is cleared before answered runs, so if the decision leads to another
          // prompt, that prompt does not find an open sheet.
          Sheet sheet = prompt;
          prompt = null;
          promptFor = null;
          promptGone = null;
          if (sheet != null) {
            // Only the answers that let the site in get the sheet's success effect before it is
            // dismissed.
            if (answer == SitePermissions.Answer.ALWAYS || answer == SitePermissions.Answer.ONCE) {
              sheet.success();
            }
            sheet.dismiss();
          }
          answered.accept(answer);
        };

    // Closing the overlay answers DISMISSED, which ask passes to answer like any other reply.
    Sheet sheet =
        Sheet.overlay(
            activity,
            () -> once.accept(SitePermissions.Answer.DISMISSED));
    sheet.eyebrow("PEELR · SITE PERMISSION");
    sheet.title("Let this site use your " + SitePermissions.words(kinds) + "?");

    boolean iframe = asking != null && !asking.equals(page);
    sheet.site(
        SiteOrigin.label(page),
        iframe ? "Asked by a frame inside it: " + SiteOrigin.label(asking) : null);

    List<View> lines = new ArrayList<>();
    // One row per requested kind, in the set's iteration order.
    for (SitePermissions.Kind kind : kinds) {
      lines.add(sheet.row(icon(kind), title(kind), what(kind), null, 0, null));
    }
    sheet.body().addView(sheet.card(lines), sheet.margins(0, 0, 0, 0));

    sheet.note(
        "Peelr remembers Allow and Don't allow for this site only. "
            + "Change it any time: ⋮ → Site settings.",
        R.drawable.ic_menu_tune);

    sheet.primary("Allow", () -> once.accept(SitePermissions.Answer.ALWAYS), true);
    sheet.add("Only this time", Sheet.Style.OUTLINE, () -> once.accept(SitePermissions.Answer.ONCE));
    sheet.add("Don't allow", Sheet.Style.OUTLINE, () -> once.accept(SitePermissions.Answer.NEVER));
    sheet.noQuiet();

    // Stored only after the sheet is built, so dropPrompt can find it by key.
    prompt = sheet;
    promptFor = key;
    // Dismisses without calling answered, because the page has already withdrawn the request.
    // Setting done means that if dismissing triggers the overlay callback, once does nothing.
    promptGone =
        () -> {
          done[0] = true;
          prompt = null;
          promptFor = null;
          promptGone = null;
          sheet.dismiss();
        };
    sheet.show();
  }

  private void dropPrompt(Object key) {
    // Keys are compared by identity: the same PermissionRequest object, or for location the very
    // origin string stored when the prompt opened.
    if (promptGone != null && promptFor == key) {
      promptGone.run();
    }
  }

  // ---- ask Android ----------------------------------------------------------------------

  /**
   * Requests whatever Android permissions the kinds still lack, then reports whether all of them
   * are held.
   */
  private void withAndroid(Set<SitePermissions.Kind> kinds, java.util.function.Consumer<Boolean> decision) {
    // Gathers the Android permissions only for kinds that androidAllows reports as not yet
    // satisfied; satisfied kinds add nothing.
    List<String> missing = new ArrayList<>();
    for (SitePermissions.Kind kind : kinds) {
      if (androidAllows(kind)) continue;
      for (String permission : SitePermissions.androidPermissions(kind)) {
        missing.add(permission);
      }
    }
    // With nothing missing, the decision is given at once and no system dialog appears.
    if (missing.isEmpty()) {
      decision.accept(true);
      return;
    }
    // afterAndroid holds only one continuation, so an overlapping request is refused instead of
    // overwriting the first one's callback.
    if (afterAndroid != null) {
      // Another Android request is already pending.
      decision.accept(false);
      return;
    }
    afterAndroid =
        () -> {
          // After the system dialog every requested kind is checked again, not just the missing
          // ones, and the result is true only if all are allowed.
          boolean granted = true;
          for (SitePermissions.Kind kind : kinds) {
            granted &= androidAllows(kind);
          }
          if (!granted) {
            androidSaidNo(kinds);
          }
          decision.accept(granted);
        };
    androidAsk.launch(missing.toArray(new String[0]));
  }

  /** Whether each Android permission of the kind is currently granted. */
  private Map<String, Boolean> held(SitePermissions.Kind kind) {
    // Maps each Android permission of the kind to whether checkSelfPermission reports it granted.
    // SitePermissions.androidAllows then decides from this map whether the kind counts as allowed.
    Map<String, Boolean> statuses = new HashMap<>();
    for (String permission : SitePermissions.androidPermissions(kind)) {
      statuses.put(
          permission,
          ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED);
    }
    return statuses;
  }

  private boolean androidAllows(SitePermissions.Kind kind) {
    return SitePermissions.androidAllows(kind, held(kind));
  }

  /** Tells the user Android refused, with a way to the app's settings. */
  private void androidSaidNo(Set<SitePermissions.Kind> kinds) {
    Notice.show(
        activity,
        "Android has not given Peelr your " + SitePermissions.words(kinds) + ".",
        "Settings",
        () -> {
          try {
            activity.startActivity(
                new Intent(
                    Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.fromParts("package", activity.getPackageName(), null)));
          } catch (Exception ignored) {
            // No settings screen to open; nothing more to do.
          }
        });
  }

  // ---- ⋮ → Site settings ---------------------------------------------------------------

  /** Shows the connection state and the remembered permissions of the site at {@code url}. */
  public void siteSettings(String url) {
    String page = SiteOrigin.of(url);

    // A one-element array lets the dismiss lambda refer to the sheet that is being created in this
    // same statement.
    final Sheet[] sheet = new Sheet[1];
    sheet[0] =
        Sheet.overlay(
            activity,
            () -> sheet[0].dismiss());
    Sheet dialog = sheet[0];
    dialog.eyebrow("PEELR · SITE SETTINGS");
    dialog.title("This site");

    // A page without an http or https origin gets an explanatory sheet with no rows.
    if (page == null) {
      dialog.site("No site", null);
      dialog.error("This page is not a web site, so there is nothing to set.", 0xA6F4E7C6);
      dialog.quiet("Done", true);
      dialog.show();
      return;
    }

    // Here the full origin appears as the second line under the label, while on the prompt that
    // line names a frame.
    dialog.site(SiteOrigin.label(page), page);

    // A slot for the "Reset all" button, so a rebuild can remove the previous one.
    fillSettings(dialog, page, new TextView[1]);

    dialog.quiet("Done", true);
    dialog.show();
  }

  /**
   * Rebuilds the body from the store each time, including after every reset. reset[0] holds the
   * previous Reset all button, which removeAllViews on the body does not clear, so it is taken
   * from its parent explicitly to avoid a second copy.
   */
  private void fillSettings(Sheet dialog, String page, TextView[] reset) {
    dialog.body().removeAllViews();
    if (reset[0] != null) {
      ((ViewGroup) reset[0].getParent()).removeView(reset[0]);
      reset[0] = null;
    }
    List<View> rows = new ArrayList<>();
    // The connection row reflects only the origin's scheme.
    boolean https = SiteOrigin.secure(page);
    rows.add(
        dialog.row(
            https ? R.drawable.ic_bar_lock : R.drawable.ic_bar_unlocked,
            https ? "Connection is secure" : "Connection is not secure",
            https
                ? "What you send is encrypted on the way"
                : "Anyone on this network can read or change it",
            null,
            0,
            null));

    boolean any = false;
    for (SitePermissions.Kind kind : SitePermissions.Kind.values()) {
      SitePermissions.Decision decision = store().perms.get(scope, page, kind);
      // any becomes true when at least one kind has a stored ALLOW or BLOCK; only then is Reset
      // all offered.
      any |= decision != SitePermissions.Decision.ASK;
      String state =
          decision == SitePermissions.Decision.ALLOW
              ? "ALLOWED"
              : decision == SitePermissions.Decision.BLOCK ? "BLOCKED" : "ASK";
      int stateColor =
          decision == SitePermissions.Decision.ALLOW
              ? 0xFF3CBA6B
              : decision == SitePermissions.Decision.BLOCK ? 0xFFE0571F : 0xA6F4E7C6;

      String detail;
      if (decision == SitePermissions.Decision.ASK) {
        detail = "Asks first";
      } else if (decision == SitePermissions.Decision.ALLOW && !androidAllows(kind)) {
        // Allowed here, but blocked by Android: say which.
        detail =
            "Allowed here, but Android has not given Peelr the "
                + SitePermissions.word(kind)
                + " · tap to reset";
      } else {
        detail = "Tap to reset, so it asks again";
      }
      // ASK rows get no tap action. The others set that kind back to ASK, save, and rebuild the
      // sheet in place.
      Runnable tap =
          decision == SitePermissions.Decision.ASK
              ? null
              : () -> {
                store().perms.set(scope, page, kind, SitePermissions.Decision.ASK);
                store().save();
                fillSettings(dialog, page, reset);
                Notice.show(activity, title(kind) + " reset. The site will ask again (reload to apply now).");
              };
      View row = dialog.row(icon(kind), title(kind), detail, state, stateColor, tap);
      // Spells out the state for screen readers, for example "Camera, blocked, tap to reset".
      row.setContentDescription(title(kind) + ", " + state.toLowerCase(java.util.Locale.ROOT) + (tap != null ? ", tap to reset" : ""));
      rows.add(row);
    }
    dialog.body().addView(dialog.card(rows), dialog.margins(0, 0, 0, 0));

    if (any) {
      // forget clears every kind for this page in this scope. The rebuild then finds any false, so
      // the button is not added again.
      reset[0] = dialog.add("Reset all permissions for this site", Sheet.Style.OUTLINE, () -> {
        store().perms.forget(scope, page);
        store().save();
        fillSettings(dialog, page, reset);
        Notice.show(activity, "Permissions reset. The site will ask again.");
      });
    }
  }

  // ---- per-kind copy --------------------------------------------------------------------

  private static int icon(SitePermissions.Kind kind) {
    // Any kind other than camera or microphone falls to location here, and also in title and what.
    switch (kind) {
      case CAMERA: return R.drawable.ic_perm_camera;
      case MICROPHONE: return R.drawable.ic_perm_mic;
      default: return R.drawable.ic_perm_location;
    }
  }

  private static String title(SitePermissions.Kind kind) {
    switch (kind) {
      case CAMERA: return "Camera";
      case MICROPHONE: return "Microphone";
      default: return "Location";
    }
  }

  /** What is being handed over, in plain words. */
  private static String what(SitePermissions.Kind kind) {
    switch (kind) {
      case CAMERA: return "See through this phone's camera";
      case MICROPHONE: return "Hear through this phone's microphone";
      default: return "Know where this phone is";
    }
  }
}
