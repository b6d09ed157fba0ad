/*
 * Shows a tree of servers with their CRs and CR files, where top-level items are servers and their
 * children are CRs. createPartControl builds the viewer over a root element, wires F5,
 * double-click and selection handlers, registers this view with the UI plugin under "CR_VIEW", and
 * creates the actions last. refreshTree runs on the display thread: it records expanded rows by
 * label text and the selected CRs, refreshes, re-expands by matching labels, then reselects
 * through setCurrentCR. addNotify queues that refresh asynchronously, and dispose removes the
 * plugin registration.
 */
package com.solrotor.eclipse.ui.views;

import com.solrotor.eclipse.core.SolroTor_ServerManager;
import com.solrotor.eclipse.core.containers.SolroTor_CR;
import com.solrotor.eclipse.core.containers.SolroTor_CRFile;
import com.solrotor.eclipse.core.containers.SolroTor_Server;
import com.solrotor.eclipse.ui.SolroTor_UIPlugin;
import com.solrotor.eclipse.ui.actions.SolroTor_CRReportAction;
import com.solrotor.eclipse.ui.actions.SolroTor_OpenRepFileAction;
import com.solrotor.eclipse.ui.model.SolroTor_AllRootsElement;
import com.solrotor.eclipse.ui.model.SolroTor_ContentProvider;
import com.solrotor.eclipse.ui.wizards.SolroTor_ReportViewerWizard;

import java.util.Iterator;
import java.util.Vector;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IMemento;
import org.eclipse.ui.IViewSite;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.model.WorkbenchLabelProvider;
import org.eclipse.ui.part.ViewPart;

public class SolroTor_CRView extends ViewPart
{
	private SolroTor_AllRootsElement root;
	private TreeViewer viewer;
	/**
	 * Set at the end of createPartControl, after the F5 listener and context menu that use it are
	 * registered; those read the field only when an event fires.
	 */
	private Action refreshActionItem;
	private Action repviewerActionItem; 

	public SolroTor_CRView()
	{
	}


	public void init(IViewSite site, IMemento memento) throws PartInitException {
		super.init(site, memento);
	}

	
	public void createPartControl (Composite parent)
	{
		// A new root element is built each time the part control is created and becomes the
		// viewer's input below.
		root = new SolroTor_AllRootsElement(true);

		// SWT.MULTI allows several rows to be selected, and handleSelectionChange then narrows
		// such a selection to a single server.
		viewer = new TreeViewer(parent, SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL);
        viewer.setContentProvider(new SolroTor_ContentProvider());
        viewer.setLabelProvider(new WorkbenchLabelProvider());
        viewer.setSorter(new SolroTor_CRSorter());
        viewer.getControl().addKeyListener(new KeyAdapter()
			{	
				public void keyPressed(KeyEvent event) 
				{
					if(event.keyCode==SWT.F5)
					{
						refreshActionItem.run();
					}
				}
			});
        viewer.addDoubleClickListener(new IDoubleClickListener() 
        	{
				public void doubleClick(DoubleClickEvent event) {
					handleDoubleClick(event);
				}
			});
        viewer.addSelectionChangedListener(new ISelectionChangedListener() 
        	{
				public void selectionChanged(SelectionChangedEvent event) {
						handleSelectionChange(event);
       		}
        } );
		
        // Publishing the viewer as the site's selection provider lets the workbench and
        // contributions registered on the context menu see the tree selection.
        getSite().setSelectionProvider(viewer);

		viewer.setInput(root);

		// The same key is passed to removeListener in dispose, which ends the registration.
		SolroTor_UIPlugin.getUIPlugin().addListener("CR_VIEW", this);

		createActionItems();
	}

	/**
	 * asyncExec only queues refreshTree on the UI thread and returns at once. refreshTree's own
	 * syncExec then runs immediately, because it is already on that thread.
	 */
	public void addNotify() 
	{
		Display display = getSite().getShell().getDisplay();
		display.asyncExec(new Runnable(){ 
				 public void run() {
					refreshTree();
				}
		});
	}

	public void dispose()
	{
		SolroTor_UIPlugin.getUIPlugin().removeListener("CR_VIEW");
		super.dispose();
	}

	public void setFocus() 
	{
		viewer.getControl().setFocus();
	}


	public void createActionItems()
	{
		createRefreshActionItem();
		createReportViewerActionItem();
		createMenuItems();
	}

	 /**
	  * setRemoveAllWhenShown(true) empties the manager before each showing, so the listener
	  * re-adds the separator and both actions every time. The "additions" separator is where items
	  * contributed through registerContextMenu are placed.
	  */
	 private void createMenuItems() 
	 {

		 Tree tree = viewer.getTree();
		 MenuManager menu_mgr = new MenuManager();
		 Menu menu = menu_mgr.createContextMenu(tree);

		 menu_mgr.addMenuListener(new IMenuListener() {
				 public void menuAboutToShow(IMenuManager mgr) {
					 mgr.add(new Separator("additions"));
					 mgr.add(repviewerActionItem);
					 mgr.add(refreshActionItem);
				 }
		 });

		 menu_mgr.setRemoveAllWhenShown(true);
		 tree.setMenu(menu);
		 getSite().registerContextMenu(menu_mgr, viewer);

	 }


	/**
		Deal with a double-click event on the tree.  If it's on a CR,
		then we'll bring up the report dialog.  If it's on a file row,
		we'll open the file in the associated report viewer, if
		possible

		@param event The double click event
	*/
	private void handleDoubleClick(DoubleClickEvent event)
	{
		IStructuredSelection selection = (IStructuredSelection)event.getSelection();

		if(selection.isEmpty())
			return;

		// Only the first element decides which action runs, but each action receives the whole
		// selection.
		Object element = selection.getFirstElement();

		if(element instanceof SolroTor_CR)
		{
			// The action is given the selection through selectionChanged, with no proxy action,
			// before run, in the order the workbench would call an action delegate.
			SolroTor_CRReportAction rep = new SolroTor_CRReportAction();

			rep.selectionChanged(null, selection);
			rep.run(null);
		}
		
		if(element instanceof SolroTor_CRFile)
		{
			SolroTor_OpenRepFileAction rep = new SolroTor_OpenRepFileAction();

			rep.selectionChanged(null, selection);
			rep.run(null);
		}
	}


	/**
		Deal with a selection change event.  If we do a multi-selection, then
		the servers called out by each item must match.  If they don't, then
		we remove everything except the entries matching the host server.

		@param event The selection change event
	*/
	 private void handleSelectionChange(SelectionChangedEvent event) 
	 {
		 IStructuredSelection selection = (IStructuredSelection)event.getSelection();
		 
		 if(selection.isEmpty())
			 return;

		 // The first element supplies both the status-line text and the server that every other
		 // selected row must share.
		 Object element = selection.getFirstElement();

		 Vector validSelections = new Vector();

		 Vector server = null;

		 if(element instanceof SolroTor_CRFile)
		 {
			 SolroTor_CRFile file = (SolroTor_CRFile)element;

			 server = file.getParent().getServer();

			 String label = file.getLabel();

			 getViewSite().getActionBars().getStatusLineManager().setMessage(label);
		 }
		 else if(element instanceof SolroTor_CR)
		 {
			 SolroTor_CR cr = (SolroTor_CR)element;

			 server = cr.getServer();

			 String label = "CR " + cr.getName();
			 getViewSite().getActionBars().getStatusLineManager().setMessage(label);
		 }
		 else if(element instanceof SolroTor_Server)
		 {
			 SolroTor_Server svr = (SolroTor_Server)element;

			 server = svr.getServerVector();
			 getViewSite().getActionBars().getStatusLineManager().setMessage(null);
		 }
		 else
		 {
			 getViewSite().getActionBars().getStatusLineManager().setMessage(null);
		 }
		 
		 // A single selection, or a first element of no recognized type, needs no filtering.
		 if(selection.size() <= 1 || server == null) 
			 return;
		 
		 // Servers are compared by the name built from each element's server vector, not by object
		 // identity.
		 String serverName = SolroTor_ServerManager.buildName(server);

		 Iterator selIter = selection.iterator();
		 boolean hasInvalidSelection = false;

		 while(selIter.hasNext())
		 {
			 Object tmpSelection = selIter.next();

			 // An element of no recognized type keeps this empty name and so is kept only if it
			 // equals serverName.
			 String tmpServerName = "";

			 if(tmpSelection instanceof SolroTor_CRFile)
			 {
				 Vector tmpServer = ((SolroTor_CRFile)tmpSelection).getParent().getServer();

				 tmpServerName = SolroTor_ServerManager.buildName(tmpServer);
			 }
			 else if(tmpSelection instanceof SolroTor_CR)
			 {
				 Vector tmpServer = ((SolroTor_CR)tmpSelection).getServer();
				 tmpServerName = SolroTor_ServerManager.buildName(tmpServer);
			 }
			 else if(tmpSelection instanceof SolroTor_Server)
			 {
				 Vector tmpServer = ((SolroTor_Server)tmpSelection).getServerVector();
				 tmpServerName = SolroTor_ServerManager.buildName(tmpServer);
			 }

			 // Example: a CR on server A, a file under a CR on A and a CR on server B are
			 // selected. validSelections gets the first two and hasInvalidSelection is set.
			 if(serverName.equals(tmpServerName))
			 {
				 validSelections.add(tmpSelection);
			 }
			 else
				 hasInvalidSelection = true;
		}

		 if(hasInvalidSelection)
		 {
			 // Setting the selection fires this handler again. On that pass every row matches, so
			 // no further reset happens and the recursion stops.
			 viewer.setSelection(new StructuredSelection(validSelections));
		 }

		 return;

	 }

	/**
	 * Returns the name of the first selected CR, or of the parent CR of a first selected file. It
	 * returns null for a server row, another type or an empty selection.
	 */
	public String getCurrentCR()
	{
		IStructuredSelection currSel;

		currSel = (IStructuredSelection)viewer.getSelection();
		
		if(currSel == null)
			return null;

		Object selectedObj = currSel.getFirstElement();
		
		if(selectedObj == null)
			return null;

		if(selectedObj instanceof SolroTor_CR)
		{
			return ((SolroTor_CR)selectedObj).getName();
		}
		else if(selectedObj instanceof SolroTor_CRFile)
		{
			SolroTor_CRFile crf = (SolroTor_CRFile)selectedObj;

			return crf.getParent().getName();
		}	
		
		return null;
	}



	/**
	 * A selected file adds its parent CR, so a CR selected together with one of its files appears
	 * twice. Server rows are skipped, and the result is empty rather than null when no CR is
	 * involved.
	 */
	public Vector getSelectedCRs()
	{

		IStructuredSelection currSel;

		currSel = (IStructuredSelection)viewer.getSelection();
		
		if(currSel == null)
			return null;

		Object[] selectedObjs = currSel.toArray();

		Vector crs = new Vector();

		for(int i=0; i<selectedObjs.length; i++)
		{
			if(selectedObjs[i] instanceof SolroTor_CR)
			{
				crs.add((SolroTor_CR)selectedObjs[i]);
			}
			else if(selectedObjs[i] instanceof SolroTor_CRFile)
			{
				SolroTor_CRFile crf = (SolroTor_CRFile)selectedObjs[i];

				crs.add(crf.getParent());
			}	
		}
		
		return crs;
	}


	/**
	 * Every element of crs must be a SolroTor_CR. Items are picked straight from the SWT tree
	 * by label text, not through the viewer.
	 */
	public void setCurrentCR(Vector crs)
	{
		Vector selectedItems = new Vector();

		Tree theTree = viewer.getTree();

		for(int i=0;i<crs.size();i++)
		{

		String cr = ((SolroTor_CR)crs.elementAt(i)).getName();
		Vector currentServer = ((SolroTor_CR)crs.elementAt(i)).getServer();

		// Rebuilds the server row's label as user@host:port (project->generic). For example, "u",
		// "h", "p", "x" and "g" give "u@h:p (x->g)". The CR is skipped if this text differs from
		// the label the tree shows.
		String server = ((String)currentServer.get(SolroTor_Server.VEC_USER_NAME_INDEX) + "@");

		server += ((String)currentServer.get(SolroTor_Server.VEC_SERVER_HOST_INDEX) + ":" + (String)currentServer.get(SolroTor_Server.VEC_SERVER_PORT_INDEX));

		server += (" (" + (String)currentServer.get(SolroTor_Server.VEC_PROJECT_INDEX) + "->" + (String)currentServer.get(SolroTor_Server.VEC_GENERIC_INDEX) + ")");

		TreeItem[] serverItems = theTree.getItems();

		TreeItem[] items = (TreeItem[]) null;

		// Only top-level items are searched for the server. Children of a collapsed server may not
		// exist yet as tree items, in which case the CR is not found.
		for(int j=0; j<serverItems.length; j++)
		{
			if(serverItems[j].getText().equals(server))
			{
				items = serverItems[j].getItems();
				break;
			}
		}
	
		if(items != null)
		{
			for(int j=0; j<items.length; j++)
			{
				// This is a prefix match, and the first matching child wins. For example, CR "12"
				// selects a row labelled "123 ..." if that row comes before its own.
				if(items[j].getText().startsWith(cr))
				{
					selectedItems.add(items[j]);
					break;
				}
			}
		}
		}

		// Tree.setSelection needs an array, so the collected items are copied out of the Vector.
		TreeItem[] selection = new TreeItem[selectedItems.size()];

		for(int i=0; i<selectedItems.size(); i++)
		{
			selection[i] = (TreeItem)selectedItems.elementAt(i);
		}

		theTree.setSelection(selection);
		// The widget does not tell the viewer's listeners (the menu's actions); the viewer does.
		viewer.setSelection(viewer.getSelection());
	}


	public void refreshTree()
	{
		Display display = getSite().getShell().getDisplay();
		
		// syncExec blocks the caller until the runnable finishes on the UI thread, so the tree is
		// rebuilt when refreshTree returns.
		display.syncExec(new Runnable() {
						public void run() 
						{
							// CR labels from all expanded servers go into one flat list. A CR
							// expanded under one server therefore re-expands a CR with the same
							// label under any other expanded server.
							Vector expandedCR = new Vector();
							Vector expandedServer = new Vector();
							Tree theTree = viewer.getTree();
							TreeItem[] treeServerIts = theTree.getItems();
							int i,j,k;
						
							 for(i=0; i<treeServerIts.length; i++)
							 {
								 if(treeServerIts[i].getExpanded())
								 {
									expandedServer.add(treeServerIts[i].getText());
									TreeItem[] crTreeIts = treeServerIts[i].getItems();
							
									for(j=0; j<crTreeIts.length; j++)
									{
										if(crTreeIts[j].getExpanded())
											expandedCR.addElement(crTreeIts[j].getText());
									}
								 }
							 }
							
							// Get the selected items, so we can re-select them later
							Vector selectedCrs = getSelectedCRs();
						
							// After this refresh, rows are matched back to the saved state only by
							// their label text.
							viewer.refresh();
						
							theTree = viewer.getTree();
							treeServerIts = theTree.getItems();
							Object[] expandedItems = (Object[]) null;
							
							 // Servers whose label was saved as expanded are opened again before
							 // their CR rows are looked at.
							 for(i=0; i<treeServerIts.length; i++)
							 {
								 for(int m=0; m<expandedServer.size(); m++)
								 {
									if(treeServerIts[i].getText().equals(expandedServer.elementAt(m).toString()))
									{
									   treeServerIts[i].setExpanded(true);
									}
								 }
							 }
							
							// Refreshing each expanded element builds its child items before the
							// next loop reads the CR rows by text.
							expandedItems = viewer.getExpandedElements();
							for(i=0;i<expandedItems.length;i++)
							   viewer.refresh(expandedItems[i]);
							
							for(i=0; i<treeServerIts.length; i++)
							{
								for(int m=0;m<expandedServer.size(); m++)
								{
									if(treeServerIts[i].getText().equals(expandedServer.elementAt(m).toString()))
									{
										TreeItem[] crTreeIts = treeServerIts[i].getItems();
										for(j=0; j<crTreeIts.length; j++)
										{
											for(k=0;k<expandedCR.size();k++)
											{
												if(crTreeIts[j].getText().equals((String)expandedCR.elementAt(k)))
													crTreeIts[j].setExpanded(true);
											}
										}
									}
								}
							}
							// Expanded CRs are refreshed again so that their file rows reflect the
							// current contents.
							Object[] expandedObj = viewer.getExpandedElements();
							for(i=0; i<expandedObj.length; i++)
							{
								if(expandedObj[i] instanceof SolroTor_CR)
									viewer.refresh(expandedObj[i]);
							}
							
							// getSelectedCRs returns null only for a null selection. setCurrentCR
							// also pushes the restored selection through the viewer to its
							// listeners.
							if(selectedCrs != null)
								setCurrentCR(selectedCrs);
						}
		});

 
	}


	/**
	 * Runs the same refreshTree path as the F5 key, using the plugin's "REFRESH" image.
	 */
	private void createRefreshActionItem()
	{
		ImageDescriptor descriptor = SolroTor_UIPlugin.getUIPlugin().getImageDescriptor("REFRESH");
		refreshActionItem = new Action("Refresh View", descriptor) {
			public void run()
			{
				refreshTree();
			}
		};
	}

	/**
	 * The wizard dialog opens on the tree's shell and blocks until it is closed; its return code
	 * is not used.
	 */
	private void createReportViewerActionItem()
	{
		ImageDescriptor descriptor = SolroTor_UIPlugin.getUIPlugin().getImageDescriptor("REPOSITORY");
		repviewerActionItem = new Action("Set Report Viewer", descriptor) {
			public void run()
			{
				SolroTor_ReportViewerWizard wizard = new SolroTor_ReportViewerWizard();
				WizardDialog dialog = new WizardDialog(viewer.getTree().getShell(),wizard);
				dialog.open();
			}
		};
	}
}
