/*
 * Maps the server, remote directory, remote file, CR and CR file containers to the
 * IWorkbenchAdapter that gives each its label, icon and children in workbench views. The factory
 * creates one adapter per container type and returns that same instance for every object of the
 * type.
 */
package com.solrotor.eclipse.ui.model;

import com.solrotor.eclipse.core.containers.SolroTor_CR;
import com.solrotor.eclipse.core.containers.SolroTor_CRFile;
import com.solrotor.eclipse.core.containers.SolroTor_RemoteDir;
import com.solrotor.eclipse.core.containers.SolroTor_RemoteFile;
import com.solrotor.eclipse.core.containers.SolroTor_Server;

import org.eclipse.core.runtime.IAdapterFactory;
import org.eclipse.ui.model.IWorkbenchAdapter;

//-------------------------------------------------------------------------------
// This class is responsible for providing the UI plug-in the appropriate model object.
//-------------------------------------------------------------------------------
public class SolroTor_AdapterFactory implements IAdapterFactory {

   /**
    * Each adapter is created once with the factory and shared by all objects of its type.
    */
   private Object server_adapter = new SolroTor_ServerAdapter(),
                  remotedir_adapter = new SolroTor_RemoteDirAdapter(),
                  remotefile_adapter = new SolroTor_RemoteFileAdapter(),
                  cr_adapter = new SolroTor_CRAdapter(),
                  crfile_adapter = new SolroTor_CRFileAdapter();
   
   @Override
   public Object getAdapter( Object obj, Class type ) {
      // The tests run in order and the first match wins; a request for any type other than
      // IWorkbenchAdapter, or for an object of none of the five container types, yields null.
      if ( type == IWorkbenchAdapter.class && obj instanceof SolroTor_Server )
         return server_adapter;
      else
      if ( type == IWorkbenchAdapter.class && obj instanceof SolroTor_RemoteDir )
         return remotedir_adapter;
      else
      if ( type == IWorkbenchAdapter.class && obj instanceof SolroTor_RemoteFile )
         return remotefile_adapter;
      else
      if ( type == IWorkbenchAdapter.class && obj instanceof SolroTor_CR )
         return cr_adapter;
      else
      if ( type == IWorkbenchAdapter.class && obj instanceof SolroTor_CRFile )
         return crfile_adapter;
      else
         return null;
   }

   @Override
   public Class[] getAdapterList() {
      // Matches the only adapter type getAdapter answers.
      return new Class[] { IWorkbenchAdapter.class };
   }
}
