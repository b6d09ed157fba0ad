/*
 * Gives a CR node in a workbench tree its label, icon and children. Children come from
 * cr.getMembers, called inside a runnable context that shows progress, copied into a vector and
 * returned as an array. A failure is reported in an error dialog, and whatever was gathered,
 * usually nothing, is returned instead. The label joins the name, current phase and header, and
 * the icon depends on whether the CR is in its testing state.
 */
package com.solrotor.eclipse.ui.model;

import com.solrotor.eclipse.core.containers.SolroTor_CR;
import com.solrotor.eclipse.ui.SolroTor_UIPlugin;

import java.lang.reflect.InvocationTargetException;
import java.util.Vector;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableContext;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.window.ApplicationWindow;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.team.core.TeamException;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.model.IWorkbenchAdapter;

/**
 * Creates a successor of IWorkbenchAdapter
 *      intended to provide CR node behaviour
 */
public class SolroTor_CRAdapter implements IWorkbenchAdapter {
    public SolroTor_CRAdapter() {
       
    }
    
    /**
     * Retrieves the member nodes under the given CR
     *
     * @param obj   object representing the parent node
     * @return      array of member nodes under parent wrapped in an object array
     */
    public Object[] getChildren(Object obj) {
       // A temporary shell parents any error dialog and is disposed in the finally block however
       // the fetch ends.
       final Shell sh = new Shell (Display.getDefault());
       final SolroTor_CR cr = (SolroTor_CR)obj;
       // Final so the anonymous runnable can add to it; it is read only after context.run returns.
       final Vector res = new Vector();
	   
	   try {
		   IRunnableContext context = null;
		   IWorkbenchWindow window = SolroTor_UIPlugin.getUIPlugin().getWorkbench().getActiveWorkbenchWindow();
		   
		   // An ApplicationWindow can run the task with its own progress display; otherwise a
		   // ProgressMonitorDialog over the window's shell is used.
		   if (window instanceof ApplicationWindow) {
			   context = window;
		   }
		   else {
			   context = new ProgressMonitorDialog( window.getShell() );
		   }

		   // Show a progress dialog while the CR files are retrieved
		   context.run( true , false , new IRunnableWithProgress() {
			       // Runs on a separate thread because fork is true, and the user cannot cancel
			       // it; a TeamException is wrapped so it leaves through run's declared
			       // InvocationTargetException.
			       public void run(IProgressMonitor monitor) throws java.lang.reflect.InvocationTargetException {
			          try {
				            Object obj[] = cr.getMembers();
				            
				            for (int i=0;i<obj.length;i++) {
				            	res.add(obj[i]);
				            }
			          } catch (TeamException te) {
			            // Caught a TE, pass this on...
			            throw new InvocationTargetException(te);
			          }
			       }
		        }
			  );
	   } catch (Throwable e) {
		      // The InvocationTargetException is unwrapped so the dialog shows the underlying
		      // exception; CoreException and TeamException give their own status, and anything
		      // else is wrapped in a generic error status.
		      Throwable e1 = e;
	
		      if ( e1 instanceof java.lang.reflect.InvocationTargetException )
		         e1 =((java.lang.reflect.InvocationTargetException)e1).getTargetException();
	
		      if ( e1 instanceof CoreException )
		         ErrorDialog.openError( sh, "Unable to retrieve children", null, ((CoreException)e1).getStatus() );
		      else
		      if ( e1 instanceof TeamException )
		         ErrorDialog.openError( sh, "Unable to retrieve children", null, ((TeamException)e1).getStatus() );
		      else
		         ErrorDialog.openError( sh, "Unable to retrieve children", null, new Status( IStatus.ERROR, "com.solrotor.eclipse.ui", -6, e1.getMessage(), e1));
	   } finally {
		      sh.dispose();
	   }
	  
	   // After a failure this is empty unless members had already been added.
	   return res.toArray();
    }
    
    /**
     * returns correct icon depending on object type
     * 
     */
    public ImageDescriptor getImageDescriptor(Object obj) {
        final SolroTor_CR cr = (SolroTor_CR)obj;
        
        // A CR in testing state gets the BLUE_CIRCLE image, every other CR gets CR_OBJECT.
        if ( cr.inTestingState()) {
        	return SolroTor_UIPlugin.getUIPlugin().getImageDescriptor( "BLUE_CIRCLE" );
        }
        
        return SolroTor_UIPlugin.getUIPlugin().getImageDescriptor( "CR_OBJECT" );
    }
    
    /**
     * returns name from container as label
     */
    public String getLabel(Object obj) {
        final SolroTor_CR cr = (SolroTor_CR)obj;
        // For example name CR1, phase Open and header Fix give "CR1 - Open - Fix".
        String label = cr.getName() + " - " + cr.getCurrentPhase() + " - " + cr.getHeader();
        
        return label;
    }
    
    /**
     * not applicable - returns null
     */
    public Object getParent(Object obj) {
        // Returning null means a tree cannot walk upward from a CR through this adapter.
        return null;
    }
}
