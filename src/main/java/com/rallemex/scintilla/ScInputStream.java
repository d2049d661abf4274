package com.rallemex.scintilla;

import java.io.InputStream;

import org.eclipse.swt.widgets.Scintilla;

/**
 * Reads the document's bytes through ScBuffer. The length is read once at construction.
 */
public class ScInputStream extends InputStream {
        private ScBuffer buffer;
        private int pos;
        private int length;

        public ScInputStream(Scintilla sc) {
                buffer = new ScBuffer(sc);
                length = sc.invoke(2183, 0, 0);
        }

        /**
         * The bytes left.
         */
        public int available() {
                return length - pos;
        }

        public int read() {
                return pos < length ? buffer.get(pos++) : -1;
        }

        public int read(byte[] b, int off, int len) {
                if (pos >= length) {
                        return -1;
                }
                if (len > length - pos) {
                        len = length - pos;
                }
                char[] chars = buffer.get(pos, pos + len);
                for (int i = 0; i < len; i++) {
                        b[off + i] = (byte) chars[i];
                }
                pos += len;
                return len;
        }
}
