/*
 * Lists repository files that have no local copy under a shared project or folder and extracts the
 * ones the user picks into the workspace. The run method filters the selection and resolves a
 * project or folders. It then checks the repository provider, the server, the login and the
 * extract permission. In a progress dialog it collects remote file entries, keeps those with no
 * matching local file, asks the user on the UI thread, writes the chosen files and reports the
 * outcome. The action and its background runnable exchange results through instance fields, which
 * run resets each time. The workbench must supply the part and the selection first, because run
 * reads both fields.
 */
package com.solrotor.eclipse.ui.actions;

import com.solrotor.eclipse.core.SolroTor_CorePlugin;
import com.solrotor.eclipse.core.SolroTor_RepositoryProvider;
import com.solrotor.eclipse.core.SolroTor_ServerManager;
import com.solrotor.eclipse.core.containers.SolroTor_RemoteDir;
import com.solrotor.eclipse.core.containers.SolroTor_Server;
import com.solrotor.eclipse.core.teamclient.SolroTor_FileRelated;
import com.solrotor.eclipse.ui.dialogs.SolroTor_ResultDialog;
import com.solrotor.eclipse.ui.dialogs.SolroTor_ShowIncomingDialog;
import com.solrotor.eclipse.ui.wizards.SolroTor_AuthWizard;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.Iterator;
import java.util.Vector;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.QualifiedName;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableContext;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.team.core.RepositoryProvider;
import org.eclipse.team.core.TeamException;
import org.eclipse.ui.IObjectActionDelegate;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;

import scm.eclipse.wrappers.SpectrumSCM_AuthManager;
import scm.eclipse.wrappers.SpectrumSCM_FileWrapper;
import scm.eclipse.wrappers.SpectrumSCM_PermsWrapper;
import scm.eclipse.wrappers.SpectrumSCM_TreeWrapper;

public class SolroTor_ShowIncomingAction implements IObjectActionDelegate
{
  /**
   * Last structured selection passed to selectionChanged; run reads it without a null check.
   */
  private IStructuredSelection selection;
  /**
   * Part whose site supplies the workbench window and shell for every dialog.
   */
  private IWorkbenchPart wbenchpart;
  /**
   * Scan modes chosen from the first selected element; flag is -1 when it is neither a project nor
   * a folder.
   */
  private final int FROM_PROJECT = 1;
  private final int FROM_FOLDER = 2;
  /**
   * Report text built by the runnable and extended after it returns; it is shown in the result
   * dialog and then cleared.
   */
  private String result;
  /**
   * Project-relative paths of extracted files, one per line, listed in the report.
   */
  private String extract_result;
  /**
   * Integer indexes into incomingFiles chosen in the dialog, not the entries themselves.
   */
  private Vector selectedFiles;
  /**
   * Entry vectors for remote files missing locally, each with its local path added as the last
   * element.
   */
  private Vector incomingFiles;
  /**
   * Dialog return code; it stays -1 when no dialog was shown, so neither extraction nor the
   * success report runs.
   */
  private int option;
  /**
   * Files written so far; the error path uses it to decide whether to list partial results and
   * refresh.
   */
  private int count_extract = 0;
  private IProject selected_project = null;

  public void setActivePart(IAction action, IWorkbenchPart part)
  {
    this.wbenchpart = part;
  }

  /**
   * A non-structured selection leaves the previous selection in place.
   */
  public void selectionChanged(IAction action, ISelection selection)
  {
    if ((selection instanceof IStructuredSelection))
    {
      this.selection = ((IStructuredSelection)selection);

      if ((this.selection.size() >= 1) && (action != null))
        action.setEnabled(true);
      else if (action != null)
        action.setEnabled(false);
    }
  }

  /**
   * The action fetches remote files, compares them with the local disk, and extracts only missing
   * files that the user confirms. Local files that already exist are never overwritten.
   */
  public void run(IAction action)
  {
    final Vector folders = new Vector();
    if (!this.selection.isEmpty())
    {
      Vector tmpObjs = new Vector();
      Iterator selIter = this.selection.iterator();
      while (selIter.hasNext())
      {
        Object resource = selIter.next();

        // Linked resources sit outside the project tree and cannot map to repository paths, so
        // they are dropped before anything else.
        if (resource instanceof IResource && SolroTor_FileRelated.isFileLinked((IResource)resource)) {
          continue;
        }
        tmpObjs.add(resource);
      }

      final IWorkbenchWindow window = this.wbenchpart.getSite().getWorkbenchWindow();
      // The error appears only when every selected element was linked.
      if (tmpObjs.size() == 0)
      {
        ErrorDialog.openError(window.getShell(), "Unable to Synchronize linked resources", null, new Status(Status.ERROR, "com.solrotor.eclipse.ui", -6, "Linked resources were selected. \nThese resources cannot be mapped to the repository.", null));

        return;
      }
      Object obj = tmpObjs.get(0);
      Object[] objs = tmpObjs.toArray();
      // Anything other than a file is adapted to a resource. A file, like any other type, ends in
      // the flag -1 branch with a null project.
      if ((obj != null) && (!(obj instanceof IFile)))
        obj = ((IAdaptable)obj).getAdapter(IResource.class);

      if (obj == null)
        return;
      final IProject project;
      final IFolder folder;
      final int flag;
      if ((obj instanceof IProject))
      {
        flag = FROM_PROJECT;
        project = (IProject)obj;
        folder = null;
      }
      else if ((obj instanceof IFolder))
      {
        flag = FROM_FOLDER;
        folder = (IFolder)obj;
        project = folder.getProject();
        // With more than one element, every folder element is scanned. The list includes the
        // first element, so the scan starts with folder and continues from index 1.
        if (objs.length > 1)
          for (int i = 0; i < objs.length; i++)
            if (objs[i] instanceof IFolder)
              folders.add(objs[i]);
      }
      else
      {
        flag = -1;
        project = null;
        folder = null;
      }
      // Projects not shared with this plug-in's provider are ignored silently.
      RepositoryProvider provider = RepositoryProvider.getProvider(project);
      if (provider == null)
      {
        return;
      }
      if (!(provider.getID().equals(SolroTor_RepositoryProvider.ID)))
      {
        return;
      }

      // These fields are shared with the background runnable, so stale values from an earlier run
      // must not leak into this one.
      this.selectedFiles = new Vector();
      this.incomingFiles = new Vector();
      this.option = -1;
      this.count_extract = 0;
      try
      {
        // The server name is stored as a persistent property on the project, and checkName must
        // accept it before any server lookup.
        final String server = project.getPersistentProperty(new QualifiedName(SolroTor_CorePlugin.Plugin_ID, "server"));

        if (!SolroTor_CorePlugin.getServerManager().checkName(server))
        {
          MessageDialog.openError(window.getShell(), "Unable to determine incoming files", "Server does not exist");
          return;
        }

        Vector values = SolroTor_CorePlugin.getServerManager().getServer(server).getServerVector();
        // The login key has the form user@host:port, for example "dev@host:9000", and it must
        // match the key the auth manager tracks.
        String name = values.get(SolroTor_Server.VEC_USER_NAME_INDEX) + "@";
        name = name + values.get(SolroTor_Server.VEC_SERVER_HOST_INDEX) + ":" + values.get(SolroTor_Server.VEC_SERVER_PORT_INDEX);

        if (!SpectrumSCM_AuthManager.getLoginStatus(name))
        {
          boolean choice = MessageDialog.openQuestion(window.getShell(), "Login", "User " + values.get(SolroTor_Server.VEC_USER_NAME_INDEX) + " is not currently logged in to: " + name + "\nDo you want to log in ?");

          if (!choice) {
            return;
          }

          SolroTor_AuthWizard wizard = new SolroTor_AuthWizard(server);
          WizardDialog dialog = new WizardDialog(window.getShell(), wizard);
          // The wizard's own result is not used; the login status is checked again, and the action
          // stops unless the login succeeded.
          dialog.open();
          if (!SpectrumSCM_AuthManager.getLoginStatus(name)) {
            return;
          }
        }

        // Permission is checked before any network scan, so an unauthorised user gets no progress
        // dialog.
        boolean perms = SpectrumSCM_PermsWrapper.checkExtractPerms(values);

        if (!perms)
        {
          MessageDialog.openError(window.getShell(), "Extract Into Project", "User " + values.get(SolroTor_Server.VEC_USER_NAME_INDEX) + " does not have permissions to extract files");

          return;
        }

        IRunnableContext context = null;

        context = new ProgressMonitorDialog(window.getShell());
        // With fork set to true the runnable runs off the UI thread and can be cancelled, which is
        // why its dialogs go through syncExec.
        context.run(true, true, new IRunnableWithProgress()
        {

          public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException
          {
            try {
              SolroTor_ShowIncomingAction.this.result = new String();
              SolroTor_ShowIncomingAction.this.extract_result = new String();
              Vector files = new Vector();
              // With several folders, each folder is one unit of work; otherwise a single scan
              // reports 100 units at once.
              if (folders.size() > 1)
                monitor.beginTask("Collecting file information ...", folders.size());
              else {
                monitor.beginTask("Collecting file information ...", 100);
              }
              SolroTor_Server teamserver = SolroTor_CorePlugin.getServerManager().getServer(server);
              IPath temp = null;
              int folderIndx = 0;
              if (flag == FROM_PROJECT)
                temp = project.getLocation();
              else if (flag == FROM_FOLDER) {
                temp = folder.getLocation();
              }
              while (true)
              {
                // The trailing separator is removed before the location is mapped to a repository
                // path.
                temp = temp.removeTrailingSeparator();
                String relpath = SolroTor_ServerManager.getRepositoryPath(temp.toOSString(), project);
                // A null, empty or "." repository path means the location is the repository root.
                // Files are then gathered from every top-level remote directory of the server, and
                // non-directory entries are skipped.
                if ((relpath == null) || (relpath.length() == 0) || (relpath.equals(".")))
                {
                  monitor.subTask("Collecting file information ...");
                  Object[] ts_folders = teamserver.getFolders();
                  for (int i = 0; i < ts_folders.length; i++) {
                    if ((ts_folders[i] instanceof SolroTor_RemoteDir))
                    {
                      Vector res = SpectrumSCM_TreeWrapper.getAllFiles(((SolroTor_RemoteDir)ts_folders[i]).server, ((SolroTor_RemoteDir)ts_folders[i]).fullPath, true);

                      files.addAll(res);
                    }
                  }
                }
                else
                {
                  Vector res = SpectrumSCM_TreeWrapper.getAllFiles(values, relpath, true);
                  files.addAll(res);
                }
                // Projects and single folders leave after one scan. Multiple folders advance
                // folderIndx until every entry in folders has been read.
                if ((flag != FROM_FOLDER) || (folders.size() <= 1)) {
                  monitor.worked(100);
                  break;
                }
                monitor.worked(1);
                folderIndx++;
                if (folderIndx >= folders.size()) {
                  break;
                }
                temp = ((IFolder)folders.elementAt(folderIndx)).getLocation();
              }

              // The count is only local; the size of incomingFiles is what decides the next step.
              int count_incoming = 0;

              monitor.beginTask("Analyzing project ... please standby ...", files.size());
              String root_dir_str = project.getLocation().toOSString();
              IPath root_dir = new Path(root_dir_str);
              for (int i = 0; i < files.size(); i++) {
                // A cancel here returns with option still -1, so no result dialog is shown.
                if (monitor.isCanceled()) return;
                Vector val = (Vector)files.get(i);
                // The project root's repository path is stripped from each entry's directory
                // (element 0), and the file name (element 1) is appended. With relpath "." the
                // directory is kept whole, so "src" and "A.java" give root/src/A.java. A null path
                // is the repository root too.
                String relpath = SolroTor_ServerManager.getRepositoryPath(root_dir_str, project);
                if (relpath == null || relpath.equals(".")) relpath = "";
                // The entry's directory must start with the project's repository prefix, because
                // exactly that many characters are cut off.
                String localRP = ((String)val.get(0)).substring(relpath.length());
                IPath fullpath = root_dir.append(localRP).append((String)val.get(1));
                String fullpath_str = fullpath.toOSString();
                // The label removes the project root prefix, so "/src/A.java" is shown under the
                // project root.
                monitor.subTask("Analyzing file " + fullpath_str.substring(root_dir_str.length()));

                monitor.worked(1);

                File test = fullpath.toFile();

                // Only a missing local file counts as incoming, whatever the remote content is.
                if (test.exists()) {
                  continue;
                }
                // The local path is read back as element 5 during extraction, so each entry must
                // hold exactly five elements before this append.
                val.add(fullpath_str);
                SolroTor_ShowIncomingAction.this.incomingFiles.add(val);
                count_incoming++;
              }

              // The dialog is opened on the UI thread and blocks until it closes, so option and
              // selectedFiles are set before the next check.
              window.getShell().getDisplay().syncExec(new Runnable()
              {
                public void run()
                {
                  if (SolroTor_ShowIncomingAction.this.incomingFiles.size() == 0) {
                    MessageDialog.openError(window.getShell(), "Nothing to extract", "There are no incoming files for the selected resource ");

                    return;
                  }
                  SolroTor_ShowIncomingDialog input = new SolroTor_ShowIncomingDialog(window.getShell(), project, SolroTor_ShowIncomingAction.this.incomingFiles);

                  SolroTor_ShowIncomingAction.this.option = input.open();
                  SolroTor_ShowIncomingAction.this.selectedFiles = input.getSelectedFiles();
                  input.disposeImages();
                }
              });
              // Only a return code of 0 goes on to extraction; no incoming files or another dialog
              // result ends the runnable here.
              if (SolroTor_ShowIncomingAction.this.option != 0)
                return;
              if (SolroTor_ShowIncomingAction.this.selectedFiles.size() == 0) {
                SolroTor_ShowIncomingAction.this.result += "Nothing to extract";
              } else {
                SolroTor_ShowIncomingAction.this.result += "Number of files selected: " + SolroTor_ShowIncomingAction.this.selectedFiles.size();
                monitor.beginTask("Extracting files ... please standby ...", SolroTor_ShowIncomingAction.this.selectedFiles.size());
              }
              for (int i = 0; i < SolroTor_ShowIncomingAction.this.selectedFiles.size(); i++) {
                // A cancel during extraction refreshes the project and returns normally. The
                // option is then 0, so the caller still reports the files written so far.
                if (monitor.isCanceled()) {
                  project.refreshLocal(IResource.DEPTH_INFINITE, new NullProgressMonitor());

                  return;
                }
                // The dialog returns positions, so each position is looked up in incomingFiles.
                int index = ((Integer)SolroTor_ShowIncomingAction.this.selectedFiles.get(i)).intValue();
                Vector extract = (Vector)SolroTor_ShowIncomingAction.this.incomingFiles.get(index);
                // Cutting the root length plus one removes the project directory and its
                // separator, which leaves a project-relative path.
                monitor.subTask("Extracting File " + ((String)extract.get(5)).substring(root_dir_str.length() + 1));
                // The entry's repository directory (element 0) and its local target path go to the
                // wrapper that writes the file.
                SpectrumSCM_FileWrapper.writeFile(values, (String)extract.get(0), (String)extract.get(5));
                monitor.worked(1);
                SolroTor_ShowIncomingAction.this.count_extract += 1;
                SolroTor_ShowIncomingAction.this.extract_result += ((String)extract.get(5)).substring(root_dir_str.length() + 1) + "\n";
              }
            }
            catch (Throwable te) {
              // Every failure is wrapped so the runnable context rethrows it to the caller, which
              // unwraps it below.
              throw new InvocationTargetException(te);
            }
            finally {
              monitor.done();
            }
          }
        });
        // The success report appears only when the dialog was confirmed, and this also covers a
        // run cancelled partway through extraction.
        if (this.option == 0)
        {
          if (this.count_extract > 0) {
            this.result += "\nNumber of files extracted: " + this.count_extract;
            this.result += "\n\nThe following files were extracted successfully:\n" + this.extract_result;

            // The whole depth, so the newly extracted files appear in the workspace.
            project.refreshLocal(IResource.DEPTH_INFINITE, new NullProgressMonitor());
          }

          // The fields are cleared after the report so the next run starts empty.
          SolroTor_ResultDialog rdialog = new SolroTor_ResultDialog(window.getShell(), "Result", "SolroTor Extract Files Into Project\nDetails:", this.result);
          rdialog.open();
          this.extract_result = null;
          this.result = null;
          this.incomingFiles = null;
          this.selectedFiles = null;
        }
      }
      catch (Throwable e)
      {
        Throwable e1 = e;
        // The real cause is unwrapped so that status messages from core or team exceptions can be
        // shown.
        if ((e1 instanceof InvocationTargetException))
        {
          e1 = ((InvocationTargetException)e1).getTargetException();
        }
        String error = "Unable to extract files ... \n";
        if ((e1 instanceof CoreException))
          error += ((CoreException)e1).getStatus().getMessage();
        else if ((e1 instanceof TeamException))
          error += ((TeamException)e1).getStatus().getMessage();
        else if ((e1 instanceof OperationCanceledException))
          error += "Operation canceled by user";
        else {
          error += e1.getMessage();
        }
        // When a failure comes after some writes, the report lists them, and the project is still
        // refreshed so the new files become visible.
        if (this.count_extract > 0)
        {
          error += "\n\nNumber of files selected: " + this.selectedFiles.size();
          error += "\nNumber of files extracted: " + this.count_extract;
          error += "\n\nThe following files were extracted successfully:\n" + this.extract_result;
          try
          {
            // A failed refresh is ignored so that the error report is still shown.
            project.refreshLocal(IResource.DEPTH_INFINITE, new NullProgressMonitor());
          }
          catch (Exception e2)
          {
          }
        }
        SolroTor_ResultDialog rdialog = new SolroTor_ResultDialog(window.getShell(), "Result", "SolroTor Extract Files Into Project\nDetails:", error);
        rdialog.open();
        // The shared fields are cleared just as on the success path.
        this.incomingFiles = null;
        this.selectedFiles = null;
        error = null;
        this.extract_result = null;
        this.result = null;

        return;
      }
    }
  }
}
