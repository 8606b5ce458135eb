// Replacement for ZBar's ImageScanner (com.yanzhenjie.zbar), whose served package holds only Android
// native libraries: decodes the Y800 plane of an Image with ZXing.
package com.yanzhenjie.zbar;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;

import java.util.Collections;

public class ImageScanner {
    private SymbolSet results = new SymbolSet();

    /** Returns how many symbols were found; they are then in getResults(). */
    public int scanImage(Image image) {
        results = new SymbolSet();
        if (!"Y800".equals(image.format) || image.data == null || image.data.length < image.width * image.height) {
            return 0;
        }
        // ZXing decodes one code per image, so the count is only 0 or 1, while ZBar can report
        // several symbols.
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(image.data, image.width, image.height,
                0, 0, image.width, image.height, false);
        try {
            // TRY_HARDER makes ZXing search the whole frame more slowly.
            String text = new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(source)),
                    Collections.singletonMap(DecodeHintType.TRY_HARDER, Boolean.TRUE)).getText();
            results.add(new Symbol(text));
        } catch (ReaderException e) {
            return 0;
        }
        return results.size();
    }

    public SymbolSet getResults() {
        return results;
    }
}
