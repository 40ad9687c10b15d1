/*
 * Buffers a servlet response and, when its content type mentions xml, rewrites the body with an
 * XSLT stylesheet picked by the request's User-Agent or Accept header; any other body is copied
 * out unchanged. The stylesheet table, rule list and default rule come from an XML file named by
 * the "config" init parameter, which readConfig parses and checkDocument and checkNode validate
 * into the static cnf table. init or setFilterConfig must load that table before doFilter uses it,
 * and a failed load leaves cnf null so requests pass straight through. processRequest tries rules
 * in file order, and doXSLT loads the chosen stylesheet from a readable file path or else a URL.
 */
package com.cj.xmlflt;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringReader;
import java.net.URL;
import java.util.Hashtable;
import java.util.Vector;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

public class XMLFilter implements Filter, EntityResolver{

private FilterConfig config;
private static final String VERSION = "ver. 1.7";
private static final String CPR = "(c) Acme Software. mailto:info@acme.example";
/**
 * Shared by every instance because it is static. It holds String[2] {name, location} under
 * "xsl_"+name, String[2] {stylesheet name, content type} under "default", and a Vector of
 * String[4] rules under "rule". Null means loading failed and doFilter passes requests through.
 */
private static Hashtable cnf = new Hashtable();
private static final int BUFFER_SIZE = 4096;
/**
 * Static flag that lets setFilterConfig load the configuration only while init has not yet run on
 * any instance.
 */
private static boolean no_init = true;

	// XML tags 
private static final String CONFIG 		   = "config";
private static final String XMLSOURCE	   = "xmlsource";
private static final String XSLSOURCE      = "xslsource";
private static final String RULE           = "rule";
private static final String DEFAULT        = "default";
private static final String AGENT          = "agent";
private static final String ACCEPT         = "accept";
private static final String XML            = "xml";
private static final String XSL            = "xsl";
private static final String TYPE           = "type";
private static final String NAME           = "name";
	//hashtable keys
private static final String XMLPREFIX = "xml_";
/**
 * The prefix keeps stylesheet names apart from the fixed "default" and "rule" keys, so a
 * stylesheet named "rule" is stored as "xsl_rule" and cannot overwrite the rule list.
 */
private static final String XSLPREFIX = "xsl_";

 public void init(FilterConfig config) throws ServletException
    {
        this.config = config;
        no_init=false;
        String config_location = config.getInitParameter(CONFIG);
        System.out.println("XML filter "+ CPR + " "+ VERSION);
        if(config_location == null)
       		System.out.println("Could not get initial parameter "+CONFIG);
       	else
       	{
       		String retCode = "";

       		// readConfig returns an empty string on success and an error message otherwise.
       		if((retCode = readConfig(config_location)).length() != 0)
       		{
       			System.out.println(retCode);
       			// Nulling the table switches doFilter into pass-through mode for all later
       			// requests.
       			cnf = null;
       		}
       	}
    }


    public void destroy()
    {
        config = null;
    }

    public FilterConfig getFilterConfig()
    {
        return config;
    }


    /**
     * Repeats init's loading when the container hands over the config this way, but only if init
     * has not already run.
     */
    public void setFilterConfig(FilterConfig filterConfig)
    {
            if(no_init)
            {
                no_init = false;
                this.config = filterConfig;
                String config_location = config.getInitParameter(CONFIG);
                System.out.println("XML filter "+ CPR + " "+ VERSION);
                if(config_location == null)
                    System.out.println("Could not get initial parameter "+CONFIG);
                else
                {
                    String retCode = "";

                    if((retCode = readConfig(config_location)).length() != 0)
                    {
                        System.out.println(retCode);
                        cnf = null;
                    }
                }
            }
   }

    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
        throws IOException, ServletException
    {

    	if(cnf == null)
    		chain.doFilter(request, response);
    	else
    	{
    		// The wrapper goes downstream in place of the real response, so the body can be
    		// inspected only after chain.doFilter returns.
    		xmlResponseWrapper wrapper = new xmlResponseWrapper((HttpServletResponse)response);

    		System.out.println("execute XML filter");
    		chain.doFilter(request, wrapper);
    		System.out.println("done");
    		String contype;
    		if((contype = wrapper.getContentType()) != null)
    		{
    			System.out.println("Content type for output is "+contype);
    			// Substring test, so both "text/xml" and "application/xhtml+xml" take the XSLT
    			// path.
    			if(contype.indexOf("xml") >= 0)
    			{
    					// Decodes the captured bytes with the charset the content type names, else
    					// with UTF-8, XML's default.
    					String xml_body = new String(wrapper.getData(), wrapper.getCharset("UTF-8"));
    					System.out.println("process rules");
    					processRequest((HttpServletRequest)request, xml_body, (HttpServletResponse)response);
    			}
    			else
    			{
    				// Restores the downstream content type on the real response before copying the
    				// raw bytes.
    				System.out.println("It is not XML date. We will dump output as is ");
    				response.setContentType(contype);
    				OutputStream out = response.getOutputStream();
    				out.write(wrapper.getData());
    				out.close();
    			}
    		}
    		else
    		{
    				System.out.println("content type for output is null. We will dump output as is");
    				OutputStream out = response.getOutputStream();
    				out.write(wrapper.getData());
    				out.close();
    		}
    	}
    }


   /**
    * Answers every entity lookup with input holding only an XML declaration, ignoring both ids, so
    * nothing is read from the given locations.
    */
   public InputSource resolveEntity(String publicId, String systemId)
   {
        return new InputSource(new ByteArrayInputStream("<?xml version='1.0' encoding='UTF-8'?>".getBytes()));
   }


   /**
    * Copies a file to the response in 4096-byte chunks. Read errors are swallowed and the stream
    * is still closed, so a missing file yields an empty body with the given type.
    */
   private void dumpFile(String name, String contype, ServletResponse response) throws IOException
    {
        byte buffer[] = new byte[BUFFER_SIZE];
        int readed = 0;
        response.setContentType(contype);

        OutputStream out = response.getOutputStream();

        try
        {
            FileInputStream f = new FileInputStream(name);
            while((readed = f.read(buffer)) != -1)
                out.write(buffer, 0, readed);
            f.close();
        }
        catch(Exception e){}
        out.close();

    }

    private String readConfig(String new_config_location)
    {
    	Document doc;

    	try {
			// Parse failure is reported as an "Error:" message and leaves cnf untouched.
			DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
			// The filter's own resolver, so a DOCTYPE's DTD is never read.
			builder.setEntityResolver(this);
			doc = builder.parse(new_config_location);
    	}
		catch (Exception e)
			{ return "Error: "+e.getMessage();}

		return checkDocument(doc);

    }


    private String checkDocument(Document doc)
    {
    	Node node;
    	String retCode;
    	NodeList children = doc.getDocumentElement().getChildNodes();
    	Vector rules = new Vector();

    	// Only elements count, so whitespace between them changes nothing: a config needs a
    	// stylesheet and the default at least.
    	int children_length = children.getLength();
    	if(doc.getDocumentElement().getElementsByTagName("*").getLength() < 2)
			return "Wrong configuration file";

    	// Only element children are validated; text and comment nodes are skipped. The first
    	// failing element stops the scan.
    	for(int n = 0; n < children_length; n++)
    	{
    		node = children.item(n);
    		if(node.getNodeType() == Node.ELEMENT_NODE)
    		{
	    		if(node == null)
    	    		return "Could not get node "+n+" from XML document";

    			if((retCode = checkNode(node, rules)).length() != 0)
    				return "Node number:"+n+". "+retCode;
    		}
    	}

   /*
    * check default rule and XSL sources for rules
    */

    	String [] result;

    	// References are checked after the loop because default, rule and xslsource elements may
    	// appear in any order.
    	if((result = (String[])cnf.get(DEFAULT)) == null)
    		return "Could not get "+DEFAULT+" rule";

    	if(cnf.get(XSLPREFIX+result[0]) == null)
    		return "Could not get xsl source "+result[0];

    	for(int n = 0; n < rules.size(); n++)
    	{
    		result = (String[])rules.elementAt(n);
    			if(cnf.get(XSLPREFIX+result[0]) == null)
    				return "Could not get xsl source "+result[0];
    	}
    	// The rule list is stored only once every reference resolves, so processRequest never sees
    	// an unchecked rule.
    	cnf.put(RULE, rules);
    	return "";
    }

    /**
     * Validates one element as xslsource, rule or default and records it; any other element, or
     * one with no attributes, yields an error message.
     */
    private String checkNode(Node node, Vector rules)
    {
    	NamedNodeMap attribs;
    	Node name_node;
    	String node_name, value, type, name;
    	String [] result;

    	node_name = node.getNodeName();

    	if((attribs = node.getAttributes()) == null)
    		return "Could not get attributes";

		if(attribs.getLength() == 0)
			return "Could not get attributes";

    	if(node_name.equals(XSLSOURCE))
    	{
    		if((name_node = attribs.getNamedItem(NAME)) == null)
    			return "Could not get XSL source name";

    		// The location is the element's first child's text, so <xslsource
    		// name="html">/x/a.xsl</xslsource> stores {"html", "/x/a.xsl"}. A repeated name
    		// overwrites the earlier entry.
    		if((value = node.getFirstChild().getNodeValue()) == null)
    			return "Coult not URI for XSL source";
    		if((name = name_node.getNodeValue()) == null)
    			return "Could not get XSL source name";
    		if(name.length() == 0)
    			return "Could not get XSL source name";
    		if(value.length() == 0)
    			return "Coult not URI for XSL source";
    		result = new String [2];
    		result[0] = name;
    		result[1] = value;
    		cnf.put(XSLPREFIX+name, result);
    	}
    	else
    	if(node_name.equals(RULE))
    	{
    		if((name_node = attribs.getNamedItem(XSL)) == null)
    			return "Could not get XSL source name for rule";

    		Node type_node;
    		if((type_node = attribs.getNamedItem(TYPE)) == null)
    			return "Could not get type for rule";

    		Node cond_node;
    		// accept is checked first, so when both attributes are present the accept condition is
    		// used and agent is ignored.
    		if(((cond_node = attribs.getNamedItem(ACCEPT)) == null) &&
				((cond_node = attribs.getNamedItem(AGENT)) == null))
    			return  "Could not get condition for rule";

    		if((value = cond_node.getNodeValue()) == null)
    			return  "Could not get condition for rule";

    		if(value.length() == 0)
    			return  "Could not get condition for rule";

    		if((name = name_node.getNodeValue()) == null)
    			return "Could not get XSL source name for rule";

    		if(name.length() == 0)
    			return "Could not get XSL source name for rule";

    		if((type = type_node.getNodeValue()) == null)
    			return "Could not get type for rule";

    		if(type.length() == 0)
    			return "Could not get type for rule";

    		// Layout is {stylesheet name, content type, "accept" or "agent", substring to look
    		// for}.
    		result = new String [4];

    		result[0] = name;
    		result[1] = type;
    		result[2] = cond_node.getNodeName();
    		result[3] = value;

    		rules.addElement(result);
    	}
    	else
    	if(node_name.equals(DEFAULT))
    	{
    		if((name_node = attribs.getNamedItem(XSL)) == null)
    			return "Could not get XSL source name for default rule";

    		Node type_node;
    		if((type_node = attribs.getNamedItem(TYPE)) == null)
    			return "Could not get type for default rule";

    		if((name = name_node.getNodeValue()) == null)
    			return "Could not get XSL source name for default rule";

    		if(name.length() == 0)
    			return "Could not get XSL source name for default rule";

    		if((type = type_node.getNodeValue()) == null)
    			return "Could not get type for default rule";

    		if(type.length() == 0)
    			return "Could not get type for default rule";


    		result = new String[2];
    		result[0] = name;
    		result[1] = type;
    		// Repeated default elements overwrite each other, so the last one wins.
    		cnf.put(DEFAULT, result);
    	}
    	else
    		return "Invalid node";
    	return "";
    }

    /**
     * The first rule whose header contains its value wins, otherwise the default rule applies.
     * With a rule accept="wml", an Accept header of "text/vnd.wap.wml" matches because the test is
     * a case-sensitive substring search.
     */
    private void processRequest(HttpServletRequest request, String xml_body, HttpServletResponse response) throws IOException
    {
    	Vector rules = (Vector)cnf.get(RULE);
     	String [] result;
     	String xsl_scr, xsl_type, xsl_cond, xsl_cond_value, header;

    	for(int n = 0; n < rules.size(); n++)
    	{
    		result = (String[])rules.elementAt(n);

    		xsl_scr = result[0];
    		xsl_type = result[1];
    		xsl_cond = result[2];
    		xsl_cond_value = result[3];

    		// checkNode stores only "accept" or "agent" as the condition, so anything other than
    		// agent means the Accept header.
    		if(xsl_cond.equals(AGENT))
    			header = request.getHeader("User-Agent");
    		else
    			header = request.getHeader("Accept");

            // a missing header never matches a rule
            if(header != null && header.indexOf(xsl_cond_value) >= 0)
            {
                    doXSLT(xml_body, xsl_scr, xsl_type, request, response);
                    return;
            }
    	}
    	result = (String[])cnf.get(DEFAULT);
        doXSLT(xml_body, result[0], result[1], request, response);
    }

    /**
     * Transforms the captured XML with the named stylesheet and writes the result to the response
     * as the given content type.
     */
    private void doXSLT(String xml_body, String xsl_name, String type, HttpServletRequest request, HttpServletResponse response)
	throws IOException
    {
        String [] result;
        File f;
         result = (String[])cnf.get(XSLPREFIX+xsl_name);
        StreamSource XML_scr = new StreamSource(new StringReader(xml_body));

        StreamSource XSLTscr;
        InputStream in = null;
        // A location naming a readable regular file is opened as a file; anything else must parse
        // as a URL, or the IOException propagates out of doFilter.
        if((f= isFile(result[1])) != null)
        	XSLTscr = new StreamSource(f);
        else
        	XSLTscr = new StreamSource(in = new URL(result[1]).openStream());

        // The content type is set before getWriter so the writer's encoding follows it.
        response.setContentType(type);
        PrintWriter out = response.getWriter();

        try
        {
        	Transformer transformer = TransformerFactory.newInstance().newTransformer(XSLTscr);
        	transformer.transform(XML_scr, new StreamResult(out));
        }
        catch(Exception e)
        	{ out.println(e.toString());}

        out.flush();
        if(in != null)
        	in.close();
    }

    /**
     * Returns the File only when the name denotes an existing, readable regular file, letting the
     * caller fall back to URL loading otherwise.
     */
    private File isFile(String name)
    {
        File f = new File(name);

        if(f == null)
            return null;
        if(!f.isFile())
            return null;
        if(!f.canRead())
            return null;

        return f;
    }
}
