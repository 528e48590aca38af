package com.valtetor;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.widget.AbsSpinner;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAbsSpinner;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * The host's part: as on a phone, setSelection(int) tells the listener after the next layout,
 * with the selected view, not at once with none (Robolectric's own shadow does that).
 */
@Implements(AbsSpinner.class)
public class SpinnerShadow extends ShadowAbsSpinner {
	/**
	 * This is the spinner the shadow is attached to.
	 */
	@RealObject
	private AbsSpinner real;

	@Implementation
	@Override
	protected void setSelection(int position) {
		// @Direct runs AbsSpinner's own setSelection instead of ShadowAbsSpinner's. The listener
		// is then told after layout, with a view.
		reflector(SpinnerReflector.class, real).setSelection(position);
	}

	@ForType(AbsSpinner.class)
	interface SpinnerReflector {
		@Direct
		void setSelection(int position);
	}
}
