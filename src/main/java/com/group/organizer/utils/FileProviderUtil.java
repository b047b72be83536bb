package com.group.organizer.utils;

import android.content.Context;
import android.net.Uri;
import android.os.Build;

import androidx.core.content.FileProvider;

import java.io.File;

/**
 * Uris of files handed to other apps, such as the camera's output file.
 */
public class FileProviderUtil {

    /** A content Uri of this app's FileProvider from Android N on, a file Uri before. */
    public static Uri getUriForFile(Context context, File file) {
        // From Android N on, handing a file Uri to another app throws FileUriExposedException, so
        // a content Uri is used there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // The authority must equal the FileProvider authority this app declares.
            return FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
        }
        return Uri.fromFile(file);
    }
}
