package com.garlelor.android.forms.data;

import android.util.Base64;
import android.util.Base64OutputStream;

import com.garlelor.android.forms.Utils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.HashMap;
import java.util.Stack;

/**
 * Write large amounts of xml without holding it into memory at the same time.
 * This class will output the xml directly to a file with the minimum amount of escaping.
 */
public final class XmlWriter {

    /** The underlying output stream for the writer. */
    private OutputStream outputStream;
    /** The writer for outputting xml. */
    private Writer writer;
    /** Elements which have been opened and not closed. */
    private Stack<String> openElements = new Stack<String>();

    /** Constructs an xml writer to a file.  If the file exists it is overwritten. */
    public XmlWriter(File file) throws IOException {
        Utils.assertTrue(file != null);
        outputStream = new BufferedOutputStream(new FileOutputStream(file));
        // No charset is given, so the platform default encoding is used, and no XML declaration is
        // written.
        writer = new OutputStreamWriter(outputStream);
    }

    /** Closes the output stream and flushes the contents of the writer. */
    public void close() throws IOException {
        if (writer != null) {
            // Closing the writer also closes the buffered stream and the file. Later writes fail
            // in checkWritable.
            writer.close();
            outputStream = null;
            writer = null;
        }
    }

    /** Opens a start element for the given name with no attributes. */
    public void startElement(String name) throws IOException {
        startElement(name, null);
    }

    /** Opens a start element for the given name and attributes. */
    public void startElement(String name, HashMap<String, String> attributes) throws IOException {
        checkWritable();
        validateElementName(name);
        writer.append('<').append(name);
        if (attributes != null && attributes.size() > 0) {
            for (String key : attributes.keySet()) {
                String value = attributes.get(key);
                validateAttribute(key, value);
                writer.append(' ').append(key).append("=\"").append(escape(value)).append('"');
            }
        }
        writer.append('>');
        openElements.push(name);
    }

    /** Closes the last opened element. */
    public void endElement() throws IOException {
        checkWritable();
        // The stack gives the name of the innermost open element. With none open, pop throws
        // EmptyStackException.
        String name = openElements.pop();
        writer.append("</").append(name).append('>');
    }

    /** Opens, writes the content string and closes the element with the given name. */
    public void writeElement(String name, HashMap<String, String> attributes, String content)
            throws IOException {
        validateElementContent(content);
        startElement(name, attributes);
        if (content != null) {
            writer.append(escape(content));
        }
        endElement();
    }

    /** Opens, writes the content base64 encoded and closes the element with the given name. */
    public void writeBase64Element(String name, HashMap<String, String> attributes, byte[] content)
            throws IOException {
        startElement(name, attributes);
        if (content != null && content.length > 0) {
            // The OutputStreamWriter buffers characters. Flushing puts the start tag on the stream
            // before the encoder writes to that same stream directly.
            writer.flush();
            // NO_CLOSE keeps the underlying stream open when the encoder is closed
            Base64OutputStream encoder =
                    new Base64OutputStream(outputStream, Base64.NO_WRAP | Base64.NO_CLOSE);
            try {
                encoder.write(content);
            } finally {
                // Closing writes the final partial group with padding. For example, 4 content
                // bytes become 8 characters ending in "==". NO_CLOSE leaves outputStream open for
                // the end tag.
                encoder.close();
            }
        }
        endElement();
    }

    /** Writes an empty element with the given name. */
    public void writeEmptyElement(String name) throws IOException {
        checkWritable();
        validateElementName(name);
        // Nothing is pushed here, so this element needs no matching endElement call.
        writer.append('<').append(name).append("/>");
    }

    /** Throws exception if the underlying writer is null. */
    private void checkWritable() throws IOException {
        if (writer == null) {
            throw new IOException("Cannot write to a close XmlWriter");
        }
    }

    /** Throws exception if the name is null or empty. */
    private void validateElementName(String name) {
        if (name == null || name.length() == 0) {
            throw new IllegalArgumentException("XmlWriter cannot write empty element name");
        }
    }

    /** Accepts any element content. */
    private void validateElementContent(String content) {
    }

    /** Accepts any attribute key and value. */
    private void validateAttribute(String key, String value) {
    }

    /** Replaces reserved xml characters with escaped characters. */
    private String escape(String value) {
        if (value == null) {
            return null;
        } else if (value.length() == 0) {
            return "";
        } else {
            // The buffer starts at the input length and grows as entities expand. For example,
            // "a&b" (3 chars) becomes "a&amp;b" (7).
            StringBuffer sb = new StringBuffer(value.length());
            for (int i = 0; i < value.length(); ++i) {
                char c = value.charAt(i);
                switch (c) {
                    case '>': sb.append("&gt;"); break;
                    case '<': sb.append("&lt;"); break;
                    // Both quote characters are escaped, so the result can go inside the
                    // double-quoted attribute values written by startElement.
                    case '\'': sb.append("&apos;"); break;
                    case '\"': sb.append("&quot;"); break;
                    case '&': sb.append("&amp;"); break;
                    default: sb.append(c); break;
                }
            }
            return sb.toString();
        }
    }

}
