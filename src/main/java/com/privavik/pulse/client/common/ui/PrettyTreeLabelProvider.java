/*
 * An abstract column label provider whose subclasses supply, for each tree element, a title,
 * subtitle and description with their own fonts, an optional action with its image and enablement,
 * a row height hint and a default image size.
 */
package com.privavik.pulse.client.common.ui;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;

public abstract class PrettyTreeLabelProvider extends ColumnLabelProvider {

	/**
	 * The standard JFace font and text lookups return the title's font and title, so a plain
	 * viewer shows only the title line.
	 */
	public Font getFont( Object element ) {
		return getTitleFont( element );
	}

	public String getText( Object element ) {
		return getTitle( element );
	}

	public abstract Font getTitleFont( Object element );

	public abstract Font getSubtitleFont( Object element );

	public abstract Font getDescriptionFont( Object element );

	public abstract String getTitle( Object element );

	public abstract String getSubtitle( Object element );

	public abstract String getDescription( Object element );

	public abstract Image getActionImage( Object element );

	public abstract IAction getAction( Object element );

	public abstract boolean shouldAlwaysDisplayAction( Object element );

	public abstract boolean actionIsEnabled( Object element );

	public abstract int getHeightHint();

	public abstract Point getDefaultImageSize();
}
