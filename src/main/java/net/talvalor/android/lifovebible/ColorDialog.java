/*
 * Builds an AlertDialog around the color_picker layout. The constructor sets the three bars from
 * the start colour, and one shared listener turns every bar change into mColor and the preview. OK
 * calls storeColor, which writes mColor to the Util global and the SharedPreferences key chosen by
 * mId, so open screens see the colour at once and later starts reload it. Cancel stores nothing,
 * and the widget and translation colours go only to their globals.
 */
package net.talvalor.android.lifovebible;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.SeekBar;

import net.talvalor.android.lifovebible.dndlist.DndTransActivity;

/**
 * Colour picker with hue, saturation and value bars and a preview. OK stores the colour where its
 * readers take it, chosen by the Util dialog id.
 */
public class ColorDialog extends AlertDialog {
	Activity mActivity;
	int mId;
	int mAlpha;
	/**
	 * The colour OK stores; until a bar moves it is the exact start colour.
	 */
	int mColor;
	View mPreview;
	SeekBar mHue, mSaturation, mValue;

	public ColorDialog(Activity activity, int color, int id) {
		super(activity);
		mActivity = activity;
		mId = id;
		mColor = color;
		// the alpha of the start colour is kept; the bars change hue, saturation and value
		mAlpha = Color.alpha(color);

		View picker = LayoutInflater.from(activity).inflate(R.layout.color_picker, null);
		mPreview = picker.findViewById(R.id.preview);
		mHue = (SeekBar) picker.findViewById(R.id.hue);
		mSaturation = (SeekBar) picker.findViewById(R.id.saturation);
		mValue = (SeekBar) picker.findViewById(R.id.value);

		float[] hsv = new float[3];
		Color.colorToHSV(color, hsv);
		// Hue is read in degrees, and saturation and value are scaled from 0..1 to 0..100; for
		// example, pure red gives 0, 100 and 100.
		mHue.setProgress(Math.round(hsv[0]));
		mSaturation.setProgress(Math.round(hsv[1] * 100));
		mValue.setProgress(Math.round(hsv[2] * 100));
		mPreview.setBackgroundColor(color);

		// set after the start position, so an untouched dialog keeps the exact start colour
		SeekBar.OnSeekBarChangeListener listener = new SeekBar.OnSeekBarChangeListener() {
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Reads all three bars, not just the one that moved, so each change keeps the
				// other two. Because the start positions were rounded, any move can give a colour
				// slightly off the start colour.
				mColor = Color.HSVToColor(mAlpha, new float[] { mHue.getProgress(),
						mSaturation.getProgress() / 100f, mValue.getProgress() / 100f });
				mPreview.setBackgroundColor(mColor);
			}

			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		};
		mHue.setOnSeekBarChangeListener(listener);
		mSaturation.setOnSeekBarChangeListener(listener);
		mValue.setOnSeekBarChangeListener(listener);

		setView(picker);
		// Ids without their own title string, such as FONTCOLOR_ID, fall back to the general
		// title.
		setTitle(getTitleId(id));
		setButton(BUTTON_POSITIVE, activity.getString(R.string.alert_dialog_ok),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						storeColor();
					}
				});
		setButton(BUTTON_NEGATIVE, activity.getString(R.string.alert_dialog_cancel),
				(DialogInterface.OnClickListener) null);
	}

	static int getTitleId(int id) {
		switch (id) {
		case Util.BACKGROUND_ID:
			return R.string.color_dialog_background;
		case Util.UNDERLINE_ID:
			return R.string.color_dialog_underline;
		case Util.HIGHLIGHT_ID:
			return R.string.color_dialog_highlight;
		case Util.READCOLOR_ID:
			return R.string.color_dialog_read_color;
		case Util.READINGCOLOR_ID:
			return R.string.color_dialog_reading_color;
		case Util.VERSEDIVIDERCOLOR_ID:
			return R.string.color_dialog_versedividercolor;
		case Util.MEMOCOLOR_ID:
			return R.string.color_dialog_memo;
		case Util.WIDGET_TEXTCOLOR_ID:
			return R.string.color_dialog_widget_text_color;
		case Util.VER_TEXT_COLOR_ID:
			return R.string.color_dialog_ver_text_color;
		default:
			return R.string.color_dialog_title;
		}
	}

	/* the Util field and the preference that Util.readStylePreferences and the readers load */
	void storeColor() {
		// All cases share one editor. The widget and translation cases put nothing into it, so the
		// commit then writes no change.
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(mActivity).edit();
		switch (mId) {
		case Util.FONTCOLOR_ID:
			Util.gTextColor = mColor;
			editor.putInt("currentFontColor", mColor);
			break;
		case Util.BACKGROUND_ID:
			Util.gBackgroundColor = mColor;
			editor.putInt("currentBackgroundColor", mColor);
			break;
		case Util.UNDERLINE_ID:
			Util.gUnderlineColor = mColor;
			editor.putInt("currentUnderlineColor", mColor);
			break;
		case Util.HIGHLIGHT_ID:
			Util.gHighlightColor = mColor;
			editor.putInt("currentHighlightColor", mColor);
			break;
		case Util.READCOLOR_ID:
			Util.gColorForChecked = mColor;
			editor.putInt("currentReadColor", mColor);
			break;
		case Util.READINGCOLOR_ID:
			Util.gColorForReading = mColor;
			editor.putInt("currentReadingColor", mColor);
			break;
		case Util.VERSEDIVIDERCOLOR_ID:
			Util.gVerseDividerColor = mColor;
			editor.putInt("currentVerseDividerColor", mColor);
			break;
		case Util.MEMOCOLOR_ID:
			Util.gMemoColor = mColor;
			editor.putInt("currentMemoColor", mColor);
			break;
		case Util.WIDGET_TEXTCOLOR_ID:
			BibleWidgetConfigure.gTextColor = mColor;
			break;
		case Util.VER_TEXT_COLOR_ID:
			// DndTransActivity saves gVerTextColor with the order when it stops
			Util.gVerTextColor.put(DndTransActivity.mClickedVerCode, mColor);
			// The list is redrawn with the new colour only when this dialog belongs to that
			// activity.
			if (mActivity instanceof DndTransActivity) {
				((DndTransActivity) mActivity).refreshListView();
			}
			break;
		}
		// commit writes synchronously, so screens started right after OK find the new value.
		editor.commit();
	}
}
