package com.quatelin.device.bootloader;

/**
 * Represents the MBR Boot Loader file structure.
 */
public interface MBRBootLoader extends BootLoader {


    /**
     * Replaces the boot code section; implementations may reject the data by throwing.
     */
    void setRawCodeArea(byte[] codeArea) throws Exception;


    /**
     * Gets the Raw Code Area from this PartitionLoader
     *
     * @return the rawCodeArea
     */
    byte[] getRawCodeArea();


    /**
     * Replaces the partition table section; implementations may throw on unsuitable data.
     */
    void setRawPartitionTable(byte[] rawPartitionTable) throws Exception;

    /**
     * Returns the Raw Partition Table from this PartitionLoader
     *
     * @return the rawPartitionTable
     */
    byte[] getRawPartitionTable();

    /**
     * Replaces the boot signature bytes; implementations may throw.
     */
    void setRawSignature(byte[] rawSignature) throws Exception;

    /**
     * Get the rawSignature from this PartitionLoader
     *
     * @return the rawSignature
     */
    byte[] getRawSignature();


}
