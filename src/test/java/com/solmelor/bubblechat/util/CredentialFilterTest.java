/*
 * Checks CredentialFilter's email, password and display-name rules. The length limits come from
 * the app resources under Robolectric. The display-name filter also sets an error on the field it
 * checks.
 */
package com.solmelor.bubblechat.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.solmelor.bubblechat.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The limits come from the resources, as BubbleChatApp sets them at start. */
@RunWith(RobolectricTestRunner.class)
public class CredentialFilterTest {

	@Test
	public void emailNeedsAnAddressWithinTheLengthBounds() {
		assertTrue(CredentialFilter.EmailFilter.validate("someone@example.com"));
		assertFalse(CredentialFilter.EmailFilter.validate("someone@example"));
		// Has an address's shape but is too short, so the length bound is what refuses it.
		assertFalse(CredentialFilter.EmailFilter.validate("a@b.c"));
		assertFalse(CredentialFilter.EmailFilter.validate(null));
	}

	@Test
	public void passwordBoundsAreInclusive() {
		// Six characters pass and five do not, so the lower bound is inclusive.
		assertTrue(CredentialFilter.PasswordFilter.validate("123456"));
		assertFalse(CredentialFilter.PasswordFilter.validate("12345"));
		assertFalse(CredentialFilter.PasswordFilter.validate(null));
	}

	@Test
	public void displayNameReportsTheFirstBrokenRuleOnTheField() {
		android.content.Context context = RuntimeEnvironment.getApplication();
		EditText field = new EditText(context);
		// The first broken rule is the one reported, here the length rule.
		field.setText("  Al\n");
		assertFalse(CredentialFilter.DisplayNameFilter.validate(field));
		assertEquals(context.getString(R.string.account_creation_edit_error_display_name_length), field.getError().toString());
		field.setText("Al#ice");
		assertFalse(CredentialFilter.DisplayNameFilter.validate(field));
		field.setText("administrator");
		assertFalse(CredentialFilter.DisplayNameFilter.validate(field));
		assertEquals(context.getString(R.string.account_creation_edit_error_display_name_reserved), field.getError().toString());
		// Cleared first, so the null check below shows that a valid name sets no error.
		field.setError(null);
		// A tab inside the name is accepted.
		field.setText("Alice\tSmith");
		assertTrue(CredentialFilter.DisplayNameFilter.validate(field));
		assertNull(field.getError());
	}
}
