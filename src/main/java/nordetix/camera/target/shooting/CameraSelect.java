package nordetix.camera.target.shooting;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

/**
 * Fills the camera selector menu with one entry per camera present in the stored configuration,
 * the selected one in the medium typeface and the accent colour. Picking an entry stores it as
 * "cameraselection" (1-based) with its resolution as "currentresolution", closes the menu and the
 * fog, and recreates the screen so it reads the new camera. The last entry opens the manual camera
 * configuration.
 */
public class CameraSelect {

    /**
     * The menu is built in the constructor, and the instance holds nothing afterwards.
     */
    public CameraSelect(final LinearLayout cameraSelectorMenu, final FrameLayout fog, final Context context,
                        Typeface robotoLight, Typeface robotoMedium, final Activity activity) {

        // Clears the earlier entries so a rebuild does not duplicate them.
        cameraSelectorMenu.removeAllViews();

        List<Boolean> presence = new DBHelper(context).getCameraPresence();
        // With no stored selection, camera 1 counts as selected.
        int cameraSelection = Utilities.getPrefs("cameraselection", 1, context);

        // The presence index is 0-based and the camera numbers are 1-based: index 0 is Camera 1.
        // Absent cameras get no entry, so the numbers can skip, e.g. Camera 1 then Camera 3.
        for (int xx = 0; xx < presence.size(); xx++) {
            if (!presence.get(xx)) {
                continue;
            }
            final int cameraNumber = xx + 1;

            TextView entry = menuEntry(context, "  Camera " + cameraNumber + "  ");
            if (cameraNumber == cameraSelection) {
                entry.setTypeface(robotoMedium);
                entry.setTextColor(context.getResources().getColor(R.color.colorAccent));
            } else {
                entry.setTypeface(robotoLight);
            }
            entry.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Utilities.putPrefs(cameraNumber, "cameraselection", context);
                    // Copies the chosen camera's stored resolution into the current one. It is 0
                    // when none is stored for that camera.
                    Utilities.putPrefs(Utilities.getPrefs("camera" + cameraNumber + "resolution", 0, context),
                            "currentresolution", context);
                    cameraSelectorMenu.setVisibility(View.GONE);
                    fog.setVisibility(View.GONE);
                    // The menu and fog are hidden first. recreate rebuilds the screen, which then
                    // reads the new selection.
                    activity.recreate();
                }
            });
            cameraSelectorMenu.addView(entry);
        }

        // Always the last entry, and added even when no camera is present.
        TextView manual = menuEntry(context, "  Configure cameras  ");
        manual.setTypeface(robotoLight);
        manual.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cameraSelectorMenu.setVisibility(View.GONE);
                fog.setVisibility(View.GONE);
                // Unlike a camera entry, this leaves the current screen as it is and starts the
                // configuration screen on top.
                context.startActivity(new Intent(context, ManualCameraConfigurationActivity.class));
            }
        });
        cameraSelectorMenu.addView(manual);
    }

    private static TextView menuEntry(Context context, String text) {
        TextView entry = new TextView(context);
        entry.setText(text);
        entry.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        // 12dp converted to pixels for the display's density.
        int padding = (int) Utilities.dpToPixels(12, context);
        entry.setPadding(padding, padding, padding, padding);
        entry.setTextColor(context.getResources().getColor(R.color.menu_text));
        return entry;
    }
}
