package norvelor.workflows

import groovy.transform.Field
import org.apache.camel.Exchange
import org.slf4j.Logger
import org.slf4j.LoggerFactory

@Field
private static final Logger log = LoggerFactory.getLogger(ValidatorModule)

/** logs a rejected line with its file and line number */
validationErrorHandler = [handle: { Throwable error, Exchange exchange ->
    log.warn("rejected line {} of {}: {}", exchange.getProperty(Exchange.SPLIT_INDEX, int) + 1,
            exchange.in.getHeader(Exchange.FILE_NAME_ONLY), error.message)
}]

/**
 * converts each value of the map to its validationMap type and checks its length and regex; the
 * first failure goes to validationErrorHandler and drops the line
 */
validateMap = { exchange ->
    Map row = exchange.in.body
    try {
        validationMap.each { column, rule ->
            def value = row[column]?.asType(rule.type)
            row[column] = value
            if (value instanceof String && rule.length) {
                assert value.length() <= rule.length, "$column is longer than $rule.length"
            }
            if (value != null && rule.regex) {
                assert value ==~ rule.regex, "$column does not match $rule.regex"
            }
        }
        return true
    }
    catch (Throwable e) {
        validationErrorHandler.handle(e, exchange)
        return false
    }
}
