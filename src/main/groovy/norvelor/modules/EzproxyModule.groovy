/*
 * Configures the ezproxy log load: each log line is split on "||" into at most 15 fields, lines
 * without exactly 15 fields are rejected, and the remaining ones are mapped to named columns by
 * array position or by closures over the Camel exchange. The mapped rows are then checked against
 * per-column type, length and regex rules. Those rules are held in plain script variables
 * alongside the file name filter, normalizations and a two-step pipeline.
 */
package norvelor.modules

import groovy.transform.Field
import norvelor.workflows.CamelContextModule
import norvelor.workflows.DataSourceModule
import norvelor.workflows.FileToLoadingTableModule
import norvelor.workflows.MapperModule
import norvelor.workflows.PropertiesModule
import norvelor.workflows.SchemaUpdateModule
import norvelor.workflows.ValidatorModule
import org.apache.camel.Exchange
import org.slf4j.Logger
import org.slf4j.LoggerFactory

// @Field turns the logger into a field of the script class instead of a local of the script body,
// so closures such as proxy_time can reach it.
@Field
private static final Logger log = LoggerFactory.getLogger(EzproxyModule)

projectName = "ezproxy"

importModule(CamelContextModule)
importModule(PropertiesModule)
importModule(DataSourceModule)
importModule(MapperModule)
importModule(SchemaUpdateModule)
importModule(FileToLoadingTableModule)
importModule(ValidatorModule)

// This is both the split limit and the exact field count validArray requires. A line with only 12
// delimiters yields 13 fields and is rejected, while extra delimiters stay inside the 15th field
// (cookies, index 14).
ezproxyLogWidth = 15
// split takes a regex, so the pipes are escaped to match a literal "||".
delimiter = /\|\|/

/**
 * splits an individual ezproxy log line from a tokenized string to an array
 */
lineToArray = {
    String line = it.in.body.get(0)
    def splitLine = line.split(delimiter, ezproxyLogWidth)
    it.out.headers.putAll(it.in.headers)
    it.out.body = splitLine
    splitLine
}

//some constant keys
listToMapMapping = [
        ref_url_key       : ["ref_url"],
        url_key           : ["url"],
        ezproxy_id_key    : ["ezproxy_id"],
        source_file_key   : ["source_file"],
        agent_key         : ["agent"],
        response_key      : ["http_method", "http_status", "response_size"],
        patron_ip_key     : ["patron_ip"],
        patron_address_key: ["city", "state", "country"],
        patron_id_key     : ["patron_id"],
        patron_ip         : 0,
        city              : 1,
        state             : 2,
        country           : 3,
        patron_id         : 5,
        proxy_time        : {
            // Index 6 is the timestamp field, while index 4 is not mapped to any column.
            String timeText = it.in.body[6]
            try {
                // If parsing fails, a warning is logged and null is returned, so the row gets a
                // null proxy_time rather than aborting the line.
                Date.parse("[dd/MMM/yyyy:HH:mm:ss Z]", timeText)
            }
            catch (Exception e) {
                log.warn("could not parse the date {}", timeText)
                return null
            }
        },
        http_method       : 7,
        url               : 8,
        http_status       : 9,
        response_size     : 10,
        ref_url           : 11,
        agent             : 12,
        ezproxy_id        : 13,
        cookies           : 14,
        source_file       : {
            // The assert makes a missing file name header fail the exchange instead of storing an
            // empty source_file.
            String fileName = it.in.getHeader(Exchange.FILE_NAME_ONLY, String)
            assert fileName, "ezproxy file name should not be null"
            fileName
        },
        line_num          : {
            // Camel's split index is zero-based, so the first line of a file gets line_num 1.
            it.getProperty(Exchange.SPLIT_INDEX, int) + 1
        }
]

//validation stuff
//======================================================
defaultValidationMap = [type: String, length: 32]
defaultKeyType = [type: byte[]]

validationMap = [
        ref_url_key       : defaultKeyType,
        url_key           : defaultKeyType,
        source_file_key   : defaultKeyType,
        ezproxy_id_key    : defaultKeyType,
        response_key      : defaultKeyType,
        agent_key         : defaultKeyType,
        patron_address_key: defaultKeyType,
        patron_id_key     : defaultKeyType,
        patron_ip_key     : defaultKeyType,
        patron_ip         : [regex: /\b\d{1,3}\.\d{1,3}\.\d{1,3}\.\d{1,3}\b/, type: String],
        city              : defaultValidationMap,
        http_method       : [length: 12, type: String],
        state             : [length: 2, type: String],
        agent             : [length: 1024, type: String],
        source_file       : defaultValidationMap,
        line_num          : [type: Integer],
        country           : defaultValidationMap,
        patron_id         : defaultValidationMap,
        http_status       : [type: Integer],
        response_size     : [type: Integer],
        ref_url           : [type: String, length: 2000],
        url               : [type: String, length: 2000],
        ezproxy_id        : defaultValidationMap
]

// On a size mismatch the error is passed to validationErrorHandler and false is returned, so the
// filter drops the line.
validArray = {
    def isValid = true
    try {
        assert ezproxyLogWidth == it.in.body.size()
    }
    catch (AssertionError e) {
        validationErrorHandler.handle(e, it)
        isValid = false
    }
    return isValid
}

//======================================================

fileNameFilter = /ezproxy.log.\d{8}.gz/

// Order matters: the size check must run before the list-to-map step, because the mapping reads
// indexes up to 14.
processLine = {
    it.
            process(lineToArray).
            filter(validArray).
            process(transformListToMap).
            filter(validateMap)
}

normalizations = [
        ez_patron : [
                key    : ["ez_patron_id"],
                columns: ["ez_patron"]
        ]
]

pipeline = [schemaUpdate, fileToLoadingTable]
