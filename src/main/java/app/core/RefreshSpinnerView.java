/*
 * Draws the pull-to-refresh indicator for a HistoryActivity from the state of the activity's
 * PullRefreshLayout on each onDraw. The indicator is a circle in the background colour holding a
 * rotating 300-degree accent arc with a triangular arrow head. Nothing is drawn when there is no
 * refresh layout, when it is inactive, or when arrow progress is at most 0.02. The view keeps no
 * state of its own, and the Paint it uses belongs to the refresh layout.
 */
package app.core;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.View;

import com.solnorel.balance.HistoryActivity;

public final class RefreshSpinnerView extends View {
    public final HistoryActivity activity;

    public RefreshSpinnerView(HistoryActivity historyActivity) {
        super(historyActivity);
        activity = historyActivity;
        setWillNotDraw(false);
    }

    @Override
    public final void onDraw(Canvas canvas) {
        HistoryActivity historyActivity = activity;

        PullRefreshLayout refresh = historyActivity.pullRefresh;
        if (refresh == null) {
            return;
        }

        float density = refresh.density;
        if (!refresh.indicatorVisible || refresh.pullProgress <= 0.02F) {
            return;
        }

        canvas.save();
        // Scaling by density puts all later coordinates in density units, and the scroll offset is
        // divided by density to match.
        canvas.scale(density, density);
        canvas.translate(0f, historyActivity.scrollOffset / density);

        float width = getWidth() / density;
        HistoryActivity colors = refresh.activity;
        Paint paint = refresh.paint;
        float progress = refresh.pullProgress;

        if (!(progress <= 0.02F)) {
            float centerX = width / 2f;
            // The indicator centre sits 58 units down plus the current pull distance.
            float centerY = 58f + refresh.pullOffset;
            // Scale grows from 0.62 at zero progress to 1.0 and caps there. Progress 0.5 gives
            // 0.5*0.38+0.62 = 0.81 and alpha 127.
            float scale = Math.min(1f, progress) * 0.38f + 0.62f;
            int alpha = (int) (Math.min(1f, refresh.pullProgress) * 255f);

            Paint.Style fill = Paint.Style.FILL;
            paint.setStyle(fill);
            paint.setColor(colors.backgroundColor);
            paint.setAlpha(alpha);
            // The radius is 17 units times scale, so 13.77 at progress 0.5.
            canvas.drawCircle(centerX, centerY, 17f * scale, paint);

            paint.setColor(colors.accentColor);
            canvas.save();
            canvas.translate(centerX, centerY);
            canvas.scale(scale, scale);
            // A nested save applies translate, scale and rotate, so the arc and arrow below are
            // built around the origin with radius 8.5.
            canvas.rotate(refresh.arrowRotation);

            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(2.2f);
            paint.setStrokeCap(Paint.Cap.ROUND);

            Path arc = new Path();
            // The arc starts at -90 degrees and sweeps 300, ending at 210 degrees, where the arrow
            // tip is placed.
            arc.addArc(new RectF(-8.5f, -8.5f, 8.5f, 8.5f), -90f, 300f);
            canvas.drawPath(arc, paint);

            // Arrow head at the open end of the arc
            float tipAngle = (float) Math.toRadians(210.0F);
            float midAngle = (float) Math.toRadians(300.0F);
            float wingAngle = (float) Math.toRadians(390.0F);

            // The tip is the arc's end point on the 8.5 circle. The 300 and 390 degree directions,
            // 390 being 30 degrees, offset the head's inner point and its two wings.
            float tipX = (float) Math.cos(tipAngle) * 8.5f;
            float tipY = (float) Math.sin(tipAngle) * 8.5f;

            Path arrow = new Path();
            // The head is a triangle: one vertex 5.2 units along 300 degrees from 86% of the tip,
            // and two wings 3.4 units either side of the tip along 30 degrees.
            arrow.moveTo((float) (Math.cos(midAngle) * 5.2f + tipX * 0.86f), (float) (Math.sin(midAngle) * 5.2f + 0.86f * tipY));
            arrow.lineTo((float) (Math.cos(wingAngle) * 3.4f + tipX), (float) (Math.sin(wingAngle) * 3.4f + tipY));
            arrow.lineTo((float) (tipX - Math.cos(wingAngle) * 3.4f), (float) (tipY - Math.sin(wingAngle) * 3.4f));
            arrow.close();

            paint.setStyle(fill);
            paint.setStrokeWidth(0f);
            canvas.drawPath(arrow, paint);
            canvas.restore();

            // Alpha and cap are reset because the Paint is shared with the refresh layout.
            paint.setAlpha(255);
            paint.setStrokeCap(Paint.Cap.BUTT);
        }
        canvas.restore();
    }
}
