package com.solrotor.eclipse.ui.dialogs;

import com.solrotor.eclipse.ui.SolroTor_UIPlugin;

import java.util.Vector;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

/**
 * Lists the incoming files (in the repository, missing from the project) in a checked table, all
 * rows checked at first. Each row is a getAllFiles record [dir, name, version, type, CRC] with the
 * local full path at [5]. Extract gives 0, Cancel 1 and closing the window -1. getSelectedFiles() gives the Integer indexes of the checked rows.
 */
public class SolroTor_ShowIncomingDialog extends MessageDialog
{
   private static String[] cOptions = new String[] { "Extract", IDialogConstants.CANCEL_LABEL };

   private IProject cProject;
   private Vector   cRows;
   private Vector   result = new Vector();

   private Image    incomingImage = null;

   private Table    table;

   public SolroTor_ShowIncomingDialog( Shell sh, IProject project, Vector<Vector> rows )
   {
      super( sh, "Incoming Files", null, "Files in the repository but not in project " + project.getName()
             + "\nExtract writes the checked files into the project.", NONE, 0, cOptions );
      setShellStyle( getShellStyle() | SWT.RESIZE );

      cProject = project;
      cRows = (rows == null) ? new Vector() : rows;
   }

   public Control createCustomArea( Composite parent )
   {
      Composite com1 = new Composite( parent, SWT.NONE );
      com1.setLayoutData( new GridData( GridData.FILL_BOTH ));
      GridLayout layout = new GridLayout();
      layout.numColumns = 2;
      com1.setLayout( layout );

      table = new Table( com1, SWT.CHECK | SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER | SWT.FULL_SELECTION );
      GridData data = new GridData( GridData.FILL_BOTH );
      data.heightHint = 250;
      data.widthHint  = 500;
      data.horizontalSpan = 2;
      table.setLayoutData( data );
      table.setHeaderVisible( true );
      String[] titles = new String[] { "File", "Version", "Type" };
      for( int i = 0; i < titles.length; i++ )
         new TableColumn( table, SWT.NONE ).setText( titles[i] );

      if( incomingImage == null )
         incomingImage = createImage( SolroTor_UIPlugin.CHECK_OUT_IMAGE_DESC );
      for( int i = 0; i < cRows.size(); i++ )
      {
         Vector row = (Vector)cRows.elementAt( i );
         TableItem item = new TableItem( table, SWT.NONE );
         item.setText( new String[] { rowPath( cProject, row ), field( row, 2 ), field( row, 3 ) } );
         if( incomingImage != null )
            item.setImage( incomingImage );
         item.setChecked( true );
      }
      for( int i = 0; i < titles.length; i++ )
         table.getColumn( i ).pack();

      Button selectAllButt = new Button( com1, SWT.PUSH );
      selectAllButt.setText( "Select All" );
      selectAllButt.addListener( SWT.Selection, new Listener() {
         public void handleEvent( Event e ) { setAllChecked( true ); }
      } );
      Button deselectAllButt = new Button( com1, SWT.PUSH );
      deselectAllButt.setText( "Deselect All" );
      deselectAllButt.addListener( SWT.Selection, new Listener() {
         public void handleEvent( Event e ) { setAllChecked( false ); }
      } );
      return com1;
   }

   /**
    * Integer indexes into the rows for the checked rows when Extract was pressed, otherwise empty.
    */
   public Vector getSelectedFiles()
   {
      return result;
   }

   /**
    * The row image is not released when the dialog closes; the owner calls this afterwards.
    */
   public void disposeImages()
   {
      if( incomingImage != null )
      {
         incomingImage.dispose();
         incomingImage = null;
      }
   }

   protected void buttonPressed( int buttonId )
   {
      result = new Vector();
      if( buttonId == 0 )
      {
         TableItem[] items = table.getItems();
         for( int i = 0; i < items.length; i++ )
         {
            if( items[i].getChecked() )
               result.add( Integer.valueOf( i ));
         }
      }
      super.buttonPressed( buttonId );
   }

   private void setAllChecked( boolean checked )
   {
      TableItem[] items = table.getItems();
      for( int i = 0; i < items.length; i++ )
         items[i].setChecked( checked );
   }

   /**
    * The local path at [5] relative to the project, with '/' separators; the repository dir and
    * name when [5] is missing or outside the project.
    */
   private static String rowPath( IProject project, Vector row )
   {
      String local = field( row, 5 );
      if( local.length() > 0 && project.getLocation() != null )
      {
         IPath loc = project.getLocation();
         IPath path = new Path( local );
         if( loc.isPrefixOf( path ))
            return path.makeRelativeTo( loc ).toString();
         return local;
      }
      String dir = field( row, 0 ).replace( '\\', '/' );
      return (dir.length() == 0) ? field( row, 1 ) : dir + "/" + field( row, 1 );
   }

   private static String field( Vector row, int index )
   {
      if( row == null || index >= row.size() || row.elementAt( index ) == null )
         return "";
      return String.valueOf( row.elementAt( index ));
   }

   private static Image createImage( String key )
   {
      try
      {
         ImageDescriptor desc = SolroTor_UIPlugin.getUIPlugin().getImageDescriptor( key );
         if( desc != null )
            return desc.createImage( false );
      }
      catch( Throwable e )
      {
      }
      return null;
   }
}
