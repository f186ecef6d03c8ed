/*
 * Lets the user type a keyword and pick a range, then runs SearchTask on a background thread to
 * scan the current translation's text line by line. Matching lines fill two parallel lists of the
 * task, and only onPostExecute copies them into the fields the list adapter shows, so only the UI
 * thread touches those fields. A tapped result is saved as the reading position and opens the
 * verse list, in one or two columns by preference. The chosen range is also stored as the most
 * recent search option.
 */
package net.talvalor.android.lifovebible;

import android.app.ListActivity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Searches the current translation for a keyword in one range. The spinner holds the ranges of
 * Util's SEARCH_DEFAULT_ID dialog from SEARCH_DEFAULT_OPTION_ALL on, so a spinner position plus
 * SEARCH_DEFAULT_OPTION_ALL is the range option.
 */
public class SearchView extends ListActivity {

	/**
	 * Names of the ranges before the single books, from SEARCH_DEFAULT_OPTION_ALL to
	 * SEARCH_DEFAULT_OPTION_REV.
	 */
	static final int[] RANGE_NAMES = { R.string.text_total, R.string.text_ot, R.string.text_nt,
			R.string.text_moses, R.string.text_hist, R.string.text_poet, R.string.text_maj_prophet,
			R.string.text_mnr_prophet, R.string.text_gospel, R.string.text_nt_hist,
			R.string.text_paul_letter, R.string.text_gen_letter, R.string.text_prison_letter,
			R.string.text_pastor_letter, R.string.text_com_letter, R.string.text_rev };

	LinearLayout mLinearLayout;
	EditText mKeyword;
	Spinner mSearchSpinner;
	Button mSearchBtn;
	TextView tvResult;

	/**
	 * Parallel lists: index i of searchCoordinate (book id 0-based, chapter, verse) and
	 * searchContent describe the same verse.
	 */
	ArrayList<Integer[]> searchCoordinate;
	ArrayList<String> searchContent;
	/**
	 * Shows searchContent; notifyDataSetChanged after the lists change keeps it in step.
	 */
	ArrayAdapter<String> adapter;

	View.OnClickListener searchButtonClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Trimmed, so a keyword of only spaces counts as empty and no search starts.
			String keyword = mKeyword.getText().toString().trim();
			if (keyword.length() == 0) {
				Util.showMessage(SearchView.this,
						getResources().getString(R.string.text_notice),
						getResources().getString(R.string.txt_hint_search));
				return;
			}
			// The first 16 spinner entries match RANGE_NAMES and the rest are books, so options
			// past SEARCH_DEFAULT_OPTION_REV stand for single books.
			int option = mSearchSpinner.getSelectedItemPosition() + Util.SEARCH_DEFAULT_OPTION_ALL;

			// remembered for DefaultSearchOption SEARCH_DEFAULT_OPTION_RECENT
			SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(SearchView.this).edit();
			editor.putInt("RecentSearchOption", option);
			editor.commit();

			// Each search gets a new task, and an earlier task still running also replaces the
			// list when it finishes.
			new SearchTask(keyword, option).execute();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.searchview);

		Util.setDefaultBibleVer(this);
		Util.setTitle(this);

		mLinearLayout = (LinearLayout) findViewById(R.id.head_layout);
		mKeyword = (EditText) findViewById(R.id.input);
		mSearchSpinner = (Spinner) findViewById(R.id.SearchSpinner);
		mSearchBtn = (Button) findViewById(R.id.btn);
		mSearchBtn.setOnClickListener(searchButtonClickListener);
		tvResult = (TextView) findViewById(R.id.textResult);

		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		// The names are loaded only when no other screen has done so, because both the spinner and
		// the result labels need them.
		if (Util.gArrayForBookNameOption1 == null) {
			String bookNameOption1Preference = settings.getString("booknameoption1_preference",
					getResources().getString(R.string.default_book_name_option_1));
			Util.gArrayForBookNameOption1 = Util.getArrayForBookNameOption1(bookNameOption1Preference);
		}

		ArrayList<String> ranges = new ArrayList<String>();
		for (int name : RANGE_NAMES)
			ranges.add(getResources().getString(name));
		// Books come after the 16 ranges, so a book's spinner position is 16 plus its 0-based
		// index.
		for (String bookName : Util.gArrayForBookNameOption1)
			ranges.add(bookName);
		mSearchSpinner.setAdapter(new ArrayAdapter<String>(this, R.layout.spinner_list_item, ranges));

		// The book the caller passed, else the current one.
		int bookIndex = getIntent().getIntExtra("selectedBookIndex", Util.gSelectedBookIndex);
		// DefaultSearchOption chooses how the start range is picked: the last used range, the
		// current book, or a fixed range stored as its option value.
		int option = settings.getInt("DefaultSearchOption", Util.SEARCH_DEFAULT_OPTION_CURRENT_SELECTED);
		if (option == Util.SEARCH_DEFAULT_OPTION_RECENT)
			option = settings.getInt("RecentSearchOption", bookIndex + Util.SEARCH_DEFAULT_OPTION_SPINNER_INDEX_OFFSET);
		else if (option == Util.SEARCH_DEFAULT_OPTION_CURRENT_SELECTED)
			option = bookIndex + Util.SEARCH_DEFAULT_OPTION_SPINNER_INDEX_OFFSET;
		// Turns the option back into a spinner position by undoing the offset added in onClick.
		mSearchSpinner.setSelection(option - Util.SEARCH_DEFAULT_OPTION_ALL);

		searchCoordinate = new ArrayList<Integer[]>();
		searchContent = new ArrayList<String>();
		adapter = new MemoAdapter(this, R.layout.search_verse_list_item, searchContent);
		setListAdapter(adapter);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Colours are applied on every resume, so changes made in settings show on return.
		mLinearLayout.setBackgroundColor(Util.gBackgroundColor);
		tvResult.setTextColor(Util.gTextColor);
	}

	@Override
	public void onListItemClick(ListView parent, View v, int position, long id) {
		super.onListItemClick(parent, v, position, id);

		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		Class targetClass = VerseList.class;
		// The one-column preference decides which reader opens.
		if (settings.getBoolean("one_column_preference", false))
			targetClass = VerseListOneColumn.class;

		Intent i = new Intent(this, targetClass);
		i.putExtra("type", "search");
		// The saved book number is 1-based, so 1 is added to the 0-based coordinate.
		Util.saveCurentReadingPositionInSpecialCase(this, searchCoordinate.get(position)[0] + 1,
				searchCoordinate.get(position)[1], searchCoordinate.get(position)[2]);
		startActivity(i);
	}

	/**
	 * Whether the 0-based book index lies in the range option (SEARCH_DEFAULT_OPTION_ALL and up).
	 */
	static boolean isInRange(int option, int book) {
		// Book indexes run 0 to 38 for the Old Testament and 39 to 65 for the New; for example, 43
		// alone is the NT history range.
		switch (option) {
		case Util.SEARCH_DEFAULT_OPTION_ALL:
			return true;
		case Util.SEARCH_DEFAULT_OPTION_OT:
			return book < 39;
		case Util.SEARCH_DEFAULT_OPTION_NT:
			return book >= 39;
		case Util.SEARCH_DEFAULT_OPTION_MOSES:
			return book < 5;
		case Util.SEARCH_DEFAULT_OPTION_HIST:
			return book >= 5 && book < 17;
		case Util.SEARCH_DEFAULT_OPTION_POET:
			return book >= 17 && book < 22;
		case Util.SEARCH_DEFAULT_OPTION_MAJ_PROPHET:
			return book >= 22 && book < 27;
		case Util.SEARCH_DEFAULT_OPTION_MNR_PROPHET:
			return book >= 27 && book < 39;
		case Util.SEARCH_DEFAULT_OPTION_GOSPEL:
			return book >= 39 && book < 43;
		case Util.SEARCH_DEFAULT_OPTION_NT_HIST:
			return book == 43;
		case Util.SEARCH_DEFAULT_OPTION_PAUL_LETTER:
			return book >= 44 && book < 57;
		case Util.SEARCH_DEFAULT_OPTION_GEN_LETTER:
			return book >= 57 && book < 65;
		case Util.SEARCH_DEFAULT_OPTION_PRISON_LETTER:
			return book == 48 || book == 49 || book == 50 || book == 56;
		case Util.SEARCH_DEFAULT_OPTION_PASTOR_LETTER:
			return book >= 53 && book < 56;
		case Util.SEARCH_DEFAULT_OPTION_COM_LETTER:
			return book >= 58 && book < 65;
		case Util.SEARCH_DEFAULT_OPTION_REV:
			return book == 65;
		default:
			// Any option past the named ranges selects one book: option minus
			// SEARCH_DEFAULT_OPTION_SPINNER_INDEX_OFFSET.
			return book == option - Util.SEARCH_DEFAULT_OPTION_SPINNER_INDEX_OFFSET;
		}
	}

	/**
	 * The .bdf file (1..7) that holds the 0-based book index, as the readers split them.
	 */
	static int fileIndexOfBook(int book) {
		// Each bound is the first book of the next file; for example, book 4 is in file 2 and book
		// 42 is in file 6.
		if (book < 4)
			return 1;
		else if (book < 10)
			return 2;
		else if (book < 17)
			return 3;
		else if (book < 23)
			return 4;
		else if (book < 39)
			return 5;
		else if (book < 43)
			return 6;
		return 7;
	}

	private class SearchTask extends AsyncTask<Void, Void, Boolean> {

		String keyword;
		int option;
		/**
		 * Filled on the worker thread and handed to the shown lists only in onPostExecute.
		 */
		ArrayList<Integer[]> foundCoordinate = new ArrayList<Integer[]>();
		ArrayList<String> foundContent = new ArrayList<String>();

		SearchTask(String keyword, int option) {
			this.keyword = keyword;
			this.option = option;
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			String bibleVer = Util.BibleVer;
			// The .bdf files are read first; any failure switches to the .lfa archive, as the
			// readers do.
			try {
				for (int fileindex = 1; fileindex <= 7; fileindex++) {
					// A file is skipped when none of its books is in range, so a search of one
					// book opens only that book's file.
					boolean needed = false;
					for (int book = 0; book < 66; book++)
						if (fileIndexOfBook(book) == fileindex && isInRange(option, book))
							needed = true;
					if (!needed)
						continue;

					File datafile = new File(Util.gDataRoot + File.separator + bibleVer + fileindex + ".bdf");
					// Tried in this order, and the first that decodes the whole file is used.
					String[] charsetsToBeTested = { "MS949", "UTF8", "UTF-16", "ISO-8859-7" };
					Charset charset = new CharsetDetector().detectCharset(datafile, charsetsToBeTested);
					BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(datafile),
							charset), 8 * 1024);
					String currentLine;
					// Every line is checked, because a file holds several books and addIfFound
					// filters by book.
					while ((currentLine = br.readLine()) != null)
						addIfFound(currentLine);
					br.close();
				}
			} catch (Throwable e) {
				// Drops whatever the .bdf pass found before it failed, so verses are not listed
				// twice.
				foundCoordinate.clear();
				foundContent.clear();

				File optimizedFile = new File(Util.gDataRoot + File.separator + bibleVer + ".lfa");
				// A translation ending in _hs, or one with no archive at the top level, is read
				// from the restrict folder.
				if (!optimizedFile.exists() || bibleVer.endsWith("_hs"))
					optimizedFile = new File(Util.gDataRoot + File.separator + "restrict" + File.separator
							+ bibleVer + ".lfa");
				try {
					ZipFile zf = new ZipFile(optimizedFile);
					for (int book = 0; book < 66; book++) {
						if (!isInRange(option, book))
							continue;
						// Entry names use a two-digit 1-based book number; for example, book index
						// 0 and chapter 3 give bibleVer + "01_3.lfb".
						String strBookIndex = (book < 9 ? "0" : "") + (book + 1);
						for (int chapter = 1; chapter <= Util.numOfChapters[book]; chapter++) {
							ZipEntry entry = zf.getEntry(bibleVer + strBookIndex + "_" + chapter + ".lfb");
							// A chapter missing from the archive is skipped, not treated as an
							// error.
							if (entry == null)
								continue;
							// No charset is given, so archive entries are decoded with the
							// platform default.
							BufferedReader br = new BufferedReader(new InputStreamReader(zf.getInputStream(entry)), 8192);
							String currentLine;
							while ((currentLine = br.readLine()) != null)
								addIfFound(currentLine);
							br.close();
						}
					}
					zf.close();
				} catch (Throwable t) {
					t.printStackTrace();
					// false makes onPostExecute show the data-file problem text along with
					// whatever was found before the failure.
					return false;
				}
			}
			return true;
		}

		/**
		 * Adds a data line "BB... C:V text" whose book is in the range and whose text holds the
		 * keyword. Other lines are skipped.
		 */
		void addIfFound(String currentLine) {
			int colon = currentLine.indexOf(":");
			// The line needs two leading digits and a colon at index 2 or later; other lines are
			// ignored.
			if (colon < 2 || !Character.isDigit(currentLine.charAt(0)) || !Character.isDigit(currentLine.charAt(1)))
				return;
			// Only the first two characters form the book number, so 01 is index 0 and 66 is index
			// 65.
			int book = Integer.parseInt(currentLine.substring(0, 2)) - 1;
			if (book < 0 || book >= 66 || !isInRange(option, book))
				return;
			String verseAndText = currentLine.substring(colon + 1);
			int space = verseAndText.indexOf(" ");
			// Only the text after the verse number is searched, never the book, chapter or verse
			// numbers.
			if (space < 0 || !verseAndText.substring(space + 1).contains(keyword))
				return;

			// For "01 3:16 text", the chapter is the digits between the last space before the
			// colon and the colon, 3, and the verse is 16. A non-number here throws, which sends
			// the .bdf pass to the archive and ends the archive pass with false.
			Integer[] coordinate = { book,
					Integer.parseInt(currentLine.substring(currentLine.lastIndexOf(" ", colon) + 1, colon)),
					Integer.parseInt(verseAndText.substring(0, space)) };
			foundCoordinate.add(coordinate);
			// The label uses the first book-name option and puts the verse text on a second line.
			foundContent.add(Util.gArrayForBookNameOption1[book] + " " + coordinate[1] + ":" + coordinate[2] + "\n"
					+ verseAndText.substring(space + 1));
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// Runs on the UI thread. It fills the existing lists in place instead of swapping
			// them, because the adapter keeps a reference to searchContent itself.
			searchCoordinate.clear();
			searchContent.clear();
			searchCoordinate.addAll(foundCoordinate);
			searchContent.addAll(foundContent);
			adapter.notifyDataSetChanged();

			// A false result still shows any verses found before the failure.
			if (!result)
				tvResult.setText(getResources().getString(R.string.text_problem_on_data_files));
			else if (searchContent.size() == 0)
				tvResult.setText(getResources().getString(R.string.text_no_search_result));
			else
				tvResult.setText(getResources().getString(R.string.text_search_results, searchContent.size()));
		}
	}
}
