/*
 * Callback interface that receives matrix values as a float array.
 */
package com.valvirel.android.kage;

public interface TransformListener {
    
    void onMatrixChanged(float[] matrix);

}
