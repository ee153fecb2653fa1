package nordetix.camera.target.shooting;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

/**
 * Names the current session's album. Started with no extra for a new album, or with "edit"=true
 * to change the description of the album named by the pref "albumtag". Saving stores the title in
 * that pref, which tags every later screenshot and video.
 */
public class AlbumActivity extends AppCompatActivity {

    private Context context;
    private DBHelper mDBHelper;
    private DBHelper.AlbumHolder albumHolder = null;

    private EditText albumTitle;
    private EditText albumContent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        context = this;
        setContentView(R.layout.activity_album);

        getSupportActionBar().hide();

        mDBHelper = new DBHelper(context);

        albumTitle = (EditText) findViewById(R.id.album_title);
        albumContent = (EditText) findViewById(R.id.album_content);

        // Only an "edit" start loads the album named by the pref. Any other start leaves
        // albumHolder null, so Save writes a new album.
        if (getIntent().getBooleanExtra("edit", false)) {
            // An album deleted from the gallery since is saved as a new one.
            albumHolder = mDBHelper.getAlbumAndTaggedItems(Utilities.getPrefs("albumtag", "none", context), context).album;
        }
        if (albumHolder != null) {
            albumTitle.setText(albumHolder.title);
            albumContent.setText(albumHolder.content);
            // updateAlbumColumn matches the row by title, so the title cannot change.
            albumTitle.setEnabled(false);
        }

        Button save = (Button) findViewById(R.id.save);
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveAlbum();
            }
        });
    }

    /**
     * The title is trimmed and the content kept as typed. A blank title is refused with a toast,
     * and nothing is stored or tagged.
     */
    private void saveAlbum() {

        String title = albumTitle.getText().toString().trim();
        String content = albumContent.getText().toString();

        if (Utilities.isNullOrEmpty(title)) {
            Toast.makeText(context, R.string.album_title_required, Toast.LENGTH_SHORT).show();
            return;
        }

        // A loaded album is updated in place, otherwise a new row is written. Both are stamped
        // with the current date string.
        if (albumHolder != null) {
            mDBHelper.updateAlbumColumn(title, content, Utilities.getDateString());
        } else {
            mDBHelper.writeAlbumColumn(title, content, Utilities.getDateString());
        }

        // Written only after the database call, so a refused title leaves the current tag as it
        // was.
        Utilities.putPrefs(title, "albumtag", context);
        finish();
    }
}
