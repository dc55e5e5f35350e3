package hu.gardaria.inf.openglviewer.render;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public class RenderUtil {

	/**
	 * Copies values into a direct buffer in native byte order, the form OpenGL's calls read,
	 * positioned at its first float.
	 */
	public static FloatBuffer toBuffer(float[] values) {
		ByteBuffer bb = ByteBuffer.allocateDirect(values.length * 4); // one float has 4 bytes
		bb.order(ByteOrder.nativeOrder());
		FloatBuffer fb = bb.asFloatBuffer();
		fb.put(values);
		((Buffer) fb).position(0);
		return fb;
	}
}
