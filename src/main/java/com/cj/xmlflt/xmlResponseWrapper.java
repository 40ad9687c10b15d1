/*
 * The response that XMLFilter hands downstream. It keeps the body, whether written through the
 * output stream or the writer, and the content type to itself, and drops the downstream
 * Content-Length, so doFilter can transform or copy the body after chain.doFilter returns.
 */
package com.cj.xmlflt;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;

import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

public class xmlResponseWrapper extends HttpServletResponseWrapper
{
    private ByteArrayOutputStream data = new ByteArrayOutputStream();
    private ServletOutputStream out = null;
    private PrintWriter writer = null;
    // Null until downstream sets one, so doFilter can tell that none was set.
    private String contype = null;

    public xmlResponseWrapper(HttpServletResponse response)
    {
        super(response);
    }

    public byte[] getData()
    {
        if(writer != null)
            writer.flush();
        return data.toByteArray();
    }

    public String getContentType()
    {
        return contype;
    }

    public void setContentType(String type)
    {
        contype = type;
    }

    // The body may be replaced by the transform, so the downstream length is not passed on.
    public void setContentLength(int len)
    {
    }

    public void setContentLengthLong(long len)
    {
    }

    public ServletOutputStream getOutputStream()
    {
        if(out == null)
            out = new ServletOutputStream()
            {
                public void write(int b)
                {
                    data.write(b);
                }

                public void write(byte[] b, int off, int len)
                {
                    data.write(b, off, len);
                }

                public boolean isReady()
                {
                    return true;
                }

                public void setWriteListener(WriteListener listener)
                {
                }
            };
        return out;
    }

    /**
     * The charset named in the downstream content type, else the given one.
     */
    public String getCharset(String fallback)
    {
        int n;
        if(contype != null && (n = contype.toLowerCase().indexOf("charset=")) >= 0)
            return contype.substring(n + 8).split(";")[0].trim();
        return fallback;
    }

    /**
     * Encodes with the charset named in the downstream content type, else with the response's.
     */
    public PrintWriter getWriter() throws IOException
    {
        if(writer == null)
            writer = new PrintWriter(new OutputStreamWriter(getOutputStream(), getCharset(getCharacterEncoding())));
        return writer;
    }
}
