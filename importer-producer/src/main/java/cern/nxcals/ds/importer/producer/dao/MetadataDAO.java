package cern.nxcals.ds.importer.producer.dao;

import cern.nxcals.ds.importer.producer.model.Metadata;
import cern.nxcals.ds.importer.producer.status.PublicationStatusManagerImpl;

import java.time.Instant;
import java.util.Collection;

/**
 * Metadata access where getMetadata and the int-returning queries are all scoped by a single group
 * id.
 */
public interface MetadataDAO {

	Collection<Metadata> getMetadata(int groupId);

	void lockVariablesForChangesIfNeeded(Metadata table, PublicationStatusManagerImpl.PublicationStatus publicationStatus);

	int getLockedMetadata(int groupId);
	int getPendingVariableChanges(int groupId);
	int getPendingVariableRegistrations(int groupId);
	void resetNullCheckedStamps(Metadata metadata);
	Metadata lockMetadata(Metadata metadata, Instant nextStamp);
}
