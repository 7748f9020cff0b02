package com.fenlara.lib;

import com.android.sdksandbox.flags.FakeFeatureFlagsImpl;
import com.android.sdksandbox.flags.FeatureFlagsImpl;
import com.android.sdksandbox.flags.Flags;
import org.robolectric.util.ReflectionHelpers;

/**
 * SDK 35's ActivityThread.performLaunchActivity (reached through LocalActivityManager, i.e.
 * ActivityGroup / TabActivity with intent tabs) calls
 * SdkSandboxActivityAuthority.isSdkSandboxActivityIntent(mSystemContext, intent) when the aconfig
 * flag sandbox_activity_sdk_based_context is on (hard-coded true in android-all 15). Under
 * Robolectric mSystemContext is null (NPE), and with a system context IPackageManager
 * .getSdkSandboxPackageName() is unsupported. Turning the flag off avoids the whole branch.
 * Call inside the Robolectric sandbox (e.g. from a @Before method).
 */
final class SdkSandboxFlagFix {
	/**
	 * No instances; only apply() is used.
	 */
	private SdkSandboxFlagFix() {}

	static void apply() {
		// The fake wraps the real flags, so every flag except this one keeps its value.
		FakeFeatureFlagsImpl flags = new FakeFeatureFlagsImpl(new FeatureFlagsImpl());
		flags.setFlag(Flags.FLAG_SANDBOX_ACTIVITY_SDK_BASED_CONTEXT, false);
		// This must run before any ActivityGroup starts its children.
		ReflectionHelpers.setStaticField(Flags.class, "FEATURE_FLAGS", flags);
	}
}
