/*
 * Models one set of production counters, a total output count plus ten waste counts, and moves
 * them between the live accumulator GlobalData.currentOutputData and the output_data table.
 * saveCurrentData folds the live counts into the row for the current minute and resets the
 * accumulator under GlobalData.lock; rows are stored as JSON keyed by the minute's start in
 * milliseconds. The static query methods read those rows back, and decode fills an instance from a
 * tagged binary buffer. Derived values such as waste and qualified rate are computed on demand and
 * kept out of the JSON.
 */
package com.synonix.capanalyzer.data;

import android.content.ContentValues;
import android.database.Cursor;

import com.synonix.lib.EsyUtils;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Unknown JSON fields are skipped when rows are read back.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class OutputData implements Cloneable {
    /**
     * output counts every item, defective ones included; getQualifiedRate and
     * clearCurrentDefective both treat waste as part of it.
     */
    public int output = 0;
    public int wasteFragmentAbsent = 0;
    public int wasteFragmentTooBig = 0;
    public int wasteFragmentTooMany = 0;
    public int wasteFragmentPhaseError = 0;
    public int wasteGap = 0;
    public int wasteHighValueOutOfUpperBound = 0;
    public int wasteHighValueOutOfLowerBound = 0;
    public int wasteLowValueOutOfUpperBound = 0;
    public int wasteLowValueOutOfLowerBound = 0;
    public int wasteCapsuleLeaked = 0;

    /**
     * In stored rows this is the start of the minute in epoch milliseconds.
     */
    public long timeStamp = 0;
    /**
     * A copy of the analysis settings taken when the minute was saved.
     */
    public AnalysisSettings settings = null;

    public static void clearCurrentDefective() {
        synchronized (GlobalData.lock) {
            // Output is reduced before the waste fields are zeroed, because getWaste reads them;
            // output 500 with 12 waste becomes 488 with no waste.
            GlobalData.currentOutputData.output -= GlobalData.currentOutputData.getWaste();
            GlobalData.currentOutputData.wasteFragmentAbsent = 0;
            GlobalData.currentOutputData.wasteFragmentTooBig = 0;
            GlobalData.currentOutputData.wasteFragmentTooMany = 0;
            GlobalData.currentOutputData.wasteFragmentPhaseError = 0;
            GlobalData.currentOutputData.wasteGap = 0;

            GlobalData.currentOutputData.wasteHighValueOutOfUpperBound = 0;
            GlobalData.currentOutputData.wasteHighValueOutOfLowerBound = 0;
            GlobalData.currentOutputData.wasteLowValueOutOfUpperBound = 0;
            GlobalData.currentOutputData.wasteLowValueOutOfLowerBound = 0;
            GlobalData.currentOutputData.wasteCapsuleLeaked = 0;
        }
    }

    public static void saveCurrentData(long timeStamp) {
        // A zero or negative output writes nothing and leaves the temp data as it is.
        if (GlobalData.currentOutputData.output <= 0) return;

        // Floors the time to the minute: 125,000 ms becomes 120,000 ms, so every save within one
        // minute lands on the same row.
        long minuteTimeStamp = timeStamp - timeStamp % 60000l;
        // The existing row, if any, is read outside the lock; a null result means the minute is
        // new.
        OutputData outputData = getOutputData(minuteTimeStamp);
        boolean outputDataAlreadyExist = true;
        if (outputData == null) {
            outputDataAlreadyExist = false;
            outputData = new OutputData();
        }

        // Merge and reset happen within one hold of GlobalData.lock, so counts added under that
        // lock are moved once and none can land between the two steps.
        synchronized (GlobalData.lock) {
            outputData.merge(GlobalData.currentOutputData);
            outputData.timeStamp = minuteTimeStamp;
            // Each save replaces the settings with a fresh copy of the current ones, so a minute
            // row keeps the settings from its last save.
            outputData.settings = (AnalysisSettings)GlobalData.currentAnalysisSettings.clone();
            GlobalData.currentOutputData.reset();
        }

        try {
            if (!outputDataAlreadyExist) {
                //新的分钟数据，插入数据库
                ContentValues values = new ContentValues();
                values.put(DeviceDbHelper.OUTPUT_DATA_COLUMN_DATA, EsyUtils.om.writeValueAsString(outputData));
                values.put(DeviceDbHelper.OUTPUT_DATA_COLUMN_TIME, minuteTimeStamp);
                GlobalData.dbHelper.dbWrite.insert(DeviceDbHelper.OUTPUT_DATA_TABLE, null, values);

                //删除超过保存期限的数据
                String selection = DeviceDbHelper.OUTPUT_DATA_COLUMN_TIME + " < ?";
                // Old rows are purged only when a new minute is inserted; any row whose time is
                // below this minute minus HISTORY_DATA_VALID_DURATION is deleted.
                String[] selectionArgs = {String.valueOf(minuteTimeStamp - GlobalConst.HISTORY_DATA_VALID_DURATION)};
                GlobalData.dbHelper.dbWrite.delete(DeviceDbHelper.OUTPUT_DATA_TABLE, selection, selectionArgs);
            } else {
                //已存在的每分钟数据，更新数据
                ContentValues values = new ContentValues();
                // The update overwrites the row's JSON with the totals read earlier plus the newly
                // merged counts.
                values.put(DeviceDbHelper.OUTPUT_DATA_COLUMN_DATA, EsyUtils.om.writeValueAsString(outputData));
                String selection = DeviceDbHelper.OUTPUT_DATA_COLUMN_TIME + " = ?";
                String[] selectionArgs = {String.valueOf(minuteTimeStamp)};
                GlobalData.dbHelper.dbWrite.update(DeviceDbHelper.OUTPUT_DATA_TABLE, values, selection, selectionArgs);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        //刷新出数据后，对应的temp数据就没有了
        GlobalData.saveTempOutputData(null);
    }

    public static void clearAll() {
        // Deletes every output row without touching the live accumulator or the temp data.
        GlobalData.dbHelper.dbWrite.delete(DeviceDbHelper.OUTPUT_DATA_TABLE, null, null);
    }

    /**
     * timeStamp must equal a stored minute key exactly; any other value deletes nothing.
     */
    public static void deleteOutputData(long timeStamp) {
        String selection = DeviceDbHelper.OUTPUT_DATA_COLUMN_TIME + " = ?";
        String[] selectionArgs = {String.valueOf(timeStamp)};
        GlobalData.dbHelper.dbWrite.delete(DeviceDbHelper.OUTPUT_DATA_TABLE, selection, selectionArgs);
    }

    /**
     * Returns the row for an exact minute key, or null when none exists or when the query or the
     * JSON parse fails. Time is the primary key, so at most one row matches.
     */
    public static OutputData getOutputData(long timeStamp) {
        OutputData outputData = null;
        try {
            String[] projection = {
                    DeviceDbHelper.OUTPUT_DATA_COLUMN_DATA
            };
            String selection = DeviceDbHelper.OUTPUT_DATA_COLUMN_TIME + " = ?";
            String[] selectionArgs = {String.valueOf(timeStamp)};
            Cursor cursor;
            cursor = GlobalData.dbHelper.dbRead.query(
                    DeviceDbHelper.OUTPUT_DATA_TABLE,   // The table to query
                    projection,             // The array of columns to return (pass null to get all)
                    selection,              // The columns for the WHERE clause
                    selectionArgs,          // The values for the WHERE clause
                    null,           // don't group the rows
                    null,            // don't filter by row groups
                    null               // The sort order
            );

            if (cursor.moveToNext()) {
                outputData = EsyUtils.om.readValue(cursor.getString(
                        cursor.getColumnIndexOrThrow(DeviceDbHelper.OUTPUT_DATA_COLUMN_DATA)), OutputData.class);
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return outputData;
    }

    /**
     * maxMinString is spliced in as the comparison operator and decASCString as the sort
     * direction, with maxRecord as the row limit. For example, loadList(t, 60, "<", "DESC")
     * returns up to 60 minutes before t, newest first. A failure part way through returns the rows
     * parsed so far.
     */
    public static List<OutputData> loadList(long timeStamp, int maxRecord, String maxMinString, String decASCString) {
        List<OutputData> outputDataList = new ArrayList<>();

        Cursor c = null;
        try {
            String[] projection = {
                    DeviceDbHelper.OUTPUT_DATA_COLUMN_DATA,
            };

            String selection = DeviceDbHelper.OUTPUT_DATA_COLUMN_TIME + " " + maxMinString + " ?";
            String[] selectionArgs = {String.valueOf(timeStamp)};

            String sortOrder = DeviceDbHelper.OUTPUT_DATA_COLUMN_TIME + " " + decASCString;

            c = GlobalData.dbHelper.dbRead.query(
                    DeviceDbHelper.OUTPUT_DATA_TABLE,     // The table to query
                    projection,             // The array of columns to return (pass null to get all)
                    selection,              // The columns for the WHERE clause
                    selectionArgs,          // The values for the WHERE clause
                    null,           // don't group the rows
                    null,            // don't filter by row groups
                    sortOrder,               // The sort order
                    String.valueOf(maxRecord)
            );

            while (c.moveToNext()) {
                OutputData outputData = EsyUtils.om.readValue(c.getString(c.getColumnIndexOrThrow(DeviceDbHelper.OUTPUT_DATA_COLUMN_DATA)), OutputData.class);
                outputDataList.add(outputData);
            }
            c.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        if(c != null) c.close();

        return outputDataList;
    }

    /**
     * Returns the earliest row newer than GlobalData.reportedHistoryTimeStamp, or null when no row
     * is newer or reading fails.
     */
    public static OutputData loadLastUnreported() {
        Cursor c = null;
        OutputData outputData = null;
        try {
            String[] projection = {
                    DeviceDbHelper.OUTPUT_DATA_COLUMN_DATA,
            };

            String selection = DeviceDbHelper.OUTPUT_DATA_COLUMN_TIME + " > ?";
            String[] selectionArgs = {String.valueOf(GlobalData.reportedHistoryTimeStamp)};

            String sortOrder = DeviceDbHelper.OUTPUT_DATA_COLUMN_TIME + " ASC";

            c = GlobalData.dbHelper.dbRead.query(
                    DeviceDbHelper.OUTPUT_DATA_TABLE,     // The table to query
                    projection,             // The array of columns to return (pass null to get all)
                    selection,              // The columns for the WHERE clause
                    selectionArgs,          // The values for the WHERE clause
                    null,           // don't group the rows
                    null,            // don't filter by row groups
                    sortOrder,               // The sort order
                    String.valueOf(1)
            );

            if (c.moveToNext()) {
                outputData = EsyUtils.om.readValue(c.getString(c.getColumnIndexOrThrow(DeviceDbHelper.OUTPUT_DATA_COLUMN_DATA)), OutputData.class);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (c != null) c.close();

        return outputData;
    }

    /**
     * settings is left as it is; only the counters and the timestamp are cleared.
     */
    public void reset() {
        this.output = 0;
        this.wasteFragmentAbsent = 0;
        this.wasteFragmentTooBig = 0;
        this.wasteFragmentTooMany = 0;
        this.wasteFragmentPhaseError = 0;
        this.wasteGap = 0;

        this.wasteHighValueOutOfUpperBound = 0;
        this.wasteHighValueOutOfLowerBound = 0;
        this.wasteLowValueOutOfUpperBound = 0;
        this.wasteLowValueOutOfLowerBound = 0;
        this.wasteCapsuleLeaked = 0;

        this.timeStamp = 0;
    }

    @Override
    @JsonIgnore
    public Object clone(){
        OutputData outputData = null;
        try{
            outputData = (OutputData)super.clone();
        }catch(Exception e){
            e.printStackTrace();
        }
        return outputData;
    }

    /**
     * Reads records made of a 2-byte header and a 2-byte length, in the buffer's byte order. Known
     * headers take a 4-byte int whatever the length says; unknown ones, including the end marker,
     * skip length bytes. In big-endian order, 04 B1 00 04 00 00 01 F4 05 13 00 00 sets output to
     * 500 and stops after the marker. Fields whose header is absent keep their values, and a
     * buffer without an end marker runs out and throws BufferUnderflowException.
     */
    public void decode(ByteBuffer byteBuffer) {
        int header = -1;
        // 0x0513 为结束标记
        while (header != 0x0513) {
            header = byteBuffer.getShort();
            int length = byteBuffer.getShort();
            switch (header) {
                case 0x04B1: {
                    this.output = byteBuffer.getInt();
                    break;
                }

                case 0x04B2: {
                    this.wasteFragmentAbsent = byteBuffer.getInt();
                    break;
                }

                case 0x04B3: {
                    this.wasteFragmentTooBig = byteBuffer.getInt();
                    break;
                }

                case 0x04B4: {
                    this.wasteFragmentTooMany = byteBuffer.getInt();
                    break;
                }

                case 0x04B5: {
                    this.wasteFragmentPhaseError = byteBuffer.getInt();
                    break;
                }

                case 0x04B6: {
                    this.wasteGap = byteBuffer.getInt();
                    break;
                }

                case 0x04B7: {
                    this.wasteHighValueOutOfUpperBound = byteBuffer.getInt();
                    break;
                }

                case 0x04B8: {
                    this.wasteHighValueOutOfLowerBound = byteBuffer.getInt();
                    break;
                }

                case 0x04B9: {
                    this.wasteLowValueOutOfUpperBound = byteBuffer.getInt();
                    break;
                }

                case 0x04BA: {
                    this.wasteLowValueOutOfLowerBound = byteBuffer.getInt();
                    break;
                }

                case 0x04BB: {
                    this.wasteCapsuleLeaked = byteBuffer.getInt();
                    break;
                }

                default: {
                    byteBuffer.position(byteBuffer.position() + length);
                    break;
                }
            }
        }
    }

    /**
     * Adds each counter of otherData to this one; timeStamp and settings stay as they are.
     */
    public void merge(OutputData otherData) {
        this.output += otherData.output;

        this.wasteFragmentAbsent += otherData.wasteFragmentAbsent;
        this.wasteFragmentTooBig += otherData.wasteFragmentTooBig;
        this.wasteFragmentTooMany += otherData.wasteFragmentTooMany;
        this.wasteFragmentPhaseError += otherData.wasteFragmentPhaseError;
        this.wasteGap += otherData.wasteGap;

        this.wasteHighValueOutOfUpperBound += otherData.wasteHighValueOutOfUpperBound;
        this.wasteHighValueOutOfLowerBound += otherData.wasteHighValueOutOfLowerBound;
        this.wasteLowValueOutOfUpperBound += otherData.wasteLowValueOutOfUpperBound;
        this.wasteLowValueOutOfLowerBound += otherData.wasteLowValueOutOfLowerBound;
        this.wasteCapsuleLeaked += otherData.wasteCapsuleLeaked;
    }

    /**
     * Subtracts counter by counter and leaves timeStamp and settings alone; results go negative
     * when otherData holds more.
     */
    public void substract(OutputData otherData) {
        this.output -= otherData.output;

        this.wasteFragmentAbsent -= otherData.wasteFragmentAbsent;
        this.wasteFragmentTooBig -= otherData.wasteFragmentTooBig;
        this.wasteFragmentTooMany -= otherData.wasteFragmentTooMany;
        this.wasteFragmentPhaseError -= otherData.wasteFragmentPhaseError;
        this.wasteGap -= otherData.wasteGap;

        this.wasteHighValueOutOfUpperBound -= otherData.wasteHighValueOutOfUpperBound;
        this.wasteHighValueOutOfLowerBound -= otherData.wasteHighValueOutOfLowerBound;
        this.wasteLowValueOutOfUpperBound -= otherData.wasteLowValueOutOfUpperBound;
        this.wasteLowValueOutOfLowerBound -= otherData.wasteLowValueOutOfLowerBound;
        this.wasteCapsuleLeaked -= otherData.wasteCapsuleLeaked;
    }

    @JsonIgnore
    public String getDateTime() {
        // Formats the timestamp to the minute in GlobalData.timeZone; @JsonIgnore keeps it out of
        // the stored JSON.
        return EsyUtils.getDateFormat("yyyy-MM-dd HH:mm", GlobalData.timeZone).format(new Date(this.timeStamp));
    }

    @JsonIgnore
    public float getQualifiedRate() {
        int output = this.output;
        // Output 200 with 5 waste gives 97.5; zero or negative output gives 100.
        return (output > 0) ? (output - this.getWaste()) * 100f / output : 100f;
    }

    @JsonIgnore
    public int getWaste() {
        // Sums all ten waste counters on each call, so the result always matches the fields and is
        // never stored.
        return this.wasteFragmentAbsent
                + this.wasteFragmentTooBig
                + this.wasteFragmentTooMany
                + this.wasteFragmentPhaseError
                + this.wasteGap

                + this.wasteHighValueOutOfUpperBound
                + this.wasteHighValueOutOfLowerBound
                + this.wasteLowValueOutOfUpperBound
                + this.wasteLowValueOutOfLowerBound
                + this.wasteCapsuleLeaked
                ;
    }
}
