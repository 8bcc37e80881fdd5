/*
 * Plain stand-in for PyTorch Android's org.pytorch.IValue (its natives are Android-only, and the
 * model that the app runs, assets/best.torchscript, can't be had): a model's input or output value,
 * either a Tensor or a tuple of values.
 */
package org.pytorch;

public class IValue {

    private final Tensor tensor;
    private final IValue[] tuple;

    private IValue(Tensor tensor, IValue[] tuple) {
        this.tensor = tensor;
        this.tuple = tuple;
    }

    public static IValue from(Tensor tensor) {
        return new IValue(tensor, null);
    }

    public static IValue tupleFrom(IValue... values) {
        return new IValue(null, values.clone());
    }

    public boolean isTuple() {
        return tuple != null;
    }

    /** Throws IllegalStateException when this value is a tuple. */
    public Tensor toTensor() {
        if (tensor == null) throw new IllegalStateException("IValue is a tuple, not a Tensor");
        return tensor;
    }

    /** Throws IllegalStateException when this value is a Tensor. */
    public IValue[] toTuple() {
        if (tuple == null) throw new IllegalStateException("IValue is a Tensor, not a tuple");
        return tuple;
    }
}
