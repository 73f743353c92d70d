/*
 * Shows a bitmap resource, decoded with downsampling, at the layout height with the image's own
 * aspect ratio, and can slide it horizontally without end. Setting a resource or a style goes
 * through reload, which decodes only when no live bitmap exists and then registers a global layout
 * listener. On layout that listener builds a translation from the measured width and the screen
 * width. It starts the translation when none is running or the size has changed. onDestroy
 * releases the bitmap, and reload can decode it again.
 */
package com.quatelin.mobile.gui.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;

import com.quatelin.mobile.R;
import com.quatelin.mobile.debug.Debug;
import com.quatelin.mobile.gui.GuiMobileUtils;

/**
 * Optimized Banner ImageView
 * downsamples images if necessary to avoid OOM
 * 
 * Feel free to add to this. It can reuse bitmaps more efficiently, where there
 * is no need to allocate more memory each time. Use the measured height/width
 * to scale the bitmap
 * 
 * 
 * 
 */
public class Banner extends ImageView implements ViewTreeObserver.OnGlobalLayoutListener {
    private int adjustedWidth = 0;
    private int adjustedHeight = 0;

    private int resourceId = -1;
    private Bitmap bitmap = null;
    private Bitmap.Config preferredConfig = Bitmap.Config.ARGB_8888;
    private AnimationStyle style = AnimationStyle.None;
    private TranslateAnimation animation = null;

    private int repeatMode = Animation.RESTART;
    private int duration = 0;

    /**
     * Size seen when the animation last started; -1 ensures the first layout pass counts as a
     * change.
     */
    private int lastWidth = -1, lastHeight = -1;

    public Banner(Context context) {
        super(context);
    }

    public Banner(Context context, AttributeSet attrs) {
        super(context, attrs);

        loadConfig(attrs);
    }

    public Banner(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        loadConfig(attrs);
    }

    public void setAnimationStyle(AnimationStyle style) {
        this.style = style;
        reload();
    }

    public AnimationStyle getAnimationStyle() {
        return style;
    }

    public void setAnimationRepeatMode(int mode) {
        repeatMode = mode;
        if (animation != null) {
            animation.setRepeatMode(mode);
        }
    }

    public int getAnimationRepeatMode() {
        return repeatMode;
    }

    public void setAnimationDuration(int duration) {
        this.duration = duration;
        if (animation != null) {
            animation.setDuration(duration);
        }
    }

    public int getAnimationDuration() {
        return duration;
    }

    /**
     * Activity/Fragment onDestroy() should call this to recycle image
     */
    public void onDestroy() {
        if (getAnimation() != null) {
            clearAnimation();
        }
        if (bitmap != null && !bitmap.isRecycled()) {
            // The image is detached before recycling so the view never draws a recycled bitmap.
            setImageBitmap(null);
            bitmap.recycle();
        }
    }

    public void reload() {
        // Does nothing until a resource is set, or while the current bitmap is still usable, so
        // repeated calls do not decode again.
        if (resourceId != -1 && (bitmap == null || bitmap.isRecycled())) {
            bitmap = loadResource(resourceId);
            setImageBitmap(bitmap);
            startAnimation();
        }
    }

    public void setBannerResource(int res) {
        // Skips the work when the same resource is set again and its bitmap is still live.
        if (res != resourceId || bitmap == null || bitmap.isRecycled()) {
            this.resourceId = res;
            // Drops the current bitmap so reload() decodes the new resource.
            this.bitmap = null;
            reload();
        }
    }

    public void setBannerBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        super.setImageBitmap(bitmap);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Override onMeasure to calculate image's new size using height as an anchor
        // and scaling width using ratio of image's own intrisic height/width
        Drawable d = getDrawable();

        if (d != null && d.getIntrinsicHeight() != 0) {
            // Height follows the spec size and width keeps the drawable's ratio: a 2000 x 500
            // image with a 400 px spec gives 1600 x 400. The width spec is not consulted, so the
            // measured width can exceed the screen width the animation compares it with.
            adjustedHeight = View.MeasureSpec.getSize(heightMeasureSpec);
            adjustedWidth = adjustedHeight * d.getIntrinsicWidth() / d.getIntrinsicHeight();

            Debug.log("Banner size: " + adjustedWidth + " x " + adjustedHeight);
            setMeasuredDimension(adjustedWidth, adjustedHeight);
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    public int getAdjustedWidth() {
        return adjustedWidth;
    }

    public int getAdjustedHeight() {
        return adjustedHeight;
    }

    public void setPreferredConfig(Bitmap.Config config) {
        preferredConfig = config;
    }

    public Bitmap.Config getPreferredConfig() {
        return preferredConfig;
    }

    /**
     * Load the passed resource using downsampling
     * 
     * @param resId
     * @return bitmap
     */
    private Bitmap loadResource(int resId) {
        // Load resource bitmap
        BitmapFactory.Options config = new BitmapFactory.Options();
        // This first pass fills only outWidth and outHeight without allocating pixels, so the
        // sample size can be chosen before the real decode.
        config.inJustDecodeBounds = true;
        config.inPreferredConfig = preferredConfig;

        BitmapFactory.decodeResource(getResources(), resId, config);
        if (config.outHeight > GuiMobileUtils.screenHeight) {
            // A 3000 px tall image on a 1000 px screen gives inSampleSize 3, which the decoder
            // rounds down to the power of two 2.
            config.inSampleSize = (int) Math.ceil(config.outHeight / GuiMobileUtils.screenHeight);
            Debug.log("Banner downsizing sample by factor of: " + config.inSampleSize);
        }
        config.inJustDecodeBounds = false;

        return BitmapFactory.decodeResource(getResources(), resId, config);
    }

    private void loadConfig(AttributeSet attrs) {
        TypedArray config = getContext().obtainStyledAttributes(attrs, R.styleable.Banner);
        // The style is applied before the image attribute is read. This reload therefore does
        // nothing while resourceId is -1, and the later setBannerResource both decodes the image
        // and starts the animation with the style already set.
        setAnimationStyle(AnimationStyle.values()[config.getInt(R.styleable.Banner_bannerAnimation, 0)]);

        final int count = config.getIndexCount();
        for (int i = 0; i < count; i++) {
            int attr = config.getIndex(i);

            if (attr == R.styleable.Banner_bannerImage) {
                setBannerResource(config.getResourceId(attr, -1));
            } else if (attr == R.styleable.Banner_preferredConfig) {
                // 0 selects RGB_565 and 1 selects ARGB_8888; any other value keeps the current
                // config.
                switch (config.getInt(R.styleable.Banner_preferredConfig, 0)) {
                    case 0:
                        setPreferredConfig(Bitmap.Config.RGB_565);
                        break;
                    case 1:
                        setPreferredConfig(Bitmap.Config.ARGB_8888);
                        break;
                    default:
                        break;
                }
            }
        }

        if (getAnimationStyle() != AnimationStyle.None) {
            // Read only for animated banners. The animation itself is built later at layout time,
            // so it takes these values from the fields.
            setAnimationRepeatMode(config.getInt(R.styleable.Banner_animationRepeateMode,
                    Animation.RESTART));
            setAnimationDuration(config.getInt(R.styleable.Banner_animationDuration, 0));
        }

        config.recycle();
    }

    private void startAnimation() {
        if (getAnimationStyle() != AnimationStyle.None) {
            // A listener is added on each call, because the animation cannot be sized until layout
            // has produced a measured width.
            getViewTreeObserver().addOnGlobalLayoutListener(this);
        }
    }

    private TranslateAnimation getBannerAnimation() {
        TranslateAnimation anim = null;

        if (style == AnimationStyle.None) {
            anim = null;
        } else {
            if (style == AnimationStyle.Left) {
                // Left slides from rest to minus the overflow: a 1500 px wide banner on a 1080 px
                // screen moves from 0 to -420 px. Right runs the same span in reverse.
                this.animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF,
                        0.0f,
                        Animation.ABSOLUTE,
                        ((getMeasuredWidth() - GuiMobileUtils.screenWidth) * -1),
                        Animation.RELATIVE_TO_SELF,
                        0.0f, Animation.RELATIVE_TO_SELF, 0.0f);
            } else if (style == AnimationStyle.Right) {
                this.animation = new TranslateAnimation(Animation.ABSOLUTE,
                        ((getMeasuredWidth() - GuiMobileUtils.screenWidth) * -1),
                        Animation.RELATIVE_TO_SELF,
                        0.0f,
                        Animation.RELATIVE_TO_SELF,
                        0.0f, Animation.RELATIVE_TO_SELF, 0.0f);
            }

            this.animation.setInterpolator(new LinearInterpolator());
            this.animation.setRepeatCount(Animation.INFINITE);
            this.animation.setRepeatMode(repeatMode);
            this.animation.setDuration(duration);

            anim = this.animation;
        }
        return anim;
    }

    @Override
    public void onGlobalLayout() {
        int width = getMeasuredWidth();
        int height = getMeasuredHeight();

        Debug.log("Checking");
        // Restarts only when nothing is running or the measured size changed, so ordinary layout
        // passes do not reset the slide midway.
        if ((getAnimation() == null) || (width != lastWidth) || (height != lastHeight)) {
            this.lastWidth = width;
            this.lastHeight = height;
            startAnimation(getBannerAnimation());
        }
    }

    public enum AnimationStyle {
        None, Left, Right;
    }
}
