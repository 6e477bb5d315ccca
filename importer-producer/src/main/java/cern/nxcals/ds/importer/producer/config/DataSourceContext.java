/*
 * Spring configuration for database access. It loads a tnsnames file through the ResourceLoader
 * and picks a DataSourceManager identifier by schema name to build the DataSource. That source is
 * wrapped in a JdbcTemplate with a configured fetch size and query timeout, a named-parameter
 * template and a stored-procedure DAO. Connection settings come from two bound property beans.
 * Calls between these @Bean methods go through the @Configuration proxy, so each one reuses the
 * container's single instance instead of building a new data source.
 */
package cern.nxcals.ds.importer.producer.config;

import cern.accsoft.commons.dbaccess.jdbc.DataSourceManager;
import cern.accsoft.commons.dbaccess.jdbc.DataSourceProperties;
import cern.accsoft.commons.dbaccess.jdbc.DefaultDataSourceProperties;
import cern.nxcals.ds.importer.producer.dao.StoredProcedureBatchDAO;
import cern.nxcals.ds.importer.producer.dao.StoredProcedureBatchDAOImpl;

import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.io.ResourceLoader;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.retry.annotation.EnableRetry;

/**
 * Class used to construct all data-source objects.
 */
@Configuration
@EnableRetry
public class DataSourceContext {
	private static final Logger log = LoggerFactory.getLogger(DataSourceContext.class);

	@Autowired
	private ResourceLoader resourceLoader;

	/**
	 * Rows fetched per round trip on this template, default 100.
	 */
	@Value("${producer.jdbc.fetch.size:100}")
	private int dataFetchSize;

	/**
	 * Query timeout in seconds, default 120.
	 */
	@Value("${producer.jdbc.query.timeout.sec:120}")
	private int queryTimeout;

	/**
	 * Main data source to use. Note: The tnsnames.ora file needs to be provided.
	 * @return the data source bean.
	 * @throws SQLException
	 */
	@Bean
	public DataSource dataSource() throws SQLException {
		DBProperties db = dbProperties();
		// Resolving the path with the ResourceLoader means prefixes such as classpath: or file:
		// are honoured.
		DataSourceManager manager = new DataSourceManager(resourceLoader.getResource(db.getTnsnamesOraPath()));

		DataSourceProperties properties = dsProperties();
		// The schema string must exactly match an enum constant name, otherwise valueOf throws
		// IllegalArgumentException; a null schema throws NullPointerException.
		return manager.getDataSourceFor(DataSourceManager.DataSourceIdentifier.valueOf(db.getSchema()), properties);
	}

	/**
	 * Template for running queries with named parameters.
	 * @return the NamedParameterJdbcTemplate
	 * @throws SQLException
	 */
	@Bean
	public NamedParameterJdbcTemplate namedParameterJdbcTemplate() throws SQLException {
		return new NamedParameterJdbcTemplate(jdbcTemplate());
	}

	/**
	 * Template for running queries.
	 * @return the JdbcTemplate
	 * @throws SQLException
	 */
	@Bean
	public JdbcTemplate jdbcTemplate() throws SQLException {
		JdbcTemplate template = new JdbcTemplate(dataSource());
		log.info("Setting jdbc fetch size to {} for winccoa data source", dataFetchSize);
		template.setFetchSize(dataFetchSize);
		template.setQueryTimeout(queryTimeout);
		// Opening a connection here means an unreachable database fails bean creation at startup.
		// try-with-resources closes the connection again.
		try (Connection connection = template.getDataSource().getConnection()) {
			connection.setAutoCommit(false);
		}
		return template;
	}

	/**
	 * Stored procedure DAO.
	 * @return the storedProcedure used for data fetching.
	 * @throws SQLException
	 */
	@Bean
	public StoredProcedureBatchDAO storedProcedure() throws SQLException{
		// The DAO gets both the data source and the shared template, so it uses the same fetch
		// size and timeout.
		StoredProcedureBatchDAOImpl procedure = new StoredProcedureBatchDAOImpl(dataSource());
		procedure.setJdbcTemplate(jdbcTemplate());
		return procedure;
	}

	/**
	 * Fields of the returned object are filled from properties under this prefix after the bean is
	 * created.
	 */
	@ConfigurationProperties(prefix="spring.datasource.data-source-properties")
	@Bean
	public DataSourceProperties dsProperties() {
		return new DefaultDataSourceProperties();
	}

	@ConfigurationProperties(prefix="spring.datasource.db-properties")
	@Bean
	public DBProperties dbProperties() {
		return new DBProperties();
	}

	/**
	 * Holder for the tnsnames path and schema name. Both stay null until the properties under the
	 * db-properties prefix are bound.
	 */
	static class DBProperties {
		private String tnsnamesOraPath;
		private String schema;

		public String getTnsnamesOraPath() {
			return tnsnamesOraPath;
		}

		public void setTnsnamesOraPath(String tnsnamesOraPath) {
			this.tnsnamesOraPath = tnsnamesOraPath;
		}

		public String getSchema() {
			return schema;
		}

		public void setSchema(String schema) {
			this.schema = schema;
		}
	}
}
