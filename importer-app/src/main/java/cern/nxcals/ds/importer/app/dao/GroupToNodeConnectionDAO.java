/*
 * Declares one write: storing the node connection for a transfer group.
 */
package cern.nxcals.ds.importer.app.dao;

public interface GroupToNodeConnectionDAO {
    void updateNodeConnection(int groupId);
}
