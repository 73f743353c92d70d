package com.quatelin.mobile.graphics.filters.opengl;

import android.graphics.Bitmap;
import android.media.effect.Effect;
import android.media.effect.EffectContext;
import android.media.effect.EffectFactory;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.GLUtils;
import android.os.Build;

import com.quatelin.mobile.debug.Debug;
import com.quatelin.mobile.graphics.GraphicsUtils;
import com.quatelin.mobile.graphics.filters.BitmapFilter;
import com.quatelin.mobile.graphics.graphics3d.PixelBuffer;

import java.nio.Buffer;
import java.nio.IntBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Filter designed to work when Opengl ES 2.0 is supported and allows for
 * defining specific effects filters.
 * <p/>
 * Sub-classes only need to provide the effect name and any parameters needed
 * and this class will do the rest
 *
 * @see EffectFactory#isEffectSupported(String) EffectFactory.isEffectSupported(String
 * name) for determining if the effect is supported
 */
public class OpenGLFilter extends BitmapFilter implements GLSurfaceView.Renderer {
    /**
     * Passed to EffectFactory.isEffectSupported and createEffect, so it must be one of the
     * EffectFactory effect names.
     */
    private String effectName;
    private Parameter[] params;
    /**
     * Both flags default to true here, and the short constructor also passes true for each.
     */
    private boolean requiresFlip = true;
    private boolean requiresChannelModification = true;

    private int mImageWidth;
    private int mImageHeight;
    /**
     * Index 0 is the input texture uploaded from the bitmap and index 1 is the output the effect
     * writes into.
     */
    private int[] mTextures = new int[2];
    private EffectContext mEffectContext;
    private Effect mEffect;
    private TextureRenderer mTexRenderer = new TextureRenderer();
    private Bitmap bitmapToProcess;
    private PixelBuffer buffer;

    /**
     * isSupported returns false below this API level whatever the effect name is.
     */
    public static final int MIN_API = 14;

    /**
     * Construct filter with name and an optional set of parameters. The name
     * must be one of the strings found in the EffectFactory documentation.
     *
     * @param name                   name of the effect, see EffectFactory
     *                               documentation
     * @param requiresFlip           specifies if this filter automatically requires
     *                               flipping of the output bitmap
     * @param requiresChannelFlipped specifies if the filter automatically requires
     *                               flipping of color channels before and after processing
     * @param params                 optional variable list of parameters
     * @see #setFlipRequired(boolean)
     * @see #setModifyChannel(boolean)
     * @see EffectFactory#isEffectSupported(String) EffectFactory.isEffectSupported(String
     * name) for determining if the effect is supported
     */
    public OpenGLFilter(String name, boolean requiresFlip, boolean requiresChannelFlipped, Parameter... params) {
        this.effectName = name;
        this.params = params;
        this.requiresFlip = requiresFlip;
        this.requiresChannelModification = requiresChannelFlipped;
    }

    /**
     * Construct filter with name and an optional set of parameters. The name
     * must be one of the strings found in the EffectFactory documentation.
     *
     * @param params optional variable list of parameters
     * @see #setFlipRequired(boolean)
     * @see #setModifyChannel(boolean)
     * @see EffectFactory#isEffectSupported(String) EffectFactory.isEffectSupported(String
     * name) for determining if the effect is supported
     */
    public OpenGLFilter(String name, Parameter... params) {
        this(name, true, true, params);
    }

    /**
     * Whether this filter requires that a bitmap be flipped vertically
     * before it can be processed
     *
     * @param val true to specify that it requires flipping
     */
    public void setFlipRequired(boolean val) {
        requiresFlip = val;
    }

    /**
     * Whether this filter requires that the color channels in the bitmap
     * be modified before processing
     *
     * @param val true to specify that it requires channel modification
     */
    public void setModifyChannel(boolean val) {
        requiresChannelModification = val;
    }

    /**
     * Checks whether this filter requires that a bitmap be flipped before being
     * processed
     *
     * @return true if it requires that the bitmap be flipped
     */
    public boolean requiresFlip() {
        return requiresFlip;
    }

    /**
     * Checks whether this filter requires that a bitmap's color channel be
     * modified before being sent into a filter
     *
     * @return true if it requires that the bitmap's channel be flipped
     */
    public boolean requiresChannelModification() {
        return requiresChannelModification;
    }

    /**
     * Checks if the effect provided by the constructor is supported
     *
     * @return true if it's supported
     */
    @Override
    public boolean isSupported() {
        return Build.VERSION.SDK_INT >= MIN_API && EffectFactory.isEffectSupported(effectName);
    }

    @Override
    public boolean requiresBitmap() {
        return true;
    }

    /**
     * Order matters: optional channel flip, then optional vertical flip, then size capture, then
     * the PixelBuffer whose renderer is this object. The pixels are read from the buffer's
     * IntBuffer and a new bitmap is built from them, so the caller owns both its input and the
     * result.
     */
    @Override
    public Bitmap filterBitmap(Bitmap bitmap) {
        if (requiresChannelModification) {
            bitmapToProcess = GraphicsUtils.flipColorChannel(bitmap);
        } else {
            bitmapToProcess = bitmap;
        }

        if (requiresFlip) {
            bitmapToProcess = GraphicsUtils.flipBitmap(bitmapToProcess, GraphicsUtils.Direction.VERTICAL);
        }
        mImageWidth = bitmapToProcess.getWidth();
        mImageHeight = bitmapToProcess.getHeight();
        // Width and height must be set before the PixelBuffer is created, because onDrawFrame and
        // prepare use them for the texture and effect sizes.
        buffer = new PixelBuffer(mImageWidth, mImageHeight);
        buffer.setRenderer(this);
        IntBuffer buff = buffer.getBitmapBuffer();
        Bitmap.Config cfg = bitmapToProcess.getConfig();
        // Frees the two texture names from the previous run so repeated calls do not keep
        // generating new names.
        GLES20.glDeleteTextures(2, mTextures, 0);

        // Only an intermediate copy made by the flips is recycled. The caller's own bitmap is
        // never recycled here.
        if (bitmapToProcess != bitmap) {
            Debug.log("OpenGLFilter recycling unused bitmap");
            bitmapToProcess.recycle();
        }

        // Effect and context are built again in prepare on every draw, so the old ones are
        // released first.
        if (mEffect != null) {
            mEffect.release();
        }
        if (mEffectContext != null) {
            mEffectContext.release();
        }

        // we have to recreate the objects that store the pixels
        Bitmap bmp = Bitmap.createBitmap(buff.array(), mImageWidth, mImageHeight, cfg);
        ((Buffer) buff).clear();

        return bmp;
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        // prepare runs on every frame because the effect needs the GL context that is current
        // during drawing.
        prepare(gl);
        if (mEffect != null && mTexRenderer != null) {
            mEffect.apply(mTextures[0], mImageWidth, mImageHeight, mTextures[1]);
            mTexRenderer.renderTexture(mTextures[1]);
        }
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        if (mTexRenderer != null) {
            mTexRenderer.updateViewSize(width, height);
        }
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        // ignore
    }

    /**
     * Must run with a current GL context, since createWithCurrentGlContext binds to it. It reads
     * bitmapToProcess, so it has to run before the intermediate bitmap is recycled in
     * filterBitmap.
     */
    private void prepare(GL10 unused) {
        // first create our effect and resources
        mEffectContext = EffectContext.createWithCurrentGlContext();
        mTexRenderer.init();
        EffectFactory factory = mEffectContext.getFactory();
        mEffect = factory.createEffect(effectName);

        // apply any parameters needed by this filter
        for (Parameter param : params) {
            mEffect.setParameter(param.name, param.value);
        }

        // create 2 textures and prepare the effect
        // 0 is the input, 1 is the output
        GLES20.glGenTextures(2, mTextures, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTextures[0]);
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmapToProcess, 0);
        // Sets the sampling parameters on the input texture that is still bound from the line
        // above.
        GLToolbox.initTexParams();
        mTexRenderer.updateTextureSize(mImageWidth, mImageHeight);
    }

    /**
     * Class used by one or more OpenGLFilter filter combinations
     * for passing parameters which are used internally by {@link android.media.effect.Effect Effect}
     */
    public static class Parameter {
        public final String name;
        public final Object value;

        public Parameter(String name, Object value) {
            this.name = name;
            this.value = value;
        }
    }
}
