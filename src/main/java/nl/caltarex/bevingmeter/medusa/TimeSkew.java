package nl.caltarex.bevingmeter.medusa;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The time server's clock and the boot clock at the start and at the end of a capturing session,
 * from which the backend corrects the times of the statuses.
 */
public class TimeSkew {
	private static final String TIME_SKEW_START_TIME = "start_time";
	private static final String TIME_SKEW_BOOT_TIME_AT_START = "boot_time_at_start";
	private static final String TIME_SKEW_END_TIME = "end_time";
	private static final String TIME_SKEW_BOOT_TIME_AT_END = "boot_time_at_end";

	private long startTime;
	private long bootTimeAtStart;
	private long endTime;
	private long bootTimeAtEnd;

	public TimeSkew(long startTime, long bootTimeAtStart, long endTime, long bootTimeAtEnd) {
		this.startTime = startTime;
		this.bootTimeAtStart = bootTimeAtStart;
		this.endTime = endTime;
		this.bootTimeAtEnd = bootTimeAtEnd;
	}

	public JSONObject toJSONObject() {
		JSONObject result = new JSONObject();
		try {
			result.put(TIME_SKEW_START_TIME, startTime);
			result.put(TIME_SKEW_BOOT_TIME_AT_START, bootTimeAtStart);
			result.put(TIME_SKEW_END_TIME, endTime);
			result.put(TIME_SKEW_BOOT_TIME_AT_END, bootTimeAtEnd);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}
}
