/*
 * Deletes the audio Bible folder under Util.gMP3Root in the background while a progress dialog is
 * shown, then reports success or failure in a message. setContext must be called before execute,
 * because onPreExecute uses the dialog and context it sets.
 */
package net.talvalor.android.lifovebible.util;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import java.io.File;

import net.talvalor.android.lifovebible.R;
import net.talvalor.android.lifovebible.Util;

/**
 * This task performs audio bible remove.
 */
public class DeleteAudioBible extends AsyncTask<Void, Void, String> {

    private ProgressDialog dialog = null;
    private Context ctx;

    @Override
    protected void onPreExecute() {
        dialog.setMessage(ctx.getResources().getString(R.string.txt_delete_all_data));
        dialog.show();
    }

    /**
     * The context must be an Activity, because onPostExecute casts it to show the message.
     */
    public void setContext(Context act) {
        dialog = new ProgressDialog(act);
        ctx = act;

    }

    @Override
    protected String doInBackground(Void... args) {
        File fAudio = new File(Util.gMP3Root + File.separator + "kornkrv_hs");
        if (FileUtil.deleteDirectory(fAudio)) {
            // Null signals success and the empty string signals failure; onPostExecute only checks
            // for null.
            return null;
        } else {
            return "";
        }
    }

    @Override
    protected void onPostExecute(String result) {
        if (this.dialog.isShowing()) {
            this.dialog.dismiss();
        }
        if (result == null) {
            Util.showMessage((Activity) ctx, ctx.getResources().getString(R.string.text_notice),
                    ctx.getResources().getString(R.string.text_delete_successfully));
        } else {
            Util.showMessage((Activity) ctx, ctx.getResources().getString(R.string.text_notice),
                    ctx.getResources().getString(R.string.text_delete_audio_data_failed));
        }
    }
}
