/*
 * Supplies the workbench tree behaviour of server nodes: the label, an icon that follows the login
 * state, no parent, and children read from the server. Both getChildren and getImageDescriptor key
 * the login check on the short name built from the server vector. A server whose user has not
 * logged in therefore shows the plain icon and no children, without the server being read.
 * Children come from retrieveChildren, which also accepts a SolroTor_RemoteDir and reads its
 * members the same way.
 */
package com.solrotor.eclipse.ui.model;

import com.solrotor.eclipse.core.SolroTor_ServerManager;
import com.solrotor.eclipse.core.containers.SolroTor_RemoteDir;
import com.solrotor.eclipse.core.containers.SolroTor_Server;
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

import scm.eclipse.wrappers.SpectrumSCM_AuthManager;

/**
 * Creates a successor of IWorkbenchAdapter
 *      intended to provide server node behaviour: folders in the Repository view, CRs in the
 *      CR view. A server whose user is not logged in shows no children.
 */
public class SolroTor_ServerAdapter implements IWorkbenchAdapter {
    public SolroTor_ServerAdapter() {
    }

    public Object[] getChildren(Object obj) {
        final SolroTor_Server server = (SolroTor_Server)obj;
        if (!SpectrumSCM_AuthManager.getLoginStatus(SolroTor_ServerManager.buildShortName(server.getServerVector()))) {
            return new Object[0];
        }
        return retrieveChildren(obj);
    }

    /**
     * Reads the children of a server or remote directory under a progress dialog, the way
     * SolroTor_CRAdapter reads a CR's files; a failure is shown and gives what was read.
     */
    static Object[] retrieveChildren(final Object parent) {
       // A temporary shell parents the error dialog, and also the progress dialog when no
       // workbench window is active; it is disposed in the finally block, after any modal error
       // dialog has closed.
       final Shell sh = new Shell (Display.getDefault());
       // Filled inside the runnable, which is forked and may run on another thread; whatever was
       // added before a failure is still returned at the end.
       final Vector res = new Vector();
       try {
           IRunnableContext context = null;
           IWorkbenchWindow window = SolroTor_UIPlugin.getUIPlugin().getWorkbench().getActiveWorkbenchWindow();
           // A window that is an ApplicationWindow runs the operation with its own progress
           // reporting; otherwise a progress dialog opens over the window's shell, or over the
           // temporary shell when no window is active.
           if (window instanceof ApplicationWindow) {
               context = window;
           }
           else {
               context = new ProgressMonitorDialog( window == null ? sh : window.getShell() );
           }
           // Forked (true) and not cancellable (false); run returns only when the read has
           // finished or failed.
           context.run( true , false , new IRunnableWithProgress() {
               public void run(IProgressMonitor monitor) throws InvocationTargetException {
                  try {
                      Object[] children;
                      if (parent instanceof SolroTor_Server) {
                          SolroTor_Server server = (SolroTor_Server)parent;
                          // The view flag picks what a server node lists: its CRs when set, its
                          // folders when clear.
                          children = server.getViewFlag() ? server.getCRs() : server.getFolders();
                      } else {
                          children = ((SolroTor_RemoteDir)parent).getMembers();
                      }
                      for (int i=0;i<children.length;i++) {
                          res.add(children[i]);
                      }
                  } catch (TeamException te) {
                      // Wrapped so it can leave run, which may only throw
                      // InvocationTargetException; the catch below unwraps it again.
                      throw new InvocationTargetException(te);
                  }
               }
           });
       } catch (Throwable e) {
           Throwable e1 = e;
           if ( e1 instanceof InvocationTargetException )
               e1 =((InvocationTargetException)e1).getTargetException();
           // TeamException is a CoreException, so server errors show their own status; any other
           // error gets an ERROR status for this plugin, built from its message.
           if ( e1 instanceof CoreException )
               ErrorDialog.openError( sh, "Unable to retrieve children", null, ((CoreException)e1).getStatus() );
           else
               ErrorDialog.openError( sh, "Unable to retrieve children", null, new Status( IStatus.ERROR, "com.solrotor.eclipse.ui", -6, e1.getMessage(), e1));
       } finally {
           sh.dispose();
       }
       return res.toArray();
    }

    /**
     * REPOSITORY_IN while the user is logged in, REPOSITORY otherwise.
     */
    public ImageDescriptor getImageDescriptor(Object obj) {
        final SolroTor_Server server = (SolroTor_Server)obj;
        if (SpectrumSCM_AuthManager.getLoginStatus(SolroTor_ServerManager.buildShortName(server.getServerVector()))) {
            return SolroTor_UIPlugin.getUIPlugin().getImageDescriptor( SolroTor_UIPlugin.REPOSITORY_IN_IMAGE_DESC );
        }
        return SolroTor_UIPlugin.getUIPlugin().getImageDescriptor( SolroTor_UIPlugin.REPOSITORY_IMAGE_DESC );
    }

    /**
     * The server name, "user@host:port (project->generic)".
     */
    public String getLabel(Object obj) {
        return ((SolroTor_Server)obj).getName();
    }

    public Object getParent(Object obj) {
        return null;
    }
}
