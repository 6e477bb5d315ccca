/* Stand-in for cern.accsoft.commons.dbaccess.jdbc.DataSourceProperties: the credentials of a data source. */
package cern.accsoft.commons.dbaccess.jdbc;

/**
 * What a data source connects with, besides the address that the tnsnames.ora gives.
 */
public interface DataSourceProperties {
    String getUser();

    String getPassword();
}
