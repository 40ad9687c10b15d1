/*
 * Checks that a config whose rule names an undeclared stylesheet is reported while the container
 * starts, and that requests the rule would match then come back untransformed.
 */
package com.cj.xmlflt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;

public class BadConfigTest
{
    @Test
    public void configThatFailsToLoadIsReportedAndRequestsPassThrough() throws Exception
    {
        FilterContainer container = new FilterContainer(FilterContainer.config("<config>\n"
            + "<xslsource name=\"html\">src/main/webapp/WEB-INF/html.xsl</xslsource>\n"
            + "<rule xsl=\"htm\" type=\"text/plain\" agent=\"Lynx\"/>\n"
            + "<default xsl=\"html\" type=\"text/html\"/>\n</config>"));
        try
        {
            // Only html is declared, so the rule's htm cannot be resolved and the load message
            // names it.
            assertTrue(container.started, container.started.contains("Could not get xsl source htm\n"));
            // Lynx matches the broken rule; endsWith is used because the reply also holds the
            // status line and headers.
            String response = container.get("/sample.xml", "User-Agent: Lynx\r\n");
            // the response comes back one char a byte
            assertTrue(response, response.endsWith(new String(Files.readAllBytes(Paths.get("src/main/webapp/sample.xml")), "ISO-8859-1")));
        }
        finally
        {
            container.stop();
        }
    }
}
