/*
 * An embedded Jetty without a port: the given filter in front of the example web application's
 * files and of /notype, a servlet that writes through getWriter and sets no content type.
 */
package com.cj.xmlflt;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.EnumSet;

import javax.servlet.DispatcherType;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.LocalConnector;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.DefaultServlet;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;

class FilterContainer
{
    private Server server = new Server();
    private LocalConnector connector = new LocalConnector(server);
    /** What was printed while the container started, the filter's messages among it. */
    String started;

    public static class NoType extends HttpServlet
    {
        protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException
        {
            response.getWriter().print("<page>no type</page>");
        }
    }

    /** XMLFilter, started by the container with the given config file. */
    FilterContainer(String config) throws Exception
    {
        this(new FilterHolder(XMLFilter.class), config);
    }

    FilterContainer(FilterHolder filter, String config) throws Exception
    {
        ServletContextHandler context = new ServletContextHandler();
        context.setResourceBase("src/main/webapp");
        filter.setInitParameter("config", config);
        context.addFilter(filter, "/*", EnumSet.of(DispatcherType.REQUEST));
        context.addServlet(DefaultServlet.class, "/");
        context.addServlet(NoType.class, "/notype");
        server.addConnector(connector);
        server.setHandler(context);
        PrintStream stdout = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try
        {
            server.start();
        }
        finally
        {
            System.setOut(stdout);
        }
        started = printed.toString();
    }

    /** The whole response, status line and headers included. */
    String get(String path, String headers) throws Exception
    {
        return connector.getResponse("GET " + path + " HTTP/1.0\r\n" + headers + "\r\n");
    }

    void stop() throws Exception
    {
        server.stop();
    }

    /** Writes a config file and returns its path. */
    static String config(String xml) throws IOException
    {
        File f = File.createTempFile("xmlfilter", ".xml");
        f.deleteOnExit();
        Files.write(f.toPath(), xml.getBytes("UTF-8"));
        return f.getPath();
    }
}
