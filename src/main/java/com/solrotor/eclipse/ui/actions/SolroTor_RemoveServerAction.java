/*
 * Removes a SolroTor server definition picked in a view, once its user is logged off and no
 * workspace project still refers to it. run builds the login key from the server's vector and, if
 * that key is logged in, asks before logging it off. It then runs a non-cancelable progress dialog
 * off the UI thread. The dialog scans every project's "server" property, deletes the server
 * through the core server manager and notifies the server and CR views. Any failure inside the
 * dialog is logged, wrapped and shown by the error dialog at the end of run.
 */
package com.solrotor.eclipse.ui.actions;

import com.solrotor.eclipse.core.SolroTor_CorePlugin;
import com.solrotor.eclipse.core.containers.SolroTor_Server;
import com.solrotor.eclipse.ui.SolroTor_UIPlugin;
import com.solrotor.eclipse.ui.views.SolroTor_CRView;
import com.solrotor.eclipse.ui.views.SolroTor_ServerView;

import java.lang.reflect.InvocationTargetException;
import java.util.Vector;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.QualifiedName;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableContext;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.team.core.TeamException;
import org.eclipse.ui.IViewActionDelegate;
import org.eclipse.ui.IViewPart;

import scm.eclipse.wrappers.SpectrumSCM_AuthManager;

public class SolroTor_RemoveServerAction implements IViewActionDelegate
{
	/**
	 * Last structured selection from selectionChanged; run reads only its first element and casts
	 * it to SolroTor_Server.
	 */
	private IStructuredSelection selection;

	public void init( IViewPart view )
	{
	}

	public void selectionChanged( IAction action, ISelection selection )
	{
		if( selection instanceof IStructuredSelection )
		{
			this.selection = (IStructuredSelection)selection ;
			// The action is enabled only when exactly one element is selected; a selection that is
			// not structured leaves both the field and the enabled state unchanged.
			if( this.selection.size() == 1 && action != null )
				action.setEnabled( true );
			else
				if( action != null )
					action.setEnabled( false );
		}
	}

	public void run( IAction action )
	{
		if( !selection.isEmpty() )
		{
			final SolroTor_Server svr = (SolroTor_Server)selection.getFirstElement();
			Vector values = svr.getServerVector();
			// Key used by the auth manager: for user u on host h at port p it is "u@h:p".
			String name = (String)values.get(SolroTor_Server.VEC_USER_NAME_INDEX)+"@";
			name+=(String)values.get(SolroTor_Server.VEC_SERVER_HOST_INDEX)+":"+(String)values.get(SolroTor_Server.VEC_SERVER_PORT_INDEX);

			try
			{
				if( SpectrumSCM_AuthManager.getLoginStatus( name ) )
				{
					// Answering no returns at once, leaving the user logged in and the server in
					// place.
					boolean choice = MessageDialog.openQuestion( SolroTor_UIPlugin.getActiveShell(), "Logoff", "You need to logoff before you can remove the server\nYou will be logged off from all projects associated  with the user "+(String)values.get(SolroTor_Server.VEC_USER_NAME_INDEX)+" on <"+name+">\n\nDo you wish to continue ?" );
					if( !choice )
						return;

					SpectrumSCM_AuthManager.logoff( name );
				}

	            IRunnableContext context = null;
	        	  context = new ProgressMonitorDialog( SolroTor_UIPlugin.getActiveShell() );

				// fork is true, so the scan runs outside the UI thread; cancelable is false, so
				// the dialog offers no way to stop it.
				context.run(true, false, new IRunnableWithProgress() {
		            public void run(IProgressMonitor monitor) throws InvocationTargetException {
		            	try
		            	{
		            	   IProject[] projects = ResourcesPlugin.getWorkspace().getRoot().getProjects();
		            	   // One unit per project plus three, so a workspace of four projects
		            	   // starts a task of seven units.
		            	   monitor.beginTask( "Discarding server ... please standby ", projects.length+3 ) ;
		            	   monitor.subTask( "Checking project resources ..." );

		            	   for( int i = 0 ;i < projects.length; i++ )
						   {
		            		   monitor.subTask( "Checking project "+projects[i].getName()+" ..." );
		            		   // Persistent properties can only be read from an open project, so
		            		   // closed projects are opened here and left open.
		            		   if( !projects[i].isOpen() )
		            			   projects[i].open( null );

		            		   String server = projects[i].getPersistentProperty( new QualifiedName( SolroTor_CorePlugin.Plugin_ID, "server" ));
		            		   if( server != null )
		            		   {
		            			   // The first project whose stored server name equals this
		            			   // server's name stops the removal before anything is deleted;
		            			   // the Exception is caught just below, logged and rethrown
		            			   // wrapped.
		            			   if( server.equals( svr.getName() ) )
		            				   throw ( new Exception( "Server "+server+" has projects associated with it and cannot be removed. Disconnect all the projects before attempting to remove the server" ));
		            		   }

		            		   monitor.worked(1);
						   }

		            	   monitor.subTask( "Deleting server ..." );
		            	   SolroTor_CorePlugin.getServerManager().removeServer( svr );

		            	   // Views registered as listeners under these keys are told to refresh; a
		            	   // key with no registered view gives null and is skipped.
		            	   SolroTor_ServerView sv = ((SolroTor_ServerView)SolroTor_UIPlugin.getUIPlugin().getListener( "SERVER_VIEW" ));
		            	   SolroTor_CRView cv = ((SolroTor_CRView)SolroTor_UIPlugin.getUIPlugin().getListener( "CR_VIEW" ));
		            	   if( sv != null )sv.addNotify();
		            	   if( cv != null )cv.addNotify();

		            	   monitor.worked( projects.length+3 );
		            	}

		            	catch( Exception te )
						{
						    Status stat = new Status( IStatus.ERROR, "removeServerAction()", 0, "Exception: "+te.getMessage(), te );
						    SolroTor_UIPlugin.logStatus( stat );
						    throw new InvocationTargetException( te );
						}

		            	finally
		            	{
		            		monitor.done();
		            	}
		            }
				});
			}

			catch( Throwable e )
			{
				// Failures from the runnable arrive wrapped in InvocationTargetException. A
				// CoreException or TeamException cause shows its own status, and any other cause,
				// such as the associated-projects Exception, gets a new error status carrying its
				// message.
				Throwable e1 = e;
				if( e1 instanceof InvocationTargetException )
					e1 = ((InvocationTargetException)e1).getTargetException();

				if( e1 instanceof CoreException )
			        ErrorDialog.openError(SolroTor_UIPlugin.getActiveShell(),
							"Unable to remove server",
	                        null,
	                        ((CoreException)e1).getStatus());

				else
					if( e1 instanceof TeamException )
						ErrorDialog.openError( SolroTor_UIPlugin.getActiveShell(),
								"Unable to remove server",
	                            null,
	                            ((TeamException)e1).getStatus());
					else
						ErrorDialog.openError( SolroTor_UIPlugin.getActiveShell(),
								"Unable to remove server",
	 	                        null,
	 	                        new Status( IStatus.ERROR, "com.solrotor.eclipse.ui", -6, e1.getMessage(), e1 ));
			}
		}
	}
}
