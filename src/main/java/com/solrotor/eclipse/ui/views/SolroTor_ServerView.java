/*
 * Shows an Eclipse view with a tree of remote servers, their directories and their files.
 * createPartControl builds a TreeViewer with the roots element as its input, wires up the F5,
 * double-click and selection listeners, registers the view with the UI plugin under the key
 * "SERVER_VIEW", and then builds the actions and the context menu. Double-clicking a file runs the
 * open action on it. A selection change shows the path in the status line and trims a
 * multi-selection to the first element's server. refreshTree records the expanded nodes as nested
 * TreeMaps, refreshes the viewer and re-expands those nodes; selectItem walks a slash-separated
 * path down the tree.
 */
package com.solrotor.eclipse.ui.views;

import com.solrotor.eclipse.core.SolroTor_ServerManager;
import com.solrotor.eclipse.core.containers.SolroTor_RemoteDir;
import com.solrotor.eclipse.core.containers.SolroTor_RemoteFile;
import com.solrotor.eclipse.core.containers.SolroTor_Server;
import com.solrotor.eclipse.ui.SolroTor_UIPlugin;
import com.solrotor.eclipse.ui.actions.SolroTor_OpenRepFileAction;
import com.solrotor.eclipse.ui.model.SolroTor_AllRootsElement;
import com.solrotor.eclipse.ui.model.SolroTor_ContentProvider;
import com.solrotor.eclipse.ui.wizards.SolroTor_NewWizard;

import java.util.Iterator;
import java.util.TreeMap;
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

public class SolroTor_ServerView extends ViewPart {
    /**
     * Input of the viewer, built anew each time createPartControl runs.
     */
    private SolroTor_AllRootsElement root;
    private TreeViewer viewer;
    private Action newActionItem;
    private Action refreshActionItem;
    /**
     * Set in init and cleared at the end of createPartControl; no shown method reads it.
     */
    private IMemento memento;
    
    /**
     * Public, static and not final, so it can be reassigned from anywhere.
     */
    public static String SERVER_VIEW_ID = "com.solrotor.eclipse.ui.repositoryview";

    public void init(IViewSite site, IMemento memento) throws PartInitException {
        super.init(site, memento);
        this.memento = memento;
    }
    
    public void createPartControl(Composite parent) {
        root = new SolroTor_AllRootsElement(false);
        viewer = new TreeViewer(parent, SWT.H_SCROLL | SWT.V_SCROLL | SWT.MULTI);
        viewer.setContentProvider(new SolroTor_ContentProvider());
        viewer.setLabelProvider(new WorkbenchLabelProvider());
        viewer.setSorter(new SolroTor_FileSorter());
        // The listener reads refreshActionItem only when a key arrives, which is after
        // createActionItems has assigned that field at the end of this method.
        viewer.getControl().addKeyListener(new KeyAdapter() {
            public void keyPressed(KeyEvent event) {
                if ( event.keyCode == SWT.F5 ) {
                    refreshActionItem.run();
                }
            }
        });
        viewer.addDoubleClickListener(new IDoubleClickListener() {
            public void doubleClick(DoubleClickEvent event) {
                handleDoubleClick(event);
            }
        });
        viewer.addSelectionChangedListener(new ISelectionChangedListener() {
            public void selectionChanged(SelectionChangedEvent event) {
                handleSelectionChange(event);
            }
        });
        getSite().setSelectionProvider(viewer);
        viewer.setInput(root);
        // dispose removes the view under this same key, so at most one server view is registered
        // there at a time.
        SolroTor_UIPlugin.getUIPlugin().addListener(
                "SERVER_VIEW",
                this);
        createActionItems();
        
        memento = null;
    }

    /**
     * Queues the refresh on the display thread and returns before it runs, so any thread can call
     * this.
     */
    public void addNotify() {
        Display display = getSite().getShell().getDisplay();
        display.asyncExec(new Runnable() {
            public void run() {
                viewer.refresh();
            }
        });
    }

    public void dispose() {
        SolroTor_UIPlugin.getUIPlugin().removeListener("SERVER_VIEW");
        super.dispose();
    }
    
    public void setFocus() {
        viewer.getControl().setFocus();
    }

    /**
     * The two actions are built before the menu, although the menu listener reads the fields only
     * when the menu is shown.
     */
    public void createActionItems() {
        createNewActionItem();
        createRefreshActionItem();
        createMenuItems();
    }

    /**
     * Looks only at the first selected element; if it is a file, the whole selection is passed to
     * a new open action, which is run with no action argument.
     */
    private void handleDoubleClick(DoubleClickEvent event) {
        IStructuredSelection selection = (IStructuredSelection) event.getSelection();
        if (selection.isEmpty()) {
            return;
        }

        Object element = selection.getFirstElement();
        if (element instanceof SolroTor_RemoteFile) {
            SolroTor_OpenRepFileAction rep = new SolroTor_OpenRepFileAction();
            rep.selectionChanged(null, selection);
            rep.run(null);        
        }
    }
    
    @SuppressWarnings("unchecked")
    private void handleSelectionChange(SelectionChangedEvent event) {
        IStructuredSelection selection = (IStructuredSelection) event.getSelection();
        if (selection.isEmpty()) {
            return;
        }

        Object element = selection.getFirstElement();
        // Collects the selected elements whose server name matches that of the first element.
        Vector validSelections = new Vector();
        // Server vector of the first element; it stays null for other element types, and then the
        // multi-selection filter is skipped.
        Vector server = null;
        if (element instanceof SolroTor_RemoteFile) {
            SolroTor_RemoteFile file = (SolroTor_RemoteFile) element;
            server = file.getParent().getServer();
            String label = file.getLabel();
            getViewSite().getActionBars().getStatusLineManager().setMessage(label);
        } else if (element instanceof SolroTor_RemoteDir) {
            SolroTor_RemoteDir dir = (SolroTor_RemoteDir) element;
            server = dir.getServer();
            String label = dir.fullPath;
            getViewSite().getActionBars().getStatusLineManager().setMessage(label);
        } else if (element instanceof SolroTor_Server) {
            SolroTor_Server svr = (SolroTor_Server) element;
            server = svr.getServerVector();
            getViewSite().getActionBars().getStatusLineManager().setMessage(null);
        } else {
            getViewSite().getActionBars().getStatusLineManager().setMessage(null);
        }
        
        // Example: the first element is a file on server A and a directory on server B is also
        // selected. B's name differs, so hasInvalidSelection becomes true and the selection is
        // reset to the A elements only.
        if ( selection.size() > 1 ) {
            // Check that the vector from all selections is the same
            if ( server !=null ) {
                String serverName = SolroTor_ServerManager.buildName(server);
                Iterator selIter = selection.iterator();
                boolean hasInvalidSelection = false;
                
                while (selIter.hasNext()) {
                    Object tmpSelection = selIter.next();
                    // Elements of none of the three types keep this initial name and are dropped
                    // unless it matches serverName.
                    String tmpServerName = "";
                    if (tmpSelection instanceof SolroTor_RemoteFile) {
                        Vector tmpServer = ((SolroTor_RemoteFile) tmpSelection).getParent().getServer();
                        tmpServerName = SolroTor_ServerManager.buildName(tmpServer);
                    } else if (tmpSelection instanceof SolroTor_RemoteDir) {
                        Vector tmpServer = ((SolroTor_RemoteDir) tmpSelection).getServer();
                        tmpServerName = SolroTor_ServerManager.buildName(tmpServer);
                    } else if ( tmpSelection instanceof SolroTor_Server ) {
                        Vector tmpServer = ((SolroTor_Server) tmpSelection).getServerVector();
                        tmpServerName = SolroTor_ServerManager.buildName(tmpServer);
                    }
                    
                    if ( serverName.equals(tmpServerName) ) {
                        validSelections.add(tmpSelection);
                    } else {
                        hasInvalidSelection = true;
                    }
                }
                if ( hasInvalidSelection ) {
                    // This fires a second selection change. In that pass every element shares the
                    // first element's server, which still comes first, so the selection is not set
                    // again.
                    viewer.setSelection(new StructuredSelection(validSelections));
                }
            }
        }
           
    }

    private void createMenuItems() {
        Tree tree = viewer.getTree();

        // setRemoveAllWhenShown(true) empties the menu before each showing, so the listener adds
        // the separator and both actions again every time. Registering the menu lets other plugins
        // add entries at "additions".
        MenuManager menu_mgr = new MenuManager();
        Menu menu = menu_mgr.createContextMenu(tree);
        menu_mgr.addMenuListener(new IMenuListener() {
            public void menuAboutToShow(IMenuManager manager) {
                manager.add(new Separator("additions"));
                manager.add(newActionItem);
                manager.add(refreshActionItem);
            }
        });
        menu_mgr.setRemoveAllWhenShown(true);
        tree.setMenu(menu);
        getSite().registerContextMenu(menu_mgr, viewer);
    }
    
    private void createNewActionItem() {
        ImageDescriptor descriptor = 
            SolroTor_UIPlugin.getUIPlugin().getImageDescriptor("REPOSITORY");
        // Opens the new-repository wizard in a dialog whose parent is the tree's shell.
        newActionItem = new Action("New Repository Reference ...", descriptor) {
            public void run() {
                SolroTor_NewWizard wizard = new SolroTor_NewWizard();
                WizardDialog dialog = 
                    new WizardDialog(viewer.getTree().getShell(),wizard);
                dialog.open();
            }
        };
    }

    private void createRefreshActionItem() {
        ImageDescriptor descriptor = 
            SolroTor_UIPlugin.getUIPlugin().getImageDescriptor("REFRESH");
        refreshActionItem = new Action("Refresh View", descriptor) {
            public void run() {
               refreshTree();
            }
        };
    }

    @SuppressWarnings("unchecked")
    public void refreshTree() {
        // syncExec blocks the caller until the runnable has finished on the display thread.
        Display display = getSite().getShell().getDisplay();
        display.syncExec(new Runnable() {
            public void run() {
                // Maps the label of each expanded top-level item to the nested map of its expanded
                // descendants.
                TreeMap expandedTree = new TreeMap();
                Tree theTree = viewer.getTree();
                TreeItem[] treeServerIts = theTree.getItems();
                
        
               for ( int i = 0; i < treeServerIts.length; i++ ) {
                   if (treeServerIts[i].getExpanded()) {
                       expandedTree.put(treeServerIts[i].getText(), getExpandedItems(treeServerIts[i].getItems()));
                   }
               }
               // A refresh can replace tree items, so the items are read again before expanding.
               viewer.refresh();
       
               theTree = viewer.getTree();
               treeServerIts = theTree.getItems();
       
               for ( int i = 0; i < treeServerIts.length; i++ ) {
                   if ( expandedTree.containsKey(treeServerIts[i].getText()) ) {
                       // Expands the item and refreshes its element so that child items exist
                       // before expandItems matches them. Example: a saved map {"S1": {"/a": {}}}
                       // expands S1 first, then its child whose directory path is "/a".
                       treeServerIts[i].setExpanded(true);
                       viewer.refresh(treeServerIts[i].getData());
                       TreeItem[] children = treeServerIts[i].getItems();
                       expandItems(children, (TreeMap)expandedTree.get(treeServerIts[i].getText()) );
                   }        
               }            
            }
               
        });
    }
    
    @SuppressWarnings("unchecked")
    public TreeMap getExpandedItems(TreeItem[] items) {
        TreeMap expandedTree = new TreeMap();
        
        for ( int i = 0; i < items.length; i++ ) {

            if (items[i].getExpanded()) {
                TreeMap childrenMap = new TreeMap();
                String key; 
                if (items[i].getData() instanceof SolroTor_RemoteDir ) {
                    key = ((SolroTor_RemoteDir)items[i].getData()).fullPath;
                } else {
                    key = items[i].getText();
                }
                // Replaces the map allocated above with the map from the recursive call.
                childrenMap = getExpandedItems(items[i].getItems());
                expandedTree.put(key, childrenMap);
            }
        }

        return expandedTree;
    }
    
    @SuppressWarnings("unchecked")
    public void expandItems(TreeItem[] items, TreeMap treeToExpand) {
        
        for ( int i = 0; i < items.length; i++ ) {
            String key;
            if (items[i].getData() instanceof SolroTor_RemoteDir ) {
                key = ((SolroTor_RemoteDir)items[i].getData()).fullPath;
            } else {
                key = items[i].getText();
            }
                        
            if (treeToExpand.containsKey(key)) {
                items[i].setExpanded(true);
                
                viewer.refresh(items[i].getData());
                TreeItem[] children = items[i].getItems();
                // Maps built by getExpandedItems hold no null values, so this test only matters
                // for maps built elsewhere.
                if (((TreeMap)treeToExpand.get(key)) != null ) {
                    expandItems(children, ((TreeMap)treeToExpand.get(key)));
                }
            }
        }
    }
 
    @SuppressWarnings("unchecked")
    public boolean selectItem(String itemPath) {
        int pathInd = 0;
        // String.split drops trailing empty strings, so a trailing slash adds no segment.
        String[] pathVec = itemPath.split("/");
        String nodeStr = pathVec[pathInd];
        
        Tree theTree = viewer.getTree();
        boolean found = false;
        Vector nodesToCheck = new Vector();
        
        for (int i = 0; i < theTree.getItemCount(); i++) {
            nodesToCheck.add(theTree.getItem(i));
        }
        
        while ( nodesToCheck.size() > 0 ) {
            TreeItem item = (TreeItem)nodesToCheck.remove(0);    
                     
                    String itemTxt;
                    if ( item.getData() instanceof SolroTor_RemoteFile ) {
                        SolroTor_RemoteFile rf = (SolroTor_RemoteFile)item.getData();
                        itemTxt = rf.getName();
                    } else {
                        itemTxt = item.getText();
                    }
                    
                    if (itemTxt.equals(nodeStr)) {
                        // Expanding the item and refreshing its element creates the child items
                        // the next segment is matched against.
                        if ( !item.getExpanded() ) {
                            item.setExpanded(true); 
                            viewer.refresh(item.getData());
                        }
                        
                        pathInd++;
                        // Example: "S1/dir/f.txt" has three segments, so the item matched for
                        // "f.txt" is selected once pathInd reaches 3.
                        if ( pathInd == pathVec.length ) {
                            TreeItem[] tia = {item};
                            // The selection is set on the SWT tree directly, not through the
                            // viewer.
                            theTree.setSelection(tia);
                            found = true;
                            break;
                        } else {
                            TreeItem[] children = item.getItems();
                            nodesToCheck.clear();
                            for ( int i = 0; i < children.length; i++ ) {
                                nodesToCheck.add(children[i]);    
                            }
                        }
                        nodeStr = pathVec[pathInd];
                    }
                }
        return found;
    }
    
}
