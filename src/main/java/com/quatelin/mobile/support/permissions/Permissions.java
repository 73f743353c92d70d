package com.quatelin.mobile.support.permissions;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;

import java.util.ArrayList;
import java.util.List;

public class Permissions {
    /**
     * Checks permission for the given context and attempts to request permission if it is
     * not granted.
     * @param callbackActivity Reference to activity that will be the callback for the permission request.
     * @param permission The permission to request (ex Manifest.permission.READ_CONTACTS).
     * @param requestCode Integer code id for the request, can be used to track which request the
     * user is responding to.
     * @return Will return true if the permission is already granted. Will return false if it is
     * not, in which case a permission request is made.
     */
    public static boolean checkAndRequestPermission(@NonNull Activity callbackActivity, @NonNull String permission, int requestCode){
        // True only when already granted; when false, a request has been sent and the answer
        // arrives in the activity's permission callback.
        boolean hasPermission = true;
        if ( !hasPermission(callbackActivity, permission)){
            hasPermission = false;
            checkAndRequestPermission(callbackActivity, new String[]{permission}, requestCode);
        }
        return hasPermission;
    }

    /**
     * Prompt the user to approve/deny a list of permissions.
     * @param callbackActivity This will be the activity the permission request information is sent to upon response.
     * @param permissions Array of permissions to ask the user to approve (ex. String[] = {Manifest.permission.READ_CONTACTS, Manifest.permission.ACCESS_COARSE_LOCATION})
     * @param requestCode The code to associate with the request.
     */
    @TargetApi(Build.VERSION_CODES.M)
    public static void checkAndRequestPermission(@NonNull Activity callbackActivity, @NonNull String[] permissions, int requestCode){
        // Only permissions not yet granted are requested, so the callback lists just those, not
        // the whole input array.
        List<String> requestPermissions = new ArrayList<String>();
        for (String permission : permissions){
            if ( !hasPermission(callbackActivity, permission)){
                requestPermissions.add(permission);
            }
        }
        // When everything is already granted no request is made and no callback follows.
        if (requestPermissions.size() > 0){
            ActivityCompat.requestPermissions(callbackActivity, requestPermissions.toArray(new String[requestPermissions.size()]), requestCode);
        }
    }

    /**
     * Checks permission for the given context inside a Fragment and attempts to request permission if it is
     * not granted.
     * @param callbackFragment Reference to fragment that will be the callback for the permission request.
     * @param permission The permission to request (ex Manifest.permission.READ_CONTACTS).
     * @param requestCode Integer code id for the request, can be used to track which request the
     * user is responding to.
     * @return Will return true if the permission is already granted. Will return false if it is
     * not, in which case a permission request is made.
     */
    @TargetApi(Build.VERSION_CODES.M)
    public static boolean checkAndRequestPermission(@NonNull Fragment callbackFragment, @NonNull String permission, int requestCode){
        boolean hasPermission = true;

        // getContext() returns null once the fragment is detached, so call this only while it is
        // attached.
        if ( !hasPermission(callbackFragment.getContext(), permission)){
            hasPermission = false;
            checkAndRequestPermission(callbackFragment, new String[]{permission}, requestCode);
        }
        return hasPermission;
    }

    /**
     * Prompt the user to approve/deny a list of permissions within a Fragment.
     * @param callbackFragment This will be the fragment the permission request information is sent to upon response.
     * @param permissions Array of permissions to ask the user to approve (ex. String[] = {Manifest.permission.READ_CONTACTS, Manifest.permission.ACCESS_COARSE_LOCATION})
     * @param requestCode The code to associate with the request.
     */
    @TargetApi(Build.VERSION_CODES.M)
    public static void checkAndRequestPermission(@NonNull Fragment callbackFragment, @NonNull String[] permissions, int requestCode){
        List<String> requestPermissions = new ArrayList<String>();

        for (String permission : permissions){
            if ( !hasPermission(callbackFragment.getContext(), permission)){
                requestPermissions.add(permission);
            }
        }
        if (requestPermissions.size() > 0){
            // Requesting through the fragment sends the result to the fragment's own callback
            // instead of the activity's.
            callbackFragment.requestPermissions(requestPermissions.toArray(new String[requestPermissions.size()]), requestCode);
        }
    }

    /**
     * Check if the permission is already pre-approved
     * @param callingContext Context to check permission for, typically will be an instance of
     *                       an activity or application class (ex. this)
     * @param permission The permission to check (ex. Manifest.permission.READ_CONTACTS)
     * @return True if running below API 23 or the permission is granted.
     */
    public static boolean hasPermission(Context callingContext, @NonNull String permission){
        // Below API 23 permissions are granted at install time, so there is nothing to ask at
        // runtime.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M){
            return true;
        } else if (ActivityCompat.checkSelfPermission(callingContext, permission) == PackageManager.PERMISSION_GRANTED){
            return true;
        } else {
            return false;
        }
    }
}
