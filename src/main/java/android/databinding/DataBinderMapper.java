package android.databinding;

import android.view.View;

import nordetix.camera.target.shooting.BR;
import nordetix.camera.target.shooting.R;
import nordetix.camera.target.shooting.databinding.ActivityManualCameraConfigurationBindingLargeLandImpl;

/**
 * What the data-binding compiler would generate: DataBindingUtil looks the binding of a layout up
 * here. Both configurations of the manual camera configuration screen hold the same views, so
 * both bind through the one Impl.
 */
class DataBinderMapper {
    final static int TARGET_MIN_SDK = 21;

    /**
     * Returns the binding for a layout whose root is one view. The root's tag names the layout
     * configuration it was inflated from, and either known tag binds through the same Impl. Any
     * other layout id gives null.
     */
    public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View view, int layoutId) {
        if (layoutId == R.layout.activity_manual_camera_configuration) {
            Object tag = view.getTag();
            if ("layout-large-land/activity_manual_camera_configuration_0".equals(tag)
                    || "layout/activity_manual_camera_configuration_0".equals(tag)) {
                return new ActivityManualCameraConfigurationBindingLargeLandImpl(bindingComponent, view);
            }
            // A view of this layout whose tag matches neither configuration is refused instead of
            // bound.
            throw new IllegalArgumentException("The tag for activity_manual_camera_configuration is invalid. Received: " + tag);
        }
        return null;
    }

    /**
     * Nothing is bound for several root views; this always returns null.
     */
    ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View[] views, int layoutId) {
        return null;
    }

    /**
     * Maps either configuration's root tag back to the layout id. An unknown tag gives 0.
     */
    int getLayoutId(String tag) {
        if ("layout/activity_manual_camera_configuration_0".equals(tag)
                || "layout-large-land/activity_manual_camera_configuration_0".equals(tag)) {
            return R.layout.activity_manual_camera_configuration;
        }
        return 0;
    }

    String convertBrIdToString(int id) {
        // Names of the binding variables by BR id. Any other id gives null.
        return id == BR.presenter ? "presenter" : id == BR._all ? "_all" : null;
    }
}
