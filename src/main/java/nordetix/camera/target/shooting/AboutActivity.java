/*
 * Shows the app name followed by the installed build's version name, and closes when the back view
 * is tapped.
 */
package nordetix.camera.target.shooting;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

public class AboutActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        TextView about = (TextView) findViewById(R.id.about_text);
        // BuildConfig.VERSION_NAME is set at build time, so this text always matches the running
        // build.
        about.setText(getString(R.string.app_name) + " " + BuildConfig.VERSION_NAME);

        findViewById(R.id.about_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
