package cern.nxcals.ds.importer.producer.dao;

import cern.nxcals.ds.importer.producer.model.ProcessStatus;

public interface ProcessStatusDAO {
    /**
     * The status row of the group, created when missing.
     */
    ProcessStatus getProcessStatus(int instanceId, int groupId);

    void updateProcessStatus(ProcessStatus processStatus);
}
