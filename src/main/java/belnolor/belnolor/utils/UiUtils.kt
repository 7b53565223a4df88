package belnolor.belnolor.utils

import android.app.Activity
import android.graphics.Color
import android.os.Build
import android.view.View
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import kotlin.jvm.JvmStatic

/**
 * UI Utilities for consistent theming and edge-to-edge handling.
 */
object UiUtils {
	
	/**
	 * Sets up edge-to-edge with light status bars and navigation bars.
	 */
	@JvmStatic
	fun setupEdgeToEdgeWithLightStatusBar(activity: Activity, statusBarColorResId: Int?, paddedView: View?) {
		// Defaults removeTop to false, so top padding and status bar color both apply.
		setupEdgeToEdgeWithLightStatusBar(activity, statusBarColorResId, paddedView, false)
	}

	/**
	 * Sets up edge-to-edge with light status bars and navigation bars.
	 * On SDK 34+ the color is drawn as the decor view background instead of using the window color setters.
	 */
	@JvmStatic
	fun setupEdgeToEdgeWithLightStatusBar(
		activity: Activity,
		statusBarColorResId: Int?,
		paddedView: View?,
		removeTop: Boolean
	) {
		val window = activity.window
		WindowCompat.setDecorFitsSystemWindows(window, false)
		
		// 1. Color Setting
		if (statusBarColorResId != null) {
			val color = ContextCompat.getColor(activity, statusBarColorResId)
			// On SDK 34+ the color is painted only when insets are dispatched, and removeTop has
			// no effect here; this listener replaces any earlier one on the decor view.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
				// On SDK 34+, paint the decor view background instead of using the deprecated setters.
				window.decorView.setOnApplyWindowInsetsListener { v, insets ->
					v.setBackgroundColor(color)
					insets
				}
			} else {
				if (!removeTop) {
					@Suppress("DEPRECATION")
					window.statusBarColor = color
				}
				@Suppress("DEPRECATION")
				window.navigationBarColor = Color.TRANSPARENT
			}
		}
		
		// 2. Control Icon Appearance (Dark icons for light bars)
		val windowInsetsController = WindowCompat.getInsetsController(window, window.decorView)
		windowInsetsController.isAppearanceLightStatusBars = true
		windowInsetsController.isAppearanceLightNavigationBars = true

		// 3. Only apply padding IF a view is provided
		if (paddedView != null) {
			ViewCompat.setOnApplyWindowInsetsListener(paddedView) { v: View, insets: WindowInsetsCompat ->
				val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
				
				// Left, right and, with removeTop, top padding keep their current values; bottom
				// always follows the system bar inset.
				if (removeTop) {
					// Only apply bottom padding
					v.setPadding(v.paddingLeft, v.paddingTop, v.paddingRight, systemBars.bottom)
				} else {
					// Apply both top and bottom
					v.setPadding(v.paddingLeft, systemBars.top, v.paddingRight, systemBars.bottom)
				}
				// Insets are returned unconsumed so child views still receive them.
				insets
			}
		}
	}
}
