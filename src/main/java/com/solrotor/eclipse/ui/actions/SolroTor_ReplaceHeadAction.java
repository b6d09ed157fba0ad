/*
 * Replaces one workspace file with its head revision from the SolroTor server its project is bound
 * to. run resolves the selection to an IFile and rejects linked files and projects not owned by
 * the SolroTor provider. It then looks up the project's server, makes sure its user is logged in,
 * offering the auth wizard if not, and asks for confirmation when the file is checked out. The
 * replace runs in a non-cancelable progress dialog outside the UI thread. Afterwards the file is
 * refreshed and a success message shown, while any failure on the way ends in one error dialog.
 */
package com.solrotor.eclipse.ui.actions;

import com.solrotor.eclipse.core.SolroTor_CorePlugin;
import com.solrotor.eclipse.core.SolroTor_RepositoryProvider;
import com.solrotor.eclipse.core.containers.SolroTor_Server;
import com.solrotor.eclipse.core.teamclient.SolroTor_FileRelated;
import com.solrotor.eclipse.ui.SolroTor_UIPlugin;
import com.solrotor.eclipse.ui.misc.SolroTor_FileStorage;
import com.solrotor.eclipse.ui.wizards.SolroTor_AuthWizard;

import java.lang.reflect.InvocationTargetException;
import java.util.Vector;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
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

/**
 * Popup action that replaces one file in a project shared with SolroTor by the head revision
 * from the server.
 */
public class SolroTor_ReplaceHeadAction implements IObjectActionDelegate
{
	/**
	 * Part given to setActivePart; run takes the workbench window and its shell from it, so it has
	 * to be set before run.
	 */
	private IWorkbenchPart wbenchpart;
	/**
	 * Last structured selection; run works only on its first element.
	 */
	private IStructuredSelection selection;

    public SolroTor_ReplaceHeadAction()
    {
        super();
    }

	/*
	 * @see IObjectActionDelegate#setActivePart(IAction, IWorkbenchPart)
	 */
	public void setActivePart( IAction action, IWorkbenchPart part )
	{
		wbenchpart = part;
	}

	/*
	 * @see IActionDelegate#selectionChanged(IAction, ISelection)
	 */
	public void selectionChanged( IAction action, ISelection selection )
	{
		if( selection instanceof IStructuredSelection )
		{
			this.selection = (IStructuredSelection)selection ;
			// Enabled only when exactly one element is selected; a selection that is not
			// structured leaves the field and the enabled state untouched.
			if( this.selection.size() == 1 && action != null )
				action.setEnabled( true );
			else
				if( action != null )
					action.setEnabled( false );
		}
	}

	/*
	 * @see IActionDelegate#run(IAction)
	 */
	public void run( IAction action )
	{
		if( !selection.isEmpty() )
		{
			Object obj = selection.getFirstElement();
			// if not a file, get adapted resource for the object
			if( obj == null || obj instanceof IFile )
			{

			}

			else
			{
				// Elements that are not IFile, such as other tree items, are asked for their
				// IResource adapter; when that is not a file the action quietly does nothing.
				obj = ((IAdaptable)obj).getAdapter( IResource.class );
				if( obj == null || !(obj instanceof IFile ))
					return;
			}
			final IFile file = (IFile)obj;
			IWorkbenchWindow window = wbenchpart.getSite().getWorkbenchWindow();

			// test for resource linked
			if( SolroTor_FileRelated.isFileLinked( file ) )
			{
		        ErrorDialog.openError(window.getShell(),
						"Unable to replace linked resources",
                        null,
                        new Status( IStatus.ERROR, "com.solrotor.eclipse.ui", -6, "Linked resource selected: "+file.getName(), null ));
				return;
			}

			// Only files in projects whose provider ID equals SolroTor_RepositoryProvider.ID are
			// handled; any other project returns without a message.
			RepositoryProvider provider = RepositoryProvider.getProvider( file.getProject() );
			if( provider == null )
				return ;

			else
				if( !(provider.getID().equals( SolroTor_RepositoryProvider.ID ) ))
					return ;

			try
			{
				// Name of the server the project is bound to, read from the persistent property
				// "server" under the core plugin ID; the server manager has to still know this
				// name.
				final String server = file.getProject().getPersistentProperty( new QualifiedName( SolroTor_CorePlugin.Plugin_ID, "server" ));
				if( !SolroTor_CorePlugin.getServerManager().checkName( server ))
				{
					ErrorDialog.openError( window.getShell(),
							"Unable to replace file",
	                        null,
	                        new Status( IStatus.ERROR, "com.solrotor.eclipse.ui", -6, "Server does not exist", null ) );
					return;
				}

				Vector values = SolroTor_CorePlugin.getServerManager().getServer(server).getServerVector();
				String name = (String)values.get(SolroTor_Server.VEC_USER_NAME_INDEX) +"@";
				// Login key "user@host:port" from the server's vector, in the same form the
				// remove-server action builds.
				name+=(String)values.get(SolroTor_Server.VEC_SERVER_HOST_INDEX)+":"+(String)values.get(SolroTor_Server.VEC_SERVER_PORT_INDEX);

				if( !SpectrumSCM_AuthManager.getLoginStatus( name ) )
				{
					boolean choice = MessageDialog.openQuestion( window.getShell(), "Login", "User "+(String)values.get(SolroTor_Server.VEC_USER_NAME_INDEX)+" is not currently logged in to: "+name+"\nDo you want to log in ?" );
					if( !choice )
						return;

					SolroTor_AuthWizard wizard = new SolroTor_AuthWizard(server);
			    	WizardDialog dialog = new WizardDialog( window.getShell(), wizard );
			    	dialog.open();
			    	// The wizard can close without a login, so the status is checked again and the
			    	// action stops unless the user is now logged in.
			    	if( !SpectrumSCM_AuthManager.getLoginStatus( name ) )
			    		return;
				}

				// ask for confirmation if file is checked out
				if( (file.getPersistentProperty( new QualifiedName(  SolroTor_CorePlugin.Plugin_ID, "status" ) )) != null )
				{
					// Only the value "CHECKED_OUT" asks for confirmation; a missing status or any
					// other value goes straight to the replace.
					if( (file.getPersistentProperty(  new QualifiedName(  SolroTor_CorePlugin.Plugin_ID, "status" ) )).equals( "CHECKED_OUT" ) )
					{
						boolean choice = MessageDialog.openQuestion( window.getShell(), "Replace with Head Revision", "The file is checked out for edit ... Do you want to continue ?" );
						if( !choice )
							return;
					}
				}

				//replace file
	            IRunnableContext context = null;
	        	  context = new ProgressMonitorDialog( window.getShell() );
				context.run(true, false, new IRunnableWithProgress() {
		            public void run(IProgressMonitor monitor) throws InvocationTargetException {
		            	// The current read-only flag is kept here. After the replacement, or a
		            	// failure, it is passed back to setReadOnly, which is called with true
		            	// around the replace.
		            	boolean readonly = file.isReadOnly();
		            	try
		            	{
		            	   // The task has five units. Two are reported up front, the
		            	   // sub-monitor passed to replacewithFile covers two more, and one
		            	   // follows.
		            	   monitor.beginTask( "Replacing file ... please standby ", 5 );
		            	   monitor.worked(2);

		            	   SolroTor_FileStorage.setReadOnly( file, true );

		            	   // A null version argument is passed here; the replace-with-version
		            	   // action passes the chosen version string in this place.
		            	   SolroTor_FileRelated.replacewithFile( server, file, null, new SubProgressMonitor(monitor,2 ) );

		            	   monitor.worked(1);
		            	   SolroTor_FileStorage.setReadOnly( file, readonly );
		            	}

		            	catch( Exception te )
						{
						    // Every failure is rethrown to reach the error dialog below, with the
						    // read-only flag put back first.
						    try { SolroTor_FileStorage.setReadOnly( file, readonly ); } catch( CoreException ce ) { }
						    throw new InvocationTargetException( te );
						}

		            	finally
		            	{
		            		monitor.done();
		            	}
		            }
				});
				// The file's content changed on disk, so the workspace is refreshed for this one
				// file only; this line runs only when the runnable returned without throwing.
				file.refreshLocal( IResource.DEPTH_ZERO, null );

				// Shown only after a replace and refresh that both completed without an exception.
				MessageDialog.openInformation( SolroTor_UIPlugin.getActiveShell(), "Replace With Head Revision", "File "+file.getName()+" successfully replaced with the head revision" );
			}

			catch( Throwable e )
			{
				// Failures from the runnable come wrapped in InvocationTargetException and are
				// unwrapped first. A CoreException or TeamException shows its own status, and
				// every other exception is reported through a new error status holding its
				// message.
				Throwable e1 = e;
				if( e1 instanceof InvocationTargetException )
					e1 = ((InvocationTargetException)e1).getTargetException();

				if( e1 instanceof CoreException )
			        ErrorDialog.openError( window.getShell(),
							"Unable to replace file",
	                        null,
	                        ((CoreException)e1).getStatus());

				else
					if( e1 instanceof TeamException )
						ErrorDialog.openError( window.getShell(),
								"Unable to replace file",
	                            null,
	                            ((TeamException)e1).getStatus());
					else
						ErrorDialog.openError( window.getShell(),
								"Unable to replace file",
	 	                        null,
	 	                        new Status( IStatus.ERROR, "com.solrotor.eclipse.ui", -6, e1.getMessage(), e1 ));
			}
		}
	}
}
