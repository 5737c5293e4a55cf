package com.valvirel.android.opengles;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Helpers for handing data to OpenGL ES.
 */
public class OpenGLUtils {

  /**
   * Returns a direct buffer in native byte order holding the given values, positioned at 0, as
   * glVertexPointer and glTexCoordPointer need.
   */
  public static FloatBuffer allocateFloatBuffer(float... values) {
    FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4)
        .order(ByteOrder.nativeOrder()).asFloatBuffer();
    buffer.put(values);
    buffer.position(0);
    return buffer;
  }
}
