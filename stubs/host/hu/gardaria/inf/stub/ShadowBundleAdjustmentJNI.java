/*
 * Stand-in for libbundle (hu.gardaria.inf.nativelib.BundleAdjustmentJNI): only its static
 * initialiser, which loads OpenCV's natives instead of libbundle; callHybridBA is Java and the
 * native hybridBA is never called.
 */
package hu.gardaria.inf.stub;

import hu.gardaria.inf.nativelib.BundleAdjustmentJNI;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(BundleAdjustmentJNI.class)
public class ShadowBundleAdjustmentJNI {

	@Implementation
	protected static void __staticInitializer__() {
		nu.pattern.OpenCV.loadLocally();
	}
}
