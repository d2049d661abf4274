/*
 * Serves a slice of a byte array before any bytes of a wrapped stream, so bytes already read for a
 * check can be put back in front of it. DecodedInputStream uses it to replay UTF-16 lead bytes
 * that turned out not to be a mark.
 */
package com.rallemex.scintilla;

import java.io.IOException;
import java.io.InputStream;

public class ByteInputStream extends InputStream {
        
        private InputStream in;
        private byte[] buf;
        private int offset;
        private int count;
          
        public ByteInputStream(InputStream in, byte[] buf, int offset, int count) {
                this.in = in;
                this.buf = buf;
                this.offset = offset;
                // count holds the end index in buf, not a length: offset 1 and count 2 give an end
                // of 3.
                this.count = offset + count;               
        }
        
        public void close() throws IOException {
                if (in != null) {
                        in.close();
                        in = null;              
                }
        }     
        
        public int read() throws IOException {
                if (offset < count) {
                        // Masking with 0xFF returns a byte 0xFE as 254 rather than -2, which keeps
                        // -1 free to mean end of stream.
                        return buf[offset++] & 0XFF;
                }
                return in.read();
        }

        public int read(byte[] b, int off, int len) throws IOException {
                if (offset < count) {
                        // Buffered bytes and stream bytes never mix in one call: with two bytes
                        // buffered and len 10 it returns 2, and the next call reads from in.
                        int avail = count - offset;
                        if (avail > len) {
                                avail = len;
                        }
                        System.arraycopy(buf, offset, b, off, avail);
                        offset += avail;
                        return avail;
                }
                return in.read(b, off, len);
        }
        
}
