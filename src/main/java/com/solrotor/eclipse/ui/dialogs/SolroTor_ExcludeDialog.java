package com.solrotor.eclipse.ui.dialogs;

import com.solrotor.eclipse.ui.SolroTor_Constants;

import java.util.Arrays;
import java.util.Vector;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.eclipse.core.resources.IProject;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;

/**
 * Edits the synchronizer's include and exclude patterns of a project. The patterns are Java
 * regular expressions matched against the whole project-relative path with '/' separators; a
 * leading "*" is read as ".*". A non-empty include list means only matching files are processed;
 * otherwise matching files and folders are ignored.
 * <p>
 * The listed paths (checked at first) give patterns for the file itself, its folder or its file
 * type; patterns can also be typed, replaced and removed. Save gives 0, Cancel 1 and closing the
 * window -1. The lists start from the project's stored properties; getExcludeData() and
 * getIncludeData() give the lists as saved, in the form parseListData() reads (one pattern a line).
 */
public class SolroTor_ExcludeDialog extends MessageDialog
{
   private static String[] cOptions = new String[] { "Save", IDialogConstants.CANCEL_LABEL };

   private static String[] cKinds = new String[] { "The file itself", "Its folder", "Its file type" };
   private static final int KIND_FILE = 0;
   private static final int KIND_FOLDER = 1;
   private static final int KIND_TYPE = 2;

   /** The characters quoted as a one-character class, e.g. "." becomes "[.]". */
   private static final String CLASS_QUOTED = ".$+(){}|?*";
   /** The characters that cannot stand in a class here; they are matched by ".". */
   private static final String ANY_CHAR = "[]^\\";

   private Vector  cPaths = new Vector();
   private Vector  cExclude;                // as saved (or as stored before)
   private Vector  cInclude;
   private Vector  workExclude;             // as edited in the open dialog
   private Vector  workInclude;

   private Table   pathTable;
   private Combo   kindCombo;
   private List    excludeList;
   private List    includeList;
   private List    activeList = null;
   private Text    patternText;
   private Label   errorLabel;

   /**
    * relPaths are project-relative paths (OS or '/' separators) offered as pattern sources; may be
    * empty. The message is shown above the lists.
    */
   public SolroTor_ExcludeDialog( Shell sh, IProject project, Vector<String> relPaths, String message )
   {
      super( sh, "Include/Exclude Files", null, message, NONE, 0, cOptions );
      setShellStyle( getShellStyle() | SWT.RESIZE );

      if( relPaths != null )
      {
         for( int i = 0; i < relPaths.size(); i++ )
         {
            Object obj = relPaths.elementAt( i );
            if( obj != null )
               cPaths.add( portablePath( obj.toString() ));
         }
      }
      String outString = null;
      String inString = null;
      try
      {
         outString = project.getPersistentProperty( SolroTor_Constants.EXCLUDE_FILES_QUALIFIED_NAME );
         inString = project.getPersistentProperty( SolroTor_Constants.INCLUDE_FILES_QUALIFIED_NAME );
      }
      catch( Exception e )
      {
         // An unreadable property starts as an empty list.
      }
      cExclude = parseListData( outString );
      cInclude = parseListData( inString );
   }

   public Control createCustomArea( Composite parent )
   {
      workExclude = new Vector( cExclude );
      workInclude = new Vector( cInclude );
      activeList = null;

      Composite com1 = new Composite( parent, SWT.NONE );
      com1.setLayoutData( new GridData( GridData.FILL_BOTH ));
      com1.setLayout( new GridLayout() );

      // The paths and the pattern kind derived from them
      Group pathGroup = new Group( com1, SWT.NONE );
      pathGroup.setText( "Paths" );
      pathGroup.setLayoutData( new GridData( GridData.FILL_BOTH ));
      GridLayout layout = new GridLayout();
      layout.numColumns = 4;
      pathGroup.setLayout( layout );

      pathTable = new Table( pathGroup, SWT.CHECK | SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER | SWT.FULL_SELECTION );
      GridData data = new GridData( GridData.FILL_BOTH );
      data.heightHint = 120;
      data.widthHint  = 500;
      data.horizontalSpan = 4;
      pathTable.setLayoutData( data );
      TableColumn col = new TableColumn( pathTable, SWT.NONE );
      for( int i = 0; i < cPaths.size(); i++ )
      {
         TableItem item = new TableItem( pathTable, SWT.NONE );
         item.setText( (String)cPaths.elementAt( i ));
         item.setChecked( true );
      }
      col.pack();

      new Label( pathGroup, SWT.NONE ).setText( "Pattern for each checked path:" );
      kindCombo = new Combo( pathGroup, SWT.READ_ONLY | SWT.DROP_DOWN );
      kindCombo.setItems( cKinds );
      kindCombo.select( KIND_FILE );
      Button excludeCheckedButt = new Button( pathGroup, SWT.PUSH );
      excludeCheckedButt.setText( "Exclude Checked" );
      excludeCheckedButt.addListener( SWT.Selection, new Listener() {
         public void handleEvent( Event e ) { addCheckedPaths( workExclude, excludeList ); }
      } );
      Button includeCheckedButt = new Button( pathGroup, SWT.PUSH );
      includeCheckedButt.setText( "Include Checked" );
      includeCheckedButt.addListener( SWT.Selection, new Listener() {
         public void handleEvent( Event e ) { addCheckedPaths( workInclude, includeList ); }
      } );
      boolean havePaths = cPaths.size() > 0;
      kindCombo.setEnabled( havePaths );
      excludeCheckedButt.setEnabled( havePaths );
      includeCheckedButt.setEnabled( havePaths );

      // The two pattern lists and the editor
      Group patternGroup = new Group( com1, SWT.NONE );
      patternGroup.setText( "Patterns (Java regular expressions on project-relative paths; a leading * matches any start)" );
      patternGroup.setLayoutData( new GridData( GridData.FILL_BOTH ));
      layout = new GridLayout();
      layout.numColumns = 2;
      layout.makeColumnsEqualWidth = true;
      patternGroup.setLayout( layout );

      Label excludeLabel = new Label( patternGroup, SWT.WRAP );
      excludeLabel.setText( "Exclude: matching files and folders are ignored" );
      data = new GridData( GridData.FILL_HORIZONTAL );
      data.widthHint = 250;
      excludeLabel.setLayoutData( data );
      Label includeLabel = new Label( patternGroup, SWT.WRAP );
      includeLabel.setText( "Include: if any, only matching files are processed" );
      data = new GridData( GridData.FILL_HORIZONTAL );
      data.widthHint = 250;
      includeLabel.setLayoutData( data );

      excludeList = createPatternList( patternGroup, workExclude );
      includeList = createPatternList( patternGroup, workInclude );

      Composite textRow = new Composite( patternGroup, SWT.NONE );
      data = new GridData( GridData.FILL_HORIZONTAL );
      data.horizontalSpan = 2;
      textRow.setLayoutData( data );
      layout = new GridLayout();
      layout.numColumns = 2;
      layout.marginWidth = 0;
      textRow.setLayout( layout );
      new Label( textRow, SWT.NONE ).setText( "Pattern:" );
      patternText = new Text( textRow, SWT.SINGLE | SWT.BORDER );
      patternText.setLayoutData( new GridData( GridData.FILL_HORIZONTAL ));

      Composite buttons = new Composite( patternGroup, SWT.NONE );
      data = new GridData( GridData.FILL_HORIZONTAL );
      data.horizontalSpan = 2;
      buttons.setLayoutData( data );
      layout = new GridLayout();
      layout.numColumns = 4;
      layout.makeColumnsEqualWidth = true;
      layout.marginWidth = 0;
      buttons.setLayout( layout );
      Button addExcludeButt = pushButton( buttons, "Add to Exclude" );
      addExcludeButt.addListener( SWT.Selection, new Listener() {
         public void handleEvent( Event e ) { addTypedPattern( workExclude, excludeList ); }
      } );
      Button addIncludeButt = pushButton( buttons, "Add to Include" );
      addIncludeButt.addListener( SWT.Selection, new Listener() {
         public void handleEvent( Event e ) { addTypedPattern( workInclude, includeList ); }
      } );
      Button replaceButt = pushButton( buttons, "Replace" );
      replaceButt.addListener( SWT.Selection, new Listener() {
         public void handleEvent( Event e ) { replacePattern(); }
      } );
      Button removeButt = pushButton( buttons, "Remove" );
      removeButt.addListener( SWT.Selection, new Listener() {
         public void handleEvent( Event e ) { removePatterns(); }
      } );

      errorLabel = new Label( patternGroup, SWT.WRAP );
      data = new GridData( GridData.FILL_HORIZONTAL );
      data.horizontalSpan = 2;
      data.widthHint = 500;
      data.heightHint = convertHeightInCharsToPixels( 2 );
      errorLabel.setLayoutData( data );
      return com1;
   }

   /**
    * The exclude patterns as saved (or as stored when the dialog was built), one a line.
    */
   public String getExcludeData()
   {
      return joinListData( cExclude );
   }

   /**
    * The include patterns as saved (or as stored when the dialog was built), one a line.
    */
   public String getIncludeData()
   {
      return joinListData( cInclude );
   }

   /**
    * Turns stored list data (one pattern a line, as the getters give it) into a Vector of pattern
    * Strings. Null or empty data gives an empty Vector; blank lines are skipped.
    */
   public static Vector parseListData( String data )
   {
      Vector result = new Vector();
      if( data == null )
         return result;
      String[] lines = data.split( "\n" );
      for( int i = 0; i < lines.length; i++ )
      {
         String line = lines[i].trim();
         if( line.length() > 0 )
            result.add( line );
      }
      return result;
   }

   protected void buttonPressed( int buttonId )
   {
      if( buttonId == 0 )
      {
         cExclude = new Vector( workExclude );
         cInclude = new Vector( workInclude );
      }
      super.buttonPressed( buttonId );
   }

   private List createPatternList( Composite parent, final Vector patterns )
   {
      final List list = new List( parent, SWT.MULTI | SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL );
      GridData data = new GridData( GridData.FILL_BOTH );
      data.heightHint = 100;
      data.widthHint  = 250;
      list.setLayoutData( data );
      for( int i = 0; i < patterns.size(); i++ )
         list.add( (String)patterns.elementAt( i ));
      list.addListener( SWT.Selection, new Listener() {
         public void handleEvent( Event e )
         {
            // Only one list holds a selection at a time; Replace and Remove act on it.
            activeList = list;
            List other = (list == excludeList) ? includeList : excludeList;
            other.deselectAll();
            int ind = list.getSelectionIndex();
            if( ind != -1 )
               patternText.setText( list.getItem( ind ));
         }
      } );
      return list;
   }

   private Button pushButton( Composite parent, String text )
   {
      Button butt = new Button( parent, SWT.PUSH );
      butt.setText( text );
      butt.setLayoutData( new GridData( GridData.FILL_HORIZONTAL ));
      return butt;
   }

   /**
    * Adds a pattern of the chosen kind for every checked path, skipping duplicates.
    */
   private void addCheckedPaths( Vector patterns, List list )
   {
      int kind = kindCombo.getSelectionIndex();
      int added = 0;
      String skipped = null;
      TableItem[] items = pathTable.getItems();
      for( int i = 0; i < items.length; i++ )
      {
         if( !items[i].getChecked() )
            continue;
         String pattern = patternFor( (String)cPaths.elementAt( i ), kind );
         if( pattern == null )
         {
            if( skipped == null )
               skipped = (String)cPaths.elementAt( i );
            continue;
         }
         if( addPattern( patterns, list, pattern ))
            added++;
      }
      if( added == 0 && skipped == null )
         showError( "No new pattern: check at least one path not yet covered." );
      else if( skipped != null )
         showError( skipped + ( kind == KIND_FOLDER ? " has no folder" : " has no file type" ) + " and was skipped." );
      else
         showError( "" );
   }

   private void addTypedPattern( Vector patterns, List list )
   {
      String pattern = patternText.getText().trim();
      String error = checkPattern( pattern );
      if( error != null )
      {
         showError( error );
         return;
      }
      if( !addPattern( patterns, list, pattern ))
         showError( "The pattern is already in the list." );
      else
         showError( "" );
   }

   private void replacePattern()
   {
      if( activeList == null || activeList.getSelectionIndex() == -1 )
      {
         showError( "Select the pattern to replace first." );
         return;
      }
      String pattern = patternText.getText().trim();
      String error = checkPattern( pattern );
      if( error != null )
      {
         showError( error );
         return;
      }
      Vector patterns = (activeList == excludeList) ? workExclude : workInclude;
      int ind = activeList.getSelectionIndex();
      int existing = patterns.indexOf( pattern );
      if( existing != -1 && existing != ind )
      {
         showError( "The pattern is already in the list." );
         return;
      }
      patterns.setElementAt( pattern, ind );
      activeList.setItem( ind, pattern );
      activeList.setSelection( ind );
      showError( "" );
   }

   private void removePatterns()
   {
      if( activeList == null || activeList.getSelectionCount() == 0 )
      {
         showError( "Select the patterns to remove first." );
         return;
      }
      Vector patterns = (activeList == excludeList) ? workExclude : workInclude;
      int[] ind = activeList.getSelectionIndices();
      Arrays.sort( ind );
      for( int i = ind.length - 1; i >= 0; i-- )
      {
         patterns.removeElementAt( ind[i] );
         activeList.remove( ind[i] );
      }
      showError( "" );
   }

   private boolean addPattern( Vector patterns, List list, String pattern )
   {
      if( patterns.contains( pattern ))
         return false;
      patterns.add( pattern );
      list.add( pattern );
      return true;
   }

   private void showError( String text )
   {
      errorLabel.setText( text );
      errorLabel.getParent().layout();
   }

   /**
    * The pattern of the given kind for a '/' path, or null when the path has no folder or no file
    * type. A folder pattern matches the folder and everything under it.
    */
   private static String patternFor( String path, int kind )
   {
      int slash = path.lastIndexOf( '/' );
      if( kind == KIND_FOLDER )
      {
         if( slash <= 0 )
            return null;
         return quote( path.substring( 0, slash )) + "(/.*)?";
      }
      if( kind == KIND_TYPE )
      {
         String name = path.substring( slash + 1 );
         int dot = name.lastIndexOf( '.' );
         if( dot == -1 || dot == name.length() - 1 )
            return null;
         return "*" + quote( name.substring( dot ));
      }
      return quote( path );
   }

   /**
    * Quotes a path for a regular expression without backslashes, which the matcher would turn
    * into '/'.
    */
   private static String quote( String text )
   {
      StringBuilder sb = new StringBuilder();
      for( int i = 0; i < text.length(); i++ )
      {
         char c = text.charAt( i );
         if( CLASS_QUOTED.indexOf( c ) != -1 )
            sb.append( '[' ).append( c ).append( ']' );
         else if( ANY_CHAR.indexOf( c ) != -1 )
            sb.append( '.' );
         else
            sb.append( c );
      }
      return sb.toString();
   }

   /**
    * Null when the pattern is usable as the synchronizer applies it, else the reason.
    */
   private static String checkPattern( String pattern )
   {
      if( pattern.length() == 0 )
         return "Enter a pattern first.";
      if( pattern.indexOf( '\\' ) != -1 )
         return "Backslashes are read as '/' when matching; write [.] rather than \\. to match a dot.";
      String used = pattern.startsWith( "*" ) ? "." + pattern : pattern;
      try
      {
         Pattern.compile( used );
      }
      catch( PatternSyntaxException e )
      {
         return "Not a valid regular expression: " + e.getDescription();
      }
      return null;
   }

   private static String joinListData( Vector patterns )
   {
      StringBuilder sb = new StringBuilder();
      for( int i = 0; i < patterns.size(); i++ )
      {
         if( i > 0 )
            sb.append( '\n' );
         sb.append( patterns.elementAt( i ));
      }
      return sb.toString();
   }

   /**
    * '/' separators, without a leading "/" or "./", as the synchronizer matches paths.
    */
   private static String portablePath( String path )
   {
      String p = path.replace( '\\', '/' );
      if( p.startsWith( "./" ))
         p = p.substring( 2 );
      while( p.startsWith( "/" ))
         p = p.substring( 1 );
      return p;
   }
}
