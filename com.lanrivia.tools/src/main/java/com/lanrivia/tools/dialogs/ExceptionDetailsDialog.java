package com.lanrivia.tools.dialogs;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Collection;
import java.util.Iterator;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IconAndMessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Dialog showing an icon and a message, with a Details button that
 * shows or hides the details: a collection one item a line, or the
 * stack trace of a Throwable.
 */
public class ExceptionDetailsDialog extends IconAndMessageDialog {
    private String title;
    private Image image;
    private Object details;
    private Text detailsText;

    /**
     * Constructor for ExceptionDetailsDialog.
     * 
     * @param parentShell Parent shell, or null.
     * @param title Title of the dialog.
     * @param image Icon shown beside the message.
     * @param message Message shown.
     * @param details Collection or Throwable shown in the details area.
     */
    public ExceptionDetailsDialog(Shell parentShell, String title, Image image, String message, Object details) {
        super(parentShell);
        this.title = title;
        this.image = image;
        this.message = message;
        this.details = details;
    }

    protected void configureShell(Shell shell) {
        super.configureShell(shell);
        shell.setText(title);
    }

    protected boolean isResizable() {
        return true;
    }

    protected Image getImage() {
        return image;
    }

    protected Control createDialogArea(Composite parent) {
        return createMessageArea(parent);
    }

    protected void createButtonsForButtonBar(Composite parent) {
        createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
        createButton(parent, IDialogConstants.DETAILS_ID, IDialogConstants.SHOW_DETAILS_LABEL, false);
    }

    protected void buttonPressed(int buttonId) {
        if (buttonId == IDialogConstants.DETAILS_ID) {
            toggleDetailsArea();
        } else {
            super.buttonPressed(buttonId);
        }
    }

    /**
     * Shows the details area below the buttons, or hides it.
     */
    private void toggleDetailsArea() {
        Button detailsButton = getButton(IDialogConstants.DETAILS_ID);
        if (detailsText == null) {
            detailsText = new Text((Composite) getContents(), SWT.BORDER | SWT.READ_ONLY | SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL);
            detailsText.setText(getDetailsString());
            GridData data = new GridData(GridData.FILL_BOTH);
            data.horizontalSpan = 2;
            data.heightHint = convertHeightInCharsToPixels(12);
            data.widthHint = convertWidthInCharsToPixels(80);
            detailsText.setLayoutData(data);
            detailsButton.setText(IDialogConstants.HIDE_DETAILS_LABEL);
        } else {
            detailsText.dispose();
            detailsText = null;
            detailsButton.setText(IDialogConstants.SHOW_DETAILS_LABEL);
        }
        getShell().setSize(getShell().computeSize(SWT.DEFAULT, SWT.DEFAULT));
    }

    /**
     * Returns the details as text.
     */
    private String getDetailsString() {
        if (details instanceof Throwable) {
            StringWriter writer = new StringWriter();
            ((Throwable) details).printStackTrace(new PrintWriter(writer));
            return writer.toString();
        }
        StringBuffer buf = new StringBuffer();
        for (Iterator iter = ((Collection) details).iterator(); iter.hasNext();) {
            buf.append(iter.next()).append('\n');
        }
        return buf.toString();
    }
}
