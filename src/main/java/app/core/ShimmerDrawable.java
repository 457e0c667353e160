/*
 * Draws a pill filled with a start, end, start gradient twice as wide as the bounds, slid sideways
 * by progress to sweep a highlight across. The shader is rebuilt on every bounds change, and each
 * draw moves only its local matrix. Progress is read at draw time, and nothing here invalidates.
 */
package app.core;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

public final class ShimmerDrawable extends Drawable {
    public final int endColor;
    public final Paint paint = new Paint(1);
    public float progress;
    public final Matrix matrix = new Matrix();
    public final RectF bounds = new RectF();
    public final int startColor;

    public ShimmerDrawable(int startColor, int endColor) {
        this.startColor = startColor;
        this.endColor = endColor;
    }

    @Override
    public final void draw(Canvas canvas) {
        float width = (float) getBounds().width();
        Shader shader = this.paint.getShader();
        if (shader instanceof LinearGradient) {
            // The shift is (2p - 1) times width: for width 100, progress 0.5 leaves the end color
            // at the right edge, and progress 1 shifts by 100, leaving only the clamped start
            // color.
            this.matrix.setTranslate((this.progress * 2.0f - 1.0f) * width, 0.0f);
            ((LinearGradient) shader).setLocalMatrix(this.matrix);
        }
        this.bounds.set(getBounds());
        canvas.drawRoundRect(this.bounds, this.bounds.height() / 2.0f, this.bounds.height() / 2.0f, this.paint);
    }

    @Override
    public final int getOpacity() {
        return -3;
    }

    @Override
    public final void onBoundsChange(Rect rect) {
        // Width is floored at 1, so empty bounds still get a gradient of length 2.
        float max = Math.max(1.0f, (float) rect.width()) * 2.0f;
        this.paint.setShader(new LinearGradient(0.0f, 0.0f, max, 0.0f, new int[]{this.startColor, this.endColor, this.startColor}, new float[]{0.0f, 0.5f, 1.0f}, Shader.TileMode.CLAMP));
    }

    @Override
    public final void setAlpha(int i) {
        this.paint.setAlpha(i);
    }

    @Override
    public final void setColorFilter(ColorFilter colorFilter) {
    }
}
