package com.solrotor.eclipse.ui.actions;

import com.solrotor.eclipse.core.SolroTor_CorePlugin;
import com.solrotor.eclipse.core.SolroTor_ServerManager;
import com.solrotor.eclipse.core.containers.SolroTor_Server;
import com.solrotor.eclipse.ui.SolroTor_Constants;
import com.solrotor.eclipse.ui.SolroTor_UIPlugin;
import com.solrotor.eclipse.ui.views.SolroTor_ServerView;
import com.solrotor.eclipse.ui.wizards.SolroTor_AuthWizard;

import java.util.Iterator;
import java.util.Vector;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.ui.IObjectActionDelegate;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;

import scm.eclipse.wrappers.SpectrumSCM_AuthManager;

/**
 * This defines the IObjectActionDelegate for the Show in [Repository] View
 */
public class SolroTor_ShowInReposView implements IObjectActionDelegate {
	/**
	 * Holds the most recent structured selection; run reads only its first element.
	 */
	private IStructuredSelection selection;
	private IWorkbenchPart wbenchpart;
	
	/**
	 * Set the ActivePart required by the IObjectActionDelegate
	 * @param action the IAction
	 * @param part the IWorkbenchPart (Update View)
	 * @return void
	 */
	public void setActivePart (IAction action, IWorkbenchPart part) {
		wbenchpart = part;
	}
	/**
	 * 
	 * @param action the IAction that is performing the selection
	 * @param selection the ISelection, IStructuredSelection instance
	 * @return void
	 * 
	 * When an action delegate's Selection changes, the workbench will
	 * invoke <code>selectionChanged</code> with the new 
	 * selection.  The action is enabled when at least one
	 * item is selected.
	 * 
	 */
	public void selectionChanged (IAction action, ISelection selection) {
		if (selection instanceof IStructuredSelection) {
			this.selection = (IStructuredSelection)selection;
			
			if (this.selection.size() >= 1 && action != null) {	
	            action.setEnabled(true);
	        } else if (action != null) {
				action.setEnabled(false);
			}
		}
	}
	/**
	 * @param action the IAction that actually holds the selection)
	 * @return void
	 * 
	 * This is where the real worker is ...
	 * 
	 */ 
	public void run (IAction action) {
		IFile		 ifi		= null;
		IFolder		 ifold		= null;
		IProject     iproj		= null;
		String		 itemPath	= null;
		
		Iterator selIter = selection.iterator();
		// Only the first selected element is used. An element that is neither a file nor a folder
		// ends the action without a message.
		if (selIter.hasNext())	{
			Object o = selIter.next();
			if (o instanceof IFile)	{
				ifi = (IFile) o;
				iproj = ifi.getProject();
				itemPath = ifi.getProjectRelativePath().toString();
			} else if (o instanceof IFolder) {
				ifold = (IFolder) o;
				iproj = ifold.getProject();
				itemPath = ifold.getProjectRelativePath().toString();
			} else {
				return;
			}
		}
		
		IWorkbenchWindow window = wbenchpart.getSite().getWorkbenchWindow();
		
		try {
			// The server name is stored as a persistent property on the project. checkName is
			// called first so that getServer below is only reached for a known name.
			String			serverName	= iproj.getPersistentProperty(SolroTor_Constants.SERVER_QUALIFIED_NAME);
			SolroTor_ServerManager serverMgr = SolroTor_CorePlugin.getServerManager();
			if (!serverMgr.checkName(serverName)) {
				ErrorDialog.openError(window.getShell(),
									  "Unable to server information",
									   null,
									  new Status(Status.ERROR, 
									  			"com.solrotor.eclipse.ui",
									  			-6,
									  			"Server " + serverName + " does not exist",
									  			null));
				return;
			}	
			
			Vector serverVector =  serverMgr.getServer(serverName).getServerVector();

			// The login key joins element 2 with "@" and elements 0 and 1 with ":". For example,
			// the vector {"a", "b", "u"} gives "u@a:b".
			String userId = (String)serverVector.get(SolroTor_Server.VEC_USER_NAME_INDEX);
			String serverId = ((String)serverVector.get(SolroTor_Server.VEC_SERVER_HOST_INDEX) + ":" + (String)serverVector.get(SolroTor_Server.VEC_SERVER_PORT_INDEX));
			String loginId = userId + "@" + serverId;
			
			 if (!SpectrumSCM_AuthManager.getLoginStatus(loginId)) {
			 	boolean choice = MessageDialog.openQuestion(window.getShell(),
			 	    	"Login",
			 	    	"User " + userId +" is not currently logged in to: " + serverId + "\nDo you want to log in ?");
			 	      
			 	    if (!choice) return;
			 	   
			 	  //continue on to the login wizard
			 	    
			 	    SolroTor_AuthWizard wizard = new SolroTor_AuthWizard(serverName);
			 	    WizardDialog dialog = 
			 	      new WizardDialog(window.getShell(), wizard);
			 	    dialog.open();
			 	    // The wizard can be closed without logging in, so the login status is checked
			 	    // again instead of relying on the dialog's return value.
			 	    if (!SpectrumSCM_AuthManager.getLoginStatus(loginId)) return;
			 	  }
			
			// The view is opened before the listener lookup, which is cast to the server view
			// registered as "SERVER_VIEW".
			window.getActivePage().showView(SolroTor_ServerView.SERVER_VIEW_ID);
			// get handle on the server view
			SolroTor_ServerView sv = (SolroTor_ServerView) 
										SolroTor_UIPlugin.getUIPlugin().getListener("SERVER_VIEW");
			
			// A local root other than the repository root (empty or ".") is prefixed to the
			// project-relative path, with backslashes turned into slashes. For example, root
			// "src\main" and "a/B.java" give "src/main/a/B.java".
			String	localRoot = iproj.getPersistentProperty(SolroTor_Constants.LOCAL_ROOT_QUALIFIED_NAME);
			if (localRoot != null && localRoot.length() > 0 && !localRoot.equals(".")) {
				localRoot = localRoot.replace('\\', '/');
				itemPath = localRoot + "/" + itemPath;
			}

			String svrLongName = SolroTor_ServerManager.buildName(serverVector);
			boolean found = sv.selectItem(svrLongName + "/" + itemPath);
			
			// A missing node is reported with INFO severity, because an item that was never
			// checked in is an expected case.
			if (!found) {
			String msg = "The selected node -\n" + svrLongName + ": " + itemPath + " was not found in the repository view, " +
						 "has it been checked-in yet ?\n\n" +
						 "Alternatively, check your local root setting to make sure " +
						 "it is correct/appropriate (project -> properties -> SolroTor).";
						 
			 ErrorDialog.openError(window.getShell(),
														"Node not found",
														 null,
														new Status(Status.INFO, 
																	"com.solrotor.eclipse.ui",
																	-6,
																	msg,
																	null));
				} // not found

		 } catch (Exception e)	{
			// Any failure during the lookup is shown with the exception attached as the status
			// cause.
			ErrorDialog.openError(window.getShell(),
								  "Error",
								   null,
								  new Status(Status.ERROR, 
								  			"com.solrotor.eclipse.ui",
								  			-6,
								  			"Exception caught in ShowInReposView",
								  			e));
			
		}
	} // method - run
	
}
