/*
 * Spring configuration that sets up Kerberos login, the NXCALS metadata service clients, and the
 * two system specs that every metadata query is scoped to. The system specs are looked up by name
 * through the system-spec client when the context starts. The context fails to start if a name is
 * unknown. Both specs are injected into an anonymous ConditionBuilder, which builds query
 * conditions. Entity, variable and changelog conditions are restricted to the variable system's
 * id. Hierarchy conditions use the hierarchy system's id.
 */
package cern.nxcals.ds.importer.metadata.config;

import cern.nxcals.api.domain.SystemSpec;
import cern.nxcals.api.extraction.metadata.EntityService;
import cern.nxcals.api.extraction.metadata.HierarchyService;
import cern.nxcals.api.extraction.metadata.ServiceClientFactory;
import cern.nxcals.api.extraction.metadata.SystemSpecService;
import cern.nxcals.api.extraction.metadata.VariableChangelogService;
import cern.nxcals.api.extraction.metadata.VariableService;
import cern.nxcals.api.extraction.metadata.queries.Entities;
import cern.nxcals.api.extraction.metadata.queries.Hierarchies;
import cern.nxcals.api.extraction.metadata.queries.VariableChangelogs;
import cern.nxcals.api.extraction.metadata.queries.Variables;
import cern.nxcals.api.security.KerberosRelogin;
import cern.nxcals.ds.importer.metadata.hierarchy.model.HierarchyVariable;
import cern.nxcals.ds.importer.metadata.query.ConditionBuilder;

import com.github.rutledgepaulv.qbuilders.conditions.Condition;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class NxcalsBeansConfig {

    /**
     * Key in the entity key-value map under which the entity name is matched in
     * createEntityCondition.
     */
    public static final String VARIABLE_NAME = "variable_name";
    public static final String VARIABLE_VALUE = "value";

    @Value("${nxcals.system.name}")
    public String systemName;

    /**
     * Falls back to CERN when the property is not set, so hierarchies can belong to a different
     * system than variables.
     */
    @Value("${nxcals.hierarchy.system.name:CERN}")
    public String hierarchySystemName;

    /*
     * ************************************************************************************************ Kerberos
     * ************************************************************************************************
     */

    @Bean(name = "kerberos", initMethod = "start")
    public KerberosRelogin kerberosRelogin(@Value("${kerberos.principal}") String principal,
                                           @Value("${kerberos.keytab}") String keytab,
                                           @Value("${kerberos.relogin:true}") boolean enableRelogin){
        // Spring calls start right after construction because of initMethod. Relogin is on unless
        // kerberos.relogin is set to false.
        return new KerberosRelogin(principal, keytab, enableRelogin);
    }

    /*
     * ************************************************************************************************ NXCALS Clients
     * **************************************************************************************************
     */

    @Bean
    public SystemSpecService systemService(){
        // The service clients are created with no arguments and are singletons shared by all beans
        // that inject them.
        return ServiceClientFactory.createSystemSpecService();
    }

    @Bean
    public EntityService entityService(){
        return ServiceClientFactory.createEntityService();
    }

    @Bean
    public VariableService variableService(){
        return ServiceClientFactory.createVariableService();
    }

    @Bean
    public VariableChangelogService variableChangelogService(){
        return ServiceClientFactory.createVariableChangelogService();
    }

    @Bean
    public HierarchyService hierarchyService(){
        return ServiceClientFactory.createHierarchyService();
    }

    /*
     * ************************************************************************************************ System
     * **************************************************************************************************
     */

    @Bean
    public SystemSpec variableSystemSpec() {
        // Resolved once at startup, so a wrong nxcals.system.name makes context creation fail
        // rather than later queries.
        return getSystemSpecByName(systemName);
    }

    @Bean
    public SystemSpec hierarchySystemSpec() {
        return getSystemSpecByName(hierarchySystemName);
    }

    private SystemSpec getSystemSpecByName(String name) {
        // Calling systemService() here goes through the @Configuration proxy, so it reuses the
        // singleton client bean instead of creating a new one on each lookup.
        return systemService().findByName(name).orElseThrow(() -> new IllegalStateException("NXCALS system " + name + " not found"));
    }

    /*
     * ************************************************************************************************ Conditions
     * **************************************************************************************************
     */

    @Bean
    public ConditionBuilder conditionBuilder(@Qualifier("variableSystemSpec") SystemSpec variableSystemSpec,
                                             @Qualifier("hierarchySystemSpec") SystemSpec hierarchySystemSpec) {
        // The anonymous builder captures both resolved specs, so every condition it returns is
        // bound to their ids.
        return new ConditionBuilder() {
            @Override
            public Condition<Entities> createEntityCondition(String entityName) {
                // An entity must match the variable system id and have key values equal to a
                // one-entry map. For example, entityName "X" gives {variable_name=X}, which is
                // checked against the variable system spec.
                return Entities.suchThat().systemId().eq(variableSystemSpec.getId()).and().keyValues().eq(variableSystemSpec,
                        Collections.singletonMap(VARIABLE_NAME, entityName));
            }

            @Override
            public Condition<Variables> createVariableCondition(String name) {
                // The name is compared case-insensitively, so "abc" and "ABC" select the same
                // variable within the system.
                return Variables.suchThat().systemId().eq(variableSystemSpec.getId()).and().variableName().caseInsensitive().eq(name);
            }

            @Override
            public Condition<Variables> createManyVariablesCondition(List<HierarchyVariable> hierVars) {

                // Each hierarchy variable gets its own system-scoped, case-insensitive name
                // clause.
                List<Condition<Variables>> conditions = new ArrayList<>();
                for(HierarchyVariable hierVar : hierVars) {
                    conditions.add(Variables.suchThat().systemId().eq(variableSystemSpec.getId()).and().variableName().caseInsensitive().eq(hierVar.getVariableName()));
                }
                // The clauses are joined with OR, so a variable matches if it matches any one
                // entry. Repeated names just repeat a clause.
                return Variables.suchThat().or(conditions);
            }

            @Override
            public Condition<Hierarchies> createHierarchyCondition(String path) {
                // Scoped to the hierarchy system, not the variable system, and the path is
                // compared case-insensitively.
                return Hierarchies.suchThat().systemId().eq(hierarchySystemSpec.getId()).and().path().caseInsensitive().eq(path);
            }

            @Override
            public Condition<VariableChangelogs> createVariableChangeCondition(long variableId, String oldName, String newName) {
                // Matches on the new system id, the variable id and both names. The names are
                // compared exactly here, unlike the case-insensitive variable lookups.
                return VariableChangelogs.suchThat().newSystemId().eq(variableSystemSpec.getId()).and().variableId().eq(variableId).and()
                        .oldVariableName().eq(oldName).and().newVariableName().eq(newName);
            }
        };
    }
}
