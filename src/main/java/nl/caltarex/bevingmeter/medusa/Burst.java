/*
 * Holds one burst record (id, timestamp, position and two three-axis offsets) and turns it into a
 * JSON object whose keys are the constants below.
 */
package nl.caltarex.bevingmeter.medusa;

import org.json.JSONException;
import org.json.JSONObject;

public class Burst {
	long burstId;
	long timestamp;
	float lat;
	float lon;
	/**
	 * Both offset arrays need at least three elements, because toJSONObject reads indices 0 to 2.
	 */
	float[] gOffset;
	float[] mOffset;
	private static final String BURST_TIMESTAMP = "timestamp";
	private static final String BURST_ID = "phone_events_id";
	private static final String BURST_LAT = "lat";
	private static final String BURST_LON = "lon";
	private static final String BURST_G_X_OFFSET = "g_x";
	private static final String BURST_G_Y_OFFSET = "g_y";
	private static final String BURST_G_Z_OFFSET = "g_z";
	private static final String BURST_M_X_OFFSET = "m_x";
	private static final String BURST_M_Y_OFFSET = "m_y";
	private static final String BURST_M_Z_OFFSET = "m_z";
	
	public Burst(long burstId, long timestamp, float lat, float lon, float[] gOffset, float[] mOffset) {
		this.burstId = burstId;
		this.timestamp = timestamp;
		this.lat = lat;
		this.lon = lon;
		// The arrays are kept by reference, so later changes made by the caller appear in the JSON
		// output.
		this.gOffset = gOffset;
		this.mOffset = mOffset;
	}
	
	/**
	 * Transforms the burst into a JSONObject (according to the predetermined format).
	 * @return Returns the JSONObject.
	 */
	public JSONObject toJSONObject() {
		JSONObject result = new JSONObject();
		// JSONObject.put throws for NaN or infinite numbers, such as a NaN latitude. The exception
		// is only printed and the partly filled object is still returned, so the caller gets no
		// error.
		try {
			result.put(Burst.BURST_ID, burstId);
			result.put(Burst.BURST_TIMESTAMP, timestamp);
			result.put(Burst.BURST_LAT, lat);
			result.put(Burst.BURST_LON, lon);
			result.put(Burst.BURST_G_X_OFFSET, gOffset[0]);
			result.put(Burst.BURST_G_Y_OFFSET, gOffset[1]);
			result.put(Burst.BURST_G_Z_OFFSET, gOffset[2]);
			result.put(Burst.BURST_M_X_OFFSET, mOffset[0]);
			result.put(Burst.BURST_M_Y_OFFSET, mOffset[1]);
			result.put(Burst.BURST_M_Z_OFFSET, mOffset[2]);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}
}
