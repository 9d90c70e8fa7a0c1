/*
 * Builds a two-item tree viewer in a throwaway child shell on the UI thread, labels it with a
 * minimal subclass of the label provider, and checks that each item shows that subclass's title
 * and that the second item uses the title font. What the widgets report is copied into an array
 * inside syncExec, so the assertions run on the test thread after the shell is gone.
 */
package com.privavik.pulse.client.common.ui.tests;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.privavik.pulse.client.common.ui.PrettyTreeLabelProvider;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.viewers.TreeNode;
import org.eclipse.jface.viewers.TreeNodeContentProvider;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.PlatformUI;
import org.junit.jupiter.api.Test;

public class PrettyTreeLabelProviderTest {

	@Test
	public void treeShowsEachTitleInTitleFont() {
		// Slots hold the two item texts, the second item's font and the expected font; widgets may
		// only be read on the UI thread, so all four are filled inside syncExec.
		final Object[] shown = new Object[4];
		PlatformUI.getWorkbench().getDisplay().syncExec(() -> {
			// Parented to the active workbench window's shell and disposed in the finally block,
			// so a failed read does not leave a stray shell open.
			Shell shell = new Shell(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell());
			try {
				TreeViewer viewer = new TreeViewer(shell);
				viewer.setContentProvider(new TreeNodeContentProvider());
				viewer.setLabelProvider(new TitleLabelProvider());
				// With TreeNodeContentProvider an array input gives one top-level item per node,
				// in array order, so items[0] is Pulse and items[1] is Updates.
				viewer.setInput(new TreeNode[] { new TreeNode("Pulse"), new TreeNode("Updates") });
				TreeItem[] items = viewer.getTree().getItems();
				shown[0] = items[0].getText();
				shown[1] = items[1].getText();
				// Column 0 is the only column of this tree, so its font is the one the provider
				// chose for the title.
				shown[2] = items[1].getFont(0);
				shown[3] = JFaceResources.getBannerFont();
			} finally {
				shell.dispose();
			}
		});
		assertEquals("Title of Pulse", shown[0]);
		assertEquals("Title of Updates", shown[1]);
		// The banner font is read in the same syncExec as the item font, so both come from the
		// same registry state.
		assertEquals(shown[3], shown[2]);
	}

	/**
	 * Only the title and title font carry values; every other hook returns null, false or 0, so
	 * nothing but the title can shape the label.
	 */
	private static final class TitleLabelProvider extends PrettyTreeLabelProvider {

		public Font getTitleFont(Object element) {
			return JFaceResources.getBannerFont();
		}

		public String getTitle(Object element) {
			// The element is the TreeNode itself, so a node holding "Pulse" yields "Title of
			// Pulse".
			return "Title of " + ((TreeNode) element).getValue();
		}

		public Font getSubtitleFont(Object element) {
			return null;
		}

		public Font getDescriptionFont(Object element) {
			return null;
		}

		public String getSubtitle(Object element) {
			return null;
		}

		public String getDescription(Object element) {
			return null;
		}

		public Image getActionImage(Object element) {
			return null;
		}

		public IAction getAction(Object element) {
			return null;
		}

		public boolean shouldAlwaysDisplayAction(Object element) {
			return false;
		}

		public boolean actionIsEnabled(Object element) {
			return false;
		}

		public int getHeightHint() {
			return 0;
		}

		public Point getDefaultImageSize() {
			return null;
		}
	}
}
