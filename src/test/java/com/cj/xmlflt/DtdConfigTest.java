/*
 * Checks that a config whose DOCTYPE points at a DTD file that does not exist still loads, and
 * that its default rule then renders HTML.
 */
package com.cj.xmlflt;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class DtdConfigTest
{
    @Test
    public void configNamingAnUnreadableDtdLoads() throws Exception
    {
        FilterContainer container = new FilterContainer(FilterContainer.config(
            "<!DOCTYPE config SYSTEM \"no-such-config.dtd\">\n<config>\n"
            + "<xslsource name=\"html\">src/main/webapp/WEB-INF/html.xsl</xslsource>\n"
            + "<default xsl=\"html\" type=\"text/html\"/>\n</config>"));
        try
        {
            String response = container.get("/sample.xml", "");
            // The h1 heading comes from the html stylesheet, so the default rule ran.
            assertTrue(response, response.contains("<h1>Sample page</h1>"));
        }
        finally
        {
            container.stop();
        }
    }
}
