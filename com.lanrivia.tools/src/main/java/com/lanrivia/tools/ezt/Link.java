package com.lanrivia.tools.ezt;

/**
 * Represents a tag within an EZT manifest. Implements the getter/setter
 * methods for all the properties of a <code>link</code> tag within an
 * EZT manifest document. At the same time provides some useful operations
 * on <code>Link</code> objects.
 */
public class Link extends TOCLink {
	
    /**
     * getFormattedLink and getStartLinkTag cut this at its first '>' to get "<link" and then
     * append attributes. If this value had no '>', substring would throw
     * StringIndexOutOfBoundsException.
     */
    public final static String LINK_START_TAG = "<link>"; //$NON-NLS-1$
    public final static String LINK_END_TAG = "</link>"; //$NON-NLS-1$
    
	/**
	 * All fields start as null. The constructor sets only name and href, so resource stays null
	 * until setResource is called.
	 */
	private String name = null;
    private String nameOverride = null;
    private String href = null;
    private String src = null;
    private String resource = null;
	private String eztResource = null;
    private String parentFile = null;
    private String exception = null;
    
    /**
	 * Creates an instance of <code>Link</code>.
	 * 
	 * @param name
	 *            the name of an EZT document
	 * @param href
	 *            the reference of an EZT document
	 */
    public Link(String name, String href) {
        super();
        this.name = name;
        this.href = href;
    }
    /**
     * Returns name.
     * @return String
     */
    public String getName() {
        return name;
    }

    /**
     * Sets the name.
     * @param name The name to set
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * Returns href.
     * @return String
     */
    public String getHref() {
        return href;
    }

    /**
     * Sets the HREF.
     * @param href The href to set
     */
    public void setHref(String href) {
        this.href = href;
    }

	/**
	 * Returns the nameOverride.
	 * @return String
	 */
	public String getNameOverride() {
		return nameOverride;
	}
	
	/**
	 * Sets the name override.
	 * @param nameOverride The name override to set.
	 */
	public void setNameOverride(String nameOverride) {
		this.nameOverride = nameOverride;
	}			

	/**
	 * @return Returns the resource.
	 */
	public String getResource() {
		return resource;
	}
	
	/**
	 * @param resource The resource to set.
	 */
	public void setResource(String resource) {
		this.resource = resource;
	}

	/**
	 * @return Returns the eztResource.
	 */
	public String getEztResource() {
		return eztResource;
	}
	
	/**
	 * @param eztResource The eztResource to set.
	 */
	public void setEztResource(String eztResource) {
		this.eztResource = eztResource;
	}

	/**
	 * @return Returns the parent file, if any.
	 */
	public String getParentFile() {
		return parentFile;
	}
	
	/**
	 * @param parentFile The parent file to set.
	 */
	public void setParentFile(String parentFile) {
		this.parentFile = parentFile;
	}

	/**
	 * @return Returns the src.
	 */
	public String getSrc() {
		return src;
	}
	
	/**
	 * @param src The src to set.
	 */
	public void setSrc(String src) {
		this.src = src;
	}

	/**
	 * @return Returns the exception.
	 */
	public String getException() {
		return exception;
	}
	
	/**
	 * @param exception The exception to set.
	 */
	public void setException(String exception) {
		this.exception = exception;
	}
			  		
	/**
	 * Returns a link formated according to EZT.
	 * @return String
	 */
	public String getFormattedLink() {
	    StringBuffer result = new StringBuffer();
	    // This yields "<link", so href and name can follow as attributes inside the tag.
	    result.append( LINK_START_TAG.substring(0, LINK_START_TAG.indexOf('>')) );

	    result.append(" href=\"");		//$NON-NLS-1$
	    result.append(href);
	    result.append("\" name=\"");	//$NON-NLS-1$
	    // A non-null nameOverride always wins over name, even when it is an empty string.
	    result.append((nameOverride != null) ? nameOverride : name);
	    // This self-closes the tag. getStartLinkTag differs only here and leaves the tag open.
	    result.append("\"/>");
	    return result.toString();
	}

	/**
	 * @return Returns the start link tag.
	 */
	public String getStartLinkTag() {
	    StringBuffer result = new StringBuffer();
	    result.append( LINK_START_TAG.substring(0, LINK_START_TAG.indexOf('>')) );

	    result.append(" href=\"");		//$NON-NLS-1$
	    result.append(href);
	    result.append("\" name=\"");	//$NON-NLS-1$
	    result.append((nameOverride != null) ? nameOverride : name);
	    // The tag is left open, so the caller must write LINK_END_TAG after any children.
	    result.append("\">");
	    return result.toString();
	}

	/**
	 * Returns a link formated as HTML.
	 * @return String
	 */
	public String getHtmlLink() {
	    StringBuffer result = new StringBuffer();
	    result.append("<li><a");	//$NON-NLS-1$

	    result.append(" href=\"");	//$NON-NLS-1$
	    result.append(href);
	    result.append("\">");		//$NON-NLS-1$
	    result.append((nameOverride != null) ? nameOverride : name);
	    result.append("</a></li>");	//$NON-NLS-1$
	    return result.toString();
	}
	
	/**
	 * Returns the start HTML.
	 * @return String
	 */
	public String getStartHtml() {
		// Excluded links are rendered without an anchor. In both branches the <li> is left open
		// for the caller to close.
		if (!isExcluded()) {
		    StringBuffer result = new StringBuffer();
		    result.append("<li><a");	//$NON-NLS-1$
		
		    result.append(" href=\"");	//$NON-NLS-1$
		    result.append(href);
		    result.append("\">");		//$NON-NLS-1$
		    result.append((nameOverride != null) ? nameOverride : name);
		    result.append("</a>");	//$NON-NLS-1$
		    
		    return result.toString();
		} else {
			return getStartHtmlExcluded();
		}
	}

	/**
	 * Returns the start HTML of an excluded item.
	 * @return String
	 */
	public String getStartHtmlExcluded() {
	    StringBuffer result = new StringBuffer();
	    // An excluded entry shows only its title in a span, with no href.
	    result.append("<li><span class=\"tlw-title\">");	//$NON-NLS-1$
	    result.append((nameOverride != null) ? nameOverride : name);
	    result.append("</span>");				//$NON-NLS-1$
	    return result.toString();
	}
	
	/**
	 * Checks whether the Link object corresponds 
	 * to a [_id.htm] file that is excluded.
	 * @return boolean
	 */
	public boolean isExcluded() {
		// A null resource throws NullPointerException here, so setResource must be called before
		// getStartHtml or toString. The match is anywhere in the string: "intro_id.htm" is
		// excluded, and so is "a_idx/b.htm".
		if (resource.indexOf("_id") != -1) {
			return true;
		}
		
		return false;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	public String toString() {
		StringBuffer result = new StringBuffer("\n");
		
		result.append("isTOCLink[").append(isTOCLink).append("]\n");
		// This calls isExcluded, so it fails the same way when resource is null.
		result.append("isExcluded[").append(isExcluded()).append("]\n");
		result.append("parentFile[").append(parentFile).append("]\n");
		result.append("name[").append(name).append("]\n");
		result.append("nameOverride[").append(nameOverride).append("]\n");
		result.append("href[").append(href).append("]\n");
        result.append("src[").append(src).append("]\n");
		result.append("resource[").append(resource).append("]\n");
		result.append("eztResource[").append(eztResource).append("]\n");
        result.append("exception[").append(exception).append("]\n");
	
		return result.toString();
	}

}
