// Stand-in for the Radaee PDF SDK's Matrix (com.radaee.pdf is a vendor SDK no registry serves):
// maps page coordinates to bitmap ones as x * scalex + x0, y * scaley + y0.
package com.radaee.pdf;

public class Matrix {
    final android.graphics.Matrix matrix = new android.graphics.Matrix();

    public Matrix(float scalex, float scaley, float x0, float y0) {
        matrix.setValues(new float[] {scalex, 0, x0, 0, scaley, y0, 0, 0, 1});
    }
}
