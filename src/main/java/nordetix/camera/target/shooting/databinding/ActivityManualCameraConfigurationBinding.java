/*
 * Declares the typed view references and the presenter slot of the manual camera configuration
 * binding. A concrete subclass passes the inflated views to the protected constructor and
 * implements setPresenter. Each view field is final and assigned once in that constructor.
 * mPresenter is protected so the subclass can store it and read it.
 */
package nordetix.camera.target.shooting.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import nordetix.camera.target.shooting.ManualCameraConfigurationActivity;

/**
 * What the data-binding compiler would generate: the views of the manual camera configuration
 * screen and its presenter. close is a view no configuration of the layout has, so it stays null.
 */
public abstract class ActivityManualCameraConfigurationBinding extends ViewDataBinding {
    public final TextView camera1;
    public final TextView camera2;
    public final TextView camera3;
    public final TextView camera4;
    public final LinearLayout cameraSelector;
    @Nullable
    public final View close;
    public final ImageButton close2;
    public final NumberPicker numberpicker1;
    public final Button numberpickerbutton;
    public final LinearLayout numberpickerholder;
    public final TextView numberpickertext;
    public final Button save;

    /**
     * ManualCameraConfigurationActivity sets itself here through setPresenter right after
     * setContentView.
     */
    protected ManualCameraConfigurationActivity mPresenter;

    protected ActivityManualCameraConfigurationBinding(DataBindingComponent bindingComponent, View root,
            int localFieldCount, TextView camera1, TextView camera2, TextView camera3, TextView camera4,
            LinearLayout cameraSelector, View close, ImageButton close2, NumberPicker numberpicker1,
            Button numberpickerbutton, LinearLayout numberpickerholder, TextView numberpickertext, Button save) {
        // localFieldCount is the number of observable fields the base ViewDataBinding tracks for
        // this layout.
        super(bindingComponent, root, localFieldCount);
        this.camera1 = camera1;
        this.camera2 = camera2;
        this.camera3 = camera3;
        this.camera4 = camera4;
        this.cameraSelector = cameraSelector;
        this.close = close;
        this.close2 = close2;
        this.numberpicker1 = numberpicker1;
        this.numberpickerbutton = numberpickerbutton;
        this.numberpickerholder = numberpickerholder;
        this.numberpickertext = numberpickertext;
        this.save = save;
    }

    public abstract void setPresenter(@Nullable ManualCameraConfigurationActivity presenter);
}
