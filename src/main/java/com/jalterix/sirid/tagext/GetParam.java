/*
 * Prints a request parameter, named by the tag's option, into the page after HTML-escaping it.
 * When the parameter is absent, it prints the tag's default attribute instead, and when that is
 * also absent it prints an empty string.
 */
package com.jalterix.sirid.tagext;

import javax.servlet.jsp.JspTagException;

public class GetParam extends BasicTagSupport {

/** Holds value of default attribute. */
    String fDefault = null; 
    
    /** Setter for default attribute. */
    public void setDefault(String newDefault) { fDefault = newDefault; }
    
    /** Getter for default attribute. */
    public String getDefault() { return fDefault; }

    /** Process start tag. */
    public int doStartTag() 
        throws JspTagException 
    {
	String value = null;
        try {
	    // Any exception here leaves value null, so the default is used instead.
	    value = escapeHtml(pageContext.getRequest().getParameter(fOption));
        } catch (Exception e) {}
	// The default is printed as given, with no escaping.
	if(null == value) 
	    value = fDefault;
	if(null == value) 
	    value = "";
        try {
            pageContext.getOut().print(value);
        }
        catch (Exception e) {
            System.out.println(e.getMessage());
        }
        return EVAL_BODY_INCLUDE;
    }

    /**
     * Replaces the five HTML-special characters with entities, e.g. a<"b" becomes
     * a&lt;&quot;b&quot;. A null input returns null, so the caller falls back to the default.
     */
    private static String escapeHtml(String s) {
        if (s == null) return null;
        StringBuffer sb = new StringBuffer(s.length());
        for (int i = 0; i < s.length(); ++i) {
            char c = s.charAt(i);
            switch (c) {
            case '<': sb.append("&lt;"); break;
            case '>': sb.append("&gt;"); break;
            case '&': sb.append("&amp;"); break;
            case '"': sb.append("&quot;"); break;
            case '\'': sb.append("&#39;"); break;
            default: sb.append(c);
            }
        }
        return sb.toString();
    }
}
