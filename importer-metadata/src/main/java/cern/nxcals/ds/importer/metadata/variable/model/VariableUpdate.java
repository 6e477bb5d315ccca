package cern.nxcals.ds.importer.metadata.variable.model;

import cern.nxcals.ds.importer.common.model.VariableChangeStatus;

import java.sql.Timestamp;

import lombok.Builder;
import lombok.Value;

/**
 * The outcome of applying one change, written back as bean properties (status, errorMsg, at,
 * change.*). Setting an error message marks the change ERROR, otherwise it is DONE.
 */
@Value
@Builder
public class VariableUpdate {
    VariableChange change;
    Timestamp at;
    String errorMsg;
    boolean failed;

    public String getStatus() {
        return (failed ? VariableChangeStatus.ERROR : VariableChangeStatus.DONE).name();
    }

    public static class VariableUpdateBuilder {
        /**
         * Marks the change as failed, also when the cause carried no message.
         */
        public VariableUpdateBuilder errorMsg(String errorMsg) {
            this.errorMsg = errorMsg;
            this.failed = true;
            return this;
        }
    }
}
