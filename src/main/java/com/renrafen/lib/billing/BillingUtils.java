package com.renrafen.lib.billing;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.android.billingclient.api.Purchase;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

/**
 * Purchase signature checks and the list of apps that share purchases.
 */
public class BillingUtils {

    private static final String TAG = "BillingUtils";

    /**
     * @return the installed packages signed with the same certificate as this app (this app included):
     * the apps of the same maker whose purchases unlock functions here too
     */
    public static List<String> getBillingPackages(Context context) {
        List<String> packages = new ArrayList<>();
        PackageManager pm = context.getPackageManager();
        String own = context.getPackageName();
        // On Android 11 and later only packages visible to this app are listed.
        for (ApplicationInfo info : pm.getInstalledApplications(0)) {
            // Our own package matches itself, so this app is always in the list.
            if (pm.checkSignatures(own, info.packageName) == PackageManager.SIGNATURE_MATCH) {
                packages.add(info.packageName);
            }
        }
        return packages;
    }

    /**
     * @return true when the purchase is in the PURCHASED state and Google Play's signature of its
     * JSON checks out against the key
     */
    public static boolean isValidPurchase(Purchase purchase, String key) {
        // The state is checked first, so pending purchases never reach the signature check.
        return purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED
                && verifyValidSignature(key, purchase.getOriginalJson(), purchase.getSignature());
    }

    /**
     * Checks a SHA1withRSA signature.
     *
     * @param key        the app's Base64 X.509 RSA public key from the Play Console
     * @param signedData the purchase JSON
     * @param signature  the Base64 signature
     * @return false when any part is empty or malformed, or the signature does not match
     */
    public static boolean verifyValidSignature(String key, String signedData, String signature) {
        // Empty parts return false before any key parsing.
        if (TextUtils.isEmpty(key) || TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signature)) {
            return false;
        }
        try {
            PublicKey publicKey = KeyFactory.getInstance("RSA")
                    .generatePublic(new X509EncodedKeySpec(Base64.decode(key, Base64.DEFAULT)));
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(publicKey);
            // The bytes must be exactly the JSON Play signed, so pass getOriginalJson unchanged
            // and never a re-serialised copy.
            verifier.update(signedData.getBytes(StandardCharsets.UTF_8));
            return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            Log.w(TAG, "signature check failed: " + e);
            return false;
        }
    }
}
