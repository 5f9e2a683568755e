/*
 * Empty activity that the detail screen's history button opens.
 */
package com.dortevex.tvb.modules.historycollection

import androidx.fragment.app.FragmentActivity

class HistoryCollectionActivity : FragmentActivity()
