/*
 * Checks that verifyValidSignature accepts a purchase JSON signed with the matching private key
 * and rejects the same signature over altered JSON.
 */
package com.renrafen.lib.billing;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;

@RunWith(RobolectricTestRunner.class)
public class BillingUtilsTest {

    @Test
    public void signatureOfPurchaseJsonIsChecked() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair pair = generator.generateKeyPair();
        // The public key is passed as its X.509 encoding in Base64 without line breaks.
        String key = Base64.encodeToString(pair.getPublic().getEncoded(), Base64.NO_WRAP);
        String json = "{\"productId\":\"lifetime\",\"purchaseState\":0,\"purchaseToken\":\"t\"}";
        // The JSON is signed with SHA1withRSA over its UTF-8 bytes, which the verifier is expected
        // to match.
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(pair.getPrivate());
        signer.update(json.getBytes(StandardCharsets.UTF_8));
        String signature = Base64.encodeToString(signer.sign(), Base64.NO_WRAP);

        assertTrue(BillingUtils.verifyValidSignature(key, json, signature));
        // Changing the product id makes the signature no longer match the JSON.
        assertFalse(BillingUtils.verifyValidSignature(key, json.replace("lifetime", "sub_1_year"), signature));
    }
}
