/*
 * Smooths float readings, some of them angles in degrees. append and avg average a ten-slot ring
 * buffer, while every other mode reads and writes the single field old, so modes mixed on one
 * instance share state. append2 and append3 return their input and leave the smoothed value in
 * old.
 */
package hu.gardaria.inf.library.sensor;

public class Filter {

	static final int AVERAGE_BUFFER = 10;
	static final float ALPHA = 0.15f;
	static final float ALPHA4 = 0.1f;
	/**
	 * Starts as zeros, and avg always divides by 10, so a first append(5) returns 0.5.
	 */
	float[] m_arr = new float[AVERAGE_BUFFER];
	int m_idx = 0;
	float smooth = 0.5f;
	float th = 30f;
	float old = 0;

	public float append(float val) {
		m_arr[m_idx] = val;
		m_idx++;
		if (m_idx == AVERAGE_BUFFER)
			m_idx = 0;
		return avg();
	}

	public float avg() {
		float sum = 0;
		for(float x : m_arr){
			sum += x;
		}
		return sum / AVERAGE_BUFFER;
	}

	public float append2(float val) {

		// Snaps to val on jumps over th = 30, and otherwise moves halfway, wrapping across 0/360.
		// Example: old = 350, val = 10 gives (350 + 10 + 360) % 360 = 0.
		if (Math.abs(val - old) < 180) {
			if (old == 0) {
				old = val;
			} else if (Math.abs(val - old) > th) {
				old = val;
			} else {
				old = old + smooth * (val - old);
			}
		} else {
			if ((360 - Math.abs(val - old)) > th) {
				old = val;
			} else {
				if (old > val) {
					old = (old + smooth * ((360 + val - old) % 360) + 360) % 360;
				} else {
					old = (old - smooth * ((360 - val + old) % 360) + 360) % 360;
				}
			}
		}
		return val;
	}

	public float avg2() {
		return old;
	}

	public float append3(float val) {

		if (old == 0) {
			old = val;
		} else {
			old = old + ALPHA * (val - old);
		}
		return val;
	}

	public float avg3() {
		return old;
	}

	public float append4(float x) {
		float diff = x - old;

		// Wraps diff into [-180, 180). Example: old = 170, x = -170 gives diff 20 and old 172.
		while (diff >= 180)
			diff -= 360;
		while (diff < -180)
			diff += 360;

		old += ALPHA4 * diff;

		while (old >= 180)
			old -= 360;
		while (old < -180)
			old += 360;

		return old;
	}

	public float append4p(float x) {
		float diff = x - old;

		while (diff >= 90)
			diff -= 180;
		while (diff < -90)
			diff += 180;

		old += ALPHA4 * diff;

		while (old >= 90)
			old -= 180;
		while (old < -90)
			old += 180;

		return old;
	}

	public float avg4() {
		return old;
	}
}
