/*
 * Builds the test fixture for the Bible app. reset() puts storage and Util's static state back to
 * a known start and creates an empty data folder. writeLfa and writeBdf then fill that folder with
 * a translation in one of the two file formats. Both writers send every chapter through
 * writeChapter, whose verse text comes from verse(). Tests can rebuild any expected line from the
 * code, book, chapter and verse alone, and set verses before writing to change the chapter size.
 */
package net.talvalor.android.lifovebible;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import android.os.Environment;
import android.preference.PreferenceManager;

/** Test data: a fresh data folder and small translations in the app's two data formats. */
public final class TestBible {

	/** Verses a chapter in the translations written next; reset() makes it 3. */
	static int verses = 3;

	private TestBible() {
	}

	/** Mounted storage, an empty data folder, and Util's cached globals back to their start. */
	public static void reset() {
		// Storage is reported as mounted so the external storage directory used for the data root
		// counts as available.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		verses = 3;
		// Data root is <external storage>/bible, with the mp3 folder inside it; both writers below
		// put their files directly under gDataRoot.
		Util.gDataRoot = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "bible";
		Util.gMP3Root = Util.gDataRoot + File.separator + "mp3";
		// Without this folder, the FileOutputStream calls in writeLfa and writeBdf would throw
		// FileNotFoundException.
		new File(Util.gDataRoot).mkdirs();
		Util.mBibleCodes = null;
		Util.mBibleNames = null;
		Util.isSelectedBibles = null;
		Util.isSelectedBiblesForMultiList = null;
		Util.tempBibleCodes = null;
		Util.BibleVer = Util.initialBibleVer;
		// Set after BibleVer, so both hold initialBibleVer.
		Util.BibleVerForListDialog = Util.BibleVer;
		Util.gVerTextColor.clear();
		Util.historyLines.clear();
		Util.currentHistory = 0;
		Util.navigatingHistory = false;
		Util.openedNewWindowWhenSelectingChapter = false;
		Util.gSelectedBookIndex = 0;
		Util.gSelectedChapter = 1;
		// commit() writes synchronously, so preferences are empty before the test goes on.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().clear().commit();
	}

	/** The text of one verse; book is 1-based. */
	public static String verse(String code, int book, int chapter, int verse) {
		// For example, verse("engkjv", 2, 2, 3) gives "engkjv text 2:2:3".
		return code + " text " + book + ":" + chapter + ":" + verse;
	}

	/**
	 * Writes `verses` lines and returns their length in chars, which equals bytes for an ASCII
	 * code. For example, code engkjv, book 1, chapter 1, verse 2 gives "01Book 1:1 engkjv text
	 * 1:1:2\n".
	 */
	private static int writeChapter(Writer w, String code, int book, int chapter) throws IOException {
		int length = 0;
		for (int v = 1; v <= verses; v++) {
			String line = String.format("%02dBook %d:%d %s\n", book, chapter, v, verse(code, book, chapter, v));
			w.write(line);
			length += line.length();
		}
		return length;
	}

	/** {@code <gDataRoot>/<code>.lfa}: a zip with one entry a chapter, but for the entries left out. */
	public static File writeLfa(String code, String... leftOut) throws IOException {
		File file = new File(Util.gDataRoot, code + ".lfa");
		// The stream is closed by the overload's try-with-resources, which closes the zip and with
		// it this stream.
		writeLfa(code, new FileOutputStream(file), leftOut);
		return file;
	}

	static void writeLfa(String code, OutputStream out, String... leftOut) throws IOException {
		try (ZipOutputStream zip = new ZipOutputStream(out)) {
			// The writer is never closed itself, since closing it would close the zip. It is
			// flushed after each chapter instead, so its buffered text lands in the current entry
			// before closeEntry.
			Writer w = new OutputStreamWriter(zip, StandardCharsets.UTF_8);
			for (int b = 1; b <= 66; b++) {
				for (int c = 1; c <= Util.numOfChapters[b - 1]; c++) {
					// For example, code engkjv, book 2, chapter 3 gives "engkjv02_3.lfb". leftOut
					// must name entries in exactly this form to skip them.
					String entry = String.format("%s%02d_%d.lfb", code, b, c);
					if (Arrays.asList(leftOut).contains(entry))
						continue;
					zip.putNextEntry(new ZipEntry(entry));
					writeChapter(w, code, b, c);
					w.flush();
					zip.closeEntry();
				}
			}
		}
	}

	/** {@code <gDataRoot>/<code>1.bdf .. <code>7.bdf}: the books in the app's seven groups, as UTF-8. */
	public static void writeBdf(String code) throws IOException {
		// File f holds books firstBookOfFile[f] up to firstBookOfFile[f+1] - 1. So file 1 holds
		// books 1 to 4, and file 7 holds books 44 to 66; 67 only ends the last range.
		int[] firstBookOfFile = {1, 5, 11, 18, 24, 40, 44, 67};
		for (int f = 0; f < 7; f++) {
			File file = new File(Util.gDataRoot, code + (f + 1) + ".bdf");
			try (Writer w = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
				int length = 0;
				for (int b = firstBookOfFile[f]; b < firstBookOfFile[f + 1]; b++) {
					for (int c = 1; c <= Util.numOfChapters[b - 1]; c++) {
						length += writeChapter(w, code, b, c);
					}
				}
				// Util counts a file as data only above ACCEPTABLE_FILE_SIZE bytes.
				for (; length <= Util.ACCEPTABLE_FILE_SIZE; length += 41) {
					// Forty dashes plus the newline make the 41 chars the loop adds each time.
					w.write("----------------------------------------\n");
				}
			}
		}
	}
}
