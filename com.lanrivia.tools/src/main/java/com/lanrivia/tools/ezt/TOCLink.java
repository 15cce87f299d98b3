package com.lanrivia.tools.ezt;

/**
 * Base of Link. isTOCLink is false until setTOCLink changes it.
 */
public class TOCLink {
	public final static String TOCLINK_START_TAG = "<tocLink>"; //$NON-NLS-1$
	public final static String TOCLINK_END_TAG = "</tocLink>"; //$NON-NLS-1$
	    
	protected boolean isTOCLink = false;
	
	/**
	 * @return Returns the isTOCLink.
	 */
	public boolean isTOCLink() {
		return isTOCLink;
	}
	/**
	 * @param isTOCLink The isTOCLink to set.
	 */
	public void setTOCLink(boolean isTOCLink) {
		this.isTOCLink = isTOCLink;
	}
	
}
