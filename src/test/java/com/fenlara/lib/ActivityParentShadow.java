package com.fenlara.lib;

import android.app.Activity;
import android.app.ActivityGroup;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

/**
 * Robolectric's ShadowActivity answers getParent() from a field of its own, which nothing sets for
 * the children that an ActivityGroup starts; this gives them the parent the platform gave them.
 * Group does the same for activities that are ActivityGroups themselves.
 */
@Implements(Activity.class)
public class ActivityParentShadow extends ShadowActivity {

	@RealObject
	private Activity activity;

	@Implementation
	@Override
	protected Activity getParent() {
		// The shadow's own field wins whenever something has set it.
		Activity parent = super.getParent();
		// Otherwise the parent comes from the field the platform sets when it attaches the
		// activity.
		return parent != null ? parent : (Activity) ReflectionHelpers.getField(activity, "mParent");
	}

	@Implements(ActivityGroup.class)
	public static class Group extends ActivityParentShadow {
	}
}
