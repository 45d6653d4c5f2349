/*
 * Paints a full-size, non-interactive background from three shaders that are built whenever the
 * view gets a new non-empty size. onSizeChanged derives all shader geometry from the current width
 * and height, and onDraw layers them in a fixed order: a linear base fill, a radial glow over the
 * whole view, then a radial-filled oval. The shaders and the oval rectangle are state shared
 * between the two callbacks.
 */
package ru.zalvono.photopriemka;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.View;

/** Draws the shared app-wide background: a dark gradient, a soft glow and one faint arc. */
final class AmbientBackdrop extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF orb = new RectF();
    /**
     * Stays null until the first non-empty size; all three shaders are assigned together, so
     * onDraw checks only this one.
     */
    private Shader base;
    private Shader glow;
    private Shader arc;

    AmbientBackdrop(Context context) {
        super(context);
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        setClickable(false);
    }

    @Override protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        // A zero or negative size keeps whatever shaders were built before, so nothing is rebuilt
        // for a collapsed view.
        if (width <= 0 || height <= 0) return;
        base = new LinearGradient(0, 0, width, height,
                new int[] { 0xFF101522, 0xFF0C111C, 0xFF0A101A }, new float[] { 0f, 0.45f, 1f },
                Shader.TileMode.CLAMP);
        glow = new RadialGradient(width * 0.93f, height * 0.025f, width * 0.62f,
                new int[] { 0x3C6960AE, 0x214B477E, 0x004B477E },
                new float[] { 0f, 0.46f, 1f }, Shader.TileMode.CLAMP);
        // The oval's circle sits right of and above the view. For width 1000: centre (1100, -270),
        // radius 630, so the oval spans x 470..1730 and y -900..360, and only its lower-left edge
        // shows.
        float centreX = width * 1.10f;
        float centreY = -width * 0.27f;
        float radius = width * 0.63f;
        orb.set(centreX - radius, centreY - radius, centreX + radius, centreY + radius);
        arc = new RadialGradient(centreX, centreY, radius,
                new int[] { 0x101A2035, 0x181A2035, 0x285E528C },
                new float[] { 0f, 0.94f, 1f }, Shader.TileMode.CLAMP);
    }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (base == null) return;
        paint.setShader(base);
        canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
        paint.setShader(glow);
        canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
        paint.setShader(arc);
        canvas.drawOval(orb, paint);
        // Leaves the shared paint with no shader between frames; each pass sets the shader again
        // before drawing.
        paint.setShader(null);
    }
}
