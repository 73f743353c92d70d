package com.quatelin.mobile.media;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.os.Build;
import android.provider.MediaStore;

import com.quatelin.gui.Dimension;
import com.quatelin.mobile.debug.Debug;

import java.io.File;
import java.io.Serializable;

/**
 * Class that defines a video fragment. This is used to define a single video and is used
 * to compile a file listing of multiple video fragments into a single completed video
 *
 */
public class VideoFragment implements Serializable
{
    /**
     * Fixed so that saved fragments stay readable as long as the fields keep compatible types.
     */
    private static final long serialVersionUID = 5414168413392304835L;

    public enum CreationType
    {
        Created,
        Imported,
        Duplicate
    }

    private boolean locked = false;
    private String location = null;
    private CreationType creationType = CreationType.Created;
    /**
     * Marked transient because the retriever can't be serialized. After deserialization it is
     * null, and getDataRetriever recreates it.
     */
    private transient MediaMetadataRetriever dataRetriever = new MediaMetadataRetriever();

    public VideoFragment()
    {
        ; // Nothing here
    }

    public VideoFragment(final String path)
    {
        this.setLocation(path);
    }

    public VideoFragment(final String path, CreationType type)
    {
        this(path);
        this.setCreationType(type);
    }

    /**
     * Use this to get the location
     *
     * @return Absolute path to this video fragment location
     */
    public String getLocation()
    {
        return location;
    }

    /**
     * Method sets the location of this video fragment
     *
     * @param location Path to the video file
     */
    public void setLocation(String location)
    {
        this.location = location;
    }

    /**
     * Sets the creation type associated with this video fragment
     *
     * @param type
     */
    public void setCreationType(final CreationType type)
    {
        this.creationType = type;
    }

    /**
     * Gets the creation type associate with this video fragment
     *
     * @return Returns the creation type
     */
    public CreationType getCreationType()
    {
        return this.creationType;
    }

    /**
     * Locks this fragment such that it can not be deleted
     */
    public void lock()
    {
        locked = true;
    }

    /**
     * Unlocks this video so that it can be deleted
     */
    public void unlock()
    {
        locked = false;
    }

    /**
     * Will determine if the video fragment can be deleted
     *
     * @return True if it can be deleted or false if locked
     */
    public boolean isLocked()
    {
        return locked;
    }

    /**
     * Will delete this video fragment and will only work if the fragment has been created and is not locked
     *
     * @return True if the fragment was deleted, otherwise false (is locked or doesn't exist)
     */
    public boolean delete()
    {
        // Only fragments of type Created are deleted. Imported and Duplicate files, and locked
        // fragments, stay on disk.
        boolean status = false;

        if (location != null)
        {
            if (!locked && creationType != CreationType.Duplicate && creationType != CreationType.Imported)
            {
                // A security exception from File.delete is swallowed and reported as false.
                try
                {
                    final File file = new File(location);
                    status = file.delete();
                }
                catch (Exception e)
                {
                }
            }
        }

        return status;
    }

    /**
     * Checks whether or not this video fragment has been recorded
     *
     * @return True if the video fragment has a duration greater than zero, otherwise false
     */
    public boolean isRecorded()
    {
        return (this.getLength() > 0);
    }

    /**
     * Retrieve the duration of this video fragment
     *
     * @return Video fragment length in milliseconds
     */
    public long getLength()
    {
        // Any failure, or missing duration metadata, yields 0, which makes isRecorded return
        // false.
        long fragmentLength = 0;

        try
        {
            final String durationStr = getDataRetriever().extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);

            if (durationStr != null)
                fragmentLength = Long.parseLong(durationStr);
        }
        catch (final Exception e)
        {
            ;
        }

        return fragmentLength;
    }

    public Bitmap getPreviewFrame()
    {
        Bitmap thumbImage = null;

        try
        {
            // Returns null when the thumbnail can't be created or the location is unreadable.
            thumbImage = ThumbnailUtils.createVideoThumbnail(location, MediaStore.Images.Thumbnails.MICRO_KIND);
        }
        catch (Exception e)
        {
        }

        return thumbImage;
    }

    public Dimension getResolution()
    {
        // Stays null when the metadata is missing or any step throws.
        Dimension resolution = null;

        final MediaMetadataRetriever retriever = getDataRetriever();

        try
        {
            // Video width and height metadata keys are only used from ICE_CREAM_SANDWICH on. Older
            // releases decode a frame and measure it instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
            {
                String heightStr = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
                String widthStr  = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);

                if (heightStr != null && widthStr != null)
                    resolution = new Dimension(Integer.parseInt(widthStr), Integer.parseInt(heightStr));
            }
            else
            {
                final Bitmap frame = retriever.getFrameAtTime();
                // A null frame throws here, and the catch leaves the resolution null.
                resolution = new Dimension(frame.getWidth(), frame.getHeight());
                frame.recycle();
            }
        }
        catch (Exception e)
        {
            // Take no action here
        }

        return resolution;
    }

    /**
     * Returns the metadata data retriever for this video
     *
     * @return MediaMetadataRetriever object
     */
    private MediaMetadataRetriever getDataRetriever()
    {
        // Recreates the retriever after deserialization, since transient fields come back null.
        if (dataRetriever == null)
        {
            dataRetriever = new MediaMetadataRetriever();
        }

        try
        {
            // The data source is reset on every call, so a changed location takes effect. When
            // this fails it is only logged, and the returned retriever may have no source.
            dataRetriever.setDataSource(location);
        }
        catch (final Exception ex)
        {
            Debug.log("Problem setting MediaMetadataReriever source");
        }

        return dataRetriever;
    }
}
