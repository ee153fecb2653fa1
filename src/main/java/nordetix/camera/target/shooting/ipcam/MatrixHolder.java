package nordetix.camera.target.shooting.ipcam;

import android.graphics.Bitmap;
import android.graphics.Matrix;

/**
 * Process-wide holder for the display matrix and bitmap handed between screens, since neither
 * fits in an Intent. The getters return what was set last, or null.
 */
public class MatrixHolder {
    /**
     * Created eagerly, so getInstance never returns null.
     */
    private static final MatrixHolder instance = new MatrixHolder();

    private Matrix matrix;
    private Bitmap bitmap;

    public static MatrixHolder getInstance() {
        return instance;
    }

    public Matrix getMatrix() {
        return matrix;
    }

    public void setMatrix(Matrix matrix) {
        // Keeps the reference as given, so later changes to that Matrix show through getMatrix.
        this.matrix = matrix;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }
}
