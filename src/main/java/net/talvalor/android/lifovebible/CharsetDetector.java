/*
 * Decodes the file once per candidate charset with a strict decoder that reports bad input instead
 * of replacing it. The file is read through fixed 8 KB byte and char buffers. detectCharset walks
 * the candidates in order and stops at the first full decode, so the order of the names decides
 * between charsets that both accept the file, for example a plain ASCII file.
 */
package net.talvalor.android.lifovebible;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CoderResult;
import java.nio.charset.CodingErrorAction;

/**
 * Finds the charset a .bdf data file is written in, by trying the given charsets in order.
 */
public class CharsetDetector {

	/**
	 * Returns the first of the named charsets that decodes the whole file without malformed or
	 * unmappable input, or null when none does. Names this system does not know are skipped.
	 */
	public Charset detectCharset(File datafile, String[] charsetNames) {
		for (String charsetName : charsetNames) {
			Charset charset;
			try {
				charset = Charset.forName(charsetName);
			} catch (IllegalArgumentException e) {
				// An unknown or illegal name moves on to the next candidate.
				continue;
			}
			if (decodesWholeFile(datafile, charset))
				return charset;
		}
		return null;
	}

	private boolean decodesWholeFile(File datafile, Charset charset) {
		CharsetDecoder decoder = charset.newDecoder()
				.onMalformedInput(CodingErrorAction.REPORT)
				.onUnmappableCharacter(CodingErrorAction.REPORT);
		ByteBuffer bytes = ByteBuffer.allocate(8 * 1024);
		CharBuffer chars = CharBuffer.allocate(8 * 1024);
		InputStream is = null;
		try {
			is = new FileInputStream(datafile);
			boolean endOfInput = false;
			while (!endOfInput) {
				// Fills only the space past the current position, after the leftover bytes that
				// compact moved to the front.
				int read = is.read(bytes.array(), bytes.position(), bytes.remaining());
				if (read < 0)
					endOfInput = true;
				else
					bytes.position(bytes.position() + read);
				// Switches bytes to reading for the decoder. compact below moves the unread bytes
				// to the front and switches back to writing.
				bytes.flip();
				CoderResult result;
				// The decoded text is not needed, so the char buffer is emptied whenever it fills.
				// Bytes of a sequence cut at the buffer end stay for the next read; at the end of
				// the file they count as malformed.
				do {
					chars.clear();
					result = decoder.decode(bytes, chars, endOfInput);
					if (result.isError())
						return false;
				} while (result.isOverflow());
				bytes.compact();
			}
			// After the last decode call with endOfInput true, the decoder API requires flush
			// before the decoder counts as finished. It is looped like decode in case the output
			// overflows.
			do {
				chars.clear();
			} while (decoder.flush(chars).isOverflow());
			return true;
		} catch (IOException e) {
			// A read error counts as not decodable, so a missing file makes detectCharset skip
			// this charset.
			return false;
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
				}
			}
		}
	}
}
