package kz.meltarex.uspevayka;

import android.widget.AbsSpinner;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAbsSpinner;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import static org.robolectric.util.reflector.Reflector.reflector;

/**
 * Host setting for Robolectric (not a test; named in robolectric.properties): Robolectric's spinner
 * calls the item-selected listener on every setSelection, before the selection is made and even
 * for the entry already shown, where a device calls none. The sound tab's listener
 * (SoundFragment -> MelodyAdapter.updateType) sets the spinner to the shown entry again, which
 * then never ends. Here the selection is made first and the listener called only on a change.
 */
@Implements(AbsSpinner.class)
public class SpinnerSelectionShadow extends ShadowAbsSpinner {
    @RealObject
    private AbsSpinner mSpinner;

    @Implementation
    @Override
    protected void setSelection(int position) {
        // Compared before the direct call below, which changes the selected position.
        boolean changed = position != mSpinner.getSelectedItemPosition();
        // @Direct runs AbsSpinner's own setSelection without passing through this shadow, so the
        // call does not come back here.
        reflector(SpinnerReflector.class, mSpinner).setSelection(position);
        if (changed) {
            // Robolectric's handling, which calls the listener, runs only when the position
            // changed.
            super.setSelection(position);
        }
    }

    @ForType(AbsSpinner.class)
    interface SpinnerReflector {
        @Direct
        void setSelection(int position);
    }
}
