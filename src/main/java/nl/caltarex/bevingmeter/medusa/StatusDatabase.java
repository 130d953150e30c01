/*
 * Keeps three SQLite tables of three-axis status samples, start/end time pairs and burst records,
 * and uploads and trims them. Each insert first counts the table's rows against a limit from
 * RegistrationUtils; when the table is full, it deletes roughly the oldest 1% before adding the
 * new row. The Send*Thread tasks read up to 500 of the oldest rows, wrap them in a JSON message
 * with a message type and registration id, and post it through WriteMessage. While reading, each
 * task raises the matching latest* field. The Clear*Thread tasks then delete rows up to that value
 * and report the count to a Handler, so a clear only removes what an earlier read has seen.
 */
package nl.caltarex.bevingmeter.medusa;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class StatusDatabase extends SQLiteOpenHelper {

    private final static String TAG = StatusDatabase.class.getSimpleName();

    private static final String DB_NAME = "Earthquake";
    /**
     * Any change to this number makes SQLiteOpenHelper call onUpgrade, which drops all three
     * tables and recreates them empty, so every stored row is lost.
     */
    private static final int DB_VERSION = 14;

    private static final String STATUS_TABLE = "StatusTable";
    private static final String TIME_TABLE = "TimeTable";
    private static final String BURST_TABLE = "BurstTable";

    private static final String C_STATUS_TABLE_ID = "_id";
    private static final String C_STATUS_TABLE_CREATED_AT = "Time";
    private static final String C_STATUS_TABLE_BURST_ID = "BurstID";
    private static final String C_STATUS_TABLE_X = "X";
    private static final String C_STATUS_TABLE_Y = "Y";
    private static final String C_STATUS_TABLE_Z = "Z";

    private static final String C_TIME_TABLE_ID = "_id";
    private static final String C_TIME_TABLE_START_TIME = "StartTime";
    private static final String C_TIME_TABLE_BOOT_TIME_AT_START = "BootTimeAtStart";
    private static final String C_TIME_TABLE_END_TIME = "EndTime";
    private static final String C_TIME_TABLE_BOOT_TIME_AT_END = "BootTimeAtEnd";

    private static final String C_BURST_TABLE_ID = "_id";
    private static final String C_BURST_TABLE_BURST_ID = "BurstId";
    private static final String C_BURST_TABLE_TIMESTAMP = "Timestamp";
    private static final String C_BURST_TABLE_LAT = "Lat";
    private static final String C_BURST_TABLE_LON = "Lon";
    private static final String C_BURST_TABLE_G_X_OFFSET = "G_xOffset";
    private static final String C_BURST_TABLE_G_Y_OFFSET = "G_yOffset";
    private static final String C_BURST_TABLE_G_Z_OFFSET = "G_zOffset";
    private static final String C_BURST_TABLE_M_X_OFFSET = "M_xOffset";
    private static final String C_BURST_TABLE_M_Y_OFFSET = "M_yOffset";
    private static final String C_BURST_TABLE_M_Z_OFFSET = "M_zOffset";

    /**
     * These limits cap the rows read per upload. Reads sort ascending by time, so a larger backlog
     * goes out oldest first over several rounds, and rows later than the last one read stay for
     * the next round.
     */
    public static final int MAX_STATUS_QUERY_SIZE = 500;
    public static final int MAX_TIME_QUERY_SIZE = 500;
    public static final int MAX_BURST_QUERY_SIZE = 500;

    /**
     * Single shared helper created by getInstance; the instance methods go through this field
     * rather than through this, which is the same object once it exists.
     */
    private static StatusDatabase mDatabaseHelper = null;

    /**
     * High-water marks of the largest time seen by the getAll*Records readers. Each starts at 0
     * and only grows through Math.max, and the matching clear method deletes rows at or below it.
     * Before any read, a clear deletes only rows whose time is 0 or less.
     */
    public long latestCreatedAt = 0;
    public long latestStartTime = 0;
    public long latestTimestamp = 0;

    /**
     * Private so that instances come only from getInstance.
     */
    private StatusDatabase(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    /**
     * The first call creates the helper with the application context, so it does not hold on to
     * the caller's context. Later calls return the same object and ignore their argument.
     */
    public static StatusDatabase getInstance(Context context) {

        if (mDatabaseHelper == null) {
            mDatabaseHelper = new StatusDatabase(context.getApplicationContext());
        }

        return mDatabaseHelper;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

        Log.d(TAG, "Trying to create the StatusTable");

        String sql = "CREATE TABLE " + STATUS_TABLE
                + String.format("(%s integer primary key AUTOINCREMENT, %s long NOT NULL, %s long, %s float, %s float, %s float)",
                C_STATUS_TABLE_ID,
                C_STATUS_TABLE_CREATED_AT,
                C_STATUS_TABLE_BURST_ID,
                C_STATUS_TABLE_X,
                C_STATUS_TABLE_Y,
                C_STATUS_TABLE_Z);
        db.execSQL(sql);

        // Index on the status time column, which the purge query, the upload read and the clear
        // delete all sort or filter by.
        sql = "CREATE INDEX idxCreatedAt on " + STATUS_TABLE + "(" + C_STATUS_TABLE_CREATED_AT + ")";
        db.execSQL(sql);

        sql = "CREATE TABLE " + TIME_TABLE
                + String.format("(%s integer primary key AUTOINCREMENT, %s long, %s long, %s long, %s long)",
                C_TIME_TABLE_ID,
                C_TIME_TABLE_START_TIME,
                C_TIME_TABLE_BOOT_TIME_AT_START,
                C_TIME_TABLE_END_TIME,
                C_TIME_TABLE_BOOT_TIME_AT_END);
        db.execSQL(sql);

        // BurstId is UNIQUE, so storing a second burst with an id already present fails instead of
        // adding a row.
        sql = "CREATE TABLE " + BURST_TABLE
                + String.format("(%s integer primary key AUTOINCREMENT, %s long UNIQUE, %s long, %s float, %s float, %s float, %s float, %s float, %s float, %s float, %s float)",
                C_BURST_TABLE_ID,
                C_BURST_TABLE_BURST_ID,
                C_BURST_TABLE_TIMESTAMP,
                C_BURST_TABLE_LAT,
                C_BURST_TABLE_LON,
                C_BURST_TABLE_G_X_OFFSET,
                C_BURST_TABLE_G_Y_OFFSET,
                C_BURST_TABLE_G_Z_OFFSET,
                C_BURST_TABLE_M_X_OFFSET,
                C_BURST_TABLE_M_Y_OFFSET,
                C_BURST_TABLE_M_Z_OFFSET);
        db.execSQL(sql);

    }

    /**
     * Ignores both version numbers and keeps no data: every upgrade drops the three tables and
     * rebuilds them through onCreate.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.d(TAG, "onUpgrade database, dropping and recreating tables");

        db.execSQL("DROP TABLE if exists " + STATUS_TABLE);
        db.execSQL("DROP TABLE if exists " + TIME_TABLE);
        db.execSQL("DROP TABLE if exists " + BURST_TABLE);
        onCreate(db);
    }

    /**
     * The count, the optional purge and the insert run as separate statements on the writable
     * database. Running the purge before the insert keeps the row count close to the limit instead
     * of letting it grow past it.
     */
    public void insertStatus(Context context, Status status) {

        ContentValues values = new ContentValues();
        values.put(C_STATUS_TABLE_CREATED_AT, status.getCreatedAt());
        values.put(C_STATUS_TABLE_BURST_ID, status.getBurstId());
        values.put(C_STATUS_TABLE_X, status.getX());
        values.put(C_STATUS_TABLE_Y, status.getY());
        values.put(C_STATUS_TABLE_Z, status.getZ());

        String sql = "SELECT count(1) FROM " + STATUS_TABLE;
        SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();
        Cursor cursor = db.rawQuery(sql, null);

        long noOfRecords = 0;
        if (cursor.moveToFirst()) {
            noOfRecords = cursor.getLong(0);
        }
        cursor.close();
        int maxNoOfRecords = RegistrationUtils.getMaxNoOfStatusRecords(context);

        // When the table is full, purge the oldest ~1% of the records
        if (noOfRecords >= maxNoOfRecords) {
            // Finds the cutoff time as the row at offset limit/100 in time order. With a limit of
            // 10000, offset 100 selects the 101st oldest time, and deleting rows at or below it
            // removes at least 101 rows, more if several rows share that time. With a limit under
            // 100, the offset is 0 and only the rows with the oldest time are removed.
            sql = "SELECT " + C_STATUS_TABLE_CREATED_AT + " FROM " + STATUS_TABLE + " ORDER BY " + C_STATUS_TABLE_CREATED_AT + " LIMIT 1 OFFSET " + (maxNoOfRecords / 100);
            cursor = db.rawQuery(sql, null);

            // If no row exists at that offset, the cutoff stays at Long.MAX_VALUE and the delete
            // below matches every row.
            long timestamp = Long.MAX_VALUE;
            if (cursor.moveToFirst()) {
                timestamp = cursor.getLong(0);
            }

            cursor.close();

            int deleted = db.delete(STATUS_TABLE, C_STATUS_TABLE_CREATED_AT + " <= " + timestamp, null);
            Log.d(TAG, "No of status records purged: " + deleted);
        }

        db.insert(STATUS_TABLE, null, values);

    }

    /**
     * Follows the same count, purge and insert steps as insertStatus, with StartTime as the
     * ordering and cutoff column for the purge.
     */
    public void saveStartAndEndTime(Context context, long startTime, long bootTimeAtStart, long endTime, long bootTimeAtEnd) {

        ContentValues values = new ContentValues();
        values.put(C_TIME_TABLE_START_TIME, startTime);
        values.put(C_TIME_TABLE_BOOT_TIME_AT_START, bootTimeAtStart);
        values.put(C_TIME_TABLE_END_TIME, endTime);
        values.put(C_TIME_TABLE_BOOT_TIME_AT_END, bootTimeAtEnd);

        String sql = "SELECT count(1) FROM " + TIME_TABLE;
        SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();
        Cursor cursor = db.rawQuery(sql, null);

        long noOfRecords = 0;
        if (cursor.moveToFirst()) {
            noOfRecords = cursor.getLong(0);
        }
        cursor.close();
        int maxNoOfRecords = RegistrationUtils.getMaxNoOfTimeRecords(context);

        // When the table is full, purge the oldest ~1% of the records
        if (noOfRecords >= maxNoOfRecords) {
            // The same 1% cutoff as for status rows, taken on StartTime. For example, a limit of
            // 500 gives offset 5, so the six oldest start times and any ties with the sixth are
            // deleted.
            sql = "SELECT " + C_TIME_TABLE_START_TIME + " FROM " + TIME_TABLE + " ORDER BY " + C_TIME_TABLE_START_TIME + " LIMIT 1 OFFSET " + (maxNoOfRecords / 100);
            cursor = db.rawQuery(sql, null);

            long startTimestamp = Long.MAX_VALUE;
            if (cursor.moveToFirst()) {
                startTimestamp = cursor.getLong(0);
            }

            cursor.close();

            int deleted = db.delete(TIME_TABLE, C_TIME_TABLE_START_TIME + " <= " + startTimestamp, null);
            Log.d(TAG, "No of time records purged: " + deleted);
        }

        db.insert(TIME_TABLE, null, values);

    }

    /**
     * Both offset arrays must have at least three elements; index 0 to 2 map to the X, Y and Z
     * columns. Returns the row id from SQLiteDatabase.insert, which is -1 when the insert fails,
     * for example on a duplicate burst id.
     */
    public long storeBurst(Context context, long burstId, long timestamp, float lat, float lon, float[] gOffset, float[] mOffset) {

        ContentValues values = new ContentValues();
        values.put(C_BURST_TABLE_BURST_ID, burstId);
        values.put(C_BURST_TABLE_TIMESTAMP, timestamp);
        values.put(C_BURST_TABLE_LAT, lat);
        values.put(C_BURST_TABLE_LON, lon);

        values.put(C_BURST_TABLE_G_X_OFFSET, gOffset[0]);
        values.put(C_BURST_TABLE_G_Y_OFFSET, gOffset[1]);
        values.put(C_BURST_TABLE_G_Z_OFFSET, gOffset[2]);

        values.put(C_BURST_TABLE_M_X_OFFSET, mOffset[0]);
        values.put(C_BURST_TABLE_M_Y_OFFSET, mOffset[1]);
        values.put(C_BURST_TABLE_M_Z_OFFSET, mOffset[2]);


        String sql = "SELECT count(1) FROM " + BURST_TABLE;
        SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();
        Cursor cursor = db.rawQuery(sql, null);

        long noOfRecords = 0;
        if (cursor.moveToFirst()) {
            noOfRecords = cursor.getLong(0);
        }
        cursor.close();
        int maxNoOfRecords = RegistrationUtils.getMaxNoOfBurstRecords(context);

        // When the table is full, purge the oldest ~1% of the records
        if (noOfRecords >= maxNoOfRecords) {
            // The purge for bursts orders by Timestamp, not by BurstId, so the rows with the
            // oldest timestamps go first whatever their ids are.
            sql = "SELECT " + C_BURST_TABLE_TIMESTAMP + " FROM " + BURST_TABLE + " ORDER BY " + C_BURST_TABLE_TIMESTAMP + " LIMIT 1 OFFSET " + (maxNoOfRecords / 100);
            cursor = db.rawQuery(sql, null);

            long burstTimestamp = Long.MAX_VALUE;
            if (cursor.moveToFirst()) {
                burstTimestamp = cursor.getLong(0);
            }

            cursor.close();

            int deleted = db.delete(BURST_TABLE, C_BURST_TABLE_TIMESTAMP + " <= " + burstTimestamp, null);
            Log.d(TAG, "No of burst records purged: " + deleted);
        }


        return db.insert(BURST_TABLE, null, values);
    }

    /**
     * Builds a JSON object of at most MAX_STATUS_QUERY_SIZE status rows, oldest first, and raises
     * latestCreatedAt to the largest Time it reads. An empty table gives an empty object and
     * leaves latestCreatedAt unchanged.
     */
    private JSONObject getAllStatusRecords() throws JSONException {

        String sql = "SELECT * FROM " + STATUS_TABLE + " ORDER BY Time ASC " + " LIMIT " + MAX_STATUS_QUERY_SIZE;

        SQLiteDatabase db = mDatabaseHelper.getReadableDatabase();
        Cursor cursor = db.rawQuery(sql, null);

        // The result of moveToFirst is not needed: on an empty cursor isAfterLast is already true,
        // so the loop body never runs.
        cursor.moveToFirst();

        JSONObject allRecords = new JSONObject();
        Status status;

        int i = 0;

        while (!cursor.isAfterLast()) {

            // The literal column names here must match the column constants used in onCreate;
            // getColumnIndex returns -1 for a name that is not there.
            long createdAt = cursor.getLong(cursor.getColumnIndex("Time"));

            latestCreatedAt = Math.max(latestCreatedAt, createdAt);

            long burstId = cursor.getLong(cursor.getColumnIndex("BurstID"));

            float x = cursor.getFloat(cursor.getColumnIndex("X"));
            float y = cursor.getFloat(cursor.getColumnIndex("Y"));
            float z = cursor.getFloat(cursor.getColumnIndex("Z"));

            status = new Status(createdAt, burstId, x, y, z);
            JSONObject statusInJson = status.toJSONObject();

            // Keys are decimal positions in time order, so "0" holds the oldest row read, "1" the
            // next, and so on.
            allRecords.put(String.format("%d", i++), statusInJson);

            cursor.moveToNext();

        }

        cursor.close();

        return allRecords;

    }

    /**
     * Same read-and-mark pattern as the status reader, ordered by StartTime and capped at
     * MAX_TIME_QUERY_SIZE, raising latestStartTime.
     */
    private JSONObject getAllTimeRecords() throws JSONException {

        String sql = "SELECT * FROM " + TIME_TABLE + " ORDER BY StartTime ASC " + " LIMIT " + MAX_TIME_QUERY_SIZE;

        SQLiteDatabase db = mDatabaseHelper.getReadableDatabase();
        Cursor cursor = db.rawQuery(sql, null);

        cursor.moveToFirst();

        JSONObject allRecords = new JSONObject();
        TimeSkew timeSkew;

        int i = 0;
        while (!cursor.isAfterLast()) {

            long startTime = cursor.getLong(cursor.getColumnIndex("StartTime"));

            latestStartTime = Math.max(latestStartTime, startTime);

            long bootTimeAtStart = cursor.getLong(cursor.getColumnIndex("BootTimeAtStart"));

            long endTime = cursor.getLong(cursor.getColumnIndex("EndTime"));
            long bootTimeAtEnd = cursor.getLong(cursor.getColumnIndex("BootTimeAtEnd"));

            timeSkew = new TimeSkew(startTime, bootTimeAtStart, endTime, bootTimeAtEnd);
            JSONObject timeSkewInJson = timeSkew.toJSONObject();

            allRecords.put(String.format("%d", i++), timeSkewInJson);

            cursor.moveToNext();

        }

        cursor.close();

        return allRecords;

    }


    /**
     * Same read-and-mark pattern ordered by Timestamp and capped at MAX_BURST_QUERY_SIZE, raising
     * latestTimestamp. Each row is rebuilt into a Burst with fresh three-element offset arrays.
     */
    private JSONObject getAllBurstRecords() throws JSONException {

        String sql = "SELECT * FROM " + BURST_TABLE + " ORDER BY Timestamp ASC " + " LIMIT " + MAX_BURST_QUERY_SIZE;

        SQLiteDatabase db = mDatabaseHelper.getReadableDatabase();
        Cursor cursor = db.rawQuery(sql, null);

        cursor.moveToFirst();

        JSONObject allRecords = new JSONObject();
        Burst burst;

        int i = 0;
        while (!cursor.isAfterLast()) {

            long burstId = cursor.getLong(cursor.getColumnIndex(C_BURST_TABLE_BURST_ID));
            long timestamp = cursor.getLong(cursor.getColumnIndex(C_BURST_TABLE_TIMESTAMP));

            latestTimestamp = Math.max(latestTimestamp, timestamp);

            float lat = cursor.getFloat(cursor.getColumnIndex(C_BURST_TABLE_LAT));
            float lon = cursor.getFloat(cursor.getColumnIndex(C_BURST_TABLE_LON));

            float[] gOffset = new float[3];
            float[] mOffset = new float[3];

            gOffset[0] = cursor.getFloat(cursor.getColumnIndex(C_BURST_TABLE_G_X_OFFSET));
            gOffset[1] = cursor.getFloat(cursor.getColumnIndex(C_BURST_TABLE_G_Y_OFFSET));
            gOffset[2] = cursor.getFloat(cursor.getColumnIndex(C_BURST_TABLE_G_Z_OFFSET));

            mOffset[0] = cursor.getFloat(cursor.getColumnIndex(C_BURST_TABLE_M_X_OFFSET));
            mOffset[1] = cursor.getFloat(cursor.getColumnIndex(C_BURST_TABLE_M_Y_OFFSET));
            mOffset[2] = cursor.getFloat(cursor.getColumnIndex(C_BURST_TABLE_M_Z_OFFSET));

            burst = new Burst(burstId, timestamp, lat, lon, gOffset, mOffset);
            JSONObject burstInJson = burst.toJSONObject();

            allRecords.put(String.format("%d", i++), burstInJson);

            cursor.moveToNext();

        }

        cursor.close();

        return allRecords;

    }

    /**
     * Deletes every status row whose Time is at or below latestCreatedAt and returns the number
     * deleted. Rows that arrived with a later time after the last read are kept.
     */
    private int clearStatusTable() {

        SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();

        return db.delete(STATUS_TABLE, C_STATUS_TABLE_CREATED_AT + " <= " + latestCreatedAt, null);

    }

    /**
     * Deletes time rows with StartTime at or below latestStartTime and returns the count.
     */
    private int clearTimeTable() {

        SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();

        return db.delete(TIME_TABLE, C_TIME_TABLE_START_TIME + " <= " + latestStartTime, null);

    }

    /**
     * Deletes burst rows with Timestamp at or below latestTimestamp and returns the count.
     */
    private int clearBurstTable() {

        SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();

        return db.delete(BURST_TABLE, C_BURST_TABLE_TIMESTAMP + " <= " + latestTimestamp, null);

    }

    /**
     * Message codes the clear tasks send as the Message what field, with the deleted row count in
     * arg1 and 0 in arg2.
     */
    public static final int CLEAR_STATUS_TABLE_MESSAGE = 0;

    /**
     * Runs clearStatusTable on the AsyncTask background thread. onPostExecute then runs on the
     * main thread and sends the count to the given Handler.
     */
    public class ClearStatusTableThread extends AsyncTask<Void, Void, Integer> {

        Handler handler;

        public ClearStatusTableThread(Handler handler) {
            this.handler = handler;
        }

        @Override
        protected Integer doInBackground(Void... params) {

            return clearStatusTable();
        }

        @Override
        protected void onPostExecute(Integer result) {

            // The handler must be non-null; the message goes to the handler's own thread through
            // sendToTarget.
            handler.obtainMessage(CLEAR_STATUS_TABLE_MESSAGE, result, 0).sendToTarget();


        }

    }


    /**
     * Code of the time-table clear message.
     */
    public static final int CLEAR_TIME_TABLE_MESSAGE = 1;

    /**
     * Same pattern as ClearStatusTableThread, calling clearTimeTable and sending
     * CLEAR_TIME_TABLE_MESSAGE.
     */
    public class ClearTimeTableThread extends AsyncTask<Void, Void, Integer> {

        Handler handler;

        public ClearTimeTableThread(Handler handler) {
            this.handler = handler;
        }

        @Override
        protected Integer doInBackground(Void... params) {

            return clearTimeTable();
        }

        @Override
        protected void onPostExecute(Integer result) {

            handler.obtainMessage(CLEAR_TIME_TABLE_MESSAGE, result, 0).sendToTarget();


        }

    }

    /**
     * Code of the burst-table clear message.
     */
    public static final int CLEAR_BURST_TABLE_MESSAGE = 2;

    /**
     * Same pattern, calling clearBurstTable and sending CLEAR_BURST_TABLE_MESSAGE.
     */
    public class ClearBurstTableThread extends AsyncTask<Void, Void, Integer> {

        Handler handler;

        public ClearBurstTableThread(Handler handler) {
            this.handler = handler;
        }

        @Override
        protected Integer doInBackground(Void... params) {

            return clearBurstTable();
        }

        @Override
        protected void onPostExecute(Integer result) {

            handler.obtainMessage(CLEAR_BURST_TABLE_MESSAGE, result, 0).sendToTarget();


        }

    }


    /**
     * Reads the status rows off the main thread and posts them as message type 1. Because the read
     * raises latestCreatedAt, a ClearStatusTableThread run afterwards deletes exactly up to the
     * rows that were read plus any ties on the last time.
     */
    public class SendAllStatusRecordsThread extends AsyncTask<Void, Void, JSONObject> {

        Context context;
        Handler handler;
        String regID;

        public SendAllStatusRecordsThread(Context context, Handler handler, String regID) {
            Log.d(TAG, "SendAllStatusRecordsThread()");
            this.context = context;
            this.handler = handler;
            this.regID = regID;
        }

        @Override
        protected JSONObject doInBackground(Void... params) {

            JSONObject statuses;

            JSONObject jsonMessage;

            try {
                // Calls the outer instance's reader, so the latest* mark is updated on the shared
                // helper and not on a copy.
                statuses = StatusDatabase.this.getAllStatusRecords();

                jsonMessage = new JSONObject();

                jsonMessage.put("message_type", 1);
                jsonMessage.put("cloud_message_reg_id", regID);
                // The numbered status records are nested under "events_samples" next to the type
                // and registration id.
                jsonMessage.put("events_samples", statuses);

            } catch (JSONException e) {
                jsonMessage = new JSONObject();
                e.printStackTrace();
            }

            return jsonMessage;

        }

        @Override
        protected void onPostExecute(JSONObject jsonMessage) {
            // Posts on the main thread with the same type number, 1, that is set inside the JSON.
            WriteMessage.postMessage(regID, jsonMessage.toString(), 1, handler);
        }

    }

    /**
     * Posts the time rows as message type 2, the same way as the status task.
     */
    public class SendAllTimeRecordsThread extends AsyncTask<Void, Void, JSONObject> {

        Context context;
        Handler handler;
        String regID;

        public SendAllTimeRecordsThread(Context context, Handler handler, String regID) {
            this.context = context;
            this.handler = handler;
            this.regID = regID;
        }

        @Override
        protected JSONObject doInBackground(Void... params) {

            JSONObject jsonMessage;

            try {
                // Unlike the status and burst tasks, the time task puts the records at the top
                // level. The numbered keys "0", "1", ... sit beside message_type and
                // cloud_message_reg_id without clashing, because those keys are not numbers.
                jsonMessage = StatusDatabase.this.getAllTimeRecords();

                jsonMessage.put("message_type", 2);
                jsonMessage.put("cloud_message_reg_id", regID);

            } catch (JSONException e) {
                jsonMessage = new JSONObject();
                e.printStackTrace();
            }

            return jsonMessage;

        }

        @Override
        protected void onPostExecute(JSONObject jsonMessage) {
            WriteMessage.postMessage(regID, jsonMessage.toString(), 2, handler);
        }

    }


    /**
     * Posts the burst rows as message type 3, with the numbered records nested under "events".
     */
    public class SendAllBurstRecordsThread extends AsyncTask<Void, Void, JSONObject> {

        Context context;
        Handler handler;
        String regID;

        public SendAllBurstRecordsThread(Context context, Handler handler, String regID) {
            this.context = context;
            this.handler = handler;
            this.regID = regID;
        }

        @Override
        protected JSONObject doInBackground(Void... params) {

            JSONObject bursts;

            JSONObject jsonMessage;

            try {
                bursts = StatusDatabase.this.getAllBurstRecords();

                jsonMessage = new JSONObject();

                jsonMessage.put("message_type", 3);
                jsonMessage.put("cloud_message_reg_id", regID);
                jsonMessage.put("events", bursts);

            } catch (JSONException e) {
                jsonMessage = new JSONObject();
                e.printStackTrace();
            }

            return jsonMessage;

        }

        @Override
        protected void onPostExecute(JSONObject jsonMessage) {
            // Type 3 here matches the message_type put into the JSON in doInBackground.
            WriteMessage.postMessage(regID, jsonMessage.toString(), 3, handler);
        }

    }

}
