/*
 * Empty activity that the detail screen's search button opens.
 */
package com.dortevex.tvb.modules.search

import androidx.fragment.app.FragmentActivity

class SearchActivity : FragmentActivity()
