/*
 * Plots three caller-supplied FloatBuffers as ring buffers, drawing X 133dp above Y and Z 133dp
 * below it. The axis setters size one shared segment array, while update and setGraphScale only
 * request a redraw. onDraw refills that array from each buffer in turn and passes it to
 * Canvas.drawLines. All three buffers, and a scale whose two ends differ, must therefore be set
 * before the first draw.
 */
package nl.caltarex.bevingmeter.measure;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;

import java.nio.FloatBuffer;

import nl.caltarex.bevingmeter.R;

/**
 * Draws the samples of three ring buffers as three stacked line graphs.
 */
public class AxisGraphView extends View {

    private float[] mDrawPath;
    private Paint mLinePaint;
    private int mOffset;
    private FloatBuffer mAxisX;
    private FloatBuffer mAxisY;
    private FloatBuffer mAxisZ;
    private float mMinScale;
    private float mMaxScale;

    public AxisGraphView(Context context) {
        super(context);
        init();
    }

    public AxisGraphView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public AxisGraphView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        DisplayMetrics dm = getResources().getDisplayMetrics();

        mLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mLinePaint.setStyle(Paint.Style.STROKE);
        mLinePaint.setStrokeWidth((int) (1.3f * dm.density));

        mDrawPath = new float[0];
        mOffset = (int) (dm.density * 133f);
    }

    public void setGraphScale(float min, float max) {
        mMinScale = min;
        mMaxScale = max;
        invalidate();
    }

    public void setAxisX(FloatBuffer axisX) {
        this.mAxisX = axisX;
        ensureCapacity(mAxisX);
    }
    public void setAxisY(FloatBuffer axisY) {
        this.mAxisY = axisY;
        ensureCapacity(mAxisY);
    }
    public void setAxisZ(FloatBuffer axisZ) {
        this.mAxisZ = axisZ;
        ensureCapacity(mAxisZ);
    }

    private void ensureCapacity(FloatBuffer buffer) {
        // drawLines takes four floats per segment, and N samples give N-1 segments, so 500 samples
        // need 499 * 4 = 1996. The array is shared by all three axes, so their capacities must
        // match.
        int size = (buffer.capacity() - 1) * 4;
        if (mDrawPath.length != size) {
            mDrawPath = new float[size];
        }
    }

    public void update() {
        invalidate();
    }

    // Walks the ring buffer once from its current position, emitting line segment endpoints.
    private void buildPath(float[] path, FloatBuffer buffer, float offset) {
        float x = 0;
        int i = 0;
        int height = getHeight();
        float scale = (float)getWidth() / (buffer.capacity() - 1);
        int mark = buffer.position();
        do {
            float y = map(buffer.get(), mMinScale, mMaxScale, height, 0);
            y += offset;
            // Wrapping at the limit makes the loop read exactly capacity samples and end back at
            // mark, which leaves the writer's position unchanged.
            if (buffer.position() >= buffer.limit()) buffer.rewind();

            path[i] = x;
            path[i+1] = y;
            // The first sample only starts a segment. Each later one ends the previous segment
            // and, except for the last, starts the next, so with 500 samples the last write fills
            // slots 1994 and 1995.
            if (i > 0 && i + 2 < path.length) {
                path[i+2] = x;
                path[i+3] = y;
            }

            x += scale;
            i += (i == 0) ? 2 : 4;

        } while (buffer.position() != mark);
    }

    private float map (float x, float in_min, float in_max, float out_min, float out_max){
        // With min -7, max 7 and height 400, a value of 0 gives (0 + 7) * (0 - 400) / 14 + 400 =
        // 200, which is mid-height. Larger values map higher up the view.
        return (x - in_min) * (out_max - out_min) / (in_max - in_min) + out_min;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        mLinePaint.setColor(getResources().getColor(R.color.graph));
        buildPath(mDrawPath, mAxisX, -mOffset);
        canvas.drawLines(mDrawPath, mLinePaint);

        mLinePaint.setColor(getResources().getColor(R.color.graph));
        buildPath(mDrawPath, mAxisY, 0);
        canvas.drawLines(mDrawPath, mLinePaint);

        mLinePaint.setColor(getResources().getColor(R.color.graph));
        buildPath(mDrawPath, mAxisZ, mOffset);
        canvas.drawLines(mDrawPath, mLinePaint);
    }
}
