/*
 * Wraps the web view and catches touches at dispatch. A downward drag at the top of the page
 * becomes a pull that moves and spins a disc, and a long enough release runs the refresh callback.
 * dispatchTouchEvent tracks down, armed and lastY on the ordinary path. arm() must be called
 * from outside while a finger is down for a pull to be possible. startPull then switches to
 * pulling, and from then on every event goes to pull until up or cancel. spinning blocks new pulls
 * until done() or the giveUp timer hides the disc.
 */
package lol.peelr.browser.web;

import android.content.Context;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.util.function.Supplier;

import lol.peelr.browser.R;
import lol.peelr.browser.ui.Sheet;

/**
 * Pull to refresh above a {@link PeelrWebView}.
 *
 * <p>Once armed, a downward drag while the page is at its top takes over the gesture: the page
 * gets a cancel, and a disc follows the finger. Released far enough, the disc spins and the
 * refresh runs.
 */
public final class PullRefresh extends FrameLayout {

  private final Supplier<PeelrWebView> page;
  private final Runnable refresh;
  private final ImageView disc;

  /**
   * Pixel distances from the constructor: max is passed to PullModel with the drag, trigger is the
   * pull that refreshes, and rest is the hidden position above the top edge.
   */
  private final float max;
  private final float trigger;
  private final float rest;
  private final int slop;
  /** Stops the spinning disc if the refresh never reports back. */
  private final Runnable giveUp = this::done;

  private boolean down;
  private boolean armed;
  private boolean pulling;
  /** A refresh is running, so another pull cannot start. */
  private boolean spinning;
  private float armY;
  private float lastY;

  public PullRefresh(Context context, Supplier<PeelrWebView> page, Runnable refresh) {
    super(context);
    this.page = page;
    this.refresh = refresh;

    // For example, at density 2.0 max is 280 px, trigger 176 px, rest -112 px and the disc 80 px
    // square.
    float dp = context.getResources().getDisplayMetrics().density;
    this.slop = ViewConfiguration.get(context).getScaledTouchSlop();
    this.max = 140f * dp;
    this.trigger = 88f * dp;
    this.rest = -56f * dp;

    this.disc = new ImageView(context);
    disc.setImageResource(R.drawable.ic_bar_reload);
    disc.setColorFilter(0xFFFFD23F);
    disc.setScaleType(ImageView.ScaleType.CENTER);
    disc.setBackground(
        Sheet.round(0xFF13110C, Math.round(20 * dp), 0xFF2E2A1C, Math.max(1, Math.round(dp))));
    disc.setElevation(6 * dp);
    disc.setTranslationY(rest); // out of sight until a pull has actually begun
    disc.setVisibility(INVISIBLE);
    disc.setContentDescription("Reload");
    float size = 40 * dp;
    addView(disc, new LayoutParams(Math.round(size), Math.round(size), Gravity.CENTER_HORIZONTAL | Gravity.TOP));
  }

  /**
   * Arms a pull for the finger currently down, measured from its last position. Ignored when no
   * finger is down, a refresh is running or the gesture is already armed.
   */
  public void arm() {
    if (down && !spinning && !armed) {
      armed = true;
      // The arm point is the last finger Y seen when arming first happened, so startPull's slop is
      // measured from there, however often the page reports its top during the drag.
      armY = lastY;
    }
  }

  /** The refresh finished (or was given up on): hide the disc. */
  public void done() {
    // The guard makes repeated calls harmless: the refresh reporting back and the giveUp timer can
    // both call this, and only the first hides the disc.
    if (!spinning) return;
    spinning = false;
    hideDisc();
  }

  // ---- the gesture ----------------------------------------------------------------------

  @Override
  public boolean dispatchTouchEvent(MotionEvent event) {
    // Once pulling, the child never sees the rest of the gesture; startPull already sent it a
    // cancel.
    if (pulling) {
      pull(event);
      return true;
    }

    switch (event.getActionMasked()) {
      case MotionEvent.ACTION_DOWN:
        down = true;
        // Each new finger-down clears any arming left from the previous gesture, so arming must be
        // done again for each touch.
        armed = false;
        lastY = event.getY();
        break;
      case MotionEvent.ACTION_MOVE:
        lastY = event.getY();
        if (armed && startPull(event)) {
          return true; // this MOVE begins the pull, so it is consumed whole
        }
        break;
      case MotionEvent.ACTION_POINTER_DOWN:
        armed = false; // more fingers belong to the page
        break;
    }

    boolean handled = super.dispatchTouchEvent(event);

    int action = event.getActionMasked();
    // Up and cancel clear the state only after the child has handled them, so a gesture that never
    // became a pull ends as usual.
    if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
      down = false;
      armed = false;
    }
    return handled;
  }

  /**
   * Starts the pull once the finger has moved down past the touch slop with the page at its top.
   * If the page can scroll up, it keeps the gesture.
   */
  private boolean startPull(MotionEvent event) {
    PeelrWebView web = page.get();
    // If the page can still scroll up, arming is dropped for the rest of this gesture, so
    // scrolling back to the top mid-drag does not start a pull.
    if (web == null || web.canScrollVertically(-1)) {
      armed = false;
      return false;
    }
    // For example, with slop 16 and armY 300, a move to y 316 is ignored and a move to y 317
    // starts the pull.
    if (event.getY() - armY <= slop) {
      return false;
    }

    pulling = true;
    // Measuring from here makes the disc start from rest, with the slop distance not counted.
    armY = event.getY(); // pull length is measured from here
    disc.animate().cancel();
    disc.setAlpha(0.4f);
    disc.setVisibility(VISIBLE);

    // The page gets a cancel; from here on only this view handles the pointer.
    MotionEvent cancel = MotionEvent.obtain(event);
    cancel.setAction(MotionEvent.ACTION_CANCEL);
    super.dispatchTouchEvent(cancel);
    cancel.recycle();
    return true;
  }

  private void pull(MotionEvent event) {
    // The same pulled value sets position, rotation and opacity, and decides whether to refresh.
    float pulled = PullModel.offset(event.getY() - armY, max);

    switch (event.getActionMasked()) {
      case MotionEvent.ACTION_MOVE:
        disc.setTranslationY(rest + pulled);
        // Rotation is progress times 270 degrees, and opacity rises from the 0.4 set in startPull
        // as progress grows.
        disc.setRotation(PullModel.progress(pulled, trigger) * 270f);
        disc.setAlpha(0.4f + PullModel.progress(pulled, trigger) * 0.6f);
        break;

      case MotionEvent.ACTION_UP:
        pulling = false;
        down = false;
        armed = false;
        // On release the disc either spins near the top while refresh runs, or slides back out of
        // sight.
        if (PullModel.refreshes(pulled, trigger)) {
          spinning = true;
          disc.performHapticFeedback(android.view.HapticFeedbackConstants.VIRTUAL_KEY);
          disc.animate()
              .translationY(rest + trigger * 0.8f)
              .alpha(1f)
              .rotationBy(720f)
              .setDuration(900)
              .start();
          refresh.run();
          // A refresh that never reports back must not leave the disc hanging over the page.
          removeCallbacks(giveUp);
          postDelayed(giveUp, 8000);
        } else {
          hideDisc();
        }
        break;

      // A cancel from the system ends the pull without refreshing.
      case MotionEvent.ACTION_CANCEL:
        pulling = false;
        down = false;
        armed = false;
        hideDisc();
        break;
    }
  }

  private void hideDisc() {
    disc.animate().cancel();
    disc.animate()
        .translationY(rest)
        .alpha(0f)
        .setDuration(180)
        .withEndAction(() -> disc.setVisibility(INVISIBLE))
        .start();
  }

  @Override
  public void addView(View child, int index, ViewGroup.LayoutParams params) {
    super.addView(child, index, params);
    // Keep the disc above any child added later.
    if (disc != null && child != disc) {
      disc.bringToFront();
    }
  }
}
