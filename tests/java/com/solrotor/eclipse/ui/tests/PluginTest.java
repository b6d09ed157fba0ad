/*
 * Opens the Repository and CR views by id and checks that the plug-in registered each view as its
 * listener under its key, that a known image descriptor loads, and that the Repository view starts
 * with no rows and offers New Repository Reference.
 */
package com.solrotor.eclipse.ui.tests;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.solrotor.eclipse.ui.SolroTor_UIPlugin;
import com.solrotor.eclipse.ui.views.SolroTor_CRView;
import com.solrotor.eclipse.ui.views.SolroTor_ServerView;

import org.eclipse.ui.IViewPart;
import org.junit.Before;
import org.junit.Test;

/**
 * The plug-in starts from plugin.xml and its two views open.
 */
public class PluginTest {

	@Before
	public void setUp() throws Exception {
		// Resetting before the views open keeps the empty tree asserted below from depending on an
		// earlier test.
		Fixture.reset();
	}

	@Test
	public void viewsOpenEmptyAndRegisterTheirListeners() {
		IViewPart repository = UI.showView(SolroTor_ServerView.SERVER_VIEW_ID);
		IViewPart crs = UI.showView("com.solrotor.eclipse.ui.crview");
		SolroTor_UIPlugin plugin = SolroTor_UIPlugin.getUIPlugin();
		assertSame(repository, plugin.getListener("SERVER_VIEW"));
		assertSame(crs, plugin.getListener("CR_VIEW"));
		assertTrue(crs instanceof SolroTor_CRView);
		assertNotNull(plugin.getImageDescriptor(SolroTor_UIPlugin.MERGE_IMAGE_DESC));
		assertTrue(UI.sync(() -> UI.viewer(repository).getTree().getItemCount() == 0));
		assertTrue(UI.menuLabels(repository).contains("New Repository Reference ..."));
	}
}
