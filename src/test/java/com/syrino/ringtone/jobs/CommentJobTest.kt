package com.syrino.ringtone.jobs

import android.app.Dialog
import android.content.ClipboardManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.syrino.ringtone.AppHost
import com.syrino.ringtone.R
import com.syrino.ringtone.module.player.view.CommentFragment
import com.syrino.ringtone.stub.server.Comment
import com.syrino.ringtone.stub.server.Like
import com.syrino.ringtone.stub.server.StubServer
import com.syrino.ringtone.utils.AccountUtils
import java.io.File
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class CommentJobTest {
    private lateinit var server: StubServer
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        server = AppHost.start()
    }

    @After
    fun tearDown() {
        AppHost.stop(server)
    }

    private fun openComments(): Pair<FragmentActivity, CommentFragment> {
        val (main, sheet) = openMoreActions(server)
        tap(sheet, R.string.dialog_comment)
        return main to AppHost.waitFor { main.supportFragmentManager.fragments.filterIsInstance<CommentFragment>().firstOrNull { it.view != null } }
    }

    private fun send(fragment: CommentFragment, text: String) {
        fragment.requireView().findViewById<EditText>(R.id.commentEditText).apply { setText(text); onEditorAction(EditorInfo.IME_ACTION_SEND) }
    }

    private fun rows(fragment: CommentFragment) = fragment.requireView().findViewById<RecyclerView>(R.id.recyclerView).let { list ->
        (0 until list.childCount).map { list.getChildAt(it) }.filter { it.findViewById<View>(R.id.commentContent) != null }
    }

    private fun row(fragment: CommentFragment, text: String) =
        AppHost.waitFor { rows(fragment).firstOrNull { it.findViewById<TextView>(R.id.commentContent).text == text } }

    private fun shot(dialog: Dialog, name: String) = dialog.window!!.decorView.let { v ->
        Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888).also { v.draw(Canvas(it)) }
            .compress(Bitmap.CompressFormat.PNG, 100, File(name).outputStream())
    }

    @Test
    fun postReplyLikeAndDeleteAComment() {
        val (main, comments) = openComments()
        val me = AccountUtils.getCurrentAccountId(app)
        send(comments, "first!")
        AppHost.waitFor { server.store.comments.values.firstOrNull { it.content == "first!" } }
        row(comments, "first!").findViewById<View>(R.id.commentContent).performClick()
        send(comments, "a reply")
        val reply = AppHost.waitFor { server.store.comments.values.firstOrNull { it.content == "a reply" } }
        assertEquals(server.store.comments.values.first { it.content == "first!" }.id, reply.replyToId)
        comments.requireView().findViewById<View>(R.id.leastComment).performClick()
        AppHost.waitFor { rows(comments).takeIf { it.size == 2 } }
        assertEquals(listOf("a reply", "first!"), rows(comments).map { it.findViewById<TextView>(R.id.commentContent).text.toString() })
        shot(comments.requireDialog(), "target/comments.png")

        row(comments, "first!").findViewById<View>(R.id.likeCount).performClick()
        AppHost.waitFor { server.store.comments.values.first { it.content == "first!" }.takeIf { it.likeCount() == 1L } }
        AppHost.waitFor { row(comments, "first!").findViewById<TextView>(R.id.likeCount).text.takeIf { it == "1" } }

        row(comments, "a reply").findViewById<View>(R.id.commentContent).performLongClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.let { it.performItemClick(it, 2, 2) }
        AppHost.waitFor { reply.takeIf { it.deleted } }
        AppHost.waitFor { rows(comments).takeIf { it.size == 1 } }
    }

    @Test
    fun hotListsByLikesAndAnotherUsersCommentIsCopiedOrReported() {
        val st = server.store
        synchronized(st) {
            val (other, fan) = st.accounts.values.take(2).map { it.id }
            st.works.values.forEach { w ->
                val (a, b) = st.newId() to st.newId()
                st.comments[a] = Comment(a, other, w.id, 0, "old but liked", st.now() - 100).apply { likes[fan] = Like(st.newId(), fan, a, st.now()) }
                st.comments[b] = Comment(b, other, w.id, 0, "newer", st.now())
            }
        }
        val (_, comments) = openComments()
        val texts = { rows(comments).map { it.findViewById<TextView>(R.id.commentContent).text.toString() } }
        assertEquals(listOf("old but liked", "newer"), AppHost.waitFor { texts().takeIf { it.size == 2 } })
        comments.requireView().findViewById<View>(R.id.leastComment).performClick()
        AppHost.waitFor { texts().takeIf { it == listOf("newer", "old but liked") } }

        fun menu(): AlertDialog {
            row(comments, "newer").findViewById<View>(R.id.commentContent).performLongClick()
            return (ShadowDialog.getLatestDialog() as AlertDialog).also { assertEquals(2, it.listView.adapter.count) }
        }
        menu().listView.let { it.performItemClick(it, 0, 0) }
        assertEquals("newer", app.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text)
        menu().listView.let { it.performItemClick(it, 1, 1) }
        val reported = AppHost.waitFor { st.comments.values.firstOrNull { it.content == "newer" && it.reporters.isNotEmpty() } }
        assertEquals(setOf(AccountUtils.getCurrentAccountId(app)), reported.reporters)
    }

    @Test
    fun aBlankCommentIsNotSent() {
        val (_, comments) = openComments()
        send(comments, "   ")
        AppHost.run(Duration.ofSeconds(1))
        assertEquals(app.getString(R.string.comment_sent_empty_hint), ShadowToast.getTextOfLatestToast())
        assertTrue(server.store.comments.isEmpty())
    }
}
