/*
 * Does the reverse of DecodedInputStream: reads UTF-8 bytes and writes them in a target encoding,
 * putting a given byte order mark in front of the data. The constructor peeks one byte through a
 * PushbackInputStream. Only a non-empty stream gets the mark, plus, when the hint is not eUTF8, a
 * reader that decodes the input as UTF-8 and an encoder for the target charset. read writes any
 * pending mark bytes first. After them it either copies bytes unchanged for eUTF8 or encodes the
 * chars that decode fills 1024 at a time. An empty input returns -1 and no mark.
 */
package com.rallemex.scintilla;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PushbackInputStream;
import java.io.Reader;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CoderResult;
import java.nio.charset.CodingErrorAction;

public class EncodedInputStream extends InputStream {
        private InputStream in;
        /**
         * The mark still to be written. fOffset counts how many of its bytes have gone out, and
         * boms becomes null once all of them have.
         */
        private byte[] boms;
        private int fOffset;
        private int fEncodingHint;
        
        private Reader fReader;
        private char[] fChars;
        private CharBuffer fCharBuffer;
        private CharsetEncoder fEncoder;
        private boolean fEndOfInput;
        public EncodedInputStream(InputStream in, String encoding, int encodingHint, byte[] boms) throws IOException {
                PushbackInputStream pushback = new PushbackInputStream(in);
                // The pushback stream replaces both the field and the local parameter, so the
                // reader built below also sees the peeked byte.
                this.in = in = pushback;
                if (encodingHint == DecodedInputStream.eUnknown) {
                        // 没有编码提示时, 未指定编码则按 UTF-8 处理
                        encodingHint = encoding == null ? DecodedInputStream.eUTF8 : DecodedInputStream.eOther;
                }
                fEncodingHint = encodingHint;
                // 流中有数据时才准备编码. A pipe may have none available yet, so one byte is read and
                // pushed back.
                int first = pushback.read();
                if (first != -1) {
                        // The peeked byte is pushed back, so nothing is lost from the data.
                        pushback.unread(first);
                        this.boms = boms;
                        String enc = encoding;
                        // UTF-16 hints override the name with the fixed-order UTF-16BE or UTF-16LE
                        // charset, whose encoder writes no mark of its own. Other hints keep
                        // encoding, and a null encoding there means getCharset's default charset.
                        switch (encodingHint) {
                                case DecodedInputStream.eUnicodeBig : {
                                        enc = DecodedInputStream.S_UTF16BE;
                                        break;
                                }
                                case DecodedInputStream.eUnicodeLittle : {
                                        enc = DecodedInputStream.S_UTF16LE;
                                        break;
                                } 
                                default :       
                        }
                        if (DecodedInputStream.eUTF8 != encodingHint) {
                                fChars = new char[1024];
                                fCharBuffer = CharBuffer.wrap(fChars, 0, 0);            
                                fReader = new InputStreamReader(in, DecodedInputStream.S_UTF8);
                                fEncoder = DecodedInputStream.getCharset(enc).newEncoder();
                                fEncoder.onMalformedInput(CodingErrorAction.REPLACE);
                                // Malformed chars, and chars the target charset cannot represent,
                                // are replaced instead of raising an error.
                                fEncoder.onUnmappableCharacter(CodingErrorAction.REPLACE);              
                                
                        } 
                }
        }

        public int read() throws IOException {
                throw new UnsupportedOperationException();
        }

        public int read(byte[] buf, int off, int len) throws IOException {
                // Once the input is exhausted, every later call returns -1 at once.
                if (fEndOfInput) {
                        return -1;
                }
                int num = 0;
                // 将未写入的 BOM 写入到 buf
                if (boms != null) {
                        // A three-byte mark with len 2 writes two bytes now and the third at the
                        // start of the next call.
                        num = boms.length - fOffset;
                        if (num > len) {
                                num = len;
                        }
                        System.arraycopy(boms, fOffset, buf, off, num);
                        fOffset += num;
                        if (fOffset >= boms.length) {
                                boms = null;   
                        }
                        off += num;
                        len -=num;
                }
                if (DecodedInputStream.eUTF8 == fEncodingHint) {
                        // UTF-8 时直接复制字节
                        for (int rest = len; rest > 0;) {
                                int count = in.read(buf, off, rest);
                                if (count <= 0) {
                                        fEndOfInput = count == -1;
                                        break;
                                }
                                rest -= count;
                                num += count;
                                if (rest == 0) {
                                        break;
                                }
                                off += count;
                        }
                } else if (fEncoder != null) {
                        ByteBuffer byteBuffer = ByteBuffer.wrap(buf, off, len);         
                        for(;;) {
                                // Chars left over from a call that filled buf are encoded first on
                                // the next call.
                                if (fCharBuffer.hasRemaining()) {
                                        // 将字符编码到 byteBuffer 中
                                        CoderResult result = fEncoder.encode(fCharBuffer, byteBuffer, true);
                                        if( result.isError() ) {
                                                result.throwException();        
                                        } else if( result.isOverflow() ) {
                                                // Overflow means buf is full; the remaining chars
                                                // stay in fCharBuffer for the next call.
                                                break;
                                        }
                                } else {
                                        // 从流中读取数据到 CharBuffer 中
                                        decode();
                                        if (!fEndOfInput) {
                                                continue;                                               
                                        }
                                        // flush is reached only after the reader has reported end
                                        // of input.
                                        fEncoder.flush(byteBuffer);
                                        break;          
                                }
                                
                        }
                // 加上编码后的字节数
                num += byteBuffer.position() - off;
                }
                // A call that writes nothing returns -1.
                return num > 0 ? num : -1;
        }
        
        private void decode() throws IOException {
		        // Each refill overwrites the buffer contents, which loses nothing because it runs
		        // only after every char has been encoded.
		        int read = fReader.read(fChars, 0, fChars.length);
                if( read == -1 ) {
                        fEndOfInput = true;
                }
                fCharBuffer.position(0);
                // At end of input read is -1, so the buffer is left empty.
                fCharBuffer.limit(read > 0 ? read : 0);
        }

}
