/* Stand-in for cern.accsoft.commons.dbaccess.jdbc.DefaultDataSourceProperties: credentials bound from the settings. */
package cern.accsoft.commons.dbaccess.jdbc;

import lombok.Data;

@Data
public class DefaultDataSourceProperties implements DataSourceProperties {
    private String user;
    private String password;
}
