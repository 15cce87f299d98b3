/*
 * Checked exception for content not in toc file format. Each constructor prints its stack trace
 * when it is created.
 */
package com.lanrivia.eclipse.doc.toc;

public class NotTOCFileFormatException extends Exception {
  private static final long serialVersionUID = 672195825045748796L;

  public NotTOCFileFormatException() {
    super.printStackTrace();
  }
  
  public NotTOCFileFormatException(String message) {    
    super(message);
    super.printStackTrace();
  }
}
