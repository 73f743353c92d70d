package com.quatelin.mobile.media;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * This class provides general media utilities specific to Android for managing various media data,
 * such as inserting into media galleries, video players, etc...
 *
 * You can access these utilities as follows:
 *
 * <pre>MediaUtils.Gallery.insertImage(...);</pre>
 *
 */
public class MediaUtils
{
    public static class Gallery
    {
        /**
         * Returns the URI string from MediaStore for the inserted image. A missing file throws
         * instead.
         */
        public final static String insertImage(final ContentResolver cr, final String imagePath,
                                               final String title, final String description) throws FileNotFoundException
        {
            Bitmap bmp = null;

            // The existence check runs before decoding, so a missing path is reported as
            // FileNotFoundException rather than as a null bitmap.
            if (!(new File(imagePath).exists()))
                throw new FileNotFoundException();

            // The bitmap is recycled even if the insert throws, which frees its pixel memory;
            // MediaStore has already consumed it by then.
            try
            {
                bmp = BitmapFactory.decodeFile(imagePath);
                return MediaStore.Images.Media.insertImage(cr, bmp, title, description);
            }
            finally
            {
                // Decoding yields null for files that are not images
                if (bmp != null)
                    bmp.recycle();
            }
        }
    }
}
