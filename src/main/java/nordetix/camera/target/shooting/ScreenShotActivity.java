/*
 * Lists the screenshots, videos and albums stored through DBHelper in three stacked ListViews, and
 * a spinner picks which one is visible and sets the banner text. onCreate wires the views, fonts
 * and spinner. onResume calls loadListView, which re-reads all three lists from the database and
 * rebuilds their adapters and listeners. A tap opens a viewer, player or album activity for the
 * row's full path or title. A long tap builds a confirmation dialog whose Delete button removes
 * the entry through DBHelper and reloads every list. The fields fileNames, videoFileNames and
 * albums are indexed by row position and shared by the adapters, click handlers and deletion code.
 */
package nordetix.camera.target.shooting;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;

public class ScreenShotActivity extends AppCompatActivity implements AdapterView.OnItemSelectedListener{

    /**
     * Holds this activity for the anonymous listeners and helpers; it must be set before
     * setupFonts, which reads assets through it.
     */
    private Context context;

    private ScreenshotAdapter screenshotAdapter;
    private VideoAdapter videoAdapter;
    private AlbumAdapter albumAdapter;

    private ListView screenshotListView;
    private ListView videoListView;
    private ListView albumListView;

    /**
     * Full image paths in database order. Row i shows the last path segment of entry i, and the
     * thumbnail, tap and delete for that row all read entry i.
     */
    private ArrayList<String> fileNames;

    private DBHelper mDBHelper;

    private Typeface robotoBold;
    private Typeface robotoLight;
    private Typeface robotoLightItalic;
    private Typeface robotoMedium;
    private Typeface robotoRegular;
    private Typeface robotoThin;

    private TextView mGallery, banner;

    /**
     * Thumbnail edge in pixels passed to Glide's override; it stays 0 until onCreate converts it.
     */
    int thumbSize = 0;

    private Spinner spinner;
    /**
     * Order must match the cases in onItemSelected and the fileType codes 0, 1 and 2 used for
     * deletion.
     */
    private String[] items = {"IMAGES", "VIDEOS", "ALBUMS"};

    /**
     * videoFileNames follows the video rows by position. allFiles holds the files of whichever
     * album getAlbumData queried last.
     */
    private ArrayList<String> videoFileNames, allFiles;
    private ArrayList<DBHelper.AlbumHolder> albumHolders;
    private ArrayList<String> albums;
    /**
     * These album fields are overwritten each time an album row is bound, so they describe the
     * last album drawn, not a selected one.
     */
    private DBHelper.AlbumHolder albumHolder = null;
    private List<String> thisAlbumFileNames, thisAlbumVideoFileNames;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        context = this;
        setContentView(R.layout.activity_screen_shot);

        getSupportActionBar().hide();
        // Transparent bars plus the layout flags in hideSystemUI let the content draw behind the
        // status and navigation bars.
        getWindow().setStatusBarColor(Color.TRANSPARENT);
        getWindow().setNavigationBarColor(Color.TRANSPARENT);
        hideSystemUI();

        // Created here so it exists before onResume calls loadListView.
        mDBHelper = new DBHelper(this);

        setupFonts();

        banner = (TextView) findViewById(R.id.banner);
        banner.setTypeface(robotoThin);

        ImageButton exit = (ImageButton)findViewById(R.id.exit);
        exit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        mGallery = (TextView)findViewById(R.id.gallery);
        mGallery.setTypeface(robotoThin);

        screenshotListView = (ListView) findViewById(R.id.lv);
        videoListView = (ListView) findViewById(R.id.lvv);
        albumListView = (ListView) findViewById(R.id.lva);

        // Converts 35 dp to pixels through Utilities and truncates to int for Glide's override
        // size.
        thumbSize = (int)Utilities.dpToPixels(35, this);

        spinner = (Spinner) findViewById(R.id.spinner);
        final ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                R.layout.spinner_layout, items);
        adapter.setDropDownViewResource(R.layout.spinner_dropdown);
        spinner.setAdapter(adapter);
        // The spinner reports its initial selection, position 0, through onItemSelected, so the
        // screenshot list and its banner are shown without separate setup.
        spinner.setOnItemSelectedListener(this);

    }

    /**
     * Queries one album by title and concatenates its screenshots, then its videos, into a fresh
     * allFiles. allFiles.get(0) is therefore the first screenshot if any, otherwise the first
     * video. An album with neither leaves allFiles empty.
     */
    private void getAlbumData(String title){

        DBHelper.AlbumData albumData = mDBHelper.getAlbumAndTaggedItems(title, context);

        albumHolder = albumData.album;
        thisAlbumFileNames = albumData.screenshots;
        thisAlbumVideoFileNames = albumData.videos;

        allFiles = new ArrayList<String>();
        // Screenshots are added first so they are preferred as the album's cover thumbnail.
        for(String ss:thisAlbumFileNames){
            allFiles.add(ss);
        }
        for(String ss:thisAlbumVideoFileNames){
            allFiles.add(ss);
        }
    }

    private void hideSystemUI() {
        // These are layout flags only: the bars stay visible, but the content is laid out as if
        // they were hidden.
        View v = getWindow().getDecorView();
        v.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
    }

    private void setupFonts(){
        // robotoThin is applied to the banner and gallery label and robotoLight to every list row.
        robotoBold = Typeface.createFromAsset(context.getAssets(), "fonts/roboto_bold.ttf");
        robotoLight = Typeface.createFromAsset(context.getAssets(), "fonts/roboto_light.ttf");
        robotoLightItalic = Typeface.createFromAsset(context.getAssets(), "fonts/roboto_lightitalic.ttf");
        robotoMedium = Typeface.createFromAsset(context.getAssets(), "fonts/roboto_medium.ttf");
        robotoRegular = Typeface.createFromAsset(context.getAssets(), "fonts/roboto_regular.ttf");
        robotoThin = Typeface.createFromAsset(context.getAssets(), "fonts/roboto_thin.ttf");
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Positions follow the items array. Only visibility and the banner change here; the lists
        // themselves are reloaded in loadListView.
        switch (position){
            case 0:
                screenshotListView.setVisibility(View.VISIBLE);
                videoListView.setVisibility(View.GONE);
                albumListView.setVisibility(View.GONE);
                banner.setText("SCREENSHOTS");
                break;
            case 1:
                screenshotListView.setVisibility(View.GONE);
                videoListView.setVisibility(View.VISIBLE);
                albumListView.setVisibility(View.GONE);
                banner.setText("VIDEOS");
                break;
            case 2:
                screenshotListView.setVisibility(View.GONE);
                videoListView.setVisibility(View.GONE);
                albumListView.setVisibility(View.VISIBLE);
                banner.setText("ALBUMS");
                break;
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    @Override
    public void onResume(){
        super.onResume();

        // Reloading on every resume picks up database changes made while another activity was in
        // front.
        loadListView();
    }

    private void loadListView(){

        // Replaced on every reload; the adapters and click handlers read this field directly
        // rather than a copy.
        fileNames = mDBHelper.getImageUris();

        ArrayList<String> displayNames = new ArrayList<String>();

        for(String s:fileNames){
            // The display name is the text after the last '/', e.g. "/sdcard/Pictures/shot1.png"
            // gives "shot1.png". A path with no '/' is shown whole.
            String[] splitPath = s.split("/");
            displayNames.add(splitPath[splitPath.length-1]);
        }

        // A new adapter and new listeners replace the old ones on each reload, so positions always
        // refer to the freshly read lists.
        screenshotAdapter = new ScreenshotAdapter(this, displayNames);
        screenshotListView.setAdapter(screenshotAdapter);
        screenshotListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int i,
                                    long id) {
                handleClick(i);
            }

        });

        screenshotListView.setLongClickable(true);
        screenshotListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int i, long l) {
                // Type code 0 selects fileNames in buildDeleteDialog and deleteItem.
                alertDelete(i, 0);
                return true;
            }
        });

        // Videos follow the same pattern: full paths kept for loading and deleting, last segments
        // for display.
        videoFileNames = mDBHelper.getVideoUris();
        ArrayList<String> videoDisplayNames = new ArrayList<String>();
        for(String s:videoFileNames){
            String[] splitPath = s.split("/");
            videoDisplayNames.add(splitPath[splitPath.length-1]);
        }
        videoAdapter = new VideoAdapter(this, videoDisplayNames);
        videoListView.setAdapter(videoAdapter);
        videoListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int i, long l) {
                handleClickVideo(i);
            }
        });

        videoListView.setLongClickable(true);
        videoListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int i, long l) {
                alertDelete(i, 1);
                return true;
            }
        });

        // albums is built in the same order as albumHolders, so row i, albums[i] and
        // albumHolders[i] refer to one album.
        albumHolders = mDBHelper.getAlbums();
        albums = new ArrayList<String>();

        for(DBHelper.AlbumHolder holder:albumHolders){
            albums.add(holder.title);
        }

        albumAdapter = new AlbumAdapter(this, albums);
        albumListView.setAdapter(albumAdapter);
        albumListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int i, long l) {
                handleClickAlbum(i);
            }
        });

        albumListView.setLongClickable(true);
        albumListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int i, long l) {
                alertDelete(i, 2);
                return true;
            }
        });

    }

    /**
     * Rows show the display names, but thumbnails load from the outer fileNames. Both lists come
     * from one query in one order, so their positions line up.
     */
    private class ScreenshotAdapter extends ArrayAdapter<String> {

        ArrayList<String> mfiles;

        public ScreenshotAdapter(Context context, ArrayList<String> files) {
            super(context, 0, files);
            mfiles = files;
        }

        @Override
        public int getCount(){
            // mfiles is the list handed to super, so this count matches what getItem can return.
            return mfiles.size();
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            String filename = getItem(position);

            // Recycled rows are reused; the text, typeface and thumbnail are reset on every bind
            // so no stale content remains.
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.screenshot_listview_row, parent, false);
            }

            TextView row = (TextView) convertView.findViewById(R.id.row);
            row.setTypeface(robotoLight);
            row.setText(filename);

            final ImageView thumb = (ImageView)convertView.findViewById(R.id.thumb);

            // The target is the ImageView, so Glide cancels an earlier load when the row is
            // recycled.
            Glide.with(getApplicationContext()).load(fileNames.get(position)).asBitmap()
                    .override(thumbSize, thumbSize).dontTransform().into(thumb);

            return convertView;

        }
    }

    /**
     * Same row handling as ScreenshotAdapter, with thumbnails loaded from the full paths in
     * videoFileNames.
     */
    private class VideoAdapter extends ArrayAdapter<String> {

        ArrayList<String> mfiles;

        public VideoAdapter(Context context, ArrayList<String> files) {
            super(context, 0, files);
            mfiles = files;
        }

        @Override
        public int getCount(){
            return mfiles.size();
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            String filename = getItem(position);

            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.screenshot_listview_row, parent, false);
            }

            TextView row = (TextView) convertView.findViewById(R.id.row);
            row.setTypeface(robotoLight);
            row.setText(filename);

            final ImageView thumb = (ImageView)convertView.findViewById(R.id.thumb);

            Glide.with(getApplicationContext()).load(videoFileNames.get(position)).asBitmap()
                    .override(thumbSize, thumbSize).dontTransform().into(thumb);

            return convertView;
        }
    }

    /**
     * Each bind runs getAlbumData, which is one database query per row drawn. The album's first
     * stored file becomes the row's cover.
     */
    private class AlbumAdapter extends ArrayAdapter<String> {

        ArrayList<String> mfiles;

        public AlbumAdapter(Context context, ArrayList<String> files) {
            super(context, 0, files);
            mfiles = files;
        }

        @Override
        public int getCount(){
            return mfiles.size();
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            String filename = getItem(position);

            getAlbumData(filename);

            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.screenshot_listview_row, parent, false);
            }

            TextView row = (TextView) convertView.findViewById(R.id.row);
            row.setTypeface(robotoLight);
            row.setText(filename);

            // Only albums with at least one file get a thumbnail load, and allFiles.get(0) is used
            // as the cover.
            if(allFiles.size()>0) {
                final ImageView thumb = (ImageView) convertView.findViewById(R.id.thumb);

                Glide.with(getApplicationContext()).load(allFiles.get(0)).asBitmap().override(thumbSize, thumbSize)
                        .dontTransform().into(thumb);
            }
            return convertView;
        }
    }


    /**
     * Passes the full stored path, not the display name, under the "filename" extra.
     */
    private void handleClick(int pos){
        Intent intent = new Intent(this, ScreenshotViewer.class);
        intent.putExtra("filename", fileNames.get(pos));
        startActivity(intent);
    }

    private void handleClickVideo(int pos){
        Intent intent = new Intent(this, VideoPlayerActivity.class);
        intent.putExtra("videofile", videoFileNames.get(pos));
        startActivity(intent);
    }

    /**
     * Albums are opened by title rather than by path.
     */
    private void handleClickAlbum(int pos){
        Intent intent = new Intent(context, AlbumDisplayActivity.class);
        intent.putExtra("title", albums.get(pos));
        startActivity(intent);
    }

    /**
     * fileType is 0, 1 or 2 as set by the long-click listeners; any other value leaves the title
     * text as a single space.
     */
    private AlertDialog buildDeleteDialog(final int pos, final int fileType){

        String s = " ";

        String typeName = " ";

        switch (fileType){
            case 0:
                s = fileNames.get(pos);
                typeName = " screenshot ";
                break;
            case 1:
                s = videoFileNames.get(pos);
                typeName = " video ";
                break;
            case 2:
                s = albums.get(pos);
                typeName = " album ";
                break;
        }

        // Album titles pass through the same split, so a title containing '/' shows only its last
        // segment.
        String[] split = s.split("/");
        String filename = split[split.length-1];

        // For example, fileType 1 with "/x/clip.mp4" gives "Delete video clip.mp4?".
        String title = "Delete" + typeName + filename + "?";

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setPositiveButton("Delete", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // pos and fileType are captured when the dialog is built, so they still point at the
                // right row when Delete is pressed, because the lists only change in loadListView.
                deleteItem(pos, fileType);
            }
        });
        // Dismissing changes nothing, and the lists are left as they were.
        builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setTitle(title);
        // The dialog is only built here; alertDelete shows it.
        return builder.create();
    }

    private void alertDelete(final int pos, final int fileType){
        buildDeleteDialog(pos, fileType).show();
    }

    /**
     * Reads the path or title at the captured position when Delete is pressed, removes it through
     * DBHelper, then reloads.
     */
    private void deleteItem(int pos, int fileType){

        switch (fileType){
            case 0:
                mDBHelper.deleteImageURI(fileNames.get(pos), this);
                break;
            case 1:
                mDBHelper.deleteVideoURI(videoFileNames.get(pos), this);
                break;
            case 2:
                mDBHelper.deleteAlbum(albums.get(pos), this);
                break;
        }
        // The reload rebuilds all three lists, so the remaining rows and their positions match the
        // database again.
        loadListView();
    }
}
