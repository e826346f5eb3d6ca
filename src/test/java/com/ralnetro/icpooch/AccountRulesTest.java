/*
 * Tests app rules that need no backend. It checks DataValidator on form fields and Wi-Fi settings,
 * and how APIv1Client.parseErrors pulls error messages out of server JSON. Fields are built as
 * real EditText views with a chosen input type, because the validator picks its check from that
 * type.
 */
package com.ralnetro.icpooch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.text.InputType;
import android.widget.EditText;

import com.ralnetro.icpooch.api.APIv1Client;
import com.ralnetro.icpooch.api.DataValidator;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AccountRulesTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final DataValidator validator = new DataValidator(app);

    /**
     * Builds a field whose input type decides which rule validateInput applies.
     */
    private EditText field(int inputType, String text) {
        EditText field = new EditText(app);
        field.setInputType(inputType);
        field.setText(text);
        return field;
    }

    @Test
    public void validatorChecksNamesAndEmailsByTheFieldsInputType() {
        int name = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME;
        int email = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
        int password = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;

        EditText emptyName = field(name, "");
        assertFalse(validator.validateInput(emptyName));
        // An empty name fails with the generic error string set on the field.
        assertEquals(app.getString(R.string.error_generic), emptyName.getError().toString());

        // Surrounding spaces are trimmed and written back into the field, and the trimmed address
        // then passes.
        EditText spacedEmail = field(email, " ada@example.com ");
        assertTrue(validator.validateInput(spacedEmail));
        assertEquals("ada@example.com", spacedEmail.getText().toString());
        assertNull(spacedEmail.getError());
        assertFalse(validator.validateInput(field(email, "ada@")));

        // A password field passes even when it is empty.
        assertTrue(validator.validateInput(field(password, "")));
        // a field of another kind is never valid
        assertFalse(validator.validateInput(field(InputType.TYPE_CLASS_NUMBER, "12")));
        // every field is checked, so each bad one shows its error
        EditText badEmail = field(email, "x");
        assertFalse(validator.validateAll(field(name, ""), badEmail, field(name, "Ada")));
        assertNotNull(badEmail.getError());
    }

    @Test
    public void validatorChecksTheWifiNameAndPasswordLength() {
        assertFalse(validator.validateSsid(field(InputType.TYPE_CLASS_TEXT, "")));
        assertTrue(validator.validateSsid(field(InputType.TYPE_CLASS_TEXT, "home")));
        // A Wi-Fi password shorter than 8 characters fails, exactly 8 passes, and 64 fails.
        assertFalse(validator.validateWifiPassword(field(InputType.TYPE_CLASS_TEXT, "1234567")));
        assertTrue(validator.validateWifiPassword(field(InputType.TYPE_CLASS_TEXT, "12345678")));
        // Builds 64 'a' characters by replacing the NUL chars of a new 64-char array.
        assertFalse(validator.validateWifiPassword(field(InputType.TYPE_CLASS_TEXT, new String(new char[64]).replace('\0', 'a'))));
    }

    @Test
    public void parseErrorsTakesTheFirstErrorOfEachErrorsListAtAnyDepth() throws Exception {
        // Only the first message of an errors array is kept, so "second" is dropped.
        assertEquals("[Email has already been taken]", APIv1Client.parseErrors(
                new JSONObject("{\"errors\":[\"Email has already been taken\",\"second\"]}")).toString());
        // An errors array nested inside another object is found as well.
        assertEquals("[Nickname can't be blank]", APIv1Client.parseErrors(
                new JSONObject("{\"device\":{\"errors\":[\"Nickname can't be blank\"]}}")).toString());
        // Arrays under other keys are ignored, which gives an empty list.
        assertEquals("[]", APIv1Client.parseErrors(new JSONObject("{\"message\":\"fine\",\"list\":[1]}")).toString());
    }
}
