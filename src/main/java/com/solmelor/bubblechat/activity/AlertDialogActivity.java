/*
 * Shows one modal dialog chosen by the integer broadcast code in the launching intent's bundle,
 * then ends and reports the user's choice as the activity result. onCreate hands off to
 * DisplayDialogBasedOnIntent, which picks either a plain title-and-message dialog or a dialog with
 * an editable text block. Both dialog builders attach listeners made by
 * getListenerForDialogInterfaceResult. Those listeners share the textBlockBody field to decide
 * whether typed text goes back with the result. A missing bundle or an unhandled code finishes the
 * activity without showing anything.
 */
package com.solmelor.bubblechat.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;

import com.solmelor.bubblechat.Action;
import com.solmelor.bubblechat.Logger;
import com.solmelor.bubblechat.R;
import com.solmelor.bubblechat.content.ContentManager;
import com.solmelor.bubblechat.util.Utilities;

/**
 * Android {@link Activity} that is used as an intermediary to display a
 * dialog requiring the user's intervention. The dialog shown is chosen from the
 * broadcast code found in the intent bundle: either a simple message dialog
 * ({@code buildAlertDialogWithSpecificMessage}) or a dialog holding a text block
 * the user can edit ({@code buildAlertDialogWithSpecificView}). </br>
 * The chosen button is returned as the activity result, along with the typed
 * message when there is one.
 */
public class AlertDialogActivity extends Activity {
	private static final String CLASSTAG = AlertDialogActivity.class.getSimpleName();
	private static final boolean DEBUG = false;

	/**
	 * Result-intent extra key that holds the typed text, added only on the positive button of a
	 * text-block dialog.
	 */
	public static final String USER_MESSAGE = "com.solmelor.bubblechat.AlertDialogActivity.USER_MESSAGE";

	/**
	 * Stays null unless buildAlertDialogWithSpecificView ran; the click listener relies on this to
	 * tell text dialogs from message dialogs.
	 */
	private EditText textBlockBody = null;
		
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getIntent() != null) {
			DisplayDialogBasedOnIntent();
		} else {
			finish();
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
		
	private void DisplayDialogBasedOnIntent() {			
		Bundle paramsFromIntent = getIntent().getBundleExtra(ContentManager.KEY_BUNDLE);
		// Without a bundle there is nothing to show, so the activity closes with no result set,
		// which the caller sees as RESULT_CANCELED.
		if (paramsFromIntent == null) {
			finish();
		} else {
			// A missing code reads as 0, which no case matches, so it falls through to the default
			// branch and finishes.
			int broadcastCode = paramsFromIntent.getInt(ContentManager.KEY_BROADCAST_CODE, 0);
			
			switch (broadcastCode) {
				case 1: // ACTION_MENU_REPORT_BUG_ID
					Logger.d(DEBUG, CLASSTAG, "buildAlertDialog ACTION_MENU_REPORT_BUG_ID");
					
					buildAlertDialogWithSpecificView(R.string.menu_action_bar_report_bug, 
							R.layout.dialog_text_block);
					break;
				case 2: // ACTION_MENU_REQUEST_FEATURE_ID
					Logger.d(DEBUG, CLASSTAG, "buildAlertDialog ACTION_MENU_REQUEST_FEATURE_ID");
					
					buildAlertDialogWithSpecificView(R.string.menu_action_bar_request_feature, 
							R.layout.dialog_text_block);
					break;
				case 3: // ACTION_MENU_LEAVE_COMMENT_ID
					Logger.d(DEBUG, CLASSTAG, "buildAlertDialog ACTION_MENU_LEAVE_COMMENT_ID");
					
					buildAlertDialogWithSpecificView(R.string.menu_action_bar_leave_comment, 
							R.layout.dialog_text_block);
					break;
				case Action.CODE_DISCONNECTION_NOTIFICATION_VALUE:
					Logger.d(DEBUG, CLASSTAG, "buildAlertDialog CODE_DISCONNECTION_NOTIFICATION_VALUE");
					// No dialog goes with this code, so the activity closes without a result.
					finish();
					break;
				case Action.CODE_WIFI_IS_DISABLED_OR_DISABLING_VALUE:
					Logger.d(DEBUG, CLASSTAG, "buildAlertDialog CODE_WIFI_IS_DISABLED_OR_DISABLING_VALUE");
					
					buildAlertDialogWithSpecificMessage(R.string.dialog_title_wifiIsDisabled, R.string.dialog_message_wifiIsDisabled);
					break;
				case Action.CODE_GPS_IS_DISABLED_VALUE:
					Logger.d(DEBUG, CLASSTAG, "buildAlertDialog CODE_GPS_IS_DISABLED_VALUE");

					buildAlertDialogWithSpecificMessage(R.string.dialog_title_gpsIsDisabled, R.string.dialog_message_gpsIsDisabled);
					break;
				case Action.ClientStatus.AVAILABLE: // update available
					Logger.d(DEBUG, CLASSTAG, "buildAlertDialog AVAILABLE");

					buildAlertDialogWithSpecificMessage(R.string.dialog_title_updateAvailable, R.string.dialog_message_updateAvailable);
					break;
				case Action.ClientStatus.REQUIRED: // update required
					Logger.d(DEBUG, CLASSTAG, "buildAlertDialog REQUIRED");

					buildAlertDialogWithSpecificMessage(R.string.dialog_title_updateRequired, R.string.dialog_message_updateRequired);
					break;
				default:
					finish();
					break;
			}
		}
	}
	
	private void buildAlertDialogWithSpecificMessage(int titleId, int messageId) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder
			.setTitle(titleId)
			.setMessage(messageId)
			.setCancelable(false)
			.setPositiveButton(android.R.string.yes,
					getListenerForDialogInterfaceResult(DialogInterface.BUTTON_POSITIVE))
			.setNegativeButton(android.R.string.no,
					getListenerForDialogInterfaceResult(Activity.RESULT_CANCELED));
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	private void buildAlertDialogWithSpecificView(int titleId, int viewId) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		ViewGroup parentView = (ViewGroup) getLayoutInflater().inflate(R.layout.dialog_text_block, null);
		textBlockBody = (EditText) parentView.findViewById(R.id.dialog_text_block_body);
		// The EditText is detached from its inflated parent because a view that already has a
		// parent cannot be set as the dialog's content.
		parentView.removeView(textBlockBody);
		builder
			.setTitle(titleId)
			.setView(textBlockBody)
			.setCancelable(false)
			.setPositiveButton(R.string.word_send, 
					getListenerForDialogInterfaceResult(DialogInterface.BUTTON_POSITIVE))
			.setNegativeButton(android.R.string.no,
					getListenerForDialogInterfaceResult(Activity.RESULT_CANCELED));
		AlertDialog alert = builder.create();
		alert.show();
		// Keeps the soft keyboard shown while the user types the text block.
		alert.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
	}
	
	/**
	 * Builds a listener that reports the fixed result, not the clicked id, so the same factory
	 * serves both buttons.
	 */
	private DialogInterface.OnClickListener getListenerForDialogInterfaceResult(final int result) {
		return new DialogInterface.OnClickListener() {			
			@Override
			public void onClick(DialogInterface dialog, int id) {				
				Intent data = new Intent();
				if(textBlockBody != null && result == DialogInterface.BUTTON_POSITIVE) {
					String userMessage = textBlockBody.getText().toString();
					// The message is attached only when Utilities.isLongEnoughAfterTrimming
					// accepts it with a minimum of 1, so a positive click can still return no
					// USER_MESSAGE extra.
					if(Utilities.isLongEnoughAfterTrimming(userMessage, 1)) {
						data.putExtra(AlertDialogActivity.USER_MESSAGE, userMessage);
					}
				}
				// When this activity is embedded in a parent activity, the result is set on the
				// parent instead.
				if (getParent() == null) {
					setResult(result, data);
				} else {
					getParent().setResult(result, data);
				}
				dialog.dismiss();
				finish();
			}
		};
	}
}
