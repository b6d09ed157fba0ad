/*
 * Finds workspace files and folders that match the current selection and selects them in the
 * Resource Navigator and/or the Package Explorer. Remote entries (SolroTor_CRFile,
 * SolroTor_RemoteFile, SolroTor_RemoteDir) are mapped to local resources: the code looks in open
 * projects shared through SolroTor_RepositoryProvider whose stored server matches, and it strips
 * each project's repository path from the remote path. Other selected objects are used directly or
 * adapted to IResource. Before it changes any view selection, run checks that the server of the
 * first resolved file's project exists and offers a login if needed. selectionChanged must have
 * stored a selection, and setActivePart or init must have stored a part, before run is called.
 */
package com.solrotor.eclipse.ui.actions;

import com.solrotor.eclipse.core.SolroTor_CorePlugin;
import com.solrotor.eclipse.core.SolroTor_RepositoryProvider;
import com.solrotor.eclipse.core.SolroTor_ServerManager;
import com.solrotor.eclipse.core.containers.SolroTor_CRFile;
import com.solrotor.eclipse.core.containers.SolroTor_RemoteDir;
import com.solrotor.eclipse.core.containers.SolroTor_RemoteFile;
import com.solrotor.eclipse.core.containers.SolroTor_Server;
import com.solrotor.eclipse.ui.SolroTor_UIPlugin;
import com.solrotor.eclipse.ui.dialogs.SolroTor_SelectProjectDialog;
import com.solrotor.eclipse.ui.wizards.SolroTor_AuthWizard;

import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Vector;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.QualifiedName;
import org.eclipse.core.runtime.Status;
import org.eclipse.jdt.ui.IPackagesViewPart;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.window.Window;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.team.core.RepositoryProvider;
import org.eclipse.ui.IObjectActionDelegate;
import org.eclipse.ui.IViewActionDelegate;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IViewReference;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.views.navigator.IResourceNavigator;

import scm.eclipse.wrappers.SpectrumSCM_AuthManager;
import scm.utilities.SCMFileMgmt;

public class SolroTor_SelectFromNavAction implements IObjectActionDelegate,
		IViewActionDelegate
{

	/**
	 * The part set by setActivePart or init; run takes the shell for every dialog from its
	 * workbench window.
	 */
	private IWorkbenchPart wbenchpart;
	/**
	 * Replaced only when a structured selection arrives; run reads it without receiving a
	 * selection itself.
	 */
	private IStructuredSelection selection;
	/**
	 * The last action passed to selectionChanged; init forwards it to setActivePart even when it
	 * is still null.
	 */
	private IAction action;
	/**
	 * Captured when the delegate is constructed; run searches its projects for remote paths.
	 */
	private IWorkspaceRoot workSpace = SolroTor_UIPlugin.getWorkspace().getRoot();
		 
	public void setActivePart(IAction action, IWorkbenchPart part)
	{
		wbenchpart = part;
	}

	/**
	 * View-action entry point; only the view is kept, as the workbench part.
	 */
	public void init(IViewPart view)
	{
		setActivePart(action, view);
	}

	/**
	 * Enables the action only for a non-empty structured selection; any other selection type
	 * leaves both the stored selection and the enablement as they were.
	 */
	public void selectionChanged(IAction action, ISelection selection)
	{
		this.action = action;
		if (selection instanceof IStructuredSelection)
		{
			this.selection = (IStructuredSelection) selection;
			if (this.selection.size() > 0 && action != null)
			{
				action.setEnabled(true);
			}
			else if (action != null)
			{
				action.setEnabled(false);
			}
		}
	}

	public void run(IAction action)
	{
	    if (selection.isEmpty()) return;
	    
	    Object [] objs = selection.toArray();
	    if (objs == null || objs.length == 0)
	    {
	        return;
	    }
	    
	    // Distinct IFile/IFolder resources in selection order; duplicates from several selected
	    // entries are dropped.
	    Vector final_list = new Vector();
	    Object resource = null;
	    // Fixed by the first remote entry that resolves; later remote entries are looked up only
	    // in this project, with no new search or prompt.
	    IProject project = null;
        
        IWorkbenchWindow window = wbenchpart.getSite().getWorkbenchWindow();
        // Short server name of the last remote entry processed; the login check compares against
        // it.
        String currentName = "";
        // Names of remote entries with no matching local resource; reported after the loop without
        // stopping the action.
        Vector filesNotFound = new Vector();
        for (int i = 0; i < objs.length; i++)
        {
        	if (objs[i] instanceof SolroTor_CRFile || objs[i] instanceof SolroTor_RemoteFile
					|| objs[i] instanceof SolroTor_RemoteDir)
            {
        	    // Reset so that an unresolved remote entry leaves nothing to add to final_list.
        	    resource = null;
        		Vector validProjects = new Vector();
        		HashMap projectResource = new HashMap();
        		String fulFileName = "";
        		String fileName = "";
        		Vector currentServer = new Vector();
        		
        		if (objs[i] instanceof SolroTor_RemoteDir)
        		{
        			fulFileName = ((SolroTor_RemoteDir)objs[i]).fullPath;
        			fileName = ((SolroTor_RemoteDir)objs[i]).getName();
        			currentServer = ((SolroTor_RemoteDir)objs[i]).getServer();
        		}  			
        		else
        		{
        			if (objs[i] instanceof SolroTor_CRFile)
        			{
        				// File paths are built as parent path plus "/" plus name; only
        				// SolroTor_CRFile paths pass through separator conversion.
        				fulFileName = ((SolroTor_CRFile)objs[i]).getPath() + "/" 
		        			+ ((SolroTor_CRFile)objs[i]).getName();
        				fulFileName = SCMFileMgmt.convertFileSeparator(fulFileName);
        				fileName = ((SolroTor_CRFile)objs[i]).getName();
        				currentServer = ((SolroTor_CRFile)objs[i]).getParent().getServer();
        			}
        			else
        			{
        				fulFileName = ((SolroTor_RemoteFile)objs[i]).getPath() + "/" 
        					+ ((SolroTor_RemoteFile)objs[i]).getName(); 
        				fileName = ((SolroTor_RemoteFile)objs[i]).getName();
        				currentServer = ((SolroTor_RemoteFile)objs[i]).getParent().getServer();
        			}
        		}
        		
        		// The long name must equal a project's stored "server" property; the short name is
        		// kept for the login check.
        		currentName = SolroTor_ServerManager.buildShortName(currentServer);
        		String serverName = SolroTor_ServerManager.buildName(currentServer);
        		
        		//Get local resource
        		if (project == null)
        		{
		            // Scans every workspace project, and each one that matches contributes one
		            // candidate resource keyed by project name.
		            IProject[] projects = workSpace.getProjects();
		            for (int j=0; j<projects.length; j++)
		            {
		            	RepositoryProvider provider = RepositoryProvider.getProvider(projects[j]);
		            	if (provider != null)
		            	{
			            	if (provider.getID().equals(SolroTor_RepositoryProvider.ID))
			            	{
			            		try
			            		{
			            			String localServer = projects[j].getPersistentProperty(new QualifiedName(SolroTor_CorePlugin.Plugin_ID, "server"));
			            			if (!localServer.equals(serverName)) continue;
			            		}
			            		catch (Exception winException)
			            		{
			            			// An exception is thrown if this doesn't have a server, just ignore it
			            			continue;
			            		}
			            		// A null or "." repository path means the project maps to the
			            		// repository root, so the whole remote path is used; otherwise the
			            		// remote path must begin with it.
			            		String relPath = SolroTor_ServerManager.getRepositoryPath(
								        projects[j].getLocation().toOSString(), projects[j]);
			            		if (relPath == null || relPath.equals("."))
			            		{
			            			relPath = "";
			            		}
			            		else
			            		{
				            		if (!fulFileName.startsWith(relPath))
				            		{
				            			continue;
				            		}
			            		}
			            		// For example, relPath "lib" and fulFileName "lib/util/A.java"
			            		// give "/util/A.java", which is looked up inside the project.
			            		String tmpFileName = fulFileName.substring(relPath.length());
			            		// Closed projects are skipped, so they never count as candidates.
			            		if (projects[j].isOpen())
			            		{				            		   
			            		   Object tmpResource = projects[j].findMember(tmpFileName);
			            		   if (tmpResource != null)
			            		   {
			            		   	   projectResource.put(projects[j].getName(), tmpResource);
			            		       validProjects.add(projects[j].getName());			            		       
			            		   }
			            		}
			            	}
		            	}
		            }
		            // No candidate records the file as not found, one candidate is taken directly,
		            // and several candidates make the user choose.
		            if (validProjects.size() == 0)
		            {
		            	filesNotFound.add(fileName);
		            }
		            else if (validProjects.size() == 1)
		            {
		            	resource = projectResource.get((String)validProjects.get(0));
		            	project = ((IResource)resource).getProject();
		            }
		            else
		            {		            
		            	 String message = "The selected file: " + fileName + " was found in more than one project.\n" +
						 "Select the project you wish to work with.";
				         SolroTor_SelectProjectDialog selProject = 
				         	new SolroTor_SelectProjectDialog(window.getShell(), validProjects, message);
				         
				         String projectName = null;
				         // Reopens the dialog until a non-empty name is picked; cancelling ends
				         // the whole action with nothing selected. A name missing from the map
				         // leaves resource and project null.
				         while (projectName == null || projectName.length() == 0)
				         {
				         	int choice = selProject.open();
				         	if (choice != Window.OK)
				         	{
				         		return;
				         	}
				         	projectName = selProject.getSelectedProject();
				         	resource = projectResource.get(projectName);
				         	if (resource != null)
				         		project = ((IResource)resource).getProject();
				         }		           
		            }
        		}
        		else
        		{
        			//Project already set try to select the selected file in the selected project
        			//If not already set, then we will ask the user to choose from the list
        			String relPath = SolroTor_ServerManager.getRepositoryPath(
							        project.getLocation().toOSString(), project);
	            		// Same prefix mapping as the search above, but without the open-project
	            		// check; a mismatch or a failed lookup only records the name.
	            		if (relPath == null || relPath.equals("."))
	            		{
	            			relPath = "";
	            		}
	            		else
	            		{
		            		if (!fulFileName.startsWith(relPath))
		            		{
		            			filesNotFound.add(fileName);
		            			continue;
		            		}
	            		}
	            		String tmpFileName = fulFileName.substring(relPath.length());
	            		
	            		Object tmpResource = project.findMember(tmpFileName);
	            		if (tmpResource != null)
	            		{
	            			resource = tmpResource;
	            		}
	            		else
	            		{
	            			filesNotFound.add(fileName);
	            		}
        		}
        	}
        	else
        	{
        		// Workspace objects skip the mapping and go straight to conversion below.
        		resource = objs[i];
        	}
            
            if (resource != null)
	        {
		       // Convert to IFile or IFolder
		       if (resource instanceof IFile || resource instanceof IFolder)
		       {
		   		  // do nothing
		       }
		       else
		       {
		            // Other selections are adapted; anything that does not become a file or
		            // folder, a project for example, is dropped.
		            resource = ((IAdaptable) resource).getAdapter(IResource.class);
		            
		            // If the selection is neither an IFile nor an IFolder, move on to the next resource
		            if (!(resource instanceof IFile) && !(resource instanceof IFolder))
		            {
		               continue;
		            }   
		       }
		       // The same resource reached from two selected entries is kept once.
		       if (!final_list.contains(resource))
		    	   final_list.addElement(resource);
	        }
        }

        // Only a completely empty result stops here; partial misses are reported and the found
        // resources are still selected.
        if (final_list.isEmpty())
        {
        	ErrorDialog.openError(
                     window.getShell(),
                     "Select resource in Navigator",
                     "Unable to find resource(s)",
                     new Status(IStatus.ERROR, "com.solrotor.eclipse.ui", -6,
                     "The selected resources(s) were not found in your current project(s).", null));
            return;
        }
        else if (filesNotFound.size() == 1)
        {
        	MessageDialog.openInformation(window.getShell(), 
        			"Select in Navigator",
        			"The selected resource: " + (String)filesNotFound.get(0) + " was not found in " + (project == null ? "your current project(s)" : "project " + project.getName()) + ".");
        }
        else if (filesNotFound.size() > 1)
        {
        	// Joins the names with commas, e.g. "a.c" and "b.h" become "a.c, b.h".
        	String fileNames = (String)filesNotFound.get(0);
        	for (int i=1; i<filesNotFound.size(); i++)
        	{
        		fileNames += ", " + (String)filesNotFound.get(i);
        	}
        	
        	MessageDialog.openInformation(window.getShell(), 
        			"Select in Navigator",
        			"The selected resources: " + fileNames + " were not found in " + (project == null ? "your current project(s)" : "project " + project.getName()) + ".");
        }
        
        IResource files[];
        files = new IResource[final_list.size()];
		for (int i=0; i<final_list.size(); i++)
		{
			// The array keeps the order of final_list, so files[0] is the first resolved resource.
			files[i] = (IResource)final_list.elementAt(i);
		}
		final_list.removeAllElements();
		final_list = null;
		// Only the first file's project decides the provider and server; if it is not shared
		// through SolroTor, the action stops silently.
		RepositoryProvider provider = RepositoryProvider.getProvider(files[0].getProject());
		if (provider == null) return;
		if (!provider.getID().equals(SolroTor_RepositoryProvider.ID)) return;

		try
        {
            String server;

            // Server name stored on the first file's project; files from other projects are not
            // checked separately.
            server = files[0].getProject().getPersistentProperty(new QualifiedName(SolroTor_CorePlugin.Plugin_ID, "server"));
            if (!SolroTor_CorePlugin.getServerManager().checkName(server))
            {
                // Show an error if the server doesn't exist.
                ErrorDialog.openError(
                        window.getShell(),
                        "Unable to Find file",
                        null,
                        new Status(IStatus.ERROR, "com.solrotor.eclipse.ui", -6,
                                "Server does not exist", null));
                return;
            }
            
            // Now check to see if we're logged in.
            Vector values = SolroTor_CorePlugin.getServerManager().getServer(server).getServerVector();
            // Builds a "user@host:port" key from the server vector to compare with the short name
            // and to query login status.
            String name = (String) values.get(SolroTor_Server.VEC_USER_NAME_INDEX) + "@";
            name += (String) values.get(SolroTor_Server.VEC_SERVER_HOST_INDEX) + ":";
            name += (String) values.get(SolroTor_Server.VEC_SERVER_PORT_INDEX);
            
            // The login prompt appears only when this key equals the last remote entry's short
            // name; a selection with no remote entries leaves currentName empty, so no prompt
            // appears.
            if (name.equals(currentName) && !SpectrumSCM_AuthManager.getLoginStatus(name))
            {
            	boolean choice = MessageDialog.openQuestion(window.getShell(), 
            												"Login", 
            												"User " + (String) values.get(SolroTor_Server.VEC_USER_NAME_INDEX) + 
            												" is not currently logged in to: " + name +
            												"\nDo you want to log in ?");
            	
            	if (choice == false)
            	{
            		return;
            	}

            	// The wizard may log into a different server, so login status is checked again for
            	// the same key once the dialog closes.
            	SolroTor_AuthWizard wizard = new SolroTor_AuthWizard(server);
                WizardDialog dialog = new WizardDialog(window.getShell(), wizard);
                dialog.open();

                // Check again, because the user may not have logged into the
                // intended server.
                if (SpectrumSCM_AuthManager.getLoginStatus(name))
                {
                    // We're logged in - now just return and execute the command
                }
                else
                {
                    // Not logged in
                    return;
                }
            }
            
            IWorkbenchWindow ewindow = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
            // Only views already referenced on the active page are considered; neither view is
            // opened from scratch.
            IViewReference[] refrences = ewindow.getActivePage().getViewReferences();
            String resourceNav = "org.eclipse.ui.views.ResourceNavigator";
            String packageExplorerStr = "org.eclipse.jdt.ui.PackageExplorer";
            TreeViewer viewer = null;
            TreeViewer packageViewer = null;
            IPackagesViewPart packageExplorer = null;
            for (int i = 0; i < refrences.length; i++)
            {
            	// The Resource Navigator is brought to front and its viewer taken; getView(true)
            	// restores the part if needed.
            	if (refrences[i].getId().toString().equals(resourceNav))
            	{
            		ewindow.getActivePage().showView(resourceNav);
            		viewer = ((IResourceNavigator)refrences[i].getView(true)).getViewer();
            	}
            	if (refrences[i].getId().toString().equals(packageExplorerStr))
            	{
            		// The Package Explorer is brought forward only if the Navigator was not found
            		// earlier in the reference order, but its viewer is collected in both cases.
            		if (viewer == null)
            		{
            			ewindow.getActivePage().showView(packageExplorerStr);
            		}
            		packageExplorer = (IPackagesViewPart)refrences[i].getView(true);
            		packageViewer = packageExplorer.getTreeViewer();
            	}
            }
            // Both viewers stay null only when neither view id appears among the page's
            // references.
            if (viewer == null && packageViewer == null)
            {
            	ErrorDialog.openError(
                        window.getShell(),
                        "No Available View",
                        null,
                        new Status(IStatus.ERROR, "com.solrotor.eclipse.ui", -6,
                                "Neither the Navigator or Package Explorer are open. Please open either one of them.", 
                                null));
            	return;
            }
            if (viewer != null)
            {
            	//Select each file on its own first, then set the combined selection,
            	//so the Resource Navigator reveals every selected file
            	for (int i = 0; i < files.length; i++)
            	{
            		Vector tmpVector = new Vector();
            		tmpVector.add(files[i]);
            		viewer.setSelection(new StructuredSelection(tmpVector), true);
            	}
            	if (files.length > 1)
            	{
            		viewer.setSelection(new StructuredSelection(files), true);
            	}
            }
            if (packageViewer != null)
            {
            	// Keeps the element that selectAndReveal actually selected for each file, because
            	// the explorer may show a different element than the resource itself.
            	Vector tmpSelections = new Vector();
            	for (int i = 0; i < files.length; i++)
            	{
	            	Object tmpFile = files[i].getAdapter(IResource.class);
	            	packageExplorer.selectAndReveal(tmpFile);
	            	StructuredSelection sel = (StructuredSelection)packageViewer.getSelection();
	            	tmpSelections.add(sel.getFirstElement());
            	}
            	// With one file, selectAndReveal has already left the right selection in place.
            	if (tmpSelections.size() > 1)
            	{
            		packageViewer.setSelection(new StructuredSelection(tmpSelections), true);
            	}
            }
        }
        catch (Throwable e1)
        {
            // Unwraps wrapped exceptions so that a CoreException inside one shows its own status.
            if (e1 instanceof InvocationTargetException)
            {
                e1 = ((InvocationTargetException) e1).getTargetException();
            }

            if (e1 instanceof CoreException)
            {
                ErrorDialog.openError(window.getShell(),
                				"Unable to Find file",
                				null,
                				((CoreException) e1).getStatus());
            }
            else
            {
                // Any other failure, runtime errors included, is shown as a generic error status
                // that carries the exception.
                ErrorDialog.openError(
                    window.getShell(),
                    "Unable to Find file",
                    null,
                    new Status(IStatus.ERROR, "com.solrotor.eclipse.ui", -6,
                            e1.toString() + ": " + e1.getMessage(), e1));
            }
        }
	}
}
