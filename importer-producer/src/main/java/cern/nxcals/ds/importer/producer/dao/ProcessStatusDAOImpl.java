/*
 * Reads and writes the one status row per transfer group in NXCALS_TRANSFER_JOB_STATUSES through
 * named-parameter JDBC. getProcessStatus loads the row for a group and maps it with
 * ProcessStatusMapper. If the query fails with any DataAccessException, it inserts a new enabled,
 * RUNNING row with zero duration and returns that instead. queryForObject also throws such an
 * exception when there is no row or more than one. updateProcessStatus overwrites the group's row.
 * Run durations are stored as day-to-second intervals built from seconds, and are read back as
 * components that the mapper sums into seconds.
 */
package cern.nxcals.ds.importer.producer.dao;

import cern.nxcals.ds.importer.common.model.ProcessState;
import cern.nxcals.ds.importer.producer.model.ProcessStatus;

import com.google.common.collect.ImmutableMap;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.Instant;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class ProcessStatusDAOImpl implements ProcessStatusDAO {
    private static final Logger log = LoggerFactory.getLogger(ProcessStatusDAOImpl.class);

    /**
     * The interval is split into day, hour, minute and second parts so the mapper can rebuild a
     * total in seconds.
     */
    private static final String GET_PROCESS_STATUS_QUERY =
            "select job_id, group_id, host_name, enabled, state, last_start_utc_stamp, "
                    + " next_start_utc_stamp, extract(day from last_run_duration) as duration_day, "
                    + " extract(hour from last_run_duration) as duration_hour, "
                    + " extract(minute from last_run_duration) as duration_min, "
                    + " extract(second from last_run_duration) as duration_sec "
                    + " from NXCALS_TRANSFER_JOB_STATUSES "
                    + " where group_id = :groupId";

    /**
     * Start stamps are left out, so a new row has none until updateProcessStatus sets them.
     */
    private static final String CREATE_PROCESS_STATUS = "insert into NXCALS_TRANSFER_JOB_STATUSES "
            + " (job_id, group_id, host_name, enabled, state, last_run_duration) "
            + " values (:jobId, :groupId, :hostname, :enabled, :state, NUMTODSINTERVAL(:lastRunDuration, 'SECOND'))";

    /**
     * The row is matched on group_id alone, and job_id is overwritten too, so the last process to
     * update a group owns its row.
     */
    private static final String UPDATE_PROCESS_STATUS = "update NXCALS_TRANSFER_JOB_STATUSES "
            + " set "
            + "     job_id = :jobId, "
            + "     enabled = :enabled, "
            + "     state = :state, "
            + "     host_name = :hostname, "
            + "     last_start_utc_stamp = :lastStartUtcStamp, "
            + "     next_start_utc_stamp = :nextStartUtcStamp, "
            + "     last_run_duration = NUMTODSINTERVAL(:lastRunDuration, 'SECOND') "
            + " where group_id = :groupId";

    /**
     * Each value must match a :name placeholder in the SQL above, or binding fails.
     */
    private static final String JOB_ID_PROPERTY = "jobId";
    private static final String GROUP_ID_PROPERTY = "groupId";
    private static final String HOSTNAME_PROPERTY = "hostname";
    private static final String ENABLED_PROPERTY = "enabled";
    private static final String STATE_PROPERTY = "state";
    private static final String LAST_START_UTC_STAMP_PROPERTY = "lastStartUtcStamp";
    private static final String NEXT_START_UTC_STAMP_PROPERTY = "nextStartUtcStamp";
    private static final String LAST_RUN_DURATION_PROPERTY = "lastRunDuration";

    @Autowired
    private NamedParameterJdbcTemplate namedParameterJdbcTemplate;

    @Override
    @Transactional
    public ProcessStatus getProcessStatus(final int instanceId, final int groupId) {
        log.info("Getting process status for groupId {}", groupId);

        // The key must match the :groupId placeholder.
        final Map<String, Object> params = new ImmutableMap.Builder<String, Object>().put(GROUP_ID_PROPERTY, groupId).build();

        try {
            return namedParameterJdbcTemplate
                    .queryForObject(GET_PROCESS_STATUS_QUERY, params, new ProcessStatusMapper(instanceId));
        } catch (DataAccessException e) {
            log.warn("Exception getting the process status for processId {} and groupId {}", instanceId, groupId, e);
            // Any read failure, including a missing row, falls back to inserting a fresh row.
            return createProcessStatus(instanceId, groupId);
        }
    }

    /**
     * The returned status has no start stamps and a duration of 0.0, matching the inserted row.
     */
    private ProcessStatus createProcessStatus(final int processId, final int groupId) {
        log.info("Creating process status for processId {} and groupId {}", processId, groupId);

        final ProcessStatus status = ProcessStatus.builder()
                .jobId(processId)
                .groupId(groupId)
                .hostname(getHostname())
                .enabled("Y")
                .state(ProcessState.RUNNING)
                .lastRunDuration(0.0).build();

        final Map<String, Object> params = new ImmutableMap.Builder<String, Object>()
                .put(JOB_ID_PROPERTY, status.getJobId())
                .put(GROUP_ID_PROPERTY, groupId)
                .put(HOSTNAME_PROPERTY, status.getHostname())
                .put(ENABLED_PROPERTY, status.getEnabled())
                .put(STATE_PROPERTY, status.getState().toString())
                .put(LAST_RUN_DURATION_PROPERTY, 0)
                .build();

        namedParameterJdbcTemplate.update(CREATE_PROCESS_STATUS, params);

        return status;
    }

    /**
     * Falls back to "Unknown" when the local host name cannot be resolved, and logs the cause only
     * at debug level.
     */
    private String getHostname() {
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e) {
            log.debug("Unknown host", e);
        }
        return "Unknown";
    }

    @Override
    @Transactional
    public void updateProcessStatus(final ProcessStatus processStatus) {
        log.info("Updating process status for processId {} and groupId {}", processStatus.getJobId(),
                processStatus.getGroupId());
        // Null stamps stay null because Timestamp.from would throw on them; they are bound as SQL
        // nulls and clear the columns.
        final Timestamp lastStart =
                processStatus.getLastStartUtcStamp() == null ? null :
                        Timestamp.from(processStatus.getLastStartUtcStamp());
        final Timestamp nextStart =
                processStatus.getNextStartUtcStamp() == null ? null :
                        Timestamp.from(processStatus.getNextStartUtcStamp());

        // A HashMap is used here because Guava's ImmutableMap rejects null values, and either
        // stamp may be null.
        final Map<String, Object> params = new HashMap<>();
        params.put(JOB_ID_PROPERTY, processStatus.getJobId());
        params.put(GROUP_ID_PROPERTY, processStatus.getGroupId());
        // The host name is taken from the machine running the update, not from the status object.
        params.put(HOSTNAME_PROPERTY, getHostname());
        params.put(ENABLED_PROPERTY, processStatus.getEnabled());
        params.put(STATE_PROPERTY, processStatus.getState().toString());
        params.put(LAST_START_UTC_STAMP_PROPERTY, lastStart);
        params.put(NEXT_START_UTC_STAMP_PROPERTY, nextStart);
        params.put(LAST_RUN_DURATION_PROPERTY, processStatus.getLastRunDuration());

        namedParameterJdbcTemplate.update(UPDATE_PROCESS_STATUS, Collections.unmodifiableMap(params));
    }

    /**
     * The jobId is taken from the caller's instanceId rather than the job_id column, so the result
     * names the asking process even if another process wrote the row.
     */
    private static class ProcessStatusMapper implements RowMapper<ProcessStatus> {
        private final int instanceId;

        ProcessStatusMapper(final int instanceId) {
            this.instanceId = instanceId;
        }

        @Override
        public ProcessStatus mapRow(final ResultSet rs, final int rowNum) throws SQLException {
            final Timestamp lastStart = rs.getTimestamp("last_start_utc_stamp");
            final Timestamp nextStart = rs.getTimestamp("next_start_utc_stamp");
            final Instant lastStartInstant = lastStart == null ? null : lastStart.toInstant();
            final Instant nextStartInstant = nextStart == null ? null : nextStart.toInstant();
            // For example, 1 day, 2 h, 3 min and 4.5 s give 86400 + 7200 + 180 + 4.5 = 93784.5
            // seconds. An unknown state string makes valueOf throw IllegalArgumentException, which
            // is not a DataAccessException, so getProcessStatus does not fall back for it.
            return ProcessStatus.builder()
                    .jobId(instanceId)
                    .groupId(rs.getInt("group_id"))
                    .hostname(rs.getString("host_name"))
                    .enabled(rs.getString("enabled"))
                    .state(ProcessState.valueOf(rs.getString("state")))
                    .lastRunDuration(86400 * rs.getDouble("duration_day") + 3600 * rs.getDouble("duration_hour")
                            + 60 * rs.getDouble("duration_min") + rs.getDouble("duration_sec"))
                    .lastStartUtcStamp(lastStartInstant)
                    .nextStartUtcStamp(nextStartInstant)
                    .build();
        }

    }
}
