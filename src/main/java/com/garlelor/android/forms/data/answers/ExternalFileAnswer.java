/*
 * Keeps an answer such as an image as one file in the app's internal storage, which the answer
 * field points to. Each setAnswer variant first calls createAnswerFile to aim answer at a new,
 * uniquely named path, then copies or compresses data into it. On an I/O failure the field is
 * reset to null and the exception is rethrown, and only success fires answerChanged. The savable
 * form is the file's absolute path, which parseAnswer(String) reads back, while saveAnswer embeds
 * the file's bytes as base64 in the XML. Subclasses supply the file extension and the byte-array
 * parser.
 */
package com.garlelor.android.forms.data.answers;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.net.Uri;

import com.garlelor.android.forms.FormsLog;
import com.garlelor.android.forms.Utils;
import com.garlelor.android.forms.data.FormException;
import com.garlelor.android.forms.data.XmlWriter;
import com.garlelor.android.forms.data.expressions.DataModelNode;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.util.Collection;
import java.util.UUID;

/**
 * Base class for all answers whose data is saved to an external 'answer' file
 *
 */
public abstract class ExternalFileAnswer extends Answer {
    /** prefix for all answer file pathnames */
    public static final String ANSWER_FILE_PREFIX = "FileAnswer-";

    /** file (image, audio, etc) answer, when present */
    private File answer;

    /**
     * super class constructor
     * @param parent parent data model node
     * @param listener listener for changes to the answer
     */
    public ExternalFileAnswer(DataModelNode parent, AnswerListener listener) {
        super(parent, listener);
    }

    /**
     * deletes all answer files in the application's internal storage area
     * @param context Android Context
     */
    public static void deleteAllAnswerFiles(Context context) {
        // Every name createAnswerFile builds starts with ANSWER_FILE_PREFIX, so this prefix
        // matches the answer files of all instances, not just this one.
        Utils.deleteAllAppFilesWithPrefix(context, ANSWER_FILE_PREFIX);
    }

    /**
     * @param source source of copy, remains intact
     * @param destination destination of copy, overwritten
     */
    private static void copy(FileDescriptor source, File destination) throws IOException {
        // Wrapping the descriptor in a stream lets it share the stream copy below, and the finally
        // closes that stream even when the copy throws.
        FileInputStream fis = new FileInputStream(source);
        try {
            copy(fis, destination);
        }
        finally {
            fis.close();
        }
    }

    /**
     * @param source source of copy, remains intact
     * @param destination destination of copy, overwritten
     */
    private static void copy(File source, File destination) throws IOException {
        FileInputStream fis = new FileInputStream(source);
        try {
            copy(fis, destination);
        }
        finally {
            fis.close();
        }
    }

    /**
     * @param fis source of copy, remains intact
     * @param destination destination of copy, overwritten
     */
    private static void copy(FileInputStream fis, File destination) throws IOException {
        // Opening the output stream truncates an existing destination, so afterwards it holds only
        // the source bytes.
        FileOutputStream fos = new FileOutputStream(destination);
        try {
            // The buffer holds 10240 bytes and read returns -1 at end of stream, and only the
            // first len bytes of each chunk are written; a 23480-byte source gives two full chunks
            // and then a final write of exactly 3000 bytes.
            byte[] data = new byte[10240];
            for (int len = fis.read(data); len != -1; len = fis.read(data)) {
                fos.write(data, 0, len);
            }
        }
        finally {
            fos.close();
        }
    }

    @Override
    public boolean hasAnswer() {
        // Both checks are needed, because a file removed from storage while the field still refers
        // to it must count as no answer.
        return (answer != null) && answer.exists();
    }

    @Override
    public void clearAnswer() {
        // answerChanged fires only when something was actually removed; a null field or a missing
        // file leaves everything unchanged.
        if (hasAnswer()) {
            answer.delete();
            answer = null;
            answerChanged();
        }
    }

    @Override
    public void discardFiles() {
        // Unlike clearAnswer, this drops the reference even when the file is already gone, and it
        // never calls answerChanged.
        if (answer != null) {
            if (answer.exists()) {
                FormsLog.logInfo("ExternalFileAnswer", "discarding answer file "
                        + answer.getAbsolutePath());
                // A failed delete is only logged, and the field is still nulled below.
                if (!answer.delete()) {
                    FormsLog.logErrorLocally("ExternalFileAnswer", "discardFiles", "delete failed");
                }
            }
            answer = null;
        }
    }

    /**
     * copies current answer to specified destination file, overwriting its contents
     * @param destination destination file, existing data will be overwritten
     */
    public void copyAnswer(File destination) throws IOException {
        // A null destination does nothing at all.
        if (destination != null) {
            if (!hasAnswer()) {
                // With no answer, an existing destination is emptied to zero bytes by opening and
                // closing an output stream, so it never keeps stale data; a missing destination is
                // not created.
                if (destination.exists()) {
                    FileOutputStream fos = new FileOutputStream(destination);
                    fos.close();
                }
            } else {
                copy(answer, destination);
            }
        }
    }

    @Override
    public String getSavableAnswer() {
        // The absolute path is what parseAnswer(String) later turns back into the answer file.
        return hasAnswer() ? answer.getAbsolutePath() : null;
    }

    /**
     * sets the answer to the given data
     * @param context Android context
     * @param data bytes containing the new answer data
     */
    public abstract void parseAnswer(Context context, byte[] data) throws FormException, IOException;

    /**
     * @return preferred file extension for answer file
     */
    protected abstract String getFileExtension();

    /**
     * sets the answer to the given bitmap
     * @param context Android context
     * @param data bitmap containing new answer
     * @param fmt format to save in
     * @param quality the quality to save the bitmap at
     * @param exifOrientation desired EXIF orientation of saved image; 0 = no change desired
     */
    public void setAnswer(Context context, Bitmap data, Bitmap.CompressFormat fmt, int quality,
            int exifOrientation) throws IOException {
        // A null bitmap goes through the File overload with null, which deletes any current file
        // and fires answerChanged only if there was one.
        if (data == null) {
            setAnswer(context, (File)null);
        } else {
            // answer already points at the new, still unwritten path, which is why the catch below
            // must reset it.
            createAnswerFile(context);
            try {
                FileOutputStream fos = new FileOutputStream(answer);
                try {
                    data.compress(fmt, quality, fos);
                }
                finally {
                    fos.close();
                }
            } catch (IOException e) {
                FormsLog.logError(context, "ExternalFileAnswer", "setAnswer(Bitmap)", e);
                // Resetting the field keeps hasAnswer from reporting a partly written file as the
                // answer.
                answer = null;
                throw e;
            }
            // Orientation is written only after the stream is closed, because ExifInterface edits
            // the file on disk; its failures are logged and not thrown.
            setAnswerOrientation(exifOrientation);
            answerChanged();
        }
    }

    /**
     * sets the answer to the contents of the given file
     * @param context Android context
     * @param file file containing the new answer data
     */
    public void setAnswer(Context context, File file) throws IOException {
        // A source file that does not exist is treated like null, so the current answer is
        // dropped.
        if ((file != null) && file.exists()) {
            createAnswerFile(context);
            try {
                copy(file, answer);
            } catch (IOException e) {
                FormsLog.logError(context, "ExternalFileAnswer", "setAnswer(File)", e);
                answer = null;
                throw e;
            }
        } else if (!hasAnswer()) {
            return;
        } else {
            answer.delete();
            answer = null;
        }
        // Reached after a successful copy or after the old file was deleted.
        answerChanged();
    }

    /**
     * set the answer to the data at the specified URI
     * @param context Android context
     * @param uri specification of source of answer, opened through the content resolver
     */
    public void setAnswer(Context context, Uri uri) throws IOException {
        // A null uri goes through the File overload, which acts as clearing.
        if (uri != null) {
            createAnswerFile(context);
            AssetFileDescriptor assets = context.getContentResolver().
                    openAssetFileDescriptor(uri, "r");
            try {
                // The inner finally closes the asset descriptor whether or not the copy succeeds,
                // and the outer catch then resets answer.
                try {
                    copy(assets.getFileDescriptor(), answer);
                } finally {
                    assets.close();
                }
            } catch (IOException e) {
                FormsLog.logError(context, "ExternalFileAnswer", "setAnswer(Uri)", e);
                answer = null;
                throw e;
            }
            answerChanged();
        } else {
            setAnswer(context, (File)null);
        }
    }

    /**
     * prepopulates an answer from serialized storage
     * @param savedAnswer serialized form of the answer as previously exported by
     * {@link #getSavableAnswer()}
     */
    @Override
    public void parseAnswer(String savedAnswer) throws ParseException {
        if (savedAnswer != null) {
            // Surrounding whitespace is ignored, so a blank saved value clears the answer.
            savedAnswer = savedAnswer.trim();
        }
        if ((savedAnswer == null) || (savedAnswer.length() == 0)) {
            clearAnswer();
        } else {
            File file = new File(savedAnswer);
            // A path whose file no longer exists clears the answer rather than keeping a reference
            // to a missing file.
            if (!file.exists()) {
                clearAnswer();
            } else {
                // The saved file is adopted in place with no copy, so it becomes the answer file
                // itself.
                answer = file;
                answerChanged();
            }
        }
    }

    /**
     * sets and validates initial answer to question
     * @param context Android context
     * @param initialAnswer String representation of initial answer, format varies by
     * question type and possibly locale
     */
    @Override
    public void parseInitialAnswer(Context context, String initialAnswer) throws ParseException {
        // Unlike parseAnswer, this copies the named file into a new answer file, so the source
        // stays as it is; a missing source clears the answer.
        if (initialAnswer != null) {
            initialAnswer = initialAnswer.trim();
        }
        if ((initialAnswer == null) || (initialAnswer.length() == 0)) {
            clearAnswer();
        } else {
            boolean rc;
            try {
                setAnswer(context, new File(initialAnswer));
                rc = true;
            } catch (IOException e) {
                FormsLog.logErrorLocally("ExternalFileAnswer", "parseInitialAnswer", e);
                rc = false;
            }
            // An IOException from the copy is logged locally and turned into a ParseException with
            // error offset 1.
            if (!rc) {
                throw new ParseException(
                        "ExternalFileAnswer.parseInitialAnswer failed to set initial answer", 1);
            }
        }
    }

    /**
     * With no answer an empty element is written; otherwise the whole file is written as base64
     * under the question identifier, with getAttributes.
     */
    @Override
    public void saveAnswer(XmlWriter writer) throws IOException {
        // extract the answer file as a blob
        String identifier = getQuestion().getIdentifier();

        // write the data
        if (!hasAnswer()) {
            writer.writeEmptyElement(identifier);
        } else {
            // The whole file is read into one array sized by its length, and a single read must
            // fill it, otherwise the save fails with an IOException instead of writing a shortened
            // blob.
            byte[] data = new byte[(int) answer.length()];
            FileInputStream fis = new FileInputStream(answer);
            try {
                if (fis.read(data) != data.length) {
                    throw new IOException("Failed to read file data for question " + identifier);
                }
            } finally {
                fis.close();
            }
            writer.writeBase64Element(identifier, getAttributes(), data);
        }
    }

    /**
     * The source's file is copied into a new file for this answer, so the two answers never share
     * a file; on failure the answer is cleared and super.clone is skipped.
     */
    @Override
    public void clone(Answer source, Context context) {
        try {
            setAnswer(context, ((ExternalFileAnswer) source).answer);
            super.clone(source, context);
        } catch (IOException e) {
            clearAnswer();
        }
    }

    @Override
    public void addFilePaths(Collection<String> paths) {
        // Only a file that actually exists is reported.
        if (hasAnswer()) {
            paths.add(answer.getAbsolutePath());
        }
    }

    /**
     * creates a new answer file in application internal storage
     * @param context Android context
     */
    private void createAnswerFile(Context context) {
        // A random UUID makes the name unique, for example FileAnswer-<uuid>.jpg, and
        // getFileStreamPath places it in the app's private files directory; no file is created
        // here.
        String pathname = ANSWER_FILE_PREFIX + UUID.randomUUID().toString() + "."
                + getFileExtension();
        answer = context.getFileStreamPath(pathname);
    }

    /**
     * Sets orientation ID of the image file pointed to by this answer.
     * @param exifOrientation desired EXIF orientation of saved image; 0 = no change desired
     *  (e.g. {@link android.media.ExifInterface#ORIENTATION_NORMAL}).
     */
    private void setAnswerOrientation(int exifOrientation) {
        // Zero means leave the orientation alone, and an exception of any type is only logged
        // locally.
        if (exifOrientation != 0) {
            try {
                ExifInterface exif = new ExifInterface(answer.getAbsolutePath());
                exif.setAttribute(ExifInterface.TAG_ORIENTATION, Integer.toString(exifOrientation));
                exif.saveAttributes();
            } catch (Exception e) {
                String message = "Failed to set EXIF orientation of image file: "
                        + e.getClass().getName() + " - " + e.getMessage();
                FormsLog.logErrorLocally(getClass().getName(), "setAnswerOrientation", message);
            }
        }
    }
}
