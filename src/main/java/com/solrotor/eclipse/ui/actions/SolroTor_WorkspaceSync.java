package com.solrotor.eclipse.ui.actions;

import com.solrotor.eclipse.core.SolroTor_CorePlugin;
import com.solrotor.eclipse.core.SolroTor_RepositoryProvider;
import com.solrotor.eclipse.core.SolroTor_ServerManager;
import com.solrotor.eclipse.core.containers.SolroTor_CR;
import com.solrotor.eclipse.core.containers.SolroTor_RemoteDir;
import com.solrotor.eclipse.core.containers.SolroTor_Server;
import com.solrotor.eclipse.core.teamclient.SolroTor_FileRelated;
import com.solrotor.eclipse.ui.SolroTor_Constants;
import com.solrotor.eclipse.ui.SolroTor_UIPlugin;
import com.solrotor.eclipse.ui.dialogs.SolroTor_DeleteDialog;
import com.solrotor.eclipse.ui.dialogs.SolroTor_ExcludeDialog;
import com.solrotor.eclipse.ui.dialogs.SolroTor_MoveDialog;
import com.solrotor.eclipse.ui.dialogs.SolroTor_ResultDialog;
import com.solrotor.eclipse.ui.dialogs.SolroTor_ShowWorkSyncDialog;
import com.solrotor.eclipse.ui.misc.SolroTor_CompareEditorInput;
import com.solrotor.eclipse.ui.misc.SolroTor_CompareElementFile;
import com.solrotor.eclipse.ui.misc.SolroTor_CompareElementStream;
import com.solrotor.eclipse.ui.misc.SolroTor_Decorator;
import com.solrotor.eclipse.ui.misc.SolroTor_FileStorage;
import com.solrotor.eclipse.ui.misc.SolroTor_PartListener;
import com.solrotor.eclipse.ui.views.SolroTor_CRView;
import com.solrotor.eclipse.ui.views.SolroTor_ServerView;
import com.solrotor.eclipse.ui.wizards.SolroTor_AddWizard;
import com.solrotor.eclipse.ui.wizards.SolroTor_AuthWizard;
import com.solrotor.eclipse.ui.wizards.SolroTor_CheckoutWizard;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.Iterator;
import java.util.TreeMap;
import java.util.Vector;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.eclipse.compare.CompareUI;
import org.eclipse.compare.ResourceNode;
import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Path;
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
import org.eclipse.ui.IPartListener;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;

import scm.eclipse.wrappers.SpectrumSCM_AuthManager;
import scm.eclipse.wrappers.SpectrumSCM_FileWrapper;
import scm.eclipse.wrappers.SpectrumSCM_PermsWrapper;
import scm.eclipse.wrappers.SpectrumSCM_TreeWrapper;
import scm.utilities.ParseThrowable;

/********************************************************************************************
 * Custom actions connection class that is responsible for processing project
 * (workspace) menu request.<BR/>
 * <BR/>
 * Once it is determined that the request can be processed, the <i>checkMembers</i>
 * method is called to synchronize (marks files checked out if they are checked out in the
 * repository) the workspace relative to the repository. Files that are out of sync
 * (locally changed), outgoing and were not synchronized are also captured at this 
 * point.
 * <BR/><BR/>
 * Next, the incoming files are analyzed. Files that are in the repository and not in the
 * workspace are marked as extracts. Files that are in the workspace are crc'd and 
 * tested against the server crc in the server file properties. Files that are
 * out of sync are reported for the user for a possible check-in operations. The 
 * conditions listed aforementioned do not lead to any definitive action. They are 
 * all reported to the user, thus enabling them to make the proper decision to handle 
 * the situation.
 ********************************************************************************************/

public class SolroTor_WorkspaceSync implements IObjectActionDelegate
{
	//////////////////////////////////////////////////////////////////////////////////////////////
	// Variable Declarations
	//////////////////////////////////////////////////////////////////////////////////////////////

	private final int FROM_PROJECT = 1;
	private final int FROM_FOLDER = 2;
	private final int FROM_FILE = 3;
	
	/**
	 * Keys of workspaceDiffs, which the TreeMap keeps in this order. INCOMING_NEW lists hold
	 * String project-relative paths, and the other lists hold IFile handles.
	 */
	public static Integer INCOMING_NEW = new Integer(1);
	public static Integer OUTGOING_NEW = new Integer(2);
	public static Integer CHECKED_OUT = new Integer(3);
	public static Integer OUT_OF_SYNC = new Integer(4);
	
	private IWorkbenchPart wbenchpart;					// workbench part 
	private IWorkbenchWindow window;					// workbench window
	private IStructuredSelection selection;				// selected items
	private String server = null;						// selected server
	private String serverName = null;					// a readable server name, i.e. user@host:port
	private TreeMap workspaceDiffs = new TreeMap();		// treemap holding the various out of sync information
	/**
	 * Total entries across all workspaceDiffs lists, kept in step with every add and remove.
	 */
	private int diffCount;								// variable keeps track of out of sync files
	private IProject cProject;							// a handle to the current project selected
	private Vector cSelectedFiles;						// a handle to the files selected by the user
	private Vector cRenameFiles;						// handle to files that are eligible to be renamed target
	private String cSuccessMsgs;						// success messages
	private String cFailureMsgs;						// error messages
	private String cOtherMsgs;							// other messages
	private int cFrom_flag;								// script was launched from project or folder
	private Vector cFolders;							// folder(s) user selected to synchronize
	private IFolder cSelectedFolder;					// single parent folder selected
	private IFile cSelectedFile;						// single selected file from Sync workspace action
	/**
	 * Set by compare when a comparison showed no differences, and read afterwards to offer a
	 * rerun.
	 */
	private IFile cRestartFile;							// used to control reruns of Workspace Sync action
	/**
	 * Reset at the start of every scan pass, and counted while scanning filtered files and
	 * repository entries.
	 */
	public int ignoredFiles = 0;						// holds the number of files that were excluded
	
	public SolroTor_CRView crView;					// cr view reference

	/////////////////////////////////////////////////////////////////////////////////////////////
	// Part Setter Methods
	/////////////////////////////////////////////////////////////////////////////////////////////

	public void setActivePart(IAction action, IWorkbenchPart ipart)
	{
		wbenchpart = ipart;
	}

	/////////////////////////////////////////////////////////////////////////////////////////////
	// Selection Changed Methods
	////////////////////////////////////////////////////////////////////////////////////////////
	
	public void selectionChanged(IAction action, ISelection isel)
	{ 
		// Only a structured selection updates the state. A non-empty one enables the action and an
		// empty one disables it.
		if (isel instanceof IStructuredSelection)
		{
			selection = (IStructuredSelection)isel;
			if(selection.size() >= 1 && action != null)
			{
				action.setEnabled(true);
			}
			else if (action != null)
			{
				action.setEnabled(false);
			}
		}
	}

	/////////////////////////////////////////////////////////////////////////////////////////////
	// Main Processing Method
	/////////////////////////////////////////////////////////////////////////////////////////////
	
	public void run(IAction action)
	{
		
		Vector folders = new Vector();										// folders user selected to synchronize
		if (selection.isEmpty())
		{
			return;
		}
		
		Vector tmpObjs = new Vector();
		Iterator selIter = selection.iterator();
		while (selIter.hasNext())
		{
			Object resource = selIter.next();
			// Linked resources cannot be mapped to the repository, so they are dropped before the
			// rest of the selection is examined.
			if (resource instanceof IResource && SolroTor_FileRelated.isFileLinked((IResource) resource))
			{
				continue;
			}
			tmpObjs.add(resource);
		}
		
		window = wbenchpart.getSite().getWorkbenchWindow();

		if (tmpObjs.size() == 0)
		{
			ErrorDialog.openError(window.getShell(), "Unable to Synchronize linked resources", null,
				new Status(Status.ERROR, "com.solrotor.eclipse.ui", -6,
				"Linked resources were selected. \nThese resources cannot be mapped to the repository.", null));
			return;
		}
		
		Object obj = tmpObjs.get(0);
		Object objs[] = tmpObjs.toArray();
		// Only the first remaining item decides the scope. For a folder scope, every remaining
		// folder is scanned.
		if (obj != null && !(obj instanceof IFile))
		{
			obj = ((IAdaptable) obj).getAdapter(IResource.class);
		}
		if (obj == null)
		{
			return;
		}

		// need to save from_flag since multiple loops will occur below
		
		int from_flag;
		
		// determine if execution was from a project, folder or invalid item

		IFolder folder;
		if (obj instanceof IProject)								// from project
		{
			from_flag = FROM_PROJECT;
			cProject = (IProject) obj;
			folder = null;
		}
		else if (obj instanceof IFolder)							// from folder
		{
			from_flag = FROM_FOLDER;
			folder = (IFolder) obj;
			cProject = folder.getProject();
			
			for (int i = 0; i < objs.length; i++)
			{
				if (objs[i] instanceof IFolder)
				{
					folders.add(objs[i]);
				}
			}
		}
		else
		{
			from_flag = -1;
			cProject = null;
			folder = null;
		}

		// check if project is managed by scmeclipse

		RepositoryProvider provider = RepositoryProvider.getProvider(cProject);
		if (provider == null)										// project not shared
		{
			return;
		}

		if (!provider.getID().equals(SolroTor_RepositoryProvider.ID))	// wrong team nature
		{
			return;
		}
		
		// launch login manager here, if not logged in
		
		try
		{
			server = cProject.getPersistentProperty(SolroTor_Constants.SERVER_QUALIFIED_NAME);
			if (!SolroTor_CorePlugin.getServerManager().checkName(server))
			{
				ErrorDialog.openError(window.getShell(), "Unable to run the workspace synchronizer", null,
					new Status(Status.ERROR, "com.solrotor.eclipse.ui", -6,
					"Server does not exist", null));		// server does not exist
				return;
			}
	
			Vector values = SolroTor_CorePlugin.getServerManager().getServer(server).getServerVector();
			// Index 2 is the user shown in the login prompt. The assembled user@host:port string
			// is the key used for login status and preferences.
			serverName = values.get(SolroTor_Server.VEC_USER_NAME_INDEX) + "@";
			serverName = serverName + values.get(SolroTor_Server.VEC_SERVER_HOST_INDEX) + ":" 
			+ values.get(SolroTor_Server.VEC_SERVER_PORT_INDEX);
			
			// check for login
			
			boolean result = SpectrumSCM_AuthManager.getLoginStatus(serverName);
			if (result == false)
			{
				boolean choice = MessageDialog.openQuestion(window.getShell(), "Login", "User "
					+ values.get(SolroTor_Server.VEC_USER_NAME_INDEX) + " is not currently logged in to: "
					+ serverName + "\nDo you want to log in ?");
				if (choice == false)
				{
					return;												// do not attempt synchronizing
				}
				
				SolroTor_AuthWizard wizard = new SolroTor_AuthWizard(server);
				WizardDialog dialog = new WizardDialog(window.getShell(), wizard);
				dialog.open();
		
				result = SpectrumSCM_AuthManager.getLoginStatus(serverName);
				if (result == false)
				{
					return;												// user still not logged in, do not proceed
				}
			}

			boolean perms = SpectrumSCM_PermsWrapper.checkExtractPerms(values);
			if (perms == false)
			{
				MessageDialog.openError(window.getShell(), "Workspace Synchronizer",
					"User " + values.get(SolroTor_Server.VEC_USER_NAME_INDEX) + " does not have permissions to extract files");
				return;
			}
			
		}
		catch (Throwable e)
		{
			Status errorStat = new Status(Status.ERROR, "WorkspaceSync::run", 0,
				"Exception occurred during initialization: " + e.getMessage(), e);
			SolroTor_UIPlugin.logStatus(errorStat);
			String error;
			// For a CoreException the status message is shown instead of the exception message.
			if (e instanceof CoreException)
			{
				error = ((CoreException) e).getStatus().getMessage();
			}
			else
			{
				error = e.getMessage();
			}
			error = "Workspace synchronizer failed to initialize.\n" 
				+ "Message: " + error;
			ErrorDialog.openError(window.getShell(), "Workspace Synchronizer Error", error, errorStat);
			return;
		}
		
		// go down into the loop that populates the wizard window
		
		scanAndPresent(from_flag, folders, folder, null);
	}
	
	/////////////////////////////////////////////////////////////////////////////////////////////
	// Support Methods 
	/////////////////////////////////////////////////////////////////////////////////////////////
	
	private void scanAndPresent(int from_flag, Vector folders, IFolder selectedFolder, IFile selectedFile)
	{
									// scan workspace for differences
		if (from_flag != FROM_FILE)
		{									// preserve context
			cFrom_flag = from_flag;
			cFolders = folders;
			cSelectedFolder = selectedFolder;
			cSelectedFile = selectedFile;
		}
		int numFilesSelected = 0;

		// Each pass scans, shows the dialog and runs one operation. The loop goes round again only
		// when some differences were left unselected and no merge or compare window was opened. In
		// that case the remaining differences are rescanned and shown again.
		while (true)						// while here for the restart action
		{
			ignoredFiles = 0;
			boolean expectedError = false;
			try
			{
				// The map survives between passes and nested calls. A file rerun keeps the earlier
				// results and drops only the re-examined file. Any other scan starts from an empty
				// map.
				if (workspaceDiffs.size() != 0)
				{
					if (from_flag == FROM_FILE)			// restart feature enabled from the compare viewer
					{
						Iterator wkIter = workspaceDiffs.keySet().iterator();		// refresh the map with compare viewer
						while (wkIter.hasNext())									// results, keeps everything, except the
						{															// selected file synchronized
							Integer wk_key = (Integer) wkIter.next();
							Vector wk_val = (Vector) workspaceDiffs.get(wk_key);
							// One file can sit in several lists at once, for example both
							// CHECKED_OUT and OUTGOING_NEW. Every list is searched, and diffCount
							// drops once per removal so it stays equal to the total entry count.
							boolean removed = wk_val.remove(selectedFile);
							if (removed)
							{
								diffCount--;
								// Empty categories are dropped so that workspaceDiffs.size() == 0
								// means nothing is left to show.
								if (wk_val.size() == 0)
								{
									wkIter.remove();
								}
							}
						}
					}									// end restart feature handling
					else
					{
						workspaceDiffs.clear();			// user selection, transparent to restart feature
					}
				}
	
				if (from_flag == FROM_FILE)				// scan takes place differently for a FROM_FILE
				{
					if (isFiltered(selectedFile))
					{
						ignoredFiles++;
					}
					else
					{
						compareFile(selectedFile);
					}
				}
				else									// use the normal full blown scan
				{
					scanWorkspace(from_flag, folders);
				}

				// An empty result is reported by throwing with expectedError set. The catch below
				// then shows a plain information box instead of logging an error.
				if (workspaceDiffs.size() == 0)
				{
					if (ignoredFiles == 0)				// print out empty message, late on
					{
						if (from_flag == FROM_PROJECT)
						{
							expectedError = true;
							throw new Exception("Project " + cProject.getName()
								+ " does not have any differences under it ");
						}
						else if (from_flag == FROM_FOLDER)
						{
							String msg;
							if (folders.size() > 1)
							{
								msg = "Selected folders do not have any differences.";
							}
							else
							{
								msg = "Folder " + selectedFolder.getName() 
									+ " does not have any differences under it ";
							}
							expectedError = true;
							throw new Exception(msg);
						}
							
						expectedError = true;
						throw new Exception("No differences found by workspace synchronization.");
					}
					else
					{
						// Clearing the selection makes the exclude dialog open with no file list,
						// since nothing differs. The user can still loosen the filters that hid
						// the ignored files.
						cSelectedFiles = null;
						setExcludeProperty("No differences found in project " + cProject.getName()
							+ " with current filter settings.\n" + ignoredFiles + " files have been ignored.");
						return;
					}
				}
			}
			catch (Throwable e)
			{
				if (expectedError)
				{
					MessageDialog.openInformation(window.getShell(), "Workspace Synchronization", e.getMessage());
				}
				else
				{
					Status errorStat = new Status(Status.ERROR, "WorkspaceSync::run", 0,
						"Exception occurred collecting differences: " + e.getMessage(), e);
					SolroTor_UIPlugin.logStatus(errorStat);
					String error = "Workspace synchronizer failed to difference against the repository.\n"
			 			+ "Message: " + e.getMessage();
					ErrorDialog.openError(window.getShell(), "Workspace Synchronizer Error", error, errorStat);
				}
				return;
			}
			
			try
			{
				boolean spawnedMerge = false;
	
				SolroTor_ShowWorkSyncDialog promptForAction = null;
				if (from_flag == FROM_PROJECT)
				{
					promptForAction = new SolroTor_ShowWorkSyncDialog(SolroTor_UIPlugin.getActiveShell(), 
						cProject, workspaceDiffs, ignoredFiles);
				}
				else if (from_flag == FROM_FOLDER)
				{
					promptForAction = new SolroTor_ShowWorkSyncDialog(SolroTor_UIPlugin.getActiveShell(),
						selectedFolder, workspaceDiffs, ignoredFiles);
				}
				else if (from_flag == FROM_FILE)
				{
					promptForAction = new SolroTor_ShowWorkSyncDialog(SolroTor_UIPlugin.getActiveShell(),
						selectedFile, workspaceDiffs, ignoredFiles);
				}
				int opCode;
				
				// The dialog is reopened after each include/ignore edit that is not saved. Any
				// other non-dismiss code leaves the loop as a real operation. Codes 0 and -1 end
				// the run.
				while (true)
				{
					opCode = promptForAction.open();
					if (opCode == 0 || opCode == -1)
					{
						return;				// dialog was dismissed, nothing to process
					}
		
					if (opCode != SolroTor_ShowWorkSyncDialog.includeCode)
					{						// user selected a true operation, others are ignored
						break;
					}
					// user selected to change include/ignore files
					
					cSelectedFiles = promptForAction.getSelectedFiles();		// grab selected files
					// A true result means the filters were saved and setExcludeProperty already
					// ran a nested scanAndPresent with the new filters. This outer pass therefore
					// only closes its dialog and stops.
					boolean close = setExcludeProperty();
					if (close)
					{
						promptForAction.close();
						return;		// filters were saved and a rescan was run, just quit
					}
				}
				
				cRenameFiles = null;
				if (opCode == SolroTor_ShowWorkSyncDialog.checkInAsRenameCode)
				{
					cRenameFiles = promptForAction.getTableRows(INCOMING_NEW);
				}

				cSelectedFiles = promptForAction.getSelectedFiles();
				if (cSelectedFiles != null)
				{
					numFilesSelected = cSelectedFiles.size();
				}

				if (numFilesSelected == 0)
				{
					return;
				}	
				
				cSuccessMsgs = "";
				cFailureMsgs = "";
				cOtherMsgs = "";
				spawnedMerge = processSelectedFiles(opCode);
		
				cProject.refreshLocal(IResource.DEPTH_INFINITE, null);	// refresh the local workspace
		
				SolroTor_ServerView sv = (SolroTor_ServerView) 
					SolroTor_UIPlugin.getUIPlugin().getListener("SERVER_VIEW");
				if (sv != null)								// update the UI
				{
					sv.addNotify();
				}
				String finalMsg = null;
				if (cSuccessMsgs != null && cSuccessMsgs.length() > 0)
				{
					finalMsg = "Successes\n======\n" + cSuccessMsgs + "\n"; 
				}
		
				if (cOtherMsgs != null && cOtherMsgs.length() > 0)
				{
					if (finalMsg != null)
					{
						finalMsg += "\n";
					}
					else
					{
						finalMsg = "";
					}
					finalMsg += "Other Messages\n==========\n"  + cOtherMsgs + "\n";
				}
				
				if (cFailureMsgs != null && cFailureMsgs.length() > 0)
				{
					if (finalMsg != null)
					{
						finalMsg += "\n";
					}
					else
					{
						finalMsg = "";
					}
					finalMsg += "Failures\n=======\n" + cFailureMsgs + "\n";
				}
				
				if (finalMsg != null)
				{
					SolroTor_ResultDialog rdialog = new SolroTor_ResultDialog(window.getShell(),
						"SolroTor WorkSync Result",
						"SolroTor Workspace Synchronization Results", finalMsg);
					rdialog.open();
					cSuccessMsgs = null;				// pacify the garbage collector
					cFailureMsgs = null;
					cOtherMsgs = null;
				} 
				// diffCount counts entries across all categories. A file listed twice counts
				// twice, so equality here is a count match only. For example, 3 selected out of 3
				// entries ends the tool, while 3 out of 5 rescans.
				if (numFilesSelected == diffCount)			// if every file was selected, leave
				{
					return;
				}
				else if (spawnedMerge)						// if a merge operation was spawned, go no further
				{
					return;
				}
				else										// recall the work sync tool for the workspace
				{
					if (from_flag == FROM_FILE)				// allow restart request from a FROM_FILE
					{
						// After a file-only restart, the next pass rescans the whole saved scope
						// rather than the single file.
						from_flag = cFrom_flag;
						folders = cFolders;
						selectedFolder = cSelectedFolder;
						selectedFile = cSelectedFile;
					}
				}
			}
			catch (Throwable e)
			{
				Status errorStat = new Status(Status.ERROR, "WorkspaceSync::run", 0,
					"Exception occurred processing differences: " + e.getMessage(), e);
				SolroTor_UIPlugin.logStatus(errorStat);
				String error = "Workspace synchronizer failed processing the differences.\n"
					+ "Message: " + e.getMessage();
				ErrorDialog.openError(window.getShell(), "Workspace Synchronizer Error", error, errorStat);
				return;
			}
		}									// bottom of loop, handle restart action of sync
	}

	/**
	 * Dispatches the dialog's operation code. It returns true when a merge or compare window was
	 * left open, and that stops the restart loop. compare always returns true because its own
	 * rerun is driven by cRestartFile or by the compare editor closing.
	 */
	private boolean processSelectedFiles(int opCode)
	{
		boolean returnCode = false;
		
		if (opCode == SolroTor_ShowWorkSyncDialog.extractCode)
		{
			extractFiles();
		}
		else if (opCode == SolroTor_ShowWorkSyncDialog.addSourceCode)
		{
			addSource();
		}
		else if (opCode == SolroTor_ShowWorkSyncDialog.checkInCode)
		{
			returnCode = checkIn();
		}
		else if (opCode == SolroTor_ShowWorkSyncDialog.unlockCode)
		{
			unlock();
		}
		else if (opCode == SolroTor_ShowWorkSyncDialog.compareCode)
		{
			compare();
			return true;
		}
		else if (opCode == SolroTor_ShowWorkSyncDialog.mergeCode)
		{
			returnCode = merge(false);
		}
		else if (opCode == SolroTor_ShowWorkSyncDialog.forceLoadCode)
		{
			returnCode = merge(true);
		}
		else if (opCode == SolroTor_ShowWorkSyncDialog.deleteSourceCode)
		{
			delete();
		}
		else if (opCode == SolroTor_ShowWorkSyncDialog.checkInAsRenameCode)
		{
			rename();
		}
		else
		{
			cFailureMsgs = "Unknown operation code (" + opCode + "), please contact SolroTor support.\n";
		}
		
		return returnCode;
	}
	
	/*
	 *  Method scans the workspace and compiles a complete list of the following artifacts:
	 *  
	 *  List of files that are incoming (needs to be extracted)
	 *  List of files that are outgoing (needs to be checked in as new file)
	 *  List of files that are checked out
	 *  List of files that have been edited, but are not checked out off of the repository
	 */
	
	private void scanWorkspace(int from_flag, Vector folders) throws InterruptedException, InvocationTargetException
	{
		// Final copies so the anonymous runnable can read the arguments.
		final int localFrom = from_flag;									// locally copy the input parameters
		final Vector localFolders = folders;

		diffCount = 0;
		IRunnableContext context = null;
		context = new ProgressMonitorDialog(window.getShell());
		// fork=true runs the scan off the UI thread. cancel=true lets the user stop the analysis
		// loop, which returns with partial results.
		context.run(true, true, new IRunnableWithProgress() {
			public void run(IProgressMonitor monitor) throws InvocationTargetException
			{
				try
				{
					if (localFrom == FROM_PROJECT)
					{
						monitor.beginTask("Examining project ... please standby ", 5);
					}
					else if (localFrom == FROM_FOLDER)
					{
						if (localFolders.size() > 1)
						{
							monitor.beginTask("Examining " + localFolders.size() + " folders ... please standby ", 5);
						}
						else
						{
							monitor.beginTask("Examining folder ... please standby ", 5);
						}
					}
									// step one, handle outgoing files + checked out files + non-repository out of date
					monitor.subTask("Looking for outgoing files .... ");
					monitor.worked(1);
					if (localFrom == FROM_PROJECT)
					{
						checkMembers(cProject, new SubProgressMonitor(monitor, 2));
					}
					else if (localFrom == FROM_FOLDER)
					{
						if (localFolders.size() > 1)					// examine more than one folder
						{
							for (int i = 0; i < localFolders.size(); i++)
							{
								IFolder folder = (IFolder) localFolders.elementAt(i);
								if (!isFiltered(folder))
								{
									if (SolroTor_FileRelated.isFileLinked(folder))
									{
										continue;
									}
									checkMembers(folder, new SubProgressMonitor(monitor, 2));
								}
							}
						}
						else											// only examine the one folder
						{
							IFolder folder = (IFolder) localFolders.elementAt(0);
							if (!isFiltered(folder))
							{
								if (!SolroTor_FileRelated.isFileLinked(folder))
								{
									checkMembers(folder, new SubProgressMonitor(monitor, 2));
								}
							}
						}
					}

					// step two, look for files from the repository that are not in the local workspace
					
					monitor.subTask("Looking for incoming files .... ");
					monitor.worked(2);
					String lrd = cProject.getLocation().toOSString();
					SolroTor_Server teamserver = SolroTor_CorePlugin.getServerManager().getServer(server);
					IPath temp = null;
					int folderIndx = 0;
					if (localFrom == FROM_PROJECT)
					{
						temp = cProject.getLocation();
					}
					else if (localFrom == FROM_FOLDER)
					{
						IFolder folder = (IFolder) localFolders.elementAt(0);
						temp = folder.getLocation();
					}
					Vector repositoryFiles = new Vector();
					// With several selected folders this runs once per folder, moving folderIndx
					// forward after each. Otherwise it runs a single pass.
					while (true)
					{							// seed repository files with original location
						temp = temp.removeTrailingSeparator();
						String relpath = SolroTor_ServerManager.getRepositoryPath(temp.toOSString(), cProject);
						// An empty or "." repository path means the selection is the project's
						// repository root. Every remote top-level directory is then fetched
						// instead of a single path.
						if (relpath == null || relpath.length() == 0 || relpath.equals("."))
						{				// locate all files and folders from repository
							monitor.subTask("Collecting file information ...");
							Object ts_folders[] = teamserver.getFolders();
							for (int i = 0; i < ts_folders.length; i++)
							{
								if (ts_folders[i] instanceof SolroTor_RemoteDir)
								{
									Vector res = SpectrumSCM_TreeWrapper.getAllFiles(
										((SolroTor_RemoteDir) ts_folders[i]).server,
										((SolroTor_RemoteDir) ts_folders[i]).fullPath, true);
									repositoryFiles.addAll(res);
								}
							}
						}							// done with project level synch
						else
						{
							// get all the datatype information back as well
							Vector values = SolroTor_CorePlugin.getServerManager().getServer(server).getServerVector();
							Vector res = new Vector();
							try
							{
								res = SpectrumSCM_TreeWrapper.getAllFiles(values, relpath, true);
							}
							catch (Exception e)
							{
								String msg = e.getMessage();
								// These two server messages mean the folder has no repository
								// counterpart. They leave res empty instead of failing the scan,
								// and any other failure is rethrown.
								if (msg.indexOf("Could not locate directory") != -1
										|| msg.indexOf("No files found") != -1)
								{		// handled, user probably got the folder name wrong
								}
								else
								{
									throw e;
								}
							}
							repositoryFiles.addAll(res);
						}
	
						// no repositoryFiles found at this point is ok, the check is done when the final report is generated
	
						if (localFrom == FROM_FOLDER && localFolders.size() > 1)
						{						// examine the remaining folders
							monitor.worked(1);
							folderIndx += 1;
							if (folderIndx >= localFolders.size())
							{
								break;			// leave the loop when done
							}
							else
							{
								temp = ((IFolder) localFolders.elementAt(folderIndx)).getLocation();
							}
						}
						else
						{
							monitor.worked(100);
							break;
						}
	
					}
					
					// The analysis phase restarts the monitor with one tick per repository file.
					monitor.beginTask("Analyzing project ... please standby ...", repositoryFiles.size());
						
					IPath root_dir = new Path(lrd);
					for (int i = 0; i < repositoryFiles.size(); i++)	// analyze the files
					{
						if (monitor.isCanceled())
						{
							return;
						}
						// Each repository entry is a Vector: index 0 is its repository directory,
						// 1 the file name, 3 the file type and 4 the server CRC.
						Vector val = (Vector) repositoryFiles.get(i);
						// The repository prefix of the project root is cut from each entry's
						// directory. The remainder is then placed under the local project root. A
						// missing or "." prefix means the project maps to the repository root and
						// nothing is cut.
						String relpath = SolroTor_ServerManager.getRepositoryPath(lrd, cProject);
						
						if (relpath == null || relpath.equals("."))
						{
							relpath = "";
						}
						String localRP = ((String) val.get(0)).substring(relpath.length());
						IPath fullpath = root_dir.append(localRP).append((String) val.get(1));
	
						monitor.subTask("Analyzing file " + relpath);
						monitor.worked(1);
						File test = fullpath.toFile();
						// This strips the root plus one separator to get a project-relative path.
						// For example, root "C:\ws\p" and "C:\ws\p\src\A.java" give "src\A.java".
						// That path is the one used by the filters and findMember.
						String localpath = fullpath.toOSString().substring(root_dir.toOSString().length() + 1);
						if (isFileFiltered(localpath))
						{
							ignoredFiles++;
						}
						else if (!test.exists())
						{				// 2a.  if repository file not provisioned in the workspace, extract needs to be done
							Vector v = (Vector) workspaceDiffs.get(INCOMING_NEW);
							if (v == null)
							{
								v = new Vector();
							}
							v.add(localpath);
							workspaceDiffs.put(INCOMING_NEW, v);
							diffCount++;
						}
						else
						{				// 2b. if repository file is provisioned locally, we need to examine the CRC to see if it is out of sync
							IFile ifi = (IFile) cProject.findMember(localpath);
							if (ifi == null)
							{
								// we should never hit this code, if so take the path of least resistance
								Status tmpStat = new Status(Status.INFO, "WorkspaceSync::scanWorkspace", 
									0, "FindMember for " + localpath + " failed. Treating as incoming new", null);
								SolroTor_UIPlugin.logStatus(tmpStat);
								Vector v = (Vector) workspaceDiffs.get(INCOMING_NEW);
								if (v == null)
								{
									v = new Vector();
								}
								v.add(localpath);
								workspaceDiffs.put(INCOMING_NEW, v);
								diffCount++;
							}
							else
							{
								String status;
								try
								{
									status = ifi.getPersistentProperty(SolroTor_Constants.STATUS_QUALIFIED_NAME);
								}
								catch (Exception e)
								{
									Status tmpStat = new Status(Status.ERROR, "WorkspaceSync::scanWorkspace",
										0, "Exception caught in retrieving status for " + relpath
										+ ". Treating as incoming new", e);
									SolroTor_UIPlugin.logStatus(tmpStat);
									Vector v = (Vector) workspaceDiffs.get(INCOMING_NEW);
									if (v == null)
									{
										v = new Vector();
									}
									v.add(localpath);
									workspaceDiffs.put(INCOMING_NEW, v);
									diffCount++;
									continue;
								}

								// Files tagged checked out were already collected as CHECKED_OUT
								// in step one, so their CRC is not compared.
								if (status == null || !status.equals(SolroTor_Constants.CHECKED_OUT_TAG))
								{				// if the marker is found, file has been checked out
									String repCRC = (String) val.get(4);
									String type = (String) val.get(3);
									String fileCRC = SpectrumSCM_FileWrapper.getCRC(test.getCanonicalPath(), type);
															// crc calculation for a binary file off of a workstation
															// that does not check for binaries still calculates as binary
															// the only way around this is to run through both
															// and if the binary does not show up as equal, use a text type
															// there is a small chance of a false binary problem when server
															// text extraction is being done.
									if (type.equals(SpectrumSCM_FileWrapper.FILE_TYPE_BINARY) && !fileCRC.equals(repCRC))
									{		// switch the type to text and perform the diff again
										fileCRC = SpectrumSCM_FileWrapper.getCRC(test.getCanonicalPath(), SpectrumSCM_FileWrapper.FILE_TYPE_TEXT);
									}
									if (!fileCRC.equals(repCRC))
									{
										Vector v = (Vector) workspaceDiffs.get(OUT_OF_SYNC);
										if (v == null)
										{
											v = new Vector();
										}

										v.add(ifi);
										workspaceDiffs.put(OUT_OF_SYNC, v);
										diffCount++;
									}
								}
							}
						}
					}
				}
				catch (Exception te)
				{
					Status tmpStat = new Status(Status.ERROR, "WorkspaceSync::scanWorkspace",
						0, "Exception: " + te.getMessage(), te);
					SolroTor_UIPlugin.logStatus(tmpStat);
					throw new InvocationTargetException(te);
				}
				finally
				{
					monitor.done();
				}
			}
		});
	}

	/*
	 * Method goes through base resource and makes sure all checkout information
	 * in the resource is synchronized to what is in the repository. This is a 
	 * true look, synchronize routine that takes into account the following:
	 * 
	 * Ignores linked resources, they do not map to the repository
	 * Recurses through all folders attached to a project
	 * Checked out artifacts from the repo are marked check out
	 * Outgoing artifacts are handled and posted back
	 */
	
	private void checkMembers(IContainer res, IProgressMonitor monitor) throws CoreException
	{
		try
		{
			// The repository checkout list is fetched once per container. It is matched against
			// each file's project-relative OS path.
			Vector edits = SolroTor_FileRelated.getFilesOutForEdit(server, res);
			IResource[] members = res.members();
			for (int i = 0; i < members.length; i++)							// walk through list
			{
				if (SolroTor_FileRelated.isFileLinked(members[i]))
				{
					continue;
				}

				if (members[i] instanceof IFolder)
				{
					// Excluded folders are not entered and are not counted in ignoredFiles.
					// Excluded files are counted, and files the team provider ignores are skipped
					// silently.
					if ( !isFiltered(members[i]) )								// recurse if not excluded
					{
						checkMembers((IFolder) members[i], monitor);
					}
					continue;
				}

				if (!(members[i] instanceof IFile))								// ignore folders/junk 
				{
					continue;
				}
				if (SolroTor_FileRelated.isIgnored(members[i]))
				{
					continue;
				}
				
				if (isFiltered(members[i]))
				{
					ignoredFiles++;
					continue;
				}

				IFile ifi = (IFile) members[i];
				boolean reposIsCheckedOut = edits.contains(ifi.getProjectRelativePath().toOSString());
				boolean localIsCheckedOut = false;
				
				String status = members[i].getPersistentProperty(SolroTor_Constants.STATUS_QUALIFIED_NAME);
				if (status != null && status.equals(SolroTor_Constants.CHECKED_OUT_TAG))
				{
					localIsCheckedOut = true;
				}
				
				// The local checked-out tag is made to match the repository. The decorator is
				// refreshed only when the tag actually changed.
				if (reposIsCheckedOut != localIsCheckedOut)
				{
					if (reposIsCheckedOut)
					{											// if repository is checked out, set the tag here
						members[i].setPersistentProperty(SolroTor_Constants.STATUS_QUALIFIED_NAME,
							SolroTor_Constants.CHECKED_OUT_TAG);
					}
					else
					{
						members[i].setPersistentProperty(SolroTor_Constants.STATUS_QUALIFIED_NAME, null);
					}
					SolroTor_Decorator.getDecorator().refresh(members[i]);
				}
				if (reposIsCheckedOut)
				{
					Vector v = (Vector) workspaceDiffs.get(CHECKED_OUT);
					if (v == null)
					{
						v = new Vector();
					}
					v.add(members[i]);
					workspaceDiffs.put(CHECKED_OUT, v);
					diffCount++;
				}
							
				// okay, all files that are checked out are now handled, time to handle the outgoing condition
	
				if (SolroTor_FileRelated.isOutgoingFile(server, (IFile) members[i]))
				{
					Vector v = (Vector) workspaceDiffs.get(OUTGOING_NEW);
					if (v == null)
					{
						v = new Vector();
					}
					
					v.add(members[i]);
					workspaceDiffs.put(OUTGOING_NEW, v);
					diffCount++;
				}
			} 
		}
		catch (CoreException ce)
		{
			throw ce;
		}
	}

	private void compareFile(IFile iFile) throws Exception
	{		
		if (SolroTor_FileRelated.isFileLinked(iFile))
		{
			return;
		}
		String filePath = iFile.getLocation().toOSString();
		boolean binary = SpectrumSCM_FileWrapper.isBinary(filePath);
		String localCRC;
		if (binary)
		{
			localCRC = SpectrumSCM_FileWrapper.getCRC(filePath, SpectrumSCM_FileWrapper.FILE_TYPE_BINARY);
		}
		else
		{
			localCRC = SpectrumSCM_FileWrapper.getCRC(filePath, SpectrumSCM_FileWrapper.FILE_TYPE_TEXT);
		}

		String localRoot;
		String reposPath;

		localRoot = cProject.getLocation().toOSString();
		reposPath = SolroTor_ServerManager.getRepositoryPath(localRoot, cProject);
		// An empty repository path is read as the root ".". reposPath itself is not used below.
		if (reposPath == null || reposPath.length() == 0)
		{
			reposPath = ".";
		}
		
		boolean reposIsCheckedOut = SolroTor_FileRelated.isFileOutForEdit(server, iFile);
		// A file checked out in the repository is listed only as CHECKED_OUT, and its CRC is not
		// compared.
		if (reposIsCheckedOut)
		{
			Vector v = (Vector) workspaceDiffs.get(CHECKED_OUT);
			if (v == null)
			{
				v = new Vector();
			}
			v.add(iFile);
			workspaceDiffs.put(CHECKED_OUT, v);
			diffCount++;
			return;
		}

		String reposCRC = SolroTor_FileRelated.getServerFileCRC(server, iFile);
		if (!localCRC.equals(reposCRC))
		{
			Vector v = (Vector) workspaceDiffs.get(OUT_OF_SYNC);
			if (v == null)
			{
				v = new Vector();
			}
			// The OUT_OF_SYNC list is kept sorted case-insensitively by the file's string form, so
			// a rerun file lands in order among the earlier results.
			boolean inserted = false;
			for (int i = 0; i < v.size(); i++)
			{
				Object vElem = v.get(i);
				if (vElem instanceof IFile)
				{
					if (iFile.toString().compareToIgnoreCase(((IFile) vElem).toString()) < 0)
					{
						v.insertElementAt(iFile, i);
						inserted = true;
						break;
					}
				}
			}
			if (!inserted)
			{
				v.add(iFile);
			}
			workspaceDiffs.put(OUT_OF_SYNC, v);
			diffCount++;
			return;
		}
	}

	private void handleSaveRequired(Vector ifiles)
	{
		boolean yes_to_all = false;
		boolean no_to_all = false;
		Iterator iter = ifiles.iterator();		
		while (iter.hasNext())
		{
			IFile ifi = (IFile) iter.next();
			IEditorPart editor = SolroTor_UIPlugin.isSaveRequired(ifi);
			if (editor != null)
			{
				// -1 marks that a "to all" answer is already in force, so no dialog is shown. Yes
				// To All also saves the current file, while No To All and a closed dialog save
				// nothing.
				int index = -1;
				if (!yes_to_all && !no_to_all)
				{
					String[] options = {"Yes", "No", "Yes To All", "No To All"};
					MessageDialog dialog = new MessageDialog(window.getShell(), "Save File", null,
						"'" + ifi.getProjectRelativePath() + "' has been modified. Save changes ?", MessageDialog.QUESTION, options, 0);
					index = dialog.open();
				}
				if (index == 2)
				{
					yes_to_all = true;
				}
				if (index == 3)
				{
					no_to_all = true;
				}
				if (index == 0 || yes_to_all)
				{
					editor.doSave(new NullProgressMonitor());
				}
			}
		}
	}

	private void extractFiles()
	{
		try
		{
			IRunnableContext context = new ProgressMonitorDialog(window.getShell());
			context.run(true, true, new IRunnableWithProgress() {
				public void run(IProgressMonitor monitor) throws InvocationTargetException
				{
					String lrd = cProject.getLocation().toOSString();
					String relpath = SolroTor_ServerManager.getRepositoryPath(lrd, cProject);
				
					monitor.beginTask("Extracting Files", cSelectedFiles.size());
	
					for (int i = 0; i < cSelectedFiles.size(); i++)
					{
						String fullfile = null;
						try
						{
							Object obj = cSelectedFiles.get(i);
							// INCOMING_NEW entries are String paths and the other categories hold
							// IFile, so both forms must be accepted here.
							if (obj instanceof String)
							{
								fullfile = (String) obj;
							}
							else
							{
								IFile ifi = (IFile) obj;
								fullfile = ifi.getProjectRelativePath().toString();
							}

							if (monitor.isCanceled())
							{
								// The message strings were reset to "" before
								// processSelectedFiles, so += never concatenates onto null.
								cFailureMsgs += "Operation cancelled on file: " + fullfile + "\n";
								cProject.refreshLocal(IResource.DEPTH_INFINITE, new NullProgressMonitor());
								break;
							}
	
							File f = new File(lrd + File.separator + fullfile);
							String repDir;
							if (relpath == null || relpath.length() == 0 || relpath.equals("."))
							{
								// At the repository root the parent of a top-level file is null,
								// so "." stands for the root. For example, "A.java" gives "." and
								// "src/A.java" gives "src".
								repDir = new File(fullfile).getParent();
								if (repDir == null)
								{
									repDir = ".";
								}
							}
							else
							{
								repDir = new File(relpath + File.separator + fullfile).getParent();
							}
							String absfile = f.getAbsolutePath();
							// An existing writable local copy is made read-only before the
							// repository version is written over it.
							if (f.canWrite())
							{
								f.setReadOnly();
							}
	
							monitor.subTask("Extracting File " + fullfile);
	
							Vector values = SolroTor_CorePlugin.getServerManager().getServer(server).getServerVector();
							SpectrumSCM_FileWrapper.writeFile(values, repDir, absfile);
							cSuccessMsgs += fullfile + " successfully extracted." + "\n";
						}
						catch (Exception e)
						{
							cFailureMsgs += "Error extracting file " + fullfile + ", exception: "
								+ e.getMessage() + "\n";
						}
						monitor.worked(1);
					}
					monitor.done();
				}
			});
		}
		catch (Throwable e1)
		{
			Throwable e2 = e1;
			if (e2 instanceof InvocationTargetException)
			{
				e2 = ((InvocationTargetException) e2).getTargetException();
			}
			cFailureMsgs += e2.getMessage() + "\n";
		}
	}

	private void addSource()
	{
		handleSaveRequired(cSelectedFiles);
		
		crView = (SolroTor_CRView) SolroTor_UIPlugin.getUIPlugin().getListener("CR_VIEW");
		Object crViewSelection = null;
        if (crView != null)
        {
            crViewSelection = crView.getViewSite().getSelectionProvider().getSelection();
        }

		SolroTor_AddWizard wizard = new SolroTor_AddWizard(server, (ISelection) crViewSelection);
		WizardDialog dialog = new WizardDialog(SolroTor_UIPlugin.getActiveShell(), wizard);
		dialog.setPageSize(250, 300);
		dialog.open();
		
		final SolroTor_CR cr = wizard.getCR();
		if (cr == null)
		{
			return;							// user cancelled
		}
		final Vector commonGens = wizard.getCommonGenerics();
		
		try
		{
			IRunnableContext context = null;
			context = new ProgressMonitorDialog(window.getShell());
			context.run(true, true, new IRunnableWithProgress() {
				public void run(IProgressMonitor monitor) throws InvocationTargetException
				{
					monitor.beginTask("Transferring source(s) to the repository ... please standby", 
						cSelectedFiles.size());
					
					for (int i = 0; i < cSelectedFiles.size(); i++)
					{
						IFile ifi = (IFile) cSelectedFiles.elementAt(i);
						if (monitor.isCanceled())
						{
							cFailureMsgs += "Operation cancelled on file: " + ifi.getProjectRelativePath() + "\n";
							break;
						}
						try
						{
							SolroTor_FileRelated.addSource(server, ifi, cr.getName(), commonGens,
								new SubProgressMonitor(monitor, 2));
							SolroTor_FileStorage.setReadOnly(ifi, true);
							cSuccessMsgs += ifi.getProjectRelativePath() + " successfully added to the repository.\n";
							monitor.worked(1);
						}
						catch (Exception e)
						{
							Status errorStat = new Status(Status.ERROR, "WorkspaceSync::addSource", 
								0, "Error adding file " + ifi.getProjectRelativePath() 
								+ ", exception: " + e.getMessage(), e);
							SolroTor_UIPlugin.logStatus(errorStat);
							cFailureMsgs += "Error adding file " + ifi.getProjectRelativePath()
								+ ", exception: " + e.getMessage() + "\n";
						}
					}
					monitor.done();		
				}
			});
		}
		catch (Throwable e1)
		{
			Throwable e2 = e1;
			if (e2 instanceof InvocationTargetException)
			{
				e2 = ((InvocationTargetException) e2).getTargetException();
			}
			Status errorStat = new Status(Status.ERROR, "WorkspaceSync::addSource",
				0, "Error adding source, exception: " + e2.getMessage(), e2);
			SolroTor_UIPlugin.logStatus(errorStat);
			cFailureMsgs += e2.getMessage() + "\n";
		}
	}

	private boolean checkIn()
	{
		// The anonymous runnable cannot assign a local variable, so results are passed out through
		// a holder. Only the first concurrent-checkout result decides the return value.
		final Vector returnCodeHolder = new Vector();
		
		handleSaveRequired(cSelectedFiles);
		
		try
		{
			IRunnableContext context = null;
			context = new ProgressMonitorDialog(window.getShell());
			context.run(true, true, new IRunnableWithProgress() {
				public void run(IProgressMonitor monitor) throws InvocationTargetException
				{
					monitor.beginTask("Checking in files ... please standby ...", 
						cSelectedFiles.size());

					for (int i = 0; i < cSelectedFiles.size(); i++)
					{
						IFile ifi = (IFile) cSelectedFiles.elementAt(i);
						if (monitor.isCanceled())
						{
							cFailureMsgs += "Operation cancelled on file: " + ifi.getProjectRelativePath() + "\n";
							break;
						}

						monitor.subTask("Checking in " + ifi.getProjectRelativePath() + " ... ");
						try
						{
							try
							{
								SolroTor_FileRelated.checkinFile(server, ifi, false, 
									new SubProgressMonitor(monitor, 2));
								ifi.setPersistentProperty(SolroTor_Constants.STATUS_QUALIFIED_NAME, null);
								SolroTor_Decorator.getDecorator().refresh(ifi);
								SolroTor_FileStorage.setReadOnly(ifi, true);
								cSuccessMsgs += ifi.getProjectRelativePath() + 
									" successfully checked in to the repository.\n";
								monitor.worked(1);
							}
							catch (TeamException te)
							{
								String msg = te.getStatus().getMessage();
								if (msg.startsWith("CheckinError"))
								{
									cFailureMsgs += "Error checking in " + ifi.getProjectRelativePath() 
										+ "\n" + msg + "\n";
								}
								else if (msg.startsWith("No differences detected"))
								{
									ifi.setPersistentProperty(SolroTor_Constants.STATUS_QUALIFIED_NAME, null);
									SolroTor_Decorator.getDecorator().refresh(ifi);
									SolroTor_FileStorage.setReadOnly(ifi, true);
									cOtherMsgs += "Info: " + ifi.getProjectRelativePath()
										+ "\n" + msg + "\n";
								}
								else if (msg.startsWith("ConcurrentCheckout"))
								{
									boolean returnCode = handleConcurrentCheckin(ifi);
									returnCodeHolder.add(new Boolean(returnCode));
									monitor.worked(1);
								}
								else
								{
									Status errorStat = new Status(Status.ERROR, "WorkspaceSync::checkIn",
										0, "Exception occurred checking in file "
										+ ifi.getProjectRelativePath()+ ", exception: " + te.getMessage(), te);
									SolroTor_UIPlugin.logStatus(errorStat);
									cFailureMsgs += "Exception caught checking in " 
										+ ifi.getProjectRelativePath() + "\n" + msg + "\n";
								}
							}
						}
						catch (CoreException ce)
						{
							Status errorStat = new Status(Status.ERROR, "WorkspaceSync::checkIn",
								0, "Core exception occurred checking in file "
								+ ifi.getProjectRelativePath()+ ", exception: " + ce.getMessage(), ce);
							SolroTor_UIPlugin.logStatus(errorStat);
							cFailureMsgs += "Core exception caught checking in " 
								+ ifi.getProjectRelativePath() + "\n" + ce.getMessage() + "\n";
						}
					}
					monitor.done();
				}
			});
		}
		catch (Throwable e1)
		{
			Throwable e2 = e1;
			if (e2 instanceof InvocationTargetException)
			{
				e2 = ((InvocationTargetException) e2).getTargetException();
			}
			Status errorStat = new Status(Status.ERROR, "WorkspaceSync::checkIn",
				0, "Error checking in source, exception: " + e2.getMessage(), e2);
			SolroTor_UIPlugin.logStatus(errorStat);
			cFailureMsgs += e2.getMessage() + "\n";
		}
		// A merge or compare window left open by any of the files stops the rescan.
		return returnCodeHolder.contains(Boolean.TRUE);
	}

	/**
	 * Returns true when a merge or compare was left open for the user to finish, and false when
	 * the file was checked in, matched, or the dialog was cancelled.
	 */
	private boolean handleConcurrentCheckin(IFile ifi)
	{
		final IFile theFile = ifi;
		boolean binary = false;
		try
		{
			binary = SpectrumSCM_FileWrapper.isBinary(ifi.getLocation().toOSString());
		}
		catch (Exception e1)
		{
			window.getShell().getDisplay().syncExec(new Runnable() {
				public void run()
				{
					MessageDialog.openInformation(window.getShell(), "Checkin File", "File " + theFile.getName()
							+ " - Unable to determine file type, assuming ASCII.");
				} } );
			binary = false;
		}
		
		if (binary)
		{
			final Vector returnCodeHolder = new Vector();
			window.getShell().getDisplay().syncExec(new Runnable() {
				public void run()
				{
					String[] options = {"Checkin", "View Repository Version", "Open with Compare Editor", "Cancel"};
					MessageDialog dialog = new MessageDialog(window.getShell(), "Checkin/Unlock", null,
						"Binary file " + theFile.getName() + " is checked out for concurrent edit.\n"
						+ "It is strongly recommended that you merge the file to avoid overwriting changes made by other users.\n"
						+ "Do you wish to proceed with the checkin ?", MessageDialog.QUESTION, options, 0);
					int index = dialog.open();
					// Checkin returns false. Viewing or comparing returns true because a merge is
					// pending. Cancel adds no entry, so the method returns false.
					switch (index)
					{
						case 0:						// checkin
							SolroTor_CheckinConcurrentAction checkin = new SolroTor_CheckinConcurrentAction();
							checkin.setFile(theFile);
							checkin.setActivePart(null, wbenchpart);
							checkin.selectionChanged(null, selection);
							checkin.run(null);
							cSuccessMsgs += theFile.getProjectRelativePath() 
								+ " successfully checked in to the repository.\n";
							returnCodeHolder.add(new Boolean(false));
							break;
						case 1:						// view repository version
							SolroTor_OpenHeadAction open = new SolroTor_OpenHeadAction();
							open.setFile(theFile);
							open.setActivePart(null, wbenchpart);
							open.selectionChanged(null, selection);
							open.run(null);
							cOtherMsgs += "ToDo: " + theFile.getProjectRelativePath() 
								+ " is checked out concurrently and has triggered a merge operation.\n"
								+ "Please complete the merge operations to finalize the check-ins.\n";
							returnCodeHolder.add(new Boolean(true));
							break;
						case 2:						// compare with version
							SolroTor_CompareWithHeadAction compare = new SolroTor_CompareWithHeadAction();
							compare.setFile(theFile);
							compare.setActivePart(null, wbenchpart);
							compare.selectionChanged(null, selection);
							compare.promptOnExit();
							compare.run(null);
							cOtherMsgs += "ToDo: " + theFile.getProjectRelativePath() 
								+ " is checked out concurrently and has triggered a merge operation.\n"
								+ "Please complete the merge operations to finalize the check-ins.\n";
							returnCodeHolder.add(new Boolean(true));
							break;
						default:
					}	// end switch
				}	// end run
			});
			if (returnCodeHolder.size() > 0)
			{
				return ((Boolean) returnCodeHolder.elementAt(0)).booleanValue();
			}	   
			else
			{
				return false;
			}
		}
		else										// end binary
		{
			// conduct a diff operation on the contents of the file
			
			final SolroTor_CompareWithHeadAction compareAction = new SolroTor_CompareWithHeadAction();
			// The runnable runs on a worker thread, so editor and dialog work is passed to the UI
			// thread and waited for.
			window.getShell().getDisplay().syncExec(new Runnable() {
				public void run()
				{
					compareAction.setFile(theFile);
					compareAction.setActivePart(null, wbenchpart);
					compareAction.selectionChanged(null, selection);
					compareAction.promptOnExit();
					compareAction.run(null);
				} } );
			
			// Differences leave the compare editor open as a merge. With no differences the
			// concurrent checkout is reported as resolved.
			if (compareAction.hasDiffs())
			{
				cOtherMsgs += "ToDo: " + theFile.getProjectRelativePath().toString() 
					+ " is checked out concurrently and has triggered a merge operation.\n"
					+ "Please complete the merge operations to finalize the check-ins.\n";
				return true;				// concurrent edit conflict
			}
			else
			{
				cOtherMsgs += "Info: " + theFile.getProjectRelativePath().toString() 
					+ "\n was checked out concurrently but the merge operation showed no differences, the file was therefore unlocked.\n";
				return false;
			}
		}
	}

	private void unlock()
	{
		handleSaveRequired(cSelectedFiles);

		try
		{
			final String unlockPref = SpectrumSCM_AuthManager.getUnlockPref(serverName);
			
			IRunnableContext context = null;
			context = new ProgressMonitorDialog(window.getShell());
			context.run(true, true, new IRunnableWithProgress() {
				public void run(IProgressMonitor monitor) throws InvocationTargetException
				{
					monitor.beginTask("Unlocking files ... please standby ...", 
						cSelectedFiles.size());

					for (int i = 0; i < cSelectedFiles.size(); i++)
					{
						if (monitor.isCanceled())
						{
							break;
						}
						final IFile file = (IFile) cSelectedFiles.elementAt(i);
						monitor.subTask("Unlocking " + file.getProjectRelativePath().toOSString() + " ... ");
					
						try
						{
							SolroTor_FileRelated.unlockFile(server, file, new SubProgressMonitor(monitor, 1));
							// The checked-out tag is cleared before the preference is applied, so
							// it is gone even if the RESET or REMOVE step fails.
							file.setPersistentProperty(SolroTor_Constants.STATUS_QUALIFIED_NAME, null);
							SolroTor_Decorator.getDecorator().refresh(file);
							// LEAVE keeps the local file as it is. RESET makes it read-only and
							// replaces it with the repository copy. REMOVE deletes it. Any other
							// value only makes it read-only.
							if (!unlockPref.equals("LEAVE"))
							{
								if (unlockPref.equals("RESET"))
								{
									SolroTor_FileStorage.setReadOnly(file, true);
									SolroTor_FileRelated.replacewithFile(server, file, null, null);
								}
								else if (unlockPref.equals("REMOVE"))
								{
									file.delete(true, true, null);
								}
								else // set to read only
								{
									SolroTor_FileStorage.setReadOnly(file, true);
								}
							}
							cSuccessMsgs += file.getProjectRelativePath().toString() + " successfully unlocked.\n";
							monitor.worked(1);
						}
						catch (TeamException te)
						{
							String msg = te.getStatus().getMessage();
							if (msg.startsWith("UnlockError"))
							{
								cFailureMsgs += "Error unlocking " + file.getProjectRelativePath().toString()
									+ "\n" + msg + "\n";
								monitor.worked(1);
								if (msg.indexOf("is not out for edit") == -1)
								{
								}
							}
							else if (msg.startsWith("Error locating file "))
							{							// user does not own the locks, or the file
														// does not exist on the server
								final String localMsg1 = file.getProjectRelativePath().toString() 
									+ " not found on the server.";
								final String localMsg2 = "Unlock message: " + msg;
								window.getShell().getDisplay().syncExec(new Runnable() {
									public void run()				// the dialog window must be run from the parent
									{
										boolean confirm = false;	// thread in order for ui items to be painted
										confirm = MessageDialog.openQuestion(window.getShell(), 
											"Unlock issue", localMsg1 + "\n"
										    + localMsg2 + "\n"
											+ "Do you want to unlock the file locally ? ");
										if (confirm)
										{						// user wants to unlock locally
											CoreException ce = null;
											try
											{
												file.setPersistentProperty(SolroTor_Constants.STATUS_QUALIFIED_NAME, null);
												SolroTor_FileStorage.setReadOnly(file, true);
												file.refreshLocal(IResource.DEPTH_ZERO, null);
												SolroTor_Decorator.getDecorator().refresh(file);
											}
											catch (CoreException ce2)
											{
												ce = ce2;
											}
											if (ce != null)
											{
												cFailureMsgs += localMsg1 
													+ ". Local unlock failed, exception: "
													+ ce.getMessage() + "\n";
											}
											else
											{
												cSuccessMsgs += localMsg1 + ". Unlocked locally.\n";
											}									
										} // end process YES response
										else
										{
											cFailureMsgs += localMsg1 + "\n" + localMsg2 + "\n";
										}
										return;
									} // end run
								}); // end syncExec(runnable)
								monitor.worked(1);
							}
							else
							{
								Status stat = new Status(Status.ERROR, "WorkspaceSync::unlock", 
									0, "Team exception occurred: "
									+ te.getMessage(), te);
								SolroTor_UIPlugin.logStatus(stat);
								cFailureMsgs += "Exception caught processing " + file.getName() 
									+ ", exception: "
									+ te.getMessage() + "\n";
							}
						}
						catch (CoreException ce)
						{
							Status stat = new Status(Status.ERROR, "WorkspaceSync::unlock", 
								0, "Core exception occurred: "
								+ ce.getMessage(), ce);
							SolroTor_UIPlugin.logStatus(stat);
							cFailureMsgs += "Core exception caught processing " + file.getName() 
								+ ", exception: "
								+ ce.getMessage() + "\n";
						}
					}
					monitor.done();
				}
			});
		}
		catch (Throwable e)
		{
			Status stat = new Status(Status.ERROR, "WorkspaceSync::unlock", 
				0, "Exception occurred: " + e.getMessage(), e);
			SolroTor_UIPlugin.logStatus(stat);
			Throwable cause = e instanceof InvocationTargetException ? ((InvocationTargetException) e).getTargetException() : e;
			cFailureMsgs += "Exception caught unlocking files, exception: " + cause.getMessage() + "\n";
		}
	}

	private void compare()
	{
		handleSaveRequired(cSelectedFiles);

		// This holds the last file whose comparison showed no differences. The rerun below uses it
		// once the progress dialog has closed.
		cRestartFile = null;
		try
		{
			IRunnableContext context = null;
			context = new ProgressMonitorDialog(window.getShell());
			context.run(true, true, new IRunnableWithProgress() {
				public void run(IProgressMonitor monitor) throws InvocationTargetException
				{
					monitor.beginTask("Comparing files ... please standby ...", 
						cSelectedFiles.size());
					
					for (int i = 0; i < cSelectedFiles.size(); i++)
					{
						if (monitor.isCanceled())
						{
							break;
						}
						final IFile file = (IFile) cSelectedFiles.elementAt(i);
						monitor.subTask("Comparing " + file.getProjectRelativePath().toOSString() + " ... ");
						
						try
						{
							Vector res = SolroTor_FileRelated.createTempFile(server, file, null, 
								new SubProgressMonitor(monitor, 2));
							String name = (String) res.get(0);
							String label = "(Repository) - File: " + (String) res.get(1)
								+ "  Version: " + (String) res.get(3) 
								+ "  Path: " + (String) res.get(2);
							monitor.worked(3);
							monitor.subTask("Preparing input ..."); 
	
							SolroTor_CompareElementStream right = new SolroTor_CompareElementStream(file, name, label);
								
							file.refreshLocal(IResource.DEPTH_ZERO, null);
							final SolroTor_CompareEditorInput input = new SolroTor_CompareEditorInput(new ResourceNode(file), right, !file.isReadOnly());
	
							monitor.worked(5);
			
							window.getShell().getDisplay().syncExec(new Runnable() {
								public void run()
								{
									CompareUI.openCompareEditor(input);
									// A null result means no differences, so no editor stays open
									// to wait for. Otherwise, closing the editor asks whether to
									// rerun.
									if (input.getCompareResult() != null)	// handle close/cancel feature for the workspace sync
									{
										SolroTor_UIPlugin.getActivePage().addPartListener(new CompareEditorListener(file));
									}
								}
							});

							boolean hasDiffs = input.getCompareResult() != null;
							if (hasDiffs)
							{
								cSuccessMsgs += file.getProjectRelativePath() + ", launched comparison viewer.\n"; 
							}
							else								// restart the workspace synchronizer
							{
								cRestartFile = file; 
							}
						}
						catch (CoreException e)
						{
							Status stat = new Status(Status.ERROR, "WorkspaceSync::compare", 
								0, "Exception occurred: " + e.getMessage(), e);
							SolroTor_UIPlugin.logStatus(stat);
							cFailureMsgs += "Exception received when processing file " + file.getProjectRelativePath()
								+ ", exception: " + e.getMessage() + "\n";
						}
					}	
					monitor.done();
				}
			});
		}
		catch (Throwable e)
		{
			Status stat = new Status(Status.ERROR, "WorkspaceSync::compare", 
				0, "Exception occurred: " + e.getMessage(), e);
			SolroTor_UIPlugin.logStatus(stat);
		}

		// time to restart the workspace synchronizer
		
		if (cRestartFile != null)
		{
			// The rerun opens dialogs, so it is run on the UI thread after the progress dialog has
			// finished.
			window.getShell().getDisplay().syncExec(new Runnable() {
				public void run()
				{
					restartWorkSync(cRestartFile, null);
					return;
				} } );
		}
	}
	
	private class CompareEditorListener implements IPartListener
	{
		private IFile iFile;
		
		public CompareEditorListener(IFile file)
		{
			iFile = file;
		}
		
		public void partClosed(IWorkbenchPart part)
		{
			// here we can issue the workspace resync method, once this file's compare editor has closed.
			if (part instanceof IEditorPart && ((IEditorPart) part).getEditorInput() instanceof SolroTor_CompareEditorInput
				&& iFile.equals(((SolroTor_CompareEditorInput) ((IEditorPart) part).getEditorInput()).getFile()))
			{
				final IPartListener listener = this;
				window.getShell().getDisplay().asyncExec(new Runnable() {
					public void run()
					{
						restartWorkSync(iFile, listener);
					} } );
			}
		}
		public void partActivated(IWorkbenchPart part) {}
		public void partBroughtToTop(IWorkbenchPart part) {}
		public void partDeactivated(IWorkbenchPart part) {}
		public void partOpened(IWorkbenchPart part) {}
	}
	
	private void restartWorkSync(IFile iFile, IPartListener partList)
	{
		boolean restart = false;

		// ask if to restart the workspace sync
		
		try
		{
			// A listener call arrives as a part closes. Without an active page there is nowhere to
			// show the question, so nothing is asked.
			if (partList != null)
			{
				if (SolroTor_UIPlugin.getActivePage() == null)
				{
					return;
				}
			}
			restart = MessageDialog.openQuestion(window.getShell(), "Refresh Work-Sync ?", 
					"The comparison editor just closed was initiated from the workspace\nsynchronizer, do you want to refresh/re-run the synchronizer ?");
			if (partList != null)
			{
				// The listener is removed after the question, so each compare editor offers the
				// rerun only once.
				SolroTor_UIPlugin.getActivePage().removePartListener(partList);
			}
			if (restart)
			{
				scanAndPresent(FROM_FILE, null, null, iFile);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}	
	
	private boolean merge(final boolean forceLoad)
	{
		final Vector returnCodeHolder = new Vector();
		
		handleSaveRequired(cSelectedFiles);

		try
		{
			// Check to see if the checkout location has been set for the same
			// server, project, path and configuration.
			
			Vector values = SolroTor_CorePlugin.getServerManager().getServer(server).getServerVector();
			String proj = (String) values.get(SolroTor_Server.VEC_PROJECT_INDEX);
			String gen = (String) values.get(SolroTor_Server.VEC_GENERIC_INDEX);					
			boolean checkoutCommon = SpectrumSCM_AuthManager.getCheckoutPref(serverName, proj, gen );
			
			crView = (SolroTor_CRView) SolroTor_UIPlugin.getUIPlugin().getListener("CR_VIEW");
			Object crViewSelection = null;
	        if (crView != null)
	        {
	            crViewSelection = crView.getViewSite().getSelectionProvider().getSelection();
	        }
			
			SolroTor_CheckoutWizard wizard = new SolroTor_CheckoutWizard(server, checkoutCommon, true, (ISelection) crViewSelection);
			if (forceLoad)
			{
				wizard.setForceLoad(true);
			}
			else
			{
				wizard.enableOpenFile();
			}
						
			WizardDialog dialog = new WizardDialog(SolroTor_UIPlugin.getActiveShell(), wizard);
			dialog.setPageSize(250, 300);
			dialog.open();
			
			// Read before the null check, so a cancelled wizard returns false without starting any
			// merge.
			SolroTor_CR cr = wizard.getCR();
			boolean forceLoadFlag = wizard.getForceLoadFlag();
			int prefFlag = wizard.getPrefFlag();
			
			if (cr == null)
			{
				return false;						// user cancelled out
			}
	
			IRunnableContext context = null;
			context = new ProgressMonitorDialog(window.getShell());
			context.run(true, true, new IRunnableWithProgress() {
				public void run(IProgressMonitor monitor) throws InvocationTargetException
				{
					monitor.beginTask("Merging files ... please standby", 
						cSelectedFiles.size());
					for (int i = 0; i < cSelectedFiles.size(); i++)
					{
						final IFile ifi = (IFile) cSelectedFiles.elementAt(i);
						
						if (monitor.isCanceled())
						{
							cFailureMsgs += "Operation cancelled on file: " + ifi.getProjectRelativePath() + "\n";
							break;
						}
						try
						{
							monitor.subTask("Extracting file information for " + ifi.getProjectRelativePath()
								+ " ... ");
							monitor.worked(1);
										// get the name of the temp file, the prefFlag determines the action
										// to be taken on the file and is used solely during cancellation processing
							final String name = SolroTor_FileRelated.checkoutToTempFile(server, ifi, cr.getName(), prefFlag, false,
								new SubProgressMonitor(monitor, 2));
							// Without force load, the temp checkout is shown as an editable right
							// side. The file is tagged checked out before the editor opens, so the
							// merge result belongs to a checked-out file.
							if (!forceLoadFlag)
							{
								final IFile file = ifi;
								String label = "(Repository) - File: " + ifi.getName() 
								+ " " + SolroTor_Constants.CHECKED_OUT_TEXT;
	
								SolroTor_CompareElementFile right = new SolroTor_CompareElementFile(ifi, name, label);
								right.setEditable(true);			// allow the user to edit this file
	
								final SolroTor_CompareEditorInput input = new SolroTor_CompareEditorInput(new ResourceNode(ifi), right,
								 !ifi.isReadOnly());
	
								final SolroTor_PartListener spl = new SolroTor_PartListener(input, window.getShell(), 
									wbenchpart, selection);						// define a partlistener
								ifi.setPersistentProperty(SolroTor_Constants.STATUS_QUALIFIED_NAME, 			// set the file status checkout tag
										SolroTor_Constants.CHECKED_OUT_TAG);
								SolroTor_Decorator.getDecorator().refresh(ifi);			// tag the file graphically as checked out
								ifi.refreshLocal(IResource.DEPTH_ZERO, null);				// refresh locally
	
								window.getShell().getDisplay().syncExec(new Runnable() {
									public void run()
									{																						// invoke the compare dialog
										window.getActivePage().addPartListener(spl);								// add the listener to the window
										CompareUI.openCompareEditor(input);
										// Without differences no editor opened, so no listener is needed.
										if (input.getCompareResult() == null)
										{
											window.getActivePage().removePartListener(spl);
											return;
										}
										SolroTor_UIPlugin.getActivePage().addPartListener(new CompareEditorListener(file));
										return;
									} } );
									
								boolean hasDiffs = input.getCompareResult() != null;
								// No differences means no merge is needed. The checkout is undone
								// on the server and the local tag is cleared.
								if (!hasDiffs)
								{
									SolroTor_FileRelated.unlockFile(server, ifi, new SubProgressMonitor(monitor, 1));
									ifi.setPersistentProperty(SolroTor_Constants.STATUS_QUALIFIED_NAME, null);
									SolroTor_Decorator.getDecorator().refresh(ifi);
									cOtherMsgs += ifi.getProjectRelativePath().toString() + ", no differences detected, no merge window initiated.\n"; 
									returnCodeHolder.add(Boolean.FALSE);
								}
								else
								{
									cSuccessMsgs += ifi.getProjectRelativePath().toString() + ", merge window successfully initiated.\n";
									returnCodeHolder.add(Boolean.TRUE);
								}
							}					// end non-forceLoad processing
							else
							{
								// Force load checks the temp checkout straight in without a
								// compare, then deletes the temp file.
								try
								{
									SolroTor_FileRelated.checkinFile(server, ifi, false, new SubProgressMonitor(monitor, 2));
									cSuccessMsgs += ifi.getProjectRelativePath().toString() + " Checkin successful.\n";
								}
								catch (TeamException te)
								{
									cFailureMsgs += ifi.getProjectRelativePath().toString() + " Checkin failed\n"
										+ "Exception: " + te.getMessage() + "\n";
									Status stat = new Status(Status.ERROR, "WorkspaceSync::forceLoad",
										0, "Exception: " + te.getMessage(), te);
									SolroTor_UIPlugin.logStatus(stat);
								}
								SolroTor_FileRelated.deleteTempFile(name);
								returnCodeHolder.add(Boolean.FALSE);
							}
						}
						catch (Throwable e)
						{
							Status errorStat =  new Status(Status.ERROR, "WorkspaceSync::merge", 
								0, "Exception occurred in merge of " 
								+ ifi.getProjectRelativePath() + ", exception: " + e.getMessage(), e);
				
							SolroTor_UIPlugin.logStatus(errorStat);
							cFailureMsgs += "Exception caught in merge of " + ifi.getProjectRelativePath()
								+ "\n" + e.getMessage() + "\n";
						}
					}	
					monitor.done();
				}	// end run
			});		// end runnable
		}
		catch (Throwable e)
		{
			Status stat = new Status(Status.ERROR, "WorkspaceSync::merge(" + forceLoad + ")", 
				0, "Exception occurred: " + e.getMessage(), e);
			SolroTor_UIPlugin.logStatus(stat);
		}
		
		// A merge window left open by any of the files stops the rescan.
		return returnCodeHolder.contains(Boolean.TRUE);
	}
	
	private void delete()
	{
		try
		{
			SolroTor_ServerManager serverMgr = SolroTor_CorePlugin.getServerManager();
			Vector values = serverMgr.getServer(server).getServerVector();
						
			boolean deletePermission = SpectrumSCM_PermsWrapper.checkDeletePerms(values);
			if (deletePermission == false)
			{
				MessageDialog.openInformation(window.getShell(), "Permissions not Valid!",
						"You currently do not have permissions to delete resources from the repository.");
				return;
			}
			
			final ISelection crViewSelection;
			ISelection temp = null;
            SolroTor_CRView crView = (SolroTor_CRView) SolroTor_UIPlugin.getUIPlugin().getListener("CR_VIEW");
            if (crView != null)
            {
                temp = crView.getViewSite().getSelectionProvider().getSelection();
            }	
			crViewSelection = temp;

			String proj = (String) values.get(SolroTor_Server.VEC_PROJECT_INDEX);
			String gen = (String) values.get(SolroTor_Server.VEC_GENERIC_INDEX);
			// This local name shadows the field. The preference key here comes from buildShortName
			// instead of the field's user@host:port string.
			String serverName = SolroTor_ServerManager.buildShortName(values);
			boolean common = SpectrumSCM_AuthManager.getCheckoutPref(serverName, proj, gen);
			SolroTor_DeleteDialog deleteDiag = null;
			deleteDiag = new SolroTor_DeleteDialog(window.getShell(), server, common, crViewSelection);
	
			int returnCode = deleteDiag.open();
			
			if (returnCode != 0)
			{
				// user clicked cancel or an error occurred here
				return;
			}
			
			final SolroTor_CR selectedCR = deleteDiag.getCR();
			if (selectedCR == null)
			{
				return;	
			}
			
			IRunnableContext context = null;
			context = new ProgressMonitorDialog(window.getShell());
			context.run(true, true, new IRunnableWithProgress() {
				public void run(IProgressMonitor monitor) throws InvocationTargetException
				{
					monitor.beginTask("Deleting files ... please standby ...", cSelectedFiles.size());
						
					String lrd = cProject.getLocation().toOSString();
					String relpath = SolroTor_ServerManager.getRepositoryPath(lrd, cProject);
					
					for (int i = 0; i < cSelectedFiles.size(); i++)
					{
						String fullfile = null;
						File f;
						Object obj = cSelectedFiles.get(i);
						
						if (obj instanceof String)
						{
							fullfile = (String) obj;
						}
						else
						{
							IFile ifi = (IFile) obj;	// cast to an IFile
							fullfile = ifi.getProjectRelativePath().toString();
						}
							
						// With no repository prefix (the repository root) the project-relative path
						// is used as is. The parent then gives the repository directory ("." for a
						// top-level file) and the name gives the file.
						if (relpath == null || relpath.length() == 0 || relpath.equals("."))
						{
							f = new File(fullfile);
						}
						else
						{
							f = new File(relpath + File.separator + fullfile);
						} 
						
						if (monitor.isCanceled())
						{
							cFailureMsgs += "Operation cancelled on file: " + f.toString() + "\n";
							break;
						}
						
						monitor.subTask("Deleting " + f.toString() + " ... ");				// update label
						try 
						{
							// 1 is the default preference flag and 2 is used when the common
							// checkout preference is set for this project and configuration.
							int prefFlag = 1;
							if (common)
							{
								prefFlag = 2;
							}
							
							// Now that we have the file selected and the CR to delete it with, we can
							// do the actual operation.	
							SpectrumSCM_FileWrapper.deleteFile(values, f.getParent() == null ? "." : f.getParent(), f.getName(), selectedCR.getName(), prefFlag);
							cSuccessMsgs += f.toString() + " successfully deleted from the repository." + "\n";
							monitor.worked(1);
						}
						catch (Exception e)
						{
							Status errorStat =  new Status(Status.ERROR, "WorkspaceSync::delete", 
							0, "Error deleting file " + f.toString()
							+ ", exception: " + e.getMessage(), e);
							SolroTor_UIPlugin.logStatus(errorStat);
							cFailureMsgs += "Error deleting file " + f.toString()
							+ ", exception: " + e.getMessage() + "\n";
						}
					}
					monitor.done();
				}
			});
		}
		catch (Exception e)
		{
			Status stat = new Status(Status.ERROR, "WorkspaceSync::delete", 
				0, "Exception occurred: " + e.getMessage(), e);
			SolroTor_UIPlugin.logStatus(stat);
		}
	}
	
	private void rename()
	{
		try
		{
			SolroTor_ServerManager serverMgr = SolroTor_CorePlugin.getServerManager();
			Vector values = serverMgr.getServer(server).getServerVector();
						
			boolean renamePerms = SpectrumSCM_PermsWrapper.checkMoveRenamePerms(values);
			if (renamePerms == false)
			{
				MessageDialog.openInformation(window.getShell(), "Permissions not Valid!",
						"You currently do not have permissions to move and/or rename resources from the repository.");
				return;
			}
			
			ISelection crViewSelection = null;
            SolroTor_CRView crView = (SolroTor_CRView) SolroTor_UIPlugin.getUIPlugin().getListener("CR_VIEW");
            if (crView != null)
            {
                crViewSelection = crView.getViewSite().getSelectionProvider().getSelection();
            }	
			
			// A rename pairs one local target with one repository source, so exactly one selected
			// file is required.
			if (cSelectedFiles.size() != 1)
			{
				ErrorDialog.openError(window.getShell(), "Can only rename one file", 
					"You can only rename/move one file at a time, so that the correct" +
					"\nconnection between the repository and the workspace can be assured.",
					new Status(Status.ERROR, "com.solrotor.eclipse.ui", 
					-6, "Can only rename one file", null));
				return;
			}
			final IFile renameTargetFile = (IFile) cSelectedFiles.elementAt(0);
			final String targetFileStr = renameTargetFile.getProjectRelativePath().toOSString();

			if (cRenameFiles == null || cRenameFiles.size() == 0)
			{
				ErrorDialog.openError(window.getShell(), "No files found to rename from",
				    "No files were found in the repository which do not already match" 
					+ "\nto existing files in the Eclipse workspace. Using the workspace" 
					+ "\nsynchronizer, such a file would show up as an \"extract\" entry", 
					new Status(Status.ERROR, "com.solrotor.eclipse.ui", 
					-6, "No valid file found", null));
				return;
			}
			
			SolroTor_MoveDialog moveDiag = null;
			moveDiag = new SolroTor_MoveDialog(window.getShell(), server, crViewSelection, cRenameFiles, targetFileStr);
	
			int returnCode = moveDiag.open();
			
			if (returnCode != 0)
			{
				// user clicked cancel or an error occurred here
				return;
			}
			
			final SolroTor_CR selectedCR = moveDiag.getCR();
			final String selectedFile = moveDiag.getRenameFile();
			if (selectedCR == null)
			{
				return;	
			}
			
			IPath temp = renameTargetFile.getLocation();
			String relpath = SolroTor_ServerManager.getRepositoryPath(temp.toOSString(), cProject);
			
			// Removing the project-relative target path from its repository path leaves the
			// repository root prefix. For example, "proj/src/A.java" minus "src/A.java" gives
			// "proj/". This relies on the repository path ending with the target path.
			relpath = relpath.substring(0, relpath.length() - targetFileStr.length());
			final String relativeRoot = relpath;
			IRunnableContext context = null;
			context = new ProgressMonitorDialog(window.getShell());
			context.run(true, true, new IRunnableWithProgress() {
				public void run(IProgressMonitor monitor) throws InvocationTargetException
				{
					monitor.beginTask("Moving file ... please standby ...", cSelectedFiles.size());
					try
					{
						// selectedFile is a repository-relative entry chosen from the incoming
						// list. It is resolved against the same root as the local target so that
						// both sides of the move use repository paths.
						File sourceFile = new File(relativeRoot + selectedFile);
						File targetFile = new File(relativeRoot + targetFileStr);
						// A top-level file at the repository root has no parent: "." stands for the root.
						SpectrumSCM_FileWrapper.moveFile(values, sourceFile.getParent() == null ? "." : sourceFile.getParent(),
							targetFile.getParent() == null ? "." : targetFile.getParent(), sourceFile.getName(), targetFile.getName(), selectedCR.getName());
						cSuccessMsgs += selectedFile + " successfully moved and/or renamed in the repository."
							+ "\n";
						monitor.worked(1);
					}
					catch (Exception e)
					{
						final String errorMsg = "Error moving/renaming file " + selectedFile + ".\n"
								+ "Exception: " + ParseThrowable.tidyExceptionMessage(e.getMessage());
						
						Status errorStat =  new Status(Status.ERROR, "WorkspaceSync::delete", 
							0, errorMsg, e);
						SolroTor_UIPlugin.logStatus(errorStat);
						cFailureMsgs += errorMsg + "\n";
					}
					monitor.done();
				}
			});
		}
		catch (Exception e)
		{
			Status stat = new Status(Status.ERROR, "WorkspaceSync::rename", 
				0, "Exception occurred: " + e.getMessage(), e);
			SolroTor_UIPlugin.logStatus(stat);
		}
	}
			
    /**
     * Sets the exclude property on the project.  The dialog will appear using the cSelectedFiles
     * information, which is the same information used to display the Workspace Sync dialog.
     * The patterns are interpreted as Java regular expressions.
     * <ol><li><b>Include Criteria</b> -- When set, only matching files are processed.</li> 
     *     <li><b>Exclude Criteria</b> -- Matching files and folders are ignored.</li> 
     * </ol>Operations are performed against the settings of the current project only.
     * @return Returns true if changes were saved by the user, false otherwise.
     */
	
	public boolean setExcludeProperty()
	{
		String message = "Project: " + cProject.getName();
		return setExcludeProperty(message);
	}
	
    /**
     * Sets the exclude property on the project.  The dialog will appear using the cSelectedFiles
     * information, which is the same information used to display the Workspace Sync dialog.
     * The patterns are interpreted as Java regular expressions.
     * <ol><li><b>Include Criteria</b> -- When set, only matching files are processed.</li> 
     *     <li><b>Exclude Criteria</b> -- Matching files and folders are ignored.</li> 
     * </ol>Operations are performed against the settings of the current project only.
     * @param message Header information to be displayed in the dialog.
     * @return Returns true if changes were saved by the user, false otherwise.
     */

	public boolean setExcludeProperty(String message)
	{
		// INCOMING_NEW entries are already path strings. IFile entries are converted to the same
		// project-relative form.
		Vector tmpFiles = new Vector();
		if (cSelectedFiles != null)
		{
			Iterator selFilesIter = cSelectedFiles.iterator();
			while (selFilesIter.hasNext())
			{
				Object selection = selFilesIter.next();
				if (selection instanceof IFile)
				{
					IPath path = ((IFile) selection).getFullPath();
					// Drops the project segment so the dialog lists project-relative paths,
					// matching how the filters are applied.
					path = path.removeFirstSegments(1);


					String file = path.toOSString();			// grab the file name
					tmpFiles.add(file);
				}
				else 
				{
					String file = (String) selection;
					tmpFiles.add(file);
				}
			}
		}

		SolroTor_ExcludeDialog exclude = new SolroTor_ExcludeDialog(
			SolroTor_UIPlugin.getActiveShell(), cProject, tmpFiles, message);
		int option = exclude.open();
		
		if (option == 0)
		{												// loop through the selections
			String outString = exclude.getExcludeData();
			String inString = exclude.getIncludeData();
			try
			{
				cProject.setPersistentProperty(SolroTor_Constants.EXCLUDE_FILES_QUALIFIED_NAME, outString);
				cProject.setPersistentProperty(SolroTor_Constants.INCLUDE_FILES_QUALIFIED_NAME, inString);
			}
			catch (Exception e)
			{
				// Nothing was saved: the old filters stay and no rescan runs.
				MessageDialog.openError(SolroTor_UIPlugin.getActiveShell(), "Unable to save the filters", e.getMessage());
				return false;
			}
			
			// fully refresh the display with the new information even with include filters,
			// cFrom_flag controls the full scope of the rescan
			
			scanAndPresent(cFrom_flag, cFolders, cSelectedFolder, cSelectedFile);
			return true;
		}
		return false;
	}

	
	/**
	 * Method returns true if the resource should be ignored, false if it should be 
	 * processed by the synchronizer.
	 * <BR>
	 * @param resource IResource to be checked against exclusion criteria.
	 * @return Returns true if resource is to be ignored, false otherwise.
	 */
	
	public boolean isFiltered(IResource resource)
	{
		IPath path = resource.getFullPath();
		// The first segment of the full path is the project name. Removing it makes the patterns
		// project-relative, for example "/P/src/A.java" becomes "src/A.java".
		path = path.removeFirstSegments(1);
		
		if (resource instanceof IFile)
		{
			return isFileFiltered(path.toPortableString());
		}
		else
		{
			return isFolderFiltered(path.toPortableString());
		}
	}

	/**
	 * Method returns true if the file should be ignored, false if it should be 
	 * processed by the synchronizer.
	 * <BR>
	 * @param resource String file path to be checked against exclusion criteria.
	 * @return Returns true if resource is to be ignored, false otherwise.
	 */
	
	public boolean isFileFiltered(String resource)
	{
		boolean filtered = false;
		
		try
		{
			String outString = cProject.getPersistentProperty(SolroTor_Constants.EXCLUDE_FILES_QUALIFIED_NAME);
			String inString = cProject.getPersistentProperty(SolroTor_Constants.INCLUDE_FILES_QUALIFIED_NAME);
			Vector inData = SolroTor_ExcludeDialog.parseListData(inString);
			// A non-empty include list takes precedence. Then only files that match it pass, and
			// the exclude list is not consulted at all.
			if (inData != null && inData.size() > 0)
			{
				boolean included = matchElement(inData, resource);
				if (included)
				{
					return false;
				}
				return true;
			}
			
			Vector outData = SolroTor_ExcludeDialog.parseListData(outString);
			if (outData == null || outData.size() < 1)
			{
				return false;
			}
			// apply the exclusion patterns
			filtered = matchElement(outData, resource);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return filtered;
	}

	/**
	 * Method returns true if the folder should be ignored, false if it should be 
	 * processed by the synchronizer.  Only the exclude criteria are applied here,
	 * the include criteria are ignored.
	 * <BR>
	 * @param resource String folder path to be checked against exclusion criteria.
	 * @return Returns true if resource is to be ignored, false otherwise.
	 */
	
	public boolean isFolderFiltered(String resource)
	{
		boolean filtered = false;
		
		try
		{
			String outString = cProject.getPersistentProperty(SolroTor_Constants.EXCLUDE_FILES_QUALIFIED_NAME);
			Vector outData = SolroTor_ExcludeDialog.parseListData(outString);
			if (outData == null || outData.size() < 1)
			{
				return false;
			}
			// apply the exclusion patterns
			filtered = matchElement(outData, resource);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return filtered;
	}

	
	/**
	 * Patterns are Java regular expressions matched against the whole path. Both pattern and path
	 * use '/' separators. A leading "/" or "./" is removed from the path first.
	 */
	private boolean matchElement(Vector data, String element) throws PatternSyntaxException 
	{
		if (data == null || data.size() == 0)
		{
			return false;
		}

		boolean matchFound = false;
		Iterator dataIter = data.iterator();	
		
		while (dataIter.hasNext() && !matchFound)
		{									// iterate through the patterns, being smart enough to exit quick
			String dataPattern = (String) dataIter.next();
			dataPattern = dataPattern.replace('\\', '/');
			element = element.replace('\\', '/');

			if (element.startsWith("/"))
			{
				element = element.substring(1);
			}
			if (element.startsWith("./"))
			{
				element = element.substring(2);
			}
			// A leading "*" is turned into ".*" so glob-like entries still compile. For example
			// "*.class" becomes ".*.class", which matches "bin/A.class".
			if (dataPattern.startsWith("*"))
			{
				dataPattern = "." + dataPattern;
			}
			
			// A pattern that does not compile counts as no match instead of aborting the scan.
			try
			{
				matchFound = Pattern.matches(dataPattern, element); // perform comparison
			}
			catch (PatternSyntaxException e)
			{
				matchFound = false;
			}
		} // end while
		
		return matchFound;
	}
}
