/*
 * Static helpers cast the given activity to DialogHandler and ask it to createDialog with a flat
 * argument list, and getDiagFragment turns that same list into a fragment through the factory for
 * the given type. Each factory stores only its own kind's values under string keys in the
 * arguments bundle. onCreateDialog reads those keys back into fields for the type, and getDialog
 * builds the matching Dialog. Keeping the values in the arguments bundle lets the framework
 * rebuild the fragment through its no-argument constructor.
 */
package com.pelveria.emffree.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelveria.emffree.R;

/**
 * Builds one of four dialog kinds from its arguments bundle. Button and list clicks go to the
 * activity that holds the dialog, which must implement DialogHandler.
 */
public class DiagFrag extends DialogFragment {
    /**
     * Filled in onCreateDialog, and only the fields for the current type are set; the others keep
     * their defaults.
     */
    private int dialogID;
    private String alertTitle;
    private String alertMessage;
    private String positiveButton;
    private String negativeButton;
    private String diagTitle;
    private String diagMessage;

    private int qrID;

    private int listID;
    private String[] listItems;
    private int checkedItem;
    private String listTitle;

    /**
     * Type codes; onCreateDialog, getDialog and getDiagFragment switch on these same values.
     */
    public static final int Generic_Alert = 0;
    public static final int Generic_Text = 1;
    public static final int QR = 2;
    public static final int Alert_List = 3;

    /**
     * These values overlap the type codes above, so the two sets must not be confused.
     */
    public static final int PurchaseID = 0;
    public static final int EULA = 1;
    /**
     * Static: the activity passed to a helper call, held only while it is asked to create the
     * dialog.
     */
    static DialogHandler act;
    static FragmentActivity fa;

    /**
     * The framework needs this no-argument constructor to recreate the fragment; values come from
     * the arguments bundle instead.
     */
    public DiagFrag() {
    }

    /**
     * The keys written here must match the ones read in onCreateDialog's Generic_Alert case.
     */
    public static DiagFrag newAlertInstance(int type, int dialogID, String dialogtitle, String dialogmessage, String posbTitle, String negbTitle) {
        DiagFrag frag = new DiagFrag();
        Bundle args = new Bundle();
        args.putInt("type", type);
        args.putInt("diagID", dialogID);
        args.putString("title", dialogtitle);
        args.putString("message", dialogmessage);
        args.putString("posButton", posbTitle);
        args.putString("negButton", negbTitle);
        frag.setArguments(args);
        return frag;
    }

    /**
     * No "diagID" is stored, since a text dialog has no buttons to report.
     */
    public static DiagFrag newDiagInstance(int type, String dialogtitle, String dialogmessage) {
        DiagFrag frag = new DiagFrag();
        Bundle args = new Bundle();
        args.putInt("type", type);
        args.putString("title", dialogtitle);
        args.putString("message", dialogmessage);
        frag.setArguments(args);
        return frag;
    }

    /**
     * imageID is a drawable resource id that the QR layout's ImageView shows.
     */
    public static DiagFrag newQRInstance(int type, int imageID) {
        DiagFrag frag = new DiagFrag();
        Bundle args = new Bundle();
        args.putInt("type", type);
        args.putInt("imageID", imageID);

        frag.setArguments(args);
        return frag;
    }

    /**
     * The "title" key is shared with the other kinds, and checkedItem is the preselected index.
     */
    public static DiagFrag newAlertListInstance(int type, int listID, String listTitle, String[] listItems, int checkedItem) {
        DiagFrag frag = new DiagFrag();
        Bundle args = new Bundle();
        args.putInt("type", type);
        args.putInt("listID", listID);
        args.putString("title", listTitle);
        args.putStringArray("items", listItems);
        args.putInt("checkedItem", checkedItem);

        frag.setArguments(args);
        return frag;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // getArguments must be non-null, so the fragment must come from one of the factories; an
        // unknown type leaves every field at its default, and getDialog returns null.
        int type = getArguments().getInt("type");

        switch (type) {
            case Generic_Alert:
                dialogID = getArguments().getInt("diagID");
                alertTitle = getArguments().getString("title");
                alertMessage = getArguments().getString("message");
                positiveButton = getArguments().getString("posButton");
                negativeButton = getArguments().getString("negButton");

                break;
            case Generic_Text:
                diagTitle = getArguments().getString("title");
                diagMessage = getArguments().getString("message");
                break;
            case QR:
                qrID = getArguments().getInt("imageID");
                break;
            case Alert_List:
                listTitle = getArguments().getString("title");
                listItems = getArguments().getStringArray("items");
                checkedItem = getArguments().getInt("checkedItem");
                listID = getArguments().getInt("listID");

                break;

        }

        return getDialog(type);
    }

    private Dialog getDialog(int type) {
        Dialog dialog = null;

        switch (type) {


            case Generic_Alert:
                // The click listeners cast getActivity at click time, so the activity holding the
                // dialog must implement DialogHandler or the cast throws ClassCastException.
                dialog = new AlertDialog.Builder(getActivity())
                        .setTitle(alertTitle)
                        .setMessage(alertMessage)
                        .setCancelable(true)
                        .setPositiveButton(positiveButton, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {

                                ((DialogHandler) getActivity()).positiveAlert(dialogID, dialog);
                            }
                        })
                        .setNegativeButton(negativeButton, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                ((DialogHandler) getActivity()).negativeAlert(dialogID, dialog);
                            }
                        })
                        .create();

                break;


            case Alert_List:
                // Tapping an item does not close the dialog by itself; alertListAction gets
                // listID, the tapped index and the dialog.
                dialog = new AlertDialog.Builder(getActivity())
                        .setTitle(listTitle)
                        .setCancelable(true)
                        .setSingleChoiceItems(listItems, checkedItem, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                ((DialogHandler) getActivity()).alertListAction(listID, which, dialog);
                            }
                        })
                        .create();
                break;

            case Generic_Text:
                dialog = new Dialog(getActivity());
                // The dialog_1 layout must contain TextView01, or findViewById returns null and
                // setText throws.
                dialog.setContentView(R.layout.dialog_1);
                dialog.setTitle(diagTitle);
                dialog.setCancelable(true);
                TextView text = (TextView) dialog.findViewById(R.id.TextView01);

                text.setText(diagMessage);
                break;

            case QR:
                dialog = new Dialog(getActivity());
                // The qr layout must contain the view with id qr.
                dialog.setContentView(R.layout.qr);

                ImageView image = (ImageView) dialog.findViewById(R.id.qr);
                image.setImageResource(qrID);

                dialog.setTitle("QR Code:");
                dialog.setCancelable(true);
                break;
        }

        return dialog;
    }

    /**
     * For Alert_List the dialogID argument becomes the listID, and an unmatched type returns null.
     */
    public static DialogFragment getDiagFragment(int type, int dialogID, String dialogTitle, String dialogMessage, String posbTitle, String negbTitle, int imageID, String[] listitems, int checkedItem) {
        DiagFrag frag = null;
        switch (type) {
            case Generic_Alert:
                frag = newAlertInstance(type, dialogID, dialogTitle, dialogMessage, posbTitle, negbTitle);
                break;
            case Generic_Text:
                frag = newDiagInstance(type, dialogTitle, dialogMessage);
                break;
            case QR:
                frag = newQRInstance(type, imageID);
                break;
            case Alert_List:
                frag = newAlertListInstance(type, dialogID, dialogTitle, listitems, checkedItem);

        }


        return frag;

    }

    /**
     * setFragAct fails fast if the activity does not implement DialogHandler; clearing act
     * afterwards stops the static field from keeping the activity.
     */
    public static void alertDialog(FragmentActivity fa, int dialogID, String title, String message, String posButton, String negButton) {

        setFragAct(fa);

        act.createDialog(Generic_Alert, dialogID, title, message, posButton, negButton, 0, null, 0);
        act = null;

    }

    public static void QRDialog(FragmentActivity fa, int imageID) {

        setFragAct(fa);

        // Parameters a QR dialog does not use are passed as 0 or null.
        act.createDialog(QR, 0, null, null, null, null, imageID, null, 0);
        act = null;

    }

    public static void textDialog(FragmentActivity fa, String title, String message) {

        setFragAct(fa);

        act.createDialog(Generic_Text, 0, title, message, null, null, 0, null, 0);
        act = null;

    }

    public static void alertList(FragmentActivity fa, String title, String[] listItems, int checkedItem) {

        setFragAct(fa);

        // dialogID 0 is passed here, so alertListAction receives listID 0 for lists opened through
        // this helper.
        act.createDialog(Alert_List, 0, title, null, null, null, 0, listItems, checkedItem);
        act = null;

    }

    /**
     * A null activity passes the cast, leaving act null, so the caller's createDialog call then
     * throws NullPointerException.
     */
    private static void setFragAct(FragmentActivity fa) {
        try {
            act = (DialogHandler) fa;
        } catch (ClassCastException e) {
            throw new ClassCastException(fa.toString() + " must implement DialogHandler");
        }

    }

    /**
     * createDialog takes the same arguments as getDiagFragment, so an implementation can forward
     * them to it.
     */
    public interface DialogHandler {

        public void createDialog(int type, int dialogID, String dialogTitle, String dialogMessage, String posbTitle, String negbTitle, int imageID, String[] listItems, int checkedItem);

        public void positiveAlert(int dialogID, DialogInterface dialog);

        public void negativeAlert(int dialogID, DialogInterface dialog);

        public void alertListAction(int listID, int which, DialogInterface dialog);

    }
} // end class
