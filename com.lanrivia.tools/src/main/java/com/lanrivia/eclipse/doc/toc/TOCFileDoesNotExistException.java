/*
 * Checked exception for a toc file lookup with no match. Both constructors print the stack trace
 * as soon as it is built.
 */
package com.lanrivia.eclipse.doc.toc;

public class TOCFileDoesNotExistException extends Exception {
  private static final long serialVersionUID = -9008057938583430925L;

  public TOCFileDoesNotExistException() {
    super.printStackTrace();
  }
  
  public TOCFileDoesNotExistException(String message) {    
    super(message);
    super.printStackTrace();
  }
}
