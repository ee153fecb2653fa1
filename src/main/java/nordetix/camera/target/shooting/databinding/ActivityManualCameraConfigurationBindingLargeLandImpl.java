/*
 * Connects the large-screen landscape layout's views to a ManualCameraConfigurationActivity
 * presenter. The constructor takes the twelve mapped views from the inflated root, passes them to
 * the superclass, and creates six click listeners, each carrying a numeric source id. A dirty-bit
 * mask records pending work: invalidateAll and setPresenter set bits and ask for a rebind, and
 * executeBindings later reads and clears the mask under the object lock, attaching the listeners
 * when bit 2 is set. Clicks come back through _internalCallbackOnClick, which turns each source id
 * into a presenter call.
 */
package nordetix.camera.target.shooting.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.databinding.generated.callback.OnClickListener;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import nordetix.camera.target.shooting.BR;
import nordetix.camera.target.shooting.ManualCameraConfigurationActivity;
import nordetix.camera.target.shooting.R;

/**
 * View binding for the large-screen landscape layout of the Manual Camera
 * Configuration screen.
 */
public class ActivityManualCameraConfigurationBindingLargeLandImpl extends ActivityManualCameraConfigurationBinding implements OnClickListener.Listener {

    /**
     * The number in each callback's name differs from the source id it carries; for example,
     * mCallback15 carries id 3 and is attached to camera2.
     */
    @Nullable
    private final android.view.View.OnClickListener mCallback15;
    @Nullable
    private final android.view.View.OnClickListener mCallback16;
    @Nullable
    private final android.view.View.OnClickListener mCallback13;
    @Nullable
    private final android.view.View.OnClickListener mCallback14;
    @Nullable
    private final android.view.View.OnClickListener mCallback17;
    @Nullable
    private final android.view.View.OnClickListener mCallback18;

    // Sparse views: camera_selector (7), numberpickerholder (8),
    // numberpickertext (9), numberpicker1 (10), numberpickerbutton (11)
    @Nullable
    private static final SparseIntArray sViewsWithIds = new SparseIntArray();

    static {
        // Each entry gives the slot in the bindings array for the view with that id, so these five
        // views fill slots 7 to 11. Slots 0 to 6 hold the views whose tags the constructor clears.
        sViewsWithIds.put(R.id.camera_selector, 7);
        sViewsWithIds.put(R.id.numberpickerholder, 8);
        sViewsWithIds.put(R.id.numberpickertext, 9);
        sViewsWithIds.put(R.id.numberpicker1, 10);
        sViewsWithIds.put(R.id.numberpickerbutton, 11);
    }

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    /**
     * Starting at -1 sets every bit, so hasPendingBindings reports work before the constructor's
     * invalidateAll narrows the mask to 2.
     */
    private long mDirtyFlags = -1L;
    @NonNull
    private final ConstraintLayout mboundView0;

    public ActivityManualCameraConfigurationBindingLargeLandImpl(
            @Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        // The 12 is the length of the bindings array, covering slots 0 through 11.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 12, sIncludes, sViewsWithIds));
    }

    private ActivityManualCameraConfigurationBindingLargeLandImpl(
            DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The argument after camera_selector is null because this layout has no such view, so that
        // superclass field stays null for this configuration.
        super(bindingComponent, root, 0,
                (TextView) bindings[2],   // camera1
                (TextView) bindings[3],   // camera2
                (TextView) bindings[4],   // camera3
                (TextView) bindings[5],   // camera4
                (LinearLayout) bindings[7],   // camera_selector
                null,            // not present in this layout
                (ImageButton) bindings[1],   // close2
                (NumberPicker) bindings[10],  // numberpicker1
                (Button) bindings[11],  // numberpickerbutton
                (LinearLayout) bindings[8],   // numberpickerholder
                (TextView) bindings[9],   // numberpickertext
                (Button) bindings[6]);   // save
        this.camera1.setTag(null);
        this.camera2.setTag(null);
        this.camera3.setTag(null);
        this.camera4.setTag(null);
        this.close2.setTag(null);
        this.mboundView0 = (ConstraintLayout) bindings[0];
        this.mboundView0.setTag(null);
        this.save.setTag(null);
        setRootTag(root);
        // Click listeners are bound to dispatch to the implementation.
        mCallback15 = new OnClickListener(this, 3);
        mCallback16 = new OnClickListener(this, 4);
        mCallback13 = new OnClickListener(this, 1);
        mCallback14 = new OnClickListener(this, 2);
        mCallback17 = new OnClickListener(this, 5);
        mCallback18 = new OnClickListener(this, 6);
        // This runs last so the first binding pass sees bit 2 and attaches the listeners that were
        // just created.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            // This assigns 2 rather than OR-ing it in, which clears bit 1. That has no effect,
            // because executeBindings only tests bit 2.
            mDirtyFlags = 2;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            // Any set bit counts as pending, including bit 1 from setPresenter, even though
            // executeBindings acts only on bit 2.
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable) {
        boolean variableSet = true;
        // Only the presenter variable is accepted. Any other id returns false and changes nothing.
        if (BR.presenter == variableId) {
            setPresenter((ManualCameraConfigurationActivity) variable);
        } else {
            variableSet = false;
        }
        return variableSet;
    }

    @Override
    public void setPresenter(@Nullable ManualCameraConfigurationActivity Presenter) {
        this.mPresenter = Presenter;
        synchronized (this) {
            // Bit 1 marks a presenter change. The listeners read mPresenter when a click happens,
            // so a new presenter takes effect without reattaching them.
            mDirtyFlags |= 1L;
        }
        notifyPropertyChanged(BR.presenter);
        super.requestRebind();
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized (this) {
            // Copying and clearing the mask under the lock means a setter running during binding
            // sets fresh bits for the next pass instead of having them lost.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        ManualCameraConfigurationActivity presenter = mPresenter;
        // Bit 2 comes only from invalidateAll or the initial -1, so listeners are reattached once
        // per full invalidation.
        if ((dirtyFlags & 2) != 0) {
            this.camera1.setOnClickListener(mCallback14);
            this.camera2.setOnClickListener(mCallback15);
            this.camera3.setOnClickListener(mCallback16);
            this.camera4.setOnClickListener(mCallback17);
            this.close2.setOnClickListener(mCallback13);
            this.save.setOnClickListener(mCallback18);
        }
    }

    // Listener stub implementations
    @Override
    public final void _internalCallbackOnClick(int sourceId, View callbackArg_0) {
        // Id 1 (close2) cancels, ids 2 to 5 (camera1 to camera4) pick camera indexes 0 to 3, and
        // id 6 (save) saves. For example, tapping camera3 fires mCallback16 with id 4, which calls
        // setupCameraPicker(2).
        switch (sourceId) {
            case 1: {
                // The ternary always reduces to the null check, so the click is ignored while no
                // presenter is set.
                boolean presenterJavaLangObjectNull = (false) ? false : ((mPresenter) != (null));
                if (presenterJavaLangObjectNull) {
                    mPresenter.onCancel();
                }
                break;
            }
            case 2: {
                boolean presenterJavaLangObjectNull = (false) ? false : ((mPresenter) != (null));
                if (presenterJavaLangObjectNull) {
                    mPresenter.setupCameraPicker(0);
                }
                break;
            }
            case 3: {
                boolean presenterJavaLangObjectNull = (false) ? false : ((mPresenter) != (null));
                if (presenterJavaLangObjectNull) {
                    mPresenter.setupCameraPicker(1);
                }
                break;
            }
            case 4: {
                boolean presenterJavaLangObjectNull = (false) ? false : ((mPresenter) != (null));
                if (presenterJavaLangObjectNull) {
                    mPresenter.setupCameraPicker(2);
                }
                break;
            }
            case 5: {
                boolean presenterJavaLangObjectNull = (false) ? false : ((mPresenter) != (null));
                if (presenterJavaLangObjectNull) {
                    mPresenter.setupCameraPicker(3);
                }
                break;
            }
            case 6: {
                boolean presenterJavaLangObjectNull = (false) ? false : ((mPresenter) != (null));
                if (presenterJavaLangObjectNull) {
                    mPresenter.onSave();
                }
                break;
            }
        }
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // This always returns false because the layout binds no observable fields; the superclass
        // was given a local field count of 0.
        return false;
    }
}
