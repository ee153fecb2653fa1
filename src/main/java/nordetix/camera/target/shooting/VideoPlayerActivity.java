/*
 * Plays one local MP4 full screen, taking its path from the "videofile" intent extra, with an exit
 * button that stops playback and closes the screen and a share button that hands the file to other
 * apps through a FileProvider URI. A text overlay shows the saved range to target and caliber,
 * read through Utilities.getPrefs and the caliber database. onCreate sets the player source,
 * onResume starts playback and onPause stops it, so playback follows the activity's visibility.
 */
package nordetix.camera.target.shooting;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class VideoPlayerActivity extends AppCompatActivity {

    private VideoView myPlayer;
    private ImageButton exit, share;
    private Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_player);

        getSupportActionBar().hide();

        getWindow().setStatusBarColor(Color.TRANSPARENT);

        getWindow().setNavigationBarColor(Color.TRANSPARENT);

        hideSystemUI();

        // Must be set before postMetaData runs, since that method reads every preference through
        // this field.
        context = this;

        myPlayer = (VideoView) findViewById(R.id.my_player);

        exit = (ImageButton) findViewById(R.id.exit);

        exit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                myPlayer.stopPlayback();
                finish();
            }
        });

        share = (ImageButton) findViewById(R.id.action_share);

        postMetaData();

        // Final so the share listener can capture it; null if the extra is missing.
        final String videoFile = getIntent().getStringExtra("videofile");

        share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("video/mp4");
                File shareFile = new File(videoFile);
                // The authority string must match the app's FileProvider declaration and the file
                // must lie under a path that provider exposes, or getUriForFile throws
                // IllegalArgumentException.
                Uri uri = FileProvider.getUriForFile(VideoPlayerActivity.this, "nordetix.camera.target.shooting.provider", shareFile);
                sendIntent.putExtra(Intent.EXTRA_STREAM, uri);
                startActivity(Intent.createChooser(sendIntent, getResources().getText(R.string.create_chooser_title)));
            }
        });

        MediaController mediaController = new MediaController(this);

        // Anchoring to the player places the play, pause and seek controls over the video.
        mediaController.setAnchorView(myPlayer);

        myPlayer.setMediaController(mediaController);
        myPlayer.setVideoPath(videoFile);
        myPlayer.requestFocus();
    }

    private void hideSystemUI() {
        // Lays the content out behind the status and navigation bars.
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        );
    }

    @Override
    public void onPause(){
        super.onPause();
        myPlayer.stopPlayback();
    }

    @Override
    public void onResume(){
        super.onResume();
        // Also runs right after onCreate, which is what starts the first playback; any exception
        // from start is logged and playback stays stopped.
        try {
            myPlayer.start();
        } catch (Exception err) {
            Log.d("videofail", err.toString());
        }
    }

    private void postMetaData() {

        String yourRange = "", yourScope = "";

        // Reads 0 when never saved, and any value not above 0 leaves the range line empty.
        float rangeToTarget = Utilities.getPrefs("rangetotarget", 0.0f, context);
        String units = " yds.";

        if (rangeToTarget > 0) {
            if (Utilities.getPrefs("units", "English", context).equalsIgnoreCase("Metric")) {
                // Converts yards to meters: 100 yds becomes about 91.44, which the %5.0f format
                // rounds and pads to "   91".
                rangeToTarget /= 1.09361f; //straight conversion from yards to meters
                units = " m";
            }

            yourRange = "Range to Target:" + String.format(" %5.0f",rangeToTarget) + units;
        }
        // Without a caliber, only the range line is shown.
        if (Utilities.getPrefs("caliberset", false, context)) {
            // The saved selection is an index into the caliber list loaded from DBHelper,
            // defaulting to 2; an index past the end of that list throws.
            int pos = Utilities.getPrefs("caliberselection", 2, context);

            List<DBHelper.CaliberHolder>calibers = new ArrayList<>();
            DBHelper database = new DBHelper(this);
            calibers = database.getCalibers();
            String unit = calibers.get(pos).units;
            float value = calibers.get(pos).caliber;
            String name = calibers.get(pos).displayName;
            // The suffix is " mm" only when the caliber's units field is "m" in any case; every
            // other unit shows " in.".
            yourScope = "Caliber: " + name + (unit.equalsIgnoreCase("m") ? " mm" : " in.");
        }

        TextView metaData;

        metaData = (TextView) findViewById(R.id.meta_data);

        metaData.setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/roboto_light.ttf"));

        // Uses the same 0 to 3 color order as Utilities.getPaint, defaulting to black; other
        // values keep the TextView's current color.
        switch (Utilities.getPrefs("colorselection", 1, context)) {
            case 0:
                metaData.setTextColor(Color.WHITE);
                break;
            case 1:
                metaData.setTextColor(Color.BLACK);
                break;
            case 2:
                metaData.setTextColor(Color.RED);
                break;
            case 3:
                metaData.setTextColor(Color.BLUE);
                break;
            default:
                break;
        }
        metaData.setBackgroundColor(Color.TRANSPARENT);

        // Both lines are always joined with a newline, so an empty range or caliber leaves a blank
        // line in the overlay.
        metaData.setText(yourRange + "\n" + yourScope);

        metaData.setVisibility(View.VISIBLE);
    }
}
