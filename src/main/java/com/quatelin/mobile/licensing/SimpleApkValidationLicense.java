/*
 * Compares the hashCode of the app's first signing signature with the value given at construction.
 * It reports 1 on a match and 2 on a mismatch, or TAMPERED_APK when the signatures cannot be read.
 */
package com.quatelin.mobile.licensing;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import com.quatelin.license.ApplicationLicense;
import com.quatelin.license.ApplicationLicenseCallback;

public class SimpleApkValidationLicense implements ApplicationLicense
{
    public static final int TAMPERED_APK = Integer.MIN_VALUE;

    private Context context = null;
    private final int hashCode;

    public SimpleApkValidationLicense(Context context, int hashCode)
    {
        this.context = context;
        this.hashCode = hashCode;
    }

    @Override
    public void validate(ApplicationLicenseCallback callback)
    {
        try
        {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), PackageManager.GET_SIGNATURES);
            Signature[] sigs = packageInfo.signatures;

            if (sigs.length == 0)
                throw new Exception();

            // Only sigs[0] is checked. If the constructor received that exact hash, the result is
            // 1; any other value gives 2.
            callback.onValidation(hashCode == sigs[0].hashCode() ? 1 : 2, null);
        }
        catch (Exception e)
        {
            callback.onValidation(TAMPERED_APK, null);
        }
    }
}
