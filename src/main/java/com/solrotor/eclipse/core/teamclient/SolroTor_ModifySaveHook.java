package com.solrotor.eclipse.core.teamclient;

import com.solrotor.eclipse.core.SolroTor_CorePlugin;
import com.solrotor.eclipse.ui.actions.SolroTor_CheckoutAction;
import com.solrotor.eclipse.ui.misc.SolroTor_FileStorage;

import java.util.Vector;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFileModificationValidator;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.QualifiedName;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

/**
 * This class indicates the Spectrum SCM default behavior for validating edit and
 * save of a resource.
 * Default  Behavior : Edit - Allows The the User to do a "Check Out" or "Edit  Locally".<br> 
 * <LI> Using "Check Out" will request the file to be checked out from the server and will
 *      allow the file changes to be done.
 * <LI> Using "Edit Locally" will just make the file editable.
 * <LI> The Save is only allowed when the file is not read-only.
 * 
*/ 
public class SolroTor_ModifySaveHook implements IFileModificationValidator {

	/**
	 * 
	 * validateEdit requires a SWT to display the UI, it also requires that
	 * user inputs, and other actions performed in the UI is synchronous
	 * to the calling call.
	 * 
	 * <P>IMPORTANT: If there is a UI element in this method, make sure 
	 * that function is being invoked synchronously with the UIThread, otherwise
	 * deadlocks can result.
	 * 
	 */
	public IStatus validateEdit(final IFile[] files, Object context) {
        
        // findDisplay returns null when the calling thread is not a UI thread. The dialogs are
        // then run on the workbench display through syncExec, which blocks this thread until the
        // user has answered.
        Display display = Display.findDisplay( Thread.currentThread() );
        
        if( display == null )
        {
            display = PlatformUI.getWorkbench().getDisplay();

            final IFile[] recurseFiles = files;
            final Shell recurseShell = ( Shell )context;

           // A one-element array carries the result out of the Runnable, because the anonymous
           // class can only use final locals.
           final IStatus[] recurseResult = new IStatus[1];
           
            display.syncExec(new Runnable( ) {
                public void run() {
                    // A call from outside the UI thread is handled as a refactoring: one combined
                    // prompt for all files instead of one per file.
                    recurseResult[0] = validateEditInternal( recurseFiles, recurseShell, true);
                }
                
            }
            );
            
            return recurseResult[0];
        }
        
        return validateEditInternal( files, ( Shell )context, false);

	}
	/**
	 * Asks the user whether the given files should be checked out or edited
	 * locally. When invoked for a refactoring, checked-out files abort the
	 * operation and the remaining files are handled together.
	 * 
	 * @param files the files to be edited
	 * @param sh the shell used for the dialogs
	 * @param fromRefactor whether the call was made outside the UI thread
	 * @return the resulting status
	 */
	private IStatus validateEditInternal(IFile [] files, Shell sh, boolean fromRefactor){
		
        // This stays OK when no file needs a prompt, for example when every file already has a
        // status property.
        IStatus stat = new org.eclipse.core.runtime.Status(IStatus.OK,
                SolroTor_CorePlugin.Plugin_ID, org.eclipse.core.runtime.Status.OK,
                "OK", null);
        // The dialog returns the index of the pressed button: 0 is Check-Out and 1 is Edit
        // Locally. Any other value is handled as Cancel.
        String [] buttons ={"Check-Out", "Edit Locally", "Cancel"};
		String fileNames = "";
		String checkedOutFiles = ""; // checked out files delimited by " \n"
		
		boolean fileIsCheckedOut = false;
		Vector tmpFiles = new Vector();
		for (int i=0;i<files.length;i++){
			try
			{
				// Linked files are skipped entirely. They get no prompt and are not included in
				// the names or in the later check-out.
				if(SolroTor_FileRelated.isFileLinked(files[i])){
					continue;
				}
				
				
				fileNames += files[i].getName() +" ";
				tmpFiles.add(files[i]);
				if (fromRefactor)
				{
					// While refactoring, any file marked CHECKED_OUT blocks the whole operation,
					// handled below.
					if((files[i].getPersistentProperty(new QualifiedName(SolroTor_CorePlugin.Plugin_ID, "status")))!=null){
						if ((files[i].getPersistentProperty(new QualifiedName(SolroTor_CorePlugin.Plugin_ID, "status"))).equals("CHECKED_OUT")){
							checkedOutFiles += files[i] + " \n";
							fileIsCheckedOut = true;
						}
					}
				}else{
					// Files that already carry any status value pass without a prompt.
					if(files[i].getPersistentProperty(new QualifiedName(SolroTor_CorePlugin.Plugin_ID, "status"))==null){
						MessageDialog checkOutDialog = new MessageDialog(
								sh,
								"Unable to edit file",
								MessageDialog.getImage("dialog_messasge_info_image"),
								"File " +  files[i].getName() + " is not Checked-Out."+
								"\nWould you like to Check-Out the file?",
								MessageDialog.QUESTION,
								buttons,0);
						int checkout = checkOutDialog.open();
							  
						if(checkout == 0){
								
							SolroTor_CheckoutAction action = new SolroTor_CheckoutAction();
							
							// Only the prompted file is checked out; the others get their own prompt.
							boolean checkedOut = action.checkout(new IFile[] { files[i] },"",sh,false);
						
							if (checkedOut){
								files[i].refreshLocal(IResource.DEPTH_ZERO,null);
								stat = new org.eclipse.core.runtime.Status(IStatus.OK,
				                		SolroTor_CorePlugin.Plugin_ID, org.eclipse.core.runtime.Status.OK,
				                		"Checked-Out", null);
							}else {
								stat = new org.eclipse.core.runtime.Status(IStatus.CANCEL,
				                		SolroTor_CorePlugin.Plugin_ID, IStatus.CANCEL,
				                		"Cancel", null);
							}
						}else if(checkout == 1){
							SolroTor_FileStorage.setReadOnly(files[i],false);
							// After Edit Locally the file is writable and has no status, so it is
							// handled as never checked out.
							files[i].setPersistentProperty(new QualifiedName(SolroTor_CorePlugin.Plugin_ID, "status"),null); // reverting
							files[i].refreshLocal(IResource.DEPTH_ZERO,null);
							stat = new org.eclipse.core.runtime.Status(IStatus.OK,
				                	SolroTor_CorePlugin.Plugin_ID, org.eclipse.core.runtime.Status.OK,
				                	"Editable", null);
						}else {
							stat = new org.eclipse.core.runtime.Status(IStatus.CANCEL,
				                	SolroTor_CorePlugin.Plugin_ID, IStatus.CANCEL,
				                	"Cancel", null);
						}
					}
				}
			}catch(CoreException ce){
				// The first CoreException ends validation, and files after it are not processed.
				return ce.getStatus();
			}
		} // for ends
		
		// When every file is linked, no dialog is shown and the default status is returned.
		if (tmpFiles.size()==0) // prevent unnecessary call
			return stat;
		
		IFile [] localFiles = new IFile[tmpFiles.size()];
		for (int j=0;j<tmpFiles.size();j++){
			localFiles[j] = (IFile)tmpFiles.get(j);
		}
		
		
		if (fromRefactor)
		{
			// One checked-out file cancels the edit for all files, and nothing is checked out or
			// made writable.
			if (fileIsCheckedOut){
				MessageDialog.openInformation(
					sh,
					"Unable to Refactor",
					"The Following file(s) are checked-out:\n" + checkedOutFiles +"Please Check them In and try again!");
					stat = new org.eclipse.core.runtime.Status(IStatus.CANCEL,
				                		SolroTor_CorePlugin.Plugin_ID, IStatus.CANCEL,
				                		"Cancel", null);

			}else {
			  try{
					MessageDialog checkOutDialog = null;
				if (localFiles.length == 1){
					checkOutDialog = new MessageDialog(
							sh,
							"Confirm to refactor file",
							MessageDialog.getImage("dialog_messasge_info_image"),
							"Refactor/Move/Rename operation is requesting to edit file " + 
							fileNames + ", but it is not checked-out.\n" +
							"Would you like to check-out the file ?",
							MessageDialog.QUESTION,
							buttons,0);
				}else{
					checkOutDialog = new MessageDialog(
							sh,
							"Confirm to refactor files",
							MessageDialog.getImage("dialog_messasge_info_image"),
							"Refactor/Move/Rename operation is requesting to edit the following files -\n(" + 
							fileNames + ") however they are not checked-out.\n" +
							"Would you like to check-out the files ?",
							MessageDialog.QUESTION,
							buttons,0);	
				}
				int checkout = checkOutDialog.open();
				if(checkout == 0){
					// Stamps are read after a refresh and before the check-out. They are put back
					// afterwards, so the check-out is not counted as a change to the files being
					// refactored.
					long [] fileTimeStamp = new long[localFiles.length];
					for (int i=0;i<localFiles.length;i++){
						localFiles[i].refreshLocal(IResource.DEPTH_ZERO,null);
						fileTimeStamp[i] = localFiles[i].getModificationStamp();	
					}
					SolroTor_CorePlugin corePlugin = SolroTor_CorePlugin.getCorePlugin();
					// The flag is set before the check-out runs.
					corePlugin.setFromRefactor(true);
					
					SolroTor_CheckoutAction action = new SolroTor_CheckoutAction();
					
					boolean checkedOut = action.checkout(localFiles,"",sh,false);
					
					if (checkedOut){
						// restore the modification stamps taken before the check-out
						for (int i=0;i<localFiles.length;i++){
							localFiles[i].refreshLocal(IResource.DEPTH_ZERO,null);
							localFiles[i].revertModificationStamp(fileTimeStamp[i]);	
						}
						// Refactor information is stored only after a successful check-out.
						corePlugin.storeRefactorInfo(localFiles,action.crNumber);
						
						stat = new org.eclipse.core.runtime.Status(IStatus.OK,
				                SolroTor_CorePlugin.Plugin_ID, IStatus.OK,
				                "Checked-Out", null);
					}else {
						stat = new org.eclipse.core.runtime.Status(IStatus.CANCEL,
                		SolroTor_CorePlugin.Plugin_ID, IStatus.CANCEL,
                		"Cancel", null);
					}
				}else if(checkout == 1){
					// Edit Locally applies to every non-linked file at once.
					for (int i=0;i<localFiles.length;i++){
						SolroTor_FileStorage.setReadOnly(localFiles[i],false);
						localFiles[i].setPersistentProperty(new QualifiedName(SolroTor_CorePlugin.Plugin_ID, "status"),null); // reverting
						localFiles[i].refreshLocal(IResource.DEPTH_ZERO,null);
					}
					stat = new org.eclipse.core.runtime.Status(IStatus.OK,
					        SolroTor_CorePlugin.Plugin_ID, IStatus.OK,
					        "Editable", null);
				}else {
					stat = new org.eclipse.core.runtime.Status(IStatus.CANCEL,
            		SolroTor_CorePlugin.Plugin_ID, IStatus.CANCEL,
            		"Cancel", null);
				}
			  }catch(CoreException ce){
				 return ce.getStatus();
			}				
			}
		}
		
		return stat;

	}
	
	/**
	 * No dialog is shown here. A save is allowed only when the file is not read-only; otherwise it
	 * is cancelled.
	 */
	public IStatus validateSave(IFile file) {
		// no user interaction, safe to call me synchronously
		IStatus stat = new org.eclipse.core.runtime.Status(IStatus.CANCEL,
				SolroTor_CorePlugin.Plugin_ID, IStatus.CANCEL,
				"Can't be Saved", null);
		if (!file.isReadOnly()){
			stat = new org.eclipse.core.runtime.Status(IStatus.OK,
					SolroTor_CorePlugin.Plugin_ID, org.eclipse.core.runtime.Status.OK,
					"its OK", null);
		}
		return stat ;
	}
}
