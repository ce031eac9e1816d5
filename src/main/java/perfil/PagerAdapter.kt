/*
 * Supplies the two profile pages to a ViewPager: position 0 builds a PerfilInfo page and position
 * 1 a Rating page, and any other position falls back to PerfilInfo; only the visible page is
 * resumed.
 */
package perfil

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter

class PagerAdapter(fm: FragmentManager?) : FragmentStatePagerAdapter(fm!!, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

    override fun getItem(position: Int): Fragment {
        return when (position) {
            0 ->{
                PerfilInfo()
            }
            1 -> {
                Rating()
            }
            else -> {
                PerfilInfo()
            }
        }
    }

    override fun getCount(): Int {
        return 2
    }
}
