package nl.caltarex.bevingmeter.medusa;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Locale;

/**
 * A Status object holds the information of one shake capture interval.
 * This information will be written to the database as a record.  It can also 
 * be used to return the record as a JSON object.
 * 
 */
public class Status {
	
	/**
	 * Keys of the JSON record. burstId is sent under "phone_events_id".
	 */
	private final static String STATUS_CREATED_AT = "created_at";
	private final static String STATUS_BURST_ID = "phone_events_id";
	private final static String STATUS_X = "x";
	private final static String STATUS_Y = "y";
	private final static String STATUS_Z = "z";
	
	// The time this record was created in milliseconds since 01-01-1970.
	private long createdAt;
	// The time generated measurements were taken in nanoseconds.  
	private long burstId;
	private float x;
	private float y;
	private float z;
	
	/**
	 * Creates a new Status object filled with the values given as parameters.
	 * 
	 * @param createdAt The time this record was created in milliseconds since 
	 * 01-01-1970.
	 * @param burstId The time generated measurements were taken in 
	 * nanoseconds.  
	 * @param x The x value of the vector, when adjusted for gravity.
	 * @param y The y value of the vector, when adjusted for gravity.
	 * @param z The z value of the vector, when adjusted for gravity.
	 */
	public Status(long createdAt, long burstId, float x, float y, float z) {
		super();
		this.createdAt = createdAt;
		this.burstId = burstId;
		this.x = x;
		this.y = y;
		this.z = z;
	}
	
	public long getCreatedAt() {
		return createdAt;
	}
	/**
	 * Returns The time generated measurements were taken in nanoseconds.
	 * 
	 * @return The time generated measurements were taken in nanoseconds.
	 */
	public long getBurstId() {
		return burstId;
	}
	/**
	 * Returns The x value of the vector, when adjusted for gravity.
	 * 
	 * @return The x value of the vector, when adjusted for gravity.
	 */
	public float getX() {
		return x;
	}
	/**
	 * Returns The y value of the vector, when adjusted for gravity.
	 * 
	 * @return The y value of the vector, when adjusted for gravity.
	 */
	public float getY() {
		return y;
	}
	/**
	 * Returns The z value of the vector, when adjusted for gravity.
	 * 
	 * @return The z value of the vector, when adjusted for gravity.
	 */
	public float getZ() {
		return z;
	}
	
	/**
	 * Returns a JSONObject with all values of this status object.
	 * 
	 * @return A JSONObject with all attributes of this status object.
	 */
	public JSONObject toJSONObject() {
		JSONObject result = new JSONObject();
		try {
			// createdAt is milliseconds since 01-01-1970, sent as a number.
			result.put(STATUS_CREATED_AT, this.createdAt);
			result.put(STATUS_BURST_ID, this.burstId);
			// The vector values are sent as formatted strings, with a decimal point in any locale.
			result.put(STATUS_X, String.format(Locale.US, "%f", x));
			result.put(STATUS_Y, String.format(Locale.US, "%f", y));
			result.put(STATUS_Z, String.format(Locale.US, "%f", z));
		} catch (JSONException e) {
			// On failure, the object is returned holding only the keys added so far.
			e.printStackTrace();
		}
		return result;
	}
}
