package cern.nxcals.ds.importer.producer;

/**
 * Transfers the data of a transfer group.
 */
public interface IDataProducer {
    /**
     * Starts one transfer cycle of the group.
     */
    void collectAndProcess(int groupId);
}
