/*
 * Supplies WinCCOA-specific SQL to BaseMetadataDAO, which runs the statements through the
 * overridden hooks. Metadata comes as one row per distinct pair of last-checked stamp and data
 * table among a group's unlocked variables. Each pair is a slice that is fetched and advanced
 * together. Other statements count locked slices and pending variable changes or registrations.
 * Further statements lock variables and their changes within a slice and give never-checked
 * variables a starting checked stamp.
 */
package cern.nxcals.ds.importer.app.dao;

import cern.nxcals.ds.importer.common.model.VariableChangeStatus;
import cern.nxcals.ds.importer.producer.dao.BaseMetadataDAO;

import org.springframework.stereotype.Service;

@Service
public class WinCCOAMetadataDAO extends BaseMetadataDAO {
    /**
     * Example: A and B checked at T1 in table X and C checked at T2 in X give two rows, (T1,X) and
     * (T2,X).
     */
    private static final String META_DATA_QUERY = "select distinct last_checked_utc_stamp last_checked_utc_stamp, "
            + "data_table_name "
            + "  from v_nxcals_transfer_variables "
            + " where data_transfer_group_id = :groupId "
            + "   and locked_due is null "
            + " group by last_checked_utc_stamp, data_table_name";


    /**
     * Counts the same slices as META_DATA_QUERY, but only those whose variables have locked_due
     * set.
     */
    private static final String META_DATA_LOCKED = "select count(*) from ("
            + "   select distinct last_checked_utc_stamp last_checked_utc_stamp, "
            + "data_table_name "
            + "  from v_nxcals_transfer_variables"
            + "  where data_transfer_group_id = :groupId"
            + "    and locked_due is not null"
            + "  group by last_checked_utc_stamp, data_table_name)";

    /**
     * Sets locked_due on every status row of any variable with the given name, so several ids
     * sharing one name are all affected.
     */
    private static final String META_DATA_LOCK = "update nxcals_transfer_var_statuses l "
            + "   set l.locked_due = :lockDue "
            + " where l.variable_id in ("
            + "       select variable_id "
            + "       from meta_variables "
            + "       where variable_name = :variableName"
            + "     )";
    /**
     * Only changes without an error message in the given status count, so failed changes do not
     * block the group.
     */
    private static final String GET_VARIABLE_CHANGES = "select count(*) "
            + "  from variable_changes "
            + " where group_id = :groupId "
            + "   and status = :currentStatus"
            + "   and error_msg is null";

    /**
     * Locks variables named as the old name of an error-free change in the current status. This
     * applies only to variables in the slice given by table, group and stamp, or to those with
     * logging_required set to 'N'.
     */
    private static final String LOCK_VARIABLES = "update meta_variables "
            + "  set locked = :locked where variable_name in ("
            + "       select old_name"
            + "         from variable_changes"
            + "        where group_id = :groupId "
            + "         and status = :currentStatus "
            + "         and error_msg is null)"
            + "   and (variable_id in ("
            + "       select variable_id"
            + "         from v_nxcals_transfer_variables"
            + "        where data_table_name = :tableName "
            + "         and data_transfer_group_id = :groupId"
            + "          and last_checked_utc_stamp = :atStamp)"
            + "       or logging_required = 'N')";


    /**
     * Moves changes from :currentStatus to :status and stamps them with :atStamp. This happens
     * only for names inside the current slice or names that have left the transfer view entirely.
     * The final status test leaves rows already moved untouched.
     */
    private static final String LOCK_VARIABLE_CHANGES = "update variable_changes t1 "
            + "  set status = :status "
            + "     ,status_at_utc = :atStamp where old_name in ("
            + "       select old_name"
            + "         from variable_changes"
            + "        where group_id = :groupId "
            + "         and status = :currentStatus)"
            + "   and (old_name in ("
            + "       select variable_name"
            + "         from v_nxcals_transfer_variables"
            + "        where data_table_name = :tableName "
            + "         and data_transfer_group_id = :groupId"
            + "          and last_checked_utc_stamp = :atStamp)"
            + "        or not exists (select 1 "
            + "                         from v_nxcals_transfer_variables "
            + "                        where variable_name = t1.old_name)"
            + "       )"
            + "   and status = :currentStatus";


    /**
     * The status literal is built from the enum name when the class loads, so renaming DONE
     * changes the SQL text.
     */
    private static final String PENDING_VARIABLE_CHANGES = "select count(*) from variable_changes " +
            "where status != '" + VariableChangeStatus.DONE.name() + "' and group_id = :groupId";


    /**
     * Counts variables still in REGISTERED_ENTITY status whose category belongs to the group.
     */
    private static final String PENDING_VARIABLE_REGISTRATIONS = "select count(*) from meta_variables mv "
            + " join meta_variable_categories mvc on (mv.data_category_id = mvc.data_category_id) "
            + " where mv.variable_status = 'REGISTERED_ENTITY' "
            + " and mvc.data_transfer_group_id = :groupId";

    /**
     * Gives non-obsolete variables of the table a checked stamp when they have none. This moves
     * them from the null-stamp data query to the regular one. The outer "is null" test leaves rows
     * that already have a stamp unchanged.
     */
    private static final String RESET_NULL_CHECKED_STAMPS = "update nxcals_transfer_var_statuses "
            + " set last_checked_utc_stamp = :atStamp where variable_id in "
            + " ( select mv.variable_id from meta_variables mv "
            + "  join nxcals_transfer_var_statuses ntvs"
            + " on mv.variable_id = ntvs.variable_id"
            + "     where mv.rdb_source = :tableName"
            + "        and mv.obsolete_since_utc is null"
            + "       and ntvs.last_checked_utc_stamp is null"
            + " )"
            + "  and last_checked_utc_stamp is null";


    @Override
    protected String metadataQuery() {
        return META_DATA_QUERY;
    }

    @Override
    protected String pendingVariableChanges() {
        return PENDING_VARIABLE_CHANGES;
    }

    @Override
    protected String pendingVariableRegistrations() {
        return PENDING_VARIABLE_REGISTRATIONS;
    }

    @Override
    protected String getVariableChanges() {
        return GET_VARIABLE_CHANGES;
    }

    @Override
    protected String lockVariableChanges() {
        return LOCK_VARIABLE_CHANGES;
    }

    @Override
    protected String lockVariables() {
        return LOCK_VARIABLES;
    }

    @Override
    protected String resetNullCheckedStamps() {
        return RESET_NULL_CHECKED_STAMPS;
    }

    @Override
    protected String metadataLock() {
        return META_DATA_LOCK;
    }

    @Override
    protected String metadataLocked() {
        return META_DATA_LOCKED;
    }
}
