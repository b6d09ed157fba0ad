package com.solrotor.eclipse.ui.misc;

import com.solrotor.eclipse.core.SolroTor_CorePlugin;
import com.solrotor.eclipse.core.SolroTor_ServerManager;
import com.solrotor.eclipse.core.containers.SolroTor_Server;
import com.solrotor.eclipse.core.teamclient.SolroTor_FileRelated;
import com.solrotor.eclipse.ui.SolroTor_Constants;
import com.solrotor.eclipse.ui.SolroTor_UIPlugin;
import com.solrotor.eclipse.ui.actions.SolroTor_CheckinConcurrentAction;
import com.solrotor.eclipse.ui.actions.SolroTor_RecommonGenericAction;
import com.solrotor.eclipse.ui.actions.SolroTor_UnlockAction;

import java.util.Vector;

import org.eclipse.compare.CompareUI;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.team.core.TeamException;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IPartListener;
import org.eclipse.ui.IWorkbenchPart;

/**
 * This class gets notified when an editor is closed.  It checksin the one file that was selected for compare
 * and if it was out for edit, the user is prompted if they want to checkin that version.
 */
public class SolroTor_PartListener implements IPartListener {
	/**
	 * The only editor input this listener acts on; closing an editor with any other input is
	 * ignored.
	 */
	private IEditorInput cInput = null;
	private Shell cShell = null;
	private IWorkbenchPart cWbenchPart = null;
	private IStructuredSelection cSelection = null;
	private String cRecommonGeneric = null;
	
	public SolroTor_PartListener(IEditorInput input, Shell shell, IWorkbenchPart part, IStructuredSelection selection) {
		cInput = input;
		cShell = shell;
		cWbenchPart = part;
		cSelection = selection;
	}
	
	/**
	 * When set, closing the compare editor completes a recommon into this generic instead of
	 * offering checkin or unlock for each side.
	 */
	public void setRecommonOp(String recommonGeneric) {
		cRecommonGeneric = recommonGeneric;
	}
	
	public void partOpened(IWorkbenchPart part) {
	}
	
	public void partClosed(IWorkbenchPart part) {
		if ((part != null) && (part instanceof IEditorPart)) {
			IEditorInput input = ((IEditorPart) part).getEditorInput();
			
			// Compared by reference, so only the exact input given to the constructor triggers the
			// actions below, and the cast assumes that instance is a
			// SolroTor_CompareEditorInput.
			if ((input != null) && (input == cInput)) {
				// This is a compare input
				final SolroTor_CompareEditorInput cei = (SolroTor_CompareEditorInput) input;
				
				if (cRecommonGeneric != null) {
					// Executed a recommon operation
					try {
						// Runs the compare again before getCompareResult is read; if it throws,
						// nothing is checked in or unlocked, the user is told, and the listener
						// stays registered.
						cei.run(new NullProgressMonitor());
					} catch (Exception ex) {
						MessageDialog.openError(cShell, "Unable to compare recommon files", ex.getMessage());
						return;
					}
					
					boolean checkInOp = true;
					
					if (cei.getCompareResult() != null) {
						// File still has differences
						String[] options = new String[3];
						options[0] = "Use Left-hand file";
						options[1] = "Resolve differences";
						options[2] = "Unlock";

						MessageDialog warn = new MessageDialog(cShell, 
								"Recommon Files are still different", 
								null, 
								"Recommon files are still different, do you want to resolve these differences ?\nIf not, the left-hand file will be used as the recommoned file. Unlock will\nabort the recommon operation altogether and unlock the files from their edits.", 
								MessageDialog.WARNING, 
								options, 
								1);
						
						// 0 checks in the left-hand file and 2 unlocks. Any other value, including
						// a dismissed dialog, reopens the same input, so the next close repeats
						// this prompt.
						int choice = warn.open();
						
						if (choice == 0) {
							checkInOp = true;
						} else if (choice == 2) {
							checkInOp = false;
						} else {
							// Show compare editor again, once the closing one is gone, and return
							cShell.getDisplay().asyncExec(new Runnable() {
								public void run() {
									CompareUI.openCompareEditor(cei);
								}
							});
							
							return;
						}
					}
					
					// Completed a recommon operation, check this file in or unlock it
					boolean opCancelled = checkInOrUnlockRecommonOp(cei, checkInOp);
					
					// True means the user cancelled or the server was unknown; reopening on the
					// same input lets a later close try again.
					if (opCancelled == true) {
						// Show compare editor again, once the closing one is gone
						cShell.getDisplay().asyncExec(new Runnable() {
							public void run() {
								CompareUI.openCompareEditor(cei);
							}
						});
					}
					
				} else {
					// Let the user checkin or unlock the file depending on which was clicked...
				    IFile ifi = null;
				    boolean outForEdit = false;
				    
				    // Pass 0 handles the left side and pass 1 the right, each with its own prompt.
				    // Removing the listener after the first prompt does not stop the loop, so both
				    // checked-out sides are still asked about.
				    for (int i=0; i < 2; i++) {
					    String side = null;
					    outForEdit = false;
					    
					    // get the current file that we are trying to perform actions on
					    try {
						    // If getFile or the checkout query throws, outForEdit stays false and
						    // this side is skipped.
						    ifi = cei.getFile();
	
						    if (i == 0) {
							    side = "left";
							    outForEdit = cei.isLeftCheckedOut();
						    } else {
							    side = "right";
							    outForEdit = cei.isRightCheckedOut();
						    }
					    }
					    catch ( Exception excp ) {
					    	ifi = null;
					    }
					    
					    // The fallback cast requires the first selected element to be an IFile.
					    IFile file =  (ifi != null) ? ifi : (IFile) cSelection.getFirstElement() ;
					    
					    // if the file in question is checked out for edit, prompt the user for an action
					    if ( outForEdit ) {
						    int index = 2;
						    String[] options = new String[3];
						    options[0] = "Checkin";
						    options[1] = "Unlock";
						    options[2] = "Cancel";
						    MessageDialog dialog = new MessageDialog(cShell, "Checkin/Unlock", null,
						    		"File " + file.getName() + " is checked out for edit.\n" + 
						    		"Do you want to checkin or unlock the file ?", 
						    		MessageDialog.QUESTION, options, 0);
						    
						    // Checkin is the default button; Cancel or closing the dialog does
						    // neither, but still deletes the right temp file and removes the
						    // listener.
						    index = dialog.open();
						    
						    if (index == 0) {
						    	// Do a checkin
						    	SolroTor_CheckinConcurrentAction checkin = new SolroTor_CheckinConcurrentAction();

						    	// Only the right side's edits live in the compare editor, so they
						    	// are written into the workspace file before checkin; the left
						    	// side is checked in as it stands.
						    	if (side.equals("right")) {
						    		// Get the latest edits
						    		try {
						    			// The file is made writable first so setContents can write
						    			// to it.
						    			if (file.isReadOnly()) {
						    				SolroTor_FileStorage.setReadOnly(file, false);
						    			}
						    			
						    			// Get the latest compare changes from the compare editor
						    			file.setContents(cei.getRightStream(), true, true, 
						    							null);
						    		} catch (Exception e) {
						    			Status errorStat = new Status(IStatus.ERROR, 
														  "PartListener::partClosed", 
														  0, 
														  "Unable to open stream to right file, exception: " + e.getMessage(), 
														  e);
							SolroTor_UIPlugin.logStatus(errorStat);
							
							// On failure this side is skipped entirely: no checkin, the temp file
							// is kept and the listener is not removed here.
							continue;
							    	
						    		}
						    	}
						    	
						    	checkin.setFile(file);
						    	checkin.setActivePart(null, cWbenchPart);
						    	checkin.selectionChanged(null, cSelection);
						    	checkin.run(null);
						    } else if (index == 1) {
						    	// Unlock the file...
						    	SolroTor_UnlockAction unlock = new SolroTor_UnlockAction();
						    	unlock.setFile(file);
						    	unlock.setActivePart(null, cWbenchPart);
						    	unlock.selectionChanged(null, cSelection);
						    	unlock.run(null);
						    }
						    
						    if (side.equals("right")){
						    	cei.deleteTempFile();
						    }
	
						    // we only want this to happen once, so remove ourselves immediately
						    SolroTor_UIPlugin.getActivePage().removePartListener(this);
					    }
				    }
				    // The editor is closed for good, also when neither side was checked out.
				    SolroTor_UIPlugin.getActivePage().removePartListener(this);
				}
			}
		}
	}
	
	/**
	 * Returns true when the caller should reopen the compare editor, and false once a checkin or
	 * unlock was attempted, even if it failed and was only logged. With checkInOp false there is
	 * no prompt and the file is unlocked.
	 */
	private boolean checkInOrUnlockRecommonOp(SolroTor_CompareEditorInput compareEditor, boolean checkInOp) {
		int index = 2;
		String[] options = new String[3];
		options[0] = "Checkin";
		options[1] = "Unlock";
		options[2] = "Cancel";
		final IFile file = compareEditor.getFile();
		
		if (checkInOp == true) {
			MessageDialog dialog = new MessageDialog(cShell, "Recommon edit Checkin/Unlock", null,
		    		"File " + file.getName() + " was checked out for the recommon operation.\n" + 
		    		"Do you want to checkin or unlock/disgard this edit ?", 
		    		MessageDialog.QUESTION, options, 0);
			
			index = dialog.open();
			
			if ((index != 0) && (index != 1)) {
				// User cancelled...
				return true;
			}
		} else {
			// To get to this point, the user chose to unlock from the last dialog
			index = 1;
		}
		
		try {
			// Determine the server this file comes from
			String serverStr = file.getProject().getPersistentProperty(SolroTor_Constants.SERVER_QUALIFIED_NAME);

			// Determine the server...
			if (SolroTor_CorePlugin.getServerManager().checkName(serverStr) == false) {
				// Unable to retrieve the server
				ErrorDialog.openError(cShell,
						   			  "Unable to retrieve server information for file", 
						   			  null,
						   			  new Status(IStatus.ERROR, 
		   			  					 "com.solrotor.eclipse.ui", 
		   			  					 -6, 
		   			  					 "Server (" + serverStr + ") does not exist", 
		   			  					 null));						
				return true;
			} else {
				final Vector serverVec = SolroTor_CorePlugin.getServerManager().getServer(serverStr).getServerVector();
					
				if (index == 1) {
					// Unlock this file by unlocking the temp file first
					SolroTor_CompareElementFile rightFile = compareEditor.getRightFile();
					
					// Without a right file only the working file is unlocked.
					if (rightFile != null) {
						// The repository folder path the temp file was checked out with (local root + folder)
						String filePath = SolroTor_ServerManager.getRepositoryPath(file.getParent().getLocation().toOSString(), file.getProject());
						// The clone keeps the server's own vector unchanged; only the copy has its
						// generic slot set to the recommon generic for the temp file unlock.
						final Vector otherGenericVec = (Vector) serverVec.clone();
						otherGenericVec.setElementAt(cRecommonGeneric, SolroTor_Server.VEC_GENERIC_INDEX);			// Set the generic to other generic here
						
						SolroTor_FileRelated.unlockTempFile(otherGenericVec, filePath, file.getName(), new NullProgressMonitor());
					}
					
					// Unlock the working file
					SolroTor_UnlockAction unlock = new SolroTor_UnlockAction();
			    	unlock.setFile(file);
			    	unlock.setActivePart(null, cWbenchPart);
			    	unlock.selectionChanged(null, cSelection);
			    	unlock.run(null);
				} else {
					// Do a checkin
					SolroTor_RecommonGenericAction recommon = new SolroTor_RecommonGenericAction();
					recommon.setFile(file);
					recommon.setActivePart(null, cWbenchPart);
			    	recommon.selectionChanged(null, cSelection);
					// A checkin here completes the recommon into cRecommonGeneric.
					recommon.complete(cRecommonGeneric);
				}
			}
		} catch (TeamException e) {
			Status errorStat = new Status(IStatus.ERROR, 
					  "PartListener::partClosed", 
					  0, 
					  "Unable to check-in/unlock recommon operation, exception: " + e.getMessage(), 
					  e);
			SolroTor_UIPlugin.logStatus(errorStat);
		} catch (CoreException e) {
			Status errorStat = new Status(IStatus.ERROR, 
					  "PartListener::partClosed", 
					  0, 
					  "Unable to check-in/unlock recommon operation, exception: " + e.getMessage(), 
					  e);
SolroTor_UIPlugin.logStatus(errorStat);
		}
		
	    // we only want this to happen once, so remove ourselves immediately
		try {
			// Errors while removing are ignored so the method still returns false.
			SolroTor_UIPlugin.getActivePage().removePartListener(this);
		} catch (Exception ex) {
			// Error, ignore
		}
		
		return false;
	}

	public void partActivated(IWorkbenchPart part) {
	}
	
	public void partDeactivated(IWorkbenchPart part) {
	}

	public void partBroughtToTop(IWorkbenchPart part) {
	}
}
