package norvelor.workflows

import groovy.sql.Sql
import java.sql.Timestamp
import java.util.concurrent.CountDownLatch
import org.apache.camel.builder.RouteBuilder
import org.apache.camel.support.SynchronizationAdapter

/**
 * loads each file of the log directory whose name matches fileNameFilter into
 * ${projectName}_loading, a line a row, and returns once every file there at its start is loaded
 */
fileToLoadingTable = {
    def directory = new File(properties.'log.directory')
    def done = new CountDownLatch((directory.list() ?: []).count { it ==~ fileNameFilter })
    def columns = listToMapMapping.keySet() as List
    String insert = "insert into ${projectName}_loading (${columns.join(', ')}) values (${columns.collect { '?' }.join(', ')})"
    def sql = new Sql(dataSource)
    camelContext.addRoutes(new RouteBuilder() {
        void configure() {
            def lines = from("file:${directory.path}?include=RAW(${fileNameFilter})").
                    process { it.addOnCompletion([onDone: { done.countDown() }] as SynchronizationAdapter) }.
                    unmarshal().gzip().
                    split(body().tokenize("\n")).streaming().
                    process { it.in.body = [it.in.getBody(String)] }
            processLine(lines).process {
                Map row = it.in.body
                sql.executeInsert(insert, columns.collect { row[it] instanceof Date ? new Timestamp(row[it].time) : row[it] })
            }
        }
    })
    done.await()
}
