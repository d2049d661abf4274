package com.rallemex.scintilla;

import java.io.InputStream;
import java.util.Arrays;

/**
 * Holds a copy of the bytes from the first non-ASCII byte of a chunk, serves them before the
 * rest of the stream, and tells whether they are UTF-8.
 */
public class StateInputSteam extends ByteInputStream {

        private byte[] bytes;

        public StateInputSteam(InputStream in, byte[] buf, int start, int count) {
                this(in, Arrays.copyOfRange(buf, start, start + count));
        }

        private StateInputSteam(InputStream in, byte[] bytes) {
                super(in, bytes, 0, bytes.length);
                this.bytes = bytes;
        }

        /**
         * Returns eUTF8 when the held bytes are well-formed UTF-8, else eOther. A sequence cut off
         * by their end counts as well-formed, since the stream goes on.
         */
        public int checkState() {
                int i = 0;
                while (i < bytes.length) {
                        int b = bytes[i++] & 0xFF;
                        int trail;
                        if (b < 0x80) {
                                continue;
                        } else if (b >= 0xC2 && b <= 0xDF) {
                                trail = 1;
                        } else if (b >= 0xE0 && b <= 0xEF) {
                                trail = 2;
                        } else if (b >= 0xF0 && b <= 0xF4) {
                                trail = 3;
                        } else {
                                return DecodedInputStream.eOther;
                        }
                        for (; trail > 0 && i < bytes.length; trail--) {
                                if ((bytes[i++] & 0xC0) != 0x80) {
                                        return DecodedInputStream.eOther;
                                }
                        }
                }
                return DecodedInputStream.eUTF8;
        }
}
