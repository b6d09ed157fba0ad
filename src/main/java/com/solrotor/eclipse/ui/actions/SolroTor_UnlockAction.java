/*
 * Unlocks workspace files that are out for edit against a repository server, started either from a
 * structured selection or from a single file given through setFile. Selected CR files are first
 * mapped to local workspace files by matching each project's server property and repository path,
 * while other selected items are adapted to IFile directly. After the provider, server and login
 * checks pass, a cancelable progress dialog unlocks each file, applies the user's unlock
 * preference and refreshes the decorator and views. The unlockFail and unlockSuccess fields gather
 * messages across both the selection phase and the worker thread, and a result dialog reports them
 * at the end. setActivePart or init must run before run, which reads the stored workbench part.
 */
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
import org.eclipse.core.runtime.OperationCanceledException;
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
import org.eclipse.team.core.RepositoryProvider;
import org.eclipse.team.core.TeamException;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IObjectActionDelegate;
import org.eclipse.ui.IViewActionDelegate;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;

import scm.eclipse.wrappers.SpectrumSCM_AuthManager;
import scm.utilities.SCMFileMgmt;

/**
 * Unlock files
 */
public class SolroTor_UnlockAction implements IObjectActionDelegate, IViewActionDelegate {
  
    /**
     * Supplies the workbench window inside run, so it must be set through setActivePart or init
     * before the action runs.
     */
    private IWorkbenchPart wbenchpart;
    private IStructuredSelection selection;
    private IAction action;
    /**
     * Captured once at construction, and scanned in run to find projects that can hold a selected
     * CR file.
     */
    private IWorkspaceRoot workSpace = SolroTor_UIPlugin.getWorkspace().getRoot();
    /**
     * Remembered answers from the save prompt; both are reset at the start of every worker run, so
     * they only apply within one unlock batch.
     */
    private boolean yes_to_all = false;
    private boolean no_to_all = false;
    /**
     * Read from the auth manager for the login name; "LEAVE" keeps the file as is, "RESET" makes
     * it read-only and replaces it from the server, "REMOVE" deletes it, and any other value makes
     * it read-only.
     */
    private String unlockPref;
    /**
     * Newline-separated reports built up during run and shown in the result dialog, then set to
     * null once it closes.
     */
    private String unlockSuccess;
    private String unlockFail;
    /**
     * When non-null, run ignores the selection and unlocks only this file.
     */
    private IFile cFile = null;

    public SolroTor_UnlockAction()
    {
      cFile = null;
    }

    public void setActivePart ( IAction action , IWorkbenchPart part ) { wbenchpart = part; }

    /**
     * The action field may still be null at this point; only the view part is stored.
     */
    public void init ( IViewPart view )
    {
      setActivePart ( action , view );
    }

    /**
     * A non-structured selection leaves both the stored selection and the enabled state unchanged;
     * a non-empty one enables the action and sets a singular or plural label.
     */
    public void selectionChanged ( IAction action , ISelection selection ) {
      this.action = action;
        if ( selection instanceof IStructuredSelection ) {
            this.selection = ( IStructuredSelection ) selection;
            if ( this.selection.size() > 0 && action != null ) {
              action.setEnabled( true );
              if ( this.selection.size() > 1 )
                action.setText ( "Unlock Files ..." );
              else
                action.setText ( "Unlock File ..." );
            } 
            else if ( action != null ) {
              action.setEnabled( false );
            }
        }
    }

    public void setFile ( IFile file ) { cFile = file; }

    /**
     * Builds the file array from either the selection or cFile, checks the provider and login,
     * then unlocks on a worker thread and reports the results.
     */
    public void run ( IAction action ) 
    {

      // Nothing to do when there is no selection and no preset file.
      if ( ( selection == null || selection.isEmpty() ) && cFile == null )
        return;

      // Stays empty unless a CR file is processed, and in that case it later defaults to the login
      // name of the first file's server.
      String currentName = new String ( "" );
      final IFile[] files;
      final IWorkbenchWindow window = wbenchpart.getSite().getWorkbenchWindow();

      if ( cFile == null ) {
        Object resource;
        SolroTor_CR parentCR = null;

        Object [] objs = selection.toArray();

        if ( objs == null || objs.length == 0 )
          return;

        Vector final_list = new Vector();
        resource = null;
        unlockFail = new String ();
        // Set only when the user picks a project in the selection dialog; after that, later CR
        // files are looked up in that project alone rather than in every project.
        IProject project = null;

        for ( int i = 0; i < objs.length; i++ ) {

          if ( objs[i] instanceof SolroTor_CRFile ) {
            resource = null;
            // Every CR file must share the parent CR of the first selected CR file. The first
            // mismatch aborts the whole run before anything is unlocked.
            if ( parentCR == null )
              parentCR = ((SolroTor_CRFile)objs[i]).getParent();
            else if ( !parentCR.equals ( ((SolroTor_CRFile)objs[i]).getParent() ) ) {
              ErrorDialog.openError ( window.getShell() , "Unable to check-in file" , null , new Status ( Status.ERROR , "com.solrotor.eclipse.ui" , -6 , "Please Select Files Under the Same CR or Try Checking-In Multiple Files from the Navigator" , null ) );
              return;
            }
            String fileName = ((SolroTor_CRFile)objs[i]).getName();
            // Uses the CR file's own edit flag; files that are not out for edit are reported and
            // skipped before any workspace lookup.
            if ( !((SolroTor_CRFile)objs[i]).isOutForEdit() ) {
              unlockFail += fileName + " is not out for edit.\n"; 
              continue;
            }
            Vector validProjects = new Vector();
            HashMap projectResource = new HashMap();
            // Joins path and name, for example path "src/a" and name "B.java" give "src/a/B.java",
            // before the separators are converted.
            String fullFileName = new String ( ((SolroTor_CRFile)objs[i]).getPath() + "/" + ((SolroTor_CRFile)objs[i]).getName() );
            fullFileName = SCMFileMgmt.convertFileSeparator ( fullFileName );
            // The full server name must equal a project's persistent "server" property for that
            // project to be considered.
            Vector currentServer = ((SolroTor_CRFile)objs[i]).getParent().getServer();
            currentName = SolroTor_ServerManager.buildShortName ( currentServer );
            String serverName = SolroTor_ServerManager.buildName ( currentServer );

            if ( project == null ) {
              // Collects every open project with the matching provider and server in which the
              // file exists and is marked checked out, keyed by project name.
              IProject [] projects = workSpace.getProjects();
              boolean found = false;
              for ( int j = 0; j < projects.length; j++ ) {
                RepositoryProvider provider = RepositoryProvider.getProvider ( projects[j] );
                if ( provider != null ) {
                  if ( provider.getID().equals ( SolroTor_RepositoryProvider.ID ) ) {
                    // Any exception while reading a project's properties or members just skips
                    // that project.
                    try {
                      String localServer = projects[j].getPersistentProperty ( new QualifiedName ( SolroTor_CorePlugin.Plugin_ID , "server" ) );
                      if ( localServer.equals ( serverName ) ) {
                        // Now Check if the file belongs to this project's repository path
                        String relPath = SolroTor_ServerManager.getRepositoryPath ( projects[j].getLocation().toOSString() , projects[j] );
                        // A null or "." repository path means the project maps to the repository
                        // root, so nothing is stripped; otherwise the file must start with that
                        // path, and relPath.length() leading characters are removed before the
                        // lookup.
                        if ( relPath != null && !relPath.equals ( "." ) ) {
                          if ( fullFileName.startsWith ( relPath ) == false )
                            continue;
                        } else
                          relPath = new String ( "" );
                        String tmpFileName = fullFileName.substring ( relPath.length() );
                        if ( !projects[j].isOpen() )
                          continue;
                        Object tmpResource = provider.getProject().findMember ( tmpFileName );
                        if ( tmpResource != null ) {
                          // Records that the file exists somewhere, even when it is not checked
                          // out, so the two failure messages below can be told apart.
                          found = true;
                          String status = ((IFile)tmpResource).getPersistentProperty ( SolroTor_Constants.STATUS_QUALIFIED_NAME );
                          if ( status == null || !status.equals ( SolroTor_Constants.CHECKED_OUT_TAG ) )
                            continue;
                          projectResource.put ( projects[j].getName() , tmpResource );
                          validProjects.add ( projects[j].getName() );
                        }
                      }
                    } catch ( Exception e ) { continue; }
                  }
                }
              }
              // No candidate project reports a failure, one is used directly, and several require
              // the user to choose one.
              if ( validProjects.size() == 0 ) {
                if ( found == true )
                  unlockFail += fileName + " is not out for edit in any of your local projects.\n";
                else
	                unlockFail += fileName + " was not found in any of your local projects.\n";
                continue;
              } else if ( validProjects.size() == 1 )
                resource = projectResource.get((String)validProjects.get(0));
              else {
                String message = new String ( "The selected file: " + fileName + " was found in more than one project.\nSelect the project where the file was checked-out to.");
                SolroTor_SelectProjectDialog selProject = new SolroTor_SelectProjectDialog ( window.getShell() , validProjects , message );

                String projectName = null;
                // Shows the dialog again until a non-empty project name comes back; any return
                // code other than 0 ends the whole run with nothing unlocked.
                while ( projectName == null || projectName.length() == 0 ) {
                  int choice = selProject.open();
                  if ( choice != 0 )
                    return;
                  projectName = selProject.getSelectedProject();
                  resource = projectResource.get(projectName);
                  if ( resource != null )
                    project = ((IResource)resource).getProject();
                }

              }
            } else {
              // Now Check if the file belongs to this project's repository path
              String relPath = SolroTor_ServerManager.getRepositoryPath ( project.getLocation().toOSString() , project );
              if ( relPath != null && !relPath.equals ( "." ) ) {
                if ( fullFileName.startsWith ( relPath ) == false ) {
                  unlockFail += fileName + " was not found in project " + project.getName() + ".\n";
                  continue;
                }
              } else
                relPath = new String ( "" );
              String tmpFileName = fullFileName.substring ( relPath.length() );
              // Only the earlier chosen project is searched here, without the open-project check
              // used in the scan above.
              Object tmpResource = project.findMember ( tmpFileName );
              if ( tmpResource == null )
                unlockFail += fileName + " was not found in project " + project.getName() + ".\n";
              else {
                try { 
                  // A missing status or any value other than the checked-out tag counts as not out
                  // for edit in this project.
                  String status = ((IFile)tmpResource).getPersistentProperty ( SolroTor_Constants.STATUS_QUALIFIED_NAME );
                  if ( status == null || !status.equals ( SolroTor_Constants.CHECKED_OUT_TAG ) ) {
                    unlockFail += fileName + " is not out for edit in project " + project.getName() + ".\n";
                    continue;
                  } else
                    resource = tmpResource;
                } catch ( Exception e ) {  
                  unlockFail += "Unable to determine edit status of " + fileName + "\n"; 
                  continue;
                }
              }
            }
          } else
            resource = objs[i];
          // Items that are not CR files are taken as they are and adapted to IResource; anything
          // that does not end up as an IFile is skipped without a message.
          if ( resource != null ) {
            if ( !( resource instanceof IFile ) ) {
              resource = ((IAdaptable)resource).getAdapter ( IResource.class );
              if ( resource == null || !( resource instanceof IFile ) )
                continue;
            }
            // Linked resources are refused and reported, and the contains check keeps a file from
            // being unlocked twice when it is reached through two selected items.
            boolean isLinked = SolroTor_FileRelated.isFileLinked ( (IResource)resource );
            if ( isLinked )  {  
              unlockFail += "\nError unlocking linked resource: " + ((IFile)resource).getName(); 
            } else if ( !final_list.contains ( resource ) )
                final_list.addElement ( resource );
          }
        }
        // With no unlockable file left, the gathered reasons are shown as an error and the run
        // stops.
        if ( final_list.size() == 0 ) {  
          ErrorDialog.openError ( window.getShell() , "SolroTor file Unlock" , "Unable to unlock file(s)" , new Status ( Status.ERROR , "com.solrotor.eclipse.ui" , -6 , unlockFail , null ) );
          return;
        }
        files = new IFile[final_list.size()];
        for ( int i = 0; i < final_list.size(); i++ )
          files[i] = (IFile)final_list.elementAt ( i );
        final_list.removeAllElements();
        final_list = null;
      } else {
        // Single-file path: a linked file is refused outright, since there is nothing else to
        // unlock.
        unlockFail = new String ();
        boolean isLinked = SolroTor_FileRelated.isFileLinked ( cFile );
        if ( isLinked ) {
          ErrorDialog.openError ( window.getShell() , "Unable to unlock linked resources" , null , new Status ( Status.ERROR , "com.solrotor.eclipse.ui" , -6 , "Linked resources selected" + unlockFail , null ) );
          return;
        }
        files = new IFile[1];
        files[0] = cFile;
      }
   
      unlockSuccess = new String();

      // Only the first file's project is checked; its provider and server property are then used
      // for every file in the batch.
      RepositoryProvider provider = RepositoryProvider.getProvider ( files[0].getProject() );
      if ( provider == null )
        return;
      if ( !provider.getID().equals ( SolroTor_RepositoryProvider.ID ) )
        return;

      try {
        String server = files[0].getProject().getPersistentProperty ( SolroTor_Constants.SERVER_QUALIFIED_NAME );
        if ( !SolroTor_CorePlugin.getServerManager().checkName ( server ) ) {
          ErrorDialog.openError ( window.getShell() , "Unable to unlock file(s)" , null , new Status ( Status.ERROR , "com.solrotor.eclipse.ui" , -6 , "Server does not exist" , null ) );
          return;
        }

        Vector values = SolroTor_CorePlugin.getServerManager().getServer ( server ).getServerVector();

        // Builds the login key as user@host:port from the server vector, for example "bob", "scm1"
        // and "9000" give "bob@scm1:9000".
        String name = (String)values.get(SolroTor_Server.VEC_USER_NAME_INDEX) + "@" + (String)values.get(SolroTor_Server.VEC_SERVER_HOST_INDEX) + ":" + (String)values.get(SolroTor_Server.VEC_SERVER_PORT_INDEX);

        if ( currentName.equals ( "" ) )
          currentName = name;

        // The login prompt is offered only when this key matches the CR file's server name; if
        // they differ, the unlock goes ahead without it.
        if ( name.equals ( currentName ) == true && !SpectrumSCM_AuthManager.getLoginStatus ( name ) ) {
          boolean choice = MessageDialog.openQuestion ( window.getShell() , "Login" , "User " + ((String)values.get(SolroTor_Server.VEC_USER_NAME_INDEX)) + " is not currently logged in to: " + name + "\nDo you want to log in ?" );
   
          if ( choice == false )
            return;
          SolroTor_AuthWizard wizard = new SolroTor_AuthWizard ( server );
          WizardDialog dialog = new WizardDialog ( window.getShell() , wizard );
          dialog.open();
          // Cancelling or failing the login wizard leaves the user logged out, and the run stops
          // here.
          if ( !SpectrumSCM_AuthManager.getLoginStatus ( name ) )
            return;
        }

        unlockPref = SpectrumSCM_AuthManager.getUnlockPref ( name );
        IRunnableContext context = null;
        context = new ProgressMonitorDialog ( window.getShell() );

        // Runs forked and cancelable, so the runnable executes off the UI thread and every dialog
        // or decorator call inside it goes through syncExec.
        context.run ( true , true , new IRunnableWithProgress() {
          public void run ( IProgressMonitor monitor ) throws InvocationTargetException {
            try {
              yes_to_all = false;
              no_to_all = false;
              monitor.beginTask ( "Unlocking files ... please standby ..." , files.length );
              // Cancelling stops the loop between files; files not yet reached appear in neither
              // report.
              for ( int i = 0; i < files.length && !monitor.isCanceled(); i++ ) {
                final IFile file = files[i];
                monitor.subTask ( "Unlocking " + file.getProjectRelativePath().toOSString() + " ... ");
                // Offers to save a dirty editor before unlocking; index stays -1 once a "to all"
                // answer is set, so only yes_to_all then triggers a save, and a plain "No" (index
                // 1) leaves the editor unsaved.
                window.getShell().getDisplay().syncExec(new Runnable(){
                  public void run(){
                    IEditorPart editor = SolroTor_UIPlugin.isSaveRequired ( file );
                    if ( editor != null ) {
                      int index = -1;
                      if ( !yes_to_all && !no_to_all ) {
                        String [] options = { "Yes" , "No" , "Yes To All" , "No To All" };
                        MessageDialog dialog = new MessageDialog ( window.getShell() , "Save File" , null , "'" + file.getName() + "' has been modified. Save changes ?" , MessageDialog.QUESTION , options , 0 );
                        index = dialog.open();
                      }
                      if ( index == 2 ) yes_to_all = true;
                      if ( index == 3 ) no_to_all = true;
                      if ( index == 0 || yes_to_all == true )
                        editor.doSave ( new NullProgressMonitor() );
                    }
                  }
                });
                try {
                  // Unlocks on the server using one unit of the progress total; a TeamException
                  // skips the preference handling below.
                  SolroTor_FileRelated.unlockFile ( server , file , new SubProgressMonitor ( monitor , 1 ) );
                  file.setPersistentProperty ( SolroTor_Constants.STATUS_QUALIFIED_NAME , null );
                  if ( !unlockPref.equals ( "LEAVE" ) ) {
                    if ( unlockPref.equals ( "RESET" ) ) {
                      SolroTor_FileStorage.setReadOnly ( file , true );
                      SolroTor_FileRelated.replacewithFile ( server , file , null , null );
                    } else if ( unlockPref.equals ( "REMOVE" ) )
                        file.delete ( true , true , null );
                    else
                        SolroTor_FileStorage.setReadOnly ( file , true );
                  }
                  unlockSuccess += "\n" + file.getProjectRelativePath().toString();
                } catch ( TeamException te ) {
                  // Server errors starting with "UnlockError" are recorded; unless the message
                  // says the file is not out for edit, the local reset below is skipped for this
                  // file.
                  String msg = te.getStatus().getMessage();
                  if ( msg.startsWith ( "UnlockError" ) ) {
                    unlockFail += "\nError unlocking " + file.getProjectRelativePath().toString() + "\n" + msg + "\n";
                    monitor.worked ( 1 );
                    if ( msg.indexOf ( "is not out for edit" ) == -1 )
                      continue;
                  } else if ( msg.startsWith ( "Error locating file " ) ) {
                             final String localMsg1 = file.getProjectRelativePath().toString() + " not found on the server.";
                             final String localMsg2 = "Unlock message: " + msg;
                             window.getShell().getDisplay().syncExec(new Runnable(){
                               public void run() {
                                 boolean confirm = false;
                                 confirm = MessageDialog.openQuestion ( window.getShell() , "Unlock issue" , localMsg1 + "\n" + localMsg2 + "\n" + "Do you want to unlock the file locally ? " );
                                 if ( confirm == true ) {
                                   CoreException unlockError = null;
                                   try {
                                     file.setPersistentProperty ( new QualifiedName ( SolroTor_CorePlugin.Plugin_ID , "status" ) , null );
                                     SolroTor_FileStorage.setReadOnly ( file , true );
                                     file.refreshLocal ( IResource.DEPTH_ZERO , null );
                                     SolroTor_Decorator.getDecorator().refresh ( file );
                                   } catch ( CoreException caught ) {
                                       unlockError = caught;
                                   }
                                   if ( unlockError != null ) {
                                     unlockFail += "\n" + localMsg1 + ". Local unlock failed, exception: " + unlockError.getMessage();
                                   } else
                                       unlockSuccess += "\n" + localMsg1 + ". Unlocked locally.";
                                 } else
                                     unlockFail += "\n" + localMsg1 + "\n" + localMsg2 + "\n";
                               }
                             });
                             monitor.worked ( 1 );
                             continue;
                  } else
                    throw te;
                }
                // This local reset runs after a successful unlock and after the "not out for edit"
                // case, unless the REMOVE preference has deleted the file.
                if ( file.exists() ) {
                  file.setPersistentProperty ( SolroTor_Constants.STATUS_QUALIFIED_NAME , null );
                  SolroTor_FileStorage.setReadOnly ( file , true );
                }
                // Refreshes the file even when it was deleted, so the workspace sees the removal.
                file.refreshLocal ( IResource.DEPTH_ZERO , null );
                monitor.worked ( 1 );
                window.getShell().getDisplay().syncExec(new Runnable(){
                  public void run (){
                    SolroTor_Decorator.getDecorator().refresh ( file );
                  }  
                }); 
              }
              // Both views are refreshed once after the loop, whether it finished or was
              // cancelled; a view that is not registered is skipped.
              SolroTor_ServerView serverView = (SolroTor_ServerView)SolroTor_UIPlugin.getUIPlugin().getListener ( "SERVER_VIEW" );
              if ( serverView != null )
                serverView.refreshTree();
              SolroTor_CRView crView = (SolroTor_CRView)SolroTor_UIPlugin.getUIPlugin().getListener ( "CR_VIEW" );
              if ( crView != null )
                crView.refreshTree();
            } catch ( Exception te ) {
                // Every exception from the loop is wrapped so that context.run throws it back to
                // the outer catch.
                throw new InvocationTargetException ( te ); 
            } finally {
                monitor.done(); 
            }
          }
        });

        // The report lists the number of selected files, then the unlocked paths, then the failure
        // messages.
        String result = new String ( "Number of files selected: " + files.length + "\n\n" );
        if ( unlockSuccess.length() != 0 ) {
          result += "The following files were successfully unlocked: ";
          result += unlockSuccess + "\n";
        }
        if ( unlockFail.length() != 0 )
          result += unlockFail;
        SolroTor_ResultDialog rdialog = new SolroTor_ResultDialog ( window.getShell() , "Result" , "SolroTor Unlock Files " , result );
        rdialog.open();
        unlockFail = null;
        unlockSuccess = null;
        result = null;
      } catch ( Throwable e ) {
          // Unwraps InvocationTargetException to report the underlying CoreException,
          // TeamException or cancellation message above the partial results gathered so far.
          Throwable cause = e;
          String result = new String ( " " );
          if ( files.length != 0 )
            result = "Number of files selected: " + files.length + "\n\n";
          if ( unlockSuccess.length() != 0 ) {
            result += "The following files were successfully unlocked: ";
            result += unlockSuccess + "\n\n";
          }
          if ( unlockFail.length() != 0 )
            result += unlockFail;
          String error = new String();
          error += "Unable to unlock files \n";
          if ( cause instanceof InvocationTargetException )
            cause = ((InvocationTargetException)cause).getTargetException();
          if ( cause instanceof CoreException )
            error += ((CoreException)cause).getStatus().getMessage();
          else if ( cause instanceof TeamException )
            error += ((TeamException)cause).getStatus().getMessage();
          else if ( cause instanceof OperationCanceledException )
                   error += "Operation canceled by user";
          else
            error += cause.getMessage();
          result = error + "\n\n" + result;
          SolroTor_ResultDialog rdialog = new SolroTor_ResultDialog ( window.getShell() , "Result" , "SolroTor Unlock Files " , result );
          rdialog.open();
          unlockFail = null;
          unlockSuccess = null;
          result = null;
      }
  }  
}
