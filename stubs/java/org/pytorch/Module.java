/*
 * Plain stand-in for PyTorch Android's org.pytorch.Module (its natives are Android-only, and the
 * document detector that the app loads, assets/best.torchscript, a YOLO segmentation model, can't
 * be had). load() gives a module without weights; forward() answers a [1, 3, H, W] image tensor the
 * way the detector does when it finds no document: the tuple (proposals [1, 37, anchors], mask
 * prototypes [1, 32, H/4, W/4]) with every score 0, anchors being (H/8 x W/8) + (H/16 x W/16) +
 * (H/32 x W/32), 8400 for 640 x 640. The callers then take their no-detection path: the whole
 * frame is the page, and the OpenCV corner refinement and manual cropping work on it as usual.
 */
package org.pytorch;

public class Module {

    private static final int FEATURES = 37;   // 4 box values, 1 score, 32 mask coefficients
    private static final int MASKS = 32;

    private Module() {
    }

    /** The file at modelPath is not read: this stand-in has no weights to take from it. */
    public static Module load(String modelPath) {
        return new Module();
    }

    public IValue forward(IValue... inputs) {
        long[] shape = inputs[0].toTensor().shape();
        int h = (int) shape[2], w = (int) shape[3];
        int anchors = (h / 8) * (w / 8) + (h / 16) * (w / 16) + (h / 32) * (w / 32);
        Tensor proposals = Tensor.fromBlob(new float[FEATURES * anchors], new long[]{1, FEATURES, anchors});
        Tensor protos = Tensor.fromBlob(new float[MASKS * (h / 4) * (w / 4)], new long[]{1, MASKS, h / 4, w / 4});
        return IValue.tupleFrom(IValue.from(proposals), IValue.from(protos));
    }
}
