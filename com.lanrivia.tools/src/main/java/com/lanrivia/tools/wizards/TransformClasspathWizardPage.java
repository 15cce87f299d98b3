package com.lanrivia.tools.wizards;

import com.lanrivia.tools.actions.TransformClasspathAction;

import java.util.Arrays;
import java.util.Collection;
import java.util.TreeSet;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

/**
 * Wizard page thats provides the user interface for transforming
 * the classpaths of one or more projects.
 */
public class TransformClasspathWizardPage extends WizardPage {
    private Button fixCheckbox;
    private IProject[] projects;
    private Combo toClasspathVarCombo;
    private Combo fromClasspathVarCombo;
    private Label selectedProjectsLabel;

    public TransformClasspathWizardPage(IProject[] projects) {
        super("wizardPage");
        setTitle("Transform Classpath");
        setDescription("Transform the classpath from one version of Eclipse to another\n"
                + "by changing classpath variables and/or fixing plugin jar paths");
        this.projects = projects;
    }

    /**
     * Creates the wizard page.
     * 
     * @param parent Parent for page.
     */
    public void createControl(Composite parent) {
        Composite container = new Composite(parent, SWT.NULL);
        GridLayout gridLayout = new GridLayout();
        gridLayout.numColumns = 2;
        container.setLayout(gridLayout);
        setControl(container);

        selectedProjectsLabel = new Label(container, SWT.NONE);
        GridData selectedProjectsData = new GridData();
        selectedProjectsData.horizontalSpan = 2;
        selectedProjectsLabel.setLayoutData(selectedProjectsData);
        selectedProjectsLabel.setText("In the selected projects");

        Label fromClasspathVarLabel = new Label(container, SWT.SHADOW_NONE);
        GridData fromClasspathVarData = new GridData();
        fromClasspathVarData.horizontalIndent = 20;
        fromClasspathVarLabel.setLayoutData(fromClasspathVarData);
        fromClasspathVarLabel.setText("replace this classpath variable:");
        fromClasspathVarCombo = new Combo(container, SWT.READ_ONLY);
        fromClasspathVarCombo.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

        Label toClasspathVarLabel = new Label(container, SWT.NULL);
        toClasspathVarLabel.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_END));
        toClasspathVarLabel.setText("with this classpath variable:");
        toClasspathVarCombo = new Combo(container, SWT.READ_ONLY);
        toClasspathVarCombo.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_FILL));

        Label andLabel = new Label(container, SWT.NONE);
        GridData andLabelData = new GridData();
        andLabelData.horizontalSpan = 2;
        andLabel.setLayoutData(andLabelData);
        andLabel.setText("and/or");

        fixCheckbox = new Button(container, SWT.CHECK);
        fixCheckbox.setSelection(true);
        GridData fixCheckboxData = new GridData();
        fixCheckboxData.horizontalIndent = 20;
        fixCheckboxData.horizontalSpan = 2;
        fixCheckbox.setLayoutData(fixCheckboxData);
        fixCheckbox.setText("fix plugin jar paths");

        initContent();
    }

    /**
     * Initializes the content of the wizard page.
     */
    private void initContent() {
        if (projects.length == 1) {
            selectedProjectsLabel.setText(new StringBuffer("In the ").append(projects[0].getName()).append(" project").toString()); //$NON-NLS-1$
        } else {
            selectedProjectsLabel.setText(new StringBuffer("In the ").append(projects.length).append(" selected projects").toString()); //$NON-NLS-1$ //$NON-NLS-2$
        }
        String[] allVars = JavaCore.getClasspathVariableNames();
        Arrays.sort(allVars);
        String[] projectVars = classpathVarInProjects(projects);

        fromClasspathVarCombo.setItems(projectVars);
        toClasspathVarCombo.setItems(allVars);

        // automatically select first classpath variable found
        if (projectVars.length > 0) {
            fromClasspathVarCombo.select(0);
            String selectedProjVar = projectVars[0];

            for (int i = 0; i < allVars.length; i++) {
                if (allVars[i].equals(selectedProjVar)) {
                    toClasspathVarCombo.select(i);
                    break;
                }
            }
        }
    }

    /**
     * Returns all classpath variables that appear in any of the
     * given projects.
     * 
     * @param projects IProject[] for which classpath vars are
     *            sought.
     * @return sorted array of the classpath variable names found.
     */
    private String[] classpathVarInProjects(IProject[] projects) {
        Collection varNames = new TreeSet();

        for (int i = 0; i < projects.length; i++) {
            try {
                appendClasspathVarsInProject(projects[i], varNames);
            } catch (CoreException e) {
                TransformClasspathAction.reportError(getShell(), new StringBuffer("Exception processing classpath in ").append(projects[i].getName()).toString(),
                        e);
            }
        }

        return (String[]) varNames.toArray(new String[varNames.size()]);
    }

    /**
     * Appends all classpath variables that appear in the given
     * project to the given collection.
     * 
     * @param project IProject to be processed.
     * @param varNames Collection of classpath var names found.
     * @throws CoreException
     */
    private void appendClasspathVarsInProject(IProject project, Collection varNames) throws CoreException {
        IClasspathEntry[] entries = JavaCore.create(project).getRawClasspath();

        for (int i = 0; i < entries.length; i++) {
            IClasspathEntry entry = entries[i];

            if (entry.getEntryKind() == IClasspathEntry.CPE_VARIABLE) {
                varNames.add(entry.getPath().segment(0));
            }
        }
    }

    /**
     * Gets the old classpath variable name, selected by the user.
     * 
     * @return The old classpath varaible name, empty if none is selected.
     */
    public String getOldVarName() {
        return fromClasspathVarCombo.getText();
    }

    /**
     * Gets the new classpath variable name, selected by the user.
     * 
     * @return The new classpath varaible name, the old one if none is selected.
     */
    public String getNewVarName() {
        return toClasspathVarCombo.getSelectionIndex() < 0 ? getOldVarName() : toClasspathVarCombo.getText();
    }

    /**
     * Indicates whether plugin jar paths should(not) be fixed, as
     * indicated by the user.
     * 
     * @return true => they should; false=> they shouldn't.
     */
    public boolean getFixPluginJarPaths() {
        return fixCheckbox.getSelection();
    }

    /**
     * Sets the visiblity of this wizard page.
     * 
     * @param visible The new visiblity.
     */
    public void setVisible(boolean visible) {
        if (visible) {
            fromClasspathVarCombo.setFocus();
        }

        super.setVisible(visible);
    }
}
