/*
 * Shows a resizable dialog that lists the differences between an Eclipse project and the SolroTor
 * repository, one table row per file or path, and lets the user pick rows and an action. The
 * constructor stores a TreeMap from diff type to a Vector of IFile or String items.
 * createCustomArea builds the table, calls setTableData to fill it and the parallel row list, then
 * calls handleTableSelection so the buttons match the initial selection. Each selection change
 * rebuilds the shared result vector, and the row icons, compared by identity, decide which action
 * buttons are enabled. An action button closes the dialog through buttonPressed with its code,
 * after which the caller reads getSelectedFiles and should call disposeImages.
 */
package com.solrotor.eclipse.ui.dialogs;

import com.solrotor.eclipse.ui.SolroTor_UIPlugin;
import com.solrotor.eclipse.ui.actions.SolroTor_WorkspaceSync;

import java.io.File;
import java.util.Iterator;
import java.util.TreeMap;
import java.util.Vector;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.TableLayout;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseTrackListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

public class SolroTor_ShowWorkSyncDialog extends MessageDialog implements SelectionListener, MouseTrackListener
{
   /**
    * The only standard button, so Cancel has button id 0, the index of its label.
    */
   private static String[] cOptions = new String[] { "Cancel" };

   /**
    * Keys are Integer diff types compared against the SolroTor_WorkspaceSync constants, and values
    * are Vectors of IFile or String items; the TreeMap's key order fixes the order of the groups
    * in the table.
    */
   private TreeMap         cSyncDiffs;
   /**
    * Set only by the IFile constructor; setTableData selects the row holding an equal IFile.
    */
   private IFile           cInitialSelection = null;
   /**
    * Computed by setTableData: true only when both an OUTGOING_NEW and an INCOMING_NEW group were
    * listed, which lets a single new workspace file be checked in as a rename.
    */
   private boolean         cAllowRename = false;
   /**
    * Holds the IFile or String of each row as it is added, in the same order; handleTableSelection
    * looks up entries by table selection index.
    */
   private Vector          cTableRows;
   /**
    * Rebuilt on every selection change, so it always holds the items of the rows currently
    * selected.
    */
   private Vector          result = new Vector();

   /**
    * Created lazily in setTableData, one per diff type, and shared by all rows of that type; row
    * kinds are told apart by comparing against these references, so they must not be replaced
    * while the table is shown.
    */
   private Image           addSourceImage = null;
   private Image           checkInImage = null;
   private Image           checkOutImage = null;
   private Image           mergeImage = null;

   /**
    * Created only when at least one file was ignored.
    */
   private Label           ignoredFiles;
   private int             numFilesIgnored;

   private Button          allCheck;

   private Button          includeButt;
   /**
    * These codes reach buttonPressed and become the dialog's return code, which the caller uses to
    * pick the action; 0 stays free for Cancel.
    */
   public static int       includeCode = 10;
   private Button          extractButt;
   public static int       extractCode = 1;
   private Button          addSourceButt;
   public static int       addSourceCode = 2;
   private Button          checkInButt;
   public static int       checkInCode = 3;
   private Button          unlockButt;
   public static int       unlockCode = 4;
   private Button          compareButt;
   public static int       compareCode = 5;
   private Button          mergeButt;
   public static int       mergeCode = 6;
   private Button          forceLoadButt;
   public static int       forceLoadCode = 7;
   /**
    * The Add Source and Check In buttons swap between these labels, and widgetSelected reads the
    * current label to choose the code, so the label text doubles as state.
    */
   private static String   AddSourceButtTxt = "Add Source";
   private static String   DelSourceButtTxt = "Delete Source";
   public static int       deleteSourceCode = 8;
   private static String   CheckInButtTxt = "Check In";
   private static String   CheckInAsRenameTxt = "Rename from ...";
   public static int       checkInAsRenameCode = 9;

   private Table           table;
   
   public SolroTor_ShowWorkSyncDialog( Shell sh, IProject proj, TreeMap syncDiffs, int ignFiles )
   {
      // The project name goes into the message; NONE means no dialog icon, and the Cancel label at
      // index 0 is the default button.
      super( sh, "Synchronize Files", null, "Files out of sync for project " + proj.getName(), NONE, cOptions, 0 );
      setShellStyle( SWT.DIALOG_TRIM | SWT.RESIZE );

      cSyncDiffs = syncDiffs;
      cInitialSelection = null;
      numFilesIgnored = ignFiles;
   }
   
   public SolroTor_ShowWorkSyncDialog( Shell sh, IFolder folder, TreeMap syncDiffs, int ignFiles )
   {
      // Same as the project constructor, with the project taken from the folder; no row is
      // preselected.
      super( sh, "Synchronize Files", null, "Files out of sync for project " + folder.getProject().getName(), NONE, cOptions, 0 );
      setShellStyle( SWT.DIALOG_TRIM | SWT.RESIZE );

      cSyncDiffs = syncDiffs;
      cInitialSelection = null;
      numFilesIgnored = ignFiles;
   }
   
   public SolroTor_ShowWorkSyncDialog( Shell sh, IFile file, TreeMap syncDiffs, int ignFiles )
   {
      // Same as the others, but remembers the file so its row starts selected.
      super( sh, "Synchronize Files", null, "Files out of sync for project " + file.getProject().getName(), NONE, cOptions, 0 );
      setShellStyle( SWT.DIALOG_TRIM | SWT.RESIZE );

      cSyncDiffs = syncDiffs;
      cInitialSelection = file;
      numFilesIgnored = ignFiles;
   }
   
   /**
    * Lays everything out on a 4-column grid of equal widths: the table spans all four, and the
    * eight action buttons fill two rows of four cells below the Select All check box.
    */
   public Control createCustomArea( Composite parent )
   {
      Composite com1 = new Composite( parent, SWT.NONE );
      com1.setLayoutData( new GridData( GridData.FILL_BOTH ));

      GridLayout layout = new GridLayout();
      layout.numColumns = 4;
      layout.makeColumnsEqualWidth = true;
      com1.setLayout( layout );
      if( (numFilesIgnored > 0) )
      {
         ignoredFiles = new Label( com1, SWT.WRAP );
         ignoredFiles.setText( (new StringBuilder( String.valueOf( numFilesIgnored ))).append(" files ignored").toString() );
         ignoredFiles.setLayoutData( new GridData( GridData.FILL_HORIZONTAL ));
      }

      // A single column whose ColumnWeightData weight of 100 gives it the full table width.
      table = new Table( com1, SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER | SWT.FULL_SELECTION );
      GridData data = new GridData( GridData.FILL_BOTH );
      data.heightHint = 250;
      data.widthHint  = 400;
      data.horizontalSpan = 4;
      table.setLayoutData( data );
      TableLayout tlayout = new TableLayout();
      tlayout.addColumnData( new ColumnWeightData( 100, true ));
      table.setLayout( tlayout );
      TableColumn col = new TableColumn( table, SWT.NONE );
      col.setResizable( true );
      table.addListener( SWT.Selection, new Listener() {
         public void handleEvent( Event e ) { handleTableSelection(); }
      } );
      // Repacking the column on each resize sets its width to the longest row text, so long paths
      // scroll horizontally instead of being cut off.
      table.addControlListener( new ControlAdapter() {
          public void controlResized( ControlEvent e ) {
              table.getColumn(0).pack();
          }
      } );
      // Hover events drive mouseHover, which sets a per-row tooltip.
      table.addMouseTrackListener( this );

      // Must run before handleTableSelection, since it creates cTableRows and the images that
      // method compares against.
      setTableData();

      allCheck = new Button( com1, SWT.CHECK | SWT.LEFT | SWT.TOP );
      allCheck.setText( "Select All" );
      data = new GridData( GridData.GRAB_HORIZONTAL );
      data.horizontalSpan = 4;
      allCheck.setLayoutData( data );
      // SWT raises no Selection event for programmatic selectAll or deselectAll, so the listener
      // fires one itself to make handleTableSelection rebuild result and the buttons.
      allCheck.addListener( SWT.Selection, new Listener() {
         public void handleEvent( Event event )
         {
            boolean all = allCheck.getSelection();
            if( all == true )
            {
               table.selectAll();
               table.notifyListeners( SWT.Selection, new Event() );
            }
            else
            {
               // Unchecking clears the selection only when every row is selected, so a partial
               // selection the user made by hand is kept.
               if( table.getSelectionCount() == cTableRows.size() )
               {
                  table.deselectAll();
                  table.notifyListeners( SWT.Selection, new Event() );
               }
            }
         }
      } );
      allCheck.setSelection( false );
      
      includeButt = new Button( com1, SWT.PUSH | SWT.CENTER );
      includeButt.setText( "Include/Exclude" );
      data = new GridData( GridData.FILL_HORIZONTAL );
      data.horizontalSpan = 1;
      includeButt.setLayoutData( data );
      // Include/Exclude is enabled whatever the selection, unlike the other action buttons.
      includeButt.setEnabled( true );
      includeButt.addSelectionListener( this );

      extractButt = new Button( com1, SWT.PUSH | SWT.CENTER );
      extractButt.setText( "Extract" );
      data = new GridData( GridData.FILL_HORIZONTAL );
      data.horizontalSpan = 1;
      extractButt.setLayoutData( data );
      extractButt.setEnabled( false );
      extractButt.addSelectionListener( this );

      addSourceButt = new Button( com1, SWT.PUSH | SWT.CENTER );
      addSourceButt.setText( AddSourceButtTxt );
      data = new GridData( GridData.FILL_HORIZONTAL );
      data.horizontalSpan = 1;
      addSourceButt.setLayoutData( data );
      addSourceButt.setEnabled( false );
      addSourceButt.addSelectionListener( this );

      checkInButt = new Button( com1, SWT.PUSH | SWT.CENTER );
      checkInButt.setText( CheckInButtTxt );
      data = new GridData( GridData.FILL_HORIZONTAL );
      data.horizontalSpan = 1;
      checkInButt.setLayoutData( data );
      checkInButt.setEnabled( false );
      checkInButt.addSelectionListener( this );

      unlockButt = new Button( com1, SWT.PUSH | SWT.CENTER );
      unlockButt.setText( "Unlock" );
      data = new GridData( GridData.FILL_HORIZONTAL );
      data.horizontalSpan = 1;
      unlockButt.setLayoutData( data );
      unlockButt.setEnabled( false );
      unlockButt.addSelectionListener( this );

      compareButt = new Button( com1, SWT.PUSH | SWT.CENTER );
      compareButt.setText( "Compare" );
      data = new GridData( GridData.FILL_HORIZONTAL );
      data.horizontalSpan = 1;
      compareButt.setLayoutData( data );
      compareButt.setEnabled( false );
      compareButt.addSelectionListener( this );

      mergeButt = new Button( com1, SWT.PUSH | SWT.CENTER );
      mergeButt.setText( "Merge" );
      data = new GridData( GridData.FILL_HORIZONTAL );
      data.horizontalSpan = 1;
      mergeButt.setLayoutData( data );
      mergeButt.setEnabled( false );
      mergeButt.addSelectionListener( this );

      forceLoadButt = new Button( com1, SWT.PUSH | SWT.CENTER );
      forceLoadButt.setText( "Force Load" );
      data = new GridData( GridData.FILL_HORIZONTAL );
      data.horizontalSpan = 1;
      forceLoadButt.setLayoutData( data );
      forceLoadButt.setEnabled( false );
      forceLoadButt.addSelectionListener( this );

      // Runs once every button exists, since it touches them all, and picks up any row selected by
      // setTableData from cInitialSelection.
      handleTableSelection();

      return com1;
   }
   
   /**
    * Returns the same Vector each time; its contents are replaced on every selection change.
    */
   public Vector getSelectedFiles()
   {
      return result;
   }
   
   /**
    * The caller should call this once the dialog closes; nulling each field makes a second call
    * harmless.
    */
   public void disposeImages()
   {
      if( addSourceImage != null )
      {
         addSourceImage.dispose();
         addSourceImage = null;
      }
      if( checkInImage != null )
      {
         checkInImage.dispose();
         checkInImage = null;
      }
      if( checkOutImage != null )
      {
         checkOutImage.dispose();
         checkOutImage = null;
      }
      if( mergeImage != null )
      {
         mergeImage.dispose();
         mergeImage = null;
      }
   }
   
   /**
    * Clears result, refills it from the selected row indices, and sets each button's state from
    * the icon on each selected row.
    */
   private void handleTableSelection()
   {
      result.removeAllElements();
      int[] ind = table.getSelectionIndices();
      // Keeps the Select All check box true only while the selection covers every row.
      if( ind.length != cTableRows.size() )
         allCheck.setSelection( false );
      
      // reset all buttons
      extractButt.setEnabled( false );
      addSourceButt.setEnabled( false );
      addSourceButt.setText( AddSourceButtTxt );
      checkInButt.setEnabled( false );
      checkInButt.setText( CheckInButtTxt );
      unlockButt.setEnabled( false );
      compareButt.setEnabled( false );
      mergeButt.setEnabled( false );
      forceLoadButt.setEnabled( false );
      
      // check if all selected rows are identical for determining button state
      int addSourceMode = -1;
      int checkInMode = -1;
      
      // Rows are visited in ascending index order, and each branch sets most buttons
      // unconditionally, so those buttons end up following the last selected row; for example, a
      // merge row after a check-in row leaves Merge enabled.
      for( int i = 0; i < ind.length; i++ )
      {
         result.add( cTableRows.elementAt( ind[i] ));
         TableItem it = table.getItem( ind[i] );
         if( it != null )
         {
            Image img = it.getImage();
            if( img == addSourceImage )
            {
               // check these 3
               extractButt.setEnabled( false );
               if( addSourceMode != deleteSourceCode )
               {
                  addSourceMode = addSourceCode;
                  addSourceButt.setEnabled( true );
               }
               else
                  addSourceButt.setEnabled( false );
               // Rename needs a repository-side new file to link to, given by cAllowRename, and
               // exactly one selected row.
               if( (cAllowRename == true) && (checkInMode != checkInCode) && (ind.length == 1) )
               {
                  // allow rename, but only if the repository has a new file as well, and only for single selection
                  checkInButt.setText( CheckInAsRenameTxt );
                  checkInMode = checkInAsRenameCode;
                  checkInButt.setEnabled( true );
               }
               else
                  checkInButt.setEnabled( false );

               // and not these
               unlockButt.setEnabled( false );
               compareButt.setEnabled( false );
               mergeButt.setEnabled( false );
               forceLoadButt.setEnabled( false );
            }
            else if( img == checkInImage )
            {
               // check these
               extractButt.setEnabled( false );
               addSourceButt.setEnabled( false );
               // A check-in row after a rename choice disables Check In rather than mixing the two
               // actions.
               if( checkInMode != checkInAsRenameCode )
               {
                  checkInMode = checkInCode;
                  checkInButt.setEnabled( true );
               }
               else
                  checkInButt.setEnabled( false );
               
               unlockButt.setEnabled( true );
               compareButt.setEnabled( true );
               
               // and not these
               mergeButt.setEnabled( false );
               forceLoadButt.setEnabled( false );
            }
            else if( img == checkOutImage )
            {
               // check these 2
               extractButt.setEnabled( true );
               if( addSourceMode != addSourceCode )
               {
                  addSourceButt.setText( DelSourceButtTxt );
                  addSourceMode = deleteSourceCode;
                  addSourceButt.setEnabled( true );
               }
               else
                  addSourceButt.setEnabled( false );
               
               // and not these
               checkInButt.setEnabled( false );
               unlockButt.setEnabled( false );
               compareButt.setEnabled( false );
               mergeButt.setEnabled( false );
               forceLoadButt.setEnabled( false );
            }
            else if( img == mergeImage )
            {
               // check these
               extractButt.setEnabled( true );
               addSourceButt.setEnabled( false );
               checkInButt.setEnabled( false );
               compareButt.setEnabled( true );
               mergeButt.setEnabled( true );
               forceLoadButt.setEnabled( true );
               
               // and not this
               unlockButt.setEnabled( false );
            }
            else
            {
               // disable all for unknown
               extractButt.setEnabled( false );
               addSourceButt.setEnabled( false );
               checkInButt.setEnabled( false );
               unlockButt.setEnabled( false );
               compareButt.setEnabled( false );
               mergeButt.setEnabled( false );
               forceLoadButt.setEnabled( false );
            }
         }
      }
   }

   /**
    * Builds the table rows from cSyncDiffs, one group per diff type in key order, and records
    * whether a rename makes sense.
    */
   private void setTableData()
   {
      cTableRows = new Vector();
      boolean hasOutgoingNew = false;
      boolean hasIncomingNew = false;
      Iterator iter = cSyncDiffs.keySet().iterator();
      while( iter.hasNext() )
      {
         Integer diffType = (Integer)iter.next();
         Vector vals = (Vector)cSyncDiffs.get( diffType );
         Image img = null;
         // The trailing spaces in the labels line up the " - " separators of the different groups.
         String keyText = "";
         SolroTor_UIPlugin uip = SolroTor_UIPlugin.getUIPlugin();
         if( diffType.equals( SolroTor_WorkspaceSync.OUTGOING_NEW ) )
         {
            // An image is created only the first time its diff type appears and reused for every
            // row of that type.
            if( addSourceImage == null )
               addSourceImage = (uip.getImageDescriptor( SolroTor_UIPlugin.ADD_SOURCE_IMAGE_DESC ) ).createImage();
            img = addSourceImage;
            keyText = "Add Source";
            hasOutgoingNew = true;
         }
         else if( diffType.equals( SolroTor_WorkspaceSync.CHECKED_OUT ) )
         {
            if( checkInImage == null )
               checkInImage = (uip.getImageDescriptor( SolroTor_UIPlugin.CHECK_IN_IMAGE_DESC )).createImage();
            img = checkInImage;
            keyText = "Check-in    ";
         }
         else if( diffType.equals( SolroTor_WorkspaceSync.INCOMING_NEW ) )
         {
            if( checkOutImage == null )
               checkOutImage = (uip.getImageDescriptor( SolroTor_UIPlugin.CHECK_OUT_IMAGE_DESC )).createImage();
            img = checkOutImage;
            keyText = "Extract       ";
            hasIncomingNew = true;
         }
         else if( diffType.equals( SolroTor_WorkspaceSync.OUT_OF_SYNC ) )
         {
            if( mergeImage == null )
               mergeImage = (uip.getImageDescriptor( SolroTor_UIPlugin.MERGE_IMAGE_DESC )).createImage();
            img = mergeImage;
            keyText = "Merge       ";
         }
         Iterator valIter = vals.iterator();
         while( valIter.hasNext() )
         {
            Object val = valIter.next();
            // The item is created before its value's type is checked, so every value gets a row,
            // including unsupported ones.
            TableItem tableItem = new TableItem( table, SWT.NONE );
            if( val instanceof IFile )
            {
               IFile ifi = (IFile)val;
               tableItem.setText( (new StringBuilder(" ")).append(keyText).append(" - ").append(ifi.getProjectRelativePath().toString()).toString() );
               cTableRows.add( ifi );
               if( cInitialSelection != null )
               {
                  // setSelection raises no event; the handleTableSelection call at the end of
                  // createCustomArea applies the preselection to result and the buttons.
                  if( ifi.equals( cInitialSelection ) == true )
                     table.setSelection( cTableRows.size() - 1 );
               }
            }
            else if( val instanceof String )
            {
               String tmpVal = (String)val;
               // make sure directory names are correctly formatted
               if( File.separator.equals( "/" ) == false )
               {
                  tmpVal = tmpVal.replaceAll( "\\\\", "/" );
               }
               tableItem.setText( (new StringBuilder(" ")).append(keyText).append(" - ").append(tmpVal).toString() );
               // The converted path is what ends up in result.
               cTableRows.add( tmpVal );
            }
            else
               tableItem.setText( (new StringBuilder("Invalid item type [")).append( val.getClass().getName() ).append("]").toString() );
            tableItem.setImage( img );
         }
      }

      // set whether or not it might make sense to rename
      if( (hasOutgoingNew == true) && (hasIncomingNew == true) )
      {
         cAllowRename = true;
      }
      else
         cAllowRename = false;
   }

   /**
    * Returns the map's own Vector for the given diff type, or null if that type is absent.
    */
   public Vector getTableRows( Integer diffType )
   {
      return (Vector)cSyncDiffs.get( diffType );
   }

   /**
    * Maps the pressed button to its code; MessageDialog.buttonPressed stores that code as the
    * return code and closes the dialog.
    */
   public void widgetSelected( SelectionEvent e )
   {
      if( e.getSource() == extractButt )
         buttonPressed( extractCode );
      else if( e.getSource() == addSourceButt )
      {
         // The label set by handleTableSelection decides between adding and deleting source.
         if( addSourceButt.getText().equals( DelSourceButtTxt ) == true )
            buttonPressed( deleteSourceCode );
         else
            buttonPressed( addSourceCode );
      }
      else if( e.getSource() == checkInButt )
      {
         // The rename label means the single selected workspace file is to be checked in as a
         // rename.
         if( checkInButt.getText().equals( CheckInAsRenameTxt ) == true )
            buttonPressed( checkInAsRenameCode );
         else
            buttonPressed( checkInCode );
      }
      else if( e.getSource() == unlockButt )
         buttonPressed( unlockCode );
      else if( e.getSource() == compareButt )
         buttonPressed( compareCode );
      else if( e.getSource() == mergeButt )
         buttonPressed( mergeCode );
      else if( e.getSource() == forceLoadButt )
         buttonPressed( forceLoadCode );
      else if( e.getSource() == includeButt )
         buttonPressed( includeCode );
      else
         buttonPressed( 0 );
   }

   public void widgetDefaultSelected( SelectionEvent e )
   {
   }

   public void mouseEnter( MouseEvent e )
   {
   }

   public void mouseExit( MouseEvent e )
   {
   }

   /**
    * Builds the tooltip for the row under the pointer from its path text and the icon that marks
    * its diff type.
    */
   public void mouseHover( MouseEvent e )
   {
      // getItem returns null when the point is below the last row or outside all rows, which
      // clears the tooltip.
      TableItem it = table.getItem( new Point(e.x, e.y) );
      if( it == null )
      {
         table.setToolTipText( null );
         return;
      }
      int row = table.indexOf( it );
      if( row == -1 )
      {
         table.setToolTipText( null );
         return;
      }
      Image img = it.getImage();

      // strip text before " - " to get just the filename
      String txt = it.getText();
      // Takes the text after the first " - ", so " Merge        - src/A.java" yields "src/A.java";
      // rows without the separator keep their full text.
      int ind = txt.indexOf( " - " );
      if( ind != -1 )
         txt = txt.substring( ind + 3 );
      if( img == addSourceImage )
         table.setToolTipText( (new StringBuilder(String.valueOf( txt ))).append("\nItem is new to the Eclipse workspace and needs to be added to the SolroTor repository.\n" +
                                                                                 "Or, item can possibly be re-linked as a renamed or moved repository resource.").toString() );
      else if( img == checkInImage )
         table.setToolTipText( (new StringBuilder(String.valueOf( txt ))).append("\nItem is checked-out to the Eclipse workspace and needs to be checked back into" +
                                                                                 " to the SolroTor repository").toString() );
      else if( img == checkOutImage )
         table.setToolTipText( (new StringBuilder(String.valueOf( txt ))).append("\nItem is new to the SolroTor repository and needs to be extracted into " +
                                                                                 "the Eclipse workspace.\nOr, item can possibly be deleted from the SolroTor repository.").toString() );
      else if( img == mergeImage )
         table.setToolTipText( (new StringBuilder(String.valueOf( txt ))).append("\nItem is different between the Eclipse workspace and the SolroTor " +
                                                                                 "repository and therefore needs to be merged or loaded").toString() );
      else
         table.setToolTipText( (new StringBuilder(String.valueOf( txt ))).append("\nUnrecognized image on row ").append(row).toString());
   }
}
