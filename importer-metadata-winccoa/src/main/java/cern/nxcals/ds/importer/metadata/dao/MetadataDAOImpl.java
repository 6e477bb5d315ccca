/*
 * Reads the unregistered WinCC OA hierarchies and hierarchy-variable links with named-parameter
 * queries and maps each row through the model builders. It writes the registered flags back in
 * JDBC batches through batchUpdateOf. batchUpdateOf filters the given elements and binds each
 * survivor's bean properties to the statement's named parameters. The variable queries come from
 * VariableDAOImpl, which receives the same template.
 */
package cern.nxcals.ds.importer.metadata.dao;

import cern.nxcals.ds.importer.metadata.hierarchy.model.HierarchyVariable;
import cern.nxcals.ds.importer.metadata.hierarchy.model.LocalHierarchy;

import java.util.Collection;
import java.util.function.Predicate;

import javax.transaction.Transactional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.jdbc.core.namedparam.SqlParameterSourceUtils;
import org.springframework.stereotype.Repository;

/**
 * The WinCC OA metadata tables: the variables and changes of VariableDAOImpl, and the local
 * hierarchies (meta_hierarchies) with their variables (meta_hierarchy_variables), both flagged
 * registered Y/N.
 */
@Repository
public class MetadataDAOImpl extends VariableDAOImpl implements MetadataDAO {

    /**
     * Ordered by path, so a parent (a prefix of its children's paths) comes before its children.
     * A hierarchy without parent has a null parent path and is top level.
     */
    private static final String GET_HIERARCHIES_TO_REGISTER =
            "select h.hierarchy_id, h.hierarchy_name, h.description, p.hierarchy_path parent_path "
                    + "from meta_hierarchies h "
                    + "left join meta_hierarchies p on (p.hierarchy_id = h.parent_hierarchy_id) "
                    + "where h.registered = 'N' "
                    + "order by h.hierarchy_path";

    /**
     * :id is bound from each LocalHierarchy's id property.
     */
    private static final String UPDATE_REGISTERED_HIERARCHY =
            "update meta_hierarchies set registered = 'Y' where hierarchy_id = :id";

    /**
     * :parentNodePath is bound from the child's parentNodePath, so the row whose own path equals
     * it, which is the parent, is reset to 'N'. A null parent path matches no row, because = null
     * is never true in SQL.
     */
    private static final String SET_HIERARCHY_UNREGISTERED =
            "update meta_hierarchies set registered = 'N' where hierarchy_path = :parentNodePath";

    /**
     * Only variables registered locally, attached to hierarchies registered locally.
     */
    private static final String GET_HIERARCHY_VARIABLES_TO_REGISTER =
            "select hv.hierarchy_id, h.hierarchy_path, mv.variable_name "
                    + "from meta_hierarchy_variables hv "
                    + "join meta_hierarchies h on (h.hierarchy_id = hv.hierarchy_id) "
                    + "join meta_variables mv on (mv.variable_id = hv.variable_id) "
                    + "where hv.registered = 'N' "
                    + "and h.registered = 'Y' "
                    + "and mv.variable_status = 'REGISTERED_VARIABLE'";

    /**
     * hierarchyId and variableName are bound from the HierarchyVariable. Because the variable is
     * found by name through the subquery, every local variable with that name is flagged within
     * the hierarchy.
     */
    private static final String UPDATE_REGISTERED_HIERARCHY_VARIABLE =
            "update meta_hierarchy_variables set registered = 'Y' "
                    + "where hierarchy_id = :hierarchyId "
                    + "and variable_id in (select variable_id from meta_variables where variable_name = :variableName)";

    /**
     * This field holds the same template that is passed to super.
     */
    private final NamedParameterJdbcTemplate jdbcTemplate;

    @Autowired
    public MetadataDAOImpl(NamedParameterJdbcTemplate template) {
        super(template);
        this.jdbcTemplate = template;
    }

    @Override
    public Collection<LocalHierarchy> getHierarchiesToRegister() {
        // One LocalHierarchy is built per row. parent_path is null for a top-level hierarchy
        // because of the left join.
        return jdbcTemplate.query(GET_HIERARCHIES_TO_REGISTER, (rs, rowNum) -> LocalHierarchy.builder()
                .id(rs.getLong("hierarchy_id"))
                .name(rs.getString("hierarchy_name"))
                .description(rs.getString("description"))
                .parentNodePath(rs.getString("parent_path"))
                .build());
    }

    @Override
    @Transactional
    public void updateRegisteredHierarchies(Collection<LocalHierarchy> hierarchies) {
        // Only hierarchies with isRegistered true are written. The others stay 'N' and are read
        // again by the next getHierarchiesToRegister.
        batchUpdateOf(hierarchies, LocalHierarchy::isRegistered, UPDATE_REGISTERED_HIERARCHY);
    }

    @Override
    @Transactional
    public void setParentHierarchiesAsUnregistered(Collection<LocalHierarchy> hierarchies) {
        // Every given hierarchy is used, with no filter, so each one's parent path is reset.
        batchUpdateOf(hierarchies, h -> true, SET_HIERARCHY_UNREGISTERED);
    }

    @Override
    public Collection<HierarchyVariable> getHierarchyVariablesToRegister() {
        // One element is built per linked variable, carrying the hierarchy's path and the
        // variable's name.
        return jdbcTemplate.query(GET_HIERARCHY_VARIABLES_TO_REGISTER, (rs, rowNum) -> HierarchyVariable.builder()
                .hierarchyId(rs.getLong("hierarchy_id"))
                .hierarchyPath(rs.getString("hierarchy_path"))
                .variableName(rs.getString("variable_name"))
                .build());
    }

    @Override
    @Transactional
    public void updateRegisteredHierarchyVariables(Collection<HierarchyVariable> hierarchyVariables) {
        // Only links with isRegistered true become 'Y'. Failed ones stay 'N' and are returned
        // again on the next read.
        batchUpdateOf(hierarchyVariables, HierarchyVariable::isRegistered, UPDATE_REGISTERED_HIERARCHY_VARIABLE);
    }

    /**
     * Runs the statement once per selected element, its named parameters read as bean properties.
     */
    private <T> void batchUpdateOf(Collection<T> data, Predicate<T> filter, String query) {
        // createBatch reads each selected object's properties by the parameter names in the
        // statement.
        Object[] selected = data.stream().filter(filter).toArray();
        // An empty selection, including an empty input, makes no call to the database.
        if (selected.length > 0) {
            jdbcTemplate.batchUpdate(query, SqlParameterSourceUtils.createBatch(selected));
        }
    }
}
