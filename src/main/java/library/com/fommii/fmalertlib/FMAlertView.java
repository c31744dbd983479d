/*
 * Static helpers that build Android AlertDialogs from plain strings and listeners.
 * ErrorAlertDialog builds and shows its dialog at once and returns it. AlertWithMultipleSelect
 * returns a builder for a non-cancelable list dialog and leaves show() to the caller.
 */
package library.com.fommii.fmalertlib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import java.util.List;

public class FMAlertView {

    public static AlertDialog ErrorAlertDialog(
            Activity thisActivity,
            final String title,
            String msg,
            String positiveText,
            String neutralText,
            DialogInterface.OnClickListener positiveListener,
            DialogInterface.OnClickListener neutralListener
    ) {
        AlertDialog.Builder alert = new AlertDialog.Builder(thisActivity);
        alert.setTitle(title);
        alert.setMessage(msg);
        // A null text skips that button, so passing null for both gives a dialog with only a title
        // and a message.
        if (positiveText != null) {
            alert.setNegativeButton(positiveText, positiveListener);
        }
        if (neutralText != null) {
            alert.setNeutralButton(neutralText, neutralListener);
        }
        AlertDialog alertDialog = alert.show();
        return alertDialog;
    }

    public static AlertDialog.Builder AlertWithMultipleSelect(
            Activity thisActivity,
            String title,
            List<String> arrayList,
            String doneBtnText,
            DialogInterface.OnClickListener doneBtnListener,
            DialogInterface.OnClickListener clickListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(thisActivity);
        // Back presses and outside touches will not close this dialog; only a row tap or the
        // button can.
        builder.setCancelable(false);
        builder.setTitle(title);
        // setItems needs an array, so the list is copied; an empty list gives a dialog with no
        // rows.
        final String[] items = arrayList.toArray(new String[arrayList.size()]);
        // A tap on a row calls doneBtnListener with that row's index, and the button labelled
        // doneBtnText calls clickListener.
        builder.setItems(items, doneBtnListener);
        builder.setPositiveButton(doneBtnText, clickListener);
        return builder;
    }
}
