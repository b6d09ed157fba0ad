/*
 * Merges or recommons one selected file with another generic that shares its ancestry. run() works
 * through a series of gates: the file must not be linked, its project must be shared with the
 * SolroTor provider, its server must exist, and the user must be logged in (the auth wizard is
 * offered if not). It then asks the server which generics qualify and lets the merge wizard pick a
 * CR and a generic. In a progress dialog it extracts that generic's copy to a temp file, checks
 * out the workspace file and opens a compare editor with the workspace file on the left and the
 * extracted copy on the right. If there are no differences, a concurrent checkin runs on its own.
 * setActivePart and selectionChanged must run before run(), which reads the part and selection
 * they store.
 */
package com.solrotor.eclipse.ui.actions;

import com.solrotor.eclipse.core.SolroTor_CorePlugin;
import com.solrotor.eclipse.core.SolroTor_RepositoryProvider;
import com.solrotor.eclipse.core.SolroTor_ServerManager;
import com.solrotor.eclipse.core.containers.SolroTor_Server;
import com.solrotor.eclipse.core.teamclient.SolroTor_FileRelated;
import com.solrotor.eclipse.ui.SolroTor_UIPlugin;
import com.solrotor.eclipse.ui.misc.SolroTor_CompareEditorInput;
import com.solrotor.eclipse.ui.misc.SolroTor_CompareElementStream;
import com.solrotor.eclipse.ui.misc.SolroTor_Decorator;
import com.solrotor.eclipse.ui.misc.SolroTor_PartListener;
import com.solrotor.eclipse.ui.views.SolroTor_CRView;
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

public class SolroTor_MergeGenericAction implements IObjectActionDelegate {

	/**
	 * Stored by setActivePart. run() uses it to find the workbench window and also hands it to the
	 * part listener and the automatic checkin.
	 */
	private IWorkbenchPart wbenchpart;
	/**
	 * Replaced only when a structured selection arrives, so a non-structured selection leaves the
	 * previous one in place.
	 */
	private IStructuredSelection selection;
	/**
	 * run() overwrites this with the first selected element, so a value given through setFile
	 * lasts only until the next run().
	 */
	private IFile cFile = null;
	/**
	 * Written on the progress thread after the compare editor opens. It stays false until a run
	 * reaches that point.
	 */
	private boolean cHasDiffs = false;

	public SolroTor_MergeGenericAction() {
		cFile = null;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.ui.IObjectActionDelegate#setActivePart(org.eclipse.jface.action.IAction,
	 *      org.eclipse.ui.IWorkbenchPart)
	 */
	public void setActivePart(IAction action, IWorkbenchPart targetPart) {
		wbenchpart = targetPart;

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.ui.IActionDelegate#selectionChanged(org.eclipse.jface.action.IAction,
	 *      org.eclipse.jface.viewers.ISelection)
	 */
	public void selectionChanged(IAction action, ISelection selection) {
		if (selection instanceof IStructuredSelection) {
			this.selection = (IStructuredSelection) selection;

			// The action is enabled only for exactly one element, which matches run() reading just
			// the first element.
			if (this.selection.size() == 1) {
				if (action != null)
					action.setEnabled(true);
			} else {
				if (action != null)
					action.setEnabled(false);
			}
		}
	}

	public boolean hasDiffs() {
		return cHasDiffs;
	}

	public void setFile(IFile file) {
		cFile = file;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.ui.IActionDelegate#run(org.eclipse.jface.action.IAction)
	 */
	public void run(IAction action) {
		if (selection.isEmpty()) {
			return;
		}
		Object obj = selection.getFirstElement();
		cFile = (IFile) obj;
		if (cFile == null) {
			return;
		}
		IWorkbenchWindow window = wbenchpart.getSite().getWorkbenchWindow();
		// Linked resources are refused before any server or login work is done.
		if (SolroTor_FileRelated.isFileLinked(cFile)) {
			ErrorDialog
					.openError(
							window.getShell(),
							"Unable to merge linked resources",
							null,
							(new Status(
									Status.ERROR,
									"com.solrotor.eclipse.ui",
									-6,
									"Linked resource selected: " + cFile.getName(),
									null)));
			return;
		}

		try {
			RepositoryProvider provider = RepositoryProvider.getProvider(cFile
					.getProject());

			if (provider == null)
				return;

			// Projects without a provider, or shared with a different provider, are skipped
			// silently with no dialog.
			if (!provider.getID().equals(SolroTor_RepositoryProvider.ID))
				return;

			// The project keeps its server name as a persistent property. checkName rejects a name
			// the server manager does not know, including a missing property.
			String server = cFile.getProject().getPersistentProperty(
					new QualifiedName(SolroTor_CorePlugin.Plugin_ID,
							"server"));
			SolroTor_ServerManager serverMgr = SolroTor_CorePlugin
					.getServerManager();
			if (!serverMgr.checkName(server)) {
				ErrorDialog
						.openError(
								window.getShell(),
								"Unable to compare file",
								null,
								(new Status(Status.ERROR,
										"com.solrotor.eclipse.ui",
										-6,
										"Server does not exist", null)));
				return;
			}
			java.util.Vector values = serverMgr.getServer(server)
					.getServerVector();
			// The login key is user@host:port. For example, user "dev", host "buildhost" and port
			// 8000 give "dev@buildhost:8000", and AuthManager is queried with that string.
			String id = values.get(SolroTor_Server.VEC_USER_NAME_INDEX) + "@";
			id += values.get(SolroTor_Server.VEC_SERVER_HOST_INDEX) + ":" + values.get(SolroTor_Server.VEC_SERVER_PORT_INDEX);
			// This is the generic the project is configured to edit. Here it is only used in
			// progress text.
			String editGeneric = (String) values.get(SolroTor_Server.VEC_GENERIC_INDEX);

			if (!SpectrumSCM_AuthManager.getLoginStatus(id)) {
				boolean choice = MessageDialog
						.openQuestion(window.getShell(), "Login", "User "
								+ values.get(SolroTor_Server.VEC_USER_NAME_INDEX)
								+ " is not currently logged in to: " + id
								+ "\nDo you want to log in ?");
				if (!choice) {
					return;
				}
				SolroTor_AuthWizard wizard = new SolroTor_AuthWizard(
						server);
				WizardDialog dialog = new WizardDialog(window.getShell(), wizard);
				dialog.open();
				// Login status is checked again because the wizard can be closed without logging
				// in.
				if (!SpectrumSCM_AuthManager.getLoginStatus(id)) {
					return;
				}
			}
			String relPath = SolroTor_ServerManager.getRepositoryPath(cFile
					.getProject().getLocation().toOSString(), cFile
					.getProject());
			// A repository path of "." is cleared so that the folder suffix below starts with a
			// separator rather than producing "./". For example, a repository path "proj" and a
			// file in folder src/a give "proj" + separator + "src/a". A file directly under the
			// project adds no suffix.
			if (relPath.equals("."))
				relPath = "";
			if (cFile.getParent() instanceof IFolder) {
				final IFolder fileDir = (IFolder) cFile.getParent();
				relPath += File.separator
						+ fileDir.getProjectRelativePath().toString();
			}
			final String folderPath = relPath;
			Vector mergeGens = null;
			mergeGens = SpectrumSCM_FileWrapper.getFileRecommonGenerics(values,
					folderPath, cFile.getName());

			// A null or empty list both mean that no generic qualifies, so an explanation is shown
			// and nothing is changed.
			if (mergeGens == null || mergeGens.size() == 0) {
				MessageDialog
						.openInformation(
								window.getShell(),
								"No appropriate generics found",
								"No generics were found with which to merge/recommon this file.\n"
										+ "To merge/recommon a file with another generic, that generic must be based\n"
										+ "off of a common ancestor AND not already be common with all such generics.\n"
										+ "You can use the main UI generic viewer to see the existing generic heirarchy.");
				return;
			}
			String currentCR = null;
			// If the CR view is registered, its current CR is passed to the wizard. Otherwise the
			// wizard receives null.
			SolroTor_CRView crView = (SolroTor_CRView) SolroTor_UIPlugin
					.getUIPlugin().getListener("CR_VIEW");
			if (crView != null)
				currentCR = crView.getCurrentCR();

			SolroTor_MergeRecommonWizard wizard = new SolroTor_MergeRecommonWizard(
					server, currentCR, mergeGens, true);
			WizardDialog dialog = new WizardDialog(SolroTor_UIPlugin
					.getActiveShell(), wizard);
			dialog.open();
			// Cancelling the wizard leaves both the repository and the workspace untouched.
			if (wizard.cancel())
				return;
			final String selectedCR = wizard.getCR();
			final String selectedGen = wizard.getGeneric();
			// The vector is cloned so that replacing the generic slot does not alter the server's
			// own vector. Every other connection value is kept, so the extraction targets the
			// selected generic on the same server.
			final Vector otherGenericValues = (Vector) values.clone();
			otherGenericValues.setElementAt(selectedGen, SolroTor_Server.VEC_GENERIC_INDEX);
			IRunnableContext context = null;
			context = new ProgressMonitorDialog(window.getShell());
			// The work runs forked and cannot be cancelled. That is why each UI call inside it
			// goes through syncExec on the shell's display.
			context.run(true, false, new IRunnableWithProgress() {
				public void run(IProgressMonitor pm)
						throws InvocationTargetException {
					try {
						pm.beginTask("Preparing Merge files ... ", 5);
						pm.subTask("Extracting \"" + selectedGen
								+ "\" generic file ...");
						pm.worked(1);
						Vector res = SolroTor_FileRelated.createTempFile(
								otherGenericValues, folderPath, cFile.getName(),
								null, new SubProgressMonitor(pm, 2));
						// Index 0 of the result holds the path of the extracted local copy, and
						// index 1 holds the file name used in the right-hand label.
						String localFile = (String) res.get(0);
						String name = "Generic: " + selectedGen + ", File: "
								+ ((String) res.get(1));
						SolroTor_CompareElementStream right = new SolroTor_CompareElementStream(
								cFile, localFile, name);
						pm.worked(3);
						pm.subTask("Extracting \"" + editGeneric
								+ "\" generic file ...");

						// The checkout happens before the compare is built. The status property
						// and refresh that follow let the decorator show the file as checked out.
						SolroTor_FileRelated.checkoutFile(server, cFile,
								selectedCR, 2, new SubProgressMonitor(pm, 2));
						cFile.setPersistentProperty(
								new QualifiedName(
										SolroTor_CorePlugin.Plugin_ID,
										"status"), "CHECKED_OUT");
						cFile.refreshLocal(IResource.DEPTH_ZERO, null);

						// Refresh decorator explicitly
						window.getShell().getDisplay().syncExec(new Runnable() {
							public void run() {
								SolroTor_Decorator.getDecorator().refresh(
										cFile);
							}
						});

						// The left hand side is editable unless the file is
						// read-only.
						final SolroTor_CompareEditorInput input = new SolroTor_CompareEditorInput(
								new ResourceNode(cFile), right, !cFile
										.isReadOnly());
						// Registered, on the display thread, before the editor opens so the
						// listener sees that editor's lifecycle.
						final SolroTor_PartListener spl = new SolroTor_PartListener(
								input, window.getShell(), wbenchpart,
								selection);

						pm.worked(5);

						window.getShell().getDisplay().syncExec(new Runnable() {
							public void run() {
								window.getActivePage().addPartListener(spl);
								CompareUI.openCompareEditor(input);
								// Without differences no editor opened, so no listener is needed.
								if (input.getCompareResult() == null)
									window.getActivePage().removePartListener(spl);
							}
						});
						// This is read after the blocking syncExec has returned, so the compare
						// result has already been computed.
						cHasDiffs = input.getCompareResult() != null;
						// The checkin action is set up as the workbench would set it up: file,
						// part and selection first, then run with a null action. Our own
						// selectionChanged tolerates a null action.
						if (input.getCompareResult() == null) {
							// No compare result - automatically check in
							window.getShell().getDisplay().syncExec(
									new Runnable() {

														public void run() {
															SolroTor_CheckinConcurrentAction checkin = new SolroTor_CheckinConcurrentAction();
															checkin
																	.setFile(cFile);
															checkin
																	.setActivePart(
																			null,
																			wbenchpart);
															checkin
																	.selectionChanged(
																			null,
																			selection);
															checkin.run(null);
														}
													}

							);

						}
						// Refresh appropriate resources that may have been
						// modified.
						cFile.refreshLocal(IResource.DEPTH_ZERO, null);
					} catch (Throwable t) {
						// errors of this type get wrapped
						throw new InvocationTargetException(t);
					}
				}
			});
		} catch (Throwable t) {
			// Every failure lands here, including failures from the progress runnable. Those
			// arrive wrapped in InvocationTargetException and are unwrapped so the original status
			// can be shown.
			t.printStackTrace();
			if (t instanceof InvocationTargetException) {
				t = ((InvocationTargetException) t).getTargetException();
			}
			if (t instanceof CoreException) {
				ErrorDialog.openError(window.getShell(),
						"Unable to compare file", null,
						((CoreException) t).getStatus());
			} else if (t instanceof TeamException) {
				ErrorDialog.openError(window.getShell(),
						"Unable to compare file", null,
						((TeamException) t).getStatus());
			} else {
				// Throwables that carry no status are shown with a generic error status that
				// includes the throwable's message and the throwable itself.
				ErrorDialog.openError(window.getShell(),
						"Unable to compare file", null, (new Status(
								Status.ERROR, "com.solrotor.eclipse.ui",
								-6, t.getMessage(), t)));
			}
		}
	}
}
