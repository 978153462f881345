package norvelor

import org.codehaus.groovy.runtime.InvokerHelper

/**
 * Runs a module, e.g. "ezproxy" for norvelor.modules.EzproxyModule: the module and the workflow
 * modules it imports share one binding, then each step of the binding's pipeline runs in order.
 */
class Main {
    static void main(String[] args) {
        def binding = new Binding()
        def importModule = { Class module -> InvokerHelper.createScript(module, binding).run() }
        binding.importModule = importModule
        importModule(Class.forName("norvelor.modules.${args[0].capitalize()}Module"))
        try {
            binding.pipeline.each { it() }
        }
        finally {
            binding.camelContext.stop()
        }
    }
}
