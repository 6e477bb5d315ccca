/* Stand-in for the metadata service: one group of paths. */
package cern.nxcals.stubs.metadata;

import java.util.List;

/**
 * Adds the paths of one resource (systems, variables, entity resources...) to the router, over the shared store.
 */
@FunctionalInterface
public interface Routes {
    /**
     * The groups of paths the stand-in serves, one line each.
     */
    List<Routes> ALL = List.of(
            (router, store) -> router.add("POST", "/systems/findAll", request -> store.find("systems", request.body())),
            new VariableRoutes(),
            new EntityRoutes(),
            new HierarchyRoutes(),
            new GroupRoutes(),
            new EntityResourceRoutes()
    );

    void register(Router router, Store store);
}
