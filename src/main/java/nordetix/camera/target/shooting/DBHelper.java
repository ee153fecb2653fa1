/*
 * Keeps the shooting app's state in one SQLite database through Android's SQLiteOpenHelper: shot
 * groups and their markers, automatic groups, group display text and saved group state, camera
 * settings, calibers, albums, image and video paths, session tags and adjusted reference points.
 * The write methods open the writable database and append rows with insert, so repeated writes
 * pile up until a matching clear or delete method removes them. Most read methods run a SELECT and
 * rebuild holder objects, lists or integer-keyed maps from the cursor. Several readers depend on
 * how the writers laid rows out: camera settings by row position, groups by the list index stored
 * as group number, and album items by the album tag column. getSessions also refills the sessions
 * field that getTags and getDates read, so it has to run before them.
 */
package nordetix.camera.target.shooting;

import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Point;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TreeMap;

import nordetix.camera.target.shooting.ipcam.GroupRender;

/**
 * Opens the single "NordeTix" database and holds every table the app keeps. The table and
 * column names are the constants at the end of the class.
 */
public class DBHelper extends SQLiteOpenHelper {

    /**
     * SQLiteOpenHelper does not open the file here. The first getReadableDatabase or
     * getWritableDatabase call opens it, running onCreate for a new file or onUpgrade when the
     * stored version is below DATABASE_VERSION.
     */
    public DBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);

    }
    /**
     * Creates all fourteen tables. Every statement is CREATE TABLE IF NOT EXISTS, so running it
     * against existing tables changes nothing, which lets onUpgrade call it again after its drops.
     */
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_TABLE_ROUNDS);
        db.execSQL(CREAT_TABLE_ALBUMS);
        db.execSQL(CREATE_TABLE_CAMERA_CONFIGURATION);
        db.execSQL(CREATE_TABLE_IMAGEURI);
        db.execSQL(CREATE_TABLE_VIDEOURI);
        db.execSQL(CREATE_TABLE_TAGS);
        db.execSQL(CREATE_TABLE_ADJUSTED_REFERENCE);
        db.execSQL(CREATE_TABLE_CALIBER);
        db.execSQL(CREATE_TABLE_GROUPS);
        db.execSQL(CREATE_TABLE_GROUP_DISPLAYS);
        db.execSQL(CREATE_TABLE_GROUP_MARKERS);
        db.execSQL(CREATE_TABLE_AUTO_GROUPS);
        db.execSQL(CREATE_TABLE_CURRENT_GROUP);
        db.execSQL(CREATE_TABLE_GROUP_STATE);
    }
    /**
     * Opens or creates a separate database file with the given name in the app's private storage,
     * outside this helper's versioning. It adds only the rounds, imageuri and sessiontags tables,
     * then closes that handle.
     */
    private void createDatabase(Context context, String name) {
        SQLiteDatabase db = context.openOrCreateDatabase(name, Context.MODE_PRIVATE, null);
        db.execSQL(CREATE_TABLE_ROUNDS);
        db.execSQL(CREATE_TABLE_IMAGEURI);
        db.execSQL(CREATE_TABLE_TAGS);
        db.close();
    }
    /**
     * Runs when DATABASE_VERSION is higher than the version stored in the file. It drops every
     * table and rebuilds them through onCreate, so an upgrade discards all saved groups, sessions,
     * albums and camera settings rather than migrating them. A new table has to be added both to
     * this drop list and to onCreate.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        db.execSQL("DROP TABLE IF EXISTS " + TABLE_ROUNDS);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_IMAGEURI);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_VIDEOURI);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_TAGS);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_ADJUSTED_REFERENCE);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_CALIBER);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_GROUPS);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_GROUP_MARKERS);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_CURRENT_GROUP);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_AUTO_GROUPS);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_GROUP_DISPLAYS);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_ALBUMS);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_CAMERA_CONFIG);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_GROUP_STATE);
        onCreate(db);
    }

    /**
     * Appends one row pairing a group number with its text. An earlier row for the same group is
     * not replaced, so getGroupDisplay returns whichever matching row the cursor yields last.
     */
    public void writeGroupDisplay(String text, int groupNumber){

        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();

        values.put(KEY_GROUP_NUMBER, groupNumber);
        values.put(KEY_DISPLAY_TEXT, text);

        long id = db.insert(TABLE_GROUP_DISPLAYS, null, values);
        closeWriteDB();
    }

    /**
     * Returns the text of every row in cursor order, one entry per stored row. Two writes for the
     * same group therefore give two entries, and an empty table gives an empty list.
     */
    public List<String> getGroupDisplays(){

        List<String> groupDisplayList = new ArrayList<>();
        String selectQuery = "SELECT  * FROM " + TABLE_GROUP_DISPLAYS;

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = db.rawQuery(selectQuery, null);

        while (c.moveToNext()) {

            int displayTextIndex = c.getColumnIndex(KEY_DISPLAY_TEXT);

            String displayText = c.getString(displayTextIndex);

            groupDisplayList.add(displayText);
        }
        c.close();

        return groupDisplayList;
    }

    /**
     * Loops over every row for the group and overwrites the result each time, so the last row the
     * cursor yields wins. A group with no row returns the empty string, which looks the same as
     * stored empty text.
     */
    public String getGroupDisplay(int groupNumber){

        String displayText = "";
        String selectQuery = "SELECT  * FROM " + TABLE_GROUP_DISPLAYS + " WHERE " + KEY_GROUP_NUMBER + " = ?";

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = db.rawQuery(selectQuery, new String[] { String.valueOf(groupNumber)});

        while (c.moveToNext()) {

            int displayTextIndex = c.getColumnIndex(KEY_DISPLAY_TEXT);

            displayText = c.getString(displayTextIndex);


        }
        c.close();

        return displayText;
    }

    /**
     * Stores one row per holder: its own group number, its shot count as round number, its point
     * and its group-max flag. The single ContentValues is reused, but each pass puts all five keys
     * again, so nothing carries over from the previous holder. Rows are appended until
     * clearAutoGroupData empties the table.
     */
    public void writeAutoGroup(List<GroupRender.AutoGroupHolder> gList){

        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();

        for(int i = 0; i < gList.size(); i++){
            values.put(KEY_GROUP_NUMBER , gList.get(i).groupNumber);
            values.put(KEY_ROUND_NUMBER , gList.get(i).shotCount);
            values.put(KEY_X, gList.get(i).p.x);
            values.put(KEY_Y , gList.get(i).p.y);
            values.put(KEY_IS_GROUP_MAX , gList.get(i).groupMax);

            long id = db.insert(TABLE_AUTO_GROUPS, null, values);
        }

        closeWriteDB();
    }

    /**
     * Rebuilds the holders of one group in cursor order and gives each the requested group number.
     * The stored round number comes back as the shot count and IS_GROUP_MAX as an int. A group
     * with no rows gives an empty list.
     */
    public List<GroupRender.AutoGroupHolder> getAutoGroup(int groupNumber){

        String selectQuery = "SELECT  * FROM " + TABLE_AUTO_GROUPS + " WHERE " + KEY_GROUP_NUMBER + " = ?";

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = db.rawQuery(selectQuery, new String[] { String.valueOf(groupNumber)});

        List<GroupRender.AutoGroupHolder> gList= new ArrayList<>();

            while (c.moveToNext()) {

                int roundNumberIndex = c.getColumnIndex(KEY_ROUND_NUMBER);
                int xIndex = c.getColumnIndex(KEY_X);
                int yIndex = c.getColumnIndex(KEY_Y);
                int isGroupMaxIndex = c.getColumnIndex(KEY_IS_GROUP_MAX);

                int roundNumber = c.getInt(roundNumberIndex);
                float x = c.getFloat(xIndex);
                float y = c.getFloat(yIndex);
                int isGroupMax = c.getInt(isGroupMaxIndex);

                GroupRender.PointHolder p = new GroupRender.PointHolder(x, y);

                GroupRender.AutoGroupHolder aGroup = new GroupRender.AutoGroupHolder(p, groupNumber, roundNumber, isGroupMax);
                gList.add(aGroup);
            }


        closeReadDB();

        return gList;
    }

    /**
     * Reads every auto-group row, whatever its group. Each returned holder gets group number 0, so
     * holders from different groups differ only in round number, point and max flag.
     */
    List<GroupRender.AutoGroupHolder> getAllAutoGroups(){

        String selectQuery = "SELECT  * FROM " + TABLE_AUTO_GROUPS;

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = db.rawQuery(selectQuery, null);

        List<GroupRender.AutoGroupHolder> gList= new ArrayList<>();

        while (c.moveToNext()) {

            int roundNumberIndex = c.getColumnIndex(KEY_ROUND_NUMBER);
            int xIndex = c.getColumnIndex(KEY_X);
            int yIndex = c.getColumnIndex(KEY_Y);
            int isGroupMaxIndex = c.getColumnIndex(KEY_IS_GROUP_MAX);

            int roundNumber = c.getInt(roundNumberIndex);
            float x = c.getFloat(xIndex);
            float y = c.getFloat(yIndex);
            int isGroupMax = c.getInt(isGroupMaxIndex);

            GroupRender.PointHolder p = new GroupRender.PointHolder(x, y);

            GroupRender.AutoGroupHolder aGroup = new GroupRender.AutoGroupHolder(p, 0, roundNumber, isGroupMax);
            gList.add(aGroup);
        }


        closeReadDB();

        return gList;
    }

    /**
     * Stores the current group's points with each list index as its round number, so a list of
     * three points gives rows with round numbers 0, 1 and 2. Rows are appended, so
     * clearScreenShotData has to run first to keep two groups from mixing.
     */
    public void writeCurrentGroup(List<GroupRender.PointHolder> gList){
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();

        for(int i = 0; i < gList.size(); i++){

            values.put(KEY_ROUND_NUMBER, i);
            values.put(KEY_CURRENT_X, gList.get(i).x);
            values.put(KEY_CURRENT_Y, gList.get(i).y);

            long id = db.insert(TABLE_CURRENT_GROUP, null, values);
        }

        closeWriteDB();
    }

    /**
     * Formats the current time in the default time zone and locale as "yyyy-MM-dd HH:mm:ss", to
     * the second. getImageAndVideoUrisWithTimeStamps parses created_at with the same pattern. Two
     * items written within the same second get equal strings.
     */
    private String getDateTime() {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        Date date = new Date();
        return dateFormat.format(date);
    }

    // Each camera setting is stored in its own row, in the order the settings were written.
    public List<String> getJpegUrls(){

        // Each camera writer inserts a row that fills only its own column. If the four writers ran
        // in the order JPEG, RTSP, types, presence after deleteCameraConfig, the JPEG URLs are in
        // the first row, RTSP in the second, types in the third and presence in the fourth. The
        // text is parsed by Gson as a JSON array of strings.
        String selectQuery = "SELECT  * FROM " + TABLE_CAMERA_CONFIG;
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = db.rawQuery(selectQuery, null);

        c.moveToFirst();
        int jpegIndex = c.getColumnIndex(KEY_JPEG_URLS);
        String jpegUrlString = c.getString(jpegIndex);

        closeReadDB();

        // If another writer filled row 0, for example writeRTSPUrls running first, this column is
        // null there and the method returns null rather than an empty list.
        if(!Utilities.isNullOrEmpty(jpegUrlString)){
            Gson gson = new Gson();
            List<String> jpegUrls = gson.fromJson(jpegUrlString, new TypeToken<List<String>>(){}.getType());
            return jpegUrls;
        }

        return null;

    }

    /**
     * Reads cursor position 1, which writeRTSPUrls fills when it is the second camera write.
     * Returns null when the column there is null or empty.
     */
    public List<String> getRTSPUrls(){

        String selectQuery = "SELECT  * FROM " + TABLE_CAMERA_CONFIG;
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = db.rawQuery(selectQuery, null);

        c.moveToPosition(1);
        int rtspIndex = c.getColumnIndex(KEY_RTSP_URLS);
        String rtspUrlString = c.getString(rtspIndex);

        closeReadDB();

        if(!Utilities.isNullOrEmpty(rtspUrlString)){
            Gson gson = new Gson();
            List<String> rtspUrls = gson.fromJson(rtspUrlString, new TypeToken<List<String>>(){}.getType());
            return rtspUrls;
        }

        return null;

    }

    /**
     * Reads cursor position 2, the third camera row, and parses its JSON string array with Gson.
     * Returns null when that text is null or empty.
     */
    public List<String> getCameraTypes(){

        String selectQuery = "SELECT  * FROM " + TABLE_CAMERA_CONFIG;
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = db.rawQuery(selectQuery, null);

        c.moveToPosition(2);
        int camTypesIndex = c.getColumnIndex(KEY_CAMERA_TYPES);
        String camTypesString = c.getString(camTypesIndex);

        closeReadDB();

        if(!Utilities.isNullOrEmpty(camTypesString)){
            Gson gson = new Gson();
            List<String> camTypes = gson.fromJson(camTypesString, new TypeToken<List<String>>(){}.getType());
            return camTypes;
        }

        return null;
    }

    /**
     * Reads the fourth camera row and turns each JSON string into a Boolean. "true" in any letter
     * case gives true and any other string gives false, so ["TRUE", "yes"] becomes [true, false].
     * Returns null, not an empty list, when the stored text is null or empty.
     */
    public List<Boolean> getCameraPresence(){

        List<Boolean> camPresenceList = new ArrayList<>();
        List<String> camPresenceStrings;

        String selectQuery = "SELECT  * FROM " + TABLE_CAMERA_CONFIG;
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = db.rawQuery(selectQuery, null);

        c.moveToPosition(3);
        int camPresenceIndex = c.getColumnIndex(KEY_CAMERA_PRESENCE);
        String camPresenceStringsJSON = c.getString(camPresenceIndex);

        closeReadDB();

        if(!Utilities.isNullOrEmpty(camPresenceStringsJSON)){
            Gson gson = new Gson();
            camPresenceStrings = gson.fromJson(camPresenceStringsJSON, new TypeToken<List<String>>(){}.getType());
            for(String s: camPresenceStrings){
                boolean present;
                if(s.equalsIgnoreCase("true")){
                    present = true;
                }else{
                    present = false;
                }
                camPresenceList.add(present);
            }
            return camPresenceList;
        }

        return null;

    }

    /**
     * Appends a camera row that holds only the JPEG text. getJpegUrls parses that text with Gson,
     * so the argument must already be a JSON array of strings. An exception thrown by the insert
     * is logged under "dbcrash" and not rethrown.
     */
    public void writeJpegUrls(String jpegUrl){

        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(KEY_JPEG_URLS, jpegUrl);

        try {
            long id = db.insert(TABLE_CAMERA_CONFIG, null, values);
        } catch (Exception e) {

            Log.d("dbcrash", e.toString());
        }

        closeWriteDB();
    }

    /**
     * Appends a tag and its data text. A second write for the same tag adds another row instead of
     * replacing the first, so clearGroupState is how older data for a tag is removed. Exceptions
     * thrown by the insert are logged under "dbcrash" and not rethrown.
     */
    public void writeGroupState(String groupStateTag, String groupStateData){

        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(KEY_GROUP_STATE_TAG, groupStateTag);
        values.put(KEY_GROUP_STATE_DATA, groupStateData);

        try {
            long id = db.insert(TABLE_GROUP_STATE, null, values);
        } catch (Exception e) {

            Log.d("dbcrash", e.toString());
        }

        closeWriteDB();

    }

    /**
     * Returns the data of the last matching row the cursor yields, or the empty string when no row
     * has the tag.
     */
    public String getGroupState(String tag){

        String selectQuery = "SELECT  * FROM " + TABLE_GROUP_STATE + " WHERE " + KEY_GROUP_STATE_TAG + " = ?";
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = db.rawQuery(selectQuery, new String[] { String.valueOf(tag) });

        String groupStateData = "";

        while (c.moveToNext()) {

            int groupStateDataIndex = c.getColumnIndex(KEY_GROUP_STATE_DATA);
            groupStateData = c.getString(groupStateDataIndex);

        }

        closeReadDB();

        return groupStateData;

    }

    /**
     * Deletes every row carrying the tag. A tag with no rows leaves the table unchanged.
     */
    public void clearGroupState(String tag){

        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(TABLE_GROUP_STATE, KEY_GROUP_STATE_TAG + " = ? ", new String[] {tag});
        closeWriteDB();
    }

    /**
     * Appends the RTSP row. getRTSPUrls reads cursor position 1, so this has to be the second
     * camera write after the table was emptied. The argument is stored as given and has to be a
     * JSON string array for the reader.
     */
    public void writeRTSPUrls(String rtspUrl){

        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(KEY_RTSP_URLS, rtspUrl);

        long id = db.insert(TABLE_CAMERA_CONFIG, null, values);

        closeWriteDB();
    }

    /**
     * Appends the camera types row, which getCameraTypes reads back from position 2 as a JSON
     * string array.
     */
    public void writeCameraTypes(String camTypesString){

        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(KEY_CAMERA_TYPES, camTypesString);

        long id = db.insert(TABLE_CAMERA_CONFIG, null, values);

        closeWriteDB();
    }

    /**
     * Appends the presence row, which getCameraPresence reads from position 3, mapping each array
     * element equal to "true" to present.
     */
    public void writeCameraPresence(String camPresence){

        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(KEY_CAMERA_PRESENCE, camPresence);

        long id = db.insert(TABLE_CAMERA_CONFIG, null, values);

        closeWriteDB();
    }

    /**
     * Removes every camera row so the next four writes land at positions 0 to 3 again. The table
     * still exists after the delete, so the IF NOT EXISTS create only has an effect when the table
     * is missing.
     */
    public void deleteCameraConfig(){
        SQLiteDatabase db = this.getWritableDatabase();

        db.delete(TABLE_CAMERA_CONFIG, null, null);
        db.execSQL(CREATE_TABLE_CAMERA_CONFIGURATION);

    }

    /**
     * Returns the current group's points in cursor order as holders with only x and y. An empty
     * table gives an empty list.
     */
    public List<GroupRender.PointHolder> getCurrentGroup(){

        List<GroupRender.PointHolder> gList = new ArrayList<>();

        String selectQuery = "SELECT  * FROM " + TABLE_CURRENT_GROUP;

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = db.rawQuery(selectQuery, null);

        while (c.moveToNext()) {
            int roundNumberIndex = c.getColumnIndex(KEY_ROUND_NUMBER);
            int xIndex = c.getColumnIndex(KEY_CURRENT_X);
            int yIndex = c.getColumnIndex(KEY_CURRENT_Y);

            int roundNumber = c.getInt(roundNumberIndex);
            float x = c.getFloat(xIndex);
            float y = c.getFloat(yIndex);

            GroupRender.PointHolder ph = new GroupRender.PointHolder(x, y);
            gList.add(ph);
        }

        closeReadDB();

        return gList;

    }

    /**
     * Stores each marker's two end points with its list index as the group number: marker 0 gets
     * 0, marker 1 gets 1. The reused ContentValues gets all five keys on every pass, so no value
     * leaks from one marker into the next. Rows pile up until clearScreenShotData.
     */
    public void writeGroupMarkers(List<GroupRender.GroupMarkers> gList){

        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();

        for(int i = 0; i < gList.size(); i++){

            GroupRender.PointHolder p0 = gList.get(i).p0;
            GroupRender.PointHolder p1 = gList.get(i).p1;

            values.put(KEY_GROUP_NUMBER, i);
            values.put(KEY_X0, p0.x);
            values.put(KEY_Y0, p0.y);
            values.put(KEY_X1, p1.x);
            values.put(KEY_Y1, p1.y);

            long id  = db.insert(TABLE_GROUP_MARKERS, null, values);
        }
        closeWriteDB();
    }

    /**
     * Builds one GroupMarkers per row from its start and end points, in cursor order. An empty
     * table gives an empty list.
     */
    public List<GroupRender.GroupMarkers> getGroupMarkers(){

        List<GroupRender.GroupMarkers> gmList = new ArrayList<>();
        String selectQuery = "SELECT  * FROM " + TABLE_GROUP_MARKERS;

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = db.rawQuery(selectQuery, null);

        while (c.moveToNext()) {
            int groupNumberIndex = c.getColumnIndex(KEY_GROUP_NUMBER);

            int xIndex0 = c.getColumnIndex(KEY_X0);
            int yIndex0 = c.getColumnIndex(KEY_Y0);
            int xIndex1 = c.getColumnIndex(KEY_X1);
            int yIndex1 = c.getColumnIndex(KEY_Y1);

            int groupNumber = c.getInt(groupNumberIndex);

            float x0 = c.getFloat(xIndex0);
            float y0 = c.getFloat(yIndex0);
            float x1 = c.getFloat(xIndex1);
            float y1 = c.getFloat(yIndex1);

            GroupRender.PointHolder p0 = new GroupRender.PointHolder(x0, y0);
            GroupRender.PointHolder p1 = new GroupRender.PointHolder(x1, y1);

            GroupRender.GroupMarkers m = new GroupRender.GroupMarkers(p0, p1);

            gmList.add(m);
        }

        closeReadDB();

        return gmList;
    }

    /**
     * Flattens a list of groups into rows, with the outer index as group number and the inner
     * index as round number. [[a, b], [c]] inserts (0, 0, a), (0, 1, b) and (1, 0, c), so
     * getGroup(0) yields a and b and getGroup(1) yields c. Empty lists insert nothing.
     */
    public void writeGroup(List<List<GroupRender.PointHolder>> gList){

        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();

        for(int i = 0; i < gList.size(); i++){

            for(int j = 0; j < gList.get(i).size(); j++){
                values.put(KEY_GROUP_NUMBER , i);
                values.put(KEY_ROUND_NUMBER , j);

                values.put(KEY_X,gList.get(i).get(j).x);
                values.put(KEY_Y, gList.get(i).get(j).y);

                long id  = db.insert(TABLE_GROUPS, null, values);
            }
        }
        closeWriteDB();
    }

    /**
     * Returns the points stored under one group number in cursor order. A number with no rows
     * gives an empty list.
     */
    public List<GroupRender.PointHolder> getGroup(int groupNumber){

        List<GroupRender.PointHolder> gList = new ArrayList<>();

        String selectQuery = "SELECT  * FROM " + TABLE_GROUPS + " WHERE " + KEY_GROUP_NUMBER + " = ?";

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = db.rawQuery(selectQuery, new String[]{String.valueOf(groupNumber)});

        while (c.moveToNext()) {

            int roundNumIndex = c.getColumnIndex(KEY_ROUND_NUMBER);

            int xIndex = c.getColumnIndex(KEY_X);
            int yIndex = c.getColumnIndex(KEY_Y);

            int roundNum = c.getInt(roundNumIndex);

            float x = c.getFloat(xIndex);
            float y = c.getFloat(yIndex);

            GroupRender.PointHolder ph = new GroupRender.PointHolder(x, y);

            gList.add(ph);
        }

        closeReadDB();

        return gList;
    }

    /**
     * Appends one caliber row. Nothing stops the same caliber from being stored twice, and
     * getCalibers returns every row.
     */
    public void writeNewCaliberColumn(CaliberHolder cHolder){
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();

        values.put(KEY_CALIBER, cHolder.caliber);
        values.put(KEY_UNITS, cHolder.units);
        values.put(KEY_DISPLAY_NAME, cHolder.displayName);

        long id = db.insert(TABLE_CALIBER, null, values);

        closeWriteDB();
    }

    /**
     * Inserts one row per holder, reusing one ContentValues whose three keys are overwritten on
     * each pass. An empty list inserts nothing.
     */
    public void createCaliberColumns(List<CaliberHolder> caliberList){
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();

        for (CaliberHolder ch : caliberList){
            values.put(KEY_CALIBER, ch.caliber);
            values.put(KEY_UNITS, ch.units);
            values.put(KEY_DISPLAY_NAME, ch.displayName);

            long id = db.insert(TABLE_CALIBER, null, values);
        }
        closeWriteDB();
    }

    /**
     * Appends an album row. Titles are not unique in the schema: updateAlbumColumn and deleteAlbum
     * act on every album with a given title, and getAlbumAndTaggedItems keeps the last one read.
     */
    public void writeAlbumColumn(String title, String content, String date){

        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(KEY_TITLE, title);
        values.put(KEY_CONTENT, content);
        values.put(KEY_DATE, date);

        long id = db.insert(TABLE_ALBUMS, null, values);
        closeWriteDB();
    }

    /**
     * Rewrites content and date for every album whose title equals the given one; the title is
     * written back unchanged. With no match, no row changes and nothing is inserted.
     */
    public void updateAlbumColumn(String title, String content, String date){

        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(KEY_TITLE, title);
        values.put(KEY_CONTENT, content);
        values.put(KEY_DATE, date);

        db.update(TABLE_ALBUMS, values, KEY_TITLE + " = ? ", new String[] {title});
        closeWriteDB();
    }

    /**
     * Appends an image row. The given value goes into session_id, created_at is the current second
     * from getDateTime, and the album tag links the row to an album. deleteImageURI and
     * deleteAlbum later treat the stored value as a file path.
     */
    public void writeImageUriColumn(String contentValue, String albumTag){

        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(KEY_SESSION_TAG, contentValue);
        values.put(KEY_ALBUM_TAG, albumTag);
        values.put(KEY_CREATED_AT, getDateTime());

        long id = db.insert(TABLE_IMAGEURI, null, values);
        closeWriteDB();
    }

    /**
     * Same layout as an image row, but in the video table. The path stored in session_id is what
     * deleteVideoURI and deleteAlbum delete from disk.
     */
    public void writeVideoUriColumn(String path, String albumTag){
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(KEY_SESSION_TAG, path);
        values.put(KEY_ALBUM_TAG, albumTag);
        values.put(KEY_CREATED_AT, getDateTime());

        long id = db.insert(TABLE_VIDEOURI, null, values);
        closeWriteDB();
    }

    /**
     * Appends a session tag stamped with the current time. getSessions reads these rows and
     * deleteSession removes them by tag.
     */
    public void writeSessionTags(String contentValue){

        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(KEY_SESSION_TAG, contentValue);
        values.put(KEY_CREATED_AT, getDateTime());

        long id = db.insert(TABLE_TAGS, null, values);
        closeWriteDB();
    }

    /**
     * Appends the session's reference point as integer x and y. Repeated writes for one session
     * add rows, and getAdjustedReference returns the last one the cursor yields.
     */
    public void writeAdjustedReference(String sessionTag, Point pt){

        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(KEY_ADJUSTED_REFERENCE_X, pt.x);
        values.put(KEY_ADJUSTED_REFERENCE_Y, pt.y);
        values.put(KEY_SESSION_TAG, sessionTag);

        long id = db.insert(TABLE_ADJUSTED_REFERENCE, null, values);

        closeWriteDB();

    }


    public void closeReadDB(){
        SQLiteDatabase sqLiteDatabase = this.getReadableDatabase();
        if (sqLiteDatabase != null) {
            sqLiteDatabase.isOpen();
        }
    }

    public void closeWriteDB(){
        SQLiteDatabase sqLiteDatabase = this.getWritableDatabase();
        if (sqLiteDatabase != null) {
            sqLiteDatabase.isOpen();
        }
    }

    // Tags and dates alternate under consecutive integer keys.
    public HashMap<Integer, String> getSessions() {

        // Rows (t1, d1) and (t2, d2) give {0: t1, 1: d1, 2: t2, 3: d2}: each tag sits at an even
        // key and its date at the next odd key. An empty table gives an empty map.
        HashMap<Integer, String> sessions = new HashMap<>();
        SessionList session = new SessionList("", "");
        int i = 0;
        String selectQuery = "SELECT  * FROM " + TABLE_TAGS;

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = db.rawQuery(selectQuery, null);

        // The field is replaced, not added to, so getTags and getDates reflect only the latest
        // call.
        this.sessions = new ArrayList<>();
        while (c.moveToNext()) {

            int sessionTagIndex = c.getColumnIndex(KEY_SESSION_TAG);
            int dateIndex = c.getColumnIndex(KEY_CREATED_AT);

            String tag = c.getString(sessionTagIndex);
            String date = c.getString(dateIndex);
            this.sessions.add(new SessionList(tag, date));

            String s = Integer.toString(i);
            sessions.put(i, tag);
            i++;

            sessions.put(i, date);
            i++;
        }
        closeReadDB();
        return sessions;
    }

    /**
     * Reads the sessions field, which getSessions fills.
     */
    public ArrayList<String> getTags(){
        // Tags come back in the order getSessions read them. The list is empty if getSessions has
        // not run on this helper yet.
        ArrayList<String> tags = new ArrayList<>();
        for(SessionList session: sessions){
            tags.add(session.tag);
        }
        return tags;
    }

    /**
     * Reads the sessions field, which getSessions fills.
     */
    public ArrayList<String> getDates(){
        // Same order as getTags, so index k in both lists belongs to one session.
        ArrayList<String> dates= new ArrayList<>();
        for(SessionList session: sessions){
            dates.add(session.date);
        }
        return dates;
    }

    // Five consecutive keys per round: location x/y, shift x/y, sequence.
    public HashMap<Integer, Integer> getSession(String id){

        // Round r takes keys 5r to 5r + 4. With two rounds, for example, the keys run from 0 to 9,
        // the second round's location x is at key 5 and its sequence at key 9. A tag with no
        // rounds gives an empty map.
        String selectQuery = "SELECT  * FROM " + TABLE_ROUNDS + " WHERE " + KEY_SESSION_TAG + " = ?";

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = db.rawQuery(selectQuery, new String[] { String.valueOf(id) });

        HashMap<Integer,Integer> locations = new HashMap<>();

        int i = 0;
        while (c.moveToNext()) {
            int locationXIndex = c.getColumnIndex(KEY_LOCATION_X);
            int locationYIndex = c.getColumnIndex(KEY_LOCATION_Y);
            int shiftXIndex = c.getColumnIndex(KEY_SHIFT_X);
            int shiftYIndex = c.getColumnIndex(KEY_SHIFT_Y);
            int sequenceIndex = c.getColumnIndex(KEY_SEQUENCE);


            int locationX = c.getInt(locationXIndex);
            int locationY = c.getInt(locationYIndex);
            int shiftX = c.getInt(shiftXIndex);
            int shiftY = c.getInt(shiftYIndex);
            int sequence = c.getInt(sequenceIndex);

            locations.put(i, locationX);
            i++;

            locations.put(i, locationY);
            i++;

            locations.put(i, shiftX);
            i++;

            locations.put(i, shiftY);
            i++;

            locations.put(i, sequence);
            i++;
        }
        closeReadDB();
        return locations;
    }

    /**
     * The r-th row of the session, in cursor order, puts its group text at key 2r and its zero
     * text at key 2r + 1. NULL columns become null values in the map.
     */
    public HashMap<Integer, String> getSessionCaptions(String id){

        String selectQuery = "SELECT  * FROM " + TABLE_ROUNDS + " WHERE " + KEY_SESSION_TAG + " = ?";

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = db.rawQuery(selectQuery, new String[] { String.valueOf(id) });

        HashMap<Integer,String> captions = new HashMap<>();

        int i = 0;
        while (c.moveToNext()) {
            int groupTextIndex = c.getColumnIndex(KEY_GROUP_TEXT);
            int zeroTextIndex = c.getColumnIndex(KEY_ZERO_TEXT);

            String groupText = c.getString(groupTextIndex);
            String zeroText = c.getString(zeroTextIndex);

            captions.put(i, groupText);
            i++;

            captions.put(i, zeroText);
            i++;
        }
        closeReadDB();
        return captions;
    }

    /**
     * Returns one AlbumHolder per album row in cursor order. No albums gives an empty list.
     */
    public ArrayList<AlbumHolder> getAlbums(){

        SQLiteDatabase db = this.getReadableDatabase();
        ArrayList<AlbumHolder> albumHolders = new ArrayList<>();

        String selectQuery = "SELECT  * FROM " + TABLE_ALBUMS;
        Cursor c = db.rawQuery(selectQuery, null);

        while (c.moveToNext()) {

            int titleIndex = c.getColumnIndex(KEY_TITLE);
            int contentIndex = c.getColumnIndex(KEY_CONTENT);
            int dateIndex = c.getColumnIndex(KEY_DATE);

            String title = c.getString(titleIndex);
            String content = c.getString(contentIndex);
            String date = c.getString(dateIndex);

            AlbumHolder ah = new AlbumHolder(title, content, date);

            albumHolders.add(ah);
        }

        closeReadDB();
        return albumHolders;
    }

    /**
     * Returns the session_id value of every image row across all albums, in cursor order.
     */
    public ArrayList<String> getImageUris(){

        SQLiteDatabase db = this.getReadableDatabase();
        ArrayList<String> sessionTags = new ArrayList<>();

        String selectQuery = "SELECT  * FROM " + TABLE_IMAGEURI;
        Cursor c = db.rawQuery(selectQuery, null);

        while (c.moveToNext()) {

            int sessionTagIndex = c.getColumnIndex(KEY_SESSION_TAG);
            String sessionTag = c.getString(sessionTagIndex);
            sessionTags.add(sessionTag);
        }

        closeReadDB();
        return sessionTags;
    }

    /**
     * Returns the session_id value of every video row across all albums, in cursor order.
     */
    public ArrayList<String> getVideoUris(){

        SQLiteDatabase db = this.getReadableDatabase();
        ArrayList<String> sessionTags = new ArrayList<>();

        String selectQuery = "SELECT  * FROM " + TABLE_VIDEOURI;
        Cursor c = db.rawQuery(selectQuery, null);

        while (c.moveToNext()) {

            int sessionTagIndex = c.getColumnIndex(KEY_SESSION_TAG);
            String sessionTag = c.getString(sessionTagIndex);
            sessionTags.add(sessionTag);
        }

        closeReadDB();
        return sessionTags;
    }

    /**
     * Rows are keyed by created-at Date. An item whose second is already taken is keyed one
     * millisecond later, so items that share a timestamp are all kept, videos first.
     */
    public TreeMap<Date, String> getImageAndVideoUrisWithTimeStamps(String albumTag){

        // Both tables go into one map, so iterating it runs in time order across videos and
        // images. If a video and an image share second S, the video is keyed at S and the image at
        // S plus 1 ms, and a second image from S goes to S plus 2 ms. A row whose created_at fails
        // to parse is left out.
        TreeMap<Date, String> timePathList = new TreeMap<>();

        String selectQuery = "SELECT  * FROM " + TABLE_VIDEOURI + " WHERE " + KEY_ALBUM_TAG + " = ?";
        SQLiteDatabase db = this.getReadableDatabase();

        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",  Locale.getDefault());

        Date createdAtDate;
        Cursor c = db.rawQuery(selectQuery, new String[] { String.valueOf(albumTag) });

        while (c.moveToNext()) {

            int sessionTagIndex = c.getColumnIndex(KEY_SESSION_TAG);
            int createdAtIndex = c.getColumnIndex(KEY_CREATED_AT);

            String sessionTag = c.getString(sessionTagIndex);
            String createdAtString = c.getString(createdAtIndex);

            try{
                createdAtDate = simpleDateFormat.parse(createdAtString);
                // Stored times are whole seconds, so the first thousand items of one second stay
                // within that second and only later ones spill into the next.
                while (timePathList.containsKey(createdAtDate)) {
                    createdAtDate = new Date(createdAtDate.getTime() + 1);
                }
                timePathList.put(createdAtDate, sessionTag);
            }catch (ParseException e){

            }
        }
        c.close();

        //Do the same now for the images

        String selectQuery2 = "SELECT  * FROM " + TABLE_IMAGEURI + " WHERE " + KEY_ALBUM_TAG + " = ?";
        // Images go in after all videos, so on a shared second the video holds the earlier key.
        Cursor c2 = db.rawQuery(selectQuery2, new String[] { String.valueOf(albumTag) });

        while (c2.moveToNext()) {

            int sessionTagIndex = c2.getColumnIndex(KEY_SESSION_TAG);
            int createdAtIndex = c2.getColumnIndex(KEY_CREATED_AT);

            String sessionTag = c2.getString(sessionTagIndex);
            String createdAtString = c2.getString(createdAtIndex);

            try{
                createdAtDate = simpleDateFormat.parse(createdAtString);
                while (timePathList.containsKey(createdAtDate)) {
                    createdAtDate = new Date(createdAtDate.getTime() + 1);
                }
                timePathList.put(createdAtDate, sessionTag);
            }catch (ParseException e){

            }
        }
        c2.close();

        closeReadDB();

        return timePathList;
    }

    /**
     * Starts from (0, 0) and overwrites it with each matching row, so the last row the cursor
     * yields is returned. A tag with no row also gives (0, 0), the same as a stored (0, 0).
     */
    public Point getAdjustedReference(String tag){

        Point p = new Point();

        String selectQuery = "SELECT  * FROM " + TABLE_ADJUSTED_REFERENCE + " WHERE " + KEY_SESSION_TAG + " = ?";
        SQLiteDatabase db = this.getReadableDatabase();

        Cursor c = db.rawQuery(selectQuery, new String[] { String.valueOf(tag) });

        while (c.moveToNext()) {
            int referenceXIndex = c.getColumnIndex(KEY_ADJUSTED_REFERENCE_X);
            int referenceYIndex = c.getColumnIndex(KEY_ADJUSTED_REFERENCE_Y);

            p.x = c.getInt(referenceXIndex);
            p.y = c.getInt(referenceYIndex);

        }
        c.close();

        return p;
    }

    /**
     * Returns every caliber row in cursor order, with the size read as a float and units and
     * display name as text. Duplicate rows come back as duplicates.
     */
    public ArrayList<CaliberHolder> getCalibers(){

        ArrayList<CaliberHolder> calibers = new ArrayList<>();
        String selectQuery = "SELECT  * FROM " + TABLE_CALIBER;

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = db.rawQuery(selectQuery, null);

        while (c.moveToNext()){
            int caliberIndex = c.getColumnIndex(KEY_CALIBER);
            int unitsIndex = c.getColumnIndex(KEY_UNITS);
            int displayNameIndex = c.getColumnIndex(KEY_DISPLAY_NAME);

            float caliber = c.getFloat(caliberIndex);
            String units = c.getString(unitsIndex);
            String displayName = c.getString(displayNameIndex);

            CaliberHolder caliberHolder = new CaliberHolder(caliber, units, displayName);
            calibers.add(caliberHolder);
        }
        c.close();

        return calibers;
    }

    /**
     * Deletes the session's rows from the tags, adjusted reference, image and rounds tables,
     * matched on session_id. It then deletes the PNG named after the tag in the private imageDir
     * directory. The file delete's result is ignored, so a missing file passes unnoticed.
     */
    public void deleteSession(String sessionTag, Context context){

        SQLiteDatabase db = this.getWritableDatabase();

        db.delete(TABLE_TAGS, KEY_SESSION_TAG + " = ? ", new String[] {sessionTag});

        db.delete(TABLE_ADJUSTED_REFERENCE, KEY_SESSION_TAG + " = ? ", new String[] {sessionTag});

        db.delete(TABLE_IMAGEURI, KEY_SESSION_TAG + " = ? ", new String[] {sessionTag});

        db.delete(TABLE_ROUNDS, KEY_SESSION_TAG + " = ? ", new String[] {sessionTag});

        //Delete image associated with session tag

        ContextWrapper cw = new ContextWrapper(context);
        // getDir returns the app-private directory with this name and creates it if it does not
        // exist yet.
        File directory = cw.getDir("imageDir", Context.MODE_PRIVATE);
        File mypath= new File(directory, sessionTag+".png");
        mypath.delete();
    }

    /**
     * The tag is both the session_id of the image rows and the file's path. The rows go first,
     * then the file is deleted only if it exists. A tag with no row or no file passes without any
     * signal.
     */
    public void deleteImageURI(String tag, Context context){

        SQLiteDatabase db = this.getWritableDatabase();
        int deletedRows = db.delete(TABLE_IMAGEURI, KEY_SESSION_TAG + " = ? ", new String[] {tag});

        ContextWrapper cw = new ContextWrapper(context);

        File mypath = new File(tag);
        Log.d("mypath image", tag);
        if(mypath.exists()){
            mypath.delete();
        }
    }

    /**
     * Deletes video rows whose session_id equals the tag, then the file at that path if it exists.
     */
    public void deleteVideoURI(String tag, Context context){

        SQLiteDatabase db = this.getWritableDatabase();
        int deletedRows = db.delete(TABLE_VIDEOURI, KEY_SESSION_TAG + " = ? ", new String[] {tag});

        ContextWrapper cw = new ContextWrapper(context);

        File mypath = new File(tag);
        Log.d("mypath video", tag);
        if(mypath.exists()){
            mypath.delete();
        }
    }

    /**
     * Deletes the album row by title. Then, for each video and image row tagged with the album, it
     * deletes the file at the path stored in session_id. A title with no items removes only the
     * album row.
     */
    public void deleteAlbum(String tag, Context context){

        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(TABLE_ALBUMS, KEY_TITLE + " = ? ", new String[] {tag});

        SQLiteDatabase db2 = this.getReadableDatabase();

        String selectQuery = "SELECT  * FROM " + TABLE_VIDEOURI + " WHERE " + KEY_ALBUM_TAG + " = ?";
        Cursor c = db2.rawQuery(selectQuery, new String[] { String.valueOf(tag) });

        while (c.moveToNext()) {
            int sessionTagIndex = c.getColumnIndex(KEY_SESSION_TAG);
            String sessionTag = c.getString(sessionTagIndex);

            //delete here

            File mypath = new File(sessionTag);
            if(mypath.exists()){
                mypath.delete();
            }
        }

        c.close();

        String selectQuery2 = "SELECT  * FROM " + TABLE_IMAGEURI + " WHERE " + KEY_ALBUM_TAG + " = ?";
        Cursor c2 = db2.rawQuery(selectQuery2, new String[] { String.valueOf(tag) });

        while (c2.moveToNext()) {
            int sessionTagIndex = c2.getColumnIndex(KEY_SESSION_TAG);
            String sessionTag = c2.getString(sessionTagIndex);

            //delete here
            ContextWrapper cw = new ContextWrapper(context);

            File mypath = new File(sessionTag);
            if(mypath.exists()){
                mypath.delete();
            }
        }
        c2.close();


        // The item rows are deleted only now because both loops above read the file paths from
        // them. Deleting the rows first would leave those files on disk.
        db.delete(TABLE_VIDEOURI, KEY_ALBUM_TAG + " = ? ", new String[] { tag });
        db.delete(TABLE_IMAGEURI, KEY_ALBUM_TAG + " = ? ", new String[] { tag });
    }

    /**
     * Looks up image rows by session_id and deletes a file of that name inside the private
     * directory named after the database, then deletes those rows. Unlike deleteImageURI, the
     * stored value is used as a name inside that directory, not as a full path.
     */
    public void deleteAlbumScreenshot(String tag, Context context){

        SQLiteDatabase db = this.getWritableDatabase();

        //delete screen shot

        String selectQuery = "SELECT  * FROM " + TABLE_IMAGEURI + " WHERE " + KEY_SESSION_TAG + " = ?";
        SQLiteDatabase db2 = this.getReadableDatabase();
        Cursor c = db2.rawQuery(selectQuery, new String[] { String.valueOf(tag) });

        while (c.moveToNext()) {
            int albumTagIndex = c.getColumnIndex(KEY_SESSION_TAG);
            String albumTag = c.getString(albumTagIndex);

            ContextWrapper cw = new ContextWrapper(context);
            File directory = cw.getDir(DATABASE_NAME, Context.MODE_PRIVATE);
            File mypath = new File(directory, albumTag);
            if (mypath.exists()) {
                mypath.delete();
            }
        }

        // The rows go after the file deletes because the file names are read from them.
        db.delete(TABLE_IMAGEURI, KEY_SESSION_TAG + " = ? ", new String[] { tag });
    }

    /**
     * Looks up video rows by session_id, deletes the file of that name under a private directory,
     * then deletes the rows.
     */
    private void deleteAlbumVideo(String tag, Context context){

        SQLiteDatabase db = this.getWritableDatabase();

        //delete Video

        String selectQuery = "SELECT  * FROM " + TABLE_VIDEOURI + " WHERE " + KEY_SESSION_TAG + " = ?";
        SQLiteDatabase db2 = this.getReadableDatabase();
        Cursor c = db2.rawQuery(selectQuery, new String[] { String.valueOf(tag) });

        while (c.moveToNext()) {
            int albumTagIndex = c.getColumnIndex(KEY_SESSION_TAG);
            String albumTag = c.getString(albumTagIndex);

            ContextWrapper cw = new ContextWrapper(context);
            File directory = cw.getDir(DATABASE_NAME + "/Videos", Context.MODE_PRIVATE);
            File mypath = new File(directory, albumTag);
            if (mypath.exists()) {
                mypath.delete();
            }
        }

        db.delete(TABLE_VIDEOURI, KEY_SESSION_TAG + " = ? ", new String[] { tag });
    }

    /**
     * Collects an album and its items with three queries: the album row by title, then the
     * session_id values of video rows and of image rows whose album tag matches. If several albums
     * share the title, the last one read wins. If none matches, album stays null while the lists
     * may still be filled.
     */
    public AlbumData getAlbumAndTaggedItems(String albumTag, Context context){

        AlbumHolder album = null;
        List<String> videos = new ArrayList<>();
        List<String> screenshots = new ArrayList<>();

        String selectQuery = "SELECT  * FROM " + TABLE_ALBUMS + " WHERE " + KEY_TITLE + " = ?";

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = db.rawQuery(selectQuery, new String[] { String.valueOf(albumTag) });

        while (c.moveToNext()) {

            int titleIndex = c.getColumnIndex(KEY_TITLE);
            int contentIndex = c.getColumnIndex(KEY_CONTENT);
            int dateIndex = c.getColumnIndex(KEY_DATE);

            String title = c.getString(titleIndex);
            String content = c.getString(contentIndex);
            String date = c.getString(dateIndex);

            album = new AlbumHolder(title, content, date);
        }

        c.close();

        String selectQuery2 = "SELECT  * FROM " + TABLE_VIDEOURI + " WHERE " + KEY_ALBUM_TAG + " = ?";
        Cursor c2 = db.rawQuery(selectQuery2, new String[] { String.valueOf(albumTag) });

        while (c2.moveToNext()) {

            int sessionTagIndex = c2.getColumnIndex(KEY_SESSION_TAG);
            String sessionTag = c2.getString(sessionTagIndex);
            videos.add(sessionTag);
        }

        c2.close();

        String selectQuery3 = "SELECT  * FROM " + TABLE_IMAGEURI + " WHERE " + KEY_ALBUM_TAG + " = ?";
        Cursor c3 = db.rawQuery(selectQuery3, new String[] { String.valueOf(albumTag) });

        while (c3.moveToNext()) {

            int sessionTagIndex = c3.getColumnIndex(KEY_SESSION_TAG);
            String sessionTag = c3.getString(sessionTagIndex);
            screenshots.add(sessionTag);
        }
        c3.close();

        return new AlbumData(album, videos, screenshots);
    }

    /**
     * Empties the tables that writeGroup, writeCurrentGroup and writeGroupMarkers append to, so
     * the next writes start from nothing. The create statements only act if a table is missing.
     */
    public void clearScreenShotData(){

        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(TABLE_GROUPS, null, null);
        db.delete(TABLE_CURRENT_GROUP, null, null);
        db.delete(TABLE_GROUP_MARKERS, null, null);

        db.execSQL(CREATE_TABLE_GROUPS);
        db.execSQL(CREATE_TABLE_GROUP_MARKERS);
        db.execSQL(CREATE_TABLE_CURRENT_GROUP);
    }

    /**
     * Empties the auto-group table so a following writeAutoGroup starts from nothing. The create
     * statement only acts if the table is missing.
     */
    public void clearAutoGroupData(){
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(TABLE_AUTO_GROUPS, null, null);

        db.execSQL(CREATE_TABLE_AUTO_GROUPS);
    }

    /**
     * Holds the values of one album row. getAlbums and getAlbumAndTaggedItems build it from title,
     * content and date.
     */
    public static class AlbumHolder{
        public String title = "";
        public String content = "";
        public String date = "";

        public AlbumHolder(String title, String content, String date){
            this.title = title;
            this.content = content;
            this.date = date;
        }
    }

    /**
     * Holds one caliber row: its size as a float, its units text and its display name. The only
     * constructor assigns all three fields, replacing the initializer values.
     */
    public static class CaliberHolder{
        public float caliber = .22f;
        public String units = "E";
        public String displayName = "";

        public CaliberHolder(float caliber, String units, String displayName){
            this.caliber = caliber;
            this.units = units;
            this.displayName = displayName;
        }
    }

    /**
     * Pairs one session tag with its created_at text. As a non-static inner class, each instance
     * is tied to the DBHelper that built it in getSessions.
     */
    public class SessionList{

        public SessionList(String tag, String date){
            this.tag = tag;
            this.date = date;
        }

        String tag;
        String date;
    }

    /**
     * Returned by getAlbumAndTaggedItems. album is null when no title matched; the two lists hold
     * the session_id values of video and image rows and may be empty.
     */
    public static class AlbumData{

        public AlbumData(AlbumHolder album, List<String> videos, List<String> screenShots){
            this.album = album;
            this.videos = videos;
            this.screenshots = screenShots;
        }

        AlbumHolder album;
        List<String> videos;
        List<String> screenshots;
    }

    /**
     * State shared between getSessions, which replaces it, and getTags and getDates, which only
     * read it. It starts as an empty list.
     */
    List<SessionList> sessions = new ArrayList<>();
    private static final String TAG = "DatabaseHelper";

    private static final String DATABASE_NAME = "NordeTix";
    /**
     * Raising this number makes the next open run onUpgrade, which drops and recreates every
     * table.
     */
    private static final int DATABASE_VERSION = 3;
    private static final String TABLE_ROUNDS = "rounds";
    private static final String TABLE_IMAGEURI = "imageuri";
    private static final String TABLE_VIDEOURI = "videouri";
    private static final String TABLE_GROUP_MARKERS = "groupmarkers";
    private static final String TABLE_CALIBER = "caliber";
    private static final String TABLE_GROUPS = "groups";
    private static final String TABLE_CURRENT_GROUP = "currentgroup";
    private static final String TABLE_GROUP_STATE = "groupstate";
    private static final String TABLE_AUTO_GROUPS = "autogroups";
    private static final String TABLE_TAGS = "sessiontags";
    private static final String TABLE_GROUP_DISPLAYS = "groupdisplays";
    private static final String TABLE_ADJUSTED_REFERENCE = "adjustedreference";
    private static final String TABLE_ALBUMS = "albums";
    private static final String TABLE_CAMERA_CONFIG = "cameraconfiguration";

    private static final String KEY_ID = "id";
    private static final String KEY_LOCATION_X = "location_x";
    private static final String KEY_LOCATION_Y = "location_y";
    private static final String KEY_SHIFT_X = "shift_x";
    private static final String KEY_SHIFT_Y = "shift_y";
    private static final String KEY_SEQUENCE = "sequence";
    private static final String KEY_IMAGE_URI = "image_uri";
    /**
     * Shared by the rounds, tags, adjusted reference, image and video tables. Image and video rows
     * keep the item's path or file name here, and the delete methods use it that way.
     */
    private static final String KEY_SESSION_TAG = "session_id";
    private static final String KEY_CREATED_AT = "created_at";
    /**
     * Links image and video rows to an album. deleteAlbum and getAlbumAndTaggedItems compare it
     * with the album title.
     */
    private static final String KEY_ALBUM_TAG = "album_tag";
    private static final String KEY_ADJUSTED_REFERENCE_X = "adjusted_reference_x";
    private static final String KEY_ADJUSTED_REFERENCE_Y = "adjusted_reference_y";
    private static final String KEY_CALIBER = "caliber";
    private static final String KEY_UNITS = "units";
    private static final String KEY_DISPLAY_NAME = "displayname";
    private static final String KEY_ZERO_TEXT = "zerotext";
    private static final String KEY_GROUP_TEXT = "grouptext";
    private static final String KEY_X = "x";
    private static final String KEY_Y = "y";
    private static final String KEY_X0 = "x0";
    private static final String KEY_Y0 = "y0";
    private static final String KEY_X1 = "x1";
    private static final String KEY_Y1 = "y1";
    private static final String KEY_CURRENT_X = "currentx";
    private static final String KEY_CURRENT_Y = "currenty";
    private static final String KEY_CURRENT_GROUP_ROUND_NUMBER = "currentgrouproundnumber";
    private static final String KEY_GROUP_NUMBER = "groupnumber";
    private static final String KEY_ROUND_NUMBER = "roundnumber";
    private static final String KEY_GROUP_MARKER_NUMBER = "groupmarkernumber";
    private static final String KEY_IS_GROUP_MAX = "IS_GROUP_MAX";
    private static final String KEY_DISPLAY_TEXT = "displaytext";
    private static final String KEY_TITLE = "title";
    private static final String KEY_CONTENT = "content";
    private static final String KEY_DATE = "date";
    private static final String KEY_JPEG_URLS = "jpeg_urls";
    private static final String KEY_RTSP_URLS = "rtsp_urls";
    private static final String KEY_CAMERA_TYPES = "camera_types";
    private static final String KEY_CAMERA_PRESENCE = "camera_presence";
    private static final String KEY_GROUP_STATE_TAG = "groupstatetag";
    private static final String KEY_GROUP_STATE_DATA = "groupstatedata";

    /**
     * No unique constraint on title, so the same title can appear in several rows.
     */
    private static final String CREAT_TABLE_ALBUMS = "CREATE TABLE IF NOT EXISTS " + TABLE_ALBUMS
            + "(" + KEY_ID + " INTEGER PRIMARY KEY,"
            + KEY_TITLE + " TEXT,"
            + KEY_CONTENT + " TEXT,"
            + KEY_DATE + " TEXT"
            + ")";

    /**
     * Read by getSession and getSessionCaptions and cleared by deleteSession. getSession returns
     * the five integer columns for each row.
     */
    private static final String CREATE_TABLE_ROUNDS = "CREATE TABLE IF NOT EXISTS " + TABLE_ROUNDS
            + "(" + KEY_ID + " INTEGER PRIMARY KEY,"
            + KEY_SESSION_TAG + " TEXT,"
            + KEY_LOCATION_X + " INTEGER,"
            + KEY_LOCATION_Y + " INTEGER,"
            + KEY_SHIFT_X + " INTEGER,"
            + KEY_SHIFT_Y + " INTEGER,"
            + KEY_SEQUENCE + " INTEGER,"
            + KEY_GROUP_TEXT + " TEXT,"
            + KEY_ZERO_TEXT + " TEXT,"
            + KEY_CREATED_AT + " DATETIME"
            + ")";

    /**
     * Has four setting columns, but each writer fills only one per row and leaves the other three
     * null.
     */
    private static final String CREATE_TABLE_CAMERA_CONFIGURATION = "CREATE TABLE IF NOT EXISTS " + TABLE_CAMERA_CONFIG
            + "(" + KEY_ID + " INTEGER PRIMARY KEY,"
            + KEY_JPEG_URLS + " TEXT,"
            + KEY_RTSP_URLS + " TEXT,"
            + KEY_CAMERA_TYPES + " TEXT,"
            + KEY_CAMERA_PRESENCE + " TEXT"
            + ")";

    /**
     * session_id holds the image path or name, album_tag the owning album, and created_at the
     * getDateTime text.
     */
    private static final String CREATE_TABLE_IMAGEURI = "CREATE TABLE IF NOT EXISTS " + TABLE_IMAGEURI
            + "(" + KEY_ID + " INTEGER PRIMARY KEY,"
            + KEY_SESSION_TAG + " TEXT,"
            + KEY_ALBUM_TAG + " TEXT,"
            + KEY_CREATED_AT + " DATETIME"
            + ")";

    /**
     * Same columns as the image table. session_id holds the video path that the delete methods
     * remove from disk.
     */
    private static final String CREATE_TABLE_VIDEOURI = "CREATE TABLE IF NOT EXISTS " + TABLE_VIDEOURI
            + "(" + KEY_ID + " INTEGER PRIMARY KEY,"
            + KEY_SESSION_TAG + " TEXT,"
            + KEY_ALBUM_TAG + " TEXT,"
            + KEY_CREATED_AT + " DATETIME"
            + ")";

    private static final String CREATE_TABLE_TAGS = "CREATE TABLE IF NOT EXISTS " + TABLE_TAGS
            + "(" + KEY_ID + " INTEGER PRIMARY KEY,"
            + KEY_SESSION_TAG + " TEXT,"
            + KEY_CREATED_AT + " DATETIME"
            + ")";

    /**
     * Integer reference coordinates per session tag. A tag can have several rows, and
     * getAdjustedReference keeps the last.
     */
    private static final String CREATE_TABLE_ADJUSTED_REFERENCE = "CREATE TABLE IF NOT EXISTS " + TABLE_ADJUSTED_REFERENCE
            + "(" + KEY_ID + " INTEGER PRIMARY KEY,"
            + KEY_ADJUSTED_REFERENCE_X +  " INTEGER,"
            + KEY_ADJUSTED_REFERENCE_Y + " INTEGER,"
            + KEY_SESSION_TAG + " TEXT"
            + ")";

    private static final String CREATE_TABLE_CALIBER = "CREATE TABLE IF NOT EXISTS " + TABLE_CALIBER
            + "(" + KEY_ID + " INTEGER PRIMARY KEY,"
            + KEY_CALIBER + " FLOAT,"
            + KEY_UNITS + " TEXT,"
            + KEY_DISPLAY_NAME + " TEXT"
            + ")";

    /**
     * One row per shot. Group number is the outer list index and round number the inner index
     * given by writeGroup.
     */
    private static final String CREATE_TABLE_GROUPS = "CREATE TABLE IF NOT EXISTS " + TABLE_GROUPS
            + "(" + KEY_ID + " INTEGER PRIMARY KEY,"
            + KEY_GROUP_NUMBER + " INTEGER,"
            + KEY_ROUND_NUMBER + " INTEGER,"
            + KEY_X + " FLOAT,"
            + KEY_Y + " FLOAT"
            + ")";

    /**
     * Tag and data text pairs with nothing making a tag unique, so clearGroupState is what removes
     * older data for a tag.
     */
    private static final String CREATE_TABLE_GROUP_STATE = "CREATE TABLE IF NOT EXISTS " + TABLE_GROUP_STATE
            + "(" + KEY_ID + " INTEGER PRIMARY KEY,"
            + KEY_GROUP_STATE_TAG + " TEXT,"
            + KEY_GROUP_STATE_DATA + " TEXT"
            + ")";

    /**
     * One row per marker with its start and end point. Group number is the marker's list index.
     */
    private static final String CREATE_TABLE_GROUP_MARKERS = "CREATE TABLE IF NOT EXISTS " + TABLE_GROUP_MARKERS
            + "(" + KEY_ID + " INTEGER PRIMARY KEY,"
            + KEY_GROUP_NUMBER + " INTEGER,"
            + KEY_X0 + " FLOAT,"
            + KEY_Y0 + " FLOAT,"
            + KEY_X1 + " FLOAT,"
            + KEY_Y1 + " FLOAT"
            + ")";

    /**
     * Round number holds each point's list index from writeCurrentGroup.
     */
    private static final String CREATE_TABLE_CURRENT_GROUP = "CREATE TABLE IF NOT EXISTS " + TABLE_CURRENT_GROUP
            + "(" + KEY_ID + " INTEGER PRIMARY KEY,"
            + KEY_ROUND_NUMBER + " INTEGER,"
            + KEY_CURRENT_X + " FLOAT,"
            + KEY_CURRENT_Y + " FLOAT"
            + ")";

    /**
     * Same columns as the groups table plus an integer flag that getAutoGroup passes to each
     * holder as its group-max value.
     */
    private static final String CREATE_TABLE_AUTO_GROUPS = "CREATE TABLE IF NOT EXISTS " + TABLE_AUTO_GROUPS
            + "(" + KEY_ID + " INTEGER PRIMARY KEY,"
            + KEY_GROUP_NUMBER + " INTEGER,"
            + KEY_ROUND_NUMBER + " INTEGER,"
            + KEY_X + " FLOAT,"
            + KEY_Y + " FLOAT,"
            + KEY_IS_GROUP_MAX + " INTEGER"
            + ")";

    /**
     * Group number is not unique, so one group can have several text rows.
     */
    private static final String CREATE_TABLE_GROUP_DISPLAYS = "CREATE TABLE IF NOT EXISTS " + TABLE_GROUP_DISPLAYS
            + "(" + KEY_ID + " INTEGER PRIMARY KEY,"
            + KEY_GROUP_NUMBER + " INTEGER,"
            + KEY_DISPLAY_TEXT + " TEXT"
            + ")";

}
