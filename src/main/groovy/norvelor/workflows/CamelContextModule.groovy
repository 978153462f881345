/*
 * Starts one Camel context in the shared binding; Main stops it later.
 */
package norvelor.workflows

import org.apache.camel.impl.DefaultCamelContext

camelContext = new DefaultCamelContext()
camelContext.start()
