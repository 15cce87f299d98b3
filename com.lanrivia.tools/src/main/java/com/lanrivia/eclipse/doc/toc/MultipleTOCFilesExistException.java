/*
 * Checked exception for a lookup that matches more than one toc file. Both constructors print the
 * stack trace as soon as the exception is built.
 */
package com.lanrivia.eclipse.doc.toc;

public class MultipleTOCFilesExistException extends Exception {
  private static final long serialVersionUID = 5748191811233980705L;

  public MultipleTOCFilesExistException() {
    super.printStackTrace();
  }
  
  public MultipleTOCFilesExistException(String message) {    
    super(message);
    super.printStackTrace();
  }
}
