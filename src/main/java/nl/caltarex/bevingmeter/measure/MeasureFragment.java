/*
 * Shows live accelerometer changes in an AxisGraphView and, on taller screens, loads an ad image.
 * View setup creates three 500-float ring buffers and hands those same objects to the graph.
 * onResume registers the sensor listener and onPause drops it. Each sensor event after the first
 * writes one difference per axis and asks the graph to redraw. A buffer's write position is the
 * slot that will be overwritten next, which is also where the graph starts drawing, so the plot
 * runs from the oldest sample to the newest. An info button forwards the "uri-about" URI to the
 * hosting activity.
 */
package nl.caltarex.bevingmeter.measure;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;

import java.nio.FloatBuffer;

import nl.caltarex.bevingmeter.AdRequest;
import nl.caltarex.bevingmeter.MainActivity;
import nl.caltarex.bevingmeter.R;
import nl.caltarex.bevingmeter.login.LoginController;

public class MeasureFragment extends Fragment implements SensorEventListener, View.OnClickListener, AdRequest.AdRequestListener {

    private static final int MAX_SAMPLES = 500;

    private OnFragmentInteractionListener mListener;

    private SensorManager mSensorManager;
    private ImageLoader mImageLoader;
    private FloatBuffer mAccelX;
    private FloatBuffer mAccelY;
    private FloatBuffer mAccelZ;
    private AxisGraphView mAxisGraphView;

    boolean isInitiated = false;
    /* The change of the x,y,z values of the accelerometer sensor */
    private double[] xyz = new double[3];
    /* The latest sensor values of the accelerometer are saved here */
    float xOld;
    float yOld;
    float zOld;

    public static MeasureFragment newInstance() {
        return new MeasureFragment();
    }

    public MeasureFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_measure, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        view.findViewById(R.id.btn_info).setOnClickListener(this);

        mSensorManager = (SensorManager) view.getContext().getSystemService(Context.SENSOR_SERVICE);
        mAccelX = FloatBuffer.allocate(MAX_SAMPLES);
        mAccelY = FloatBuffer.allocate(MAX_SAMPLES);
        mAccelZ = FloatBuffer.allocate(MAX_SAMPLES);

        mAxisGraphView = (AxisGraphView) view.findViewById(R.id.graph);

        DisplayMetrics dm = getResources().getDisplayMetrics();
        // The graph range scales with screen density: at density 2 this is 14, which gives a -14
        // to 14 window for each axis.
        int scale = (int) (dm.density * 7f);
        mAxisGraphView.setGraphScale(-scale, scale);
        mAxisGraphView.setAxisX(mAccelX);
        mAxisGraphView.setAxisY(mAccelY);
        mAxisGraphView.setAxisZ(mAccelZ);

        // Only screens taller than 320 pixels request an ad, and the request carries the Auth that
        // LoginController last saved.
        if (dm.heightPixels > 320) {
            LoginController loginController = new LoginController(getActivity());
            AdRequest adRequest = new AdRequest(view.getContext(), getString(R.string.url), loginController.getAuth(), this);
            adRequest.requestAdImageUrl();
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The activity must both implement OnFragmentInteractionListener and be a MainActivity,
        // and a failure of either cast ends in a ClassCastException.
        try {
            mListener = (OnFragmentInteractionListener) activity;
            mImageLoader = ((MainActivity) activity).mImageLoader;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onAdSuccess(String url) {
        // The ad response can arrive after the view is gone, in which case it is dropped.
        if (getView() != null) {
            NetworkImageView adView = (NetworkImageView) getView().findViewById(R.id.adView);
            adView.setImageUrl(url, mImageLoader);
        }
    }

    @Override
    public void onAdError(String message) {
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_info:
                mListener.onFragmentInteraction(Uri.parse("uri-about"));
                break;
            default:
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Sensor accelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        // Every event triggers a redraw, so the fastest rate also means the most frequent redraws.
        mSensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_FASTEST);
    }

    @Override
    public void onPause() {
        super.onPause();
        mSensorManager.unregisterListener(this);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {

        // The first event only primes the previous readings, because a difference needs two of
        // them. isInitiated is never reset, so after a pause the first sample spans the whole
        // pause.
        if (!isInitiated) {
            xOld = event.values[0];
            yOld = event.values[1];
            zOld = event.values[2];
            isInitiated = true;
        } else {

            // Plotting the change between consecutive readings removes any constant part, such as
            // gravity on a still device. For example, a z reading of 9.81 followed by 9.90 stores
            // about 0.09.
            xyz[0] = event.values[0] - xOld;
            xyz[1] = event.values[1] - yOld;
            xyz[2] = event.values[2] - zOld;

            xOld = event.values[0];
            yOld = event.values[1];
            zOld = event.values[2];

            saveSample((float) xyz[0], (float) xyz[1], (float) xyz[2]);
            mAxisGraphView.update();
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {
    }

    private void saveSample(float x, float y, float z) {
        mAccelX.put(x);
        // Rewinding once the write reaches the limit turns each buffer into a ring of 500 slots,
        // where each new sample overwrites the oldest.
        if (mAccelX.position() >= mAccelX.limit()) mAccelX.rewind();
        mAccelY.put(y);
        if (mAccelY.position() >= mAccelY.limit()) mAccelY.rewind();
        mAccelZ.put(z);
        if (mAccelZ.position() >= mAccelZ.limit()) mAccelZ.rewind();
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity.
     */
    public interface OnFragmentInteractionListener {
        public void onFragmentInteraction(Uri uri);
    }

}
