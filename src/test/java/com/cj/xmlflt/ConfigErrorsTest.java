/*
 * Loads one malformed config at a time and expects two things: the startup output names the fault,
 * and the filter's static cnf table ends up null.
 */
package com.cj.xmlflt;

import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Hashtable;

import org.junit.Test;

public class ConfigErrorsTest
{
    private static final String SOURCE = "<xslsource name=\"html\">src/main/webapp/WEB-INF/html.xsl</xslsource>\n";
    private static final String DEFAULT = "<default xsl=\"html\" type=\"text/html\"/>\n";

    /**
     * Setting cnf to a fresh table first means a null afterwards can only come from this config's
     * failed load.
     */
    private static void assertRejected(String xml, String message) throws Exception
    {
        // a failed load leaves the static table null for the JVM: give each case a new one
        Field cnf = XMLFilter.class.getDeclaredField("cnf");
        cnf.setAccessible(true);
        cnf.set(null, new Hashtable());
        FilterContainer container = new FilterContainer(FilterContainer.config(xml));
        container.stop();
        assertTrue(container.started, container.started.contains(message));
        // Checks the reference itself: an empty table would not pass.
        assertTrue(cnf.get(null) == null);
    }

    @Test
    public void configsThatAreRejected() throws Exception
    {
        // An unclosed root fails to parse. Each later case breaks one part of an otherwise
        // complete config: an unknown element, a rule with neither agent nor accept, no source, no
        // default, and a default naming an undeclared source.
        assertRejected("<config>", "Error: ");
        assertRejected("<config>\n" + SOURCE + DEFAULT + "<xmlsource name=\"a\">b</xmlsource>\n</config>", "Node number:5. Invalid node");
        assertRejected("<config>\n" + SOURCE + DEFAULT + "<rule xsl=\"html\" type=\"text/html\"/>\n</config>", "Could not get condition for rule");
        assertRejected("<config>" + DEFAULT + "</config>", "Wrong configuration file");
        assertRejected("<config>\n" + SOURCE + SOURCE + "</config>", "Could not get default rule");
        assertRejected("<config>\n" + SOURCE + "<default xsl=\"htm\" type=\"text/html\"/>\n</config>", "Could not get xsl source htm\n");
    }
}
