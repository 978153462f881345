/*
 * Runs the ezproxy module end to end: each test writes gzipped logs into target/test-logs, calls
 * Main, then reads ezproxy_loading from an in-memory H2 database that DB_CLOSE_DELAY=-1 keeps open
 * for the JVM's life.
 */
package norvelor

import groovy.sql.Sql
import java.util.zip.GZIPOutputStream
import org.junit.Before
import org.junit.Test

class MainTest {
    static final Sql db = Sql.newInstance('jdbc:h2:mem:ezproxy;MODE=PostgreSQL;DB_CLOSE_DELAY=-1')
    static final File logs = new File('target/test-logs')

    /**
     * Joins the default values with '||'; an override keeps its key's position, so line(state:
     * 'OSL') changes only the fourth field.
     */
    static String line(Map changes = [:]) {
        def fields = [patron_ip: '10.0.0.1', city: 'Oslo', state: 'OS', country: 'NO', unmapped: '-', patron_id: 'p1',
                      proxy_time: '[23/Dec/2026:12:30:00 +0000]', http_method: 'GET', url: 'http://a.example/x', http_status: '200',
                      response_size: '512', ref_url: 'http://ref.example/', agent: 'Mozilla', ezproxy_id: 'ez1', cookies: 'c=1']
        (fields + changes).values().join('||')
    }

    /** runs the ezproxy load on the given gzipped files, answering what it logged */
    static String load(Map<String, List<String>> files) {
        // Emptied first, because the loader waits for each matching file present when it starts.
        logs.deleteDir()
        logs.mkdirs()
        files.each { name, lines -> new File(logs, name).withOutputStream { new GZIPOutputStream(it).withWriter { it << lines.join('\n') } } }
        def err = System.err
        def logged = new ByteArrayOutputStream()
        // Captures stderr, where rejections are expected to be logged; finally restores it even if
        // main throws.
        System.err = new PrintStream(logged, true)
        try {
            Main.main('ezproxy')
        }
        finally {
            System.err = err
        }
        logged.toString()
    }

    @Before
    void dropLoadingTable() {
        // Each test then depends on the schema script to recreate the table.
        db.execute('drop table if exists ezproxy_loading')
    }

    @Test
    void schemaUpdateCreatesTheLoadingTableAndRunsAgain() {
        // The second run checks the script runs again; an empty directory makes a zero latch, so
        // each load returns at once.
        2.times { load([:]) }
        assert db.firstRow('select count(*) as n from ezproxy_loading').n == 0
    }

    @Test
    void loadsTheMatchingLogFiles() {
        load(['ezproxy.log.20261223.gz': [line(cookies: 'c=1||d=2'), line(url: 'http://a.example/y', http_status: '404')],
              'other.log.gz'           : [line()]])
        def rows = db.rows('select * from ezproxy_loading order by line_num')
        assert rows*.line_num == [1, 2]
        // other.log.gz yields no rows, so it must fall outside the module's file name filter.
        assert rows*.source_file == ['ezproxy.log.20261223.gz'] * 2
        assert rows*.http_status == [200, 404] && rows[0].response_size == 512
        assert rows[0].subMap('patron_ip', 'state', 'patron_id', 'url', 'cookies') ==
                [patron_ip: '10.0.0.1', state: 'OS', patron_id: 'p1', url: 'http://a.example/x', cookies: 'c=1||d=2']
        assert rows[0].proxy_time.time == Date.parse('yyyy-MM-dd HH:mm Z', '2026-12-23 12:30 +0000').time
        assert rows[0].agent_key && rows[0].agent_key == rows[1].agent_key
        assert rows[0].url_key != rows[1].url_key && rows[0].response_key != rows[1].response_key
    }

    @Test
    void dropsInvalidLinesAndKeepsUnparseableDates() {
        def logged = load(['ezproxy.log.20261222.gz': [line(proxy_time: 'yesterday'), line().split(/\|\|/)[0..12].join('||'),
                                                      line(http_status: 'abc'), line(state: 'OSL'), line(patron_ip: '10.0.1')]])
        def rows = db.rows('select line_num, proxy_time from ezproxy_loading')
        assert rows == [[LINE_NUM: 1, PROXY_TIME: null]]
        (2..5).each { assert logged.contains("rejected line $it of ezproxy.log.20261222.gz") }
    }
}
