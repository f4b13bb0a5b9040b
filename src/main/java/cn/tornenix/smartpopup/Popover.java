package cn.tornenix.smartpopup;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Rect;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;

/**
 * Similar to iOS Popover
 */
public class Popover implements View.OnClickListener {

  /**
   * Created in show() and cleared to null by close(); null while the popover is not shown.
   */
  @Nullable
  ViewGroup popupView;

  @Nullable
  ViewGroup popupViewContent;

  /**
   * Doubles as the open flag: show() does nothing while it is non-null, and close() does nothing
   * while it is null.
   */
  @Nullable
  View backOverlay;


  View contentLayout;

  final Activity activity;

  final ViewGroup activityView;

  /**
   * maybe null
   */
  final View actionBarView;

  View viewOrigin;

  /**
   * the color of the overlay.
   */
  int backOverlayColor = Color.parseColor("#CC333333");


  /**
   * A negative value leaves the layout params of popupView as addView gave them; only values of
   * zero or more override.
   */
  int height = -1;

  int width = -1;

  /**
   * the margin of the content inside the popover
   */
  Margin margin = null;

  /**
   * the duration of opening the popover.
   */
  long openDuration = 150;

  /**
   * the duration of closing the popover.
   */
  long closeDuration = 150;

  /**
   * the align of the popover when open.
   */
  Align align = Align.Auto;

  /**
   * should show shadow
   */
  boolean shadow = true;

  /**
   * the triangle arrow size, not used yet.
   */
  float arrowSize = 13;

  boolean autoClose = true;

  /**
   * is it cancelable by press back key, not used yet.
   */
  boolean cancelable;

  /**
   * Only set true once the open animation ends; show() and close() reset it to false.
   */
  boolean handleClick = false;

  boolean isAnimating = false;


  /**
   * Scale of the origin view relative to the popover, so the open animation starts at the origin's
   * size. A 50-wide origin with a 200-wide popover gives 0.25, grown to 1.
   */
  float differenceScaleX;
  float differenceScaleY;
  /**
   * Never assigned here, so the open animation's start translation stays at the float default of
   * 0.
   */
  float differenceTranslationX;
  float differenceTranslationY;

  Popover(Activity activity) {
    this.activity = activity;
    // Attaching overlay and popover to android.R.id.content places them above the activity's
    // layout without touching its hierarchy.
    activityView = (ViewGroup) activity.findViewById(android.R.id.content);
    actionBarView = activityView.findViewById(R.id.action_bar_container);
  }


  public static Popover with(Activity activity) {
    return new Popover(activity);
  }


  /**
   * set the view from which this popover popups out.
   * @param viewOrigin the view
   * @return Popover
   */
  public Popover from(View viewOrigin) {
    this.viewOrigin = viewOrigin;
    return this;
  }

  /**
   * set the contentLayout of the popover as the layout.
   * @param layoutResId the layout id
   * @return Popover
   */
  public Popover content(int layoutResId) {
    // popupView is null until show() runs, so inflation has no parent; passing false keeps the
    // view unattached until show() adds it.
    View inflaterView = LayoutInflater.from(activity).inflate(layoutResId, popupView, false);
    content(inflaterView);
    return this;
  }

  /**
   * set the contentLayout of the popover as the view.
   * @param view the view, which will be full to the popover
   * @return Popover
   */
  public Popover content(View view) {
    contentLayout = view;
    return this;
  }

  public Popover width(int width){
    this.width = width;
    return this;
  }

  public Popover height(int height){
    this.height = height;
    return this;
  }

  /**
   * set the margin of the popover.
   * @param left margin-left
   * @param top margin-top
   * @param right margin-right
   * @param bottom margin-bottom
   * @return Popover
   */
  public Popover margin(int left, int top, int right, int bottom) {
    this.margin = new Margin(left, top, right, bottom);
    return this;
  }

  /**
   * set the popover align left from the origin view.
   * if you invoke this, the auto align will be turned off.
   * @return Popover
   */
  public Popover alignLeft() {
    align = Align.Left;
    return this;
  }

  /**
   * set the popover align right from the origin view.
   * if you invoke this, the auto align will be turned off.
   * @return Popover
   */
  public Popover alignRight() {
    align = Align.Right;
    return this;
  }


  /**
   * set the popover align top from the origin view.
   * if you invoke this, the auto align will be turned off.
   * @return Popover
   */
  public Popover alignTop() {
    align = Align.Top;
    return this;
  }

  /**
   * set the popover align bottom from the origin view.
   * if you invoke this, the auto align will be turned off.
   * @return Popover
   */
  public Popover alignBottom() {
    align = Align.Bottom;
    return this;
  }


  /**
   * set the popover align center of the origin view.
   * if you invoke this, the auto align will be turned off.
   * @return Popover
   */
  public Popover alignCenter() {
    align = Align.Center;
    return this;
  }


  /**
   * switch the popover align to auto mode.
   * that is when the popover opened, it would check which trend the popover show toward.
   * default value is Auto
   * @return Popover
   */
  public Popover autoAlign() {
    align = Align.Auto;
    return this;
  }

  /**
   * set the triangle height
   * @param size the triangle height
   * @return Popover
   */
  public Popover arrowSize(float size) {
    this.arrowSize = size;
    return this;
  }

  /**
   * set is close the view when user click.
   * It's true by default.
   * @param autoClose weather it's close automatically or not, default is true
   * @return Popover
   */
  public Popover autoClose(boolean autoClose) {
    this.autoClose = autoClose;
    return this;
  }

  /**
   * set the backOverlayColor int
   * @param color the back overlay's color, default Color.parseColor("#CC333333")
   * @return Popover
   */
  public Popover backOverlayColor(int color) {
    this.backOverlayColor = color;
    return this;
  }

  /**
   * set is cancelable.
   * the popover can be closed by press back key or not.
   * default false
   * @param cancelable is it can be cancelled by key back
   * @return Popover
   */
  public Popover cancelable(boolean cancelable) {
    this.cancelable = cancelable;
    return this;
  }

  /**
   * set the open duration
   * @param openDuration ms, default 150
   * @return Popover
   */
  public Popover openDuration(long openDuration) {
    this.openDuration = openDuration;
    return this;
  }

  /**
   * set the close duration
   * @param closeDuration ms, default 150
   * @return Popover
   */
  public Popover closeDuration(long closeDuration) {
    this.closeDuration = closeDuration;
    return this;
  }

  /**
   * set should show shadowShadow
   * @param shadow show shadowShadow if it's true
   * @return Popover
   */
  public Popover shadow(boolean shadow) {
    this.shadow = shadow;
    return this;
  }

  /**
   * is it can close, just same.
   * @return Popover
   */
  public boolean canClose() {
    return backOverlay != null;
  }

  /**
   * Same test as canClose(): open exactly while backOverlay exists.
   */
  public boolean isOpened() {
    return backOverlay != null;
  }


  /**
   * the Align type of the popover
   */
  enum Align {
    Auto,
    Left,
    Top,
    Bottom,
    Right,
    Center
  }

  /**
   * the Margin of the popover
   */
  class Margin {
    int left;
    int top;
    int bottom;
    int right;

    Margin(){
      this(0,0,0,0);
    }

    public Margin(int left, int top, int right, int bottom){
      this.left = left;
      this.top = top;
      this.bottom = bottom;
      this.right = right;
    }
  }


  class Offset {
    float x;
    float y;

    Offset(){}
    Offset(float x, float y){
      this.x = x;
      this.y = y;
    }

    @Override
    public String toString() {
      return "Offset{" +
              "x=" + x +
              ", y=" + y +
              '}';
    }
  }

  /**
   * the top of the visible rect, falling back to the view's Y when it is not positive.
   */
  float getY(View view) {
    // getGlobalVisibleRect yields a top of 0 or less for a view at the screen edge or not visible;
    // the view's own Y is used then.
    Rect rect = new Rect();
    view.getGlobalVisibleRect(rect);
    float y = rect.top;
    if ( y <= 0 ) {
      y = ViewCompat.getY(view);
    }
    return y;
  }

  /**
   * the left of the visible rect, falling back to the view's X when it is not positive.
   */
  float getX(View view) {
    Rect rect = new Rect();
    view.getGlobalVisibleRect(rect);
    float x = rect.left;
    if ( x <= 0 ) {
      x = ViewCompat.getX(view);
    }
    return x;
  }

  /**
   * get the view rect on the screen.
   * @param view the view
   * @return the rect
   */
  Rect getRect(View view) {
    Rect rect = new Rect();
    view.getGlobalVisibleRect(rect);
    return rect;
  }

  /**
   * get the status bar height of the device when the popover opens.
   * @return status bar height
   */
  float getStatusBarHeight() {
    // Taken as the top of the content view on screen, which includes the status bar and anything
    // else above the content.
    return getY(activityView);
  }

  /**
   * the main method to show the popover
   */
  public void show() {

    // Calling show() while already open would stack a second overlay and popover.
    if (backOverlay != null) return;

    handleClick = false;

    // create the overlay
    backOverlay = new View(activity);
    backOverlay.setBackgroundColor(backOverlayColor);

    // add the overlay to activityView
    activityView.addView(backOverlay, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

    // Added after the overlay is attached so the fade runs on a laid-out view.
    Smarter.attach(backOverlay).animate().alpha(0, 1);

    backOverlay.setOnClickListener(this);

    // create popover, the outer part
    popupView = new FrameLayout(activity);

    // create the content part
    popupViewContent = new FrameLayout(activity);

    // add the popover to the activityView. So its size can be fixed.
    activityView.addView(popupView);

    // A margin with both sides non-negative on an axis stretches the content to the popover's size
    // on that axis, minus the margins; a negative side on an axis falls back to wrap content
    // there.
    if ( margin != null ) {
      final FrameLayout.LayoutParams linearParams = new FrameLayout.LayoutParams(
              (margin.left >= 0 && margin.right >= 0) ? ViewGroup.LayoutParams.MATCH_PARENT : ViewGroup.LayoutParams.WRAP_CONTENT,
              (margin.top >= 0 && margin.bottom >= 0) ? ViewGroup.LayoutParams.MATCH_PARENT : ViewGroup.LayoutParams.WRAP_CONTENT
      );
      linearParams.setMargins(margin.left, margin.top, margin.right, margin.bottom);
      // pull popupViewContent into popupView
      popupView.addView(popupViewContent, linearParams);
    }
    else {
      // pull popupViewContent into popupView
      popupView.addView(popupViewContent, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    // fill popupView
    final ViewGroup.LayoutParams popupViewLayoutParams = popupView.getLayoutParams();

    // Must run after addView, since getLayoutParams() returns the params the parent gave
    // popupView.
    if ( width >= 0 ) {
      popupViewLayoutParams.width = width;
    }

    if ( height >= 0 ) {
      popupViewLayoutParams.height = height;
    }

    popupView.setLayoutParams(popupViewLayoutParams);

    // with shadow, the content gets the background and the popover an elevation.
    if ( !shadow ) {
      // if not shadow, we just draw real background of contentLayout to popupView background, not to popupViewContent.
      popupView.setBackgroundColor(contentLayout.getSolidColor());
    } else {
      // contentLayout is dereferenced in both branches, so show() needs content set first.
      if ( popupViewContent != null ) {
        popupViewContent.setBackgroundColor(contentLayout.getSolidColor());
      }
      ViewCompat.setElevation(popupView, 6);
    }


    // add the real content to popupViewContent
    if ( contentLayout != null && popupViewContent != null ) {
      // A view can only have one parent; detaching it lets the same content be shown again after a
      // close.
      if ( contentLayout.getParent() != null ) {
        ((ViewGroup) contentLayout.getParent()).removeView(contentLayout);
      }
      popupViewContent.addView(contentLayout);
    }

    // animate once the popover has been measured.
    Smarter.attach(popupView).pivotX(0).pivotY(0).invisible().waitForSize(new Smarter.Listeners.Size() {
      @Override
      public void onSize(Smarter smarter) {

        // Without an origin the popover stays invisible, since the reveal below never runs.
        if (viewOrigin == null){
          return;
        }

        // calculate the difference scale
        differenceScaleX = viewOrigin.getWidth() * 1f / popupView.getWidth();
        differenceScaleY = viewOrigin.getHeight() * 1f / popupView.getHeight();


        // Measured before translation, so both rects are in untranslated layout positions.
        Rect myRect = getRectInScreen(popupViewContent);
        Rect originRect = getRectInScreen(viewOrigin);

        // Auto is overwritten with the chosen side, so a later show() reuses that side unless
        // autoAlign() is called again.
        if (align.equals(Align.Auto)){
          generateAlign(myRect, originRect);
        }

        Offset offset = generateOffset(myRect, originRect);


        // show the view with animation from the original view
        Smarter.attach(popupView).translationX(differenceTranslationX).translationY(differenceTranslationY).visible()
                .animate()
                .scaleX(differenceScaleX, 1)
                .scaleY(differenceScaleY, 1)
                .translationX(differenceTranslationX, offset.x)
                .translationY(differenceTranslationY, offset.y)
                .duration(openDuration)
                .end(new Smarter.Listeners.End() {
                  @Override
                  public void onEnd() {
                    // Clicks on the overlay only close the popover after the open animation
                    // completes; a popover closed before then has no overlay left.
                    if (backOverlay == null) return;
                    backOverlay.setClickable(true);
                    handleClick = true;
                  }
                })
                .pullOut()
                .thenAttach(popupViewContent).visible()
                .animate().startDelay(openDuration - 100).alpha(0, 1);
      }
    });


  }

  /**
   * close the popover
   * @param force close directly if true, else with animation
   */
  public boolean close(boolean force) {

    // Returns false when there is nothing to close, true when a close was started.
    if (backOverlay == null) return false;

    handleClick = false;

    // clear the popover and the mask layer


    Smarter.Listeners.End clearListener = new Smarter.Listeners.End() {
      @Override
      public void onEnd() {
        // remove the overlay from activity view
        activityView.removeView(backOverlay);
        // Nulling backOverlay marks the popover as closed, so show() can run again.
        backOverlay = null;

        // remove the popover view
        activityView.removeView(popupView);
        popupView = null;

        isAnimating = false;
      }
    };

    isAnimating = true;
    if (force){
      // With force the views are removed at once, without animation.
      clearListener.onEnd();
    }
    else {
      // The overlay fades over closeDuration, then the popover over half of it; clearing happens
      // at the end of the second animation.
      Smarter.attach(backOverlay).animate().alpha(0).duration(closeDuration)
              .thenAnimate(popupView).alpha(0).duration(closeDuration / 2)
              .end(clearListener);
    }

    return true;

  }

  @Override
  public void onClick(View v) {
    if ( autoClose && handleClick ) {
      close(false);
    }
  }

  /**
   * Picks the first side with room for the popover in this order: below, above, right, left, else
   * center. With the content bottom at 1000 on screen, origin bottom 600 and popover height 300,
   * 300 < 400 selects Bottom.
   */
  void generateAlign(Rect myRect, Rect originRect) {

    Rect screenRect = getRectInScreen(activityView);

    float maxWidth = screenRect.width();


    // first check bottom, top, right, left, at last center.
    if ( myRect.height() < screenRect.bottom - originRect.bottom ) {
      align = Align.Bottom;
    }
    else if ( myRect.height() < originRect.top - screenRect.top ) {
      align = Align.Top;
    }
    else if ( myRect.width() < maxWidth - originRect.right ) {
      align = Align.Right;
    }
    else if ( myRect.width() < originRect.left ) {
      align = Align.Left;
    }
    else {
      align = Align.Center;
    }

  }


  /**
   * calculate the translation that places the popover next to the origin view according to align.
   * @param contentSize the popover rect
   * @param originSize the origin view rect
   * @return the offset to translate the popover by
   */
  Offset generateOffset(Rect contentSize, Rect originSize){
    Offset offset = new Offset(0, 0);
    Rect screenRect = getRectInScreen(activityView);
    screenRect.top += getStatusBarHeight();

    if ( align.equals(Align.Left) ) {
      // Puts the popover's right edge on the origin's left edge, vertically centred on it.
      offset.x = originSize.left - contentSize.right;
      offset.y = originSize.centerY() - contentSize.centerY();

      // If the centred popover would leave the screen vertically, it is shifted by the origin's
      // relative position.
      if ( offset.y + contentSize.top < 0 || offset.y + contentSize.bottom > screenRect.height() ) {
        // out of the screen, shift according to the origin's position on the screen
        float rate = originSize.centerY() * 1f / screenRect.height();
        // Simplifies to originCenter + height * (0.5 - rate) - contentCenter. With the origin at
        // 10% of the screen height, 40% of the popover ends above the origin's centre and 60%
        // below.
        offset.y = ((originSize.centerY() + contentSize.height() * (1 - rate))
                + (originSize.centerY() - contentSize.height() * rate)) / 2 - contentSize.centerY();

        // greater than anchor
        if ( contentSize.height() > originSize.height() ) {
          if ( originSize.top < contentSize.top + offset.y ) {
            offset.y += originSize.top - (contentSize.top + offset.y);
          } else if ( originSize.bottom > contentSize.bottom + offset.y ) {
            offset.y += originSize.bottom - (contentSize.bottom + offset.y);
          }
        }

      }
    }
    else if ( align.equals(Align.Top) ) {
      offset.y = originSize.top - contentSize.bottom;
      offset.x = originSize.centerX() - contentSize.centerX();

      // Same overflow handling as Left, on the horizontal axis.
      if ( offset.x + contentSize.left < 0 || offset.x + contentSize.right > screenRect.width() ) {
        // out of the screen, shift according to the origin's position on the screen
        float rate = originSize.centerX() * 1f / screenRect.width();
        offset.x = ((originSize.centerX() + contentSize.width() * (1 - rate))
                + (originSize.centerX() - contentSize.width() * rate)) / 2 - contentSize.centerX();

        // greater than anchor
        if ( contentSize.width() > originSize.width() ) {
          if ( originSize.left < contentSize.left + offset.x ) {
            offset.x += originSize.left - (contentSize.left + offset.x);
          } else if ( originSize.right > contentSize.right + offset.x ) {
            offset.x += originSize.right - (contentSize.right + offset.x);
          }
        }

      }
    }
    else if ( align.equals(Align.Bottom) ) {
      offset.y = originSize.bottom - contentSize.top;
      offset.x = originSize.centerX() - contentSize.centerX();

      if ( offset.x + contentSize.left < 0 || offset.x + contentSize.right > screenRect.width() ) {
        // out of the screen, shift according to the origin's position on the screen
        float rate = originSize.centerX() * 1f / screenRect.width();
        offset.x = ((originSize.centerX() + contentSize.width() * (1 - rate))
                + (originSize.centerX() - contentSize.width() * rate)) / 2 - contentSize.centerX();

        // greater than anchor
        if ( contentSize.width() > originSize.width() ) {
          if ( originSize.left < contentSize.left + offset.x ) {
            offset.x += originSize.left - (contentSize.left + offset.x);
          } else if ( originSize.right > contentSize.right + offset.x ) {
            offset.x += originSize.right - (contentSize.right + offset.x);
          }
        }

      }
    }
    else if ( align.equals(Align.Right) ) {
      offset.x = originSize.right - contentSize.left;
      offset.y = originSize.centerY() - contentSize.centerY();

      if ( offset.y + contentSize.top < 0 || offset.y + contentSize.bottom > screenRect.height() ) {
        // out of the screen, shift according to the origin's position on the screen
        float rate = originSize.centerY() * 1f / screenRect.height();
        offset.y = ((originSize.centerY() + contentSize.height() * (1 - rate))
                + (originSize.centerY() - contentSize.height() * rate)) / 2 - contentSize.centerY();

        // greater than anchor
        if ( contentSize.height() > originSize.height() ) {
          if ( originSize.top < contentSize.top + offset.y ) {
            offset.y += originSize.top - (contentSize.top + offset.y);
          } else if ( originSize.bottom > contentSize.bottom + offset.y ) {
            offset.y += originSize.bottom - (contentSize.bottom + offset.y);
          }
        }

      }
    }
    else { // Center
      // Ignores the status bar offset and centres on the whole content view.
      Rect screenSize = getRectInScreen(activityView);
      offset.x = screenSize.centerX() - contentSize.centerX();
      offset.y = screenSize.centerY() - contentSize.centerY();
    }

    return offset;
  }


  /**
   * 得到view相对于屏幕的坐标
   */
  private Rect getRectInScreen(View v) {

    // Sums getLeft()/getTop() up the parent chain, ignoring scroll and translation, so the
    // position comes from layout alone.
    Rect r = new Rect();
    int w = v.getWidth();
    int h = v.getHeight();
    r.left = v.getLeft();
    r.top = v.getTop();
    r.right = r.left + w;
    r.bottom = r.top + h;
    ViewParent p = v.getParent();

    while (p instanceof View) {
      View pv = (View) p;
      p = pv.getParent();
      r.left += pv.getLeft();
      r.top += pv.getTop();
      // Width and height stay constant; only the origin moves as parent offsets accumulate.
      r.right = r.left + w;
      r.bottom = r.top + h;
    }

    return r;
  }

}
