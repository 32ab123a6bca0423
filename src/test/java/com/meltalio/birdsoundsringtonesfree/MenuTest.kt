/*
 * Robolectric tests for the side menu that the main screen's toolbar button opens. Each test gets
 * a running main screen and opens the menu through open(), which clicks the button and idles the
 * looper. The tests then check the fragment, the back stack, the button icon, the toolbar items,
 * the rows of the expandable list and what each group click starts. The list that open() returns
 * is the one clickGroup later clicks. resolve() registers a handler for one URL, so a test can
 * check the same click first with no handler and then with one.
 */
package com.meltalio.birdsoundsringtonesfree

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.text.Spanned
import android.text.style.StyleSpan
import android.text.style.URLSpan
import android.view.View
import android.widget.ExpandableListView
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.FragmentActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MenuTest {
  /**
   * Application context, used for string resources, the shadow package manager and the queue of
   * started activities.
   */
  private val app = RuntimeEnvironment.getApplication()

  @Before fun setUp() = Host.reset()

  /**
   * Looks the fragment up by its container id; the cast throws if that container holds no
   * MenuFragment.
   */
  private fun menu(main: MainActivity) = main.supportFragmentManager.findFragmentById(R.id.menuContainer) as MenuFragment
  /**
   * Looks at every fragment rather than only the container, so a false result shows the menu
   * fragment is gone from the manager.
   */
  private fun shown(main: MainActivity) = main.supportFragmentManager.fragments.any { it is MenuFragment }
  private fun button(main: MainActivity) = main.findViewById<ImageView>(R.id.menuButton)
  /**
   * The resource id the button's drawable was built from; the tests compare it with ic_close (menu
   * open) and ic_menu (menu closed).
   */
  private fun icon(main: MainActivity) = shadowOf(button(main).drawable).createdFromResId
  /**
   * Visibility of the search and spinner action views, in that order; both are GONE while the menu
   * is open and VISIBLE once it closes.
   */
  private fun toolbarItems(main: MainActivity) = main.findViewById<Toolbar>(R.id.toolbar).menu.let {
    listOf(it.findItem(R.id.actionSearch).actionView!!.visibility, it.findItem(R.id.spinner).actionView!!.visibility)
  }

  /**
   * The idle lets the fragment transaction that the click starts finish before the fragment's view
   * is looked up.
   */
  private fun open(): Pair<MainActivity, ExpandableListView> {
    val main = Host.startMain()
    button(main).performClick()
    Host.idle()
    return main to menu(main).requireView().findViewById(R.id.expandableList)
  }

  /**
   * performItemClick takes a flat position, and flat positions move as earlier groups expand. With
   * group 0 expanded and its one child shown, group 2 sits at flat position 3, not 2, which
   * otherGroupsExpandAndCollapse relies on.
   */
  private fun clickGroup(list: ExpandableListView, group: Int) {
    val flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(group))
    list.performItemClick(null, flat, group.toLong())
  }

  /**
   * Registers a resolver for a VIEW intent with exactly this URL. Until it is called, no activity
   * resolves that URL.
   */
  private fun resolve(url: String) = shadowOf(app.packageManager).addResolveInfoForIntent(
      Intent(Intent.ACTION_VIEW, Uri.parse(url)),
      ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "browser"; name = "Browser" } })

  @Test
  fun menuButtonOpensAndClosesTheMenu() {
    val (main, _) = open()
    assertTrue(BaseApplication.Companion.isMenuShown)
    // Opening the menu adds one back-stack entry, which is what lets Back close the menu before it
    // closes the screen.
    assertEquals(1, main.supportFragmentManager.backStackEntryCount)
    assertEquals(R.drawable.ic_close, icon(main))
    assertEquals(listOf(View.GONE, View.GONE), toolbarItems(main))
    // A second click on the same button, now showing ic_close, closes the menu and restores both
    // toolbar items.
    button(main).performClick()
    Host.idle()
    assertFalse(shown(main))
    assertFalse(BaseApplication.Companion.isMenuShown)
    assertEquals(R.drawable.ic_menu, icon(main))
    assertEquals(listOf(View.VISIBLE, View.VISIBLE), toolbarItems(main))
  }

  @Test
  fun backClosesTheMenuThenLeaves() {
    val (main, _) = open()
    // The first Back only pops the menu's back-stack entry, so the screen keeps running; the
    // second Back finishes it.
    main.onBackPressed()
    Host.idle()
    assertFalse(shown(main))
    assertFalse(BaseApplication.Companion.isMenuShown)
    assertFalse(main.isFinishing)
    main.onBackPressed()
    assertTrue(main.isFinishing)
  }

  @Test
  fun recreatedScreenRestoresTheToolbarFromTheFlag() {
    Host.splash()
    // Builds the main screen from the intent the splash started and keeps the controller, so
    // recreate() can rebuild the activity later in this test.
    val screen = Robolectric.buildActivity(MainActivity::class.java, shadowOf(app).nextStartedActivity).setup()
    button(screen.get()).performClick()
    Host.idle()
    // After the rebuild the menu is still shown and the icon is ic_close again, so the new toolbar
    // matches the menu state that outlived the old activity.
    val main = screen.recreate().get()
    Host.idle()
    assertTrue(shown(main))
    assertEquals(R.drawable.ic_close, icon(main))
    button(main).performClick()
    Host.idle()
    assertFalse(shown(main))
    assertEquals(R.drawable.ic_menu, icon(main))
  }

  @Test
  fun menuShowsNameVersionAndTheSevenGroups() {
    val (main, list) = open()
    val view = menu(main).requireView()
    assertEquals("Bird Sounds Ringtones", view.findViewById<TextView>(R.id.txtAppName).text)
    assertEquals("2.29", view.findViewById<TextView>(R.id.txtAppVersion).text)
    val adapter = list.expandableListAdapter
    val icons = listOf(R.drawable.ic_alarm, R.drawable.ic_widget, R.drawable.ic_key, R.drawable.ic_lock,
        R.drawable.ic_legal, R.drawable.ic_share, R.drawable.ic_more_apps)
    val titles = listOf("Alarm sounds", "Widget", "Permissions", "Privacy policy", "Legal notice", "Share", "More apps")
    assertEquals(7, adapter.groupCount)
    for (g in 0 until 7) {
      val row = adapter.getGroupView(g, false, null, list)
      assertEquals(icons[g], shadowOf(row.findViewById<ImageView>(R.id.menuGroupIcon).drawable).createdFromResId)
      assertEquals(titles[g], row.findViewById<TextView>(R.id.menuGroupTitle).text.toString())
    }
    // Child counts per group in list order. The privacy policy, share and more-apps groups have no
    // children; the tests below show that clicking them starts an action instead of expanding.
    assertEquals(listOf(1, 1, 3, 0, 1, 0, 0), (0 until 7).map { adapter.getChildrenCount(it) })
    // The child text is read as Spanned so that its style and URL spans can be checked.
    fun child(g: Int, c: Int) = adapter.getChildView(g, c, false, null, list).findViewById<TextView>(R.id.menuChildText).text as Spanned
    assertTrue(child(1, 0).toString().contains("find Bird Sounds Ringtones.\n3."))
    val contacts = child(2, 0)
    // single() fails unless exactly one bold span exists, and that span must cover the word
    // Contacts.
    val bold = contacts.getSpans(0, contacts.length, StyleSpan::class.java).single()
    assertEquals("Contacts", contacts.subSequence(contacts.getSpanStart(bold), contacts.getSpanEnd(bold)).toString())
    // Each list entry starts with a dash and a non-breaking space.
    assertTrue(contacts.toString().contains("\n-\u00a0"))
    val legal = child(4, 0)
    assertEquals("https://apps.example/license/", legal.getSpans(0, legal.length, URLSpan::class.java).single().url)
  }

  @Test
  fun privacyPolicyOpensItsPageOrShowsTheErrorToast() {
    val (main, list) = open()
    // With no resolver registered, the click starts nothing and shows the error toast.
    clickGroup(list, 3)
    assertNull(shadowOf(main).nextStartedActivity)
    assertEquals(app.getString(R.string.error_msg), ShadowToast.getTextOfLatestToast())
    resolve("https://apps.example/privacy-policy/")
    clickGroup(list, 3)
    assertEquals("https://apps.example/privacy-policy/", shadowOf(main).nextStartedActivity.dataString)
  }

  @Test
  fun shareSendsTheTextNamingTheAppAndPackage() {
    val (main, list) = open()
    // Group 5 starts a SEND intent whose text holds the app name and a store link ending with the
    // package name.
    clickGroup(list, 5)
    val sent = shadowOf(main).nextStartedActivity
    assertEquals(Intent.ACTION_SEND, sent.action)
    assertEquals("Listen to Bird Sounds Ringtones: https://play.google.com/store/apps/details?id=com.meltalio.birdsoundsringtonesfree",
        sent.getStringExtra(Intent.EXTRA_TEXT))
  }

  @Test
  fun moreAppsOpensTheStoreAppElseTheWebPage() {
    val (main, list) = open()
    clickGroup(list, 6)
    // With no handler for the market URL, the click falls back to the web page; once the market
    // URL resolves, the same click uses it.
    assertEquals("https://play.google.com/store/apps/developer?id=Example-Dev", shadowOf(main).nextStartedActivity.dataString)
    resolve("market://developer?id=Example-Dev")
    clickGroup(list, 6)
    assertEquals("market://developer?id=Example-Dev", shadowOf(main).nextStartedActivity.dataString)
  }

  @Test
  fun otherGroupsExpandAndCollapse() {
    val (main, list) = open()
    clickGroup(list, 0)
    assertTrue(list.isGroupExpanded(0))
    // Group 2 is clicked while group 0 is expanded, which is where converting to a flat position
    // matters.
    clickGroup(list, 2)
    assertTrue(list.isGroupExpanded(2))
    clickGroup(list, 0)
    assertFalse(list.isGroupExpanded(0))
    // Expanding and collapsing groups starts no activity.
    assertNull(shadowOf(main).nextStartedActivity)
  }

  @Test(expected = RuntimeException::class)
  fun menuNeedsAHostThatTakesItsCalls() {
    // The test passes only if adding MenuFragment to a plain FragmentActivity throws a
    // RuntimeException; commitNow attaches the fragment at once, so the exception surfaces here.
    val host = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
    host.supportFragmentManager.beginTransaction().add(MenuFragment(), null).commitNow()
  }
}
