/*
 * Starts one container for the whole class and sends requests that reach each kind of rule in the
 * example config: an agent match, an accept match listed before a later agent rule, the default,
 * and pages that must pass unchanged. Each test reads the raw reply, checks headers in it, and
 * compares the body that follows the blank line.
 */
package com.cj.xmlflt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Requests through the filter on the example web application's config. */
public class XMLFilterTest
{
    /**
     * Shared by every test; created in start and stopped in stop.
     */
    private static FilterContainer container;

    @BeforeClass
    public static void start() throws Exception
    {
        container = new FilterContainer("src/main/webapp/WEB-INF/xmlfilter.xml");
        // The filter's version line must appear in what was printed during startup, which shows
        // its init ran.
        assertTrue(container.started, container.started.contains("ver. 1.7"));
    }

    @AfterClass
    public static void stop() throws Exception
    {
        container.stop();
    }

    private static String body(String response)
    {
        // Cuts at the first blank line, where the headers end. If there were none, indexOf gives
        // -1 and the reply from index 3 would be returned.
        return response.substring(response.indexOf("\r\n\r\n") + 4);
    }

    @Test
    public void agentRuleTransformsWithStylesheetLoadedFromUrl() throws Exception
    {
        // the example's "text" stylesheet is a file: URL
        String response = container.get("/sample.xml", "User-Agent: Lynx/2.9\r\n");
        assertTrue(response, response.contains("Content-Type: text/plain"));
        // Café checks that the non-ASCII character survives both the transform and the reply's
        // decoding.
        assertEquals("Sample page\n* First\n* Second\n* Café\n", body(response));
    }

    @Test
    public void acceptRuleTransformsAndEarlierRuleWins() throws Exception
    {
        // the agent rule for Broken comes after the accept rule
        String response = container.get("/sample.xml", "User-Agent: Broken\r\nAccept: text/html, text/plain\r\n");
        // Plain text rather than the error Broken alone triggers in the last test shows that the
        // first matching rule wins.
        assertTrue(response, response.contains("Content-Type: text/plain"));
        assertEquals("Sample page\n* First\n* Second\n* Café\n", body(response));
    }

    @Test
    public void defaultRuleWhenNoRuleMatches() throws Exception
    {
        String response = container.get("/sample.xml", "");
        assertTrue(response, response.contains("Content-Type: text/html"));
        assertTrue(response, body(response).contains("<h1>Sample page</h1>"));
    }

    @Test
    public void nonXmlPageIsCopiedAsItIs() throws Exception
    {
        String response = container.get("/sample.txt", "User-Agent: Lynx\r\n");
        // The trailing CRLF makes the header match exactly, with no charset added.
        assertTrue(response, response.contains("Content-Type: text/plain\r\n"));
        // The body must equal the file even though the Lynx rule would transform XML.
        assertEquals(new String(Files.readAllBytes(Paths.get("src/main/webapp/sample.txt")), "UTF-8"), body(response));
    }

    @Test
    public void responseWithoutContentTypeIsCopiedAsItIs() throws Exception
    {
        String response = container.get("/notype", "User-Agent: Lynx\r\n");
        // NoType sets no content type, so its text must arrive untouched despite the Lynx rule.
        assertEquals("<page>no type</page>", body(response));
    }

    @Test
    public void stylesheetThatFailsWritesTheError() throws Exception
    {
        String response = container.get("/sample.xml", "User-Agent: Broken\r\n");
        // A failing stylesheet still yields status 200, with the exception name written into the
        // body.
        assertTrue(response, response.startsWith("HTTP/1.1 200"));
        assertTrue(response, body(response).contains("TransformerConfigurationException"));
    }
}
