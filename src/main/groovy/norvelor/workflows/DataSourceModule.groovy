/*
 * Pools JDBC connections using properties, so PropertiesModule must load first.
 */
package norvelor.workflows

import org.apache.commons.dbcp2.BasicDataSource

dataSource = new BasicDataSource(url: properties.'jdbc.url', username: properties.'jdbc.user',
        password: properties.'jdbc.password')
