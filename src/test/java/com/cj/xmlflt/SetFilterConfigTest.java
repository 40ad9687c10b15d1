/*
 * Gives XMLFilter its config through setFilterConfig instead of through the container's init. A
 * wrapper filter then passes requests to it, and a Lynx request must come back transformed.
 */
package com.cj.xmlflt;

import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.util.Enumeration;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

import org.eclipse.jetty.servlet.FilterHolder;
import org.junit.Test;

public class SetFilterConfigTest
{
    @Test
    public void configHandedOverBySetFilterConfigIsLoaded() throws Exception
    {
        final XMLFilter filter = new XMLFilter();
        // Only the config parameter has a value and the servlet context is null, so the test
        // passes only if loading from this object needs neither.
        filter.setFilterConfig(new FilterConfig()
        {
            public String getFilterName() { return "xmlfilter"; }
            public ServletContext getServletContext() { return null; }
            public String getInitParameter(String name) { return "config".equals(name) ? "src/main/webapp/WEB-INF/xmlfilter.xml" : null; }
            public Enumeration<String> getInitParameterNames() { return null; }
        });
        // the container's init goes to this filter, which hands requests to XMLFilter alone
        FilterContainer container = new FilterContainer(new FilterHolder(new Filter()
        {
            public void init(FilterConfig config) {}
            public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException
            {
                filter.doFilter(request, response, chain);
            }
            public void destroy() {}
        }), "unused");
        try
        {
            String response = container.get("/sample.xml", "User-Agent: Lynx\r\n");
            // The bullet text is produced only by the stylesheet the example config picks for
            // Lynx, so it shows the config was loaded.
            assertTrue(response, response.contains("* First"));
        }
        finally
        {
            container.stop();
        }
    }
}
