/*
 * Checks out the selected files for editing, whether they are workspace resources or CR files
 * picked in the CR view. selectionChanged stores the selection and enables or relabels the action.
 * run turns each selected item into a workspace IFile, mapping CR files onto open shared projects
 * of the same server, and records each failure as text before handing the files to checkout.
 * checkout makes sure the user is logged in, runs a wizard to choose the CR, checks each file out
 * under a progress dialog, refreshes decorators and views, and shows a result dialog. The counters
 * and message strings are instance fields shared by run, checkout and the background runnable, and
 * run resets them before calling checkout.
 */
package com.solrotor.eclipse.ui.actions;

import com.solrotor.eclipse.core.SolroTor_CorePlugin;
import com.solrotor.eclipse.core.SolroTor_RepositoryProvider;
import com.solrotor.eclipse.core.SolroTor_ServerManager;
import com.solrotor.eclipse.core.containers.SolroTor_CR;
import com.solrotor.eclipse.core.containers.SolroTor_CRFile;
import com.solrotor.eclipse.core.containers.SolroTor_Server;
import com.solrotor.eclipse.core.teamclient.SolroTor_FileRelated;
import com.solrotor.eclipse.ui.SolroTor_UIPlugin;
import com.solrotor.eclipse.ui.dialogs.SolroTor_ResultDialog;
import com.solrotor.eclipse.ui.dialogs.SolroTor_SelectProjectDialog;
import com.solrotor.eclipse.ui.misc.SolroTor_Decorator;
import com.solrotor.eclipse.ui.views.SolroTor_CRView;
import com.solrotor.eclipse.ui.views.SolroTor_ServerView;
import com.solrotor.eclipse.ui.wizards.SolroTor_AuthWizard;
import com.solrotor.eclipse.ui.wizards.SolroTor_CheckoutWizard;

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
import org.eclipse.jface.window.Window;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.team.core.RepositoryProvider;
import org.eclipse.team.core.TeamException;
import org.eclipse.ui.IEditorDescriptor;
import org.eclipse.ui.IEditorRegistry;
import org.eclipse.ui.IObjectActionDelegate;
import org.eclipse.ui.IViewActionDelegate;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.part.FileEditorInput;

import scm.eclipse.wrappers.SpectrumSCM_AuthManager;
import scm.utilities.SCMFileMgmt;

public class SolroTor_CheckoutAction implements IObjectActionDelegate, IViewActionDelegate {
	private IWorkbenchPart wbenchpart;
	private IStructuredSelection selection;
	private IAction action;
	/**
	 * Workspace root, taken when the action is created and scanned in run for projects that may
	 * hold a CR file.
	 */
	private IWorkspaceRoot workSpace = SolroTor_UIPlugin.getWorkspace().getRoot();
	/**
	 * Result text pieces; run resets them before each checkout, and checkout sets them to null
	 * once its result dialog is closed.
	 */
	private String result = "";
	private String checkoutSuccess = "";
	private String checkoutFail = "";
	/**
	 * Success and failure counts, bumped both in run and inside the background checkout loop.
	 */
	private int count_success;
	private int count_fail;
	/**
	 * True once a CR file in the current run gets past the out-for-edit check; checkout then
	 * builds the wizard from crNumber and uses a smaller page.
	 */
	private boolean crInstance = false;
	/**
	 * CR of the last CR file resolved in run; checkout replaces it with the CR chosen in the
	 * wizard.
	 */
	public SolroTor_CR crNumber;
	/**
	 * CR view found by listener key in checkout; its selection is handed to the wizard when no CR
	 * file was selected, and the view is refreshed after checkout.
	 */
	public SolroTor_CRView crView;
	public Object crViewSelection;

	/**
	 * The stored part's site supplies the workbench window and shell used by run.
	 */
	public void setActivePart(IAction action, IWorkbenchPart part) {
		wbenchpart = part;
	}

	/**
	 * View contributions arrive here; only the part is kept, so the action field passed along may
	 * still be null.
	 */
	public void init(IViewPart view) {
		setActivePart(action, view);
	}

	/**
	 * Non-structured selections are ignored, so the previous selection and enabled state remain.
	 * For example, three selected items enable the action with the plural label "Check Out Files
	 * ...".
	 */
	public void selectionChanged(IAction action, ISelection selection) {
		this.action = action;
		if (selection instanceof IStructuredSelection) {
			this.selection = (IStructuredSelection) selection;
			if (this.selection.size() > 0 && action != null) {
				action.setEnabled(true);
				if (this.selection.size() > 1)
					action.setText("Check Out Files ...");
				else
					action.setText("Check Out File ...");
			}
			else {
				if (action != null)
					action.setEnabled(false);
			}
		}
	}

	/**
	 * Works on the selection stored by selectionChanged, which must have run first.
	 */
	public void run(IAction action) {
		if (!selection.isEmpty()) {
			final Object[] objs = selection.toArray();
			if (objs != null && objs.length != 0) {
				// Collects distinct IFiles in selection order; becomes the array handed to
				// checkout.
				Vector final_list = new Vector();
				Object resource = null;
				SolroTor_CR parentCR = null;
				String currentName = "";
				// Once the first CR file is mapped to a project, later CR files are looked up only
				// in that project through the branch at 201 instead of scanning the workspace
				// again.
				IProject project = null;
				checkoutFail = new String();
				count_fail = 0;
				// Only a CR file of this run sets a CR for the wizard.
				crInstance = false;
				for (int i = 0; i < objs.length; i++) {
					if (objs[i] instanceof SolroTor_CRFile) {
						// Cleared so a CR file that cannot be resolved is not added using the
						// previous item's resource.
						resource = null;
						final IWorkbenchWindow window = wbenchpart.getSite().getWorkbenchWindow();
						// Files picked from the CR view must all share the first CR file's CR. A
						// mismatch stops the whole action before anything is checked out.
						if (parentCR == null)
							parentCR = ((SolroTor_CRFile) objs[i]).getParent();
						else if (!parentCR.equals(((SolroTor_CRFile) objs[i]).getParent())) {
							ErrorDialog.openError(window.getShell(), "Unable to checkout file", null, new Status(Status.ERROR, "com.solrotor.eclipse.ui", -6,
									"Please Select Files Under the Same CR or Try Checking-Out Multiple Files from the Navigator", null));
							return;
						}
						String fileName = ((SolroTor_CRFile) objs[i]).getName();

						if (((SolroTor_CRFile) objs[i]).isOutForEdit()) {
							count_fail = count_fail + 1;
							checkoutFail = checkoutFail + fileName + " is already out for edit.\n";
						}

						else {
							// Candidate project names and, for each name, the member that matched
							// the file.
							Vector validProjects = new Vector();
							HashMap projectResource = new HashMap();
							// Repository path of the file, built from the CR file's path plus its
							// name with separators converted.
							String fullFileName = ((SolroTor_CRFile) objs[i]).getPath() + "/" + ((SolroTor_CRFile) objs[i]).getName();
							fullFileName = SCMFileMgmt.convertFileSeparator(fullFileName);
							crNumber = ((SolroTor_CRFile) objs[i]).getParent();
							crInstance = true;
							Vector currentServer = ((SolroTor_CRFile) objs[i]).getParent().getServer();
							currentName = SolroTor_ServerManager.buildShortName(currentServer);
							String serverName = SolroTor_ServerManager.buildName(currentServer);
							if (project == null) {
								IProject[] projects = workSpace.getProjects();
								for (int j = 0; j < projects.length; j++) {
									RepositoryProvider provider = RepositoryProvider.getProvider(projects[j]);
									if (provider == null)
										continue;
									// Only projects shared with this provider whose stored server
									// property equals the file's server name are considered.
									if (provider.getID().equals(SolroTor_RepositoryProvider.ID)) {
										try {
											String localServer = projects[j].getPersistentProperty(new QualifiedName(SolroTor_CorePlugin.Plugin_ID, "server"));
											if (localServer.equals(serverName)) {
												String relPath = SolroTor_ServerManager.getRepositoryPath(projects[j].getLocation().toOSString(), projects[j]);
												// A null or "." repository path means the project
												// root is the repository root, so the full path is
												// used unchanged. Otherwise the file path must start
												// with it and that prefix is cut off, e.g. relPath
												// "a/b" and file "a/b/c.txt" give "/c.txt" to look
												// up.
												if (relPath == null || relPath.equals("."))
													relPath = "";
												else {
													if (!fullFileName.startsWith(relPath))
														continue;
												}
												String tmpFileName = fullFileName.substring(relPath.length());
												if (projects[j].isOpen()) {
													// The provider's project is the same project as
													// projects[j], so the member is found in that
													// project.
													Object tmpResource = provider.getProject().findMember(tmpFileName);
													if (tmpResource != null) {
														projectResource.put(projects[j].getName(), tmpResource);
														validProjects.add(projects[j].getName());
													}
												}
											}
										}
										catch (Exception e) {
										}
									}
								}
								// No match records a failure and moves on to the next selected
								// item.
								if (validProjects.size() == 0) {
									count_fail = count_fail + 1;
									checkoutFail = checkoutFail + fileName + " was not found in any of your local projects.\n";
									continue;
								}
								else if (validProjects.size() == 1) {
									resource = projectResource.get((String) validProjects.get(0));
									project = ((IResource) resource).getProject();
								}
								else {
									// With several matches the user picks a project. The dialog
									// reopens until a name comes back, and cancelling ends the
									// whole run before anything is checked out.
									String message = "The selected file: " + fileName + " was found in more than one project.\n"
											+ "Select the project where you want the file to be checked-out to.";
									SolroTor_SelectProjectDialog selProject = new SolroTor_SelectProjectDialog(window.getShell(), validProjects, message);
									String projectName = null;
									while (projectName == null || projectName.length() == 0) {
										int choice = selProject.open();
										if (choice != Window.OK)
											return;
										projectName = selProject.getSelectedProject();
										resource = projectResource.get(projectName);
										if (resource != null)
											project = ((IResource) resource).getProject();
									}
								}
							}
							else {
								// The project is already fixed, so the same prefix rule is applied
								// to it alone, and a miss counts as a failure.
								String relPath = SolroTor_ServerManager.getRepositoryPath(project.getLocation().toOSString(), project);
								if (relPath == null || relPath.equals("."))
									relPath = "";
								else {
									if (!fullFileName.startsWith(relPath)) {
										count_fail = count_fail + 1;
										checkoutFail = checkoutFail + fileName + " was not found in project " + project.getName() + ". \n";
										continue;
									}
								}
								String tmpFileName = fullFileName.substring(relPath.length());
								Object tmpResource = project.findMember(tmpFileName);
								if (tmpResource != null)
									resource = tmpResource;
								else {
									count_fail = count_fail + 1;
									checkoutFail = checkoutFail + fileName + " was not found in project " + project.getName() + ".\n";
								}
							}
						}
					}
					else
						resource = objs[i];

					if (resource != null) {
						// Items that do not adapt to an IFile, such as folders or projects, are
						// skipped without a failure message.
						if (!(resource instanceof IFile)) {
							resource = ((IAdaptable) resource).getAdapter(IResource.class);
							if (resource == null || !(resource instanceof IFile))
								continue;
						}
						// Linked resources are not checked out and are counted as failures.
						boolean isLinked = SolroTor_FileRelated.isFileLinked((IResource) resource);
						if (isLinked) {
							count_fail = count_fail + 1;
							checkoutFail = checkoutFail + "\nError checking out linked resource: " + ((IFile) resource).getName();
						}
						else if (!final_list.contains(resource))
							final_list.addElement(resource);
					}
				}
				IWorkbenchWindow window = wbenchpart.getSite().getWorkbenchWindow();
				// When nothing can be checked out, the collected failure text is shown as the
				// error detail.
				if (final_list.size() == 0) {
					ErrorDialog.openError(window.getShell(), "SolroTor file Check-out", "Unable to check-out file(s)", new Status(Status.ERROR, "com.solrotor.eclipse.ui",
							-6, checkoutFail, null));
					return;
				}
				final IFile files[] = new IFile[final_list.size()];
				for (int i = 0; i < final_list.size(); i++)
					files[i] = (IFile) final_list.elementAt(i);
				final_list.removeAllElements();
				final_list = null;
				count_success = 0;
				// The count includes every selected item, including ones that failed or were
				// skipped above.
				result = "Number of files selected: " + selection.size() + "\n";
				checkoutSuccess = new String();
				// Only the first file's project is checked; if it is not shared with this provider
				// the action ends without a message.
				RepositoryProvider provider = RepositoryProvider.getProvider(files[0].getProject());
				if (provider == null)
					return;
				if (!provider.getID().equals(SolroTor_RepositoryProvider.ID))
					return;
				// uiCall true makes checkout refresh each file locally after it is checked out.
				checkout(files, currentName, window.getShell(), true);
			}
		}
	}

	/**
	 * Returns true only after the checkout ran and the result dialog was shown. Returns false on
	 * an unknown server, a declined or failed login, a wizard with no CR or cancelled, or any
	 * exception. Every file is checked out against the server stored on the first file's project.
	 */
	public boolean checkout(IFile[] files, String currentName, Shell shell, boolean uiCall) {
		// The CR view selection is read before any dialog opens, so the wizard sees what was
		// selected in that view.
		crView = (SolroTor_CRView) SolroTor_UIPlugin.getUIPlugin().getListener("CR_VIEW");
		if (crView != null)
			crViewSelection = crView.getViewSite().getSelectionProvider().getSelection();

		try {
			String server = files[0].getProject().getPersistentProperty(new QualifiedName(SolroTor_CorePlugin.Plugin_ID, "server"));
			if (!SolroTor_CorePlugin.getServerManager().checkName(server)) {
				ErrorDialog.openError(shell, "Unable to checkout file(s)", null, new Status(Status.ERROR, "com.solrotor.eclipse.ui", -6, "Server does not exist", null));
				return false;
			}
			Vector values = SolroTor_CorePlugin.getServerManager().getServer(server).getServerVector();
			// Builds the name as user@host:port from the server's stored values; it serves as the
			// login key.
			String name = (String) values.get(SolroTor_Server.VEC_USER_NAME_INDEX) + "@";
			name = name + (String) values.get(SolroTor_Server.VEC_SERVER_HOST_INDEX) + ":" + (String) values.get(SolroTor_Server.VEC_SERVER_PORT_INDEX);

			// With no CR file involved, currentName is empty and becomes this server's name, so
			// the login check always runs. When run set it from a CR file's server, the check runs
			// only if that name matches this one.
			if (currentName.equals(""))
				currentName = name;
			if (name.equals(currentName) && !SpectrumSCM_AuthManager.getLoginStatus(name)) {
				boolean choice = MessageDialog.openQuestion(shell, "Login", "User " + (String) values.get(SolroTor_Server.VEC_USER_NAME_INDEX) + " is not currently logged in to: " + name
						+ "\nDo you want to log in ?");
				if (!choice)
					return false;
				// The login status is checked again after the wizard closes; if the user is still
				// not logged in, nothing is checked out.
				SolroTor_AuthWizard wizard = new SolroTor_AuthWizard(server);
				WizardDialog dialog = new WizardDialog(shell.getShell(), wizard);
				dialog.open();
				if (!SpectrumSCM_AuthManager.getLoginStatus(name))
					return false;
			}

			String proj = (String) values.get(SolroTor_Server.VEC_PROJECT_INDEX);
			String gen = (String) values.get(SolroTor_Server.VEC_GENERIC_INDEX);
			// The checkout preference stored for this user, project and generic value is passed to
			// the wizard.
			boolean checkoutCommon = SpectrumSCM_AuthManager.getCheckoutPref(name, proj, gen);
			SolroTor_CheckoutWizard wizard;
			// A CR file run passes the CR and the first file's name; otherwise the wizard gets the
			// CR view selection.
			if (crInstance)
				wizard = new SolroTor_CheckoutWizard(server, checkoutCommon, crNumber, files[0].getName());
			else
				wizard = new SolroTor_CheckoutWizard(server, checkoutCommon, (ISelection) crViewSelection);

			SolroTor_CorePlugin corePlugin = SolroTor_CorePlugin.getCorePlugin();
			// The option to open the file is offered only for a single file outside a refactor
			// call.
			if (files.length == 1 && !corePlugin.isRefactorCall())
				wizard.enableOpenFile();
			WizardDialog dialog = new WizardDialog(SolroTor_UIPlugin.getActiveShell(), wizard);
			if (crInstance)
				dialog.setPageSize(250, 150);
			else
				dialog.setPageSize(250, 300);
			dialog.open();
			SolroTor_CR cr = wizard.getCR();
			// crNumber is overwritten even when the wizard returns null, and a null CR or a cancel
			// ends the method before any checkout.
			crNumber = cr;
			final boolean openFileFlag = wizard.getOpenFlag();
			final int prefFlag = wizard.getPrefFlag();
			if (cr == null)
				return false;
			if (wizard.cancel())
				return false;

			IRunnableContext context = null;
			context = new ProgressMonitorDialog(shell);
			// Runs on a forked, cancelable thread. That is why decorator refreshes go through
			// syncExec, and the count and message fields are read only after run returns.
			context.run(true, true, new IRunnableWithProgress() {
				public void run(IProgressMonitor monitor) throws InvocationTargetException {
					try {
						// Total work equals the file count; each file reports one unit whether it
						// succeeds or fails with a known message.
						monitor.beginTask("Checking out files ... please standby", files.length);
						for (int i = 0; i < files.length; i++) {
							// Cancelling stops at the next file. Files already done stay checked
							// out and counted, the view refresh below is skipped, and the result
							// dialog is still shown.
							if (monitor.isCanceled())
								return;
							monitor.subTask("Checking out " + files[i].getProjectRelativePath().toOSString());
							try {
								SolroTor_FileRelated.checkoutFile(server, files[i], cr.getName(), prefFlag, new SubProgressMonitor(monitor, 2));
							}
							catch (TeamException te) {
								// These five message fragments turn into per-file failures and the
								// loop continues. Any other TeamException is rethrown, wrapped at
								// 391, and ends the batch in the catch at 424 with the counts so
								// far.
								String msg = te.getStatus().getMessage();
								if (msg.indexOf("not found in directory") != -1) {
									count_fail = count_fail + 1;
									checkoutFail = checkoutFail + "Could not checkout " + files[i].getProjectRelativePath().toOSString() + "\n";
									checkoutFail = checkoutFail + msg + "\n\n";
									monitor.worked(1);
								}
								else if (msg.indexOf("is writable and cannot be checked out") != -1) {
									count_fail = count_fail + 1;
									checkoutFail = checkoutFail + "Could not checkout " + files[i].getProjectRelativePath().toOSString() + "\n";
									checkoutFail = checkoutFail + msg + "\n\n";
									monitor.worked(1);
								}
								else if (msg.indexOf("has multiple concurrent editors") != -1) {
									count_fail = count_fail + 1;
									checkoutFail = checkoutFail + "Could not checkout " + files[i].getProjectRelativePath().toOSString() + "\n";
									checkoutFail = checkoutFail + msg + "\n\n";
									monitor.worked(1);
								}
								else if (msg.indexOf("is out for serial edit") != -1) {
									count_fail = count_fail + 1;
									checkoutFail = checkoutFail + "Could not checkout " + files[i].getProjectRelativePath().toOSString() + "\n";
									checkoutFail = checkoutFail + msg + "\n\n";
									monitor.worked(1);
								}
								else if (msg.indexOf("Get source file failed") != -1) {
									count_fail = count_fail + 1;
									checkoutFail = checkoutFail + "Could not checkout " + files[i].getProjectRelativePath().toOSString() + "\n";
									checkoutFail = checkoutFail + msg + "\n\n";
									monitor.worked(1);
								}
								else
									throw te;
								continue;
							}
							monitor.worked(1);
							count_success = count_success + 1;
							checkoutSuccess = checkoutSuccess + files[i].getProjectRelativePath().toOSString() + "\n";
							// Marks the file with the "CHECKED_OUT" status property after a
							// successful checkout.
							files[i].setPersistentProperty(new QualifiedName(SolroTor_CorePlugin.Plugin_ID, "status"), "CHECKED_OUT");
							if (uiCall)
								files[i].refreshLocal(IResource.DEPTH_ZERO, null);
							// The loop index is copied into a final local so the Runnable can use
							// it.
							final int index = i;
							shell.getDisplay().syncExec(new Runnable() {
								public void run() {
									SolroTor_Decorator.getDecorator().refresh(files[index]);
								}
							});
						}

						// The server view and CR view refresh once after the loop, each only if it
						// is registered.
						SolroTor_ServerView serverView = (SolroTor_ServerView) SolroTor_UIPlugin.getUIPlugin().getListener("SERVER_VIEW");
						if (serverView != null)
							serverView.refreshTree();
						if (crView != null)
							crView.refreshTree();
					}
					catch (Exception te) {
						throw new InvocationTargetException(te);
					}
					finally {
						monitor.done();
					}
				}
			});

			// Success details appear only when at least one file was checked out, and failures
			// from both run and this loop are appended.
			if (count_success > 0) {
				result = result + "Number of files checked out: " + count_success + "\n\n";
				result = result + "The following files were checked out successfully: \n" + checkoutSuccess + "\n";
			}
			if (count_fail > 0)
				result = result + "\n" + checkoutFail;
			SolroTor_ResultDialog rdialog = new SolroTor_ResultDialog(shell, "Result", "SolroTor Checkout Files ", result);
			rdialog.open();
			checkoutFail = null;
			checkoutSuccess = null;
			result = null;
			// Opens the first file in its registered default editor, or in the default text editor
			// when no editor is registered.
			if (openFileFlag == true) {
				IWorkbench wbench = SolroTor_UIPlugin.getUIPlugin().getWorkbench();
				IWorkbenchPage page = SolroTor_UIPlugin.getActivePage();
				IEditorRegistry registry = wbench.getEditorRegistry();
				IEditorDescriptor desc = registry.getDefaultEditor(files[0].getName());
				String editorid = null;
				if (desc == null)
					editorid = "org.eclipse.ui.DefaultTextEditor";
				else
					editorid = desc.getId();
				page.openEditor(new FileEditorInput(files[0]), editorid);
			}
			return true;
		}
		catch (Throwable e1) {
			// Errors from the progress runnable arrive wrapped, so the real cause is unwrapped
			// before its status message is read.
			Throwable e = e1;
			if (e instanceof InvocationTargetException)
				e = ((InvocationTargetException) e).getTargetException();
			String error = "Unable to check out file(s) ...\n";
			if (e instanceof CoreException)
				error = error + ((CoreException) e).getStatus().getMessage();
			else if (e instanceof TeamException)
				error = error + ((TeamException) e).getStatus().getMessage();
			else
				error = error + e.getMessage();
			// Partial results are still reported: files done before the error and failures
			// collected so far are appended to the error text.
			if (count_success > 0) {
				error = error + "\n\nNumber of files checked out: " + count_success + "\n\n";
				error = error + "The following files were checked out successfully: \n" + checkoutSuccess + "\n";
			}
			if (count_fail > 0)
				error = error + "\n\n" + checkoutFail;
			SolroTor_ResultDialog rdialog = new SolroTor_ResultDialog(shell, "Result", "SolroTor Checkout Files ", error);
			rdialog.open();
			error = null;
			checkoutFail = null;
			checkoutSuccess = null;
			result = null;
			return false;
		}
	}
}
