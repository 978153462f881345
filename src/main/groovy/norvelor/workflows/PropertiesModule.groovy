package norvelor.workflows

// Filled from the classpath file named after projectName, which must be bound.
properties = new Properties()
getClass().getResourceAsStream("/${projectName}.properties").withStream { properties.load(it) }
