package norvelor.workflows

import java.security.MessageDigest

/**
 * maps the String[] in the body to a map per listToMapMapping: an index takes that field, a closure
 * is called with the exchange, a list of columns gets an MD5 digest of their values
 */
transformListToMap = { exchange ->
    def fields = exchange.in.body
    def row = listToMapMapping.collectEntries { column, source ->
        [column, source instanceof Integer ? fields[source] : source instanceof Closure ? source(exchange) : null]
    }
    listToMapMapping.findAll { it.value instanceof List }.each { column, columns ->
        row[column] = MessageDigest.getInstance("MD5").digest(columns.collect { row[it] }.join("||").getBytes("UTF-8"))
    }
    exchange.in.body = row
}
