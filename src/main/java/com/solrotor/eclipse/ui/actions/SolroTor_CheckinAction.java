package com.solrotor.eclipse.ui.actions;

import com.solrotor.eclipse.core.SolroTor_CorePlugin;
import com.solrotor.eclipse.core.SolroTor_RepositoryProvider;
import com.solrotor.eclipse.core.SolroTor_ServerManager;
import com.solrotor.eclipse.core.containers.SolroTor_CR;
import com.solrotor.eclipse.core.containers.SolroTor_CRFile;
import com.solrotor.eclipse.core.containers.SolroTor_Server;
import com.solrotor.eclipse.core.teamclient.SolroTor_FileRelated;
import com.solrotor.eclipse.ui.SolroTor_Constants;
import com.solrotor.eclipse.ui.SolroTor_UIPlugin;
import com.solrotor.eclipse.ui.dialogs.SolroTor_ResultDialog;
import com.solrotor.eclipse.ui.dialogs.SolroTor_SelectProjectDialog;
import com.solrotor.eclipse.ui.misc.SolroTor_Decorator;
import com.solrotor.eclipse.ui.misc.SolroTor_FileStorage;
import com.solrotor.eclipse.ui.views.SolroTor_CRView;
import com.solrotor.eclipse.ui.views.SolroTor_ServerView;
import com.solrotor.eclipse.ui.wizards.SolroTor_AuthWizard;

import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Vector;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.QualifiedName;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubProgressMonitor;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableContext;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.team.core.RepositoryProvider;
import org.eclipse.team.core.TeamException;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IObjectActionDelegate;
import org.eclipse.ui.IViewActionDelegate;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;

import scm.eclipse.wrappers.SpectrumSCM_AuthManager;
import scm.eclipse.wrappers.SpectrumSCM_FileWrapper;
import scm.utilities.SCMFileMgmt;

/**
 * This class implements the Action Delegate interface
 * 
 */
public class SolroTor_CheckinAction
    implements IObjectActionDelegate, IViewActionDelegate {

  private IWorkbenchPart wbenchpart; // the active part of the view/action
  private IStructuredSelection selection; // the currently selected
                                          // files/folders in the view
  private IAction action; // the action associated with this delegate
  private IWorkspaceRoot workSpace = SolroTor_UIPlugin.getWorkspace()
      .getRoot();
  private boolean yes_to_all = false;
  private boolean no_to_all = false;
  private String checkinSuccess = "";
  private String checkinFail = "";
  private String checkinNoDiffs = "";
  private String checkinConcurr = "";
  private int    numberSelectedFiles = 0;
  private SolroTor_CompareWithHeadAction cCompareAction;
  
  /**
   * We should pull the view (part) from where we can get the shell & window
   * used to display dialogs around (also needed to get access to the main
   * window)
   */
  public void setActivePart(IAction action, IWorkbenchPart part) {
    wbenchpart = part; // get the view
  }

  /**
   * ViewActionDelegate calls this during action init
   */
  public void init(IViewPart view) {
    setActivePart(action, view); // call setActivePart!
  }

  /**
   * Called when the selection changes
   */
  public void selectionChanged(IAction action1, ISelection selection1) {
    this.action = action1;

    if (selection1 instanceof IStructuredSelection) {
      this.selection = (IStructuredSelection) selection1;

      // Enable the action only for a non-empty selection, and use the plural label for more than
      // one item.
      if (this.selection.size() > 0 && action1 != null) {
        action1.setEnabled(true);

        if (this.selection.size() > 1) {
          action1.setText("Check In Files ..."); //$NON-NLS-1$
        }
        else {
          action1.setText("Check In File ..."); //$NON-NLS-1$
        }
      }
      else if (action1 != null){
        action1.setEnabled(false);
      }
    }
  }

  /**
   * Called when the check-in action is run
   */
  public void run(IAction action1) {
    if (selection.isEmpty()) {
      return;
    }
    Object[] objs = selection.toArray();

    if (objs == null || objs.length == 0) {
      return;
    }

    // We will select only files either from the navigator view/project or
    // from the CRView and match them to the local projects that can check-in
    // the files. Otherwise you'll end-up with the fuzzy behavior of opening 
    // multiple projects when we search for the same named file
    
    Vector final_list = new Vector();
    Object resource = null;
    SolroTor_CR       parentCR   = null;
    String currentName = ""; //$NON-NLS-1$
    IProject project = null;
    // Selection-phase failures are collected here. checkin() does not reset this field, so these
    // messages appear in the final result together with the check-in failures.
    checkinFail = new String();
    // This counts every selected object, including those skipped or failed above. The result
    // dialog reports that count, not the number checked in.
    numberSelectedFiles = objs.length;
    for (int i = 0; i < numberSelectedFiles; i++) {
      // see if we get a CR record, in which case we'll look for the local file
      if (objs[i] instanceof SolroTor_CRFile) {
        resource = null;
        IWorkbenchWindow window = wbenchpart.getSite()
            .getWorkbenchWindow();
        // check they all belong to the same CR
        if (parentCR == null) {
          // The first selected CR file fixes the reference CR. Any later file under a different CR
          // aborts the whole run before anything is checked in.
          parentCR = ((SolroTor_CRFile)objs[i]).getParent();
        }
        else {
          if (!parentCR.equals(((SolroTor_CRFile) objs[i]).getParent())) {
              ErrorDialog
              .openError(
                  window.getShell(),
                  "Unable to check-in file", //$NON-NLS-1$
                  null,
                  new Status(Status.ERROR,
                      "com.solrotor.eclipse.ui", -6, //$NON-NLS-1$
                      "Please Select Files Under the Same CR or Try Checking-In Multiple Files from the Navigator", //$NON-NLS-1$
                      null));
              return;
          }
        }
        String fileName = ((SolroTor_CRFile)objs[i]).getName();
        // The CR's own out-for-edit flag is checked before the workspace is scanned, so files not
        // out for edit never trigger a project lookup.
        if (!((SolroTor_CRFile) objs[i]).isOutForEdit())
        {
            checkinFail += fileName + " is not out for edit.\n";
            continue;
        }
        // check if we have a local file that's out for edit
        Vector validProjects = new Vector();
        HashMap projectResource = new HashMap();

        String fullFileName = ((SolroTor_CRFile)objs[i]).getPath() + "/" +
                              ((SolroTor_CRFile)objs[i]).getName();
        fullFileName = SCMFileMgmt.convertFileSeparator(fullFileName);
        Vector currentServer = ((SolroTor_CRFile) objs[i]).getParent().getServer();
        currentName = SolroTor_ServerManager.buildShortName(currentServer);
        String serverName = SolroTor_ServerManager.buildName(currentServer);
        
        // if project is not null, it means that we have selected for all
        // subsequent check-ins the same project from the selection list, so we
        // don't bother calculating the list of projects
        if (project == null) {
          // get the current projects that belong to the same server
          IProject[] projects = workSpace.getProjects();
          // found separates "file exists but is not checked out" from "file does not exist in any
          // project", so each case gets its own failure message.
          boolean found = false; // used for telling whether the file was found
                       // or not
          for (int j = 0; j < projects.length; j++) {
            RepositoryProvider provider = RepositoryProvider
                .getProvider(projects[j]);
            if (provider != null
                && provider.getID().equals(SolroTor_RepositoryProvider.ID)) {
              // A project without a server property, or whose member is not a file, throws inside
              // this block. The catch then skips that project instead of failing the whole
              // selection.
              try {
                String localServer = projects[j]
                    .getPersistentProperty(new QualifiedName(
                        SolroTor_CorePlugin.Plugin_ID,
                        "server")); //$NON-NLS-1$
                // check that the server is the same
                if (localServer.equals(serverName))
                {
                  // check relative paths
                  String relPath = SolroTor_ServerManager
                      .getRepositoryPath(
                          projects[j].getLocation().toOSString(),
                          projects[j]);
                  // A repository path of "." means the project maps to the repository root, so no
                  // prefix is stripped. For example, fullFileName "proj/src/A.java" with relPath
                  // "proj" leaves "/src/A.java" to look up in the project.
                  if (relPath != null && !relPath.equals(".")) //$NON-NLS-1$
                  { 
                    if (!fullFileName.startsWith(relPath))
                      continue; // not the right relative path on that project
                  }
                  else
                  {
                    relPath = "";
                  }
                  String tmpFileName = fullFileName.substring(relPath.length());
                  if (projects[j].isOpen())
                  {
                    Object tmpResource = provider.getProject()
                                                 .findMember(tmpFileName);
                    if (tmpResource != null)
                    {
                      found = true;
                      String status = ((IFile)tmpResource).getPersistentProperty(
                          SolroTor_Constants.STATUS_QUALIFIED_NAME);
                      if (status != null && 
                          status
                              .equals(SolroTor_Constants.CHECKED_OUT_TAG))
                      {
                        // Resources are keyed by project name so that the name chosen in the
                        // selection dialog maps straight back to the matching file.
                        projectResource.put(projects[j].getName(), tmpResource);
                        validProjects.add(projects[j].getName());
                      }
                    }
                  }
                }
              }
              catch (Exception ex) {
              } // ignore this project if it fails, proceed to the next
            }
          }
          // if none of the local projects can check-in the file,
          // record the failure and go on with the next file
          if (validProjects.size() == 0) {
            if (found) {
              checkinFail += fileName
                  + " is not out for edit in any of your local projects.\n"; //$NON-NLS-1$
            }
            else {
              checkinFail += fileName
                  + " was not found in any of your local projects.\n"; //$NON-NLS-1$
            }
            continue;
          }
          // if we have found exactly one project, then assign it, otherwise
          // prompt for a selection
          if (validProjects.size() == 1) {

            // When a single project holds the checked-out file, its resource is used directly and
            // the project is not remembered.
            resource = projectResource.get((String)validProjects.get(0));
          }
          else {
            String message = "The selected file: " + fileName + " was found in more than one project.\n"; //$NON-NLS-1$ //$NON-NLS-2$
            message += "Select the project where the file was checked-out to."; //$NON-NLS-1$
            SolroTor_SelectProjectDialog selProject = new SolroTor_SelectProjectDialog(
                window.getShell(), validProjects, message);
            String projectName = null;
            // The dialog is reopened until a non-empty project name comes back. Cancel ends the
            // whole run at once, with no result dialog, and drops any files already collected.
            while(projectName == null || projectName.length() == 0)
            {
              int choice = selProject.open();
              if (choice != 0) // if cancel was pressed 
                return;
              projectName = selProject.getSelectedProject();
              resource = projectResource.get(projectName);
              // The project is remembered only when the user had to pick one from several. Every
              // later CR file then skips the workspace scan and is looked up only in this project.
              if (resource != null)
                project  = ((IResource)resource).getProject();
            }
          }
        }
        // the project is already known, we just need to check that the
        // file is checked out on that project
        else
        {
          // check relative paths
          String relPath = SolroTor_ServerManager
              .getRepositoryPath(
                  project.getLocation().toOSString(),
                  project);
          if (relPath != null && !relPath.equals(".")) //$NON-NLS-1$
          { 
            if (!fullFileName.startsWith(relPath))
            {
              checkinFail += fileName
              + " was not found in project " + project.getName() + ".\n"; //$NON-NLS-1$
              continue; // not the right relative path on that project
            }
          }
          else
          {
            relPath = "";
          }
          String tmpFileName = fullFileName.substring(relPath.length());
          Object tmpResource = project.findMember(tmpFileName);
          if (tmpResource != null)
          {
            try {
              String status = ((IFile)tmpResource).getPersistentProperty(
                  SolroTor_Constants.STATUS_QUALIFIED_NAME);
              if (status != null && 
                  status
                      .equals(SolroTor_Constants.CHECKED_OUT_TAG))
              {
                // When the status is not checked out, resource keeps the null it was given at the
                // start of this iteration, so the file is not added below.
                resource = tmpResource;
              }
              else
              {
                checkinFail += fileName
                + " is not out for edit in project " + project.getName() + ".\n"; //$NON-NLS-1$
              }
            }
            catch (Exception ax)
            {
              checkinFail += "Unable to determine edit status of " + fileName + "\n"; //$NON-NLS-1$
              continue;
            }
          }
          else
          {
            checkinFail += fileName
            + " was not found in project " + project.getName() + ".\n"; //$NON-NLS-1$
          }
        }
      }
      else
        resource = objs[i];
      if (resource != null) {
        // If the object is not an IFile, try to adapt it
        if (!(resource instanceof IFile)) {
          // Objects that do not adapt to an IFile, such as folders, are skipped without a message.
          resource = ((IAdaptable) resource).getAdapter(IResource.class);
          // If the object is not an IFile, skip it
          if (resource == null || !(resource instanceof IFile)) {
            continue;
          }
        }
        // Linked resources are never added to the check-in list. They are only reported as
        // failures.
        boolean isLinked = SolroTor_FileRelated
            .isFileLinked((IResource) resource);
        if (!isLinked) {
          // contains() keeps a file selected twice from being checked in twice.
          if (!final_list.contains(resource)) {
            final_list.addElement(resource);
          }
        }
        else {
          checkinFail += ("\nError checking in linked resource: " + ((IFile) resource) //$NON-NLS-1$
              .getName());
        }
      }
    }

    IWorkbenchWindow window = wbenchpart.getSite().getWorkbenchWindow();
    // if we don't have any files to checkin, exit
    if (final_list.size() == 0) {
      ErrorDialog.openError(window.getShell(), 
          "SolroTor file check-in", "Unable to check-in file(s)", //$NON-NLS-1$ //$NON-NLS-2$
          new Status(Status.ERROR, "com.solrotor.eclipse.ui", -6, //$NON-NLS-1$
              checkinFail, null));
      return;
    }
       
    // get ready to checkin subsequent files
    IFile files[] = new IFile[final_list.size()];
    for(int i=0; i < final_list.size(); i++)
    {
      files[i] = (IFile) final_list.elementAt(i);
    }
    final_list.removeAllElements();
    final_list = null;
    
    // reset the result messages
    checkinSuccess = new String();
    checkinNoDiffs = new String();
    checkinConcurr = new String();

    // check the first file belongs to the SolroTor provider
    RepositoryProvider provider = RepositoryProvider
        .getProvider(files[0].getProject());
    // Only the first file's provider is checked. checkin() takes the server from the first file's
    // project and applies it to every file.
    if (provider == null) {
      return;
    }
    if (!provider.getID().equals(SolroTor_RepositoryProvider.ID)) {
      return;
    }

    // currentName comes from the last CR file processed. It stays empty when the selection came
    // from the navigator, and checkin() then takes the server's own name.
    checkin(files, currentName, window.getShell(), true);
  }
  
  /**
   * Does the job of checking in a number of files, displaying a dialog of
   * results at the end of it.
   * 
   * Note: All files need to be part of the same provider
   * @param files      List of files to be checked-in
   * @param currentName The name of the current server
   * @param shell      The shell to be used by dialogs
   * @param uiCall     Invoked from the UI (by human interaction)
   */
  public void checkin(final IFile[] files, String currentName, final Shell shell, final boolean uiCall) {
    // Called by a move rather than run(): the result counts the files given here.
    if (!uiCall) {
      numberSelectedFiles = files.length;
    }
    // now check the files in
    try
    {
      String server = files[0].getProject()
          .getPersistentProperty(new QualifiedName(
              SolroTor_CorePlugin.Plugin_ID, "server")); //$NON-NLS-1$

      if (!SolroTor_CorePlugin.getServerManager().checkName(server)) {
        ErrorDialog.openError(shell, 
                "Unable to checkin file", null, //$NON-NLS-1$
                new Status(Status.ERROR, "com.solrotor.eclipse.ui", -6, //$NON-NLS-1$
                    "Server does not exist", null));  //$NON-NLS-1$
        return;
      }
      
      Vector values = SolroTor_CorePlugin.getServerManager().getServer(server)
          .getServerVector();
      // The name is built as values[2]@values[0]:values[1]; for example, values {"h", "p", "u"}
      // give "u@h:p". Index 2 is the user shown in the login prompt.
      String name = (String) values.get(SolroTor_Server.VEC_USER_NAME_INDEX) + "@"; //$NON-NLS-1$
      name += (String) values.get(SolroTor_Server.VEC_SERVER_HOST_INDEX) + ":" + (String) values.get(SolroTor_Server.VEC_SERVER_PORT_INDEX); //$NON-NLS-1$
      if (currentName.equals("")) //$NON-NLS-1$
      {
        currentName = name;
      }
      // check for existing login
      if (name.equals(currentName)) {
        boolean login_status = SpectrumSCM_AuthManager
            .getLoginStatus(name);
        
        if (!login_status) {
          boolean choice = MessageDialog.openQuestion(shell, 
              "Login", "User " + (String) values.get(SolroTor_Server.VEC_USER_NAME_INDEX) //$NON-NLS-1$
                      + " is not currently logged in to: " //$NON-NLS-1$
                      + name
                      + "\nDo you want to log in ?"); //$NON-NLS-1$

          // Display the same dialog as that of SolroTor login process
          //
          if (choice) {
            SolroTor_AuthWizard wizard = new SolroTor_AuthWizard(
                server);
            WizardDialog dialog = new WizardDialog(shell, wizard);
            dialog.open();
            // Check the login again after the wizard closes. A wizard cancelled or finished
            // without logging in ends the check-in.
            if (!SpectrumSCM_AuthManager.getLoginStatus(name)) {
              return;
            }
          }
          else {
            return;
          }
        }
      }
    
      IRunnableContext context = null;
      // Locate Eclipse's progress monitor.
      context = new ProgressMonitorDialog(shell);
        
      // The first argument (fork) is true, so this runnable runs off the UI thread. Every dialog,
      // editor save or decorator refresh inside it must therefore go through
      // shell.getDisplay().syncExec. Exceptions thrown inside come back wrapped in
      // InvocationTargetException and are unwrapped in the outer catch.
      context.run(true, true, new IRunnableWithProgress() {
        public void run(IProgressMonitor monitor)
            throws InvocationTargetException {
          try {
            // Reset the "to all" answers at the start of every check-in batch, so a choice from an
            // earlier batch never silently saves or skips editors in this one.
            yes_to_all = false;
            no_to_all  = false;
            // Each file reports three units: two through the check-in and one after it.
            monitor.beginTask("Checking in files ... please standby ...", files.length * 3); //$NON-NLS-1$
            for (int i = 0; i < files.length; i++) {
              final IFile file = files[i];
              // Cancelling stops before the next file starts. Files already checked in stay
              // checked in.
              if (monitor.isCanceled())
                break;
              monitor.subTask("Checking in " + file.getProjectRelativePath().toOSString() + " ... "); //$NON-NLS-1$ //$NON-NLS-2$

              // check if file is dirty and ask to save (checkin pending)
              shell.getDisplay().syncExec(new Runnable() {
                public void run() {
                  IEditorPart editor = SolroTor_UIPlugin.isSaveRequired(file);
                  if (editor != null) {
                    int index = -1;
                    if(!yes_to_all && !no_to_all)
                    {
                      String[] options;
                      options = new String[]{"Yes", "No", "Yes To All", "No To All"}; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
                      MessageDialog dialog = new MessageDialog(
                          shell, "Save File", //$NON-NLS-1$
                          null, "'"  + file.getName() + "' has been modified. Save changes ?", //$NON-NLS-1$ //$NON-NLS-2$
                          MessageDialog.QUESTION, options, 0);
                      index = dialog.open();
                    }
                    // Option indexes follow the order of the options array: 0 Yes, 1 No, 2 Yes To
                    // All, 3 No To All. The index stays -1 when a "to all" answer was already
                    // given, so no new choice is recorded.
                    if (index == 2)
                      yes_to_all = true;
                    if (index == 3)
                      no_to_all = true;
                    // Once yes_to_all is set, every later dirty editor is saved without asking.
                    // Once no_to_all is set, dirty editors are left unsaved and the file on disk
                    // is checked in as it is.
                    if (index == 0 || yes_to_all) {
                      editor.doSave(new NullProgressMonitor());
                    }
                  }
                }
              });

              try {
                
                SolroTor_FileRelated.checkinFile(server, file, false, new SubProgressMonitor(
                    monitor, 2));
                // Success is recorded only when checkinFile returns without throwing.
                checkinSuccess += "\n" + file.getProjectRelativePath().toString(); //$NON-NLS-1$
              } catch (TeamException ex) {
                String msg = ex.getStatus().getMessage();
                // The prefix of the TeamException message decides the outcome: a check-in error,
                // no differences, or a concurrent checkout needing a merge.
                if (msg.startsWith("CheckinError")) { //$NON-NLS-1$
                  checkinFail += "\nError checking in " + file.getProjectRelativePath().toString() + "\n" +
                                   msg + "\n"; //$NON-NLS-1$
                  // Nothing was checked in, so the file stays checked out and writable.
                  continue;
                } else if (msg.startsWith("No differences detected")) { //$NON-NLS-1$
                  checkinNoDiffs += "\n" + "Info: " + file.getProjectRelativePath().toString() + "\n" + msg + "\n"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ 
                } else if (msg.startsWith("ConcurrentCheckout")) { //$NON-NLS-1$
                  boolean binary = false;
                  
                  try {
                    binary = SpectrumSCM_FileWrapper.isBinary(file.getLocation().toOSString());
                  } catch(Exception ex1) {
                    shell.getDisplay().syncExec(new Runnable() {
                      public void run() {
                        MessageDialog.openInformation(shell, "Checkin File",  //$NON-NLS-1$
                            "File " + file.getName() + " - Unable to determine file type, assuming ASCII.");  //$NON-NLS-1$ //$NON-NLS-2$
                      }
                    });
                    // When the file type cannot be determined, the file takes the ASCII path,
                    // which always opens the compare editor.
                    binary = false;
                  }
                  
                  // ask the user if he wants to continue for binary files
                  if (binary) {
                    shell.getDisplay().syncExec(new Runnable() {
                      public void run() {
                        String[] options;
                        options = new String[]{"Checkin", "View Repository Version", "Open with Compare Editor", "Cancel"}; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
                        MessageDialog dialog = new MessageDialog(
                            shell, "Checkin/Unlock", null,  //$NON-NLS-1$
                            "Binary file " + file.getName() + " is checked out for concurrent edit.\n" +  //$NON-NLS-1$ //$NON-NLS-2$
                            "It is strongly recommended that you merge the file to avoid overwriting changes made by other users.\n" + //$NON-NLS-1$
                            "Do you wish to proceed with the checkin ?" , MessageDialog.QUESTION, options, 0);  //$NON-NLS-1$
                        int index = dialog.open();
                        // Index 3 (Cancel), or closing the dialog, matches no case. The file is
                        // then recorded in none of the result lists.
                        switch (index) {
                          case 0: SolroTor_CheckinConcurrentAction checkin = new SolroTor_CheckinConcurrentAction();
                                  checkin.setFile(file);
                                  checkin.setActivePart(null, wbenchpart);
                                  checkin.selectionChanged(null, selection);
                                  checkin.run(null);
                                  // Option 0 counts the file as checked in as soon as the
                                  // concurrent check-in action returns.
                                  checkinSuccess += "\n" + file.getProjectRelativePath().toString();
                                  break;
                          case 1: SolroTor_OpenHeadAction open = new SolroTor_OpenHeadAction();
                                  open.setFile(file);
                                  open.setActivePart(null, wbenchpart);
                                  open.selectionChanged(null, selection);
                                  open.run(null);
                                  checkinConcurr += "\nInfo: " + file.getProjectRelativePath().toString() + " is checked out concurrently and has triggered a merge operation.\n" +
                                                    "Please complete the merge operations to finalize the check-ins.\n"; //$NON-NLS-1$
                                  break;
                          case 2: SolroTor_CompareWithHeadAction compare = new SolroTor_CompareWithHeadAction();
                                  compare.setFile(file);
                                  compare.setActivePart(null, wbenchpart);
                                  compare.selectionChanged(null, selection);
                                  compare.promptOnExit();
                                  compare.run(null);
                                  checkinConcurr += "\nInfo: " + file.getProjectRelativePath().toString() + " is checked out concurrently and has triggered a merge operation.\n" +
                                                    "Please complete the merge operations to finalize the check-ins.\n"; //$NON-NLS-1$
                                  break;
                              
                        }
                      }
                    });
                  } else {              
                    // ASCII files
                      shell.getDisplay().syncExec(new Runnable() {
                        public void run() {
                          MessageDialog.openInformation(shell, "Checkin File",  //$NON-NLS-1$
                              "File " + file.getName() + " is checked out concurrently and requires merging.");  //$NON-NLS-1$ //$NON-NLS-2$

                          // compare with head to bring-up the compare dialog
                          cCompareAction = new SolroTor_CompareWithHeadAction();
                          cCompareAction.setFile(file);
                          cCompareAction.setActivePart(null, wbenchpart);
                          cCompareAction.selectionChanged(null, selection);
                          cCompareAction.promptOnExit();
                          cCompareAction.run(null);
                        }
                      });  
                      
                      // cCompareAction is a field rather than a local because it is assigned
                      // inside the anonymous Runnable. syncExec blocks until that Runnable has
                      // finished, so the action is already set when hasDiffs() is read here.
                      if (cCompareAction.hasDiffs()) {
                        checkinConcurr += "\nToDo: " + file.getProjectRelativePath().toString() + " is checked out concurrently and has triggered a merge operation.\n" +
                                          "Please complete the merge operations to finalize the check-ins.\n"; //$NON-NLS-1$
                      } else { 
                        // no differences were found
                        checkinNoDiffs += "\n" + "Info: " + file.getProjectRelativePath().toString() + "\n" + " was checked out concurrently but the merge operation showed no differences, file was therefore unlocked.\n"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$                     
                      }
                    }
                  // concurrent check-outs leave the file status as it is
                  continue;
                } else {
                  throw(ex); // back to the caller
                }
              } catch(Exception ex) {}
              // after the check-in we reset the status to nothing;
              // next time the initialization on the action will update the status
              file.setPersistentProperty(new QualifiedName(
                  SolroTor_CorePlugin.Plugin_ID, "status"), null); //$NON-NLS-1$
              
              // we make the file read-only
              SolroTor_FileStorage.setReadOnly(file, true); 
              
              //Make sure file gets updated locally
              if (uiCall)
              {
                // Refresh only for UI-driven calls. DEPTH_ZERO limits the refresh to this file,
                // not its folder.
                file.refreshLocal(IResource.DEPTH_ZERO, null);
              }
              monitor.worked(1);
              
              // Decorators are SWT objects, so the refresh runs on the UI thread.
              shell.getDisplay().syncExec(new Runnable() {
                public void run() {
                    SolroTor_Decorator dec = SolroTor_Decorator.getDecorator();
                    dec.refresh(file);
                }
              });
            }
            // we refresh the views
            SolroTor_ServerView serverView = (SolroTor_ServerView) SolroTor_UIPlugin
                                              .getUIPlugin().getListener("SERVER_VIEW"); //$NON-NLS-1$
            // Each view is present only while it is registered with the plugin, so a missing view
            // is simply not refreshed.
            if (serverView != null)
              serverView.refreshTree();
            SolroTor_CRView crView = (SolroTor_CRView) SolroTor_UIPlugin
                                              .getUIPlugin().getListener("CR_VIEW"); //$NON-NLS-1$
            if (crView != null)
              crView.refreshTree();
          } catch(Exception ex) {
            // Wrapping lets ProgressMonitorDialog pass the failure out of run(). The outer catch
            // unwraps it again.
            throw new InvocationTargetException(ex);
          } finally {
            monitor.done();
          }
        }
      });
      String result = new String("Number of files selected: " + numberSelectedFiles + "\n\n"); //$NON-NLS-1$ 
      if (checkinSuccess.length() != 0) {
        result += ("The following files were successfully checked in: "); //$NON-NLS-1$
        result += checkinSuccess + "\n"; //$NON-NLS-1$
      }
      if (checkinNoDiffs.length() != 0) {
        result += checkinNoDiffs;
      }
      if (checkinFail.length() != 0){
        result += checkinFail;
      }
      if (checkinConcurr.length() != 0) {
        result += checkinConcurr;
      }
      SolroTor_ResultDialog rdialog = new SolroTor_ResultDialog(
          shell, "Result",  //$NON-NLS-1$
          "SolroTor Check-In Files ", result);  //$NON-NLS-1$
      rdialog.open();
      // The result strings are cleared after the dialog. run() creates them again before the next
      // check-in.
      checkinConcurr = null;
      checkinNoDiffs = null;
      checkinFail    = null;
      checkinSuccess = null;
      result         = null;
    } catch(Throwable ex) {
      Throwable e = ex;
      if (e instanceof InvocationTargetException) {
        e = ((InvocationTargetException) e).getTargetException();
      }
      // TeamException is a CoreException, so check-in failures show their own status rather than a
      // generic message.
      if (e instanceof CoreException) {
        ErrorDialog.openError(shell, 
            "Unable to checkin file", null, ((CoreException) e).getStatus()); //$NON-NLS-1$
      } else {
        ErrorDialog
            .openError(
                shell,
                "Unable to checkin file", null, //$NON-NLS-1$
                new Status(
                    Status.ERROR,
                    "com.solrotor.eclipse.ui", -6, //$NON-NLS-1$
                    e.toString() + ": " + e.getMessage(), //$NON-NLS-1$
                    e));
      }
    }
  }
  
}
