/*
 * Shows one album, chosen by the "title" intent extra, as a header of title, date and content text
 * above a horizontal strip of thumbnails. onCreate sets up the edge-to-edge window and fonts and
 * styles the header views once. Each onResume reloads the album and its file paths through
 * DBHelper and attaches a fresh CustomAdapter, so the header and strip reflect the database
 * whenever the activity returns. The adapter loads each thumbnail with Glide and marks paths
 * containing "mp4" with a play icon. A tap opens ScreenshotViewer or VideoPlayerActivity with that
 * path, looked up in allFiles by the same position the adapter binds.
 */
package nordetix.camera.target.shooting;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;
import java.util.Vector;

public class AlbumDisplayActivity extends AppCompatActivity {

    /**
     * The activity itself, kept for DBHelper, asset loading and the layout manager.
     */
    private Context context;
    /**
     * Key for both database lookups in getAlbumData; it is null if the launching intent carried no
     * "title" extra.
     */
    private String title = "none";

    private DBHelper mDBHelper;
    private DBHelper.AlbumHolder albumHolder = null;

    private TextView albumDisplayTitle;
    private TextView albumDisplayDate;
    private TextView albumDisplayContent;

    /**
     * File paths in timestamp-map order, rebuilt on every resume; adapter positions index straight
     * into this list.
     */
    private ArrayList<String> allFiles;
    private List<String> fileNames;
    private List<String> videoFileNames;

    private Typeface robotoBold;
    private Typeface robotoLight;
    private Typeface robotoLightItalic;
    private Typeface robotoMedium;
    private Typeface robotoRegular;
    private Typeface robotoThin;
    private RecyclerView horizontal_recycler_view;
    private CustomAdapter horizontalAdapter;
    /**
     * The default of 35 is replaced in onCreate by 150 dp in pixels before any row is bound.
     */
    private int thumbSize = 35;
    private int delimiter = 0;
    /**
     * Shared by every binding and click, so it only ever holds the result for the item evaluated
     * last.
     */
    private boolean isVideo = false;
    private ArrayList<String> horizontalList;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        context = this;
        setContentView(R.layout.activity_album_display);

        // Thumbnails are decoded as 150 dp squares, e.g. 450 by 450 pixels at a density factor of
        // 3.
        thumbSize = (int) Utilities.dpToPixels(150, this);
        horizontal_recycler_view = (RecyclerView) findViewById(R.id.horizontal_recycler_view);
        title = getIntent().getStringExtra("title");

        mDBHelper = new DBHelper(context);

        // Hiding the action bar, making both system bars transparent and setting the layout flags
        // lets the content draw beneath the status and navigation bars.
        getSupportActionBar().hide();
        getWindow().setStatusBarColor(Color.TRANSPARENT);
        getWindow().setNavigationBarColor(Color.TRANSPARENT);
        hideSystemUI();

        // Fonts must exist before setupView runs, because setupView applies them to the header
        // views.
        setupFonts();
        setupView();

    }

    /**
     * The text views here are locals, separate from the same-named fields; only typefaces and the
     * exit action are set now, and the text comes later from getAlbumData.
     */
    private void setupView() {

        //Exit Button
        ImageButton exit = (ImageButton) findViewById(R.id.exit);
        exit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        TextView albumDisplayTitle = (TextView) findViewById(R.id.album_display_title);
        albumDisplayTitle.setTypeface(robotoThin);

        TextView albumDisplayDate = (TextView) findViewById(R.id.album_display_date);
        albumDisplayDate.setTypeface(robotoRegular);

        TextView albumDisplayContent = (TextView) findViewById(R.id.album_display_content);
        albumDisplayContent.setTypeface(robotoLight);



    }

    /**
     * Each typeface is read from assets once per activity creation and reused for every view that
     * needs it.
     */
    private void setupFonts() {
        // NOTE: Cache the fonts
        robotoBold = Typeface.createFromAsset(context.getAssets(), "fonts/roboto_bold.ttf");
        robotoLight  = Typeface.createFromAsset(context.getAssets(), "fonts/roboto_light.ttf");
        robotoLightItalic  = Typeface.createFromAsset(context.getAssets(), "fonts/roboto_lightitalic.ttf");
        robotoMedium  = Typeface.createFromAsset(context.getAssets(), "fonts/roboto_medium.ttf");
        robotoRegular  = Typeface.createFromAsset(context.getAssets(), "fonts/roboto_regular.ttf");
        robotoThin = Typeface.createFromAsset(context.getAssets(), "fonts/roboto_thin.ttf");
    }

    /**
     * These flags lay content out behind the status bar and keep that layout stable; they do not
     * hide either bar.
     */
    private void hideSystemUI() {
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        );
    }

    /**
     * Runs on every return to the foreground, so album edits made elsewhere show up; a new adapter
     * and layout manager replace the old ones each time.
     */
    @Override
    public void onResume(){
        super.onResume();

        getAlbumData();

        horizontalAdapter = new CustomAdapter(allFiles);
        LinearLayoutManager layoutManager
                = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);

        horizontal_recycler_view.setAdapter(horizontalAdapter);
        horizontal_recycler_view.setLayoutManager(layoutManager);
    }

    private void getAlbumData(){

        // Album Data
        albumHolder = mDBHelper.getAlbumAndTaggedItems(title, context).album;

        allFiles = new ArrayList<String>();
        // A TreeMap iterates in ascending key order, so the values come out sorted by key. For
        // example, {100: "a.jpg", 200: "b.mp4"} yields ["a.jpg", "b.mp4"]. Each pass copies all
        // values into a new Vector before taking the i-th one.
        TreeMap timeMap = mDBHelper.getImageAndVideoUrisWithTimeStamps(title);
        for(int i=0; i<timeMap.size(); i++){
            allFiles.add(new Vector(timeMap.values()).get(i).toString());
        }

        albumDisplayTitle = (TextView) findViewById(R.id.album_display_title);
        albumDisplayDate = (TextView) findViewById(R.id.album_display_date);
        albumDisplayContent = (TextView) findViewById(R.id.album_display_content);

        albumDisplayTitle.setText(albumHolder.title);
        // The date is shown with a fixed prefix, e.g. "saved on " followed by the stored date
        // text.
        albumDisplayDate.setText("saved on " + albumHolder.date);
        albumDisplayContent.setText(albumHolder.content);


    }

    // Handle a click of the image
    private void handleClick(int position){

        // position indexes allFiles, the same list the adapter was built from, so the tapped
        // thumbnail and the opened file match.
        Intent theIntent = new Intent(this, ScreenshotViewer.class);
        theIntent.putExtra("filename", allFiles.get(position));
        startActivity(theIntent);

    }

    // Handle a click of the video
    private void handleClickVideo(int position){

        // Videos go to the player under the "videofile" extra instead of "filename".
        Intent theIntent = new Intent(this, VideoPlayerActivity.class);
        theIntent.putExtra("videofile", allFiles.get(position));
        startActivity(theIntent);

    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * The superclass's default back handling already finishes the activity, so back simply closes
     * the album view.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    /**
     * Binds one thumbnail row per path in the list it was given, which is the activity's allFiles.
     */
    public class CustomAdapter extends RecyclerView.Adapter<MyViewHolder> {

        private  ArrayList<String> dataSet;

        public CustomAdapter(ArrayList<String> data) {
            this.dataSet = data;
        }

        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            // attachToRoot is false because the RecyclerView attaches the row itself.
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.horizontal_column, parent, false);

            return new MyViewHolder(view);
        }

        @Override
        public void onBindViewHolder(MyViewHolder holder, final int listPosition) {
            final ImageView thumb = holder.imageViewIcon;
            final ImageView playIcon = holder.playIcon;

            // Loading uses the application context, so the request is not tied to this activity's
            // lifecycle; the bitmap is decoded at thumbSize by thumbSize pixels. Loading into the view
            // cancels the earlier load of a recycled holder.
            Glide
                .with(getApplicationContext())
                .load(dataSet.get(listPosition))
                .asBitmap()
                .override(thumbSize, thumbSize)
                .dontTransform()
                .into(thumb);

            // A path counts as a video if "mp4" appears anywhere in it: "clip.mp4" shows the play
            // icon, while "a.jpg" hides it with GONE so it takes no space.
            isVideo = false;
            isVideo = dataSet.get(listPosition).contains("mp4");
            playIcon.setVisibility(isVideo ? View.VISIBLE : View.GONE);

            // The listener captures the position from bind time and repeats the "mp4" test for
            // that position, so it does not depend on what the shared isVideo held for other rows.
            thumb.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {

                    isVideo = dataSet.get(listPosition).contains("mp4");
                    if(isVideo == false)
                        handleClick(listPosition);
                    else
                        handleClickVideo(listPosition);
                }
            });
        }

        @Override
        public int getItemCount() {
            return dataSet.size();
        }
    }

    /**
     * Looks up the thumbnail and play-icon views once per inflated row, so binding does not search
     * the view tree again.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder {

        ImageView imageViewIcon;
        ImageView playIcon;

        public MyViewHolder(View itemView) {
            super(itemView);

            this.imageViewIcon = (ImageView) itemView.findViewById(R.id.image);
            this.playIcon = (ImageView) itemView.findViewById(R.id.play);
        }

    }

}
