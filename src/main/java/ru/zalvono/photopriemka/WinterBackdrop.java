/*
 * Paints a winter night scene (a gradient sky, a haloed pale disc, two rows of tiered trees and a
 * snowbank) and animates 40 falling dots over it. onSizeChanged builds the shaders and paths for
 * the current size, then renders them once into a cached bitmap through drawScene. onDraw copies
 * that bitmap, or redraws the scene directly if allocation failed, and draws the dots on top. The
 * animation keeps going by re-posting invalidation each frame, and regaining window focus restarts
 * it.
 */
package ru.zalvono.photopriemka;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.os.SystemClock;
import android.view.View;

import java.util.Random;

final class WinterBackdrop extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Per-dot fractions of width and height, plus radius and fall speed; all four arrays share
     * index i.
     */
    private final float[] xs = new float[40];
    private final float[] ys = new float[40];
    private final float[] sizes = new float[40];
    private final float[] speeds = new float[40];
    private final long started = SystemClock.uptimeMillis();
    /**
     * Holds 11 back-row paths, then 8 front-row paths; they are filled only in onSizeChanged.
     */
    private final Path[] trees = new Path[19];
    private final Path bank = new Path();

    private Shader sky;
    private Shader halo;
    private Bitmap background;

    WinterBackdrop(Context context) {
        super(context);
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        // The fixed seed gives the same dot layout on every creation: radii 1 to 3, speeds 0.018
        // to 0.053 of the height per second.
        Random random = new Random(31);
        for (int i = 0; i < xs.length; i++) {
            xs[i] = random.nextFloat();
            ys[i] = random.nextFloat();
            sizes[i] = 1f + random.nextFloat() * 2f;
            speeds[i] = 0.018f + random.nextFloat() * 0.035f;
        }
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        // With a zero size, sky stays null, so onDraw returns early.
        if (width == 0 || height == 0) return;
        sky = new LinearGradient(0, 0, width, height,
                new int[]{0xFF081321, 0xFF18374E, 0xFF0B1C2B},
                null, Shader.TileMode.CLAMP);
        halo = new RadialGradient(width * 0.78f, height * 0.18f, width * 0.4f,
                new int[]{0x557FB9D8, 0x007FB9D8}, null, Shader.TileMode.CLAMP);
        // Two rows of trees: 11 in the back row, 8 in the front row, three tiers each
        int treeIndex = 0;
        for (int row = 0; row < 2; row++) {
            int count = row == 0 ? 11 : 8;
            for (int i = 0; i < count; i++) {
                // For the back row, i=0 gives 0.01 of the width and i=10 gives 1.01, slightly past
                // the right edge.
                float x = (i + 0.1f) * width / (count - 1);
                float baseY = (row * 0.12f + 0.82f) * height;
                // The remainder runs from 0 to 99, so tree heights span 0.19 to about 0.37 of the
                // view; row 0, i=1 gives 0.2566.
                float treeHeight = ((i * 37 + row * 11) % 100 * 0.0018f + 0.19f) * height;
                Path tree = new Path();
                for (int tier = 0; tier < 3; tier++) {
                    // Each tier starts 22% lower and is wider, and tiers are 56% tall, so they
                    // overlap into one silhouette.
                    float top = baseY - treeHeight + tier * treeHeight * 0.22f;
                    float halfWidth = (tier * 0.045f + 0.18f) * treeHeight;
                    tree.moveTo(x, top);
                    tree.lineTo(x - halfWidth, top + treeHeight * 0.56f);
                    tree.lineTo(x + halfWidth, top + treeHeight * 0.56f);
                    tree.close();
                }
                trees[treeIndex++] = tree;
            }
        }
        bank.reset();
        bank.moveTo(0, height * 0.93f);
        bank.quadTo(width * 0.25f, height * 0.89f, width * 0.49f, height * 0.95f);
        bank.quadTo(width * 0.78f, height * 0.90f, width, height * 0.94f);
        bank.lineTo(width, height);
        bank.lineTo(0, height);
        bank.close();
        // If the bitmap can't be allocated, background stays null and onDraw paints the whole
        // scene every frame instead.
        try {
            background = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            drawScene(new Canvas(background), width, height,
                    getResources().getDisplayMetrics().density);
        } catch (OutOfMemoryError ignored) {
            background = null;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth();
        int height = getHeight();
        if (width == 0 || height == 0 || sky == null) return;
        float density = getResources().getDisplayMetrics().density;
        if (background != null) canvas.drawBitmap(background, 0, 0, paint);
        else drawScene(canvas, width, height, density);

        // When not animating, time stays 0, so the dots sit at their seeded positions.
        boolean animate = ValueAnimator.areAnimatorsEnabled() && hasWindowFocus();
        float time = animate ? (SystemClock.uptimeMillis() - started) / 1000f : 0f;
        for (int i = 0; i < xs.length; i++) {
            // The remainder wraps a dot back to the top: ys 0.9, speed 0.05 and time 4 give 1.1,
            // which becomes 0.1.
            float y = (ys[i] + time * speeds[i]) % 1f;
            float x = (xs[i] + (float) Math.sin(time * 0.5 + i) * 0.014f) * width;
            paint.setColor(0xFFE2F5FF);
            // setColor resets alpha to opaque, so alpha is set afterwards, giving 65 to 169 in
            // steps of 26.
            paint.setAlpha(65 + (i % 5) * 26);
            canvas.drawCircle(x, y * height, sizes[i] * density * 0.65f, paint);
        }
        // Restores full opacity so the next drawBitmap isn't faded.
        paint.setAlpha(255);

        // The frame loop stops once the view is hidden or loses focus.
        if (animate && isShown() && getWindowVisibility() == VISIBLE) postInvalidateOnAnimation();
    }

    private void drawScene(Canvas canvas, int width, int height, float density) {
        paint.setShader(sky);
        canvas.drawRect(0, 0, width, height, paint);
        paint.setShader(halo);
        canvas.drawCircle(width * 0.78f, height * 0.18f, width * 0.4f, paint);
        // The shader is cleared because it would otherwise override the solid colors below.
        paint.setShader(null);
        paint.setColor(0xFFB9DBE9);
        canvas.drawCircle(width * 0.78f, height * 0.18f, density * 12f, paint);
        for (int i = 0; i < trees.length; i++) {
            // Back-row trees get the lighter color.
            paint.setColor(i < 11 ? 0xFF173344 : 0xFF102733);
            canvas.drawPath(trees[i], paint);
        }
        paint.setColor(0xFF405D70);
        canvas.drawPath(bank, paint);
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        // Restarts the loop that onDraw stopped when focus was lost.
        if (hasWindowFocus) postInvalidateOnAnimation();
    }
}
