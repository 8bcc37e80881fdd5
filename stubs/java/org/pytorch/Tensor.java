/*
 * Plain stand-in for PyTorch Android's org.pytorch.Tensor (its natives are Android-only, and the
 * model that the app runs, assets/best.torchscript, can't be had): a float tensor held in Java, its
 * values in row-major order with its shape. TensorImageUtils makes the input tensors and Module's
 * stand-in model the output ones.
 */
package org.pytorch;

public class Tensor {

    private final float[] data;
    private final long[] shape;

    private Tensor(float[] data, long[] shape) {
        this.data = data;
        this.shape = shape;
    }

    /** A tensor over data (not copied), e.g. shape {1, 3, 640, 640}; the sizes must multiply to data.length. */
    public static Tensor fromBlob(float[] data, long[] shape) {
        long n = 1;
        for (long s : shape) n *= s;
        if (n != data.length) {
            throw new IllegalArgumentException("shape holds " + n + " values, data " + data.length);
        }
        return new Tensor(data, shape.clone());
    }

    public long[] shape() {
        return shape.clone();
    }

    public float[] getDataAsFloatArray() {
        return data;
    }
}
