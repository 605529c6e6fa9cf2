/*
 * Reads a barcode type and a manual-override flag from the ProtoQuestion's extra attributes when
 * the question is built, and turns them into scanner settings. The type decides whether the
 * question is 1D-only, and that one flag picks both the ZXing reader and the shape of the centred
 * crop rectangle for a camera image of a given size. getExtraAttributes writes both settings back
 * into the attribute map it returns. createAnswer pairs the question with a BarcodeAnswer.
 */
package com.garlelor.android.forms.data.questions;

import android.graphics.Rect;

import com.google.zxing.MultiFormatReader;
import com.google.zxing.Reader;
import com.google.zxing.oned.MultiFormatOneDReader;
import com.garlelor.android.forms.data.answers.AnswerListener;
import com.garlelor.android.forms.data.answers.BarcodeAnswer;
import com.garlelor.android.forms.data.expressions.DataModelNode;

import java.util.HashMap;

public class BarcodeQuestion extends Question {
    public static final String BARCODE_TYPE_ATTRIBUTE_NAME = "BarcodeType";
    public static final String BARCODE_OVERRIDABLE_ATTRIBUTE_NAME = "BarcodeManuallyOverridable";
    private static final String ONE_D_BARCODE_TYPE = "1D";
    private boolean isOneDOnly;
    private boolean isManuallyOverridable;
    private String barcodeType;

    BarcodeQuestion(ProtoQuestion protoQuestion) {
        super(protoQuestion);
        barcodeType = protoQuestion.getExtraAttribute(BARCODE_TYPE_ATTRIBUTE_NAME);
        // Only the text "1D" selects 1D mode, matched ignoring case and surrounding whitespace, so
        // " 1d " also qualifies. A null type, or any other value such as "2D", leaves the flag
        // false and the full multi-format reader in use.
        isOneDOnly = (barcodeType != null && ONE_D_BARCODE_TYPE.equalsIgnoreCase(barcodeType.trim()));
        String overridable = protoQuestion.getExtraAttribute(BARCODE_OVERRIDABLE_ATTRIBUTE_NAME);
        // Boolean.parseBoolean returns true only for "true" in any letter case, so a missing
        // attribute (null), "yes" or "1" all leave manual override off.
        isManuallyOverridable = Boolean.parseBoolean(overridable);
    }


    @Override
    public Type getType() {
        return Type.BARCODE;
    }


    @Override
    public BarcodeAnswer createAnswer(DataModelNode parent, AnswerListener answerListener) {
        return new BarcodeAnswer(this, parent, answerListener);
    }


    @Override
    public HashMap<String, String> getExtraAttributes() {
        // With no type and override off, the base result is returned untouched. Otherwise both
        // keys are written; a null type with override on stores a null value under the type key.
        if ((barcodeType == null || barcodeType.length() == 0) && !isManuallyOverridable)
            return super.getExtraAttributes();
        HashMap<String, String> attrs = getNonNullExtraAttributes();
        attrs.put(BARCODE_TYPE_ATTRIBUTE_NAME, barcodeType);
        attrs.put(BARCODE_OVERRIDABLE_ATTRIBUTE_NAME, Boolean.toString(isManuallyOverridable));
        return attrs;
    }


    public boolean isOneDOnly() {
        return isOneDOnly;
    }


    public boolean isManuallyOverridable() {
        return isManuallyOverridable;
    }


    public Reader barcodeReader() {
        // MultiFormatOneDReader is built with null hints and decodes only linear formats;
        // MultiFormatReader also decodes 2D formats.
        return isOneDOnly ? new MultiFormatOneDReader(null) : new MultiFormatReader();
    }


    public Rect imageFilterArea(int imgWidth, int imgHeight) {
        return isOneDOnly ? oneDImageFilterArea(imgWidth, imgHeight) : twoDImageFilterArea(imgWidth, imgHeight);
    }


    /**
     * Returns a wide centred band for linear codes, 80% of the width by 50% of the height. For
     * example, 1280x720 gives a height of 360, a width of 1024, left 128 and top 180, so Rect(128,
     * 180, 1152, 540).
     */
    private Rect oneDImageFilterArea(int imgWidth, int imgHeight) {
        int height = imgHeight / 2;
        int width = imgWidth * 4 / 5;
        int left = (imgWidth - width) / 2;
        int top = (imgHeight - height) / 2;
        return new Rect(left, top, left + width, top + height);
    }


    /**
     * Returns a centred square whose side is 90% of the shorter image side. For example, 1280x720
     * gives min 720, a side of 648, left 316 and top 36, so Rect(316, 36, 964, 684).
     */
    private Rect twoDImageFilterArea(int imgWidth, int imgHeight) {
        int squareSize = Math.min(imgWidth, imgHeight);
        squareSize = squareSize * 9 / 10;
        int left = (imgWidth - squareSize) / 2;
        int top = (imgHeight - squareSize) / 2;
        return new Rect(left, top, left + squareSize, top + squareSize);
    }
}
