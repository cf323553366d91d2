/*
 * Builds a waiting dialog that the Back key cannot close, with an optional message line. The
 * Builder keeps a context and a message. create() inflates the progress layout and attaches it to
 * a dialog that uses the progress style. It then either shows the message or hides the text and
 * swaps the layout background.
 */
package com.ixvelix.ciandoaudioplayer.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixvelix.ciandoaudioplayer.R;

/**
 * 自定义等待框
 **/
public class ProgressBarDialog extends Dialog {

    public ProgressBarDialog(Context context) {
        super(context);
    }

    public ProgressBarDialog(Context context, int theme) {
        super(context, theme);
    }

    /**
     * Creates a new instance of {@code ProgressBarDialog}.
     */
    public ProgressBarDialog(Context context, boolean cancelable,
                             DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    /**
     * The empty body swallows the Back key, so pressing it neither cancels nor dismisses the
     * dialog.
     */
    @Override
    public void onBackPressed() {

    }


    public static class Builder {
        private Context context;
        private String message;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        /**
         * Needs a non-null context. Each call builds a new dialog, so one builder can create
         * several.
         */
        public ProgressBarDialog create() {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // instantiate the dialog with the custom Theme
            final ProgressBarDialog dialog = new ProgressBarDialog(context,
                    R.style.ProgressDialogStyle);

            View layout = inflater.inflate(R.layout.dialog_progress_bar, null);

            dialog.addContentView(layout, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            TextView tv = (TextView) layout.findViewById(R.id.txt_loading);
            // A null message takes the same branch as an empty one, so never calling setMessage
            // and calling setMessage("") give the same dialog: no text, and the layout's own
            // background drawable.
            if (message == null || message.length() == 0) {
                tv.setVisibility(View.GONE);
                layout.setBackgroundResource(R.drawable.dialog_progress_bar_bg);
            } else {
                tv.setText(message);
            }
            dialog.setContentView(layout);
            return dialog;
        }

    }
}
