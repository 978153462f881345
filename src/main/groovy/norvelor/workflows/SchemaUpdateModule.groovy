package norvelor.workflows

import groovy.sql.Sql

/** runs the shipped ${projectName}.sql, whose statements may run any number of times */
schemaUpdate = {
    new Sql(dataSource).execute(SchemaUpdateModule.getResource("/${projectName}.sql").text)
}
