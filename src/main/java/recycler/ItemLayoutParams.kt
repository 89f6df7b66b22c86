package recycler

import android.view.ViewGroup

class ItemLayoutParams(width: Int, height: Int) : ViewGroup.MarginLayoutParams(width, height) {
    // The adapter position of the item that the view shows.
    var position = 0
}
