// Stand-in for the Android support library's AlertDialog, written for this project.
package android.support.v7.app;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

/** A framework AlertDialog and the Builder the screens call. */
public class AlertDialog extends android.app.AlertDialog {

    protected AlertDialog(Context context) {
        super(context);
    }

    public static class Builder {
        private final Context context;
        private CharSequence message;
        private View view;
        private DialogInterface.OnClickListener positiveListener;
        private DialogInterface.OnClickListener negativeListener;
        private DialogInterface.OnCancelListener cancelListener;

        public Builder(Context context) {
            this.context = context;
        }

        /** Lets back and a touch outside cancel the dialog, which a dialog does from the start. */
        public Builder setCancelable() {
            // Does nothing here; the library's version takes a boolean.
            return this;
        }

        /** The message. */
        public Builder setMessage(CharSequence message) {
            this.message = message;
            return this;
        }

        /** The content view. */
        public Builder setView(View view) {
            this.view = view;
            return this;
        }

        /** The OK button. */
        public Builder setPositiveButton(DialogInterface.OnClickListener listener) {
            positiveListener = listener;
            return this;
        }

        /** The Cancel button. */
        public Builder setNegativeButton(DialogInterface.OnClickListener listener) {
            negativeListener = listener;
            return this;
        }

        public Builder setOnCancelListener(DialogInterface.OnCancelListener listener) {
            cancelListener = listener;
            return this;
        }

        /** Creates the dialog. */
        public AlertDialog create() {
            AlertDialog dialog = new AlertDialog(context);
            if (message != null) {
                dialog.setMessage(message);
            }
            if (view != null) {
                dialog.setView(view);
            }
            if (positiveListener != null) {
                // Labels are fixed OK and Cancel; the library takes them as arguments.
                dialog.setButton(BUTTON_POSITIVE, context.getText(android.R.string.ok), positiveListener);
            }
            if (negativeListener != null) {
                dialog.setButton(BUTTON_NEGATIVE, context.getText(android.R.string.cancel), negativeListener);
            }
            dialog.setOnCancelListener(cancelListener);
            return dialog;
        }
    }
}
