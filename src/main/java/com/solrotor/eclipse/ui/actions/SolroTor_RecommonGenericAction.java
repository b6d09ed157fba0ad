/*
 * Recommons one workspace file with another generic on its server, in two phases. run checks that
 * the project is shared with SolroTor_RepositoryProvider, that its server is known and that the
 * user is logged in. It then asks the server for generics eligible for recommon and lets the user
 * choose a CR and a generic. On a worker thread it checks out that generic's version to a temp
 * file, checks out the workspace file for the project's own generic and opens a compare editor
 * between the two. A SolroTor_PartListener is attached to that editor. complete(otherGen) is the
 * second phase: it checks the recommon in, clears the checked-out status, makes the file read-only
 * and refreshes the decorator and views. Both phases share cFile and wbenchpart, so complete needs
 * run or setFile, and setActivePart, to have been called first.
 */
package com.solrotor.eclipse.ui.actions;

import com.solrotor.eclipse.core.SolroTor_CorePlugin;
import com.solrotor.eclipse.core.SolroTor_RepositoryProvider;
import com.solrotor.eclipse.core.SolroTor_ServerManager;
import com.solrotor.eclipse.core.containers.SolroTor_Server;
import com.solrotor.eclipse.core.teamclient.SolroTor_FileRelated;
import com.solrotor.eclipse.ui.SolroTor_UIPlugin;
import com.solrotor.eclipse.ui.misc.SolroTor_CompareEditorInput;
import com.solrotor.eclipse.ui.misc.SolroTor_CompareElementFile;
import com.solrotor.eclipse.ui.misc.SolroTor_Decorator;
import com.solrotor.eclipse.ui.misc.SolroTor_FileStorage;
import com.solrotor.eclipse.ui.misc.SolroTor_PartListener;
import com.solrotor.eclipse.ui.views.SolroTor_CRView;
import com.solrotor.eclipse.ui.views.SolroTor_ServerView;
import com.solrotor.eclipse.ui.wizards.SolroTor_AuthWizard;
import com.solrotor.eclipse.ui.wizards.SolroTor_MergeRecommonWizard;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.Vector;

import org.eclipse.compare.CompareUI;
import org.eclipse.compare.ResourceNode;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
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
import org.eclipse.ui.IObjectActionDelegate;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;

import scm.eclipse.wrappers.SpectrumSCM_AuthManager;
import scm.eclipse.wrappers.SpectrumSCM_FileWrapper;
import scm.utilities.ParseThrowable;

public class SolroTor_RecommonGenericAction implements IObjectActionDelegate {

	private IWorkbenchPart wbenchpart;
	private IStructuredSelection selection;
	/**
	 * The file being recommoned, shared between run and complete.
	 */
	private IFile           cFile = null;
	private boolean         cHasDiffs = false;

	public SolroTor_RecommonGenericAction() {
		cFile=null;
	}

	public void setActivePart(IAction action, IWorkbenchPart part) {
		this.wbenchpart = part;
	}

	public void selectionChanged(IAction action, ISelection selection) {
		if (selection instanceof IStructuredSelection) {
			this.selection = (IStructuredSelection) selection;
			// The action is enabled only for a single selected element; other selection types
			// leave the state unchanged.
			if (this.selection.size() == 1 && action != null) action.setEnabled(true);
			else if (action != null) action.setEnabled(false);
		}
	}

	public boolean hasDiffs() {
		return this.cHasDiffs;
	}

	/**
	 * Lets a caller set the file that complete() will check in without going through run.
	 */
	public void setFile(IFile file) {
		this.cFile = file;
	}

	public void run(IAction action) {
		if (selection.isEmpty()) return;

		// Get the selected file
		Object obj = selection.getFirstElement();
		final IFile file = (IFile)obj;
		// Kept in the field so that a later complete() call works on the same file.
		this.cFile = file;

		// if for some reason this is null ...
		if (cFile== null) return;

		// The window is final so that the progress runnable and the UI-thread callbacks can reach
		// it.
		final IWorkbenchWindow window = wbenchpart.getSite().getWorkbenchWindow();  

		// Linked resources are rejected before any server or login work.
		if (SolroTor_FileRelated.isFileLinked(cFile)) {
			ErrorDialog.openError(
					window.getShell(),
					"Unable to recommon linked resources",
					null,
					new Status(IStatus.ERROR,"com.solrotor.eclipse.ui",-6,"Linked resource selected: "+cFile.getName(),null));
					return;
		}

		try {

			// Get the provider
			RepositoryProvider provider = RepositoryProvider.getProvider(cFile.getProject());
			// Projects that are not shared, or are shared with another provider, are ignored
			// without a message.
			if (provider == null) return;
			if (!provider.getID().equals(SolroTor_RepositoryProvider.ID)) return;

			// We need the server vector for the CRs
			String server = cFile.getProject().getPersistentProperty(
					 new QualifiedName(SolroTor_CorePlugin.Plugin_ID, "server"));
			 SolroTor_ServerManager serverMgr = SolroTor_CorePlugin.getServerManager();

			 // The project's "server" property names a server entry; checkName confirms that entry
			 // still exists before getServer is used.
			 if (!serverMgr.checkName(server)) {
				 ErrorDialog.openError(
							 window.getShell(),
							 "Unable to compare file",
							 null,
							 new Status(IStatus.ERROR,"com.solrotor.eclipse.ui",-6,"Server does not exist",null));
						return;
			 }

			// 0: host, 1: port#, 2: user, 3: spectrum rep, 4: generic
			Vector values       = serverMgr.getServer(server).getServerVector();
			// Same login key form as elsewhere: "user@host:port".
			String name         = values.get(SolroTor_Server.VEC_USER_NAME_INDEX)+"@";
			name += values.get(SolroTor_Server.VEC_SERVER_HOST_INDEX)+":"+values.get(SolroTor_Server.VEC_SERVER_PORT_INDEX);
			// The generic the project works against. The background task uses it only for progress
			// text.
			String editGeneric  = (String)values.get(SolroTor_Server.VEC_GENERIC_INDEX);

			if (!SpectrumSCM_AuthManager.getLoginStatus(name)) {
				boolean choice = MessageDialog.openQuestion(
						window.getShell(),
						"Login",
						"User "+values.get(SolroTor_Server.VEC_USER_NAME_INDEX)+" is not currently logged in to: "+name+"\nDo you want to log in ?"
					);

				// user does not want to login - return
				if (!choice) return;

				SolroTor_AuthWizard wizard = new SolroTor_AuthWizard(server);
				WizardDialog dialog = new WizardDialog(window.getShell(),wizard);

				dialog.open();

				// The status is checked again because closing the auth wizard does not guarantee a
				// successful login.
				if (!SpectrumSCM_AuthManager.getLoginStatus(name)) return;
			}

			// Get the relative path needed to query the server
			String relpath = SolroTor_ServerManager.getRepositoryPath(
					cFile.getProject().getLocation().toOSString(),
					cFile.getProject());
			// A "." path means the project is the repository root. Mapping it to "" avoids a "./"
			// prefix.
			if (relpath.equals("."))relpath = "";
			String tmpfolderPath = relpath;

			if (cFile.getParent() instanceof IFolder) {

				IFolder fileDir = (IFolder)cFile.getParent();
				// With relpath "mod" and the file in project folder "src", on a system using "/"
				// as separator, folderPath becomes "mod/src". For a file directly under the
				// project, folderPath stays "mod".
				tmpfolderPath += File.separator+fileDir.getProjectRelativePath().toString();
			}
	  
			final String folderPath = tmpfolderPath;
			
			// Get a list of the other generics we can use
			Vector mergeGens = null;
			// The server returns the generics this file can be merged or recommoned with. A null
			// or empty result ends the action below.
			mergeGens = SpectrumSCM_FileWrapper.getFileRecommonGenerics(values,folderPath,cFile.getName());

			// Display warning if no appropriate generics to compare against
			if (mergeGens == null || mergeGens.size() == 0) {
				MessageDialog.openInformation(
						window.getShell(),
						"No appropriate generics found",
						"No generics were found with which to merge/recommon this file.\n"+
						"To merge/recommon a file with another generic, that generic must be based\n"+
						"off of a common ancestor AND not already be common with all such generics.\n"+
						"You can use the main UI generic viewer to see the existing generic heirarchy."
					);
				return;
			}

			// Get current CR
			String currentCR = null;
			SolroTor_CRView crView = (SolroTor_CRView)
				SolroTor_UIPlugin.getUIPlugin().getListener("CR_VIEW");
			// If the CR view is open, its current CR seeds the wizard; otherwise the wizard gets
			// null.
			if (crView != null) currentCR = crView.getCurrentCR();

			// Let the user pick the CR and the generic to recommon with
			SolroTor_MergeRecommonWizard wizard = new SolroTor_MergeRecommonWizard(
					server,currentCR,mergeGens,false
			);
			WizardDialog dialog = new WizardDialog(SolroTor_UIPlugin.getActiveShell(),wizard);

			dialog.open();
			// A cancelled wizard returns before anything is checked out.
			if (wizard.cancel()) return;

			final String selectedCR  = wizard.getCR();
			final String selectedGen = wizard.getGeneric();

			// Vector.clone is a shallow copy, so replacing the generic slot leaves the server's
			// own vector unchanged. Only this copy targets the selected generic.
			final Vector otherGenericValues = (Vector)values.clone();
			otherGenericValues.setElementAt(selectedGen,SolroTor_Server.VEC_GENERIC_INDEX); // set selected generic


			IRunnableContext context = null;
			context = new ProgressMonitorDialog(window.getShell());

			// Display progress of the extraction
			context.run(true,false,new IRunnableWithProgress() {

				public void run(IProgressMonitor monitor) throws InvocationTargetException {

					try {

						// 17 units: the worked() calls below and the two sub-monitors of 2.
						monitor.beginTask("Preparing Merge files ... ",17);

						// Fetch generic file to merge
						monitor.subTask("Extracting \""+selectedGen+"\" generic file ...");
						monitor.worked(1);

						// Checkout file to temp
						int prefFlag = 1+1;
						String tempFile = null;
						try {
							tempFile = SolroTor_FileRelated.checkoutToTempFile(
									otherGenericValues,folderPath,
									cFile.getName(),selectedCR,
									prefFlag,true,
									new SubProgressMonitor(monitor,2)) ;
						} catch (Exception e) {
							// The checkout failure is rewrapped with a message naming the generic
							// that could not be extracted.
							throw new InvocationTargetException(
									e,"Failed to check out file from recommon generic \""+
									selectedGen+"\"\n"+"Exception: "+
									ParseThrowable.tidyExceptionMessage(e));
						}

						// Create temp (right) compare element
						String label      = "Generic: "+selectedGen+", File: "+cFile.getName();
						// The right side of the compare is the temp checkout from the chosen
						// generic, and it is made editable in the editor.
						SolroTor_CompareElementFile right =
							new SolroTor_CompareElementFile(
									cFile,tempFile,label);
						right.setEditable(true);

						monitor.worked(3);
						monitor.subTask("Extracting \""+editGeneric+"\" generic file ...");

						// Checkout the edit-generic file
						SolroTor_FileRelated.checkoutFile(server, cFile,selectedCR,prefFlag,new SubProgressMonitor(monitor,2) ) ;
						// The "CHECKED_OUT" status is set only after checkoutFile returns without
						// error. refreshLocal then makes the workspace see the new file content.
						cFile.setPersistentProperty(
								new QualifiedName(SolroTor_CorePlugin.Plugin_ID,"status"),
								"CHECKED_OUT");
						cFile.refreshLocal(IResource.DEPTH_ZERO,null);

						// Set checked out decorator
						window.getShell().getDisplay().syncExec(new Runnable() {
							public void run() {
								SolroTor_Decorator.getDecorator().refresh(cFile);
							}
						});

						monitor.worked(4);
						monitor.subTask("Opening compare editor ...");

						// Display comparison in an editor
						final SolroTor_CompareEditorInput input = 
							new SolroTor_CompareEditorInput(
									new ResourceNode(cFile), right ,!cFile.isReadOnly());

						// The listener is registered, on the UI thread, before the editor opens,
						// so it is in place for that editor's part events.
						final SolroTor_PartListener spl = new SolroTor_PartListener(
										input,window.getShell(),wbenchpart, selection
										);
						// The listener is told which generic is being recommoned.
						spl.setRecommonOp(selectedGen);

						monitor.worked(5);
						// Part listeners and editors must be handled on the UI thread. syncExec
						// waits, so the refresh below happens after the editor has opened.
						window.getShell().getDisplay().syncExec(new Runnable() {
							public void run() {
								window.getActivePage().addPartListener(spl);
								CompareUI.openCompareEditor(input);
								// Without differences no editor opened, so no listener is needed.
								if (input.getCompareResult() == null)
									window.getActivePage().removePartListener(spl);
							}
						});

						cFile.refreshLocal(IResource.DEPTH_ZERO,null);

					} catch (Throwable e) {
						// Any Throwable, including runtime errors, is wrapped so that the outer
						// handler can unwrap and report it.
						throw new InvocationTargetException(e);
					}

				}
			});
		} catch (Throwable e1) {

			Throwable e = e1;
			e.printStackTrace();

			if (e instanceof InvocationTargetException) {
				// The real cause is taken out of the wrapper so the right dialog is chosen below.
				e = ((InvocationTargetException)e).getTargetException();
			}

			// Core and team exceptions show their own status. Anything else gets a new ERROR
			// status with code -6 and the cleaned-up message.
			if (e instanceof CoreException) {

				System.out.println("CoreException: "+ParseThrowable.tidyExceptionMessage(e.getMessage()));
				ErrorDialog.openError(  window.getShell(),
							"Unable to compare file",
							null,
							((CoreException)e).getStatus());

			} else if (e instanceof TeamException) {

				System.out.println("TeamException: "+ParseThrowable.tidyExceptionMessage(e.getMessage()));
				ErrorDialog.openError(  window.getShell(),
							"Unable to compare file",
							null,
							((TeamException)e).getStatus());

			} else {

				System.out.println("General Exception: "+ParseThrowable.tidyExceptionMessage(e.getMessage()));
				ErrorDialog.openError(  window.getShell(),
							"Unable to compare file",
							null,
							new Status(IStatus.ERROR,"com.solrotor.eclipse.ui",-6,
							ParseThrowable.tidyExceptionMessage(e.getMessage()),e) );
			}
		}
	}

	/**
	 * The second phase of the recommon. It uses cFile and wbenchpart as left by earlier calls and
	 * commits the recommon of cFile with otherGen on the project's server.
	 */
	public void complete(String otherGen) {

		final String otherGeneric = otherGen;
		final IWorkbenchWindow window = wbenchpart.getSite().getWorkbenchWindow();  

		try {

			// We need the server vector for the CRs
			final String server = cFile.getProject().getPersistentProperty(
					 new QualifiedName(SolroTor_CorePlugin.Plugin_ID, "server"));

			IRunnableContext context = null;
			context = new ProgressMonitorDialog(window.getShell());

			// A forked, non-cancelable progress dialog of 2 units: one after the check-in and one
			// after the local state is updated.
			context.run(true,false,new IRunnableWithProgress() {
				public void run(IProgressMonitor monitor) throws InvocationTargetException {

					monitor.beginTask("Recommoning files, please wait ...",2);	
					try {

						// The same monitor is passed on, so the check-in can report progress
						// inside this task.
						SolroTor_FileRelated.checkinRecommon(
								server, cFile, otherGeneric,monitor);
						monitor.worked(1);
						// A null value removes the "status" property, ending the checked-out
						// marking set in run. The file is then made read-only.
						cFile.setPersistentProperty(
								new QualifiedName(SolroTor_CorePlugin.Plugin_ID, "status"),
								null);
						SolroTor_FileStorage.setReadOnly(cFile, true);
						cFile.refreshLocal(IResource.DEPTH_ZERO,null);
						monitor.worked(2);
	
						// Refresh decorator
						window.getShell().getDisplay().syncExec(new Runnable() {
							public void run() {
								SolroTor_Decorator.getDecorator().refresh(cFile);
							}
						} );
	
						// Refresh server view
						SolroTor_ServerView serverView = (SolroTor_ServerView)
							SolroTor_UIPlugin.getUIPlugin().getListener("SERVER_VIEW");
						// Each view is looked up by its listener key and refreshed only if it is
						// registered, that is, open.
						if (serverView != null) serverView.refreshTree();

						// Refresh CR view
						SolroTor_CRView crView = (SolroTor_CRView)
							SolroTor_UIPlugin.getUIPlugin().getListener("CR_VIEW");
						if (crView != null) crView.refreshTree();
					} catch (Exception e) {
						throw new InvocationTargetException(e);
					}
				}
			});
		} catch (Throwable e1) {
			 
			Throwable e = e1;
			// All failures are shown under one title, using the unwrapped cause's cleaned-up
			// message.
			if (e instanceof InvocationTargetException) {
				e = ((InvocationTargetException)e).getTargetException();
			}
	
			ErrorDialog.openError(  window.getShell(),
						"Unable to complete file recommoning",
						null,
						new Status(IStatus.ERROR,"com.solrotor.eclipse.ui",-6,
						ParseThrowable.tidyExceptionMessage(e.getMessage()),e) );
		}
	}
}
