/*
 * Reads and updates the per-group metadata that tracks how far each data table has been checked,
 * with all SQL supplied by subclasses through the abstract query methods. getMetadata maps each
 * row to a Metadata, and substitutes a stamp a configured number of hours before now when the
 * stored one is null. Other methods count pending variable changes, registrations and locked
 * metadata, lock variables under rename, reset null checked stamps and record a metadata lock with
 * its reason. The named parameters built here, such as groupId, tableName and atStamp, must match
 * the placeholders in the subclass queries.
 */
package cern.nxcals.ds.importer.producer.dao;

import avro.shaded.com.google.common.collect.ImmutableMap;

import cern.nxcals.ds.importer.common.model.VariableChangeStatus;
import cern.nxcals.ds.importer.common.model.VariablePublicationException;
import cern.nxcals.ds.importer.producer.model.Metadata;
import cern.nxcals.ds.importer.producer.status.PublicationStatusManagerImpl;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.Instant;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.transaction.annotation.Transactional;

public abstract class BaseMetadataDAO implements MetadataDAO {
    
    private static final Logger log = LoggerFactory.getLogger(BaseMetadataDAO.class);
    private static final String GROUP_ID = "groupId";
    private static final String TABLE_NAME = "tableName";
    private static final String AT_STAMP = "atStamp";
    private static final String DEFAULT_TABLE_NAME = "Default";
    @Autowired
    private NamedParameterJdbcTemplate jdbcTemplate;
    /**
     * Defaults to 192 hours, so a row with no stored stamp starts 8 days before the moment it is
     * mapped.
     */
    @Value("${producer.default.last.checked.before.now.hours:192}")
    private int defaultLastCheckedBeforeNow;
    
    protected abstract String metadataQuery();
    
    protected abstract String pendingVariableChanges();
    
    protected abstract String pendingVariableRegistrations();
    
    protected abstract String getVariableChanges();
    
    protected abstract String lockVariableChanges();
    
    protected abstract String lockVariables();
    
    protected abstract String resetNullCheckedStamps();
    
    protected abstract String metadataLock();
    
    protected abstract String metadataLocked();
    
    @Override
    public Collection<Metadata> getMetadata(int groupId) {
        return jdbcTemplate.query(metadataQuery(), Collections.singletonMap(GROUP_ID, groupId),
                new MetadataMapper(groupId, defaultLastCheckedBeforeNow));
    }
    
    @Override
    public int getPendingVariableChanges(int groupId) {
        // queryForObject expects the count query to return exactly one row and throws otherwise.
        return jdbcTemplate.queryForObject(pendingVariableChanges(), Collections.singletonMap(GROUP_ID, groupId),
                Integer.class);
    }
    
    @Override
    public int getPendingVariableRegistrations(int groupId) {
        return jdbcTemplate.queryForObject(pendingVariableRegistrations(), Collections.singletonMap(GROUP_ID, groupId),
                Integer.class);
    }
    
    @Override
    @Transactional
    public void lockVariablesForChangesIfNeeded(Metadata md, PublicationStatusManagerImpl.PublicationStatus status) {
        
        ImmutableMap.Builder<String, Object> builder = new ImmutableMap.Builder<String, Object>().put(GROUP_ID,
                md.getGroupId()).put("currentStatus", VariableChangeStatus.NEW.name());
        // The count uses only groupId and currentStatus NEW; when it is zero, no lock statements
        // run at all.
        long count = jdbcTemplate.queryForObject(getVariableChanges(), builder.build(), Long.class);
        
        if (count == 0) {
            log.debug("No variables to be locked due to their ongoing changes (renames)");
            return;
        }
        
        log.info("Found {} variables to be locked due to their ongoing changes (renames)", count);
        
        // One pair of updates runs for each last checked stamp held in the status, all within this
        // method's transaction.
        for (Timestamp lastCheckedStamp : status.getLastCheckedStamps()) {
            builder = new ImmutableMap.Builder<String, Object>().put(GROUP_ID,
                    md.getGroupId()).put("currentStatus", VariableChangeStatus.NEW.name()).put("locked",
                    "Y").put(TABLE_NAME,
                    md.getDataTableName()).put(AT_STAMP,
                    lastCheckedStamp).put("status", VariableChangeStatus.LOCKED.name());
            
            // Copied into a HashMap because the second statement needs replace, which an
            // ImmutableMap rejects.
            Map<String, Object> params = new HashMap<>(builder.build());
            jdbcTemplate.update(lockVariableChanges(), params);
            // The second statement runs with currentStatus LOCKED, the value the first statement
            // was given as its new status, so it targets changes the first update has just locked;
            // swapping the two calls changes what they match.
            params.replace("currentStatus", VariableChangeStatus.LOCKED.name());
            jdbcTemplate.update(lockVariables(), params);
        }
    }
    
    @Override
    @Transactional
    public void resetNullCheckedStamps(Metadata md) {
        // Failures are logged and not rethrown, so callers carry on even when the reset did not
        // happen.
        try {
            
            log.info("About to Reset null checked stamps for table {} at stamp {} ", md.getDataTableName(),
                    Timestamp.from(md.getLastCheckedUtcStamp()));
            
            ImmutableMap.Builder<String, Object> builder = new ImmutableMap.Builder<String, Object>().put(TABLE_NAME,
                    md.getDataTableName()).put(AT_STAMP,
                    Timestamp.from(md.getLastCheckedUtcStamp()));
            
            Map<String, Object> params = new HashMap<>(builder.build());
            int rows = jdbcTemplate.update(resetNullCheckedStamps(), params);
            
            log.info("Resetted {} rows for table {} at stamp {} ", rows, md.getDataTableName(),
                    Timestamp.from(md.getLastCheckedUtcStamp()));
            
        } catch (DataAccessException e) {
            log.error(String.format("Exception Resetting stamps for table %s at stamp %s", md.getDataTableName(),
                    Timestamp.from(md.getLastCheckedUtcStamp()).toString()), e);
        }
        
    }
    
    @Override
    @Transactional
    public Metadata lockMetadata(Metadata md, Instant at) {
        
        // The lock reason must be set and must be a VariablePublicationException, because the
        // variable name written with the lock comes from it.
        if(md.getLockedDue() == null) {
            throw new IllegalArgumentException("Cannot lock md without reason specified");
        }
        if(!(md.getLockedDue() instanceof VariablePublicationException)) {
            throw new IllegalArgumentException("Cannot lock md without variableName information");
        }
        
        String tableName = md.getDataTableName();
        
        // An exception without a message falls back to its class name, so a reason string is
        // always written.
        String msg =
                md.getLockedDue().getMessage() != null ? md.getLockedDue().getMessage()
                        : md.getLockedDue().getClass().getName();
        
        int groupId = md.getGroupId();
        final String variableName = ((VariablePublicationException) md.getLockedDue()).getVariableName();
        
        // StringUtils.abbreviate cuts the reason to at most 4000 characters, ending in an ellipsis
        // when it is longer.
        Map<String, Object> params = new ImmutableMap.Builder<String, Object>()
                .put(TABLE_NAME, tableName)
                .put(GROUP_ID, md.getGroupId())
                .put(AT_STAMP, Timestamp.from(at))
                .put("lockDue", StringUtils.abbreviate(msg, 4000))
                .put("variableName", variableName)
                .build();
        
        jdbcTemplate.update(metadataLock(), params);
        
        log.debug("Table {} locked at {} due {} ", tableName, at, msg);
        
        // Returns a new Metadata whose checked stamp is the lock time and which carries the same
        // reason and null-stamp flag; the md passed in is not modified.
        Metadata ret = new Metadata(groupId, tableName, at, md.isNullableLastCheckedUtcStamp());
        ret.setLockedDue(md.getLockedDue());
        return ret;
    }
    
    @Override
    public int getLockedMetadata(int groupId) {
        return jdbcTemplate.queryForObject(metadataLocked(), Collections.singletonMap(GROUP_ID, groupId),
                Integer.class);
    }
    
    /**
     * A mapper is built per getMetadata call so that each row is tagged with the requested group
     * ID, which is not read from the result set.
     */
    private static class MetadataMapper implements RowMapper<Metadata> {
        
        private final int groupId;
        private final int defaultLastCheckedBeforeNow;
        
        MetadataMapper(int groupId, int defaultLastCheckedBeforeNow) {
            this.groupId = groupId;
            this.defaultLastCheckedBeforeNow = defaultLastCheckedBeforeNow;
        }
        
        @Override
        public Metadata mapRow(ResultSet rs, int rowNum) throws SQLException {
            
            String tableName;
            try {
                // A query that does not select data_table_name makes getString throw, and the
                // mapper then uses the table name Default instead of failing the row.
                tableName = rs.getString("data_table_name");
            } catch (SQLException e) {
                tableName = DEFAULT_TABLE_NAME;
            }
            Timestamp lastChecked = rs.getTimestamp("last_checked_utc_stamp");
            Instant checkedStamp;
            boolean resetStamp = false;
            if (lastChecked != null) {
                checkedStamp = lastChecked.toInstant();
            } else {
                //No stored stamp: fall back to a configured number of hours before now
                checkedStamp = Instant.now().minusSeconds(TimeUnit.HOURS.toSeconds(defaultLastCheckedBeforeNow));
                log.warn("Detected null last checked stamp for group: {} and {} table, setting it to default: {}",
                        groupId, tableName, checkedStamp);
                // The fourth constructor argument records that the stored stamp was null;
                // lockMetadata later copies it through isNullableLastCheckedUtcStamp.
                resetStamp = true;
            }
            return new Metadata(groupId, tableName, checkedStamp, resetStamp);
        }
    }
}
