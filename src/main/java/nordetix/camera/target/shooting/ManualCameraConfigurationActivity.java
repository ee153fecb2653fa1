package nordetix.camera.target.shooting;

import android.content.Intent;
import android.databinding.DataBindingUtil;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import nordetix.camera.target.shooting.databinding.ActivityManualCameraConfigurationBinding;

/**
 * Sets each camera slot's type by hand instead of searching. Save hands the slots to MainActivity,
 * which stores them as it stores a search's result and opens the marking screen on them.
 */
public class ManualCameraConfigurationActivity extends AppCompatActivity {

    private ActivityManualCameraConfigurationBinding binding;
    private DBHelper mDBHelper;
    // One entry per slot: the position of its type in the slot's enum, or -1 when absent, as the
    // camera search reports them.
    private ArrayList<Integer> cameraList = new ArrayList<>();
    private String[] typeNames;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = DataBindingUtil.setContentView(this, R.layout.activity_manual_camera_configuration);
        binding.setPresenter(this);
        getSupportActionBar().hide();

        mDBHelper = new DBHelper(this);
        IdentifyCamerasPresent.readAddress(this);
        IdentifyCamerasPresent.CAMERAS[] types = IdentifyCamerasPresent.CAMERAS.values();
        // One name per type plus a final "none". With the five types, positions 0 to 4 are types
        // and 5 is "none".
        typeNames = new String[types.length + 1];
        for (int i = 0; i < types.length; i++) {
            typeNames[i] = types[i].name();
        }
        typeNames[types.length] = "none";

        // Stored slots are shown only when the pref selects the stored configuration. Otherwise
        // all four start absent.
        boolean stored = Utilities.getPrefs("useexistingcameraconfiguration", false, this);
        List<String> storedTypes = stored ? mDBHelper.getCameraTypes() : null;
        List<Boolean> storedPresence = stored ? mDBHelper.getCameraPresence() : null;
        // Always four slots, one per camera number.
        for (int slot = 0; slot < 4; slot++) {
            // A stored type name maps back to its ordinal, which is the position the camera search
            // reports.
            cameraList.add(stored && storedPresence.get(slot)
                    ? IdentifyCamerasPresent.CAMERAS.valueOf(storedTypes.get(slot)).ordinal() : -1);
        }
        showSlots();
    }

    private void showSlots() {
        binding.camera1.setText("Camera 1: " + typeName(0));
        binding.camera2.setText("Camera 2: " + typeName(1));
        binding.camera3.setText("Camera 3: " + typeName(2));
        binding.camera4.setText("Camera 4: " + typeName(3));
    }

    private String typeName(int slot) {
        int position = cameraList.get(slot);
        return position == -1 ? "none" : typeNames[position];
    }

    /**
     * One picker serves every slot. Each call replaces the OK listener, so only the slot opened
     * last is set.
     */
    public void setupCameraPicker(final int slot) {
        binding.numberpickertext.setText("Camera " + (slot + 1));
        binding.numberpicker1.setMinValue(0);
        binding.numberpicker1.setMaxValue(typeNames.length - 1);
        binding.numberpicker1.setDisplayedValues(typeNames);
        int position = cameraList.get(slot);
        // An absent slot (-1) opens on the last entry, "none".
        binding.numberpicker1.setValue(position == -1 ? typeNames.length - 1 : position);
        binding.numberpickerholder.setVisibility(View.VISIBLE);
        binding.numberpickerbutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int value = binding.numberpicker1.getValue();
                // Choosing the last entry maps back to -1.
                cameraList.set(slot, value == typeNames.length - 1 ? -1 : value);
                binding.numberpickerholder.setVisibility(View.GONE);
                showSlots();
            }
        });
    }

    public void onSave() {
        // MainActivity selects the first present camera, so at least one slot must hold one.
        if (cameraList.equals(Arrays.asList(-1, -1, -1, -1))) {
            Toast.makeText(this, "Set at least one camera", Toast.LENGTH_SHORT).show();
            return;
        }
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("resetfeed", true);
        intent.putIntegerArrayListExtra("cameralist", cameraList);
        // The marking screen that opened this one gives way to the one MainActivity opens.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    /**
     * Leaves without passing anything on, so the stored configuration stays as it was.
     */
    public void onCancel() {
        finish();
    }
}
