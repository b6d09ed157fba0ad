/*
 * Plugin activator kept as a static singleton, plus static helpers for workbench windows, pages,
 * shells and editors. start registers one adapter factory for five remote container classes, loads
 * the image descriptors, subscribes to workspace resource changes and caches preferences from the
 * core server manager. stop removes the subscription. Each resource change walks the delta tree
 * and clears the stored status property on derived files marked CHECKED_OUT. The static helpers
 * reach the workbench through the instance that the constructor stores, so they need the plugin to
 * have been constructed.
 */
package com.solrotor.eclipse.ui;

import com.solrotor.eclipse.core.SolroTor_CorePlugin;
import com.solrotor.eclipse.core.containers.SolroTor_CR;
import com.solrotor.eclipse.core.containers.SolroTor_CRFile;
import com.solrotor.eclipse.core.containers.SolroTor_RemoteDir;
import com.solrotor.eclipse.core.containers.SolroTor_RemoteFile;
import com.solrotor.eclipse.core.containers.SolroTor_Server;
import com.solrotor.eclipse.ui.model.SolroTor_AdapterFactory;

import java.net.URL;
import java.util.HashMap;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.team.core.TeamException;
import org.eclipse.ui.IEditorDescriptor;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorRegistry;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.FileEditorInput;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * Plugin for Eclipse UI.
 */
public class SolroTor_UIPlugin extends AbstractUIPlugin implements IResourceChangeListener {
	/**
	 * Set by the constructor and returned by getUIPlugin; it is null until the plugin is
	 * constructed, and the static helpers that go through getUIPlugin depend on it.
	 */
	private static SolroTor_UIPlugin cMe;
	/**
	 * Maps the image key constants below to descriptors; it is filled by initImages during start.
	 */
	private HashMap	images	= new HashMap();
	/**
	 * Named object registry; keys are object names, so a second addListener with the same name
	 * replaces the first entry.
	 */
	private HashMap listeners	= new HashMap();
	/**
	 * Stays null until start loads the preferences from the core plugin; the report viewer
	 * accessors below handle the null case.
	 */
	private HashMap cPrefs		= null;

	/**
	 * Constructor
	 */
	public SolroTor_UIPlugin () {
		super();
		cMe = this;
	}

	/**
	 * Returns the UI plugin associated with this plugin.
	 */
	public static SolroTor_UIPlugin getUIPlugin () {
		return cMe;
	}

	public static IWorkbenchPage getActivePage() {
		// With no active workbench window there is no page to return, so callers must handle null.
		IWorkbenchWindow window = getUIPlugin().getWorkbench().getActiveWorkbenchWindow();
		if ( window != null ) {
			return window.getActivePage();
		}
		return null;
	}
	/**
	 * Check to see if a save is required.  So we can let the person
	 * know before just closing the editor.
	 */
	public static IEditorPart isSaveRequired (IFile file) {
		// Every page of the active window is scanned, but only its dirty editors; the first one
		// whose input maps to the given file is returned, so null means nothing unsaved or no
		// window.
		IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();

		if (window != null) {
			IWorkbenchPage pages[] = window.getPages();
			//  Dirty files
			for (int i = 0; i < pages.length; i++) {
				IEditorPart editors[] = pages[i].getDirtyEditors();
				for (int j=0; j<editors.length; j++) {
					// Editor inputs that are not backed by a workspace file adapt to null and are
					// skipped.
					IFile edit_file = editors[j].getEditorInput().getAdapter(IFile.class);
					if (edit_file != null) {
						if (edit_file.equals(file)) {
							return editors[j];
						}
					}
				}
			}
			// Not found
			return null;
		}
		else {
			return null;
		}
	}
	/**
	 * Close an editor.
	 */
	public static void closeEditor (IFile file) {
		IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();

		if (window != null) {
			IWorkbenchPage page = window.getActivePage();
			// Only the active editor of the active page is checked, so other editors open on the
			// same file stay open. A window without a page has no editor.
			IEditorPart edit = page == null ? null : page.getActiveEditor();
			if (edit != null) {
				IFile edit_file = edit.getEditorInput().getAdapter(IFile.class);
				if (edit_file != null) {
					if (edit_file.equals(file)) {
						// Passing false closes without a save prompt, so unsaved edits are
						// dropped; callers can check isSaveRequired first.
						page.closeEditor(edit,false);
					}
				}
			}
		}
	}
	/**
	 * Open a local file.
	 */
	public static void openEditor (IFile file) {
		IWorkbench wbench = getUIPlugin().getWorkbench();
		IWorkbenchPage page = getActivePage();
		// Without an active page there is nowhere to open the editor.
		if (page == null) {
			return;
		}

		IEditorRegistry fm = wbench.getEditorRegistry();
		// The default editor is looked up by file name; when none is registered, the generic text
		// editor id is used instead.
		IEditorDescriptor desc = fm.getDefaultEditor(file.getName());
		String editorid = null;
		if (desc == null) {
			editorid = "org.eclipse.ui.DefaultTextEditor";	//$NON-NLS-1$
		}
		else {
			editorid = desc.getId();
		}

		try {
			page.openEditor(new FileEditorInput(file), editorid);
		} catch (CoreException e) {
			// A failed open is logged rather than rethrown, so callers get no signal that it
			// failed.
			logStatus(e.getStatus());
		}
	}
	public static Shell getActiveShell () {
		// Returns null when there is no active workbench window, which callers must handle before
		// parenting dialogs on it.
		IWorkbenchWindow window = getUIPlugin().getWorkbench().getActiveWorkbenchWindow();

		if (window != null) {
			return window.getShell();
		}

		return null;
	}

	/**
	 * Returns the workspace instance.
	 */
	public static IWorkspace getWorkspace () {
		return ResourcesPlugin.getWorkspace();
	}

	/**
	 * Returns the workspace root.
	 */
	public IWorkspaceRoot getWorkspaceRoot () {
		return getWorkspace().getRoot();
	}

	/**
	 *	Returns the image descriptor registered under the given key.
	 * 
	 *  @param fullPath the image key
	 *  @return the image descriptor
	 */
	public ImageDescriptor getImageDescriptor (String fullPath) {
		// Returns null for an unknown key or when start has not yet loaded the images.
		return (ImageDescriptor)images.get(fullPath);
	}

	/**
	 * Logs the given status to the plugin log.
	 *
	 * @param status the status to log
	 * @see org.eclipse.core.runtime.IStatus
	 */
	public static void logStatus(IStatus status) {
		getUIPlugin().getLog().log(status);
	}

	/**
	 * Log a report error to log file.
	 */
	public static void logError (String message, Throwable throwable) {
		// Builds an ERROR status with the plugin id, using the severity value as the status code.
		getUIPlugin().getLog().log(new Status (IStatus.ERROR, SolroTor_Constants.PluginID, IStatus.ERROR, message, throwable));
	}

	// STATIC DATA

	public static String REPOSITORY_IMAGE_DESC		= "REPOSITORY";
	/**
	 * Each constant is a key under which initImages stores a descriptor, for use with
	 * getImageDescriptor.
	 */
	public static String REPOSITORY_IN_IMAGE_DESC	= "REPOSITORY_IN";
	public static String REPOSITORY_SSL_IMAGE_DESC	= "REPOSITORY_SSL";
	public static String CHANGE_REQUEST_IMAGE_DESC	= "CR_OBJECT";
	public static String CHECKED_OUT_IMAGE_DESC		= "CHECKED_OUT";
	public static String CHECKED_OUT_OTHER_IMAGE_DESC = "CHECKED_OUT_OTHER";
	public static String CHECKED_OUT_SOFT_IMAGE_DESC = "CHECKED_OUT_SOFT";
	public static String REFRESH_IMAGE_DESC			= "REFRESH";
	public static String BLUE_CIRCLE_IMAGE_DESC		= "BLUE_CIRCLE";
	public static String PROPERTIES_IMAGE_DESC		= "PROPERTIES";
	public static String COMMON_IMAGE_DESC			= "COMMON";
	public static String ADD_SOURCE_IMAGE_DESC		= "ADD_SOURCE";
	public static String CHECK_IN_IMAGE_DESC		= "CHECK_IN";
	public static String CHECK_OUT_IMAGE_DESC		= "CHECK_OUT";
	public static String MERGE_IMAGE_DESC			= "MERGE";

	/**
	 * Initialize the images.
	 */
	private void initImages() {
		try {
			// The image paths have no leading slash, so they resolve relative to this class's
			// package.
			URL img_url = SolroTor_UIPlugin.class.getResource("images/repo.gif");
			ImageDescriptor image_desc = ImageDescriptor.createFromURL(img_url);
			images.put(REPOSITORY_IMAGE_DESC, image_desc);

			img_url = SolroTor_UIPlugin.class.getResource("images/repo_in.gif");
			image_desc = ImageDescriptor.createFromURL(img_url);
			images.put(REPOSITORY_IN_IMAGE_DESC, image_desc);

			img_url = SolroTor_UIPlugin.class.getResource("images/repo_ssl.gif");
			image_desc = ImageDescriptor.createFromURL(img_url);
			images.put(REPOSITORY_SSL_IMAGE_DESC, image_desc);

			img_url = SolroTor_UIPlugin.class.getResource("images/crobj.gif");
			image_desc = ImageDescriptor.createFromURL(img_url);
			images.put(CHANGE_REQUEST_IMAGE_DESC, image_desc);

			img_url = SolroTor_UIPlugin.class.getResource("images/checkedout.gif");
			image_desc = ImageDescriptor.createFromURL(img_url);
			images.put(CHECKED_OUT_IMAGE_DESC, image_desc);

			img_url = SolroTor_UIPlugin.class.getResource("images/checkedout_other.gif");
			image_desc = ImageDescriptor.createFromURL(img_url);
			images.put(CHECKED_OUT_OTHER_IMAGE_DESC, image_desc);

			img_url = SolroTor_UIPlugin.class.getResource("images/checkedout_soft.gif");
			image_desc = ImageDescriptor.createFromURL(img_url);
			images.put(CHECKED_OUT_SOFT_IMAGE_DESC, image_desc);

			img_url = SolroTor_UIPlugin.class.getResource("images/refresh.gif");
			image_desc = ImageDescriptor.createFromURL(img_url);
			images.put(REFRESH_IMAGE_DESC, image_desc);

			img_url = SolroTor_UIPlugin.class.getResource("images/bluecir.gif");
			image_desc = ImageDescriptor.createFromURL(img_url);
			images.put(BLUE_CIRCLE_IMAGE_DESC, image_desc);

			img_url = SolroTor_UIPlugin.class.getResource("images/props.gif");
			image_desc = ImageDescriptor.createFromURL(img_url);
			images.put(PROPERTIES_IMAGE_DESC, image_desc);

			img_url = SolroTor_UIPlugin.class.getResource("images/common.gif");
			image_desc = ImageDescriptor.createFromURL(img_url);
			images.put(COMMON_IMAGE_DESC, image_desc);

			img_url = SolroTor_UIPlugin.class.getResource("images/addsource.gif");
			image_desc = ImageDescriptor.createFromURL(img_url);
			images.put(ADD_SOURCE_IMAGE_DESC, image_desc);

			img_url = SolroTor_UIPlugin.class.getResource("images/checkin.gif");
			image_desc = ImageDescriptor.createFromURL(img_url);
			images.put(CHECK_IN_IMAGE_DESC, image_desc);

			img_url = SolroTor_UIPlugin.class.getResource("images/checkout.gif");
			image_desc = ImageDescriptor.createFromURL(img_url);
			images.put(CHECK_OUT_IMAGE_DESC, image_desc);

			img_url = SolroTor_UIPlugin.class.getResource("images/mergeIn.gif");
			image_desc = ImageDescriptor.createFromURL(img_url);
			images.put(MERGE_IMAGE_DESC, image_desc);

		}
		catch (Exception e) {
			// One exception stops the remaining loads, so later keys stay unmapped and
			// getImageDescriptor returns null for them; the failure is logged as INFO only.
			Status stat = new Status (Status.INFO, "initImages()", 0, "Exception: "+e.getMessage(), e);
			logStatus(stat);
		}
	}
	/**
	 * Add a listener to the list.
	 * 
	 * Note that the "objectName" should be unique as only one instance of the named object
	 * will be stored.
	 */
	public void addListener (String objectName, Object listener) {
		// Putting under an existing name replaces the earlier object, so at most one object is
		// held per name.
		listeners.put (objectName, listener);
	}
	/**
	 * Remove a listener from the list.
	 */
	public void removeListener (String objectName) {
		listeners.remove(objectName);
	}
	/**
	 * Get a listener.
	 */
	public Object getListener (String objectName) {
		return listeners.get(objectName);
	}

	/**
	 * Startup.
	 */
	public void start (BundleContext context) throws Exception {
		// The base start runs first; the adapter factory then lets the platform adapt server,
		// remote directory, remote file, CR and CR file objects.
		super.start(context);
		SolroTor_AdapterFactory saf = new SolroTor_AdapterFactory();
		Platform.getAdapterManager().registerAdapters(saf, SolroTor_Server.class );
        Platform.getAdapterManager().registerAdapters(saf, SolroTor_RemoteDir.class );
        Platform.getAdapterManager().registerAdapters(saf, SolroTor_RemoteFile.class );
        Platform.getAdapterManager().registerAdapters(saf, SolroTor_CR.class );
        Platform.getAdapterManager().registerAdapters(saf, SolroTor_CRFile.class );

		// Init images
		initImages();

		// Listen for workspace resource changes.
		getWorkspace().addResourceChangeListener(this);

		// Get the preferences
		try {
			// This runs after the listener is registered and the images are loaded, so a failure
			// here leaves both in place while start fails with code -6.
			cPrefs = SolroTor_CorePlugin.getServerManager().getPreferences();
		} catch (TeamException te) {
			throw new CoreException(new Status(IStatus.ERROR, "com.solrotor.eclipse.ui", -6, te.getMessage(), te));
		}
	}
	/**
	 * Shutdown.
	 */
	public void stop (BundleContext context) throws Exception {
		// Unsubscribing before the base stop means no further resource change reaches this plugin
		// after shutdown.
		getWorkspace().removeResourceChangeListener(this);
		super.stop(context);
	}

	/*************************************************
	 * 
	 *  Report Viewer functions
	 * 
	 ************************************************/

	public String getReportViewer () {
		// Null before start succeeds, and also when no viewer has been saved.
		if (cPrefs == null) {
			return null;
		}
		return (String)cPrefs.get(SolroTor_Constants.REPORT_VIEWER);
	}
	public void setReportViewer (String viewer_filename) throws TeamException {
		// The value is persisted first, so if saving throws TeamException the cached map keeps its
		// old value.
		SolroTor_CorePlugin.getServerManager().savePreference(SolroTor_Constants.REPORT_VIEWER, viewer_filename);
		if (cPrefs == null) {
			cPrefs = new HashMap();
		}
		cPrefs.put(SolroTor_Constants.REPORT_VIEWER, viewer_filename);
	}
	/**
	 * If the status is null indicate that it is not checked out.
	 * 
	 * Clean up the delta object from Eclipse.
	 */
	public void resourceChanged (IResourceChangeEvent event) {
		try {
			// The walk starts at the root delta with depth 0; any exception is logged so that none
			// escapes the listener callback.
			processResourceDelta(event.getDelta(), 0, 0);
		} catch (Exception e) {
			Status stat = new Status (Status.ERROR, "SolroTor_UIPlugin::resourceChanged()", 0, "Exception: "+e.getMessage(), e);
			logStatus(stat);
		}
	}
	/**
	 * Process the information.
	 */
	private void processResourceDelta (IResourceDelta current, int recurseLevel, int childCount) {
		try {
			// Some resource change events carry no delta, and this guard ends the walk for them.
			if (current == null) {
				return;
			}

			// Handle the current item
			IResource resource = current.getResource();
			// A missing property becomes the text "null" and a failed read becomes "Exception", so
			// the comparison below never sees null and neither text matches CHECKED_OUT.
			String checkedOutPersistentStatus = null;
			try {
				checkedOutPersistentStatus = resource.getPersistentProperty(SolroTor_Constants.STATUS_QUALIFIED_NAME);
				if (checkedOutPersistentStatus == null) {
					checkedOutPersistentStatus = "null";
				}
			}
			catch (Exception e) {
				checkedOutPersistentStatus = "Exception";
			}
			// See if it needs to be reset.
			if ((resource.getType() == IResource.FILE) && resource.isDerived() && checkedOutPersistentStatus.equals("CHECKED_OUT")) {
				// Setting the property to null removes it, which resourceChanged's doc treats as
				// not checked out.
				resource.setPersistentProperty (SolroTor_Constants.STATUS_QUALIFIED_NAME, null);
			}

			// Recurse down tree
			IResourceDelta[] children = current.getAffectedChildren();
			for (int i=0; i<children.length; i++) {
				processResourceDelta(children[i], recurseLevel+1, i);
			}

		} catch (Exception e) {
			// Each call catches its own errors, so a failure at one node skips only that node's
			// subtree while its siblings are still processed by the parent's loop.
			Status stat = new Status (Status.ERROR, "SolroTor_UIPlugin::processResourceDelta()", 0, "Exception: "+e.getMessage(), e);
			logStatus(stat);
		}
	}
}
