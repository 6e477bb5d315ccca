/*
 * Retransmission entry points: all variables of an RDB source with exclusions, or listed ids
 * optionally sent under another source.
 */
package cern.nxcals.ds.importer.retransmission.producer;

import cern.nxcals.ds.importer.producer.IDataProducer;

import java.time.Instant;
import java.util.List;

public interface IRetransmissionDataProducer extends IDataProducer {
    void collectAndProcessAll(String rdbSource, Instant from, Instant to, List<Long> excludeVariableIds, List<String> excludeVariableNames);
    void collectAndProcess(String rdbSource, String toSource, Instant from, Instant to, List<Long> variableIds);
}
