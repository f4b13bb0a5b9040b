package cn.tornenix.smartpopup;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.os.Handler;
import android.os.Looper;
import android.util.Property;
import android.view.View;
import android.view.ViewTreeObserver;

import java.util.ArrayList;
import java.util.List;

/**
 * Sets view properties and runs chained property animations on a view.
 */
public class Smarter {

  public interface Listeners {
    interface Size {
      void onSize(Smarter smarter);
    }

    interface End {
      void onEnd();
    }
  }

  final View view;

  Smarter(View view) {
    this.view = view;
  }

  public static Smarter attach(View view) {
    return new Smarter(view);
  }

  public Smarter thenAttach(View view) {
    return attach(view);
  }

  public Smarter pivotX(float pivotX) {
    view.setPivotX(pivotX);
    return this;
  }

  public Smarter pivotY(float pivotY) {
    view.setPivotY(pivotY);
    return this;
  }

  public Smarter translationX(float translationX) {
    view.setTranslationX(translationX);
    return this;
  }

  public Smarter translationY(float translationY) {
    view.setTranslationY(translationY);
    return this;
  }

  public Smarter visible() {
    view.setVisibility(View.VISIBLE);
    return this;
  }

  public Smarter invisible() {
    view.setVisibility(View.INVISIBLE);
    return this;
  }

  /**
   * calls back at once if the view has a size, else after the first layout that gives it one.
   */
  public Smarter waitForSize(final Listeners.Size listener) {
    if (view.getWidth() > 0 && view.getHeight() > 0) {
      listener.onSize(this);
      return this;
    }
    view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
      @Override
      public void onGlobalLayout() {
        if (view.getWidth() > 0 && view.getHeight() > 0) {
          view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
          listener.onSize(Smarter.this);
        }
      }
    });
    return this;
  }

  /**
   * a new animation of the view; it starts on the main looper once the calling code returns.
   */
  public Animation animate() {
    final Animation animation = new Animation(this);
    new Handler(Looper.getMainLooper()).post(new Runnable() {
      @Override
      public void run() {
        animation.start();
      }
    });
    return animation;
  }

  /**
   * The animated properties run together. A "from" value is set on the view at once; each
   * property animates from the view's value at the start to its "to" value.
   */
  public static class Animation {
    final Smarter smarter;
    final List<Animator> animators = new ArrayList<>();
    long duration = -1;
    long startDelay = 0;
    Listeners.End end;
    Animation next;

    Animation(Smarter smarter) {
      this.smarter = smarter;
    }

    Animation add(Property<View, Float> property, float to) {
      animators.add(ObjectAnimator.ofFloat(smarter.view, property, to));
      return this;
    }

    public Animation alpha(float from, float to) {
      smarter.view.setAlpha(from);
      return add(View.ALPHA, to);
    }

    public Animation alpha(float to) {
      return add(View.ALPHA, to);
    }

    public Animation scaleX(float from, float to) {
      smarter.view.setScaleX(from);
      return add(View.SCALE_X, to);
    }

    public Animation scaleY(float from, float to) {
      smarter.view.setScaleY(from);
      return add(View.SCALE_Y, to);
    }

    public Animation translationX(float from, float to) {
      smarter.view.setTranslationX(from);
      return add(View.TRANSLATION_X, to);
    }

    public Animation translationY(float from, float to) {
      smarter.view.setTranslationY(from);
      return add(View.TRANSLATION_Y, to);
    }

    public Animation duration(long duration) {
      this.duration = duration;
      return this;
    }

    public Animation startDelay(long startDelay) {
      this.startDelay = startDelay;
      return this;
    }

    public Animation end(Listeners.End end) {
      this.end = end;
      return this;
    }

    /**
     * an animation of another view that starts when this one ends.
     */
    public Animation thenAnimate(View view) {
      next = new Animation(attach(view));
      return next;
    }

    /**
     * back to the Smarter of the animated view.
     */
    public Smarter pullOut() {
      return smarter;
    }

    void start() {
      AnimatorSet set = new AnimatorSet();
      set.playTogether(animators);
      if (duration >= 0) {
        set.setDuration(duration);
      }
      set.setStartDelay(startDelay);
      set.addListener(new AnimatorListenerAdapter() {
        @Override
        public void onAnimationEnd(Animator animation) {
          if (end != null) {
            end.onEnd();
          }
          if (next != null) {
            next.start();
          }
        }
      });
      set.start();
    }
  }
}
