/*
 * Stand-in for the maker's variant of the Jama matrix package: a dense matrix of doubles with only
 * the members this project calls. The served gov.nist.math:jama lacks ColumnBuild, Quaternion and
 * Vector3.
 */
package Jama;

public class Matrix {
    private final double[][] A;
    private final int m, n;

    public Matrix(int m, int n) {
        this.m = m;
        this.n = n;
        A = new double[m][n];
    }

    /**
     * Builds a matrix whose columns are the given arrays, which must be of one length.
     */
    public static Matrix ColumnBuild(double[]... columns) {
        int rows = columns.length == 0 ? 0 : columns[0].length;
        Matrix x = new Matrix(rows, columns.length);
        for (int j = 0; j < columns.length; j++) {
            if (columns[j].length != rows)
                throw new IllegalArgumentException("All columns must have the same length.");
            for (int i = 0; i < rows; i++)
                x.A[i][j] = columns[j][i];
        }
        return x;
    }

    public double[][] getArray() {
        return A;
    }

    public int getRowDimension() {
        return m;
    }

    public int getColumnDimension() {
        return n;
    }

    public double get(int i, int j) {
        return A[i][j];
    }

    public void set(int i, int j, double s) {
        A[i][j] = s;
    }
}
