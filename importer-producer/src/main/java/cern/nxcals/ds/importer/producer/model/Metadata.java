package cern.nxcals.ds.importer.producer.model;

import java.time.Instant;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * A data table of a transfer group with the stamp up to which its variables were checked. Equality
 * uses only the group and the table, so copies at other stamps find the same map entries.
 */
@Getter
@ToString
@EqualsAndHashCode(of = { "groupId", "dataTableName" })
public class Metadata {
    private final int groupId;
    private final String dataTableName;
    private final Instant lastCheckedUtcStamp;
    /**
     * True when the stored stamp was null and a default stands in for it.
     */
    private final boolean nullableLastCheckedUtcStamp;
    @Setter
    private Throwable lockedDue;

    public Metadata(int groupId, String dataTableName, Instant lastCheckedUtcStamp,
            boolean nullableLastCheckedUtcStamp) {
        this.groupId = groupId;
        this.dataTableName = dataTableName;
        this.lastCheckedUtcStamp = lastCheckedUtcStamp;
        this.nullableLastCheckedUtcStamp = nullableLastCheckedUtcStamp;
    }

    /**
     * A copy checked at the given stamp, keeping the null-stamp flag and the lock reason.
     */
    public Metadata checkedAt(Instant stamp) {
        Metadata copy = new Metadata(groupId, dataTableName, stamp, nullableLastCheckedUtcStamp);
        copy.setLockedDue(lockedDue);
        return copy;
    }
}
