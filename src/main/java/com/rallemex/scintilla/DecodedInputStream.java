/*
 * Turns an input stream in UTF-16, UTF-8 or another named or detected encoding into UTF-8 bytes,
 * leaving any byte order mark out of what read returns and exposing it through getBOMs. The
 * constructor settles what it can from the encoding name, and for UTF-16 names it reads and checks
 * the first two bytes itself. With no name, the first read looks for a UTF-16 or UTF-8 mark, then
 * scans each chunk for the first byte with its high bit set and lets StateInputSteam pick
 * fEncoding from there. After that, fEncoding selects the path: UTF-8 bytes pass straight through,
 * while other encodings go through an InputStreamReader whose chars decode re-encodes as UTF-8.
 * Only the array form of read works.
 */
package com.rallemex.scintilla;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CoderResult;
import java.nio.charset.CodingErrorAction;
import java.util.HashMap;
import java.util.Map;

public class DecodedInputStream extends InputStream {
        /** Unknown encoding. */
        public static final int eUnknown = 0;
        
        /** Unicode Big Endian encoding. */
        public static final int eUnicodeBig = 1;
        
        /** Unicode Little Endian encoding. */
        public static final int eUnicodeLittle = 2;
        
        /** UTF-8 encoding. */
        public static final int eUTF8 = 3;
        
        /** Other encoding. */
        public static final int eOther = 4;
        
        static final int LOW_SURROGATE_MIN_VALUE = 0XDC00;  
        static final int HIGH_SURROGATE_MIN_VALUE = 0XD800;
        static final int HIGH_SURROGATE_MAX_VALUE = 0XDBFF;
        
        static final int LOW_SURROGATE_MAX_VALUE = 0XDFFF;
        static final int SURROGATE_FIRST_VALUE = 0X10000;
        
        
        private static final byte ZERO = 0;

        
        /**
         * These charset names are passed to InputStreamReader and getCharset, and
         * EncodedInputStream uses the two UTF-16 names to pick its output encoding.
         */
        static final String S_UTF8 = "UTF-8";
        static final String S_UTF16BE= "UTF-16BE";
        static final String S_UTF16LE= "UTF-16LE";
        
        private static final byte[] bomUnicodeBig = {(byte)0xFE, (byte)0xFF}; // BOM 大端存储
        private static final byte[] bomUnicodeLittle = {(byte)0XFF, (byte)0XFE}; //BOM 小端存储
        private static final byte[] bomUTF8 = {(byte)0xEF, (byte)0XBB, (byte)0xBF}; // BOM UTF-8
        
        /**
         * Lookups use exact, case-sensitive string keys, so a name such as "utf-8" is not found
         * and takes the eOther path through an InputStreamReader. "UTF-16" without a mark is read
         * as big endian, because it maps to eUnicodeBig.
         */
        private static Map encodings = new HashMap();
        // 加载可用的编码格式
        static {
        	encodings.put("UTF8", new Integer(eUTF8));
            encodings.put("UTF-8", new Integer(eUTF8));
            
            encodings.put("UTF-16", new Integer(eUnicodeBig));
            encodings.put("UTF-16BE", new Integer(eUnicodeBig));
            encodings.put("UnicodeBigUnmarked", new Integer(eUnicodeBig));
            encodings.put("UnicodeBig", new Integer(eUnicodeBig));
            
            encodings.put("UTF-16LE", new Integer(eUnicodeLittle));
            encodings.put("UnicodeLittleUnmarked", new Integer(eUnicodeLittle));
            encodings.put("UnicodeLittle", new Integer(eUnicodeLittle));
            
        }
        /**
         * Filled on the first getCharset(null) call and reused afterwards.
         */
        private static Charset defaultCharset;
        
        /**
         * A null name gives the charset named by the file.encoding system property, or UTF-8 when
         * that property is unset. Any other name goes to Charset.forName, which throws for names
         * it does not know or support. EncodedInputStream reaches the null case when it has no
         * encoding name.
         */
        static Charset getCharset(String encoding) {
                if (encoding == null) {
                        if (defaultCharset == null) {
                                String enc = System.getProperty("file.encoding", "UTF-8");
                                defaultCharset = Charset.forName(enc);
                        }
                        return defaultCharset;
                }
                return Charset.forName(encoding);
        }
        
        /** The encoding of this stream. */
        private int fEncoding;
        private int fState; 
        /**
         * Holds the mark that was found. The mark bytes are consumed and never appear in read's
         * output, so a caller that wants to keep them must take them from getBOMs.
         */
        private byte[] fBOMs;
        /**
         * True while the first read still has to test for a mark; that read clears it, so the
         * check runs once.
         */
        private boolean fCheckBOM;
        
        /**
         * Replaced by a StateInputSteam once a non-ASCII byte is seen, so later reads pull from
         * the stream that holds the rest of that chunk.
         */
        private InputStream in; 
        
        /**
         * Set in the constructor for named UTF-16 or unknown encodings, or when detection picks
         * one; only decode reads from it.
         */
        private Reader reader;
        /**
         * fChars backs fCharBuffer. The chars between the buffer's position and limit are decoded
         * but not yet written out, and they carry over between calls.
         */
        private char[] fChars;
        private CharBuffer fCharBuffer;
        private CharsetEncoder fEncoder;
        /**
         * Set once the reader reports end of input; decode then finishes the encoder and, when
         * nothing is left, returns -1.
         */
        private boolean fEndOfInput;

        public DecodedInputStream(InputStream in, String encoding) throws IOException {
                this.in = in;
                fCheckBOM = false;
                if (encoding == null) {
                        // 没有指定编码格式
                        fCheckBOM = true;
                } else {
                        Integer iEnc = (Integer)encodings.get(encoding);
                        if (iEnc == null) {
                                fCheckBOM = false;
                                // 未知编码
                                fEncoding = DecodedInputStream.eOther;
                                // Names not in the map go to InputStreamReader, which throws
                                // UnsupportedEncodingException, an IOException, for a charset it
                                // does not support, so the constructor fails here.
                                reader = new InputStreamReader(in, encoding);
                        } else {
                                fEncoding = iEnc.intValue();
                                if (eUnicodeBig == fEncoding ||  
                                                eUnicodeLittle ==fEncoding) {           
                                        // check BOM
                                        byte[] buf = new byte[2];
                                        // Reads the two bytes from in directly. When they are a
                                        // mark they stay consumed, so the reader starts just past
                                        // it.
                                        int count = in.read(buf, 0, 2);
                                        // 确定为大端存储
                                        if (count == 2 
                                                        && buf[0] == bomUnicodeBig[0] && buf[1] == bomUnicodeBig[1]) {
                                                // A mark overrides the byte order in the name:
                                                // "UTF-16BE" followed by FF FE is read as little
                                                // endian.
                                                fBOMs = bomUnicodeBig;
                                                fEncoding = eUnicodeBig;                                                
                                        } 
                                        // 确定为小端存储
                                        else if (count == 2
                                                          && buf[0] == bomUnicodeLittle[0]
                                                                   && buf[1] == bomUnicodeLittle[1]) {
                                                fBOMs = bomUnicodeLittle;
                                                fEncoding = eUnicodeLittle;
                                        } else if (count > 0) {
                                                // 把已读取的字节放回 reader 的输入
                                                in = new ByteInputStream(in, buf, 0, count);
                                        }
                                        // Without a mark, the reader gets the ByteInputStream that
                                        // replays the bytes just read, so no data is lost. On an
                                        // empty stream count is -1, and the reader gets in
                                        // directly.
                                        reader = new InputStreamReader(in, eUnicodeBig == fEncoding ? S_UTF16BE : S_UTF16LE);                 
                                } else {
                                        // 确认格式为 UTF-8
                                        // check BOM
                                        fCheckBOM = true;
                                }
                        }                        
                }
        }
        
        /**
	     * @return the byte order mark found in the stream, or null.
	     */
	    public byte[] getBOMs() {
	            return fBOMs;
	    }

        /**
         * For a stream opened without an encoding this returns eUnknown until a read has found a
         * mark or a non-ASCII byte, so asking before the first read gives no result from
         * detection.
         */
        public int getEncodingHint() {
                if (fEncoding == eUnknown && fState == 2) {
                        return eOther;
                }
                return fEncoding;
        }
        
        public int read() throws IOException {
                // Only the array form of read is supported; a caller that uses the single-byte
                // read gets UnsupportedOperationException.
                throw new UnsupportedOperationException();
        }

        public int read(byte[] b, int off, int len) throws IOException {            
                int count = 0;
                // fEncoding can change inside the eUnknown case, and the recursive calls there
                // then take another case of this switch.
                switch (fEncoding) {
	                case eUnknown : {
	                    if (fCheckBOM) {
	                            // 读取前两个字节检查 BOM
	                    		fCheckBOM = false;
	                    		// Reads at most two bytes first so the UTF-16 marks can be tested
	                    		// before more input is taken; the caller's b must have room for
	                    		// them.
	                    		count = in.read(b, off, 2);
	                            // 读到了两个字节
	                            if (count > 1) {                                        
	                                    if (b[off] == bomUnicodeBig[0] &&
	                                                    b[off + 1] == bomUnicodeBig[1]) {
	                                            // Unicode big endian encoding
	                                            fBOMs = bomUnicodeBig;
	                                            fEncoding = eUnicodeBig;
	                                            reader = new InputStreamReader(in, S_UTF16BE);
	                                            // decode's output overwrites the two mark bytes
	                                            // already in b, so they never reach the caller.
	                                            return decode(b, off, len);
	                                    }                   
	                                    // check for little endian
	                                    if (b[off] == bomUnicodeLittle[0] &&
	                                                    b[off + 1] == bomUnicodeLittle[1]) {
	                                            // Unicode little endian encoding
	                                            fBOMs = bomUnicodeLittle;
	                                            fEncoding = eUnicodeLittle;
	                                            reader = new InputStreamReader(in, S_UTF16LE);
	                                            return decode(b, off, len);
	                                    }
	                            }
	                            // 接着读取剩余的字节 
	                            if (count != -1 && len > count) {
	                                    // Fills the rest of the caller's request, which also lets
	                                    // the UTF-8 mark test below see a third byte.
	                                    int rest = in.read(b, off + count, len - count);
	                                    if (rest > 0) {
		                                    count += rest;                                          
	                                    }                               
	                            } 
	                            // 判断是否为 UTF-8 
	                            if (count > 2 &&  
	                            		b[off] == bomUTF8[0] &&
	                                            b[off + 1] == bomUTF8[1] &&
	                                                    b[off + 2] == bomUTF8[2]) {
	                                    // UTF-8 encoding BOM 
	                            		fBOMs = bomUTF8;                                        
	                            		fEncoding = eUTF8;
	                                    // 获取剩下长度
	                            		count -= 3;
	                                    // 获取开始有意义的字符
	                            		System.arraycopy(b, off + 3, b, off, count);
	                                    // The mark is stripped by shifting. For example, 100 bytes
	                                    // starting with the UTF-8 mark return 97 bytes; a chunk of
	                                    // the mark alone reads on.
	                                    return count > 0 ? count : read(b, off, len);
	                            }
	                    } else {
	                            count = in.read(b, off, len);
	                    }
	                    // A -1 from the stream is passed through as end of input.
	                    if (count == -1) {                              
	                            return count;
	                    }
	                    // Bytes before the first non-ASCII byte are returned unchanged. While no
	                    // such byte appears, fEncoding stays eUnknown, and every later chunk is
	                    // read by the plain in.read and scanned again.
	                    int read = checkState(b, off, count);
	                    // A non-ASCII first byte leaves nothing before it, so the read goes on in the
	                    // encoding just detected.
	                    return read == 0 && fEncoding != eUnknown ? read(b, off, len) : read;
            }
                    // UTF-16 and eOther data is read as chars by reader and re-encoded as UTF-8 by
                    // decode, so the count returned need not match the number of bytes taken from
                    // the stream.
                    case eOther:
                    case eUnicodeBig:
                    case eUnicodeLittle: {
                            // 选用 reader 对流进行 decode(本地化编码)
                            return decode(b, off, len);
                    }
                    case eUTF8: {
                            if (fCheckBOM) {                                                
                                    fCheckBOM = false;
                                    // Only the first read tests for the UTF-8 mark, and it reads
                                    // just three bytes. Without the mark those bytes are the
                                    // call's whole result: for input "abcdef" the first call
                                    // returns 3 and the next returns the rest. With the mark, the
                                    // following read overwrites it in b.
                                    count = in.read(b, off, 3);
                                    // 判断是否为 UTF-8 
                                    if (count == 3 &&  
                                    		b[off] == bomUTF8[0] &&
                                                    b[off + 1] == bomUTF8[1] &&
                                                            b[off + 2] == bomUTF8[2]) {
                                            // UTF-8 encoding
                                    		fBOMs = bomUTF8;        
                                    } else {
                                            // Fewer than three bytes, or -1 on an empty stream,
                                            // come back unchanged.
                                            return count;
                                    }
                            } 
                            // After the check, bytes pass through unchanged because the output
                            // encoding is also UTF-8.
                            return in.read(b, off, len);                            
                    }
                    default: {
                            // Any fEncoding value outside the five constants ends here.
                            throw new IllegalStateException();
                    }
                }
        }
        
        /**
         * Returns the number of bytes before the first one with the high bit set, which is
         * negative as a Java byte. From that byte on, the rest of the chunk goes with the stream
         * to StateInputSteam, which decides fEncoding. For example, count 10 with byte 4 non-ASCII
         * returns 4. A non-ASCII first byte returns 0, and read then reads on in fEncoding.
         */
        private int checkState(byte[] buf, int start, int count) throws IOException {
                int read = 0; // 总字节数
                int i = 0;
                while (i < count) {
                        byte nextByte = buf[start++]; // 当前字节
                        if (nextByte < 0) {
                                // 不是常规字符时
                                start--; // 将偏移置回
                                // 创建 UTF-8 流
                                StateInputSteam stateStream = 
                                        new StateInputSteam(in, buf, start, count - read);                               
                                in = stateStream;
                                // The value StateInputSteam returns becomes fEncoding and picks
                                // the case read takes next; in now points at stateStream for the
                                // plain UTF-8 path.
                                fEncoding = stateStream.checkState();
                                if (fEncoding == eOther) {
                                	// For eOther the reader uses the platform default charset,
                                	// since this InputStreamReader is built without a charset
                                	// name.
                                	reader = new InputStreamReader(stateStream);
                                }
                                // The scan stops at the first non-ASCII byte; later bytes of the
                                // chunk are not examined here.
                                break;
                        }
                        i++;
                        read++;
                }
                return read;
        }
        
        
        /**
         * 通过 reader 本地化读取编码, 并将其编码为
         * UTF-8 码插入到 byte 数组中
         */
        private int decode(byte[] b, int off, int len) throws IOException {
                // The encoder and the 8192-char buffer are created on the first call and kept, so
                // chars decoded but not yet written carry over to the next call.
                if (fEncoder == null) {
                        fChars = new char[8192];
                        fCharBuffer = CharBuffer.wrap(fChars, 0, 0);
                        fEncoder = getCharset(S_UTF8).newEncoder();
                        // Malformed input, such as an unpaired surrogate, is replaced. Unmappable
                        // chars are reported and end in the exception thrown below.
                        fEncoder.onMalformedInput(CodingErrorAction.REPLACE);
                        fEncoder.onUnmappableCharacter(CodingErrorAction.REPORT);
                }
                CoderResult result = CoderResult.UNDERFLOW;
                // The caller's range becomes the output window, so output never goes past off +
                // len.
                ByteBuffer byteBuffer = ByteBuffer.wrap(b, off, len);
                // Chars left over from the last call are encoded before the reader is asked for
                // more.
                boolean fillCharBuffer = !fCharBuffer.hasRemaining();
                while (byteBuffer.hasRemaining()) {
                        if (fillCharBuffer) {
                                int limit = fCharBuffer.limit();
                                // New chars are appended after the current limit, behind any
                                // leftover chars.
                                int read = reader.read(fChars, limit, fChars.length - limit);
                                if (read == -1) {
                                        fEndOfInput = true;
                                        break;  
                                }
                                // A read of zero chars, as when fChars is already filled to its
                                // end, ends this call's loop.
                                if (read == 0) {
                                        break;
                                }
                                // 将新读取的加入 
                                fCharBuffer.limit(fCharBuffer.limit() + read);
                        }
                        // Encoding with endOfInput false lets the encoder hold back an incomplete
                        // char, such as a high surrogate whose pair has not been read yet.
                        result = fEncoder.encode(fCharBuffer, byteBuffer, false);
                        // Overflow means b is full; the unwritten chars stay in fCharBuffer for
                        // the next call.
                        if( !result.isUnderflow() ) {
                                break;
                        }
                        // 把剩余的字符移到开头
                        if (fCharBuffer.hasRemaining()) {
                                // compact moves the leftover chars to index 0, and flip sets the
                                // limit just after them. Two leftover chars give position 0 and
                                // limit 2, and the next reader.read writes from index 2.
                                fCharBuffer.compact();
                                fCharBuffer.flip();                             
                        } else {
                                // With nothing left, the buffer is reset so the next read fills
                                // fChars from index 0.
                                fCharBuffer.position(0);
                                fCharBuffer.limit(0);
                        }
                        fillCharBuffer = true;
                }
                // 输入结束时完成编码
                if (fEndOfInput && result.isUnderflow()) {
                        // At end of input the last encode passes true so any held-back char is
                        // dealt with. flush then writes pending bytes, and reset readies the
                        // encoder for another use.
                        result = fEncoder.encode(fCharBuffer, byteBuffer, true);
                        fEncoder.flush(byteBuffer);
                        fEncoder.reset();               
                }
                if( result.isError() ) {
                        // throwException throws the matching CharacterCodingException, so an
                        // unmappable char surfaces as an IOException from read.
                        result.throwException();
                }
                int count = byteBuffer.position() - off;
                // -1 is returned only at end of input once every char is written. A b too small for
                // the next char's bytes gets 0, and the char stays for the next call.
                return count > 0 || !fEndOfInput || fCharBuffer.hasRemaining() ? count : -1;
        }

}
