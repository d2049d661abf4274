/*
 * Caches a window of the widget's bytes, fetched through getBuffer, so reading position by
 * position does not call the widget each time. Each byte becomes one char from 0 to 255, so a
 * multi-byte character comes back as several chars. The end bound length is read once through
 * invoke 2183 in the constructor and then stays fixed.
 */
package com.rallemex.scintilla;

import org.eclipse.swt.widgets.Scintilla;

public class ScBuffer {
        private Scintilla sc;
        private static final int BUFFER_SIZE = 1024;
        private int offset;
        private int count;
        private byte[] buf;
        
        private int length;
        
        public ScBuffer(Scintilla sc) {
                this(sc, BUFFER_SIZE);
        }
        
        public ScBuffer(Scintilla sc, int size) {
                this.sc = sc;
                // Sizes below 1 become 10 and sizes above 1024 become 1024. buf gets one extra
                // byte, and refills request at most buf.length - 1 bytes, so a size of 1024 caches
                // up to 1024 bytes.
                if (size < 1) {
                        size = 10;
                } else if (size > BUFFER_SIZE) {
                        size = BUFFER_SIZE;
                }
                buf = new byte[size + 1];
                length = sc.invoke(2183, 0, 0);
        }
        
        public char get(int pos) {
                int off = pos - offset;
                // A miss refills the window starting at pos. With offset 0 and count 1024,
                // get(1500) sets offset to 1500 and count to the smaller of length - 1500 and
                // buf.length - 1.
                if (off < 0 || off >= count) {
                        if (pos >= length) {
                                // Positions at or past length return 0 without touching the cache.
                                return 0;       
                        }
                        count = length - pos;
                        if (count >= buf.length) {
                                count = buf.length - 1;
                        }
                        off = 0;
                        offset = pos;
                        sc.getBuffer(pos, pos + count, buf, buf.length);
                }
                return (char)(buf[off] & 0XFF);
        }
        
        public char[] get(int beg, int end) {
                int count = end - beg;
                char[] chars = new char[count];
                
                // A range not wholly cached clears count, so the refill below starts at beg; a range
                // larger than buf replaces it first.
                if (beg < offset || end > offset + this.count) {
                        this.count = 0;
                        if (count >= buf.length) {
                                buf = new byte[count + 1];
                        }
                        get(beg);
                }
                int i = 0;
                // After a refill, offset equals beg, so copying starts at index 0 of buf.
                int off = beg - offset;
                while (i < count) {
                        chars[i++] = (char)(buf[off++] & 0XFF);
                }
                return chars;
        }
}
