package com.group.organizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;

/** Resource texts and data that the code parses or matches, in the forms it expects. */
@RunWith(RobolectricTestRunner.class)
public class ResourceTextsTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /** The country list ships in the assets, and a picked dial code comes back as AuthPhoneActivity strips it. */
    @Test
    public void countryListAndDialCode() throws Exception {
        JSONArray countries;
        try (InputStream in = context.getAssets().open("country_code.json")) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            countries = new JSONArray(out.toString(StandardCharsets.UTF_8.name()));
        }
        // More than 200 entries, each with a unique two-letter upper-case locale, a 1 to 4 digit
        // code and a non-empty English name.
        assertTrue(countries.length() > 200);
        Set<String> locales = new HashSet<>();
        for (int i = 0; i < countries.length(); i++) {
            JSONObject c = countries.getJSONObject(i);
            // locales.add returns false for a repeated locale, which fails the assertion; the
            // entry's JSON is the message.
            assertTrue(c.toString(), c.getString("locale").matches("[A-Z]{2}") && locales.add(c.getString("locale")));
            assertTrue(c.toString(), c.getString("code").matches("[0-9]{1,4}") && !c.getString("en").isEmpty());
        }
        // Formatting "86" must give "+86" wrapped in exactly one character on each side, since the
        // first and last characters are cut off.
        String shown = String.format(context.getString(R.string.country_code_value), "86");
        assertEquals("+86", shown.substring(1, shown.length() - 1));
    }

    /** Texts the screens format or read back, and the location settings' defaults. */
    @Test
    public void textsTheCodeParses() {
        String policy = context.getString(R.string.service_policy);
        assertTrue(policy.contains("terms of service") && policy.contains("privacy policy"));
        // Exactly three indicator texts.
        assertEquals(3, context.getResources().getStringArray(R.array.indicator_text).length);
        // resend_in takes whole seconds: 20 gives "Resend in 20s".
        assertEquals("Resend in 20s", String.format(context.getString(R.string.resend_in), 20));
        // The deadline text must keep its argument verbatim, placeholder "--,--" included.
        assertTrue(String.format(context.getString(R.string.code_deadline), "--,--").contains("--,--"));
        // The name must come first in the history title.
        assertTrue(String.format(context.getString(R.string.whose_history), "Ann").startsWith("Ann"));
        // LocationShareService: "<n>s" or "<n>min"; MapData: "HH:mm–HH:mm" with an en dash
        assertTrue(context.getString(R.string.interval).matches("[0-9]+(s|min)"));
        assertTrue(context.getString(R.string.time).matches("[0-9]{2}:[0-9]{2}–[0-9]{2}:[0-9]{2}"));
    }

    /** The invite link InviteActivity builds gives its code back the way InviteCodeActivity reads it. */
    @Test
    public void inviteLinkCarriesTheCode() {
        Uri deepLink = Uri.parse(context.getString(R.string.gp_link_prefix) + "com.group.organizer"
                + context.getString(R.string.gp_link_referer) + "AB12CD34");
        // getQueryParameter decodes the referrer value, which is then parsed again as a query
        // after "?". So it must carry utm_content with the code.
        Uri uri = Uri.parse(context.getString(R.string.share_link_domain) + "?" + deepLink.getQueryParameter("referrer"));
        assertEquals("AB12CD34", uri.getQueryParameter("utm_content"));
        assertEquals("com.group.organizer", deepLink.getQueryParameter("id"));
        // LocationPermissionDialog tells its two modes apart by the button text
        assertTrue(!context.getString(R.string.go_settings).equals(context.getString(R.string.ok)));
    }
}
