package com.garlelor.android.forms.data.answers;

import com.google.zxing.Result;

/**
 * Listener for decoding barcodes.
 */
public interface BarcodeDecoderListener {

    /**
     * The BarcodeDecoder has successfully decoded a barcode.
     */
    void decodeSuccessful(Result result);

}
