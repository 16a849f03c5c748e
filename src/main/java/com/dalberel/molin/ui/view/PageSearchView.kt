package com.dalberel.molin.ui.view

import android.content.Context
import android.util.AttributeSet

/**
 * The search page: the player only hides it on back.
 */
class PageSearchView(context: Context, attrs: AttributeSet?) : PageView(context, attrs)
