/*
 * Checks the app's signing certificate by decrypting the stored bytes with a key taken from it,
 * and reports a number to the callback. generateKey builds an access token for this class. When
 * Security.verify accepts it, the key is the SHA-1 hash of the first signature; otherwise the
 * built-in string is returned as is. validate reads the signatures, decrypts the data with that
 * key and passes on the sum of the decrypted bytes. Any exception reports TAMPERED_APK instead.
 */
package com.quatelin.mobile.licensing;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import com.quatelin.crypto.Cryptography;
import com.quatelin.crypto.HashType;
import com.quatelin.license.ApplicationLicense;
import com.quatelin.license.ApplicationLicenseCallback;
import com.quatelin.security.AccessToken;
import com.quatelin.security.AccessTokenMember;
import com.quatelin.security.Security;
import com.quatelin.utils.ByteUtils;

public final class ApkValidationLicense implements ApplicationLicense
{
    public static final int NUMBER       = 10;
    public static final int TAMPERED_APK = Integer.MIN_VALUE;

    private Context context = null;
    /**
     * Encrypted bytes. They are decrypted on each validate call with the key from generateKey.
     */
    private final byte[] data;

    public ApkValidationLicense(Context context, byte[] data)
    {
        this.context = context;
        this.data = data;
    }

    /**
     * Generates the key used to create this object
     *
     * @param context
     * @return String key that is generated
     * @throws Exception Key can not be generated
     */
    public static String generateKey(Context context) throws Exception
    {
        // Check we have permission to do this
        final AccessToken token = new AccessToken(new AccessTokenMember(null, ApkValidationLicense.class.getName(), null, null));

        // Returned unchanged when Security.verify rejects the token.
        String key = "sdlkj23asdfih2/243tijnasdfkl23k12asdab";

        if (Security.verify(token))
        {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            Signature[] sigs = packageInfo.signatures;

            // Only the first signature is hashed; the break stops after one pass.
            for (Signature sig : sigs)
            {
                key = Cryptography.getHash(HashType.SHA1, sig.toByteArray());
                break;
            }

            // With no signatures the loop never runs and key would keep its initial value, so this
            // throws instead.
            if (sigs.length == 0)
                throw new Exception("Failed to generate a key");
        }

        return key;
    }

    @Override
    public void validate(ApplicationLicenseCallback callback)
    {
        try
        {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            Signature[] sigs = packageInfo.signatures;

            if (sigs.length == 0)
                throw new Exception();

            // A key that does not match the data makes decrypt throw, which the catch turns into
            // TAMPERED_APK.
            final byte[] decData = Cryptography.getInstance().decrypt(data, generateKey(context));

            callback.onValidation(ByteUtils.sumBytes(decData), null);
        }
        catch (Exception e)
        {
            // Reached for any exception, including a missing package, no signatures or a failure
            // in generateKey.
            callback.onValidation(TAMPERED_APK, null);
        }
    }
}
