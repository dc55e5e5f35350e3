/*
 * One step of exponential smoothing. The array form moves each output entry 15% toward its input,
 * in place, and returns that same array. The scalar form instead keeps 15% of output and 85% of
 * input.
 */
package hu.gardaria.inf.library.sensor;

public class LowPassFilter {

	private static final float ALPHA = 0.15f;

	private LowPassFilter() {
	}

	public static float[] filter(float[] input, float[] output) {
		if (input == null || output == null)
			throw new NullPointerException(
					"Input and prev float arrays must be non-NULL!");
		if (input.length != output.length)
			throw new IllegalArgumentException(
					"Input and prev must be the same length!");
		for (int i = 0; i < input.length; i++) {
			output[i] = output[i] + ALPHA * (input[i] - output[i]);
		}
		return output;
	}

	public static float filter(float input, float output) {
		return output*ALPHA + (1-ALPHA) * input;
	}
}
