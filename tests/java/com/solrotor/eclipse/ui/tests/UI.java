package com.solrotor.eclipse.ui.tests;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.eclipse.core.resources.IResource;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;

/**
 * Drives the workbench from the test thread: runs code on the UI thread, clicks context-menu
 * entries of views, and answers dialogs by finding their widgets.
 */
public class UI {
	private static final long TIMEOUT = 30000;
	// The latest failure of code run with async, reported by the next wait.
	private static volatile Throwable asyncFailure;

	public static Display display() {
		return PlatformUI.getWorkbench().getDisplay();
	}

	public static <T> T sync(Callable<T> code) {
		Object[] result = new Object[1];
		Throwable[] failure = new Throwable[1];
		display().syncExec(() -> {
			try {
				result[0] = code.call();
			} catch (Throwable t) {
				failure[0] = t;
			}
		});
		if (failure[0] != null) {
			throw new RuntimeException(failure[0]);
		}
		@SuppressWarnings("unchecked")
		T value = (T) result[0];
		return value;
	}

	public static void syncRun(Runnable code) {
		sync(() -> {
			code.run();
			return null;
		});
	}

	/**
	 * Runs code on the UI thread without waiting: for code that opens a modal dialog.
	 */
	public static void async(Runnable code) {
		display().asyncExec(() -> {
			try {
				code.run();
			} catch (Throwable t) {
				asyncFailure = t;
				t.printStackTrace(System.out);
			}
		});
	}

	public static IWorkbenchPage page() {
		return sync(() -> PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage());
	}

	public static IViewPart showView(String id) {
		return sync(() -> page().showView(id));
	}

	public static TreeViewer viewer(IViewPart view) {
		return sync(() -> (TreeViewer) view.getSite().getSelectionProvider());
	}

	public static void select(IViewPart view, Object... elements) {
		syncRun(() -> viewer(view).setSelection(new StructuredSelection(elements), true));
	}

	/**
	 * Expands the rows of a tree view along a path of labels (a row matches when its label
	 * starts with the segment, so "App.java" finds "App.java [1] "), as a user's clicks do, and
	 * selects the last one; returns its element.
	 */
	public static Object selectRow(IViewPart view, String... labels) {
		return sync(() -> {
			Tree tree = viewer(view).getTree();
			TreeItem item = null;
			TreeItem[] items = tree.getItems();
			for (int i = 0; i < labels.length; i++) {
				item = null;
				for (TreeItem candidate : items) {
					if (candidate.getText().startsWith(labels[i])) {
						item = candidate;
						break;
					}
				}
				if (item == null) {
					List<String> seen = new ArrayList<String>();
					for (TreeItem candidate : items) {
						seen.add(candidate.getText());
					}
					throw new AssertionError("No row '" + labels[i] + "' among " + seen);
				}
				if (i < labels.length - 1) {
					Event expand = new Event();
					expand.item = item;
					tree.notifyListeners(SWT.Expand, expand);
					item.setExpanded(true);
					items = item.getItems();
				}
			}
			tree.setSelection(item);
			Event select = new Event();
			select.item = item;
			tree.notifyListeners(SWT.Selection, select);
			return item.getData();
		});
	}

	/**
	 * The labels of the rows below a row (after expanding it), or of the top rows.
	 */
	public static List<String> rowLabels(IViewPart view, String... labels) {
		if (labels.length > 0) {
			selectRow(view, labels);
		}
		return sync(() -> {
			Tree tree = viewer(view).getTree();
			TreeItem[] items = tree.getItems();
			if (labels.length > 0) {
				TreeItem row = tree.getSelection()[0];
				Event expand = new Event();
				expand.item = row;
				tree.notifyListeners(SWT.Expand, expand);
				row.setExpanded(true);
				items = row.getItems();
			}
			List<String> result = new ArrayList<String>();
			for (TreeItem item : items) {
				result.add(item.getText());
			}
			return result;
		});
	}

	/**
	 * The labels of the view's context menu, as it shows for the current selection.
	 */
	public static List<String> menuLabels(IViewPart view) {
		Menu menu = showMenu(view);
		List<String> labels = sync(() -> {
			List<String> result = new ArrayList<String>();
			for (MenuItem item : menu.getItems()) {
				result.add(clean(item.getText()) + (item.isEnabled() ? "" : " (disabled)"));
			}
			return result;
		});
		syncRun(() -> menu.setVisible(false));
		return labels;
	}

	/**
	 * Chooses an entry of the view's context menu; dialogs it opens are left to the caller.
	 */
	public static void menu(IViewPart view, String label) {
		Menu menu = showMenu(view);
		MenuItem item = sync(() -> {
			for (MenuItem candidate : menu.getItems()) {
				if (clean(candidate.getText()).equals(label) && candidate.isEnabled()) {
					return candidate;
				}
			}
			return null;
		});
		choose(menu, item);
		if (item == null) {
			fail("No enabled menu entry '" + label + "' in " + menuLabels(view));
		}
	}

	/**
	 * Chooses an entry of the Team menu of a workspace resource, as the Project Explorer shows
	 * it; dialogs it opens are left to the caller.
	 */
	public static void teamMenu(IResource resource, String label) {
		if (!teamMenuItem(resource, label, new ArrayList<String>())) {
			fail("No enabled Team menu entry '" + label + "' for " + resource + " in " + teamMenuLabels(resource));
		}
	}

	/**
	 * The labels of the Team menu of a workspace resource (empty when there is no Team menu).
	 */
	public static List<String> teamMenuLabels(IResource resource) {
		List<String> labels = new ArrayList<String>();
		teamMenuItem(resource, null, labels);
		return labels;
	}

	/**
	 * Pops the Project Explorer's menu up on the resource and collects the Team menu's labels;
	 * when one is the label given, hides the menu and chooses it (as a click does), and returns
	 * true.
	 */
	private static boolean teamMenuItem(IResource resource, String label, List<String> labels) {
		IViewPart explorer = showView("org.eclipse.ui.navigator.ProjectExplorer");
		// A new explorer ignores a selection while it is still filling itself: try again.
		for (int i = 0; i < 20 && !sync(() -> {
			((org.eclipse.ui.part.ISetSelectionTarget) explorer).selectReveal(new StructuredSelection(resource));
			return ((IStructuredSelection) explorer.getSite().getSelectionProvider().getSelection()).toList().contains(resource);
		}); i++) {
			pause(300);
		}
		Menu menu = sync(() -> {
			Control control = ((org.eclipse.jface.viewers.StructuredViewer) explorer.getSite().getSelectionProvider()).getControl();
			control.setFocus();
			Menu m = control.getMenu();
			m.setVisible(true);
			return m;
		});
		long end = System.currentTimeMillis() + 8000;
		while (System.currentTimeMillis() < end && !sync(() -> {
			for (MenuItem team : menu.getItems()) {
				if (clean(team.getText()).equals("Team")) {
					return true;
				}
			}
			return false;
		})) {
			pause(300);
		}
		pause(300);
		MenuItem found = sync(() -> {
			MenuItem result = null;
			for (MenuItem team : menu.getItems()) {
				if (clean(team.getText()).equals("Team") && team.getMenu() != null) {
					Menu sub = team.getMenu();
					sub.notifyListeners(SWT.Show, new Event());
					for (MenuItem candidate : sub.getItems()) {
						labels.add(clean(candidate.getText()) + (candidate.isEnabled() ? "" : " (disabled)"));
						if (clean(candidate.getText()).equals(label) && candidate.isEnabled()) {
							result = candidate;
						}
					}
				}
			}
			return result;
		});
		choose(menu, found);
		return found != null;
	}

	/**
	 * Hides a popped-up menu and, when an item is given, chooses it right after, before the
	 * menu's contributions are cleaned up.
	 */
	private static void choose(Menu menu, MenuItem item) {
		if (item == null) {
			syncRun(() -> menu.setVisible(false));
			pause(200);
			return;
		}
		async(() -> {
			menu.setVisible(false);
			item.notifyListeners(SWT.Selection, new Event());
		});
		pause(200);
	}

	/**
	 * Pops the view's context menu up, as a right click does, and waits until it is filled.
	 */
	private static Menu showMenu(IViewPart view) {
		Menu menu = sync(() -> {
			Control control = viewer(view).getControl();
			control.setFocus();
			Menu m = control.getMenu();
			m.setVisible(true);
			return m;
		});
		long end = System.currentTimeMillis() + 5000;
		int count = -1;
		while (System.currentTimeMillis() < end) {
			pause(300);
			int now = sync(() -> menu.getItemCount());
			if (now > 0 && now == count) {
				break;
			}
			count = now;
		}
		return menu;
	}

	/**
	 * Waits for a dialog with this title and returns it.
	 */
	public static Shell waitShell(String title) {
		long end = System.currentTimeMillis() + TIMEOUT;
		while (System.currentTimeMillis() < end) {
			checkAsync();
			Shell shell = sync(() -> {
				for (Shell s : display().getShells()) {
					if (s.isVisible() && title.equals(s.getText())) {
						return s;
					}
				}
				return null;
			});
			if (shell != null) {
				return shell;
			}
			pause(100);
		}
		fail("No dialog '" + title + "' appeared; open: " + shellTitles());
		return null;
	}

	public static void waitClosed(Shell shell) {
		long end = System.currentTimeMillis() + TIMEOUT;
		while (!sync(() -> shell.isDisposed())) {
			assertTrue("Dialog '" + sync(() -> shell.getText()) + "' did not close: " + text(shell), System.currentTimeMillis() < end);
			pause(100);
		}
		checkAsync();
	}

	/**
	 * Waits until the UI thread has handled what is queued and no dialog is open.
	 */
	public static void settle() {
		long end = System.currentTimeMillis() + TIMEOUT;
		while (shellTitles().size() > 1) {
			assertTrue("Dialogs still open: " + shellTitles(), System.currentTimeMillis() < end);
			pause(100);
		}
		syncRun(() -> {
			while (display().readAndDispatch()) {
				// handle what is queued
			}
		});
		checkAsync();
	}

	/**
	 * Closes the dialogs a failed test left open, newest first.
	 */
	public static void closeDialogs() {
		for (int i = 0; i < 10 && shellTitles().size() > 1; i++) {
			syncRun(() -> {
				Shell[] shells = display().getShells();
				for (int j = shells.length - 1; j >= 0; j--) {
					if (shells[j].isVisible() && shells[j] != PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell()
							&& shells[j].getParent() != null) {
						shells[j].close();
						return;
					}
				}
			});
			pause(300);
		}
	}

	public static List<String> shellTitles() {
		return sync(() -> {
			List<String> titles = new ArrayList<String>();
			for (Shell s : display().getShells()) {
				if (s.isVisible()) {
					titles.add(s.getText());
				}
			}
			return titles;
		});
	}

	/**
	 * Presses the enabled button with this label ("&" mnemonics ignored).
	 */
	public static void click(Shell shell, String label) {
		Button button = sync(() -> find(shell, Button.class, b -> clean(b.getText()).equals(label) && b.isEnabled()));
		if (button == null) {
			fail("No enabled button '" + label + "' in '" + sync(() -> shell.getText()) + "': " + text(shell));
		}
		async(() -> {
			if ((button.getStyle() & (SWT.CHECK | SWT.RADIO)) != 0) {
				button.setSelection(!button.getSelection());
			}
			button.notifyListeners(SWT.Selection, new Event());
		});
		pause(200);
	}

	/**
	 * Selects the first row of a table, list or combo of the dialog whose text starts with the
	 * given text (any column of a table), as a click does.
	 */
	public static void choose(Shell shell, String text) {
		long end = System.currentTimeMillis() + 5000;
		while (!chooseNow(shell, text) && System.currentTimeMillis() < end) {
			pause(300);
		}
		assertTrue("Nothing to choose starting with '" + text + "' in: " + text(shell), chooseNow(shell, text));
		pause(100);
	}

	private static boolean chooseNow(Shell shell, String text) {
		return sync(() -> {
			List<Control> controls = new ArrayList<Control>();
			collect(shell, Control.class, controls);
			for (Control c : controls) {
				if (c instanceof Table) {
					Table table = (Table) c;
					for (TableItem item : table.getItems()) {
						for (int col = 0; col < Math.max(1, table.getColumnCount()); col++) {
							if (item.getText(col).startsWith(text)) {
								table.setSelection(item);
								Event e = new Event();
								e.item = item;
								table.notifyListeners(SWT.Selection, e);
								return true;
							}
						}
					}
				} else if (c instanceof org.eclipse.swt.widgets.List || c instanceof Combo) {
					String[] items = c instanceof Combo ? ((Combo) c).getItems() : ((org.eclipse.swt.widgets.List) c).getItems();
					for (int i = 0; i < items.length; i++) {
						if (items[i].startsWith(text)) {
							if (c instanceof Combo) {
								((Combo) c).select(i);
							} else {
								((org.eclipse.swt.widgets.List) c).setSelection(i);
							}
							c.notifyListeners(SWT.Selection, new Event());
							return true;
						}
					}
				}
			}
			return false;
		});
	}

	/**
	 * Checks or unchecks the rows of the dialog's check tables whose text starts with the text.
	 */
	public static void check(Shell shell, String text, boolean checked) {
		syncRun(() -> {
			List<Table> tables = new ArrayList<Table>();
			collect(shell, Table.class, tables);
			for (Table table : tables) {
				for (TableItem item : table.getItems()) {
					if (item.getText().startsWith(text)) {
						item.setChecked(checked);
						Event e = new Event();
						e.item = item;
						e.detail = SWT.CHECK;
						table.notifyListeners(SWT.Selection, e);
					}
				}
			}
		});
	}

	/**
	 * Types into the index-th editable text field of the dialog.
	 */
	public static void type(Shell shell, int index, String value) {
		syncRun(() -> {
			List<Text> fields = new ArrayList<Text>();
			collect(shell, Text.class, fields);
			fields.removeIf(t -> (t.getStyle() & SWT.READ_ONLY) != 0 || !t.getEditable());
			fields.get(index).setText(value);
		});
	}

	/**
	 * All the text a dialog shows: labels, text fields and the title area.
	 */
	public static String text(Shell shell) {
		return sync(() -> {
			StringBuilder all = new StringBuilder();
			List<Control> controls = new ArrayList<Control>();
			collect(shell, Control.class, controls);
			for (Control c : controls) {
				if (c instanceof Label) {
					all.append(((Label) c).getText()).append('\n');
				} else if (c instanceof Text) {
					all.append(((Text) c).getText()).append('\n');
				} else if (c instanceof CLabel) {
					all.append(((CLabel) c).getText()).append('\n');
				} else if (c instanceof Table) {
					for (TableItem item : ((Table) c).getItems()) {
						for (int col = 0; col < Math.max(1, ((Table) c).getColumnCount()); col++) {
							all.append(item.getText(col)).append(col + 1 < ((Table) c).getColumnCount() ? " | " : "\n");
						}
					}
				} else if (c instanceof org.eclipse.swt.widgets.List) {
					all.append(String.join("\n", ((org.eclipse.swt.widgets.List) c).getItems())).append('\n');
				}
			}
			return all.toString();
		});
	}

	/**
	 * Waits for a dialog, checks that it says what is expected, and presses a button.
	 */
	public static String answer(String title, String expected, String button) {
		Shell shell = waitShell(title);
		String said = text(shell);
		assertTrue("'" + title + "' says: " + said, said.contains(expected));
		click(shell, button);
		waitClosed(shell);
		return said;
	}

	interface Check<T> {
		boolean test(T t);
	}

	private static <T extends Control> T find(Composite parent, Class<T> type, Check<T> check) {
		List<T> found = new ArrayList<T>();
		collect(parent, type, found);
		for (T t : found) {
			if (check.test(t)) {
				return t;
			}
		}
		return null;
	}

	private static <T extends Control> void collect(Composite parent, Class<T> type, List<T> found) {
		for (Control c : parent.getChildren()) {
			if (type.isInstance(c) && c.isVisible()) {
				found.add(type.cast(c));
			}
			if (c instanceof Composite) {
				collect((Composite) c, type, found);
			}
		}
	}

	private static String clean(String label) {
		String text = label.replace("&", "");
		int tab = text.indexOf('\t');
		return (tab >= 0 ? text.substring(0, tab) : text).trim();
	}

	private static void checkAsync() {
		Throwable t = asyncFailure;
		if (t != null) {
			asyncFailure = null;
			throw new RuntimeException("Failure on the UI thread", t);
		}
	}

	public static void pause(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * Whether the dialog's button with this label is enabled.
	 */
	public static boolean enabled(Shell shell, String label) {
		return sync(() -> find(shell, Button.class, b -> clean(b.getText()).equals(label)).isEnabled());
	}
}
