package com.quatelin.device.bootloader;

/**
 * Contract for a disk boot record that can be loaded, checked, edited and written back.
 */
public interface BootLoader {

    /**
     * Returns the type of BootLoader
     *
     * @return the BootLoader type
     */
    Type getType();

    /**
     * True if this BootLoader is valid
     *
     * @return true if this BootLoader is valid
     */
    boolean isValid();

    /**
     * Load the BootLoader from the specified disk
     *
     * @param disk the disk to load from
     */
    void load(int disk) throws Exception;

    /**
     * Save the BootLoader to its disk source
     */
    void save() throws Exception;

    /**
     * Gets the raw binary data represented by this BootLoader
     *
     * @return the raw binary data
     */
    byte[] getRawData();

    /**
     * Partition scheme kinds that getType can report.
     */
    enum Type {
        /**
         * The MBR Boot PartitionLoader is used.
         */
        MBR,
        /**
         * The GPT Boot Loader is used
         */
        GPT
    }

}
