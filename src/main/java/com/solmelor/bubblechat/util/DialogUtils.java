/*
 * Shows a dialog for naming a new private bubble and typing its first message, opened either from
 * a friend contact or from a message holder's participation id. Both public entry points go
 * through showPrivateChatDialog, with an IdType telling which kind of id was passed. On confirm,
 * the inputs are checked, and a ClientRequest is built and offered to ContentManager. The button
 * listeners are attached after the dialog is shown, so a failed check leaves the dialog open with
 * an error on the field.
 */
package com.solmelor.bubblechat.util;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.solmelor.bubblechat.R;
import com.solmelor.bubblechat.content.ContentManager;
import com.solmelor.bubblechat.content.FriendContact;
import com.solmelor.bubblechat.content.MessageHolder;
import com.solmelor.bubblechat.request.ClientRequest;

public final class DialogUtils {

    /**
     * Chooses which ClientRequest factory receives the id, and whether the keyboard is hidden on
     * close.
     */
    private enum IdType {
        FRIENDSHIP, PARTICIPATION,
    }

    public static void showFriendPrivateChatDialog(Context context, FriendContact friendContact) {
        showPrivateChatDialog(context, IdType.FRIENDSHIP, friendContact.getId());
    }

    public static void showParticipantPrivateChatDialog(Context context, MessageHolder messageHolder) {
        showPrivateChatDialog(context, IdType.PARTICIPATION, messageHolder.getParticipationId());
    }

    private static void showPrivateChatDialog(final Context context, final IdType idType, final int id) {
        LayoutInflater inflater = LayoutInflater.from(context);

        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(context);
        alertBuilder
            .setPositiveButton(R.string.dialog_button_create_private_bubble, null)
            .setNegativeButton(android.R.string.cancel, null)
            .setIcon(R.drawable.ic_notification_new_bubble)
            .setTitle(R.string.dialog_title_create_private_bubble)
            .setView(inflater.inflate(R.layout.dialog_create_private_bubble, null));

        // The dialog must be shown before findViewById and getButton, because its content view and
        // buttons exist only once it is shown.
        final AlertDialog alert = alertBuilder.show();
        final EditText name = (EditText) alert.findViewById(R.id.dialog_create_private_bubble_name);
        final EditText message = (EditText) alert.findViewById(R.id.dialog_create_private_bubble_message);

        // Attached to the buttons directly, replacing the builder's null listeners, so a click
        // does not dismiss the dialog unless dismiss is called here.
        View.OnClickListener dialogButtonListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    // button1 is the positive button of the dialog and button2 is the negative
                    // one.
                    case android.R.id.button1:
                        String bubbleTypedName = name.getText().toString();
                        String bubbleTypedMessage = message.getText().toString();
                        String filteredName = Utilities.replaceControlCharsWithSpaces(bubbleTypedName);
                        String filteredMessage = Utilities.replaceControlCharsWithSpaces(bubbleTypedMessage);
                        // Both texts are checked after control characters become spaces. The
                        // message only has to be non-empty, so a message of only spaces passes.
                        if (!Utilities.isLongEnoughAfterTrimming(filteredName, 3)) {
                            name.setError(context.getString(R.string.bubble_creation_edit_error_bubble_name_length));
                            name.requestFocus();
                        } else if (filteredMessage.isEmpty()) {
                            message.setError(context.getString(R.string.bubble_creation_edit_error_message_empty));
                            message.requestFocus();
                        } else {
                            ClientRequest request = null;
                            switch (idType) {
                                case FRIENDSHIP:
                                    request = ClientRequest.newPrivateBubbleWithFriend(filteredName,
                                        filteredMessage, id);
                                    // The keyboard is hidden before dismissing only on the
                                    // friendship path.
                                    hideSoftInputMethod(alert);
                                    break;
                                case PARTICIPATION:
                                    // When the participation id is not positive, request stays
                                    // null and is still passed to offerClientRequest before the
                                    // dialog closes.
                                    if (id > 0) {
                                        request = ClientRequest.newPrivateBubbleWithParticipant(filteredName,
                                            filteredMessage, id);
                                    }
                                    break;
                                default:
                                    throw new IllegalArgumentException("Unknown IdType.");
                            }
                            ContentManager.getInstance(context).offerClientRequest(request);
                            alert.dismiss();
                        }
                        break;
                    case android.R.id.button2:
                        if (idType == IdType.FRIENDSHIP) {
                            hideSoftInputMethod(alert);
                        }
                        alert.dismiss();
                        break;
                }
            }
        };

        alert.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(dialogButtonListener);
        alert.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(dialogButtonListener);

        // Asks for the keyboard to be visible as soon as the dialog window is open.
        showSoftInputMethod(alert);
    }

    private static void showSoftInputMethod(AlertDialog alert) {
        alert.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    }

    private static void hideSoftInputMethod(AlertDialog alert) {
        InputMethodManager inputMethodManager =
                (InputMethodManager) alert.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        View focusedView = alert.getCurrentFocus();
        // If no view has focus, there is no window token to use, so nothing is hidden.
        if (focusedView != null) {
            inputMethodManager.hideSoftInputFromWindow(focusedView.getWindowToken(), 0);
        }
    }

}
