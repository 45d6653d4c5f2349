// Stand-in for ML Kit: barcode scanning by ZXing core, every code in the image with its box.
package com.google.mlkit.vision.barcode;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.common.InputImage;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.multi.GenericMultipleBarcodeReader;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class BarcodeScanner implements AutoCloseable {
    BarcodeScanner() {}

    public Task<List<Barcode>> process(InputImage image) {
        Bitmap bitmap = image.bitmap;
        int width = bitmap.getWidth(), height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        BinaryBitmap binary = new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(width, height, pixels)));
        List<Barcode> out = new ArrayList<>();
        try {
            for (Result result : new GenericMultipleBarcodeReader(new MultiFormatReader())
                    .decodeMultiple(binary, Map.of(DecodeHintType.TRY_HARDER, Boolean.TRUE))) {
                // The box spans only ZXing's result points, for QR codes the finder-pattern
                // centres, so it falls inside the outline ML Kit reports.
                Rect box = null;
                for (ResultPoint point : result.getResultPoints()) {
                    int x = Math.round(point.getX()), y = Math.round(point.getY());
                    if (box == null) box = new Rect(x, y, x, y);
                    else box.union(x, y);
                }
                out.add(new Barcode(result.getText(), box));
            }
        } catch (NotFoundException none) {
            // No code in the image.
        }
        // Already complete on return, unlike ML Kit's background work.
        return Tasks.forResult(out);
    }

    @Override public void close() {}
}
