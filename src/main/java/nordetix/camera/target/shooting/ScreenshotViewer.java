/*
 * Decodes the file named by the "filename" extra and shows it with the action bar hidden; the exit
 * button closes the screen.
 */
package nordetix.camera.target.shooting;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

/**
 * Shows one saved screenshot, the full PNG path given in the "filename" extra.
 */
public class ScreenshotViewer extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_screenshot_viewer);

        getSupportActionBar().hide();

        ImageView screenshot = (ImageView) findViewById(R.id.screenshot);
        // BitmapFactory.decodeFile returns null when the file is missing or cannot be decoded,
        // which leaves the ImageView empty.
        screenshot.setImageBitmap(BitmapFactory.decodeFile(getIntent().getStringExtra("filename")));

        ImageButton exit = (ImageButton) findViewById(R.id.exit);
        exit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
