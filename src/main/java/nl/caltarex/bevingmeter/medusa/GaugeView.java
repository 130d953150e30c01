/*
 * Draws a round dial whose needle follows the magnitude of the accelerometer vector after a
 * per-axis offset is subtracted. Each sensor event sets the value field and calls invalidate, and
 * onDraw later reads that field to place the needle, so the drawing shows the latest reading.
 * Listening is tied to the view being attached to a window.
 */
package nl.caltarex.bevingmeter.medusa;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import java.util.Locale;

import nl.caltarex.bevingmeter.R;

/**
 * The dial. While attached it listens to the accelerometer, points its needle at the size of the
 * reading less ShakerApplication.calibrationOffset and writes that figure, in m/s^2, into
 * tokenView. It shows when the device has not been calibrated yet.
 */
public class GaugeView extends View implements SensorEventListener {

	/** The reading, in m/s^2, at the end of the scale. */
	private static final float FULL_SCALE = 2f;
	/** The scale runs clockwise from 135 degrees over 270 degrees. */
	private static final float START_ANGLE = 135f;
	private static final float SWEEP_ANGLE = 270f;

	/**
	 * Set from outside; when it is null the reading is only drawn, not written out.
	 */
	public TextView tokenView;

	private final SensorManager sensorManager;
	private final Paint dialPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint needlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private float value;

	public GaugeView(Context context, AttributeSet attrs) {
		super(context, attrs);
		sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		float density = getResources().getDisplayMetrics().density;
		dialPaint.setColor(getResources().getColor(R.color.dial));
		needlePaint.setColor(getResources().getColor(R.color.needle));
		needlePaint.setStrokeWidth(4 * density);
		textPaint.setColor(0xFFFFFFFF);
		textPaint.setTextAlign(Paint.Align.CENTER);
		textPaint.setTextSize(16 * density);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Paired with the unregister in onDetachedFromWindow, so the sensor stops when the view
		// leaves the window. SENSOR_DELAY_UI keeps events at a rate suited to redrawing.
		sensorManager.registerListener(this,
				sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
				SensorManager.SENSOR_DELAY_UI);
	}

	@Override
	protected void onDetachedFromWindow() {
		sensorManager.unregisterListener(this);
		super.onDetachedFromWindow();
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		float[] offset = ShakerApplication.calibrationOffset;
		float x = event.values[0] - offset[0];
		float y = event.values[1] - offset[1];
		float z = event.values[2] - offset[2];
		// Euclidean length of the corrected vector, so it is never negative; with no motion and a
		// matching offset it is near 0.
		value = (float) Math.sqrt(x * x + y * y + z * z);
		if (tokenView != null) {
			// Locale.US keeps a dot as the decimal separator in every locale, e.g. 0.123 rather
			// than 0,123.
			tokenView.setText(String.format(Locale.US, "%.3f", value));
		}
		invalidate();
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float centerX = getWidth() / 2f;
		float centerY = getHeight() / 2f;
		// The dial fits the smaller dimension, so it stays a circle in views that are not square.
		float radius = Math.min(centerX, centerY);
		canvas.drawCircle(centerX, centerY, radius, dialPaint);

		// Canvas angles run clockwise from the positive x axis because y grows downward. Example:
		// a value of 1 gives 135 + 270 * 0.5 = 270 degrees, a needle pointing straight up. A value
		// of 3 is clamped to 1 and gives 405 degrees, the same as 45, the lower-right end of the
		// scale.
		double angle = Math.toRadians(START_ANGLE + SWEEP_ANGLE * Math.min(value / FULL_SCALE, 1f));
		canvas.drawLine(centerX, centerY, centerX + (float) Math.cos(angle) * radius * 0.9f,
				centerY + (float) Math.sin(angle) * radius * 0.9f, needlePaint);

		// The notice is drawn halfway between the center and the bottom edge of the dial, below
		// the needle's pivot.
		if (ShakerApplication.lastCalibrated == -1) {
			canvas.drawText(getResources().getString(R.string.not_calibrated), centerX,
					centerY + radius / 2, textPaint);
		}
	}
}
